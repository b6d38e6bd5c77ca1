/*
 * Full-screen canvas that hands painting to the shared game object and turns key and pointer
 * events into fields on that object and its codec, which the game reads later. Key presses are
 * ORed into codec bit masks. Pointer presses map to the same masks by hit-testing the current
 * on-screen button group. A release sorts the touch into a short tap (kind 1) or a long press
 * (kind 2), and paint marks a touch still held for 400–800 ms as kind 3. Coordinates and
 * timestamps use -1000 to mean no touch and are reset to it on every release. When the canvas is
 * shown it re-reads its size, lays the game out again if the size changed, and picks an
 * orientation image.
 */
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
        width = GameData.DEFAULT_WIDTH;
        height = GameData.DEFAULT_HEIGHT;
        // -1 means no orientation has been worked out yet; loadImages replaces it with 0, 1 or 2.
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

        // Orientation 0 is kept unless one of the two tests below matches. Both cannot match,
        // because one needs width < height and the other width > height.
        orientation = 0;

        // Portrait narrower than the default width gives orientation 1. The image loads only once,
        // and a failed load leaves it null so the next call tries again.
        if (width < GameData.DEFAULT_WIDTH && width < height) {
            orientation = 1;
            if (wrImage == null) {
                try {
                    wrImage = ScriptRunner.loadImage(this.game.imagePathPrefix + "/wr.png");
                } catch (Exception x) {
                    wrImage = null;
                }
            }
        }

        // Any landscape size whose width differs from the default gives orientation 2, loaded
        // under the same once-only rule.
        if ( width != GameData.DEFAULT_WIDTH && width > height ) {
            orientation = 2;
            if ( woImage == null ) {
                try {
                    woImage = ScriptRunner.loadImage(this.game.imagePathPrefix + "/wo.png");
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
        // -1000 means no touch is in progress. While a press is held, each repaint checks how long
        // it has lasted.
        if(game.lastTouchMillis != -1000L)
        {
            long elapsed = System.currentTimeMillis() - game.lastTouchMillis;
            // A hold is reported as kind 3 only in the 400–800 ms window. For example, a paint 500
            // ms after the press sets kind 3 at the press point, but a paint at 900 ms does
            // nothing.
            if(elapsed > 400L && elapsed < 400L * 2L)
            {
                game.tapX = game.pressX;
                game.tapY = game.pressY;
                game.tapKind = 3;
                game.isPressed = false;
            }
        }
    }

    public void showNotify()
    {
        // The player resumes only when the game isn't paused and isn't in state 3, 5 or 7.
        if(game.player != null && !game.gamePaused && game.gameState != 3 && game.gameState != 5 && game.gameState != 7)
            game.player.resume();
        game.codec.holdTime = 0;
        game.codec.keyCode = 0;
        game.running = true;
        game.vibrateOn = true;
        // Passing -1 for both values makes sizeChanged read the real canvas size.
        sizeChanged(-1, -1);
    }

    public void hideNotify()
    {
        game.running = false;
        if(game.player != null)
            game.player.pause();
        // Leaving the screen in state 4 while not paused sends command 13 and drops any held key,
        // so no key stays held after the canvas returns.
        if(game.gameState == 4 && !game.gamePaused)
        {
            game.handleCommand(13, 0, 0);
            game.codec.keyHeld = false;
        }
    }

    public void keyPressed(int keyCode)
    {
        game.codec.currentKey = game.codec.getKeyMask(keyCode);
        // OR keeps every key pressed since the masks were last cleared, not just the latest one.
        game.codec.keyPressed |= game.codec.currentKey;
        game.codec.keyCode = keyCode;
    }

    public void keyReleased(int keyCode)
    {
        game.codec.releasedKey = game.codec.getKeyMask(keyCode);
        game.codec.keyReleased |= game.codec.releasedKey;
        // Only releasing the key that is current clears it. If another key went down in the
        // meantime, it stays current.
        if(game.codec.releasedKey == game.codec.currentKey)
        {
            game.codec.currentKey = 0;
            game.codec.repeatCount = 0;
        }
        game.codec.keyCode = 0;
    }

    public void pointerPressed(int x, int y)
    {
        game.pressX = x;
        game.pressY = y;
        game.dragStartX = x;
        game.dragStartY = y;
        game.dragDX = 0;
        game.dragDY = 0;
        game.pointerX = x;
        game.pointerY = y;
        game.lastTouchMillis = System.currentTimeMillis();
        game.codec.currentKey = hitTest(x, y);
        // A press on the key that is already held adds nothing new, so holding a button doesn't
        // count as a fresh press.
        if(!game.codec.keyHeld || game.codec.heldKey != game.codec.currentKey)
            game.codec.keyPressed |= game.codec.currentKey;
    }

    public void pointerReleased(int x, int y)
    {
        // Without motion events no drag was recorded, so the release point is sent through
        // pointerDragged to work out the final drag delta.
        if(!hasPointerMotionEvents())
            pointerDragged(x, y);
        else
        {
            game.dragDX = 0;
            game.dragDY = 0;
        }
        long timePressed = System.currentTimeMillis() - game.lastTouchMillis;
        game.tapKind = 0;
        // The tap kind is chosen by press length. 300 ms gives kind 1; 40 ms or less, 450–500 ms
        // and 2000 ms or more all leave kind 0.
        if(timePressed > 40L && timePressed < 450L)
        {
            game.tapX = game.pressX;
            game.tapY = game.pressY;
            game.tapKind = 1;
        }
        // A hold of, say, 1200 ms gives kind 2, the long press, at the original press point.
        if(timePressed > 500L && timePressed < 2000L)
        {
            game.tapX = game.pressX;
            game.tapY = game.pressY;
            game.tapKind = 2;
        }
        // Every pointer field returns to the -1000 no-touch value and all codec key state is
        // cleared, so nothing carries over into the next touch.
        game.pressX = -1000;
        game.pressY = -1000;
        game.pointerX = -1000;
        game.pointerY = -1000;
        game.dragStartX = -1000;
        game.dragStartY = -1000;
        game.isPressed = false;
        game.lastTouchMillis = -1000L;
        game.codec.releasedKey = 0;
        game.codec.keyReleased = 0;
        game.codec.currentKey = 0;
        game.codec.repeatCount = 0;
        game.codec.holdTime = 0;
        game.codec.keyPressed = 0;
        game.codec.keyState = 0;
        game.codec.keyCode = 0;
    }

    public void pointerDragged(int x, int y)
    {
        // Each axis updates only while its start isn't the -1000 value, that is, only during a
        // press.
        if(game.dragStartX != -1000)
        {
            game.dragDX = x - game.dragStartX;
            game.pointerX = x;
        }
        if(game.dragStartY != -1000)
        {
            game.dragDY = y - game.dragStartY;
            game.pointerY = y;
        }
        // Dragging off every button cancels the key as if it were released. The repeat count is
        // set to 10 rather than 0.
        if(hitTest(x, y) == 0)
        {
            game.codec.repeatTime = 0;
            game.codec.holdTime = 0;
            game.codec.heldKey = 0;
            game.codec.currentKey = 0;
            game.codec.repeatCount = 10;
            game.codec.releasedKey = 0;
            game.codec.keyState = 0;
            game.codec.keyCode = 0;
        }
    }

    // Returns the key mask of the on-screen controls under the point;
    // column 10 selects a circular (0) or rectangular (1) hit area, and
    // controls with column 9 equal to 2 toggle column 11 when hit.
    private int hitTest(int x, int y)
    {
        int result = 0;
        // Buttons are tested only in state 4, with a button group selected and the screen not
        // open; otherwise the mask is 0. Overlapping buttons OR their masks together.
        if(game.gameState == 4 && game.buttonGroup != -1 && !game.screen.isOpen)
        {
            for(int i = 0; i < game.GROUP_TABLE[game.buttonGroup].length; i++)
            {
                int itemIdx = game.GROUP_TABLE[game.buttonGroup][i];
                // For circles, column 4 is compared with a squared distance, so it holds the
                // squared radius. Centre (50,60) with 400 and point (62,76) gives 144+256 = 400,
                // which is a hit.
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
                    // The rectangle limits come from columns 7, 5, 8 and 6, and the test includes
                    // the edges.
                    int minX = game.ITEM_TABLE[itemIdx][7];
                    int minY = game.ITEM_TABLE[itemIdx][5];
                    int maxX = game.ITEM_TABLE[itemIdx][8];
                    int maxY = game.ITEM_TABLE[itemIdx][6];
                    if(x >= minX && x <= maxX && y >= minY && y <= maxY)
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
        // -1 for either value means read that size from the canvas itself.
        if(w != -1)
            width = w;
        else
            width = getWidth();
        if(h != -1)
            height = h;
        else
            height = getHeight();

        // Layout runs again only when the size differs from the one stored in the game, so repeat
        // calls with the same size skip it.
        if ( game.screenWidth != width || game.screenHeight != height ) {
            game.screenWidth = width;
            game.screenHeight = height;
            game.layoutScreen();
            game.layoutButtons();
        }

        // Orientation and images are always re-checked, even when the size didn't change.
        loadImages();
        if(!game.hasFocus)
            game.hasFocus = true;
    }

}
