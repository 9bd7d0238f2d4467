/*
 * Checks level 0's objects by placing the player near each one with moveTo, stepping frames and
 * reading sprite rows, energy, counters and screen pixels. Rows are fixed indexes into sprites.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Level 0's objects in rooms 4-5 (tools/levels.py), each as GameScene.updateSprites runs it. */
public class WorldTest extends GameTestBase {
   private static final int SPACE = 0xEBEBE1;

   private short[] object(int row) {
      return game.world.sprites[row];
   }

   @Test
   public void doorsOpenWhenHeComesNear() {
      newGame();
      moveTo(536, 120);
      frames(4);
      // Column 4 of row 3 reads 4 while the door object is open and 0 when it is shut; the tile at
      // (563, 100) stays blocking until he walks up to it.
      assertEquals("the door is open", 4, object(3)[4]);
      assertTrue("the tile door is shut", game.world.isBlockedAt(563, 100));
      assertTrue(pixel(51, 92) != SPACE);
      hold(RIGHT, 14);
      assertFalse("the tile door opened", game.world.isBlockedAt(563, 100));
      assertEquals("and is drawn open", SPACE, pixel(51, 92));
      assertTrue("and he walked through", game.world.getX() > 568);
      assertEquals("the door shut behind him", 0, object(3)[4]);
   }

   @Test
   public void theRestartPointRefillsThePowerTheScannerSweepUses() {
      newGame();
      press('*');
      assertFalse("no power, no sweep", GameScene.sweepOn);
      moveTo(596, 120);
      frames(2);
      // counters[5] holds the power: 300 at the restart point, and each sweep takes 120, leaving
      // 180 and then 60.
      assertEquals(300, game.world.counters[5]);
      assertEquals("the power bar is full", 0x19FFFF, pixel(52, 123));
      press('*');
      assertTrue(GameScene.sweepOn);
      assertEquals(180, game.world.counters[5]);
      int green = 0;
      for (int i = 0; i < 40 && GameScene.sweepOn; ++i) {
         frames(1);
         for (int y = 0; y < 128; ++y) {
            green += pixel(64, y) == 0x00FF00 ? 1 : 0;
         }
      }
      assertTrue("the sweep's lines cross the screen", green > 20);
      assertFalse("and the sweep ends", GameScene.sweepOn);
      // Two presses start a second sweep and stop it at once; the power still drops by 120.
      press('*');
      press('*');
      assertFalse("a press while it runs stops it", GameScene.sweepOn);
      assertEquals(60, game.world.counters[5]);
      moveTo(724, 120);
      until(22, 200);
      assertEquals("the blade cut him", 32, game.world.state);
      press(SELECT);
      assertEquals(16, screen());
      assertEquals("he starts again at the restart point", 596, game.world.getX());
      // After the death, SELECT restarts at x 596 with power 300, the values held at the restart
      // point.
      assertEquals("with the power he had there", 300, game.world.counters[5]);
   }

   @Test
   public void theMineAndTheLaserHurtAndHeCrawlsUnderTheLaser() {
      newGame();
      moveTo(612, 120);
      frames(16);
      assertTrue("the mine went off", game.world.energy <= 70);
      moveTo(690, 120);
      int energy = game.world.energy;
      frames(5);
      assertTrue("the laser burns", game.world.energy <= energy - 4);
      press(DOWN);
      frames(3);
      assertEquals(5, game.world.state);
      energy = game.world.energy;
      frames(5);
      assertEquals("crouching under it", energy, game.world.energy);
   }

   @Test
   public void noiseWakesTheBeam() {
      newGame();
      moveTo(645, 120);
      hold(RIGHT, 5);
      frames(15);
      // Column 12 of row 12 is the beam's on flag: 1 after the noise and 0 after twenty quiet
      // frames.
      assertEquals("his noise started the beam", 1, object(12)[12]);
      assertTrue("which burns", game.world.energy < 95);
      frames(20);
      assertEquals("quiet again, the beam stops", 0, object(12)[12]);
   }

   @Test
   public void theCameraSeesHimMoveAndItsTurretFires() {
      newGame();
      moveTo(730, 120);
      frames(10);
      assertEquals("standing, he is not seen", 0, object(11)[9]);
      // Fifteen left-right pairs count as moving on the spot; ten frames of standing still leave
      // column 9 of row 11 at 0.
      for (int i = 0; i < 15; ++i) {
         press(LEFT);
         press(RIGHT);
      }
      assertEquals("turning on the spot, he is", 1, object(11)[9]);
      assertTrue("and shot", game.world.energy < 100);
   }

   @Test
   public void heGrabsAGuardWithinReachAndPushesHim() {
      newGame();
      moveTo(270, 120);
      frames(2);
      assertEquals("out of reach", -1, game.world.grabbed);
      // At x 286, but not at 270, the guard in row 1 is grabbed; FIRE then pushes him past x 300.
      moveTo(286, 120);
      frames(2);
      assertEquals(1, game.world.grabbed);
      press(FIRE);
      assertTrue(game.world.state >= 15 && game.world.state <= 21);
      assertTrue("pushed away", object(1)[1] > 300);
   }
}
