/*
 * Fixed-size store card for one tier. readData loads the tier, a localized title and subtitle, and
 * an int that layout uses as the title colour. layout builds both Text nodes, so it must run
 * before draw. draw fills a box whose colour depends on the highlight flag, places the tier's icon
 * frame, centres both texts and places one stripe sprite per tier step.
 */
package net.brinevio.reaper.game;

import mojo.DataReader;
import mojo.Drawing;
import mojo.Rect;
import mojo.SpriteFrames;
import mojo.TextMeasurer;
import mojo.Text;

public final class ItemCard extends Widget {

  public int tier;
  public String title;
  private String subtitle;
  public int iconId;

  private boolean highlighted;

  private Text titleText;
  private Text subtitleText;

  public final void readData(DataReader in) {
    tier = in.readByte();
    title = localize(in.readAscii());
    subtitle = localize(in.readAscii());
    iconId = in.readInt();
  }

  public final void layout() {
    invalidate(true);
    TextMeasurer titleMeasurer = MainGame.titleFont;
    TextMeasurer descMeasurer = MainGame.smallFont;
    this.titleText = titleMeasurer.createNode();
    titleText.setColor(iconId);
    this.subtitleText = descMeasurer.createNode();
    subtitleText.setColor(-1);
    titleText.setText(title, 16);
    subtitleText.setText(subtitle, 16);
  }

  public final void setHighlighted(boolean highlighted) {
    this.highlighted = highlighted;
  }

  @Override
  public final void measure(Rect size, int hintWidth, int hintHeight) {
    // left and top carry the preferred width and height here, 270 by 548, although draw fills a
    // box only 470 tall.
    size.left = 270;
    size.top = 548;
  }

  @Override
  public final void draw() {
    int x = this.x;
    int y = this.y;
    int deselectedColor = 0xcc000000;
    int selectedColor = 0xcc000040;
    Drawing.drawBox(highlighted ? selectedColor : deselectedColor, x, y, 270, 470);
    int mx = this.x + width / 2;
    int my = y;
    SpriteFrames iconSprite = SpriteFrames.getSprite(40);
    // Frames are zero-based, so tier 1 uses frame 0.
    iconSprite.setFrame(tier - 1);
    iconSprite.setPosition(mx, my + 270);

    titleText.draw(mx, y + 20, 16);
    subtitleText.draw(mx, y + 295, 16);
    int paidTier = GameScreen.current.getTier();

    SpriteFrames tierSprite = SpriteFrames.getSprite(41);
    int stripeSize = 78;
    // The stripes are centred on mx; with tier 3 and a 78 pixel step they sit at mx-78, mx and
    // mx+78.
    int cx = mx - (tier - 1) * stripeSize / 2;
    int cy = y + 504;
    for (int i = 0; i < tier; i++) {
      boolean purchased = paidTier >= tier;
      tierSprite.setFrame(purchased ? 1 : 0);
      tierSprite.setPosition(cx, cy);
      cx += stripeSize;
    }
  }

}
