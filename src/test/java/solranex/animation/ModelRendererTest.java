package solranex.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.bitstream.SceneObject;
import archive.big.BigArchive;
import archive.big.IdList;
import archive.big.ResourceIndex;

import java.awt.Component;
import java.awt.Container;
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

   @Before
   public void openRenderer() throws Exception {
      WorldBuilder w = new WorldBuilder(0x10, 0x11, "TestWorld");
      w.gao(0x12, "MeshGao").mesh(0x14, new float[] {-4, -4, 0, 4, -4, 0, -4, 4, 0}, new int[] {0, 1, 2},
            0xFF0000FF, 0xFF00FF00, 0xFFFF0000);
      BigArchive archive = new ArchiveBuilder().add(WorldBuilder.ROOT, w.entry()).open(dir.getRoot(), "world");
      TrackLoader loader = new TrackLoader(WorldBuilder.ROOT, archive, null, new IdList(), new ResourceIndex());
      assertTrue(loader.decode());
      gao = (SceneObject) ((TrackEntry) ((TreeMap) loader.getChunk().getFlags().getFlags().get(0)).firstEntry().getValue()).getDecoder();
      // Where the world places the object; the render window shows it at the origin meanwhile.
      gao.getTransformA().getTranslation().setX(50F);

      SwingUtilities.invokeAndWait(() -> {
         ModelRenderer renderer = new ModelRenderer(new JDialog());
         renderer.setSourceFile(loader);
         renderer.setProject(loader.getChunk());
         renderer.setModelName(gao.getTrimmedName());
         renderer.setTextureLoader(loader.getListener());
         renderer.setObjectMode(Boolean.TRUE);
         renderer.setWorldMode(Boolean.FALSE);
         renderer.setMouseSensitivity(0.01F);
         renderer.setAnimationEnabled(Boolean.FALSE);
         renderer.setFocusObject(Boolean.TRUE);
         renderer.loadModel(gao);
      });
      window = (JDialog) find(w2 -> w2 instanceof JDialog && w2.isShowing() && "SolraNex Model Renderer Window: MeshGao".equals(((JDialog) w2).getTitle()));
      robot = new Robot();
      waitFor(() -> drawn(frame()) > 1000);
   }

   @After
   public void closeRenderer() throws Exception {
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
      assertEquals(window.getX() + window.getWidth(), controls.getX());
      assertEquals(window.getY(), controls.getY());
      SwingUtilities.invokeAndWait(() -> window.setLocation(40, 30));
      waitFor(() -> controls.getX() == 40 + window.getWidth() && controls.getY() == 30);
   }

   /** PgUp turns the view about the third axis; P and Goto move the camera to a typed position. */
   @Test
   public void pageUpAndGotoMoveTheView() throws Exception {
      BufferedImage before = frame();
      for (int i = 0; i < 5; i++) {
         key(KeyEvent.VK_PAGE_UP);
      }
      waitFor(() -> changed(before, frame()));

      BufferedImage turned = frame();
      key(KeyEvent.VK_P);
      GotoPositionDialog dialog = (GotoPositionDialog) find(w -> w instanceof GotoPositionDialog && w.isVisible());
      SwingUtilities.invokeAndWait(() -> {
         ((JTextField) component(dialog, JTextField.class, null)).setText("3");
         ((AbstractButton) component(dialog, AbstractButton.class, "Goto")).doClick();
      });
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

   /** Clicks into the GL canvas (giving it the keyboard focus) and types the key. */
   private void key(int code) {
      robot.mouseMove(window.getX() + window.getWidth() / 2, window.getY() + window.getHeight() - 40);
      robot.mousePress(InputEvent.BUTTON1_DOWN_MASK);
      robot.mouseRelease(InputEvent.BUTTON1_DOWN_MASK);
      robot.delay(200);
      robot.keyPress(code);
      robot.keyRelease(code);
      robot.delay(200);
   }

   private BufferedImage frame() {
      Container content = window.getContentPane();
      Rectangle r = new Rectangle(content.getLocationOnScreen(), content.getSize());
      return robot.createScreenCapture(r);
   }

   /** Pixels that are not the clear colour 0x555555. */
   private static int drawn(BufferedImage frame) {
      int n = 0;
      for (int y = 0; y < frame.getHeight(); y++) {
         for (int x = 0; x < frame.getWidth(); x++) {
            if ((frame.getRGB(x, y) & 0xFFFFFF) != 0x555555) {
               n++;
            }
         }
      }
      return n;
   }

   private static boolean changed(BufferedImage a, BufferedImage b) {
      int n = 0;
      for (int y = 0; y < a.getHeight(); y++) {
         for (int x = 0; x < a.getWidth(); x++) {
            if (a.getRGB(x, y) != b.getRGB(x, y)) {
               n++;
            }
         }
      }
      return n > 500;
   }

   private static Window find(java.util.function.Predicate<Window> p) throws Exception {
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
      long end = System.currentTimeMillis() + 15000;
      while (!condition.getAsBoolean()) {
         assertTrue("timed out", System.currentTimeMillis() < end);
         Thread.sleep(100);
      }
   }
}
