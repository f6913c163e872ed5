package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards info button actions to ToolFrame's static selection-info handler, passing the stored
 * tool frame.
 */
final class ToolFrameSelectionInfoListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameSelectionInfoListener(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.selectBoneActionPerformed(tool, event);
    }
}
