package it.oblalor.javagl.awt;

import com.l2fprod.gui.plaf.skin.SkinLookAndFeel;

import java.awt.Component;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.UIManager;

import org.apache.log4j.Logger;

import it.oblalor.util.IoUtils;

/**
 * This is the base application frame.
 */
public abstract class BaseFrame extends JFrame
 implements ErrorHandler, WindowListener {
  
  // logging
  private static Logger logger = IoUtils.getLogger(BaseFrame.class);
  
  /**
   * Initialize the look and feel and register as window listener.
   */
  public BaseFrame() {
    super();
    
    // A failure to load the skin is fatal: exitWithMessage terminates the JVM with status 1.
    try {
      SkinLookAndFeel.setSkin(SkinLookAndFeel.loadThemePack(
       "lib/themepack-amarach.zip"));
      UIManager.setLookAndFeel(new SkinLookAndFeel());
    }
    catch (Exception exception) {
      exitWithMessage("can't set l2fprod L&F", exception);
    }
    
    this.addWindowListener(this);
  }

  /**
   * Recursively change enabled state.
   * 
   * @param panel the panel to change the enabled state of.
   * @param enabled true or false.
   */
  public final void setPanelEnabled(JPanel panel, boolean enabled) {
    // Nested JPanels are toggled on their own recursion level.
    panel.setEnabled(enabled);
    for (int i = 0; i < panel.getComponentCount(); i++) {
      Component c = panel.getComponent(i);
      if (c instanceof JPanel) {
         setPanelEnabled((JPanel)c, enabled);
      }
      else {
         c.setEnabled(enabled);
      }
    }
  }
  
  /**
   * Quit application.
   */
  public final void quit() {
    exitWithMessage(null, null);
  }
  
  /**
   * Shutdown with a notice message.
   * 
   * @param message the message, or null.
   * @param error the error, or null.
   * 
   * @overload: ErrorHandler
   */
  public final void exitWithMessage(String message, Throwable error) {
    // exitWithError runs before the log and the exit, so subclasses can handle the error while the
    // process is still alive; it is called with null on a normal quit.
    exitWithError(error);
    if ((message != null) && (error != null)) {
      logger.error(message, error);
    }
    else if (error != null) {
      logger.error(error);
    }
    else if (message != null) {
      logger.error(message);
    }
    // Exit status is 0 only when neither a message nor an error was given, which is the quit path;
    // any message or error gives 1.
    System.exit ((message == null) && (error == null) ? 0 : 1);
  }
  
  /**
   * 
   * @implementation WindowListener
   */
  public void windowActivated(WindowEvent event) {
    // ignored
  }
  
  /**
   * 
   * @implementation WindowListener
   */
  public void windowClosed(WindowEvent event) {
    // ignored
  }
  
  /**
   * Shutdown on operation system event.
   * 
   * @implementation WindowListener
   */
  public void windowClosing(WindowEvent event) {
    quit();
  }
  
  /**
   * 
   * @implementation WindowListener
   */
  public void windowDeactivated(WindowEvent event) {
    // ignored
  }
  
  /**
   * 
   * @implementation WindowListener
   */
  public void windowDeiconified(WindowEvent event) {
    // ignored
  }
  
  /**
   * 
   * @implementation WindowListener
   */
  public void windowIconified(WindowEvent event) {
    // ignored
  }
  
  /**
   * 
   * @implementation WindowListener
   */
  public void windowOpened(WindowEvent event) {
    // ignored
  }
}
