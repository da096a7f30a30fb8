/*
 * Maps names to material paths read from a comma-separated text resource, and returns Material
 * objects for them. doLoad fills nameToPath once. getMaterial looks up a name and reuses one
 * Material per distinct path through materialCache, so several names mapping to the same path
 * share one object.
 */
package it.oblalor.javagl.model.idsoftware.mdm;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.resource.AbstractResource;
import it.oblalor.javagl.scene.material.Material;
import it.oblalor.javagl.scene.model.ModelMarker;
import it.oblalor.util.IoUtils;
import it.oblalor.util.ResourceIndex;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class MaterialMap extends AbstractResource implements ModelMarker {
	
	private String path;

	private Hashtable materialCache;
	
	private Hashtable nameToPath;

	public MaterialMap(String path) {
		this.path = path;		
		this.materialCache = new Hashtable();
		this.nameToPath = new Hashtable();
	}

	public final void doLoad(RenderHost host) throws IOException {
		File f = null;
		FileInputStream fis = null;
		try {
			f = ResourceIndex.extractResource(this.path);
			fis = new FileInputStream(f);
			String line = null;
			BufferedReader br = new BufferedReader(
					new InputStreamReader(fis));
	        while ( (line = br.readLine()) != null) {
	        	line = line.trim();
	        	// Blank lines and lines starting with // are skipped. Every other line needs a
	        	// comma, because split[1] is read without a check.
	        	if (line.length() < 1 || line.startsWith("//"))
	        		continue;
	        	String[] split = line.split(",", -1);
	        	String key = split[0].trim();
	        	String val = split[1].trim().replace('\\', '/');
	        	if (val.startsWith("\"") && val.endsWith("\"")) {
	        		// Strips one pair of surrounding quotes, so the line head, "models\head.tga"
	        		// yields key head and value models/head.tga. A later line with the same key
	        		// replaces the earlier one.
	        		val = val.substring(1, val.length()-1);
	        	}
	        	val = val.replace('\\', '/');
	        	this.nameToPath.put(key, val);
	        }
		} finally {
			// Releases the stream and the extracted file whether parsing finished or threw.
			IoUtils.closeQuietly(fis);
			ResourceIndex.deleteTempFile(f);
		}
	}
	
	public final Material getMaterial(RenderHost renderHost, String name) throws IOException {
		String path = (String) this.nameToPath.get(name);
		if (path != null) {
			Material m = (Material) this.materialCache.get(path);
			if (m == null) {
				m = new Material(path);
				this.materialCache.put(path, m);
			}
			return m;
		}
		// A name with no mapping gets a new default Material on every call, and that Material is
		// never cached.
		return new Material();
	}

}
