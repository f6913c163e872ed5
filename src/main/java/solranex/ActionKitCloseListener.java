/*
 * Holds the ActionKitDialog it was built with and disposes it on each action event, without
 * reading the event.
 */
package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Closes the dialog without attaching a kit.
 */
final class ActionKitCloseListener implements ActionListener {
    private ActionKitDialog dialog;

    ActionKitCloseListener(ActionKitDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        this.dialog.dispose();
    }
}
