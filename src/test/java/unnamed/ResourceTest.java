package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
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
    Host.waitFor(() -> game.lastKey == 2, 30000);
    Utils codec = Utils.getInstance();
    StringBuffer[] text = game.textLines[0];
    // what the loader hands to the music player: track numbers (chunk indexes) and MIDI data
    List<Integer> tracks = new ArrayList<>();
    List<byte[]> midi = new ArrayList<>();
    game.player = new MidiPlayer(5) {
      @Override
      public void loadTrack(int index, byte[] data) {
        tracks.add(index);
        midi.add(data);
      }
    };

    for (int n = 0; n < game.resourcePaths.length; n++) {
      String name = game.resourcePaths[n];
      if (name == null) {
        continue;
      }
      codec.loadResource(name, game.resourceSizes[n]);
      int calls = 0;
      boolean done = false;
      while (!done && calls < 1000) {
        done = codec.processNextChunk();
        calls++;
      }
      assertTrue(name + " loads to its last chunk", done);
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

    // music: five tracks (menu, four areas) under their chunk index, each a MIDI file with events
    assertEquals(Arrays.asList(0, 1, 2, 3, 4), tracks);
    for (int t = 0; t < midi.size(); t++) {
      assertTrue("track " + t + " has no events",
          MidiSystem.getSequence(new ByteArrayInputStream(midi.get(t))).getTickLength() > 0);
    }
  }
}
