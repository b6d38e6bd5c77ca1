/*
 * Holds the game's shared layout constants, motion and lookup tables, and the mutable session
 * state that other classes read and write directly through public fields. Static fields are set
 * once at class load in textual order, so constants derived from TILE_SIZE keep the values they
 * had then. Instance fields are also initialised top to bottom, which is why several depend on
 * fields declared above them. initGame fetches the canvas, codec, profile store and score client
 * singletons and marks the game running. loadResourcePaths fills the resource path table and ends
 * by calling layoutScreen, which derives bar, row and column sizes from screenWidth, screenHeight
 * and TILE_SIZE; nothing else here updates those sizes when the inputs change.
 */
package unnamed;

public class GameData {

    /**
     * Not final, so it can change at run time; layoutScreen reads it live and has a separate
     * branch for 24, but statics computed from it at class load do not follow.
     */
    public static int TILE_SIZE = 48;
    
    public static int BOTTOM_MARGIN = 80;
    
    public static int TOP_BAR = 96;

    public static int DEFAULT_WIDTH = 800;

    /**
     * 48 * 4 = 192 at the default tile size.
     */
    public static int SIDE_MARGIN_TOTAL = TILE_SIZE * 4;

    public static int PANEL_TILES = 4;

    public static int DEFAULT_HEIGHT = 480;

    public static int ROW_GAP = 40;
    
    /**
     * These defaults feed the initialisers of playWidth, playHeight, bottomY, enemyIconX and
     * pickupIconY below. layoutScreen later recomputes playWidth, playHeight, bottomY and
     * pickupIconY, but not enemyIconX or pickupIconX.
     */
    public int screenWidth = DEFAULT_WIDTH;  
    
    public int screenHeight = DEFAULT_HEIGHT;  

    /**
     * Static, so every GameData instance shares it, and whichever instance last runs layoutScreen
     * overwrites it; it stays 0 until then.
     */
    public static int columnCount = 0;
    
    public static int rowCount = 0;
    
    /**
     * Computed once at class load from TILE_SIZE; later changes to TILE_SIZE do not update it. The
     * same holds for SIDE_MARGIN_TOTAL, MAP_HEIGHT, MENU_Y and the final tile-derived constants.
     */
    public static int MAP_WIDTH = 150 * TILE_SIZE;
    
    public static int MAP_HEIGHT = 20 * TILE_SIZE;
    
    public int playWidth = screenWidth - SIDE_MARGIN_TOTAL - BOTTOM_MARGIN;
        
    /**
     * At the defaults this is 240 + 80 - 96 = 224; layoutScreen later subtracts one TILE_SIZE
     * instead of two, giving 272.
     */
    public int playHeight = screenHeight / 2 + screenHeight / 6 - (TILE_SIZE * 2);
        
    public int bottomY = screenHeight;
    
    /**
     * Static like columnCount, so it is shared across instances; layoutScreen sets barHeight to 36
     * + TILE_SIZE and topY to 0.
     */
    public static int barHeight;
    
    public static int topY;
	
	/**
	 * Only the reference is final; the elements can still be overwritten.
	 */
	public static final int[] AREA_COLORS = {0, 0xE3F4FF, 0x003D5E, 0};

    /**
     * These are literal values, so unlike MAP_WIDTH they do not scale when TILE_SIZE changes. The
     * same holds for the other signed tables down to GRENADE_ARC, which have differing lengths.
     */
    public static int[] ARC_TABLE_A = {0, -16, -28, -36, -40, -44, -46, -46, -48, -48, -46, -46, -44, -40, -36, -28, -16};

    public static int[] JUMP_CURVE = {0, 0, -28, -24, -20, -12, -8, -4, -2, 0, 2, 4, 8, 16, 20, 24};

    public static int[] TRAMPOLINE_JUMP = {4, 4, 4, -4, -4, -12, -16, -20, -24, -24, -22, -22, -20, -20, -16, -8, -4, -2, -2, 0, 2, 2, 4, 8, 16, 16};

    public static int[] TRAMPOLINE_FRAMES = {0, 0, 1, 1, 2, 2};

    public static int[] FALL_CURVE = {4, 8, 16, 20};

    public static int[] LIGHT_FALL = {-32, -28, -20, -12, -4, -2, -2, 0, 2, 4, 12, 20, 24, 28, 32};

    public static int[] HEAVY_FALL = {-40, -38, -36, -34, -60, -20, -12, -4, -2, -2, 0, 2, 4, 12, 20, 24, 28, 32};

    public static int[] GRENADE_ARC = {0, -28, -20, -12, -4, 0, 4, 8, 16, 24, 28, 32, 40};

    /**
     * At the defaults HALF_TILE is 24 and MID_BAR is 96 - 48 = 48. They are built from non-final
     * statics, so they are fixed at class load rather than being compile-time constants.
     */
    public static final int HALF_TILE = TILE_SIZE/2, MID_BAR = TOP_BAR - TILE_SIZE;

    /**
     * TILE_PLUS is 48 + 6 = 54 at the default tile size.
     */
    public static final int BAR_HEIGHT = TOP_BAR, TILE_PLUS = TILE_SIZE+6; 
    
    public static final int[] PLATFORM_SPRITES = {35,12,38,41};
    
    public static int[] WALKER_STEPS = {6,6,6,6,4,4,4,2,2,0,0,0,0,2,2,4,4,4,6,6,6,6};
    
    public static int[] EASE_STEPS = {8,8,8,4,4,4,2,2,0,0,2,2,4,4,4,8,8,8};
    
    public int enemyIconX = screenWidth -98;
    
    /**
     * Copies TILE_SIZE's class-load value, 48, and keeps it if TILE_SIZE later changes.
     */
    public static final int TILE_UNIT = TILE_SIZE;
    
    public int topMargin = 25;
    
    /**
     * Relies on topMargin being declared above it: the initialiser gives 480 - 25 - 42 = 413, but
     * with topMargin still at its default 0 it would give 438.
     */
    public int pickupIconY = screenHeight - topMargin - 42;
    
    /**
     * Worked from enemyIconX = 800 - 98 = 702: 484 + (702 - 484 - 36) / 2 = 484 + 91 = 575. It is not
     * recomputed when the screen size changes.
     */
    public int pickupIconX = 484 + (enemyIconX - 484 - 36) / 2;
    
    /**
     * Four rows of eight values each.
     */
    public static int[][] WEAPONS = { {0,  14,  15,  8,  30,  10,  80,  150},  {0,  24,  3,  8,  30,  10,  60,  150},  {0,  15,  20,  9,  42,  14,  500,  5}, {0,  11,  15,  10,  24,  24,  300,  8} };

    public static int[] SMALL_DEBRIS = {-28, -28, -42, -42, -14, -14, -14, -42, -42, -14};

    public static int[] LARGE_DEBRIS = {-28, -28, -56, -28, 0, -28, -28, -28, -28, 0, -56, -56, 0, 0, 0, -56, -56, 0};

    /**
     * Rises from 0 to 48 and falls back over 20 entries, symmetric about its middle.
     */
    public static int[] SINE_TABLE = {0, 2, 4, 8, 16, 32, 40, 44, 46, 48, 48, 46, 44, 40, 32, 16, 8, 4, 2, 0};
    
    public int[] levelTypes = {0, 0, 0, 1, 2, 0, 0, 0, 1, 2, 0, 0, 0, 1, 2, 3, 3, 1, 3, 4};

    public int[][] COLOR_SETS = {{0x333333, 0xFFFFFF, 0x0000FF, 0x999966, 0xCCCC66, 0},  {0x333333, 0xFFFFFF, -1, 0x999966, 0xCCCC66, 0},  {-1, 0xFFFFFF, -1, 0x999966, 0xCCCC66, 0} };

    public int playerEnergy = 2500;
    
    public int tickCounter;
    
    /**
     * Starts as six zero digits; numberBuffer starts as two.
     */
    public StringBuffer stringBuffer = new StringBuffer("000000");

    public StringBuffer numberBuffer = new StringBuffer("00");

    public boolean running = false;

    public boolean mainLoopActive = false;

    public int exitAction = 0;

    public int gameState = -1;

    public int keyState = 0;

    public GraphicsWrapper graphics = new GraphicsWrapper();
    
    public GameCanvas canvas = null;

    /**
     * Elements are null until filled elsewhere, and each length caps how many sprites or enemies
     * the bank can hold.
     */
    public Sprite[] spriteBank = new Sprite[82];

    public Sprite[] areaBank = new Sprite[11];

    public Sprite[] tileBank = new Sprite[45];

    public Sprite[] effectBank = new Sprite[32];

    public Enemy[] enemies = new Enemy[40];

    public boolean soundOn = true;

    public boolean vibrateOn = true;

    public int frameCount = 0;

    public long frameDelayMs = 300;

    public ScriptRunner splashImage = null;
    
    public int splashIndex = 0;

    public boolean continueMode = false;

    public boolean loaded = false;

    public boolean loadedGame = false;    

    public boolean gamePaused = false;

    public boolean redraw = false;

    public boolean firstRun = true;

    public int stage = 0;

    public boolean hasFocus = false;

    public String imagePathPrefix = "";

    /**
     * Length 54 allows indices 0 to 53, but loadResourcePaths sets only some of them and the rest
     * stay null. resourceSizes has the same length, so one index can address both arrays.
     */
    public String[] resourcePaths = new String[54];

    public int[] resourceSizes = new int[54];

    /**
     * Four slots, all null until assigned.
     */
    public byte[][] chunks = {null, null, null, null};
    
    public byte[] packedData;

    public byte[] unpackedData;

    /**
     * Holds 40 characters: 26 letters, 10 digits and four symbols, where the doubled backslash is
     * one character. That fills four rows at KEYBOARD_COLUMNS = 10. UPPER_CHARSET differs only in
     * letter case, so one index picks the same key in either. The reference is final, but the
     * StringBuffer's content can still change.
     */
    public static final StringBuffer LOWER_CHARSET = new StringBuffer( "abcdefghijklmnopqrstuvwxyz0123456789\\[]^");

    public static final StringBuffer UPPER_CHARSET = new StringBuffer( "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789\\[]^");

    public int capsLock = 0;

    public int missCount = 0;
    
    public static int KEYBOARD_COLUMNS = 10;
    
    public int keyboardRows = 0;

    public int keyboardX = 0;

    public int keyPitchX = 0;

    public int keyboardY = 0;

    public int keyPitchY = 0;
    
    public int keyFire = 0;

    public int inputFieldY = 0;
    
    public int dragY = 0;

    public int keyboardCursor = 0;
    
    public StringBuffer HEADER_CODE = new StringBuffer("#P0160800V00");
    
    public int adFreeCounter = 0;

    public int clientId = 0;

    public boolean playerAlive = true;

    public boolean soundReady = false;
    
    public boolean fullScreen;
    
    public Animation screen;
    
    public int[] layoutPositions = new int[12];
    
    public Sprite[][] tileGrid;
    
    public int[][] windowPaddings;
    
    public Sprite[] fonts;
	
    /**
     * 32 rows of five values; the last column is 1 in every row except {0, 50, 0, 0, 0}.
     */
    public int[][] ACTION_TABLE = { {2,  1,  2,  0,  1},  {4,  15,  0,  0,  1},  {2,  1,  4,  0,  1},  {1,  1,  2,  0,  1},  {0,  99,  0,  0,  1},  {0,  8,  99,  0,  1},  {1,  8,  98,  0,  1},  {3,  9,  0,  0,  1},  {1,  2,  0,  0,  1},  {2,  14,  0,  0,  1},  {0,  19,  0,  0,  1},  {1,  13,  0,  0,  1},  {0,  12,  1,  0,  1},  {1,  21,  0,  0,  1},  {0,  31,  0,  0,  1},  {0,  22,  0,  0,  1},  {2,  1,  3,  0,  1},  {0,  50,  0,  0,  0},  {3,  22,  0,  0,  1},  {2,  1,  5,  0,  1},  {0,  99,  0,  0,  1},  {0,  18,  0,  0,  1},  {1,  1,  2,  0,  1},  {0,  98,  0,  0,  1},  {1,  98,  99,  0,  1},  {1,  20,  0,  0,  1},  {0,  -1,  0,  0,  1},  {0,  31,  3,  0,  1},  {0,  16,  1,  0,  1},  {2,  16,  2,  0,  1},  {0,  36,  3,  0,  1},  {3,  36,  4,  0,  1} };
    
    /**
     * 28 rows. The first column is not unique: 0, 5 and 19 each appear twice and -1 three times,
     * so it cannot identify a row on its own.
     */
    public int[][] WINDOW_DEFS = new int[][] { {0,  -1,  -1,  -1,  -2,  2,  1,  2,  0,  -1,  -1,  0,  0,  128,  0,  0},  {1,  -1,  -1,  -1,  -1,  2,  8,  2,  0,  -1,  -1,  0,  0,  128,  0,  0},  {2,  -1,  -1,  -1,  -13,  2,  15,  0,  0,  1,  -1,  0,  0,  128,  0,  0},  {3,  -1,  -1,  -1,  -13,  2,  1,  4,  0,  -1,  -1,  0,  0,  128,  0,  0},  {4,  -1,  -1,  -1,  -2,  2,  1,  2,  0,  -1,  -1,  0,  0,  128,  0,  0},  {5,  -1,  -1,  -1,  -2,  2,  1,  2,  0,  -1,  -1,  0,  0,  128,  0,  0},  {6,  -1,  -1,  -1,  -7,  0,  1,  4,  4,  -1,  2,  0,  0,  128,  0,  1},  {9,  -1,  -1,  -1,  -2,  0,  1,  4,  4,  -1,  2,  0,  0,  128,  0,  1},  {10,  -1,  -1,  -1,  -1,  0,  50,  0,  4,  -1,  17,  0,  0,  128,  0,  1},  {0,  -1,  -1,  -1,  -4,  1,  0,  0,  0,  7,  -1,  1,  0,  208,  1,  1},  {5,  -1,  -1,  -1,  -7,  0,  1,  5,  0,  -1,  19,  1,  0,  128,  0,  1},  {11,  -1,  -1,  -1,  -1,  2,  1,  2,  4,  -1,  -1,  0,  0,  128,  0,  0},  {12,  -1,  -1,  -1,  -1,  2,  14,  0,  0,  -1,  -1,  0,  0,  128,  0,  0},  {13,  -1,  -1,  -1,  -1,  2,  1,  12,  4,  -1,  -1,  0,  0,  128,  0,  0},  {14,  -1,  -1,  -1,  -1,  2,  12,  1,  4,  -1,  -1,  0,  0,  128,  0,  0},  {16,  -1,  -1,  -1,  -1,  2,  31,  0,  0,  -1,  14,  0,  0,  128,  0,  0},  {19,  -1,  -1,  -1,  -1,  1,  22,  0,  4,  -1,  15,  0,  0,  128,  0,  1},  {39,  -1,  -1,  -1,  -1,  0,  0,  0,  0,  -1,  7,  1,  0,  128,  0,  1},  {19,  -1,  -1,  -1,  -2,  2,  1,  3,  0,  -1,  -1,  0,  0,  128,  0,  0},  {55,  -1,  -5,  -1,  -6,  2,  22,  0,  0,  -1,  18,  2,  0,  128,  0,  2},  {23,  -1,  -1,  -12,  -13,  2,  1,  2,  0,  -1,  -1,  0,  0,  128,  0,  0},  {24,  -1,  -1,  -12,  -13,  2,  1,  2,  0,  -1,  -1,  0,  0,  128,  0,  0},  {-1,  -8,  -9,  -12,  -13,  2,  1,  20,  0,  -1,  -1,  0,  0,  128,  0,  0},  {-1,  -1,  -1,  -12,  -13,  2,  -1,  0,  4,  -1,  26,  0,  0,  128,  0,  0},  {25,  -1,  -1,  -12,  -13,  2,  31,  3,  0,  -1,  -1,  0,  0,  128,  0,  0},  {135,  -1,  -1,  -12,  -13,  2,  0,  0,  0,  -1,  -1,  0,  0,  128,  0,  0},  {-1,  -1,  -1,  -1,  -1,  1,  0,  0,  0,  28,  29,  0,  0,  128,  3,  1},  {136,  -1,  -1,  -12,  -2,  0,  36,  3,  0,  30,  31,  1,  0,  128,  0,  1} };

    public int[] FLAGS = { 0,  1,  0,  0,  1,  1,  1,  0,  0,  0,  0,  1 };

    public int[][] OPTIONS = { {1,  8,  7},  {1,  8,  7},  {0,  21,  21},  {1,  101,  102} };

    /**
     * One slot per OPTIONS row; its length follows OPTIONS, so adding rows there grows this
     * array too.
     */
    public int[][] initialOptionChoices = new int[OPTIONS.length][1];

    /**
     * Three identical rows of 36 values each.
     */
    public int[][] EVENT_TABLE = {
        {0, 0, 1, 4, 2, 6, 3, 20, 4, 5,
		5, 7, 6, 12, 7, 9, 8, 8, 11, 11,
		12, 12, 13, 10, 14, 15, 15, 14, 18, 16,  20, 17, 22, 18, 25, 19}, 
        {0, 0, 1, 4, 2, 6, 3, 20, 4, 5,
		5, 7, 6, 12, 7, 9, 8, 8, 11, 11,
		12, 12, 13, 10, 14, 15, 15, 14, 18, 16,  20, 17, 22, 18, 25, 19}, 
        {0, 0, 1, 4, 2, 6, 3, 20, 4, 5,
		5, 7, 6, 12, 7, 9, 8, 8, 11, 11,
		12, 12, 13, 10, 14, 15, 15, 14, 18, 16,  20, 17, 22, 18, 25, 19}
    };
    
    public Utils codec = null;
    
    public ProfileStore profileStore = null;
    
    public ScoreClient scoreClient = null;
    
    public MidiPlayer player = null;

    public int unsentScoreMask = 0;

    public boolean hasScore = false;

    public boolean resourceLoaded = false;

    /**
     * Starts in descending order; highScoreRecordIds has the same length of three.
     */
    public int[] highScores = { 1000, 500, 100};

    public int[] highScoreRecordIds = { 0, 0, 0};

    public int currentScore;

    public int gameType = 0;

    /**
     * Single-element arrays, so a method that receives the array can change the value its caller
     * sees.
     */
    public int[] topUnlockedLevel = new int[1];

    public int[] startLevel = new int[1];

    public int currentLevel;
    
    public int loadedArea = -1;

    public int currentArea;

    public int loadPhase;

    public int loadedEnemySet;

    public int pageIndex = 0;

    public int difficultyLevel = 1;

    /**
     * One outer slot, whose inner array stays null until assigned.
     */
    public StringBuffer[][] textLines = new StringBuffer[1][];

    public StringBuffer[] currentLines = null;

    public int languageIndex = 0;

    public boolean hasFocusFlag = false;

    public GraphicsWrapper touchPoint = new GraphicsWrapper();

    public long splashStartMillis = 0;
    
    public int requestStatus = -1;

    public long requestTimeout = 0;

    public StringBuffer FOOTER_CODE = new StringBuffer("#P0380800V00");

    public int menuIndex = -1;
    
    public int subIndex = -1;

    public int levelIndex = -1;

    public int stageIndex = -1;

    public int itemIndex = -1;

    public int groupIndex = -1;

    public int slotIndex = -1;

    public String titleText = "";

    public boolean isPressed = false;

    public static String SERVER_URL = "http://m.studio.example";

    public static final String[] SPLASH_IMAGE_PATHS = {"/tgl.png"};

    public static final int[] LOADING_COLORS = {0};

    /**
     * All the pointer and drag coordinates start at -1000, outside any screen area that begins at
     * 0.
     */
    public int pressX = -1000;

    public int pressY = -1000;

    public int pointerX = -1000;
    
    public int pointerY = -1000;
    
    public int dragStartX = -1000;

    public int dragStartY = -1000;

    public int dragDX;
    
    public int dragDY;

    public long lastTouchMillis = -1000;

    public boolean hasPointer = false;
    
    public int[] buffer10 = new int[10];

    public int animStep = 0;

    public int aimX = -1000;

    public int aimY = -1000;
    
    public int shotX = -1000;

    public int shotY = -1000;

    public static final int HALF_TILE2 = TILE_SIZE/2, DOUBLE_TILE = TILE_SIZE*2; 
    
    public long lastShotMillis = -1000;

    public int shotCount = 0;

    public int tapKind = 0;
    
    public int tapX = -1000;

    public int tapY = -1000;

    public int comboCount = 0;

    public int buttonGroup = 2;

    /**
     * Uses DEFAULT_HEIGHT rather than screenHeight: 480 - 45 - 66 = 369, fixed at class load.
     */
    public static int MENU_Y = DEFAULT_HEIGHT - 45 - 66;

    public ScriptRunner[] buttonImages = new ScriptRunner[38];

    /**
     * Has 19 rows, the same number as ITEM_TABLE.
     */
    public int[][] sizeTable = new int[19][2];

    /**
     * The first column equals the row index, 0 to 18. The fourth column holds single-bit values,
     * several of them repeated: 262144 in rows 6 and 7, and 65536 in rows 4 and 15.
     */
    public int[][] ITEM_TABLE = {{0,  0,  0,  1,  0,  0,  0,  0,  0,  0,  0,  0},  {1,  0,  0,  2,  0,  0,  0,  0,  0,  0,  0,  0},  {2,  0,  0,  4,  0,  0,  0,  0,  0,  0,  0,  0},  {3,  0,  0,  8,  0,  0,  0,  0,  0,  0,  0,  0},  {4,  0,  0,  65536,  0,  0,  0,  0,  0,  0,  0,  0},  {5,  0,  0,  131072,  0,  0,  0,  0,  0,  0,  0,  0},  {6,  0,  0,  262144,  0,  0,  0,  0,  0,  0,  0,  0},  {7,  0,  0,  262144,  0,  0,  0,  0,  0,  0,  0,  0},  {8,  0,  0,  32,  0,  0,  0,  0,  0,  0,  0,  0},  {9,  0,  0,  128,  0,  0,  0,  0,  0,  0,  0,  0},  {10,  0,  0,  16,  0,  0,  0,  0,  0,  1,  1,  0},  {11,  0,  0,  4,  0,  0,  0,  0,  0,  1,  1,  0},  {12,  0,  0,  8,  0,  0,  0,  0,  0,  1,  1,  0},  {13,  0,  0,  32,  0,  0,  0,  0,  0,  1,  1,  0},  {14,  0,  0,  128,  0,  0,  0,  0,  0,  1,  1,  0},  {15,  0,  0,  65536,  0,  0,  0,  0,  0,  0,  0,  0},  {16,  0,  0,  2048,  0,  0,  0,  0,  0,  2,  1,  0},  {17,  0,  0,  1,  0,  0,  0,  0,  0,  0,  1,  0},  {18,  0,  0,  2,  0,  0,  0,  0,  0,  0,  1,  0},  };

    /**
     * Jagged rows of 2, 9 and 10 entries.
     */
    public int[][] GROUP_TABLE = {{7,  10},  {0,  1,  2,  3,  7,  8,  9,  4,  10},  {7,  10,  11,  12,  15,  17,  18,  14,  13,  16} };

    
    /**
     * Recomputes layout from the current screen size and TILE_SIZE. At 800x480 with 48-pixel tiles
     * this gives barHeight 84, bottomY first 396, columnCount 18 and rowCount 11.
     */
    public void layoutScreen() {
        // small tiles: margins depend on the screen size
        if (TILE_SIZE == 24) {
            // At 800x480 this branch gives pickupIconY 446 and topMargin 392; pickupIconY is
            // computed without reading topMargin.
            pickupIconY = screenHeight - 34;
            topMargin = screenWidth / 2 - 8;
        } else {
            // Puts pickupIconY at topMargin, which is 25 unless an earlier 24-tile layout changed
            // it to screenWidth / 2 - 8.
            pickupIconY = topMargin;
        }

        Sprite.setClipRegion(0, 0, 0, screenWidth, screenHeight);

        topY = 0;

        barHeight = 36 + TILE_SIZE;

        // layoutPositions[0] and [5] capture this screenHeight - barHeight value (396 at the
        // defaults). bottomY is then reset to screenHeight at the end of the method, so those
        // slots and the field end up different.
        bottomY = screenHeight - (topY + barHeight);

        layoutPositions[0] = bottomY;
        layoutPositions[1] = topY;
        // Integer division at 480 gives 120, 32 and 160 * 2 = 320.
        layoutPositions[2] = screenHeight / 4;
        layoutPositions[3] = screenHeight / 15;
        layoutPositions[4] = screenHeight / 3 * 2;

        // Portrait screens lower slot 5 by a further barHeight; for example, 480x800 gives bottomY
        // 716 and slot 5 632.
        if (screenHeight > screenWidth) {
            layoutPositions[5] = bottomY - barHeight;
        } else {
            layoutPositions[5] = bottomY;
        }

        // Slots 6 to 9 are not set here and keep their earlier values, 0 at first.
        layoutPositions[10] = screenWidth;
        layoutPositions[11] = screenHeight;

        // Adds one column, or two when the width isn't a multiple of TILE_SIZE: 800 / 48 = 16 with
        // remainder 32, so 18; 480 / 48 = 10 exactly, so rowCount becomes 11. A TILE_SIZE of 0
        // would throw ArithmeticException.
        columnCount = screenWidth / TILE_SIZE + (screenWidth % TILE_SIZE == 0 ? 1 : 2);
        rowCount = screenHeight / TILE_SIZE + (screenHeight % TILE_SIZE == 0 ? 1 : 2);
        // Must come after the screen size is known; SIDE_MARGIN_TOTAL is TILE_SIZE * 4, so changing
        // TILE_SIZE after class load leaves it at its old value. At the defaults this is
        // 800 - 192 - 80 = 528.
        playWidth = screenWidth - SIDE_MARGIN_TOTAL - BOTTOM_MARGIN;
        playHeight = screenHeight / 2 + screenHeight / 4;
        bottomY = screenHeight;
        // Gives 240 + 80 - 48 = 272 at a height of 480; this is the value left when the method
        // returns.
        playHeight = screenHeight / 2 + screenHeight / 6 - TILE_SIZE;
    }

    /**
     * Fetches the shared singletons before any setup, then moves stage from 0 to 1 and marks the
     * game running. Sprite.initClipRegions runs while stage is still 0.
     */
    public void initGame() {
        canvas = GameCanvas.getInstance();
        codec = Utils.getInstance();
        profileStore = ProfileStore.getInstance();
        scoreClient = ScoreClient.getInstance();
        
        stage = 0;
        
        // canvas is dereferenced here, so a null from GameCanvas.getInstance would throw
        // NullPointerException before stage reaches 1 or running is set.
        hasPointer = canvas.hasPointerEvents();
        
        Sprite.initClipRegions(10);
        
        stage = 1;
        // loadPhase of -1 is the starting value set here; other code in this class gives it no other
        // meaning.
        loadPhase = -1;
        loadedEnemySet = 0;
        running = true;
    }

    /**
     * Fills indices 1–6, 10–13, 15–18, 20–39 and 50–53; indices 0, 7–9, 14, 19 and 40–49 stay
     * null.
     */
    public void loadResourcePaths() {
        resourcePaths[1] = "/res1.dat";
        resourcePaths[2] = "/res2.dat";
        resourcePaths[3] = "/res3.dat";
        resourcePaths[4] = "/res4.dat";
        resourcePaths[5] = "/res5.dat";
        resourcePaths[6] = "/res6.dat";
        resourcePaths[10] = "/res10.dat";
        resourcePaths[11] = "/res11.dat";
        resourcePaths[12] = "/res12.dat";
        resourcePaths[13] = "/res13.dat";
        resourcePaths[15] = "/res15.dat";
        resourcePaths[16] = "/res16.dat";
        resourcePaths[17] = "/res17.dat";
        resourcePaths[18] = "/res18.dat";
        resourcePaths[20] = "/res20.dat";
        resourcePaths[21] = "/res21.dat";
        resourcePaths[22] = "/res22.dat";
        resourcePaths[23] = "/res23.dat";
        resourcePaths[24] = "/res24.dat";
        resourcePaths[25] = "/res25.dat";
        resourcePaths[26] = "/res26.dat";
        resourcePaths[27] = "/res27.dat";
        resourcePaths[28] = "/res28.dat";
        resourcePaths[29] = "/res29.dat";
        resourcePaths[30] = "/res30.dat";
        resourcePaths[31] = "/res31.dat";
        resourcePaths[32] = "/res32.dat";
        resourcePaths[33] = "/res33.dat";
        resourcePaths[34] = "/res34.dat";
        resourcePaths[35] = "/res35.dat";
        resourcePaths[36] = "/res36.dat";
        resourcePaths[37] = "/res37.dat";
        resourcePaths[38] = "/res38.dat";
        resourcePaths[39] = "/res39.dat";
        resourcePaths[50] = "/res50.dat";
        resourcePaths[51] = "/res51.dat";
        resourcePaths[52] = "/res52.dat";
        resourcePaths[53] = "/res53.dat";
        
       // Calling loadResourcePaths therefore also refreshes every value layoutScreen derives,
       // including the shared static row and column counts.
       layoutScreen();
    }
}
