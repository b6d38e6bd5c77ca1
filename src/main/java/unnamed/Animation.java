/*
 * Builds a framed text window from one WINDOW_DEFS entry, draws it, and turns key and pointer
 * input into commands on the shared GameScreen. The constructor calls open, which reads the
 * definition and its padding, sizes the box, and runs layoutFrame and layoutLines. layoutLines
 * wraps the text into the static rowTable, which render, seekTag and hitTestTag all read back, so
 * a layout must run before those are called. Each frame, update reads and clears input state held
 * on GameScreen, scrolls or moves a menu cursor, and dispatches through handleCommand, while paint
 * draws the background, frame, scrollbar, rows and soft keys. Twelve-character '#' tags inside the
 * text switch fonts, insert pictures or other lines, hide lines by flag, and make rows selectable.
 */
package unnamed;

public class Animation
{
    /**
     * Box rectangle in screen pixels. In a definition, -1 means centred or derived from the
     * screen, and any other negative value v reads layoutPositions[-v-2]; open resolves these, and
     * layoutFrame may then shift and grow the box to fit whole edge tiles.
     */
    public int left;
    public int top;
    public int width;
    public int height;
    /**
     * Rows shown at once. open first derives it from the maximum height, then caps it at lineCount
     * once the text is laid out.
     */
    public int visibleLines;
    /**
     * Number of rows stored in rowTable by the last layoutLines call. render and update never read
     * rowTable entries at or beyond this count.
     */
    public int lineCount;
    /**
     * Inner text rectangle. layoutFrame computes contentX, contentY, contentWidth and
     * contentHeight from the box minus padding[3]+padding[5] across and padding[4]+padding[6]
     * down, on both sides.
     */
    public int contentX;
    public int contentY;
    public int textX;
    /**
     * Wrap width used by layoutLines; anything that changes width must rerun layoutFrame so this
     * stays in step.
     */
    public int contentWidth;
    private int contentHeight;
    /**
     * Widest selectable row in pixels, including room for the widest choice of any option tag. It
     * sizes the cursor highlight and the row tap area, and open caps it at width.
     */
    private int rowWidth;
    /**
     * Row index of the menu cursor in state 3. scrollUp and scrollDown keep it between
     * firstSelectableRow and lastSelectableRow, wrapping at either end.
     */
    private int cursorLine;
    /**
     * render sets this to -100 at the start of every call.
     */
    public int hoverIndex;
    public int alignment;
    public int mode;
    // per row: bits 25-31 char count, bits 15-24 pixel width, bits 0-14 text offset
    private static int[] rowTable = new int[300];
    /**
     * Cursor position counted from the first selectable row, recomputed by update and by every
     * seekTag call.
     */
    public int selectedRow;
    /**
     * Padding set chosen by the definition. Indices 3 and 4 are the frame thickness across and
     * down, 5 and 6 extra inner gaps, 7 the soft-key inset, 8 a flag that makes every glyph
     * font.width wide when 1, 9 the line spacing, and 10 and 11 extra inset for the text tile;
     * index 2 is the side margin for auto-width boxes.
     */
    private int[] padding;
    /**
     * Source line being shown. Besides reading it, render writes new frame numbers back into
     * animated picture tags.
     */
    private StringBuffer text;
    /**
     * First and last character positions of the current page. pageEnd starts at the buffer length
     * and layoutLines pulls it back to just before a '#W' header.
     */
    private int pageStart;
    private int pageEnd;
    /**
     * Index of the first visible row, kept between 0 and lastOffset by the scroll methods.
     */
    public int scrollOffset;
    /**
     * Colour set from COLOR_SETS. render and paint use slot 0 for the inner fill, 2 for the cursor
     * highlight, 3 for the scroll track and thumb, and 4 for the thumb while pressed; -1 in slot 0
     * or 2 skips that fill.
     */
    private int[] colors = {0, 16777215, 255, 0, 1118481, 0};
    /**
     * Rows of ACTION_TABLE for the two soft keys, or -1 for none. In a row, [0] is the soft-key
     * sprite frame and type, [1] and [2] the command and argument, and [4] is 1 when the key
     * starts enabled.
     */
    private int leftActionIndex;
    private int rightActionIndex;
    private boolean leftEnabled;
    private boolean rightEnabled;
    /**
     * Public request to confirm. update consumes it by sending boxCommand and clearing it.
     */
    public boolean firePending;
    /**
     * Soft-key positions, computed once per constructor call and shared by every window.
     */
    public static int softKeyY;
    public static int leftSoftKeyX;
    public static int rightSoftKeyX;
    /**
     * Sprites of the tile set named by the definition. Any of them may be null; frameCorner is
     * used whenever frameTop or frameSide is drawn with two frames or fewer, or sized by
     * layoutFrame.
     */
    private Sprite frameCorner;
    private Sprite frameTop;
    private Sprite frameSide;
    private Sprite frameBottom;
    private Sprite softKeySprite;
    private Sprite textTile;
    private Sprite backgroundTile;
    private Sprite highlightTile;
    /**
     * Tile counts that cover the screen, and the inner text area, with a partial tile rounding up.
     */
    private int bgColumns;
    private int bgRows;
    private int textColumns;
    private int textRows;
    /**
     * Whole edge tiles along the top and the side, set by layoutFrame when the edge sprite has
     * lastFrame() equal to 1 and used by paint for two-frame edges.
     */
    private int topEdgeTileCount;
    private int sideEdgeTileCount;
    /**
     * Pixel height of all laid-out text, summed line by line in layoutLines and compared with the
     * visible height to shrink the box.
     */
    private int totalHeight;
    private Sprite icon;
    private boolean animateIcon;
    /**
     * Picture-box kind from the '#W' header. Kind 1 places the icon at the left of the content,
     * any other kind at the right.
     */
    private int kind;
    private Sprite font;
    /**
     * Row height in pixels, taken from the box font; selectable rows add lineSpacing below them.
     */
    public int lineHeight;
    public int lineSpacing;
    /**
     * Row alignment used by render: 2 right, 4 centred, anything else left. open accepts 1 to 4
     * from the definition, and a selectable row forces 4.
     */
    private int anchor;
    /**
     * First and last rows holding an 'A', 'O' or 'I' tag, or -1 before layout. The two offsets are
     * the scroll positions that bring each of those rows to the bottom of the view, clamped at 0.
     */
    private int firstSelectableRow;
    private int lastSelectableRow;
    private int firstOffset;
    private int lastOffset;
    private boolean scrollbarVisible;
    private boolean highlighted;
    /**
     * Scroll thumb rectangle, computed by updateScrollBar whenever the lines do not all fit.
     */
    private int thumbX;
    private int thumbWidth;
    private int thumbY;
    private int thumbHeight;
    /**
     * Command and argument sent to handleCommand on confirm, on firePending, and on a tap inside a
     * non-scrolling box. A '#W' header replaces boxCommand with its own digit.
     */
    private int boxCommand;
    private int boxCommandArg;
    public boolean isOpen;
    /**
     * Box mode: 0 plain text, 1 picture box opened by a '#W' header, 2 no text at all, 3 menu with
     * selectable rows. Only an open call with a non-negative index resets it to 0.
     */
    public int state;
    /**
     * Row of WINDOW_DEFS this window was opened from; a negative open index keeps it.
     */
    public int itemIndex;
    public static GameScreen game;
    /**
     * Advance of glyph 0. Glyphs are indexed from character code 32, so glyph 0 is the space
     * character.
     */
    private static int spaceWidth;
    /**
     * Paint mode from the definition. 0 also fills the whole screen first, 3 skips the box itself,
     * 2 draws once and becomes 10, and 10 draws only while game.vibrateOn is true.
     */
    private int renderState;
    /**
     * Measured in open to set the least width of a picture box beside its icon.
     */
    private StringBuffer sampleText;

    /**
     * open must run first, since the soft-key positions come from its cursor sprite and
     * padding. These positions are static and shared by every instance.
     */
    public Animation(final int index, final GameScreen screen) {
        this.leftEnabled = false;
        this.rightEnabled = false;
        this.firePending = false;
        this.anchor = 1;
        this.boxCommand = 2;
        this.boxCommandArg = 0;
        this.sampleText = new StringBuffer("Test string");
        // Every new window replaces the shared GameScreen reference used by all windows.
        Animation.game = screen;
        this.open(index);
        // Soft keys sit padding[7] in from the bottom and side edges, centred on their sprite.
        // With screenHeight 320, a 20 px tall sprite and padding[7] of 4, softKeyY is 320 - 10 - 4
        // = 306.
        Animation.softKeyY = Animation.game.screenHeight - this.softKeySprite.height / 2 - this.padding[7];
        Animation.leftSoftKeyX = this.padding[7] - this.softKeySprite.width / 2;
        Animation.rightSoftKeyX = Animation.game.screenWidth - this.softKeySprite.width / 2 - this.padding[7];
    }

    /**
     * Sets every layout field from WINDOW_DEFS[index]. A negative index reuses the current item
     * and text and continues from the page break found by the last layout. Any exception ends
     * loading silently, leaving the fields set so far.
     */
    public void open(final int index) {
        // The redraw flag on the codec is cleared before anything else, including on the path that
        // later fails inside the try block.
        Animation.game.codec.needsRedraw = false;
        try {
            // A negative index also keeps state, so a continued page stays in the mode the
            // previous page left unless the header below changes it.
            if (index >= 0) {
                this.itemIndex = index;
                this.pageStart = 0;
                this.state = 0;
            }
            else {
                // pageEnd still holds the previous page end here, so this points at the '#W'
                // header of the next page.
                this.pageStart = this.pageEnd + 1;
            }
            // Per-open settings are reset here so nothing from an earlier page or window leaks
            // into the new layout.
            this.isOpen = true;
            this.anchor = 1;
            this.icon = null;
            this.animateIcon = false;
            this.scrollOffset = 0;
            this.rowWidth = 0;
            this.alignment = 0;
            this.mode = 2;
            this.scrollbarVisible = false;
            this.highlighted = false;
            // Definition slots read below: [0] line index or -1, [1]-[4] left, top, width and
            // maximum height, [5] tile and colour set, [6]-[7] command and argument, [8] anchor,
            // [9]-[10] soft keys, [11] font, [12] full-screen flag, [13] animation speed, [14]
            // paint mode, [15] padding set.
            final int[] spriteDef = Animation.game.WINDOW_DEFS[this.itemIndex];
            this.padding = Animation.game.windowPaddings[spriteDef[15]];
            if ((spriteDef[8] != 0) && (spriteDef[8] <= 4)) {
                this.anchor = (spriteDef[8] & 0x7);
            }
            this.left = spriteDef[1];
            this.top = spriteDef[2];
            this.width = spriteDef[3];
            this.boxCommand = spriteDef[6];
            this.boxCommandArg = spriteDef[7];
            final Sprite[] tiles = Animation.game.tileGrid[spriteDef[5]];
            this.font = Animation.game.fonts[spriteDef[11]];
            this.frameCorner = tiles[0];
            this.frameTop = tiles[1];
            this.frameSide = tiles[2];
            this.frameBottom = tiles[3];
            this.softKeySprite = tiles[4];
            this.textTile = tiles[5];
            this.backgroundTile = tiles[6];
            this.highlightTile = tiles[7];
            this.colors = Animation.game.COLOR_SETS[spriteDef[5]];
            this.renderState = spriteDef[14];
            this.lineHeight = this.font.height;
            // A negative maximum height of -1 gives four fifths of the screen, for example 320 / 5
            // * 4 = 256; other negatives v read layoutPositions[-v-2], so -2 reads slot 0.
            int maxHeight = spriteDef[4];
            if (spriteDef[4] < 0) {
                if (spriteDef[4] == -1) {
                    maxHeight = Animation.game.screenHeight / 5 * 4;
                }
                else {
                    maxHeight = Animation.game.layoutPositions[spriteDef[4] * -1 - 2];
                }
            }
            // Width -1 fills the screen less padding[2] on each side, but on a landscape screen it
            // becomes seven ninths of the width instead: 320 / 9 * 7 = 245.
            if (spriteDef[3] < 0) {
                if (spriteDef[3] == -1) {
                    this.width = Animation.game.screenWidth - this.padding[2] * 2;
                    if (Animation.game.screenWidth > Animation.game.screenHeight) {
                        this.width = Animation.game.screenWidth / 9 * 7;
                    }
                }
                else {
                    this.width = Animation.game.layoutPositions[spriteDef[3] * -1 - 2];
                }
            }
            // A definition with no line shows no text, and its height stays at maxHeight.
            if (spriteDef[0] == -1) {
                this.state = 2;
            }
            else {
                this.text = Animation.game.currentLines[spriteDef[0]];
                // The header test below reads the first two characters of the buffer, while its
                // fields are read relative to pageStart.
                this.pageEnd = this.text.length();
                // A '#W' header marks a picture box. Its fields are kind at +2, sprite id at +3, a
                // 2-digit value at +6 and boxCommand at +8, and 13 chars are skipped after it.
                if ((this.text.charAt(0) == '#') && (this.text.charAt(1) == 'W')) {
                    this.state = 1;
                    this.kind = Animation.game.codec.parseNumber(this.text, this.pageStart + 2, 1);
                    // Only kinds 1 and 2 take an icon; any other kind, or an icon slot that is
                    // null, gives a box half the screen wide with a 4:3 height, for example 120 by
                    // 90 on a 240 wide screen.
                    if ((this.kind == 1) || (this.kind == 2)) {
                        final int spriteId = Animation.game.codec.parseNumber(this.text, this.pageStart + 3, 3);
                        // Sprite ids select a bank by hundreds. 300 and up read effectBank,
                        // 200–299 read areaBank, 100–199 read tileBank, and below 100 read
                        // spriteBank. For example, 215 reads areaBank[15].
                        if (spriteId > 299) {
                            this.icon = Animation.game.effectBank[spriteId - 300];
                        }
                        else if (spriteId > 199) {
                            this.icon = Animation.game.areaBank[spriteId - 200];
                        }
                        else if (spriteId > 99) {
                            this.icon = Animation.game.tileBank[spriteId - 100];
                        }
                        else {
                            this.icon = Animation.game.spriteBank[spriteId];
                        }
                        if (this.icon != null) {
                            int startFrame = Animation.game.codec.parseNumber(this.text, this.pageStart + 6, 2);
                            // The value 99 makes paint step the icon one frame per call, and the
                            // start frame falls back to 0.
                            if (startFrame == 99) {
                                this.animateIcon = true;
                                startFrame = 0;
                            }
                            this.icon.resetToFrame(startFrame);
                            // The box must be tall enough for the icon plus padding on both sides
                            // and for at least five lines. With a 40 px icon, padding 4 and 2, and
                            // 12 px lines, 52 rises to 60.
                            int minHeight = this.icon.height + (this.padding[4] + this.padding[6]) * 2;
                            if (minHeight < this.lineHeight * 5) {
                                minHeight = this.lineHeight * 5;
                            }
                            if (maxHeight < minHeight) {
                                maxHeight = minHeight;
                            }
                            final int sampleWidth = Animation.game.codec.measureTextWidth(Animation.game.fonts[spriteDef[11]], this.sampleText, 0, this.padding[8] == 1);
                            // The box widens, never narrows, to fit the icon, the sample text and
                            // the side padding twice over.
                            final int neededWidth = this.icon.width + sampleWidth + (this.padding[3] + this.padding[5]) * 2;
                            if (this.width < neededWidth) {
                                this.width = neededWidth;
                            }
                        }
                        else {
                            this.width = Animation.game.screenWidth / 2;
                            maxHeight = this.width / 4 * 3;
                        }
                    }
                    else {
                        this.width = Animation.game.screenWidth / 2;
                        maxHeight = this.width / 4 * 3;
                    }
                    this.boxCommand = Animation.game.codec.parseNumber(this.text, this.pageStart + 8, 1);
                    this.pageStart += 13;
                }
                else {
                    // Plain text boxes reset the GameScreen button group to -1.
                    Animation.game.buttonGroup = -1;
                }
            }
            this.lineSpacing = this.padding[9];
            if (this.top != -1) {
                // A box with a fixed top fits (maxHeight minus padding on both sides) divided by
                // the row step; with maxHeight 256, padding 4 and 2, and a 12 + 2 step, that is
                // 244 / 14 = 17 rows. A centred box (top -1) divides the full maxHeight by
                // lineHeight alone.
                this.visibleLines = (maxHeight - (this.padding[4] + this.padding[6]) * 2) / (this.lineHeight + this.lineSpacing);
            }
            else {
                this.visibleLines = maxHeight / this.lineHeight;
            }
            if (this.state != 2) {
                // Menu boxes count lineSpacing between rows but not after the last one; other
                // boxes stack rows at lineHeight. For 17 plain rows of 12 px and padding 4 and 2,
                // height is 12 + 204 = 216.
                this.height = (this.padding[4] + this.padding[6]) * 2 + this.visibleLines * ((this.state == 3) ? (this.lineHeight + this.lineSpacing) : this.lineHeight) - ((this.state == 3) ? this.lineSpacing : 0);
            }
            else {
                this.height = maxHeight;
            }
            if (this.left < 0) {
                if (this.left == -1) {
                    // The shift binds after the subtraction, so this is (screenWidth - width) / 2,
                    // for example (240 - 200) >> 1 = 20.
                    this.left = Animation.game.screenWidth - this.width >> 1;
                }
                else {
                    this.left = Animation.game.layoutPositions[this.left * -1 - 2];
                }
            }
            this.leftActionIndex = spriteDef[9];
            this.rightActionIndex = spriteDef[10];
            // When an index is negative the matching enabled flag keeps its earlier value; update
            // and paint check the index before the flag.
            if (this.leftActionIndex >= 0) {
                this.leftEnabled = (Animation.game.ACTION_TABLE[this.leftActionIndex][4] == 1);
            }
            if (this.rightActionIndex >= 0) {
                this.rightEnabled = (Animation.game.ACTION_TABLE[this.rightActionIndex][4] == 1);
            }
            this.firePending = false;
            // top -1 is kept for now and resolved below by centring, once the real height is
            // known.
            if (this.top < 0 && this.top != -1) {
                this.top = Animation.game.layoutPositions[this.top * -1 - 2];
            }
            // Full-screen boxes are kept from starting above GameData.topY.
            if (spriteDef[12] == 1) {
                if (this.top < GameData.topY) {
                    this.top = GameData.topY;
                }
            }
            this.leftActionIndex = spriteDef[9];
            this.rightActionIndex = spriteDef[10];
            // This first frame pass gives layoutLines its wrap width; it runs again below once the
            // height has shrunk to the text.
            this.layoutFrame();
            // Cleared here because layoutLines adds to it for every line it lays out.
            this.totalHeight = 0;
            if (this.state != 2) {
                this.lineCount = this.layoutLines();
                if (this.visibleLines > this.lineCount) {
                    this.visibleLines = this.lineCount;
                }
                // Every box except a picture box with an icon shrinks its height to the laid-out
                // text.
                if (this.state != 1 || (this.state == 1 && this.icon == null)) {
                    // If the text is shorter than the visible rows, the text height wins: 5 rows
                    // of 12 px give 60, and with totalHeight 40 the content becomes 40 px tall.
                    int fitHeight = this.visibleLines * ((this.state == 3) ? (this.lineHeight + this.lineSpacing) : this.lineHeight);
                    if (fitHeight > this.totalHeight + ((this.state == 3) ? this.lineSpacing : 0)) {
                        fitHeight = this.totalHeight;
                    }
                    this.height = (this.padding[4] + this.padding[6]) * 2 + (fitHeight - ((this.state == 3) ? this.lineSpacing : 0));
                    // A centred definition is placed in the middle of the usable height: the
                    // screen less the top bar for full-screen boxes, less the bottom bar too when
                    // the box plus two bar widths leaves no side room and a soft key exists. With
                    // screen 320, topY 20 and height 100, top is 20 + (300 - 100) / 2 = 120.
                    if (spriteDef[2] == -1) {
                        int topBar2;
                        if (spriteDef[12] == 1) {
                            topBar2 = GameData.topY;
                        }
                        else {
                            topBar2 = 0;
                        }
                        int usableH = Animation.game.screenHeight - topBar2;
                        if (Animation.game.screenWidth - (this.width + GameData.barHeight * 2) <= 0) {
                            int bottomBar;
                            if ((this.leftActionIndex == -1) && (this.rightActionIndex == -1)) {
                                bottomBar = 0;
                            }
                            else {
                                bottomBar = GameData.barHeight;
                            }
                            usableH -= bottomBar;
                        }
                        int topBar3;
                        if (spriteDef[12] == 1) {
                            topBar3 = GameData.topY;
                        }
                        else {
                            topBar3 = 0;
                        }
                        this.top = topBar3 + (usableH - this.height) / 2;
                        if (this.top < 0) {
                            this.top = 2;
                        }
                    }
                    // The height has changed, so edge tile counts and the content rectangle must
                    // be rebuilt.
                    this.layoutFrame();
                }
                this.updateScrollBar();
                // These offsets bring the first or last selectable row to the bottom of the view.
                // With lastSelectableRow 20 and 8 visible rows, lastOffset is 13 and rows 13 to 20
                // show. scrollDown stops at lastOffset and wraps the cursor to firstOffset.
                this.firstOffset = this.firstSelectableRow - this.visibleLines + 1;
                this.lastOffset = this.lastSelectableRow - this.visibleLines + 1;
                if (this.firstOffset < 0) {
                    this.firstOffset = 0;
                }
                if (this.lastOffset < 0) {
                    this.lastOffset = 0;
                }
                // The cursor row count restarts at 0 for every new layout.
                this.selectedRow = 0;
                if (this.rowWidth > this.width) {
                    this.rowWidth = this.width;
                }
            }
            if (this.backgroundTile != null) {
                // Rounds up so a partial tile still covers the screen edge: a 240 px screen with
                // 32 px tiles gives 7 full columns plus one, 8.
                this.bgColumns = Animation.game.screenWidth / this.backgroundTile.width + ((Animation.game.screenWidth % this.backgroundTile.width != 0) ? 1 : 0);
                this.bgRows = Animation.game.screenHeight / this.backgroundTile.height + ((Animation.game.screenHeight % this.backgroundTile.height != 0) ? 1 : 0);
            }
            if (this.textTile != null) {
                // Counts cover the inner area left after padding[3] and padding[10] on each side
                // across, and padding[4] and padding[11] down, rounding up.
                this.textColumns = (this.width - this.padding[3] * 2 - this.padding[10] * 2) / this.textTile.width + (((this.width - this.padding[3] * 2 - this.padding[10] * 2) % this.textTile.width != 0) ? 1 : 0);
                this.textRows = (this.height - this.padding[4] * 2 - this.padding[11] * 2) / this.textTile.height + (((this.height - this.padding[4] * 2 - this.padding[11] * 2) % this.textTile.height != 0) ? 1 : 0);
            }
            Animation.game.fullScreen = (spriteDef[12] == 1);
            this.applyAnimationSpeed(spriteDef[13]);
            // Stored statically, so the last opened window sets it for all.
            Animation.spaceWidth = this.font.getMetric(6, 0);
        }
        catch (Exception ex) {}
    }

    /**
     * The thumb is sized by the visible fraction of lines. Example: contentHeight 200 showing 10
     * of 40 lines gives a 50 px thumb, placed at contentY + 200*scrollOffset/40. Zero lines skip
     * this to avoid dividing by zero. This only ever turns the bar on; open turns it off.
     */
    private void updateScrollBar() {
        if (this.lineCount != 0) {
            this.thumbHeight = this.contentHeight * this.visibleLines / this.lineCount;
            if (this.thumbHeight != this.contentHeight) {
                this.scrollbarVisible = true;
                this.thumbY = this.contentY + this.contentHeight * this.scrollOffset / this.lineCount;
                if ((this.frameSide != null) && (this.frameSide.lastFrame() == 1)) {
                    this.thumbWidth = this.padding[3];
                    if (this.thumbWidth > this.font.getMetric(6, 1) * 2) {
                        this.thumbWidth = this.font.getMetric(6, 1) * 2;
                    }
                    this.thumbX = this.left + this.width - this.padding[3] + this.frameSide.getMetric(100, 1) + this.frameSide.getMetric(3, 1) - this.thumbWidth - 1;
                    if (this.thumbX < this.contentX + this.contentWidth) {
                        this.thumbWidth -= this.contentX + this.contentWidth - this.thumbX;
                        this.thumbX = this.contentX + this.contentWidth;
                    }
                }
                else {
                    if (this.frameSide == null) {
                        this.thumbX = this.contentX + this.contentWidth + this.font.getMetric(6, 1);
                    }
                    else {
                        this.thumbX = this.contentX + this.contentWidth - 1;
                    }
                    this.thumbWidth = (this.width - this.contentWidth >> 1) - this.padding[3] - 1;
                    if (this.thumbWidth > this.font.getMetric(6, 1) * 2) {
                        this.thumbWidth = this.font.getMetric(6, 1) * 2;
                    }
                }
                if (Animation.game.screenWidth > 240 && this.thumbWidth < Animation.game.screenWidth / 40) {
                    this.thumbX += this.thumbWidth;
                    this.thumbWidth = Animation.game.screenWidth / 40;
                    this.thumbX -= this.thumbWidth;
                }
                else if (Animation.game.screenWidth <= 240 && this.thumbWidth < 2) {
                    this.thumbWidth = 2;
                    --this.thumbX;
                }
            }
        }
    }

    /**
     * A positive speed sets the speed of the font and every non-null frame sprite and turns their
     * animation on. Zero or a negative speed only turns animation off, leaving any earlier speed
     * set on the sprites.
     */
    private void applyAnimationSpeed(final int speed) {
        boolean animating = false;
        if (speed > 0) {
            if (this.font != null) {
                this.font.setSpeed(speed);
            }
            if (this.frameCorner != null) {
                this.frameCorner.setSpeed(speed);
            }
            if (this.frameTop != null) {
                this.frameTop.setSpeed(speed);
            }
            if (this.frameSide != null) {
                this.frameSide.setSpeed(speed);
            }
            if (this.frameBottom != null) {
                this.frameBottom.setSpeed(speed);
            }
            if (this.softKeySprite != null) {
                this.softKeySprite.setSpeed(speed);
            }
            if (this.textTile != null) {
                this.textTile.setSpeed(speed);
            }
            if (this.backgroundTile != null) {
                this.backgroundTile.setSpeed(speed);
            }
            if (this.highlightTile != null) {
                this.highlightTile.setSpeed(speed);
            }
            animating = true;
        }
        if (this.font != null) {
            this.font.setAnimating(animating);
        }
        if (this.frameCorner != null) {
            this.frameCorner.setAnimating(animating);
        }
        if (this.frameTop != null) {
            this.frameTop.setAnimating(animating);
        }
        if (this.frameSide != null) {
            this.frameSide.setAnimating(animating);
        }
        if (this.frameBottom != null) {
            this.frameBottom.setAnimating(animating);
        }
        if (this.softKeySprite != null) {
            this.softKeySprite.setAnimating(animating);
        }
        if (this.textTile != null) {
            this.textTile.setAnimating(animating);
        }
        if (this.backgroundTile != null) {
            this.backgroundTile.setAnimating(animating);
        }
        if (this.highlightTile != null) {
            this.highlightTile.setAnimating(animating);
        }
    }

    /**
     * When the top edge sprite has lastFrame() equal to 1, the width is rounded up to whole top
     * tiles and the box moves left by half the growth; the side edge does the same for height. The
     * shift is added back into contentX and taken off contentWidth on both sides, so the text area
     * keeps its size and place while the frame grows around it. For example, growing by 12 px
     * moves left by 6, and contentX and contentWidth come out as before.
     */
    private void layoutFrame() {
        int leftOffset = 0;
        int topOffset = 0;
        if (this.frameTop != null && this.frameTop.lastFrame() == 1) {
            // Space left for top tiles after the corner piece, its metric-100 offsets and
            // padding[3]. A remainder of 100 with 16 px tiles leaves 4 over, so 7 tiles are used.
            int remainder = this.width - (this.frameCorner.width - Math.abs(this.frameCorner.getMetric(100, 0)) + Math.abs(this.frameCorner.getMetric(100, 1)) + this.padding[3]);
            if (remainder % this.frameTop.width != 0) {
                this.topEdgeTileCount = remainder / this.frameTop.width + 1;
                final int adjustedWidth = this.frameTop.width * this.topEdgeTileCount + (this.frameCorner.width - Math.abs(this.frameCorner.getMetric(100, 0))) + this.padding[3] + Math.abs(this.frameCorner.getMetric(100, 1));
                // The shift is negative when the box grows, and the right shift rounds it toward
                // negative infinity.
                final int shift = this.width - adjustedWidth >> 1;
                this.left += shift;
                leftOffset = Math.abs(shift);
                this.width = adjustedWidth;
            }
            else {
                this.topEdgeTileCount = remainder / this.frameTop.width;
            }
        }
        if (this.frameSide != null && this.frameSide.lastFrame() == 1) {
            final int remainder2 = this.height - (this.frameCorner.height - Math.abs(this.frameCorner.getMetric(101, 0)) + Math.abs(this.frameCorner.getMetric(101, 3)) + this.padding[4]);
            if (remainder2 % this.frameSide.height != 0) {
                this.sideEdgeTileCount = remainder2 / this.frameSide.height + 1;
                final int adjustedHeight = this.frameSide.height * this.sideEdgeTileCount + (this.frameCorner.height - Math.abs(this.frameCorner.getMetric(101, 0))) + this.padding[4] + Math.abs(this.frameCorner.getMetric(101, 3));
                final int shift2 = this.height - adjustedHeight >> 1;
                this.top += shift2;
                topOffset = Math.abs(shift2);
                this.height = adjustedHeight;
            }
            else {
                this.sideEdgeTileCount = remainder2 / this.frameSide.height;
            }
        }
        this.contentX = this.left + leftOffset + (this.padding[3] + this.padding[5]);
        this.contentWidth = this.width - (this.padding[3] + this.padding[5] + leftOffset) * 2;
        this.contentY = this.top + topOffset + (this.padding[4] + this.padding[6]);
        this.contentHeight = this.height - (this.padding[4] + this.padding[6] + topOffset) * 2;
    }

    /**
     * Runs once per frame while the window is open. Pointer input is handled first, then key bits
     * in codec.keyState. Soft keys only record actionCode and actionArg, and the one dispatch
     * happens at the end; the right key is tested after the left, so it wins when both match.
     * Several branches clear keyState entirely, which hides every other key bit from the tests
     * after them.
     */
    public void update() {
        // A closed window drops any pending confirm so it cannot fire on a later open.
        if (!this.isOpen) {
            this.firePending = false;
            return;
        }
        int actionCode = -1;
        int actionArg = 0;
        if (Animation.game.hasPointer) {
            // The soft-key tap area runs from half the sprite width left of the key to twice
            // its width to the right. Vertically it runs from half the sprite height above the
            // key to one and a half heights below it.
            if (this.leftActionIndex != -1 && this.leftEnabled && Animation.game.pressX > Animation.leftSoftKeyX - this.softKeySprite.width / 2 && Animation.game.pressX < Animation.leftSoftKeyX + this.softKeySprite.width + this.softKeySprite.width && Animation.game.pressY > Animation.softKeyY - this.softKeySprite.height / 2 && Animation.game.pressY < Animation.softKeyY + this.softKeySprite.height + this.softKeySprite.height / 2) {
                actionCode = Animation.game.ACTION_TABLE[this.leftActionIndex][1];
                actionArg = Animation.game.ACTION_TABLE[this.leftActionIndex][2];
                // Moving the press far off screen stops any later test in this call from matching
                // the same press.
                Animation.game.pressX = -1000;
                Animation.game.pressY = -1000;
            }
            if (this.rightActionIndex != -1 && this.rightEnabled && Animation.game.pressX > Animation.rightSoftKeyX - this.softKeySprite.width / 2 && Animation.game.pressX < Animation.rightSoftKeyX + this.softKeySprite.width + this.softKeySprite.width && Animation.game.pressY > Animation.softKeyY - this.softKeySprite.height / 2 && Animation.game.pressY < Animation.softKeyY + this.softKeySprite.height + this.softKeySprite.height / 2) {
                actionCode = Animation.game.ACTION_TABLE[this.rightActionIndex][1];
                actionArg = Animation.game.ACTION_TABLE[this.rightActionIndex][2];
                Animation.game.pressX = -1000;
                Animation.game.pressY = -1000;
            }
            // A vertical drag inside the content scrolls one row per call: a positive dragDY
            // scrolls up, a negative one down. dragOnly is true, so the menu cursor does not move.
            if (this.state != 2 && Animation.game.pressX > this.contentX && Animation.game.pressX < this.contentX + this.contentWidth && Animation.game.pressY > this.contentY && Animation.game.pressY < this.contentY + this.contentHeight && Animation.game.dragDY != 0) {
                if (Animation.game.dragDY > 0) {
                    this.scrollUp(true);
                }
                if (Animation.game.dragDY < 0) {
                    this.scrollDown(true);
                }
                this.updateScrollBar();
            }
            // A tap confirms only in state 0 or 1 and only while everything fits without a
            // scrollbar. The tap is then cleared so it dispatches once.
            if (!this.scrollbarVisible && this.state != 2 && this.state != 3) {
                if (Animation.game.tapKind == 1 && Animation.game.tapX > this.contentX && Animation.game.tapX < this.contentX + this.contentWidth && Animation.game.tapY > this.contentY && Animation.game.tapY < this.contentY + this.contentHeight) {
                    Animation.game.handleCommand(this.boxCommand, this.boxCommandArg, 0);
                    Animation.game.tapX = -1000;
                    Animation.game.tapY = -1000;
                    Animation.game.tapKind = 0;
                    Animation.game.lastTouchMillis = -1000L;
                }
            }
            if (this.state == 3) {
                // Rows are walked with the same y steps as render. When a highlight tile is
                // present, rowY starts shifted to centre the tile on the line.
                int rowY = this.contentY + ((this.highlightTile != null) ? (this.lineHeight - this.highlightTile.height >> 1) : 0);
                int rowEnd = this.scrollOffset + this.visibleLines;
                if (rowEnd >= this.lineCount) {
                    rowEnd = this.lineCount;
                }
                for (int row = this.scrollOffset; row < rowEnd; ++row) {
                    int rowSpan = this.rowWidth;
                    if (this.highlightTile != null) {
                        rowSpan += this.highlightTile.getMetric(6, 0) * 2;
                    }
                    // The tap area of a row is rowWidth plus both highlight end caps, centred in
                    // the content.
                    final int rowX = this.contentX + (this.contentWidth - rowSpan >> 1);
                    // Selectable rows are taller by lineSpacing, matching the step render uses.
                    final int rowH = this.lineHeight + (this.seekTag(row, 0, true) ? this.lineSpacing : 0);
                    // The vertical band is rowH tall and centred on the middle of the highlight
                    // tile, or of the line when there is none.
                    if (Animation.game.pressX > rowX && Animation.game.pressX < rowX + rowSpan && Animation.game.pressY > rowY + ((this.highlightTile != null) ? this.highlightTile.height : this.lineHeight) / 2 - rowH / 2 && Animation.game.pressY < rowY + ((this.highlightTile != null) ? this.highlightTile.height : this.lineHeight) / 2 + rowH / 2) {
                        // A hit on the first picture steps the option backward, a later picture
                        // forward, and a row with no option tag returns 0, which activates an 'A'
                        // tag or steps an option forward. A row with pictures but no picture hit
                        // does nothing and the loop goes on.
                        final int direction = this.hitTestTag(row, rowY);
                        if (direction != -1 && this.seekTag(row, direction, false)) {
                            Animation.game.pressX = -1000;
                            Animation.game.pressY = -1000;
                            break;
                        }
                    }
                    rowY += rowH;
                }
            }
        }
        // Key bit 0x1 or 0x40 scrolls up and 0x2 or 0x1000 scrolls down, one row per call while
        // set. Each move refreshes the thumb position.
        if (this.state != 2) {
            if ((Animation.game.codec.keyState & 0x1) != 0x1) {
                if ((Animation.game.codec.keyState & 0x40) == 0x40) {
                    this.scrollUp(false);
                    this.updateScrollBar();
                }
            }
            else {
                this.scrollUp(false);
                this.updateScrollBar();
            }
            if ((Animation.game.codec.keyState & 0x2) != 0x2) {
                if ((Animation.game.codec.keyState & 0x1000) == 0x1000) {
                    this.scrollDown(false);
                    this.updateScrollBar();
                }
            }
            else {
                this.scrollDown(false);
                this.updateScrollBar();
            }
            this.selectedRow = this.cursorLine - this.firstSelectableRow;
        }
        // Bit 0x10000 or 0x200 confirms the box. keyState is then cleared, so no soft-key or
        // option bit from the same call is acted on.
        if ((Animation.game.codec.keyState & 0x10000) != 0x10000) {
            if ((Animation.game.codec.keyState & 0x200) == 0x200) {
                Animation.game.handleCommand(this.boxCommand, this.boxCommandArg, 0);
                Animation.game.codec.keyState = 0;
            }
        }
        else {
            Animation.game.handleCommand(this.boxCommand, this.boxCommandArg, 0);
            Animation.game.codec.keyState = 0;
        }
        // Sends boxCommand and clears the request, so firePending is false for the soft-key tests
        // below.
        if (this.firePending) {
            Animation.game.handleCommand(this.boxCommand, this.boxCommandArg, 0);
            this.firePending = false;
        }
        // Option stepping on the cursor row: bits 0x8 (menu state only) or 0x400 step forward with
        // direction 1, and bits 0x4 (menu state only) or 0x100 step back with direction 2.
        // Direction 1 or 2 on an 'A' tag returns without running its command.
        if (this.state == 3 && (Animation.game.codec.keyState & 0x8) == 0x8) {
            this.seekTag(this.cursorLine, 1, false);
            Animation.game.codec.keyState = 0;
        }
        else if ((Animation.game.codec.keyState & 0x400) == 0x400) {
            this.seekTag(this.cursorLine, 1, false);
            Animation.game.codec.keyState = 0;
        }
        if (this.state == 3 && (Animation.game.codec.keyState & 0x4) == 0x4) {
            this.seekTag(this.cursorLine, 2, false);
            Animation.game.codec.keyState = 0;
        }
        else if ((Animation.game.codec.keyState & 0x100) == 0x100) {
            this.seekTag(this.cursorLine, 2, false);
            Animation.game.codec.keyState = 0;
        }
        if (this.leftActionIndex != -1 && this.leftEnabled) {
            // When firePending is set and the key's ACTION_TABLE type is 1 or 2, that soft key
            // fires without a key press.
            if (this.firePending && (Animation.game.ACTION_TABLE[this.leftActionIndex][0] == 2 || Animation.game.ACTION_TABLE[this.leftActionIndex][0] == 1)) {
                actionCode = Animation.game.ACTION_TABLE[this.leftActionIndex][1];
                actionArg = Animation.game.ACTION_TABLE[this.leftActionIndex][2];
                this.firePending = false;
            }
            else {
                // The left soft key fires on bit 0x20000 or 0x4000.
                if ((Animation.game.codec.keyState & 0x20000) != 0x20000) {
                    if ((Animation.game.codec.keyState & 0x4000) == 0x4000) {
                        actionCode = Animation.game.ACTION_TABLE[this.leftActionIndex][1];
                        actionArg = Animation.game.ACTION_TABLE[this.leftActionIndex][2];
                        this.firePending = false;
                    }
                }
                else {
                    actionCode = Animation.game.ACTION_TABLE[this.leftActionIndex][1];
                    actionArg = Animation.game.ACTION_TABLE[this.leftActionIndex][2];
                    this.firePending = false;
                }
            }
        }
        if (this.rightActionIndex != -1 && this.rightEnabled) {
            if (this.firePending && (Animation.game.ACTION_TABLE[this.rightActionIndex][0] == 2 || Animation.game.ACTION_TABLE[this.rightActionIndex][0] == 1)) {
                actionCode = Animation.game.ACTION_TABLE[this.rightActionIndex][1];
                actionArg = Animation.game.ACTION_TABLE[this.rightActionIndex][2];
            }
            else {
                // The right soft key fires on bit 0x40000 or 0x8000, replacing any left-key action
                // found above.
                if ((Animation.game.codec.keyState & 0x40000) != 0x40000) {
                    if ((Animation.game.codec.keyState & 0x8000) == 0x8000) {
                        actionCode = Animation.game.ACTION_TABLE[this.rightActionIndex][1];
                        actionArg = Animation.game.ACTION_TABLE[this.rightActionIndex][2];
                    }
                }
                else {
                    actionCode = Animation.game.ACTION_TABLE[this.rightActionIndex][1];
                    actionArg = Animation.game.ACTION_TABLE[this.rightActionIndex][2];
                }
            }
        }
        // Action 99 in a menu activates the cursor row instead, and action 9 in a picture box
        // sends boxCommand; any other code goes to handleCommand as is. keyState is cleared
        // afterwards.
        if (actionCode != -1) {
            if (this.state == 3 && actionCode == 99) {
                this.seekTag(this.cursorLine, 0, false);
            }
            else if (this.state == 1 && actionCode == 9) {
                Animation.game.handleCommand(this.boxCommand, this.boxCommandArg, 0);
            }
            else {
                Animation.game.handleCommand(actionCode, actionArg, 0);
            }
            Animation.game.codec.keyState = 0;
        }
        // A menu box clears all key bits at the end of every call, whether or not anything was
        // handled.
        if (this.state == 3) {
            Animation.game.codec.keyState = 0;
        }
    }

    /**
     * In menu state, unless dragOnly is set, the cursor moves to the previous selectable row,
     * wrapping from the first to the last and jumping the view to lastOffset. The view scrolls
     * only when the cursor leaves the top. Otherwise, or after that, the view moves up one row,
     * and false means it was already at 0.
     */
    public boolean scrollUp(final boolean dragOnly) {
        // With fewer than four visible rows the key bits are dropped here, which also hides them
        // from the rest of update.
        if (this.visibleLines < 4) {
            Animation.game.codec.keyState = 0;
        }
        if (this.state == 3 && !dragOnly) {
            if (this.cursorLine <= this.firstSelectableRow) {
                this.cursorLine = this.lastSelectableRow;
                this.scrollOffset = this.lastOffset;
                return true;
            }
            // Skips rows that are not selectable. From cursor 5 with rows 4 and 3 plain and row 2
            // selectable, the loop stops at 3 and the decrement lands on 2.
            while (this.cursorLine > this.firstSelectableRow && !this.seekTag(this.cursorLine - 1, 0, true)) {
                --this.cursorLine;
            }
            --this.cursorLine;
            // The cursor is still on screen, so the view does not scroll.
            if (this.cursorLine >= this.scrollOffset) {
                return true;
            }
        }
        if (this.scrollOffset == 0) {
            return false;
        }
        --this.scrollOffset;
        return true;
    }

    /**
     * Mirror of scrollUp: the cursor moves to the next selectable row, wrapping from last to first
     * and jumping the view to firstOffset, and the view scrolls one row down only when the cursor
     * passes the bottom. false means the view was already at lastOffset.
     */
    public boolean scrollDown(final boolean dragOnly) {
        if (this.visibleLines < 4) {
            Animation.game.codec.keyState = 0;
        }
        if (this.state == 3 && !dragOnly) {
            if (this.cursorLine >= this.lastSelectableRow) {
                this.cursorLine = this.firstSelectableRow;
                this.scrollOffset = this.firstOffset;
                return true;
            }
            while (this.cursorLine < this.lastSelectableRow && !this.seekTag(this.cursorLine + 1, 0, true)) {
                ++this.cursorLine;
            }
            ++this.cursorLine;
            // The cursor is still inside the visible rows, so the view does not scroll.
            if (this.cursorLine < this.scrollOffset + this.visibleLines) {
                return true;
            }
        }
        if (this.scrollOffset == this.lastOffset) {
            return false;
        }
        ++this.scrollOffset;
        return true;
    }

    /**
     * Scans one row for the first tag that acts and returns true there. An 'A' tag runs its
     * command, built from its three number fields, only with direction 0 and no probe. An 'O' or
     * 'I' tag steps its option unless probing. With probeOnly set, nothing changes and the result
     * says whether the row is selectable. 'F' and other tags do not end the scan, and false means
     * none acted.
     */
    private boolean seekTag(final int row, final int direction, final boolean probeOnly) {
        this.selectedRow = this.cursorLine - this.firstSelectableRow;
        final int charOffset = Animation.rowTable[row] & 0x7FFF;
        final int charCount = Animation.rowTable[row] >> 25 & 0x7F;
        // The scan stops one short of the stored count, the same span render draws, because
        // layoutLines stores one extra trailing character per row.
        final int rowEnd = (Animation.rowTable[row] & 0x7FFF) + charCount - 1;
        for (int pos = charOffset; pos < rowEnd; ++pos) {
            // A tag is 12 chars: '#', a type letter, a 3-digit field, two 2-digit fields, a letter
            // at +9 and a 2-digit flag index at +10. The pos + 11 check keeps the whole tag inside
            // pageEnd before its fields are parsed.
            if (this.text.charAt(pos) == '#' && pos + 11 < this.pageEnd) {
                final char tagChar = this.text.charAt(pos + 1);
                final int tagArg1 = Animation.game.codec.parseNumber(this.text, pos + 2, 3);
                final int tagArg2 = Animation.game.codec.parseNumber(this.text, pos + 5, 2);
                final int tagArg3 = Animation.game.codec.parseNumber(this.text, pos + 7, 2);
                if (tagChar == 'A') {
                    if (direction == 0 && !probeOnly) {
                        Animation.game.handleCommand(tagArg1, tagArg2, tagArg3);
                    }
                    return true;
                }
                if (tagChar == 'O' || tagChar == 'I') {
                    if (probeOnly) {
                        return true;
                    }
                    final int tableIndex = Animation.game.codec.parseNumber(this.text, pos + 2, 3);
                    // OPTIONS[t][0] is the current choice, and the options sit in slots
                    // 1..length-1, so a choice runs 0..length-2 and wraps. With length 4,
                    // direction 2 moves 0 to 2, and any other direction moves 2 to 0.
                    int choice = Animation.game.OPTIONS[tableIndex][0];
                    final int previousChoice = choice;
                    if (direction == 2) {
                        if (--choice == -1) {
                            choice = Animation.game.OPTIONS[tableIndex].length - 2;
                        }
                    }
                    else {
                        ++choice;
                        if (choice == Animation.game.OPTIONS[tableIndex].length - 1) {
                            choice = 0;
                        }
                    }
                    Animation.game.OPTIONS[tableIndex][0] = choice;
                    // The row width is measured again from the row start and written into bits
                    // 15-24 of rowTable; the 0xFE007FFF mask keeps the character count and offset.
                    final int newWidth = Animation.game.codec.measureTextWidth(this.font, this.text, charOffset, this.padding[8] == 1);
                    Animation.rowTable[row] = ((Animation.rowTable[row] & 0xFE007FFF) | (newWidth << 15 & 0x1FF8000));
                    final int eventCode = Animation.game.codec.parseNumber(this.text, pos + 5, 2);
                    // The option's command gets the step direction in the upper 16 bits of its
                    // argument, so direction 2 with field 7 gives 0x20007. A code of 0 sends
                    // nothing and keeps the new choice; a false return from handleCommand restores
                    // the old one.
                    final int eventArg = direction << 16 | Animation.game.codec.parseNumber(this.text, pos + 7, 2);
                    if (eventCode != 0 && !Animation.game.handleCommand(eventCode, eventArg, 0)) {
                        Animation.game.OPTIONS[tableIndex][0] = previousChoice;
                    }
                    return true;
                }
                if (tagChar == 'F') {
                    final int fontIndex = Animation.game.codec.parseNumber(this.text, pos + 2, 3);
                    Sprite rowFont;
                    if (fontIndex == 999) {
                        rowFont = Animation.game.fonts[Animation.game.WINDOW_DEFS[this.itemIndex][11]];
                    }
                    else {
                        rowFont = Animation.game.fonts[fontIndex];
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns 0 for a row with no 'O'/'I' tag, and -1 when the row has picture tags but none was
     * hit. It returns 2 for a hit on the first 'P' picture, drawn at the row's left edge, and 1
     * for a hit on a later one, drawn at the right edge. update passes 2 or 1 to seekTag as
     * the backward or forward direction.
     */
    private int hitTestTag(final int row, final int rowY) {
        int result = 0;
        final int charOffset = Animation.rowTable[row] & 0x7FFF;
        final int charCount = Animation.rowTable[row] >> 25 & 0x7F;
        final int rowPixelWidth = Animation.rowTable[row] >> 15 & 0x3FF;
        final int rowEnd = (Animation.rowTable[row] & 0x7FFF) + charCount - 1;
        int hitMode = 0;
        // Pictures are tested only on rows that also hold an 'O' or 'I' tag; other rows return 0.
        for (int pos = charOffset; pos < rowEnd; ++pos) {
            if (this.text.charAt(pos) == '#') {
                final char tagChar = this.text.charAt(pos + 1);
                if (tagChar == 'O' || tagChar == 'I') {
                    hitMode = 2;
                    break;
                }
            }
        }
        if (hitMode == 2) {
            for (int pos = charOffset; pos < rowEnd; ++pos) {
                if (this.text.charAt(pos) == '#' && pos + 11 < this.pageEnd && this.text.charAt(pos + 1) == 'P') {
                    result = -1;
                    final int spriteId = Animation.game.codec.parseNumber(this.text, pos + 2, 3);
                    Sprite pictureSprite;
                    if (spriteId > 299) {
                        pictureSprite = Animation.game.effectBank[spriteId - 300];
                    }
                    else if (spriteId > 199) {
                        pictureSprite = Animation.game.areaBank[spriteId - 200];
                    }
                    else if (spriteId > 99) {
                        pictureSprite = Animation.game.tileBank[spriteId - 100];
                    }
                    else {
                        pictureSprite = Animation.game.spriteBank[spriteId];
                    }
                    final int spriteWidth = pictureSprite.width;
                    // Pictures are placed from the row centred by its stored width. With contentX
                    // 10, contentWidth 200 and a 120 px row, the first picture is at 50; a 16 px
                    // later picture is moved to the right end, 50 + 104 = 154.
                    int pictureX = this.contentX + (this.contentWidth - rowPixelWidth >> 1);
                    if (hitMode == 1) {
                        pictureX += rowPixelWidth - spriteWidth;
                    }
                    // The vertical test spans one lineHeight from the row top, without the
                    // lineSpacing gap.
                    if (Animation.game.pressX > pictureX && Animation.game.pressX < pictureX + spriteWidth && Animation.game.pressY > rowY && Animation.game.pressY < rowY + this.lineHeight) {
                        return hitMode;
                    }
                    if (hitMode == 2) {
                        hitMode = 1;
                    }
                }
            }
        }
        return result;
    }

    /**
     * Wraps the text from pageStart into rows in rowTable and returns the row count. It may
     * switch the box into menu state 3, widen or narrow the box, and move pageEnd to end the
     * current page. contentWidth must already be set by layoutFrame, since it is the wrap width.
     */
    public int layoutLines() {
        int rowIndex = 0;
        int lastActionRow = 0;
        this.firstSelectableRow = -1;
        this.lastSelectableRow = -1;
        int runningMaxRowWidth = 0;
        // A picture box's icon takes its advance plus half padding[5] out of the wrap width. This
        // width is fixed here, so a box widened later in the loop still wraps at it.
        final int availableWidth = this.contentWidth - ((this.icon != null) ? (this.icon.getMetric(6, this.icon.getFrame()) + this.padding[5] / 2) : 0);
        Sprite currentFont = this.font;
        int lineStart = this.pageStart;
    lines:
        while (lineStart < this.pageEnd) {
            int charCount = 0;
            int rowPixelWidth = 0;
            int breakWidth = 0;
            // Spaces at the start of a row are skipped by moving lineStart past them, so they are
            // neither drawn nor counted.
            boolean isLeadingSpace = true;
            int breakPos = lineStart;
            boolean noBreakPoint = true;
            boolean rowHasTag = false;
            boolean rowIsSelectable = false;
            int charPos = lineStart;
            while (true) {
            measure:
                {
                    if (charPos < this.pageEnd) {
                        final char ch = this.text.charAt(charPos);
                        if (ch == ' ') {
                            if (isLeadingSpace) {
                                ++lineStart;
                                ++charPos;
                                continue;
                            }
                            // A space is a break point; the row may later be cut just after it at
                            // the width measured before it.
                            breakPos = charPos + 1;
                            breakWidth = rowPixelWidth;
                            noBreakPoint = false;
                        }
                        else {
                            isLeadingSpace = false;
                        }
                        if (ch != '\n') {
                            if (ch == '#') {
                                final char tagType = this.text.charAt(charPos + 1);
                                // A hidden line is skipped up to and past its newline, but any 'F'
                                // tag inside it still changes the font for the text after it.
                                if (!this.isVisibleTag(this.text, charPos)) {
                                    // skip the hidden line, still following font switches
                                    charPos += 12;
                                    for (; charPos < this.pageEnd; ++charPos) {
                                        final char ch2 = this.text.charAt(charPos);
                                        if (ch2 == '#' && charPos + 12 < this.pageEnd && this.text.charAt(charPos + 1) == 'F') {
                                            final int fontIndex = Animation.game.codec.parseNumber(this.text, charPos + 2, 3);
                                            if (fontIndex == 999) {
                                                currentFont = this.font;
                                            }
                                            else {
                                                currentFont = Animation.game.fonts[fontIndex];
                                            }
                                        }
                                        if (ch2 == '\n') {
                                            break;
                                        }
                                    }
                                    charCount = 0;
                                    rowPixelWidth = 0;
                                    breakPos = charPos + 1;
                                    lineStart = charPos + 1;
                                    isLeadingSpace = true;
                                    noBreakPoint = false;
                                }
                                else {
                                    // 'A', 'O' and 'I' tags make the row selectable. The first one
                                    // found switches the box to menu state 3, centres the rows and
                                    // puts the cursor on that row.
                                    if (tagType != 'A' && tagType != 'O' && tagType != 'I') {
                                        if (tagType == 'W') {
                                            // '#W' starts the next page. Text is cut just before
                                            // it, and a later open with a negative index
                                            // resumes from here.
                                            this.pageEnd = charPos - 1;
                                            this.lastSelectableRow = rowIndex - 1;
                                            return rowIndex;
                                        }
                                    }
                                    else {
                                        lastActionRow = rowIndex;
                                        rowIsSelectable = true;
                                        if (this.firstSelectableRow == -1) {
                                            this.state = 3;
                                            this.anchor = 4;
                                            this.firstSelectableRow = rowIndex;
                                            this.cursorLine = rowIndex;
                                        }
                                    }
                                    if (tagType == 'P') {
                                        final int spriteId = Animation.game.codec.parseNumber(this.text, charPos + 2, 3);
                                        Sprite pictureSprite;
                                        if (spriteId > 299) {
                                            pictureSprite = Animation.game.effectBank[spriteId - 300];
                                        }
                                        else if (spriteId > 199) {
                                            pictureSprite = Animation.game.areaBank[spriteId - 200];
                                        }
                                        else if (spriteId > 99) {
                                            pictureSprite = Animation.game.tileBank[spriteId - 100];
                                        }
                                        else {
                                            pictureSprite = Animation.game.spriteBank[spriteId];
                                        }
                                        if (pictureSprite != null) {
                                            // Inline pictures widen the row; a null sprite adds
                                            // nothing.
                                            rowPixelWidth += pictureSprite.width;
                                        }
                                    }
                                    else if (tagType != 'O' && tagType != 'I') {
                                        if (tagType == 'R') {
                                            final int lineIndex = Animation.game.codec.parseNumber(this.text, charPos + 2, 3);
                                            // An 'R' tag inserts another line, measured in the
                                            // current font.
                                            final StringBuffer buffer = Animation.game.currentLines[lineIndex];
                                            rowPixelWidth += Animation.game.codec.measureTextWidth(currentFont, buffer, 0, this.padding[8] == 1);
                                        }
                                        else if (tagType == 'F') {
                                            final int fontIndex = Animation.game.codec.parseNumber(this.text, charPos + 2, 3);
                                            if (fontIndex == 999) {
                                                currentFont = this.font;
                                            }
                                            else {
                                                currentFont = Animation.game.fonts[fontIndex];
                                            }
                                        }
                                    }
                                    else {
                                        // An option tag adds the width of its current choice to
                                        // the row. rowWidth, however, is grown by the widest
                                        // choice, so the highlight fits whatever is picked later.
                                        // With choices 30, 50 and 40 px wide, the current being
                                        // 30, and 20 px before the tag, the row is 50 px and
                                        // rowWidth at least 70.
                                        final int tableIndex = Animation.game.codec.parseNumber(this.text, charPos + 2, 3);
                                        int widestOptionWidth = 0;
                                        int activeWidth = 0;
                                        final int activeSlot = Animation.game.OPTIONS[tableIndex][0] + 1;
                                        for (int slot = 1; slot < Animation.game.OPTIONS[tableIndex].length; ++slot) {
                                            int optionWidth = 0;
                                            if (tagType == 'O') {
                                                final StringBuffer buffer = Animation.game.currentLines[Animation.game.OPTIONS[tableIndex][slot]];
                                                optionWidth = Animation.game.codec.measureTextWidth(currentFont, buffer, 0, this.padding[8] == 1);
                                            }
                                            else {
                                                // An 'I' option packs a spriteBank index in its
                                                // upper 16 bits; the lower bits hold a frame that
                                                // render uses.
                                                final int spriteIndex = Animation.game.OPTIONS[tableIndex][slot] >> 16 & 0xFFFF;
                                                final Sprite optionSprite = Animation.game.spriteBank[spriteIndex];
                                                if (optionSprite != null) {
                                                    optionWidth = optionSprite.width;
                                                }
                                            }
                                            if (slot == activeSlot) {
                                                activeWidth = optionWidth;
                                            }
                                            if (optionWidth > widestOptionWidth) {
                                                widestOptionWidth = optionWidth;
                                            }
                                        }
                                        if (rowPixelWidth + widestOptionWidth > this.rowWidth) {
                                            this.rowWidth = rowPixelWidth + widestOptionWidth;
                                        }
                                        rowPixelWidth += activeWidth;
                                    }
                                    // A tag takes 12 characters and is itself a break point, and
                                    // it is never split.
                                    charPos += 11;
                                    breakPos = charPos + 1;
                                    noBreakPoint = false;
                                    isLeadingSpace = false;
                                    charCount += 12;
                                    rowHasTag = true;
                                }
                                ++charPos;
                                continue;
                            }
                            // Plain characters add their advance, fixed width when padding[8] is
                            // 1.
                            rowPixelWidth += this.charAdvance(ch, currentFont);
                            // On overflow, a row that holds a tag, or has one before the next
                            // newline, is not wrapped. Otherwise it is cut after the last space,
                            // or, with no space, the overflowing character starts the next row.
                            if (rowPixelWidth >= availableWidth) {
                                if (!rowHasTag) {
                                    for (int si = charPos; si < this.pageEnd; ++si) {
                                        final char lookahead = this.text.charAt(si);
                                        if (lookahead == '\n') {
                                            break;
                                        }
                                        if (lookahead == '#') {
                                            rowHasTag = true;
                                            break;
                                        }
                                    }
                                }
                                if (!rowHasTag) {
                                    if (noBreakPoint) {
                                        // Stored counts include one trailing character that render
                                        // and seekTag leave out, so a cut before the current
                                        // character still adds one to the count.
                                        --charPos;
                                        ++charCount;
                                        rowPixelWidth -= this.charAdvance(ch, currentFont);
                                        break measure;
                                    }
                                    charCount = breakPos - lineStart;
                                    rowPixelWidth = breakWidth;
                                    break measure;
                                }
                            }
                            // The last character of the page is counted twice for the same reason,
                            // so it is drawn.
                            if (charPos == this.pageEnd - 1) {
                                ++charCount;
                            }
                            ++charCount;
                            ++charPos;
                            continue;
                        }
                        // A newline is counted as the trailing character and ends the row.
                        ++charCount;
                    }
                }
                // rowTable has 300 entries, so layout stops after 299 rows and the rest of the
                // text is dropped.
                if (rowIndex == Animation.rowTable.length - 1) {
                    break lines;
                }
                // Only selectable rows widen rowWidth, but every row counts toward the widest row
                // used to shrink the box.
                if (rowIsSelectable && rowPixelWidth > this.rowWidth) {
                    this.rowWidth = rowPixelWidth;
                }
                if (rowPixelWidth > runningMaxRowWidth) {
                    runningMaxRowWidth = rowPixelWidth;
                }
                // A selectable row wider than the content widens the box to fit it plus side
                // padding, up to the screen width. The box is recentred or put back at its layout
                // position, and the frame rebuilt.
                if (rowIsSelectable && this.rowWidth > this.contentWidth) {
                    this.width = this.rowWidth + (this.padding[3] + this.padding[5]) * 2;
                    if (this.width > Animation.game.screenWidth) {
                        this.width = Animation.game.screenWidth;
                    }
                    final int leftDef = Animation.game.WINDOW_DEFS[this.itemIndex][1];
                    if (leftDef == -1) {
                        this.left = Animation.game.screenWidth - this.width >> 1;
                    }
                    else {
                        this.left = Animation.game.layoutPositions[leftDef * -1 - 2];
                    }
                    this.layoutFrame();
                }
                // The character count is 7 bits, the width 10 bits and the offset 15 bits, so the
                // masks cut off any larger value.
                if (charCount != 0) {
                    // Stores the finished row in rowTable. Rows with a zero count are not stored,
                    // so a hidden line takes no row index.
                    Animation.rowTable[rowIndex] = ((charCount << 25 & 0xFE000000) | (rowPixelWidth << 15 & 0x1FF8000) | (lineStart & 0x7FFF));
                    ++rowIndex;
                }
                // Without a break point the next row starts right after charPos; otherwise it
                // starts at the break, one past the last counted character.
                lineStart = noBreakPoint ? charPos : lineStart + charCount - 1;
                // Total height grows for every line, including hidden ones. Selectable rows also
                // add lineSpacing, matching the y steps in render and update.
                this.totalHeight += this.lineHeight + (rowIsSelectable ? this.lineSpacing : 0);
                ++lineStart;
                continue lines;
            }
        }
        // With no page cut, the menu range ends at the last selectable row found, and a non-menu
        // box uses the last row.
        if (this.lastSelectableRow == -1) {
            if (this.state == 3) {
                this.lastSelectableRow = lastActionRow;
            }
            else {
                this.lastSelectableRow = rowIndex - 1;
            }
        }
        // Auto-width boxes other than picture boxes shrink to the widest row plus side padding
        // counted four times: a 100 px row with padding 4 and 2 gives 124.
        if (this.state != 1 && Animation.game.WINDOW_DEFS[this.itemIndex][3] < 0 && runningMaxRowWidth < this.contentWidth) {
            this.width = runningMaxRowWidth + (this.padding[3] + this.padding[5]) * 4;
            if (this.width > Animation.game.screenWidth) {
                this.width = Animation.game.screenWidth;
            }
            final int leftDef = Animation.game.WINDOW_DEFS[this.itemIndex][1];
            if (leftDef == -1) {
                this.left = Animation.game.screenWidth - this.width >> 1;
            }
            else {
                this.left = Animation.game.layoutPositions[leftDef * -1 - 2];
            }
            this.layoutFrame();
        }
        return rowIndex;
    }

    /**
     * Draws rows scrollOffset up to scrollOffset + visibleLines, or up to lineCount if fewer, and
     * returns the y below the last one drawn. Each row is aligned by anchor, with the cursor
     * highlight behind selectable rows, and its characters and tags are drawn left to right. The
     * font and baseline set by an 'F' tag carry on to later rows, except that the base y resets
     * per row.
     */
    public int render(final GraphicsWrapper pen) {
        Sprite font = this.font;
        // With a kind-1 icon the rows start after the icon. With any icon they lose its advance
        // plus half padding[5] from the width, matching the wrap width used by layoutLines.
        final int iconSpace = (this.icon != null) ? (this.icon.getMetric(6, this.icon.getFrame()) + this.padding[5] / 2) : 0;
        int y = this.contentY;
        final int rowLeft = this.contentX + ((this.icon != null && this.kind == 1) ? iconSpace : 0);
        final int rowAvailable = this.contentWidth - ((this.icon != null) ? (this.icon.getMetric(6, this.icon.getFrame()) + this.padding[5] / 2) : 0);
        this.hoverIndex = -100;
        int rowEnd = this.scrollOffset + this.visibleLines;
        if (rowEnd >= this.lineCount) {
            rowEnd = this.lineCount;
        }
        for (int row = this.scrollOffset; row < rowEnd; ++row) {
            final int charOffset = Animation.rowTable[row] & 0x7FFF;
            final int rowPixelWidth = Animation.rowTable[row] >> 15 & 0x3FF;
            final int charCount = Animation.rowTable[row] >> 25 & 0x7F;
            final int charEnd = (Animation.rowTable[row] & 0x7FFF) + charCount - 1;
            // The cursor row's highlight is drawn with end caps from highlightTile beside rowWidth
            // and the middle tiled under clip 9. Without highlightTile it is a colors[2] fill, unless
            // that colour is -1.
            if (this.state == 3 && this.seekTag(row, 0, true)) {
                if (this.highlightTile != null) {
                    int rx = this.contentX + (this.contentWidth - this.rowWidth >> 1);
                    final int ry = y + (this.lineHeight - this.highlightTile.height >> 1);
                    this.highlightTile.draw(pen, rx - this.highlightTile.width, ry, 0, -1);
                    this.highlightTile.draw(pen, rx + this.rowWidth, ry, 2, -1);
                    Sprite.setClipRegion(8, rx - this.highlightTile.width, this.top, this.rowWidth + this.highlightTile.width * 2, this.height);
                    Sprite.setClipRegion(9, rx, ry, this.rowWidth, this.highlightTile.height);
                    final int tileCount = this.rowWidth / this.highlightTile.width + this.rowWidth;
                    for (int k = 0; k < tileCount; ++k) {
                        this.highlightTile.draw(pen, rx, ry, 1, 9);
                        rx += this.highlightTile.width;
                    }
                }
                else if (this.colors[2] != -1) {
                    Sprite.applyClip(pen, 8);
                    pen.setColor(this.colors[2]);
                    pen.fillRect(this.contentX + (this.contentWidth - this.rowWidth >> 1), y, this.rowWidth, this.lineHeight);
                }
            }
            int pictureX = -100;
            int penX;
            // Anchor 2 right-aligns the row, 4 centres it by its stored width, and anything else
            // left-aligns.
            switch (this.anchor) {
                case 2: {
                    penX = rowLeft + (rowAvailable - rowPixelWidth);
                    break;
                }
                case 4: {
                    penX = rowLeft + (rowAvailable - rowPixelWidth >> 1);
                    break;
                }
                default: {
                    penX = rowLeft;
                    break;
                }
            }
            this.textX = penX;
            int rowY = y;
            for (int pos = charOffset; pos < charEnd; ++pos) {
                final char ch = this.text.charAt(pos);
                if (ch == '#') {
                    final char tagChar = this.text.charAt(pos + 1);
                    // '#F999' restores the box font and the base row y. Mode 0 keeps the old
                    // baseline (metric 5 from the old y) and centres the change in metric 7 around
                    // it. Mode 1 keeps metric 7 plus metric 5 ending at the same y.
                    if (tagChar == 'F') {
                        final int fontIndex = Animation.game.codec.parseNumber(this.text, pos + 2, 3);
                        if (fontIndex == 999) {
                            rowY = y;
                            font = this.font;
                        }
                        else {
                            final int alignMode = Animation.game.codec.parseNumber(this.text, pos + 5, 2);
                            if (alignMode == 0) {
                                final int oldHeight = font.getMetric(7, 34);
                                final int baseline = y + font.getMetric(5, 34);
                                font = Animation.game.fonts[fontIndex];
                                rowY = baseline - font.getMetric(5, 34) + (oldHeight - font.getMetric(7, 34) >> 1);
                            }
                            else if (alignMode == 1) {
                                final int oldExtent = font.getMetric(7, 34) + font.getMetric(5, 34);
                                font = Animation.game.fonts[fontIndex];
                                rowY = rowY + oldExtent - (font.getMetric(7, 34) + font.getMetric(5, 34));
                            }
                        }
                    }
                    else if (tagChar == 'P') {
                        final int spriteId = Animation.game.codec.parseNumber(this.text, pos + 2, 3);
                        final int flags = Animation.game.codec.parseNumber(this.text, pos + 5, 2);
                        int frame = Animation.game.codec.parseNumber(this.text, pos + 7, 2);
                        Sprite pictureSprite;
                        if (spriteId > 299) {
                            pictureSprite = Animation.game.effectBank[spriteId - 300];
                        }
                        else if (spriteId > 199) {
                            pictureSprite = Animation.game.areaBank[spriteId - 200];
                        }
                        else if (spriteId > 99) {
                            pictureSprite = Animation.game.tileBank[spriteId - 100];
                        }
                        else {
                            pictureSprite = Animation.game.spriteBank[spriteId];
                        }
                        if (pictureSprite != null) {
                            if ((flags & 0x1) == 0x1) {
                                pictureX = rowLeft;
                            }
                            else if ((flags & 0x4) == 0x4) {
                                pictureX = rowLeft + (rowAvailable - pictureSprite.width >> 1);
                            }
                            else if ((flags & 0x2) == 0x2) {
                                pictureX = rowLeft + (rowAvailable - pictureSprite.width);
                            }
                            if ((flags & 0x8) == 0x8) {
                                frame = pictureSprite.nextFrame(frame, 1);
                                Animation.game.codec.formatNumber(this.text, frame, pos + 7, 2);
                            }
                            // The picture is centred vertically on the line.
                            pictureSprite.drawFrameFlipped(pen, (pictureX != -100) ? pictureX : penX, y - (pictureSprite.height - this.lineHeight) / 2, frame, 0, 8);
                            if (pictureX == -100) {
                                penX += pictureSprite.width;
                            }
                        }
                    }
                    else if (tagChar != 'O' && tagChar != 'R') {
                        // An 'I' option draws its current choice: the slot's upper 16 bits pick a
                        // spriteBank entry and its lower 16 bits the frame, so 0x00030002 draws
                        // sprite 3 frame 2.
                        if (tagChar == 'I') {
                            final int tableIndex = Animation.game.codec.parseNumber(this.text, pos + 2, 3);
                            final int activeSlot = Animation.game.OPTIONS[tableIndex][0] + 1;
                            final int spriteBankIndex = Animation.game.OPTIONS[tableIndex][activeSlot] >> 16 & 0xFFFF;
                            final int frameIndex = Animation.game.OPTIONS[tableIndex][activeSlot] & 0xFFFF;
                            final Sprite optionSprite = Animation.game.spriteBank[spriteBankIndex];
                            if (optionSprite != null) {
                                optionSprite.drawFrameFlipped(pen, penX, y - (optionSprite.height - this.lineHeight) / 2, frameIndex, 0, 8);
                                penX += optionSprite.width;
                            }
                        }
                    }
                    else {
                        // 'O' draws the line of its current choice and 'R' a referenced line.
                        // Glyphs are drawn at penX less metric 3 and advance by metric 6, without
                        // the fixed-width setting.
                        StringBuffer buffer;
                        if (tagChar != 'R') {
                            final int tableIndex = Animation.game.codec.parseNumber(this.text, pos + 2, 3);
                            final int activeSlot = Animation.game.OPTIONS[tableIndex][0] + 1;
                            buffer = Animation.game.currentLines[Animation.game.OPTIONS[tableIndex][activeSlot]];
                        }
                        else {
                            final int lineIndex = Animation.game.codec.parseNumber(this.text, pos + 2, 3);
                            buffer = Animation.game.currentLines[lineIndex];
                        }
                        for (int bufferPos = 0; bufferPos < buffer.length(); ++bufferPos) {
                            final int glyph = (buffer.charAt(bufferPos) & 0xFF) - 32;
                            font.draw(pen, penX - font.getMetric(3, glyph), rowY, glyph, 8);
                            penX += font.getMetric(6, glyph);
                        }
                    }
                    // Together with the loop increment this skips the 12-character tag.
                    pos += 11;
                }
                else {
                    // Plain characters map to glyphs by code minus 32 and advance through
                    // charAdvance, as layoutLines measured them.
                    final int glyph = (ch & 0xFF) - 32;
                    font.draw(pen, penX - font.getMetric(3, glyph), rowY, glyph, 8);
                    penX += this.charAdvance(ch, font);
                }
            }
            // This must match the y step used by the hit test in update and by totalHeight in
            // layoutLines.
            y += this.lineHeight + (this.seekTag(row, 0, true) ? this.lineSpacing : 0);
        }
        return y;
    }

    /**
     * Paints, in order: the screen background (paint mode 0 only), a GameScreen callback, then,
     * unless the mode is 3, the inner fill, icon, edges, corners, scrollbar and rows. Soft keys
     * and a last callback follow. Nothing is drawn while the window is closed.
     */
    public void paint(final GraphicsWrapper pen) {
        if (!this.isOpen) {
            return;
        }
        // Mode 2 always draws once and becomes 10; mode 10 then draws only while vibrateOn is
        // true.
        if (this.renderState == 2 || this.renderState == 10) {
            if (!Animation.game.vibrateOn && this.renderState != 2) {
                return;
            }
            this.renderState = 10;
        }
        if (this.renderState == 0) {
            // The background tiles the whole screen, using the counts computed in open; with no
            // tile the screen is filled with colour 0.
            if (this.backgroundTile != null) {
                for (int tileRowIndex = 0; tileRowIndex < this.bgRows; ++tileRowIndex) {
                    for (int k = 0; k < this.bgColumns; ++k) {
                        final int tileX = k * this.backgroundTile.width;
                        final int tileY = tileRowIndex * this.backgroundTile.height;
                        this.backgroundTile.draw(pen, tileX, tileY, 0);
                    }
                }
            }
            else {
                Sprite.applyClip(pen, 0);
                pen.setColor(0);
                pen.fillRect(0, 0, Animation.game.screenWidth, Animation.game.screenHeight);
            }
        }
        // Called after the background and before the box, so GameScreen can draw between them.
        Animation.game.onWindowBackgroundPainted(this, pen);
        if (this.renderState != 3) {
            Sprite.setClipRegion(8, this.left, this.top, this.width, this.height);
            // The text tile is clipped to the inner area, so tiles that run past it are cut.
            if (this.textTile != null) {
                Sprite.setClipRegion(9, this.left + this.padding[3] + this.padding[10], this.top + this.padding[4] + this.padding[11], this.width - this.padding[3] * 2 - this.padding[10] * 2, this.height - this.padding[4] * 2 - this.padding[11] * 2);
                for (int tileRowIndex = 0; tileRowIndex < this.textRows; ++tileRowIndex) {
                    for (int tileColumn = 0; tileColumn < this.textColumns; ++tileColumn) {
                        final int tileX = this.left + this.padding[3] + tileColumn * this.textTile.width + this.padding[10];
                        final int tileY = this.top + this.padding[4] + tileRowIndex * this.textTile.height + this.padding[11];
                        this.textTile.draw(pen, tileX, tileY, 9);
                    }
                }
            }
            else if (this.colors[0] != -1) {
                Sprite.applyClip(pen, 8);
                pen.setColor(this.colors[0]);
                pen.fillRect(this.left + this.padding[3], this.top + this.padding[4], this.width - this.padding[3] * 2, this.height - this.padding[4] * 2);
            }
            if (this.icon != null) {
                Sprite.setClipRegion(8, this.left, this.top, this.width, this.height);
                // A kind-1 icon sits at contentX; otherwise it is right-aligned by its advance,
                // leaving half padding[5] for a visible scrollbar. Both positions are shifted left
                // by the frame's metric 3.
                final int iconX = ((this.kind == 1) ? this.contentX : (this.contentX + this.contentWidth - this.icon.getMetric(6, this.icon.getFrame()) - (this.scrollbarVisible ? (this.padding[5] / 2) : 0))) - this.icon.getMetric(3, this.icon.getFrame());
                final int iconY = this.contentY + (this.contentHeight - this.icon.height >> 1);
                this.icon.draw(pen, iconX, iconY, 8);
                if (this.animateIcon) {
                    this.icon.advance(1);
                }
            }
            if (this.frameTop != null) {
                Sprite.setClipRegion(8, this.left + this.padding[3], 0, this.width - this.padding[3] * 2, Animation.game.screenHeight);
                // Edge sprites with more than two frames are drawn from a centred middle piece,
                // with mirrored pairs working outwards until the left edge is passed. Two-frame
                // sprites repeat topEdgeTileCount plain tiles.
                if (this.frameTop.lastFrame() > 2) {
                    // The top piece is frame 1 and the bottom piece frame 4. Each step draws a
                    // left pair (frames 0 and 3) one tile further out and a right pair (2 and 5)
                    // mirrored at tileX + width * (2m + 2). On the first step the right tile sits
                    // at centre + one tile width.
                    int tileX = this.left + (this.width >> 1) - (this.frameTop.width >> 1);
                    this.frameTop.draw(pen, tileX, this.top, 1, 8);
                    this.frameTop.draw(pen, tileX, this.top + this.height - this.padding[4], 4, 8);
                    int m = 0;
                    while (tileX > this.left) {
                        tileX -= this.frameTop.width;
                        this.frameTop.draw(pen, tileX, this.top, 0, 8);
                        this.frameTop.draw(pen, tileX + this.frameTop.width * (m * 2 + 2), this.top, 2, 8);
                        this.frameTop.draw(pen, tileX, this.top + this.height - this.padding[4], 3, 8);
                        this.frameTop.draw(pen, tileX + this.frameTop.width * (m * 2 + 2), this.top + this.height - this.padding[4], 5, 8);
                        ++m;
                    }
                }
                else {
                    // Two-frame edges start after the corner: frame 0 on the top row and frame 1
                    // on the bottom row.
                    int tileX = this.left + (this.frameCorner.width - this.frameCorner.getMetric(100, 0));
                    for (int n = 0; n < this.topEdgeTileCount; ++n) {
                        this.frameTop.draw(pen, tileX, this.top, 0, 8);
                        this.frameTop.draw(pen, tileX, this.top + this.height - this.padding[4], 1, 8);
                        tileX += this.frameTop.width;
                    }
                }
            }
            if (this.frameSide != null) {
                Sprite.setClipRegion(8, 0, this.top + this.padding[4], Animation.game.screenWidth, this.height - this.padding[4] * 2);
                if (this.frameSide.lastFrame() > 2) {
                    // Side edges work the same way down the left and right borders, with the right
                    // border padding[3] in from the box's right edge.
                    int tileY = this.top + (this.height >> 1) - (this.frameSide.height >> 1);
                    this.frameSide.draw(pen, this.left, tileY, 1, 8);
                    this.frameSide.draw(pen, this.left + this.width - this.padding[3], tileY, 4, 8);
                    int m = 0;
                    while (tileY > this.top) {
                        tileY -= this.frameSide.height;
                        this.frameSide.draw(pen, this.left, tileY, 0, 8);
                        this.frameSide.draw(pen, this.left, tileY + this.frameSide.height * (m * 2 + 2), 2, 8);
                        this.frameSide.draw(pen, this.left + this.width - this.padding[3], tileY, 3, 8);
                        this.frameSide.draw(pen, this.left + this.width - this.padding[3], tileY + this.frameSide.height * (m * 2 + 2), 5, 8);
                        ++m;
                    }
                }
                else {
                    int tileY = this.top + (this.frameCorner.width - this.frameCorner.getMetric(100, 0));
                    for (int n = 0; n < this.sideEdgeTileCount; ++n) {
                        this.frameSide.draw(pen, this.left, tileY, 0, 8);
                        this.frameSide.draw(pen, this.left + this.width - this.padding[3], tileY, 1, 8);
                        tileY += this.frameSide.height;
                    }
                }
            }
            // Corners are drawn last so they cover the ends of the edge tiles: frames 0 to 3 for
            // top-left, top-right, bottom-left and bottom-right.
            if (this.frameCorner != null) {
                this.frameCorner.draw(pen, this.left, this.top, 0, 0);
                this.frameCorner.draw(pen, this.left + this.width - this.padding[3], this.top, 1, 0);
                this.frameCorner.draw(pen, this.left, this.top + this.height - this.padding[4], 2, 0);
                this.frameCorner.draw(pen, this.left + this.width - this.padding[3], this.top + this.height - this.padding[4], 3, 0);
            }
            // The track is outlined over the full content height, and the thumb is filled in the
            // same colour, or in colors[4] while the screen is pressed.
            if (this.state != 2 && this.scrollbarVisible) {
                pen.setClip(0, 0, Animation.game.screenWidth, Animation.game.screenHeight);
                pen.setColor(this.colors[3]);
                pen.drawRect(this.thumbX, this.contentY, this.thumbWidth, this.contentHeight - 1);
                if (Animation.game.isPressed || this.highlighted) {
                    pen.setColor(this.colors[4]);
                }
                pen.fillRect(this.thumbX, this.thumbY, this.thumbWidth, this.thumbHeight);
            }
            // Rows are clipped to the content rectangle, so partly scrolled text never spills over
            // the frame.
            Sprite.setClipRegion(8, this.contentX, this.contentY, this.contentWidth, this.contentHeight);
            if (this.state != 2) {
                this.render(pen);
            }
        }
        // The soft-key sprite frame comes from slot 0 of the key's ACTION_TABLE row.
        if (this.leftActionIndex >= 0 && this.leftEnabled) {
            this.softKeySprite.draw(pen, Animation.leftSoftKeyX, Animation.softKeyY, Animation.game.ACTION_TABLE[this.leftActionIndex][0], -1);
        }
        if (this.rightActionIndex >= 0 && this.rightEnabled) {
            this.softKeySprite.draw(pen, Animation.rightSoftKeyX, Animation.softKeyY, Animation.game.ACTION_TABLE[this.rightActionIndex][0], -1);
        }
        Animation.game.onWindowPainted(this, pen);
    }

    /**
     * Id 0 sets the left key and 1 the right key; enabled 1 turns it on, any other value off, and
     * other ids are ignored.
     */
    public void setActionEnabled(final int id, final int enabled) {
        if (id == 0) {
            this.leftEnabled = (enabled == 1);
        }
        else if (id == 1) {
            this.rightEnabled = (enabled == 1);
        }
    }

    /**
     * With padding[8] set to 1 every character is font.width wide; otherwise it is metric 6 of its
     * glyph. For example 'A' (code 65) reads glyph 33.
     */
    private int charAdvance(final char character, final Sprite font) {
        if (this.padding[8] == 1) {
            return font.width;
        }
        return font.getMetric(6, (character & 0xFF) - 32);
    }

    /**
     * The letter at +9 decides: 'V' is always visible, 'G' only when the flag at +10 is nonzero,
     * and any other letter only when that flag is zero. A tag ending "G05" shows only while
     * FLAGS[5] is nonzero.
     */
    private boolean isVisibleTag(final StringBuffer txt, final int tagPos) {
        final char tagChar = txt.charAt(tagPos + 9);
        if (tagChar != 'V') {
            final int flagIndex = Animation.game.codec.parseNumber(txt, tagPos + 10, 2);
            if (Animation.game.FLAGS[flagIndex] == 0) {
                return tagChar != 'G';
            }
            return tagChar == 'G';
        }
        else {
            return true;
        }
    }
}
