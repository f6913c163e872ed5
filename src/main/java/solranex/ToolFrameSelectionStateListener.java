package solranex;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Forwards list selection changes to ToolFrame's static state handler; separate from the other
 * selection listeners, each calling its own handler.
 */
final class ToolFrameSelectionStateListener implements ListSelectionListener {

    private ToolFrame tool;

    ToolFrameSelectionStateListener(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void valueChanged(ListSelectionEvent event) {
        ToolFrame.morphListValueChanged(tool, event);
    }
}
