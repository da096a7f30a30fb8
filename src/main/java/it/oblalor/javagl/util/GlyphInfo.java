/*
 * Parses the tokens of one "char" line of a bitmap font definition into the glyph metrics
 * BitmapFont reads when drawing and measuring strings. Pixel positions and sizes are divided by
 * 256 to give texture coordinates, which fits a font texture 256 pixels on each side.
 */
package it.oblalor.javagl.util;

import org.lwjgl.LWJGLException;

/**
 * Metainformation about a font-glyph.
 */
public final class GlyphInfo {
  // glyph info
  protected float u, v, uWidth, vHeight;
  protected int width, height;
  protected int xOffset, yOffset, xAdvance;

  public GlyphInfo(final String[] params) throws LWJGLException {

    for (int i = 0; i < params.length; i++) {
      // "x=" and "y=" cannot match "xoffset=" or "yoffset=", since their second character differs;
      // keys that are absent leave the field at zero.
      if (params[i].startsWith("x=")) {
        u = Integer.parseInt(params[i].substring(2)) / 256f;
      } else if (params[i].startsWith("y=")) {
        v = Integer.parseInt(params[i].substring(2)) / 256f;
      } else if (params[i].startsWith("width=")) {
        width = Integer.parseInt(params[i].substring(6));
        // For example, width=16 gives uWidth 16/256 = 0.0625.
        uWidth = width / 256f;
      } else if (params[i].startsWith("height=")) {
        height = Integer.parseInt(params[i].substring(7));
        vHeight = height / 256f;
      } else if (params[i].startsWith("xoffset=")) {
        xOffset = Integer.parseInt(params[i].substring(8));
      } else if (params[i].startsWith("yoffset=")) {
        yOffset = Integer.parseInt(params[i].substring(8));
      } else if (params[i].startsWith("xadvance=")) {
        xAdvance = Integer.parseInt(params[i].substring(9));
      }
    }
  }

}
