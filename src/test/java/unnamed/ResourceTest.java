package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.sound.midi.MidiSystem;
import org.junit.Test;

/**
 * Loads every res file the game names through the game's own loader, the way the game does
 * (Utils.loadResource with resourcePaths/resourceSizes, then one processNextChunk per call until
 * it reports the last chunk), after the MIDlet has reached its first window, and checks what the
 * game reads of them: the text lines and the music tracks.
 */
public class ResourceTest {

  @Test
  public void everyResFileLoadsToItsLastChunkWithTextAndMusic() throws Exception {
    KybernatorGame game = Host.start();
    Host.waitFor(() -> game.gameState == 2, 30000);
    Utils codec = Utils.getInstance();
    // The old table is kept to check below that loading built a new one.
    StringBuffer[] text = game.textLines[0];
    // what the loader hands to the music player: track numbers (chunk indexes) and MIDI data
    List<Integer> tracks = new ArrayList<>();
    List<byte[]> midi = new ArrayList<>();
    // Replaces the music player to capture what the loader hands it instead of playing it.
    game.player = new MidiPlayer(5) {
      @Override
      public void loadTrack(int index, byte[] data) {
        tracks.add(index);
        midi.add(data);
      }
    };

    for (int n = 0; n < game.resourcePaths.length; n++) {
      String name = game.resourcePaths[n];
      // Unused slots hold null and are skipped.
      if (name == null) {
        continue;
      }
      codec.loadResource(name, game.resourceSizes[n]);
      int calls = 0;
      boolean done = false;
      // The 1000-call cap turns a loader that never reports its last chunk into a failure instead
      // of a hang.
      while (!done && calls < 1000) {
        done = codec.processNextChunk();
        calls++;
      }
      assertTrue(name + " loads to its last chunk", done);
      // Exactly one call per chunk; more calls than chunks would mean a chunk had not finished
      // parsing.
      assertEquals(name + ": a chunk failed to parse", codec.chunkCount, calls);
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
        // Only newline and printable ASCII, 32 to 126.
        assertTrue("line " + i + " char " + (int) ch, ch == '\n' || (ch >= 32 && ch <= 126));
        if (ch == '#') {
          // An escape is '#' plus 11 characters, 12 in all; one at index 0 of a 12-character line
          // passes with 0 + 12 <= 12.
          assertTrue("line " + i + ": short escape at " + c, c + 12 <= s.length());
          // Together with the loop's c++, this skips all 12 characters of the escape.
          c += 11;
        }
      }
    }
    for (int i : new int[] {0, 1, 2, 3, 4, 5, 6, 7, 8, 11, 12, 13, 14, 15, 16, 17, 18, 23, 24, 25, 39, 118, 119, 120,
        121, 122, 123, 124, 125, 126, 127, 130, 134, 135, 136}) {
      assertTrue("window text line " + i + " is empty", lines[i].length() > 0);
    }

    // music: five tracks (menu, four areas) under their chunk index, each a MIDI file with events
    assertEquals(Arrays.asList(0, 1, 2, 3, 4), tracks);
    for (int t = 0; t < midi.size(); t++) {
      assertTrue("track " + t + " has no events",
          MidiSystem.getSequence(new ByteArrayInputStream(midi.get(t))).getTickLength() > 0);
    }
  }

  @Test
  public void mapPlaneRunGoesOnInTheNextRow() throws Exception {
    KybernatorGame game = Host.start();
    ByteArrayOutputStream plane = new ByteArrayOutputStream();
    plane.write(16); // a map plane
    plane.write(new byte[140], 0, 140); // row 0, columns 0..139
    // Rows are 150 wide, so a run of 20 starting at column 140 fills columns 140..149 and then
    // columns 0..9 of row 1.
    plane.write(new byte[] {(byte) 255, 7, 0, 20}, 0, 4); // 20 sevens: to the end of row 0, then row 1 columns 0..9
    // 140 ones fill row 1 from column 10, then 18 * 150 twos fill rows 2..19.
    for (int i = 0; i < 140 + 18 * 150; i++) {
      plane.write(i < 140 ? 1 : 2); // the rest of row 1, then rows 2..19
    }
    assertTrue(chunk(2, plane.toByteArray()));
    // Cells 9 and 10 of row 1 check that the run ended where the plain bytes began.
    assertEquals(7, game.levelMap[1][9][0]);
    assertEquals(1, game.levelMap[1][10][0]);
    assertEquals(2, game.levelMap[2][0][0]);
    assertEquals(2, game.levelMap[19][149][0]);
  }

  @Test
  public void spritesSharingFramesInALibrarySlotAreLinkedInThatLibrary() throws Exception {
    KybernatorGame game = Host.start();
    ByteArrayOutputStream header = new ByteArrayOutputStream();
    DataOutputStream h = new DataOutputStream(header);
    h.writeByte(1); // sprites placed one by one
    h.writeByte(14); // in effectBank
    h.writeInt(0x00080008); // image 8 x 8
    h.writeByte(4); // a whole image file
    h.writeByte(8);
    h.writeShort(0);
    h.writeByte(2);
    for (int slot = 20; slot < 22; slot++) {
      h.writeByte(slot);
      h.writeInt(0x00080008); // view 8 x 8
      h.writeByte(1); // one frame
      h.write(new byte[] {0, 0, 0, 0, 0, 0, 8, 8});
      h.writeByte(4); // linked: the sprites share their frames
      h.writeByte(1); // from frame 1
    }
    // A test PNG resource on the classpath supplies the image data.
    byte[] png = Host.class.getResourceAsStream("/t.png").readAllBytes();
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    // The header length is written as a short before the header, and the image follows it.
    new DataOutputStream(body).writeShort(header.size());
    header.writeTo(body);
    body.write(png);
    assertTrue(chunk(1, body.toByteArray()));
    assertEquals(1, game.effectBank[20].frameTable[0]);
    // Both slots hold the same array, not two copies.
    assertSame(game.effectBank[20].frameTable, game.effectBank[21].frameTable);
    assertTrue(game.effectBank[21].isLinked);
  }

  /** Hands one chunk to the loader through a stream that gives at most one byte a read. */
  static boolean chunk(int type, byte[] body) throws Exception {
    Utils codec = Utils.getInstance();
    set(codec, "input", new DataInputStream(new FilterInputStream(new ByteArrayInputStream(body)) {
      @Override
      public int read(byte[] b, int off, int len) throws IOException {
        return super.read(b, off, Math.min(len, 1));
      }
    }));
    set(codec, "chunkTable", new int[][] {{type, body.length}});
    codec.chunkCount = 1;
    codec.chunkIndex = 0;
    codec.planeIndex = 0;
    return codec.processNextChunk();
  }

  static void set(Object o, String name, Object value) throws Exception {
    Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, value);
  }
}
