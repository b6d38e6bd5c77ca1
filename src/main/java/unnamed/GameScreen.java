package unnamed;

import com.trantorgames.AK47;

import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class GameScreen extends GameCanvas2 implements Runnable {

  public void setState(int i) {

    brushAlpha = true;
    switch (i) {
      case 1:
        ByteCodec.getInstance().load(resourcePaths[stage], resourceSizes[stage]);
        brushAlpha = false;
        break;

      case 2:
        brushAlpha = false;
        gameScene.touchPending = true;
        break;

      case 3:
        // State 3 delegates to whatever nextState holds; if nextState is 3 this recurses without
        // end.
        setState(KybernatorGame.getInstance().nextState);
        break;

      case 4:
        subState = 2;
        break;

      case 5:
        hasScore = false;
        timer.stopPlayer();
        // The twentieth step (posX 19) ends the run and queues action 22 instead of showing a
        // score screen.
        if (posX + 1 == 20) {
          soundBank.playSound(10000);
          KybernatorGame.getInstance().queueAction(22, 0, 0);
          return;
        }
        // Every fifth step awards a fixed 5000 and rebuilds text line 19 from lines 20, 30 + posY
        // + 1 and 18 plus the formatted score; for posY 0 the middle part is line 31.
        if ((posX + 1) % 5 == 0) {
          KybernatorGame.getInstance().pendingScore = 0;
          KybernatorGame.getInstance().scoreToAdd = 5000;
          soundBank.playSound(KybernatorGame.getInstance().scoreToAdd);
          ByteCodec.getInstance().load(scoreBuffer, KybernatorGame.getInstance().scoreToAdd, 0, 6);
          currentLines[19].delete(0, currentLines[19].length());
          currentLines[19].append(currentLines[20]);
          currentLines[19].append(currentLines[30 + posY + 1]);
          currentLines[19].append("\n\n");
          currentLines[19].append(currentLines[18]);
          currentLines[19].append(scoreBuffer);
          // Overwriting i makes lastKey become 2 at the end, so the frame loop drives gameScene
          // directly instead of the score count-up of state 5.
          i = 2;
          gameScene.setState(16);
          break;
        }
        soundBank.playSound(KybernatorGame.getInstance().pendingScore * 100);
        KybernatorGame.getInstance().scoreToAdd = 0;
        KybernatorGame.getInstance().initGameData();
        gameScene.setState(16);
        break;

      case 6:
        currentLines[0x68] = HEADER_CODE;
        currentLines[0x75].setLength(0);
        menuWidth = 0;
        hitCount = 0;
        gameScene.setState(22);
        break;

      case 7:
        lastIndex = -1;
        choices = 1000;
        break;

      case 10:
        scriptRunner = null;
        System.gc();
        try {
          scriptRunner = ScriptRunner.loadImage(statusText + GameCanvas2.ICON_PATHS[numSets]);
          touchTime = System.currentTimeMillis();
          brushAlpha = false;
        } catch (Exception exception) {
          scriptRunner = null;
          // Backdating touchTime by 1500 ms makes the next update treat this splash as already
          // expired, so a missing image is skipped at once.
          touchTime = System.currentTimeMillis() - 1500L;
        }
        break;
    }
    // The recorded state selects what updateState does each frame; key and pointer state are
    // cleared on every change.
    lastKey = i;
    imageSet.keysDown = 0;
    imageSet.keysPressed = 0;

    resetInput();
  }

  protected void updateState() {
    ByteCodec.getInstance().update();
    switch (lastKey) {
      case 1:
        updateLoading();
        break;

      case 2:
        gameScene.update();
        break;

      case 3:
        updateScreen(KybernatorGame.getInstance().nextState);
        break;

      case 4:
        onTick();
        break;

      case 5:
        // Counts the pending score down one unit per frame, adding 100 to scoreToAdd each time; 7
        // pending units take 7 frames and add 700.
        if (KybernatorGame.getInstance().pendingScore != 0) {
          KybernatorGame.getInstance().scoreToAdd += 100;
          KybernatorGame.getInstance().pendingScore--;
          KybernatorGame.getInstance().initGameData();
        }
        gameScene.update();
        break;

      case 6:
        onLoaded();
        gameScene.update();
        break;

      case 7:
        brushAlpha = true;
        // Post-decrement: the test sees the old value, so with choices set to 1000 by setState(7)
        // the timeout fires on the 1001st tick, forcing lastIndex to 1 and the result code to 0.
        if (choices-- <= 0L) {
          lastIndex = 1;
          account.resultCode = 0;
        }
        if (lastIndex == 1) {
          setState(menuIndex);
          onIdle();
        }
        if (lastIndex == 0) {
          setState(menuIndex);
          onIdle();
        }
        break;

      case 10:
        // show each splash image for 1.5 seconds
        if (System.currentTimeMillis() - touchTime > 1500L) {
          numSets++;
          // After the last splash image one more screen is shown; only when numSets passes the
          // array length does loading (state 1) start.
          if (numSets == GameCanvas2.ICON_PATHS.length) {
            scriptRunner = null;
            System.gc();
            // Backdated so the final screen counts as elapsed on the following tick and moves
            // straight on to state 1.
            touchTime = System.currentTimeMillis() - 1500L;
            brushAlpha = true;
            try {
              scriptRunner = ScriptRunner.loadImage(statusText + "/t.png");
            } catch (Exception exception1) {
              scriptRunner = null;
            }
            break;
          }
          if (numSets > GameCanvas2.ICON_PATHS.length)
            setState(1);
          else
            setState(10);
        }
        break;
    }
  }

  protected void updateLoading() {
    dirty = imageSet.isDone();
    if (dirty) {
      // Resources are loaded one per call in stages 1 to 6; the game is built only after the last
      // stage reports done.
      if (stage < 6) {
        stage++;
        imageSet.load(resourcePaths[stage], resourceSizes[stage]);
        return;
      }
      currentLines = textLines[lineIndex];
      initGame();
    }
  }

  private void initGame() {
    System.out.println("currentLanguage:" + lineIndex);
    if(!visible && hasError)
      soundBank.loadSound(ScoreClient.getInstance().userName);
    System.out.println("currentLanguage:" + lineIndex);
    packedData = chunks[0];
    unpackedData = chunks[1];
    System.gc();
    mapGrid = (new Sprite[][] {
        { spriteBank[67], spriteBank[68], spriteBank[69], spriteBank[70], spriteBank[72], spriteBank[79],
            spriteBank[73], null },
        { spriteBank[67], spriteBank[68], spriteBank[69], spriteBank[70], spriteBank[72], spriteBank[79],
            null, null },
        { null, null, null, null, spriteBank[72], null,
            spriteBank[73], spriteBank[80] } });
    liftBases = (new Sprite[] {
        spriteBank[66], spriteBank[75] });
    for (int i = 0; i < currentPalette.length; i++)
      animTable[i][0] = currentPalette[i][0];

    // character grid: rows needed to hold all characters, cells sized to the screen width
    translationX = GameCanvas2.LEVEL_CHARS.length() / GameCanvas2.LEVEL_COUNT;
    // Ceiling division: e.g. 26 characters over 10 columns gives 2 + 1 = 3 rows.
    translationX += GameCanvas2.LEVEL_CHARS.length() % GameCanvas2.LEVEL_COUNT != 0 ? 1 : 0;
    totalScore = currentWidth / GameCanvas2.LEVEL_COUNT;
    accMultiplier = totalScore;
    // Grid span runs from the first cell's left edge to the last cell's right edge, so it is n - 1
    // cell pitches plus one cell sprite.
    int i1 = (GameCanvas2.LEVEL_COUNT - 1) * totalScore + spriteBank[80].width;
    int j1 = (translationX - 1) * accMultiplier + spriteBank[80].height;
    // Shift binds lower than minus, so this is half of (width - span), centring the grid.
    keyboardX = currentWidth - i1 >> 1;
    keyboardY = currentHeight - j1 >> 1;
    mainMenuParams[6] = keyboardX - totalScore;
    // The frame around the grid extends one pitch left and one and a half pitches up from the grid
    // origin.
    mainMenuParams[7] = keyboardY - accMultiplier - accMultiplier / 2;
    mainMenuParams[8] = i1 + totalScore + totalScore;
    mainMenuParams[9] = j1 + (accMultiplier + accMultiplier);
    lastTouchX = keyboardY - (accMultiplier + accMultiplier / 2) / 2;
    mapData = (new int[][] {
        { 50, GameCanvas2.PAD, 30, 18, 18, 12, 2, 36, 0, GameCanvas2.ROW_HEIGHT, -6, -8 },
        { 50, GameCanvas2.PAD, 30, 18, 18, 12, 2, 36, 0, 0, -6, -8 } });
    for (int k1 = 0; k1 < 1; k1++) {
      for (int i2 = 0; i2 < screenSizes.length; i2++) {
        textLines[k1][114] = new StringBuffer(account.userName);
        textLines[k1][115] = new StringBuffer(account.password);
      }

    }

    // Any stored user name other than the default one marks the account as enabled.
    if (!account.userName.endsWith("DEFAULTUSER")) {
      account.enabled = true;
      FLAGS[6] = 0;
    }
    ByteCodec.getInstance().load(currentLines[21], screenSizes[0] + 1, 0, 0);
    String s = "1.0.0";
    // Falls back to "1.0.0" when the version property cannot be read.
    try {
      s = ((MIDlet) AK47.getInstance()).getAppProperty("MIDlet-Version");
    } catch (Exception exception) {
    }
    for (int j2 = 0; j2 < 1; j2++)
      textLines[j2][6].append(s);

    loadImages();
    // Sprite 10 takes the size of tile 27 and is placed with its top-left at (316, 30), since
    // positions are stored as centres.
    spriteDef[10][1] = 316 + tileBank[27].width / 2;
    spriteDef[10][2] = 30 + tileBank[27].height / 2;
    sizeTable[10][0] = tileBank[27].width;
    sizeTable[10][1] = tileBank[27].height;
    // Must run after loadImages and the sprite 10 sizes above, because it derives hit boxes from
    // sizeTable.
    layoutSprites();
    if (currentPalette[0][0] == 0 && timer != null)
      MidiPlayer.enabled = false;
    else
      MidiPlayer.enabled = true;
    gameScene = new Animation(1, this);
    if (visible)
      gameScene.setState(1);
    else {
      if (currentPalette[0][0] == 0)
        MidiPlayer.enabled = false;
      else
        MidiPlayer.enabled = true;
      timer.playTrack(0, -1);
      gameScene.setState(2);
      paramTable[25][6] = 1;
      paramTable[25][7] = 3;
    }
    setState(2);
    imageSet.keysDown = 0;
    imageSet.keysPressed = 0;
  }

  public void showMessage(int i, int j, int k, boolean flag) {
    paramTable[23][0] = i;
    paramTable[23][6] = j;
    paramTable[23][7] = k;
    if (flag) {
      paramTable[23][10] = 26;
      actionTable[26][1] = j;
      actionTable[26][2] = k;
    } else {
      paramTable[23][10] = -1;
    }
    gameScene.setState(23);
    setState(2);
  }

  public void loadImages() {
    for (int i = 0; i < 19; i++)
      if (spriteDef[i][9] == 0 || spriteDef[i][9] == 2) {
        // default button size when the images cannot be loaded
        int j = 90;
        int k = 90;
        try {
          animations[i] = ScriptRunner.loadImage(statusText + "/bn" + i + ".png");
          animations[i + 19] = ScriptRunner.loadImage(statusText + "/bp" + i + ".png");
          j = animations[i].getWidth();
          k = animations[i].getHeight();
        } catch (Exception exception) {
        }
        sizeTable[i][0] = j;
        sizeTable[i][1] = k;
      }

  }

  public void layoutSprites() {
    GameCanvas2.MENU_Y = currentHeight - 45;
    spriteDef[0][1] = 45;
    spriteDef[0][2] = GameCanvas2.MENU_Y - 90;
    spriteDef[1][1] = currentWidth - 55 - 90 - 22;
    spriteDef[1][2] = currentHeight - 45;
    spriteDef[2][1] = 45;
    spriteDef[2][2] = GameCanvas2.MENU_Y;
    spriteDef[3][1] = 135;
    spriteDef[3][2] = GameCanvas2.MENU_Y;
    spriteDef[4][1] = currentWidth - 55;
    spriteDef[4][2] = currentHeight - 55;
    spriteDef[7][1] = currentWidth - 30;
    spriteDef[7][2] = 39;
    spriteDef[8][1] = currentWidth - 90 - 45;
    spriteDef[8][2] = currentHeight - 55 - 90;
    spriteDef[9][1] = currentWidth - 45;
    spriteDef[9][2] = currentHeight - 55 - 90 - 22;
    spriteDef[5][1] = 36;
    spriteDef[5][2] = currentHeight - 36;
    spriteDef[6][1] = currentWidth - 36;
    spriteDef[6][2] = currentHeight - 36;
    int k = currentWidth / 2;
    // Each quadrant is 3/10 of the screen height; e.g. height 320 gives j 96 and top offset i 64.
    int j = currentHeight / 5 * 3 / 2;
    int i = (currentHeight - j * 2) / 2;
    spriteDef[11][1] = k / 2;
    spriteDef[11][2] = i + j + j / 2;
    sizeTable[11][0] = k;
    sizeTable[11][1] = j;
    spriteDef[12][1] = currentWidth - k / 2;
    spriteDef[12][2] = i + j + j / 2;
    sizeTable[12][0] = k;
    sizeTable[12][1] = j;
    spriteDef[13][1] = k / 2;
    spriteDef[13][2] = i + j / 2;
    sizeTable[13][0] = k;
    sizeTable[13][1] = j;
    spriteDef[14][1] = currentWidth - k / 2;
    spriteDef[14][2] = i + j / 2;
    sizeTable[14][0] = k;
    sizeTable[14][1] = j;
    spriteDef[17][1] = 52;
    spriteDef[17][2] = currentHeight - 50;
    spriteDef[18][1] = 167;
    spriteDef[18][2] = currentHeight - 50;
    spriteDef[15][1] = currentWidth - 52;
    spriteDef[15][2] = currentHeight - 50;
    // Sprite 16 sits left of sprite 15 with a 15 px gap, using sprite 15's width; both share the y
    // of the bottom row.
    spriteDef[16][1] = spriteDef[15][1] - 15 - sizeTable[spriteDef[15][0]][0];
    spriteDef[16][2] = currentHeight - 50;
    // bounding boxes and squared radius for hit tests
    for (i = 0; i < spriteDef.length; i++) {
      j = sizeTable[spriteDef[i][0]][1];
      k = sizeTable[spriteDef[i][0]][0];
      // Stores the squared half-width as the hit radius; a 90 px button gives 45 * 45 = 2025.
      spriteDef[i][4] = k / 2 * (k / 2);
      // Edges are centre minus/plus half size, so spriteDef entries 1 and 2 must already hold the
      // centre.
      spriteDef[i][5] = spriteDef[i][2] - (j >> 1);
      spriteDef[i][6] = spriteDef[i][2] + (j >> 1);
      spriteDef[i][7] = spriteDef[i][1] - (k >> 1);
      spriteDef[i][8] = spriteDef[i][1] + (k >> 1);
    }

  }

  public void resetInput() {
    frameCount = 0;
    // The -1000 values sit outside any on-screen coordinate, so no stale press can match a button.
    keyRight = -1000;
    keySender = -1000;
    lastKeyX = -1000;
    lastKeyY = -1000;
    currentKeySender = -1000;
    currentKeyRight = -1000;
    isPressed = false;
    pressTime = -1000L;
    imageSet.pointerState = 0;
    imageSet.pointerX = 0;
    imageSet.pointerY = 0;
    imageSet.dragX = 0;
    imageSet.dragY = 0;
  }

  public void run() {
    // wait until the canvas is shown; force a size change if it takes too long
    int i = 2000;
    while (!hasFocus) {
      Thread.yield();
      // After about 2000 yields without focus, focus is assumed and a size change with -1, -1 is
      // forced so startup cannot stall.
      if (i-- < 0) {
        hasFocus = true;
        menu.sizeChanged(-1, -1);
      }
    }

    loadResourcePaths();
    if (stage == 1)
      setState(10);
    else
      running = true;
    long l = 0L;
    paused = true;
    while (paused)
      if (running) {
        long l1 = System.currentTimeMillis();
        // running is cleared during the update so a reentrant frame is not started until this one
        // finishes.
        running = false;
        if (menu.mode == 0)
          updateState();
        else {
          imageSet.update();
          // While the menu is in a non-zero mode only these two key bits can leave the loop.
          if ((imageSet.keysDown & 0x40000) == 0x40000 || (imageSet.keysDown & 0x8000) == 32768)
            paused = false;
        }
        running = true;
        menu.flush();
        // limit to one frame every 50 ms
        l = System.currentTimeMillis() - l1;
        if (l < 50L) {
          try {
            Thread.sleep(50L - l);
          } catch (Exception exception) {

          }
        } else {
          Thread.yield();
        }
      } else {
        Thread.yield();
      }
    // A non-zero exitAction hands over to AppLauncher instead of destroying the MIDlet.
    if (exitAction != 0) {
      running = false;
      new AppLauncher(AK47.getInstance()).launch(exitAction);
    } else {
      AK47.getInstance().destroyApp(false);
    }
  }

  public void onEvent(Animation animation, GraphicsWrapper graphicswrapper) {

  }

  public void onActionEvent(Animation animation, GraphicsWrapper graphicswrapper) {

  }

  public void onIdle() {

  }

  public void paint(Graphics g2) {

  }

  protected void onDestroy() {

  }

  protected void onSizeChanged(boolean flag) {

  }

  protected void onFocusChanged(boolean flag) {

  }

  protected void onTick() {

  }

  protected void onLoaded() {

  }

  public boolean onPointerEvent(int i, int j, int k) {
    return true;
  }

  public void loadResourcePaths() {
    super.loadResourcePaths();
  }
}
