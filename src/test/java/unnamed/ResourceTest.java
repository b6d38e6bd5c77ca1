package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.sound.midi.MidiSystem;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Loads every res file through the game's own loader, the way the game does (Utils.loadResource
 * with resourcePaths/resourceSizes, then one processNextChunk per call until it reports the last
 * chunk), after the MIDlet has reached its first window, and checks what each file filled.
 */
public class ResourceTest {

  static KybernatorGame game;
  static Utils codec;

  @BeforeClass
  public static void start() throws Exception {
    game = Host.start();
    Host.waitFor(() -> game.lastKey == 2, 30000);
    codec = Utils.getInstance();
  }

  /** Loads resourcePaths[n]; returns the chunk types. Every chunk must parse on its first call. */
  static List<Integer> load(int n) throws Exception {
    String name = game.resourcePaths[n];
    assertEquals("/res" + n + ".dat", name);
    codec.loadResource(name, game.resourceSizes[n]);
    List<Integer> types = new ArrayList<>();
    Field table = Utils.class.getDeclaredField("chunkTable");
    table.setAccessible(true);
    for (int[] entry : (int[][]) table.get(codec)) {
      types.add(entry[0]);
    }
    int calls = 0;
    boolean done = false;
    while (!done && calls < 1000) {
      done = codec.processNextChunk();
      calls++;
    }
    assertTrue(name + " loads to its last chunk", done);
    assertEquals(name + ": a chunk failed to parse", codec.chunkCount, calls);
    return types;
  }

  /** Fails unless bank[slot] was replaced by the last load and has at least frames frames. */
  static void filled(String what, Sprite[] bank, Sprite[] before, int slot, int frames) {
    assertNotNull(what + "[" + slot + "] missing", bank[slot]);
    assertNotSame(what + "[" + slot + "] not filled by this file", before[slot], bank[slot]);
    assertTrue(what + "[" + slot + "] has " + (bank[slot].frameCount() + 1) + " frames, needs " + frames,
        bank[slot].frameCount() + 1 >= frames);
  }

  @Test
  public void startupFilesFillTextFontsMenuSpritesHudAndMusic() throws Exception {
    Sprite[] main = game.spriteBank.clone();
    Sprite[] tiles = game.tileBank.clone();
    StringBuffer[] text = game.textLines[0];
    Field f = MidiPlayer.class.getDeclaredField("players");
    f.setAccessible(true);
    Object[] tracks = (Object[]) f.get(null);
    Arrays.fill(tracks, null);

    for (int n = 1; n <= 6; n++) {
      List<Integer> types = load(n);
      // tracks are players[chunk index] of the first file with music: only res3 may hold any
      assertEquals("/res" + n + ".dat music chunks", n == 3 ? 5 : 0, types.stream().filter(t -> t == 3).count());
      if (n == 1) {
        // the loading animation is painted from the moment res2 starts loading
        filled("spriteBank", game.spriteBank, main, 74, 1);
      }
    }

    // text: a new table of at least 137 lines, only glyphs the fonts have, whole escapes
    assertNotSame(text, game.textLines[0]);
    StringBuffer[] lines = game.textLines[0];
    assertTrue("text lines: " + lines.length, lines.length >= 137);
    for (int i = 0; i < 137; i++) {
      assertNotNull("text line " + i, lines[i]);
      String s = lines[i].toString();
      for (int c = 0; c < s.length(); c++) {
        char ch = s.charAt(c);
        assertTrue("line " + i + " char " + (int) ch, ch == '\n' || (ch >= 32 && ch <= 126));
        if (ch == '#') {
          assertTrue("line " + i + ": short escape at " + c, c + 12 <= s.length());
          c += 11;
        }
      }
    }
    for (int i : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 23, 24, 25, 39, 118, 119, 120,
        121, 122, 123, 124, 125, 126, 127, 130, 134, 135, 136}) {
      assertTrue("window text line " + i + " is empty", lines[i].length() > 0);
    }

    // main library: {slot, frames} the game class, Enemy and the menus read
    int[][] mainNeeds = {{0, 1}, {1, 1}, {2, 4}, {3, 3}, {4, 5}, {5, 5}, {6, 1}, {7, 1}, {8, 1}, {9, 1},
        {10, 1}, {11, 1}, {12, 1}, {13, 1}, {14, 1}, {15, 1}, {16, 1}, {17, 1}, {18, 1}, {19, 2},
        {20, 2}, {21, 1}, {22, 2}, {23, 2}, {30, 2}, {31, 1}, {32, 1}, {33, 1}, {34, 8}, {35, 1},
        {36, 1}, {37, 1}, {38, 1}, {58, 2}, {66, 95}, {67, 4}, {68, 2}, {69, 2}, {72, 5}, {75, 95},
        {76, 1}, {77, 1}, {80, 3}};
    for (int[] need : mainNeeds) {
      filled("spriteBank", game.spriteBank, main, need[0], need[1]);
    }
    for (int[] spec : Enemy.projectileSpecs) {
      filled("spriteBank", game.spriteBank, main, spec[0], 1);
    }
    // HUD, exit, pickups, trampoline, hazards, conveyors, mines and the platforms of each area
    int[][] tileNeeds = {{3, 1}, {4, 1}, {5, 7}, {10, 4}, {11, 4}, {14, 1}, {26, 1}, {27, 1}, {28, 2},
        {29, 5}, {30, 4}, {31, 2}, {32, 1}, {33, 5}, {34, 1}, {44, 1}};
    for (int[] need : tileNeeds) {
      filled("tileBank", game.tileBank, tiles, need[0], need[1]);
    }
    for (int base : GameData.OFFSETS_A) {
      filled("tileBank", game.tileBank, tiles, base, 1);
      filled("tileBank", game.tileBank, tiles, base + 1, 1);
    }

    // music: five tracks registered under their chunk index, each a readable MIDI file
    for (int t = 0; t < 5; t++) {
      assertNotNull("track " + t, tracks[t]);
    }
    try (DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/res3.dat"))) {
      int[] lengths = new int[in.readInt() / 5];
      for (int t = 0; t < lengths.length; t++) {
        in.readByte();
        lengths[t] = in.readInt();
      }
      for (int t = 0; t < lengths.length; t++) {
        byte[] midi = new byte[lengths[t]];
        in.readFully(midi);
        assertTrue("track " + t + " has no events",
            MidiSystem.getSequence(new ByteArrayInputStream(midi)).getTickLength() > 0);
      }
    }
  }

  /** {bank, slot, frames} one enemy type needs: 0 spriteBank, 1 effectBank (Enemy's sprite ids). */
  static List<int[]> enemyNeeds(int type) {
    List<int[]> needs = new ArrayList<>();
    int[] row = Enemy.enemyTypes[type];
    for (int col = 3; col <= 4; col++) {
      int id = row[col];
      needs.add(id > 100 ? new int[] {0, id - 100, 1} : new int[] {1, id, col == 4 ? row[5] + 1 : 1});
    }
    int[] params = Enemy.enemyParams[type];
    if (params.length > 9 && params[9] >= 0) { // muzzle flash: spawnDebris id, 100+ = effectBank
      needs.add(params[9] >= 100 ? new int[] {1, params[9] - 100, 1} : new int[] {0, params[9], 1});
    }
    if (params.length > 0 && params[0] == 5) { // projectile kind 5 leaves trail id 102
      needs.add(new int[] {1, 2, 1});
    }
    if (type == 6) { // boss 6 turns with effectBank[12]
      needs.add(new int[] {1, 12, 1});
    }
    if (type == 21) { // boss 21: arm effectBank[1], armour effectBank[0] frames 0..2
      needs.add(new int[] {1, 1, 1});
      needs.add(new int[] {1, 0, 3});
    }
    return needs;
  }

  @Test
  public void areaEnemyAndLevelFilesFillWhatEachLevelUses() throws Exception {
    int[] tileLimit = {60, 70, 50, 50}; // KybernatorGame.levelTileBase
    for (int area = 0; area < 4; area++) {
      Sprite[] before = game.spriteBank2.clone();
      assertTrue(load(10 + area).size() >= 1);
      if (area == 2) { // the area-2 gate, frames 0..4
        filled("spriteBank2", game.spriteBank2, before, 5, 5);
        filled("spriteBank2", game.spriteBank2, before, 6, 5);
      }
      for (int level = area * 5; level < area * 5 + 5; level++) {
        boolean boss = (level + 1) % 5 == 0;
        if (level % 5 == 0 || boss) { // the enemy set the game loads for this kind of level
          Sprite[] enemiesBefore = game.effectBank.clone();
          int n = (boss ? 50 : 15) + area;
          load(n);
          for (int type = 2 + 5 * area; type <= (boss ? 6 : 5) + 5 * area; type++) {
            for (int[] need : enemyNeeds(type)) {
              if (need[0] == 1) {
                filled("/res" + n + ".dat effectBank", game.effectBank, enemiesBefore, need[1], need[2]);
              }
            }
          }
        }

        for (int[][] row : game.levelMap) {
          for (int[] cell : row) {
            Arrays.fill(cell, -1);
          }
        }
        List<Integer> types = load(20 + level);
        assertEquals("level " + level + " chunks", Arrays.asList(2, 2, 2), types);
        int spawns = 0, exits = 0, pickups = 0, bosses = 0, path = 0;
        for (int r = 0; r < 20; r++) {
          for (int c = 0; c < 150; c++) {
            String at = "level " + level + " (" + r + "," + c + ")";
            for (int p = 0; p < 2; p++) { // graphics planes: every value drawn has its sprite
              int v = game.levelMap[r][c][p];
              assertTrue(at + " plane " + p + " not written", v >= 0);
              if (v >= 1 && v <= tileLimit[area]) {
                assertTrue(at, game.spriteBank2[0].frameCount() >= v - 1);
              } else if (v > tileLimit[area] && v < 150) {
                assertTrue(at, game.spriteBank2[1].frameCount() >= v - tileLimit[area] - 1);
              } else if (v >= 150 && v <= 157) {
                assertNotNull(at, game.spriteBank2[v - 147]);
              } else if (v >= 161 && v <= 205) {
                assertNotNull(at, game.tileBank[v - 161]);
              } else {
                assertEquals(at + " plane " + p + " has no sprite", 0, v);
              }
            }
            int v = game.levelMap[r][c][2];
            assertTrue(at + " plane 2 not written", v >= 0);
            spawns += v == 199 || v == 200 ? 1 : 0;
            exits += v == 202 ? 1 : 0;
            pickups += v == 203 ? 1 : 0;
            bosses += v == 230 ? 1 : 0;
            path += v >= 211 && v <= 220 ? 1 : 0;
            if (v >= 226 && v <= 230) { // an area enemy: its sprites are in the loaded set
              for (int[] need : enemyNeeds(v - 226 + 5 * area + 2)) {
                assertNotNull(at + " enemy " + v + " sprite " + need[1],
                    (need[0] == 0 ? game.spriteBank : game.effectBank)[need[1]]);
              }
            }
          }
        }
        assertEquals("level " + level + " spawns", 1, spawns);
        assertTrue("level " + level + " has no exit", exits >= 1);
        if (boss) {
          assertEquals("level " + level + " bosses", 1, bosses);
          assertTrue("level " + level + " boss path points: " + path, path >= 2);
        } else {
          assertEquals("level " + level + " collectibles", 4, pickups);
        }
      }
    }
  }
}
