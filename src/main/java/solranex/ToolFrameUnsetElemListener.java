package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the Unset Elem button's actions to ToolFrame's static handler, passing the tool frame
 * given at construction.
 */
final class ToolFrameUnsetElemListener implements ActionListener {

    /**
     * Fixed at construction; each event is handed to the static handler with this frame as its
     * first argument.
     */
    private ToolFrame tool;

    ToolFrameUnsetElemListener(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.unsetElemActionPerformed(tool, event);
    }
}
