/*
 * Loads the two animation text formats from a small index that is rebuilt before each test.
 * body.aninc holds a comment line followed by sequence lines. base.anim holds settings lines
 * followed by numbered head animation lines. Lookups by name ignore case, as the mixed-case names
 * show. The host from Probe is built over an empty list.
 */
package it.oblalor.javagl.model.idsoftware;

import static it.oblalor.util.GameFolder.file;
import static it.oblalor.util.GameFolder.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.model.idsoftware.md3.AnimationConfig;
import it.oblalor.javagl.model.idsoftware.mdx.SequenceTable;
import it.oblalor.util.Probe;
import it.oblalor.util.ResourceIndex;

public class AnimationTablesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private RenderHost host = Probe.host(new ArrayList<Object>());

  @Before
  public void writeFolder() throws Exception {
    ResourceIndex.reset();
    File dir = tmp.newFolder("etmain");
    file(dir, "body.aninc", text(
        "// name first count loops rate",
        "Alert_Run_2h 10 5 2 20 0 0 0",
        "death 20 3 0 15 0 0 0"));
    file(dir, "base.anim", text(
        "sex m",
        "headoffset 0 0 0",
        "0 4 10 0 0 hd_idle1 2",
        "4 2 5 0 0 HD_PAIN 1",
        "6 2 5 0 0 hd_pain 2"));
    ResourceIndex.indexDirectory(dir.getPath(), "");
  }

  @Test
  public void sequencesKeepRateBeforeLoopsAndWrapAtTheirEnd() throws Exception {
    SequenceTable table = SequenceTable.load(host, "body.aninc");
    // Columns come back as first 10, count 5, rate 20 and loops 2, in that order, followed by the
    // trailing columns.
    assertArrayEquals(new int[] {10, 5, 20, 2, 0, 0, 0}, table.getSequence("alert_run_2H"));
    // 13.4 lies inside frames 10 to 14, so the next frame is 14.
    assertEquals(14, table.nextFrame("alert_run_2h", 13.4f));
    // past the end: back to the start of the loop, or to the first frame without one
    assertEquals(13, table.nextFrame("alert_run_2h", 14.2f));
    assertEquals(20, table.nextFrame("death", 22.9f));
  }

  @Test
  public void painAnimationsAreNumberedAndSettingsLeftOut() throws Exception {
    AnimationConfig config = AnimationConfig.load(host, "base.anim");
    // The number after the name is joined to it, so the two pain lines become hd_pain1 and
    // hd_pain2 and plain hd_pain is absent. The sex and headoffset lines give no animation.
    assertArrayEquals(new int[] {4, 2, 5, 0}, config.getAnimation("hd_pain1"));
    assertArrayEquals(new int[] {6, 2, 5, 0}, config.getAnimation("HD_Pain2"));
    assertArrayEquals(new int[] {0, 4, 10, 0}, config.getAnimation("hd_idle1"));
    assertNull(config.getAnimation("hd_pain"));
  }
}
