/*
 * Checks the language, sound, main menu and best-scores screens against the string files and the
 * drawn pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.junit.Test;

public class MenuTest extends GameTestBase {
   /**
    * Reads line id of the table's text file, the line numbering selectStringTable uses for string
    * ids; past the end it returns null.
    */
   private static String line(int table, int id) throws Exception {
      BufferedReader in = new BufferedReader(new InputStreamReader(
            new FileInputStream("src/main/data/strings/" + table + ".txt"), "UTF-8"));
      for (int i = 0; i < id; ++i) {
         in.readLine();
      }
      String text = in.readLine();
      in.close();
      return text;
   }

   @Test
   public void languageChoiceSelectsItsStringTable() throws Exception {
      // Entry 3 of the language list selects table 6147, and leaving the story screen with back
      // keeps sound off.
      toMainMenu(3);
      assertEquals(line(6147, 0), game.getString(0));
      assertEquals(0, game.soundOn);
   }

   @Test
   public void storyScreenSelectTurnsSoundOn() {
      until(3, 200);
      press(FIRE);
      // Select on the story screen, unlike back, turns sound on.
      press(SELECT);
      assertEquals(5, screen());
      assertEquals(1, game.soundOn);
   }

   @Test
   public void mainMenuMovesThroughSevenEntriesAndBackAsksToExit() {
      toMainMenu(0);
      for (int i = 0; i < 8; ++i) {
         press(DOWN);
      }
      assertEquals(6, game.menuIndex);
      press(UP);
      assertEquals(5, game.menuIndex);
      press(BACK);
      assertEquals(12, screen());
   }

   /** Best scores: each level's name stands on its score's row (scores at y 34, 62 and 90). */
   @Test
   public void bestScoresShowEachNameBesideItsScore() {
      toMainMenu(0);
      press(DOWN);
      press(SELECT);
      frames(1);
      assertEquals(8, screen());
      for (int row = 0; row < 3; ++row) {
         // Rows are 28 pixels apart: 34, 62, 90.
         int y = 34 + row * 28;
         assertTrue("name of row " + row, textIn(4, 60, y));
         assertTrue("score of row " + row, textIn(84, 112, y));
      }
   }

   /**
    * True when any white pixel lies in columns fromX to toX - 1 and the 8 rows from y.
    */
   private boolean textIn(int fromX, int toX, int y) {
      for (int x = fromX; x < toX; ++x) {
         for (int dy = 0; dy < 8; ++dy) {
            if (pixel(x, y + dy) == 0xFFFFFF) {
               return true;
            }
         }
      }
      return false;
   }
}
