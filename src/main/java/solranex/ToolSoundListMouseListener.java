package solranex;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

/**
 * Passes mouse clicks on to the tool's soundListMouseClicked handler.
 */
final class ToolSoundListMouseListener extends MouseAdapter {
    private SolraNex tool;

    ToolSoundListMouseListener(SolraNex tool) {
        this.tool = tool;
    }

    /**
     * Only clicks are passed on; MouseAdapter leaves every other mouse event with an empty body.
     */
    @Override
    public final void mouseClicked(MouseEvent event) {
        SolraNex.soundListMouseClicked(this.tool, event);
    }
}
