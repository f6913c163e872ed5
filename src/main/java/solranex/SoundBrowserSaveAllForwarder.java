package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards save all button actions to SoundBrowserDialog's static handler, passing the stored dialog.
 */
final class SoundBrowserSaveAllForwarder implements ActionListener {

    private SoundBrowserDialog dialog;

    SoundBrowserSaveAllForwarder(SoundBrowserDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * The handler is static, so the dialog it acts on is passed explicitly from this listener.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        SoundBrowserDialog.saveAllSamples(dialog, event);
    }
}
