package solranex;

import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

/**
 * Clears the dialog's playing flag when its line stops, at the end of the sound or on Stop, so
 * the button reads Play again.
 */
final class SoundBrowserLineStopListener implements LineListener {

    private SoundBrowserDialog dialog;

    SoundBrowserLineStopListener(SoundBrowserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void update(LineEvent event) {
        // Only STOP matters. The flag is cleared before the refresh so the button is redrawn as
        // Play.
        if (event.getType() == LineEvent.Type.STOP) {
            dialog.playing = false;
            dialog.refreshPlayButton();
        }
    }
}
