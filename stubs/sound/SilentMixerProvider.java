/*
 * Stand-in for the missing sound device: a javax.sound.sampled.spi.MixerProvider whose Mixer gives
 * a SourceDataLine. Java's software synthesizer, behind MicroEmulator's MIDI players, opens such a
 * line through AudioSystem.getSourceDataLine and writes its audio to it; this line takes the audio
 * and discards it at the rate it would play, so write blocks as long as the bytes would take. The
 * mixer is offered only when no other mixer gives such a line, so a real device still plays.
 */
package sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;
import java.util.Vector;

public class SilentMixerProvider extends MixerProvider {
    // the synthesizer's format (44.1 kHz, 16-bit signed, stereo, little-endian); lines start with it
    static final AudioFormat CD = new AudioFormat(44100f, 16, 2, true, false);
    // 16-bit signed little-endian PCM at any rate, with any number of channels
    static final DataLine.Info LINE = new DataLine.Info(SourceDataLine.class,
            new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16,
                    AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));
    static final SilentMixer MIXER = new SilentMixer();
    private static Mixer.Info[] infos;

    public Mixer.Info[] getMixerInfo() {
        synchronized (SilentMixerProvider.class) {
            if (infos == null) {
                // empty while AudioSystem asks the other mixers whether one can play
                infos = new Mixer.Info[0];
                if (!AudioSystem.isLineSupported(new DataLine.Info(SourceDataLine.class, CD))) {
                    infos = new Mixer.Info[] {MIXER.info};
                }
            }
            return infos;
        }
    }

    public Mixer getMixer(Mixer.Info info) {
        // null asks for the default mixer
        if (getMixerInfo().length == 0 || info != null && !info.equals(MIXER.info)) {
            throw new IllegalArgumentException("mixer not supported: " + info);
        }
        return MIXER;
    }

    // What the mixer and its lines share as lines. Nobody listens to them, so no events are sent.
    abstract static class Part implements Line {
        boolean open;

        public boolean isOpen() { return open; }
        public Control[] getControls() { return new Control[0]; }
        public boolean isControlSupported(Control.Type type) { return false; }
        public Control getControl(Control.Type type) {
            throw new IllegalArgumentException("no control " + type);
        }
        public void addLineListener(LineListener listener) { }
        public void removeLineListener(LineListener listener) { }
    }

    static class SilentMixer extends Part implements Mixer {
        final Mixer.Info info = new Mixer.Info("Silent", "none", "Plays nothing", "1.0") { };
        final Vector lines = new Vector(); // the open lines

        public Mixer.Info getMixerInfo() { return info; }
        public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        public void open() { open = true; }
        public void close() { open = false; }
        public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE}; }
        public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }
        public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        public boolean isLineSupported(Line.Info info) { return info.matches(LINE); }
        public int getMaxLines(Line.Info info) {
            return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
        }
        public Line[] getSourceLines() { return (Line[]) lines.toArray(new Line[0]); }
        public Line[] getTargetLines() { return new Line[0]; }
        public boolean isSynchronizationSupported(Line[] lines, boolean sync) { return false; }
        public void synchronize(Line[] lines, boolean sync) { throw new IllegalArgumentException(); }
        public void unsynchronize(Line[] lines) { throw new IllegalArgumentException(); }

        public Line getLine(Line.Info info) {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("line not supported: " + info);
            }
            return new SilentLine();
        }
    }

    static class SilentLine extends Part implements SourceDataLine {
        private AudioFormat format = CD;
        private int bufferSize;      // in bytes, whole frames
        private boolean running;
        private long written;        // frames written since opened
        private double played;       // frames played (discarded) since opened, at most written
        private long clock;          // System.nanoTime() when played was last brought up to date
        private int breaks;          // stops, flushes and closes, which end a blocked write

        public Line.Info getLineInfo() { return LINE; }
        public AudioFormat getFormat() { return format; }
        public int getBufferSize() { return bufferSize; }
        public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        public void open() throws LineUnavailableException { open(format); }
        public void open(AudioFormat format) throws LineUnavailableException {
            // half a second of buffer
            open(format, (int) format.getFrameRate() / 2 * format.getFrameSize());
        }

        public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (open) {
                throw new IllegalStateException("line already open");
            }
            if (!LINE.isFormatSupported(format) || format.getFrameRate() <= 0 || format.getFrameSize() <= 0) {
                throw new IllegalArgumentException("format not supported: " + format);
            }
            this.format = format;
            int frame = format.getFrameSize();
            this.bufferSize = Math.max(frame, bufferSize - bufferSize % frame);
            written = 0;
            played = 0;
            open = true;
            MIXER.lines.addElement(this);
        }

        public synchronized void close() {
            if (open) {
                open = false;
                running = false;
                breaks++;
                MIXER.lines.removeElement(this);
                notifyAll();
            }
        }

        // Brings played up to now: while running, frames play at the frame rate until none are left.
        private void catchUp() {
            long now = System.nanoTime();
            if (running) {
                played = Math.min(written, played + (now - clock) * (double) format.getFrameRate() / 1e9);
            }
            clock = now;
        }

        public synchronized void start() { catchUp(); running = open; notifyAll(); }
        public synchronized void stop() { catchUp(); running = false; breaks++; notifyAll(); }
        public synchronized void flush() {
            catchUp();
            written = (long) played;
            played = written;
            breaks++;
            notifyAll();
        }
        public synchronized boolean isRunning() { return running; }
        public synchronized boolean isActive() { catchUp(); return running && played < written; }
        public synchronized long getLongFramePosition() { catchUp(); return (long) played; }
        public int getFramePosition() { return (int) getLongFramePosition(); }
        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        public synchronized int available() {
            catchUp();
            return open ? bufferSize - (int) Math.ceil(written - played) * format.getFrameSize() : 0;
        }

        public synchronized int write(byte[] b, int off, int len) {
            int frame = format.getFrameSize();
            if (len < 0 || len % frame != 0) {
                throw new IllegalArgumentException("not a whole number of frames: " + len);
            }
            int done = 0;
            int start = breaks;
            while (open && breaks == start) {
                int n = Math.min(len - done, available());
                written += n / frame;
                done += n;
                // wait for room for the rest, or for a whole buffer when the rest is larger
                if (done == len || !pause((Math.min(len - done, bufferSize) - available()) / frame)) {
                    break;
                }
            }
            return done;
        }

        public synchronized void drain() {
            while (open && written > played && pause(written - played)) {
                catchUp();
            }
        }

        // Waits while the given frames play, or until started when stopped; false when interrupted.
        private boolean pause(double frames) {
            try {
                wait(running ? Math.max(1, (long) Math.ceil(frames * 1000 / format.getFrameRate())) : 0);
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }
    }
}
