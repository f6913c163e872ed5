package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards save actions to ToolFrame's static save handler, passing the stored tool frame.
 */
final class ToolFrameSaveListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameSaveListener(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.chunkEnabledActionPerformed(tool, event);
    }
}
