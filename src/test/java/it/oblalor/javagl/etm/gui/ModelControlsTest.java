/*
 * Drives the Model tab's controls on one window, opened once for the class on a generated game
 * folder, and checks their effect on the loaded CharacterModel. It covers the body and head
 * animation boxes, the speed sliders, the visibility checkboxes, the skeleton overlay and mouse
 * drags on the canvas. Every widget change is made on the event thread through Gui.edt, and
 * widgets and canvas fields are read by name through Probe.field. All tests share the window and
 * model, so tests that change a slider or checkbox set it back in a finally block.
 */
package it.oblalor.javagl.etm.gui;

import static it.oblalor.javagl.etm.gui.Gui.edt;
import static it.oblalor.util.Probe.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Cursor;
import java.awt.EventQueue;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JSlider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import it.oblalor.javagl.awt.SceneCanvas;
import it.oblalor.javagl.model.idsoftware.et.CharacterModel;
import it.oblalor.javagl.scene.SceneGroup;
import it.oblalor.javagl.scene.model.Model;
import it.oblalor.util.GameFolder;

public class ModelControlsTest {

  @ClassRule
  public static TemporaryFolder tmp = new TemporaryFolder();

  private static MainGui gui;
  private static EtmDisplay canvas;
  private static CharacterModel model;

  @BeforeClass
  public static void start() throws Exception {
    gui = Gui.start(GameFolder.write(tmp.newFolder("etmain")).getPath());
    canvas = field(gui, "gameCanvas");
    model = canvas.getModel();
  }

  /**
   * The body is the model of the first child group, and the head is the head node's model; frames
   * are sampled from these.
   */
  private static Model body() {
    return ((SceneGroup) model.getChild(0)).getModel();
  }

  private static Model head() {
    return model.getHead().getModel();
  }

  @SuppressWarnings("unchecked")
  private static void select(String box, String entry) throws Exception {
    JComboBox<String> combo = field(gui, box);
    // invokeAndWait returns only after the combo's listeners have run, so the new animation is set
    // before the next frame read.
    edt(() -> combo.setSelectedItem(entry));
  }

  private static void slide(String slider, int value) throws Exception {
    JSlider s = field(gui, slider);
    edt(() -> s.setValue(value));
  }

  @Test
  public void bodyAnimationPlaysThatSequence() throws Exception {
    select("bodyAnimBox", "alert_run_2h");
    float first = body().getFrame();
    Thread.sleep(400);
    float later = body().getFrame();
    // alert_run_2h: frames 5 to 9, looping over the last 2
    assertTrue(first >= 5 && first < 10);
    assertTrue(later >= 5 && later < 10);
    // A delta of 0 means any difference fails the equality, so the frame must have moved during
    // the 400 ms.
    assertNotEquals(first, later, 0f);

    // one the body's table lacks: the first frame, drawn on
    List<Throwable> errors = new Vector<Throwable>();
    // The default handler also catches errors thrown on the drawing thread. An empty list
    // therefore shows that nazi_salute was drawn without an exception.
    Thread.setDefaultUncaughtExceptionHandler((thread, error) -> errors.add(error));
    select("bodyAnimBox", "nazi_salute");
    Thread.sleep(300);
    assertEquals(0f, body().getFrame(), 0f);
    assertEquals("[]", errors.toString());
  }

  /**
   * At speed 0 the part's frame holds; the label follows the slider.
   */
  private static void assertHeldAtSpeedZero(String part, Supplier<Model> animation) throws Exception {
    slide(part + "SpeedSlider", 0);
    try {
      assertEquals("Speed: 0 %", ((JLabel) field(gui, part + "SpeedLabel")).getText());
      // The first sleep lets at least one frame pass after the slider change. The frame read then
      // must still be the same 300 ms later.
      Thread.sleep(100);
      float held = animation.get().getFrame();
      Thread.sleep(300);
      assertEquals(held, animation.get().getFrame(), 0f);
    } finally {
      // The slider goes back to 100 so that later tests on the shared window animate at normal
      // speed.
      slide(part + "SpeedSlider", 100);
    }
  }

  @Test
  public void bodySpeedZeroHoldsTheFrame() throws Exception {
    select("bodyAnimBox", "relaxed_idle_no");
    assertHeldAtSpeedZero("body", ModelControlsTest::body);
  }

  /**
   * Until the canvas has measured its frame rate it draws with 0: the animations hold.
   */
  @Test
  public void animationsHoldWhileTheFrameRateIsZero() throws Exception {
    select("bodyAnimBox", "alert_run_2h");
    select("headAnimBox", "hd_pain2");
    // fps is a private field of SceneCanvas, so it is set by reflection on the event thread, right
    // before the paint it must affect.
    Field fps = SceneCanvas.class.getDeclaredField("fps");
    fps.setAccessible(true);
    float[] frames = new float[4];
    CountDownLatch drawn = new CountDownLatch(1);
    EventQueue.invokeLater(() -> {
      try {
        fps.setFloat(canvas, 0f);
        frames[0] = body().getFrame();
        frames[1] = head().getFrame();
        // Both reads and the paint happen in one event-thread job, so no other frame can be drawn
        // between the before and after samples.
        canvas.paint(canvas.getGraphics());
        frames[2] = body().getFrame();
        frames[3] = head().getFrame();
        drawn.countDown();
      } catch (IllegalAccessException e) {
        throw new AssertionError(e);
      }
    });
    // An exception inside the job never counts the latch down, so a failure there shows up as this
    // timeout.
    assertTrue("the frame ends", drawn.await(5, TimeUnit.SECONDS));
    assertEquals(frames[0], frames[2], 0f);
    assertEquals(frames[1], frames[3], 0f);
  }

  @Test
  public void headAnimationPlaysThatAnimation() throws Exception {
    select("headAnimBox", "hd_pain2");
    float first = head().getFrame();
    Thread.sleep(400);
    float later = head().getFrame();
    // hd_pain 2: frames 6 and 7
    assertTrue(first >= 6 && first < 8);
    assertTrue(later >= 6 && later < 8);
    assertNotEquals(first, later, 0f);
  }

  @Test
  public void headSpeedZeroHoldsTheFrame() throws Exception {
    select("headAnimBox", "hd_idle4");
    assertHeldAtSpeedZero("head", ModelControlsTest::head);
  }

  @Test
  public void checkBoxesHideAndShowTheParts() throws Exception {
    JCheckBox headCheck = field(gui, "headCheck");
    JCheckBox helmetCheck = field(gui, "helmetCheck");
    JCheckBox backpackCheck = field(gui, "backpackCheck");
    // The hat and the back item are the first children of the mouth and back tags; the checkboxes
    // toggle their visibility.
    SceneGroup hat = (SceneGroup) model.getMouthTag().getChild(0);
    SceneGroup pack = (SceneGroup) model.getBackTag().getChild(0);

    // Each doClick toggles its box. The first three clicks hide the parts one at a time, and the
    // last three show them again.
    edt(() -> helmetCheck.doClick());
    assertFalse(hat.isVisible());
    assertTrue(model.getHead().isVisible());
    edt(() -> backpackCheck.doClick());
    assertFalse(pack.isVisible());
    edt(() -> headCheck.doClick());
    assertFalse(model.getHead().isVisible());

    edt(() -> helmetCheck.doClick());
    // the head alone stays hidden
    assertTrue(hat.isVisible());
    assertFalse(model.getHead().isVisible());
    edt(() -> backpackCheck.doClick());
    edt(() -> headCheck.doClick());
    assertTrue(pack.isVisible());
    assertTrue(model.getHead().isVisible());
  }

  private static int lightPixels() throws Exception {
    BufferedImage shot = Gui.capture(gui);
    int light = 0;
    for (int y = 0; y < shot.getHeight(); y++) {
      for (int x = 0; x < shot.getWidth(); x++) {
        int rgb = shot.getRGB(x, y);
        // A pixel counts as light when red and green are above 180 and blue is above 220. More
        // than 10 extra such pixels with the skeleton on counts as the bone lines being drawn.
        light += ((rgb >> 16) & 0xff) > 180 && ((rgb >> 8) & 0xff) > 180 && (rgb & 0xff) > 220 ? 1 : 0;
      }
    }
    return light;
  }

  @Test
  public void skeletonDrawsTheBoneLines() throws Exception {
    JCheckBox skeletonCheck = field(gui, "skeletonCheck");
    int without = lightPixels();
    edt(() -> skeletonCheck.doClick());
    try {
      assertTrue(gui.isSkeleton());
      assertTrue(lightPixels() > without + 10);
    } finally {
      edt(() -> skeletonCheck.doClick());
    }
  }

  /**
   * Dispatches a press at (100, 100), a drag to (100 + dx, 100 + dy) and a release, all in one
   * event-thread job. The cursor must change while the button is held and return to the default
   * after release.
   */
  private static void drag(int button, int mask, int dx, int dy) throws Exception {
    long when = System.currentTimeMillis();
    edt(() -> {
      canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_PRESSED, when, mask, 100, 100, 1, false, button));
      assertNotEquals(Cursor.DEFAULT_CURSOR, canvas.getCursor().getType());
      canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_DRAGGED, when, mask, 100 + dx, 100 + dy, 1, false, 0));
      canvas.dispatchEvent(new MouseEvent(canvas, MouseEvent.MOUSE_RELEASED, when, 0, 100 + dx, 100 + dy, 1, false, button));
      assertEquals(Cursor.DEFAULT_CURSOR, canvas.getCursor().getType());
    });
  }

  @Test
  public void mouseDragsRotateZoomAndMoveTheView() throws Exception {
    // The asserted values fit half a degree per pixel: 20 pixels across gives yaw 10, and -10
    // gives pitch 355, which is -5 wrapped into the 0 to 360 range.
    drag(MouseEvent.BUTTON1, InputEvent.BUTTON1_DOWN_MASK, 20, -10);
    assertEquals(10f, (Float) field(canvas, "yaw"), 0.001f);
    assertEquals(355f, (Float) field(canvas, "pitch"), 0.001f);
    // A middle drag 10 pixels down must give zoom -2, and a right drag 10 pixels across must give
    // panX 2.
    drag(MouseEvent.BUTTON2, InputEvent.BUTTON2_DOWN_MASK, 0, 10);
    assertEquals(-2f, (Float) field(canvas, "zoom"), 0.001f);
    drag(MouseEvent.BUTTON3, InputEvent.BUTTON3_DOWN_MASK, 10, 0);
    assertEquals(2f, (Float) field(canvas, "panX"), 0.001f);
  }
}
