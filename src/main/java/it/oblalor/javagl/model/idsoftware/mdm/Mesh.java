/*
 * Reads one skinned mesh from an MDM stream and draws it with bone-driven vertex positions. The
 * constructor starts at a mesh record whose internal offsets are relative to the record's own
 * start. It reads vertices, triangle indices and bone references, then leaves the reader at the
 * record's end so the next mesh can follow. render recomputes every vertex from the current bone
 * transforms of the given AnimatedModel, then draws through GL client arrays.
 */
package it.oblalor.javagl.model.idsoftware.mdm;

import static org.lwjgl.opengl.GL11.*;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.model.idsoftware.mdx.Bone;
import it.oblalor.javagl.scene.material.Material;
import it.oblalor.util.BinaryFileReader;
import it.oblalor.util.IoUtils;

import java.io.IOException;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import org.apache.log4j.Logger;
import org.lwjgl.BufferUtils;

public class Mesh {
	
	private static Logger logger = IoUtils.getLogger(Mesh.class);

	protected String name;
	
	protected Vertex[] vertices;
	
	protected FloatBuffer vertexBuffer;
	
	protected FloatBuffer texCoordBuffer;
	
	protected IntBuffer indexBuffer;
	
	protected int[] boneReferences;
	
	protected int materialId;

    /**
     * Creates a new mesh reading the information from the given reader.
     * @param reader the reader
     * @throws IOException if an io error occurs
     */
	public Mesh(RenderHost host, BinaryFileReader reader) throws IOException {
        long meshStart = reader.getPosition();
        if (reader.readInt() != 9) {
        	throw new IOException("MDM-Mesh ID '9' expected");
        }

        // mesh header
        this.name = reader.readString(64);
        logger.debug("MDM-Mesh '" + this.name + "'");
        host.getResources().setMessage("MDM Mesh: " + name);
        String materialName = reader.readString(64);
        int meshFlags = reader.readInt();
        int meshUnknown0 = reader.readInt();
        int meshUnknown1 = reader.readInt();
        int vertexCount = reader.readInt();
        int vertexOffset = reader.readInt();
        int indexCount = reader.readInt();
        int indexOffset = reader.readInt();
        int refCount = reader.readInt();
        int refBoneCount = reader.readInt();
        int refBoneOffset = reader.readInt();
        int meshSize = reader.readInt();

        // vertex data
        logger.debug("MDM-Mesh: " + vertexCount + " Vertices at Offset " + vertexOffset);
        reader.seek(meshStart + vertexOffset);
        // 24 bytes is the smallest vertex record: five floats and a weight count. So this check
        // only proves that the bare vertex records fit, not their weights.
        checkCount(reader, vertexCount, 24);
        this.vertices = new Vertex[vertexCount];
        this.vertexBuffer = BufferUtils.createFloatBuffer(vertexCount * 3);
        this.texCoordBuffer = BufferUtils.createFloatBuffer(vertexCount * 2);
        for (int i = 0; i < vertexCount; i++) {
            // Each Vertex appends its two texture coordinates to texCoordBuffer, so the buffer
            // order matches the vertex order.
            this.vertices[i] = new Vertex(reader, this.texCoordBuffer);
            // The +1 keeps the divisor above zero when there are fewer than 12 vertices. With 100
            // vertices a message goes out on every 9th one.
            if (i % ((vertexCount / 12)+1) == 0)
                host.getResources().setMessage("MDM Mesh: " + name + " - " + (int)(i * 100.0f / vertexCount) + "%");
        }
        
        // index data
        logger.debug("MDM-Mesh: " + indexCount + " Triangles at Offset " + indexOffset);
        reader.seek(meshStart + indexOffset);
        // Each triangle is three ints, or 12 bytes.
        checkCount(reader, indexCount, 12);
        this.indexBuffer = BufferUtils.createIntBuffer(indexCount * 3);
        for (int i = 0; i < indexCount; i++) {
        	indexBuffer.put( reader.readInt() )
        			.put( reader.readInt() )
        			.put( reader.readInt() );
        }          

        // read bone references
        logger.debug("MDM-Mesh: " + refBoneCount + " Bone References at Offset " + refBoneOffset);
        reader.seek(meshStart + refBoneOffset);
        checkCount(reader, refBoneCount, 4);
        this.boneReferences = new int[refBoneCount];
        for (int i = 0; i < refBoneCount; i++) {
        	this.boneReferences[i] = reader.readInt();
        }
        
        this.materialId = 0; // no material
        
        // done
        reader.seek(meshStart + meshSize);
	}

	/**
	 * Fails early when the data cannot hold count elements. It seeks to the last 4 bytes the
	 * elements would occupy, reads them, then returns to the start; for count 100 and size 24 it
	 * reads the int ending at pos+2400. The long cast keeps large counts from overflowing int.
	 */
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

	public final void render(RenderHost host, AnimatedModel modelClone, MaterialMap materialMap) {
		Material material = new Material(materialId);
		try {		
			if (materialMap != null) {
				// The map lookup uses this mesh's name. If the lookup throws, the default Material
				// built from materialId stays.
				material = materialMap.getMaterial(host, name);
			}
		} catch (IOException ignore) {}	
		// Meshes whose material has a texture id below 1 are skipped entirely.
		if (material.getTextureId() < 1) {
			return; // do not render meshes w/o texture		
		}		
		float[] currentVertex = new float[3];
		this.vertexBuffer.rewind();
		for (int i = 0; i < this.vertices.length; i++) {
			Vertex vertex = this.vertices[i];
			// Each position is the weighted sum of its bone-transformed offsets. Weights 0.75 and
			// 0.25 on transformed offsets (4,0,0) and (0,4,0) give (3,1,0).
			currentVertex[0] = 0; currentVertex[1] = 0; currentVertex[2] = 0;
	        for (int j = 0; j < vertex.weights.length; j++) {
	        	Weight weight = vertex.weights[j];
	            Bone bone = modelClone.getBone(weight.boneIndex);
	            float[] offset = bone.getTransform().transformPoint(weight.offset);
	            currentVertex[0] += offset[0] * weight.weight;
	            currentVertex[1] += offset[1] * weight.weight;
	            currentVertex[2] += offset[2] * weight.weight;
	        }
	        // Overwrites the positions in place each frame. The buffer is rewound again before
	        // drawing, because put has moved it forward.
	        this.vertexBuffer.put(currentVertex);			
		}
		material.apply();

		glEnableClientState(GL_VERTEX_ARRAY);
		this.vertexBuffer.rewind();
		// Stride 0 means the coordinate triples are tightly packed.
		glVertexPointer(3, 0, this.vertexBuffer);
		
		glEnableClientState(GL_TEXTURE_COORD_ARRAY);
		this.texCoordBuffer.rewind();
		glTexCoordPointer(2, 0, this.texCoordBuffer);		

		this.indexBuffer.rewind();
		glDrawElements(GL_TRIANGLES, this.indexBuffer);
		
		// Disabling both arrays after the draw keeps them from affecting later GL calls.
		glDisableClientState(GL_TEXTURE_COORD_ARRAY);
		glDisableClientState(GL_VERTEX_ARRAY);
		
		material.unbind();
	}

}
