package it.oblalor.javagl.model.idsoftware.md3;

import java.io.IOException;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.scene.SceneGroup;

/**
 * Scene node that draws an MD3 model and applies its tag transforms on labels.
 */
public final class Md3Node extends SceneGroup {

  private String             modelPath;
  private Md3Model           md3Model;

  private String             configPath;
  private String             animationName;
  private String             skinPath;
  private Skin               skin;


  /**
   * Creates a new <code>Md3Node</code>.
   * 
   * @param modelPath the path of the model
   * @param configPath the path of the animation config
   * @param animationName the initial animation
   * @param skinPath the path of the skin
   */
  public Md3Node(String modelPath, String configPath, String animationName,
      String skinPath) {

    this.modelPath = modelPath;
    this.md3Model = null;

    this.configPath = configPath;
    this.animationName = animationName;
    this.skinPath = skinPath;
    this.skin = null;
  }


  /** Applies the transform of the named tag. */
  public final void onLabel(String name) {
    // md3Model stays null until doLoad has run.
    if (!isLoaded()) {
      return;
    }

    // The node's model is an AnimationState or null. Null selects frame 0 of the tag.
    md3Model.setTagFrame(name, (AnimationState) getModel());
  }


  /** @see AbstractResource#doLoad(RenderHost) */
  public final void doLoad(RenderHost host) throws IOException {
    md3Model = Md3Model.load(host, modelPath);

    // Config and skin are optional. Without them, frame 0 and the mesh's own texture are used.
    if (configPath != null) {
      setModel((AnimationState) host.loadResource(new AnimationState(
          configPath, animationName)));
    }

    if (skinPath != null) {
      // The model path is passed so the skin can fall back to a ".skin" file beside the model.
      skin = (Skin) host.loadResource(new Skin(modelPath, skinPath));
    }
  }


  /** @see SceneGroup#renderSelf(RenderHost, int) */
  public final void renderSelf(RenderHost host, int pass) {
    // check if loaded
    if (!isLoaded()) {
      return;
    }

    // render model
    if (isVisible()) {
      // Invisible nodes skip drawing but still answer onLabel.
      md3Model.render(host, (AnimationState) getModel(), skin, pass);
    }
  }

}
