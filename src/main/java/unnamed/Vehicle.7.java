package unnamed;

import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;
import javax.microedition.media.PlayerListener;
import javax.microedition.midlet.MIDlet;

/**
 * One car's motion, steering and damage state, kept in fixed-point ints. Headings use 0x1000000 as
 * a full turn, or 65536 after a shift by 8.
 */
public final class Vehicle implements PlayerListener {
    public static MIDlet midlet;

    public static String statusText = "";

    private int phaseStart;

    private int collisionTimer;

    private int segmentIndex;

    private int lateralSpeed;

    private int targetX;

    private int targetZ;

    private int lapTime;

    private int bestLap;

    private int raceTime;

    private boolean airborne;

    private int airTime;

    private int spinTimer;

    private int skidTimer;

    private int contactCount;

    private int lastCheckpoint;

    private int steerInput;

    private int throttleInput;

    private int soundTimer;

    public Vehicle wheels[];

    public int propModel;

    public int shadowModel;

    public int tintColor;

    public int specialModel;

    public int waypointCount;

    public int bumpX;

    public int bumpZ;

    public int debrisX;

    public int debrisZ;

    public int entityId;

    public int fireCooldown;

    public int grip;

    public boolean dirtyFlag;

    public int brakeTime;

    // vertex coordinates of the quad drawn under the car
    public short activeLine[];

    public int kind;

    public boolean isDriven;

    public int count;

    public short altLine[];

    public int currentIndex;

    public GameCanvas world;

    public boolean visible;

    public Mesh mesh;

    public int resourceId;

    public Vehicle leader;

    public Mesh shadowMesh;

    public int bestTimes[];

    public boolean reverseDirection;

    public boolean enabled;

    public int bodyModel;

    public int timer;

    public int stage;

    public boolean finished;

    public int elapsedTime;

    public boolean persistent;

    public int counters[];

    public VertexArray cornerBuffer;

    public int heading2;

    public int lapSplits[];

    public VertexBuffer colorBuffer;

    public int posX;

    public int posZ;

    public TriangleStripArray exhaustStrip;

    public int velZ;

    public int pendingAction;

    public int queuedCount;

    public int extraModel;

    public float bodyPoints[][];

    public int handling;

    public float axlePoints[][];

    public String objectsFile;

    public int levelType;

    public float exhaustPositions[][];

    public boolean simpleObjects;

    public boolean wrongWay;

    public int bounceTimer;

    public Appearance appearances[];

    public int fixedX;

    public VertexBuffer exhaustVertices;

    public int sceneryModel;

    public TriangleStripArray speedStrip;

    public int animState;

    public int overlayModel;

    public int frameIndex;

    public Transform carTransform;

    public int currentMaxSpeed;

    public int velX;

    public int scaleShift;

    public int variant;

    /**
     * Draws the body, four wheels, the heading-dependent ground glow, then the exhaust and
     * effects. All parts share the world transform, which is reset before each part.
     */
    public void render(Transform transform, boolean drawShadow) {
        if (mesh != null) {
            world.graphics3D.render(mesh, transform);
        }
        for (int n = 0; n < 4; n++) {
            world.worldTransform.set(transform);
            // Suspension offsets are in 1/256 units. The clamp to plus or minus 36 in step limits
            // them to about 0.14.
            world.worldTransform.postTranslate(bodyPoints[n][0], bodyPoints[n][1] + altLine[n] * 0.00390625f, bodyPoints[n][2]);
            // Only the two front wheels take the steering yaw.
            if (n < 2) {
                world.worldTransform.postRotate(animState >> 7, 0.0f, 1.0f, 0.0f);
            }
            world.worldTransform.postRotate(-stage >> 5, 1.0f, 0.0f, 0.0f);
            // Wheels on the positive X side are turned half a turn so the mesh faces outward.
            if (bodyPoints[n][0] > 0.0f) {
                world.worldTransform.postRotate(180.0f, 0.0f, 1.0f, 0.0f);
            }
            world.graphics3D.render(world.skyMesh, world.worldTransform);
        }
        if (shadowMesh != null) {
            world.graphics3D.render(shadowMesh, transform);
        }
        if (drawShadow && world.groundMesh != null) {
            // angle difference wrapped into the signed 24-bit range
            int i = shadowModel - (world.bonusCount2 & 0xffffff);
            if (i <= 0x800000) {
                if (i < -0x800000) {
                    i += 0x1000000;
                }
            } else {
                i -= 0x1000000;
            }
            // The factor is 360/0x1000000, which turns 24-bit units into degrees.
            float f = Math.abs(i) * 2.1457672e-05f;
            if (f < 90.0f) {
                // The scale is 0.7 facing straight on and falls to zero at 60 degrees, so between
                // 60 and 90 nothing is drawn. At 30 degrees the scale is 0.35.
                float f1 = 0.7f * ((60f - f) / 60f);
                if (f1 > 0.0f) {
                    world.worldTransform.set(transform);
                    world.worldTransform.postTranslate(axlePoints[2][0], axlePoints[2][1], axlePoints[2][2]);
                    world.worldTransform.postScale(f1, f1, f1);
                    world.graphics3D.render(world.groundMesh, world.worldTransform);
                    world.worldTransform.set(transform);
                    world.worldTransform.postTranslate(axlePoints[3][0], axlePoints[3][1], axlePoints[3][2]);
                    world.worldTransform.postScale(f1, f1, f1);
                    world.graphics3D.render(world.groundMesh, world.worldTransform);
                }
            }
        }
        if (reverseDirection && (world.flags & 0x1000) != 4096) {
            if (world.actors != null && world.actors[0].lapCount > 0) {
                // The exhaust appearance cycles through indices 0 to 2. It is reset before
                // indexing so a stale value can't overrun the array, and it freezes while
                // controlMode is 3.
                if (bodyModel > 2) {
                    bodyModel = 0;
                }
                Appearance appearance = appearances[bodyModel];
                if (world.controlMode != 3) {
                    bodyModel++;
                }
                for (int i1 = 0; i1 < 2; i1++) {
                    world.worldTransform.set(transform);
                    world.worldTransform.postTranslate(exhaustPositions[i1][0], exhaustPositions[i1][1], exhaustPositions[i1][2]);
                    world.graphics3D.render(exhaustVertices, speedStrip, appearance, world.worldTransform);
                }
            }
            renderEffects(transform);
        }
    }

    /**
     * Draws this car's quad, body and lights unless it is marked dirty, hidden in camera mode 2,
     * or beyond the distance limits.
     */
    public void update() {
        if(dirtyFlag)return;
        if (enabled && world.cameraMode == 2) {
            variant = 0;
            return;
        }
        int i = -world.sinInterpolated(world.bonusCount2 >> 8);
        int j = -world.cosInterpolated(world.bonusCount2 >> 8);
        // Dot product of the camera-to-car offset with the view direction. Below the threshold the
        // car is flagged and nothing is drawn.
        simpleObjects = (posX - world.camX) * i + (posZ - world.camY) * j < -25165824;
        if (simpleObjects) {
            return;
        }
        if (currentIndex < 8000) {
            Vehicle vehicle = leader;
            // Packs the four wheel positions into 12 shorts, three per vertex. It scales them by
            // 1/2048, lifts them by 2 and negates z. The buffer update takes exactly four
            // vertices.
            vehicle.activeLine[0] = (short) (wheels[0].count >> 11);
            vehicle.activeLine[1] = (short) ((wheels[0].animState >> 11) + 2);
            vehicle.activeLine[2] = (short) (-wheels[0].currentIndex >> 11);
            vehicle.activeLine[3] = (short) (wheels[1].count >> 11);
            vehicle.activeLine[4] = (short) ((wheels[1].animState >> 11) + 2);
            vehicle.activeLine[5] = (short) (-wheels[1].currentIndex >> 11);
            vehicle.activeLine[6] = (short) (wheels[2].count >> 11);
            vehicle.activeLine[7] = (short) ((wheels[2].animState >> 11) + 2);
            vehicle.activeLine[8] = (short) (-wheels[2].currentIndex >> 11);
            vehicle.activeLine[9] = (short) (wheels[3].count >> 11);
            vehicle.activeLine[10] = (short) ((wheels[3].animState >> 11) + 2);
            vehicle.activeLine[11] = (short) (-wheels[3].currentIndex >> 11);
            vehicle.cornerBuffer.set(0, 4, vehicle.activeLine);
            // A null transform makes M3G draw the quad in world coordinates.
            vehicle.world.graphics3D.render(vehicle.colorBuffer, vehicle.exhaustStrip, vehicle.world.appearance, null);
        }
        if (currentIndex < 25000) {
            variant = 0;
            if(finished){
                updateWheels(bumpX);
                scaleShift = 0;
                fixedX = wheels[0].animState >> 8;
                phaseStart = fixedX;
                contactCount = 0;
                updateTransform();
            }
            leader.render(carTransform, airborne);
            if (isDriven) {
                Vehicle vehicle = leader;
                Transform transform = carTransform;
                int j1 = entityId;
                int k = timer;
                if (vehicle.world.groundMesh != null && vehicle.world.fogMesh != null) {
                    // A per-slot phase offset, so lights on different cars don't blink in step.
                    int l = (Math.abs(j1) + 1) * 100;
                    if (k < 19200) {
                        // Bit 1 of the 128-tick period count gives a 512-tick blink. The second
                        // light uses the period count plus 1, so the two lights overlap for one
                        // period out of four.
                        if ((vehicle.world.elapsedTime + l >> 7 & 2) == 2) {
                            vehicle.world.worldTransform.set(transform);
                            vehicle.world.worldTransform.postTranslate(vehicle.axlePoints[0][0], vehicle.axlePoints[0][1], vehicle.axlePoints[0][2]);
                            vehicle.world.graphics3D.render(vehicle.world.fogMesh, vehicle.world.worldTransform);
                        }
                        if (((vehicle.world.elapsedTime + l >> 7) + 1 & 2) == 2) {
                            vehicle.world.worldTransform.set(transform);
                            vehicle.world.worldTransform.postTranslate(vehicle.axlePoints[1][0], vehicle.axlePoints[1][1], vehicle.axlePoints[1][2]);
                            vehicle.world.graphics3D.render(vehicle.world.groundMesh, vehicle.world.worldTransform);
                        }
                    }
                }
            }
        }
    }

    /**
     * Turns a collision of strength i into damage. Only controlMode 1 applies it. Hits under 1000
     * after scaling are ignored, and hits are capped at 15000.
     */
    private void accumulateHit(int i, Vehicle other) {
        if (!isDriven) {
            i = (int) (world.speedMultiplier * i);
            if (world.controlMode == 1) {
                if (world.player2.frameIndex == 5) {
                    i <<= 1;
                }
                if (i >= 1000) {
                    if (i > 15000) {
                        i = 15000;
                    }
                    if (enabled) {
                        if (world.player2.currentMaxSpeed < 100 && soundTimer <= 0) {
                            // The cooldown lets a hit credit maxDistance at most once per 1500
                            // ticks, and the credit is capped at 100.
                            soundTimer = 1500;
                            int j = world.aiLimit;
                            if (world.player2.frameIndex == 7) {
                                j = 0;
                            }
                            if ((world.stateFlags & 4) != 0) {
                                j = 0;
                            }
                            if (other != null && !other.isDriven && !other.persistent) {
                                j = 0;
                            }
                            if (j > 0) {
                                world.player2.currentMaxSpeed += j;
                                if (world.player2.currentMaxSpeed > 100) {
                                    world.player2.currentMaxSpeed = 100;
                                }
                            }
                        }
                        if (i > 7000 && other != null) {
                            if (!world.player2.simpleObjects) {
                                world.boostTimer = 450;
                            }
                            scaleShift += i >> 4;
                            brakeTime += world.nextRandom() & 0x1ff;
                        }
                        if ((world.stateFlags & 1) == 0 && other != null && !other.persistent && (other.isDriven || world.player2.frameIndex == 2 || world.player2.frameIndex == 5)) {
                            if (timer < 89600) {
                                if (world.player2.visible && (world.doneFlags & 0x10) == 0 && world.actors[0].timer > 0) {
                                    world.pendingFlags2 = 16;
                                    world.enterState(9);
                                }
                                if (world.player2.frameIndex != 6 && world.player2.frameIndex != 1 || other.persistent) {
                                    timer += i;
                                }
                            }
                            if (timer <= 44800) {
                            }
                            // Reaching 89600 ends the round, so the method returns before any
                            // other branch runs.
                            if (timer >= 89600) {
                                for (int k = 0; k < world.player2.animState; k++) {
                                    world.decorations[k].frameIndex = 4;
                                }
                                world.enterState(5);
                                return;
                            }
                        }
                    } else if (!persistent) {
                        if ((world.player2.frameIndex == 6 || world.player2.frameIndex == 1) && timer < 89600) {
                            if ((world.player2.frameIndex == 1 || world.player2.frameIndex == 6) && other != null) {
                                if (other.enabled) {
                                    // Hits from an active car are divided by level/4+1. Hits from
                                    // any other car count as zero.
                                    i /= world.player2.levelType / 4 + 1;
                                } else {
                                    i = 0;
                                }
                            }
                            timer += i;
                            if (timer <= 44800) {
                            }
                            if (timer >= 89600) {
                                frameIndex = 4;
                                scaleShift += 600;
                            }
                        }
                    } else if (timer < 5120) {
                        timer += i;
                        if (timer >= 5120) {
                            frameIndex = 4;
                            scaleShift += 600;
                            return;
                        }
                    }
                }
            }
        } else if (other != null && other.enabled) {
            // A driven car hit by the active car only extends its countdown.
            queuedCount += 2000;
            return;
        }
    }

    /**
     * Chooses a sideways steering offset into childCount. Close to actor 0 it swerves away.
     * Otherwise it dodges the first car found just ahead within the lateral window.
     */
    private void chooseSteer() {
        if (world.player2.frameIndex != 2 && world.elapsedTime3 > 10000) {
            int i = world.actors[0].posX - posX >> 4;
            int k = world.actors[0].posZ - posZ >> 4;
            int k1 = i * i + k * k;
            if (k1 < 20000) {
                // The swerve scales linearly with closeness. At a squared distance of 10000 it is
                // half of 5000, that is 2500.
                resourceId = world.actors[0].lateralSpeed - lateralSpeed >= 0 ? -5000 : 5000;
                k = resourceId;
                resourceId = k * (20000 - k1) / 20000;
                return;
            }
        }
        if (persistent) {
            return;
        }
        int l = 750;
        int i1 = counters[2];
        if (persistent) {
            l = 600;
        }
        int j1 = 0 - 1;
        boolean flag = false;
        do {
            if (j1 < 0) {
                break;
            }
            Vehicle other = world.bullets[j1];
            if (other.dirtyFlag || other.bumpX - bumpX != 0) {
                j1--;
                continue;
            }
            int k1 = (other.tintColor - tintColor >> 6);
            if (k1 > 0 && k1 < 400) {
                int j = other.lateralSpeed - lateralSpeed;
                if (Math.abs(j) < l) {
                    counters[0] = j1;
                    counters[1] = j;
                    counters[2] = k1;
                    flag = true;
                    break;
                }
            }
            j1--;
        } while (true);
        if (!flag) {
            // look for a car ahead within the same or the next waypoint
            int i2 = 0 + 1;
            do {
                if (i2 < 10) {
                    Vehicle other = world.bullets[i2];
                    if (other.dirtyFlag) {
                        i2++;
                    } else {
                        int l1 = other.bumpX - bumpX;
                        if (l1 <= 1) {
                            int l2 = ((l1 << 8) + (other.tintColor - tintColor >> 6));
                            if (l2 > 10 && l2 < 400) {
                                int k2 = other.lateralSpeed - lateralSpeed;
                                if (Math.abs(k2) < l) {
                                    counters[0] = i2;
                                    counters[1] = k2;
                                    counters[2] = l2;
                                    flag = true;
                                    break;
                                }
                            }
                            i2++;
                        } else {
                            break;
                        }
                    }
                } else {
                    break;
                }
            } while (true);
        }
        if (flag) {
            j1 = counters[0];
            int offset = counters[1];
            int j2 = counters[2];
            Vehicle other = world.bullets[j1];
            if (other.isDriven || other.persistent) {
                if (j2 < 300) {
                    int i3 = 3500;
                    if (elapsedTime - other.elapsedTime > 5000 || other.elapsedTime < 1000) {
                        i3 = 5000;
                    }
                    // Aims i3 to the far side of the other car, clamped so it never crosses to the
                    // other car's side. With offset 1000 and i3 3500 the result is -2500. With
                    // offset 4000 it gives 500, which is clamped to 0.
                    int k = i3 == 0 ? 0 : offset > 0 ? -i3 + offset : i3 + offset;
                    if (offset > 0 && k > 0) {
                        k = 0;
                    }
                    if (offset < 0 && k < 0) {
                        k = 0;
                    }
                    if (k > 5000) {
                        k = 5000;
                        i1 = 5000;
                    } else if (k < -5000) {
                        k = -5000;
                        i1 = -5000;
                    } else {
                        i1 = k;
                    }
                    resourceId = k;
                }
            } else if (j2 < 200) {
                // Slower traffic gets a fixed 1100 swerve away from it, halved when closer than
                // 90.
                i1 = offset > 0 ? -1100 : 1100;
                if (j2 < 90) {
                    i1 >>= 1;
                }
                resourceId = i1;
            }
        }
        // Without a target, counters[2] keeps its previous value.
        counters[2] = i1;
    }

    /**
     * Adjusts the target heading in counters[0]. In mode 7 it aims straight at actor 0. Otherwise
     * a car ahead of actor 0 moves toward actor 0's lateral line.
     */
    private void applySteer() {
        int i = counters[0];
        int j = counters[1];
        int k1 = counters[2];
        if (frameIndex == 7) {
            targetX = (GameCanvas.computeAngle(-(world.actors[0].posX - posX) << 16, -(world.actors[0].posZ - posZ) << 16) & 0xffffff) >> 8;
            i = targetX;
            j = targetX - (heading2 >> 8);
            // Shifts the target by a full 16-bit turn so the car takes the shorter way. With
            // target 65000 and heading 1000 the target becomes -536.
            if (j > 32768) {
                i -= 65536;
            } else if (j < -32768) {
                i += 65536;
            }
            resourceId = 0;
        } else if (!reverseDirection && (frameIndex == 0 || frameIndex == 6)) {
            int li = world.actors[0].bumpX - bumpX;
            // Folds the waypoint gap into plus or minus half a lap so the lap wrap doesn't look
            // like a huge lead.
            if (li < -waypointCount >> 1) {
                li += waypointCount;
            } else if (li > waypointCount >> 1) {
                li -= waypointCount;
            }
            int j1 = ((li << 8) + (world.actors[0].tintColor - tintColor >> 6));
            if (j1 < -90) {
                if (frameIndex == 6) {
                    int k = world.actors[0].lateralSpeed - lateralSpeed << 1;
                    // In mode 6 the lateral pull is twice the gap. Its limit shrinks as actor 0
                    // falls further behind, but never goes below 0.
                    k1 = world.baseSpeed2 + (j1 >> 2);
                    if (k1 < 0) {
                        k1 = 0;
                    }
                    if (k > k1) {
                        k = k1;
                    } else if (k < -k1) {
                        k = -k1;
                    }
                    k1 = k;
                    resourceId = k1;
                    i += k;
                } else {
                    int l = world.actors[0].lateralSpeed - lateralSpeed;
                    if (l > world.baseSpeed2) {
                        l = world.baseSpeed2;
                    } else if (l < -world.baseSpeed2) {
                        l = -world.baseSpeed2;
                    }
                    k1 = l;
                    i += l / 2;
                }
            }
        }
        counters[0] = i;
        counters[1] = j;
        counters[2] = k1;
    }

    /**
     * Advances one update of i ticks. The direction vectors are recomputed even for a dirty car,
     * and only then does the method return.
     */
    public void step(int i, int j) {
        if (soundTimer > 0) {
            soundTimer -= i;
        }
        if (queuedCount > 0) {
            queuedCount -= i;
        }
        // The velocity before physics is saved so the change at the end can be measured.
        targetZ = velX;
        specialModel = velZ;
        animState = -world.sinInterpolated(heading2 >> 8);
        overlayModel = -world.cosInterpolated(heading2 >> 8);
        propModel = overlayModel;
        // Turns the heading vector a quarter turn. The products are shifted by 14, so 16384 stands
        // for 1.0 in these components.
        shadowModel = -animState;
        kind = (velX * animState + velZ * overlayModel) >> 14;
        lapTime = (velX * propModel + velZ * shadowModel) >> 14;
        bestLap = (heading2 + spinTimer * 8) >> 8;
        raceTime = -world.cosInterpolated(bestLap);
        stage = world.sinInterpolated(bestLap);
        if(dirtyFlag){
            fireCooldown = Integer.MIN_VALUE;
            return;
        }
        count += i;
        variant += i;
        sceneryModel += i;
        int l;
        // Wheel spin accumulates forward speed, and render turns it by 1/32.
        leader.stage += kind;
        leader.animState = spinTimer;
        for (int i1 = 0; i1 < 4; i1++) {
            // For example, 100 gives 20, which is 0.078 units after the division by 256 in render.
            l = bestTimes[i1] - 70 - 10;
            if (l > 36) {
                l = 36;
            } else if (l < -36) {
                l = -36;
            }
            leader.altLine[i1] = (short) l;
        }

        if (skidTimer < kind) {
            skidTimer = kind;
        }
        elapsedTime = kind;
        if (scaledElapsedTime() > segmentIndex) {
            segmentIndex = scaledElapsedTime();
        }
        // A running average: 7/8 of the old value plus 1/8 of the forward speed. From 0 at speed
        // 800 it gives 100.
        currentMaxSpeed = currentMaxSpeed * 224 + (kind << 5) >> 8;
        switch (world.player2.frameIndex) {
            case 3:
            case 16:
                if (debrisX < world.tickCount) {
                    int k1 = world.offsets[debrisX * 3 + 0] - posX;
                    int i2 = world.offsets[debrisX * 3 + 1] - posZ;
                    int j2 = Math.abs(k1) + Math.abs(i2);
                    // Keeps the smaller axis gap. The sum minus half of it approximates the
                    // distance without a square root.
                    if (Math.abs(k1) >= Math.abs(i2)) {
                        k1 = i2;
                    }
                    if (j2 - (Math.abs(k1) >> 1) < 2560) {
                        debrisX++;
                        if (enabled) {
                            world.showMessage(world.strings[350], false);
                        }
                    }
                }
                break;
        }
        updateHeadingAndTarget(i);
        updateWaypointOffset();
        updateWrongWay();
        if (!enabled) {
            updateSuspension(i);
        } else {
            updatePitch(i);
        }
        // Driving forces apply only with at least two wheels in contact.
        if (contactCount >= 2) {
            if (!enabled) {
                moveCar(i);
            } else {
                updateLateralPhysics(i);
            }
        }
        int j1 = velX - targetZ;
        int k2 = velZ - specialModel;
        // The velocity change along the heading feeds delay. The sideways change, scaled by
        // alpha/256, reduces checkpointTimer.
        int l2 = (j1 * animState + k2 * overlayModel) >> 14;
        brakeTime += l2 << 1;
        int i3 = (j1 * raceTime + k2 * stage) >> 14;
        bounceTimer -= (extraModel * i3) >> 8;
        leader.shadowModel = heading2 & 0xffffff;
        collisionTimer -= i;
        if (collisionTimer < 0) {
            collisionTimer = 0;
        }
    }

    /**
     * Applies braking and sideways damping to the velocity. Neither is allowed to overshoot past
     * zero.
     */
    private void moveCar(int i) {
        if (airTime > 0) {
            airTime -= i;
        }
        airborne = false;
        int j3;
        int k3;
        if (frameIndex == 2 || frameIndex == 3) {
            // After 3000 ticks modes 2 and 3 fall back to 0, but the car still brakes in this
            // update.
            if (count > 3000) {
                frameIndex = 0;
            }
            airborne = true;
        }
        if (frameIndex == 4 || frameIndex == 9) {
            airborne = true;
        }
        if (reverseDirection) {
            // When enabled, waypoints count in reverse. The extra lap added on both sides cancels
            // out.
            j3 = -world.actors[0].bumpX + (1 + world.actors[0].bumpZ) * waypointCount - -bumpX;
            k3 = 1 + bumpZ;
        } else {
            j3 = world.actors[0].bumpX + world.actors[0].bumpZ * waypointCount - bumpX;
            k3 = bumpZ;
        }
        debrisZ = j3 - k3 * waypointCount;
        // A negative gap means this car is ahead of actor 0, so a driven car brakes.
        if (isDriven && debrisZ < 0) {
            airborne = true;
        }
        if (!airborne) {
            updateCentering(i);
        }
        if (airborne) {
            // brake along the heading
            int l = 4;
            if (isDriven) {
                l = 6;
            }
            int l3 = kind;
            if (l3 > 0) {
                int i1 = i * l;
                // The brake never exceeds the current forward speed, so it stops the car without
                // reversing it.
                if (i1 > l3) {
                    i1 = l3;
                }
                velX -= animState * i1 >> 14;
                velZ -= overlayModel * i1 >> 14;
            } else if (l3 < 0) {
                int j1 = i * l;
                if (j1 > -l3) {
                    j1 = -l3;
                }
                velX += animState * j1 >> 14;
                velZ += overlayModel * j1 >> 14;
            }
        }
        // damp the sideways velocity
        int l1 = (velX * raceTime + velZ * stage) >> 14;
        if (l1 > 0) {
            int k1 = (i * grip) >> 3;
            if (k1 > l1) {
                k1 = l1;
            }
            velX -= (raceTime * k1) >> 14;
            velZ -= (stage * k1) >> 14;
        } else {
            int l2 = (i * grip) >> 3;
            if (l2 > -l1) {
                l2 = -l1;
            }
            velX += (raceTime * l2) >> 14;
            velZ += (stage * l2) >> 14;
        }
    }
}
