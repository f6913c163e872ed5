package solranex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Passes mouse clicks on to the tool's access$000 handler.
 */
final class ToolMouseListener extends MouseAdapter {
    private SolraNex tool;

    ToolMouseListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        SolraNex.access$000(this.tool, event);
    }
}
