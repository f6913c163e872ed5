package solranex;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Passes change events on to the tool's warningsStateChanged handler.
 */
final class ToolWarningsChangeListener implements ChangeListener {
    /**
     * The handler is static, so this listener carries the tool instance it passes along.
     */
    private SolraNex tool;

    ToolWarningsChangeListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void stateChanged(ChangeEvent event) {
        SolraNex.warningsStateChanged(this.tool, event);
    }
}
