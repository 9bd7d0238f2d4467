/*
 * Checks the player's movement on level 0 by placing him with moveTo, pressing or holding keys and
 * stepping frames, then reading state, facing and position from game.world through the player
 * helper. The tests cover walking and running, climbing, jumping, crouching, falling and finishing
 * the level.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest extends GameTestBase {
   /**
    * Reads game.world on each call, so it reflects the world after any newGame or level change.
    */
   private GameScene player() {
      return game.world;
   }

   @Test
   public void newGameStartsLevelZeroAtItsStart() {
      newGame();
      assertEquals(0, player().mode);
      assertEquals(24, player().getX());
      assertEquals(120, player().getY());
      assertTrue("the level map is drawn", pixel(4, 60) != 0xFFFFFF);
   }

   @Test
   public void walkTurnsIntoARunThatStopsWithTheKey() {
      newGame();
      moveTo(100, 120);
      game.keyPressed(RIGHT);
      frames(3);
      assertEquals("walking", 2, player().state);
      frames(6);
      assertEquals("running", 3, player().state);
      // Releasing after nine frames stops the run; by then x must have grown by at least 20 from
      // 100.
      game.keyReleased(RIGHT);
      frames(1);
      assertEquals(0, player().state);
      assertTrue(player().getX() >= 120);
      press(LEFT);
      assertEquals("turning", 1, player().state);
      frames(3);
      assertEquals(4, player().facing);
   }

   @Test
   public void climbHangAndPullUpOntoTheLedge() {
      newGame();
      moveTo(182, 120);
      press(UP);
      assertEquals(10, player().state);
      frames(3);
      assertEquals("hanging", 24, player().state);
      press(UP);
      frames(12);
      assertEquals(0, player().state);
      // Pulling up ends on the ledge 40 pixels above the floor, y 80 instead of 120, and past x
      // 192.
      assertEquals(80, player().getY());
      assertTrue(player().getX() > 192);
   }

   @Test
   public void jumpRisesAndLands() {
      newGame();
      moveTo(100, 120);
      press(UP);
      assertEquals(9, player().state);
      frames(3);
      assertTrue(player().getY() < 110);
      frames(20);
      assertEquals(0, player().state);
      assertEquals(120, player().getY());
   }

   @Test
   public void crouchCrawlAndRise() {
      newGame();
      moveTo(100, 120);
      press(DOWN);
      frames(2);
      assertEquals(5, player().state);
      hold(RIGHT, 4);
      assertTrue(player().getX() > 100);
      press(UP);
      frames(3);
      assertEquals(0, player().state);
   }

   @Test
   public void shortDropIsSurvivedAndTheDeepPitKills() {
      newGame();
      // From the ledge at y 80 near x 262, walking right drops 40 pixels to the floor and play
      // goes on; from x 364 the fall ends in state 32 and then screen 22.
      moveTo(262, 80);
      hold(RIGHT, 6);
      frames(20);
      assertEquals(120, player().getY());
      assertEquals(16, screen());
      moveTo(364, 120);
      frames(40);
      assertEquals(32, player().state);
      until(22, 40);
   }

   @Test
   public void linkCarriesThePlayerDownFromTheLedge() {
      newGame();
      moveTo(240, 80);
      hold(RIGHT, 6);
      assertTrue(player().getX() >= 280);
      assertEquals(120, player().getY());
   }

   @Test
   public void goalShowsCreditsAndResultsThenUnlocksTheNextLevel() {
      newGame();
      moveTo(player().goalX - 10, player().goalY);
      until(25, 40);
      press(SELECT);
      assertEquals(26, screen());
      assertTrue(player().levelScore > 0);
      press(SELECT);
      // Confirming the results raises unlockedLevel to 1 and switches game.world to mode 1 on
      // screen 14.
      assertEquals(1, game.unlockedLevel);
      assertEquals(1, player().mode);
      assertEquals(14, screen());
   }
}
