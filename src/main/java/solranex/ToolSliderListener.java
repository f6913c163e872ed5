package solranex;

import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Passes slider change events on to the tool's warningsStateChanged handler.
 */
final class ToolSliderListener implements ChangeListener {
    private SolraNex tool;

    ToolSliderListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void stateChanged(ChangeEvent event) {
        SolraNex.warningsStateChanged(this.tool, event);
    }
}
