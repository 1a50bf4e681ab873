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
    public CompositingMode alphaBlendMode;
    public Thread gameThread;
    public int flags;
    public boolean gameStarted;
    public boolean canEnterCode;
    public Transform modelTransform;
    public PolygonMode perspectivePolygonMode;
    public PolygonMode fastPolygonMode;
    public CompositingMode overlayMode;
    public CompositingMode depthWriteMode;
    public CompositingMode additiveMode;
    public CompositingMode additiveOverlayMode;
    public CompositingMode opaqueMode;
    public CompositingMode alphaWriteMode;
    public int[] assetIds;
    public Image[] images;
    public byte[][] tileData;
    public long startTime3;
    public boolean gamePaused;
    public int screenWidth;
    public int screenHeight;
    public boolean loaded;
    public boolean isDragging;
    public int counter;
    public int cursorPos;
    public int frameCounter;
    public boolean bossTriggered;
    public boolean showExtraMenuItem;
    public boolean running;
    public int[] rankTimes;
    public int tilesX;
    public int tilesY;
    public int[] scoreTable;
    public int inputState;
    public int delayCounter;
    public int phase;
    public int scrollOffset;
    public boolean finished;
    public int cameraX;
    public Background background;
    public Background background2;
    public Graphics3D graphics3D;
    public float aspectRatio;
    public float viewAspectRatio;
    public Camera camera;
    public Transform viewTransform;
    public Transform worldTransform;
    public Transform scratchTransform;
    public float[] matrixBuffer;
    public float[] matrixValues;
    public int controlMode;
    public byte moveDirection;
    public short cursorItem;
    public short[] bodyVertices;
    public short[] frameSetOne;
    public short[] frameSetTwo;
    public short[] armVertices;
    public short[] edgeIndices;
    public float screenScale;
    public Vehicle player2;
    public int rank;
    public int baseFrame;
    public int headVertexCount;
    public int blinkStep;
    public int animFrame3;
    public int dirX;
    public int baseSpeed;
    public int bonusCount4;
    public int legChecksum;
    public int armChecksum;
    public int hitFlags;
    public int edgeCount;
    public int[] edgePairs;
    public int tickCount;
    public int[] offsets;
    public boolean busy;
    public Vehicle[] actors;
    public boolean[] boneFlags;
    public int pointCount;
    public int[] rangeTable;
    public short[] pointPositions;
    public short[] edgeFrom;
    public short[] edgeTo;
    public int edgeCount2;
    public short[] boneIds;
    public int[] boneWeights;
    public Vehicle firstChoiceMenu;
    public Vehicle[] secondChoiceItems;
    public Vehicle secondChoiceMenu;
    public Vehicle[] appearanceItems;
    public Vehicle appearanceMenu;
    public Vehicle[] customizeItems;
    public Vehicle customizeMenu;
    public Vehicle[] gameMenuItems;
    public Vehicle gameMenu;
    public Vehicle[] emptyMenuItems;
    public Vehicle emptyMenu;
    public Vehicle[] optionsItems;
    public Vehicle optionsMenu;
    public Vehicle[] extrasItems;
    public Vehicle extrasMenu;
    public Vehicle[] helpItems;
    public Vehicle helpMenu;
    public Vehicle[] variantItems;
    public Vehicle variantMenu;
    public Vehicle[] levelItems;
    public Vehicle levelMenu;
    public Vehicle[] extraLevelItems;
    public Vehicle extraLevelMenu;
    public Vehicle[] bonusItems;
    public Vehicle bonusMenu;
    public Vehicle[] unusedItems;
    public Vehicle[] subOptionItems;
    public Vehicle subOptionMenu;
    public Vehicle[] pickItems;
    public Vehicle[] slotItems2;
    public Vehicle slotMenu2;
    public Vehicle[] startItems;
    public Vehicle[] slotItems;
    public Vehicle slotMenu;
    public Vehicle[] confirmItems;
    public Vehicle confirmMenu;
    public Vehicle[] modelItems;
    public Vehicle modelMenu;
    public Vehicle[] colorItems;
    public Vehicle colorMenu;
    public Vehicle[] thirdChoiceItems;
    public Vehicle thirdChoiceMenu;
    public Vehicle[] firstChoiceItems;
    public int heldKeys;
    public boolean menuChanged;
    public boolean menuClosed;
    public Vehicle[] bonusItems2;
    public Vehicle bonusMenu2;
    public Vehicle[] unlockItems;
    public Vehicle unlockMenu;
    public Vehicle[] mainMenuItems;
    public Vehicle mainMenu;
    public Vehicle currentMenu;
    public boolean hideVariantMenu;
    public boolean repaintDone;
    public boolean exitRequested;

    private void init3D() {
        // the view excludes the 48 + 22 pixel bars at top and bottom
        viewAspectRatio = (float) screenWidth / (screenHeight - 48 - 22);
        // The camera uses the full-screen ratio, not viewAspectRatio.
        aspectRatio = (float) screenWidth / screenHeight;
        graphics3D = Graphics3D.getInstance();
        background = new Background();
        // With color clearing off, this background clears only depth; background2 clears only
        // color.
        background.setColor(5732756);
        background.setColorClearEnable(false);
        background.setDepthClearEnable(true);
        background2 = new Background();
        background2.setColor(5063493);
        background2.setColorClearEnable(true);
        background2.setDepthClearEnable(false);
        camera = new Camera();
        camera.setPerspective(80.0F, aspectRatio, 0.5F, 400.0F);
        perspectivePolygonMode = new PolygonMode();
        fastPolygonMode = new PolygonMode();
        opaqueMode = new CompositingMode();
        depthWriteMode = new CompositingMode();
        overlayMode = new CompositingMode();
        alphaBlendMode = new CompositingMode();
        alphaWriteMode = new CompositingMode();
        additiveMode = new CompositingMode();
        additiveOverlayMode = new CompositingMode();
        fastPolygonMode.setPerspectiveCorrectionEnable(false);
        // 160 is CULL_BACK and 164 is SHADE_FLAT; the two polygon modes differ only in perspective
        // correction.
        fastPolygonMode.setCulling(160);
        fastPolygonMode.setShading(164);
        perspectivePolygonMode.setPerspectiveCorrectionEnable(true);
        perspectivePolygonMode.setCulling(160);
        perspectivePolygonMode.setShading(164);
        overlayMode.setDepthTestEnable(false);
        overlayMode.setDepthWriteEnable(false);
        additiveMode.setDepthTestEnable(true);
        additiveMode.setDepthWriteEnable(false);
        // 65 is ALPHA_ADD and 64 below is ALPHA. The additive and alpha-blend modes test depth but
        // never write it, so geometry drawn later behind them still appears.
        additiveMode.setBlending(65);
        additiveOverlayMode.setDepthTestEnable(false);
        additiveOverlayMode.setDepthWriteEnable(false);
        additiveOverlayMode.setBlending(65);
        alphaBlendMode.setDepthTestEnable(true);
        alphaBlendMode.setDepthWriteEnable(false);
        alphaBlendMode.setBlending(64);
        // alphaWriteMode and depthWriteMode write depth without testing it, so they draw over
        // existing depth and then occlude what follows.
        alphaWriteMode.setDepthTestEnable(false);
        alphaWriteMode.setDepthWriteEnable(true);
        alphaWriteMode.setBlending(64);
        // opaqueMode keeps the default REPLACE blending.
        opaqueMode.setDepthTestEnable(true);
        opaqueMode.setDepthWriteEnable(true);
        depthWriteMode.setDepthTestEnable(false);
        depthWriteMode.setDepthWriteEnable(true);
        new Transform();
        new Transform();
        viewTransform = new Transform();
        modelTransform = new Transform();
        // An existing matrixValues array is zeroed in place, so repeated calls allocate it only
        // once.
        if (matrixValues != null) {
            for (int index = matrixValues.length - 1; index >= 0; index--) {
                matrixValues[index] = 0.0F;
            }
        } else {
            matrixValues = new float[16];
        }
        worldTransform = new Transform();
        scratchTransform = new Transform();
        matrixBuffer = new float[16];
    }

    public final void startThread() {
        // The start time is reset on every call, even when the thread is already running.
        startTime3 = System.currentTimeMillis();
        System.currentTimeMillis();
        // Only one game thread is ever created. running and exitRequested are set before start, so
        // the thread sees them from its first pass.
        if (gameThread == null) {
            running = true;
            exitRequested = false;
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
            failAssert(0, "keyPressed", 24342, th.toString());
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
        int record = this.locateRecord(recordId);
        this.baseFrame = this.readShort(record);
        this.bodyVertices = new short[this.baseFrame * 5];
        readVertexData(this.bodyVertices, this.baseFrame, record);
        // The checksum is taken before transformVertices, so it covers the values as read from the
        // record rather than the transformed ones.
        this.baseSpeed = computeChecksum(this.bodyVertices, this.baseFrame);
        this.transformVertices(this.bodyVertices, this.baseFrame);
        this.headVertexCount = this.readShort(record);
        this.frameSetOne = new short[this.headVertexCount * 5];
        readVertexData(this.frameSetOne, this.headVertexCount, record);
        this.bonusCount4 = computeChecksum(this.frameSetOne, this.headVertexCount);
        this.transformVertices(this.frameSetOne, this.headVertexCount);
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
            readVertexData(this.frameSetTwo, this.blinkStep, record);
            this.legChecksum = computeChecksum(this.frameSetTwo, this.blinkStep);
            this.transformVertices(this.frameSetTwo, this.blinkStep);
            this.animFrame3 = this.readShort(record);
            this.armVertices = new short[this.animFrame3 * 5];
            readVertexData(this.armVertices, this.animFrame3, record);
            this.armChecksum = computeChecksum(this.armVertices, this.animFrame3);
            this.transformVertices(this.armVertices, this.animFrame3);
        }

        this.loadSegment(recordId);
        // With -1 there is no extra record, and edgeIndices, dirX and hitFlags keep their previous
        // values.
        if (extraRecordId != -1) {
            int extraRecord = this.locateRecord(extraRecordId);
            this.dirX = this.readShort(extraRecord);
            this.edgeIndices = new short[this.dirX * 5];
            readVertexData(this.edgeIndices, this.dirX, extraRecord);
            this.hitFlags = computeChecksum(this.edgeIndices, this.dirX);
            this.transformVertices(this.edgeIndices, this.dirX);
        }
    }

    private void loadVertexOffsets(int recordId) {
        // A record id of -1 clears offsets and sets tickCount to 0.
        if (recordId != -1) {
            int record = this.locateRecord(recordId);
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

            this.loadSegment(recordId);
            return;
        }
        this.tickCount = 0;
        this.offsets = null;
    }

    private void loadBoneData(int recordId) {
        int record = this.locateRecord(recordId);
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
        this.boneFlags = new boolean[this.edgeCount2];
        this.loadSegment(recordId);
    }

    private void loadSubmeshes(int recordId) {
        int edgeIndex = 0;
        int record = this.locateRecord(recordId);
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

        this.loadSegment(recordId);
    }

    private void updateItem(int actorIndex, int appearance) {
        // Only actor 0 is made active.
        this.actors[actorIndex].active = actorIndex == 0;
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
        this.actors[actorIndex].leader.setCarType(appearance & 0xff, false, true);
        this.actors[actorIndex].applyLevel(appearance & 0xff);
    }

    private void buildMenuTree() {
        startItems = new Vehicle[2];
        startItems[0] = new Vehicle(75, 264, 0, null);
        startItems[1] = new Vehicle(378, 264, 1, null);
        new Vehicle(4, startItems, 2, 6);
        confirmItems = new Vehicle[1];
        confirmItems[0] = new Vehicle(244, 40, 0, null);
        confirmMenu = new Vehicle(5, confirmItems, 1, 3);
        slotItems = new Vehicle[4];
        slotItems[0] = new Vehicle(395, 72, 0, null);
        slotItems[1] = new Vehicle(395, 72, 1, null);
        slotItems[2] = new Vehicle(395, 72, 2, null);
        slotItems[3] = new Vehicle(395, 72, 3, null);
        slotMenu = new Vehicle(79, slotItems, 4, 13);
        modelItems = new Vehicle[4];
        modelItems[0] = new Vehicle(70, 16, 0, null);
        modelItems[1] = new Vehicle(71, 16, 1, null);
        modelItems[2] = new Vehicle(73, 16, 2, null);
        modelItems[3] = new Vehicle(74, 16, 3, null);
        modelMenu = new Vehicle(230, modelItems, 4, 1);
        firstChoiceItems = new Vehicle[3];
        firstChoiceItems[0] = new Vehicle(351, 8388608, 0, null);
        firstChoiceItems[1] = new Vehicle(352, 8388608, 1, null);
        firstChoiceItems[2] = new Vehicle(353, 8388608, 2, null);
        firstChoiceMenu = new Vehicle(354, firstChoiceItems, 3, 2);
        secondChoiceItems = new Vehicle[3];
        secondChoiceItems[0] = new Vehicle(351, 4194304, 0, null);
        secondChoiceItems[1] = new Vehicle(352, 4194304, 1, null);
        secondChoiceItems[2] = new Vehicle(353, 4194304, 2, null);
        secondChoiceMenu = new Vehicle(355, secondChoiceItems, 3, 2);
        thirdChoiceItems = new Vehicle[3];
        thirdChoiceItems[0] = new Vehicle(351, 2097152, 0, null);
        thirdChoiceItems[1] = new Vehicle(352, 2097152, 1, null);
        thirdChoiceItems[2] = new Vehicle(353, 2097152, 2, null);
        thirdChoiceMenu = new Vehicle(356, thirdChoiceItems, 3, 2);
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
        colorMenu = new Vehicle(357, colorItems, 13, 1);
        appearanceItems = new Vehicle[4];
        appearanceItems[0] = new Vehicle(357, 4, 0, colorMenu);
        appearanceItems[1] = new Vehicle(356, 4, 0, thirdChoiceMenu);
        appearanceItems[2] = new Vehicle(354, 4, 0, firstChoiceMenu);
        appearanceItems[3] = new Vehicle(355, 4, 0, secondChoiceMenu);
        appearanceMenu = new Vehicle(231, appearanceItems, 4, 1);
        customizeItems = new Vehicle[2];
        customizeItems[0] = new Vehicle(231, 4, 0, appearanceMenu);
        customizeItems[1] = new Vehicle(230, 4, 0, modelMenu);
        customizeMenu = new Vehicle(82, customizeItems, 2, 1);
        gameMenuItems = new Vehicle[5];
        gameMenuItems[0] = new Vehicle(79, 64, -1, slotMenu);
        gameMenuItems[1] = new Vehicle(-873, 32, 1, confirmMenu);
        gameMenuItems[2] = new Vehicle(-877, 32, 2, confirmMenu);
        gameMenuItems[3] = new Vehicle(82, 4, -1, customizeMenu);
        gameMenuItems[4] = new Vehicle(83, 136, -1, null);
        gameMenu = new Vehicle(5, gameMenuItems, 5, 4);
        pickItems = new Vehicle[4];
        pickItems[0] = new Vehicle(75, 65536, 0, null);
        pickItems[1] = new Vehicle(76, 65536, 1, null);
        pickItems[2] = new Vehicle(77, 65536, 2, null);
        pickItems[3] = new Vehicle(78, 65536, 3, null);
        new Vehicle(47, pickItems, 4, 8);
        emptyMenuItems = new Vehicle[1];
        emptyMenuItems[0] = new Vehicle(43, 65536, 0, null);
        emptyMenu = new Vehicle(47, emptyMenuItems, 0, 9);
        slotItems2 = new Vehicle[4];
        slotItems2[0] = new Vehicle(395, 1032, 12, null);
        slotItems2[1] = new Vehicle(395, 1032, 13, null);
        slotItems2[2] = new Vehicle(395, 1032, 14, null);
        slotItems2[3] = new Vehicle(395, 1032, 15, null);
        slotMenu2 = new Vehicle(79, slotItems2, 4, 6);
        optionsItems = new Vehicle[5];
        optionsItems[0] = new Vehicle(350, 1032, 3, null);
        optionsItems[1] = new Vehicle(44, 1032, 5, null);
        optionsItems[2] = new Vehicle(43, 33554436, 33554432, slotMenu2);
        optionsItems[3] = new Vehicle(46, 1032, 6, null);
        optionsItems[4] = new Vehicle(47, 4, 0, emptyMenu);
        optionsMenu = new Vehicle(6, optionsItems, 5, 6);
        subOptionItems = new Vehicle[5];
        subOptionItems[0] = new Vehicle(15, 16384, 0, null);
        subOptionItems[1] = new Vehicle(18, 16384, 1, null);
        subOptionItems[2] = new Vehicle(19, 16384, 2, null);
        subOptionItems[3] = new Vehicle(16, 16384, 3, null);
        subOptionItems[4] = new Vehicle(17, 16384, 4, null);
        subOptionMenu = new Vehicle(14, subOptionItems, 5, 0);
        extrasItems = new Vehicle[3];
        extrasItems[0] = new Vehicle(328, 8192, 0, null);
        extrasItems[1] = new Vehicle(385, 32768, 0, null);
        extrasItems[2] = new Vehicle(14, 4, 0, subOptionMenu);
        Vehicle extras;
        if (!isFeatureLocked() && !isFeatureDisabled()) {
            extras = new Vehicle(7, extrasItems, 3, 0);
        } else {
            // With the feature locked or disabled, the third slot is nulled and the count given as
            // 2.
            extrasItems[2] = null;
            extras = new Vehicle(7, extrasItems, 2, 0);
        }
        extrasMenu = extras;
        helpItems = new Vehicle[4];
        helpItems[0] = new Vehicle(26, 2048, 0, null);
        helpItems[1] = new Vehicle(28, 2048, 1, null);
        helpItems[2] = new Vehicle(29, 2048, 2, null);
        helpItems[3] = new Vehicle(30, 2048, 3, null);
        helpMenu = new Vehicle(8, helpItems, 4, 0);
        unlockItems = new Vehicle[1];
        unlockItems[0] = new Vehicle(244, 33554432, 0, null);
        unlockMenu = new Vehicle(308, unlockItems, 1, 22);
        unusedItems = new Vehicle[1];
        unusedItems[0] = new Vehicle(244, 0, 0, null);
        new Vehicle(398, unusedItems, 1, 21);
        bonusItems = new Vehicle[1];
        bonusItems[0] = new Vehicle(244, 268435456, 1, null);
        bonusMenu = new Vehicle(399, bonusItems, 1, 20);
        bonusItems2 = new Vehicle[1];
        bonusItems2[0] = new Vehicle(244, 134217728, 1, null);
        bonusMenu2 = new Vehicle(399, bonusItems2, 1, 25);
        levelItems = new Vehicle[10];
        // levelMenu is assigned only for variants 1 to 3. Levels are listed from the highest
        // number down to 1.
        if (variant == 1) {
            levelItems[0] = new Vehicle(257, 67108868, 5, unlockMenu);
            levelItems[1] = new Vehicle(256, 67108868, 4, unlockMenu);
            levelItems[2] = new Vehicle(255, 67108868, 3, unlockMenu);
            levelItems[3] = new Vehicle(254, 67108868, 2, unlockMenu);
            levelItems[4] = new Vehicle(253, 67108868, 1, unlockMenu);
            levelMenu = new Vehicle(308, levelItems, 5, 0);
        } else if (variant == 2 || variant == 3) {
            levelItems[0] = new Vehicle(300, 67108868, 10, unlockMenu);
            levelItems[1] = new Vehicle(299, 67108868, 9, unlockMenu);
            levelItems[2] = new Vehicle(298, 67108868, 8, unlockMenu);
            levelItems[3] = new Vehicle(297, 67108868, 7, unlockMenu);
            levelItems[4] = new Vehicle(296, 67108868, 6, unlockMenu);
            levelItems[5] = new Vehicle(295, 67108868, 5, unlockMenu);
            levelItems[6] = new Vehicle(294, 67108868, 4, unlockMenu);
            levelItems[7] = new Vehicle(293, 67108868, 3, unlockMenu);
            levelItems[8] = new Vehicle(292, 67108868, 2, unlockMenu);
            levelItems[9] = new Vehicle(291, 67108868, 1, unlockMenu);
            levelMenu = new Vehicle(308, levelItems, 10, 0);
        }
        this.variantItems = new Vehicle[4];
        // variantItems always has four slots. Variant 2 fills all four, in the opposite order to
        // variant 3, which fills three; variant 1 fills two. These match the counts passed to
        // variantMenu below.
        if (variant == 2) {
            extraLevelItems = new Vehicle[1];
            extraLevelItems[0] = new Vehicle(244, 0, 279, null);
            extraLevelMenu = new Vehicle(288, extraLevelItems, 1, 24);
            this.variantItems[3] = new Vehicle(290, Integer.MIN_VALUE, 0, null);
            this.variantItems[2] = new Vehicle(288, 536870916, 0, extraLevelMenu);
            this.variantItems[1] = new Vehicle(286, 268435460, 0, bonusMenu);
            this.variantItems[0] = new Vehicle(252, 4, 0, levelMenu);
        } else if (variant == 3) {
            extraLevelItems = new Vehicle[1];
            extraLevelItems[0] = new Vehicle(244, 0, 279, null);
            extraLevelMenu = new Vehicle(288, extraLevelItems, 1, 24);
            this.variantItems[0] = new Vehicle(286, 268435460, 0, bonusMenu);
            this.variantItems[1] = new Vehicle(252, 4, 0, levelMenu);
            this.variantItems[2] = new Vehicle(289, 536870916, 0, extraLevelMenu);
        } else if (variant == 1) {
            this.variantItems[0] = new Vehicle(286, 268435460, 0, bonusMenu);
            this.variantItems[1] = new Vehicle(252, 4, 0, levelMenu);
        }
        // For any other variant, variantMenu keeps whatever value it already had.
        if (variant == 2) {
            variantMenu = new Vehicle(284, this.variantItems, 4, 0);
        } else if (variant == 1) {
            variantMenu = new Vehicle(251, this.variantItems, 2, 0);
        } else if (variant == 3) {
            variantMenu = new Vehicle(285, this.variantItems, 3, 0);
        }
        // The seven slots are the five fixed entries, the variant entry and the exit entry;
        // showExtraMenuItem adds one more.
        int itemCount = 7;
        if (showExtraMenuItem) {
            itemCount = 7 + 1;
        }
        this.mainMenuItems = new Vehicle[itemCount];
        this.mainMenuItems[0] = new Vehicle(4, 264, 0, null);
        this.mainMenuItems[1] = new Vehicle(5, 516, 0, gameMenu);
        this.mainMenuItems[2] = new Vehicle(6, 4, 0, optionsMenu);
        this.mainMenuItems[3] = new Vehicle(7, 4, 0, extrasMenu);
        this.mainMenuItems[4] = new Vehicle(8, 4, 0, helpMenu);
        int index = 5;
        if (!hideVariantMenu) {
            if (variant == 2) {
                index++;
                this.mainMenuItems[5] = new Vehicle(284, 4, 0, variantMenu);
            } else if (variant == 1) {
                index++;
                this.mainMenuItems[5] = new Vehicle(251, 4, 0, variantMenu);
            } else if (variant == 3) {
                index++;
                this.mainMenuItems[5] = new Vehicle(285, 4, 0, variantMenu);
            }
        } else {
            // The array keeps its length, and the lowered count leaves its last slot out.
            itemCount--;
        }
        if (showExtraMenuItem) {
            this.mainMenuItems[index] = new Vehicle(9, 131072, 0, null);
            index++;
        }
        // The exit entry always takes the slot after the last one filled.
        this.mainMenuItems[index] = new Vehicle(10, 1, 0, null);
        mainMenu = new Vehicle(37, this.mainMenuItems, itemCount, 1);
        // Rebuilding always returns navigation to the main menu and clears the changed and closed
        // flags.
        currentMenu = mainMenu;
        menuChanged = false;
        menuClosed = false;
    }

    private void updateState() {
        if (this.player2.crashed && !this.player2.finished) {
            this.phase = 3;
        } else if (!this.player2.dirtyFlag) {
            // A crash that is not finished takes precedence, then the dirty flag. Otherwise
            // colorAlpha -1 gives 5, -2 with visible false gives 2, and anything else gives 1.
            this.phase = this.player2.colorAlpha == -1 ? 5 : (this.player2.colorAlpha == -2 && !this.player2.visible ? 2 : 1);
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
