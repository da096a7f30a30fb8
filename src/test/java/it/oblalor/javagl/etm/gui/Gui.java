package it.oblalor.javagl.etm.gui;

import static it.oblalor.util.Probe.field;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

/**
 * Starts MainGui as its main method does, with the properties file in user.home (a folder of
 * the build, see the pom), and reads the window's parts.
 */
final class Gui {

  private Gui() {
  }

  static File configFile(String home) {
    return new File(home, ".etMod/etMod.properties");
  }

  /**
   * The stored settings in the given home folder.
   */
  static Properties config(String home) throws IOException {
    Properties p = new Properties();
    // Throws if no settings file was written in that folder.
    FileInputStream in = new FileInputStream(configFile(home));
    try {
      p.load(in);
    } finally {
      in.close();
    }
    return p;
  }

  static Properties config() throws IOException {
    return config(System.getProperty("user.home"));
  }

  /**
   * Stores the settings in the given home folder; none at all for a null path, and no
   * multisampling entry for a null sample count.
   */
  static void store(String home, String pk3Path, String antiAlias) throws IOException {
    File config = configFile(home);
    // The old file goes first, so a null path leaves no file at all, as on a first start.
    config.delete();
    config.getParentFile().mkdirs();
    if (pk3Path != null) {
      Properties p = new Properties();
      p.setProperty("pk3Path", pk3Path);
      if (antiAlias != null) {
        p.setProperty("antiAlias", antiAlias);
      }
      FileOutputStream out = new FileOutputStream(config);
      p.store(out, null);
      out.close();
    }
  }

  /**
   * Stores the settings (none at all for a null path, the path alone otherwise), opens the
   * window and waits until the first load has ended.
   */
  static MainGui start(String pk3Path) throws Exception {
    store(System.getProperty("user.home"), pk3Path, null);
    // A one-element array carries the window out of the lambda, which cannot assign a local.
    final MainGui[] gui = new MainGui[1];
    // Swing parts are made and shown on the event thread. invokeAndWait returns only once
    // setVisible has run.
    EventQueue.invokeAndWait(() -> {
      gui[0] = new MainGui();
      gui[0].setVisible(true);
    });
    awaitLoad(gui[0]);
    return gui[0];
  }

  /**
   * Takes a picture of the canvas after a few frames were drawn. With no window manager the
   * toolkit may lose track of where the window stands, so it is looked up on the screen: the
   * only window on the black screen, its top left corner the first lit pixel.
   */
  static BufferedImage capture(MainGui gui) throws Exception {
    EtmDisplay canvas = field(gui, "gameCanvas");
    // Gives the canvas time to draw a few frames before the capture.
    Thread.sleep(300);
    BufferedImage screen = new Robot().createScreenCapture(
        new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
    for (int y = 0; y < screen.getHeight(); y++) {
      for (int x = 0; x < screen.getWidth(); x++) {
        // The alpha byte is masked off, so any pixel that is not black counts as lit.
        if ((screen.getRGB(x, y) & 0xffffff) != 0) {
          // Converting the origin of the canvas into window coordinates gives its offset in the
          // window, added to the lit corner. For example, a corner at (100, 50) and the canvas at
          // (8, 30) in the window cut from (108, 80).
          Point at = SwingUtilities.convertPoint(canvas, x, y, gui);
          return screen.getSubimage(at.x, at.y, canvas.getWidth(), canvas.getHeight());
        }
      }
    }
    throw new AssertionError("no window on the screen");
  }

  /**
   * Waits until the resource loader has ended and the window has taken in the result (startup
   * writes the counters, which read "0" until the first load and "busy" while refreshing).
   */
  static void awaitLoad(MainGui gui) throws Exception {
    EtmDisplay canvas = field(gui, "gameCanvas");
    JLabel counter = field(gui, "localFilesCountLabel");
    long end = System.currentTimeMillis() + 60000;
    // The loader is null before it is made. "0" or "busy" in the counter means the window has not
    // yet taken in the result.
    while (canvas.getResources() == null || canvas.getResources().isRunning()
        || counter.getText().equals("0") || counter.getText().equals("busy")) {
      assertTrue("load ends in time", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
    // After the pause the empty task waits until every event queued so far has run.
    Thread.sleep(300);
    EventQueue.invokeAndWait(() -> { });
  }

  /**
   * The three counters of the Settings tab: local files, archives, archived files.
   */
  static String counters(MainGui gui) throws Exception {
    // For example "18 1 12", or "- - -" with no game folder.
    return ((JLabel) field(gui, "localFilesCountLabel")).getText() + " "
        + ((JLabel) field(gui, "archivesCountLabel")).getText() + " "
        + ((JLabel) field(gui, "archivedCountLabel")).getText();
  }

  static void edt(Runnable action) throws Exception {
    EventQueue.invokeAndWait(action);
  }
}
