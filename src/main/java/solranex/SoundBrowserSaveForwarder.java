package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards save button actions to SoundBrowserDialog's static handler, passing the stored dialog.
 */
final class SoundBrowserSaveForwarder implements ActionListener {

    private SoundBrowserDialog dialog;

    SoundBrowserSaveForwarder(SoundBrowserDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * The static handler gets its dialog from here; the event is passed through unchanged.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        SoundBrowserDialog.saveSample(dialog, event);
    }
}
