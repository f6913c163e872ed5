package solranex;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Forwards list selection changes to ToolFrame's static update handler; separate from the other
 * selection listeners, each calling its own handler.
 */
final class ToolFrameSelectionUpdateListener implements ListSelectionListener {

    private ToolFrame tool;

    ToolFrameSelectionUpdateListener(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void valueChanged(ListSelectionEvent event) {
        ToolFrame.groupListValueChanged(tool, event);
    }
}
