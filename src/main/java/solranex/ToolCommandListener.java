package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events on to the tool's access$1200 handler.
 */
final class ToolCommandListener implements ActionListener {
    private SolraNex tool;

    ToolCommandListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        SolraNex.access$1200(this.tool, event);
    }
}
