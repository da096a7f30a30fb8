package it.oblalor.javagl.awt;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.util.Hashtable;

import javax.swing.ImageIcon;
import javax.swing.event.MouseInputListener;

import org.apache.log4j.Logger;
import org.lwjgl.LWJGLException;
import org.lwjgl.devil.IL;
import org.lwjgl.devil.ILU;
import org.lwjgl.devil.ILUT;
import org.lwjgl.opengl.AWTGLCanvas;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.PixelFormat;
import org.lwjgl.util.glu.GLU;

import it.oblalor.util.IoUtils;
import it.oblalor.util.ResourceIndex;
import it.oblalor.javagl.util.BitmapFont;
import it.oblalor.javagl.util.TextureLoader;
import it.oblalor.javagl.math.Matrix4;
import it.oblalor.javagl.resource.Resource;
import it.oblalor.javagl.resource.ResourceLoader;
import it.oblalor.javagl.scene.Node;
import it.oblalor.javagl.scene.RootScene;

/**
 * This is the OpenGL Canvas.
 */
public abstract class SceneCanvas extends AWTGLCanvas
 implements RenderHost, Runnable, MouseInputListener {
 
   // logging
   private static Logger logger = IoUtils.getLogger(SceneCanvas.class);
   
   // default error handler
   private ErrorHandler errorHandler;
   
   // our resource loader
   private ResourceLoader resources;
   
   // attributes
   private Hashtable attributes;
   
   // our scene root
   private Node scene;
   
   // frames per second
   private float fps;
   private long lastFpsTime;
   private int frameCount;
   
   // font we use
   private BitmapFont font;
   
   // texture ID of the last synchronous load
   private volatile int textureId;
   
   // pending texture
   private volatile String pendingPath;
   
   // render thread
   private volatile Thread renderThread;
   
   // mouse navigation state
   private boolean dragging;
   private int dragButton;
   private int lastMouseX;
   private int lastMouseY;
   private float yaw;
   private float pitch;
   private float panX;
   private float panY;
   private float zoom;
  
  /**
   * Constructor - sets up the OpenGL Canvas and registers
   * itself as mouse listener.
   * 
   * @param errorHandler the error handler to use.
   * @param samples the number of samples to use.
   * @throws LWJGLException if we cannot construct the canvas.
   */
  public SceneCanvas(ErrorHandler errorHandler, int samples)
   throws LWJGLException {
    super(new PixelFormat(8, 16, 0, samples));
    
    this.errorHandler = errorHandler;
    this.resources = null;
    this.attributes = new Hashtable();
    this.scene = null;
    this.fps = 0f;
    this.lastFpsTime = 0;
    this.frameCount = 0;
    this.font = null;
    this.textureId = 0;
    this.pendingPath = null;
    this.renderThread = null;
    this.dragging = false;
    this.dragButton = 0;
    this.lastMouseX = -1;
    this.lastMouseY = -1;
    this.yaw = 0f;
    this.pitch = 0f;
    this.panX = 0f;
    this.panY = 0f;
    this.zoom = 0f;
    
    // register as listener
    addMouseListener(this);
    addMouseMotionListener(this);
  }
  
  /**
   * Return attribute of given name.
   * 
   * @overload: RenderHost
   */
  public final Object getAttribute(String name) {
    return attributes.get(name);
  }
  
  /**
   * Set attribute of given name to give value.
   * 
   * @overload: RenderHost 
   */
  public final void setAttribute(String name, Object value) {
    attributes.put(name, value);
  }
  
  /**
   * OpenGL Exception happened.
   * 
   * @override: AWTGLCanvas
   */
  protected void exceptionOccurred(LWJGLException exception) {
    super.exceptionOccurred(exception);
    errorHandler.exitWithMessage("error rendering to OpenGL Canvas",
     exception);
  }
  
  /**
   * Return font.
   */
  public final BitmapFont getBitmapFont() {
    return font;
  }
  
  /**
   * Return error handler.
   */
  public final ErrorHandler getErrorHandler() {
    return errorHandler;
  }
  
  /**
   * Return resource loader.
   */
  public final ResourceLoader getResources() {
    return resources;
  }
  
  /**
   * Return minimum size.
   * 
   * @override: Component
   */
  public Dimension getMinimumSize() {
    return new Dimension(1, 1);
  }
  
  /**
   * Load an asynchronous resource.
   * 
   * @overload: RenderHost
   */
  public final Resource loadResource(Resource resource) {
    resources.add(resource);
    return resource;
  }
  
  /**
   * Load a texture syncronously. This will block until the
   * texture is loaded by the render thread.
   * 
   * @overload RenderHost
   */
  public final int loadTexture(String path)
   throws IOException {
    // Caller blocks here, holding the canvas monitor, until paintGL on the render thread replaces
    // the -1 with a result; a failed load yields 0, not an exception. Calling this from the thread
    // that runs paintGL never returns.
    synchronized (this) {
      // -1 is the "not yet loaded" marker the wait loop polls for; valid results are 0 or a
      // positive texture ID.
      this.textureId = -1;
      this.pendingPath = path;
      
      // wait
      while (textureId < 0) {
        try {
          Thread.sleep(25L);
        }
        catch (InterruptedException exc) {
          // ignored...
        }
      }
      
      // return texture ID
      return textureId;
    }
  }
  
  /**
   * 
   * @implementation MouseListener
   */
  public void mouseClicked(MouseEvent event) {
    // ignored
  }
  
  /**
   * 
   * @implementation MouseMotionListener
   */
  public void mouseDragged(MouseEvent event) {
    if (!this.dragging) {
      return;
    }
    
    switch (this.dragButton) {
      
      // left button: rotate
      case MouseEvent.BUTTON1 : {
        // Mouse deltas are halved into degrees, so 10 pixels of drag turn the view by 5 degrees;
        // yaw is then wrapped into [0, 360).
        this.yaw += (event.getX() - this.getLocation().x - this.lastMouseX) / 2f;
        while (this.yaw < 0f) {
          this.yaw += 360f;
        }
        while (this.yaw >= 360f) {
          this.yaw -= 360f;
        }
        
        // Pitch is wrapped into [0, 360) the same way, so it is not clamped and the view can roll
        // over the top.
        this.pitch += (event.getY() - this.getLocation().y - this.lastMouseY) / 2f;
        while (this.pitch < 0f) {
          this.pitch += 360f;
        }
        while (this.pitch >= 360f) {
          this.pitch -= 360f;
        }
        break;
      }
      
      // right button: move
      case MouseEvent.BUTTON2 : {
        // Panning is scaled by 1/5, so 10 pixels move 2 units; the Y sign is flipped because
        // screen Y grows downward.
        this.panX += (event.getX() - this.getLocation().x - this.lastMouseX) / 5f;
        this.panY -= (event.getY() - this.getLocation().y - this.lastMouseY) / 5f;
        break;
      }
      
      // middle button: zoom
      case MouseEvent.BUTTON3 : {
        // Dragging down by 10 pixels decreases zoom by 2, which moves the camera translation (zoom
        // - 95) further away.
        this.zoom -= (event.getY() - this.getLocation().y - this.lastMouseY) / 5f;
        break;
      }
    }
    
    // Stored in the same location-relative coordinates as the deltas above, so the next drag event
    // measures from here.
    this.lastMouseX = event.getX() - this.getLocation().x;
    this.lastMouseY = event.getY() - this.getLocation().y;
  }
  
  /**
   * 
   * @implementation MouseListener
   */
  public void mouseEntered(MouseEvent event) {
    // ignored
  }
  
  /**
   * 
   * @implementation MouseListener
   */
  public void mouseExited(MouseEvent event) {
    // ignored
  }
  
  /**
   * 
   * @implementation MouseMotionListener
   */
  public void mouseMoved(MouseEvent event) {
    // ignored
  }
  
  /**
   * 
   * @implementation MouseListener
   */
  public void mousePressed(MouseEvent event) {
    this.dragging = true;
    // BUTTON2 (middle) is stored as the zoom button and BUTTON3 (right) as the pan button,
    // matching the cases in mouseDragged. Other buttons keep dragButton at 0, so dragging does
    // nothing.
    switch (event.getButton()) {
      case MouseEvent.BUTTON1 : {
        this.dragButton = MouseEvent.BUTTON1;
        this.setCursor(Toolkit.getDefaultToolkit().createCustomCursor(
         new ImageIcon(IoUtils.getResource("/res/cursor/rotate.png"))
         .getImage(), new Point(0, 0), "CursorRotate"));
        break;
      }
      case MouseEvent.BUTTON2 : {
        this.dragButton = MouseEvent.BUTTON3;
        this.setCursor(Toolkit.getDefaultToolkit().createCustomCursor(
         new ImageIcon(IoUtils.getResource("/res/cursor/zoom.png"))
         .getImage(), new Point(0, 0), "CursorRotate"));
        break;
      }
      case MouseEvent.BUTTON3 : {
        this.dragButton = MouseEvent.BUTTON2;
        this.setCursor(Toolkit.getDefaultToolkit().createCustomCursor(
         new ImageIcon(IoUtils.getResource("/res/cursor/move.png"))
         .getImage(), new Point(0, 0), "CursorRotate"));
        break;
      }
    }
    
    // Seeds the drag origin so the first mouseDragged delta is measured from the press point
    // rather than from a stale position.
    this.lastMouseX = event.getX() - this.getLocation().x;
    this.lastMouseY = event.getY() - this.getLocation().y;
  }
  
  /**
   * 
   * @implementation MouseListener
   */
  public void mouseReleased(MouseEvent event) {
    this.dragging = false;
    this.dragButton = 0;
    this.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
  }
  
  /**
   * Load error happend.
   * 
   * @overload: RenderHost
   */
  public void reportLoadError(Throwable error) {
    errorHandler.exitWithMessage("error loading resource", error);
  }
  
  /**
   * Render error happened.
   * 
   * @overload: RenderHost
   */
  public final void reportRenderError(Throwable error) {
    errorHandler.exitWithMessage("error rendering scene", error);
  }
  
  /**
   * Render event.
   * 
   * @override: AWTGLCanvas
   */
  protected void paintGL() {
    super.paintGL();
    
    try {
      makeCurrent();
      
      // initialize on the first paint
      if (resources == null) {
        initialize();
        resources = new ResourceLoader(this);
        initScene();
        resources.start();
        lastFpsTime = System.currentTimeMillis();
      }
      
      // regular rendering...
      else {
        // While the resource loader is still running, it draws the loading view; the scene renders
        // only after loading has finished.
        if (resources.isRunning()) {
          GL11.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);
          GL11.glClear(GL11.GL_COLOR_BUFFER_BIT |
           GL11.GL_DEPTH_BUFFER_BIT);
          resources.render(this);
        }
        else {
          GL11.glClearColor(78f / 255f, 95f / 255f, 113f / 255f, 1f);
          GL11.glClear(GL11.GL_COLOR_BUFFER_BIT |
           GL11.GL_DEPTH_BUFFER_BIT);
          
          // render scene
          GL11.glPushMatrix();
          renderScene();
          GL11.glPopMatrix();
          
          // set up ortho projection
          GL11.glPushMatrix();
          setupOrtho();
          GL11.glPopMatrix();
        }
      }
      
      // swap buffers
      swapBuffers();
      
      // load a texture?
      if (this.pendingPath != null) {
        try {
          this.textureId = TextureLoader.loadTexture(pendingPath);
        }
        catch (IOException exception) {
          this.textureId = 0;
        }
        finally {
          this.pendingPath = null;
        }
      }
      
      // start repaint thread
      if (this.renderThread == null) {
        this.renderThread = new Thread(this);
        this.renderThread.setDaemon(true);
        this.renderThread.setPriority(Thread.MIN_PRIORITY);
        this.renderThread.start();
      }
    }
    catch (IOException exception) {
      reportRenderError(exception);
      this.renderThread = null;
    }
    catch (LWJGLException exception) {
      reportRenderError(exception);
      this.renderThread = null;
    }
    
    // update FPS
    this.frameCount++;
    long tickTime = System.currentTimeMillis();
    long deltaTime = tickTime - lastFpsTime;
    if (deltaTime > 1000) {
      deltaTime = Math.min(1500, deltaTime);
      this.fps = this.frameCount / ((float)deltaTime / 1000f);
      this.lastFpsTime = tickTime;
      this.frameCount = 0;
    }
  }
  
  /**
   * Set up ortho.
   */
  private void setupOrtho()
   throws LWJGLException {
    int w = getWidth();
    int h = getHeight();
    GL11.glDisable(GL11.GL_DEPTH_TEST);
    GL11.glEnable(GL11.GL_CULL_FACE);
    GL11.glMatrixMode(GL11.GL_PROJECTION);
    GL11.glLoadIdentity();
    GL11.glViewport(0, 0, w, h);
    // Bottom and top are passed as h and 0, so y grows downward like AWT pixel coordinates.
    GLU.gluOrtho2D(0, w, h, 0);
    GL11.glMatrixMode(GL11.GL_MODELVIEW);
    GL11.glLoadIdentity();
  }
  
  /**
   * Render the scene.
   */
  private void renderScene()
   throws LWJGLException {
    // initialize OpenGL
    GL11.glEnable(GL11.GL_DEPTH_TEST);
    GL11.glDepthFunc(GL11.GL_LESS);
    GL11.glEnable(GL11.GL_CULL_FACE);
    
    // project perspective
    GL11.glMatrixMode(GL11.GL_PROJECTION);
    GL11.glLoadIdentity();
    GL11.glViewport(0, 0, this.getWidth(), this.getHeight());
    // Aspect is width/height, and getMinimumSize keeps the canvas at least 1x1, though a height of
    // 0 would still give a division by zero here.
    GLU.gluPerspective(60f, (float)getWidth() / (float)getHeight(), 1f, 1000f);
    
    // load model/view matrix
    GL11.glMatrixMode(GL11.GL_MODELVIEW);
    GL11.glLoadIdentity();
    
    // The camera sits 95 units back along Z, offset by zoom and pan, and then pitch and yaw
    // rotations are applied. The 90-degree offsets make yaw = pitch = 0 the starting view.
    Matrix4 matrix = new Matrix4()
     .multiply(Matrix4.rotationX(90f - this.pitch))
     .multiply(Matrix4.rotationZ(90f - this.yaw))
     .multiply(Matrix4.translation(new float[] { this.panX, this.panY, this.zoom - 95 }));
    
    GL11.glLoadIdentity();
    matrix.applyToGl();
    
    // render scene; the frame rate is 0 until it has been measured once, and the animations,
    // which advance by their rate over it, hold until then
    if (this.fps > 0) {
      this.scene.renderFrame(this, this.fps, (int)(System.currentTimeMillis() - this.lastFpsTime));
    }
    // The tree is rendered in two passes, with indexes 0 and 1, after the per-frame update.
    for (int i = 0; i < 2; i++) {
      this.scene.renderTree(this, i);
    }
  }
  
  /**
   * Repaint scene in running thread.
   * 
   * @implementation Runnable
   */
  public void run() {
    try {
      // Short initial delay before the repaint loop starts.
      Thread.sleep(50L);
    }
    catch (InterruptedException exc) {
      // ignored...
    }
    
    // The loop runs only while this thread is still the registered render thread; clearing or
    // replacing renderThread stops it. Sleeping 15 ms caps repaint requests at about 66 per
    // second.
    while (this.renderThread == Thread.currentThread()) {
      repaint();
      try {
        Thread.sleep(15L);
      }
      catch (InterruptedException exc) {
        // ignored...
      }
    }
  }
  
  /**
   * Set up OpenGL.
   */
  private void initialize()
   throws LWJGLException {
    ResourceIndex.indexDirectory("data/sys", "sys/");
    
    // set up DevIL
    logger.debug("setting up DevIL");
    IL.create();
    ILU.create();
    ILUT.create();
    IL.ilOriginFunc(IL.IL_ORIGIN_UPPER_LEFT);
    IL.ilEnable(IL.IL_ORIGIN_SET);
    logger.debug("DevIL Vendor: " + IL.ilGetString(IL.IL_VENDOR));
    logger.debug("DevIL Version: " + IL.ilGetString(IL.IL_VERSION_NUM));
    logger.debug("DevIL Formats: " + IL.ilGetString(7937));
    
    // set up OpenGL
    logger.debug("setting up OpenGL");
    GL11.glEnable(GL11.GL_NORMALIZE);
    GL11.glEnable(GL11.GL_BLEND);
    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
    GL11.glHint(GL11.GL_PERSPECTIVE_CORRECTION_HINT, GL11.GL_NICEST);
    GL11.glShadeModel(GL11.GL_SMOOTH);
    logger.debug("Java Vendor: " +
     System.getProperty("java.vendor"));
    logger.debug("Java Version: " +
     System.getProperty("java.version"));
    logger.debug("OpenGL Renderer: " + GL11.glGetString(GL11.GL_RENDERER));
    logger.debug("OpenGL Vendor: " + GL11.glGetString(GL11.GL_VENDOR));
    logger.debug("OpenGL Version: " + GL11.glGetString(GL11.GL_VERSION));
    
    // set up bitmap fonts
    logger.debug("setting up OpenGL Bitmap Fonts");
    // Constructed for its side effects only; the 16-size font is the one returned by
    // getBitmapFont.
    new BitmapFont(32); // created but not kept
    font = new BitmapFont(16);
    
    // no lighting
    GL11.glDisable(GL11.GL_LIGHTING);
    
    // default scene
    this.scene = new RootScene();
  }
  
  /**
   * Set scene.
   */
  public final void setScene(Node scene) {
    this.scene = scene;
  }
}
