/*
 * Stand-in for JSR-184 M3G (javax.microedition.m3g) for running under MicroEmulator, which has no
 * M3G. It draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Image;

/** An image for a texture: its format (99 RGB, 100 RGBA) and size; the pixels are not kept. */
public class Image2D {
    final int format;
    final int width;
    final int height;

    public Image2D(int format, Image image) {
        this(format, image.getWidth(), image.getHeight());
    }

    Image2D(int format, int width, int height) {
        this.format = format;
        this.width = width;
        this.height = height;
    }
}
