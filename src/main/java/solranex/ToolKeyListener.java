package solranex;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

/**
 * Passes key releases on to the tool's entryTableKeyReleased handler.
 */
final class ToolKeyListener extends KeyAdapter {
    private SolraNex tool;

    ToolKeyListener(SolraNex tool) {
        super();
        this.tool = tool;
    }

    @Override
    public final void keyReleased(KeyEvent event) {
        SolraNex.entryTableKeyReleased(this.tool, event);
    }
}
