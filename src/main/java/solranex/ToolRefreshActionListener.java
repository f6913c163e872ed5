package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events on to the tool's reloadActionPerformed handler.
 */
final class ToolRefreshActionListener implements ActionListener {
    private SolraNex tool;

    ToolRefreshActionListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        SolraNex.reloadActionPerformed(this.tool, event);
    }
}
