/*
 * A 4x4 transform stored as rows and columns, with the translation in the last column. Matrices
 * are built from rotations given in degrees, a uniform scale or a translation, then combined with
 * multiply. They are then applied to points, converted to a Quaternion, or multiplied onto the
 * current OpenGL matrix. The factories start from a fresh identity and overwrite single entries;
 * multiply and transpose return new matrices, while setTranslation edits this one in place.
 */
package it.oblalor.javagl.math;

import java.nio.FloatBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;

public final class Matrix4 {

  /**
   * Indexed [row][column]. transformPoint and applyToGl never read row 3.
   */
  private float[][] elements;

  /**
   * A new identity array is built on each call, so the factories can overwrite entries without
   * touching any other matrix.
   */
  public Matrix4() {
    this(new float[][] { {1, 0, 0, 0},
          {0, 1, 0, 0},
          {0, 0, 1, 0},
          {0, 0, 0, 1}
    });
  }

  /**
   * Keeps the given array itself rather than a copy, so later writes to that array change this
   * matrix.
   */
  public Matrix4(float[][] mat) {
    elements = mat;
  }

  /**
   * Writes the rotation rows where OpenGL reads columns, so it receives the transposed (inverse)
   * rotation with the translation in place; the camera and the tags, whose file axes are rows,
   * rest on that. Only the rotation part and the translation are sent; the bottom row is forced
   * to 0,0,0,1.
   */
  public final void applyToGl() {
    FloatBuffer fb = BufferUtils.createFloatBuffer(16);

    for (int i = 0; i < 3; i++) {
      fb.put(elements[i][0])
          .put(elements[i][1])
          .put(elements[i][2])
          .put(0f);
    }
    fb.put(elements[0][3])
        .put(elements[1][3])
        .put(elements[2][3])
        .put(1f);

    GL11.glMultMatrix((FloatBuffer) fb.rewind());
  }

  private static float toRadians(float degrees) {
    return (float) (degrees * Math.PI / 180);
  }

  /**
   * The angle is in degrees. rotationX(90) sends (0,1,0) through transformPoint to about (0,0,1),
   * since row 1 becomes (0,cos,-sin) and row 2 becomes (0,sin,cos).
   */
  public static Matrix4 rotationX(float angle) {
    float cos = (float) Math.cos(toRadians(angle));
    float sin = (float) Math.sin(toRadians(angle));

    Matrix4 matrix = new Matrix4();
    matrix.elements[1][1] = cos;
    matrix.elements[2][1] = sin;
    matrix.elements[1][2] = -sin;
    matrix.elements[2][2] = cos;

    return matrix;
  }

  /**
   * rotationY(90) sends (1,0,0) to about (0,0,-1), because z' reads row 2, whose first entry is
   * -sin.
   */
  public static Matrix4 rotationY(float angle) {
    float cos = (float) Math.cos(toRadians(angle));
    float sin = (float) Math.sin(toRadians(angle));

    Matrix4 matrix = new Matrix4();
    matrix.elements[0][0] = cos;
    matrix.elements[2][0] = -sin;
    matrix.elements[0][2] = sin;
    matrix.elements[2][2] = cos;

    return matrix;
  }

  public static Matrix4 rotationZ(float angle) {
    float cos = (float) Math.cos(toRadians(angle));
    float sin = (float) Math.sin(toRadians(angle));

    Matrix4 matrix = new Matrix4();
    matrix.elements[0][0] = cos;
    matrix.elements[1][0] = sin;
    matrix.elements[0][1] = -sin;
    matrix.elements[1][1] = cos;

    return matrix;
  }

  public static Matrix4 scale(float scaleFactor) {
    Matrix4 matrix = new Matrix4();
    matrix.elements[0][0] = scaleFactor;
    matrix.elements[1][1] = scaleFactor;
    matrix.elements[2][2] = scaleFactor;

    return matrix;
  }

  public static Matrix4 translation(float[] translation) {
    Matrix4 matrix = new Matrix4();
    matrix.setTranslation(translation);
    return matrix;
  }

  /**
   * Only the upper-left 3x3 block is transposed. Entries in row 3 or column 3 are copied
   * unchanged, so the translation stays in column 3.
   */
  public final Matrix4 transpose() {
    Matrix4 tmp = new Matrix4();

    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        if ((i == 3) || (j == 3)) {
          tmp.elements[j][i] = elements[j][i];
        } else {
          tmp.elements[j][i] = elements[i][j];
        }
      }
    }

    return tmp;
  }

  /**
   * Returns mat × this, not this × mat. Applied to a point, the result runs this transform first
   * and then mat, so a.multiply(b).transformPoint(p) equals b.transformPoint(a.transformPoint(p))
   * when both bottom rows are 0,0,0,1.
   */
  public final Matrix4 multiply(Matrix4 mat) {
    Matrix4 tmp = new Matrix4();

    for (int i = 0; i < 4; i++) {
      for (int j = 0; j < 4; j++) {
        tmp.elements[i][j] = 0;

        for (int k = 0; k < 4; k++) {
          tmp.elements[i][j] += mat.elements[i][k] * elements[k][j];
        }
      }
    }

    return tmp;
  }

  /**
   * Overwrites column 3 of rows 0-2 in place and returns this for chaining; only the first three
   * array entries are read.
   */
  public final Matrix4 setTranslation(float[] translation) {
    elements[0][3] = translation[0];
    elements[1][3] = translation[1];
    elements[2][3] = translation[2];
    return this;
  }

  /**
   * Reads only the 3x3 block. Here trace = m00+m11+m22+1, which equals 4w² for a pure rotation:
   * the identity gives trace 4, s = 0.25 and (1,0,0,0).
   */
  public final Quaternion toQuaternion() {
    double trace = elements[0][0] + elements[1][1] + elements[2][2] + 1.0f;

    // A trace that is not positive means w is small. The later branches then take the root of the
    // largest diagonal term (s = 4x, 4y or 4z) so the division stays away from zero.
    if (trace > 0.0) {
      float s = (float) (0.5 / Math.sqrt(trace));

      return new Quaternion(0.25f / s, (elements[2][1] - elements[1][2]) * s,
          (elements[0][2] - elements[2][0]) * s,
          (elements[1][0] - elements[0][1]) * s);
    } else if ((elements[0][0] > elements[1][1]) && (elements[0][0] > elements[2][
        2])) {
      float s =
          (float) (2.0 * Math.sqrt(1.0f + elements[0][0] - elements[1][1] -
          elements[2][2]));

      return new Quaternion((elements[2][1] - elements[1][2]) / s, 0.25f * s,
          (elements[0][1] + elements[1][0]) / s,
          (elements[0][2] + elements[2][0]) / s);
    } else if (elements[1][1] > elements[2][2]) {
      float s =
          (float) (2.0 * Math.sqrt(1.0f + elements[1][1] - elements[0][0] -
          elements[2][2]));

      return new Quaternion((elements[0][2] - elements[2][0]) / s,
          (elements[0][1] + elements[1][0]) / s, 0.25f * s,
          (elements[1][2] + elements[2][1]) / s);
    } else {
      float s =
          (float) (2.0 * Math.sqrt(1.0f + elements[2][2] - elements[0][0] -
          elements[1][1]));

      return new Quaternion((elements[1][0] - elements[0][1]) / s,
          (elements[0][2] + elements[2][0]) / s,
          (elements[1][2] + elements[2][1]) / s, 0.25f * s);
    }
  }

  /**
   * Applies rows 0-2 and adds the translation; row 3 is ignored, so there is no perspective
   * divide. For example, translation({1,2,3}).transformPoint({0,0,0}) gives (1,2,3) in a new
   * 3-element array.
   */
  public final float[] transformPoint(float[] position) {
    return new float[] {elements[0][0] * position[0] +
        elements[0][1] * position[1] + elements[0][2] *
        position[2] + elements[0][3],
        elements[1][0] * position[0] + elements[1][1] *
        position[1] + elements[1][2] * position[2] +
        elements[1][3],
        elements[2][0] * position[0] + elements[2][1] *
        position[1] + elements[2][2] * position[2] +
        elements[2][3]
    };
  }
}
