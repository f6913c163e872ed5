/*
 * Passes every mouse click it receives, along with the tool frame given at construction, to
 * ToolFrame's static boneListMouseClicked handler.
 */
package solranex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

final class ToolFrameMouseClickAdapter extends MouseAdapter {

    private ToolFrame tool;

    ToolFrameMouseClickAdapter(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        ToolFrame.boneListMouseClicked(tool, event);
    }
}
