package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the "Attach Action Kit" button's actions to ToolFrame's static handler, passing the tool
 * frame given at construction.
 */
final class ToolFrameAttachKitListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameAttachKitListener(ToolFrame tool) {
        this.tool = tool;
    }

    /**
     * The static handler gets the frame from here; one listener instance serves only that frame.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.attachKitActionPerformed(tool, event);
    }
}
