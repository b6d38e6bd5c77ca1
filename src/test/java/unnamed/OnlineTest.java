package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;

/**
 * The online jobs against the stand-in score server (stubs/ScoreServer.java), started here on a
 * free loopback port; the game reaches it over TLS through https.proxyHost/https.proxyPort with its own
 * URLs, trusting the stand-in's certificate (javax.net.ssl.trustStore, the key store it made).
 * One game runs for the whole class: the tests go in name order, each from where the last ended.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineTest {

  static Process server;
  static File serverLog;
  static KybernatorGame game;
  /**
   * Synchronized: the listener adds from emulator threads while tests read.
   */
  static final List<String> pages = Collections.synchronizedList(new ArrayList<String>());

  @BeforeClass
  public static void startServerAndGame() throws Exception {
    int port;
    // Port 0 picks a free loopback port; the socket is closed at once so the server can bind it.
    try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = s.getLocalPort();
    }
    serverLog = File.createTempFile("scoreserver", ".log");
    String store = Files.createTempDirectory("scoreserver").resolve("scoreserver.p12").toString();
    String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
    // Java's single-file source launcher runs the server as a separate process.
    server = new ProcessBuilder(java, "stubs/ScoreServer.java", String.valueOf(port), store)
        .redirectErrorStream(true).redirectOutput(serverLog).start();
    // The server logs "on port" once listening; its log is also where requests are read back.
    Host.waitFor(() -> log().contains("on port"), 30000);
    // The proxy and trust store are set before the game starts, so its first HTTPS connection
    // already uses them.
    System.setProperty("https.proxyHost", "127.0.0.1");
    System.setProperty("https.proxyPort", String.valueOf(port));
    System.setProperty("javax.net.ssl.trustStore", store);
    System.setProperty("javax.net.ssl.trustStorePassword", "standin");
    // MicroEmulator hands each platformRequest URL to its message listeners
    Message.addListener((level, title, text, e) -> pages.add(text));
    game = Host.start();
    Host.waitFor(() -> game.gameState == 2, 20000);
  }

  @AfterClass
  public static void stopServer() {
    if (server != null) {
      server.destroy();
    }
  }

  @Test
  public void a_keyboardTapsTypeShiftDeleteCancelAccept() throws Exception {
    // Command 30 opens the online form without going through the main menu rows.
    game.handleCommand(30, 0, 0); // the main menu's ONLINE entry
    Host.waitFor(() -> game.screen.itemIndex == 20, 3000);
    Host.tapRow("#A0970012");
    Host.waitFor(() -> game.gameState == 6 && game.screen.itemIndex == 22, 3000);
    // Typing "X" switches to upper case and leaves it there; '[' then deletes it, leaving "robot".
    tapType("robotX");
    tapKey('[');
    assertEquals("robot", line(117));
    assertEquals(1, game.capsLock);
    // ']' cancels: the stored name stays DEFAULTUSER.
    tapKey(']');
    Host.waitFor(() -> game.gameState == 2 && game.screen.itemIndex == 20, 3000);
    assertEquals("DEFAULTUSER", line(114));
    Host.tapRow("#A0970012");
    Host.waitFor(() -> game.gameState == 6, 3000);
    // Reopening the keyboard starts in lower case again.
    assertEquals(0, game.capsLock);
    tapType("robot1");
    tapKey('^');
    Host.waitFor(() -> game.gameState == 2 && game.screen.itemIndex == 20, 3000);
    assertEquals("robot1", line(114));
  }

  @Test
  public void b_keyboardKeysOnKeyOnlyDevice() throws Exception {
    Host.tapRow("#A0970112");
    Host.waitFor(() -> game.gameState == 6, 3000);
    // Restored in finally, so later tests keep typing by touch.
    game.hasPointer = false; // the touch flag of a phone without pointer
    try {
      keyType("pasX");
      keyType("[");
      // "pasX", then '[' deletes the X, then "s1" and '^' accepts: "pass1".
      keyType("s1^");
      Host.waitFor(() -> game.gameState == 2 && game.screen.itemIndex == 20, 3000);
    } finally {
      game.hasPointer = true;
    }
    assertEquals("pass1", line(115));
    assertEquals("*****", line(116));
  }

  @Test
  public void c_registerLogoutLogin() throws Exception {
    Host.tapRow("#O0033002");
    Host.waitFor(() -> game.gameState == 2 && game.screen.itemIndex == 21, 10000);
    assertTrue(game.scoreClient.active);
    // a=1 registers; the login below sends a=0.
    assertEquals("a=1&uid=robot1&pwd=pass1&", last());
    Host.tapRow("#O0033003");
    Host.waitFor(() -> game.screen.itemIndex == 20, 3000);
    assertFalse(game.scoreClient.active);
    assertEquals("DEFAULTUSER", game.scoreClient.userName);
    enter("robot1", "pass1");
    Host.tapRow("#O0033001");
    Host.waitFor(() -> game.gameState == 2 && game.screen.itemIndex == 21, 10000);
    assertTrue(game.scoreClient.active);
    assertEquals("a=0&uid=robot1&pwd=pass1&", last());
  }

  @Test
  public void d_localCheckAfterLogoutThenWrongPassword() throws Exception {
    Host.tapRow("#O0033003");
    Host.waitFor(() -> game.screen.itemIndex == 20, 3000);
    enter("robot1", null);
    int sent = requests().size();
    Host.tapRow("#O0033001"); // no password typed since the logout: local check 7, no request
    Host.waitFor(() -> game.screen.itemIndex == 23, 10000);
    // Window 23's text line is 118 plus the result code: 7 here, 2 for the wrong password.
    assertEquals(118 + 7, game.WINDOW_DEFS[23][0]);
    assertEquals(sent, requests().size());
    fire(); // the message's OK goes back to the form
    Host.waitFor(() -> game.screen.itemIndex == 20, 3000);
    enter(null, "wrong1");
    Host.tapRow("#O0033001");
    Host.waitFor(() -> game.screen.itemIndex == 23, 10000);
    assertEquals("a=0&uid=robot1&pwd=wrong1&", last());
    assertEquals(118 + 2, game.WINDOW_DEFS[23][0]);
    assertTrue(line(120), line(120).contains("WRONG PASSWORD"));
    assertEquals(2, game.gameState);
    assertFalse(game.scoreClient.active);
    fire();
    Host.waitFor(() -> game.screen.itemIndex == 20, 3000);
  }

  @Test
  public void e_scoreAfterGameGoesOutAfterLogin() throws Exception {
    enter(null, "pass1");
    gameOver(4321);
    Host.waitFor(() -> game.screen.itemIndex == 15, 3000);
    Host.tapRow("#O0033100"); // SEND IT ONLINE while logged out: the login form first
    Host.waitFor(() -> game.screen.itemIndex == 20, 3000);
    // FLAGS[7] marks that the score waits to be sent after the login.
    assertEquals(1, game.FLAGS[7]);
    Host.tapRow("#O0033001");
    Host.waitFor(() -> game.screen.itemIndex == 23, 10000);
    // The login request carries the pending score, so no separate send.
    assertEquals("a=3&uid=robot1&pwd=pass1&&gid=6&score=0:4321&aa=0", last());
    assertEquals(130, game.WINDOW_DEFS[23][0]);
    assertEquals("1/1/4321", line(131) + "/" + line(132) + "/" + line(133));
    assertEquals(0, game.FLAGS[8]);
    assertTrue(game.scoreClient.active);
    Host.tapRow("#A0340002"); // the hall of fame at this record, then on to game over
    Host.waitFor(() -> game.screen.itemIndex == 14, 3000);
    // The last number in the page is the record id the server returned.
    assertTrue(page("/hall_of_fame/").matches(".*/hall_of_fame/[a-z]+/0/0/" + game.highScoreRecordIds[0] + "/"));
  }

  @Test
  public void f_uploadUnsentScoresFromAccountMenu() throws Exception {
    gameOver(5000);
    Host.waitFor(() -> game.screen.itemIndex == 15, 3000);
    assertEquals(1, game.FLAGS[8]);
    fire(); // not now: on to game over
    Host.waitFor(() -> game.screen.itemIndex == 14, 3000);
    game.handleCommand(30, 0, 0);
    Host.waitFor(() -> game.screen.itemIndex == 21, 3000);
    Host.tapRow("#O0033105");
    Host.waitFor(() -> game.screen.itemIndex == 23, 10000);
    assertEquals("a=3&uid=robot1&pwd=pass1&&gid=6&score=0:" + game.highScores[0] + "#", last());
    assertEquals(134, game.WINDOW_DEFS[23][0]);
    assertEquals(0, game.unsentScoreMask);
    assertEquals(0, game.FLAGS[8]);
  }

  @Test
  public void g_webPagesUseTheGamesUrls() throws Exception {
    game.handleCommand(30, 0, 0);
    Host.waitFor(() -> game.screen.itemIndex == 21, 3000);
    Host.tapRow("#O0033400");
    Host.tapRow("#O0033300");
    game.handleCommand(1, 4, 0); // MORE
    Host.waitFor(() -> game.screen.itemIndex == 4, 3000);
    Host.tapRow("#O0031600");
    // One page from e_ plus the three opened here.
    Host.waitFor(() -> pages.size() >= 4, 3000);
    assertTrue(page("/hall_of_fame/").matches("http://m\\.games\\.example/en/hall_of_fame/[a-z]+/"));
    assertEquals("https://m.games.example/en/login/robot1/pass1/", page("/login/"));
    assertEquals("http://m.studio.example", page("studio"));
    assertEquals(2, game.gameState);
  }

  // ---- driving the game as a user does ----

  static String line(int n) {
    return game.currentLines[n].toString();
  }

  /** The last URL handed to platformRequest that holds the given part. */
  static String page(String part) {
    for (int i = pages.size() - 1; i >= 0; i--) {
      if (pages.get(i).contains(part)) {
        return pages.get(i).replaceAll(".* ", "");
      }
    }
    // An empty string when no page matches.
    return "";
  }

  static String log() {
    try {
      // ISO-8859-1 maps every byte to a char; any read failure gives "" so polling goes on.
      return new String(Files.readAllBytes(serverLog.toPath()), "ISO-8859-1");
    } catch (Exception e) {
      return "";
    }
  }

  /** The requests the game sent, as the stand-in logged them. */
  static List<String> requests() {
    List<String> out = new ArrayList<>();
    for (String line : log().split("\n")) {
      if (line.startsWith("  request: ")) {
        // 11 is the length of "  request: ".
        out.add(line.substring(11));
      }
    }
    return out;
  }

  static String last() {
    List<String> r = requests();
    return r.isEmpty() ? "" : r.get(r.size() - 1);
  }

  static void fire() throws Exception {
    Host.key(GameCanvas.getInstance().getKeyCode(Canvas.FIRE));
  }

  /** The energy-out end of a game (the game's own setPlayerState(13)) with the given score. */
  static void gameOver(int points) throws Exception {
    game.currentScore = points;
    // Energy below zero, as the game's own energy-out path leaves it before state 13.
    game.playerEnergy = -1;
    Method m = KybernatorGame.class.getDeclaredMethod("setPlayerState", int.class);
    m.setAccessible(true);
    m.invoke(game, 13);
  }

  /** Types the name and/or password into the login form through the keyboard. */
  static void enter(String name, String password) throws Exception {
    String[] tags = {"#A0970012", "#A0970112"};
    String[] texts = {name, password};
    for (int i = 0; i < 2; i++) {
      if (texts[i] != null) {
        Host.tapRow(tags[i]);
        Host.waitFor(() -> game.gameState == 6, 3000);
        // The edit line is cleared first, so the field gets exactly the typed text.
        game.currentLines[117].setLength(0);
        tapType(texts[i]);
        tapKey('^');
        Host.waitFor(() -> game.gameState == 2 && game.screen.itemIndex == 20, 3000);
      }
    }
  }

  static StringBuffer charset() {
    return game.capsLock == 0 ? GameData.LOWER_CHARSET : GameData.UPPER_CHARSET;
  }

  /** Taps one key of the on-screen keyboard where updateTextInput hit-tests it. */
  static void tapKey(char c) throws Exception {
    int i = charset().toString().indexOf(c);
    assertTrue("key " + c, i >= 0);
    int col = i % GameData.KEYBOARD_COLUMNS;
    int row = i / GameData.KEYBOARD_COLUMNS;
    Sprite key = game.spriteBank[80];
    // Shift binds looser than minus: (pitch - width) >> 1. E.g. pitch 40, width 36, column 2:
    // keyboardX + 80 - 2 + 20.
    int x = game.keyboardX + game.keyPitchX * col - (game.keyPitchX - key.width >> 1) + game.keyPitchX / 2;
    int y = game.keyboardY + game.keyPitchY * row - (game.keyPitchY - key.height >> 1) + game.keyPitchY / 2;
    // Edit line, case and state together: each tap must change one of them before the next tap
    // goes in.
    String before = line(117) + game.capsLock + game.gameState;
    Host.tap(x, y);
    Host.waitFor(() -> !(line(117) + game.capsLock + game.gameState).equals(before), 3000);
  }

  /** Types by taps, tapping the case key first where the other case is needed. */
  static void tapType(String s) throws Exception {
    for (char c : s.toCharArray()) {
      if (charset().toString().indexOf(c) < 0) {
        // '\\' is the case key; a character missing from the current set is in the other one.
        tapKey('\\');
      }
      tapKey(c);
    }
  }

  /** Presses a key and holds it until the frame loop has acted on it. */
  static void press(int canvasKey, Host.Cond done) throws Exception {
    GameCanvas canvas = GameCanvas.getInstance();
    int code = canvas.getKeyCode(canvasKey);
    canvas.keyPressed(code);
    // The key is held until the frame loop has acted on it, then released with a short gap.
    Host.waitFor(done, 3000);
    canvas.keyReleased(code);
    Thread.sleep(60);
  }

  /** Types with the keys: DOWN and RIGHT to the character, then FIRE; case key where needed. */
  static void keyType(String s) throws Exception {
    for (char c : s.toCharArray()) {
      if (charset().toString().indexOf(c) < 0) {
        keyType("\\");
      }
      int target = charset().toString().indexOf(c);
      // The loop takes rows of ten: DOWN until the row matches, then RIGHT to the column. E.g.
      // from 5 to 23: DOWN to row 2, then RIGHT.
      while (game.keyboardCursor / 10 != target / 10) {
        int at = game.keyboardCursor;
        press(Canvas.DOWN, () -> game.keyboardCursor != at);
      }
      while (game.keyboardCursor != target) {
        int at = game.keyboardCursor;
        press(Canvas.RIGHT, () -> game.keyboardCursor != at);
      }
      String before = line(117) + game.capsLock + game.gameState;
      press(Canvas.FIRE, () -> !(line(117) + game.capsLock + game.gameState).equals(before));
    }
  }
}
