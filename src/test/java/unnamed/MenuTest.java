package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.trantorgames.AK47;
import javax.microedition.lcdui.Canvas;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Menus and windows, driven like a user through GameCanvas's pointer and key methods. The tests
 * share one started game (fresh memory RMS, so a first run) and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {

  static final int LEFT_SOFT = -6;
  static final int RIGHT_SOFT = -7;

  /**
   * Every test calls this, but Host.start launches only once; the game carries over between tests.
   */
  static KybernatorGame game() throws Exception {
    KybernatorGame g = Host.start();
    Host.waitFor(() -> g.gameState == 2, 20000);
    return g;
  }

  static int code(int gameAction) {
    return GameCanvas.getInstance().getKeyCode(gameAction);
  }

  static void waitWindow(int window) throws Exception {
    KybernatorGame g = KybernatorGame.getInstance();
    Host.waitFor(() -> g.gameState == 2 && g.screen.isOpen && g.screen.itemIndex == window, 5000);
  }

  @Test
  public void a_firstRunSoundQuestionThenSoundOptionStopsAndStartsMusic() throws Exception {
    KybernatorGame g = game();
    // the touch flag follows the canvas
    assertEquals(GameCanvas.getInstance().hasPointerEvents(), g.hasPointer);
    assertEquals(1, g.screen.itemIndex);
    // A first run (fresh memory RMS) opens window 1, the sound question.
    Host.tapRow("YES");
    waitWindow(2);
    assertTrue(MidiPlayer.enabled);
    assertEquals(1, g.OPTIONS[0][0]);
    // keys: DOWN to the sound row (play, level, sound), RIGHT cycles the option -> command 17
    Host.key(code(Canvas.DOWN));
    Host.key(code(Canvas.DOWN));
    Host.key(code(Canvas.RIGHT));
    // Commands run in the frame loop, so the option change shows only after a wait.
    Host.waitFor(() -> !MidiPlayer.enabled, 2000);
    assertEquals(0, g.OPTIONS[0][0]);
    Host.tapRow("SOUND");
    Host.waitFor(() -> MidiPlayer.enabled, 2000);
    assertEquals(1, g.OPTIONS[0][0]);
  }

  @Test
  public void b_levelOptionOffersOnlyUnlockedLevels() throws Exception {
    KybernatorGame g = game();
    // Nothing unlocked, so stepping the level either way must stay on level 1.
    g.topUnlockedLevel[0] = 0;
    g.startLevel[0] = 0;
    Host.tapRow("LEVEL");
    // The option changes on a later frame; 200 ms lets it happen.
    Thread.sleep(200);
    assertEquals(0, g.startLevel[0]);
    // backwards from the first level with nothing unlocked stays on level 1 (was -1); reopening
    // the menu puts the key cursor on PLAY, one row above LEVEL while no game is in progress
    Host.tapRow("MORE");
    waitWindow(4);
    Host.tapRow("MAIN MENU");
    waitWindow(2);
    Host.key(code(Canvas.DOWN));
    Host.key(code(Canvas.LEFT));
    Thread.sleep(200);
    assertEquals(0, g.startLevel[0]);
    assertEquals("1", g.currentLines[21].toString());
    // with levels 1-3 unlocked, forwards runs 1, 2, 3 and wraps to 1; backwards from 1 wraps to 3
    g.topUnlockedLevel[0] = 2;
    Host.tapRow("LEVEL");
    Host.tapRow("LEVEL");
    Thread.sleep(200);
    assertEquals(2, g.startLevel[0]);
    Host.tapRow("LEVEL");
    Thread.sleep(200);
    assertEquals(0, g.startLevel[0]);
    Host.key(code(Canvas.LEFT));
    Thread.sleep(200);
    assertEquals(2, g.startLevel[0]);
    assertEquals("3", g.currentLines[21].toString());
    // Reset, so later tests start with only level 1 unlocked.
    g.topUnlockedLevel[0] = 0;
    g.startLevel[0] = 0;
  }

  @Test
  public void c_helpIndexTopicAndNextPage() throws Exception {
    KybernatorGame g = game();
    Host.tapRow("HELP");
    waitWindow(5);
    Host.tapRow("HOW TO PLAY");
    waitWindow(10);
    assertEquals(76, g.WINDOW_DEFS[10][0]);
    // Page 1 of help has a menu row (state 3); the second page has none (state 1).
    assertEquals(3, g.screen.state); // first page: a menu row "next page"
    Host.tapRow("NEXT PAGE");
    Host.waitFor(() -> g.screen.state == 1, 2000); // the second '#W' page, no rows
    assertEquals(10, g.screen.itemIndex);
    // a tap on a plain box runs its action: back to the help index
    Host.tap(400, g.screen.contentY + 10);
    waitWindow(5);
    Host.tapRow("CONTROLS");
    waitWindow(10);
    Host.tapRightSoftKey();
    waitWindow(5);
    Host.tapRow("BACK");
    waitWindow(2);
  }

  @Test
  public void d_aboutShowsJadVersionAndHighScoreTable() throws Exception {
    KybernatorGame g = game();
    Host.tapRow("MORE");
    waitWindow(4);
    Host.tapRow("ABOUT");
    waitWindow(6);
    String version = AK47.getInstance().getAppProperty("MIDlet-Version");
    // The version comes from the JAD's MIDlet-Version property.
    assertTrue(version.matches("\\d+\\.\\d+\\.\\d+"));
    assertTrue(g.currentLines[6].toString().endsWith("VERSION " + version));
    Host.tapRightSoftKey();
    waitWindow(4);
    Host.tapRow("HIGH SCORES");
    waitWindow(7);
    assertTrue(g.currentLines[9].toString().contains("001000\n000500\n000100"));
    Host.tapRightSoftKey();
    waitWindow(4);
    Host.tapRow("MAIN MENU");
    waitWindow(2);
  }

  /** From a running level: pause key, QUIT, YES -> the main menu. */
  static void quitLevelToMenu() throws Exception {
    KybernatorGame g = KybernatorGame.getInstance();
    Host.waitFor(() -> g.gameState == 4 && !g.screen.isOpen, 5000);
    Host.key(RIGHT_SOFT);
    Host.waitFor(() -> g.screen.isOpen && g.screen.itemIndex == 12, 3000);
    Host.tapRow("QUIT");
    Host.waitFor(() -> g.screen.itemIndex == 13, 3000);
    Host.tapRow("YES");
    waitWindow(2);
  }

  static void startLoadedLevel() throws Exception {
    KybernatorGame g = KybernatorGame.getInstance();
    // gameState 3 is the loading screen; the soft key starts only once loadPhase is 0.
    Host.waitFor(() -> g.gameState == 3 && g.loadPhase == 0, 20000);
    Host.tapRightSoftKey();
  }

  @Test
  public void e_playContinueAndGameInProgressQuestion() throws Exception {
    KybernatorGame g = game();
    Host.tapRow("PLAY");
    startLoadedLevel();
    quitLevelToMenu();
    Host.tapRow("CONTINUE"); // shown now: back into the level in memory
    quitLevelToMenu();
    Host.tapRow("PLAY");
    // With a level in memory, PLAY asks first (window 11) instead of starting over.
    waitWindow(11);
    Host.tapRow("BACK");
    waitWindow(2);
    Host.tapRow("PLAY");
    waitWindow(11);
    Host.tapRow("NEW GAME");
    Host.waitFor(() -> g.gameState == 3, 3000);
    startLoadedLevel();
    quitLevelToMenu();
  }

  @Test
  public void g_exitAsksAboutUnsentScoresThenQuits() throws Exception {
    KybernatorGame g = game();
    // Both set, so EXIT opens the question window 24; cleared below so the second EXIT quits at
    // once.
    g.unsentScoreMask = 1; // one unsent local high score
    g.FLAGS[8] = 1;
    Host.tapRow("MORE");
    waitWindow(4);
    Host.tapRow("EXIT");
    waitWindow(24);
    Host.tapRow("BACK TO THE MENU");
    waitWindow(2);
    assertTrue(g.mainLoopActive);
    g.unsentScoreMask = 0;
    g.FLAGS[8] = 0;
    Host.tapRow("MORE");
    waitWindow(4);
    Host.tapRow("EXIT");
    // A quit ends the main loop; no test may follow this one in the class.
    Host.waitFor(() -> !g.mainLoopActive, 3000);
    assertFalse(g.mainLoopActive);
  }
}
