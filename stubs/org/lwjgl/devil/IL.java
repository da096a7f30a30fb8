/*
 * Stand-in for the DevIL image binding (org.lwjgl.devil.IL) of older LWJGL releases, which no
 * package registry serves. Only the members this project calls are here; images are decoded for
 * real through javax.imageio (TGA through the TwelveMonkeys plug-in) and handed out as RGBA bytes.
 */
package org.lwjgl.devil;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.lwjgl.BufferUtils;

public final class IL {

  public static final int IL_TYPE_UNKNOWN = 0x0000;
  public static final int IL_RGBA = 0x1908;
  public static final int IL_ORIGIN_SET = 0x0600;
  public static final int IL_ORIGIN_LOWER_LEFT = 0x0601;
  public static final int IL_ORIGIN_UPPER_LEFT = 0x0602;
  public static final int IL_VERSION_NUM = 0x0DE2;
  public static final int IL_IMAGE_WIDTH = 0x0DE4;
  public static final int IL_IMAGE_HEIGHT = 0x0DE5;
  public static final int IL_VENDOR = 0x1F00;

  // decoded images by name: {width, height} and RGBA rows
  private static final Map<Integer, int[]> sizes = new HashMap<Integer, int[]>();
  private static final Map<Integer, byte[]> pixels = new HashMap<Integer, byte[]>();
  private static int nextName = 1;
  private static int bound = 0;
  private static int origin = IL_ORIGIN_LOWER_LEFT;
  private static boolean originSet = false;

  private IL() {
  }

  public static void create() {
    ImageIO.scanForPlugins();
  }

  public static void ilOriginFunc(int mode) {
    origin = mode;
  }

  public static void ilEnable(int mode) {
    if (mode == IL_ORIGIN_SET) {
      originSet = true;
    }
  }

  public static String ilGetString(int name) {
    if (name == IL_VENDOR) {
      return "javax.imageio stand-in";
    }
    if (name == IL_VERSION_NUM) {
      return "1";
    }
    return String.join(" ", ImageIO.getReaderFileSuffixes());
  }

  public static synchronized void ilGenImages(IntBuffer names) {
    for (int i = names.position(); i < names.limit(); i++) {
      names.put(i, nextName++);
    }
  }

  public static synchronized void ilBindImage(int name) {
    bound = name;
  }

  public static synchronized void ilDeleteImages(IntBuffer names) {
    for (int i = names.position(); i < names.limit(); i++) {
      sizes.remove(names.get(i));
      pixels.remove(names.get(i));
    }
  }

  /**
   * Decodes the stream into the bound image; false when no reader knows the format.
   */
  public static synchronized boolean ilLoadFromStream(InputStream stream, int type)
      throws IOException {
    BufferedImage image = ImageIO.read(stream);
    if (image == null) {
      return false;
    }
    int width = image.getWidth();
    int height = image.getHeight();
    byte[] rgba = new byte[width * height * 4];
    boolean flip = originSet && origin == IL_ORIGIN_LOWER_LEFT;
    for (int y = 0; y < height; y++) {
      int row = flip ? height - 1 - y : y;
      for (int x = 0; x < width; x++) {
        int argb = image.getRGB(x, y);
        int i = (row * width + x) * 4;
        rgba[i] = (byte) (argb >> 16);
        rgba[i + 1] = (byte) (argb >> 8);
        rgba[i + 2] = (byte) argb;
        rgba[i + 3] = (byte) (argb >>> 24);
      }
    }
    sizes.put(bound, new int[] {width, height});
    pixels.put(bound, rgba);
    return true;
  }

  /**
   * Images are held as RGBA bytes already, so only that format is offered.
   */
  public static boolean ilConvertImage(int format, int type) {
    return format == IL_RGBA;
  }

  public static synchronized int ilGetInteger(int mode) {
    int[] size = sizes.get(bound);
    if (size == null) {
      return 0;
    }
    if (mode == IL_IMAGE_WIDTH) {
      return size[0];
    }
    if (mode == IL_IMAGE_HEIGHT) {
      return size[1];
    }
    return 0;
  }

  public static synchronized ByteBuffer ilGetData() {
    byte[] rgba = pixels.get(bound);
    ByteBuffer data = BufferUtils.createByteBuffer(rgba.length);
    data.put(rgba).flip();
    return data;
  }

  /**
   * Copies a block of the bound image as RGBA rows into data; what lies beyond the image stays
   * untouched, so a zeroed buffer keeps zero padding.
   */
  public static synchronized void ilCopyPixels(int xOff, int yOff, int zOff, int width,
      int height, int depth, int format, int type, ByteBuffer data) {
    int[] size = sizes.get(bound);
    byte[] rgba = pixels.get(bound);
    int rows = Math.min(height, size[1] - yOff);
    int columns = Math.min(width, size[0] - xOff);
    for (int y = 0; y < rows; y++) {
      for (int x = 0; x < columns; x++) {
        int from = ((yOff + y) * size[0] + xOff + x) * 4;
        data.put((y * width + x) * 4, rgba, from, 4);
      }
    }
  }
}
