package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events on to the tool's logFileActionPerformed handler.
 */
final class ToolCommandListener implements ActionListener {
    private SolraNex tool;

    ToolCommandListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        SolraNex.logFileActionPerformed(this.tool, event);
    }
}
