package solranex;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Forwards table selection changes to ToolFrame's static table handler; separate from the other
 * selection listeners, each calling its own handler.
 */
final class ToolFrameSelectionTableListener implements ListSelectionListener {

    private ToolFrame tool;

    ToolFrameSelectionTableListener(ToolFrame tool) {
        this.tool = tool;
    }

    @Override
    public final void valueChanged(ListSelectionEvent event) {
        ToolFrame.boneListValueChanged(tool, event);
    }
}
