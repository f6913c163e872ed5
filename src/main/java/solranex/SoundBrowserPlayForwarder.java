package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Play button handler: starts the selected sound, or stops it while it plays.
 */
final class SoundBrowserPlayForwarder implements ActionListener {

    private SoundBrowserDialog dialog;

    SoundBrowserPlayForwarder(SoundBrowserDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * One button both starts and stops; togglePlayback chooses from the dialog's current state.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        dialog.togglePlayback();
    }
}
