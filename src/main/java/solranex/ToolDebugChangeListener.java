package solranex;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Passes change events on to the tool's debugStateChanged handler.
 */
final class ToolDebugChangeListener implements ChangeListener {
    private SolraNex tool;

    ToolDebugChangeListener(SolraNex tool) {
        this.tool = tool;
    }

    /**
     * Change events also fire on arming and rollover, so the handler reads the selected state each
     * time.
     */
    @Override
    public final void stateChanged(ChangeEvent event) {
        SolraNex.debugStateChanged(this.tool, event);
    }
}
