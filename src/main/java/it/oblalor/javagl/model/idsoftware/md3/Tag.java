package it.oblalor.javagl.model.idsoftware.md3;

import java.io.IOException;

import it.oblalor.javagl.math.Matrix4;
import it.oblalor.util.BinaryFileReader;

/**
 * One frame of a named attachment point. Its transform places attached parts.
 */
public final class Tag {

  protected String name;
  protected Matrix4 transform;


  /**
   * Creates a new <code>Tag</code>.
   * 
   * @param source the source reader to read from
   * @throws IOException if an i/o error occurrs
   */
  protected Tag(BinaryFileReader source) throws IOException {
    // Tag name
    name = source.readString(64);

    float[] origin = {
        source.readFloat(), source.readFloat(), source.readFloat()
    };

    // The three axis rows read from the file, with the origin as the fourth column and the last
    // row 0 0 0 1. The whole record is 112 bytes: a 64-byte name plus 12 floats.
    float[][] m = {
        {
          source.readFloat(), source.readFloat(), source.readFloat(), origin[0]
        }, {
          source.readFloat(), source.readFloat(), source.readFloat(), origin[1]
        }, {
          source.readFloat(), source.readFloat(), source.readFloat(), origin[2]
        }, {
          0.0f, 0.0f, 0.0f, 1.0f
        }
    };
    transform = new Matrix4(m);
  }


  /**
   * Applies the tag transform to the GL modelview matrix.
   */
  public final void apply() {
    transform.applyToGl();
  }
}
