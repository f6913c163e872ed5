package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the "Select bone" button's actions to ToolFrame's static handler, passing the tool frame
 * given at construction.
 */
final class ToolFrameSelectBoneListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameSelectBoneListener(ToolFrame tool) {
        this.tool = tool;
    }

    /**
     * The static handler gets the frame from here; one listener instance serves only that frame.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.selectBoneActionPerformed(tool, event);
    }
}
