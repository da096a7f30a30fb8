package it.oblalor.javagl.scene.model;

import it.oblalor.javagl.awt.RenderHost;

/**
 * This interface is shared by all model-based SceneNodes.
 */
public interface Model {

  /**
   * Advances the active animation by its rate over the given frame rate.
   */
  public void renderFrame(RenderHost host, float fps);

  /**
   * Selects the animation of the given name.
   */
  public void setAnimation(String animation);

  /**
   * The current frame number of the model.
   */
  public float getFrame();

}
