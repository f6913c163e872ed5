package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards open actions to ToolFrame's static open handler, passing the stored tool frame.
 */
final class ToolFrameOpenListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameOpenListener(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.setElemActionPerformed(tool, event);
    }
}
