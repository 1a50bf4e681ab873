package unnamed;

import java.io.ByteArrayInputStream;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * Instances of this class serve as driven vehicles, as child and neighbour entries filled by load,
 * and as records in soundSlots. MIDI players created here report their events to the instance that
 * loaded them.
 */
public final class Vehicle implements PlayerListener {
    public static MIDlet midlet;
    public static String statusText = "";
    private int collisionTimer;
    private int segmentIndex;
    private int segmentAngle;
    private int sideOffset;
    private int lapTime;
    private boolean airborne;
    private int spinTimer;
    private int contactCount;
    private int lastCheckpoint;
    private int steerInput;
    private int hitCount;
    private int hitTimer;
    private int respawnTimer;
    private int stuckTimer;
    private int idleTimer;
    private int engineSound;
    private int gearIndex;
    private int rpm;
    public Vehicle[] wheels;
    public int maxSpeed;
    public int grip;
    public int topSpeed;
    public Vehicle[] soundSlots;
    public boolean dirtyFlag;
    public int brakeTime;
    public short gear;
    public short[] activeLine;
    public short selectedIndex;
    public int kind;
    public boolean isDriven;
    public int count;
    public short[] altLine;
    public short offsetX;
    public int currentIndex;
    public GameCanvas world;
    public boolean visible;
    public Mesh mesh;
    public int resourceId;
    public int[] screenCoords;
    public char[] charWidths;
    public Mesh shadowMesh;
    public int finishTime;
    public int[] bestTimes;
    public boolean reverseDirection;
    public Vehicle[] neighborObjects;
    public boolean enabled;
    public Vehicle[] childList;
    public int bodyModel;
    public int timer;
    public int stage;
    public boolean finished;
    public boolean persistent;
    public int[] counters;
    public int heading2;
    public int[] lapSplits;
    public int posX;
    public int posZ;
    public int velZ;
    public int pendingAction;
    public int handling;
    public int levelType;
    public boolean simpleObjects;
    public boolean wrongWay;
    public int bounceTimer;
    public int directionFilter;
    public int fixedX;
    public int sideImpact;
    public int animState;
    public int overlayModel;
    public int frameIndex;
    public Transform carTransform;
    public int velX;
    public int scaleShift;
    public int variant;
    public int maxRange;
    public int nearLimit;

    /**
     * Stage 0..3 sets effectId2, and other stages leave it unchanged. effectId2, count and delay
     * belong to this object, and the rest goes to target.
     */
    public void setup(Vehicle target, int stage, int zone) {
        target.reverseDirection = true;
        target.handling = -1;
        switch (stage) {
            case 0:
                this.finishTime = 10;
                break;
            case 1:
                this.finishTime = 11;
                break;
            case 2:
                this.finishTime = 8;
                break;
            case 3:
                this.finishTime = 12;
                break;
            default:
                break;
        }
        this.count = stage;
        // delay is 200 for stage 0, 1000 or 5000 for stages 1 and 2, and 6000 otherwise. Zones
        // 1..3 add 200, 300 or 350 in stages 1 and 2, so stage 1 in zone 2 gives 1300.
        switch (stage) {
            case 0:
                this.brakeTime = 200;
                break;
            case 1:
                this.brakeTime = 1000;
                switch (zone) {
                    case 1:
                        this.brakeTime += 200;
                        break;
                    case 2:
                        this.brakeTime += 300;
                        break;
                    case 3:
                        this.brakeTime += 350;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                this.brakeTime = 5000;
                switch (zone) {
                    case 1:
                        this.brakeTime += 200;
                        break;
                    case 2:
                        this.brakeTime += 300;
                        break;
                    case 3:
                        this.brakeTime += 350;
                        break;
                    default:
                        break;
                }
                break;
            default:
                this.brakeTime = 6000;
                break;
        }
        target.setupLevelObjects(stage * 2, zone);
        target.frameIndex = 0;
        target.kind = 2;
        target.stage = 2;
        target.directionFilter = 0;
    }

    /**
     * Each int in cameraTrackData packs two 16-bit halves. The node's link count is in the high
     * half, and each linked entry holds x, y and z. The result goes to mode, and it is -1 when the
     * node has no links.
     */
    private void findClosestNode() {
        short node = (short) (this.world.cameraTrackData[this.currentIndex + 1] & 0xffff);
        short linkCount = (short) ((this.world.cameraTrackData[node] & ~0xffff) >> 16);
        int best = -1;
        int bestDistance = Integer.MAX_VALUE;

        for (int link = 0; link < linkCount; ++link) {
            int entry = this.world.getPackedValue(node, link);
            short x = (short) ((this.world.cameraTrackData[entry] & ~0xffff) >> 16);
            short y = (short) (this.world.cameraTrackData[entry] & 0xffff);
            short z = (short) ((this.world.cameraTrackData[entry + 1] & ~0xffff) >> 16);
            // An entry with x above 255 is only a fallback, taken if it comes before any measured
            // entry. A later measured entry replaces it.
            if (x > 255) {
                if (best == -1) {
                    best = entry;
                }
            } else {
                int distance = (x - this.resourceId) * (x - this.resourceId) + (y - this.variant) * (y - this.variant) + (z - this.bodyModel) * (z - this.bodyModel);
                if (distance < bestDistance) {
                    best = entry;
                    bestDistance = distance;
                }
            }
        }

        this.frameIndex = best;
    }

    /**
     * This returns a player already held in soundSlots for id. On any failure it returns null.
     */
    public Player loadSound(int id) {
        Player cached = this.getSoundPlayer(id);
        if (cached != null) {
            return cached;
        }
        try {
            this.world.loadAsset(id);
            // Layout: offset in [id], length in the high half of [id+1], and bank in the high half
            // of the entry that the low half of [id+1] points to.
            int header = (short) (this.world.cameraTrackData[id + 1] & 0xffff);
            short bank = (short) ((this.world.cameraTrackData[header] & ~0xffff) >> 16);
            int offset = this.world.cameraTrackData[id];
            short length = (short) ((this.world.cameraTrackData[id + 1] & ~0xffff) >> 16);
            // A length with the top bit set is negative as a short, so this allocation throws and
            // the method returns null.
            byte[] data = new byte[length];

            for (int k = 0; k < length; ++k) {
                data[k] = this.world.tileData[bank][k + offset];
            }

            ByteArrayInputStream stream = new ByteArrayInputStream(data, 0, data.length);
            Player player = Manager.createPlayer(stream, "audio/midi");
            player.addPlayerListener(this);
            player.realize();
            player.prefetch();
            // take the first free slot, if any
            int slot;
            for (slot = 0; slot < 3 && this.soundSlots[slot] != null; ++slot) {
            }

            // When all three slots are taken, the player is still returned but not kept, so the
            // next call for the same id creates another.
            if (slot < 3) {
                this.soundSlots[slot] = new Vehicle(id, player);
            }

            this.setVolume(id, this.world.cursorPos);
            stream.close();
            this.world.releaseAsset(id);
            return player;
        } catch (MediaException e) {
            return null;
        } catch (Exception e) {
            return null;
        } catch (Error e) {
            return null;
        }
    }

    public void load(short[] values) {
        this.timer = -1;
        // Values come in pairs of shorts: [0..1] fixedX, [2..3] currentIndex, [4..5] mode, high
        // half first.
        this.fixedX = values[0] << 16;
        // Masking the low half stops a negative short from filling the high half with sign bits.
        // For example, 0x0001 and 0xFFFF give 0x0001FFFF.
        this.fixedX |= values[1] & 0xffff;
        this.currentIndex = values[2] << 16;
        this.currentIndex |= values[3] & 0xffff;
        this.frameIndex = values[4] << 16;
        this.frameIndex |= values[5] & 0xffff;
        this.scaleShift = values[6] - 8;
        int index = 7;
        // The shift is values[6] - 8. When it is zero or more, that many low bits are cleared from
        // all three values. For example, values[6] = 10 turns 0x00010007 into 0x00010004. A
        // negative shift leaves the values whole.
        if (this.scaleShift >= 0) {
            this.fixedX >>= this.scaleShift;
            this.fixedX <<= this.scaleShift;
            this.currentIndex >>= this.scaleShift;
            this.currentIndex <<= this.scaleShift;
            this.frameIndex >>= this.scaleShift;
            this.frameIndex <<= this.scaleShift;
        }

        // childCount is read from slot 7, but index is already 8 here. Each child takes three
        // shorts, and the loop header supplies the third step.
        ++index;
        this.resourceId = values[7];
        this.neighborObjects = new Vehicle[this.resourceId];

        for (int child = 0; child < this.resourceId; ++index) {
            this.neighborObjects[child] = new Vehicle(this);
            this.neighborObjects[child].gear = values[index];
            ++index;
            this.neighborObjects[child].selectedIndex = values[index];
            ++index;
            this.neighborObjects[child].offsetX = values[index];
            ++child;
        }

        // With childCount 2, the children use slots 8..13 and carCount sits in slot 14. Each
        // neighbour then takes seven shorts.
        this.stage = values[index];
        this.childList = new Vehicle[this.stage];
        ++index;

        // Each neighbour gets three entries in both activeLine and altLine, so the constructor
        // used must provide arrays of at least that length.
        for (int neighbor = 0; neighbor < this.stage; ++index) {
            this.childList[neighbor] = new Vehicle(this, false);
            this.childList[neighbor].selectedIndex = values[index];
            ++index;
            this.childList[neighbor].activeLine[0] = values[index];
            ++index;
            this.childList[neighbor].activeLine[1] = values[index];
            ++index;
            this.childList[neighbor].activeLine[2] = values[index];
            ++index;
            this.childList[neighbor].altLine[0] = values[index];
            ++index;
            this.childList[neighbor].altLine[1] = values[index];
            ++index;
            this.childList[neighbor].altLine[2] = values[index];
            ++neighbor;
        }

    }

    private void updateSuspension(int dt) {
        // With fewer than two contacts, in mode 4, or before elapsedTime3 passes 5000, the turn
        // rate only decays.
        if (this.contactCount < 2 || this.frameIndex == 4 || this.world.elapsedTime3 <= 5000) {
            this.sideImpact = this.sideImpact * this.world.curveValueInterpolated(-dt * 8) >> 16;
            return;
        }

        int heading = this.segmentAngle;
        if (this.isDriven) {
            if (this.frameIndex == 3) {
                heading += 16384;
            } else if (this.frameIndex == 2) {
                heading -= 16384;
            }
        }

        // heading2 keeps the heading with 8 fraction bits inside 24 bits. Shifting it right by 8
        // gives the heading scale, where 65536 is a full turn and 16384 a quarter turn.
        this.heading2 &= 0xffffff;
        // Worked example: heading 1000 against a current 65000 gives diff -64000, so the target is
        // lifted by 65536.
        int diff = this.segmentAngle - (this.heading2 >> 8);
        // keep the target heading on the same turn as the current one
        if (diff <= 32768) {
            if (diff < -32768) {
                heading += 65536;
            }
        } else {
            heading -= 65536;
        }

        // At speed 0 the limit is 4312. At speed 10000 it is 2593. From about 25091 upward the
        // limit turns negative.
        int steerLimit = 1104000 - Math.abs(this.kind) * 44 >> 8;
        if (steerLimit > 16384) {
            steerLimit = 16384;
        }

        if (this.airborne) {
            steerLimit += steerLimit >> 9;
        }

        if (steerLimit > 16384) {
            steerLimit = 16384;
        }

        if (this.isDriven && Math.abs(diff) > 32768) {
            steerLimit *= 3;
            if (steerLimit > 16384) {
                steerLimit = 16384;
            }
        }

        // The speed factor reaches its cap of 256 at forward speed 1024. Below that, maxSteer
        // scales linearly, so speed 512 gives half the limit.
        int absSpeed = Math.abs(this.kind >> 2);
        if (absSpeed > 256) {
            absSpeed = 256;
        }

        int maxSteer = steerLimit * absSpeed >> 8;
        int steerInput = this.sideOffset << 2;
        if (steerInput <= maxSteer) {
            if (steerInput < -maxSteer) {
                steerInput = -maxSteer;
            }
        } else {
            steerInput = maxSteer;
        }

        // While cooldown2 is positive, steering is reversed.
        if (this.levelType > 0) {
            steerInput = -steerInput;
        }

        int targetHeading = heading - steerInput;
        // counters passes values in and out of applySteer and chooseSteer. On return, counters[2]
        // is the spring target.
        if (this.isDriven) {
            this.counters[0] = targetHeading;
            this.counters[1] = diff;
            this.counters[2] = 0;
            this.applySteer();
            targetHeading = this.counters[0];
        } else {
            this.counters[2] = 0;
            this.chooseSteer();
        }

        // childCount moves toward the target by 2 per dt unit and never overshoots it.
        int springTarget = this.counters[2];
        if (this.resourceId >= springTarget) {
            if (this.resourceId > springTarget) {
                this.resourceId -= dt << 1;
                if (this.resourceId < springTarget) {
                    this.resourceId = springTarget;
                }
            }
        } else {
            this.resourceId += dt << 1;
            if (this.resourceId > springTarget) {
                this.resourceId = springTarget;
            }
        }

        int springDiff = targetHeading + this.resourceId - (this.heading2 >> 8);
        if (springDiff <= maxSteer) {
            if (springDiff < -maxSteer) {
                springDiff = -maxSteer;
            }
        } else {
            springDiff = maxSteer;
        }

        // Mode 8 starts when sideways speed exceeds two thirds of forward speed. It ends once
        // count passes 2000.
        if (this.isDriven && this.frameIndex != 8 && Math.abs(this.lapTime) * 3 > Math.abs(this.kind) << 1) {
            this.frameIndex = 8;
            this.count = 0;
        }

        int turnRate;
        if (this.isDriven && this.frameIndex == 8) {
            if (this.count > 2000) {
                this.frameIndex = 0;
                this.count = 0;
            }

            turnRate = this.sideImpact * this.world.curveValueInterpolated(-dt * 8) >> 16;
        } else {
            // The rate is pulled by springDiff and decayed, then moved 4 per dt unit toward zero
            // without crossing it.
            this.sideImpact -= springDiff;
            this.sideImpact = this.sideImpact * this.world.curveValueInterpolated(-dt * 75) >> 16;
            if (this.sideImpact <= 0) {
                this.sideImpact += dt * 4;
                if (this.sideImpact > 0) {
                    this.sideImpact = 0;
                }
            } else {
                this.sideImpact -= dt * 4;
                if (this.sideImpact < 0) {
                    this.sideImpact = 0;
                }
            }

            turnRate = this.sideImpact + springDiff;
        }

        this.sideImpact = turnRate;
        int slide = this.lapTime * 80 >> 8;
        if (slide <= 16384) {
            if (slide < -16384) {
                slide = -16384;
            }
        } else {
            slide = 16384;
        }

        // Grip 1024 removes slip entirely, and grip 512 halves it. slide is capped at ±16384
        // first.
        int slip = (slide * (1024 - this.collisionTimer) >> 10) * dt * 20 >> 11;
        this.sideImpact -= slip;
    }

    private void updatePitch(int dt) {
        if (this.contactCount < 2) {
            this.sideImpact = this.sideImpact * this.world.curveValueInterpolated(-dt * 8) >> 16;
            this.rpm = 0;
            return;
        }

        int damping = 40;
        if (this.bodyModel <= 0) {
            // Below zero altitude, damping grows. Altitude -1024 gives 40 + 12 = 52.
            damping = 40 + (12 * (-this.bodyModel >> 4) >> 6);
        }

        int turnLimit = (1104000 - Math.abs(this.kind) * 44 >> 8) * this.grip >> 6;
        if (turnLimit > 16384) {
            turnLimit = 16384;
        }

        int speedFactor = this.kind >> 2;
        if (speedFactor <= 256) {
            if (speedFactor < -256) {
                speedFactor = -256;
            }
        } else {
            speedFactor = 256;
        }

        int turn = turnLimit * speedFactor >> 8;
        if (this.bodyModel <= 0) {
            // Altitude -1024 adds half of turn again, capped at 16384.
            turn += turn * (-this.bodyModel >> 4) >> 7;
            if (turn > 16384) {
                turn = 16384;
            }
        }

        // Bit 4 or 0x100000 is tested first, so it wins when the bit 8 or 0x400000 input is also
        // set.
        if ((this.world.cameraX & 4) != 4 && (this.world.cameraX & 0x100000) != 0x100000) {
            if ((this.world.cameraX & 8) != 8 && (this.world.cameraX & 0x400000) != 0x400000) {
                // With neither input set, animSpeed decays to zero and brakeTime falls by 2 per dt
                // unit. brakeTime is then held within 0..2000.
                this.spinTimer = this.spinTimer * this.world.curveValueInterpolated(-dt * 20) >> 16;
                this.rpm -= dt * 2;
            } else {
                if (this.sideImpact > 0) {
                    turn += this.sideImpact * 2;
                }

                if (turn > 16384) {
                    turn = 16384;
                }

                // Adding, scaling and subtracting turn makes animSpeed settle at -turn instead of
                // zero.
                this.spinTimer += turn;
                this.spinTimer = this.spinTimer * this.world.curveValueInterpolated(-dt * damping) >> 16;
                this.spinTimer -= turn;
            }
        } else {
            if (this.sideImpact < 0) {
                turn -= this.sideImpact * 2;
            }

            if (turn > 16384) {
                turn = 16384;
            }

            // Here animSpeed settles at +turn.
            this.spinTimer -= turn;
            this.spinTimer = this.spinTimer * this.world.curveValueInterpolated(-dt * damping) >> 16;
            this.spinTimer += turn;
        }

        if (this.rpm > 2000) {
            this.rpm = 2000;
        } else if (this.rpm < 0) {
            this.rpm = 0;
        }

        if (this.rpm <= 2000) {
        }

        this.gearIndex = 9;
        // Subtracting animSpeed, damping, then adding it back makes distanceTraveled settle toward
        // animSpeed.
        this.sideImpact -= this.spinTimer;
        this.sideImpact = this.sideImpact * this.world.curveValueInterpolated(-dt * 125) >> 16;
        if (this.sideImpact <= 0) {
            this.sideImpact += dt * 4;
            if (this.sideImpact > 0) {
                this.sideImpact = 0;
            }
        } else {
            this.sideImpact -= dt * 4;
            if (this.sideImpact < 0) {
                this.sideImpact = 0;
            }
        }

        this.sideImpact += this.spinTimer;
        int slide = this.lapTime * 80 >> 8;
        if (slide <= 16384) {
            if (slide < -16384) {
                slide = -16384;
            }
        } else {
            slide = 16384;
        }

        int slip = (slide * (1024 - this.collisionTimer) >> 10) * dt * 20 >> 11;
        this.sideImpact -= slip;
    }

    private void resolveCollision(Vehicle other, int overlapGain, int separationGain) {
        // contactDepth stays reduced by contactReach after this call, and both overlap and
        // separation below are measured from the reduced value.
        this.idleTimer -= this.engineSound;
        int overlap = -this.idleTimer - this.engineSound;
        int overlapPush;
        if (overlap < 0) {
            overlapPush = 0;
        } else {
            overlapPush = overlap * overlapGain >> 2;
        }

        int separation = this.idleTimer + this.engineSound;
        int separationSlack;
        if (separation < 0) {
            separationSlack = 0;
        } else {
            separationSlack = separation * separationGain >> 6;
        }

        // closing speed along the contact normal
        int closing = (this.velX - other.velX) * this.hitCount + (this.velZ - other.velZ) * this.hitTimer >> 14;
        // cosHeading and debrisCount act as the contact normal with 1.0 = 16384, hence the >> 14.
        // Only approaching bodies register a hit, and both sides receive it.
        if (closing > 0) {
            other.accumulateHit(closing, this);
            this.accumulateHit(closing, other);
        }

        int armX = this.respawnTimer - this.posX;
        int armZ = this.stuckTimer - this.posZ;
        // Lever arm is the 2D cross product of the normal with the vector from each body's
        // position to the contact point.
        int lever = this.hitTimer * armX - this.hitCount * armZ >> 14;
        int otherArmX = this.respawnTimer - other.posX;
        int otherArmZ = this.stuckTimer - other.posZ;
        int otherLever = this.hitTimer * otherArmX - this.hitCount * otherArmZ >> 14;
        int spinImpulse = closing - ((lever * (this.sideImpact >> 8) - otherLever * (other.sideImpact >> 8) >> 8) * 1608 >> 16) - separationSlack;
        // Contact releases grip on bodies that are not driven. Grip 1024 zeroes the slip term in
        // the steering updates.
        if (spinImpulse > 0) {
            if (!this.isDriven) {
                this.collisionTimer = 1024;
            }

            if (!other.isDriven) {
                other.collisionTimer = 1024;
            }

            int share = (spinImpulse << 8) / (this.nearLimit + other.nearLimit);
            this.sideImpact += lever * share * other.nearLimit >> 13;
            other.sideImpact -= otherLever * share * this.nearLimit >> 13;
        }

        // This recomputes the spin term from distanceTraveled after the spin impulse above has
        // changed it, so the linear impulse sees the corrected rotation. Moving the spin block
        // below this line changes the result.
        int impulse = ((this.velX - other.velX) * this.hitCount + (this.velZ - other.velZ) * this.hitTimer >> 14)
                - ((lever * (this.sideImpact >> 8) - otherLever * (other.sideImpact >> 8) >> 8) * 1608 >> 16) - separationSlack + overlapPush;
        if (impulse > 0) {
            if (!this.isDriven) {
                this.collisionTimer = 1024;
            }

            if (!other.isDriven) {
                other.collisionTimer = 1024;
            }

            if ((!other.enabled || !this.isDriven) && (!this.enabled || !other.isDriven) && this.enabled && other.persistent) {
                Math.abs((this.heading2 >> 16 & 0xff) - (other.heading2 >> 16 & 0xff));
            }

            // Each body's change is weighted by the other body's fadeDistance, so the body with
            // the smaller fadeDistance moves more. The two fadeDistance values must not sum to
            // zero, or this division throws.
            int share = impulse / (this.nearLimit + other.nearLimit);
            this.velX -= this.hitCount * share * other.nearLimit >> 15;
            this.velZ -= this.hitTimer * share * other.nearLimit >> 15;
            other.velX += this.hitCount * share * this.nearLimit >> 15;
            other.velZ += this.hitTimer * share * this.nearLimit >> 15;
            this.bounceTimer += impulse * (-this.hitCount * this.overlayModel + this.hitCount * this.animState >> 14) >> 15;
            other.bounceTimer += impulse * (this.hitCount * other.overlayModel - this.hitCount * other.animState >> 14) >> 15;
        }

    }

    /**
     * Runs only when lapSplits[0] is 1 or more, and then reads it as a 0xRRGGBB tint. source[0] is
     * the base colour. source must be at least as long as target.
     */
    private void tintPalette(int[] target, int[] source) {
        if (this.lapSplits[0] >= 1) {
            int tint = this.lapSplits[0];
            int[] baseHsl = new int[3];
            int[] tintHsl = new int[3];
            int index = 0;
            int[] pixelHsl = new int[3];
            this.toHsl(baseHsl, (0xff0000 & source[0]) >> 16, (0xff00 & source[0]) >> 8, 0xff & source[0]);
            this.toHsl(tintHsl, (0xff0000 & tint) >> 16, (0xff00 & tint) >> 8, 0xff & tint);
            // Base saturation and lightness are moved to the tint's by scaling each pixel by (255
            // + tint - base) / 256, capped at 255.
            int saturationScale = 255 + tintHsl[1] - baseHsl[1];
            int lightnessScale = 255 + tintHsl[2] - baseHsl[2];
            int length = target.length;

            for (; index < length; index++) {
                int redWeight = ((0xff0000 & source[index]) >> 16) * 2;
                int green = (0xff00 & source[index]) >> 8;
                int pixel = source[index];
                // only greenish pixels are recoloured
                if (green > redWeight) {
                    int grey;
                    if (green > 190) {
                        // Green from 190 to 255 maps grey from 0 to 190, so the brightest greens
                        // recolour toward white highlights.
                        grey = (green - 190) * 190 / 65;
                    } else {
                        grey = 0;
                    }

                    this.toHsl(pixelHsl, grey, green, grey);
                    int saturation = pixelHsl[1] * saturationScale >> 8;
                    if (saturation > 255) {
                        saturation = 255;
                    }

                    int lightness = pixelHsl[2] * lightnessScale >> 8;
                    if (lightness > 255) {
                        lightness = 255;
                    }

                    int hue = tintHsl[0];
                    int red;
                    int greenOut;
                    if (saturation != 0) {
                        int upper;
                        if (lightness < 128) {
                            upper = lightness * (255 + saturation) >> 8;
                        } else {
                            upper = lightness + saturation - (saturation * lightness >> 8);
                        }

                        int lower = 2 * lightness - upper;
                        // Hue offsets of ±85 are a third of the 0..255 hue circle. The third
                        // channel is written back into lightness and becomes blue.
                        red = hueComponent(lower, upper, hue + 85);
                        greenOut = hueComponent(lower, upper, hue);
                        lightness = hueComponent(lower, upper, hue - 85);
                        if (red > 255) {
                            red = 255;
                        }

                        if (greenOut > 255) {
                            greenOut = 255;
                        }

                        if (lightness > 255) {
                            lightness = 255;
                        }
                    } else {
                        red = lightness;
                        greenOut = lightness;
                    }

                    // The output is always fully opaque.
                    target[index] = 0xff000000 | (red << 16 | greenOut << 8 | lightness);
                }
            }
        }
    }

    public void updatePhysics(int dt, int stiffness) {
        if (!this.dirtyFlag) {
            int savedVelX = this.velX;
            int savedVelZ = this.velZ;
            boolean restoreVelocity = false;
            if (this.variant > 3000 && this.world.player2.frameIndex != 2 && !this.world.player2.simpleObjects) {
                this.stepPhysics(dt);
                return;
            }

            // finished works once. This frame's position uses the velocity adjusted by wheel
            // contacts, but the velocity from before the contacts is put back afterwards.
            if (this.finished) {
                this.finished = false;
                restoreVelocity = true;
            }

            // Transform.get fills 16 floats in row-major order, and they are stored here as 16.16
            // fixed point.
            this.carTransform.get(this.world.angleSteps);

            for (int k = 0; k < 16; ++k) {
                this.lapSplits[k] = (int) (this.world.angleSteps[k] * 65536.0F);
            }

            int reach = 70;
            int zAxisX = this.lapSplits[8];
            int zAxisZ = -this.lapSplits[10];
            int yAxisZ = -this.lapSplits[6];
            int xAxisX = this.lapSplits[0];
            int xAxisZ = -this.lapSplits[2];
            int yAxisX = this.lapSplits[4];
            // For matrix values in [-1, 1], any negative lapSplits[5] shifts to -1, so reach is
            // either 70 or 420.
            if (this.lapSplits[5] < 0) {
                reach = 70 + (this.lapSplits[5] >> 16) * -350;
            }

            int dx = 0;
            int wheel = 0;
            int groundSum = 0;
            int wheelX = this.posX + (this.velX * dt >> 10);
            int dy = 0;
            int wheelZ = this.posZ + (this.velZ * dt >> 10);
            int dz = 0;
            int contacts = 0;
            int sunk = 0;

            // screenCoords is both input and output for transformPoint, and each wheel starts
            // from the previous wheel's offsets. After each wheel the predicted position is
            // recomputed from the updated velocity, so later wheels see the earlier pushes.
            while (wheel < 4) {
                this.screenCoords[0] = dx;
                this.screenCoords[1] = dz;
                this.screenCoords[2] = dy;
                this.transformPoint(wheel, reach, zAxisX, zAxisZ, yAxisZ, xAxisX, xAxisZ, yAxisX);
                dx = this.screenCoords[0];
                dz = this.screenCoords[1];
                int probeZ = wheelZ + dz;
                dy = this.screenCoords[2];
                this.bestTimes[wheel] = 0;
                int probeX = wheelX + dx;
                // The query takes coordinates scaled by 256 with Z negated. offZ adds currentIndex
                // instead of subtracting it for the same reason.
                this.world.sectorMap.slideOnTrack(probeX << 8, -probeZ << 8, this.wheels[wheel]);
                if (this.wheels[wheel].selectedIndex != -1) {
                    int ground = this.wheels[wheel].animState >> 8;
                    // bestTimes[wheel] holds how far the wheel sits below the ground. It stays 0
                    // when the wheel is above the ground or has no contact.
                    if (dy < ground) {
                        this.bestTimes[wheel] = ground - dy;
                        ++sunk;
                    }

                    int offX = (probeX << 8) - this.wheels[wheel].count;
                    int offZ = (probeZ << 8) + this.wheels[wheel].currentIndex;
                    int pushX = (offX >> 6) * stiffness >> 8;
                    this.velX -= pushX;
                    ++contacts;
                    int pushZ = (offZ >> 6) * stiffness >> 8;
                    this.velZ -= pushZ;
                    groundSum += ground;
                    if (pushX != 0 || pushZ != 0) {
                        int hit = pushX * pushX + pushZ * pushZ >> 13;
                        // Only pushes whose squared size after >> 13 exceeds 1000 count as a hit.
                        // null marks a hit with no other vehicle.
                        if (hit > 1000) {
                            this.accumulateHit(hit, (Vehicle) null);
                        }
                    }

                    this.checkSideImpact(offX, offZ, dx, dz);
                }

                ++wheel;
                wheelX = this.posX + (this.velX * dt >> 10);
                wheelZ = this.posZ + (this.velZ * dt >> 10);
            }

            if (this.enabled) {
                if (sunk <= 0) {
                    if (this.pendingAction < this.world.elapsedTime3 - 200 && this.scaleShift > 0) {
                        int bonus;
                        if (this.world.particles[0].segmentIndex > 0) {
                            bonus = 1;
                        } else {
                            bonus = 2;
                        }
                        this.world.bonusCount4 = bonus;
                    }
                } else {
                    if (this.pendingAction < this.world.elapsedTime3 - 100) {
                        this.world.hitCount = 1000;
                    }

                    this.world.bonusCount4 = 0;
                    this.world.overlayVisible = true;
                    this.world.applyModeParams();
                    this.pendingAction = this.world.elapsedTime3;
                }
            }

            // Both limits are reset on every step. setup leaves colorAlpha at -1.
            this.maxSpeed = this.topSpeed;
            this.grip = this.handling;
            this.posX = wheelX;
            this.posZ = wheelZ;
            if (restoreVelocity) {
                this.velX = savedVelX;
                this.velZ = savedVelZ;
            }

            if (0 == 0) {
                this.simulate(dt, stiffness, contacts, sunk, groundSum);
            }

            this.updateTransform();
            this.adjustWheels(dt);
        }
    }

    public int measureText(String text, int start, int length) {
        boolean valid;
        if (this.currentIndex < 0) {
            valid = false;
        } else {
            valid = true;
        }
        int width = 0;
        int end = start + length;
        GameCanvas.checkAssert(valid, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\cfont_java.hpp", 15);

        for (; start < end; ++start) {
            // A glyph's width entry sits at 10 * char + 10. For example, 'A' uses entry 660.
            // Characters whose entry is not below animState add nothing.
            int glyph = 6 + text.charAt(start) * 10 + 4;
            if (glyph < this.animState) {
                // Character 0x8e adds 10 on top of its table width.
                if ('\u008e' == text.charAt(start)) {
                    width += 10;
                }

                width += this.charWidths[glyph];
            }
        }

        return width;
    }
}
