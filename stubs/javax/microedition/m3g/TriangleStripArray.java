/*
 * Stand-in for JSR-184 M3G (javax.microedition.m3g) for running under MicroEmulator, which has no
 * M3G. It draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

/** Triangle strips, given by explicit indices or by a first index and consecutive vertices. */
public class TriangleStripArray {
    private final int[] indices;
    private final int[] stripLengths;

    public TriangleStripArray(int[] indices, int[] stripLengths) {
        this.indices = copy(indices);
        this.stripLengths = copy(stripLengths);
    }

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.stripLengths = copy(stripLengths);
        int count = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            count += stripLengths[i];
        }
        indices = new int[count];
        for (int i = 0; i < count; i++) {
            indices[i] = firstIndex + i;
        }
    }

    private static int[] copy(int[] a) {
        int[] b = new int[a.length];
        System.arraycopy(a, 0, b, 0, a.length);
        return b;
    }
}
