package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the morph min/max Set button's actions to ToolFrame's static handler, passing the tool
 * frame given at construction.
 */
final class ToolFrameSetMorphListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameSetMorphListener(ToolFrame tool) {
        this.tool = tool;
    }

    /**
     * The static handler gets the frame from here; the event is passed through unchanged.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.setMorphActionPerformed(tool, event);
    }
}
