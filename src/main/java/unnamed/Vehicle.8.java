package unnamed;
import javax.microedition.media.PlayerListener;

/**
 * Per-actor motion and waypoint-following state. A call with i advances speed, heading and
 * waypoint progress by that many time units.
 */
public final class Vehicle implements PlayerListener {
    public static String statusText = "";
    private int lateralError;
    private int forwardX;
    private int forwardZ;
    private int heading;
    private int headingDelta;
    private int sideOffset;
    private int alongTrack;
    private int landingTimer;
    private int flags;
    private boolean boosting;
    private int gravityAccum;
    private int animFrame;
    private int baseStrength;
    private int bounceTimer;
    public short[] waypoints;
    public int drawColor;
    public int waypointCount;
    public int waypointIndex;
    public int lapCount;
    public int boundsMaxX;
    public int activeSlot;
    public int boundsMaxY;
    public int gravityLimit;
    public int maxSpeed;
    public int accelRate;
    public int delay;
    public short[] activeLine;
    public int forwardSpeed;
    public boolean isDriven;
    public short[] altLine;
    public GameCanvas world;
    public boolean visible;
    public int frameTicks;
    public boolean active;
    public int altitude;
    public int altitude2;
    public int carCount;
    public boolean crashed;
    public boolean finished;
    public int elapsedTime;
    public boolean boosted;
    public int heading2;
    public int posX;
    public int posZ;
    public int velZ;
    public int colorAlpha;
    public int lateralVel;
    public int cooldown2;
    public int boostCount;
    public boolean airborne2;
    public int checkpointTimer;
    public int distanceTraveled;
    public int animState;
    public int appearanceType;
    public int forwardVel;
    public int maxDistance;
    public int velX;
    public int scaleShift;
    public int colorHue;

    private void updateLateralPhysics(int i) {
        int num;
        int num2;
        int num3;
        boosting = false;
        crashed = false;
        if ((world.status & 2) == 2 || (world.status & 0x1000000) == 0x1000000) {
            altitude = -1024;
            boosting = true;
        } else if ((world.status & 0x200000) != 0 || (world.status & 0x100) != 0) {
            if (world.elapsedTime3 > 5000 && boostCount > 0) {
                if (frameTicks <= 0) {
                    frameTicks = 3000;
                    world.hitCount = 3000;
                    boostCount--;
                }
            }
        } else if (world.controlMode == 1) {
            altitude = 500000000;
        }
        if (frameTicks > 0) {
            frameTicks -= i;
            if (frameTicks < 0) {
                frameTicks = 0;
            }
        }
        if (altitude <= 0 && frameTicks <= 0) {
            if (boosting && forwardSpeed < 64) {
                num = ((15000 + forwardSpeed) * world.interpolateCosine(-i >> 1) >> 16) - 15000;
                // Speed changes are applied along (animState, appearanceType), scaled down by
                // 16384.
                velX += (animState * (num - forwardSpeed)) >> 14;
                velZ += (appearanceType * (num - forwardSpeed)) >> 14;
                boosting = false;
                crashed = true;
            } else if (forwardSpeed > 0) {
                // Braking scales with -altitude and elapsed time, and is capped at the current
                // speed so it cannot reverse direction. For example, i 20 and altitude -1024 give
                // 80.
                int num3_2 = i * 4 * -altitude >> 10;
                if (num3_2 > forwardSpeed) {
                    num3_2 = forwardSpeed;
                }
                velX -= num3_2 * animState >> 14;
                velZ -= num3_2 * appearanceType >> 14;
            } else if (forwardSpeed < 0) {
                int num3_3 = i * 4 * -altitude >> 10;
                if (num3_3 > -forwardSpeed) {
                    num3_3 = -forwardSpeed;
                }
                velX += num3_3 * animState >> 14;
                velZ += num3_3 * appearanceType >> 14;
            }
        } else {
            if (forwardSpeed > -16) {
                num2 = forwardSpeed;
                if (frameTicks > 0) {
                    // gravityLimit is raised by 3000 only for this one calculation while
                    // frameTicks runs, then restored on the next line.
                    gravityLimit += 3000;
                    num2 = ((num2 - gravityLimit) * world.interpolateCosine(-i * (maxSpeed + 300) >> 8) >> 16) + gravityLimit;
                    gravityLimit -= 3000;
                } else
                    num2 = ((num2 - gravityLimit) * world.interpolateCosine(-i * maxSpeed >> 8) >> 16) + gravityLimit;
                velX += (animState * (num2 - forwardSpeed)) >> 14;
                velZ += (appearanceType * (num2 - forwardSpeed)) >> 14;
            } else if ((num3 = i * 4) > -forwardSpeed) {
                num3 = -forwardSpeed;
                velX += (animState * num3) >> 14;
                velZ += (appearanceType * num3) >> 14;
            } else {
                velX += (animState * num3) >> 14;
                velZ += (appearanceType * num3) >> 14;
            }
        }
        // The velocity component along (landingTimer, carCount) is removed at accelRate /
        // bounceTimer per time unit, capped so it stops at zero instead of overshooting.
        // bounceTimer must be nonzero.
        num2 = (velX * landingTimer + velZ * carCount) >> 14;
        if (num2 > 0) {
            num3 = i * accelRate / bounceTimer;
            if (num3 > num2)
                num3 = num2;
            velX -= num3 * landingTimer >> 14;
            velZ -= num3 * carCount >> 14;
        } else {
            num3 = i * accelRate / bounceTimer;
            if (num3 > -num2) {
                num3 = -num2;
            }
            velX += (num3 * landingTimer) >> 14;
            velZ += (num3 * carCount) >> 14;
        }
    }

    private void updateCentering(int i) {
        int num2;
        int num4;
        int num3;
        cooldown2 -= i;
        // cooldown2 is floored at -4000. At the floor it restarts at 1500 (3000 when driven) if
        // maxDistance is under gravityLimit / 32.
        if (cooldown2 < -4000) {
            cooldown2 = -4000;
            if (maxDistance < gravityLimit >> 5) {
                cooldown2 = 1500;
                if (isDriven) {
                    cooldown2 += 1500;
                }
            }
        }
        if (cooldown2 > 0 && (!isDriven && !boosted || boundsMaxX > 2)) {
            num3 = ((15000 + forwardSpeed) * world.interpolateCosine(-i >> 1) >> 16) - 15000;
            velX += (animState * (num3 - forwardSpeed)) >> 14;
            velZ += (appearanceType * (num3 - forwardSpeed)) >> 14;
        } else if (forwardSpeed > -64) {
            num4 = gravityLimit;
            if (!boosted) {
                num2 = 0;
                if (boundsMaxX > 0) {
                    if (boundsMaxX >= world.maxSpeed) {
                        num2 = world.turnRate << 8;
                    }
                } else if (boundsMaxX < 0) {
                    // Here boundsMaxX is between -brakeDelay and 0, so the divisor stays positive.
                    num2 = (boundsMaxX <= -world.brakeDelay) ? (-world.boostTime << 8) : ((-world.boostTime << 8) / (world.brakeDelay + boundsMaxX));
                }
                if (world.player2.mode == 2) {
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
                    num4 -= (activeSlot - 1) * (gravityLimit >> 3);
                }
            }
            // Speed times the bend size decides the boosting state. A bend of 8192 (an eighth of a
            // turn) gives 32 after the shift, so speeds above 9600 trigger it.
            if (boosting || ((forwardSpeed * (Math.abs(headingDelta) >> 8)) > 307200)) {
                boosting = true;
                gravityAccum = 1000;
            } else {
                if (forwardSpeed >= num4 && gravityAccum <= 0) {
                    if (forwardSpeed <= num4) {
                        return;
                    }
                    // above the target speed: decay faster
                    num3 = -(i * maxSpeed) / 24;
                } else {
                    // Each branch moves speed toward num4 with target + (speed - target) * f >>
                    // 16. The divisor 24 here makes a far larger step than the shift of 8.
                    num3 = -(i * maxSpeed) >> 8;
                }
                num2 = ((forwardSpeed - num4) * world.interpolateCosine(num3) >> 16) + num4;
                velX += (animState * (num2 - forwardSpeed)) >> 14;
                velZ += (appearanceType * (num2 - forwardSpeed)) >> 14;
            }
        } else {
            boosting = true;
        }
    }

    private void updateHeadingAndTarget(int i) {
        int num;
        int num2;
        int num3;
        int num4;
        if (world.player2.mode == 2) {
            if (active) {
                // record the driven path as waypoints
                int num5 = 268435455;
                if (waypointIndex > 0) {
                    int num6 = waypoints[(waypointIndex - 1) * 5 + 0] - (posX >> 4);
                    int num7 = waypoints[(waypointIndex - 1) * 5 + 1] - (posZ >> 4);
                    num5 = num6 * num6 + num7 * num7;
                }
                // Points are spaced at least 100 units apart in posX >> 4 units, because 10000 is
                // that distance squared.
                if (num5 >= 10000) {
                    waypoints[waypointIndex * 5 + 0] = (short) (posX >> 4);
                    waypoints[waypointIndex * 5 + 1] = (short) (posZ >> 4);
                    // Headings are 16-bit with 65536 as a full turn. The stored value is heading2
                    // shifted down by 8, less a quarter turn of 16384, masked to 16 bits.
                    waypoints[waypointIndex * 5 + 2] = (short) (((heading2 >> 8) - 16384) & 0xFFFF);
                    if (waypointIndex > 0) {
                        // Once a newer point exists, the previous point's heading is replaced by
                        // the direction from it to the new point.
                        waypoints[(waypointIndex - 1) * 5 + 2] = (short) ((((GameCanvas.computeAngle2B(waypoints[waypointIndex * 5 + 0] - waypoints[(waypointIndex - 1) * 5 + 0], waypoints[waypointIndex * 5 + 1] - waypoints[(waypointIndex - 1) * 5 + 1]) & 0xFFFFFF) >> 8) - 16384) & 0xFFFF);
                    }
                    waypointIndex = (waypointIndex + 1) % waypointCount;
                }
                // Slots from the write index up to two short of actors[1]'s index are filled with
                // the current pose. When that index is behind, the fill wraps past the end of the
                // ring back to the start.
                if (world.actors[1].waypointIndex < waypointIndex) {
                    for (int j = waypointIndex; j < waypointCount; j++) {
                        waypoints[j * 5 + 0] = (short) (posX >> 4);
                        waypoints[j * 5 + 1] = (short) (posZ >> 4);
                        waypoints[j * 5 + 2] = (short) (((heading2 >> 8) - 16384) & 0xFFFF);
                    }
                    for (int k = 0; k < world.actors[1].waypointIndex - 2; k++) {
                        waypoints[k * 5 + 0] = (short) (posX >> 4);
                        waypoints[k * 5 + 1] = (short) (posZ >> 4);
                        waypoints[k * 5 + 2] = (short) (((heading2 >> 8) - 16384) & 0xFFFF);
                    }
                    return;
                }
                for (int j = waypointIndex; j < world.actors[1].waypointIndex - 2; j++) {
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
            if (num3 > 1000000 && colorHue > 3000 && elapsedTime < 3000) {
                int k = (1 + waypointIndex) % waypointCount;
                colorHue = 0;
                waypointIndex = k;
                delay = lateralVel = checkpointTimer = (forwardVel = (distanceTraveled = 0));
                posX = waypoints[waypointIndex * 5 + 0] << 4;
                posZ = waypoints[waypointIndex * 5 + 1] << 4;
                scaleShift = (elapsedTime = 0);
                velX = (velZ = 0);
                beginMotion(waypointIndex);
            }
            // When far from actors[0], it steps through points within about 224 units (50000
            // squared). When near, it trails one index behind actors[0].
            if (num3 > 500000) {
                num2 = waypoints[waypointIndex * 5 + 0] - (posX >> 4);
                num = waypoints[waypointIndex * 5 + 1] - (posZ >> 4);
                if (num2 * num2 + num * num < 50000) {
                    waypointIndex = (1 + waypointIndex) % waypointCount;
                }
            } else if (world.actors[0].waypointIndex > 0) {
                waypointIndex = world.actors[0].waypointIndex - 1;
            }
            num4 = GameCanvas.computeAngle2B(-num2 << 20, -num << 20) & 0xFFFFFF;
            num4 >>= 8;
        } else {
            if (airborne2) {
                trackPreviousWaypoint();
            } else {
                advanceWaypointForward(i);
            }
            num4 = heading + 16384;
        }
        heading = num4;
    }

    private void updateWaypointOffset() {
        int num2;
        if (boosted && !world.player2.airborne) {
            num2 = waypoints[waypointIndex * 5 + 4];
            // Negative entries store an index as -n-1, so -1 gives 0 and -5 gives 4.
            if (num2 < 0) {
                num2 = -num2 - 1;
            }
            boundsMaxY = num2 - world.actors[0].waypointIndex;
            int angle3 = -world.bodyVertices[num2 * 5 + 2] >> 8;
            int num3 = posX - (world.bodyVertices[num2 * 5 + 0] << 4);
            int num4 = posZ - (world.bodyVertices[num2 * 5 + 1] << 4);
            // This is the signed sideways distance from the reference point, the cross product
            // with the track direction. Each factor is pre-shifted by 4 so the product fits in an
            // int before the final shift of 10.
            lateralError = num3 * (-world.lookupSine(angle3) >> 4) - num4 * (-world.lookupSineOffset(angle3) >> 4) >> 10;
            drawColor = 0;
        } else {
            boundsMaxY = waypointIndex - world.actors[0].waypointIndex;
        }
        // wrap the offset into half a lap in either direction
        if (boundsMaxY > waypointCount >> 1) {
            boundsMaxY -= waypointCount;
        } else if (boundsMaxY < -waypointCount >> 1) {
            boundsMaxY += waypointCount;
        }
    }

    private void selectRacingLine(int i) {
        int num3;
        int num;
        int num2;
        int num4;
        if (!boosted) {
            if (waypoints == world.bodyVertices) {
                num2 = 300;
                activeLine = world.frameSetOne;
                num3 = -activeLine[waypointIndex * 5 + 2] >> 8;
                num4 = posX - (activeLine[waypointIndex * 5 + 0] << 4);
                num = posZ - (activeLine[waypointIndex * 5 + 1] << 4);
                int distance = num4 * (-world.lookupSine(num3) >> 4) - num * (-world.lookupSineOffset(num3) >> 4) >> 10;
                animFrame += i;
                // This is hysteresis between the two lines. The switch margin starts at 300, then
                // falls to 100 after 2000 and to 0 after 4000 while the two offsets stay within
                // 100 of each other.
                if (Math.abs(sideOffset - distance) < 100) {
                    if (animFrame > 2000) {
                        num2 = 100;
                    }
                    if (animFrame > 4000) {
                        num2 = 0;
                    }
                }
                if (visible) {
                    if (Math.abs(sideOffset) < Math.abs(distance) - num2) {
                        visible = false;
                        activeLine = world.bodyVertices;
                        animFrame = 0;
                    } else {
                        activeLine = world.frameSetOne;
                        sideOffset = distance;
                    }
                } else if (Math.abs(distance) < Math.abs(sideOffset) - num2) {
                    visible = true;
                    activeLine = world.frameSetOne;
                    animFrame = 0;
                    sideOffset = distance;
                } else {
                    activeLine = world.bodyVertices;
                }
            } else {
                activeLine = waypoints;
            }
        } else if (altLine != null) {
            activeLine = altLine;
            num3 = -activeLine[waypointIndex * 5 + 2] >> 8;
            num4 = posX - (activeLine[waypointIndex * 5 + 0] << 4);
            num = posZ - (activeLine[waypointIndex * 5 + 1] << 4);
            sideOffset = num4 * (-world.lookupSine(num3) >> 4) - num * (-world.lookupSineOffset(num3) >> 4) >> 10;
        }
    }

    private void advanceWaypointForward(int i) {
        int num4 = 0;
        int num;
        int num2;
        int num3;
        while (true) {
            num = waypointIndex + 1;
            if (num >= waypointCount) {
                num = 0;
            }
            num2 = posX - (waypoints[num * 5 + 0] << 4);
            num3 = posZ - (waypoints[num * 5 + 1] << 4);
            heading = waypoints[waypointIndex * 5 + 2] & 0xFFFF;
            forwardZ = -world.lookupSine(-heading >> 8) >> 4;
            forwardX = -world.lookupSineOffset(-heading >> 8) >> 4;
            alongTrack = num2 * forwardX + num3 * forwardZ;
            // The num4 check allows at most one waypoint advance per call, even when the actor is
            // past several.
            if (alongTrack < 0 || num4 > 0) {
                break;
            }
            waypointIndex = num;
            num4++;
            // A lap is counted only when the index wraps to 0, and only for an actor that is not
            // driven or boosted.
            if (num == 0 && world.controlMode == 1 && !isDriven && !boosted && !world.player2.airborne) {
                if (world.player2.mode == 7 && lapCount > -1 && active && world.attackStep < world.player2.countdown) {
                    world.player2.countdown = world.attackStep;
                }
                lapCount++;
                world.attackStep = 0;
            }
        }
        // The cross product with the forward vector gives the signed sideways offset, shifted by
        // 10 like the other products.
        sideOffset = (lateralError = (num2 * forwardZ - num3 * forwardX) >> 10);
        if (world.player2.mode != 2) {
            selectRacingLine(i);
        }
        int num6 = posX - (waypoints[waypointIndex * 5 + 0] << 4);
        int num7 = posZ - (waypoints[waypointIndex * 5 + 1] << 4);
        int num8 = (num6 * forwardX + num7 * forwardZ);
        int num9 = (-alongTrack + num8) >> 10;
        if (num9 != 0) {
            // drawColor is the progress from waypointIndex toward the next point on a 0 to 16384
            // scale; a point halfway along gives 8192, and the heading blends at 452 and 533 read
            // this scale with a shift of 14.
            drawColor = (num8 << 4) / num9;
        } else {
            drawColor = 0;
        }
        if (active) {
            setAngle(waypointIndex, true);
        } else {
            if (activeLine == null) {
                return;
            }
            int num10 = forwardSpeed * 200 >> 8;
            int num11 = forwardSpeed >> 12;
            int num12 = num10 - (num11 << 12);
            // A negative speed clamps the look-ahead to zero waypoints. Otherwise forwardSpeed >>
            // 12 whole waypoints are skipped ahead.
            if (num11 < 0) {
                num11 = 0;
                num12 = 0;
            }
            int num13 = waypointIndex + num11;
            int num14 = waypointIndex + 1 + num11;
            if (num13 >= waypointCount) {
                num13 -= waypointCount;
            }
            if (num14 >= waypointCount) {
                num14 -= waypointCount;
            }
            heading = activeLine[num13 * 5 + 2] & 0xFFFF;
            int num15 = activeLine[num14 * 5 + 2] & 0xFFFF;
            // Unwraps the next heading to within half a turn of the current one, so the blend
            // takes the short way round.
            if ((num15 - heading) > 32768) {
                num15 -= 65536;
            }
            if ((num15 - heading) < -32768) {
                num15 += 65536;
            }
            int num16 = num12 * (-alongTrack + num8) >> 12;
            int num17 = (-alongTrack + num8) >> 10;
            int num19;
            if (num17 != 0) {
                num19 = (num8 + num16 << 4) / num17;
            } else {
                num19 = 0;
            }
            heading += (num15 - heading) * num19 >> 14;
            // headingDelta is the signed heading change five waypoints past the next one, wrapped
            // to ±32768. updateCentering uses it as a cornering test.
            int num18 = num + 5;
            if (num18 >= waypointCount) {
                num18 -= waypointCount;
            }
            headingDelta = (activeLine[waypointIndex * 5 + 2] & 0xFFFF) - (activeLine[num18 * 5 + 2] & 0xFFFF);
            headingDelta &= 0xFFFF;
            if (headingDelta > 32768) {
                headingDelta -= 65536;
            } else if (headingDelta < -32768) {
                headingDelta += 65536;
            }
        }
        if (!boosted) {
            activeLine = null;
        }
    }

    private void trackPreviousWaypoint() {
        int num = 0;
        int num2;
        int num3;
        int num4;
        while (true) {
            num2 = waypointIndex - 1;
            // With player2 airborne and no laps counted, it stops at the start instead of wrapping
            // to the last waypoint.
            if (num2 <= 0) {
                if (world.player2.airborne && lapCount <= 0) {
                    return;
                }
                num2 = waypointCount - 1;
            }
            num3 = posX - (waypoints[num2 * 5 + 0] << 4);
            num4 = posZ - (waypoints[num2 * 5 + 1] << 4);
            heading = (waypoints[num2 * 5 + 2] + 32768) & 0xFFFF;
            forwardZ = -world.lookupSine(-heading >> 8) >> 4;
            forwardX = -world.lookupSineOffset(-heading >> 8) >> 4;
            alongTrack = (num3 * forwardX + num4 * forwardZ);
            // This walks backward at most one waypoint per call and measures along the reversed
            // heading.
            if (alongTrack < 0 || num > 0) {
                break;
            }
            num++;
            waypointIndex = num2;
            if (num2 != waypointCount - 1 || world.player2.airborne) {
                continue;
            }
            // Stepping back across the wrap undoes a lap, unless player2 is airborne.
            lapCount--;
        }
        sideOffset = (lateralError = (num3 * forwardZ - num4 * forwardX) >> 10);
        int num5 = posX - (waypoints[waypointIndex * 5 + 0] << 4);
        int num6 = posZ - (waypoints[waypointIndex * 5 + 1] << 4);
        int num7 = (num5 * forwardX + num6 * forwardZ);
        drawColor = (num7 << 4) / ((-alongTrack + num7) >> 10);
        if (active) {
            setAngle(num2, false);
        } else {
            int num8 = forwardSpeed * 200 >> 8;
            int num9 = forwardSpeed >> 12;
            int num10 = num8 - (num9 << 12);
            if (num9 < 0) {
                num9 = 0;
                num10 = 0;
            }
            int num11 = waypointIndex - 1 - num9;
            int num12 = waypointIndex - 2 - num9;
            if (num11 < 0) {
                num11 += waypointCount;
            }
            if (num12 < 0) {
                num12 += waypointCount;
            }
            heading = (waypoints[num11 * 5 + 2] + 32768) & 0xFFFF;
            int num13 = (waypoints[num12 * 5 + 2] + 32768) & 0xFFFF;
            if ((num13 - heading) > 32768) {
                num13 -= 65536;
            }
            if ((num13 - heading) < -32768) {
                num13 += 65536;
            }
            int num14 = num10 * (-alongTrack + num7) >> 12;
            int num15 = (num7 + num14 << 4) / ((-alongTrack + num7) >> 10);
            num3 = (num2 - 5);
            heading += (num13 - heading) * num15 >> 14;
            if (num3 < 0) {
                num3 += waypointCount;
            }
            headingDelta = (waypoints[waypointIndex * 5 + 2] & 0xFFFF) - (waypoints[num3 * 5 + 2] & 0xFFFF);
            headingDelta &= 0xFFFF;
            if (headingDelta > 32768) {
                headingDelta -= 65536;
            } else if (headingDelta < -32768) {
                headingDelta += 65536;
            }
        }
        if (boosted && altLine != null) {
            activeLine = altLine;
            int num16 = -activeLine[waypointIndex * 5 + 2] >> 8;
            num5 = posX - (activeLine[waypointIndex * 5 + 0] << 4);
            num6 = posZ - (activeLine[waypointIndex * 5 + 1] << 4);
            // The sign is flipped because travel runs against the stored line direction.
            sideOffset = -(num5 * (-world.lookupSine(num16) >> 4) - num6 * (-world.lookupSineOffset(num16) >> 4) >> 10);
        }
    }
}
