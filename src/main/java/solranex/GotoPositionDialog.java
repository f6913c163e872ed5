/*
 * Shows a modal, always-on-top, fixed-size dialog with three coordinate fields that start at
 * "0.0", a Goto button and a Cancel button. GotoButtonListener reads the package-private fields
 * and the renderer when Goto is pressed, and GotoCancelListener is attached to Cancel. A
 * GroupLayout stacks the title, the three label-and-field rows and the button row, then pack sizes
 * the window to that layout.
 */
package solranex;

import java.awt.Font;
import java.awt.Frame;

import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;

import solranex.animation.ModelRenderer;

public final class GotoPositionDialog extends JDialog {
    /**
     * Package-private so GotoButtonListener can apply the parsed offset to it.
     */
    ModelRenderer renderer;
    private JButton cancelButton;
    private JButton gotoButton;
    private JLabel titleLabel;
    private JLabel xLabel;
    private JLabel yLabel;
    private JLabel zLabel;
    /**
     * The three fields are package-private so GotoButtonListener can parse their text.
     */
    JTextField xField;
    JTextField yField;
    JTextField zField;

    public GotoPositionDialog(Frame parent, boolean modal, ModelRenderer renderer) {
        // The dialog is created with no owner frame and is modal.
        super((Frame) null, true);
        this.renderer = renderer;
        this.titleLabel = new JLabel();
        this.gotoButton = new JButton();
        this.cancelButton = new JButton();
        this.xLabel = new JLabel();
        this.yLabel = new JLabel();
        this.zLabel = new JLabel();
        this.xField = new JTextField();
        this.yField = new JTextField();
        this.zField = new JTextField();
        this.setAlwaysOnTop(true);
        this.setResizable(false);
        // Style 1 is Font.BOLD.
        this.titleLabel.setFont(new Font("Tahoma", 1, 18));
        this.titleLabel.setText("Goto World Position");
        this.gotoButton.setText("Goto");
        this.gotoButton.addActionListener(new GotoButtonListener(this));
        this.cancelButton.setText("Cancel");
        this.cancelButton.addActionListener(new GotoCancelListener(this));
        this.xLabel.setText("X coord");
        this.yLabel.setText("Y coord");
        this.zLabel.setText("z coord");
        this.xField.setText("0.0");
        this.yField.setText("0.0");
        this.zField.setText("0.0");
        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        // In the button row, a gap that can grow to Short.MAX_VALUE pushes Cancel to the right
        // edge. The title row's trailing zero-minimum gap lets the title keep its preferred width
        // while the column widens.
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(this.gotoButton).addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(this.cancelButton)).addGroup(layout.createSequentialGroup().addComponent(this.xLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.xField)).addGroup(layout.createSequentialGroup().addComponent(this.yLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.yField)).addGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(this.titleLabel).addGap(0, 0, Short.MAX_VALUE)).addGroup(layout.createSequentialGroup().addComponent(this.zLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.zField)))).addContainerGap()));
        // Each row is baseline-aligned. The fields use their preferred height
        // (PREFERRED_SIZE) so they do not stretch. The gap of at least 21 pixels before the buttons
        // takes up any extra height.
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(this.titleLabel).addPreferredGap(ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(this.xLabel).addComponent(this.xField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(this.yLabel).addComponent(this.yField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(this.zLabel).addComponent(this.zField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)).addPreferredGap(ComponentPlacement.RELATED, 21, Short.MAX_VALUE).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(this.gotoButton).addComponent(this.cancelButton)).addContainerGap()));
        // pack sizes the window to the layout's preferred sizes, which is the only size it gets
        // because resizing is turned off.
        this.pack();
    }
}
