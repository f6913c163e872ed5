package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards rename actions to ToolFrame's static rename handler, passing the tool frame given at
 * construction.
 */
final class ToolFrameRenameListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameRenameListener(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.setMorphActionPerformed(tool, event);
    }
}
