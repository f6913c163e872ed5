package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Passes action events on to the tool's skipListActionPerformed handler.
 */
final class ToolSkipListActionListener implements ActionListener {
    /**
     * The handler is static, so the instance to act on travels with the listener.
     */
    private SolraNex tool;

    ToolSkipListActionListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        SolraNex.skipListActionPerformed(this.tool, event);
    }
}
