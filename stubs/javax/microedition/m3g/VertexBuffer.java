/*
 * Stand-in for JSR-184 M3G (javax.microedition.m3g) for running under MicroEmulator, which has no
 * M3G. It draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

/** Positions, texture coordinates and the default colour of a set of vertices. */
public class VertexBuffer {
    private int defaultColor = 0xFFFFFFFF;
    private VertexArray positions;
    private float positionScale;
    private float[] positionBias;
    private final VertexArray[] texCoords = new VertexArray[1];
    private final float[] texCoordScales = new float[1];

    public void setDefaultColor(int argb) {
        defaultColor = argb;
    }

    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        positionBias = bias;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        this.texCoords[index] = texCoords;
        texCoordScales[index] = scale;
    }
}
