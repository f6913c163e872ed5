package solranex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Passes mouse clicks on to the tool's entryTableMouseClicked handler.
 */
final class ToolMouseListener extends MouseAdapter {
    private SolraNex tool;

    ToolMouseListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        SolraNex.entryTableMouseClicked(this.tool, event);
    }
}
