/*
 * Builds the sound browser window, fills its list from one reader's parallel key, flag and sample
 * arrays, and lets the user inspect, play or save the selected entry. Small listener classes carry
 * this dialog and forward close, window-closing, selection, play and save events to its
 * package-private and static methods. Those methods share the fields keys, flags, samples, mode
 * and archive. A list index i names the same entry in all three arrays. Playback opens a
 * SourceDataLine, sets playing and hands decoded PCM to a PlaybackThread. Both close paths call
 * togglePlayback while playing is true, so the line is stopped before the window goes away.
 */
package solranex;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;
import javax.swing.event.ListSelectionEvent;

import anim.track.TrackLoader;
import archive.big.BigArchive;
import archive.big.KeyOffset;
import Common.AdpcmDecoder;
import Common.Log;
import Common.data.FileNameElem;
import Common.data.SoundEntry;

/**
 * Modal dialog that lists, plays and saves the sounds of a track loader's bank. Mode 3 lists the part
 * list reader's entries, mode 4 the block list reader's entries, looked up in the archive file table; any other mode
 * leaves the list empty.
 */
public final class SoundBrowserDialog extends JDialog {

    /**
     * Archive whose file table turns keys into names and supplies the bytes of entries that the
     * bank does not hold itself.
     */
    BigArchive archive;
    private TrackLoader soundBank;
    /**
     * Only 3 and 4 fill the list; the mode also decides where playback and saving take their bytes
     * from.
     */
    int mode;
    /**
     * Parallel to keys. In mode 4 an element may be null: the list then shows a length of zero,
     * and play does nothing for that row.
     */
    SoundEntry[] samples;
    /**
     * Row i of the list stands for keys[i]. Saved files are named after the key in lowercase hex.
     */
    int[] keys;
    /**
     * Filled only in mode 3. A value of 8 sends playback and saving to the archive instead of the
     * embedded sample.
     */
    int[] flags;
    /**
     * Set true once a line has started. The close button and the window adapter check it before
     * stopping playback.
     */
    boolean playing = false;
    /**
     * Current output line. It is set back to null when opening a line fails.
     */
    SourceDataLine line = null;
    private JButton closeButton;
    private JButton playButton;
    private JButton saveButton;
    private JButton saveAllButton;
    private JLabel titleLabel;
    private JPanel extraPanel;
    private JPanel dataPanel;
    private JPanel infoPanel;
    private JPanel unkPanel;
    private JPanel saveButtonsPanel;
    private JScrollPane soundListScroll;
    private JScrollPane infoScroll;
    /**
     * Holds one formatted string per key, in the same order as keys, so a list index maps straight
     * back to the arrays.
     */
    private DefaultListModel listModel;

    JList soundList;
    JTextArea infoArea;
    private JTabbedPane tabs;

    /**
     * Stores the inputs, builds the components, then fills the list from the reader that mode
     * selects. The dialog is always created modal on the given frame.
     */
    public SoundBrowserDialog(Frame frame, boolean modal, BigArchive archive, TrackLoader soundBank, int mode) {
        super(frame, true);
        this.archive = archive;
        this.soundBank = soundBank;
        this.mode = mode;
        initComponents();
        // Both save buttons stay disabled until updateInfo sees a selection.
        saveButton.setEnabled(false);
        saveAllButton.setEnabled(false);
        pack();
        listModel.clear();
        if (mode == 3) {
            keys = soundBank.getPartListReader().getOffsets();
            flags = soundBank.getPartListReader().getSizes();
            samples = soundBank.getPartListReader().getParts();
            // If any of the three arrays is missing, the dialog still opens, but with an empty
            // list.
            if (keys == null || flags == null || samples == null) {
                return;
            }
            // The loop runs over keys.length and reads flags and samples at the same index. For
            // example, key 0x1a2b with flag 8 and a duration of 1.5 gives "Key: 1a2b, Flags: 0x8
            // [Not embedded] - Length: 1.50 secs".
            for (int i = 0; i < keys.length; i++) {
                listModel.addElement(String.format("Key: %x, Flags: 0x%x%s - Length: %.2f secs", keys[i], flags[i], flags[i] == 8 ? " [Not embedded]" : "", samples[i].getDuration()));
            }
        } else if (mode == 4) {
            keys = soundBank.getBlockListReader().getOffsets();
            // The second array from the block list reader is shown on each row as the "Default
            // Key".
            int[] defaultKeys = soundBank.getBlockListReader().getSizes();
            samples = soundBank.getBlockListReader().getParts();
            if (keys == null || samples == null) {
                return;
            }
            for (int i = 0; i < keys.length; i++) {
                int key = keys[i];

                String keyName = null;
                // The key is looked up in the archive file table only while console output is on.
                // Otherwise rows carry no name.
                if (Log.isConsoleOutput()) {
                    KeyOffset keyOffset;
                    // A key that is absent from the file table leaves keyName null, so the row
                    // gets no suffix.
                    if ((keyOffset = this.archive.getFileTable().findEntry(key)) != null) {
                        int entryIndex = this.archive.getFileTable().indexOfEntry(keyOffset);
                        FileNameElem elem;
                        keyName = (elem = this.archive.getFileTable().getNameElement(entryIndex)).getFileName();
                    }
                }
                // A found name such as "foo" becomes " (foo)", which is placed right after the hex
                // key.
                String prefix = keyName == null ? "" : " (" + keyName + ")";
                // A null sample is shown as 0.00 secs instead of calling getDuration.
                listModel.addElement(String.format("Key [active]: %x%s [Default Key: %x] - Length: %.2f secs", keys[i], prefix, defaultKeys[i], (samples[i] == null) ? 0 : samples[i].getDuration()));
            }
        }
    }

    /**
     * Creates every widget and attaches a forwarding listener to each one, passing this dialog.
     * The content is laid out with GroupLayout and packed.
     */
    private void initComponents() {
        this.titleLabel = new JLabel();
        this.closeButton = new JButton();
        this.soundListScroll = new JScrollPane();
        this.listModel = new DefaultListModel();
        this.soundList = new JList();
        this.playButton = new JButton();
        this.saveButtonsPanel = new JPanel();
        this.saveButton = new JButton();
        this.saveAllButton = new JButton();
        this.tabs = new JTabbedPane();
        this.infoPanel = new JPanel();
        this.infoScroll = new JScrollPane();
        this.infoArea = new JTextArea();
        this.dataPanel = new JPanel();
        this.unkPanel = new JPanel();
        this.extraPanel = new JPanel();

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("SolraNex Sound Browser");
        // The window adapter stops playback when the window is closing. Disposal comes from
        // DISPOSE_ON_CLOSE.
        addWindowListener(new SoundBrowserWindowCloseAdapter(this));

        this.titleLabel.setFont(new Font("Tahoma", Font.BOLD, 18));
        this.titleLabel.setText("SolraNex Sound Browser");

        this.closeButton.setText("Close");
        // The close button stops any playback, then disposes the dialog.
        this.closeButton.addActionListener(new CloseButtonListener(this));

        this.soundList.setModel(listModel);
        this.soundList.addListSelectionListener(new SoundBrowserSelectionForwarder(this));
        this.soundListScroll.setViewportView(this.soundList);

        this.playButton.setText("Play");
        this.playButton.addActionListener(new SoundBrowserPlayForwarder(this));

        this.saveButtonsPanel.setBorder(BorderFactory.createTitledBorder("Save"));

        this.saveButton.setText("Save");
        this.saveButton.addActionListener(new SoundBrowserSaveForwarder(this));

        this.saveAllButton.setText("Save all");
        this.saveAllButton.addActionListener(new SoundBrowserSaveAllForwarder(this));

        // The two save buttons are stacked inside the titled panel. Each is 50 pixels tall and
        // stretches horizontally from a default width of 118.
        GroupLayout saveButtonsPanelLayout = new GroupLayout(this.saveButtonsPanel);
        this.saveButtonsPanel.setLayout(saveButtonsPanelLayout);
        saveButtonsPanelLayout.setHorizontalGroup(
                saveButtonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(this.saveButton, GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE)
                        .addComponent(this.saveAllButton, GroupLayout.DEFAULT_SIZE, 118, Short.MAX_VALUE)
        );
        saveButtonsPanelLayout.setVerticalGroup(
                saveButtonsPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(saveButtonsPanelLayout.createSequentialGroup()
                                .addComponent(this.saveButton, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED).addComponent(this.saveAllButton, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE))
        );

        this.infoArea.setEditable(false);
        this.infoArea.setColumns(20);
        this.infoArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        this.infoArea.setLineWrap(true);
        this.infoArea.setRows(5);
        this.infoArea.setWrapStyleWord(true);
        this.infoScroll.setViewportView(this.infoArea);

        GroupLayout infoPanelLayout = new GroupLayout(this.infoPanel);
        this.infoPanel.setLayout(infoPanelLayout);
        infoPanelLayout.setHorizontalGroup(
                infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(this.infoScroll, GroupLayout.DEFAULT_SIZE, 499, Short.MAX_VALUE)
        );
        infoPanelLayout.setVerticalGroup(
                infoPanelLayout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addComponent(this.infoScroll, GroupLayout.DEFAULT_SIZE, 202, Short.MAX_VALUE)
        );
        // Only the info tab gets content. The data, unk and extra tabs are empty BorderLayout
        // panels.
        this.tabs.addTab("WAV info", this.infoPanel);

        this.dataPanel.setLayout(new BorderLayout());
        this.tabs.addTab("WAV data", this.dataPanel);

        this.unkPanel.setLayout(new BorderLayout());
        this.tabs.addTab("WAV unk data", this.unkPanel);

        this.extraPanel.setLayout(new BorderLayout());
        this.tabs.addTab("WAV Extra data", this.extraPanel);

        // The title sits on top. The list (preferred height 297) and the tabs sit below it on the
        // left, with a column of Play, Save and Close controls on the right.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(layout.createSequentialGroup().addContainerGap()
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addGroup(layout.createSequentialGroup().addComponent(this.titleLabel).addGap(0, 0, Short.MAX_VALUE))
                                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addGap(10, 10, 10)
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                .addComponent(this.soundListScroll).addComponent(this.tabs)
                                                        )
                                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING, false)
                                                                .addComponent(this.saveButtonsPanel, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                                .addComponent(this.playButton, GroupLayout.Alignment.TRAILING, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE).addComponent(this.closeButton, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                        )
                                        )
                                ).addContainerGap()
                        )
        );
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup().addContainerGap()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                                                .addGroup(layout.createSequentialGroup().addGap(0, 0, Short.MAX_VALUE)
                                                        .addComponent(this.closeButton, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE)
                                                )
                                                .addGroup(layout.createSequentialGroup().addComponent(this.titleLabel).addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                                        .addGroup(layout.createSequentialGroup()
                                                                                .addComponent(this.playButton, GroupLayout.PREFERRED_SIZE, 50, GroupLayout.PREFERRED_SIZE).addGap(18, 18, 18).addComponent(this.saveButtonsPanel, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                                                        )
                                                                        .addComponent(this.soundListScroll, GroupLayout.PREFERRED_SIZE, 297, GroupLayout.PREFERRED_SIZE)

                                                        )

                                                        .addGap(18, 18, 18).addComponent(this.tabs)
                                                )
                                        )
                                        .addContainerGap()
                        )
        );

        // Packed here, and again by the constructor after the save buttons are disabled.
        pack();
    }

    /**
     * The label follows the playing flag, so it must be called after every change to that flag.
     */
    final void refreshPlayButton() {
        this.playButton.setText(playing ? "Stop" : "Play");
    }

    /**
     * Works as a toggle: it either stops the current line, or decodes the selected sample to
     * 16-bit PCM and starts a new line for it.
     */
    final void togglePlayback() {
        byte[] entryData;
        entryData = null;
        // While playing, stopping the line is the whole action; nothing new is started.
        if (playing && line != null) {
            line.stop();
            return;
        }
        int i;
        // With no row selected, the method does nothing.
        if ((i = soundList.getSelectedIndex()) == -1) {
            return;
        }
        // In mode 4 the whole archive entry for the key is read before the sample checks below. A
        // key missing from the file table gives an error dialog.
        if (mode == 4) {
            KeyOffset keyOffset;
            if ((keyOffset = archive.getFileTable().findEntry(keys[i])) == null) {
                JOptionPane.showMessageDialog(this, "Key not found in fat table.", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            entryData = BigArchive.readEntry(archive, archive.getFileTable().indexOfEntry(keyOffset), true);
        }
        // An index beyond samples, or a null sample, returns silently.
        if (samples == null || samples.length <= i) {
            return;
        }
        if (samples[i] == null) {
            return;
        }
        SoundEntry entry;
        // Only samples with format tag 2 are decoded. Every other format tag gets an error dialog.
        if ((entry = samples[i]).getFormatTag().shortValue() != 2) {
            JOptionPane.showMessageDialog(this, "Audio format is not MS ADPCM (used in PC version of BGAE), so I can not play it.", "Error", JOptionPane.ERROR_MESSAGE);
            return;
        }
        byte[] data;
        if (mode == 4) {
            // The buffer is moved past the entry's header size, so the decoder starts at the
            // sample data inside the archive bytes.
            ByteBuffer buffer;
            (buffer = ByteBuffer.wrap(entryData)).position(entry.getHeaderSize());
            data = AdpcmDecoder.decode(buffer, entry.getNumChannels(), entry.getBlockAlign());
        } else {
            // Every mode other than 4 takes this branch. Without a flag for the row, nothing
            // plays.
            if (flags != null && flags.length > i) {
                // Flag 8 marks a sample that is not embedded; its data is read from the archive instead
                if (flags[i] == 8) {
                    byte[] wav;
                    if ((wav = archive.readFile(keys[i])) == null) {
                        JOptionPane.showMessageDialog(this, "Key not found in fat table.", "Error", JOptionPane.ERROR_MESSAGE);
                        return;
                    }
                    ByteBuffer buffer;
                    (buffer = ByteBuffer.wrap(wav)).position(entry.getHeaderSize());
                    data = AdpcmDecoder.decode(buffer, entry.getNumChannels(), entry.getBlockAlign());
                } else {
                    // Embedded samples are decoded from the entry's extra bytes, starting at their
                    // first byte.
                    data = AdpcmDecoder.decode(ByteBuffer.wrap(entry.getExtraBytes()), entry.getNumChannels(), entry.getBlockAlign());
                }
            } else {
                return;
            }
        }
        AudioFormat fmt;
        // The decoded bytes are declared as signed little-endian 16-bit PCM, at the entry's sample
        // rate and channel count.
        fmt = new AudioFormat(entry.getSampleRate().intValue(), 16, entry.getNumChannels().shortValue(), true, false);

        DataLine.Info info;
        info = new DataLine.Info(SourceDataLine.class, fmt);
        try {
            line = (SourceDataLine) AudioSystem.getLine(info);
            // Opened with a 4096-byte buffer.
            line.open(fmt, 4096);
            line.start();
            line.addLineListener(new SoundBrowserLineStopListener(this));
            // The flag and the button label are updated before the thread that receives the data
            // is started.
            playing = true;
            refreshPlayButton();
            // Playback runs on its own thread, so this method returns while the sound is still
            // playing.
            new PlaybackThread(this, data).start();
        } catch (LineUnavailableException lineUnavailableException) {
            // On failure, line is cleared and playing keeps its previous value.
            line = null;
            JOptionPane.showMessageDialog(this, "Line Unavailable Exception: " + lineUnavailableException.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
        }
    }

    final String chooseDirectory() {
        // A directory-only chooser, shown as a save dialog, returns the absolute path of the
        // chosen folder.
        JFileChooser fc;
        (fc = new JFileChooser()).setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        // Cancelling or closing the chooser returns null.
        if (fc.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            return fc.getSelectedFile().getAbsolutePath();
        }
        return null;
    }

    /**
     * Clears the info text, then shows the selected sample's toString when it exists. Clearing the
     * selection leaves the area empty and the buttons unchanged.
     */
    static void updateInfo(SoundBrowserDialog soundBrowserDialog, ListSelectionEvent evt) {
        int i;
        soundBrowserDialog.infoArea.setText("");
        if ((i = soundBrowserDialog.soundList.getSelectedIndex()) != -1) {
            if (soundBrowserDialog.samples != null && soundBrowserDialog.samples.length > i) {
                if (soundBrowserDialog.samples[i] != null) {
                    soundBrowserDialog.infoArea.setText(soundBrowserDialog.samples[i].toString());
                }
            }
            // Any selection enables both save buttons, even when the row has no sample. Nothing
            // here disables them again.
            soundBrowserDialog.saveButton.setEnabled(true);
            soundBrowserDialog.saveAllButton.setEnabled(true);

            // Repacks so the dialog fits the new text.
            soundBrowserDialog.pack();
        }
    }

    /**
     * Saves the selected row into a chosen folder as "<key in hex>.wav". For example, key 0x1F is
     * written to "1f.wav".
     */
    static void saveSample(SoundBrowserDialog soundBrowserDialog, ActionEvent evt) {
        int j;

        if ((j = soundBrowserDialog.soundList.getSelectedIndex()) != -1) {
            if (soundBrowserDialog.samples != null && soundBrowserDialog.samples.length > j) {
                SoundEntry sample;
                sample = soundBrowserDialog.samples[j];

                String path;
                if ((path = soundBrowserDialog.chooseDirectory()) != null) {
                    try {
                        FileOutputStream out;
                        out = new FileOutputStream(String.format("%s%s%x.wav", path, File.separator, soundBrowserDialog.keys[j]));
                        // Holds the first failure from the write block, so that an exception from
                        // closing the stream is attached to it as suppressed rather than replacing
                        // it.
                        Throwable primaryException = null;
                        try {
                            byte[] wav;
                            // In mode 3, when the row has a flag other than 8, the serialized
                            // sample is written. In every other case the raw archive file for the
                            // key is written. If the archive has no file for the key, an exception
                            // is thrown and shown.
                            if (soundBrowserDialog.mode == 3 && soundBrowserDialog.flags != null && soundBrowserDialog.flags.length > j && soundBrowserDialog.flags[j] != 8) {
                                out.write(sample.serialize());
                            } else if ((wav = soundBrowserDialog.archive.readFile(soundBrowserDialog.keys[j])) != null) {
                                out.write(wav);
                            } else {
                                throw new Exception("Key not found in fat table.");
                            }
                            out.close();
                            // The success message appears only after the write and the close have
                            // both completed without an exception.
                            JOptionPane.showMessageDialog(soundBrowserDialog, "Save succeded.", "Information", JOptionPane.INFORMATION_MESSAGE);
                        } catch (Throwable failure) {
                            primaryException = failure;
                            throw failure;
                        } finally {
                            if (primaryException != null) {
                                try {
                                    out.close();
                                } catch (Throwable closeException) {
                                    primaryException.addSuppressed(closeException);
                                }
                            } else {
                                out.close();
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from creating, writing or closing the file is shown in an
                        // error dialog. The dialog stays open.
                        JOptionPane.showMessageDialog(soundBrowserDialog, "Save error. Exception: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    }
                }
            }
        }
    }

    /**
     * Asks for one folder, then writes one file per key, using the same naming and the same source
     * rules as saveSample.
     */
    static void saveAllSamples(SoundBrowserDialog soundBrowserDialog, ActionEvent evt) {
        int i;
        String path;
        if ((path = soundBrowserDialog.chooseDirectory()) != null) {
            for (i = 0; i < soundBrowserDialog.keys.length; ++i) {
                try {
                    FileOutputStream out;
                    out = new FileOutputStream(String.format("%s%s%x.wav", path, File.separator, soundBrowserDialog.keys[i]));
                    Throwable primaryException = null;
                    try {
                        byte[] wav;
                        if (soundBrowserDialog.mode == 3 && soundBrowserDialog.flags != null && soundBrowserDialog.flags.length > i && soundBrowserDialog.flags[i] != 8) {
                            // Uses samples[i] directly, with the same mode and flag test as for a
                            // single save.
                            out.write(soundBrowserDialog.samples[i].serialize());
                        } else if ((wav = soundBrowserDialog.archive.readFile(soundBrowserDialog.keys[i])) != null) {
                            out.write(wav);
                        } else {
                            throw new Exception("Key not found in fat table.");
                        }
                    } catch (Throwable failure) {
                        primaryException = failure;
                        throw failure;
                    } finally {
                        if (primaryException != null) {
                            try {
                                out.close();
                            } catch (Throwable closeException) {
                                primaryException.addSuppressed(closeException);
                            }
                        } else {
                            out.close();
                        }
                    }
                } catch (Exception e) {
                    // The first failure shows an error and ends the loop. Files already written
                    // stay on disk.
                    JOptionPane.showMessageDialog(soundBrowserDialog, "Save error. Exception: " + e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
                    return;
                }
            }

            // With an empty key array no file is written, and no success message is shown.
            if (soundBrowserDialog.keys.length > 0) {
                JOptionPane.showMessageDialog(soundBrowserDialog, "Save succeded.", "Information", JOptionPane.INFORMATION_MESSAGE);
            }
        }

    }
}
