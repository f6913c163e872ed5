package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the "Make visible" button's actions to ToolFrame's static handler, passing the tool
 * frame given at construction.
 */
final class ToolFrameShowShapeListener implements ActionListener {

    /**
     * Set once at construction; every event reaches the static handler paired with this frame, so
     * one listener serves one tool frame.
     */
    private ToolFrame tool;

    ToolFrameShowShapeListener(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.showShapeActionPerformed(tool, event);
    }
}
