package solranex;

import javax.sound.sampled.SourceDataLine;

/**
 * Writes the decoded 16-bit PCM of one sound to the dialog's line, then lets the line play out,
 * stops and closes it. A Stop from the dialog ends the writing early.
 */
final class PlaybackThread extends Thread {

    private SoundBrowserDialog dialog;
    private SourceDataLine line;
    private byte[] data;

    PlaybackThread(SoundBrowserDialog dialog, byte[] data) {
        this.dialog = dialog;
        this.line = dialog.line;
        this.data = data;
    }

    @Override
    public final void run() {
        // Offset of the first unwritten byte. write may take fewer bytes than offered, so the loop
        // advances by its result.
        int written = 0;
        // write returns early once the line is stopped; the stop listener then clears playing.
        while (dialog.playing && written < data.length) {
            written += line.write(data, written, data.length - written);
        }
        // Lets the queued bytes play out before the line is stopped and closed.
        line.drain();
        line.stop();
        line.close();
    }
}
