package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events on to the tool's openButtonActionPerformed handler.
 */
final class ToolActionListener implements ActionListener {
    private SolraNex tool;

    ToolActionListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        SolraNex.openButtonActionPerformed(this.tool, event);
    }
}
