import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;
import javax.sound.midi.MetaMessage;
import javax.sound.midi.MidiEvent;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Sequence;
import javax.sound.midi.ShortMessage;
import javax.sound.midi.Track;

/**
 * Writes the game's resources into the folder args[0]: /res1.dat../res6.dat, the area files
 * res10-13, the enemy sets res15-18 and res50-53, the level maps res20-39 (from Levels.planes),
 * and the loose PNGs. The art is blank placeholders: one-colour boxes of the sizes and frame counts
 * the code uses, a different colour per slot. The text comes from tools/resgen/text.txt.
 *
 * Container (Utils.loadResource / processNextChunk): int32 table size = 5 x chunks, then per chunk
 * a type byte and an int32 payload length, then the payloads. All numbers big-endian.
 */
public class ResGen {

    static File out;

    /** Library selectors of an atlas chunk: 0 spriteBank, 9 tileBank (14..19 effectBank, 10..12 areaBank). */
    static final int MAIN = 0, TILES = 9;

    /** Frame counts and sizes: {slot, width, height, frames}. */
    static final int[][] MAIN_SPRITES = {
        // player: idle, run, jump, crouch, shoot, shoot crouched, hurt, death
        {0, 80, 100, 4}, {1, 80, 100, 8}, {2, 80, 100, 6}, {3, 80, 100, 4},
        {4, 80, 100, 6}, {5, 80, 100, 6}, {6, 80, 100, 4}, {7, 80, 100, 8},
        // bullets (WEAPONS cols 4, 5), grenade, casing, muzzle flash
        {8, 30, 10, 2}, {9, 42, 14, 2}, {10, 24, 24, 8}, {11, 12, 8, 4}, {12, 28, 24, 3},
        // impact, smoke, explosion column, flashes, debris, sparks, dust
        {13, 28, 28, 4}, {14, 56, 56, 6}, {15, 60, 160, 6}, {16, 40, 40, 6}, {17, 36, 40, 3},
        {18, 20, 20, 6}, {19, 20, 20, 4}, {20, 10, 10, 4}, {21, 32, 16, 4}, {22, 24, 24, 4},
        {23, 12, 12, 4},
        // crane body and chain, walker body and arm
        {30, 96, 48, 2}, {31, 8, 240, 1}, {32, 114, 114, 4}, {33, 60, 30, 2},
        // enemy types 0 and 1 (34 must reach frame 7), type-1 flash
        {34, 80, 80, 10}, {35, 80, 80, 4}, {36, 36, 24, 3}, {37, 80, 96, 8}, {38, 80, 96, 8},
        // enemy projectiles (Enemy.projectileSpecs cols 1, 2), area-2 debris; 39 and 65 are aimed
        // (Enemy.classifyAngle picks frames 0..8)
        {39, 16, 16, 9}, {40, 36, 14, 4}, {41, 18, 32, 4}, {62, 34, 10, 4}, {63, 34, 10, 4},
        {64, 26, 18, 4}, {65, 34, 34, 9}, {58, 20, 20, 4},
        // hit popups
        {76, 48, 48, 4}, {77, 48, 48, 4}};

    /**
     * tileBank slots that are not 48x48 at the drawing point: {slot, width, height, top offset}.
     * Moving platforms (2 tiles, PLATFORM_SPRITES[area] + 0/1) are drawn TILE_PLUS (54) above the surface
     * the robot stands on, the conveyor 15 half a tile above its cell, so their boxes start that far
     * down, at the robot's feet. Exit door (3x3), HUD parts.
     */
    static final int[][] TILE_SIZES = {
        {12, 96, 48, 54}, {13, 96, 48, 54}, {35, 96, 48, 54}, {36, 96, 48, 54}, {38, 96, 48, 54},
        {39, 96, 48, 54}, {41, 96, 48, 54}, {42, 96, 48, 54}, {15, 48, 48, 24}, {14, 144, 144},
        {26, 56, 56}, {27, 180, 64}, {31, 88, 14}, {32, 36, 36}, {34, 80, 10}, {44, 36, 36}};

    /** effectBank slots per area that are not 48x48 (bodies, bosses, flashes). */
    static final int[][][] ENEMY_SIZES = {
        {{2, 96, 96}, {8, 96, 96}, {10, 84, 72}, {14, 96, 96}, {15, 96, 96}, {9, 96, 96}, {12, 96, 96}, {16, 48, 32}},
        {{2, 96, 96}, {4, 96, 96}, {7, 96, 96}, {8, 96, 96}, {13, 96, 96}, {17, 96, 96}, {20, 96, 96}, {22, 96, 96},
         {25, 144, 144}, {29, 96, 96}, {18, 48, 32}},
        {{4, 150, 96}, {6, 96, 96}, {5, 96, 96}, {12, 96, 96}, {13, 96, 96}, {18, 96, 96}, {19, 96, 96},
         {0, 64, 64}, {1, 96, 96}, {2, 24, 24}, {20, 48, 32}},
        {{1, 96, 96}, {4, 96, 96}, {6, 96, 96}, {7, 96, 96}, {9, 96, 96}, {10, 96, 96}, {3, 144, 144},
         {0, 96, 96}, {8, 48, 32}}};

    /** tileIndexLimit per area (KybernatorGame.levelTileBase). */
    static final int[] TILE_LIMIT = {60, 70, 50, 50};

    public static void main(String[] args) throws Exception {
        // This is set before any AWT class is touched, so fonts and images can be drawn without a
        // display.
        System.setProperty("java.awt.headless", "true");
        out = new File(args[0]);
        out.mkdirs();

        // If a font file is missing, createFont throws and the run stops before any .dat is
        // written.
        Font sans = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans.ttf"));
        Font bold = Font.createFont(Font.TRUETYPE_FONT, new File("/usr/share/fonts/truetype/dejavu/DejaVuSans-Bold.ttf"));

        // res1: loading animation first (painted from the moment res2 loads), then the two fonts.
        new Dat().sprite(grid(74, 32, 32, boxes(32, 32, 8, 8, new Color(0xE0C040)), 8, 1))
            .sprite(font(66, bold.deriveFont(20f), true))
            .sprite(font(75, sans.deriveFont(19f), false)).write("res1.dat");

        // res2: the text lines.
        new Dat().add(4, text(Files.readAllLines(Paths.get("tools/resgen/text.txt"), StandardCharsets.US_ASCII)))
            .write("res2.dat");

        // res3: music, chunk index = track: 0 menu, 1..4 areas 0..3.
        new Dat().add(3, midi(0, 112, new int[] {60, 64, 67, 72, 67, 64, 62, 65, 69, 74, 69, 65, 59, 62, 67, 71}))
            .add(3, midi(29, 140, new int[] {57, 57, 60, 57, 62, 57, 64, 62, 57, 57, 60, 57, 55, 57, 52, 55}))
            .add(3, midi(81, 150, new int[] {50, 53, 50, 55, 50, 57, 55, 53, 50, 53, 50, 55, 58, 57, 55, 53}))
            .add(3, midi(89, 100, new int[] {64, 0, 67, 0, 71, 0, 69, 67, 64, 0, 62, 0, 59, 0, 62, 64}))
            .add(3, midi(30, 160, new int[] {45, 48, 45, 51, 45, 50, 48, 45, 45, 48, 45, 51, 53, 51, 50, 48}))
            .write("res3.dat");

        // res4: menu window parts. 67 corners, 68 top/bottom edge, 69 side edges (edge width and
        // height = windowPaddings 18), 72 soft-key icons, 73 screen background tile, 79 text-area
        // tile, 80 keyboard key halves and menu highlight caps (frame 0 left, 1 middle, 2 right).
        Color edge = new Color(0x8090B0);
        new Dat().sprite(grid(67, 18, 18, boxes(18, 18, 4, 4, edge), 4, 1))
            .sprite(grid(68, 18, 18, boxes(18, 18, 2, 2, edge), 2, 1))
            .sprite(grid(69, 18, 18, boxes(18, 18, 2, 2, edge), 2, 1))
            .sprite(grid(72, 56, 56, labels(56, 56, new Color(0x3A6EA5), bold.deriveFont(15f), "OK", "?", "BACK", "NEXT", "EXIT"), 5, 1))
            .sprite(grid(73, 64, 64, boxes(64, 64, 1, 1, new Color(0x101828)), 1, 1))
            .sprite(grid(79, 32, 32, boxes(32, 32, 1, 1, new Color(0x283850)), 1, 1))
            .sprite(grid(80, 36, 36, boxes(36, 36, 3, 3, new Color(0x2050A0)), 3, 1))
            .write("res4.dat");

        // res5: player, shots, effects and enemy types 0 and 1 (main library, drawn with a facing).
        Dat res5 = new Dat();
        // Each row becomes one atlas chunk. Chunks follow table order, not slot order, so slot 58
        // comes after 65.
        for (int[] s : MAIN_SPRITES) {
            res5.sprite(strip(MAIN, s[0], s[1], s[2], 0, s[3], colour(0, s[0])));
        }
        res5.write("res5.dat");

        // res6: all 45 tileBank slots, 8 frames each (trampoline 5 needs 7, conveyors cycle 0..3).
        Dat res6 = new Dat();
        // Every slot from 0 to 44 gets a chunk. Slots not listed in TILE_SIZES fall back to 48x48
        // with top offset 0.
        for (int slot = 0; slot < 45; slot++) {
            // Rows with only three numbers (door, HUD parts) get top offset 0 from size().
            int[] wh = size(TILE_SIZES, slot, 48, 48);
            res6.sprite(strip(TILES, slot, wh[0], wh[1], wh[2], 8, colour(1, slot)));
        }
        res6.write("res6.dat");

        // Each area writes one areaBank file and two identical effectBank files.
        for (int area = 0; area < 4; area++) {
            // res10..13: areaBank (grid slots 200+k): 0 tileset A (values 1..limit), 1 tileset B
            // (values limit+1..149), 2 background, 3 ground strip (also value 150), 4..10 map
            // objects for values 151..157, 5 frames (area 2 gate: slots 5 and 6, frames 0..4).
            int limit = TILE_LIMIT[area];
            // Rounds up to whole rows of 10. Limit 60 gives rowsA 6, and its 89 B values give
            // rowsB 9. Limit 50 gives 5 and 10.
            int rowsA = (limit + 9) / 10, rowsB = (149 - limit + 9) / 10;
            // Sheets are padded to full rows, so a few cells past the last tile value exist as
            // unused frames.
            Dat areaFile = new Dat()
                .sprite(grid(200, 48, 48, tiles(48, 48, rowsA * 10, 10, colour(2 + area, 0)), 10, rowsA))
                .sprite(grid(201, 48, 48, tiles(48, 48, rowsB * 10, 10, colour(2 + area, 1)), 10, rowsB))
                .sprite(grid(202, 800, 480, labels(800, 480, colour(2 + area, 2).darker().darker(), bold.deriveFont(28f), "AREA " + (area + 1) + " BACKGROUND"), 1, 1))
                .sprite(grid(203, 400, 96, boxes(400, 96, 1, 1, colour(2 + area, 3).darker()), 1, 1));
            // Slots 4 to 10 inclusive give seven object slots, each with 5 frames in one row.
            for (int slot = 4; slot <= 10; slot++) {
                areaFile.sprite(grid(200 + slot, 48, 48, boxes(48, 48, 5, 5, colour(2 + area, slot)), 5, 1));
            }
            areaFile.write("res" + (10 + area) + ".dat");

            // res15..18 and res50..53: all 32 effectBank slots, 10 frames (highest fixed frame the
            // enemies use is 8). The boss file holds the same set, so normal enemies also work in
            // boss levels.
            Dat enemies = new Dat();
            for (int slot = 0; slot < 32; slot++) {
                int[] wh = size(ENEMY_SIZES[area], slot, 48, 48);
                // Selectors 15 to 18 lie inside effectBank's 14..19 range. Slots missing from
                // ENEMY_SIZES are 48x48.
                enemies.sprite(strip(15 + area, slot, wh[0], wh[1], wh[2], 10, colour(6 + area, slot)));
            }
            enemies.write("res" + (15 + area) + ".dat");
            // write only reads the buffers (writeTo leaves them intact), so both files get
            // identical bytes.
            enemies.write("res" + (50 + area) + ".dat");
        }

        // res20..39: planes 0, 1, 2 of level n - 20.
        for (int level = 0; level < 20; level++) {
            // Only the first three planes are written. planes must hold at least three, or
            // indexing throws.
            int[][][] planes = Levels.planes(level);
            // Add order sets chunk order, so chunk k is plane k.
            new Dat().add(2, plane(planes[0])).add(2, plane(planes[1])).add(2, plane(planes[2]))
                .write("res" + (20 + level) + ".dat");
        }

        // Loose images: splash logo and title, touch buttons (normal bn, pressed bp) for the
        // ITEM_TABLE entries with col 9 = 0 or 2, and the orientation guards.
        Font label = bold.deriveFont(22f);
        png("tgl.png", labels(400, 160, new Color(0x204060), label, "LOGO"));
        png("t.png", labels(800, 480, new Color(0x183048), bold.deriveFont(40f), "TITLE"));
        String[] buttons = {"UP", "DOWN", "LEFT", "RIGHT", "FIRE", "MENU", "BACK", "PAUSE", "1", "3",
            null, null, null, null, null, "FIRE", "AUTO", "JUMP", "DOWN"};
        // Null entries make no files, which leaves bn10..bn14 and bp10..bp14 absent.
        for (int i = 0; i < buttons.length; i++) {
            if (buttons[i] != null) {
                // Index 7 (PAUSE) is 64 pixels square. All other buttons are 90.
                int size = i == 7 ? 64 : 90;
                png("bn" + i + ".png", labels(size, size, new Color(0x606878), bold.deriveFont(16f), buttons[i]));
                png("bp" + i + ".png", labels(size, size, new Color(0xC04040), bold.deriveFont(16f), buttons[i]));
            }
        }
        png("wr.png", labels(400, 200, new Color(0x402020), label, "PLEASE TURN THE|PHONE SIDEWAYS"));
        png("wo.png", labels(400, 200, new Color(0x402020), label, "THIS GAME NEEDS|AN 800 x 480 SCREEN"));
    }

    /** One .dat file being built. */
    static class Dat {
        /**
         * Grows in step with body, 5 bytes per chunk: a type byte and an int32 length.
         */
        final ByteArrayOutputStream table = new ByteArrayOutputStream();
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        int count;

        Dat add(int type, byte[] payload) throws IOException {
            DataOutputStream t = new DataOutputStream(table);
            t.writeByte(type);
            t.writeInt(payload.length);
            body.write(payload);
            count++;
            return this;
        }

        Dat sprite(byte[] payload) throws IOException {
            return add(1, payload);
        }

        void write(String name) throws IOException {
            try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(out, name)))) {
                // Writes the table size in bytes, not a chunk count. Three chunks give 15.
                o.writeInt(5 * count);
                // The table comes before all payloads, so each payload's offset is the running sum
                // of the earlier lengths.
                table.writeTo(o);
                body.writeTo(o);
            }
        }
    }

    /** Type-1 payload: int16 length of the header that follows, the header, then the PNG file. */
    static byte[] sprite(ByteArrayOutputStream header, BufferedImage image) throws IOException {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(chunk);
        // The int16 header length lets the reader find where the PNG starts after a header of any
        // size.
        d.writeShort(header.size());
        header.writeTo(d);
        png.writeTo(d);
        return chunk.toByteArray();
    }

    /**
     * Grid chunk (layout 0) for spriteBank[slot], or areaBank[slot - 200] from 200 on: cols x rows
     * equal cells, read row by row. Flag 0x04 (whole PNG), not mirrored, so every cell is a frame.
     */
    static byte[] grid(int slot, int cellW, int cellH, BufferedImage image, int cols, int rows) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeByte(0);
        // Written as one byte, so slots must stay below 256. The highest used here is 210.
        h.writeByte(slot);
        // Full sheet size in pixels. Four 18x18 cells in one row give 72x18.
        h.writeShort(cellW * cols);
        h.writeShort(cellH * rows);
        h.writeByte(cols);
        h.writeByte(rows);
        h.writeByte(0x04);
        h.writeByte(8);
        h.writeShort(0);
        h.writeByte(0);
        return sprite(header, image);
    }

    /**
     * Atlas chunk (layout 1) holding one sprite, its frames stacked in an image one frame wide
     * (x 0, left offset 0). The loader's mirrored x ([1] = image width - x - view width) is then 0 like
     * x, so flags 0x06 (whole PNG, the same image for both facings) draw the right cell either way.
     * widths[i] is frame i's width; frames narrower than viewW (font glyphs) are left-aligned.
     * top is every frame's top offset (the view is top + frameH high): drawn that far below the point.
     */
    static byte[] atlas(int selector, int slot, int viewW, int frameH, int top, int[] widths, BufferedImage image) throws IOException {
        ByteArrayOutputStream header = new ByteArrayOutputStream();
        DataOutputStream h = new DataOutputStream(header);
        h.writeByte(1);
        h.writeByte(selector);
        h.writeShort(viewW);
        // The whole image is one frame wide with frames stacked. Eight 100-pixel frames make it
        // 800 high.
        h.writeShort(frameH * widths.length);
        h.writeByte(0x06);
        h.writeByte(8);
        h.writeShort(0);
        h.writeByte(1);
        h.writeByte(slot);
        h.writeShort(viewW);
        // View height includes the top offset. Tile slot 12 gives 54 + 48 = 102.
        h.writeShort(top + frameH);
        h.writeByte(widths.length);
        for (int i = 0; i < widths.length; i++) {
            h.writeShort(0);
            // Frame i starts i frame heights down, matching how boxes() and font() stack frames in
            // a single column.
            h.writeShort(i * frameH);
            h.writeByte(0);
            // top, widths[i] and frameH are single bytes, so each must stay within 0..255.
            h.writeByte(top);
            h.writeByte(widths[i]);
            h.writeByte(frameH);
        }
        h.writeByte(0);
        return sprite(header, image);
    }

    static byte[] strip(int selector, int slot, int w, int h, int top, int frames, Color c) throws IOException {
        int[] widths = new int[frames];
        Arrays.fill(widths, w);
        // One column (cols 1), so frames stack vertically at x 0, as atlas requires.
        return atlas(selector, slot, w, h, top, widths, boxes(w, h, frames, 1, c));
    }

    /**
     * A font in spriteBank[slot]: glyph g = character 32 + g, frame width = advance (metric 6),
     * left offset 0, sprite height = line height. White with a dark shadow so it reads on the
     * window colours. With keyIcons the four keyboard keys (GameData.LOWER_CHARSET) get symbols:
     * '\\' shift, '[' backspace, ']' cancel, '^' OK.
     */
    static byte[] font(int slot, Font f, boolean keyIcons) throws IOException {
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        FontMetrics fm = probe.getFontMetrics(f);
        // The extra pixel leaves room for the shadow, which is drawn one pixel lower.
        int lineH = fm.getAscent() + fm.getDescent() + 1;
        // 95 glyphs cover the printable ASCII range 32..126.
        String[] glyphs = new String[95];
        int[] widths = new int[95];
        int maxW = 0;
        for (int i = 0; i < 95; i++) {
            char c = (char) (32 + i);
            String s = String.valueOf(c);
            if (keyIcons) {
                String icon = c == '\\' ? "\u21E7" : c == '[' ? "\u2190" : c == ']' ? "\u2715" : c == '^' ? "\u2713" : null;
                // An icon replaces the plain character only when the font can draw it. Otherwise
                // the key keeps its ASCII glyph.
                if (icon != null && f.canDisplay(icon.charAt(0))) {
                    s = icon;
                }
            }
            glyphs[i] = s;
            // The extra pixel is for the shadow, which is drawn one pixel to the right.
            widths[i] = fm.stringWidth(s) + 1;
            maxW = Math.max(maxW, widths[i]);
        }
        // All frames sit at x 0, so the image only needs to be as wide as the widest glyph.
        BufferedImage image = new BufferedImage(maxW, lineH * 95, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f);
        for (int i = 0; i < 95; i++) {
            // Baseline of glyph i inside its own lineH-high row.
            int base = i * lineH + fm.getAscent();
            g.setColor(new Color(0x101010));
            g.drawString(glyphs[i], 1, base + 1);
            g.setColor(Color.WHITE);
            g.drawString(glyphs[i], 0, base);
        }
        g.dispose();
        return atlas(MAIN, slot, maxW, lineH, 0, widths, image);
    }

    /** A sheet of frames laid out cols wide: each a box of colour c (slightly darker per frame) with a darker outline. */
    static BufferedImage boxes(int w, int h, int frames, int cols, Color c) {
        // Rounds up, so a partly filled last row still gets space.
        int rows = (frames + cols - 1) / cols;
        BufferedImage image = new BufferedImage(w * cols, h * rows, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int f = 0; f < frames; f++) {
            int x = (f % cols) * w, y = (f / cols) * h;
            // Shade repeats every 5 frames. Frame 0 is at full colour, frame 4 at 0.76, and frame
            // 5 at full again.
            float k = 1f - 0.06f * (f % 5);
            g.setColor(new Color((int) (c.getRed() * k), (int) (c.getGreen() * k), (int) (c.getBlue() * k)));
            g.fillRect(x, y, w, h);
            g.setColor(c.darker().darker());
            g.drawRect(x, y, w - 1, h - 1);
        }
        g.dispose();
        return image;
    }

    /** A tile sheet: like boxes, but each tile shifts the hue a little so neighbouring tiles differ. */
    static BufferedImage tiles(int w, int h, int frames, int cols, Color c) {
        float[] hsb = Color.RGBtoHSB(c.getRed(), c.getGreen(), c.getBlue(), null);
        BufferedImage image = new BufferedImage(w * cols, h * ((frames + cols - 1) / cols), BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        for (int f = 0; f < frames; f++) {
            // Hue steps along each row of 10 and brightness steps per row. Ten rows reach 0.55 +
            // 0.36 = 0.91.
            Color t = Color.getHSBColor(hsb[0] + 0.02f * (f % 10), hsb[1], 0.55f + 0.04f * (f / 10));
            g.setColor(t);
            g.fillRect((f % cols) * w, (f / cols) * h, w, h);
            g.setColor(t.darker());
            g.drawRect((f % cols) * w, (f / cols) * h, w - 1, h - 1);
        }
        g.dispose();
        return image;
    }

    /** One box per label, side by side, each of colour c with its label centred ('|' breaks a line). */
    static BufferedImage labels(int w, int h, Color c, Font f, String... texts) {
        // Columns equal the number of labels, so all boxes sit side by side in one row.
        BufferedImage image = boxes(w, h, texts.length, texts.length, c);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        g.setFont(f);
        g.setColor(Color.WHITE);
        FontMetrics fm = g.getFontMetrics();
        for (int i = 0; i < texts.length; i++) {
            String[] lines = texts[i].split("\\|");
            // Centres the whole block of lines vertically, with y at the first line's baseline.
            int y = (h - lines.length * fm.getHeight()) / 2 + fm.getAscent();
            for (String line : lines) {
                g.drawString(line, i * w + (w - fm.stringWidth(line)) / 2, y);
                y += fm.getHeight();
            }
        }
        g.dispose();
        return image;
    }

    static void png(String name, BufferedImage image) throws IOException {
        ImageIO.write(image, "png", new File(out, name));
    }

    /** A colour per library and slot, spread around the hue circle. */
    static Color colour(int bank, int slot) {
        // Stepping by the golden-ratio fraction puts neighbouring slots far apart in hue.
        float hue = ((bank * 11 + slot) * 0.618034f) % 1f;
        // Saturation switches between 0.55 and 0.85 every 7 slots.
        return Color.getHSBColor(hue, 0.55f + 0.3f * ((slot / 7) % 2), 0.9f);
    }

    static int[] size(int[][] table, int slot, int w, int h) {
        for (int[] row : table) {
            if (row[0] == slot) {
                // The optional fourth column is the top offset, which defaults to 0.
                return new int[] {row[1], row[2], row.length > 3 ? row[3] : 0};
            }
        }
        return new int[] {w, h, 0};
    }

    /**
     * Type-4 payload: two ignored bytes, u16 count of line separators, then the lines joined by
     * '\r'. In text.txt each file line is one text line and '|' stands for a line break ('\n').
     */
    static byte[] text(List<String> lines) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (int n = 0; n < lines.size(); n++) {
            String line = lines.get(n);
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                // Only printable ASCII is allowed. Bytes outside ASCII already fail when the file
                // is read as US_ASCII.
                if (c < 32 || c > 126) {
                    throw new IOException("text.txt line " + (n + 1) + ": character " + (int) c + " outside 32..126");
                }
                // A '#' needs at least 11 more characters on the same line. With '#' at index i,
                // the line must be at least i + 12 long.
                if (c == '#' && i + 11 >= line.length()) {
                    throw new IOException("text.txt line " + (n + 1) + ": escape shorter than 12 characters");
                }
                body.write(c == '|' ? '\n' : c);
            }
            // '\r' goes only between lines, never after the last one.
            if (n < lines.size() - 1) {
                body.write('\r');
            }
        }
        ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(chunk);
        d.writeByte(0);
        d.writeByte(0);
        // Counts separators, so it is one less than the number of lines.
        d.writeShort(lines.size() - 1);
        body.writeTo(d);
        return chunk.toByteArray();
    }

    /**
     * Type-3 payload: a Standard MIDI File (type 0) playing notes (0 = rest) as eighth notes on
     * channel 0 with the given program, over a bass note on channel 1 every two beats, twice.
     */
    static byte[] midi(int program, int bpm, int[] notes) throws Exception {
        // 24 ticks per quarter note, so the 12-tick step below is an eighth note.
        Sequence seq = new Sequence(Sequence.PPQ, 24);
        Track t = seq.createTrack();
        // Microseconds per quarter note. 112 bpm gives 535714.
        int mpq = 60000000 / bpm;
        // The tempo meta event carries that value as three big-endian bytes.
        t.add(new MidiEvent(new MetaMessage(0x51, new byte[] {(byte) (mpq >> 16), (byte) (mpq >> 8), (byte) mpq}, 3), 0));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 0, program, 0), 0));
        t.add(new MidiEvent(new ShortMessage(ShortMessage.PROGRAM_CHANGE, 1, 33, 0), 0));
        for (int round = 0; round < 2; round++) {
            for (int i = 0; i < notes.length; i++) {
                // The second round starts right after the first. With 16 notes it begins at tick
                // 192.
                long tick = (round * notes.length + i) * 12L;
                if (notes[i] > 0) {
                    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 0, notes[i], 90), tick));
                    // Each note lasts 10 of its 12 ticks, leaving a short gap before the next.
                    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 0, notes[i], 0), tick + 10));
                }
                // Every fourth eighth note is every two beats.
                if (i % 4 == 0) {
                    // The bass is two octaves below the melody note. On a rest it uses the first
                    // note instead.
                    int bass = (notes[i] > 0 ? notes[i] : notes[0]) - 24;
                    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_ON, 1, bass, 80), tick));
                    // The bass is held 44 of its 48 ticks, so it ends just before the next bass
                    // note.
                    t.add(new MidiEvent(new ShortMessage(ShortMessage.NOTE_OFF, 1, bass, 0), tick + 44));
                }
            }
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        MidiSystem.write(seq, 0, o);
        return o.toByteArray();
    }

    /**
     * Type-2 payload of one map plane (20 rows x 150 columns): flag 0x10, then 3000 literal bytes
     * (255 would start a run in Utils' decoder).
     */
    static byte[] plane(int[][] p) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Flag 0x10 precedes the plane's bytes, which follow row by row.
        o.write(0x10);
        for (int[] row : p) {
            for (int v : row) {
                // 255 is rejected, so every byte stays a literal and no run is started.
                if (v < 0 || v > 254) {
                    throw new IOException("map value " + v + " outside 0..254");
                }
                o.write(v);
            }
        }
        return o.toByteArray();
    }
}
