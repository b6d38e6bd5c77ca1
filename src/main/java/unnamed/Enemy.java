/*
 * Runs one enemy through spawning, a per-tick behaviour state machine, tile collision, damage,
 * drawing and saving. It also owns static data shared by all instances: the projectile pool, the
 * boss waypoint path and the five body parts of type 16. spawn copies an enemyTypes row into the
 * fields; update runs the state switch, applies transitions through enterState and ends in
 * moveAndCollide, which refreshes the hit box. Firing states call spawnProjectile to fill a free
 * pool slot, which updateProjectiles later moves, collides and frees. writeState and readState use
 * a fixed 93-byte record, after which reset(true) rebuilds the sprite.
 */
package unnamed;

public class Enemy {
    public boolean active;
    public int type;
    public int x;
    public int y;
    public int health;
    /**
     * World-pixel hit box. spawn and moveAndCollide set it from x and y plus the left, right and
     * top offsets in enemyTypes columns 7 to 9; the bottom edge is y plus the sprite height.
     */
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    public int speedX;
    public int speedY;
    /**
     * Horizontal knockback in pixels. update adds it to x each tick and moves it one step toward
     * zero, so a slide of 5 carries the enemy 5+4+3+2+1 = 15 pixels; hit sets it or adds to it.
     */
    public int slide;
    public boolean flying;
    /**
     * Step into GameData.FALL_CURVE while airborne, and -1 once the table is used up. It is saved
     * in a single byte.
     */
    public int fallIndex;
    public boolean onGround;
    /**
     * Tile coordinates of the enemy's feet row and of its hit box edge columns. advance,
     * moveAndCollide and state 18 each recompute them with slightly different rows, so their exact
     * meaning depends on which ran last.
     */
    public int tileRow;
    public int tileLeft;
    public int tileRight;
    /**
     * Selects the case that update runs. It starts as enemyTypes column 2 and changes through
     * enterState, updateFlip or the fall-through from state 19 into 18.
     */
    public int state;
    /**
     * Ticks before the enemy may fire again. spawnProjectile sets it from enemyParams column 5 and
     * update counts it down to zero; most firing paths require it to be zero.
     */
    public int cooldown;
    /**
     * Persistent form of sprite: values above 100 select spriteBank[id - 100], the rest
     * effectBank[id]. Each place in this class that changes sprite also sets spriteId, so a save
     * can restore it.
     */
    public int spriteId;
    public Sprite sprite;
    public int frame;
    /**
     * 0 goes with positive speedX and 1 with negative at spawn. It is passed to drawFrameFlipped
     * and picks muzzle column 7 or 6 of enemyParams.
     */
    public int facing;
    /**
     * Scratch values whose meaning depends on type and state: a countdown in most states, the base
     * y for type 10, the last firing part for type 16, and for type 21 the arm extension (counter)
     * and the shots left (phase).
     */
    public int timer;
    public int counter;
    public int phase;
    public int subPhase;
    public boolean boss;
    public boolean exploding;
    /**
     * When set, update leaves x and slide untouched by knockback.
     */
    public boolean fixed;
    /**
     * Sprite played once over the enemy after a hit. popupX and popupY are offsets from x and y,
     * and render clears it when its animation wraps to frame 0.
     */
    public Sprite hitPopup;
    public int popupX;
    public int popupY;
    public int popupFrame;
    public int popupDirection;
    /**
     * Columns ahead of and behind the hit box in the direction of speedX. advance sets both, and
     * state 18 also sets leadTile; the wall and floor probes read them.
     */
    public int leadTile;
    public int trailTile;
    // Shared projectile pool: [active, kind, vx, vy, x, y, sprite, frame, trajectory, trajectory step, flags]
    public static int[][] projectiles;
    /**
     * One past the highest pool slot that was active at the last updateProjectiles pass or has
     * been filled since; loops over the pool stop here.
     */
    public static int projectileCount;
    /**
     * Waypoints as pairs of tile x and tile y. pathIndex is the even index of the current target's
     * x, and lastPathIndex is the even index of the last pair in use.
     */
    public static int[] pathPoints;
    public static int lastPathIndex;
    public static int pathIndex;
    // Body parts of type 16: [respawn timer, hp, frame step, frame, x, y, arc index, knockback, fall step, height]
    public static int[][] segments;
    /**
     * Consecutive ticks in which moveAndCollide saw no change of x; after more than 10 the enemy
     * turns round.
     */
    public int stuckTicks;
    /**
     * -1 when not jumping, otherwise the next index into jumpOffsets.
     */
    public int jumpIndex;
    /**
     * Per-tick upward y steps of a jump, 74 pixels in total. Once the table ends, gravity in
     * moveAndCollide brings the enemy down.
     */
    public static int[] jumpOffsets;
    /**
     * Twenty-four horizontal offsets swinging from -48 to 48 and back. Each type 16 part steps
     * through them once per tick from its own starting index, so the column sways like a wave.
     */
    public static int[] arcOffsets;
    /**
     * Limits for dy² - dx² in classifyAngle; with TILE_SIZE 16 they are 4 and -4.
     */
    public static final int angleHighThreshold;
    public static final int angleLowThreshold;
    public static int[][] enemyTypes;
    /**
     * Firing data per type: [0] projectile kind, [1] x speed, [2] y speed, [3] trajectory row or
     * -1, [4] flags (1 aim at player, 2 frame from angle), [5] cooldown, [6] and [7] muzzle x for
     * facing 1 and 0, [8] muzzle y, [9] debris sprite or -1, [10] and [11] debris x for facing 1
     * and 0, [12] debris y. The rows of ten entries all have [9] = -1, so their missing debris
     * columns are never read.
     */
    public static int[][] enemyParams;
    /**
     * Relative steps as dx, dy pairs, read two at a time by updateProjectiles; dx is mirrored for
     * projectiles moving left.
     */
    public static int[][] trajectoryOffsets;
    public static int[][] projectileSpecs;
    /**
     * Horizontal detection span in columns, about five sixths of GameData.columnCount; it scales
     * detectRange.
     */
    public static int detectTiles;
    public static int detectRange;
    public static int attackRange;
    private KybernatorGame game;

    /**
     * Binds to the game instance current at construction, which all later calls go through.
     */
    public Enemy() {
        this.game = KybernatorGame.getInstance();
        this.reset(false);
    }

    /**
     * With true, it only re-links sprite from spriteId for an active enemy. With false, it clears
     * the instance for reuse.
     */
    public void reset(boolean reloadSprite) {
        if (reloadSprite) {
            if (this.active) {
                // Sprite objects are not saved; this rebuilds the reference from spriteId after
                // loading. Ids above 100 live in spriteBank.
                this.sprite = this.spriteId > 100 ? this.game.spriteBank[this.spriteId - 100] : this.game.effectBank[this.spriteId];
            }
        } else {
            this.active = false;
            this.type = 0;
            this.x = 0;
            this.y = 0;
            this.health = 0;
            this.hitRight = 0;
            this.hitBottom = 0;
            this.speedX = 0;
            this.speedY = 0;
            this.slide = 0;
            this.flying = false;
            this.fallIndex = 0;
            this.onGround = false;
            this.tileRow = 0;
            this.tileLeft = 0;
            this.tileRight = 0;
            this.state = 0;
            this.spriteId = 0;
            this.sprite = null;
            this.frame = 0;
            this.facing = 0;
            this.timer = 0;
            this.counter = 0;
            this.phase = 0;
            this.subPhase = 0;
            this.boss = false;
            this.exploding = false;
            // These three are static, so clearing any one enemy also drops the pool loop range to
            // zero and restarts the shared path for every enemy.
            projectileCount = 0;
            lastPathIndex = 0;
            pathIndex = 0;
            this.leadTile = 0;
            this.trailTile = 0;
            this.jumpIndex = -1;
            this.stuckTicks = 0;
        }
    }

    /**
     * Places the enemy on tile (tileX, tileY) with the sprite's bottom on that tile's bottom, then
     * applies per-type adjustments. An inactive enemy does nothing in update until this runs.
     */
    public void spawn(int enemyType, int tileX, int tileY) {
        this.active = true;
        this.type = enemyType;
        // Random start direction with equal odds; facing follows the sign of speedX.
        int roll = Utils.getInstance().nextInt(1000);
        this.speedX = roll > 500 ? enemyTypes[this.type][0] : -enemyTypes[this.type][0];
        this.facing = this.speedX > 0 ? 0 : 1;
        this.frame = 0;
        this.slide = 0;
        this.flying = (enemyTypes[this.type][6] & 2) == 2;
        this.exploding = (enemyTypes[this.type][6] & 4) == 4;
        this.boss = (enemyTypes[this.type][6] & 1) == 1;
        this.fixed = (enemyTypes[this.type][6] & 8) == 8;
        this.fallIndex = 0;
        this.onGround = true;
        this.state = enemyTypes[this.type][2];
        this.spriteId = enemyTypes[this.type][3];
        this.sprite = enemyTypes[this.type][3] > 100 ? this.game.spriteBank[enemyTypes[this.type][3] - 100] : this.game.effectBank[enemyTypes[this.type][3]];
        this.health = enemyTypes[this.type][1];
        // Example with TILE_SIZE 16, tileY 5 and a sprite 30 high: y = 80 + 16 - 30 = 66, so the
        // bottom edge lands at 96, the top of row 6.
        this.x = tileX * GameData.TILE_SIZE;
        this.y = tileY * GameData.TILE_SIZE + GameData.TILE_SIZE - this.sprite.height;
        this.jumpIndex = -1;
        this.hitPopup = null;
        if (this.type == 1) {
            this.y += GameData.TILE_SIZE / 4;
            this.phase = 0;
        }
        if (this.type == 13) {
            this.phase = 0;
            this.timer = 15;
        }
        if (this.type == 3) {
            this.y += GameData.TILE_SIZE / 2;
        }
        if (this.type == 10) {
            // Type 10 keeps its base y in timer; moveAndCollide lifts the drawn y by a SINE_TABLE
            // entry each tick.
            this.timer = this.y;
            this.counter = 0;
        }
        if (this.type == 20) {
            this.facing = 0;
        }
        if (this.type == 21) {
            // Type 21 waits 10 to 69 ticks before its first arm extension and starts with three
            // shots in phase.
            this.timer = 10 + Utils.getInstance().nextInt(60);
            this.counter = 0;
            this.phase = 3;
            this.subPhase = 0;
        }
        if (enemyTypes[this.type][7] < 0) {
            enemyTypes[this.type][7] = 0;
        }
        if (enemyTypes[this.type][8] < 0) {
            enemyTypes[this.type][8] = this.sprite.width - 1;
        }
        this.hitLeft = this.x + enemyTypes[this.type][7];
        this.hitTop = this.y + enemyTypes[this.type][9];
        this.hitRight = this.x + enemyTypes[this.type][8];
        this.hitBottom = this.y + this.sprite.height;
        // Waypoint bosses take their first path step here, so speedX and speedY already point at a
        // waypoint before update runs.
        if (this.boss && enemyTypes[this.type][2] == 12) {
            this.followPath();
        }
        if (this.boss && enemyType == 16) {
            // Stacks five parts of height h with 4-pixel gaps so the lowest one ends on the spawn
            // tile's bottom. Example with TILE_SIZE 16, tileY 15 and h 40: the stack is 44 × 5 - 4
            // = 216, the top is 240 + 16 - 216 = 40, and part 4 spans 216 to 256, the bottom of
            // row 15.
            int segmentTop = tileY * GameData.TILE_SIZE + GameData.TILE_SIZE - ((4 + this.sprite.height) * 5 - 4);
            for (int i = 0; i < 5; ++i) {
                Enemy.segments[i][0] = 0;
                // Neighbouring parts animate in opposite directions, and each part starts at arc
                // index i so the sway is staggered.
                Enemy.segments[i][2] = i % 2 == 0 ? 1 : -1;
                Enemy.segments[i][3] = 0;
                Enemy.segments[i][6] = i;
                Enemy.segments[i][4] = this.x + arcOffsets[Enemy.segments[i][6]];
                Enemy.segments[i][5] = segmentTop + (4 + this.sprite.height) * i;
                Enemy.segments[i][7] = 0;
                Enemy.segments[i][8] = -1;
                Enemy.segments[i][9] = this.sprite.height;
                if (i == 0) {
                    // Part 0 is the head. updateSegments never counts its respawn field down, so
                    // it stays at 1200, which keeps the head out of per-part hp damage in hit. The
                    // head is also made 2 or 4 pixels taller upward.
                    Enemy.segments[i][0] = 1200;
                    if (GameData.TILE_SIZE == 24) {
                        Enemy.segments[i][9] += 2;
                        Enemy.segments[i][5] -= 2;
                        continue;
                    }
                    Enemy.segments[i][9] += 4;
                    Enemy.segments[i][5] -= 4;
                    continue;
                }
                // Body parts get 150 hp each. Only the head passes damage on to the boss's own
                // health.
                Enemy.segments[i][1] = 150;
            }
        }
    }

    /**
     * Skips inactive enemies. The contact test uses the hit box left by the previous tick,
     * knockback moves x before the state logic, and every active path ends in moveAndCollide.
     */
    public void update() {
        if (!this.active) {
            return;
        }
        if (this.cooldown > 0) {
            --this.cooldown;
        }
        boolean touchingPlayer = false;
        // An enemy can only hurt on contact while the player is not invulnerable and playerState is
        // not 11. Overlap is tested against the player's hit box.
        if (this.game.invulnerableTimer == 0 && this.game.playerState != 11 && this.hitLeft < this.game.tileRight && this.hitRight > this.game.tileLeft && this.hitTop < this.game.tileBottom && this.hitBottom > this.game.tileTop) {
            touchingPlayer = true;
        }
        // Taken before slide and walking, so moveAndCollide can undo the whole tick's horizontal
        // motion when it meets a wall.
        int oldX = this.x;
        if (!this.fixed && this.slide != 0) {
            this.x += this.slide;
            this.slide += this.slide > 0 ? -1 : 1;
        }
        if (touchingPlayer) {
            // Contact uses up an exploding enemy: it dies without reward and skips movement this
            // tick.
            if (this.exploding) {
                this.die(false, true);
                return;
            }
            // Only type 12 hurts by touch here, passing its center x and 50 as the damage
            // argument; touching has no effect for other types in this method.
            if (this.type == 12) {
                this.game.hurtPlayer(true, this.x + (this.sprite.width >> 1), 50);
            }
        }
        // Vertical band in which the player's worldY counts as in sight: from TOP_BAR above the
        // enemy's top to a third of TOP_BAR below its feet. Only the horizontal gap is squared
        // into distSq, so height within the band does not change the detection odds.
        int rangeTop = this.y - GameData.TOP_BAR;
        int rangeBottom = this.y + GameData.TOP_BAR / 3 + this.sprite.height;
        int centerX = this.x + (this.sprite.width >> 1);
        int playerX = this.game.worldX;
        int dx = centerX - (playerX + GameData.BOTTOM_MARGIN / 2);
        // 1 when the enemy's center lies to the right of the player point, so the player is on its
        // left.
        int playerSide = dx > 0 ? 1 : 0;
        int distSq = dx * dx;
        // Only grounded or flying enemies run their state machine. Others just fall in
        // moveAndCollide.
        if (this.onGround || this.flying) {
            int nextState = -1;
            switch (this.state) {
                case 0: {
                    // Post-decrement: a timer of 50 stays idle for 51 ticks and leaves on the
                    // 52nd, when it reads -1.
                    if (this.timer-- < 0) {
                        nextState = 4;
                    }
                    break;
                }
                case 1: {
                    this.advance();
                    int roll = Utils.getInstance().nextInt(1000);
                    // The walker turns on a 0.5% roll, off the left edge while heading left, with
                    // its right hit box column at 150, at a cell above 231 in the lead column at
                    // foot level, or with no cell of at least 231 below it. tileRow comes from
                    // advance and is the row of the bottom pixel, so tileRow + 1 is the floor row.
                    if (Utils.getInstance().nextInt(1000) < 5 || this.x < 0 && this.speedX < 0 || this.tileRight == 150 || this.game.levelMap[this.tileRow][this.leadTile][2] > 231 || this.game.levelMap[this.tileRow + 1][this.leadTile][2] < 231) {
                        this.reverseDirection();
                        // After a turn, roll 0 to 399 pauses in state 2, 400 to 599 enters state 3
                        // and the rest keeps walking. Without a turn the odds drop to 0.5% and 1%.
                        if (roll < 400) {
                            nextState = 2;
                            break;
                        }
                        if (roll >= 600) break;
                        nextState = 3;
                        break;
                    }
                    if (roll < 5) {
                        nextState = 2;
                        break;
                    }
                    if (roll >= 15) break;
                    nextState = 3;
                    break;
                }
                case 2: {
                    // counter holds the flips left. Every 8 ticks the frame alternates between the
                    // sprite's last two frames, then state 1 resumes.
                    if (this.counter != 0) {
                        if (--this.timer == 0) {
                            this.subPhase = this.subPhase == 0 ? 1 : 0;
                            this.frame = this.sprite.lastFrame() - this.subPhase;
                            this.timer = 8;
                            --this.counter;
                        }
                        break;
                    }
                    nextState = 1;
                    break;
                }
                case 3: {
                    // State 3 plays the animation backwards and state 4 forwards. Each ends when
                    // nextFrame returns 0, leading to idle (0) or to the pause (2).
                    this.frame = this.sprite.nextFrame(this.frame, -1);
                    if (this.frame != 0) break;
                    nextState = 0;
                    break;
                }
                case 4: {
                    this.frame = this.sprite.nextFrame(this.frame, 1);
                    if (this.frame != 0) break;
                    nextState = 2;
                    break;
                }
                case 5: {
                    // Type 1 cycle in phase: 0 closed and waiting, 1 opening, -1 closing, 2 open
                    // and aiming, 3 firing. Opening ends at frame 7 and closing at frame 0.
                    if (this.phase == 0) {
                        if (this.game.worldY > rangeTop && this.game.worldY < rangeBottom && Utils.getInstance().nextInt(detectRange) > distSq || Utils.getInstance().nextInt(1000) > 990) {
                            this.phase = 1;
                            this.facing = playerSide;
                            break;
                        }
                        break;
                    }
                    if (this.phase == 1 || this.phase == -1) {
                        this.frame = this.sprite.nextFrame(this.frame, this.phase);
                        if (this.frame == 7) {
                            this.phase = 2;
                            break;
                        }
                        if (this.frame == 0) {
                            this.phase = 0;
                            break;
                        }
                        break;
                    }
                    if (this.phase == 2) {
                        // While open it fires when the player is seen and a further roll of about
                        // 7% passes, or on a roll of about 1%, but only with cooldown zero.
                        // Otherwise it has about 1% odds to close and 1% to turn.
                        if (this.game.worldY > rangeTop && this.game.worldY < rangeBottom && Utils.getInstance().nextInt(detectRange) > distSq && Utils.getInstance().nextInt(1000) > 930 || Utils.getInstance().nextInt(1000) > 990) {
                            if (this.cooldown == 0) {
                                this.phase = 3;
                                // Firing swaps to the firing sprite. When that sprite wraps to
                                // frame 0, the open sprite returns at frame 7, the open pose.
                                this.spriteId = 135;
                                this.sprite = this.game.spriteBank[35];
                                this.frame = 0;
                                this.facing = playerSide;
                                this.spawnProjectile();
                                break;
                            }
                            break;
                        }
                        if (Utils.getInstance().nextInt(1000) > 990) {
                            this.phase = -1;
                            break;
                        }
                        if (Utils.getInstance().nextInt(1000) > 990) {
                            this.facing = this.facing == 0 ? 1 : 0;
                            break;
                        }
                        break;
                    }
                    if (this.phase != 3) break;
                    this.frame = this.sprite.nextFrame(this.frame, 1);
                    if (this.frame != 0) break;
                    this.phase = 2;
                    this.spriteId = 134;
                    this.sprite = this.game.spriteBank[34];
                    this.frame = 7;
                    break;
                }
                case 6: {
                    // Decisions are made only on the ground and not mid-jump. During a jump the y
                    // offsets are applied first, and advance still moves the enemy forward.
                    if (this.jumpIndex < 0 && this.onGround) {
                        if (this.game.worldY > rangeTop && this.game.worldY < rangeBottom && Utils.getInstance().nextInt(detectRange) > distSq) {
                            if (playerSide == 0 && this.speedX < 0 || playerSide == 1 && this.speedX > 0) {
                                // While walking away from a player near the edge of its detection
                                // range, it may turn back. The x = oldX undoes this tick's step so
                                // that the turn does not move it twice.
                                if (detectRange - distSq < GameData.TILE_SIZE * GameData.TILE_SIZE * 40 && Utils.getInstance().nextInt(detectRange) > distSq && Utils.getInstance().nextInt(1000) > 600) {
                                    this.reverseDirection();
                                    this.x = oldX;
                                }
                            } else if (this.cooldown == 0 && distSq > (GameData.TILE_SIZE + GameData.TILE_SIZE / 2) * (GameData.TILE_SIZE + GameData.TILE_SIZE / 2) && Utils.getInstance().nextInt(attackRange) > distSq && Utils.getInstance().nextInt(1000) > 500) {
                                // Center height of the projectile: the muzzle y from enemyParams
                                // column 8 minus half the projectile height from projectileSpecs.
                                int shotY = this.y + enemyParams[this.type][8] - (projectileSpecs[enemyParams[this.type][0]][2] >> 1);
                                // Shoots only if the muzzle height is inside the player's hit box
                                // vertically.
                                if (shotY >= this.game.tileTop && shotY <= this.game.tileBottom) {
                                    nextState = 7;
                                }
                            }
                        }
                    } else {
                        // moveAndCollide treats a jumping enemy as grounded, so only these offsets
                        // move it vertically until jumpIndex returns to -1.
                        this.y += jumpOffsets[this.jumpIndex];
                        ++this.jumpIndex;
                        if (this.jumpIndex == jumpOffsets.length) {
                            this.jumpIndex = -1;
                        }
                    }
                    this.advance();
                    // Edge checks are skipped mid-jump and near the map's top and bottom rows,
                    // where tileRow - 1 or tileRow + 2 would leave the map.
                    if (this.jumpIndex >= 0 || this.tileRow < 1 || this.tileRow >= 17) break;
                    if (Utils.getInstance().nextInt(1000) < 5 || this.x < 0 || this.tileRight == 150) {
                        this.reverseDirection();
                        break;
                    }
                    // Keeps walking when the lead cell at foot level is open and there is floor
                    // either directly below it or two rows down under the lead or trail column,
                    // which lets it step down one tile.
                    if (!(this.game.levelMap[this.tileRow][this.leadTile][2] > 231 || this.game.levelMap[this.tileRow + 1][this.leadTile][2] < 231 && this.game.levelMap[this.tileRow + 2][this.leadTile][2] < 231 && this.game.levelMap[this.tileRow + 2][this.trailTile][2] < 231)) break;
                    // At a wall with a free cell above, it jumps on an 80% roll; otherwise, and at
                    // a drop, it turns.
                    if (this.onGround && this.game.levelMap[this.tileRow][this.leadTile][2] > 231 && this.game.levelMap[this.tileRow - 1][this.leadTile][2] < 231 && Utils.getInstance().nextInt(1000) > 200) {
                        this.jumpIndex = 0;
                        break;
                    }
                    this.reverseDirection();
                    break;
                }
                case 7: {
                    this.frame = this.sprite.nextFrame(this.frame, 1);
                    // timer delays the shot while the firing animation runs. After that it shoots
                    // whenever cooldown is zero, and it returns to walking when the animation
                    // wraps.
                    if (this.timer > 0) {
                        --this.timer;
                        break;
                    }
                    if (this.cooldown == 0) {
                        this.spawnProjectile();
                    }
                    if (this.frame != 0) break;
                    nextState = 6;
                    break;
                }
                case 8: {
                    // State 8 reacts only to players below the enemy, where worldY is greater than
                    // y.
                    if (this.game.worldY > this.y && Utils.getInstance().nextInt(detectRange) > distSq) {
                        if (playerSide == 0 && this.speedX < 0 || playerSide == 1 && this.speedX > 0) {
                            if (detectRange - distSq < GameData.TILE_SIZE * GameData.TILE_SIZE * 10 && Utils.getInstance().nextInt(1000) > 300) {
                                this.reverseDirection();
                                this.x = oldX;
                            }
                        } else if (this.cooldown == 0 && Utils.getInstance().nextInt(attackRange) > distSq && Utils.getInstance().nextInt(1000) > 100) {
                            // Types 8 and 18 also require their muzzle to be within half a tile of
                            // the player's hit box horizontally.
                            if (this.type == 8 || this.type == 18) {
                                int shotX = this.speedX < 0 ? this.x + enemyParams[this.type][6] : this.x + enemyParams[this.type][7];
                                if (shotX >= this.game.tileLeft - GameData.TILE_SIZE / 2 && shotX <= this.game.tileRight + GameData.TILE_SIZE / 2 && Utils.getInstance().nextInt(1000) > 500) {
                                    nextState = 9;
                                }
                            } else if (Utils.getInstance().nextInt(1000) > 500) {
                                nextState = 9;
                            }
                        }
                    }
                    // Walking continues whatever was decided. A lead wall, the map bounds or a
                    // 0.2% roll turn it round.
                    this.advance();
                    if (Utils.getInstance().nextInt(1000) < 2 || this.x < 0 || this.tileRight == 150) {
                        this.reverseDirection();
                        break;
                    }
                    if (this.game.levelMap[this.tileRow][this.leadTile][2] <= 231) break;
                    this.reverseDirection();
                    break;
                }
                case 9: {
                    this.advance();
                    if (Utils.getInstance().nextInt(1000) < 2 || this.x < 0 || this.tileRight == 150 || this.game.levelMap[this.tileRow][this.leadTile][2] > 231) {
                        this.reverseDirection();
                    }
                    // It keeps moving and turning at walls while the fire timer runs, so state 9
                    // shoots on the move.
                    if (this.timer > 0) {
                        --this.timer;
                        break;
                    }
                    if (this.cooldown == 0) {
                        this.spawnProjectile();
                    }
                    if (this.frame != 0) break;
                    nextState = 8;
                    break;
                }
                case 10: {
                    // Restores the base height saved by moveAndCollide before moving, so the tile
                    // checks use the y without the bob.
                    this.y = this.timer;
                    if (this.game.worldY > rangeTop && this.game.worldY < rangeBottom) {
                        if (playerSide == 0 && this.speedX < 0 || playerSide == 1 && this.speedX > 0) {
                            if (detectRange - distSq < GameData.TILE_SIZE * GameData.TILE_SIZE * 8 && Utils.getInstance().nextInt(1000) > 500) {
                                this.reverseDirection();
                                this.x = oldX;
                            }
                        } else if (Utils.getInstance().nextInt(attackRange) > distSq && this.sprite != this.game.effectBank[enemyTypes[this.type][4]] && this.frame == 0) {
                            this.spriteId = enemyTypes[this.type][4];
                            this.sprite = this.game.effectBank[this.spriteId];
                        } else if (this.sprite != this.game.effectBank[enemyTypes[this.type][3]] && this.frame == 0) {
                            this.spriteId = enemyTypes[this.type][3];
                            this.sprite = this.game.effectBank[this.spriteId];
                        }
                    }
                    this.advance();
                    if (Utils.getInstance().nextInt(1000) < 2 || this.x < 0 || this.tileRight == 150 || this.game.levelMap[this.tileRow][this.leadTile][2] > 231 || this.game.levelMap[this.tileRow + 1][this.leadTile][2] < 231) {
                        this.reverseDirection();
                    }
                    // counter walks through SINE_TABLE and wraps to 0 at its length.
                    if (++this.counter != GameData.SINE_TABLE.length) break;
                    this.counter = 0;
                    break;
                }
                case 11: {
                    this.advance();
                    if (Utils.getInstance().nextInt(1000) < 2 || this.x < 0 || this.tileRight == 150 || this.game.levelMap[this.tileRow + 1][this.leadTile][2] < 231 || this.game.levelMap[this.tileRow][this.leadTile][2] > 231) {
                        // Type 13 has a 40% chance at each turn to switch to state 17.
                        if (this.type == 13 && Utils.getInstance().nextInt(1000) < 400) {
                            nextState = 17;
                        }
                        this.reverseDirection();
                        break;
                    }
                    break;
                }
                case 12: {
                    this.updateMovement(distSq, playerSide);
                    break;
                }
                case 13: {
                    if (this.game.worldY > rangeTop && this.game.worldY < rangeBottom && Utils.getInstance().nextInt(detectRange) > distSq && Utils.getInstance().nextInt(1000) > 800 && this.cooldown == 0) {
                        nextState = 14;
                        this.facing = playerSide;
                        this.spawnProjectile();
                        break;
                    }
                    break;
                }
                case 14: {
                    this.frame = this.sprite.nextFrame(this.frame, 1);
                    if (this.frame != 0) break;
                    nextState = 13;
                    break;
                }
                case 15: {
                    this.updateFlip();
                    break;
                }
                case 16: {
                    this.updateSegments(rangeTop, rangeBottom, playerSide);
                    break;
                }
                case 17: {
                    if (this.phase == 0) {
                        // In phase 0 type 13 waits for timer to drop below zero while the player
                        // is seen, or for a 1% roll. Phase 1 plays forward to frame 3 and hands
                        // over to walking in state 11; phase -1 plays back to frame 0.
                        if (this.timer-- < 0 && this.game.worldY > rangeTop && this.game.worldY < rangeBottom && Utils.getInstance().nextInt(detectRange) > distSq || Utils.getInstance().nextInt(1000) > 990) {
                            this.phase = 1;
                            break;
                        }
                        break;
                    }
                    if (this.phase == 1 || this.phase == -1) {
                        this.frame = this.sprite.nextFrame(this.frame, this.phase);
                        if (this.frame == 3) {
                            this.phase = -1;
                            nextState = 11;
                            this.spriteId = enemyTypes[this.type][4];
                            this.sprite = this.game.effectBank[this.spriteId];
                            this.frame = 0;
                            // The next wait is 10 to 39 ticks.
                            this.timer = 10 + Utils.getInstance().nextInt(30);
                            break;
                        }
                        if (this.frame == 0) {
                            this.phase = 0;
                            break;
                        }
                        break;
                    }
                    break;
                }
                case 19: {
                    this.frame = this.sprite.nextFrame(this.frame, 1);
                    // Type 20 fires when the firing animation reaches the frame in
                    // enemyTypes[20][5]. When the animation wraps, it falls through into state 18
                    // with the walk sprite at frame 0 in the same tick.
                    if (this.frame == enemyTypes[20][5]) {
                        this.spawnProjectile();
                        break;
                    }
                    if (this.frame != 0) break;
                    this.state = 18;
                    this.spriteId = enemyTypes[20][3];
                    this.sprite = this.game.effectBank[this.spriteId];
                    this.frame = 0;
                }
                case 18: {
                    // Decisions are made only at the start of a stride. That is frame 0 when
                    // walking right and lastFrame() when walking left.
                    if (this.speedX < 0 && this.frame == this.sprite.lastFrame() || this.speedX > 0 && this.frame == 0) {
                        if (playerSide == 0 && this.speedX < 0 || playerSide == 1 && this.speedX > 0) {
                            if (detectRange - distSq < GameData.TILE_SIZE * GameData.TILE_SIZE * 12 && Utils.getInstance().nextInt(1000) > 700) {
                                this.reverseDirection();
                            }
                        } else if (this.cooldown == 0 && Utils.getInstance().nextInt(attackRange) > distSq && Utils.getInstance().nextInt(1000) > 300) {
                            nextState = 19;
                            if (this.speedX < 0) {
                                this.x += 104;
                            }
                            break;
                        }
                    }
                    // The animation shows the walking, and x jumps by one 104-pixel stride only
                    // when a cycle completes. Only the sign of speedX matters here.
                    int step = this.speedX > 0 ? 1 : -1;
                    this.frame = this.sprite.nextFrame(this.frame, step);
                    if (step > 0 && this.frame == 0) {
                        this.x += 104;
                        oldX = this.x;
                    } else if (step < 0 && this.frame == this.sprite.lastFrame()) {
                        this.x -= 104;
                        oldX = this.x;
                    }
                    // The type 20 row's hit box offsets are rewritten each tick from getMetric
                    // values of the current frame, so moveAndCollide and hit follow the animated
                    // body.
                    enemyTypes[20][7] = this.sprite.getMetric(3, this.frame);
                    enemyTypes[20][8] = enemyTypes[20][7] + this.sprite.getMetric(6, this.frame);
                    enemyTypes[20][9] = this.sprite.getMetric(5, this.frame);
                    if (!(step > 0 && this.frame == 0 || step < 0 && this.frame == this.sprite.lastFrame())) break;
                    // At a stride boundary it probes the next 104-pixel span. Being off the left
                    // edge, reaching column 150, a lead cell above 231 or no floor below the lead
                    // cell turns the enemy round.
                    int probeX = this.x + (step > 0 ? 104 : -104);
                    this.tileLeft = probeX / GameData.TILE_SIZE;
                    this.tileRight = (probeX + 104) / GameData.TILE_SIZE;
                    this.tileRow = (this.y + this.sprite.height - 1) / GameData.TILE_SIZE;
                    if (step > 0) {
                        this.leadTile = this.tileRight;
                    } else {
                        this.leadTile = this.tileLeft;
                    }
                    if (probeX >= 0 && this.tileRight != 150 && this.game.levelMap[this.tileRow][this.leadTile][2] <= 231 && this.game.levelMap[this.tileRow + 1][this.leadTile][2] >= 231) break;
                    this.reverseDirection();
                    break;
                }
            }
            // Transitions chosen in this switch go through enterState, which resets frame and may
            // load the new state's sprite.
            this.enterState(nextState);
        }
        // Runs even for airborne enemies that are not flying; this is where they fall and land.
        this.moveAndCollide(oldX);
    }

    /**
     * -1 means no transition. frame is reset first and cases may override it. Several states share
     * timer and counter, so entering a state overwrites what the previous one left.
     */
    private void enterState(int newState) {
        if (newState >= 0) {
            this.frame = 0;
            this.state = newState;
            switch (newState) {
                case 0: {
                    this.spriteId = 137;
                    this.sprite = this.game.spriteBank[37];
                    // Idle lasts 50 to 69 ticks, plus the two extra ticks from the post-decrement
                    // check in case 0.
                    this.timer = Utils.getInstance().nextInt(20) + 50;
                    break;
                }
                case 2: {
                    this.spriteId = 138;
                    this.sprite = this.game.spriteBank[38];
                    this.frame = this.sprite.lastFrame();
                    this.timer = 8;
                    this.subPhase = 0;
                    // Between 1 and 4 frame flips.
                    this.counter = Utils.getInstance().nextInt(4) + 1;
                    break;
                }
                case 3: {
                    this.spriteId = 137;
                    this.sprite = this.game.spriteBank[37];
                    this.frame = this.sprite.lastFrame();
                    break;
                }
                case 7:
                case 9: {
                    // Type 6 never stays in state 7 or 9. It goes to state 15, where updateFlip
                    // plays its own sequence from one frame before the last of sprite 12.
                    if (this.type == 6) {
                        this.state = 15;
                        this.counter = 0;
                        this.spriteId = 12;
                        this.sprite = this.game.effectBank[this.spriteId];
                        this.timer = this.sprite.lastFrame() - 1;
                        this.frame = this.sprite.lastFrame() - 1;
                        break;
                    }
                    this.spriteId = enemyTypes[this.type][4];
                    this.sprite = this.game.effectBank[this.spriteId];
                    // Types 7, 8 and 2 wait as many ticks as the sprite's last frame index before
                    // shooting; types 14, 15 and 19 start the animation at column 5's frame; the
                    // rest shoot at once.
                    if (this.type == 7 || this.type == 8 || this.type == 2) {
                        this.timer = this.sprite.lastFrame();
                    } else if (this.type == 14 || this.type == 15 || this.type == 19) {
                        this.frame = enemyTypes[this.type][5];
                    } else {
                        this.timer = 0;
                    }
                    // When the main and alternate sprites are the same, column 5 marks where
                    // firing starts in that strip. For example, type 4 has both sprites 14 and
                    // column 5 = 6, so it starts at frame 5.
                    if (enemyTypes[this.type][3] == enemyTypes[this.type][4] && enemyTypes[this.type][5] != 0) {
                        this.frame = enemyTypes[this.type][5] - 1;
                        break;
                    }
                    break;
                }
                case 6:
                case 8: {
                    this.spriteId = enemyTypes[this.type][3];
                    this.sprite = this.game.effectBank[this.spriteId];
                    // Type 9 resumes walking from the second-to-last frame.
                    if (this.type != 9) break;
                    this.frame = this.sprite.lastFrame() - 1;
                    break;
                }
                case 14: {
                    this.frame = 1;
                    break;
                }
                case 17: {
                    this.spriteId = enemyTypes[this.type][3];
                    this.sprite = this.game.effectBank[this.spriteId];
                    // phase is -1 when coming from state 11, set when state 17 was last left, so
                    // case 17 plays frames 3 down to 0 and then waits in phase 0.
                    this.frame = 3;
                    break;
                }
                case 19: {
                    // timer takes the x after the firing shift.
                    this.timer = this.x;
                    this.spriteId = enemyTypes[20][4];
                    this.sprite = this.game.effectBank[this.spriteId];
                    // While firing, the whole sprite width counts as the hit box.
                    enemyTypes[20][7] = 0;
                    enemyTypes[20][8] = this.sprite.width;
                    enemyTypes[20][9] = 0;
                }
            }
        }
    }

    /**
     * Type 6's attack, with the step kept in counter. Step 0 plays effect sprite 12 backwards for
     * timer ticks. Step 1 shows sprite 15 for 4 ticks, advancing every other tick and firing when
     * timer reaches 2. Step 2 plays sprite 12 forward for lastFrame ticks, after which it walks
     * again in state 6.
     */
    private void updateFlip() {
        if (this.counter == 0) {
            this.frame = this.sprite.nextFrame(this.frame, -1);
            if (--this.timer == 0) {
                this.counter = 1;
                this.timer = 4;
                this.spriteId = 15;
                this.sprite = this.game.effectBank[this.spriteId];
            }
        } else if (this.counter == 1) {
            if (this.timer % 2 == 0) {
                this.frame = this.sprite.nextFrame(this.frame, 1);
            }
            if (--this.timer == 0) {
                this.counter = 2;
                this.spriteId = 12;
                this.sprite = this.game.effectBank[this.spriteId];
                this.timer = this.sprite.lastFrame();
                this.frame = 0;
            } else if (this.timer == 2) {
                this.spawnProjectile();
            }
        } else if (this.counter == 2) {
            this.frame = this.sprite.nextFrame(this.frame, 1);
            if (--this.timer == 0) {
                this.spriteId = enemyTypes[this.type][3];
                this.sprite = this.game.effectBank[this.spriteId];
                this.frame = 0;
                this.state = 6;
            }
        }
    }

    /**
     * Used by waypoint bosses in state 12. Each call turns toward the player (type 21 only while
     * its timer is 0), takes one path step and then runs the attack logic.
     */
    private void updateMovement(int distSq, int playerSide) {
        if ((playerSide == 0 && this.facing == 1 || playerSide == 1 && this.facing == 0) && (this.type != 21 || this.timer == 0)) {
            this.facing = this.facing == 0 ? 1 : 0;
        }
        this.followPath();
        // Type 21 cycle in subPhase: 0 waits timer ticks, 1 extends counter by 2 per tick, 2 fires
        // phase shots every enemyParams[21][5] ticks, and 3 retracts by 2 until counter is 0. Even
        // steps and even limits keep the equality checks reachable.
        if (this.type == 21) {
            if (this.subPhase == 0) {
                if (this.timer == 0) {
                    this.subPhase = 1;
                } else {
                    --this.timer;
                }
            } else if (this.subPhase == 1) {
                this.counter += 2;
                // Below 3000 health the arm extends to 36 instead of 32.
                int armLength = this.health < 3000 ? 36 : 32;
                if (this.counter == armLength) {
                    this.subPhase = 2;
                    this.timer = enemyParams[this.type][5];
                }
            } else if (this.subPhase == 2) {
                if (this.timer == 0) {
                    // When no shots are left, phase is refilled to 3 and the arm retracts.
                    if (this.phase == 0) {
                        this.subPhase = 3;
                        this.phase = 3;
                    } else {
                        this.timer = enemyParams[this.type][5];
                        // The muzzle follows the drawn arm: facing 0, drawBoss places the first
                        // part at x + counter + 56, and 122 - 66 = 56. Example with facing 0,
                        // counter 32 and phase 3: 88 + (30 - 12) = 106 goes into column 7. Each
                        // later shot starts 10 pixels nearer the body, the spacing of the parts
                        // drawBoss draws.
                        int muzzleX = this.facing == 0 ? this.counter + 122 - 66 : 56 - this.counter;
                        if (this.facing == 0) {
                            enemyParams[this.type][7] = muzzleX + (this.phase * 10 - 12);
                        } else {
                            enemyParams[this.type][6] = muzzleX - (this.phase * 10 - 12);
                        }
                        this.spawnProjectile();
                        --this.phase;
                    }
                } else {
                    --this.timer;
                }
            } else if (this.subPhase == 3) {
                this.counter -= 2;
                if (this.counter == 0) {
                    this.timer = 10 + Utils.getInstance().nextInt(20);
                    this.subPhase = 0;
                }
            }
        } else if (this.timer == 0 && this.cooldown == 0 && Utils.getInstance().nextInt(attackRange) > distSq && Utils.getInstance().nextInt(1000) > 100) {
            this.spriteId = enemyTypes[this.type][4];
            this.sprite = this.game.effectBank[this.spriteId];
            this.frame = 0;
            this.timer = this.sprite.lastFrame() - 1;
        } else if (this.timer != 0) {
            --this.timer;
            if (this.timer == 1) {
                this.spawnProjectile();
            } else if (this.timer == 0) {
                this.spriteId = enemyTypes[this.type][3];
                this.sprite = this.game.effectBank[this.spriteId];
                this.frame = 0;
            }
        }
    }

    /**
     * Type 16's five parts live in the static segments table, with index 0 the head at the top and
     * index 4 at the bottom. Parts are processed bottom-up, so each upper part settles onto a
     * lower part already placed this tick.
     */
    private void updateSegments(int rangeTop, int rangeBottom, int playerSide) {
        if (playerSide == 0 && this.facing == 1 || playerSide == 1 && this.facing == 0) {
            this.facing = this.facing == 0 ? 1 : 0;
        }
        for (int i = 4; i >= 0; --i) {
            // Each part sways along arcOffsets around the boss x, plus a knockback in column 7
            // that decays by 1 per tick.
            Enemy.segments[i][6] += 1;
            if (Enemy.segments[i][6] == arcOffsets.length) {
                Enemy.segments[i][6] = 0;
            }
            Enemy.segments[i][4] = this.x + arcOffsets[Enemy.segments[i][6]];
            if (Enemy.segments[i][7] != 0) {
                Enemy.segments[i][4] += Enemy.segments[i][7];
                Enemy.segments[i][7] += Enemy.segments[i][7] > 0 ? -1 : 1;
            }
            // The head gets a fixed 4-pixel shift and no animation, respawn or firing; body parts
            // handle all three below.
            if (i == 0) {
                Enemy.segments[i][4] += 4;
            } else {
                Enemy.segments[i][3] = this.sprite.nextFrame(Enemy.segments[i][3], Enemy.segments[i][2]);
                if (Enemy.segments[i][0] != 0) {
                    Enemy.segments[i][0] -= 1;
                    // Respawn: the countdown from 60 does nothing until it drops below the sprite
                    // height h. Each tick after that the part grows one pixel taller and one pixel
                    // higher, with an extra 4-pixel lift on the first tick. Over h ticks it rises
                    // h + 4, which undoes the drop applied when hit destroyed it, and its hp
                    // returns to 150 at zero.
                    if (Enemy.segments[i][0] < this.sprite.height) {
                        if (Enemy.segments[i][0] == this.sprite.height - 1) {
                            Enemy.segments[i][5] -= 4;
                        }
                        Enemy.segments[i][9] += 1;
                        Enemy.segments[i][5] -= 1;
                        if (Enemy.segments[i][0] == 0) {
                            Enemy.segments[i][1] = 150;
                        }
                    }
                } else if (Enemy.segments[i][0] == 0 && this.cooldown == 0 && (this.timer != i || Utils.getInstance().nextInt(1000) > 950)) {
                    int bandTop = Enemy.segments[i][5] - GameData.TOP_BAR;
                    int bandBottom = this.y + GameData.TOP_BAR + this.sprite.height;
                    if (this.game.worldY > bandTop && this.game.worldY < bandBottom && Utils.getInstance().nextInt(1000) > 100) {
                        this.timer = i;
                        this.spawnProjectile();
                    }
                }
            }
            // A gap above the lower part larger than 4 plus this part's height starts a fall:
            // column 8 goes from -1 to 0.
            if (i < 4 && Enemy.segments[i + 1][5] - Enemy.segments[i][5] > 4 + Enemy.segments[i][9] && Enemy.segments[i][8] == -1) {
                Enemy.segments[i][8] = 0;
            }
            if (Enemy.segments[i][8] != -1) {
                Enemy.segments[i][5] += GameData.FALL_CURVE[this.fallIndex];
                // FALL_CURVE is read at this.fallIndex, not at the part's own step. Once the
                // step reaches the table length, the part falls HALF_TILE per tick.
                if (Enemy.segments[i][8] == GameData.FALL_CURVE.length) {
                    Enemy.segments[i][5] += GameData.HALF_TILE;
                } else {
                    Enemy.segments[i][8] += 1;
                }
            }
            // When the part reaches the one below, it is snapped on top of it with a 4-pixel gap,
            // or no gap when the lower part has zero height after being destroyed, and the fall
            // stops.
            if (i >= 4 || Enemy.segments[i + 1][5] - Enemy.segments[i][5] >= 4 + Enemy.segments[i][9]) continue;
            Enemy.segments[i][5] = Enemy.segments[i + 1][5] - (Enemy.segments[i][9] + (Enemy.segments[i + 1][9] != 0 ? 4 : 0));
            Enemy.segments[i][8] = -1;
        }
    }

    /**
     * Gravity, wall blocking, conveyors and map bounds for non-boss enemies, followed by a
     * hitbox refresh for all enemies. oldX is the x before this tick's moves and is used to undo
     * them.
     */
    private void moveAndCollide(int oldX) {
        if (this.boss) {
            this.hitLeft = this.x + enemyTypes[this.type][7];
            this.hitRight = this.x + enemyTypes[this.type][8];
            this.hitTop = this.y + enemyTypes[this.type][9];
            this.hitBottom = this.y + this.sprite.height;
            return;
        }
        if (!(this.flying || this.onGround || this.jumpIndex >= 0)) {
            // Falling follows FALL_CURVE and then keeps a constant HALF_TILE per tick.
            // fallIndex -1 marks the table as used up.
            if (this.fallIndex != -1) {
                this.y += GameData.FALL_CURVE[this.fallIndex];
                ++this.fallIndex;
                if (this.fallIndex == GameData.FALL_CURVE.length) {
                    this.fallIndex = -1;
                }
            } else {
                this.y += GameData.HALF_TILE;
            }
        }
        // Columns of the hit box edges. For a box wider than two columns, only tileLeft + 1 is
        // checked in between; for example, columns 3 to 6 test 3, 4 and 6.
        this.tileLeft = (this.x + enemyTypes[this.type][7]) / GameData.TILE_SIZE;
        this.tileRight = (this.x + enemyTypes[this.type][8]) / GameData.TILE_SIZE;
        int midTile = this.tileRight;
        if (this.tileRight - this.tileLeft > 1) {
            midTile = this.tileLeft + 1;
        }
        // The row just below the feet, since y + height is the first pixel under the sprite.
        this.tileRow = (this.y + this.sprite.height) / GameData.TILE_SIZE;
        // Leaving the 150 × 20 tile map kills the enemy without reward.
        if (this.tileLeft < 0 || this.tileRight >= 150 || this.tileRow >= 20 || this.tileRow < 0) {
            this.die(false, true);
        } else {
            if (this.flying) {
                this.tileRow = (this.y + (this.sprite.height >> 1)) / GameData.TILE_SIZE;
                int leftCell = this.game.levelMap[this.tileRow][this.tileLeft][2];
                int rightCell = this.game.levelMap[this.tileRow][this.tileRight][2];
                if (this.x < oldX && leftCell > 231 || this.x > oldX && rightCell > 231) {
                    this.x = oldX;
                }
            } else {
                int leftCell = this.game.levelMap[this.tileRow][this.tileLeft][2];
                int rightCell = this.game.levelMap[this.tileRow][this.tileRight][2];
                int midCell = this.game.levelMap[this.tileRow][midTile][2];
                // Any of the three foot cells at 230 or above counts as ground; a jumping enemy
                // also takes this branch.
                if (leftCell >= 230 || rightCell >= 230 || midCell >= 230 || this.jumpIndex >= 0) {
                    if (!this.onGround && this.jumpIndex < 0) {
                        // Landing snaps the feet to the top of the row and throws dust debris from
                        // spriteBank 21 at both hit box edges.
                        this.y = this.tileRow * GameData.TILE_SIZE - this.sprite.height;
                        this.game.spawnDebris(2, this.x + enemyTypes[this.type][7] - this.game.spriteBank[21].width, this.y + this.sprite.height - this.game.spriteBank[21].height, 0, 21, 0, 1, false);
                        this.game.spawnDebris(2, this.x + enemyTypes[this.type][8], this.y + this.sprite.height - this.game.spriteBank[21].height, 0, 21, 0, 0, false);
                        this.fallIndex = 0;
                        this.onGround = true;
                    }
                    // Cells 233 and 234 under the feet carry the enemy 4 pixels left or right per
                    // tick.
                    if (leftCell == 233 || rightCell == 233) {
                        this.x -= 4;
                    } else if (leftCell == 234 || rightCell == 234) {
                        this.x += 4;
                    }
                    // Walls are tested at mid-height. Any horizontal motion from this tick,
                    // whether walking, slide or conveyor, that ends beside a cell above 231 in the
                    // direction of travel is undone by returning to oldX.
                    this.tileRow = (this.y + (this.sprite.height >> 1)) / GameData.TILE_SIZE;
                    leftCell = this.game.levelMap[this.tileRow][this.tileLeft][2];
                    rightCell = this.game.levelMap[this.tileRow][this.tileRight][2];
                    if (this.x < oldX && leftCell > 231 || this.x > oldX && rightCell > 231) {
                        this.x = oldX;
                    }
                } else {
                    this.onGround = false;
                }
            }
            // Types 0 and 20 are exempt because their normal behaviour leaves x unchanged for many
            // ticks: type 0 idles and pauses, and type 20 moves only at stride ends.
            if (this.type != 0 && this.type != 20 && oldX == this.x) {
                ++this.stuckTicks;
                if (this.stuckTicks > 10) {
                    this.reverseDirection();
                    this.stuckTicks = 0;
                }
            } else {
                this.stuckTicks = 0;
            }
        }
        // Type 10 stores the settled y as its base, then lifts y by the current sine entry; state
        // 10 restores the base on the next tick.
        if (this.type == 10) {
            this.timer = this.y;
            this.y -= GameData.SINE_TABLE[this.counter];
        }
        this.hitLeft = this.x + enemyTypes[this.type][7];
        this.hitRight = this.x + enemyTypes[this.type][8];
        this.hitTop = this.y + enemyTypes[this.type][9];
        this.hitBottom = this.y + this.sprite.height;
    }

    /**
     * Steers toward the center of the current waypoint tile. The axis with the larger gap gets the
     * full speed from enemyTypes column 0, and the other axis is scaled so both arrive together.
     * Example with speed 10, dx -100 and dy 40: steps is 10, speedX +10 and speedY -4.
     */
    private void followPath() {
        int targetX = pathPoints[Enemy.pathIndex] * GameData.TILE_SIZE + GameData.TILE_SIZE / 2;
        int targetY = pathPoints[Enemy.pathIndex + 1] * GameData.TILE_SIZE + GameData.TILE_SIZE / 2;
        int centerX = this.x + (this.sprite.width >> 1);
        int dy = this.y + (this.sprite.height >> 1) - targetY;
        int dx = centerX - targetX;
        int absY = dy;
        if (absY < 0) {
            absY *= -1;
        }
        int absX = dx;
        if (absX < 0) {
            absX *= -1;
        }
        if (absY > absX) {
            this.speedY = enemyTypes[this.type][0];
            // If the gap is under one step, the division gives 0: speedY stays positive and speedX
            // keeps its last value.
            int steps = dy / this.speedY;
            if (steps != 0) {
                if (steps < 0) {
                    steps *= -1;
                } else {
                    this.speedY *= -1;
                }
                this.speedX = dx / steps * -1;
            }
        } else {
            this.speedX = enemyTypes[this.type][0];
            int steps = dx / this.speedX;
            if (steps != 0) {
                if (steps < 0) {
                    steps *= -1;
                } else {
                    this.speedX *= -1;
                }
                this.speedY = dy / steps * -1;
            }
        }
        // slow down when close to the target point
        if (absY < GameData.TILE_SIZE * 2) {
            // With TILE_SIZE 16, a 16-pixel gap gives 50%, so a speedY of 10 becomes 5. A result
            // of 0 is raised to ±1, so the enemy never stalls short of the point.
            int percent = 100 * absY / (GameData.TILE_SIZE * 2);
            int scaled = this.speedY * percent / 100;
            if (scaled == 0) {
                if (this.speedY < 0) {
                    this.speedY = -1;
                } else {
                    this.speedY = 1;
                }
            } else {
                this.speedY = scaled;
            }
        }
        if (absX < GameData.TILE_SIZE * 2) {
            int percent = 100 * absX / (GameData.TILE_SIZE * 2);
            int scaled = this.speedX * percent / 100;
            if (scaled == 0) {
                if (this.speedX < 0) {
                    this.speedX = -1;
                } else {
                    this.speedX = 1;
                }
            } else {
                this.speedX = scaled;
            }
        }
        this.x += this.speedX;
        this.y += this.speedY;
        int tileX = (this.x + (this.sprite.width >> 1)) / GameData.TILE_SIZE;
        int tileY = (this.y + (this.sprite.height >> 1)) / GameData.TILE_SIZE;
        // The enemy arrives when its center's tile equals the waypoint. The next pair follows,
        // except that a 30% roll jumps to a random even index below lastPathIndex; passing
        // lastPathIndex wraps to 0.
        if (tileX == pathPoints[Enemy.pathIndex] && tileY == pathPoints[Enemy.pathIndex + 1]) {
            Enemy.pathIndex += 2;
            int randomIndex = Utils.getInstance().nextInt(Enemy.lastPathIndex >> 1) * 2;
            if (Utils.getInstance().nextInt(1000) > 700) {
                Enemy.pathIndex = randomIndex;
            } else if (Enemy.pathIndex > Enemy.lastPathIndex) {
                Enemy.pathIndex = 0;
            }
        }
        this.frame = this.sprite.nextFrame(this.frame, 1);
    }

    /**
     * One walking step: moves by speedX, advances the frame, recomputes the edge columns from the
     * hit box offsets and the row holding the bottom pixel (height - 1), and points leadTile at
     * the edge in the direction of travel.
     */
    private void advance() {
        this.x += this.speedX;
        this.frame = this.sprite.nextFrame(this.frame, 1);
        this.tileLeft = (this.x + enemyTypes[this.type][7]) / GameData.TILE_SIZE;
        this.tileRight = (this.x + enemyTypes[this.type][8]) / GameData.TILE_SIZE;
        this.tileRow = (this.y + this.sprite.height - 1) / GameData.TILE_SIZE;
        if (this.speedX > 0) {
            this.leadTile = this.tileRight;
            this.trailTile = this.tileLeft;
        } else {
            this.leadTile = this.tileLeft;
            this.trailTile = this.tileRight;
        }
    }

    /**
     * Fills the first free pool slot with a shot from this enemy's muzzle. If the pool is full
     * nothing happens. If the start point lies outside the map, the slot stays free and cooldown
     * is untouched, so the caller can try again next tick. The type's enemyParams row must not be
     * empty.
     */
    private void spawnProjectile() {
        for (int i = 0; i < projectiles.length; ++i) {
            if (projectiles[i][0] != 0) continue;
            if (this.type == 16) {
                projectiles[i][4] = segments[this.timer][4] + enemyParams[this.type][this.facing == 0 ? 7 : 6];
                // Type 16 fires from the part chosen by timer, with Utils.randomSigned of the
                // projectile height added to the muzzle y.
                projectiles[i][5] = segments[this.timer][5] + enemyParams[this.type][8] + Utils.getInstance().randomSigned(projectileSpecs[enemyParams[this.type][0]][2]);
            } else {
                projectiles[i][4] = this.x + enemyParams[this.type][this.facing == 0 ? 7 : 6];
                projectiles[i][5] = this.y + enemyParams[this.type][8];
            }
            if (projectiles[i][4] >= 0 && projectiles[i][4] < GameData.MAP_WIDTH && projectiles[i][5] >= 0 && projectiles[i][5] < GameData.MAP_HEIGHT) {
                projectiles[i][0] = 1;
                projectiles[i][1] = enemyParams[this.type][0];
                // The horizontal speed takes its sign from facing. Type 20, whose facing stays 0,
                // aims instead at whichever side of worldX it is not on.
                projectiles[i][2] = enemyParams[this.type][1] * (this.facing == 0 ? 1 : -1);
                if (this.type == 20) {
                    projectiles[i][2] = enemyParams[this.type][1] * (this.x - this.game.worldX < 0 ? 1 : -1);
                }
                projectiles[i][3] = enemyParams[this.type][2];
                projectiles[i][8] = enemyParams[this.type][3];
                projectiles[i][9] = 0;
                // Straight shots with flag 1 are aimed at the player once, here. Trajectory shots
                // keep their flags in column 10 and are aimed, if at all, when the trajectory
                // ends.
                if (projectiles[i][8] == -1) {
                    if ((enemyParams[this.type][4] & 1) == 1) {
                        this.computeVelocity(i);
                    }
                    projectiles[i][10] = 0;
                } else {
                    projectiles[i][10] = enemyParams[this.type][4];
                }
                projectiles[i][6] = projectileSpecs[projectiles[i][1]][0];
                projectiles[i][7] = 0;
                // cooldown is set only after a successful spawn. The optional muzzle debris uses
                // columns 9 to 12.
                this.cooldown = enemyParams[this.type][5];
                if (enemyParams[this.type][9] >= 0) {
                    this.game.spawnDebris(2, this.x + (this.facing == 0 ? enemyParams[this.type][11] : enemyParams[this.type][10]), this.y + enemyParams[this.type][12], 1, enemyParams[this.type][9], 0, this.facing, false);
                }
                // Extends projectileCount past the new slot so updateProjectiles and
                // drawProjectiles reach it.
                if (i + 1 > projectileCount) {
                    projectileCount = i + 1;
                }
            }
            return;
        }
    }

    /**
     * Sorts a velocity into nine directions, stored as the frame index in column 7: 0 straight up,
     * 4 horizontal, 8 straight down, 1 to 3 upward and 5 to 7 downward, from steep to shallow.
     * Only dy² - dx² is compared, so left and right share frames and drawProjectiles mirrors by
     * vx. Example at TILE_SIZE 16, limits ±4: dx 10 and dy -3 give -91, frame 3; dx 10 and dy -10
     * give 0, frame 2.
     */
    private void classifyAngle(int index, int dx, int dy) {
        int direction = 0;
        if (dx == 0) {
            direction = dy < 0 ? 0 : 8;
        } else if (dy == 0) {
            direction = 4;
        } else {
            int diff = dy * dy - dx * dx;
            if (dy < 0) {
                direction = diff > angleHighThreshold ? 1 : (diff < angleLowThreshold ? 3 : 2);
            } else {
                direction = diff > angleHighThreshold ? 7 : (diff < angleLowThreshold ? 5 : 6);
            }
        }
        projectiles[index][7] = direction;
    }

    /**
     * Re-aims a slot at the player point (worldX + BOTTOM_MARGIN/2, worldY + TOP_BAR/2). It uses
     * the current vx or vy magnitude as the speed on the longer axis, the same scheme as
     * followPath, then refreshes the angle frame. Example with speed 8, dx 80 and dy -20: vx
     * becomes -8 and vy 2.
     */
    private void computeVelocity(int index) {
        int dx = projectiles[index][4] - (this.game.worldX + GameData.BOTTOM_MARGIN / 2);
        int dy = projectiles[index][5] - (this.game.worldY + GameData.TOP_BAR / 2);
        // Points vy toward the player first. That sign is what remains when the horizontal branch
        // finds less than one step of distance.
        if (dy > 0) {
            projectiles[index][3] *= -1;
        }
        int absY = dy;
        if (absY < 0) {
            absY *= -1;
        }
        int absX = dx;
        if (absX < 0) {
            absX *= -1;
        }
        if (absY > absX) {
            if (projectiles[index][3] < 0) {
                projectiles[index][3] *= -1;
            }
            int steps = dy / projectiles[index][3];
            if (steps != 0) {
                if (steps < 0) {
                    steps *= -1;
                } else {
                    projectiles[index][3] *= -1;
                }
                projectiles[index][2] = dx / steps * -1;
            }
        } else {
            if (projectiles[index][2] < 0) {
                projectiles[index][2] *= -1;
            }
            int steps = dx / projectiles[index][2];
            if (steps != 0) {
                if (steps < 0) {
                    steps *= -1;
                } else {
                    projectiles[index][2] *= -1;
                }
                projectiles[index][3] = dy / steps * -1;
            }
        }
        this.classifyAngle(index, projectiles[index][2], projectiles[index][3]);
    }

    /**
     * Moves every active slot below projectileCount and ends it when it strays a screen width from
     * the player, hits a wall or hits the player. projectileCount then becomes one past the last
     * slot that was active when this pass reached it.
     */
    public void updateProjectiles() {
        int activeEnd = 0;
        for (int i = 0; i < projectileCount; ++i) {
            if (projectiles[i][0] == 0) continue;
            // Trajectory flight, where column 9 is the even index of the next dx, dy pair.
            if (projectiles[i][8] != -1) {
                if (projectiles[i][9] >= trajectoryOffsets[projectiles[i][8]].length) {
                    // After the table ends, a flag-1 shot is re-aimed at the player on each of
                    // seven more ticks, while column 9 runs from the length to the length + 12 in
                    // steps of 2, and then flies straight. A shot without flag 1 holds still
                    // during those ticks.
                    if (projectiles[i][9] > trajectoryOffsets[projectiles[i][8]].length + 10) {
                        projectiles[i][8] = -1;
                    }
                    if ((projectiles[i][10] & 1) == 1) {
                        this.computeVelocity(i);
                        projectiles[i][4] += projectiles[i][2];
                        projectiles[i][5] += projectiles[i][3];
                    }
                } else {
                    int stepX = trajectoryOffsets[projectiles[i][8]][projectiles[i][9]];
                    int stepY = trajectoryOffsets[projectiles[i][8]][projectiles[i][9] + 1];
                    projectiles[i][4] += projectiles[i][2] > 0 ? stepX : -stepX;
                    projectiles[i][5] += stepY;
                    // Flag 2 turns each step into an angle frame. Without it the trajectory is
                    // dropped after its first pair and the shot continues straight.
                    if ((projectiles[i][10] & 2) == 2) {
                        this.classifyAngle(i, stepX, stepY);
                    } else {
                        projectiles[i][8] = -1;
                    }
                }
                projectiles[i][9] += 2;
            } else {
                projectiles[i][4] += projectiles[i][2];
                projectiles[i][5] += projectiles[i][3];
                // Kind 5 leaves debris sprite 102 behind it each tick.
                if (projectiles[i][1] == 5) {
                    this.game.spawnDebris(2, projectiles[i][4] + (projectiles[i][2] >= 0 ? -20 : projectileSpecs[projectiles[i][1]][1]) + Utils.getInstance().randomSigned(2), projectiles[i][5] + ((projectileSpecs[projectiles[i][1]][2] >> 1) - 10) + Utils.getInstance().randomSigned(3), 0, 102, (projectiles[i][2] > 0 ? 1 : -1) * 10, 0, false);
                }
            }
            // Angle-driven shots keep the frame from classifyAngle; the others loop their
            // animation.
            if ((projectiles[i][10] & 2) != 2) {
                projectiles[i][7] = this.game.spriteBank[projectiles[i][6]].nextFrame(projectiles[i][7], 1);
            }
            int left = projectiles[i][4];
            int right = projectiles[i][4] + projectileSpecs[projectiles[i][1]][1];
            int top = projectiles[i][5];
            int bottom = projectiles[i][5] + projectileSpecs[projectiles[i][1]][2];
            int centerY = projectiles[i][5] + (projectileSpecs[projectiles[i][1]][2] >> 1);
            boolean offScreen = false;
            // Projectiles further than a screen width from the player are removed silently, without a
            // floater.
            if (right < 0 || left > GameData.MAP_WIDTH || right < this.game.worldX - this.game.screenWidth || left > this.game.worldX + this.game.screenWidth) {
                projectiles[i][0] = 0;
                offScreen = true;
            } else {
                // The wall test uses the leading edge in the direction of flight at the vertical
                // center; tiles outside the map are never treated as walls.
                int frontX = projectiles[i][2] > 0 ? right : left;
                int tileX = frontX / GameData.TILE_SIZE;
                int tileY = centerY / GameData.TILE_SIZE;
                if (tileY >= 0 && tileY < 20 && tileX >= 0 && tileX < 150 && this.game.levelMap[tileY][tileX][2] > 231) {
                    projectiles[i][0] = 0;
                }
                // Player hits are ignored while playerState is 12.
                if (this.game.playerState != 12 && left < this.game.tileRight && right > this.game.tileLeft && top < this.game.tileBottom && bottom > this.game.tileTop) {
                    this.game.hurtPlayer(true, projectiles[i][4] + (projectileSpecs[projectiles[i][1]][1] >> 1) - projectiles[i][2] / 2, projectileSpecs[projectiles[i][1]][3]);
                    projectiles[i][0] = 0;
                    this.game.showHitEffect(top + (bottom - top >> 1), projectiles[i][2]);
                }
                // A floater of the kind in projectileSpecs column 5 marks a wall or player hit at
                // the leading edge.
                if (projectiles[i][0] == 0 && !offScreen) {
                    this.game.spawnExplosion(projectileSpecs[projectiles[i][1]][5], frontX, centerY, projectiles[i][2]);
                }
            }
            // The slot counts toward the new range even if it ended this tick; the range shrinks
            // on the next pass.
            activeEnd = i + 1;
        }
        projectileCount = activeEnd;
    }

    /**
     * Tests a player attack box against this enemy and applies damage and push. hitMode 1 gets
     * distance-based damage from explosionDamage. Other weapons except 2 deal WEAPONS[weapon][6].
     * Returns whether anything was hit.
     */
    public boolean hit(int left, int right, int top, int bottom, int weapon, int hitMode, int push, boolean noReward) {
        boolean hit = false;
        // Type 1 cannot be hit while dormant (closed, phase 0).
        if (!this.active || this.type == 1 && this.phase == 0) {
            return false;
        }
        // Type 16 tests each part's box in turn through the hit box fields; after the loop those
        // fields hold the bottom part's box until moveAndCollide recomputes them.
        if (this.type == 16) {
            int headHit = 0;
            for (int i = 0; i < 5; ++i) {
                this.hitLeft = Enemy.segments[i][4] + enemyTypes[this.type][7];
                this.hitRight = Enemy.segments[i][4] + enemyTypes[this.type][8];
                this.hitTop = Enemy.segments[i][5] + enemyTypes[this.type][9];
                this.hitBottom = Enemy.segments[i][5] + this.sprite.height;
                int damage = 0;
                if (left >= this.hitRight || right <= this.hitLeft || top >= this.hitBottom || bottom <= this.hitTop) continue;
                hit = true;
                if (hitMode == 1) {
                    int segmentCenterX = Enemy.segments[i][4] + (this.sprite.width >> 1);
                    int hitCenterX = left + (right - left >> 1);
                    damage = this.game.explosionDamage(segmentCenterX, Enemy.segments[i][5] + (this.sprite.height >> 1), hitCenterX, top + (bottom - top >> 1), weapon, right - left);
                    // Knockback per part: at TILE_SIZE 16, a hit center 20 pixels right of the
                    // part gives knock 10 and column 7 = (-8 + 10) × 2 = 4.
                    int knock = (hitCenterX - segmentCenterX) / (GameData.TILE_SIZE / 8);
                    if (segmentCenterX < hitCenterX) {
                        Enemy.segments[i][7] = (-8 + knock) * 2;
                    } else {
                        Enemy.segments[i][7] = (8 + knock) * 2;
                    }
                } else if (weapon != 2) {
                    damage = GameData.WEAPONS[weapon][6];
                    Enemy.segments[i][7] = push;
                }
                // Only standing parts, those with respawn field 0, lose hp; the head never does,
                // since its field stays nonzero.
                if (Enemy.segments[i][0] == 0) {
                    Enemy.segments[i][1] -= damage;
                }
                // The head passes damage to the boss's health at most once per call, and its frame
                // shows the damage: 3 - health/750 gives 0 at 2999 and 3 below 750.
                if (i == 0) {
                    if (headHit != 0) continue;
                    headHit = 1;
                    this.takeDamage(damage, noReward);
                    Enemy.segments[i][3] = 3 - this.health / 750;
                    continue;
                }
                // A destroyed part (hp below 0) drops by its height plus 4, collapses to height 0
                // and starts a 60-tick respawn, during which it neither fires nor loses hp.
                if (Enemy.segments[i][1] >= 0 || Enemy.segments[i][0] != 0) continue;
                Enemy.segments[i][5] += 4 + this.sprite.height;
                Enemy.segments[i][9] = 0;
                Enemy.segments[i][0] = 60;
            }
            if (hit) {
                this.setPopup(this.x + (this.sprite.width >> 1) + ((this.sprite.width >> 2) * push > 0 ? -1 : 1) - this.x, top + (bottom - top >> 1) - this.y, push);
            }
            return hit;
        }
        if (hit || left < this.hitRight && right > this.hitLeft && top < this.hitBottom && bottom > this.hitTop) {
            // Explosion damage depends on distance, and a surviving enemy is knocked away from the
            // blast center. Example at TILE_SIZE 24, divisor 16: a blast 32 pixels right of center
            // gives knock 2 and slide -8.
            if (hitMode == 1) {
                int centerX = this.x + (this.sprite.width >> 1);
                int hitCenterX = left + (right - left >> 1);
                int damage = this.game.explosionDamage(centerX, this.y + (this.sprite.height >> 1), hitCenterX, top + (bottom - top >> 1), weapon, right - left);
                this.takeDamage(damage, noReward);
                if (this.active) {
                    int knock = (hitCenterX - centerX) / (GameData.TILE_SIZE - GameData.TILE_SIZE / 3);
                    this.slide = centerX < hitCenterX ? -10 + knock : 10 + knock;
                }
            } else if (weapon != 2) {
                // Bigger enemies resist push. For a 40 x 30 box and damage 20: 1200 / 200 = 6
                // pixels less slide. Damage 0 in WEAPONS would divide by zero.
                int resistance = (this.hitRight - this.hitLeft) * (this.hitBottom - this.hitTop) / (GameData.WEAPONS[weapon][6] * 10);
                if (push < 0) {
                    resistance *= -1;
                }
                this.slide += (push >> 1) - resistance;
                this.takeDamage(GameData.WEAPONS[weapon][6], noReward);
            }
            hit = true;
        }
        // Only types with enemyTypes column 12 equal to 1 show a popup.
        if (hit && enemyTypes[this.type][12] == 1) {
            this.setPopup(this.x + (this.sprite.width >> 1) + ((this.sprite.width >> 2) * push > 0 ? -1 : 1) - this.x, top + (bottom - top >> 1) - this.y, push);
        }
        return hit;
    }

    /**
     * Picks one of two popup sprites at random and mirrors it by direction. For direction 1 the
     * offset moves left by the popup width, and sprite 76 is raised by 13, 18 or 36 pixels
     * depending on the tile size.
     */
    private void setPopup(int offsetX, int offsetY, int direction) {
        this.popupX = offsetX;
        this.popupY = offsetY;
        int roll = Utils.getInstance().nextInt(1000);
        this.hitPopup = this.game.spriteBank[roll > 500 ? 76 : 77];
        this.popupFrame = 0;
        this.popupDirection = direction < 0 ? 0 : 1;
        if (this.popupDirection > 0) {
            this.popupX -= this.hitPopup.width;
        }
        if (this.hitPopup == this.game.spriteBank[76]) {
            if (GameData.TILE_SIZE == 16) {
                this.popupY -= 13;
            } else if (GameData.TILE_SIZE == 24) {
                this.popupY -= 18;
            } else {
                this.popupY -= 36;
            }
        }
    }

    /**
     * Kills the enemy at 0 health or below, but the turn logic still runs afterwards. A non-boss,
     * or boss type 6, that is walking away from the player turns toward it when hit.
     */
    private void takeDamage(int amount, boolean noReward) {
        this.health -= amount;
        if (this.health <= 0) {
            this.die(true, noReward);
        }
        int playerSide = this.x > this.game.worldX ? 1 : 0;
        if ((playerSide == 0 && this.speedX < 0 || playerSide == 1 && this.speedX > 0) && (!this.boss || this.boss && this.type == 6)) {
            this.reverseDirection();
        }
    }

    /**
     * Deactivates the enemy and spawns its death floater. A boss ends the level.
     * Otherwise, unless noReward, there is a 50% chance to place a pickup. Score and kills count
     * only for a kill with reward.
     */
    public void die(boolean killed, boolean noReward) {
        int centerX = this.x + (this.sprite.width >> 1);
        int centerY = this.y + (this.sprite.height >> 1);
        this.active = false;
        // Exploding enemies also set off the game's explosion of kind 3 at their center.
        if (this.exploding) {
            this.game.explode(3, centerX, centerY, false);
        }
        this.game.spawnExplosion(enemyTypes[this.type][10], centerX, centerY, 0);
        // Killing a boss ends the level whatever noReward says and clears pickupCount.
        if (this.boss) {
            this.game.levelFinished = true;
            this.game.pickupCount = 0;
        } else if (!noReward) {
            int roll = Utils.getInstance().nextInt(1000);
            if (roll >= 500) {
                int tileX = centerX / GameData.TILE_SIZE;
                int tileY = centerY / GameData.TILE_SIZE;
                int freeRows = 0;
                int groundRow = 0;
                // look for solid ground below the drop position
                if (tileY > 1) {
                    // Scans down from two rows above the center tile. An empty cell (0) counts as
                    // free, a cell from 1 to 230 cancels the drop, and the first cell above 230 is
                    // ground, with groundRow the row above it.
                    for (int i = tileY - 2; i < 20; ++i) {
                        if (!(this.game.levelMap[i][tileX][2] >= 231) && this.game.levelMap[i][tileX][2] != 0) {
                            freeRows = 0;
                            break;
                        }
                        if (this.game.levelMap[i][tileX][2] > 230) {
                            groundRow = i - 1;
                            break;
                        }
                        ++freeRows;
                    }
                }
                // The drop needs ground below, at least two free rows and empty item layers
                // (index 1) in the three rows above the ground.
                if (freeRows > 1 && groundRow > 0 && tileY > 0 && tileY < 19 && tileX >= 0 && tileX < 150 && this.game.levelMap[groundRow - 1][tileX][1] == 0 && (tileY < 2 || this.game.levelMap[groundRow - 2][tileX][1] == 0) && (tileY < 3 || this.game.levelMap[groundRow - 3][tileX][1] == 0)) {
                    // The pickup goes into layer 2 at the enemy's center tile, not at groundRow.
                    // It is 209 with variant 0 to 3 half the time, and otherwise 204 plus 0 to 2,
                    // or 208 on a 10% roll. The cell above stores variant × 32.
                    int variant = Utils.getInstance().nextInt(1000);
                    roll = variant > 500 ? 209 : 204;
                    if (roll == 209) {
                        variant = Utils.getInstance().nextInt(4);
                        this.game.levelMap[tileY][tileX][2] = 209;
                    } else {
                        variant = Utils.getInstance().nextInt(3);
                        if (Utils.getInstance().nextInt(1000) > 900) {
                            variant = 4;
                        }
                        this.game.levelMap[tileY][tileX][2] = 204 + variant;
                    }
                    this.game.levelMap[tileY - 1][tileX][2] = variant * 32;
                }
            }
        }
        // Contact explosions and map exits call die with killed false, so they give no score.
        if (killed && !noReward) {
            this.game.addScore(centerX, this.y, enemyTypes[this.type][11]);
            this.game.kills++;
        }
    }

    /**
     * Draws active enemies offset by the view origin and skips non-bosses outside the view
     * rectangle. The popup advances one frame per render call, so it animates at the draw rate.
     */
    public void render() {
        if (!this.active) {
            return;
        }
        // Bosses are drawn by drawBoss(), which also draws their health bar and, while the body
        // is on screen (not type 16), the projectiles. Projectiles of other enemies are not drawn
        // here.
        if (this.boss) {
            this.drawBoss();
        } else if (this.x < this.game.viewRight && this.x + this.sprite.width > this.game.viewLeft && this.y < this.game.viewBottom && this.hitBottom > this.game.viewTop) {
            this.sprite.drawFrameFlipped(this.game.graphics, this.x - this.game.viewLeft, this.y - this.game.viewTop, this.frame, this.facing, -1);
        }
        if (this.hitPopup != null) {
            this.hitPopup.drawFrameFlipped(this.game.graphics, this.x + this.popupX - this.game.viewLeft, this.y - this.game.viewTop + this.popupY, this.popupFrame, this.popupDirection, -1);
            this.popupFrame = this.hitPopup.nextFrame(this.popupFrame, 1);
            if (this.popupFrame == 0) {
                this.hitPopup = null;
            }
        }
    }

    public void drawBoss() {
        if (this.type == 16) {
            for (int i = 0; i < 5; ++i) {
                if (i == 0) {
                    // The head uses the alternate sprite and carries the boss health bar.
                    this.game.effectBank[enemyTypes[this.type][4]].drawFrameFlipped(this.game.graphics, Enemy.segments[i][4] - this.game.viewLeft, Enemy.segments[i][5] - this.game.viewTop, Enemy.segments[i][3], 0, -1);
                    this.game.drawHealthBar(Enemy.segments[i][4] + (this.game.effectBank[enemyTypes[this.type][4]].width >> 1), Enemy.segments[i][5], this.health, enemyTypes[this.type][1]);
                    continue;
                }
                if (Enemy.segments[i][0] == 0) {
                    this.sprite.drawFrameFlipped(this.game.graphics, Enemy.segments[i][4] - this.game.viewLeft, Enemy.segments[i][5] - this.game.viewTop, Enemy.segments[i][3], 0, -1);
                    continue;
                }
                // Parts whose countdown is still above the sprite height are not drawn.
                if (!(Enemy.segments[i][0] <= this.sprite.height)) continue;
                // a respawning segment is drawn as two halves growing apart
                int left = Enemy.segments[i][4] - this.game.viewLeft;
                int right = left + this.sprite.width;
                int top = Enemy.segments[i][5] - this.game.viewTop;
                // The grown height is split into upper and lower halves, and each half is drawn
                // through clip region 1: the top of the sprite above, its bottom below.
                int lowerHalf = Enemy.segments[i][9] >> 1;
                int upperHalf = Enemy.segments[i][9] - lowerHalf;
                Sprite.setClipRegion(1, left, top, right - left, upperHalf);
                this.sprite.drawFrameFlipped(this.game.graphics, left, top, Enemy.segments[i][3], 0, 1);
                int lowerTop = top + upperHalf;
                Sprite.setClipRegion(1, left, lowerTop, right - left, lowerHalf);
                this.sprite.drawFrameFlipped(this.game.graphics, left, lowerTop + lowerHalf - this.sprite.height, Enemy.segments[i][3], 0, 1);
            }
        } else {
            if (this.type == 21) {
                // Type 21's arm sprite slides out from x by counter, and phase small parts follow
                // 10 pixels apart.
                int partX = this.x + (this.facing == 0 ? this.counter : -this.counter);
                this.game.effectBank[1].drawFrameFlipped(this.game.graphics, partX - this.game.viewLeft, this.y - this.game.viewTop, 0, this.facing, -1);
                partX += 56;
                for (int i = 0; i < this.phase; ++i) {
                    this.game.spriteBank[65].drawFrameFlipped(this.game.graphics, partX - this.game.viewLeft - 12, this.y + 22 - this.game.viewTop, 0, 0, -1);
                    partX += (this.facing == 0 ? 10 : -10);
                }
            }
            if (this.type != 16 && this.x < this.game.viewRight && this.x + this.sprite.width > this.game.viewLeft && this.y < this.game.viewBottom && this.hitBottom > this.game.viewTop) {
                this.sprite.drawFrameFlipped(this.game.graphics, this.x - this.game.viewLeft, this.y - this.game.viewTop, this.frame, this.facing, -1);
                this.drawProjectiles();
            }
            if (this.type == 21) {
                if (this.health > 3000) {
                    // Above 3000 health, a stage frame from effectBank 0 is drawn instead of a
                    // bar: frame 0 for 4001 to 4500, 1 for 3501 to 4000 and 2 for 3001 to 3500.
                    int stage = 2 - (this.health - 3001) / 500;
                    this.game.effectBank[0].drawFrameFlipped(this.game.graphics, this.x - this.game.viewLeft - 28, this.y - this.game.viewTop - 24, stage, 0, -1);
                } else {
                    this.game.drawHealthBar(this.x + (this.sprite.width >> 1), this.y, this.health, 3000);
                }
            } else {
                this.game.drawHealthBar(this.x + (this.sprite.width >> 1), this.y, this.health, enemyTypes[this.type][1]);
            }
        }
    }

    public void drawProjectiles() {
        for (int i = 0; i < projectileCount; ++i) {
            if (projectiles[i][0] == 0) continue;
            // Mirrored when vx is zero or negative.
            this.game.spriteBank[projectiles[i][6]].drawFrameFlipped(this.game.graphics, projectiles[i][4] - this.game.viewLeft, projectiles[i][5] - this.game.viewTop, projectiles[i][7], projectiles[i][2] > 0 ? 0 : 1, -1);
        }
    }

    /**
     * Negates speedX. For types other than 20 it also steps one speedX in the new direction at
     * once and flips facing; type 20 keeps facing 0 and only changes the sign used for its next
     * stride.
     */
    private void reverseDirection() {
        this.speedX *= -1;
        if (this.type != 20) {
            this.x += this.speedX;
            this.facing = this.facing == 0 ? 1 : 0;
        }
    }

    /**
     * Field order and widths must match writeState exactly; adding a field changes the 93-byte
     * record length in both methods.
     */
    public int readState(byte[] data, int offset) {
        this.active = this.game.codec.readInt(data, offset, 1) == 1;
        this.type = this.game.codec.readInt(data, ++offset, 1);
        this.x = this.game.codec.readInt(data, ++offset, 4);
        this.y = this.game.codec.readInt(data, offset += 4, 4);
        this.health = this.game.codec.readInt(data, offset += 4, 2);
        this.hitLeft = this.game.codec.readInt(data, offset += 2, 4);
        this.hitTop = this.game.codec.readInt(data, offset += 4, 4);
        this.hitRight = this.game.codec.readInt(data, offset += 4, 4);
        this.hitBottom = this.game.codec.readInt(data, offset += 4, 4);
        this.speedX = this.game.codec.readInt(data, offset += 4, 4);
        this.speedY = this.game.codec.readInt(data, offset += 4, 4);
        this.slide = this.game.codec.readInt(data, offset += 4, 4);
        this.flying = this.game.codec.readInt(data, offset += 4, 1) == 1;
        // The cast keeps only the low 8 bits as a signed value, so the -1 marker written in one
        // byte can read back as -1 instead of 255.
        this.fallIndex = (byte) this.game.codec.readInt(data, ++offset, 1);
        this.onGround = this.game.codec.readInt(data, ++offset, 1) == 1;
        this.tileRow = this.game.codec.readInt(data, ++offset, 4);
        this.tileLeft = this.game.codec.readInt(data, offset += 4, 4);
        this.tileRight = this.game.codec.readInt(data, offset += 4, 4);
        this.state = this.game.codec.readInt(data, offset += 4, 1);
        this.cooldown = this.game.codec.readInt(data, ++offset, 1);
        this.spriteId = this.game.codec.readInt(data, ++offset, 2);
        this.frame = this.game.codec.readInt(data, offset += 2, 1);
        this.facing = this.game.codec.readInt(data, ++offset, 1);
        this.timer = this.game.codec.readInt(data, ++offset, 4);
        this.counter = this.game.codec.readInt(data, offset += 4, 4);
        this.phase = this.game.codec.readInt(data, offset += 4, 4);
        this.subPhase = this.game.codec.readInt(data, offset += 4, 4);
        this.jumpIndex = this.game.codec.readInt(data, offset += 4, 4);
        this.boss = this.game.codec.readInt(data, offset += 4, 1) == 1;
        this.exploding = this.game.codec.readInt(data, ++offset, 1) == 1;
        this.fixed = this.game.codec.readInt(data, ++offset, 1) == 1;
        this.leadTile = this.game.codec.readInt(data, ++offset, 4);
        this.trailTile = this.game.codec.readInt(data, offset += 4, 4);
        this.stuckTicks = this.game.codec.readInt(data, offset += 4, 1);
        return ++offset;
    }

    /**
     * Writes fields in the same order and with the same widths as readState reads them. sprite and
     * hitPopup are not saved, so reset(true) rebuilds sprite from spriteId.
     */
    public int writeState(byte[] data, int offset) {
        offset = this.game.codec.writeInt(data, offset, this.active ? 1L : 0L, 1);
        offset = this.game.codec.writeInt(data, offset, this.type, 1);
        offset = this.game.codec.writeInt(data, offset, this.x, 4);
        offset = this.game.codec.writeInt(data, offset, this.y, 4);
        offset = this.game.codec.writeInt(data, offset, this.health, 2);
        offset = this.game.codec.writeInt(data, offset, this.hitLeft, 4);
        offset = this.game.codec.writeInt(data, offset, this.hitTop, 4);
        offset = this.game.codec.writeInt(data, offset, this.hitRight, 4);
        offset = this.game.codec.writeInt(data, offset, this.hitBottom, 4);
        offset = this.game.codec.writeInt(data, offset, this.speedX, 4);
        offset = this.game.codec.writeInt(data, offset, this.speedY, 4);
        offset = this.game.codec.writeInt(data, offset, this.slide, 4);
        offset = this.game.codec.writeInt(data, offset, this.flying ? 1L : 0L, 1);
        offset = this.game.codec.writeInt(data, offset, this.fallIndex, 1);
        offset = this.game.codec.writeInt(data, offset, this.onGround ? 1L : 0L, 1);
        offset = this.game.codec.writeInt(data, offset, this.tileRow, 4);
        offset = this.game.codec.writeInt(data, offset, this.tileLeft, 4);
        offset = this.game.codec.writeInt(data, offset, this.tileRight, 4);
        offset = this.game.codec.writeInt(data, offset, this.state, 1);
        offset = this.game.codec.writeInt(data, offset, this.cooldown, 1);
        offset = this.game.codec.writeInt(data, offset, this.spriteId, 2);
        offset = this.game.codec.writeInt(data, offset, this.frame, 1);
        offset = this.game.codec.writeInt(data, offset, this.facing, 1);
        offset = this.game.codec.writeInt(data, offset, this.timer, 4);
        offset = this.game.codec.writeInt(data, offset, this.counter, 4);
        offset = this.game.codec.writeInt(data, offset, this.phase, 4);
        offset = this.game.codec.writeInt(data, offset, this.subPhase, 4);
        offset = this.game.codec.writeInt(data, offset, this.jumpIndex, 4);
        offset = this.game.codec.writeInt(data, offset, this.boss ? 1L : 0L, 1);
        offset = this.game.codec.writeInt(data, offset, this.exploding ? 1L : 0L, 1);
        offset = this.game.codec.writeInt(data, offset, this.fixed ? 1L : 0L, 1);
        offset = this.game.codec.writeInt(data, offset, this.leadTile, 4);
        offset = this.game.codec.writeInt(data, offset, this.trailTile, 4);
        offset = this.game.codec.writeInt(data, offset, this.stuckTicks, 1);
        return offset;
    }

    static {
        // Ten shared slots, so at most ten enemy shots exist at once across all enemies.
        Enemy.projectiles = new int[10][11];
        Enemy.projectileCount = 0;
        // Room for ten waypoint pairs.
        Enemy.pathPoints = new int[20];
        Enemy.lastPathIndex = 0;
        Enemy.pathIndex = 0;
        Enemy.segments = new int[5][10];
        Enemy.jumpOffsets = new int[]{-24, -20, -16, -8, -4, -2};
        Enemy.arcOffsets = new int[]{-48, -46, -42, -34, -22, -8, 8, 22, 34, 42, 46, 48, 48, 46, 42, 34, 22, 8, -8, -22, -34, -42, -46, -48};
        angleHighThreshold = GameData.TILE_SIZE / 4;
        angleLowThreshold = Enemy.angleHighThreshold * -1;
        // One row per enemy type. Columns: [0] speed, [1] health, [2] initial state, [3] main
        // sprite id, [4] alternate sprite id, [5] frame number, [6] flag bits (1 boss, 2
        // flying, 4 exploding, 8 fixed), [7] hitbox left offset, [8] hitbox right offset, [9]
        // hitbox top offset, [10] floater kind on death, [11] score, [12] popup on hit when 1.
        // Sprite ids above 100 select spriteBank[id - 100]. Negative [7] and [8] are filled in
        // on the first spawn of the type.
        Enemy.enemyTypes = new int[][]{{6, 160, 0, 137, 137, 0, 4, -2, -2, -2, 3, 100, 0}, {0, 300, 5, 134, 135, 0, 8, 20, 60, 30, 1, 100, 0}, {5, 300, 8, 2, 8, 0, 2, -2, -2, -2, 2, 150, 1}, {0, 300, 13, 10, 10, 1, 12, 26, 58, -2, 2, 100, 0}, {8, 300, 6, 14, 14, 6, 0, -2, -1, -1, 1, 100, 1}, {8, 200, 11, 15, 15, 0, 4, -1, -2, 8, 2, 70, 0}, {10, 3000, 6, 9, 15, 0, 1, 20, 80, 30, 2, 10, 1}, {10, 300, 6, 2, 4, 0, 0, -2, -2, -2, 2, 150, 1}, {6, 300, 8, 7, 8, 0, 2, -2, -2, -2, 2, 170, 1}, {8, 300, 6, 13, 17, 0, 0, -2, -2, -2, 2, 150, 1}, {8, 300, 10, 20, 22, 0, 4, -2, -2, -2, 2, 100, 0}, {10, 3000, 12, 25, 29, 0, 3, -2, -2, -2, 2, 10, 1}, {20, 160, 11, 4, 4, 0, 0, 20, 130, 20, 2, 100, 0}, {10, 300, 17, 6, 5, 0, 4, 16, 78, 10, 2, 100, 0}, {8, 300, 6, 12, 13, 8, 0, 14, 50, 10, 2, 150, 1}, {8, 300, 6, 18, 19, 8, 0, -2, -2, -2, 2, 150, 1}, {5, 2999, 16, 0, 1, 0, 3, 10, 58, -2, 2, 10, 1}, {6, 300, 11, 1, 1, 0, 4, -2, -2, -2, 2, 100, 1}, {6, 300, 8, 4, 4, 0, 2, -2, -2, -2, 2, 200, 1}, {6, 300, 6, 6, 7, 3, 0, -2, -2, -2, 2, 150, 1}, {6, 350, 18, 9, 10, 6, 0, -2, -2, -2, 2, 300, 0}, {10, 4500, 12, 3, 3, 0, 3, -2, -2, -2, 2, 10, 1}};
        Enemy.enemyParams = new int[][]{new int[0], {0, 10, 0, -1, 0, 25, 0, 64, 28, 36, -46, 84, 24}, {0, 10, 5, -1, 1, 30, 10, 88, 100, -1}, {4, 14, 0, -1, 0, 25, 16, 16, 14, -1}, {3, 12, 0, -1, 0, 20, 6, 42, 14, 116, -48, 76, 0}, {0, 0, 0, -1, 0, 0, 0, 0, 0, -1}, {3, 12, 0, -1, 0, 20, 0, 72, 50, 116, -42, 106, 40}, {1, 16, 0, -1, 0, 12, 0, 64, 26, -1, 0, 0, 0}, {0, 2, 12, 0, 0, 20, 14, 80, 40, -1}, {3, 20, 0, -1, 0, 20, 0, 48, 54, 118, -46, 82, 42}, new int[0], {0, 8, 4, -1, 1, 20, 16, 96, 64, -1}, {0, 0, 0, -1, 0, 0, 0, 0, 0, -1}, new int[0], {1, 12, 0, -1, 0, 20, 0, 28, 60, 12, -42, 66, 50}, {3, 15, 0, -1, 0, 20, 0, 60, 60, 120, -48, 104, 48}, {5, 16, 0, -1, 0, 50, 0, 46, 14, -1}, new int[0], {2, 4, 8, -1, 0, 20, 36, 38, 28, -1}, {1, 15, 0, -1, 0, 20, 2, 40, 28, 108, -46, 80, 16}, {6, 8, 5, 1, 3, 60, -2, -2, 0, -1}, {6, 12, 6, 1, 3, 15, -2, -2, 22, -1}};
        Enemy.trajectoryOffsets = new int[][]{{12, 4, 8, 12, 4, 24}, {0, -48, 0, -36, 0, -28, 0, -20, 2, -16, 4, -8, 4, -4, 8, -2, 12, 2, 16, 4}, {0, -36, 0, -28, 0, -24, 0, -20, 2, -16, 4, -8, 4, -4, 8, -2, 12, 2, 16, 4}};
        // Indexed by projectile kind: [0] spriteBank index, [1] width, [2] height, [3] damage,
        // [4] unused here, [5] floater kind used when the projectile ends.
        Enemy.projectileSpecs = new int[][]{{39, 16, 16, 50, 3, 0}, {40, 36, 14, 50, 4, 0}, {41, 18, 32, 100, 5, 3}, {62, 34, 10, 70, 2, 0}, {63, 34, 10, 100, 4, 0}, {64, 26, 18, 100, 4, 4}, {65, 34, 34, 100, 5, 1}};
        // For example, a columnCount of 12 gives 6 + 4 = 10 columns.
        Enemy.detectTiles = GameData.columnCount / 2 + GameData.columnCount / 3;
        // A squared pixel distance, compared against dx*dx. With TILE_SIZE 16 and detectTiles 10 it
        // is 160*160 = 25600. The check nextInt(detectRange) > distSq passes with probability of
        // about 1 - distSq/detectRange, so nearer players are noticed more often.
        Enemy.detectRange = GameData.TILE_SIZE * Enemy.detectTiles * (GameData.TILE_SIZE * Enemy.detectTiles);
        // Shooting needs the player inside 80% of the squared detection range, for example 20480
        // when detectRange is 25600.
        Enemy.attackRange = Enemy.detectRange - Enemy.detectRange / 5;
    }
}
