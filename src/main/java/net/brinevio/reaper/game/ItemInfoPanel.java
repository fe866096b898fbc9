/*
 * A modal band at the screen bottom describing one item. setItem fills the name and wrapped
 * description and works out the band's height, and draw paints the dark band with the icon centred
 * vertically at x 40 and the texts from x 88. A null or unrevealed item leaves an empty band of
 * the minimum height.
 */
package net.brinevio.reaper.game;

import mojo.Drawing;
import mojo.GameScreen;
import mojo.FigurePart;
import mojo.Text;

public final class ItemInfoPanel extends Widget {
  private boolean hidden;
  private int height;
  private FigurePart icon;
  private int margin;
  private Text nameText;
  private Text descText;
  private int minHeight;

  public ItemInfoPanel(int margin) {
    super();

    setModal(true);
    setLayoutParams(LayoutParams.DEFAULT);

    this.margin = margin;
    nameText = MainGame.nameFont.createNode();
    descText = MainGame.resources.createNode();
    // Minimum height is the larger of 50 and name line plus 4 plus description line, then 16 more.
    // For example, lines of 20 and 18 give max(50, 42) + 16 = 66.
    minHeight = Math.max(50, nameText.getParent().lineHeight() + 4 + descText.getParent().lineHeight()) + 16;
  }

  @Override
  public int getHeight() {
    return height;
  }

  public void setItem(EntityDef info) {
    hidden = info == null || !info.revealed;
    height = minHeight;

    if (!hidden) {
      icon = FigurePart.getSection(info.spriteId);

      String title = info.title;
      nameText.setText(title, 0);
      String desc = info.subtitle;
      int descWidth = GameScreen.screenWidth - 16 - 64 - 16 - margin;
      desc = descText.getParent().wrap(descWidth, desc);
      descText.setText(desc, 0);
      // Name, 20 px, then the wrapped description; the band never drops below minHeight.
      int contentHeight = nameText.getHeight() + 20 + descText.getHeight();
      height = Math.max(minHeight, contentHeight);
    }
  }

  public void close() {
    hide();
  }

  /**
   * Does nothing, so a tap never closes the panel; close() is the way out.
   */
  @Override
  public void touchUp(int x, int y) {
  }

  @Override
  public void draw() {
    int y = GameScreen.screenHeight - height;
    Drawing.drawBox(0xb0000000, 0.0F, y, GameScreen.screenWidth, height);
    if (!hidden) {
      if (icon != null) {
        Affine transform = Transforms.getScratchTransform(40 << 16, height / 2 + y << 16);
        icon.applySectionTransform(0, transform);
      }

      y += 12;
      int nameWidth = nameText.getWidth();
      // An empty name is skipped, and the description moves up into its place.
      if (nameWidth > 0) {
        nameText.setColor(0xfff8ad46);
        nameText.draw(88, y, 5);
        y += nameText.getHeight();
      }

      descText.setColor(0xffd19156);
      descText.draw(88, y, 5);
    }
  }
}
