package unnamed;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void midletStartsAndFrameLoopLeavesSplash() throws Exception {
    KybernatorGame game = Host.start();
    // state 10 is the splash; the loop moves on to loading (1) and the first window (2)
    Host.waitFor(() -> game.lastKey != 10, 15000);
    assertTrue(GameCanvas.getInstance().isShown());
  }
}
