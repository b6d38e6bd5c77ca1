/*
 * Thin pass-through to an MIDP Graphics object that drawing code can hold and reuse. setGraphics
 * must be called with the current Graphics before any other method. drawImage unwraps a
 * ScriptRunner to its image.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class GraphicsWrapper
{

    private Graphics graphics;
    /**
     * These anchor and style fields hold the same values as the Graphics constants (HCENTER 1,
     * VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64, SOLID 0). Combinations made with
     * | can be passed straight to drawImage.
     */
    public static int BASELINE;
    public static int BOTTOM;
    public static int HCENTER;
    public static int HCENTER_ALT;
    public static int LEFT;
    public static int RIGHT;
    public static int SOLID;
    public static int TOP;
    public static int VCENTER;

    public GraphicsWrapper() { }

    public void setGraphics(Graphics g)
    {
        graphics = g;
    }

    public void setClip(int x, int y, int w, int h)
    {
        graphics.setClip(x, y, w, h);
    }

    public void clipRect(int x, int y, int w, int h)
    {
        graphics.clipRect(x, y, w, h);
    }

    public void drawImage(ScriptRunner image, int x, int y, int anchor)
    {
        graphics.drawImage(image.getImage(), x, y, anchor);
    }

    public void fillRect(int x, int y, int w, int h)
    {
        graphics.fillRect(x, y, w, h);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void drawRect(int x, int y, int w, int h)
    {
        graphics.drawRect(x, y, w, h);
    }

    public void drawRGB(int rgbData[], int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha)
    {
        graphics.drawRGB(rgbData, offset, scanlength, x, y, width, height, processAlpha);
    }

    public void setColor(int color)
    {
        graphics.setColor(color);
    }

    static 
    {
        BASELINE = 64;
        BOTTOM = 32;
        HCENTER = 1;
        // HCENTER_ALT equals HCENTER, so either name gives a horizontally centred anchor.
        HCENTER_ALT = 1;
        LEFT = 4;
        RIGHT = 8;
        SOLID = 0;
        TOP = 16;
        VCENTER = 2;
    }
}
