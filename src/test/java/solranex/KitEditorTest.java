/*
 * Drives the world browser end to end on a merged two-world archive built before each test, opened
 * through the main window, with the browser window awaited. Tests select tree rows on the event
 * dispatch thread, press buttons or dispatch synthetic mouse events, then read back dialogs, list
 * models and private fields of the browser. Clicks that open a dialog are posted without waiting,
 * so the test thread stays free to find that dialog and close it through the helpers. Every window
 * is disposed after each test. The rendering tests capture the screen and look for the clear
 * colour with drawn pixels on it.
 */
package solranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static solranex.SoundBrowserDialogTest.button;
import static solranex.SoundBrowserDialogTest.click;
import static solranex.SoundBrowserDialogTest.closeMessage;
import static solranex.SoundBrowserDialogTest.disposeAll;
import static solranex.SoundBrowserDialogTest.find;
import static solranex.SoundBrowserDialogTest.onEdt;
import static solranex.SoundBrowserDialogTest.showing;
import static solranex.SoundBrowserDialogTest.waitFor;
import static solranex.SoundBrowserDialogTest.window;
import static solranex.animation.ModelRendererTest.drawn;
import static testdata.WorldBuilder.element;
import static testdata.WorldBuilder.track;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreePath;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import app.bitstream.SceneObject;
import solranex.ui.GaoColors;
import testdata.ArchiveBuilder;
import testdata.WorldBuilder;

/**
 * The world browser as the main window opens it (SolraNex.openEntry -> TrackLoader -> the world
 * readers -> KitEditor) on a test world: a skinned mesh GAO with bones and a group, an actor GAO
 * with an action, animation shape, skeleton, events, a modifier and shape matrices, and a GAO with
 * default events, a light and a script.
 */
public class KitEditorTest {

    /**
     * Holds the archive part written in openWorld and deletes it after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set in openWorld once the browser window is found; every test and helper reads it.
     */
    KitEditor kit;

    @Before
    public void openWorld() throws Exception {
        WorldBuilder w = new WorldBuilder(0x10, 0x11, "BaseWorld");
        // White vertices; skin weights are float bits whose low 16 bits name the vertex (1 and 2, weight about 1).
        w.gao(0x12, "MeshGao").mesh(0x14, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new int[] {0, 1, 2}, -1, -1, -1)
                .skin(5, new int[] {3, 0x3F800001, 0x3F800002}).bones(0x15, 2).group(0x40, 0x41, 0x12, 0x16);
        // The action transition (5 to 6, flags 1, length 8), the shape bytes 1, 2, 0xFD, the two
        // event tracks, the group modifier and the two shape matrices are the exact values the
        // later tests read back.
        w.gao(0x13, "ActorGao").actions(0x20, w.action(0x21, 0, element(0x30, 1, 1, 0, track(0x8000, 4, 10)).transition(5, 6, 1, 8)))
                .shape(0x22, (byte) 1, (byte) 2, (byte) 0xFD).skeleton(0x23, 0x24, 0x15)
                .events(0x25, track(0x8000, 1, 5), track(0x8000, 9, 5)).groupModifier(3, 42).shapeMatrices(2);
        // BoneGao has no mesh or actions; tests use it for the null-flags case and for borrowing
        // another GAO's render reference.
        w.object(0x15, "BoneGao");
        // The light colour 0x332211 comes back as the lighting pane background 0x112233, so the
        // browser shows it with its bytes reversed.
        w.gao(0x16, "EventGao").defaultEvents(0x26, track(0x8000, 2, 7)).light(0x50, 2, 0x332211)
                .script(0x60, 0x61, 0x62, "speed", "count");
        // merged with a WOW read after it, whose name the merged world takes: a blended (deferred)
        // triangle and a textured one, whose texture key gives the renderer a texture slot
        WorldBuilder kitWorld = new WorldBuilder(0x70, 0x71, "KitWorld");
        kitWorld.gao(0x72, "GlassGao").mesh(0x73, new float[] {-4, -4, 0, 4, -4, 0, -4, 4, 0}, new int[] {0, 1, 2}, -1, -1, -1)
                .multiTexture(0x74, 0x41);
        kitWorld.gao(0x75, "TexturedGao").mesh(0x76, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new int[] {0, 1, 2}).textures(0x77, 0x80);
        // The KitWorld is read after BaseWorld, so the merged world takes its name, and Source WOW
        // list shows BaseWorld then KitWorld.
        byte[] merged = WorldBuilder.merged(w, kitWorld);
        // No cut offsets are given, so the archive is written as a single part.
        File[] parts = new ArchiveBuilder().add(WorldBuilder.ROOT, merged).write(tmp.getRoot(), "world");
        SolraNex main = onEdt(() -> new SolraNex());
        // The archive has to be open before openEntry can look up the root entry.
        assertTrue(onEdt(() -> main.openArchive(parts)));
        // Posted without waiting, so this thread can poll for the browser window through window().
        SwingUtilities.invokeLater(() -> main.openEntry(WorldBuilder.ROOT));
        kit = window(KitEditor.class);
    }

    @After
    public void closeAll() throws Exception {
        // Closes whatever windows a test left open, so they cannot be matched by the next test's
        // window lookups.
        disposeAll();
    }

    @Test
    public void treeHoldsColouredGaosAndSelectionFillsPanes() throws Exception {
        // Both the title and the tree root carry the later world's name.
        assertEquals("WOW Browser: KitWorld", kit.getTitle());
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) kit.gaoTree.getModel().getRoot();
        assertEquals("WOW Name: KitWorld", root.getUserObject());
        List<String> names = new ArrayList<>();
        for (int i = 0; i < root.getChildCount(); i++) {
            names.add(((SceneObject) ((DefaultMutableTreeNode) root.getChildAt(i)).getUserObject()).getTrimmedName());
        }
        // Only the first four children are checked; the KitWorld GAOs come after them, with
        // GlassGao at index 5.
        assertEquals(List.of("MeshGao", "ActorGao", "EventGao", "BoneGao"), names.subList(0, 4));
        assertEquals(GaoColors.geometryColor, rendered(root, 0).getForeground());
        assertEquals(GaoColors.animationColor, rendered(root, 1).getForeground());
        // Index -1 renders the root itself, so this checks that BoneGao gets the same default
        // foreground as the root.
        assertEquals(rendered(root, -1).getForeground(), rendered(root, 3).getForeground());

        select(1);
        assertEquals("Action Key: 21, Loop start elem: 0", kit.actionList.getModel().getElementAt(0));
        assertTrue(text("positionArea").startsWith("Name: ActorGao"));
        assertTrue(text("boundingBoxArea").endsWith("This is a Axis Aligned Bounding Box.\n"));
        assertTrue(text("miscInfoLabel").startsWith("unk5f1: 1.000000, unk5f2: 100.000000"));
        select(2);
        assertTrue(text("lightingArea").startsWith("Lighting:" + System.lineSeparator() + "Light: flags: 2 [Spot light], color: 332211,"));
        // The mask drops the alpha byte before comparing the background colour.
        assertEquals(0x112233, 0xFFFFFF & ((JTextArea) field("lightingArea")).getBackground().getRGB());
        select(0);
        assertEquals(0, kit.actionList.getModel().getSize());
        assertEquals("Unk1g: 8 [0][T], Unk2g: 0 [0, ZListId: 4]", text("unkInfoLabel"));

        // A GAO whose flags2 is null fills its panes, and Render geometry and the bones info skip it
        // (its flags are put back before the tree paints it).
        SceneObject bone = (SceneObject) ((DefaultMutableTreeNode) root.getChildAt(3)).getUserObject();
        // Kept so the flags can be restored. Everything else runs in one EDT block, so the tree
        // never paints BoneGao while its flags are null.
        Integer flags = bone.getFlags2();
        assertEquals("Name: BoneGao", onEdt(() -> {
            bone.setFlags(null);
            kit.gaoTree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(3)).getPath()));
            button(kit, "Render geometry").doClick();
            button(kit, "View bones info/shape matrices").doClick();
            bone.setFlags(flags);
            // The first line of the position pane is joined to the misc label. The expected "Name:
            // BoneGao" therefore also requires that label to be empty.
            return ((JTextArea) field("positionArea")).getText().split("\n")[0] + ((JLabel) field("miscInfoLabel")).getText();
        }));
    }

    @Test
    public void actionElementShowsTransitionShapeAndEvents() throws Exception {
        select(1);
        // Selecting the action is what fills actionElemModel, so the size check must come after
        // it.
        SwingUtilities.invokeAndWait(() -> kit.actionList.setSelectedIndex(0));
        assertEquals(1, kit.actionElemModel.getSize());
        SwingUtilities.invokeAndWait(() -> kit.actionElemList.setSelectedIndex(0));
        // A single click with Alt opens the transition message. The double click below opens the
        // event viewer.
        clickElement(InputEvent.ALT_MASK, 1);
        assertEquals("ActionsElemTransitionStruct count: 1, unk2: 0\n---\nactionID (to find): 5\n"
                + "actionID (to play tansition): 6, Flags: 1 (1), Length: 8 (8)\n", closeMessage());
        clickElement(0, 2);
        assertEquals("Event viewer (Track count: 1)", closeViewer());
        click(button(kit, "View animation shape data "));
        // The shape byte 0xFD reads as signed -3, and the dialog shows it as "-3 (fd)".
        assertEquals("Animation Shape information\n\nboneID: 1 (1), ID: 2 (2), groupElementID: -3 (fd) (This GAO must be hidden)\n", closeText());
    }

    @Test
    public void infoButtonsShowTheGaoValues() throws Exception {
        select(0);
        // The Ctrl-click on the tree opens a message listing the GAO's set flag bits. closeMessage
        // waits for that message and closes it.
        SwingUtilities.invokeLater(() -> kit.gaoTree.dispatchEvent(new MouseEvent(kit.gaoTree, MouseEvent.MOUSE_CLICKED, 0, InputEvent.CTRL_MASK, 5, 5, 1, false)));
        assertEquals("Has:     1000h, \nHas:     2000h, \nHas:     4000h, \nHas:   200000h, \nHas:   800000h, \nHas:  1000000h, \n", closeMessage());
        SwingUtilities.invokeLater(() -> {
            // The listeners are called directly so the event carries CTRL_MASK, which a plain
            // click cannot set. With Ctrl held, the button shows skin information instead of a
            // render window.
            for (ActionListener l : button(kit, "Render geometry").getActionListeners()) {
                l.actionPerformed(new ActionEvent(kit, ActionEvent.ACTION_PERFORMED, "", ActionEvent.CTRL_MASK));
            }
        });
        String skin = closeText();
        // The text is passed as the assertion message, so a failure prints the whole dialog.
        assertTrue(skin, skin.startsWith("Skin (SKN) information\n\nUnk1: 5\n0. MultiPart gao group elem id (skinBoneID): 3\nSKN Weight Array elem num: 2\nMatrix 4x4:"));
        click(button(kit, "Source WOW list"));
        assertEquals("This merged WOW has been created from these WOWs:\n\nBaseWorld\nKitWorld\n", closeMessage());
        select(1);
        click(button(kit, "View modifier summary"));
        assertEquals("This GAO contains these modifiers:\n\n--" + System.lineSeparator() + "Name: app.anim.modifiers.GroupModifier" + System.lineSeparator(), closeMessage());
        click(button(kit, "View Event"));
        assertEquals("Event viewer (Track count: 2): ActorGao", closeViewer());
        select(2);
        click(button(kit, "View Event"));
        assertEquals("Event viewer (Track count: 1): EventGao", closeViewer());
        // BoneGao has no actions (flag 2 clear, so no action count); given EventGao's default events, it shows them.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) kit.gaoTree.getModel().getRoot();
        SceneObject bone = (SceneObject) ((DefaultMutableTreeNode) root.getChildAt(3)).getUserObject();
        // BoneGao borrows EventGao's render reference, so View Event finds EventGao's single
        // default-event track. The viewer's title still names BoneGao.
        bone.setRenderRef(((SceneObject) ((DefaultMutableTreeNode) root.getChildAt(2)).getUserObject()).getRenderRef());
        select(3);
        click(button(kit, "View Event"));
        assertEquals("Event viewer (Track count: 1): BoneGao", closeViewer());
    }

    @Test
    public void groupBonesAndActionGroupDialogsListTheirGaos() throws Exception {
        select(0);
        // Group 0x40 was built with members 0x12 and 0x16, that is MeshGao and EventGao.
        assertEquals(List.of("MeshGao", "EventGao"), closeList("View Group members", GroupBrowserDialog.class));
        // Follows bones(0x15, 2): one bone, BoneGao, with first index 2.
        assertEquals(List.of("0. Bone GAO: BoneGao, First index: 2"), closeList("View bones info/shape matrices", BonesInfoDialog.class));
        select(1);
        assertEquals(List.of("BoneGao"), closeList("View Action/Event GAO members", GroupBrowserDialog.class));
        // shapeMatrices(2) gives two rows. The second starts with the first row of an identity
        // matrix.
        List<String> matrices = closeList("View bones info/shape matrices", BonesInfoDialog.class);
        assertEquals(2, matrices.size());
        assertTrue(matrices.get(1), matrices.get(1).startsWith("1. Matrix 4x4:  [1.0, 0.0, 0.0, 0.0]"));
    }

    @Test
    public void scriptingGaoShowsItsVariablesAndTheirNames() throws Exception {
        select(2);
        // The summary model's toString prints its single element in list brackets.
        assertEquals("[Variables: 2 elems]", kit.summaryModel.toString());
        click((AbstractButton) field("variablesRadio"));
        SwingUtilities.invokeAndWait(() -> kit.summaryList.setSelectedIndex(0));
        // Each variable takes four bytes, so the two names sit at offsets 0 and 4.
        assertEquals("[speed, Offset: 0x0 (0), count, Offset: 0x4 (4)]", kit.variableNamesModel.toString());
    }

    /** Render geometry opens a render window on the selected GAO and draws it. */
    @Test
    public void renderGeometryShowsTheGao() throws Exception {
        select(0);
        click(button(kit, "Render geometry"));
        // fromThird 0 accepts drawn pixels anywhere across the frame's width.
        waitForFrame("SolraNex Model Renderer Window: MeshGao", 0);
    }

    /**
     * Render World opens a render window on all the world's GAOs and draws them; the blended glass,
     * drawn in the deferred pass, stands where its own matrix puts it, right of the others.
     */
    @Test
    public void renderWorldShowsTheWorld() throws Exception {
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) kit.gaoTree.getModel().getRoot();
        // Index 5 is GlassGao, the first KitWorld GAO after the six BaseWorld ones before it.
        SceneObject glass = (SceneObject) ((DefaultMutableTreeNode) root.getChildAt(5)).getUserObject();
        assertEquals("GlassGao", glass.getTrimmedName());
        // Moving the glass to x = 12 puts it right of the others. fromThird 2 then demands drawn
        // pixels in the rightmost third, where only the deferred glass can be.
        glass.getTransformA().getTranslation().setX(12F);
        click(button(kit, "Render World"));
        waitForFrame("SolraNex Model Renderer Window: World (KitWorld)", 2);
    }

    /** Close disposes the browser. */
    @Test
    public void closeDisposesTheBrowser() throws Exception {
        click(button(kit, "Close"));
        // Polls until dispose has made the browser non-displayable.
        waitFor(() -> !kit.isDisplayable());
    }

    // ---- helpers ----

    /** Waits for the render window with this title to show the clear colour with something drawn on it from the given third of its width on; returns the window. */
    static JDialog waitForFrame(String title, int fromThird) throws Exception {
        // Polls every window for a showing dialog whose title matches exactly.
        JDialog window = waitFor(() -> {
            for (Window win : Window.getWindows()) {
                if (win instanceof JDialog && win.isShowing() && title.equals(((JDialog) win).getTitle())) {
                    return (JDialog) win;
                }
            }
            return null;
        });
        // Robot reads real screen pixels, so this test needs a visible display.
        Robot robot = new Robot();
        waitFor(() -> {
            BufferedImage frame = robot.createScreenCapture(new Rectangle(window.getContentPane().getLocationOnScreen(), window.getContentPane().getSize()));
            // For example, with a 300-pixel-wide frame and fromThird 2, from is 200, and only
            // columns 200 to 299 are counted.
            int from = frame.getWidth() * fromThird / 3;
            // Pixel (5, 5) must already show the clear colour 0x555555, and more than 100 drawn
            // pixels must lie in the counted part.
            return (frame.getRGB(5, 5) & 0xFFFFFF) == 0x555555 && drawn(frame.getSubimage(from, 0, frame.getWidth() - from, frame.getHeight())) > 100;
        });
        return window;
    }

    Component rendered(DefaultMutableTreeNode root, int child) throws Exception {
        // A negative index renders the root node instead of a child.
        Object node = child < 0 ? root : root.getChildAt(child);
        // Rendered as an unselected, unfocused leaf at row 0, so the colour is the GAO's own and
        // not the selection highlight.
        return onEdt(() -> kit.gaoTree.getCellRenderer().getTreeCellRendererComponent(kit.gaoTree, node, false, false, true, 0, false));
    }

    void select(int child) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            DefaultMutableTreeNode root = (DefaultMutableTreeNode) kit.gaoTree.getModel().getRoot();
            kit.gaoTree.setSelectionPath(new TreePath(((DefaultMutableTreeNode) root.getChildAt(child)).getPath()));
        });
    }

    Object field(String name) throws Exception {
        // getDeclaredField finds only fields declared on KitEditor itself, private ones included,
        // and not inherited ones.
        java.lang.reflect.Field f = KitEditor.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(kit);
    }

    String text(String name) throws Exception {
        Object c = field(name);
        // The component text is read on the event dispatch thread.
        return onEdt(() -> c instanceof JLabel ? ((JLabel) c).getText() : ((JTextArea) c).getText());
    }

    void clickElement(int modifiers, int count) {
        // Posted without waiting because the click may open a dialog that the test must then find
        // and close. Point (5, 5) lies in the list's first row, and count sets the click count the
        // list sees.
        SwingUtilities.invokeLater(() -> kit.actionElemList.dispatchEvent(
                new MouseEvent(kit.actionElemList, MouseEvent.MOUSE_CLICKED, 0, modifiers, 5, 5, count, false)));
    }

    /** Waits for a message dialog whose message is a scrolled text area, closes it and returns the text. */
    static String closeText() throws Exception {
        JOptionPane pane = showing(JOptionPane.class);
        // The message component is searched for its JTextArea, which sits inside a scroll pane.
        String text = onEdt(() -> find((JComponent) pane.getMessage(), JTextArea.class).getText());
        // Setting the option pane's value is what makes its dialog close.
        SwingUtilities.invokeAndWait(() -> pane.setValue(JOptionPane.OK_OPTION));
        return text;
    }

    static String closeViewer() throws Exception {
        // The title is read after dispose, since disposing does not clear it.
        EventViewerDialog viewer = window(EventViewerDialog.class);
        SwingUtilities.invokeAndWait(viewer::dispose);
        return viewer.getTitle();
    }

    /** Clicks the button, then returns the rows of the dialog it opens (names of the GAOs listed) and closes it by its Close button. */
    List<String> closeList(String buttonText, Class<? extends JDialog> type) throws Exception {
        click(button(kit, buttonText));
        JDialog dialog = window(type);
        List<String> rows = new ArrayList<>();
        onEdt(() -> {
            // Takes the first JList found in the dialog.
            JList list = find(dialog, JList.class);
            for (int i = 0; i < list.getModel().getSize(); i++) {
                Object row = list.getModel().getElementAt(i);
                // Group dialogs list SceneObjects, while the bones dialog lists plain strings.
                rows.add(row instanceof SceneObject ? ((SceneObject) row).getTrimmedName() : (String) row);
            }
            return null;
        });
        AbstractButton close = button(dialog, "Close");
        click(close);
        // Waits until the dialog is hidden so later window lookups cannot find it.
        waitFor(() -> !dialog.isShowing());
        return rows;
    }
}
