/*
 * Plays fights on level 0 through GameTestBase: each test starts a new game, places the hero with
 * moveTo, steps frames and presses keys. It then reads the hero's fields on game.world and the
 * guard's short row by index (5 state, 1 x, 9 facing, 12 set to -1 once gone), and samples single
 * HUD pixels.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

/** Fighting on level 0: attack modes, the guard of rooms 2-3 (object 1), damage, HUD, death, retry. */
public class FightTest extends GameTestBase {
   /**
    * A full energy bar is RED at (52, 118) and a full ammo bar CYAN at (52, 123); any other colour
    * there means the bar has shrunk.
    */
   private static final int RED = 0xFF0000, CYAN = 0x19FFFF;

   private GameScene player() {
      return game.world;
   }

   private short[] guard() {
      return game.world.sprites[1];
   }

   @Test
   public void keyZeroCyclesTheAttackModesAndSkipsTheBeamWithoutAmmo() {
      newGame();
      press('0');
      assertEquals("with hints on, held back until the blaster message", 0, player().attackMode);
      // Walking to (230, 80) brings up message 61 on screen 24; fire closes it, back to screen 16,
      // and only then does key 0 switch modes.
      moveTo(230, 80);
      until(24, 20);
      assertEquals(61, player().messageId);
      press(FIRE);
      until(16, 5);
      press('0');
      assertEquals("no ammo for the beam", 2, player().attackMode);
      press('0');
      assertEquals(0, player().attackMode);
      // With no ammo in counters[5] the cycle went from 0 straight to 2; with 300 it passes
      // through 1.
      player().counters[5] = 300;
      press('0');
      assertEquals(1, player().attackMode);
      press('0');
      assertEquals(2, player().attackMode);
   }

   @Test
   public void aBlowInAttackModeZeroHitsTheGuard() {
      newGame();
      moveTo(284, 120);
      frames(8);
      press(FIRE);
      frames(2);
      assertTrue("hit", guard()[5] >= 17 && guard()[5] <= 25);
   }

   @Test
   public void theBeamKnocksTheGuardDownForAmmoAndABlowFinishesHim() {
      newGame();
      player().counters[5] = 300;
      player().attackMode = 1;
      moveTo(274, 120);
      frames(8);
      assertEquals("ammo bar full", CYAN, pixel(52, 123));
      press(FIRE);
      assertEquals("aiming", 1, player().actionPhase);
      press(FIRE);
      frames(1);
      // One beam shot costs 48 ammo: 300 - 48 = 252.
      assertEquals(252, player().counters[5]);
      assertTrue("ammo bar shorter", pixel(52, 123) != CYAN);
      assertEquals("hit", 22, guard()[5]);
      for (int i = 0; i < 20 && guard()[5] != 26; ++i) {
         frames(1);
      }
      assertEquals("down", 26, guard()[5]);
      press(FIRE);
      assertEquals("the finishing blow", 31, player().state);
      frames(20);
      assertEquals("gone", -1, guard()[12]);
   }

   /** Attack mode 2 fires a shot from x 264 at the guard facing the given way; his state when it lands. */
   private int gunShotAtTheGuardFacing(int facing) {
      newGame();
      player().attackMode = 2;
      moveTo(264, 120);
      frames(8);
      // Facing 0 presents the guard's back to the hero at x 264 and facing 4 his front, as the two
      // tests below assert.
      guard()[9] = (short) facing;
      press(FIRE);
      assertEquals(53, player().state);
      // Steps until his state reaches 11 or more, where both outcomes lie: 11 to 13 a burst back,
      // 22 a hit.
      for (int i = 0; i < 20 && guard()[5] < 11; ++i) {
         frames(1);
      }
      return guard()[5];
   }

   @Test
   public void theGunShotHitsTheGuardInTheBack() {
      assertEquals(22, gunShotAtTheGuardFacing(0));
   }

   @Test
   public void theGuardShotFromTheFrontFiresBack() {
      int state = gunShotAtTheGuardFacing(4);
      assertTrue("a burst", state >= 11 && state <= 13);
   }

   @Test
   public void theGuardPatrolsThenShootsTheHeroFacingHimAndTheEnergyBarFalls() {
      newGame();
      moveTo(352, 120);
      // Thirty frames take the guard to the left end of his patrol, below his starting x of 300,
      // where he turns to facing 0.
      frames(30);
      assertEquals("walking", 6, guard()[5]);
      assertEquals("turned at the left end", 0, guard()[9]);
      assertTrue(guard()[1] < 300);
      assertEquals(RED, pixel(52, 118));
      press(LEFT);
      frames(40);
      assertTrue("shoots", guard()[5] >= 8 && guard()[5] <= 10);
      assertTrue(player().energy < 100);
      assertTrue("energy bar shorter", pixel(52, 118) != RED);
   }

   @Test
   public void theHiddenGuardOfRoomThreeWakesUnseenAndShowsWithinThirtyPixels() {
      newGame();
      short[] hidden = game.world.sprites[5];
      moveTo(392, 120);
      frames(10);
      // Index 8 becomes 1 when the hidden guard wakes, index 4 when he is seen.
      assertEquals("awake", 1, hidden[8]);
      assertEquals("unseen", 0, hidden[4]);
      moveTo(470, 120);
      frames(1);
      assertEquals("seen", 1, hidden[4]);
   }

   @Test
   public void struckFromBehindTheSecondGuardTurnsToFaceTheHero() {
      newGame();
      short[] second = game.world.sprites[4];
      moveTo(440, 120);
      frames(1);
      press(LEFT);
      frames(4);
      // Twelve pixels right of the second guard, who faces 4, the blow lands from behind.
      moveTo(second[1] + 12, 120);
      frames(1);
      // this seed makes the blow from behind state 18, which puts the guard in state 19
      player().random = new Random(0);
      press(FIRE);
      frames(1);
      assertEquals(19, second[5]);
      assertEquals("still facing away", 4, second[9]);
      frames(1);
      assertEquals("turned to the hero", 0, second[9]);
   }

   @Test
   public void theGuardAimsLevelAtTheHeroOnHisFloorAndUpWhenHeJumpsBesideHim() {
      newGame();
      moveTo(352, 120);
      frames(30);
      press(LEFT);
      frames(30);
      assertEquals("aims level", 8, guard()[5]);
      moveTo(guard()[1] + 6, 120);
      frames(1);
      // Six pixels beside the guard, holding up for seven frames makes the hero jump, and the
      // guard aims up (state 9).
      hold(UP, 7);
      assertEquals("aims up", 9, guard()[5]);
   }

   @Test
   public void enoughHitsKillAndRetryStartsAgainFromTheRestartPoint() {
      newGame();
      moveTo(264, 120);
      // Energy 6 dies within 20 frames of fire at x 264 (state 32); select on screen 22 restarts
      // with the hero at x 24, energy 100 and the guard at x 300.
      player().energy = 6;
      frames(20);
      assertEquals(32, player().state);
      until(22, 40);
      press(SELECT);
      assertEquals(16, screen());
      assertEquals(24, player().getX());
      assertEquals(100, player().energy);
      assertEquals(300, guard()[1]);
   }
}
