package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the bones info dialog and releases its window resources.
 */
final class BonesInfoCloseListener implements ActionListener {
    private BonesInfoDialog dialog;

    BonesInfoCloseListener(BonesInfoDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // Disposing releases the dialog's window resources; a new dialog must be built to show it
        // again.
        this.dialog.dispose();
    }
}
