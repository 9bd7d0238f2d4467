import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Runs GameScreen in MicroEmulator's headless device: a fresh game for each test, with empty
 * record stores, stepped a frame at a time as GameBaseCanvas's loop steps it.
 */
public abstract class GameTestBase {
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SELECT = -6, BACK = -7;

   protected GameScreen game;
   protected Image screenImage;
   protected Graphics graphics;

   @Before
   public void startGame() throws Exception {
      synchronized (GameTestBase.class) {
         if (TestMIDlet.instance == null) {
            Headless.main(new String[] {"--appclassloader", "system", "TestMIDlet"});
         }
      }
      for (int store = 0; store < 4; ++store) {
         try {
            RecordStore.deleteRecordStore("save" + store);
         } catch (Exception e) {
         }
      }
      screenImage = Image.createImage(128, 128);
      graphics = screenImage.getGraphics();
      restart();
   }

   /** Starts the game again on the record stores as they are, as the phone would. */
   protected void restart() {
      // a fresh start: the shared reader begins at 0, as in a new virtual machine
      GameBaseCanvas.readPos = 0;
      GameScreen.editRow = -1;
      game = new GameScreen(TestMIDlet.instance);
      game.onStateChange(0);
   }

   protected void frames(int count) {
      for (int i = 0; i < count; ++i) {
         game.updateFrame();
         graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
         graphics.setClip(0, 0, 128, 128);
         game.render(graphics);
      }
   }

   protected void press(int key) {
      game.keyPressed(key);
      game.keyReleased(key);
      frames(1);
   }

   protected int screen() {
      return game.world.currentScreen;
   }

   /** Steps until the screen shows, failing after the given number of frames. */
   protected void until(int screen, int maxFrames) {
      for (int i = 0; i < maxFrames && screen() != screen; ++i) {
         frames(1);
      }
      org.junit.Assert.assertEquals("screen", screen, screen());
   }

   /** Splash, language (entry `language`), story screen (sound off), title: the main menu. */
   protected void toMainMenu(int language) {
      until(3, 200);
      for (int i = 0; i < language; ++i) {
         press(DOWN);
      }
      press(FIRE);
      until(4, 2);
      press(BACK);
      until(5, 2);
      press(SELECT);
      until(6, 2);
   }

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

   protected void moveTo(int x, int y) {
      game.world.setXPos(x);
      game.world.setYPos(y);
      game.world.refreshView(true);
   }

   protected int pixel(int x, int y) {
      int[] rgb = new int[1];
      screenImage.getRGB(rgb, 0, 1, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }
}
