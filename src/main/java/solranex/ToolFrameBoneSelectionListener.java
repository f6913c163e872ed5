package solranex;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Forwards the bone list's selection changes to ToolFrame's static handler, passing the tool frame
 * given at construction.
 */
final class ToolFrameBoneSelectionListener implements ListSelectionListener {

    private ToolFrame tool;

    ToolFrameBoneSelectionListener(ToolFrame tool) {
        this.tool = tool;
    }

    /**
     * The event is passed on unfiltered, so the handler also sees changes while the selection is
     * adjusting.
     */
    @Override
    public final void valueChanged(ListSelectionEvent event) {
        ToolFrame.boneListValueChanged(tool, event);
    }
}
