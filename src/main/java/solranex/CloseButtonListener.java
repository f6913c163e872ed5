/*
 * Handles the Close button by first stopping any running playback through the dialog's
 * togglePlayback, then disposing the dialog.
 */
package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class CloseButtonListener implements ActionListener {

    private SoundBrowserDialog dialog;

    CloseButtonListener(SoundBrowserDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        if (dialog.playing) {
            dialog.togglePlayback();
        }
        dialog.dispose();
    }
}
