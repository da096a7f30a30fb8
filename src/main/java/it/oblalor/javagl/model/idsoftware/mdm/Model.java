/*
 * Parses an MDMW version 3 file into meshes and named tags, and draws them posed by an
 * AnimatedModel. The header gives offsets for the mesh and tag blocks. Each Mesh and Tag
 * constructor consumes its own record and leaves the reader at that record's end, so records are
 * read back to back. render poses the skeleton once and then draws every mesh against it. applyTag
 * sets up GL for attaching something at a named tag.
 */
package it.oblalor.javagl.model.idsoftware.mdm;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.model.idsoftware.mdx.Bone;
import it.oblalor.javagl.scene.model.ModelMarker;
import it.oblalor.util.BinaryFileReader;
import it.oblalor.util.IoUtils;
import it.oblalor.util.ResourceIndex;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;

import org.apache.log4j.Logger;

public class Model {

	private static Logger logger = IoUtils.getLogger(Model.class);
	
	protected Mesh[] meshes;
	
	protected Hashtable tags;
	
    private Model(RenderHost host, String path) throws IOException {
    	File f = null;
    	BinaryFileReader reader = null;
    	try {
    		f = ResourceIndex.extractResource(path);
    		reader = new BinaryFileReader(f);
	        // MDMW - Header
	        if (!reader.readString(4).equals("MDMW")) { 
	        	throw new IOException("'MDMW' expected");
	        }
	        if (reader.readInt() != 3) {
	        	throw new IOException("MDM-Version 3 expected");
	        }
	        
	        // Model Header
	        String name = reader.readString(64);
	        float radius = reader.readFloat();
	        float zOffset = reader.readFloat();
	        int meshCount = reader.readInt();
	        int meshOffset = reader.readInt();
	        int tagCount = reader.readInt();
	        int tagOffset = reader.readInt();
	        int endOffset = reader.readInt();    
	        
	        // Meshes
            logger.debug("MDM-Model: " + meshCount + " Meshes at Offset " + meshOffset);
            // These offsets count from the file start, unlike the record-relative offsets used
            // inside Mesh and Tag.
            reader.seek(meshOffset);
            // 4 bytes is the minimum per mesh: its leading id int.
            checkCount(reader, meshCount, 4);
            this.meshes = new Mesh[meshCount];
            for (int i = 0; i < meshCount; i++) {
                this.meshes[i] = new Mesh(host, reader);
            }
	        
	        // Tags
            logger.debug("MDM-Model: " + tagCount + " Tags at Offset " + tagOffset);
            reader.seek(tagOffset);
            this.tags = new Hashtable();
            for (int i = 0; i < tagCount; i++) {
            	Tag tag = new Tag(reader);
                // If a tag name appears twice, the later tag replaces the earlier one.
                this.tags.put(tag.name, tag);
                logger.debug("MDM-Model: Tag '" + tag.name + "'");
            }

            reader.seek(endOffset);
       	
        } finally {
        	IoUtils.closeQuietly(reader);
        	// Releases the reader and the extracted file whether parsing succeeded or threw.
        	ResourceIndex.deleteTempFile(f);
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

	public final void applyTag(String name, AnimatedModel modelClone) {
		Tag tag = (Tag) this.tags.get(name);
		if (tag != null) {
			Bone bone = modelClone.getBone(tag.parentIndex);
	        // Sends the parent bone's transposed transform to GL before the tag's own local
	        // matrix. An unknown tag name leaves GL untouched.
	        bone.getTransform().transpose().applyToGl();
			tag.apply();
		}
	}	

    public static Model load(RenderHost host, String path) throws IOException {
        // Returns the object stored as a host attribute under this path when there is one;
        // otherwise it parses the file.
        Model model = (Model) host.getAttribute(path);
        if (model == null) {
            model = new Model(host, path);
        }
        return model;
    }

	public final void render(RenderHost host, it.oblalor.javagl.scene.model.Model modelClone, ModelMarker materials, int options) {
        if (modelClone != null) {
        	((AnimatedModel)modelClone).applyPose();
        }
        for (int i = 0; i < this.meshes.length; i++) {
            this.meshes[i].render(host, (AnimatedModel) modelClone, (MaterialMap) materials);
        }
	}

}
