/*
 * getMixerInfo lists the one mixer only while stubAudio.file is set; each Output counts the frames
 * written and sleeps length / frameSize * 1000 / frameRate ms per write, so 17640 bytes of 4-byte
 * frames at 44100 Hz sleep 100 ms.
 */
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, which this machine lacks: a mixer whose output line takes the audio
 * Java's synthesizer renders and keeps time as a card would, writing the samples to the file named
 * by the system property stubAudio.file. The card is plugged in while that property is set; without
 * a card MicroEmulator can make no player, so the game's sound code could not run.
 */
public class StubAudioDevice extends MixerProvider {
   static final Mixer.Info INFO = new Mixer.Info("Stub audio device", "Program", "stand-in sound card", "1") {
   };
   static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class,
         new AudioFormat(44100, 16, 2, true, false));

   public Mixer.Info[] getMixerInfo() {
      return System.getProperty("stubAudio.file") == null ? new Mixer.Info[0] : new Mixer.Info[] {INFO};
   }

   /**
    * Ignores info and returns a new Card on every call, whereas a MixerProvider is expected to
    * throw IllegalArgumentException for an info it does not support.
    */
   public Mixer getMixer(Mixer.Info info) {
      return new Card();
   }

   /** The card: one kind of line, the output. */
   static class Card implements Mixer {
   public Mixer.Info getMixerInfo() {
      return INFO;
   }

   public Line.Info[] getSourceLineInfo() {
      return new Line.Info[] {LINE};
   }

   public Line.Info[] getTargetLineInfo() {
      return new Line.Info[0];
   }

   public Line.Info[] getSourceLineInfo(Line.Info info) {
      return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
   }

   public Line.Info[] getTargetLineInfo(Line.Info info) {
      return new Line.Info[0];
   }

   public boolean isLineSupported(Line.Info info) {
      return info.getLineClass().isAssignableFrom(SourceDataLine.class);
   }

   public Line getLine(Line.Info info) {
      return new Output();
   }

   public int getMaxLines(Line.Info info) {
      return AudioSystem.NOT_SPECIFIED;
   }

   public Line[] getSourceLines() {
      return new Line[0];
   }

   public Line[] getTargetLines() {
      return new Line[0];
   }

   public void synchronize(Line[] lines, boolean maintainSync) {
   }

   public void unsynchronize(Line[] lines) {
   }

   public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
      return false;
   }

   public Line.Info getLineInfo() {
      return new Line.Info(Mixer.class);
   }

   public void open() {
   }

   public void close() {
   }

   public boolean isOpen() {
      return true;
   }

   public Control[] getControls() {
      return new Control[0];
   }

   public boolean isControlSupported(Control.Type control) {
      return false;
   }

   public Control getControl(Control.Type control) {
      throw new IllegalArgumentException("no controls");
   }

   public void addLineListener(LineListener listener) {
   }

   public void removeLineListener(LineListener listener) {
   }

   }

   /** The output line: takes the samples at the format's rate, as a card would. */
   static class Output implements SourceDataLine {
      private AudioFormat format = LINE.getFormats()[0];
      private boolean open;
      private boolean running;
      private long frames;
      private OutputStream file;

      public void open(AudioFormat format, int bufferSize) {
         open(format);
      }

      public void open(AudioFormat format) {
         this.format = format;
         this.open = true;
         String name = System.getProperty("stubAudio.file");
         try {
            file = name == null ? null : new FileOutputStream(name, true);
         } catch (IOException e) {
            file = null;
         }
      }

      public void open() {
         open(format);
      }

      public int write(byte[] data, int offset, int length) {
         int frameSize = format.getFrameSize();
         try {
            if (file != null) {
               file.write(data, offset, length);
            }
            Thread.sleep((long) (length / frameSize * 1000 / format.getFrameRate()));
         } catch (Exception e) {
         }
         frames += length / frameSize;
         return length;
      }

      /**
       * Returns at once, whereas a SourceDataLine's drain blocks until queued data has played;
       * here write has already slept for the data's playing time.
       */
      public void drain() {
      }

      public void flush() {
      }

      public void start() {
         running = true;
      }

      public void stop() {
         running = false;
      }

      public boolean isRunning() {
         return running;
      }

      public boolean isActive() {
         return running;
      }

      public AudioFormat getFormat() {
         return format;
      }

      public int getBufferSize() {
         return (int) format.getFrameRate() * format.getFrameSize() / 10;
      }

      public int available() {
         return getBufferSize();
      }

      public int getFramePosition() {
         return (int) frames;
      }

      public long getLongFramePosition() {
         return frames;
      }

      public long getMicrosecondPosition() {
         return (long) (frames * 1000000 / format.getFrameRate());
      }

      public float getLevel() {
         return AudioSystem.NOT_SPECIFIED;
      }

      public Line.Info getLineInfo() {
         return LINE;
      }

      public void close() {
         open = false;
         try {
            if (file != null) {
               file.close();
            }
         } catch (IOException e) {
         }
      }

      public boolean isOpen() {
         return open;
      }

      public Control[] getControls() {
         return new Control[0];
      }

      public boolean isControlSupported(Control.Type control) {
         return false;
      }

      public Control getControl(Control.Type control) {
         throw new IllegalArgumentException("no controls");
      }

      public void addLineListener(LineListener listener) {
      }

      public void removeLineListener(LineListener listener) {
      }
   }
}
