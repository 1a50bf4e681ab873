package unnamed;

import com.iplay.ff43d.FF43D;

import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

//Game canvas
public final class GameCanvas extends Canvas implements Runnable {
    public volatile boolean busy2;
    private static FF43D midlet;
    public static boolean initialized2;
    public int stage;
    public int menuIndex;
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
    public PolygonMode polygonMode;
    public CompositingMode alphaBlend;
    public CompositingMode addBlend;
    public CompositingMode blendReplace;
    public CompositingMode compositeE;
    public int[] cameraTrackData;
    public byte[][] tileData;
    public Image[] images2;
    public long startTime3;
    public boolean running;
    public int screenWidth;
    public int screenHeight;
    public boolean loaded;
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
    public int[] checkpointTimes;
    public int[] cameraPosition;
    public int[] cameraLook;
    public int fadeLevel;
    public int delayCounter;
    public int phase;
    public int lastChoice;
    public int pendingFlags;
    public int actionPhase;
    public int animTimer;
    public int cameraX;
    public Transform cameraTransform;
    public Graphics3D graphics3D;
    public float aspectRatio;
    public float altAspectRatio;
    public Transform cameraTransform2;
    public float[] angleTable;
    public float[] angleSteps;
    public Graphics graphics;
    public int controlMode;
    public byte moveDirection;
    public short cursorItem;
    public int elapsedTime3;
    public int combo;
    public int bgIndex;
    public short[] bodyVertices;
    public Vehicle player;
    public Vehicle player2;
    public Vehicle collisionChecker;
    public Mesh horizonMesh;
    public int hitCount;
    public int boostTimer;
    public int bonusCount4;
    public boolean busy;
    public int alertTimer;
    public Image[] iconImages;
    public Vehicle[] actors;
    public Vehicle mainScene;
    public int introTimer;
    public int maxComboSize;
    public int langIndex;
    public int language;
    public String[] strings;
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
    public boolean confirmPending;
    public boolean queuedIntro;
    public int menuLength;
    public int menuScroll;
    public int textEnd;
    public String currentText2;
    public int bgColor;
    public int grayColor;
    public Vehicle rootMenu;
    public Vehicle activeMenu;
    public Vehicle audio;
    public byte actionState;
    public byte nextActionState;
    public int chargeLevel;
    public int menuBaseY;
    public boolean fadingOut;
    public int fadeAccum;
    public boolean garageLoaded;
    public int requiredCount;
    public int accumulator;
    public int animTimer2;
    public boolean controlsEnabled;
    public int loopState;
    public int itemColor;
    public boolean destroyed;
    public boolean hasCheckpoint;
    public boolean gameOver2;
    public int textBaseY;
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
    public boolean canSaveA;
    public boolean cutsceneDone;
    public short meshCount;
    public short inputCode;
    public int nameStartTime;
    public boolean nameEntryInit;
    public int inputMode;
    public Vehicle canvasScene;
    public int[] frameCounts;
    public int[] frameIndices;
    public int[] frameTimes;
    public int[] frameIds;
    public int[] frameOffsets;
    public int[] frameFlags;
    public Transform rootTransform;
    public float[] matrixValues;

    // Config record: a marker value (36) followed by four settings, each stored as a big-endian int
    private void saveConfig() {
        int[] intArray = new int[24];
        intArray[0] = 36;
        intArray[1] = confirmed2 ? 1 : 0;
        intArray[2] = cursorPos;
        intArray[3] = combo;
        intArray[4] = finished3 ? 1 : 0;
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
        try {
            RecordStore store = RecordStore.openRecordStore("config",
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
        }
    }

    private void initGame() {
        try {
            // This guard makes repeated calls a no-op once initialization has completed.
            if (running) {
                return;
            }
            setFullScreenMode(true);
            screenWidth = getWidth();
            screenHeight = getHeight();
            clipX = 0;
            clipY = 0;
            clipWidth = screenWidth;
            clipHeight = screenHeight;
            canvasScene = new Vehicle(this);
            DataInputStream dataEntry = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
            int dataLen = dataEntry.readInt();
            cameraTrackData = new int[dataLen >> 2];
            byte readBuf[] = new byte[dataLen];
            // Trailing bytes are read but dropped. For example, dataLen 10 gives 2 ints, and the
            // last 2 bytes are ignored.
            int cameraTrackEnd = dataLen >> 2;
            dataEntry.readFully(readBuf);
            for (int x = 0; x < cameraTrackEnd; x++) {
                int j2 = x << 2;
                // The first byte needs no mask because the shift by 24 pushes its sign-extension
                // bits out of the int.
                cameraTrackData[x] = ((readBuf[j2] << 24 | ((readBuf[j2 + 1] & 0xff) << 16)
                        | ((readBuf[j2 + 2] & 0xff) << 8)
                        | ((int) readBuf[j2 + 3] & 0xff)));
            }
            dataEntry.close();
            clearPending();
            resetStateTimer();
            byte byteArray[] = new byte[96];
            int intArray[] = new int[24];
            loadConfig: {
                try {
                    RecordStore store = RecordStore.openRecordStore("config", false);
                    store.getRecord(1, byteArray, 0);
                    store.closeRecordStore();
                } catch (RecordStoreNotFoundException notfoundexception) {
                    saveConfig();
                    break loadConfig;
                } catch (Exception exception) {
                    clearPending();
                    resetStateTimer();
                    saveConfig();
                    break loadConfig;
                }
                // The buffer is 96 bytes, but saveConfig writes only 20. The bytes past the stored
                // record stay zero, so slots 5 to 23 always decode as 0.
                for (int i2 = 0; i2 < 24; i2++) {
                    int j2 = i2 << 2;
                    intArray[i2] = (byteArray[j2] << 24 | ((byteArray[j2 + 1] & 0xff) << 16)
                            | ((byteArray[j2 + 2] & 0xff) << 8) | ((int) byteArray[j2 + 3] & 0xff));
                }
                // 36 marks a record in this layout. Any other first word, including a short or
                // zeroed record, is overwritten with the current in-memory defaults.
                if (intArray[0] == 36) {
                    confirmed2 = intArray[1] != 0;
                    // Whatever flag was stored, sound always starts enabled after a valid config
                    // load; only the volume carries over.
                    confirmed2 = true;
                    cursorPos = intArray[2];
                    // The stored option is narrowed to a byte, so only values from -128 to 127
                    // round-trip.
                    combo = (byte) intArray[3];
                    finished3 = intArray[4] != 0;
                    checkAssert(true, "d:\\ptotest\\ff_fugitive\\ndplatform\\ndjava\\system_java.hpp", 310);
                } else {
                    saveConfig();
                }
            }
            updateHasPoints(cursorPos);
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
            animTimer2 = 0;
            controlsEnabled = false;
            // Colours are 0xRRGGBB: 0xFFFFFF for primary and 0x808080 for secondary.
            bgColor = 16777215;
            grayColor = 8421504;
            garageLoaded = false;
            confirmPending = false;
            actionState = 0;
            loadSprite(616, false);
            buildMenuTree();
            itemColor = grayColor;
            color = bgColor;
            delayCounter = 0;
            player = new Vehicle(false);
            collisionChecker = new Vehicle(this, false, false, false, false, false);
            player2 = new Vehicle(this, false, false, false);
            cameraTransform = new Transform();
            pendingFlags = 0;
            lastChoice = 0;
            busy = false;
            cameraPosition = new int[3];
            cameraLook = new int[3];
            inputCode = 0;
            frameCounts = new int[3];
            frameIndices = new int[3];
            frameTimes = new int[3];
            frameIds = new int[3];
            frameOffsets = new int[3];
            frameFlags = new int[3];
            rootTransform = new Transform();
            matrixValues = new float[16];
            // 0x4000 starts the frame dispatcher in the intro-screen branch of updateGame.
            flags = 0x4000;
            elapsedTime = 0;
            timerRunning = true;
            initFromFlags();
            startTime = System.currentTimeMillis();
            startTime2 = 0L;
            frameTime = 1L;
            ready = false;
            running = true;
            Display.getDisplay(midlet).setCurrent(this);
        } catch (Throwable undeclared) {
            // Checked exceptions from loading are rethrown unchecked, so a missing or short
            // data.bin aborts initialization.
            throw Vehicle.rethrow(undeclared);
        }
    }

    // Dispatches the frame update by state flag: 0x2000, 0x1000, or 0x4000 for the intro screens
    private void updateGame(int gg) {
        // No time accrues and no state changes until the game has started.
        if (!gameStarted) {
            return;
        }
        if (timerRunning) {
            elapsedTime += gg;
        }
        try {
            if ((flags & 0x2000) != 0) {
                updateFrame(gg);
            } else if ((flags & 0x1000) != 0) {
                updateLoop(gg);
            } else if ((flags & 0x4000) != 0) {
                // A frame longer than 10 s, for example after a stall, counts as 100 ms so it
                // cannot skip intro screens.
                if (gg > 10000) {
                    gg = 100;
                }
                if (introTimer <= 3000) {
                    // On stages 3, 4, 5 and 7 the timer is pinned at 1000, so it never passes 3000
                    // on its own. These screens advance only when a key handler sets it to 3001.
                    introTimer = stage != 5 && stage != -99 && stage != 7 && stage != 4
                            && stage != 3 ? introTimer + gg : 1000;
                }
                if (stage != 0) {
                    if (stage == 7) {
                        if (inputMode == 4) {
                            // Name entry gives up after 27 s of game time. Otherwise, once busy2
                            // is set, it moves to state 6 or 7 depending on whether a checkpoint
                            // exists.
                            if ((elapsedTime - nameStartTime) > 27000) {
                                inputMode = 5;
                            } else if (nameEntryInit && busy2) {
                                nameEntryInit = false;
                                if (hasCheckpoint) {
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
                        maxComboSize = 1;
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
                            try {
                                RecordStore store = RecordStore.openRecordStore("currentLanguage2", false);
                                if (store.getNumRecords() == 1) {
                                    byte[] b = store.getRecord(1);
                                    language = b[0];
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
                                    languageLoaded = false;
                                    language = 0;
                                }
                            } catch (Exception exception) {
                                languageLoaded = false;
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
                        if (stage == 4 && !finished3) {
                            stage++;
                        }
                        // Stage 6 is never shown; it is always stepped over.
                        if (stage == 6) {
                            stage++;
                        }
                        if (stage == 7) {
                            if (cutsceneDone) {
                                stage = 7;
                                initTextInput();
                            } else {
                                stage = 8;
                            }
                        }
                        introTimer = 0;
                    }
                    // Leaving the intro hands the frame over to updateLoop, since 4096 is the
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
        canEnterCode = true;
    }

    private void handleGameplayKey(int upKeyId) {
        if (stage == 7) {
            handleMenuInput(upKeyId);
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
                // Clearing and saving finished3 means this screen is skipped on later launches.
                finished3 = false;
                saveConfig();
            } else if (stage == 5) {
                if ((upKeyId & 0x80) == 128) {
                    // Enabling sound restores at least volume 1; the other choice sets volume 0.
                    if (cursorPos <= 0) {
                        cursorPos = 1;
                    }
                } else if ((upKeyId & 0x40) == 64) {
                    cursorPos = 0;
                } else {
                    return;
                }
                updateHasPoints(cursorPos);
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
            if (stage == 4 && !finished3) {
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

    private void handleKeyInput3(int upKeyId) {
        // While busy is set, every control mode ignores input.
        if (busy) {
            return;
        }
        switch (controlMode) {
        case 1:
            cursorItem = 0;
            if ((upKeyId & 0x80) == 128 || (upKeyId & 0x200) == 512) {
                requestRepaint();
                enterNextState();
                return;
            }
            cameraX |= upKeyId;
            // Keys are accumulated in keyHistory, so a matching bit pressed at any time counts
            // once the 3900 to 4400 ms window is open.
            if (elapsedTime3 < 4400 && elapsedTime3 > 3900
                    && ((cameraX & 1) == 1 || (cameraX & 0x40000) == 262144)) {
                actors[0].lapCount = 6000;
                hitCount = 6000;
            }
            return;

        case 2:
            handleKeyEvent(upKeyId);
            return;

        case 3:
            if (elapsedTime < 400) {
                return;
            }
            if (actionState == 1) {
                if ((upKeyId & 1) == 1 || (upKeyId & 0x40000) == 262144) {
                    if (menuIndex > 0) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 0;
                        }
                    }
                } else if (((upKeyId & 2) == 2 || (upKeyId & 0x1000000) == 16777216)
                        && menuIndex + accumulator / menuBaseY < requiredCount) {
                    menuIndex++;
                }
                if ((upKeyId & 0x40) == 64 || (upKeyId & 0x200) == 512) {
                    resetMenu();
                }
                return;
            }
            if ((upKeyId & 0x40) == 64 || (upKeyId & 0x200) == 512) {
                animTimer = 1;
                return;
            }
            if (actionState == 7) {
                // In action state 7, only the 0x80 bit confirms; the other confirm bits are
                // ignored.
                if ((upKeyId & 0x80) == 128) {
                    animTimer = 2;
                }
                return;
            }
            if ((upKeyId & 0x80) == 128 || (upKeyId & 0x100) == 256 || (upKeyId & 0x200000) == 2097152
                    || (upKeyId & 0x200) == 512) {
                // Option 2 is the volume row and takes no confirm; it is changed only by the side
                // keys below.
                if (alertTimer != 2) {
                    animTimer = 2;
                }
                return;
            }
            if ((upKeyId & 1) == 1 || (upKeyId & 0x40000) == 262144) {
                // Skip entries that are not available
                do {
                    alertTimer--;
                    if (alertTimer < 0) {
                        alertTimer = 5;
                    }
                } while (!isPlayable());
                return;
            }
            if ((upKeyId & 2) == 2 || (upKeyId & 0x1000000) == 16777216) {
                do {
                    alertTimer++;
                    if (alertTimer >= 6) {
                        alertTimer = 0;
                    }
                } while (!isPlayable());
                return;
            }
            if (alertTimer == 2) {
                if ((upKeyId & 4) == 4 || (upKeyId & 0x100000) == 1048576) {
                    if (cursorPos > 0) {
                        cursorPos--;
                        updateHasPoints(cursorPos);
                        clearScene(false);
                    }
                } else if ((upKeyId & 8) == 8 || (upKeyId & 0x400000) == 4194304) {
                    // Volume ranges from 0 to 2. The config is saved and the effect played only
                    // when the value actually changed.
                    if (cursorPos < 2) {
                        cursorPos++;
                        confirmed2 = true;
                        updateHasPoints(cursorPos);
                        clearScene(false);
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
            handleKeyInput2(upKeyId);
            return;

        case 7:
            if (elapsedTime < 400) {
                return;
            }
            if ((upKeyId & 0x80) == 128 || (upKeyId & 0x200) == 512) {
                try {
                    requestRepaint();
                    enterNextState();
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
                // Jumps to the last cutscene frame, index meshCount - 1; a step of 0 then ends it.
                inputCode = (short) (meshCount - 1);
                updateRaceFrame(0);
            }
            return;

        case 8:
            handleInput(upKeyId);
            return;

        case 9:
            if (elapsedTime >= 400 && ((upKeyId & 0x80) == 128 || (upKeyId & 0x100) == 256
                    || (upKeyId & 0x200000) == 2097152 || (upKeyId & 0x200) == 512)) {
                controlMode = 1;
                // keyHistory is cleared on re-entering mode 1, so keys from an earlier pass cannot
                // trigger the timed window.
                cameraX = 0;
            }
            return;

        default:
            return;
        }
    }

    private void updateLoop(int gg) {
        baseTime += gg;
        if (loopState == 3) {
            if (initialized2) {
                showChoicePopup(249);
                initialized2 = false;
            }
            if (activeMenu != null) {
                if (activeMenu.finishTime == 2) {
                    // heldKeys must equal exactly one bit, so combined keys leave inputDelay
                    // unchanged. It moves 5 per frame while held.
                    if (heldKeys == 0x20000) {
                        inputDelay += 5;
                    } else if (heldKeys == 0x80000) {
                        inputDelay -= 5;
                    } else if (heldKeys == 0x40000) {
                        inputDelay = 0;
                    }
                } else {
                    // Elapsed advances at half the frame time.
                    elapsed += gg >> 1;
                }
            }
            tickIdle(gg);
            // The car swap waits until baseTime passes deadline. Outside state 3, deadline is
            // pushed 2000 ms ahead every frame.
            if (gameOver && overlayShown && deadline < baseTime) {
                audio.reset();
                levelIndex = nextSceneIndex;
                audio.setAppearanceColors(player.boneTable[levelIndex]);
                audio.setCarModel(levelIndex, true, true);
                gameOver = false;
                overlayShown = false;
                awaiting = true;
                System.gc();
            }
            // The easing fraction is the frame time over 300 ms; for example, a 30 ms frame gives
            // 0.1.
            float x = (float) gg / 300F;
            animValueA += compareWithTolerance(animValueA, animTargetA, x);
            animValueB += compareWithTolerance(animValueB, animTargetB, x);
            animValueC += compareWithTolerance(animValueC, animTargetC, x);
            animValueD += compareWithTolerance(animValueD, animTargetD, x);
            animValueE += compareWithTolerance(animValueE, animTargetE, x);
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
            deadline = baseTime + 2000;
        }
        // Action states 3 and above freeze list scrolling and menu auto-repeat.
        if (actionState >= 3) {
            return;
        }
        if (fadingOut) {
            // fadeAccum is fixed point with 8 fractional bits, moving 4608 per second, which is 18
            // rows' units per second. A 50 ms frame subtracts 230.
            int delta = ((4608 * gg) / 1000);
            fadeAccum -= delta;
            // Each time a full row height has scrolled, the accumulator restarts and the next row
            // begins. After the last row the fade ends.
            if (fadeAccum >> 8 <= -menuBaseY) {
                fadeAccum = 0;
                menuIndex++;
                if (menuIndex >= requiredCount) {
                    fadingOut = false;
                    handleBattleInput(64);
                }
            }
            return;
        }
        // cursorItem times auto-repeat of held directions: every 100 ms in a list and every 400 ms
        // in menus.
        cursorItem = (short) (cursorItem + gg);
        if (actionState == 1) {
            if (cursorItem > 100) {
                cursorItem = 0;
                if ((moveDirection & 1) == 1 || (moveDirection & 0x40000) == 262144) {
                    if (menuIndex > 0) {
                        menuIndex--;
                        if (menuIndex < 0) {
                            menuIndex = 0;
                        }
                    }
                } else if ((moveDirection & 2) == 2 || (moveDirection & 0x1000000) == 16777216) {
                    if (menuIndex + accumulator / (menuBaseY * 1) < requiredCount) {
                        menuIndex++;
                    }
                }
            }
        } else {
            // In the root menu the side bits change the entry. In submenus the other pair changes
            // the entry, and the side bits move between menus.
            if (cursorItem > 400) {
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
                garageLoaded = true;
                paused = false;
                break;

            case 2: // '\002'
                requestRepaint();
                elapsedTime = 0;
                moveDirection = 0;
                heldKeys = 0;
                layoutScreen();
                if (gameOver2) {
                    if (canSaveA && !destroyed) {
                        String s = strings[301];

                        // The current action state is saved so the checkpoint notice, state 4, can
                        // return to it.
                        nextActionState = actionState;
                        actionState = 4;
                        chargeLevel = 0;
                        currentText2 = s;
                        menuLength = font.countWrappedLines(currentText2, 0, currentText2.length(), screenWidth - 40, textBaseY + 3, 1, 0);
                        menuScroll = 0;
                        textEnd = charSpacing;
                    } else {
                        gameOver2 = false;
                    }
                }
                // The garage renderer is created once and reused on later visits.
                if (audio == null) {
                    audio = new Vehicle(this, true);
                }
                garageMeshes = loadMeshes("garage.m3g", 1);
                audio.setAppearanceColors(player.boneTable[levelIndex]);
                audio.setCarModel(levelIndex, true, true);
                gameOver = false;
                overlayShown = false;
                awaiting = true;
                if (!garageLoaded) {
                    loadSound(642);
                    playLooping(642);
                    garageLoaded = true;
                    paused = false;
                }
                loadSprite(542, false);
                loadSprite(502, false);
                loadSprite(522, false);
                loadSprite(530, false);
                loadSprite(526, false);
                changeState(rootMenu);
                // The main scene opens over the root menu only when both players are enabled.
                if (player2.reverseDirection && player.reverseDirection) {
                    changeState(mainScene);
                }
                moveDirection = 0;
                cursorItem = 0;
                overlayShown = false;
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
        // This reset happens for every state and starts the timing used by updateLoop's 10 s title
        // check.
        elapsedTime = 0;

    }
}
