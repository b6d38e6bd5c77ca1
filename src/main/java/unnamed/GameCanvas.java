package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas
{

    public KybernatorGame game;
    public int width;
    public int height;
    public int orientation;
    public ScriptRunner wrImage;
    public ScriptRunner woImage;
    private static GameCanvas instance;

    public GameCanvas()
    {
        width = GameCanvas2.DEFAULT_WIDTH;
        height = GameCanvas2.DEFAULT_HEIGHT;
        orientation = -1;
        game = KybernatorGame.getInstance();
        setFullScreenMode(true);
    }

    public static GameCanvas getInstance()
    {
        if(instance == null)
            instance = new GameCanvas();
        return instance;
    }

    public void loadImages()
    {
        width = getWidth();
        height = getHeight();

        orientation = 0;

        if (width < GameCanvas2.DEFAULT_WIDTH && width < height) {
            orientation = 1;
            if (wrImage == null) {
                try {
                    wrImage = ScriptRunner.fromFile(this.game.statusText + "/wr.png");
                } catch (Exception x) {
                    wrImage = null;
                }
            }
        }

        if ( width != GameCanvas2.DEFAULT_WIDTH && width > height ) {
            orientation = 2;
            if ( woImage == null ) {
                try {
                    woImage = ScriptRunner.fromFile(this.game.statusText + "/wo.png");
                } catch (Exception x) {
                    woImage = null;
                }
            }
        }
    }

    public void refresh()
    {
        repaint();
        serviceRepaints();
    }

    public void paint(Graphics g)
    {
        game.paint(g);
        if(game.lastTouchMillis != -1000L)
        {
            long elapsed = System.currentTimeMillis() - game.lastTouchMillis;
            if(elapsed > 400L && elapsed < 400L * 2L)
            {
                game.bestX = game.boxLeft;
                game.bestY = game.boxTop;
                ((GameCanvas2) (game)).hitFlag = 3;
                ((GameCanvas2) (game)).isPressed = false;
            }
        }
    }

    public void showNotify()
    {
        if(game.timer != null && ! ((GameCanvas2) (game)).needsRedraw && game.lastKey != 3 && game.lastKey != 5 && game.lastKey != 7)
            game.timer.resume();
        game.imageSet.holdTime = 0;
        game.imageSet.keyCode = 0;
        game.running = true;
        game.vibrateOn = true;
        sizeChanged(-1, -1);
    }

    public void hideNotify()
    {
        game.running = false;
        if(game.timer != null)
            game.timer.pause();
        if(game.lastKey == 4 && ! ((GameCanvas2) (game)).needsRedraw)
        {
            game.changeState(13, 0, 0);
            game.imageSet.keyHeld = false;
        }
    }

    public void keyPressed(int c)
    {
        game.imageSet.currentKey = game.imageSet.getKeyMask(c);
        game.imageSet.pressedKeys |= game.imageSet.currentKey;
        game.imageSet.keyCode = c;
    }

    public void keyReleased(int c)
    {
        game.imageSet.releasedKey = game.imageSet.getKeyMask(c);
        game.imageSet.releasedKeys |= game.imageSet.releasedKey;
        if(game.imageSet.releasedKey == game.imageSet.currentKey)
        {
            game.imageSet.currentKey = 0;
            game.imageSet.repeatDelay = 0;
        }
        game.imageSet.keyCode = 0;
    }

    public void pointerPressed(int x, int y)
    {
        game.boxLeft = x;
        game.boxTop = y;
        game.clipLeft = x;
        game.clipTop = y;
        game.curX = 0;
        game.curY = 0;
        game.boxRight = x;
        game.boxBottom = y;
        game.lastTouchMillis = System.currentTimeMillis();
        game.imageSet.currentKey = hitTest(x, y);
        if(!game.imageSet.keyHeld || game.imageSet.heldKey != game.imageSet.currentKey)
            game.imageSet.pressedKeys |= game.imageSet.currentKey;
    }

    public void pointerReleased(int x, int y)
    {
        if(!hasPointerMotionEvents())
            pointerDragged(x, y);
        else
        {
            game.curX = 0;
            game.curY = 0;
        }
        long timePressed = System.currentTimeMillis() - game.lastTouchMillis;
        ((GameCanvas2) (game)).hitFlag = 0;
        if(timePressed > 40L && timePressed < 450L)
        {
            game.bestX = game.boxLeft;
            game.bestY = game.boxTop;
            ((GameCanvas2) (game)).hitFlag = 1;
        }
        if(timePressed > 500L && timePressed < 2000L)
        {
            game.bestX = game.boxLeft;
            game.bestY = game.boxTop;
            ((GameCanvas2) (game)).hitFlag = 2;
        }
        ((GameCanvas2) (game)).boxLeft = -1000;
        ((GameCanvas2) (game)).boxTop = -1000;
        ((GameCanvas2) (game)).boxRight = -1000;
        ((GameCanvas2) (game)).boxBottom = -1000;
        ((GameCanvas2) (game)).clipLeft = -1000;
        ((GameCanvas2) (game)).clipTop = -1000;
        ((GameCanvas2) (game)).isPressed = false;
        ((GameCanvas2) (game)).lastTouchMillis = -1000L;
        game

                .imageSet.releasedKey = 0;
        game

                .imageSet.releasedKeys = 0;
        game
                .imageSet.currentKey = 0;
        game
                .imageSet.repeatDelay = 0;
        game

                .imageSet.holdTime = 0;
        game

                .imageSet.pressedKeys = 0;
        game

                .imageSet.keyCode = 0;
    }

    public void pointerDragged(int x, int y)
    {
        if(game.clipLeft != -1000)
        {
            game.curX = x - game.clipLeft;
            game.boxRight = x;
        }
        if(game.clipTop != -1000)
        {
            game.curY = y - game.clipTop;
            game.boxBottom = y;
        }
        if(hitTest(x, y) == 0)
        {
            game.imageSet.repeatTime = 0;
            game.imageSet.holdTime = 0;
            game.imageSet.heldKey = 0;
            game.imageSet.currentKey = 0;
            game.imageSet.repeatDelay = 10;
            game.imageSet.releasedKey = 0;
            game.imageSet.keyCode = 0;
        }
    }

    // Returns the key mask of the on-screen controls under the point;
    // column 10 selects a circular (0) or rectangular (1) hit area, and
    // controls with column 9 equal to 2 toggle column 11 when hit.
    private int hitTest(int x, int y)
    {
        int result = 0;
        if(game.lastKey == 4 && game.lives != -1 && !game.gameScene.busy)
        {
            for(int i = 0; i < game.GROUP_TABLE[game.lives].length; i++)
            {
                int itemIdx = game.GROUP_TABLE[game.lives][i];
                if(game.ITEM_TABLE[itemIdx][10] == 0)
                {
                    int dx = x - game.ITEM_TABLE[itemIdx][1];
                    int dy = y - game.ITEM_TABLE[itemIdx][2];
                    int dist = dx * dx + dy * dy;
                    if(dist <= game.ITEM_TABLE[itemIdx][4])
                    {
                        result |= game.ITEM_TABLE[itemIdx][3];
                        if(game.ITEM_TABLE[itemIdx][9] == 2)
                            game.ITEM_TABLE[itemIdx][11] = game.ITEM_TABLE[itemIdx][11] != 1 ? 1 : 0;
                    }
                } else
                if(game.ITEM_TABLE[itemIdx][10] == 1)
                {
                    int minX = game.ITEM_TABLE[itemIdx][7];
                    int minY = game.ITEM_TABLE[itemIdx][5];
                    int maxX = game.ITEM_TABLE[itemIdx][8];
                    int maxY = game.ITEM_TABLE[itemIdx][6];
                    if(x >= minX && x <= maxX && y > minY && y <= maxY)
                    {
                        result |= game.ITEM_TABLE[itemIdx][3];
                        if(game.ITEM_TABLE[itemIdx][9] == 2)
                            game.ITEM_TABLE[itemIdx][11] = game.ITEM_TABLE[itemIdx][11] != 1 ? 1 : 0;
                    }
                }
            }

        }
        return result;
    }

    public void sizeChanged(int w, int h)
    {
        if(w != -1)
            width = w;
        else
            width = getWidth();
        if(h != -1)
            height = h;
        else
            height = getHeight();

        if ( game.screenWidth != width || game.screenHeight != height ) {
            game.screenWidth = width;
            game.screenHeight = height;
            game.layoutScreen();
            game.onScreenResize();
        }

        loadImages();
        if(!((GameCanvas2) (game)).hasFocus)
            ((GameCanvas2) (game)).hasFocus = true;
    }

}
