package unnamed;

import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable {

    public int screenWidth;
    public int clipY;
    public int clipWidth;
    public int animStep;
    public int finishTime;
    public int[] cameraPosition;
    public int[] cameraLook;
    public int fadeLevel;
    public Vehicle sectorMap;
    public int camX;
    public int camY;
    public Vehicle player2;
    public boolean overlayVisible;
    public int cameraRoll;
    public int cameraOffset;
    public int baseOffset;
    public int heightOffset;
    public int cameraPitch;
    public int bonusCount3;
    public int controlMode2;
    public int cameraMode;
    public int boostTimer;
    public int bonusCount4;
    public Vehicle[] particles;

    private void setViewport(int animStep, int finishTime) {
        this.animStep    = animStep;
        this.finishTime  = finishTime;
        Vehicle tmp  = new Vehicle();
        // Y is negated only for the lookup. Only animState of the scratch vehicle is read, scaled
        // back down by 8 bits.
        sectorMap.slideOnTrack(camX << 8, -camY << 8, tmp);
        int sampledMapZ  = tmp.animState >> 8;
        cameraPosition[0]  = camX;
        cameraPosition[1] = camY;
        cameraPosition[2] = sampledMapZ;
        this.cameraLook[0] = cameraRoll;
        this.cameraLook[1] = 0;
        if (player2.simpleObjects) {
            this.cameraLook[2] = particles[0].heading2;
        } else {
            this.cameraLook[2] = particles[0].heading2 - 8388608;
        }
    }

    // Waypoints are stored as 5 ints per point; the heading is always taken from the first point
    private void placeOnTrack(int simStepProgress) {
        // Clears the mode offsets from applyModeParams; cameraOffset is left untouched.
        baseOffset    = 0;
        heightOffset   = 0;
        cameraPitch   = 0;
        bonusCount3 = 0;
        Vehicle tmp = new Vehicle();
        // The track lookup uses a shift of 12 and negated Y, while cameraPosition uses a shift of
        // 4 and Y as stored. simStepProgress must be below the waypoint count.
        sectorMap.slideOnTrack(particles[0].waypoints[simStepProgress * 5 + 0] << 12, -particles[0].waypoints[simStepProgress * 5 + 1] << 12, tmp);
        cameraPosition[0] = particles[0].waypoints[simStepProgress * 5 + 0] << 4;
        cameraPosition[1] = particles[0].waypoints[simStepProgress * 5 + 1] << 4;
        cameraPosition[2] = tmp.animState >> 8;
        this.cameraLook[0] = 0;
        this.cameraLook[1] = 0;
        if (player2.simpleObjects) {
            this.cameraLook[2] = (particles[0].waypoints[2] << 8) + 4194304;
        } else {
            this.cameraLook[2] = (particles[0].waypoints[2] << 8) + 4194304 + 8388608;
        }
    }

    public final void applyModeParams() {
        if (!overlayVisible) return;
        // A nonzero bonusCount3 forces mode 11 over everything, and otherwise a positive
        // boostTimer forces mode 3 over controlMode2.
        int mode = controlMode2;
        if (boostTimer > 0) mode = 3;

        if (bonusCount4 != 0) mode = 11;

        switch (mode) {
            case 0:
                baseOffset    = -200;
                heightOffset   = -350;
                cameraPitch   = -699050;
                bonusCount3 = 0;
                break;
            case 1:
                baseOffset    = -50;
                heightOffset   = 20;
                cameraPitch   = -372827;
                bonusCount3 = 0;
                break;
            case 2:
                baseOffset    = 0;
                heightOffset   = 300;
                cameraPitch   = 0;
                bonusCount3 = 0;
                break;
            case 3:
                baseOffset    = 0;
                heightOffset   = 0;
                cameraPitch   = 0;
                bonusCount3 = -2097152;
                break;
            case 4:
                baseOffset    = 0;
                heightOffset   = 0;
                cameraPitch   = 0;
                bonusCount3 = 2097152;
                break;
            case 10:
                baseOffset    = -15000;
                heightOffset   = 400;
                cameraPitch   = 0;
                bonusCount3 = 1631118;
                break;
            case 11:
                baseOffset    = 0;
                heightOffset   = -350;
                cameraPitch   = 0;
                // Only a bonusCount3 of exactly 1 selects the negative value; any other nonzero
                // value, negatives included, selects the positive one.
                if (bonusCount4 == 1) {
                    bonusCount3 = -1165084;
                } else {
                    bonusCount3 = 1165084;
                }
                break;
            // An unlisted mode leaves the four fields as they were, yet baseOffset still gains 250
            // below, so repeated calls keep raising it.
            default:
                break;
        }
        // Every mode except 2 is shifted by 250, e.g. mode 0 ends at 50 and mode 10 at -14750.
        if (mode != 2) {
            baseOffset = (baseOffset + 250);
        }
        // These record the overriding mode, not controlMode2.
        cameraOffset = baseOffset;
        cameraMode  = mode;
    }

}
