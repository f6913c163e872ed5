package solranex.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import Common.data.KeyframeData;
import Common.data.Vector3;
import app.anim.codec.MeshNode;
import anim.track.TextureElem;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.anim.modifiers.GroupModifier;
import app.bitstream.SceneObject;
import archive.big.BigArchive;
import archive.big.IdList;
import archive.big.ResourceIndex;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jogamp.newt.awt.NewtCanvasAWT;

import solranex.GotoPositionDialog;
import solranex.ToolFrame;
import testdata.ArchiveBuilder;
import testdata.WorldBuilder;

/**
 * The render window under Xvfb (Mesa's software OpenGL 4.5): a test world's GAO is decoded as
 * the program does and shown the way KitEditor's "Render geometry" shows it; its frame is read
 * back from the screen, and keys go to the window through the X server.
 */
public class ModelRendererTest {
   @Rule
   public TemporaryFolder dir = new TemporaryFolder();

   private Robot robot;
   private JDialog window;
   private SceneObject gao;
   private TrackLoader loader;

   @Before
   public void openRenderer() throws Exception {
      // MeshGao is record 0 and ChunkGao record 1; both show white triangles on the 0x555555 clear
      // colour.
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "TestWorld");
      // The morph's points past the first are off (amount 0) until a test sets them.
      w.gao(0x12, "MeshGao").mesh(0x14, new float[] {-4, -4, 0, 4, -4, 0, -4, 4, 0}, new int[] {0, 1, 2},
            0xFF0000FF, 0xFF00FF00, 0xFFFF0000).groupModifier(3, 0).morphPoint(0, 0, 0).morphPoint(0, -1)
            .multiTexture(0x15, 0x41);
      // White triangles: a small one (chunk 0) whose material is a plain texture node, the big one (chunk 1) with a layer of
      // texture 0x71, and the small one again (chunk 2) with a material number past the list, whose last node is plain.
      w.gao(0x30, "ChunkGao").mesh(0x31, new float[] {3, 3, 0, 4, 3, 0, 3, 4, 0, -4, -4, 0, 4, -4, 0, -4, 4, 0}, new int[] {0, 1, 2, 3, 4, 5, 0, 1, 2},
            -1, -1, -1, -1, -1, -1).material(0x32, 3).layerTexture(1, 0x71).chunkMaterial(0, 1, 5);
      BigArchive archive = new ArchiveBuilder().add(WorldBuilder.ROOT, w.entry()).open(dir.getRoot(), "world");
      // One white 1x1 texture in the resource index, which the material's untextured layer takes (slot 0), and a red one (0x71).
      ResourceIndex textures = new ResourceIndex();
      // Each texture is 1x1, its one texel given by four bytes.
      TextureElem white = new TextureElem(0x70);
      white.setMinimum(1);
      white.setMaximum(1);
      white.setExtraData(new byte[] {-1, -1, -1, -1});
      textures.addResource(white);
      TextureElem red = new TextureElem(0x71);
      red.setMinimum(1);
      red.setMaximum(1);
      red.setExtraData(new byte[] {-1, 0, 0, -1});
      textures.addResource(red);
      loader = new TrackLoader(WorldBuilder.ROOT, archive, null, new IdList(), textures);
      assertTrue(loader.decode());
      // Record 0 is MeshGao.
      gao = (SceneObject) ((TrackEntry) ((TreeMap) loader.getRecordHeader().getFlags().getFlags().get(0)).firstEntry().getValue()).getDecoder();
      // Where the world places the object; the render window shows it at the origin meanwhile.
      gao.getTransformA().getTranslation().setX(50F);

      // Built on the Swing thread, since it opens Swing windows.
      SwingUtilities.invokeAndWait(() -> render(new JDialog(), loader, gao, false));
      window = (JDialog) find(w2 -> w2 instanceof JDialog && w2.isShowing() && "SolraNex Model Renderer Window: MeshGao".equals(((JDialog) w2).getTitle()));
      robot = new Robot();
      // The first frame: the clear colour at the view's edge and the triangle at its centre.
      waitFor(() -> {
         BufferedImage frame = frame();
         // The first frame is ready once the corner shows the clear colour and the point left of
         // centre shows the triangle.
         return (frame.getRGB(5, 5) & 0xFFFFFF) == 0x555555 && (frame.getRGB(frame.getWidth() / 2 - 20, frame.getHeight() / 2) & 0xFFFFFF) != 0x555555;
      });
   }

   /** Opens a render window on the GAO as KitEditor's "Render geometry" does, with animation on or off. */
   public static ModelRenderer render(JDialog parent, TrackLoader loader, SceneObject gao, boolean animation) {
      ModelRenderer renderer = new ModelRenderer(parent);
      renderer.setSourceFile(loader);
      renderer.setProject(loader.getRecordHeader());
      renderer.setModelName(gao.getTrimmedName());
      renderer.setTextureLoader(loader.getResourceIndex());
      renderer.setObjectMode(Boolean.TRUE);
      renderer.setWorldMode(Boolean.FALSE);
      renderer.setMouseSensitivity(0.01F);
      renderer.setAnimationEnabled(Boolean.valueOf(animation));
      renderer.setFocusObject(Boolean.TRUE);
      renderer.loadModel(gao);
      return renderer;
   }

   @After
   public void closeRenderer() throws Exception {
      // Tests that close the window themselves leave nothing to close here.
      if (window != null && window.isDisplayable()) {
         key(KeyEvent.VK_ESCAPE);
         waitFor(() -> !window.isDisplayable());
      }
   }

   /** The triangle is drawn from its vertex data, and the controls open beside the window. */
   @Test
   public void drawsTheObjectWithItsControlsBeside() throws Exception {
      BufferedImage frame = frame();
      // The triangle's corners are at x -4..4; it covers the middle of the view and not its edges.
      assertNotEquals(0x555555, frame.getRGB(frame.getWidth() / 2 - 20, frame.getHeight() / 2) & 0xFFFFFF);
      assertEquals(0x555555, frame.getRGB(5, 5) & 0xFFFFFF);
      Window controls = find(w -> w instanceof ToolFrame && w.isVisible());
      // With no window manager the X server may report the controls at the screen's corner until they land.
      waitFor(() -> controls.getX() == window.getX() + window.getWidth() && controls.getY() == window.getY());
      SwingUtilities.invokeAndWait(() -> window.setLocation(40, 30));
      // Moving the window moves the controls with it: x is 40 plus the window's width.
      waitFor(() -> controls.getX() == 40 + window.getWidth() && controls.getY() == 30);
   }

   /** PgUp turns the view about the third axis; P and Goto move the camera to a typed position. */
   @Test
   public void pageUpAndGotoMoveTheView() throws Exception {
      BufferedImage before = frame();
      // Five steps, so the frame differs by more than changed's 500 pixels.
      for (int i = 0; i < 5; i++) {
         key(KeyEvent.VK_PAGE_UP);
      }
      waitFor(() -> changed(before, frame()));

      BufferedImage turned = frame();
      key(KeyEvent.VK_P);
      GotoPositionDialog dialog = (GotoPositionDialog) find(w -> w instanceof GotoPositionDialog && w.isVisible());
      // The dialog's first text field takes the position value 3.
      SwingUtilities.invokeAndWait(() -> {
         ((JTextField) component(dialog, JTextField.class, null)).setText("3");
         ((AbstractButton) component(dialog, AbstractButton.class, "Goto")).doClick();
      });
      // Goto closes the dialog before doClick returns.
      assertFalse(dialog.isVisible());
      waitFor(() -> changed(turned, frame()));
   }

   /**
    * ESC closes the window and its controls (on the Swing thread: from NEWT's thread the JVM
    * crashed), and the released renderer puts the object back where the world placed it.
    */
   @Test
   public void escapeClosesTheWindowAndItsControls() throws Exception {
      Window controls = find(w -> w instanceof ToolFrame && w.isVisible());
      // While it is shown, the renderer keeps the object at the origin, not at the world's x 50.
      assertEquals(0F, gao.getTransformA().getTranslation().getX(), 0F);
      key(KeyEvent.VK_ESCAPE);
      waitFor(() -> !window.isDisplayable() && !controls.isDisplayable());
      waitFor(() -> gao.getTransformA().getTranslation().getX() == 50F);
   }

   /** The window's X releases the renderer too, which puts the object back. */
   @Test
   public void closingTheWindowReleasesTheRenderer() throws Exception {
      SwingUtilities.invokeAndWait(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
      waitFor(() -> !window.isDisplayable());
      waitFor(() -> gao.getTransformA().getTranslation().getX() == 50F);
   }

   /** The arrow keys and a left drag turn the view. */
   @Test
   public void arrowKeysAndLeftDragTurnTheView() throws Exception {
      BufferedImage before = frame();
      for (int i = 0; i < 5; i++) {
         key(KeyEvent.VK_LEFT);
      }
      waitFor(() -> changed(before, frame()));
      BufferedImage turned = frame();
      drag(InputEvent.BUTTON1_DOWN_MASK, 40, 0);
      waitFor(() -> changed(turned, frame()));
   }

   /** A right drag pans the view and the wheel moves it nearer. */
   @Test
   public void rightDragAndWheelMoveTheView() throws Exception {
      BufferedImage before = frame();
      drag(InputEvent.BUTTON3_DOWN_MASK, 60, 0);
      waitFor(() -> changed(before, frame()));
      BufferedImage panned = frame();
      // A negative wheel turn moves the view nearer.
      robot.mouseWheel(-3);
      waitFor(() -> changed(panned, frame()));
   }

   /** R puts a turned, panned and dollied view back as it was. */
   @Test
   public void resetKeyBringsTheViewBack() throws Exception {
      BufferedImage before = frame();
      key(KeyEvent.VK_UP);
      drag(InputEvent.BUTTON3_DOWN_MASK, 60, 0);
      robot.mouseWheel(2);
      waitFor(() -> changed(before, frame()));
      key(KeyEvent.VK_R);
      // R must restore the first frame pixel for pixel.
      waitFor(() -> diff(before, frame()) == 0);
   }

   /** M switches the object's morph off and on again. */
   @Test
   public void morphKeySwitchesTheMorph() throws Exception {
      // A point's min value is its amount; setting point 0's to 1 turns the morph on.
      BufferedImage before = frame();
      ((KeyframeData) ((GroupModifier) gao.getItemNodes().get(0)).getPoints().get(0)).setMinValue(1F);
      waitFor(() -> changed(before, frame()));
      BufferedImage morphed = frame();
      key(KeyEvent.VK_M);
      // With the morph off the frame is the unmorphed one again.
      waitFor(() -> diff(before, frame()) == 0);
      key(KeyEvent.VK_M);
      waitFor(() -> diff(morphed, frame()) == 0);
   }

   /**
    * A morph position between two keys weighs both (1.5: half of key 0, half of key 1), and a key
    * of -1 leaves the key before it its share (1.25: three quarters of key 0). Each key moves
    * vertex 0 by (0.5, 0.5, 0.5) times its weight times the point's amount, 2.
    */
   @Test
   public void morphWeighsTheKeysAroundItsPosition() throws Exception {
      GroupModifier morph = (GroupModifier) gao.getItemNodes().get(0);
      Vector3 vertex = ((MeshNode) ModelUtil.getGeometryDispatcher(gao).getPropertyLists()).getFaces()[0];
      KeyframeData between = (KeyframeData) morph.getPoints().get(1);
      between.setMaxValue(1.5F);
      between.setMinValue(2F);
      // Vertex 0 starts at x -4; 1.5 gives keys 0 and 1 a weight of 0.5 each, so each moves it 0.5
      // * 0.5 * 2 = 0.5: -4 + 1 = -3.
      waitFor(() -> vertex.getX() == -3F);
      // Point 1's amount goes back to 0, so only point 2 moves the vertex below.
      between.setMinValue(0F);
      KeyframeData unsetNext = (KeyframeData) morph.getPoints().get(2);
      unsetNext.setMaxValue(1.25F);
      unsetNext.setMinValue(2F);
      // 1.25 gives key 0 a weight of 0.75 and key 1 is -1: -4 + 0.5 * 0.75 * 2 = -3.25.
      waitFor(() -> vertex.getX() == -3.25F);
   }

   /**
    * Each chunk takes its own material: one drawn untextured leaves the next its texture (ChunkGao's
    * big triangle shows its red texel), and one past the material list takes the list's last, plain node.
    */
   @Test
   public void chunksTakeTheirOwnMaterials() throws Exception {
      // MeshGao's window is closed before ChunkGao gets its own.
      key(KeyEvent.VK_ESCAPE);
      waitFor(() -> !window.isDisplayable());
      SceneObject chunkGao = (SceneObject) ((TrackEntry) ((TreeMap) loader.getRecordHeader().getFlags().getFlags().get(1)).firstEntry().getValue()).getDecoder();
      SwingUtilities.invokeAndWait(() -> render(new JDialog(), loader, chunkGao, false));
      window = (JDialog) find(w -> w instanceof JDialog && w.isShowing() && "SolraNex Model Renderer Window: ChunkGao".equals(((JDialog) w).getTitle()));
      waitFor(() -> {
         BufferedImage frame = frame();
         // Red at the centre is chunk 1's texel from texture 0x71.
         return (frame.getRGB(5, 5) & 0xFFFFFF) == 0x555555 && (frame.getRGB(frame.getWidth() / 2 - 20, frame.getHeight() / 2) & 0xFFFFFF) == 0xFF0000;
      });
   }

   /**
    * W draws the triangle as lines, L switches its material's lighting, Y the blended pass its
    * material is queued to (drawn nowhere else), A multisampling (its edges), and C culling of the
    * back face that the mesh's layer flags ask for.
    */
   @Test
   public void toggleKeysChangeTheFrame() throws Exception {
      BufferedImage before = frame();
      key(KeyEvent.VK_W);
      // As lines, the triangle covers fewer than 1000 pixels.
      waitFor(() -> drawn(frame()) < 1000);
      key(KeyEvent.VK_W);
      waitFor(() -> diff(before, frame()) == 0);
      key(KeyEvent.VK_L);
      // Lighting changes the colour but not the pixels covered.
      waitFor(() -> diff(before, frame()) > 10000 && drawn(frame()) == drawn(before));
      key(KeyEvent.VK_L);
      waitFor(() -> diff(before, frame()) == 0);
      key(KeyEvent.VK_Y);
      // The material is drawn only in the blended pass, so without that pass nothing is drawn.
      waitFor(() -> drawn(frame()) == 0);
      key(KeyEvent.VK_Y);
      waitFor(() -> diff(before, frame()) == 0);
      key(KeyEvent.VK_A);
      // Without multisampling the edges lose their blended pixels.
      waitFor(() -> diff(before, frame()) > 100 && drawn(frame()) < drawn(before));
      key(KeyEvent.VK_A);
      waitFor(() -> diff(before, frame()) == 0);
      // With this layer flag the triangle's face is culled and nothing is drawn; C switches
      // culling off and the first frame returns.
      gao.setLayerFlags(gao.getLinks() | 0x800);
      waitFor(() -> drawn(frame()) == 0);
      key(KeyEvent.VK_C);
      waitFor(() -> diff(before, frame()) == 0);
   }

   /** Drags with the button from the middle of the view by dx, dy. */
   private void drag(int button, int dx, int dy) {
      int x = window.getX() + window.getWidth() / 2;
      int y = window.getY() + window.getHeight() / 2;
      robot.mouseMove(x, y);
      robot.mousePress(button);
      // Four steps 50 ms apart, so the window gets several motion events.
      for (int i = 1; i <= 4; i++) {
         robot.mouseMove(x + dx * i / 4, y + dy * i / 4);
         robot.delay(50);
      }
      robot.mouseRelease(button);
      // Lets the view settle after the release.
      robot.delay(200);
   }

   /**
    * Clicks into the GL canvas until its window holds the keyboard focus, then types the key. With
    * no window manager, a focus request of AWT's for a window just opened can land after NEWT's and
    * take the focus back; NEWT asks for it again on the next click.
    */
   private void key(int code) throws Exception {
      NewtCanvasAWT canvas = (NewtCanvasAWT) component(window, NewtCanvasAWT.class, null);
      waitFor(() -> {
         // The focus is in the NEWT window, which no AWT window holds.
         if (canvas.getNEWTChild().hasFocus() && KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow() == null) {
            return true;
         }
         robot.mouseMove(window.getX() + window.getWidth() / 2, window.getY() + window.getHeight() - 40);
         robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
         robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
         return false;
      });
      robot.keyPress(code);
      robot.keyRelease(code);
   }

   private BufferedImage frame() {
      Container content = window.getContentPane();
      // Only the content pane, so (5, 5) is the view's corner and window borders are left out.
      Rectangle r = new Rectangle(content.getLocationOnScreen(), content.getSize());
      return robot.createScreenCapture(r);
   }

   /** Pixels that are not the clear colour 0x555555. */
   public static int drawn(BufferedImage frame) {
      int n = 0;
      for (int y = 0; y < frame.getHeight(); y++) {
         for (int x = 0; x < frame.getWidth(); x++) {
            // Alpha is masked off; only the colour counts.
            if ((frame.getRGB(x, y) & 0xFFFFFF) != 0x555555) {
               n++;
            }
         }
      }
      return n;
   }

   private static boolean changed(BufferedImage a, BufferedImage b) {
      // A change needs more than 500 differing pixels.
      return diff(a, b) > 500;
   }

   /** Pixels that differ. */
   private static int diff(BufferedImage a, BufferedImage b) {
      int n = 0;
      // b must be at least a's size: getRGB past b's edge throws.
      for (int y = 0; y < a.getHeight(); y++) {
         for (int x = 0; x < a.getWidth(); x++) {
            if (a.getRGB(x, y) != b.getRGB(x, y)) {
               n++;
            }
         }
      }
      return n;
   }

   private static Window find(java.util.function.Predicate<Window> p) throws Exception {
      // An array, so the lambda can hand the found window out.
      Window[] found = new Window[1];
      waitFor(() -> {
         for (Window w : Window.getWindows()) {
            if (p.test(w)) {
               found[0] = w;
               return true;
            }
         }
         return false;
      });
      return found[0];
   }

   private static Component component(Container c, Class<?> type, String text) {
      for (Component child : c.getComponents()) {
         // A text is only matched on buttons: type must then be a button class, or the cast fails.
         if (type.isInstance(child) && (text == null || text.equals(((AbstractButton) child).getText()))) {
            return child;
         }
         if (child instanceof Container) {
            Component inner = component((Container) child, type, text);
            if (inner != null) {
               return inner;
            }
         }
      }
      return null;
   }

   private static void waitFor(BooleanSupplier condition) throws Exception {
      // 15 s at most; then the assert fails with "timed out".
      long end = System.currentTimeMillis() + 15000;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(100);
      }
   }
}
