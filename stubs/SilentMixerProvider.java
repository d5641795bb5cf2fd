/*
 * Registers one Java Sound mixer that hands out clips only, each timed on a shared daemon timer.
 */
import java.io.ByteArrayOutputStream;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in for a sound card, for machines that have none (the tests, and the README's start
 * command under Xvfb): a silent Java Sound mixer, registered as a MixerProvider service, whose
 * clips keep their length, start, loop and stop, and send the OPEN, START, STOP and CLOSE line
 * events on time, without making a sound. MicroEmulator plays the game's WAV players through such
 * clips. It is not part of the game jar.
 */
public class SilentMixerProvider extends MixerProvider {
    static final Mixer.Info INFO = new Mixer.Info("Silent mixer", "stubs", "Plays nothing", "1") {};
    static final Mixer MIXER = new SilentMixer();
    static final Timer CLOCK = new Timer("silent clips", true);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) throw new IllegalArgumentException("not this mixer: " + info);
        return MIXER;
    }

    /** A mixer with any number of clips and no other lines. */
    static class SilentMixer implements Mixer {
        public Mixer.Info getMixerInfo() { return INFO; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {new Line.Info(Clip.class)}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : getTargetLineInfo(); }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.getLineClass().isAssignableFrom(SilentClip.class); }
        public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        public Line[] getSourceLines() { return new Line[0]; }
        public Line[] getTargetLines() { return new Line[0]; }
        public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("no synchronization"); }
        public void unsynchronize(Line[] lines) { }
        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { }
        public void close() { }
        public boolean isOpen() { return true; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new LineUnavailableException("only clips: " + info);
            return new SilentClip();
        }
    }

    /** A clip that runs for as long as its sound lasts, times its loops, and plays nothing. */
    static class SilentClip implements Clip {
        private final Vector<LineListener> listeners = new Vector<LineListener>();
        private AudioFormat format;
        private long frames;
        private boolean open;
        private TimerTask run;

        public synchronized void open(AudioInputStream stream) throws LineUnavailableException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            try {
                for (int n; (n = stream.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
            } catch (java.io.IOException e) {
                throw new LineUnavailableException("unreadable sound: " + e);
            }
            open(stream.getFormat(), bytes.toByteArray(), 0, bytes.size());
        }

        public synchronized void open(AudioFormat format, byte[] data, int offset, int length) {
            this.format = format;
            frames = length / Math.max(1, format.getFrameSize());
            open = true;
            send(LineEvent.Type.OPEN);
        }

        public int getFrameLength() { return (int) frames; }

        public long getMicrosecondLength() {
            return (long) (frames * 1000000L / format.getFrameRate());
        }

        public void start() { loop(0); }

        /** Plays count more times after the first; LOOP_CONTINUOUSLY runs until stop(). */
        public synchronized void loop(int count) {
            if (!open || run != null) return;
            send(LineEvent.Type.START);
            run = new TimerTask() {
                public void run() { stop(); }
            };
            if (count != LOOP_CONTINUOUSLY)
                CLOCK.schedule(run, Math.max(1, getMicrosecondLength() * (count + 1) / 1000));
        }

        public synchronized void stop() {
            if (run == null) return;
            run.cancel();
            run = null;
            send(LineEvent.Type.STOP);
        }

        public synchronized void close() {
            if (!open) return;
            stop();
            open = false;
            send(LineEvent.Type.CLOSE);
        }

        public synchronized boolean isRunning() { return run != null; }
        public boolean isActive() { return isRunning(); }
        public boolean isOpen() { return open; }
        public AudioFormat getFormat() { return format; }
        public Line.Info getLineInfo() { return new DataLine.Info(Clip.class, format); }
        public int getBufferSize() { return (int) frames * format.getFrameSize(); }
        public int available() { return 0; }
        public void drain() { }
        public void flush() { }
        /**
         * The position stays 0 while the clip runs, unlike a Java Sound clip, whose position
         * advances with playback.
         */
        public int getFramePosition() { return 0; }
        public long getLongFramePosition() { return 0; }
        public long getMicrosecondPosition() { return 0; }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        /**
         * Position and loop points are ignored here, whereas a Java Sound clip moves its play
         * position and sets the loop span.
         */
        public void setFramePosition(int frame) { }
        public void setMicrosecondPosition(long microseconds) { }
        public void setLoopPoints(int start, int end) { }
        public void open() { }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type control) { return false; }
        public Control getControl(Control.Type control) { throw new IllegalArgumentException("no controls"); }
        public void addLineListener(LineListener listener) { listeners.add(listener); }
        public void removeLineListener(LineListener listener) { listeners.remove(listener); }

        private void send(LineEvent.Type type) {
            for (LineListener listener : new Vector<LineListener>(listeners))
                listener.update(new LineEvent(this, type, 0));
        }
    }
}
