/*
 * Stand-in for JSR-184 M3G (javax.microedition.m3g) for running under MicroEmulator, which has no
 * M3G. It draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

/** Blending and depth-buffer settings of an Appearance. */
public class CompositingMode {
    private int blending;
    private boolean depthTest = true;
    private boolean depthWrite = true;

    public void setBlending(int mode) {
        blending = mode;
    }

    public void setDepthTestEnable(boolean enable) {
        depthTest = enable;
    }

    public void setDepthWriteEnable(boolean enable) {
        depthWrite = enable;
    }
}
