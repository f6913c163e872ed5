package solranex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Passes mouse clicks on to the tool's textureListMouseClicked handler.
 */
final class ToolSelectMouseListener extends MouseAdapter {
    private SolraNex tool;

    ToolSelectMouseListener(SolraNex tool) {
        this.tool = tool;
    }

    @Override
    public final void mouseClicked(MouseEvent event) {
        SolraNex.textureListMouseClicked(this.tool, event);
    }
}
