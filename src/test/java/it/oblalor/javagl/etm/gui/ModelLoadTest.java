/*
 * Checks model loading in the window on one generated game folder. The tests run in name order
 * because each one leaves state for the next: the model loaded at startup, a pick of another
 * character, a truncated body mesh, and a character whose head animation is not indexed. pick
 * changes the model box on the event thread and waits for the loader. assertLoaded checks the
 * head, hat, back item and body, and their animations, each report loaded. assertEmptyView checks
 * the view that is left after a failed load.
 */
package it.oblalor.javagl.etm.gui;

import static it.oblalor.util.Probe.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runners.MethodSorters;

import it.oblalor.javagl.model.idsoftware.et.CharacterModel;
import it.oblalor.javagl.model.idsoftware.md3.AnimationState;
import it.oblalor.javagl.model.idsoftware.md3.Md3Node;
import it.oblalor.javagl.model.idsoftware.md3.Mesh;
import it.oblalor.javagl.model.idsoftware.mdm.AnimatedModel;
import it.oblalor.javagl.model.idsoftware.mdm.ModelNode;
import it.oblalor.javagl.scene.RootScene;
import it.oblalor.util.GameFolder;
import it.oblalor.util.ResourceIndex;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ModelLoadTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static File dir;
  private static MainGui gui;
  private static EtmDisplay canvas;
  private static JComboBox<String> modelBox;

  @BeforeClass
  public static void start() throws Exception {
    dir = GameFolder.write(tmp.newFolder("etmain"));
    gui = Gui.start(dir.getPath());
    canvas = field(gui, "gameCanvas");
    modelBox = field(gui, "modelBox");
  }

  private static void pick(String entry) throws Exception {
    Gui.edt(() -> modelBox.setSelectedItem(entry));
    Gui.awaitLoad(gui);
  }

  private static void assertLoaded(String team, String character) throws Exception {
    CharacterModel model = canvas.getModel();
    assertEquals(team, field(model, "team"));
    assertEquals(character, field(model, "characterName"));
    assertTrue(model.isLoaded());
    Md3Node head = model.getHead();
    assertTrue(head.isLoaded());
    assertTrue(((AnimationState) head.getModel()).isLoaded());
    assertTrue(((Md3Node) model.getMouthTag().getChild(0)).isLoaded());
    assertTrue(((Md3Node) model.getBackTag().getChild(0)).isLoaded());
    ModelNode body = (ModelNode) model.getChild(0);
    assertTrue(body.isLoaded());
    assertTrue(((AnimatedModel) body.getModel()).isLoaded());
    assertTrue(modelBox.isEnabled());
  }

  @Test
  public void a_firstModelLoadsWithItsParts() throws Exception {
    assertLoaded("allied", "cvops");
    // the head's first corner, read from its vertex block wherever the mesh keeps it
    Mesh[] meshes = field(field(canvas.getModel().getHead(), "md3Model"), "meshes");
    // The first index of each level is taken, which leaves a three-float point that must be (0,
    // -8, -8).
    assertArrayEquals(new float[] {0, -8, -8}, ((float[][][]) field(meshes[0], "vertices"))[0][0], 0f);
    // data/sys and the folder's loose files, one archive and its entries
    assertEquals("18 1 12", Gui.counters(gui));

    // something else than the background is drawn in the view
    BufferedImage shot = Gui.capture(gui);
    // Pixel (2, 2) is taken as the background colour. More than 1000 pixels that differ from it
    // count as a drawn model.
    int background = shot.getRGB(2, 2);
    int drawn = 0;
    for (int y = 0; y < shot.getHeight(); y++) {
      for (int x = 0; x < shot.getWidth(); x++) {
        drawn += shot.getRGB(x, y) != background ? 1 : 0;
      }
    }
    assertTrue("model pixels: " + drawn, drawn > 1000);
  }

  @Test
  public void b_pickingAnotherEntryLoadsThatCharacter() throws Exception {
    pick("Axis Medic");
    assertLoaded("axis", "medic");
  }

  private static void assertEmptyView() throws Exception {
    assertTrue(field(canvas, "scene") instanceof RootScene);
    assertEquals(null, canvas.getModel());
    assertFalse(modelBox.isEnabled());
    assertEquals("- - -", Gui.counters(gui));
    assertTrue(gui.isShowing());
  }

  @Test
  public void c_brokenBodyMeshLeavesAnEmptyView() throws Exception {
    String body = GameFolder.PLAYERS + "allied/cvops/body.mdm";
    // Keeping only the first 40 bytes of the body mesh makes its load fail.
    GameFolder.file(dir, body, Arrays.copyOf(GameFolder.mdm(), 40));
    pick("Allied CvOps");
    assertEmptyView();

    // the folder is mended and indexed again for the next test
    GameFolder.file(dir, body, GameFolder.mdm());
    JButton refresh = field(gui, "refreshButton");
    Gui.edt(() -> refresh.doClick());
    Gui.awaitLoad(gui);
  }

  @Test
  public void d_missingCharacterFileLeavesAnEmptyView() throws Exception {
    pick("Allied Engineer");
    // No head animation exists at this path in the index, so the engineer is picked from a folder
    // without it.
    assertFalse(ResourceIndex.exists("animations/human/heads/base.anim"));
    assertEmptyView();
  }
}
