package it.oblalor.javagl.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.Hashtable;

import org.lwjgl.BufferUtils;
import org.lwjgl.devil.IL;
import org.lwjgl.opengl.GL11;

import it.oblalor.util.IoUtils;
import it.oblalor.util.ResourceIndex;

/**
 * Loads textures via DevIL, trying the known file-extensions in order, and
 * caches the GL texture ids by file name.
 */
public final class TextureLoader {
  /**
   * The order matters: when several files exist under one base name, the first match (tga) wins.
   */
  private static final String[] EXTENSIONS = {"tga", "jpg", "jpeg", "png"};
  private static Hashtable textureCache = new Hashtable();

  public static int loadTexture(
      String name) throws IOException {
    // try the name as given
    if (ResourceIndex.exists(name)) {
      // A name that exists as given is used with its extension kept.
      return loadCachedTexture(name);
    }

    // remove any file-extension if needed
    String baseName = name;
    int idx = name.lastIndexOf('.');
    if (idx > 0) {
      baseName = baseName.substring(0, idx);
    }

    for (int i = 0; i < EXTENSIONS.length; i++) {
      if (ResourceIndex.exists(baseName + "." + EXTENSIONS[i])) {
        return loadCachedTexture(baseName + "." + EXTENSIONS[i]);
      }
    }
    throw new IOException("texture not found: " + name);
  }

  /**
   * Smallest power of two, at least 2, that is >= a: 100 gives 128, 1 gives 2.
   */
  private static int nextPowerOfTwo(int a) {
    int retVal = 2;
    while (retVal < a) {
      retVal <<= 1;
    }
    return retVal;
  }

  private static int loadCachedTexture(String fileName) throws IOException {
    // use cached texture if possible
    Integer id = (Integer) textureCache.get(fileName);
    // Cache hits skip extraction and upload; the key is the resolved file name including its
    // extension.
    if (id != null) {
      return id.intValue();
    }
    FileInputStream fin = null;
    File cacheFile = null;
    try {
      // extract the resource to a temporary file and load it
      cacheFile = ResourceIndex.extractResource(fileName);
      fin = new FileInputStream(cacheFile);

      final int texId = loadTextureFromStream(fin);
      // Only positive ids are cached; a load that throws caches nothing.
      if (texId > 0) {
        textureCache.put(fileName, Integer.valueOf(texId));
      }
      return texId;
    } finally {
      IoUtils.closeQuietly(fin);
      ResourceIndex.deleteTempFile(cacheFile);
    }
  }


  private static int loadTextureFromStream(
      final InputStream fin) throws IOException {
    IntBuffer imageHandlers = BufferUtils.createIntBuffer(1);
    ByteBuffer imageData = null;

    // create an image name/handle
    IL.ilGenImages(imageHandlers);
    int imageName = imageHandlers.get(0);
    IL.ilBindImage(imageName);

    // DevIL detects the format itself; the image handle is bound first, so the data goes into that
    // handle.
    boolean result = IL.ilLoadFromStream(fin, IL.IL_TYPE_UNKNOWN);
    if (!result) {
      IL.ilDeleteImages(imageHandlers);
      IL.ilBindImage(0);
      throw new IOException("unknown image format");
    }

    // convert the data to RGBA
    IL.ilConvertImage(GL11.GL_RGBA, GL11.GL_BYTE);

    // pad the texture dimensions to a power of 2
    int texWidth = IL.ilGetInteger(IL.IL_IMAGE_WIDTH);
    int texHeight = IL.ilGetInteger(IL.IL_IMAGE_HEIGHT);
    int nearestWidth = nextPowerOfTwo(texWidth);
    int nearestHeight = nextPowerOfTwo(texHeight);

    if ((nearestHeight != texWidth) || (nearestHeight != texHeight)) {
      // resize the image
      imageData = BufferUtils.createByteBuffer(
          nearestWidth * nearestHeight * 4);
      // The copy target is the padded size, for example 100x60 becomes a 128x64 buffer with 4
      // bytes per pixel.
      IL.ilCopyPixels(
          0, 0, 0, nearestWidth, nearestHeight, 1, 
          GL11.GL_RGBA, GL11.GL_BYTE, imageData);
    } else {
      // use the normal DevIL data buffer
      imageData = IL.ilGetData();
    }

    // create the texture
    GL11.glGenTextures(imageHandlers);
    // The IntBuffer is reused; its slot is restored to the image handle before ilDeleteImages.
    int resId = imageHandlers.get(0);

    // bind to the new texture
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, resId);

    // specify filtering
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, 
        GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_LINEAR);
    GL11.glTexParameteri(GL11.GL_TEXTURE_2D, 
        GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_LINEAR);

    // send texture to OpenGL
    GL11.glTexImage2D(GL11.GL_TEXTURE_2D, 0, GL11.GL_RGBA,
        nearestWidth, nearestHeight, 0, GL11.GL_RGBA,
        GL11.GL_UNSIGNED_BYTE, imageData);

    // free resources and unbind image
    imageHandlers.put(0, imageName);
    IL.ilDeleteImages(imageHandlers);
    IL.ilBindImage(0);

    // unbind the texture
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, 0x00);
    return resId;
  }
}
