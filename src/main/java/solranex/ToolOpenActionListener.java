package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events on to the tool's openActionPerformed handler.
 */
final class ToolOpenActionListener implements ActionListener {
    private SolraNex tool;

    ToolOpenActionListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        SolraNex.openActionPerformed(this.tool, event);
    }
}
