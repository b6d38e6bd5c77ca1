package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import javax.microedition.media.Player;
import org.microemu.app.Headless;

/** Starts the MIDlet once per test JVM in MicroEmulator's Headless launcher, in this class loader. */
final class Host {

  static KybernatorGame game;

  static synchronized KybernatorGame start() throws Exception {
    // Static and synchronized, so every test class in the JVM shares one launched game and two
    // callers cannot launch it twice.
    if (game == null) {
      // the JAD the build writes beside test-classes gives the MIDlet its properties (MIDlet-Version)
      java.io.File jad = new java.io.File(
          Host.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
      // The code source location is the test-classes directory; its parent holds game.jad.
      jad = new java.io.File(jad, "game.jad");
      // "system" loads the MIDlet in this class loader, so the statics the tests read and write
      // (instances, fields) are the ones the game runs on.
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
          "--resizableDevice", "800", "480", "com.trantorgames.AK47", "--propertiesjad",
          jad.getPath()});
      game = KybernatorGame.getInstance();
      // gameState leaves 0 once the game has started; fails after 10 s.
      waitFor(() -> game.gameState > 0, 10000);
    }
    return game;
  }

  /** A tap through the canvas: pressed for a few frames (the windows act on the press), then released. */
  static void tap(int x, int y) throws InterruptedException {
    GameCanvas.getInstance().pointerPressed(x, y);
    Thread.sleep(150);
    GameCanvas.getInstance().pointerReleased(x, y);
    Thread.sleep(150);
  }

  /** A tap on the right soft key. */
  static void tapRightSoftKey() throws InterruptedException {
    tap(Animation.rightSoftKeyX + 10, Animation.softKeyY + 10);
  }

  /** A key press and release through the canvas, held over a few frames. */
  static void key(int code) throws InterruptedException {
    GameCanvas.getInstance().keyPressed(code);
    Thread.sleep(120);
    GameCanvas.getInstance().keyReleased(code);
    Thread.sleep(120);
  }

  /**
   * Taps the middle of the visible row of the open window whose text without tags is the label,
   * or which holds the label when it is a tag (starts with '#'), stepping rows as render does.
   */
  static void tapRow(String label) throws Exception {
    Animation s = KybernatorGame.getInstance().screen;
    Field tf = Animation.class.getDeclaredField("rowTable");
    Field xf = Animation.class.getDeclaredField("text");
    tf.setAccessible(true);
    xf.setAccessible(true);
    int[] tags = (int[]) tf.get(null);
    String text = xf.get(s).toString();
    int y = s.contentY;
    // Only the rows on screen can be tapped: scrollOffset up to scrollOffset + visibleLines, never
    // past lineCount.
    for (int r = s.scrollOffset; r < Math.min(s.scrollOffset + s.visibleLines, s.lineCount); r++) {
      // Low 15 bits give the row's start in text; bits 25-31 its length. E.g. (5 << 25) | 40 gives
      // text[40..45), clamped to the text's end.
      int off = tags[r] & 0x7FFF;
      String row = text.substring(off, Math.min(text.length(), off + (tags[r] >> 25 & 0x7F)));
      // A tag is '#' and 11 more characters; tag labels match anywhere in the row, plain labels
      // the whole untagged, trimmed row.
      if (label.startsWith("#") ? row.contains(label) : row.replaceAll("#.{11}", "").trim().equals(label)) {
        tap(s.contentX + s.contentWidth / 2, y + s.lineHeight / 2);
        return;
      }
      boolean selectable = row.contains("#A") || row.contains("#O") || row.contains("#I");
      y += s.lineHeight + (selectable ? s.lineSpacing : 0);
    }
    throw new AssertionError("no row " + label + " in window " + s.itemIndex);
  }

  interface Cond {
    boolean ok();
  }

  /** Waits until the condition holds, failing after the given milliseconds. */
  static void waitFor(Cond c, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (!c.ok()) {
      // The condition is checked before the deadline, so one that holds late still passes; polling
      // every 20 ms.
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
  }

  /** Puts a stand-in track in each of the game's music slots (0 menu, 1-4 areas); returns them. */
  static Track[] music() throws Exception {
    Field f = MidiPlayer.class.getDeclaredField("players");
    f.setAccessible(true);
    // The game's own static array is overwritten in place, so its music calls reach these tracks;
    // one track per slot.
    Player[] players = (Player[]) f.get(null);
    Track[] tracks = new Track[players.length];
    for (int i = 0; i < tracks.length; i++) {
      tracks[i] = new Track();
      players[i] = tracks[i].player;
    }
    return tracks;
  }

  /** A MIDI track stand-in (there is no sound device here) that keeps state as MMAPI's Player. */
  static final class Track implements InvocationHandler {
    int state = Player.REALIZED;
    int loops = 1;
    boolean rewound;
    final Player player = (Player) Proxy.newProxyInstance(Player.class.getClassLoader(),
        new Class<?>[] {Player.class}, this);

    @Override
    public Object invoke(Object proxy, Method m, Object[] a) {
      switch (m.getName()) {
        case "getState":
          // Returned boxed; the proxy unboxes it to the interface's int.
          return state;
        case "prefetch":
          // prefetch never lowers the state: a started track stays STARTED.
          state = Math.max(state, Player.PREFETCHED);
          break;
        case "start":
          state = Player.STARTED;
          break;
        case "stop":
          // stop only brings STARTED down to PREFETCHED; REALIZED stays.
          state = Math.min(state, Player.PREFETCHED);
          break;
        case "deallocate":
          state = Player.REALIZED;
          break;
        case "setLoopCount":
          loops = (Integer) a[0];
          break;
        case "setMediaTime":
          rewound = true;
          return 0L;
        case "hashCode":
          // Identity hashCode and equals, so the proxy behaves in collections and comparisons.
          return System.identityHashCode(proxy);
        case "equals":
          return proxy == a[0];
        default:
      }
      // Long-returning methods need a non-null value to unbox; the rest get null.
      return m.getReturnType() == long.class ? (Object) 0L : null;
    }
  }

  private Host() {
  }
}
