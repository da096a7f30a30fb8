package it.oblalor.javagl.scene.material;

import it.oblalor.javagl.util.TextureLoader;
import it.oblalor.util.IoUtils;
import it.oblalor.util.ResourceIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.lwjgl.opengl.GL11;

/**
 * A representation of some (texture related) reflectance properties like the 
 * blending or the texture id.
 */
public final class Material {
  // the ID of the texture used for drawing complex faces
  private int glTextureId;
  // how the color of the material is used for blending
  private int blendMode;

  // extended texture information
  private String mapName; // the 'preferred' texture name
  /**
   * Set only by a blendfunc line; when false, apply disables blending.
   */
  private boolean blendEnabled; // whether blending is enabled
  private int[] blendFactors; // the blending factors (src/dest)
  private boolean cullEnabled;
  private int cullFace;

  /**
   * Creates the default-material.
   */
  public Material() {
    // Texture id 0 means no texture, so unbind and apply skip the texture steps.
    this(0x00);
  }

  /**
   * Creates a material with given texture-id.
   */
  public Material(final int textureId) {
    this.reset();
    this.glTextureId = textureId;
  }

  /**
   * Creates a material with a given texture.
   */
  public Material(final String name) {
    this.reset();

    FileInputStream fin = null;
    File tempFile = null;
    try {
      this.mapName = name;

      // remove any file-extension
      int idx = this.mapName.lastIndexOf('.');
      // idx > 0 keeps a name that starts with a dot, such as ".x", whole.
      if (idx > 0) {
        this.mapName = this.mapName.substring(0, idx);
      }
      tempFile = ResourceIndex.extractShader(this.mapName);
      fin = new FileInputStream(tempFile);
      int level = 0;
      boolean active = false;
      String line = null;
      BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
      // Reads a block-structured script: a header line at level 0 names a block, and braces open
      // and close its body.
      while ((line = reader.readLine()) != null) {
        line = line.trim();
        // empty or comment-line (leave them out)
        if (line.length() < 1 || line.startsWith("//")) {
          continue;
        }

        // change indentation-level of opening bracket
        if (line.equals("{")) {
          level++;
          continue;
        }

        // change indentation-level of closing bracket and check if parsing 
        // of shader should stop
        if (line.equals("}")) {
          level--;
          // Parsing stops at the closing brace of the matching block; unrelated blocks before it
          // are skipped.
          if (active && level == 0) {
            break;
          }
          continue;
        }

        // try to match the header-tag of the shaderscript
        if (level == 0) {
          // The header is matched case-insensitively against the name with its extension removed.
          if (line.equalsIgnoreCase(this.mapName)) {
            active = true;
          }
        } else {
          // only scan for required tags if 'real' shader-script is detected
          if (active) {
            // Only lowercase matching is used here, so "BlendFunc Add" is accepted, while map and
            // implicitMap keys must match case exactly.
            if (line.toLowerCase().matches("^blendfunc\\s+add$")) {
              this.blendMode = 0x01;
              this.blendEnabled = true;
              this.blendFactors[0] = GL11.GL_ONE;
              this.blendFactors[1] = GL11.GL_ONE;
            } else if (line.toLowerCase().matches("^blendfunc\\s+blend$")) {
              this.blendMode = 0x01;
              this.blendEnabled = true;
              this.blendFactors[0] = GL11.GL_SRC_ALPHA;
              this.blendFactors[1] = GL11.GL_ONE_MINUS_SRC_ALPHA;
            } else if (line.toLowerCase().matches("^blendfunc\\s+filter$")) {
              // multiplies the bitmap with the underlying image
              this.blendMode = 0x01;
              this.blendEnabled = true;
              this.blendFactors[0] = GL11.GL_DST_COLOR;
              this.blendFactors[1] = GL11.GL_ZERO;
            } else if (line.toLowerCase().matches("^cull\\s+disable$") 
                || line.toLowerCase().matches("^cull\\s+none$")) {
              this.cullEnabled = false;
            } else if (line.toLowerCase().matches("^cull\\s+back$")) {
              this.cullEnabled = true;
              this.cullFace = GL11.GL_BACK;
            } else if (line.toLowerCase().matches("^cull\\s+front$")) {
              this.cullEnabled = true;
              this.cullFace = GL11.GL_FRONT;
            } else if (line.matches("^implicitMap\\s+\\-$")) {
              // explicitly no map
            } else if (line.matches("^implicitMap\\s+(.+)$")) {
              // A later map or implicitMap line replaces an earlier one; the last one in the block
              // wins.
              this.mapName = line.replaceAll("^implicitMap\\s+(.+)$", "$1");
            } else if (line.matches("^map\\s+\\-$")) {
              // explicitly no map
            } else if (line.matches("^map\\s+(.+)$")) {
              this.mapName = line.replaceAll("^map\\s+(.+)$", "$1");
            } else {
              System.out.println("TODO: shader '" + this.mapName + "'> " + line);
            }
          }
        }
      }
    } catch (IOException ex) {
      // ignored
    } finally {
      // Runs on every path, so the temporary shader file is removed even when reading fails.
      IoUtils.closeQuietly(fin);
      ResourceIndex.deleteTempFile(tempFile);
    }

    try {
      // Runs even if parsing failed; the texture is then looked up under the extension-stripped
      // name, and a miss leaves id 0.
      this.glTextureId = TextureLoader.loadTexture(this.mapName);
    } catch (IOException ioe) {
      // ignored
    }
  }

  /**
   * The GL-internal representation of any texture.
   */
  public final int getTextureId() {
    return this.glTextureId;
  }

  public final int getBlendMode() {
    return this.blendMode;
  }

  /**
   * Resets blending and culling to the defaults and unbinds the texture.
   */
  public final void unbind() {
    // set context to default state
    GL11.glBlendFunc(GL11.GL_SRC_ALPHA, GL11.GL_ONE_MINUS_SRC_ALPHA);
    GL11.glEnable(GL11.GL_BLEND);
    GL11.glCullFace(GL11.GL_BACK);
    GL11.glDisable(GL11.GL_CULL_FACE);

    // Unbinding only happens when this material had a texture, which mirrors the check in apply.
    if (this.glTextureId > 0) {
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0);
      GL11.glDisable(GL11.GL_TEXTURE_2D);
    }
  }

  /**
   * Sets blend, cull and texture state from this material; it overrides every setting that unbind
   * resets except the texture.
   */
  public final void apply() {
    // used for blending (options from shader)
    if (this.blendEnabled) {
      // switches rendering-mode to the shader-script settings
      GL11.glBlendFunc(this.blendFactors[0], this.blendFactors[1]);
      GL11.glEnable(GL11.GL_BLEND);
    } else {
      GL11.glDisable(GL11.GL_BLEND);
    }

    if (this.cullEnabled) {
      GL11.glEnable(GL11.GL_CULL_FACE);
      GL11.glCullFace(this.cullFace);
    } else {
      GL11.glDisable(GL11.GL_CULL_FACE);
    }

    // the texture has to get enabled at rendering time
    if (this.glTextureId > 0) {
      GL11.glEnable(GL11.GL_TEXTURE_2D);
      GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.glTextureId);
    }

    // ensure opaque appearance for new texture-layers
    GL11.glColor4f(1F, 1F, 1F, 1F);
  }

  /**
   * Resets the attributes to their defaults.
   */
  private void reset() {
    this.glTextureId = 0;
    this.blendMode = 0;

    this.mapName = null;
    this.blendEnabled = false;
    // create the blend-target array (src/dest factor)
    this.blendFactors = new int[] {0x00, 0x00};
    this.cullEnabled = false;
  }

}
