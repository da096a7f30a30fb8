/*
 * Checks that Material reads its blend mode from a shader script found through ResourceIndex.
 * Before each test the static index is reset, and a temporary etmain folder holding one script
 * with two blocks is indexed. The test then builds Materials by name.
 */
package it.oblalor.javagl.scene.material;

import static it.oblalor.util.GameFolder.file;
import static it.oblalor.util.GameFolder.text;
import static org.junit.Assert.assertEquals;

import java.io.File;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import it.oblalor.util.ResourceIndex;

public class MaterialTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Before
  public void writeFolder() throws Exception {
    // The index is static, so it is cleared first to drop entries left by other tests.
    ResourceIndex.reset();
    File dir = tmp.newFolder("etmain");
    // the textures the maps name are missing, so no texture is made
    file(dir, "scripts/players.shader", text(
        "textures/plain",
        "{",
        "  {",
        "    map textures/plain.tga",
        "  }",
        "}",
        "// a second block, read on its own",
        "Textures/Glass",
        "{",
        "  cull none",
        "  {",
        "    map textures/missing.tga",
        "    BlendFunc Add",
        "  }",
        "}"));
    ResourceIndex.indexDirectory(dir.getPath(), "");
  }

  @Test
  public void blendfuncPutsTheMaterialInTheBlendPass() {
    // The name is in lower case and has an extension, yet the material takes the BlendFunc of the
    // Textures/Glass block.
    Material glass = new Material("textures/glass.jpg");
    assertEquals(1, glass.getBlendMode());
    assertEquals(0, glass.getTextureId());
    assertEquals(0, new Material("textures/plain").getBlendMode());
    assertEquals(0, new Material("textures/unknown.tga").getBlendMode());
  }
}
