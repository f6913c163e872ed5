/*
 * STAND-IN SOUND DEVICE -- not part of the program and not in its jar.
 *
 * A javax.sound.sampled MixerProvider (found through META-INF/services) for machines without a
 * sound device. Its one mixer hands out SourceDataLines that accept the PCM written to them at the
 * line's own pace (bytes / (frame size * frame rate) seconds) and append it to the file named by
 * the system property "stub.sound.out" (if the property is unset the data is only paced). A run
 * can then compare that file with the PCM it expected to be played.
 *
 * Build:  javac -d /tmp/stubsound stubs/sound/src/stub/sound/FileMixerProvider.java
 *         cp -r stubs/sound/META-INF /tmp/stubsound/
 * Use:    java -cp /tmp/stubsound:<program classpath> -Dstub.sound.out=/tmp/played.pcm ...
 */
package stub.sound;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in mixer provider: one mixer whose source data lines write to a file.
 */
public final class FileMixerProvider extends MixerProvider {

    static final Mixer.Info MIXER_INFO = new Mixer.Info("Stub file mixer", "stub", "Stand-in sound device writing PCM to a file", "1.0") { };

    private static final FileMixer MIXER = new FileMixer();

    @Override
    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { MIXER_INFO };
    }

    @Override
    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info == MIXER_INFO) {
            return MIXER;
        }
        throw new IllegalArgumentException("Mixer not supported by this provider: " + info);
    }

    /** The stand-in mixer: any number of source data lines, no target lines. */
    static final class FileMixer implements Mixer {

        private static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat[] {
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false),
                new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 8, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false)
        }, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

        private final List<Line> lines = new ArrayList<>();

        @Override public Mixer.Info getMixerInfo() { return MIXER_INFO; }
        @Override public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE_INFO }; }
        @Override public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }
        @Override public Line.Info[] getSourceLineInfo(Line.Info info) { return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0]; }
        @Override public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

        @Override
        public boolean isLineSupported(Line.Info info) {
            return info != null && info.matches(LINE_INFO);
        }

        @Override
        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Line not supported: " + info);
            }
            FileLine line = new FileLine(this);
            synchronized (lines) {
                lines.add(line);
            }
            return line;
        }

        void removeLine(Line line) {
            synchronized (lines) {
                lines.remove(line);
            }
        }

        @Override public int getMaxLines(Line.Info info) { return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0; }
        @Override public Line[] getSourceLines() { synchronized (lines) { return lines.toArray(new Line[0]); } }
        @Override public Line[] getTargetLines() { return new Line[0]; }
        @Override public void synchronize(Line[] lines, boolean maintainSync) { throw new IllegalArgumentException("Synchronization not supported"); }
        @Override public void unsynchronize(Line[] lines) { throw new IllegalArgumentException("Synchronization not supported"); }
        @Override public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

        @Override public Line.Info getLineInfo() { return new Line.Info(Mixer.class); }
        @Override public void open() { }
        @Override public void close() { }
        /**
         * This mixer reports itself open at all times, and open() and close() do nothing, unlike a
         * Java Sound mixer, which stays closed until open() is called and is closed again by
         * close().
         */
        @Override public boolean isOpen() { return true; }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        /**
         * Listeners added to the mixer are dropped, so they never get OPEN or CLOSE events,
         * whereas a Java Sound mixer sends those events to its registered listeners.
         */
        @Override public void addLineListener(LineListener listener) { }
        @Override public void removeLineListener(LineListener listener) { }
    }

    /**
     * The stand-in line. write() takes at most one buffer at a time, appends it to the output
     * file and waits for the time that buffer takes to play; it returns early once the line is
     * stopped, flushed or closed, as the SourceDataLine contract says. Nothing is left queued, so
     * drain() returns at once.
     */
    static final class FileLine implements SourceDataLine {

        private final FileMixer mixer;
        private final Object lock = new Object();
        private final List<LineListener> listeners = new ArrayList<>();
        private AudioFormat format;
        private int bufferSize;
        private boolean open;
        private boolean running;
        private long bytesPlayed;
        private int flushCount;

        FileLine(FileMixer mixer) {
            this.mixer = mixer;
        }

        @Override
        public void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            synchronized (lock) {
                if (open) {
                    return;
                }
                // The format is accepted without being checked against the formats in LINE_INFO,
                // whereas a Java Sound SourceDataLine throws IllegalArgumentException from open
                // when the format is not supported.
                this.format = format;
                int frameSize = Math.max(1, format.getFrameSize());
                this.bufferSize = Math.max(frameSize, bufferSize - bufferSize % frameSize);
                this.bytesPlayed = 0;
                this.open = true;
            }
            send(LineEvent.Type.OPEN);
        }

        @Override
        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, (int) Math.max(format.getFrameSize(), format.getFrameSize() * format.getFrameRate() / 2));
        }

        @Override
        public void open() throws LineUnavailableException {
            open(new AudioFormat(44100f, 16, 2, true, false));
        }

        @Override
        public int write(byte[] b, int off, int len) {
            int frameSize = Math.max(1, format == null ? 1 : format.getFrameSize());
            if (len % frameSize != 0) {
                throw new IllegalArgumentException("Length " + len + " is not a whole number of frames of " + frameSize + " bytes");
            }
            int written = 0;
            synchronized (lock) {
                int flushes = flushCount;
                // A line that has not been started takes no bytes, so write returns 0 at once,
                // whereas a Java Sound SourceDataLine that is open but not started still fills its
                // buffer and then blocks until space frees up.
                while (written < len && open && running && flushes == flushCount) {
                    int chunk = Math.min(bufferSize, len - written);
                    append(b, off + written, chunk);
                    written += chunk;
                    bytesPlayed += chunk;
                    long millis = (long) (1000.0 * chunk / (frameSize * (double) format.getFrameRate()));
                    long end = System.currentTimeMillis() + millis;
                    long left;
                    while ((left = end - System.currentTimeMillis()) > 0 && open && running && flushes == flushCount) {
                        try {
                            lock.wait(left);
                        } catch (InterruptedException e) {
                            Thread.currentThread().interrupt();
                            return written;
                        }
                    }
                }
            }
            return written;
        }

        private static void append(byte[] b, int off, int len) {
            String out = System.getProperty("stub.sound.out");
            if (out == null || out.isEmpty()) {
                return;
            }
            try (FileOutputStream stream = new FileOutputStream(out, true)) {
                stream.write(b, off, len);
            } catch (IOException e) {
                throw new IllegalStateException("stub sound line cannot write " + out, e);
            }
        }

        @Override public void drain() { }

        @Override
        public void flush() {
            synchronized (lock) {
                flushCount++;
                lock.notifyAll();
            }
        }

        @Override
        public void start() {
            boolean changed;
            synchronized (lock) {
                changed = open && !running;
                running = running || open;
                lock.notifyAll();
            }
            if (changed) {
                send(LineEvent.Type.START);
            }
        }

        @Override
        public void stop() {
            boolean changed;
            synchronized (lock) {
                changed = running;
                running = false;
                lock.notifyAll();
            }
            if (changed) {
                send(LineEvent.Type.STOP);
            }
        }

        @Override
        public void close() {
            boolean changed;
            stop();
            synchronized (lock) {
                changed = open;
                open = false;
                lock.notifyAll();
            }
            if (changed) {
                mixer.removeLine(this);
                send(LineEvent.Type.CLOSE);
            }
        }

        private void send(LineEvent.Type type) {
            LineEvent event = new LineEvent(this, type, getLongFramePosition());
            List<LineListener> copy;
            synchronized (listeners) {
                copy = new ArrayList<>(listeners);
            }
            for (LineListener listener : copy) {
                listener.update(event);
            }
        }

        @Override public boolean isRunning() { synchronized (lock) { return running; } }
        @Override public boolean isActive() { return isRunning(); }
        @Override public AudioFormat getFormat() { return format; }
        @Override public int getBufferSize() { return bufferSize; }
        /**
         * This always gives the whole buffer size, even though write still blocks for the playing
         * time of every chunk; on a Java Sound line, available() gives the number of bytes that
         * can be written without blocking.
         */
        @Override public int available() { return bufferSize; }
        @Override public int getFramePosition() { return (int) getLongFramePosition(); }
        @Override public long getLongFramePosition() { synchronized (lock) { return format == null ? 0 : bytesPlayed / Math.max(1, format.getFrameSize()); } }
        @Override public long getMicrosecondPosition() { return format == null ? 0 : (long) (getLongFramePosition() * 1000000.0 / format.getFrameRate()); }
        @Override public float getLevel() { return AudioSystem.NOT_SPECIFIED; }
        @Override public Line.Info getLineInfo() { return FileMixer.LINE_INFO; }
        @Override public boolean isOpen() { synchronized (lock) { return open; } }
        @Override public Control[] getControls() { return new Control[0]; }
        @Override public boolean isControlSupported(Control.Type control) { return false; }
        @Override public Control getControl(Control.Type control) { throw new IllegalArgumentException("No controls"); }
        @Override public void addLineListener(LineListener listener) { synchronized (listeners) { listeners.add(listener); } }
        @Override public void removeLineListener(LineListener listener) { synchronized (listeners) { listeners.remove(listener); } }
    }
}
