/*
 * Builds a small game data folder for the parser tests. write() fills a pk3 archive through put()
 * and loose files through file(), while md3(), mdm(), mdx(), tga(), image() and text() produce
 * each file's bytes. The hand-built binaries share buffer() and string(), so they are
 * little-endian with zero-padded fixed-width names, and each size is computed up front so the
 * buffer is filled exactly. The MDM body points at bone 2, so it relies on the three-bone MDX, and
 * the animation scripts stay within HEAD_FRAMES and BODY_FRAMES.
 */
package it.oblalor.util;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Writes a small game folder in the formats the parsers read: one pk3 archive and loose files
 * for two characters (allied cvops with the default paths, axis medic with .char overrides).
 */
public final class GameFolder {

  public static final String PLAYERS = "models/players/temperate/";

  /** Head animation frames; the .anim below keeps every animation inside them. */
  public static final int HEAD_FRAMES = 8;

  /** Body animation frames; the .aninc below keeps every sequence inside them. */
  public static final int BODY_FRAMES = 10;

  private GameFolder() {
  }

  /**
   * Writes the folder; returns it.
   */
  public static File write(File dir) throws IOException {
    ZipOutputStream pak = new ZipOutputStream(new FileOutputStream(new File(dir, "pak0.pk3")));
    try {
      // Each line gives first frame, count and rate. hd_idle4 covers frames 0 to 7 and the pain
      // animations cover 4–5 and 6–7, all within the eight head frames; the pain names contain a
      // space.
      put(pak, "animations/human/heads/base.anim", text(
          "// first count rate - - name",
          "0 4 10 0 0 hd_idle1",
          "0 8 10 0 0 hd_idle4",
          "4 2 5 0 0 hd_pain 1",
          "6 2 5 0 0 hd_pain 2"));
      // The animation has three bones, because the MDM body ties tag_head and two of its vertices
      // to bone 2.
      put(pak, "animations/human/base/body.mdx", mdx(3, BODY_FRAMES));
      // relaxed_idle_no spans frames 0 to 4 and alert_run_2h spans frames 5 to 9, the last of the
      // ten body frames.
      put(pak, "animations/human/base/body.aninc", text(
          "// name first count loops rate",
          "relaxed_idle_no 0 5 5 10 0 0 0",
          "alert_run_2h 5 5 2 20 0 0 0"));
      put(pak, "models/players/hud/head.md3",
          md3(HEAD_FRAMES, new String[] {"tag_mouth"}, "h_head", 8f, 0f));
      put(pak, PLAYERS + "common/body.mdm", mdm());
      put(pak, PLAYERS + "common/body.jpg", image("jpg", 0x3060c0));
      put(pak, PLAYERS + "common/helmet.md3", md3(1, new String[0], "helmet", 9f, 8f));
      put(pak, PLAYERS + "common/helmet.png", image("png", 0x406040));
      put(pak, PLAYERS + "common/helmet_skin.skin", text("helmet,models/players/temperate/common/body.jpg"));
      put(pak, PLAYERS + "common/backpack.md3", md3(1, new String[0], "pack", 6f, 0f));
      put(pak, PLAYERS + "common/backpack.skin", text("pack,models/players/hud/head_allied.tga"));
      // The shader name is the helmet model's path without its extension, and its one stage sets a
      // blendfunc.
      put(pak, "scripts/models.shader", text(
          "models/players/temperate/common/helmet",
          "{",
          "  cull none",
          "  {",
          "    map models/players/temperate/common/helmet.png",
          "    blendfunc blend",
          "  }",
          "}"));
    } finally {
      // Closing writes the zip's central directory, without which the archive could not be read
      // back.
      pak.close();
    }

    file(dir, "characters/temperate/allied/cvops.char", text("// all paths by default"));
    file(dir, "characters/temperate/axis/medic.char", text(
        "mesh \"models/players/temperate/common/body.mdm\"",
        "hudheadskin \"models/players/hud/axis_doc.skin\""));
    file(dir, "models/players/hud/allied_cvops.skin", text(
        "tag_mouth,", "h_head,\"models/players/hud/head_allied.tga\""));
    file(dir, "models/players/hud/head_allied.tga", tga(0xc03030));
    file(dir, "models/players/hud/axis_doc.skin", text("h_head,models/players/hud/head_axis.jpg"));
    file(dir, "models/players/hud/head_axis.jpg", image("jpg", 0x3030c0));
    file(dir, PLAYERS + "allied/cvops/body.mdm", mdm());
    file(dir, PLAYERS + "allied/cvops/body.png", image("png", 0x30c030));
    // md3_back gives a bare backpack.md3, and the folder holds one loose in allied/cvops and
    // another in the archive's common folder.
    file(dir, PLAYERS + "allied/cvops/body_cvops.skin", text(
        "tag_head,",
        "body,\"models/players/temperate/allied/cvops/body.png\"",
        "md3_hat,\"models/players/temperate/common/helmet.md3\"",
        "md3_back,\"backpack.md3\""));
    file(dir, PLAYERS + "allied/cvops/backpack.md3", md3(1, new String[0], "pack", 6f, 0f));
    file(dir, PLAYERS + "allied/backpack_cvops.skin", text("pack,models/players/temperate/common/body.jpg"));
    file(dir, PLAYERS + "common/helmet_cvops.skin", text("helmet,models/players/temperate/common/helmet.tga"));
    file(dir, PLAYERS + "axis/medic/body_medic.skin", text(
        "body,models/players/temperate/common/body.jpg",
        "md3_hat,\"models/players/temperate/common/helmet.md3\"",
        "md3_back,\"models/players/temperate/common/backpack.md3\""));
    return dir;
  }

  /**
   * Joins the lines with newlines and adds one more at the end, one byte per character: text("a",
   * "b") gives the four bytes a, newline, b, newline.
   */
  public static byte[] text(String... lines) {
    return (String.join("\n", lines) + "\n").getBytes(StandardCharsets.ISO_8859_1);
  }

  public static void file(File dir, String path, byte[] data) throws IOException {
    File f = new File(dir, path);
    f.getParentFile().mkdirs();
    OutputStream out = new FileOutputStream(f);
    try {
      out.write(data);
    } finally {
      out.close();
    }
  }

  public static void put(ZipOutputStream zip, String path, byte[] data) throws IOException {
    zip.putNextEntry(new ZipEntry(path));
    zip.write(data);
    zip.closeEntry();
  }

  /**
   * Little-endian heap buffer; b.array() later returns its whole backing array, which the writers
   * fill to the last byte.
   */
  private static ByteBuffer buffer(int size) {
    return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
  }

  /**
   * Writes exactly length bytes, zero-padded after the text. A longer text makes arraycopy throw,
   * and one of exactly length bytes keeps no terminating zero.
   */
  private static void string(ByteBuffer b, String s, int length) {
    byte[] bytes = new byte[length];
    byte[] src = s.getBytes(StandardCharsets.ISO_8859_1);
    System.arraycopy(src, 0, bytes, 0, src.length);
    b.put(bytes);
  }

  private static void floats(ByteBuffer b, float... values) {
    for (float v : values) {
      b.putFloat(v);
    }
  }

  /**
   * An MD3 model: per frame an origin and the given tags, one mesh (a square of half size
   * 'half' at height z, growing a little with each frame) whose shader names the mesh itself.
   * The mesh keeps its vertices before its texture coordinates.
   */
  public static byte[] md3(int frames, String[] tags, String mesh, float half, float z) {
    // The header is a magic number, a version, a 64-byte name, flags, four counts and four
    // offsets, 108 bytes in all.
    int frameOffset = 108;
    // Each frame is ten floats plus a 16-byte name, 56 bytes.
    int tagOffset = frameOffset + frames * 56;
    // Each tag is a 64-byte name plus twelve floats, 112 bytes, repeated for every frame.
    int meshOffset = tagOffset + frames * tags.length * 112;
    // The mesh is a 108-byte header, two triangles of three ints (24), a 68-byte shader record,
    // four texture coordinate pairs (32), and per frame four vertices of four shorts (32).
    int meshSize = 108 + 24 + 68 + 32 + frames * 4 * 8;
    ByteBuffer b = buffer(meshOffset + meshSize);
    string(b, "IDP3", 4);
    b.putInt(15);
    string(b, mesh + ".md3", 64);
    b.putInt(0);
    b.putInt(frames).putInt(tags.length).putInt(1).putInt(0);
    b.putInt(frameOffset).putInt(tagOffset).putInt(meshOffset).putInt(meshOffset + meshSize);
    for (int f = 0; f < frames; f++) {
      floats(b, 0, -half, z - half, 0, half, z + half, 0, 0, 0, half);
      string(b, "frame" + f, 16);
    }
    for (int f = 0; f < frames; f++) {
      for (int t = 0; t < tags.length; t++) {
        string(b, tags[t], 64);
        // Each tag sits at height 4 + f with unrotated axes, so it climbs one unit per frame.
        floats(b, 0, 0, 4 + f, 1, 0, 0, 0, 1, 0, 0, 0, 1);
      }
    }
    string(b, "IDP3", 4);
    string(b, mesh, 64);
    b.putInt(0);
    b.putInt(frames).putInt(1).putInt(4).putInt(2);
    // Triangles at 108 and the shader at 132 follow the mesh header; vertices start at 200, and
    // the texture coordinates come after every frame of vertices.
    b.putInt(108).putInt(132).putInt(200 + frames * 32).putInt(200).putInt(meshSize);
    b.putInt(0).putInt(1).putInt(2).putInt(0).putInt(2).putInt(3);
    string(b, mesh, 64);
    b.putInt(0);
    for (int f = 0; f < frames; f++) {
      // The shorts hold positions times 64. For half 8 at frame 1, s is 8.25 * 64 = 528, so the
      // corners sit 528 either side of z * 64.
      float s = (half + f * 0.25f) * 64;
      short[][] corners = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
      for (short[] c : corners) {
        b.putShort((short) 0).putShort((short) (c[0] * s)).putShort((short) (z * 64 + c[1] * s));
        b.putShort((short) 0);
      }
    }
    floats(b, 0, 0, 1, 0, 1, 1, 0, 1);
    return b.array();
  }

  /**
   * An MDM body: one mesh "body", a square from the root bone to the last bone, and the tags
   * tag_head (on the last bone) and tag_back (on the root).
   */
  public static byte[] mdm() {
    int meshOffset = 100;
    // A 176-byte mesh header, four 44-byte vertices, two 12-byte triangles and three ints: 388
    // bytes, so the tags start at 488.
    int meshSize = 176 + 4 * 44 + 2 * 12 + 3 * 4;
    int tagOffset = meshOffset + meshSize;
    ByteBuffer b = buffer(tagOffset + 2 * 128);
    string(b, "MDMW", 4);
    b.putInt(3);
    string(b, "body", 64);
    floats(b, 40, 0);
    b.putInt(1).putInt(meshOffset).putInt(2).putInt(tagOffset).putInt(tagOffset + 2 * 128);
    b.putInt(9);
    string(b, "body", 64);
    string(b, "", 64);
    b.putInt(0).putInt(0).putInt(0);
    b.putInt(4).putInt(176).putInt(2).putInt(176 + 4 * 44);
    b.putInt(0).putInt(3).putInt(176 + 4 * 44 + 24).putInt(meshSize);
    // Corners 0 and 1 hang on bone 0 and corners 2 and 3 on bone 2, an index the MDX written with
    // three bones must hold.
    int[] bones = {0, 0, 2, 2};
    float[] xs = {-10, 10, 10, -10};
    for (int i = 0; i < 4; i++) {
      floats(b, xs[i], 0, 0, i == 1 || i == 2 ? 1 : 0, i < 2 ? 1 : 0);
      b.putInt(1);
      b.putInt(bones[i]);
      floats(b, 1, 0, xs[i], 0);
    }
    b.putInt(0).putInt(1).putInt(2).putInt(0).putInt(2).putInt(3);
    b.putInt(0).putInt(1).putInt(2);
    String[] names = {"tag_head", "tag_back"};
    int[] parents = {2, 0};
    for (int t = 0; t < 2; t++) {
      string(b, names[t], 64);
      floats(b, 1, 0, 0, 0, 1, 0, 0, 0, 1);
      b.putInt(parents[t]);
      // Offsets from the parent bone: tag_head sits at (0, 0, 4) and tag_back at (-4, 0, 12).
      floats(b, t == 0 ? 0 : -4, 0, t == 0 ? 4 : 12);
      b.putInt(0).putInt(128).putInt(128);
    }
    return b.array();
  }

  /**
   * An MDX animation: a chain of bones standing up from the root (each 10 units long but the
   * root), turning about the vertical axis from frame to frame.
   */
  public static byte[] mdx(int bones, int frames) {
    // A frame is thirteen floats (52 bytes) plus six shorts per bone. For three bones and ten
    // frames, frames are 88 bytes, bones start at 976, and the file is 1216 bytes.
    int frameSize = 52 + 12 * bones;
    int offsetBones = 96 + frames * frameSize;
    ByteBuffer b = buffer(offsetBones + bones * 80);
    string(b, "MDXW", 4);
    b.putInt(2);
    string(b, "body", 64);
    b.putInt(frames).putInt(bones).putInt(96).putInt(offsetBones).putInt(0);
    b.putInt(offsetBones + bones * 80);
    for (int f = 0; f < frames; f++) {
      floats(b, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0);
      floats(b, 0, 0, 0);
      for (int i = 0; i < bones; i++) {
        // Only the second short varies, by 500 per frame, reaching 4500 at frame 9. From frame 66
        // on, the product leaves the short range and the cast wraps.
        b.putShort((short) 0).putShort((short) (f * 500)).putShort((short) 0);
        b.putShort((short) 0).putShort((short) -16384).putShort((short) 0);
      }
    }
    for (int i = 0; i < bones; i++) {
      string(b, "bone" + i, 64);
      // Parent i - 1 chains each bone to the one before it, and the root gets -1.
      b.putInt(i - 1);
      floats(b, 0, i == 0 ? 0 : 10);
      b.putInt(0);
    }
    return b.array();
  }

  /**
   * An uncompressed 32-bit TGA, rows from the top, one colour.
   */
  public static byte[] tga(int rgb) {
    ByteBuffer b = buffer(18 + 8 * 8 * 4);
    b.put((byte) 0).put((byte) 0).put((byte) 2);
    b.put(new byte[5]);
    b.putShort((short) 0).putShort((short) 0).putShort((short) 8).putShort((short) 8);
    // 32 bits per pixel; descriptor 0x28 sets 8 alpha bits and the top-left origin bit.
    b.put((byte) 32).put((byte) 0x28);
    for (int i = 0; i < 64; i++) {
      // Pixels are stored blue, green, red, alpha, so the low byte of 0xRRGGBB goes first.
      b.put((byte) rgb).put((byte) (rgb >> 8)).put((byte) (rgb >> 16)).put((byte) 0xff);
    }
    return b.array();
  }

  public static byte[] image(String format, int rgb) throws IOException {
    BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
    for (int y = 0; y < 8; y++) {
      for (int x = 0; x < 8; x++) {
        img.setRGB(x, y, rgb);
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // ImageIO.write returns false and writes nothing when no writer handles the format, which
    // would leave the array empty.
    ImageIO.write(img, format, out);
    return out.toByteArray();
  }
}
