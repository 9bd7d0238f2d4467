/*
 * Checks which sound plays by reading SoundPlayer's private activePlayer and currentIndex fields
 * through reflection. stubAudio.file is set for the whole class and cleared after it, so the audio
 * device is offered only during these tests. In toTitle, SELECT turns sound on and BACK leaves it
 * off.
 */
import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs with the stand-in sound card of stubs/, so MicroEmulator's players really start. */
public class SoundTest extends GameTestBase {
   @BeforeClass
   public static void plugInTheCard() {
      System.setProperty("stubAudio.file", "/dev/null");
   }

   @AfterClass
   public static void unplugTheCard() {
      System.clearProperty("stubAudio.file");
   }

   /** The SoundPlayer slot whose player is started, or -1. */
   private int playing() throws Exception {
      // A slot is reported only when the player exists and is in the STARTED state; a stopped or
      // not yet started player counts as -1.
      Field active = SoundPlayer.class.getDeclaredField("activePlayer");
      Field current = SoundPlayer.class.getDeclaredField("currentIndex");
      active.setAccessible(true);
      current.setAccessible(true);
      Player player = (Player) active.get(game.soundManager.player);
      return player != null && player.getState() == Player.STARTED ? current.getInt(game.soundManager.player) : -1;
   }

   private void toTitle(int soundKey) {
      until(3, 200);
      press(FIRE);
      press(soundKey);
      frames(2);
   }

   @Test
   public void titleMusicPlaysWithSoundOnUntilTheTitleIsLeft() throws Exception {
      toTitle(SELECT);
      assertEquals(SoundManager.SOUND_MUSIC, playing());
      press(SELECT);
      frames(1);
      assertEquals(-1, playing());
   }

   @Test
   public void soundOffStartsNothing() throws Exception {
      toTitle(BACK);
      assertEquals(-1, playing());
      press(SELECT);
      press(SELECT);
      until(16, 400);
      frames(2);
      assertEquals(-1, playing());
   }

   @Test
   public void levelMusicPlaysAndPauseSwitchesSoundOffAtOnce() throws Exception {
      toTitle(SELECT);
      press(SELECT);
      press(SELECT);
      until(16, 400);
      frames(2);
      // Slot 1 is the level's music; turning sound off in the pause menu stops it by the next
      // frame.
      assertEquals("level music slot", 1, playing());
      press(BACK);
      assertEquals(18, screen());
      press(DOWN);
      press(SELECT);
      assertEquals(0, game.soundOn);
      frames(1);
      assertEquals(-1, playing());
   }

   @Test
   public void gunShotStartsItsSound() throws Exception {
      toTitle(SELECT);
      press(SELECT);
      press(SELECT);
      until(16, 400);
      moveTo(100, 120);
      // With attackMode 2, FIRE enters state 53, which starts SOUND_SHOT within one frame.
      game.world.attackMode = 2;
      press(FIRE);
      assertEquals(53, game.world.state);
      frames(1);
      assertEquals(SoundManager.SOUND_SHOT, playing());
   }
}
