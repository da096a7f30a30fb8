/*
 * Exercises the Settings tab on a window opened once on a generated game folder. It covers the
 * refresh button, the folder chooser behind the browse button and the multisampling box, checking
 * the counters, the model box and the stored properties. The tests run in name order: b_ and c_
 * change the stored folder in turn, and d_ relies on Gui.start having stored no sample count.
 */
package it.oblalor.javagl.etm.gui;

import static it.oblalor.javagl.etm.gui.Gui.edt;
import static it.oblalor.util.Probe.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.EventQueue;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import com.l2fprod.common.swing.JDirectoryChooser;

import it.oblalor.util.GameFolder;
import it.oblalor.util.ResourceIndex;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static File game;
  private static MainGui gui;

  @BeforeClass
  public static void start() throws Exception {
    game = GameFolder.write(tmp.newFolder("etmain"));
    gui = Gui.start(game.getPath());
  }

  /**
   * Clicks browse and answers the chooser: a folder, or cancel for null.
   */
  private static void browse(File folder) throws Exception {
    JDirectoryChooser chooser = field(gui, "pk3Chooser");
    JButton browse = field(gui, "browseButton");
    // invokeLater is used because the click blocks the event thread inside the chooser until it is
    // answered; this thread polls for up to 10 seconds until the chooser shows.
    EventQueue.invokeLater(() -> browse.doClick());
    long end = System.currentTimeMillis() + 10000;
    while (!chooser.isShowing()) {
      assertTrue("chooser shows", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
    edt(() -> {
      if (folder == null) {
        chooser.cancelSelection();
      } else {
        chooser.setSelectedFile(folder);
        chooser.approveSelection();
      }
    });
    // the click's handler goes on once the dialog is closed
    edt(() -> { });
    Gui.awaitLoad(gui);
  }

  @Test
  public void a_refreshShowsBusyThenTheCounts() throws Exception {
    JButton refresh = field(gui, "refreshButton");
    JLabel archived = field(gui, "archivedCountLabel");
    String[] during = new String[1];
    // The click and the label read share one event-thread job, so the label is read right after
    // the handler sets it and before the load can finish.
    edt(() -> {
      refresh.doClick();
      during[0] = archived.getText();
    });
    assertEquals("busy", during[0]);
    Gui.awaitLoad(gui);
    assertEquals("18 1 12", Gui.counters(gui));
  }

  @Test
  public void b_browseKeepsAFolderWithTheHeadAnimation() throws Exception {
    File other = GameFolder.write(tmp.newFolder("other"));
    // Cancelling must leave the stored folder unchanged.
    browse(null);
    assertEquals(game.getPath(), Gui.config().getProperty("pk3Path"));

    browse(other);
    assertEquals(other.getAbsolutePath(), Gui.config().getProperty("pk3Path"));
    assertEquals("18 1 12", Gui.counters(gui));
    assertTrue(((JComboBox<?>) field(gui, "modelBox")).isEnabled());
  }

  @Test
  public void c_browseClearsAFolderWithoutIt() throws Exception {
    // Per the test name, a folder without the head animation clears the stored path. The built-in
    // sys files stay indexed while the counters show dashes.
    browse(tmp.newFolder("empty"));
    EtmConfig config = field(gui, "config");
    assertEquals("", config.getString("pk3Path", null));
    assertTrue(ResourceIndex.exists("sys/loading.png"));
    assertEquals("- - -", Gui.counters(gui));
    assertFalse(((JComboBox<?>) field(gui, "modelBox")).isEnabled());
  }

  @Test
  public void d_multisamplingBoxStoresTheSampleCount() throws Exception {
    JComboBox<?> box = field(gui, "antiAliasBox");
    // nothing stored at the start: none
    assertEquals("none", box.getSelectedItem());
    edt(() -> box.setSelectedItem("8x"));
    // Choosing 8x stores the bare sample count 8, and none stores 0.
    assertEquals("8", Gui.config().getProperty("antiAlias"));
    edt(() -> box.setSelectedItem("none"));
    assertEquals("0", Gui.config().getProperty("antiAlias"));
  }
}
