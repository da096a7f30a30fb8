/*
 * Starts the window with no settings file at all and checks the first-start state. It checks the
 * skin look and feel and the two tab titles. It checks that the canvas set up its font and painted
 * its background colour. It checks that the model controls are disabled while the window and
 * browse button stay enabled, that the counters show dashes, and that the defaults are written.
 */
package it.oblalor.javagl.etm.gui;

import static it.oblalor.util.Probe.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.UIManager;

import org.junit.Test;

import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;

public class StartTest {

  @Test
  public void firstStartOpensTheWindowWithDefaults() throws Exception {
    // A null path deletes the properties file and writes none, so MainGui starts as it does on a
    // first run.
    MainGui gui = Gui.start(null);

    assertTrue(UIManager.getLookAndFeel() instanceof SkinLookAndFeel);
    JTabbedPane tabs = field(gui, "tabbedPane");
    assertEquals(" Model ", tabs.getTitleAt(0));
    assertEquals(" Settings ", tabs.getTitleAt(1));

    // the canvas painted: fonts set up, the empty scene cleared to its background
    EtmDisplay canvas = field(gui, "gameCanvas");
    assertNotNull(canvas.getBitmapFont());
    // Pixel (5, 5) of the captured canvas must be the cleared background colour.
    assertEquals(new Color(78, 95, 113).getRGB(), Gui.capture(gui).getRGB(5, 5));

    // no game folder: nothing to draw, the Model tab and its panels are off, the window is not
    assertFalse(((JComboBox<?>) field(gui, "modelBox")).isEnabled());
    assertFalse(((JPanel) field(gui, "modelTab")).isEnabled());
    assertFalse(((JPanel) field(gui, "headAnimPanel")).isEnabled());
    assertTrue(gui.isEnabled());
    assertTrue(((JButton) field(gui, "browseButton")).isEnabled());
    for (String counter : new String[] {"localFilesCountLabel", "archivesCountLabel", "archivedCountLabel"}) {
      assertEquals("-", ((JLabel) field(gui, counter)).getText());
    }

    Properties config = Gui.config();
    assertEquals("", config.getProperty("pk3Path"));
    assertEquals("0", config.getProperty("antiAlias"));
  }
}
