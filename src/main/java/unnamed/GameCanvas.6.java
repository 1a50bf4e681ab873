package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

/**
 * Canvas that drives the game on its own thread; key and visibility callbacks are synchronized on
 * the canvas, so they never overlap one another.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static int variant;
    public CompositingMode blendMode;
    public Thread gameThread;
    public int flags;
    public boolean gameStarted;
    public boolean canEnterCode;
    public Transform worldTransform;
    public PolygonMode fillPolygonMode;
    public PolygonMode polygonMode;
    public CompositingMode alphaBlend;
    public CompositingMode addBlend;
    public CompositingMode blendReplace;
    public CompositingMode altBlendMode;
    public CompositingMode compositeE;
    public CompositingMode alphaWriteMode;
    public int[] cameraTrackData;
    public Image[] images;
    public byte[][] tileData;
    public long startTime3;
    public boolean running;
    public int screenWidth;
    public int screenHeight;
    public boolean loaded;
    public boolean exitRequested;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public boolean confirmed2;
    public boolean finished3;
    public boolean active2;
    public int[] checkpointTimes;
    public int animStep;
    public int finishTime;
    public int[] cameraPosition;
    public int inputState;
    public int delayCounter;
    public int phase;
    public int scrollOffset;
    public boolean bossTriggered;
    public int cameraX;
    public Background backgroundA;
    public Background background;
    public Graphics3D graphics3D;
    public float aspectRatio;
    public float altAspectRatio;
    public Camera camera;
    public Transform cameraTransform2;
    public Transform viewTransform;
    public Transform spareTransform;
    public float[] angleTable;
    public float[] angleSteps;
    public int controlMode;
    public byte moveDirection;
    public short cursorItem;
    public short[] bodyVertices;
    public short[] frameSetOne;
    public short[] frameSetTwo;
    public short[] armVertices;
    public short[] edgeIndices;
    public float cameraDistance;
    public Vehicle player2;
    public int bonusCount2;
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
    public int edgeCount;
    public int[] edgePairs;
    public int tickCount;
    public int[] offsets;
    public boolean busy;
    public Vehicle[] actors;
    public boolean[] visibleFlags;
    public int pointCount;
    public int[] rangeTable;
    public short[] pointPositions;
    public short[] edgeFrom;
    public short[] edgeTo;
    public int edgeCount2;
    public short[] boneIds;
    public int[] boneWeights;
    public Vehicle settingsScreen;
    public Vehicle[] soundItemsB;
    public Vehicle pauseScreen;
    public Vehicle[] settingsItems;
    public Vehicle menuScene;
    public Vehicle[] controlItems;
    public Vehicle controlItem;
    public Vehicle[] buttons;
    public Vehicle mainScene;
    public Vehicle[] hudSubItems;
    public Vehicle hudSubItem;
    public Vehicle[] mapItems;
    public Vehicle mapItem;
    public Vehicle[] inventoryItems;
    public Vehicle inventoryItem;
    public Vehicle[] ammoTypeItems;
    public Vehicle ammoTypeItem;
    public Vehicle[] navItems;
    public Vehicle navItem;
    public Vehicle[] cameraItems;
    public Vehicle cameraItem;
    public Vehicle[] hintItems;
    public Vehicle hintItem;
    public Vehicle[] pauseItems;
    public Vehicle pauseItem;
    public Vehicle[] gameItems;
    public Vehicle[] ammoItems;
    public Vehicle ammoItem;
    public Vehicle[] hudItems;
    public Vehicle[] weaponItems;
    public Vehicle weaponItem;
    public Vehicle[] rootMenuItems;
    public Vehicle[] difficultyItems;
    public Vehicle difficultyItem;
    public Vehicle[] titleItems;
    public Vehicle titleItem;
    public Vehicle[] languageItems;
    public Vehicle languageItem;
    public Vehicle[] colorItems;
    public Vehicle colorItem;
    public Vehicle[] soundItemsC;
    public Vehicle scoreScreen;
    public Vehicle[] soundItemsA;
    public int heldKeys;
    public boolean gameOver;
    public boolean awaiting;
    public Vehicle[] alertItems;
    public Vehicle alertItem;
    public Vehicle[] lifeItems;
    public Vehicle lifeItem;
    public Vehicle[] rootItems;
    public Vehicle rootMenu;
    public Vehicle activeMenu;
    public boolean fadingOut;
    public boolean repaintDone;
    public boolean initialized;

    private void init3D() {
        // the view excludes the 48 + 22 pixel bars at top and bottom
        altAspectRatio = (float) screenWidth / (screenHeight - 48 - 22);
        // The camera uses the full-screen ratio, not viewAspectRatio.
        aspectRatio = (float) screenWidth / screenHeight;
        graphics3D = Graphics3D.getInstance();
        backgroundA = new Background();
        // With color clearing off, this background clears only depth; background2 clears only
        // color.
        backgroundA.setColor(5732756);
        backgroundA.setColorClearEnable(false);
        backgroundA.setDepthClearEnable(true);
        background = new Background();
        background.setColor(5063493);
        background.setColorClearEnable(true);
        background.setDepthClearEnable(false);
        camera = new Camera();
        camera.setPerspective(80.0F, aspectRatio, 0.5F, 400.0F);
        fillPolygonMode = new PolygonMode();
        polygonMode = new PolygonMode();
        compositeE = new CompositingMode();
        addBlend = new CompositingMode();
        alphaBlend = new CompositingMode();
        blendMode = new CompositingMode();
        alphaWriteMode = new CompositingMode();
        blendReplace = new CompositingMode();
        altBlendMode = new CompositingMode();
        polygonMode.setPerspectiveCorrectionEnable(false);
        // 160 is CULL_BACK and 164 is SHADE_FLAT; the two polygon modes differ only in perspective
        // correction.
        polygonMode.setCulling(160);
        polygonMode.setShading(164);
        fillPolygonMode.setPerspectiveCorrectionEnable(true);
        fillPolygonMode.setCulling(160);
        fillPolygonMode.setShading(164);
        alphaBlend.setDepthTestEnable(false);
        alphaBlend.setDepthWriteEnable(false);
        blendReplace.setDepthTestEnable(true);
        blendReplace.setDepthWriteEnable(false);
        // 65 is ALPHA_ADD and 64 below is ALPHA. The additive and alpha-blend modes test depth but
        // never write it, so geometry drawn later behind them still appears.
        blendReplace.setBlending(65);
        altBlendMode.setDepthTestEnable(false);
        altBlendMode.setDepthWriteEnable(false);
        altBlendMode.setBlending(65);
        blendMode.setDepthTestEnable(true);
        blendMode.setDepthWriteEnable(false);
        blendMode.setBlending(64);
        // alphaWriteMode and depthWriteMode write depth without testing it, so they draw over
        // existing depth and then occlude what follows.
        alphaWriteMode.setDepthTestEnable(false);
        alphaWriteMode.setDepthWriteEnable(true);
        alphaWriteMode.setBlending(64);
        // opaqueMode keeps the default REPLACE blending.
        compositeE.setDepthTestEnable(true);
        compositeE.setDepthWriteEnable(true);
        addBlend.setDepthTestEnable(false);
        addBlend.setDepthWriteEnable(true);
        new Transform();
        new Transform();
        cameraTransform2 = new Transform();
        worldTransform = new Transform();
        // An existing matrixValues array is zeroed in place, so repeated calls allocate it only
        // once.
        if (angleSteps != null) {
            for (int index = angleSteps.length - 1; index >= 0; index--) {
                angleSteps[index] = 0.0F;
            }
        } else {
            angleSteps = new float[16];
        }
        viewTransform = new Transform();
        spareTransform = new Transform();
        angleTable = new float[16];
    }

    public final void startThread() {
        // The start time is reset on every call, even when the thread is already running.
        startTime3 = System.currentTimeMillis();
        System.currentTimeMillis();
        // Only one game thread is ever created. running and exitRequested are set before start, so
        // the thread sees them from its first pass.
        if (gameThread == null) {
            active2 = true;
            initialized = false;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public final synchronized void showNotify() {
        this.loaded = false;
        this.startTime3 = System.currentTimeMillis();
        this.resetScene(true);
        // The flag is cleared before repaint is called, so later events request nothing until it
        // is set again.
        if (this.repaintDone) {
            this.repaintDone = false;
            this.repaint();
        }
    }

    /**
     * Called when the canvas is hidden. Every sound stops, and paused makes the next menu key
     * restore the volume and restart music 642. A race in progress drops into the pause menu.
     */
    private void suspendGame() {
        stopSound(-1);
        this.paused = true;
        if ((this.flags & 0x2000) != 0) {
            enterNextState();
        }
    }

    public final synchronized void hideNotify() {
        // The game is suspended before resetScene(false), and loaded is set only at the end.
        suspendGame();
        if (this.repaintDone) {
            this.repaintDone = false;
            this.repaint();
        }

        this.resetScene(false);
        this.loaded = true;
    }

    public final synchronized void keyPressed(int keyCode) {
        int bit = 0;
        try {
            // key codes in the 0x9xxxx range are not translated
            if ((keyCode & 0xffff0) != 589824) {
                bit = keyToBit(keyCode);
            }
            processCode(bit);
        } catch (Throwable th) {
            // Any Throwable from translation or processing is reported and swallowed, so the
            // repaint below still runs.
            failAssertDetail(0, "keyPressed", 24342, th.toString());
        }

        if (this.repaintDone) {
            this.repaintDone = false;
            this.repaint();
        }
    }

    public final synchronized void keyReleased(int keyCode) {
        int bit = keyToBit(keyCode);
        // Releases are ignored until both gameStarted and canEnterCode are set.
        if (this.gameStarted && this.canEnterCode) {
            // Flag 0x2000 is checked first. In that mode only the released key's bit is cleared
            // from cameraX, and only when not busy in control mode 1. Under 0x1000, every held key
            // is dropped at once.
            if ((this.flags & 0x2000) != 0) {
                if (!this.busy && this.controlMode == 1) {
                    this.cameraX &= ~bit;
                    this.moveDirection = 0;
                    this.cursorItem = 0;
                }
            } else if ((this.flags & 0x1000) != 0) {
                this.heldKeys = 0;
                this.moveDirection = 0;
                this.cursorItem = 0;
            }
        }

        if (this.repaintDone) {
            this.repaintDone = false;
            this.repaint();
        }
    }

    /**
     * Blocks are read in record order: a count, then that many vertices of five shorts each.
     * Reordering the reads would misalign every block that follows.
     */
    private void loadCharacterMeshes(int recordId, int extraRecordId) {
        int record = this.readPacked(recordId);
        this.baseFrame = this.readShort(record);
        this.bodyVertices = new short[this.baseFrame * 5];
        fillSegments(this.bodyVertices, this.baseFrame, record);
        // The average spacing is taken before assignSectors, which fills only each point's sector
        // (field 3).
        this.baseSpeed = averageSegmentLength(this.bodyVertices, this.baseFrame);
        this.assignSectors(this.bodyVertices, this.baseFrame);
        this.headVertexCount = this.readShort(record);
        this.frameSetOne = new short[this.headVertexCount * 5];
        fillSegments(this.frameSetOne, this.headVertexCount, record);
        this.bonusCount5 = averageSegmentLength(this.frameSetOne, this.headVertexCount);
        this.assignSectors(this.frameSetOne, this.headVertexCount);
        // Only records 781, 773 and 767 carry the two extra blocks. For any other record those
        // arrays become null and their counts and checksums 0.
        if (recordId != 781 && recordId != 773 && recordId != 767) {
            this.blinkStep = 0;
            this.animFrame3 = 0;
            this.frameSetTwo = null;
            this.armVertices = null;
            this.legChecksum = 0;
            this.armChecksum = 0;
        } else {
            this.blinkStep = this.readShort(record);
            this.frameSetTwo = new short[this.blinkStep * 5];
            fillSegments(this.frameSetTwo, this.blinkStep, record);
            this.legChecksum = averageSegmentLength(this.frameSetTwo, this.blinkStep);
            this.assignSectors(this.frameSetTwo, this.blinkStep);
            this.animFrame3 = this.readShort(record);
            this.armVertices = new short[this.animFrame3 * 5];
            fillSegments(this.armVertices, this.animFrame3, record);
            this.armChecksum = averageSegmentLength(this.armVertices, this.animFrame3);
            this.assignSectors(this.armVertices, this.animFrame3);
        }

        this.releaseAsset(recordId);
        // With -1 there is no extra record, and edgeIndices, dirX and hitFlags keep their previous
        // values.
        if (extraRecordId != -1) {
            int extraRecord = this.readPacked(extraRecordId);
            this.dirX = this.readShort(extraRecord);
            this.edgeIndices = new short[this.dirX * 5];
            fillSegments(this.edgeIndices, this.dirX, extraRecord);
            this.hitFlags = averageSegmentLength(this.edgeIndices, this.dirX);
            this.assignSectors(this.edgeIndices, this.dirX);
        }
    }

    private void loadVertexOffsets(int recordId) {
        // A record id of -1 clears offsets and sets tickCount to 0.
        if (recordId != -1) {
            int record = this.readPacked(recordId);
            this.tickCount = this.readShort(record);
            boolean valid;
            // The record must hold at least one entry.
            if (this.tickCount <= 0) {
                valid = false;
            } else {
                valid = true;
            }

            checkAssert(valid, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1251);
            this.offsets = new int[this.tickCount * 3];

            for (int index = 0; index < this.tickCount; index++) {
                // Coordinates are scaled by 16 and Y is negated, so a stored (3, 5, -2) becomes
                // (48, -80, -32).
                this.offsets[index * 3 + 0] = this.readShort(record) << 4;
                this.offsets[index * 3 + 1] = -this.readShort(record) << 4;
                this.offsets[index * 3 + 2] = this.readShort(record) << 4;
            }

            this.releaseAsset(recordId);
            return;
        }
        this.tickCount = 0;
        this.offsets = null;
    }

    private void loadBoneData(int recordId) {
        int record = this.readPacked(recordId);
        this.edgeCount2 = this.readShort(record);
        this.boneIds = new short[this.edgeCount2];
        this.boneWeights = new int[this.edgeCount2 * 4];

        for (int index = 0; index < this.edgeCount2; index++) {
            this.boneIds[index] = this.readShort(record);
            // four little-endian 32-bit values per bone
            int value = this.readChar(record) | this.readChar(record) << 8 | this.readChar(record) << 16 | this.readChar(record) << 24;
            this.boneWeights[index * 4 + 0] = value;
            value = this.readChar(record) | this.readChar(record) << 8 | this.readChar(record) << 16 | this.readChar(record) << 24;
            this.boneWeights[index * 4 + 1] = value;
            value = this.readChar(record) | this.readChar(record) << 8 | this.readChar(record) << 16 | this.readChar(record) << 24;
            this.boneWeights[index * 4 + 2] = value;
            value = this.readChar(record) | this.readChar(record) << 8 | this.readChar(record) << 16 | this.readChar(record) << 24;
            this.boneWeights[index * 4 + 3] = value;
        }

        // edgePairs is cleared first, so a record with 0 edges leaves it null.
        this.edgePairs = null;
        this.edgeCount = this.readShort(record);
        boolean valid;
        if (this.edgeCount >= 0) {
            valid = true;
        } else {
            valid = false;
        }

        checkAssert(valid, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1479);
        if (this.edgeCount > 0) {
            this.edgePairs = new int[this.edgeCount * 2];

            for (int index = 0; index < this.edgeCount; index++) {
                // The first value of each pair is taken unsigned and the second keeps its sign, so
                // a stored -1 becomes 65535 here but stays -1 on the next line.
                this.edgePairs[index * 2 + 0] = this.readShort(record) & 0xffff;
                this.edgePairs[index * 2 + 1] = this.readShort(record);
            }
        }

        // boneFlags is recreated with one false entry per bone.
        this.visibleFlags = new boolean[this.edgeCount2];
        this.releaseAsset(recordId);
    }

    private void loadSubmeshes(int recordId) {
        int edgeIndex = 0;
        int record = this.readPacked(recordId);
        // The point count must be positive.
        short count = this.readShort(record);
        boolean valid;
        if (count <= 0) {
            valid = false;
        } else {
            valid = true;
        }

        checkAssert(valid, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1164);
        // Read unsigned, so a passing total lies between 1 and 65535.
        int totalEdges = this.readShort(record) & 0xffff;
        if (totalEdges > 0) {
            valid = true;
        } else {
            valid = false;
        }

        checkAssert(valid, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1169);
        this.rangeTable = new int[count * 2];
        this.pointPositions = new short[count * 3];
        this.edgeFrom = new short[totalEdges];
        this.edgeTo = new short[totalEdges];
        this.pointCount = count;

        for (short point = 0; point < count; point++) {
            this.pointPositions[point * 3 + 0] = this.readShort(record);
            // Y is negated on load, as in loadVertexOffsets.
            this.pointPositions[point * 3 + 1] = (short) -this.readShort(record);
            this.pointPositions[point * 3 + 2] = this.readShort(record);
            short pointEdges = this.readShort(record);
            boolean edgeValid;
            if (pointEdges <= 0) {
                edgeValid = false;
            } else {
                edgeValid = true;
            }

            checkAssert(edgeValid, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1190);
            // Only the start index is compared with totalEdges. The per-point edge counts together
            // must not exceed totalEdges, or the writes into edgeFrom and edgeTo run past the
            // arrays.
            if (edgeIndex >= totalEdges) {
                edgeValid = false;
            } else {
                edgeValid = true;
            }

            checkAssert(edgeValid, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1191);
            // rangeTable holds a (start, length) pair per point into edgeFrom and edgeTo. Points
            // with 2 and 3 edges give (0, 2) and (2, 3).
            this.rangeTable[point * 2 + 0] = edgeIndex;
            this.rangeTable[point * 2 + 1] = pointEdges;

            for (short edge = 0; edge < pointEdges; edge++) {
                this.edgeFrom[edgeIndex] = this.readShort(record);
                this.edgeTo[edgeIndex] = this.readShort(record);
                edgeIndex++;
            }
        }

        this.releaseAsset(recordId);
    }

    private void updateItem(int actorIndex, int appearance) {
        // Only actor 0 is made active.
        this.actors[actorIndex].enabled = actorIndex == 0;
        this.actors[actorIndex].dirtyFlag = false;
        // Values above 255 go whole to setAppearance. Values below 4 reset the appearance with -1.
        // From 4 to 255 only lapSplits 1 to 3 are cleared, and index 0 is left as it was.
        if (appearance <= 255) {
            if (appearance < 4) {
                this.actors[actorIndex].leader.setAppearance(-1);
            } else {
                this.actors[actorIndex].leader.lapSplits[3] = -1;
                this.actors[actorIndex].leader.lapSplits[1] = -1;
                this.actors[actorIndex].leader.lapSplits[2] = -1;
            }
        } else {
            this.actors[actorIndex].leader.setAppearance(appearance);
        }

        // Only the low byte selects the car type and level, so 261 gives 5.
        this.actors[actorIndex].leader.setCarModel(appearance & 0xff, false, true);
        this.actors[actorIndex].applyLevel(appearance & 0xff);
    }

    private void buildMenuTree() {
        rootMenuItems = new Vehicle[2];
        rootMenuItems[0] = new Vehicle(75, 264, 0, null);
        rootMenuItems[1] = new Vehicle(378, 264, 1, null);
        new Vehicle(4, rootMenuItems, 2, 6);
        titleItems = new Vehicle[1];
        titleItems[0] = new Vehicle(244, 40, 0, null);
        titleItem = new Vehicle(5, titleItems, 1, 3);
        difficultyItems = new Vehicle[4];
        difficultyItems[0] = new Vehicle(395, 72, 0, null);
        difficultyItems[1] = new Vehicle(395, 72, 1, null);
        difficultyItems[2] = new Vehicle(395, 72, 2, null);
        difficultyItems[3] = new Vehicle(395, 72, 3, null);
        difficultyItem = new Vehicle(79, difficultyItems, 4, 13);
        languageItems = new Vehicle[4];
        languageItems[0] = new Vehicle(70, 16, 0, null);
        languageItems[1] = new Vehicle(71, 16, 1, null);
        languageItems[2] = new Vehicle(73, 16, 2, null);
        languageItems[3] = new Vehicle(74, 16, 3, null);
        languageItem = new Vehicle(230, languageItems, 4, 1);
        soundItemsA = new Vehicle[3];
        soundItemsA[0] = new Vehicle(351, 8388608, 0, null);
        soundItemsA[1] = new Vehicle(352, 8388608, 1, null);
        soundItemsA[2] = new Vehicle(353, 8388608, 2, null);
        settingsScreen = new Vehicle(354, soundItemsA, 3, 2);
        soundItemsB = new Vehicle[3];
        soundItemsB[0] = new Vehicle(351, 4194304, 0, null);
        soundItemsB[1] = new Vehicle(352, 4194304, 1, null);
        soundItemsB[2] = new Vehicle(353, 4194304, 2, null);
        pauseScreen = new Vehicle(355, soundItemsB, 3, 2);
        soundItemsC = new Vehicle[3];
        soundItemsC[0] = new Vehicle(351, 2097152, 0, null);
        soundItemsC[1] = new Vehicle(352, 2097152, 1, null);
        soundItemsC[2] = new Vehicle(353, 2097152, 2, null);
        scoreScreen = new Vehicle(356, soundItemsC, 3, 2);
        // color choices, third argument is an RGB value
        colorItems = new Vehicle[13];
        colorItems[0] = new Vehicle(380, 1048576, 1546498, null);
        colorItems[1] = new Vehicle(380, 1048576, 740097, null);
        colorItems[2] = new Vehicle(380, 1048576, 132761, null);
        colorItems[3] = new Vehicle(380, 1048576, 2134711, null);
        colorItems[4] = new Vehicle(380, 1048576, 8324610, null);
        colorItems[5] = new Vehicle(380, 1048576, 13769216, null);
        colorItems[6] = new Vehicle(380, 1048576, 13284864, null);
        colorItems[7] = new Vehicle(380, 1048576, 10184192, null);
        colorItems[8] = new Vehicle(380, 1048576, 10045442, null);
        colorItems[9] = new Vehicle(380, 1048576, 7275138, null);
        colorItems[10] = new Vehicle(380, 1048576, 10027638, null);
        colorItems[11] = new Vehicle(380, 1048576, 10921638, null);
        colorItems[12] = new Vehicle(380, 1048576, 328965, null);
        colorItem = new Vehicle(357, colorItems, 13, 1);
        settingsItems = new Vehicle[4];
        settingsItems[0] = new Vehicle(357, 4, 0, colorItem);
        settingsItems[1] = new Vehicle(356, 4, 0, scoreScreen);
        settingsItems[2] = new Vehicle(354, 4, 0, settingsScreen);
        settingsItems[3] = new Vehicle(355, 4, 0, pauseScreen);
        menuScene = new Vehicle(231, settingsItems, 4, 1);
        controlItems = new Vehicle[2];
        controlItems[0] = new Vehicle(231, 4, 0, menuScene);
        controlItems[1] = new Vehicle(230, 4, 0, languageItem);
        controlItem = new Vehicle(82, controlItems, 2, 1);
        buttons = new Vehicle[5];
        buttons[0] = new Vehicle(79, 64, -1, difficultyItem);
        buttons[1] = new Vehicle(-873, 32, 1, titleItem);
        buttons[2] = new Vehicle(-877, 32, 2, titleItem);
        buttons[3] = new Vehicle(82, 4, -1, controlItem);
        buttons[4] = new Vehicle(83, 136, -1, null);
        mainScene = new Vehicle(5, buttons, 5, 4);
        hudItems = new Vehicle[4];
        hudItems[0] = new Vehicle(75, 65536, 0, null);
        hudItems[1] = new Vehicle(76, 65536, 1, null);
        hudItems[2] = new Vehicle(77, 65536, 2, null);
        hudItems[3] = new Vehicle(78, 65536, 3, null);
        new Vehicle(47, hudItems, 4, 8);
        hudSubItems = new Vehicle[1];
        hudSubItems[0] = new Vehicle(43, 65536, 0, null);
        hudSubItem = new Vehicle(47, hudSubItems, 0, 9);
        weaponItems = new Vehicle[4];
        weaponItems[0] = new Vehicle(395, 1032, 12, null);
        weaponItems[1] = new Vehicle(395, 1032, 13, null);
        weaponItems[2] = new Vehicle(395, 1032, 14, null);
        weaponItems[3] = new Vehicle(395, 1032, 15, null);
        weaponItem = new Vehicle(79, weaponItems, 4, 6);
        mapItems = new Vehicle[5];
        mapItems[0] = new Vehicle(350, 1032, 3, null);
        mapItems[1] = new Vehicle(44, 1032, 5, null);
        mapItems[2] = new Vehicle(43, 33554436, 33554432, weaponItem);
        mapItems[3] = new Vehicle(46, 1032, 6, null);
        mapItems[4] = new Vehicle(47, 4, 0, hudSubItem);
        mapItem = new Vehicle(6, mapItems, 5, 6);
        ammoItems = new Vehicle[5];
        ammoItems[0] = new Vehicle(15, 16384, 0, null);
        ammoItems[1] = new Vehicle(18, 16384, 1, null);
        ammoItems[2] = new Vehicle(19, 16384, 2, null);
        ammoItems[3] = new Vehicle(16, 16384, 3, null);
        ammoItems[4] = new Vehicle(17, 16384, 4, null);
        ammoItem = new Vehicle(14, ammoItems, 5, 0);
        inventoryItems = new Vehicle[3];
        inventoryItems[0] = new Vehicle(328, 8192, 0, null);
        inventoryItems[1] = new Vehicle(385, 32768, 0, null);
        inventoryItems[2] = new Vehicle(14, 4, 0, ammoItem);
        Vehicle extras;
        if (!isPlatformTwo() && !isPlatformThree()) {
            extras = new Vehicle(7, inventoryItems, 3, 0);
        } else {
            // With the feature locked or disabled, the third slot is nulled and the count given as
            // 2.
            inventoryItems[2] = null;
            extras = new Vehicle(7, inventoryItems, 2, 0);
        }
        inventoryItem = extras;
        ammoTypeItems = new Vehicle[4];
        ammoTypeItems[0] = new Vehicle(26, 2048, 0, null);
        ammoTypeItems[1] = new Vehicle(28, 2048, 1, null);
        ammoTypeItems[2] = new Vehicle(29, 2048, 2, null);
        ammoTypeItems[3] = new Vehicle(30, 2048, 3, null);
        ammoTypeItem = new Vehicle(8, ammoTypeItems, 4, 0);
        lifeItems = new Vehicle[1];
        lifeItems[0] = new Vehicle(244, 33554432, 0, null);
        lifeItem = new Vehicle(308, lifeItems, 1, 22);
        gameItems = new Vehicle[1];
        gameItems[0] = new Vehicle(244, 0, 0, null);
        new Vehicle(398, gameItems, 1, 21);
        pauseItems = new Vehicle[1];
        pauseItems[0] = new Vehicle(244, 268435456, 1, null);
        pauseItem = new Vehicle(399, pauseItems, 1, 20);
        alertItems = new Vehicle[1];
        alertItems[0] = new Vehicle(244, 134217728, 1, null);
        alertItem = new Vehicle(399, alertItems, 1, 25);
        cameraItems = new Vehicle[10];
        // levelMenu is assigned only for variants 1 to 3. Levels are listed from the highest
        // number down to 1.
        if (variant == 1) {
            cameraItems[0] = new Vehicle(257, 67108868, 5, lifeItem);
            cameraItems[1] = new Vehicle(256, 67108868, 4, lifeItem);
            cameraItems[2] = new Vehicle(255, 67108868, 3, lifeItem);
            cameraItems[3] = new Vehicle(254, 67108868, 2, lifeItem);
            cameraItems[4] = new Vehicle(253, 67108868, 1, lifeItem);
            cameraItem = new Vehicle(308, cameraItems, 5, 0);
        } else if (variant == 2 || variant == 3) {
            cameraItems[0] = new Vehicle(300, 67108868, 10, lifeItem);
            cameraItems[1] = new Vehicle(299, 67108868, 9, lifeItem);
            cameraItems[2] = new Vehicle(298, 67108868, 8, lifeItem);
            cameraItems[3] = new Vehicle(297, 67108868, 7, lifeItem);
            cameraItems[4] = new Vehicle(296, 67108868, 6, lifeItem);
            cameraItems[5] = new Vehicle(295, 67108868, 5, lifeItem);
            cameraItems[6] = new Vehicle(294, 67108868, 4, lifeItem);
            cameraItems[7] = new Vehicle(293, 67108868, 3, lifeItem);
            cameraItems[8] = new Vehicle(292, 67108868, 2, lifeItem);
            cameraItems[9] = new Vehicle(291, 67108868, 1, lifeItem);
            cameraItem = new Vehicle(308, cameraItems, 10, 0);
        }
        this.navItems = new Vehicle[4];
        // variantItems always has four slots. Variant 2 fills all four, in the opposite order to
        // variant 3, which fills three; variant 1 fills two. These match the counts passed to
        // variantMenu below.
        if (variant == 2) {
            hintItems = new Vehicle[1];
            hintItems[0] = new Vehicle(244, 0, 279, null);
            hintItem = new Vehicle(288, hintItems, 1, 24);
            this.navItems[3] = new Vehicle(290, Integer.MIN_VALUE, 0, null);
            this.navItems[2] = new Vehicle(288, 536870916, 0, hintItem);
            this.navItems[1] = new Vehicle(286, 268435460, 0, pauseItem);
            this.navItems[0] = new Vehicle(252, 4, 0, cameraItem);
        } else if (variant == 3) {
            hintItems = new Vehicle[1];
            hintItems[0] = new Vehicle(244, 0, 279, null);
            hintItem = new Vehicle(288, hintItems, 1, 24);
            this.navItems[0] = new Vehicle(286, 268435460, 0, pauseItem);
            this.navItems[1] = new Vehicle(252, 4, 0, cameraItem);
            this.navItems[2] = new Vehicle(289, 536870916, 0, hintItem);
        } else if (variant == 1) {
            this.navItems[0] = new Vehicle(286, 268435460, 0, pauseItem);
            this.navItems[1] = new Vehicle(252, 4, 0, cameraItem);
        }
        // For any other variant, variantMenu keeps whatever value it already had.
        if (variant == 2) {
            navItem = new Vehicle(284, this.navItems, 4, 0);
        } else if (variant == 1) {
            navItem = new Vehicle(251, this.navItems, 2, 0);
        } else if (variant == 3) {
            navItem = new Vehicle(285, this.navItems, 3, 0);
        }
        // The seven slots are the five fixed entries, the variant entry and the exit entry;
        // showExtraMenuItem adds one more.
        int itemCount = 7;
        if (finished3) {
            itemCount = 7 + 1;
        }
        this.rootItems = new Vehicle[itemCount];
        this.rootItems[0] = new Vehicle(4, 264, 0, null);
        this.rootItems[1] = new Vehicle(5, 516, 0, mainScene);
        this.rootItems[2] = new Vehicle(6, 4, 0, mapItem);
        this.rootItems[3] = new Vehicle(7, 4, 0, inventoryItem);
        this.rootItems[4] = new Vehicle(8, 4, 0, ammoTypeItem);
        int index = 5;
        if (!fadingOut) {
            if (variant == 2) {
                index++;
                this.rootItems[5] = new Vehicle(284, 4, 0, navItem);
            } else if (variant == 1) {
                index++;
                this.rootItems[5] = new Vehicle(251, 4, 0, navItem);
            } else if (variant == 3) {
                index++;
                this.rootItems[5] = new Vehicle(285, 4, 0, navItem);
            }
        } else {
            // The array keeps its length, and the lowered count leaves its last slot out.
            itemCount--;
        }
        if (finished3) {
            this.rootItems[index] = new Vehicle(9, 131072, 0, null);
            index++;
        }
        // The exit entry always takes the slot after the last one filled.
        this.rootItems[index] = new Vehicle(10, 1, 0, null);
        rootMenu = new Vehicle(37, this.rootItems, itemCount, 1);
        // Rebuilding always returns navigation to the main menu and clears the changed and closed
        // flags.
        activeMenu = rootMenu;
        gameOver = false;
        awaiting = false;
    }

    private void updateState() {
        if (this.player2.crashed && !this.player2.finished) {
            this.phase = 3;
        } else if (!this.player2.dirtyFlag) {
            // A crash that is not finished takes precedence, then the dirty flag. Otherwise
            // handling -1 gives 5, -2 with visible false gives 2, and anything else gives 1.
            this.phase = this.player2.handling == -1 ? 5 : (this.player2.handling == -2 && !this.player2.visible ? 2 : 1);
        } else {
            this.phase = 4;
        }

        this.delayCounter = 0;
        // inputState survives only into phase 3.
        if (this.phase != 3) {
            this.inputState = 0;
        }
    }
}
