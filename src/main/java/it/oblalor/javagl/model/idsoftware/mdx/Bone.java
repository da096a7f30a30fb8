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
	 * Computes this bone's transform between frame dst (alpha 0) and src (alpha 1), then recurses
	 * into the children. The parent must already be updated, because its position is read here.
	 */
	public final void interpolate(Frame dst, Frame src, float alpha) {
		Matrix4 s1, s2, s3, s4;
		Matrix4 x, y, z, r1;
		float[] p1 = new float[] { length, 0, 0 };

		r1 = new Matrix4();
		z = r1
				.multiply(Matrix4
						.rotationY((float) dst.keys[index][4] * (360f / 65536f)));
		y = z.multiply(Matrix4
				.rotationZ((float) dst.keys[index][5] * (360f / 65536f)));

		// The bone tip is length along X, rotated, then offset by the parent's tip. A root bone is
		// offset by the frame translation instead.
		p1 = y.transformPoint(p1);
		if (parent != null) {
			p1[0] += parent.position[0];
			p1[1] += parent.position[1];
			p1[2] += parent.position[2];
		} else {
			p1[0] += dst.translation[0];
			p1[1] += dst.translation[1];
			p1[2] += dst.translation[2];
		}

		s4 = new Matrix4();
		s1 = s4.multiply(Matrix4
				.rotationX((float) dst.keys[index][2] * (360f / 65536f)));
		s2 = s1.multiply(Matrix4
				.rotationY((float) dst.keys[index][0] * (360f / 65536f)));
		s3 = s2.multiply(Matrix4
				.rotationZ((float) dst.keys[index][1] * (360f / 65536f)));

		// The src tip uses rotations X, Y, Z from keys 3, 4, 5, while dst used only Y and Z from
		// keys 4 and 5; the X rotation comes first and leaves a tip on the X axis as it is.
		float[] p2 = new float[] { length, 0, 0 };
		r1 = new Matrix4();
		z = r1
				.multiply(Matrix4
						.rotationX((float) src.keys[index][3] * (360f / 65536f)));
		y = z.multiply(Matrix4
				.rotationY((float) src.keys[index][4] * (360f / 65536f)));
		x = y.multiply(Matrix4
				.rotationZ((float) src.keys[index][5] * (360f / 65536f)));

		p2 = x.transformPoint(p2);
		if (parent != null) {
			p2[0] += parent.position[0];
			p2[1] += parent.position[1];
			p2[2] += parent.position[2];
		} else {
			p2[0] += src.translation[0];
			p2[1] += src.translation[1];
			p2[2] += src.translation[2];
		}

		s4 = new Matrix4();
		s1 = s4.multiply(Matrix4
				.rotationX((float) src.keys[index][2] * (360f / 65536f)));
		s2 = s1.multiply(Matrix4
				.rotationY((float) src.keys[index][0] * (360f / 65536f)));
		s4 = s2.multiply(Matrix4
				.rotationZ((float) src.keys[index][1] * (360f / 65536f)));

		// Orientation is slerped between the two frames, and position is blended linearly.
		this.transform = s3.toQuaternion().interpolate(s4.toQuaternion(), alpha)
				.toMatrix().transpose();
		this.position[0] = ((1 - alpha) * p1[0]) + (alpha * p2[0]);
		this.position[1] = ((1 - alpha) * p1[1]) + (alpha * p2[1]);
		this.position[2] = ((1 - alpha) * p1[2]) + (alpha * p2[2]);
		this.transform.setTranslation(position);

		for (int j = 0; j < this.children.size(); j++) {
			((Bone) this.children.get(j)).interpolate(dst, src, alpha);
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
