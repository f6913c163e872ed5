/*
 * Fills a modal list from a GAO. When the GAO has index-count entries, each one is a TrackInfo:
 * its resolved bone entry gives the row's name, and its matrix slot gives the index shown.
 * Otherwise the dialog falls back to the GAO's groups and prints each group's string form on one
 * row. With neither, the list stays empty and no title is set. initComponents builds the widgets
 * and binds the list to listModel, and the constructor then adds the rows.
 */
package solranex;

import java.awt.Font;
import java.util.ArrayList;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;

import Common.data.TrackInfo;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.bitstream.SceneObject;

/**
 * Lists the bones of a GAO, one line per bone with the bone's GAO and its first index. A GAO
 * without bones lists its shape matrices instead, one line per matrix.
 */
public final class BonesInfoDialog extends JDialog {
    private TrackLoader track;
    private JButton closeButton;
    private JScrollPane listScroll;
    private DefaultListModel listModel = new DefaultListModel();
    private JList bonesList;
    private JLabel titleLabel;

    /**
     * The modal argument is ignored; the dialog is always modal. The track argument is stored but
     * not read here.
     */
    public BonesInfoDialog(KitEditor owner, boolean modal, TrackLoader track, SceneObject gao) {
        super(owner, true);
        this.track = track;
        initComponents();
        ArrayList bones = gao.getIndexCounts();
        // A null or empty index-count list goes on to the shape-matrix fallback below.
        if (bones != null && !bones.isEmpty()) {
            this.setTitle("Bones info: Bone count: " + bones.size());
            for (int i = 0; i < bones.size(); ++i) {
                TrackInfo bone = (TrackInfo) bones.get(i);
                TrackEntry boneGao = bone.getAnimation();
                // The name is the bone GAO's trimmed name, or the hex track id when the entry has
                // no decoder, or none when no entry was resolved. For example, row 2 with track id
                // 255 and no decoder reads "2. Bone GAO: ff". First index is the matrix slot,
                // which is -1 when it was never set.
                this.listModel.addElement(String.format("%d. Bone GAO: %s, First index: %d", i,
                        boneGao == null ? "none" : (boneGao.getDecoder() != null ? ((SceneObject) boneGao.getDecoder()).getTrimmedName() : String.format("%x", boneGao.getTrackId())),
                        bone.getMatrixSlot()));
            }
            // This return keeps the shape-matrix rows out when bones exist.
            return;
        }
        ArrayList matrices = gao.getGroups();
        // A null groups list leaves both the list and the title empty.
        if (matrices != null) {
            this.setTitle("Bones info: Shape matrix count: " + matrices.size());
            for (int i = 0; i < matrices.size(); ++i) {
                // String.valueOf prints a null entry as "null". Newlines in the text are swapped
                // for spaces, so each matrix fits on one row.
                this.listModel.addElement(i + ". " + String.valueOf(matrices.get(i)).replace('\n', ' '));
            }
        }
    }

    private void initComponents() {
        this.titleLabel = new JLabel();
        this.closeButton = new JButton();
        this.listScroll = new JScrollPane();
        this.bonesList = new JList();
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.titleLabel.setFont(new Font("Tahoma", 1, 18));
        this.titleLabel.setText("SolraNex Bones Info");
        this.closeButton.setText("Close");
        this.closeButton.addActionListener(new BonesInfoCloseListener(this));
        this.bonesList.setModel(this.listModel);
        this.listScroll.setViewportView(this.bonesList);
        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        // The gap before Close stretches, which pushes the button to the right. The list starts
        // 560 pixels wide and takes any extra width.
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addGroup(layout.createParallelGroup(Alignment.LEADING)
                        .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                            .addGap(0, 0, Short.MAX_VALUE)
                            .addComponent(this.closeButton))
                        .addGroup(layout.createSequentialGroup()
                            .addComponent(this.titleLabel)
                            .addGap(0, 0, Short.MAX_VALUE))
                        .addComponent(this.listScroll, GroupLayout.DEFAULT_SIZE, 560, Short.MAX_VALUE))
                    .addContainerGap()));
        // From top to bottom come the title, the list, then Close. The list has a preferred height
        // of 314 pixels and takes any extra height.
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                    .addContainerGap()
                    .addComponent(this.titleLabel)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(this.listScroll, GroupLayout.DEFAULT_SIZE, 314, Short.MAX_VALUE)
                    .addPreferredGap(ComponentPlacement.RELATED)
                    .addComponent(this.closeButton)
                    .addContainerGap()));
        // pack sizes the window from the preferred sizes. Nothing here places the dialog relative
        // to its owner.
        this.pack();
    }
}
