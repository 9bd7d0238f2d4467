import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;

/** The exit confirm (12): from the main menu's last entry or its back key. */
public class ExitTest extends GameTestBase {
   @Test
   public void lastEntryAsksAndBackReturnsToEntry6() {
      toMainMenu(0);
      for (int i = 0; i < 6; ++i) {
         press(DOWN);
      }
      press(SELECT);
      until(12, 1);
      frames(5);
      press(BACK);
      until(6, 1);
      assertEquals(6, game.menuIndex);
   }

   /**
    * The emulator also paints between frames (a repaint asked for, the window shown): a back key
    * seen by such a paint, before the next frame latches the press, must not count again in that
    * frame and bounce the main menu back to the confirm.
    */
   @Test
   public void backSeenBetweenFramesCountsOnce() {
      toMainMenu(0);
      press(BACK);
      until(12, 1);
      game.keyPressed(BACK);
      game.render(graphics);
      game.keyReleased(BACK);
      assertEquals(6, screen());
      frames(2);
      assertEquals(6, screen());
      assertEquals(6, game.menuIndex);
   }

   /**
    * The emulator is told that the MIDlet ended, through a stand-in that records it instead of
    * closing the MIDlet the other tests share.
    */
   @Test
   public void selectEndsTheMidlet() throws Exception {
      toMainMenu(0);
      press(BACK);
      until(12, 1);
      final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
      final List<MIDletContext> ended = new ArrayList<MIDletContext>();
      MIDletContext context = MIDletBridge.getMIDletContext(TestMIDlet.instance);
      Field destroyed = MIDlet.class.getDeclaredField("destroyed");
      destroyed.setAccessible(true);
      MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class<?>[] {MicroEmulator.class}, (proxy, method, args) -> {
               if (method.getName().equals("notifyDestroyed")) {
                  ended.add((MIDletContext) args[0]);
                  return null;
               }
               return method.getName().equals("destroyMIDletContext") ? null : method.invoke(emulator, args);
            }));
      try {
         press(SELECT);
         assertTrue("the MIDlet says it is destroyed", destroyed.getBoolean(TestMIDlet.instance));
      } finally {
         MIDletBridge.setMicroEmulator(emulator);
         MIDletBridge.registerMIDletContext(context);
         destroyed.setBoolean(TestMIDlet.instance, false);
      }
      assertEquals(1, ended.size());
      assertSame(TestMIDlet.instance, ended.get(0).getMIDlet());
   }
}
