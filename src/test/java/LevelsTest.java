/*
 * Plays past level 0 into level 1 and its duel: toLevelOne puts the hero 10 pixels left of level
 * 0's goal and passes its end screens, toDuel walks into level 1's goal and confirms the duel's
 * first message, and dropCrates plays the crate drops. Tests read the hero's fields and object
 * rows on game.world.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class LevelsTest extends GameTestBase {
   private GameScene player() {
      return game.world;
   }

   /** Level 0 from a new game, finished at its goal: level 1 starts. */
   private void toLevelOne() {
      newGame();
      moveTo(player().goalX - 10, player().goalY);
      until(25, 40);
      press(SELECT);
      press(SELECT);
      until(16, 400);
   }

   /** Level 1 finished at its goal: the duel starts; its terminal's greeting is confirmed. */
   private void toDuel() {
      toLevelOne();
      moveTo(240, 120);
      // Eight frames of holding right from x 240 reach level 1's goal; screen 26 and a select then
      // start the duel.
      hold(RIGHT, 8);
      until(26, 100);
      press(SELECT);
      until(16, 400);
      until(24, 20);
      press(FIRE);
   }

   /** Fires at the crate the player has picked when it is over the trapdoor, `hits` times. */
   private void dropCrates(int hits) {
      // Stops once fields 3 and 4 of row 7 add up to hits, or after 400 frames.
      for (int i = 0; i < 400 && player().sprites[7][3] + player().sprites[7][4] < hits; ++i) {
         int crate = player().selectedIndex;
         // Fires to pick a crate when none is picked and the hero is idle, or to drop the picked
         // one while its x is 186 to 191, over the trapdoor; otherwise steps a frame.
         if (crate == -1 && player().isIdle() || crate > 0 && player().sprites[crate][1] >= 186 && player().sprites[crate][1] < 192) {
            press(FIRE);
         } else {
            frames(1);
         }
      }
   }

   @Test
   public void levelOneEndsWhenTheLastGuardGivesUpAtTheGoal() {
      toLevelOne();
      assertEquals(1, player().mode);
      assertEquals(24, player().getX());
      assertEquals(120, player().getY());
      assertTrue("a wall of level 1's map", player().isBlockedAt(4, 60));
      moveTo(240, 120);
      hold(RIGHT, 8);
      assertTrue(player().inputLocked);
      assertTrue(player().canTransform);
      int x = player().getX();
      // Input is locked at the goal, so these presses neither leave state 0 nor move the hero.
      press(UP);
      press(RIGHT);
      assertEquals("keys are ignored at the goal", 0, player().state);
      assertEquals(x, player().getX());
      // State 33 of row 4 is the last guard giving up; screen 26 follows, and select raises
      // unlockedLevel to 2 and starts the duel (mode 2) at (152, 80).
      assertEquals(33, player().sprites[4][5]);
      until(26, 60);
      press(SELECT);
      assertEquals(2, game.unlockedLevel);
      until(16, 400);
      assertEquals(2, player().mode);
      assertEquals(152, player().getX());
      assertEquals(80, player().getY());
   }

   @Test
   public void levelOnesFirstGuardPatrolsThenShootsTheHeroFacingHim() {
      toLevelOne();
      short[] guard = player().sprites[1];
      moveTo(214, 120);
      frames(30);
      assertEquals("walking", 6, guard[5]);
      press(LEFT);
      frames(40);
      assertTrue("shoots", guard[5] >= 8 && guard[5] <= 10);
      assertTrue(player().energy < 100);
   }

   @Test
   public void aGuardWithNoTurnHintStillEndsHisPause() {
      toLevelOne();
      short[] guard = player().sprites[1];
      // turn hint 0, as this guard's row first had it
      guard[11] = 0;
      moveTo(214, 120);
      frames(20);
      assertTrue("his pause (state 3) has ended", guard[5] != 3);
   }

   @Test
   public void fiveCratesOnTheTrapdoorWinTheDuelAndOpenTheBestScores() {
      toDuel();
      frames(1);
      // Cyan at (10, 80) is the duel's energy bar drawn over the player.
      assertEquals("the energy bar over the player", 0x19FFFF, pixel(10, 80));
      dropCrates(4);
      assertEquals(4, player().sprites[7][3]);
      assertEquals(0, player().sprites[7][4]);
      // The fifth crate sets field 4 of row 7 to 1 and wins: the hero ends at (184, 240) on screen
      // 25, and two selects reach best scores (8).
      dropCrates(5);
      assertEquals(1, player().sprites[7][4]);
      until(25, 200);
      assertEquals(184, player().getX());
      assertEquals(240, player().getY());
      press(SELECT);
      assertEquals(26, screen());
      press(SELECT);
      assertEquals(8, screen());
      assertTrue(game.gameCompleted);
      assertEquals(-1, player().mode);
      assertEquals(2, game.unlockedLevel);
   }

   @Test
   public void beamSeventeenShotOnRouteZeroIsRepairedAndTheDuelGoesOn() {
      toDuel();
      short[] leader = player().sprites[14];
      moveTo(190, 120);
      // Keeping energy at 100 keeps the hero alive for up to 9000 frames, until route 0 is current
      // and field 10 of beam 17 is 1.
      for (int i = 0; i < 9000 && !(player().currentRoute == 0 && player().sprites[17][10] == 1); ++i) {
         player().energy = 100;
         frames(1);
      }
      player().facing = 4;
      press(FIRE);
      frames(10);
      assertEquals("broken", 1, player().sprites[17][16]);
      // The shot set field 16 of beam 17; the leader in row 14 repairs it before moving on to
      // route 2.
      for (int i = 0; i < 100 && leader[3] != 2; ++i) {
         frames(1);
      }
      assertEquals("repaired", 0, player().sprites[17][16]);
      assertEquals("on to his next route", 2, leader[3]);
      dropCrates(5);
      assertEquals(1, player().sprites[7][4]);
   }

   @Test
   public void losingTheDuelOffersARetryThatStartsItAgain() {
      toDuel();
      moveTo(224, 120);
      player().energy = 10;
      until(22, 1200);
      assertEquals(70, player().state);
      press(SELECT);
      assertEquals(16, screen());
      assertEquals(100, player().energy);
      assertEquals(152, player().getX());
      assertEquals(80, player().getY());
   }

   @Test
   public void theEnergyPickUpHealsOnceUpToFull() {
      toDuel();
      player().energy = 30;
      moveTo(232, 120);
      frames(2);
      // The pick-up lifts 30 to 80; a second pass at 90 adds nothing, so it works once.
      assertEquals(80, player().energy);
      assertEquals(20, player().levelStats[2][1]);
      player().energy = 90;
      frames(2);
      assertFalse(player().energy > 90);
   }
}
