package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the bone shape Hide button's actions to ToolFrame's static handler, passing the tool
 * frame given at construction.
 */
final class ToolFrameHideShapeListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameHideShapeListener(ToolFrame tool) {
        this.tool = tool;
    }

    /**
     * Runs once per press, acting on the frame given at construction; the event passes through
     * unchanged.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.hideShapeActionPerformed(tool, event);
    }
}
