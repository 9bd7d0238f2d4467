/*
 * Follows the start screens 1, 2 and 3, checks the splash bar's red fill partway through, and
 * checks that screen 3 draws white text in the band where the first language name appears.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends GameTestBase {
   @Test
   public void splashBarFillsThenSecondSplashThenLanguageMenu() {
      assertEquals(1, screen());
      frames(50);
      // 50 of 99 fills 54 of the bar's 107 pixels
      assertEquals(0xFF0000, pixel(40, 113));
      assertEquals(0x000000, pixel(100, 113));
      until(2, 60);
      until(3, 30);
      frames(1);
      int lit = 0;
      for (int x = 10; x < 118; ++x) {
         for (int y = 75; y < 90; ++y) {
            lit += pixel(x, y) == 0xFFFFFF ? 1 : 0;
         }
      }
      assertTrue("the first language's name is drawn", lit > 20);
   }
}
