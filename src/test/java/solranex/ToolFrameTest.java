package solranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jogamp.newt.event.MouseEvent;

import Common.data.KeyframeData;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.anim.modifiers.GroupModifier;
import app.bitstream.RecordHeader;
import app.bitstream.SceneObject;
import archive.big.BigArchive;
import archive.big.IdList;
import archive.big.ResourceIndex;
import solranex.animation.ModelRenderer;
import solranex.animation.ModelUtil;
import solranex.ui.EventButton;
import testdata.ArchiveBuilder;
import testdata.WorldBuilder;

/**
 * The renderer controls, the event viewer and the goto dialog, driven like a user drives them on a
 * GAO of a test world that the renderer shows (Xvfb, Mesa GL).
 */
public class ToolFrameTest {
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   /** Key data of a position key (type flags 1): one Vector3. */
   private static final byte[] V = new byte[12];
   private static final float[] TRIANGLE = {-50, -50, 0, 50, -50, 0, 0, 50, 0};

   private TrackLoader loader;
   private ModelRenderer renderer;
   private ToolFrame frame;

   @After
   public void closeWindows() throws Exception {
      edt(() -> {
         for (Window w : Window.getWindows()) {
            w.dispose();
         }
      });
   }

   /**
    * Owner: two bones (BoneA with a morph modifier) and two actions: 0 with a keyed track (frames
    * 4, 0, 6) and an idle one (frame 10), 1 with a keyed track only.
    */
   private WorldBuilder ownerWorld() {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Controls");
      w.gao(0x12, "Owner").skeleton(0x41, 0x42, 0x31, 0x32)
            .actions(0x20, w.action(0x21, 0, WorldBuilder.element(0x22, 1, 1, 1,
                  WorldBuilder.track(0x8000, 0, 4, 0, 6).key(0, 1, V).key(1, 1, V).key(2, 1, V), WorldBuilder.track(0, 1, 10))),
                  w.action(0x23, 0, WorldBuilder.element(0x24, 1, 1, 1, WorldBuilder.track(0x8000, 0, 8).key(0, 1, V))));
      w.object(0x31, "BoneA").father(0x12, 0, 1, 0).groupModifier(3, -1, 0);
      w.object(0x32, "BoneB").father(0x12, 1, 0, 0);
      return w;
   }

   /** Decodes the world and renders its GAO at index as KitEditor's "Render geometry" does; returns the GAO. */
   private SceneObject render(WorldBuilder world, int index) throws Exception {
      BigArchive archive = new ArchiveBuilder().add(WorldBuilder.ROOT, world.entry()).open(dir.getRoot(), "world");
      loader = new TrackLoader(WorldBuilder.ROOT, archive, null, new IdList(), new ResourceIndex());
      assertTrue(loader.decode());
      RecordHeader header = loader.getChunk();
      SceneObject gao = (SceneObject) ((TrackEntry) ((TreeMap) header.getFlags().getFlags().get(index)).firstEntry().getValue()).getDecoder();
      edt(() -> {
         renderer = new ModelRenderer(null);
         renderer.setSourceFile(loader);
         renderer.setProject(header);
         renderer.setModelName(gao.getTrimmedName());
         renderer.setTextureLoader(loader.getListener());
         renderer.setObjectMode(Boolean.TRUE);
         renderer.setWorldMode(Boolean.FALSE);
         renderer.setMouseSensitivity(0.01F);
         renderer.setAnimationEnabled(Boolean.valueOf((gao.getFlags2().intValue() & 2) != 0));
         renderer.setFocusObject(Boolean.TRUE);
         renderer.loadModel(gao);
      });
      frame = window(ToolFrame.class);
      return gao;
   }

   private static SceneObject bone(SceneObject owner, int index) {
      return (SceneObject) ((TrackEntry) ((TreeMap) ModelUtil.getChildEntries(owner).get(index)).firstEntry().getValue()).getDecoder();
   }

   private static String pose(SceneObject bone) {
      return Arrays.toString(bone.getTransformD().toFloatArray(Boolean.TRUE, Boolean.TRUE));
   }

   /** Select, drag, reset one, reset all, and camera mode move or restore the bone as their code says. */
   @Test
   public void boneControlsMoveAndResetTheSelectedBone() throws Exception {
      SceneObject owner = render(ownerWorld(), 0);
      SceneObject boneA = bone(owner, 0);
      String rest = pose(boneA);
      JList bones = list(frame, "BoneA");
      assertEquals(2, bones.getModel().getSize());
      assertEquals("BoneB", bones.getModel().getElementAt(1));

      edt(() -> bones.setSelectedIndex(0));
      click(frame, "Select bone to manipulate");
      drag(40, 30);
      assertNotEquals(rest, pose(boneA));
      click(frame, "Reset bone to default value");
      assertEquals(rest, pose(boneA));

      drag(-20, 10);
      assertNotEquals(rest, pose(boneA));
      click(frame, "Reset all bones to default values");
      assertEquals(rest, pose(boneA));

      click(frame, "Camera manipulation");
      drag(40, 30);
      assertEquals(rest, pose(boneA));
   }

   /** A GAO with a mesh whose one chunk uses a type-4 material. */
   private static WorldBuilder plainWorld() {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Chunks");
      w.gao(0x50, "Plain").mesh(0x51, TRIANGLE, new int[] {0, 1, 2}).material(0x52, 1);
      return w;
   }

   /** A chunk of a type-4 material enables the checkbox, which switches the chunk's rendering. */
   @Test
   public void chunkCheckboxSwitchesTheTriangleChunk() throws Exception {
      SceneObject plain = render(plainWorld(), 0);
      assertEquals(1, frame.chunkModel.getSize());

      edt(() -> frame.chunkList.setSelectedIndex(0));
      assertTrue(frame.chunkEnabledCheckBox.isEnabled());
      assertTrue(frame.chunkEnabledCheckBox.isSelected());
      assertTrue(frame.detailsArea.getText().startsWith("Normal material ID"));
      edt(() -> frame.chunkEnabledCheckBox.doClick());
      assertFalse(ToolFrame.getTriangleChunks(plain)[0].isEnabled());
      edt(() -> frame.chunkEnabledCheckBox.doClick());
      assertTrue(ToolFrame.getTriangleChunks(plain)[0].isEnabled());
   }

   /** Set elem fills an unset (-1) value, Unset elem clears a set one after confirmation, Set stores min/max. */
   @Test
   public void morphControlsSetAndUnsetElementsAndStoreMinMax() throws Exception {
      SceneObject owner = render(ownerWorld(), 0);
      KeyframeData key = (KeyframeData) ((GroupModifier) bone(owner, 0).getItemNodes().get(0)).getPoints().get(0);
      JList bones = list(frame, "BoneA");
      edt(() -> bones.setSelectedIndex(0));
      assertEquals("Modifier #0", frame.modifierCombo.getItemAt(0));
      edt(() -> frame.groupList.setSelectedIndex(0));
      assertEquals(Arrays.asList("-1", "0"), Arrays.asList(frame.morphModel.toArray()));

      edt(() -> frame.morphList.setSelectedIndex(0));
      later(() -> click(frame, "Set elem"));
      answer("0", "OK");
      edt(() -> { });
      assertEquals(Arrays.asList(0, 0), key.getValues());
      assertEquals("0", frame.morphModel.get(0));
      assertTrue(text(frame, "Affected vertices: ").startsWith("Affected vertices: "));

      edt(() -> frame.morphList.setSelectedIndex(1));
      later(() -> click(frame, "Unset Elem"));
      answer(null, "Yes");
      edt(() -> { });
      assertEquals(Arrays.asList(0, -1), key.getValues());

      edt(() -> {
         frame.minField.setText("0.25");
         frame.maxField.setText("2");
      });
      click(SwingUtilities.getAncestorOfClass(JPanel.class, frame.morphList), "Set");
      assertEquals(0.25f, key.getMinValue(), 0f);
      assertEquals(2f, key.getMaxValue(), 0f);
      edt(() -> frame.minField.setText("x"));
      click(SwingUtilities.getAncestorOfClass(JPanel.class, frame.morphList), "Set");
      assertEquals("0.25", frame.minField.getText());
   }

   /** Play starts the selected action in the renderer; Stop ends it and puts the bones back. */
   @Test
   public void playStartsTheActionAndStopResetsTheBones() throws Exception {
      SceneObject owner = render(ownerWorld(), 0);
      String rest = pose(bone(owner, 0));
      edt(() -> frame.actionList.setSelectedIndex(1));
      click(frame, "Play");
      assertEquals("Stop", frame.playButton.getText());
      waitFor(() -> renderer.isAnimationRunning());

      bone(owner, 0).getTransformD().setM03(7f);
      click(frame, "Stop");
      assertEquals("Play", frame.playButton.getText());
      assertFalse(renderer.isAnimationRunning());
      assertEquals(rest, pose(bone(owner, 0)));
   }

   /** Attach Action Kit lists the world's kits; the chosen one replaces the object's actions, and Play plays them. */
   @Test
   public void attachedActionKitFillsTheActionListAndPlays() throws Exception {
      WorldBuilder w = ownerWorld();
      w.gao(0x60, "Kit").actions(0x61, w.action(0x62, 0, WorldBuilder.element(0x63, 1, 1, 1, WorldBuilder.track(0x8000, 0, 5).key(0, 1, V))),
            w.action(0x64, 0, WorldBuilder.element(0x63, 1, 1, 1)), w.action(0x65, 0, WorldBuilder.element(0x63, 1, 1, 1)));
      w.gao(0x70, "Bare").skeleton(0x71, 0x72, 0x73);
      w.object(0x73, "BoneC").father(0x70, 0, 0, 1);
      SceneObject bare = render(w, 2);
      assertEquals(0, frame.actionList.getModel().getSize());

      later(() -> click(frame, "Attach Action Kit"));
      ActionKitDialog kits = window(ActionKitDialog.class);
      assertEquals(Arrays.asList("Owner (Action count: 2)", "Kit (Action count: 3)"), items(kits.kitList));
      edt(() -> kits.kitList.setSelectedIndex(1));
      click(kits, "Attach");
      assertFalse(kits.isShowing());

      SceneObject kit = (SceneObject) ((TrackEntry) ((TreeMap) loader.getChunk().getFlags().getFlags().get(1)).firstEntry().getValue()).getDecoder();
      assertSame(kit.getRefB(), bare.getRefB());
      assertEquals(3, frame.actionList.getModel().getSize());
      edt(() -> frame.actionList.setSelectedIndex(0));
      click(frame, "Play");
      waitFor(() -> renderer.isAnimationRunning());
   }

   /**
    * EV opens the event viewer on the chosen element: one sidebar button per track, one coloured
    * button per frame (zero-length frames grouped), and the layout follows a resize.
    */
   @Test
   public void eventViewerListsTheActionTracks() throws Exception {
      render(ownerWorld(), 0);
      EventViewerDialog viewer = openViewer();
      assertEquals("Event viewer (Track count: 2): Owner", viewer.getTitle());
      List<EventButton> side = find(viewer.sidebarScroll, EventButton.class);
      assertEquals(2, side.size());
      assertEquals(Color.LIGHT_GRAY, side.get(0).getBackground());
      assertEquals(Color.MAGENTA, side.get(1).getBackground());

      List<EventButton> frames = find(viewer.trackScroll, EventButton.class);
      // track 0: 4, (0 grouped) and 6; track 1: 10 (idle)
      assertEquals(4, frames.size());
      assertEquals(Color.LIGHT_GRAY, frames.get(0).getBackground());
      assertEquals(20, frames.get(0).getWidth());
      assertEquals(Color.ORANGE, frames.get(3).getBackground());
      assertEquals("<html>Delay</html>", frames.get(3).getText());
      assertEquals(Color.PINK, frames.get(1).getBackground());
      assertEquals(new Point(20, 0), frames.get(1).getLocation());
      assertEquals(new Point(0, 25), frames.get(3).getLocation());

      edt(() -> viewer.setSize(900, 700));
      waitFor(() -> viewer.trackScroll.getWidth() == viewer.contentPanel.getWidth() - 100 && viewer.contentPanel.getWidth() > 800);
      assertEquals(viewer.contentPanel.getHeight() - 30, viewer.sidebarScroll.getHeight());
   }

   /** Clicking a frame shows its label and details, CTRL-click its program code, and "?" the colour legend. */
   @Test
   public void eventViewerFrameDetailsAndLegend() throws Exception {
      render(ownerWorld(), 0);
      EventViewerDialog viewer = openViewer();
      EventButton first = find(viewer.trackScroll, EventButton.class).get(3);

      later(first::doClick);
      assertTrue(message(JTextArea.class).getText().startsWith("Delay\ntrackFrameLen: 10 (stored as short)\n"));
      answer(null, "OK");

      Robot robot = new Robot();
      Point at = first.getLocationOnScreen();
      robot.keyPress(KeyEvent.VK_CONTROL);
      robot.mouseMove(at.x + 5, at.y + 5);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      robot.keyRelease(KeyEvent.VK_CONTROL);
      assertEquals("Programcode details:\nNot a programcode frame.", message(JTextArea.class).getText());
      answer(null, "OK");

      later(() -> click(viewer, "?"));
      assertTrue(((String) optionPane().getMessage()).contains("<b>GREEN</b> colored track frames contain programcode"));
      answer(null, "OK");
   }

   /** Cancel hides the goto dialog without moving the view; Goto with a field that is no float stays open. */
   @Test
   public void gotoCancelAndBadInputLeaveTheView() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Goto");
      w.gao(0x50, "Plain").mesh(0x51, new float[] {-4, -4, 0, 4, -4, 0, -4, 4, 0}, new int[] {0, 1, 2}, -1, -1, -1);
      render(w, 0);
      Component canvas = find(renderWindow(), java.awt.Canvas.class).get(0);
      waitFor(() -> !new Color(0x555555).equals(centre(canvas)));
      Color before = centre(canvas);

      GotoPositionDialog dialog = new GotoPositionDialog(null, true, renderer);
      later(() -> dialog.setVisible(true));
      waitFor(dialog::isShowing);
      edt(() -> dialog.xField.setText("100"));
      click(dialog, "Cancel");
      assertFalse(dialog.isShowing());

      later(() -> dialog.setVisible(true));
      waitFor(dialog::isShowing);
      edt(() -> dialog.zField.setText("far"));
      click(dialog, "Goto");
      assertTrue(dialog.isShowing());
      Thread.sleep(300);
      assertEquals(before, centre(canvas));
   }

   private EventViewerDialog openViewer() throws Exception {
      edt(() -> frame.actionList.setSelectedIndex(0));
      later(() -> click(frame, "EV"));
      answer("0", "OK");
      return window(EventViewerDialog.class);
   }

   private JDialog renderWindow() throws Exception {
      for (Window w : Window.getWindows()) {
         if (w.isShowing() && w instanceof JDialog && ((JDialog) w).getTitle().startsWith("SolraNex Model Renderer Window")) {
            return (JDialog) w;
         }
      }
      throw new AssertionError("no render window");
   }

   /** The colour shown a little left of the component's centre (inside the test triangle), as the screen shows it. */
   private static Color centre(Component c) throws Exception {
      Point p = c.getLocationOnScreen();
      return new Robot().getPixelColor(p.x + c.getWidth() / 2 - 20, p.y + c.getHeight() / 2);
   }

   private void drag(int dx, int dy) {
      renderer.mousePressed(mouse(MouseEvent.EVENT_MOUSE_PRESSED, 100, 100));
      renderer.mouseDragged(mouse(MouseEvent.EVENT_MOUSE_DRAGGED, 100, 100));
      renderer.mouseDragged(mouse(MouseEvent.EVENT_MOUSE_DRAGGED, 100 + dx, 100 + dy));
   }

   private MouseEvent mouse(short type, int x, int y) {
      return new MouseEvent(type, renderer, System.currentTimeMillis(), com.jogamp.newt.event.InputEvent.BUTTON1_MASK, x, y,
            (short) 1, MouseEvent.BUTTON1, new float[3], 1f);
   }

   // --- Swing helpers ---------------------------------------------------------------------------

   private interface Action {
      void run() throws Exception;
   }

   private static void edt(Action action) throws Exception {
      if (SwingUtilities.isEventDispatchThread()) {
         action.run();
         return;
      }
      AtomicReference<Exception> failure = new AtomicReference<>();
      SwingUtilities.invokeAndWait(() -> {
         try {
            action.run();
         } catch (Exception e) {
            failure.set(e);
         }
      });
      if (failure.get() != null) {
         throw failure.get();
      }
   }

   /** Runs on the EDT without waiting, for actions that open a modal dialog. */
   private static void later(Action action) {
      SwingUtilities.invokeLater(() -> {
         try {
            action.run();
         } catch (Exception e) {
            throw new RuntimeException(e);
         }
      });
   }

   private static void waitFor(Callable<Boolean> condition) throws Exception {
      for (int i = 0; i < 100; i++) {
         if (condition.call()) {
            return;
         }
         Thread.sleep(100);
      }
      throw new AssertionError("condition not met");
   }

   private static <T extends Window> T window(Class<T> type) throws Exception {
      AtomicReference<T> found = new AtomicReference<>();
      waitFor(() -> {
         for (Window w : Window.getWindows()) {
            if (type.isInstance(w) && w.isShowing()) {
               found.set(type.cast(w));
               return true;
            }
         }
         return false;
      });
      return found.get();
   }

   private static JOptionPane optionPane() throws Exception {
      AtomicReference<JOptionPane> found = new AtomicReference<>();
      waitFor(() -> {
         for (Window w : Window.getWindows()) {
            if (w.isShowing() && w instanceof JDialog && !find((JDialog) w, JOptionPane.class).isEmpty()) {
               found.set(find((JDialog) w, JOptionPane.class).get(0));
               return true;
            }
         }
         return false;
      });
      return found.get();
   }

   private static <T extends Component> T message(Class<T> type) throws Exception {
      return find(optionPane(), type).get(0);
   }

   /** Types input (if any) into the shown option dialog and presses the named button. */
   private static void answer(String input, String button) throws Exception {
      JOptionPane pane = optionPane();
      edt(() -> {
         if (input != null) {
            find(pane, JTextField.class).get(0).setText(input);
         }
         click(pane, button);
      });
   }

   private static void click(Container c, String text) throws Exception {
      for (AbstractButton b : find(c, AbstractButton.class)) {
         if (text.equals(b.getText())) {
            edt(b::doClick);
            return;
         }
      }
      throw new AssertionError("no button " + text);
   }

   private static String text(Container c, String prefix) {
      for (javax.swing.JLabel l : find(c, javax.swing.JLabel.class)) {
         if (l.getText() != null && l.getText().startsWith(prefix)) {
            return l.getText();
         }
      }
      return "";
   }

   private static JList list(Container c, Object first) {
      for (JList l : find(c, JList.class)) {
         if (l.getModel().getSize() > 0 && first.equals(l.getModel().getElementAt(0))) {
            return l;
         }
      }
      throw new AssertionError("no list starting with " + first);
   }

   private static List<Object> items(JList list) {
      List<Object> items = new ArrayList<>();
      for (int i = 0; i < list.getModel().getSize(); i++) {
         items.add(list.getModel().getElementAt(i));
      }
      return items;
   }

   private static <T extends Component> List<T> find(Container c, Class<T> type) {
      List<T> found = new ArrayList<>();
      for (Component child : c.getComponents()) {
         if (type.isInstance(child)) {
            found.add(type.cast(child));
         }
         if (child instanceof Container) {
            found.addAll(find((Container) child, type));
         }
      }
      return found;
   }
}
