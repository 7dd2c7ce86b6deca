// Stand-in for the machine's sound card under Java Sound (not a real device): one mixer whose SourceDataLines take 8/16-bit PCM,
// play it back at the format's rate into nothing (write blocks while the line's buffer is full) and count what they were given.
package net.neoforged.fml;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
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

public class StandInMixerProvider extends MixerProvider {
    private static final Mixer.Info INFO = new Mixer.Info("Stand-in speaker", "stand-in", "Counts the PCM it is given", "1") {};
    private static final AudioFormat.Encoding[] PCM = {AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED};
    private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
            new AudioFormat(PCM[0], AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
            new AudioFormat(PCM[0], AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, true),
            new AudioFormat(PCM[1], AudioSystem.NOT_SPECIFIED, 8, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)},
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);
    private static final List<Speaker> LINES = new CopyOnWriteArrayList<>();
    private static final Mixer MIXER = new SpeakerMixer();

    /** Host: every line handed out so far, oldest first. */
    public static List<Speaker> lines() { return List.copyOf(LINES); }

    @Override public Mixer.Info[] getMixerInfo() { return new Mixer.Info[] {INFO}; }

    @Override public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == INFO) return MIXER;
        throw new IllegalArgumentException("No mixer " + info);
    }

    private static final class SpeakerMixer implements Mixer {
        @Override public Mixer.Info getMixerInfo() { return INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] {LINE_INFO}; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }
        @Override public boolean isLineSupported(Line.Info info) { return info.matches(LINE_INFO); }
        @Override public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) throw new IllegalArgumentException("Not supported: " + info);
            Speaker line = new Speaker();
            LINES.add(line);
            return line;
        }
        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { return LINES.stream().filter(Speaker::isOpen).toArray(Line[]::new); }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("No synchronization"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("No synchronization"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }
        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() {}
        @Override public void close() {}
        /**
         * Always reports open, and open and close do nothing, whereas a Java Sound mixer is closed
         * until it is opened.
         */
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE line events are ever sent,
         * unlike Java Sound lines, which notify their listeners.
         */
        @Override public void addLineListener(LineListener listener) {}
        @Override public void removeLineListener(LineListener listener) {}
    }

    /** A line: bytes given, the loudest 16-bit sample given, and its play clock (frames played while started). */
    public static final class Speaker implements SourceDataLine {
        private volatile AudioFormat format;
        private volatile boolean open, running;
        private int bufferSize;
        private volatile long written, peak;
        private long playedBefore, startedAt;

        public long bytesWritten() { return written; }
        /** The largest absolute sample value given since the last call (16-bit signed formats only); starts over. */
        public synchronized long takePeak() { long p = peak; peak = 0; return p; }
        @Override public AudioFormat getFormat() { return format; }

        @Override public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            // Opening a line that is already open is ignored and keeps the first format and buffer
            // size, where Java Sound calls this illegal and may throw IllegalStateException.
            if (open) return;
            if (!PCM[0].equals(format.getEncoding()) && !PCM[1].equals(format.getEncoding())) throw new IllegalArgumentException("Not PCM: " + format);
            this.format = format;
            this.bufferSize = bufferSize > 0 ? bufferSize - bufferSize % format.getFrameSize() : (int) format.getFrameRate() * format.getFrameSize() / 2;
            open = true;
        }
        @Override public void open(AudioFormat format) throws LineUnavailableException { open(format, AudioSystem.NOT_SPECIFIED); }
        @Override public void open() throws LineUnavailableException { open(new AudioFormat(44100, 16, 2, true, false)); }
        @Override public synchronized void close() { stop(); open = false; }
        @Override public boolean isOpen() { return open; }
        @Override public synchronized void start() { if (open && !running) { running = true; startedAt = System.nanoTime(); } }
        @Override public synchronized void stop() { if (running) { playedBefore = playedBytes(); running = false; } }
        @Override public boolean isRunning() { return running; }
        @Override public boolean isActive() { return running && available() < bufferSize; }
        @Override public synchronized void flush() { playedBefore = written; if (running) startedAt = System.nanoTime(); }
        /**
         * On a stopped line this returns at once, unlike Java Sound, whose drain blocks until the
         * line is started and its queued data has played.
         */
        @Override public void drain() { while (open && running && available() < bufferSize) pause(); }
        @Override public int getBufferSize() { return bufferSize; }
        @Override public synchronized int available() { return open ? (int) (bufferSize - (written - playedBytes())) : 0; }

        private synchronized long playedBytes() {
            if (!running) return playedBefore;
            long frames = (long) ((System.nanoTime() - startedAt) / 1e9 * format.getFrameRate());
            return Math.min(written, playedBefore + frames * format.getFrameSize());
        }

        /** Takes whole frames, blocking while the buffer is full, as a sound card line does; returns at once when not started or closed. */
        @Override public int write(byte[] b, int off, int len) {
            if (!open) return 0;
            int frame = format.getFrameSize();
            // A length that is not a whole number of frames is silently cut down, while Java
            // Sound's SourceDataLine.write throws IllegalArgumentException for it.
            len -= len % frame;
            int done = 0;
            while (done < len) {
                int n = Math.min(len - done, available());
                n -= n % frame;
                if (n <= 0) {
                    if (!running || !pause()) break;
                    continue;
                }
                count(b, off + done, n);
                done += n;
            }
            return done;
        }

        private synchronized void count(byte[] b, int off, int n) {
            if (format.getSampleSizeInBits() == 16 && PCM[0].equals(format.getEncoding())) {
                long p = peak;
                for (int i = off; i + 1 < off + n; i += 2) {
                    int s = format.isBigEndian() ? (short) ((b[i] << 8) | (b[i + 1] & 0xff)) : (short) ((b[i + 1] << 8) | (b[i] & 0xff));
                    p = Math.max(p, Math.abs(s));
                }
                peak = p;
            }
            written += n;
        }

        private static boolean pause() {
            try {
                Thread.sleep(5);
                return true;
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return false;
            }
        }

        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public long getLongFramePosition() { return format == null ? 0 : playedBytes() / format.getFrameSize(); }
        @Override public long getMicrosecondPosition() { return format == null ? 0 : (long) (getLongFramePosition() * 1e6 / format.getFrameRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return LINE_INFO; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        /**
         * As with the mixer, listeners are ignored here, so no line events are ever delivered.
         */
        @Override public void addLineListener(LineListener listener) {}
        @Override public void removeLineListener(LineListener listener) {}
    }
}
