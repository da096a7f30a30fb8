package it.oblalor.javagl.scene;

import it.oblalor.javagl.awt.RenderHost;

/**
 * This is the interface which has to be implemented by every scene/renderable
 * object. 
 */
public interface Node {

  /**
   * Advances animation state for this node and its subtree; level is passed on unchanged.
   */
  public void renderFrame(RenderHost host, float fps, int level);

  public void setListener(Node parent);

  /**
   * Draws this node and its subtree inside a matrix push/pop pair.
   */
  public void renderTree(RenderHost host, int level);

  /**
   * Called by a child that carries a label, just before that child renders.
   */
  public void onLabel(String label);

  public void setVisibleRecursive(boolean visible, boolean recursive);

  public void setLabel(String label);
  
  public void renderSelf(RenderHost host, int level);

}
