package unnamed;

/**
 * A sheet of frames cut from one image. images[0] is the sheet, images[1] its horizontally
 * mirrored copy (or the same image); the loader fills the array after construction. A frame is an
 * entry of the frame list, which indexes a rectangle row: [0] x in the sheet, [1] x in the mirrored
 * sheet, [2] y, [3] left offset, [4] right padding, [5] top offset, [6] width, [7] height.
 */
public class Sprite {

  /**
   * The view size. Text layout advances by width, and a flipped reference is mirrored across it.
   */
  public int width;
  public int height;
  /** Animation state: [0] current frame, [1] progress to the next frame in 1/256 steps. */
  public int[] frameTable;
  /** The sprite whose frame count wraps frameTable; a linked sprite shares both with it. */
  public Sprite frameSource;
  /**
   * Set by Utils when this sprite takes another sprite's frameTable and frameSource.
   */
  public boolean isLinked;

  private ScriptRunner[] images;
  private int[] frameList;
  private int frameTotal;
  private int[][] rects;
  private Sprite[] refs;
  private int[][] attrs;
  private int speed;
  private boolean animating;
  private int direction;

  /** Clip regions by id: x, y, width, height. */
  private static int[][] regions;

  public Sprite(ScriptRunner[] images, int w, int h) {
    this.images = images;
    width = w;
    height = h;
    frameTable = new int[2];
    // An unlinked sprite wraps by its own frame count.
    frameSource = this;
    // 256 is one frame per advance step.
    speed = 256;
    animating = true;
  }

  /**
   * count is the number of frames the animation runs through. refs[i] is a sprite drawn with frame
   * i (or null); attrs[i] holds [0], [1] the frame's draw offset and, where refs[i] is set, [3], [4]
   * the offset of the referenced sprite and [5] its frame (-1 for its current frame).
   */
  public void setFrames(int[] frames, int count, int[][] rects, Sprite[] refs, int[][] attrs) {
    frameList = frames;
    frameTotal = count;
    this.rects = rects;
    this.refs = refs;
    this.attrs = attrs;
  }

  /** Sets the frame the sprite starts from and restarts its timing. */
  public void resetToFrame(int frame) {
    frameTable[0] = frame;
    frameTable[1] = 0;
  }

  /** Returns frame + step wrapped to 0..lastFrame(). */
  public int nextFrame(int frame, int step) {
    // Java's % keeps the dividend's sign, so a backward step needs the fix below: with 4 frames, 0
    // - 1 gives -1, then 3. frameTotal 0 throws ArithmeticException.
    frame = (frame + step) % frameTotal;
    if (frame < 0) {
      frame += frameTotal;
    }
    return frame;
  }

  /** Moves the current frame by step times the speed; nothing while animation is off. */
  public void advance(int step) {
    if (!animating) {
      return;
    }
    // At speed 128 a step of 1 adds 128, so the frame moves every second call. A negative step
    // runs backwards.
    frameTable[1] += step * speed;
    while (frameTable[1] >= 256) {
      frameTable[1] -= 256;
      frameTable[0] = frameSource.nextFrame(frameTable[0], 1);
    }
    while (frameTable[1] <= -256) {
      frameTable[1] += 256;
      frameTable[0] = frameSource.nextFrame(frameTable[0], -1);
    }
  }

  public void setFrame(int frame) {
    frameTable[0] = frame;
  }

  /** The last frame index: one less than the number of frames. */
  public int lastFrame() {
    return frameTotal - 1;
  }

  /** The current frame. */
  public int getFrame() {
    return frameTable[0];
  }

  /** ids 0 to 7 read the frame's rectangle row; 100 and 101 its x and y draw offset. */
  public int getMetric(int id, int frame) {
    if (id >= 100) {
      // 100 reads attrs[frame][0] and 101 reads attrs[frame][1]. Rows built without an explicit
      // frame list hold only these two.
      return attrs[frame][id - 100];
    }
    // The frame indexes the frame list, whose entry picks the rectangle row.
    return rects[frameList[frame]][id];
  }

  /** Frames per advance step in 1/256: 128 moves one frame every second step. */
  public void setSpeed(int speed) {
    this.speed = speed;
  }

  public void setAnimating(boolean animating) {
    this.animating = animating;
  }

  /** 0 faces right, 1 left; used when the current frame is drawn. */
  public void setDirection(int direction) {
    this.direction = direction;
  }

  public void release() {
    // Any draw after this throws NullPointerException on the images lookup.
    images = null;
  }

  /** Draws the current frame in the set direction. */
  public void draw(GraphicsWrapper g, int x, int y, int clip) {
    // direction indexes images, which Utils makes two long, so only 0 and 1 work.
    drawFrameFlipped(g, x, y, frameTable[0], direction, clip);
  }

  public void draw(GraphicsWrapper g, int x, int y, int frame, int clip) {
    drawFrameFlipped(g, x, y, frame, 0, clip);
  }

  /**
   * flip 1 takes the frame from the mirrored sheet and mirrors its offsets. clip is a region id, or
   * -1 to clip to the frame only. The clip is left set afterwards.
   */
  public void drawFrameFlipped(GraphicsWrapper g, int x, int y, int frame, int flip, int clip) {
    int[] r = rects[frameList[frame]];
    int[] a = attrs[frame];
    int left;
    int sheetX;
    if (flip == 1) {
      // The mirrored cell starts at [1] + [3] + [4], and the right padding becomes the left.
      left = x - a[0] + r[4];
      sheetX = r[1] + r[3] + r[4];
    } else {
      left = x + a[0] + r[3];
      sheetX = r[0];
    }
    int top = y + a[1] + r[5];
    if (clip >= 0) {
      applyClip(g, clip);
      // clipRect intersects, so the frame is clipped to both the region and its own cell.
      g.clipRect(left, top, r[6], r[7]);
    } else {
      g.setClip(left, top, r[6], r[7]);
    }
    // The whole sheet is drawn shifted so the cell's sheet corner lands at left, top; the clip
    // hides the rest.
    g.drawImage(images[flip], left - sheetX, top - r[2], GraphicsWrapper.TOP | GraphicsWrapper.LEFT);

    Sprite ref = refs[frame];
    if (ref != null) {
      int refFrame = a[5] == -1 ? ref.frameTable[0] : a[5];
      // When flipped, the reference is mirrored across this sprite's width: width 32, a[3] 4 and
      // ref width 8 place it at x + 20 instead of x + 4.
      int refX = flip == 1 ? x + width - a[3] - ref.width : x + a[3];
      ref.drawFrameFlipped(g, refX, y + a[4], refFrame, flip, clip);
    }
  }

  /** Draws sheet rectangle number tile unmirrored, clipped to the tile only. */
  public void drawTile(GraphicsWrapper g, int x, int y, int tile) {
    // tile picks a rectangle row directly, bypassing the frame list.
    int[] r = rects[tile];
    int left = x + r[3];
    int top = y + r[5];
    g.setClip(left, top, r[6], r[7]);
    g.drawImage(images[0], left - r[0], top - r[2], GraphicsWrapper.TOP | GraphicsWrapper.LEFT);
  }

  /** Allocates the clip region table, ids 0 to count - 1. */
  public static void initClipRegions(int count) {
    // Replaces any earlier table, dropping its regions.
    regions = new int[count][4];
  }

  public static void setClipRegion(int id, int x, int y, int w, int h) {
    regions[id][0] = x;
    regions[id][1] = y;
    regions[id][2] = w;
    regions[id][3] = h;
  }

  /** Sets the clip of g to region id. */
  public static void applyClip(GraphicsWrapper g, int id) {
    int[] r = regions[id];
    g.setClip(r[0], r[1], r[2], r[3]);
  }
}
