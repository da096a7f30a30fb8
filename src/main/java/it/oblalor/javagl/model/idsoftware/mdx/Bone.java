package it.oblalor.javagl.model.idsoftware.mdx;

import java.io.IOException;
import java.util.LinkedList;

import org.lwjgl.opengl.GL11;

import it.oblalor.javagl.math.Matrix4;
import it.oblalor.util.BinaryFileReader;

/**
 * A skeleton node. The parent and children links are set by Animation after all bones are read.
 */
public final class Bone {

	protected int index;

	protected int parentIndex;

	protected float length;

	protected Bone parent;

	protected LinkedList children;

	protected float[] position;

	protected Matrix4 transform;

	public Bone(BinaryFileReader in, int index) throws IOException {
		this.index = index;
		in.readString(64); // name
		this.parentIndex = in.readInt();
		in.readFloat();
		this.length = in.readFloat();
		in.readInt();
		this.parent = null;
		this.children = new LinkedList();
		this.position = new float[3];
	}

	public final Matrix4 getTransform() {
		return transform;
	}

	/**
	 * Computes this bone's transform between frame current (alpha 0) and next (alpha 1), then
	 * recurses into the children. The parent must already be updated, because its position is read
	 * here.
	 */
	public final void interpolate(Frame current, Frame next, float alpha) {
		// The bone tip is length along X, rotated, then offset by the parent's tip. A root bone is
		// offset by the frame translation instead.
		float[] currentTip = new Matrix4()
				.multiply(Matrix4.rotationY(current.keys[index][4] * (360f / 65536f)))
				.multiply(Matrix4.rotationZ(current.keys[index][5] * (360f / 65536f)))
				.transformPoint(new float[] { length, 0, 0 });
		if (parent != null) {
			currentTip[0] += parent.position[0];
			currentTip[1] += parent.position[1];
			currentTip[2] += parent.position[2];
		} else {
			currentTip[0] += current.translation[0];
			currentTip[1] += current.translation[1];
			currentTip[2] += current.translation[2];
		}

		Matrix4 currentRotation = new Matrix4()
				.multiply(Matrix4.rotationX(current.keys[index][2] * (360f / 65536f)))
				.multiply(Matrix4.rotationY(current.keys[index][0] * (360f / 65536f)))
				.multiply(Matrix4.rotationZ(current.keys[index][1] * (360f / 65536f)));

		// The next tip uses rotations X, Y, Z from keys 3, 4, 5, while the current one used only Y
		// and Z from keys 4 and 5; the X rotation comes first and leaves a tip on the X axis as it
		// is.
		float[] nextTip = new Matrix4()
				.multiply(Matrix4.rotationX(next.keys[index][3] * (360f / 65536f)))
				.multiply(Matrix4.rotationY(next.keys[index][4] * (360f / 65536f)))
				.multiply(Matrix4.rotationZ(next.keys[index][5] * (360f / 65536f)))
				.transformPoint(new float[] { length, 0, 0 });
		if (parent != null) {
			nextTip[0] += parent.position[0];
			nextTip[1] += parent.position[1];
			nextTip[2] += parent.position[2];
		} else {
			nextTip[0] += next.translation[0];
			nextTip[1] += next.translation[1];
			nextTip[2] += next.translation[2];
		}

		Matrix4 nextRotation = new Matrix4()
				.multiply(Matrix4.rotationX(next.keys[index][2] * (360f / 65536f)))
				.multiply(Matrix4.rotationY(next.keys[index][0] * (360f / 65536f)))
				.multiply(Matrix4.rotationZ(next.keys[index][1] * (360f / 65536f)));

		// Orientation is blended between the two frames, and position is blended linearly.
		this.transform = currentRotation.toQuaternion().interpolate(nextRotation.toQuaternion(), alpha)
				.toMatrix().transpose();
		this.position[0] = ((1 - alpha) * currentTip[0]) + (alpha * nextTip[0]);
		this.position[1] = ((1 - alpha) * currentTip[1]) + (alpha * nextTip[1]);
		this.position[2] = ((1 - alpha) * currentTip[2]) + (alpha * nextTip[2]);
		this.transform.setTranslation(position);

		for (int j = 0; j < this.children.size(); j++) {
			((Bone) this.children.get(j)).interpolate(current, next, alpha);
		}
	}

	/**
	 * Draws one line from the parent's tip to this tip, so root bones draw nothing themselves.
	 */
	public final void render() {
		if (parent != null) {
			GL11.glBegin(GL11.GL_LINES);
			GL11.glColor4f(0.8f, 0.8f, 1.0f, 1.0f);
			GL11.glVertex3f(parent.position[0], parent.position[1],
					parent.position[2]);
			GL11.glColor4f(1.0f, 1.0f, 1.0f, 1.0f);
			GL11.glVertex3f(position[0], position[1], position[2]);
			GL11.glEnd();
		}
		for (int i = 0; i < this.children.size(); i++) {
			((Bone) this.children.get(i)).render();
		}
	}

}
