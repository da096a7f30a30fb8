/*
 * Loads one skeletal animation from a binary resource: it checks the "MDXW" magic and version 2,
 * reads the header offsets, parses every frame's keys, reads the bones and links them into a tree
 * by parent index. load caches the result as a host attribute keyed by resource path. update must
 * run before render, since interpolate computes the bone positions that render draws.
 */
package it.oblalor.javagl.model.idsoftware.mdx;

import java.io.File;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.lwjgl.opengl.GL11;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.util.BinaryFileReader;
import it.oblalor.util.IoUtils;
import it.oblalor.util.ResourceIndex;

public class Animation {

	private static Logger logger = IoUtils.getLogger(Animation.class);

	protected String name;

	protected Frame[] frames;

	protected Bone[] bones;

	/**
	 * The name is the text after the last '/', e.g. "models/walk.mdx" gives "walk.mdx"; the
	 * extracted temp file is deleted in finally even when parsing throws.
	 */
	private Animation(RenderHost host, String resourceFile) throws IOException {
		BinaryFileReader in = null;
		File tmpFile = null;

		try {
			this.name = resourceFile
					.substring(resourceFile.lastIndexOf('/') + 1);
			tmpFile = ResourceIndex.extractResource(resourceFile);

			if (!tmpFile.exists()) {
				throw new IOException("MDX-Animation not found: "
						+ resourceFile);
			}

			logger.debug("MDX-Animation '" + resourceFile + "'");

			host.getResources().setMessage("MDX-Animation: " + this.name);
			in = new BinaryFileReader(tmpFile);

			// / header

			if (!in.readString(4).equals("MDXW")) {
				throw new IOException("'MDXW' expected");
			}
			if (in.readInt() != 2) {
				throw new IOException("MDX-Version 2 expected");
			}

			in.readString(64); // name

			// Header fields come in a fixed order; the fifth int is read only to advance the
			// reader.
			int frameCount = in.readInt();
			int boneCount = in.readInt();
			int offsetFrames = in.readInt();
			int offsetBones = in.readInt();
			in.readInt();
			int offsetEnd = in.readInt();

			// Holds 6 two-byte keys per bone and is shared by every Frame, which overwrites it;
			// e.g. 20 bones need 240 bytes.
			byte[] keyBuffer = new byte[boneCount * 6 * 2];

			// / frames

			in.seek(offsetFrames);
			this.frames = new Frame[frameCount];
			for (int i = 0; i < frameCount; i++) {
				this.frames[i] = new Frame(boneCount, in, keyBuffer);
				// Reports progress about twelve times; e.g. 100 frames give a step of 100/12+1 =
				// 9, so messages appear at i = 0, 9, …, 99, and the +1 avoids a zero divisor below
				// 12 frames.
				if (i % (frameCount / 12 + 1) == 0) {
					host.getResources().setMessage(
							"MDX-Animation: " + this.name + " - "
									+ (int) (i * 100f / frameCount) + "%");
				}
			}

			// / bones

			in.seek(offsetBones);
			this.bones = new Bone[boneCount];
			for (int i = 0; i < boneCount; i++) {
				this.bones[i] = new Bone(in, i);
			}

			/* assign parents */
			for (int i = 0; i < this.bones.length; i++) {
				if (this.bones[i].parentIndex >= 0) {
					this.bones[i].parent = this.bones[this.bones[i].parentIndex];
					this.bones[this.bones[i].parentIndex].children.add(this.bones[i]);
				}
			}

			// Leaves the reader at the end offset from the header.
			in.seek(offsetEnd);

		} finally {
			if (in != null) {
				in.close();
			}
			ResourceIndex.deleteTempFile(tmpFile);
		}

	}

	/**
	 * Repeated calls with the same path return the same instance without reading the file again.
	 */
	public static Animation load(RenderHost host, String resourceFile)
			throws IOException {
		Animation animation = (Animation) host.getAttribute(resourceFile);
		if (animation == null) {
			animation = new Animation(host, resourceFile);
			host.setAttribute(resourceFile, animation);
		}
		return animation;
	}

	public final Bone getBone(int index) {
		return this.bones[index];
	}

	/**
	 * Depth testing is off so the skeleton lines draw over everything, and it is turned back on
	 * afterwards whatever its earlier state.
	 */
	public final void render() {
		GL11.glDisable(GL11.GL_DEPTH_TEST);
		for (int i = 0; i < this.bones.length; i++) {
			if (this.bones[i].parent == null) {
				this.bones[i].render();
			}
		}
		GL11.glEnable(GL11.GL_DEPTH_TEST);
	}

	/**
	 * The integer part of frame selects the current frame, and the fraction is the blend weight
	 * toward nextFrame. Only roots are called, because interpolate recurses.
	 */
	public final void update(float frame, int nextFrame) {
		// E.g. frame 3.25 with nextFrame 4 blends frames[3] toward frames[4] with weight 0.25; the
		// integer part must be a valid frame index.
		for (int i = 0; i < this.bones.length; i++) {
			if (this.bones[i].parent == null) {
				bones[i].interpolate(frames[(int) frame],
						frames[nextFrame], frame - ((int) frame));
			}
		}

	}
}
