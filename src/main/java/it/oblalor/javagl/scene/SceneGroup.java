package it.oblalor.javagl.scene;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.math.Matrix4;
import it.oblalor.javagl.math.Quaternion;
import it.oblalor.javagl.resource.AbstractResource;
import it.oblalor.javagl.scene.model.Model;

import java.util.LinkedList;

import org.lwjgl.opengl.GL11;

/**
 * A <code>SceneGraph</code>-container for a given Model. A SceneGroup can
 * have children and therefore allows scene-hierarchies and automatic
 * transformations (position, rotation) of all children's models.
 */
public abstract class SceneGroup extends AbstractResource implements Node {
  // scene attributes
  private float[] position;
  private Quaternion transform;
  private float scale;
  private Model model;
  private boolean visible;
  // children of the SceneGroup
  private LinkedList children;
  // labeling / event callback handling
  private String label;
  private Node listener;

  /**
   * Creates a simple SceneGroup.
   */
  public SceneGroup() {
    this(new float[] {0f, 0f, 0f});
  }

  /**
   * Creates a SceneGroup with a given position.
   */
  public SceneGroup(final float[] position) {
    this(position, new Quaternion(), null);
  }

  /**
   * Creates a more complex SceneGroup including a position, rotation and a
   * model.
   */
  public SceneGroup(
      final float[] position, final Quaternion transform, 
      final Model model) {
    this.position = position;
    this.transform = transform;
    this.scale = 1F;
    this.model = model;
    this.visible = true;
    this.label = null;
    this.listener = null;
    this.children = new LinkedList();
  }

  /**
   * Makes this group the child's listener, so a labeled child reports to it in renderTree.
   */
  public final Node addChild(final Node child) {
    child.setListener(this);
    this.children.add(child);
    return child;
  }

  /**
   * The label is set before adding, so the first render already notifies this group.
   */
  public final Node addNamedChild(final String label, final Node child) {
    child.setLabel(label);
    this.addChild(child);
    return child;
  }

  public final Model getModel() {
    return this.model;
  }

  public final Node getChild(final int idx) {
    return (Node) this.children.get(idx);
  }

  public final boolean isVisible() {
    return this.visible;
  }

  public void onLabel(final String label) {
    // nothing to do for a basic SceneGroup
  }

  /**
   * Renders this scene-object and all dependent child-objects.
   */
  public final void renderTree(final RenderHost host, final int level) {
    // The push and pop bracket this node and its children, so a child's transform builds on its
    // parent's and never leaks to siblings.
    GL11.glPushMatrix();
    this.applyTransform();
    // Both label and listener are needed; a labeled root with no parent notifies no one.
    if (this.label != null && this.listener != null) {
      this.listener.onLabel(this.label);
    }

    // Self is drawn before the children, so children draw over it in the parent's space.
    this.renderSelf(host, level);
    for (int i = 0; i < this.children.size(); i++) {
      this.getChild(i).renderTree(host, level);
    }
    GL11.glPopMatrix();
  }

  /**
   * Advances the model and all children's models, once loaded.
   */
  public final void renderFrame(final RenderHost host, final float fps,
      final int level) {
    // Until load succeeds, neither this model nor any child is advanced.
    if (!this.isLoaded()) {
      return;
    }
    if (this.model != null) {
      this.model.renderFrame(host, fps);
    }
    for (int i = 0; i < this.children.size(); i++) {
      this.getChild(i).renderFrame(host, fps, level);
    }
  }

  public final void applyTransform() {
    // Rotation, then scale, then translation are combined into one matrix; with scale 1 and
    // position {0,0,0} only the rotation remains.
    this.transform.toMatrix().multiply(Matrix4.scale(this.scale))
        .setTranslation(this.position).applyToGl();
  }

  public final void setVisibleRecursive(
      final boolean visible, final boolean recursive) {
    // With recursive false only this node changes and children keep their own flag.
    this.visible = visible;

    if (recursive) {
      for (int i = 0; i < this.children.size(); i++) {
        this.getChild(i).setVisibleRecursive(visible, true);
      }
    }
  }

  // Setter
  public final void setModel(final Model model) {
    this.model = model;
  }

  public final void setListener(final Node listener) {
    this.listener = listener;
  }

  public final void setVisible(final boolean visible) {
    this.setVisibleRecursive(visible, false);
  }

  public final void setLabel(final String label) {
    this.label = label;
  }

  public final void setPosition(final float[] position) {
    this.position = position;
  }

}
