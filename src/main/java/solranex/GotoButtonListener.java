/*
 * Reads the three coordinate fields of GotoPositionDialog and, if all parse as floats, moves the
 * dialog's renderer to that model offset and hides the dialog.
 */
package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import Common.data.Vector3;

final class GotoButtonListener implements ActionListener {
    private GotoPositionDialog dialog;

    GotoButtonListener(GotoPositionDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public final void actionPerformed(ActionEvent event) {
        float x;
        float y;
        float z;
        try {
            x = Float.parseFloat(this.dialog.xField.getText());
            y = Float.parseFloat(this.dialog.yField.getText());
            z = Float.parseFloat(this.dialog.zField.getText());
        } catch (Exception e) {
            return;
        }

        this.dialog.renderer.setModelOffset(new Vector3(x, y, z));
        this.dialog.setVisible(false);
    }
}
