/*
 * Parses one frame record: ten floats that are skipped, a root translation of three floats, then
 * six signed 16-bit keys per bone read through the shared buffer.
 */
package it.oblalor.javagl.model.idsoftware.mdx;

import java.io.IOException;

import it.oblalor.util.BinaryFileReader;

public final class Frame {

	protected float[] translation;

	protected int[][] keys;

	public Frame(int bones, BinaryFileReader in, byte[] keyBuffer)
			throws IOException {
		// ten leading values that are not used here
		in.readFloat();
		in.readFloat();
		in.readFloat();
		in.readFloat();
		in.readFloat();
		in.readFloat();
		in.readFloat();
		in.readFloat();
		in.readFloat();
		in.readFloat();
		this.translation = new float[] { in.readFloat(), in.readFloat(),
				in.readFloat() };
		// The buffer must hold exactly bones * 12 bytes.
		in.read(keyBuffer, 0, keyBuffer.length);

		int index = 0;
		this.keys = new int[bones][6];
		for (int i = 0; i < bones; i++) {
			for (int k = 0; k < 6; k++) {
				// Low byte first; the short cast sign-extends, so bytes 0xFF, 0xFF give -1.
				this.keys[i][k] = (short) (((keyBuffer[index++] & 0xFF) << 0) | ((keyBuffer[index++] & 0xFF) << 8));
			}
		}
	}
}
