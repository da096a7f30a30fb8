/*
 * Checks Matrix4 and Quaternion by their effect on the point (1, 2, 3) instead of by their
 * entries. It covers round trips through toQuaternion, the ends and midpoint of interpolate, and
 * the order in which multiply applies its matrices.
 */
package it.oblalor.javagl.math;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MathTest {

  private static final float[] POINT = {1f, 2f, 3f};

  @Test
  public void rotationsGoToQuaternionsAndBack() {
    // one rotation for each branch of toQuaternion: positive trace, then X, Y or Z largest
    Matrix4[] rotations = {
        Matrix4.rotationZ(30f).multiply(Matrix4.rotationX(50f)),
        Matrix4.rotationX(180f),
        Matrix4.rotationY(180f),
        Matrix4.rotationZ(180f)
    };
    for (Matrix4 rotation : rotations) {
      // A round trip must move the point the same way as the original rotation, within 1e-5.
      assertArrayEquals(rotation.transformPoint(POINT),
          rotation.toQuaternion().toMatrix().transformPoint(POINT), 1e-5f);
    }
  }

  @Test
  public void interpolateKeepsItsEndsAndTakesTheShortWay() {
    Quaternion from = new Quaternion();
    Quaternion to = Matrix4.rotationZ(90f).toQuaternion();
    // assertSame requires t = 0 and t = 1 to return the very end objects, not computed copies.
    assertSame(from, from.interpolate(to, 0f));
    assertSame(to, from.interpolate(to, 1f));

    // 45 degrees is half of the 90 degree rotation, so the midpoint must map the point the way
    // rotationZ(45) does.
    float[] halfway = Matrix4.rotationZ(45f).transformPoint(POINT);
    assertArrayEquals(halfway, from.interpolate(to, 0.5f).toMatrix().transformPoint(POINT), 1e-5f);
    // the same rotation as 'to' with all signs flipped
    Quaternion flipped = new Quaternion(-0.70710677f, 0f, 0f, -0.70710677f);
    // The flipped quaternion must give the same midpoint, so interpolate has to take the short arc
    // rather than the long way round.
    assertArrayEquals(halfway,
        from.interpolate(flipped, 0.5f).toMatrix().transformPoint(POINT), 1e-5f);
  }

  @Test
  public void multiplyAppliesTheLeftMatrixFirst() {
    Matrix4 rotateThenMove = Matrix4.rotationZ(90f).multiply(Matrix4.translation(new float[] {5f, 0f, 0f}));
    // rotationZ(90) takes (1, 2, 3) to (-2, 1, 3), and moving it 5 along x gives (3, 1, 3).
    assertArrayEquals(new float[] {3f, 1f, 3f}, rotateThenMove.transformPoint(POINT), 1e-5f);
    // transpose turns the rotation back and keeps the translation
    assertArrayEquals(new float[] {7f, -1f, 3f}, rotateThenMove.transpose().transformPoint(POINT), 1e-5f);
  }
}
