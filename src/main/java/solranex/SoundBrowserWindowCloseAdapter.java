/*
 * Stops playback through the dialog's togglePlayback when its window is closing while playing.
 * Disposal itself comes from DISPOSE_ON_CLOSE.
 */
package solranex;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class SoundBrowserWindowCloseAdapter extends WindowAdapter {

    private SoundBrowserDialog dialog;

    SoundBrowserWindowCloseAdapter(SoundBrowserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void windowClosing(WindowEvent event) {
        if (dialog.playing) {
            dialog.togglePlayback();
        }
    }
}
