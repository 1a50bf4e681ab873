/*
 * Stand-in for JSR-184 M3G (javax.microedition.m3g) for running under MicroEmulator, which has no
 * M3G. It draws nothing. Only the members the game calls are here.
 */
package javax.microedition.m3g;

/** A perspective or parallel projection. */
public class Camera extends Transformable {
    private static final int PARALLEL = 49;
    private static final int PERSPECTIVE = 50;

    private int type = PARALLEL;
    private float fovy = 2.0F;
    private float aspect = 1.0F;
    private float near = -1.0F;
    private float far = 1.0F;

    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        set(PERSPECTIVE, fovy, aspectRatio, near, far);
    }

    /** fovy is the height of the view volume. */
    public void setParallel(float fovy, float aspectRatio, float near, float far) {
        set(PARALLEL, fovy, aspectRatio, near, far);
    }

    /** Fills transform with the projection matrix and returns the projection type. */
    public int getProjection(Transform transform) {
        float[] p = new float[16];
        float depth = far - near;
        if (type == PERSPECTIVE) {
            float h = (float) Math.tan(Math.toRadians(fovy) / 2.0);
            p[0] = 1.0F / (aspect * h);
            p[5] = 1.0F / h;
            p[10] = -(near + far) / depth;
            p[11] = -2.0F * near * far / depth;
            p[14] = -1.0F;
        } else {
            p[0] = 2.0F / (aspect * fovy);
            p[5] = 2.0F / fovy;
            p[10] = -2.0F / depth;
            p[11] = -(near + far) / depth;
            p[15] = 1.0F;
        }
        transform.set(p);
        return type;
    }

    private void set(int type, float fovy, float aspect, float near, float far) {
        this.type = type;
        this.fovy = fovy;
        this.aspect = aspect;
        this.near = near;
        this.far = far;
    }
}
