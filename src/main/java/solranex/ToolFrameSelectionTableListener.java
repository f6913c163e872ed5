package solranex;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Forwards the bone list's selection changes to ToolFrame's static handler, passing the tool frame
 * given at construction.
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
