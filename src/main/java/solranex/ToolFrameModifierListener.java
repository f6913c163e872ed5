package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Forwards the modifier combo box's actions to ToolFrame's static handler, passing the tool frame
 * given at construction.
 */
final class ToolFrameModifierListener implements ActionListener {

    private ToolFrame tool;

    ToolFrameModifierListener(ToolFrame tool) {
        this.tool = tool;
    }

    /**
     * JComboBox fires this on every selection change, including those made from code with
     * setSelectedItem.
     */
    @Override
    public final void actionPerformed(ActionEvent event) {
        ToolFrame.modifierComboActionPerformed(tool, event);
    }
}
