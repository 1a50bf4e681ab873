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

    private int baseHeight;

    private int grip;

    private int maxSpeed2;

    private int lateralError;

    private int targetAngle;

    private int prevX;

    private int crossSpeed;

    private int animSpeed;

    private int landingTimer;

    private boolean boosting;

    private int gravityAccum;

    private int animTick;

    private int lifeTicks;

    private int contactCount;

    private int auxCounter;

    private int auxState;

    private int auxTimer;

    private int cooldown;

    public Vehicle wheels[];

    public int activeIndex;

    public int angle;

    public int drawColor;

    public int blendMode;

    public int waypointCount;

    public int waypointIndex;

    public int lapCount;

    public int boundsMinZ;

    public int boundsMaxX;

    public int activeSlot;

    public int statusValue;

    public int colorAlpha;

    public boolean dirtyFlag;

    public int delay;

    // vertex coordinates of the quad drawn under the car
    public short collisionVerts[];

    public int forwardSpeed;

    public boolean isDriven;

    public int count;

    public short suspensionOffset[];

    public int currentIndex;

    public GameCanvas game;

    public boolean visible;

    public Mesh mesh;

    public int childCount;

    public Vehicle leader;

    public Mesh carMesh;

    public int bestTimes[];

    public boolean enabled;

    public boolean active;

    public int altitude;

    public int altitude2;

    public int carCount;

    public boolean finished;

    public int elapsedTime;

    public boolean boosted;

    public int counters[];

    public VertexArray cornerBuffer;

    public int heading2;

    public int lapTimes[];

    public VertexBuffer glowBuffer;

    public int posX;

    public int posZ;

    public TriangleStripArray glowStrip;

    public int velZ;

    public int accelRate;

    public int countdown;

    public int alpha;

    public float wheelOffsets[][];

    public int acceleration;

    public float bodyOffsets[][];

    public String label;

    public int level;

    public float exhaustOffsets[][];

    public boolean airborne;

    public boolean ready;

    public int checkpointTimer;

    public Appearance appearances[];

    public int height;

    public VertexBuffer exhaustVertices;

    public int lifeTimer;

    public TriangleStripArray exhaustStrip;

    public int animState;

    public int appearanceType;

    public int mode;

    public Transform carTransform;

    public int maxDistance;

    public int velX;

    public int scaleShift;

    public int colorHue;

    /**
     * Draws the body, four wheels, the heading-dependent ground glow, then the exhaust and
     * effects. All parts share the world transform, which is reset before each part.
     */
    public void render(Transform transform, boolean drawShadow) {
        if (mesh != null) {
            game.graphics3D.render(mesh, transform);
        }
        for (int n = 0; n < 4; n++) {
            game.worldTransform.set(transform);
            // Suspension offsets are in 1/256 units. The clamp to plus or minus 36 in step limits
            // them to about 0.14.
            game.worldTransform.postTranslate(wheelOffsets[n][0], wheelOffsets[n][1] + suspensionOffset[n] * 0.00390625f, wheelOffsets[n][2]);
            // Only the two front wheels take the steering yaw.
            if (n < 2) {
                game.worldTransform.postRotate(animState >> 7, 0.0f, 1.0f, 0.0f);
            }
            game.worldTransform.postRotate(-carCount >> 5, 1.0f, 0.0f, 0.0f);
            // Wheels on the positive X side are turned half a turn so the mesh faces outward.
            if (wheelOffsets[n][0] > 0.0f) {
                game.worldTransform.postRotate(180.0f, 0.0f, 1.0f, 0.0f);
            }
            game.graphics3D.render(game.wheelMesh, game.worldTransform);
        }
        if (carMesh != null) {
            game.graphics3D.render(carMesh, transform);
        }
        if (drawShadow && game.groundMesh != null) {
            // angle difference wrapped into the signed 24-bit range
            int i = angle - (game.bonusCount & 0xffffff);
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
                    game.worldTransform.set(transform);
                    game.worldTransform.postTranslate(bodyOffsets[2][0], bodyOffsets[2][1], bodyOffsets[2][2]);
                    game.worldTransform.postScale(f1, f1, f1);
                    game.graphics3D.render(game.groundMesh, game.worldTransform);
                    game.worldTransform.set(transform);
                    game.worldTransform.postTranslate(bodyOffsets[3][0], bodyOffsets[3][1], bodyOffsets[3][2]);
                    game.worldTransform.postScale(f1, f1, f1);
                    game.graphics3D.render(game.groundMesh, game.worldTransform);
                }
            }
        }
        if (enabled && (game.flags & 0x1000) != 4096) {
            if (game.actors != null && game.actors[0].frameTicks > 0) {
                // The exhaust appearance cycles through indices 0 to 2. It is reset before
                // indexing so a stale value can't overrun the array, and it freezes while
                // controlMode is 3.
                if (altitude > 2) {
                    altitude = 0;
                }
                Appearance appearance = appearances[altitude];
                if (game.controlMode != 3) {
                    altitude++;
                }
                for (int i1 = 0; i1 < 2; i1++) {
                    game.worldTransform.set(transform);
                    game.worldTransform.postTranslate(exhaustOffsets[i1][0], exhaustOffsets[i1][1], exhaustOffsets[i1][2]);
                    game.graphics3D.render(exhaustVertices, exhaustStrip, appearance, game.worldTransform);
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
        if (active && game.cameraMode == 2) {
            colorHue = 0;
            return;
        }
        int i = -game.interpolateSine(game.bonusCount >> 8);
        int j = -game.cosineAt(game.bonusCount >> 8);
        // Dot product of the camera-to-car offset with the view direction. Below the threshold the
        // car is flagged and nothing is drawn.
        airborne = (posX - game.camX) * i + (posZ - game.camY) * j < -25165824;
        if (airborne) {
            return;
        }
        if (currentIndex < 8000) {
            Vehicle vehicle = leader;
            // Packs the four wheel positions into 12 shorts, three per vertex. It scales them by
            // 1/2048, lifts them by 2 and negates z. The buffer update takes exactly four
            // vertices.
            vehicle.collisionVerts[0] = (short) (wheels[0].count >> 11);
            vehicle.collisionVerts[1] = (short) ((wheels[0].animState >> 11) + 2);
            vehicle.collisionVerts[2] = (short) (-wheels[0].currentIndex >> 11);
            vehicle.collisionVerts[3] = (short) (wheels[1].count >> 11);
            vehicle.collisionVerts[4] = (short) ((wheels[1].animState >> 11) + 2);
            vehicle.collisionVerts[5] = (short) (-wheels[1].currentIndex >> 11);
            vehicle.collisionVerts[6] = (short) (wheels[2].count >> 11);
            vehicle.collisionVerts[7] = (short) ((wheels[2].animState >> 11) + 2);
            vehicle.collisionVerts[8] = (short) (-wheels[2].currentIndex >> 11);
            vehicle.collisionVerts[9] = (short) (wheels[3].count >> 11);
            vehicle.collisionVerts[10] = (short) ((wheels[3].animState >> 11) + 2);
            vehicle.collisionVerts[11] = (short) (-wheels[3].currentIndex >> 11);
            vehicle.cornerBuffer.set(0, 4, vehicle.collisionVerts);
            // A null transform makes M3G draw the quad in world coordinates.
            vehicle.game.graphics3D.render(vehicle.glowBuffer, vehicle.glowStrip, vehicle.game.appearance, null);
        }
        if (currentIndex < 25000) {
            colorHue = 0;
            if(finished){
                updateWheels(waypointIndex);
                scaleShift = 0;
                height = wheels[0].animState >> 8;
                baseHeight = height;
                contactCount = 0;
                updateTransform();
            }
            leader.render(carTransform, boosting);
            if (isDriven) {
                Vehicle vehicle = leader;
                Transform transform = carTransform;
                int j1 = activeSlot;
                int k = altitude2;
                if (vehicle.game.groundMesh != null && vehicle.game.fogMesh != null) {
                    // A per-slot phase offset, so lights on different cars don't blink in step.
                    int l = (Math.abs(j1) + 1) * 100;
                    if (k < 19200) {
                        // Bit 1 of the 128-tick period count gives a 512-tick blink. The second
                        // light uses the period count plus 1, so the two lights overlap for one
                        // period out of four.
                        if ((vehicle.game.elapsedTime + l >> 7 & 2) == 2) {
                            vehicle.game.worldTransform.set(transform);
                            vehicle.game.worldTransform.postTranslate(vehicle.bodyOffsets[0][0], vehicle.bodyOffsets[0][1], vehicle.bodyOffsets[0][2]);
                            vehicle.game.graphics3D.render(vehicle.game.fogMesh, vehicle.game.worldTransform);
                        }
                        if (((vehicle.game.elapsedTime + l >> 7) + 1 & 2) == 2) {
                            vehicle.game.worldTransform.set(transform);
                            vehicle.game.worldTransform.postTranslate(vehicle.bodyOffsets[1][0], vehicle.bodyOffsets[1][1], vehicle.bodyOffsets[1][2]);
                            vehicle.game.graphics3D.render(vehicle.game.groundMesh, vehicle.game.worldTransform);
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
            i = (int) (game.speedMultiplier * i);
            if (game.controlMode == 1) {
                if (game.player2.mode == 5) {
                    i <<= 1;
                }
                if (i >= 1000) {
                    if (i > 15000) {
                        i = 15000;
                    }
                    if (active) {
                        if (game.player2.maxDistance < 100 && cooldown <= 0) {
                            // The cooldown lets a hit credit maxDistance at most once per 1500
                            // ticks, and the credit is capped at 100.
                            cooldown = 1500;
                            int j = game.aiLimit;
                            if (game.player2.mode == 7) {
                                j = 0;
                            }
                            if ((game.stateFlags & 4) != 0) {
                                j = 0;
                            }
                            if (other != null && !other.isDriven && !other.boosted) {
                                j = 0;
                            }
                            if (j > 0) {
                                game.player2.maxDistance += j;
                                if (game.player2.maxDistance > 100) {
                                    game.player2.maxDistance = 100;
                                }
                            }
                        }
                        if (i > 7000 && other != null) {
                            if (!game.player2.airborne) {
                                game.boostTimer = 450;
                            }
                            scaleShift += i >> 4;
                            delay += game.nextRandom() & 0x1ff;
                        }
                        if ((game.stateFlags & 1) == 0 && other != null && !other.boosted && (other.isDriven || game.player2.mode == 2 || game.player2.mode == 5)) {
                            if (altitude2 < 89600) {
                                if (game.player2.visible && (game.doneFlags & 0x10) == 0 && game.actors[0].altitude2 > 0) {
                                    game.pendingFlags2 = 16;
                                    game.setState(9);
                                }
                                if (game.player2.mode != 6 && game.player2.mode != 1 || other.boosted) {
                                    altitude2 += i;
                                }
                            }
                            if (altitude2 <= 44800) {
                            }
                            // Reaching 89600 ends the round, so the method returns before any
                            // other branch runs.
                            if (altitude2 >= 89600) {
                                for (int k = 0; k < game.player2.animState; k++) {
                                    game.decorations[k].mode = 4;
                                }
                                game.setState(5);
                                return;
                            }
                        }
                    } else if (!boosted) {
                        if ((game.player2.mode == 6 || game.player2.mode == 1) && altitude2 < 89600) {
                            if ((game.player2.mode == 1 || game.player2.mode == 6) && other != null) {
                                if (other.active) {
                                    // Hits from an active car are divided by level/4+1. Hits from
                                    // any other car count as zero.
                                    i /= game.player2.level / 4 + 1;
                                } else {
                                    i = 0;
                                }
                            }
                            altitude2 += i;
                            if (altitude2 <= 44800) {
                            }
                            if (altitude2 >= 89600) {
                                mode = 4;
                                scaleShift += 600;
                            }
                        }
                    } else if (altitude2 < 5120) {
                        altitude2 += i;
                        if (altitude2 >= 5120) {
                            mode = 4;
                            scaleShift += 600;
                            return;
                        }
                    }
                }
            }
        } else if (other != null && other.active) {
            // A driven car hit by the active car only extends its countdown.
            countdown += 2000;
            return;
        }
    }

    /**
     * Chooses a sideways steering offset into childCount. Close to actor 0 it swerves away.
     * Otherwise it dodges the first car found just ahead within the lateral window.
     */
    private void chooseSteer() {
        if (game.player2.mode != 2 && game.elapsedTime3 > 10000) {
            int i = game.actors[0].posX - posX >> 4;
            int k = game.actors[0].posZ - posZ >> 4;
            int k1 = i * i + k * k;
            if (k1 < 20000) {
                // The swerve scales linearly with closeness. At a squared distance of 10000 it is
                // half of 5000, that is 2500.
                childCount = game.actors[0].lateralError - lateralError >= 0 ? -5000 : 5000;
                k = childCount;
                childCount = k * (20000 - k1) / 20000;
                return;
            }
        }
        if (boosted) {
            return;
        }
        int l = 750;
        int i1 = counters[2];
        if (boosted) {
            l = 600;
        }
        int j1 = 0 - 1;
        boolean flag = false;
        do {
            if (j1 < 0) {
                break;
            }
            Vehicle other = game.bullets[j1];
            if (other.dirtyFlag || other.waypointIndex - waypointIndex != 0) {
                j1--;
                continue;
            }
            int k1 = (other.drawColor - drawColor >> 6);
            if (k1 > 0 && k1 < 400) {
                int j = other.lateralError - lateralError;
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
                    Vehicle other = game.bullets[i2];
                    if (other.dirtyFlag) {
                        i2++;
                    } else {
                        int l1 = other.waypointIndex - waypointIndex;
                        if (l1 <= 1) {
                            int l2 = ((l1 << 8) + (other.drawColor - drawColor >> 6));
                            if (l2 > 10 && l2 < 400) {
                                int k2 = other.lateralError - lateralError;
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
            Vehicle other = game.bullets[j1];
            if (other.isDriven || other.boosted) {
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
                    childCount = k;
                }
            } else if (j2 < 200) {
                // Slower traffic gets a fixed 1100 swerve away from it, halved when closer than
                // 90.
                i1 = offset > 0 ? -1100 : 1100;
                if (j2 < 90) {
                    i1 >>= 1;
                }
                childCount = i1;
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
        if (mode == 7) {
            targetAngle = (GameCanvas.computeAngle(-(game.actors[0].posX - posX) << 16, -(game.actors[0].posZ - posZ) << 16) & 0xffffff) >> 8;
            i = targetAngle;
            j = targetAngle - (heading2 >> 8);
            // Shifts the target by a full 16-bit turn so the car takes the shorter way. With
            // target 65000 and heading 1000 the target becomes -536.
            if (j > 32768) {
                i -= 65536;
            } else if (j < -32768) {
                i += 65536;
            }
            childCount = 0;
        } else if (!enabled && (mode == 0 || mode == 6)) {
            int li = game.actors[0].waypointIndex - waypointIndex;
            // Folds the waypoint gap into plus or minus half a lap so the lap wrap doesn't look
            // like a huge lead.
            if (li < -waypointCount >> 1) {
                li += waypointCount;
            } else if (li > waypointCount >> 1) {
                li -= waypointCount;
            }
            int j1 = ((li << 8) + (game.actors[0].drawColor - drawColor >> 6));
            if (j1 < -90) {
                if (mode == 6) {
                    int k = game.actors[0].lateralError - lateralError << 1;
                    // In mode 6 the lateral pull is twice the gap. Its limit shrinks as actor 0
                    // falls further behind, but never goes below 0.
                    k1 = game.baseSpeed2 + (j1 >> 2);
                    if (k1 < 0) {
                        k1 = 0;
                    }
                    if (k > k1) {
                        k = k1;
                    } else if (k < -k1) {
                        k = -k1;
                    }
                    k1 = k;
                    childCount = k1;
                    i += k;
                } else {
                    int l = game.actors[0].lateralError - lateralError;
                    if (l > game.baseSpeed2) {
                        l = game.baseSpeed2;
                    } else if (l < -game.baseSpeed2) {
                        l = -game.baseSpeed2;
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
        if (cooldown > 0) {
            cooldown -= i;
        }
        if (countdown > 0) {
            countdown -= i;
        }
        // The velocity before physics is saved so the change at the end can be measured.
        prevX = velX;
        blendMode = velZ;
        animState = -game.interpolateSine(heading2 >> 8);
        appearanceType = -game.cosineAt(heading2 >> 8);
        activeIndex = appearanceType;
        // Turns the heading vector a quarter turn. The products are shifted by 14, so 16384 stands
        // for 1.0 in these components.
        angle = -animState;
        forwardSpeed = (velX * animState + velZ * appearanceType) >> 14;
        crossSpeed = (velX * activeIndex + velZ * angle) >> 14;
        animSpeed = (heading2 + animTick * 8) >> 8;
        landingTimer = -game.cosineAt(animSpeed);
        carCount = game.interpolateSine(animSpeed);
        if(dirtyFlag){
            statusValue = Integer.MIN_VALUE;
            return;
        }
        count += i;
        colorHue += i;
        lifeTimer += i;
        int l;
        // Wheel spin accumulates forward speed, and render turns it by 1/32.
        leader.carCount += forwardSpeed;
        leader.animState = animTick;
        for (int i1 = 0; i1 < 4; i1++) {
            // For example, 100 gives 20, which is 0.078 units after the division by 256 in render.
            l = bestTimes[i1] - 70 - 10;
            if (l > 36) {
                l = 36;
            } else if (l < -36) {
                l = -36;
            }
            leader.suspensionOffset[i1] = (short) l;
        }

        if (lifeTicks < forwardSpeed) {
            lifeTicks = forwardSpeed;
        }
        elapsedTime = forwardSpeed;
        if (computeScale() > maxSpeed2) {
            maxSpeed2 = computeScale();
        }
        // A running average: 7/8 of the old value plus 1/8 of the forward speed. From 0 at speed
        // 800 it gives 100.
        maxDistance = maxDistance * 224 + (forwardSpeed << 5) >> 8;
        switch (game.player2.mode) {
            case 3:
            case 16:
                if (boundsMinZ < game.tickCount) {
                    int k1 = game.offsets[boundsMinZ * 3 + 0] - posX;
                    int i2 = game.offsets[boundsMinZ * 3 + 1] - posZ;
                    int j2 = Math.abs(k1) + Math.abs(i2);
                    // Keeps the smaller axis gap. The sum minus half of it approximates the
                    // distance without a square root.
                    if (Math.abs(k1) >= Math.abs(i2)) {
                        k1 = i2;
                    }
                    if (j2 - (Math.abs(k1) >> 1) < 2560) {
                        boundsMinZ++;
                        if (active) {
                            game.showMessage(game.strings[350], false);
                        }
                    }
                }
                break;
        }
        updateHeadingAndTarget(i);
        updateWaypointOffset();
        bounce();
        if (!active) {
            updateSuspension(i);
        } else {
            updatePitch(i);
        }
        // Driving forces apply only with at least two wheels in contact.
        if (contactCount >= 2) {
            if (!active) {
                moveCar(i);
            } else {
                updateLateralPhysics(i);
            }
        }
        int j1 = velX - prevX;
        int k2 = velZ - blendMode;
        // The velocity change along the heading feeds delay. The sideways change, scaled by
        // alpha/256, reduces checkpointTimer.
        int l2 = (j1 * animState + k2 * appearanceType) >> 14;
        delay += l2 << 1;
        int i3 = (j1 * landingTimer + k2 * carCount) >> 14;
        checkpointTimer -= (alpha * i3) >> 8;
        leader.angle = heading2 & 0xffffff;
        grip -= i;
        if (grip < 0) {
            grip = 0;
        }
    }

    /**
     * Applies braking and sideways damping to the velocity. Neither is allowed to overshoot past
     * zero.
     */
    private void moveCar(int i) {
        if (gravityAccum > 0) {
            gravityAccum -= i;
        }
        boosting = false;
        int j3;
        int k3;
        if (mode == 2 || mode == 3) {
            // After 3000 ticks modes 2 and 3 fall back to 0, but the car still brakes in this
            // update.
            if (count > 3000) {
                mode = 0;
            }
            boosting = true;
        }
        if (mode == 4 || mode == 9) {
            boosting = true;
        }
        if (enabled) {
            // When enabled, waypoints count in reverse. The extra lap added on both sides cancels
            // out.
            j3 = -game.actors[0].waypointIndex + (1 + game.actors[0].lapCount) * waypointCount - -waypointIndex;
            k3 = 1 + lapCount;
        } else {
            j3 = game.actors[0].waypointIndex + game.actors[0].lapCount * waypointCount - waypointIndex;
            k3 = lapCount;
        }
        boundsMaxX = j3 - k3 * waypointCount;
        // A negative gap means this car is ahead of actor 0, so a driven car brakes.
        if (isDriven && boundsMaxX < 0) {
            boosting = true;
        }
        if (!boosting) {
            updateCentering(i);
        }
        if (boosting) {
            // brake along the heading
            int l = 4;
            if (isDriven) {
                l = 6;
            }
            int l3 = forwardSpeed;
            if (l3 > 0) {
                int i1 = i * l;
                // The brake never exceeds the current forward speed, so it stops the car without
                // reversing it.
                if (i1 > l3) {
                    i1 = l3;
                }
                velX -= animState * i1 >> 14;
                velZ -= appearanceType * i1 >> 14;
            } else if (l3 < 0) {
                int j1 = i * l;
                if (j1 > -l3) {
                    j1 = -l3;
                }
                velX += animState * j1 >> 14;
                velZ += appearanceType * j1 >> 14;
            }
        }
        // damp the sideways velocity
        int l1 = (velX * landingTimer + velZ * carCount) >> 14;
        if (l1 > 0) {
            int k1 = (i * colorAlpha) >> 3;
            if (k1 > l1) {
                k1 = l1;
            }
            velX -= (landingTimer * k1) >> 14;
            velZ -= (carCount * k1) >> 14;
        } else {
            int l2 = (i * colorAlpha) >> 3;
            if (l2 > -l1) {
                l2 = -l1;
            }
            velX += (landingTimer * l2) >> 14;
            velZ += (carCount * l2) >> 14;
        }
    }
}
