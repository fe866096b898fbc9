/*
 * Displays an integer followed by a coin icon; setValue renders the number once into a text node,
 * and with align flag 2 precomputes a left offset so number and icon end at the widget's x rather
 * than start there.
 */
package net.brinevio.reaper.game;

import mojo.AssetLoader;
import mojo.TextBuffer;
import mojo.Image;
import mojo.NumberUtil;
import mojo.TextMeasurer;
import mojo.Text;

public final class ValueLabel extends Widget {
   private Text text;
   private Image coinIcon;
   private int xOffset;
   private int alignFlags;

   public ValueLabel(TextMeasurer font, int color, int alignFlags) {
      this.setLayoutParams(LayoutParams.DEFAULT);
      this.alignFlags = alignFlags;
      this.coinIcon = AssetLoader.getAtlasEntry(0);
      this.text = font.createNode();
      this.text.setColor(-13241);
      this.setValue(0);
   }

   public final void setValue(int value) {
      TextBuffer buffer = Transforms.cache;
      buffer.clear();
      NumberUtil.appendInt(buffer, value);
      this.text.setText(buffer, 0);
      this.xOffset = 0;
      if((this.alignFlags & 2) != 0) {
         // right-aligned: shift left by the text, the gap and the icon
         this.xOffset = -(4 + this.text.getWidth() + 18);
      }

   }

   @Override
   public final void draw() {
      int left = this.x + this.xOffset;
      short top = this.y;
      this.text.draw(left, top, 9);
      // The icon follows a 4 pixel gap, the same gap setValue subtracts.
      left += this.text.getWidth() + 4;
      this.coinIcon.draw(left, top - 8, 9);
   }
}
