/*
 * Full-screen overlay that lists items as coloured names above wrapped white descriptions.
 * readData fills parallel arrays of colours, names and descriptions. layout turns them into Text
 * nodes and sums their heights into panelHeight. draw centres a panelWidth by panelHeight block on
 * a dark backdrop, walking the nodes with the same 2 and 12 pixel gaps that layout uses, so those
 * gaps must change together. layout must run after readData and before draw.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;
import mojo.Drawing;
import mojo.GameScreen;
import mojo.TextMeasurer;
import mojo.Text;

public final class InfoPanel extends Widget {

  private int[] nameColors;

  private String[] itemNames;
  private String[] itemDescriptions;
  private Text[] nameBoxes;
  private Text[] descriptionBoxes;

  private int panelWidth;
  private int panelHeight;

  public final void readData(DataReader in) {
    int count = in.readShort();
    nameColors = new int[count];
    itemNames = new String[count];
    itemDescriptions = new String[count];
    for (int i = 0; i < count; i++) {
      nameColors[i] = in.readInt();
      itemNames[i] = localize(in.readAscii());
      itemDescriptions[i] = localize(in.readAscii());
    }
  }

  public final void layout() {
    invalidate(true);
    // The width is 90 percent of the screen, clamped to 900..1024; an 800 pixel screen gives 900,
    // and a 1920 pixel screen gives 1024.
    int maxTextWidth = GameScreen.screenWidth * 90 / 100;
    int panelMaxWidth = 1024;
    int panelMinWidth = 900;
    maxTextWidth = MathUtil.clampToRange(maxTextWidth, panelMinWidth, panelMaxWidth);
    panelWidth = maxTextWidth;

    TextMeasurer nameMeasurer = MainGame.resources;
    TextMeasurer descMeasurer = MainGame.resources;

    int descLineHeight = descMeasurer.lineHeight();
    int smallFontHeight = 24;
    // Descriptions switch to the small font when the default line height is over 24.
    if (descLineHeight > smallFontHeight) {
      descMeasurer = MainGame.smallFont;
    }

    int count = itemNames.length;
    nameBoxes = new Text[count];
    descriptionBoxes = new Text[count];
    int y = 0;
    for (int i = 0; i < count; i++) {
      int nameColor = nameColors[i];

      Text nameText = nameMeasurer.createNode();
      nameText.setColor(nameColor);
      nameText.setText(itemNames[i], 0);
      nameBoxes[i] = nameText;
      y += nameText.getHeight();
      int paddingAfterName = 2;
      y += paddingAfterName;

      String description = itemDescriptions[i];
      // Only descriptions are wrapped to the panel width; names are set unwrapped.
      description = descMeasurer.wrap(maxTextWidth, description);
      Text descText = descMeasurer.createNode();
      descText.setColor(-1);
      descText.setText(description, 0);
      descriptionBoxes[i] = descText;
      y += descText.getHeight();

      // item padding
      int paddingAfterDesc = 12;
      y += paddingAfterDesc;
    }
    panelHeight = y;
    invalidate(true);
    // The bounds span the whole screen, matching the backdrop that draw paints.
    setBounds(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
  }

  @Override
  public final void draw() {
    int A = 0xCc000000;
    Drawing.drawBox(A, 0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
    int top = (GameScreen.screenHeight - panelHeight) / 2;
    int left = (GameScreen.screenWidth - panelWidth) / 2;

    int count = itemNames.length;
    for (int i = 0; i < count; i++) {
      Text nameText = nameBoxes[i];
      nameText.draw(left, top, 0);
      top += nameText.getHeight();
      top += 2;

      Text descText = descriptionBoxes[i];
      descText.draw(left, top, 0);
      top += descText.getHeight();
      int paddingAfterDesc = 12;
      top += paddingAfterDesc;
    }
  }
}
