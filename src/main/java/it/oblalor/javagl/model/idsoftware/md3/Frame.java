package it.oblalor.javagl.model.idsoftware.md3;

import java.io.IOException;

import it.oblalor.util.BinaryFileReader;

public final class Frame {

  /** The translation offset of the frame */
  protected float[] origin;


  /**
   * Creates a new <code>Frame</code>.
   * 
   * @param source the source reader to read from
   * @throws IOException if an i/o error occurrs
   */
  protected Frame(BinaryFileReader source) throws IOException {
    // Bounds, radius and name are read only to move the reader past the 56-byte record (ten floats
    // plus a 16-byte name). Only the origin is kept.
    float[] min = {
        source.readFloat(), source.readFloat(), source.readFloat()
    };

    float[] max = {
        source.readFloat(), source.readFloat(), source.readFloat()
    };

    origin = new float[] {
        source.readFloat(), source.readFloat(), source.readFloat()
    };

    float radius = source.readFloat();
    String name = source.readString(16);
  }
}
