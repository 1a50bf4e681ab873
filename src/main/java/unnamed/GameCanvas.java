package unnamed;

import com.iplay.ff43d.FF43D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;

/**
 * Canvas and Runnable for the game. The 2D helpers below draw through the static screenGraphics,
 * and the 3D helpers draw through graphics3D.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public volatile int stateCode;
    public volatile boolean busy2;
    public volatile int pendingValue;
    public int[][] frameTable;
    public int[][] itemIds;
    public int[] gridLimits;
    public int[] gridExcluded;
    public int[] damageTable;
    public int[][] itemCostTable;
    public int[] itemCosts;
    public int[][] stageTimes;
    public int[][] frameSetA;
    public int[][] frameSetB;
    public int[][] frameSetC;
    public int[][] frameSetD;
    public int[] frameSetIdle;
    public int[][][] frameSetMain;
    public int[] frameSetF;
    public int[] labelIds;
    public int[] backgroundIds;
    public int[] altBackgroundIds;
    public int[] portraitIds;
    public int[] cornerIcons;
    public int[] glowMeshIds;
    public int[] shadowMeshIds;
    public int[] iconMeshIds;
    public int[][] codeTable;
    private static FF43D midlet;
    public static boolean initialized2;
    public static int variant;
    public static String platformIpc = "IPC";
    public static String platformSpr = "SPR";
    public static String platformCng = "CNG";
    public static boolean showRawErrors = false;
    public static Graphics screenGraphics;
    public static String memoryFullMessage = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@publisher.example.";
    public static boolean errorDialogEnabled = false;
    public static boolean errorDialogShown = false;
    public CompositingMode blendMode;
    public Thread gameThread;
    public int stage;
    public int menuIndex;
    public int slotCount;
    public Transform viewTransform2;
    public int flags;
    public int elapsedTime;
    public boolean timerRunning;
    public boolean gameStarted;
    public boolean canEnterCode;
    public boolean paused;
    public Vehicle font;
    public boolean ready;
    public long startTime;
    public long startTime2;
    public long frameTime;
    public int lastKey;
    public Mesh[] meshes;
    public Transform[] transforms;
    public Transform worldTransform;
    public Mesh mesh;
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
    public Image[] images2;
    public long startTime3;
    public boolean running;
    public int screenWidth;
    public int screenHeight;
    public boolean loaded;
    public boolean exitRequested;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean confirmed2;
    public int cursorPos;
    public boolean finished3;
    public boolean hasCatalogUrl;
    public String catalogUrl;
    public boolean active2;
    public int frameCount;
    public int codeIndex;
    public int stateFlags;
    public int[] checkpointTimes;
    public int animStep;
    public int finishTime;
    public int[] cameraPosition;
    public int[] cameraLook;
    public int fadeLevel;
    public int elapsedTime2;
    public int inputState;
    public int battlePhase;
    public int charIndex;
    public int secondTextIndex;
    public int choiceIndex;
    public int delayCounter;
    public int phase;
    public int itemTotal;
    public int scrollOffset;
    public int textOffsetY;
    public boolean bossTriggered;
    public int lastChoice;
    public int pendingFlags;
    public int actionPhase;
    public boolean hasOverlay;
    public int animTimer;
    public int previousState;
    public int cameraX;
    public Transform cameraTransform;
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
    public Image backBuffer;
    public Graphics graphics;
    public short[] sineTable;
    public int[] curveTable;
    public int controlMode;
    public byte moveDirection;
    public short cursorItem;
    public int elapsedTime3;
    public int combo;
    public int bgIndex;
    public int animFrame;
    public int countdown;
    public boolean needsReset;
    public boolean finished;
    public int attackStep;
    public short[] bodyVertices;
    public short[] frameSetOne;
    public short[] frameSetTwo;
    public short[] armVertices;
    public short[] edgeIndices;
    public int groupCount;
    public int endIndex;
    public int groupOffset;
    public Vehicle sectorMap;
    public Vehicle sectorCursor;
    public int camX;
    public int camY;
    public int camZ;
    public int animFrame2;
    public float cameraDistance;
    public Vehicle player;
    public Vehicle player2;
    public Vehicle collisionChecker;
    public Image backBuffer2;
    public Graphics backGraphics;
    public CompositingMode compositing;
    public Appearance appearance;
    public Transform scratchTransform;
    public Mesh horizonMesh;
    public Mesh groundMesh;
    public Mesh fogMesh;
    public boolean overlayVisible;
    public Vehicle effects;
    public int bonusCount2;
    public int cameraRoll;
    public int cameraOffset;
    public int baseOffset;
    public int heightOffset;
    public int cameraPitch;
    public int bonusCount3;
    public int controlMode2;
    public int cameraMode;
    public int hitCount;
    public int boostTimer;
    public int bonusCount4;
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
    public boolean redrawNeeded;
    public int pendingFlags2;
    public int doneFlags;
    public int choiceIndex2;
    public int iconId;
    public boolean isLocked;
    public int[] digitImages;
    public int anchorTime;
    public String currentText;
    public int textOffset;
    public Mesh[] meshes2;
    public Mesh[] diamondMeshes;
    public boolean needsReload;
    public boolean busy;
    public int physicsTick;
    public int alertTimer;
    public int maxSpeed;
    public int turnRate;
    public int brakeDelay;
    public int boostTime;
    public int baseSpeed2;
    public float speedMultiplier;
    public Mesh skyMesh;
    public Image[] iconImages;
    public int actionCount;
    public Vehicle[] actors;
    public Vehicle[] decorations;
    public Vehicle[] bystanders;
    public Vehicle[] bullets;
    public Vehicle[] particles;
    public int routeIndex;
    public int lastInput;
    public int waveCount;
    public int waveIndex;
    public int collisionMask;
    public int deathTimer;
    public int lifeCount;
    public int lives;
    public int enemyCount;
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
    public int introTimer;
    public int[] vehicleTypes;
    public String text;
    public int maxComboSize;
    public int langIndex;
    public int textIndex;
    public int language;
    public String[] strings;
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
    public int color;
    public int baseTime;
    public int heldKeys;
    public int levelIndex;
    public int nextSceneIndex;
    public int deadline;
    public boolean gameOver;
    public boolean awaiting;
    public boolean overlayShown;
    public int elapsed;
    public int inputDelay;
    public int menuItemCount;
    public int menuHeight;
    public int firstVisibleRow;
    public boolean confirmPending;
    public boolean queuedIntro;
    public int menuLength;
    public int menuScroll;
    public int textEnd;
    public String currentText2;
    public int stageIndex;
    public int menuFrames;
    public int bgColor;
    public int grayColor;
    public int charWidth;
    public Vehicle[] alertItems;
    public Vehicle alertItem;
    public Vehicle[] lifeItems;
    public Vehicle lifeItem;
    public Vehicle[] rootItems;
    public Vehicle rootMenu;
    public Vehicle activeMenu;
    public Vehicle audio;
    public String[] menuItems;
    public int[] menuValues;
    public byte actionState;
    public byte nextActionState;
    public int chargeLevel;
    public int menuBaseY;
    public boolean fadingOut;
    public int fadeAccum;
    public boolean garageLoaded;
    public int requiredCount;
    public int accumulator;
    public int boxStep;
    public int animTimer2;
    public boolean controlsEnabled;
    public int loopState;
    public int itemColor;
    public boolean destroyed;
    public boolean hasCheckpoint;
    public boolean gameOver2;
    public int pauseTicks;
    public int selectedScore;
    public boolean confirmed;
    public boolean nameIsStored;
    public boolean hasDetails;
    public boolean errorFlag;
    public int startOffset;
    public int[] scoreIds;
    public long[] scoreTimes;
    public String[] fallbackStrings;
    public String inputName;
    public String playerName;
    public String localeFallback;
    public String infoLine1;
    public String infoLine2;
    public String infoLine3;
    public String infoLine4;
    public String promptText;
    public String currentText3;
    public int boxWidth;
    public int boxHeight;
    public int footerHeight;
    public int textBaseY;
    public int boxLeft;
    public int charSpacing;
    public int animValueA;
    public int animValueB;
    public int animValueC;
    public int animTargetA;
    public int animTargetB;
    public int animTargetC;
    public int animValueD;
    public int animTargetD;
    public int animValueE;
    public int animTargetE;
    public Mesh[] garageMeshes;
    public boolean finished2;
    public boolean canSaveA;
    public boolean canSaveB;
    public int stageSelect;
    public boolean cutsceneDone;
    public short meshCount;
    public short inputCode;
    public short boneCount;
    public short[] boneIds2;
    public short[] partCounts;
    public short[][][] partFrames;
    public short laneCount;
    public short tileTotal;
    public short[] tileIds;
    public short[][] animCounts;
    public short[][][][] animFrames;
    public String[] keyLabels;
    public int nameStartTime;
    public int lastKey2;
    public int lastKeyTime;
    public int nameLength;
    public int altNameLength;
    public char currentChar;
    public int charPos;
    public boolean nameEntryInit;
    public int inputMode;
    public String message;
    public boolean alignRight;
    public int holdCount;
    public char[] nameBuffer;
    public char[] nameBuffer2;
    public Vehicle canvasScene;
    public Random random;
    public int[] frameCounts;
    public int[] frameIndices;
    public int[] frameTimes;
    public int[] frameIds;
    public int[] frameOffsets;
    public int[] frameFlags;
    public Transform rootTransform;
    public float[] matrixValues;
    public boolean loading;
    public boolean repaintDone;
    public boolean initialized;

    private boolean loadAndCheck(String path) {
        loadMeshes(path, 3);
        return true;
    }

    /**
     * storyIndex picks the text set: 0 game modes, 1 controls, 2 about, 3 credits. language picks
     * the file: 0 eng, 1 fre, 2 itl, 3 ger, 4 spn. An index outside those ranges throws
     * ArrayIndexOutOfBoundsException. The table is rebuilt on every call.
     */
    private String getTextFileName(int storyIndex) {
        return (new String[][]{{"text_eng_gamemodes.txt", "text_fre_gamemodes.txt", "text_itl_gamemodes.txt",
                "text_ger_gamemodes.txt", "text_spn_gamemodes.txt"},
                {"text_eng_controls.txt", "text_fre_controls.txt", "text_itl_controls.txt", "text_ger_controls.txt",
                "text_spn_controls.txt"},
                {"text_eng_about.txt", "text_fre_about.txt", "text_itl_about.txt", "text_ger_about.txt",
                "text_spn_about.txt"},
                {"text_eng_credits.txt", "text_fre_credits.txt", "text_itl_credits.txt", "text_ger_credits.txt",
                "text_spn_credits.txt"}})[storyIndex][language];
    }

    /**
     * Draws a 26-pixel-tall full-width band. Each fill paints over the one before it, so the order
     * matters. The result from the top is 2 rows of black, 1 white row, 20 rows of 6646889, 1
     * white row, then 2 rows of black.
     */
    private void drawMenuItem(int yloc) {
        int inner = yloc + 2;
        fillRect(0, yloc, screenWidth, 26, 0);
        fillRect(0, inner, screenWidth, 22, 16777215);
        fillRect(0, inner + 1, screenWidth, 20, 6646889);
    }

    private void renderMesh(Mesh meshes[], Transform imgt, int num) {
        graphics3D.render(meshes[num], imgt);
    }

    // Step from one value toward another; at least one unit unless already there.
    private static int compareWithTolerance(int from, int to, float factor) {
        float diff = to - from;
        // Both inputs are ints, so diff is either 0 or at least 1 in size, and only equal values
        // return 0 here.
        if (diff < 0.001F && diff > -0.001F)
            return 0;
        float step = diff * factor;
        // The cast truncates toward zero. From 0 to 25 with factor 0.1 the step is 2.5 and 2 is
        // returned. From 0 to 5 the step is 0.5, so it falls through and returns 1. A step of
        // exactly ±1.0 also falls through and returns ±1.
        if (step > 1.0F || step < -1.0F)
            return (int) step;
        return diff < 0.0F ? -1 : 1;
    }

    /**
     * Reads one packed camera-track entry. The low 16 bits of entry index+1 give the position of a
     * target entry. The result is the sign-extended high 16 bits of that target entry. As a side
     * effect, animFrame is set to entry index. Any exception is reported, and -1 is returned.
     */
    public final int readPacked(int index) {
        Throwable e;
        try {
            loadAsset(index);
            // The low half is read as a signed short, so values 0x8000 and above become a negative
            // index. That throws, and the call ends in the -1 path.
            int target = (short) ((cameraTrackData[index + 1] & 0xffff) >> 0) + 0;
            // The arithmetic shift keeps the sign. For example, a target entry of 0xFFFE0003
            // yields -2.
            short value = (short) ((cameraTrackData[target] & ~0xffff) >> 16);
            animFrame = (cameraTrackData[index + 0] & ~0) >> 0;
            return value;
        } catch (Exception ex) {
            e = ex;
            e.printStackTrace();
        } catch (Error err) {
            e = err;
        }
        failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 875, e.toString());
        return -1;
    }

    /**
     * Loads only names containing ".png" after position 0. Any other name, including one that
     * starts with ".png", returns null. The leading "/" makes the path relative to the resource
     * root. A load failure is reported, and null is returned.
     */
    public static Image loadImage(String fileName) {
        Throwable e;
        try {
            if (fileName.indexOf(".png") > 0)
                return Image.createImage("/" + fileName);
            return null;
        } catch (Exception ex) {
            e = ex;
            e.printStackTrace();
        } catch (Error err) {
            e = err;
        }
        failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\renderer_java.hpp", 483, e.toString());
        return null;
    }

    private void updatePlayState() {
        Throwable e;
        try {
            // Music 642 is loaded and looped only while cursorPos (the volume) is positive. Errors
            // are reported and not rethrown.
            updateState();
            if (cursorPos > 0) {
                loadSound(642);
                playLooping(642);
            }
            return;
        } catch (Exception ex) {
            e = ex;
            e.printStackTrace();
        } catch (Error err) {
            e = err;
        }
        failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_play_share.hpp", 136, e.toString());
    }

    private void drawValueIndicators() {
        int value = actors[1].timer;
        fillRect(117, 48, 12, 11, heatColor(value));
        drawSprite(304, 117, 48);
        value -= 29866;
        fillRect(130, 48, 12, 11, heatColor(value));
        drawSprite(292, 130, 48);
        fillRect(143, 48, 12, 11, heatColor(value - 29866));
        drawSprite(284, 143, 48);
    }

    public final void sizeChanged(int width, int height) {
        screenWidth = getWidth();
        screenHeight = getHeight();
    }

    private synchronized void postToScene(int x, int y) {
        canvasScene.setVolume(x, y);
    }

    public final int cosInterpolated(int angle) {
        // sinInterpolated takes a 256-entry table with 8 fractional bits, so a full turn is 65536
        // and 16384 is a quarter turn.
        return sinInterpolated(angle + 16384);
    }

    private void loadOverlayMesh(String path) {
        // Only the first mesh of the set is kept, and its appearance 0 is changed in place.
        mesh = loadMeshes(path, 5)[0];
        Appearance meshAppearance = mesh.getAppearance(0);
        meshAppearance.setCompositingMode(compositeE);
        meshAppearance.setPolygonMode(fillPolygonMode);
    }

    /**
     * Must be matched by endRender3D before the same Graphics is bound again. M3G throws
     * IllegalStateException on a second bindTarget while a target is bound.
     */
    private void beginRender3D() {
        // The depth buffer is enabled, and no rendering hints are set.
        graphics3D.bindTarget(screenGraphics, true, 0);
        graphics3D.clear(backgroundA);
        graphics3D.setCamera(camera, cameraTransform);
    }

    private void freeMenuResources() {
        releaseSprite(600);
        releaseSprite(596);
        releaseSprite(610);
        releaseSprite(606);
    }

    public GameCanvas() {
        Bootstrap.attach(this);
    }

    public final int nextRandom() {
        return random.nextInt();
    }

    private void clearScene(boolean flag) {
        canvasScene.applySettings();
    }

    private void advanceScene() {
        canvasScene.refreshSounds();
    }

    private void beginScene() {
        canvasScene.stopAllSounds();
    }

    private void endRender3D() {
        graphics3D.releaseTarget();
    }

    public final int curveValue(int position) {
        return curveTable[-position];
    }

    // Linear interpolation in the curve table, 8 fractional bits.
    public final int curveValueInterpolated(int position) {
        // Callers pass zero or negative positions, because the table index is the negated value.
        // For example, position -384 gives pos 384, entry 1 and fraction 128, which is halfway
        // between entries 1 and 2.
        int pos = -position;
        int base = curveTable[pos >> 8];
        // pos - (pos & ~0xff) equals pos & 0xff, the fractional part.
        return base + ((curveTable[1 + (pos >> 8)] - base) * (pos - (pos & ~0xff)) >> 8);
    }

    // Sine from a 256-entry table, angle has 8 fractional bits.
    public final int sinInterpolated(int angle) {
        // The index is masked to 0..255, so angles wrap. Negative angles and angles past 65535
        // land on the same table entries as their value modulo 65536.
        short base = sineTable[angle >> 8 & 0xff];
        // The + binds before &, so the next index is (1 + whole) & 0xff. Entry 255 therefore
        // interpolates toward entry 0. For example, angle 16512 (0x4080) lands halfway between
        // entries 64 and 65.
        return base + ((sineTable[1 + (angle >> 8) & 0xff] - base) * (angle - (angle & ~0xff)) >> 8);
    }

    /**
     * Takes whole table steps, 256 per turn, unlike sinInterpolated, which takes 65536 per turn.
     */
    public final int sin(int angle) {
        return sineTable[angle & 0xff];
    }

    public final int cos(int angle) {
        // 64 steps is a quarter turn on the 256-step scale.
        return sineTable[angle + 64 & 0xff];
    }

    private int readNextCounted() {
        int value = nextSequenceValue();
        // Each counted read uses up one unit of delayCounter.
        delayCounter--;
        return value;
    }

    private int syncStartOffset() {
        startOffset = elapsedTime;
        return startOffset;
    }

    private int bonusTotal() {
        return bonusCount2 + bonusCount3;
    }

    public final void resetAll() {
        resetState();
        cutsceneDone = false;
    }

    /**
     * Only stores the rectangle. drawRect, fillRect and drawLine apply it on every call.
     */
    private void setClipRect(int x, int y, int width, int height) {
        this.clipX = x;
        this.clipY = y;
        this.clipWidth = width;
        clipHeight = height;
    }

    private void setViewport(int x, int y, int width, int height) {
        graphics3D.setViewport(x, y, width, height);
    }

    private void drawRect(int x, int y, int width, int height, int color) {
        screenGraphics.setColor(color);
        // The clip is set again on every call because the arrow helpers leave the clip at full
        // screen.
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        screenGraphics.drawRect(x, y, width, height);
    }

    private void fillRect(int x, int y, int width, int height, int color) {
        screenGraphics.setColor(color);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        screenGraphics.fillRect(x, y, width, height);
    }

    private void drawLine(int x1, int y1, int x2, int y2, int color) {
        screenGraphics.setColor(color);
        screenGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
        screenGraphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * A 5-pixel-wide triangle in fixed orange. Its base runs from x-2 to x+2 on row y, and its tip
     * is at (x, y-3). The full-screen clip ignores setClipRect.
     */
    private void drawUpArrow(int x, int y) {
        y += 0;
        x += 0;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(255, 174, 64);
        screenGraphics.drawLine(x - 2, y, x + 2, y);
        screenGraphics.drawLine(x - 2, y, x, y - 3);
        screenGraphics.drawLine(x + 2, y, x, y - 3);
        screenGraphics.drawLine(x, y - 1, x, y - 2);
    }

    /**
     * Mirror of drawUpArrow. The base is on row y, and the tip is at (x, y+3).
     */
    private void drawDownArrow(int x, int y) {
        y += 0;
        x += 0;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(255, 174, 64);
        screenGraphics.drawLine(x - 2, y, x + 2, y);
        screenGraphics.drawLine(x - 2, y, x, y + 3);
        screenGraphics.drawLine(x + 2, y, x, y + 3);
        screenGraphics.drawLine(x, y + 1, x, y + 2);
    }

    /**
     * 3 pixels wide and 5 rows tall, with the tip at (x+2, y+2).
     */
    private void drawRightArrow(int x, int y) {
        x += 0;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(255, 174, 64);
        y += 0;
        screenGraphics.drawLine(x, y, x, y);
        screenGraphics.drawLine(x, y + 1, x + 1, y + 1);
        screenGraphics.drawLine(x, y + 2, x + 2, y + 2);
        screenGraphics.drawLine(x, y + 3, x + 1, y + 3);
        screenGraphics.drawLine(x, y + 4, x, y + 4);
    }

    /**
     * Mirror of drawRightArrow. The flat side is at x+2, and the tip is at (x, y+2).
     */
    private void drawLeftArrow(int x, int y) {
        x += 0;
        int right = x + 2;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(255, 174, 64);
        y += 0;
        screenGraphics.drawLine(right, y, right, y);
        screenGraphics.drawLine(x + 1, y + 1, right, y + 1);
        screenGraphics.drawLine(x, y + 2, right, y + 2);
        screenGraphics.drawLine(x + 1, y + 3, right, y + 3);
        screenGraphics.drawLine(right, y + 4, right, y + 4);
    }

    // Points are stored 5 shorts each: x, y, ?, sector, ?
    private void assignSectors(short[] points, int count) {
        int lastX = -1;
        int lastY = -1;
        sectorCursor.resetState();
        // count must not exceed points.length / 5. On the first point, lastX and lastY are -1.
        for (int index = 0; index < count; index++) {
            // The cursor is reset whenever its x or y differs from the coordinates of the previous
            // lookup.
            if (lastX != sectorCursor.count || lastY != sectorCursor.currentIndex) {
                sectorCursor.resetState();
            }
            // Coordinates are shifted left 12 bits, and y is negated. For example, point (3, 2) is
            // looked up at (12288, -8192).
            lastX = points[index * 5 + 0] << 12;
            lastY = -points[index * 5 + 1] << 12;
            sectorMap.slideOnTrack(lastX, lastY, sectorCursor);
            points[index * 5 + 3] = sectorCursor.selectedIndex;
        }
    }

    // Finds the last frame whose start time is not after the given time; negative start times are skipped.
    private static int findKeyframe(short[][] frames, int count, int time) {
        // Returns -1 when there are no frames. Returns 0 when time is before the second frame's
        // start. For example, with start times {0, 10, -1, 30}, count 4 and time 25, the result is
        // 1. With time 35 the result is 3.
        if (count != 0 && frames != null && frames[0] != null) {
            int found = 0;
            int next = 0;
            while (next < count - 1 && time >= frames[next][0]) {
                for (next = found + 1; frames[next][0] < 0; next++) {}
                if (time >= frames[next][0]) {
                    found = next;
                }
            }
            return found;
        }
        return -1;
    }

    public final String mapText(String source) {
        int length = source.length();
        char[] chars = source.toCharArray();
        // Maps one char at a time, so the result has the same length as source.
        for (int index = 0; index < length; index++) {
            chars[index] = (char) charIndex(chars[index]);
        }
        return new String(chars);
    }

    private static void showError(String prefix, String detail) {
        // With the dialog enabled, only the first error shows a TextBox, and every later one is
        // dropped. The detail is replaced by memoryFullMessage unless showRawErrors is set.
        if (errorDialogEnabled) {
            if (!errorDialogShown) {
                if (!showRawErrors) {
                    detail = memoryFullMessage;
                }
                // 131072 is TextField.UNEDITABLE. The box holds at most 1000 chars, and TextBox
                // throws IllegalArgumentException if detail is longer.
                TextBox box = new TextBox("", detail, 1000, 131072);
                Display.getDisplay(midlet).setCurrent(box);
                errorDialogShown = true;
                return;
            }
        } else {
            // With the dialog disabled, every error goes to the console as prefix followed by
            // detail.
            System.out.println(prefix.concat(detail));
        }
    }

    public static void setPlatform(String code) {
        // A null code leaves variant unchanged. The matching is case-sensitive: SPR gives 2, CNG
        // gives 3, IPC gives 1, and any other code gives -99.
        if (code != null) {
            int platform;
            if (!code.equals(platformSpr)) {
                if (!code.equals(platformCng)) {
                    if (!code.equals(platformIpc)) {
                        platform = -99;
                    } else {
                        platform = 1;
                    }
                } else {
                    platform = 3;
                }
            } else {
                platform = 2;
            }
            variant = platform;
        }
    }

    public static int findChar(String source, int start, int end, char c) {
        // Returns the index of c in [start, end), or end when c is absent. If start is already at
        // or past end, start is returned unchanged.
        for (; start < end && source.charAt(start) != c; start++) {}
        return start;
    }

    // The first char gives the count, each following char one value.
    public static int[] readIntArray(int offset, String data) {
        // The array takes count + 1 chars from offset onward. A shorter string throws
        // StringIndexOutOfBoundsException.
        int pos = offset + 1;
        char count = data.charAt(offset);
        int[] values = new int[count];
        for (int index = 0; index < count; index++) {
            int nextPos = pos + 1;
            int value = data.charAt(pos);
            // Chars above 32767 become 32767 - value, so 32768 maps to -1 and 40000 maps to -7233.
            // The encodable range is -32768..32767.
            if (value > 32767) {
                value = 32767 - value;
            }
            values[index] = value;
            pos = nextPos;
        }
        return values;
    }

    public static Texture2D createTexture(String name, Image image, boolean alpha) {
        // A name starting with "/a_" or "/A_" forces an alpha texture whatever the argument says.
        if (name.startsWith("/a_") || name.startsWith("/A_")) {
            alpha = true;
        }
        Image2D image2D;
        if (!alpha) {
            // 99 is Image2D.RGB and 100 is Image2D.RGBA. M3G requires power-of-two image sizes for
            // a Texture2D.
            image2D = new Image2D(99, image);
        } else {
            image2D = new Image2D(100, image);
        }
        Texture2D texture = new Texture2D(image2D);
        // 208 means the base level only, with no mipmaps, and 210 means nearest-pixel sampling.
        texture.setFiltering(208, 210);
        // 241 repeats the texture on both axes.
        texture.setWrapping(241, 241);
        // 228 replaces the fragment color with the texture color.
        texture.setBlending(228);
        return texture;
    }
}
