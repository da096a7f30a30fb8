package it.oblalor.javagl.model.idsoftware.mdm;

import it.oblalor.util.BinaryFileReader;

import java.io.IOException;

/**
 * One bone influence on a vertex, stored as a 20-byte record.
 */
public final class Weight {

	protected int boneIndex;
	
	protected float weight;
	
	/**
	 * A point in the bone's space; Mesh.render transforms it by the bone and scales the result by
	 * the weight.
	 */
	protected float[] offset;

    /**
     * Creates a new bone reference reading from the given reader.
     * @param reader the reader
     * @throws IOException if an io error occurs 
     */
	public Weight(BinaryFileReader reader) throws IOException {
		this.boneIndex = reader.readInt();
		this.weight = reader.readFloat();
        this.offset = new float[3];
        this.offset[0] = reader.readFloat();
        this.offset[1] = reader.readFloat();
        this.offset[2] = reader.readFloat();	
	}

}
