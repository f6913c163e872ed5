package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards play button actions to ToolFrame's static handler, passing the stored tool frame.
 */
final class ToolFramePlayListener implements ActionListener {

    private ToolFrame tool;

    ToolFramePlayListener(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.showShapeActionPerformed(tool, event);
    }
}
