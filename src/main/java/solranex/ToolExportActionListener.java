package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events on to the tool's exportActionPerformed handler.
 */
final class ToolExportActionListener implements ActionListener {
    private SolraNex tool;

    ToolExportActionListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        SolraNex.exportActionPerformed(this.tool, event);
    }
}
