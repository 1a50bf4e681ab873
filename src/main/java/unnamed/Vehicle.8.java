package unnamed;
import javax.microedition.media.PlayerListener;

/**
 * Per-actor motion and waypoint-following state. A call with i advances speed, heading and
 * waypoint progress by that many time units.
 */
public final class Vehicle implements PlayerListener {
    public static String statusText = "";
    private int lateralSpeed;
    private int dirX;
    private int dirZ;
    private int segmentAngle;
    private int nextSegment;
    private int sideOffset;
    private int targetX;
    private int raceTime;
    private int checkpoint;
    private boolean airborne;
    private int airTime;
    private int jumpTimer;
    private int repairTimer;
    private int gearIndex;
    public short[] waypoints;
    public int tintColor;
    public int waypointCount;
    public int bumpX;
    public int bumpZ;
    public int debrisZ;
    public int entityId;
    public int fireCooldown;
    public int maxSpeed;
    public int acceleration;
    public int grip;
    public int brakeTime;
    public short[] activeLine;
    public int kind;
    public boolean isDriven;
    public short[] altLine;
    public GameCanvas world;
    public boolean visible;
    public int lapCount;
    public boolean enabled;
    public int bodyModel;
    public int timer;
    public int stage;
    public boolean crashed;
    public boolean finished;
    public int elapsedTime;
    public boolean persistent;
    public int heading2;
    public int posX;
    public int posZ;
    public int velZ;
    public int handling;
    public int lateralVel;
    public int levelType;
    public int lives;
    public boolean wrongWay;
    public int bounceTimer;
    public int sideImpact;
    public int animState;
    public int overlayModel;
    public int forwardVel;
    public int currentMaxSpeed;
    public int velX;
    public int scaleShift;
    public int variant;

    private void updateLateralPhysics(int i) {
        int num;
        int num2;
        int num3;
        airborne = false;
        crashed = false;
        if ((world.cameraX & 2) == 2 || (world.cameraX & 0x1000000) == 0x1000000) {
            bodyModel = -1024;
            airborne = true;
        } else if ((world.cameraX & 0x200000) != 0 || (world.cameraX & 0x100) != 0) {
            if (world.elapsedTime3 > 5000 && lives > 0) {
                if (lapCount <= 0) {
                    lapCount = 3000;
                    world.hitCount = 3000;
                    lives--;
                }
            }
        } else if (world.controlMode == 1) {
            bodyModel = 500000000;
        }
        if (lapCount > 0) {
            lapCount -= i;
            if (lapCount < 0) {
                lapCount = 0;
            }
        }
        if (bodyModel <= 0 && lapCount <= 0) {
            if (airborne && kind < 64) {
                num = ((15000 + kind) * world.curveValueInterpolated(-i >> 1) >> 16) - 15000;
                // Speed changes are applied along (animState, appearanceType), scaled down by
                // 16384.
                velX += (animState * (num - kind)) >> 14;
                velZ += (overlayModel * (num - kind)) >> 14;
                airborne = false;
                crashed = true;
            } else if (kind > 0) {
                // Braking scales with -altitude and elapsed time, and is capped at the current
                // speed so it cannot reverse direction. For example, i 20 and altitude -1024 give
                // 80.
                int num3_2 = i * 4 * -bodyModel >> 10;
                if (num3_2 > kind) {
                    num3_2 = kind;
                }
                velX -= num3_2 * animState >> 14;
                velZ -= num3_2 * overlayModel >> 14;
            } else if (kind < 0) {
                int num3_3 = i * 4 * -bodyModel >> 10;
                if (num3_3 > -kind) {
                    num3_3 = -kind;
                }
                velX += num3_3 * animState >> 14;
                velZ += num3_3 * overlayModel >> 14;
            }
        } else {
            if (kind > -16) {
                num2 = kind;
                if (lapCount > 0) {
                    // gravityLimit is raised by 3000 only for this one calculation while
                    // frameTicks runs, then restored on the next line.
                    maxSpeed += 3000;
                    num2 = ((num2 - maxSpeed) * world.curveValueInterpolated(-i * (acceleration + 300) >> 8) >> 16) + maxSpeed;
                    maxSpeed -= 3000;
                } else
                    num2 = ((num2 - maxSpeed) * world.curveValueInterpolated(-i * acceleration >> 8) >> 16) + maxSpeed;
                velX += (animState * (num2 - kind)) >> 14;
                velZ += (overlayModel * (num2 - kind)) >> 14;
            } else if ((num3 = i * 4) > -kind) {
                num3 = -kind;
                velX += (animState * num3) >> 14;
                velZ += (overlayModel * num3) >> 14;
            } else {
                velX += (animState * num3) >> 14;
                velZ += (overlayModel * num3) >> 14;
            }
        }
        // The velocity component along (landingTimer, carCount) is removed at accelRate /
        // bounceTimer per time unit, capped so it stops at zero instead of overshooting.
        // bounceTimer must be nonzero.
        num2 = (velX * raceTime + velZ * stage) >> 14;
        if (num2 > 0) {
            num3 = i * grip / gearIndex;
            if (num3 > num2)
                num3 = num2;
            velX -= num3 * raceTime >> 14;
            velZ -= num3 * stage >> 14;
        } else {
            num3 = i * grip / gearIndex;
            if (num3 > -num2) {
                num3 = -num2;
            }
            velX += (num3 * raceTime) >> 14;
            velZ += (num3 * stage) >> 14;
        }
    }

    private void updateCentering(int i) {
        int num2;
        int num4;
        int num3;
        levelType -= i;
        // cooldown2 is floored at -4000. At the floor it restarts at 1500 (3000 when driven) if
        // maxDistance is under gravityLimit / 32.
        if (levelType < -4000) {
            levelType = -4000;
            if (currentMaxSpeed < maxSpeed >> 5) {
                levelType = 1500;
                if (isDriven) {
                    levelType += 1500;
                }
            }
        }
        if (levelType > 0 && (!isDriven && !persistent || debrisZ > 2)) {
            num3 = ((15000 + kind) * world.curveValueInterpolated(-i >> 1) >> 16) - 15000;
            velX += (animState * (num3 - kind)) >> 14;
            velZ += (overlayModel * (num3 - kind)) >> 14;
        } else if (kind > -64) {
            num4 = maxSpeed;
            if (!persistent) {
                num2 = 0;
                if (debrisZ > 0) {
                    if (debrisZ >= world.maxSpeed) {
                        num2 = world.turnRate << 8;
                    }
                } else if (debrisZ < 0) {
                    // Here boundsMaxX is between -brakeDelay and 0, so the divisor stays positive.
                    num2 = (debrisZ <= -world.brakeDelay) ? (-world.boostTime << 8) : ((-world.boostTime << 8) / (world.brakeDelay + debrisZ));
                }
                if (world.player2.frameIndex == 2) {
                    num2 <<= 1;
                }
                num4 += num2;
                // The target speed is never below 6400, whatever the negative adjustments.
                if (num4 < 6400) {
                    num4 = 6400;
                }
                if (isDriven) {
                    updateAi(num4);
                } else {
                    // The reduction grows with the slot. Slot 1 loses nothing and slot 3 loses a
                    // quarter of gravityLimit.
                    num4 -= (entityId - 1) * (maxSpeed >> 3);
                }
            }
            // Speed times the bend size decides the boosting state. A bend of 8192 (an eighth of a
            // turn) gives 32 after the shift, so speeds above 9600 trigger it.
            if (airborne || ((kind * (Math.abs(nextSegment) >> 8)) > 307200)) {
                airborne = true;
                airTime = 1000;
            } else {
                if (kind >= num4 && airTime <= 0) {
                    if (kind <= num4) {
                        return;
                    }
                    // above the target speed: decay faster
                    num3 = -(i * acceleration) / 24;
                } else {
                    // Each branch moves speed toward num4 with target + (speed - target) * f >>
                    // 16. The divisor 24 here makes a far larger step than the shift of 8.
                    num3 = -(i * acceleration) >> 8;
                }
                num2 = ((kind - num4) * world.curveValueInterpolated(num3) >> 16) + num4;
                velX += (animState * (num2 - kind)) >> 14;
                velZ += (overlayModel * (num2 - kind)) >> 14;
            }
        } else {
            airborne = true;
        }
    }

    private void updateHeadingAndTarget(int i) {
        int num;
        int num2;
        int num3;
        int num4;
        if (world.player2.frameIndex == 2) {
            if (enabled) {
                // record the driven path as waypoints
                int num5 = 268435455;
                if (bumpX > 0) {
                    int num6 = waypoints[(bumpX - 1) * 5 + 0] - (posX >> 4);
                    int num7 = waypoints[(bumpX - 1) * 5 + 1] - (posZ >> 4);
                    num5 = num6 * num6 + num7 * num7;
                }
                // Points are spaced at least 100 units apart in posX >> 4 units, because 10000 is
                // that distance squared.
                if (num5 >= 10000) {
                    waypoints[bumpX * 5 + 0] = (short) (posX >> 4);
                    waypoints[bumpX * 5 + 1] = (short) (posZ >> 4);
                    // Headings are 16-bit with 65536 as a full turn. The stored value is heading2
                    // shifted down by 8, less a quarter turn of 16384, masked to 16 bits.
                    waypoints[bumpX * 5 + 2] = (short) (((heading2 >> 8) - 16384) & 0xFFFF);
                    if (bumpX > 0) {
                        // Once a newer point exists, the previous point's heading is replaced by
                        // the direction from it to the new point.
                        waypoints[(bumpX - 1) * 5 + 2] = (short) ((((GameCanvas.computeAngle(-(waypoints[bumpX * 5 + 0] - waypoints[(bumpX - 1) * 5 + 0]) << 16, -(waypoints[bumpX * 5 + 1] - waypoints[(bumpX - 1) * 5 + 1]) << 16) & 0xFFFFFF) >> 8) - 16384) & 0xFFFF);
                    }
                    bumpX = (bumpX + 1) % waypointCount;
                }
                // Slots from the write index up to two short of actors[1]'s index are filled with
                // the current pose. When that index is behind, the fill wraps past the end of the
                // ring back to the start.
                if (world.actors[1].bumpX < bumpX) {
                    for (int j = bumpX; j < waypointCount; j++) {
                        waypoints[j * 5 + 0] = (short) (posX >> 4);
                        waypoints[j * 5 + 1] = (short) (posZ >> 4);
                        waypoints[j * 5 + 2] = (short) (((heading2 >> 8) - 16384) & 0xFFFF);
                    }
                    for (int k = 0; k < world.actors[1].bumpX - 2; k++) {
                        waypoints[k * 5 + 0] = (short) (posX >> 4);
                        waypoints[k * 5 + 1] = (short) (posZ >> 4);
                        waypoints[k * 5 + 2] = (short) (((heading2 >> 8) - 16384) & 0xFFFF);
                    }
                    return;
                }
                for (int j = bumpX; j < world.actors[1].bumpX - 2; j++) {
                    waypoints[j * 5 + 0] = (short) (posX >> 4);
                    waypoints[j * 5 + 1] = (short) (posZ >> 4);
                    waypoints[j * 5 + 2] = (short) (((heading2 >> 8) - 16384) & 0xFFFF);
                }
                return;
            }
            // follow the path recorded by the first actor
            waypoints = world.actors[0].waypoints;
            waypointCount = world.actors[0].waypointCount;
            num2 = (world.actors[0].posX - posX) >> 4;
            num = (world.actors[0].posZ - posZ) >> 4;
            num3 = (num2 * num2) + (num * num);
            // If this actor is more than 1000 units from actors[0] (1000000 squared), and the
            // colorHue and elapsedTime conditions hold, it is moved onto the next recorded point
            // with all motion state cleared.
            if (num3 > 1000000 && variant > 3000 && elapsedTime < 3000) {
                int k = (1 + bumpX) % waypointCount;
                variant = 0;
                bumpX = k;
                brakeTime = lateralVel = bounceTimer = (forwardVel = (sideImpact = 0));
                posX = waypoints[bumpX * 5 + 0] << 4;
                posZ = waypoints[bumpX * 5 + 1] << 4;
                scaleShift = (elapsedTime = 0);
                velX = (velZ = 0);
                beginMotion(bumpX);
            }
            // When far from actors[0], it steps through points within about 224 units (50000
            // squared). When near, it trails one index behind actors[0].
            if (num3 > 500000) {
                num2 = waypoints[bumpX * 5 + 0] - (posX >> 4);
                num = waypoints[bumpX * 5 + 1] - (posZ >> 4);
                if (num2 * num2 + num * num < 50000) {
                    bumpX = (1 + bumpX) % waypointCount;
                }
            } else if (world.actors[0].bumpX > 0) {
                bumpX = world.actors[0].bumpX - 1;
            }
            num4 = GameCanvas.computeAngle(-num2 << 20, -num << 20) & 0xFFFFFF;
            num4 >>= 8;
        } else {
            if (wrongWay) {
                trackPreviousWaypoint();
            } else {
                advanceWaypointForward(i);
            }
            num4 = segmentAngle + 16384;
        }
        segmentAngle = num4;
    }

    private void updateWaypointOffset() {
        int num2;
        if (persistent && !world.player2.simpleObjects) {
            num2 = waypoints[bumpX * 5 + 4];
            // Negative entries store an index as -n-1, so -1 gives 0 and -5 gives 4.
            if (num2 < 0) {
                num2 = -num2 - 1;
            }
            fireCooldown = num2 - world.actors[0].bumpX;
            int angle3 = -world.bodyVertices[num2 * 5 + 2] >> 8;
            int num3 = posX - (world.bodyVertices[num2 * 5 + 0] << 4);
            int num4 = posZ - (world.bodyVertices[num2 * 5 + 1] << 4);
            // This is the signed sideways distance from the reference point, the cross product
            // with the track direction. Each factor is pre-shifted by 4 so the product fits in an
            // int before the final shift of 10.
            lateralSpeed = num3 * (-world.sin(angle3) >> 4) - num4 * (-world.cos(angle3) >> 4) >> 10;
            tintColor = 0;
        } else {
            fireCooldown = bumpX - world.actors[0].bumpX;
        }
        // wrap the offset into half a lap in either direction
        if (fireCooldown > waypointCount >> 1) {
            fireCooldown -= waypointCount;
        } else if (fireCooldown < -waypointCount >> 1) {
            fireCooldown += waypointCount;
        }
    }

    private void selectRacingLine(int i) {
        int num3;
        int num;
        int num2;
        int num4;
        if (!persistent) {
            if (waypoints == world.bodyVertices) {
                num2 = 300;
                activeLine = world.frameSetOne;
                num3 = -activeLine[bumpX * 5 + 2] >> 8;
                num4 = posX - (activeLine[bumpX * 5 + 0] << 4);
                num = posZ - (activeLine[bumpX * 5 + 1] << 4);
                int distance = num4 * (-world.sin(num3) >> 4) - num * (-world.cos(num3) >> 4) >> 10;
                jumpTimer += i;
                // This is hysteresis between the two lines. The switch margin starts at 300, then
                // falls to 100 after 2000 and to 0 after 4000 while the two offsets stay within
                // 100 of each other.
                if (Math.abs(sideOffset - distance) < 100) {
                    if (jumpTimer > 2000) {
                        num2 = 100;
                    }
                    if (jumpTimer > 4000) {
                        num2 = 0;
                    }
                }
                if (visible) {
                    if (Math.abs(sideOffset) < Math.abs(distance) - num2) {
                        visible = false;
                        activeLine = world.bodyVertices;
                        jumpTimer = 0;
                    } else {
                        activeLine = world.frameSetOne;
                        sideOffset = distance;
                    }
                } else if (Math.abs(distance) < Math.abs(sideOffset) - num2) {
                    visible = true;
                    activeLine = world.frameSetOne;
                    jumpTimer = 0;
                    sideOffset = distance;
                } else {
                    activeLine = world.bodyVertices;
                }
            } else {
                activeLine = waypoints;
            }
        } else if (altLine != null) {
            activeLine = altLine;
            num3 = -activeLine[bumpX * 5 + 2] >> 8;
            num4 = posX - (activeLine[bumpX * 5 + 0] << 4);
            num = posZ - (activeLine[bumpX * 5 + 1] << 4);
            sideOffset = num4 * (-world.sin(num3) >> 4) - num * (-world.cos(num3) >> 4) >> 10;
        }
    }

    private void advanceWaypointForward(int i) {
        int num4 = 0;
        int num;
        int num2;
        int num3;
        while (true) {
            num = bumpX + 1;
            if (num >= waypointCount) {
                num = 0;
            }
            num2 = posX - (waypoints[num * 5 + 0] << 4);
            num3 = posZ - (waypoints[num * 5 + 1] << 4);
            segmentAngle = waypoints[bumpX * 5 + 2] & 0xFFFF;
            dirZ = -world.sin(-segmentAngle >> 8) >> 4;
            dirX = -world.cos(-segmentAngle >> 8) >> 4;
            targetX = num2 * dirX + num3 * dirZ;
            // The num4 check allows at most one waypoint advance per call, even when the actor is
            // past several.
            if (targetX < 0 || num4 > 0) {
                break;
            }
            bumpX = num;
            num4++;
            // A lap is counted only when the index wraps to 0, and only for an actor that is not
            // driven or boosted.
            if (num == 0 && world.controlMode == 1 && !isDriven && !persistent && !world.player2.simpleObjects) {
                if (world.player2.frameIndex == 7 && bumpZ > -1 && enabled && world.attackStep < world.player2.queuedCount) {
                    world.player2.queuedCount = world.attackStep;
                }
                bumpZ++;
                world.attackStep = 0;
            }
        }
        // The cross product with the forward vector gives the signed sideways offset, shifted by
        // 10 like the other products.
        sideOffset = (lateralSpeed = (num2 * dirZ - num3 * dirX) >> 10);
        if (world.player2.frameIndex != 2) {
            selectRacingLine(i);
        }
        int num6 = posX - (waypoints[bumpX * 5 + 0] << 4);
        int num7 = posZ - (waypoints[bumpX * 5 + 1] << 4);
        int num8 = (num6 * dirX + num7 * dirZ);
        int num9 = (-targetX + num8) >> 10;
        if (num9 != 0) {
            // drawColor is the progress from waypointIndex toward the next point on a 0 to 16384
            // scale; a point halfway along gives 8192, and the heading blends at 452 and 533 read
            // this scale with a shift of 14.
            tintColor = (num8 << 4) / num9;
        } else {
            tintColor = 0;
        }
        if (enabled) {
            setAngle(bumpX, true);
        } else {
            if (activeLine == null) {
                return;
            }
            int num10 = kind * 200 >> 8;
            int num11 = kind >> 12;
            int num12 = num10 - (num11 << 12);
            // A negative speed clamps the look-ahead to zero waypoints. Otherwise forwardSpeed >>
            // 12 whole waypoints are skipped ahead.
            if (num11 < 0) {
                num11 = 0;
                num12 = 0;
            }
            int num13 = bumpX + num11;
            int num14 = bumpX + 1 + num11;
            if (num13 >= waypointCount) {
                num13 -= waypointCount;
            }
            if (num14 >= waypointCount) {
                num14 -= waypointCount;
            }
            segmentAngle = activeLine[num13 * 5 + 2] & 0xFFFF;
            int num15 = activeLine[num14 * 5 + 2] & 0xFFFF;
            // Unwraps the next heading to within half a turn of the current one, so the blend
            // takes the short way round.
            if ((num15 - segmentAngle) > 32768) {
                num15 -= 65536;
            }
            if ((num15 - segmentAngle) < -32768) {
                num15 += 65536;
            }
            int num16 = num12 * (-targetX + num8) >> 12;
            int num17 = (-targetX + num8) >> 10;
            int num19;
            if (num17 != 0) {
                num19 = (num8 + num16 << 4) / num17;
            } else {
                num19 = 0;
            }
            segmentAngle += (num15 - segmentAngle) * num19 >> 14;
            // headingDelta is the signed heading change five waypoints past the next one, wrapped
            // to ±32768. updateCentering uses it as a cornering test.
            int num18 = num + 5;
            if (num18 >= waypointCount) {
                num18 -= waypointCount;
            }
            nextSegment = (activeLine[bumpX * 5 + 2] & 0xFFFF) - (activeLine[num18 * 5 + 2] & 0xFFFF);
            nextSegment &= 0xFFFF;
            if (nextSegment > 32768) {
                nextSegment -= 65536;
            } else if (nextSegment < -32768) {
                nextSegment += 65536;
            }
        }
        if (!persistent) {
            activeLine = null;
        }
    }

    private void trackPreviousWaypoint() {
        int num = 0;
        int num2;
        int num3;
        int num4;
        while (true) {
            num2 = bumpX - 1;
            // With player2 airborne and no laps counted, it stops at the start instead of wrapping
            // to the last waypoint.
            if (num2 <= 0) {
                if (world.player2.simpleObjects && bumpZ <= 0) {
                    return;
                }
                num2 = waypointCount - 1;
            }
            num3 = posX - (waypoints[num2 * 5 + 0] << 4);
            num4 = posZ - (waypoints[num2 * 5 + 1] << 4);
            segmentAngle = (waypoints[num2 * 5 + 2] + 32768) & 0xFFFF;
            dirZ = -world.sin(-segmentAngle >> 8) >> 4;
            dirX = -world.cos(-segmentAngle >> 8) >> 4;
            targetX = (num3 * dirX + num4 * dirZ);
            // This walks backward at most one waypoint per call and measures along the reversed
            // heading.
            if (targetX < 0 || num > 0) {
                break;
            }
            num++;
            bumpX = num2;
            if (num2 != waypointCount - 1 || world.player2.simpleObjects) {
                continue;
            }
            // Stepping back across the wrap undoes a lap, unless player2 is airborne.
            bumpZ--;
        }
        sideOffset = (lateralSpeed = (num3 * dirZ - num4 * dirX) >> 10);
        int num5 = posX - (waypoints[bumpX * 5 + 0] << 4);
        int num6 = posZ - (waypoints[bumpX * 5 + 1] << 4);
        int num7 = (num5 * dirX + num6 * dirZ);
        tintColor = (num7 << 4) / ((-targetX + num7) >> 10);
        if (enabled) {
            setAngle(num2, false);
        } else {
            int num8 = kind * 200 >> 8;
            int num9 = kind >> 12;
            int num10 = num8 - (num9 << 12);
            if (num9 < 0) {
                num9 = 0;
                num10 = 0;
            }
            int num11 = bumpX - 1 - num9;
            int num12 = bumpX - 2 - num9;
            if (num11 < 0) {
                num11 += waypointCount;
            }
            if (num12 < 0) {
                num12 += waypointCount;
            }
            segmentAngle = (waypoints[num11 * 5 + 2] + 32768) & 0xFFFF;
            int num13 = (waypoints[num12 * 5 + 2] + 32768) & 0xFFFF;
            if ((num13 - segmentAngle) > 32768) {
                num13 -= 65536;
            }
            if ((num13 - segmentAngle) < -32768) {
                num13 += 65536;
            }
            int num14 = num10 * (-targetX + num7) >> 12;
            int num15 = (num7 + num14 << 4) / ((-targetX + num7) >> 10);
            num3 = (num2 - 5);
            segmentAngle += (num13 - segmentAngle) * num15 >> 14;
            if (num3 < 0) {
                num3 += waypointCount;
            }
            nextSegment = (waypoints[bumpX * 5 + 2] & 0xFFFF) - (waypoints[num3 * 5 + 2] & 0xFFFF);
            nextSegment &= 0xFFFF;
            if (nextSegment > 32768) {
                nextSegment -= 65536;
            } else if (nextSegment < -32768) {
                nextSegment += 65536;
            }
        }
        if (persistent && altLine != null) {
            activeLine = altLine;
            int num16 = -activeLine[bumpX * 5 + 2] >> 8;
            num5 = posX - (activeLine[bumpX * 5 + 0] << 4);
            num6 = posZ - (activeLine[bumpX * 5 + 1] << 4);
            // The sign is flipped because travel runs against the stored line direction.
            sideOffset = -(num5 * (-world.sin(num16) >> 4) - num6 * (-world.cos(num16) >> 4) >> 10);
        }
    }
}
