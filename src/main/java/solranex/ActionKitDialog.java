package solranex;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.LayoutStyle.ComponentPlacement;

import anim.track.TrackEntry;
import app.bitstream.BasicRecord;
import app.bitstream.RecordHeader;
import app.bitstream.SceneObject;
import solranex.animation.ModelRenderer;

/**
 * Lists the world's GAOs that carry an action kit (a BasicRecord in refB) and attaches the chosen
 * kit to the object the renderer shows, so that the controls can play its actions.
 */
public final class ActionKitDialog extends JDialog {
    private ToolFrame owner;
    private ModelRenderer renderer;
    /** The GAOs behind the list rows, in row order. */
    private ArrayList<SceneObject> kitOwners = new ArrayList<SceneObject>();
    private JButton attachButton;
    private JButton closeButton;
    private JScrollPane listScroll;
    private DefaultListModel listModel = new DefaultListModel();
    JList kitList;
    private JLabel titleLabel;

    /**
     * A null header leaves the list empty.
     */
    public ActionKitDialog(ToolFrame owner, boolean modal, RecordHeader header, ModelRenderer renderer) {
        super(owner, modal);
        this.owner = owner;
        this.renderer = renderer;
        this.titleLabel = new JLabel();
        this.attachButton = new JButton();
        this.closeButton = new JButton();
        this.listScroll = new JScrollPane();
        this.kitList = new JList();
        // Closing the window disposes the dialog, just as the Close button does.
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.setTitle("Attach Action Kit");
        this.titleLabel.setFont(new Font("Tahoma", 1, 18));
        this.titleLabel.setText("Action Kits of the world");
        this.attachButton.setText("Attach");
        this.attachButton.addActionListener(new ActionKitAttachListener(this));
        this.closeButton.setText("Close");
        this.closeButton.addActionListener(new ActionKitCloseListener(this));
        this.kitList.setModel(this.listModel);
        this.kitList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.listScroll.setViewportView(this.kitList);
        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, layout.createSequentialGroup().addComponent(this.attachButton).addGap(0, 0, Short.MAX_VALUE).addComponent(this.closeButton)).addGroup(layout.createSequentialGroup().addComponent(this.titleLabel).addGap(0, 0, Short.MAX_VALUE)).addComponent(this.listScroll, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(this.titleLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.listScroll, GroupLayout.DEFAULT_SIZE, 314, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(this.attachButton).addComponent(this.closeButton)).addContainerGap()));
        this.pack();
        this.setLocationRelativeTo(owner);
        // With no header or no flags, the list stays empty and the title reads Kit count: 0.
        if (header != null && header.getFlags() != null) {
            // Same first-entry rule as the world browser: the decoder of each row's first entry is
            // the GAO.
            for (Object row : header.getFlags().getFlags()) {
                // Every row is taken to hold at least one entry; only the first is looked at.
                TrackEntry entry = (TrackEntry) ((TreeMap) row).firstEntry().getValue();
                // Rows whose first decoder is not a GAO are not listed.
                if (!(entry.getDecoder() instanceof SceneObject)) {
                    continue;
                }
                SceneObject gao = (SceneObject) entry.getDecoder();
                // A GAO counts as having a kit only if refB is decoded as a BasicRecord with
                // property lists.
                if (gao.getRefB() == null || !(gao.getRefB().getDecoder() instanceof BasicRecord)
                        || ((BasicRecord) gao.getRefB().getDecoder()).getPropertyLists() == null) {
                    continue;
                }
                // The GAO and its row are added in the same step, so list row i is kitOwners entry
                // i; attachActionPerformed relies on that.
                this.kitOwners.add(gao);
                // The action count shown is the number of property lists in the kit.
                this.listModel.addElement(gao.getTrimmedName() + " (Action count: " + ((BasicRecord) gao.getRefB().getDecoder()).getPropertyLists().size() + ")");
            }
        }
        // The title is set again here, after the scan, so the count matches the rows actually
        // listed.
        this.setTitle("Attach Action Kit (Kit count: " + this.kitOwners.size() + ")");
    }

    /**
     * Gives the rendered object the chosen GAO's kit and makes it the animated object, refreshes
     * the controls' action list and closes the dialog. A playing action is stopped first, as the
     * Stop button does, since its indices belong to the old kit. Nothing happens without a
     * selection.
     */
    static void attachActionPerformed(ActionKitDialog dialog, ActionEvent event) {
        // Without a selection or a loaded model there is nothing to attach to, so nothing changes.
        if (dialog.kitList.getSelectedIndex() == -1 || dialog.renderer.getLastModel() == null) {
            return;
        }
        SceneObject kitOwner = dialog.kitOwners.get(dialog.kitList.getSelectedIndex());
        SceneObject model = dialog.renderer.getLastModel();
        // Playback must stop before setRefB, while the running action's indices still point into
        // the old kit.
        if (dialog.renderer.isAnimationRunning()) {
            ToolFrame.playActionPerformed(dialog.owner, event);
        }
        // setRefB runs before setAnimatedModel and updateActionList, so both of them see the new
        // kit.
        model.setRefB(kitOwner.getRefB());
        dialog.renderer.setAnimatedModel(model);
        dialog.owner.updateActionList(model);
        // The dialog closes only after a kit has been attached; the early return keeps it open.
        dialog.dispose();
    }
}
