package it.oblalor.javagl.etm.gui;

import it.oblalor.javagl.awt.ErrorHandler;
import it.oblalor.javagl.awt.SceneCanvas;
import it.oblalor.javagl.model.idsoftware.et.CharacterModel;
import it.oblalor.javagl.scene.RootScene;
import it.oblalor.util.ResourceIndex;

import org.lwjgl.LWJGLException;

/**
 * Canvas that shows a single character model; it keeps the last model loaded so callers can reach
 * it.
 */
public final class EtmDisplay extends SceneCanvas {

  private CharacterModel model = null;

  public EtmDisplay(ErrorHandler errorHandler, int msaaLevel)
      throws LWJGLException {
    super(errorHandler, msaaLevel);
  }

  /**
   * Returns the current model, or null before any load has succeeded, after a failed one, or when
   * the head animation was missing.
   */
  public final CharacterModel getModel() {
    return model;
  }

  /**
   * Loading is only attempted when this resource exists; otherwise the scene stays empty.
   */
  public static boolean hasHeadAnimation() {
    // We absolutely need the head-animation
    return ResourceIndex.exists("animations/human/heads/base.anim");
  }

  /**
   * Drops the scene and the model and clears the resource index so a failed load leaves nothing
   * half-built behind.
   */
  public final void reportLoadError(Throwable error) {
    setScene(new RootScene());
    model = null;

    System.gc();
    Runtime.getRuntime().runFinalization();
    ResourceIndex.reset();
  }

  public final void initScene() throws LWJGLException {
    loadModel("allied", "cvops");
  }

  /**
   * The scene is emptied first, so a missing resource leaves an empty view instead of the previous
   * model.
   */
  public final void loadModel(String team, String character) {
    setScene(new RootScene());

    if (!hasHeadAnimation()) {
      return;
    }

    model = (CharacterModel) loadResource(new CharacterModel(team, character));
    model.setPosition(new float[] {0.0f, 0.0f, -10.0f});

    setScene(model);
  }
}
