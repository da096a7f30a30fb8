/*
 * Reads one vertex record: a position, a texture coordinate written straight into the mesh's
 * shared buffer, and the vertex's bone weights.
 */
package it.oblalor.javagl.model.idsoftware.mdm;

import it.oblalor.util.BinaryFileReader;

import java.io.IOException;
import java.nio.FloatBuffer;

public final class Vertex {

	protected Weight[] weights;
	
	public Vertex(BinaryFileReader reader, FloatBuffer texCoords) throws IOException {
		float[] position = new float[] { 
				reader.readFloat(), reader.readFloat(), reader.readFloat()
			};
				
		texCoords.put( reader.readFloat() ).put( reader.readFloat() );
		
		int weightCount = reader.readInt();
		// Each Weight is an int plus four floats, 20 bytes. With 3 weights, checkCount reads the
		// int ending at pos+60.
		checkCount(reader, weightCount, 20);
		this.weights = new Weight[weightCount];
		for (int i = 0; i < weightCount; i++) {
			this.weights[i] = new Weight(reader);
		}
	}

	private static void checkCount(BinaryFileReader reader, int count, int elementSize) throws IOException {
		if (count < 0) {
			throw new IOException("Invalid element count: " + count);
		}
		if (count > 0) {
			long pos = reader.getPosition();
			reader.seek(pos + (long) count * elementSize - 4);
			reader.readInt();
			reader.seek(pos);
		}
	}

}
