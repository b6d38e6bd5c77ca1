package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Takes over from the game loop when it ends with a non-zero exitAction. No action number is
 * defined by the game, so every action ends the MIDlet without the profile save of destroyApp.
 */
public class AppLauncher {

  /**
   * Kept only so launch can end it; the action argument is never read.
   */
  private MIDlet midlet;

  public AppLauncher(MIDlet midlet) {
    this.midlet = midlet;
  }

  public void launch(int action) {
    midlet.notifyDestroyed();
  }
}
