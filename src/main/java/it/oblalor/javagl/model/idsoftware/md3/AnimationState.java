/*
 * Tracks the current frame of one named animation, using frame ranges from an AnimationConfig.
 * doLoad must run before setAnimation is called with a non-null name, because the lookup needs the
 * config. After that, renderFrame advances the frame on each render and wraps it inside the
 * animation's range.
 */
package it.oblalor.javagl.model.idsoftware.md3;

import it.oblalor.javagl.etm.gui.MainGui;

import java.io.IOException;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.resource.AbstractResource;
import it.oblalor.javagl.scene.model.Model;

public final class AnimationState extends AbstractResource implements Model {

  private String           modelPath;
  private AnimationConfig  config;
  private String           animationName;
  private float            time;
  private int[]            frames;


  /**
   * Creates a new <code>AnimationState</code>.
   */
  public AnimationState(String modelPath, String animationName) {
    this.modelPath = modelPath;
    this.animationName = animationName;
  }


  /** @see Model#getFrame() */
  public final float getFrame() {
    return time;
  }


  /** @see Model#renderFrame(RenderHost, float) */
  public final void renderFrame(RenderHost host, float fps) {
    if (animationName != null) {
      MainGui gui = (MainGui) host.getErrorHandler();

      // The step is frames[2] divided by fps scaled by the head speed percent, so frames[2]=20,
      // fps=60 and speed 100 advance 0.333 per call.
      this.time += (frames[2] / (fps / (gui.getHeadSpeed() / 100.0f)));
      // Time steps back by frames[1] until it is below frames[0]+frames[1], so with {10, 5, …} a
      // time of 15.2 becomes 10.2.
      while (this.time >= (frames[0] + frames[1])) {
        this.time -= frames[1];
      }
    }
  }


  /** @see AbstractResource#doLoad(RenderHost) */
  public final void doLoad(RenderHost host) throws IOException {
    config = AnimationConfig.load(host, modelPath);
    setAnimation(animationName);
  }


  /** @see Model#setAnimation(String) */
  public final void setAnimation(String animation) {
    if (animation == null) {
      this.animationName = null;
      this.time = 0;
      return;
    }

    frames = config.getAnimation(animation);
    // An unknown name disables animation just as null does, so renderFrame does nothing and
    // getFrame returns 0.
    if (frames == null) {
      this.animationName = null;
      time = 0;
      return;
    }

    this.animationName = animation;
    this.time = frames[0];
  }

}
