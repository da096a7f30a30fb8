/*
 * Runs GuiProcess in a separate JVM, with the current class path and a temporary user.home, and
 * checks the status it exits with. run first stores the settings, then starts the child with
 * DISPLAY set and sends its combined output to out.log. It waits up to 60 seconds and returns the
 * exit value. The first test uses the test's own display and expects 0. The second starts an Xvfb
 * with GLX turned off, where no OpenGL canvas can be made, and expects status 1 with the stored
 * antiAlias reset to 0.
 */
package it.oblalor.javagl.etm.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExitTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Runs the program on the given display with antiAlias stored; returns its exit status.
   */
  private int run(String display, String antiAlias) throws Exception {
    Gui.store(tmp.getRoot().getPath(), "", antiAlias);

    ProcessBuilder builder = new ProcessBuilder(
        new File(System.getProperty("java.home"), "bin/java").getPath(), "-Duser.home=" + tmp.getRoot(),
        "-cp", System.getProperty("java.class.path"), GuiProcess.class.getName());
    builder.environment().put("DISPLAY", display);
    builder.redirectErrorStream(true).redirectOutput(new File(tmp.getRoot(), "out.log"));
    Process program = builder.start();
    boolean ended = program.waitFor(60, TimeUnit.SECONDS);
    // destroyForcibly runs whether or not the child ended, so a hung child does not outlive the
    // test. exitValue is read only after ended has been asserted.
    program.destroyForcibly();
    assertTrue("the program ends", ended);
    return program.exitValue();
  }

  @Test
  public void closingTheWindowQuitsWithStatusZero() throws Exception {
    assertEquals(0, run(System.getenv("DISPLAY"), "0"));
  }

  @Test
  public void aCanvasThatCannotBeMadeTurnsMultisamplingOffAndEndsWithOne() throws Exception {
    // a display without GLX refuses every OpenGL canvas
    Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-extension", "GLX",
        "-nolisten", "tcp").redirectError(new File(tmp.getRoot(), "xvfb.log")).start();
    try {
      // With -displayfd 1, Xvfb writes the display number it picked to its standard output; it is
      // read here as a single line.
      String number = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
      assertEquals(1, run(":" + number, "4"));
      assertEquals("0", Gui.config(tmp.getRoot().getPath()).getProperty("antiAlias"));
    } finally {
      xvfb.destroy();
    }
  }
}
