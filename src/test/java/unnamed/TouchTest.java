package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.DeviceDisplayImpl;
import org.microemu.device.impl.Rectangle;

/**
 * Touch buttons in play (GROUP_TABLE[2] at 800x480: 7 pause, 10 weapon, 11/12 lower quadrants
 * left/right, 13/14 upper quadrants, 15 fire, 16 autofire, 17 jump, 18 down) and the orientation
 * guard screen. The tests share one running game and run in name order.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TouchTest {

  /**
   * Shared by all tests in this class; each play() reuses it when a level is already running with
   * no window open.
   */
  static KybernatorGame game;
  static GameCanvas canvas;

  /** Into play: the main menu's PLAY command (the menu itself is MenuTest's), then a tap on the pre-level window's start key. */
  static void play() throws Exception {
    game = Host.start();
    canvas = GameCanvas.getInstance();
    // An earlier test left a level running: it is played on from there.
    if (game.gameState == 4 && !game.screen.isOpen) {
      return;
    }
    Host.waitFor(() -> game.gameState == 2 && game.screen.itemIndex == 1, 20000);
    // Command 11 is the main menu's PLAY.
    game.handleCommand(11, 0, 0);
    Host.waitFor(() -> game.gameState == 3 && game.loadPhase == 0, 20000);
    Host.tapRightSoftKey();
    Host.waitFor(() -> game.gameState == 4 && !game.screen.isOpen, 5000);
  }

  /** Presses the canvas at (x, y) for ms, letting the frame loop run, then releases. */
  static void hold(int x, int y, long ms) throws InterruptedException {
    canvas.pointerPressed(x, y);
    Thread.sleep(ms);
    canvas.pointerReleased(x, y);
    // The pause after the release lets the frame loop see it before the caller checks anything.
    Thread.sleep(100);
  }

  /** Resizes the device display the way MicroEmulator's Resize button does. */
  static void resize(int w, int h) {
    ((DeviceDisplayImpl) DeviceFactory.getDevice().getDeviceDisplay()).setDisplayRectangle(new Rectangle(0, 0, w, h));
    MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
  }

  /** True when a paint of the game shows the image's opaque pixels with its top-left at (x, y). */
  static boolean shows(ScriptRunner picture, int x, int y) {
    Image image = picture.getImage();
    int w = image.getWidth();
    int h = image.getHeight();
    // A fresh image at the canvas size, painted by the game itself.
    Image screen = Image.createImage(canvas.getWidth(), canvas.getHeight());
    game.paint(screen.getGraphics());
    int[] shown = new int[w * h];
    int[] own = new int[w * h];
    screen.getRGB(shown, 0, w, x, y, w, h);
    image.getRGB(own, 0, w, 0, 0, w, h);
    for (int i = 0; i < own.length; i++) {
      // Only fully opaque pixels of the image are compared, by RGB alone; other pixels may show
      // anything.
      if ((own[i] >>> 24) == 0xFF && (own[i] & 0xFFFFFF) != (shown[i] & 0xFFFFFF)) {
        return false;
      }
    }
    return true;
  }

  @Test
  public void a_levelIsPlayedWithTaps() throws Exception {
    play();
    // walk right on the lower right quadrant while pressed; release stops the robot
    int x0 = game.worldX;
    // (600, 312) is in the lower right quadrant, button 12, whose x test d asserts as 600.
    canvas.pointerPressed(600, 312);
    Host.waitFor(() -> game.worldX > x0 + 48, 3000);
    canvas.pointerReleased(600, 312);
    Thread.sleep(150);
    int x1 = game.worldX;
    // 150 ms to settle, then 400 ms with no movement at all.
    Thread.sleep(400);
    assertEquals("still walking after release", x1, game.worldX);
    // sliding off the quadrant to a point on no button stops it too
    canvas.pointerPressed(600, 312);
    Host.waitFor(() -> game.worldX > x1 + 48, 3000);
    canvas.pointerDragged(600, 40);
    Thread.sleep(150);
    int xs = game.worldX;
    Thread.sleep(400);
    assertEquals("still walking after sliding off", xs, game.worldX);
    canvas.pointerReleased(600, 40);
    // jump
    int y0 = game.worldY;
    // (52, 430) is the jump button.
    hold(52, 430, 150);
    Host.waitFor(() -> game.worldY < y0 - 24, 2000);
    Host.waitFor(() -> game.worldY == y0, 4000);
    // fire
    int weapon = game.weaponIndex;
    int ammo = GameData.WEAPONS[weapon][0];
    // (748, 430) is the fire button.
    hold(748, 430, 300);
    assertTrue(GameData.WEAPONS[weapon][0] < ammo);
    // weapon: the HUD icon switches to the next weapon
    int w0 = game.weaponIndex;
    // (406, 62) is the weapon icon in the HUD.
    hold(406, 62, 150);
    Host.waitFor(() -> game.weaponIndex != w0, 2000);
    // pause: the pause window opens and the buttons are off while it is open
    hold(770, 39, 150);
    Host.waitFor(() -> game.gamePaused && game.screen.isOpen && game.screen.itemIndex == 12, 2000);
    canvas.pointerPressed(600, 312);
    // While the pause window is open, a press on a quadrant gives no key.
    assertEquals(0, game.codec.currentKey);
    canvas.pointerReleased(600, 312);
    // resume (FIRE on the pause menu): the buttons act again
    Host.key(game.codec.keyFire);
    Host.waitFor(() -> !game.screen.isOpen, 2000);
    int x2 = game.worldX;
    // (200, 312) is the lower left quadrant, which walks left.
    hold(200, 312, 400);
    assertTrue(game.worldX < x2);
  }

  @Test
  public void b_buttonsDrawnOnTheirHitAreaAndLitWhilePressed() throws Exception {
    play();
    // Entries 1 and 2 are used as the tap point, 7 and 5 as the top-left corner the button is
    // drawn at.
    int[] fire = game.ITEM_TABLE[15];
    Host.waitFor(() -> shows(game.buttonImages[15], fire[7], fire[5]), 2000);
    canvas.pointerPressed(fire[1], fire[2]);
    Thread.sleep(200);
    // The lit image of a button is 19 entries after its plain one.
    Host.waitFor(() -> shows(game.buttonImages[15 + 19], fire[7], fire[5]), 2000);
    canvas.pointerReleased(fire[1], fire[2]);
    Host.waitFor(() -> shows(game.buttonImages[15], fire[7], fire[5]), 2000);
  }

  @Test
  public void c_autofireStaysOnUntilTappedAgain() throws Exception {
    play();
    int[] auto = game.ITEM_TABLE[16];
    hold(auto[1], auto[2], 150);
    // Entry 11 is the toggle, still 1 after 1.5 s with no touch.
    assertEquals(1, auto[11]);
    Thread.sleep(1500);
    assertEquals(1, auto[11]);
    Host.waitFor(() -> shows(game.buttonImages[16 + 19], auto[7], auto[5]), 2000);
    hold(auto[1], auto[2], 150);
    assertEquals(0, auto[11]);
  }

  @Test
  public void d_guardScreenHoldsTheGameUntil800x480() throws Exception {
    play();
    // The key stays held through every resize; the game must not act on it until the display is
    // back at 800x480.
    canvas.keyPressed(game.codec.keyRight);
    resize(480, 800);
    // Orientation 1 is the portrait 480x800, 2 a landscape of the wrong size, 0 the 800x480 the
    // game needs.
    Host.waitFor(() -> canvas.orientation == 1, 2000);
    Thread.sleep(200);
    int x0 = game.worldX;
    Thread.sleep(500);
    assertEquals("the game goes on behind the guard", x0, game.worldX);
    // The guard image is centred; an image 200 wide would start at x (480 - 200) / 2 = 140.
    Host.waitFor(() -> shows(canvas.wrImage, (480 - canvas.wrImage.getWidth()) / 2, (800 - canvas.wrImage.getHeight()) / 2), 2000);
    resize(640, 480);
    Host.waitFor(() -> canvas.orientation == 2, 2000);
    Host.waitFor(() -> shows(canvas.woImage, (640 - canvas.woImage.getWidth()) / 2, (480 - canvas.woImage.getHeight()) / 2), 2000);
    resize(800, 480);
    Host.waitFor(() -> canvas.orientation == 0, 2000);
    // The layout is rebuilt for 800x480, so the lower right quadrant starts at x 600 again.
    assertEquals(600, game.ITEM_TABLE[12][1]);
    // The key held since before the resizes moves the player again once the guard is gone.
    Host.waitFor(() -> game.worldX > x0 + 48, 2000);
    canvas.keyReleased(game.codec.keyRight);
  }
}
