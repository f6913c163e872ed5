package solranex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Passes mouse clicks on to the tool's access$700 handler.
 */
final class ToolEditMouseListener extends MouseAdapter {
    private SolraNex tool;

    ToolEditMouseListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        SolraNex.access$700(this.tool, event);
    }
}
