/*
 * Drives the pause menu with key presses and frames on a game begun by newGame, then reads the
 * screen number, menuIndex and the sound and hints flags. Label checks compare screen pixels with
 * text drawn by SettingsTest.label.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The pause menu (18) during play (16): resume, the sound and hints toggles, quit (17). */
public class PauseTest extends GameTestBase {
   private void pause() {
      newGame();
      frames(2);
      press(BACK);
      until(18, 1);
      frames(1);
   }

   @Test
   public void rightSoftKeyPausesAndResumeReturnsToPlay() {
      pause();
      assertEquals(0, game.menuIndex);
      // x is read before ten paused frames and must be unchanged after resuming, so the world did
      // not move while paused.
      int x = game.world.getX();
      frames(10);
      assertEquals(18, screen());
      press(SELECT);
      until(16, 1);
      assertEquals(x, game.world.getX());
   }

   @Test
   public void soundAndHintsToggleWithTheirOnOffLabels() {
      pause();
      press(DOWN);
      frames(1);
      // Sound starts off with suffix 43 and turns on with suffix 44, so 43 and 44 are the off and
      // on suffixes.
      assertEquals(SettingsTest.label(game, 40, 43), SettingsTest.labelPixels(screenImage));
      press(SELECT);
      frames(1);
      assertEquals(1, game.soundOn);
      assertEquals(SettingsTest.label(game, 40, 44), SettingsTest.labelPixels(screenImage));
      press(DOWN);
      frames(1);
      assertEquals(SettingsTest.label(game, 41, 44), SettingsTest.labelPixels(screenImage));
      press(FIRE);
      frames(1);
      assertEquals(0, game.hintsOn);
      assertEquals(SettingsTest.label(game, 41, 43), SettingsTest.labelPixels(screenImage));
      assertEquals(18, screen());
   }

   @Test
   public void quitAsksAndSelectGoesToTheMainMenu() {
      pause();
      for (int i = 0; i < 5; ++i) {
         press(DOWN);
      }
      assertEquals("the list stops on its last entry", 3, game.menuIndex);
      press(SELECT);
      until(17, 1);
      press(SELECT);
      until(6, 1);
      assertEquals(0, game.menuIndex);
   }

   @Test
   public void quitConfirmBackReturnsToThePauseMenuOnQuit() {
      pause();
      for (int i = 0; i < 3; ++i) {
         press(DOWN);
      }
      press(SELECT);
      until(17, 1);
      press(BACK);
      until(18, 1);
      // BACK from the quit confirmation keeps the highlight on entry 3, so three UP presses reach
      // entry 0, resume.
      assertEquals(3, game.menuIndex);
      press(UP);
      press(UP);
      press(UP);
      press(SELECT);
      until(16, 1);
   }

   @Test
   public void hidingTheGameDuringPlayPausesIt() {
      newGame();
      frames(2);
      // State 1 moves play to the pause screen at once; after state 2 the pause still holds for
      // five frames until SELECT.
      game.onStateChange(1);
      assertEquals(18, screen());
      game.onStateChange(2);
      frames(5);
      assertEquals(18, screen());
      press(SELECT);
      until(16, 1);
   }

   @Test
   public void hidingTheGameOnAMessageBoxPausesItAndResumePlays() {
      newGame();
      game.world.messageId = 58;
      game.setScreen(24);
      frames(1);
      game.onStateChange(1);
      assertEquals(18, screen());
      press(SELECT);
      until(16, 1);
   }

   @Test
   public void rightSoftKeyWhileDyingDoesNotPause() {
      newGame();
      // At energy 0 one frame puts the player in state 32, and BACK then leaves the screen on
      // play.
      game.world.energy = 0;
      frames(1);
      assertEquals(32, game.world.state);
      press(BACK);
      assertEquals(16, screen());
   }
}
