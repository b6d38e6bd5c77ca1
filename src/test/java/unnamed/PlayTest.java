package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

/**
 * Playing a level: each test starts its level through the game's own commands (new game, then
 * FIRE on the pre-level window) and drives the player with keys; the frame loop does the rest.
 * Where a place in the level is needed, the player is put there (TILE_SIZE 48, floor row 16, so
 * a player standing on it has worldY 672).
 */
public class PlayTest {

  /**
   * Shared by the helpers; play() reassigns it at the start of every test.
   */
  static KybernatorGame g;

  /**
   * Takes key codes from the canvas's own mapping, so the tests follow whatever keys the device
   * assigns to each game action.
   */
  static int code(int gameAction) {
    return GameCanvas.getInstance().getKeyCode(gameAction);
  }

  /**
   * The key stays down for the whole sleep, so the frame loop sees it held for about ms and then
   * sees it released.
   */
  static void hold(int keyCode, long ms) throws InterruptedException {
    GameCanvas.getInstance().keyPressed(keyCode);
    Thread.sleep(ms);
    GameCanvas.getInstance().keyReleased(keyCode);
  }

  /**
   * Reaches a running level from either the main menu (state 2) or a level still in play (state
   * 4).
   */
  static void play(int level) throws Exception {
    g = Host.start();
    Host.waitFor(() -> g.gameState == 2 || g.gameState == 4, 20000);
    if (g.gameState == 4) {
      g.handleCommand(19, 0, 0); // back to the main menu first: the level is rebuilt below
    }
    g.startLevel[0] = level;
    g.handleCommand(18, 0, 0); // new game from the chosen level
    // Waits for the pre-level window, with loadPhase 0 once its loading has finished; FIRE sent
    // any earlier is not relied on to start the level.
    Host.waitFor(() -> g.gameState == 3 && g.loadPhase == 0, 20000);
    Host.key(code(Canvas.FIRE)); // start on the pre-level window
    // Checking currentLevel catches a start from a level other than the one requested.
    Host.waitFor(() -> g.gameState == 4 && g.currentLevel == level, 5000);
    // Lets a few frames of the new level run before the test reads positions.
    Thread.sleep(100);
  }

  static void place(int x, int y) throws InterruptedException {
    g.worldX = x;
    g.worldY = y;
    // The sleep lets the frame loop act on the new position before the caller checks anything.
    Thread.sleep(60);
  }

  /**
   * Returns the first spawned enemy of that type; the AssertionError names the type, so a level
   * without one fails clearly.
   */
  static Enemy enemy(int type) {
    for (int i = 0; i < g.spawnedEnemyCount; i++) {
      if (g.enemies[i].type == type) {
        return g.enemies[i];
      }
    }
    throw new AssertionError("no enemy of type " + type);
  }

  @Test
  public void walkScrollsCrouchJumpAndLandOnOneWayFloor() throws Exception {
    play(0);
    int x = g.worldX;
    int view = g.worldX - g.playerScreenX; // the left edge of the view, as drawGame sets viewLeft
    int ground = g.backgroundOffset;
    hold(code(Canvas.RIGHT), 700);
    // Walking right for 700 ms must cover more than 100 px.
    assertTrue(g.worldX > x + 100);
    assertTrue("camera follows", g.worldX - g.playerScreenX > view + 100);
    assertNotEquals("ground strip scrolls (parallax)", ground, g.backgroundOffset);

    hold(code(Canvas.DOWN), 300);
    assertEquals(2, g.playerState);
    assertEquals("crouched hit box top", g.worldY + GameData.MID_BAR, g.tileTop);
    hold(code(Canvas.UP), 100); // stands up
    Host.waitFor(() -> g.playerState == 0, 1000);

    hold(code(Canvas.UP), 100);
    // The jump must rise more than 60 px, to above worldY 612.
    Host.waitFor(() -> g.worldY < 672 - 60, 1000);
    Host.waitFor(() -> g.worldY == 672 && g.playerState == 0, 3000); // back on the floor

    // x 96 is column 2 (96 / 48), inside columns 1..3.
    place(96, 672); // under the one-way floor of row 14 (columns 1..3)
    hold(code(Canvas.UP), 100);
    // 576 is the standing height on row 14, 14 * 48 - 96, just as 672 is 16 * 48 - 96 on row 16.
    Host.waitFor(() -> g.worldY < 576, 1000); // up through it
    Host.waitFor(() -> g.worldY == 576 && g.playerState == 0, 3000); // and landed on top
  }

  @Test
  public void fallingOutOfTheMapKills() throws Exception {
    play(3); // pit at columns 20..24 with a platform sliding over it
    // Takes whichever of the first two platforms has 0 in its first entry.
    int[] platform = g.movingPlatforms[0][0] == 0 ? g.movingPlatforms[0] : g.movingPlatforms[1];
    // Up to 20 tries; the loop stops as soon as the player is in state 12.
    for (int i = 0; i < 20 && g.playerState != 12; i++) {
      // The pit runs from x 960 (column 20) to 1199; 944 and 1136 lie near its two ends, and the
      // platform's x tested against 1030 chooses the end it is not over.
      place(platform[1] > 1030 ? 944 : 1136, 672); // over the part of the pit the platform is not
      Thread.sleep(400);
    }
    assertEquals(12, g.playerState);
    // Losing the only life goes back to state 2 with a window open.
    Host.waitFor(() -> g.gameState == 2 && g.screen.isOpen, 5000); // game over
  }

  @Test
  public void weaponsSpendAmmoSwitchFallBackAndRefill() throws Exception {
    play(1);
    // This is the game's own table, so these writes change the live ammo; entry 0 is the count now
    // held and entry 7 the full count.
    int[][] w = GameData.WEAPONS;
    assertEquals(1, g.weaponIndex);
    Host.key(code(Canvas.FIRE));
    // One shot spends exactly one round from a full weapon 1.
    Host.waitFor(() -> w[1][0] == w[1][7] - 1, 1000);

    Host.key(Canvas.KEY_NUM0);
    Host.waitFor(() -> g.weaponIndex == 2, 1000);

    // Weapons 0..2 are emptied and weapon 3 keeps one grenade, so switching from weapon 2 lands on
    // 3 and firing empties every weapon.
    w[0][0] = 0;
    w[1][0] = 0;
    w[2][0] = 0;
    w[3][0] = 1;
    Host.key(Canvas.KEY_NUM0);
    Host.waitFor(() -> g.weaponIndex == 3, 1000);
    Host.key(code(Canvas.FIRE)); // last grenade: every weapon is empty, so back to the gun
    Host.waitFor(() -> g.weaponIndex == 0 && w[3][0] == 0, 1000);
    // The fallback to the gun sets a longer cooldown than the gun's own entry 2.
    assertTrue("double cooldown", g.fireCooldown > w[0][2]);
    Host.waitFor(() -> g.fireCooldown == 0, 2000);
    Host.key(code(Canvas.FIRE));
    Host.waitFor(() -> g.fireCooldown > 0, 1000);
    assertEquals("the empty gun still fires", 0, w[0][0]);

    // x 604 (13 * 48 - 20) at standing height 576; the player falls onto the blocks and the
    // pickup.
    place(13 * 48 - 20, 14 * 48 - 96); // onto the ammo pickup 204 on the blocks of row 15
    Host.waitFor(() -> w[0][0] == w[0][7], 1000);
    // A taken pickup clears layer 2 of its cell.
    assertEquals(0, g.levelMap[14][13][2]);
  }

  @Test
  public void bulletsKillAnEnemyWithPopupAndScore() throws Exception {
    play(2);
    Enemy e = enemy(4); // a walker that shows a hit popup
    int score = g.currentScore;
    GameCanvas.getInstance().keyPressed(code(Canvas.FIRE));
    // FIRE stays held while the player is put 220 px left of the enemy again on every pass,
    // because the enemy keeps moving; 100 passes of at least 60 ms each.
    for (int i = 0; i < 100 && e.hitPopup == null; i++) {
      place(e.x - 220, 672);
    }
    GameCanvas.getInstance().keyReleased(code(Canvas.FIRE));
    Host.waitFor(() -> e.hitPopup == null, 2000); // played and cleared by the enemy's drawing
    // The first hit only shows the popup and does not kill.
    assertTrue(e.active);
    GameCanvas.getInstance().keyPressed(code(Canvas.FIRE));
    for (int i = 0; i < 100 && e.active; i++) {
      place(e.x - 220, 672);
    }
    GameCanvas.getInstance().keyReleased(code(Canvas.FIRE));
    assertFalse(e.active);
    // At least the score in entry 11 of its type.
    assertTrue(g.currentScore >= score + Enemy.enemyTypes[4][11]);
    assertTrue("score popup", g.floatingScoreCount > 0);
  }

  @Test
  public void rocketBreaksCrateAndLeavesNothing() throws Exception {
    play(1); // crate 236 at row 14, column 22
    // x 1200 (column 25) is right of the crate at column 22.
    place(25 * 48, 672);
    // A short press turns the player to face left (facing 1) without moving it far.
    hold(code(Canvas.LEFT), 60);
    // One switch from weapon 1 gives weapon 2, the rocket.
    Host.key(Canvas.KEY_NUM0);
    Host.waitFor(() -> g.weaponIndex == 2 && g.facing == 1, 1000);
    Host.key(code(Canvas.FIRE));
    Host.waitFor(() -> g.levelMap[14][22][2] == 0, 2000);
    // Graphic layers 0 and 1 of the crate's cell are both cleared.
    assertEquals("no graphic is left", 0, g.levelMap[14][22][0] + g.levelMap[14][22][1]);
    assertTrue(g.debrisCount > 0);
  }

  @Test
  public void enemiesHurtOnlyOnContactWithThePlayersHitBoxAndPushThePlayerAway() throws Exception {
    play(10);
    Enemy e = enemy(12); // hurts on contact
    for (int i = 0; i < 20; i++) {
      // Four tiles above the floor, at worldY 480 (672 - 192), is placed 20 times so the enemy can
      // pass under it.
      place(e.x, 672 - 4 * 48); // in view right above it, not touching
    }
    // 2500 is full energy in these levels.
    assertEquals(2500, g.playerEnergy);
    int side = 0;
    for (int i = 0; i < 1000 && g.playerEnergy == 2500; i++) {
      // overlap its hit box from the right while it is left in the map, else from the left
      side = e.x < 600 ? 1 : e.x > 730 ? -1 : 0;
      // With the enemy between x 600 and 730 no side is chosen and the player stays where it is
      // for that pass.
      if (side != 0) {
        g.worldX = e.x + (side > 0 ? 100 : -20);
        g.worldY = 672;
      }
      Thread.sleep(5);
    }
    assertTrue(g.playerEnergy < 2500);
    // The push points away from the side the player touched from.
    assertEquals("knocked away", side, Integer.signum(g.knockbackX));
  }

  @Test
  public void turretShotFliesUntilItHitsThePlayerAndOnlyTheOpenTurretTakesHits() throws Exception {
    play(0);
    // x 128 (3 * 48 - 16), standing height 576 on row 14.
    place(3 * 48 - 16, 14 * 48 - 96); // on the one-way floor, right of the turret
    Host.waitFor(() -> g.playerEnergy < 2500, 20000); // its shot reached the player

    Enemy turret = enemy(1);
    GameCanvas.getInstance().hideNotify(); // paused: the turret opens and closes no more
    try {
      Host.waitFor(() -> g.screen.isOpen, 1000);
      int health = turret.health;
      // The window keeps the turret from opening or closing, so phase stays as set here.
      turret.phase = 0; // closed
      assertFalse(turret.hit(turret.hitLeft, turret.hitRight, turret.hitTop, turret.hitBottom, 0, 0, 0, true));
      assertEquals(health, turret.health);
      turret.phase = 2; // open
      assertTrue(turret.hit(turret.hitLeft, turret.hitRight, turret.hitTop, turret.hitBottom, 0, 0, 0, true));
      assertTrue(turret.health < health);
    } finally {
      // Resumes even when an assertion fails, so the frame loop does not stay paused.
      GameCanvas.getInstance().showNotify();
    }
  }

  @Test
  public void flyingBossFollowsItsPathPoints() throws Exception {
    play(9);
    Enemy boss = enemy(11);
    // The path index is static, shared by every flying boss.
    int first = Enemy.pathIndex;
    Host.waitFor(() -> Enemy.pathIndex != first, 15000); // reached its point, took the next
    int[] p = Enemy.pathPoints;
    // The tile column of the boss's centre; for x 480 and width 96 it is (480 + 48) / 48 = 11.
    int cx = (boss.x + (boss.sprite.width >> 1)) / 48;
    int cy = (boss.y + (boss.sprite.height >> 1)) / 48;
    // Within one tile of the point it had reached, whose column and row are the two entries at
    // first.
    assertTrue(Math.abs(cx - p[first]) <= 1 && Math.abs(cy - p[first + 1]) <= 1);
    // its hit box went along (it is refreshed at the end of each of its updates)
    Host.waitFor(() -> boss.hitLeft == boss.x + Enemy.enemyTypes[11][7]
        && boss.hitTop == boss.y + Enemy.enemyTypes[11][9], 1000);
  }

  @Test
  public void pickupsGiveOnlyWhatIsMissing() throws Exception {
    play(0);
    // x 364 (8 * 48 - 20).
    place(8 * 48 - 20, 672); // energy 208 at column 8, energy full: left lying
    Thread.sleep(200);
    assertEquals(208, g.levelMap[15][8][2]);
    // Below full, so the pickup brings energy back to 2500 and is used up.
    g.playerEnergy = 1000;
    place(8 * 48 - 20, 672);
    Host.waitFor(() -> g.playerEnergy == 2500 && g.levelMap[15][8][2] == 0, 1000);

    place(17 * 48 - 20, 672); // chip 203
    Host.waitFor(() -> g.pickupCount == 3 && g.levelMap[15][17][2] == 0, 1000);

    int score = g.currentScore;
    place(2 * 48 - 20, 14 * 48 - 96); // score 209 above the one-way floor
    // The score pickup adds exactly 100.
    Host.waitFor(() -> g.currentScore == score + 100, 1000);
  }

  @Test
  public void lasersHurtWhileLitAndPlatformsCarry() throws Exception {
    play(3); // laser 197 at column 8, rows 12..14
    enemy(5).active = false; // an exploding walker that would reach the laser
    // flashPhase 0 is the dark laser; a timer above 40 leaves time to stand in it before it
    // lights.
    Host.waitFor(() -> g.flashPhase == 0 && g.flashTimer > 40, 5000);
    place(7 * 48, 672);
    Thread.sleep(300);
    assertEquals("dark laser", 2500, g.playerEnergy);
    Host.waitFor(() -> g.playerEnergy < 2500, 4000);
    assertEquals(1, g.flashPhase);

    int[] platform = g.movingPlatforms[0][0] == 0 ? g.movingPlatforms[0] : g.movingPlatforms[1];
    // Entry 1 is used as the platform's x and entry 2 as its y; 96 above it is standing height,
    // and 8 more puts the player a little higher so it drops onto the platform.
    place(platform[1] + 20, platform[2] - 96 - 8);
    Host.waitFor(() -> g.onMovingPlatform, 1000);
    int x = g.worldX;
    // The check repeats after 300 ms, so the carrying lasts rather than happening once.
    Thread.sleep(300);
    assertTrue(g.onMovingPlatform);
    assertNotEquals("carried", x, g.worldX);
  }

  @Test
  public void conveyorFanAndTrampolineMoveThePlayer() throws Exception {
    play(2);
    // x 432 is column 9, inside the conveyor.
    place(9 * 48, 672); // conveyor 234 (right) at columns 8..13
    int x = g.worldX;
    Thread.sleep(300);
    assertTrue(g.worldX > x);

    place(30 * 48, 672); // fan 181 at columns 30..32
    // The fan pushes the player to column 32, x 1536, or beyond.
    Host.waitFor(() -> g.worldX >= 32 * 48, 2000);

    place(38 * 48 - 16, 672); // trampoline 235 at column 38
    // 150 px up means worldY 522.
    Host.waitFor(() -> g.worldY < 672 - 150, 2000); // higher than a jump
  }

  @Test
  public void electricFloorHurtsWhileOpenAndIceSlides() throws Exception {
    play(10); // electric floor 241 at columns 17..20, ice 242 at columns 28..35
    enemy(12).active = false; // a fast walker that hurts on contact
    // Waiting for the floor to come on and then go off puts the test at the start of an off
    // period.
    Host.waitFor(() -> g.electricOn, 5000);
    Host.waitFor(() -> !g.electricOn, 5000); // just closed
    place(17 * 48, 672);
    Thread.sleep(300);
    // Standing on it while it is off costs no energy.
    assertEquals(2500, g.playerEnergy);
    Host.waitFor(() -> g.playerEnergy < 2500, 5000);
    assertTrue(g.electricOn);

    // x 1296 is column 27, one column before the ice begins at 1344.
    place(27 * 48, 672);
    hold(code(Canvas.RIGHT), 500);
    int x = g.worldX;
    // Measured after the key is released: the player must slide on by more than 20 px in 150 ms.
    Thread.sleep(150);
    assertTrue("slides on", g.worldX > x + 20);
  }
}
