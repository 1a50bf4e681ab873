/*
 * Stand-in for JSR-184 M3G (javax.microedition.m3g) for running under MicroEmulator, which has no
 * M3G. It draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

/** The look of a submesh: modes and one texture unit. */
public class Appearance {
    private final Texture2D[] textures = new Texture2D[1];
    private CompositingMode compositingMode;
    private PolygonMode polygonMode;

    public void setTexture(int index, Texture2D texture) {
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        return textures[index];
    }

    public void setCompositingMode(CompositingMode mode) {
        compositingMode = mode;
    }

    public void setPolygonMode(PolygonMode mode) {
        polygonMode = mode;
    }
}
