package unnamed;

import com.iplay.ff43d.FF43D;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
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
import java.io.IOException;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;
import java.io.DataInputStream;
import java.io.InputStreamReader;
import javax.microedition.m3g.Loader;
import javax.microedition.m3g.Object3D;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Canvas and Runnable for the game. The 2D helpers below draw through the static screenGraphics,
 * and the 3D helpers draw through graphics3D.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public volatile int serverRequest;
    public volatile boolean responseReceived;
    public volatile int pendingValue;
    public int[][] countdownGoSprites;
    public int[][] championshipEventTextIds;
    public int[] storyMissionCounts;
    public int[] secondArcFirstMission;
    public int[] finalRaceFees;
    public int[][] partPrices;
    public int[] partHeatReductions;
    public int[][] championshipParTimes;
    public int[][] finalRaceScripts;
    public int[][] lostRaceScripts;
    public int[][] quickRaceScripts;
    public int[][] championshipScripts;
    public int[] prologueScript;
    public int[][][] storyMissionScripts;
    public int[] cheatPrefixKeys;
    public int[] labelIds;
    public int[] resultBannerSprites;
    public int[] bustedBannerSprites;
    public int[] wrongWayWarningSprites;
    public int[] clockLabelSprites;
    public int[] lapLabelSprites;
    public int[] positionLabelSprites;
    public int[] countdownDigitSprites;
    public int[][] cheatCodes;
    private static FF43D midlet;
    public static boolean recordStoreFull;
    public static int platformId;
    public static String platformIpc = "IPC";
    public static String platformSpr = "SPR";
    public static String platformCng = "CNG";
    public static boolean showRawErrors = false;
    public static Graphics screenGraphics;
    public static String memoryFullMessage = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@publisher.example.";
    public static boolean errorDialogEnabled = false;
    public static boolean errorDialogShown = false;
    public CompositingMode alphaBlendMode;
    public Thread gameThread;
    public int stage;
    public int listTopLine;
    public int loadedMenuItemCount;
    public Transform menuSceneTransform;
    public int flags;
    public int elapsedTime;
    public boolean timerRunning;
    public boolean gameStarted;
    public boolean updatedSinceSetup;
    public boolean paused;
    public Vehicle font;
    public boolean showFps;
    public long lastPaintEndTime;
    public long paintDoneTime;
    public long frameTime;
    public int storedMeshCount;
    public Mesh[] meshes;
    public Transform[] transforms;
    public Transform worldTransform;
    public Mesh indicatorMesh;
    public PolygonMode perspectivePolygonMode;
    public PolygonMode polygonMode;
    public CompositingMode opaqueNoDepthMode;
    public CompositingMode opaqueWriteMode;
    public CompositingMode additiveMode;
    public CompositingMode additiveNoDepthMode;
    public CompositingMode defaultOpaqueMode;
    public CompositingMode alphaWriteMode;
    public int[] resourceTable;
    public Image[] images;
    public byte[][] dataBanks;
    public Image[] alternateImages;
    public long lastTickTime;
    public boolean resourcesLoaded;
    public int screenWidth;
    public int screenHeight;
    // Set while the canvas is hidden; volatile, as the game loop waits it out without a call.
    public volatile boolean canvasHidden;
    public boolean exitRequested;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public boolean soundOn;
    public int soundVolume;
    public boolean noticePending;
    public boolean hasCatalogUrl;
    public String catalogUrl;
    public boolean initializing;
    public int frameCount;
    public int codeIndex;
    public int cheatFlags;
    public int[] enteredCheatKeys;
    public int cutsceneId;
    public int cutsceneNextState;
    public int[] cameraPosition;
    public int[] cameraAngles;
    public int countdownStepsShown;
    public int playerRoadWraps;
    public int storyCommand;
    public int storyMode;
    public int storyTextId;
    public int storySubTextId;
    public int storyPictureId;
    public int scriptCursor;
    public int scriptKind;
    public int wrappedLineCount;
    public int scrollOffset;
    public int visibleLineSpan;
    public boolean prologueStoryTriggered;
    public int loadedStoryPicture;
    public int storySpriteFlags;
    public int resultsPage;
    public boolean pauseActionIconShown;
    public int pendingPauseAction;
    public int stateBeforePause;
    public int raceKeysDown;
    public Transform cameraTransform;
    public Background depthClearBackground;
    public Background colorClearBackground;
    public Graphics3D graphics3D;
    public float aspectRatio;
    public float raceViewAspectRatio;
    public Camera camera;
    public Transform workTransform;
    public Transform inverseCameraTransform;
    public Transform spareTransform;
    public float[] horizonMatrix;
    public float[] carMatrixValues;
    public Image backBuffer;
    public Graphics backBufferGraphics;
    public short[] sineTable;
    public int[] curveTable;
    public int inGameState;
    public byte moveDirection;
    public short keyRepeatTimer;
    public int raceClock;
    public int raceFrameCount;
    public int loadedLanguage;
    public int bankReadOffset;
    public int loadingStep;
    public boolean needsReset;
    public boolean newRecord;
    public int currentLapTime;
    public short[] mainRoutePoints;
    public short[] alternateRoutePoints;
    public short[] thirdRoutePoints;
    public short[] fourthRoutePoints;
    public short[] trafficRoutePoints;
    public int openRoadStartPoint;
    public int openRoadEndPoint;
    public int openRoadSpanX;
    public Vehicle sectorMap;
    public Vehicle sectorCursor;
    public int camX;
    public int camY;
    public int camZ;
    public int cameraTargetHeading;
    public float cameraFieldOfView;
    public Vehicle player;
    public Vehicle currentEvent;
    public Vehicle eventInfo;
    public Image carTextureImage;
    public Graphics carTextureGraphics;
    public CompositingMode compositing;
    public Appearance appearance;
    public Transform scratchTransform;
    public Mesh unusedLightMesh;
    public Mesh brakeLightMesh;
    public Mesh sirenLightMesh;
    public boolean chaseCameraActive;
    public Vehicle cameraProbe;
    public int cameraYaw;
    public int cameraTilt;
    public int cameraOffset;
    public int baseOffset;
    public int heightOffset;
    public int cameraPitch;
    public int cameraYawOffset;
    public int cameraView;
    public int cameraMode;
    public int slowMotionTimer;
    public int impactCameraTimer;
    public int airborneCameraSide;
    public int mainRoutePointCount;
    public int alternateRoutePointCount;
    public int thirdRoutePointCount;
    public int fourthRoutePointCount;
    public int trafficRoutePointCount;
    public int mainRouteSpacing;
    public int alternateRouteSpacing;
    public int thirdRouteSpacing;
    public int fourthRouteSpacing;
    public int trafficRouteSpacing;
    public int layoutSceneryCount;
    public int[] layoutSceneryPairs;
    public int checkpointCount;
    public int[] checkpointPositions;
    public boolean redrawNeeded;
    public int pendingTip;
    public int shownTipFlags;
    public int messageEndTime;
    public int iconId;
    public boolean importantMessageShown;
    public int[] digitImages;
    public int wrongWayStartTime;
    public String currentText;
    public int openRoadLapShiftX;
    public Mesh[] minimapMeshes;
    public Mesh[] diamondMeshes;
    public boolean minimapRequested;
    public boolean busy;
    public int physicsTick;
    public int pauseMenuRow;
    public int aiCatchUpGap;
    public int aiCatchUpBoost;
    public int aiLeadSlowdownRange;
    public int aiLeadSlowdown;
    public int aiLateralPullLimit;
    public float damageMultiplier;
    public Mesh wheelMesh;
    public Image[] carBaseTextures;
    public int playerPosition;
    public Vehicle[] actors;
    public Vehicle[] copCars;
    public Vehicle[] trafficCars;
    public Vehicle[] sortedCars;
    public Vehicle[] allCars;
    public int copSpawnTimer;
    public int lastInput;
    public int stuckAgainstWallTime;
    public int overturnedTime;
    public int visibleSectorMask;
    public int nearestPointIndex;
    public int secondNearestPointIndex;
    public int thirdNearestPointIndex;
    public int activeCopCount;
    public boolean[] visibleFlags;
    public int pointCount;
    public int[] rangeTable;
    public short[] pointPositions;
    public short[] linkSectorMasks;
    public short[] linkObjectIndices;
    public int sceneryObjectCount;
    public short[] sceneryMeshIds;
    public int[] sceneryPlacements;
    public Vehicle frontDecalMenu;
    public Vehicle[] spoilerItems;
    public Vehicle spoilerMenu;
    public Vehicle[] partsShopItems;
    public Vehicle partsShopMenu;
    public Vehicle[] garageItems;
    public Vehicle garageMenu;
    public Vehicle[] careerItems;
    public Vehicle careerMenu;
    public Vehicle[] recordsItems;
    public Vehicle recordsMenu;
    public Vehicle[] challengeItems;
    public Vehicle challengeMenu;
    public Vehicle[] optionsItems;
    public Vehicle optionsMenu;
    public Vehicle[] helpItems;
    public Vehicle helpMenu;
    public Vehicle[] onlineItems;
    public Vehicle onlineMenu;
    public Vehicle[] ratingItems;
    public Vehicle ratingMenu;
    public Vehicle[] serverMessageItems;
    public Vehicle serverMessageMenu;
    public Vehicle[] highScoreItems;
    public Vehicle highScoreMenu;
    public Vehicle[] gameItems;
    public int introTimer;
    public int[] vehicleTypes;
    public String text;
    public int maxChoiceIndex;
    public int langIndex;
    public int textIndex;
    public int language;
    public String[] strings;
    public Vehicle[] languageOptionItems;
    public Vehicle languageMenu;
    public Vehicle[] unlinkedRecordsItems;
    public Vehicle[] circuitLayoutItems;
    public Vehicle circuitLayoutMenu;
    public Vehicle[] quickRaceItems;
    public Vehicle[] championshipRaceItems;
    public Vehicle championshipRaceMenu;
    public Vehicle[] missionPickerItems;
    public Vehicle missionPickerMenu;
    public Vehicle[] carModelItems;
    public Vehicle carModelMenu;
    public Vehicle[] colorItems;
    public Vehicle colorMenu;
    public Vehicle[] rearDecalItems;
    public Vehicle rearDecalMenu;
    public Vehicle[] frontDecalItems;
    public int highlightTextColor;
    public int menuClock;
    public int heldKeys;
    public int previewCarModel;
    public int pendingCarModel;
    public int carSwapTime;
    public boolean carSwapPending;
    public boolean previewCarReady;
    public boolean carSwapIconShown;
    public int previewYaw;
    public int previewPitch;
    public int fontHeight;
    public int menuHeight;
    public int firstVisibleRow;
    public boolean confirmPending;
    public boolean queuedIntro;
    public int dialogLineCount;
    public int dialogScrollLine;
    public int dialogVisibleLines;
    public String dialogText;
    public int stageIndex;
    public int missionIndex;
    public int primaryTextColor;
    public int grayColor;
    public int dialogMargin;
    public Vehicle[] scoreReplyItems;
    public Vehicle scoreReplyMenu;
    public Vehicle[] ratingReplyItems;
    public Vehicle ratingReplyMenu;
    public Vehicle[] rootItems;
    public Vehicle rootMenu;
    public Vehicle activeMenu;
    public Vehicle previewCar;
    public String[] textFileLines;
    public int[] textLineFlags;
    public byte actionState;
    public byte previousActionState;
    public int dialogChoice;
    public int textRowHeight;
    public boolean autoScrolling;
    public int autoScrollOffset;
    public boolean menuMusicStarted;
    public int textRowCount;
    public int textViewHeight;
    public int textLeftX;
    public int partPreviewTimer;
    public boolean partPreviewPending;
    public int loopState;
    public int itemColor;
    public boolean onlineDisabled;
    public boolean hasPlayerName;
    public boolean pendingScoreSubmit;
    public int highScoreCount;
    public int playerHighScoreRank;
    public boolean ratingSent;
    public boolean nameIsStored;
    public boolean statsReceived;
    public boolean onlineRequestFailed;
    public int requestStartTime;
    public int[] highScoreRanks;
    public long[] highScoreValues;
    public String[] highScoreNames;
    public String serverMessageText;
    public String playerName;
    public String playerPin;
    public String statBestScore;
    public String statRank;
    public String statPlayerCount;
    public String statRating;
    public String submittedRatingText;
    public String scoreReplyText;
    public int boxWidth;
    public int boxHeight;
    public int footerHeight;
    public int dialogTop;
    public int boxLeft;
    public int dialogPageLines;
    public int garageViewX;
    public int garageViewY;
    public int garageViewZ;
    public int garageViewTargetX;
    public int garageViewTargetY;
    public int garageViewTargetZ;
    public int garageViewPitch;
    public int garageViewTargetPitch;
    public int garageViewYaw;
    public int garageViewTargetYaw;
    public Mesh[] garageMeshes;
    public boolean lockIconDrawn;
    public boolean scoreSubmitEnabled;
    public boolean highScoresEnabled;
    public int stageSelect;
    public boolean nameEntryEnabled;
    public short cutsceneLength;
    public short cutsceneFrame;
    public short boneCount;
    public short[] boneIds2;
    public short[] cameraKeyCounts;
    public short[][][] cameraKeys;
    public short cutsceneCarCount;
    public short tileTotal;
    public short[] tileIds;
    public short[][] carKeyCounts;
    public short[][][][] carKeys;
    public String[] keyLabels;
    public int nameStartTime;
    public int lastEntryKey;
    public int lastKeyTime;
    public int pinCharIndex;
    public int nameCharIndex;
    public char currentChar;
    public int charPos;
    public boolean nameLookupPending;
    public int inputMode;
    public String message;
    public boolean nameFieldActive;
    public int registrationChoice;
    public char[] nameBuffer;
    public char[] pinBuffer;
    public Vehicle soundManager;
    public Random random;
    public int[] splineFirstSpan;
    public int[] splineLastSpan;
    public int[] splineMiddleSpan;
    public int[] keyPosition;
    public int[] keyAngles;
    public int[] keyZoom;
    public Transform cutsceneOffsetTransform;
    public float[] matrixValues;
    public boolean forcedRepaintRunning;
    public boolean repaintDone;
    public boolean initialized;
    public boolean fullSizeModels;
    public boolean objectsReady;
    public int heatPerHit;
    public int scriptPosition;
    public int scriptLength;
    public int actorStep;
    public int[][] statLabelIds;
    public int backgroundScroll;
    public int scrollStep;

    private boolean loadLevelMeshes(String path) {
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
    private void drawSelectionBar(int yloc) {
        int inner = yloc + 2;
        fillRect(0, yloc, screenWidth, 26, 0);
        fillRect(0, inner, screenWidth, 22, 16777215);
        fillRect(0, inner + 1, screenWidth, 20, 6646889);
    }

    private void renderMesh(Mesh meshes[], Transform transform, int index) {
        graphics3D.render(meshes[index], transform);
    }

    // Step from one value toward another; at least one unit unless already there.
    private static int easeStep(int from, int to, float factor) {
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
     * effect, bankReadOffset is set to entry index. Any exception is reported, and -1 is returned.
     */
    public final int readPacked(int index) {
        Throwable e;
        try {
            loadAsset(index);
            // The low half is read as a signed short, so values 0x8000 and above become a negative
            // index. That throws, and the call ends in the -1 path.
            int target = (short) ((resourceTable[index + 1] & 0xffff) >> 0) + 0;
            // The arithmetic shift keeps the sign. For example, a target entry of 0xFFFE0003
            // yields -2.
            short value = (short) ((resourceTable[target] & ~0xffff) >> 16);
            bankReadOffset = (resourceTable[index + 0] & ~0) >> 0;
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

    private void startMusicIfEnabled() {
        Throwable e;
        try {
            // Music 642 is loaded and looped only while soundVolume is positive. Errors
            // are reported and not rethrown.
            if (soundVolume > 0) {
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

    private synchronized void setSoundVolume(int x, int y) {
        soundManager.setVolume(x, y);
    }

    public final int cosInterpolated(int angle) {
        // sinInterpolated takes a 256-entry table with 8 fractional bits, so a full turn is 65536
        // and 16384 is a quarter turn.
        return sinInterpolated(angle + 16384);
    }

    private void loadOverlayMesh(String path) {
        // Only the first mesh of the set is kept, and its appearance 0 is changed in place.
        indicatorMesh = loadMeshes(path, 5)[0];
        Appearance meshAppearance = indicatorMesh.getAppearance(0);
        meshAppearance.setCompositingMode(defaultOpaqueMode);
        meshAppearance.setPolygonMode(perspectivePolygonMode);
    }

    /**
     * Must be matched by endRender3D before the same Graphics is bound again. M3G throws
     * IllegalStateException on a second bindTarget while a target is bound.
     */
    private void beginRender3D() {
        // The depth buffer is enabled, and no rendering hints are set.
        graphics3D.bindTarget(screenGraphics, true, 0);
        graphics3D.clear(depthClearBackground);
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

    /** Sets the MIDlet and creates what the start needs and no other member creates. */
    private static final class Bootstrap {
        static void attach(GameCanvas c) {
            midlet = FF43D.instance;
            c.random = new Random();

            // Buffers that other members fill.
            c.keyLabels = new String[10];
            c.nameBuffer = new char[11];
            c.pinBuffer = new char[10];
            c.highScoreNames = new String[10];
            c.highScoreRanks = new int[10];
            c.highScoreValues = new long[10];
            c.images = new Image[72];
            c.alternateImages = new Image[72];
            c.dataBanks = new byte[16][];
            // The car paint is drawn into a 64x64 buffer, the size of the car textures.
            c.carTextureImage = Image.createImage(64, 64);
            // One car texture per car model.
            c.carBaseTextures = new Image[5];
            c.compositing = new CompositingMode();
            c.appearance = new Appearance();
            c.vehicleTypes = new int[10];
            c.enteredCheatKeys = new int[5];

            // Sprite ids, one per language (0..4). 0 is the shared blank sprite of data.bin.
            c.wrongWayWarningSprites = new int[5];
            c.resultBannerSprites = new int[5];
            c.bustedBannerSprites = new int[5];
            c.clockLabelSprites = new int[5];
            c.lapLabelSprites = new int[5];
            c.positionLabelSprites = new int[5];
            c.countdownGoSprites = new int[5][3];
            c.countdownDigitSprites = new int[9];

            // Text ids (strings[k] is line k + 1 of text_*.txt).
            c.labelIds = new int[] { 75, 76, 77, 78 };
            c.championshipEventTextIds = new int[][] {
                    { 291, 292, 293, 294 },
                    { 291, 292, 293, 294 },
                    { 291, 292, 293, 294 },
                    { 291, 292, 293, 294 } };
            c.statLabelIds = new int[][] {
                    { 45, 44, 46, 43 },
                    { 45, 44, 46, 43 },
                    { 45, 44, 46, 43 },
                    { 45, 44, 46, 43 } };

            // Career numbers, one entry per chapter 0..3: story missions (the races of
            // Vehicle.setupCupRace), the first mission of arc 2 (-1: none), the final race's fee.
            c.storyMissionCounts = new int[] { 3, 7, 8, 5 };
            c.secondArcFirstMission = new int[] { -1, 4, 4, -1 };
            c.finalRaceFees = new int[] { 500, 2500, 10000, 20000 };
            c.championshipParTimes = new int[][] {
                    { 300000, 300000, 300000, 300000 },
                    { 300000, 300000, 300000, 300000 },
                    { 300000, 300000, 300000, 300000 },
                    { 300000, 300000, 300000, 300000 } };
            // Part prices by car (0..3) and part (paint, spoiler, front decal, rear decal).
            c.partPrices = new int[][] {
                    { 100, 200, 150, 150 },
                    { 200, 400, 300, 300 },
                    { 300, 600, 450, 450 },
                    { 400, 800, 600, 600 } };
            c.partHeatReductions = new int[] { 50, 20, 20, 20 };

            // Cheat codes: '#' (key bit 16), then the two digits of the row number, so "#01" is
            // row 1. Digit key n is the bit 65536 << n; -1 ends a row.
            c.cheatPrefixKeys = new int[] { 16 };
            c.cheatCodes = new int[21][];
            for (int i = 0; i < 21; i++) {
                c.cheatCodes[i] = new int[] { 65536 << (i / 10), 65536 << (i % 10), -1 };
            }

            // Story scripts (GameCanvas.nextSequenceValue): -5 starts the race, -12 keeps the
            // results on screen, -6 ends the script; -10 first shows a titled text (strings[81]).
            // Final races and championship by chapter, quick race by chapter, the prologue, and
            // the lost-race script by the event's finishTime (0..13).
            int[] race = { -5, -12, -6 };
            c.finalRaceScripts = rows(4, race);
            c.lostRaceScripts = rows(14, new int[] { -12, -6 });
            c.quickRaceScripts = rows(4, race);
            c.championshipScripts = rows(4, race);
            // The prologue: forceRaceFinish (the cheats' finish now) moves its cursor to entry 58.
            c.prologueScript = new int[60];
            System.arraycopy(race, 0, c.prologueScript, 0, 3);
            System.arraycopy(race, 1, c.prologueScript, 58, 2);
            // Story missions by chapter and mission (storyMissionCounts of them).
            c.storyMissionScripts = new int[4][][];
            for (int i = 0; i < 4; i++) {
                c.storyMissionScripts[i] = rows(c.storyMissionCounts[i], new int[] { -10, 81, -5, -12, -6 });
            }
        }

        /** A table of count rows that all share one read-only row. */
        private static int[][] rows(int count, int[] row) {
            int[][] table = new int[count][];
            for (int i = 0; i < count; i++) {
                table[i] = row;
            }
            return table;
        }
    }

    public final int nextRandom() {
        return random.nextInt();
    }

    private void applyVolumeToSounds(boolean flag) {
        soundManager.applySettings();
    }

    private void refreshSoundPlayers() {
        soundManager.refreshSounds();
    }

    private void stopAllSoundPlayers() {
        soundManager.stopAllSounds();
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
        // Each counted read uses up one unit of scriptCursor.
        scriptCursor--;
        return value;
    }

    private int markRequestStart() {
        requestStartTime = elapsedTime;
        return requestStartTime;
    }

    private int totalCameraYaw() {
        return cameraYaw + cameraYawOffset;
    }

    public final void resetAll() {
        resetState();
        nameEntryEnabled = false;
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
                // The box holds at most 1000 chars, and TextBox throws IllegalArgumentException if
                // detail is longer.
                TextBox box = new TextBox("", detail, 1000, TextField.UNEDITABLE);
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
        // A null code leaves platformId unchanged. The matching is case-sensitive: SPR gives 2, CNG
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
            platformId = platform;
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

    /** Maps a character code to its glyph index in the font table. */
    private int charIndex(int ch)
    {
        int[] baseCodes = {223, 194, 202, 206, 212, 219, 193, 201, 205, 211, 218, 192, 200, 204, 210, 217, 196, 203, 207, 214,
                220, 209, 199, 244, 191, 161, 169, 176, 171, 187, 8222, 174, 32, 33, 34, 35, 36, 37, 38, 39, 40, 41,
                163, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 8364, 8203, 130, 63, 64, 65,
                66, 67, 68, 69, 70, 71, 72, 73, 74, 75, 76, 77, 78, 79, 80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 90, 226,
                92, 231, 241, 95, 8217, 97, 98, 99, 100, 101, 102, 103, 104, 105, 106, 107, 108, 109, 110, 111, 112,
                113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 234, 238, 251, 225, 233, 237, 243, 250, 224, 232, 236,
                242, 249, 228, 235, 239, 246, 252, 8221, 160};
        int[] charCodes = new int[146];
        charCodes[0] = 999999;
        charCodes[1] = 194;
        charCodes[2] = 202;
        charCodes[3] = 206;
        charCodes[4] = 212;
        charCodes[5] = 219;
        charCodes[6] = 193;
        charCodes[7] = 201;
        charCodes[8] = 205;
        charCodes[9] = 211;
        charCodes[10] = 218;
        charCodes[11] = 192;
        charCodes[12] = 200;
        charCodes[13] = 204;
        charCodes[14] = 210;
        charCodes[15] = 217;
        charCodes[16] = 196;
        charCodes[17] = 203;
        charCodes[18] = 207;
        charCodes[19] = 214;
        charCodes[20] = 220;
        charCodes[21] = 209;
        charCodes[22] = 199;
        charCodes[23] = 244;
        charCodes[24] = 191;
        charCodes[25] = 161;
        charCodes[26] = 169;
        charCodes[27] = 176;
        charCodes[28] = 171;
        charCodes[29] = 187;
        charCodes[30] = 8222;
        charCodes[31] = 174;
        charCodes[32] = 32;
        charCodes[33] = 33;
        charCodes[34] = 34;
        charCodes[35] = 35;
        charCodes[36] = 36;
        charCodes[37] = 37;
        charCodes[38] = 38;
        charCodes[39] = 39;
        charCodes[40] = 40;
        charCodes[41] = 41;
        charCodes[42] = 163;
        charCodes[43] = 43;
        charCodes[44] = 44;
        charCodes[45] = 45;
        charCodes[46] = 46;
        charCodes[47] = 47;
        charCodes[48] = 48;
        charCodes[49] = 49;
        charCodes[50] = 50;
        charCodes[51] = 51;
        charCodes[52] = 52;
        charCodes[53] = 53;
        charCodes[54] = 54;
        charCodes[55] = 55;
        charCodes[56] = 56;
        charCodes[57] = 57;
        charCodes[58] = 58;
        charCodes[59] = 59;
        charCodes[60] = 8364;
        charCodes[61] = 8203;
        charCodes[62] = 130;
        charCodes[63] = 63;
        charCodes[64] = 64;
        charCodes[65] = 65;
        charCodes[66] = 66;
        charCodes[67] = 67;
        charCodes[68] = 68;
        charCodes[69] = 69;
        charCodes[70] = 70;
        charCodes[71] = 71;
        charCodes[72] = 72;
        charCodes[73] = 73;
        charCodes[74] = 74;
        charCodes[75] = 75;
        charCodes[76] = 76;
        charCodes[77] = 77;
        charCodes[78] = 78;
        charCodes[79] = 79;
        charCodes[80] = 80;
        charCodes[81] = 81;
        charCodes[82] = 82;
        charCodes[83] = 83;
        charCodes[84] = 84;
        charCodes[85] = 85;
        charCodes[86] = 86;
        charCodes[87] = 87;
        charCodes[88] = 88;
        charCodes[89] = 89;
        charCodes[90] = 90;
        charCodes[91] = 226;
        charCodes[92] = 92;
        charCodes[93] = 231;
        charCodes[94] = 241;
        charCodes[95] = 95;
        charCodes[96] = 8217;
        charCodes[97] = 97;
        charCodes[98] = 98;
        charCodes[99] = 99;
        charCodes[100] = 100;
        charCodes[101] = 101;
        charCodes[102] = 102;
        charCodes[103] = 103;
        charCodes[104] = 104;
        charCodes[105] = 105;
        charCodes[106] = 106;
        charCodes[107] = 107;
        charCodes[108] = 108;
        charCodes[109] = 109;
        charCodes[110] = 110;
        charCodes[111] = 111;
        charCodes[112] = 112;
        charCodes[113] = 113;
        charCodes[114] = 114;
        charCodes[115] = 115;
        charCodes[116] = 116;
        charCodes[117] = 117;
        charCodes[118] = 118;
        charCodes[119] = 119;
        charCodes[120] = 120;
        charCodes[121] = 121;
        charCodes[122] = 122;
        charCodes[123] = 234;
        charCodes[124] = 238;
        charCodes[125] = 251;
        charCodes[126] = 225;
        charCodes[127] = 233;
        charCodes[128] = 237;
        charCodes[129] = 243;
        charCodes[130] = 250;
        charCodes[131] = 224;
        charCodes[132] = 232;
        charCodes[133] = 236;
        charCodes[134] = 242;
        charCodes[135] = 249;
        charCodes[136] = 228;
        charCodes[137] = 235;
        charCodes[138] = 239;
        charCodes[139] = 246;
        charCodes[140] = 252;
        charCodes[141] = 8221;
        charCodes[142] = 160;
        charCodes[143] = 223;
        charCodes[144] = 8364;
        charCodes[145] = 8220;

        // The cast keeps only the low 16 bits, so any int whose low half is 0x201C is drawn as the
        // plain double quote.
        if ('\u201c' != (char) ch)
        {
            if (ch < 0)
            {
                // This turns a sign-extended byte (-128..-1) into 128..255. Anything below -256
                // stays negative, finds no match, and ends up as a space.
                ch += 256;
            }

            for (int k = 0; k < charCodes.length; k++)
            {
                if (charCodes[k] < 0)
                {
                    charCodes[k] += 256;
                }
                if (ch == charCodes[k])
                {
                    return k;
                }
            }
            // Characters missing from the table fall back to a similar glyph
            switch (ch)
            {
                case 133:
                    return charIndex(95);
                case 145:
                    return charIndex(39);
                case 146:
                    return charIndex(39);
                case 147:
                    return charIndex(34);
                case 148:
                    return charIndex(34);
                case 150:
                    return charIndex(45);
                case 186:
                    return charIndex(176);
                case 8211:
                    return charIndex(45);
                case 8220:
                    return charIndex(34);
                case 8221:
                    return charIndex(34);
                default:
                    return charIndex(32);
            }
        }
        return charIndex(34);
    }

    /**
     * Turns one of the keypad bits for '4', '6', '7' and '5' into a slot 0..3. Any other value
     * returns -1 once failAssert returns, so callers must handle -1.
     */
    private static int flagToIndex(int flag)
    {
        int n;
        switch (flag)
        {

            case 2097152:
                n = 3;
                break;

            case 8388608:
                n  = 2;
                break;

            case 1048576:
                n = 0;
                break;

            case 4194304:
                n  = 1;
                break;

            default:
                failAssert(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 28);
                n = -1;

        }
        return n;
    }

    /** Maps a key code to its bit in the key state mask. */
    private static int keyToBit(int keyCode)
    {
        switch (keyCode)
        {
            case -3:
            {
                return 4;
            }

            case -1:
            {
                return 1;
            }

            case -4:
            {
                return 8;
            }

            case -2:
            {
                return 2;
            }

            case Canvas.KEY_NUM1:
            {
                return 131072;
            }

            case Canvas.KEY_STAR:
            {
                return 32;
            }

            case Canvas.KEY_NUM2:
            {
                return 262144;
            }

            case Canvas.KEY_POUND:
            {
                return 16;
            }

            case Canvas.KEY_NUM9:
            {
                return 33554432;
            }

            case Canvas.KEY_NUM3:
            {
                return 524288;
            }

            case Canvas.KEY_NUM0:
            {
                return 65536;
            }

            case Canvas.KEY_NUM7:
            {
                return 8388608;
            }

            case Canvas.KEY_NUM6:
            {
                return 4194304;
            }

            case Canvas.KEY_NUM5:
            {
                return 2097152;
            }

            case Canvas.KEY_NUM4:
            {
                return 1048576;
            }

            case Canvas.KEY_NUM8:
            {
                return 16777216;
            }

            case -6:
            {
                return 128;
            }

            case -7:
            {
                return 64;
            }
            case -5:
            {
                return 256;
            }
            case -8:
            {
                return 512;
            }

        }
        return 0;
    }

    /**
     * Scene numbers 11-14, 17-20 and anything above 28 have no file and yield null after
     * failAssert.
     */
    private static String sceneFile(int scene)
    {
        String fileName;
        switch (scene)
        {
            case 0:
            {
                fileName = "2f2fTuTCrash.nrf";
                break;
            }
            case 1:
            {
                fileName = "2f2fTuTCopsArrive.nrf";
                break;
            }
            case 2:
            {
                fileName = "2f2fTuTBrianGetAway.nrf";
                break;
            }
            case 3:
            {
                fileName = "2f2fSportsIntoCop.nrf";
                break;
            }
            case 4:
            {
                fileName = "2f2fSportsOn.nrf";
                break;
            }
            case 5:
            {
                fileName = "2f2fPerformOff.nrf";
                break;
            }
            case 6:
            {
                fileName = "2f2fCopIntoSports.nrf";
                break;
            }
            case 7:
            {
                fileName = "2f2fTheEnd.nrf";
                break;
            }
            case 8:
            {
                fileName = "2f2fbusted.nrf";
                break;
            }
            case 9:
            {
                fileName = "2f2fFinishLose.nrf";
                break;
            }
            case 10:
            {
                fileName = "2f2fFinishWin.nrf";
                break;
            }
            case 15:
            {
                fileName = "2f2fStartHighway.nrf";
                break;
            }
            case 16:
            {
                fileName = "2f2fstateline.nrf";
                break;
            }
            case 21:
            {
                fileName = "2f2fTimeTrialStart.nrf";
                break;
            }
            case 22:
            {
                fileName = "2f2fEvasionStart.nrf";
                break;
            }
            case 23:
            {
                fileName = "2f2fTuTOpen.nrf";
                break;
            }
            case 24:
            {
                fileName = "2f2fStart2.nrf";
                break;
            }
            case 25:
            {
                fileName = "2f2fStart3.nrf";
                break;
            }
            case 26:
            {
                fileName = "2f2fStart4.nrf";
                break;
            }
            case 27:
            {
                fileName = "2f2fStartChase.nrf";
                break;
            }
            case 28:
            {
                fileName = "2f2fFinalCut.nrf";
                break;
            }
            default:
            {
                failAssert(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1593);
                fileName = null;
            }
        }
        return fileName;
    }

    /**
     * Any index outside 0..4 falls back to English.
     */
    private static void applyLanguage(int languageIndex)
    {
        String language;
        switch (languageIndex)
        {
            case 0:
            {
                language = "en";
                break;
            }
            case 1:
            {
                language = "fr";
                break;
            }
            case 2:
            {
                language = "it";
                break;
            }
            case 3:
            {
                language = "de";
                break;
            }
            case 4:
            {
                language = "es";
                break;
            }
            default:
            {
                language = "en";
            }
        }
        midlet.setLanguage(language);
    }

    public final void closeEntry(int state)
    {
        releaseAsset(state);
    }

    private synchronized void stopSound(int soundId)
    {
        this.soundManager.stopSound(soundId);
    }

    private void playSound(int soundId)
    {
        this.soundManager.playSound(soundId, false);
    }

    private synchronized void playLooping(int soundId)
    {
        this.soundManager.playLooping(soundId);
    }

    private void loadSound(int soundId)
    {
        this.soundManager.loadSound(soundId);
    }

    private synchronized void playSoundPriority(int soundId)
    {
        this.soundManager.playSound(soundId, true);
    }

    private void resetToScene(int scene)
    {
        // Clears only bit 1 (value 2) of cheatFlags. The synchronous repaint shows the current
        // frame before the state changes.
        this.cheatFlags &= -3;
        this.storySpriteFlags = 0;
        requestRepaint();
        changeState(scene);
    }

    private void showTextPopup(int textId)
    {
        // Remembers the open popup kind so it can be restored. Text wraps to the screen width
        // minus three margins (dialogTop + 5 goes in as the x argument, which counting ignores),
        // and strings[textId] must not be null.
        this.previousActionState = this.actionState;
        this.actionState = 4;
        this.dialogChoice = 0;
        this.dialogText = this.strings[textId];
        this.dialogLineCount = this.font.countWrappedLines(this.strings[textId], 0, this.strings[textId].length(), this.screenWidth - this.dialogMargin * 3, this.dialogTop + 5, 1, 0);
        this.dialogScrollLine = 0;
        this.dialogVisibleLines = this.dialogPageLines;
    }

    private void showChoicePopup(int textId)
    {
        this.previousActionState = this.actionState;
        this.actionState = 5;
        this.dialogChoice = 0;
        this.dialogText = this.strings[textId];
        this.dialogLineCount = this.font.countWrappedLines(this.strings[textId], 0, this.strings[textId].length(), this.screenWidth - this.dialogMargin * 3, this.dialogTop + 5, 1, 0);
        this.dialogScrollLine = 0;
        this.dialogVisibleLines = this.dialogPageLines;
    }

    private void drawCenteredText(int textId)
    {
        this.font.drawString(this.strings[textId], 0, this.strings[textId].length(), this.screenWidth >> 1, 2, 1);
    }

    private void drawTextAt(int textId, int alignRight)
    {
        // 16777215 is white. Text sits 3 pixels in from the chosen side and 25 above the bottom.
        this.font.setColor(16777215);
        if (alignRight != 0)
        {
            this.font.drawString(this.strings[textId], 0, this.strings[textId].length(), this.screenWidth - 3, this.screenHeight - 25, 2);
        }
        else
        {
            this.font.drawString(this.strings[textId], 0, this.strings[textId].length(), 3, this.screenHeight - 25, 0);
        }
    }

    /** Activates every section reachable from the three current sections that matches the event mask. */
    private void updateVisibleSections()
    {
        for (int i = 0; i < this.sceneryObjectCount; i++)
        {
            this.visibleFlags[i] = false;
        }
        int i = this.rangeTable[this.nearestPointIndex * 2 + 0];
        int j = i + this.rangeTable[this.nearestPointIndex * 2 + 1];
        for (; i < j; i++)
        {
            int n = this.linkSectorMasks[i];
            int m = this.linkObjectIndices[i];
            if ((n & this.visibleSectorMask) != 0)
            {
                this.visibleFlags[m] = true;
                renderSceneryObject(m);
            }
        }
        // The second and third lists skip targets already activated by an earlier list.
        i = this.rangeTable[this.secondNearestPointIndex * 2 + 0];
        j = i + this.rangeTable[this.secondNearestPointIndex * 2 + 1];
        for (; i < j; i++)
        {
            int n = this.linkSectorMasks[i];
            int m = this.linkObjectIndices[i];
            if (((n & this.visibleSectorMask) != 0) && (!this.visibleFlags[m]))
            {
                this.visibleFlags[m] = true;
                renderSceneryObject(m);
            }

        }
        i = this.rangeTable[this.thirdNearestPointIndex * 2 + 0];
        j = i + this.rangeTable[this.thirdNearestPointIndex * 2 + 1];
        for (; i < j; i++)
        {
            int n = this.linkSectorMasks[i];
            int m = this.linkObjectIndices[i];
            if (((n & this.visibleSectorMask) != 0) && (!this.visibleFlags[m]))
            {
                this.visibleFlags[m] = true;
                renderSceneryObject(m);
            }
        }
    }

    private void placeActors(int actorIndex, short[] spawnPoints, int spawnIndex)
    {
        boolean isPlayer = actorIndex == 0;
        // Spawn entries are five shorts wide, and the first two are x and y scaled by 16. For
        // example, 100 becomes 1600.
        this.camX = spawnPoints[spawnIndex * 5 + 0] << 4;
        this.camY = spawnPoints[spawnIndex * 5 + 1] << 4;
        // Only when actor 0 spawns are idle track actors, and idle bonus actors closer than 2000,
        // brought back first. Both arrays need at least 3 entries.
        if (isPlayer)
        {
            for (int k = 0; k < 3; k++)
            {
                if (!this.copCars[k].enabled)
                {
                    this.copCars[k].moveRelativeTo(actorIndex);
                }
            }
            for (int k = 0; k < 3; k++)
            {
                if (!this.trafficCars[k].enabled && this.trafficCars[k].currentIndex < 2000)
                {
                    this.trafficCars[k].moveRelativeTo(actorIndex);
                }
            }
        }
        this.actors[actorIndex].moveRelativeTo(actorIndex);
    }

    /**
     * The border is 4 alternating rows, then 30 two-row stripes, a 1-row highlight and a 13-row
     * band, 78 rows in all from top.
     */
    private void drawTopBorder(int top)
    {
        fillRect(0, top, screenWidth, 1, 0x3C3424);
        fillRect(0, top + 1, screenWidth, 1, 0x44342C);
        int row = top + 2;
        fillRect(0, row, screenWidth, 1, 0x3C3424);
        row++;
        fillRect(0, row, screenWidth, 1, 0x44342C);
        row++;
        for (int stripe = 0; stripe < 30; stripe++, row += 2)
        {
            fillRect(0, row, screenWidth, 1, 0x443C2C);
            fillRect(0, row + 1, screenWidth, 1, 0x4C3C34);
        }
        fillRect(0, row, screenWidth, 1, 0x948C78);
        fillRect(0, row + 1, screenWidth, 13, 0x3C342C);
    }

    private void drawFrame(int top)
    {
        fillRect(0, top, screenWidth, screenHeight - top, 0x5A4E4E);
        fillRect(0, top, screenWidth, 1, 0x5A4E4E);
        fillRect(0, top + 1, screenWidth, 1, 0xFFFFFF);
        top += 2;
        fillRect(0, top, screenWidth, 2, 0x665E5E);
        top += 2;
        fillRect(0, top, screenWidth, 74, 0x665E5E);
        top += 74;
        fillRect(0, top, screenWidth, 1, 0xFFFFFF);
        top++;
        fillRect(8, top, screenWidth, 9, 0x423A3A);
    }

    private void drawStatusBar()
    {
        // The status bar takes the bottom 22 rows: black line, white line, 3 grey rows, then a
        // 17-row fill.
        int row = screenHeight - 22;
        fillRect(0, row, screenWidth, 1, 0);
        row++;
        fillRect(0, row, screenWidth, 1, 0xFFFFFF);
        row++;
        fillRect(0, row, screenWidth, 3, 0x656C69);
        row += 3;
        fillRect(0, row, screenWidth, screenHeight - row, 0x555555);
    }

    private void drawBackground()
    {
        // Resets the clip to the whole screen so an earlier clip cannot cut off the fill.
        setClipRect(0, 0, screenWidth, screenHeight);
        setClipRect(0, 0, screenWidth, screenHeight);
        fillRect(0, 0, screenWidth, screenHeight, 0x656C69);
        drawStatusBar();
    }

    private void createBackBuffer()
    {
        // The back buffer is a mutable image of screen size, and g draws into it.
        backBuffer = Image.createImage(screenWidth, screenHeight);
        backBufferGraphics = backBuffer.getGraphics();
    }

    private void advanceIntroStage()
    {
        this.stage += 1;
    }

    private void setDefaultVolume()
    {
        this.soundOn = true;
        this.soundVolume = 0;
    }

    private void setDefaultConfigFlags()
    {
        this.raceFrameCount = -1;
        this.noticePending = true;
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so forcedRepaintRunning is true exactly while
     * paint executes.
     */
    private void requestRepaint()
    {
        forcedRepaintRunning = true;
        repaint();
        serviceRepaints();
        forcedRepaintRunning = false;
        repaintDone = true;
    }

    public final void prepareMenuTree()
    {
        this.partPreviewPending = false;
        this.menuMusicStarted = true;
        buildMenuTree();
    }

    /**
     * The sound is stopped straight after starting.
     */
    private void playAndStopMusic()
    {
        playSound(642);
        stopSound(642);
    }

    private void releaseBackBuffer()
    {
        screenGraphics = null;
        backBufferGraphics = null;
        backBuffer =null;
    }

    private void resetMenu()
    {
        textFileLines = null;
        textLineFlags = null;
        autoScrolling = false;
        confirmPending = false;
        actionState = 0;
        itemColor = grayColor;
        highlightTextColor = primaryTextColor;
    }

    private void clearMessage()
    {
        // Resetting messageEndTime lets the next ordinary message through.
        messageEndTime = 0;
        iconId = -1;
        importantMessageShown = false;
        currentText = null;
    }

    /**
     * A normal message never replaces an important one still showing, while an important one
     * always replaces. The message is held until 1500 past raceClock.
     */
    public final void showMessage(String text, boolean important)
    {
        if ((!this.importantMessageShown) || (important))
        {
            this.importantMessageShown = important;
            this.messageEndTime = (this.raceClock + 1500);
            this.iconId = -1;
            this.currentText = text;
        }
    }

    /**
     * Two 16-bit values are packed per int, and index is bumped before use, so the high half of
     * resourceTable[base] is never read. Index 0 gives the low half of base, 1 the high half of base+1,
     * and 2 the low half of base+1.
     */
    public final int getPackedValue(int base, int index)
    {
        index++;
        base += (index >> 1);
        return (index & 0x1) != 0 ? this.resourceTable[base] & 0xFFFF : this.resourceTable[base] >> 16 & 0xFFFF;
    }

    /** Interpolates between two 16-bit angles along the shorter way; weight is 16.16 fixed point. */
    private static int interpolateAngle(int from, int to, int weight)
    {
        if (from >= to)
        {
            if (from > to)
            {
                while (from - to > 32768)
                {
                    to += 65536;
                }
            }
        }
        else {
            while (to - from > 32768)
            {
                to -= 65536;
            }
        }return from + ((to - from) * weight >> 16);
    }

    /**
     * The second angle is unwrapped against the first, and the third against the unwrapped second.
     * The result is start plus firstWeight of the first gap plus secondWeight of the second gap.
     * Note that secondWeight comes before firstWeight in the parameter list.
     */
    private static int blendAngles(int start, int mid, int end, int secondWeight, int firstWeight)
    {
        if (start >= mid)
        {
            if (start > mid)
            {
                while (start - mid > 32768)
                {
                    mid += 65536;
                }
            }
        }
        else {
            while (mid - start > 32768)
            {
                mid -= 65536;
            }
        }
        if (mid >= end)
        {
            if (mid > end)
            {
                while (mid - end > 32768)
                {
                    end += 65536;
                }
            }
        }
        else {
            while (end - mid > 32768)
            {
                end -= 65536;
            }
        }return start + ((mid - start) * firstWeight >> 16) + ((end - mid) * secondWeight >> 16);
    }

    /**
     * Returns an approximate angle where a full turn is 16777216: dy along the positive axis with
     * dx 0 gives 0, the diagonal dx = dy = 65536 gives 2097152, a pure positive dx gives 4194304
     * and a negative dy with dx 0 gives 8388608. A negative dx mirrors the result to a negative
     * angle.
     */
    public static int computeAngle(int dx, int dy)
    {
        int threeQuarters = 2097152 * 3;
        int quarter = 2097152 * 1;
        int angle = 0;
        // This branch is taken when dy is negative or at least 65536. A positive dy under 65536
        // falls through to the dx test.
        if (dy >> 16 != 0)
        {
            int absX = dx < 0 ? -dx : dx;
            int denom;
            if (dy < 0)
            {
                denom = absX - dy;
                if (denom >> 16 != 0)
                {
                    int numer = dy + absX;
                    // The quotient scales numer/denom by 65536, and >> 8 keeps 1/256 steps. Each
                    // step is worth 8192, so a ratio of exactly 1 moves the angle by 2097152.
                    angle = threeQuarters - (numer / (denom >> 16) >> 8) * 8192;
                }
            }
            else
            {
                denom = dy + absX;
                if (denom >> 16 != 0)
                {
                    int numer = dy - absX;
                    angle = quarter - (numer / (denom >> 16) >> 8) * 8192;
                }
            }
            return dx >= 0 ? angle : -angle;
        }
        // With dy too small, only the sign of dx matters. When both are too small, or denom has no
        // integer part, the angle stays 0.
        if (dx >> 16 != 0)
        {
            return dx >= 0 ? 2097152 * 2 : -(2097152 * 2);
        }
        return 0;
    }

    /**
     * Below 14933, red ramps from 0 to 255 while green rises from 128 to 200. From 14933 to 29866,
     * green falls from 200 to 0. For example, heat 7466 gives red 127 and green 163, which is
     * 0x7FA300. Negative heat gives plain green 0x008000.
     */
    private int heatColor(int heat)
    {
        int j;
        int i;
        if (heat >= 0)
        {
            if (heat > 29866)
            {
                // blink between bright and dark red when overheated
                if ((this.elapsedTime & 0x100) == 0)
                {
                    return 16711680;
                }
                return 8388608;
            }
            i = 255 * heat / 14933;
            if (i > 255)
            {
                i = 255;
            }
            if (heat >= 14933)
            {
                j = 200 - 200 * (heat - 14933) / 14933;
            }
            else
            {
                j = (72 * heat / 14933 + 128);
            }
            if (j < 0)
            {
                j = 0;
            }
            if (j > 255)
            {
                j = 255;
            }
            int m = 0;
            return i << 16 | j << 8 | m;
        }
        return 32768;
    }

    /**
     * Bytes are read as unsigned 0..255. bankReadOffset is shared by all buffers, so callers must
     * position it before switching buffers.
     */
    public final char readChar(int bufferIndex)
    {
        int i = 0xFF & this.dataBanks[bufferIndex][this.bankReadOffset];
        this.bankReadOffset += 1;
        if (i < 0)
        {
            i += 256;
        }
        return (char)i;
    }

    /**
     * Little-endian: bytes 0x34, 0x12 give 0x1234. Values of 0x8000 and above come back negative
     * because of the cast to short.
     */
    public final short readShort(int bufferIndex)
    {
        int lo = 0xFF & this.dataBanks[bufferIndex][this.bankReadOffset];
        int hi = 0xFF & this.dataBanks[bufferIndex][(this.bankReadOffset + 1)];
        if (lo < 0)
        {
            lo += 256;
        }
        if (hi < 0)
        {
            hi += 256;
        }
        this.bankReadOffset += 2;
        return (short)((lo | hi << 8) & 0xFFFF);
    }

    private void setProjection(float fov)
    {
        // Flag 0x2000 selects the alternate aspect ratio. Near and far planes stay at 0.5 and 400.
        if ((this.flags & 0x2000) != 0)
        {
            this.camera.setPerspective(fov, this.raceViewAspectRatio, 0.5F, 400.0F);
        }
        else
        {
            this.camera.setPerspective(fov, this.aspectRatio, 0.5F, 400.0F);
        }
    }

    private void renderIndicator(float x, float z, float y)
    {
        if (this.indicatorMesh != null)
        {
            this.worldTransform.setIdentity();
            // Coordinates are in 1/256 units. The parameters come in as (x, z, y) but the
            // translation is applied as (x, y, z).
            this.worldTransform.postTranslate(x * 0.00390625F, y * 0.00390625F, z * 0.00390625F);
            // The factor equals 360 / 2^24, so elapsedTime * 256 is read as a 2^24-per-turn angle
            // and turned into degrees for M3G. The mesh makes one full turn every 65536 units of
            // elapsedTime.
            this.worldTransform.postRotate(this.elapsedTime * 256 * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            this.graphics3D.render(this.indicatorMesh, this.worldTransform);
        }
    }

    private void setCamera(int x, int y, int z, int targetX, int targetY, int targetZ)
    {
        // Setting a new camera cancels any deflection in progress.
        this.cameraYaw = 0;
        this.cameraTilt = 0;
        this.cameraOffset = 0;
        this.baseOffset = 0;

        this.cameraPosition[0] = x;
        this.cameraPosition[1] = y;
        this.cameraPosition[2] = z;
        this.cameraAngles[0] = targetX;
        this.cameraAngles[1] = targetY;
        this.cameraAngles[2] = targetZ;
        if (this.player.onOffRamp)
        {
            this.cameraAngles[2] += 8388608;
        }
    }

    /** Draws a number right to left, padding with zeros up to minDigits. */
    private void drawNumber(int[] digitSprites, int value, int x, int y, int minDigits, int spacing)
    {
        while (value > 0)
        {
            drawSprite(digitSprites[(value % 10)], x, y);
            value /= 10;
            x -= spacing;
            minDigits--;
        }
        for (int i = minDigits; i > 0; x -= spacing)
        {
            drawSprite(digitSprites[0], x, y);
            i--;
        }
    }

  // Shortens the text until it fits between left and right, appending "..."
  private String truncateText(String text, int left, int right)
  {
    int length = text.length();
    int width = this.font.measureText(text, 0, length);
    int ellipsisWidth = this.font.measureText("...", 0, 3);
    new String(text);
    if (width <= right - left)
      return text;
    // The width is remeasured after each one-character cut. The result plus "..." must fit within
    // right - left, so that span has to be at least as wide as "...".
    for (; width + ellipsisWidth > right - left; width = this.font.measureText(text, 0, length))
    {
      text = text.substring(0, length - 1);
      length = text.length();
    }
    return new StringBuffer().append(text).append("...").toString();
  }

  public static void failAssertDetail(int condition, String file, int line, String error)
  {
    if (condition != 0)
      return;
    showError("Assert", new StringBuffer().append(file).append(" Line=").append(line).append(" Error: ").append(error).toString());
  }

  public static void checkAssert(boolean condition, String file, int line)
  {
    if (condition) return;
    showError("Assert", new StringBuffer().append(file).append(" Line=").append(line).toString());
  }

  public static void failAssert(int condition, String file, int line)
  {
    if (condition != 0)
      return;
    showError("Assert", new StringBuffer().append(file).append(" Line=").append(line).toString());
  }

  public static boolean isPlatformOne()
  {
    return platformId == 1;
  }

  public static boolean isPlatformThree()
  {
    return platformId == 3;
  }

  public static boolean isPlatformTwo()
  {
    return platformId == 2;
  }

  private boolean isIdleTimeout()
  {
    // True once more than 20000 time units have passed since the last recorded activity.
    return this.elapsedTime - this.requestStartTime > 20000;
  }

  private boolean isRequestPending()
  {
    return (!this.responseReceived) && (!this.onlineRequestFailed);
  }

  private boolean isUnityDemo()
  {
    return (((MIDlet)midlet).getAppProperty("UNITYDEMOMODE") != null) && (((MIDlet)midlet).getAppProperty("UNITYDEMOMODE").equals("Y"));
  }

  private boolean isSelectedEntryLocked()
  {
    return this.activeMenu.children[this.activeMenu.scaleShift].currentIndex > this.player.frameIndex;
  }

  private boolean isPauseRowEnabled()
  {
    if (this.stateBeforePause == 2)
      return (this.pauseMenuRow != 1) && (this.pauseMenuRow != 4) && (this.pauseMenuRow != 5) && (this.pauseMenuRow != 3);
    return (this.pauseMenuRow != 4) || ((this.currentEvent.reverseDirection) && (!this.currentEvent.visible) && (this.currentEvent.frameIndex != 6));
  }

  private boolean isCutsceneActorSkipped(int key, int state)
  {
    // Integer division makes levelType / 2 equal 1 only for 2 and 3, so only those two values
    // block key 16.
    return ((key == 3) && (state == 0)) || ((key == 16) && (!this.currentEvent.visible) && (this.currentEvent.levelType / 2 != 1) && (state == 0));
  }

  public final void onStatsResult(boolean succeeded, boolean failed)
  {
    if (this.onlineDisabled)
      return;
    this.statsReceived = true;
    // Failure wins over success. When neither is set, responseReceived goes true and statsReceived is cleared.
    if (failed)
    {
      this.onlineRequestFailed = true;
      return;
    }
    if (succeeded)
    {
      this.responseReceived = true;
      this.elapsedTime = 0;
      return;
    }
    this.responseReceived = true;
    this.statsReceived = false;
  }

  public final void onHighScoresResult(boolean success)
  {
    if (this.onlineDisabled)
      return;
    if (!success)
    {
      this.onlineRequestFailed = true;
      this.highScoreCount = 0;
      this.responseReceived = false;
      return;
    }
    // highScoreNames must have at least 10 entries; null ones are skipped.
    for (int i = 0; i < 10; i++)
      if (this.highScoreNames[i] != null)
        this.highScoreNames[i] = mapText(this.highScoreNames[i]);
    this.responseReceived = true;
    this.elapsedTime = 0;
  }

  private void updateTimeText(int time)
  {
    // Both 59999999 and 0 show the placeholder instead of a time.
    if ((time != 59999999) && (time != 0))
    {
      formatTime(time);
      return;
    }
    this.text = "--:--.--";
  }

  private void changeState(int newFlags)
  {
    // 0x1800 is 6144. The fog mesh is kept only when both of these flag bits are set.
    if ((this.flags & 0x1800) != 6144)
      releaseFromFlags();
    System.gc();
    this.flags = newFlags;
    initFromFlags();
  }

  private void setVolumeLevel(int level)
  {
    this.soundVolume = level;
    this.soundOn = (level > 0);
  }

  private void handleLoadingKey(int keys)
  {
    if ((keys & 0x200) == 512)
      this.needsReset = true;
    // The 0x80 bit takes effect only after loadingStep reaches 15. The next state is 8 when
    // currentEvent.timer is 2, and 7 otherwise.
    if ((this.loadingStep >= 15) && ((keys & 0x80) == 128))
    {
      releaseSprite(536);
      enterState(this.currentEvent.timer == 2 ? 8 : 7);
    }
  }

  private void releaseBuffers()
  {
    if (this.sceneryMeshIds != null)
    {
      this.sceneryMeshIds = null;
      this.sceneryMeshIds = null;
    }
    if (this.sceneryPlacements != null)
    {
      this.sceneryPlacements = null;
      this.sceneryPlacements = null;
    }
    if (this.visibleFlags != null)
    {
      this.visibleFlags = null;
      this.visibleFlags = null;
    }
    if (this.layoutSceneryPairs != null)
    {
      this.layoutSceneryPairs = null;
      this.layoutSceneryPairs = null;
    }
  }

  private void flushPendingCommands()
  {
    // Each pending bit releases one sprite. Both the bits and loadedStoryPicture are cleared afterwards,
    // so each release happens once.
    if ((this.storySpriteFlags & 0x1) != 0)
      releaseSprite(this.loadedStoryPicture);
    if ((this.storySpriteFlags & 0x2) != 0)
      releaseSprite(56);
    if ((this.storySpriteFlags & 0x4) != 0)
      releaseSprite(52);
    if ((this.storySpriteFlags & 0x8) != 0)
      releaseSprite(82);
    this.storySpriteFlags = 0;
    this.loadedStoryPicture = 0;
  }

  private void pauseRace()
  {
    this.raceKeysDown = 0;
    if (this.inGameState != 2)
    {
      if (this.inGameState != 3)
        this.stateBeforePause = this.inGameState;
      enterState(3);
    }
    else
    {
      this.needsReset = true;
      playAndStopMusic();
      resetInput();
    }
  }

  // Drops the held direction and its auto-repeat timer, the key state resetKeysAndMusic(boolean) also
  // clears.
  private void resetInput()
  {
    this.moveDirection = 0;
    this.keyRepeatTimer = 0;
  }

  private void leaveCutscene()
  {
    if (this.inGameState != 3)
      enterState(this.cutsceneNextState);
  }

  private void showResults()
  {
    this.currentEvent.crashed = true;
    if (this.inGameState != 4)
      enterState(4);
  }

  private static void deleteLocaleStore()
  {
    try
    {
      RecordStore.deleteRecordStore("currentLanguage2");
    }
    catch (Exception localException)
    {
    }
  }

  // Closes a store that a failed read or write left open, so that it can be deleted. A store that
  // was never opened, or is closed already, is left as it is.
  private static void closeStore(RecordStore store)
  {
    try
    {
      if (store != null)
        store.closeRecordStore();
    }
    catch (Exception localException)
    {
    }
  }

  private void saveLocale()
  {
    RecordStore localRecordStore = null;
    try
    {
      localRecordStore = RecordStore.openRecordStore("currentLanguage2", true);
      byte[] languageBytes = new byte[1];
      languageBytes[0] = (byte)this.language;
      // Anything other than exactly one record is replaced by a fresh store, so that the language
      // is always record 1.
      if (localRecordStore.getNumRecords() != 1)
      {
        localRecordStore.closeRecordStore();
        RecordStore.deleteRecordStore("currentLanguage2");
        localRecordStore = RecordStore.openRecordStore("currentLanguage2", true);
        localRecordStore.addRecord(languageBytes, 0, 1);
      }
      else
      {
        byte[] record = localRecordStore.getRecord(1);
        record[0] = (byte)this.language;
        localRecordStore.setRecord(1, record, 0, 1);
      }
      localRecordStore.closeRecordStore();
    }
    catch (RecordStoreFullException localRecordStoreFullException)
    {
      // A full store only sets recordStoreFull. Any other failure removes the store.
      closeStore(localRecordStore);
      recordStoreFull = true;
    }
    catch (Exception localException)
    {
      closeStore(localRecordStore);
      deleteLocaleStore();
    }
  }

  private void startRequestThread()
  {
    if (this.onlineDisabled)
      return;
    try
    {
      String status = Vehicle.statusText;
      if (0 != 0)
        Thread.sleep(1000L);
      Thread loadThread = new Thread(midlet);
      if (0 != 0)
        Thread.sleep(1000L);
      loadThread.start();
    }
    catch (Exception localException)
    {
      localException.printStackTrace();
    }
  }

  private boolean requestRegistration(String name, String fallback)
  {
    if (this.onlineDisabled)
      return false;
    // When hasPlayerName is set, no load starts, but the call still reports success.
    if (!this.hasPlayerName)
    {
      if ((platformId == 2) || (platformId == 3))
      {
        // Variants 2 and 3 need a fallback and fail without one.
        if (fallback == null)
          return false;
        this.playerPin = new String(fallback);
      }
      this.playerName = new String(name);
      try
      {
        this.serverRequest = 0;
        new Thread(midlet).start();
      }
      catch (Exception localException)
      {
        localException.printStackTrace();
        return false;
      }
    }
    return true;
  }

  private void requestPlayerStats()
  {
    markRequestStart();
    if (this.onlineDisabled)
      return;
    // Each entry point clears responseReceived and onlineRequestFailed and sets serverRequest before the loader thread
    // starts. onStatsResult and onHighScoresResult later report the outcome through these flags.
    this.pendingValue = 0;
    this.serverRequest = 5;
    this.responseReceived = false;
    this.onlineRequestFailed = false;
    startRequestThread();
  }

  private boolean requestServerMessage()
  {
    markRequestStart();
    if (this.onlineDisabled)
      return false;
    this.onlineRequestFailed = false;
    this.responseReceived = false;
    this.serverRequest = 4;
    startRequestThread();
    return true;
  }

  private boolean requestHighScores(boolean unused)
  {
    markRequestStart();
    if (this.onlineDisabled)
      return false;
    this.responseReceived = false;
    this.onlineRequestFailed = false;
    if (this.highScoresEnabled)
    {
      this.serverRequest = 3;
      this.stageSelect = 5;
      startRequestThread();
      return true;
    }
    this.responseReceived = false;
    this.onlineRequestFailed = true;
    return false;
  }

  private boolean requestScoreSubmit(int value)
  {
    markRequestStart();
    if (this.onlineDisabled)
      return false;
    this.responseReceived = false;
    this.onlineRequestFailed = false;
    if (this.scoreSubmitEnabled)
    {
      this.pendingValue = value;
      this.serverRequest = 1;
      startRequestThread();
      return true;
    }
    return false;
  }

  private boolean requestRating(int value)
  {
    markRequestStart();
    // The ratingSent flag lets training start only once. Nothing in this class clears it.
    if ((this.onlineDisabled) || (this.ratingSent))
      return false;
    this.ratingSent = true;
    this.onlineRequestFailed = false;
    this.responseReceived = false;
    this.pendingValue = value;
    this.serverRequest = 2;
    startRequestThread();
    return true;
  }

  private void scheduleCarSwap(int carModel)
  {
    this.carSwapPending = false;
    this.previewCarReady = false;
    // The net effect is previewCarReady false and carSwapPending true, with the scene chosen after 2000 time
    // units from menuClock.
    this.previewCarReady = true;
    if (this.previewCarReady)
    {
      this.carSwapPending = true;
      this.previewCarReady = false;
      this.pendingCarModel = carModel;
      this.carSwapTime = (this.menuClock + 2000);
    }
  }

  private void updatePartPreview(int delta)
  {
    if ((this.activeMenu != null) && (this.partPreviewPending) && ((this.activeMenu.children[this.activeMenu.scaleShift].count & 0x1F00000) != 0))
    {
      this.partPreviewTimer += delta;
      // Acts only after more than 1000 time units have accumulated while previewCarReady is set, then
      // resets the timer.
      if ((this.partPreviewTimer > 1000) && this.previewCarReady)
      {
        requestRepaint();
        this.previewCar.applyTexture();
        this.partPreviewPending = false;
        this.partPreviewTimer = 0;
      }
    }
  }

  private void selectNextEntry()
  {
    // At least one entry with a nonzero count and dirtyFlag clear must exist. Otherwise this loop
    // never ends.
    if (this.activeMenu.stage < 1)
      return;
    int found = 0;
    do
    {
      // Wraps from the last entry back to 0.
      this.activeMenu.scaleShift += 1;
      if (this.activeMenu.scaleShift >= this.activeMenu.stage)
        this.activeMenu.scaleShift = 0;
      Vehicle localVehicle = this.activeMenu.children[this.activeMenu.scaleShift];
      if ((localVehicle.count != 0) && (!localVehicle.dirtyFlag))
        found = 1;
    }
    while (found == 0);
    applyGarageOption();
  }

  private void selectPrevEntry()
  {
    if (this.activeMenu.stage < 1)
      return;
    int found = 0;
    do
    {
      // Wraps from 0 to the last entry.
      this.activeMenu.scaleShift -= 1;
      if (this.activeMenu.scaleShift < 0)
        this.activeMenu.scaleShift = (this.activeMenu.stage - 1);
      Vehicle localVehicle = this.activeMenu.children[this.activeMenu.scaleShift];
      if ((localVehicle.count != 0) && (!localVehicle.dirtyFlag))
        found = 1;
    }
    while (found == 0);
    applyGarageOption();
  }

  private void activateEntry()
  {
    if (this.activeMenu.parentMenu != null)
    {
      this.previewPitch = 0;
      if (this.actionState == 2)
        this.actionState = 0;
      if ((this.activeMenu == this.partsShopMenu) || (this.activeMenu == this.carModelMenu))
      {
        scheduleCarSwap(this.player.currentIndex);
        this.actionState = 0;
      }
      openMenu(this.activeMenu.parentMenu);
      this.carSwapTime = (this.menuClock + 2000);
      return;
    }
    // With no parentMenu, the last root entry is selected and the current entry's count is forced to
    // 1 before dialog 31 opens.
    this.rootMenu.scaleShift = (this.rootMenu.stage - 1);
    this.activeMenu.children[this.activeMenu.scaleShift].count = 1;
    showTextPopup(31);
  }

  // Draws three stat bars; each stat runs from 50 (empty) to 100 (60 px)
  private void drawCarStats()
  {
    if (this.previewCarReady)
    {
      int firstStat;
      int thirdStat;
      int secondStat;
      switch (this.previewCarModel)
      {
        case 0:
          firstStat = 85;
          secondStat = 65;
          thirdStat = 80;
          break;
        case 1:
          firstStat = 85;
          thirdStat = 80;
          secondStat = 75;
          break;
        case 2:
          firstStat = 93;
          thirdStat = 75;
          secondStat = 83;
          break;
        case 3:
          secondStat = 100;
          firstStat = 100;
          thirdStat = 100;
          break;
        case 4:
          firstStat = 80;
          secondStat = 50;
          thirdStat = 50;
          break;
        case 5:
          firstStat = 90;
          thirdStat = 60;
          secondStat = 90;
          break;
        default:
          firstStat = 50;
          secondStat = 50;
          thirdStat = 50;
          break;
      }
      fillRect(9, 9, 152, 77, 8421504);
      fillRect(10, 10, 150, 75, 0);
      this.font.setColor(16777215);
      this.font.drawString(this.strings[374], 0, this.strings[374].length(), 15, 15, 0);
      fillRect(84, 19, 62, 17, 16777215);
      fillRect(85, 20, 60, 15, 0);
      // Bar width is (stat - 50) * 60 / 50: a stat of 85 gives 42 px, and 100 gives the full 60.
      fillRect(85, 20, (firstStat - 50) * 60 / 50, 15, 10502208);
      this.font.drawString(this.strings[375], 0, this.strings[375].length(), 15, 35, 0);
      fillRect(84, 39, 62, 17, 16777215);
      fillRect(85, 40, 60, 15, 0);
      fillRect(85, 40, (secondStat - 50) * 60 / 50, 15, 4235328);
      this.font.drawString(this.strings[376], 0, this.strings[376].length(), 15, 55, 0);
      fillRect(84, 59, 62, 17, 16777215);
      fillRect(85, 60, 60, 15, 0);
      fillRect(85, 60, (thirdStat - 50) * 60 / 50, 15, 4210848);
      if (this.previewCarModel == this.player.currentIndex)
        this.font.drawString(this.strings[348], 0, this.strings[348].length(), 15, 95, 0);
    }
  }

  // Steps through the label one character per call, wrapping at its end
  private void advanceTypewriter(int index)
  {
    if (this.charPos < this.keyLabels[index].length())
    {
      char next;
      // In the numeric field (nameFieldActive clear), charPos does not advance and the index itself,
      // cast to char, becomes the current character.
      if (this.nameFieldActive)
        next = this.keyLabels[index].charAt(this.charPos++);
      else
        next = (char)index;
      this.currentChar = next;
    }
    if (this.charPos == this.keyLabels[index].length())
      this.charPos = 0;
  }

  public final void applyPlayerName(String name)
  {
    if (name != null)
    {
      this.hasPlayerName = true;
      String mapped = mapText(name);
      // A reference comparison, so an equal but distinct string still triggers the update.
      if (mapped != this.playerName)
      {
        this.playerName = mapped;
        // Reads exactly 15 characters, so the mapped name must be at least 15 long. copyPlayerName
        // instead stops at the shorter length.
        for (int i = 0; i < 15; i++)
          this.player.charData[i] = this.playerName.charAt(i);
        this.player.storeProfile();
      }
      return;
    }
    this.hasPlayerName = false;
  }

  private void copyPlayerName()
  {
    if (this.onlineDisabled)
      return;
    char[] nameChars = this.playerName.toCharArray();
    for (int i = 0; i < 15 && i < nameChars.length; i++)
      this.player.charData[i] = nameChars[i];
    this.player.storeProfile();
  }

  /**
   * Drops every reference to the 3D objects so the collector can reclaim them.
   */
  private void releaseMeshes()
  {
    if (this.meshes != null)
    {
      for (int i = 0; i < this.meshes.length; i++)
        this.meshes[i] = null;
      this.meshes = null;
    }
    if (this.transforms != null)
    {
      for (int i = 0; i < this.transforms.length; i++)
        this.transforms[i] = null;
      this.transforms = null;
    }
    this.perspectivePolygonMode = null;
    this.polygonMode = null;
    this.defaultOpaqueMode = null;
    this.opaqueWriteMode = null;
    this.opaqueNoDepthMode = null;
    this.alphaBlendMode = null;
    this.alphaWriteMode = null;
    this.additiveMode = null;
    this.additiveNoDepthMode = null;
    this.worldTransform = null;
    this.inverseCameraTransform = null;
    this.spareTransform = null;
    this.horizonMatrix = null;
    this.depthClearBackground = null;
    this.colorClearBackground = null;
    this.camera = null;
  }

  private void wrapOpenRoadCars()
  {
    // Visits actors 0 to currentEvent.stage (the car count) inclusive, so actors needs that many + 1
    // entries. It stops at the first actor it places: a car past the end point of the open road
    // goes back to its start point, and one that backs up before the start goes to the end.
    for (int i = 0; i < this.currentEvent.stage + 1; i++)
      if (this.actors[i].currentWaypoint < this.openRoadEndPoint)
      {
        if ((this.actors[i].currentWaypoint < this.openRoadStartPoint) && (this.actors[i].lapsCompleted > 0))
        {
          placeActors(i, this.actors[0].waypoints, this.openRoadEndPoint);
          break;
        }
      }
      else
      {
        if (i == 0)
          this.playerRoadWraps += 1;
        placeActors(i, this.actors[0].waypoints, this.openRoadStartPoint);
        break;
      }
  }

  private void checkEntityHits()
  {
    int posX = this.actors[0].posX;
    int posZ = this.actors[0].posZ;
    int posY = this.actors[0].fixedX;
    for (int i = 0; i < this.layoutSceneryCount; i++)
      if (this.currentEvent.variant == this.layoutSceneryPairs[(i * 2 + 0)])
      {
        int edge = this.layoutSceneryPairs[(i * 2 + 1)];
        // sceneryPlacements holds four ints per edge, with x, y, z in the first three. This is a
        // Manhattan distance, and anything under 40000 counts as a hit.
        int distance = Math.abs(posX - this.sceneryPlacements[(edge * 4 + 0)]) + Math.abs(posY - this.sceneryPlacements[(edge * 4 + 1)]) + Math.abs(posZ - this.sceneryPlacements[(edge * 4 + 2)]);
        if (distance >= 40000)
          continue;
        renderSceneryObject(edge);
      }
  }

  // Finds the three points nearest to the camera and the visible angle sectors
  private void computeVisibleMask()
  {
    if (this.pointPositions != null)
    {
      // Shifting the camera coordinates right by 8 brings them to the same scale as
      // pointPositions, which holds x, y, z triples.
      int x = this.camX >> 8;
      int y = this.camY >> 8;
      int z = this.camZ >> 8;
      int bestIndex = 0;
      int secondIndex = 0;
      int thirdIndex = 0;
      // Squared distances are compared, so no square root is needed. With fewer than three points,
      // the unused nearest indices stay 0.
      int bestDist = 500000000;
      int secondDist = 500000000;
      int thirdDist = 500000000;
      for (int i = 0; i < this.pointCount; i++)
      {
        int dx = this.pointPositions[(i * 3 + 0)] - x;
        int dy = this.pointPositions[(i * 3 + 1)] - y;
        int dz = this.pointPositions[(i * 3 + 2)] - z;
        int dist = dx * dx + dy * dy + dz * dz;
        // Keeps a running top three: a closer point pushes the current best and second down one
        // place.
        if (dist < bestDist)
        {
          thirdIndex = secondIndex;
          thirdDist = secondDist;
          secondIndex = bestIndex;
          secondDist = bestDist;
          bestIndex = i;
          bestDist = dist;
        }
        else if (dist < secondDist)
        {
          thirdIndex = secondIndex;
          thirdDist = secondDist;
          secondIndex = i;
          secondDist = dist;
        }
        else if (dist < thirdDist)
        {
          thirdIndex = i;
          thirdDist = dist;
        }
      }
      this.nearestPointIndex = bestIndex;
      this.secondNearestPointIndex = secondIndex;
      this.thirdNearestPointIndex = thirdIndex;
      // The camera angle's upper 16 bits are split into 16 sectors of 16 units each. The sector of
      // the angle and of the angle ±11 and ±22 is marked. For angle 40, the sectors are 2, 1, 3, 1
      // and 3, so the mask is 0xE. The & 0xF wraps negative values: -17 >> 4 is -2, which becomes
      // sector 14.
      this.visibleSectorMask = (1 << (totalCameraYaw() >> 16 >> 4 & 0xF) | 1 << ((totalCameraYaw() >> 16) - 11 >> 4 & 0xF) | 1 << ((totalCameraYaw() >> 16) + 11 >> 4 & 0xF) | 1 << ((totalCameraYaw() >> 16) - 22 >> 4 & 0xF) | 1 << ((totalCameraYaw() >> 16) + 22 >> 4 & 0xF));
    }
  }

  /**
   * The rectangle x, y, w, h is cut to the area starting at clipX, clipY with width clipWidth and
   * height clipHeight. The image itself is drawn at drawX, drawY.
   */
  public final void drawClippedImage(int imageIndex, int drawX, int drawY, int x, int y, int w, int h, boolean useAlternate) {
    if (x < this.clipX) {
      // For example, with clipX 10, x 4 and w 20, the rectangle becomes x 10 and w 14.
      w -= this.clipX - x; x = this.clipX;
    }
     
    if (x + w > this.clipX + this.clipWidth) w = this.clipX + this.clipWidth - x;
     
    if (y < this.clipY) {
      h -= this.clipY - y; y = this.clipY;
    }
    
    if (y + h > this.clipY + this.clipHeight) h = this.clipY + this.clipHeight - y;
    
    if ((w <= 0) || (h <= 0)) return;   
    // The clip is set before the null checks, so it stays in effect on screenGraphics even when
    // nothing is drawn.
    screenGraphics.setClip(x, y, w, h);

    if (this.images[imageIndex] == null) return;
    if ((useAlternate) && (this.alternateImages[imageIndex] == null)) return;

    if (useAlternate) {
      checkAssert(this.alternateImages[imageIndex] != null, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1613);
      screenGraphics.drawImage(this.alternateImages[imageIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
    } else screenGraphics.drawImage(this.images[imageIndex], drawX, drawY, Graphics.TOP | Graphics.LEFT);
   }

  // Sprite entries pack two signed 16-bit values per int: high half and low half
  public final void drawSprite(int sprite, int x, int y)
  {
    int adjust = sprite == 526 ? 1 : 0;
    // Casting to short sign-extends each half, so offsets may be negative: a high half of 0xFFF6
    // gives -10.
    int left = x + (short)((this.resourceTable[(sprite + 0)] & 0xFFFF0000) >> 16);
    int top = y + (short)((this.resourceTable[(sprite + 0)] & 0xFFFF) >> 0);
    int width = 0 + (short)((this.resourceTable[(sprite + 1)] & 0xFFFF0000) >> 16);
    int height = 0 + (short)((this.resourceTable[(sprite + 1)] & 0xFFFF) >> 0);
    // The anchor offsets are subtracted from the clip origin to give the image's top-left corner.
    // Sprite 526 is shifted one extra pixel left.
    int drawX = left - (adjust + (short)((this.resourceTable[(sprite + 2)] & 0xFFFF) >> 0));
    int drawY = top - (0 + (short)((this.resourceTable[(sprite + 3)] & 0xFFFF0000) >> 16));
    int imageEntry = 0 + (short)((this.resourceTable[(sprite + 2)] & 0xFFFF0000) >> 16);
    // The image slot comes from the high half of the indirect entry, as in loadSprite and
    // releaseSprite.
    drawClippedImage((short)((this.resourceTable[(imageEntry + 0)] & 0xFFFF0000) >> 16), drawX, drawY, left, top, width, height, false);
  }

  // Decrements the image's reference count and frees it when it reaches zero
  public final void releaseSprite(int sprite)
  {
    // The table packs two signed 16-bit halves per int. The word at sprite+2 holds, in its high
    // half, the index of an image entry in this same table. That entry's high half is the image
    // slot and its low half is the reference count. For example, 0x00070002 means slot 7 with two
    // users; one release leaves 0x00070001.
    short imageEntry = (short)((this.resourceTable[(sprite + 2)] & 0xFFFF0000) >> 16);
    int refCount = (short)((this.resourceTable[(imageEntry + 0)] & 0xFFFF) >> 0) - 1;
    short imageIndex = (short)((this.resourceTable[(imageEntry + 0)] & 0xFFFF0000) >> 16);
    if (refCount == 0)
    {
      checkAssert(this.images[imageIndex] != null, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1518);
      this.images[imageIndex] = null;
    }
    // Releasing an image that is not loaded keeps the count at zero instead of storing -1 in the
    // low half.
    if (refCount < 0)
      refCount = 0;
    // The mask -65536 is 0xFFFF0000. It keeps the image slot and clears the old count before the
    // new one is ORed in.
    this.resourceTable[(imageEntry + 0)] &= -65536;
    this.resourceTable[(imageEntry + 0)] |= refCount << 0;
  }

  // Loads the image on first use and increments its reference count
  public final void loadSprite(int sprite, boolean withAlternate)
  {
    // Uses the same packed layout as releaseSprite. The resource id that builds the file name is
    // the low half of the word after the image entry.
    int imageEntry = (short)((this.resourceTable[(sprite + 2)] & 0xFFFF0000) >> 16);
    short refCount = (short)((this.resourceTable[(imageEntry + 0)] & 0xFFFF) >> 0);
    short imageIndex = (short)((this.resourceTable[(imageEntry + 0)] & 0xFFFF0000) >> 16);
    short resourceId = (short)((this.resourceTable[(imageEntry + 0 + 1)] & 0xFFFF) >> 0);
    int newCount = refCount + 1;
    checkAssert(refCount >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1318);
    // Only the first user loads the file. Later calls just bump the count, so every load must be
    // paired with one releaseSprite.
    if (0 == refCount)
    {
      String path = new StringBuffer().append("/").append(Integer.toString(resourceId)).append(".png").toString();
      // If createImage throws, the count is not written back. The next call then still sees zero
      // and retries the load. The IOException goes on unchecked, as in loadAsset.
      try
      {
        this.images[imageIndex] = Image.createImage(path);
        if (withAlternate)
          this.alternateImages[imageIndex] = Image.createImage(new StringBuffer().append("/f/").append(Integer.toString(resourceId)).append(".png").toString());
      }
      catch (IOException e)
      {
        throw Vehicle.rethrow(e);
      }
    }
    // Stores the count only after the images exist, with the image slot kept in the high half.
    this.resourceTable[(imageEntry + 0)] &= -65536;
    this.resourceTable[(imageEntry + 0)] |= newCount << 0;
  }


    /**
     * resourceTable[resIndex + 1] holds in its low 16 bits the index of a header word, whose low half
     * is a reference count and high half a dataBanks slot. Only the first reference reads
     * "/<slot>.dat", an int length followed by that many bytes.
     */
    public final void loadAsset(int resIndex) {
        try {
            short header = (short)((resourceTable[resIndex + 1] & 0xFFFF) >> 0);
            int refCount = (short)((resourceTable[header + 0] & 0xFFFF) >> 0);
            checkAssert(refCount >= 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1663);
            refCount++;
            if(0 == refCount - 1) {
                short slot = (short)((resourceTable[header + 0] & 0xFFFF0000) >> 16);
                checkAssert(!(dataBanks[slot] != null), "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1672);
                String path = (new StringBuffer()).append("/").append(Integer.toString(slot)).append(".dat").toString();
                DataInputStream datainputstream = new DataInputStream(getClass().getResourceAsStream(path));
                dataBanks[slot] = new byte[datainputstream.readInt()];
                datainputstream.readFully(dataBanks[slot]);
                datainputstream.close();
            }
            // Writes back only the count half, keeping the slot number in the high half.
            resourceTable[header + 0] = resourceTable[header + 0] & 0xFFFF0000 | (refCount << 0);
        } catch(Throwable throwable) {
            throw Vehicle.rethrow(throwable);
        }
    }
    
    /**
     * Must pair with an earlier loadAsset, since a zero count fails the assert. The slot's data is
     * dropped only when the count returns to zero.
     */
    public final void releaseAsset(int resIndex) {
        short header = (short)((resourceTable[resIndex + 1] & 0xFFFF) >> 0);
        int refCount = (short)((resourceTable[header + 0] & 0xFFFF) >> 0);
        checkAssert(refCount != 0, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1714);
        refCount--;
        if(refCount == 0) {
            short slot = (short)((resourceTable[header + 0] & 0xFFFF0000) >> 16);
            checkAssert(dataBanks[slot] != null, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\asset_java.hpp", 1719);
            dataBanks[slot] = null;
            System.gc();
        }
        resourceTable[header + 0] = resourceTable[header + 0] & 0xFFFF0000 | (refCount << 0);
    }
    
    public final void releaseSprites(int resIndex) {
        short s = (short)((resourceTable[resIndex + 1] & 0xFFFF) >> 0);
        short ss = (short)((resourceTable[s + 0] & 0xFFFF0000) >> 16);
        for(int i = 0; i < ss; i++) {
            int j = getPackedValue(s, i) + 1;
            releaseSprite((short)((resourceTable[j] & 0xFFFF) >> 0));
        }
    }

    public final void loadSprites(int resIndex) {
        short s = (short)((resourceTable[resIndex + 1] & 0xFFFF) >> 0);
        short ss = (short)((resourceTable[s + 0] & 0xFFFF0000) >> 16);
        for(int i = 0; i < ss; i++) {
            int j = getPackedValue(s, i) + 1;
            loadSprite((short)((resourceTable[j] & 0xFFFF) >> 0), false);
        }
    }

    private void loadTrack(int i) {
        int ptr = readPacked(i);
        short size = (short)((resourceTable[i + 1] & 0xFFFF0000) >> 16);
        short[] buffer = new short[size >> 1];
        for(int j = 0; j < size >> 1; j++) {
            buffer[j] = readShort(ptr);
        }

        sectorMap.load(buffer);
        sectorMap.timer = currentEvent.tintColor;
        // Balances the loadAsset that readPacked made for this entry.
        releaseAsset(i);
    }
    
    private void fillSegments(short[] segments, int count, int readPtr) {
        for(int i = 0; i < count; i++) {
            int sOffset = i * 5;
            segments[sOffset + 0] = readShort(readPtr);
            segments[sOffset + 1] = (short) -readShort(readPtr);
            segments[sOffset + 2] = readShort(readPtr);
            segments[sOffset + 3] = -1;
            segments[sOffset + 4] = 0;
        }
    }

    private int averageSegmentLength(short[] segments, int count) {
        int total = 0;
        for(int i = 0; i < count; i++) {
            if(i + 1 < count) {
                int next = (i + 1) * 5;
                int dx = segments[i * 5 + 0] - segments[next + 0];
                int dy = segments[i * 5 + 1] - segments[next + 1];
                if(dx < 0) dx = -dx;
                if(dy < 0) dy = -dy;
                if(dx < dy) {
                    int tmp = dx;
                    dx = dy;
                    dy = tmp;
                }
                // Approximates the Euclidean length from the larger and smaller delta in 1/1024
                // units. For dx 4, dy 3: 4028 + 1323 - 160 = 5191, and (5191 + 512) >> 10 = 5.
                int dist = 1007 * dx + 441 * dy;
                if(dx < (dy << 4))
                    dist -= 40 * dx;
                total += (dist + 512) >> 10;
            }
        }
        // Sums count - 1 gaps but divides by count. A count of zero throws ArithmeticException.
        return total / count;
    }

    private boolean interpolateTrack(int[] out, int time, short[][] segs, int segCount) {
        if(segCount <= 0) return false;

        if(time < 0) time = -time;
        // time is 16.16 fixed point; only its integer part selects the segment.
        int i = findKeyframe(segs, segCount, time >> 16);
        int j = i != segCount - 1 ? i + 1 : i;
        int k, l = -1, m = -1;
        // negative key times mark the control points of a curved segment
        if(segs[j][0] < 0) {
            int n = j + 1;
            if(segs[n][0] >= 0) {
                k = n;
                n = j;
            } else {
                k = n + 1;
            }
            m = n;
            checkAssert(segs[k][0] >= 0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 368);
            l = j;
        } else {
            k = j;
        }
        short startTime = segs[i][0];
        int endTime = segs[k][0];
        int middleWeight;
        int z;
        // Equal key times would divide by zero, so the end key's values are used as they are.
        if(startTime != endTime) {
            int fraction;
            if(l != -1) {
                for(int axis = 0; axis < 3; axis++) {
                    splineFirstSpan[axis] = segs[l][axis + 1] - segs[i][axis + 1];
                    splineLastSpan[axis] = segs[k][axis + 1] - segs[m][axis + 1];
                    splineMiddleSpan[axis] = segs[m][axis + 1] - segs[l][axis + 1];
                }

                // Gives the fraction through the segment in Q15, 0..32768. With key times 2 and 4
                // and time 3 << 16, this is (98304 - 65536) / 2 = 16384, one half.
                fraction = ((time >> 1) - (startTime << 15)) / (endTime - startTime);
                int firstWeight = sinInterpolated(fraction >> 1) << 1;
                int lastWeight = 32768 - (cosInterpolated(fraction >> 1) << 1);
                middleWeight = (32768 - (cosInterpolated(fraction) << 1)) >> 1;
                out[0] = segs[i][1] + ((firstWeight * splineFirstSpan[0]) >> 15) + ((lastWeight * splineLastSpan[0]) >> 15) + ((middleWeight * splineMiddleSpan[0]) >> 15);
                out[1] = segs[i][2] + ((firstWeight * splineFirstSpan[1]) >> 15) + ((lastWeight * splineLastSpan[1]) >> 15) + ((middleWeight * splineMiddleSpan[1]) >> 15);
                z = segs[i][3] + ((firstWeight * splineFirstSpan[2]) >> 15) + ((lastWeight * splineLastSpan[2]) >> 15) + ((middleWeight * splineMiddleSpan[2]) >> 15);
            } else {
                fraction = ((time >> 1) - (startTime << 15)) / (endTime - startTime);
                out[0] = segs[i][1] + ((fraction * (segs[k][1] - segs[i][1])) >> 15);
                out[1] = segs[i][2] + ((fraction * (segs[k][2] - segs[i][2])) >> 15);
                z = segs[i][3] + ((fraction * (segs[k][3] - segs[i][3])) >> 15);
            }
        } else {
            out[0] = segs[k][1];
            out[1] = segs[k][2];
            z = segs[k][3];
        }
        out[2] = z;
        return true;
    }

    private boolean interpolateTrackSmooth(int[] out, int time, short[][] segs, int segCount) {
        if(segCount <= 0) return false;

        if(time < 0) time = -time;
        int i = findKeyframe(segs, segCount, time >> 16);
        int j = i != segCount - 1 ? i + 1 : i;
        int k = -1;
        int l = -1;
        // a negative key time holds the time of a single control point
        if(segs[j][0] < 0) {
            l = -segs[j][0];
            k = j + 1;
            checkAssert(segs[k][0] >= 0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 433);
            // From here k is the control point and j the end key.
            k = j;
            j = j + 1;
        }
        short startTime = segs[i][0];
        int endTime = segs[j][0];
        int z;
        if(startTime != endTime) {
            int fraction;
            if(k != -1) {
                if((time >> 16) < l)
                    fraction = (time - (startTime << 16)) / ((l - startTime) << 3);
                else
                    fraction = 0x2000 + (time - (l << 16)) / ((endTime - l) << 3);
                int secondWeight = (32768 - (cosInterpolated(fraction) << 1)) << 1;
                int firstWeight = sinInterpolated(fraction) << 1 << 1;
                out[0] = blendAngles(segs[i][1], segs[k][1], segs[j][1], secondWeight, firstWeight);
                out[1] = blendAngles(segs[i][2], segs[k][2], segs[j][2], secondWeight, firstWeight);
                z = blendAngles(segs[i][3], segs[k][3], segs[j][3], secondWeight, firstWeight);
            } else {
                // Fraction is 16-bit, 0..65536, unlike the Q15 value in interpolateTrack.
                fraction = (time - (startTime << 16)) / (endTime - startTime);
                out[0] = interpolateAngle(segs[i][1], segs[j][1], fraction);
                out[1] = interpolateAngle(segs[i][2], segs[j][2], fraction);
                z = interpolateAngle(segs[i][3], segs[j][3], fraction);
            }
        } else {
            out[0] = segs[j][1];
            out[1] = segs[j][2];
            z = segs[j][3];
        }
        out[2] = z;
        return true;
    }

    private boolean intersectRay(int x, int y, float[] out) {
        int startX = actors[0].posX;
        int startY = actors[0].posZ;
        int fwdX = (37000 * sinInterpolated(actors[0].headingAngle >> 8)) >> 14;
        int fwdY = (37000 * cosInterpolated(actors[0].headingAngle >> 8)) >> 14;
        int angle = actors[0].headingAngle + 0x400000;
        int sideX = (37000 * -sinInterpolated(angle >> 8)) >> 14;
        int sideY = (37000 * -cosInterpolated(angle >> 8)) >> 14;

        // walk the four edges of the box around the first actor
        float prevY = sideY + fwdY + startY;
        // Starts at the corner the last edge ends on, so the four edges close the box.
        float prevX = sideX + fwdX + startX;
        for(int i = 0; i < 4; i++) {
            float edgeX;
            int offY;

            if(i != 0) {
                if(i != 1) {
                    if(i == 2) {
                        edgeX = -sideX + fwdX + startX;
                        offY = -sideY + fwdY;
                    } else {
                        edgeX = sideX + fwdX + startX;
                        offY = sideY + fwdY;
                    }
                } else {
                    edgeX = -sideX - fwdX + startX;
                    offY = -sideY - fwdY;
                }
            } else {
                edgeX = sideX - fwdX + startX;
                offY = sideY - fwdY;
            }
            float edgeY = offY + startY;

            float targetX = x;
            float targetY = y;
            float originX = startX;
            float originY = startY;

            float det = (prevY - edgeY) * (targetX - originX) - (prevX - edgeX) * (targetY - originY);
            boolean hit = false;
            // A zero determinant means the segment and edge are parallel; that edge is skipped.
            if(det != 0) {
                float invDet = 1.0F / det;
                float u = ((targetX - originX) * (originY - edgeY) - (targetY - originY) * (originX - edgeX)) * invDet;
                float t = ((prevX - edgeX) * (originY - edgeY) - (prevY - edgeY) * (originX - edgeX)) * invDet;

                if(t >= 0 && t <= 1 && u >= 0 && u <= 1) {
                    out[0] = originX + t * (targetX - originX);
                    out[1] = originY + t * (targetY - originY);
                    hit = true;
                }
            }

            if(hit)
                return true;

            prevX = edgeX;
            prevY = edgeY;
        }

        // With no hit the target point itself is returned along with false.
        out[0] = x;
        out[1] = y;
        return false;
    }

    private void renderSceneryObject(int i) {
        short s = sceneryMeshIds[i];
        if(transforms == null) {
            transforms = new Transform[sceneryObjectCount];
        }

        // Transforms are built once and cached. Later changes to sceneryPlacements or fullSizeModels do
        // not affect an index that is already cached.
        if(transforms[i] == null) {
            float x = (float)sceneryPlacements[i * 4 + 0] * 0.00390625F;
            float y = (float)sceneryPlacements[i * 4 + 1] * 0.00390625F;
            float z = (float)sceneryPlacements[i * 4 + 2] * 0.00390625F;
            // 2.1457672e-05 is 360 / 2^24, so a full turn is 1 << 24, converted to the degrees
            // that Transform.postRotate takes.
            float r = (float)sceneryPlacements[i * 4 + 3] * 2.1457672e-05F;
            transforms[i] = new Transform();
            transforms[i].setIdentity();
            transforms[i].postTranslate(x, y, z);
            transforms[i].postRotate(r, 0, 1, 0);

            if(!fullSizeModels)
                transforms[i].postScale(0.125F, 0.125F, 0.125F);
        }

        graphics3D.render(meshes[s], transforms[i]);
    }

    private void renderRepeatingScenery() {
        for(int i = 0; i < sceneryObjectCount; i++) {
            short s = sceneryMeshIds[i];
            int x = sceneryPlacements[i * 4 + 0];
            int y = sceneryPlacements[i * 4 + 1];
            int z = sceneryPlacements[i * 4 + 2];
            int r = sceneryPlacements[i * 4 + 3];
            // Positions repeat every openRoadLapShiftX units along x, once per lap of the first actor.
            int cx = x + openRoadLapShiftX * actors[0].lapsCompleted;
            if(Math.abs(cx - camX) >= 50000) continue;
            int dotx = cx - (camX + 15000);
            int dot = -sinInterpolated(cameraYaw >> 8) * dotx;
            // Only objects on one side of the point 15000 ahead of the camera are drawn, except in
            // inGameState 7, which draws all within range.
            if(dot > 0 || inGameState == 7) {
                // One shared transform is reset for each object, so nothing carries over between
                // objects.
                workTransform.setIdentity();
                workTransform.postTranslate(cx * 0.00390625F, y * 0.00390625F, z * 0.00390625F);
                workTransform.postRotate(r * 2.1457672e-05F, 0, 1, 0);

                if(!fullSizeModels)
                    workTransform.postScale(0.125F, 0.125F, 0.125F);

                graphics3D.render(meshes[s], workTransform);
            }
        }

    }

    private void drawProgressBars() {
        drawSprite(420, screenWidth - 19, 120);
        int laps = openRoadEndPoint - openRoadStartPoint;
        int total = laps * currentEvent.kind;
        int mode = currentEvent.frameIndex;

        if(mode != 6 && currentEvent.levelType != 7) {
            int playerProgress = actors[0].currentWaypoint + laps * actors[0].lapsCompleted;
            if(playerProgress > total)
                playerProgress = total;
            // Scales progress into a 140-pixel bar whose bottom is at y 260. Half of total gives
            // 70, so y = 189. A total of zero throws ArithmeticException.
            int markerY = 260 - ((playerProgress << 16) / total * 140 >> 16) - 1;
            fillRect(screenWidth - 19 + 3, markerY, 5, 3, 0x40FF40);
        } else {
            // Counts down so the first actor's blue marker is drawn last, on top of the others.
            for(int j = currentEvent.stage; j >= 0; j--) {
                int current = actors[j].currentWaypoint + laps * actors[j].lapsCompleted;
                if(current > total)
                    current = total;
                int y = 260 - ((current << 16) / total * 140 >> 16);
                if(j == 0) {
                    fillRect(screenWidth - 19 + 3, y - 1, 5, 3, 0x4040FF);
                } else {
                    fillRect(screenWidth - 19 + 3, y - 1, 5, 3, 0xFF4040);
                }
            }
        }
    }

    private void drawSpeedDial() {
        minimapRequested = true;
        final int DIAL = 32;
        final int PAD = 8;
        final int xx = screenWidth - DIAL - PAD;
        final int centerX = xx + DIAL / 2;

        final int y = screenHeight - DIAL - PAD - 22;
        final int centerY = y + DIAL / 2;
        setClipRect(xx - 4, y - 4, 40, 40);
        if(currentEvent.currentMaxSpeed > 100)
            currentEvent.currentMaxSpeed = 100;

        // Maps 0..100 to 0..36 pixels in 8-bit fixed point. For 50: 12800 / 100 = 128, 128 * 36 =
        // 4608, and 4608 >> 8 = 18.
        int fill = ((currentEvent.currentMaxSpeed << 8) / 100 * 36) >> 8;

        drawRect(xx - 4, y - 4, 40, 40, 0xFFFFFF);
        drawRect(xx - 3, y - 3, 38, 38, 0x00000000);
        drawRect(xx - 2, y - 2, 36, 36, 0x00000000);
        if(fill > 0) {
            int col = 0xFF;

            int borderLeft = xx - 3;
            int borderRight = borderLeft + DIAL + 5;
            int borderTop= y - 3;
            int borderBottom = borderTop + DIAL + 5;

            int height = 36;
            // Side bars grow upward from the bottom edge.
            int offset = 38 - fill;
            // A full bar makes the top edge blink, switching with bit 0x200 of elapsedTime.
            if(fill >= height) {
                if((elapsedTime & 0x200) == 0) col = 0;
                fillRect(borderLeft, borderTop, 39, 2, col << 16);
            }

            int tcol = col << 16;
            fillRect(borderLeft, borderBottom, 39, 2, tcol);
            fillRect(borderLeft, borderTop + offset, 2, fill, tcol);
            fillRect(borderRight, borderTop + offset, 2, fill, tcol);
        }

        drawRect(xx - 1, y - 1, 34, 34, 0xFFFFFF);
        drawLine(centerX, centerY - 2, centerX, centerY + 2, 0xFFFFFF);
        drawLine(centerX - 1, centerY - 1, centerX + 1, centerY - 1, 0xFFFFFF);
    }

    private void drawMenuItems(int offset, int begin, int count) {
        // offset carries 8 fractional bits.
        int y = offset >> 8;

        int total = 0;
        if(begin < 0) begin = 0;
        if(begin > textRowCount + 1) begin = textRowCount + 1;
        int index;
        for(index = 0; index < loadedMenuItemCount; index++) {
            // The low byte of each menu value is the number of lines the item spans. Bit 0x400
            // marks a highlighted item and bit 0x100 a centred one.
            int visStep = (textLineFlags[index] & 0xFF);
            if(total + visStep > begin) {
                // the first visible line falls inside this item
                int skip = begin - total;
                count += skip;
                begin = total;
                y -= skip * textRowHeight;
                break;
            }
            total += visStep;
        }

        int end = count + begin;
        while(begin < end && index < loadedMenuItemCount) {
            int visStep = (textLineFlags[index] & 0xFF);

            // draw the item boxes
            if((textLineFlags[index] & 0x400) == 0x400) {
                fillRect(3, y + 2, screenWidth - 3 - 5, textRowHeight * visStep, 0x888888);
                font.setColor(highlightTextColor);
            } else
                font.setColor(itemColor);

            if(textFileLines[index] != null && textFileLines[index].length() > 0) {
                if((textLineFlags[index] & 0x100) == 0x100)
                    font.drawWrapped(textFileLines[index], 0, textFileLines[index].length(), screenWidth - 8, screenWidth / 2, y - 3, 1, 0, -1, -1);
                else
                    font.drawWrapped(textFileLines[index], 0, textFileLines[index].length(), screenWidth - 8, textLeftX, y - 3, 0, 0, -1, -1);
            }
            index++;
            y += textRowHeight * visStep;
            begin += visStep;
        }
    }

    /**
     * Writes mm:ss.hh into text, with minutes not capped at 59. 83456 gives "01:23.45", and
     * negative input gives "00:00.00".
     */
    private void formatTime(int millis) {
        if(millis < 0) millis = 0;
        int hundredths = millis / 10 % 100;
        int secs = millis / '\u03E8' % 60;
        int mins = millis / '\uEA60';

        text = "";
        if(mins < 10)
            text = (new StringBuffer()).append(text).append("0").toString();
        text = (new StringBuffer()).append(text).append(mins).toString();
        text = (new StringBuffer()).append(text).append(":").toString();
        if(secs < 10)
            text = (new StringBuffer()).append(text).append(0).toString();
        text = (new StringBuffer()).append(text).append(secs).toString();
        text = (new StringBuffer()).append(text).append(".").toString();
        if(hundredths < 10)
            text = (new StringBuffer()).append(text).append(0).toString();
        text = (new StringBuffer()).append(text).append(hundredths).toString();
    }
    
    private void drawScoreLine() {
        Vehicle car = activeMenu.children[activeMenu.scaleShift];
        final int idx = flagToIndex(car.count);
        final int start = car.currentIndex;
        final int count = player.carCustomization[player.currentIndex][idx];
        text = (new StringBuffer()).append("").append(player.velX).toString();
        font.drawString((new StringBuffer()).append(strings[362]).append(text).toString(), 0, strings[362].length() + text.length(), (screenWidth >> 1), 16, 1);

        if(start != count) {
            int cost = 0;
            // Cost is zero when start is 0.
            if(start > 0)
                cost = partPrices[previewCarModel][idx];
            text = (new StringBuffer()).append("").append(cost).toString();
            font.drawString((new StringBuffer()).append(strings[334]).append(text).toString(), 0, strings[334].length() + text.length(), (screenWidth >> 1), 32, 1);
        } else
            font.drawString(strings[348], 0, strings[348].length(), (screenWidth >> 1), 32, 1);
    }

    private void drawLabelValue(int yp) {
        // Modes other than 16, 5, 7 and 6 show a value of 0.
        int value = 0;
        if(currentEvent.frameIndex == 16)
            value = player.lapSplits[stageIndex];
        else if(currentEvent.frameIndex == 5)
            value = player.screenCoords[stageIndex];
        else {
            if(currentEvent.frameIndex == 7)
                value = player.bestLapTimes[stageIndex][currentEvent.variant];
            else if(currentEvent.frameIndex == 6)
                value = player.bestTimes[stageIndex];
        }
        updateTimeText(value);

        String text1 = new String(strings[54]);
        // Appends whatever text holds after updateTimeText.
        text1 = (new StringBuffer()).append(text1).append(" ").append(text).toString();
        font.drawWrapped(text1, 0, text1.length(), screenWidth, screenWidth >> 1, yp, 1, 0, -1, -1);
    }

    private void setupCutsceneCamera(int animStep, int finishTime) {
        this.cutsceneId    = animStep;
        this.cutsceneNextState  = finishTime;
        Vehicle tmp  = new Vehicle();
        // Y is negated only for the lookup. Only animState of the scratch vehicle is read, scaled
        // back down by 8 bits.
        sectorMap.slideOnTrack(camX << 8, -camY << 8, tmp);
        int sampledMapZ  = tmp.animState >> 8;
        cameraPosition[0]  = camX;
        cameraPosition[1] = camY;
        cameraPosition[2] = sampledMapZ;
        this.cameraAngles[0] = cameraTilt;
        this.cameraAngles[1] = 0;
        if (currentEvent.simpleObjects) {
            this.cameraAngles[2] = allCars[0].headingAngle;
        } else {
            this.cameraAngles[2] = allCars[0].headingAngle - 8388608;
        }
    }

    // Waypoints are stored as 5 ints per point; the heading is always taken from the first point
    private void placeCameraAtWaypoint(int simStepProgress) {
        // Clears the mode offsets from applyModeParams; cameraOffset is left untouched.
        baseOffset    = 0;
        heightOffset   = 0;
        cameraPitch   = 0;
        cameraYawOffset = 0;
        Vehicle tmp = new Vehicle();
        // The track lookup uses a shift of 12 and negated Y, while cameraPosition uses a shift of
        // 4 and Y as stored. simStepProgress must be below the waypoint count.
        sectorMap.slideOnTrack(allCars[0].waypoints[simStepProgress * 5 + 0] << 12, -allCars[0].waypoints[simStepProgress * 5 + 1] << 12, tmp);
        cameraPosition[0] = allCars[0].waypoints[simStepProgress * 5 + 0] << 4;
        cameraPosition[1] = allCars[0].waypoints[simStepProgress * 5 + 1] << 4;
        cameraPosition[2] = tmp.animState >> 8;
        this.cameraAngles[0] = 0;
        this.cameraAngles[1] = 0;
        if (currentEvent.simpleObjects) {
            this.cameraAngles[2] = (allCars[0].waypoints[2] << 8) + 4194304;
        } else {
            this.cameraAngles[2] = (allCars[0].waypoints[2] << 8) + 4194304 + 8388608;
        }
    }

    public final void applyModeParams() {
        if (!chaseCameraActive) return;
        // A nonzero cameraYawOffset forces mode 11 over everything, and otherwise a positive
        // impactCameraTimer forces mode 3 over cameraView.
        int mode = cameraView;
        if (impactCameraTimer > 0) mode = 3;

        if (airborneCameraSide != 0) mode = 11;

        switch (mode) {
            case 0:
                baseOffset    = -200;
                heightOffset   = -350;
                cameraPitch   = -699050;
                cameraYawOffset = 0;
                break;
            case 1:
                baseOffset    = -50;
                heightOffset   = 20;
                cameraPitch   = -372827;
                cameraYawOffset = 0;
                break;
            case 2:
                baseOffset    = 0;
                heightOffset   = 300;
                cameraPitch   = 0;
                cameraYawOffset = 0;
                break;
            case 3:
                baseOffset    = 0;
                heightOffset   = 0;
                cameraPitch   = 0;
                cameraYawOffset = -2097152;
                break;
            case 4:
                baseOffset    = 0;
                heightOffset   = 0;
                cameraPitch   = 0;
                cameraYawOffset = 2097152;
                break;
            case 10:
                baseOffset    = -15000;
                heightOffset   = 400;
                cameraPitch   = 0;
                cameraYawOffset = 1631118;
                break;
            case 11:
                baseOffset    = 0;
                heightOffset   = -350;
                cameraPitch   = 0;
                // Only a cameraYawOffset of exactly 1 selects the negative value; any other nonzero
                // value, negatives included, selects the positive one.
                if (airborneCameraSide == 1) {
                    cameraYawOffset = -1165084;
                } else {
                    cameraYawOffset = 1165084;
                }
                break;
            // An unlisted mode leaves the four fields as they were, yet baseOffset still gains 250
            // below, so repeated calls keep raising it.
            default:
                break;
        }
        // Every mode except 2 is shifted by 250, e.g. mode 0 ends at 50 and mode 10 at -14750.
        if (mode != 2) {
            baseOffset = (baseOffset + 250);
        }
        // These record the overriding mode, not cameraView.
        cameraOffset = baseOffset;
        cameraMode  = mode;
    }


    private void init3D() {
        // the view excludes the 48 + 22 pixel bars at top and bottom
        raceViewAspectRatio = (float) screenWidth / (screenHeight - 48 - 22);
        // The camera uses the full-screen ratio, not raceViewAspectRatio.
        aspectRatio = (float) screenWidth / screenHeight;
        graphics3D = Graphics3D.getInstance();
        depthClearBackground = new Background();
        // With color clearing off, this background clears only depth; colorClearBackground clears only
        // color.
        depthClearBackground.setColor(5732756);
        depthClearBackground.setColorClearEnable(false);
        depthClearBackground.setDepthClearEnable(true);
        colorClearBackground = new Background();
        colorClearBackground.setColor(5063493);
        colorClearBackground.setColorClearEnable(true);
        colorClearBackground.setDepthClearEnable(false);
        camera = new Camera();
        camera.setPerspective(80.0F, aspectRatio, 0.5F, 400.0F);
        perspectivePolygonMode = new PolygonMode();
        polygonMode = new PolygonMode();
        defaultOpaqueMode = new CompositingMode();
        opaqueWriteMode = new CompositingMode();
        opaqueNoDepthMode = new CompositingMode();
        alphaBlendMode = new CompositingMode();
        alphaWriteMode = new CompositingMode();
        additiveMode = new CompositingMode();
        additiveNoDepthMode = new CompositingMode();
        polygonMode.setPerspectiveCorrectionEnable(false);
        // 160 is CULL_BACK and 164 is SHADE_FLAT; the two polygon modes differ only in perspective
        // correction.
        polygonMode.setCulling(160);
        polygonMode.setShading(164);
        perspectivePolygonMode.setPerspectiveCorrectionEnable(true);
        perspectivePolygonMode.setCulling(160);
        perspectivePolygonMode.setShading(164);
        opaqueNoDepthMode.setDepthTestEnable(false);
        opaqueNoDepthMode.setDepthWriteEnable(false);
        additiveMode.setDepthTestEnable(true);
        additiveMode.setDepthWriteEnable(false);
        // 65 is ALPHA_ADD and 64 below is ALPHA. The additive and alpha-blend modes test depth but
        // never write it, so geometry drawn later behind them still appears.
        additiveMode.setBlending(65);
        additiveNoDepthMode.setDepthTestEnable(false);
        additiveNoDepthMode.setDepthWriteEnable(false);
        additiveNoDepthMode.setBlending(65);
        alphaBlendMode.setDepthTestEnable(true);
        alphaBlendMode.setDepthWriteEnable(false);
        alphaBlendMode.setBlending(64);
        // alphaWriteMode and opaqueWriteMode write depth without testing it, so they draw over
        // existing depth and then occlude what follows.
        alphaWriteMode.setDepthTestEnable(false);
        alphaWriteMode.setDepthWriteEnable(true);
        alphaWriteMode.setBlending(64);
        // defaultOpaqueMode keeps the default REPLACE blending.
        defaultOpaqueMode.setDepthTestEnable(true);
        defaultOpaqueMode.setDepthWriteEnable(true);
        opaqueWriteMode.setDepthTestEnable(false);
        opaqueWriteMode.setDepthWriteEnable(true);
        scratchTransform = new Transform();
        menuSceneTransform = new Transform();
        workTransform = new Transform();
        worldTransform = new Transform();
        // An existing carMatrixValues array is zeroed in place, so repeated calls allocate it only
        // once.
        if (carMatrixValues != null) {
            for (int index = carMatrixValues.length - 1; index >= 0; index--) {
                carMatrixValues[index] = 0.0F;
            }
        } else {
            carMatrixValues = new float[16];
        }
        inverseCameraTransform = new Transform();
        spareTransform = new Transform();
        horizonMatrix = new float[16];
    }

    public final void startThread() {
        // The start time is reset on every call, even when the thread is already running.
        lastTickTime = System.currentTimeMillis();
        System.currentTimeMillis();
        // Only one game thread is ever created. initializing and initialized are set before start, so
        // the thread sees them from its first pass.
        if (gameThread == null) {
            initializing = true;
            initialized = false;
            gameThread = new Thread(this);
            gameThread.start();
        }
    }

    public final synchronized void showNotify() {
        this.canvasHidden = false;
        this.lastTickTime = System.currentTimeMillis();
        this.resetKeysAndMusic(true);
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
            pauseRace();
        }
    }

    public final synchronized void hideNotify() {
        // The game is suspended before resetKeysAndMusic(false), and canvasHidden is set only at the end.
        suspendGame();
        if (this.repaintDone) {
            this.repaintDone = false;
            this.repaint();
        }

        this.resetKeysAndMusic(false);
        this.canvasHidden = true;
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
        // Releases are ignored until both gameStarted and updatedSinceSetup are set.
        if (this.gameStarted && this.updatedSinceSetup) {
            // Flag 0x2000 is checked first. In that mode only the released key's bit is cleared
            // from raceKeysDown, and only when not busy in control mode 1. Under 0x1000, every held key
            // is dropped at once.
            if ((this.flags & 0x2000) != 0) {
                if (!this.busy && this.inGameState == 1) {
                    this.raceKeysDown &= ~bit;
                    this.moveDirection = 0;
                    this.keyRepeatTimer = 0;
                }
            } else if ((this.flags & 0x1000) != 0) {
                this.heldKeys = 0;
                this.moveDirection = 0;
                this.keyRepeatTimer = 0;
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
    private void loadRoutes(int recordId, int extraRecordId) {
        int record = this.readPacked(recordId);
        this.mainRoutePointCount = this.readShort(record);
        this.mainRoutePoints = new short[this.mainRoutePointCount * 5];
        fillSegments(this.mainRoutePoints, this.mainRoutePointCount, record);
        // The average spacing is taken before assignSectors, which fills only each point's sector
        // (field 3).
        this.mainRouteSpacing = averageSegmentLength(this.mainRoutePoints, this.mainRoutePointCount);
        this.assignSectors(this.mainRoutePoints, this.mainRoutePointCount);
        this.alternateRoutePointCount = this.readShort(record);
        this.alternateRoutePoints = new short[this.alternateRoutePointCount * 5];
        fillSegments(this.alternateRoutePoints, this.alternateRoutePointCount, record);
        this.alternateRouteSpacing = averageSegmentLength(this.alternateRoutePoints, this.alternateRoutePointCount);
        this.assignSectors(this.alternateRoutePoints, this.alternateRoutePointCount);
        // Only records 781, 773 and 767 carry the two extra blocks. For any other record those
        // arrays become null and their counts and checksums 0.
        if (recordId != 781 && recordId != 773 && recordId != 767) {
            this.thirdRoutePointCount = 0;
            this.fourthRoutePointCount = 0;
            this.thirdRoutePoints = null;
            this.fourthRoutePoints = null;
            this.thirdRouteSpacing = 0;
            this.fourthRouteSpacing = 0;
        } else {
            this.thirdRoutePointCount = this.readShort(record);
            this.thirdRoutePoints = new short[this.thirdRoutePointCount * 5];
            fillSegments(this.thirdRoutePoints, this.thirdRoutePointCount, record);
            this.thirdRouteSpacing = averageSegmentLength(this.thirdRoutePoints, this.thirdRoutePointCount);
            this.assignSectors(this.thirdRoutePoints, this.thirdRoutePointCount);
            this.fourthRoutePointCount = this.readShort(record);
            this.fourthRoutePoints = new short[this.fourthRoutePointCount * 5];
            fillSegments(this.fourthRoutePoints, this.fourthRoutePointCount, record);
            this.fourthRouteSpacing = averageSegmentLength(this.fourthRoutePoints, this.fourthRoutePointCount);
            this.assignSectors(this.fourthRoutePoints, this.fourthRoutePointCount);
        }

        this.releaseAsset(recordId);
        // With -1 there is no extra record, and trafficRoutePoints, trafficRoutePointCount and
        // trafficRouteSpacing keep their previous values.
        if (extraRecordId != -1) {
            int extraRecord = this.readPacked(extraRecordId);
            this.trafficRoutePointCount = this.readShort(extraRecord);
            this.trafficRoutePoints = new short[this.trafficRoutePointCount * 5];
            fillSegments(this.trafficRoutePoints, this.trafficRoutePointCount, extraRecord);
            this.trafficRouteSpacing = averageSegmentLength(this.trafficRoutePoints, this.trafficRoutePointCount);
            this.assignSectors(this.trafficRoutePoints, this.trafficRoutePointCount);
        }
    }

    private void loadVertexOffsets(int recordId) {
        // A record id of -1 clears checkpointPositions and sets checkpointCount to 0.
        if (recordId != -1) {
            int record = this.readPacked(recordId);
            this.checkpointCount = this.readShort(record);
            boolean valid;
            // The record must hold at least one entry.
            if (this.checkpointCount <= 0) {
                valid = false;
            } else {
                valid = true;
            }

            checkAssert(valid, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1251);
            this.checkpointPositions = new int[this.checkpointCount * 3];

            for (int index = 0; index < this.checkpointCount; index++) {
                // Coordinates are scaled by 16 and Y is negated, so a stored (3, 5, -2) becomes
                // (48, -80, -32).
                this.checkpointPositions[index * 3 + 0] = this.readShort(record) << 4;
                this.checkpointPositions[index * 3 + 1] = -this.readShort(record) << 4;
                this.checkpointPositions[index * 3 + 2] = this.readShort(record) << 4;
            }

            this.releaseAsset(recordId);
            return;
        }
        this.checkpointCount = 0;
        this.checkpointPositions = null;
    }

    private void loadSceneryObjects(int recordId) {
        int record = this.readPacked(recordId);
        this.sceneryObjectCount = this.readShort(record);
        this.sceneryMeshIds = new short[this.sceneryObjectCount];
        this.sceneryPlacements = new int[this.sceneryObjectCount * 4];

        for (int index = 0; index < this.sceneryObjectCount; index++) {
            this.sceneryMeshIds[index] = this.readShort(record);
            // four little-endian 32-bit values per bone
            int value = this.readChar(record) | this.readChar(record) << 8 | this.readChar(record) << 16 | this.readChar(record) << 24;
            this.sceneryPlacements[index * 4 + 0] = value;
            value = this.readChar(record) | this.readChar(record) << 8 | this.readChar(record) << 16 | this.readChar(record) << 24;
            this.sceneryPlacements[index * 4 + 1] = value;
            value = this.readChar(record) | this.readChar(record) << 8 | this.readChar(record) << 16 | this.readChar(record) << 24;
            this.sceneryPlacements[index * 4 + 2] = value;
            value = this.readChar(record) | this.readChar(record) << 8 | this.readChar(record) << 16 | this.readChar(record) << 24;
            this.sceneryPlacements[index * 4 + 3] = value;
        }

        // layoutSceneryPairs is cleared first, so a record with 0 edges leaves it null.
        this.layoutSceneryPairs = null;
        this.layoutSceneryCount = this.readShort(record);
        boolean valid;
        if (this.layoutSceneryCount >= 0) {
            valid = true;
        } else {
            valid = false;
        }

        checkAssert(valid, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1479);
        if (this.layoutSceneryCount > 0) {
            this.layoutSceneryPairs = new int[this.layoutSceneryCount * 2];

            for (int index = 0; index < this.layoutSceneryCount; index++) {
                // The first value of each pair is taken unsigned and the second keeps its sign, so
                // a stored -1 becomes 65535 here but stays -1 on the next line.
                this.layoutSceneryPairs[index * 2 + 0] = this.readShort(record) & 0xffff;
                this.layoutSceneryPairs[index * 2 + 1] = this.readShort(record);
            }
        }

        // visibleFlags is recreated with one false entry per scenery object.
        this.visibleFlags = new boolean[this.sceneryObjectCount];
        this.releaseAsset(recordId);
    }

    private void loadVisibilityGraph(int recordId) {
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
        this.linkSectorMasks = new short[totalEdges];
        this.linkObjectIndices = new short[totalEdges];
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
            // must not exceed totalEdges, or the writes into linkSectorMasks and linkObjectIndices run past the
            // arrays.
            if (edgeIndex >= totalEdges) {
                edgeValid = false;
            } else {
                edgeValid = true;
            }

            checkAssert(edgeValid, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1191);
            // rangeTable holds a (start, length) pair per point into linkSectorMasks and linkObjectIndices. Points
            // with 2 and 3 edges give (0, 2) and (2, 3).
            this.rangeTable[point * 2 + 0] = edgeIndex;
            this.rangeTable[point * 2 + 1] = pointEdges;

            for (short edge = 0; edge < pointEdges; edge++) {
                this.linkSectorMasks[edgeIndex] = this.readShort(record);
                this.linkObjectIndices[edgeIndex] = this.readShort(record);
                edgeIndex++;
            }
        }

        this.releaseAsset(recordId);
    }

    private void setupActorCar(int actorIndex, int appearance) {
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
        quickRaceItems = new Vehicle[2];
        quickRaceItems[0] = new Vehicle(75, 264, 0, null);
        quickRaceItems[1] = new Vehicle(378, 264, 1, null);
        new Vehicle(4, quickRaceItems, 2, 6);
        missionPickerItems = new Vehicle[1];
        missionPickerItems[0] = new Vehicle(244, 40, 0, null);
        missionPickerMenu = new Vehicle(5, missionPickerItems, 1, 3);
        championshipRaceItems = new Vehicle[4];
        championshipRaceItems[0] = new Vehicle(395, 72, 0, null);
        championshipRaceItems[1] = new Vehicle(395, 72, 1, null);
        championshipRaceItems[2] = new Vehicle(395, 72, 2, null);
        championshipRaceItems[3] = new Vehicle(395, 72, 3, null);
        championshipRaceMenu = new Vehicle(79, championshipRaceItems, 4, 13);
        carModelItems = new Vehicle[4];
        carModelItems[0] = new Vehicle(70, 16, 0, null);
        carModelItems[1] = new Vehicle(71, 16, 1, null);
        carModelItems[2] = new Vehicle(73, 16, 2, null);
        carModelItems[3] = new Vehicle(74, 16, 3, null);
        carModelMenu = new Vehicle(230, carModelItems, 4, 1);
        frontDecalItems = new Vehicle[3];
        frontDecalItems[0] = new Vehicle(351, 8388608, 0, null);
        frontDecalItems[1] = new Vehicle(352, 8388608, 1, null);
        frontDecalItems[2] = new Vehicle(353, 8388608, 2, null);
        frontDecalMenu = new Vehicle(354, frontDecalItems, 3, 2);
        spoilerItems = new Vehicle[3];
        spoilerItems[0] = new Vehicle(351, 4194304, 0, null);
        spoilerItems[1] = new Vehicle(352, 4194304, 1, null);
        spoilerItems[2] = new Vehicle(353, 4194304, 2, null);
        spoilerMenu = new Vehicle(355, spoilerItems, 3, 2);
        rearDecalItems = new Vehicle[3];
        rearDecalItems[0] = new Vehicle(351, 2097152, 0, null);
        rearDecalItems[1] = new Vehicle(352, 2097152, 1, null);
        rearDecalItems[2] = new Vehicle(353, 2097152, 2, null);
        rearDecalMenu = new Vehicle(356, rearDecalItems, 3, 2);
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
        partsShopItems = new Vehicle[4];
        partsShopItems[0] = new Vehicle(357, 4, 0, colorMenu);
        partsShopItems[1] = new Vehicle(356, 4, 0, rearDecalMenu);
        partsShopItems[2] = new Vehicle(354, 4, 0, frontDecalMenu);
        partsShopItems[3] = new Vehicle(355, 4, 0, spoilerMenu);
        partsShopMenu = new Vehicle(231, partsShopItems, 4, 1);
        garageItems = new Vehicle[2];
        garageItems[0] = new Vehicle(231, 4, 0, partsShopMenu);
        garageItems[1] = new Vehicle(230, 4, 0, carModelMenu);
        garageMenu = new Vehicle(82, garageItems, 2, 1);
        careerItems = new Vehicle[5];
        careerItems[0] = new Vehicle(79, 64, -1, championshipRaceMenu);
        careerItems[1] = new Vehicle(-873, 32, 1, missionPickerMenu);
        careerItems[2] = new Vehicle(-877, 32, 2, missionPickerMenu);
        careerItems[3] = new Vehicle(82, 4, -1, garageMenu);
        careerItems[4] = new Vehicle(83, 136, -1, null);
        careerMenu = new Vehicle(5, careerItems, 5, 4);
        unlinkedRecordsItems = new Vehicle[4];
        unlinkedRecordsItems[0] = new Vehicle(75, 65536, 0, null);
        unlinkedRecordsItems[1] = new Vehicle(76, 65536, 1, null);
        unlinkedRecordsItems[2] = new Vehicle(77, 65536, 2, null);
        unlinkedRecordsItems[3] = new Vehicle(78, 65536, 3, null);
        new Vehicle(47, unlinkedRecordsItems, 4, 8);
        recordsItems = new Vehicle[1];
        recordsItems[0] = new Vehicle(43, 65536, 0, null);
        recordsMenu = new Vehicle(47, recordsItems, 0, 9);
        circuitLayoutItems = new Vehicle[4];
        circuitLayoutItems[0] = new Vehicle(395, 1032, 12, null);
        circuitLayoutItems[1] = new Vehicle(395, 1032, 13, null);
        circuitLayoutItems[2] = new Vehicle(395, 1032, 14, null);
        circuitLayoutItems[3] = new Vehicle(395, 1032, 15, null);
        circuitLayoutMenu = new Vehicle(79, circuitLayoutItems, 4, 6);
        challengeItems = new Vehicle[5];
        challengeItems[0] = new Vehicle(350, 1032, 3, null);
        challengeItems[1] = new Vehicle(44, 1032, 5, null);
        challengeItems[2] = new Vehicle(43, 33554436, 33554432, circuitLayoutMenu);
        challengeItems[3] = new Vehicle(46, 1032, 6, null);
        challengeItems[4] = new Vehicle(47, 4, 0, recordsMenu);
        challengeMenu = new Vehicle(6, challengeItems, 5, 6);
        languageOptionItems = new Vehicle[5];
        languageOptionItems[0] = new Vehicle(15, 16384, 0, null);
        languageOptionItems[1] = new Vehicle(18, 16384, 1, null);
        languageOptionItems[2] = new Vehicle(19, 16384, 2, null);
        languageOptionItems[3] = new Vehicle(16, 16384, 3, null);
        languageOptionItems[4] = new Vehicle(17, 16384, 4, null);
        languageMenu = new Vehicle(14, languageOptionItems, 5, 0);
        optionsItems = new Vehicle[3];
        optionsItems[0] = new Vehicle(328, 8192, 0, null);
        optionsItems[1] = new Vehicle(385, 32768, 0, null);
        optionsItems[2] = new Vehicle(14, 4, 0, languageMenu);
        Vehicle extras;
        if (!isPlatformTwo() && !isPlatformThree()) {
            extras = new Vehicle(7, optionsItems, 3, 0);
        } else {
            // With the feature locked or disabled, the third slot is nulled and the count given as
            // 2.
            optionsItems[2] = null;
            extras = new Vehicle(7, optionsItems, 2, 0);
        }
        optionsMenu = extras;
        helpItems = new Vehicle[4];
        helpItems[0] = new Vehicle(26, 2048, 0, null);
        helpItems[1] = new Vehicle(28, 2048, 1, null);
        helpItems[2] = new Vehicle(29, 2048, 2, null);
        helpItems[3] = new Vehicle(30, 2048, 3, null);
        helpMenu = new Vehicle(8, helpItems, 4, 0);
        ratingReplyItems = new Vehicle[1];
        ratingReplyItems[0] = new Vehicle(244, 33554432, 0, null);
        ratingReplyMenu = new Vehicle(308, ratingReplyItems, 1, 22);
        gameItems = new Vehicle[1];
        gameItems[0] = new Vehicle(244, 0, 0, null);
        new Vehicle(398, gameItems, 1, 21);
        highScoreItems = new Vehicle[1];
        highScoreItems[0] = new Vehicle(244, 268435456, 1, null);
        highScoreMenu = new Vehicle(399, highScoreItems, 1, 20);
        scoreReplyItems = new Vehicle[1];
        scoreReplyItems[0] = new Vehicle(244, 134217728, 1, null);
        scoreReplyMenu = new Vehicle(399, scoreReplyItems, 1, 25);
        ratingItems = new Vehicle[10];
        // ratingMenu is assigned only for platformId 1 to 3. Ratings are listed from the highest
        // number down to 1.
        if (platformId == 1) {
            ratingItems[0] = new Vehicle(257, 67108868, 5, ratingReplyMenu);
            ratingItems[1] = new Vehicle(256, 67108868, 4, ratingReplyMenu);
            ratingItems[2] = new Vehicle(255, 67108868, 3, ratingReplyMenu);
            ratingItems[3] = new Vehicle(254, 67108868, 2, ratingReplyMenu);
            ratingItems[4] = new Vehicle(253, 67108868, 1, ratingReplyMenu);
            ratingMenu = new Vehicle(308, ratingItems, 5, 0);
        } else if (platformId == 2 || platformId == 3) {
            ratingItems[0] = new Vehicle(300, 67108868, 10, ratingReplyMenu);
            ratingItems[1] = new Vehicle(299, 67108868, 9, ratingReplyMenu);
            ratingItems[2] = new Vehicle(298, 67108868, 8, ratingReplyMenu);
            ratingItems[3] = new Vehicle(297, 67108868, 7, ratingReplyMenu);
            ratingItems[4] = new Vehicle(296, 67108868, 6, ratingReplyMenu);
            ratingItems[5] = new Vehicle(295, 67108868, 5, ratingReplyMenu);
            ratingItems[6] = new Vehicle(294, 67108868, 4, ratingReplyMenu);
            ratingItems[7] = new Vehicle(293, 67108868, 3, ratingReplyMenu);
            ratingItems[8] = new Vehicle(292, 67108868, 2, ratingReplyMenu);
            ratingItems[9] = new Vehicle(291, 67108868, 1, ratingReplyMenu);
            ratingMenu = new Vehicle(308, ratingItems, 10, 0);
        }
        this.onlineItems = new Vehicle[4];
        // onlineItems always has four slots. platformId 2 fills all four, in the opposite order to
        // platformId 3, which fills three; platformId 1 fills two. These match the counts passed to
        // onlineMenu below.
        if (platformId == 2) {
            serverMessageItems = new Vehicle[1];
            serverMessageItems[0] = new Vehicle(244, 0, 279, null);
            serverMessageMenu = new Vehicle(288, serverMessageItems, 1, 24);
            this.onlineItems[3] = new Vehicle(290, Integer.MIN_VALUE, 0, null);
            this.onlineItems[2] = new Vehicle(288, 536870916, 0, serverMessageMenu);
            this.onlineItems[1] = new Vehicle(286, 268435460, 0, highScoreMenu);
            this.onlineItems[0] = new Vehicle(252, 4, 0, ratingMenu);
        } else if (platformId == 3) {
            serverMessageItems = new Vehicle[1];
            serverMessageItems[0] = new Vehicle(244, 0, 279, null);
            serverMessageMenu = new Vehicle(288, serverMessageItems, 1, 24);
            this.onlineItems[0] = new Vehicle(286, 268435460, 0, highScoreMenu);
            this.onlineItems[1] = new Vehicle(252, 4, 0, ratingMenu);
            this.onlineItems[2] = new Vehicle(289, 536870916, 0, serverMessageMenu);
        } else if (platformId == 1) {
            this.onlineItems[0] = new Vehicle(286, 268435460, 0, highScoreMenu);
            this.onlineItems[1] = new Vehicle(252, 4, 0, ratingMenu);
        }
        // For any other platformId, onlineMenu keeps whatever value it already had.
        if (platformId == 2) {
            onlineMenu = new Vehicle(284, this.onlineItems, 4, 0);
        } else if (platformId == 1) {
            onlineMenu = new Vehicle(251, this.onlineItems, 2, 0);
        } else if (platformId == 3) {
            onlineMenu = new Vehicle(285, this.onlineItems, 3, 0);
        }
        // The seven slots are the five fixed entries, the platform's online entry and the exit entry;
        // hasCatalogUrl adds one more.
        int itemCount = 7;
        if (hasCatalogUrl) {
            itemCount = 7 + 1;
        }
        this.rootItems = new Vehicle[itemCount];
        this.rootItems[0] = new Vehicle(4, 264, 0, null);
        this.rootItems[1] = new Vehicle(5, 516, 0, careerMenu);
        this.rootItems[2] = new Vehicle(6, 4, 0, challengeMenu);
        this.rootItems[3] = new Vehicle(7, 4, 0, optionsMenu);
        this.rootItems[4] = new Vehicle(8, 4, 0, helpMenu);
        int index = 5;
        if (!autoScrolling) {
            if (platformId == 2) {
                index++;
                this.rootItems[5] = new Vehicle(284, 4, 0, onlineMenu);
            } else if (platformId == 1) {
                index++;
                this.rootItems[5] = new Vehicle(251, 4, 0, onlineMenu);
            } else if (platformId == 3) {
                index++;
                this.rootItems[5] = new Vehicle(285, 4, 0, onlineMenu);
            }
        } else {
            // The array keeps its length, and the lowered count leaves its last slot out.
            itemCount--;
        }
        if (hasCatalogUrl) {
            this.rootItems[index] = new Vehicle(9, 131072, 0, null);
            index++;
        }
        // The exit entry always takes the slot after the last one filled.
        this.rootItems[index] = new Vehicle(10, 1, 0, null);
        rootMenu = new Vehicle(37, this.rootItems, itemCount, 1);
        // Rebuilding always returns navigation to the main menu and clears the changed and closed
        // flags.
        activeMenu = rootMenu;
        carSwapPending = false;
        previewCarReady = false;
    }

    private void chooseStoryScript() {
        if (this.currentEvent.crashed && !this.currentEvent.finished) {
            this.scriptKind = 3;
        } else if (!this.currentEvent.dirtyFlag) {
            // A crash that is not finished takes precedence, then the dirty flag. Otherwise
            // handling -1 gives 5, -2 with visible false gives 2, and anything else gives 1.
            this.scriptKind = this.currentEvent.handling == -1 ? 5 : (this.currentEvent.handling == -2 && !this.currentEvent.visible ? 2 : 1);
        } else {
            this.scriptKind = 4;
        }

        this.scriptCursor = 0;
        // storyCommand survives only into scriptKind 3.
        if (this.scriptKind != 3) {
            this.storyCommand = 0;
        }
    }

    // Returns the next value of the event sequence chosen by the current mode, race and track.
    private int nextSequenceValue() {
        // scriptKind 3 is checked before currentEvent.visible, so scriptKind 3 in bonus play reads
        // lostRaceScripts[0], never prologueScript.
        if (scriptKind == 3) {
            int row = 0;
            if (currentEvent.handling != -2 && !currentEvent.visible) {
                if (!currentEvent.finished) {
                    row = eventInfo.finishTime;
                } else {
                    row = 1;
                }
            } else {
                // Track ids 0 to 2 pick row 1 and id 3 picks row 6. Any other id keeps row 0.
                switch (eventInfo.count) {
                    case 0:
                        row = 1;
                        break;
                    case 1:
                        row = 1;
                        break;
                    case 2:
                        row = 1;
                        break;
                    case 3:
                        row = 6;
                        break;
                    default:
                        break;
                }
                if (currentEvent.visible) {
                    row = 0;
                }
            }
            // Every branch consumes one entry via scriptCursor++, so one cursor walks whichever
            // table is selected. A different selection mid-run continues at the same position in
            // the new table.
            return lostRaceScripts[row][scriptCursor++];
        }
        if (currentEvent.visible) {
            return prologueScript[scriptCursor++];
        }
        if (scriptKind != 2) {
            if (scriptKind != 5) {
                if (scriptKind != 4) {
                    // The default table is indexed by track id and race stage, so currentEvent.handling must
                    // be a valid row index here.
                    return storyMissionScripts[eventInfo.count][currentEvent.handling][scriptCursor++];
                }
                return quickRaceScripts[player.frameIndex][scriptCursor++];
            }
            return championshipScripts[eventInfo.count][scriptCursor++];
        }
        return finalRaceScripts[eventInfo.count][scriptCursor++];
    }

    private void showFinishResults() {
        showResults();
    }

    /**
     * Ends the race with the player finishing at the given position (playerPosition, the rank the
     * results screen shows) and shows the results.
     */
    private void forceRaceFinish(int finishPosition) {
        if (finishPosition > 0) {
            switch (currentEvent.frameIndex) {
                case 0:
                case 7:
                    if (currentEvent.timer == 2 && currentEvent.visible) {
                        // Bonus play of kinds 0 and 7 in phase 2 jumps the event cursor straight
                        // to entry 58.
                        scriptCursor = 58;
                    }
                    this.playerPosition = finishPosition;
                    actors[0].lapsCompleted = currentEvent.kind;
                    break;
                case 1:
                    actors[1].frameIndex = 4;
                    this.playerPosition = finishPosition;
                    break;
                case 2:
                    raceClock = currentEvent.directionFilter;
                    this.playerPosition = finishPosition;
                    break;
                case 3:
                    actors[0].nextCheckpointIndex = checkpointCount;
                    this.playerPosition = finishPosition;
                    break;
                // Kind 5 keeps the finishing position it had but still reaches showFinishResults.
                // Kinds not listed return without ending the race.
                case 5:
                    break;
                case 16:
                    actors[0].nextCheckpointIndex = checkpointCount;
                    // Kind 16 always finishes first, whatever was passed.
                    this.playerPosition = 1;
                    break;
                default:
                    return;
            }
            showFinishResults();
            return;
        }
        // A position of zero or less wrecks the player's car (full damage): every opponent is
        // switched to kind 4 and the game goes straight to state 5.
        for (int i = 0; i < currentEvent.stage; i++) {
            copCars[i].frameIndex = 4;
        }
        actors[0].timer = 89601;
        enterState(5);
    }

    // Projects the horizon through the camera and tiles the sky strip across the screen.
    private void drawSky() {
        // The camera transform is copied and transposed into the inverse slot, then combined with
        // the projection, so the sky line follows both field of view and camera pitch.
        inverseCameraTransform.set(cameraTransform);
        inverseCameraTransform.transpose();
        camera.getProjection(workTransform);
        workTransform.postMultiply(inverseCameraTransform);
        // Pushes the sample point 10000 units along -Z so it lands near the horizon; only its
        // projected height is used below.
        workTransform.postTranslate(0.0F, 0.0F, -10000.0F);
        // M3G returns the 4x4 matrix row-major, so matrix[7] is the projected y and matrix[15] the
        // w of that far point.
        workTransform.get(horizonMatrix);
        if (horizonMatrix[15] == 0.0F) {
            horizonMatrix[15] = 4.0F;
            horizonMatrix[7] = 1.0F;
        }
        // Maps the projected y to a strip offset. Example: projected y 0 with screenHeight 320
        // gives 0.5 * 250 + 48 = 173, then 173 - 192 + 44 = 25.
        int stripY = (int) ((-horizonMatrix[7] / horizonMatrix[15] + 1.0F) / 2.0F * (screenHeight - 48 - 22) + 48.0F) - 192 + 22 + 22;
        // The offset is clamped to -48..48 so the strip cannot slide beyond its margin.
        if (stripY <= 48) {
            if (stripY < -48) {
                stripY = -48;
            }
        } else {
            stripY = 48;
        }
        int tileX;
        // Scroll is scaled down and wrapped to the 96-pixel tile width, then moved to zero or
        // below so the first tile covers the left edge. Example: cameraYaw 65536 gives 256 * 960
        // >> 16 = 3, then -93, and tiles go at -93, 3, 99 and so on.
        for (tileX = ((cameraYaw >> 8) * 960 >> 16) % 96; tileX > 0; tileX -= 96) {}
        // Tiles are drawn until one starts past the right edge, so any screen width is covered.
        for (; tileX < screenWidth; tileX += 96) {
            drawSprite(currentEvent.resourceId, tileX, stripY);
        }
    }

    private void renderMenuScene() {
        cameraYaw = 0;
        setViewport(0, 0, screenWidth, screenHeight);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        menuSceneTransform.setIdentity();
        // The default menu, or a menu of type 0, shows the scene under a view rotation. Other
        // menus show a model placed in front of the camera and turned by previewPitch and previewYaw.
        if (activeMenu != rootMenu && activeMenu.finishTime != 0) {
            menuSceneTransform.postTranslate(0.0F, 0.2390625F, -3.90625F);
            menuSceneTransform.postRotate(previewPitch, 1.0F, 0.0F, 0.0F);
            // postRotate takes degrees, so previewYaw is in 1/32 degree. Example: 2880 >> 5 = 90
            // degrees.
            menuSceneTransform.postRotate(previewYaw >> 5, 0.0F, 1.0F, 0.0F);
        } else {
            menuSceneTransform.postRotate(garageViewPitch, 1.0F, 0.0F, 0.0F);
            menuSceneTransform.postRotate(garageViewYaw, 0.0F, 1.0F, 0.0F);
            // View coordinates are 8.8 fixed point: 0.00390625 is 1/256, so garageViewX 256 moves one
            // unit.
            menuSceneTransform.postTranslate(garageViewX * 0.00390625F, garageViewY * 0.00390625F, garageViewZ * 0.00390625F);
        }
        int i = 0;
        setProjection(90.0F);
        cameraTransform.setIdentity();
        // All mesh and model rendering must happen between beginRender3D and endRender3D.
        beginRender3D();
        for (; i < garageMeshes.length; i++) {
            graphics3D.render(garageMeshes[i], menuSceneTransform);
        }
        if (previewCarReady) {
            previewCar.animState = 0;
            previewCar.render(menuSceneTransform, false);
        }
        endRender3D();
    }

    public final void run() {
        if (!initialized) {
            // A load failure marks the canvas initialized and requests exit, so a later run does
            // not retry loading.
            initializing = true;
            try {
                initGame();
            } catch (Exception e) {
                e.printStackTrace();
                exitRequested = true;
                initialized = true;
                return;
            }
            initializing = false;
            frameCount = 0;
            this.lastTickTime = System.currentTimeMillis();
            initialized = true;
        }
        if (!errorDialogEnabled) {
            errorDialogEnabled = true;
        }
        // The loop ends as soon as gameThread points at another thread or null.
        while (gameThread == Thread.currentThread()) {
            // While paused the loop only re-checks the thread and pause flag: no update, repaint
            // or sleep.
            if (this.canvasHidden) {
                continue;
            }
            if (exitRequested) {
                // With errorDialogShown set, the loop ends but the MIDlet is not destroyed.
                if (!errorDialogShown) {
                    hideNotify();
                    shutdown();
                    midlet.notifyDestroyed();
                }
                break;
            }
            try {
                long currentTimeMillis = System.currentTimeMillis();
                int i = (int) (currentTimeMillis - this.lastTickTime);
                this.lastTickTime = currentTimeMillis;
                // The step is made positive and capped at 100 ms so clock jumps or long stalls
                // cannot make one update too large. Example: 250 becomes 100 and -30 becomes 30.
                int abs = Math.abs(i);
                if (abs > 100) {
                    abs = 100;
                }
                if (!initializing && !exitRequested) {
                    updateGame(abs);
                }
            } catch (Throwable e) {
                // Any failure inside update is reported and the loop keeps running.
                failAssertDetail(0, "Run", 24637, e.toString());
            }
            frameCount++;
            if (!exitRequested) {
                repaint();
                serviceRepaints();
                try {
                    // Aim for about 16 ms per frame.
                    if (frameTime < 16) {
                        // Sleeps only for the rest of a 16 ms frame; a frame of 16 ms or more goes
                        // on with no pause.
                        Thread.sleep(16 - frameTime);
                    }
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\thegamej2me.hpp", 1015, e.toString());
                    continue;
                } catch (Error e) {
                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\thegamej2me.hpp", 1015, e.toString());
                    continue;
                }
            }
            // Exit requested during this frame: the shutdown is the same as at the top of the
            // loop, without waiting another iteration.
            if (!errorDialogShown) {
                hideNotify();
                shutdown();
                midlet.notifyDestroyed();
                return;
            }
            break;
        }
    }

    public final void setMessage(String text, boolean waiting) {
        this.message = text;
        int i;
        // A waiting message stores the text without layout and sets mode 3. Otherwise mode 2 lays
        // out the text to the screen width less 5 and a quarter of its height. Null text keeps the
        // old layout.
        if (!waiting) {
            if (text != null) {
                wrappedLineCount = font.countWrappedLines(text, 0, text.length(), screenWidth - 5, screenHeight >> 2, 1, 0);
                scrollOffset = 0;
                visibleLineSpan = 6;
            }
            i = 2;
        } else {
            i = 3;
        }
        inputMode = i;
    }

    public final void onSubmitResult(int status, String reply) {
        // All result callbacks do nothing while onlineDisabled is set.
        if (!onlineDisabled) {
            String localized = mapText(reply);
            scoreReplyText = localized;
            // A negative result marks failure, forces player.count to 1 and stores the
            // profile.
            if (status < 0) {
                onlineRequestFailed = true;
                responseReceived = false;
                player.count = 1;
                player.storeProfile();
                return;
            }
            responseReceived = true;
            // When count is already 1, it is reset to 0 and refreshed instead of laying out the
            // text.
            if (player.count != 1) {
                wrappedLineCount = font.countWrappedLines(localized, 0, localized.length(), screenWidth - 5, (screenHeight >> 1) + 15, 1, 0);
                scrollOffset = 0;
                visibleLineSpan = 6;
                return;
            }
            player.count = 0;
            player.storeProfile();
        }
    }

    public final void onRequestResult(boolean failed, String reply) {
        if (!onlineDisabled) {
            // False means success here: with text, the formatted text is stored; with null,
            // onlineRequestFailed is also set and serverMessageText becomes null.
            if (!failed) {
                String localized;
                if (reply != null) {
                    responseReceived = true;
                    localized = mapText(reply);
                } else {
                    localized = null;
                    onlineRequestFailed = true;
                    responseReceived = true;
                }
                serverMessageText = localized;
                return;
            }
            responseReceived = false;
            onlineRequestFailed = true;
        }
    }

    // Maps a response code to its localized text.
    public final void onResponseCode(int code) {
        if (!onlineDisabled) {
            // The waiting flag clears for any code, but only the expected code yields a message.
            // Any other code sets onlineRequestFailed.
            ratingSent = false;
            if (code == pendingValue) {
                String ratingText = "";
                // Text set 1 maps codes 1 to 5 onto entries 253 to 257. Other sets map codes 1 to
                // 10 onto entries 291 to 300.
                if (platformId == 1) {
                    switch (code) {
                        case 1:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[253]).toString();
                            break;
                        case 2:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[254]).toString();
                            break;
                        case 3:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[255]).toString();
                            break;
                        case 4:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[256]).toString();
                            break;
                        case 5:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[257]).toString();
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (code) {
                        case 1:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[291]).toString();
                            break;
                        case 2:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[292]).toString();
                            break;
                        case 3:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[293]).toString();
                            break;
                        case 4:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[294]).toString();
                            break;
                        case 5:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[295]).toString();
                            break;
                        case 6:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[296]).toString();
                            break;
                        case 7:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[297]).toString();
                            break;
                        case 8:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[298]).toString();
                            break;
                        case 9:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[299]).toString();
                            break;
                        case 10:
                            ratingText = new StringBuffer().append(ratingText).append(this.strings[300]).toString();
                            break;
                        default:
                            break;
                    }
                }
                // A matching code outside the mapped range still sets responseReceived, with no
                // table entry appended.
                responseReceived = true;
                submittedRatingText = ratingText;
                return;
            }
            onlineRequestFailed = true;
        }
    }

    // Loads the text table for the language and sets the localized out-of-memory message.
    private void loadLanguage(int language) {
        this.language = language;
        loadedLanguage = language;
        // The table is allocated once with 402 entries and refilled in place on each language
        // change.
        if (this.strings == null) {
            this.strings = new String[402];
        }
        l1: {
            Throwable e;
            try {
                String[] texts = this.strings;
                String fileName;
                switch (this.language) {
                    case 0:
                        fileName = "text_eng.txt";
                        break;
                    case 1:
                        fileName = "text_fre.txt";
                        break;
                    case 2:
                        fileName = "text_itl.txt";
                        break;
                    case 3:
                        fileName = "text_ger.txt";
                        break;
                    case 4:
                        fileName = "text_spn.txt";
                        break;
                    default:
                        fileName = "text_eng.txt";
                        break;
                }
                // A short load is reported but not fatal; entries not loaded keep their previous
                // contents.
                if (loadStrings(texts, fileName, 402) != 402) {
                    failAssert(0, "d:\\ptotest\\ff_fugitive\\src\\gametext.hpp", 102);
                }
                break l1;
            } catch (Exception e1) {
                e = e1;
                e.printStackTrace();
            } catch (Error e1) {
                e = e1;
            }
            failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\gametext.hpp", 105, e.toString());
        }
        String outOfMemoryText;
        switch (language) {
            case 0:
                outOfMemoryText = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@publisher.example";
                break;
            case 1:
                outOfMemoryText = "M\u00e9moire pleine. V\u00e9rifie que toutes les applications et les connections de donn\u00e9es sont d\u00e9sactiv\u00e9es et r\u00e9essaie. Si le probl\u00e8me persiste, essaie d'\u00e9teindre et de rallumer ton t\u00e9l\u00e9phone. Si ce probl\u00e8me continue, contacte help@publisher.example";
                break;
            case 2:
                outOfMemoryText = "Memoria piena. Chiudere tutte le applicazioni e connessioni e ritentare. Se il problema persiste, spegnere e riaccendere il telefono. Se neanche ci\u00f2 dovesse risolvere, contattare help@publisher.example";
                break;
            case 3:
                outOfMemoryText = "Speicher ist voll. Stelle sicher, dass alle Anwendungen und Datenverbindungen beendet wurden, und versuche es erneut. Gibt es weiterhin Probleme, schalte das Handy aus und wieder ein, oder schreibe an help@publisher.example";
                break;
            case 4:
                outOfMemoryText = "Memoria llena. Aseg\u00farate de que todas las aplicaciones y conexiones est\u00e1n cerradas e int\u00e9ntalo de nuevo. Si el problema persiste apaga el tel\u00e9fono y vu\u00e9lvelo a encender. Si el problema todav\u00eda persiste, contacta help@publisher.example";
                break;
            // An unknown language loads the English file but keeps the current out-of-memory
            // message.
            default:
                return;
        }
        memoryFullMessage = outOfMemoryText;
    }

    public final void enterState(int state) {
        // busy holds off the game thread's update and paint (and key input) while a key on the
        // event thread changes the state, so a cutscene is not ended before its file is read.
        busy = true;
        this.inGameState = (byte) state;
        // State 3 keeps the current scene: no clear, no garbage collection and no pending reload
        // below.
        if (state != 3) {
            clearScene();
            System.gc();
        }
        l1: {
            Throwable e;
            try {
                if (state != 1) {
                    if (state != 2) {
                        if (state != 3) {
                            // States 4, 5 and 6 share the level load. Unlisted states other than 9
                            // change inGameState and do nothing else.
                            if (state != 4 && state != 5 && this.inGameState != 6) {
                                if (state != 7) {
                                    if (state != 8) {
                                        if (state == 9) {
                                            raceKeysDown = 0;
                                            elapsedTime = 0;
                                            slowMotionTimer = 0;
                                            impactCameraTimer = 0;
                                            airborneCameraSide = 0;
                                        }
                                        break l1;
                                    }
                                    try {
                                        // An event of -6 stops the sequence: the cursor is not
                                        // advanced and no event runs.
                                        if (storyCommand != -6) {
                                            storyCommand = nextSequenceValue();
                                            runStoryCommand(storyCommand);
                                        }
                                        break l1;
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                        failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 832, e1.toString());
                                        break l1;
                                    } catch (Error e1) {
                                        failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 832, e1.toString());
                                        break l1;
                                    }
                                }
                                try {
                                    // The cutscene clock restarts, and the scene file chosen by
                                    // setupCutsceneCamera gives its length, camera and car tracks.
                                    cutsceneFrame = 0;
                                    loadMeshData();
                                    baseOffset = 0;
                                    actors[0].nitroTimer = 0;
                                    impactCameraTimer = 0;
                                    slowMotionTimer = 0;
                                    airborneCameraSide = 0;
                                    // Exactly ten sortedCars entries are reactivated, so sortedCars must hold at
                                    // least ten entries.
                                    for (int slot = 0; slot < 10; slot++) {
                                        sortedCars[slot].dirtyFlag = true;
                                    }
                                    // When no free slot is found, the slots are reset so the next
                                    // race has room.
                                    if (findFreeSlot() == -1) {
                                        resetSlots();
                                    }
                                    elapsedTime = 0;
                                    break l1;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 824, e1.toString());
                                    break l1;
                                } catch (Error e1) {
                                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 824, e1.toString());
                                    break l1;
                                }
                            }
                            try {
                                finishLevel();
                                break l1;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 816, e1.toString());
                                break l1;
                            } catch (Error e1) {
                                failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 816, e1.toString());
                                break l1;
                            }
                        }
                        try {
                            raceKeysDown = 0;
                            elapsedTime = 0;
                            pauseActionIconShown = false;
                            pendingPauseAction = 0;
                            resetMenu();
                            stopSounds();
                            setSoundVolume(642, 0);
                            playLooping(642);
                            shownTipFlags = 0;
                            actionState = 0;
                            break l1;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 808, e1.toString());
                            break l1;
                        } catch (Error e1) {
                            failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 808, e1.toString());
                            break l1;
                        }
                    }
                    try {
                        clearScene();
                        loadingStep = -2;
                        raceKeysDown = 0;
                        needsReset = false;
                        loadSprite(536, false);
                        break l1;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 800, e1.toString());
                        break l1;
                    } catch (Error e1) {
                        failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 800, e1.toString());
                        break l1;
                    }
                }
                try {
                    pendingTip = 0;
                    raceKeysDown = 0;
                    raceFrameCount = 0;
                    impactCameraTimer = 0;
                    raceClock = 0;
                    actors[0].enabled = true;
                    actors[0].leader.reverseDirection = true;
                    // Only kind 3 is pre-simulated: 50 steps of 50 with velX, velZ and scaleShift
                    // zeroed each step, so the cars start settled but without built-up motion.
                    if (currentEvent.frameIndex == 3) {
                        // Let the four cars settle before the race starts.
                        for (int settleStep = 0; settleStep < 50; settleStep++) {
                            for (int car = 0; car < 4; car++) {
                                actors[car].step(50, 1310);
                            }
                            for (int car = 0; car < 4; car++) {
                                actors[car].velX = 0;
                                actors[car].velZ = 0;
                                actors[car].scaleShift = 0;
                            }
                            for (int car = 1; car < 4; car++) {
                                // Only car 0 is tested against the other three; cars 1 to 3 are
                                // not tested against each other.
                                actors[0].checkCollision(actors[car], 50, 1310);
                            }
                            for (int car = 0; car < 4; car++) {
                                actors[car].updatePhysics(50, 1310);
                            }
                        }
                    }
                    break l1;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 792, e1.toString());
                    break l1;
                } catch (Error e1) {
                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 792, e1.toString());
                    break l1;
                }
            } catch (Exception e1) {
                e = e1;
                e.printStackTrace();
            } catch (Error e1) {
                e = e1;
            }
            failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 843, e.toString());
        }
        l2: {
            // The flag is cleared before startMusicIfEnabled, so a failing reload is reported once and not
            // retried on the next state change.
            if (state != 3 && needsReset) {
                Throwable e;
                try {
                    needsReset = false;
                    startMusicIfEnabled();
                    break l2;
                } catch (Exception e1) {
                    e = e1;
                    e.printStackTrace();
                } catch (Error e1) {
                    e = e1;
                }
                failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 852, e.toString());
            }
        }
        // busy stays true for the whole change, including the reload, even when a step failed and
        // was reported.
        busy = false;
    }

    private void resetKeysAndMusic(boolean skipped) {
        moveDirection = 0;
        keyRepeatTimer = 0;
        // Key state is always cleared; a skipped resume does nothing else, and so does a resume
        // after exit was requested.
        if (!skipped) {
            Throwable e;
            try {
                if (!exitRequested) {
                    Throwable e1;
                    try {
                        moveDirection = 0;
                        keyRepeatTimer = 0;
                        if (1 != 0) {
                            // Bit 0x2000 reloads the scene instead of restarting; without it,
                            // sounds stop and music 642 loops at level 0 until a key restores it.
                            if ((flags & 0x2000) != 0) {
                                startMusicIfEnabled();
                                return;
                            }
                            stopSounds();
                            timerRunning = true;
                            setSoundVolume(642, 0);
                            playLooping(642);
                        }
                        return;
                    } catch (Exception e2) {
                        e1 = e2;
                        e1.printStackTrace();
                    } catch (Error e2) {
                        e1 = e2;
                    }
                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 311, e1.toString());
                }
                return;
            } catch (Exception e1) {
                e = e1;
                e.printStackTrace();
            } catch (Error e1) {
                e = e1;
            }
            failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 343, e.toString());
        }
    }

    // Drops the tables read from the scene file, so the next scene starts from nothing.
    private void clearScene() {
        boneIds2 = null;
        cameraKeyCounts = null;
        cameraKeys = null;
        tileIds = null;
        carKeyCounts = null;
        carKeys = null;
    }

    // Stops every sound; -1 selects all of them.
    private void stopSounds() {
        stopSound(-1);
    }

    // Returns the first of the ten race cars marked free (dirtyFlag), or -1 when none is.
    private int findFreeSlot() {
        for (int i = 0; i < 10; i++) {
            if (sortedCars[i].dirtyFlag) {
                return i;
            }
        }
        return -1;
    }

    // Marks all ten race cars free again.
    private void resetSlots() {
        for (int i = 0; i < 10; i++) {
            sortedCars[i].dirtyFlag = true;
        }
    }

    private void checkMenuExit() {
        if (pendingScoreSubmit) {
            pendingScoreSubmit = false;
        }
        // Only an item with flag 0x200 closes the menu and returns the race to phase 2.
        if ((activeMenu.children[activeMenu.scaleShift].count & 0x200) != 0) {
            Throwable e;
            try {
                prologueStoryTriggered = false;
                clearScene();
                currentEvent.timer = 2;
                // 8192 equals 0x2000, the value resetKeysAndMusic tests in flags.
                changeState(8192);
                return;
            } catch (Exception e1) {
                e = e1;
                e.printStackTrace();
            } catch (Error e1) {
                e = e1;
            }
            failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 1234, e.toString());
        }
    }

    private void finishStory() {
        Throwable error;
        try {
            // 0x1800 equals 6144, so this block runs unless both bits 11 and 12 of flags are set.
            // With both bits set, the call does nothing.
            if ((this.flags & 0x1800) != 6144) {
                boolean disabled = true;
                if (this.currentEvent.reverseDirection && this.currentEvent.handling != -1 && this.currentEvent.handling != -2
                        && !this.currentEvent.visible && this.currentEvent.crashed) {
                    if (this.currentEvent.finished) {
                        this.currentEvent.handling++;
                    }
                    int chapter = this.currentEvent.levelType / 2;
                    // chapter indexes both storyMissionCounts and secondArcFirstMission, so
                    // currentEvent.levelType / 2 must stay below their length. An action is set up
                    // only while currentEvent.handling is under that slot's limit and is not its
                    // excluded value.
                    if (this.currentEvent.handling < this.storyMissionCounts[chapter] && this.currentEvent.handling != this.secondArcFirstMission[chapter]) {
                        this.eventInfo.setupCupRace(this.currentEvent, chapter, this.currentEvent.handling);
                        this.currentEvent.timer = 2;
                        disabled = false;
                    }
                }
                // If no car action could be set up, play leaves through state 4097. Otherwise the
                // story restarts at state 2 with loadingStep 5.
                if (disabled) {
                    this.requestRepaint();
                    this.changeState(4097);
                    return;
                }
                this.resetState();
                this.enterState(2);
                this.loadingStep = 5;
            }
            return;
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        } catch (Error e) {
            error = e;
        }
        failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 1007, error.toString());
    }

    private void updateFrame(int elapsed) {
    if (!this.busy) {
        int mode = this.inGameState;
        if (mode == 2 && (false || false)) {
            this.mainRoutePoints = this.alternateRoutePoints = this.thirdRoutePoints = this.fourthRoutePoints = null;
            this.mainRoutePointCount = this.alternateRoutePointCount = this.thirdRoutePointCount = this.fourthRoutePointCount = 0;
            this.clearActors();
                this.releaseStageSprites();
                this.releaseBackBuffer();
                this.clearActors();
                this.clearScene();
                this.releaseSprite(this.currentEvent.resourceId);
            this.clearMessage();
            this.releaseBuffers();
                if (this.actors != null) {
                    for (int index = this.actors.length - 1; index >= 0; index--) {
                        if (this.actors[index] != null) {
                            this.actors[index].release();
                            this.actors[index] = null;
                        }
                    }
                }

                if (this.copCars != null) {
                    for (int index = this.copCars.length - 1; index >= 0; index--) {
                        if (this.copCars[index] != null) {
                            this.copCars[index].release();
                            this.copCars[index] = null;
                        }
                    }
                }

                if (this.sortedCars != null) {
                    for (int index = this.sortedCars.length - 1; index >= 0; index--) {
                        this.sortedCars[index] = null;
                    }

                    this.sortedCars = null;
                }

                if (this.allCars != null) {
                    int index = this.allCars.length - 1;
                    while (index >= 0) {
                        index--;
                        this.allCars = null;
                    }

                    this.allCars = null;
                }

            System.gc();
            try {
                Thread.sleep(10L);
            } catch (Exception e) {
            }
            this.releaseMeshes();
            } else {
                if (mode == 1) {
                    this.updateRace(elapsed);
                } else {
                    if (mode != 2) {
                        if (mode != 3) {
                            if (mode != 4 && mode != 5 && mode != 6) {
                                if (mode == 7) {
                                    this.updateCutscene(elapsed);
                                }
                            } else if (this.resultsPage == 0) {
                                this.updateRace(elapsed);
                                // Once elapsedTime passes 10000, state 8 follows if currentEvent has
                                // timer 2, which is set when a car action was configured.
                                // Otherwise the next phase starts and the clock restarts.
                                if (this.elapsedTime > 10000) {
                                    if (this.currentEvent.timer == 2) {
                                        this.enterState(8);
                                    } else {
                                        this.resultsPage++;
                                        this.elapsedTime = 0;
                                    }
                                }
                            }
                        } else if (this.pendingPauseAction != 0 && this.pauseActionIconShown) {
                            if (this.pendingPauseAction == 1) {
                                if (this.actionState == 7) {
                                    this.actionState = 0;
                                } else {
                                    this.pauseMenuRow = 0;
                                    this.pendingPauseAction = 2;
                                }
                            }

                            // This also runs in the same call when the block above has just moved
                            // pendingPauseAction from 1 to 2.
                            if (this.pendingPauseAction == 2) {
                                if (this.actionState == 7) {
                                    this.actors[0].nitroTimer = 0;
                                    this.impactCameraTimer = 0;
                                    this.airborneCameraSide = 0;
                                    if (this.pauseMenuRow == 5) {
                                        this.currentEvent.reverseDirection = false;
                                    }

                                    this.requestRepaint();
                                    this.changeState(4097);
                                } else if (this.pauseMenuRow != 0) {
                                    switch (this.pauseMenuRow) {
                                        case 1:
                                            if (this.stateBeforePause != 2) {
                                                this.resetState();
                                                this.enterState(2);
                                                this.loadingStep = 5;
                                            }
                                            break;
                                        case 2:
                                        default:
                                            break;
                                        case 3:
                                            this.requestRepaint();
                                            // The controls text opens as a scrolling list (actionState 1), as in Help.
                                            this.loadMenuItems(this.getTextFileName(1), false);
                                            break;
                                        case 4:
                                        case 5:
                                            // Setting actionState to 7 makes the next overlay pass
                                            // take the 4097 branch above.
                                            this.actionState = 7;
                                    }
                                } else {
                                    // pauseMenuRow 0 hands control back to the mode saved in
                                    // stateBeforePause.
                                    this.inGameState = this.stateBeforePause;
                                    this.setVolumeLevel(this.soundVolume);
                                    this.applyVolumeToSounds(false);
                                    this.startMusicIfEnabled();
                                }
                            }

                            // The overlay is consumed whichever branch ran.
                            this.pendingPauseAction = 0;
                            this.pauseActionIconShown = false;
                        }
                    } else {
                        // Any Exception or OutOfMemoryError from loadStage is dropped, so the
                        // frame loop keeps running.
                        try {
                            this.loadStage(elapsed);
                        } catch (Exception e) {
                        } catch (OutOfMemoryError e) {
                        }
                    }
                }
            }
        }
    }

    // Releases the race cars: the four actors, the three copCars and the three trafficCars.
    private void clearActors() {
        for (int index = 0; index < 4; index++) {
            if (this.actors != null && this.actors[index] != null) {
                this.actors[index].release();
            }
        }

        for (int index = 0; index < 3; index++) {
            if (this.copCars != null && this.copCars[index] != null) {
                this.copCars[index].release();
            }

            if (this.trafficCars != null && this.trafficCars[index] != null) {
                this.trafficCars[index].release();
            }
        }
    }

    // Multi-tap text entry for the player name
    private void handleTextEntryKey(int key) {
        int i = 0;

        if (!this.nameFieldActive) {
            // A press opens a new character slot when the key differs from the last one, or when
            // elapsedTime has moved more than 60 past lastKeyTime. Otherwise it cycles the current
            // slot. In nameFieldActive mode the window is 1000.
            if (this.lastKeyTime < this.elapsedTime - 60 || this.lastEntryKey != key) {
                // Lengths start at -1 and are capped at slot index 9. Keys 4, 512, 1024 and 64
                // never open a slot.
                if (this.pinCharIndex < 9 && key != 64 && key != 1024 && key != 4 && key != 512) {
                    this.pinCharIndex++;
                    i = 1;
                }

                this.currentChar = ' ';
                this.charPos = 0;
            }
        } else if (this.lastKeyTime < this.elapsedTime - 1000 || this.lastEntryKey != key) {
            if (this.nameCharIndex < 9 && key != 64 && key != 1024 && key != 4 && key != 512) {
                this.nameCharIndex++;
                i = 1;
            }

            this.currentChar = ' ';
            this.charPos = 0;
        }

        // Every key is recorded here, deletes included, so any other key pressed after a delete
        // opens a new slot.
        this.lastEntryKey = key;
        switch (key) {
            // These keys blank the current slot and step back one. At -1 the name is empty and
            // nothing changes.
            case 4:
            case 512:
            case 1024:
                if (this.nameFieldActive) {
                    if (this.nameCharIndex <= -1) {
                        return;
                    }

                    this.nameBuffer[this.nameCharIndex--] = ' ';
                } else {
                    if (this.pinCharIndex <= -1) {
                        return;
                    }

                    this.pinBuffer[this.pinCharIndex--] = ' ';
                }

                return;

            case 64:
                this.inputMode = 7;
                return;
            // Digit keys are single bits: 65536 << n for digit n.
            case 65536:
                this.advanceTypewriter(0);
                break;
            case 131072:
                this.advanceTypewriter(1);
                break;
            case 262144:
                this.advanceTypewriter(2);
                break;
            case 524288:
                this.advanceTypewriter(3);
                break;
            case 1048576:
                this.advanceTypewriter(4);
                break;
            case 2097152:
                this.advanceTypewriter(5);
                break;
            case 4194304:
                this.advanceTypewriter(6);
                break;
            case 8388608:
                this.advanceTypewriter(7);
                break;
            case 16777216:
                this.advanceTypewriter(8);
                break;
            case 33554432:
                this.advanceTypewriter(9);
                break;
            default:
                // Keys not handled above undo the slot opened earlier, so the length stays as it
                // was.
                if (i != 0) {
                    if (!this.nameFieldActive) {
                        this.pinCharIndex--;
                    } else {
                        this.nameCharIndex--;
                    }
                }

                return;
        }

        if (this.nameFieldActive) {
            this.nameBuffer[this.nameCharIndex] = this.currentChar;
        } else {
            // The stored character is currentChar plus 48, the code of '0'.
            this.pinBuffer[this.pinCharIndex] = (char) (this.currentChar + 48);
        }

        // Only keys that write a character update lastKeyTime; deletes and unhandled keys do not.
        this.lastKeyTime = this.elapsedTime;
    }

    /**
     * Fills both name buffers with spaces and sets the keypad labels. It then loads a stored name
     * or asks the midlet for one, or opens the menu when nameEntryEnabled is false. nameFieldActive is
     * always true afterwards.
     */
    private void initTextInput() {
        int i;

        for (i = 0; i < 11; ++i) {
            this.nameBuffer[i] = 32;
        }

        for (i = 0; i < 10; ++i) {
            this.pinBuffer[i] = 32;
        }

        // -1 means no character has been entered yet; the first accepted key moves the length to
        // slot 0.
        this.nameCharIndex = this.pinCharIndex = -1;
        this.lastKeyTime = 0;
        // keyLabels[n] lists the characters on digit key n, in phone keypad order.
        this.keyLabels[0] = "0_";
        this.keyLabels[1] = "1";
        this.keyLabels[2] = "ABC2";
        this.keyLabels[3] = "DEF3";
        this.keyLabels[4] = "GHI4";
        this.keyLabels[5] = "JKL5";
        this.keyLabels[6] = "MNO6";
        this.keyLabels[7] = "PQRS7";
        this.keyLabels[8] = "TUV8";
        this.keyLabels[9] = "WXYZ9";
        this.nameLookupPending = true;
        this.nameStartTime = this.elapsedTime;
        this.inputMode = 4;
        if (this.nameEntryEnabled) {
            this.nameStartTime = this.elapsedTime;
            if (!this.onlineDisabled) {
                boolean stored = false;
                new String(this.player.charData);
                // nameIsStored is set before the scan, so it is true on both paths below.
                this.nameIsStored = true;

                for (i = 0; i < 15; ++i) {
                    if (this.player.charData[i] != '\0') {
                        stored = true;
                        break;
                    }
                }

                if (stored) {
                    this.playerName = new String();

                    for (i = 0; i < 15; ++i) {
                        // NUL entries are skipped, so gaps in charData close up in playerName.
                        if (this.player.charData[i] != '\0' && this.player.charData[i] != '\0') {
                            this.playerName = new StringBuffer().append(this.playerName).append(this.player.charData[i]).toString();
                        }
                    }

                    this.hasPlayerName = true;
                } else {
                    // The screen is painted with introTimer at 1 before readPlayerName is called.
                    this.introTimer = 1;
                    this.repaint();
                    this.serviceRepaints();
                    this.hasPlayerName = false;
                    this.responseReceived = false;
                    this.playerName = midlet.readPlayerName();
                    // A null or empty name counts as no player name.
                    this.hasPlayerName = this.playerName != null && !this.playerName.equals("");
                }
            }

            if (!this.hasPlayerName) {
                this.inputMode = this.nameIsStored ? 5 : 7;
            } else {
                this.inputMode = 6;
                this.registrationChoice = 0;
            }

            this.nameLookupPending = false;
        } else {
            this.prepareMenuTree();
            this.buildMenuTree();
            this.refreshMenu();
        }

        this.nameFieldActive = true;
    }

    // Opens the root menu that buildMenuTree has just rebuilt.
    private void refreshMenu() {
        this.openMenu(this.rootMenu);
    }

    private void applyGarageOption() {
        Vehicle option = this.activeMenu.children[this.activeMenu.scaleShift];
        int optionFlags = option.count;
        // Bit 0x10 schedules the option's selection. Otherwise, any of bits 20 to 24 selects a
        // bone slot through flagToIndex and marks it changed.
        if ((optionFlags & 0x10) == 0) {
            if ((optionFlags & 0x1f00000) != 0) {
                int index = flagToIndex(optionFlags);
                this.previewCar.setAppearanceSlot(index, option.currentIndex);
                this.partPreviewPending = true;
                this.partPreviewTimer = 0;
            }
        } else {
            this.scheduleCarSwap(option.currentIndex);
        }

        this.carSwapTime = this.menuClock + 2000;
        // Camera targets depend on the kind of the selected root item; codes 251, 284 and
        // 285 share one view.
        switch (this.rootItems[this.rootMenu.scaleShift].kind) {
            case 5:
                this.garageViewTargetX = -100;
                this.garageViewTargetY = -389;
                this.garageViewTargetZ = -1252;
                this.garageViewTargetPitch = -10;
                this.garageViewTargetYaw = 200;
                break;
            case 6:
                this.garageViewTargetX = -800;
                this.garageViewTargetY = -289;
                this.garageViewTargetZ = 748;
                this.garageViewTargetPitch = 20;
                this.garageViewTargetYaw = 90;
                break;
            case 7:
                this.garageViewTargetX = -1400;
                this.garageViewTargetY = -389;
                this.garageViewTargetZ = -752;
                this.garageViewTargetPitch = 30;
                this.garageViewTargetYaw = 140;
                break;
            case 8:
                this.garageViewTargetX = 100;
                this.garageViewTargetY = -589;
                this.garageViewTargetZ = 1548;
                this.garageViewTargetPitch = 40;
                this.garageViewTargetYaw = 40;
                break;
            case 9:
                this.garageViewTargetX = 500;
                this.garageViewTargetY = -489;
                this.garageViewTargetZ = 1548;
                this.garageViewTargetPitch = 10;
                this.garageViewTargetYaw = 0;
                break;
            case 10:
                this.garageViewTargetX = 1900;
                this.garageViewTargetY = -889;
                this.garageViewTargetZ = -152;
                this.garageViewTargetPitch = 10;
                this.garageViewTargetYaw = 270;
                break;
            case 251:
            case 284:
            case 285:
                this.garageViewTargetX = 800;
                this.garageViewTargetY = -389;
                this.garageViewTargetZ = -752;
                this.garageViewTargetPitch = 30;
                this.garageViewTargetYaw = 290;
                break;
            default:
                this.garageViewTargetX = 506;
                this.garageViewTargetY = -305;
                this.garageViewTargetZ = 654;
                this.garageViewTargetPitch = 30;
                this.garageViewTargetYaw = 134;
        }
    }

    private void layoutScreen() {
        this.confirmPending = false;
        this.actionState = 0;
        this.fontHeight = this.font.getFontHeight();
        this.textRowHeight = this.fontHeight;
        // For example, a 320-pixel-high screen gives 294.
        this.textViewHeight = this.screenHeight - 4 - 22;
        this.textLeftX = 3;
        this.autoScrolling = false;
        this.firstVisibleRow = 0;
        this.stageIndex = 0;
        this.missionIndex = 0;
        // Each value starts equal to its target, so nothing animates when the screen opens.
        this.garageViewTargetX = 706;
        this.garageViewX = 706;
        this.garageViewTargetY = -305;
        this.garageViewY = -305;
        this.garageViewTargetZ = 754;
        this.garageViewZ = 754;
        this.garageViewTargetPitch = 30;
        this.garageViewPitch = 30;
        this.garageViewTargetYaw = 134;
        this.garageViewYaw = 134;
        this.dialogMargin = 15;
        // This leaves a 15-pixel margin on each side. A 240-pixel-wide screen gives boxWidth 210
        // and boxLeft 15.
        this.boxWidth = this.screenWidth - this.dialogMargin * 2;
        // A 320-pixel-high screen gives 200, which makes dialogPageLines 10.
        this.boxHeight = this.screenHeight / 2 + 40;
        this.footerHeight = 18;
        this.dialogTop = 50;
        this.boxLeft = this.screenWidth / 2 - this.boxWidth / 2;
        this.dialogPageLines = this.boxHeight / 20;
        this.createBackBuffer();
        // This is assigned after createBackBuffer, so the static reference follows whatever
        // backBufferGraphics that call leaves.
        screenGraphics = this.backBufferGraphics;
        this.setClipRect(0, 0, this.screenWidth, this.screenHeight);
        this.previewCarModel = this.player.currentIndex;
        this.scheduleCarSwap(this.previewCarModel);
        this.slowMotionTimer = this.impactCameraTimer = this.airborneCameraSide = 0;
    }

    /**
     * Returns the play fields to a fresh start and replaces the effect Vehicles with new ones.
     * currentEvent must already exist, since its crashed flag is cleared here.
     */
    private void resetState() {
        this.camX = 0;
        this.camY = 0;
        this.camZ = 0;
        this.cameraYaw = 0;
        this.cameraTilt = 0;
        this.mainRoutePoints = null;
        this.alternateRoutePoints = null;
        this.trafficRoutePoints = null;
        this.mainRoutePointCount = 0;
        this.alternateRoutePointCount = 0;
        this.trafficRoutePointCount = 0;
        this.mainRouteSpacing = 0;
        this.alternateRouteSpacing = 0;
        this.trafficRouteSpacing = 0;
        this.playerPosition = 1;
        this.sectorMap = new Vehicle(false, false);
        this.sectorCursor = new Vehicle();
        this.cameraProbe = new Vehicle();
        this.sortedCars = null;
        this.allCars = null;
        this.stuckAgainstWallTime = this.overturnedTime = 0;
        this.raceKeysDown = 0;
        this.raceClock = 0;
        this.currentLapTime = 0;
        this.openRoadStartPoint = this.openRoadEndPoint = this.openRoadSpanX = 0;
        this.copSpawnTimer = this.lastInput = 0;
        this.visibleSectorMask = this.nearestPointIndex = 0;
        this.secondNearestPointIndex = this.thirdNearestPointIndex = 0;
        this.raceFrameCount = 0;
        this.messageEndTime = 0;
        this.iconId = -1;
        this.importantMessageShown = false;
        this.stateBeforePause = 1;
        this.openRoadLapShiftX = 0;
        this.chaseCameraActive = true;
        this.pendingTip = -1;
        this.shownTipFlags = 0;
        this.currentText = null;
        this.currentEvent.crashed = false;
        this.countdownStepsShown = 0;
        this.prologueStoryTriggered = false;
    }

    /**
     * Only the first call after initialization frees anything; later calls only set canvasHidden.
     */
    public final synchronized void shutdown() {
        this.canvasHidden = true;
        if (this.resourcesLoaded) {
            this.releaseFromFlags();
            this.releaseMeshes();
            this.font.releaseFont();
            this.cameraPosition = null;
            this.cameraAngles = null;
            this.boneIds2 = null;
            this.cameraKeyCounts = null;
            this.cameraKeys = null;
            this.tileIds = null;
            this.carKeyCounts = null;
            this.carKeys = null;
            this.splineFirstSpan = null;
            this.splineLastSpan = null;
            this.splineMiddleSpan = null;
            this.keyPosition = null;
            this.keyAngles = null;
            this.keyZoom = null;
            this.cutsceneOffsetTransform = null;
            this.matrixValues = null;
            // gc runs between release batches so memory can be reclaimed in steps.
            System.gc();
            this.player = null;
            this.eventInfo = null;
            this.currentEvent = null;
            this.cameraTransform = null;
            this.clearScene();
            this.releaseSprite(616);
            this.strings = null;
            System.gc();
            this.resourceTable = null;
            this.resourcesLoaded = false;
        }

        System.currentTimeMillis();
    }

    private int loadMeshData() {
        if (sceneFile(this.cutsceneId) != null) {
            short[] data;
            try {
                // If the resource is absent, the stream wraps null and the first call on it
                // throws, which the catch turns into -1.
                DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + sceneFile(this.cutsceneId)));
                // The byte count is halved, so an odd trailing byte is never read.
                int count = stream.available() >> 1;
                data = new short[count];
                // little-endian 16-bit values
                for (int k = 0; k < count; k++) {
                    data[k] = (short) ((short) stream.readUnsignedByte() | (short) stream.readUnsignedByte() << 8);
                }
                stream.close();
            } catch (Exception e) {
                return -1;
            }

            // the header holds the mesh count at [1] and the bone count at [2]
            int pos = 0 + 1 + 1 + 1;
            // The old tables are dropped before gc so their memory can be reclaimed before the new
            // ones are allocated.
            this.boneIds2 = null;
            this.cameraKeyCounts = null;
            this.cameraKeys = null;
            this.tileIds = null;
            this.carKeyCounts = null;
            this.carKeys = null;
            System.gc();
            // Counts are signed shorts, so a stored value above 0x7FFF reads as negative and makes
            // the allocation throw. Data too short for its counts throws on indexing. Both happen
            // outside the try and reach the caller.
            this.cutsceneLength = data[1];
            this.cameraKeyCounts = new short[3];
            this.boneCount = data[2];
            this.boneIds2 = new short[this.boneCount];
            for (int k = 0; k < this.boneCount; k++) {
                this.boneIds2[k] = data[pos++];
            }

            // Each of the three parts is a count followed by that many records of four shorts. For
            // example, two bone ids and part counts 1, 0, 0 move pos to 3 + 2 + 5 + 1 + 1 = 12.
            this.cameraKeys = new short[3][][];
            for (int part = 0; part < 3; part++) {
                this.cameraKeyCounts[part] = data[pos++];
                this.cameraKeys[part] = new short[this.cameraKeyCounts[part]][4];
                for (int k = 0; k < this.cameraKeyCounts[part]; k++) {
                    for (int m = 0; m < 4; m++) {
                        this.cameraKeys[part][k][m] = data[pos++];
                    }
                }
            }

            // cutsceneCarCount and tileTotal both come before the tile ids. Each lane then has four sets
            // laid out like the parts.
            this.cutsceneCarCount = data[pos++];
            this.tileTotal = data[pos++];
            this.carKeyCounts = new short[this.cutsceneCarCount][4];
            this.tileIds = new short[this.tileTotal];
            for (int k = 0; k < this.tileTotal; k++) {
                this.tileIds[k] = data[pos++];
            }

            this.carKeys = new short[this.cutsceneCarCount][4][][];
            for (int lane = 0; lane < this.cutsceneCarCount; lane++) {
                for (int set = 0; set < 4; set++) {
                    this.carKeyCounts[lane][set] = data[pos++];
                    this.carKeys[lane][set] = new short[this.carKeyCounts[lane][set]][4];
                    for (int k = 0; k < this.carKeyCounts[lane][set]; k++) {
                        for (int m = 0; m < 4; m++) {
                            this.carKeys[lane][set][k][m] = data[pos++];
                        }
                    }
                }
            }

            System.gc();
            // Returns the number of shorts consumed. It returns -1 when there is no scene file or
            // the read failed.
            return pos;
        }

        return -1;
    }

    /**
     * lines must hold at least maxLines entries, and all of them are cleared first. Returns the
     * number of '\n' characters seen, capped at maxLines. For example, "a\nb\n" gives 2, with
     * lines[0] = "a", lines[1] = "b" and lines[2] = "". On failure it returns the index of the
     * line being filled.
     */
    private int loadStrings(String[] lines, String fileName, int maxLines) {
        int lastLine = 0;
        boolean done = false;

        for (int k = 0; k < maxLines; ++k) {
            lines[k] = null;
        }

        Throwable error;
        try {
            int line = 0;
            boolean reading = true;
            DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("/" + fileName));
            InputStreamReader reader = new InputStreamReader(stream, "UTF-8");

            while (!done) {
                lastLine = line;
                if (lines[line] == null) {
                    lines[line] = "";
                }

                if (!reading) {
                    String text;
                    switch (this.loadedLanguage) {
                        case 0:
                            text = "English!";
                            break;
                        case 1:
                            text = "French!";
                            break;
                        case 2:
                            text = "Italian!";
                            break;
                        case 3:
                            text = "German!";
                            break;
                        case 4:
                            text = "Spanish!";
                            break;
                        default:
                            text = "Random!";
                    }

                    lines[line] = text;
                    ++line;
                } else {
                    int read = reader.read();
                    char ch = (char) read;
                    if (read <= -1) {
                        reading = false;
                        done = true;
                    } else if (ch != '\n' && ch != '\r') {
                        // '\r' is dropped and every other character goes through charIndex, so
                        // LF and CRLF files give the same lines.
                        lines[line] = lines[line] + (char) this.charIndex(read);
                    } else if (ch == '\n' && ++line < maxLines) {
                        lines[line] = "";
                    }
                }

                if (line >= maxLines) {
                    done = true;
                }
            }

            lastLine = line;
            reader.close();
            return line;
        } catch (Exception e) {
            error = e;
            e.printStackTrace();
        } catch (Error e) {
            error = e;
        }

        failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_utils.hpp", 518, error.toString());
        return lastLine;
    }

    public final Mesh[] loadMeshes(String name, int mode) {

        String path = "/" + name;

        int attempts = 0;

        boolean done = false;

        Object3D[] objects = null;

        // retry the load, giving up after the fourth failure; that failure goes on unchecked, as in
        // loadAsset
        do {

            attempts++;

            try {

                objects = Loader.load(path);

                done = true;

            } catch (Exception e) {

                if (attempts > 3) {
                    throw Vehicle.rethrow(e);
                }

            }

        } while (!done);

        // The meshes are counted first so the result array has exactly one slot per Mesh, in load
        // order. Non-mesh objects are skipped.
        int meshCount = 0;

        for (int i = 0; i < objects.length; i++) {

            if (objects[i] instanceof Mesh) {
                meshCount++;
            }

        }

        int next = 0;

        Mesh[] result = new Mesh[meshCount];

        for (int i = 0; i < objects.length; i++) {

            if (objects[i] instanceof Mesh) {

                result[next] = (Mesh) objects[i];

                next++;

            }

        }

        // Mode 3 also keeps a copy in the meshes field and leaves storedMeshCount equal to the mesh count.
        if (mode == 3) {

            int k = 0;

            int length = result.length;

            meshes = new Mesh[length];

            storedMeshCount = 0;

            for (; k < length; k++) {

                meshes[storedMeshCount] = result[k];

                storedMeshCount++;

            }

        }

        return result;
    }

    private void loadMenuItems(String source, boolean fading) {

        textLeftX = 3;

        itemColor = grayColor;

        highlightTextColor = primaryTextColor;

        System.gc();

        this.textFileLines = new String[128];

        textLineFlags = new int[128];

        loadedMenuItemCount = loadStrings(this.textFileLines, source, 128);

        textRowCount = 1;

        int controlFlag = 0;

        int i = 0;

        while (i >= 0 && i < loadedMenuItemCount) {

            // A 0x500 heading flag lasts for one line only. It is cleared before the next line is
            // processed, while 0x100 from "\c" carries on until a "\l" line clears it.
            if ((controlFlag & 0x500) == 0x500) {
                controlFlag &= ~0x500;
            }

            if (textFileLines[i].length() >= 2 && textFileLines[i].charAt(0) == '\\') {

                boolean erasePhase = true;

                switch (textFileLines[i].charAt(1)) {

                    case 'a':
                        textFileLines[i] = "" + midlet.getAppProperty("MIDlet-Name");
                        erasePhase = false;
                        break;

                    case 'c':
                        controlFlag = 0x100;
                        break;

                    case 'l':
                        controlFlag &= ~0x100;
                        break;

                    case 'h':
                        controlFlag = 0x500;
                        break;

                    case 'n':
                        textFileLines[i] = "v" + midlet.getAppProperty("MIDlet-Version");
                        erasePhase = false;
                        break;

                    case 'v':
                        textFileLines[i] = "" + midlet.getAppProperty("MIDlet-Vendor");
                        erasePhase = false;
                        break;
                }

                // The "\c", "\l" and "\h" markers only set flags, so their two-character prefix is
                // stripped. "\a", "\n" and "\v" replace the whole line with a MIDlet property
                // instead.
                if (erasePhase) {
                    textFileLines[i] = textFileLines[i].substring(2);
                }

            }

            // Each textLineFlags entry keeps the style flags above bit 7 and the line count in the
            // low byte. The old count is masked off here before the new one is merged in.
            int calculationFlag = controlFlag & ~0xff;
            int height = font.countWrappedLines(this.textFileLines[i], 0, this.textFileLines[i].length(), screenWidth - 8, 0, 1, 0);

            // An empty or unwrappable line still takes one row, so textRowCount and the row layout
            // never see a zero-height entry.
            if (height < 1) {
                height = 1;
            }

            // The line count must stay below 255 so it fits the low byte without corrupting the
            // flag bits.
            checkAssert(height < 255, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 3937);

            textRowCount += height;

            controlFlag = calculationFlag | height;

            textLineFlags[i] = controlFlag;

            i++;
        }

        autoScrolling = fading;

        confirmPending = false;

        actionState = 1;

        autoScrollOffset = 0;

        listTopLine = 0;
    }

    private void drawRecordsPage(int panel) {

        font.setColor(0xffffff);

        switch (panel) {

            case 0:
                font.drawString(this.strings[75], 0, this.strings[75].length(), screenWidth >> 1, 0, 1);
                break;

            case 1:
                font.drawString(this.strings[76], 0, this.strings[76].length(), screenWidth >> 1, 0, 1);
                break;

            case 2:
                font.drawString(this.strings[77], 0, this.strings[77].length(), screenWidth >> 1, 0, 1);
                break;

            case 3:
                font.drawString(this.strings[78], 0, this.strings[78].length(), screenWidth >> 1, 0, 1);
                break;

        }

        int centerY = 15;

        // This toggles every 512 time units, bobbing the side arrows by one pixel.
        if ((elapsedTime >> 9 & 1) == 1) {
            centerY--;
        }

        if (actionState == 0) {

            // The sprite's height is in the low 16 bits of its track entry. It is centred in a
            // 26-pixel band, so a height of 10 gives an offset of 8.
            int frameX = 0 + (26 - (short) ((this.resourceTable[531] & 0xffff) >> 0) >> 1);

            drawSprite(530, centerY - 9 - 0, frameX + 2);

            drawSprite(526, screenWidth - centerY - 9 - 0, frameX + 2);

        }

        int playerIndex = player.frameIndex;

        if (panel < playerIndex || player.enabled)
        {

            updateTimeText(player.lapSplits[panel]);

            int startY = 0 + 30;

            int i = 0;

            int message = -1;

            // Ten rows are drawn. Rows 3 and 5 are 10-pixel spacers, and row 4 is a label with an
            // empty value. Rows 6 to 9 take their label from championshipEventTextIds and their value from
            // bestLapTimes.
            for (; i < 10; i++) {

                switch (i) {

                    case 0:

                        message = 45;

                        break;

                    case 1:

                        message = 44;

                        updateTimeText(player.screenCoords[panel]);

                        break;

                    case 2:

                        message = 46;

                        updateTimeText(player.bestTimes[panel]);

                        break;

                    case 3:

                        message = -1;

                        break;

                    case 4:

                        message = 43;

                        text = "";

                        break;

                    case 5:

                        message = -1;

                        break;

                    case 6:

                    case 7:

                    case 8:

                    case 9:

                        message = championshipEventTextIds[panel][i - 6];

                        updateTimeText(player.bestLapTimes[panel][i - 6]);

                        break;

                }

                if (message != -1) {

                    int firstTextWidth = 0;

                    if (!text.equals("")) {
                        firstTextWidth = font.measureText(text, 0, text.length());
                    }

                    // The label wraps inside the width left after the right-aligned value. Each
                    // extra wrapped line pushes the value and the following rows down by 20
                    // pixels.
                    font.drawWrapped(this.strings[message], 0, this.strings[message].length(), screenWidth - firstTextWidth, 0, startY, 0, 1, 0, 1);

                    int IDLength = font.countWrappedLines(this.strings[message], 0, this.strings[message].length(), screenWidth - firstTextWidth, 0, 1, 0);

                    if (IDLength != 1) {
                        startY = startY + 20 * (IDLength - 1);
                    }

                    font.drawString(text, 0, text.length(), screenWidth - 1, startY, 2);

                    startY = startY + 20;

                } else //換行のみ
                {
                    startY = startY + 10;
                }

            }

        } else //タイム無し
        {

            // Width is in the high 16 bits and height in the low 16 bits. Both are halved to
            // centre sprite 502 horizontally, 50 pixels above the screen centre.
            int halfWidth = (short) ((this.resourceTable[503] & ~0xffff) >> 16) >> 1;

            int halfHeight = (short) ((this.resourceTable[503] & 0xffff) >> 0) >> 1;

            drawSprite(502, (screenWidth >> 1) - halfWidth, (screenHeight >> 1) - halfHeight - 50);

            lockIconDrawn = true;

        }

    }

    private void drawLoading() {

        setClipRect(0, 0, screenWidth, screenHeight);

        fillRect(0, 0, screenWidth, screenHeight, 0);

        font.setColorComponents(255, 255, 255);

        // On a 240x320 screen this gives a 192x12 bar at (24, 288) with a 187x6 fill at (26, 291).
        // The caption then sits at y 258.
        int barHeight = (int) (screenHeight * 0.04F);

        int barWidth = (int) (screenWidth * 0.8F);

        int barTop = (int) (screenHeight - screenHeight * 0.1F);

        int barLeft = (int) (screenWidth * 0.1F);

        int innerHeight = (int) (screenHeight * 0.02F);

        int innerTop = barTop + (barHeight - innerHeight) / 2;

        int innerWidth = (int) (screenWidth * 0.78F);

        int innerLeft = barLeft + (barWidth - innerWidth) / 2;

        int textY = barTop - 30;

        if (loadingStep < 15) {
            font.drawString(strings[32], 0, strings[32].length(), screenWidth >> 1, textY, 1);
        }

        if (!currentEvent.simpleObjects && (!currentEvent.reverseDirection || currentEvent.handling == -1)) {

            int playerType = currentEvent.levelType / 2;

            int i = currentEvent.variant;

            if (i < 4) {

                textY -= 20;

                int id = championshipEventTextIds[playerType][i];

                font.drawString(strings[id], 0, strings[id].length(), screenWidth >> 1, textY, 1);

            }

        }

        if (loadingStep < 15) {

            fillRect(barLeft, barTop, barWidth, barHeight, 16777215);

            int progressWidth = loadingStep;

            if (loadingStep < 15) {
                // A loadingStep value from 0 to 14 scales the red fill linearly. At 14 the fill is
                // 14/15 of innerWidth.
                progressWidth = progressWidth * innerWidth / 15;
            }

            fillRect(innerLeft, innerTop, progressWidth, innerHeight, 16711680);

        } else {

            drawStatusBar();

            drawTextAt(390, 0);

        }

        // A negative loadingStep moves one step toward zero on each HUD draw.
        if (loadingStep < 0) {
            loadingStep++;
        }

        // Nothing below is drawn while currentEvent is visible, or while its timer is 2 and its handling is -2.
        if (currentEvent.visible || (currentEvent.timer == 2 && currentEvent.handling == -2)) {

            return;
        }

        // For a screen height of 320 this places the info text at y 31. Cases 6 and 7 replace it
        // with their own row.
        int infoTop = ((screenHeight >> 2) + 10 >> 1) - 14;

        switch (currentEvent.frameIndex) {

            case 1:
                font.drawWrapped(strings[59], 0, strings[59].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
                break;

            case 2:
                font.drawWrapped(strings[60], 0, strings[60].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
                break;

            case 3:
                font.drawWrapped(strings[62], 0, strings[62].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
                break;

            case 5:
                drawLabelValue(textY - 40);
                font.drawWrapped(strings[57], 0, strings[57].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
                break;

            case 6:
                drawLabelValue(textY - 40);
                infoTop = 10;
                font.drawWrapped(strings[58], 0, strings[58].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
                break;

            case 7:
                drawLabelValue(textY - 40);
                infoTop = (screenHeight >> 2) + 10 - 14;
                font.drawWrapped(strings[55], 0, strings[55].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
                break;

            case 16:
                drawLabelValue(textY - 40);
                font.drawWrapped(strings[56], 0, strings[56].length(), screenWidth - 16, screenWidth >> 1, infoTop, 1, 0, -1, -1);
                break;

            default:

                if (!currentEvent.dirtyFlag && currentEvent.frameIndex != 0) {
                    font.drawWrapped(strings[64], 0, strings[64].length(), screenWidth - 16, screenWidth >> 1, 6, 1, 0, -1, -1);
                } else {
                    font.drawWrapped(strings[33], 0, strings[33].length(), screenWidth - 16, screenWidth >> 1, 6, 1, 0, -1, -1);
                }

                break;

        }

    }

    private void chooseVehicleTypes() {

        // All ten slots start at -1, and the four actors are marked dirty, so stale choices from
        // the previous frame never survive.
        for (int i = 0; i < 10; i++) {
            vehicleTypes[i] = -1;
        }

        for (int i = 0; i < 4; i++) {
            actors[i].dirtyFlag = true;
        }

        vehicleTypes[0] = player.currentIndex;

        if (!currentEvent.visible) {

            if (currentEvent.reverseDirection && currentEvent.handling != -1) {

                switch (stageIndex) {

                    case 0: {

                        switch (currentEvent.handling) {

                            case 0: {

                                vehicleTypes[1] = 2816;
                                vehicleTypes[2] = 3073;

                            }
                            break;

                            case 2: {

                                vehicleTypes[1] = 3329;

                            }
                            break;

                        }

                        if (currentEvent.simpleObjects && eventInfo.count == player.frameIndex) {

                            vehicleTypes[0] = 1;

                        }

                    }
                    break;

                    case 1: {

                        switch (currentEvent.handling) {

                            case 1: {

                                vehicleTypes[1] = 3586;

                            }
                            break;

                            case 2: {

                                vehicleTypes[1] = 3842;

                            }
                            break;

                            case 4: {

                                vehicleTypes[1] = 6;
                                vehicleTypes[2] = 6;

                            }
                            break;

                            case 5: {

                                vehicleTypes[0] = 1281;
                                vehicleTypes[1] = 6;

                            }
                            break;

                            case 6: {

                                vehicleTypes[0] = 1281;

                            }
                            break;

                        }

                        if (currentEvent.simpleObjects) {

                            vehicleTypes[0] = 1281;
                            vehicleTypes[1] = 5;
                            vehicleTypes[2] = -1;
                            vehicleTypes[3] = -1;

                        }

                    }
                    break;

                    case 2: {

                        switch (currentEvent.handling) {

                            case 1: {

                                vehicleTypes[1] = 6;

                            }
                            break;

                            case 5: {

                                vehicleTypes[0] = 1281;

                            }
                            // Case 5 falls through on purpose, so it sets both the lead entry and
                            // entry 1.
                            case 4: 
                            case 7: {

                                vehicleTypes[1] = 3843;

                            }
                            break;

                        }

                        if (currentEvent.simpleObjects && eventInfo.count == player.frameIndex) {

                            vehicleTypes[0] = 3;

                        }

                    }
                    break;

                    case 3: {

                        switch (currentEvent.handling) {

                            case 1: {

                                vehicleTypes[1] = 3841;

                            }
                            break;

                            case 2: {

                                vehicleTypes[1] = 4101;

                            }
                            break;

                            case 4: {

                                vehicleTypes[1] = 4357;
                                vehicleTypes[2] = 4609;
                                vehicleTypes[3] = 4864;

                            }
                            break;

                        }

                        if (currentEvent.simpleObjects) {

                            vehicleTypes[0] = 6;
                            vehicleTypes[1] = 3;

                        }

                    }
                    break;

                }

            }

        } else {

            switch (currentEvent.handling) {

                case 1: {

                    vehicleTypes[0] = 768;

                }
                break;

                case -2: 
                case 0: {

                    vehicleTypes[0] = 1026;
                    vehicleTypes[1] = 768;

                }
                break;

            }

        }

        // Mode 6 overrides whatever the stage switch chose for the first two entries.
        if (currentEvent.frameIndex == 6) {

            vehicleTypes[0] = 6;
            vehicleTypes[1] = 2562;

        }

        if (vehicleTypes[0] == -1) {

            vehicleTypes[0] = player.currentIndex;

        }

        // Only values up to 255 are used as a carCustomization index. Larger packed values skip the bone
        // transform.
        if (vehicleTypes[0] <= 255) {
            actors[0].leader.setAppearanceColors(player.carCustomization[vehicleTypes[0]]);
        }

    }

    private void releaseStageSprites() {

        releaseSprite(364);

        for (int i = 0; i < 9; i++) {
            releaseSprite(countdownDigitSprites[i]);
        }

        // The sprites chosen by index here follow the language. The game teardown in
        // releaseFromFlags picks the same tables by loadedLanguage.
        releaseSprite(wrongWayWarningSprites[language]);

        releaseSprite(resultBannerSprites[language]);

        releaseSprite(bustedBannerSprites[language]);

        releaseSprite(360);

        releaseSprite(356);

        releaseSprite(352);

        releaseSprite(348);

        releaseSprite(344);

        releaseSprite(340);

        releaseSprite(336);

        releaseSprite(332);

        releaseSprite(328);

        releaseSprite(324);

        digitImages = null;

        releaseSprite(376);

        releaseSprite(372);

        releaseSprite(320);

        releaseSprite(316);

        releaseSprite(280);

        releaseSprite(276);

        releaseSprite(lapLabelSprites[language]);

        releaseSprite(positionLabelSprites[language]);

        releaseSprite(272);

        releaseSprite(368);

        System.gc();

    }

    private void releaseFromFlags() {

        gameStarted = false;

        updatedSinceSetup = false;

        // Only the first matching flag runs, checked as game, then garage, then menu. An exception
        // or Error is reported rather than thrown, but the rest of that branch is skipped. The two
        // flags above are cleared even when this happens.
        try {

            if ((flags & 8192) != 0) { //game

                cutsceneNextState = -1;

                leaveCutscene();

                releaseBackBuffer();

                releaseSprite(364);

                for (int i = 0; i < 9; i++) {
                    releaseSprite(countdownDigitSprites[i]);
                }

                for (int i = 0; i < 3; i++) {
                    releaseSprite(countdownGoSprites[loadedLanguage][i]);
                }

                releaseSprite(wrongWayWarningSprites[loadedLanguage]);

                releaseSprite(resultBannerSprites[loadedLanguage]);

                releaseSprite(bustedBannerSprites[loadedLanguage]);

                releaseSprite(360);

                releaseSprite(356);

                releaseSprite(352);

                releaseSprite(348);

                releaseSprite(344);

                releaseSprite(340);

                releaseSprite(336);

                releaseSprite(332);

                releaseSprite(328);

                releaseSprite(324);

                digitImages = null;

                releaseSprite(376);

                releaseSprite(372);

                releaseSprite(320);

                releaseSprite(316);

                releaseSprite(280);

                releaseSprite(276);

                releaseSprite(308);

                releaseSprite(304);

                releaseSprite(296);

                releaseSprite(292);

                releaseSprite(288);

                releaseSprite(284);

                releaseSprite(300);

                releaseSprite(420);

                releaseSprite(clockLabelSprites[loadedLanguage]);

                releaseSprite(lapLabelSprites[loadedLanguage]);

                releaseSprite(positionLabelSprites[loadedLanguage]);

                releaseSprite(272);

                releaseSprite(368);

                clearScene();

                releaseSprite(currentEvent.resourceId);

                clearMessage();

                if (rangeTable != null) {

                    rangeTable = null;

                    rangeTable = null;

                }

                if (pointPositions != null) {

                    pointPositions = null;

                    pointPositions = null;

                }

                if (linkSectorMasks != null) {

                    linkSectorMasks = null;

                    linkSectorMasks = null;

                }

                if (linkObjectIndices != null) {

                    linkObjectIndices = null;

                    linkObjectIndices = null;

                }

                releaseBuffers();

                flushPendingCommands();

                checkpointCount = 0;

                if (checkpointPositions != null) {

                    checkpointPositions = null;

                    checkpointPositions = null;

                }

                for (int i = 0; i < 4; i++) {

                    if (actors != null) {

                        if (actors[i] != null) {

                            actors[i].release();

                        }

                    }

                }

                // Decorations 1 and 2 drop their leader before all three are released. Decoration
                // 0 keeps its own.
                for (int i = 1; i < 3; i++) {

                    if (copCars != null) {

                        if (copCars[i] != null) {
                            copCars[i].leader = null;
                        }

                    }

                }

                for (int i = 0; i < 3; i++) {

                    if (copCars != null) {

                        if (copCars[i] != null) {

                            copCars[i].release();

                        }

                    }

                }

                for (int i = 0; i < 3; i++) {

                    if (trafficCars != null) {

                        if (trafficCars[i] != null) {

                            trafficCars[i].release();

                        }

                    }

                }

                if (mainRoutePoints != null) {
                    mainRoutePoints = null;
                }

                if (alternateRoutePoints != null) {
                    alternateRoutePoints = null;
                }

                if (trafficRoutePoints != null) {
                    trafficRoutePoints = null;
                }

                if (currentEvent.extraModel != -1) {

                    releaseSprite(currentEvent.extraModel);

                }

                mainRoutePointCount = 0;

                alternateRoutePointCount = 0;

                trafficRoutePointCount = 0;

                mainRouteSpacing = 0;

                alternateRouteSpacing = 0;

                trafficRouteSpacing = 0;

                sectorMap.releaseTrackGeometry();

                sectorCursor = null;

                cameraProbe = null;

                sineTable = null;

                curveTable = null;

                releaseMeshes();

            } else if ((flags & 4096) != 0) { //garage

                activeMenu = null;

                releaseSprite(542);

                releaseSprite(522);

                releaseSprite(530);

                releaseSprite(526);

                releaseSprite(502);

                releaseBackBuffer();

                menuMusicStarted = false;

                clearScene();

                timerRunning = true;

                loopState = 2;

                garageMeshes = null;

                previewCar = null;

                previewCar = null;

                System.gc();

                releaseMeshes();

                return;

            } else if ((flags & 16384) != 0) { //menu

                freeMenuResources();

            }

        } catch (Exception ex) {

            ex.printStackTrace();

            failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 252, ex.toString());

        } catch (Error err) {

            failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 252, err.toString());

        }

    }

    private void initFromFlags() {

        try {

            if ((flags & 8192) != 0) {

                init3D();
                createBackBuffer();
                wrongWayStartTime = 0;
                startMusicIfEnabled();
                actors = new Vehicle[4];
                copCars = new Vehicle[3];
                trafficCars = new Vehicle[3];
                busy = false;

                resetState();

                int streamId = readPacked(666);

                // The byte size sits in the high 16 bits of the track entry and is cast to short.
                // Halving it gives the number of 16-bit values, so an odd size drops its last
                // byte.
                int size = (short) ((resourceTable[667] & ~0xffff) >> 16);

                sineTable = new short[size >> 1];

                for (int i = 0; i < (size >> 1); i++) {

                    // Java evaluates the left operand first, so the first byte read is the low
                    // byte: bytes 0x34 then 0x12 give 0x1234. The result is cast to short, so
                    // values above 0x7FFF come out negative.
                    short s = (short) (readChar(streamId) | (readChar(streamId) << 8));

                    sineTable[i] = s;

                }

                releaseAsset(666);

                streamId = readPacked(660);

                // Same packing as the index block, but the size is divided by 4 because each entry
                // is a 32-bit int.
                size = (short) ((resourceTable[661] & ~0xffff) >> 16);

                curveTable = new int[size >> 2];

                for (int i = 0; i < (size >> 2); i++) {

                    // Four bytes, least significant first. The same left-to-right evaluation order
                    // sets the byte order, so the reads must not be reordered or split into
                    // separate statements.
                    int l = readChar(streamId) | (readChar(streamId) << 8) | (readChar(streamId) << 16) | (readChar(streamId) << 24);

                    curveTable[i] = l;

                }

                releaseAsset(660);

                inGameState = 2;

                enterState(2);

            } else if ((flags & 4096) != 0) {

                init3D();

                switchLoopState();

            } else {

                if ((flags & 0x4000) != 0) { //menu

                    loadSound(642);

                    clearScene();

                    // A stage of -99 survives returning to the menu. Any other stage resets to 0.
                    if (stage != -99) {
                        stage = 0;
                    }

                    introTimer = 1;
                }

            }

            // This point is reached only if setup did not throw. After a failure, gameStarted
            // stays as it was.
            gameStarted = true;

            updatedSinceSetup = false;

        } catch (Exception ex) {

            ex.printStackTrace();

            failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 214, ex.toString());

        } catch (Error err) {

            failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 214, err.toString());

        }

    }


    // Config record: a marker value (36) followed by four settings, each stored as a big-endian int
    private void saveConfig() {
        int[] intArray = new int[24];
        intArray[0] = 36;
        intArray[1] = soundOn ? 1 : 0;
        intArray[2] = soundVolume;
        intArray[3] = raceFrameCount;
        intArray[4] = noticePending ? 1 : 0;
        checkAssert(true, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\system_java.hpp", 196);
        byte[] byteArray = new byte[20];
        // Only the first five slots are serialized, as 4 big-endian bytes each: 5 × 4 = 20 bytes.
        // The other 19 ints of the array are never written.
        for (int i = 0; i < 5; i++) {
            int temp = intArray[i];
            int offset = i << 2;
            byteArray[offset] = (byte) (temp >> 24);
            byteArray[offset + 1] = (byte) (temp >> 16);
            byteArray[offset + 2] = (byte) (temp >> 8);
            byteArray[offset + 3] = (byte) temp;
        }
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("config",
                true);
            if (store.getNumRecords() == 0) {
                store.addRecord(byteArray, 0, byteArray.length);
            } else {
                // This assumes the single config record has ID 1. That holds because RMS numbers
                // the first record added to a new store from 1.
                store.setRecord(1, byteArray, 0, byteArray.length);
            }
            store.closeRecordStore();
        } catch (Exception exception) {
            closeStore(store);
        }
    }

    private void initGame() {
        try {
            // This guard makes repeated calls a no-op once initialization has completed.
            if (resourcesLoaded) {
                return;
            }
            setFullScreenMode(true);
            screenWidth = getWidth();
            screenHeight = getHeight();
            clipX = 0;
            clipY = 0;
            clipWidth = screenWidth;
            clipHeight = screenHeight;
            soundManager = new Vehicle(this);
            DataInputStream dataEntry = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
            int dataLen = dataEntry.readInt();
            resourceTable = new int[dataLen >> 2];
            byte readBuf[] = new byte[dataLen];
            // Trailing bytes are read but dropped. For example, dataLen 10 gives 2 ints, and the
            // last 2 bytes are ignored.
            int intCount = dataLen >> 2;
            dataEntry.readFully(readBuf);
            for (int x = 0; x < intCount; x++) {
                int byteOffset = x << 2;
                // The first byte needs no mask because the shift by 24 pushes its sign-extension
                // bits out of the int.
                resourceTable[x] = ((readBuf[byteOffset] << 24 | ((readBuf[byteOffset + 1] & 0xff) << 16)
                        | ((readBuf[byteOffset + 2] & 0xff) << 8)
                        | (readBuf[byteOffset + 3] & 0xff)));
            }
            dataEntry.close();
            setDefaultConfigFlags();
            setDefaultVolume();
            byte byteArray[] = new byte[96];
            int intArray[] = new int[24];
            loadConfig: {
                RecordStore store = null;
                try {
                    store = RecordStore.openRecordStore("config", false);
                    store.getRecord(1, byteArray, 0);
                    store.closeRecordStore();
                } catch (RecordStoreNotFoundException notfoundexception) {
                    saveConfig();
                    break loadConfig;
                } catch (Exception exception) {
                    closeStore(store);
                    setDefaultConfigFlags();
                    setDefaultVolume();
                    saveConfig();
                    break loadConfig;
                }
                // The buffer is 96 bytes, but saveConfig writes only 20. The bytes past the stored
                // record stay zero, so slots 5 to 23 always decode as 0.
                for (int slot = 0; slot < 24; slot++) {
                    int byteOffset = slot << 2;
                    intArray[slot] = (byteArray[byteOffset] << 24 | ((byteArray[byteOffset + 1] & 0xff) << 16)
                            | ((byteArray[byteOffset + 2] & 0xff) << 8) | (byteArray[byteOffset + 3] & 0xff));
                }
                // 36 marks a record in this layout. Any other first word, including a short or
                // zeroed record, is overwritten with the current in-memory defaults.
                if (intArray[0] == 36) {
                    soundOn = intArray[1] != 0;
                    // Whatever flag was stored, sound always starts enabled after a valid config
                    // load; only the volume carries over.
                    soundOn = true;
                    soundVolume = intArray[2];
                    // The stored option is narrowed to a byte, so only values from -128 to 127
                    // round-trip.
                    raceFrameCount = (byte) intArray[3];
                    noticePending = intArray[4] != 0;
                    checkAssert(true, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\system_java.hpp", 310);
                } else {
                    saveConfig();
                }
            }
            setVolumeLevel(soundVolume);
            gameStarted = false;
            paused = false;
            stage = 0;
            hasCatalogUrl = false;
            catalogUrl = null;
            // The demo-mode property is read, but its result is not used
            if (midlet.getAppProperty("UNITYDEMOMODE") != null) {
                midlet.getAppProperty("UNITYDEMOMODE").equals("Y");
            }
            if (midlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
                hasCatalogUrl = true;
                catalogUrl = new String(midlet.getAppProperty("UNITYGAMECATALOGURL"));
            }
            font = new Vehicle(this, null);
            font.clearState();
            font.loadFont(785);
            midlet.notifyReady();
            loopState = 0;
            partPreviewTimer = 0;
            partPreviewPending = false;
            // Colours are 0xRRGGBB: 0xFFFFFF for primary and 0x808080 for secondary.
            primaryTextColor = 16777215;
            grayColor = 8421504;
            menuMusicStarted = false;
            confirmPending = false;
            actionState = 0;
            loadSprite(616, false);
            buildMenuTree();
            itemColor = grayColor;
            highlightTextColor = primaryTextColor;
            scriptCursor = 0;
            player = new Vehicle(false);
            eventInfo = new Vehicle(this, false, false, false, false, false);
            currentEvent = new Vehicle(this, false, false, false);
            cameraTransform = new Transform();
            storySpriteFlags = 0;
            loadedStoryPicture = 0;
            busy = false;
            cameraPosition = new int[3];
            cameraAngles = new int[3];
            cutsceneFrame = 0;
            splineFirstSpan = new int[3];
            splineLastSpan = new int[3];
            splineMiddleSpan = new int[3];
            keyPosition = new int[3];
            keyAngles = new int[3];
            keyZoom = new int[3];
            cutsceneOffsetTransform = new Transform();
            matrixValues = new float[16];
            // 0x4000 starts the frame dispatcher in the intro-screen branch of updateGame.
            flags = 0x4000;
            elapsedTime = 0;
            timerRunning = true;
            initFromFlags();
            lastPaintEndTime = System.currentTimeMillis();
            paintDoneTime = 0L;
            frameTime = 1L;
            showFps = false;
            resourcesLoaded = true;
            Display.getDisplay(midlet).setCurrent(this);
        } catch (Throwable undeclared) {
            // Checked exceptions from loading are rethrown unchecked, so a missing or short
            // data.bin aborts initialization.
            throw Vehicle.rethrow(undeclared);
        }
    }

    // Dispatches the frame update by state flag: 0x2000, 0x1000, or 0x4000 for the intro screens
    private void updateGame(int delta) {
        // No time accrues and no state changes until the game has started.
        if (!gameStarted) {
            return;
        }
        if (timerRunning) {
            elapsedTime += delta;
        }
        try {
            if ((flags & 0x2000) != 0) {
                updateFrame(delta);
            } else if ((flags & 0x1000) != 0) {
                updateFrontEnd(delta);
            } else if ((flags & 0x4000) != 0) {
                // A frame longer than 10 s, for example after a stall, counts as 100 ms so it
                // cannot skip intro screens.
                if (delta > 10000) {
                    delta = 100;
                }
                if (introTimer <= 3000) {
                    // On stages 3, 4, 5 and 7 the timer is pinned at 1000, so it never passes 3000
                    // on its own. These screens advance only when a key handler sets it to 3001.
                    introTimer = stage != 5 && stage != -99 && stage != 7 && stage != 4
                            && stage != 3 ? introTimer + delta : 1000;
                }
                if (stage != 0) {
                    if (stage == 7) {
                        if (inputMode == 4) {
                            // Name entry gives up after 27 s of game time. Otherwise, once responseReceived
                            // is set, it moves to state 6 or 7 depending on whether a player name
                            // exists.
                            if ((elapsedTime - nameStartTime) > 27000) {
                                inputMode = 5;
                            } else if (nameLookupPending && responseReceived) {
                                nameLookupPending = false;
                                if (hasPlayerName) {
                                    inputMode = 6;
                                } else {
                                    inputMode = 7;
                                }
                            }
                        }
                    } else if (stage == 1) {
                        loadSprite(610, false);
                        loadSprite(606, false);
                        loadSprite(600, false);
                        loadSprite(596, false);
                        maxChoiceIndex = 1;
                        player.loadProfile();
                        hasCatalogUrl = false;
                        catalogUrl = null;
                        if (midlet.getAppProperty("UNITYGAMECATALOGURL") != null) {
                            hasCatalogUrl = true;
                            catalogUrl = new String(midlet.getAppProperty("UNITYGAMECATALOGURL"));
                        }
                        // Stage 1 loads its sprites and advances on the same frame.
                        introTimer = 3001;
                    }
                    if (introTimer > 3000) {
                        stage++;
                        introTimer = 0;
                        if (stage == 3) {
                            boolean languageLoaded;
                            RecordStore store = null;
                            try {
                                store = RecordStore.openRecordStore("currentLanguage2", false);
                                if (store.getNumRecords() == 1) {
                                    language = store.getRecord(1)[0];
                                    store.closeRecordStore();
                                    // Only language indices 0 to 4 are accepted, which matches the
                                    // langIndex bounds on the language screen.
                                    if (language > -1 && language < 5) {
                                        loadLanguage(language);
                                        languageLoaded = true;
                                    } else {
                                        language = 0;
                                        languageLoaded = false;
                                    }
                                } else {
                                    store.closeRecordStore();
                                    languageLoaded = false;
                                    language = 0;
                                }
                            } catch (Exception exception) {
                                languageLoaded = false;
                                closeStore(store);
                                deleteLocaleStore();
                                language = 0;
                            }
                            // With no saved language, most platforms stay on stage 3, the language
                            // chooser. Platforms two and three fall back to language 0 and skip
                            // the chooser.
                            if (!languageLoaded) {
                                if (isPlatformTwo() || isPlatformThree()) {
                                    loadLanguage(0);
                                    saveLocale();
                                    stage++;
                                }
                            } else {
                                applyLanguage(language);
                                stage++;
                            }
                        }
                        if (stage == 4 && !noticePending) {
                            stage++;
                        }
                        // Stage 6 is never shown; it is always stepped over.
                        if (stage == 6) {
                            stage++;
                        }
                        if (stage == 7) {
                            if (nameEntryEnabled) {
                                stage = 7;
                                initTextInput();
                            } else {
                                stage = 8;
                            }
                        }
                        introTimer = 0;
                    }
                    // Leaving the intro hands the frame over to updateFrontEnd, since 4096 is the
                    // 0x1000 flag.
                    if (stage >= 10) {
                        changeState(4096);
                    }
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
            failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 454,
                    exception.toString());
        } catch (Error error) {
            failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 454,
                    error.toString());
        }
        // This is set after every update, including one that threw.
        updatedSinceSetup = true;
    }

    private void handleIntroKey(int upKeyId) {
        if (stage == 7) {
            handleNameEntryKey(upKeyId);
            return;
        }
        if (stage >= 10) {
            return;
        }
        // These delays stop a key held from the previous screen from acting at once: 1000 ms on
        // stages 2, 8 and 9, and 400 ms on the rest.
        if (introTimer < 1000 && (stage == 2 || stage == 8 || stage == 9)) {
            return;
        }
        if (introTimer < 400) {
            return;
        }
        if (stage != 3) {
            if (stage == 4) {
                if ((upKeyId & 0x80) != 128 && (upKeyId & 0x100) != 256
                        && (upKeyId & 0x200000) != 2097152) {
                    return;
                }
                // Clearing and saving noticePending means this screen is skipped on later launches.
                noticePending = false;
                saveConfig();
            } else if (stage == 5) {
                if ((upKeyId & 0x80) == 128) {
                    // Enabling sound restores at least volume 1; the other choice sets volume 0.
                    if (soundVolume <= 0) {
                        soundVolume = 1;
                    }
                } else if ((upKeyId & 0x40) == 64) {
                    soundVolume = 0;
                } else {
                    return;
                }
                setVolumeLevel(soundVolume);
            }
            // Any other key on the remaining intro screens skips ahead
            introTimer = 3001;
            return;
        }
        if ((upKeyId & 0x80) == 128 || (upKeyId & 0x100) == 256
                || (upKeyId & 0x200000) == 2097152) {
            loadLanguage(langIndex);
            saveLocale();
            applyLanguage(langIndex);
            introTimer = 0;
            stage++;
            if (stage == 4 && !noticePending) {
                stage++;
            }
        } else {
            if (((upKeyId & 4) == 4 || (upKeyId & 0x100000) == 1048576) && langIndex > 0) {
                langIndex--;
            } else if (((upKeyId & 8) == 8 || (upKeyId & 0x400000) == 4194304) && langIndex < 4) {
                langIndex++;
            }
            // Both bit pairs are tested, so a mask carrying one bit from each pair moves the index
            // twice. The early returns only skip the rest of the method.
            if (((upKeyId & 1) == 1 || (upKeyId & 0x40000) == 262144) && langIndex > 0) {
                langIndex--;
                return;
            }
            if (((upKeyId & 2) == 2 || (upKeyId & 0x1000000) == 16777216) && langIndex < 4) {
                langIndex++;
                return;
            }
        }
    }

    private void handleRaceKey(int upKeyId) {
        // While busy is set, every control mode ignores input.
        if (busy) {
            return;
        }
        switch (inGameState) {
        case 1:
            keyRepeatTimer = 0;
            if ((upKeyId & 0x80) == 128 || (upKeyId & 0x200) == 512) {
                requestRepaint();
                pauseRace();
                return;
            }
            raceKeysDown |= upKeyId;
            // Keys are accumulated in raceKeysDown, so a matching bit pressed at any time counts
            // once the 3900 to 4400 ms window is open.
            if (raceClock < 4400 && raceClock > 3900
                    && ((raceKeysDown & 1) == 1 || (raceKeysDown & 0x40000) == 262144)) {
                actors[0].nitroTimer = 6000;
                slowMotionTimer = 6000;
            }
            return;

        case 2:
            handleLoadingKey(upKeyId);
            return;

        case 3:
            if (elapsedTime < 400) {
                return;
            }
            if (actionState == 1) {
                if ((upKeyId & 1) == 1 || (upKeyId & 0x40000) == 262144) {
                    if (listTopLine > 0) {
                        listTopLine--;
                        if (listTopLine < 0) {
                            listTopLine = 0;
                        }
                    }
                } else if (((upKeyId & 2) == 2 || (upKeyId & 0x1000000) == 16777216)
                        && listTopLine + textViewHeight / textRowHeight < textRowCount) {
                    listTopLine++;
                }
                if ((upKeyId & 0x40) == 64 || (upKeyId & 0x200) == 512) {
                    resetMenu();
                }
                return;
            }
            if ((upKeyId & 0x40) == 64 || (upKeyId & 0x200) == 512) {
                pendingPauseAction = 1;
                return;
            }
            if (actionState == 7) {
                // In action state 7, only the 0x80 bit confirms; the other confirm bits are
                // ignored.
                if ((upKeyId & 0x80) == 128) {
                    pendingPauseAction = 2;
                }
                return;
            }
            if ((upKeyId & 0x80) == 128 || (upKeyId & 0x100) == 256 || (upKeyId & 0x200000) == 2097152
                    || (upKeyId & 0x200) == 512) {
                // Option 2 is the volume row and takes no confirm; it is changed only by the side
                // keys below.
                if (pauseMenuRow != 2) {
                    pendingPauseAction = 2;
                }
                return;
            }
            if ((upKeyId & 1) == 1 || (upKeyId & 0x40000) == 262144) {
                // Skip entries that are not available
                do {
                    pauseMenuRow--;
                    if (pauseMenuRow < 0) {
                        pauseMenuRow = 5;
                    }
                } while (!isPauseRowEnabled());
                return;
            }
            if ((upKeyId & 2) == 2 || (upKeyId & 0x1000000) == 16777216) {
                do {
                    pauseMenuRow++;
                    if (pauseMenuRow >= 6) {
                        pauseMenuRow = 0;
                    }
                } while (!isPauseRowEnabled());
                return;
            }
            if (pauseMenuRow == 2) {
                if ((upKeyId & 4) == 4 || (upKeyId & 0x100000) == 1048576) {
                    if (soundVolume > 0) {
                        soundVolume--;
                        setVolumeLevel(soundVolume);
                        applyVolumeToSounds(false);
                    }
                } else if ((upKeyId & 8) == 8 || (upKeyId & 0x400000) == 4194304) {
                    // Volume ranges from 0 to 2. The config is saved and the effect played on
                    // every left or right press, also at either end.
                    if (soundVolume < 2) {
                        soundVolume++;
                        soundOn = true;
                        setVolumeLevel(soundVolume);
                        applyVolumeToSounds(false);
                    }
                } else {
                    return;
                }
                saveConfig();
                playSoundPriority(639);
            }
            return;

        case 4:
        case 5:
        case 6:
            handleResultsKey(upKeyId);
            return;

        case 7:
            if (elapsedTime < 400) {
                return;
            }
            if ((upKeyId & 0x80) == 128 || (upKeyId & 0x200) == 512) {
                try {
                    requestRepaint();
                    pauseRace();
                    return;
                } catch (Exception ex) {
                    ex.printStackTrace();
                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 870, ex.toString());
                    return;
                } catch (Error ee) {
                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_cutscene_share_java.hpp", 870, ee.toString());
                    return;
                }
            }
            if ((upKeyId & 0x40) == 64 || (upKeyId & 0x100) == 256 || (upKeyId & 0x200000) == 2097152) {
                // Jumps to the last cutscene frame, index cutsceneLength - 1; a step of 0 then ends it.
                cutsceneFrame = (short) (cutsceneLength - 1);
                updateCutscene(0);
            }
            return;

        case 8:
            handleStoryKey(upKeyId);
            return;

        case 9:
            if (elapsedTime >= 400 && ((upKeyId & 0x80) == 128 || (upKeyId & 0x100) == 256
                    || (upKeyId & 0x200000) == 2097152 || (upKeyId & 0x200) == 512)) {
                inGameState = 1;
                // raceKeysDown is cleared on re-entering mode 1, so keys from an earlier pass cannot
                // trigger the timed window.
                raceKeysDown = 0;
            }
            return;

        default:
            return;
        }
    }

    private void updateFrontEnd(int dt) {
        menuClock += dt;
        if (loopState == 3) {
            if (recordStoreFull) {
                showChoicePopup(249);
                recordStoreFull = false;
            }
            if (activeMenu != null) {
                if (activeMenu.finishTime == 2) {
                    // heldKeys must equal exactly one bit, so combined keys leave previewPitch
                    // unchanged. It moves 5 per frame while held.
                    if (heldKeys == 0x20000) {
                        previewPitch += 5;
                    } else if (heldKeys == 0x80000) {
                        previewPitch -= 5;
                    } else if (heldKeys == 0x40000) {
                        previewPitch = 0;
                    }
                } else {
                    // previewYaw advances at half the frame time.
                    previewYaw += dt >> 1;
                }
            }
            updatePartPreview(dt);
            // The car swap waits until menuClock passes carSwapTime. Outside state 3, carSwapTime is
            // pushed 2000 ms ahead every frame.
            if (carSwapPending && carSwapIconShown && carSwapTime < menuClock) {
                previewCar.resetAppearance();
                previewCarModel = pendingCarModel;
                previewCar.setAppearanceColors(player.carCustomization[previewCarModel]);
                previewCar.setCarModel(previewCarModel, true, true);
                carSwapPending = false;
                carSwapIconShown = false;
                previewCarReady = true;
                System.gc();
            }
            // The easing fraction is the frame time over 300 ms; for example, a 30 ms frame gives
            // 0.1.
            float x = (float) dt / 300F;
            garageViewX += easeStep(garageViewX, garageViewTargetX, x);
            garageViewY += easeStep(garageViewY, garageViewTargetY, x);
            garageViewZ += easeStep(garageViewZ, garageViewTargetZ, x);
            garageViewPitch += easeStep(garageViewPitch, garageViewTargetPitch, x);
            garageViewYaw += easeStep(garageViewYaw, garageViewTargetYaw, x);
        } else {
            // The title screen moves on by itself after 10 s of elapsedTime, except in demo mode.
            // switchLoopState resets elapsedTime, so the count starts when the screen is entered.
            if (loopState == 1 && elapsedTime > 10000 && !isUnityDemo()) {
                releaseSprite(590);
                requestRepaint();
                loopState++;
                applyLocale();
                switchLoopState();
                return;
            }
            carSwapTime = menuClock + 2000;
        }
        // Action states 3 and above freeze list scrolling and menu auto-repeat.
        if (actionState >= 3) {
            return;
        }
        if (autoScrolling) {
            // autoScrollOffset is fixed point with 8 fractional bits, moving 4608 per second, which is 18
            // rows' units per second. A 50 ms frame subtracts 230.
            int delta = ((4608 * dt) / 1000);
            autoScrollOffset -= delta;
            // Each time a full row height has scrolled, autoScrollOffset restarts and the next row
            // begins. After the last row the fade ends.
            if (autoScrollOffset >> 8 <= -textRowHeight) {
                autoScrollOffset = 0;
                listTopLine++;
                if (listTopLine >= textRowCount) {
                    autoScrolling = false;
                    handleFrontEndKey(64);
                }
            }
            return;
        }
        // keyRepeatTimer times auto-repeat of held directions: every 100 ms in a list and every 400 ms
        // in menus.
        keyRepeatTimer = (short) (keyRepeatTimer + dt);
        if (actionState == 1) {
            if (keyRepeatTimer > 100) {
                keyRepeatTimer = 0;
                if ((moveDirection & 1) == 1 || (moveDirection & 0x40000) == 262144) {
                    if (listTopLine > 0) {
                        listTopLine--;
                        if (listTopLine < 0) {
                            listTopLine = 0;
                        }
                    }
                } else if ((moveDirection & 2) == 2 || (moveDirection & 0x1000000) == 16777216) {
                    if (listTopLine + textViewHeight / (textRowHeight * 1) < textRowCount) {
                        listTopLine++;
                    }
                }
            }
        } else {
            // In the root menu the side bits change the entry. In submenus the other pair changes
            // the entry, and the side bits move between menus.
            if (keyRepeatTimer > 400) {
                if (activeMenu != rootMenu) {
                    if ((moveDirection & 1) == 1 || (moveDirection & 0x40000) == 262144) {
                        selectPrevEntry();
                    } else if ((moveDirection & 2) == 2 || (moveDirection & 0x1000000) == 16777216) {
                        selectNextEntry();
                    } else if ((moveDirection & 4) == 4 || (moveDirection & 0x100000) == 1048576) {
                        navigatePrevious();
                    } else if ((moveDirection & 8) == 8 || (moveDirection & 0x400000) == 4194304) {
                        navigateNext();
                    }
                } else {
                    if ((moveDirection & 4) == 4 || (moveDirection & 0x100000) == 1048576) {
                        selectPrevEntry();
                    } else if ((moveDirection & 8) == 8 || (moveDirection & 0x400000) == 4194304) {
                        selectNextEntry();
                    }
                }
            }
        }
    }

    // Passes the current language on to the MIDlet when the title screen is left.
    private void applyLocale() {
        applyLanguage(language);
    }

    // Advances the title and garage loading sequence
    private void switchLoopState() {
        moveDirection = 0;
        heldKeys = 0;
        switch (loopState) {
            default:
                break;

            // There is no break here, so state 0 lays out the screen and then runs the whole of
            // state 1 in the same call.
            case 0: // '\0'
                layoutScreen();
                loopState++;

            case 1: // '\001'
                loadSprite(590, false);
                loadSound(642);
                playLooping(642);
                menuMusicStarted = true;
                paused = false;
                break;

            case 2: // '\002'
                requestRepaint();
                elapsedTime = 0;
                moveDirection = 0;
                heldKeys = 0;
                layoutScreen();
                if (pendingScoreSubmit) {
                    if (scoreSubmitEnabled && !onlineDisabled) {
                        String s = strings[301];

                        // The current action state is saved so the score-submit prompt, state 4, can
                        // return to it.
                        previousActionState = actionState;
                        actionState = 4;
                        dialogChoice = 0;
                        dialogText = s;
                        dialogLineCount = font.countWrappedLines(dialogText, 0, dialogText.length(), screenWidth - 40, dialogTop + 3, 1, 0);
                        dialogScrollLine = 0;
                        dialogVisibleLines = dialogPageLines;
                    } else {
                        pendingScoreSubmit = false;
                    }
                }
                // The garage renderer is created once and reused on later visits.
                if (previewCar == null) {
                    previewCar = new Vehicle(this, true);
                }
                garageMeshes = loadMeshes("garage.m3g", 1);
                previewCar.setAppearanceColors(player.carCustomization[previewCarModel]);
                previewCar.setCarModel(previewCarModel, true, true);
                carSwapPending = false;
                carSwapIconShown = false;
                previewCarReady = true;
                if (!menuMusicStarted) {
                    loadSound(642);
                    playLooping(642);
                    menuMusicStarted = true;
                    paused = false;
                }
                loadSprite(542, false);
                loadSprite(502, false);
                loadSprite(522, false);
                loadSprite(530, false);
                loadSprite(526, false);
                openMenu(rootMenu);
                // The main scene opens over the root menu only when both players are enabled.
                if (currentEvent.reverseDirection && player.reverseDirection) {
                    openMenu(careerMenu);
                }
                moveDirection = 0;
                keyRepeatTimer = 0;
                carSwapIconShown = false;
                loopState = 3;

                if (queuedIntro) {
                    queuedIntro = false;

                    // loopState was set to 3 just above, so this branch always runs here.
                    // confirmPending ensures message 34 is shown only once.
                    if (loopState >= 3) {
                        if (!confirmPending) {
                            confirmPending = true;
                            showChoicePopup(34);
                        }

                    } else {
                        queuedIntro = true;
                    }
                }

                break;
        }
        // This reset happens for every state and starts the timing used by updateFrontEnd's 10 s title
        // check.
        elapsedTime = 0;

    }

    /**
     * Switches the active menu and sets up that menu's starting selection before applyGarageOption()
     * runs. System.gc() is called first so that memory is reclaimed before the next screen is set
     * up.
     */
    private void openMenu(Vehicle v)
    {
        System.gc();
        activeMenu = v;
        firstVisibleRow = 0;

        if (activeMenu == ratingMenu) {
            activeMenu.scaleShift = (isPlatformOne() ? 0 : 5);
            firstVisibleRow = 1;
        }

        if (activeMenu == careerMenu) {
            // player.frameIndex is used as an index into storyProgress and secondArcFirstMission, so it must stay
            // within 0..3. Cheat 17 caps it at 3 for the same reason.
            stageIndex = player.frameIndex;
            missionIndex = player.storyProgress[stageIndex];
            // When secondArcFirstMission is negative for the stage, button 2 is flagged. The selection is
            // then moved off item 2 so it cannot rest on the flagged button.
            careerItems[2].dirtyFlag = secondArcFirstMission[stageIndex] < 0;

            if (careerMenu.scaleShift == 2 && careerItems[2].dirtyFlag) {
                careerMenu.scaleShift = 1;
            }
        } else {
            if (activeMenu == carModelMenu)
                activeMenu.scaleShift = previewCarModel;
            else if (activeMenu == colorMenu)
                activeMenu.selectChildByValue(previewCar.lapSplits[0]);
            else if (activeMenu == rearDecalMenu)
                activeMenu.selectChildByValue(previewCar.lapSplits[3]);
            else if (activeMenu == spoilerMenu)
                activeMenu.selectChildByValue(previewCar.lapSplits[1]);
            else if (activeMenu == frontDecalMenu)
                activeMenu.selectChildByValue(previewCar.lapSplits[2]);
        }

        applyGarageOption();
    }

    /**
     * Steps back one entry. On a menu whose current item has bit 0x2000, this moves soundVolume down
     * (floor 0). It also wraps stageIndex through 3..0, lowers missionIndex (floor 0) or cycles
     * activeMenu.finishTime through 12..9, depending on activeMenu.finishTime.
     */
    private void navigatePrevious()
    {
        if ((activeMenu.children[activeMenu.scaleShift].count & 0x2000) != 0)
        {
            if (soundVolume > 0)
            {
                soundVolume--;
                setVolumeLevel(soundVolume);
                applyVolumeToSounds(false);
            }

            // This runs whenever the cursor sits at 0, whether it just arrived there or was
            // already there. navigateNext enables the same id only when the cursor leaves 0.
            if (soundVolume == 0) {
                stopSound(642);
                releaseSound(642);
            }

            saveConfig();
        }

        if (activeMenu.finishTime == 4 || activeMenu.finishTime == 6)
        {
            stageIndex--;

            if (stageIndex < 0) {
                stageIndex = 3;
            }

            careerItems[2].dirtyFlag = secondArcFirstMission[stageIndex] < 0;

            if (careerMenu.scaleShift == 2 && careerItems[2].dirtyFlag) {
                careerMenu.scaleShift = 1;
            }

            missionIndex = player.storyProgress[stageIndex];

        } else if (activeMenu.finishTime == 3) {

            missionIndex--;

            if (missionIndex < 0) {
                missionIndex = 0;
            }

            // Re-runs the car action after every change, so the preview always matches the current
            // stage and frame.
            eventInfo.setupCupRace(currentEvent, stageIndex, missionIndex);
        }

        if (activeMenu.finishTime == 9 || activeMenu.finishTime == 10 || activeMenu.finishTime == 11 || activeMenu.finishTime == 12)
        {
            activeMenu.finishTime--;

            if (activeMenu.finishTime < 9) {
                activeMenu.finishTime = 12;
            }
        }
    }

    /**
     * Mirror of navigatePrevious. soundVolume is capped at 2, stageIndex wraps 3 to 0, and
     * activeMenu.finishTime wraps 12 to 9.
     */
    private void navigateNext()
    {
        if ((activeMenu.children[activeMenu.scaleShift].count & 0x2000) != 0)
        {
            int previousPos = soundVolume;

            if (soundVolume < 2)
            {
                soundVolume++;
                soundOn = true;
                setVolumeLevel(soundVolume);
                applyVolumeToSounds(false);
            }

            if (previousPos == 0 && soundVolume > 0) {
                playLooping(642);
            }

            saveConfig();
        }

        if (activeMenu.finishTime == 4 || activeMenu.finishTime == 6)
        {
            stageIndex++;

            if (stageIndex >= 4) {
                stageIndex = 0;
            }

            careerItems[2].dirtyFlag = secondArcFirstMission[stageIndex] < 0;

            if (careerMenu.scaleShift == 2 && careerItems[2].dirtyFlag) {
                careerMenu.scaleShift = 1;
            }

            missionIndex = player.storyProgress[stageIndex];

        } else if (activeMenu.finishTime == 3) {

            missionIndex++;

            // missionIndex stays within 0..storyMissionCounts[stageIndex]-1. A limit of 0 would leave it at
            // -1.
            int limit = storyMissionCounts[stageIndex];

            if (missionIndex >= limit) {
                missionIndex = limit - 1;
            }

            eventInfo.setupCupRace(currentEvent, stageIndex, missionIndex);
        }

        if (activeMenu.finishTime == 9 || activeMenu.finishTime == 10 || activeMenu.finishTime == 11 || activeMenu.finishTime == 12)
        {
            activeMenu.finishTime++;

            if (activeMenu.finishTime > 12) {
                activeMenu.finishTime = 9;
            }
        }
    }

    /**
     * Frees the player of a sound, so a muted volume holds no music in memory. navigateNext loads
     * it again through playLooping when the volume leaves 0.
     */
    private synchronized void releaseSound(int soundId)
    {
        soundManager.releaseSound(soundId);
    }

    /**
     * Spawns at most one cop car per call and retires those past their timers.
     * copCars[i].dirtyFlag set to true marks a free slot, and activeCopCount counts the
     * occupied ones. Nothing happens until the distance/time gate passes, the mode is 5, or
     * currentEvent.simpleObjects (open road) is set.
     */
    private void spawnEnemies(int delta)
    {
        // Slot 0 of actors is the player, so opponents occupy 1..stage.
        int carSlots = currentEvent.stage + 1;
        int activeNPCCars = currentEvent.animState;
        int spawnLimit = 0;

        if ((currentEvent.currentMaxSpeed >= 100 && raceClock >= 15000) || currentEvent.frameIndex == 5 || currentEvent.simpleObjects)
        {
            if (carSlots != 1)
            {
                if (carSlots > 1)
                {
                    // With opponents, the limit is the number of them whose variant exceeds 2000,
                    // but never more than animState.
                    for (int i = 1; i < carSlots; i++)
                    {
                        if (actors[i].variant > 2000 && spawnLimit < activeNPCCars)
                            spawnLimit++;
                    }
                }
                else
                    spawnLimit = 0;

            } else
                spawnLimit = activeNPCCars;

            if (currentEvent.simpleObjects)
                delta *= 3;

            copSpawnTimer += delta;

            if (spawnLimit > 0 && copSpawnTimer > 4000 && (actors[0].elapsedTime > 2000 || currentEvent.frameIndex == 5))
            {
                for (int i = 0; i < spawnLimit; i++)
                {
                    if (copCars[i].dirtyFlag)
                    {
                        copCars[i].dirtyFlag = false;
                        copCars[i].timer = 0;
                        copCars[i].lapsCompleted = actors[0].lapsCompleted;
                        activeCopCount++;
                        respawnCopCar(i, false);
                        // Only the first free slot is filled, so at most one enemy appears per
                        // call.
                        break;
                    }
                }
            }

            if (actors[0].elapsedTime > 2000)
            {
                for (int i = 0; i < activeNPCCars; i++)
                {
                    // Free slots and slots beyond animState are skipped. A slot is freed once both
                    // variant and sceneryModel exceed 4000.
                    if (!copCars[i].dirtyFlag && copCars[i].variant > 4000 && copCars[i].sceneryModel > 4000)
                    {
                        copCars[i].dirtyFlag = true;
                        activeCopCount--;
                    }
                }
            }
        }
    }

    /**
     * Cheat-code entry. The first key must equal cheatPrefixKeys[0]. Each later key is stored in
     * enteredCheatKeys and compared against all 21 rows of cheatCodes. A row matches when its stored
     * prefix is equal and the next entry is -1. Entry starts over after five keys match no row.
     */
    private void processCode(int key)
    {
        if (gameStarted && updatedSinceSetup)
        {
            if (codeIndex < 1)
            {
                // A wrong first key restarts entry at once.
                codeIndex = key == cheatPrefixKeys[codeIndex] ? codeIndex + 1 : 0;
            }
            else
            {
                int startIndex = codeIndex - 1;
                boolean success = false;
                int codeIndex2 = 0;

                enteredCheatKeys[startIndex] = key;
                codeIndex += 1;

                // match the keys entered so far against the cheat code table
                for(int i = 0; i < 21; i++)
                {
                    success = true;

                    for (int j = 0; j <= startIndex; j++)
                    {
                        if (cheatCodes[i][j] != enteredCheatKeys[j])
                        {
                            success = false;
                            break;
                        }
                    }

                    if (success && cheatCodes[i][startIndex + 1] == -1) {
                        codeIndex2 = i;
                        break;
                    }

                    success = false;
                }

                // On a match, the code's effect is applied, entry resets, and the key is consumed
                // instead of reaching the screen handlers.
                if (success)
                {
                    switch(codeIndex2)
                    {
                        case 0:
                            player.frameIndex = 3;
                            player.reverseDirection = true;
                            player.enabled = true;

                            for (int i = 0; i < 4; i++) {
                                player.storyProgress[i] = 99;
                                player.counters[i] = 99;
                            }
                            break;
                        case 1:
                            player.velX += 100000;
                            break;
                        case 3:
                            if ((flags & 0x2000) != 0 && inGameState == 1)
                                forceRaceFinish(1);
                            break;
                        case 4:
                            if ((flags & 0x2000) != 0 && inGameState == 1)
                                forceRaceFinish(-1);
                            break;
                        case 5:
                            // Cases 5, 7, 8, 9 and 18 toggle single bits of cheatFlags; -17 equals
                            // ~16.
                            cheatFlags ^= 1;
                            break;
                        case 6:
                            currentEvent.currentMaxSpeed = 100;
                            break;
                        case 7:
                            currentEvent.currentMaxSpeed = 0;
                            cheatFlags ^= 4;
                            break;
                        case 8:
                            cheatFlags ^= 8;
                            break;
                        case 9:
                            cheatFlags ^= 2;
                            break;
                        case 10:
                            if ((flags & 0x2000) != 0 && inGameState == 1)
                                if (actors[0].enabled)
                                {
                                    // Keeps headingAngle congruent modulo 0x1000000 while moving it
                                    // into 0x800000..0x17FFFFF. For example, 0x100000 becomes
                                    // 0x1100000, and 0x900000 stays 0x900000.
                                    actors[0].headingAngle = (actors[0].headingAngle - 0x800000) & 0xFFFFFF;
                                    actors[0].headingAngle += 0x800000;
                                    actors[0].enabled = false;
                                    cheatFlags |= 2;
                                }
                                else
                                    actors[0].enabled = true;
                            break;
                        case 11:
                            showFps = !showFps;
                            break;
                        case 12:
                            if ((flags & 0x2000) == 0 && (flags & 0x1000) != 0)
                            {
                                for (int i = 0; i < 15; i++)
                                    player.charData[i] = '\0';

                                player.storeProfile();
                                requestRepaint();
                                changeState(16384);
                            }
                            break;
                        case 13:
                            if ((flags & 0x2000) != 0 && inGameState == 1)
                                forceRaceFinish(2);
                            break;
                        case 14:
                            if ((flags & 0x2000) != 0 && inGameState == 1)
                                forceRaceFinish(3);
                            break;
                        case 15:
                            if ((flags & 0x2000) != 0 && inGameState == 1)
                                forceRaceFinish(4);
                            break;
                        case 16:
                            if ((flags & 0x2000) == 0 && (flags & 0x1000) != 0)
                            {
                                if (player.reverseDirection)
                                {
                                    int index = player.frameIndex;

                                    // storyProgress has four entries, so mode values of 4 or more use
                                    // the last one.
                                    if (index >= 4) {
                                        index = 3;
                                    }

                                    player.storyProgress[index]++;
                                }
                                else
                                    player.reverseDirection = true;
                            }
                            break;
                        case 17:
                            if ((flags & 0x2000) == 0 && (flags & 0x1000) != 0)
                            {
                                player.frameIndex++;

                                if (player.frameIndex >= 4) {
                                    player.frameIndex = 3;
                                }
                            }
                            break;
                        case 18:
                            if ((cheatFlags & 16) == 0)
                                cheatFlags |= 16;
                            else
                                cheatFlags &= -17;
                            break;
                        case 19:
                            noticePending = true;
                            saveConfig();
                            break;
                        case 20:
                            recordStoreFull = !recordStoreFull;
                            showRawErrors = false;
                            break;
                    }

                    codeIndex = 0;
                    return;

                } else if (startIndex >= 4)
                    codeIndex = 0;

            }

            if ((flags & 0x2000) != 0)
                handleRaceKey(key);
            else if ((flags & 0x1000) != 0)
                handleFrontEndKey(key);
            else if ((flags & 0x4000) != 0) {
                handleIntroKey(key);
            }
        }
    }

    /**
     * Per-frame race checks. These cover the rival/boss trigger, checkpoint and proximity events
     * while inGameState is 1, and the end conditions for each currentEvent.frameIndex.
     */
    private void checkRaceEnd()
    {
        int mode = currentEvent.frameIndex;

        if (currentEvent.visible)
        {
            if (actors[0].handling >= 175 || actors[1].handling >= 175)
            {
                if (lastInput == -1)
                {
                    // Actor 0 is tested last, so if both reach 175 in the same frame, lastInput
                    // records 0.
                    if (actors[1].handling >= 175)
                        lastInput = 1;

                    if (actors[0].handling >= 175) {
                        lastInput = 0;
                    }
                }

                if (actors[0].handling >= 175 && !prologueStoryTriggered)
                {
                    // If actor 1 reached the threshold first, currentEvent is marked crashed before
                    // state 8. The prologueStoryTriggered flag keeps this to once.
                    if (lastInput != 0)
                    {
                        currentEvent.crashed = true;
                        currentEvent.finished = false;
                        chooseStoryScript();
                    }

                    enterState(8);
                    prologueStoryTriggered = true;
                }
            }

            if (inGameState == 1)
            {
                int nextCheckpoint = actors[0].nextCheckpointIndex;

                if (nextCheckpoint < checkpointCount)
                {
                    int dx = checkpointPositions[nextCheckpoint * 3 + 0] - actors[0].posX;
                    int dz = checkpointPositions[nextCheckpoint * 3 + 1] - actors[0].posZ;

                    // Octagonal distance estimate: |dx|+|dz| minus half the smaller of the two.
                    // For dx=3000 and dz=4000 this gives 7000-1500=5500, which is inside 6400
                    // (true distance 5000).
                    int dist = Math.abs(dx) + Math.abs(dz);
                    dx = Math.abs(dx) < Math.abs(dz) ? dx : dz;

                    if (dist - (Math.abs(dx) >> 1) < 6400)
                    {
                        actors[0].nextCheckpointIndex++;
                        pendingTip = nextCheckpoint == 0 ? 1 : 2;
                        enterState(9);
                    }
                }

                if ((shownTipFlags & 8) == 0)
                {
                    // Each check runs only while its shownTipFlags bit is clear. A proximity below
                    // 6250 raises state 9 with that bit in pendingTip.
                    for (int i = 0; i < 3; i++)
                        if (!trafficCars[i].dirtyFlag && trafficCars[i].currentIndex < 6250)
                        {
                            pendingTip = 8;
                            enterState(9);
                        }
                }

                if ((shownTipFlags & 4) == 0)
                {
                    for (int i = 0; i < 3; i++)
                    {
                        if (!copCars[i].dirtyFlag && copCars[i].currentIndex < 6250)
                        {
                            pendingTip = 4;
                            enterState(9);
                        }
                    }
                }
            }
        }

        switch (mode)
        {
            case 0:
                if (inGameState == 1)
                {
                    int position = 1;

                    // Position starts at 1 and rises for every opponent with negative waypointsBehindPlayer,
                    // or with waypointsBehindPlayer of 0 and a higher tintColor than the player.
                    for (int i = 1; i < currentEvent.stage + 1; i++)
                    {
                        if (actors[i].waypointsBehindPlayer < 0 || (actors[i].waypointsBehindPlayer == 0 && actors[0].tintColor < actors[i].tintColor)) {
                            position++;
                        }
                    }

                    playerPosition = position;

                    if (actors[0].lapsCompleted >= currentEvent.kind) {
                        showResults();
                    }
                }
                break;
            case 1:
                if (inGameState == 1)
                {
                    if(actors[1].frameIndex != 4)
                    {
                        // raceClock includes 5000 of lead-in that is not counted against
                        // currentEvent.directionFilter.
                        if(raceClock - 5000 >= currentEvent.directionFilter || currentEvent.simpleObjects &&
                                (actors[0].lapsCompleted >= currentEvent.kind || actors[1].lapsCompleted >= currentEvent.kind ))
                        {
                            playerPosition = 2;
                            showResults();
                        }
                    }
                    else
                    {
                        playerPosition = 1;
                        showResults();
                    }
                }
                break;
            case 2:
                if (inGameState == 1)
                {
                    if(actors[0].frameIndex == 4)
                    {
                        playerPosition = 2;
                        showResults();
                    }

                    if(raceClock - 5000 >= currentEvent.directionFilter)
                    {
                        playerPosition = 1;
                        showResults();
                    }
                }
                break;
            case 3:
                if (inGameState == 1)
                {
                    if(actors[0].nextCheckpointIndex >= checkpointCount)
                    {
                        playerPosition = 1;
                        showResults();
                    }

                    if(raceClock - 5000 >= currentEvent.directionFilter)
                    {
                        playerPosition = 2;
                        showResults();
                    }
                }
                break;
            case 5:
                if (inGameState == 1)
                {
                    if(actors[0].frameIndex != 4)
                        break;
                }
                break;
            case 6:
                if(actors[1].frameIndex == 4)
                {
                    playerPosition = 1;
                    showResults();
                }

                if(inGameState == 1)
                {
                    boolean found = false;
                    int variant = nextRandom();
                    // Bits 16-17 of nextRandom() pick one of four waypoint sets. Actor 1 is given
                    // that set only when no bystander already follows it.
                    variant = (variant >> 16) & 3;

                    for(int i = 0; i < 3; i++)
                    {
                        if(variant == 1 && trafficCars[i].waypoints == alternateRoutePoints)
                        {
                            found = true;
                            break;
                        }

                        if(variant == 2 && trafficCars[i].waypoints == thirdRoutePoints)
                        {
                            found = true;
                            break;
                        }

                        if(variant == 3 && trafficCars[i].waypoints == fourthRoutePoints)
                        {
                            found = true;
                            break;
                        }

                        if(variant == 0 && trafficCars[i].waypoints == mainRoutePoints)
                        {
                            found = true;
                            break;
                        }
                    }

                    if(!found)
                    {
                        if(variant == 1)
                            actors[1].assignRoute(alternateRoutePoints, alternateRoutePointCount, alternateRouteSpacing);
                        else if(variant == 2)
                            actors[1].assignRoute(thirdRoutePoints, thirdRoutePointCount, thirdRouteSpacing);
                        else if(variant == 3)
                            actors[1].assignRoute(fourthRoutePoints, fourthRoutePointCount, fourthRouteSpacing);
                        else
                            actors[1].assignRoute(mainRoutePoints, mainRoutePointCount, mainRouteSpacing);
                    }
                }

                if(raceClock - 5000 >= currentEvent.directionFilter || actors[0].lapsCompleted >= currentEvent.kind)
                {
                    playerPosition = 2;
                    showResults();
                }

                break;
            case 7:
                if (actors[0].lapsCompleted >= currentEvent.kind)
                    showResults();

                break;
            case 16:
                if (inGameState == 1)
                {
                    if(actors[0].nextCheckpointIndex >= checkpointCount)
                    {
                        playerPosition = 1;
                        showResults();
                    }
                }

                break;
        }
    }

    /**
     * Records the result of the race. Per-mode bests are indexed by levelType / 2. newRecord is set
     * when a best improves. Rewards and unlocks are applied when currentEvent.finished, and then the
     * follow-up screen is chosen.
     */
    private void finishLevel()
    {
        currentEvent.crashed = true;

        elapsedTime = 0;
        resultsPage = 0;
        raceKeysDown = 0;
        actors[0].bodyModel = 0;
        actors[0].nitroTimer = 0;

        updateTimeText(raceClock - 5000);

        newRecord = false;

        switch (currentEvent.frameIndex)
        {
            case 6:
                currentEvent.reverseDirection = false;

                if(actors[0].lapsCompleted >= currentEvent.kind)
                    raceClock = 60004999;

                if (raceClock - 5000 < player.bestTimes[currentEvent.levelType / 2])
                {
                    player.bestTimes[currentEvent.levelType / 2] = raceClock - 5000;
                    newRecord = true;
                }

                break;
            case 5:
                currentEvent.reverseDirection = false;

                // Mode 5 keeps the highest value, while modes 6, 16 and 7 keep the lowest.
                if (raceClock - 5000 > player.screenCoords[currentEvent.levelType / 2])
                {
                    player.screenCoords[currentEvent.levelType / 2] = raceClock - 5000;
                    newRecord = true;
                }

                break;
            case 16:
                currentEvent.reverseDirection = false;

                if(raceClock - 5000 < player.lapSplits[currentEvent.levelType / 2])
                {
                    player.lapSplits[currentEvent.levelType / 2] = raceClock - 5000;
                    newRecord = true;
                }

                break;
            case 7:
                currentEvent.reverseDirection = false;

                if(currentEvent.queuedCount < player.bestLapTimes[currentEvent.levelType / 2][currentEvent.variant])
                {
                    player.bestLapTimes[currentEvent.levelType / 2][currentEvent.variant] = currentEvent.queuedCount;
                    newRecord = true;
                }
                break;
        }

        currentEvent.finished = false;
        currentEvent.persistent = false;

        // Mode 2 in inGameState 5 is moved to 4 with playerPosition 2, which keeps it out of the
        // block below.
        if(currentEvent.frameIndex == 2 && inGameState == 5)
        {
            inGameState = 4;
            playerPosition = 2;
        }

        if (inGameState == 5 || inGameState == 6)
        {
            playerPosition = currentEvent.stage + 1;

            if(inGameState == 5)
                currentEvent.persistent = true;
        }

        if ((currentEvent.reverseDirection || currentEvent.dirtyFlag) && inGameState != 5 && inGameState != 6)
        {
            if (playerPosition == 1)
                currentEvent.finished = true;
        }

        if(currentEvent.reverseDirection)
        {
            player.velZ = currentEvent.currentMaxSpeed;
        }

        if(currentEvent.finished)
        {
            if(currentEvent.handling == -2)
            {
                if(eventInfo.count == 3)
                    player.enabled = true;
            }
            else if(currentEvent.handling == -1)
            {
                player.velX += eventInfo.brakeTime;
                int track = eventInfo.count;

                // Unlock progress only rises. It becomes the next event after this one and is
                // never lowered.
                if(player.counters[track] <= currentEvent.variant)
                    player.counters[track] = currentEvent.variant + 1;

                int multiplier = 9;
                int points = championshipParTimes[currentEvent.levelType / 2][currentEvent.variant];
                int raceTime = raceClock - 5000;

                if(actors[0].timer != 0)
                {
                    // The multiplier falls from 9 as timer grows, with a floor of 1. For
                    // example, 44800 gives 9 - (int)4.5 = 5.
                    multiplier = 9 - (int)(9 * ((float)actors[0].timer / 89600.0F));

                    if(multiplier < 1) {
                        multiplier = 1;
                    }
                }

                // Division comes before multiplication. With 90000 allowed, a time of 62500 and
                // multiplier 5, the result is 27500/1000*5 = 135. A time over the allowance gives
                // a negative amount.
                points = (points - raceTime) / 1000 * multiplier;

                player.elapsedTime += points;
                player.storeProfile();

                if(isPlatformThree() || isPlatformOne())
                    pendingScoreSubmit = true;
                else
                    requestScoreSubmit(player.elapsedTime);
            }
            else
            {
                // Either value at 100 or above brings both back to 85. Rival events then clear
                // both.
                if(player.velZ >= 100 || currentEvent.currentMaxSpeed >= 100)
                {
                    player.velZ = 85;
                    currentEvent.currentMaxSpeed = 85;
                }

                if(currentEvent.visible)
                {
                    player.velZ = 0;
                    currentEvent.currentMaxSpeed = 0;
                }

                if(!currentEvent.dirtyFlag)
                    player.velX += eventInfo.brakeTime;
            }
        }

        if(!currentEvent.dirtyFlag)
            player.storeProfile();

        if(inGameState == 6)
        {
            elapsedTime = 0;
            resultsPage = 1;
        }

        if(currentEvent.timer == 2)
        {
            if(!currentEvent.finished)
                chooseStoryScript();
            else
                resultsPage = 1;

            // A status of -12 ends the sequence here. Any other status goes on to state 8.
            if(readNextCounted() != -12)
                enterState(8);
            else
            {
                nextSequenceValue();
                resultsPage = 0;
            }
        }
    }

    /**
     * Result-screen keys, ignored until elapsedTime reaches 400. Bit 0x200 leaves at once. resultsPage 0
     * accepts 0x80, 0x100 or 0x200000 to advance. Later pages return to the scene, and bit 0x40
     * restarts the race with loadingStep 5.
     */
    private void handleResultsKey(int key)
    {
        if(elapsedTime >= 400)
        {
            if ((key & 0x200) == 512) {
                requestRepaint();
                pauseRace();
                return;
            }

            if(resultsPage != 0)
            {
                if(resultsPage == 1 && (currentEvent.reverseDirection || currentEvent.dirtyFlag))
                {
                    if ((key & 0x80) == 128 || (key & 256) == 256 || (key & 0x200000) == 2097152)
                    {
                        elapsedTime = 0;
                        resultsPage = 0;

                        if(currentEvent.timer != 2) {
                            resetToScene(4097);
                            scriptCursor = 0;
                        }
                    }
                } else
                {
                    if ((key & 0x80) == 128 && currentEvent.finished)
                    {
                        resetToScene(4097);
                        scriptCursor = 0;

                        if(player.storyProgress[eventInfo.count] <= currentEvent.handling)
                            player.storyProgress[eventInfo.count] = currentEvent.handling + 1;
                    }
                    else if((key & 0x80) == 128 || (key & 256) == 256 || (key & 0x200000) == 2097152)
                        resetToScene(4097);
                    else if((key & 0x40) == 64)
                    {
                        resetState();

                        enterState(2);
                        loadingStep = 5;
                    }
                }
            }
            else if((key & 0x80) == 128 || (key & 256) == 256 || (key & 0x200000) == 2097152) {
                if (currentEvent.timer != 2) {
                    // Resetting elapsedTime makes the next phase wait another 400 before it
                    // accepts keys.
                    elapsedTime = 0;
                    resultsPage++;
                    return;
                }

                enterState(8);
            }
        }
    }


    private void handleStoryKey(int input) {
        // All input is ignored until elapsedTime reaches 400.
        if (this.elapsedTime < 400) {
            return;
        }
        // Bit 512 overrides every other key and phase.
        if ((input & 0x200) == 512) {
            requestRepaint();
            pauseRace();
            return;
        }

        // With scriptKind 3 and no command left, 128 changes state and 64 restarts at state 2 with a
        // loadingStep of 5.
        if (this.scriptKind == 3 && (readNextCounted() == -6)) {
            if ((input & 128) == 128) {
                requestRepaint();
                changeState(4097);
                return;
            } else if ((input & 64) == 64) {
                resetState();
                enterState(2);
                this.loadingStep = 5;
                return;
            }
        }
        // Confirm first pages the list in storyMode 1, 2, 5 and 7: 3 rows, or 5 in storyMode 5. A page is
        // taken only if the rows beyond it reach past the current view. With 10 items at offset 6
        // it moves to 9; with 5 items at offset 2 it does not. A press that moved the list is
        // consumed, so confirm reaches the command handling only on the last page.
        if ((input & 128) == 128 || (input & 256) == 256 || (input & 2097152) == 2097152) {
            if (this.storyMode == 1 || this.storyMode == 2 || this.storyMode == 5 || this.storyMode == 7) {
                int k;
                int prevOffset = this.scrollOffset;
                if (this.storyMode != 5) {
                    if (prevOffset + 3 < this.wrappedLineCount) {
                        for (k = 0; k < 3; k++) {
                            if (this.scrollOffset < this.wrappedLineCount) {
                                this.scrollOffset++;
                            }
                        }
                        if (prevOffset != this.scrollOffset) {
                            return;
                        }
                    }
                } else {
                    if (prevOffset + 3 + 2 < this.wrappedLineCount) {
                        for (k = 0; k < 5; k++) {
                            if (this.scrollOffset < this.wrappedLineCount) {
                                this.scrollOffset++;
                            }
                        }
                        if (prevOffset != this.scrollOffset) {
                            return;
                        }
                    }
                }
            }
            if (this.storyMode == 6) {
                finishStory();
                return;
            }
            // pull frames until one is handled; -6 means nothing is left
            while (true) {
                this.storyCommand = nextSequenceValue();
                if (runStoryCommand(this.storyCommand)) {
                    // A handled command falls through to the scrolling checks below with the same
                    // input.
                    break;
                }
                if (this.storyCommand == -6) {
                    return;
                }
            }
        }
        // Phase 7 pages on confirm but has no single-line scrolling.
        if (this.storyMode == 1 || this.storyMode == 2 || this.storyMode == 5) {

            if ((input & 1) == 1 || (input & 262144) == 262144) {
                if (this.scrollOffset > 0) {
                    this.scrollOffset--;
                }
            }
            if (this.storyMode != 5) {
                if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                    if (this.wrappedLineCount > 3) {
                        // Scrolling down stops once the last item is visible. With 8 items and 3
                        // rows, scrollOffset tops out at 5; storyMode 5 uses 5 rows.
                        if (this.scrollOffset + 3 < this.wrappedLineCount) {
                            this.scrollOffset++;
                            return;
                        }
                    }
                }
            } else {
                if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                    if (this.wrappedLineCount > 3) {
                        if (this.scrollOffset + 3 + 2 < this.wrappedLineCount) {
                            this.scrollOffset++;
                            return;
                        }
                    }
                }
            }
        }
    }

    private void handleNameEntryKey(int input) {
        int i;
        String upperName = "";
        switch (this.inputMode) {
            case 1:
                if ((input & 64) != 64) {
                    if ((input & 128) == 128) {
                        this.nameStartTime = this.elapsedTime;
                        this.inputMode = 4;
                        this.nameStartTime = this.elapsedTime;
                        // Spaces in the first name become NUL characters, so the string stays 10
                        // characters long. nameBuffer and pinBuffer must hold at least 10
                        // characters.
                        char[] nameChars = new char[10];
                        for (int k = 0; k < 10; k++) {
                            nameChars[k] = 0;
                            if (this.nameBuffer[k] != ' ') {
                                nameChars[k] = this.nameBuffer[k];
                            }
                        }
                        String buf = new String(upperName);
                        for (int k = 0; k < 10; k++) {
                            if (this.pinBuffer[k] != ' ') {
                                buf = new StringBuffer().append(buf).append(this.pinBuffer[k]).toString();
                            }
                        }
                        String pinText = new String(this.pinBuffer);
                        this.onlineDisabled = false;
                        String nameText = new String(nameChars);
                        // Only platforms two and three receive the second name.
                        if (isPlatformTwo() || isPlatformThree()) {
                            requestRegistration(nameText, pinText);
                        } else {
                            requestRegistration(nameText, null);
                        }
                        return;
                    }
                    // On platforms two and three, up and down toggle nameFieldActive and never reach
                    // handleTextEntryKey.
                    if ((isPlatformTwo() || isPlatformThree()) && ((input & 2) == 2 || (input & 1) == 1)) {
                        this.nameFieldActive = !this.nameFieldActive;
                        return;
                    }
                    handleTextEntryKey(input);
                    return;
                } else {
                    this.inputMode = 7;
                    return;
                }
            case 2:
                if ((input & 128) == 128 || (input & 256) == 256 || (input & 2097152) == 2097152) {
                    int prevOffset = this.scrollOffset;
                    // Pages by 7 rows. Confirm on the last page falls through to advanceIntroStage(), and the
                    // same input is still checked for up and down.
                    if (prevOffset + 7 < this.wrappedLineCount) {
                        for (i = 0; i < 7; i++) {
                            if (this.scrollOffset < this.wrappedLineCount) {
                                this.scrollOffset++;
                            }
                        }
                        if (prevOffset != this.scrollOffset) {
                            return;
                        }
                    }
                    advanceIntroStage();
                }
                if ((input & 1) == 1 || (input & 262144) == 262144) {
                    if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                }
                if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                    if (this.wrappedLineCount > 7) {
                        if (this.scrollOffset + 7 < this.wrappedLineCount) {
                            this.scrollOffset++;
                            return;
                        }
                    }
                }
                return;
            case 3:
                if ((input & 64) == 64 || (input & 256) == 256 || (input & 2097152) == 2097152) {
                    this.inputMode = 1;
                    return;
                }
                return;
            case 5:
                if ((input & 128) == 128) {
                    prepareMenuTree();
                    this.stage++;
                    return;
                }
                return;
            case 6:
                if ((input & 1) == 1 || (input & 262144) == 262144) {
                    if (this.registrationChoice > 0) {
                        this.registrationChoice--;
                    }
                    return;
                } else if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                    // registrationChoice is a choice index kept between 0 and maxChoiceIndex.
                    if (this.registrationChoice < this.maxChoiceIndex) {
                        this.registrationChoice++;
                    }
                    return;
                } else {
                    if ((input & 256) != 256 && (input & 2097152) != 2097152 && (input & 128) != 128) {
                        return;
                    }
                    // Confirm on choice 0 reaches advanceIntroStage(); choice 1 pauses and rebuilds the menu
                    // tree first. Other choices do nothing.
                    if (this.registrationChoice == 0) {
                        break;
                    }
                    if (this.registrationChoice == 1) {
                        prepareMenuTree();
                        buildMenuTree();
                        break;
                    }
                    return;
                }
            case 7:
                if ((input & 1) == 1 || (input & 262144) == 262144) {
                    if (this.registrationChoice > 0) {
                        this.registrationChoice--;
                    }
                    return;
                } else if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                    if (this.registrationChoice < this.maxChoiceIndex) {
                        this.registrationChoice++;
                    }
                    return;
                } else {
                    if ((input & 256) != 256 && (input & 2097152) != 2097152 && (input & 128) != 128) {
                        return;
                    }
                    // Here choice 0 returns to name entry (mode 1), and choice 1 pauses and then
                    // ticks.
                    if (this.registrationChoice == 0) {
                        this.inputMode = 1;
                        return;
                    }
                    if (this.registrationChoice == 1) {
                        prepareMenuTree();
                        break;
                    }
                    return;
                }
            default:
                return;
        }
        // Reached only from cases that break out of the switch; every other path returns first.
        advanceIntroStage();
    }

    private void handleFrontEndKey(int input) {
        // Before 400 units have elapsed, every call resets the timer to 0. Any input during the
        // wait therefore restarts it, and held keys and movement are cleared.
        if (this.elapsedTime >= 400) {
            this.heldKeys = input;
            // Resuming from pause does not consume the input; the same keys are processed below.
            if (this.paused) {
                setVolumeLevel(this.soundVolume);
                applyVolumeToSounds(false);
                playLooping(642);
                this.paused = false;
            }
            // Any input at loopState 1 advances it to 2. The demo build sets up currentEvent and
            // changes state directly instead of calling switchLoopState.
            if (this.loopState == 1) {
                releaseSprite(590);
                requestRepaint();
                this.loopState++;
                applyLocale();
                if (isUnityDemo()) {
                    int i = this.player.frameIndex * 2;
                    this.currentEvent.timer = 2;
                    this.currentEvent.setupLevelObjects(i, -1);
                    this.currentEvent.frameIndex = 0;
                    this.currentEvent.kind = 3;
                    this.currentEvent.stage = 2;
                    this.currentEvent.dirtyFlag = true;
                    this.currentEvent.reverseDirection = false;
                    this.eventInfo.finishTime = 2;
                    this.eventInfo.brakeTime = 0;
                    requestRepaint();
                    changeState(8192);
                } else {
                    switchLoopState();
                }
            } else if (this.loopState == 3 && (this.activeMenu.finishTime != 24 || (input & 64) == 64)
                    && (this.activeMenu.finishTime != 20 && this.activeMenu.finishTime != 24 && this.activeMenu.finishTime != 22 && this.activeMenu.finishTime != 25 || !isRequestPending())
                    && (this.activeMenu.finishTime != 20 || (input & 64) == 64)) {
                int i;
                int j;
                boolean recordFound = false;
                // Menus 9 to 12 need some recorded data to open. An entry counts when a
                // bestLapTimes, lapSplits or bestTimes value differs from 59999999, or a
                // screenCoords value is non-zero. The scan stops after the row where one is found.
                if ((input & 128) == 128 && this.actionState != 4) {
                    if (this.activeMenu.finishTime == 9 || this.activeMenu.finishTime == 10 || this.activeMenu.finishTime == 11 || this.activeMenu.finishTime == 12) {
                        for (i = 0; i < 4; i++) {
                            if (recordFound) {
                                break;
                            }
                            for (j = 0; j < 4; j++) {
                                if (this.player.bestLapTimes[i][j] != 59999999) {
                                    recordFound = true;
                                }
                            }
                            if (this.player.lapSplits[i] != 59999999 || this.player.screenCoords[i] != 0 || this.player.bestTimes[i] != 59999999) {
                                recordFound = true;
                            }
                        }
                        if (!recordFound) {
                            return;
                        }
                        // The menu number minus 9 is a stage index; stages below the player's
                        // mode, or any stage while the player is active, show text 49 instead.
                        if (this.activeMenu.finishTime - 9 < this.player.frameIndex || this.player.enabled) {
                            showTextPopup(49);
                            return;
                        }
                    }
                    if (this.activeMenu.finishTime == 20) {
                        return;
                    }
                    // Menu 21 activates three entries in a row and menu 22 activates two.
                    if (this.activeMenu.finishTime == 21) {
                        for (i = 0; i < 3; i++) {
                            activateEntry();
                        }
                        return;
                    }
                    if (this.activeMenu.finishTime == 22) {
                        for (i = 0; i < 2; i++) {
                            activateEntry();
                        }
                        return;
                    }
                }
                if (this.activeMenu.finishTime == 25) {
                    if ((input & 1) == 1 || (input & 262144) == 262144) {
                        if (this.scrollOffset > 0) {
                            this.scrollOffset--;
                        }
                    }
                    if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                        if (this.wrappedLineCount > 7 && this.scrollOffset + 7 < this.wrappedLineCount) {
                            this.scrollOffset++;
                        }
                    }
                }
                // Any action key closes this dialog. A confirm-type key (128, 256 or 2097152) with
                // dialogChoice 1 chains onward; every other close calls checkMenuExit. The same input
                // still adjusts dialogChoice and scroll afterwards.
                if (this.actionState == 4) {
                    if (!((input & 128) != 128 && (input & 64) != 64 && (input & 256) != 256 && (input & 2097152) != 2097152 && (input & 512) != 512)) {
                        this.actionState = this.previousActionState;
                        if ((input & 128) != 128 && (input & 256) != 256 && (input & 2097152) != 2097152 || this.dialogChoice != 1) {
                            this.actionState = 0;
                            checkMenuExit();
                        } else {
                            this.actionState = 0;
                            applyConfirmedEntry();
                        }
                    }
                    if ((input & 4) == 4 || (input & 1048576) == 1048576) {
                        // dialogChoice stays in 0..1: left raises it (yes), right lowers it (no).
                        if (this.dialogChoice < 1) {
                            this.dialogChoice++;
                        }
                    }
                    if ((input & 8) == 8 || (input & 4194304) == 4194304) {
                        if (this.dialogChoice > 0) {
                            this.dialogChoice--;
                        }
                    }
                    if ((input & 1) == 1 || (input & 262144) == 262144) {
                        if (this.dialogScrollLine > 0) {
                            this.dialogScrollLine--;
                        }
                    }
                    if ((input & 2) != 2 && (input & 16777216) != 16777216) {
                        return;
                    }
                    if (this.dialogLineCount <= this.dialogPageLines) {
                        return;
                    }
                    // dialogPageLines acts as the visible line count. With dialogLineCount 10 and
                    // dialogPageLines 4, dialogScrollLine stops at 5.
                    if (this.dialogScrollLine + this.dialogPageLines >= this.dialogLineCount - 1) {
                        return;
                    }
                    this.dialogScrollLine++;
                    return;
                } else if (this.actionState == 5) {
                    if ((input & 128) == 128 || (input & 64) == 64 || (input & 256) == 256 || (input & 2097152) == 2097152 || (input & 512) == 512) {
                        // Pages forward by up to dialogPageLines lines, stopping at dialogLineCount -
                        // dialogPageLines - 1, then leaves the dialog.
                        for (i = 0; i < this.dialogPageLines; i++) {
                            if (this.dialogScrollLine >= (this.dialogLineCount - this.dialogPageLines) - 1) {
                                break;
                            }
                            this.dialogScrollLine++;
                        }
                        this.actionState = this.previousActionState;
                        this.actionState = 0;
                        if (this.confirmPending) {
                            this.confirmPending = false;
                        }
                    }
                    if ((input & 1) == 1 || (input & 262144) == 262144) {
                        if (this.dialogScrollLine > 0) {
                            this.dialogScrollLine--;
                        }
                    }
                    if ((input & 2) != 2 && (input & 16777216) != 16777216) {
                        return;
                    }
                    if (this.dialogLineCount <= this.dialogPageLines) {
                        return;
                    }
                    // As in paging, a single-line scroll stops at dialogLineCount - dialogPageLines - 1.
                    if (this.dialogScrollLine + this.dialogPageLines >= this.dialogLineCount - 1) {
                        return;
                    }
                    this.dialogScrollLine++;
                    return;
                } else if (this.actionState == 1) {
                    // moveDirection is held while up or down stays pressed and falls to 0
                    // otherwise. Changes are ignored while fading out.
                    if (!this.autoScrolling) {
                        if ((input & 1) == 1 || (input & 262144) == 262144) {
                            this.moveDirection = 1;
                        } else if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                            this.moveDirection = 2;
                        } else {
                            this.moveDirection = 0;
                            this.keyRepeatTimer = (short) 0;
                        }
                    }
                    if ((input & 64) == 64 || (input & 512) == 512) {
                        resetMenu();
                        this.flags = 4096;
                        return;
                    }
                    return;
                } else {
                    // Inside submenus, left and right move between sibling menus while up and down
                    // pick entries. On the root menu, left and right pick entries and report
                    // directions 1 and 2. When both axes are pressed, the later one sets
                    // moveDirection.
                    if (this.activeMenu != this.rootMenu) {
                        if ((input & 4) == 4 || (input & 1048576) == 1048576) {
                            navigatePrevious();
                            this.moveDirection = (byte) 4;
                            this.keyRepeatTimer = (short) 0;
                        } else if ((input & 8) == 8 || (input & 4194304) == 4194304) {
                            navigateNext();
                            this.moveDirection = (byte) 8;
                            this.keyRepeatTimer = (short) 0;
                        }
                        if ((input & 1) == 1 || (input & 262144) == 262144) {
                            selectPrevEntry();
                            this.moveDirection = (byte) 1;
                            this.keyRepeatTimer = (short) 0;
                        }
                        if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                            selectNextEntry();
                            this.moveDirection = (byte) 2;
                            this.keyRepeatTimer = (short) 0;
                        }
                    } else if ((input & 4) == 4 || (input & 1048576) == 1048576) {
                        selectPrevEntry();
                        this.moveDirection = (byte) 1;
                        this.keyRepeatTimer = (short) 0;
                    } else if ((input & 8) == 8 || (input & 4194304) == 4194304) {
                        selectNextEntry();
                        this.moveDirection = (byte) 2;
                        this.keyRepeatTimer = (short) 0;
                    }
                    // Confirm and back are tested independently, so one input can apply the
                    // entry's flags and then activate an entry.
                    if ((input & 128) == 128 || (input & 256) == 256 || (input & 2097152) == 2097152) {
                        applySelectedEntryFlags();
                    }
                    if ((input & 64) == 64 || (input & 512) == 512) {
                        activateEntry();
                        return;
                    }
                    return;
                }
            }
        } else {
            this.moveDirection = 0;
            this.heldKeys = 0;
            this.elapsedTime = 0;
        }
    }

    private void applySelectedEntryFlags() {
        Vehicle unit = this.activeMenu.children[this.activeMenu.scaleShift];
        int flagsVal = unit.count;
        int deltaX;
        if ((flagsVal & 1) != 0) {
            showTextPopup(31);
        }
        if ((flagsVal & 2) != 0) {
            activateEntry();
        }
        // Bit 67108864 takes priority over 536870912, 268435456 and 1073741824. Only one of these
        // four paths runs, tested in that order.
        if ((flagsVal & 67108864) != 67108864) {
            if ((flagsVal & 536870912) == 536870912) {
                requestServerMessage();
            } else if ((flagsVal & 268435456) != 268435456) {
                if ((flagsVal & 1073741824) == 1073741824) {
                    requestPlayerStats();
                }
            } else {
                // Returning here also skips every later flag bit, so nothing else on this entry
                // takes effect.
                if (this.activeMenu.finishTime == 20 && this.playerHighScoreRank == 0) {
                    return;
                }
                if (unit.currentIndex == 0 && !requestHighScores(false)) {
                    openMenu(this.activeMenu.parentMenu);
                    applyGarageOption();
                    return;
                }
            }
        } else {
            requestRating(unit.currentIndex);
        }
        if ((flagsVal & 32768) != 0) {
            showTextPopup(24);
        }
        if ((flagsVal & 16384) != 0) {
            showTextPopup(396);
        }
        if ((flagsVal & 16) != 0) {
            if (this.player.currentIndex != unit.currentIndex) {
                if (!isSelectedEntryLocked()) {
                    showTextPopup(382);
                }
            } else {
                showChoicePopup(341);
            }
        }
        // Bits 0x1f00000 pick one column via flagToIndex. The unit's index is compared with the
        // player's carCustomization entry for that column. On a mismatch with a positive index, velX must
        // reach the partPrices cost or 236 is queued. A non-positive index gives 339, and a
        // match gives 340.
        if ((flagsVal & 0x1f00000) != 0) {
            deltaX = flagToIndex(flagsVal);
            int limit = unit.currentIndex;
            int playerIndex = this.player.currentIndex;
            int boneVal = this.player.carCustomization[playerIndex][deltaX];
            int minFuel = this.partPrices[this.previewCarModel][deltaX];
            if (limit != boneVal) {
                if (limit > 0) {
                    if (this.player.velX >= minFuel) {
                        showTextPopup(338);
                    } else {
                        showChoicePopup(236);
                    }
                } else {
                    showTextPopup(339);
                }
            } else {
                showChoicePopup(340);
            }
            // Clearing flagsVal here means none of the later bit checks (2048, 131072, the currentEvent
            // branches, 8 and 4) can fire for this unit.
            flagsVal = 0;
        }
        if ((flagsVal & 2048) != 0) {
            requestRepaint();
            loadMenuItems(getTextFileName(unit.currentIndex), false);
        }
        if ((flagsVal & 131072) != 0) {
            showTextPopup(393);
        }
        // currentEvent is hidden before every branch below. Only the 0x200 branch with a disabled
        // player makes it visible again.
        this.currentEvent.visible = false;
        if ((flagsVal & 0x100) != 0) {
            int i = this.player.frameIndex * 2;
            this.currentEvent.timer = 2;
            this.currentEvent.handling = -3;
            this.currentEvent.setupLevelObjects(i, -1);
            this.currentEvent.frameIndex = 0;
            if (this.currentEvent.frameIndex == 0) {
                this.currentEvent.kind = 3;
                this.currentEvent.stage = 2;
                this.currentEvent.handling = -3;
                this.currentEvent.dirtyFlag = true;
                this.currentEvent.reverseDirection = false;
                // Only player modes 0 to 3 choose an effect; any other mode leaves
                // eventInfo.finishTime unchanged.
                switch (this.player.frameIndex) {
                    case 0:
                        this.eventInfo.finishTime = 2;
                        break;
                    case 1:
                        this.eventInfo.finishTime = 11;
                        break;
                    case 2:
                        this.eventInfo.finishTime = 8;
                        break;
                    case 3:
                        this.eventInfo.finishTime = 12;
                        break;
                }
                this.eventInfo.brakeTime = 0;
            } else if (this.currentEvent.frameIndex != 1) {
                if (this.currentEvent.frameIndex != 2) {
                    if (this.currentEvent.frameIndex == 3) {
                        this.currentEvent.directionFilter = 40000;
                        this.currentEvent.kind = 1;
                        this.currentEvent.stage = 0;
                        this.currentEvent.animState = 0;
                        this.currentEvent.reverseDirection = false;
                        this.currentEvent.specialModel = 725;
                    }
                } else {
                    this.currentEvent.directionFilter = 180000;
                    this.currentEvent.kind = 0;
                    this.currentEvent.stage = 1;
                    this.currentEvent.animState = 0;
                    this.currentEvent.reverseDirection = false;
                }
            } else {
                this.currentEvent.directionFilter = 180000;
                this.currentEvent.kind = 0;
                this.currentEvent.stage = 1;
                this.currentEvent.animState = 0;
                this.currentEvent.reverseDirection = false;
            }
        } else if ((flagsVal & 0x400) != 0) {
            this.currentEvent.timer = 1;
            this.currentEvent.kind = 0;
            this.currentEvent.stage = 0;
            this.currentEvent.animState = 0;
            this.currentEvent.reverseDirection = false;
            deltaX = unit.currentIndex;
            int i = this.stageIndex * 2;
            // Returning here skips the bit 8 and bit 4 handling at the end. Indices not listed
            // below leave currentEvent with timer 1 and the reset values set just above.
            if (this.stageIndex >= this.player.frameIndex && !this.player.enabled) {
                return;
            }
            if (deltaX != 3) {
                if (deltaX != 5) {
                    if (deltaX == 12) {
                        this.currentEvent.setupLevelObjects(i, 0);
                        this.currentEvent.frameIndex = 7;
                        this.currentEvent.kind = 3;
                        this.currentEvent.queuedCount = this.player.bestLapTimes[this.stageIndex][0];
                        this.currentLapTime = 0;
                    } else if (deltaX == 13) {
                        this.currentEvent.setupLevelObjects(i, 1);
                        this.currentEvent.frameIndex = 7;
                        this.currentEvent.kind = 3;
                        this.currentEvent.queuedCount = this.player.bestLapTimes[this.stageIndex][1];
                        this.currentLapTime = 0;
                    } else if (deltaX == 14) {
                        this.currentEvent.setupLevelObjects(i, 2);
                        this.currentEvent.frameIndex = 7;
                        this.currentEvent.kind = 3;
                        this.currentEvent.queuedCount = this.player.bestLapTimes[this.stageIndex][2];
                        this.currentLapTime = 0;
                    } else if (deltaX == 15) {
                        this.currentEvent.setupLevelObjects(i, 3);
                        this.currentEvent.frameIndex = 7;
                        this.currentEvent.kind = 3;
                        this.currentEvent.queuedCount = this.player.bestLapTimes[this.stageIndex][3];
                        this.currentLapTime = 0;
                    } else if (deltaX == 7) {
                        this.currentEvent.setupLevelObjects(i, 2);
                        this.currentEvent.frameIndex = 7;
                        this.currentEvent.kind = 3;
                        this.currentEvent.queuedCount = this.player.bestLapTimes[this.stageIndex][2];
                        this.currentLapTime = 0;
                    } else if (deltaX == 6) {
                        this.currentEvent.reverseDirection = false;
                        this.eventInfo.setupFreeRace(this.currentEvent, this.stageIndex);
                        this.currentEvent.frameIndex = 6;
                        this.currentEvent.stage = 1;
                        this.currentEvent.directionFilter = 180000;
                        this.currentEvent.kind = 2;
                        this.currentEvent.animState = 0;
                    }
                } else {
                    this.currentEvent.setupLevelObjects(i, 10);
                    this.currentEvent.frameIndex = 5;
                    this.currentEvent.animState = 3;
                }
            } else {
                this.currentEvent.setupLevelObjects(i, 11);
                this.currentEvent.directionFilter = 240000;
                this.currentEvent.frameIndex = 16;
            }
        } else if ((flagsVal & 0x40) != 0) {
            deltaX = this.stageIndex;
            if (this.stageIndex > this.player.frameIndex) {
                return;
            }
            if (unit.currentIndex >= 0) {
                this.eventInfo.setupChapterRace(this.currentEvent, this.stageIndex, unit.currentIndex);
            } else if (this.player.counters[deltaX] < 4) {
                // flagsVal is replaced, not masked, so any other bits of this entry are dropped. 8
                // leads to the state change below; 4 leads to the submenu instead.
                flagsVal = 8;
                this.eventInfo.setupChapterRace(this.currentEvent, this.stageIndex, this.player.counters[deltaX]);
            } else {
                flagsVal = 4;
            }
            this.currentEvent.timer = 2;
        } else if ((flagsVal & 0x20) != 0) {
            deltaX = this.stageIndex;
            if (this.stageIndex > this.player.frameIndex) {
                return;
            }
            // The limit is normally storyMissionCounts, but index 1 uses secondArcFirstMission when that is
            // positive.
            int limit = this.storyMissionCounts[this.stageIndex];
            if (this.secondArcFirstMission[deltaX] > 0) {
                if (unit.currentIndex == 1) {
                    limit = this.secondArcFirstMission[deltaX];
                }
            }
            if (unit.currentIndex != 0) {
                if ((this.cheatFlags & 16) == 0) {
                    int pathCount = this.player.storyProgress[deltaX];
                    // Index 2 needs pathCount to have reached secondArcFirstMission, otherwise nothing
                    // happens (flagsVal 0). Once pathCount reaches the limit, index 1 uses action
                    // 0 and other indices use secondArcFirstMission.
                    if (unit.currentIndex != 2 || pathCount >= this.secondArcFirstMission[deltaX]) {
                        if (pathCount >= limit) {
                            if (unit.currentIndex != 1) {
                                this.eventInfo.setupCupRace(this.currentEvent, this.stageIndex, this.secondArcFirstMission[this.stageIndex]);
                            } else {
                                this.eventInfo.setupCupRace(this.currentEvent, this.stageIndex, 0);
                            }
                        } else {
                            this.eventInfo.setupCupRace(this.currentEvent, this.stageIndex, pathCount);
                        }
                        flagsVal = 8;
                    } else {
                        flagsVal = 0;
                    }
                } else {
                    // Bit 16 of cheatFlags routes every non-zero index to the submenu instead of
                    // configuring currentEvent.
                    flagsVal = 4;
                }
            } else {
                // Index 0 clamps missionIndex to limit - 1 (limit 5, missionIndex 7 gives 4). Past
                // storyProgress it returns without doing anything.
                if (this.missionIndex >= limit) {
                    this.missionIndex = limit - 1;
                }
                if (this.missionIndex <= this.player.storyProgress[this.stageIndex] && this.stageIndex <= this.player.frameIndex) {
                    this.eventInfo.setupCupRace(this.currentEvent, this.stageIndex, this.missionIndex);
                } else {
                    return;
                }
            }
            this.currentEvent.timer = 2;
        } else if ((flagsVal & 0x200) != 0) {
            if (!this.player.reverseDirection) {
                this.eventInfo.setupTrackRace(this.currentEvent, 0);
                this.currentEvent.timer = 2;
                flagsVal = 0;
                this.currentEvent.visible = true;
                this.storyTextId = 0;
                this.prologueStoryTriggered = false;
                requestRepaint();
                this.currentEvent.timer = 2;
                changeState(8192);
            } else {
                this.currentEvent.visible = false;
            }
        } else if ((flagsVal & 0x80) != 0) {
            if (this.stageIndex >= this.player.frameIndex || this.player.frameIndex == 0) {
                // From the player's current mode onward (or at mode 0), the stage cost must be
                // paid from velX, and 236 is queued when it is short. Stages below the mode are
                // configured without a cost check.
                if (this.player.velX < this.finalRaceFees[this.stageIndex]) {
                    showChoicePopup(236);
                    return;
                }
                if (this.stageIndex > this.player.frameIndex && !this.player.enabled) {
                    return;
                }
                // Stage 3 is the timed chase of setupTimedRace; every other stage uses setupFreeRace.
                // The prologue, with its checkpoint tips, is the track race of setupTrackRace.
                if (this.stageIndex != 3) {
                    this.eventInfo.setupFreeRace(this.currentEvent, this.stageIndex);
                    this.currentEvent.timer = 2;
                } else {
                    this.eventInfo.setupTimedRace(this.currentEvent, this.stageIndex);
                    this.currentEvent.timer = 2;
                }
            } else {
                this.eventInfo.setupFreeRace(this.currentEvent, this.stageIndex);
                this.currentEvent.timer = 2;
            }
        }
        if ((flagsVal & 8) != 0) {
            requestRepaint();
            changeState(8192);
        }
        // Bit 4 opens the leader submenu and records the current menu as its parentMenu, so the
        // submenu can return here. When bit 33554432 is also set, this happens only below the
        // player's mode or while the player is active.
        if (((flagsVal & 33554432) == 0 || this.stageIndex < this.player.frameIndex || this.player.enabled)
                && (flagsVal & 4) != 0 && unit.leader != null) {
            unit.leader.parentMenu = this.activeMenu;
            openMenu(unit.leader);
            return;
        }
    }


    private void applyConfirmedEntry() {
        Vehicle car = activeMenu.children[activeMenu.scaleShift];
        int btn = car.count;

        // A pending game-over overrides the selected entry entirely; its flags are never looked
        // at.
        if (pendingScoreSubmit) {
            pendingScoreSubmit = false;
            requestScoreSubmit(player.elapsedTime);
            scoreReplyMenu.parentMenu = careerMenu;
            openMenu(scoreReplyMenu);
            return;
        }

        // The flag bits of the selected entry decide the action.
        if ((131072 & btn) != 0) {
            try {
                String url = Vehicle.statusText;
                for (int i = 0; i != 0; ) {
                    Thread.sleep(1000L);
                }
                // platformRequest returns true when the MIDlet must exit before the request can be
                // served, so a reload is flagged. Any exception is swallowed and the flag stays
                // unchanged.
                boolean ok = midlet.platformRequest(catalogUrl);
                for (int i = 0; i != 0; ) {
                    Thread.sleep(1000L);
                }
                if (ok) {
                    exitRequested = true;
                }
            } catch (Exception ignored) {}
        }

        // 32505856 is 0x1F00000, bits 20-24. Those bits take precedence over 16, 32768, 16384 and
        // 1, which are tested in that order, so an entry with several bits takes only the first
        // match.
        if ((32505856 & btn) == 0) {
            if ((16 & btn) == 0) {
                if ((32768 & btn) == 0) {
                    if ((16384 & btn) == 0) {
                        if ((btn & 1) == 0) {
                            if (activeMenu.finishTime == 9
                                    || activeMenu.finishTime == 10
                                    || activeMenu.finishTime == 11
                                    || activeMenu.finishTime == 12) {
                                for (int i = 0; i < 4; i++) {
                                    for (int j = 0; j < 4; j++) {
                                        // 59999999 is the "no time" value. drawClock shows it as
                                        // 00:00:00, since its minutes would come out as 999 and
                                        // not fit two digits.
                                        player.bestLapTimes[i][j] = 59999999;
                                    }
                                    player.lapSplits[i] = 59999999;
                                    player.screenCoords[i] = 0;
                                    player.bestTimes[i] = 59999999;
                                }
                                player.storeProfile();
                            }
                            return;
                        }
                        exitRequested = true;
                        return;
                    }
                    requestRepaint();
                    // The text for the chosen language is loaded before the locale is saved.
                    loadLanguage(car.currentIndex);
                    saveLocale();
                    activateEntry();
                    return;
                }
                player.clearProfile();
                player.storeProfile();
                scheduleCarSwap(player.currentIndex);
                activateEntry();
                return;
            }
            player.currentIndex = car.currentIndex;
            player.storeProfile();
            activateEntry();
            return;
        }

        int type = flagToIndex(btn);
        // The choice is stored per profile (player.currentIndex) and per item type. Index 0 costs
        // nothing.
        player.carCustomization[player.currentIndex][type] = car.currentIndex;
        if (car.currentIndex > 0) {
            int cost = partPrices[previewCarModel][type];
            // velX is reduced by the level's cost with no floor; velZ is floored at 0.
            player.velX -= cost;
            player.velZ -= partHeatReductions[type];
            if (player.velZ < 0) {
                player.velZ = 0;
            }
        }
        player.storeProfile();
        activateEntry();
    }

    private void drawSplash() {
        // Splash screens draw only while 0 < introTimer < 3000; setting it to 3001 ends them.
        if (introTimer < 3000 && introTimer > 0) {
            setClipRect(0, 0, screenWidth, screenHeight);
            fillRect(0, 0, screenWidth, screenHeight, 16777215);
            switch (stage) {
                case -99:
                case 6:
                    introTimer = 3001;
                    stage++;
                    return;
                case 0:
                case 1:
                    // Stage 0 draws this sprite for a single frame and then moves on to stage 1.
                    drawSprite(616,
                            (screenWidth - 16) >> 1,
                            (screenHeight - 24) >> 1);
                    if (stage == 0) {
                        stage++;
                        return;
                    }
                    return;
                case 2:
                    // resourceTable packs sprite size as two signed shorts, width in the high
                    // half and height in the low half. Subtracting both widths and halving centres
                    // the pair: screen 176 with widths 40 and 60 starts at 38.
                    drawSprite(600,
                            (screenWidth
                                    - (short) ((resourceTable[601] & 0xFFFF0000) >> 16)
                                    - (short) ((resourceTable[600] & 0xFFFF0000) >> 16)
                            ) >> 1,
                            (screenHeight
                                    - (short) ((resourceTable[601] & 0x0000FFFF) >> 0)
                            ) >> 1);
                    return;
                case 3: {
                    fillRect(0, 0, screenWidth, screenHeight, 6646889);
                    int mid = screenWidth >> 1;
                    // Language rows are 34 px apart, so the highlight for langIndex 2 starts at y
                    // = 81 and the text baselines are 17 + 34 * i.
                    fillRect(4, 13 + langIndex * 34, screenWidth - 4, 34, 8429708);
                    font.drawString("English", 0, "English".length(), mid, 17, 1);
                    font.drawString("Fran]ais", 0, "Fran]ais".length(), mid, 51, 1);
                    font.drawString("Italiano", 0, "Italiano".length(), mid, 85, 1);
                    font.drawString("Deutsch", 0, "Deutsch".length(), mid, 119, 1);
                    font.drawString("Espa^ol", 0, "Espa^ol".length(), mid, 153, 1);
                    drawSprite(606, 0,
                            screenHeight
                                    - (short) ((resourceTable[607] & 0x0000FFFF) >> 0));
                    return;
                }
                case 4:
                    fillRect(0, 0, screenWidth, screenHeight, 6646889);
                    font.setColor(primaryTextColor);
                    font.drawWrapped(strings[401], 0,
                            strings[401].length(),
                            screenWidth - 16,
                            screenWidth / 2,
                            screenHeight / 3,
                            1, 0, -1, -1);
                    drawStatusBar();
                    drawTextAt(12, 0);
                    return;
                case 5:
                    fillRect(0, 0, screenWidth, screenHeight, 6646889);
                    font.setColor(primaryTextColor);
                    try {
                        String url = Vehicle.statusText;
                        for (int i = 0; i != 0; ) {
                            Thread.sleep(2000L);
                        }
                    } catch (Exception ignored) {}
                    font.drawWrapped(strings[0], 0,
                            strings[0].length(),
                            screenWidth - 24,
                            screenWidth / 2,
                            screenHeight / 3,
                            1, 0, -1, -1);
                    font.drawWrapped(strings[1], 0,
                            strings[1].length(),
                            screenWidth - 24,
                            screenWidth / 2,
                            screenHeight / 2,
                            1, 0, -1, -1);
                    drawStatusBar();
                    drawTextAt(2, 0);
                    drawTextAt(3, 1);
                    return;
                case 7:
                    drawDialog();
                    return;
                case 8:
                    drawSprite(596,
                            (screenWidth
                                    - (short) ((resourceTable[597] & 0xFFFF0000) >> 16)
                                    - (short) ((resourceTable[596] & 0xFFFF0000) >> 16)
                            ) >> 1,
                            (screenHeight
                                    - (short) ((resourceTable[597] & 0x0000FFFF) >> 0)
                            ) >> 1);
                    return;
                case 9:
                    drawSprite(610,
                            (screenWidth
                                    - (short) ((resourceTable[611] & 0xFFFF0000) >> 16)
                                    - (short) ((resourceTable[610] & 0xFFFF0000) >> 16)
                            ) >> 1,
                            (screenHeight
                                    - (short) ((resourceTable[611] & 0x0000FFFF) >> 0)
                            ) >> 1);
                    return;
                default:
            }
        }
    }

    private void drawDialog() {
        setClipRect(0, 0, screenWidth, screenHeight);
        fillRect(0, 0, screenWidth, screenHeight, 5063493);
        fillRect(0, 2, screenWidth, 9, 5984079);
        drawStatusBar();
        switch (inputMode) {
            case 1: {
                drawCenteredText(264);
                int edge = screenWidth >> 4;
                int boxW = screenWidth - (edge << 1);
                int boxY1 = screenHeight >> 2;
                int labelY1 = boxY1 - 20 - 10;
                int boxY2 = boxY1 + 60;
                int labelY2 = boxY2 - 20;
                // The white frame, one pixel larger on each side, is drawn around the focused
                // field: the first when nameFieldActive is set, else the second.
                int boxTop = nameFieldActive ? (boxY1 + 5) : (boxY2);
                fillRect(edge - 1, boxTop - 1, boxW + 2, 22, 16777215);
                fillRect(edge, boxY1 + 5, boxW, 20, 5592405);
                String nameStr = new String(nameBuffer);
                font.drawString(strings[265], 0, strings[265].length(), edge, labelY1, 0);
                font.drawString(nameStr, 0, nameStr.length(), edge, boxY1, 0);
                // The second field is shown only on the two platforms tested here.
                if (isPlatformTwo() || isPlatformThree()) {
                    String passStr = new String(pinBuffer);
                    fillRect(edge, boxY2, boxW, 20, 5592405);
                    font.drawString(strings[268], 0, strings[268].length(), edge, labelY2, 0);
                    font.drawString(passStr, 0, passStr.length(), edge, labelY2 + 20, 0);
                }
                drawTextAt(13, 1);
                drawTextAt(11, 0);
                return;
            }
            case 2: {
                drawCenteredText(264);
                font.drawWrapped(message, 0, message.length(),
                        screenWidth - 5,
                        screenWidth / 2,
                        screenHeight >> 2,
                        1, 0, scrollOffset, scrollOffset + visibleLineSpan);
                // An arrow is shown only if lines remain past the visible window
                // scrollOffset..scrollOffset + visibleLineSpan. Rows are 21 px apart.
                if (scrollOffset + visibleLineSpan + 1 < wrappedLineCount) {
                    // Bit 9 of elapsedTime makes the arrows blink, on for 512 units and off for
                    // 512.
                    if (((elapsedTime >> 9) & 1) == 1) {
                        drawDownArrow(screenWidth >> 1, (screenHeight >> 2) + visibleLineSpan * 21 + 10);
                    }
                }
                if (scrollOffset > 0) {
                    if (((elapsedTime >> 9) & 1) == 1) {
                        drawUpArrow(screenWidth >> 1, screenHeight >> 2);
                    }
                }
                drawTextAt(11, 0);
                return;
            }
            case 4: {
                switch (platformId) {
                    case 1:
                        drawCenteredText(251);
                        break;
                    case 2:
                        drawCenteredText(284);
                        break;
                    case 3:
                        drawCenteredText(285);
                        break;
                    default:
                }
                String url = Vehicle.statusText;
                for (int i = 0; i != 0; ) {
                    try {
                        Thread.sleep(1000L);
                    } catch (Exception ignored) {}
                }
                font.drawString(strings[271], 0, strings[271].length(), screenWidth >> 1, (screenHeight >> 1) - 0, 1);
                return;
            }
            case 3: {
                drawCenteredText(384);
                if (message.length() > 0) {
                    font.drawWrapped(message, 0, message.length(),
                            screenWidth - 16, screenWidth >> 1, screenHeight >> 2,
                            1, 0, -1, -1);
                }
                drawTextAt(13, 1);
                return;
            }
            case 7: {
                drawSelectionMenu();
                return;
            }
            case 6: {
                drawNamePrompt();
                return;
            }
            case 5: {
                drawCenteredText(270);
                font.drawWrapped(strings[306], 0,
                        strings[306].length(),
                        screenWidth - 16,
                        screenWidth >> 1,
                        screenHeight >> 2,
                        1, 0, -1, -1);
                drawTextAt(12, 0);
                return;
            }
            default:
        }
    }

    private void drawSelectionMenu() {
        drawCenteredText(260);
        int topY = (screenHeight >> 2) + 20;
        int selectedY = (screenHeight >> 2) + 70;
        // registrationChoice 0 highlights the text block; any other value highlights the lower option row.
        if (registrationChoice == 0) {
            int lines = 0;
            switch (platformId) {
                case 1:
                    lines = font.countWrappedLines(strings[266], 0,
                            strings[266].length(),
                            screenWidth, topY, 1, 1);
                    break;
                case 2:
                    lines = font.countWrappedLines(strings[304], 0,
                            strings[304].length(),
                            screenWidth, topY, 1, 1);
                    break;
                case 3:
                    lines = font.countWrappedLines(strings[305], 0,
                            strings[305].length(),
                            screenWidth, topY, 1, 1);
                    break;
            }
            // The box is 27 px per text line, so two lines give 54. The layers are a black outer
            // box, a white box inset 2 px, and the fill inset 1 px more.
            int height = 26 * lines + lines;
            fillRect(0, topY, screenWidth, height, 0);
            fillRect(0, topY + 2, screenWidth, height - 4, 16777215);
            fillRect(0, topY + 2 + 1, screenWidth, height - 4 - 2, 6646889);
        } else {
            drawSelectionBar(selectedY);
        }
        switch (platformId) {
            case 1:
                font.drawWrapped(strings[266], 0, strings[266].length(),
                        screenWidth, screenWidth >> 1, topY, 1, 1, 0, 1);
                break;
            case 2:
                font.drawWrapped(strings[304], 0, strings[304].length(),
                        screenWidth, screenWidth >> 1, topY, 1, 1, 0, 1);
                break;
            case 3:
                font.drawWrapped(strings[305], 0, strings[305].length(),
                        screenWidth, screenWidth >> 1, topY, 1, 1, 0, 1);
                break;
        }
        font.setColor(grayColor);
        font.drawString(strings[263], 0, strings[263].length(), screenWidth >> 1, selectedY, 1);
        drawStatusBar();
        drawTextAt(11, 0);
    }

    private void drawNamePrompt() {
        if (hasPlayerName) {
            drawCenteredText(261);
            String nameStr = new String(playerName);
            int len = nameStr.length();
            char[] chars = nameStr.toCharArray();
            for (int i = 0; i < len; i++) {
                // Each character is remapped before display, and the joined label is then fitted
                // between x = 5 and screenWidth - 5.
                chars[i] = (char) charIndex(chars[i]);
            }
            String nameStr2 = new String(chars);
            String label = new String(strings[262]);
            String display = truncateText(new StringBuffer().append(label).append(" ").append(nameStr2).toString(), 5, screenWidth - 5);
            int baseY = (screenHeight >> 2) + 20;
            int lastY = (screenHeight >> 2) + 40;
            int cursorY = registrationChoice != 0 ? lastY : baseY;
            drawSelectionBar(cursorY);
            font.drawString(display, 0, display.length(), screenWidth >> 1, baseY, 1);
            font.setColor(grayColor);
            font.drawString(strings[263], 0, strings[263].length(), screenWidth >> 1, lastY, 1);
            drawStatusBar();
            drawTextAt(11, 0);
        }
    }

    private void drawClock() {
        int clock = currentEvent.queuedCount;
        // The clock is in milliseconds and the last field is hundredths: 83456 shows 01 23 45.
        int ms = (clock / 10) % 100;
        int sec = (clock / 1000) % 60;
        int min = clock / 60000;
        int baseX = screenWidth - 84 - 3;
        drawSprite(clockLabelSprites[loadedLanguage], baseX, 50);
        // The sentinel is checked after the split, so it overrides whatever those fields held.
        if (clock == 59999999) {
            min = 0;
            sec = 0;
            ms = 0;
        }
        drawNumber(digitImages, min, baseX + 37, 63, 2, 8);
        drawNumber(digitImages, sec, baseX + 57, 63, 2, 8);
        drawNumber(digitImages, ms, baseX + 77, 63, 2, 8);
    }

    private void drawCountdown(boolean fromElapsed) {
        int t;
        // The first 5000 units of raceClock are a lead-in. A counting-down clock shows the full
        // duration until then, and a counting-up clock measures from that mark.
        if (fromElapsed) {
            if (raceClock > 5000) {
                t = currentEvent.directionFilter - (raceClock - 5000);
            } else {
                t = currentEvent.directionFilter;
            }
        } else {
            t = raceClock - 5000;
        }
        int ms = (t / 10) % 100;
        int sec = (t / 1000) % 60;
        int min = t / 60000;
        drawSprite(272, 42, 52);
        drawNumber(digitImages, min, 34, 50, 2, 8);
        drawNumber(digitImages, sec, 54, 50, 2, 8);
        drawNumber(digitImages, ms, 74, 50, 2, 8);
    }

    private void drawHud() {
        setClipRect(0, 0, screenWidth, screenHeight);
        drawSprite(368, 0, 0);
        // The needle pivots at (19,18). The time is tripled and clamped at 0 before being turned
        // into a sine-based end point.
        int t = actors[0].elapsedTime * 3;
        if (t < 0) {
            t = 0;
        }
        int speed = (sinInterpolated(t - 21000) >> 10) + 19;
        int speedAngle = (-cosInterpolated(t - 21000) >> 10) + 18;
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        screenGraphics.setColor(16775581);
        screenGraphics.drawLine(19, 18, speed, speedAngle);
        for (int i = 0; i < actors[0].nitroCharges; i++) {
            // Boost icons stack upward 6 px apart from y = 22.
            drawSprite(364, 86, 22 - i * 6);
        }

        int raw = actors[0].timer;
        fillRect(98, 8, 24, 19, heatColor(raw));
        drawSprite(372, 98, 8);

        // Each bar shows the same value lowered by another 29866. For example, 70000 feeds 70000,
        // 40134 and 10268 to the three bars.
        raw -= 29866;
        fillRect(123, 8, 24, 19, heatColor(raw));
        drawSprite(316, 123, 8);

        raw -= 29866;
        fillRect(148, 8, 24, 19, heatColor(raw));
        drawSprite(276, 148, 8);
// This block runs once; break hudPanels is a jump. Unmatched modes draw no panel and skip
// drawValueIndicators. The simpleObjects path also skips it.
hudPanels:
        do {
            if (currentEvent.frameIndex != 6) {
                if (!currentEvent.simpleObjects) {
                    if (currentEvent.frameIndex != 0) {
                        if (currentEvent.frameIndex != 1) {
                            if (currentEvent.frameIndex != 2) {
                                if (currentEvent.frameIndex != 3) {
                                    if (currentEvent.frameIndex != 16) {
                                        if (currentEvent.frameIndex != 5) {
                                            if (currentEvent.frameIndex != 7) {
                                                break hudPanels;
                                            }

                                            {
                                                int clock = currentLapTime;

                                                // The attack timer is shown only while lapsCompleted (laps) is
                                                // within [0, kind).
                                                if (actors[0].lapsCompleted >= 0
                                                        && actors[0].lapsCompleted < currentEvent.kind) {
                                                    int ms = (clock / 10) % 100;
                                                    int sec = (clock / 1000) % 60;
                                                    int min = clock / 60000;
                                                    drawSprite(272, 42, 52);
                                                    drawNumber(digitImages, min, 34, 50, 2, 8);
                                                    drawNumber(digitImages, sec, 54, 50, 2, 8);
                                                    drawNumber(digitImages, ms, 74, 50, 2, 8);
                                                }
                                            }
                                            drawClock();
                                        } else {
                                            drawCountdown(false);
                                        }
                                    } else {
                                        drawCountdown(false);
                                    }
                                } else {
                                    drawCountdown(true);
                                }
                            } else {
                                drawCountdown(true);
                            }
                        } else {
                            drawSpeedDial();
                            drawCountdown(true);
                        }
                    } else {
                        drawSprite(positionLabelSprites[loadedLanguage], 178, 47);
                        drawNumber(digitImages, playerPosition, 209, 50, 1, 8);
                        drawNumber(digitImages, currentEvent.stage + 1, 224, 50, 1, 8);
                        drawSprite(lapLabelSprites[loadedLanguage], 160, 60);
                        // The lap display is clamped to 1..kind, so lapsCompleted -1 shows 1.
                        int lap = actors[0].lapsCompleted + 1;
                        if (lap < 1) {
                            lap = 1;
                        } else if (lap > currentEvent.kind) {
                            lap = currentEvent.kind;
                        }
                        drawNumber(digitImages, lap, 209, 63, 1, 8);
                        drawNumber(digitImages, currentEvent.kind, 224, 63, 1, 8);
                    }
                    drawValueIndicators();
                    break;
                }
                if (currentEvent.levelType == 7) {
                    drawSpeedDial();
                }
                {
                    drawProgressBars();
                }
                break;
            }
            drawSpeedDial();
            drawCountdown(false);
            drawProgressBars();
        } while (false);

        setClipRect(0, 0, screenWidth, screenHeight);
        drawStatusBar();

        if (inGameState == 1) {
            // This centres the sprite in the 22 px bottom bar: height 14 gives y = screenHeight -
            // 18.
            int cy = screenHeight - 22 + ((22 - (short) ((resourceTable[313] & 0x0000FFFF) >> 0)) >> 1);
            drawSprite(312, 0, cy);
        }
    }

    private void renderFrame() {
        // Modes 7 and 3 leave the camera where it is.
        if (inGameState == 7 || inGameState == 3) {
        } else {
            updateCamera();
        }
        // The 3D view excludes the 48 px top HUD and the 22 px bottom bar. The same clip is set on
        // screenGraphics for the 2D overlay.
        setClipRect(0, 48, screenWidth, screenHeight - 48 - 22);
        drawSky();
        screenGraphics.setClip(0, 48, screenWidth, screenHeight - 48 - 22);
        beginRender3D();
        if (!currentEvent.simpleObjects) {
            updateVisibleSections();
            checkEntityHits();
        } else {
            renderRepeatingScenery();
        }
        // wrongWay flips the update order of the ten sortedCars. Entries with dirtyFlag set are
        // skipped either way.
        if (actors[0].wrongWay) {
            for (int i = 0; i < 10; i++) {
                if (!sortedCars[i].dirtyFlag) {
                    sortedCars[i].renderCar();
                }
            }
        } else {
            for (int i = 9; i > -1; i--) {
                if (!sortedCars[i].dirtyFlag) {
                    sortedCars[i].renderCar();
                }
            }
        }
        if (currentEvent.frameIndex == 3 || currentEvent.frameIndex == 16) {
            int checkpointIdx = actors[0].nextCheckpointIndex;
            // checkpointPositions holds three values per entry. No marker is drawn once nextCheckpointIndex reaches
            // checkpointCount.
            if (checkpointIdx < checkpointCount) {
                renderIndicator((float) checkpointPositions[checkpointIdx * 3 + 0],
                        (float) checkpointPositions[checkpointIdx * 3 + 1],
                        (float) checkpointPositions[checkpointIdx * 3 + 2]);
            }
        } else if (currentEvent.frameIndex == 1 || currentEvent.frameIndex == 6) {
            if (inGameState != 7) {
                // The marker for actors[1] is raised by 400 units above its position.
                renderIndicator((float) actors[1].posX,
                        (float) actors[1].posZ,
                        (float) (actors[1].fixedX + 400));
            }
        }
        // Overhead map drawn into a small viewport in the lower-right corner.
        if (minimapRequested) {
            // The 32x32 map viewport sits 8 px from the right edge and 8 px above the 22 px bottom
            // bar.
            int viewW = 32;
            int viewH = 32;
            int viewX = screenWidth - viewW - 8;
            int viewY = screenHeight - viewH - 8 - 22;
            Transform tAbs = new Transform();
            Transform tRel = new Transform();
            tAbs.setIdentity();
            setViewport(viewX, viewY, viewW, viewH);
            graphics3D.clear(colorClearBackground);
            camera.setParallel(90.0F, 1.0F, 0.5F, 400.0F);
            camera.setTransform(tAbs);
            graphics3D.setCamera(camera, tAbs);
            // World units are scaled by 1/256 (0.00390625). World Z becomes negative map Y, and
            // the markers below follow the same rule.
            float tx = -actors[0].posX * 0.00390625F;
            float ty = -(-actors[0].posZ * 0.00390625F);
            float s = 0.3F * 1.0F;
            // Post-multiplication means points are translated first, then rotated, then scaled.
            // The player's position therefore becomes the map centre before the map is turned to
            // the heading.
            tAbs.postScale(s, s, s);
            // headingAngle is turned into degrees with 2.1457672E-5, which is 360 / 2^24, so a full
            // turn is 16777216 units; 4194304 gives 90 degrees.
            tAbs.postRotate(-actors[0].headingAngle * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
            tAbs.postTranslate(tx, ty, 0.0F);
            // tRel keeps the map frame before the 90-degree tilt, so each marker below starts
            // again from the same frame instead of piling up transforms.
            tRel.set(tAbs);
            tAbs.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
            // -39.0625 is -10000/256 in world units; the markers use -35.15625, which is
            // -9000/256.
            tAbs.postTranslate(0.0F, -39.0625F, 0.0F);
            renderMesh(minimapMeshes, tAbs, 0);
            for (int i = 0; i < 10; i++) {
                if (!sortedCars[i].enabled && !sortedCars[i].dirtyFlag && !sortedCars[i].persistent) {
                    int state = 0;
                    if (sortedCars[i].isPolice) {
                        // Bit 8 of elapsedTime flips every 256 units, so a driven marker
                        // alternates between states 1 and 2.
                        if ((elapsedTime & 256) == 0) {
                            state = 1;
                        } else {
                            state = 2;
                        }
                    }
                    tAbs.set(tRel);
                    int bx = sortedCars[i].posX;
                    int by = sortedCars[i].posZ;
                    // In mode 1 only non-driven markers are moved by intersectRay, and only when
                    // it returns true. Otherwise the raw position is kept.
                    if (currentEvent.frameIndex == 1) {
                        if (state == 0) {
                            float[] fl = new float[2];
                            if (intersectRay(bx, by, fl)) {
                                bx = (int) fl[0];
                                by = (int) fl[1];
                            }
                        }
                    }
                    tAbs.postTranslate(bx * 0.00390625F, -(by * 0.00390625F), 0.0F);
                    tAbs.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
                    tAbs.postTranslate(0.0F, -35.15625F, 0.0F);
                    tAbs.postScale(7.0F, 7.0F, 7.0F);
                    renderMesh(diamondMeshes, tAbs, state);
                }
            }
            if (currentEvent.frameIndex == 3 || currentEvent.frameIndex == 16) {
                if (actors[0].nextCheckpointIndex < checkpointCount) {
                    int f = actors[0].nextCheckpointIndex * 3;
                    int ix = checkpointPositions[f + 0];
                    int iy = checkpointPositions[f + 1];
                    float[] fl = new float[2];
                    if (intersectRay(ix, iy, fl)) {
                        ix = (int) fl[0];
                        iy = (int) fl[1];
                    }
                    tAbs.set(tRel);
                    tAbs.postTranslate(ix * 0.00390625F, -(iy * 0.00390625F), 0.0F);
                    tAbs.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
                    tAbs.postTranslate(0.0F, -35.15625F, 0.0F);
                    tAbs.postScale(7.0F, 7.0F, 7.0F);
                    // State 4 marks the current checkpoint, apart from the 0-2 states used for the
                    // other markers.
                    renderMesh(diamondMeshes, tAbs, 4);
                }
            }
        }
        endRender3D();
        drawRaceOverlay();
        // raceFrameCount counts rendered frames.
        raceFrameCount++;
    }

    /** Updates the 3rd-person camera position and orientation each frame. */
    private void updateCamera() {
        int roll = 0;
        this.cameraFieldOfView = 50.0F;
        if (roll == 0) {
            // Distance grows with elapsedTime (2500 adds 1.0). nitroTimer then adds ticks/40 up to
            // 750, for at most 18.75, and after that (3000-ticks)/100, which is 22.5 at 751. The
            // total is clamped to 40..120.
            this.cameraFieldOfView += actors[0].elapsedTime / 2500.0F;
            if (actors[0].nitroTimer > 0) {
                if (actors[0].nitroTimer <= 750)
                    this.cameraFieldOfView += actors[0].nitroTimer / 40.0F;
                else
                    this.cameraFieldOfView += (3000 - actors[0].nitroTimer) / 100.0F;
            }
            if (this.cameraFieldOfView >= 120.0F) {
                this.cameraFieldOfView = 120.0F;
            } else if (this.cameraFieldOfView <= 40.0F) {
                this.cameraFieldOfView = 40.0F;
            }
        }
        if (this.chaseCameraActive)
            setProjection(this.cameraFieldOfView);
        if (this.cameraMode == 2 || this.cameraMode == 10) {
            this.cameraOffset = this.baseOffset;
        } else {
            // elapsedTime>>5 is clamped to -300..500 (3200 gives 100). nitroTimer then shifts it
            // by (ticks-1500)/50, so 750 ticks gives -15.
            this.cameraOffset = actors[0].elapsedTime >> 5;
            if (this.cameraOffset < -300)
                this.cameraOffset = -300;
            else if (this.cameraOffset > 500)
                this.cameraOffset = 500;
            if (actors[0].nitroTimer > 0)
                this.cameraOffset += (actors[0].nitroTimer - 1500) / 50;
            this.cameraOffset += this.baseOffset;
        }
        // The sine and cosine results are scaled by 2^14, so the >>14 brings them back to world
        // units. For example, with cameraOffset 100 at a quarter turn, offsetX is about 100 and
        // offsetZ about 0.
        int offsetX = sinInterpolated(cameraYaw >> 8) * this.cameraOffset >> 14;
        int offsetZ = cosInterpolated(cameraYaw >> 8) * this.cameraOffset >> 14;
        this.cameraTransform.setIdentity();
        // Angles are in 24-bit units (16777216 is a full turn, so 2.1457672E-5 is 360/16777216
        // degrees), and positions carry 8 fractional bits (0.00390625 is 1/256). The game's Z is
        // height and becomes the M3G Y axis, while the game's Y becomes M3G Z.
        this.cameraTransform.postTranslate((camX + offsetX) * 0.00390625F, (camZ + heightOffset) * 0.00390625F,
                (camY + offsetZ) * 0.00390625F);
        int pitch = this.cameraPitch;
        int twist = this.cameraYawOffset;
        if (this.cameraMode == 2) {
            int heading = this.cameraTargetHeading;
            // With simpleObjects and the heading outside 20..150 degrees, the mode parameters reset
            // and the free heading cameraYaw is used.
            if (currentEvent.simpleObjects && (cameraTargetHeading * 2.1457672E-5F < 20.0F || cameraTargetHeading * 2.1457672E-5F > 150.0F)) {
                this.cameraView = 0;
                applyModeParams();
                heading = cameraYaw;
            }
            this.cameraTransform.postRotate(heading * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
            this.cameraTransform.postRotate(pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
            this.cameraTransform.postRotate(roll * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
            this.cameraTransform.postRotate(twist * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
        } else if (this.cameraMode == 10) {
            // Mode 10 adds half a turn (8388608 of 16777216) to the heading, so the camera faces
            // the opposite way.
            float yaw = (cameraTargetHeading + 8388608) * 2.1457672E-5F;
            this.cameraTransform.postRotate(yaw, 0.0F, 1.0F, 0.0F);
            this.cameraTransform.postRotate(pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
            this.cameraTransform.postRotate(roll * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
            this.cameraTransform.postRotate(twist * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
        } else {
            this.cameraTransform.postRotate(cameraYaw * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
            this.cameraTransform.postRotate(pitch * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
            this.cameraTransform.postRotate(roll * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
            this.cameraTransform.postRotate(twist * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
            // The look-ahead shrinks as the camera pulls back. Distance 40 gives about 1493, 60
            // gives 1408 and 120 gives 1152.
            int lookAhead = (int) ((6.5F - this.cameraFieldOfView / 60.0F) * 256.0F);
            // Probe the track on both sides ahead of the camera and keep the nearer hit
            this.cameraProbe.count = actors[0].wheels[2].count;
            this.cameraProbe.currentIndex = actors[0].wheels[2].currentIndex;
            this.cameraProbe.animState = actors[0].wheels[2].animState;
            this.cameraProbe.selectedIndex = actors[0].wheels[2].selectedIndex;
            int sin = sinInterpolated(cameraYaw >> 8);
            int cos = cosInterpolated(cameraYaw >> 8);
            int negCos = -cos;
            int probeX = camX + (sin * lookAhead >> 14) + (negCos * -300 >> 14);
            int probeY = camY + (cos * lookAhead >> 14) + (sin * -300 >> 14);
            this.sectorMap.slideOnTrack(probeX << 8, -probeY << 8, this.cameraProbe);
            // When selectedIndex is -1 the probe found no track, so the raw probe point is used
            // instead.
            if (this.cameraProbe.selectedIndex == -1) {
                this.cameraProbe.count = probeX << 8;
                this.cameraProbe.currentIndex = -probeY << 8;
                this.cameraProbe.animState = camZ << 8;
            }
            int dx = (this.cameraProbe.count >> 8) - camX;
            int dy = (-this.cameraProbe.currentIndex >> 8) - camY;
            // This is the hit's distance along the camera's forward direction. The smaller of the
            // two sides is kept, so the camera never pushes past the nearer edge.
            int nearestDepth = dx * sin + dy * cos >> 14;
            this.cameraProbe.count = actors[0].wheels[3].count;
            this.cameraProbe.currentIndex = actors[0].wheels[3].currentIndex;
            this.cameraProbe.animState = actors[0].wheels[3].animState;
            this.cameraProbe.selectedIndex = actors[0].wheels[3].selectedIndex;
            probeX = camX + (sin * lookAhead >> 14) - (negCos * -300 >> 14);
            probeY = camY + (cos * lookAhead >> 14) - (sin * -300 >> 14);
            this.sectorMap.slideOnTrack(probeX << 8, -probeY << 8, this.cameraProbe);
            if (this.cameraProbe.selectedIndex == -1) {
                this.cameraProbe.count = probeX << 8;
                this.cameraProbe.currentIndex = -probeY << 8;
                this.cameraProbe.animState = camZ << 8;
            }
            dx = (this.cameraProbe.count >> 8) - camX;
            dy = (-this.cameraProbe.currentIndex >> 8) - camY;
            int otherDepth = dx * sin + dy * cos >> 14;
            if (nearestDepth > otherDepth)
                nearestDepth = otherDepth;
            this.cameraTilt -= 0;
            // Each frame this multiplies the tilt by 200/256, about 0.78, so it decays toward
            // zero.
            this.cameraTilt = this.cameraTilt * 200 >> 8;
            this.cameraTilt += 0;
            this.cameraTransform.postRotate(-(this.cameraTilt * 2.1457672E-5F), 1.0F, 0.0F, 0.0F);
            // nearestDepth*(1/256)*256*(1/256) comes to nearestDepth/256.
            this.cameraTransform.postTranslate(0.0F, 2.0F,
                    nearestDepth * 0.00390625F * 256.0F * 0.00390625F);
        }
    }

    /** Advances one physics tick for the cutscene intro - steps mesh animation and physics. */
    private void updateCutscene(int delta) {
        this.cutsceneFrame += delta;
        if (this.cutsceneFrame < this.cutsceneLength) {
            // The frame index is turned into 16.16 fixed time for the keyframe steppers.
            int time = this.cutsceneFrame << 16;
            interpolateTrack(this.keyPosition, time, this.cameraKeys[0], this.cameraKeyCounts[0]);
            interpolateTrackSmooth(this.keyAngles, time, this.cameraKeys[1], this.cameraKeyCounts[1]);
            interpolateTrackSmooth(this.keyZoom, time, this.cameraKeys[2], this.cameraKeyCounts[2]);
            // keyZoom[2] must be non-zero, or the integer division throws. 1024 gives a
            // distance of 64.
            this.cameraFieldOfView = 65536 / this.keyZoom[2];
            setProjection(this.cameraFieldOfView);
            camX = this.cameraPosition[0];
            camY = this.cameraPosition[1];
            camZ = this.cameraPosition[2];
            this.cameraTilt = this.cameraAngles[0] + (this.keyAngles[0] << 8);
            this.cameraYaw = this.cameraAngles[2] - (this.keyAngles[1] << 8);
            this.cutsceneOffsetTransform.setIdentity();
            this.cutsceneOffsetTransform.postRotate(this.cameraAngles[2] * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
            this.cutsceneOffsetTransform.postRotate(this.cameraAngles[0] * 2.1457672E-5F, 1.0F, 0.0F, 0.0F);
            this.cutsceneOffsetTransform.postTranslate(-(this.keyPosition[0] * 0.00390625F),
                    -(this.keyPosition[1] * 0.00390625F), this.keyPosition[2] * 0.00390625F);
            // The matrix is read row-major, so elements 3, 7 and 11 are the translation. Index 11,
            // the M3G Z axis, feeds game Y, and index 7 feeds height.
            this.cutsceneOffsetTransform.get(this.matrixValues);
            camX = (int) (camX + this.matrixValues[3] * 256.0F);
            camY = (int) (camY + this.matrixValues[11] * 256.0F);
            camZ = (int) (camZ + this.matrixValues[7] * 256.0F);
            this.cameraTransform.setIdentity();
            this.cameraTransform.postTranslate(camX * 0.00390625F, camZ * 0.00390625F, camY * 0.00390625F);
            this.cameraTransform.postRotate(this.cameraYaw * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
            this.cameraTransform.postRotate(-(this.cameraTilt * 2.1457672E-5F), 1.0F, 0.0F, 0.0F);
            for (int lane = 0; lane < this.cutsceneCarCount; lane++) {
                int source = lane;
                // For cutsceneId 24..27, or when currentEvent.frameIndex is 1, the lanes read their tracks in
                // reverse order.
                if (this.cutsceneId == 27 || this.cutsceneId == 24 || this.cutsceneId == 25 || this.cutsceneId == 26 || this.currentEvent.frameIndex == 1)
                    source = this.cutsceneCarCount - 1 - lane;
                // A car moves only when both its part tracks produced a frame at this time.
                if (interpolateTrack(this.keyPosition, time, this.carKeys[source][0],
                        this.carKeyCounts[source][0])
                        && interpolateTrackSmooth(this.keyAngles, time, this.carKeys[source][1],
                                this.carKeyCounts[source][1])) {
                    this.allCars[lane].dirtyFlag = false;
                    this.allCars[lane].posX = this.cameraPosition[0];
                    this.allCars[lane].posZ = this.cameraPosition[1];
                    this.allCars[lane].fixedX = this.cameraPosition[2];
                    this.allCars[lane].pitchAngle = this.cameraAngles[0]
                            + (this.keyAngles[0] << 8);
                    this.allCars[lane].forwardVel = this.cameraAngles[1]
                            + (this.keyAngles[2] << 8);
                    this.allCars[lane].headingAngle = this.cameraAngles[2]
                            - (this.keyAngles[1] << 8);
                    this.cutsceneOffsetTransform.setIdentity();
                    this.cutsceneOffsetTransform.postRotate(
                            this.cameraAngles[2] * 2.1457672E-5F, 0.0F, 1.0F, 0.0F);
                    this.cutsceneOffsetTransform.postTranslate(
                            -this.keyPosition[0] * 0.00390625F,
                            -(this.keyPosition[1] * 0.00390625F),
                            this.keyPosition[2] * 0.00390625F);
                    this.cutsceneOffsetTransform.get(this.matrixValues);
                    this.allCars[lane].posX = (int) (this.allCars[lane].posX + this.matrixValues[3] * 256.0F);
                    this.allCars[lane].posZ = (int) (this.allCars[lane].posZ + this.matrixValues[11] * 256.0F);
                    this.allCars[lane].fixedX = (int) (this.allCars[lane].fixedX + this.matrixValues[7] * 256.0F);
                    this.allCars[lane].currentIndex = 24999;
                    this.allCars[lane].updateTransform();
                }
            }
            if (!this.currentEvent.simpleObjects)
                computeVisibleMask();
        } else {
            // Once past the last frame, the index holds there and the vehicles are settled over 10
            // fixed-step physics passes.
            this.cutsceneFrame = (short) (this.cutsceneLength - 1);
            for (int iteration = 0; iteration < 10; iteration++) {
                for (int v = 0; v < 4; v++)
                    this.actors[v].step(delta, 1310);
                for (int v = 0; v < 4; v++) {
                    // Velocities are cleared after stepping and before collision, so the settle
                    // passes do not build up motion.
                    this.actors[v].velX = 0;
                    this.actors[v].velZ = 0;
                    this.actors[v].scaleShift = 0;
                }
                for (int v = 1; v < 4; v++)
                    this.actors[0].checkCollision(this.actors[v], delta, 1310);
                for (int v = 0; v < 4; v++)
                    this.actors[v].updatePhysics(delta, 1310);
            }
            if (this.cutsceneId == 15 || this.cutsceneId == 2
                    || this.cutsceneId == 22 || this.cutsceneId == 27
                    || this.cutsceneId == 28) {
                this.currentEvent.wrongWay = true;
                this.actors[0].velX = (this.actors[0].animState
                        * (this.actors[0].maxSpeed - this.actors[0].kind) >> 14);
                this.actors[0].velZ = (this.actors[0].overlayModel
                        * (this.actors[0].maxSpeed - this.actors[0].kind) >> 14);
                if (this.cutsceneId == 27) {
                    // cutsceneId 27 launches the player at a quarter of the computed speed.
                    this.actors[0].velX >>= 2;
                    this.actors[0].velZ >>= 2;
                }
                if (this.cutsceneId == 27 || this.cutsceneId == 22
                        || this.cutsceneId == 28) {
                    this.actors[1].velX = (this.actors[1].animState
                            * (this.actors[0].maxSpeed - this.actors[1].kind) >> 14);
                    this.actors[1].velZ = (this.actors[1].overlayModel
                            * (this.actors[0].maxSpeed - this.actors[1].kind) >> 14);
                }
            }
            leaveCutscene();
        }
    }

    /** Advances one game logic frame - power-ups, physics, AI, camera, and input.
     * 
     * @param delta time elapsed since last frame */
    private void updateRace(int delta) {
        this.impactCameraTimer -= delta;
        if (this.impactCameraTimer < 0)
            this.impactCameraTimer = 0;
        if (this.slowMotionTimer > 0 || this.airborneCameraSide != 0) {
            // Slow motion divides delta by 3, so 50 becomes 16. The timer also counts down with
            // the reduced delta, so it runs three times as long in real time.
            delta /= 3;
            this.slowMotionTimer -= delta;
            if (this.slowMotionTimer < 0)
                this.slowMotionTimer = 0;
            applyModeParams();
        }
        if (this.inGameState == 1 && (this.cheatFlags & 8) == 0) {
            this.raceClock += delta;
            // Integer division truncates, so this becomes true only once raceClock passes 5000.
            // For example, 5001 gives 999/1000, which is 0.
            if ((6000 - this.raceClock) / 1000 <= 0)
                this.currentLapTime += delta;
        }
        // Bit 16 of raceKeysDown cycles cameraView through 0, 1, 2. The bit is then cleared so
        // each event counts once.
        if ((this.raceKeysDown & 65536) == 65536) {
            this.cameraView++;
            if (this.cameraView >= 3)
                this.cameraView = 0;
            applyModeParams();
            this.raceKeysDown &= ~0x10000;
        }
        if (delta != 0) {
            // Safe only because delta is non-zero here.
            int tickCount = 65536 / delta;
            // Insertion sort by waypointsAheadOfPlayer
            for (int i = 1; i < 10; i++) {
                int j = i;
                int key = this.sortedCars[i].waypointsAheadOfPlayer;
                Vehicle vehicle = this.sortedCars[i];
                while (this.sortedCars[j - 1].waypointsAheadOfPlayer > key) {
                    this.sortedCars[j] = this.sortedCars[j - 1];
                    j--;
                    if (j <= 0)
                        break;
                }
                this.sortedCars[j] = vehicle;
            }
            if (this.currentEvent.simpleObjects)
                wrapOpenRoadCars();
            for (int p = 0; p < 10; p++)
                this.allCars[p].integrate(delta);
            this.physicsTick += delta;
            // The cars step in fixed 31-unit slices. The remainder carries into the next tick, so
            // the step count does not depend on frame rate.
            while (this.physicsTick >= 31) {
                for (int p = 0; p < 10; p++)
                    this.allCars[p].step(31, 2114);
                this.physicsTick -= 31;
            }
            if (this.raceClock < 5000) {
                if (this.currentEvent.wrongWay) {
                    this.actors[0].bodyModel = 500000000;
                    if (this.cutsceneId == 27)
                        this.actors[1].bodyModel = 500000000;
                } else {
                    // Until 5000 has elapsed, the background vehicles are held still.
                    for (int i = 0; i < 10; i++) {
                        this.sortedCars[i].elapsedTime = 0;
                        this.sortedCars[i].velX = 0;
                        this.sortedCars[i].velZ = 0;
                        this.sortedCars[i].levelType = 0;
                    }
                }
            }
            for (int i = 0; i < 10; i++) {
                if (!this.sortedCars[i].dirtyFlag
                        && this.sortedCars[i].variant <= 2000) {
                    // Each unordered pair is tested once. Only pairs within 1500 on both axes,
                    // with variant at most 2000, are checked.
                    for (int j = i + 1; j < 10; j++) {
                        if (!this.sortedCars[j].dirtyFlag
                                && this.sortedCars[j].variant <= 2000
                                && Math.abs(this.sortedCars[i].posX - this.sortedCars[j].posX) < 1500
                                && Math.abs(this.sortedCars[i].posZ - this.sortedCars[j].posZ) < 1500) {
                            this.sortedCars[i].checkCollision(this.sortedCars[j], delta, tickCount);
                        }
                    }
                }
            }
            if (!this.currentEvent.crashed) {
                spawnEnemies(delta);
                recycleTraffic(delta);
            }
            for (int p = 0; p < 10; p++)
                this.allCars[p].updatePhysics(delta, tickCount);
        }
        if (this.inGameState == 4 || this.inGameState == 5) {
            this.actors[0].velX = (int) (this.actors[0].velX * 0.95F);
            this.actors[0].velZ = (int) (this.actors[0].velZ * 0.95F);
            for (int i = 0; i < this.currentEvent.animState; i++) {
                this.copCars[0].velX = (int) (this.copCars[0].velX * 0.95F);
                this.copCars[0].velZ = (int) (this.copCars[0].velZ * 0.95F);
            }
        }
        // This must run before updateCamera, which reads the camX/camY/camZ and cameraYaw set here.
        followPlayerCamera(delta);
        updateCamera();
        if (!this.currentEvent.simpleObjects)
            computeVisibleMask();
        checkRaceEnd();
    }

    /** Makes the camera follow the player's vehicle and turn toward its heading. */
    private void followPlayerCamera(int delta) {
        if (this.chaseCameraActive) {
            // Position follows the player unless currentEvent is both crashed and simpleObjects.
            if (!this.currentEvent.crashed || !this.currentEvent.simpleObjects) {
                camX = this.actors[0].posX;
                camY = this.actors[0].posZ;
                camZ = this.actors[0].fixedX;
            }
            int followMode = 0;
            if (followMode == 0) {
                this.cameraTargetHeading = this.actors[0].headingAngle;
                if (this.inGameState == 5 && !this.currentEvent.simpleObjects)
                    this.cameraTargetHeading = cameraYaw + 1048576;
                if (this.inGameState == 4 && !this.currentEvent.simpleObjects
                        && this.currentEvent.frameIndex == 0) {
                    Vehicle vehicle = new Vehicle();
                    // Waypoints are world units >>4, so <<4 gives world units and <<12 adds the 8
                    // fractional bits slideOnTrack expects.
                    this.sectorMap.slideOnTrack(this.allCars[0].waypoints[0] << 12,
                            -this.allCars[0].waypoints[1] << 12, vehicle);
                    camX = this.allCars[0].waypoints[0] << 4;
                    camY = this.allCars[0].waypoints[1] << 4;
                    camZ = vehicle.animState >> 8;
                    this.cameraTargetHeading = (this.allCars[0].waypoints[2] << 8) + 4194304;
                    cameraYaw = (this.allCars[0].waypoints[2] << 8) + 4194304;
                    this.actors[0].nitroTimer = 0;
                    this.impactCameraTimer = 0;
                    this.cameraView = 10;
                    applyModeParams();
                    // The fixed viewpoint skips the heading easing below.
                    return;
                }
                this.cameraTargetHeading &= 16777215;
                if (!this.currentEvent.simpleObjects
                        || !(this.cameraTargetHeading * 2.1457672E-5F < 45.0F) && !(this.cameraTargetHeading * 2.1457672E-5F > 135.0F)) {
                    // Take the shorter way round before easing toward the heading
                    if (cameraYaw - this.cameraTargetHeading <= 8388608) {
                        if (cameraYaw - this.cameraTargetHeading < -8388608)
                            cameraYaw += 16777216;
                    } else
                        cameraYaw -= 16777216;
                    cameraYaw -= this.cameraTargetHeading;
                    // The difference is shifted down before multiplying so the product stays
                    // within int range. The result is masked back to 24 bits.
                    cameraYaw = cameraYaw >> 4;
                    cameraYaw = cameraYaw * (curveValueInterpolated(-delta * 12) >> 4) >> 8;
                    cameraYaw += this.cameraTargetHeading;
                    cameraYaw &= 16777215;
                }
            }
        }
    }

    /** Respawns a rival vehicle at waypoint ahead of or behind the player. */
    private void respawnCopCar(int index, boolean reverse) {
        int wpIndex = this.actors[0].currentWaypoint;
        int respawnSpeed;
        if (!reverse) {
            if (nextRandom() < 1778384896) {
                // Takes the rival 2 waypoints behind the player. On a looped track this wraps and
                // counts back a lap, and with simpleObjects it clamps at 0.
                wpIndex -= 2;
                this.copCars[index].frameIndex = 0;
                if (!this.currentEvent.simpleObjects) {
                    if (wpIndex < 0) {
                        wpIndex += this.copCars[index].waypointCount;
                        this.copCars[index].lapsCompleted--;
                    }
                } else if (wpIndex < 0)
                    wpIndex = 0;
                respawnSpeed = this.actors[0].elapsedTime + 3000;
                // Speed is at least a quarter of maxSpeed.
                if (respawnSpeed < (this.copCars[index].maxSpeed >> 2))
                    respawnSpeed = this.copCars[index].maxSpeed >> 2;
            } else {
                this.copCars[index].frameIndex = 6;
                // Takes the rival 12 waypoints ahead, wrapping and counting a lap, or clamping to
                // the last waypoint with simpleObjects.
                wpIndex += 12;
                if (!this.currentEvent.simpleObjects) {
                    if (wpIndex >= this.copCars[index].waypointCount) {
                        wpIndex -= this.copCars[index].waypointCount;
                        this.copCars[index].lapsCompleted++;
                    }
                } else if (wpIndex >= this.copCars[index].waypointCount)
                    wpIndex = this.copCars[index].waypointCount - 1;
                respawnSpeed = this.actors[0].elapsedTime >> 1;
            }
            // Waypoints use a stride of 5 (x, y, angle, ...). The angle gets 8 extra bits plus a
            // quarter turn, masked to 24 bits.
            this.copCars[index].headingAngle = ((this.copCars[index].waypoints[wpIndex
                    * 5 + 2] << 8) + 4194304 & 16777215);
            this.copCars[index].wrongWay = false;
            this.copCars[index].reverseDirection = false;
        } else {
            wpIndex += 12;
            this.copCars[index].frameIndex = 4;
            if (!this.currentEvent.simpleObjects) {
                if (wpIndex >= this.copCars[index].waypointCount) {
                    wpIndex -= this.copCars[index].waypointCount;
                    this.copCars[index].lapsCompleted++;
                }
            } else if (wpIndex >= this.copCars[index].waypointCount)
                wpIndex = this.copCars[index].waypointCount - 1;
            respawnSpeed = 0;
            // In reverse, half a turn is used instead of a quarter, so this rival faces the
            // opposite way to the forward respawns.
            this.copCars[index].headingAngle = ((this.copCars[index].waypoints[wpIndex
                    * 5 + 2] << 8) + 8388608 & 16777215);
            this.copCars[index].wrongWay = true;
            this.copCars[index].reverseDirection = true;
        }
        if (!this.currentEvent.simpleObjects) {
            this.copCars[index].posZ = this.copCars[index].waypoints[wpIndex * 5
                    + 1] << 4;
        } else
            this.copCars[index].posZ = this.actors[0].posZ;
        this.copCars[index].posX = this.copCars[index].waypoints[wpIndex * 5 + 0] << 4;
        this.copCars[index].currentWaypoint = wpIndex;
        this.copCars[index].settleOnWaypoint(wpIndex);
        // A value of 2000 keeps the rival within the variant <= 2000 collision check in updateRace.
        this.copCars[index].variant = 2000;
        this.copCars[index].sceneryModel = 0;
        this.copCars[index].timer = 0;
        String label = this.copCars[index].objectsFile;
        // A negated unit vector times speed, scaled back by 2^14.
        this.copCars[index].velX = (-sinInterpolated(this.copCars[index].headingAngle >> 8) * respawnSpeed >> 14);
        this.copCars[index].velZ = (-cosInterpolated(this.copCars[index].headingAngle >> 8) * respawnSpeed >> 14);
        this.copCars[index].elapsedTime = 0;
        this.copCars[index].crashed = false;
        this.copCars[index].soundTimer = 0;
        this.copCars[index].currentMaxSpeed = this.copCars[index].maxSpeed;
        this.copCars[index].count = 0;
        this.copSpawnTimer = 0;
    }


    // Recycles traffic cars left behind and respawns them on a free route point ahead of the player.
    private void recycleTraffic(int dt) {
        // Traffic is recycled only when the stage has traffic or is in open mode.
        if (currentEvent.overlayModel != -1 || currentEvent.simpleObjects) {
            for (int idx = 0; idx < 3; idx++) {
                Vehicle car = trafficCars[idx];
                // A car is recycled once the player has covered more than 2000 distance and the
                // car is either inactive or has idled over 1000 ticks.
                if (actors[0].elapsedTime > 2000 && (car.variant > 1000 || car.dirtyFlag)) {
                    car.dirtyFlag = true;
                    car.elapsedTime = 0;
                    car.velX = 0;
                    car.velZ = 0;
                    boolean reversed;
                    if (currentEvent.simpleObjects) {
                        // Bits 16-17 of the random value pick one of four routes. Routes 1 and 2
                        // are driven reversed and flipped.
                        switch (nextRandom() >> 16 & 3) {
                            case 0:
                                car.assignRoute(mainRoutePoints, mainRoutePointCount, mainRouteSpacing);
                                reversed = false;
                                car.reverseDirection = false;
                                break;
                            case 1:
                                car.assignRoute(alternateRoutePoints, alternateRoutePointCount, alternateRouteSpacing);
                                reversed = true;
                                car.reverseDirection = true;
                                break;
                            case 2:
                                car.assignRoute(thirdRoutePoints, thirdRoutePointCount, thirdRouteSpacing);
                                reversed = true;
                                car.reverseDirection = true;
                                break;
                            default:
                                reversed = false;
                                car.assignRoute(fourthRoutePoints, fourthRoutePointCount, fourthRouteSpacing);
                                car.reverseDirection = false;
                                break;
                        }
                    } else {
                        car.assignRoute(trafficRoutePoints, trafficRoutePointCount, trafficRouteSpacing);
                        car.reverseDirection = false;
                        reversed = false;
                    }
                    car.wrongWay = reversed;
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
                        int nx = -sinInterpolated(cameraYaw >> 8);
                        int ny = -cosInterpolated(cameraYaw >> 8);
                        int px = car.waypoints[slotOffset + 0] << 4;
                        int pz = car.waypoints[slotOffset + 1] << 4;
                        // The point must lie in front of the camera: its offset from camX/camY,
                        // dotted with the negated sine and cosine of cameraYaw, has to be
                        // positive.
                        if ((px - camX) * nx + (pz - camY) * ny > 0) {
                            int k;
                            // Scans all ten shared vehicles. Any active one on a different route
                            // within 1000 units of the point blocks the spawn (1000 squared is
                            // 1000000). k reaches 10 only when nothing broke out of the loop.
                            for (k = 0; k < 10; k++) {
                                Vehicle other = sortedCars[k];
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
                                car.headingAngle = (angle & 0xffffff);
                                car.posX = px;
                                car.posZ = pz;
                                car.fixedX = actors[0].fixedX;
                                car.currentWaypoint = slot;
                                // The car is placed at the chosen slot and given velocity along
                                // its new heading at cruise speed before its first step.
                                car.settleOnWaypoint(slot);
                                car.variant = 0;
                                car.sceneryModel = 0;
                                car.timer = 0;
                                car.velX = (-sinInterpolated(car.headingAngle >> 8) * gravity) >> 14;
                                car.velZ = (-cosInterpolated(car.headingAngle >> 8) * gravity) >> 14;
                                car.scaleShift = 0;
                                car.headingRate = 0;
                                car.crashed = false;
                                car.elapsedTime = 0;
                                car.currentMaxSpeed = car.maxSpeed;
                                car.stepPhysics(dt);
                                car.resourceId = 0;
                                car.count = 0;
                                // altLine must be captured before the open-mode assignRoute
                                // below, because that call resets waypoints to the main track while
                                // the car keeps driving on its chosen one.
                                car.altLine = car.waypoints;
                                if (currentEvent.simpleObjects) {
                                    car.assignRoute(mainRoutePoints, mainRoutePointCount, mainRouteSpacing);
                                }
                            }
                        }
                    }
                } else {
                    if (car.variant <= 1000) {
                        int dx = actors[0].posX - car.posX;
                        int dz = actors[0].posZ - car.posZ;
                        // Keeps a live car that is still within 2000 units or not behind the
                        // player. Otherwise variant is forced past 1000 so the next pass treats
                        // it as stale.
                        if (Math.abs(dx) + Math.abs(dz) <= 2000 || dx * -sinInterpolated(cameraYaw >> 8) + dz * -cosInterpolated(cameraYaw >> 8) <= 0) {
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

    // Runs one step of stage loading per call; loadingStep selects the step and advances afterwards.
    private void loadStage(int dt) {
        // loadingStep 0 does no work but still advances. Once loadingStep reaches 15, nothing runs and
        // it stops advancing, so loading is finished.
        if (loadingStep >= 0 && loadingStep < 15) {
            switch (loadingStep) {
                case 1:
                    loadSprite(364, false);
                    for (int idx = 0; idx < 9; idx++) {
                        loadSprite(countdownDigitSprites[idx], false);
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        loadSprite(countdownGoSprites[loadedLanguage][idx], false);
                    }
                    loadSprite(wrongWayWarningSprites[loadedLanguage], false);
                    loadSprite(resultBannerSprites[loadedLanguage], false);
                    loadSprite(bustedBannerSprites[loadedLanguage], false);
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
                    loadSprite(clockLabelSprites[loadedLanguage], false);
                    loadSprite(lapLabelSprites[loadedLanguage], false);
                    loadSprite(positionLabelSprites[loadedLanguage], false);
                    loadSprite(272, false);
                    loadSprite(368, false);
                    loadSound(639);
                    break;
                case 2: {
                    // The collections before and after the scene load free memory that the load
                    // would otherwise have to share.
                    System.gc();
                    loadLevelMeshes(currentEvent.objectsFile);
                    System.gc();
                    break;
                }
                case 3:
                    loadSprite(currentEvent.resourceId, false);
                    loadSceneryObjects(currentEvent.shadowModel);
                    if (!currentEvent.simpleObjects) {
                        loadVisibilityGraph(currentEvent.sceneryModel);
                    }
                    System.gc();
                    break;
                case 4: {
                    for (int idx = 0; idx < 3; idx++) {
                        copCars[idx] = new Vehicle(this, false, false);
                        copCars[idx].initialize(-(idx + 1));
                        copCars[idx].assignRoute(mainRoutePoints, mainRoutePointCount, mainRouteSpacing);
                        copCars[idx].dirtyFlag = true;
                        copCars[idx].isPolice = true;
                        copCars[idx].extraModel = 112;
                        if (idx != 0) {
                            // copCars 1 and 2 share the model object of copCars[0]. Only
                            // index 0 loads model 6, so it must be handled first.
                            copCars[idx].leader = copCars[0].leader;
                        } else {
                            copCars[idx].leader.setCarModel(6, false, false);
                        }
                        copCars[idx].applyLevel(6);
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        trafficCars[idx] = new Vehicle(this, false, false);
                        // trafficCars take ids -10 to -12 and copCars -1 to -3, keeping both
                        // apart from the actor ids 0 to 3.
                        trafficCars[idx].initialize(-(idx + 10));
                        trafficCars[idx].dirtyFlag = true;
                        trafficCars[idx].persistent = true;
                        trafficCars[idx].applyLevel(-1);
                        if (currentEvent.overlayModel != -1 || currentEvent.simpleObjects) {
                            int slot = Math.abs(nextRandom()) % 5;
                            trafficCars[idx].leader.setAppearance(-1);
                            trafficCars[idx].leader.lapSplits[1] = -1;
                            trafficCars[idx].leader.setCarModel(slot, false, false);
                            trafficCars[idx].leader.applyTexture();
                        }
                    }
                    // For example, currentEvent.levelType 3 gives aiLateralPullLimit 400 and uses tier 1, since 3 / 2
                    // is 1.
                    aiLateralPullLimit = 100 + currentEvent.levelType * 100;
                    int limit;
                    switch (currentEvent.levelType / 2) {
                        case 0:
                            aiCatchUpGap = 15;
                            aiCatchUpBoost = 4;
                            aiLeadSlowdownRange = 0;
                            aiLeadSlowdown = 60;
                            damageMultiplier = 1.0F;
                            limit = 5;
                            break;
                        case 1:
                            aiCatchUpGap = 10;
                            aiCatchUpBoost = 8;
                            aiLeadSlowdownRange = 0;
                            aiLeadSlowdown = 40;
                            damageMultiplier = 1.2F;
                            limit = 8;
                            break;
                        case 2:
                            aiCatchUpGap = 10;
                            aiCatchUpBoost = 8;
                            aiLeadSlowdownRange = 5;
                            aiLeadSlowdown = 30;
                            limit = 12;
                            damageMultiplier = 1.2F;
                            break;
                        default:
                            aiCatchUpGap = 8;
                            aiCatchUpBoost = 15;
                            aiLeadSlowdownRange = 8;
                            aiLeadSlowdown = 30;
                            damageMultiplier = 1.4F;
                            limit = 17;
                            break;
                    }
                    heatPerHit = limit;
                    // Mode 1 overrides the tier values after they are set: aiCatchUpGap drops to 1 and
                    // the tier's aiCatchUpBoost is tripled.
                    if (currentEvent.frameIndex == 1) {
                        aiCatchUpGap = 1;
                        aiCatchUpBoost *= 3;
                        break;
                    }
                    break;
                }
                case 5:
                    // With currentEvent.reverseDirection set, the stage carries over player.velZ.
                    // Otherwise speed is 100 in mode 5 and 0 in all other modes.
                    currentEvent.currentMaxSpeed = !currentEvent.reverseDirection ? currentEvent.frameIndex != 5 ? 0 : 100 : player.velZ;
                    cameraView = !currentEvent.simpleObjects ? 0 : 1;
                    applyModeParams();
                    break;
                case 6: {
                    loadTrack(currentEvent.propModel);
                    loadRoutes(currentEvent.bodyModel, currentEvent.overlayModel);
                    if (!currentEvent.simpleObjects) {
                        if (currentEvent.reverseDirection && currentEvent.handling == -1) {
                            switch (currentEvent.levelType / 2) {
                                case 0:
                                    currentEvent.currentMaxSpeed += 25;
                                    break;
                                case 1:
                                    currentEvent.currentMaxSpeed += 35;
                                    break;
                                case 2:
                                    currentEvent.currentMaxSpeed += 55;
                                    break;
                                case 3:
                                    currentEvent.currentMaxSpeed += 75;
                                    break;
                            }
                        }
                    } else {
                        // Open mode skips two points at each end. openRoadSpanX is the X span
                        // between point 2 and point mainRoutePointCount - 2.
                        openRoadStartPoint = 2;
                        openRoadEndPoint = mainRoutePointCount - openRoadStartPoint;
                        int startX = mainRoutePoints[openRoadStartPoint * 5 + 0] << 4;
                        openRoadSpanX = Math.abs((mainRoutePoints[openRoadEndPoint * 5 + 0] << 4) - startX);
                        currentEvent.currentMaxSpeed = 100;
                    }
                    // The clamp runs after both branches, so the open-mode speed of 100 and any
                    // tier bonus end up at most 85.
                    if (currentEvent.currentMaxSpeed > 85) {
                        currentEvent.currentMaxSpeed = 85;
                    }
                    // The start point is route point openRoadStartPoint. Outside open mode openRoadStartPoint is
                    // not set in this step, so its current value is used.
                    camX = mainRoutePoints[openRoadStartPoint * 5 + 0] << 4;
                    camY = mainRoutePoints[openRoadStartPoint * 5 + 1] << 4;
                    camZ = 0;
                    // With no checkpoint record (specialModel -1), only modes 6 and 1 keep the
                    // indicator mesh; every other mode clears it.
                    if (currentEvent.specialModel == -1) {
                        if (currentEvent.frameIndex == 6 || currentEvent.frameIndex == 1) {
                            loadOverlayMesh("indicator.m3g");
                            break;
                        } else {
                            indicatorMesh = null;
                        }
                    } else {
                        loadVertexOffsets(currentEvent.specialModel);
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
                        actors[idx].assignRoute(mainRoutePoints, mainRoutePointCount, mainRouteSpacing);
                        actors[idx].snapToWaypoint();
                        actors[idx].dirtyFlag = true;
                        actors[idx].applyLevel(0);
                    }
                    // Modes 3 and 16 start from checkpointPositions[0] and [1] instead of the route
                    // start point.
                    if (currentEvent.frameIndex == 3 || currentEvent.frameIndex == 16) {
                        int x = checkpointPositions[0];
                        int z = checkpointPositions[1];
                        actors[0].nextCheckpointIndex = 2;
                        camX = x;
                        camY = z;
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        copCars[idx].assignRoute(mainRoutePoints, mainRoutePointCount, mainRouteSpacing);
                        copCars[idx].dirtyFlag = true;
                        copCars[idx].isPolice = true;
                        copCars[idx].extraModel = 112;
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        trafficCars[idx].dirtyFlag = true;
                        trafficCars[idx].persistent = true;
                        if ((currentEvent.overlayModel != -1 || currentEvent.simpleObjects) && trafficCars[idx].leader.mesh == null) {
                            int slot = Math.abs(nextRandom()) % 5;
                            trafficCars[idx].leader.setAppearance(-1);
                            trafficCars[idx].leader.lapSplits[1] = -1;
                            trafficCars[idx].leader.setCarModel(slot, false, false);
                            trafficCars[idx].leader.applyTexture();
                        }
                    }
                    break;
                case 8:
                    // A failure in chooseVehicleTypes is swallowed, so setup of the player vehicle below
                    // always runs.
                    try {
                        chooseVehicleTypes();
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
                    // beyond currentEvent.stage are skipped.
                    int idx = loadingStep - 9 + 1;
                    if (idx < currentEvent.stage + 1) {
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
                        // byte is the model id passed to setCarModel.
                        actors[idx].leader.setAppearance(vehicleTypes[idx] > 255 ? vehicleTypes[idx] : -1);
                        actors[idx].leader.setCarModel(vehicleTypes[idx] & 255, false, true);
                        actors[idx].leader.reverseDirection = false;
                        actors[idx].applyLevel(vehicleTypes[idx] & 255);
                    }
                    break;
                }
                case 12: {
                    for (int idx = 0; idx < 4; idx++) {
                        actors[idx].posX = camX;
                        actors[idx].posZ = camY;
                        actors[idx].peakSpeedReading = 0;
                        actors[idx].snapToWaypoint();
                    }
                    int nx = -sinInterpolated(actors[0].headingAngle >> 8);
                    boolean leftSide = false;
                    int ny = -cosInterpolated(actors[0].headingAngle >> 8);
                    int perpAngle = actors[0].headingAngle + 4194304;
                    int perpX = -sinInterpolated(perpAngle >> 8);
                    int perpY = -cosInterpolated(perpAngle >> 8);
                    for (int idx = 0; idx < 4; idx++) {
                        // Grid slots sit 1, 1001, 2001 and 3001 units along the negated heading
                        // direction. Each is pushed 400 units sideways along the perpendicular
                        // heading, alternating -400, +400, -400, +400.
                        int dist = 1 + idx * 1000;
                        actors[idx].posX = camX + ((dist * nx) >> 14);
                        actors[idx].posZ = camY + ((ny * dist) >> 14);
                        int side = !leftSide ? -400 : 400;
                        actors[idx].posX += (perpX * side) >> 14;
                        actors[idx].posZ += (perpY * side) >> 14;
                        if (leftSide) {
                            leftSide = false;
                        } else {
                            leftSide = true;
                        }
                        actors[idx].snapToWaypoint();
                    }
                    if (currentEvent.frameIndex == 3 || currentEvent.frameIndex == 16) {
                        int x = checkpointPositions[0];
                        int z = checkpointPositions[1];
                        // Heading for modes 3 and 16 comes from the vector from checkpointPositions[0..1] to
                        // checkpointPositions[3..4], negated and shifted into the upper bits before
                        // assignRoute, then masked to 24 bits.
                        int dxv = -(checkpointPositions[3] - x) << 16;
                        int dzv = -(checkpointPositions[4] - z) << 16;
                        camX = x;
                        camY = z;
                        actors[0].headingAngle = computeAngle(dxv, dzv) & 16777215;
                    }
                    int firstWaypointX = (actors[0].waypoints[0] << 4);
                    // Average X spacing per route point plus openRoadSpanX. For example, an X span
                    // of 16000 over 8 points gives 2000 + openRoadSpanX. pointCount must be non-zero
                    // here.
                    openRoadLapShiftX = (Math.abs((actors[0].waypoints[(actors[0].waypointCount - 1) * 5 + 0] << 4) - firstWaypointX) / actors[0].waypointCount) + openRoadSpanX;
                    cameraTargetHeading = actors[0].headingAngle;
                    // cameraYaw is the facing that recycleTraffic uses for its ahead/behind tests,
                    // so it starts equal to the player's heading.
                    cameraYaw = cameraTargetHeading;
                    break;
                }
                case 13:
                    if (currentEvent.animState < 0) {
                        // Default AI level follows currentEvent.levelType: below 2 gives 1, below 6 gives 2,
                        // anything higher gives 3. A level already set to 0 or above is kept.
                        currentEvent.animState = currentEvent.levelType < 2 ? 1 : currentEvent.levelType < 6 ? 2 : 3;
                    }
                    sortedCars = new Vehicle[10];
                    allCars = new Vehicle[10];
                    for (int idx = 0; idx < 4; idx++) {
                        sortedCars[idx] = actors[idx];
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        // sortedCars and allCars hold the same ten vehicles in the same layout: 0-3
                        // actors, 4-6 copCars, 7-9 trafficCars. recycleTraffic relies on this
                        // count of 10.
                        sortedCars[idx + 4] = copCars[idx];
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        sortedCars[idx + 4 + 3] = trafficCars[idx];
                    }
                    for (int idx = 0; idx < 4; idx++) {
                        allCars[idx] = actors[idx];
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        allCars[idx + 4] = copCars[idx];
                    }
                    for (int idx = 0; idx < 3; idx++) {
                        allCars[idx + 4 + 3] = trafficCars[idx];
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
                    // Bystanders stay hidden after setup. recycleTraffic brings them in during play.
                    for (int idx = 0; idx < 3; idx++) {
                        trafficCars[idx].dirtyFlag = true;
                    }
                    followPlayerCamera(100);
                    updateCamera();
                    break;
                case 14:
                    // Quick start clears timing and the prologue story flag and forces the player's vehicle
                    // type to 1026, which is model 2 with an override.
                    if (currentEvent.dirtyFlag) {
                        prologueStoryTriggered = false;
                        currentEvent.animState = 0;
                        playerRoadWraps = 0;
                        currentEvent.wrongWay = false;
                        vehicleTypes[0] = 1026;
                        setupActorCar(0, vehicleTypes[0]);
                        lastInput = -1;
                    }
                    if (currentEvent.timer != 2) {
                        if (!currentEvent.simpleObjects) {
                            if (currentEvent.frameIndex != 7) {
                                if (currentEvent.frameIndex != 5) {
                                    if (currentEvent.frameIndex != 16) {
                                        // The viewport is chosen by opponent count: 24, 25 or 26
                                        // for one to three rivals.
                                        switch (currentEvent.stage) {
                                            case 1:
                                                setupCutsceneCamera(24, 1);
                                                break;
                                            case 2:
                                                setupCutsceneCamera(25, 1);
                                                break;
                                            case 3:
                                                setupCutsceneCamera(26, 1);
                                                break;
                                        }
                                        placeCameraAtWaypoint(0);
                                    } else {
                                        setCamera(0, 0, 0, 0, 0, 0x400000);
                                        setupCutsceneCamera(21, 1);
                                        placeCameraAtWaypoint(0);
                                    }
                                } else {
                                    setCamera(0, 0, 0, 0, 0, 0x400000);
                                    setupActorCar(1, 6);
                                    setupActorCar(2, 6);
                                    setupCutsceneCamera(22, 1);
                                    placeCameraAtWaypoint(0);
                                }
                            } else {
                                setCamera(0, 0, 0, 0, 0, 0x400000);
                                setupCutsceneCamera(21, 1);
                                placeCameraAtWaypoint(0);
                            }
                        } else if (currentEvent.frameIndex == 6) {
                            setupActorCar(0, 6);
                            setupActorCar(1, 2562);
                            setupCutsceneCamera(27, 1);
                            setCamera(0, 0, 0, 0, 0, 0x400000);
                        } else {
                            setCamera(0, 0, 0, 0, 0, 0x400000);
                            setupCutsceneCamera(15, 1);
                        }
                    } else {
                        chooseStoryScript();
                    }
                    minimapRequested = false;
                    minimapMeshes = null;
                    // Open mode loads the minimap only where its HUD draws the map (drawSpeedDial):
                    // the chase (mode 6) and track 7. Elsewhere it leaves minimapMeshes null.
                    if (!currentEvent.simpleObjects || currentEvent.frameIndex == 6 || currentEvent.levelType == 7) {
                        String minimap;
                        // Tracks come in pairs, so levelType / 2 picks the minimap.
                        switch (currentEvent.levelType / 2) {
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
                        minimapMeshes = loadMeshes(minimap, 1);
                        diamondMeshes = loadMeshes("diamonds.m3g", 1);
                    }
                    break;
            }
            loadingStep++;
        }
    }


    /**
     * Runs one story-script opcode; its operands are then read in order with nextSequenceValue.
     * Returns false after the story closes (-99, -6) and for -12, -4 and -7 outside practice.
     * Returns true otherwise, including for unknown opcodes, which only log an assert.
     */
    private boolean runStoryCommand(int command) {
        // The mode is cleared first, so opcodes that set no mode leave it at 0. A chained -11
        // command resets it again when it recurses.
        storyMode = 0;
        switch (command) {
            case -99:
                flushPendingCommands();
                return false;
            case -13:
            case -2:
            case -1:
                {
                    // Operand order is picture sprite id, then text id, then an optional sub-text id.
                    // Reading them in any other order misaligns the rest of the script.
                    storyPictureId = nextSequenceValue();
                    storyTextId = nextSequenceValue();
                    int mode;
                    switch (command) {
                        case -13:
                            mode = 7;
                            storyMode = mode;
                            break;
                        case -2:
                            mode = 2;
                            storyMode = mode;
                            break;
                        case -1:
                            mode = 1;
                            storyMode = mode;
                            break;
                        default:
                            break;
                    }
                    String line = new String(strings[storyTextId]);
                    // The sub-text is taken only while script values remain. Otherwise -1 marks
                    // that there is none.
                    if (readNextCounted() > 0) {
                        storySubTextId = nextSequenceValue();
                        line = new StringBuffer().append(line).append(" ").append(strings[storySubTextId]).toString();
                    } else {
                        storySubTextId = -1;
                    }
                    // -13 appends the money label directly followed by the amount, with no space
                    // between them. For example, money 500 gives line + " " + label + "500".
                    if (command == -13) {
                        text = new StringBuffer().append("").append(eventInfo.brakeTime).toString();
                        String moneyLabel = new String(strings[362]);
                        String moneyText = new StringBuffer().append(moneyLabel).append(text).toString();
                        line = new StringBuffer().append(line).append(" ").append(moneyText).toString();
                    }
                    // The text wraps to screenWidth - 5 at half height plus 15. On a 240x320
                    // screen that is width 235 at y 175. The returned line count drives the
                    // scroll.
                    wrappedLineCount = font.countWrappedLines(line, 0, line.length(), screenWidth - 5, (screenHeight >> 1) + 15, 1, 0);
                    scrollOffset = 0;
                    visibleLineSpan = 2;
                    Throwable error;
                    try {
                        // The new picture is loaded before the previous, different one is
                        // released. Bit 1 means a story picture is already loaded.
                        loadSprite(storyPictureId, false);
                        if ((storySpriteFlags & 1) != 0 && loadedStoryPicture != storyPictureId) {
                            releaseSprite(loadedStoryPicture);
                        }
                        storySpriteFlags |= 1;
                        loadedStoryPicture = storyPictureId;
                        // Bits 8 and 2 make sprites 82 (mode 2 only) and 56 load once, until
                        // storySpriteFlags is cleared.
                        if ((storySpriteFlags & 8) == 0 && storyMode == 2) {
                            storySpriteFlags |= 8;
                            loadSprite(82, false);
                        }
                        if ((storySpriteFlags & 2) == 0) {
                            storySpriteFlags |= 2;
                            loadSprite(56, false);
                        }
                        return true;
                    } catch (Exception caught) {
                        error = caught;
                        error.printStackTrace();
                    } catch (Error caught) {
                        error = caught;
                    }
                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 554, error.toString());
                    return true;
                }
            case -12:
                break;
            case -11:
                {
                    clearStoryText();
                    // -11 runs the next script value as a command of its own. That command's
                    // result is discarded and true is returned.
                    runStoryCommand(nextSequenceValue());
                    return true;
                }
            case -10:
                storyTextId = nextSequenceValue();
                storyMode = 5;
                wrappedLineCount = font.countWrappedLines(strings[storyTextId], 0, strings[storyTextId].length(), screenWidth - 5, (screenHeight >> 1) + 15, 1, 0);
                scrollOffset = 0;
                visibleLineSpan = 2;
                try {
                    // Bit 4 makes sprite 52 load once for -10 text until storySpriteFlags is cleared.
                    if ((storySpriteFlags & 4) == 0) {
                        storySpriteFlags |= 4;
                        loadSprite(52, false);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 713, e.toString());
                    return true;
                } catch (Error e) {
                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 713, e.toString());
                    return true;
                }
            case -9:
                storyTextId = nextSequenceValue();
                storyMode = 4;
                return true;
            case -7:
                {
                    // The checkpoint operand is consumed even outside practice mode, so the script
                    // stays aligned when nothing happens.
                    int checkpoint = nextSequenceValue();
                    // In practice mode, -7 restarts from the checkpoint with score 100, one life
                    // and no medal, then switches to state 1.
                    if (currentEvent.visible) {
                        currentEvent.currentMaxSpeed = 100;
                        currentEvent.nitroCharges = 1;
                        currentEvent.stage = 0;
                        currentEvent.handling = checkpoint;
                        enterState(1);
                        return true;
                    }
                    break;
                }
            case -6:
                flushPendingCommands();
                storyMode = 6;
                // Result 2 advances the career only when the mission is completed and the selected
                // stage is not behind player.frameIndex.
                if (scriptKind == 2) {
                    int leave = 1;
                    resolved: {
                        if (currentEvent.finished && stageIndex >= player.frameIndex) {
                            // In chapter 3, the story opens screen 4098 instead of advancing.
                            // leave is cleared only if that succeeds, so a failure still runs
                            // finishStory.
                            if (eventInfo.count != 3) {
                                player.advanceChapter();
                                eventInfo.count = player.frameIndex;
                                // Credits are charged for the selected stage and clamped at zero.
                                // For example, 30 credits with a cost of 50 leaves 0.
                                player.velX -= finalRaceFees[stageIndex];
                                if (player.velX < 0) {
                                    player.velX = 0;
                                }
                                // player.fixedX (the last stage) is only updated while the stage is 3 or lower.
                                if (player.frameIndex <= 3) {
                                    player.fixedX = player.frameIndex;
                                }
                                player.storeProfile();
                            } else {
                                Throwable error;
                                try {
                                    clearScene();
                                    changeState(4098);
                                    leave = 0;
                                    break resolved;
                                } catch (Exception caught) {
                                    error = caught;
                                    error.printStackTrace();
                                } catch (Error caught) {
                                    error = caught;
                                }
                                failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 848, error.toString());
                            }
                        }
                    }
                    if (leave != 0) {
                        finishStory();
                    }
                } else if (scriptKind != 3) {
                    if (!currentEvent.visible) {
                        if (scriptKind == 4) {
                            currentEvent.enabled = false;
                        } else {
                            if (scriptKind != 5) {
                                // The best checkpoint only moves forward, to one past the
                                // checkpoint reached. A best of 2 with checkpoint 2 becomes 3, and
                                // a best of 5 with checkpoint 2 is kept.
                                if (player.storyProgress[eventInfo.count] <= currentEvent.handling) {
                                    player.storyProgress[eventInfo.count] = currentEvent.handling + 1;
                                    player.velZ = currentEvent.currentMaxSpeed;
                                    player.storeProfile();
                                }
                            } else {
                                // Result 5 saves the score whatever checkpoint was reached.
                                player.velZ = currentEvent.currentMaxSpeed;
                                player.storeProfile();
                            }
                            finishStory();
                        }
                    } else {
                        // Finishing in practice mode marks the profile finished and resets the
                        // chapter's best checkpoint to 0.
                        player.reverseDirection = true;
                        player.storyProgress[eventInfo.count] = 0;
                        player.storeProfile();
                        finishStory();
                    }
                } else {
                    finishStory();
                }
                scriptCursor = 0;
                return false;
            case -5:
                clearScene();
                flushPendingCommands();
                enterState(1);
                return true;
            case -4:
                player.advanceChapter();
                break;
            case -3:
                {
                    int sceneId = nextSequenceValue();
                    // Scene -2 picks the medal scene: medals 1, 2 and 3 map to scenes 24, 25 and
                    // 26. Any other medal value leaves -2 as the scene id.
                    if (sceneId == -2) {
                        switch (currentEvent.stage) {
                            case 1:
                                sceneId = 24;
                                break;
                            case 2:
                                sceneId = 25;
                                break;
                            case 3:
                                sceneId = 26;
                                break;
                            default:
                                break;
                        }
                    }
                    clearScene();
                    setupCutsceneCamera(sceneId, 8);
                    // Story playback picks a camera per scene. Practice and replay use the fixed
                    // 84000 camera, lowered by 750 for scenes 0, 1, 2 and 16.
                    if (!currentEvent.visible && !currentEvent.replay) {
                        if (sceneId != 5 && sceneId != 4) {
                            if (sceneId != 3) {
                                placeCameraAtWaypoint(0);
                            } else {
                                setCamera(-15616, 22784, -128, 0, 0, 1048576);
                            }
                        } else {
                            setCamera(-64512, 25600, 0, 0, 0, 0);
                        }
                    } else {
                        switch (sceneId) {
                            case 0:
                            case 1:
                            case 2:
                            case 16:
                                setCamera(84000, -750, 0, 0, 0, 4194304);
                                break;
                            default:
                                setCamera(84000, 0, 0, 0, 0, 4194304);
                                break;
                        }
                    }
                    int actorIndex = 0;
                    int actorCount = nextSequenceValue();
                    // Outside stage 1, scenes 8 and 15 start at actor 1 and raise the count by
                    // one. The same number of actor values is read, but indices shift. For
                    // example, a count of 3 places actors 1, 2 and 3.
                    if ((sceneId == 8 || sceneId == 15) && stageIndex != 1) {
                        actorCount++;
                        actorIndex = 1;
                    }
                    for (; actorIndex < actorCount; actorIndex++) {
                        // A skipped actor still consumes its value, keeping the script position in
                        // step.
                        if (!isCutsceneActorSkipped(sceneId, actorIndex)) {
                            setupActorCar(actorIndex, nextSequenceValue());
                        } else {
                            nextSequenceValue();
                        }
                    }
                    actorStep = 0;
                    enterState(7);
                    return true;
                }
            default:
                failAssert(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 950);
                return true;
        }
        return false;
    }

    /**
     * Clears the story text before -11 runs its chained command: no text, no sub-text and no
     * scrolled lines remain.
     */
    private void clearStoryText() {
        storyTextId = 0;
        storySubTextId = -1;
        wrappedLineCount = 0;
        scrollOffset = 0;
    }

    public final synchronized void paint(Graphics graphics) {
        // While suspended nothing is drawn, and screenGraphics is left untouched.
        if (!canvasHidden) {
            screenGraphics = graphics;
            painted: {
                if (!forcedRepaintRunning) {
                    if (!canvasHidden && gameStarted && updatedSinceSetup) {
                        Throwable error;
                        try {
                            // Flag 0x2000 draws the game states. Otherwise 0x1000 draws the
                            // splash, and failing both, 0x4000 draws the intro.
                            if ((flags & 0x2000) != 0) {
                                if (!busy) {
                                    int state = this.inGameState;
                                    if (state != 1) {
                                        if (state != 4 && state != 6 && state != 5) {
                                            if (state != 3) {
                                                if (state != 2) {
                                                    if (state != 7) {
                                                        if (state != 8) {
                                                            // State 9 shows a tip. pendingTip must be exactly
                                                            // one of the bits 1, 2, 4, 8 or 16; any other value
                                                            // asserts and falls back to text 0.
                                                            if (state == 9) {
                                                                renderFrame();
                                                                setClipRect(0, 0, screenWidth, screenHeight);
                                                                int tipText = 0;
                                                                switch (pendingTip) {
                                                                    case 1:
                                                                        tipText = 103;
                                                                        break;
                                                                    case 2:
                                                                        tipText = 104;
                                                                        break;
                                                                    case 4:
                                                                        tipText = 101;
                                                                        break;
                                                                    case 8:
                                                                        tipText = 102;
                                                                        break;
                                                                    case 16:
                                                                        tipText = 105;
                                                                        break;
                                                                    default:
                                                                        failAssert(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_tip_share.hpp",
                                                                                51);
                                                                        break;
                                                                }
                                                                // The tip's bit is recorded in shownTipFlags as soon as
                                                                // it is drawn.
                                                                shownTipFlags |= pendingTip;
                                                                font.drawWrapped(strings[tipText], 0, strings[tipText].length(), screenWidth - 30, screenWidth >> 1, screenHeight >> 2, 1,
                                                                        0, -1, -1);
                                                                drawStatusBar();
                                                                drawTextAt(12, 0);
                                                            }
                                                        } else {
                                                            drawStory();
                                                        }
                                                    } else if (cutsceneLength > 0) {
                                                        if (!currentEvent.replay) {
                                                            updateCamera();
                                                        }
                                                        renderFrame();
                                                        drawStatusBar();
                                                        drawSprite(312, 0,
                                                                (22 - (short) ((resourceTable[313] & 0xffff) >> 0) >> 1) + (screenHeight - 22));
                                                        drawTextAt(394, 1);
                                                    }
                                                } else {
                                                    drawLoading();
                                                }
                                            } else {
                                                drawPauseMenu();
                                            }
                                        } else {
                                            drawResults();
                                        }
                                    } else {
                                        renderFrame();
                                    }
                                }
                            } else if ((flags & 0x1000) == 0) {
                                if ((flags & 0x4000) != 0) {
                                    drawSplash();
                                }
                            } else {
                                drawFrontEnd();
                            }
                            paintDoneTime = System.currentTimeMillis();
                            frameTime = paintDoneTime - lastPaintEndTime;
                            // The delta is clamped to at least 1 ms, so the FPS division below
                            // never divides by zero. For example, 40 ms gives 25.
                            if (frameTime <= 0L) {
                                frameTime = 1L;
                            }
                            if (showFps) {
                                int fps = (int) (1000 / frameTime);
                                fillRect(screenWidth - 32, 8, 32, 14, 0);
                                font.setColorComponents(255, 255, 255);
                                text = new StringBuffer().append("").append(fps).toString();
                                font.drawString(text, 0, text.length(), screenWidth - 16, 8, 1);
                            }
                            // lastPaintEndTime is taken after the FPS text is drawn, so the next
                            // delta includes that drawing time.
                            lastPaintEndTime = System.currentTimeMillis();
                            break painted;
                        } catch (Exception caught) {
                            error = caught;
                            error.printStackTrace();
                        } catch (Error caught) {
                            error = caught;
                        }
                        failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 852, error.toString());
                    }
                } else {
                    // (screenWidth - 16) >> 1 centres the loading image. For example, 240 gives
                    // 112.
                    drawSprite(616, screenWidth - 16 >> 1, screenHeight - 24 >> 1);
                }
            }
            // screenGraphics is valid only during paint. Helpers called outside paint see null.
            screenGraphics = null;
        }
    }

    /**
     * Draws the race HUD, the off-road warning, the start countdown, timed messages and the
     * optional debug position.
     */
    private void drawRaceOverlay() {
        drawHud();
        if (currentEvent.frameIndex == 0 || currentEvent.frameIndex == 7) {
            int time;
            // In stages 0 and 7, the warning appears after 1500 ms of the player car being
            // off-road, intact and moving. Leaving that condition resets the timer.
            if (actors[0].wrongWay && !actors[0].crashed && actors[0].elapsedTime > 0) {
                // A value of 0 means no timer is running. A start recorded at raceClock 0
                // therefore restarts on the next frame.
                if (wrongWayStartTime != 0) {
                    if (this.raceClock - wrongWayStartTime > 1500) {
                        int warningX = (screenWidth >> 1) - 88;
                        drawSprite(wrongWayWarningSprites[loadedLanguage], warningX, screenHeight >> 1);
                    }
                } else {
                    time = this.raceClock;
                    wrongWayStartTime = time;
                }
            } else if (wrongWayStartTime > 0) {
                time = 0;
                wrongWayStartTime = time;
            }
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        // raceClock counts milliseconds from the start of the countdown. The race clock begins at
        // 5000, and the countdown area is drawn until 6000.
        if (this.raceClock < 6000) {
            if (currentEvent.visible && prologueStoryTriggered && this.raceClock < 4000) {
                // Once the player has wrapped round the open road (playerRoadWraps nonzero), the
                // clock jumps straight to 6000 and returns, skipping messages and debug text this frame.
                if (playerRoadWraps != 0) {
                    this.raceClock = 6000;
                    return;
                }
                // 4001 skips the digits and goes straight to the start banner. Replays, and stages
                // 5 and 6, do the same.
                this.raceClock = 4001;
            }
            if (currentEvent.replay && this.raceClock < 4000 && !currentEvent.visible) {
                this.raceClock = 4001;
            }
            if ((currentEvent.frameIndex == 5 || currentEvent.frameIndex == 6) && this.raceClock < 4000) {
                this.raceClock = 4001;
            }
            if ((currentEvent.frameIndex == 3 || currentEvent.frameIndex == 1 || currentEvent.frameIndex == 2) && this.raceClock < 5000) {
                // Stages 1, 2 and 3 start at 5000, which still shows the banner for one second.
                this.raceClock = 5000;
            }
            // Countdown: 3, 2, 1, then the start banner; -1 draws nothing
            int secondsLeft = (5000 - this.raceClock) / 1000;
            if (inGameState == 7) {
                secondsLeft = -1;
            }
            // Integer division truncates toward zero: (5000 - 5500) / 1000 is 0. Without this
            // check, the banner would reappear between 5000 and 6000.
            if (5000 - this.raceClock < 0) {
                secondsLeft = -1;
            }
            // Each second shows frame 0 for its first 150 ms, frame 1 until 850 ms, then frame 2.
            int millis = this.raceClock % 1000;
            int frame;
            if (millis >= 150) {
                if (millis >= 850) {
                    frame = 2;
                } else {
                    frame = 1;
                }
            } else {
                frame = 0;
            }
            int shown;
            int bit;
            switch (secondsLeft) {
                case 0:
                    setClipRect(0, 0, screenWidth, screenHeight);
                    drawSprite(countdownGoSprites[loadedLanguage][frame], (screenWidth >> 1) - 80, (screenHeight >> 1) - 43);
                    // countdownStepsShown records each step as it is drawn: bit 1 for the banner,
                    // and bits 2, 4 and 8 for digits 1, 2 and 3.
                    if ((this.countdownStepsShown & 1) == 0) {
                        this.countdownStepsShown |= 1;
                    }
                    break;
                case 1:
                    setClipRect(0, 0, screenWidth, screenHeight);
                    // The digit frames hold three frames per digit: 0-2 for 1, 3-5 for 2 and 6-8
                    // for 3.
                    drawSprite(countdownDigitSprites[0 + frame], (screenWidth >> 1) - 32, (screenHeight >> 1) - 43);
                    if ((this.countdownStepsShown & 2) == 0) {
                        shown = this.countdownStepsShown;
                        bit = 2;
                        this.countdownStepsShown = shown | bit;
                    }
                    break;
                case 2:
                    setClipRect(0, 0, screenWidth, screenHeight);
                    drawSprite(countdownDigitSprites[3 + frame], (screenWidth >> 1) - 32, (screenHeight >> 1) - 43);
                    if ((this.countdownStepsShown & 4) == 0) {
                        shown = this.countdownStepsShown;
                        bit = 4;
                        this.countdownStepsShown = shown | bit;
                    }
                    break;
                case 3:
                    setClipRect(0, 0, screenWidth, screenHeight);
                    drawSprite(countdownDigitSprites[6 + frame], (screenWidth >> 1) - 32, (screenHeight >> 1) - 43);
                    if ((this.countdownStepsShown & 8) == 0) {
                        bit = 8;
                        shown = this.countdownStepsShown;
                        this.countdownStepsShown = shown | bit;
                    }
                    break;
                default:
                    break;
            }
        } else if (messageEndTime > this.raceClock && inGameState == 1) {
            if (currentText != null) {
                setClipRect(0, 0, screenWidth, screenHeight);
                font.setColorComponents(255, 255, 255);
                font.drawWrapped(currentText, 0, currentText.length(), screenWidth - 16, screenWidth >> 1, (screenHeight >> 2) + 10, 1, 0, -1, -1);
            } else if (iconId != -1) {
                setClipRect(0, 0, screenWidth, screenHeight);
                drawSprite(iconId, (screenWidth >> 1) - 68, (screenHeight >> 1) - 20);
            } else {
                // With neither text nor image, the end time is pulled back so the message expires
                // and is cleared next frame.
                messageEndTime = this.raceClock - 1;
            }
        } else if (messageEndTime > 0) {
            clearMessage();
        }
        if ((cheatFlags & 2) != 0) {
            // Debug flag 2 prints the player car position with its low 8 bits dropped.
            text = new StringBuffer().append("").append(actors[0].posX >> 8).toString();
            font.drawString(text, 0, text.length(), screenWidth - 68, screenHeight - 68, 0);
            text = new StringBuffer().append("").append(actors[0].fixedX >> 8).toString();
            font.drawString(text, 0, text.length(), screenWidth - 68, screenHeight - 58, 0);
            text = new StringBuffer().append("").append(actors[0].posZ >> 8).toString();
            font.drawString(text, 0, text.length(), screenWidth - 68, screenHeight - 48, 0);
            return;
        }
    }

    /**
     * Page 0 draws the scene with a result banner, and page 1 the result details. Any other page
     * draws nothing, not even the soft key.
     */
    private void drawResults() {
        int rankText;
        // Ranks 1, 2 and 3 use texts 342, 343 and 344; every other rank uses 345.
        if (playerPosition != 1) {
            if (playerPosition != 2) {
                if (playerPosition == 3) {
                    rankText = 344;
                } else {
                    rankText = 345;
                }
            } else {
                rankText = 343;
            }
        } else {
            rankText = 342;
        }
        if (resultsPage != 0) {
            if (resultsPage != 1) {
                return;
            }
            drawBackground();
            font.setColorComponents(255, 255, 255);
            String line;
            Vehicle lineFont;
            int length;
            int lineX;
            int lineY;
            if (inGameState != 6) {
                if (inGameState != 5) {
                    if (!currentEvent.reverseDirection) {
                        font.drawString(this.strings[364], 0, this.strings[364].length(), screenWidth >> 1, 40, 1);
                        Vehicle valueFont;
                        String value;
                        int valueLength;
                        int valueX;
                        int valueY;
                        timeReady: {
                            int bestTime;
                            // Race time is raceClock - 5000 because the clock starts after the
                            // countdown. For example, 65000 gives 60000 ms.
                            if (currentEvent.frameIndex != 16) {
                                if (currentEvent.frameIndex != 7) {
                                    if (currentEvent.frameIndex == 6) {
                                        font.drawString(this.strings[46], 0, this.strings[46].length(), screenWidth >> 1, 20, 1);
                                        // Without a new record, the current time is shown at y 100
                                        // and the best at 140. With a record, only one time is
                                        // shown, at y 80.
                                        if (!newRecord) {
                                            font.drawString(this.strings[51], 0, this.strings[51].length(), screenWidth >> 1, 80, 1);
                                            formatTime(raceClock - 5000);
                                            font.drawString(this.text, 0, this.text.length(), screenWidth >> 1, 100, 1);
                                            font.drawString(this.strings[54], 0, this.strings[54].length(), screenWidth >> 1, 120, 1);
                                            // Best times are indexed by track / 2. For example,
                                            // track 5 reads slot 2.
                                            formatTime(player.bestTimes[currentEvent.levelType / 2]);
                                            valueFont = font;
                                            value = this.text;
                                            valueLength = this.text.length();
                                            valueX = screenWidth >> 1;
                                            valueY = 140;
                                            break timeReady;
                                        }
                                        font.drawString(this.strings[50], 0, this.strings[50].length(), screenWidth >> 1, 60, 1);
                                        bestTime = player.bestTimes[currentEvent.levelType / 2];
                                    } else {
                                        if (currentEvent.stage > 0) {
                                            font.drawString(this.strings[rankText], 0, this.strings[rankText].length(), screenWidth >> 1, 60, 1);
                                        }
                                        // For stages other than 16, 7 and 6, the value shown is
                                        // the race time itself.
                                        bestTime = raceClock - 5000;
                                    }
                                } else {
                                    font.drawString(this.strings[43], 0, this.strings[43].length(), screenWidth >> 1, 20, 1);
                                    if (!newRecord) {
                                        valueY = 140;
                                        font.drawString(this.strings[51], 0, this.strings[51].length(), screenWidth >> 1, 80, 1);
                                        formatTime(raceClock - 5000);
                                        font.drawString(this.text, 0, this.text.length(), screenWidth >> 1, 100, 1);
                                        font.drawString(this.strings[54], 0, this.strings[54].length(), screenWidth >> 1, 120, 1);
                                        formatTime(player.bestLapTimes[currentEvent.levelType / 2][currentEvent.variant]);
                                        valueFont = font;
                                        value = this.text;
                                        valueLength = this.text.length();
                                        valueX = screenWidth >> 1;
                                        break timeReady;
                                    }
                                    font.drawString(this.strings[50], 0, this.strings[50].length(), screenWidth >> 1, 60, 1);
                                    bestTime = player.bestLapTimes[currentEvent.levelType / 2][currentEvent.variant];
                                }
                            } else {
                                font.drawString(this.strings[350], 0, this.strings[350].length(), screenWidth >> 1, 20, 1);
                                if (!newRecord) {
                                    font.drawString(this.strings[51], 0, this.strings[51].length(), screenWidth >> 1, 80, 1);
                                    formatTime(raceClock - 5000);
                                    font.drawString(this.text, 0, this.text.length(), screenWidth >> 1, 100, 1);
                                    font.drawString(this.strings[54], 0, this.strings[54].length(), screenWidth >> 1, 120, 1);
                                    formatTime(player.lapSplits[currentEvent.levelType / 2]);
                                    valueFont = font;
                                    value = this.text;
                                    valueLength = this.text.length();
                                    valueX = screenWidth >> 1;
                                    valueY = 140;
                                    break timeReady;
                                }
                                font.drawString(this.strings[50], 0, this.strings[50].length(), screenWidth >> 1, 60, 1);
                                bestTime = player.lapSplits[currentEvent.levelType / 2];
                            }
                            formatTime(bestTime);
                            valueFont = font;
                            value = this.text;
                            valueLength = this.text.length();
                            valueY = 80;
                            valueX = screenWidth >> 1;
                        }
                        valueFont.drawString(value, 0, valueLength, valueX, valueY, 1);
                        drawTextAt(278, 1);
                    } else if (currentEvent.finished) {
                        font.drawString(this.strings[330], 0, this.strings[330].length(), screenWidth >> 1, 20, 1);
                        // Checkpoint -2 suppresses the money line. Practice mode also hides it.
                        if (currentEvent.handling != -2) {
                            this.text = new StringBuffer().append("").append(eventInfo.brakeTime).toString();
                            String moneyLabel = new String(this.strings[362]);
                            String moneyPrefix = new StringBuffer().append(moneyLabel).append(" ").toString();
                            line = new StringBuffer().append(moneyPrefix).append(eventInfo.brakeTime).toString();
                            if (!currentEvent.visible) {
                                lineFont = font;
                                length = line.length();
                                lineX = screenWidth >> 1;
                                lineY = 60;
                                lineFont.drawString(line, 0, length, lineX, lineY, 1);
                            }
                        }
                    } else {
                        lineFont = font;
                        line = this.strings[331];
                        length = this.strings[331].length();
                        lineY = 20;
                        lineX = screenWidth >> 1;
                        lineFont.drawString(line, 0, length, lineX, lineY, 1);
                    }
                } else {
                    Vehicle titleFont;
                    String title;
                    String[] titleTexts;
                    int titleId;
                    if (currentEvent.frameIndex == 6) {
                        titleFont = font;
                        title = this.strings[241];
                        titleTexts = this.strings;
                        titleId = 241;
                    } else {
                        titleId = 242;
                        titleFont = font;
                        title = this.strings[242];
                        titleTexts = this.strings;
                    }
                    titleFont.drawString(title, 0, titleTexts[titleId].length(), screenWidth >> 1, 40, 1);
                    if (currentEvent.frameIndex == 5) {
                        font.drawString(this.strings[44], 0, this.strings[44].length(), screenWidth >> 1, 20, 1);
                        if (!newRecord) {
                            font.drawString(this.strings[51], 0, this.strings[51].length(), screenWidth >> 1, 80, 1);
                            formatTime(raceClock - 5000);
                            font.drawString(this.text, 0, this.text.length(), screenWidth >> 1, 100, 1);
                            font.drawString(this.strings[53], 0, this.strings[53].length(), screenWidth >> 1, 120, 1);
                            formatTime(player.screenCoords[currentEvent.levelType / 2]);
                            lineFont = font;
                            line = this.text;
                            length = this.text.length();
                            lineX = screenWidth >> 1;
                            lineY = 140;
                        } else {
                            font.drawString(this.strings[50], 0, this.strings[50].length(), screenWidth >> 1, 60, 1);
                            formatTime(player.screenCoords[currentEvent.levelType / 2]);
                            lineY = 80;
                            lineFont = font;
                            line = this.text;
                            length = this.text.length();
                            lineX = screenWidth >> 1;
                        }
                        lineFont.drawString(line, 0, length, lineX, lineY, 1);
                    }
                }
            } else {
                lineY = 20;
                lineFont = font;
                line = this.strings[331];
                length = this.strings[331].length();
                lineX = screenWidth >> 1;
                lineFont.drawString(line, 0, length, lineX, lineY, 1);
            }
        } else {
            renderFrame();
            font.setColorComponents(255, 255, 255);
            setClipRect(0, 0, screenWidth, screenHeight);
            // State 5 uses the alternate banner, except in stage 6.
            if (inGameState == 5 && currentEvent.frameIndex != 6) {
                drawSprite(bustedBannerSprites[loadedLanguage], (screenWidth >> 1) - 62, screenHeight >> 1);
            } else {
                drawSprite(resultBannerSprites[loadedLanguage], (screenWidth >> 1) - 62, screenHeight >> 1);
                // The rank line on page 0 appears only in stage 0 with a medal, and never in state
                // 6.
                if (currentEvent.frameIndex == 0 && currentEvent.stage > 0 && inGameState != 6) {
                    font.drawString(this.strings[rankText], 0, this.strings[rankText].length(), screenWidth >> 1, (screenHeight >> 2) + 10 + 20, 1);
                }
            }
            drawStatusBar();
        }
        drawTextAt(390, 0);
    }


    // === Canvas Painting ===

    private void drawStory() {
        int menuType = this.storyMode;
        int textY;
        Vehicle textFont;
        String message;
        int length;
        int maxWidth;
        int centerX;
        int firstLine;
        int lastLineBase;
        int extraLines;
        int lastLine;
        // Types 1, 2 and 7 share the framed picture-and-text layout. Type 4 is a plain centred
        // message, 5 is scrolling text under a title, and 6 is the info screen. Other types draw
        // only the softkeys.
        if (menuType != 1 && menuType != 2 && menuType != 7) {
            if (menuType == 4) {
                lastLine = -1;
                fillRect(0, 0, screenWidth, screenHeight, 6646889);
                textY = screenHeight >> 1;
                textFont = font;
                message = strings[storyTextId];
                length = strings[storyTextId].length();
                maxWidth = screenWidth - 16;
                centerX = screenWidth >> 1;
                firstLine = -1;
                textFont.drawWrapped(message, 0, length, maxWidth, centerX, textY, 1, 0, firstLine, lastLine);
            } else if (menuType == 6) {
                drawInfoScreen();
            } else if (menuType == 5) {
                fillRect(0, 0, screenWidth, screenHeight, 0);
                setClipRect(0, 0, screenWidth, screenHeight);
                fillRect(0, 0, screenWidth, screenHeight, 4996148);
                // Width comes from entry 53 while sprite 52 is drawn. The same one-higher size
                // entry recurs for 56/57 and 502/503, so keep each sprite id and its size index
                // paired when changing either. The short cast keeps the 16-bit width after the
                // arithmetic shift.
                short titleWidth = (short) ((resourceTable[53] & ~0xffff) >> 16);
                drawSprite(52, (screenWidth - titleWidth) / 2, 5);
                drawTopBorder((short) ((resourceTable[53] & 0xffff) >> 0) + 5 + 40);
                textY = (short) ((resourceTable[53] & 0xffff) >> 0) + 10;
                // The down arrow shows only while lines remain past the drawn window, which here
                // ends at scrollOffset + visibleLineSpan + 2. With scrollOffset 0, visibleLineSpan 5 and
                // wrappedLineCount 9, 0 + 5 + 3 = 8 < 9, so the arrow shows.
                if (scrollOffset + visibleLineSpan + 2 + 1 < wrappedLineCount && (elapsedTime >> 9 & 1) == 1) {
                    drawDownArrow(screenWidth >> 1, textY + (visibleLineSpan + 1) * 20 + 50);
                }
                // The arrows blink: bit 9 of elapsedTime flips every 512 ticks.
                if (scrollOffset > 0 && (elapsedTime >> 9 & 1) == 1) {
                    drawUpArrow(screenWidth >> 1, textY);
                }
                textFont = font;
                message = strings[storyTextId];
                length = strings[storyTextId].length();
                maxWidth = screenWidth - 5;
                centerX = screenWidth >> 1;
                firstLine = scrollOffset;
                lastLineBase = scrollOffset + visibleLineSpan;
                extraLines = 2;
                lastLine = lastLineBase + extraLines;
                textFont.drawWrapped(message, 0, length, maxWidth, centerX, textY, 1, 0, firstLine, lastLine);
            }
        } else {
            setClipRect(0, 0, screenWidth, screenHeight);
            int textTop;
            int markerX;
            int markerY;
            // Picture 106 uses an alternate layout, with the frame at the top and the picture at
            // the lower right. Every other picture sits at the top left, with text under sprite
            // 57's height.
            if (storyPictureId != 106) {
                textTop = (short) ((resourceTable[57] & 0xffff) >> 0) + 4;
                drawSprite(56, 0, 0);
                drawFrame((screenHeight >> 1) + 3);
                drawFrame((short) ((resourceTable[57] & 0xffff) >> 0));
                drawSprite(storyPictureId, 0, 22);
                // The marker sprite appears only for menuType 2, and its position follows the
                // chosen layout.
                if (this.storyMode == 2) {
                    markerX = (screenWidth >> 1) - 24;
                    markerY = 40;
                    drawSprite(82, markerX, markerY);
                }
            } else {
                fillRect(0, 0, screenWidth, screenHeight, 5918286);
                drawFrame(25);
                drawSprite(56, 0, (screenHeight >> 1) + 3);
                drawSprite(storyPictureId, screenWidth - 90, (screenHeight >> 1) + 25);
                textTop = 25;
                if (this.storyMode == 2) {
                    markerX = (screenWidth >> 1) - 24;
                    markerY = (screenHeight >> 1) + 43;
                    drawSprite(82, markerX, markerY);
                }
            }
            // This window is scrollOffset to scrollOffset + visibleLineSpan, one line shorter than
            // the titled-text screen, so the arrow test uses + 1.
            if (scrollOffset + visibleLineSpan + 1 < wrappedLineCount && (elapsedTime >> 9 & 1) == 1) {
                drawDownArrow(screenWidth >> 1, textTop + 63 + 24);
            }
            if (scrollOffset > 0 && (elapsedTime >> 9 & 1) == 1) {
                drawUpArrow(screenWidth >> 1, textTop - 10);
            }
            message = new String(strings[storyTextId]);
            // A storySubTextId of 0 or less means no second string. Otherwise it is appended after a
            // space.
            if (storySubTextId > 0) {
                String withSpace = new StringBuffer().append(message).append(" ").toString();
                message = new StringBuffer().append(withSpace).append(strings[storySubTextId]).toString();
            }
            if (this.storyMode == 7) {
                // this.text is shared scratch space and is overwritten here. The same field feeds
                // the stat and price text in drawFrontEnd.
                text = new StringBuffer().append("").append(eventInfo.brakeTime).toString();
                String label = new String(strings[362]);
                String priceText = new StringBuffer().append(label).append(text).toString();
                message = new StringBuffer().append(message).append(" ").append(priceText).toString();
            }
            textFont = font;
            length = message.length();
            maxWidth = screenWidth - 5;
            centerX = screenWidth / 2;
            firstLine = scrollOffset;
            lastLineBase = scrollOffset;
            extraLines = visibleLineSpan;
            textY = textTop + 8;
            lastLine = lastLineBase + extraLines;
            textFont.drawWrapped(message, 0, length, maxWidth, centerX, textY, 1, 0, firstLine, lastLine);
        }
        int labelId;
        // The extra softkey label appears only in scriptKind 3 when the next story value is -6
        // (close). The second label is chosen to match.
        if (scriptKind == 3 && readNextCounted() == -6) {
            drawStatusBar();
            drawTextAt(278, 1);
            labelId = 12;
        } else {
            drawStatusBar();
            labelId = 390;
        }
        drawTextAt(labelId, 0);
    }

    /**
     * Story screen type 6, shown after the story closes (-6). The story sprites are released by
     * then, so only the plain background is drawn under the softkeys.
     */
    private void drawInfoScreen() {
        fillRect(0, 0, screenWidth, screenHeight, 6646889);
    }

    private void drawMenuBody(int clipHeight) {
        setClipRect(0, 0, screenWidth, clipHeight);
        fillRect(0, 0, screenWidth, screenHeight, 0);
        screenGraphics.setColor(5063493);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        // Menus with finishTime 3, 4, 6 and 13 use the category map panel. All others show the 3D garage
        // scene.
        if (activeMenu.finishTime != 4 && activeMenu.finishTime != 6 && activeMenu.finishTime != 13 && activeMenu.finishTime != 3) {
            renderMenuScene();
        } else {
            drawSprite(542, 0, 0);
            int categoryIndex = this.stageIndex;
            font.drawString(strings[labelIds[categoryIndex]], 0, strings[labelIds[categoryIndex]].length(), screenWidth >> 1, 0, 1);
            // Shifts the overlay sprites up 10 px. The matching translate(0, 10) below must run
            // before any further drawing, and no return may sit in between, or every later draw
            // stays offset.
            screenGraphics.translate(0, -10);
            // Overlays build up with mode: 1 adds the first, 2 the second, and so on. active alone
            // also reveals the fourth.
            if (player.frameIndex > 0) {
                drawSprite(514, 0, 0);
            }
            if (player.frameIndex > 1) {
                drawSprite(506, 0, 0);
            }
            if (player.frameIndex > 2) {
                drawSprite(518, 0, 0);
            }
            if (player.frameIndex > 3 || player.enabled) {
                drawSprite(510, 0, 0);
            }
            int markerY;
            int markerX;
            switch (categoryIndex) {
                case 0:
                    markerY = 125;
                    markerX = 16;
                    drawSprite(522, markerX, markerY);
                    break;
                case 1:
                    markerY = 126;
                    markerX = 70;
                    drawSprite(522, markerX, markerY);
                    break;
                case 2:
                    markerX = 136;
                    markerY = 156;
                    drawSprite(522, markerX, markerY);
                    break;
                case 3:
                    markerX = 192;
                    markerY = 176;
                    drawSprite(522, markerX, markerY);
                    break;
                default:
                    break;
            }
            screenGraphics.translate(0, 10);
            if (activeMenu.finishTime != 6) {
                font.setColor(16777215);
                // Clamped to 3 so finalRaceFees[mode], the chapter's final-race fee, stays in range.
                // finalRaceFees therefore needs at least four entries.
                int mode = player.frameIndex;
                if (mode >= 4) {
                    mode = 3;
                }
                this.text = "";
                this.text = new StringBuffer().append(this.text).append(strings[362]).toString();
                StringBuffer buffer;
                int value;
                // When not active, shows "value/fee" against the final-race fee. When active, shows
                // the value alone. Both start with strings[362].
                if (!player.enabled) {
                    this.text = new StringBuffer().append(this.text).append(player.velX).toString();
                    this.text = new StringBuffer().append(this.text).append("/").toString();
                    this.text = new StringBuffer().append(this.text).append(strings[362]).toString();
                    buffer = new StringBuffer().append(this.text);
                    value = finalRaceFees[mode];
                } else {
                    buffer = new StringBuffer().append(this.text);
                    value = player.velX;
                }
                this.text = buffer.append(value).toString();
                font.drawString(this.text, 0, this.text.length(), screenWidth - 8, 26, 2);
            }
            if (activeMenu.finishTime == 3) {
                // Clamps missionIndex to the last mission of the category. A zero storyMissionCounts entry
                // would leave it at -1.
                if (missionIndex >= storyMissionCounts[this.stageIndex]) {
                    missionIndex = storyMissionCounts[this.stageIndex] - 1;
                }
                int boxTop = screenHeight >> 2;
                int total = storyMissionCounts[this.stageIndex];
                // The display is 1-based: missionIndex 2 in a category of 5 shows "3/5".
                int number = missionIndex + 1;
                // Nested fills make a border: 88 px black, 86 px white, 84 px grey, then the 76 px
                // inner box.
                fillRect(0, boxTop - 4, screenWidth, 88, 0);
                fillRect(0, boxTop - 3, screenWidth, 86, 16777215);
                fillRect(0, boxTop - 2, screenWidth, 84, 5592405);
                fillRect(0, boxTop + 2, screenWidth, 76, 6646889);
                font.setColor(16777215);
                this.text = "";
                this.text = new StringBuffer().append(this.text).append(strings[81]).toString();
                this.text = new StringBuffer().append(this.text).append(" ").toString();
                this.text = new StringBuffer().append(this.text).append("").append(number).append("/").append(total).toString();
                Vehicle textFont = font;
                String text = this.text;
                int length = this.text.length();
                int centerX = screenWidth >> 1;
                int labelY = boxTop + 8 + 8;
                int statusY = labelY + 16 + 18;
                textFont.drawString(text, 0, length, centerX, labelY, 1);
                int arrowInset = 12;
                // A mission counts as open only if missionIndex is within player.storyProgress for the
                // category and the category does not exceed the unlocked chapter. Otherwise
                // strings[88] is drawn in red and the colour goes back to white, so text drawn
                // later is not red.
                if (missionIndex <= player.storyProgress[this.stageIndex] && this.stageIndex <= player.frameIndex) {
                    font.drawString(strings[388], 0, strings[388].length(), screenWidth >> 1, statusY, 1);
                } else {
                    font.setColor(16711680);
                    font.drawString(strings[88], 0, strings[88].length(), screenWidth >> 1, statusY, 1);
                    font.setColor(16777215);
                }
                // Pulls the arrows in by 1 px on alternate 512-tick phases, so they pulse.
                if ((elapsedTime >> 9 & 1) == 1) {
                    arrowInset = 12 - 1;
                }
                // Arrows are hidden while actionState is non-zero.
                if (actionState == 0) {
                    int arrowY = boxTop + 30;
                    drawSprite(530, arrowInset - 9 - 0, arrowY);
                    drawSprite(526, screenWidth - arrowInset - 9 - 0, arrowY);
                }
            } else {
                int arrowInset = 12;
                if ((elapsedTime >> 9 & 1) == 1) {
                    arrowInset = 12 - 1;
                }
                if (actionState == 0) {
                    drawSprite(530, arrowInset - 9 - 0, (screenHeight >> 1) + 12);
                    drawSprite(526, screenWidth - arrowInset - 9 - 0, (screenHeight >> 1) + 12);
                }
            }
        }
        Vehicle selected = activeMenu.children[activeMenu.scaleShift];
        int centerY = screenHeight >> 1;
        int centerX = screenWidth >> 1;
        // Latched: once isIdleTimeout reports a timeout, onlineRequestFailed stays true here and the
        // "failed/done" text replaces the waiting text.
        if (isIdleTimeout()) {
            onlineRequestFailed = true;
        }
        if (activeMenu.finishTime == 22) {
            int top = screenHeight >> 2;
            String title = new String(strings[258]);
            if (responseReceived) {
                // The code starts below the title at 20 px per wrapped line. A 2-line title puts
                // it at top + 40, and the hint follows 40 px lower.
                int codeY = top + font.countWrappedLines(title, 0, title.length(), screenWidth - 16, top, 1, 0) * 20;
                font.drawWrapped(title, 0, title.length(), screenWidth - 16, screenWidth >> 1, top, 1, 0, -1, -1);
                font.drawWrapped(submittedRatingText, 0, submittedRatingText.length(), screenWidth - 16, screenWidth >> 1, codeY, 1, 0, -1, -1);
                String hint = new String(strings[309]);
                font.drawWrapped(hint, 0, hint.length(), screenWidth - 16, screenWidth >> 1, codeY + 40, 1, 0, -1, -1);
            } else if (!onlineRequestFailed) {
                String status = Vehicle.statusText;
                // Never runs: the condition is always false
                if (0 != 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception exception) {}
                }
                font.drawString(strings[271], 0, strings[271].length(), centerX, centerY, 1);
            } else {
                font.drawString(strings[270], 0, strings[270].length(), centerX, centerY, 1);
            }
        }
        if (activeMenu.finishTime == 25) {
            int top = screenHeight >> 2;
            if (responseReceived) {
                font.drawWrapped(scoreReplyText, 0, scoreReplyText.length(), screenWidth - 5, screenWidth / 2, top, 1, 0, scrollOffset, scrollOffset + visibleLineSpan);
                if (scrollOffset + visibleLineSpan + 1 < wrappedLineCount && (elapsedTime >> 9 & 1) == 1) {
                    drawDownArrow(screenWidth >> 1, top + visibleLineSpan * 21 + 50);
                }
                if (scrollOffset > 0 && (elapsedTime >> 9 & 1) == 1) {
                    drawUpArrow(screenWidth >> 1, top);
                }
            } else if (!onlineRequestFailed) {
                String status = Vehicle.statusText;
                if (0 != 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (Exception exception) {}
                }
                font.drawString(strings[271], 0, strings[271].length(), centerX, centerY, 1);
            } else {
                font.drawString(strings[270], 0, strings[270].length(), centerX, centerY, 1);
            }
        }
        // Effect 24 shows the server message, effect 23 the four stats, and any other effect draws
        // nothing in this block.
        if (activeMenu.finishTime != 24) {
            if (activeMenu.finishTime == 23) {
                if (responseReceived) {
                    if (statsReceived) {
                        int statsX = screenWidth >> 1;
                        font.drawString(strings[371], 0, strings[371].length(), statsX, 80, 1);
                        font.drawString(statBestScore, 0, statBestScore.length(), statsX, 100, 1);
                        font.drawString(strings[372], 0, strings[372].length(), statsX, 130, 1);
                        font.drawString(statRank, 0, statRank.length(), statsX, 150, 1);
                        font.drawString(strings[370], 0, strings[370].length(), statsX, 180, 1);
                        font.drawString(statPlayerCount, 0, statPlayerCount.length(), statsX, 200, 1);
                        font.drawString(strings[373], 0, strings[373].length(), statsX, 230, 1);
                        font.drawString(statRating, 0, statRating.length(), statsX, 250, 1);
                    } else {
                        font.drawWrapped(strings[280], 0, strings[280].length(), screenWidth - 16, screenWidth >> 1, screenHeight >> 2, 1, 0, -1, -1);
                    }
                } else if (!onlineRequestFailed) {
                    String status = Vehicle.statusText;
                    if (0 != 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception exception) {}
                    }
                    font.drawString(strings[271], 0, strings[271].length(), centerX, centerY, 1);
                } else {
                    font.drawString(strings[270], 0, strings[270].length(), centerX, centerY, 1);
                }
            }
        } else if (responseReceived) {
            int top = screenHeight >> 3;
            // The trimmed value is written back. serverMessageText must be non-null whenever
            // responseReceived is set for effect 24.
            serverMessageText = serverMessageText.trim();
            int messageY;
            String message;
            Vehicle textFont;
            int length;
            int maxWidth;
            int messageX;
            if (serverMessageText.length() > 0) {
                // Places the message one line below the wrapped title, at 20 px per line. A 2-line
                // title with top 40 puts it at 40 + 20 * 3 = 100.
                messageY = top + 20 * (font.countWrappedLines(strings[302], 0, strings[302].length(), screenWidth - 16, top + 20, 1, 0) + 1);
                font.drawWrapped(strings[302], 0, strings[302].length(), screenWidth - 16, screenWidth >> 1, top + 20, 1, 0, -1, -1);
                String prefix = "";
                message = new StringBuffer().append(prefix).append(serverMessageText).toString();
                textFont = font;
                length = message.length();
                maxWidth = screenWidth - 16;
                messageX = screenWidth >> 1;
            } else {
                messageY = centerY;
                textFont = font;
                message = strings[303];
                length = strings[303].length();
                maxWidth = screenWidth - 16;
                messageX = screenWidth >> 1;
            }
            textFont.drawWrapped(message, 0, length, maxWidth, messageX, messageY, 1, 0, -1, -1);
        } else if (!onlineRequestFailed) {
            String status = Vehicle.statusText;
            if (0 != 0) {
                try {
                    Thread.sleep(1000);
                } catch (Exception exception) {}
            }
            font.drawString(strings[271], 0, strings[271].length(), centerX, centerY, 1);
        } else {
            font.drawString(strings[270], 0, strings[270].length(), centerX, centerY, 1);
        }
        if (activeMenu.finishTime == 20 || activeMenu.finishTime == 21) {
            if (responseReceived) {
                int scoreX = screenWidth - 96;
                int rowY = 70;
                int shownEntries = 0;
                if (highScoreCount > 0) {
                    int row = 0;
                    // Always five rows, 20 px apart from y 70, whatever highScoreCount is. For effect
                    // 21 no row data is filled in, so each row draws blank strings and still
                    // counts as shown.
                    while (row < 5) {
                        String name = "";
                        int highlighted = 0;
                        String rank = "";
                        String score = "";
                        Vehicle scoreFont;
                        String scoreLengthSource;
                        drawRow: {
                            if (activeMenu.finishTime == 20) {
                                // Rows past highScoreCount, or with no name, become a numbered
                                // placeholder with "-" for name and score, and they do not count
                                // in shownEntries. Because the test is "row > highScoreCount",
                                // highScoreNames, highScoreRanks and highScoreValues are read up to index
                                // min(highScoreCount, 4), so they must be at least that long.
                                if (row > highScoreCount || highScoreNames[row] == null) {
                                    String empty = "";
                                    String position = new StringBuffer().append(empty).append(row + 1).toString();
                                    font.drawString(position, 0, position.length(), 12, rowY, 0);
                                    font.drawString("-", 0, "-".length(), 48, rowY, 0);
                                    scoreFont = font;
                                    scoreLengthSource = "-";
                                    score = "-";
                                    break drawRow;
                                }
                                name = truncateText(highScoreNames[row], 48, scoreX);
                                rank = new StringBuffer().append(rank).append(highScoreRanks[row]).toString();
                                score = new StringBuffer().append(score).append(highScoreValues[row]).toString();
                                // Highlights the row whose rank equals playerHighScoreRank with a 19 px
                                // green bar.
                                if (playerHighScoreRank == highScoreRanks[row]) {
                                    highlighted = 1;
                                }
                            }
                            if (highlighted != 0) {
                                fillRect(0, rowY + 7, screenWidth, 19, 32768);
                            }
                            font.drawString(rank, 0, rank.length(), 12, rowY, 0);
                            font.drawString(name, 0, name.length(), 48, rowY, 0);
                            scoreFont = font;
                            shownEntries++;
                            scoreLengthSource = score;
                        }
                        scoreFont.drawString(score, 0, scoreLengthSource.length(), scoreX, rowY, 0);
                        row++;
                        rowY += 20;
                    }
                }
                String footer;
                Vehicle footerFont;
                int length;
                int maxWidth;
                int footerX;
                // A playerHighScoreRank of 0 means no rank, and the footer text goes right under the rows.
                // For effect 21 with a rank, no footer is drawn.
                if (playerHighScoreRank != 0) {
                    if (activeMenu.finishTime == 20) {
                        String empty = "";
                        String rankText = new StringBuffer().append(empty).append(playerHighScoreRank).toString();
                        String label = new String(strings[282]);
                        footer = new StringBuffer().append(label).append(" ").append(rankText).toString();
                        footerFont = font;
                        length = footer.length();
                        maxWidth = screenWidth - 16;
                        footerX = centerX;
                        rowY += 20;
                        footerFont.drawWrapped(footer, 0, length, maxWidth, footerX, rowY, 1, 0, -1, -1);
                    }
                } else {
                    footerFont = font;
                    footer = strings[283];
                    length = strings[283].length();
                    maxWidth = screenWidth - 16;
                    footerX = screenWidth >> 1;
                    footerFont.drawWrapped(footer, 0, length, maxWidth, footerX, rowY, 1, 0, -1, -1);
                }
                // Shows the no-entries text when no row had data.
                if (shownEntries == 0) {
                    String noEntries = new String(strings[280]);
                    font.drawWrapped(noEntries, 0, noEntries.length(), screenWidth - 16, centerX, centerY - 20, 1, 0, -1, -1);
                }
            } else if (highScoresEnabled) {
                if (!onlineRequestFailed) {
                    String status = Vehicle.statusText;
                    if (0 != 0) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception exception) {}
                    }
                    font.drawString(strings[271], 0, strings[271].length(), centerX, centerY, 1);
                } else {
                    font.drawString(strings[270], 0, strings[270].length(), centerX, centerY, 1);
                }
            } else {
                font.drawString(strings[377], 0, strings[377].length(), centerX, centerY, 1);
            }
        }
        menuHeight = 30;
        if (activeMenu.finishTime != 2 && activeMenu.finishTime != 1) {
            if (activeMenu.finishTime != 8) {
                if (activeMenu.finishTime == 9) {
                    drawRecordsPage(0);
                    return;
                }
                if (activeMenu.finishTime == 10) {
                    drawRecordsPage(1);
                    return;
                }
                if (activeMenu.finishTime == 11) {
                    drawRecordsPage(2);
                    return;
                }
                if (activeMenu.finishTime == 12) {
                    drawRecordsPage(3);
                } else if (activeMenu.finishTime == 7) {
                    int rowY = screenHeight / 3 + 8;
                    font.setColor(16777215);
                    font.drawString(strings[391], 0, strings[391].length(), 10, rowY, 0);
                    font.drawString(strings[389], 0, strings[389].length(), screenWidth - 10, rowY, 2);
                    rowY += 15;
                    int row = 0;
                    while (row < 4) {
                        font.drawString(strings[labelIds[row]], 0, strings[labelIds[row]].length(), 10, rowY, 0);
                        int[] values;
                        if (selected.currentIndex != 5) {
                            if (selected.currentIndex == 6) {
                                values = player.bestTimes;
                                updateTimeText(values[row]);
                            }
                        } else {
                            values = player.screenCoords;
                            updateTimeText(values[row]);
                        }
                        row++;
                        font.drawString(this.text, 0, this.text.length(), screenWidth - 10, rowY, 2);
                        rowY += 12;
                    }
                }
            } else {
                int row = 0;
                int rowY = 0;
                font.setColor(16777215);
                while (row < 4) {
                    // Each stat takes 36 px: label at rowY, value 12 px lower, next label 36 px
                    // below. The four labels land at 0, 36, 72 and 108.
                    font.drawString(strings[statLabelIds[selected.currentIndex][row]], 0, strings[statLabelIds[selected.currentIndex][row]].length(), screenWidth >> 1, rowY, 1);
                    updateTimeText(player.bestLapTimes[selected.currentIndex][row]);
                    row++;
                    Vehicle textFont = font;
                    String text = this.text;
                    int length = this.text.length();
                    int valueX = screenWidth >> 1;
                    int valueY = rowY + 12;
                    rowY = valueY + 24;
                    textFont.drawString(text, 0, length, valueX, valueY, 1);
                }
            }
        } else {
            if (activeMenu.finishTime == 2) {
                int height;
                if (activeMenu != frontDecalMenu) {
                    if (activeMenu == spoilerMenu) {
                        height = 29;
                        backgroundScroll = 960;
                    } else {
                        height = 37;
                        backgroundScroll = 4320;
                    }
                } else {
                    backgroundScroll = 6560;
                    height = 23;
                }
                // Only finishTime 2 changes menuHeight from the default 30.
                menuHeight = height;
                // Each scrollStep moves the background 32 units past the menu's base. scrollStep 3
                // on the time-trial menu gives 960 + 96 = 1056.
                backgroundScroll += scrollStep << 5;
                font.setColor(16777215);
                // Key hints blink on bit 10 of elapsedTime, so they are visible for 1024 ticks, then
                // hidden for 1024.
                if ((elapsedTime & 0x400) == 0) {
                    int keyY = screenHeight - 26 - 20;
                    font.drawString("1", 0, "1".length(), 30, keyY - 8, 1);
                    drawLeftArrow(18, keyY + 0);
                    int rightX = screenWidth - 30;
                    font.drawString("3", 0, "3".length(), rightX, keyY - 8, 1);
                    drawRightArrow(rightX + 12, keyY + 0);
                }
            } else if (activeMenu == carModelMenu) {
                drawCarStats();
            }
            if (activeMenu == colorMenu || activeMenu == rearDecalMenu || activeMenu == frontDecalMenu || activeMenu == spoilerMenu) {
                drawScoreLine();
            }
            if (activeMenu == carModelMenu && isSelectedEntryLocked()) {
                // Centres the lock sprite horizontally: x = screenWidth/2 - width/2. Its bottom
                // sits 10 px above the screen centre.
                drawSprite(502, (screenWidth >> 1) - ((short) ((resourceTable[503] & ~0xffff) >> 16) >> 1),
                        (screenHeight >> 1) - ((short) ((resourceTable[503] & 0xffff) >> 0) + 10));
                // Records that the lock was drawn, and returns so nothing more is painted this
                // frame.
                lockIconDrawn = true;
                return;
            }
        }
    }

    private void drawPauseMenu() {
        if (actionState != 1) {
            setClipRect(0, 0, screenWidth, this.screenHeight);
            int height = this.screenHeight;
            fillRect(0, 0, screenWidth - 0, height, 0x555555);
            fillRect(3, 3, screenWidth - 0 - 6, height - 6, 0x656c69);

            if (actionState != 7) {
                font.drawString(strings[34], 0, strings[34].length(), screenWidth >> 1, 17, 5);

                int y = 20 + 10;
                int row = this.pauseMenuRow;
                // This test is the negation of the one guarding the optional strings[38] row. When
                // that row is hidden, the highlight for entries from index 4 on moves up one slot
                // so it stays on the drawn text.
                if ((!currentEvent.reverseDirection || currentEvent.visible || currentEvent.frameIndex == 6) && this.pauseMenuRow >= 4) {
                    row--;
                }

                // The highlight top is 44 + 20*row, 3 px above each row's text at 47, 67, 87 and
                // so on.
                fillRect(0, 44 + 20 * row, screenWidth - 0, 20, 0x888888);

                font.drawString(strings[36], 0, strings[36].length(), screenWidth >> 1, 47, 5);
                font.drawString(strings[39], 0, strings[39].length(), screenWidth >> 1, 67, 5);

                text = "";
                text = "" + text + strings[328];
                text = "" + text + " ";
                text = "" + text + soundVolume;
                font.drawString(text, 0, text.length(), screenWidth >> 1, 87, 5);
                y += 20 + 20 + 20;

                // Bit 9 of elapsedTime makes the arrows blink. Each arrow shows only while
                // soundVolume can still move that way within 0..2.
                if (this.pauseMenuRow == 2 && (elapsedTime >> 9 & 1) == 1) {
                    if (soundVolume > 0)
                        drawLeftArrow(20, 87);

                    if (soundVolume < 2)
                        drawRightArrow(screenWidth - 20 - 4, 87);
                }

                font.drawString(strings[28], 0, strings[28].length(), screenWidth >> 1, 107, 5);
                // y tracks the next free row. It is 130 here, or 150 after the optional row, and
                // the last entry is drawn 3 px above it.
                y += 20 + 20;

                if (currentEvent.reverseDirection && !currentEvent.visible && currentEvent.frameIndex != 6) {
                    font.drawString(strings[38], 0, strings[38].length(), screenWidth >> 1, 127, 5);
                    y += 20;
                }

                font.drawString(strings[37], 0, strings[37].length(), screenWidth >> 1, y - 3, 5);

                drawStatusBar();
                drawTextAt(36, 1);
                if (this.pauseMenuRow != 2) {
                    drawTextAt(11, 0);
                }
            } else {
                font.drawWrapped(strings[42], 0, strings[42].length(), screenWidth - 24, screenWidth >> 1, this.screenHeight >> 1, 5, 0, -1, -1);
                drawStatusBar();
                drawTextAt(3, 1);
                drawTextAt(2, 0);
            }

            // The field records whether sprite 616 was drawn this frame.
            boolean hasOverlay = false;
            if ((hasOverlay = pendingPauseAction != 0)) {
                drawSprite(616, (screenWidth >> 1) - 8, (this.screenHeight >> 1) - 12);
            }
            this.pauseActionIconShown = hasOverlay;
        } else {
            fillRect(0, 0, screenWidth, this.screenHeight, 0x656c69);

            setClipRect(0, 4, screenWidth, textViewHeight);
            int top = 1024 + autoScrollOffset;
            drawMenuItems(top, listTopLine, textViewHeight / textRowHeight + 1);

            fillRect(0, top, screenWidth, textViewHeight - top, 255);

            // The scrollbar appears only while the full list height (textRowCount * textRowHeight)
            // exceeds the visible height and no fade-out is running.
            if (textRowCount * textRowHeight > textViewHeight && !autoScrolling) {
                setClipRect(0, 0, screenWidth, this.screenHeight);
                fillRect(screenWidth - 4, 4, 3, textViewHeight, 0xff0000);

                // The thumb offset and length scale with the track length (textViewHeight - 7). For
                // example, textViewHeight 107, textRowHeight 20, textRowCount 10 and listTopLine 5 give y
                // = 100*5/10 + 4 = 54 and h = 100*5/10 = 50.
                int y = (textViewHeight - 7) * listTopLine / textRowCount + 4;
                int h = (textViewHeight - 7) * (textViewHeight / textRowHeight) / textRowCount;

                // The clamp keeps the thumb inside the track when more rows fit than textRowCount
                // holds.
                if (h > textViewHeight - 7) {
                    h = textViewHeight - 7;
                }

                fillRect(screenWidth - 3, 3 + y, 1, h, 0xffffff);
            }

            setClipRect(0, 0, screenWidth, this.screenHeight);
            drawStatusBar();
            drawTextAt(13, 1);
        }
    }

    private void drawFrontEnd() {
        boolean showOkHint = false;
        setClipRect(0, 0, screenWidth, this.screenHeight);
        int height = this.screenHeight;
        // This is reset every paint, so the OK hint below depends only on whether a lock icon was
        // drawn in this frame.
        lockIconDrawn = false;

        // Only states 1 and 3 paint anything. Other states return before the action box and the
        // end overlay.
        if (loopState != 1) {
            if (loopState != 3) {
                return;
            }
            if (flags == 0x1002 && actionState != 1) {
                fillRect(0, 0, screenWidth, this.screenHeight, 0);
                try {
                    resetMenu();
                    loadMenuItems(getTextFileName(3), true);
                    autoScrollOffset += this.screenHeight << 8;
                } catch (Exception e) {
                    e.printStackTrace();
                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 4949, e.toString());
                } catch (Error e) {
                    failAssertDetail(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 4949, e.toString());
                }
            } else if (actionState != 1) {
                if (activeMenu == null) {
                    return;
                }

                setClipRect(0, 0, screenWidth, height);
                drawMenuBody(height);
                drawStatusBar();

                int count = activeMenu.children[activeMenu.scaleShift].count;

                if (actionState != 4 && actionState != 5 && actionState != 6) {
                    if (activeMenu.finishTime != 9 && activeMenu.finishTime != 11
                            && activeMenu.finishTime != 10 && activeMenu.finishTime != 12) {
                        if (activeMenu.finishTime != 22) {
                            if (activeMenu.finishTime != 20) {
                                if (activeMenu.finishTime != 24) {
                                    if (activeMenu.finishTime != 25) {
                                        // Bit 0x2000 of the selected entry's count suppresses the
                                        // OK hint even when count is non-zero.
                                        if (count != 0 && (activeMenu.children[activeMenu.scaleShift].count & 0x2000) == 0) {
                                            showOkHint = true;
                                        }
                                    } else if (!isRequestPending()) {
                                        drawTextAt(13, 1);
                                    }
                                } else if (!isRequestPending()) {
                                    drawTextAt(13, 1);
                                }
                            }
                        } else if (!isRequestPending()) {
                            drawTextAt(397, 0);
                        }
                    } else {
                        boolean hasRecords = false;
                        // Ids 9..12 map to slots 0..3, which are compared against player.frameIndex.
                        int slot = activeMenu.finishTime - 9;
                        // Any value that differs from the 59999999 sentinel, or any non-zero
                        // screen coordinate, counts as a record. The outer loop stops after the
                        // first index that has one.
                        for (int i = 0; i < 4 && !hasRecords; i++) {
                            for (int j = 0; j < 4; j++) {
                                if (player.bestLapTimes[i][j] != 59999999) {
                                    hasRecords = true;
                                }
                            }
                            if (player.lapSplits[i] != 59999999 || player.screenCoords[i] != 0
                                    || player.bestTimes[i] != 59999999) {
                                hasRecords = true;
                            }
                        }
                        if (hasRecords && (slot < player.frameIndex || player.enabled)) {
                            drawTextAt(48, 0);
                        }
                    }

                    if (activeMenu != rootMenu) {
                        // && binds tighter than ||. So the hint is drawn for every id other than
                        // 25, 24, 20 and 22, and for those ids only when isRequestPending() is false.
                        if (activeMenu.finishTime != 25 && activeMenu.finishTime != 24
                                && activeMenu.finishTime != 20 && activeMenu.finishTime != 22
                                || !isRequestPending()) {
                            drawTextAt(13, 1);
                        }
                    } else {
                        drawTextAt(10, 1);
                    }
                } else {
                    drawTextAt(11, 0);
                    drawTextAt(392, 1);
                }

                if (actionState == 3) {
                    font.setColor(itemColor);
                    return;
                }

                int centerX = screenWidth >> 1;
                boolean showTitle = true;
                int textY = (this.screenHeight >> 1) + 0;

                if (activeMenu != rootMenu) {
                    if (activeMenu.finishTime == 9 || activeMenu.finishTime == 11 || activeMenu.finishTime == 10 || activeMenu.finishTime == 12) {
                        showTitle = false;
                    } else if (activeMenu.finishTime == 20 || activeMenu.finishTime == 21 || activeMenu.finishTime == 24 || activeMenu.finishTime == 23 || activeMenu.finishTime == 22) {
                        showTitle = true;
                        textY = 30;
                    } else if (activeMenu.finishTime == 25) {
                        showTitle = false;
                    } else if (activeMenu == rootMenu || activeMenu.finishTime == 4 || activeMenu.finishTime == 13) {
                        textY += 40;
                        showTitle = false;
                    } else if (activeMenu.finishTime == 3) {
                        showTitle = false;
                        textY = this.screenHeight - 40;
                    } else if (activeMenu.finishTime == 7 || activeMenu.finishTime == 8) {
                        showTitle = false;
                        textY = this.screenHeight - 60;
                    }
                } else {
                    showTitle = false;
                    textY = this.screenHeight - 60;
                }

                if (showTitle) {
                    if (activeMenu.finishTime == 20) {
                        font.drawWrapped(strings[activeMenu.forwardVel],
                                0, strings[activeMenu.forwardVel].length(), screenWidth, centerX, textY + 0, 1, 1, 0, 1);
                    } else {
                        font.drawString(strings[activeMenu.forwardVel],
                                0, strings[activeMenu.forwardVel].length(), centerX, textY, 1);
                    }
                    textY += 33;
                }

                if (activeMenu.finishTime == 4 || activeMenu.finishTime == 6) {
                    if (activeMenu != challengeMenu) {
                        if (stageIndex > player.frameIndex || activeMenu == careerMenu && secondArcFirstMission[stageIndex] > 0
                                && activeMenu.scaleShift == 2 && player.storyProgress[stageIndex] < secondArcFirstMission[stageIndex]) {
                            // Entry 503 packs two signed 16-bit values. Half of the high half
                            // shifts x and half of the low half shifts y, which centres the sprite
                            // 50 px above mid-screen.
                            drawSprite(502, (screenWidth >> 1) - ((short) ((resourceTable[503] & ~0xffff) >> 16) >> 1),
                                    (this.screenHeight >> 1) - ((short) ((resourceTable[503] & 0xffff) >> 0) >> 1) - 50);
                            lockIconDrawn = true;
                        }
                    } else if (stageIndex >= player.frameIndex && !player.enabled
                            && activeMenu.children[activeMenu.scaleShift].kind != 47) {
                        drawSprite(502, (screenWidth >> 1) - ((short) ((resourceTable[503] & ~0xffff) >> 16) >> 1),
                                (this.screenHeight >> 1) - ((short) ((resourceTable[503] & 0xffff) >> 0) >> 1) - 50);
                        lockIconDrawn = true;
                    }
                }

                if (showOkHint && !lockIconDrawn) {
                    drawTextAt(11, 0);
                }

                // keep the selected row inside the three visible rows
                if (this.firstVisibleRow <= activeMenu.scaleShift) {
                    // The window keeps three rows. For example, firstVisibleRow 0 and selection 4
                    // give firstVisibleRow 2, so rows 2..4 are shown.
                    if (activeMenu.scaleShift - this.firstVisibleRow > 2) {
                        this.firstVisibleRow = activeMenu.scaleShift - 3 + 1;
                    }
                } else {
                    this.firstVisibleRow = activeMenu.scaleShift;
                }

                if (activeMenu != rootMenu) {
                    int rowY = textY + 0;

                    if (actionState != 4 && actionState != 5 && actionState != 6
                            && this.firstVisibleRow != 0 && (elapsedTime >> 9 & 1) != 0) {
                        drawUpArrow(screenWidth / 2, rowY);
                    }

                    int carCount = activeMenu.stage;
                    if (activeMenu.finishTime == 20 || activeMenu.finishTime == 21 || activeMenu.finishTime == 24 || activeMenu.finishTime == 25) {
                        carCount = 0;
                    }

                    if (activeMenu.finishTime == 22) {
                        carCount = 0;
                    }

                    int row = this.firstVisibleRow;
                    for (int shown = 0; row < carCount && shown < 3; shown++, row++) {
                        // Rows with dirtyFlag set are skipped and do not count toward the three
                        // shown.
                        while (row < carCount && activeMenu.children[row].dirtyFlag) {
                            row++;
                        }

                        if (row >= carCount) {
                            break;
                        }

                        if (row == activeMenu.scaleShift) {
                            font.setColor(highlightTextColor);
                            drawSelectionBar(rowY + 1);
                        } else {
                            font.setColor(itemColor);
                        }

                        int label = activeMenu.children[row].kind;
                        // On stage 3, label 83 is replaced by 84.
                        if (label == 83 && stageIndex == 3) {
                            label = 84;
                        }

                        if (label == 380) {
                            int barWidth = screenWidth >> 2;
                            int barColor = activeMenu.children[row].currentIndex;
                            fillRect(centerX - (barWidth >> 1) - 1, rowY + 10 - 1, barWidth + 2, 10, 0xffffff);
                            fillRect(centerX - (barWidth >> 1), rowY + 10, barWidth, 8, barColor);
                        } else if (label == 79) {
                            // Four counts give 100%, and the result is clamped. For example, 3
                            // gives 75.
                            int percent = player.counters[stageIndex] * 100 / 4;
                            if (percent > 100) {
                                percent = 100;
                            }
                            text = "";
                            text = "" + text + strings[label];
                            text = "" + text + " (";
                            text = "" + text + percent;
                            text = "" + text + "%)";
                            font.drawString(text, 0, text.length(), centerX, rowY, 1);
                        } else if (label == 395) {
                            label = championshipEventTextIds[stageIndex][row];
                            font.drawString(strings[label], 0, strings[label].length(), centerX, rowY, 1);
                        } else if (label == 328) {
                            text = "";
                            text = "" + text + strings[label];
                            text = "" + text + " ";
                            text = "" + text + soundVolume;
                            font.drawString(text, 0, text.length(), centerX, rowY, 1);
                            if (row == activeMenu.scaleShift && (elapsedTime >> 9 & 1) == 1) {
                                if (soundVolume > 0) {
                                    drawLeftArrow(20, rowY + 7);
                                }
                                if (soundVolume < 2) {
                                    drawRightArrow(screenWidth - 20 - 4, rowY + 7);
                                }
                            }
                        } else if (label == -873) {
                            int[] limits;
                            // A positive secondArcFirstMission entry replaces storyMissionCounts as the divisor.
                            // Whichever is chosen must be non-zero.
                            if (secondArcFirstMission[stageIndex] <= 0) {
                                limits = storyMissionCounts;
                            } else {
                                limits = secondArcFirstMission;
                            }
                            int percent = player.storyProgress[stageIndex] * 100 / limits[stageIndex];
                            if (percent > 100) {
                                percent = 100;
                            }
                            text = "";
                            text = "" + text + strings[80];
                            text = "" + text + " ";
                            text = "" + text + 1;
                            text = "" + text + " (";
                            text = "" + text + percent;
                            text = "" + text + "%)";
                            font.drawString(text, 0, text.length(), centerX, rowY, 1);
                        } else if (label == -877) {
                            int progress = player.storyProgress[stageIndex];
                            int percent = 0;
                            // This shows progress past secondArcFirstMission toward storyMissionCounts and stays 0
                            // until progress reaches secondArcFirstMission. For example, excluded 40, limit
                            // 100 and progress 70 give 30*100/60 = 50. The two limits must differ.
                            if (secondArcFirstMission[stageIndex] > 0 && progress >= secondArcFirstMission[stageIndex]) {
                                int range = storyMissionCounts[stageIndex] - secondArcFirstMission[stageIndex];
                                percent = (player.storyProgress[stageIndex] - secondArcFirstMission[stageIndex]) * 100 / range;
                            }
                            if (percent > 100) {
                                percent = 100;
                            }
                            this.text = "";
                            this.text = new StringBuffer().append(this.text).append(this.strings[80]).toString();
                            this.text = new StringBuffer().append(this.text).append(" ").toString();
                            this.text = new StringBuffer().append(this.text).append(2).toString();
                            this.text = new StringBuffer().append(this.text).append(" (").toString();
                            this.text = new StringBuffer().append(this.text).append(percent).toString();
                            this.text = new StringBuffer().append(this.text).append("%)").toString();
                            font.drawString(this.text, 0, this.text.length(), centerX, rowY, 1);
                        } else {
                            font.drawString(strings[label], 0, strings[label].length(), centerX, rowY, 1);
                        }
                        rowY += 25;
                    }
                    // The down arrow means the loop stopped before the end of the list. A carCount
                    // forced to 0 keeps it hidden.
                    if (actionState != 4 && actionState != 5 && actionState != 6
                            && row != activeMenu.stage
                            && carCount > 0 && (elapsedTime >> 9 & 1) == 1) {
                        drawDownArrow(screenWidth / 2, rowY + 6);
                    }
                } else {
                    textY += 0;
                    drawSelectionBar(textY + 1);
                    int selected = activeMenu.scaleShift;
                    int label = activeMenu.children[selected].kind;
                    font.setColor(highlightTextColor);
                    font.drawString(strings[label], 0, strings[label].length(), centerX, textY, 1);

                    if ((elapsedTime & 0x200) == 0 && actionState == 0) {
                        // The arrow sprites are centred in a 26 px row using the low 16 bits of
                        // entry 531 as their height.
                        int arrowY = textY + (26 - (short) ((resourceTable[531] & 0xffff) >> 0) >> 1);

                        drawSprite(530, 3, arrowY + 2);
                        drawSprite(526, screenWidth - 12 - 9 - 0, arrowY + 2);
                    }
                }
            } else {
                fillRect(0, 0, screenWidth, this.screenHeight, 0x656c69);
                setClipRect(0, 4, screenWidth, textViewHeight);
                drawMenuItems(1024 + autoScrollOffset, listTopLine, textViewHeight / textRowHeight + 1);
                if (textRowCount * textRowHeight * 1 > textViewHeight && !autoScrolling) {
                    int trackHeight = textViewHeight + 5;
                    int thumbRange = trackHeight - 7;
                    setClipRect(0, 0, screenWidth, this.screenHeight);
                    fillRect(screenWidth - 4, 4, 3, trackHeight, 0xff0000);
                    int thumbY = thumbRange * listTopLine / textRowCount + 4;
                    int thumbHeight = thumbRange * (trackHeight / textRowHeight) / textRowCount;
                    if (thumbHeight > thumbRange) {
                        thumbHeight = thumbRange;
                    }
                    fillRect(screenWidth - 3, 3 + thumbY, 1, thumbHeight, 0xffffff);
                }
                setClipRect(0, 0, screenWidth, this.screenHeight);
                drawStatusBar();
                drawTextAt(13, 1);
            }
        } else {
            fillRect(0, 0, screenWidth, this.screenHeight, 0);
            drawSprite(590, 0, 0);
            font.drawWrapped(this.strings[329], 0, this.strings[329].length(), screenWidth - 16, screenWidth >> 1, 250, 1, 0, -1, -1);
        }

        if (actionState == 4 || actionState == 5 || actionState == 6) {
            // The box is layered from outside in: a 2 px black frame, a 1 px white frame, the
            // body, then the footer strip.
            fillRect(boxLeft - 2, dialogTop - 2, boxWidth + 4, boxHeight + footerHeight + 4, 0);
            fillRect(boxLeft - 1, dialogTop - 1, boxWidth + 2, boxHeight + footerHeight + 2, 0xffffff);
            fillRect(boxLeft, dialogTop, boxWidth, boxHeight, 0x656c69);
            fillRect(boxLeft, dialogTop + boxHeight, boxWidth, footerHeight, 0x555555);
            font.setColor(primaryTextColor);
            fillRect(boxLeft, dialogTop, boxWidth, 5, 0x555555);

            // dialogScrollLine + dialogVisibleLines is the last visible line. The down arrow shows while lines
            // remain below it, and the up arrow while lines are scrolled off the top.
            if (dialogScrollLine + dialogVisibleLines < dialogLineCount - 1 && (elapsedTime >> 9 & 1) == 1) {
                drawDownArrow(boxLeft + (boxWidth >> 1), dialogTop + boxHeight);
            }
            if (dialogScrollLine > 0 && (elapsedTime >> 9 & 1) == 1) {
                drawUpArrow(boxLeft + (boxWidth >> 1), dialogTop + 3);
            }
            font.drawWrapped(dialogText, 0, dialogText.length(), screenWidth - dialogMargin * 3, screenWidth / 2, dialogTop + 1, 1, 0, dialogScrollLine, dialogScrollLine + dialogVisibleLines);
            if (pendingScoreSubmit) {
                final String caption = new String(this.strings[281]);
                this.text = new StringBuffer().append("").append(player.elapsedTime).toString();
                final String line = new StringBuffer().append(caption).append(" ").append(this.text).toString();
                // The line is placed below dialogLineCount + 1 rows of 20 px.
                final int lineY = dialogTop + 20 * (this.dialogLineCount + 1);
                font.drawString(line, 0, line.length(), screenWidth >> 1, lineY, 1);
            }

            if (actionState == 4) {
                font.setColor(highlightTextColor);
                final int thirdWidth = screenWidth / 3;
                // Index 0 sits at two thirds of the width and index 1 at one third. dialogChoice
                // must be 0 or 1 to pick the highlighted choice.
                final int[] x = { thirdWidth * 2, thirdWidth };
                final int offsetY = dialogTop + boxHeight + 1 - 0;
                fillRect(x[dialogChoice] - 40, offsetY, 80, 16, 0);
                font.drawString(this.strings[3], 0, this.strings[3].length(), x[0], offsetY - 1 - 6, 1);
                font.drawString(this.strings[2], 0, this.strings[2].length(), x[1], offsetY - 1 - 6, 1);
            } else {
                font.setColor(this.highlightTextColor);
                final int centerX = screenWidth >> 1;
                final int offsetY2 = dialogTop + boxHeight + 1 - 0;
                fillRect(centerX - 40, offsetY2, 80, 16, 0);
                font.drawString(this.strings[12], 0, this.strings[12].length(), centerX, offsetY2 - 1 - 6, 1);
            }
        }

        // The overlay sets carSwapIconShown, and nothing here clears it.
        if (carSwapPending && carSwapTime < menuClock) {
            drawSprite(616, (screenWidth >> 1) - 8, (this.screenHeight >> 1) - 12);
            this.carSwapIconShown = true;
        }
    }
}
