/*
 * Shows and edits the parts of one loaded SceneObject that a ModelRenderer draws, in a non-modal
 * dialog with a bone list above four tabs: bone shape, material info, action player and geometry
 * morph. When bit 2 of the root's getFlags2 is set, the bone list is filled from
 * ModelUtil.getChildEntries, and each selection change rebuilds the modifier, shape,
 * triangle-chunk and sprite lists for that bone. Otherwise the root itself feeds those lists and
 * the initializing flag stays true, so handlers read sceneObject instead of the selection. The
 * static handlers below take the frame and an event, and the listener objects built in
 * initComponents are given this frame. Edits go straight into the loaded data, and renderer calls
 * such as setPendingModel, restoreAllBones and setPendingFrame pass changes and playback requests
 * on.
 */
package solranex;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.TreeMap;

import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;

import anim.track.TrackEntry;
import app.bitstream.BasicRecord;
import app.bitstream.CompactBlock;
import app.bitstream.ExtendedRecord;
import app.bitstream.RecordHeader;
import app.bitstream.SceneObject;
import app.bitstream.SpectrumDecoder;
import app.bitstream.TableEntry;
import app.bitstream.TypeDispatcher;
import app.anim.codec.ChunkRefs;
import app.anim.codec.MeshNode;
import app.anim.modifiers.GroupModifier;
import archive.big.ArchiveIndex;
import Common.data.GeometryTriangleChunk;
import Common.data.IntListHolder;
import Common.data.KeyframeData;
import Common.data.Sprite;
import solranex.animation.ModelRenderer;
import solranex.animation.ModelUtil;
import solranex.animation.SkinDeformer;

/**
 * Every handler is a static method taking the frame as its first argument, so all of them read and
 * write the package-visible fields below directly.
 */
public final class ToolFrame extends JDialog {

    /**
     * Root object given to the constructor. Bit 2 of its getFlags2 decides whether child bones are
     * listed or the object is edited on its own.
     */
    SceneObject sceneObject;
    /**
     * Receives every selection, restore, playback and pending-model request made from this dialog.
     */
    ModelRenderer renderer;
    /**
     * Kept only to be handed to ActionKitDialog when the attach button is pressed.
     */
    RecordHeader header;
    /**
     * Owner for the morph input and confirmation dialogs, so they open over the parent rather than
     * over this frame.
     */
    JDialog parentDialog;

    /**
     * groupList has one "#n" row per point of the chosen GroupModifier, morphList has one row per
     * value of the chosen point's KeyframeData, and actionList has one row per track entry of the
     * root's BasicRecord.
     */
    JList groupList, morphList, actionList;
    JButton playButton;
    /**
     * Both fields hold text that setMorphActionPerformed parses as floats. groupListValueChanged
     * reloads them from the selected keyframe, and refreshModifiers resets them to "1.0".
     */
    JTextField minField, maxField;
    /**
     * Set true before the constructor fills the lists and set false only after the bone list is
     * built. When the root lacks bit 2, it stays true for the life of the dialog, so the handlers
     * use sceneObject in place of getSelectedObject.
     */
    boolean initializing = false;
    /**
     * debugCheckBox is read each time playback starts. chunkEnabledCheckBox shows and changes the
     * enabled flag of the selected triangle chunk, and it is enabled only while such a chunk
     * exists.
     */
    JCheckBox debugCheckBox, chunkEnabledCheckBox;
    /**
     * Read-only text showing the material for the selected chunk, or the material's property lists
     * when it is not of the chunk kind.
     */
    JTextArea detailsArea;
    
    //animation modifiers
    JComboBox modifierCombo;
    /**
     * Holds one "Modifier #i" entry per GroupModifier item. The selected position i is the index
     * handed to ArchiveIndex.findInstance by every morph handler.
     */
    private DefaultComboBoxModel modifierModel;
    
    /**
     * Values for the mode argument of syncBoneSelection when write is true. modeHide writes
     * 253, modeShow writes 254, and any other value writes the selected shape index.
     */
    private static int modeHide = 0;
    static int modeShow = 1;
    static int modeSelected = 2;
    /**
     * Rows come from populateChunkInfo in the order of getTriangleChunks, so the selected index is
     * used directly as an index into that array.
     */
    JList chunkList;

    /**
     * Maps the boneList selection to its scene object by position. This depends on boneModel
     * having been filled from ModelUtil.getChildEntries in the same order. Returns null when the
     * object lacks bit 2 of getFlags2 or when nothing is selected.
     */
    final SceneObject getSelectedObject() {
        // Without bit 2 there is no child list, so no bone can be selected.
        if (sceneObject == null || (sceneObject.getFlags2() & 2) == 0) {
            return null;
        }
        
        int selectedIndex = boneList.getSelectedIndex();
        if (selectedIndex == -1) {
            return null;
        }
        
        // The list is fetched again on each call and walked in step with a counter. For example,
        // selecting row 2 returns the node from the third TreeMap.
        ArrayList<TreeMap> propertyLists = ModelUtil.getChildEntries(sceneObject);
        int i = -1;
        for (TreeMap p:propertyLists) {
            i++;
            // The value of each TreeMap's first entry is a TrackEntry, and its decoder is the
            // bone. The constructor uses the same extraction, which keeps list rows and objects
            // aligned.
            TrackEntry entry = (TrackEntry) p.firstEntry().getValue();
            SceneObject node = (SceneObject) entry.getDecoder();
            
            if (i == selectedIndex) {
                return node;
            }
        }
        
        return null;
    }
    
    /**
     * The UI is built first, then both control groups are disabled, and then the lists are filled
     * along one of two paths chosen by bit 2 of the root's getFlags2.
     */
    public ToolFrame(final JDialog parent, RecordHeader header, final SceneObject bo, final ModelRenderer rendererPtr, boolean loadAnimationTracks) {
        // Passing false makes the dialog non-modal, so the renderer window stays usable while the
        // dialog is open.
        super(parent, false);
        parentDialog = parent;
        sceneObject = bo;
        renderer = rendererPtr;
        this.header = header;
        
        initComponents();
        
        // Both groups start disabled, so nothing can be pressed before a list backs it. Later
        // steps turn on only the group that was actually filled.
        this.setMorphControlsEnabled(false);
        this.setBoneControlsEnabled(false);
        
        // The Action Player tab is shown first whichever path the constructor takes.
        mainTabs.setSelectedComponent(actionPanel);

        // Raised before any model is filled, because filling models can fire selection and combo
        // events whose handlers must then resolve against sceneObject.
        initializing = true;
        if (bo != null) {
            // Bit 2 clear means the root is edited as a single object. The bone controls stay
            // disabled, and initializing is left true for the handlers.
            if ((bo.getFlags2() & 2) == 0) {
                // The note asks the user to pick a bone first, which does not apply when there is
                // no bone list.
                noteLabel.setVisible(false);
                
                refreshModifiers(bo);
                populateChunkInfo(bo);
                return;
            }

            // Each TreeMap gives one bone row, in the order getSelectedObject later relies on.
            ArrayList<TreeMap> propertyLists = ModelUtil.getChildEntries(sceneObject);
            
            // A null list leaves the bone list empty, the controls disabled and initializing still
            // true.
            if (propertyLists == null) {
                return;
            }
            
            for (TreeMap p : propertyLists) {
                TrackEntry entry = (TrackEntry) p.firstEntry().getValue();
                SceneObject node = (SceneObject) entry.getDecoder();
                
                // Rows show getTrimmedName, but the selection is mapped back to objects by
                // position, not by this text.
                boneModel.addElement(node.getTrimmedName());
            }
            
            
            // Fills the action player from the root's BasicRecord. Its row order becomes the index
            // used by play and the event viewer.
            updateActionList(sceneObject);
            
            // set controls as enabled
            setBoneControlsEnabled(true);
                
            // From here on, every handler resolves its object through the bone list selection.
            initializing = false;
            
        }
    }

    /**
     * Turns every morph-tab control on or off together. refreshModifiers switches them off
     * whenever it resets the tab, and populateGroupList switches them on once a modifier's points
     * are listed.
     */
    private void setMorphControlsEnabled(boolean enabled) {
        modifierCombo.setEnabled(enabled);
        groupList.setEnabled(enabled);
        morphList.setEnabled(enabled);
        setElemButton.setEnabled(enabled);
        unsetElemButton.setEnabled(enabled);
        minField.setEnabled(enabled);
        maxField.setEnabled(enabled);
        setMorphButton.setEnabled(enabled);
    }
    
    /**
     * The action player controls are switched with the bone controls, because both depend on the
     * child-list path that only the constructor's bit-2 branch enables.
     */
    private void setBoneControlsEnabled(boolean enabled) {
        boneList.setEnabled(enabled);
        selectBoneButton.setEnabled(enabled);
        resetBoneButton.setEnabled(enabled);
        resetAllButton.setEnabled(enabled);
        cameraButton.setEnabled(enabled);
        debugCheckBox.setEnabled(enabled);
        attachKitButton.setEnabled(enabled);
        
        actionList.setEnabled(enabled);
        playButton.setEnabled(enabled);
        eventViewerButton.setEnabled(enabled);
    }
    
    /**
     * Lists one "#n" row per point of the GroupModifier found at position modifierIndex. The morph list
     * is always emptied, because its rows belong to the previously chosen group. When no modifier
     * is found, the controls keep their earlier enabled state.
     */
    final void populateGroupList(ArrayList properties, int modifierIndex) {
        // The group rows are cleared first. When findInstance returns null, the list stays empty
        // and the method stops before the morph rows are touched.
        groupModel.removeAllElements();
        
        GroupModifier groupMod = (GroupModifier) ArchiveIndex.findInstance(properties, GroupModifier.class, modifierIndex);
        if (groupMod == null) return;
        
        int i=0;
        for (Object o : groupMod.getPoints()) {
            // Rows are numbered from 0, so three points give "#0", "#1" and "#2", and the row
            // index equals the point index later read by groupListValueChanged.
            groupModel.addElement("#" + i++);
        }
        
        // The morph list is reset because its rows belonged to the previously chosen group.
        morphList.clearSelection();
        morphModel.removeAllElements();
        
        setMorphControlsEnabled(true);
    }

    /**
     * Resets the whole morph tab and then rebuilds the modifier combo for bo. A null bo or a bo
     * with no item nodes leaves the tab empty and disabled.
     */
    private void refreshModifiers(SceneObject bo) {
        affectedLabel.setText("");
        
        modifierModel.removeAllElements();
        groupModel.removeAllElements();
        morphModel.removeAllElements();
        
        // Default range shown until a group is chosen and groupListValueChanged loads the
        // keyframe's stored values.
        minField.setText("1.0");
        maxField.setText("1.0");
        
        setMorphControlsEnabled(false);

        if (bo == null) return;
        if (bo.getItemNodes() == null) { 
            return;
        }

        
        ArrayList properties = bo.getItemNodes();
        int animMods = 0;
        for (Object item : properties) {
            // The match uses class equality, so only items whose exact class is GroupModifier are
            // counted; subclasses are not.
            if (item.getClass().equals(GroupModifier.class)) {
                animMods++;
            }
        }
        if (animMods == 0) { 
            return; 
        }
        
        // For example, two modifiers give the rows "Modifier #0" and "Modifier #1", and the chosen
        // row i is passed on as the instance position.
        for(int i = 0; i < animMods; i++) {
            // Adding the first item to an empty DefaultComboBoxModel selects it, which makes the
            // JComboBox fire an action event and run modifierComboActionPerformed while the loop
            // is still running.
            modifierModel.addElement("Modifier #" + i);
        }
        
        // Fills the groups for modifier 0, which matches the entry the combo selected by itself
        // when the first row was added.
        populateGroupList(bo.getItemNodes(), 0);
    }

    /**
     * With write false, selects in shapeList the shape index stored for bo in the CompactBlock.
     * With write true, writes into that byte instead: 253, 254 or the selected shape index,
     * according to mode. The slot is found by locating bo's row n in the emitter's flag list and
     * asking SkinDeformer for the matching index. Any missing reference ends the call without a
     * change.
     */
    final void syncBoneSelection(SceneObject bo, boolean write, int mode) {
        // Each reference in the chain is checked in turn, and the first missing link ends the call
        // with nothing selected or written.
        if (bo.getGroupRef() == null) return;
        if (bo.getGroupRef().getDecoder() == null) return;
        
        TableEntry shapeRef = (TableEntry) bo.getGroupRef().getDecoder();
        if (shapeRef.getFlags() == null) {
            return;
        }
        
        // Rows of the bone's shape table. Their count is the upper bound for a shape index written
        // in the default mode.
        ArrayList eventList = shapeRef.getFlags().getFlags();

        if (sceneObject.getCameraRef2() == null) return;
        if (sceneObject.getCameraRef2().getDecoder() == null) return;
        // Its getVertices byte array holds one shape value per slot, and that array is both read
        // and written below.
        CompactBlock cb = (CompactBlock) sceneObject.getCameraRef2().getDecoder();
        
        if (sceneObject.getEmitterRef() == null) return;
        if (sceneObject.getEmitterRef().getDecoder() == null) return;
        
        TableEntry sg = (TableEntry) sceneObject.getEmitterRef().getDecoder();
        if (sg.getFlags() == null) { 
            return; 
        }
        
        ArrayList properties = sg.getFlags().getFlags();
        
        // Looks for bo among the emitter's rows by reference identity. The row position n, not the
        // object, is what SkinDeformer.findIndexOf turns into a byte slot.
        for(int n = 0; n < properties.size(); n++) {
            TreeMap data = (TreeMap) properties.get(n);
            TrackEntry entry = (TrackEntry) data.firstEntry().getValue();
            Object other = entry.getDecoder();

            
            if (other != bo) {
                continue;
            }
            
            // A slot that cannot be found, a missing array or an index past its end all leave the
            // loop without changing anything.
            Integer index = SkinDeformer.findIndexOf(cb, n);
            if (index == null) {
                break;
            }
            
            if (cb.getVertices() == null) {
                break;
            }
            
            if (cb.getVertices().length <= index) {
                break;
            }
            
            if (!write) {
                // Bytes are signed, so 253 and 254 read back as -3 and -2. Values written by hide
                // or show therefore leave the shape list without a selection.
                if (cb.getVertices()[index] >= 0) {
                    shapeList.setSelectedIndex(cb.getVertices()[index]);
                }
                return;
            }
            else {
                // In hide and show mode, the byte is written without looking at the shape list
                // selection.
                if (mode == modeHide) {
                    cb.getVertices()[index] = (byte) 253;
                    break;
                }                
                if (mode == modeShow) {
                    cb.getVertices()[index] = (byte) 254;
                    break;
                }
                // The selection must name an existing shape row. For example, four rows accept
                // indices 0 to 3, and anything else returns without a write.
                if (shapeList.getSelectedIndex() == -1 || shapeList.getSelectedIndex() >= eventList.size()) {
                    return;
                }

                // The selected row index itself becomes the stored shape value, the same value the
                // read branch selects again.
                cb.getVertices()[index] = (byte) (shapeList.getSelectedIndex());
                break;
            }
        }
        
        
    }

    /**
     * Returns the triangle chunk groups of the bone's geometry, or null as soon as the light
     * reference, its decoder, the MeshNode or its group array is missing.
     */
    static GeometryTriangleChunk[] getTriangleChunks(SceneObject bo) {
        if (bo.getLightRef2() == null) return null;
        if (bo.getLightRef2().getDecoder() == null) return null;
        // The guard above checks getLightRef2, while the data is taken from
        // ModelUtil.getGeometryDispatcher, so both must be present for chunks to be returned.
        MeshNode dec = (MeshNode) ModelUtil.getGeometryDispatcher(bo).getPropertyLists();
        if (dec == null) {
            return null;
        }
        if (dec.getGroups() == null) {
            return null;
        }
        
        return dec.getGroups();
    }
    
    /**
     * Appends rows to chunkModel and spritesModel without clearing them. boneListValueChanged
     * empties both models before calling it, and the constructor calls it only once, on empty
     * models.
     */
    final void populateChunkInfo(SceneObject bo) {
        // One counter numbers both lists. For example, two chunks and one sprite give "#1" and
        // "#2" in the chunk list and "#3" in the sprite list.
        int i = 0;
        
        GeometryTriangleChunk[] chunks = getTriangleChunks(bo);
        if (chunks != null) {
            for (GeometryTriangleChunk chunk : chunks) {
                chunkModel.addElement("#" + (++i) + " " + chunk.toString());
            }
        }
        
        
        // Sprites are the children of the same MeshNode that supplies the chunk groups, and the
        // same chain of null checks applies.
        Sprite[] sprites = null;
        if (bo.getLightRef2() != null) {
            if (bo.getLightRef2().getDecoder() != null) {
                MeshNode dec = (MeshNode) ModelUtil.getGeometryDispatcher(bo).getPropertyLists();
                if (dec != null) {
                    if (dec.getChildren() != null) {
                        sprites = dec.getChildren();
                    }
                }
            }
        }
        
        if (sprites != null) {
            for (Sprite sprite : sprites ) {
                spritesModel.addElement("#" + (++i) + " " + sprite.toString());
            }
        }
    }

    /**
     * Shows how many vertices the selected morph slot affects. The label is cleared first, so any
     * early return leaves it blank rather than showing a stale value.
     */
    final void updateAffectedVertices() {
        affectedLabel.setText("");
        if (modifierCombo.getSelectedIndex() == -1 || groupList.getSelectedIndex() == -1 || morphList.getSelectedIndex() == -1) {
            return;
        }
        if (!initializing && (getSelectedObject() == null)) {
            return;
        }
        
        // While initializing, the root is used, matching the constructor path where no bone list
        // exists.
        SceneObject gBo = initializing ? sceneObject : getSelectedObject();

        GroupModifier groupMod = (GroupModifier) ArchiveIndex.findInstance(gBo.getItemNodes(), GroupModifier.class, modifierCombo.getSelectedIndex());
        if (groupMod == null) return;

        if (groupMod.getPoints() == null) {
            return;
        }
        // The group row index is used both into the points list and into the children list, so it
        // is bounds-checked against both sizes.
        if (groupMod.getPoints().size() <= groupList.getSelectedIndex()) {
            return;
        }
        if (groupMod.getChildren() == null) {
            return;
        }
        if (groupMod.getChildren().size() <= groupList.getSelectedIndex()) {
            return;
        }
        

        // The value at the selected morph row is an index into the modifier's children. For
        // example, a value of 3 looks up children[3], while -1 marks an unset slot and leaves the
        // label empty.
        Integer index = (Integer) ((KeyframeData) groupMod.getPoints().get(groupList.getSelectedIndex())).getValues().get(morphList.getSelectedIndex());
        if (index.equals(-1)) {
            return;
        }
        // The holder found here supplies the number shown after "Affected vertices: ".
        IntListHolder holder = (IntListHolder) groupMod.getChildren().get(index);

        affectedLabel.setText("Affected vertices: " + holder.getIndex());
    }
    
    private JButton attachKitButton;
    private JButton showShapeButton;
    private JButton setShapeButton;
    private JButton hideShapeButton;
    private JSeparator separator;
    
    private JTabbedPane materialTabs;
        private JPanel materialPanel;
        private JLabel materialTitleLabel;
        private JPanel chunksPanel;
            private JLabel chunkLabel;
            private JScrollPane chunkScroll;
                /**
                 * Filled by populateChunkInfo and emptied by boneListValueChanged whenever the
                 * bone changes.
                 */
                DefaultListModel chunkModel;
            private JLabel materialDetailsLabel;
            private JScrollPane detailsScroll;

        private JPanel spritesPanel;
            private JScrollPane spritesScroll;
                private JList spritesList;
                    /**
                     * Filled after the chunk rows, with numbering that continues from the last
                     * chunk number.
                     */
                    DefaultListModel spritesModel;
            private JLabel spritesNoteLabel;

    private JTabbedPane mainTabs;
    
    private JLabel titleLabel;
    private JLabel noteLabel;
    
    private JButton resetBoneButton;
    private JButton selectBoneButton;
    private JButton resetAllButton;
    
    private JButton cameraButton;
    
    private JScrollPane boneScroll;
        /**
         * Row order must match ModelUtil.getChildEntries, because getSelectedObject maps rows to
         * objects by position.
         */
        private DefaultListModel boneModel;
        private JList boneList;
        
    private JPanel shapePanel;
        private JScrollPane shapeListScroll;
            /**
             * One row per entry of the bone's shape table, "null" for entries without a value. A
             * row index is what syncBoneSelection writes into the shape byte.
             */
            DefaultListModel shapeModel;
            private JList shapeList;
        private JLabel shapeTitleLabel;
        
    private JPanel actionPanel;
        private JLabel actionTitleLabel;
        private JButton eventViewerButton;
        private JScrollPane actionScroll;
            /**
             * Row i stands for entry i of the root's BasicRecord property list.
             */
            private DefaultListModel actionModel;
    
    private JPanel morphPanel;
        private JLabel morphTitleLabel;
        private JScrollPane groupScroll;
            /**
             * One "#n" row per point of the chosen GroupModifier.
             */
            private DefaultListModel groupModel;

        private JScrollPane morphScroll;
            /**
             * One row per KeyframeData value. setElem and unsetElem rewrite single rows so they
             * stay equal to the stored values.
             */
            DefaultListModel morphModel;
            private JLabel keysLabel;
        private JLabel affectedLabel;
    
    /**
     * Rebuilds the action rows from the BasicRecord behind getRefB. The list is cleared first, so
     * any missing link leaves it empty.
     */
    public final void updateActionList(SceneObject bo) {
        actionModel.clear();
        
        if (bo == null) {
            return;
        }
        
        if ((bo.getFlags2() & 2) == 0) {
            return;
        }
        
        if (bo.getRefB() == null) {
            return;
        }
        
        if (bo.getRefB().getDecoder() == null) {
            return;
        }
        
        BasicRecord rec = (BasicRecord) bo.getRefB().getDecoder();
        if (rec.getPropertyLists() == null) {
            return;
        }
        
        // Every entry gives exactly one row, so row positions keep matching the record's list even
        // where an entry cannot be described.
        for (TrackEntry trackEntry : (ArrayList<TrackEntry>) rec.getPropertyLists()) {
            // Placeholder text for a null entry or an entry whose decoder is null.
            String actionTitle = "0";
            
            if (trackEntry != null) {
                ExtendedRecord bde = (ExtendedRecord) trackEntry.getDecoder();
                if (bde != null) {
                    // The action key is shown in hex. The second value comes from getLoopStart.
                    actionTitle = String.format("Action Key: %x, Loop start elem: %d", bde.getTrackId(), bde.getLoopStart());
                }
            }
            
            // Added in every case, which keeps the row index equal to the list index used by
            // playActionPerformed and eventViewerActionPerformed.
            actionModel.addElement(actionTitle);
        }
    }
    
    private JButton setElemButton;
    private JButton unsetElemButton;
    private JButton setMorphButton;

    /**
     * Creates every component before wiring or laying any of them out, because the listeners and
     * GroupLayout groups below reference fields that must already exist. Tabs are added in the
     * order Bone Shape, Material Info, Action Player, Geometry Morph.
     */
    private void initComponents() {

        titleLabel = new JLabel();
        resetBoneButton = new JButton();
        selectBoneButton = new JButton();
        cameraButton = new JButton();
        resetAllButton = new JButton();
        boneScroll = new JScrollPane();
        boneModel = new DefaultListModel();
        boneList = new JList();
        mainTabs = new JTabbedPane();
        shapePanel = new JPanel();
        shapeListScroll = new JScrollPane();
        shapeModel = new DefaultListModel();
        shapeList = new JList();
        shapeTitleLabel = new JLabel();
        setShapeButton = new JButton();
        hideShapeButton = new JButton();
        showShapeButton = new JButton();
        
        materialPanel = new JPanel();
        materialTitleLabel = new JLabel();
        materialTabs = new JTabbedPane();
        
        chunksPanel = new JPanel();
        chunkLabel = new JLabel();
        chunkScroll = new JScrollPane();
        chunkModel = new DefaultListModel();
        chunkList = new JList();
        materialDetailsLabel = new JLabel();
        detailsScroll = new JScrollPane();
        detailsArea = new JTextArea();
        chunkEnabledCheckBox = new JCheckBox();

        spritesPanel = new JPanel();
        spritesScroll = new JScrollPane();
        spritesModel = new DefaultListModel();
        spritesList = new JList();
        spritesNoteLabel = new JLabel();
        
        actionPanel = new JPanel();
        actionScroll = new JScrollPane();
        actionModel = new DefaultListModel();
        actionList = new JList();
        playButton = new JButton();
        eventViewerButton = new JButton();
        actionTitleLabel = new JLabel();
        attachKitButton = new JButton();
        debugCheckBox = new JCheckBox();
        morphPanel = new JPanel();
        morphTitleLabel = new JLabel();
        groupScroll = new JScrollPane();
        groupModel = new DefaultListModel();
        groupList = new JList();
        morphScroll = new JScrollPane();
        morphModel = new DefaultListModel();
        morphList = new JList();
        setElemButton = new JButton();
        unsetElemButton = new JButton();
        minField = new JTextField();
        maxField = new JTextField();
        setMorphButton = new JButton();
        separator = new JSeparator();
        keysLabel = new JLabel();
        noteLabel = new JLabel();
        modifierModel = new DefaultComboBoxModel();
        modifierCombo = new JComboBox();
        affectedLabel = new JLabel();

        // The frame is handed to each listener object, which reaches the static handlers through
        // it.
        final ToolFrame self = this;

        // Disposing on close still runs the window listener, which restores the bones and clears
        // the renderer's selected model.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Renderer Controls");
        setResizable(false);
        addWindowListener(new ToolFrameWindowCloseAdapter(self));

        titleLabel.setFont(new Font("Tahoma", 1, 18));
        titleLabel.setText("Bone Selector");

        resetBoneButton.setText("Reset bone to default value");
        resetBoneButton.addActionListener(new ToolFrameResetBoneListener(self));
        
        selectBoneButton.setText("Select bone to manipulate");
        selectBoneButton.addActionListener(new ToolFrameSelectBoneListener(self));

        cameraButton.setText("Camera manipulation");
        cameraButton.addActionListener(new ToolFrameCameraListener(self));

        resetAllButton.setText("Reset all bones to default values");
        resetAllButton.addActionListener(new ToolFrameResetAllListener(self));

        boneList.setModel(boneModel);
        // Single selection keeps getSelectedIndex naming exactly one bone for getSelectedObject.
        boneList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // The mouse adapter handles double-click info, while the selection listener rebuilds the
        // tabs for the new bone.
        boneList.addMouseListener(new ToolFrameMouseClickAdapter(self));
        boneList.addListSelectionListener(new ToolFrameBoneSelectionListener(self));

        boneScroll.setViewportView(boneList);
        
        shapeList.setModel(shapeModel);
        shapeListScroll.setViewportView(shapeList);

        shapeTitleLabel.setFont(new Font("Tahoma", 1, 18));
        shapeTitleLabel.setText("Bone Shape");

        setShapeButton.setText("Set");
        setShapeButton.addActionListener(new ToolFrameSetShapeListener(self));
        
        hideShapeButton.setText("Hide");
        hideShapeButton.addActionListener(new ToolFrameHideShapeListener(self));
        
        showShapeButton.setText("Make visible (shape #0)");
        showShapeButton.addActionListener(new ToolFrameShowShapeListener(self));

        // Shape tab layout: the title, the shape list, then Set, Make visible and Hide on one row.
        GroupLayout layout = new GroupLayout(shapePanel);
        shapePanel.setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(shapeListScroll, GroupLayout.DEFAULT_SIZE, 444, Short.MAX_VALUE)
            .addGroup(layout.createSequentialGroup().addComponent(shapeTitleLabel).addGap(0, 0, Short.MAX_VALUE))
                                                        .addGroup(layout.createSequentialGroup().addComponent(setShapeButton, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
                                                    .addGap(18, 18, 18)
                                                    .addComponent(showShapeButton)
                                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                    .addComponent(hideShapeButton, GroupLayout.PREFERRED_SIZE, 91, GroupLayout.PREFERRED_SIZE)
            )).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap().addComponent(shapeTitleLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(shapeListScroll, GroupLayout.DEFAULT_SIZE, 200, Short.MAX_VALUE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(setShapeButton, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
            .addComponent(hideShapeButton, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE).addComponent(showShapeButton, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)).addGap(16, 16, 16)));

        mainTabs.addTab("Bone Shape", shapePanel);
        
        materialTitleLabel.setFont(new Font("Tahoma", 1, 18));
        materialTitleLabel.setText("Material Info");
        
        chunkLabel.setText("Triangle Chunk:");
        
        chunkList.setModel(chunkModel);
        chunkList.addListSelectionListener(new ToolFrameChunkSelectionListener(self));
        chunkScroll.setViewportView(chunkList);
        
        materialDetailsLabel.setText("Material details:");
        
        detailsArea.setEditable(false);
        detailsArea.setColumns(20);
        detailsArea.setLineWrap(true);
        detailsArea.setRows(5);
        detailsScroll.setViewportView(detailsArea);
        
        chunkEnabledCheckBox.setText("Selected triangle chunk rendering enabled");
        // Starts disabled. Only chunkListValueChanged enables it, and only once a valid chunk is
        // selected.
        chunkEnabledCheckBox.setEnabled(false);
        chunkEnabledCheckBox.addActionListener(new ToolFrameChunkEnabledListener(self));
        
        // Chunk tab layout: the chunk list above the material details text, with the enabled check
        // box beside the details label.
        GroupLayout layout2 = new GroupLayout(chunksPanel);
        chunksPanel.setLayout(layout2);
        layout2.setHorizontalGroup(layout2.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout2.createSequentialGroup().addContainerGap().addGroup(layout2.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(chunkScroll, GroupLayout.DEFAULT_SIZE, 419, Short.MAX_VALUE)
                                                        .addComponent(detailsScroll)
                                                        .addGroup(layout2.createSequentialGroup().addComponent(chunkLabel).addGap(0, 0, Short.MAX_VALUE))
                                                        .addGroup(layout2.createSequentialGroup().addComponent(materialDetailsLabel)
                                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                    .addComponent(chunkEnabledCheckBox)
            )).addContainerGap()));
        layout2.setVerticalGroup(layout2.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout2.createSequentialGroup().addContainerGap()
                                                        .addComponent(chunkLabel)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addComponent(chunkScroll, GroupLayout.PREFERRED_SIZE, 59, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout2.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(materialDetailsLabel)
                                                                .addComponent(chunkEnabledCheckBox)
            ).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(detailsScroll, GroupLayout.DEFAULT_SIZE, 85, Short.MAX_VALUE)
            .addContainerGap()));

        materialTabs.addTab("TriangleChunks", chunksPanel);
        
        spritesList.setModel(spritesModel);
        spritesScroll.setViewportView(spritesList);
        spritesNoteLabel.setText("<html>As far as I know, this is ununsed in game. SpriteCount is 0 everywhere.<br/>SpriteGenModifier creates sprites dynamically.</html>");
        
        GroupLayout layout3 = new GroupLayout(spritesPanel);
        spritesPanel.setLayout(layout3);
        layout3.setHorizontalGroup(layout3.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout3.createSequentialGroup().addContainerGap().addGroup(layout3.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(spritesScroll)
                                                                .addGroup(layout3.createSequentialGroup().addComponent(spritesNoteLabel, GroupLayout.PREFERRED_SIZE, 422, GroupLayout.PREFERRED_SIZE).addGap(0, 0, Short.MAX_VALUE)
            )).addContainerGap()));
        layout3.setVerticalGroup(layout3.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout3.createSequentialGroup().addContainerGap()
            .addComponent(spritesScroll, GroupLayout.PREFERRED_SIZE, 159, GroupLayout.PREFERRED_SIZE)
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(spritesNoteLabel, GroupLayout.PREFERRED_SIZE, 26, GroupLayout.PREFERRED_SIZE)
            .addContainerGap()));
        
        materialTabs.addTab("Sprites", spritesPanel);

        // Material tab layout: the title above the nested chunk and sprite tabs.
        GroupLayout layout4 = new GroupLayout(materialPanel);
        materialPanel.setLayout(layout4);
        layout4.setHorizontalGroup(layout4.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout4.createSequentialGroup().addContainerGap().addGroup(layout4.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(materialTabs)
                                                        .addGroup(layout4.createSequentialGroup().addComponent(materialTitleLabel).addGap(0, 0, Short.MAX_VALUE)
            )).addContainerGap()));
        layout4.setVerticalGroup(layout4.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout4.createSequentialGroup().addContainerGap()
            .addComponent(materialTitleLabel)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
            .addComponent(materialTabs, GroupLayout.PREFERRED_SIZE, 241, GroupLayout.PREFERRED_SIZE)
            .addGap(48, 48, 48)));
        
        mainTabs.addTab("Material Info", materialPanel);

        actionList.setModel(actionModel);
        // Single selection, because play and the event viewer use one row index.
        actionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        
        actionScroll.setViewportView(actionList);

        playButton.setText("Play");
        playButton.addActionListener(new ToolFramePlayListener(self));

        eventViewerButton.setText("EV");
        eventViewerButton.setToolTipText("Display selected action tracks in event viewer");
        eventViewerButton.addActionListener(new ToolFrameEventViewerListener(self));

        actionTitleLabel.setFont(new Font("Tahoma", 1, 18));
        actionTitleLabel.setText("Action Player");

        attachKitButton.setText("Attach Action Kit");
        attachKitButton.addActionListener(new ToolFrameAttachKitListener(self));
        
        debugCheckBox.setText("Animation Player debug (console)");

        // Action tab layout: title, debug box and attach button on one row, then the action list,
        // then Play and EV.
        GroupLayout layout5 = new GroupLayout(actionPanel);
        actionPanel.setLayout(layout5);
        layout5.setHorizontalGroup(
                layout5.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout5.createSequentialGroup().addContainerGap().addGroup(layout5.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(actionScroll)
                                                        .addGroup(layout5.createSequentialGroup().addComponent(actionTitleLabel)
                                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(debugCheckBox)
                    .addGap(18, 18, 18)
                    .addComponent(attachKitButton)
            )
                                                        .addGroup(layout5.createSequentialGroup().addComponent(playButton, GroupLayout.PREFERRED_SIZE, 365, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(eventViewerButton, GroupLayout.PREFERRED_SIZE, 73, GroupLayout.PREFERRED_SIZE)
                                                    )).addContainerGap()));
        layout5.setVerticalGroup(
                layout5.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                                                layout5.createSequentialGroup().addContainerGap().addGroup(layout5.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(actionTitleLabel)
                    .addComponent(debugCheckBox)
                    .addComponent(attachKitButton)
            )
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(actionScroll, GroupLayout.DEFAULT_SIZE, 188, Short.MAX_VALUE)
            .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addGroup(layout5.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(eventViewerButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                        .addComponent(playButton, GroupLayout.DEFAULT_SIZE, 38, Short.MAX_VALUE)
            ).addContainerGap()));

        mainTabs.addTab("Action Player", actionPanel);

        // JPanel.setEnabled does not reach child components, so the morph controls are switched
        // separately by setMorphControlsEnabled.
        morphPanel.setEnabled(false);

        morphTitleLabel.setFont(new Font("Tahoma", 1, 18));
        morphTitleLabel.setText("Geometry Morph");

        groupList.setModel(groupModel);
        groupList.addListSelectionListener(new ToolFrameGroupSelectionListener(self));
        
        groupScroll.setViewportView(groupList);

        morphList.setModel(morphModel);
        morphList.addListSelectionListener(new ToolFrameMorphSelectionListener(self));

        morphScroll.setViewportView(morphList);

        setElemButton.setText("Set elem");
        setElemButton.addActionListener(new ToolFrameSetElemListener(self));

        unsetElemButton.setText("Unset Elem");
        unsetElemButton.addActionListener(new ToolFrameUnsetElemListener(self));

        minField.setText("1.0");

        maxField.setText("1.0");

        setMorphButton.setFont(new Font("Tahoma", 1, 11));
        setMorphButton.setText("Set");
        setMorphButton.addActionListener(new ToolFrameSetMorphListener(self));

        keysLabel.setHorizontalAlignment(SwingConstants.CENTER);
        keysLabel.setText("F1 | F2");

        noteLabel.setText("Note: Select bone above at first. ");
        
        modifierCombo.setModel(modifierModel);
        // Fires on every selection change, including the automatic selection made when the first
        // modifier entry is added.
        modifierCombo.addActionListener(new ToolFrameModifierListener(self));

        // Morph tab layout: title, combo and note in a row, the group list, then the morph list
        // and affected label beside the elem buttons, range fields and Set button.
        GroupLayout layout6 = new GroupLayout(morphPanel);
        morphPanel.setLayout(layout6);
        layout6.setHorizontalGroup(layout6.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout6.createSequentialGroup().addContainerGap().addGroup(layout6.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(groupScroll)
                                                        .addGroup(layout6.createSequentialGroup().addComponent(morphTitleLabel)
                                                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(modifierCombo, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                    .addComponent(noteLabel)
            )
                                                        .addGroup(layout6.createSequentialGroup()
                                                .addGroup(layout6.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(morphScroll, GroupLayout.PREFERRED_SIZE, 243, GroupLayout.PREFERRED_SIZE)
                            .addComponent(affectedLabel, GroupLayout.PREFERRED_SIZE, 243, GroupLayout.PREFERRED_SIZE)
                    )
                    .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout6.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(setElemButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addComponent(unsetElemButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(layout6.createSequentialGroup().addComponent(minField, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(keysLabel, GroupLayout.DEFAULT_SIZE, 45, Short.MAX_VALUE)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(maxField, GroupLayout.PREFERRED_SIZE, 71, GroupLayout.PREFERRED_SIZE)
                            )
                            .addComponent(separator)
                            .addComponent(setMorphButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    ))).addContainerGap()));
        layout6.setVerticalGroup(
                layout6.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                                                layout6.createSequentialGroup().addContainerGap().addGroup(layout6.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(morphTitleLabel)
                    .addComponent(noteLabel)
                    .addComponent(modifierCombo, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
            ).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(
                                                        groupScroll, GroupLayout.PREFERRED_SIZE, 86, GroupLayout.PREFERRED_SIZE).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addGroup(layout6.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout6.createSequentialGroup().addComponent(morphScroll, GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(affectedLabel, GroupLayout.PREFERRED_SIZE, 21, GroupLayout.PREFERRED_SIZE)
                    )
                                                        .addGroup(layout6.createSequentialGroup().addComponent(setElemButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(unsetElemButton)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED).addComponent(separator, GroupLayout.PREFERRED_SIZE, 5, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                    .addGroup(layout6.createParallelGroup(GroupLayout.Alignment.BASELINE).addComponent(minField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                            .addComponent(maxField, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE).addComponent(keysLabel)
                    )
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(setMorphButton, GroupLayout.DEFAULT_SIZE, 47, Short.MAX_VALUE)
                                                    )).addContainerGap()));

        mainTabs.addTab("Geometry Morph", morphPanel);

        // Main layout: the title, the bone buttons beside the camera button, then the tabs, with
        // the bone list placed separately near the top.
        GroupLayout layout7 = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout7);
        layout7.setHorizontalGroup(layout7.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
                        layout7.createSequentialGroup().addContainerGap().addGroup(layout7.createParallelGroup(GroupLayout.Alignment.LEADING).addComponent(mainTabs)
                            .addGroup(layout7.createSequentialGroup().addGroup(layout7.createParallelGroup(GroupLayout.Alignment.TRAILING, false).addComponent(resetAllButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(selectBoneButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, 221, Short.MAX_VALUE)
                    .addComponent(resetBoneButton, GroupLayout.Alignment.LEADING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                                            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                            .addComponent(cameraButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(layout7.createSequentialGroup()
                                                    .addComponent(titleLabel)
                                                    .addGap(0, 0, Short.MAX_VALUE)
            )).addContainerGap()).addGroup(layout7.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout7.createSequentialGroup().addContainerGap().addComponent(boneScroll, GroupLayout.DEFAULT_SIZE, 469, Short.MAX_VALUE).addContainerGap())));
        layout7.setVerticalGroup(layout7.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout7.createSequentialGroup().addContainerGap().addComponent(titleLabel)
            .addGap(192, 192, 192).addGroup(layout7.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout7.createSequentialGroup()
                                                .addComponent(selectBoneButton)
            .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(resetBoneButton)
                                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                .addComponent(resetAllButton)
            ).addComponent(cameraButton, GroupLayout.PREFERRED_SIZE, 81, GroupLayout.PREFERRED_SIZE)).addGap(18, 18, 18).addComponent(mainTabs, GroupLayout.PREFERRED_SIZE, 319, GroupLayout.PREFERRED_SIZE)
            .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        ).addGroup(layout7.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(layout7.createSequentialGroup().addGap(49, 49, 49).addComponent(boneScroll, GroupLayout.PREFERRED_SIZE, 168, GroupLayout.PREFERRED_SIZE)
            .addContainerGap(437, Short.MAX_VALUE))));
        
        // Sizes the non-resizable dialog to the preferred sizes set in the layouts above.
        this.pack();
    }
    
    static void formWindowClosing(ToolFrame frame, WindowEvent event) {
        // Closing restores all bones and clears the selected model, so bone changes made through
        // this dialog are reset.
        frame.renderer.restoreAllBones();
        frame.renderer.setSelectedModel(null);
    }

    static void resetBoneActionPerformed(ToolFrame frame, ActionEvent event) {
        // A null selection is passed on unchanged, so restoreBone must cope with it when no bone
        // is selected.
        frame.renderer.restoreBone(frame.getSelectedObject());
    }

    static void selectBoneActionPerformed(ToolFrame frame, ActionEvent event) {
        // Hands a bone to the renderer only when one is selected, so an empty selection leaves the
        // renderer's current model as it is.
        SceneObject selected = frame.getSelectedObject();
        if (selected != null) {
            frame.renderer.setSelectedModel(selected);
        }
    }

    static void cameraActionPerformed(ToolFrame frame, ActionEvent event) {
        // Clears the renderer's selected model, the same call the close handler makes.
        frame.renderer.setSelectedModel(null);
    }

    static void resetAllActionPerformed(ToolFrame frame, ActionEvent event) {
        frame.renderer.restoreAllBones();
    }

    static void boneListMouseClicked(ToolFrame frame, MouseEvent event) {
        // Only a double click that no other handler consumed is acted on, and the event is
        // consumed before the dialog opens.
        if (event.getClickCount() != 2 || event.isConsumed()) {
            return;
        }
        event.consume();
        
        SceneObject selected = frame.getSelectedObject();
        if (selected == null) {
            return;
        }
        
        // The description is shown as wrapped, read-only text in a scroll pane of 500 by 200
        // pixels.
        StringBuilder info = ModelUtil.describe(selected, null);
        JTextArea area = new JTextArea(info.toString());
        JScrollPane pane = new JScrollPane(area);
        area.setLineWrap(true);
        area.setWrapStyleWord(true);
        area.setEditable(false);
        pane.setPreferredSize(new Dimension(500, 200));
        JOptionPane.showMessageDialog(null, pane, "Information", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * Runs on every selection change. refreshModifiers and the clearing of three models come
     * first, so a deselected bone leaves every bone-dependent list empty.
     */
    static void boneListValueChanged(ToolFrame frame, ListSelectionEvent event) {
        SceneObject selected = frame.getSelectedObject();
        frame.refreshModifiers(selected);
        frame.shapeModel.removeAllElements();
        frame.chunkModel.removeAllElements();
        frame.spritesModel.removeAllElements();
        if (selected == null) {
            return;
        }
        // Refills the chunk and sprite lists that were just emptied.
        frame.populateChunkInfo(selected);
        
        if (selected.getGroupRef() == null || selected.getGroupRef().getDecoder() == null) {
            return;
        }
        TableEntry group = (TableEntry) selected.getGroupRef().getDecoder();
        if (group.getFlags() == null) {
            return;
        }
        
        // Each table row gives one shape row, keeping row positions equal to the table indices
        // that syncBoneSelection checks against.
        for (Object row : group.getFlags().getFlags()) {
            TreeMap data = (TreeMap) row;
            // A row with no value still gets a "null" entry, so later rows keep their positions.
            if (data.firstEntry().getValue() == null) {
                frame.shapeModel.addElement("null");
                continue;
            }
            frame.shapeModel.addElement(((TrackEntry) data.firstEntry().getValue()).getDecoder().toString());
        }
        
        // Runs last, because it selects a row in shapeList and needs the rows above to exist.
        frame.syncBoneSelection(selected, false, modeSelected);
    }

    /**
     * Writes the selected shape index into the bone's byte slot, then passes the root, not the
     * bone, to setPendingModel.
     */
    static void setShapeActionPerformed(ToolFrame frame, ActionEvent event) {
        if (frame.getSelectedObject() != null) {
            frame.syncBoneSelection(frame.getSelectedObject(), true, modeSelected);
            frame.renderer.setPendingModel(frame.sceneObject);
        }
    }

    /**
     * Passes modeHide, which writes 253.
     */
    static void hideShapeActionPerformed(ToolFrame frame, ActionEvent event) {
        if (frame.getSelectedObject() != null) {
            frame.syncBoneSelection(frame.getSelectedObject(), true, modeHide);
            frame.renderer.setPendingModel(frame.sceneObject);
        }
    }

    /**
     * Passes modeShow, which writes 254.
     */
    static void showShapeActionPerformed(ToolFrame frame, ActionEvent event) {
        if (frame.getSelectedObject() != null) {
            frame.syncBoneSelection(frame.getSelectedObject(), true, modeShow);
            frame.renderer.setPendingModel(frame.sceneObject);
        }
    }

    /**
     * Resets the details text and the check box first, so leaving an invalid selection shows
     * nothing stale.
     */
    static void chunkListValueChanged(ToolFrame frame, ListSelectionEvent event) {
        frame.detailsArea.setText("");
        frame.chunkEnabledCheckBox.setEnabled(false);
        frame.chunkEnabledCheckBox.setSelected(false);
        
        if (!frame.initializing && frame.getSelectedObject() == null) {
            return;
        }
        
        SceneObject gBo = frame.initializing ? frame.sceneObject : frame.getSelectedObject();
        if (gBo == null || frame.chunkList.getSelectedIndex() == -1 || gBo.getGeometryRef() == null || gBo.getGeometryRef().getDecoder() == null) {
            return;
        }
        
        TypeDispatcher material = (TypeDispatcher) gBo.getGeometryRef().getDecoder();
        // Any flag value other than 4 shows the dispatcher's property lists as text and stops,
        // with the check box left disabled.
        if (material.getFlags().intValue() != 4) {
            if (material.getPropertyLists() != null) {
                frame.detailsArea.setText(material.getPropertyLists().toString());
            }
            return;
        }
        
        GeometryTriangleChunk[] chunks = getTriangleChunks(gBo);
        // The selected row must lie inside the chunk array and name a non-null chunk before the
        // check box is enabled.
        if (chunks == null || chunks.length <= frame.chunkList.getSelectedIndex() || chunks[frame.chunkList.getSelectedIndex()] == null) {
            return;
        }
        
        frame.chunkEnabledCheckBox.setEnabled(true);
        frame.chunkEnabledCheckBox.setSelected(chunks[frame.chunkList.getSelectedIndex()].isEnabled());
        // The chunk's material number is an index into the material's refs, checked just below.
        Integer materialId = chunks[frame.chunkList.getSelectedIndex()].getMaterialNum();
        
        if (material.getPropertyLists() == null || ((ChunkRefs) material.getPropertyLists()).getRefs() == null) {
            return;
        }
        ChunkRefs materials = (ChunkRefs) material.getPropertyLists();
        
        // an out-of-range id falls back to the last material
        TrackEntry entry;
        // An id past the end falls back to the last ref. For example, with three refs and id 5,
        // refs[2] is shown with "Overflowed material ID".
        if (materials.getRefs().length > materialId.intValue()) {
            entry = materials.getRefs()[materialId.intValue()];
            frame.detailsArea.setText("Normal material ID");
        } else {
            entry = materials.getRefs()[materials.getRefs().length - 1];
            frame.detailsArea.setText("Overflowed material ID");
        }
        
        if (entry != null && entry.getDecoder() != null && ((TypeDispatcher) entry.getDecoder()).getPropertyLists() != null) {
            TypeDispatcher entryMaterial = (TypeDispatcher) entry.getDecoder();
            // Appends that material's property lists below the normal or overflowed line.
            frame.detailsArea.setText(frame.detailsArea.getText() + System.lineSeparator() + entryMaterial.getPropertyLists().toString());
        }
    }

    static void chunkEnabledActionPerformed(ToolFrame frame, ActionEvent event) {
        // Uses the same root-or-selection choice as the other handlers, and the result goes
        // straight to getTriangleChunks.
        SceneObject gBo = frame.initializing ? frame.sceneObject : frame.getSelectedObject();
        
        GeometryTriangleChunk[] chunks = getTriangleChunks(gBo);
        // Writes the check box state only when the selected row names an existing chunk.
        if (chunks != null && chunks.length > frame.chunkList.getSelectedIndex() && chunks[frame.chunkList.getSelectedIndex()] != null) {
            chunks[frame.chunkList.getSelectedIndex()].setEnabled(frame.chunkEnabledCheckBox.isSelected());
        }
    }

    static void playActionPerformed(ToolFrame frame, ActionEvent event) {
        // The button works as a toggle. A running animation is stopped and every bone is restored,
        // whatever row is selected.
        if (frame.renderer.isAnimationRunning()) {
            frame.playButton.setText("Play");
            frame.renderer.setPlaying(false);
            frame.renderer.restoreAllBones();
            return;
        }
        
        // Playback starts only with an action row selected. The debug flag is passed before the
        // row index is handed over as the pending frame.
        if (frame.actionList.getSelectedIndex() != -1) {
            frame.playButton.setText("Stop");
            frame.renderer.setDebug(frame.debugCheckBox.isSelected());
            frame.renderer.setPendingFrame(frame.actionList.getSelectedIndex());
        }
    }

    /**
     * Resolves the selected action again from the same BasicRecord list that updateActionList
     * used, so the row index picks the same entry.
     */
    static void eventViewerActionPerformed(ToolFrame frame, ActionEvent event) {
        if (frame.actionList.getSelectedIndex() == -1) {
            return;
        }
        
        SceneObject bo = frame.sceneObject;
        int selectedIndex = frame.actionList.getSelectedIndex();
        
        ExtendedRecord action = null;
        // Repeats the checks of updateActionList. A row shown as "0" has no decoder, so no action
        // is found and nothing opens.
        if (bo != null && (bo.getFlags2() & 2) != 0 && bo.getRefB() != null && bo.getRefB().getDecoder() != null) {
            BasicRecord rec = (BasicRecord) bo.getRefB().getDecoder();
            if (rec.getPropertyLists() != null && rec.getPropertyLists().size() > selectedIndex) {
                TrackEntry trackEntry = (TrackEntry) rec.getPropertyLists().get(selectedIndex);
                if (trackEntry != null && trackEntry.getDecoder() != null) {
                    action = (ExtendedRecord) trackEntry.getDecoder();
                }
            }
        }
        
        if (action == null || action.getEventsRefs() == null) {
            return;
        }
        
        // The prompt states the valid range. For example, five event refs give "0-4".
        String input = JOptionPane.showInputDialog(frame, "Please input, which elem should we display. (Valid range: 0-" + (action.getEventsRefs().size() - 1) + ")");
        if (input == null) {
            return;
        }
        
        int elem;
        try {
            // Non-numeric input, cancel and out-of-range numbers all return without opening a
            // viewer.
            elem = Integer.parseInt(input);
        } catch (NumberFormatException ex) {
            return;
        }
        if (elem < 0 || elem >= action.getEventsRefs().size()) {
            return;
        }
        
        SpectrumDecoder element = null;
        if (action.getEventsRefs() != null && action.getEventsRefs().size() > elem) {
            TrackEntry elemEntry = (TrackEntry) action.getEventsRefs().get(elem);
            if (elemEntry != null && elemEntry.getDecoder() != null) {
                element = (SpectrumDecoder) elemEntry.getDecoder();
            }
        }
        
        if (element != null) {
            // Opens a modal viewer on the chosen element's flags, titled with the root's trimmed
            // name.
            EventViewerDialog viewer = new EventViewerDialog(frame, true, element.getFlags(), frame.sceneObject.getTrimmedName());
            viewer.setVisible(true);
        }
    }

    static void attachKitActionPerformed(ToolFrame frame, ActionEvent event) {
        // Modal, so the dialog blocks here until the kit dialog is closed.
        ActionKitDialog dialog = new ActionKitDialog(frame, true, frame.header, frame.renderer);
        dialog.setVisible(true);
    }

    /**
     * Lists the values of the chosen point's KeyframeData as morph rows and loads its range into
     * the min and max fields.
     */
    static void groupListValueChanged(ToolFrame frame, ListSelectionEvent event) {
        if (frame.modifierCombo.getSelectedIndex() == -1 || frame.groupList.getSelectedIndex() == -1) {
            return;
        }
        if (!frame.initializing && frame.getSelectedObject() == null) {
            return;
        }
        
        SceneObject gBo = frame.initializing ? frame.sceneObject : frame.getSelectedObject();
        
        // Cleared before the lookup, so a failed lookup leaves no rows from the previous group.
        frame.morphModel.clear();
        
        GroupModifier groupMod = (GroupModifier) ArchiveIndex.findInstance(gBo.getItemNodes(), GroupModifier.class, frame.modifierCombo.getSelectedIndex());
        if (groupMod == null) return;
        
        if (groupMod.getPoints() == null || groupMod.getPoints().size() <= frame.groupList.getSelectedIndex()) {
            return;
        }
        
        KeyframeData keyframe = (KeyframeData) groupMod.getPoints().get(frame.groupList.getSelectedIndex());
        if (keyframe.getValues() == null) {
            return;
        }
        
        for (Object value : keyframe.getValues()) {
            frame.morphModel.addElement(String.valueOf(value));
        }
        frame.minField.setText(String.valueOf(keyframe.getMinValue()));
        frame.maxField.setText(String.valueOf(keyframe.getMaxValue()));
    }

    static void morphListValueChanged(ToolFrame frame, ListSelectionEvent event) {
        // Changing the morph row only refreshes the affected-vertices label.
        frame.updateAffectedVertices();
    }

    /**
     * Assigns a morph shape to a slot whose value is -1. Occupied slots must first be cleared with
     * unset.
     */
    static void setElemActionPerformed(ToolFrame frame, ActionEvent event) {
        if (frame.modifierCombo.getSelectedIndex() == -1 || frame.groupList.getSelectedIndex() == -1 || frame.morphList.getSelectedIndex() == -1) {
            return;
        }
        if (!frame.initializing && frame.getSelectedObject() == null) {
            return;
        }
        
        SceneObject gBo = frame.initializing ? frame.sceneObject : frame.getSelectedObject();
        
        GroupModifier groupMod = (GroupModifier) ArchiveIndex.findInstance(gBo.getItemNodes(), GroupModifier.class, frame.modifierCombo.getSelectedIndex());
        if (groupMod == null) return;
        
        if (groupMod.getPoints() == null || groupMod.getPoints().size() <= frame.groupList.getSelectedIndex()
                || groupMod.getChildren() == null || groupMod.getChildren().size() <= frame.groupList.getSelectedIndex()) {
            return;
        }
        
        KeyframeData keyframe = (KeyframeData) groupMod.getPoints().get(frame.groupList.getSelectedIndex());
        IntListHolder holder = (IntListHolder) groupMod.getChildren().get(frame.groupList.getSelectedIndex());
        
        // only unset elements (-1) can get a morph shape
        if (keyframe.getValues().get(frame.morphList.getSelectedIndex()) == null
                || !((Integer) keyframe.getValues().get(frame.morphList.getSelectedIndex())).equals(-1)) {
            return;
        }
        
        // The range is taken from the children count. For example, four children give "0-3".
        String input = JOptionPane.showInputDialog(frame.parentDialog, "Please select morph shape to add! (Valid range: 0-" + (groupMod.getChildren().size() - 1) + ")", "Set morph shape", JOptionPane.PLAIN_MESSAGE);
        int shape;
        try {
            // Cancel and blank input return without a change. Any parse exception is caught below
            // and also ends the call.
            if (input == null || input.trim().equals("")) {
                return;
            }
            shape = Integer.parseInt(input);
        } catch (Exception ex) {
            return;
        }
        
        if (holder == null) {
            return;
        }
        // Only an existing child index is accepted, the same range shown in the prompt.
        if (shape < 0 || shape >= groupMod.getChildren().size()) {
            return;
        }
        
        // The stored value, the visible row and the affected-vertices label are updated together,
        // so they stay in agreement.
        keyframe.getValues().set(frame.morphList.getSelectedIndex(), shape);
        frame.morphModel.setElementAt(String.valueOf(shape), frame.morphList.getSelectedIndex());
        frame.updateAffectedVertices();
    }

    /**
     * Clears a slot back to -1 after confirmation. An unset or null slot makes no change and shows
     * no dialog.
     */
    static void unsetElemActionPerformed(ToolFrame frame, ActionEvent event) {
        if (frame.modifierCombo.getSelectedIndex() == -1 || frame.groupList.getSelectedIndex() == -1 || frame.morphList.getSelectedIndex() == -1) {
            return;
        }
        if (!frame.initializing && frame.getSelectedObject() == null) {
            return;
        }
        
        SceneObject gBo = frame.initializing ? frame.sceneObject : frame.getSelectedObject();
        
        GroupModifier groupMod = (GroupModifier) ArchiveIndex.findInstance(gBo.getItemNodes(), GroupModifier.class, frame.modifierCombo.getSelectedIndex());
        if (groupMod == null) return;
        
        if (groupMod.getPoints() == null || groupMod.getPoints().size() <= frame.groupList.getSelectedIndex()) {
            return;
        }
        
        KeyframeData keyframe = (KeyframeData) groupMod.getPoints().get(frame.groupList.getSelectedIndex());
        // The confirm dialog is the last test, so it appears only for a slot that holds a real
        // shape.
        if (keyframe.getValues().get(frame.morphList.getSelectedIndex()) != null
                && !((Integer) keyframe.getValues().get(frame.morphList.getSelectedIndex())).equals(-1)
                && JOptionPane.showConfirmDialog(frame.parentDialog, "Are you sure?", "Question", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            keyframe.getValues().set(frame.morphList.getSelectedIndex(), -1);
            frame.morphModel.setElementAt("-1", frame.morphList.getSelectedIndex());
            frame.updateAffectedVertices();
        }
    }

    /**
     * Writes the min and max fields into the chosen point's KeyframeData. It needs a group
     * selection but not a morph row.
     */
    static void setMorphActionPerformed(ToolFrame frame, ActionEvent event) {
        if (frame.modifierCombo.getSelectedIndex() == -1 || frame.groupList.getSelectedIndex() == -1) {
            return;
        }
        if (!frame.initializing && frame.getSelectedObject() == null) {
            return;
        }
        
        SceneObject gBo = frame.initializing ? frame.sceneObject : frame.getSelectedObject();
        
        GroupModifier groupMod = (GroupModifier) ArchiveIndex.findInstance(gBo.getItemNodes(), GroupModifier.class, frame.modifierCombo.getSelectedIndex());
        if (groupMod == null) return;
        
        if (groupMod.getPoints() == null || groupMod.getPoints().size() <= frame.groupList.getSelectedIndex()) {
            return;
        }
        
        KeyframeData keyframe = (KeyframeData) groupMod.getPoints().get(frame.groupList.getSelectedIndex());
        try {
            // Both values are parsed before either is stored, so a bad max also leaves min
            // unchanged.
            Float min = Float.parseFloat(frame.minField.getText());
            Float max = Float.parseFloat(frame.maxField.getText());
            keyframe.setMinValue(min);
            keyframe.setMaxValue(max);
        } catch (Exception ex) {
            // restore the stored values on invalid input
            frame.minField.setText(String.valueOf(keyframe.getMinValue()));
            frame.maxField.setText(String.valueOf(keyframe.getMaxValue()));
        }
    }

    static void modifierComboActionPerformed(ToolFrame frame, ActionEvent event) {
        // During initializing, the groups come from the root's item nodes. This is also the path
        // taken when the first modifier entry is added inside refreshModifiers.
        if (frame.initializing && frame.sceneObject.getItemNodes() != null) {
            frame.populateGroupList(frame.sceneObject.getItemNodes(), frame.modifierCombo.getSelectedIndex());
            return;
        }
        
        // Otherwise a bone and a modifier must both be selected. Clearing the combo model selects
        // nothing, so no refill happens then.
        if (frame.getSelectedObject() != null && frame.modifierCombo.getSelectedIndex() != -1) {
            frame.populateGroupList(frame.getSelectedObject().getItemNodes(), frame.modifierCombo.getSelectedIndex());
        }
    }
    
}
