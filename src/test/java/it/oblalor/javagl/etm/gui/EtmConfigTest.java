/*
 * Checks the properties-backed settings store against a temporary home folder. Before each test
 * user.home is pointed at a fresh temporary folder, and after the test it is restored, so
 * EtmConfig and Gui.config both use the file under that folder. One test checks the defaults
 * written by EtmConfig.main. The other checks that missing keys give back the fallback and that
 * saved values survive a reload.
 */
package it.oblalor.javagl.etm.gui;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EtmConfigTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private String home;

  @Before
  public void pointHomeAtTemporaryFolder() {
    // The real home is kept here so that restoreHome can put it back, even when a test fails.
    home = System.getProperty("user.home");
    System.setProperty("user.home", tmp.getRoot().getPath());
  }

  @After
  public void restoreHome() {
    System.setProperty("user.home", home);
  }

  @Test
  public void quickCheckWritesTheDefaults() throws Exception {
    EtmConfig.main(new String[0]);
    assertEquals("", Gui.config().getProperty("pk3Path"));
    assertEquals("0", Gui.config().getProperty("antiAlias"));
  }

  @Test
  public void missingKeysFallBackAndSavedValuesAreReadBack() throws Exception {
    EtmConfig config = EtmConfig.loadDefault();
    assertEquals(7, config.getInt("missing", 7));
    assertEquals("none", config.getString("missing", "none"));
    config.setString("antiAlias", "4");
    config.setString("pk3Path", "/games/etmain");
    config.save();

    EtmConfig again = EtmConfig.loadDefault();
    assertEquals(4, again.getInt("antiAlias", 0));
    assertEquals("/games/etmain", again.getString("pk3Path", ""));
  }
}
