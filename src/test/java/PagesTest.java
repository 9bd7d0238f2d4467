import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The text pages: help (7), options (10) and stats (11), main menu entries 3, 4 and 5. */
public class PagesTest extends GameTestBase {
   /** The lines a text wraps into: '^' starts a line, words go on a line while they fit `width`. */
   private int lineCount(String text, int width) {
      int lines = 0;
      String[] parts = text.split("\\^");
      for (int p = 0; p < parts.length; ++p) {
         int used = -1;
         String[] words = parts[p].split(" ");
         for (int w = 0; w < words.length; ++w) {
            int size = 0;
            for (int c = 0; c < words[w].length(); ++c) {
               size += game.getCharWidth(words[w].charAt(c));
            }
            if (used < 0 || used + game.getCharWidth(' ') + size > width) {
               ++lines;
               used = size;
            } else {
               used += game.getCharWidth(' ') + size;
            }
         }
      }
      return lines;
   }

   /** The text area's lit pixels, below the title and above the arrows. */
   private String textPixels() {
      StringBuilder lit = new StringBuilder();
      for (int y = 24; y < 100; ++y) {
         for (int x = 3; x < 125; ++x) {
            lit.append(pixel(x, y) == 0xFFFFFF ? '#' : '.');
         }
      }
      return lit.toString();
   }

   private boolean lineDrawn(int row) {
      for (int y = 26 + row * 10; y < 34 + row * 10; ++y) {
         for (int x = 3; x < 125; ++x) {
            if (pixel(x, y) == 0xFFFFFF) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Opens the page from its main menu entry, scrolls it down one line, then past its end, where
    * the text's last line shows in the fifth row, then back past its top; back returns to the main
    * menu on the page's entry, and the page opens again at its top.
    */
   private void pageScrollsAndBackReturns(int entry, int page, int textId, int width) {
      toMainMenu(0);
      for (int i = 0; i < entry; ++i) {
         press(DOWN);
      }
      press(SELECT);
      until(page, 1);
      frames(1);
      String top = textPixels();
      int last = lineCount(game.getString(textId), width) - 5;
      assertTrue("longer than the page", last > 0);
      press(DOWN);
      frames(1);
      assertEquals(1, game.scrollOffset);
      assertFalse("the text moved", top.equals(textPixels()));
      for (int i = 0; i < last + 3; ++i) {
         press(DOWN);
      }
      frames(1);
      assertEquals("stops at the last line", last, game.scrollOffset);
      assertTrue(lineDrawn(4));
      for (int i = 0; i < last + 3; ++i) {
         press(UP);
      }
      frames(1);
      assertEquals(0, game.scrollOffset);
      assertEquals(top, textPixels());
      press(DOWN);
      press(BACK);
      until(6, 1);
      assertEquals(entry, game.menuIndex);
      press(SELECT);
      until(page, 1);
      frames(1);
      assertEquals(top, textPixels());
   }

   @Test
   public void helpScrollsAndBackReturnsToEntry3() {
      pageScrollsAndBackReturns(3, 7, 20, 103);
   }

   @Test
   public void optionsScrollsAndBackReturnsToEntry4() {
      pageScrollsAndBackReturns(4, 10, 24, 128);
   }

   @Test
   public void statsScrollsAndBackReturnsToEntry5() {
      pageScrollsAndBackReturns(5, 11, 25, 128);
   }
}
