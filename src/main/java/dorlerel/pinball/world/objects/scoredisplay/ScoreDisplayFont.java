/*
 * Loads a bitmap font from a single image strip, then looks up and measures glyphs for the score
 * display. The constructor cuts the strip into glyphs from left to right. getCharacter maps
 * characters onto that order: digits 0-9, letters A-Z in either case, then . ! + : and the
 * apostrophe, 41 glyphs in all.
 */
package dorlerel.pinball.world.objects.scoredisplay;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import dorlerel.engine3d.util.ImageUtil;

public class ScoreDisplayFont {
   private final BufferedImage[] characters;
   private final int whiteSpaceWidth;
   private final int spacing;
   private final int height;

   public ScoreDisplayFont(String resource, int whiteSpaceWidth, int spacing) {
      this.whiteSpaceWidth = whiteSpaceWidth;
      this.spacing = spacing;
      List<BufferedImage> characters = new ArrayList<>();
      int height = 0;

      try {
         BufferedImage texture = ImageUtil.loadImageResource(resource);
         int width = texture.getWidth();
         height = texture.getHeight();
         // All pixels are read at once into a row-major array, so pixel (x, y) is at x + y *
         // width.
         int[] rgb = texture.getRGB(0, 0, width, height, null, 0, width);

         // glyphs are separated by columns without any visible, non-black pixel
         int xr;
         for(int x = 0; x < width; x += xr + 1) {
            for(xr = x; xr < width; ++xr) {
               boolean columnUsed = false;

               for(int y = 0; y < height; ++y) {
                  int argb = rgb[xr + y * width];
                  // A pixel counts only if its alpha is not zero and its colour is not black.
                  columnUsed |= argb >> 24 != 0 && (argb & 0xFFFFFF) != 0;
               }

               if (!columnUsed) {
                  break;
               }
            }

            // xr now holds the first unused column, so subtracting x gives the glyph width. For
            // example, a glyph in columns 6 to 10 with column 11 blank has width 5, and x then
            // steps by 5 + 1 to 12, past the blank column.
            xr -= x;
            characters.add(texture.getSubimage(x, 0, xr, height));
         }
      } catch (IOException e) {
         e.printStackTrace();
      }

      this.characters = characters.toArray(new BufferedImage[characters.size()]);
      this.height = height;
   }

   public int getHeight() {
      return this.height;
   }

   public BufferedImage getDigit(int digit) {
      assert digit >= 0 && digit <= 9;

      return this.characters[digit];
   }

   public BufferedImage getCharacter(char character) {
      if (character >= '0' && character <= '9') {
         return this.characters[character - '0'];
      } else if (character >= 'A' && character <= 'Z') {
         return this.characters[10 + character - 'A'];
      } else if (character >= 'a' && character <= 'z') {
         // Lower case reuses the upper-case glyphs.
         return this.characters[10 + character - 'a'];
      } else if (character == '.') {
         return this.characters[36];
      } else if (character == '!') {
         return this.characters[37];
      } else if (character == '+') {
         return this.characters[38];
      } else if (character == ':') {
         return this.characters[39];
      } else if (character == '\'') {
         return this.characters[40];
      } else {
         // Space has no glyph here; getTextLength handles it through the whitespace width.
         throw new IllegalArgumentException("Invalid character");
      }
   }

   public int getWhiteSpaceWidth() {
      return this.whiteSpaceWidth;
   }

   public int getSpacing() {
      return this.spacing;
   }

   public int getTextLength(String text) {
      int width = 0;

      for(int i = 0; i < text.length(); ++i) {
         char ch = text.charAt(text.length() - 1 - i);
         if (ch == ' ') {
            width += this.getWhiteSpaceWidth() + this.spacing;
         } else {
            width += this.getCharacter(ch).getWidth() + this.spacing;
         }
      }

      // Spacing goes only between characters, so the extra one is removed. For example, "1 2" with
      // digit widths 3, whitespace 2 and spacing 1 gives 4 + 3 + 4 = 11, minus 1 = 10.
      width -= this.spacing;
      return width;
   }
}
