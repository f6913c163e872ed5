package solranex;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Passes change events on to the tool's verboseStateChanged handler.
 */
final class ToolChangeListener implements ChangeListener {
    private SolraNex tool;

    ToolChangeListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void stateChanged(ChangeEvent event) {
        SolraNex.verboseStateChanged(this.tool, event);
    }
}
