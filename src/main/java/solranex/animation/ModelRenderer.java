/*
 * Displays SceneObject meshes in a GL4 window embedded in a Swing dialog, redrawn by an Animator
 * through the GLEventListener callbacks. loadModel, addModel or showWindow fill loadedModels and
 * open the window. init builds one VBO, an identity index buffer, the textures, a sampler and the
 * shader. display turns each model, or its child meshes, into a world matrix and calls drawModel,
 * which deforms and morphs the vertices and hands them to drawMeshes to de-index, upload and draw
 * once per material layer. Models with deferred materials wait in eight NodeGrid queues that are
 * drained after the main pass, and input handlers edit the view fields or a selected bone whose
 * saved transform dispose restores.
 */
package solranex.animation;

import Common.ImageConverter;
import Common.Log;
import Common.TexTransform;
import Common.data.BoneTransform;
import Common.data.ElementList;
import Common.data.GeometryTriangleChunk;
import Common.data.GeometryTriangleData;
import Common.data.IntListHolder;
import Common.data.KeyframeData;
import Common.data.Matrix4;
import Common.data.SubTexture;
import Common.data.TrackInfo;
import Common.data.UvCoordinates;
import Common.data.Vector3;

import anim.track.TextureElem;
import anim.track.TrackDecoder;
import anim.track.TrackEntry;
import anim.track.TrackLoader;
import app.bitstream.BasicRecord;
import app.bitstream.EntryList;
import app.bitstream.RecordHeader;
import app.bitstream.SceneObject;
import app.bitstream.TableEntry;
import app.bitstream.TypeDispatcher;
import app.anim.codec.ChunkRefs;
import app.anim.codec.MeshNode;
import app.anim.codec.MultiTextureNode;
import app.anim.modifiers.GroupModifier;

import archive.big.ResourceIndex;

import solranex.ToolFrame;
import solranex.GotoPositionDialog;

import com.jogamp.nativewindow.WindowClosingProtocol;
import com.jogamp.nativewindow.util.Dimension;
import com.jogamp.newt.awt.NewtCanvasAWT;
import com.jogamp.newt.event.KeyEvent;
import com.jogamp.newt.event.KeyListener;
import com.jogamp.newt.event.MouseEvent;
import com.jogamp.newt.event.MouseListener;
import com.jogamp.newt.opengl.GLWindow;
import com.jogamp.opengl.GL;
import com.jogamp.opengl.GL4;
import com.jogamp.opengl.GLAutoDrawable;
import com.jogamp.opengl.GLCapabilities;
import com.jogamp.opengl.GLEventListener;
import com.jogamp.opengl.GLProfile;
import com.jogamp.opengl.math.FloatUtil;
import com.jogamp.opengl.math.VectorUtil;
import com.jogamp.opengl.util.Animator;
import com.jogamp.opengl.util.GLBuffers;
import com.jogamp.opengl.util.glsl.ShaderCode;
import com.jogamp.opengl.util.glsl.ShaderProgram;

import java.awt.BorderLayout;
import java.awt.Point;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;

/**
 * One object receives the GL callbacks and the key and mouse events of the same GLWindow, all
 * registered together in createWindow, so the input handlers write the very fields that display
 * and drawModel read on the next frame.
 */
public final class ModelRenderer implements KeyListener, MouseListener, GLEventListener {

  // --- Window / GL / Events ---------------------------------------------
  private String modelName = "";
  /**
   * These fields are static, so window, animator and this size are shared by every ModelRenderer.
   * Each createWindow call replaces window, and each loadModel or showWindow call replaces
   * animator; 800x800 is only the dialog's starting size.
   */
  private static Dimension windowSize = new Dimension(800, 800);
  private static GLWindow window;
  private static Animator animator;
  /**
   * renderWindow is the non-modal dialog, owned by ownerDialog, that holds the GL canvas.
   */
  private JDialog renderWindow;
  private JDialog ownerDialog;
  /**
   * ToolFrame opened only when showProperties is set; null otherwise, which repositionProps and
   * the Escape handler check for.
   */
  private JDialog propsDialog;

  // --- GL Resources ------------------------------------------------------
  private int[] buffers = new int[5]; // [0]=VAO, [1]=VBO, [2]=IBO, [3]=unused, [4]=Sampler
  /**
   * One GL texture name per ResourceIndex entry, filled by init in resource order. It stays null
   * when there is no index or the index is empty, and drawElements reads textures[textureId] only
   * when asked to bind a texture.
   */
  private int[] textures = null;
  /**
   * CPU staging for the VBO, 12 floats per vertex written by drawMeshes as position xyz, normal
   * xyz, colour rgba and uv. 175000 vertices take 2,100,000 floats, and each triangle writes three
   * vertices, so one drawMeshes call fits at most 58333 triangles.
   */
  private float[] vertexData = null;
  /**
   * Filled with 0..maxVertices-1 in init, so the index buffer just replays the VBO in order and an
   * element offset equals a vertex number.
   */
  private int[] indexData = null;

  // --- View/Camera state -------------------------------------------------
  private float rotationX = 0.0f;
  /**
   * Raw view rotation in radians, edited by the arrow, page and R keys, by left-drag and by
   * setModelOffset for the offsets below; display copies all six into the view fields at the start
   * of each frame.
   */
  private float rotationY = 0.0f;
  private float rotationZ = 0.0f;
  private float modelOffsetX = 0.0f;
  private float modelOffsetY = 0.0f;
  private float modelOffsetZ = 0.0f;

  // Rotation and offset parameters
  private float viewRotationX = 0.0f;
  /**
   * Per-frame copies of the raw view values, the ones drawModel actually reads when it builds the
   * model matrix.
   */
  private float viewRotationY = 0.0f;
  private float viewRotationZ = 0.0f;
  private float offsetX = 0.0f;
  private float offsetY = 0.0f;
  private float offsetZ = 0.0f;

  // Selected model transform/material
  private float selectedRotationX = 0.0f;
  /**
   * Rotation and pan of the selected bone relative to its saved transform; setSelectedModel zeroes
   * them, and applySelectionTransform rebuilds the bone from the saved copy plus these totals on
   * each drag event.
   */
  private float selectedRotationY = 0.0f;
  private float selectedOffsetX = 0.0f;
  private float selectedOffsetY = 0.0f;
  /**
   * Scales right-button pan per pixel; left-button rotation always uses a fixed 0.01 radian per
   * pixel, whatever this is set to.
   */
  private float mouseSensitivity = 0.01f;

  // Render state toggles
  private boolean wireframe = false;
  /**
   * Toggled by the W and A keys and applied at the start of every display call, so a change shows
   * on the next frame.
   */
  private boolean multisample = true;

  // --- Shader uniforms ---------------------------------------------------
  private int shaderProgram;
  /**
   * Program name from the ShaderProgram built in init. The uniform locations below are looked up
   * once there, and any name the linked shader lacks yields -1, which GL ignores when a value is
   * set.
   */
  private int modelViewUniform;
  private int texture0Uniform;
  private int texTransformMatrixUniform;
  private int uvTypeUniform;
  private int colorModeUniform;
  private int solidVertexColorUniform;
  private int colorBitMaskUniform;
  private int alphaChannelMaskUniform;
  private int alphaTestUniform;
  private int alphaRefUniform;
  private int addLightingUniform;
  private int projectionUniform;
  private int viewMatrixUniform;
  private int uvCustomDataUniform;
  private int globalMatrixUniform;
  private int planarMatrixUniform;

  /**
   * Resource folder, relative to this class, from which init loads vs.glsl and fs.glsl.
   */
  private final String shaderDir = "shaders";

  // --- Transform matrices ------------------------------------------------
  private float[] lookAtEye = { 0f, 10f, 10f,  0f, 0f, 0f,  0f, 1f, 0f };
  /**
   * lookAtEye packs eye (0,10,10), centre at the origin and up +Y into one array that drawModel
   * reads at offsets 0, 3 and 6. The matrices here are scratch, rebuilt on every drawModel call,
   * so between calls they only hold the last model's values.
   */
  private float[] translationMatrix = new float[16];
  private float[] scaleMatrix = new float[16];
  private float[] rotationMatrix = new float[16];
  private float[] modelMatrix = new float[16];
  private float[] viewMatrix = new float[16];
  private float[] projectionMatrix = new float[16];
  private float[] lookAtTemp = new float[16];
  /**
   * Reassigned for each drawn layer, either to a fresh TexTransform array or to an identity array,
   * just before its upload.
   */
  private float[] texTransformMatrix;
  private float[] planarMatrix = new float[16];

  // --- Animation time tracking -------------------------------------------
  private long startTime;
  /**
   * startTime is set at the end of init, and drawMeshes stamps currentTime on every call to derive
   * the scroll time given to TexTransform.
   */
  private long currentTime;

  // --- IO / decoding -----------------------------------------------------
  private ResourceIndex resourceIndex = null;
  /**
   * resourceIndex supplies the textures, trackLoader's file locates the optional PNG folder, and
   * project is only passed on to ToolFrame.
   */
  private TrackLoader trackLoader = null;
  private RecordHeader project = null;
  /**
   * Selects the textures_%08x folder next to the source file; null turns the PNG lookup off, so
   * only embedded image data is used.
   */
  private Integer textureGroupId = null;
  /**
   * Last pointer position of a drag; null means the next drag event sets the anchor first and so
   * moves nothing.
   */
  private Integer dragStartX = null;
  private Integer dragStartY = null;
  /**
   * Sizes vertexData, indexData and both GL buffers; it is read by the constructor and by init, so
   * it must be settled before construction.
   */
  private Integer maxVertices = 175000;

  /**
   * 0xRRGGBB background; display splits it into channels, so 0x555555 gives 0x55 per channel,
   * 85/255, about 0.333 grey.
   */
  private Integer clearColor = 0x555555;

  /**
   * loadedModels holds the SceneObjects display walks in insertion order, modelFlags gets one
   * FALSE per added model, and selectedMeshes is rebuilt for each model on each frame.
   */
  private ArrayList loadedModels;
  private ArrayList modelFlags;
  private ArrayList selectedMeshes;

  private Boolean showAllLayers = false;
  /**
   * keepOriginalPose false makes loadModel reset the pose; applySkinning and applyMorphs gate
   * vertex changes in drawModel; showProperties opens ToolFrame; animationEnabled lets loadModel
   * choose an animated model; focusObject decides keyboard focus; showAllLayers lets hidden models
   * through.
   */
  private Boolean keepOriginalPose = true;
  private Boolean applySkinning = true;
  private Boolean applyMorphs = true;
  private Boolean showProperties = false;
  private Boolean animationEnabled = true;
  private Boolean focusObject = false;
  private boolean debug = false;

  /**
   * bonesModel is the model whose child transforms sit in savedBoneTransforms, index-aligned with
   * ModelUtil.getChildEntries. While it is null, setSelectedModel refuses every selection;
   * selectedModel is the bone the mouse then edits.
   */
  private SceneObject bonesModel = null;
  private SceneObject selectedModel = null;
  private Matrix4[] savedBoneTransforms = null;

  // --- GL buffers & working objects --------------------------------------
  private FloatBuffer vertexBuffer;
  /**
   * Direct buffers made in init from vertexData and indexData; vertexBuffer is refilled and
   * re-uploaded on every drawMeshes call.
   */
  private IntBuffer indexBuffer;

  /**
   * tmpTransform briefly stashes a mesh's transformA in display. savedTransformA to C keep the
   * pose that loadModel replaced with identity, and dispose writes them back into the first loaded
   * model.
   */
  private Matrix4 tmpTransform = new Matrix4();
  private Matrix4 savedTransformA = new Matrix4();
  private Matrix4 savedTransformB = new Matrix4();
  private Matrix4 savedTransformC = new Matrix4();

  // Temp matrix buffer
  private float[] currentMatrix = new float[16];

  // --- Animation player --------------------------------------------------
  private MotionPlayer animationPlayer;
  /**
   * animatedModel is the model the player advances each frame and restarts when pendingFrame is
   * set; lastModel is the model most recently passed to loadModel.
   */
  private SceneObject animatedModel;
  private SceneObject lastModel;

  /**
   * animationRunning gates time advance; a null lastFrameTime makes the next frame use a zero
   * delta; pendingFrame and pendingModel are one-shot requests that display consumes and then
   * clears.
   */
  private boolean animationRunning = false;
  private Long lastFrameTime = null;
  private Integer pendingFrame = null;
  private SceneObject pendingModel = null;

  // Rendering flags / caches
  private boolean lightingEnabled = true;
  /**
   * Toggled by L, C and Y. Lighting feeds the addLighting uniform, culling lets chunk flags enable
   * face culling, and blend decides whether deferred materials get queued at all.
   */
  private boolean cullingEnabled = true;
  private boolean blendEnabled = true;

  // Render queues for deferred draws
  private NodeGrid[] renderQueues;

  /**
   * drawModel sets it to the model matrix; its element 14, the z translation, also serves as the
   * sort key when a model is queued.
   */
  private float[] modelViewMatrix = new float[16];

  /**
   * glProfile stays null, and initError holds the message, when no GL4 profile can be obtained.
   */
  private GLProfile glProfile = null;
  private String initError = null;

  // Scratch vectors (avoid allocations)
  private float[] posA = new float[3];
  /**
   * Scratch vectors for face normals in drawMeshes, reused so the triangle loop allocates nothing.
   */
  private float[] posB = new float[3];
  private float[] posC = new float[3];
  private float[] normalTemp = new float[3];
  private float[] crossTemp = new float[3];
  private float[] faceNormal = new float[3];
  private float[] sumTemp = new float[3];
  private float[] averageNormal = new float[3];

  // --- Construction / lifecycle ------------------------------------------
  public ModelRenderer(JDialog parent) {
    // If GL4 is unavailable the constructor stops here, leaving the player, queues, lists and
    // arrays unset. loadModel and showWindow then return at once, and callers read getErrorMessage
    // to report why.
    try {
      glProfile = GLProfile.get("GL4");
    } catch (Exception ex) {
      initError = ex.getLocalizedMessage();
      return;
    }

    // Initialize animation player and render queues
    animationPlayer = new MotionPlayer();
    // Eight queues, matching the indices 0..7 that display drains and clears every frame;
    // drawModel picks a queue by model.getModifierType(true).
    renderQueues = new NodeGrid[8];
    for (int i = 0; i < 8; i++) {
      renderQueues[i] = new NodeGrid();
    }

    ownerDialog = parent;

    // Track loaded/selected models and temp lists
    loadedModels = new ArrayList();
    modelFlags = new ArrayList();
    selectedMeshes = new ArrayList();

    // Reserve geometry buffers based on maxVertices
    vertexData = new float[maxVertices * 12];
    // 12 floats per vertex for up to maxVertices de-indexed vertices; with 175000 that is
    // 2,100,000 floats, about 8.4 MB, and the same count of index entries.
    indexData = new int[maxVertices];
  }

  // --- Error accessors ---------------------------------------------------
  public final String getErrorMessage() {
    // null when the GL4 profile was obtained.
    return initError;
  }

  // --- Basic setters -----------------------------------------------------
  public final void setTextureGroupId(Integer textureGroupId) {
    this.textureGroupId = textureGroupId;
  }

  /**
   * Read at the start of the next display call, which runs SkinDeformer.copyLinkedSkin on it once
   * and clears the field.
   */
  public final void setPendingModel(SceneObject model) {
    this.pendingModel = model;
  }

  public final SceneObject getAnimatedModel() {
    return animatedModel;
  }

  public final void setAnimatedModel(SceneObject animatedModel) {
    this.animatedModel = animatedModel;
  }

  public final SceneObject getLastModel() {
    return lastModel;
  }

  public final void setPlaying(boolean playing) {
    // animationPlayer is null only when the constructor failed, so this is a no-op then; otherwise
    // pausing and the running flag change together.
    if (animationPlayer == null) {
      return;
    }
    animationPlayer.setPaused(!playing);
    animationRunning = playing;
  }

  public final void setPendingFrame(int frame) {
    // Consumed in display only when it reaches a model with flag 0x2 and a TableEntry emitter and
    // an animatedModel exists; there the number goes to playTrack as the action to start.
    this.pendingFrame = frame;
  }

  public final boolean isAnimationRunning() {
    return animationRunning;
  }

  public final void stopAnimation(boolean stop) {
    // The flag is ignored; the animation is always stopped
    animationRunning = false;
  }

  public final void setMouseSensitivity(float value) {
    this.mouseSensitivity = value;
  }

  public final void setModelOffset(Vector3 offset) {
    // Replaces the offset at once; display copies it into the camera fields on the next frame.
    this.modelOffsetX = offset.getX();
    this.modelOffsetY = offset.getY();
    this.modelOffsetZ = offset.getZ();
  }

  public final void setKeepOriginalPose(Boolean keep) {
    this.keepOriginalPose = keep;
  }

  public final void setShowAllLayers(Boolean showAll) {
    this.showAllLayers = showAll;
  }

  public final void setApplySkinning(Boolean skinning) {
    this.applySkinning = skinning;
  }

  public final void setShowProperties(Boolean show) {
    this.showProperties = show;
  }

  /**
   * Object mode renders one object, with the controls dialog beside the window.
   **/
  public final void setObjectMode(Boolean objectMode) {
    setShowProperties(objectMode);
  }

  /**
   * World mode keeps every object where the world places it; otherwise the object is shown
   * at the origin in a reset pose, which dispose() restores.
   **/
  public final void setWorldMode(Boolean worldMode) {
    setKeepOriginalPose(worldMode);
  }

  /**
   * Whether a loaded object that carries actions may be animated.
   **/
  public final void setAnimationEnabled(Boolean enabled) {
    this.animationEnabled = enabled;
  }

  /**
   * Whether the render window takes the keyboard focus when it opens, keeping it while the
   * controls dialog opens beside it.
   **/
  public final void setFocusObject(Boolean focus) {
    this.focusObject = focus;
  }

  /**
   * Whether the animation player reports the actions it starts on the console.
   **/
  public final void setDebug(boolean debug) {
    this.debug = debug;
  }

  // --- Bone transforms (copy/restore) -----------------------------------

  /**
   * Save the transforms of the model's children so that changes made during
   * editing can be restored.
   **/
  private void saveBoneTransforms(SceneObject model) {
    // Clearing bonesModel first means a model without child entries leaves selection off; it is
    // set again only after every transform has been copied.
    ArrayList treeMaps;
    bonesModel = null;

    if ((treeMaps = ModelUtil.getChildEntries(model)) == null) {
      return;
    }

    // Allocated only for a non-empty list; an empty list keeps the previous array, which the loop
    // then never touches.
    if (treeMaps.size() > 0) {
      savedBoneTransforms = new Matrix4[treeMaps.size()];
    }

    int i = 0;
    Iterator it = treeMaps.iterator();
    while (it.hasNext()) {
      TreeMap entry;
      // Each entry is a TreeMap whose first value is a TrackEntry decoding to the child
      // SceneObject. Slot i matches the child's position in the list, and restoreAllBones walks
      // the same list in the same order.
      SceneObject child = (SceneObject) ((TrackEntry) (entry = (TreeMap) it.next()).firstEntry().getValue()).getDecoder();
      // Children without transformD get a null slot, which every restore path skips.
      if (child.getTransformD() != null) {
        savedBoneTransforms[i] = Matrix4.copy(child.getTransformD());
      } else {
        savedBoneTransforms[i] = null;
      }
      i++;
    }

    bonesModel = model;
  }

  /**
   * Select a model to manipulate and reset its local transform.
   **/
  public final void setSelectedModel(SceneObject model) {
    // Clearing first means a null model or a missing bonesModel leaves no selection, so the input
    // handlers go back to moving the view.
    selectedModel = null;

    if (bonesModel == null || model == null) {
      return;
    }

    selectedModel = model;
    // Zeroed so the first drag on this bone starts from its saved transform.
    selectedRotationX = 0.0f;
    selectedRotationY = 0.0f;
    selectedOffsetX = 0.0f;
    selectedOffsetY = 0.0f;
  }

  // --- Window creation / lifecycle ---------------------------------------
  private void createWindow() {
    // Sample buffers are requested here so that display can switch GL_MULTISAMPLE on and off.
    GLCapabilities caps = new GLCapabilities(glProfile);
    caps.setSampleBuffers(true);
    window = GLWindow.create(caps);

    // Wire GL & input callbacks
    window.addGLEventListener(this);
    // The same renderer takes the key and mouse events, so the input handlers and display share
    // one set of fields.
    window.addKeyListener(this);
    window.addMouseListener(this);

    NewtCanvasAWT canvas = new NewtCanvasAWT(window);
    // Closing the dialog (its X) destroys the embedded GL window, which releases the GL resources.
    canvas.setDefaultCloseOperation(WindowClosingProtocol.WindowClosingMode.DISPOSE_ON_CLOSE);

    renderWindow = new JDialog(ownerDialog, false);
    // An empty name gives the bare title; a null name yields the suffix ": null", since only the
    // empty-string test chooses the bare form.
    renderWindow.setTitle("SolraNex Model Renderer Window" + (modelName != null && modelName.equals("") ? "" : ": " + modelName));
    renderWindow.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    renderWindow.setSize(windowSize.getWidth(), windowSize.getHeight());
    renderWindow.setLayout(new BorderLayout());
    renderWindow.add(canvas, BorderLayout.CENTER);

    renderWindow.addComponentListener(new RenderWindowListener(this));
  }

  public final void setModelName(String name) {
    this.modelName = name;
  }

  public final void setTextureLoader(ResourceIndex textureLoader) {
    this.resourceIndex = textureLoader;
  }

  public final void setSourceFile(TrackLoader loader) {
    this.trackLoader = loader;
  }

  public final void setProject(RecordHeader project) {
    this.project = project;
  }

  /**
   * Restore a single bone transform to its saved original state.
   **/
  public final void restoreBone(SceneObject model) {
    // Needs an active selection whose bone has transformD; the model to restore is then looked up
    // by index among bonesModel's children.
    if (bonesModel == null || selectedModel == null || selectedModel.getTransformD() == null) {
      return;
    }

    Integer index;
    // indexOfChild returns null when the model is not a saved child, which ends the call before
    // any slot is read.
    if ((index = ModelUtil.indexOfChild(bonesModel, model)) == null || savedBoneTransforms[index.intValue()] == null) {
      return;
    }

    if (model == null) {
      return;
    }

    if (model.getTransformD() == null || savedBoneTransforms[index.intValue()] == null) {
      return;
    }

    model.getTransformD().set(savedBoneTransforms[index.intValue()]);
  }

  // --- Bone transforms restore (all) -------------------------------------
  public final void restoreAllBones() {
    // Does nothing until saveBoneTransforms has succeeded.
    if (bonesModel == null) {
      return;
    }

    // Starting at -1 and incrementing before any continue keeps i equal to the child's list
    // position even when a child is skipped.
    int i = -1;
    Iterator it = ModelUtil.getChildEntries(bonesModel).iterator();
    while (it.hasNext()) {
      TreeMap entry;
      i++;

      SceneObject child = (SceneObject) ((TrackEntry) (entry = (TreeMap) it.next()).firstEntry().getValue()).getDecoder();
      if (child == null || child.getTransformD() == null) {
        continue;
      }

      if (savedBoneTransforms == null || savedBoneTransforms[i] == null) {
        continue;
      }

      child.getTransformD().set(savedBoneTransforms[i]);
    }
  }

  // --- Selection transform application ------------------------------------
  private void applySelectionTransform() {
    // Rebuilds the bone from its saved copy each time instead of adding to the current transform,
    // so the selected* fields are totals and repeated drags add no drift.
    if (bonesModel == null || selectedModel == null || selectedModel.getTransformD() == null) {
      return;
    }

    Integer index;
    // Returns when the selected bone is not a saved child or had no transform to save.
    float[] arr = new float[16];
    if ((index = ModelUtil.indexOfChild(bonesModel, selectedModel)) == null || savedBoneTransforms[index.intValue()] == null) {
      return;
    }

    Matrix4 baseTransform = savedBoneTransforms[index.intValue()];

    // Build transform from selection controls
    float[] s = new float[16];
    float[] r = new float[16];
    float[] t = new float[16];

    // Unit scale, a rotation with bank selectedRotationX and heading selectedRotationY, and a
    // translation in x and y only.
    FloatUtil.makeScale(s, true, 1.0f, 1.0f, 1.0f);
    FloatUtil.makeRotationEuler(r, 0, selectedRotationX, selectedRotationY, 0.0f);
    FloatUtil.makeTranslation(t, true, selectedOffsetX, selectedOffsetY, 0.0f);

    System.arraycopy(baseTransform.toFloatArray(Boolean.TRUE, Boolean.TRUE), 0, arr, 0, 16);

    // multMatrix(a, b, out) stores a times b, so the result is T x R x S x base and the edit is
    // applied after the saved transform. A 10-pixel drag to the right with button 1 adds 0.1
    // radian to selectedRotationY.
    FloatUtil.multMatrix(s, arr, arr);
    FloatUtil.multMatrix(r, arr, arr);
    FloatUtil.multMatrix(t, arr, arr);

    // The saved flags are carried over, so only the matrix values change.
    selectedModel.getTransformD().set(new Matrix4(
            Float.valueOf(arr[0]), Float.valueOf(arr[1]), Float.valueOf(arr[2]), Float.valueOf(arr[3]),
            Float.valueOf(arr[4]), Float.valueOf(arr[5]), Float.valueOf(arr[6]), Float.valueOf(arr[7]),
            Float.valueOf(arr[8]), Float.valueOf(arr[9]), Float.valueOf(arr[10]), Float.valueOf(arr[11]),
            Float.valueOf(arr[12]), Float.valueOf(arr[13]), Float.valueOf(arr[14]), Float.valueOf(arr[15]),
            baseTransform.getFlags()));
  }

  // --- Reposition the properties dialog next to the render window ---------
  final void repositionProps() {
    // Puts the props dialog's top-left at the render window's right edge and same top; a window at
    // (100, 50) and 800 wide places it at (900, 50).
    if (propsDialog == null) {
      return;
    }

    Point p = new Point();
    p.setLocation(renderWindow.getX() + renderWindow.getWidth(), renderWindow.getY());
    propsDialog.setLocation(p);
  }

  // --- Model loading / window startup -------------------------------------
  public final void loadModel(SceneObject model) {
    // Order matters: the pose is reset before skin data is copied and before the Animator starts
    // drawing, and the props dialog comes last so it can be placed beside a window that already
    // has its size and position.
    if (initError != null) {
      return;
    }

    // Store model and initial flags
    loadedModels.add(model);
    // The flag list grows in step with loadedModels.
    modelFlags.add(Boolean.FALSE);

    // Reset the pose to identity if not keeping the original pose
    if (keepOriginalPose == false) {
      // Only this model's three transforms are saved, and dispose writes them back into the first
      // loaded model.
      savedTransformA.set(model.getTransformA());
      savedTransformB.set(model.getTransformB());
      savedTransformC.set(model.getTransformC());

      model.getTransformA().set(Matrix4.identity());
      model.getTransformB().set(Matrix4.identity());
      model.getTransformC().set(Matrix4.identity());
    }

    // Prepare skinning data for the model
    SkinDeformer.copyLinkedSkin(model);

    // Open GL / editor windows
    createWindow();
    renderWindow.setVisible(true);
    // With focusObject the GL window takes the keys at once; ToolFrame below is then told not to
    // grab focus.
    if (focusObject) {
      window.requestFocus();
    }

    // Set even when the model turns out not to be animatable.
    lastModel = model;

    // A model whose first property entry holds a decoder can be animated
    BasicRecord dao;
    // Animated only when allowed and refB decodes to a BasicRecord whose first property list is a
    // TrackEntry with its own decoder; otherwise animatedModel keeps its earlier value.
    if (animationEnabled && model.getRefB() != null && model.getRefB().getDecoder() != null && (dao = (BasicRecord) model.getRefB().getDecoder()).getPropertyLists() != null
            && dao.getPropertyLists().size() > 0 && dao.getPropertyLists().get(0) != null && ((TrackEntry) dao.getPropertyLists().get(0)).getDecoder() != null) {
      animatedModel = model;
    }

    // Start the GL loop
    animator = new Animator(window);
    // The Animator calls init on the first frame and then display repeatedly; a second call
    // replaces the static animator reference.
    animator.start();

    // Optional properties dialog
    if (showProperties) {
      // Without child entries no transforms are saved and bonesModel stays as it was, so on a
      // first load selection stays disabled.
      if (ModelUtil.getChildEntries(model) != null) {
        saveBoneTransforms(model);
      }

      // Opened after the Animator has started, so the GL window is already drawing when the
      // controls appear.
      propsDialog = new ToolFrame(renderWindow, project, model, this, false);
      repositionProps();
      // The controls leave the keyboard focus with the focused object's window.
      propsDialog.setAutoRequestFocus(!focusObject);
      propsDialog.setVisible(true);
    }
  }

  /**
   * Adds a model with skin data prepared but without the pose reset, bone saving or window that
   * loadModel performs; it is drawn from the next frame.
   */
  public final void addModel(SceneObject model) {
    loadedModels.add(model);
    SkinDeformer.copyLinkedSkin(model);
    modelFlags.add(Boolean.FALSE);
  }

  // --- Simple show (no model) ---------------------------------------------
  public final void showWindow() {
    // Opens an empty window; display draws whatever models are added later.
    if (initError != null) {
      return;
    }

    createWindow();
    renderWindow.setVisible(true);
    if (focusObject) {
      window.requestFocus();
    }

    animator = new Animator(window);
    animator.start();
  }

  // --- GL: init -----------------------------------------------------------
  /**
   * One-time GL initialization:
   * - Create VAO/VBO/IBO
   * - Configure vertex attributes (pos/normal/color/uv)
   * - Create index buffer (0..N-1)
   * - Load textures from ResourceIndex (optionally from PNG folders)
   * - Create sampler state
   * - Compile and link shader program; cache uniforms
   * - Apply default GL state (depth/polygon mode/blending)
   */
  public final void init(GLAutoDrawable drawable) {
    GL4 gl4 = drawable.getGL().getGL4();

    // Vertex buffer: reserve capacity, actual upload occurs per-frame
    gl4.glGenBuffers(1, buffers, 1);
    // buffers[1] becomes the VBO sized for maxVertices vertices of 48 bytes, 8,400,000 bytes with
    // 175000; dynamic because drawMeshes rewrites it on every call.
    gl4.glBindBuffer(GL4.GL_ARRAY_BUFFER, buffers[1]);
    vertexBuffer = GLBuffers.newDirectFloatBuffer(vertexData);
    gl4.glBufferData(GL4.GL_ARRAY_BUFFER, maxVertices * 12 * Float.BYTES, vertexBuffer, GL4.GL_DYNAMIC_DRAW);
    gl4.glBindBuffer(GL4.GL_ARRAY_BUFFER, 0);
    checkGlError(gl4, "initVbo");

    // Index buffer: 0..maxVertices-1, stays constant
    for (int i = 0; i < maxVertices; ++i) {
      // The identity index list lets drawMeshes write triangles as consecutive vertex triples and
      // draw any chunk by its starting element.
      indexData[i] = i;
    }
    gl4.glGenBuffers(1, buffers, 2);
    gl4.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, buffers[2]);
    indexBuffer = GLBuffers.newDirectIntBuffer(indexData);
    // newDirectIntBuffer already holds the data; the rewind, put and rewind leave position 0 so
    // the whole buffer is uploaded.
    indexBuffer.rewind();
    indexBuffer.put(indexData);
    indexBuffer.rewind();
    gl4.glBufferData(GL4.GL_ELEMENT_ARRAY_BUFFER, maxVertices * Integer.BYTES, indexBuffer, GL4.GL_DYNAMIC_DRAW);
    gl4.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, 0);
    checkGlError(gl4, "initIbo");

    // VAO setup with interleaved vertex attributes
    gl4.glGenVertexArrays(1, buffers, 0);
    // The VAO records the index buffer binding and the four attribute pointers, so drawMeshes only
    // binds buffers[0] before drawing.
    gl4.glBindVertexArray(buffers[0]);

    gl4.glBindBuffer(GL4.GL_ELEMENT_ARRAY_BUFFER, buffers[2]);
    gl4.glBindBuffer(GL4.GL_ARRAY_BUFFER, buffers[1]);
    gl4.glEnableVertexAttribArray(0); // position
    // Stride 48 bytes; attribute byte offsets are 0, 12, 24 and 40, matching the order drawMeshes
    // writes each vertex. Location 2 is not enabled.
    gl4.glVertexAttribPointer(0, 3, GL4.GL_FLOAT, false, 12 * Float.BYTES, 0);
    gl4.glEnableVertexAttribArray(1); // normal
    gl4.glVertexAttribPointer(1, 4, GL4.GL_FLOAT, true, 12 * Float.BYTES, 3 * Float.BYTES);
    gl4.glEnableVertexAttribArray(3); // color
    gl4.glVertexAttribPointer(3, 4, GL4.GL_FLOAT, true, 12 * Float.BYTES, 6 * Float.BYTES);
    gl4.glEnableVertexAttribArray(4); // texcoord
    gl4.glVertexAttribPointer(4, 2, GL4.GL_FLOAT, true, 12 * Float.BYTES, 10 * Float.BYTES);

    gl4.glBindBuffer(GL4.GL_ARRAY_BUFFER, 0);
    gl4.glBindVertexArray(0);
    checkGlError(gl4, "initVao");

    // Load textures from ResourceIndex; optionally prefer images from a folder
    if (resourceIndex != null) {
      // textureSlot advances once per resource whether or not an image is loaded, keeping
      // textures[k] tied to the k-th resource.
      int textureSlot = 0;
      String parentFolder;
      TextureElem elem;

      // Restarts iteration so the loop below sees every resource from the first.
      resourceIndex.resetResources();
      // No names are generated for an empty index, leaving textures null.
      if (resourceIndex.getResourceCount() > 0) {
        textures = new int[resourceIndex.getResourceCount()];
        gl4.glGenTextures(resourceIndex.getResourceCount(), textures, 0);
      }

      while (resourceIndex.hasNextResource()) {
        byte[] data = null;
        // Entries reporting isEnabled() get no image; their slot is passed over.
        if ((elem = resourceIndex.nextResource()).isEnabled()) {
          ++textureSlot;
          continue;
        }

        // Try loading a PNG from a sibling "textures_" folder first
        if (!Log.isEmbeddedTexturesOnly() && textureGroupId != null && trackLoader.getFile() != null) {
          // The PNG lookup needs a group id and a source file and is skipped when
          // Log.isEmbeddedTexturesOnly() is set; parentFolder is the source file's directory, cut
          // at the last separator.
          parentFolder = trackLoader.getFile().getAbsolutePath().substring(0, trackLoader.getFile().getAbsolutePath().lastIndexOf(File.separator));
          // For a source file in /data, group 0x1a and index 5 with a usable width, the path is
          // /data/textures_0000001a/00000005_P.png; a null or -1 width picks the _T suffix
          // instead.
          data = ImageConverter.loadImageBytes(new File(String.format(
                  "%s%stextures_%08x%s%08x_%s.png",
                  parentFolder,
                  File.separator, textureGroupId, File.separator, elem.getIndex(),
                  elem.getWidth() != null && elem.getWidth() != -1 ? "P" : "T")));
        }

        // A PNG found on disk wins over embedded extra data. Either way the bytes are taken as
        // tightly packed RGBA of getMinimum() by getMaximum() pixels, so they must hold at least
        // width x height x 4 bytes.
        if (data != null || elem.getExtraData() != null) {
          if (data == null) {
            data = elem.getExtraData(); // fallback to embedded extra data
          }

          ByteBuffer rgba = ByteBuffer.wrap(data);
          // textureSlot is advanced only after its name is bound.
          gl4.glBindTexture(GL4.GL_TEXTURE_2D, textures[textureSlot++]);
          gl4.glTexImage2D(
                  GL4.GL_TEXTURE_2D,
                  0,
                  GL4.GL_RGBA,
                  elem.getMinimum(),
                  elem.getMaximum(),
                  0,
                  GL4.GL_RGBA,
                  GL4.GL_UNSIGNED_BYTE,
                  rgba);

          // Single mip level
          gl4.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_BASE_LEVEL, 0);
          // With base and max level 0 the texture is complete without mipmaps, so any filter the
          // sampler picks samples level 0.
          gl4.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MAX_LEVEL, 0);
          gl4.glBindTexture(GL4.GL_TEXTURE_2D, 0);
        } else {
          // No data available; skip index
          if (elem.getRawData() != null) {
            new StringBuilder().append(elem.getRawData().length);
          }
          ++textureSlot;
        }
      }
    }

    // Create a sampler object; per-material sampler params are set during drawing
    gl4.glGenSamplers(1, buffers, 4);
    // buffers[4] is one sampler shared by every draw; drawMeshes overwrites its wrap and filter
    // per layer, so these nearest/repeat values only hold until the first layer.
    gl4.glSamplerParameteri(buffers[4], GL4.GL_TEXTURE_MAG_FILTER, GL4.GL_NEAREST);
    gl4.glSamplerParameteri(buffers[4], GL4.GL_TEXTURE_MIN_FILTER, GL4.GL_NEAREST);
    gl4.glSamplerParameteri(buffers[4], GL4.GL_TEXTURE_WRAP_S, GL4.GL_REPEAT);
    gl4.glSamplerParameteri(buffers[4], GL4.GL_TEXTURE_WRAP_T, GL4.GL_REPEAT);

    // --- Shader program setup ---
    ShaderCode vs;
    ShaderCode fs;
    ShaderProgram sp;

    // Loads vs.glsl and fs.glsl from shaderDir relative to this class.
    vs = ShaderCode.create(gl4, GL4.GL_VERTEX_SHADER, this.getClass(), shaderDir, null, "vs", "glsl", null, true);
    fs = ShaderCode.create(gl4, GL4.GL_FRAGMENT_SHADER, this.getClass(), shaderDir, null, "fs", "glsl", null, true);
    sp = new ShaderProgram();
    sp.add(vs);
    sp.add(fs);
    sp.init(gl4);
    shaderProgram = sp.program();

    // Bind attributes to known indices for VAO usage
    gl4.glBindAttribLocation(shaderProgram, 0, "position");
    // Attribute and output bindings only take effect at link time, so they sit between sp.init and
    // sp.link; the locations must match those the VAO set up.
    gl4.glBindAttribLocation(shaderProgram, 1, "normal");
    gl4.glBindAttribLocation(shaderProgram, 3, "color");
    gl4.glBindFragDataLocation(shaderProgram, 0, "outputColor");
    gl4.glBindAttribLocation(shaderProgram, 4, "texCoord");

    // Link messages go to System.out.
    sp.link(gl4, System.out);

    // Cache uniform locations
    projectionUniform = gl4.glGetUniformLocation(shaderProgram, "projectionMatrix");
    modelViewUniform = gl4.glGetUniformLocation(shaderProgram, "modelViewMatrix");
    viewMatrixUniform = gl4.glGetUniformLocation(shaderProgram, "viewMatrix");
    texTransformMatrixUniform = gl4.glGetUniformLocation(shaderProgram, "texTransformMatrix");

    uvTypeUniform = gl4.glGetUniformLocation(shaderProgram, "uvType");
    colorModeUniform = gl4.glGetUniformLocation(shaderProgram, "colorMode");
    solidVertexColorUniform = gl4.glGetUniformLocation(shaderProgram, "solidVertexColor");
    colorBitMaskUniform = gl4.glGetUniformLocation(shaderProgram, "colorBitMask");
    alphaChannelMaskUniform = gl4.glGetUniformLocation(shaderProgram, "alphaChannelMask");
    alphaTestUniform = gl4.glGetUniformLocation(shaderProgram, "alphaTest");
    alphaRefUniform = gl4.glGetUniformLocation(shaderProgram, "alphaRef");
    addLightingUniform = gl4.glGetUniformLocation(shaderProgram, "addLighting");
    uvCustomDataUniform = gl4.glGetUniformLocation(shaderProgram, "uvCustomData");
    globalMatrixUniform = gl4.glGetUniformLocation(shaderProgram, "globalMatrix");
    planarMatrixUniform = gl4.glGetUniformLocation(shaderProgram, "planarMatrix");
    texture0Uniform = gl4.glGetUniformLocation(shaderProgram, "texture0");

    // Initialize shader defaults: uv type 0, texture unit 0
    gl4.glUseProgram(shaderProgram);
    // glUniform sets values on the current program, so the program is made current for these
    // defaults and released after.
    gl4.glUniform1i(uvTypeUniform, 0);
    gl4.glUniform1i(texture0Uniform, 0);
    gl4.glUseProgram(0);
    // The default binding (no-tex) holds one white texel, so untextured chunks keep their colours.
    gl4.glBindTexture(GL4.GL_TEXTURE_2D, 0);
    gl4.glTexImage2D(GL4.GL_TEXTURE_2D, 0, GL4.GL_RGBA, 1, 1, 0, GL4.GL_RGBA, GL4.GL_UNSIGNED_BYTE, ByteBuffer.wrap(new byte[]{-1, -1, -1, -1}));
    // MAX_LEVEL 0 makes the 1x1 default texture complete without mipmaps.
    gl4.glTexParameteri(GL4.GL_TEXTURE_2D, GL4.GL_TEXTURE_MAX_LEVEL, 0);
    checkGlError(gl4, "initProgram");

    // Base GL state: depth, polygon mode, blending
    gl4.glEnable(GL4.GL_DEPTH_TEST);
    // Line mode is only a start value; display sets line or fill from wireframe on every frame.
    gl4.glPolygonMode(GL4.GL_FRONT_AND_BACK, GL4.GL_LINE);
    // Blending starts on with standard alpha; each layer in drawMeshes then sets its own blend
    // state.
    gl4.glEnable(GL4.GL_BLEND);
    gl4.glBlendFunc(GL4.GL_SRC_ALPHA, GL4.GL_ONE_MINUS_SRC_ALPHA);

    // Animation time origin
    startTime = System.currentTimeMillis();
  }

  /**
   * Issue an indexed draw for a material chunk.
   * - bindTexture: if true, bind the texture associated with textureId
   * and bind the common sampler before issuing the draw.
   * - triangleCount: number of triangles in this chunk (indices = 3*tri)
   * - indexOffset: starting index offset into the global index buffer (in elements)
   */
  private void drawElements(GL4 gl4, int textureId, int triangleCount, long indexOffset, boolean bindTexture) {
    // bindTexture true requires textures to exist with textureId inside it. The sampler is bound
    // to unit 0 only for this draw, so other draws sample with the texture's own parameters. Ten
    // triangles at indexOffset 30 draw 30 indices from byte 120.
    if (bindTexture) {
      gl4.glBindTexture(GL4.GL_TEXTURE_2D, textures[textureId]);
      gl4.glBindSampler(0, buffers[4]);

      // Draw this chunk
      gl4.glDrawElements(GL4.GL_TRIANGLES, triangleCount * 3, GL.GL_UNSIGNED_INT, indexOffset * Integer.BYTES);
      gl4.glBindSampler(0, 0);
    }

    // Restore default texture binding (no-tex)
    gl4.glBindTexture(GL4.GL_TEXTURE_2D, 0);

    if (!bindTexture) {
      // Still draw without a bound texture
      gl4.glDrawElements(GL4.GL_TRIANGLES, triangleCount * 3, GL.GL_UNSIGNED_INT, indexOffset * Integer.BYTES);
    }
  }

  /**
   * Generate/refresh the interleaved vertex buffer for a submesh and draw
   * all material chunks:
   * - Rebuild smooth normals into outNormals when positions are present
   * - Upload position/normal/color/uv to the VBO
   * - For each material chunk:
   * - Resolve SubTexture(s), texture index, blend modes, sampler flags
   * - Push uniforms (planar matrix, texture matrix, uv mode, color mode, masks)
   * - Issue glDrawElements for the chunk's triangles
   */
  private void drawMeshes(
          GL4 gl4,
          boolean depth,
          GeometryTriangleChunk[] chunks,
          Vector3[] positions,
          UvCoordinates[] uvCoords,
          Vector3[] outNormals,
          int[] vertexCountA,
          int[] vertexColorsOrIds,
          TypeDispatcher matType,
          TypeDispatcher[] matRefs,
          int sceneObjectFlags,
          float[] modelMat,
          boolean force,
          SceneObject skinModel) {

    // A 2500 ms gap since init gives uvTime 2.5 seconds for the texture animation.
    currentTime = System.currentTimeMillis();
    float uvTime = (currentTime - startTime) / 1000.0f;
    // Counts floats written; after N triangles it is 36N.
    int floatOffset = 0;

    // Smooth normals are accumulated into outNormals, using vertexCountA as per-vertex counters
    Vector3[] normals = positions == null || positions.length <= 0 ? null : outNormals;
    // Normals are recomputed from the deformed positions each call and written into outNormals,
    // the mesh's own normal array, so its contents do not carry from frame to frame; vertexCountA
    // serves as a per-vertex counter.
    if (normals != null) {
      // Zero accumulate
      for (int i = 0; i < positions.length; ++i) {
        vertexCountA[i] = 0;
        normals[i].setX(0.0f);
        normals[i].setY(0.0f);
        normals[i].setZ(0.0f);
      }

      // Accumulate normals per face
      for (int i = 0; i < chunks.length; ++i) {
        // Each triangle adds its face normal to its three corners; a corner shared by faces with
        // normals (0,0,1) and (1,0,0) sums to (1,0,1) and averages to (0.5,0,0.5), which is not
        // rescaled to unit length.
        GeometryTriangleData[] triangles = chunks[i].getTriangles();
        for (int j = 0; j < triangles.length; ++j) {
          // Vertex ids are read as short, so they must stay below 32768 to index the arrays.
          posA[0] = positions[triangles[j].getVertex1Id().shortValue()].getX();
          posA[1] = positions[triangles[j].getVertex1Id().shortValue()].getY();
          posA[2] = positions[triangles[j].getVertex1Id().shortValue()].getZ();
          posB[0] = positions[triangles[j].getVertex2Id().shortValue()].getX();
          posB[1] = positions[triangles[j].getVertex2Id().shortValue()].getY();
          posB[2] = positions[triangles[j].getVertex2Id().shortValue()].getZ();
          posC[0] = positions[triangles[j].getVertex3Id().shortValue()].getX();
          posC[1] = positions[triangles[j].getVertex3Id().shortValue()].getY();
          posC[2] = positions[triangles[j].getVertex3Id().shortValue()].getZ();

          VectorUtil.getNormalVec3(faceNormal, posA, posB, posC, normalTemp, crossTemp);

          normals[triangles[j].getVertex1Id().shortValue()].setX(normals[triangles[j].getVertex1Id().shortValue()].getX() + faceNormal[0]);
          normals[triangles[j].getVertex1Id().shortValue()].setY(normals[triangles[j].getVertex1Id().shortValue()].getY() + faceNormal[1]);
          normals[triangles[j].getVertex1Id().shortValue()].setZ(normals[triangles[j].getVertex1Id().shortValue()].getZ() + faceNormal[2]);
          normals[triangles[j].getVertex2Id().shortValue()].setX(normals[triangles[j].getVertex2Id().shortValue()].getX() + faceNormal[0]);
          normals[triangles[j].getVertex2Id().shortValue()].setY(normals[triangles[j].getVertex2Id().shortValue()].getY() + faceNormal[1]);
          normals[triangles[j].getVertex2Id().shortValue()].setZ(normals[triangles[j].getVertex2Id().shortValue()].getZ() + faceNormal[2]);
          normals[triangles[j].getVertex3Id().shortValue()].setX(normals[triangles[j].getVertex3Id().shortValue()].getX() + faceNormal[0]);
          normals[triangles[j].getVertex3Id().shortValue()].setY(normals[triangles[j].getVertex3Id().shortValue()].getY() + faceNormal[1]);
          normals[triangles[j].getVertex3Id().shortValue()].setZ(normals[triangles[j].getVertex3Id().shortValue()].getZ() + faceNormal[2]);

          ++vertexCountA[triangles[j].getVertex1Id().shortValue()];
          ++vertexCountA[triangles[j].getVertex2Id().shortValue()];
          ++vertexCountA[triangles[j].getVertex3Id().shortValue()];
        }
      }

      // Average normals
      for (int k = 0; k < positions.length; ++k) {
        // Dividing the sum by the number of faces touching the vertex gives the average.
        if (vertexCountA[k] > 0) {
          sumTemp[0] = normals[k].getX();
          sumTemp[1] = normals[k].getY();
          sumTemp[2] = normals[k].getZ();
          VectorUtil.divVec3(averageNormal, sumTemp, vertexCountA[k]);
        }
        normals[k].setX(averageNormal[0]);
        normals[k].setY(averageNormal[1]);
        normals[k].setZ(averageNormal[2]);
      }
    }

    // Upload interleaved per-triangle vertices
    outNormals = normals;
    // Triangles are expanded chunk by chunk into three independent vertices each, which is what
    // lets a chunk be addressed by three times the triangles before it.
    for (int i = 0; i < chunks.length; ++i) {
      GeometryTriangleData[] triangles = chunks[i].getTriangles();
      for (int j = 0; j < triangles.length; ++j) {
        int colA;
        int colB;
        int colC;

        // Vertex 1
        vertexData[floatOffset++] = positions[triangles[j].getVertex1Id().shortValue()].getX();
        vertexData[floatOffset++] = positions[triangles[j].getVertex1Id().shortValue()].getY();
        vertexData[floatOffset++] = positions[triangles[j].getVertex1Id().shortValue()].getZ();
        // No colour array, or an id past its end, gives colour 0, which unpacks to transparent
        // black.
        colA = vertexColorsOrIds == null || vertexColorsOrIds.length - 1 < triangles[j].getVertex1Id().shortValue() ? 0 : vertexColorsOrIds[triangles[j].getVertex1Id().shortValue()];
        vertexData[floatOffset++] = outNormals[triangles[j].getVertex1Id().shortValue()].getX();
        vertexData[floatOffset++] = outNormals[triangles[j].getVertex1Id().shortValue()].getY();
        vertexData[floatOffset++] = outNormals[triangles[j].getVertex1Id().shortValue()].getZ();
        // The low byte becomes the first colour component and the top byte alpha; 0x80FF0000 gives
        // (0, 0, 1.0, 0.502). The unsigned shift keeps a set top bit from turning alpha negative.
        vertexData[floatOffset++] = (colA & 0xff) / 255.0f;
        vertexData[floatOffset++] = (colA >> 8 & 0xff) / 255.0f;
        vertexData[floatOffset++] = (colA >> 16 & 0xff) / 255.0f;
        vertexData[floatOffset++] = (colA >>> 24) / 255.0f;
        // UVs use their own per-corner ids, separate from the vertex id; without uvCoords every
        // corner gets (0, 0).
        vertexData[floatOffset++] = uvCoords != null ? uvCoords[triangles[j].getUv1Id().shortValue()].getU().floatValue() : 0.0f;
        vertexData[floatOffset++] = uvCoords != null ? uvCoords[triangles[j].getUv1Id().shortValue()].getV().floatValue() : 0.0f;

        // Vertex 2
        vertexData[floatOffset++] = positions[triangles[j].getVertex2Id().shortValue()].getX();
        vertexData[floatOffset++] = positions[triangles[j].getVertex2Id().shortValue()].getY();
        vertexData[floatOffset++] = positions[triangles[j].getVertex2Id().shortValue()].getZ();
        colB = vertexColorsOrIds == null || vertexColorsOrIds.length - 1 < triangles[j].getVertex2Id().shortValue() ? 0 : vertexColorsOrIds[triangles[j].getVertex2Id().shortValue()];
        vertexData[floatOffset++] = outNormals[triangles[j].getVertex2Id().shortValue()].getX();
        vertexData[floatOffset++] = outNormals[triangles[j].getVertex2Id().shortValue()].getY();
        vertexData[floatOffset++] = outNormals[triangles[j].getVertex2Id().shortValue()].getZ();
        vertexData[floatOffset++] = (colB & 0xff) / 255.0f;
        vertexData[floatOffset++] = (colB >> 8 & 0xff) / 255.0f;
        vertexData[floatOffset++] = (colB >> 16 & 0xff) / 255.0f;
        vertexData[floatOffset++] = (colB >>> 24) / 255.0f;
        vertexData[floatOffset++] = uvCoords != null ? uvCoords[triangles[j].getUv2Id().shortValue()].getU().floatValue() : 0.0f;
        vertexData[floatOffset++] = uvCoords != null ? uvCoords[triangles[j].getUv2Id().shortValue()].getV().floatValue() : 0.0f;

        // Vertex 3
        vertexData[floatOffset++] = positions[triangles[j].getVertex3Id().shortValue()].getX();
        vertexData[floatOffset++] = positions[triangles[j].getVertex3Id().shortValue()].getY();
        vertexData[floatOffset++] = positions[triangles[j].getVertex3Id().shortValue()].getZ();
        colC = vertexColorsOrIds == null || vertexColorsOrIds.length - 1 < triangles[j].getVertex3Id().shortValue() ? 0 : vertexColorsOrIds[triangles[j].getVertex3Id().shortValue()];
        vertexData[floatOffset++] = outNormals[triangles[j].getVertex3Id().shortValue()].getX();
        vertexData[floatOffset++] = outNormals[triangles[j].getVertex3Id().shortValue()].getY();
        vertexData[floatOffset++] = outNormals[triangles[j].getVertex3Id().shortValue()].getZ();
        vertexData[floatOffset++] = (colC & 0xff) / 255.0f;
        vertexData[floatOffset++] = (colC >> 8 & 0xff) / 255.0f;
        vertexData[floatOffset++] = (colC >> 16 & 0xff) / 255.0f;
        vertexData[floatOffset++] = (colC >>> 24) / 255.0f;
        vertexData[floatOffset++] = uvCoords != null ? uvCoords[triangles[j].getUv3Id().shortValue()].getU().floatValue() : 0.0f;
        vertexData[floatOffset++] = uvCoords != null ? uvCoords[triangles[j].getUv3Id().shortValue()].getV().floatValue() : 0.0f;
      }
    }

    // Rewrite VBO contents
    vertexBuffer.rewind();
    // Only the floats written this call are uploaded; the rest of the VBO keeps its earlier
    // contents and is not referenced by this call's draws.
    vertexBuffer.put(vertexData, 0, floatOffset);
    vertexBuffer.rewind();
    gl4.glBindBuffer(GL4.GL_ARRAY_BUFFER, buffers[1]);
    gl4.glBufferSubData(GL4.GL_ARRAY_BUFFER, 0L, floatOffset * Float.BYTES, vertexBuffer);
    gl4.glBindBuffer(GL4.GL_ARRAY_BUFFER, 0);

    // Bind program & VAO
    gl4.glUseProgram(shaderProgram);
    gl4.glBindVertexArray(buffers[0]);

    // Push global matrices
    gl4.glUniformMatrix4fv(modelViewUniform, 1, false, modelViewMatrix, 0);
    // modelViewMatrix holds the model matrix built in drawModel, while globalMatrix gets the world
    // matrix passed in unchanged.
    gl4.glUniformMatrix4fv(projectionUniform, 1, false, projectionMatrix, 0);
    gl4.glUniformMatrix4fv(viewMatrixUniform, 1, false, viewMatrix, 0);
    gl4.glUniformMatrix4fv(globalMatrixUniform, 1, false, modelMat, 0);

    // Use texture unit 0 as default for all draws
    gl4.glActiveTexture(GL4.GL_TEXTURE0);

    int indexCursor = 0; // element pointer into global index buffer
    boolean useTexture = true;
    // sceneObjectFlags is the material flag word from drawModel; any of bits 0x01, 0x02 or 0x10
    // with lighting on sends 1, so 0x02 gives 1 and 0x40 gives -1.
    gl4.glUniform1i(addLightingUniform, lightingEnabled && (sceneObjectFlags & 0x13) != 0 ? 1 : -1);

    // Per-material-chunk draw loop
    for (int chunkIndex = 0; chunkIndex < chunks.length; ++chunkIndex) {
      // Every path, skipped chunks included, advances indexCursor by three per triangle, so chunk
      // k always starts at three times the triangle count of chunks 0..k-1.
      int triCount = chunks[chunkIndex].getTriangleCount();
      if (!chunks[chunkIndex].isEnabled()) {
        indexCursor += triCount * 3;
        continue;
      }

      // Resolve material descriptor for this node/chunk
      MultiTextureNode materialNode;
      useTexture = true;
      // With three refs, material number 7 resolves to matRefs[2]. A type-5 dispatcher gives every
      // chunk matRefs[0]; any other type draws the chunk without a material.
      if (matType != null && matType.getFlags() != null && matType.getFlags().intValue() == 4) {
        // With a type-4 dispatcher, an out-of-range material number falls back to the last
        // reference. A reference that is not type 5 disables texturing.
        if (chunks[chunkIndex].getMaterialNum().intValue() <= matRefs.length - 1) {
          if (matRefs[chunks[chunkIndex].getMaterialNum().intValue()].getFlags().intValue() == 5) {
            materialNode = (MultiTextureNode) matRefs[chunks[chunkIndex].getMaterialNum().intValue()].getPropertyLists();
          } else {
            materialNode = null;
            useTexture = false;
          }
        } else if (matRefs[matRefs.length - 1].getFlags().intValue() == 5) {
          materialNode = (MultiTextureNode) matRefs[matRefs.length - 1].getPropertyLists();
        } else {
          materialNode = null;
          useTexture = false;
        }
      } else if (matType != null && matType.getFlags() != null && matType.getFlags().intValue() == 5) {
        materialNode = (MultiTextureNode) matRefs[0].getPropertyLists();
      } else {
        if (matType != null && matType.getFlags() != null) {
          matType.getFlags().intValue();
        }
        materialNode = null;
        useTexture = false;
      }

      if (materialNode != null) {
        // Deferred chunks are only drawn in the forced pass, the others only in the normal pass
        boolean deferred = (materialNode.getValue().intValue() & 0xc0) != 0;
        if (force && !deferred) {
          indexCursor += triCount * 3;
          continue;
        }
        if (!force && deferred) {
          indexCursor += triCount * 3;
          continue;
        }

        // Look for an active layer of type 3 or 4
        boolean hasSpecialLayer = false;
        // Layer type lives in bits 16 to 19 of the flags, so 0x00030000 is type 3; layers with bit
        // 0x800 are ignored here and in the draw loop.
        Iterator it = materialNode.getMaterials().iterator();
        while (it.hasNext()) {
          SubTexture layer = (SubTexture) it.next();
          if ((layer.getSubtextureFlags().intValue() & 0x800) != 0) {
            continue;
          }
          int layerType = layer.getSubtextureFlags().intValue() >> 16 & 0xf;
          if (layerType == 3) {
            hasSpecialLayer = true;
            break;
          }
          if (layerType == 4) {
            hasSpecialLayer = true;
            break;
          }
        }

        // Every active layer draws the same triangles again with its own state, in list order.
        Iterator materials = materialNode.getMaterials().iterator();
        while (materials.hasNext()) {
          int colorMask = 0;
          SubTexture subTexture = (SubTexture) materials.next();
          int textureIndex;

          // Resolve texture slot in the resource index, if present
          if (resourceIndex.containsResource(subTexture.getTextureKey().intValue())) {
            // A texture key missing from the index falls back to slot 0.
            textureIndex = resourceIndex.indexOfResource(subTexture.getTextureKey().intValue());
          } else {
            textureIndex = 0;
          }

          if ((subTexture.getSubtextureFlags().intValue() & 0x800) != 0) {
            continue;
          }
          // Without a type 3 or 4 layer, bit 0x20 is set on each drawn layer's flags and stays set
          // on the SubTexture for later frames.
          if (!hasSpecialLayer) {
            subTexture.setSubtextureFlags(Integer.valueOf(subTexture.getSubtextureFlags().intValue() | 0x20));
          }

          // With no skin model the flags are -2049, every bit except 0x800, so depth testing is
          // on, culling off and the 0x2000 winding is not consulted.
          int renderFlags = skinModel != null ? skinModel.getLinks() : -2049;

          // Sampler state per material (address/filter)
          gl4.glSamplerParameteri(buffers[4], GL4.GL_TEXTURE_WRAP_S, subTexture.getSamplerAddressU() == 1 ? GL4.GL_REPEAT : GL4.GL_CLAMP_TO_EDGE);
          // Address value 1 repeats, anything else clamps; filter value 1 is nearest, anything
          // else linear.
          gl4.glSamplerParameteri(buffers[4], GL4.GL_TEXTURE_WRAP_T, subTexture.getSamplerAddressV() == 1 ? GL4.GL_REPEAT : GL4.GL_CLAMP_TO_EDGE);
          gl4.glSamplerParameteri(buffers[4], GL4.GL_TEXTURE_MAG_FILTER, subTexture.getSamplerMagMinFilter() == 1 ? GL4.GL_NEAREST : GL4.GL_LINEAR);
          gl4.glSamplerParameteri(buffers[4], GL4.GL_TEXTURE_MIN_FILTER, subTexture.getSamplerMagMinFilter() == 1 ? GL4.GL_NEAREST : GL4.GL_LINEAR);

          if ((renderFlags & 0x1000000) != 0) {
            gl4.glEnable(GL4.GL_DEPTH_TEST);
          } else {
            gl4.glDisable(GL4.GL_DEPTH_TEST);
          }

          // Culling needs both the C-key toggle and bit 0x800; bit 0x2000 then makes
          // counter-clockwise faces front, otherwise clockwise.
          if (cullingEnabled != false && (renderFlags & 0x800) != 0) {
            gl4.glEnable(GL4.GL_CULL_FACE);
            if ((renderFlags & 0x2000) == 0) {
              gl4.glFrontFace(GL4.GL_CW);
            } else {
              gl4.glFrontFace(GL4.GL_CCW);
            }
          } else {
            gl4.glDisable(GL4.GL_CULL_FACE);
          }

          // In modes 1 to 4 a set bit 0x80 in the flags, seen as a negative low byte, swaps the
          // alpha factor for its complement, so flags 0x80 with mode 1 gives (1-srcA, srcA). A
          // mode outside 0..8 keeps the previous layer's blend state.
          switch (subTexture.getAlphaBlendMode()) {
            case 0:
            case 7:
              gl4.glDisable(GL4.GL_BLEND);
              gl4.glBlendFunc(GL4.GL_ONE, GL4.GL_ZERO);
              break;
            case 1:
              gl4.glEnable(GL4.GL_BLEND);
              if (!((byte) subTexture.getSubtextureFlags().intValue() < 0)) {
                gl4.glBlendFunc(GL4.GL_SRC_ALPHA, GL4.GL_ONE_MINUS_SRC_ALPHA);
                break;
              }
              gl4.glBlendFunc(GL4.GL_ONE_MINUS_SRC_ALPHA, GL4.GL_SRC_ALPHA);
              break;
            case 2:
              gl4.glEnable(GL4.GL_BLEND);
              if (!((byte) subTexture.getSubtextureFlags().intValue() < 0)) {
                gl4.glBlendFunc(GL4.GL_ONE, GL4.GL_ONE_MINUS_SRC_ALPHA);
                break;
              }
              gl4.glBlendFunc(GL4.GL_ONE, GL4.GL_SRC_ALPHA);
              break;
            case 3:
              gl4.glEnable(GL4.GL_BLEND);
              if (!((byte) subTexture.getSubtextureFlags().intValue() < 0)) {
                gl4.glBlendFunc(GL4.GL_DST_ALPHA, GL4.GL_ONE_MINUS_DST_ALPHA);
                break;
              }
              gl4.glBlendFunc(GL4.GL_ONE_MINUS_DST_ALPHA, GL4.GL_DST_ALPHA);
              break;
            case 4:
              gl4.glEnable(GL4.GL_BLEND);
              if (!((byte) subTexture.getSubtextureFlags().intValue() < 0)) {
                gl4.glBlendFunc(GL4.GL_DST_ALPHA, GL4.GL_ONE);
                break;
              }
              gl4.glBlendFunc(GL4.GL_ONE_MINUS_DST_ALPHA, GL4.GL_ONE);
              break;
            case 5:
              gl4.glEnable(GL4.GL_BLEND);
              gl4.glBlendFunc(GL4.GL_ONE, GL4.GL_ONE);
              break;
            case 6:
            case 8:
              gl4.glEnable(GL4.GL_BLEND);
              gl4.glBlendFunc(GL4.GL_ZERO, GL4.GL_ONE_MINUS_SRC_COLOR);
              break;
            default:
              break;
          }

          // Depth function, write mask and colour mask stay set after the layer; display turns
          // depth writes back on before clearing.
          gl4.glDepthFunc(subTexture.getZFunc() == 1 ? GL4.GL_EQUAL : GL4.GL_LEQUAL);
          gl4.glDepthMask(subTexture.isZWriteEnable());

          byte writeMask = subTexture.getColorWriteEnable();
          // Bits 1, 2, 4 and 8 enable red, green, blue and alpha writes; 0x7 writes colour but
          // leaves alpha.
          gl4.glColorMask((writeMask & 1) != 0, (writeMask & 2) != 0, (writeMask & 4) != 0, (writeMask & 8) != 0);

          // Alpha test either per subtexture or disabled
          if ((subTexture.getSubtextureFlags().intValue() & 0x10) != 0) {
            // With bit 0x10 the layer's alpha function goes to the shader; otherwise -1 is sent.
            gl4.glUniform1i(alphaTestUniform, subTexture.getAlphaFunc());
          } else {
            gl4.glUniform1i(alphaTestUniform, -1);
          }
          // alphaRef is sent for every layer, whether or not alpha testing is on.
          gl4.glUniform1i(alphaRefUniform, subTexture.getAlphaRef());

          // Texture animation and planar mapping are computed only with a skin model; without one
          // both matrices are identity.
          if (skinModel != null) {
            texTransformMatrix = new TexTransform(subTexture, uvTime).toArray();
            float[] planar = this.planarMatrix;
            if (planar == null || planar.length != 16) {
              planar = new float[16];
            }

            // uvFunc 6 reads a mode from bits 6-7 of alphaMaskType's low byte and a slot from bits
            // 8-10; 0x02C0 gives mode 3 and slot 2. Mode 3 uses the inverse of that slot's matrix,
            // mode 1 the model's transformA, anything else identity.
            if (subTexture.getUvFuncNum() == 6 && (subTexture.getAlphaMaskType().shortValue() & 0xFF) >> 6 == 3) {
              short maskType = subTexture.getAlphaMaskType();
              int boneSlot = (byte) (maskType >> 8) & 7;

              // Pick a bone matrix (track info meta or bone list)
              Matrix4 boneMatrix = new Matrix4();
              // Flag 0x1000000 takes the slot matrix from TrackInfo meta, otherwise flag 0x200000
              // takes it from getGroups; a missing entry or neither flag gives identity.
              if ((skinModel.getFlags2().intValue() & 0x1000000) != 0) {
                if (skinModel.getIndexCounts() != null && skinModel.getIndexCounts().size() > boneSlot && ((TrackInfo) skinModel.getIndexCounts().get(boneSlot)).getMeta() != null) {
                  boneMatrix.set(((TrackInfo) skinModel.getIndexCounts().get(boneSlot)).getMeta());
                } else {
                  boneMatrix.set(Matrix4.identity());
                }
              } else if ((skinModel.getFlags2().intValue() & 0x200000) != 0) {
                if (skinModel.getGroups() != null && skinModel.getGroups().size() > boneSlot && skinModel.getGroups().get(boneSlot) != null) {
                  boneMatrix.set((Matrix4) skinModel.getGroups().get(boneSlot));
                } else {
                  boneMatrix.set(Matrix4.identity());
                }
              } else {
                boneMatrix.set(Matrix4.identity());
              }

              Matrix4 inverse = new Matrix4();
              // The inverse is transposed into planar and uploaded with transpose false.
              Matrix4.invertInto(inverse, boneMatrix);
              FloatUtil.transposeMatrix(inverse.toFloatArray(Boolean.TRUE, Boolean.TRUE), planar);
            } else if (subTexture.getUvFuncNum() == 6 && (subTexture.getAlphaMaskType().shortValue() & 0xFF) >> 6 == 1) {
              FloatUtil.transposeMatrix(skinModel.getTransformA().toFloatArray(Boolean.TRUE, Boolean.TRUE), planar);
            } else {
              FloatUtil.transposeMatrix(Matrix4.identity().toFloatArray(Boolean.TRUE, Boolean.TRUE), planar);
            }
          } else {
            FloatUtil.transposeMatrix(Matrix4.identity().toFloatArray(Boolean.TRUE, Boolean.TRUE), planarMatrix);
            texTransformMatrix = Matrix4.identity().toFloatArray(Boolean.TRUE, Boolean.TRUE);
          }

          gl4.glUniformMatrix4fv(planarMatrixUniform, 1, false, planarMatrix, 0);
          gl4.glUniformMatrix4fv(texTransformMatrixUniform, 1, false, texTransformMatrix, 0);

          // Set shader modes per subtexture
          gl4.glUniform1i(uvTypeUniform, subTexture.getUvFuncNum());
          gl4.glUniform1i(colorModeUniform, subTexture.getColorSource());

          // uvFunc 2 passes the render flags and uvFunc 6 the alphaMaskType to the shader; other
          // modes get 0.
          if (subTexture.getUvFuncNum() == 2) {
            gl4.glUniform1i(uvCustomDataUniform, renderFlags);
          } else if (subTexture.getUvFuncNum() == 6) {
            gl4.glUniform1i(uvCustomDataUniform, subTexture.getAlphaMaskType().shortValue());
          } else {
            gl4.glUniform1i(uvCustomDataUniform, 0);
          }

          // Solid color: white or the material's vertex color
          if (subTexture.getColorSource() == 4) {
            // Colour source 4 sends white, 2 the material's vertex colour without its top byte,
            // others 0.
            gl4.glUniform1i(solidVertexColorUniform, 0xFFFFFF);
          } else if (subTexture.getColorSource() == 2) {
            gl4.glUniform1i(solidVertexColorUniform, materialNode.getVertexColor().intValue() & 0xFFFFFF);
          } else {
            gl4.glUniform1i(solidVertexColorUniform, 0);
          }

          // Masks for color & alpha bits
          if (subTexture.getColorSource() == 5) {
            // Source 5 starts the mask at 0xFFFFFF; bit 0x400 then moves alphaMaskType's high byte
            // to the top and inverts it, so 0x3000 with source 5 gives 0xCFFFFFFF.
            colorMask = 0xFFFFFF;
          }
          if ((subTexture.getSubtextureFlags().intValue() & 0x400) != 0) {
            colorMask = (colorMask | (subTexture.getAlphaMaskType().shortValue() & 0xFF00) << 16) ^ 0xFF000000;
          }

          gl4.glUniform1i(colorBitMaskUniform, colorMask);
          // The alpha channel mask follows the same 0x400 bit: 0xFF000000 with it, 0 without.
          gl4.glUniform1i(alphaChannelMaskUniform, (subTexture.getSubtextureFlags().intValue() & 0x400) != 0 ? 0xFF000000 : 0);

          // Issue the draw for this chunk
          drawElements(gl4, textureIndex, triCount, indexCursor, useTexture);
        }

        // Every layer drew from the same indexCursor, overdrawing the same triangles; the cursor
        // moves once per chunk, after all its layers.
        indexCursor += triCount * 3;
        continue;
      }

      // No material resolved: draw with neutral state
      FloatUtil.transposeMatrix(Matrix4.identity().toFloatArray(Boolean.TRUE, Boolean.TRUE), planarMatrix);
      // Alpha test, alpha ref, alpha mask, blend, depth and cull state are not set on this path
      // and keep the previous layer's values.
      texTransformMatrix = Matrix4.identity().toFloatArray(Boolean.TRUE, Boolean.TRUE);
      gl4.glUniformMatrix4fv(planarMatrixUniform, 1, false, planarMatrix, 0);
      gl4.glUniformMatrix4fv(texTransformMatrixUniform, 1, false, texTransformMatrix, 0);

      gl4.glUniform1i(uvTypeUniform, 0);
      gl4.glUniform1i(colorModeUniform, 0);
      gl4.glUniform1i(uvCustomDataUniform, 0);
      gl4.glUniform1i(solidVertexColorUniform, 0);
      gl4.glUniform1i(colorBitMaskUniform, 0);

      // Texture slot 0 is bound only if useTexture stayed true, which happens only when a type-5
      // material gave a null material node.
      drawElements(gl4, 0, triCount, indexCursor, useTexture);
      indexCursor += triCount * 3;
    }

    // Unbind
    gl4.glBindVertexArray(0);
    gl4.glUseProgram(0);
    checkGlError(gl4, "drawMultiMaterialTriangles");
  }

  // --- Draw one SceneObject -------------------------------------------------
  /**
   * High-level per-model render:
   * - Apply camera & local/global transforms
   * - Queue models with deferred materials for a later pass
   * - Apply skin deformation and attached GroupModifier morphs to the vertices
   * - Resolve material descriptors and draw the mesh
   */
  private void drawModel(GL4 gl4, SceneObject model, float[] matrix, boolean force) {
    TypeDispatcher topNode;
    TypeDispatcher topNode2;
    TypeDispatcher[] materialNodes = null;

    // Resolve top dispatcher and geometry property list
    if ((topNode = ModelUtil.getGeometryDispatcher(model)) == null || topNode.getPropertyLists() == null) {
      return;
    }
    // Dispatcher flags 10, 6, 11 and 0, and meshes without groups, are never drawn.
    if (topNode.getFlags().intValue() == 10) {
      return;
    }
    if (topNode.getFlags().intValue() == 6) {
      return;
    }
    if (topNode.getFlags().intValue() == 11 || topNode.getFlags().intValue() == 0) {
      return;
    }
    if (((MeshNode) topNode.getPropertyLists()).getGroups() == null) {
      return;
    }

    // Hidden models are only drawn when all layers are shown
    if (showAllLayers == false && !model.getChildren()) {
      return;
    }

    // Build local transform chain: view & proj, scale/rot/trans, then model matrix
    FloatUtil.makePerspective(projectionMatrix, 0, true, 1.5707964f, 1.3333334f, 0.1f, 5500.0f);
    FloatUtil.makeLookAt(viewMatrix, 0, lookAtEye, 0, lookAtEye, 3, lookAtEye, 6, lookAtTemp);

    FloatUtil.makeScale(scaleMatrix, true, 1.0F, 1.0F, 1.0F);
    FloatUtil.makeRotationEuler(rotationMatrix, 0, viewRotationX, viewRotationY, viewRotationZ);
    FloatUtil.makeTranslation(translationMatrix, true, offsetX, offsetY, offsetZ);

    System.arraycopy(matrix, 0, modelMatrix, 0, modelMatrix.length);
    // The incoming world matrix is copied so the caller's array is left alone; the view rotation
    // and offset then apply on top, giving T x R x S x world, so the camera turns the scene about
    // the world origin.
    FloatUtil.multMatrix(scaleMatrix, modelMatrix, modelMatrix);
    FloatUtil.multMatrix(rotationMatrix, modelMatrix, modelMatrix);
    FloatUtil.multMatrix(translationMatrix, modelMatrix, modelMatrix);

    // The model-view is just the model matrix; the view matrix travels in its own uniform.
    FloatUtil.makeIdentity(modelViewMatrix);
    FloatUtil.multMatrix(modelMatrix, modelViewMatrix, modelViewMatrix);

    // The chunks drive both the per-chunk material choice and the order in which triangles are
    // laid into the VBO.
    GeometryTriangleChunk[] groups = ((MeshNode) topNode.getPropertyLists()).getGroups();

    // Resolve material dispatcher(s)
    if ((topNode2 = ModelUtil.getMaterialDispatcher(model)) != null && topNode2.getFlags() != null) {
      // Flags 3 and 5 use the dispatcher itself as the only material, 4 expands ChunkRefs into one
      // material per entry, and others leave materialNodes null.
      switch (topNode2.getFlags()) {
        case 3:
          materialNodes = new TypeDispatcher[1];
          materialNodes[0] = topNode2;
          break;
        case 4: {
          ChunkRefs refs = (ChunkRefs) topNode2.getPropertyLists();
          TrackEntry[] entries = refs.getRefs();
          materialNodes = new TypeDispatcher[entries.length];
          for (int i = 0; i < entries.length; ++i) {
            materialNodes[i] = (TypeDispatcher) entries[i].getDecoder();
          }
          break;
        }
        case 5:
          materialNodes = new TypeDispatcher[1];
          materialNodes[0] = topNode2;
          break;
        default:
          break;
      }
    }

    // Infer material flags for the chunks
    int materialNum = ModelUtil.getMaterialFlags(groups, topNode2, materialNodes);

    // Queue the model for the deferred pass
    if (blendEnabled && (materialNum & 0xC0) != 0 && !force) {
      // Bit 0x40 or 0x80 queues the model with key 1/z of the model matrix; z -20 gives -0.05, and
      // z 0 gives Infinity since float division does not throw. The forced pass never requeues.
      // With 0x40 the model waits entirely for that pass; with only 0x80 its other chunks still
      // draw now.
      Byte slotIndex;
      BoneTransform slot;
      if ((slotIndex = model.getModifierType(true)) != null
              && (slot = renderQueues[slotIndex.byteValue()].addNode(1.0f / modelViewMatrix[14])) != null) {
        slot.setBone(model);
        slot.setMatrix(matrix);
      }
      if ((materialNum & 0x40) != 0) {
        return;
      }
    }

    Vector3[] vertices;
    Vector3[] faces;
    // Both the base positions and the output array must exist.
    if ((vertices = ((MeshNode) topNode.getPropertyLists()).getVertices()) == null) {
      return;
    }
    if ((faces = ((MeshNode) topNode.getPropertyLists()).getFaces()) == null) {
      return;
    }

    // Reset temp vertex buffer
    for (int i = 0; i < vertices.length; ++i) {
      // faces is the output array for the positions to draw; it is zeroed first and must be at
      // least as long as vertices.
      faces[i].setX(0.0f);
      faces[i].setY(0.0f);
      faces[i].setZ(0.0f);
    }

    // Apply skin deformation to vertices, or copy them unchanged
    if (applySkinning == true && ((MeshNode) topNode.getPropertyLists()).getBoneIndexes() != null && (model.getFlags2().intValue() & 0x200000) != 0) {
      // Skinning runs only when enabled, the mesh has bone indexes and the model has flag
      // 0x200000; the other branch copies the base positions unchanged.
      SkinDeformer.applyDeformation(model, vertices, faces);
    } else {
      for (int i = 0; i < vertices.length; ++i) {
        faces[i].setX(vertices[i].getX());
        faces[i].setY(vertices[i].getY());
        faces[i].setZ(vertices[i].getZ());
      }
    }
    // vertices2 aliases faces, so morphs below add into the output array while the base vertices
    // stay untouched and each frame starts again from them.
    Vector3[] vertices2 = faces;

    // Apply any attached GroupModifier morphs to the deformed vertices
    if (model.getItemNodes() != null) {
      Iterator iterator = model.getItemNodes().iterator();
      while (iterator.hasNext()) {
        TrackDecoder modifier = (TrackDecoder) iterator.next();
        if (modifier == null) {
          continue;
        }

        // Only GroupModifier items morph, and only while the M key has not turned morphs off.
        if (applyMorphs == true && ((modifier instanceof GroupModifier))) {
          GroupModifier groupModifier = (GroupModifier) modifier;

          Vector3[] verticesNew = vertices2;

          Vector3 scaled = new Vector3();

          // A modifier with no points or type 0 adds nothing.
          if (groupModifier.getPointCount().intValue() > 0 && groupModifier.getTypeId().intValue() > 0) {
            ArrayList points = groupModifier.getPoints();
            if (groupModifier.getPointCount().intValue() > 0) {
              for (int i = 0; i < groupModifier.getPointCount().intValue(); ++i) {
                KeyframeData point = (KeyframeData) points.get(i);
                int keyCount = point.getKey().intValue();

                // getMaxValue is a fractional position along the keys and getMinValue the
                // strength; a point with no keys or a zero in either is skipped.
                if (point.getKey().intValue() <= 0
                        || point.getMinValue().floatValue() == 0.0f
                        || point.getMaxValue().floatValue() == 0.0f) {
                  continue;
                }

                ArrayList values = point.getValues();
                ArrayList valuesCopy = point.getValues();

                // Find the keys around the current position that reference a valid child
                int prevIndex;
                int nextIndex;
                // The float position is truncated to a key index. Keys referencing child ids >=
                // childCount are skipped in both directions to find the nearest usable neighbours.
                prevIndex = nextIndex = (int) point.getMaxValue().floatValue();
                // Keys [0, 1, 2], childCount 3 and position 1.25: nextIndex stays 1, prevIndex
                // becomes 0 and weight is 0.25, so child 1 gets 0.25 and child 0 gets 0.75 of the
                // strength.
                while (nextIndex < keyCount && ((Integer) values.get(nextIndex)).intValue() >= groupModifier.getChildCount().intValue()) {
                  ++nextIndex;
                }
                float weight;
                if (nextIndex < keyCount) {
                  for (prevIndex = prevIndex - 1; prevIndex >= 0; --prevIndex) {
                    if (!(((Integer) values.get(prevIndex)).intValue() >= groupModifier.getChildCount().intValue())) {
                      break;
                    }
                  }
                  weight = (point.getMaxValue() - prevIndex - 1.0f) / (nextIndex - prevIndex);
                } else {
                  // Past the last usable key the whole strength goes to the last valid key; with
                  // three keys and position 5, nextIndex walks back to 2 and prevIndex stays 5, so
                  // no second blend is made.
                  weight = 1.0f;
                  nextIndex = keyCount - 1;
                  while (nextIndex > 0 && ((Integer) values.get(nextIndex)).intValue() >= groupModifier.getChildCount().intValue()) {
                    --nextIndex;
                  }
                  // If even key 0 is invalid the point adds nothing.
                  if (((Integer) values.get(nextIndex)).intValue() >= groupModifier.getChildCount().intValue()) {
                    continue;
                  }
                }

                nextKey:
                if (weight > 0.0f) {
                  // An amount of exactly 1 adds the offsets directly; any other value scales each
                  // offset first.
                  float amount = weight * point.getMinValue().floatValue();

                  // A null or -1 key entry means there is no target child.
                  if ((values.get(nextIndex) == null) || ((Integer) values.get(nextIndex)).equals(-1)) {
                    break nextKey;
                  }

                  // The child lists getIndex() pairs of vertex index and offset, and each offset
                  // is added to that vertex of the output array.
                  IntListHolder target = (IntListHolder) groupModifier.getChildren().get((Integer) values.get(nextIndex));

                  if (amount == 1.0f) {
                    for (int j = 0; j < target.getIndex().intValue(); ++j) {
                      Vector3.addInPlace(
                              verticesNew[((Integer) target.getIndices().get(j)).intValue()],
                              (Vector3) target.getPoints().get(j)
                      );
                    }
                  } else {
                    for (int j = 0; j < target.getIndex().intValue(); ++j) {
                      Vector3.scale(
                              scaled,
                              (Vector3) target.getPoints().get(j),
                              amount
                      );
                      Vector3.addInPlace(
                              verticesNew[((Integer) target.getIndices().get(j)).intValue()],
                              scaled
                      );
                    }
                    values = valuesCopy;
                  }
                }

                // The complementary weight goes to the previous valid key, if one was found.
                float remaining = 1.0f - weight;
                if (prevIndex >= 0 && remaining > 0.0f) {
                  float amount = remaining * point.getMinValue();
                  if (values.get(prevIndex) != null && !((Integer) values.get(prevIndex)).equals(-1)) {
                    IntListHolder target = (IntListHolder) groupModifier.getChildren().get((Integer) values.get(prevIndex));
                    if (amount == 1.0) {
                      for (int j = 0; j < target.getIndex().intValue(); ++j) {
                        Vector3 vertex = verticesNew[((Integer) target.getIndices().get(j)).intValue()];
                        vertex.setX(
                                ((Vector3) target.getPoints().get(j)).getX().floatValue()
                                        + verticesNew[((Integer) target.getIndices().get(j)).intValue()].getX().floatValue()
                        );
                        vertex.setY(
                                ((Vector3) target.getPoints().get(j)).getY().floatValue()
                                        + verticesNew[((Integer) target.getIndices().get(j)).intValue()].getY().floatValue()
                        );
                        vertex.setZ(
                                ((Vector3) target.getPoints().get(j)).getZ().floatValue()
                                        + verticesNew[((Integer) target.getIndices().get(j)).intValue()].getZ().floatValue()
                        );
                      }
                    } else {
                      for (int j = 0; j < target.getIndex().intValue(); ++j) {
                        Vector3 vertex = verticesNew[((Integer) target.getIndices().get(j)).intValue()];
                        vertex.setX(
                                ((Vector3) target.getPoints().get(j)).getX().floatValue() * amount
                                        + verticesNew[((Integer) target.getIndices().get(j)).intValue()].getX().floatValue()
                        );
                        vertex.setY(
                                ((Vector3) target.getPoints().get(j)).getY().floatValue() * amount
                                        + verticesNew[((Integer) target.getIndices().get(j)).intValue()].getY().floatValue()
                        );
                        vertex.setZ(
                                ((Vector3) target.getPoints().get(j)).getZ().floatValue() * amount
                                        + verticesNew[((Integer) target.getIndices().get(j)).intValue()].getZ().floatValue()
                        );
                      }
                    }
                  }
                }
              }
            }
          }
        }
      }
    }

    // Extract mesh buffers
    UvCoordinates[] uvCoords = ((MeshNode) topNode.getPropertyLists()).getLinks();
    // The mesh's normal array and index-count array go to drawMeshes as the normal output and
    // per-vertex counters, so both are overwritten on each draw.
    Vector3[] normals = ((MeshNode) topNode.getPropertyLists()).getNormals();
    int[] counts = ((MeshNode) topNode.getPropertyLists()).getIndexCounts();
    int[] colors;

    // Per-model bone ids, when present, replace the mesh ids as the packed vertex colours.
    if (model.getBoneIds() != null) {
      colors = model.getBoneIds();
    } else {
      colors = ((MeshNode) topNode.getPropertyLists()).getIds();
    }

    // Draw all chunks
    drawMeshes(
            gl4,
            false,
            groups,
            vertices2,
            uvCoords,
            normals,
            counts,
            colors,
            topNode2,
            materialNodes,
            materialNum,
            matrix,
            force,
            model
    );
  }

  /**
   * Per-frame display:
   * - Apply the view rotation and the model offset
   * - Draw primary models with optional animation sampling and local transforms
   * - Draw queued models from NodeGrid
   */
  public final void display(GLAutoDrawable drawable) {
    TrackEntry emitter;
    TableEntry emitterTable;
    EntryList entryList;

    // Camera translation used by subsequent draw calls
    offsetX = modelOffsetX;
    // Copying once per frame keeps the camera the same for every model in the frame even if input
    // changes it midway.
    offsetY = modelOffsetY;
    offsetZ = modelOffsetZ;
    viewRotationX = rotationX;
    viewRotationY = rotationY;
    viewRotationZ = rotationZ;

    // Prepare skinning data for a pending model
    if (pendingModel != null) {
      // Skin data for a model set through setPendingModel is prepared here, before anything is
      // drawn.
      SkinDeformer.copyLinkedSkin(pendingModel);
      pendingModel = null;
    }

    GL4 gl = drawable.getGL().getGL4();

    // Multi-sampling toggle (core in OpenGL 4, whose core profile lists no GL_ARB_multisample)
    if (multisample == true) {
      gl.glEnable(GL4.GL_MULTISAMPLE);
    } else {
      gl.glDisable(GL4.GL_MULTISAMPLE);
    }

    // Polygon mode (wireframe/fill)
    gl.glPolygonMode(GL4.GL_FRONT_AND_BACK, wireframe ? GL4.GL_LINE : GL4.GL_FILL);
    // A layer may have turned depth writes off, and glClear only clears depth where writes are
    // allowed, so the mask is reset first.
    gl.glDepthMask(true);

    // Clear color from clearColor field
    gl.glClearColor(
            (clearColor >> 16 & 0xFF) / 255.0f,
            (clearColor >> 8 & 0xFF) / 255.0f,
            (clearColor & 0xFF) / 255.0f,
            1.0f);
    gl.glClearDepthf(1.0f);
    gl.glClear(GL4.GL_COLOR_BUFFER_BIT | GL4.GL_DEPTH_BUFFER_BIT);

    // Draw loaded models
    Iterator iterator = loadedModels.iterator();
    while (iterator.hasNext()) {
      SceneObject model = (SceneObject) iterator.next();

      if (model == null) {
        continue;
      }
      // Unless all layers are shown, models with flags2 bit 1 or vis bits 0x20000000 or 0x200000
      // are skipped.
      if (showAllLayers == false && (model.getFlags2().intValue() & 1) != 0) {
        continue;
      }
      if (showAllLayers == false && ((model.getVisFlags() & 0x20000000) != 0 || (model.getVisFlags() & 0x200000) != 0)) {
        continue;
      }

      // Flag 0x4000 models are drawn directly with their computed world matrix, which is also
      // stored back into transformA.
      if ((model.getFlags2().intValue() & 0x4000) != 0) {
        // Node transform chain baked into transformA
        ModelUtil.computeWorldMatrix(model, currentMatrix);
        model.getTransformA().set(new Matrix4(currentMatrix));
        drawModel(gl, model, currentMatrix, false);
        continue;
      }

      // Other models are drawn only through their child meshes, which need flag 0x2 and a
      // TableEntry emitter with an entry list.
      if ((model.getFlags2().intValue() & 0x2) == 0) {
        continue;
      }

      // Build/attach sub-meshes from the emitter/model track if present
      if ((model.getFlags2().intValue() & 0x2) != 0) {
        if ((emitter = model.getEmitterRef()) == null
                || emitter.getDecoder() == null
                || !((emitter.getDecoder() instanceof TableEntry))) {
          continue;
        }

        if ((emitterTable = (TableEntry) emitter.getDecoder()) == null
                || (entryList = emitterTable.getFlags()) == null) {
          continue;
        }
        ArrayList children = entryList.getFlags();

        // Kick animation if program set a pending frame
        if (pendingFrame != null && animationPlayer != null && animatedModel != null) {
          // Inside the model loop, the pending action starts on the first model that reaches here;
          // clearing lastFrameTime makes its first step zero.
          if (debug) {
            System.out.println("Animation Player: action " + pendingFrame + " of " + animatedModel.getTrimmedName());
          }
          animatedModel.reset();
          animationPlayer.playTrack(animatedModel, pendingFrame.intValue(), true);
          lastFrameTime = null;
          animationRunning = true;
          pendingFrame = null;
        }

        // Advance animation time
        if (animationRunning && animationPlayer != null && animatedModel != null) {
          // A 16 ms gap advances the player by 0.016 s. When several models reach this point in
          // one frame, the later calls see a gap near 0, so the animation does not advance twice.
          if (lastFrameTime == null) {
            lastFrameTime = System.currentTimeMillis();
          }
          long now = System.currentTimeMillis();
          float deltaMs = now - lastFrameTime;
          lastFrameTime = now;
          animationPlayer.setElapsed(deltaMs / 1000.0f);
          animationPlayer.updateTrack(animatedModel);
        }

        // Collect child meshes of this model
        selectedMeshes.clear();
        // Children without a bone matrix from SkinDeformer.getBoneMatrix are neither set up nor
        // drawn.
        for (int j = 0; j < children.size(); ++j) {
          TrackEntry parentEntry;
          SceneObject mesh = (SceneObject) ((TrackEntry) ((TreeMap) children.get(j)).firstEntry().getValue()).getDecoder();
          Matrix4 transform = SkinDeformer.getBoneMatrix(model, mesh.getTrackId().intValue());
          if (transform != null) {
            // Per-mesh setup guarded by bit 0x400000: transformD is set from transformB and the
            // mesh is linked back to this model through refA and modelId.
            if ((mesh.getFlags2().intValue() & 0x400000) == 0) {
              mesh.setFlags(Integer.valueOf(mesh.getFlags2().intValue() | 0x400000));

              // First child gets an identity local transform if it has none
              if (j == 0 && (mesh.getFlags2().intValue() & 0x10000) == 0) {
                mesh.setFlags(Integer.valueOf(mesh.getFlags2().intValue() | 0x10000));
                mesh.getTransformB().set(Matrix4.identity());
              }

              mesh.setTransformD(mesh.getTransformB());

              parentEntry = new TrackEntry(model.getTrackId().intValue(), SceneObject.class, Boolean.FALSE);
              parentEntry.setDecoder(model);
              mesh.setRefA(parentEntry);
              mesh.setModelId(model.getTrackId());
            }

            // Bone transforms are updated every frame, even for hidden meshes, which are dropped
            // only afterwards.
            SkinDeformer.computeBoneTransform(mesh, model, transform, true);
            if ((mesh.getVisFlags() & 0x20000000) != 0 || ((mesh.getVisFlags() & 0x200000) != 0)) {
              continue;
            }
            selectedMeshes.add(mesh);
          }
        }

        // Concatenate the model transformA into a running matrix
        ModelUtil.computeWorldMatrix(model, currentMatrix);
        model.getTransformA().set(new Matrix4(currentMatrix));
        // Meshes draw in reverse collection order; one with more than one getIndexCounts entry is
        // drawn with the matrix read from the parent's transformA, after which tmpTransform is set
        // back into its own transformA.
        for (int j = selectedMeshes.size() - 1; j >= 0; --j) {
          SceneObject mesh = (SceneObject) selectedMeshes.get(j);

          if (mesh.getIndexCounts() != null && mesh.getIndexCounts().size() > 1) {
            tmpTransform.set(mesh.getTransformA());
            mesh.getTransformA().set(model.getTransformA());
            currentMatrix = mesh.getTransformA().toFloatArray(Boolean.TRUE, Boolean.TRUE);
            mesh.getTransformA().set(tmpTransform);
          } else {
            currentMatrix = mesh.getTransformA().toFloatArray(Boolean.TRUE, Boolean.TRUE);
          }

          drawModel(gl, mesh, currentMatrix, false);
        }
      }
    }

    // Draw models deferred by drawModel
    for (int i = 7; i >= 0; --i) {
      // The forced pass draws only deferred chunks, walking queue 7 down to 0 and each grid's
      // slots in array order.
      if (renderQueues == null || renderQueues[i] == null) {
        continue;
      }

      ElementList[] gridNodes = renderQueues[i].getNodeSlots();
      if (gridNodes == null) {
        continue;
      }
      for (int j = 0; j < gridNodes.length; ++j) {
        if (gridNodes[j] == null) {
          continue;
        }

        // Each BoneTransform holds a SceneObject + matrix to render
        ArrayList items = gridNodes[j].getItems();
        if (items == null) {
          continue;
        }

        for (int k = 0; k < items.size(); ++k) {
          BoneTransform slot = (BoneTransform) items.get(k);
          // Slots missing the model or its matrix are skipped.
          if (slot == null || slot.getBone() == null || slot.getMatrix() == null) {
            continue;
          }
          drawModel(gl, slot.getBone(), slot.getMatrix(), true);
        }
      }
    }

    // Reset all queues for next frame
    for (int i = 0; i < 8; ++i) {
      // Cleared after drawing so the next frame's main pass starts from empty queues.
      renderQueues[i].clearNodes();
    }
  }

  // --- GL error inspector --------------------------------------------------
  private static boolean checkGlError(GL gl, String op) {
    String error;
    int err;
    // Only one pending error flag is read per call; any error prints the operation name and throws
    // java.lang.Error, which a catch of Exception does not stop, ending the current GL callback.
    if ((err = gl.glGetError()) == 0) {
      return true;
    }
    switch (err) {
      case GL.GL_INVALID_ENUM: {
        error = "GL_INVALID_ENUM";
        break;
      }
      case GL.GL_INVALID_VALUE: {
        error = "GL_INVALID_VALUE";
        break;
      }
      case GL.GL_INVALID_OPERATION: {
        error = "GL_INVALID_OPERATION";
        break;
      }
      case GL.GL_OUT_OF_MEMORY: {
        error = "GL_OUT_OF_MEMORY";
        break;
      }
      case GL.GL_INVALID_FRAMEBUFFER_OPERATION: {
        error = "GL_INVALID_FRAMEBUFFER_OPERATION";
        break;
      }
      default: {
        error = "UNKNOWN";
      }
    }
    System.out.println(new StringBuilder("OpenGL Error(").append(error).append("): ").append(op).toString());
    throw new Error();
  }

  // --- GL lifecycle ---------------------------------------------------------

  @Override
  public final void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
    GL4 glType4 = drawable.getGL().getGL4();
    // Only the viewport follows the window; the projection keeps its fixed 4:3 aspect.
    glType4.glViewport(x, y, width, height);
  }

  // --- Input: keyboard ------------------------------------------------------
  @Override
  public final void keyPressed(KeyEvent event) {
    if (event.getKeyCode() == KeyEvent.VK_ESCAPE) {
      // NEWT delivers keys on its own thread; the windows are closed on the Swing thread.
      SwingUtilities.invokeLater(() -> {
        window.destroy();
        renderWindow.dispose();
        if (propsDialog != null) {
          propsDialog.dispose();
        }
      });
    }

    // View keys work only without a selection; each press turns by 0.1 radian.
    if (selectedModel == null) {
      // Rotate the view
      if (event.getKeyCode() == KeyEvent.VK_UP) {
        rotationX -= 0.1f;
      }
      if (event.getKeyCode() == KeyEvent.VK_DOWN) {
        rotationX += 0.1f;
      }
      if (event.getKeyCode() == KeyEvent.VK_RIGHT) {
        rotationY -= 0.1f;
      }
      if (event.getKeyCode() == KeyEvent.VK_LEFT) {
        rotationY += 0.1f;
      }
      if (event.getKeyCode() == KeyEvent.VK_PAGE_UP) {
        rotationZ -= 0.1f;
      }
      if (event.getKeyCode() == KeyEvent.VK_PAGE_DOWN) {
        rotationZ += 0.1f;
      }
      // R zeroes rotation and offset; the next frame picks them up.
      if (event.getKeyCode() == KeyEvent.VK_R) {
        rotationX = 0.0f;
        rotationY = 0.0f;
        rotationZ = 0.0f;
        modelOffsetX = 0.0f;
        modelOffsetY = 0.0f;
        modelOffsetZ = 0.0f;
      }
      if (event.getKeyCode() == KeyEvent.VK_P) {
        GotoPositionDialog dialog;
        // The dialog is modal, so setVisible blocks this key handler until it closes; it receives
        // this renderer.
        dialog = new GotoPositionDialog(null, true, this);
        dialog.setVisible(true);
      }
      if (event.getKeyCode() == KeyEvent.VK_M) {
        // M toggles whether drawModel applies GroupModifier morphs.
        applyMorphs = !applyMorphs;
      }
    }
    // The W, L, C, Y and A toggles work with or without a selection and take effect on the next
    // frame.
    if (event.getKeyCode() == KeyEvent.VK_W) {
      wireframe = !wireframe;
    }
    if (event.getKeyCode() == KeyEvent.VK_L) {
      lightingEnabled = !lightingEnabled;
    }
    if (event.getKeyCode() == KeyEvent.VK_C) {
      cullingEnabled = !cullingEnabled;
    }
    if (event.getKeyCode() == KeyEvent.VK_Y) {
      blendEnabled = !blendEnabled;
    }

    if (event.getKeyCode() != KeyEvent.VK_A) {
      return;
    }
    multisample = !multisample;
  }

  @Override
  public final void keyReleased(KeyEvent event) {
  }

  // --- Input: mouse ---------------------------------------------------------
  @Override
  public final void mouseClicked(MouseEvent event) {
  }

  @Override
  public final void mouseEntered(MouseEvent event) {
  }

  @Override
  public final void mouseExited(MouseEvent event) {
  }

  @Override
  public final void mousePressed(MouseEvent event) {
    // Clearing the anchor makes the first drag event after a press set it, so the press point
    // causes no jump.
    dragStartX = null;
    dragStartY = null;
  }

  @Override
  public final void mouseReleased(MouseEvent event) {
  }

  @Override
  public final void mouseMoved(MouseEvent event) {
  }

  @Override
  public final void mouseDragged(MouseEvent event) {
    // Only left or right button drags are handled; left rotates, right pans.
    if ((event.getModifiers() & MouseEvent.BUTTON1_MASK) == 0 && (event.getModifiers() & MouseEvent.BUTTON3_MASK) == 0) {
      return;
    }
    if (dragStartX == null) {
      dragStartX = event.getX();
      dragStartY = event.getY();
    }

    if ((event.getModifiers() & MouseEvent.BUTTON1_MASK) != 0) {
      // Dragging 10 pixels right adds 0.1 radian to rotationY; with a selection the same motion
      // rotates the bone and rebuilds it at once.
      if (selectedModel == null) {
        rotationY -= (dragStartX - event.getX()) * 0.01f;
        rotationX -= (dragStartY - event.getY()) * 0.01f;
      } else {
        selectedRotationY -= (dragStartX - event.getX()) * 0.01f;
        selectedRotationX -= (dragStartY - event.getY()) * 0.01f;
        applySelectionTransform();
      }
    } else if (selectedModel == null) {
      // Right-drag pans by mouseSensitivity per pixel; at 0.01, 50 pixels right moves modelOffsetX
      // by 0.5 and 20 pixels up raises modelOffsetY by 0.2.
      modelOffsetX -= (dragStartX - event.getX()) * mouseSensitivity;
      modelOffsetY += (dragStartY - event.getY()) * mouseSensitivity;
    } else {
      selectedOffsetX -= (dragStartX - event.getX()) * mouseSensitivity;
      selectedOffsetY += (dragStartY - event.getY()) * mouseSensitivity;
      applySelectionTransform();
    }
    // Moving the anchor every event makes each delta relative to the last event.
    dragStartX = event.getX();
    dragStartY = event.getY();
  }

  @Override
  public final void mouseWheelMoved(MouseEvent event) {
    // The wheel is ignored while a bone is selected.
    if (selectedModel != null) {
      return;
    }
    // A wheel[1] of exactly 0 still counts as a step of +1.
    float[] wheel = event.getRotation();
    // Each wheel notch moves modelOffsetZ by exactly 1, regardless of the wheel amount.
    modelOffsetZ += wheel[1] > 0.0f ? -1 : 1;
  }

  // --- Cleanup --------------------------------------------------------------
  // - Stop animator
  // - Delete shader/program, VAO/VBO/IBO
  @Override
  public final void dispose(GLAutoDrawable drawable) {
    // Bones are restored before bonesModel is cleared below, since restoreAllBones needs it.
    if (selectedModel != null) {
      restoreAllBones();
    }

    // Restore original pose if we modified it
    if (keepOriginalPose == false && savedTransformA != null) {
      ((SceneObject) loadedModels.get(0)).getTransformA().set(savedTransformA);

      // transformB is restored only with flag 0x10000, and transformC only when 0x4000000 is also
      // set; transformA is restored whenever loadModel reset the pose.
      if ((((SceneObject) loadedModels.get(0)).getFlags2().intValue() & 0x10000) != 0) {
        ((SceneObject) loadedModels.get(0)).getTransformB().set(savedTransformB);
        if ((((SceneObject) loadedModels.get(0)).getFlags2().intValue() & 0x4000000) != 0) {
          ((SceneObject) loadedModels.get(0)).getTransformC().set(savedTransformC);
        }
      }
    }

    // Selection ends with the window.
    bonesModel = null;
    selectedModel = null;

    GL4 gl = drawable.getGL().getGL4();

    // The Animator is stopped before the GL objects are deleted.
    animator.stop();

    // Delete GL resources
    gl.glDeleteProgram(shaderProgram);
    gl.glDeleteVertexArrays(1, buffers, 0);
    gl.glDeleteBuffers(1, buffers, 1);
    gl.glDeleteBuffers(1, buffers, 2);

    if (indexBuffer != null) {
      BufferUtils.dispose(indexBuffer);
    }
    if (vertexBuffer != null) {
      BufferUtils.dispose(vertexBuffer);
    }
  }
}
