package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Hides the dialog without applying the typed coordinates.
 */
final class GotoCancelListener implements ActionListener {
    private GotoPositionDialog dialog;

    GotoCancelListener(GotoPositionDialog dialog) {
        this.dialog = dialog;
    }

    /**
     * Only hides the dialog, so the typed values stay in its fields while it is hidden.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        // Hides the dialog rather than disposing it, like the Goto button.
        this.dialog.setVisible(false);
    }
}
