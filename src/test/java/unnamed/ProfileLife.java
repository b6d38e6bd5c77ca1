package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import javax.microedition.lcdui.Canvas;
import org.microemu.app.Headless;

/**
 * One life of the MIDlet for ProfileTest, in its own JVM, on a file record store under the
 * user.home it is given. "first" plays on a fresh store and leaves during play; "second" starts
 * again on the same store and continues. Prints key=value lines. Taps are canvas coordinates of
 * the window rows as laid out on 800x480.
 */
public final class ProfileLife {

  /**
   * Set once the emulator has started the MIDlet; every step in this life uses it.
   */
  static KybernatorGame g;

  public static void main(String[] args) {
    try {
      // game.jad is read from the parent of the directory or jar this class was loaded from.
      File jad = new File(new File(ProfileLife.class.getProtectionDomain().getCodeSource()
          .getLocation().toURI()).getParentFile(), "game.jad");
      // A file record store under the given user.home outlives this JVM; the 800x480 display makes
      // the tap coordinates match the window layout.
      Headless.main(new String[] {"--rms", "file", "--appclassloader", "system",
          "--resizableDevice", "800", "480", "com.trantorgames.AK47", "--propertiesjad",
          jad.getPath()});
      g = KybernatorGame.getInstance();
      Host.waitFor(() -> g.gameState == 2 && g.screen != null && g.screen.isOpen, 30000);
      print("firstRun", g.firstRun);
      if (args[0].equals("first")) {
        first();
      } else {
        second();
      }
    } catch (Throwable t) {
      t.printStackTrace();
      // Reported as an "error" line, which ProfileTest checks so that a failure here fails the
      // test.
      print("error", t);
    }
    // Ends the JVM even while emulator threads are still running, so the parent's wait returns.
    System.exit(0);
  }

  private static void first() throws Exception {
    Host.tap(400, 264); // sound window: NO
    Host.tap(400, 76); // main menu: PLAY
    startLevel();
    // Right is held until the level tally (state 5) appears.
    GameCanvas.getInstance().keyPressed(g.codec.keyRight); // walks through level 1 to its exit
    Host.waitFor(() -> g.gameState == 5, 30000);
    GameCanvas.getInstance().keyReleased(g.codec.keyRight);
    Thread.sleep(500);
    Host.key(g.codec.keyFire); // level tally: on to level 2
    startLevel();
    GameCanvas.getInstance().keyPressed(g.codec.keyRight);
    Thread.sleep(800);
    GameCanvas.getInstance().keyReleased(g.codec.keyRight);
    g.profileStore.addPoints(40000); // what the player scored (pickups and kills add this way)
    Host.key(Canvas.KEY_POUND); // pause
    window(12);
    Host.tap(400, 328); // QUIT
    window(13);
    Host.tap(400, 199); // YES: the score enters the table
    window(7);
    print("table", Arrays.toString(g.highScores));
    Host.tap(763, 443); // right soft key: the MORE menu
    window(4);
    Host.tap(400, 433); // MAIN MENU
    window(2);
    // Printed right after the tap; the second life must start from the same level.
    Host.tap(400, 173); // LEVEL row: start level 2
    print("startLevel", g.startLevel[0]);
    // an enemy past the end of its fall curve (fallIndex -1) at the moment the game is left
    g.enemies[0].fallIndex = -1;
    // Taken after the change above, so what the second life restores must include fallIndex -1.
    printLevel();
    Host.tap(36, 443); // left soft key: EXIT
    Host.waitFor(() -> !g.mainLoopActive, 5000);
    Thread.sleep(2000); // the game thread ends in destroyApp
  }

  private static void second() throws Exception {
    print("sound", g.OPTIONS[0][0]);
    print("unlocked", g.topUnlockedLevel[0]);
    print("startLevel", g.startLevel[0]);
    print("table", Arrays.toString(g.highScores));
    print("unsent", g.unsentScoreMask);
    print("user", g.scoreClient.userName);
    print("continueShown", g.FLAGS[0]);
    printLevel();
    // CONTINUE must bring back the level left during play.
    Host.tap(400, 108); // main menu: CONTINUE
    startLevel();
    print("playing", g.worldX + "," + g.worldY);
    GameCanvas.getInstance().keyPressed(g.codec.keyRight);
    Thread.sleep(500);
    GameCanvas.getInstance().keyReleased(g.codec.keyRight);
    Thread.sleep(500);
    // True only if the continued level is still running after the walk.
    print("stillPlaying", g.gameState == 4 && g.worldX > 0);
  }

  /** The pre-level window: waits for its loading, then FIRE starts the level. */
  private static void startLevel() throws Exception {
    Host.waitFor(() -> g.gameState == 3 && g.loadPhase == 0, 30000);
    Host.key(g.codec.keyFire);
    Host.waitFor(() -> g.gameState == 4, 5000);
  }

  private static void window(int id) throws Exception {
    Host.waitFor(() -> g.screen.isOpen && g.screen.itemIndex == id, 5000);
  }

  /** The level in progress: position, score and digests of what saveState and writeState hold. */
  private static void printLevel() throws Exception {
    print("level", g.currentLevel);
    print("score", g.currentScore);
    print("position", g.worldX + "," + g.worldY);
    // One digest over every array that is saved; the two lives must match it exactly.
    print("arrays", Arrays.deepHashCode(new Object[] {g.levelMap, g.bullets, g.movingPlatforms,
        g.spikeTraps, g.walkers, g.floaters, g.levelObjectTypes, Enemy.enemyTypes,
        Enemy.projectiles, Enemy.pathPoints, Enemy.segments}));
    StringBuilder enemies = new StringBuilder();
    for (Enemy e : g.enemies) {
      for (Field f : Enemy.class.getDeclaredFields()) {
        // Only primitive instance fields are compared; the popup fields are skipped.
        if (!Modifier.isStatic(f.getModifiers()) && f.getType().isPrimitive()
            && !f.getName().startsWith("popup")) { // the popup is not part of the saved state
          enemies.append(f.get(e)).append(' ');
        }
      }
    }
    print("enemies", enemies);
  }

  private static void print(String key, Object value) {
    System.out.println(key + "=" + value);
  }

  private ProfileLife() {
  }
}
