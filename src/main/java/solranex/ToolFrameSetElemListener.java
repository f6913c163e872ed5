package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the "Set elem" button's actions to ToolFrame's static handler, passing the tool frame
 * given at construction.
 */
final class ToolFrameSetElemListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameSetElemListener(ToolFrame tool) {
        this.tool = tool;
    }

    /**
     * Runs once per press on the event dispatch thread, acting on the frame given at construction.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.setElemActionPerformed(tool, event);
    }
}
