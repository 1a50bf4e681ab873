/*
 * Stand-in for JSR-184 M3G (javax.microedition.m3g) for running under MicroEmulator, which has no
 * M3G. It draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

import javax.microedition.lcdui.Graphics;

/** The renderer: it binds to an lcdui Graphics and accepts render calls, but draws nothing. */
public class Graphics3D {
    private static Graphics3D instance;

    private Graphics target;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public void bindTarget(Graphics g, boolean depthBuffer, int hints) {
        target = g;
    }

    public void releaseTarget() {
        target = null;
    }

    public void setViewport(int x, int y, int width, int height) {
    }

    public void setCamera(Camera camera, Transform transform) {
    }

    public void clear(Background background) {
    }

    public void render(Mesh mesh, Transform transform) {
    }

    public void render(VertexBuffer vertices, TriangleStripArray triangles, Appearance appearance,
            Transform transform) {
    }
}
