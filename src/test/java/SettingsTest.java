/*
 * Checks the settings screen by comparing pixels. labelPixels turns a fixed band of the screen
 * into a string of lit and unlit points, and label draws the expected text the same way on a
 * separate image, so equal strings mean the menu shows that label. PauseTest reuses both helpers.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Settings (screen 9, main menu entry 2): the toggles, the reset of the best scores, the save. */
public class SettingsTest extends GameTestBase {
   private void toSettings() {
      toMainMenu(0);
      press(DOWN);
      press(DOWN);
      press(SELECT);
      until(9, 1);
      frames(1);
   }

   /** The white pixels of the rows where a menu draws its label, one character a pixel. */
   static String labelPixels(Image image) {
      // The band is 122 by 30 pixels with its corner at (3, 72), read row by row into a
      // 3660-character string.
      int[] rgb = new int[122 * 30];
      image.getRGB(rgb, 0, 122, 3, 72, 122, 30);
      StringBuilder lit = new StringBuilder();
      for (int i = 0; i < rgb.length; ++i) {
         // Only pure white counts as lit; the alpha byte is masked off so it plays no part in the
         // comparison.
         lit.append((rgb[i] & 0xFFFFFF) == 0xFFFFFF ? '#' : '.');
      }
      return lit.toString();
   }

   /** The label a menu shows: string `id` and then the suffix string, centred as drawMenuList draws it. */
   static String label(GameScreen game, int id, int suffix) {
      // The text is centred at x 64 with its top at y 82, inside the band's rows 72 to 101; the
      // black fill leaves only the text white.
      Image image = Image.createImage(128, 128);
      Graphics g = image.getGraphics();
      g.setColor(0);
      g.fillRect(0, 0, 128, 128);
      game.drawFontText(g, game.getString(id) + game.getString(suffix), 64, 82, Graphics.TOP | Graphics.HCENTER);
      return labelPixels(image);
   }

   @Test
   public void soundEntryTogglesSoundAndItsOnOffLabel() {
      toSettings();
      assertEquals(0, game.menuIndex);
      assertEquals(0, game.soundOn);
      assertEquals(label(game, 21, 43), labelPixels(screenImage));
      press(SELECT);
      frames(1);
      assertEquals(1, game.soundOn);
      assertEquals(label(game, 21, 44), labelPixels(screenImage));
      press(FIRE);
      frames(1);
      assertEquals(0, game.soundOn);
      assertEquals(9, screen());
   }

   @Test
   public void hintsEntryTogglesHintsAndItsOnOffLabel() {
      toSettings();
      press(DOWN);
      frames(1);
      assertEquals(1, game.menuIndex);
      // no record 2 yet: hints start on
      assertEquals(1, game.hintsOn);
      assertEquals(label(game, 22, 44), labelPixels(screenImage));
      press(SELECT);
      frames(1);
      assertEquals(0, game.hintsOn);
      assertEquals(0, game.soundOn);
      assertEquals(label(game, 22, 43), labelPixels(screenImage));
   }

   @Test
   public void resetEntryAsksThenClearsAndSavesTheBestScoresAndShowsThem() {
      toSettings();
      game.world.bestScores[0] = 500;
      game.world.bestScores[2] = 90;
      game.persistHeader(1);
      for (int i = 0; i < 4; ++i) {
         press(DOWN);
      }
      assertEquals("the list stops on its third entry", 2, game.menuIndex);
      press(SELECT);
      until(15, 1);
      press(SELECT);
      until(8, 1);
      assertEquals(0, game.world.bestScores[0] + game.world.bestScores[2]);
      // Putting 1 in memory and then calling persistHeader(0) brings back 0, so the reset saved
      // its zeros.
      game.world.bestScores[0] = 1;
      game.persistHeader(0);
      assertEquals("saved cleared", 0, game.world.bestScores[0] + game.world.bestScores[2]);
   }

   @Test
   public void resetConfirmBackKeepsTheScoresAndReturnsToSettings() {
      toSettings();
      game.world.bestScores[1] = 70;
      press(DOWN);
      press(DOWN);
      press(SELECT);
      until(15, 1);
      press(BACK);
      until(9, 1);
      // BACK from the reset confirmation keeps menuIndex on the reset entry, 2, and leaves
      // bestScores untouched.
      assertEquals(2, game.menuIndex);
      assertEquals(70, game.world.bestScores[1]);
   }

   @Test
   public void backReturnsToEntry2AndTheNextStartKeepsTheHintsSetting() {
      toSettings();
      press(UP);
      assertEquals(0, game.menuIndex);
      press(DOWN);
      press(SELECT);
      assertEquals(0, game.hintsOn);
      press(BACK);
      until(6, 1);
      assertEquals(2, game.menuIndex);
      // hintsOn is still 0 after restart(), so the toggle is stored rather than kept only in
      // memory.
      restart();
      assertEquals(0, game.hintsOn);
   }
}
