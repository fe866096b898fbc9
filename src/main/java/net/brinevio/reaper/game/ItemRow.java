/*
 * Shows one ModelData entry as a selectable row. setItem fills the title, a state-dependent
 * subtitle, an icon and an optional count badge, and setSelected picks the color and lift. draw
 * then paints the atlas box, the badge, the icon and both texts with those settings. The three
 * text nodes are made on the first setItem and reused after that.
 */
package net.brinevio.reaper.game;

import mojo.AssetLoader;
import mojo.TextBuffer;
import mojo.FigurePart;
import mojo.Image;
import mojo.NumberUtil;
import mojo.Rect;
import mojo.TextMeasurer;
import mojo.Text;

public final class ItemRow extends Widget {

	public ItemRow() {
		setFocusable(true);
		rowBox = AssetLoader.getAtlasEntry(0x1a);
	}
	
	public final void setItem(ModelData item, int state, int count) {
		this.item = item;
		hasBadge = count > 0;
		int textWidth = rowBox.getWidth() - 30;
		icon = FigurePart.getSection(item.id);
		TextMeasurer nameMetrics = MainGame.bodyFont;
		TextMeasurer valueMetrics = MainGame.captionFont;
		if (titleText == null) {
			titleText = nameMetrics.createNode();
			titleText.setColor(0xff574130);
			badgeText = TextMeasurer.get(9).createNode();
			badgeText.setColor(0xff574130);
			subtitleText = valueMetrics.createNode();
			subtitleText.setColor(0xff574130);
		}
		String nameWrapped = nameMetrics.wrap(textWidth, item.title);
		titleText.setText(nameWrapped, 16);
		// Clamps state to the last label, and state must be at least 1. Example: with three
		// labels, state 5 gives index 2.
		int stateIndex = Math.min(state - 1, item.labels.length - 1);
		String subtitleWrapped = valueMetrics.wrap(textWidth, item.labels[stateIndex]);
		subtitleText.setText(subtitleWrapped, 16);
		indent = 0;
		textColor = 0xffcccccc;
		if (count > 0) {
			// The shared buffer is cleared, then filled as count/majorVersion, for example 2/5.
			TextBuffer b = Transforms.cache;
			b.clear();
			NumberUtil.appendInt(b, count);
			b.append('/');
			NumberUtil.appendInt(b, item.majorVersion);
			badgeText.setText(b, 0);
		}
	}	
	
	@Override
	public final void setSelected(boolean selected) {
		indent = 0;
		textColor = 0xff707070;
		if (selected) {
			indent = 12;
			textColor = 0xffffffff;
		}
	}
	
	@Override
	public final void measure(Rect r, int width, int height) {
		// Reports the box image's size through r.left and r.top.
		r.left = rowBox.getWidth();
		r.top = rowBox.getHeight();
	}
	
	@Override
	public final void draw() {
		int x = this.x;
		// Subtracting indent lifts a selected row by 12 pixels.
		int y = this.y - indent;
		int w = this.width;
		int h = this.height;
		
		int color = textColor;
		rowBox.setColor(color);
		rowBox.draw(x, y, 0);
		
		if (hasBadge) {
			badgeText.draw(x + w - 18, y + 14, 6);
		}
		
		int iconX = x + w / 2;
		int iconY = y + h / 2;
		icon.setTint(color);
		icon.setPosition(0, iconX, iconY);
		
		int nameX = iconX;
		// The title sits 24 pixels above the row center, and the subtitle 10 pixels below the
		// title's bottom.
		int nameY = iconY - 24;
		titleText.draw(nameX, nameY, 16);
		
		int labelX = nameX; 
		int labelY = nameY + (titleText.getHeight() + 10);
		subtitleText.draw(labelX, labelY, 16);
	}
	
	private Text titleText;
	private Text badgeText;
	private Text subtitleText;
	private FigurePart icon;
	private Image rowBox;
	
	ModelData item;
	private int textColor;
	private int indent;
	private boolean hasBadge;
}
