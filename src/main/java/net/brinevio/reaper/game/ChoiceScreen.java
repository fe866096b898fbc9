/*
 * A modal bottom panel that shows a title with an optional icon, a wrapped description, an
 * optional number with an icon, and up to four tappable options. setup sizes everything and starts
 * a 10-frame fade-in (state 3), after which update moves to state 2, where touches and keys pick
 * an option. Confirming starts a 10-frame fade-out (state 4) that ends with hide and postEvent(2,
 * null). draw and hitTestOption both lay rows out from panelHeight and optionsTop, so a layout
 * change in one must also go into the other.
 */
package net.brinevio.reaper.game;

import mojo.AssetLoader;
import mojo.TextBuffer;
import mojo.Drawing;
import mojo.GameScreen;
import mojo.FigurePart;
import mojo.Image;
import mojo.NumberUtil;
import mojo.TextMeasurer;
import mojo.Text;

public final class ChoiceScreen extends Widget {
  /**
   * Vertical padding above and below each option label, in pixels. It is static, and every
   * constructor call rescales its current value, so all instances share the result.
   */
  private static int optionSpacing = 10;

  /**
   * 3 while fading in, 2 while open for input, 4 while fading out; each is timed from stateTime.
   */
  private int state;
  /**
   * Frame of the last setup; touches are ignored for 20 frames after it.
   */
  private int openTime;
  private int stateTime;
  /**
   * Option under the finger at touch-down, or -1 for none; a tap selects only when touch-up hits
   * the same option.
   */
  private int pressedOption;
  private int selectedOption;
  /**
   * Offset from the panel top to the first option row, equal to where draw begins the rows.
   */
  private int optionsTop;
  private int optionCount;
  private int panelHeight;
  private FigurePart icon;
  private int iconY;
  private Text[] optionNodes;
  private Text numberNode;
  private Text labelNode;
  private Text bodyNode;
  private Image numberIcon;
  private Image optionIcon;

  /**
   * The spacing factor is viewportScale/200 in 16.16 fixed point, floored at 1.0. For example,
   * viewportScale 300 gives 98304 (1.5), which turns a spacing of 10 into 15.
   */
  public ChoiceScreen() {
    super();

    optionNodes = new Text[4];

    setModal(true);
    setLayoutParams(LayoutParams.DEFAULT);
    setBounds(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);

    TextMeasurer small = MainGame.resources;

    bodyNode = small.createNode();
    labelNode = small.createNode();
    numberNode = TextMeasurer.get(0).createNode();

    for (int i = 0; i < 4; i++) {
      optionNodes[i] = small.createNode();
    }

    numberIcon = AssetLoader.getAtlasEntry(0);
    optionIcon = AssetLoader.getAtlasEntry(1);
    // scale the option spacing with the viewport
    optionSpacing = Math.max((GameScreen.viewportScale << 16) / 200, 65536) * optionSpacing >> 16;
  }

  public int getSelectedOption() {
    return selectedOption;
  }

  /**
   * Key 3 moves the selection back and key 4 moves it forward, both kept within 0..optionCount-1.
   * Keys 7 and 8 start the fade-out from any state, keeping the current selection.
   */
  @Override
  public void keyPressed(int key) {
    switch (key) {
      case 3:
        if (selectedOption > 0) {
          selectedOption--;
          GameScreen.instance.repaint();
        }
        break;
      case 4:
        if (selectedOption < optionCount - 1) {
          selectedOption++;
          GameScreen.instance.repaint();
        }
        break;
      case 7:
      case 8:
        state = 4;
        stateTime = GameScreen.frameCount;
        GameScreen.instance.repaint();
        break;
      default:
        break;
    }
  }

  /**
   * Records the pressed option only while open (state 2) and after the 20-frame guard.
   */
  @Override
  public void touchDown(int x, int y) {
    if (GameScreen.frameCount < openTime + 20) {
      return;
    }

    if (state == 2) {
      int option = hitTestOption(x, y);
      pressedOption = option;
    }
  }

  @Override
  public void touchUp(int x, int y) {
    if (GameScreen.frameCount < openTime + 20) {
      return;
    }

    // With no options, any tap closes the panel. Otherwise only a release on the option that was
    // pressed confirms it, and every other release clears pressedOption.
    if (state == 2) {
      if (optionCount == 0) {
        state = 4;
        stateTime = GameScreen.frameCount;
        return;
      }

      int option = hitTestOption(x, y);
      if (option != -1 && option == pressedOption) {
        selectedOption = option;
        state = 4;
        stateTime = GameScreen.frameCount;
        GameScreen.instance.repaint();
        return;
      }
    }

    pressedOption = -1;
  }

  /**
   * Rows start at x 178 with no right limit, and at the panel top plus optionsTop; each row is its
   * label height plus two spacings. For example, with screen 480, panel 200, optionsTop 100, label
   * 20 and spacing 10, row 0 covers y 380–419 and row 1 starts at 420. Returns -1 above, left of
   * or below the rows.
   */
  private int hitTestOption(int x, int y) {
    int spacing;
    int optionX;
    int optionY;

    if (optionCount == 0) {
      return -1;
    }

    optionX = 158 + 20;
    if (x < optionX) {
      return -1;
    }

    optionY = GameScreen.screenHeight - panelHeight;
    optionY += optionsTop;
    if (y < optionY) {
      return -1;
    }

    for (int i = 0; i < optionCount; i++) {
      optionY += optionNodes[i].getHeight();
      spacing = optionSpacing;
      optionY += spacing + spacing;
      if (y < optionY) {
        return i;
      }
    }
    return -1;
  }

  /**
   * choiceCount must be at most 4 and at most choices.length, since it indexes both optionNodes
   * and choices.
   */
  public void setup(String title, int iconId, String description, int number, GroupedTrigger[] choices, int choiceCount) {
    selectedOption = 0;
    pressedOption = -1;
    optionCount = choiceCount;

    // A non-positive number clears numberNode, and draw skips the number row when that node's
    // height is 0.
    if (number > 0) {
      TextBuffer normalizedBuffer = Transforms.cache;
      normalizedBuffer.clear();
      NumberUtil.appendInt(normalizedBuffer, number);
      numberNode.setText(normalizedBuffer, 0);
    } else {
      numberNode.setText("", 0);
    }

    int bodyWidth = GameScreen.screenWidth - 40 - 158 - 30;
    description = bodyNode.getParent().wrap(bodyWidth, description);
    bodyNode.setText(description, 0);

    int titleWidth = 158;
    title = labelNode.getParent().wrap(titleWidth, title);
    labelNode.setText(title, 16);

    icon = iconId == -1 ? null : FigurePart.getSection(iconId);
    // Left column: the title plus 4, then either the icon's extent above its origin plus 20, or a
    // fixed 128 when there is no icon.
    int primaryHeight = 4 + labelNode.getHeight();

    if (icon != null) {
      // Frame bounds are 16.16 fixed point. Negating the top places the icon's top edge at iconY.
      int offset = -(icon.getFrameBounds(0).top >> 16);
      iconY = primaryHeight + offset;
      primaryHeight += offset + 20;
    } else {
      primaryHeight += 128;
    }

    int bodyHeight = bodyNode.getHeight();
    if (number > 0) {
      bodyHeight += numberNode.getHeight() * 2;
    }

    // optionsTop mirrors draw: a 20 px top margin, the body and number rows, then 16.
    if (choiceCount > 0) {
      optionsTop = 20 + bodyHeight + 16;
      int optionsHeight = 0;

      for (int i = 0; i < choiceCount; i++) {
        String optionLabel = choices[i].label;
        Text node = optionNodes[i];
        node.setText(optionLabel, 0);
        optionsHeight += optionSpacing + node.getHeight() + optionSpacing;
      }

      bodyHeight += optionsHeight + 16 + 10;
    }

    // The panel is the taller column plus 20 above and below. For example, a 60 px body with two
    // 20 px options at spacing 10 gives 60+80+26=166, which beats a 152 px iconless title column,
    // so panelHeight is 206.
    panelHeight = Math.max(primaryHeight, bodyHeight);
    panelHeight = 20 + panelHeight + 20;

    state = 3;
    openTime = GameScreen.frameCount;
    stateTime = GameScreen.frameCount;
  }

  @Override
  public void update() {
    // Both timed states last 10 frames; after state 4 ends, the listener for event 2 can read
    // getSelectedOption.
    int elapsed = GameScreen.frameCount - stateTime;

    switch (state) {
      case 3:
        if (elapsed >= 10) {
          stateTime = GameScreen.frameCount;
          state = 2;
        }
        break;
      case 4:
        if (elapsed >= 10) {
          hide();
          postEvent(2, null);
        }
        break;
    }
  }

  @Override
  public void draw() {
    // Alpha ramps from 0 to 191 over the fade-in, from 191 to 0 over the fade-out, and is 255
    // while open. The overlay alpha is 176*alpha/255, for example 131 at 191 and 176 (0xB0) at
    // 255.
    int alpha;
    int elapsed = GameScreen.frameCount - stateTime;

    switch (state) {
      case 3:
        alpha = MathUtil.interpolate(0, 191, elapsed, 10);
        break;
      case 4:
        alpha = MathUtil.interpolate(191, 0, elapsed, 10);
        break;
      default:
        alpha = 255;
        break;
    }

    int overlayColor = (176 * alpha / 255) << 24;
    int amberColor = Drawing.applyAlphaColor(0xfff8ad46, alpha, 0);
    int bodyColor = Drawing.applyAlphaColor(0xffd19156, alpha, 0);
    int optionTextColor = Drawing.packGray(alpha);

    int y = GameScreen.screenHeight - panelHeight;
    Drawing.drawBox(overlayColor, 0.0F, y, GameScreen.screenWidth, panelHeight);

    y += 20;
    labelNode.setColor(amberColor);
    labelNode.draw(99, y, 20);

    if (icon != null) {
      Affine transform = Transforms.getScratchTransform(99 << 16, iconY + y << 16);
      icon.applySectionTransform(0, transform);
    }

    bodyNode.setColor(bodyColor);
    bodyNode.draw(208, y, 5);
    y += bodyNode.getHeight();

    int textHeight = numberNode.getHeight();
    if (textHeight > 0) {
      y += textHeight;
      numberNode.setColor(amberColor);
      numberNode.draw(208, y, 5);
      numberIcon.draw(numberNode.getWidth() + 208 + 2, y + textHeight / 2 - 2, 33);
      y += textHeight;
    }

    y += 16;

    if (optionCount != 0) {
      int right = GameScreen.screenWidth - 20;
      int labelX = 208 + optionIcon.getWidth() + optionSpacing;
      int spacing = optionSpacing;
      // While a touch is held, the pressed option is highlighted instead of the keyboard
      // selection.
      int selectedIndex = pressedOption != -1 ? pressedOption : selectedOption;

      for (int i = 0, n = optionCount; i < n; i++) {
        Text node = optionNodes[i];
        textHeight = node.getHeight();
        optionIcon.draw(208, y + spacing + textHeight / 2, 33);

        if (i == selectedIndex) {
          // The highlight is inset 4 px from the top and bottom of the row.
          Drawing.drawBox(0x60000000, labelX, y + 4, right - labelX, spacing + textHeight + spacing - 8);
        }

        node.setColor(optionTextColor);
        node.draw(labelX + spacing, y + spacing, 5);
        y += spacing + textHeight + spacing;
      }
    }
  }
}
