/*
 * Tracks completion: load calls the subclass's doLoad and sets loaded only when doLoad returns
 * without throwing.
 */
package it.oblalor.javagl.resource;

import it.oblalor.javagl.awt.RenderHost;

import java.io.IOException;

public abstract class AbstractResource implements Resource {

	private boolean loaded;

	public AbstractResource() {
		this.loaded = false;
	}

	public final boolean isLoaded() {
		return this.loaded;
	}

	public final void load(RenderHost host) throws IOException {
		doLoad(host);
		this.loaded = true;
	}

}
