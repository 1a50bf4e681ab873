/*
 * Stand-in for JSR-184 M3G (javax.microedition.m3g) for running under MicroEmulator, which has no
 * M3G. It draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

/** A mesh as Loader reads it: one Appearance per submesh. */
public class Mesh extends Object3D {
    private final Appearance[] appearances;

    Mesh(Appearance[] appearances) {
        this.appearances = appearances;
    }

    public Appearance getAppearance(int index) {
        return appearances[index];
    }
}
