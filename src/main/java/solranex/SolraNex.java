/*
 * Builds the main window, which opens a BIG archive from one or more part files and shows its
 * entries in a table with four columns: index, hex id, offset and type. It also sorts the entries
 * into texture, world and sound lists using the type code from TrackLoader.classifyTrack. Entries
 * open through openEntry, which is reached by a table double-click, Enter, the Open button or a
 * double-click in the world or sound lists. The static handlers take the frame as their first
 * argument and work on its shared fields: parts, archive, skipList and textureBankId. A world uses
 * the skip list and texture bank chosen before it is opened, and Reload re-reads the last part
 * files that opened successfully.
 */
package solranex;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComponent;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.table.DefaultTableModel;

import Common.Log;
import anim.track.TrackLoader;
import archive.big.ArchiveIndex;
import archive.big.BigArchive;
import archive.big.IdList;
import archive.big.IntegerFile;
import archive.big.KeyOffset;
import archive.big.ResourceIndex;

/**
 * The main window: opens a BIG archive of one or several part files, lists its entries and opens
 * worlds in the world browser and sound banks in the sound browser.
 */
public final class SolraNex extends MainFrame {
    /**
     * The part files of the open archive, in name order; Reload opens them again.
     */
    File[] parts;
    /**
     * Null until the first successful openArchive; openEntry, openSelected and
     * exportActionPerformed do nothing while it is null.
     */
    BigArchive archive;
    /**
     * The ids that TrackLoader.processAll skips, for the tracks opened after it was loaded.
     */
    IntegerFile skipList;
    /**
     * The texture bank that the next world is opened with, or null.
     */
    Integer textureBankId;
    /**
     * Rows are added in archive index order, so a selected row number is also the entry index that
     * openSelected and exportEntry pass to the archive.
     */
    NonEditableTable entryTable;
    DefaultTableModel tableModel;
    /**
     * The three list models hold ids as 8-digit upper-case hex strings, which the click handlers
     * parse back with Integer.parseUnsignedInt.
     */
    DefaultListModel textureModel = new DefaultListModel();
    DefaultListModel worldModel = new DefaultListModel();
    DefaultListModel soundModel = new DefaultListModel();
    JList textureList;
    JList worldList;
    JList soundList;
    /**
     * Reports the result of opening, decoding, exporting, loading a skip list and opening or
     * closing a log.
     */
    JLabel statusLabel;
    /**
     * The three Log menu items start from Log's current flags, and their change listeners write
     * each new state back to Log.
     */
    JCheckBoxMenuItem verboseItem;
    JCheckBoxMenuItem debugItem;
    JCheckBoxMenuItem warningsItem;

    /**
     * main calls this on the event dispatch thread, so all components are built there.
     */
    public SolraNex() {
        initComponents();
    }

    private void initComponents() {
        JMenuBar menuBar = new JMenuBar();
        JMenu fileMenu = new JMenu("File");
        JMenuItem openItem = new JMenuItem("Open...");
        JMenuItem reloadItem = new JMenuItem("Reload");
        JMenuItem skipItem = new JMenuItem("Load skip list...");
        JMenuItem exportItem = new JMenuItem("Export entry...");
        JMenuItem exitItem = new JMenuItem("Exit");
        JMenu logMenu = new JMenu("Log");
        JMenuItem logFileItem = new JMenuItem("Log to file...");
        JScrollPane tableScroll = new JScrollPane();
        JScrollPane textureScroll = new JScrollPane();
        JScrollPane worldScroll = new JScrollPane();
        JScrollPane soundScroll = new JScrollPane();
        JLabel textureLabel = new JLabel("Texture banks");
        JLabel worldLabel = new JLabel("Worlds");
        JLabel soundLabel = new JLabel("Sound banks");
        JButton openButton = new JButton("Open");
        this.verboseItem = new JCheckBoxMenuItem("Verbose", Log.isVerbose());
        this.debugItem = new JCheckBoxMenuItem("Debug", Log.getDebugFlag());
        this.warningsItem = new JCheckBoxMenuItem("Warnings", Log.isWarnEnabled());
        this.entryTable = new NonEditableTable(this);
        this.tableModel = new DefaultTableModel(new Object[]{"Index", "Id", "Offset", "Type"}, 0);
        this.textureList = new JList(this.textureModel);
        this.worldList = new JList(this.worldModel);
        this.soundList = new JList(this.soundModel);
        this.statusLabel = new JLabel("No archive open.");

        // Closing the window ends the program through the default close operation rather than
        // through the Exit item's handler.
        setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
        setTitle("SolraNex " + Log.getVersion());
        openItem.addActionListener(new ToolOpenActionListener(this));
        reloadItem.addActionListener(new ToolRefreshActionListener(this));
        skipItem.addActionListener(new ToolSkipListActionListener(this));
        exportItem.addActionListener(new ToolExportActionListener(this));
        exitItem.addActionListener(new MainFrameActionListener(this));
        this.verboseItem.addChangeListener(new ToolChangeListener(this));
        this.debugItem.addChangeListener(new ToolDebugChangeListener(this));
        this.warningsItem.addChangeListener(new ToolWarningsChangeListener(this));
        logFileItem.addActionListener(new ToolCommandListener(this));
        fileMenu.add(openItem);
        fileMenu.add(reloadItem);
        fileMenu.add(skipItem);
        fileMenu.add(exportItem);
        fileMenu.addSeparator();
        fileMenu.add(exitItem);
        logMenu.add(this.verboseItem);
        logMenu.add(this.debugItem);
        logMenu.add(this.warningsItem);
        logMenu.add(logFileItem);
        menuBar.add(fileMenu);
        menuBar.add(logMenu);
        setJMenuBar(menuBar);

        this.entryTable.setModel(this.tableModel);
        this.entryTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        this.entryTable.addMouseListener(new ToolMouseListener(this));
        this.entryTable.addKeyListener(new ToolKeyListener(this));
        // JTable binds Enter in this input map to moving to the next row; mapping it to none keeps
        // the selection in place. Without this, the selection would move before the key is
        // released and entryTableKeyReleased would open the following entry.
        this.entryTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "none");
        tableScroll.setViewportView(this.entryTable);
        this.textureList.addMouseListener(new ToolSelectMouseListener(this));
        this.worldList.addMouseListener(new ToolClickListener(this));
        this.soundList.addMouseListener(new ToolSoundListMouseListener(this));
        textureScroll.setViewportView(this.textureList);
        worldScroll.setViewportView(this.worldList);
        soundScroll.setViewportView(this.soundList);
        openButton.addActionListener(new ToolActionListener(this));

        // The table fills the left side and grows with the window, the three labelled lists stack
        // on the right, and the status line and Open button share a baseline along the bottom.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addComponent(tableScroll, GroupLayout.DEFAULT_SIZE, 420, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(textureLabel).addComponent(textureScroll, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE).addComponent(worldLabel).addComponent(worldScroll, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE).addComponent(soundLabel).addComponent(soundScroll, GroupLayout.DEFAULT_SIZE, 160, Short.MAX_VALUE))).addGroup(layout.createSequentialGroup().addComponent(this.statusLabel, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addComponent(openButton))).addContainerGap()));
        layout.setVerticalGroup(layout.createParallelGroup(Alignment.LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(Alignment.LEADING).addComponent(tableScroll, GroupLayout.DEFAULT_SIZE, 400, Short.MAX_VALUE).addGroup(layout.createSequentialGroup().addComponent(textureLabel).addComponent(textureScroll, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addComponent(worldLabel).addComponent(worldScroll, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE).addPreferredGap(ComponentPlacement.RELATED).addComponent(soundLabel).addComponent(soundScroll, GroupLayout.DEFAULT_SIZE, 100, Short.MAX_VALUE))).addPreferredGap(ComponentPlacement.RELATED).addGroup(layout.createParallelGroup(Alignment.BASELINE).addComponent(this.statusLabel).addComponent(openButton)).addContainerGap()));
        // Sizes the frame from the preferred sizes given above, for example 420 by 400 for the
        // table.
        pack();
    }

    /**
     * Opens the given part files as one archive and fills the table and the lists. Returns false,
     * after saying so, when the archive does not open.
     */
    final boolean openArchive(File[] files) {
        // The new archive is built before any state changes, so a failed open leaves the current
        // archive, table and lists untouched.
        BigArchive opened = new BigArchive(files);
        if (!opened.isOpen()) {
            JOptionPane.showMessageDialog(this, "Cannot open " + files[0].getName() + " as a BIG archive.", "Open", JOptionPane.ERROR_MESSAGE);
            return false;
        }
        // Stored only on success, so Reload always reopens the last set of part files that opened.
        this.parts = files;
        // The old archive's files are closed after the new one has opened, so on Reload both sets
        // are briefly open at once.
        if (this.archive != null) {
            this.archive.closeFiles();
        }
        this.archive = opened;
        // A chosen texture bank id belongs to the previous archive, so the next world opens
        // without one until a bank is picked again.
        this.textureBankId = null;
        this.tableModel.setRowCount(0);
        this.textureModel.clear();
        this.worldModel.clear();
        this.soundModel.clear();
        ArchiveIndex index = opened.getFileTable();
        for (int i = 0; i < index.getEntryCount(); i++) {
            KeyOffset entry = index.getEntry(i);
            int id = entry.getId();
            // For example, id 26 is shown as 0000001A, and the same string goes into whichever
            // list its type selects.
            int type = TrackLoader.classifyTrack(id);
            String hex = String.format("%08X", id);
            this.tableModel.addRow(new Object[]{i, hex, entry.getOffset(), type});
            // Type 2 goes to texture banks, 1 to worlds and 3 or 4 to sound banks; entries of any
            // other type appear only in the table.
            if (type == 2) {
                this.textureModel.addElement(hex);
            } else if (type == 1) {
                this.worldModel.addElement(hex);
            } else if (type == 3 || type == 4) {
                this.soundModel.addElement(hex);
            }
        }
        // For example, with two part files whose index holds 120 entries, the status reads
        // data.big: 120 entries in 2 part(s).
        this.statusLabel.setText(files[0].getName() + ": " + index.getEntryCount() + " entries in " + files.length + " part(s).");
        return true;
    }

    /**
     * Opens an entry by its type: a world in the world browser, a sound bank in the sound browser;
     * any other entry is decoded and the status line says whether it decoded.
     */
    final void openEntry(int id) {
        if (this.archive == null) {
            return;
        }
        // The type code alone picks the path, whichever list or table row the id came from.
        int type = TrackLoader.classifyTrack(id);
        if (type == 1) {
            // The world loader and the texture bank loader receive this same ResourceIndex
            // instance.
            ResourceIndex textures = new ResourceIndex();
            TrackLoader world = new TrackLoader(id, this.archive, this.skipList, new IdList(), textures);
            // hasData is tested first, so decode is never called on an entry without data.
            if (!world.hasData() || !world.decode()) {
                JOptionPane.showMessageDialog(this, String.format("World %08X could not be decoded.", id), "Open", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // The bank stays null when no texture bank has been chosen, and KitEditor then
            // receives null.
            TrackLoader bank = null;
            if (this.textureBankId != null) {
                bank = new TrackLoader(this.textureBankId, this.archive, this.skipList, new IdList(), textures);
                bank.decode();
            }
            new KitEditor(this, true, world, bank).setVisible(true);
        } else if (type == 3 || type == 4) {
            // Sound banks get no ResourceIndex, and the type (3 or 4) is passed on to the dialog.
            TrackLoader bank = new TrackLoader(id, this.archive, this.skipList, new IdList(), null);
            if (!bank.hasData() || !bank.decode()) {
                JOptionPane.showMessageDialog(this, String.format("Sound bank %08X could not be decoded.", id), "Open", JOptionPane.ERROR_MESSAGE);
                return;
            }
            new SoundBrowserDialog(this, true, this.archive, bank, type).setVisible(true);
        } else {
            // Texture banks and all other types come here; they are decoded only to report the
            // result, for example Entry 0000001A (type 2) decoded.
            TrackLoader track = new TrackLoader(id, this.archive, this.skipList, new IdList(), new ResourceIndex());
            boolean decoded = track.hasData() && track.decode();
            this.statusLabel.setText(String.format("Entry %08X (type %d) ", id, type) + (decoded ? "decoded." : "did not decode."));
        }
    }

    /**
     * Opens the entry of the selected table row.
     */
    private static void openSelected(SolraNex tool) {
        // getSelectedRow is -1 when nothing is selected, which the check below turns into no
        // action.
        int row = tool.entryTable.getSelectedRow();
        if (tool.archive != null && row != -1) {
            tool.openEntry(tool.archive.getFileTable().getEntry(row).getId());
        }
    }

    /**
     * Starts in the remembered lastDirectory and returns null when the dialog is cancelled. An
     * unset directory value makes JFileChooser start in its default directory.
     */
    private static File chooseFile(SolraNex tool, String title, boolean save) {
        JFileChooser chooser = new JFileChooser(tool.settings.getValue("lastDirectory"));
        chooser.setDialogTitle(title);
        int result = save ? chooser.showSaveDialog(tool) : chooser.showOpenDialog(tool);
        return result == JFileChooser.APPROVE_OPTION ? chooser.getSelectedFile() : null;
    }

    /**
     * Table double-click.
     */
    static void entryTableMouseClicked(SolraNex tool, MouseEvent event) {
        // A single click only selects the row; the second click of a double-click opens it.
        if (event.getClickCount() == 2) {
            openSelected(tool);
        }
    }

    /**
     * File > Reload: opens the same part files again, dropping every loaded track.
     */
    static void reloadActionPerformed(SolraNex tool, ActionEvent event) {
        // parts is null until an archive has opened successfully.
        if (tool.parts != null) {
            tool.openArchive(tool.parts);
        }
    }

    /**
     * Log > Debug.
     */
    static void debugStateChanged(SolraNex tool, ChangeEvent event) {
        Log.setDebugFlag(tool.debugItem.isSelected());
    }

    /**
     * File > Open: one or several part files, opened in name order.
     */
    static void openActionPerformed(SolraNex tool, ActionEvent event) {
        // Multiple selection lets the user pick every part file of a split archive in one go.
        JFileChooser chooser = new JFileChooser(tool.settings.getValue("lastDirectory"));
        chooser.setDialogTitle("Open archive");
        chooser.setMultiSelectionEnabled(true);
        if (chooser.showOpenDialog(tool) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        File[] files = chooser.getSelectedFiles();
        // Arrays.sort orders File objects by path name, so game.big.001 and game.big.000 are
        // opened as 000 then 001, whatever order they were clicked in.
        Arrays.sort(files);
        // The directory is saved before opening, so it is remembered even when the archive then
        // fails to open.
        tool.settings.putValue("lastDirectory", files[0].getParent());
        tool.openArchive(files);
    }

    /**
     * File > Load skip list.
     */
    static void skipListActionPerformed(SolraNex tool, ActionEvent event) {
        File file = chooseFile(tool, "Load skip list", false);
        if (file != null) {
            // The skip list is replaced even when the file does not load. Only tracks opened
            // afterwards see it, because openEntry passes the field to each new TrackLoader.
            tool.skipList = new IntegerFile(file);
            tool.statusLabel.setText("Skip list " + file.getName() + (tool.skipList.isLoaded() ? " loaded." : " not loaded."));
        }
    }

    /**
     * File > Export entry: the selected entry's bytes, containers unpacked, to a file.
     */
    static void exportActionPerformed(SolraNex tool, ActionEvent event) {
        int row = tool.entryTable.getSelectedRow();
        // Nothing happens, and no file dialog appears, without an open archive and a selected row.
        if (tool.archive == null || row == -1) {
            return;
        }
        File file = chooseFile(tool, "Export entry", true);
        if (file != null) {
            tool.exportEntry(row, file);
        }
    }

    final boolean exportEntry(int row, File file) {
        // A null result from readEntry skips the write and leads to the error message below.
        byte[] data = BigArchive.readEntry(this.archive, row, true);
        if (data != null) {
            // try-with-resources closes the stream on success and on failure.
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
                this.statusLabel.setText("Exported " + data.length + " bytes to " + file.getName() + ".");
                return true;
            } catch (IOException e) {
            }
        }
        // Both null data and a write that threw an IOException end here with the same message.
        JOptionPane.showMessageDialog(this, "Entry " + row + " could not be exported.", "Export", JOptionPane.ERROR_MESSAGE);
        return false;
    }

    /**
     * Texture banks list: chooses the bank that the next world is opened with.
     */
    static void textureListMouseClicked(SolraNex tool, MouseEvent event) {
        // A single click is enough to choose the bank, and the choice lasts until another bank is
        // clicked or a new archive opens.
        String hex = (String) tool.textureList.getSelectedValue();
        if (hex != null) {
            // parseUnsignedInt accepts ids above Integer.MAX_VALUE, for example 8000001A becomes
            // -2147483622, where parseInt would throw.
            tool.textureBankId = Integer.parseUnsignedInt(hex, 16);
            tool.statusLabel.setText("Worlds open with texture bank " + hex + ".");
        }
    }

    /**
     * Sound banks list double-click.
     */
    static void soundListMouseClicked(SolraNex tool, MouseEvent event) {
        // The null check covers clicks on an empty list or with nothing selected.
        if (event.getClickCount() == 2 && tool.soundList.getSelectedValue() != null) {
            tool.openEntry(Integer.parseUnsignedInt((String) tool.soundList.getSelectedValue(), 16));
        }
    }

    /**
     * Worlds list double-click.
     */
    static void worldListMouseClicked(SolraNex tool, MouseEvent event) {
        if (event.getClickCount() == 2 && tool.worldList.getSelectedValue() != null) {
            tool.openEntry(Integer.parseUnsignedInt((String) tool.worldList.getSelectedValue(), 16));
        }
    }

    /**
     * Log > Verbose.
     */
    static void verboseStateChanged(SolraNex tool, ChangeEvent event) {
        Log.setVerbose(tool.verboseItem.isSelected());
    }

    /**
     * Enter in the table.
     */
    static void entryTableKeyReleased(SolraNex tool, KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.VK_ENTER) {
            openSelected(tool);
        }
    }

    /**
     * The Open button.
     */
    static void openButtonActionPerformed(SolraNex tool, ActionEvent event) {
        openSelected(tool);
    }

    /**
     * Log > Log to file; with a log open, closes it.
     */
    static void logFileActionPerformed(SolraNex tool, ActionEvent event) {
        // With a log already open, the same menu item closes it instead of opening a new one.
        if (Log.isLogOpen()) {
            Log.closeLog();
            tool.statusLabel.setText("Log closed.");
            return;
        }
        File file = chooseFile(tool, "Log to file", true);
        if (file != null) {
            // openLog returns whether the log file opened, and the status line reports either
            // outcome.
            tool.statusLabel.setText(Log.openLog(file) ? "Logging to " + file.getName() + "." : "Cannot log to " + file.getName() + ".");
        }
    }

    /**
     * Log > Warnings.
     */
    static void warningsStateChanged(SolraNex tool, ChangeEvent event) {
        Log.setWarnEnabled(tool.warningsItem.isSelected());
    }

    public static void main(String[] args) {
        // Building the frame inside invokeLater keeps all Swing work on the event dispatch thread
        // from the start.
        SwingUtilities.invokeLater(() -> new SolraNex().setVisible(true));
    }
}
