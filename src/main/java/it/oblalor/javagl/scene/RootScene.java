package it.oblalor.javagl.scene;

import it.oblalor.javagl.awt.RenderHost;

import java.io.IOException;

/**
 * The root of a scene graph; it has no content of its own.
 */
public final class RootScene extends SceneGroup {

  /**
   * Loading with a null host runs doLoad, which ignores it, so the root counts as loaded and
   * renderFrame passes through to its children.
   */
  public RootScene() {
    try {
      load((RenderHost) null);
    } catch (IOException ioe) {
      // nothing to do
    }
  }

  public final void doLoad(final RenderHost host) throws IOException {
    // nothing to do
  }

  public final void renderSelf(RenderHost host, int level) {
    // nothing to do
  }

}
