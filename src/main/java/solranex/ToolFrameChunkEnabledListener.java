package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the chunk check box's actions to ToolFrame's static handler, passing the tool frame
 * given at construction.
 */
final class ToolFrameChunkEnabledListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameChunkEnabledListener(ToolFrame tool) {
        this.tool = tool;
    }

    /**
     * Fires once per click, after the check box has already toggled its selected state.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.chunkEnabledActionPerformed(tool, event);
    }
}
