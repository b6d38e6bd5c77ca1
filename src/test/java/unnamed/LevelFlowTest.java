package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Level flow from "play" to the end of the game, driven through GameCanvas's keys. The tests share
 * one started game (fresh memory RMS) and run in name order, each going on from where the last
 * one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelFlowTest {

  /**
   * A raw key code, sent as is rather than through getKeyCode.
   */
  static final int RIGHT_SOFT = -7;

  /**
   * Set by a_ only; every later test depends on the name order running it first.
   */
  static KybernatorGame g;

  static int code(int gameAction) {
    return GameCanvas.getInstance().getKeyCode(gameAction);
  }

  /**
   * The key is released in finally, so a timeout does not leave it held for the next test.
   */
  static void hold(int gameAction, Host.Cond until, long ms) throws Exception {
    GameCanvas.getInstance().keyPressed(code(gameAction));
    try {
      Host.waitFor(until, ms);
    } finally {
      GameCanvas.getInstance().keyReleased(code(gameAction));
    }
  }

  static void waitWindow(int state, int window) throws Exception {
    Host.waitFor(() -> g.gameState == state && g.screen.isOpen && g.screen.itemIndex == window, 8000);
  }

  /** The pre-level window of the level: its area and level name; then the start key once loaded. */
  static void preLevelThenStart(int level) throws Exception {
    waitWindow(3, 8);
    assertEquals(level, g.currentLevel);
    assertEquals(g.currentLines[30 + level / 5] + "\n\n" + g.currentLines[34 + g.levelTypes[level]],
        g.currentLines[10].toString());
    // The start key goes in only once loadPhase is back to 0.
    Host.waitFor(() -> g.loadPhase == 0, 20000);
    Host.key(RIGHT_SOFT); // command 50
    Host.waitFor(() -> g.gameState == 4 && !g.screen.isOpen, 5000);
  }

  /** Energy out, then game over's MAIN MENU row (through the high-score table if the score entered it). */
  static void dieToMenu() throws Exception {
    // One more than the energy left, so energy ends below zero.
    g.hurtPlayer(false, 0, g.playerEnergy + 1);
    Host.waitFor(() -> g.gameState == 2 && g.screen.itemIndex >= 14, 8000);
    // Window 15 opens only when the score enters the table; FIRE moves on to 14.
    if (g.screen.itemIndex == 15) {
      Host.key(code(Canvas.FIRE));
      waitWindow(2, 14);
    }
    Host.key(code(Canvas.DOWN));
    Host.key(code(Canvas.RIGHT));
    // The row leads either straight to window 2 or first to window 7, which FIRE takes through 4
    // back to 2.
    Host.waitFor(() -> g.screen.itemIndex == 2 || g.screen.itemIndex == 7, 3000);
    if (g.screen.itemIndex == 7) {
      Host.key(code(Canvas.FIRE));
      waitWindow(2, 4);
      Host.key(code(Canvas.FIRE));
    }
    waitWindow(2, 2);
  }

  /** Main menu, cursor on PLAY: the level option set to the level, then PLAY. */
  static void newGameAt(int level) throws Exception {
    // 0-based: 19 unlocks all twenty levels, so startLevel may be any of them.
    g.topUnlockedLevel[0] = 19;
    g.startLevel[0] = level;
    Host.key(code(Canvas.RIGHT));
    preLevelThenStart(level);
  }

  @Test
  public void a_newGameLoadsTheLevelAndTheStartKeyPlaysTheAreaMusic() throws Exception {
    g = Host.start();
    Host.waitFor(() -> g.gameState == 2, 20000);
    Host.Track[] track = Host.music();
    Host.key(code(Canvas.RIGHT)); // sound question: YES
    waitWindow(2, 2);
    // Slot 0 is the menu track; slot 1 is area 1's, started by the start key below.
    assertEquals(Player.STARTED, track[0].state);
    Host.key(code(Canvas.RIGHT)); // PLAY
    preLevelThenStart(0);
    assertEquals(0, g.loadedArea); // area 1 file
    assertEquals(0, g.loadedEnemySet); // normal enemy set
    assertEquals(202, g.levelMap[14][42][2]); // level 1 map: the exit
    assertEquals(4, g.pickupCount);
    assertEquals(0, g.currentScore);
    assertEquals(Player.STARTED, track[1].state);
    assertTrue(track[0].state != Player.STARTED);
  }

  @Test
  public void b_playUpdatesEveryFrameAndThePauseKeyHoldsIt() throws Exception {
    int x = g.worldX;
    GameCanvas.getInstance().keyPressed(code(Canvas.RIGHT));
    Thread.sleep(400);
    GameCanvas.getInstance().keyReleased(code(Canvas.RIGHT));
    // At least 3 * 12 = 36 units in 400 ms of RIGHT, so the world moves every frame.
    assertTrue(g.worldX >= x + 3 * 12);
    Host.key(RIGHT_SOFT);
    waitWindow(4, 12);
    int paused = g.worldX;
    GameCanvas.getInstance().keyPressed(code(Canvas.LEFT));
    Thread.sleep(300);
    GameCanvas.getInstance().keyReleased(code(Canvas.LEFT));
    // While the pause window is open, LEFT must not move the player.
    assertEquals(paused, g.worldX);
    Host.key(code(Canvas.RIGHT)); // RESUME
    Host.waitFor(() -> !g.screen.isOpen, 3000);
    hold(Canvas.LEFT, () -> g.worldX < paused, 2000);
  }

  @Test
  public void c_exitWithTheLevelDoneCountsTheBonusThenTheNextLevel() throws Exception {
    // The waits below see kills counted back down to 0 while the bonus is shown.
    g.kills = 1; // one enemy killed on this level, as Enemy.die counts it
    hold(Canvas.RIGHT, () -> g.gameState == 5, 15000); // four chips, then the exit
    assertTrue(g.levelFinished);
    assertEquals(16, g.screen.itemIndex);
    assertEquals(100, g.currentScore);
    Host.waitFor(() -> g.kills == 0, 2000);
    assertEquals(100, g.levelBonus);
    // The bonus is shown zero-padded to six digits: 100 gives "000100".
    assertTrue(g.currentLines[19].toString().endsWith(g.currentLines[18] + "000100"));
    Host.key(code(Canvas.FIRE));
    preLevelThenStart(1);
    assertEquals(1, g.topUnlockedLevel[0]); // level 2 unlocked
    assertEquals(100, g.currentScore);
  }

  @Test
  public void d_energyOutDyingThenGameOverAndRetryRestartsTheLevel() throws Exception {
    g.hurtPlayer(false, 0, g.playerEnergy + 1);
    assertEquals(12, g.playerState);
    assertFalse(g.playerAlive);
    Thread.sleep(1000);
    assertEquals(4, g.gameState); // the 50-frame dying animation
    waitWindow(2, 14); // score 100 does not enter the table {1000, 500, 100}
    assertEquals(0, g.FLAGS[0]);
    assertFalse(g.continueMode);
    Host.key(code(Canvas.FIRE)); // TRY AGAIN
    preLevelThenStart(1);
    assertEquals(0, g.currentScore);
    assertEquals(2500, g.playerEnergy);
    assertEquals(0, g.playerState);
    // The level restarts with the player two tiles in.
    assertEquals(2 * GameData.TILE_SIZE, g.worldX);
  }

  @Test
  public void e_deathWithAQualifyingScoreAsksForTheHighScoreFirst() throws Exception {
    // 700 beats 500 and 100 in {1000, 500, 100}, so it lands second, in highScores[1].
    g.profileStore.addPoints(700);
    g.hurtPlayer(false, 0, g.playerEnergy + 1);
    waitWindow(2, 15);
    assertEquals("700", g.currentLines[104].toString());
    Host.tapRightSoftKey(); // by touch: goes on as FIRE does
    waitWindow(2, 14);
    Host.key(code(Canvas.FIRE)); // TRY AGAIN enters the score
    preLevelThenStart(1);
    assertEquals(700, g.highScores[1]);
    dieToMenu();
  }

  @Test
  public void f_bossDeathFinishesTheLevelAndItsExitGivesTheAreaBonus() throws Exception {
    newGameAt(4);
    Enemy boss = null;
    for (int i = 0; i < g.spawnedEnemyCount; i++) {
      if (g.enemies[i].boss) {
        boss = g.enemies[i];
      }
    }
    assertFalse(g.levelFinished);
    // Health 1, so the first shot that hits kills the boss.
    boss.health = 1;
    hold(Canvas.FIRE, () -> g.levelFinished, 40000);
    assertFalse(boss.active);
    assertEquals(4, g.gameState); // the player must still reach the exit
    int score = g.currentScore;
    hold(Canvas.RIGHT, () -> g.gameState == 2, 20000);
    assertEquals(16, g.screen.itemIndex);
    // 5000 is the area bonus; the exit added nothing else, as score was read just before.
    assertEquals(score + 5000, g.currentScore);
    assertTrue(g.currentLines[19].toString().contains(g.currentLines[31].toString()));
    Host.key(code(Canvas.FIRE));
    preLevelThenStart(5);
    // Level 5 is in area 2, as level / 5 = 1.
    assertEquals(1, g.loadedArea); // area 2
    dieToMenu();
  }

  @Test
  public void g_exitOfLevelTwentyOpensTheGameCompletedWindow() throws Exception {
    newGameAt(19);
    g.levelFinished = true; // as the last guardian's death sets it
    hold(Canvas.RIGHT, () -> g.gameState == 2, 20000);
    assertEquals(17, g.screen.itemIndex);
    assertEquals(20, g.currentLevel);
    // Set directly, so the exit of the last level counts no kills.
    assertEquals(10000, g.currentScore);
    assertEquals(0, g.FLAGS[0]); // CONTINUE hidden: no level left to go back into
  }
}
