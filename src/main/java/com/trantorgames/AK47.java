package com.trantorgames;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameCanvas;
import unnamed.KybernatorGame;
import unnamed.ProfileStore;
import unnamed.ScoreClient;

/**
 * The MIDlet. The first start sets up the game, shows its canvas and starts the game loop thread;
 * the loop ends the MIDlet through destroyApp.
 */
public class AK47 extends MIDlet {

  private static AK47 instance;

  public static AK47 getInstance() {
    return instance;
  }

  protected void startApp() {
    // After pauseApp the canvas is still current; the game's own resume runs.
    if (instance != null) {
      GameCanvas.getInstance().showNotify();
      return;
    }
    // Set before initGame, so any later startApp call takes the resume branch above instead of
    // starting a second loop thread.
    instance = this;
    // initGame creates the canvas and the helpers the canvas uses once it is shown.
    KybernatorGame.getInstance().initGame();
    Display.getDisplay(this).setCurrent(GameCanvas.getInstance());
    new Thread(KybernatorGame.getInstance()).start();
  }

  protected void pauseApp() {
    GameCanvas.getInstance().hideNotify();
  }

  public void destroyApp(boolean unconditional) {
    // In the flag below, && binds tighter than ||: state 4, or state 2 not yet loaded, both only
    // in continue mode. |= keeps a flag already set.
    KybernatorGame game = KybernatorGame.getInstance();
    // A level in play, or left for the menu and still resumable, is saved with the profile.
    game.loadedGame |= game.continueMode && (game.gameState == 4 || game.gameState == 2 && !game.loaded);
    // The profile is saved under the score client's user name before notifyDestroyed ends the
    // MIDlet.
    ProfileStore.getInstance().saveProfile(ScoreClient.getInstance().userName, false);
    notifyDestroyed();
  }
}
