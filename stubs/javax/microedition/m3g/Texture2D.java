/*
 * Stand-in for JSR-184 M3G (javax.microedition.m3g) for running under MicroEmulator, which has no
 * M3G. It draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

/** A texture on an Image2D whose sides must be powers of two, as on a phone. */
public class Texture2D extends Transformable {
    private final Image2D image;
    private int blending;
    private int levelFilter;
    private int imageFilter;
    private int wrapS;
    private int wrapT;

    public Texture2D(Image2D image) {
        if (!powerOfTwo(image.width) || !powerOfTwo(image.height)) {
            throw new IllegalArgumentException("texture size " + image.width + "x" + image.height);
        }
        this.image = image;
    }

    public void setBlending(int function) {
        blending = function;
    }

    public void setFiltering(int levelFilter, int imageFilter) {
        this.levelFilter = levelFilter;
        this.imageFilter = imageFilter;
    }

    public void setWrapping(int wrapS, int wrapT) {
        this.wrapS = wrapS;
        this.wrapT = wrapT;
    }

    private static boolean powerOfTwo(int n) {
        return n > 0 && (n & (n - 1)) == 0;
    }
}
