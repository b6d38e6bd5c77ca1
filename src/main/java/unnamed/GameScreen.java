/*
 * Runs the game as a state machine on a single thread. run() waits for canvas focus, then loops at
 * most one frame per 50 ms, and each frame calls updateState, which acts on gameState. The states
 * are splash images (10), chunked resource loading (1), window-driven screens (2), a pre-game step
 * (3), per-tick play (4), the level-end score count-up (5), text entry (6) and waiting on a
 * request (7). setState runs each state's entry work, then stores gameState and clears key and
 * touch input. When loading finishes, buildGame lays out sprites, the on-screen keyboard and the
 * buttons, then opens the first window. Most hooks here are empty and can be overridden.
 */
package unnamed;

import com.trantorgames.AK47;

import javax.microedition.lcdui.Graphics;

public class GameScreen extends GameData implements Runnable {

  /**
   * The redraw flag starts true and only states 1, 2 and 10 clear it. An unlisted state value does
   * nothing here except become gameState.
   */
  public void setState(int newState) {

    redraw = true;
    switch (newState) {
      case 1:
        // Starts loading the resource for the current stage; updateLoading then finishes the
        // resources in order up to stage 6.
        Utils.getInstance().loadResource(resourcePaths[stage], resourceSizes[stage]);
        redraw = false;
        break;

      case 2:
        redraw = false;
        screen.isOpen = true;
        break;

      case 3:
        // Passes loadedGame as the restoreState argument of the pre-game hook.
        initPreGame(loadedGame);
        break;

      case 4:
        buttonGroup = 2;
        break;

      case 5:
        hasScore = false;
        player.stop();
        // The twentieth level (currentLevel 19) ends the run through command 22 instead of showing
        // a score screen.
        if (currentLevel + 1 == 20) {
          profileStore.addPoints(10000);
          KybernatorGame.getInstance().handleCommand(22, 0, 0);
          // Returning here skips the gameState assignment and the key and touch reset at the end
          // of this method.
          return;
        }
        // Every fifth level awards a fixed 5000 and rebuilds text line 19 from lines 20,
        // 30 + currentArea + 1 and 18 plus the formatted score; for area 0 the middle part is line 31.
        if ((currentLevel + 1) % 5 == 0) {
          KybernatorGame.getInstance().kills = 0;
          KybernatorGame.getInstance().levelBonus = 5000;
          profileStore.addPoints(KybernatorGame.getInstance().levelBonus);
          Utils.getInstance().formatNumber(stringBuffer, KybernatorGame.getInstance().levelBonus, 0, 6);
          currentLines[19].delete(0, currentLines[19].length());
          currentLines[19].append(currentLines[20]);
          currentLines[19].append(currentLines[30 + currentArea + 1]);
          currentLines[19].append("\n\n");
          currentLines[19].append(currentLines[18]);
          currentLines[19].append(stringBuffer);
          // Overwriting newState makes gameState become 2 at the end, so the frame loop drives screen
          // directly instead of the score count-up of state 5.
          newState = 2;
          screen.open(16);
          break;
        }
        // On an ordinary level, kills times 100 is added to the profile at once, while levelBonus
        // starts at 0 and rises on screen in state 5. For example, 7 kills add 700 points
        // immediately.
        profileStore.addPoints(KybernatorGame.getInstance().kills * 100);
        KybernatorGame.getInstance().levelBonus = 0;
        KybernatorGame.getInstance().updateBonusText();
        screen.open(16);
        break;

      case 6:
        currentLines[104] = HEADER_CODE;
        currentLines[117].setLength(0);
        keyboardCursor = 0;
        capsLock = 0;
        screen.open(22);
        break;

      case 7:
        // A requestStatus of -1 keeps state 7 polling until the status becomes 0 or 1, or until
        // the timeout forces it.
        requestStatus = -1;
        requestTimeout = 1000;
        break;

      case 10:
        splashImage = null;
        // Drops the previous splash image before loading the next, so the two are never held
        // together.
        System.gc();
        try {
          splashImage = ScriptRunner.loadImage(imagePathPrefix + GameData.SPLASH_IMAGE_PATHS[splashIndex]);
          splashStartMillis = System.currentTimeMillis();
          redraw = false;
        } catch (Exception exception) {
          splashImage = null;
          // Backdating splashStartMillis by 1500 ms makes the next update treat this splash as already
          // expired, so a missing image is skipped at once.
          splashStartMillis = System.currentTimeMillis() - 1500L;
        }
        break;
    }
    gameState = newState;
    codec.keyState = 0;
    codec.keyPressed = 0;

    resetInput();
  }

  /**
   * Called once per frame by run, and only while the canvas orientation is 0.
   */
  protected void updateState() {
    Utils.getInstance().update();
    switch (gameState) {
      case 1:
        updateLoading();
        break;

      case 2:
        screen.update();
        break;

      case 3:
        updatePreGame(loadedGame);
        break;

      case 4:
        onTick();
        break;

      case 5:
        // Counts kills down one per frame, adding 100 to levelBonus each time; 7 kills take 7
        // frames and add 700.
        if (KybernatorGame.getInstance().kills != 0) {
          KybernatorGame.getInstance().levelBonus += 100;
          KybernatorGame.getInstance().kills--;
          KybernatorGame.getInstance().updateBonusText();
        }
        screen.update();
        break;

      case 6:
        updateTextInput();
        screen.update();
        break;

      case 7:
        redraw = true;
        // Post-decrement: the test sees the old value, so with requestTimeout set to 1000 by setState(7)
        // the timeout fires on the 1001st tick, forcing requestStatus to 1 and the result code to 0.
        if (requestTimeout-- <= 0L) {
          requestStatus = 1;
          scoreClient.resultCode = 0;
        }
        if (requestStatus == 1) {
          // Status 0 and status 1 both return to the state held in menuIndex and then call
          // onRequestDone. The outcome stays in requestStatus and scoreClient.resultCode.
          setState(menuIndex);
          onRequestDone();
        }
        if (requestStatus == 0) {
          setState(menuIndex);
          onRequestDone();
        }
        break;

      case 10:
        // show each splash image for 1.5 seconds
        if (System.currentTimeMillis() - splashStartMillis > 1500L) {
          splashIndex++;
          // After the last splash image one more screen is shown; only when splashIndex passes the
          // array length does loading (state 1) start.
          if (splashIndex == GameData.SPLASH_IMAGE_PATHS.length) {
            splashImage = null;
            System.gc();
            // With the start time backdated, the next tick pushes splashIndex past the array
            // length and starts loading, and t.png is still held in splashImage.
            splashStartMillis = System.currentTimeMillis() - 1500L;
            redraw = true;
            try {
              splashImage = ScriptRunner.loadImage(imagePathPrefix + "/t.png");
            } catch (Exception exception1) {
              splashImage = null;
            }
            break;
          }
          if (splashIndex > GameData.SPLASH_IMAGE_PATHS.length)
            setState(1);
          else
            setState(10);
        }
        break;
    }
  }

  protected void updateLoading() {
    // processNextChunk reports whether the current resource is complete. Each completed one
    // advances stage and starts the next. After stage 6, the text lines for languageIndex are
    // selected and the game is built.
    resourceLoaded = codec.processNextChunk();
    if (resourceLoaded) {
      if (stage < 6) {
        stage++;
        codec.loadResource(resourcePaths[stage], resourceSizes[stage]);
        return;
      }
      currentLines = textLines[languageIndex];
      buildGame();
    }
  }

  private void buildGame() {
    System.out.println("currentLanguage:" + languageIndex);
    // A saved game state is read from the profile only when this is not the first run and a game
    // is being restored.
    if(!firstRun && loadedGame)
      profileStore.loadGameState(ScoreClient.getInstance().userName);
    System.out.println("currentLanguage:" + languageIndex);
    packedData = chunks[0];
    unpackedData = chunks[1];
    System.gc();
    tileGrid = new Sprite[][] {
        { spriteBank[67], spriteBank[68], spriteBank[69], spriteBank[70], spriteBank[72], spriteBank[79],
            spriteBank[73], null },
        { spriteBank[67], spriteBank[68], spriteBank[69], spriteBank[70], spriteBank[72], spriteBank[79],
            null, null },
        { null, null, null, null, spriteBank[72], null,
            spriteBank[73], spriteBank[80] } };
    fonts = new Sprite[] {
        spriteBank[66], spriteBank[75] };
    // Each option's first column is copied as its initial choice.
    for (int i = 0; i < OPTIONS.length; i++)
      initialOptionChoices[i][0] = OPTIONS[i][0];

    // character grid: rows needed to hold all characters, cells sized to the screen width
    keyboardRows = GameData.LOWER_CHARSET.length() / GameData.KEYBOARD_COLUMNS;
    keyboardRows += GameData.LOWER_CHARSET.length() % GameData.KEYBOARD_COLUMNS != 0 ? 1 : 0;
    keyPitchX = screenWidth / GameData.KEYBOARD_COLUMNS;
    keyPitchY = keyPitchX;
    int gridWidth = (GameData.KEYBOARD_COLUMNS - 1) * keyPitchX + spriteBank[80].width;
    int gridHeight = (keyboardRows - 1) * keyPitchY + spriteBank[80].height;
    // Subtraction binds before the shift, so this halves the free width and centres the grid.
    keyboardX = screenWidth - gridWidth >> 1;
    keyboardY = screenHeight - gridHeight >> 1;
    // The frame box reaches one key pitch beyond the grid on the left and right, 1.5 pitches above
    // it and 0.5 below it. inputFieldY sits 0.75 pitch above the grid, in the middle of that top
    // margin.
    layoutPositions[6] = keyboardX - keyPitchX;
    layoutPositions[7] = keyboardY - keyPitchY - keyPitchY / 2;
    layoutPositions[8] = gridWidth + keyPitchX + keyPitchX;
    layoutPositions[9] = gridHeight + (keyPitchY + keyPitchY);
    inputFieldY = keyboardY - (keyPitchY + keyPitchY / 2) / 2;
    windowPaddings = new int[][] {
        { 50, GameData.PANEL_TILES, 30, 18, 18, 12, 2, 36, 0, GameData.ROW_GAP, -6, -8 },
        { 50, GameData.PANEL_TILES, 30, 18, 18, 12, 2, 36, 0, 0, -6, -8 } };
    for (int k1 = 0; k1 < 1; k1++) {
      for (int i2 = 0; i2 < startLevel.length; i2++) {
        textLines[k1][114] = new StringBuffer(scoreClient.userName);
        textLines[k1][115] = new StringBuffer(scoreClient.password);
      }

    }

    // Any user name not ending in DEFAULTUSER turns the score client on and clears FLAGS[6].
    if (!scoreClient.userName.endsWith("DEFAULTUSER")) {
      scoreClient.enabled = true;
      FLAGS[6] = 0;
    }
    Utils.getInstance().formatNumber(currentLines[21], startLevel[0] + 1, 0, 0);
    String version = "1.0.0";
    // Keeps "1.0.0" when reading the version property throws.
    try {
      version = AK47.getInstance().getAppProperty("MIDlet-Version");
    } catch (Exception exception) {
    }
    for (int j2 = 0; j2 < 1; j2++)
      textLines[j2][6].append(version);

    loadButtonImages();
    // The centre is offset by half the size, so sprite 10's top-left corner lands at (316, 30),
    // whatever the size of tileBank[27].
    ITEM_TABLE[10][1] = 316 + tileBank[27].width / 2;
    ITEM_TABLE[10][2] = 30 + tileBank[27].height / 2;
    sizeTable[10][0] = tileBank[27].width;
    sizeTable[10][1] = tileBank[27].height;
    // Must run after loadButtonImages and the sprite 10 sizes above, because it derives hit boxes from
    // sizeTable.
    layoutButtons();
    // Music is off when the first option is 0 and a player exists. The non-first-run branch
    // repeats the option test without the player check, then starts playback.
    if (OPTIONS[0][0] == 0 && player != null)
      MidiPlayer.enabled = false;
    else
      MidiPlayer.enabled = true;
    screen = new Animation(1, this);
    if (firstRun)
      screen.open(1);
    else {
      if (OPTIONS[0][0] == 0)
        MidiPlayer.enabled = false;
      else
        MidiPlayer.enabled = true;
      player.play(0, -1);
      screen.open(2);
      // Window 25 gets values 1 and 3 in the slots that showMessage fills with the command and
      // argument for window 23.
      WINDOW_DEFS[25][6] = 1;
      WINDOW_DEFS[25][7] = 3;
    }
    setState(2);
    codec.keyState = 0;
    codec.keyPressed = 0;
  }

  /**
   * A soft key links action 26 to the message with the same command and argument, while -1 leaves
   * entry 10 unlinked. Entering state 2 lets screen.update run the message window.
   */
  public void showMessage(int textLine, int command, int arg, boolean withSoftKey) {
    WINDOW_DEFS[23][0] = textLine;
    WINDOW_DEFS[23][6] = command;
    WINDOW_DEFS[23][7] = arg;
    if (withSoftKey) {
      WINDOW_DEFS[23][10] = 26;
      ACTION_TABLE[26][1] = command;
      ACTION_TABLE[26][2] = arg;
    } else {
      WINDOW_DEFS[23][10] = -1;
    }
    screen.open(23);
    setState(2);
  }

  /**
   * Only buttons whose column 9 is 0 or 2 get images and sizes. bn<i>.png goes to slot i and
   * bp<i>.png goes to slot i + 19.
   */
  public void loadButtonImages() {
    for (int i = 0; i < 19; i++)
      if (ITEM_TABLE[i][9] == 0 || ITEM_TABLE[i][9] == 2) {
        // default button size when the images cannot be loaded
        int width = 90;
        int height = 90;
        try {
          buttonImages[i] = ScriptRunner.loadImage(imagePathPrefix + "/bn" + i + ".png");
          buttonImages[i + 19] = ScriptRunner.loadImage(imagePathPrefix + "/bp" + i + ".png");
          // The size is read only after both loads succeed, so if bp<i>.png fails the button keeps
          // 90 x 90 even though bn<i>.png loaded.
          width = buttonImages[i].getWidth();
          height = buttonImages[i].getHeight();
        } catch (Exception exception) {
        }
        sizeTable[i][0] = width;
        sizeTable[i][1] = height;
      }

  }

  public void layoutButtons() {
    // Every value stored in entries 1 and 2 is a button centre. With a screen height of 320,
    // MENU_Y is 275 and button 0 sits at y 185.
    GameData.MENU_Y = screenHeight - 45;
    ITEM_TABLE[0][1] = 45;
    ITEM_TABLE[0][2] = GameData.MENU_Y - 90;
    ITEM_TABLE[1][1] = screenWidth - 55 - 90 - 22;
    ITEM_TABLE[1][2] = screenHeight - 45;
    ITEM_TABLE[2][1] = 45;
    ITEM_TABLE[2][2] = GameData.MENU_Y;
    ITEM_TABLE[3][1] = 135;
    ITEM_TABLE[3][2] = GameData.MENU_Y;
    ITEM_TABLE[4][1] = screenWidth - 55;
    ITEM_TABLE[4][2] = screenHeight - 55;
    ITEM_TABLE[7][1] = screenWidth - 30;
    ITEM_TABLE[7][2] = 39;
    ITEM_TABLE[8][1] = screenWidth - 90 - 45;
    ITEM_TABLE[8][2] = screenHeight - 55 - 90;
    ITEM_TABLE[9][1] = screenWidth - 45;
    ITEM_TABLE[9][2] = screenHeight - 55 - 90 - 22;
    ITEM_TABLE[5][1] = 36;
    ITEM_TABLE[5][2] = screenHeight - 36;
    ITEM_TABLE[6][1] = screenWidth - 36;
    ITEM_TABLE[6][2] = screenHeight - 36;
    // Items 11 to 14 tile the screen as four half-width cells. With a height of 320, j is 64 * 3 /
    // 2 = 96 and i is (320 - 192) / 2 = 64, so items 13 and 14 centre at y 112 and items 11 and 12
    // centre at y 208.
    int k = screenWidth / 2;
    int j = screenHeight / 5 * 3 / 2;
    int i = (screenHeight - j * 2) / 2;
    ITEM_TABLE[11][1] = k / 2;
    ITEM_TABLE[11][2] = i + j + j / 2;
    sizeTable[11][0] = k;
    sizeTable[11][1] = j;
    ITEM_TABLE[12][1] = screenWidth - k / 2;
    ITEM_TABLE[12][2] = i + j + j / 2;
    sizeTable[12][0] = k;
    sizeTable[12][1] = j;
    ITEM_TABLE[13][1] = k / 2;
    ITEM_TABLE[13][2] = i + j / 2;
    sizeTable[13][0] = k;
    sizeTable[13][1] = j;
    ITEM_TABLE[14][1] = screenWidth - k / 2;
    ITEM_TABLE[14][2] = i + j / 2;
    sizeTable[14][0] = k;
    sizeTable[14][1] = j;
    ITEM_TABLE[17][1] = 52;
    ITEM_TABLE[17][2] = screenHeight - 50;
    ITEM_TABLE[18][1] = 167;
    ITEM_TABLE[18][2] = screenHeight - 50;
    ITEM_TABLE[15][1] = screenWidth - 52;
    ITEM_TABLE[15][2] = screenHeight - 50;
    // Item 16 sits 15 pixels left of item 15's centre, shifted further left by the full width of
    // the sprite that item 15 uses.
    ITEM_TABLE[16][1] = ITEM_TABLE[15][1] - 15 - sizeTable[ITEM_TABLE[15][0]][0];
    ITEM_TABLE[16][2] = screenHeight - 50;
    // bounding boxes and squared radius for hit tests
    for (i = 0; i < ITEM_TABLE.length; i++) {
      j = sizeTable[ITEM_TABLE[i][0]][1];
      k = sizeTable[ITEM_TABLE[i][0]][0];
      // Column 0 selects the size entry. A width of 90 gives a squared radius of 45 * 45 = 2025.
      ITEM_TABLE[i][4] = k / 2 * (k / 2);
      // Edges are centre minus/plus half size, so ITEM_TABLE entries 1 and 2 must already hold the
      // centre.
      ITEM_TABLE[i][5] = ITEM_TABLE[i][2] - (j >> 1);
      ITEM_TABLE[i][6] = ITEM_TABLE[i][2] + (j >> 1);
      ITEM_TABLE[i][7] = ITEM_TABLE[i][1] - (k >> 1);
      ITEM_TABLE[i][8] = ITEM_TABLE[i][1] + (k >> 1);
    }

  }

  /**
   * Coordinates of -1000 keep every stale press, pointer and drag position outside the screen, so
   * none of them can fall inside a button's box.
   */
  public void resetInput() {
    frameCount = 0;
    pressX = -1000;
    pressY = -1000;
    pointerX = -1000;
    pointerY = -1000;
    dragStartX = -1000;
    dragStartY = -1000;
    isPressed = false;
    lastTouchMillis = -1000L;
    tapKind = 0;
    tapX = 0;
    tapY = 0;
    dragDX = 0;
    dragDY = 0;
  }

  public void run() {
    // wait until the canvas is shown; force a size change if it takes too long
    int focusWaitLeft = 2000;
    while (!hasFocus) {
      Thread.yield();
      if (focusWaitLeft-- < 0) {
        hasFocus = true;
        canvas.sizeChanged(-1, -1);
      }
    }

    loadResourcePaths();
    // The splash sequence of state 10 starts only when stage is 1.
    if (stage == 1)
      setState(10);
    else
      running = true;
    long frameTime = 0L;
    mainLoopActive = true;
    while (mainLoopActive)
      if (running) {
        long frameStart = System.currentTimeMillis();
        // running is false while a frame is computed, and the loop only yields while it is false,
        // so clearing it elsewhere pauses frames without ending the loop.
        running = false;
        if (canvas.orientation == 0)
          updateState();
        else {
          // In a non-zero orientation only the codec is polled; the game state does not advance.
          codec.update();
          // In a non-zero orientation only these two key bits can leave the loop.
          if ((codec.keyState & 0x40000) == 0x40000 || (codec.keyState & 0x8000) == 0x8000)
            mainLoopActive = false;
        }
        running = true;
        canvas.refresh();
        // limit to one frame every 50 ms
        frameTime = System.currentTimeMillis() - frameStart;
        // Example: a frame that took 20 ms sleeps 30 ms, while one that took 60 ms only yields.
        if (frameTime < 50L) {
          try {
            Thread.sleep(50L - frameTime);
          } catch (Exception exception) {

          }
        } else {
          Thread.yield();
        }
      } else {
        Thread.yield();
      }
    // Once the loop ends, a non-zero exitAction is handed to AppLauncher; otherwise the
    // application is destroyed.
    if (exitAction != 0) {
      running = false;
      new AppLauncher(AK47.getInstance()).launch(exitAction);
    } else {
      AK47.getInstance().destroyApp(false);
    }
  }

  /**
   * The painting and lifecycle hooks from here down are empty and can be overridden.
   */
  public void onWindowPainted(Animation animation, GraphicsWrapper graphicsWrapper) {

  }

  public void onWindowBackgroundPainted(Animation animation, GraphicsWrapper graphicsWrapper) {

  }

  public void onRequestDone() {

  }

  public void paint(Graphics g) {

  }

  protected void onDestroy() {

  }

  protected void updatePreGame(boolean restoreState) {

  }

  protected void initPreGame(boolean restoreState) {

  }

  protected void onTick() {

  }

  protected void updateTextInput() {

  }

  /**
   * Reports every command as handled without acting on it.
   */
  public boolean handleCommand(int command, int arg, int option) {
    return true;
  }

  /**
   * Uses GameData's resource path setup unchanged.
   */
  public void loadResourcePaths() {
    super.loadResourcePaths();
  }
}
