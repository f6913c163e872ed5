package solranex;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Forwards sound list selection changes to SoundBrowserDialog's static handler, passing the stored dialog.
 */
final class SoundBrowserSelectionForwarder implements ListSelectionListener {

    private SoundBrowserDialog dialog;

    SoundBrowserSelectionForwarder(SoundBrowserDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * The event is passed on unfiltered, so the handler also sees changes while the selection is
     * adjusting.
     */
    @Override
    public final void valueChanged(ListSelectionEvent event) {
        SoundBrowserDialog.updateInfo(dialog, event);
    }
}
