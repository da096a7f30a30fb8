package it.oblalor.javagl.model.idsoftware.md3;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.log4j.Logger;
import org.lwjgl.opengl.GL11;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.scene.model.Model;
import it.oblalor.javagl.scene.model.ModelMarker;
import it.oblalor.util.BinaryFileReader;
import it.oblalor.util.IoUtils;
import it.oblalor.util.ResourceIndex;

/**
 * A parsed MD3 file: per-frame origins, per-frame tag transforms looked up by tag name, and
 * meshes.
 */
public class Md3Model {

  private static final Logger log = IoUtils.getLogger(Md3Model.class);

  protected Frame[]           frames;
  protected Mesh[]            meshes;
  protected Hashtable         tags;


  /**
   * Creates a new <code>Md3Model</code>.
   * 
   * @param host the host to use for resource loading
   * @param name the path of the MD3 model file
   * @throws IOException if an error occurs
   */
  private Md3Model(RenderHost host, String name) throws IOException {
    // Initialize
    File tempFile = null;
    BinaryFileReader reader = null;

    try {
      log.debug("loading MD3-Model: " + name);
      // The resource is extracted to a temporary file, which the finally block always deletes.
      tempFile = ResourceIndex.extractResource(name);
      reader = new BinaryFileReader(tempFile);

      // File format identifier
      if (!reader.readString(4).equals("IDP3")) {
        throw new IOException("'IDP3' expected");
      }

      // Version
      if (reader.readInt() != 15) {
        throw new IOException("MD3-Version 15 expected");
      }

      // Filename
      reader.readString(64);

      // Flags
      reader.readInt();

      // Number of "objects" in the model
      int numFrames = reader.readInt();
      int numTags = reader.readInt();
      int numMeshes = reader.readInt();
      reader.readInt();

      // Structure Offsets
      int frameOffset = reader.readInt();
      int tagOffset = reader.readInt();
      int meshOffset = reader.readInt();
      int fileSize = reader.readInt();

      // Plausibility of the structure counts
      long fileLength = tempFile.length();
      checkCount(numFrames, 56L, fileLength, "frames");
      checkCount(numTags, 112L * Math.max(numFrames, 1), fileLength, "tags");
      checkCount(numMeshes, 108L, fileLength, "meshes");

      // Read structures
      // Frames
      log.debug("MD3-Model: " + numFrames + " Frames at Offset " + frameOffset);
      reader.seek(frameOffset);
      frames = new Frame[numFrames];
      for (int frameIdx = 0; frameIdx < numFrames; frameIdx++) {
        frames[frameIdx] = new Frame(reader);
      }

      // Tags
      log.debug("MD3-Model: (" + numFrames + " x " + numTags
          + ") Tags at Offset " + tagOffset);
      reader.seek(tagOffset);
      // Indexed [tag][frame], while the file stores all tags of frame 0, then all tags of frame 1,
      // and so on. Hence the frame loop is the outer one.
      Tag[][] tmpTags = new Tag[numTags][numFrames];
      for (int frameIdx = 0; frameIdx < numFrames; frameIdx++) {
        for (int tagIdx = 0; tagIdx < numTags; tagIdx++) {
          tmpTags[tagIdx][frameIdx] = new Tag(reader);
        }
      }

      // Shuffle into lookup table:
      tags = new Hashtable();
      for (int i = 0; i < numTags; i++) {
        // Keyed by the name read in frame 0. If a name appears twice, the later tag wins.
        tags.put(tmpTags[i][0].name, tmpTags[i]);
        log.debug("MD3-Model: Tag '" + tmpTags[i][0].name + "' ("
            + tmpTags[i].length + " frames)");
      }

      // Meshes
      log.debug("MD3-Model: " + numMeshes + " Meshes at Offset " + meshOffset);
      reader.seek(meshOffset);
      meshes = new Mesh[numMeshes];
      for (int meshIdx = 0; meshIdx < numMeshes; meshIdx++) {
        // Each Mesh seeks to its own end, so the next mesh header is read from the right position.
        meshes[meshIdx] = new Mesh(host, name, reader);
      }

      // Update file pointer, just to be sure
      reader.seek(fileSize);

    } finally {
      IoUtils.closeQuietly(reader);
      ResourceIndex.deleteTempFile(tempFile);
    }
  }


  /**
   * Verifies that a structure count read from the file is non-negative and that
   * the records it describes fit into the given number of bytes.
   */
  private static void checkCount(long count, long recordSize, long limit,
      String what) throws IOException {
    // Parameters are long, so count * recordSize cannot overflow. For example, 2147483647 * 112
    // still fits.
    if (count < 0 || count * recordSize > limit) {
      throw new IOException("MD3: invalid number of " + what + ": " + count);
    }
  }


  /**
   * Sets the transformation matrix of the specified tag, based on the specified
   * animation state.
   */
  public final void setTagFrame(String tagName, AnimationState state) {
    Tag[] tagFrames = (Tag[]) tags.get(tagName);
    if (tagFrames != null) {
      // The float frame time is truncated to an index and must be below the frame count. A null
      // state uses frame 0.
      if (state != null)
        tagFrames[(int) state.getFrame()].apply();
      else
        tagFrames[0].apply();
    }
  }


  /**
   * Creates a MD3 model.
   * 
   * @param host the host to use for resource loading
   * @param name the path of the MD3 model file
   * @return the MD3 model
   * @throws IOException if an error occurs
   */
  public static Md3Model load(RenderHost host, String name) throws IOException {
    Md3Model md3;

    // Returns the host-cached instance under this name if present, otherwise parses the file.
    if ((md3 = (Md3Model) host.getAttribute(name)) == null)
      md3 = new Md3Model(host, name);

    return md3;
  }


  /**
   * Renders this model using the specified animation state.
   * 
   * @param host the render host to use for resource loading etc.
   * @param state the animation state
   */
  public final void render(RenderHost host, Model state, ModelMarker skin,
      int pass) {
    // The frame origin translates the current GL matrix before any mesh is drawn.
    Frame frame = (state == null ? frames[0] : frames[(int) state.getFrame()]);

    // Initial translation
    GL11.glTranslatef(frame.origin[0], frame.origin[1], frame.origin[2]);

    // Render meshes
    for (int i = 0; i < meshes.length; i++) {
      // The state must be an AnimationState or null, and the marker a Skin or null, otherwise the
      // casts throw ClassCastException.
      meshes[i].render(host, (AnimationState) state, (Skin) skin, pass);
    }
  }
}
