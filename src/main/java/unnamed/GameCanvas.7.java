package unnamed;

import com.iplay.ff43d.FF43D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.Transform;
import javax.microedition.midlet.MIDlet;

// Main canvas: game loop, state changes, menu scene rendering and localized text.
public final class GameCanvas extends Canvas implements Runnable {
    public volatile boolean busy2;
    public volatile int pendingValue;
    public int[][] frameSetA;
    public int[][] frameSetB;
    public int[][] frameSetC;
    public int[][] frameSetD;
    public int[] frameSetIdle;
    public int[][][] frameSetMain;
    private static FF43D midlet;
    public static int variant;
    public static Graphics screenGraphics;
    public static String memoryFullMessage = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@publisher.example.";
    public static boolean errorDialogEnabled = false;
    public static boolean errorDialogShown = false;
    public Thread gameThread;
    public Transform viewTransform2;
    public int flags;
    public int elapsedTime;
    public boolean timerRunning;
    public Vehicle font;
    public long startTime;
    public long frameTime;
    public CompositingMode alphaBlend;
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
    public boolean active2;
    public int frameCount;
    public int codeIndex;
    public int[] checkpointTimes;
    public int inputState;
    public int delayCounter;
    public int phase;
    public int itemTotal;
    public int scrollOffset;
    public int textOffsetY;
    public boolean bossTriggered;
    public int lastChoice;
    public boolean hasOverlay;
    public int animTimer;
    public int cameraX;
    public Transform cameraTransform;
    public Graphics3D graphics3D;
    public float aspectRatio;
    public Camera camera;
    public Transform cameraTransform2;
    public Transform viewTransform;
    public float[] angleTable;
    public Image backBuffer;
    public int controlMode;
    public byte moveDirection;
    public short cursorItem;
    public int elapsedTime3;
    public int combo;
    public int bgIndex;
    public int countdown;
    public boolean needsReset;
    public Vehicle player;
    public Vehicle player2;
    public Vehicle collisionChecker;
    public Image backBuffer2;
    public Graphics backGraphics;
    public int bonusCount2;
    public int cameraRoll;
    public int cameraOffset;
    public int baseOffset;
    public int hitCount;
    public int boostTimer;
    public int bonusCount4;
    public int baseFrame;
    public int headVertexCount;
    public boolean redrawNeeded;
    public int pendingFlags2;
    public int doneFlags;
    public int choiceIndex2;
    public Vehicle[] actors;
    public Vehicle[] decorations;
    public Vehicle[] bullets;
    public int language;
    public String[] strings;
    public boolean awaiting;
    public int elapsed;
    public int inputDelay;
    public Vehicle rootMenu;
    public Vehicle activeMenu;
    public Vehicle audio;
    public byte actionState;
    public boolean destroyed;
    public boolean gameOver2;
    public boolean confirmed;
    public boolean errorFlag;
    public String inputName;
    public String promptText;
    public String currentText3;
    public int animValueA;
    public int animValueB;
    public int animValueC;
    public int animValueD;
    public int animValueE;
    public Mesh[] garageMeshes;
    public short meshCount;
    public int inputMode;
    public String message;
    public boolean initialized;

    // Returns the next value of the event sequence chosen by the current mode, race and track.
    private int nextSequenceValue() {
        // Mode 3 is checked before bonusMode, so mode 3 in bonus play reads modeThreeSequences[0],
        // never specialSequence.
        if (phase == 3) {
            int i = 0;
            if (player2.handling != -2 && !player2.visible) {
                if (!player2.finished) {
                    i = collisionChecker.variant;
                } else {
                    i = 1;
                }
            } else {
                // Track ids 0 to 2 pick row 1 and id 3 picks row 6. Any other id keeps row 0.
                switch (collisionChecker.count) {
                    case 0:
                        i = 1;
                        break;
                    case 1:
                        i = 1;
                        break;
                    case 2:
                        i = 1;
                        break;
                    case 3:
                        i = 6;
                        break;
                    default:
                        break;
                }
                if (player2.visible) {
                    i = 0;
                }
            }
            // Every branch consumes one entry via sequenceCursor++, so one cursor walks whichever
            // table is selected. A different selection mid-run continues at the same position in
            // the new table.
            return frameSetB[i][delayCounter++];
        }
        if (player2.visible) {
            return frameSetIdle[delayCounter++];
        }
        if (phase != 2) {
            if (phase != 5) {
                if (phase != 4) {
                    // The default table is indexed by track id and race stage, so race.stage must
                    // be a valid row index here.
                    return frameSetMain[collisionChecker.count][player2.handling][delayCounter++];
                }
                return frameSetC[player.frameIndex][delayCounter++];
            }
            return frameSetD[collisionChecker.count][delayCounter++];
        }
        return frameSetA[collisionChecker.count][delayCounter++];
    }

    private void startCountdown(int countdown) {
        if (countdown > 0) {
            switch (player2.frameIndex) {
                case 0:
                case 7:
                    if (player2.timer == 2 && player2.visible) {
                        // Bonus play of kinds 0 and 7 in phase 2 jumps the event cursor straight
                        // to entry 58.
                        delayCounter = 58;
                    }
                    this.choiceIndex2 = countdown;
                    actors[0].heading2 = player2.startHeading;
                    break;
                case 1:
                    actors[1].frameIndex = 4;
                    this.choiceIndex2 = countdown;
                    break;
                case 2:
                    elapsedTime3 = player2.startOffset;
                    this.choiceIndex2 = countdown;
                    break;
                case 3:
                    actors[0].lane = headVertexCount;
                    this.choiceIndex2 = countdown;
                    break;
                // Kind 5 keeps the old countdown but still reaches beginCountdown. Kinds not
                // listed return without starting a countdown.
                case 5:
                    break;
                case 16:
                    actors[0].lane = headVertexCount;
                    // Kind 16 always counts down from 1, whatever was passed.
                    this.choiceIndex2 = 1;
                    break;
                default:
                    return;
            }
            beginCountdown();
            return;
        }
        // A count of zero or less skips the countdown. Every opponent is switched to kind 4 and
        // the game goes straight to state 5.
        for (int i = 0; i < player2.stage; i++) {
            decorations[i].frameIndex = 4;
        }
        actors[0].timer = 89601;
        enterState(5);
    }

    // Projects the horizon through the camera and tiles the sky strip across the screen.
    private void drawSky() {
        // The camera transform is copied and transposed into the inverse slot, then combined with
        // the projection, so the sky line follows both field of view and camera pitch.
        viewTransform.set(cameraTransform);
        viewTransform.transpose();
        camera.getProjection(cameraTransform2);
        cameraTransform2.postMultiply(viewTransform);
        // Pushes the sample point 10000 units along -Z so it lands near the horizon; only its
        // projected height is used below.
        cameraTransform2.postTranslate(0.0F, 0.0F, -10000.0F);
        // M3G returns the 4x4 matrix row-major, so matrix[7] is the projected y and matrix[15] the
        // w of that far point.
        cameraTransform2.get(angleTable);
        if (angleTable[15] == 0.0F) {
            angleTable[15] = 4.0F;
            angleTable[7] = 1.0F;
        }
        // Maps the projected y to a strip offset. Example: projected y 0 with screenHeight 320
        // gives 0.5 * 250 + 48 = 173, then 173 - 192 + 44 = 25.
        int i = (int) ((-angleTable[7] / angleTable[15] + 1.0F) / 2.0F * (screenHeight - 48 - 22) + 48.0F) - 192 + 22 + 22;
        // The offset is clamped to -48..48 so the strip cannot slide beyond its margin.
        if (i <= 48) {
            if (i < -48) {
                i = -48;
            }
        } else {
            i = 48;
        }
        int i1;
        // Scroll is scaled down and wrapped to the 96-pixel tile width, then moved to zero or
        // below so the first tile covers the left edge. Example: skyScroll 65536 gives 256 * 960
        // >> 16 = 3, then -93, and tiles go at -93, 3, 99 and so on.
        for (i1 = ((bonusCount2 >> 8) * 960 >> 16) % 96; i1 > 0; i1 -= 96) {}
        // Tiles are drawn until one starts past the right edge, so any screen width is covered.
        for (; i1 < screenWidth; i1 += 96) {
            drawSprite(player2.resourceId, i1, i);
        }
    }

    private void renderMenuScene() {
        bonusCount2 = 0;
        setViewport(0, 0, screenWidth, screenHeight);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        viewTransform2.setIdentity();
        // The default menu, or a menu of variant 0, shows the scene under a view rotation. Other
        // menus show a model placed in front of the camera and turned by modelPitch and modelYaw.
        if (activeMenu != rootMenu && activeMenu.variant != 0) {
            viewTransform2.postTranslate(0.0F, 0.2390625F, -3.90625F);
            viewTransform2.postRotate(inputDelay, 1.0F, 0.0F, 0.0F);
            // postRotate takes degrees, so modelYaw is in 1/32 degree. Example: 2880 >> 5 = 90
            // degrees.
            viewTransform2.postRotate(elapsed >> 5, 0.0F, 1.0F, 0.0F);
        } else {
            viewTransform2.postRotate(animValueD, 1.0F, 0.0F, 0.0F);
            viewTransform2.postRotate(animValueE, 0.0F, 1.0F, 0.0F);
            // View coordinates are 8.8 fixed point: 0.00390625 is 1/256, so viewX 256 moves one
            // unit.
            viewTransform2.postTranslate(animValueA * 0.00390625F, animValueB * 0.00390625F, animValueC * 0.00390625F);
        }
        int i = 0;
        setProjection(90.0F);
        cameraTransform.setIdentity();
        // All mesh and model rendering must happen between bindGraphics3D and releaseGraphics3D.
        beginRender3D();
        for (; i < garageMeshes.length; i++) {
            graphics3D.render(garageMeshes[i], viewTransform2);
        }
        if (awaiting) {
            audio.frame = 0;
            audio.render(viewTransform2, false);
        }
        endRender3D();
    }

    public final void run() {
        if (!initialized) {
            // A load failure marks the canvas initialized and requests exit, so a later run does
            // not retry loading.
            active2 = true;
            try {
                initGame();
            } catch (Exception e) {
                e.printStackTrace();
                exitRequested = true;
                initialized = true;
                return;
            }
            active2 = false;
            frameCount = 0;
            this.startTime3 = System.currentTimeMillis();
            initialized = true;
        }
        if (!errorDialogEnabled) {
            errorDialogEnabled = true;
        }
        // The loop ends as soon as gameThread points at another thread or null.
        while (gameThread == Thread.currentThread()) {
            // While paused the loop only re-checks the thread and pause flag: no update, repaint
            // or sleep.
            if (this.loaded) {
                continue;
            }
            if (exitRequested) {
                // With keepAliveOnExit set, the loop ends but the MIDlet is not destroyed.
                if (!errorDialogShown) {
                    hideNotify();
                    shutdown();
                    ((MIDlet) midlet).notifyDestroyed();
                }
                break;
            }
            try {
                long currentTimeMillis = System.currentTimeMillis();
                int i = (int) (currentTimeMillis - this.startTime3);
                this.startTime3 = currentTimeMillis;
                // The step is made positive and capped at 100 ms so clock jumps or long stalls
                // cannot make one update too large. Example: 250 becomes 100 and -30 becomes 30.
                int abs = Math.abs(i);
                if (abs > 100) {
                    abs = 100;
                }
                if (!active2 && !exitRequested) {
                    updateGame(abs);
                }
            } catch (Throwable e) {
                // Any failure inside update is reported and the loop keeps running.
                failAssertDetail(0, "Run", 24637, e.toString());
            }
            frameCount++;
            if (!exitRequested) {
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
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
                ((MIDlet) midlet).notifyDestroyed();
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
                itemTotal = font.countWrappedLines(text, 0, text.length(), screenWidth - 5, screenHeight >> 2, 1, 0);
                scrollOffset = 0;
                textOffsetY = 6;
            }
            i = 2;
        } else {
            i = 3;
        }
        inputMode = i;
    }

    public final void onSubmitResult(int i, String s1) {
        // All result callbacks do nothing while callbacksDisabled is set.
        if (!destroyed) {
            String s2 = mapText(s1);
            currentText3 = s2;
            // A negative result marks failure, forces session.count to 1 and refreshes the
            // session.
            if (i < 0) {
                errorFlag = true;
                busy2 = false;
                player.count = 1;
                player.refresh();
                return;
            }
            busy2 = true;
            // When count is already 1, it is reset to 0 and refreshed instead of laying out the
            // text.
            if (player.count != 1) {
                itemTotal = font.countWrappedLines(s2, 0, s2.length(), screenWidth - 5, (screenHeight >> 1) + 15, 1, 0);
                scrollOffset = 0;
                textOffsetY = 6;
                return;
            }
            player.count = 0;
            player.refresh();
        }
    }

    public final void onRequestResult(boolean z, String s1) {
        if (!destroyed) {
            // False means success here: with text, the formatted text is stored; with null,
            // requestFailed is also set and resultText becomes null.
            if (!z) {
                String s2;
                if (s1 != null) {
                    busy2 = true;
                    s2 = mapText(s1);
                } else {
                    s2 = null;
                    errorFlag = true;
                    busy2 = true;
                }
                inputName = s2;
                return;
            }
            busy2 = false;
            errorFlag = true;
        }
    }

    // Maps a response code to its localized text.
    public final void onResponseCode(int i) {
        if (!destroyed) {
            // The waiting flag clears for any code, but only the expected code yields a message.
            // Any other code sets requestFailed.
            confirmed = false;
            if (i == pendingValue) {
                String s1 = new String("");
                // Text set 1 maps codes 1 to 5 onto entries 253 to 257. Other sets map codes 1 to
                // 10 onto entries 291 to 300.
                if (variant == 1) {
                    StringBuffer buffer;
                    String[] texts;
                    int i1;
                    switch (i) {
                        case 1:
                            buffer = new StringBuffer().append(s1);
                            texts = this.strings;
                            i1 = 253;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 2:
                            buffer = new StringBuffer().append(s1);
                            texts = this.strings;
                            i1 = 254;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 3:
                            i1 = 255;
                            buffer = new StringBuffer().append(s1);
                            texts = this.strings;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 4:
                            buffer = new StringBuffer().append(s1);
                            texts = this.strings;
                            i1 = 256;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 5:
                            buffer = new StringBuffer().append(s1);
                            texts = this.strings;
                            i1 = 257;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        default:
                            break;
                    }
                } else {
                    int i1;
                    StringBuffer buffer;
                    String[] texts;
                    switch (i) {
                        case 1:
                            i1 = 291;
                            buffer = new StringBuffer().append(s1);
                            texts = this.strings;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 2:
                            buffer = new StringBuffer().append(s1);
                            i1 = 292;
                            texts = this.strings;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 3:
                            buffer = new StringBuffer().append(s1);
                            i1 = 293;
                            texts = this.strings;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 4:
                            buffer = new StringBuffer().append(s1);
                            texts = this.strings;
                            i1 = 294;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 5:
                            buffer = new StringBuffer().append(s1);
                            texts = this.strings;
                            i1 = 295;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 6:
                            i1 = 296;
                            buffer = new StringBuffer().append(s1);
                            texts = this.strings;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 7:
                            buffer = new StringBuffer().append(s1);
                            texts = this.strings;
                            i1 = 297;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 8:
                            buffer = new StringBuffer().append(s1);
                            texts = this.strings;
                            i1 = 298;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 9:
                            buffer = new StringBuffer().append(s1);
                            texts = this.strings;
                            i1 = 299;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 10:
                            buffer = new StringBuffer().append(s1);
                            texts = this.strings;
                            i1 = 300;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        default:
                            break;
                    }
                }
                // A matching code outside the mapped range still marks the message ready, with no
                // table entry appended.
                busy2 = true;
                promptText = s1;
                return;
            }
            errorFlag = true;
        }
    }

    // Loads the text table for the language and sets the localized out-of-memory message.
    private void loadLanguage(int language) {
        this.language = language;
        bgIndex = language;
        // The table is allocated once with 402 entries and refilled in place on each language
        // change.
        if (this.strings == null) {
            this.strings = new String[402];
        }
        l1: {
            Throwable e;
            try {
                String[] texts = this.strings;
                String s1;
                switch (this.language) {
                    case 0:
                        s1 = "text_eng.txt";
                        break;
                    case 1:
                        s1 = "text_fre.txt";
                        break;
                    case 2:
                        s1 = "text_itl.txt";
                        break;
                    case 3:
                        s1 = "text_ger.txt";
                        break;
                    case 4:
                        s1 = "text_spn.txt";
                        break;
                    default:
                        s1 = "text_eng.txt";
                        break;
                }
                // A short load is reported but not fatal; entries not loaded keep their previous
                // contents.
                if (loadStrings(texts, s1, 402) != 402) {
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
        String s1;
        switch (language) {
            case 0:
                s1 = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@publisher.example";
                break;
            case 1:
                s1 = "M\u00e9moire pleine. V\u00e9rifie que toutes les applications et les connections de donn\u00e9es sont d\u00e9sactiv\u00e9es et r\u00e9essaie. Si le probl\u00e8me persiste, essaie d'\u00e9teindre et de rallumer ton t\u00e9l\u00e9phone. Si ce probl\u00e8me continue, contacte help@publisher.example";
                break;
            case 2:
                s1 = "Memoria piena. Chiudere tutte le applicazioni e connessioni e ritentare. Se il problema persiste, spegnere e riaccendere il telefono. Se neanche ci\u00f2 dovesse risolvere, contattare help@publisher.example";
                break;
            case 3:
                s1 = "Speicher ist voll. Stelle sicher, dass alle Anwendungen und Datenverbindungen beendet wurden, und versuche es erneut. Gibt es weiterhin Probleme, schalte das Handy aus und wieder ein, oder schreibe an help@publisher.example";
                break;
            case 4:
                s1 = "Memoria llena. Aseg\u00farate de que todas las aplicaciones y conexiones est\u00e1n cerradas e int\u00e9ntalo de nuevo. Si el problema persiste apaga el tel\u00e9fono y vu\u00e9lvelo a encender. Si el problema todav\u00eda persiste, contacta help@publisher.example";
                break;
            // An unknown language loads the English file but keeps the current out-of-memory
            // message.
            default:
                return;
        }
        memoryFullMessage = s1;
    }

    public final void enterState(int state) {
        redrawNeeded = true;
        this.controlMode = (byte) state;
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
                            // change gameState and do nothing else.
                            if (state != 4 && state != 5 && this.controlMode != 6) {
                                if (state != 7) {
                                    if (state != 8) {
                                        if (state == 9) {
                                            cameraX = 0;
                                            elapsedTime = 0;
                                            hitCount = 0;
                                            boostTimer = 0;
                                            bonusCount4 = 0;
                                        }
                                        break l1;
                                    }
                                    try {
                                        // An event of -6 stops the sequence: the cursor is not
                                        // advanced and no event runs.
                                        if (inputState != -6) {
                                            inputState = nextSequenceValue();
                                            runStoryCommand(inputState);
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
                                    meshCount = 0;
                                    baseOffset = 0;
                                    actors[0].lapCount = 0;
                                    boostTimer = 0;
                                    hitCount = 0;
                                    bonusCount4 = 0;
                                    // Exactly ten pickups are reactivated, so pickups must hold at
                                    // least ten entries.
                                    for (int i1 = 0; i1 < 10; i1++) {
                                        bullets[i1].dirtyFlag = true;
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
                            cameraX = 0;
                            elapsedTime = 0;
                            hasOverlay = false;
                            animTimer = 0;
                            resetMenu();
                            stopSounds();
                            postToScene(642, 0);
                            playLooping(642);
                            doneFlags = 0;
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
                        countdown = -2;
                        cameraX = 0;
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
                    pendingFlags2 = 0;
                    cameraX = 0;
                    combo = 0;
                    resetCars();
                    boostTimer = 0;
                    elapsedTime3 = 0;
                    actors[0].enabled = true;
                    actors[0].leader.reverseDirection = true;
                    // Only kind 3 is pre-simulated: 50 steps of 50 with velX, velZ and scaleShift
                    // zeroed each step, so the cars start settled but without built-up motion.
                    if (player2.frameIndex == 3) {
                        // Let the four cars settle before the race starts.
                        for (int i1 = 0; i1 < 50; i1++) {
                            for (int i2 = 0; i2 < 4; i2++) {
                                actors[i2].step(50, 1310);
                            }
                            for (int i2 = 0; i2 < 4; i2++) {
                                actors[i2].velX = 0;
                                actors[i2].velZ = 0;
                                actors[i2].scaleShift = 0;
                            }
                            for (int i2 = 1; i2 < 4; i2++) {
                                // Only car 0 is tested against the other three; cars 1 to 3 are
                                // not tested against each other.
                                actors[0].checkCollision(actors[i2], 50, 1310);
                            }
                            for (int i2 = 0; i2 < 4; i2++) {
                                actors[i2].updatePhysics(50, 1310);
                            }
                        }
                    }
                    startCountdown(16);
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
            // The flag is cleared before updatePlayState, so a failing reload is reported once and not
            // retried on the next state change.
            if (state != 3 && needsReset) {
                Throwable e;
                try {
                    needsReset = false;
                    updatePlayState();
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
        // changingState stays true for the whole change, including the reload, even when a step
        // failed and was reported.
        redrawNeeded = false;
    }

    private void resetScene(boolean skipped) {
        moveDirection = 0;
        cursorItem = 0;
        // Key state is always cleared; a skipped resume does nothing else, and so does a resume
        // after exit was requested.
        if (!skipped) {
            Throwable e;
            try {
                if (!exitRequested) {
                    Throwable e1;
                    try {
                        moveDirection = 0;
                        cursorItem = 0;
                        if (1 != 0) {
                            // Bit 0x2000 reloads the scene instead of restarting; without it,
                            // sounds stop and a restart is flagged with sound 642.
                            if ((flags & 0x2000) != 0) {
                                updatePlayState();
                                return;
                            }
                            stopSounds();
                            timerRunning = true;
                            postToScene(642, 0);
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
        partCounts = null;
        partFrames = null;
        tileIds = null;
        animCounts = null;
        animFrames = null;
    }

    // Stops every sound; -1 selects all of them.
    private void stopSounds() {
        stopSound(-1);
    }

    // Returns the first of the ten race cars marked free (dirtyFlag), or -1 when none is.
    private int findFreeSlot() {
        for (int i = 0; i < 10; i++) {
            if (bullets[i].dirtyFlag) {
                return i;
            }
        }
        return -1;
    }

    // Marks all ten race cars free again.
    private void resetSlots() {
        for (int i = 0; i < 10; i++) {
            bullets[i].dirtyFlag = true;
        }
    }

    private void checkMenuExit() {
        if (gameOver2) {
            gameOver2 = false;
        }
        // Only an item with flag 0x200 closes the menu and returns the race to phase 2.
        if ((activeMenu.children[activeMenu.scaleShift].count & 0x200) != 0) {
            Throwable e;
            try {
                bossTriggered = false;
                clearScene();
                player2.timer = 2;
                // 8192 equals 0x2000, the value resetScene tests in flags.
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
}
