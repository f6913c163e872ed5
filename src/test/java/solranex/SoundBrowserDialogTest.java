/*
 * Builds an archive with two sound banks and two separately stored sounds, opens it in a fresh
 * main window, and checks what the sound browser lists, saves and plays. Every sound byte is
 * assembled with le, which packs Integer, Short, Byte and byte[] parts little-endian, so each
 * header constant is the exact file content a save must produce. Played samples are read back from
 * the file that the stub.sound.out property names. The class also holds the Swing helpers the
 * other test classes import: onEdt and waitFor run and poll calls on the event thread, window and
 * showing find shown windows and components, and closeMessage and chooseDirectory answer the modal
 * dialogs that handlers posted with invokeLater open.
 */
package solranex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.ListModel;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import Common.Log;
import testdata.ArchiveBuilder;

/**
 * The sound browser as the main window opens it (SolraNex.openEntry -> TrackLoader -> the bank
 * readers -> SoundBrowserDialog), on an archive with a type-3 bank (one embedded, one not
 * embedded MS-ADPCM sound) and a type-4 bank (the not embedded sound again and a PCM sound).
 * Playback needs the stand-in sound device of stubs/sound on the class path; it appends what the
 * line receives to the file named by stub.sound.out.
 */
public class SoundBrowserDialogTest {

    /**
     * A fresh folder per test holds the archive parts and the played-sample file.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * BANK3 is also added, as an empty bank, by SolraNexTest.
     */
    static final int BANK3 = 0xFF400020;
    static final int BANK4 = 0xFE000030;
    /**
     * Chunk tags as little-endian ints, written through i() like any other field of the headers
     * below.
     */
    static final int RIFF = 0x46464952, WAVE = 0x45564157, FMT = 0x20746D66, DATA = 0x61746164;

    /** Two mono MS-ADPCM blocks (blockAlign 8): predictor, delta, sample 1, sample 2, one code byte. */
    static final byte[] ADPCM = le(b(0), s(16), s(100), s(50), b(0x17), b(1), s(16), s(1000), s(100), b(0xF0));
    /** What they decode to: each block gives sample 2, sample 1, then two samples per code byte. */
    static final byte[] PCM = le(s(50), s(100), s(116), s(228), s(100), s(1000), s(1884), s(2768));
    /** fmt-16 header (44 bytes) of the embedded sound a001: 16 Hz, 4 bits, 16 data bytes. */
    static final byte[] HEAD16 = le(i(RIFF), i(52), i(WAVE), i(FMT), i(16), s(2), s(1), i(16), i(8), s(8), s(4), i(DATA), i(16));
    /** fmt-18 header (46 bytes) of the not embedded sound a002, same format. */
    static final byte[] HEAD18 = le(i(RIFF), i(54), i(WAVE), i(FMT), i(18), s(2), s(1), i(16), i(8), s(8), s(4), s(0), i(DATA), i(16));
    /** fmt-18 header of a004: 16-bit PCM (format tag 1), 8 data bytes. */
    static final byte[] HEAD_PCM = le(i(RIFF), i(46), i(WAVE), i(FMT), i(18), s(1), s(1), i(16), i(32), s(2), s(16), s(0), i(DATA), i(8));

    SolraNex main;
    /**
     * Named through stub.sound.out before the window opens; each playback appends its samples, so
     * the file only grows within a test.
     */
    File played;

    @Before
    public void openArchive() throws Exception {
        // Count 2, then a key and flags pair for each sound: a001 with flags 0 and a002 with flags
        // 8, which the list shows as not embedded; then the two headers, twenty zero bytes and the
        // ADPCM data.
        byte[] bank3 = le(i(2), i(0xA001), i(0), i(0xA002), i(8), HEAD16, HEAD18, new byte[20], ADPCM);
        // Begins with 108, then for each sound its key, its fmt-18 header and the default key
        // (b002, b004) that the list rows show.
        byte[] bank4 = le(i(108), i(0xA002), HEAD18, i(0xB002), i(0xA004), HEAD_PCM, i(0xB004));
        // BANK4 is packed as a container, and a002 and a004 are stored as entries of their own
        // with header and data, as not embedded sounds are.
        File[] parts = new ArchiveBuilder()
                .add(BANK3, bank3)
                .add(BANK4, ArchiveBuilder.container(bank4))
                .add(0xA002, le(HEAD18, ADPCM))
                .add(0xA004, le(HEAD_PCM, new byte[8]))
                .write(tmp.getRoot(), "sounds");
        played = new File(tmp.getRoot(), "played.pcm");
        System.setProperty("stub.sound.out", played.getPath());
        main = onEdt(() -> new SolraNex());
        // Every test starts with this archive open; the HD test opens a second one in the same
        // window.
        assertTrue(onEdt(() -> main.openArchive(parts)));
    }

    @After
    public void closeAll() throws Exception {
        disposeAll();
    }

    /** Disposes every window, so that no test sees another's. */
    static void disposeAll() throws Exception {
        // Windows are disposed on the event thread, as Swing requires.
        SwingUtilities.invokeAndWait(() -> {
            for (Window w : Window.getWindows()) {
                w.dispose();
            }
        });
    }

    @Test
    public void listsType3BankAndShowsInfo() throws Exception {
        SoundBrowserDialog d = open(BANK3);
        ListModel rows = d.soundList.getModel();
        assertEquals(2, rows.getSize());
        // Both rows show 2.00 secs: 16 data bytes at the header's 8 bytes a second.
        assertEquals("Key: a001, Flags: 0x0 - Length: 2.00 secs", rows.getElementAt(0));
        assertEquals("Key: a002, Flags: 0x8 [Not embedded] - Length: 2.00 secs", rows.getElementAt(1));
        // Both save buttons stay off until a row is selected.
        assertFalse(button(d, "Save").isEnabled());
        assertFalse(button(d, "Save all").isEnabled());
        select(d, 1);
        // Row 1 is a002; its details come from its header: format 2, one channel, 16 Hz.
        assertTrue(d.infoArea.getText().contains("format: 2 (0x2), numChannels: 1 (0x1), sampleRate: 16 (0x10)"));
        assertTrue(button(d, "Save").isEnabled());
        assertTrue(button(d, "Save all").isEnabled());
    }

    @Test
    public void savesSelectedSoundAsWav() throws Exception {
        SoundBrowserDialog d = open(BANK3);
        select(d, 0);
        File dir = tmp.newFolder("one");
        click(button(d, "Save"));
        chooseDirectory(dir);
        assertEquals("Save succeded.", closeMessage());
        // a001 is saved as its embedded header followed by the data.
        assertArrayEquals(le(HEAD16, ADPCM), Files.readAllBytes(new File(dir, "a001.wav").toPath()));
    }

    @Test
    public void savesAllSoundsEmbeddedAndNot() throws Exception {
        SoundBrowserDialog d = open(BANK3);
        select(d, 0);
        File dir = tmp.newFolder("all");
        click(button(d, "Save all"));
        chooseDirectory(dir);
        assertEquals("Save succeded.", closeMessage());
        assertArrayEquals(le(HEAD16, ADPCM), Files.readAllBytes(new File(dir, "a001.wav").toPath()));
        // a002's file takes the fmt-18 header of its own entry, with the same data.
        assertArrayEquals(le(HEAD18, ADPCM), Files.readAllBytes(new File(dir, "a002.wav").toPath()));
    }

    @Test
    public void playsEmbeddedAndNotEmbeddedAdpcm() throws Exception {
        SoundBrowserDialog d = open(BANK3);
        for (int row = 0; row < 2; row++) {
            select(d, row);
            click(button(d, "Play"));
            assertEquals("Stop", onEdt(() -> button(d, "Stop").getText()));
            // Each playback is waited out, with playing back to false and the button labelled Play
            // again, before the next row is played.
            waitFor(() -> !d.playing && button(d, "Play") != null);
        }
        // Both sounds carry the same ADPCM data, so the file holds the decoded samples twice.
        assertArrayEquals(le(PCM, PCM), Files.readAllBytes(played.toPath()));
    }

    @Test
    public void stopAndCloseEndPlayback() throws Exception {
        SoundBrowserDialog d = open(BANK3);
        select(d, 0);
        AbstractButton play = button(d, "Play");
        click(play);
        assertTrue(d.playing);
        // The same button, now labelled Stop, ends playback when clicked again.
        click(play);
        assertFalse(d.playing);
        assertEquals("Play", onEdt(() -> play.getText()));
        click(play);
        assertTrue(d.playing);
        // Close also ends a running playback and disposes the dialog.
        click(button(d, "Close"));
        assertFalse(d.playing);
        assertFalse(d.line.isOpen() && d.line.isRunning());
        assertFalse(onEdt(() -> d.isDisplayable()));
    }

    @Test
    public void type4BankListsPlaysAndRejectsNonAdpcm() throws Exception {
        SoundBrowserDialog d = open(BANK4);
        ListModel rows = d.soundList.getModel();
        assertEquals(2, rows.getSize());
        // Each type-4 row shows its key as active and its default key; a002 lasts 2.00 secs like
        // before.
        assertTrue((String) rows.getElementAt(0), ((String) rows.getElementAt(0)).matches("Key \\[active\\]: a002.* \\[Default Key: b002\\] - Length: 2\\.00 secs"));
        assertTrue((String) rows.getElementAt(1), ((String) rows.getElementAt(1)).matches("Key \\[active\\]: a004.* \\[Default Key: b004\\] - Length: 0\\.25 secs"));
        select(d, 0);
        click(button(d, "Play"));
        waitFor(() -> !d.playing);
        // The played file is empty before this test, so it holds exactly one decoded copy.
        assertArrayEquals(PCM, Files.readAllBytes(played.toPath()));
        select(d, 1);
        click(button(d, "Play"));
        // a004's format tag 1 is refused with a message, and playback never starts.
        assertTrue(closeMessage().startsWith("Audio format is not MS ADPCM"));
        assertFalse(d.playing);
    }

    /** An HD (version 37) type-4 bank whose separately stored part has an unknown format size is not opened. */
    @Test
    public void hdType4BankWithUnknownPartFormatIsRefused() throws Exception {
        // A version-37 archive whose bank names a separately stored part, C005, whose fmt chunk
        // has size 20.
        File[] parts = new ArchiveBuilder().version(37)
                .add(BANK4, ArchiveBuilder.container(le(i(8), i(0xA005), i(0xC005))))
                .add(0xC005, le(i(RIFF), i(36), i(WAVE), i(FMT), i(20), new byte[20]))
                .write(tmp.newFolder("hd"), "hd");
        try {
            assertTrue(onEdt(() -> main.openArchive(parts)));
            SwingUtilities.invokeLater(() -> main.openEntry(BANK4));
            assertEquals("Sound bank FE000030 could not be decoded.", closeMessage());
        } finally {
            // Log's HD edition flag is cleared in finally so it cannot reach later tests.
            Log.setHdEdition(false);
        }
    }

    // ---- helpers ----

    SoundBrowserDialog open(int bank) throws Exception {
        // Posted with invokeLater so that a modal dialog the open shows cannot block the test
        // thread.
        SwingUtilities.invokeLater(() -> main.openEntry(bank));
        return window(SoundBrowserDialog.class);
    }

    /** Waits for a showing window of this type and returns it. */
    static <T extends Window> T window(Class<T> type) throws Exception {
        // Polls every window until one of the type is showing; a hidden one does not count.
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) {
                    return type.cast(w);
                }
            }
            return null;
        });
    }

    static void select(SoundBrowserDialog d, int row) throws Exception {
        // setSelectedIndex fires the list's selection listeners, which fill the info area and turn
        // on the save buttons.
        SwingUtilities.invokeAndWait(() -> d.soundList.setSelectedIndex(row));
    }

    /** Clicks later, so that a modal dialog the click opens does not block the test thread. */
    static void click(AbstractButton b) throws Exception {
        SwingUtilities.invokeLater(b::doClick);
        // The empty invokeAndWait returns once the posted click has run; if the click shows a
        // modal dialog, that dialog's own event loop still runs this task, so the test thread is
        // not blocked.
        SwingUtilities.invokeAndWait(() -> { });
    }

    static AbstractButton button(Container c, String text) {
        // Depth-first search that returns the first button whose text matches exactly, or null.
        for (Component child : c.getComponents()) {
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText())) {
                return (AbstractButton) child;
            }
            if (child instanceof Container) {
                AbstractButton found = button((Container) child, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends Component> T find(Container c, Class<T> type) {
        // Depth-first like button; returns the first component of the type in component order, or
        // null.
        for (Component child : c.getComponents()) {
            if (type.isInstance(child)) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static <T extends Component> T showing(Class<T> type) throws Exception {
        // Only components of showing windows count, so a disposed dialog left in
        // Window.getWindows() is passed over.
        return waitFor(() -> {
            for (Window w : Window.getWindows()) {
                T found = w.isShowing() ? find(w, type) : null;
                if (found != null) {
                    return found;
                }
            }
            return null;
        });
    }

    static void chooseDirectory(File dir) throws Exception {
        JFileChooser chooser = showing(JFileChooser.class);
        SwingUtilities.invokeAndWait(() -> {
            chooser.setSelectedFile(dir);
            chooser.approveSelection();
        });
    }

    /** Waits for a message dialog, closes it and returns its message. */
    static String closeMessage() throws Exception {
        JOptionPane pane = showing(JOptionPane.class);
        String message = String.valueOf(pane.getMessage());
        // Setting the value closes the option dialog as OK would; the wait ensures it has gone
        // before the next step looks for another one.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        waitFor(() -> !pane.isShowing());
        return message;
    }

    static <T> T onEdt(Callable<T> call) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        // An exception thrown on the event thread is caught there and rethrown on the caller's
        // thread, so a failure reaches the test. Since invokeAndWait may not be called on the
        // event thread, neither may onEdt.
        SwingUtilities.invokeAndWait(() -> {
            try {
                result.set(call.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        if (failure.get() != null) {
            throw failure.get();
        }
        return result.get();
    }

    /** Polls on the event thread until the call gives a non-null, non-false result (10 s at most). */
    static <T> T waitFor(Callable<T> call) throws Exception {
        // Ten seconds in all, polled every 50 ms.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            T value = onEdt(call);
            // Both null and Boolean.FALSE mean not yet; any other value, Boolean.TRUE included,
            // ends the wait and is returned.
            if (value != null && !Boolean.FALSE.equals(value)) {
                return value;
            }
            Thread.sleep(50);
        }
        // fail throws, so the null return is never reached.
        fail("timed out");
        return null;
    }

    // little-endian byte building
    static byte[] le(Object... parts) {
        // All the parts together must fit in 4096 bytes; a longer result makes put throw
        // BufferOverflowException.
        ByteBuffer buf = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        for (Object p : parts) {
            if (p instanceof Integer) {
                buf.putInt((Integer) p);
            } else if (p instanceof Short) {
                buf.putShort((Short) p);
            } else if (p instanceof Byte) {
                buf.put((Byte) p);
            } else {
                // Any other part is taken to be a byte array and copied whole; a part of another
                // type throws ClassCastException.
                buf.put((byte[]) p);
            }
        }
        // Only the bytes written are returned: after the puts, position is the length.
        byte[] out = new byte[buf.position()];
        buf.flip().get(out);
        return out;
    }

    /**
     * i, s and b box the value as the type le checks for; s and b keep only the low 16 or 8 bits,
     * so b(0xF0) stores the byte −16, whose bits are 0xF0.
     */
    static Integer i(int v) { return v; }
    static Short s(int v) { return (short) v; }
    static Byte b(int v) { return (byte) v; }
}
