package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the Attach button to ActionKitDialog's static handler, passing the dialog given at
 * construction.
 */
final class ActionKitAttachListener implements ActionListener {
    private ActionKitDialog dialog;

    ActionKitAttachListener(ActionKitDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        // The handler is static and takes the dialog as an argument, which is why this listener
        // keeps it.
        ActionKitDialog.attachActionPerformed(this.dialog, event);
    }
}
