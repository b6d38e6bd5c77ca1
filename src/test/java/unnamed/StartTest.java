package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {

  @Test
  public void frameLoopGoesFromSplashThroughLoadingToTheFirstRunSoundQuestion() throws Exception {
    KybernatorGame game = Host.start();
    // the first state the frame loop runs is the splash (10); the logo alone stays 1.5 s
    assertEquals(10, game.gameState);
    // then loading /res1.dat../res6.dat (1), then the first window (2)
    Host.waitFor(() -> game.gameState == 1, 10000);
    Host.waitFor(() -> game.gameState == 2, 30000);
    assertTrue(GameCanvas.getInstance().isShown());
    // the profile store is fresh (--rms memory): the first window is the sound question
    assertTrue(game.screen.isOpen);
    // Item 1 is the sound question, the first window only on a first run.
    assertEquals(1, game.screen.itemIndex);
  }
}
