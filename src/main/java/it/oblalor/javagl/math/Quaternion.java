/*
 * A rotation quaternion (w, x, y, z), rescaled to unit length by its constructor. Two quaternions
 * are blended by normalized linear interpolation, and each converts to a Matrix4 whose entry
 * layout matches the one Matrix4.toQuaternion reads.
 */
package it.oblalor.javagl.math;

public final class Quaternion {

  private float w;
  private float x;
  private float y;
  private float z;

  public Quaternion() {
    this(1.0f, 0.0f, 0.0f, 0.0f);
  }

  protected Quaternion(float w, float x, float y, float z) {
    this.w = w;
    this.x = x;
    this.y = y;
    this.z = z;

    normalize();
  }

  /**
   * All-zero components give n = 0 and NaN results.
   */
  private Quaternion normalize() {
    float n = (float) Math.sqrt(w * w + x * x + y * y + z * z);
    w /= n;
    x /= n;
    y /= n;
    z /= n;

    return this;
  }

  /**
   * Blends the components and then renormalizes. Blending (1,0,0,0) with (0,0,0,1) at 0.5 gives
   * (0.5,0,0,0.5), which becomes about (0.707,0,0,0.707): a quarter turn about z, half of the half
   * turn. Factors near 0 or 1 return one of the existing instances.
   */
  public final Quaternion interpolate(Quaternion other, float factor) {
    if (factor < 0.001) {
      return this;
    } else if (factor > 0.999) {
      return other;
    }

    float cosom, sclp;

    sclp = 1.0f - factor;

    cosom = w * other.w + x * other.x + y * other.y + z * other.z;

    // Take the shorter path by blending towards the negated other quaternion
    if (cosom < 0.0f) {
      factor = -factor;
    }

    return new Quaternion(sclp * w + factor * other.w,
        sclp * x + factor * other.x, sclp * y + factor * other.y,
        sclp * z + factor * other.z);
  }

  public final Matrix4 toMatrix() {
    float wx, wy, wz, xx, yy, yz, xy, xz, zz;

    xx = x * x;
    xy = x * y;
    xz = x * z;
    yy = y * y;
    yz = y * z;
    zz = z * z;
    wx = w * x;
    wy = w * y;
    wz = w * z;

    return new Matrix4(new float[][] { {
        1.0f - 2.0f *
        (yy + zz), 2.0f * (xy - wz), 2.0f * (xz + wy), 0.0f
    }, {2.0f * (xy + wz),
      1.0f - 2.0f * (xx + zz), 2.0f * (yz - wx), 0.0f},
        {2.0f * (xz - wy), 2.0f * (yz + wx), 1.0f -
        2.0f *
        (xx + yy), 0.0f},
        {0.0f, 0.0f, 0.0f, 1.0f}});
  }
}
