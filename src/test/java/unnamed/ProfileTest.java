package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.trantorgames.AK47;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import javax.microedition.lcdui.Canvas;
import javax.microedition.media.Player;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

/**
 * Pause, profile and saved game. Pause and the fresh profile use the in-process game (memory
 * RMS, a first run); the rest restarts the MIDlet: ProfileLife runs twice in child JVMs on one
 * file record store, "first" playing and leaving during play, "second" starting again.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProfileTest {

  @Test
  public void freshProfileLoadsOnNextStart() throws Exception {
    KybernatorGame g = Host.start();
    Host.waitFor(() -> g.gameState == 2, 20000);
    // this start created the profile; the next start reads it back as loadProfile(null) does here
    g.currentLevel = 7;
    g.profileStore.loadProfile(null);
    assertEquals(0, g.currentLevel);
  }

  @Test
  public void profileHighScoreAndLevelLeftDuringPlayComeBackOnTheNextStart() throws Exception {
    // A fresh directory gives the first life an empty store, hence firstRun true.
    File home = Files.createTempDirectory("profiletest").toFile();
    // The two lives run one after the other on the same home, so the second reads what the first
    // stored.
    Map<String, String> first = life("first", home);
    Map<String, String> second = life("second", home);
    assertEquals("true", first.get("firstRun"));
    assertEquals("false", second.get("firstRun"));
    assertEquals("0", second.get("sound")); // the option chosen on the first run: no sound
    // Zero-based: 1 is level 2.
    assertEquals("1", second.get("unlocked")); // level 2, reached by finishing level 1
    assertEquals("1", first.get("startLevel"));
    assertEquals("1", second.get("startLevel"));
    // The mask has one bit set for the entry not yet sent.
    assertEquals("1", second.get("unsent")); // the new high score, not sent yet
    assertEquals("DEFAULTUSER", second.get("user"));
    assertEquals("[40000, 1000, 500]", first.get("table"));
    assertEquals(first.get("table"), second.get("table"));
    assertEquals("1", second.get("continueShown"));
    for (String k : new String[] {"level", "score", "position", "arrays", "enemies"}) {
      assertEquals(k, first.get(k), second.get(k));
    }
    assertEquals(first.get("position"), second.get("playing")); // CONTINUE: where it was left
    assertEquals("true", second.get("stillPlaying"));
  }

  @Test
  public void pauseKeyHidingAndTheMidletsPauseOpenThePauseWindowAndStopTheMusic() throws Exception {
    KybernatorGame g = Host.start();
    Host.waitFor(() -> g.gameState == 2 && g.screen.itemIndex == 1, 20000); // sound question
    // Track 0 is the menu music, track 1 the music of the level area.
    Host.Track[] track = Host.music();
    Host.Track menu = track[0];
    Host.Track area = track[1];
    Host.tap(400, 199); // YES: the menu music starts, looping
    GameCanvas.getInstance().hideNotify(); // hidden in a menu: the music pauses where it is
    // PREFETCHED with no rewind is a stop that keeps the playing position.
    assertEquals(Player.PREFETCHED, menu.state);
    assertFalse(menu.rewound);
    GameCanvas.getInstance().showNotify();
    assertEquals(Player.STARTED, menu.state);
    // A loop count of -1 repeats the track without end.
    assertEquals(-1, menu.loops);

    Host.tap(400, 76); // PLAY
    Host.waitFor(() -> g.gameState == 3 && g.loadPhase == 0, 20000);
    Host.key(g.codec.keyFire);
    Host.waitFor(() -> g.gameState == 4, 5000);
    Host.key(Canvas.KEY_POUND); // the pause key
    Host.waitFor(() -> g.screen.isOpen && g.screen.itemIndex == 12, 2000);
    assertTrue(g.gamePaused);
    // A paused game must not leave the level music playing.
    assertNotEquals(Player.STARTED, area.state);
    Host.tap(400, 134); // RESUME
    Host.waitFor(() -> !g.screen.isOpen, 2000);
    assertFalse(g.gamePaused);
    // Group 2 is the in-game touch buttons, back after RESUME.
    assertEquals(2, g.buttonGroup); // the in-game touch buttons
    assertEquals(Player.STARTED, area.state);

    GameCanvas.getInstance().hideNotify(); // hidden during play: the pause window
    assertTrue(g.gamePaused && g.screen.isOpen && g.screen.itemIndex == 12);
    assertNotEquals(Player.STARTED, area.state);
    GameCanvas.getInstance().showNotify(); // still paused until RESUME
    Thread.sleep(200);
    assertNotEquals(Player.STARTED, area.state);
    Host.tap(400, 134); // RESUME
    Host.waitFor(() -> !g.screen.isOpen, 2000);

    // the MIDlet paused (window minimised) and started again: the game's own pause and resume
    Method pauseApp = AK47.class.getDeclaredMethod("pauseApp");
    Method startApp = AK47.class.getDeclaredMethod("startApp");
    pauseApp.setAccessible(true);
    startApp.setAccessible(true);
    pauseApp.invoke(AK47.getInstance());
    // The MIDlet's own pause opens the same pause window (12) as the pause key.
    assertTrue(g.screen.isOpen && g.screen.itemIndex == 12);
    assertNotEquals(Player.STARTED, area.state);
    startApp.invoke(AK47.getInstance());
    Host.tap(400, 134); // RESUME
    Host.waitFor(() -> !g.screen.isOpen && area.state == Player.STARTED, 2000);
  }

  /**
   * Runs one life of ProfileLife in a child JVM and returns its key=value lines.
   */
  private static Map<String, String> life(String which, File home) throws Exception {
    // The classpath is built from the locations of the test classes, the game and the emulator.
    StringBuilder cp = new StringBuilder();
    for (Class<?> c : new Class<?>[] {ProfileLife.class, KybernatorGame.class, Headless.class}) {
      cp.append(new File(c.getProtectionDomain().getCodeSource().getLocation().toURI()))
          .append(File.pathSeparator);
    }
    File log = new File(home, which + ".log");
    // user.home points the file record store at the shared directory; all output goes to the log
    // file.
    Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", cp.toString(),
        "unnamed.ProfileLife", which).redirectErrorStream(true).redirectOutput(log).start();
    // A life that runs past 150 s is killed; the keys it never printed then fail the asserts.
    if (!p.waitFor(150, TimeUnit.SECONDS)) {
      p.destroyForcibly();
    }
    Map<String, String> out = new HashMap<>();
    for (String line : Files.readAllLines(log.toPath())) {
      if (line.matches("\\w+=.*")) {
        out.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
      }
    }
    // The log path is the message, so a failure shows where the child's output is.
    assertNull(log.toString(), out.get("error"));
    return out;
  }
}
