/*
 * A bottom-anchored victory or defeat panel with up to six name/value rows. Callers run setResult,
 * then addRow once per row, then layout, because draw centers the panel using the height that
 * layout computes. Actions 7 or 8, or a touch inside the widget, close the panel and post event 2.
 */
package net.brinevio.reaper.game;

import mojo.BaseEntry;
import mojo.TextBuffer;
import mojo.Drawing;
import mojo.GameScreen;
import mojo.RenderState;
import mojo.TextMeasurer;
import mojo.Text;

public final class ResultScreen extends Widget {

	public ResultScreen() {
		setFocusable(true);
		setAnchor(Anchor.BOTTOM);
		titleLabel = MainGame.titleFont.createNode();
		TextMeasurer nameMetrics = MainGame.bodyFont;
		TextMeasurer valueMetrics = MainGame.bodyFont;
		// Each row uses two nodes: the name at 2i and the value at 2i+1.
		rowLabels = new Text[MaxRows * 2];
		for (int i = 0; i < MaxRows; i++) {
			rowLabels[i * 2 + 0] = nameMetrics.createNode();
			rowLabels[i * 2 + 1] = valueMetrics.createNode();
		}
		rowHeight = nameMetrics.lineHeight();
	}
	
	public final void setResult(boolean victory) {
		if (victory) {
			titleLabel.setText(localize("VICTORY!"), 0);
			titleLabel.setColor(0xffffffff);
			panel.setFrameId(1448);
		} else {
			titleLabel.setText(localize("DEFEAT!"), 0);
			titleLabel.setColor(0xff000000);
			panel.setFrameId(1428);
		}
		panel.restart();
		// Clears the rows; at most MaxRows addRow calls may follow before the next setResult.
		rowCount = 0;
	}
	
	public final void addRow(String name, int nameColor, TextBuffer value, int valueColor) {
		int pos = (rowCount++) * 2;
		rowLabels[pos + 0].setText(name, 0).setColor(nameColor);
		rowLabels[pos + 1].setText(value, 0).setColor(valueColor);
	}
	
	public final void layout() {
		int rows = rowCount;
		// Example: three rows of height 30 give 90 + 28 + 90 + 40 = 248, and no rows give 130.
		panelHeight = (rows > 0) ? (rows * rowHeight + (rows - 1) * RowSpacing + HeaderHeight + PanelPadding * 2) : (HeaderHeight + PanelPadding * 2);
	}
	
	public final void refresh() {
		hide();
	}
	
	@Override
	public final void keyPressed(int action) {
		switch (action) {
			// Actions 7 and 8 both dismiss: reset the input, close, then send event 2.
			case 7:
			case 8:
				GameScreen.instance.resetInput();
				hide();
				postEvent(2, null);
				break;				
		}
	}
	
	@Override
	public final void touchUp(int x, int y) {
		if (contains(x, y)) {
			keyPressed(7);
		}
	}
	
	@Override
	public final void draw() {
		// The panel is centered on screen using the panelHeight from the last layout call.
		int x = (GameScreen.screenWidth - PanelWidth) / 2;
		int y = (GameScreen.screenHeight - panelHeight) / 2;
		int cx = x + PanelWidth / 2; 
		Drawing.drawBox(0xa0000000, x, y, PanelWidth, panelHeight);
		panel.advance();
		panel.drawAt(cx, y);

		Affine scale = Transforms.scratchTwo;
		
		// The title scale is entry 9's sample for the current frame, cycling through its length,
		// times 140 percent; for example, a sample of 100 gives 140.
		RenderState rs = (RenderState) BaseEntry.get(9);
		int width = rs.length();
		int[] refs = rs.sample(NameTable.frameCount % width);
		scale.setScale(refs[0] * HeaderScalePercent / 100);
		// The title is drawn 70 pixels above the panel top.
		titleLabel.draw(cx, y - 70, 24, scale);
		int contentX = x + PanelPadding;
		int rowY = y + PanelPadding + HeaderHeight;
		for (int i = 0, pos = 0; i < rowCount; i++, pos += 2) {
			Text name = rowLabels[pos + 0];
			Text value = rowLabels[pos + 1];
			name.draw(contentX, rowY, 5);
			// Values sit ValueColumnOffset past the names, which is the panel's right edge minus
			// the padding.
			value.draw(contentX + ValueColumnOffset, rowY, 6);
			rowY += rowHeight + RowSpacing;
		}
	}
	private Animation panel = new Animation();
	private Text titleLabel;
	private Text[] rowLabels;
	private int rowCount;
	private int rowHeight;
	private int panelHeight;
	
	private static final int MaxRows = 6;	
	private static final int PanelWidth = 450;
	private static final int PanelPadding = 20;
	private static final int HeaderHeight = 90;
	private static final int HeaderScalePercent = 140;
	private static final int RowSpacing = 14;
	private static final int ValueColumnOffset = PanelWidth - PanelPadding * 2;
}
