package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the Play/Stop button's actions to ToolFrame's static handler, passing the tool frame
 * given at construction.
 */
final class ToolFramePlayListener implements ActionListener {

    private ToolFrame tool;

    ToolFramePlayListener(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.playActionPerformed(tool, event);
    }
}
