/*
 * Passes every action event it receives, along with the frame given at construction, to
 * MainFrame's static handleAction method.
 */
package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

final class MainFrameActionListener implements ActionListener {

    private MainFrame frame;

    MainFrameActionListener(MainFrame frame) {
        this.frame = frame;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        MainFrame.handleAction(frame, event);
    }
}
