package it.oblalor.javagl.awt;

/**
 * This is the interface the application has to implement so
 * we can pass along errors.
 */
public interface ErrorHandler {

  /**
   * Shutdown with a notice message.
   * 
   * @param message the message, or null.
   * @param exception the exception, or null.
   */
  public void exitWithMessage(String message, Throwable exception);

  /**
   * Handle the error before shutting down.
   * 
   * @param exception the exception, or null.
   */
  public void exitWithError(Throwable exception);
  
  /**
   * Shutdown.
   */
  public void shutdown();
  
  /**
   * Startup.
   */
  public void startup();
}
