package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/**
 * An immutable image, loaded from a resource path or decoded from PNG bytes.
 */
public class ScriptRunner {

  /**
   * Set once in the constructor; no method replaces it.
   */
  private Image image;

  private ScriptRunner(Image image) {
    this.image = image;
  }

  /** Throws when the resource is missing or cannot be decoded. */
  public static ScriptRunner loadImage(String path) throws IOException {
    return new ScriptRunner(Image.createImage(path));
  }

  /**
   * Bytes that do not decode as an image make createImage throw IllegalArgumentException.
   */
  public static ScriptRunner createImage(byte[] data, int off, int len) {
    return new ScriptRunner(Image.createImage(data, off, len));
  }

  public Image getImage() {
    return image;
  }

  public int getWidth() {
    return image.getWidth();
  }

  public int getHeight() {
    return image.getHeight();
  }
}
