import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameTestBase {
   /** Main menu entry 0 with nothing unlocked: level 0 loads and play starts. */
   protected void newGame() {
      toMainMenu(0);
      press(SELECT);
      until(14, 1);
      until(16, 400);
   }

   protected void hold(int key, int count) {
      game.keyPressed(key);
      frames(count);
      game.keyReleased(key);
      frames(1);
   }

   @Test
   public void newGameStartsLevelZeroAtItsStart() {
      newGame();
      assertEquals(0, game.world.mode);
      assertEquals(24, game.world.getX());
      assertEquals(120, game.world.getY());
      frames(10);
      assertEquals(16, screen());
   }

   @Test
   public void walkRight() {
      newGame();
      game.keyPressed(RIGHT);
      for (int i = 0; i < 20; ++i) {
         frames(1);
         System.out.println("x=" + game.world.getX() + " state=" + game.world.state + " count=" + game.world.count + " held=" + game.isRightPressed());
      }
      game.keyReleased(RIGHT);
      System.out.println("x=" + game.world.getX() + " y=" + game.world.getY() + " state=" + game.world.state);
      assertTrue(game.world.getX() > 40);
   }
}
