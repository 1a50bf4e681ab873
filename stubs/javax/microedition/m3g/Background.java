/*
 * Stand-in for JSR-184 M3G (javax.microedition.m3g) for running under MicroEmulator, which has no
 * M3G. It draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

/** What Graphics3D.clear clears to. */
public class Background {
    private int color;
    private boolean colorClear = true;
    private boolean depthClear = true;

    public void setColor(int argb) {
        color = argb;
    }

    public void setColorClearEnable(boolean enable) {
        colorClear = enable;
    }

    public void setDepthClearEnable(boolean enable) {
        depthClear = enable;
    }
}
