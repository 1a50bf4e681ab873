package unnamed;
import javax.microedition.m3g.Mesh;
import javax.microedition.media.Controllable;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Instances serve as cars with physics and AI state and as sound slots, where delay holds the
 * sound id and mediaPlayer holds the player.
 */
public final class Vehicle implements PlayerListener {
    public static MIDlet        midlet;
    public static String        statusText = "";
    private int                 nextSegment;
    private int                 checkpoint;
    private int                 racePosition;
    private int                 lapsDone;
    private boolean             airborne;
    private int                 lastCheckpoint;
    private int                 steerInput;
    private int                 throttleInput;
    private int                 brakeInput;
    private int                 driftTimer;
    private int                 shakeTimer;
    private int                 smokeTimer;
    private int                 sparkTimer;
    private int                 flashTimer;
    private int                 boostTimer;
    private int                 boostLevel;
    private int                 damageLevel;
    private int                 repairTimer;
    private int                 hitCount;
    private int                 hitTimer;
    private int                 respawnTimer;
    private int                 stuckTimer;
    private int                 idleTimer;
    private int                 engineSound;
    public Vehicle[]            wheels;
    public int                  shadowModel;
    public short[]              waypoints;
    public int                  tintColor;
    public int                  waypointCount;
    public int                  bumpX;
    public int                  bumpZ;
    public int                  debrisZ;
    public Vehicle[]            soundSlots;
    public boolean              dirtyFlag;
    public int                  brakeTime;
    public short                gear;
    public Vehicle[]            children;
    public int                  count;
    public short[]              altLine;
    public short                offsetX;
    public Vehicle              follower;
    public int                  currentIndex;
    public GameCanvas           world;
    public Mesh                 mesh;
    public int                  resourceId;
    public int[]                screenCoords;
    public Vehicle              leader;
    public int                  finishTime;
    public boolean              reverseDirection;
    public Vehicle[]            neighborObjects;
    public boolean              enabled;
    public Vehicle[]            childList;
    public int                  timer;
    public int                  stage;
    public int                  elapsedTime;
    public int                  heading2;
    public int[]                lapSplits;
    public int                  posX;
    public int                  posZ;
    public int[][]              colorTable;
    public int                  velZ;
    public int                  pendingAction;
    public int                  queuedCount;
    public int                  extraModel;
    public int                  lateralVel;
    public int                  levelType;
    public boolean              simpleObjects;
    public int                  bounceTimer;
    public int                  fixedX;
    public int                  sceneryModel;
    public int                  sideImpact;
    public int                  animState;
    public int                  overlayModel;
    public int                  frameIndex;
    public int                  forwardVel;
    public int                  currentMaxSpeed;
    public int                  velX;
    public int                  scaleShift;
    public int                  variant;
    public int                  minRange;
    public int                  maxRange;
    public int                  nearLimit;
    public int                  farLimit;
    public int                  baseHeight;
    public int                  impactX;

    // Sets the body colour and trim indices for the given appearance; -1 picks a random one different from the current.
    public void setAppearance(int appearance) {
        if (appearance == -1) {
            do {
                // The mask keeps 0..3 even if abs returns a negative value. The loop never returns
                // the current appearanceType.
                appearance = Math.abs(this.world.nextRandom()) & 3;
            } while(appearance == this.overlayModel);

            // Only random picks are recorded in appearanceType; explicit codes leave it unchanged.
            this.overlayModel = appearance;
        }

        // Slot 0 takes a packed value and slots 1 to 3 take small indices or -1. An unlisted code
        // hits the assertion and leaves lapSplits as they were.
        switch(appearance) {
        case 0:
            this.lapSplits[0] = 8324610;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 1:
            this.lapSplits[0] = 2134711;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = -1;
            break;
        case 2:
            this.lapSplits[0] = 7275138;
            this.lapSplits[3] = 2;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = -1;
            break;
        case 3:
            this.lapSplits[0] = 10045442;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = 2;
            this.lapSplits[2] = 1;
            break;
        case 768:
            this.lapSplits[0] = 7275138;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 1026:
            this.lapSplits[0] = 10045442;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 1281:
            this.lapSplits[0] = 16253994;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 1539:
            this.lapSplits[0] = 16711680;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 2562:
            this.lapSplits[0] = 16580352;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 2816:
            this.lapSplits[0] = 16743432;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 3073:
            this.lapSplits[0] = 10921638;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 3329:
            this.lapSplits[0] = 740097;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 3586:
            this.lapSplits[0] = 13769216;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 3841:
            this.lapSplits[0] = 10045442;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 3842:
            this.lapSplits[0] = 10921638;
            this.lapSplits[3] = -1;
            this.lapSplits[1] = -1;
            this.lapSplits[2] = -1;
            break;
        case 3843:
            this.lapSplits[0] = 6619217;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 4101:
            this.lapSplits[0] = 740097;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 4357:
            this.lapSplits[0] = 15086080;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 4609:
            this.lapSplits[0] = 10526880;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        case 4864:
            this.lapSplits[0] = 7275138;
            this.lapSplits[3] = 1;
            this.lapSplits[1] = 1;
            this.lapSplits[2] = 2;
            break;
        default:
            GameCanvas.failAssert(0, "d:\\ptotest\\ff_fugitive\\src\\carappearance_shared.h", 242);
            break;
        }

        // Set on every path, including the assertion path.
        this.dirtyFlag = true;
    }

    /**
     * Sets lapSplits to -1 except slot 0. Because carCount is zeroed, a later clearNearby nulls no
     * neighborObjects entries before dropping the array.
     */
    public void reset() {
        for(int i = 0; i < 4; ++i) {
            this.lapSplits[i] = -1;
        }

        this.lapSplits[0] = 10921638;
        this.shadowModel = 0;
        this.stage = 0;
        this.animState = 0;
    }

    /**
     * Entries are nulled before the arrays are dropped, so any other holder of these arrays loses
     * them too. carCount also bounds cars, so afterwards updateRankIndex finds nothing.
     */
    public void clearNearby() {
        int i;
        if (this.neighborObjects != null) {
            for(i = 0; i < this.resourceId; ++i) {
                this.neighborObjects[i] = null;
            }
        }

        this.neighborObjects = null;
        this.resourceId = 0;
        if (this.childList != null) {
            for(i = 0; i < this.stage; ++i) {
                this.childList[i] = null;
            }
        }

        this.childList = null;
        this.stage = 0;
    }

    /**
     * cars must hold at least carCount non-null entries, and each of their leaders gets this as
     * follower. canvas, lapSplits and soundSlots are not set here; they must be assigned before
     * the methods that use them.
     */
    public Vehicle(int forwardVel, Vehicle[] cars, int carCount, int effectId2) {
        this.finishTime = effectId2;
        this.children = cars;
        this.stage = carCount;
        this.forwardVel = forwardVel;

        for(int i = 0; i < this.stage; ++i) {
            if (this.children[i].leader != null) {
                this.children[i].leader.follower = this;
            }
        }
    }

    /**
     * colors needs four entries; dirtyFlag is raised only when a value changes.
     */
    public void setAppearanceColors(int[] colors) {
        for(int i = 0; i < 4; ++i) {
            if (this.lapSplits[i] != colors[i]) {
                this.dirtyFlag = true;
                this.lapSplits[i] = colors[i];
            }
        }

    }

    /**
     * The first match wins; scaleShift is unchanged when nothing matches.
     */
    public void updateRankIndex(int index) {
        for(int i = 0; i < this.stage; ++i) {
            if (this.children[i].currentIndex == index) {
                this.scaleShift = i;
                break;
            }
        }

    }

    private Player getSoundPlayer(int soundId) {
        for(int slot = 0; slot < 3; ++slot) {
            // A slot's delay field holds its sound id; at most three sounds are held.
            if (this.soundSlots[slot] != null && this.soundSlots[slot].brakeTime == soundId) {
                return this.soundSlots[slot].mediaPlayer;
            }
        }

        return null;
    }

    public void releaseSound(int soundId) {
        for(int slot = 0; slot < 3; ++slot) {
            if (this.soundSlots[slot] != null && this.soundSlots[slot].brakeTime == soundId) {
                try {
                    // Release order is stop, detach listener, deallocate, close. If a step throws,
                    // the lines after it are skipped and the slot stays occupied. Only the first
                    // matching slot is released.
                    this.soundSlots[slot].mediaPlayer.stop();
                    this.soundSlots[slot].mediaPlayer.removePlayerListener(this);
                    this.soundSlots[slot].mediaPlayer.deallocate();
                    this.soundSlots[slot].mediaPlayer.close();
                    this.soundSlots[slot].mediaPlayer = null;
                    this.soundSlots[slot].brakeTime = 0;
                    this.soundSlots[slot] = null;
                } catch (Exception | Error e) {
                }
                break;
            }
        }

    }

    public void stopAllSounds() {
        // -1 lets the next playSound pass the repeat check for any id other than -1.
        this.pendingAction = -1;
        this.currentIndex = -1;

        for(int slot = 0; slot < 3; ++slot) {
            if (this.soundSlots[slot] != null) {
                try {
                    this.soundSlots[slot].mediaPlayer.stop();
                    this.soundSlots[slot].mediaPlayer.removePlayerListener(this);
                    this.soundSlots[slot].mediaPlayer.deallocate();
                    this.soundSlots[slot].mediaPlayer.close();
                    this.soundSlots[slot].mediaPlayer = null;
                    this.soundSlots[slot].brakeTime = 0;
                    this.soundSlots[slot] = null;
                } catch (Exception | Error e) {
                }
            }
        }

    }

    public void refreshSounds() {
        try {
            for(int slot = 0; slot < 3; ++slot) {
                if (this.soundSlots[slot] != null) {
                    this.stopPlayer(this.soundSlots[slot].mediaPlayer);
                }
            }

            // applySettings maps item 0 to level 0, so every loaded player ends at volume 0. If
            // stopPlayer throws, this reset is skipped.
            this.world.cursorPos = 0;
            this.applySettings();
        } catch (Exception | Error e) {
        }

    }

    public void playLooping(int soundId) {
        Player player = this.getSoundPlayer(soundId);
        if (player == null) {
            player = this.loadSound(soundId);
            if (player == null) {
                return;
            }
        }

        try {
            for(int slot = 0; slot < 3; ++slot) {
                if (this.soundSlots[slot] != null) {
                    this.stopPlayer(this.soundSlots[slot].mediaPlayer);
                }
            }

            // A started MMAPI player rejects setLoopCount, so every slot is stopped first,
            // including the one about to start. A count of -1 loops until stopped.
            player.setLoopCount(-1);
            player.start();
        } catch (Exception | Error e) {
        }
    }

    // Plays a sound once; the same sound is not restarted within a second unless forced.
    public void playSound(int soundId, boolean force) {
        // currentIndex holds the start time of the last sound. Example: the same sound last
        // started at 4200 and it is now 5100. The gap is 900, so the call is ignored unless
        // forced; at 5200 it plays.
        if (force || soundId != this.pendingAction || this.world.elapsedTime - this.currentIndex >= 1000) {
            // Recorded before loading, so a sound that fails to load is still held back for a
            // second.
            this.pendingAction = soundId;
            this.currentIndex = this.world.elapsedTime;
            Player player = this.getSoundPlayer(soundId);
            if (player == null) {
                player = this.loadSound(soundId);
                if (player == null) {
                    return;
                }
            }

            try {
                for(int slot = 0; slot < 3; ++slot) {
                    if (this.soundSlots[slot] != null) {
                        this.stopPlayer(this.soundSlots[slot].mediaPlayer);
                    }
                }

                // Players are stopped first for the same reason; a count of 1 plays once.
                player.setLoopCount(1);
                player.start();
            } catch (Exception | Error e) {
            }

        }
    }

    public void setVolume(int a_Sound, int volume) {
        // 0, 1 and 2 map to 0, 13 and 25. Higher values become volume*50; 3 gives 150, which
        // VolumeControl clamps to 100.
        switch(volume) {
        case 0:
            volume = 0;
            break;
        case 1:
            volume = 13;
            break;
        case 2:
            volume = 25;
            break;
        default:
            volume = volume * 100 / 2;
        }

        Controllable controllable = (Controllable)this.getSoundPlayer(a_Sound);
        if (controllable != null) {
            ((VolumeControl)controllable.getControl("VolumeControl")).setLevel(volume);
        }

    }

    public void applySettings() {
        int level;
        switch(this.world.cursorPos) {
        case 0:
            level = 0;
            break;
        case 1:
            level = 13;
            break;
        case 2:
            level = 25;
            break;
        default:
            // Uses the same mapping as setVolume; 4 gives 200, clamped to 100.
            level = this.world.cursorPos * 100 / 2;
        }

        for(int slot = 0; slot < 3; ++slot) {
            if (this.soundSlots[slot] != null) {
                VolumeControl control = (VolumeControl)((Controllable)this.soundSlots[slot].mediaPlayer).getControl("VolumeControl");
                control.setLevel(level);
            }
        }

    }

    // Rotates two points by the yaw for the given quadrant and stores the combined result in screenCoords.
    private void transformPoint(int quadrant, int heightOffset, int ax, int ay, int az, int bx, int by, int bz) {
        int outX;
        int outY;
        int outZ;
        // The quadrant picks the signs: 0 uses (+cosYaw, +minHeight), 1 uses (+, -), 2 uses (-,
        // +), and any other value uses (-, -). Each sum is shifted by 16 once. With a factor of
        // 65536, a coordinate beyond about ±32767 overflows.
        switch(quadrant) {
        case 0:
            outX = ax * this.farLimit + bx * this.nearLimit >> 16;
            outY = ay * this.farLimit + by * this.nearLimit >> 16;
            outZ = az * this.farLimit + bz * this.nearLimit >> 16;
            break;
        case 1:
            outX = ax * this.farLimit + bx * -this.nearLimit >> 16;
            outY = ay * this.farLimit + by * -this.nearLimit >> 16;
            outZ = az * this.farLimit + bz * -this.nearLimit >> 16;
            break;
        case 2:
            outX = ax * -this.farLimit + bx * this.nearLimit >> 16;
            outY = ay * -this.farLimit + by * this.nearLimit >> 16;
            outZ = az * -this.farLimit + bz * this.nearLimit >> 16;
            break;
        default:
            outX = ax * -this.farLimit + bx * -this.nearLimit >> 16;
            outY = ay * -this.farLimit + by * -this.nearLimit >> 16;
            outZ = az * -this.farLimit + bz * -this.nearLimit >> 16;
        }

        // Only Z is offset, by fixedX less heightOffset.
        outZ += this.fixedX - heightOffset;
        this.screenCoords[0] = outX;
        this.screenCoords[1] = outY;
        this.screenCoords[2] = outZ;
    }

    // Converts a colour into hue, saturation and lightness, stored in out[0..2].
    private static void toHsl(int[] out, int red, int green, int blue) {
        int hue = 0;
        int minGreenBlue;
        if (green >= blue) {
            minGreenBlue = blue;
        } else {
            minGreenBlue = green;
        }

        int min;
        if (red < minGreenBlue) {
            min = red;
        } else if (green < blue) {
            min = green;
        } else {
            min = blue;
        }

        int maxGreenBlue;
        if (green <= blue) {
            maxGreenBlue = blue;
        } else {
            maxGreenBlue = green;
        }

        int max;
        if (red > maxGreenBlue) {
            max = red;
        } else if (green > blue) {
            max = green;
        } else {
            max = blue;
        }

        // Channels are expected in 0..255, giving lightness 0..255 and saturation up to 256.
        // Example: pure red (255,0,0) gives delta 255, lightness 127, saturation 256 and hue 0.
        int delta = max - min;
        int lightness = (max + min) / 2;
        int saturation;
        if (delta != 0) {
            if (lightness < 128) {
                saturation = (delta << 8) / (max + min);
            } else {
                // With lightness at least 128, max+min is at least 256 and max is at most 255, so
                // this divisor is at least 2.
                saturation = (delta << 8) / (512 - max - min);
            }

            // Hue runs on a 256-step circle, and 85 and 170 start the green and blue thirds.
            int distRed = ((max - red >> 3) + (delta >> 1) << 8) / delta;
            int distBlue = ((max - blue >> 3) + (delta >> 1) << 8) / delta;
            int distGreen = ((max - green >> 3) + (delta >> 1) << 8) / delta;
            if (red != max) {
                if (green != max) {
                    if (blue == max) {
                        hue = 170 + distGreen - distRed;
                    }
                } else {
                    hue = 85 + distRed - distBlue;
                }
            } else {
                hue = distBlue - distGreen;
            }

            // A hue below 0 is lifted by 256; exactly 256 is left as is.
            if (hue < 0) {
                hue += 256;
            } else if (hue > 256) {
                hue -= 256;
            }
        } else {
            // Greys (max == min) get hue 0 and saturation 0, which also avoids dividing by a zero
            // delta.
            saturation = 0;
        }

        out[0] = hue;
        out[1] = saturation;
        out[2] = lightness;
    }

    // Oriented-box overlap test against another car; on overlap computes the contact and resolves it.
    public void checkCollision(Vehicle other, int scale, int dt) {
        // The test is skipped while either car is marked dirty. It is also skipped when both cars
        // have colorHue above 2000.
        if (!this.dirtyFlag && !other.dirtyFlag) {
            if (other.variant > 2000 && this.variant > 2000) {
                return;
            }

            int cosSelf = this.world.cos(this.heading2 >> 8);
            int sinSelf = -this.world.sin(this.heading2 >> 8);
            int cosOther = this.world.cos(other.heading2 >> 8);
            int sinOther = -this.world.sin(other.heading2 >> 8);
            // These margins and the scratch fields below are only valid for this pair.
            // computeContact reads them, so it must run before another pair overwrites them. A
            // scale of 1024 leaves a margin unchanged; 512 halves it.
            this.brakeInput = (Math.abs(sinSelf * (this.velX - other.velX) + cosSelf * (this.velZ - other.velZ)) >> 14) * scale >> 10;
            this.driftTimer = (Math.abs(-cosSelf * (this.velX - other.velX) + sinSelf * (this.velZ - other.velZ)) >> 14) * scale >> 10;
            this.shakeTimer = (Math.abs(sinOther * (this.velX - other.velX) + cosOther * (this.velZ - other.velZ)) >> 14) * scale >> 10;
            this.smokeTimer = (Math.abs(-cosOther * (this.velX - other.velX) + sinOther * (this.velZ - other.velZ)) >> 14) * scale >> 10;
            int diagonal = this.world.sineTable[(other.heading2 - this.heading2 >> 16 & 63) + 32];
            int cross = this.world.sineTable[(other.heading2 - this.heading2 >> 16) + 64 & 127];
            int along = this.world.sineTable[other.heading2 - this.heading2 >> 16 & 127];
            this.finishTime = diagonal * ((this.minRange * 92682) >> 8) >> 22;
            this.steerInput = along * (this.maxRange - this.minRange) >> 14;
            this.throttleInput = cross * (this.maxRange - this.minRange) >> 14;
            // The other car's scratch fields are written too. When one car is checked against
            // several others, both cars keep only the last pair's values.
            other.finishTime = diagonal * ((other.minRange * 92682) >> 8) >> 22;
            other.steerInput = along * (other.maxRange - other.minRange) >> 14;
            other.throttleInput = cross * (other.maxRange - other.minRange) >> 14;
            this.sparkTimer = other.posX - this.posX;
            this.flashTimer = other.posZ - this.posZ;
            this.boostTimer = -this.sparkTimer * sinSelf - this.flashTimer * cosSelf >> 14;
            this.boostLevel = this.sparkTimer * cosSelf - this.flashTimer * sinSelf >> 14;
            this.damageLevel = this.sparkTimer * sinOther + this.flashTimer * cosOther >> 14;
            this.repairTimer = -this.sparkTimer * cosOther + this.flashTimer * sinOther >> 14;
            // Each gap is the centre distance along one axis minus both cars' projected half
            // sizes. A negative gap means the projections overlap on that axis.
            this.checkpoint = Math.abs(this.boostTimer) - other.finishTime - other.steerInput - this.minRange;
            this.racePosition = Math.abs(this.boostLevel) - other.finishTime - other.throttleInput - this.maxRange;
            this.lapsDone = Math.abs(this.damageLevel) - this.finishTime - this.steerInput - other.minRange;
            this.lastCheckpoint = Math.abs(this.repairTimer) - this.finishTime - this.throttleInput - other.maxRange;
            // Overlap is reported only when no axis separates the cars. Each gap is reduced by the
            // relative speed projected on that axis, and that speed is never negative. Example: a
            // gap of 4 with a margin of 6 gives -2, which counts as touching.
            if (this.checkpoint - this.brakeInput < 0 && this.racePosition - this.driftTimer < 0 && this.lapsDone - this.shakeTimer < 0 && this.lastCheckpoint - this.smokeTimer < 0) {
                this.computeContact(other);
                this.resolveCollision(other, scale, dt);
            }

        }
    }

    // Picks the axis of least separation and derives the contact normal, point and penetration.
    private void computeContact(Vehicle other) {
        int cosSelf = this.world.cos(this.heading2 >> 8);
        int sinSelf = -this.world.sin(this.heading2 >> 8);
        int cosOther = this.world.cos(other.heading2 >> 8);
        int sinOther = -this.world.sin(other.heading2 >> 8);
        this.hitCount = 0;
        this.hitTimer = 1;
        this.respawnTimer = 0;
        this.stuckTimer = 0;
        int extent;
        int offset;
        // Picks the axis with the largest gap, which is the shallowest overlap. The first branch
        // covers the other car's axes. A tie between deathTimer and gapW goes to gapW, and a tie
        // between flags and gapY goes to gapY.
        if (this.lapsDone > this.lastCheckpoint && this.lapsDone > this.checkpoint && this.lapsDone > this.racePosition || this.lapsDone <= this.lastCheckpoint && this.lastCheckpoint > this.checkpoint && this.lastCheckpoint > this.racePosition) {
            if (this.lapsDone > this.lastCheckpoint) {
                extent = this.finishTime + this.steerInput + this.shakeTimer;
                offset = this.world.sineTable[(this.heading2 - other.heading2 >> 16 & 127) + 64] * (this.maxRange - this.minRange) >> 14;
                if (this.damageLevel >= 0) {
                    this.hitCount = -sinOther;
                    this.hitTimer = -cosOther;
                } else {
                    extent = -extent;
                    this.hitCount = sinOther;
                    offset = -offset;
                    this.hitTimer = cosOther;
                }

                // On the other car's axes the normal is negated after the side is chosen. The
                // branches that use this car's axes skip this step.
                this.hitCount = -this.hitCount;
                this.hitTimer = -this.hitTimer;
                this.respawnTimer = this.posX + (sinOther * extent - cosOther * offset >> 14);
                this.stuckTimer = this.posZ + (cosOther * extent + sinOther * offset >> 14);
                // penetration keeps the chosen axis's gap and penetrationMargin keeps that axis's
                // motion margin. Both stay in these fields after the call.
                this.idleTimer = this.lapsDone;
                this.engineSound = this.shakeTimer;
            } else {
                extent = this.finishTime + this.throttleInput + this.smokeTimer;
                offset = this.world.sineTable[((other.heading2 - this.heading2 >> 16) + 64 & 127) + 64] * (this.maxRange - this.minRange) >> 14;
                if (this.repairTimer >= 0) {
                    this.hitTimer = -sinOther;
                    this.hitCount = cosOther;
                } else {
                    this.hitCount = -cosOther;
                    offset = -offset;
                    extent = -extent;
                    this.hitTimer = sinOther;
                }

                this.hitCount = -this.hitCount;
                this.hitTimer = -this.hitTimer;
                this.respawnTimer = this.posX + (sinOther * offset - cosOther * extent >> 14);
                this.stuckTimer = this.posZ + (cosOther * offset + sinOther * extent >> 14);
                this.idleTimer = this.lastCheckpoint;
                this.engineSound = this.smokeTimer;
            }
        } else if (this.checkpoint > this.racePosition) {
            extent = other.finishTime + other.steerInput + other.brakeInput;
            offset = this.world.sineTable[(other.heading2 - this.heading2 >> 16 & 127) + 64] * (other.maxRange - other.minRange) >> 14;
            if (this.boostTimer < 0) {
                this.hitTimer = cosSelf;
                this.hitCount = sinSelf;
                extent = -extent;
                offset = -offset;
            } else {
                this.hitTimer = -cosSelf;
                this.hitCount = -sinSelf;
            }

            this.respawnTimer = other.posX + (sinSelf * extent - cosSelf * offset >> 14);
            this.stuckTimer = other.posZ + (cosSelf * extent + sinSelf * offset >> 14);
            this.idleTimer = this.checkpoint;
            this.engineSound = this.brakeInput;
        } else {
            extent = other.finishTime + other.throttleInput + other.driftTimer;
            offset = this.world.sineTable[((this.heading2 - other.heading2 >> 16) + 64 & 127) + 64] * (other.maxRange - other.minRange) >> 14;
            if (this.boostLevel < 0) {
                this.hitTimer = sinSelf;
                this.hitCount = -cosSelf;
                extent = -extent;
                offset = -offset;
            } else {
                this.hitTimer = -sinSelf;
                this.hitCount = cosSelf;
            }

            this.respawnTimer = other.posX + (sinSelf * offset - cosSelf * extent >> 14);
            this.stuckTimer = other.posZ + (cosSelf * offset + sinSelf * extent >> 14);
            this.idleTimer = this.racePosition;
            this.engineSound = this.driftTimer;
        }

    }

    // Finds the nearest waypoint and aligns the heading with it.
    public void snapToWaypoint() {
        // wheels must hold four entries. They are reset even when the caller restores the heading
        // afterwards.
        this.wheels[0].resetState();
        this.wheels[1].resetState();
        this.wheels[2].resetState();
        this.wheels[3].resetState();
        // Each waypoint takes five shorts: x and z stored divided by 16, then heading. Offsets are
        // shifted down by 4 before squaring to stay inside int: 160000 becomes 10000, and its
        // square is 100000000. Shifted offsets beyond 46340 overflow. On a tie the earliest index
        // is kept.
        int bestDistance = 1073741824;
        int bestIndex = 0;

        for(int index = 0; index < this.waypointCount; ++index) {
            int dx = this.posX - (this.waypoints[index * 5 + 0] << 4) >> 4;
            int dz = this.posZ - (this.waypoints[index * 5 + 1] << 4) >> 4;
            int distance = dx * dx + dz * dz;
            if (bestDistance > distance) {
                bestDistance = distance;
                bestIndex = index;
            }
        }

        this.bumpX = bestIndex;
        // The stored heading is read as unsigned 16 bits, turned by 16384 (a quarter of 65536) and
        // shifted by 8. A stored 0 becomes 4194304.
        this.heading2 = (this.waypoints[this.bumpX * 5 + 2] & 65535) + 16384 << 8;
    }

    // Moves this car so it keeps its offset from the given actor's waypoint, relative to the camera.
    public void moveRelativeTo(int actorIndex) {
        // The car keeps its offset from the actor's current waypoint but is re-anchored at the
        // camera; camY serves as the Z coordinate.
        int oldHeading = this.heading2;
        int oldWaypoint = this.bumpX;
        int waypointX = this.world.actors[actorIndex].waypoints[this.world.actors[actorIndex].bumpX * 5 + 0] << 4;
        int waypointZ = this.world.actors[actorIndex].waypoints[this.world.actors[actorIndex].bumpX * 5 + 1] << 4;
        int offsetX = this.posX - waypointX;
        int offsetZ = this.posZ - waypointZ;
        this.posX = this.world.camX + offsetX;
        this.posZ = this.world.camY + offsetZ;
        this.snapToWaypoint();
        // snapToWaypoint overwrites heading2, so the old heading is restored; only the waypoint
        // index comes from the snap.
        this.heading2 = oldHeading;
        // Landing on the same or a later index counts -1, and an earlier one counts +1. Old 3 and
        // new 7 give -1.
        this.bumpZ += oldWaypoint <= this.bumpX ? -1 : 1;
    }

    // Advances velocities and heading by the given time step.
    public void integrate(int factor) {
        // currentIndex becomes the Manhattan distance to the camera, replacing the start time
        // playSound stores in it.
        this.currentIndex = Math.abs(this.posX - this.world.camX) + Math.abs(this.posZ - this.world.camY);
        this.lateralVel += this.brakeTime * factor;
        this.forwardVel += this.bounceTimer * factor;
        this.heading2 += this.sideImpact * factor;
        if (false) {
            this.baseHeight += this.brakeTime * factor;
            this.impactX += this.sideImpact * factor;
            if (Math.abs(this.baseHeight) > Math.abs(16777216)) {
                this.baseHeight = 0;
            } else if (Math.abs(this.baseHeight) > Math.abs(6553600)) {
                this.scaleShift -= 3584 * factor >> 10;
                if (this.fixedX < 10) {
                    this.scaleShift = 0;
                }
            } else {
                this.fixedX += this.scaleShift * factor >> 10;
            }

            if (Math.abs(this.impactX) > Math.abs(16777216)) {
                this.impactX = 0;
            }

            if (this.forwardVel > 1048576) {
                this.forwardVel = 1048576;
            } else if (this.forwardVel < -1048576) {
                this.forwardVel = -1048576;
            }
        }

        // updateTransform sees the velocities before this step's clamp or wrap.
        this.updateTransform();
        if (true) {
            // Below altitude2 25600 both velocities clamp to ±2097152; at or above it they wrap.
            if (this.timer < 25600) {
                if (this.lateralVel > 2097152) {
                    this.lateralVel = 2097152;
                } else if (this.lateralVel < -2097152) {
                    this.lateralVel = -2097152;
                }

                if (this.forwardVel > 2097152) {
                    this.forwardVel = 2097152;
                } else if (this.forwardVel < -2097152) {
                    this.forwardVel = -2097152;
                }
            } else {
                // Wrap into the signed 24-bit range.
                this.lateralVel += 8388608;
                // Example: 8388608 rises to 16777216, masks to 0 and ends at -8388608.
                this.lateralVel &= 16777215;
                this.lateralVel -= 8388608;
                this.forwardVel += 8388608;
                this.forwardVel &= 16777215;
                this.forwardVel -= 8388608;
            }
        }

    }

    private void updateAi(int elapsed) {
        // |boundsMaxX| < 1 holds only for 0. While actor 0 is within 1000 of x = 0, mode is forced
        // to 7 on every call.
        if (Math.abs(this.world.actors[0].lateralSpeed) < 1000 && Math.abs(this.debrisZ) < 1) {
            this.frameIndex = 7;
            if (this.elapsedTime > this.world.actors[0].elapsedTime + 5000) {
                this.airborne = true;
            }
        }

        int rankDelta;
        // Modes 7 and 1 are handled first, so the enabled toggle below never runs in them. The
        // toggle flips on every call while boundsMaxX stays below -1.
        if (this.frameIndex == 7) {
            if (this.queuedCount > 0) {
                this.frameIndex = 0;
            }
        } else if (this.frameIndex == 1) {
            if (this.debrisZ < 8) {
                this.frameIndex = this.world.nextRandom() < 0 ? 3 : 2;
                this.count = 0;
            }
        } else if (this.debrisZ < -1 && this.frameIndex != 6) {
            this.reverseDirection = !this.reverseDirection;
        } else if (!this.reverseDirection && (this.frameIndex == 6 || this.frameIndex == 0)) {
            rankDelta = this.world.actors[0].bumpX - this.bumpX;
            // The waypoint gap is folded across the lap seam. With 100 waypoints, actor 0 at 2 and
            // this car at 95, -93 becomes 7. (-count)>>1 rounds down, so 101 waypoints give bounds
            // of -51 and 50.
            if (rankDelta < -this.waypointCount >> 1) {
                rankDelta += this.waypointCount;
            } else if (rankDelta > this.waypointCount >> 1) {
                rankDelta -= this.waypointCount;
            }

            // One waypoint counts 256 and the drawColor difference adds a fraction. Two waypoints
            // ahead with a difference of 640 gives 512 + 10 = 522.
            rankDelta = (rankDelta << 8) + (this.world.actors[0].tintColor - this.tintColor >> 6);
            if (rankDelta > -32) {
                this.nextSegment >>= 2;
            }

            if (this.frameIndex == 6) {
                // Combined with the cut above, headingDelta can fall to a sixteenth in one call.
                // Mode 6 ends once rankDelta exceeds -250.
                this.nextSegment >>= 2;
                if (rankDelta > -250) {
                    this.frameIndex = 0;
                } else if (this.elapsedTime > this.world.actors[0].elapsedTime - 3000) {
                    this.airborne = true;
                }
            } else {
                if (rankDelta < 1024 && this.elapsedTime > this.world.actors[0].elapsedTime + 2000) {
                    this.airborne = true;
                }

                if (rankDelta < -120) {
                    this.frameIndex = 7;
                }
            }
        }

    }
}
