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
    public volatile boolean messageReady;
    public volatile int expectedResponse;
    public int[][] modeTwoSequences;
    public int[][] modeThreeSequences;
    public int[][] modeFourSequences;
    public int[][] modeFiveSequences;
    public int[] specialSequence;
    public int[][][] defaultSequences;
    private static FF43D midlet;
    public static int textSet;
    public static Graphics screenGraphics;
    public static String memoryFullMessage = "Memory is full. Please ensure all applications and data connections are closed and try again. If this problem persists try turning the phone off and on again. If this problem still persists please contact help@publisher.example.";
    public static boolean runStarted = false;
    public static boolean keepAliveOnExit = false;
    public Thread gameThread;
    public Transform modelTransform;
    public int stateFlags;
    public int phaseTimer;
    public boolean restartRequested;
    public Entity textBox;
    public long frameStartTime;
    public long frameDuration;
    public CompositingMode compositingMode;
    public int[] intData;
    public Image[] images;
    public byte[][] byteData;
    public Image[] extraImages;
    public long lastTickTime;
    public boolean toggled;
    public int screenWidth;
    public int screenHeight;
    public boolean paused;
    public boolean exitRequested;
    public int counter;
    public int slot;
    public boolean loading;
    public int frameCount;
    public int posX;
    public int[] intTable;
    public int currentEvent;
    public int sequenceCursor;
    public int sequenceMode;
    public int textLineCount;
    public int textScroll;
    public int textSpeed;
    public boolean menuOpen;
    public int menuSelection;
    public boolean fading;
    public int fadeLevel;
    public int stateTimer;
    public Transform cameraTransform;
    public Graphics3D graphics3D;
    public float angle;
    public Camera camera;
    public Transform projectionTransform;
    public Transform inverseCameraTransform;
    public float[] matrix;
    public Image backgroundImage;
    public int gameState;
    public byte pendingKey;
    public short keyRepeat;
    public int startPosition;
    public int elapsed;
    public int selectedLanguage;
    public int menuItem;
    public boolean pendingReload;
    public Entity session;
    public Entity race;
    public Entity track;
    public Image offscreenImage;
    public Graphics offscreenGraphics;
    public int skyScroll;
    public int edgeOffset;
    public int targetIndex;
    public int lapTime;
    public int hitCount;
    public int combo;
    public int streak;
    public int waveIndex;
    public int startLane;
    public boolean changingState;
    public int checkpoint;
    public int crashCount;
    public int countdown;
    public Entity[] cars;
    public Entity[] opponents;
    public Entity[] pickups;
    public int language;
    public String[] texts;
    public boolean showPlayerModel;
    public int modelYaw;
    public int modelPitch;
    public Entity defaultMenu;
    public Entity currentMenu;
    public Entity playerModel;
    public byte hintIndex;
    public boolean callbacksDisabled;
    public boolean menuChanged;
    public boolean awaitingResponse;
    public boolean requestFailed;
    public String resultText;
    public String errorText;
    public String statusText;
    public int viewX;
    public int viewY;
    public int viewZ;
    public int viewPitch;
    public int viewYaw;
    public Mesh[] menuMeshes;
    public short raceTimer;
    public int textMode;
    public String messageText;
    public boolean initialized;

    // Returns the next value of the event sequence chosen by the current mode, race and track.
    private int nextSequenceValue() {
        // Mode 3 is checked before bonusMode, so mode 3 in bonus play reads modeThreeSequences[0],
        // never specialSequence.
        if (sequenceMode == 3) {
            int i = 0;
            if (race.stage != -2 && !race.bonusMode) {
                if (!race.finished) {
                    i = track.variant;
                } else {
                    i = 1;
                }
            } else {
                // Track ids 0 to 2 pick row 1 and id 3 picks row 6. Any other id keeps row 0.
                switch (track.id) {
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
                if (race.bonusMode) {
                    i = 0;
                }
            }
            // Every branch consumes one entry via sequenceCursor++, so one cursor walks whichever
            // table is selected. A different selection mid-run continues at the same position in
            // the new table.
            return modeThreeSequences[i][sequenceCursor++];
        }
        if (race.bonusMode) {
            return specialSequence[sequenceCursor++];
        }
        if (sequenceMode != 2) {
            if (sequenceMode != 5) {
                if (sequenceMode != 4) {
                    // The default table is indexed by track id and race stage, so race.stage must
                    // be a valid row index here.
                    return defaultSequences[track.id][race.stage][sequenceCursor++];
                }
                return modeFourSequences[session.kind][sequenceCursor++];
            }
            return modeFiveSequences[track.id][sequenceCursor++];
        }
        return modeTwoSequences[track.id][sequenceCursor++];
    }

    private void startCountdown(int countdown) {
        if (countdown > 0) {
            switch (race.kind) {
                case 0:
                case 7:
                    if (race.phase == 2 && race.bonusMode) {
                        // Bonus play of kinds 0 and 7 in phase 2 jumps the event cursor straight
                        // to entry 58.
                        sequenceCursor = 58;
                    }
                    this.countdown = countdown;
                    cars[0].heading = race.startHeading;
                    break;
                case 1:
                    cars[1].kind = 4;
                    this.countdown = countdown;
                    break;
                case 2:
                    startPosition = race.startOffset;
                    this.countdown = countdown;
                    break;
                case 3:
                    cars[0].lane = startLane;
                    this.countdown = countdown;
                    break;
                // Kind 5 keeps the old countdown but still reaches beginCountdown. Kinds not
                // listed return without starting a countdown.
                case 5:
                    break;
                case 16:
                    cars[0].lane = startLane;
                    // Kind 16 always counts down from 1, whatever was passed.
                    this.countdown = 1;
                    break;
                default:
                    return;
            }
            beginCountdown();
            return;
        }
        // A count of zero or less skips the countdown. Every opponent is switched to kind 4 and
        // the game goes straight to state 5.
        for (int i = 0; i < race.count; i++) {
            opponents[i].kind = 4;
        }
        cars[0].phase = 89601;
        enterState(5);
    }

    // Projects the horizon through the camera and tiles the sky strip across the screen.
    private void drawSky() {
        // The camera transform is copied and transposed into the inverse slot, then combined with
        // the projection, so the sky line follows both field of view and camera pitch.
        inverseCameraTransform.set(cameraTransform);
        inverseCameraTransform.transpose();
        camera.getProjection(projectionTransform);
        projectionTransform.postMultiply(inverseCameraTransform);
        // Pushes the sample point 10000 units along -Z so it lands near the horizon; only its
        // projected height is used below.
        projectionTransform.postTranslate(0.0F, 0.0F, -10000.0F);
        // M3G returns the 4x4 matrix row-major, so matrix[7] is the projected y and matrix[15] the
        // w of that far point.
        projectionTransform.get(matrix);
        if (matrix[15] == 0.0F) {
            matrix[15] = 4.0F;
            matrix[7] = 1.0F;
        }
        // Maps the projected y to a strip offset. Example: projected y 0 with screenHeight 320
        // gives 0.5 * 250 + 48 = 173, then 173 - 192 + 44 = 25.
        int i = (int) ((-matrix[7] / matrix[15] + 1.0F) / 2.0F * (screenHeight - 48 - 22) + 48.0F) - 192 + 22 + 22;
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
        for (i1 = ((skyScroll >> 8) * 960 >> 16) % 96; i1 > 0; i1 -= 96) {}
        // Tiles are drawn until one starts past the right edge, so any screen width is covered.
        for (; i1 < screenWidth; i1 += 96) {
            drawSkyPart(race.skyImage, i1, i);
        }
    }

    private void renderMenuScene() {
        skyScroll = 0;
        setRenderArea(0, 0, screenWidth, screenHeight);
        screenGraphics.setClip(0, 0, screenWidth, screenHeight);
        modelTransform.setIdentity();
        // The default menu, or a menu of variant 0, shows the scene under a view rotation. Other
        // menus show a model placed in front of the camera and turned by modelPitch and modelYaw.
        if (currentMenu != defaultMenu && currentMenu.variant != 0) {
            modelTransform.postTranslate(0.0F, 0.2390625F, -3.90625F);
            modelTransform.postRotate(modelPitch, 1.0F, 0.0F, 0.0F);
            // postRotate takes degrees, so modelYaw is in 1/32 degree. Example: 2880 >> 5 = 90
            // degrees.
            modelTransform.postRotate(modelYaw >> 5, 0.0F, 1.0F, 0.0F);
        } else {
            modelTransform.postRotate(viewPitch, 1.0F, 0.0F, 0.0F);
            modelTransform.postRotate(viewYaw, 0.0F, 1.0F, 0.0F);
            // View coordinates are 8.8 fixed point: 0.00390625 is 1/256, so viewX 256 moves one
            // unit.
            modelTransform.postTranslate(viewX * 0.00390625F, viewY * 0.00390625F, viewZ * 0.00390625F);
        }
        int i = 0;
        setFieldOfView(90.0F);
        cameraTransform.setIdentity();
        // All mesh and model rendering must happen between bindGraphics3D and releaseGraphics3D.
        bindGraphics3D();
        for (; i < menuMeshes.length; i++) {
            graphics3D.render(menuMeshes[i], modelTransform);
        }
        if (showPlayerModel) {
            playerModel.frame = 0;
            playerModel.render(modelTransform, false);
        }
        releaseGraphics3D();
    }

    public final void run() {
        if (!initialized) {
            // A load failure marks the canvas initialized and requests exit, so a later run does
            // not retry loading.
            loading = true;
            try {
                loadResources();
            } catch (Exception e) {
                e.printStackTrace();
                exitRequested = true;
                initialized = true;
                return;
            }
            loading = false;
            frameCount = 0;
            this.lastTickTime = System.currentTimeMillis();
            initialized = true;
        }
        if (!runStarted) {
            runStarted = true;
        }
        // The loop ends as soon as gameThread points at another thread or null.
        while (gameThread == Thread.currentThread()) {
            // While paused the loop only re-checks the thread and pause flag: no update, repaint
            // or sleep.
            if (this.paused) {
                continue;
            }
            if (exitRequested) {
                // With keepAliveOnExit set, the loop ends but the MIDlet is not destroyed.
                if (!keepAliveOnExit) {
                    hideNotify();
                    shutdown();
                    ((MIDlet) midlet).notifyDestroyed();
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
                if (!loading && !exitRequested) {
                    update(abs);
                }
            } catch (Throwable e) {
                // Any failure inside update is reported and the loop keeps running.
                reportError(0, "Run", 24637, e.toString());
            }
            frameCount++;
            if (!exitRequested) {
                ((Canvas) this).repaint();
                ((Canvas) this).serviceRepaints();
                try {
                    // Aim for about 16 ms per frame.
                    if (frameDuration < 16) {
                        // Sleeps only for the rest of a 16 ms frame; a frame of 16 ms or more goes
                        // on with no pause.
                        Thread.sleep(16 - frameDuration);
                    }
                    continue;
                } catch (Exception e) {
                    e.printStackTrace();
                    reportError(0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\thegamej2me.hpp", 1015, e.toString());
                    continue;
                } catch (Error e) {
                    reportError(0, "d:\\ptotest\\ff_fugitive_low\\ndplatform\\ndjava\\thegamej2me.hpp", 1015, e.toString());
                    continue;
                }
            }
            // Exit requested during this frame: the shutdown is the same as at the top of the
            // loop, without waiting another iteration.
            if (!keepAliveOnExit) {
                hideNotify();
                shutdown();
                ((MIDlet) midlet).notifyDestroyed();
                return;
            }
            break;
        }
    }

    public final void setMessage(String text, boolean waiting) {
        this.messageText = text;
        int i;
        // A waiting message stores the text without layout and sets mode 3. Otherwise mode 2 lays
        // out the text to the screen width less 5 and a quarter of its height. Null text keeps the
        // old layout.
        if (!waiting) {
            if (text != null) {
                textLineCount = textBox.layoutText(text, 0, text.length(), screenWidth - 5, screenHeight >> 2, 1, 0);
                textScroll = 0;
                textSpeed = 6;
            }
            i = 2;
        } else {
            i = 3;
        }
        textMode = i;
    }

    public final void onSubmitResult(int i, String s1) {
        // All result callbacks do nothing while callbacksDisabled is set.
        if (!callbacksDisabled) {
            String s2 = formatMessage(s1);
            statusText = s2;
            // A negative result marks failure, forces session.count to 1 and refreshes the
            // session.
            if (i < 0) {
                requestFailed = true;
                messageReady = false;
                session.count = 1;
                session.refresh();
                return;
            }
            messageReady = true;
            // When count is already 1, it is reset to 0 and refreshed instead of laying out the
            // text.
            if (session.count != 1) {
                textLineCount = textBox.layoutText(s2, 0, s2.length(), screenWidth - 5, (screenHeight >> 1) + 15, 1, 0);
                textScroll = 0;
                textSpeed = 6;
                return;
            }
            session.count = 0;
            session.refresh();
        }
    }

    public final void onRequestResult(boolean z, String s1) {
        if (!callbacksDisabled) {
            // False means success here: with text, the formatted text is stored; with null,
            // requestFailed is also set and resultText becomes null.
            if (!z) {
                String s2;
                if (s1 != null) {
                    messageReady = true;
                    s2 = formatMessage(s1);
                } else {
                    s2 = null;
                    requestFailed = true;
                    messageReady = true;
                }
                resultText = s2;
                return;
            }
            messageReady = false;
            requestFailed = true;
        }
    }

    // Maps a response code to its localized text.
    public final void onResponseCode(int i) {
        if (!callbacksDisabled) {
            // The waiting flag clears for any code, but only the expected code yields a message.
            // Any other code sets requestFailed.
            awaitingResponse = false;
            if (i == expectedResponse) {
                String s1 = new String("");
                // Text set 1 maps codes 1 to 5 onto entries 253 to 257. Other sets map codes 1 to
                // 10 onto entries 291 to 300.
                if (textSet == 1) {
                    StringBuffer buffer;
                    String[] texts;
                    int i1;
                    switch (i) {
                        case 1:
                            buffer = new StringBuffer().append(s1);
                            texts = this.texts;
                            i1 = 253;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 2:
                            buffer = new StringBuffer().append(s1);
                            texts = this.texts;
                            i1 = 254;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 3:
                            i1 = 255;
                            buffer = new StringBuffer().append(s1);
                            texts = this.texts;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 4:
                            buffer = new StringBuffer().append(s1);
                            texts = this.texts;
                            i1 = 256;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 5:
                            buffer = new StringBuffer().append(s1);
                            texts = this.texts;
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
                            texts = this.texts;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 2:
                            buffer = new StringBuffer().append(s1);
                            i1 = 292;
                            texts = this.texts;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 3:
                            buffer = new StringBuffer().append(s1);
                            i1 = 293;
                            texts = this.texts;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 4:
                            buffer = new StringBuffer().append(s1);
                            texts = this.texts;
                            i1 = 294;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 5:
                            buffer = new StringBuffer().append(s1);
                            texts = this.texts;
                            i1 = 295;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 6:
                            i1 = 296;
                            buffer = new StringBuffer().append(s1);
                            texts = this.texts;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 7:
                            buffer = new StringBuffer().append(s1);
                            texts = this.texts;
                            i1 = 297;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 8:
                            buffer = new StringBuffer().append(s1);
                            texts = this.texts;
                            i1 = 298;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 9:
                            buffer = new StringBuffer().append(s1);
                            texts = this.texts;
                            i1 = 299;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        case 10:
                            buffer = new StringBuffer().append(s1);
                            texts = this.texts;
                            i1 = 300;
                            s1 = buffer.append(texts[i1]).toString();
                            break;
                        default:
                            break;
                    }
                }
                // A matching code outside the mapped range still marks the message ready, with no
                // table entry appended.
                messageReady = true;
                errorText = s1;
                return;
            }
            requestFailed = true;
        }
    }

    // Loads the text table for the language and sets the localized out-of-memory message.
    private void loadLanguage(int language) {
        this.language = language;
        selectedLanguage = language;
        // The table is allocated once with 402 entries and refilled in place on each language
        // change.
        if (this.texts == null) {
            this.texts = new String[402];
        }
        l1: {
            Throwable e;
            try {
                String[] texts = this.texts;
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
                if (loadTexts(texts, s1, 402) != 402) {
                    reportFailure(0, "d:\\ptotest\\ff_fugitive\\src\\gametext.hpp", 102);
                }
                break l1;
            } catch (Exception e1) {
                e = e1;
                e.printStackTrace();
            } catch (Error e1) {
                e = e1;
            }
            reportError(0, "d:\\ptotest\\ff_fugitive\\src\\gametext.hpp", 105, e.toString());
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
        changingState = true;
        this.gameState = (byte) state;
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
                            if (state != 4 && state != 5 && this.gameState != 6) {
                                if (state != 7) {
                                    if (state != 8) {
                                        if (state == 9) {
                                            stateTimer = 0;
                                            phaseTimer = 0;
                                            hitCount = 0;
                                            combo = 0;
                                            streak = 0;
                                        }
                                        break l1;
                                    }
                                    try {
                                        // An event of -6 stops the sequence: the cursor is not
                                        // advanced and no event runs.
                                        if (currentEvent != -6) {
                                            currentEvent = nextSequenceValue();
                                            runEvent(currentEvent);
                                        }
                                        break l1;
                                    } catch (Exception e1) {
                                        e1.printStackTrace();
                                        reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 832, e1.toString());
                                        break l1;
                                    } catch (Error e1) {
                                        reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 832, e1.toString());
                                        break l1;
                                    }
                                }
                                try {
                                    raceTimer = 0;
                                    lapTime = 0;
                                    cars[0].damage = 0;
                                    combo = 0;
                                    hitCount = 0;
                                    streak = 0;
                                    // Exactly ten pickups are reactivated, so pickups must hold at
                                    // least ten entries.
                                    for (int i1 = 0; i1 < 10; i1++) {
                                        pickups[i1].active = true;
                                    }
                                    // When no free slot is found, the slots are reset so the next
                                    // race has room.
                                    if (findFreeSlot() == -1) {
                                        resetSlots();
                                    }
                                    phaseTimer = 0;
                                    break l1;
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                    reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 824, e1.toString());
                                    break l1;
                                } catch (Error e1) {
                                    reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 824, e1.toString());
                                    break l1;
                                }
                            }
                            try {
                                loadLevel();
                                break l1;
                            } catch (Exception e1) {
                                e1.printStackTrace();
                                reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 816, e1.toString());
                                break l1;
                            } catch (Error e1) {
                                reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 816, e1.toString());
                                break l1;
                            }
                        }
                        try {
                            stateTimer = 0;
                            phaseTimer = 0;
                            fading = false;
                            fadeLevel = 0;
                            resetMenu();
                            stopSounds();
                            queueSound(642, 0);
                            startSound(642);
                            crashCount = 0;
                            hintIndex = 0;
                            break l1;
                        } catch (Exception e1) {
                            e1.printStackTrace();
                            reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 808, e1.toString());
                            break l1;
                        } catch (Error e1) {
                            reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 808, e1.toString());
                            break l1;
                        }
                    }
                    try {
                        clearScene();
                        menuItem = -2;
                        stateTimer = 0;
                        pendingReload = false;
                        showScreen(536, false);
                        break l1;
                    } catch (Exception e1) {
                        e1.printStackTrace();
                        reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 800, e1.toString());
                        break l1;
                    } catch (Error e1) {
                        reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 800, e1.toString());
                        break l1;
                    }
                }
                try {
                    checkpoint = 0;
                    stateTimer = 0;
                    elapsed = 0;
                    resetCars();
                    combo = 0;
                    startPosition = 0;
                    cars[0].isPlayer = true;
                    cars[0].controller.enabled = true;
                    // Only kind 3 is pre-simulated: 50 steps of 50 with drift, steer and index
                    // zeroed each step, so the cars start settled but without built-up motion.
                    if (race.kind == 3) {
                        // Let the four cars settle before the race starts.
                        for (int i1 = 0; i1 < 50; i1++) {
                            for (int i2 = 0; i2 < 4; i2++) {
                                cars[i2].step(50, 1310);
                            }
                            for (int i2 = 0; i2 < 4; i2++) {
                                cars[i2].drift = 0;
                                cars[i2].steer = 0;
                                cars[i2].currentIndex = 0;
                            }
                            for (int i2 = 1; i2 < 4; i2++) {
                                // Only car 0 is tested against the other three; cars 1 to 3 are
                                // not tested against each other.
                                cars[0].collide(cars[i2], 50, 1310);
                            }
                            for (int i2 = 0; i2 < 4; i2++) {
                                cars[i2].applyStep(50, 1310);
                            }
                        }
                    }
                    scheduleEvent(16);
                    break l1;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 792, e1.toString());
                    break l1;
                } catch (Error e1) {
                    reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 792, e1.toString());
                    break l1;
                }
            } catch (Exception e1) {
                e = e1;
                e.printStackTrace();
            } catch (Error e1) {
                e = e1;
            }
            reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 843, e.toString());
        }
        l2: {
            // The flag is cleared before reloadScene, so a failing reload is reported once and not
            // retried on the next state change.
            if (state != 3 && pendingReload) {
                Throwable e;
                try {
                    pendingReload = false;
                    reloadScene();
                    break l2;
                } catch (Exception e1) {
                    e = e1;
                    e.printStackTrace();
                } catch (Error e1) {
                    e = e1;
                }
                reportError(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 852, e.toString());
            }
        }
        // changingState stays true for the whole change, including the reload, even when a step
        // failed and was reported.
        changingState = false;
    }

    private void resumeGame(boolean skipped) {
        pendingKey = 0;
        keyRepeat = 0;
        // Key state is always cleared; a skipped resume does nothing else, and so does a resume
        // after exit was requested.
        if (!skipped) {
            Throwable e;
            try {
                if (!exitRequested) {
                    Throwable e1;
                    try {
                        pendingKey = 0;
                        keyRepeat = 0;
                        if (1 != 0) {
                            // Bit 0x2000 reloads the scene instead of restarting; without it,
                            // sounds stop and a restart is flagged with sound 642.
                            if ((stateFlags & 0x2000) != 0) {
                                reloadScene();
                                return;
                            }
                            stopSounds();
                            restartRequested = true;
                            queueSound(642, 0);
                            startSound(642);
                        }
                        return;
                    } catch (Exception e2) {
                        e1 = e2;
                        e1.printStackTrace();
                    } catch (Error e2) {
                        e1 = e2;
                    }
                    reportError(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 311, e1.toString());
                }
                return;
            } catch (Exception e1) {
                e = e1;
                e.printStackTrace();
            } catch (Error e1) {
                e = e1;
            }
            reportError(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 343, e.toString());
        }
    }

    private void checkMenuExit() {
        if (menuChanged) {
            menuChanged = false;
        }
        // Only an item with flag 0x200 closes the menu and returns the race to phase 2.
        if ((currentMenu.items[currentMenu.currentIndex].flags & 0x200) != 0) {
            Throwable e;
            try {
                menuOpen = false;
                clearScene();
                race.phase = 2;
                // 8192 equals 0x2000, the value resumeGame tests in stateFlags.
                setStateFlag(8192);
                return;
            } catch (Exception e1) {
                e = e1;
                e.printStackTrace();
            } catch (Error e1) {
                e = e1;
            }
            reportError(0, "d:\\ptotest\\ff_fugitive\\src\\menu_share.hpp", 1234, e.toString());
        }
    }
}
