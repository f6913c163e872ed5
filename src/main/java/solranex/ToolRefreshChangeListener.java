package solranex;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Passes change events on to the tool's access$200 handler.
 */
final class ToolRefreshChangeListener implements ChangeListener {
    private SolraNex tool;

    ToolRefreshChangeListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void stateChanged(ChangeEvent event) {
        SolraNex.access$200(this.tool, event);
    }
}
