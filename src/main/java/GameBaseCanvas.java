import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * The canvas under GameScreen: runs the frame loop (updateFrame, then render, 20 frames a second),
 * turns key events into the codes isKeyHeld reads, loads resources by id (pack << 10 | entry) from
 * the packs in /res, draws sprite sets and the sprite font, and reads and writes the record stores.
 */
public abstract class GameBaseCanvas extends Canvas implements Runnable {
   public static int readPos;
   public static byte[] recordData;
   public static int writePos;
   public static byte[] writeBuffer;

   // The characters of the font sprite set, in frame order; lower case draws as upper case.
   private static final String FONT_CHARS = " !\"#$%&'()*+,-./0123456789:;<=>?@ABCDEFGHIJKLMNOPQRSTUVWXYZ"
         + "\u00c0\u00c1\u00c2\u00c4\u00c7\u00c8\u00c9\u00ca\u00cc\u00cd\u00d1\u00d2\u00d3\u00d6\u00d9\u00da\u00dc\u00df\u00a1\u00bf";
   // Keys 2, 8, 4, 6, 5, 1, 3, 7, 9 and 0, in the order of the codes GameScreen hands on in keyMap.
   private static final String KEY_ORDER = "2846513790";

   public MIDlet midlet;
   public int[] keyMap;
   public int canvasReady;
   public byte[] resourceTypes;
   public SoundPlayer soundPlayer;
   public boolean soundAllowed = true;
   public boolean soundOverride;
   public boolean overrideSoundOn;
   private boolean shown = true;
   private Thread loop;
   private int keysDown;
   private int keysLatched;
   private int keysSeen;
   private int keysConsumed;
   protected String[] strings;
   private Sprite[] fontSprites;
   private final java.util.Hashtable images = new java.util.Hashtable();
   private final java.util.Hashtable keptImages = new java.util.Hashtable();

   protected GameBaseCanvas(MIDlet midlet) {
      this.midlet = midlet;
      this.setFullScreenMode(true);
   }

   public abstract void updateFrame();

   public abstract void render(Graphics g);

   // 0 once at the start, 1 when the game is hidden, 2 when it is shown again
   public void onStateChange(int state) {
      this.shown = state != 1;
      this.refreshSoundState(true);
   }

   public final void run() {
      this.onStateChange(0);
      while (this.loop != null) {
         long start = System.currentTimeMillis();
         this.updateFrame();
         this.repaint();
         this.serviceRepaints();
         long rest = 50 - (System.currentTimeMillis() - start);
         try {
            Thread.sleep(rest > 5 ? rest : 5);
         } catch (InterruptedException e) {
         }
      }
   }

   protected final void paint(Graphics g) {
      if (this.canvasReady == 0) {
         g.setColor(0);
         g.fillRect(0, 0, this.getWidth(), this.getHeight());
      } else {
         this.render(g);
      }
   }

   protected void showNotify() {
      if (this.loop == null) {
         this.loop = new Thread(this);
         this.loop.start();
      } else {
         this.onStateChange(2);
      }
   }

   protected void hideNotify() {
      this.onStateChange(1);
   }

   // Runs first in each frame: the keys pressed since the last frame count in this one, even if
   // already released; the pending sound starts, and one the sound setting forbids stops.
   public final void tickFrame() {
      this.keysSeen = this.keysLatched;
      this.keysLatched = 0;
      this.refreshSoundState(true);
      if (this.soundPlayer != null) {
         this.soundPlayer.run();
      }
   }

   public final void refreshSoundState(boolean stopWhenOff) {
      this.soundAllowed = this.shown && ((GameScreen) this).soundOn == 1;
      if (stopWhenOff && !this.soundAllowed && this.soundPlayer != null) {
         this.soundPlayer.stopPlayback();
      }
   }

   public final void playMusic(int resourceId) {
      this.soundPlayer.load(1, resourceId, -1, 0);
      this.soundPlayer.requestPlay(1);
   }

   public final void playSound(int slot) {
      this.soundPlayer.requestPlay(slot);
      this.soundPlayer.run();
   }

   private int keyCode(int key) {
      int digit = KEY_ORDER.indexOf(key);
      if (digit >= 0 && this.keyMap != null) {
         return this.keyMap[digit];
      }
      switch (key) {
      case -6:
         return 27;
      case -7:
         return 29;
      case '*':
      case '#':
         return 3;
      }
      try {
         return this.getGameAction(key);
      } catch (IllegalArgumentException e) {
         return 0;
      }
   }

   protected void keyPressed(int key) {
      int bit = 1 << this.keyCode(key);
      this.keysDown |= bit;
      this.keysLatched |= bit;
      this.keysConsumed &= ~bit;
   }

   protected void keyReleased(int key) {
      int bit = 1 << this.keyCode(key);
      this.keysDown &= ~bit;
      this.keysConsumed &= ~bit;
   }

   public final boolean isKeyHeld(byte code) {
      return (((this.keysDown & ~this.keysConsumed) | this.keysSeen) & 1 << code) != 0;
   }

   // Repaints and uses up the keys pressed so far: an action taken on them does not repeat until
   // the key is pressed again, nor in the next frame when a paint between frames took it.
   public final void redraw() {
      this.keysConsumed |= this.keysDown;
      this.keysLatched &= ~this.keysDown;
      this.keysSeen = 0;
      this.repaint();
   }

   public final byte[] loadResource(int resourceId) {
      try {
         InputStream in = this.getClass().getResourceAsStream("/res/" + (resourceId >> 10) + ".bin");
         DataInputStream data = new DataInputStream(in);
         int count = data.readShort();
         int skip = 0;
         int length = 0;
         this.resourceTypes = new byte[count];
         for (int i = 0; i < count; ++i) {
            this.resourceTypes[i] = data.readByte();
            int size = data.readInt();
            if (i < (resourceId & 1023)) {
               skip += size;
            } else if (i == (resourceId & 1023)) {
               length = size;
            }
         }
         byte[] result = new byte[length];
         data.skipBytes(skip);
         data.readFully(result);
         data.close();
         return result;
      } catch (Exception e) {
         return null;
      }
   }

   public final Image loadImage(int resourceId) {
      Integer key = new Integer(resourceId);
      Image image = (Image) this.images.get(key);
      if (image == null) {
         byte[] data = this.loadResource(resourceId);
         image = Image.createImage(data, 0, data.length);
         this.images.put(key, image);
      }
      return image;
   }

   // A sprite set is its image id, the frame count, then ten shorts a frame (see Sprite.setFrame).
   public final Sprite[] loadSpriteSet(int resourceId) {
      byte[] saved = recordData;
      int savedPos = readPos;
      recordData = this.loadResource(resourceId);
      readPos = 0;
      Image image = this.loadImage(readShort());
      Sprite[] set = new Sprite[readShort()];
      for (int i = 0; i < set.length; ++i) {
         short[] frame = new short[10];
         for (int j = 0; j < 10; ++j) {
            frame[j] = readShort();
         }
         set[i] = new Sprite(image);
         set[i].setFrame(frame);
      }
      recordData = saved;
      readPos = savedPos;
      return set;
   }

   public final void releaseImage(int imageId) {
      Integer key = new Integer(imageId);
      if (this.keptImages.get(key) == null) {
         this.images.remove(key);
      }
   }

   public final void setImageKept(int imageId, boolean keep) {
      if (keep) {
         this.keptImages.put(new Integer(imageId), Boolean.TRUE);
      } else {
         this.keptImages.remove(new Integer(imageId));
      }
   }

   public final void drawSpriteFrame(Graphics g, Sprite[] set, int imageId, int frame, int x, int y, int transform) {
      if (set != null && frame >= 0 && frame < set.length) {
         set[frame].draw(g, x, y, transform);
      }
   }

   // Selects a string table: UTF-8 text, one string a line, the line number being the string id.
   public final void selectStringTable(int resourceId) {
      try {
         String text = new String(this.loadResource(resourceId), "UTF-8");
         java.util.Vector lines = new java.util.Vector();
         int start = 0;
         for (int end; (end = text.indexOf('\n', start)) >= 0; start = end + 1) {
            lines.addElement(text.substring(start, end));
         }
         lines.addElement(text.substring(start));
         this.strings = new String[lines.size()];
         lines.copyInto(this.strings);
      } catch (Exception e) {
      }
   }

   public final String getString(int id) {
      return id >= 0 && id < this.strings.length ? this.strings[id] : "";
   }

   public final void setFontSprites(Sprite[] sprites) {
      this.fontSprites = sprites;
   }

   private Sprite glyph(char c) {
      int frame = FONT_CHARS.indexOf(Character.toUpperCase(c));
      return frame < 0 || this.fontSprites == null ? null : this.fontSprites[frame];
   }

   public final int getCharWidth(char c) {
      Sprite glyph = this.glyph(c);
      return glyph == null ? 0 : glyph.width + 1;
   }

   public final int getLineHeight() {
      return this.fontSprites == null ? 0 : this.fontSprites[0].height + 2;
   }

   public final void drawFontText(Graphics g, String text, int x, int y, int anchor) {
      int width = 0;
      for (int i = 0; i < text.length(); ++i) {
         width += this.getCharWidth(text.charAt(i));
      }
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= width >> 1;
      } else if ((anchor & Graphics.RIGHT) != 0) {
         x -= width;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= this.getLineHeight();
      }
      for (int i = 0; i < text.length(); ++i) {
         Sprite glyph = this.glyph(text.charAt(i));
         if (glyph != null) {
            glyph.draw(g, x, y, 0);
            x += glyph.width + 1;
         }
      }
   }

   public static Image createImage(int[] rgb, int width, int height, boolean alpha) {
      return Image.createRGBImage(rgb, width, height, alpha);
   }

   public static void drawImageRegion(Image image, int x, int y, int width, int height, Graphics g, int dx, int dy) {
      g.drawRegion(image, x, y, width, height, 0, dx, dy, Graphics.TOP | Graphics.LEFT);
   }

   // Every value is stored in at least a short, so a byte is read from one.
   public static byte readByte() {
      return (byte) readShort();
   }

   public static short readShort() {
      return (short) ((recordData[readPos++] & 0xFF) << 8 | recordData[readPos++] & 0xFF);
   }

   public static int readInt() {
      return (readShort() & 0xFFFF) << 16 | readShort() & 0xFFFF;
   }

   public static void writeShort(short value) {
      writeBuffer[writePos++] = (byte) (value >> 8);
      writeBuffer[writePos++] = (byte) value;
   }

   public static void writeInt(int value) {
      writeShort((short) (value >> 16));
      writeShort((short) value);
   }

   // Record store n holds one record, or none yet (null).
   public static byte[] openRecord(int store) {
      try {
         RecordStore records = RecordStore.openRecordStore("save" + store, true);
         byte[] data = records.getNumRecords() > 0 ? records.getRecord(1) : null;
         records.closeRecordStore();
         return data;
      } catch (Exception e) {
         return null;
      }
   }

   public static void saveRecord(int store, byte[] data) {
      try {
         RecordStore records = RecordStore.openRecordStore("save" + store, true);
         if (records.getNumRecords() > 0) {
            records.setRecord(1, data, 0, data.length);
         } else {
            records.addRecord(data, 0, data.length);
         }
         records.closeRecordStore();
      } catch (Exception e) {
      }
   }
}
