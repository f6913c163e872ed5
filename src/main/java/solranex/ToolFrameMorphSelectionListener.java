package solranex;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * Forwards the morph list's selection changes to ToolFrame's static handler, passing the tool frame
 * given at construction.
 */
final class ToolFrameMorphSelectionListener implements ListSelectionListener {

    private ToolFrame tool;

    ToolFrameMorphSelectionListener(ToolFrame tool) {
        this.tool = tool;
    }

    /**
     * The event is passed on unfiltered, so the handler also sees changes while the selection is
     * adjusting.
     */
    @Override
    public final void valueChanged(ListSelectionEvent event) {
        ToolFrame.morphListValueChanged(tool, event);
    }
}
