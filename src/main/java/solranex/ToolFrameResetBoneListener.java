package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the "Reset bone" button's actions to ToolFrame's static handler, passing the tool frame
 * given at construction.
 */
final class ToolFrameResetBoneListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameResetBoneListener(ToolFrame tool) {
        this.tool = tool;
    }

    /**
     * Runs once per press, acting on the frame given at construction; the event passes through
     * unchanged.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.resetBoneActionPerformed(tool, event);
    }
}
