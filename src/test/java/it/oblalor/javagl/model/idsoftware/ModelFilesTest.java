/*
 * Checks the model readers' header checks and the file paths a character works out for its parts.
 * Before each test the resource index is reset and rebuilt over a generated game folder. The
 * folder also holds copies of one md3 and one mdm, each with a single header int overwritten. The
 * RenderHost from Probe collects whatever loading queues into a list, so character can read the
 * four nodes a CharacterModel queues and their path fields.
 */
package it.oblalor.javagl.model.idsoftware;

import static it.oblalor.util.GameFolder.PLAYERS;
import static it.oblalor.util.GameFolder.file;
import static it.oblalor.util.Probe.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import it.oblalor.javagl.awt.RenderHost;
import it.oblalor.javagl.model.idsoftware.et.CharacterModel;
import it.oblalor.javagl.model.idsoftware.md3.Md3Model;
import it.oblalor.javagl.model.idsoftware.mdm.Model;
import it.oblalor.util.GameFolder;
import it.oblalor.util.Probe;
import it.oblalor.util.ResourceIndex;

public class ModelFilesTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private List<Object> queued = new ArrayList<Object>();
  private RenderHost host = Probe.host(queued);

  @Before
  public void writeFolder() throws IOException {
    ResourceIndex.reset();
    File dir = GameFolder.write(tmp.newFolder("etmain"));
    // Each bad file changes one little-endian int: offset 0 in the ident copies, offset 4 in the
    // version copies, and offset 76, set to 100000, in frames.md3.
    file(dir, "bad/ident.md3", patch(GameFolder.md3(1, new String[0], "m", 1, 0), 0, 0x32504449));
    file(dir, "bad/version.md3", patch(GameFolder.md3(1, new String[0], "m", 1, 0), 4, 14));
    file(dir, "bad/frames.md3", patch(GameFolder.md3(1, new String[0], "m", 1, 0), 76, 100000));
    file(dir, "bad/ident.mdm", patch(GameFolder.mdm(), 0, 0x57444d4d));
    file(dir, "bad/version.mdm", patch(GameFolder.mdm(), 4, 2));
    ResourceIndex.indexDirectory(dir.getPath(), "");
  }

  private static byte[] patch(byte[] data, int offset, int value) {
    // ByteBuffer.wrap writes through to the given array, so the patched array itself is returned.
    ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).putInt(offset, value);
    return data;
  }

  @Test
  public void refusesFilesWithAWrongIdentVersionOrCount() throws Exception {
    for (String md3 : new String[] {"bad/ident.md3", "bad/version.md3", "bad/frames.md3"}) {
      // Each load must throw IOException; fail is reached only if the load returned.
      try {
        Md3Model.load(host, md3);
        fail(md3);
      } catch (IOException expected) {
      }
    }
    for (String mdm : new String[] {"bad/ident.mdm", "bad/version.mdm"}) {
      try {
        Model.load(host, mdm);
        fail(mdm);
      } catch (IOException expected) {
      }
    }
  }

  /**
   * Loads the character as the resource loader starts it; returns the nodes it queued: head,
   * body, hat, back item.
   */
  private List<Object> character(String team, String name) throws Exception {
    // doLoad runs on the test thread with the collecting host. Per the comment above, it queues
    // head, body, hat and back item in that order.
    new CharacterModel(team, name).doLoad(host);
    // The count is checked first so that the fixed indexes 0 to 3 used by the tests refer to these
    // four nodes.
    assertEquals(4, queued.size());
    return queued;
  }

  @Test
  public void defaultPathsAndCharacterSkins() throws Exception {
    List<Object> parts = character("allied", "cvops");
    assertEquals("models/players/hud/head.md3", field(parts.get(0), "modelPath"));
    assertEquals("animations/human/heads/base.anim", field(parts.get(0), "configPath"));
    assertEquals("models/players/hud/allied_cvops.skin", field(parts.get(0), "skinPath"));
    assertEquals(PLAYERS + "allied/cvops/body.mdm", field(parts.get(1), "modelPath"));
    assertEquals(PLAYERS + "allied/cvops/body_cvops.skin", field(parts.get(1), "materialPath"));
    assertEquals(PLAYERS + "common/helmet_cvops.skin", field(parts.get(2), "skinPath"));
    // a back item named without a folder is looked for in the character's own
    assertEquals(PLAYERS + "allied/cvops/backpack.md3", field(parts.get(3), "modelPath"));
    assertEquals(PLAYERS + "allied/backpack_cvops.skin", field(parts.get(3), "skinPath"));
  }

  @Test
  public void charFileOverridesAndSkinFallbacks() throws Exception {
    List<Object> parts = character("axis", "medic");
    // Per the test name, the medic's character file replaces the head skin and the body mesh with
    // the paths asserted here.
    assertEquals("models/players/hud/axis_doc.skin", field(parts.get(0), "skinPath"));
    assertEquals(PLAYERS + "common/body.mdm", field(parts.get(1), "modelPath"));
    // no hat skin for the medic: the shared one
    assertEquals(PLAYERS + "common/helmet_skin.skin", field(parts.get(2), "skinPath"));
    // neither a medic nor a shared back skin: the one beside the mesh
    assertEquals(PLAYERS + "common/backpack.skin", field(parts.get(3), "skinPath"));
  }
}
