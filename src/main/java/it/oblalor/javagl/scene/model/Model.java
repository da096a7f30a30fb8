package it.oblalor.javagl.scene.model;

import it.oblalor.javagl.awt.RenderHost;

/**
 * This interface is shared by all model-based SceneNodes.
 */
public interface Model {

  /**
   * Renders the currently active (animation) frame of the Model.
   */
  public void renderFrame(RenderHost host, float time);

  /**
   * To inform about changes in the label.
   */
  public void setLabel(String label);

  /**
   * The opacity of the model.
   */
  public float getOpacity();

}
