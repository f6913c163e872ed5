package solranex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Passes mouse clicks on to the tool's soundListMouseClicked handler.
 */
final class ToolEditMouseListener extends MouseAdapter {
    private SolraNex tool;

    ToolEditMouseListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        SolraNex.soundListMouseClicked(this.tool, event);
    }
}
