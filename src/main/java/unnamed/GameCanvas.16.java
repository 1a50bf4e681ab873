package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Transform;

/**
 * Canvas that paints the current game state and runs the story script commands. paint is
 * synchronized and publishes its Graphics in currentGraphics only while a frame is being drawn.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public int[][] frameTable;
    public int[] damageTable;
    public int[] backgroundIds;
    public int[] altBackgroundIds;
    public int[] portraitIds;
    public int[] iconMeshIds;
    public static Graphics screenGraphics;
    public int flags;
    public boolean gameStarted;
    public boolean canEnterCode;
    public boolean paused;
    public Vehicle font;
    public boolean ready;
    public long startTime;
    public long startTime2;
    public long frameTime;
    public Transform worldTransform;
    public int[] cameraTrackData;
    public byte[][] tileData;
    public Image[] images2;
    public long startTime3;
    public int screenWidth;
    public int screenHeight;
    public boolean exitRequested;
    public boolean loaded;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int stateFlags;
    public int animStep;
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
    public int animTimer;
    public int previousState;
    public Transform cameraTransform;
    public int[] curveTable;
    public int controlMode;
    public byte moveDirection;
    public short cursorItem;
    public int elapsedTime3;
    public int bgIndex;
    public boolean finished;
    public Vehicle player;
    public Vehicle player2;
    public Vehicle collisionChecker;
    public boolean overlayVisible;
    public Vehicle effects;
    public int scriptPosition;
    public int scriptLength;
    public int actorStep;
    public int pendingFlags2;
    public int doneFlags;
    public int choiceIndex2;
    public int iconId;
    public int anchorTime;
    public String currentText;
    public boolean needsReload;
    public int actionCount;
    public Vehicle[] actors;
    public String text;
    public String[] strings;
    public int stageIndex;
    public short meshCount;
    public boolean loading;

    /**
     * Runs one story-script opcode; its operands are then read in order with nextSequenceValue.
     * Returns false after the story closes (-99, -6) and for -12, -4 and -7 outside practice.
     * Returns true otherwise, including for unknown opcodes, which only log an assert.
     */
    private boolean runStoryCommand(int command) {
        // The mode is cleared first, so opcodes that set no mode leave it at 0. A chained -11
        // command resets it again when it recurses.
        battlePhase = 0;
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
                    choiceIndex = nextSequenceValue();
                    charIndex = nextSequenceValue();
                    int mode;
                    switch (command) {
                        case -13:
                            mode = 7;
                            battlePhase = mode;
                            break;
                        case -2:
                            mode = 2;
                            battlePhase = mode;
                            break;
                        case -1:
                            mode = 1;
                            battlePhase = mode;
                            break;
                        default:
                            break;
                    }
                    String line = new String(strings[charIndex]);
                    // The sub-text is taken only while script values remain. Otherwise -1 marks
                    // that there is none.
                    if (readNextCounted() > 0) {
                        secondTextIndex = nextSequenceValue();
                        line = new StringBuffer().append(line).append(" ").append(strings[secondTextIndex]).toString();
                    } else {
                        secondTextIndex = -1;
                    }
                    // -13 appends the money label directly followed by the amount, with no space
                    // between them. For example, money 500 gives line + " " + label + "500".
                    if (command == -13) {
                        text = new StringBuffer().append("").append(collisionChecker.brakeTime).toString();
                        String moneyLabel = new String(strings[362]);
                        String moneyText = new StringBuffer().append(moneyLabel).append(text).toString();
                        line = new StringBuffer().append(line).append(" ").append(moneyText).toString();
                    }
                    // The text wraps to screenWidth - 5 at half height plus 15. On a 240x320
                    // screen that is width 235 at y 175. The returned line count drives the
                    // scroll.
                    itemTotal = font.countWrappedLines(line, 0, line.length(), screenWidth - 5, (screenHeight >> 1) + 15, 1, 0);
                    scrollOffset = 0;
                    textOffsetY = 2;
                    Throwable error;
                    try {
                        // The new picture is loaded before the previous, different one is
                        // released. Bit 1 means a story picture is already loaded.
                        loadSprite(choiceIndex, false);
                        if ((pendingFlags & 1) != 0 && lastChoice != choiceIndex) {
                            releaseSprite(lastChoice);
                        }
                        pendingFlags |= 1;
                        lastChoice = choiceIndex;
                        // Bits 8 and 2 make sprites 82 (mode 2 only) and 56 load once, until
                        // storyFlags is cleared.
                        if ((pendingFlags & 8) == 0 && battlePhase == 2) {
                            pendingFlags |= 8;
                            loadSprite(82, false);
                        }
                        if ((pendingFlags & 2) == 0) {
                            pendingFlags |= 2;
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
                charIndex = nextSequenceValue();
                battlePhase = 5;
                itemTotal = font.countWrappedLines(strings[charIndex], 0, strings[charIndex].length(), screenWidth - 5, (screenHeight >> 1) + 15, 1, 0);
                scrollOffset = 0;
                textOffsetY = 2;
                try {
                    // Bit 4 makes sprite 52 load once for -10 text until storyFlags is cleared.
                    if ((pendingFlags & 4) == 0) {
                        pendingFlags |= 4;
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
                charIndex = nextSequenceValue();
                battlePhase = 4;
                return true;
            case -7:
                {
                    // The checkpoint operand is consumed even outside practice mode, so the script
                    // stays aligned when nothing happens.
                    int checkpoint = nextSequenceValue();
                    // In practice mode, -7 restarts from the checkpoint with score 100, one life
                    // and no medal, then switches to state 1.
                    if (player2.visible) {
                        player2.currentMaxSpeed = 100;
                        player2.lives = 1;
                        player2.stage = 0;
                        player2.handling = checkpoint;
                        enterState(1);
                        return true;
                    }
                    break;
                }
            case -6:
                flushPendingCommands();
                battlePhase = 6;
                // Result 2 advances the career only when the mission is completed and the selected
                // stage is not behind profile.stage.
                if (phase == 2) {
                    int leave = 1;
                    resolved: {
                        if (player2.finished && stageIndex >= player.frameIndex) {
                            // In chapter 3, the story opens screen 4098 instead of advancing.
                            // leave is cleared only if that succeeds, so a failure still runs
                            // leaveStory.
                            if (collisionChecker.count != 3) {
                                player.advanceFrame();
                                collisionChecker.count = player.frameIndex;
                                // Credits are charged for the selected stage and clamped at zero.
                                // For example, 30 credits with a cost of 50 leaves 0.
                                player.velX -= damageTable[stageIndex];
                                if (player.velX < 0) {
                                    player.velX = 0;
                                }
                                // lastStage is only updated while the stage is 3 or lower.
                                if (player.frameIndex <= 3) {
                                    player.fixedX = player.frameIndex;
                                }
                                player.resetProfile();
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
                        updateGameState();
                    }
                } else if (phase != 3) {
                    if (!player2.visible) {
                        if (phase == 4) {
                            player2.enabled = false;
                        } else {
                            if (phase != 5) {
                                // The best checkpoint only moves forward, to one past the
                                // checkpoint reached. A best of 2 with checkpoint 2 becomes 3, and
                                // a best of 5 with checkpoint 2 is kept.
                                if (player.pathTable[collisionChecker.count] <= player2.handling) {
                                    player.pathTable[collisionChecker.count] = player2.handling + 1;
                                    player.velZ = player2.currentMaxSpeed;
                                    player.resetProfile();
                                }
                            } else {
                                // Result 5 saves the score whatever checkpoint was reached.
                                player.velZ = player2.currentMaxSpeed;
                                player.resetProfile();
                            }
                            updateGameState();
                        }
                    } else {
                        // Finishing in practice mode marks the profile finished and resets the
                        // chapter's best checkpoint to 0.
                        player.reverseDirection = true;
                        player.pathTable[collisionChecker.count] = 0;
                        player.resetProfile();
                        updateGameState();
                    }
                } else {
                    updateGameState();
                }
                delayCounter = 0;
                return false;
            case -5:
                clearScene();
                flushPendingCommands();
                enterState(1);
                return true;
            case -4:
                player.advanceFrame();
                break;
            case -3:
                {
                    int sceneId = nextSequenceValue();
                    // Scene -2 picks the medal scene: medals 1, 2 and 3 map to scenes 24, 25 and
                    // 26. Any other medal value leaves -2 as the scene id.
                    if (sceneId == -2) {
                        switch (player2.stage) {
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
                    setViewport(sceneId, 8);
                    // Story playback picks a camera per scene. Practice and replay use the fixed
                    // 84000 camera, lowered by 750 for scenes 0, 1, 2 and 16.
                    if (!player2.visible && !player2.replay) {
                        if (sceneId != 5 && sceneId != 4) {
                            if (sceneId != 3) {
                                placeOnTrack(0);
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
                        actorIndex = 0 + 1;
                    }
                    for (; actorIndex < actorCount; actorIndex++) {
                        // A skipped actor still consumes its value, keeping the script position in
                        // step.
                        if (!isSpecialKey(sceneId, actorIndex)) {
                            updateItem(actorIndex, nextSequenceValue());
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
        charIndex = 0;
        secondTextIndex = -1;
        itemTotal = 0;
        scrollOffset = 0;
    }

    public final synchronized void paint(Graphics graphics) {
        // While suspended nothing is drawn, and currentGraphics is left untouched.
        if (!loaded) {
            screenGraphics = graphics;
            painted: {
                if (!loading) {
                    if (!loaded && gameStarted && canEnterCode) {
                        Throwable error;
                        try {
                            // Flag 0x2000 draws the game states. Otherwise 0x1000 draws the
                            // splash, and failing both, 0x4000 draws the intro.
                            if ((flags & 0x2000) != 0) {
                                if (!needsReload) {
                                    int state = this.controlMode;
                                    if (state != 1) {
                                        if (state != 4 && state != 6 && state != 5) {
                                            if (state != 3) {
                                                if (state != 2) {
                                                    if (state != 7) {
                                                        if (state != 8) {
                                                            // State 9 shows a tip. currentTip must be exactly
                                                            // one of the bits 1, 2, 4, 8 or 16; any other value
                                                            // asserts and falls back to text 0.
                                                            if (state == 9) {
                                                                renderFrame();
                                                                setClipRect(0, 0, screenWidth, screenHeight);
                                                                int tipText = 0;
                                                                switch (pendingFlags2) {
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
                                                                // The tip's bit is recorded in shownTips as soon as
                                                                // it is drawn.
                                                                doneFlags |= pendingFlags2;
                                                                font.drawWrapped(strings[tipText], 0, strings[tipText].length(), screenWidth - 30, screenWidth >> 1, screenHeight >> 2, 1,
                                                                        0, -1, -1);
                                                                drawStatusBar();
                                                                drawTextAt(12, 0);
                                                            }
                                                        } else {
                                                            paintMenu2();
                                                        }
                                                    } else if (meshCount > 0) {
                                                        if (!player2.replay) {
                                                            updateCamera();
                                                        }
                                                        renderFrame();
                                                        drawStatusBar();
                                                        drawSprite(312, 0,
                                                                (22 - (short) ((cameraTrackData[313] & 0xffff) >> 0) >> 1) + (screenHeight - 22));
                                                        drawTextAt(394, 1);
                                                    }
                                                } else {
                                                    drawLoading();
                                                }
                                            } else {
                                                paintMenu();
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
                                paintScreen();
                            }
                            startTime2 = System.currentTimeMillis();
                            frameTime = startTime2 - startTime;
                            // The delta is clamped to at least 1 ms, so the FPS division below
                            // never divides by zero. For example, 40 ms gives 25.
                            if (frameTime <= 0L) {
                                frameTime = 1L;
                            }
                            if (ready) {
                                int fps = (int) (1000 / frameTime);
                                fillRect(screenWidth - 32, 8, 32, 14, 0);
                                font.setColorComponents(255, 255, 255);
                                text = new StringBuffer().append("").append(fps).toString();
                                font.drawString(text, 0, text.length(), screenWidth - 16, 8, 1);
                            }
                            // lastFrameTime is taken after the FPS text is drawn, so the next
                            // delta includes that drawing time.
                            startTime = System.currentTimeMillis();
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
            // currentGraphics is valid only during paint. Helpers called outside paint see null.
            screenGraphics = null;
        }
    }

    /**
     * Draws the race HUD, the off-road warning, the start countdown, timed messages and the
     * optional debug position.
     */
    private void drawRaceOverlay() {
        drawHud();
        if (player2.frameIndex == 0 || player2.frameIndex == 7) {
            int time;
            // In stages 0 and 7, the warning appears after 1500 ms of the player car being
            // off-road, intact and moving. Leaving that condition resets the timer.
            if (actors[0].wrongWay && !actors[0].crashed && actors[0].elapsedTime > 0) {
                // A value of 0 means no timer is running. A start recorded at stateTime 0
                // therefore restarts on the next frame.
                if (anchorTime != 0) {
                    if (this.elapsedTime3 - anchorTime > 1500) {
                        int warningX = (screenWidth >> 1) - 88;
                        drawSprite(portraitIds[bgIndex], warningX, screenHeight >> 1);
                    }
                } else {
                    time = this.elapsedTime3;
                    anchorTime = time;
                }
            } else if (anchorTime > 0) {
                time = 0;
                anchorTime = time;
            }
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        // stateTime counts milliseconds from the start of the countdown. The race clock begins at
        // 5000, and the countdown area is drawn until 6000.
        if (this.elapsedTime3 < 6000) {
            if (player2.visible && bossTriggered && this.elapsedTime3 < 4000) {
                // Quick start with countdownSkip jumps straight to 6000 and returns, skipping
                // messages and debug text this frame.
                if (elapsedTime2 != 0) {
                    this.elapsedTime3 = 6000;
                    return;
                }
                // 4001 skips the digits and goes straight to the start banner. Replays, and stages
                // 5 and 6, do the same.
                this.elapsedTime3 = 4001;
            }
            if (player2.replay && this.elapsedTime3 < 4000 && !player2.visible) {
                this.elapsedTime3 = 4001;
            }
            if ((player2.frameIndex == 5 || player2.frameIndex == 6) && this.elapsedTime3 < 4000) {
                this.elapsedTime3 = 4001;
            }
            if ((player2.frameIndex == 3 || player2.frameIndex == 1 || player2.frameIndex == 2) && this.elapsedTime3 < 5000) {
                // Stages 1, 2 and 3 start at 5000, which still shows the banner for one second.
                this.elapsedTime3 = 5000;
            }
            // Countdown: 3, 2, 1, then the start banner; -1 draws nothing
            int secondsLeft = (5000 - this.elapsedTime3) / 1000;
            if (controlMode == 7) {
                secondsLeft = -1;
            }
            // Integer division truncates toward zero: (5000 - 5500) / 1000 is 0. Without this
            // check, the banner would reappear between 5000 and 6000.
            if (5000 - this.elapsedTime3 < 0) {
                secondsLeft = -1;
            }
            // Each second shows frame 0 for its first 150 ms, frame 1 until 850 ms, then frame 2.
            int millis = this.elapsedTime3 % 1000;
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
                    drawSprite(frameTable[bgIndex][frame], (screenWidth >> 1) - 80, (screenHeight >> 1) - 43);
                    // countdownShownFlags records each step as it is drawn: bit 1 for the banner,
                    // and bits 2, 4 and 8 for digits 1, 2 and 3.
                    if ((this.fadeLevel & 1) == 0) {
                        this.fadeLevel |= 1;
                    }
                    break;
                case 1:
                    setClipRect(0, 0, screenWidth, screenHeight);
                    // The digit frames hold three frames per digit: 0-2 for 1, 3-5 for 2 and 6-8
                    // for 3.
                    drawSprite(iconMeshIds[0 + frame], (screenWidth >> 1) - 32, (screenHeight >> 1) - 43);
                    if ((this.fadeLevel & 2) == 0) {
                        shown = this.fadeLevel;
                        bit = 2;
                        this.fadeLevel = shown | bit;
                    }
                    break;
                case 2:
                    setClipRect(0, 0, screenWidth, screenHeight);
                    drawSprite(iconMeshIds[3 + frame], (screenWidth >> 1) - 32, (screenHeight >> 1) - 43);
                    if ((this.fadeLevel & 4) == 0) {
                        shown = this.fadeLevel;
                        bit = 4;
                        this.fadeLevel = shown | bit;
                    }
                    break;
                case 3:
                    setClipRect(0, 0, screenWidth, screenHeight);
                    drawSprite(iconMeshIds[6 + frame], (screenWidth >> 1) - 32, (screenHeight >> 1) - 43);
                    if ((this.fadeLevel & 8) == 0) {
                        bit = 8;
                        shown = this.fadeLevel;
                        this.fadeLevel = shown | bit;
                    }
                    break;
                default:
                    break;
            }
        } else if (choiceIndex2 > this.elapsedTime3 && controlMode == 1) {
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
                choiceIndex2 = this.elapsedTime3 - 1;
            }
        } else if (choiceIndex2 > 0) {
            clearMessage();
        }
        if ((stateFlags & 2) != 0) {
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
        if (actionCount != 1) {
            if (actionCount != 2) {
                if (actionCount == 3) {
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
        if (actionPhase != 0) {
            if (actionPhase != 1) {
                return;
            }
            drawBackground();
            font.setColorComponents(255, 255, 255);
            String line;
            Vehicle lineFont;
            int length;
            int lineX;
            int lineY;
            if (controlMode != 6) {
                if (controlMode != 5) {
                    if (!player2.reverseDirection) {
                        font.drawString(this.strings[364], 0, this.strings[364].length(), screenWidth >> 1, 40, 1);
                        Vehicle valueFont;
                        String value;
                        int valueLength;
                        int valueX;
                        int valueY;
                        timeReady: {
                            int bestTime;
                            // Race time is stateTime - 5000 because the clock starts after the
                            // countdown. For example, 65000 gives 60000 ms.
                            if (player2.frameIndex != 16) {
                                if (player2.frameIndex != 7) {
                                    if (player2.frameIndex == 6) {
                                        font.drawString(this.strings[46], 0, this.strings[46].length(), screenWidth >> 1, 20, 1);
                                        // Without a new record, the current time is shown at y 100
                                        // and the best at 140. With a record, only one time is
                                        // shown, at y 80.
                                        if (!finished) {
                                            font.drawString(this.strings[51], 0, this.strings[51].length(), screenWidth >> 1, 80, 1);
                                            formatTime(elapsedTime3 - 5000);
                                            font.drawString(this.text, 0, this.text.length(), screenWidth >> 1, 100, 1);
                                            font.drawString(this.strings[54], 0, this.strings[54].length(), screenWidth >> 1, 120, 1);
                                            // Best times are indexed by track / 2. For example,
                                            // track 5 reads slot 2.
                                            formatTime(player.bestTimes[player2.levelType / 2]);
                                            valueFont = font;
                                            value = this.text;
                                            valueLength = this.text.length();
                                            valueX = screenWidth >> 1;
                                            valueY = 140;
                                            break timeReady;
                                        }
                                        font.drawString(this.strings[50], 0, this.strings[50].length(), screenWidth >> 1, 60, 1);
                                        bestTime = player.bestTimes[player2.levelType / 2];
                                    } else {
                                        if (player2.stage > 0) {
                                            font.drawString(this.strings[rankText], 0, this.strings[rankText].length(), screenWidth >> 1, 60, 1);
                                        }
                                        // For stages other than 16, 7 and 6, the value shown is
                                        // the race time itself.
                                        bestTime = elapsedTime3 - 5000;
                                    }
                                } else {
                                    font.drawString(this.strings[43], 0, this.strings[43].length(), screenWidth >> 1, 20, 1);
                                    if (!finished) {
                                        valueY = 140;
                                        font.drawString(this.strings[51], 0, this.strings[51].length(), screenWidth >> 1, 80, 1);
                                        formatTime(elapsedTime3 - 5000);
                                        font.drawString(this.text, 0, this.text.length(), screenWidth >> 1, 100, 1);
                                        font.drawString(this.strings[54], 0, this.strings[54].length(), screenWidth >> 1, 120, 1);
                                        formatTime(player.colorTable[player2.levelType / 2][player2.variant]);
                                        valueFont = font;
                                        value = this.text;
                                        valueLength = this.text.length();
                                        valueX = screenWidth >> 1;
                                        break timeReady;
                                    }
                                    font.drawString(this.strings[50], 0, this.strings[50].length(), screenWidth >> 1, 60, 1);
                                    bestTime = player.colorTable[player2.levelType / 2][player2.variant];
                                }
                            } else {
                                font.drawString(this.strings[350], 0, this.strings[350].length(), screenWidth >> 1, 20, 1);
                                if (!finished) {
                                    font.drawString(this.strings[51], 0, this.strings[51].length(), screenWidth >> 1, 80, 1);
                                    formatTime(elapsedTime3 - 5000);
                                    font.drawString(this.text, 0, this.text.length(), screenWidth >> 1, 100, 1);
                                    font.drawString(this.strings[54], 0, this.strings[54].length(), screenWidth >> 1, 120, 1);
                                    formatTime(player.lapSplits[player2.levelType / 2]);
                                    valueFont = font;
                                    value = this.text;
                                    valueLength = this.text.length();
                                    valueX = screenWidth >> 1;
                                    valueY = 140;
                                    break timeReady;
                                }
                                font.drawString(this.strings[50], 0, this.strings[50].length(), screenWidth >> 1, 60, 1);
                                bestTime = player.lapSplits[player2.levelType / 2];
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
                    } else if (player2.finished) {
                        font.drawString(this.strings[330], 0, this.strings[330].length(), screenWidth >> 1, 20, 1);
                        // Checkpoint -2 suppresses the money line. Practice mode also hides it.
                        if (player2.handling != -2) {
                            this.text = new StringBuffer().append("").append(collisionChecker.brakeTime).toString();
                            String moneyLabel = new String(this.strings[362]);
                            String moneyPrefix = new StringBuffer().append(moneyLabel).append(" ").toString();
                            line = new StringBuffer().append(moneyPrefix).append(collisionChecker.brakeTime).toString();
                            if (!player2.visible) {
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
                    if (player2.frameIndex == 6) {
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
                    if (player2.frameIndex == 5) {
                        font.drawString(this.strings[44], 0, this.strings[44].length(), screenWidth >> 1, 20, 1);
                        if (!finished) {
                            font.drawString(this.strings[51], 0, this.strings[51].length(), screenWidth >> 1, 80, 1);
                            formatTime(elapsedTime3 - 5000);
                            font.drawString(this.text, 0, this.text.length(), screenWidth >> 1, 100, 1);
                            font.drawString(this.strings[53], 0, this.strings[53].length(), screenWidth >> 1, 120, 1);
                            formatTime(player.screenCoords[player2.levelType / 2]);
                            lineFont = font;
                            line = this.text;
                            length = this.text.length();
                            lineX = screenWidth >> 1;
                            lineY = 140;
                        } else {
                            font.drawString(this.strings[50], 0, this.strings[50].length(), screenWidth >> 1, 60, 1);
                            formatTime(player.screenCoords[player2.levelType / 2]);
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
            if (controlMode == 5 && player2.frameIndex != 6) {
                drawSprite(altBackgroundIds[bgIndex], (screenWidth >> 1) - 62, screenHeight >> 1);
            } else {
                drawSprite(backgroundIds[bgIndex], (screenWidth >> 1) - 62, screenHeight >> 1);
                // The rank line on page 0 appears only in stage 0 with a medal, and never in state
                // 6.
                if (player2.frameIndex == 0 && player2.stage > 0 && controlMode != 6) {
                    font.drawString(this.strings[rankText], 0, this.strings[rankText].length(), screenWidth >> 1, (screenHeight >> 2) + 10 + 20, 1);
                }
            }
            drawStatusBar();
        }
        drawTextAt(390, 0);
    }
}
