/*
 * Checks what restart() keeps: the checkpoint, the unlocked level, the best scores and a new best
 * score's name. It walks the menus by key presses and asserts the screen number after each step.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SaveTest extends GameTestBase {
   /**
    * Scans game.world.sprites in order and returns the first row whose column 0 equals type; a
    * missing type fails the test with an AssertionError rather than returning -1.
    */
   private int rowOfType(int type) {
      for (int i = 0; i < game.world.sprites.length; ++i) {
         if (game.world.sprites[i][0] == type) {
            return i;
         }
      }
      throw new AssertionError("no object of type " + type);
   }

   /** Walks onto the goal: credits, then the results with the level's score. */
   private void finishLevel() {
      moveTo(game.world.goalX - 10, game.world.goalY);
      until(25, 40);
      press(SELECT);
      assertEquals(26, screen());
   }

   @Test
   public void checkpointIsContinuedAfterARestart() {
      newGame();
      int checkpoint = rowOfType(16);
      // Columns 1 and 2 of a sprite row give the position the player is moved to; x is kept to
      // check where continue resumes.
      short x = game.world.sprites[checkpoint][1];
      moveTo(x, game.world.sprites[checkpoint][2]);
      frames(3);
      moveTo(24, 120);
      restart();
      toMainMenu(0);
      press(SELECT);
      assertEquals(21, screen());
      assertEquals("continue is offered", 0, game.menuIndex);
      press(SELECT);
      until(16, 400);
      assertEquals(x, game.world.getX());
   }

   @Test
   public void newGameOverASaveAsksFirst() {
      newGame();
      restart();
      toMainMenu(0);
      press(SELECT);
      // DOWN then SELECT on screen 21 picks the new game entry, which asks on screen 20 because a
      // save exists; BACK returns to 21, and two SELECTs then start afresh at x 24.
      press(DOWN);
      press(SELECT);
      assertEquals(20, screen());
      press(BACK);
      assertEquals(21, screen());
      press(SELECT);
      press(SELECT);
      until(16, 400);
      assertEquals(24, game.world.getX());
   }

   @Test
   public void levelSelectOffersTheUnlockedLevelsOnly() {
      newGame();
      finishLevel();
      press(SELECT);
      assertEquals(1, game.unlockedLevel);
      restart();
      toMainMenu(0);
      press(SELECT);
      press(DOWN);
      press(DOWN);
      press(SELECT);
      assertEquals(13, screen());
      // Two DOWN presses stop at index 1, because only levels 0 and 1 are unlocked.
      press(DOWN);
      press(DOWN);
      assertEquals(1, game.menuIndex);
      press(SELECT);
      assertEquals("a saved game asks before level 1", 20, screen());
   }

   @Test
   public void bestScoreIsKeptAcrossARestartUntilReset() {
      newGame();
      finishLevel();
      int score = game.world.bestScores[0];
      assertTrue(score > 0);
      restart();
      toMainMenu(0);
      assertEquals(score, game.world.bestScores[0]);
      press(DOWN);
      press(SELECT);
      assertEquals(8, screen());
      press(BACK);
      press(DOWN);
      press(SELECT);
      press(DOWN);
      press(DOWN);
      press(SELECT);
      assertEquals(15, screen());
      press(SELECT);
      assertEquals(8, screen());
      restart();
      toMainMenu(0);
      assertEquals(0, game.world.bestScores[0]);
   }

   /** A new best score opens its row for editing: up/down change the letter, left/right move. */
   @Test
   public void newBestScoreEditsItsRowName() {
      newGame();
      finishLevel();
      press(SELECT);
      // level 1 starts; its pause menu quits to the main menu
      until(16, 400);
      press(BACK);
      for (int i = 0; i < 3; ++i) {
         press(DOWN);
      }
      press(SELECT);
      press(SELECT);
      assertEquals(6, screen());
      press(DOWN);
      press(SELECT);
      assertEquals(8, screen());
      // String 32 holds the name being edited: UP lowers the current character by one and DOWN
      // raises it. LEFT from index 0 wraps editCharIndex to the last character, and two RIGHT
      // presses wrap it to index 1.
      String name = game.getString(32);
      press(UP);
      assertEquals((char)(name.charAt(0) - 1), game.getString(32).charAt(0));
      press(LEFT);
      assertEquals(name.length() - 1, game.editCharIndex);
      press(RIGHT);
      press(RIGHT);
      press(DOWN);
      assertEquals((char)(name.charAt(1) + 1), game.getString(32).charAt(1));
      press(BACK);
      assertEquals("back waits until the name is confirmed", 8, screen());
      press(FIRE);
      press(BACK);
      assertEquals(6, screen());
   }
}
