/*
 * Drives the main SolraNex window the way a user does, on small BIG archives that ArchiveBuilder
 * and WorldBuilder write into a temporary folder. Each test starts from the six-entry archive the
 * @Before method builds and a window created on the event thread, and @After disposes every window
 * so no test sees another's dialogs. Handlers that show a modal chooser or message are posted with
 * invokeLater, after which the test finds that dialog and answers it with the helpers shared from
 * SoundBrowserDialogTest; handlers that return at once run with invokeAndWait. The assertions read
 * the window's table and list models, its status line, the Log flags and the files written to
 * disk.
 */
package solranex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static solranex.SoundBrowserDialogTest.closeMessage;
import static solranex.SoundBrowserDialogTest.disposeAll;
import static solranex.SoundBrowserDialogTest.onEdt;
import static solranex.SoundBrowserDialogTest.showing;
import static solranex.SoundBrowserDialogTest.waitFor;
import static solranex.SoundBrowserDialogTest.window;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.Permission;

import javax.swing.JFileChooser;
import javax.swing.JTree;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Common.Log;
import archive.big.BigArchiveTest;
import testdata.ArchiveBuilder;
import testdata.WorldBuilder;

/**
 * The main window's jobs, through its handlers, on archives the tests build.
 */
public class SolraNexTest {
    /**
     * Entry keys that the tests add and then look up; TEXTURES and SCAN each hold a container of
     * eight zero bytes, and BROKEN holds eight raw bytes that the test expects not to decode.
     */
    static final int TEXTURES = 0xFF800010;
    static final int SCAN = 0xFD000040;
    static final int BROKEN = 0xFD000041;
    /** A world whose stream leaves out the geometry 0x14, as one that relies on a skip list listing it. */
    static final int SKIPPING = 0xFF000002;

    /**
     * Gives each test a fresh folder for its archives, skip list, log files and settings file, and
     * deletes it afterwards.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Rebuilt before each test, so no test inherits another's open archive or selection.
     */
    SolraNex main;
    /**
     * Kept so that the export test can compare the written file with exactly this world's stream
     * bytes.
     */
    WorldBuilder world;
    /**
     * Holds the six entries; each test writes them out as part files, optionally cut at the offset
     * of one entry.
     */
    ArchiveBuilder builder;

    @Before
    public void build() throws Exception {
        // SKIPPING gets its own world from a second world() call, with geometry 0x14 left out of
        // its stream, so the shared world stays complete.
        world = world();
        builder = new ArchiveBuilder()
                .add(WorldBuilder.ROOT, world.entry())
                .add(SKIPPING, world().skip(0x14).entry())
                .add(TEXTURES, ArchiveBuilder.container(new byte[8]))
                .add(SCAN, ArchiveBuilder.container(new byte[8]))
                .add(BROKEN, new byte[] {-1, -1, -1, -1, 1, 0, 0, 0})
                .add(SoundBrowserDialogTest.BANK3, SoundBrowserDialogTest.le(0, 0));
        // Swing components are built on the event thread; onEdt also rethrows on this thread
        // anything the constructor throws.
        main = onEdt(() -> new SolraNex());
    }

    @After
    public void closeAll() throws Exception {
        // Also closes choosers or messages that a failing test left showing.
        disposeAll();
    }

    /**
     * M1, M2: one part or two parts cut between entries fill the table and the three lists; Reload
     * reads them again. Each open releases the part files of the archive it replaces.
     */
    @Test
    public void opensAndReloadsArchiveOfOneOrTwoParts() throws Exception {
        // One part file that holds all six entries.
        File[] one = builder.write(tmp.newFolder("one"), "one");
        assertTrue(onEdt(() -> main.openArchive(one)));
        // Six rows, one per entry; row 0 holds the root world, and each list starts with the first
        // key of its kind: texture bank, world, sound bank.
        assertEquals(6, main.tableModel.getRowCount());
        assertEquals("FF000001", main.tableModel.getValueAt(0, 1));
        assertEquals(1, main.tableModel.getValueAt(0, 3));
        assertEquals("FF800010", main.textureModel.get(0));
        assertEquals("FF000001", main.worldModel.get(0));
        assertEquals("FF400020", main.soundModel.get(0));

        // The same entries in two parts, cut at the offset of SCAN, so the cut falls between two
        // entries.
        File[] two = builder.write(tmp.newFolder("two"), "two", builder.offsetOf(SCAN));
        assertTrue(onEdt(() -> main.openArchive(two)));
        // Opening the second archive released every handle on the first one's part file.
        assertEquals(0, BigArchiveTest.handlesOn(one));
        // Set by hand so the test can see that Reload clears the chosen texture bank.
        main.textureBankId = TEXTURES;
        SwingUtilities.invokeAndWait(() -> SolraNex.reloadActionPerformed(main, null));
        // After the reload both part files are open, one handle each.
        assertEquals(2, BigArchiveTest.handlesOn(two));
        assertEquals(null, main.textureBankId);
        assertEquals(6, main.tableModel.getRowCount());
        // The entry at index 3, read and unpacked (true) from the split archive, gives eight zero
        // bytes, which is what both container entries hold.
        assertArrayEquals(new byte[8], archive.big.BigArchive.readEntry(main.archive, 3, true));
    }

    /** M1: a file that is not a BIG archive is refused with a message and the window stays as it was. */
    @Test
    public void refusesFileThatIsNotAnArchive() throws Exception {
        File bad = tmp.newFile("bad.bf");
        // Sixty-four zero bytes do not form a BIG archive.
        Files.write(bad.toPath(), new byte[64]);
        // Posted with invokeLater because the refusal message is modal and would block
        // invokeAndWait.
        SwingUtilities.invokeLater(() -> main.openArchive(new File[] {bad}));
        assertTrue(closeMessage().contains("bad.bf"));
        assertEquals(null, main.archive);
        assertEquals(0, main.tableModel.getRowCount());
    }

    /** M4: the selected entry's bytes, container unpacked, go to the file the user names. */
    @Test
    public void exportsSelectedEntryUnpacked() throws Exception {
        File[] parts = builder.write(tmp.getRoot(), "a");
        onEdt(() -> main.openArchive(parts));
        File out = new File(tmp.getRoot(), "world.bin");
        // Row 0 is the root world, the entry whose stream the file must match.
        SwingUtilities.invokeAndWait(() -> main.entryTable.setRowSelectionInterval(0, 0));
        // Posted later so the modal save chooser does not block the test thread.
        SwingUtilities.invokeLater(() -> SolraNex.exportActionPerformed(main, null));
        JFileChooser chooser = showing(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(out);
            chooser.approveSelection();
        });
        // The file can appear before the export has finished writing it, so the test waits for the
        // full length before comparing the bytes.
        waitFor(out::exists);
        waitFor(() -> out.length() == world.stream().length);
        assertArrayEquals(world.stream(), Files.readAllBytes(out.toPath()));
    }

    /** M6 with a texture bank chosen, M3: a world that leaves out what the skip list lists opens only with that list. */
    @Test
    public void opensWorldWithTextureBankAndSkipList() throws Exception {
        File[] parts = builder.write(tmp.getRoot(), "a");
        onEdt(() -> main.openArchive(parts));
        File skip = new File(tmp.getRoot(), "skip.spe");
        // A skip list of one little-endian int: the geometry key 0x14 that SKIPPING leaves out.
        Files.write(skip.toPath(), ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(0x14).array());
        SwingUtilities.invokeLater(() -> SolraNex.skipListActionPerformed(main, null));
        JFileChooser chooser = showing(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(skip);
            chooser.approveSelection();
        });
        // Waiting on the status line ensures the list has been read before any world is opened.
        waitFor(() -> main.statusLabel.getText().equals("Skip list skip.spe loaded."));
        SwingUtilities.invokeAndWait(() -> {
            main.textureList.setSelectedIndex(0);
            // A single click on the first texture row makes TEXTURES the chosen texture bank, as
            // the assertion below checks.
            SolraNex.textureListMouseClicked(main, click(main.textureList, 1));
            main.worldList.setSelectedIndex(1);
        });
        assertEquals(Integer.valueOf(TEXTURES), main.textureBankId);
        // The double click opens the selected world in a KitEditor window; it is posted later, and
        // window() waits until the editor is showing.
        SwingUtilities.invokeLater(() -> SolraNex.worldListMouseClicked(main, click(main.worldList, 2)));
        KitEditor kit = window(KitEditor.class);
        assertTrue(kit.getTitle().contains("TestWorld"));
        JTree tree = SoundBrowserDialogTest.find(kit, JTree.class);
        // Reads the tree model on the event thread and joins the root's children with ';', so a
        // failed assertion prints every node.
        String nodes = onEdt(() -> {
            StringBuilder text = new StringBuilder();
            for (int i = 0; i < tree.getModel().getChildCount(tree.getModel().getRoot()); i++) {
                text.append(tree.getModel().getChild(tree.getModel().getRoot(), i)).append(';');
            }
            return text.toString();
        });
        assertTrue(nodes, nodes.contains("FirstGao"));
        assertTrue(nodes, nodes.contains("SecondGao"));
        SwingUtilities.invokeAndWait(kit::dispose);
        // Without the skip list, SKIPPING no longer decodes and the message names its key.
        main.skipList = null;
        SwingUtilities.invokeLater(() -> main.openEntry(SKIPPING));
        assertTrue(closeMessage().contains("FF000002 could not be decoded"));
    }

    /** M7: a sound bank in the list opens the sound browser. */
    @Test
    public void opensSoundBankInSoundBrowser() throws Exception {
        File[] parts = builder.write(tmp.getRoot(), "a");
        onEdt(() -> main.openArchive(parts));
        SwingUtilities.invokeAndWait(() -> main.soundList.setSelectedIndex(0));
        // BANK3 is the first sound row; its eight zero bytes list no sounds, so the browser opens
        // with an empty list.
        SwingUtilities.invokeLater(() -> SolraNex.soundListMouseClicked(main, click(main.soundList, 2)));
        SoundBrowserDialog sounds = window(SoundBrowserDialog.class);
        assertEquals(0, sounds.soundList.getModel().getSize());
    }

    /** M8: any other entry is decoded, and the status line says whether it decoded; Enter and Open open the selected row. */
    @Test
    public void decodesOtherEntriesAndSaysWhetherTheyDecoded() throws Exception {
        File[] parts = builder.write(tmp.getRoot(), "a");
        onEdt(() -> main.openArchive(parts));
        // Row 3 is the entry whose decode the status line then reports as FD000040.
        SwingUtilities.invokeAndWait(() -> main.entryTable.setRowSelectionInterval(3, 3));
        SwingUtilities.invokeLater(() -> {
            // Enter as the table takes it: its key bindings on the press, its key listeners on the release
            SwingUtilities.processKeyBindings(new KeyEvent(main.entryTable, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            for (KeyListener listener : main.entryTable.getKeyListeners()) {
                listener.keyReleased(new KeyEvent(main.entryTable, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_ENTER, '\n'));
            }
        });
        waitFor(() -> main.statusLabel.getText().equals("Entry FD000040 (type 5) decoded."));
        // BROKEN's bytes do not decode, and the status line says so instead of showing a message.
        SwingUtilities.invokeAndWait(() -> main.openEntry(BROKEN));
        assertEquals("Entry FD000041 (type 5) did not decode.", main.statusLabel.getText());
        // Open acts on the row that is still selected, row 3, so the status line returns to SCAN's
        // decoded text.
        SwingUtilities.invokeAndWait(() -> SolraNex.openButtonActionPerformed(main, null));
        assertEquals("Entry FD000040 (type 5) decoded.", main.statusLabel.getText());
    }

    /** M5: the log switches set the log's flags; Log to file opens a log, choosing it again closes it. */
    @Test
    public void logSwitchesAndLogFile() throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            // Each menu item's listener sets its Log flag as the selection changes, so the flags
            // can be read as soon as invokeAndWait returns.
            main.verboseItem.setSelected(true);
            main.debugItem.setSelected(true);
            main.warningsItem.setSelected(false);
        });
        assertTrue(Log.isVerbose());
        assertTrue(Log.getDebugFlag());
        assertFalse(Log.isWarnEnabled());
        SwingUtilities.invokeAndWait(() -> {
            // Sets the flags back to verbose off, debug off and warnings on before the log file
            // part of the test.
            main.verboseItem.setSelected(false);
            main.debugItem.setSelected(false);
            main.warningsItem.setSelected(true);
        });
        File log = new File(tmp.getRoot(), "run.log");
        // Posted later because, with no log open, the handler shows a modal chooser.
        SwingUtilities.invokeLater(() -> SolraNex.logFileActionPerformed(main, null));
        JFileChooser chooser = showing(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(log);
            chooser.approveSelection();
        });
        waitFor(Log::isLogOpen);
        assertTrue(log.exists());
        // Chosen again while a log is open, the same handler closes the log without any chooser,
        // so invokeAndWait is enough here.
        SwingUtilities.invokeAndWait(() -> SolraNex.logFileActionPerformed(main, null));
        assertFalse(Log.isLogOpen());
    }

    /**
     * M9, M5: the first start makes the settings file; Exit saves the settings (the last directory),
     * leaves the file closed and closes an open log, so that what was logged is in it, as opening
     * another log does. A comment among the settings is no setting, and they save again.
     */
    @Test
    public void exitSavesSettingsAndClosesTheLog() throws Exception {
        String home = System.getProperty("user.home");
        // Points user.home at the temporary folder so the settings file is made there; the finally
        // block restores it.
        System.setProperty("user.home", tmp.getRoot().getPath());
        File log = new File(tmp.getRoot(), "exit.log");
        File first = new File(tmp.getRoot(), "first.log");
        File settings = new File(tmp.getRoot(), "solranex_settings.xml");
        try {
            SolraNex window = onEdt(() -> new SolraNex());
            assertTrue(settings.exists());
            window.settings.putValue("lastDirectory", tmp.getRoot().getPath());
            Log.setVerbose(true);
            // first.log is opened and written to, with verbose on, by an archive open, and then
            // replaced by exit.log; its nonzero length shows that opening another log closes the
            // previous one and writes out what it holds.
            Log.openLog(first);
            onEdt(() -> window.openArchive(builder.write(tmp.newFolder("first"), "a")));
            Log.openLog(log);
            assertTrue(first.length() > 0);
            onEdt(() -> window.openArchive(builder.write(tmp.newFolder("log"), "a")));
            SecurityManager previous = System.getSecurityManager();
            // Allows every permission except exit, which becomes a SecurityException, so the Exit
            // handler hands control back to the test instead of ending the JVM.
            System.setSecurityManager(new SecurityManager() {
                @Override
                public void checkPermission(Permission perm) {
                }

                @Override
                public void checkExit(int status) {
                    throw new SecurityException("exit " + status);
                }
            });
            try {
                // Runs on the test thread; the SecurityException that stands for exit is expected
                // and swallowed, and the previous manager is always put back.
                MainFrame.handleAction(window, new ActionEvent(window, 0, "Exit"));
            } catch (SecurityException expected) {
            } finally {
                System.setSecurityManager(previous);
            }
            String saved = new String(Files.readAllBytes(settings.toPath()));
            assertTrue(saved, saved.contains("<lastDirectory>" + tmp.getRoot().getPath() + "</lastDirectory>"));
            // The settings file is no longer held open by the process.
            assertFalse(openFiles().contains(settings.getCanonicalPath()));
            assertFalse(window.isDisplayable());
            assertTrue(log.length() > 0);

            // A settings file with an XML comment in it; the comment must not be read as a
            // setting, and the value must still load and save.
            Files.write(settings.toPath(), "<settings><!-- mine --><lastDirectory>/x</lastDirectory></settings>".getBytes("UTF-8"));
            SolraNex again = onEdt(() -> new SolraNex());
            assertEquals("/x", again.settings.getValue("lastDirectory"));
            assertTrue(again.settings.save());
            saved = new String(Files.readAllBytes(settings.toPath()));
            assertTrue(saved, saved.contains("<lastDirectory>/x</lastDirectory>"));
        } finally {
            Log.setVerbose(false);
            System.setProperty("user.home", home);
        }
    }

    /** The paths of the files this process holds open (Linux's /proc/self/fd). */
    static String openFiles() {
        StringBuilder paths = new StringBuilder();
        // Each link in /proc/self/fd names what one descriptor holds open; where the directory is
        // missing, listFiles returns null and the result is empty.
        File[] fds = new File("/proc/self/fd").listFiles();
        for (int i = 0; fds != null && i < fds.length; i++) {
            try {
                // A descriptor closed between the listing and this read makes readSymbolicLink
                // throw; it is skipped.
                paths.append(Files.readSymbolicLink(fds[i].toPath())).append('\n');
            } catch (Exception closedMeanwhile) {
            }
        }
        return paths.toString();
    }

    static WorldBuilder world() {
        // Two GAOs: FirstGao carries a one-triangle mesh under geometry key 0x14, the one SKIPPING
        // leaves out, and SecondGao has no mesh.
        WorldBuilder world = new WorldBuilder(0x10, 0x11, "TestWorld");
        world.gao(0x12, "FirstGao").mesh(0x14, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new int[] {0, 1, 2});
        world.gao(0x13, "SecondGao");
        return world;
    }

    static MouseEvent click(java.awt.Component c, int count) {
        // A MOUSE_CLICKED event at (1, 1) with the given click count, passed straight to a handler
        // rather than dispatched through the component.
        return new MouseEvent(c, MouseEvent.MOUSE_CLICKED, 0, 0, 1, 1, count, false);
    }
}
