package solranex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Passes mouse clicks on to the tool's access$600 handler.
 */
final class ToolSelectMouseListener extends MouseAdapter {
    private SolraNex tool;

    ToolSelectMouseListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        SolraNex.access$600(this.tool, event);
    }
}
