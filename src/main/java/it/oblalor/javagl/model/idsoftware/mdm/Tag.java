/*
 * Reads one tag record: a name, a local 3x3 matrix plus translation held in a Matrix4, a parent
 * bone index and a list of child indices. The child offset is relative to the record start. The
 * reader is left at tagStart plus tagSize, so tags can be read one after another. apply sends the
 * local matrix to GL after the caller has applied the parent bone.
 */
package it.oblalor.javagl.model.idsoftware.mdm;

import it.oblalor.javagl.math.Matrix4;
import it.oblalor.util.BinaryFileReader;

import java.io.IOException;

public final class Tag {

	protected String name;
	
	protected it.oblalor.javagl.math.Matrix4 transform;
	
	protected int parentIndex;
	
	protected int[] children;

    /**
     * Creates a new tag reading from the given reader.
     * @param reader the reader
     * @throws IOException if an io error occurs 
     */
	public Tag(BinaryFileReader reader) throws IOException {
        long tagStart = reader.getPosition();

        this.name = reader.readString(64);
        
        // Local Matrix
        this.transform = new Matrix4(new float[][] {
        		{reader.readFloat(), reader.readFloat(), reader.readFloat(), 0},
        		{reader.readFloat(), reader.readFloat(), reader.readFloat(), 0},
        		{reader.readFloat(), reader.readFloat(), reader.readFloat(), 0},
        		{0,               0,                0,                1}
        });
        
        this.parentIndex = reader.readInt();

        // Translate
        this.transform.setTranslation(new float[] {
        		reader.readFloat(), reader.readFloat(), reader.readFloat()
        });		

        int childCount = reader.readInt();
        int childOffset = reader.readInt();
        int tagSize = reader.readInt();

        // read children
        reader.seek(tagStart + childOffset);
        // Each child is one 4-byte int.
        checkCount(reader, childCount, 4);
        this.children = new int[childCount];
        for (int i = 0; i < childCount; i++) {
        	this.children[i] = reader.readInt();
        }
       
        // done
        reader.seek(tagStart + tagSize);
	}

	public final void apply() {
		this.transform.applyToGl();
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
