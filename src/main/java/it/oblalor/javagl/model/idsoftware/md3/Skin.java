/*
 * Maps surface names to texture paths read from a comma-separated skin file and hands out
 * materials for them. doLoad fills the surface table. getMaterial then looks up a surface and
 * builds or reuses a Material for its texture.
 */
package it.oblalor.javagl.model.idsoftware.md3;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.resource.AbstractResource;
import it.oblalor.javagl.scene.material.Material;
import it.oblalor.javagl.scene.model.ModelMarker;
import it.oblalor.util.IoUtils;
import it.oblalor.util.ResourceIndex;

public final class Skin extends AbstractResource implements ModelMarker {

  private String     modelPath;
  private String     skinPath;
  /**
   * Holds one Material per texture path, shared by every surface that names the same texture.
   */
  private Hashtable  materialCache;
  private Hashtable  surfaceMaterials;


  /**
   * Creates a new <code>Skin</code>.
   * 
   * @param modelPath the path of the model
   * @param skinPath the path of the skin file
   */
  public Skin(String modelPath, String skinPath) {
    this.modelPath = modelPath;
    this.skinPath = skinPath;
    this.materialCache = new Hashtable();
    this.surfaceMaterials = new Hashtable();
  }


  /** @see AbstractResource#doLoad(RenderHost) */
  public final void doLoad(RenderHost host) throws IOException {
    File tempFile = null;
    FileInputStream in = null;
    try {
      // If the given skin file is missing, the model path with .md3 swapped for .skin is tried. If
      // that is missing too, the table stays empty and every lookup returns a blank material.
      if (!ResourceIndex.exists(skinPath)) {
        skinPath = modelPath.replaceAll("\\.md3$", ".skin");
      }

      if (!ResourceIndex.exists(skinPath)) {
        return;
      }

      tempFile = ResourceIndex.extractResource(skinPath);
      in = new FileInputStream(tempFile);
      String l = null;

      BufferedReader rd = new BufferedReader(new InputStreamReader(in));
      while ((l = rd.readLine()) != null) {
        l = l.trim();
        if (l.length() >= 1 && !l.startsWith("//")) {
          // The -1 limit keeps a trailing empty field, so "surface," maps to an empty texture. A
          // line with no comma has no tokens[1] and throws ArrayIndexOutOfBoundsException.
          String[] tokens = l.split(",", -1);

          String surfaceName = tokens[0].trim();
          // For example, h_head, "models\head.tga" gives surface h_head and texture
          // models/head.tga once the quotes are stripped.
          String texture = tokens[1].trim().replace('\\', '/');

          // strip surrounding quotes
          if (texture.startsWith("\"") && texture.endsWith("\"")) {
            texture = texture.substring(1, texture.length() - 1);
          }

          surfaceMaterials.put(surfaceName, texture.replace('\\', '/'));
        }
      }

    } finally {
      IoUtils.closeQuietly(in);
      ResourceIndex.deleteTempFile(tempFile);
    }
  }


  /**
   * Gets the material for the given surface.
   * 
   * @param host the host to use
   * @param surface the surface
   * @return the material for the surface
   */
  public final Material getMaterial(RenderHost host, String surface) {
    String materialName = (String) surfaceMaterials.get(surface);

    if (materialName != null) {
      Material mat = (Material) materialCache.get(materialName);
      if (mat == null) {
        mat = new Material(materialName);
        materialCache.put(materialName, mat);
      }
      return mat;
    }

    // A surface not listed in the skin gets a new, uncached Material on every call.
    return new Material();
  }
}
