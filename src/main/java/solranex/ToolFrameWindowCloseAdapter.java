/*
 * Forwards window-closing events, along with the tool frame given at construction, to ToolFrame's
 * static formWindowClosing handler.
 */
package solranex;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

final class ToolFrameWindowCloseAdapter extends WindowAdapter {

    private ToolFrame tool;

    ToolFrameWindowCloseAdapter(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void windowClosing(WindowEvent event) {
        ToolFrame.formWindowClosing(tool, event);
    }
}
