/*
 * Reads an animation config text file into a table from lowercase animation name to four frame
 * numbers. The table is kept as a render-host attribute so that each config name is parsed only
 * once. The constructor extracts the resource to a temporary file and parses it line by line. It
 * always closes the stream and deletes the temp file.
 */
package it.oblalor.javagl.model.idsoftware.md3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.util.IoUtils;
import it.oblalor.util.ResourceIndex;

public final class AnimationConfig {

  private Hashtable animations;


  /**
   * Creates a new <code>AnimationConfig</code>.
   */
  private AnimationConfig(String name) throws IOException {
    animations = new Hashtable();

    File tempFile = null;
    FileInputStream in = null;
    try {
      tempFile = ResourceIndex.extractResource(name);
      in = new FileInputStream(tempFile);
      String l = null;

      BufferedReader rd = new BufferedReader(new InputStreamReader(in));
      while ((l = rd.readLine()) != null) {
        l = l.trim();
        if (l.length() >= 1 && !l.startsWith("//")) {
          String[] tokens = l.split("\\s+");
          // Settings such as sex, footsteps or a head offset carry no frames.
          if (tokens.length < 6 || !tokens[0].matches("\\d+")) {
            continue;
          }

          // The sixth token names the animation, so "0 30 0 25 both_death1" stores key
          // "both_death1" with frames {0, 30, 0, 25}.
          String animation = tokens[5].toLowerCase();
          // hd_pain lines append their seventh token to the key, so each variant gets its own
          // entry instead of replacing the others.
          if (animation.equals("hd_pain") && tokens.length > 6) {
            animation += tokens[6];
          }

          // A non-numeric token 1 to 3 throws NumberFormatException out of the constructor, and a
          // repeated key replaces the earlier entry.
          int[] frames = new int[] {
              Integer.parseInt(tokens[0]), Integer.parseInt(tokens[1]),
              Integer.parseInt(tokens[2]), Integer.parseInt(tokens[3])
          };
          animations.put(animation, frames);
        }
      }

    } finally {
      IoUtils.closeQuietly(in);
      ResourceIndex.deleteTempFile(tempFile);
    }
  }


  /** Gets the frame data of the named animation. */
  public final int[] getAnimation(String animation) {
    // Returns null for a name that is not in the table.
    return (int[]) animations.get(animation.toLowerCase());
  }


  /**
   * Loads the config file.
   */
  public static AnimationConfig load(RenderHost host, String name)
      throws IOException {
    AnimationConfig config;

    // The config is cached under its file name, so a second load of the same name returns the same
    // instance without rereading the file.
    if ((config = (AnimationConfig) host.getAttribute(name)) == null) {
      config = new AnimationConfig(name);
      host.setAttribute(name, config);
    }

    return config;
  }
}
