package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the bone shape Set button's actions to ToolFrame's static handler, passing the tool
 * frame given at construction.
 */
final class ToolFrameSetShapeListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameSetShapeListener(ToolFrame tool) {
        this.tool = tool;
    }

    /**
     * Runs once per press, acting on the frame given at construction; the event passes through
     * unchanged.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.setShapeActionPerformed(tool, event);
    }
}
