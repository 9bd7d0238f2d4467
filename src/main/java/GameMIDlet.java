import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet the phone starts: it creates the game's canvas once and shows it.
 */
public final class GameMIDlet extends MIDlet {
   private GameScreen screen;

   protected void startApp() {
      if (this.screen == null) {
         this.screen = new GameScreen(this);
      }

      Display.getDisplay(this).setCurrent(this.screen);
   }

   protected void pauseApp() {
      this.screen.onStateChange(1);
   }

   protected void destroyApp(boolean unconditional) {
   }
}
