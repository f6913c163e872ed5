package solranex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static solranex.SoundBrowserDialogTest.button;
import static solranex.SoundBrowserDialogTest.click;
import static solranex.SoundBrowserDialogTest.disposeAll;
import static solranex.SoundBrowserDialogTest.find;
import static solranex.SoundBrowserDialogTest.onEdt;
import static solranex.SoundBrowserDialogTest.showing;
import static solranex.SoundBrowserDialogTest.waitFor;
import static solranex.SoundBrowserDialogTest.window;

import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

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

import com.jogamp.newt.awt.NewtCanvasAWT;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.GLAnimatorControl;

import Common.data.KeyframeData;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.anim.modifiers.GroupModifier;
import app.bitstream.SceneObject;
import archive.big.BigArchive;
import archive.big.IdList;
import archive.big.ResourceIndex;
import solranex.animation.ModelRenderer;
import solranex.animation.ModelRendererTest;
import solranex.animation.ModelUtil;
import solranex.ui.EventButton;
import testdata.ArchiveBuilder;
import testdata.WorldBuilder;

/**
 * The renderer controls, the event viewer and the goto dialog, driven as a user drives them on a
 * GAO of a test world that the renderer shows (Xvfb, Mesa GL).
 */
public class ToolFrameTest {
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   /** Key data of a position key (type flags 1): one Vector3. */
   private static final byte[] V = new byte[12];

   private TrackLoader loader;
   private ModelRenderer renderer;
   private ToolFrame frame;

   @After
   public void closeWindows() throws Exception {
      // Closes every window a test left open, so the next test's window lookups find only its own.
      disposeAll();
   }

   /**
    * Owner: two bones (BoneA with a morph modifier) and two actions: 0 with a keyed track (frames
    * 4, 0, 6) and an idle one (frame 10), 1 with a keyed track only.
    */
   private static WorldBuilder ownerWorld() {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Controls");
      // Action 0's keyed track has frames of length 4, 0 and 6 and its idle track one of 10; the
      // event viewer tests count and place these buttons.
      w.gao(0x12, "Owner").skeleton(0x41, 0x42, 0x31, 0x32)
            .actions(0x20, w.action(0x21, 0, WorldBuilder.element(0x22, 1, 1, 1,
                  WorldBuilder.track(0x8000, 0, 4, 0, 6).key(0, 1, V).key(1, 1, V).key(2, 1, V), WorldBuilder.track(0, 1, 10))),
                  w.action(0x23, 0, WorldBuilder.element(0x24, 1, 1, 1, WorldBuilder.track(0x8000, 0, 8).key(0, 1, V))));
      // Two group modifiers fill the modifier combo with two entries; the first one's values (-1,
      // 0) are what the morph test reads, sets and unsets.
      w.object(0x31, "BoneA").father(0x12, 0, 1, 0).groupModifier(3, -1, 0).groupModifier(5, 7).morphPoint(8, 9);
      w.object(0x32, "BoneB").father(0x12, 1, 0, 0);
      return w;
   }

   /** Owner whose shape block gives BoneA (row 0) shape #1 of its group: ShapeX (one triangle) or ShapeY (two, a modifier); BoneB has a triangle. */
   private static WorldBuilder shapeWorld() {
      float[] xyz = {0, 0, 0, 1, 0, 0, 0, 1, 0};
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Shapes");
      w.gao(0x12, "Owner").skeleton(0x41, 0x42, 0x31, 0x32).shape(0x43, (byte) 0, (byte) 0, (byte) 1);
      w.object(0x31, "BoneA").father(0x12, 0, 1, 0).group(0x81, 0x82, 0x90, 0x91);
      w.object(0x32, "BoneB").father(0x12, 1, 0, 0).mesh(0x33, xyz, new int[] {0, 1, 2});
      w.object(0x90, "ShapeX").mesh(0x92, xyz, new int[] {0, 1, 2});
      // The second triangle repeats the first reversed, so ShapeY's chunk counts two triangles
      // against ShapeX's one.
      w.object(0x91, "ShapeY").mesh(0x93, xyz, new int[] {0, 1, 2, 2, 1, 0}).groupModifier(3, -1);
      return w;
   }

   /** Plain: a white triangle over the middle of the view. */
   private static WorldBuilder plainWorld() {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Plain");
      // Colour -1 has every bit set, so all three vertices are opaque white.
      w.gao(0x50, "Plain").mesh(0x51, new float[] {-4, -4, 0, 4, -4, 0, -4, 4, 0}, new int[] {0, 1, 2}, -1, -1, -1);
      return w;
   }

   /** Decodes the world and renders its GAO at index as KitEditor's "Render geometry" does; returns the GAO. */
   private SceneObject render(WorldBuilder world, int index) throws Exception {
      BigArchive archive = new ArchiveBuilder().add(WorldBuilder.ROOT, world.entry()).open(dir.getRoot(), "world");
      loader = new TrackLoader(WorldBuilder.ROOT, archive, null, new IdList(), new ResourceIndex());
      // The GAO lookups below need a decoded world.
      assertTrue(loader.decode());
      SceneObject gao = gao(index);
      // Animation is on only when the GAO's flags2 has bit 0x2 set.
      SwingUtilities.invokeAndWait(() -> renderer = ModelRendererTest.render(null, loader, gao, (gao.getFlags2().intValue() & 2) != 0));
      // The controls window opens together with the renderer; this waits for it.
      frame = window(ToolFrame.class);
      return gao;
   }

   private SceneObject gao(int index) {
      // Each top-level record is a TreeMap whose first entry holds the decoded object; index
      // counts GAOs in the order the world builder added them.
      return (SceneObject) ((TrackEntry) ((TreeMap) loader.getRecordHeader().getFlags().getFlags().get(index)).firstEntry().getValue()).getDecoder();
   }

   private static SceneObject bone(SceneObject owner, int index) {
      // Bones come in the owner's child order: 0 is BoneA, 1 is BoneB.
      return (SceneObject) ((TrackEntry) ((TreeMap) ModelUtil.getChildEntries(owner).get(index)).firstEntry().getValue()).getDecoder();
   }

   private static String pose(SceneObject bone) {
      // Kept as text, so a rest pose read before a drag stays fixed while the bone's transform
      // changes.
      return Arrays.toString(bone.getTransformD().toFloatArray(Boolean.TRUE, Boolean.TRUE));
   }

   /** Select, drag, reset one, reset all, and camera mode move or restore the bone as their code says. */
   @Test
   public void boneControlsMoveAndResetTheSelectedBone() throws Exception {
      SceneObject boneA = bone(render(ownerWorld(), 0), 0);
      String rest = pose(boneA);
      JList bones = list(frame, "BoneA");
      assertEquals(Arrays.asList("BoneA", "BoneB"), items(bones));

      edt(() -> bones.setSelectedIndex(0));
      press(frame, "Select bone to manipulate");
      // Select mode is on, so this drag moves the selected bone instead of the camera.
      drag(40, 30);
      assertNotEquals(rest, pose(boneA));
      press(frame, "Reset bone to default value");
      assertEquals(rest, pose(boneA));

      // The bone stays selected after a reset, so a second drag moves it again.
      drag(-20, 10);
      assertNotEquals(rest, pose(boneA));
      press(frame, "Reset all bones to default values");
      assertEquals(rest, pose(boneA));

      press(frame, "Camera manipulation");
      drag(40, 30);
      // In camera mode a drag turns the view and leaves the bone at rest.
      assertEquals(rest, pose(boneA));
   }

   /** Closing the controls puts the bones back and hands the mouse back to the camera. */
   @Test
   public void closingTheControlsResetsTheBones() throws Exception {
      SceneObject boneA = bone(render(ownerWorld(), 0), 0);
      String rest = pose(boneA);
      JList bones = list(frame, "BoneA");
      edt(() -> bones.setSelectedIndex(0));
      press(frame, "Select bone to manipulate");
      drag(40, 30);
      assertNotEquals(rest, pose(boneA));

      // Sent as the window's close button would send it.
      edt(() -> frame.dispatchEvent(new WindowEvent(frame, WindowEvent.WINDOW_CLOSING)));
      assertEquals(rest, pose(boneA));
      // Once the controls are closed a drag turns the camera, so the pose stays at rest.
      drag(40, 30);
      assertEquals(rest, pose(boneA));
   }

   /** A double click on a bone shows its name, parent and transforms. */
   @Test
   public void doubleClickShowsTheBoneInfo() throws Exception {
      render(ownerWorld(), 0);
      JList bones = list(frame, "BoneA");
      edt(() -> bones.setSelectedIndex(1));
      // invokeLater leaves the test thread free while the info dialog is up; it is answered below.
      // The event carries a click count of 2.
      SwingUtilities.invokeLater(() -> bones.dispatchEvent(new java.awt.event.MouseEvent(bones, java.awt.event.MouseEvent.MOUSE_CLICKED,
            0, 0, 5, 5, 2, false, java.awt.event.MouseEvent.BUTTON1)));
      String info = find(showing(JOptionPane.class), JTextArea.class).getText();
      assertTrue(info, info.startsWith("Name: BoneB\nParent: Owner\nWorld transform:\n"));
      assertTrue(info.contains("Transform relative to parent:\n"));
      answer(null, "OK");
   }

   /** Selecting a bone shows its modifiers, its group's shapes with the current one selected, and its chunks. */
   @Test
   public void boneSelectionFillsThePerBoneViews() throws Exception {
      render(shapeWorld(), 0);
      JList bones = list(frame, "BoneA");
      JList shapes = shapeList();
      edt(() -> bones.setSelectedIndex(0));
      // BoneA now wears shape #1, ShapeY: one modifier and ShapeY's two triangles.
      assertEquals(1, frame.modifierCombo.getItemCount());
      assertEquals(2, frame.shapeModel.size());
      assertTrue(frame.shapeModel.get(0).toString().startsWith("ShapeX"));
      assertEquals(1, shapes.getSelectedIndex());
      assertTrue(frame.chunkModel.get(0).toString().startsWith("#1 GeometryTriangleChunk: triangleNum: 2,"));

      // BoneB has no group: no modifiers, no shapes, only its own one-triangle mesh.
      edt(() -> bones.setSelectedIndex(1));
      assertEquals(0, frame.modifierCombo.getItemCount());
      assertEquals(0, frame.shapeModel.size());
      assertTrue(frame.chunkModel.get(0).toString().startsWith("#1 GeometryTriangleChunk: triangleNum: 1,"));

      // deselected (CTRL-click): the per-bone views are empty
      edt(bones::clearSelection);
      // With no bone selected even the chunk list is emptied.
      assertEquals(0, frame.chunkModel.size());
   }

   /** Set gives the bone the chosen shape's geometry, Hide hides the bone and Make visible shows it again. */
   @Test
   public void shapeButtonsSetHideAndShowTheBone() throws Exception {
      SceneObject boneA = bone(render(shapeWorld(), 0), 0);
      JList shapes = shapeList();
      edt(() -> list(frame, "BoneA").setSelectedIndex(0));
      edt(() -> shapes.setSelectedIndex(0));
      // The morph panel has a "Set" button too, so the search stays inside the shape list's panel.
      press(SwingUtilities.getAncestorOfClass(JPanel.class, shapes), "Set");
      // Polled, not asserted at once: the new geometry may land after the click returns.
      waitFor(() -> ToolFrame.getTriangleChunks(boneA)[0].getTriangleNum() == 1);

      press(frame, "Hide");
      // Hide sets both bits of the mask, and Make visible clears both.
      waitFor(() -> (boneA.getVisFlags() & 0x20200000) == 0x20200000);
      press(frame, "Make visible (shape #0)");
      waitFor(() -> (boneA.getVisFlags() & 0x20200000) == 0);
   }

   /** A chunk's material id picks its texture node from the bone's material list; an id past the end takes the last. */
   @Test
   public void chunkShowsItsMaterial() throws Exception {
      float[] xyz = {0, 0, 0, 1, 0, 0, 0, 1, 0};
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Materials");
      w.gao(0x12, "Owner").skeleton(0x41, 0x42, 0x31, 0x32);
      // Material 1 of a two-texture list picks the second, 0xCD; BoneB's material 3 is past its
      // list of two and takes the last, 0xEF.
      w.object(0x31, "BoneA").father(0x12, 0, 1, 0).mesh(0x33, xyz, new int[] {0, 1, 2}).textures(0x34, 0xAB, 0xCD).chunkMaterial(1);
      w.object(0x32, "BoneB").father(0x12, 1, 0, 0).mesh(0x38, xyz, new int[] {0, 1, 2}).textures(0x39, 0xEE, 0xEF).chunkMaterial(3);
      render(w, 0);
      JList bones = list(frame, "BoneA");
      // The details text ends its first line with the platform separator and later lines with
      // "\n".
      String n = System.lineSeparator();

      edt(() -> bones.setSelectedIndex(0));
      edt(() -> frame.chunkList.setSelectedIndex(0));
      assertTrue(frame.detailsArea.getText().startsWith("Normal material ID" + n + "-- Singletexture --"));
      assertTrue(frame.detailsArea.getText().contains("Texture key: cd\nFlags: "));

      edt(() -> bones.setSelectedIndex(1));
      edt(() -> frame.chunkList.setSelectedIndex(0));
      assertTrue(frame.detailsArea.getText().startsWith("Overflowed material ID" + n + "-- Singletexture --"));
      assertTrue(frame.detailsArea.getText().contains("Texture key: ef"));
   }

   /** Choosing another modifier lists its points as groups and empties the morph values. */
   @Test
   public void modifierChoiceListsItsGroups() throws Exception {
      render(ownerWorld(), 0);
      edt(() -> list(frame, "BoneA").setSelectedIndex(0));
      assertEquals(2, frame.modifierCombo.getItemCount());
      edt(() -> frame.groupList.setSelectedIndex(0));
      // Group 0 of modifier 0 holds two morph values, -1 and 0.
      assertEquals(2, frame.morphModel.size());

      edt(() -> frame.modifierCombo.setSelectedIndex(1));
      assertEquals(Arrays.asList("#0", "#1"), items(frame.groupList));
      // No group is selected after the modifier changes, so no morph values are listed.
      assertEquals(0, frame.morphModel.size());
   }

   /** A chunk of a type-4 material enables the checkbox, which switches the chunk's rendering. */
   @Test
   public void chunkCheckboxSwitchesTheTriangleChunk() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "Chunks");
      w.gao(0x60, "Textured").mesh(0x61, new float[] {0, 0, 0, 1, 0, 0, 0, 1, 0}, new int[] {0, 1, 2}).material(0x62, 1);
      SceneObject textured = render(w, 0);
      assertEquals(1, frame.chunkModel.getSize());

      edt(() -> frame.chunkList.setSelectedIndex(0));
      assertTrue(frame.chunkEnabledCheckBox.isEnabled());
      assertTrue(frame.chunkEnabledCheckBox.isSelected());
      assertTrue(frame.detailsArea.getText().startsWith("Normal material ID"));
      edt(frame.chunkEnabledCheckBox::doClick);
      assertFalse(ToolFrame.getTriangleChunks(textured)[0].isEnabled());
      edt(frame.chunkEnabledCheckBox::doClick);
      assertTrue(ToolFrame.getTriangleChunks(textured)[0].isEnabled());
   }

   /** Set elem fills an unset (-1) value, Unset elem clears a set one after confirmation, Set stores min/max. */
   @Test
   public void morphControlsSetAndUnsetElementsAndStoreMinMax() throws Exception {
      SceneObject owner = render(ownerWorld(), 0);
      // The same point the UI edits, so the stored values can be checked directly.
      KeyframeData key = (KeyframeData) ((GroupModifier) bone(owner, 0).getItemNodes().get(0)).getPoints().get(0);
      JList bones = list(frame, "BoneA");
      edt(() -> bones.setSelectedIndex(0));
      assertEquals("Modifier #0", frame.modifierCombo.getItemAt(0));
      edt(() -> frame.groupList.setSelectedIndex(0));
      // -1 marks an unset element.
      assertEquals(Arrays.asList("-1", "0"), Arrays.asList(frame.morphModel.toArray()));

      edt(() -> frame.morphList.setSelectedIndex(0));
      // click, not press: the input dialog keeps the action running until answered, and press
      // waits for the action to finish.
      click(button(frame, "Set elem"));
      answer("0", "OK");
      assertEquals(Arrays.asList(0, 0), key.getValues());
      assertEquals("0", frame.morphModel.get(0));

      edt(() -> frame.morphList.setSelectedIndex(1));
      click(button(frame, "Unset Elem"));
      answer(null, "Yes");
      assertEquals(Arrays.asList(0, -1), key.getValues());

      // Limits Set to the morph panel, since the shape panel has its own "Set".
      Container morphPanel = SwingUtilities.getAncestorOfClass(JPanel.class, frame.morphList);
      edt(() -> {
         frame.minField.setText("0.25");
         frame.maxField.setText("2");
      });
      press(morphPanel, "Set");
      assertEquals(0.25f, key.getMinValue(), 0f);
      assertEquals(2f, key.getMaxValue(), 0f);
      edt(() -> frame.minField.setText("x"));
      press(morphPanel, "Set");
      // "x" is no float: min keeps 0.25 and the field shows it again.
      assertEquals("0.25", frame.minField.getText());
   }

   /** Play starts the selected action in the renderer; Stop ends it and puts the bones back. */
   @Test
   public void playStartsTheActionAndStopResetsTheBones() throws Exception {
      SceneObject owner = render(ownerWorld(), 0);
      String rest = pose(bone(owner, 0));
      edt(() -> frame.actionList.setSelectedIndex(1));
      press(frame, "Play");
      assertEquals("Stop", frame.playButton.getText());
      waitFor(renderer::isAnimationRunning);

      // The animator steps the action no more while Stop resets the bones and the pose is read.
      GLAnimatorControl animator = ((GLWindow) find(frame.getOwner(), NewtCanvasAWT.class).getNEWTChild()).getAnimator();
      // With the animator paused, no new frame can pose the bone between Stop's reset and the read
      // below.
      animator.pause();
      waitFor(() -> !animator.isAnimating());
      // Moves the bone off its rest pose, so only Stop's reset can bring it back.
      bone(owner, 0).getTransformD().setM03(7f);
      press(frame, "Stop");
      assertEquals("Play", frame.playButton.getText());
      assertFalse(renderer.isAnimationRunning());
      assertEquals(rest, pose(bone(owner, 0)));
   }

   /** Attach Action Kit lists the world's kits; the chosen one becomes the object's actions, and Play plays them. */
   @Test
   public void attachedActionKitFillsTheActionListAndPlays() throws Exception {
      WorldBuilder w = ownerWorld();
      w.gao(0x60, "Kit").actions(0x61, w.action(0x62, 0, WorldBuilder.element(0x63, 1, 1, 1, WorldBuilder.track(0x8000, 0, 5).key(0, 1, V))),
            w.action(0x64, 0, WorldBuilder.element(0x63, 1, 1, 1)), w.action(0x65, 0, WorldBuilder.element(0x63, 1, 1, 1)));
      w.gao(0x70, "Bare").skeleton(0x71, 0x72, 0x73);
      w.object(0x73, "BoneC").father(0x70, 0, 0, 1);
      // GAO 2 is Bare, which has a skeleton and no actions.
      SceneObject bare = render(w, 2);
      assertEquals(0, frame.actionList.getModel().getSize());

      click(button(frame, "Attach Action Kit"));
      ActionKitDialog kits = window(ActionKitDialog.class);
      // Only GAOs with actions are offered; Bare is not.
      assertEquals(Arrays.asList("Owner (Action count: 2)", "Kit (Action count: 3)"), items(kits.kitList));
      edt(() -> kits.kitList.setSelectedIndex(1));
      press(kits, "Attach");
      assertFalse(kits.isShowing());

      // Bare now points at the same action list object as Kit.
      assertSame(gao(1).getRefB(), bare.getRefB());
      assertEquals(3, frame.actionList.getModel().getSize());
      edt(() -> frame.actionList.setSelectedIndex(0));
      press(frame, "Play");
      waitFor(renderer::isAnimationRunning);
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
      List<EventButton> side = all(viewer.sidebarScroll, EventButton.class);
      assertEquals(2, side.size());
      assertEquals(Color.LIGHT_GRAY, side.get(0).getBackground());
      assertEquals(Color.MAGENTA, side.get(1).getBackground());

      List<EventButton> frames = all(viewer.trackScroll, EventButton.class);
      // track 0: 4, (0 grouped) and 6; track 1: 10 (idle)
      assertEquals(4, frames.size());
      assertEquals(Color.LIGHT_GRAY, frames.get(0).getBackground());
      // A frame of length 4 is 20 px wide, so the next frame starts at x 20; each track is a 25 px
      // row, so track 1's only frame starts at (0, 25).
      assertEquals(20, frames.get(0).getWidth());
      assertEquals(Color.PINK, frames.get(1).getBackground());
      assertEquals(new Point(20, 0), frames.get(1).getLocation());
      assertEquals(Color.ORANGE, frames.get(3).getBackground());
      assertEquals("<html>Delay</html>", frames.get(3).getText());
      assertEquals(new Point(0, 25), frames.get(3).getLocation());

      edt(() -> viewer.setSize(900, 700));
      waitFor(() -> viewer.contentPanel.getWidth() > 800 && viewer.trackScroll.getWidth() == viewer.contentPanel.getWidth() - 100);
      // The track pane is 100 px narrower than the content panel, and the sidebar 30 px shorter.
      assertEquals(viewer.contentPanel.getHeight() - 30, viewer.sidebarScroll.getHeight());
      // the track pane is laid out for its new size at once: laying it out again moves nothing
      Rectangle port = onEdt(() -> viewer.trackScroll.getViewport().getBounds());
      // A second layout must move nothing; the viewport bounds before and after have to match.
      edt(viewer.trackScroll::doLayout);
      assertEquals(port, onEdt(() -> viewer.trackScroll.getViewport().getBounds()));
   }

   /** Clicking a frame shows its label and details, CTRL-click its program code, and "?" the colour legend. */
   @Test
   public void eventViewerFrameDetailsAndLegend() throws Exception {
      render(ownerWorld(), 0);
      EventViewerDialog viewer = openViewer();
      // Button 3 is track 1's idle frame of length 10.
      EventButton idle = all(viewer.trackScroll, EventButton.class).get(3);

      click(idle);
      assertTrue(find(showing(JOptionPane.class), JTextArea.class).getText().startsWith("Delay\ntrackFrameLen: 10 (stored as short)\n"));
      answer(null, "OK");

      Robot robot = new Robot();
      Point at = idle.getLocationOnScreen();
      // CTRL goes down before the press, so the click carries the modifier.
      robot.keyPress(KeyEvent.VK_CONTROL);
      robot.mouseMove(at.x + 5, at.y + 5);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      robot.keyRelease(KeyEvent.VK_CONTROL);
      assertEquals("Programcode details:\nNot a programcode frame.", find(showing(JOptionPane.class), JTextArea.class).getText());
      answer(null, "OK");

      click(button(viewer, "?"));
      assertTrue(((String) showing(JOptionPane.class).getMessage()).contains("<b>GREEN</b> colored track frames contain programcode"));
      answer(null, "OK");
   }

   /** Cancel hides the goto dialog without moving the view; Goto with a field that is no float stays open. */
   @Test
   public void gotoCancelAndBadInputLeaveTheView() throws Exception {
      render(plainWorld(), 0);
      Window renderWindow = KitEditorTest.waitForFrame("SolraNex Model Renderer Window: Plain", 0);
      Component canvas = find(renderWindow, Canvas.class);
      // Polls until the centre is off the clear colour, returning the triangle's colour as drawn
      // before any goto.
      Color before = waitFor(() -> new Color(0x555555).equals(centre(canvas)) ? null : centre(canvas));

      // Modal, so it is shown by invokeLater, keeping the test thread free.
      GotoPositionDialog dialog = new GotoPositionDialog(null, true, renderer);
      SwingUtilities.invokeLater(() -> dialog.setVisible(true));
      waitFor(dialog::isShowing);
      // A typed x that Cancel must not apply.
      edt(() -> dialog.xField.setText("100"));
      press(dialog, "Cancel");
      assertFalse(dialog.isShowing());

      SwingUtilities.invokeLater(() -> dialog.setVisible(true));
      waitFor(dialog::isShowing);
      edt(() -> dialog.zField.setText("far"));
      press(dialog, "Goto");
      assertTrue(dialog.isShowing());
      // Gives the renderer time to draw a moved view, had the view moved, before the centre is
      // read.
      Thread.sleep(300);
      assertEquals(before, centre(canvas));
   }

   private JList shapeList() {
      // Found by its model, since it is the list the frame fills from shapeModel.
      return all(frame, JList.class).stream().filter(l -> l.getModel() == frame.shapeModel).findFirst().get();
   }

   private EventViewerDialog openViewer() throws Exception {
      edt(() -> frame.actionList.setSelectedIndex(0));
      click(button(frame, "EV"));
      // Element index 0 of the selected action.
      answer("0", "OK");
      return window(EventViewerDialog.class);
   }

   /** The colour shown a little left of the component's centre (inside the test triangle). */
   private static Color centre(Component c) throws Exception {
      Point p = c.getLocationOnScreen();
      // The triangle's corners (-4,-4), (4,-4), (-4,4) put its long edge through the view's
      // centre; 20 px left lands inside it.
      return new Robot().getPixelColor(p.x + c.getWidth() / 2 - 20, p.y + c.getHeight() / 2);
   }

   private void drag(int dx, int dy) {
      renderer.mousePressed(mouse(MouseEvent.EVENT_MOUSE_PRESSED, 100, 100));
      // A drag at the press point first, then one offset by dx, dy: the move between them is the
      // whole drag.
      renderer.mouseDragged(mouse(MouseEvent.EVENT_MOUSE_DRAGGED, 100, 100));
      renderer.mouseDragged(mouse(MouseEvent.EVENT_MOUSE_DRAGGED, 100 + dx, 100 + dy));
   }

   private MouseEvent mouse(short type, int x, int y) {
      // Button 1 held, one click, no wheel rotation.
      return new MouseEvent(type, renderer, System.currentTimeMillis(), com.jogamp.newt.event.InputEvent.BUTTON1_MASK, x, y,
            (short) 1, MouseEvent.BUTTON1, new float[3], 1f);
   }

   // --- Swing helpers (the others are SoundBrowserDialogTest's) ------------------------------------

   private static void edt(Runnable r) throws Exception {
      // Waits until r has run on the Swing thread.
      SwingUtilities.invokeAndWait(r);
   }

   /** Presses the button and waits until its action has run. */
   private static void press(Container c, String text) throws Exception {
      edt(button(c, text)::doClick);
   }

   /** Types input (if any) into the shown option dialog and presses the named button. */
   private static void answer(String input, String button) throws Exception {
      JOptionPane pane = showing(JOptionPane.class);
      edt(() -> {
         if (input != null) {
            find(pane, JTextField.class).setText(input);
         }
         button(pane, button).doClick();
      });
      // Waits for the pane to close so the next lookup cannot find it again.
      waitFor(() -> !pane.isShowing());
   }

   private static JList list(Container c, Object first) {
      // The first list whose first item equals first; empty lists never match.
      return all(c, JList.class).stream().filter(l -> l.getModel().getSize() > 0 && first.equals(l.getModel().getElementAt(0)))
            .findFirst().get();
   }

   private static List<Object> items(JList list) {
      List<Object> items = new ArrayList<>();
      for (int i = 0; i < list.getModel().getSize(); i++) {
         items.add(list.getModel().getElementAt(i));
      }
      return items;
   }

   private static <T extends Component> List<T> all(Container c, Class<T> type) {
      List<T> found = new ArrayList<>();
      // Depth first, so results follow the component tree order.
      for (Component child : c.getComponents()) {
         if (type.isInstance(child)) {
            found.add(type.cast(child));
         }
         if (child instanceof Container) {
            found.addAll(all((Container) child, type));
         }
      }
      return found;
   }
}
