package unnamed;

import org.microemu.app.Headless;

/** Starts the MIDlet once per test JVM in MicroEmulator's Headless launcher, in this class loader. */
final class Host {

  static KybernatorGame game;

  static synchronized KybernatorGame start() throws Exception {
    if (game == null) {
      Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system",
          "--resizableDevice", "800", "480", "com.trantorgames.AK47"});
      game = KybernatorGame.getInstance();
      waitFor(() -> game.lastKey > 0, 10000);
    }
    return game;
  }

  interface Cond {
    boolean ok();
  }

  /** Waits until the condition holds, failing after the given milliseconds. */
  static void waitFor(Cond c, long ms) throws InterruptedException {
    long end = System.currentTimeMillis() + ms;
    while (!c.ok()) {
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out");
      }
      Thread.sleep(20);
    }
  }

  private Host() {
  }
}
