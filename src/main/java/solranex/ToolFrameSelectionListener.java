package solranex;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Forwards list selection changes to ToolFrame's static selection handler, passing the tool frame
 * given at construction.
 */
final class ToolFrameSelectionListener implements ListSelectionListener {

    private ToolFrame tool;

    ToolFrameSelectionListener(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void valueChanged(ListSelectionEvent event) {
        ToolFrame.chunkListValueChanged(tool, event);
    }
}
