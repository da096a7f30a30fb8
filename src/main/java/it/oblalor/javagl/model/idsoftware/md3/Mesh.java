package it.oblalor.javagl.model.idsoftware.md3;

import static org.lwjgl.opengl.GL11.*;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.scene.material.Material;
import it.oblalor.util.BinaryFileReader;
import it.oblalor.util.IoUtils;

/**
 * One MD3 surface: triangle indices, texture coordinates, and per-frame vertex positions and
 * normals.
 */
public class Mesh {

  /** The logger for this class */
  private static final Logger  log = IoUtils.getLogger(Mesh.class);

  protected String             name;
  protected String             path;
  protected String[]           shaders;
  protected IntBuffer          indices;
  protected float[][][]        vertices;
  protected FloatBuffer        vertexBuffer;
  protected float[][][]        normals;
  protected FloatBuffer        texCoordBuffer;
  protected int                textureId;


  /**
   * Creates a new <code>Mesh</code>.
   */
  protected Mesh(RenderHost host, String path, BinaryFileReader source)
      throws IOException {
    // Start of this mesh. Every section offset below is relative to it.
    long offset = source.getPosition();

    // File format identifier
    if (!source.readString(4).equals("IDP3")) {
      throw new IOException("'IDP3' expected");
    }

    // Mesh name
    name = source.readString(64);
    textureId = 0;
    log.debug("MD3-Mesh '" + name + "'");

    // Update resource message
    host.getResources().setMessage("MD3 Mesh: " + name);

    // Flags
    source.readInt();

    // Number of "objects" in the Mesh
    int numFrames = source.readInt();
    int numShaders = source.readInt();
    int numVertices = source.readInt();
    int numTriangles = source.readInt();

    // Structure Offsets
    int triangleOffset = source.readInt();
    int shaderOffset = source.readInt();
    int texCoordOffset = source.readInt();
    int vertexOffset = source.readInt();
    int meshSize = source.readInt();

    // Plausibility of the structure counts
    checkCount(numTriangles, 12L, meshSize, "triangles");
    checkCount(numShaders, 68L, meshSize, "shaders");
    checkCount(numVertices, 8L, meshSize, "vertices");
    checkCount(numFrames, 8L * Math.max(numVertices, 1), meshSize, "frames");

    // Read structures
    // Triangles
    log.debug("MD3-Mesh: " + numTriangles + " Triangles at Offset "
        + triangleOffset);
    source.seek(offset + triangleOffset);

    // Filled by relative puts, which leaves the position at the end. render rewinds before use.
    indices = BufferUtils.createIntBuffer(numTriangles * 3);
    for (int i = 0; i < numTriangles; i++) {
      indices.put(source.readInt()).put(source.readInt()).put(source.readInt());
    }

    // Shaders
    log.debug("MD3-Mesh: " + numShaders + " Shader(s) at Offset " + shaderOffset);
    source.seek(offset + shaderOffset);

    shaders = new String[numShaders];
    for (int i = 0; i < numShaders; i++) {
      shaders[i] = source.readString(64).replace('\\', '/');
      log.debug("MD3-Mesh: Shader " + i + " = '" + shaders[i] + "'");
      source.readInt();

      // Load texture
      if ((textureId == 0) && (shaders[i].length() > 0)) {
        textureId = host.loadTexture(shaders[i]);
      }
    }

    // Texture coords
    log.debug("MD3-Mesh: " + numVertices + " TexCoords at Offset "
        + texCoordOffset);
    source.seek(offset + texCoordOffset);

    texCoordBuffer = BufferUtils.createFloatBuffer(numVertices * 2);

    for (int i = 0; i < numVertices; i++) {
      texCoordBuffer.put(source.readFloat()).put(source.readFloat());
    }

    // Vertices
    log.debug("MD3-Mesh: (" + numFrames + " x " + numVertices
        + ") Vertices at Offset " + vertexOffset);

    // Seek to the vertex offset
    source.seek(offset + vertexOffset);

    // Read the vertex data into a byte array
    byte[] vertexData = new byte[numFrames * numVertices * 4 * 2];
    source.read(vertexData, 0, vertexData.length);
    int d = 0;
    vertices = new float[numFrames][numVertices][3];
    vertexBuffer = BufferUtils.createFloatBuffer(numVertices * 3);

    normals = new float[numFrames][numVertices][3];
    short normal;

    for (int f = 0; f < numFrames; f++) {
      for (int i = 0; i < numVertices; i++) {
        // Coordinates
        vertices[f][i][0] = ((short) ((0xFF & vertexData[d++]) << 0 | (0xFF & vertexData[d++]) << 8))
            * (1 / 64.0f);
        vertices[f][i][1] = ((short) ((0xFF & vertexData[d++]) << 0 | (0xFF & vertexData[d++]) << 8))
            * (1 / 64.0f);
        vertices[f][i][2] = ((short) ((0xFF & vertexData[d++]) << 0 | (0xFF & vertexData[d++]) << 8))
            * (1 / 64.0f);

        // Normals
        normal = (short) ((0xFF & vertexData[d++]) << 0 | (0xFF & vertexData[d++]) << 8);
        // High and low bytes are angles mapping 0..255 onto 0..2π. Both bytes 0 give the normal
        // (0, 0, 1).
        float alpha = ((((normal >> 8) & 0xFF) * 2 * (float) Math.PI) / 255.0f);
        float beta = (((normal >> 0) & 0xFF) * 2 * (float) Math.PI) / 255.0f;
        normals[f][i][0] = (float) (Math.cos(alpha) * Math.sin(beta));
        normals[f][i][1] = (float) (Math.sin(alpha) * Math.sin(beta));
        normals[f][i][2] = (float) Math.cos(beta);
      }

      // Update resource message
      if ((f % ((numFrames / 12) + 1)) == 0)
        host.getResources().setMessage(
            "MD3 Mesh: " + name + " - " + (int) (f * 100.0f / numFrames) + "%");
    }

    // create path
    this.path = path.replaceAll("[^/]+\\.md3$", "") + name;

    // load skin
    if (textureId == 0) {
      try {
        // Uses the constructor's model path, not this.path, without ".md3". A load failure is
        // ignored and leaves textureId at 0.
        textureId = host.loadTexture(path.replaceAll("\\.md3$", ""));
      } catch (IOException ioe) {}
    }

    // Update file pointer
    source.seek(offset + meshSize);
  }


  /**
   * Verifies that a structure count read from the file is non-negative and that
   * the records it describes fit into the given number of bytes.
   */
  private static void checkCount(long count, long recordSize, long limit,
      String what) throws IOException {
    if (count < 0 || count * recordSize > limit) {
      throw new IOException("MD3-Mesh: invalid number of " + what + ": "
          + count);
    }
  }


  /**
   * Renders this mesh.
   * 
   * @param host the render host
   * @param state the animation state
   * @param skin the skin
   * @param mode the blend mode to render
   */
  public final void render(RenderHost host, AnimationState state, Skin skin,
      int mode) {

    float frame = (state == null ? 0.0f : state.getFrame());
    Material mat = null;

    // load material by name
    if (skin != null) {
      // A skin material is tried by mesh name, then by mesh path, and accepted only with a texture
      // id above 0.
      Material md3mat = skin.getMaterial(host, name);
      if (md3mat.getTextureId() > 0)
        mat = md3mat;
    }

    // load material by path
    if (skin != null && mat == null) {
      Material md3mat = skin.getMaterial(host, path);
      if (md3mat.getTextureId() > 0)
        mat = md3mat;
    }

    // fall back to the mesh shader
    if (mat == null) {
      mat = new Material(textureId);
    }

    // filter blend modes
    if (mat.getBlendMode() != mode)
      return;

    // select frame
    vertexBuffer.rewind();
    // The shared buffer is overwritten with the current frame's positions before each draw.
    for (int i = 0; i < vertices[0].length; i++) {
      vertexBuffer.put(vertices[(int) frame][i]);
    }

    // select texture
    mat.apply();

    // Vertex array
    glEnableClientState(GL_VERTEX_ARRAY);
    vertexBuffer.rewind();
    // Stride 0 means tightly packed xyz triples.
    glVertexPointer(3, 0, vertexBuffer);

    // Texcoord array
    glEnableClientState(GL_TEXTURE_COORD_ARRAY);
    texCoordBuffer.rewind();
    glTexCoordPointer(2, 0, texCoordBuffer);

    // Render triangles
    indices.rewind();
    glDrawElements(GL_TRIANGLES, indices);

    // Disable stuff
    glDisableClientState(GL_TEXTURE_COORD_ARRAY);
    glDisableClientState(GL_VERTEX_ARRAY);

    // reset blending
    mat.unbind();
  }
}
