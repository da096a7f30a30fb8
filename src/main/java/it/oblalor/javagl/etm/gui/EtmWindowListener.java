/*
 * Marker type: an ErrorHandler that declares no methods of its own.
 */
package it.oblalor.javagl.etm.gui;

import it.oblalor.javagl.awt.ErrorHandler;

public interface EtmWindowListener extends ErrorHandler {

}
