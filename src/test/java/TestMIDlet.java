import javax.microedition.midlet.MIDlet;

/** Gives the tests a MIDlet from the emulator; it shows nothing, the tests drive GameScreen. */
public class TestMIDlet extends MIDlet {
   static TestMIDlet instance;

   protected void startApp() {
      instance = this;
   }

   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
   }
}
