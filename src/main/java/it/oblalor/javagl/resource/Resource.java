/*
 * Contract for items loaded against a render host through load and doLoad.
 */
package it.oblalor.javagl.resource;

import it.oblalor.javagl.awt.RenderHost;

import java.io.IOException;

public interface Resource {

	void load(RenderHost root) throws IOException;

	void doLoad(RenderHost root) throws IOException;

}
