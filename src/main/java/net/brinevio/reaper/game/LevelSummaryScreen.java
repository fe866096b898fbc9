/*
 * Focusable widget that draws a centred translucent panel: a localized LEVEL title, a round
 * counter, then up to five name and value rows. showLevel resets the rows, so each round calls
 * showLevel first and then addRow once per line. The select key while enabled, or a tap, posts the
 * widget's id as an event.
 */
package net.brinevio.reaper.game;

import mojo.Drawing;
import mojo.GameScreen;
import mojo.NumberUtil;
import mojo.Text;
import mojo.TextBuffer;
import mojo.TextMeasurer;

/**
 * Dark Harvest scoreboard: the level, the round of the level about to be played and the player's
 * totals. A tap on it, or the select key, posts its id, which starts the round.
 */
public final class LevelSummaryScreen extends Widget {

	public LevelSummaryScreen() {
		// Focus is needed for keyPressed to receive the select key.
		setFocusable(true);
		titleLabel = MainGame.titleFont.createNode();
		roundLabel = MainGame.bodyFont.createNode();
		TextMeasurer metrics = MainGame.bodyFont;
		// Row i uses label 2i for the name and 2i+1 for the value.
		rowLabels = new Text[MaxRows * 2];
		for (int i = 0; i < MaxRows * 2; i++) {
			rowLabels[i] = metrics.createNode();
		}
		// Every row is one body-font line high; spacing is added in draw.
		rowHeight = metrics.lineHeight();
	}

	/**
	 * Sets the heading, for example LEVEL 3 and 2 / 4, and clears the rows, so addRow comes after.
	 */
	public final void showLevel(int level, int round, int rounds) {
		// A shared scratch buffer, cleared before each text is built so no old text carries over.
		TextBuffer buf = Transforms.cache;
		buf.clear();
		buf.append(localize("LEVEL")).append(' ');
		NumberUtil.appendInt(buf, level);
		titleLabel.setText(buf, 0);
		buf.clear();
		NumberUtil.appendInt(buf, round);
		buf.append(" / ");
		NumberUtil.appendInt(buf, rounds);
		roundLabel.setText(buf, 0);
		// Rows are not cleared here, only hidden; draw shows just the first rowCount rows.
		rowCount = 0;
	}

	public final void addRow(String name, int nameColor, TextBuffer value, int valueColor) {
		// More than MaxRows (5) calls after showLevel run past rowLabels and throw.
		int pos = (rowCount++) * 2;
		rowLabels[pos + 0].setText(name, 0).setColor(nameColor);
		rowLabels[pos + 1].setText(value, 0).setColor(valueColor);
	}

	@Override
	public final void keyPressed(int action) {
		// 7 is the select key.
		if (action == 7 && isEnabled()) {
			postEvent(getId(), null);
		}
	}

	@Override
	public final void draw() {
		// The height grows with the rows; for example, 3 rows with rowHeight 30 give 3*44 + 90 +
		// 40 = 262.
		int panelHeight = rowCount * (rowHeight + RowSpacing) + HeaderHeight + PanelPadding * 2;
		// The panel is centred on the screen whatever bounds the layout gave the widget.
		int x = (GameScreen.screenWidth - PanelWidth) / 2;
		int y = (GameScreen.screenHeight - panelHeight) / 2;
		int cx = x + PanelWidth / 2;
		Drawing.drawBox(0xa0000000, x, y, PanelWidth, panelHeight);
		titleLabel.draw(cx, y + PanelPadding, 17);
		// The round line sits halfway down the header, under the title.
		roundLabel.draw(cx, y + PanelPadding + HeaderHeight / 2, 17);
		int rowY = y + PanelPadding + HeaderHeight;
		for (int i = 0, pos = 0; i < rowCount; i++, pos += 2) {
			// The name is drawn at the left padding and the value at the right padding, each with
			// its own anchor.
			rowLabels[pos + 0].draw(x + PanelPadding, rowY, 5);
			rowLabels[pos + 1].draw(x + PanelWidth - PanelPadding, rowY, 6);
			rowY += rowHeight + RowSpacing;
		}
	}

	private Text titleLabel;
	private Text roundLabel;
	private Text[] rowLabels;
	private int rowCount;
	private int rowHeight;

	private static final int MaxRows = 5;
	private static final int PanelWidth = 450;
	private static final int PanelPadding = 20;
	private static final int HeaderHeight = 90;
	private static final int RowSpacing = 14;
}
