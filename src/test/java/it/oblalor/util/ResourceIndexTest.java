/*
 * Tests ResourceIndex against a temporary etmain folder holding two loose files and three pk3
 * archives, where same.txt appears in all three archives and names mix upper and lower case.
 * Counts, lookups and extraction are checked after indexDirectory has read the folder. Archived
 * entries come back as temporary copies, loose files as themselves.
 */
package it.oblalor.util;

import static it.oblalor.util.GameFolder.file;
import static it.oblalor.util.GameFolder.put;
import static it.oblalor.util.GameFolder.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceIndexTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private File dir;

  @Before
  public void writeFolder() throws IOException {
    // The index is static, so each test starts from an empty one.
    ResourceIndex.reset();
    dir = tmp.newFolder("etmain");
    file(dir, "Textures/Wall.TGA", text("loose"));
    file(dir, "scripts/loose.shader", text("textures/loose/glass", "{", "}"));
    pk3("other.pk3", "same.txt", "other");
    pk3("pak1.pk3", "same.txt", "pak1");
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "pak0.pk3")));
    put(zip, "same.txt", text("pak0"));
    put(zip, "Models/Head.md3", text("head"));
    put(zip, "scripts/base.shader", text("// walls", "textures/base/wall", "{", "  {", "  }", "}"));
    zip.close();
    ResourceIndex.indexDirectory(dir.getPath(), "");
  }

  private void pk3(String name, String entry, String content) throws IOException {
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, name)));
    put(zip, entry, text(content));
    zip.close();
  }

  @Test
  public void countsLooseFilesArchivesAndArchivedFiles() {
    // Only Wall.TGA and loose.shader count as loose files; the pk3 files are counted as archives.
    assertEquals(2, ResourceIndex.countLocalFiles());
    assertEquals(3, ResourceIndex.getArchiveCount());
    // same.txt is in three archives and counts once
    assertEquals(3, ResourceIndex.countArchivedFiles());
    // Lookups ignore case both ways: the stored Textures/Wall.TGA answers to lower case, and the
    // archived Models/Head.md3 answers to upper case.
    assertTrue(ResourceIndex.exists("textures/wall.tga"));
    assertTrue(ResourceIndex.exists("MODELS/HEAD.MD3"));
    // A null name gives false rather than an exception.
    assertFalse(ResourceIndex.exists(null));
  }

  @Test
  public void extractsArchivedEntriesToTemporaryFilesAndLeavesLooseFiles() throws IOException {
    // An archived entry is copied out to a temporary file whose name starts with tmp-resource- and
    // which holds the entry's bytes.
    File head = ResourceIndex.extractResource("models/head.MD3");
    assertTrue(head.getName().startsWith("tmp-resource-"));
    assertArrayEquals(text("head"), Files.readAllBytes(head.toPath()));
    ResourceIndex.deleteTempFile(head);
    assertFalse(head.exists());

    File wall = ResourceIndex.extractResource("TEXTURES/wall.tga");
    // A loose file is handed back as the file itself, with its stored case and absolute path, so
    // deleteTempFile must leave it in place.
    assertEquals(new File(dir, "Textures/Wall.TGA").getAbsolutePath(), wall.getPath());
    ResourceIndex.deleteTempFile(wall);
    assertTrue(wall.exists());

    try {
      ResourceIndex.extractResource("textures/missing.tga");
      fail("a missing resource is refused");
    } catch (IOException expected) {
    }

    // a pk3 in a subfolder: its entries are indexed under the folder, which they lack themselves
    new File(dir, "sub").mkdir();
    // Both entries are written at the archive root, without the sub/ folder.
    ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(dir, "sub/extra.pk3")));
    put(zip, "a.txt", text("a"));
    put(zip, "b.txt", text("b"));
    zip.close();
    ResourceIndex.indexFile(new File(dir, "sub/extra.pk3"), "sub/");
    try {
      ResourceIndex.extractResource("sub/a.txt");
      fail("no other entry stands in for it");
    } catch (IOException expected) {
    }
  }

  @Test
  public void laterArchiveInPakOrderWins() throws IOException {
    // pak0.pk3, pak1.pk3, then other archives: the last one indexed holds the entry
    File same = ResourceIndex.extractResource("same.txt");
    // The bytes read from the extracted copy show which archive answered.
    assertArrayEquals(text("other"), Files.readAllBytes(same.toPath()));
    ResourceIndex.deleteTempFile(same);
  }

  @Test
  public void findsShaderScriptsByShaderName() throws IOException {
    // Shader names are matched, ignoring case, against the names declared inside the scripts
    // rather than against the script file names.
    File base = ResourceIndex.extractShader("Textures/Base/Wall");
    assertTrue(new String(Files.readAllBytes(base.toPath())).contains("textures/base/wall"));
    ResourceIndex.deleteTempFile(base);
    File loose = ResourceIndex.extractShader("textures/loose/glass");
    // A shader declared in a loose script returns that script file in place rather than a copy.
    assertEquals(new File(dir, "scripts/loose.shader").getAbsolutePath(), loose.getPath());
    try {
      // A name declared in no script throws IOException.
      ResourceIndex.extractShader("textures/base/floor");
      fail("an unknown shader is refused");
    } catch (IOException expected) {
    }
  }
}
