package it.oblalor.javagl.awt;

import java.awt.Dimension;
import java.io.IOException;

import org.lwjgl.LWJGLException;

import it.oblalor.javagl.resource.Resource;
import it.oblalor.javagl.resource.ResourceLoader;
import it.oblalor.javagl.util.BitmapFont;

/**
 * This is what we render into.
 */
public interface RenderHost {
  
  /**
   * Return attribute of given name.
   */
  public Object getAttribute(String name);
  
  /**
   * Set attribute of given name to give value.
   */
  public void setAttribute(String name, Object value);
  
  /**
   * Return font.
   */
  public BitmapFont getBitmapFont();

  /**
   * Return error handler.
   */
  public ErrorHandler getErrorHandler();
  
  /**
   * Return resource loader.
   */
  public ResourceLoader getResources();
  
  /**
   * Return OpenGL canvas size.
   */
  public Dimension getSize();

  /**
   * Load an asynchronous resource.
   */
  public Resource loadResource(Resource resource);
  
  /**
   * Load a texture syncronously. This will block until the
   * texture is loaded by the render thread.
   */
  public int loadTexture(String path) throws IOException;
  
  /**
   * Load error happend.
   */
  public void reportLoadError(Throwable error);

  /**
   * Initialize the scene.
   */
  public void initScene() throws LWJGLException;
}
