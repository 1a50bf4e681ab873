package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {

    public int[][] frameTable;
    public int[] backgroundIds;
    public int[] altBackgroundIds;
    public int[] portraitIds;
    public int[] cornerIcons;
    public int[] glowMeshIds;
    public int[] shadowMeshIds;
    public int[] iconMeshIds;
    public static boolean initialized2;
    public CompositingMode blendMode;
    public Mesh mesh;
    public int[] cameraTrackData;
    public Image[] images;
    public boolean running;
    public int screenWidth;
    public int screenHeight;
    public boolean exitRequested;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int[] checkpointTimes;
    public int animStep;
    public int finishTime;
    public int[] cameraPosition;
    public int[] cameraLook;
    public int elapsedTime2;
    public boolean bossTriggered;
    public Camera camera;
    public Transform cameraTransform2;
    public byte moveDirection;
    public int elapsedTime3;
    public int bgIndex;
    public int countdown;
    public int attackStep;
    public short[] bodyVertices;
    public short[] frameSetOne;
    public short[] frameSetTwo;
    public short[] armVertices;
    public short[] edgeIndices;
    public int groupCount;
    public int endIndex;
    public int groupOffset;
    public int camX;
    public int camY;
    public int camZ;
    public int animFrame2;
    public Vehicle player;
    public Vehicle player2;
    public int bonusCount2;
    public int controlMode2;
    public int baseFrame;
    public int headVertexCount;
    public int blinkStep;
    public int animFrame3;
    public int dirX;
    public int baseSpeed;
    public int bonusCount5;
    public int legChecksum;
    public int armChecksum;
    public int hitFlags;
    public int[] offsets;
    public int[] digitImages;
    public int textOffset;
    public Mesh[] meshes2;
    public Mesh[] diamondMeshes;
    public boolean needsReload;
    public int maxSpeed;
    public int turnRate;
    public int brakeDelay;
    public int boostTime;
    public int baseSpeed2;
    public float speedMultiplier;
    public Vehicle[] actors;
    public Vehicle[] decorations;
    public Vehicle[] bystanders;
    public Vehicle[] bullets;
    public Vehicle[] particles;
    public int lastInput;
    public int aiLimit;
    public int[] vehicleTypes;
    public int stageIndex;

    // Recycles traffic cars left behind and respawns them on a free route point ahead of the player.
    private void spawnRivals(int dt) {
        // Traffic is recycled only when the stage has traffic or is in open mode.
        if (player2.overlayModel != -1 || player2.simpleObjects) {
            for (int idx = 0; idx < 3; idx++) {
                Vehicle car = bystanders[idx];
                // A car is recycled once the player has covered more than 2000 distance and the
                // car is either inactive or has idled over 1000 ticks.
                if (actors[0].elapsedTime > 2000 && (car.variant > 1000 || car.dirtyFlag)) {
                    car.dirtyFlag = true;
                    car.elapsedTime = 0;
                    car.velX = 0;
                    car.velZ = 0;
                    boolean z;
                    if (player2.simpleObjects) {
                        // Bits 16-17 of the random value pick one of four routes. Routes 1 and 2
                        // are driven reversed and flipped.
                        switch (nextRandom() >> 16 & 3) {
                            case 0:
                                car.setCollisionData(bodyVertices, baseFrame, baseSpeed);
                                z = false;
                                car.reverseDirection = false;
                                break;
                            case 1:
                                car.setCollisionData(frameSetOne, headVertexCount, bonusCount5);
                                z = true;
                                car.reverseDirection = true;
                                break;
                            case 2:
                                car.setCollisionData(frameSetTwo, blinkStep, legChecksum);
                                z = true;
                                car.reverseDirection = true;
                                break;
                            default:
                                z = false;
                                car.setCollisionData(armVertices, animFrame3, armChecksum);
                                car.reverseDirection = false;
                                break;
                        }
                    } else {
                        car.setCollisionData(edgeIndices, dirX, hitFlags);
                        car.reverseDirection = false;
                        z = false;
                    }
                    car.wrongWay = z;
                    car.applyLevel(-1);
                    // Route points are stored five shorts apart, so slot * 5 is the first field of
                    // the chosen point; fields 0 and 1 are shifted left by 4 to get world X and Z.
                    int slot = Math.abs(nextRandom() >> 16) % car.waypointCount;
                    int slotOffset = slot * 5;
                    int dx = actors[0].posX - (car.waypoints[slotOffset + 0] << 4);
                    int dz = actors[0].posZ - (car.waypoints[slotOffset + 1] << 4);
                    int dist = Math.abs(dx) + Math.abs(dz);
                    // A respawn is tried only when the chosen point is more than 20000 and less
                    // than 51000 world units from the player, measured as |dx| + |dz|.
                    if (dist > 20000 && dist < 51000) {
                        int nx = -sinInterpolated(bonusCount2 >> 8);
                        int ny = -cosInterpolated(bonusCount2 >> 8);
                        int px = car.waypoints[slotOffset + 0] << 4;
                        int pz = car.waypoints[slotOffset + 1] << 4;
                        // The point must lie in front of the camera: its offset from camX/camY,
                        // dotted with the negated sine and cosine of bonusCount, has to be
                        // positive.
                        if ((px - camX) * nx + (pz - camY) * ny > 0) {
                            int k;
                            // Scans all ten shared vehicles. Any active one on a different route
                            // within 1000 units of the point blocks the spawn (1000 squared is
                            // 1000000). k reaches 10 only when nothing broke out of the loop.
                            for (k = 0; k < 10; k++) {
                                Vehicle other = bullets[k];
                                if (!other.dirtyFlag && other.entityId != car.entityId) {
                                    int ox = other.posX - px;
                                    int oz = other.posZ - pz;
                                    if (ox * ox + oz * oz < 1000000){
                                        break;
                                    }
                                }
                            }
                            if (k == 10) {
                                car.dirtyFlag = false;
                                car.frameIndex = 0;
                                car.fixedX = 0;
                                int gravity = car.maxSpeed;
                                int angle;
                                if (!car.wrongWay) {
                                    // Headings wrap at 24 bits (masked with 0xffffff below), so
                                    // 4194304 (0x400000) is a quarter of the range. Reversed cars
                                    // negate the route angle and subtract the same quarter.
                                    angle = (car.waypoints[slotOffset + 2] << 8) + 4194304;
                                } else {
                                    angle = (-car.waypoints[slotOffset + 2] << 8) - 4194304;
                                }
                                car.heading2 = (angle & 0xffffff);
                                car.posX = px;
                                car.posZ = pz;
                                car.fixedX = actors[0].fixedX;
                                car.bumpX = slot;
                                // The car is placed at the chosen slot and given velocity along
                                // its new heading at cruise speed before its first step.
                                car.beginMotion(slot);
                                car.variant = 0;
                                car.sceneryModel = 0;
                                car.timer = 0;
                                car.velX = (-sinInterpolated(car.heading2 >> 8) * gravity) >> 14;
                                car.velZ = (-cosInterpolated(car.heading2 >> 8) * gravity) >> 14;
                                car.scaleShift = 0;
                                car.sideImpact = 0;
                                car.crashed = false;
                                car.elapsedTime = 0;
                                car.currentMaxSpeed = car.maxSpeed;
                                car.stepPhysics(dt);
                                car.resourceId = 0;
                                car.count = 0;
                                // currentRoute must be captured before the open-mode setRoute
                                // below, because that call resets route to the main track while
                                // the car keeps driving on its chosen one.
                                car.altLine = car.waypoints;
                                if (player2.simpleObjects) {
                                    car.setCollisionData(bodyVertices, baseFrame, baseSpeed);
                                }
                            }
                        }
                    }
                } else {
                    if (car.variant <= 1000) {
                        int dx = actors[0].posX - car.posX;
                        int dz = actors[0].posZ - car.posZ;
                        // Keeps a live car that is still within 2000 units or not behind the
                        // player. Otherwise idleTicks is forced past 1000 so the next pass treats
                        // it as stale.
                        if (Math.abs(dx) + Math.abs(dz) <= 2000 || dx * -sinInterpolated(bonusCount2 >> 8) + dz * -cosInterpolated(bonusCount2 >> 8) <= 0) {
                            continue;
                        }
                        car.variant = 1001;
                    }
                    car.dirtyFlag = true;
                    car.elapsedTime = 0;
                    car.velX = 0;
                    car.velZ = 0;
                }
            }
        }
    }

    // Runs one step of stage loading per call; countdown selects the step and advances afterwards.
    private void loadStage(int dt) {
        // countdown 0 does no work but still advances. Once countdown reaches 15, nothing runs and
        // it stops advancing, so loading is finished.
        if (countdown >= 0 && countdown < 15) {
            switch (countdown) {
                case 1:
                    loadSprite(364, false);
                    for (int idx = 0; idx < 9; idx++) {
                        loadSprite(iconMeshIds[idx], false);
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        loadSprite(frameTable[bgIndex][idx], false);
                    }
                    loadSprite(portraitIds[bgIndex], false);
                    loadSprite(backgroundIds[bgIndex], false);
                    loadSprite(altBackgroundIds[bgIndex], false);
                    loadSprite(360, false);
                    loadSprite(356, false);
                    loadSprite(352, false);
                    loadSprite(348, false);
                    loadSprite(344, false);
                    loadSprite(340, false);
                    loadSprite(336, false);
                    loadSprite(332, false);
                    loadSprite(328, false);
                    loadSprite(324, false);
                    // These are the same ten ids loaded just above, in the same order, so every
                    // entry here must also be loaded in this step.
                    digitImages = new int[]{
                            360, 356, 352, 348, 344,
                            340, 336, 332, 328, 324
                    };
                    loadSprite(376, false);
                    loadSprite(372, false);
                    loadSprite(320, false);
                    loadSprite(316, false);
                    loadSprite(280, false);
                    loadSprite(276, false);
                    loadSprite(308, false);
                    loadSprite(304, false);
                    loadSprite(296, false);
                    loadSprite(292, false);
                    loadSprite(288, false);
                    loadSprite(284, false);
                    loadSprite(300, false);
                    loadSprite(420, false);
                    loadSprite(cornerIcons[bgIndex], false);
                    loadSprite(glowMeshIds[bgIndex], false);
                    loadSprite(shadowMeshIds[bgIndex], false);
                    loadSprite(272, false);
                    loadSprite(368, false);
                    loadSound(639);
                    break;
                case 2: {
                    // The collections before and after the scene load free memory that the load
                    // would otherwise have to share.
                    System.gc();
                    loadAndCheck(player2.objectsFile);
                    System.gc();
                    break;
                }
                case 3:
                    loadSprite(player2.resourceId, false);
                    loadBoneData(player2.shadowModel);
                    if (!player2.simpleObjects) {
                        loadSubmeshes(player2.sceneryModel);
                    }
                    System.gc();
                    break;
                case 4: {
                    for (int idx = 0; idx < 3; idx++) {
                        decorations[idx] = new Vehicle(this, false, false);
                        decorations[idx].initialize(-(idx + 1));
                        decorations[idx].setCollisionData(bodyVertices, baseFrame, baseSpeed);
                        decorations[idx].dirtyFlag = true;
                        decorations[idx].isDriven = true;
                        decorations[idx].extraModel = 112;
                        if (idx != 0) {
                            // Decorations 1 and 2 share the model object of decoration 0. Only
                            // index 0 loads model 6, so it must be handled first.
                            decorations[idx].leader = decorations[0].leader;
                        } else {
                            decorations[idx].leader.setCarModel(6, false, false);
                        }
                        decorations[idx].applyLevel(6);
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        bystanders[idx] = new Vehicle(this, false, false);
                        // Bystanders take ids -10 to -12 and decorations -1 to -3, keeping both
                        // apart from the actor ids 0 to 3.
                        bystanders[idx].initialize(-(idx + 10));
                        bystanders[idx].dirtyFlag = true;
                        bystanders[idx].persistent = true;
                        bystanders[idx].applyLevel(-1);
                        if (player2.overlayModel != -1 || player2.simpleObjects) {
                            int slot = Math.abs(nextRandom()) % 5;
                            bystanders[idx].leader.setAppearance(-1);
                            bystanders[idx].leader.lapSplits[1] = -1;
                            bystanders[idx].leader.setCarModel(slot, false, false);
                            bystanders[idx].leader.applyTexture();
                        }
                    }
                    // For example, trackIndex 3 gives baseSpeed2 400 and uses tier 1, since 3 / 2
                    // is 1.
                    baseSpeed2 = 100 + player2.levelType * 100;
                    int limit;
                    switch (player2.levelType / 2) {
                        case 0:
                            maxSpeed = 15;
                            turnRate = 4;
                            brakeDelay = 0;
                            boostTime = 60;
                            speedMultiplier = 1.0F;
                            limit = 5;
                            break;
                        case 1:
                            maxSpeed = 10;
                            turnRate = 8;
                            brakeDelay = 0;
                            boostTime = 40;
                            speedMultiplier = 1.2F;
                            limit = 8;
                            break;
                        case 2:
                            maxSpeed = 10;
                            turnRate = 8;
                            brakeDelay = 5;
                            boostTime = 30;
                            limit = 12;
                            speedMultiplier = 1.2F;
                            break;
                        default:
                            maxSpeed = 8;
                            turnRate = 15;
                            brakeDelay = 8;
                            boostTime = 30;
                            speedMultiplier = 1.4F;
                            limit = 17;
                            break;
                    }
                    aiLimit = limit;
                    // Mode 1 overrides the tier values after they are set: maxSpeed drops to 1 and
                    // the tier's turnRate is tripled.
                    if (player2.frameIndex == 1) {
                        maxSpeed = 1;
                        turnRate *= 3;
                        break;
                    }
                    break;
                }
                case 5:
                    // A flipped stage carries over player.velZ. Otherwise speed is 100 in mode 5
                    // and 0 in all other modes.
                    player2.currentMaxSpeed = !player2.reverseDirection ? player2.frameIndex != 5 ? 0 : 100 : player.velZ;
                    controlMode2 = !player2.simpleObjects ? 0 : 1;
                    applyModeParams();
                    break;
                case 6: {
                    loadTrack(player2.propModel);
                    loadCharacterMeshes(player2.bodyModel, player2.overlayModel);
                    if (!player2.simpleObjects) {
                        if (player2.reverseDirection && player2.handling == -1) {
                            switch (player2.levelType / 2) {
                                case 0:
                                    player2.currentMaxSpeed += 25;
                                    break;
                                case 1:
                                    player2.currentMaxSpeed += 35;
                                    break;
                                case 2:
                                    player2.currentMaxSpeed += 55;
                                    break;
                                case 3:
                                    player2.currentMaxSpeed += 75;
                                    break;
                            }
                        }
                    } else {
                        // Open mode skips two points at each end. groupOffset is the X span
                        // between point 2 and point baseFrame - 2.
                        groupCount = 2;
                        endIndex = baseFrame - groupCount;
                        int x0 = bodyVertices[groupCount * 5 + 0] << 4;
                        groupOffset = Math.abs((bodyVertices[endIndex * 5 + 0] << 4) - x0);
                        player2.currentMaxSpeed = 100;
                    }
                    // The clamp runs after both branches, so the open-mode speed of 100 and any
                    // tier bonus end up at most 85.
                    if (player2.currentMaxSpeed > 85) {
                        player2.currentMaxSpeed = 85;
                    }
                    // The start point is route point groupCount. Outside open mode groupCount is
                    // not set in this step, so its current value is used.
                    camX = bodyVertices[groupCount * 5 + 0] << 4;
                    camY = bodyVertices[groupCount * 5 + 1] << 4;
                    camZ = 0;
                    // With no offsets, only modes 6 and 1 keep the indicator mesh; every other
                    // mode clears it.
                    if (player2.specialModel == -1) {
                        if (player2.frameIndex == 6 || player2.frameIndex == 1) {
                            loadOverlayMesh("indicator.m3g");
                            break;
                        } else {
                            mesh = null;
                        }
                    } else {
                        loadVertexOffsets(player2.specialModel);
                        loadOverlayMesh("indicator.m3g");
                    }
                    break;
                }
                case 7:
                    for (int idx = 0; idx < 4; idx++) {
                        // Actors are created only once and then reused on later loads, so every
                        // field the race depends on is reset here.
                        if (actors[idx] == null) {
                            actors[idx] = new Vehicle(this, false, false);
                        }
                        actors[idx].initialize(idx);
                        actors[idx].setCollisionData(bodyVertices, baseFrame, baseSpeed);
                        actors[idx].updateTransform();
                        actors[idx].dirtyFlag = true;
                        actors[idx].applyLevel(0);
                    }
                    // Modes 3 and 16 start from offsets[0] and offsets[1] instead of the route
                    // start point.
                    if (player2.frameIndex == 3 || player2.frameIndex == 16) {
                        int x = offsets[0];
                        int z = offsets[1];
                        actors[0].debrisX = 2;
                        camX = x;
                        camY = z;
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        decorations[idx].setCollisionData(bodyVertices, baseFrame, baseSpeed);
                        decorations[idx].dirtyFlag = true;
                        decorations[idx].isDriven = true;
                        decorations[idx].extraModel = 112;
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        bystanders[idx].dirtyFlag = true;
                        bystanders[idx].persistent = true;
                        if ((player2.overlayModel != -1 || player2.simpleObjects) && bystanders[idx].leader.mesh == null) {
                            int slot = Math.abs(nextRandom()) % 5;
                            bystanders[idx].leader.setAppearance(-1);
                            bystanders[idx].leader.lapSplits[1] = -1;
                            bystanders[idx].leader.setCarModel(slot, false, false);
                            bystanders[idx].leader.applyTexture();
                        }
                    }
                    break;
                case 8:
                    // A failure in loadAssets is swallowed, so setup of the player vehicle below
                    // always runs.
                    try {
                        selectFrames();
                    } catch (Exception | Error e) {
                    }
                    actors[0].enabled = true;
                    actors[0].dirtyFlag = false;
                    actors[0].extraModel = 128;
                    // Only the low byte of the type is the model id.
                    actors[0].leader.setCarModel(vehicleTypes[0] & 255, true, true);
                    actors[0].leader.reverseDirection = true;
                    actors[0].applyLevel(vehicleTypes[0] & 255);
                    break;
                case 9:
                case 10:
                case 11: {
                    // Steps 9, 10 and 11 set up opponents 1, 2 and 3, one per call. Opponents
                    // beyond opponentCount are skipped.
                    int idx = countdown - 9 + 1;
                    if (idx < player2.stage + 1) {
                        actors[idx].enabled = false;
                        actors[idx].dirtyFlag = false;
                        if (vehicleTypes[idx] == -1) {
                            // Random type ranges are 0-1, 0-2, 1-2 and 2-3 for stages 0 to 3.
                            // Other stages leave the entry at -1.
                            switch (stageIndex) {
                                case 0:
                                    vehicleTypes[idx] = Math.abs(nextRandom()) % 2;
                                    break;
                                case 1:
                                    vehicleTypes[idx] = Math.abs(nextRandom()) % 3;
                                    break;
                                case 2:
                                    vehicleTypes[idx] = Math.abs(nextRandom()) % 2 + 1;
                                    break;
                                case 3:
                                    vehicleTypes[idx] = Math.abs(nextRandom()) % 2 + 2;
                                    break;
                            }
                        }
                        // Type values above 255 carry an override in their upper bits. The low
                        // byte is the model id passed to loadModel.
                        actors[idx].leader.setAppearance(vehicleTypes[idx] > 255 ? vehicleTypes[idx] : -1);
                        actors[idx].leader.setCarModel(vehicleTypes[idx] & 255, false, true);
                        actors[idx].leader.reverseDirection = false;
                        actors[idx].applyLevel(vehicleTypes[0] & 255);
                    }
                    break;
                }
                case 12: {
                    for (int idx = 0; idx < 4; idx++) {
                        actors[idx].posX = camX;
                        actors[idx].posZ = camY;
                        actors[idx].segmentIndex = 0;
                        actors[idx].updateTransform();
                    }
                    int nx = -sinInterpolated(actors[0].heading2 >> 8);
                    boolean leftSide = false;
                    int ny = -cosInterpolated(actors[0].heading2 >> 8);
                    int angle2 = actors[0].heading2 + 4194304;
                    int nx2 = -sinInterpolated(angle2 >> 8);
                    int ny2 = -cosInterpolated(angle2 >> 8);
                    for (int idx = 0; idx < 4; idx++) {
                        // Grid slots sit 1, 1001, 2001 and 3001 units along the negated heading
                        // direction. Each is pushed 400 units sideways along the perpendicular
                        // heading, alternating -400, +400, -400, +400.
                        int dist = 1 + idx * 1000;
                        actors[idx].posX = camX + ((dist * nx) >> 14);
                        actors[idx].posZ = camY + ((ny * dist) >> 14);
                        int side = !leftSide ? -400 : 400;
                        actors[idx].posX += (nx2 * side) >> 14;
                        actors[idx].posZ += (ny2 * side) >> 14;
                        if (leftSide) {
                            leftSide = false;
                        } else {
                            leftSide = true;
                        }
                        actors[idx].updateTransform();
                    }
                    if (player2.frameIndex == 3 || player2.frameIndex == 16) {
                        int x = offsets[0];
                        int z = offsets[1];
                        // Heading for modes 3 and 16 comes from the vector from offsets[0..1] to
                        // offsets[3..4], negated and shifted into the upper bits before
                        // setCollisionData, then masked to 24 bits.
                        int dxv = -(offsets[3] - x) << 16;
                        int dzv = -(offsets[4] - z) << 16;
                        camX = x;
                        camY = z;
                        actors[0].heading2 = computeAngle(dxv, dzv) & 16777215;
                    }
                    int x0 = (actors[0].waypoints[0] << 4);
                    // Average X spacing per route point plus groupOffset. For example, an X span
                    // of 16000 over 8 points gives 2000 + groupOffset. pointCount must be non-zero
                    // here.
                    textOffset = (Math.abs((actors[0].waypoints[(actors[0].waypointCount - 1) * 5 + 0] << 4) - x0) / actors[0].waypointCount) + groupOffset;
                    animFrame2 = actors[0].heading2;
                    // bonusCount is the facing that spawnRivals uses for its ahead/behind tests,
                    // so it starts equal to the player's heading.
                    bonusCount2 = animFrame2;
                    break;
                }
                case 13:
                    if (player2.animState < 0) {
                        // Default AI level follows trackIndex: below 2 gives 1, below 6 gives 2,
                        // anything higher gives 3. A level already set to 0 or above is kept.
                        player2.animState = player2.levelType < 2 ? 1 : player2.levelType < 6 ? 2 : 3;
                    }
                    bullets = new Vehicle[10];
                    particles = new Vehicle[10];
                    for (int idx = 0; idx < 4; idx++) {
                        bullets[idx] = actors[idx];
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        // bullets and particles hold the same ten vehicles in the same layout: 0-3
                        // actors, 4-6 decorations, 7-9 bystanders. spawnRivals relies on this
                        // count of 10.
                        bullets[idx + 4] = decorations[idx];
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        bullets[idx + 4 + 3] = bystanders[idx];
                    }
                    for (int idx = 0; idx < 4; idx++) {
                        particles[idx] = actors[idx];
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        particles[idx + 4] = decorations[idx];
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        particles[idx + 4 + 3] = bystanders[idx];
                    }
                    // Two settling passes run with velocities zeroed, so only the player's
                    // collision against each opponent moves anyone. This pushes overlapping grid
                    // slots apart before the start.
                    for (int idx = 0; idx < 2; idx++) {
                        for (int j = 0; j < 4; j++) {
                            actors[j].step(dt, 1310);
                        }
                        for (int j = 0; j < 4; j++) {
                            actors[j].velX = 0;
                            actors[j].velZ = 0;
                            actors[j].scaleShift = 0;
                        }
                        for (int j = 1; j < 4; j++) {
                            actors[0].checkCollision(actors[j], dt, 1310);
                        }
                        for (int j = 0; j < 4; j++) {
                            actors[j].updatePhysics(dt, 1310);
                        }
                    }
                    // Bystanders stay hidden after setup. spawnRivals brings them in during play.
                    for (int idx = 0; idx < 3; idx++) {
                        bystanders[idx].dirtyFlag = true;
                    }
                    followPlayerCamera(100);
                    updateCamera();
                    break;
                case 14:
                    // Quick start clears timing and the boss flag and forces the player's vehicle
                    // type to 1026, which is model 2 with an override.
                    if (player2.dirtyFlag) {
                        bossTriggered = false;
                        player2.animState = 0;
                        elapsedTime2 = 0;
                        player2.wrongWay = false;
                        vehicleTypes[0] = 1026;
                        updateItem(0, vehicleTypes[0]);
                        lastInput = -1;
                    }
                    if (player2.timer != 2) {
                        if (!player2.simpleObjects) {
                            if (player2.frameIndex != 7) {
                                if (player2.frameIndex != 5) {
                                    if (player2.frameIndex != 16) {
                                        // The viewport is chosen by opponent count: 24, 25 or 26
                                        // for one to three rivals.
                                        switch (player2.stage) {
                                            case 1:
                                                setViewport(24, 1);
                                                break;
                                            case 2:
                                                setViewport(25, 1);
                                                break;
                                            case 3:
                                                setViewport(26, 1);
                                                break;
                                        }
                                        placeOnTrack(0);
                                    } else {
                                        setCamera(0, 0, 0, 0, 0, 0x400000);
                                        setViewport(21, 1);
                                        placeOnTrack(0);
                                    }
                                } else {
                                    setCamera(0, 0, 0, 0, 0, 0x400000);
                                    updateItem(1, 6);
                                    updateItem(2, 6);
                                    setViewport(22, 1);
                                    placeOnTrack(0);
                                }
                            } else {
                                setCamera(0, 0, 0, 0, 0, 0x400000);
                                setViewport(21, 1);
                                placeOnTrack(0);
                            }
                        } else if (player2.frameIndex == 6) {
                            updateItem(0, 6);
                            updateItem(1, 2562);
                            setViewport(27, 1);
                            setCamera(0, 0, 0, 0, 0, 0x400000);
                        } else {
                            setCamera(0, 0, 0, 0, 0, 0x400000);
                            setViewport(15, 1);
                        }
                    } else {
                        updateState();
                    }
                    needsReload = false;
                    meshes2 = null;
                    if (!player2.simpleObjects) {
                        String minimap;
                        // Tracks come in pairs, so trackIndex / 2 picks the minimap. Open mode
                        // loads no minimap, leaving meshes2 null.
                        switch (player2.levelType / 2) {
                            case 0:
                                minimap = "la_minimap.m3g";
                                break;
                            case 1:
                                minimap = "sf_minimap.m3g";
                                break;
                            case 2:
                                minimap = "br_minimap.m3g";
                                break;
                            default:
                                minimap = "m_minimap.m3g";
                                break;
                        }
                        meshes2 = loadMeshes(minimap, 1);
                        diamondMeshes = loadMeshes("diamonds.m3g", 1);
                    }
                    break;
            }
            countdown++;
        }
    }
};
