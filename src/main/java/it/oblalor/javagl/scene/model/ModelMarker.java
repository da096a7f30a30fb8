package it.oblalor.javagl.scene.model;

/**
 * Marker interface for models.
 */
public interface ModelMarker {

}
