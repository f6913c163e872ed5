/*
 * Shows a modal dialog listing one line for each group map returned by the entry list's getFlags.
 * Each line is the decoder of the map's first, lowest-keyed TrackEntry, rendered by JList through
 * its default toString display. GroupBrowserCloseListener disposes the dialog from the Close
 * button.
 */
package solranex;

import java.awt.Font;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JScrollPane;
import javax.swing.LayoutStyle.ComponentPlacement;

import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.bitstream.EntryList;

public final class GroupBrowserDialog extends JDialog {
    private TrackLoader track;
    private EntryList entries;
    private JButton closeButton;
    private JScrollPane listScroll;
    /**
     * Backs groupList, which is filled once by the constructor.
     */
    private DefaultListModel listModel = new DefaultListModel();
    private JList groupList;
    private JLabel titleLabel;

    public GroupBrowserDialog(KitEditor owner, boolean modal, TrackLoader track, EntryList entries) {
        super(owner, true);
        this.track = track;
        this.entries = entries;
        this.titleLabel = new JLabel();
        this.closeButton = new JButton();
        this.listScroll = new JScrollPane();
        this.groupList = new JList();
        this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
        this.titleLabel.setFont(new Font("Tahoma", 1, 18));
        this.titleLabel.setText("SolraNex Group Browser");
        this.closeButton.setText("Close");
        this.closeButton.addActionListener(new GroupBrowserCloseListener(this));
        this.groupList.setModel(this.listModel);
        this.listScroll.setViewportView(this.groupList);
        GroupLayout layout = new GroupLayout(this.getContentPane());
        this.getContentPane().setLayout(layout);
        // Short.MAX_VALUE lets the gaps and the list grow without limit.
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(Alignment.TRAILING, layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE).addComponent(this.closeButton)).addGroup(layout.createSequentialGroup().addComponent(this.titleLabel).addGap(0, 0, Short.MAX_VALUE)).addComponent(this.listScroll, GroupLayout.DEFAULT_SIZE, 380, Short.MAX_VALUE)).addContainerGap()));
        // The list prefers a height of 314 and takes any extra height, while the title and button
        // keep their own sizes.
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(this.titleLabel).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.listScroll, GroupLayout.DEFAULT_SIZE, 314, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addComponent(this.closeButton).addContainerGap()));
        this.pack();
        // With null entries the list stays empty and the title is left unset.
        if (entries != null) {
            ArrayList groups = entries.getFlags();
            this.setTitle("Group browser: Group elem count: " + groups.size());
            Iterator iterator = groups.iterator();

            this.listModel.clear();
            while (iterator.hasNext()) {
                TreeMap group = (TreeMap)iterator.next();
                // Each group map must be non-empty, because TreeMap.firstEntry returns null on an
                // empty map and the call on its value would then fail.
                listModel.addElement(((TrackEntry)group.firstEntry().getValue()).getDecoder());
            }
        }
    }
}
