package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the "Reset all bones" button's actions to ToolFrame's static handler, passing the tool
 * frame given at construction.
 */
final class ToolFrameResetAllListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameResetAllListener(ToolFrame tool) {
        this.tool = tool;
    }

    /**
     * The static handler gets the frame from here; one listener instance serves only that frame.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.resetAllActionPerformed(tool, event);
    }
}
