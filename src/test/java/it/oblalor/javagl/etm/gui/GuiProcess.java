package it.oblalor.javagl.etm.gui;

import java.awt.Dialog;
import java.awt.EventQueue;
import java.awt.Window;
import java.awt.event.WindowEvent;

import it.oblalor.javagl.resource.ResourceLoader;
import it.oblalor.util.Probe;

/**
 * The program in a process of its own, for the ways it ends: starts it as its main method
 * does, answers any alert, and closes the window once the canvas has drawn.
 */
public final class GuiProcess {

  private GuiProcess() {
  }

  public static void main(String[] args) throws Exception {
    // The loop below never returns, so the process ends only when the program itself exits.
    MainGui.main(args);
    while (true) {
      Thread.sleep(200);
      for (final Window window : Window.getWindows()) {
        // Alerts are disposed so that none blocks the run.
        if (window instanceof Dialog && window.isShowing()) {
          EventQueue.invokeLater(() -> window.dispose());
        }
        if (window instanceof MainGui && window.isShowing()) {
          ResourceLoader loader = ((EtmDisplay) Probe.field(window, "gameCanvas")).getResources();
          // The window is closed only once a loader exists and has ended.
          if (loader != null && !loader.isRunning()) {
            // A closing event as the close button sends it, so the program's own closing code
            // picks the exit status.
            EventQueue.invokeLater(() -> window.dispatchEvent(
                new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
          }
        }
      }
    }
  }
}
