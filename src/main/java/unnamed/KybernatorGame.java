/*
 * Runs one side-scrolling shooter level and the menus around it, drawing with an LCDUI Graphics.
 * handleCommand carries out menu and online-score commands. initPreGame and updatePreGame stream
 * area, enemy and level resources in phases. Command 50 then builds the level from levelMap
 * through loadLevelObjects and places the player with resetLevel. Each onTick moves the player
 * through tile, platform and trap collisions, then updates enemies, bullets, debris and the
 * camera; paint and drawGame render the view those fields describe. All state sits in public
 * fields and flat int tables that saveState and loadState write and read in one fixed order.
 */
package unnamed;

import com.trantorgames.AK47;

import javax.microedition.lcdui.Graphics;

/**
 * Keeps player, map and enemy state as plain fields and slot tables so the fixed-order serializers
 * can cover everything. getInstance hands every caller the same object.
 */
public class KybernatorGame extends GameScreen {
    public boolean debug = false;
    /**
     * Ticks of post-hit invulnerability. setPlayerState starts it at 33 when the hurt state begins
     * and updateAnimations lowers it by one per tick. While it is non-zero, hurtPlayer ignores
     * damage. Once the hurt animation's stateTimer has run out, drawGame skips the player sprite
     * on ticks where it is a multiple of 3, which makes the player blink.
     */
    public int invulnerableTimer = 0;
    /**
     * Pickups (code 203) still to collect. loadLevelObjects sets it to 4 and checkTiles lowers it
     * on each touch. The HUD shows frame 4 - pickupCount of the counter sprite.
     */
    public int pickupCount = 0;
    /**
     * Walkers still alive. loadLevelObjects adds one per walker and each walker destroyed by a
     * bullet or an explosion removes one. It feeds the HUD enemy counter and the levelFinished
     * test.
     */
    public int enemyCount = 0;
    /**
     * Spike traps built as turrets, which loadLevelObjects counts when their vertical marker is
     * 191. Destroying a trap lowers it unless the trap is a plain one (column 1 equal to -1).
     */
    public int turretCount = 0;
    /**
     * Set at the end of onTick once pickupCount, enemyCount and turretCount are all zero. Only
     * then does the exit tile 202 call setState(5), and only then does drawGame add the animated
     * sprite beside the exit.
     */
    public boolean levelFinished = false;
    /**
     * Number of enemies slots filled by spawn calls in loadLevelObjects. The update, render and
     * hit loops run only up to this count, not over the whole array.
     */
    public int spawnedEnemyCount;
    /**
     * Per-area count of tiles in areaBank[0], indexed by currentArea. Map codes above this count
     * are drawn from areaBank[1] instead.
     */
    private int[] levelTileBase = {60, 70, 50, 50};
    /**
     * Copy of levelTileBase for the loaded area, set when the area resources finish loading. For
     * example, with 60, code 61 draws tile 0 of areaBank[1].
     */
    private int tileIndexLimit;
    /**
     * Refers to either GameData.JUMP_CURVE or GameData.TRAMPOLINE_JUMP and is always compared by
     * reference. saveState stores it as a 1/0 flag and loadState picks the array back from that
     * flag.
     */
    public int[] jumpCurve;
    /**
     * Index of the next entry of jumpCurve while jumping, or of FALL_CURVE while dropping. It is
     * reset to 0 on each landing or ceiling hit.
     */
    public int curveStep;
    public boolean jumping;
    /**
     * True when updatePlatforms placed the player on a platform this tick. updatePlatforms clears
     * it first on every pass.
     */
    public boolean onMovingPlatform;
    /**
     * True while the feet rest on a map floor rather than a platform. A horizontal platform only
     * carries the player when this is false, so a floor tile overrides a platform's pull.
     */
    public boolean onSolidTile;
    /**
     * Set by a landing. The next tick reads it to choose the fall curve and then clears it, so it
     * stays true only while each tick lands again.
     */
    public boolean onGround;
    /**
     * Vertical movement for this tick in pixels; positive is down. Collision code trims it so the
     * camera in onTick follows only the distance really moved.
     */
    public int deltaY;
    /**
     * Horizontal movement for this tick. onTick resets it to 12 each tick, but it only applies
     * when movingX is set by input, a push, knockback or a slide.
     */
    public int deltaX;
    /**
     * Player position on screen. The view's top-left corner is worldX - playerScreenX and worldY -
     * playerScreenY, so changing these fields scrolls the map.
     */
    public int playerScreenX;
    public int playerScreenY;
    /**
     * Player's top-left corner in map pixels. The hitbox and the collision probes are fixed
     * offsets from this point.
     */
    public int worldX;
    public int worldY;
    /**
     * 0 when the player faces and shoots toward growing x, 1 toward shrinking x. It is passed
     * straight to the sprites as their flip direction.
     */
    public int facing;
    /**
     * These five fields change meaning within a tick. During vertical collision, checkTiles and
     * wall checks they hold tile indices. After the horizontal move, onTick overwrites tileLeft,
     * tileRight, tileTop and tileBottom with the player's hitbox in world pixels: +16, +62, +8 (or
     * MID_BAR in state 2) and +BAR_HEIGHT. Traps, walkers, floaters and explode read them in that
     * pixel form.
     */
    public int tileLeft;
    public int tileRight;
    public int tileTop;
    public int tileBottom;
    public int tileMid;
    /**
     * Extra horizontal speed from a fan, a conveyor or a platform. Walking adds it to the base 12
     * pixels, so walking against a 4-pixel conveyor moves 12 - 4 = 8.
     */
    public int pushX;
    /**
     * Horizontal speed while hurt. It is set to ±5 by hurtPlayer or ±8 plus a distance term by
     * explode, and moves one step toward 0 per tick during state 11.
     */
    public int knockbackX;
    /**
     * Whether the horizontal move and the wall checks run this tick; it is cleared at the start of
     * each onTick.
     */
    public boolean movingX;
    /**
     * Marks horizontal motion that does not come from walking: fans, conveyors, platforms, ice or
     * a finished slide. updateCamera recentres the player while it is set.
     */
    public boolean pushed;
    /**
     * spriteBank index of the player's current animation, chosen by setPlayerState.
     */
    public int spriteIndex;
    public int frame;
    /**
     * Player state, changed only through setPlayerState. 0 is standing, 1 walking, 2 crouched, 3
     * airborne, 4-10 are short timed transitions, 11 is hurt, 12 dying and 13 the game-over step.
     */
    public int playerState;
    /**
     * State entered when stateTimer counts down to 0. setPlayerState sets it equal to the new
     * state unless a timed case names another.
     */
    public int nextState;
    /**
     * Ticks left in a timed state. 0 means the state lasts until input or collision changes it.
     */
    public int stateTimer;
    /**
     * Up to 40 shots: [0] active flag (for grenades the arc step, starting at 1), [1] weapon, [2]
     * x speed with its sign giving direction, [3] x, [4] y, [5] sprite, [6] animation frame.
     */
    public int[][] bullets = new int[40][7];
    /**
     * One past the highest live bullet slot, so loops skip the empty tail. updateBullets
     * recomputes it every tick.
     */
    public int bulletCount;
    /**
     * Ticks until the next shot, set from WEAPONS[weapon][2] when firing and lowered once per
     * updateBullets. Grenades (weapon 3) also use it as a fuse: a grenade explodes on the tick it
     * equals 1.
     */
    public int fireCooldown;
    /**
     * Row of GameData.WEAPONS in use. In that table, column 0 is current ammo, 7 maximum ammo, 1
     * speed, 2 cooldown, 3 sprite, 4 shot width, 5 shot height and spread, and 6 damage.
     */
    public int weaponIndex;
    /**
     * True on every fifth level (currentLevel 4, 9, 14, 19). It selects the boss enemy set, keeps
     * path markers and hides the pickup counter until the level is finished.
     */
    public boolean isBossLevel;
    /**
     * Up to 100 effect particles. [0] is 0 when free, 1 when active and above 1 while counting
     * down a start delay. [1] kind, [2] x speed, [3] fall-table step (y speed for kind 5), [4] x,
     * [5] y, [6] lifetime (kind 5), [7] frame, [8] flip.
     */
    public int[][] debris = new int[100][9];
    /**
     * Sprite for each debris slot, chosen by spawnDebris from three banks by sprite id range.
     */
    public Sprite[] debrisSprites = new Sprite[100];
    public int debrisCount;
    /**
     * Y step handed to spawnDebris for a kind 5 (fly-to-HUD) particle. spawnDebris has no
     * parameter for it, so collectPickup sets this just before the call.
     */
    public int pendingDebrisSpeed;
    /**
     * True while touching a fan tile (181 or 182) this tick. drawGame then draws fan sprite 11
     * instead of 10.
     */
    public boolean inFan;
    /**
     * Map cell of the trampoline being used, so drawGame can animate that tile while the bounce
     * curve plays; -1 when none.
     */
    public int trampolineTileX;
    public int trampolineTileY;
    /**
     * Area-2 floor cycle: electricTimer waits 30 ticks, then electricFrame steps once per tick
     * between 0 and 4. electricOn is true after reaching 4, and only then does code 241 hurt the
     * player.
     */
    public int electricTimer;
    public boolean electricOn;
    public int electricFrame;
    public final int blinkPeriod = 30;
    /**
     * True while the feet are over code 242 in area 2. Movement then builds slideSpeed instead of
     * moving directly.
     */
    public boolean onIce;
    /**
     * Ice momentum in quarter pixels: the slide moves the player by slideSpeed >> 2 per tick, so
     * 48 moves 12. Input grows it up to two tiles either way.
     */
    public int slideSpeed;
    /**
     * Exit box in world pixels: three tiles square, centred on the cell holding code 202.
     */
    public int exitLeft;
    public int exitTop;
    public int exitRight;
    public int exitBottom;
    /**
     * Cycles 3, 2, 1, 0 once per tick. It gives the conveyor frame and the blink of the
     * finished-level pickup icon.
     */
    public int blinkCounter;
    /**
     * Energy taken per hit by each damage source. From the full 2500, fifty hits of 50 reach
     * exactly 0 and the fifty-first drives playerEnergy below zero, which starts the dying state.
     */
    public final int SPIKE_DAMAGE = 50;
    public final int WALKER_DAMAGE = 50;
    public final int FLOATER_DAMAGE = 50;
    public final int HAZARD_DAMAGE = 50;
    public final int FLOOR_DAMAGE = 50;
    public final int SPAWN_RADIUS = 32;
    public final int SPAWN_DELAY = 60;
    /**
     * flashPhase toggles every 60 ticks, counted by flashTimer. Hazard tiles 197 and 198 are drawn
     * and hurt only while it is 1.
     */
    public int flashPhase;
    public int flashTimer;
    /**
     * Up to 10 platforms: [0] axis (0 moves in x, 1 in y), [1] x, [2] top y, [3] direction ±1, [4]
     * low bound, [5] high bound, [6] EASE_STEPS index while easing, or -1 while cruising at 8
     * pixels per tick.
     */
    public int[][] movingPlatforms = new int[10][7];
    public int movingPlatformCount;
    /**
     * Up to 7 traps. [0] mode (0 x only, 1 y only, 2 both, 3 and above stunned countdown). [1] is
     * -1 for a plain trap or a turret's 1/0 grab toggle. [2] is the carry flag or a random delay.
     * [3] x, [4] bottom y, [5]/[6] x/y direction, [7]/[8] x bounds, [9]/[10] y bounds, [11]/[12]
     * x/y ease index. [13] right, [14] top, [15] bottom, [16] carried floater slot (the saved mode
     * while stunned), [17] shield, [18] health.
     */
    public int[][] spikeTraps = new int[7][19];
    public int spikeCount;
    /**
     * Starting shield and health of a trap. Each hit lowers both. When the shield reaches 0 it
     * refills to SPIKE_SHIELD and the trap is stunned; when health reaches 0 the trap is
     * destroyed.
     */
    public final int SPIKE_SHIELD = 100;
    public final int SPIKE_HEALTH = 200;
    /**
     * Stun start written into column 0 of a trap. The update lowers it each tick and restores the
     * saved mode on the tick it passes 3, so a stun lasts 47 ticks.
     */
    public final int SPIKE_STUNNED = 49;
    /**
     * Up to 5 walkers, 114 pixels square. [0] mode (0 patrol, 1 lowering a load, 3 and above
     * stunned), [1] carried floater slot or -1, [2] x, [3] y, [4] direction, [5] WALKER_STEPS
     * index or -1 while cruising, [6]/[7] left/right bounds, [8] arm height 0..192, [9]/[10] arm
     * offset, [11] shield, [12] drop direction, [13] health.
     */
    public int[][] walkers = new int[5][14];
    public int walkerCount;
    public final int WALKER_SHIELD = 120;
    public final int WALKER_HEALTH = 480;
    public final int WALKER_STUNNED = 49;
    /**
     * Up to 20 bombs. [0] active. [1] is 0 when held, 1 when free and 2 when shaking before it
     * blows. [2]/[3] x/y, [4]/[5] right/bottom, [6] FALL_CURVE step or -1 when resting, [7]
     * sprite, [8] x velocity, [9] fuse, [10]/[11] rest position while shaking, [12] friction
     * countdown, [13] health.
     */
    public int[][] floaters = new int[20][14];
    public int floaterCount;
    /**
     * Ticks a floater must rest on a plain floor before it blows. spawnFloater adds up to 49 more
     * and a walker grab resets it to exactly this value. Below 100 the floater starts shaking.
     */
    public final int FLOATER_FUSE = 300;
    public final int FLOATER_HEALTH = 200;
    public final int FLOATER_MAX = 3;
    /**
     * Read by updateBonusText for the level-end text; resetLevel zeroes kills for each new level.
     */
    public int kills;
    public int levelBonus;
    /**
     * Map of 20 rows by 150 columns, three ints per cell: [0] background code, [1] foreground
     * code, [2] object code. In layer 2, codes above 230 are floors and codes above 231 also block
     * walls, ceilings and shots. 233/234 convey, 235 bounces and 236-238 are breakable blocks. A
     * pickup also uses the two layer-2 cells above it for its bob phase and fall state.
     */
    public int[][][] levelMap = new int[20][150][3];
    /**
     * Animated sprites advanced once per tick by updateAnimations, stored as (bank, index) pairs:
     * bank 0 is tileBank, anything else areaBank. Each pair is listed only once.
     */
    public int[] levelObjectTypes = new int[30];
    /**
     * Ints used in levelObjectTypes; always even, since entries are pairs.
     */
    public int animatedEntryCount;
    /**
     * X of the repeating parallax strip areaBank[3], kept between minus its width and 0 by
     * updateCamera.
     */
    public int backgroundOffset;
    /**
     * worldX at the start of the tick. updateCamera moves the parallax by half the difference and
     * shifts this value when it recentres the view.
     */
    public int prevWorldX;
    /**
     * Start cell and facing taken from marker 199 or 200 by loadLevelObjects and used by
     * resetLevel.
     */
    public int spawnColumn;
    public int spawnRow;
    public int spawnFacing;
    /**
     * The view rectangle in world pixels, recomputed at the start of drawGame. bullet culling and
     * drawHealthBar use it.
     */
    public int viewLeft;
    public int viewTop;
    public int viewRight;
    public int viewBottom;
    /**
     * Up to 5 rising score texts: [0] ticks left (starts at 20), [1] x, [2] y in world pixels.
     */
    public int[][] floatingScores = new int[5][3];
    public int floatingScoreCount;
    public StringBuffer[] scorePopupText = new StringBuffer[5];
    /**
     * Entry i holds "+" followed by i+1 spaces. addScore picks the entry whose space count equals
     * the digit count of the points before formatting them in.
     */
    public StringBuffer[] scoreDigitPrefix = new StringBuffer[4];
    /**
     * Hit-effect offset from the player's screen position, its frame and flip. drawGame plays it
     * once and then clears effectSprite.
     */
    public int popupX;
    public int popupY;
    public Sprite effectSprite;
    public int popupFrame;
    public int popupDirection;
    /**
     * Layer-2 codes checkTiles reacts to. The first six (fans, lethal tile, hazards, exit) take
     * effect without being removed. Entries from index 6 on (203-209) are pickups that
     * collectPickup also lifts off the map.
     */
    public int[] specialTileIds = {181, 182, 196, 197, 198, 202, 203, 204, 205, 206, 207, 208, 209};
    /**
     * Guard against re-entering paint. It is cleared on entry and set again when painting
     * completes.
     */
    public boolean painting = true;
    public boolean repaintPending;
    /**
     * Score at the moment command 50 starts a level.
     */
    public int levelStartScore;
    /**
     * Input limit passed in with command 97 and checked before each character is appended in
     * updateTextInput.
     */
    public int maxInputLength;
    private static KybernatorGame instance;
    /**
     * Nine triples (column offset, row offset, extra damage) for breaking blocks around an
     * explosion: the centre cell first, then its eight neighbours. Small blasts use only the first
     * triple.
     */
    private int[] directionOffsets = {0, 0, 4, -1, -1, 2, 0, -1, 3, 1, -1, 2, -1, 0, 3, 1, 0, 3, -1, 1, 2, 0, 1, 3, 1, 1, 2};

    /**
     * Creates the single game object on the first call and returns it on every call after that.
     */
    public static KybernatorGame getInstance() {
        if (instance == null) {
            instance = new KybernatorGame();
        }
        return instance;
    }

    public void loadResourcePaths() {
        // Registers clip regions 2 and 3 at x 388, y 46 and 66, 88 by 14 pixels. These are the
        // indices drawGame passes when drawing the energy and ammo bars at those places, so a bar
        // shifted left is cut at its frame.
        super.loadResourcePaths();
        Sprite.setClipRegion(2, 388, 46, 88, 14);
        Sprite.setClipRegion(3, 388, 66, 88, 14);
        // Builds the score-popup prefixes: entry 0 is "+ " and entry 3 is "+" with four spaces.
        for (int i = 0; i < scoreDigitPrefix.length; i++) {
            scoreDigitPrefix[i] = new StringBuffer("+");
            for (int j = 0; j < i + 1; j++) {
                scoreDigitPrefix[i].append(" ");
            }
        }
        for (int i = 0; i < scorePopupText.length; i++) {
            scorePopupText[i] = new StringBuffer("");
        }
        // Fills every enemy slot with an object, so the hit and update loops never meet null below
        // spawnedEnemyCount.
        for (int i = 0; i < enemies.length; i++) {
            enemies[i] = new Enemy();
        }
        super.firstRun = profileStore.loadProfile(null);
    }

    public boolean handleCommand(int command, int arg, int option) {
        // Splits arg into its upper and lower 16 bits. For example, 0x00020001 gives high 2 and
        // low 1. Because the shift is signed, high turns negative when bit 31 is set.
        int high = (arg & 0xFFFF0000) >> 16;
        int low = arg & 0xFFFF;

        switch (command) {
            case 1:
                // Opens the window numbered by low.
                screen.open(low);
                break;
            case 2:
                screen.isOpen = false;
                break;
            case 3:
                // Only low 0 acts: it ends the main loop and asks for a redraw.
                if (low == 0) {
                    redraw = true;
                    mainLoopActive = false;
                }
                break;
            case 5:
                // Ends the run from a menu. When the score makes the high-score table, the pair
                // 20, 0 is stored in window 15's definition and in action row 14 before window 15
                // opens; otherwise command 20 shows the list directly. setPlayerState(13) writes
                // 1, 14 into the same slots, so these entries pick what follows the high-score
                // window.
                super.playerAlive = false;
                currentLevel = 0;
                if (saveHighScore(false)) {
                    WINDOW_DEFS[15][6] = 20;
                    WINDOW_DEFS[15][7] = 0;
                    ACTION_TABLE[14][1] = 20;
                    ACTION_TABLE[14][2] = 0;
                    screen.open(15);
                } else {
                    handleCommand(20, 0, 0);
                }
                player.play(0, -1);
                startLevel[0] = 0;
                codec.formatNumber(currentLines[21], startLevel[0] + 1, 0, 0);
                break;
            case 8:
                // low 99 enables the player and plays track 0, remembering the choice in
                // OPTIONS[0][0]. Any other value disables it. Window 2 opens either way.
                if (player != null) {
                    if (low == 99) {
                        player.enabled = true;
                        player.play(0, -1);
                        OPTIONS[0][0] = 1;
                    } else {
                        player.enabled = false;
                        OPTIONS[0][0] = 0;
                    }
                }
                screen.open(2);
                break;
            case 9:
                screen.open(-1);
                break;
            case 18:
                // Falls through into case 11 with continueMode cleared, so it always takes the
                // fresh-start branch.
                continueMode = false;
            case 11:
                // With continueMode set, window 11 opens instead. Otherwise a new run starts at
                // startLevel[0] with score 0 through setState(3), and continueMode is set for the
                // next visit.
                if (continueMode) {
                    screen.open(11);
                } else {
                    player.stop();
                    screen.isOpen = false;
                    currentLevel = startLevel[0];
                    currentScore = 0;
                    setState(3);
                    loadedGame = false;
                    continueMode = true;
                }
                break;
            case 12:
                player.stop();
                screen.isOpen = false;
                // Restarts the level when a loaded game is pending or low is 1; low 1 also records
                // any high score first and zeroes the score. Otherwise the game state returns to 4
                // and command 14 resumes play.
                if (loaded || low == 1) {
                    if (low == 1) {
                        saveHighScore(false);
                        currentScore = 0;
                    }
                    loaded = false;
                    setState(3);
                } else {
                    gameState = 4;
                    handleCommand(14, 0, 0);
                }
                break;
            case 13:
                // Pauses: stops the player, sets gamePaused and opens window 12. onTick sends this
                // command when a pause key is pressed.
                player.stop();
                super.gamePaused = true;
                screen.open(12);
                break;
            case 14:
                // Resumes play: clears the pause, closes the window, plays the current area's
                // track (1 + loadedArea) and selects touch-button group 2.
                super.gamePaused = false;
                screen.isOpen = false;
                player.play(1 + loadedArea, -1);
                buttonGroup = 2;
                break;
            case 15:
                redraw = true;
                mainLoopActive = false;
                break;
            case 16:
                try {
                    // Hands GameData.SERVER_URL to platformRequest. When that call returns true,
                    // the main loop is stopped. The command returns early in both cases, skipping
                    // the trailing redraw; an exception only breaks out.
                    if (AK47.getInstance().platformRequest(GameData.SERVER_URL)) {
                        mainLoopActive = false;
                    }
                    return true;
                } catch (Exception ex) {
                    break;
                }
            case 17: {
                // Applies the stored player option: 0 stops and disables it. Otherwise it is
                // enabled and track 0 plays only when the game is in state 2.
                if (OPTIONS[0][0] == 0) {
                    player.stop();
                    player.enabled = false;
                    break;
                }
                player.enabled = true;
                if (gameState == 2) {
                    player.play(0, -1);
                }
                break;
            }
            case 19:
                // Back to the menu: window 2, state 2, pause cleared, track 0 playing.
                screen.open(2);
                setState(2);
                super.gamePaused = false;
                player.play(0, -1);
                break;
            case 20: {
                StringBuffer buffer = new StringBuffer();
                buffer.append(currentLines[15]);
                for (int i = 0; i < highScores.length; i++) {
                    codec.formatNumber(stringBuffer, highScores[i], 0, 6);
                    buffer.append(stringBuffer);
                    buffer.append("\n");
                }
                currentLines[WINDOW_DEFS[7][0]] = buffer;
                screen.open(7);
                break;
            }
            case 21:
                // Shows the high-score list if the current score made the table, otherwise the
                // menu. Then it resets the start level as command 5 does.
                if (saveHighScore(false)) {
                    handleCommand(20, 0, 0);
                } else {
                    handleCommand(19, 0, 0);
                }
                player.play(0, -1);
                startLevel[0] = 0;
                codec.formatNumber(currentLines[21], startLevel[0] + 1, 0, 0);
                break;
            case 22:
                // Moves to the next level and unlocks it if it is new, up to 20. For example,
                // finishing level 3 with topUnlockedLevel 3 gives level 4 and unlocks 4. After the
                // twentieth level (index 19) it shows window 17 and returns to the menu instead of
                // loading.
                currentLevel++;
                if (currentLevel > topUnlockedLevel[0] && topUnlockedLevel[0] < 20) {
                    topUnlockedLevel[0]++;
                }
                if (currentLevel == 20) {
                    startLevel[0] = 0;
                    continueMode = false;
                    FLAGS[0] = 0;
                    screen.open(17);
                    setState(2);
                } else {
                    setState(3);
                }
                break;
            case 23:
                // Steps the start-level picker and wraps it inside 0..min(topUnlockedLevel, 19).
                // high 2 goes down: with 3 unlocked, 0 wraps to 3. Any other high goes up: 3 wraps
                // to 0.
                if (high == 2) {
                    startLevel[0]--;
                    if (startLevel[0] < 0) {
                        startLevel[0] = Math.min(topUnlockedLevel[0], 19);
                    }
                } else {
                    startLevel[0]++;
                    if (startLevel[0] > 19 || startLevel[0] > topUnlockedLevel[0]) {
                        startLevel[0] = 0;
                    }
                }
                codec.formatNumber(currentLines[21], startLevel[0] + 1, 0, 0);
                break;
            case 29:
                WINDOW_DEFS[10][0] = 75 + low;
                screen.open(10);
                break;
            case 30:
                if (low == 0) {
                    // low 0: if a login is active, window 21 opens. Otherwise the current user's
                    // profile is saved and window 20 (login) opens.
                    if (scoreClient.enabled || scoreClient.active) {
                        screen.open(21);
                    } else {
                        profileStore.saveProfile(scoreClient.userName, false);
                        screen.open(20);
                    }
                } else if (low == 1 || low == 2) {
                    for (int idx = 0; idx < 1; idx++) {
                        scoreClient.userName = textLines[idx][114].toString();
                        scoreClient.password = textLines[idx][115].toString();
                    }
                    menuIndex = 2;
                    setState(7);
                    // groupIndex is not -1 when command 31 parked a score upload while logged out.
                    // The parked parameters are then sent with "&aa=" 0 for low 1 or 1 for low 2.
                    // Otherwise a bare request goes out, and subIndex 30 with levelIndex 0 makes
                    // onRequestDone rerun command 30 with low 0 after success.
                    if (groupIndex != -1) {
                        titleText += "&aa=" + (low == 1 ? 0 : 1);
                        scoreClient.send(groupIndex, slotIndex, titleText);
                    } else {
                        subIndex = 30;
                        levelIndex = 0;
                        stageIndex = 30;
                        itemIndex = 0;
                        scoreClient.send(low == 1 ? 0 : 1, 0, "");
                    }
                } else if (low == 3) {
                    // Logs out. It saves the profile, clears both login flags, writes the default
                    // name, password and masked password back into the fields and language row 0,
                    // and reloads the default profile (and the saved game if one is pending). It
                    // then reapplies the player setting and reruns command 30 with low 0, which
                    // now takes the logged-out path.
                    profileStore.saveProfile(scoreClient.userName, false);
                    scoreClient.enabled = false;
                    scoreClient.active = false;
                    scoreClient.userName = "DEFAULTUSER";
                    scoreClient.password = "^PASSWORD^";
                    FLAGS[6] = 1;
                    for (int idx = 0; idx < 1; idx++) {
                        textLines[idx][114] = new StringBuffer("DEFAULTUSER");
                        textLines[idx][115] = new StringBuffer("^PASSWORD^");
                        textLines[idx][116] = new StringBuffer("*******");
                    }
                    profileStore.loadProfile(scoreClient.userName);
                    if (loadedGame) {
                        profileStore.loadGameState(scoreClient.userName);
                    }
                    if (player.enabled) {
                        player.play(0, -1);
                    } else {
                        player.stop();
                    }
                    handleCommand(30, 0, 1);
                } else if (low == 4) {
                    // Resets the credentials to the defaults and opens window 4 without touching
                    // the stored profile.
                    scoreClient.userName = "DEFAULTUSER";
                    scoreClient.password = "^PASSWORD^";
                    screen.open(4);
                }
                break;
            case 31: {
                String scoreParams;
                // Builds score parameters. low 0 sends the current score for gameType. low 1 skips
                // sending and goes straight to command 35 with itemIndex. Other values send each
                // table entry whose bit is set in unsentScoreMask; for example, mask 5 gives
                // "0:s0#2:s2#".
                if (low == 0) {
                    scoreParams = "&gid=6&score=" + gameType + ":" + currentScore;
                } else if (low == 1) {
                    handleCommand(35, itemIndex, 0);
                    break;
                } else {
                    scoreParams = "&gid=6&score=";
                    for (int idx = 0; idx < 3; idx++) {
                        if ((unsentScoreMask & (1 << idx)) != 0) {
                            scoreParams += idx + ":" + highScores[idx] + "#";
                        }
                    }
                }
                // subIndex 35 with levelIndex low makes onRequestDone run command 35 with the same
                // low after success. stageIndex 35 and itemIndex are where result messages return;
                // FLAGS[9] and itemIndex depend on low.
                subIndex = 35;
                levelIndex = low;
                stageIndex = 35;
                if (low == 0) {
                    itemIndex = 1;
                } else if (low == 3) {
                    itemIndex = 4;
                    FLAGS[9] = 0;
                } else if (low == 5) {
                    itemIndex = 6;
                    FLAGS[9] = 1;
                }
                FLAGS[7] = 1;
                // Logged out: the request is parked in groupIndex, slotIndex and titleText and the
                // login window opens; command 30 later sends it. Logged in: it is sent now and
                // FLAGS[7] is cleared again.
                if (!scoreClient.enabled && !scoreClient.active) {
                    groupIndex = 3;
                    slotIndex = low;
                    titleText = scoreParams;
                    screen.open(20);
                } else {
                    FLAGS[7] = 0;
                    setState(7);
                    scoreClient.send(3, low, scoreParams);
                }
                break;
            }
            case 32:
                // Opens window 24 through command 1 when some scores were never uploaded.
                // Otherwise the loop is ended through command 15.
                handleCommand(unsentScoreMask != 0 ? 1 : 15, 24, 0);
                break;
            case 33:
                try {
                    // Builds a login page address with the user name and password in its path and
                    // hands it to platformRequest. A true result ends the loop through command 15.
                    String url = "https://m.games.example/en/login/" + scoreClient.userName + "/" + scoreClient.password + "/";
                    if (AK47.getInstance().platformRequest(url)) {
                        handleCommand(15, 0, 0);
                    }
                    return true;
                } catch (Exception ex) {
                    break;
                }
            case 34:
                // low 0 first tries to open the score page; option 2 appends gameType and that
                // type's record id. If platformRequest returns true the loop ends here. Otherwise,
                // or on an exception, the option chooses the next window.
                if (low == 0) {
                    try {
                        String url = "http://m.games.example/en/hall_of_fame/kybernator/";
                        if (option == 2) {
                            url += gameType + "/0/" + highScoreRecordIds[gameType] + "/";
                        }
                        if (AK47.getInstance().platformRequest(url)) {
                            handleCommand(15, 0, 0);
                            return true;
                        }
                    } catch (Exception ex) {
                    }
                }
                // option 1 shows window 21 over the menu. option 2 shows window 14 if energy ran
                // out (playerEnergy below 0), else the high-score list. option 3 quits.
                if (option == 1) {
                    screen.open(21);
                    setState(2);
                } else if (option == 2) {
                    if (playerEnergy < 0) {
                        screen.open(14);
                    } else {
                        handleCommand(20, 0, 0);
                    }
                } else if (option == 3) {
                    handleCommand(15, 0, 0);
                }
                break;
            case 35:
                // Follow-up after a score upload, chosen by low: messages 130 or 134 for 0, 3 and
                // 5; quit for 4; game-over window or high-score list for 1, depending on energy;
                // window 21 and the menu for 6.
                FLAGS[7] = 0;
                if (low == 0) {
                    showMessage(130, 99, 0, false);
                } else if (low == 4) {
                    handleCommand(15, 0, 0);
                } else if (low == 3) {
                    showMessage(134, 99, 0, false);
                } else if (low == 1) {
                    if (playerEnergy < 0) {
                        screen.open(14);
                    } else {
                        handleCommand(20, 0, 0);
                    }
                } else if (low == 5) {
                    showMessage(134, 99, 0, false);
                } else if (low == 6) {
                    screen.open(21);
                    setState(2);
                }
                break;
            case 50:
                screen.isOpen = false;
                System.out.println("case WIN_ACTION_AFTER_PRE_GAME - loadGameState:" + loadedGame + " currentLevel:" + currentLevel);
                // Mode 3 resets enemies (unless a saved game is being loaded) but keeps the loaded
                // effect and area sprites. The order after that matters: loadLevelObjects must run
                // before resetLevel, because it finds the spawn cell that resetLevel places the
                // player on. updateCamera then settles the view before the first frame, and
                // loadedGame is cleared last because both calls read it.
                unloadResources(3);
                levelStartScore = currentScore;
                loadLevelObjects(loadedGame);
                resetLevel(loadedGame);
                player.play(1 + loadedArea, -1);
                setState(4);
                updateCamera();
                loadedGame = false;
                break;
            case 96:
                // Picks the language and its text lines. On the first run the game screen object
                // is created, as Animation variant 1 when a player exists and 2 otherwise; later
                // runs open window 3.
                languageIndex = low;
                currentLines = textLines[languageIndex];
                if (super.firstRun) {
                    WINDOW_DEFS[25][6] = 1;
                    WINDOW_DEFS[25][7] = 3;
                    if (player != null) {
                        screen = new Animation(1, this);
                    } else {
                        screen = new Animation(2, this);
                    }
                    super.firstRun = false;
                } else {
                    screen.open(3);
                }
                break;
            case 97:
                // Starts text entry: menuIndex 0 edits the user name and 1 the password, with
                // option as the length limit. For the name, a current value shorter than 11
                // characters is copied into edit buffer 117 of language row 0.
                menuIndex = low;
                maxInputLength = option;
                setState(6);
                if (menuIndex != 0 || currentLines[114].length() >= 11) {
                    break;
                }
                for (int idx = 0; idx < 1; idx++) {
                    textLines[idx][117].append(currentLines[114]);
                }
                break;
            case 98:
                if (low != 99) {
                    if (menuIndex == 0) {
                        StringBuffer buffer = new StringBuffer(currentLines[117].toString());
                        for (int idx = 0; idx < 1; idx++) {
                            textLines[idx][114] = buffer;
                        }
                    } else if (menuIndex == 1) {
                        currentLines[115] = new StringBuffer(currentLines[117].toString());
                        currentLines[116].setLength(0);
                        for (int idx = 0; idx < currentLines[117].length(); idx++) {
                            currentLines[116].append("*");
                        }
                        for (int idx = 0; idx < 1; idx++) {
                            textLines[idx][115] = currentLines[115];
                        }
                    }
                }
                screen.open(20);
                setState(2);
                break;
            default:
                break;
        }

        // Refreshes the soft commands and forces a full-screen clear on the next paint for every
        // command that does not return early.
        updateCommands();
        redraw = true;
        return true;
    }

    private void updateCommands() {
        // no LCDUI Command exists (the soft keys are drawn by Animation), so there is nothing to update
    }

    /**
     * Called when a score-server request ends. resultCode -1 means success: the login is confirmed
     * and the user's profile (and any pending saved game) is loaded, and an upload reply
     * (requestAction 3) is parsed. Any non -1 code, including one set by the parser, shows message
     * 118 + code and stops there. Success replays the command parked in subIndex/levelIndex and
     * clears every parking field.
     */
    public void onRequestDone() {
        if (scoreClient.requestMode == 0) {
            if (scoreClient.resultCode == -1) {
                // Loads the user's profile only when this request did the login: either no login
                // was active yet or the action was 0 or 1.
                if (!scoreClient.active && !scoreClient.enabled || scoreClient.requestAction == 0 || scoreClient.requestAction == 1) {
                    scoreClient.active = true;
                    FLAGS[6] = 0;
                    profileStore.loadProfile(scoreClient.userName);
                    if (loadedGame) {
                        profileStore.loadGameState(scoreClient.userName);
                    }
                    if (player.enabled) {
                        player.play(0, -1);
                    } else {
                        player.stop();
                    }
                }
                // The parser can change resultCode to 5, so the failure test below must come after
                // it.
                if (scoreClient.requestAction == 3) {
                    parseScoreResponse();
                }
            }

            if (scoreClient.resultCode != -1) {
                // Codes 0 and 5 keep the login and return to the window stored in
                // stageIndex/itemIndex. Other codes drop the login, set FLAGS[6] and return to
                // window 30.
                if (scoreClient.resultCode == 0 || scoreClient.resultCode == 5) {
                    showMessage(118 + scoreClient.resultCode, stageIndex, itemIndex, true);
                } else {
                    scoreClient.active = false;
                    scoreClient.enabled = false;
                    FLAGS[6] = 1;
                    showMessage(118 + scoreClient.resultCode, 30, 0, true);
                }
                player.play(0, -1);
                return;
            }

            handleCommand(subIndex, levelIndex, 0);
            subIndex = -1;
            levelIndex = -1;
            stageIndex = -1;
            itemIndex = -1;
            groupIndex = -1;
            slotIndex = -1;
            titleText = "";
        } else if ((scoreClient.requestMode == 1 || scoreClient.requestMode == 2) && scoreClient.resultCode == -1) {
            handleCommand(subIndex, levelIndex, 0);
        }
    }

    private void parseScoreResponse() {
        try {
            int sentMask = 0;
            char[] cs = scoreClient.response.toCharArray();
            int field = 0;
            int tokenStart = 2;
            int slot = -1;

            for (int i = tokenStart; i < cs.length; i++) {
                char c = cs[i];
                // Any character other than a digit, ':' or '#' marks the reply as bad and stops
                // parsing.
                if (c != '#' && c != ':' && (c < '0' || c > '9')) {
                    scoreClient.resultCode = 5;
                    break;
                }

                if (c == ':' || c == '#') {
                    // The number runs from tokenStart up to this separator.
                    int number = Integer.valueOf(String.valueOf(cs, tokenStart, i - tokenStart));
                    switch (field) {
                        case 0:
                            slot = number;
                            break;
                        case 1:
                            // A valid slot gets its record id. Its bit joins sentMask; the shift
                            // binds before & 7, so only slots 0-2 can set bits.
                            if (slot >= 0 && slot < highScoreRecordIds.length) {
                                highScoreRecordIds[slot] = number;
                                sentMask |= 1 << slot & 7;
                            }
                            break;
                        case 2:
                        case 3:
                        case 4:
                            codec.formatNumber(currentLines[129 + field], number, 0, 0);
                            break;
                        default:
                            break;
                    }

                    tokenStart = i + 1;
                    field++;
                }

                // A '#' that is not the final character starts the next record at field 0.
                if (c == '#' && i != cs.length - 1) {
                    field = 0;
                }
            }

            // Clears the bits of slots the reply confirmed, keeping only bits 0-2, and updates
            // FLAGS[8] to show whether anything is still unsent.
            unsentScoreMask = unsentScoreMask & 7 & ~(sentMask & 7);
            FLAGS[8] = unsentScoreMask != 0 ? 1 : 0;
        } catch (Exception ex) {
            scoreClient.resultCode = 5;
        }
    }

    public void updateBonusText() {
        codec.formatNumber(numberBuffer, kills, 0, 2);
        codec.formatNumber(stringBuffer, levelBonus, 0, 6);
        currentLines[19].delete(0, currentLines[19].length());
        currentLines[19].append(currentLines[17]);
        currentLines[19].append(numberBuffer);
        currentLines[19].append("\n\n");
        currentLines[19].append(currentLines[18]);
        currentLines[19].append(stringBuffer);
    }

    /**
     * Starts the pre-level window and the resource chain. Loading runs area graphics (resource 10
     * + area) first, then the enemy set (15 + area, or 50 + area on boss levels), then the level
     * map (20 + level). Each step is skipped when already loaded. loadPhase names the step
     * underway: 2 area, 3 normal enemies, 4 boss enemies, 1 map, 0 done. For example, level 9 is
     * area 1 and a boss level.
     */
    public void initPreGame(boolean restoreState) {
        System.out.println("initPreGame loadGameState:" + restoreState + " currentLevel:" + currentLevel + " loadedArea:" + loadedArea);
        currentArea = currentLevel / 5;
        continueMode = true;
        FLAGS[0] = 1;

        codec.repeatCount = 0;
        codec.formatNumber(stringBuffer, currentScore, 0, 6);
        redraw = true;

        if (!restoreState) {
            // A restored game keeps its registered animations, so the list is only cleared for a
            // fresh level.
            animatedEntryCount = 0;
        }

        isBossLevel = (currentLevel + 1) % 5 == 0;
        if (loadedArea != currentArea) {
            unloadResources(2);
            codec.loadResource(resourcePaths[currentArea + 10], resourceSizes[currentArea + 10]);
            loadPhase = 2;
        } else if (!isBossLevel && loadedEnemySet != 0) {
            unloadResources(0);
            codec.loadResource(resourcePaths[currentArea + 15], resourceSizes[currentArea + 15]);
            loadPhase = 3;
        } else if (isBossLevel && loadedEnemySet != 1) {
            unloadResources(0);
            codec.loadResource(resourcePaths[currentArea + 50], resourceSizes[currentArea + 50]);
            loadPhase = 4;
        } else if (!restoreState) {
            loadPhase = 1;
            codec.loadResource(resourcePaths[currentLevel + 20], resourceSizes[currentLevel + 20]);
        } else {
            loadPhase = 0;
            screen.setActionEnabled(1, 1);
        }

        // Asks for garbage collection and sleeps 300 ms after releasing resources and before
        // loading continues.
        System.gc();
        try {
            Thread.sleep(300L);
        } catch (Exception ex) {
        }

        currentLines[10].delete(0, currentLines[10].length());
        currentLines[10].append(currentLines[30 + currentArea]);
        currentLines[10].append("\n\n");
        currentLines[10].append(currentLines[34 + super.levelTypes[currentLevel]]);

        screen.open(8);
    }

    /**
     * Called repeatedly while the pre-level window is up. Each call feeds one chunk through
     * codec.processNextChunk. When a phase finishes, the next load starts as described in
     * initPreGame, and loadedArea or loadedEnemySet records what is now in memory so later levels
     * can skip it. Once loadPhase is 0 only the window is updated.
     */
    public void updatePreGame(boolean restoreState) {
        int bossLevel = (currentLevel + 1) % 5 == 0 ? 1 : 0;

        if (loadPhase != 0) {
            super.resourceLoaded = codec.processNextChunk();

            if (super.resourceLoaded && loadPhase == 2) {
                // Area graphics are in memory, so tileIndexLimit can now be set for this area.
                loadedArea = currentArea;
                tileIndexLimit = levelTileBase[currentArea];

                // After the area graphics, an enemy set always loads next: the normal one or the
                // boss one.
                if (bossLevel == 0) {
                    unloadResources(0);
                    codec.loadResource(resourcePaths[currentArea + 15], resourceSizes[currentArea + 15]);
                    loadPhase = 3;
                } else if (bossLevel != 0) {
                    unloadResources(0);
                    codec.loadResource(resourcePaths[currentArea + 50], resourceSizes[currentArea + 50]);
                    loadPhase = 4;
                } else if (!restoreState) {
                    loadPhase = 1;
                    codec.loadResource(resourcePaths[currentLevel + 20], resourceSizes[currentLevel + 20]);
                } else {
                    loadPhase = 0;
                    screen.setActionEnabled(1, 1);
                }
            } else if (super.resourceLoaded && loadPhase == 3) {
                // loadedEnemySet 0 means the normal set is loaded and 1 the boss set. initPreGame
                // compares it to skip reloading.
                loadedEnemySet = 0;
                if (!restoreState) {
                    loadPhase = 1;
                    codec.loadResource(resourcePaths[currentLevel + 20], resourceSizes[currentLevel + 20]);
                } else {
                    loadPhase = 0;
                    screen.setActionEnabled(1, 1);
                }
            } else if (super.resourceLoaded && loadPhase == 4) {
                loadedEnemySet = 1;
                if (!restoreState) {
                    codec.loadResource(resourcePaths[currentLevel + 20], resourceSizes[currentLevel + 20]);
                    loadPhase = 1;
                } else {
                    loadPhase = 0;
                    screen.setActionEnabled(1, 1);
                }
            } else if (super.resourceLoaded && loadPhase == 1) {
                loadPhase = 0;
                screen.setActionEnabled(1, 1);
            }

            // Key presses made during loading are dropped, so they cannot act on the window once
            // it becomes active.
            codec.keyState = 0;
        }

        if (loadPhase == 0) {
            screen.update();
        }
    }

    /**
     * Frees resources by mode. 0 resets enemies and frees the effect bank. 2 does that plus
     * freeing the area bank. 3 only resets enemies. 1 only frees the area bank. Enemies are not
     * reset while a saved game is being loaded, so their restored state survives. Each call ends
     * with a 200 ms sleep.
     */
    private void unloadResources(int mode) {
        if (mode == 0 || mode == 2 || mode == 3) {
            if (!loadedGame) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].reset(false);
                    }
                }
            }
            if (mode != 3) {
                for (int i = 0; i < effectBank.length; i++) {
                    if (effectBank[i] != null) {
                        effectBank[i].release();
                        effectBank[i] = null;
                    }
                }
            }
        }

        if (mode == 1 || mode == 2) {
            for (int i = 0; i < super.areaBank.length; i++) {
                if (super.areaBank[i] != null) {
                    super.areaBank[i].release();
                    super.areaBank[i] = null;
                }
            }
        }

        try {
            Thread.sleep(200L);
        } catch (Exception ex) {
        }
    }

    /**
     * Places the player and clears per-level state. A fresh level puts the player on the spawn
     * cell, zeroes motion and effects, refills all four weapons and sets energy to 2500. A
     * restored game only lets each enemy reset itself in restore mode. Both paths then clear
     * particles and popups, set the area-2 floor frames and release toggle touch buttons.
     */
    public void resetLevel(boolean restoreState) {
        if (!restoreState) {
            worldX = spawnColumn * GameData.TILE_SIZE;
            // The player's top-left is placed so the feet land on top of the row below the spawn
            // marker.
            worldY = (spawnRow + 1) * GameData.TILE_SIZE + GameData.TILE_SIZE - GameData.TOP_BAR;
            // Facing 0 starts near the left margin so more of the map ahead is visible; facing 1
            // starts at playWidth.
            playerScreenX = spawnFacing == 0 ? GameData.SIDE_MARGIN_TOTAL : playWidth;
            playerScreenY = playHeight;

            // Keeps the view from starting before the map's left or top edge: the screen position
            // may not exceed the world position.
            if (worldX < playerScreenX) {
                playerScreenX = worldX;
            }
            if (worldY < playerScreenY) {
                playerScreenY = worldY;
            }
            // Keeps the view from reaching past the bottom of the map.
            if (worldY - playerScreenY > GameData.MAP_HEIGHT - screenHeight) {
                playerScreenY = screenHeight - (GameData.MAP_HEIGHT - worldY);
            }

            facing = spawnFacing;
            jumping = false;
            onGround = false;
            onMovingPlatform = false;
            curveStep = 0;
            knockbackX = 0;
            kills = 0;
            deltaX = 12;

            if (super.areaBank[3] != null) {
                backgroundOffset = -super.areaBank[3].width;
            }

            flashPhase = 0;
            flashTimer = 60;
            for (int i = 0; i < bullets.length; i++) {
                bullets[i][0] = 0;
            }
            // Refills every weapon's ammo (column 0) to its maximum (column 7) and starts with
            // weapon 1.
            GameData.WEAPONS[0][0] = GameData.WEAPONS[0][7];
            GameData.WEAPONS[1][0] = GameData.WEAPONS[1][7];
            GameData.WEAPONS[2][0] = GameData.WEAPONS[2][7];
            GameData.WEAPONS[3][0] = GameData.WEAPONS[3][7];
            weaponIndex = 1;
            bulletCount = 0;
            fireCooldown = 0;
            for (int i = 0; i < floaters.length; i++) {
                floaters[i][0] = 0;
            }
            floaterCount = 0;
            inFan = false;
            trampolineTileX = -1;
            trampolineTileY = -1;
            setPlayerState(0);
            playerEnergy = 2500;
            invulnerableTimer = 0;
            // The area-2 floor cycle restarts at frame 0 with 30 ticks to wait; it stays off
            // elsewhere.
            if (currentArea == 2) {
                electricTimer = 30;
                electricFrame = 0;
            }
            electricOn = false;
            onIce = false;
            slideSpeed = 0;
        } else {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i] != null) {
                    enemies[i].reset(restoreState);
                }
            }
        }

        codec.repeatCount = 0;
        super.gamePaused = false;
        redraw = true;

        for (int i = 0; i < debris.length; i++) {
            debris[i][0] = 0;
        }
        debrisCount = 0;

        for (int i = 0; i < floatingScores.length; i++) {
            floatingScores[i][0] = 0;
        }
        floatingScoreCount = 0;
        effectSprite = null;

        if (currentArea == 2) {
            super.areaBank[5].setFrame(electricFrame);
            super.areaBank[6].setFrame(electricFrame);
        }

        // Touch buttons of kind 2 stay pressed until released, so their pressed flag is cleared
        // for the new level.
        for (int i = 0; i < ITEM_TABLE.length; i++) {
            if (ITEM_TABLE[i][9] == 2) {
                ITEM_TABLE[i][11] = 0;
            }
        }

        super.playerAlive = true;
    }

    public void onWindowPainted(Animation window, GraphicsWrapper graphicsWrapper) {
        switch (window.itemIndex) {
            case 22: {
                StringBuffer charset = capsLock == 0 ? GameData.LOWER_CHARSET : GameData.UPPER_CHARSET;
                spriteBank[80].setAnimating(false);

                for (int row = 0; row < keyboardRows; row++) {
                    for (int col = 0; col < GameData.KEYBOARD_COLUMNS && row * GameData.KEYBOARD_COLUMNS + col < charset.length(); col++) {
                        char ch = charset.charAt(row * GameData.KEYBOARD_COLUMNS + col);
                        int x = keyboardX + keyPitchX * col;
                        int y = keyboardY + keyPitchY * row;
                        // The cap is centred on the key's x, so its left half starts half a sprite
                        // width to the left.
                        int bx = x - (spriteBank[80].width >> 1);

                        spriteBank[80].draw(graphicsWrapper, bx, y, 0, -1);
                        spriteBank[80].draw(graphicsWrapper, bx + spriteBank[80].width, y, 2, -1);

                        // The font is indexed from the space character, so glyph 0 is ' '.
                        char glyph = (char) (ch - 32);
                        // Shifts bind after subtraction, so each term is (a - b) >> 1: the letter
                        // is centred in the cap, then centred within its own advance width.
                        fonts[0].draw(graphicsWrapper,
                                x + (spriteBank[80].width - fonts[0].width >> 1) + (fonts[0].width - fonts[0].getMetric(6, glyph) >> 1),
                                y + (spriteBank[80].height - fonts[0].height >> 1),
                                glyph, -1);
                    }
                }

                int inputWidth = codec.drawText(graphicsWrapper, spriteBank[66], screenWidth >> 1, inputFieldY, currentLines[117], 0, 16777215, 1 | 2);
                // The two decorations sit one sprite-16 width outside each end of the measured
                // text; (screenWidth - inputWidth) >> 1 is the text's left edge.
                codec.drawText(graphicsWrapper, spriteBank[75], (screenWidth - inputWidth >> 1) - spriteBank[16].width, inputFieldY, currentLines[104], 0, 16777215, 1 | 2);
                codec.drawText(graphicsWrapper, spriteBank[75], (screenWidth + inputWidth >> 1) + spriteBank[16].width, inputFieldY, currentLines[104], 0, 16777215, 1 | 2);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Reads one keyboard action per tick into c; '#' means nothing was chosen. On touch devices a
     * tap inside a key's cell selects that key. Otherwise the direction keys move keyboardCursor
     * around the grid with wrap-around and the select keys take its character. Special characters
     * then act: '[' deletes, '\\' toggles caps, ']' cancels and '^' confirms.
     */
    public void updateTextInput() {
        char c = '#';
        StringBuffer charset = capsLock == 0 ? GameData.LOWER_CHARSET : GameData.UPPER_CHARSET;

        if (super.hasPointer) {
            if (tapKind != 0) {
                for (int row = 0; row < keyboardRows; row++) {
                    for (int col = 0; col < GameData.KEYBOARD_COLUMNS; col++) {
                        if (row * GameData.KEYBOARD_COLUMNS + col < charset.length()) {
                            // A key's hit cell is keyPitchX by keyPitchY, centred on where
                            // onWindowPainted draws the cap.
                            int x = keyboardX + keyPitchX * col - (keyPitchX - spriteBank[80].width >> 1);
                            int y = keyboardY + keyPitchY * row - (keyPitchY - spriteBank[80].height >> 1);

                            if ((tapKind == 1 || tapKind == 2) &&
                                    tapX > x && tapX < x + keyPitchX &&
                                    tapY > y && tapY < y + keyPitchY) {
                                keyboardCursor = row * GameData.KEYBOARD_COLUMNS + col;
                                c = charset.charAt(keyboardCursor);
                                // Moves the tap far off-screen and clears its kind, so one tap
                                // types only one character.
                                tapX = -1000;
                                tapY = -1000;
                                tapKind = 0;
                                lastTouchMillis = -1000L;
                            }
                        }
                    }
                }
            }
        } else {
            int previous = keyboardCursor;

            if ((codec.keyState & 1) == 1 || (codec.keyState & 64) == 64) {
                // Up moves one row back. Above the top row it wraps to the same column of the last
                // row, or the row before that when the last row is short. With 10 columns and 35
                // characters, cursor 7 wraps to 37 and then falls back to 27.
                keyboardCursor -= GameData.KEYBOARD_COLUMNS;
                if (keyboardCursor < 0) {
                    keyboardCursor = previous + (keyboardRows - 1) * GameData.KEYBOARD_COLUMNS;
                    if (keyboardCursor >= charset.length()) {
                        keyboardCursor -= GameData.KEYBOARD_COLUMNS;
                    }
                }
                codec.keyState = 0;
            }

            if ((codec.keyState & 2) == 2 || (codec.keyState & 4096) == 4096) {
                // Down moves one row on. Past the end it wraps to the same column in the first
                // row: 33 + 10 = 43 becomes 3.
                keyboardCursor += GameData.KEYBOARD_COLUMNS;
                if (keyboardCursor >= charset.length()) {
                    keyboardCursor %= GameData.KEYBOARD_COLUMNS;
                }
                codec.keyState = 0;
            }

            if ((codec.keyState & 8) == 8 || (codec.keyState & 1024) == 1024) {
                // Right moves one key on and wraps within the row. At a row end, 9 + 1 = 10
                // returns to 0. Past the end of a short last row, 35 returns to 30.
                keyboardCursor++;
                if (keyboardCursor % GameData.KEYBOARD_COLUMNS == 0) {
                    keyboardCursor -= GameData.KEYBOARD_COLUMNS;
                } else if (keyboardCursor >= charset.length()) {
                    keyboardCursor -= keyboardCursor % GameData.KEYBOARD_COLUMNS;
                }
                codec.keyState = 0;
            }

            if ((codec.keyState & 4) == 4 || (codec.keyState & 256) == 256) {
                // Left moves one key back. At a row start it first jumps to the row's end, capped
                // at the charset length: with 35 characters, 30 goes to 35 and then 34.
                if (keyboardCursor % GameData.KEYBOARD_COLUMNS == 0) {
                    keyboardCursor += GameData.KEYBOARD_COLUMNS;
                    if (keyboardCursor > charset.length()) {
                        keyboardCursor = charset.length();
                    }
                }
                keyboardCursor--;
                codec.keyState = 0;
            }

            if ((codec.keyState & 65536) == 65536 || (codec.keyState & 512) == 512) {
                c = charset.charAt(keyboardCursor);
                codec.keyState = 0;
            }
        }

        if (c == '[') {
            int length = currentLines[117].length();
            currentLines[117].setLength(length > 0 ? length - 1 : 0);
        } else if (c == '\\') {
            capsLock = capsLock == 0 ? 1 : 0;
        } else if (c == ']') {
            handleCommand(98, 99, 0);
        } else if (c == '^') {
            handleCommand(98, 0, 0);
        } else if (c != '#' && currentLines[117].length() <= maxInputLength) {
            currentLines[117].append(c);
        }
    }

    /**
     * Paints one frame for the current gameState. While the device is in a rotated orientation it
     * draws only the matching rotate picture and returns. Otherwise it draws the loading spinner,
     * menus, pre-game window, game or splash screen. In play with a touch screen it then overlays
     * the touch buttons of the current group.
     */
    public void paint(Graphics graphics) {
        // A paint that arrives while another is running is skipped entirely.
        if (!painting) {
            return;
        }

        painting = false;
        this.graphics.setGraphics(graphics);

        // Any orientation other than 0 clears the canvas and shows the matching rotate picture,
        // centred, with a red mark in the corner. Nothing else is drawn.
        if (canvas.orientation != 0) {
            Utils.getInstance().clearScreen(canvas.getWidth(), canvas.getHeight(), 0, this.graphics);
            this.graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
            if (canvas.orientation == 1 && canvas.wrImage != null ||
                    canvas.orientation == 2 && canvas.woImage != null) {
                ScriptRunner picture = canvas.orientation == 1 ? canvas.wrImage : canvas.woImage;
                this.graphics.drawImage(picture,
                        (canvas.getWidth() - picture.getWidth()) / 2,
                        (canvas.getHeight() - picture.getHeight()) / 2,
                        GraphicsWrapper.TOP | GraphicsWrapper.LEFT);
                this.graphics.setColor(0xFF0000);
                this.graphics.fillRect(canvas.getWidth() - 15, canvas.getHeight() - 15, 10, 10);
            }
            painting = true;
            return;
        }

        // A full clear happens only after something requested a redraw; otherwise each state draws
        // over the last frame.
        if (redraw) {
            codec.clearScreen(canvas.getWidth(), canvas.getHeight(), 0, this.graphics);
            redraw = false;
        }

        switch (gameState) {
            case 1:
                // Loading state: the spinner advances each frame and stops on its last frame once
                // stage 4 reaches its last chunk. Stage 1 draws nothing.
                if (stage != 1) {
                    if (stage == 4 && codec.chunkCount - 1 == codec.chunkIndex) {
                        spriteBank[74].setFrame(spriteBank[74].lastFrame());
                    } else {
                        spriteBank[74].advance(1);
                    }
                    spriteBank[74].draw(this.graphics, 7, 7, -1);
                }
                break;
            case 2:
                screen.paint(this.graphics);
                break;
            case 3:
                screen.paint(this.graphics);
                // The pre-game spinner stays on its last frame once loading has finished.
                if (loadPhase == 0) {
                    spriteBank[74].setFrame(spriteBank[74].lastFrame());
                } else {
                    spriteBank[74].advance(1);
                }
                spriteBank[74].draw(this.graphics, 5, 5, -1);
                break;
            case 4:
                drawGame();
                break;
            case 5:
            case 6:
                screen.paint(this.graphics);
                break;
            case 7:
                codec.drawText(this.graphics, spriteBank[75], canvas.getWidth() >> 1, canvas.getHeight() >> 1, FOOTER_CODE, 0, 16777215, 1 | 2);
                break;
            case 10:
                if (splashImage != null) {
                    if (splashIndex < GameData.SPLASH_IMAGE_PATHS.length) {
                        this.codec.clearScreen(canvas.getWidth(), canvas.getHeight(), GameData.LOADING_COLORS[splashIndex], this.graphics);
                    }
                    this.graphics.setClip(0, 0, canvas.getWidth(), canvas.getHeight());
                    this.graphics.drawImage(splashImage,
                            (canvas.getWidth() - splashImage.getWidth()) / 2,
                            (canvas.getHeight() - splashImage.getHeight()) / 2,
                            GraphicsWrapper.TOP | GraphicsWrapper.LEFT);
                } else {
                    this.codec.clearScreen(canvas.getWidth(), canvas.getHeight(), 0, this.graphics);
                }
                break;
            default:
                break;
        }

        painting = true;
        repaintPending = false;

        // touch buttons drawn over the running game
        if (gameState == 4 && !screen.isOpen && super.hasPointer && buttonGroup != -1) {
            this.graphics.setClip(0, 0, screenWidth, screenHeight);

            for (int i = 0; i < GROUP_TABLE[buttonGroup].length; i++) {
                int item = GROUP_TABLE[buttonGroup][i];

                // Only kind 0 (held while its key bits are down) and kind 2 (toggle) buttons are
                // drawn. A kind-2 button reads its pressed state from column 11; a kind-0 button
                // is pressed when every bit of column 3 is set in keyState.
                if (ITEM_TABLE[item][9] == 0 || ITEM_TABLE[item][9] == 2) {
                    int pressed = ITEM_TABLE[item][9] == 2 ? (ITEM_TABLE[item][11] == 1 ? 1 : 0) :
                            (codec.keyState & ITEM_TABLE[item][3]) == ITEM_TABLE[item][3] ? 1 : 0;
                    int left = ITEM_TABLE[item][7];
                    int top = ITEM_TABLE[item][5];
                    // The pressed image sits 19 entries after the normal one. A missing image
                    // falls back to an outline: red when pressed, grey when not.
                    int imageIndex = ITEM_TABLE[item][0] + (pressed != 0 ? 19 : 0);

                    if (buttonImages[imageIndex] != null) {
                        this.graphics.drawImage(buttonImages[imageIndex], left, top, GraphicsWrapper.TOP | GraphicsWrapper.LEFT);
                    } else {
                        this.graphics.setColor(pressed != 0 ? 0xFF0000 : 0xCCCCCC);
                        int right = ITEM_TABLE[item][8] - 1;
                        int bottom = ITEM_TABLE[item][6] - 1;
                        this.graphics.drawLine(left, top, right, top);
                        this.graphics.drawLine(right, top, right, bottom);
                        this.graphics.drawLine(right, bottom, left, bottom);
                        this.graphics.drawLine(left, bottom, left, top);
                    }
                }
            }
        }
    }

    /**
     * Draws one game frame in layers. It draws the sky and parallax strip, the background map
     * layer, the exit and platforms, bullets and projectiles, the player, effects, enemies, traps,
     * walkers and floaters, then the foreground layer with pickups, and finally the HUD and any
     * open window. The view rectangle computed here is used for all world-to-screen conversion.
     */
    public void drawGame() {
        // While paused only the pause window is painted, over whatever the last frame left.
        if (gamePaused) {
            screen.paint(graphics);
            return;
        }

        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(GameData.AREA_COLORS[loadedArea]);

        if (super.areaBank[2] != null) {
            // A sky image narrower than the screen needs the whole screen filled first. One that
            // is only shorter needs just the strip below it.
            if (super.areaBank[2].width < screenWidth || super.areaBank[2].height < screenHeight) {
                int fillTop = super.areaBank[2].height;
                int fillHeight = screenHeight - super.areaBank[2].height;

                if (super.areaBank[2].width < screenWidth) {
                    fillTop = 0;
                    fillHeight = screenHeight;
                }
                graphics.fillRect(0, fillTop, screenWidth, fillHeight);
            }
            super.areaBank[2].draw(graphics, 0, 0, 0);

            // The parallax strip sits at the bottom of the screen and is repeated up to four times
            // from backgroundOffset so the whole width is covered.
            int groundY = screenHeight - super.areaBank[3].height;
            super.areaBank[3].draw(graphics, backgroundOffset, groundY, 0);
            super.areaBank[3].draw(graphics, backgroundOffset + super.areaBank[3].width, groundY, 0);

            if (backgroundOffset + super.areaBank[3].width < screenWidth) {
                super.areaBank[3].draw(graphics, backgroundOffset + super.areaBank[3].width * 2, groundY, 0);
                if (backgroundOffset + super.areaBank[3].width * 2 < screenWidth) {
                    super.areaBank[3].draw(graphics, backgroundOffset + super.areaBank[3].width * 3, groundY, 0);
                }
            }
        } else {
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }

        // The view's top-left corner in world pixels is the player's world position minus its
        // screen position.
        viewLeft = worldX - playerScreenX;
        viewTop = worldY - playerScreenY;
        viewRight = viewLeft + screenWidth;
        viewBottom = viewTop + screenHeight;

        int firstCol = viewLeft / GameData.TILE_SIZE;
        int firstRow = viewTop / GameData.TILE_SIZE;
        // The pixel offset of the first partly visible tile. With 48-pixel tiles and viewLeft 100,
        // firstCol is 2 and offX is -4.
        int offX = -viewLeft % GameData.TILE_SIZE;
        int offY = -viewTop % GameData.TILE_SIZE;
        int startY = offY;

        int endCol = firstCol + GameData.columnCount;
        int endRow = firstRow + GameData.rowCount;

        // Row and column counts are clamped to the 20 by 150 map so the loops never index past it.
        if (endCol > 150) {
            endCol = 150;
        }
        if (endRow > 20) {
            endRow = 20;
        }

        // background layer
        for (int row = firstRow; row < endRow; row++) {
            int px = offX;
            for (int col = firstCol; col < endCol; col++) {
                // Layer 0 codes 1-149 are area tiles: codes up to tileIndexLimit come from
                // areaBank[0] as tile code-1, the rest from areaBank[1]. Codes 150 and above are
                // sprites, chosen by the cell's layer-2 code.
                if (levelMap[row][col][0] > 0) {
                    if (levelMap[row][col][0] < 150) {
                        if (levelMap[row][col][0] <= tileIndexLimit) {
                            super.areaBank[0].drawTile(graphics, px, offY, levelMap[row][col][0] - 1);
                        } else {
                            super.areaBank[1].drawTile(graphics, px, offY, levelMap[row][col][0] - tileIndexLimit - 1);
                        }
                    } else if (levelMap[row][col][2] == 234) {
                        tileBank[levelMap[row][col][0] - 161].draw(graphics, px, offY - GameData.TILE_SIZE / 2, blinkCounter, -1);
                    } else if (levelMap[row][col][2] == 233) {
                        tileBank[levelMap[row][col][0] - 161].draw(graphics, px, offY - GameData.TILE_SIZE / 2, -1);
                    } else if (levelMap[row][col][2] == 10) {
                        if (levelMap[row][col][1] <= tileIndexLimit) {
                            super.areaBank[0].drawTile(graphics, px, offY, levelMap[row][col][1] - 1);
                        } else {
                            super.areaBank[1].drawTile(graphics, px, offY, levelMap[row][col][1] - tileIndexLimit - 1);
                        }
                        tileBank[inFan ? 11 : 10].draw(graphics, px, offY, -1);
                    } else if (levelMap[row][col][0] > 160) {
                        tileBank[levelMap[row][col][0] - 161].draw(graphics, px, offY, -1);
                    } else {
                        super.areaBank[levelMap[row][col][0] - 151 + 4].draw(graphics, px, offY, -1);
                    }
                }
                px += GameData.TILE_SIZE;
            }
            offY += GameData.TILE_SIZE;
        }

        // The exit is drawn only when its box overlaps the view. Once the level is finished an
        // animated sprite is drawn beside it.
        if (exitLeft < viewRight && exitRight > viewLeft && exitTop < viewBottom && exitBottom > viewTop) {
            tileBank[14].draw(graphics, exitLeft - viewLeft, exitTop - viewTop, -1);
            if (levelFinished) {
                tileBank[32].draw(graphics, exitLeft - viewLeft + 54, exitTop - viewTop, -1);
                tileBank[32].advance(1);
            }
        }

        for (int i = 0; i < movingPlatformCount; i++) {
            // A platform is two tiles wide and is drawn lifted by TILE_PLUS from its top line.
            if (movingPlatforms[i][1] < viewRight && movingPlatforms[i][1] + GameData.TILE_SIZE * 2 > viewLeft &&
                    movingPlatforms[i][2] - GameData.TILE_SIZE < viewBottom && movingPlatforms[i][2] + GameData.TILE_SIZE > viewTop) {
                tileBank[GameData.PLATFORM_SPRITES[currentArea] + movingPlatforms[i][0]].draw(graphics,
                        movingPlatforms[i][1] - viewLeft,
                        movingPlatforms[i][2] - viewTop - GameData.TILE_PLUS, -1);
            }
        }

        for (int i = 0; i < bulletCount; i++) {
            if (bullets[i][0] != 0) {
                // Shots moving toward growing x use flip 0, the rest flip 1.
                spriteBank[bullets[i][5]].drawFrameFlipped(graphics, bullets[i][3] - viewLeft, bullets[i][4] - viewTop,
                        bullets[i][6], bullets[i][2] > 0 ? 0 : 1, -1);
            }
        }

        // Projectiles are drawn once, through the first existing enemy. The projectile list is
        // static on Enemy, as saveState shows, so one call covers all of them.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].drawProjectiles();
                break;
            }
        }

        // During a trampoline bounce the trampoline tile is drawn here with frame curveStep for
        // the first seven steps, so it springs. The foreground pass leaves it out while this
        // happens.
        if (jumpCurve == GameData.TRAMPOLINE_JUMP) {
            tileBank[5].draw(graphics,
                    offX + GameData.TILE_SIZE * (trampolineTileX - firstCol),
                    startY + GameData.TILE_SIZE * (trampolineTileY - firstRow),
                    curveStep < 7 ? curveStep : 0, -1);
        }

        // The player is skipped one tick in three while invulnerable, once the hurt animation's
        // stateTimer is over, which makes the sprite blink.
        if (invulnerableTimer == 0 || invulnerableTimer != 0 && stateTimer != 0 || invulnerableTimer % 3 > 0) {
            spriteBank[spriteIndex].drawFrameFlipped(graphics, playerScreenX, playerScreenY - 4, frame, facing, -1);
        }

        if (effectSprite != null) {
            effectSprite.drawFrameFlipped(graphics, playerScreenX + popupX, playerScreenY + popupY, popupFrame, popupDirection, -1);
            // The hit effect plays once: when its frame wraps back to 0 the effect is dropped.
            popupFrame = effectSprite.nextFrame(popupFrame, 1);
            if (popupFrame == 0) {
                effectSprite = null;
            }
        }

        for (int i = 0; i < spawnedEnemyCount; i++) {
            enemies[i].render();
        }

        for (int i = 0; i < debrisCount; i++) {
            // Kind 5 particles already hold screen coordinates (they fly to the HUD). All other
            // kinds are stored in world pixels.
            if (debris[i][0] == 1) {
                if (debris[i][1] != 5) {
                    debrisSprites[i].drawFrameFlipped(graphics, debris[i][4] - viewLeft, debris[i][5] - viewTop,
                            debris[i][7], debris[i][8], -1);
                } else {
                    debrisSprites[i].drawFrameFlipped(graphics, debris[i][4], debris[i][5],
                            debris[i][7], debris[i][8], -1);
                }
            }
        }

        for (int i = 0; i < spikeCount; i++) {
            // Only living traps that overlap the view are drawn.
            if (spikeTraps[i][18] > 0 && spikeTraps[i][3] < viewRight && spikeTraps[i][13] > viewLeft &&
                    spikeTraps[i][14] < viewBottom && spikeTraps[i][15] > viewTop) {
                // A stunned trap blinks faster as its countdown falls: blink = (timer + 40) / 20,
                // so at 47 it hides when 47 % 4 == 3, and at 20 the period is 3.
                if (spikeTraps[i][0] > 3) {
                    int blink = (spikeTraps[i][0] + 40) / 20;
                    if (blink != 0 && spikeTraps[i][0] % blink == blink - 1) {
                        continue;
                    }
                }

                int sx = spikeTraps[i][3] - viewLeft;
                int sy = spikeTraps[i][4] - viewTop;

                // The trap's top piece sits at its top line and the head one tile above its
                // bottom.
                spriteBank[30].draw(graphics, sx, spikeTraps[i][14] - viewTop - 26, 0, -1);
                spriteBank[30].draw(graphics, sx, sy - GameData.TILE_SIZE, 1, -1);

                // Clip region 1 covers the strip between the top piece and the head. The cable
                // sprite drawn long above the head then shows only inside that strip, whatever the
                // trap's current length.
                Sprite.setClipRegion(1, sx, spikeTraps[i][14] - viewTop + GameData.TILE_SIZE - 26, GameData.TILE_SIZE,
                        spikeTraps[i][4] - (spikeTraps[i][14] + GameData.TILE_SIZE * 2) + 26);

                if (GameData.TILE_SIZE == 16) {
                    spriteBank[31].draw(graphics, sx + 4, sy - GameData.TILE_SIZE * 10, 0, 1);
                    spriteBank[31].draw(graphics, sx + 10, sy - GameData.TILE_SIZE * 10, 0, 1);
                } else if (GameData.TILE_SIZE == 24) {
                    spriteBank[31].draw(graphics, sx + 6, sy - GameData.TILE_SIZE * 10, 0, 1);
                    spriteBank[31].draw(graphics, sx + 14, sy - GameData.TILE_SIZE * 10, 0, 1);
                } else if (GameData.TILE_SIZE == 48) {
                    spriteBank[31].draw(graphics, sx + 12, sy - 255, 0, 1);
                    spriteBank[31].draw(graphics, sx + 28, sy - 255, 0, 1);
                    spriteBank[31].draw(graphics, sx + 12, sy - 479, 0, 1);
                    spriteBank[31].draw(graphics, sx + 28, sy - 479, 0, 1);
                }

                // A turret carrying a floater draws two black claw lines over the head, sized for
                // the tile size.
                if (spikeTraps[i][1] == 1 && spikeTraps[i][2] == 1) {
                    graphics.setColor(0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);

                    if (GameData.TILE_SIZE == 16) {
                        graphics.drawLine(sx + 1, sy, sx + GameData.TILE_SIZE / 2, sy - 5);
                        graphics.drawLine(sx + GameData.TILE_SIZE / 2 + 1, sy - 3, sx + GameData.TILE_SIZE - 2, sy);
                    } else if (GameData.TILE_SIZE == 24) {
                        graphics.drawLine(sx + 1, sy, sx + GameData.TILE_SIZE / 2, sy - 5);
                        graphics.drawLine(sx + GameData.TILE_SIZE / 2 + 1, sy - 5, sx + GameData.TILE_SIZE - 2, sy);
                    } else if (GameData.TILE_SIZE == 48) {
                        graphics.drawLine(sx + 2, sy, sx + GameData.TILE_SIZE / 2, sy - 10);
                        graphics.drawLine(sx + GameData.TILE_SIZE / 2 + 2, sy - 10, sx + GameData.TILE_SIZE - 4, sy);
                    }
                }

                // Plain traps (column 1 equal to -1) have no health bar.
                if (spikeTraps[i][1] != -1) {
                    drawHealthBar(spikeTraps[i][3] + GameData.TILE_SIZE / 2, spikeTraps[i][4] - GameData.TILE_SIZE, spikeTraps[i][18], SPIKE_HEALTH);
                }
            }
        }

        for (int i = 0; i < walkerCount; i++) {
            // The view test widens the walker's 114-pixel box by 36 on the left, leaving room for
            // the arm sprite.
            if (walkers[i][13] > 0 && walkers[i][2] - 36 < viewRight && walkers[i][2] + 36 + 114 > viewLeft &&
                    walkers[i][3] < viewBottom && walkers[i][3] + 114 > viewTop) {
                // Stunned walkers blink with the same formula as stunned traps.
                if (walkers[i][0] > 3) {
                    int blink = (walkers[i][0] + 40) / 20;
                    if (blink != 0 && walkers[i][0] % blink == blink - 1) {
                        continue;
                    }
                }

                int wx = walkers[i][2] - viewLeft;
                int wy = walkers[i][3] - viewTop;

                spriteBank[32].drawFrameFlipped(graphics, wx, wy, 0, walkers[i][4] > 0 ? 0 : 1, -1);
                // The arm sprite is drawn at the offset updateWalkers stores in columns 9 and 10.
                spriteBank[33].drawFrameFlipped(graphics, wx + walkers[i][9], wy + walkers[i][10], 0,
                        walkers[i][4] > 0 ? 0 : 1, -1);

                drawHealthBar(walkers[i][2] + 57, walkers[i][3], walkers[i][13], WALKER_HEALTH);
            }
        }

        for (int i = 0; i < floaterCount; i++) {
            if (floaters[i][0] != 0 && floaters[i][2] < viewRight && floaters[i][4] > viewLeft &&
                    floaters[i][3] < viewBottom && floaters[i][5] > viewTop) {
                tileBank[26].draw(graphics, floaters[i][2] - viewLeft, floaters[i][3] - viewTop, 0, -1);
            }
        }

        // foreground layer and floating pickups
        int py = startY;
        for (int row = firstRow; row < endRow; row++) {
            int px = offX;
            for (int col = firstCol; col < endCol; col++) {
                // Pickup codes 203-209 sit in layer 2. The cell above holds variant * 32 + bob
                // phase and the cell two above holds a state: -1 bobbing, 0 ready to fall a row, 1
                // halfway through a fall, and 100 or more just moved this frame.
                if (levelMap[row][col][2] > 202 && levelMap[row][col][2] < 210) {
                    int variant = levelMap[row - 1][col][2] >> 5;
                    int variantBase = variant << 5;
                    int pickupSprite;

                    // 203 uses sprite 28, 209 sprite 30, and the weapon and energy pickups sprite
                    // 29.
                    if (levelMap[row][col][2] == 203) {
                        pickupSprite = 28;
                    } else if (levelMap[row][col][2] == 209) {
                        pickupSprite = 30;
                    } else {
                        pickupSprite = 29;
                    }

                    if (row > 1 && levelMap[row - 2][col][2] < 100) {
                        // Drawn at the bob offset ARC_TABLE_A[phase]. In state 1 it is also raised
                        // half a tile, so a fall of one row shows over two frames.
                        tileBank[pickupSprite].draw(graphics, px,
                                py + GameData.ARC_TABLE_A[levelMap[row - 1][col][2] - variantBase] -
                                        (levelMap[row - 2][col][2] == 1 ? GameData.TILE_SIZE / 2 : 0), variant, -1);

                        if (!screen.isOpen) {
                            // A bobbing pickup steps through the arc table and wraps back to its
                            // variant's base.
                            if (levelMap[row - 2][col][2] == -1) {
                                levelMap[row - 1][col][2]++;
                                if (levelMap[row - 1][col][2] - variantBase == GameData.ARC_TABLE_A.length) {
                                    levelMap[row - 1][col][2] = variantBase;
                                }
                            }

                            // Only sprites 29 and 30 fall; the 203 pickup never leaves its cell.
                            if (levelMap[row - 2][col][2] != -1 && (pickupSprite == 30 || pickupSprite == 29)) {
                                if (levelMap[row - 2][col][2] == 0) {
                                    if (row < 19) {
                                        // If the cell below is not floor (code under 230), the
                                        // pickup and its two state cells shift down one row. The
                                        // state becomes 101, so when this same pass reaches the
                                        // new position it only subtracts 100 instead of moving
                                        // again. On floor the pickup starts bobbing instead.
                                        if (levelMap[row + 1][col][2] < 230) {
                                            levelMap[row + 1][col][2] = levelMap[row][col][2];
                                            levelMap[row][col][2] = levelMap[row - 1][col][2];
                                            levelMap[row - 1][col][2] = 101;
                                        } else {
                                            levelMap[row - 2][col][2] = -1;
                                        }
                                    } else {
                                        // A pickup falling out of the bottom row is removed with
                                        // its state cells.
                                        levelMap[row][col][2] = 0;
                                        levelMap[row - 1][col][2] = 0;
                                        levelMap[row - 2][col][2] = 0;
                                    }
                                } else {
                                    // State 1 becomes 0, so the pickup falls again on the next
                                    // frame, one row every two frames.
                                    levelMap[row - 2][col][2] = 0;
                                }
                            }
                        }
                    } else if (levelMap[row - 2][col][2] >= 100) {
                        // Undoes the same-frame marker set when the pickup moved down.
                        levelMap[row - 2][col][2] -= 100;
                    }
                }

                if (levelMap[row][col][1] > 0) {
                    // Fan cells already drew their foreground tile behind the fan in the
                    // background pass.
                    if (levelMap[row][col][2] == 10) {
                        px += GameData.TILE_SIZE;
                        continue;
                    }

                    if (levelMap[row][col][1] < 150) {
                        if (levelMap[row][col][1] <= tileIndexLimit) {
                            super.areaBank[0].drawTile(graphics, px, py, levelMap[row][col][1] - 1);
                        } else {
                            super.areaBank[1].drawTile(graphics, px, py, levelMap[row][col][1] - tileIndexLimit - 1);
                        }
                    } else if (levelMap[row][col][2] == 197 || levelMap[row][col][2] == 198) {
                        // Hazard tiles show only during flash phase 1, the same phase in which
                        // checkTiles lets them hurt.
                        if (flashPhase == 1) {
                            tileBank[levelMap[row][col][2] == 197 ? 3 : 4].draw(graphics, px, py, -1);
                        }
                    } else if (levelMap[row][col][2] == 235) {
                        // The trampoline is drawn here only when not bouncing; during a bounce the
                        // animated copy drawn earlier replaces it.
                        if (jumpCurve != GameData.TRAMPOLINE_JUMP) {
                            tileBank[5].draw(graphics, px, py, -1);
                        }
                    } else if (levelMap[row][col][1] > 160) {
                        tileBank[levelMap[row][col][1] - 161].draw(graphics, px, py, -1);
                    } else {
                        super.areaBank[levelMap[row][col][1] - 151 + 4].draw(graphics, px, py, -1);
                    }
                }

                px += GameData.TILE_SIZE;
            }

            py += GameData.TILE_SIZE;
        }

        tileBank[27].draw(graphics, 316, 30, -1);
        tileBank[29].draw(graphics, 332, 42, weaponIndex, -1);

        // Bars slide left by the empty share of 88 pixels inside their clip regions: energy 1250
        // gives 1250 * 88 / 2500 - 88 = -44, so half the bar shows.
        int healthBar = playerEnergy * 88 / 2500 - 88;
        int ammoBar = GameData.WEAPONS[weaponIndex][0] * 88 / GameData.WEAPONS[weaponIndex][7] - 88;

        tileBank[31].draw(graphics, 388 + healthBar, 46, 0, 2);
        tileBank[31].draw(graphics, 388 + ammoBar, 66, 1, 3);

        // On boss levels the counters appear only after the level is finished.
        if (!isBossLevel || levelFinished) {
            // After the level is finished the pickup icon blinks, shown only while blinkCounter is
            // 3 or 2.
            if (!levelFinished || levelFinished && turretCount == 0 && enemyCount == 0 && blinkCounter > 1) {
                tileBank[33].draw(graphics, pickupIconX, pickupIconY, 4 - pickupCount, -1);
            }

            if (turretCount != 0 || enemyCount != 0) {
                tileBank[44].draw(graphics, enemyIconX, 44, 0, -1);
                codec.formatNumber(numberBuffer, turretCount + enemyCount, 0, 2);
                codec.drawText(graphics, fonts[0], enemyIconX + 18, 79, numberBuffer, -1, 16777215, 1);
            }
        }

        if (floatingScoreCount > 0) {
            // Score popups are stored in world pixels and moved into the view here.
            for (int i = 0; i < floatingScoreCount; i++) {
                if (floatingScores[i][0] != 0) {
                    codec.drawText(graphics, fonts[0], floatingScores[i][1] - viewLeft, floatingScores[i][2] - viewTop,
                            scorePopupText[i], -1, 16777215, 0);
                }
            }
        }

        // The score is right-aligned against the screen edge, one font height from the top.
        Utils.getInstance().formatNumber(stringBuffer, currentScore, 0, 6);
        int scoreWidth = codec.measureTextWidth(fonts[0], stringBuffer, 0, false);
        codec.drawText(graphics, fonts[0], screenWidth - scoreWidth, fonts[0].height, stringBuffer, -1, 16777215, 3);
        screen.paint(graphics);
    }

    /**
     * Runs one game tick. In order it handles pause, particles and popups, then jump start and
     * vertical motion with floor, ceiling and trampoline collision. Platforms, vertical camera,
     * walking, knockback, ice sliding and wall collision follow. After that come traps, walkers,
     * floaters, enemies, bullets, the animation timers and the level-finished check. The order
     * matters: tile* must hold pixel hitbox values before the enemy updates read them.
     */
    public void onTick() {
        // Either pause key runs command 13 unless a window is already open.
        if ((codec.keyState & 262144) == 262144 || (codec.keyState & 32768) == 32768) {
            if (!screen.isOpen) {
                handleCommand(13, 0, 0);
                codec.keyState = 0;
                return;
            }
        }

        // An open window takes all input and freezes the game.
        if (screen.isOpen) {
            screen.update();
            return;
        }

        if (debrisCount > 0) {
            updateDebris();
        }

        if (floatingScoreCount > 0) {
            for (int i = 0; i < floatingScoreCount; i++) {
                if (floatingScores[i][0] != 0) {
                    // Popups rise 10 pixels per tick for 20 ticks. The count is then set to one
                    // past the highest live slot.
                    floatingScores[i][2] -= 10;
                    floatingScores[i][0]--;
                    floatingScoreCount = 0;

                    for (int j = 0; j < floatingScores.length; j++) {
                        if (floatingScores[j][0] != 0) {
                            floatingScoreCount = j + 1;
                        }
                    }
                }
            }
        }

        // Per-tick defaults: walking speed 12, no push, nothing moving yet. prevWorldX keeps the
        // start position for the parallax.
        deltaX = 12;
        deltaY = 0;
        pushX = 0;
        pendingDebrisSpeed = 0;
        movingX = false;
        pushed = false;
        prevWorldX = worldX;

        // Any of the up or jump keys either stands a crouched player up (state 9) or, on the
        // ground, starts a jump at step 2 of JUMP_CURVE.
        if ((playerState == 0 || playerState == 1 || playerState == 2) && !jumping) {
            if (((codec.keyState & 1) == 1) || ((codec.keyState & 64) == 64) ||
                    ((codec.keyState & 128) == 128) || ((codec.keyState & 32) == 32)) {
                if (playerState == 2) {
                    setPlayerState(9);
                } else if (onGround) {
                    jumping = true;
                    jumpCurve = GameData.JUMP_CURVE;
                    curveStep = 2;
                    onGround = false;
                    setPlayerState(3);
                }
            }
        }

        if (!jumping) {
            // The fall curve is used only when the previous tick ended on the ground and not on a
            // platform. Otherwise the player falls a constant half tile per tick until something
            // lands them.
            if (onGround && curveStep < GameData.FALL_CURVE.length && !onMovingPlatform) {
                deltaY = GameData.FALL_CURVE[curveStep++];
            } else {
                deltaY = GameData.HALF_TILE;
            }
            onGround = false;
        } else {
            // A jump follows its curve one entry per tick and ends when the curve runs out.
            deltaY = jumpCurve[curveStep++];
            if (curveStep == jumpCurve.length) {
                jumping = false;
                curveStep = 0;
            }
        }

        // checkTiles runs at the pre-move position and may already change pushX, deltaX or the
        // state, or end the tick by dying or finishing.
        checkTiles();

        worldY += deltaY;
        tileLeft = (worldX + 16) / GameData.TILE_SIZE;
        tileRight = (worldX + 62) / GameData.TILE_SIZE;

        if (deltaY < 0) {
            // Moving up, the head probe is 8 pixels below worldY. Codes above 231 act as ceilings:
            // the player is pushed down to the next tile boundary and the jump ends. With 48-pixel
            // tiles and worldY 100, adj is 44 and worldY becomes 144.
            tileTop = (worldY + 8) / GameData.TILE_SIZE;
            if (tileTop >= 0 && tileTop < 20 &&
                    (levelMap[tileTop][tileLeft][2] > 231 || levelMap[tileTop][tileRight][2] > 231)) {
                int adj = GameData.TILE_SIZE - worldY % GameData.TILE_SIZE;
                worldY += adj;
                deltaY += adj;
                onGround = false;
                jumping = false;
                curveStep = 0;
            }
        } else if (deltaY > 0) {
            // Moving down, the feet probe is worldY + BAR_HEIGHT. Codes above 230 land the player,
            // so code 231 can be stood on while letting shots and sideways movement through.
            tileBottom = (worldY + GameData.BAR_HEIGHT) / GameData.TILE_SIZE;
            if (tileBottom >= 0 && tileBottom < 20 &&
                    (levelMap[tileBottom][tileLeft][2] > 230 || levelMap[tileBottom][tileRight][2] > 230)) {
                // The first eight steps of a trampoline bounce ignore the floor so the bounce can
                // leave it. Otherwise worldY snaps down to a tile multiple and the fall ends.
                if (!jumping || jumpCurve != GameData.TRAMPOLINE_JUMP || curveStep > 7) {
                    int adj = worldY % GameData.TILE_SIZE;
                    worldY -= adj;
                    deltaY -= adj;
                    onGround = true;
                    jumping = false;
                    curveStep = 0;
                }

                // Landing from the air plays the landing state and puts the normal jump curve back
                // in place of the trampoline one.
                if (playerState == 3 && !onMovingPlatform) {
                    setPlayerState(8);
                    jumpCurve = GameData.JUMP_CURVE;
                }

                if (!onMovingPlatform) {
                    onSolidTile = true;
                }

                // Landing on 235 starts the trampoline curve from step 0 and remembers which cell
                // to animate.
                if (!jumping && (levelMap[tileBottom][tileLeft][2] == 235 ||
                        levelMap[tileBottom][tileRight][2] == 235)) {
                    jumping = true;
                    jumpCurve = GameData.TRAMPOLINE_JUMP;
                    onGround = false;
                    curveStep = 0;
                    trampolineTileX = levelMap[tileBottom][tileLeft][2] == 235 ? tileLeft : tileRight;
                    trampolineTileY = tileBottom;
                    setPlayerState(7);
                    stateTimer = 6;
                }

                // Conveyors push 4 pixels per tick: 233 toward shrinking x, 234 toward growing x.
                // The electric floor 241 hurts only in area 2 while the current is on, the player
                // is not invulnerable and not already hurt.
                if (levelMap[tileBottom][tileLeft][2] == 233 || levelMap[tileBottom][tileRight][2] == 233) {
                    pushX = -4;
                    deltaX = -4;
                    movingX = true;
                    pushed = true;
                } else if (levelMap[tileBottom][tileLeft][2] == 234 || levelMap[tileBottom][tileRight][2] == 234) {
                    pushX = 4;
                    deltaX = 4;
                    movingX = true;
                    pushed = true;
                } else if (currentArea == 2 && electricOn && invulnerableTimer == 0 && playerState != 11 &&
                        (levelMap[tileBottom][tileLeft][2] == 241 || levelMap[tileBottom][tileRight][2] == 241)) {
                    hurtPlayer(true, tileLeft * GameData.TILE_SIZE + (facing == 0 ? GameData.TILE_SIZE : 0), FLOOR_DAMAGE);
                }
            } else {
                onSolidTile = false;
            }
        }

        // Ice (242) counts only in area 2, using the feet row found above.
        if (currentArea == 2) {
            if (tileBottom >= 0 && tileBottom < 20 &&
                    (levelMap[tileBottom][tileLeft][2] == 242 || levelMap[tileBottom][tileRight][2] == 242)) {
                onIce = true;
            } else {
                onIce = false;
            }
        }

        // wasOnPlatform lets the state check below tell apart walking off a platform from being
        // carried.
        boolean wasOnPlatform = onMovingPlatform;
        updatePlatforms();

        // Off every floor and platform this tick and last, and not in a timed state: the player is
        // airborne.
        if (!onSolidTile && !wasOnPlatform && wasOnPlatform == onMovingPlatform && playerState < 4) {
            setPlayerState(3);
        }

        // Vertical camera: the player moves on screen until reaching playHeight, then the map
        // scrolls instead. After landing the screen position eases back down toward playHeight in
        // 20-pixel steps.
        if (deltaY > 0 && playerScreenY < playHeight || deltaY < 0 && playerScreenY > playHeight) {
            playerScreenY += deltaY;
        } else if (!jumping && deltaY == 0 && playerState != 2 && playerState != 6 &&
                playerState != 10 && playerScreenY < playHeight) {
            if (playHeight - playerScreenY > 20) {
                playerScreenY += 20;
            } else {
                playerScreenY = playHeight;
            }
        }

        // While crouched on solid ground the view shifts 20 pixels per tick until the player is a
        // quarter of the screen from the top, revealing more below.
        if ((playerState == 2 || playerState == 6 || playerState == 10) && !onMovingPlatform &&
                worldY < GameData.MAP_HEIGHT - playHeight && playerScreenY > screenHeight / 4) {
            playerScreenY -= 20;
        }

        // The view may not pass the map's top or bottom.
        if (worldY - playerScreenY > GameData.MAP_HEIGHT - screenHeight) {
            playerScreenY = screenHeight - (GameData.MAP_HEIGHT - worldY);
        } else if (worldY - playerScreenY < 0) {
            playerScreenY = worldY;
        }

        // Walking input is ignored during the first eight trampoline steps and in the timed states
        // other than 4 and 5.
        if ((!jumping || jumpCurve != GameData.TRAMPOLINE_JUMP || curveStep > 7) &&
                (playerState < 4 || playerState == 5 || playerState == 4)) {
            if (((codec.keyState & 8) == 8) || ((codec.keyState & 1024) == 1024) || ((codec.keyState & 128) == 128)) {
                // The first press toward the other side only turns the player; movement starts on
                // the next tick. A crouched player clears the keys when turning so the same press
                // does not also stand them up.
                if (facing != 0) {
                    spriteBank[1].setDirection(0);
                    facing = 0;
                    if (playerState == 2) {
                        codec.keyState = 0;
                    }
                } else if (playerState != 2) {
                    deltaX = 12 + pushX;
                    movingX = true;
                } else {
                    setPlayerState(9);
                }

                if (playerState == 0 || playerState == 4) {
                    setPlayerState(1);
                }

                // On ice the walking speed feeds slideSpeed instead, doubled on the first press
                // and capped at two tiles.
                if (onIce) {
                    if (slideSpeed == 0) {
                        slideSpeed = deltaX << 1;
                    } else {
                        slideSpeed += deltaX;
                        if (slideSpeed > GameData.TILE_SIZE * 2) {
                            slideSpeed = GameData.TILE_SIZE * 2;
                        }
                    }
                }
            } else if (((codec.keyState & 4) == 4) || ((codec.keyState & 256) == 256) || ((codec.keyState & 32) == 32)) {
                if (facing != 1) {
                    spriteBank[1].setDirection(1);
                    facing = 1;
                    if (playerState == 2) {
                        codec.keyState = 0;
                    }
                } else if (playerState != 2) {
                    deltaX = -12 + pushX;
                    movingX = true;
                } else {
                    setPlayerState(9);
                }

                if (playerState == 0 || playerState == 4) {
                    setPlayerState(1);
                }

                if (onIce) {
                    if (slideSpeed == 0) {
                        slideSpeed = deltaX << 1;
                    } else {
                        slideSpeed += deltaX;
                        if (slideSpeed < -GameData.TILE_SIZE * 2) {
                            slideSpeed = -GameData.TILE_SIZE * 2;
                        }
                    }
                }
            } else if ((codec.keyState & 2) == 2 || (codec.keyState & 4096) == 4096) {
                // Down crouches unless the player is airborne or already crouched.
                if (playerState != 3 && playerState != 2) {
                    setPlayerState(10);
                }
            } else if (playerState == 1) {
                // Releasing the walk keys returns a walking player to standing.
                setPlayerState(0);
            }
        }

        // While hurt, knockback replaces input and loses one pixel per tick; on ice it becomes
        // slide momentum.
        if (playerState == 11) {
            if (knockbackX != 0) {
                if (knockbackX > 0) {
                    knockbackX--;
                } else {
                    knockbackX++;
                }
            }

            deltaX = knockbackX;

            if (onIce) {
                slideSpeed += deltaX << 1;
                deltaX = 0;
            }

            movingX = true;
        }

        // sliding on ice keeps the player moving
        if (currentArea == 2 && slideSpeed != 0) {
            // Off ice, or when another push is active, a slide loses a third per tick and stops
            // below 18: 24 becomes 16 and then 0. On ice it only loses 1 per tick.
            if (slideSpeed > 0) {
                if (!onIce && (slideSpeed >= 12 || deltaX != 0) && playerState != 3) {
                    slideSpeed -= slideSpeed / 3;
                    if (slideSpeed < 18 || slideSpeed < 0) {
                        slideSpeed = 0;
                        pushed = true;
                    }
                } else {
                    slideSpeed--;
                }
            } else if (!onIce && (slideSpeed <= -12 || deltaX != 0) && playerState != 3) {
                slideSpeed += slideSpeed / -3;
                if (slideSpeed > -18 || slideSpeed > 0) {
                    slideSpeed = 0;
                    pushed = true;
                }
            } else {
                slideSpeed++;
            }

            if (slideSpeed != 0) {
                // The slide moves a quarter of slideSpeed per tick and counts as a push for the
                // camera.
                deltaX = slideSpeed >> 2;
                pushed = true;
                movingX = true;
            }
        }

        if (movingX) {
            // Horizontal moves are clamped so the sprite stays inside the map. Moving right tests
            // the far edge, worldX plus the sprite width.
            int nextX = worldX + (deltaX > 0 ? spriteBank[1].width : 0) + deltaX;
            if (deltaX > 0 && nextX > GameData.MAP_WIDTH) {
                deltaX -= nextX - GameData.MAP_WIDTH;
            } else if (deltaX < 0 && nextX < 0) {
                deltaX = -worldX;
            }
            worldX += deltaX;

            if (playerState != 2) {
                tileTop = (worldY + 8) / GameData.TILE_SIZE;
            } else {
                tileTop = (worldY + GameData.MID_BAR) / GameData.TILE_SIZE;
            }

            tileBottom = (worldY + GameData.BAR_HEIGHT - 2) / GameData.TILE_SIZE;
            tileMid = (worldY + GameData.BAR_HEIGHT / 2) / GameData.TILE_SIZE;

            // Walls are codes above 231 in the head, middle or feet row of the leading column. The
            // player is pushed back to that column's edge.
            if (tileTop >= 0 && tileTop <= 20 && tileBottom >= 0 && tileBottom < 20) {
                if (deltaX > 0) {
                    tileRight = (worldX + (GameData.BOTTOM_MARGIN - 1)) / GameData.TILE_SIZE;
                    if (levelMap[tileTop][tileRight][2] > 231 || levelMap[tileBottom][tileRight][2] > 231 ||
                            levelMap[tileMid][tileRight][2] > 231) {
                        worldX -= (worldX + GameData.BOTTOM_MARGIN) % GameData.TILE_SIZE;
                    }
                } else if (deltaX < 0) {
                    tileLeft = worldX / GameData.TILE_SIZE;
                    if (levelMap[tileTop][tileLeft][2] > 231 || levelMap[tileBottom][tileLeft][2] > 231 ||
                            levelMap[tileMid][tileLeft][2] > 231) {
                        worldX += GameData.TILE_SIZE - worldX % GameData.TILE_SIZE;
                    }
                }
            }
        }

        // From here tile* hold the hitbox in world pixels, which the trap, walker and floater
        // updates and explode compare against.
        if (playerState != 2) {
            tileTop = worldY + 8;
        } else {
            tileTop = worldY + GameData.MID_BAR;
        }

        tileBottom = worldY + GameData.BAR_HEIGHT;
        tileLeft = worldX + 16;
        tileRight = worldX + 62;

        updateSpikeTraps();
        updateWalkers();
        updateFloaters();

        for (int i = 0; i < spawnedEnemyCount; i++) {
            enemies[i].update();
        }

        // Projectiles are updated once, through the first existing enemy, since the list is shared
        // by all enemies.
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].updateProjectiles();
                break;
            }
        }

        updateBullets();

        if (playerState == 0 || playerState == 1) {
            frame = spriteBank[spriteIndex].nextFrame(frame, 1);
        }

        if (stateTimer != 0) {
            // Timed states step their own frames. Shooting and crouching count up; landing and
            // standing up count down. The trampoline state reads TRAMPOLINE_FRAMES backwards from
            // its timer, and the hurt state ends with fresh invulnerability.
            switch (playerState) {
                case 4:
                    frame++;
                    break;
                case 6:
                    frame++;
                    break;
                case 7:
                    if (jumpCurve != GameData.TRAMPOLINE_JUMP) {
                        if (stateTimer < 3) {
                            frame++;
                        }
                        break;
                    }
                    frame = GameData.TRAMPOLINE_FRAMES[GameData.TRAMPOLINE_FRAMES.length - stateTimer];
                    break;
                case 8:
                    frame--;
                    break;
                case 9:
                    frame--;
                    break;
                case 10:
                    frame++;
                    break;
                case 11:
                    frame = spriteBank[spriteIndex].nextFrame(frame, 1);
                    if (stateTimer == 1) {
                        invulnerableTimer = 33;
                        knockbackX = 0;
                    }
                    break;
                case 12:
                    if (stateTimer % 2 == 0 && frame < spriteBank[spriteIndex].lastFrame()) {
                        frame = spriteBank[spriteIndex].nextFrame(frame, 1);
                    }
                    break;
                default:
                    break;
            }

            // When the timer reaches 0 the state chained by setPlayerState takes over.
            if (--stateTimer == 0) {
                setPlayerState(nextState);
            }
        }

        updateAnimations();

        if (pickupCount == 0 && enemyCount == 0 && turretCount == 0) {
            levelFinished = true;
        }
    }

    /**
     * Applies damage unless the player is invulnerable, hurt or dying. With knockback and no
     * knockback yet, the player is thrown 5 pixels per tick away from sourceX, comparing the
     * player's centre. Energy below 0 starts the dying state and marks the player dead.
     */
    public void hurtPlayer(boolean knockback, int sourceX, int amount) {
        if (invulnerableTimer != 0 || playerState == 11 || playerState == 12) {
            return;
        }

        if (knockback && knockbackX == 0) {
            if (worldX + GameData.BOTTOM_MARGIN / 2 < sourceX) {
                knockbackX = -5;
            } else {
                knockbackX = 5;
            }
        }

        setPlayerState(11);
        playerEnergy -= amount;

        if (playerEnergy < 0) {
            setPlayerState(12);
            super.playerAlive = false;
        }
    }

    /**
     * Enters a player state: picks the sprite, resets frame and timer, and for timed states sets
     * the timer and the follow-up state. Entering state 12 again is ignored, so its countdown
     * cannot restart. The hurt state starts the 33-tick invulnerability only if none is running.
     */
    private void setPlayerState(int state) {
        if (playerState == 12 && state == playerState) {
            return;
        }

        playerState = state;
        nextState = state;
        frame = 0;
        stateTimer = 0;

        if (playerState == 11 && invulnerableTimer == 0) {
            invulnerableTimer = 33;
        }

        switch (state) {
            case 0:
                spriteIndex = 0;
                break;
            case 1:
                spriteIndex = 1;
                break;
            case 2:
                spriteIndex = 3;
                frame = spriteBank[spriteIndex].lastFrame();
                break;
            case 3:
                spriteIndex = 2;
                frame = spriteBank[spriteIndex].lastFrame() - 1;
                break;
            case 4:
                spriteIndex = 4;
                stateTimer = 6;
                nextState = 0;
                // Frame starts at -1 so the first frame++ in onTick shows frame 0.
                frame--;
                break;
            case 5:
                spriteIndex = 2;
                frame = spriteBank[spriteIndex].lastFrame();
                stateTimer = 3;
                nextState = 3;
                break;
            case 6:
                spriteIndex = 5;
                stateTimer = 6;
                nextState = 2;
                frame--;
                break;
            case 7:
                spriteIndex = 2;
                stateTimer = 3;
                nextState = 3;
                break;
            case 8:
                spriteIndex = 2;
                stateTimer = 3;
                nextState = 0;
                frame = spriteBank[spriteIndex].lastFrame() - 1;
                // Landing raises two dust puffs at the feet, one flipped each way, except on ice.
                if (!onIce) {
                    spawnDebris(2, worldX + (facing == 0 ? 16 : 28) - spriteBank[21].width,
                            worldY + GameData.BAR_HEIGHT - spriteBank[21].height, 0, 21, 0, 1, false);
                    spawnDebris(2, worldX + (facing == 0 ? 48 : 60),
                            worldY + GameData.BAR_HEIGHT - spriteBank[21].height, 0, 21, 0, 0, false);
                }
                break;
            case 9:
                spriteIndex = 3;
                frame = spriteBank[spriteIndex].lastFrame();
                stateTimer = 3;
                nextState = 0;
                break;
            case 10:
                spriteIndex = 3;
                frame = 0;
                stateTimer = 3;
                nextState = 2;
                break;
            case 11:
                spriteIndex = 6;
                stateTimer = 7;
                nextState = 0;
                frame = 0;
                break;
            case 12:
                spriteIndex = 7;
                frame = 0;
                nextState = 13;
                stateTimer = 50;
                // Dying clears invulnerability so the blink cannot hide the death animation; after
                // 50 ticks state 13 follows.
                invulnerableTimer = 0;
                break;
            case 13:
                // Game over: stops the player, leaves continue mode and returns to the menu state.
                // If the score made the table, window 15 opens with 1, 14 stored as its follow-up;
                // otherwise window 14.
                player.stop();
                FLAGS[0] = 0;
                continueMode = false;
                setState(2);
                if (saveHighScore(true)) {
                    WINDOW_DEFS[15][6] = 1;
                    WINDOW_DEFS[15][7] = 14;
                    ACTION_TABLE[14][1] = 1;
                    ACTION_TABLE[14][2] = 14;
                    screen.open(15);
                } else {
                    screen.open(14);
                }
                redraw = true;
                break;
            default:
                break;
        }

        // The chosen sprite is flipped for the current facing.
        spriteBank[spriteIndex].setDirection(facing);
    }

    /**
     * Picks the next weapon with ammo, trying up to four slots after the current one and wrapping
     * at the table's end. When none has ammo, weapon 0 is chosen with double its normal cooldown.
     */
    private void nextWeapon() {
        int idx = weaponIndex;
        int noneFound = 1;
        for (int step = 0; step < 4; step++) {
            idx++;
            if (idx == GameData.WEAPONS.length) {
                idx = 0;
            }
            if (GameData.WEAPONS[idx][0] > 0) {
                weaponIndex = idx;
                noneFound = 0;
                break;
            }
        }
        if (noneFound != 0) {
            weaponIndex = 0;
            fireCooldown = GameData.WEAPONS[0][2] * 2;
        }
    }

    /**
     * Fires a shot when allowed, handles the weapon-switch key, then moves every live bullet.
     * Straight shots (weapons 0-2) hit walls, traps, walkers, floaters and enemies. Grenades
     * (weapon 3) fly an arc, bounce and blow on their fuse. Spent bullets spawn an impact effect
     * unless they simply left the view, and bulletCount is recomputed.
     */
    private void updateBullets() {
        // Shooting needs a state below 4, no cooldown, and a fire key or touch button 16 held
        // down.
        if (playerState < 4 && fireCooldown == 0 && (((codec.keyState & 65536) == 65536) ||
                ((codec.keyState & 512) == 512) || ITEM_TABLE[16][11] == 1)) {
            for (int i = 0; i < bullets.length; i++) {
                if (bullets[i][0] == 0) {
                    fireCooldown = GameData.WEAPONS[weaponIndex][2];
                    int emptied = 0;
                    // The shot uses the current weapon's ammo. If it was already empty, nextWeapon
                    // switches first and the shot is made with the new weapon.
                    if (GameData.WEAPONS[weaponIndex][0] > 0) {
                        GameData.WEAPONS[weaponIndex][0]--;
                        if (GameData.WEAPONS[weaponIndex][0] == 0) {
                            emptied = 1;
                        }
                    } else {
                        nextWeapon();
                    }

                    int baseY = 48;
                    if (playerState == 2) {
                        baseY = 70;
                    }
                    int y = baseY + worldY;

                    // The muzzle sits at x + 74 minus the shot width when facing growing x,
                    // otherwise at x + 2. Height is 48 standing or 70 crouched, with random spread
                    // from weapon column 5.
                    bullets[i][3] = worldX + (facing == 0 ? 74 - GameData.WEAPONS[weaponIndex][4] : 2);
                    bullets[i][4] = y - (GameData.WEAPONS[weaponIndex][5] >> 1) +
                            Utils.getInstance().randomSigned(GameData.WEAPONS[weaponIndex][5]);

                    // A shot starting outside the map is not created, though ammo and cooldown are
                    // already spent.
                    if (bullets[i][3] >= 0 && bullets[i][3] < GameData.MAP_WIDTH &&
                            bullets[i][4] >= 0 && bullets[i][4] < GameData.MAP_HEIGHT) {
                        bullets[i][0] = 1;
                        bullets[i][1] = weaponIndex;
                        bullets[i][2] = GameData.WEAPONS[weaponIndex][1] * (facing == 0 ? 1 : -1);
                        bullets[i][5] = GameData.WEAPONS[weaponIndex][3];
                        bullets[i][6] = 0;

                        // Shooting plays a firing state: from standing state 4, from crouched 6,
                        // and from anything but walking state 5.
                        if (playerState == 0) {
                            setPlayerState(4);
                        } else if (playerState == 2) {
                            setPlayerState(6);
                        } else if (playerState != 1) {
                            setPlayerState(5);
                        }

                        // Muzzle effects differ by weapon: flash and shell for 0 and 1, and
                        // separate single sprites for 2 and 3.
                        if (weaponIndex < 2) {
                            spawnDebris(0, bullets[i][3] + (facing == 0 ? 0 : GameData.WEAPONS[weaponIndex][4] - spriteBank[11].width),
                                    y - (spriteBank[11].height >> 1), 0, 11, 0, facing == 0 ? 1 : 0, false);
                            spawnDebris(2, worldX + (facing == 0 ? 78 : -2 - spriteBank[12].width),
                                    y - (spriteBank[12].height >> 1), 1, 12, 0, facing, false);
                        } else if (weaponIndex == 2) {
                            spawnDebris(2, worldX + (facing == 0 ? 74 : -38), y - 20, 0, 17, 0, 0, false);
                        } else {
                            spawnDebris(2, worldX + (facing == 0 ? 74 - GameData.WEAPONS[weaponIndex][4] : -18 + GameData.WEAPONS[weaponIndex][4]), y - 10, 0, 16, 0, 0, false);
                        }

                        if (i + 1 > bulletCount) {
                            bulletCount = i + 1;
                        }

                        // The last round is fired before switching away from an emptied weapon.
                        if (emptied != 0) {
                            nextWeapon();
                        }
                    }
                    break;
                }
            }
        } else if ((codec.keyState & 16) == 16) {
            nextWeapon();
            codec.keyState &= -17;
            codec.repeatCount = 0;
        }

        if (fireCooldown != 0) {
            fireCooldown--;
        }

        int count = 0;
        for (int i = 0; i < bulletCount; i++) {
            if (bullets[i][0] != 0) {
                int hitColumn = 0;
                int impactX = 0;
                int impactY = 0;
                int offscreen = 0;
                int hitWall = 1;
                int left = 0;
                int right = 0;
                int top = 0;
                int bottom = 0;
                int centerY = 0;

                // Weapons 0-2 fly straight. They are removed without an effect once more than half
                // a tile plus their width beyond the view.
                if (bullets[i][1] < 3) {
                    bullets[i][3] += bullets[i][2];

                    int leavingView = 0;
                    if (bullets[i][3] >= viewLeft - GameData.WEAPONS[bullets[i][1]][4] - GameData.TILE_SIZE / 2 &&
                            bullets[i][3] <= viewLeft + screenWidth + GameData.WEAPONS[bullets[i][1]][4] + GameData.TILE_SIZE / 2) {
                        left = bullets[i][3];
                        right = bullets[i][3] + GameData.WEAPONS[bullets[i][1]][4];
                        top = bullets[i][4];
                        bottom = bullets[i][4] + GameData.WEAPONS[bullets[i][1]][5];
                        centerY = bullets[i][4] + (GameData.WEAPONS[bullets[i][1]][5] >> 1);

                        // leavingView marks a shot whose trailing edge is already outside the
                        // view; it then skips the target checks.
                        int frontX;
                        if (bullets[i][2] > 0) {
                            frontX = right;
                            if (right - bullets[i][2] > viewLeft + screenWidth) {
                                leavingView = 1;
                            }
                        } else {
                            frontX = left;
                            if (left - bullets[i][2] < viewLeft) {
                                leavingView = 1;
                            }
                        }

                        // The wall test uses the shot's front edge and vertical centre. Codes
                        // above 231 stop it and explode at that tile's centre.
                        hitColumn = frontX / GameData.TILE_SIZE;
                        int row = centerY / GameData.TILE_SIZE;
                        if (hitColumn >= 0 && hitColumn < 150 && row > 0 && row < 20 &&
                                levelMap[row][hitColumn][2] > 231) {
                            bullets[i][0] = 0;
                            explode(bullets[i][1], hitColumn * GameData.TILE_SIZE + GameData.TILE_SIZE / 2,
                                    row * GameData.TILE_SIZE + GameData.TILE_SIZE / 2, true);
                        }
                    } else {
                        bullets[i][0] = 0;
                        offscreen = 1;
                    }

                    if (leavingView == 0 && bullets[i][0] != 0) {
                        for (int j = 0; j < spikeCount; j++) {
                            if (spikeTraps[j][18] > 0 && left < spikeTraps[j][13] &&
                                    right > spikeTraps[j][3] && top < spikeTraps[j][15] &&
                                    bottom > spikeTraps[j][14]) {
                                bullets[i][0] = 0;
                                hitWall = 0;
                                impactX = bullets[i][2] > 0 ? spikeTraps[j][3] : spikeTraps[j][13];
                                impactY = centerY;

                                // A stunned trap takes no damage but still absorbs the shot.
                                if (spikeTraps[j][0] < 3) {
                                    spikeTraps[j][17] -= GameData.WEAPONS[bullets[i][1]][6];
                                    spikeTraps[j][18] -= GameData.WEAPONS[bullets[i][1]][6];

                                    // A destroyed trap scatters debris every two thirds of a tile
                                    // up its cable, releases any carried floater and scores 500.
                                    // Only turrets lower turretCount.
                                    if (spikeTraps[j][18] <= 0) {
                                        if (spikeTraps[j][1] != -1) {
                                            turretCount--;
                                        }

                                        int debrisX = spikeTraps[j][3] + GameData.TILE_SIZE / 2 - 28;
                                        int trapBottom = spikeTraps[j][4];
                                        int trapTop = spikeTraps[j][14];
                                        int piece = 0;

                                        for (int pieceY = trapBottom; pieceY > trapTop; pieceY -= GameData.TILE_SIZE / 3 * 2) {
                                            spawnDebris(2, debrisX + (piece % 2 == 0 ? GameData.TILE_SIZE / 4 : -GameData.TILE_SIZE / 4),
                                                    pieceY, 0, 14, 0, 0, false);
                                            spawnDebris(2, debrisX + (piece % 2 == 0 ? -GameData.TILE_SIZE / 4 : GameData.TILE_SIZE / 4),
                                                    pieceY, ++piece, 14, 0, 0, false);
                                        }

                                        if (spikeTraps[j][1] == 1 && spikeTraps[j][2] == 1) {
                                            floaters[spikeTraps[j][16]][1] = 1;
                                        }

                                        addScore(spikeTraps[j][3] + GameData.TILE_SIZE / 2, spikeTraps[j][4], 500);
                                    } else if (spikeTraps[j][17] <= 0) {
                                        spikeTraps[j][17] = SPIKE_SHIELD;

                                        if (spikeTraps[j][1] == 1 && spikeTraps[j][2] == 1) {
                                            floaters[spikeTraps[j][16]][1] = 1;
                                            spikeTraps[j][2] = 0;
                                        }

                                        spikeTraps[j][16] = spikeTraps[j][0];
                                        spikeTraps[j][0] = SPIKE_STUNNED;
                                    }
                                }
                            }
                        }

                        for (int j = 0; j < walkerCount; j++) {
                            if (walkers[j][13] > 0 && left < walkers[j][2] + 114 &&
                                    right > walkers[j][2] && top < walkers[j][3] + 114 &&
                                    bottom > walkers[j][3]) {
                                bullets[i][0] = 0;
                                hitWall = 0;
                                impactX = bullets[i][2] > 0 ? walkers[j][2] : walkers[j][2] + 114;
                                impactY = centerY;

                                // Weapon 2 does no direct damage to walkers; its explosion below
                                // does.
                                if (bullets[i][1] != 2 && walkers[j][0] < 3) {
                                    walkers[j][11] -= GameData.WEAPONS[bullets[i][1]][6];
                                    walkers[j][13] -= GameData.WEAPONS[bullets[i][1]][6];

                                    // A destroyed walker explodes across its width, lowers
                                    // enemyCount, drops its load and scores 1000.
                                    if (walkers[j][13] <= 0) {
                                        int debrisX = walkers[j][2] + GameData.TILE_SIZE / 2;
                                        int debrisY = walkers[j][3] + 114 - GameData.TILE_SIZE / 2;

                                        spawnExplosion(2, debrisX, debrisY, 0);
                                        spawnExplosion(2, debrisX + GameData.TILE_SIZE, debrisY, 0);
                                        spawnExplosion(2, debrisX + GameData.TILE_SIZE * 2, debrisY, 0);

                                        enemyCount--;

                                        if (walkers[j][1] != -1) {
                                            floaters[walkers[j][1]][1] = 1;
                                        }

                                        addScore(walkers[j][2] + 57, walkers[j][3], 1000);
                                    } else if (walkers[j][11] <= 0) {
                                        walkers[j][11] = 100;

                                        if (walkers[j][1] != -1) {
                                            floaters[walkers[j][1]][1] = 1;
                                            walkers[j][1] = -1;
                                        }

                                        walkers[j][0] = WALKER_STUNNED;
                                    }
                                }
                            }
                        }

                        for (int j = 0; j < floaterCount; j++) {
                            if (floaters[j][0] != 0 && left < floaters[j][4] &&
                                    right > floaters[j][2] && top < floaters[j][5] &&
                                    bottom > floaters[j][3]) {
                                bullets[i][0] = 0;
                                hitWall = 0;
                                impactX = bullets[i][2] > 0 ? floaters[j][2] : floaters[j][4];
                                impactY = centerY;

                                // Only weapons 0 and 1 damage a floater, always by weapon 0's
                                // damage. Any shot frees a held floater and pushes it by a third
                                // of the shot speed.
                                if (bullets[i][1] < 2) {
                                    floaters[j][13] -= GameData.WEAPONS[0][6];

                                    if (floaters[j][13] <= 0) {
                                        floaters[j][0] = 0;
                                        spawnExplosion(3, floaters[j][2] + GameData.TILE_SIZE / 2,
                                                floaters[j][3] + GameData.TILE_SIZE / 2, 0);
                                        addScore(floaters[j][2] + GameData.TILE_SIZE / 2, floaters[j][3], 100);
                                    }
                                }

                                if (floaters[j][1] == 0) {
                                    floaters[j][1] = 1;
                                }

                                floaters[j][8] += bullets[i][2] / 3;
                            }
                        }

                        for (int j = 0; j < spawnedEnemyCount; j++) {
                            if (enemies[j].hit(left, right, top, bottom, bullets[i][1], 0, bullets[i][2], false)) {
                                bullets[i][0] = 0;
                                hitWall = 0;
                                impactX = bullets[i][2] > 0 ? enemies[j].hitLeft : enemies[j].hitRight;
                                impactY = centerY;
                            }
                        }

                        // Weapon 2 explodes at its front edge when it hits anything.
                        if (bullets[i][0] == 0 && bullets[i][1] == 2) {
                            explode(2, bullets[i][2] > 0 ? right : left, centerY, true);
                        }
                    }

                    // Weapon 2 leaves a randomly placed trail particle each tick.
                    if (bullets[i][1] == 2) {
                        spawnDebris(2, bullets[i][3] + (bullets[i][2] >= 0 ? -40 : 62) + codec.randomSigned(30),
                                bullets[i][4] - 3 + codec.randomSigned(6), 0, 16,
                                (bullets[i][2] > 0 ? 1 : -1) * 10, 0, false);
                    }
                } else if (fireCooldown == 1) {
                    bullets[i][0] = 0;
                    explode(bullets[i][1], bullets[i][3] + 12, bullets[i][4], true);
                    hitWall = 0;
                    impactX = bullets[i][3] + 12;
                    impactY = bullets[i][4] + 24;
                } else {
                    // A grenade moves by its x speed plus the arc entry for its step in column 0.
                    // The step advances up to the last entry, which then repeats.
                    int previousRow = (bullets[i][4] + 12) / GameData.TILE_SIZE;
                    bullets[i][3] += bullets[i][2];
                    bullets[i][4] += GameData.GRENADE_ARC[bullets[i][0]];

                    if (bullets[i][0] < GameData.GRENADE_ARC.length - 1) {
                        bullets[i][0]++;
                    }

                    if (bullets[i][3] >= -24 && bullets[i][3] <= GameData.MAP_WIDTH &&
                            bullets[i][4] >= -24 && bullets[i][4] <= GameData.MAP_HEIGHT) {
                        hitColumn = (bullets[i][3] + (bullets[i][2] > 0 ? 24 : 0)) / GameData.TILE_SIZE;
                        int row = (bullets[i][4] + 12) / GameData.TILE_SIZE;

                        if (hitColumn >= 0 && row > 0 && hitColumn < 150 && row < 20 &&
                                levelMap[row][hitColumn][2] > 230) {
                            // Rising into a solid cell puts the grenade back at the previous row
                            // and jumps to arc step 12. Falling onto a floor restarts the arc
                            // lower as the fuse runs down: cooldown 24 gives step 4 - 3 = 1.
                            if (previousRow > row) {
                                bullets[i][4] = previousRow * GameData.TILE_SIZE;
                                bullets[i][0] = 12;
                                row = previousRow;
                            } else if (previousRow < row) {
                                bullets[i][0] = 4 - fireCooldown / 8;
                                bullets[i][4] = row * GameData.TILE_SIZE - 24 - 1;
                                row = previousRow;
                            }

                            // Hitting a wall (code above 231) places it beside the wall and
                            // reverses its x speed.
                            if (levelMap[row][hitColumn][2] > 231) {
                                bullets[i][3] = hitColumn * GameData.TILE_SIZE + (bullets[i][2] > 0 ? -25 : GameData.TILE_SIZE);
                                bullets[i][2] *= -1;
                            }
                        }
                    } else {
                        bullets[i][0] = 0;
                        offscreen = 1;
                    }

                    bullets[i][6] = spriteBank[10].nextFrame(bullets[i][6], 1);
                }

                // A bullet that stopped on something spawns its impact effect. A wall hit places
                // it on the tile edge facing the shot. Weapons 0 and 1 use effect 0, weapon 2
                // effect 1 and weapon 3 effect 2.
                if (bullets[i][0] == 0 && offscreen == 0) {
                    if (hitWall != 0) {
                        impactX = GameData.TILE_SIZE * hitColumn + (bullets[i][2] > 0 ? 0 : GameData.TILE_SIZE - 1);
                        impactY = bullets[i][4] + GameData.WEAPONS[bullets[i][1]][5];
                    }
                    spawnExplosion(bullets[i][1] < 2 ? 0 : bullets[i][1] - 1, impactX, impactY, bullets[i][2]);
                }

                count = i + 1;
            }
        }

        bulletCount = count;
    }

    /**
     * Spawns a particle burst. Type 0 is a spark: one always, plus each of nine more when
     * codec.nextInt(1000) exceeds 500, and a flash. Types 1-4 throw shards and smoke (20 pairs for
     * type 1, 12 otherwise) plus debris from an offset table. Type 5 throws block fragments. Types
     * 2 and 3 add a tall sprite above the blast.
     */
    public void spawnExplosion(int type, int x, int y, int amount) {
        if (type == 0) {
            for (int i = 0; i < 10; i++) {
                if (i == 0 || codec.nextInt(1000) > 500) {
                    spawnDebris(0, x - 5, y - 5, 0, 20, 0, amount > 0 ? 1 : 0, true);
                }
            }
            spawnDebris(2, x - 14, y - 14, 0, 13, 0, 0, false);
        } else if (type > 0 && type < 5) {
            int pieces = type == 1 ? 20 : 12;

            for (int i = 0; i < pieces; i++) {
                int spriteId = codec.nextInt(1000) > 200 ? 19 : 20;
                int half = spriteId == 19 ? 10 : 5;

                // Area 2 swaps shard sprite 19 for 58.
                if (currentArea == 2 && spriteId == 19) {
                    spriteId = 58;
                }

                // Only the last three shards may switch to the 22 and 23 fragment sprites.
                if (i > pieces - 4 && codec.nextInt(1000) > 600) {
                    spriteId = spriteId == 19 ? 22 : 23;
                }

                spawnDebris(1, x - half, y - half, codec.nextInt(4), spriteId, 0, -1, true);

                int smokeId = codec.nextInt(1000) > 500 ? 14 : (codec.nextInt(1000) > 500 ? 16 : 18);
                // Each smoke sprite is offset by half its size so it is centred on the blast.
                int smokeHalf = smokeId == 14 ? 28 : (smokeId == 16 ? 20 : 10);

                spawnDebris(4, x - smokeHalf, y - smokeHalf, 2 + codec.nextInt(2), smokeId, 0, -2, false);
            }

            // Offset tables hold x, y pairs. Type 3 keeps each pair only when codec.nextInt(1000)
            // is at most 500.
            int[] offsets = type == 1 ? GameData.LARGE_DEBRIS : GameData.SMALL_DEBRIS;
            int length = offsets.length;

            for (int i = 0; i < length; i += 2) {
                if (type != 3 || codec.nextInt(1000) <= 500) {
                    spawnDebris(2, x + offsets[i] + codec.randomSigned(3),
                            y + offsets[i + 1] + codec.randomSigned(3), codec.nextInt(3), 14, 0, 0, false);
                }
            }
        } else if (type == 5) {
            for (int i = 0; i < 10; i++) {
                int spriteId = codec.nextInt(1000) > 200 ? 22 : 23;
                int half = spriteBank[22].width >> 1;
                spawnDebris(1, x - half, y - half, codec.nextInt(4), spriteId, 0, -1, true);
                spawnDebris(0, x - half, y - half, codec.nextInt(4), spriteId, 0, -1, true);
            }
        }

        if (type == 2 || type == 3) {
            spawnDebris(2, x - 30, y - 140, 0, 15, 0, 0, false);
        }
    }

    /**
     * Applies blast damage for types above 1 to the player, floaters, walkers and enemies in
     * range. Then, for any type, it wears down breakable blocks (codes 236-238) around the impact
     * cell. The type doubles as a WEAPONS row for damage. awardScore decides whether kills score;
     * floater fuses blow with it false.
     */
    public void explode(int type, int x, int y, boolean awardScore) {
        if (type > 1) {
            // The blast reaches 1.5 tiles, or 2.5 for type 2: 72 or 120 pixels with 48-pixel
            // tiles.
            int range = GameData.TILE_SIZE + GameData.TILE_SIZE / 2;
            if (type == 2) {
                range = GameData.TILE_SIZE * 2 + GameData.TILE_SIZE / 2;
            }

            int x1 = x - range;
            int x2 = x + range;
            int y1 = y - range;
            int y2 = y + range;

            // tile* hold the player's pixel hitbox here, as left by onTick, so the test is a box
            // overlap.
            if (x1 < tileRight && x2 > tileLeft && y1 < tileBottom && y2 > tileTop) {
                int cx = tileLeft + GameData.TILE_SIZE / 2;
                int damage = explosionDamage(cx, tileTop + GameData.TILE_SIZE / 2, x, y, type, range);

                if (damage != 0) {
                    // Knockback is 8 pixels away from the blast plus a term from the x distance
                    // divided by two thirds of a tile.
                    int push = (x - cx) / (GameData.TILE_SIZE - GameData.TILE_SIZE / 3);
                    if (cx < x) {
                        knockbackX = -8 + push;
                    } else {
                        knockbackX = 8 + push;
                    }
                    hurtPlayer(false, 0, damage);
                }
            }

            for (int i = 0; i < floaterCount; i++) {
                if (floaters[i][0] != 0 && floaters[i][4] > x1 && floaters[i][2] < x2 &&
                        floaters[i][5] > y1 && floaters[i][3] < y2) {
                    floaters[i][13] -= explosionDamage(floaters[i][2] + GameData.TILE_SIZE / 2,
                            floaters[i][3] + GameData.TILE_SIZE / 2, x, y, type, range);

                    if (floaters[i][13] <= 0) {
                        floaters[i][0] = 0;
                        spawnDebris(2, floaters[i][2] - (28 - GameData.TILE_SIZE / 2),
                                floaters[i][3] - (28 - GameData.TILE_SIZE / 2), 0, 14, 0, 0, false);

                        if (awardScore) {
                            addScore(floaters[i][2] + GameData.TILE_SIZE / 2, floaters[i][3], 100);
                        }
                    } else {
                        // A floater that survives is thrown away from the blast the same way the
                        // player is.
                        int fx = floaters[i][2] + GameData.TILE_SIZE / 2;
                        int push = (x - fx) / (GameData.TILE_SIZE - GameData.TILE_SIZE / 3);

                        if (fx < x) {
                            floaters[i][8] = -8 + push;
                        } else {
                            floaters[i][8] = 8 + push;
                        }
                    }
                }
            }

            for (int i = 0; i < walkerCount; i++) {
                if (x1 < walkers[i][2] + 114 && x2 > walkers[i][2] &&
                        y1 < walkers[i][3] + 114 && y2 > walkers[i][3] &&
                        walkers[i][13] > 0 && walkers[i][0] < 3) {
                    int damage = explosionDamage(walkers[i][2] + 57, walkers[i][3] + 57, x, y, type, range);
                    walkers[i][11] -= damage;
                    walkers[i][13] -= damage;

                    if (walkers[i][13] <= 0) {
                        int debrisX = walkers[i][2] + GameData.TILE_SIZE / 2;
                        int debrisY = walkers[i][3] + 114 - GameData.TILE_SIZE / 2;

                        spawnExplosion(2, debrisX, debrisY, 0);
                        spawnExplosion(2, debrisX + GameData.TILE_SIZE, debrisY, 0);
                        spawnExplosion(2, debrisX + GameData.TILE_SIZE * 2, debrisY, 0);

                        enemyCount--;

                        if (walkers[i][1] != -1) {
                            floaters[walkers[i][1]][1] = 1;
                        }

                        if (awardScore) {
                            addScore(walkers[i][2] + 57, walkers[i][3], 1000);
                        }
                    }

                    // A broken shield stuns the walker and drops its load, as a bullet does.
                    if (walkers[i][11] <= 0) {
                        walkers[i][11] = 100;

                        if (walkers[i][1] != -1) {
                            floaters[walkers[i][1]][1] = 1;
                            walkers[i][1] = -1;
                        }

                        walkers[i][0] = WALKER_STUNNED;
                    }
                }
            }

            for (int i = 0; i < spawnedEnemyCount; i++) {
                // Enemies get the blast box and type. The last flag is true when no score should
                // be given.
                enemies[i].hit(x1, x2, y1, y2, type, 1, 0, !awardScore);
            }
        }

        // damage destructible blocks around the impact tile
        int cx = x / GameData.TILE_SIZE;
        // Small blasts (type below 2) test only the first triple of directionOffsets, the centre
        // cell.
        int cy = y / GameData.TILE_SIZE;
        int count = type < 2 ? 1 : directionOffsets.length;

        for (int i = 0; i < count; i += 3) {
            int tx = cx + directionOffsets[i];
            int ty = cy + directionOffsets[i + 1];

            if (tx >= 0 && tx < 150 && ty >= 0 && ty < 20 &&
                    levelMap[ty][tx][2] > 235 && levelMap[ty][tx][2] < 239) {
                // Small blasts take 1 point off a block. Larger ones take the triple's extra
                // damage plus 2 - type. A type-3 hit on block 238 takes 4 - 1 = 3 and leaves 235,
                // below 236, so the block breaks; a type-2 corner hit on 238 takes 2 and leaves
                // 236.
                levelMap[ty][tx][2] -= type < 2 ? 1 : directionOffsets[i + 2] + (2 - type);

                if (levelMap[ty][tx][2] < 236) {
                    // A broken block clears its foreground and object layers and the background of
                    // the cell above, then leaves debris and fragments.
                    levelMap[ty][tx][2] = 0;
                    levelMap[ty][tx][1] = 0;
                    levelMap[ty - 1][tx][0] = 0;

                    int px = tx * GameData.TILE_SIZE - (28 - GameData.TILE_SIZE / 2);
                    int py = ty * GameData.TILE_SIZE - (28 - GameData.TILE_SIZE / 2);

                    spawnDebris(2, px, py, 0, 14, 0, 0, false);
                    spawnExplosion(5, px, py, 0);
                }
            }
        }
    }

    /**
     * Damage at a distance: the weapon's damage (column 6) drops by 80 for weapon 2, or 60
     * otherwise, for each half-tile ring from one tile up to range that the point lies outside.
     * For example, with 48-pixel tiles, range 120 and distance 80, rings 48 and 72 are passed and
     * ring 96 stops the loop, so damage falls by 160. Never below 0.
     */
    public int explosionDamage(int x1, int y1, int x2, int y2, int weapon, int range) {
        int dx = x1 - x2;
        int dy = y1 - y2;
        int d2 = dx * dx + dy * dy;
        int dmg = GameData.WEAPONS[weapon][6];

        // damage drops for every half tile of distance
        for (int r = GameData.TILE_SIZE; r <= range; r += GameData.TILE_SIZE / 2) {
            if (d2 < r * r) {
                break;
            }
            if (weapon == 2) {
                dmg -= 80;
            } else {
                dmg -= 60;
            }
        }

        if (dmg > 0) {
            return dmg;
        }
        return 0;
    }

    /**
     * Starts a particle in the first free slot; when all 100 are busy nothing is spawned. delay
     * holds it back for that many ticks. Sprite ids from 200 come from tileBank, 100-199 from
     * effectBank and below 100 from spriteBank. dir -1 picks a random flip, -2 no flip, and 0 or 1
     * a fixed flip that also sets the drift direction.
     */
    public void spawnDebris(int kind, int x, int y, int delay, int spriteId, int speedX, int dir, boolean randomFrame) {
        int idx = 0;
        while (idx < debris.length) {
            if (debris[idx][0] != 0) {
                idx++;
            } else {
                debris[idx][0] = 1 + delay;
                debris[idx][1] = kind;
                debris[idx][2] = speedX;
                debris[idx][3] = 0;
                debris[idx][4] = x;
                debris[idx][5] = y;

                if (spriteId > 199) {
                    debrisSprites[idx] = tileBank[spriteId - 200];
                } else if (spriteId > 99) {
                    debrisSprites[idx] = effectBank[spriteId - 100];
                } else {
                    debrisSprites[idx] = spriteBank[spriteId];
                }

                if (randomFrame) {
                    debris[idx][7] = codec.nextInt(debrisSprites[idx].lastFrame());
                } else {
                    debris[idx][7] = 0;
                }

                int sign = codec.randomSigned(10) > 0 ? -1 : 1;

                if (dir == -1) {
                    debris[idx][8] = sign > 0 ? 0 : 1;
                } else if (dir == -2) {
                    debris[idx][8] = 0;
                } else {
                    sign = dir == 0 ? 1 : -1;
                    debris[idx][8] = dir;
                }

                switch (kind) {
                    case 0:
                    case 3:
                        // Kinds 0 and 3 drift 2 to 6 pixels per tick and start 0 to 2 steps into
                        // LIGHT_FALL. Kinds 1 and 4 drift 2 to 11 and start up to 6 steps into
                        // HEAVY_FALL.
                        debris[idx][2] = sign * (codec.nextInt(5000) / 1000 + 2);
                        debris[idx][3] = codec.nextInt(2999) / 1000;
                        break;
                    case 1:
                    case 4:
                        debris[idx][2] = sign * (codec.nextInt(10000) / 1000 + 2);
                        debris[idx][3] = codec.nextInt(6999) / 1000;
                        break;
                    case 5:
                        // Kind 5 flies straight to the HUD: the y step comes from
                        // pendingDebrisSpeed, the frame is the pickup variant passed as dir, it
                        // starts with no delay, and the delay argument becomes its lifetime in
                        // steps.
                        debris[idx][3] = pendingDebrisSpeed;
                        debris[idx][8] = 0;
                        debris[idx][7] = dir;
                        debris[idx][0] = 1;
                        debris[idx][6] = delay;
                        break;
                    default:
                        break;
                }

                if (idx + 1 > debrisCount) {
                    debrisCount = idx + 1;
                }
                break;
            }
        }
    }

    // a collected pickup flies from its tile toward its counter on the HUD
    private void collectPickup(int tileX, int tileY) {
        // The cell above the pickup holds variant * 32 + bob phase, so >> 5 gives the variant.
        int variant = levelMap[tileY - 1][tileX][2] >> 5;
        int variantBase = variant << 5;
        int spriteId;
        int destX;
        int destY;

        // The flight goes to the pickup counter for 203, the score for 209, and the weapon icon
        // for the others.
        if (levelMap[tileY][tileX][2] == 203) {
            spriteId = 28;
            destX = pickupIconX + GameData.TILE_UNIT / 2;
            destY = this.pickupIconY;
        } else if (levelMap[tileY][tileX][2] == 209) {
            int scoreWidth = codec.measureTextWidth(fonts[0], stringBuffer, 0, false);
            spriteId = 30;
            destX = screenWidth - scoreWidth;
            destY = 20;
        } else {
            spriteId = 29;
            destX = 332 + GameData.TILE_SIZE / 2;
            destY = 42 + GameData.TILE_SIZE / 2;
        }

        // The flight starts from the pickup's current screen position, bob included.
        int startX = tileX * GameData.TILE_SIZE - viewLeft;
        int startY = tileY * GameData.TILE_SIZE + GameData.ARC_TABLE_A[levelMap[tileY - 1][tileX][2] - variantBase] - viewTop;
        int stepX = GameData.TILE_SIZE / 2;
        int stepY = GameData.TILE_SIZE / 2;
        int distX = startX + GameData.TILE_SIZE / 2 - destX;
        int distY = startY + GameData.TILE_SIZE / 2 - destY;

        if (distY > 0) {
            stepY *= -1;
        }

        int absY = distY;
        if (absY < 0) {
            absY *= -1;
        }

        int absX = distX;
        if (absX < 0) {
            absX *= -1;
        }

        // Steps half a tile per tick along the longer axis and scales the other axis to arrive
        // together. With 48-pixel tiles, distX -240 and distY 100 give ten steps of +24 in x and
        // -10 in y.
        int steps;
        if (absY > absX) {
            if (stepY < 0) {
                stepY *= -1;
            }
            int count = distY / stepY;
            if (count != 0) {
                if (count < 0) {
                    count *= -1;
                } else {
                    stepY *= -1;
                }
                stepX = distX / count * -1;
            }
            steps = count;
        } else {
            if (stepX < 0) {
                stepX *= -1;
            }
            int count = distX / stepX;
            if (count != 0) {
                if (count < 0) {
                    count *= -1;
                } else {
                    stepX *= -1;
                }
                stepY = distY / count * -1;
            }
            steps = count;
        }

        pendingDebrisSpeed = stepY;
        spawnDebris(5, startX, startY, steps, 200 + spriteId, stepX, variant, false);
        // The pickup and its phase cell leave the map at once; the flying sprite is only an
        // effect.
        levelMap[tileY][tileX][2] = 0;
        levelMap[tileY - 1][tileX][2] = 0;
    }

    /**
     * Advances every particle. Active ones animate (except kind 5) and drift. Falling kinds follow
     * their fall table, then drop 20 pixels per tick until below the map. Kind 5 moves linearly
     * for its lifetime. Kinds 2, 3 and 4 end when their animation wraps to frame 0. Delayed slots
     * count down, and debrisCount shrinks to one past the last busy slot.
     */
    private void updateDebris() {
        int count = 0;
        for (int i = 0; i < debrisCount; i++) {
            if (debris[i][0] == 1) {
                if (debris[i][1] != 5) {
                    debris[i][7] = debrisSprites[i].nextFrame(debris[i][7], 1);
                }

                debris[i][4] += debris[i][2];

                switch (debris[i][1]) {
                    case 0:
                    case 3:
                        if (debris[i][3] < GameData.LIGHT_FALL.length) {
                            debris[i][5] += GameData.LIGHT_FALL[debris[i][3]++];
                        } else {
                            debris[i][5] += 20;
                            if (debris[i][5] > GameData.MAP_HEIGHT) {
                                debris[i][0] = 0;
                            }
                        }
                        break;
                    case 1:
                    case 4:
                        if (debris[i][3] < GameData.HEAVY_FALL.length) {
                            debris[i][5] += GameData.HEAVY_FALL[debris[i][3]++];
                        } else {
                            debris[i][5] += 20;
                            if (debris[i][5] > GameData.MAP_HEIGHT) {
                                debris[i][0] = 0;
                            }
                        }
                        break;
                    case 5:
                        debris[i][5] += debris[i][3];
                        if (debris[i][6]-- == 0) {
                            debris[i][0] = 0;
                        }
                        break;
                    default:
                        break;
                }

                if ((debris[i][1] == 2 || debris[i][1] == 3 || debris[i][1] == 4) && debris[i][7] == 0) {
                    debris[i][0] = 0;
                }

                count = i + 1;
            } else if (debris[i][0] > 1) {
                debris[i][0]--;
                count = i + 1;
            }
        }
        debrisCount = count;
    }

    /**
     * Moves each platform and checks whether the player rides it. A platform cruises 8 pixels per
     * tick until it lands exactly on the bound in its direction, then eases through EASE_STEPS. At
     * the table's midpoint it reverses, then it speeds up through the second half back to
     * cruising. Riding is tested only while falling or standing, and only outside the middle of a
     * jump (steps 2-6).
     */
    private void updatePlatforms() {
        onMovingPlatform = false;

        for (int i = 0; i < movingPlatformCount; i++) {
            int step;

            if (movingPlatforms[i][6] != -1) {
                if (movingPlatforms[i][6] == GameData.EASE_STEPS.length / 2) {
                    movingPlatforms[i][3] *= -1;
                    movingPlatforms[i][6]++;
                }

                step = GameData.EASE_STEPS[movingPlatforms[i][6]] * movingPlatforms[i][3];

                if (++movingPlatforms[i][6] == GameData.EASE_STEPS.length) {
                    movingPlatforms[i][6] = -1;
                }
            } else {
                step = 8 * movingPlatforms[i][3];
                if (movingPlatforms[i][1 + movingPlatforms[i][0]] ==
                        movingPlatforms[i][movingPlatforms[i][3] > 0 ? 5 : 4]) {
                    movingPlatforms[i][6] = 0;
                }
            }

            // Column 1 + axis is x for horizontal platforms and y for vertical ones.
            movingPlatforms[i][1 + movingPlatforms[i][0]] += step;

            if (deltaY >= 0 && (jumping && curveStep < 2 || !jumping || curveStep >= 7)) {
                tileLeft = worldX + 16;
                tileRight = worldX + 62;
                tileBottom = worldY + GameData.BAR_HEIGHT;

                // The player's pixel box must overlap the platform's two-tile width.
                if (tileLeft <= movingPlatforms[i][1] + GameData.TILE_SIZE * 2 &&
                        tileRight >= movingPlatforms[i][1]) {
                    if (movingPlatforms[i][0] == 0) {
                        // Feet within half a tile below a horizontal platform's top snap onto it.
                        // Unless a map floor is also under the feet, the platform's step becomes
                        // the player's push.
                        if (tileBottom >= movingPlatforms[i][2] &&
                                tileBottom <= movingPlatforms[i][2] + GameData.HALF_TILE) {
                            if (!jumping || curveStep >= 2) {
                                onGround = true;
                                jumping = false;
                            }

                            worldY = movingPlatforms[i][2] - GameData.BAR_HEIGHT;

                            if (!onSolidTile) {
                                if (!onMovingPlatform && playerState == 3) {
                                    setPlayerState(8);
                                } else if (!onMovingPlatform && playerState == 3) {
                                    setPlayerState(0);
                                }

                                pushX = step;
                                deltaX = step;
                                movingX = true;
                                pushed = true;
                                onMovingPlatform = true;
                            }
                        }
                    } else if (tileBottom >= movingPlatforms[i][2] &&
                            tileBottom <= movingPlatforms[i][2] + GameData.HALF_TILE - step &&
                            (!onSolidTile || step <= 0)) {
                        if (!jumping || curveStep >= 2) {
                            onGround = true;
                            jumping = false;
                        }

                        worldY = movingPlatforms[i][2] - GameData.BAR_HEIGHT;

                        // A rising platform that would push the head into a solid cell leaves the
                        // player just under that cell and stops checking further platforms this
                        // tick.
                        if (movingPlatforms[i][3] < 0) {
                            tileTop = worldY / GameData.TILE_SIZE;
                            if (tileTop >= 0 &&
                                    (levelMap[tileTop][tileLeft / GameData.TILE_SIZE][2] > 231 ||
                                            levelMap[tileTop][tileRight / GameData.TILE_SIZE][2] > 231)) {
                                worldY = tileTop * GameData.TILE_SIZE + GameData.TILE_SIZE;
                                jumping = false;
                                curveStep = 0;
                                return;
                            }
                        }

                        onMovingPlatform = true;
                        // deltaY is corrected by the snap distance so the camera in onTick follows
                        // the real movement.
                        deltaY -= tileBottom - movingPlatforms[i][2];

                        if (onMovingPlatform && playerState == 3 && (!jumping || curveStep >= 2)) {
                            setPlayerState(8);
                        } else if (!onMovingPlatform && playerState == 3) {
                            setPlayerState(0);
                        }
                    }
                }
            }
        }
    }

    /**
     * Builds a fresh level from the loaded map in one scan of all cells. It registers animated
     * sprites, converts fan cells and finds the spawn, exit and pickups. It creates platforms,
     * traps, walkers, enemies and boss path points from their layer-2 markers and clears those
     * markers. A restored game keeps its saved tables and skips all of this.
     */
    private void loadLevelObjects(boolean restoreState) {
        if (!restoreState) {
            animatedEntryCount = 0;
            spawnedEnemyCount = 0;
            movingPlatformCount = 0;
            spikeCount = 0;
            walkerCount = 0;
            enemyCount = 0;
            turretCount = 0;
            pickupCount = 4;
            levelFinished = false;
            // tileBank entries 0 and 11 are always animated; 11 is the fan sprite shown while
            // inside a fan.
            levelObjectTypes[animatedEntryCount++] = 0;
            levelObjectTypes[animatedEntryCount++] = 11;
            int arcPhase = 0;

            for (int row = 0; row < 20; row++) {
                for (int col = 0; col < 150; col++) {
                    // Object sprites come from layer 0, or layer 1 when layer 0 has none. Codes
                    // 151-160 map to areaBank[code - 151 + 4] (bank 1) and codes from 161 to
                    // tileBank[code - 161] (bank 0), the same as in drawGame.
                    int objectType = levelMap[row][col][0] - 151;
                    int bank = 0;

                    if (objectType < 0) {
                        objectType = levelMap[row][col][1] - 151;
                    }
                    if (objectType >= 0) {
                        if (objectType < 10) {
                            objectType += 4;
                            bank = 1;
                        } else {
                            objectType -= 10;
                        }
                    }

                    // A fan (tileBank 10) moves its code to layer 1, marks layer 2 with 10, and
                    // fills layer 0 with 65535. That routes background drawing into the fan
                    // branch.
                    if (objectType == 10) {
                        levelMap[row][col][2] = 10;
                        levelMap[row][col][1] = levelMap[row][col][0];
                        levelMap[row][col][0] = 65535;
                    }

                    if (levelMap[row][col][2] == 199 || levelMap[row][col][2] == 200) {
                        spawnColumn = col;
                        spawnRow = row;
                        // Marker 199 starts the player facing 1, and 200 facing 0.
                        spawnFacing = levelMap[row][col][2] == 199 ? 1 : 0;
                        levelMap[row][col][2] = 0;
                    } else {
                        if (levelMap[row][col][2] >= 203 && levelMap[row][col][2] <= 209) {
                            int variant;

                            // 203 and 209 get a random variant (0-1 and 0-3); 204-208 use their
                            // own offset. The bob phase advances per pickup, so neighbours bob out
                            // of step.
                            if (levelMap[row][col][2] == 203) {
                                variant = codec.nextInt(2);
                            } else if (levelMap[row][col][2] == 209) {
                                variant = codec.nextInt(4);
                            } else {
                                variant = levelMap[row][col][2] - 204;
                            }

                            levelMap[row - 1][col][2] = variant * 32 + arcPhase++;
                            levelMap[row - 2][col][2] = -1;

                            if (arcPhase == GameData.ARC_TABLE_A.length) {
                                arcPhase = 0;
                            }
                        } else {
                            // Hazard markers 197 and 198 get foreground sprites 164 and 165, which
                            // are tileBank 3 and 4, and register those for animation.
                            if (levelMap[row][col][2] == 197) {
                                levelMap[row][col][1] = 164;
                                objectType = 3;
                            }

                            if (levelMap[row][col][2] == 198) {
                                levelMap[row][col][1] = 165;
                                objectType = 4;
                            }

                            if (levelMap[row][col][2] == 202) {
                                exitLeft = col * GameData.TILE_SIZE - GameData.TILE_SIZE;
                                exitTop = row * GameData.TILE_SIZE - GameData.TILE_SIZE;
                                exitRight = exitLeft + GameData.TILE_SIZE * 3;
                                exitBottom = exitTop + GameData.TILE_SIZE * 3;
                            }

                            // tileBank 5 (the trampoline) is drawn with explicit frames and is
                            // never registered. In area 2, entries 5 and 6 are skipped as well,
                            // because updateAnimations sets areaBank 5 and 6 to the electric frame
                            // instead.
                            if (objectType >= 0 && (objectType != 5 || bank != 0) && (currentArea != 2 || objectType != 5 && objectType != 6)) {
                                int found = 0;

                                // A linear search keeps each (bank, index) pair listed once.
                                for (int j = 0; j < animatedEntryCount; j += 2) {
                                    if (levelObjectTypes[j] == bank && levelObjectTypes[j + 1] == objectType) {
                                        found = 1;
                                        break;
                                    }
                                }

                                if (found == 0) {
                                    levelObjectTypes[animatedEntryCount++] = bank;
                                    levelObjectTypes[animatedEntryCount++] = objectType;
                                }
                            }

                            if (levelMap[row][col][2] >= 183 && levelMap[row][col][2] <= 186) {
                                // 183 and 184 are horizontal, 185 and 186 vertical. 184 and 186
                                // search forward for end marker 187, the others backward.
                                movingPlatforms[movingPlatformCount][0] = levelMap[row][col][2] < 185 ? 0 : 1;

                                int dirFlag = levelMap[row][col][2] != 183 &&
                                        levelMap[row][col][2] != 185 ? 1 : 0;

                                int end = findTile(col, row, movingPlatforms[movingPlatformCount][0], dirFlag, 187);
                                int start = movingPlatforms[movingPlatformCount][0] == 0 ? col : row;

                                int position;
                                // Both branches start the platform at its own cell with the
                                // direction facing away from the marker. The ease index starts at
                                // the midpoint, so the first update reverses it toward the marker.
                                if (end > start) {
                                    movingPlatforms[movingPlatformCount][3] = -1;
                                    movingPlatforms[movingPlatformCount][4] = (start + 1) * GameData.TILE_SIZE;
                                    movingPlatforms[movingPlatformCount][5] = end * GameData.TILE_SIZE;
                                    position = movingPlatforms[movingPlatformCount][4] - GameData.TILE_SIZE;
                                } else {
                                    movingPlatforms[movingPlatformCount][3] = 1;
                                    movingPlatforms[movingPlatformCount][4] = (end + 1) * GameData.TILE_SIZE;
                                    movingPlatforms[movingPlatformCount][5] = start * GameData.TILE_SIZE;
                                    position = movingPlatforms[movingPlatformCount][5] + GameData.TILE_SIZE;
                                }

                                if (movingPlatforms[movingPlatformCount][0] == 0) {
                                    movingPlatforms[movingPlatformCount][2] = row * GameData.TILE_SIZE;
                                    movingPlatforms[movingPlatformCount][1] = position;
                                    levelMap[row][end][2] = 0;
                                } else {
                                    movingPlatforms[movingPlatformCount][1] = col * GameData.TILE_SIZE;
                                    movingPlatforms[movingPlatformCount][2] = position;
                                    levelMap[end][col][2] = 0;
                                }

                                movingPlatforms[movingPlatformCount][6] = GameData.EASE_STEPS.length / 2;
                                movingPlatformCount++;
                                levelMap[row][col][2] = 0;
                            }

                            // Traps start in mode 2 with their bottom three tiles below the
                            // marker. They run on a rail toward marker 190; 188 searches backward
                            // and 189 forward.
                            if (levelMap[row][col][2] == 188 || levelMap[row][col][2] == 189) {
                                spikeTraps[spikeCount][0] = 2;
                                spikeTraps[spikeCount][1] = -1;
                                spikeTraps[spikeCount][2] = 0;
                                spikeTraps[spikeCount][3] = col * GameData.TILE_SIZE;
                                spikeTraps[spikeCount][4] = row * GameData.TILE_SIZE + GameData.TILE_SIZE * 3;
                                spikeTraps[spikeCount][6] = 1;

                                int dirFlag = levelMap[row][col][2] == 188 ? 0 : 1;
                                int endCol = findTile(col, row, 0, dirFlag, 190);

                                if (dirFlag == 1) {
                                    spikeTraps[spikeCount][7] = spikeTraps[spikeCount][3] + GameData.TILE_SIZE;
                                    spikeTraps[spikeCount][8] = endCol * GameData.TILE_SIZE - GameData.TILE_SIZE;
                                    spikeTraps[spikeCount][5] = 1;
                                } else {
                                    spikeTraps[spikeCount][7] = endCol * GameData.TILE_SIZE + GameData.TILE_SIZE;
                                    spikeTraps[spikeCount][8] = spikeTraps[spikeCount][3] - GameData.TILE_SIZE;
                                    spikeTraps[spikeCount][5] = -1;
                                }

                                // The vertical limit is marker 192 below the rail's end. When only
                                // 191 is found there, the trap becomes a turret that carries
                                // floaters and counts toward turretCount.
                                int endRow = findTile(endCol, row, 1, 1, 192);
                                if (endRow < 0) {
                                    endRow = findTile(endCol, row, 1, 1, 191);
                                    spikeTraps[spikeCount][1] = 1;
                                    turretCount++;
                                }

                                spikeTraps[spikeCount][9] = spikeTraps[spikeCount][4] + GameData.TILE_SIZE;
                                spikeTraps[spikeCount][10] = endRow * GameData.TILE_SIZE;
                                // Both ease indices start just past the midpoint, so the trap sets
                                // off without reversing.
                                spikeTraps[spikeCount][11] = GameData.EASE_STEPS.length / 2 + 1;
                                spikeTraps[spikeCount][12] = GameData.EASE_STEPS.length / 2 + 1;
                                spikeTraps[spikeCount][13] = spikeTraps[spikeCount][3] + GameData.TILE_SIZE;
                                spikeTraps[spikeCount][14] = spikeTraps[spikeCount][4] - GameData.TILE_SIZE * 3;
                                spikeTraps[spikeCount][15] = spikeTraps[spikeCount][4] + GameData.TILE_SIZE;
                                spikeTraps[spikeCount][17] = SPIKE_SHIELD;
                                spikeTraps[spikeCount][18] = SPIKE_HEALTH;
                                spikeCount++;

                                levelMap[row][col][2] = 0;
                                levelMap[row][endCol][2] = 0;
                                levelMap[endRow][endCol][2] = 0;
                            }

                            // Walkers patrol toward marker 195; 193 searches backward and 194
                            // forward. Column 12 keeps the first direction as the side where loads
                            // are dropped, and the arm starts fully raised (192).
                            if (levelMap[row][col][2] == 193 || levelMap[row][col][2] == 194) {
                                walkers[walkerCount][0] = 0;
                                walkers[walkerCount][1] = -1;

                                int dirFlag = levelMap[row][col][2] == 193 ? 0 : 1;
                                int endCol = findTile(col, row, 0, dirFlag, 195);

                                if (dirFlag == 1) {
                                    walkers[walkerCount][2] = col * GameData.TILE_SIZE;
                                    walkers[walkerCount][4] = 1;
                                    walkers[walkerCount][6] = walkers[walkerCount][2] + GameData.TILE_SIZE + 6;
                                    walkers[walkerCount][7] = endCol * GameData.TILE_SIZE - GameData.TILE_SIZE - 114 + 6;
                                    walkers[walkerCount][12] = 1;
                                } else {
                                    walkers[walkerCount][2] = col * GameData.TILE_SIZE - 114;
                                    walkers[walkerCount][4] = -1;
                                    walkers[walkerCount][6] = endCol * GameData.TILE_SIZE + GameData.TILE_SIZE * 2 - 6;
                                    walkers[walkerCount][7] = col * GameData.TILE_SIZE - GameData.TILE_SIZE - 114 + 6;
                                    walkers[walkerCount][12] = -1;
                                }

                                walkers[walkerCount][3] = row * GameData.TILE_SIZE - 114 + GameData.TILE_SIZE;
                                walkers[walkerCount][5] = GameData.WALKER_STEPS.length / 2 + 1;
                                walkers[walkerCount][8] = 192;

                                int armX;
                                if (walkers[walkerCount][4] > 0) {
                                    armX = 108 - walkers[walkerCount][8] / 8;
                                } else {
                                    armX = -30 + walkers[walkerCount][8];
                                }
                                int armY = 92 - walkers[walkerCount][8];

                                walkers[walkerCount][9] = armX;
                                walkers[walkerCount][10] = armY;
                                walkers[walkerCount][11] = WALKER_SHIELD;
                                walkers[walkerCount][13] = WALKER_HEALTH;
                                walkerCount++;
                                enemyCount++;

                                levelMap[row][col][2] = 0;
                                levelMap[row][endCol][2] = 0;
                            }

                            // 221 and 222 spawn enemy types 0 and 1. 226-230 spawn area-specific
                            // types: type = code - 226 + 5 * area + 2, so code 228 in area 1 gives
                            // 9.
                            if (levelMap[row][col][2] == 221) {
                                enemies[spawnedEnemyCount++].spawn(0, col, row);
                                levelMap[row][col][2] = 0;
                            }

                            if (levelMap[row][col][2] == 222) {
                                enemies[spawnedEnemyCount++].spawn(1, col, row);
                                levelMap[row][col][2] = 0;
                            }

                            if (levelMap[row][col][2] >= 226 && levelMap[row][col][2] <= 230) {
                                int enemyType = levelMap[row][col][2] - 226 + 5 * currentArea + 2;
                                enemies[spawnedEnemyCount++].spawn(enemyType, col, row);
                                levelMap[row][col][2] = 0;
                            }

                            // On boss levels, markers 211-220 store path points as column, row
                            // pairs, and lastPathIndex keeps the highest pair offset used.
                            if (levelMap[row][col][2] >= 211 && levelMap[row][col][2] < 221 && isBossLevel) {
                                int point = (levelMap[row][col][2] - 211) * 2;
                                Enemy.pathPoints[point] = col;
                                Enemy.pathPoints[point + 1] = row;

                                if (Enemy.lastPathIndex < point) {
                                    Enemy.lastPathIndex = point;
                                }
                                levelMap[row][col][2] = 0;
                            }
                        }
                    }
                }
            }
        } else {
            System.out.println("here we restore saved state");
        }
    }

    /**
     * Moves each living walker and its arm, picks up resting floaters, drops loads and hurts the
     * player on contact. A patrolling walker eases at both ends. At the turning point, if it
     * carries a load and faces its drop side, it switches to mode 1 and lowers the arm instead of
     * turning. In mode 1, reaching arm height 0 removes the carried floater and resumes patrol.
     */
    private void updateWalkers() {
        for (int i = 0; i < walkerCount; i++) {
            if (walkers[i][13] > 0) {
                if (walkers[i][0] < 3) {
                    if (walkers[i][0] == 0) {
                        if (walkers[i][5] == -1) {
                            walkers[i][2] += 6 * walkers[i][4];
                        } else if (walkers[i][5] == GameData.WALKER_STEPS.length >> 1) {
                            if (walkers[i][1] != -1 && walkers[i][4] == walkers[i][12]) {
                                walkers[i][0] = 1;
                            } else {
                                walkers[i][4] *= -1;
                                walkers[i][5]++;
                            }
                        } else {
                            walkers[i][2] += GameData.WALKER_STEPS[walkers[i][5]] * walkers[i][4];
                            if (++walkers[i][5] == GameData.WALKER_STEPS.length) {
                                walkers[i][5] = -1;
                            }
                        }
                    } else if (walkers[i][8] == 0) {
                        if (walkers[i][1] >= 0) {
                            floaters[walkers[i][1]][0] = 0;
                        }
                        walkers[i][1] = -1;
                        walkers[i][0] = 0;
                    }

                    int armX;
                    int grabLeft;

                    if (walkers[i][4] > 0) {
                        // Cruising past a bound, the walker looks up the ease step whose running
                        // total reaches its current x, so slowing down starts from the matching
                        // point.
                        if (walkers[i][2] >= walkers[i][7] && walkers[i][5] == -1) {
                            int position = walkers[i][7];
                            for (int j = 0; j < GameData.WALKER_STEPS.length >> 1; j++) {
                                position += GameData.WALKER_STEPS[j];
                                if (position >= walkers[i][2]) {
                                    walkers[i][5] = j;
                                    break;
                                }
                            }
                        }
                        armX = 108 - walkers[i][8] / 8;
                        grabLeft = walkers[i][2] + armX;
                    } else {
                        if (walkers[i][2] <= walkers[i][6] && walkers[i][5] == -1) {
                            int position = walkers[i][6];
                            for (int j = 0; j < GameData.WALKER_STEPS.length >> 1; j++) {
                                position -= GameData.WALKER_STEPS[j];
                                if (position <= walkers[i][2]) {
                                    walkers[i][5] = j;
                                    break;
                                }
                            }
                        }
                        armX = -30 + walkers[i][8] / 8;
                        grabLeft = walkers[i][2] - 6 - GameData.TILE_SIZE + walkers[i][8] / 8;
                    }

                    // Arm offset and grab box follow the arm height: height 192 holds them high
                    // above the body, 0 at body level.
                    walkers[i][9] = armX;
                    walkers[i][10] = 92 - walkers[i][8];

                    int grabRight = grabLeft + 12 + GameData.TILE_SIZE;
                    int grabBottom = walkers[i][3] + 114 - walkers[i][8];
                    int grabTop = grabBottom - 44 - GameData.TILE_SIZE;

                    if (walkers[i][1] == -1) {
                        for (int j = 0; j < floaterCount; j++) {
                            // A floater is grabbed only when active, free, not moving sideways,
                            // and fully inside the grab box. Grabbing holds it and resets its fuse
                            // to FLOATER_FUSE.
                            if (floaters[j][0] == 1 && floaters[j][8] == 0 &&
                                    floaters[j][1] != 0 && floaters[j][0] != 0 &&
                                    grabLeft <= floaters[j][2] && grabRight >= floaters[j][4] &&
                                    grabTop <= floaters[j][3] && grabBottom >= floaters[j][5]) {
                                floaters[j][1] = 0;
                                floaters[j][9] = FLOATER_FUSE;
                                walkers[i][1] = j;
                                break;
                            }
                        }
                        if (walkers[i][8] != 0) {
                            walkers[i][8]--;
                        }
                    } else {
                        // A held floater rides in the hand. If it was destroyed or freed, the
                        // walker forgets it.
                        if (floaters[walkers[i][1]][0] != 0 && floaters[walkers[i][1]][1] == 0) {
                            floaters[walkers[i][1]][2] = grabLeft + 6;
                            floaters[walkers[i][1]][3] = grabBottom - (22 + GameData.TILE_SIZE + 2 - 16);
                        } else {
                            walkers[i][1] = -1;
                        }

                        // While patrolling with a load the arm rises back to 192; in mode 1 it
                        // lowers.
                        if (walkers[i][0] == 0 && walkers[i][8] < 192) {
                            walkers[i][8]++;
                        } else if (walkers[i][0] == 1) {
                            walkers[i][8]--;
                        }
                    }

                    // Body contact uses the player's pixel hitbox left by onTick.
                    if (tileLeft < walkers[i][2] + 114 && tileRight > walkers[i][2] &&
                            tileTop < walkers[i][3] + 114 && tileBottom > walkers[i][3]) {
                        hurtPlayer(true, walkers[i][2] + 57, WALKER_DAMAGE);
                    }
                } else if (walkers[i][0]-- == 3) {
                    walkers[i][0] = 0;
                }
            }
        }
    }

    /**
     * Moves each living, unstunned trap along x (modes 0 and 2) and y (modes 1 and 2), with the
     * same cruise-and-ease pattern as platforms, and hurts the player on contact. A turret
     * reaching its bottom turnaround alternately spawns a floater to carry and releases the one it
     * holds. At its top turnaround it switches to horizontal travel. Stunned traps count down and
     * then restore the mode saved in column 16.
     */
    private void updateSpikeTraps() {
        for (int i = 0; i < spikeCount; i++) {
            if (spikeTraps[i][18] > 0) {
                if (spikeTraps[i][0] < 3) {
                    int stepX = 0;

                    // A carried floater that was destroyed or freed is no longer tracked.
                    if (spikeTraps[i][2] == 1 && (floaters[spikeTraps[i][16]][0] == 0 || floaters[spikeTraps[i][16]][1] != 0)) {
                        spikeTraps[i][2] = 0;
                    }

                    if (spikeTraps[i][0] == 0 || spikeTraps[i][0] == 2) {
                        if (spikeTraps[i][11] != -1) {
                            if (spikeTraps[i][11] == GameData.EASE_STEPS.length / 2) {
                                // At the horizontal turnaround a turret switches to vertical
                                // travel. A plain trap keeps both axes but, half the time, gets a
                                // random delay up to four tiles' worth of ticks.
                                if (spikeTraps[i][1] != -1) {
                                    spikeTraps[i][0] = 1;
                                } else {
                                    if (codec.nextInt(1000) < 500) {
                                        spikeTraps[i][2] = codec.nextInt(GameData.TILE_SIZE * 4);
                                    }
                                    spikeTraps[i][0] = 2;
                                }
                                spikeTraps[i][5] *= -1;
                                spikeTraps[i][11]++;
                            } else {
                                stepX = GameData.EASE_STEPS[spikeTraps[i][11]] * spikeTraps[i][5];
                                if (++spikeTraps[i][11] == GameData.EASE_STEPS.length) {
                                    spikeTraps[i][11] = -1;
                                }
                            }
                        } else {
                            stepX = 8 * spikeTraps[i][5];
                            if (spikeTraps[i][3] == spikeTraps[i][spikeTraps[i][5] > 0 ? 8 : 7]) {
                                spikeTraps[i][11] = 0;
                            }
                        }

                        spikeTraps[i][3] += stepX;
                        spikeTraps[i][13] = spikeTraps[i][3] + GameData.TILE_SIZE;

                        // A carried floater moves with the trap, and its x velocity is set to the
                        // step. A plain trap counts its delay down and then drops to
                        // horizontal-only mode until the next turnaround.
                        if (spikeTraps[i][2] == 1 && spikeTraps[i][1] == 1) {
                            floaters[spikeTraps[i][16]][2] += stepX;
                            floaters[spikeTraps[i][16]][8] = stepX;
                        } else if (spikeTraps[i][1] == -1 && spikeTraps[i][2] != 0) {
                            spikeTraps[i][2]--;
                            if (spikeTraps[i][2] == 0) {
                                spikeTraps[i][0] = 0;
                            }
                        }
                    }

                    int stepY = 0;

                    if (spikeTraps[i][0] == 1 || spikeTraps[i][0] == 2) {
                        if (spikeTraps[i][12] != -1) {
                            if (spikeTraps[i][12] == GameData.EASE_STEPS.length / 2) {
                                if (spikeTraps[i][1] != -1) {
                                    // Only the lower turnaround toggles the grab state, because
                                    // column 6 is still the old direction here. If no floater slot
                                    // is free the turret just carries nothing.
                                    if (spikeTraps[i][6] > 0) {
                                        spikeTraps[i][1] = spikeTraps[i][1] == 0 ? 1 : 0;
                                        spikeTraps[i][0] = 2;

                                        if (spikeTraps[i][1] == 1) {
                                            int floater = spawnFloater(0, spikeTraps[i][3], spikeTraps[i][4], 26);
                                            if (floater != -1) {
                                                spikeTraps[i][16] = floater;
                                                spikeTraps[i][2] = 1;
                                            }
                                        } else {
                                            floaters[spikeTraps[i][16]][1] = 1;
                                            spikeTraps[i][2] = 0;
                                        }
                                    } else {
                                        spikeTraps[i][0] = 0;
                                    }
                                }
                                spikeTraps[i][6] *= -1;
                                spikeTraps[i][12]++;
                            } else {
                                stepY = GameData.EASE_STEPS[spikeTraps[i][12]] * spikeTraps[i][6];
                                if (++spikeTraps[i][12] == GameData.EASE_STEPS.length) {
                                    spikeTraps[i][12] = -1;
                                }
                            }
                        } else {
                            stepY = 8 * spikeTraps[i][6];
                            if (spikeTraps[i][4] == spikeTraps[i][spikeTraps[i][6] > 0 ? 10 : 9]) {
                                spikeTraps[i][12] = 0;
                            }
                        }

                        spikeTraps[i][4] += stepY;
                        spikeTraps[i][15] = spikeTraps[i][4];

                        if (spikeTraps[i][2] == 1 && spikeTraps[i][1] == 1) {
                            floaters[spikeTraps[i][16]][3] += stepY;
                        }
                    }

                    // Contact uses the player's pixel hitbox.
                    if (spikeTraps[i][3] < tileRight && spikeTraps[i][13] > tileLeft &&
                            spikeTraps[i][14] < tileBottom && spikeTraps[i][15] > tileTop) {
                        hurtPlayer(true, spikeTraps[i][3] + GameData.TILE_SIZE / 2, SPIKE_DAMAGE);
                    }
                } else if (spikeTraps[i][0]-- == 3) {
                    spikeTraps[i][0] = spikeTraps[i][16];
                }
            }
        }
    }

    /**
     * Claims the first free floater slot and fills it for kind 0 with fuse FLOATER_FUSE plus
     * codec.nextInt(50). It returns the slot, or -1 when all 20 are in use.
     */
    private int spawnFloater(int kind, int x, int y, int spriteId) {
        int slot = 0;
        while (slot < floaters.length) {
            if (floaters[slot][0] != 0) {
                slot++;
            } else {
                floaters[slot][0] = 1;
                switch (kind) {
                    case 0:
                        floaters[slot][1] = 0;
                        floaters[slot][2] = x;
                        floaters[slot][3] = y;
                        floaters[slot][4] = x + GameData.TILE_SIZE;
                        floaters[slot][5] = y + GameData.TILE_SIZE;
                        floaters[slot][6] = -1;
                        floaters[slot][7] = spriteId;
                        floaters[slot][8] = 0;
                        floaters[slot][9] = FLOATER_FUSE + codec.nextInt(50);
                        floaters[slot][12] = 0;
                        floaters[slot][13] = FLOATER_HEALTH;
                        break;
                    default:
                        break;
                }
                if (slot + 1 > floaterCount) {
                    floaterCount = slot + 1;
                }
                break;
            }
        }
        if (slot == floaters.length) {
            return -1;
        }
        return slot;
    }

    /**
     * Moves every active free floater: a sideways slide with friction, a fall along FALL_CURVE,
     * wall bounces and landing. While resting it may ride a conveyor, shake when its fuse is low
     * and blow up when the fuse runs out. Held floaters skip the physics, and every active one
     * hurts the player on contact. floaterCount shrinks to one past the last active slot.
     */
    private void updateFloaters() {
        int count = 0;

        for (int i = 0; i < floaterCount; i++) {
            if (floaters[i][0] == 1) {
                if (floaters[i][1] != 0) {
                    // A shaking floater returns to its rest position before moving, so the random
                    // shake never adds up.
                    if (floaters[i][1] == 2) {
                        floaters[i][2] = floaters[i][10];
                        floaters[i][3] = floaters[i][11];
                    }

                    if (floaters[i][8] != 0) {
                        floaters[i][2] += floaters[i][8];
                        // Friction takes one pixel off the x speed every fourth tick.
                        if (floaters[i][12]-- <= 0) {
                            floaters[i][12] = 3;
                            if (floaters[i][8] > 0) {
                                floaters[i][8]--;
                            } else {
                                floaters[i][8]++;
                            }
                        }
                    }

                    int previousStep = floaters[i][6];
                    // A resting floater restarts its fall curve every tick. previousStep remembers
                    // it was resting, so no dust is raised when it lands back in place.
                    if (floaters[i][6] == -1) {
                        floaters[i][6] = 0;
                    }

                    if (floaters[i][6] != GameData.FALL_CURVE.length) {
                        floaters[i][3] += GameData.FALL_CURVE[floaters[i][6]];
                        floaters[i][6]++;
                    } else {
                        floaters[i][3] += GameData.HALF_TILE;
                    }

                    int leftCol = floaters[i][2] / GameData.TILE_SIZE;
                    int rightCol = (floaters[i][2] + GameData.TILE_SIZE - 1) / GameData.TILE_SIZE;
                    int belowRow = (floaters[i][3] + GameData.TILE_SIZE) / GameData.TILE_SIZE;

                    // A floater that leaves the map below or to the sides blows up as an effect
                    // only, with no damage.
                    if (belowRow > 20 || rightCol < 0 || leftCol > 150) {
                        floaters[i][0] = 0;
                        spawnExplosion(3, floaters[i][2] + GameData.TILE_SIZE / 2, floaters[i][3] + GameData.TILE_SIZE / 2, 0);
                        continue;
                    }

                    if (leftCol < 0) {
                        leftCol = 0;
                    }
                    if (rightCol >= 150) {
                        rightCol = 149;
                    }
                    if (belowRow >= 20) {
                        belowRow = 19;
                    }

                    // A wall in the row above the landing row reverses the slide and puts the
                    // floater just beside the wall.
                    if (floaters[i][8] != 0) {
                        if (floaters[i][8] > 0 && levelMap[belowRow - 1][rightCol][2] > 231) {
                            floaters[i][2] = rightCol * GameData.TILE_SIZE - GameData.TILE_SIZE - 1;
                            floaters[i][8] *= -1;
                        } else if (floaters[i][8] < 0 && levelMap[belowRow - 1][leftCol][2] > 231) {
                            floaters[i][8] *= -1;
                            floaters[i][2] = leftCol * GameData.TILE_SIZE + GameData.TILE_SIZE + 1;
                        }
                    }

                    int leftTile = levelMap[belowRow][leftCol][2];
                    int rightTile = levelMap[belowRow][rightCol][2];

                    // Landing needs a code above 230 under either edge. The floater sits on top of
                    // that row and its curve resets.
                    if (leftTile > 230 || rightTile > 230) {
                        if (previousStep != -1) {
                            spawnDebris(2, floaters[i][2] - spriteBank[21].width,
                                    floaters[i][3] + GameData.TILE_SIZE - spriteBank[21].height, 0, 21, 0, 1, false);
                            spawnDebris(2, floaters[i][2] + GameData.TILE_SIZE,
                                    floaters[i][3] + GameData.TILE_SIZE - spriteBank[21].height, 0, 21, 0, 0, false);
                        }

                        floaters[i][3] = (belowRow - 1) * GameData.TILE_SIZE;
                        floaters[i][6] = -1;

                        // A conveyor moves it 4 pixels and cancels its slide. The fuse does not
                        // run on conveyors.
                        if (leftTile == 233 || rightTile == 233) {
                            floaters[i][2] -= 4;
                            floaters[i][8] = 0;
                        } else if (leftTile == 234 || rightTile == 234) {
                            floaters[i][2] += 4;
                            floaters[i][8] = 0;
                        } else {
                            // Below 100 ticks a free floater starts shaking. A fuse raised again
                            // by a walker grab stops the shaking and restores the rest position.
                            if (floaters[i][9] < 100 && floaters[i][1] == 1) {
                                floaters[i][1] = 2;
                            } else if (floaters[i][9] > 100 && floaters[i][1] == 2) {
                                floaters[i][1] = 1;
                                floaters[i][2] = floaters[i][10];
                                floaters[i][3] = floaters[i][11];
                            }

                            // When the fuse runs out the floater explodes for real (type 3 damage,
                            // no score) and shows the blast.
                            if (floaters[i][9]-- == 0) {
                                floaters[i][0] = 0;
                                int centerX = floaters[i][2] + GameData.TILE_SIZE / 2;
                                int centerY = floaters[i][3] + GameData.TILE_SIZE / 2;
                                explode(3, centerX, centerY, false);
                                spawnExplosion(3, centerX, centerY, 0);
                                continue;
                            }

                            if (floaters[i][1] == 2) {
                                floaters[i][10] = floaters[i][2];
                                floaters[i][11] = floaters[i][3];
                                floaters[i][2] = floaters[i][10] + codec.randomSigned(2);
                                floaters[i][3] = floaters[i][11] + codec.randomSigned(2);
                            }
                        }
                    }
                }

                floaters[i][4] = floaters[i][2] + GameData.TILE_SIZE;
                floaters[i][5] = floaters[i][3] + GameData.TILE_SIZE;

                if (invulnerableTimer == 0 && playerState != 11 && floaters[i][2] < tileRight &&
                        floaters[i][4] > tileLeft && floaters[i][3] < tileBottom && floaters[i][5] > tileTop) {
                    hurtPlayer(true, floaters[i][2] + GameData.TILE_SIZE / 2, FLOATER_DAMAGE);
                }

                count = i + 1;
            }
        }

        floaterCount = count;
    }

    /**
     * Finds the nearest cell with layer-2 code tile along row y (axis 0) or column x (axis 1). It
     * searches toward higher indices when forward is 1 and lower when 0, and returns that absolute
     * index or -1. For example, from column 10 going backward with the marker at column 6, step
     * becomes -4 and 6 is returned.
     */
    private int findTile(int x, int y, int axis, int forward, int tile) {
        int limit = axis == 0 ? 150 : 20;
        int step = 1;
        int found = 0;

        for (; step < limit; step++) {
            if (axis == 0) {
                int before = x - step;
                int after = x + step;

                if (after < limit && forward == 1 && levelMap[y][after][2] == tile) {
                    found = 1;
                    break;
                }

                if (before >= 0 && forward == 0 && levelMap[y][before][2] == tile) {
                    step *= -1;
                    found = 1;
                    break;
                }
            } else {
                int before = y - step;
                int after = y + step;

                if (after < limit && forward == 1 && levelMap[after][x][2] == tile) {
                    found = 1;
                    break;
                }

                if (before >= 0 && forward == 0 && levelMap[before][x][2] == tile) {
                    step *= -1;
                    found = 1;
                    break;
                }
            }
        }

        if (found != 0) {
            return (axis == 0 ? x : y) + step;
        }
        return -1;
    }

    /**
     * Horizontal camera. When the player is not walking, or is being pushed, the screen position
     * drifts 20 pixels per tick toward the side that shows more of the map ahead. It is pulled
     * back inside the margins, pinned at the map's ends, and otherwise the parallax strip scrolls
     * by half the distance moved.
     */
    private void updateCamera() {
        if (!movingX || pushed) {
            if (facing == 0 && playerScreenX > GameData.SIDE_MARGIN_TOTAL &&
                    worldX < GameData.MAP_WIDTH - playWidth) {
                playerScreenX -= 20;
                // prevWorldX shifts with the screen position, so the parallax follows the view's
                // movement rather than the player's.
                prevWorldX -= 20;
            } else if (facing == 1 && playerScreenX < playWidth && worldX > GameData.SIDE_MARGIN_TOTAL) {
                playerScreenX += 20;
                prevWorldX += 20;
            }
        }

        if ((facing == 0 || pushed) && playerScreenX < GameData.SIDE_MARGIN_TOTAL) {
            playerScreenX += 20;
            if (playerScreenX > GameData.SIDE_MARGIN_TOTAL) {
                playerScreenX = GameData.SIDE_MARGIN_TOTAL;
            }
        } else if ((facing == 1 || pushed) && playerScreenX > playWidth) {
            playerScreenX -= 20;
            if (playerScreenX < playWidth) {
                playerScreenX = playWidth;
            }
        }

        // Near the map's left end the view stays at 0 and near the right end at the last
        // screenful. In both cases the parallax stops.
        if (worldX < screenWidth && worldX - playerScreenX <= 0) {
            playerScreenX = worldX;
        } else if (worldX > GameData.MAP_WIDTH - screenWidth &&
                worldX - playerScreenX >= GameData.MAP_WIDTH - screenWidth) {
            playerScreenX = screenWidth - (GameData.MAP_WIDTH - worldX);
        } else {
            // Subtraction binds before >> 1: half the x distance moved this tick.
            backgroundOffset -= worldX - prevWorldX >> 1;
        }

        if (super.areaBank[3] != null) {
            // The strip offset wraps back into minus its width to 0.
            if (backgroundOffset < -super.areaBank[3].width) {
                backgroundOffset = -deltaX >> 1;
            } else if (backgroundOffset > 0) {
                backgroundOffset = -super.areaBank[3].width + backgroundOffset;
            }
        }
    }

    /**
     * Per-tick timers: it updates the camera, toggles flashPhase every 60 ticks and advances every
     * registered animation. It runs the area-2 floor cycle (30 ticks of wait, then one frame per
     * tick between 0 and 4), steps blinkCounter and lowers the invulnerability.
     */
    private final void updateAnimations() {
        updateCamera();

        if (--flashTimer == 0) {
            flashTimer = 60;
            flashPhase = flashPhase == 0 ? 1 : 0;
        }

        for (int i = 0; i < animatedEntryCount; i += 2) {
            if (levelObjectTypes[i] == 0) {
                tileBank[levelObjectTypes[i + 1]].advance(1);
            } else {
                super.areaBank[levelObjectTypes[i + 1]].advance(1);
            }
        }

        if (currentArea == 2) {
            if (electricTimer == 0) {
                if (electricOn && electricFrame != 0) {
                    electricFrame--;
                    if (electricFrame == 0) {
                        electricTimer = 30;
                        electricOn = false;
                    }
                } else if (!electricOn && electricFrame != 4) {
                    electricFrame++;
                    if (electricFrame == 4) {
                        electricTimer = 30;
                        electricOn = true;
                    }
                }
                super.areaBank[5].setFrame(electricFrame);
                super.areaBank[6].setFrame(electricFrame);
            } else {
                electricTimer--;
            }
        }

        if (--blinkCounter < 0) {
            blinkCounter = 3;
        }

        if (invulnerableTimer > 0) {
            invulnerableTimer--;
        }
    }

    /**
     * Checks the cells under the player's head, middle and feet, on both sides, against each
     * special code and applies its effect. Fans push 6 pixels, 196 kills at once, and hazards hurt
     * during flash phase 1. The exit ends the level when finished, and pickups refill, score or
     * count before collectPickup lifts them. A hitbox outside the map also kills, so falling off
     * the bottom is lethal.
     */
    private void checkTiles() {
        tileLeft = (worldX + 16) / GameData.TILE_SIZE;
        tileRight = (worldX + 62) / GameData.TILE_SIZE;

        if (playerState != 2) {
            tileTop = (worldY + 8) / GameData.TILE_SIZE;
        } else {
            tileTop = (worldY + GameData.MID_BAR) / GameData.TILE_SIZE;
        }

        tileBottom = (worldY + GameData.BAR_HEIGHT) / GameData.TILE_SIZE;
        tileMid = (tileTop + tileBottom) / 2;

        // Each special code is tested once, even when several cells hold it, and at most one cell
        // of each pickup code is collected per tick.
        if (tileLeft >= 0 && tileRight < 150 && tileTop >= 0 && tileBottom < 20) {
            inFan = false;

            for (int i = 0; i < specialTileIds.length; i++) {
                int id = specialTileIds[i];

                if (levelMap[tileTop][tileLeft][2] == id || levelMap[tileTop][tileRight][2] == id ||
                        levelMap[tileMid][tileLeft][2] == id || levelMap[tileMid][tileRight][2] == id ||
                        levelMap[tileBottom][tileLeft][2] == id || levelMap[tileBottom][tileRight][2] == id) {

                    switch (id) {
                        case 181:
                            pushX = 6;
                            deltaX = 6;
                            movingX = true;
                            pushed = true;
                            inFan = true;
                            break;
                        case 182:
                            pushX = -6;
                            deltaX = -6;
                            movingX = true;
                            pushed = true;
                            inFan = true;
                            break;
                        case 196:
                            if (playerState != 12) {
                                setPlayerState(12);
                                spawnExplosion(3, worldX + GameData.BOTTOM_MARGIN / 2, worldY + GameData.TOP_BAR, 0);
                            }
                            break;
                        case 197:
                        case 198:
                            if (invulnerableTimer == 0 && playerState != 11 && flashPhase == 1) {
                                hurtPlayer(true, tileLeft * GameData.TILE_SIZE + (facing == 0 ? GameData.TILE_SIZE : 0), HAZARD_DAMAGE);
                            }
                            break;
                        case 202:
                            // Leaving through the exit changes state and returns at once, so no
                            // other code is handled on this tick.
                            if (levelFinished) {
                                setState(5);
                                return;
                            }
                            break;
                        case 203:
                            pickupCount--;
                            break;
                        case 204:
                        case 205:
                        case 206:
                        case 207: {
                            // A weapon pickup whose weapon is already full is skipped with
                            // continue and stays on the map. The energy pickup does the same at
                            // 2500.
                            int weapon = id - 204;
                            if (GameData.WEAPONS[weapon][0] == GameData.WEAPONS[weapon][7]) {
                                continue;
                            }
                            GameData.WEAPONS[weapon][0] = GameData.WEAPONS[weapon][7];
                            break;
                        }
                        case 208:
                            if (playerEnergy == 2500) {
                                continue;
                            }
                            playerEnergy = 2500;
                            break;
                        case 209:
                            profileStore.addPoints(100);
                            break;
                        default:
                            break;
                    }

                    // Entries after index 5 are pickups: the first matching cell, in head, middle,
                    // feet order, is collected.
                    if (i > 5) {
                        if (levelMap[tileTop][tileLeft][2] == id) {
                            collectPickup(tileLeft, tileTop);
                        } else if (levelMap[tileTop][tileRight][2] == id) {
                            collectPickup(tileRight, tileTop);
                        } else if (levelMap[tileMid][tileLeft][2] == id) {
                            collectPickup(tileLeft, tileMid);
                        } else if (levelMap[tileMid][tileRight][2] == id) {
                            collectPickup(tileRight, tileMid);
                        } else if (levelMap[tileBottom][tileLeft][2] == id) {
                            collectPickup(tileLeft, tileBottom);
                        } else if (levelMap[tileBottom][tileRight][2] == id) {
                            collectPickup(tileRight, tileBottom);
                        }
                    }
                }
            }
        } else if (playerState != 12) {
            setPlayerState(12);
            spawnExplosion(3, worldX + GameData.BOTTOM_MARGIN / 2, worldY + GameData.TOP_BAR, 0);
        }
    }

    /**
     * Draws an 80-pixel health bar with a black frame, centred on x and 30 pixels above y, both in
     * world pixels. Clip region 1 hides the bar sprite's shifted part. Half of a walker's 480, for
     * example, gives 240 * 80 / 480 - 80 + 1 = -39.
     */
    public void drawHealthBar(int x, int y, int value, int total) {
        int bx = x - 40 - 1 - viewLeft;
        int by = y - 30 - 1 - viewTop;
        int fill = value * 80 / total - 80 + 1;

        Sprite.setClipRegion(1, bx, by, 82, 12);
        graphics.setColor(0);
        tileBank[34].draw(graphics, bx + fill, by + 1, 0, 1);

        int x2 = bx + 80 + 1;
        int y2 = by + 10 + 1;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawLine(bx, by, x2, by);
        graphics.drawLine(x2, by, x2, y2);
        graphics.drawLine(bx, y2, x2, y2);
        graphics.drawLine(bx, by, bx, y2);
    }

    /**
     * Adds points to the profile and starts a rising popup in the first free of five slots; with
     * all busy, only the points are added. The digit count picks the prefix: 500 divides to 50, 5
     * and 0, so the three-space prefix and three digits are used.
     */
    public void addScore(int x, int y, int points) {
        profileStore.addPoints(points);

        for (int i = 0; i < floatingScores.length; i++) {
            if (floatingScores[i][0] == 0) {
                scorePopupText[i].setLength(0);
                int remaining = points;

                for (int j = 0; j < scoreDigitPrefix.length; j++) {
                    remaining /= 10;
                    if (remaining == 0) {
                        scorePopupText[i].append(scoreDigitPrefix[j]);
                        codec.formatNumber(scorePopupText[i], points, 1, j + 1);
                        break;
                    }
                }

                int textWidth = codec.measureTextWidth(fonts[0], scorePopupText[i], 0, false);
                floatingScores[i][0] = 20;
                floatingScores[i][1] = x - (textWidth >> 1);
                floatingScores[i][2] = y;

                if (i >= floatingScoreCount) {
                    floatingScoreCount = i + 1;
                }
                return;
            }
        }
    }

    public boolean saveHighScore(boolean checkOnly) {
        boolean isHighScore = false;
        int slot = 0;

        while (slot < highScores.length) {
            if (currentScore <= highScores[slot]) {
                slot++;
            } else {
                isHighScore = true;
                if (!checkOnly) {
                    for (int j = highScores.length - 2; j >= slot; j--) {
                        highScores[j + 1] = highScores[j];
                    }
                    highScores[slot] = currentScore;
                }

                unsentScoreMask = unsentScoreMask & 7 | 1 << gameType;
                FLAGS[8] = unsentScoreMask != 0 ? 1 : 0;

                for (int j = 0; j < 1; j++) {
                    textLines[j][104] = new StringBuffer(stringBuffer.toString());
                    codec.formatNumber(textLines[j][104], currentScore, 0, 0);
                }
                break;
            }
        }

        return isHighScore;
    }

    /**
     * Starts the hit-effect sprite beside the player. It picks one of two sprites at random, faces
     * it by direction, keeps it clear of the player's body, and lifts sprite 76 by an amount that
     * depends on the tile size.
     */
    public void showHitEffect(int y, int direction) {
        int offsetX = worldX + (GameData.BOTTOM_MARGIN >> 1) + ((GameData.BOTTOM_MARGIN >> 2) * direction > 0 ? -1 : 1) - worldX;
        int offsetY = y - worldY;
        popupX = offsetX;
        popupY = offsetY;
        effectSprite = spriteBank[codec.nextInt(1000) > 500 ? 76 : 77];
        popupFrame = 0;
        popupDirection = direction < 0 ? 0 : 1;

        if (popupDirection > 0) {
            popupX -= effectSprite.width;
        }

        if (effectSprite == spriteBank[76]) {
            if (GameData.TILE_SIZE == 16) {
                popupY -= 13;
            } else if (GameData.TILE_SIZE == 24) {
                popupY -= 18;
            } else if (GameData.TILE_SIZE == 48) {
                popupY -= 36;
            }
        }
    }

    /**
     * Writes the level and player state into bs as 4-byte values, then the tables through
     * profileStore, in a fixed order that loadState reads back exactly. A field added here must be
     * added at the same place there. jumpCurve is stored as a flag for the trampoline curve.
     * Returns the number of bytes written.
     */
    public int saveState(byte[] bs, int size) {
        int offset = codec.writeInt(bs, 0, invulnerableTimer, 4);
        offset = codec.writeInt(bs, offset, pickupCount, 4);
        offset = codec.writeInt(bs, offset, enemyCount, 4);
        offset = codec.writeInt(bs, offset, turretCount, 4);
        offset = codec.writeInt(bs, offset, levelFinished ? 1L : 0L, 4);
        offset = codec.writeInt(bs, offset, spawnedEnemyCount, 4);
        offset = codec.writeInt(bs, offset, jumpCurve == GameData.TRAMPOLINE_JUMP ? 1L : 0L, 4);
        offset = codec.writeInt(bs, offset, curveStep, 4);
        offset = codec.writeInt(bs, offset, jumping ? 1L : 0L, 4);
        offset = codec.writeInt(bs, offset, onMovingPlatform ? 1L : 0L, 4);
        offset = codec.writeInt(bs, offset, onSolidTile ? 1L : 0L, 4);
        offset = codec.writeInt(bs, offset, onGround ? 1L : 0L, 4);
        offset = codec.writeInt(bs, offset, deltaY, 4);
        offset = codec.writeInt(bs, offset, deltaX, 4);
        offset = codec.writeInt(bs, offset, playerScreenX, 4);
        offset = codec.writeInt(bs, offset, playerScreenY, 4);
        offset = codec.writeInt(bs, offset, worldX, 4);
        offset = codec.writeInt(bs, offset, worldY, 4);
        offset = codec.writeInt(bs, offset, facing, 4);
        offset = codec.writeInt(bs, offset, tileLeft, 4);
        offset = codec.writeInt(bs, offset, tileRight, 4);
        offset = codec.writeInt(bs, offset, tileTop, 4);
        offset = codec.writeInt(bs, offset, tileBottom, 4);
        offset = codec.writeInt(bs, offset, tileMid, 4);
        offset = codec.writeInt(bs, offset, pushX, 4);
        offset = codec.writeInt(bs, offset, knockbackX, 4);
        offset = codec.writeInt(bs, offset, movingX ? 1L : 0L, 4);
        offset = codec.writeInt(bs, offset, pushed ? 1L : 0L, 4);
        offset = codec.writeInt(bs, offset, spriteIndex, 4);
        offset = codec.writeInt(bs, offset, frame, 4);
        offset = codec.writeInt(bs, offset, playerState, 4);
        offset = codec.writeInt(bs, offset, nextState, 4);
        offset = codec.writeInt(bs, offset, stateTimer, 4);
        offset = codec.writeInt(bs, offset, GameData.WEAPONS[0][0], 4);
        offset = codec.writeInt(bs, offset, GameData.WEAPONS[1][0], 4);
        offset = codec.writeInt(bs, offset, GameData.WEAPONS[2][0], 4);
        offset = codec.writeInt(bs, offset, GameData.WEAPONS[3][0], 4);
        offset = codec.writeInt(bs, offset, bulletCount, 4);
        offset = codec.writeInt(bs, offset, fireCooldown, 4);
        offset = codec.writeInt(bs, offset, weaponIndex, 4);
        offset = codec.writeInt(bs, offset, inFan ? 1L : 0L, 4);
        offset = codec.writeInt(bs, offset, trampolineTileX, 4);
        offset = codec.writeInt(bs, offset, trampolineTileY, 4);
        offset = codec.writeInt(bs, offset, electricTimer, 4);
        offset = codec.writeInt(bs, offset, electricOn ? 1L : 0L, 4);
        offset = codec.writeInt(bs, offset, electricFrame, 4);
        offset = codec.writeInt(bs, offset, onIce ? 1L : 0L, 4);
        offset = codec.writeInt(bs, offset, slideSpeed, 4);
        offset = codec.writeInt(bs, offset, exitLeft, 4);
        offset = codec.writeInt(bs, offset, exitTop, 4);
        offset = codec.writeInt(bs, offset, exitRight, 4);
        offset = codec.writeInt(bs, offset, exitBottom, 4);
        offset = codec.writeInt(bs, offset, blinkCounter, 4);
        offset = codec.writeInt(bs, offset, flashPhase, 4);
        offset = codec.writeInt(bs, offset, flashTimer, 4);
        offset = codec.writeInt(bs, offset, movingPlatformCount, 4);
        offset = codec.writeInt(bs, offset, spikeCount, 4);
        offset = codec.writeInt(bs, offset, walkerCount, 4);
        offset = codec.writeInt(bs, offset, floaterCount, 4);
        offset = codec.writeInt(bs, offset, kills, 4);
        offset = codec.writeInt(bs, offset, levelBonus, 4);
        offset = codec.writeInt(bs, offset, animatedEntryCount, 4);
        offset = codec.writeInt(bs, offset, backgroundOffset, 4);
        offset = codec.writeInt(bs, offset, prevWorldX, 4);
        offset = codec.writeInt(bs, offset, spawnColumn, 4);
        offset = codec.writeInt(bs, offset, spawnRow, 4);
        offset = codec.writeInt(bs, offset, spawnFacing, 4);
        offset = codec.writeInt(bs, offset, viewLeft, 4);
        offset = codec.writeInt(bs, offset, viewTop, 4);
        offset = codec.writeInt(bs, offset, viewRight, 4);
        offset = codec.writeInt(bs, offset, viewBottom, 4);
        offset = codec.writeInt(bs, offset, Enemy.projectileCount, 4);
        offset = codec.writeInt(bs, offset, Enemy.lastPathIndex, 4);
        offset = codec.writeInt(bs, offset, Enemy.pathIndex, 4);
        offset = profileStore.writeArray(bullets, bs, offset, false);
        offset = profileStore.writeArray(movingPlatforms, bs, offset, false);
        offset = profileStore.writeArray(spikeTraps, bs, offset, false);
        offset = profileStore.writeArray(walkers, bs, offset, false);
        offset = profileStore.writeArray(floaters, bs, offset, false);
        offset = profileStore.writeArray(levelMap, bs, offset, false);
        offset = profileStore.writeArray(levelObjectTypes, bs, offset, false);
        offset = profileStore.writeArray(Enemy.enemyTypes, bs, offset, false);
        offset = profileStore.writeArray(Enemy.projectiles, bs, offset, false);
        offset = profileStore.writeArray(Enemy.pathPoints, bs, offset, false);
        return profileStore.writeArray(Enemy.segments, bs, offset, false);
    }

    /**
     * Reads back what saveState wrote, in the same order and sizes, and returns the offset after
     * the last table. The jumpCurve flag chooses between the two curve arrays. Tables are filled
     * in place, so their sizes must match the ones saved.
     */
    public int loadState(byte[] bs, int size) {
        int offset = 0;
        invulnerableTimer = codec.readInt(bs, offset, 4);
        offset += 4;
        pickupCount = codec.readInt(bs, offset, 4);
        offset += 4;
        enemyCount = codec.readInt(bs, offset, 4);
        offset += 4;
        turretCount = codec.readInt(bs, offset, 4);
        offset += 4;
        levelFinished = codec.readInt(bs, offset, 4) == 1;
        offset += 4;
        spawnedEnemyCount = codec.readInt(bs, offset, 4);
        offset += 4;
        jumpCurve = codec.readInt(bs, offset, 4) == 1 ? GameData.TRAMPOLINE_JUMP : GameData.JUMP_CURVE;
        offset += 4;
        curveStep = codec.readInt(bs, offset, 4);
        offset += 4;
        jumping = codec.readInt(bs, offset, 4) == 1;
        offset += 4;
        onMovingPlatform = codec.readInt(bs, offset, 4) == 1;
        offset += 4;
        onSolidTile = codec.readInt(bs, offset, 4) == 1;
        offset += 4;
        onGround = codec.readInt(bs, offset, 4) == 1;
        offset += 4;
        deltaY = codec.readInt(bs, offset, 4);
        offset += 4;
        deltaX = codec.readInt(bs, offset, 4);
        offset += 4;
        playerScreenX = codec.readInt(bs, offset, 4);
        offset += 4;
        playerScreenY = codec.readInt(bs, offset, 4);
        offset += 4;
        worldX = codec.readInt(bs, offset, 4);
        offset += 4;
        worldY = codec.readInt(bs, offset, 4);
        offset += 4;
        facing = codec.readInt(bs, offset, 4);
        offset += 4;
        tileLeft = codec.readInt(bs, offset, 4);
        offset += 4;
        tileRight = codec.readInt(bs, offset, 4);
        offset += 4;
        tileTop = codec.readInt(bs, offset, 4);
        offset += 4;
        tileBottom = codec.readInt(bs, offset, 4);
        offset += 4;
        tileMid = codec.readInt(bs, offset, 4);
        offset += 4;
        pushX = codec.readInt(bs, offset, 4);
        offset += 4;
        knockbackX = codec.readInt(bs, offset, 4);
        offset += 4;
        movingX = codec.readInt(bs, offset, 4) == 1;
        offset += 4;
        pushed = codec.readInt(bs, offset, 4) == 1;
        offset += 4;
        spriteIndex = codec.readInt(bs, offset, 4);
        offset += 4;
        frame = codec.readInt(bs, offset, 4);
        offset += 4;
        playerState = codec.readInt(bs, offset, 4);
        offset += 4;
        nextState = codec.readInt(bs, offset, 4);
        offset += 4;
        stateTimer = codec.readInt(bs, offset, 4);
        offset += 4;
        GameData.WEAPONS[0][0] = codec.readInt(bs, offset, 4);
        offset += 4;
        GameData.WEAPONS[1][0] = codec.readInt(bs, offset, 4);
        offset += 4;
        GameData.WEAPONS[2][0] = codec.readInt(bs, offset, 4);
        offset += 4;
        GameData.WEAPONS[3][0] = codec.readInt(bs, offset, 4);
        offset += 4;
        bulletCount = codec.readInt(bs, offset, 4);
        offset += 4;
        fireCooldown = codec.readInt(bs, offset, 4);
        offset += 4;
        weaponIndex = codec.readInt(bs, offset, 4);
        offset += 4;
        inFan = codec.readInt(bs, offset, 4) == 1;
        offset += 4;
        trampolineTileX = codec.readInt(bs, offset, 4);
        offset += 4;
        trampolineTileY = codec.readInt(bs, offset, 4);
        offset += 4;
        electricTimer = codec.readInt(bs, offset, 4);
        offset += 4;
        electricOn = codec.readInt(bs, offset, 4) == 1;
        offset += 4;
        electricFrame = codec.readInt(bs, offset, 4);
        offset += 4;
        onIce = codec.readInt(bs, offset, 4) == 1;
        offset += 4;
        slideSpeed = codec.readInt(bs, offset, 4);
        offset += 4;
        exitLeft = codec.readInt(bs, offset, 4);
        offset += 4;
        exitTop = codec.readInt(bs, offset, 4);
        offset += 4;
        exitRight = codec.readInt(bs, offset, 4);
        offset += 4;
        exitBottom = codec.readInt(bs, offset, 4);
        offset += 4;
        blinkCounter = codec.readInt(bs, offset, 4);
        offset += 4;
        flashPhase = codec.readInt(bs, offset, 4);
        offset += 4;
        flashTimer = codec.readInt(bs, offset, 4);
        offset += 4;
        movingPlatformCount = codec.readInt(bs, offset, 4);
        offset += 4;
        spikeCount = codec.readInt(bs, offset, 4);
        offset += 4;
        walkerCount = codec.readInt(bs, offset, 4);
        offset += 4;
        floaterCount = codec.readInt(bs, offset, 4);
        offset += 4;
        kills = codec.readInt(bs, offset, 4);
        offset += 4;
        levelBonus = codec.readInt(bs, offset, 4);
        offset += 4;
        animatedEntryCount = codec.readInt(bs, offset, 4);
        offset += 4;
        backgroundOffset = codec.readInt(bs, offset, 4);
        offset += 4;
        prevWorldX = codec.readInt(bs, offset, 4);
        offset += 4;
        spawnColumn = codec.readInt(bs, offset, 4);
        offset += 4;
        spawnRow = codec.readInt(bs, offset, 4);
        offset += 4;
        spawnFacing = codec.readInt(bs, offset, 4);
        offset += 4;
        viewLeft = codec.readInt(bs, offset, 4);
        offset += 4;
        viewTop = codec.readInt(bs, offset, 4);
        offset += 4;
        viewRight = codec.readInt(bs, offset, 4);
        offset += 4;
        viewBottom = codec.readInt(bs, offset, 4);
        offset += 4;
        Enemy.projectileCount = codec.readInt(bs, offset, 4);
        offset += 4;
        Enemy.lastPathIndex = codec.readInt(bs, offset, 4);
        offset += 4;
        Enemy.pathIndex = codec.readInt(bs, offset, 4);
        offset += 4;
        offset = profileStore.readArray(bullets, bs, offset);
        offset = profileStore.readArray(movingPlatforms, bs, offset);
        offset = profileStore.readArray(spikeTraps, bs, offset);
        offset = profileStore.readArray(walkers, bs, offset);
        offset = profileStore.readArray(floaters, bs, offset);
        offset = profileStore.readArray(levelMap, bs, offset);
        offset = profileStore.readArray(levelObjectTypes, bs, offset);
        offset = profileStore.readArray(Enemy.enemyTypes, bs, offset);
        offset = profileStore.readArray(Enemy.projectiles, bs, offset);
        offset = profileStore.readArray(Enemy.pathPoints, bs, offset);
        return profileStore.readArray(Enemy.segments, bs, offset);
    }
}
