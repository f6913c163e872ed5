package solranex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Passes mouse clicks on to the tool's worldListMouseClicked handler.
 */
final class ToolClickListener extends MouseAdapter {
    private SolraNex tool;

    ToolClickListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        SolraNex.worldListMouseClicked(this.tool, event);
    }
}
