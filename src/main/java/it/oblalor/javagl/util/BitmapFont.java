package it.oblalor.javagl.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import org.lwjgl.LWJGLException;
import org.lwjgl.opengl.GL11;

import it.oblalor.util.IoUtils;
import it.oblalor.util.ResourceIndex;

/**
 * A very simple Bitmap-font.
 */
public final class BitmapFont {
 
  /**
   * Indexed by character code; only codes 0 to 255 can hold a glyph.
   */
  private GlyphInfo[] glyphs = new GlyphInfo[0x100];
  private int textureId;

  /**
   * Loads the font definition and the font texture for the given size.
   */
  public BitmapFont(final int fontSize) throws LWJGLException {
    File tempFile = null;
    FileInputStream fin = null;
    try {
      tempFile = ResourceIndex.extractResource(
          "sys/font/" + fontSize + "/font.fnt");
      if (!tempFile.exists()) {
        throw new IOException("no font definition found for size " + fontSize);
      }
      fin = new FileInputStream(tempFile);

      String line = null;
      BufferedReader reader = new BufferedReader(new InputStreamReader(fin));
      while ((line = reader.readLine()) != null) {
        if (line.startsWith("char ")) {
          // read in the glyph info
          int index = 0;
          // The id is looked up first so that the glyph lands at its slot; with no id= it defaults
          // to 0.
          String[] tokens = line.split("\\s+");
          for (int i = 0; i < tokens.length; i++) {
            if (tokens[i].startsWith("id=")) {
              index = Integer.parseInt(tokens[i].substring(3));
              break;
            }
          }

          // Ids outside 0 to 255 are dropped; a repeated id overwrites the earlier glyph.
          if (index >= 0 && index < 0x100) {
            this.glyphs[index] = new GlyphInfo(tokens);
          }
        }
      }

      // bind to the font-map
      this.textureId = TextureLoader.loadTexture(
          "sys/font/" + fontSize + "/font.png");
    } catch (IOException ioe) {
      // Missing or unreadable files are reported as one LWJGLException, with the IOException as
      // its cause.
      throw new LWJGLException("can't load Bitmap Font: " + ioe.getMessage(), ioe);
    } finally {
      IoUtils.closeQuietly(fin);
      ResourceIndex.deleteTempFile(tempFile);
    }
  }

  /**
   * Draws the given string at the specified location using this BitmapFont.
   */
  public final void drawString(final int x, final int y, final String str) {
    drawStringColored(x, y, str, 1, 1, 1, 1);
  }

  private void drawStringColored(final int x, final int y, final String str,
      final float red, final float green, final float blue,
      final float alpha) {
    // enable the bitmap texture and set the color
    GL11.glEnable(GL11.GL_TEXTURE_2D);
    GL11.glBindTexture(GL11.GL_TEXTURE_2D, this.textureId);
    GL11.glColor4f(red, green, blue, alpha);

    // iterate over the string characters and render
    GL11.glBegin(GL11.GL_QUADS);
    int charOffsetX = x;
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      // Characters with no glyph are skipped and take no space, which matches getStringWidth.
      if (c < 0 || c >= this.glyphs.length) {
        continue;
      }

      GlyphInfo glyph = this.glyphs[c];
      if (glyph == null) {
        continue;
      }
      // offset the char position from the top
      final int glyphX = charOffsetX + glyph.xOffset;
      // yOffset is added downward from y, so y is the top of the line.
      final int glyphY = y + glyph.yOffset;

      // draw the quad for the current character
      GL11.glTexCoord2f(glyph.u, glyph.v + glyph.vHeight);
      GL11.glVertex3f(glyphX, glyphY + glyph.height, 0);

      GL11.glTexCoord2f(glyph.u + glyph.uWidth, glyph.v + glyph.vHeight);
      GL11.glVertex3f(glyphX + glyph.width, glyphY + glyph.height, 0);

      GL11.glTexCoord2f(glyph.u + glyph.uWidth, glyph.v);
      GL11.glVertex3f(glyphX + glyph.width, glyphY, 0);

      GL11.glTexCoord2f(glyph.u, glyph.v);
      GL11.glVertex3f(glyphX, glyphY, 0);

      // One extra pixel of spacing follows each glyph.
      charOffsetX += glyph.xAdvance + 1;
    }
    GL11.glEnd();

    GL11.glDisable(GL11.GL_TEXTURE_2D);
  }

  /**
   * Returns the width in pixels that str would use if rendered at the
   * size of this font.
   */
  public final int getStringWidth(final String str) {
    int x = 0;
    for (int i = 0; i < str.length(); i++) {
      char c = str.charAt(i);
      if (c < 0 || c >= this.glyphs.length) {
        continue;
      }

      GlyphInfo glyph = this.glyphs[c];
      if (glyph == null) {
        continue;
      }
      x += glyph.xAdvance + 1;
    }

    // The trailing extra pixel after the last glyph is removed: advances 5 and 7 give 6+8-1 = 13.
    return (x > 0 ? x - 1 : x);
  }

}
