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
    public int[][] countdownGoFrames;
    public int[] stageCosts;
    public int[] resultImages;
    public int[] resultImagesAlt;
    public int[] warningImages;
    public int[] countdownDigitFrames;
    public static Graphics currentGraphics;
    public int stateFlags;
    public boolean loaded;
    public boolean visible;
    public boolean sceneReady;
    public Entity font;
    public boolean showFps;
    public long lastFrameTime;
    public long frameTime;
    public long frameDelta;
    public Transform cameraTransform;
    public int[] imageInfo;
    public byte[][] mapData;
    public Image[] images;
    public long startTime;
    public int screenWidth;
    public int screenHeight;
    public boolean started;
    public boolean suspended;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int clipHeight;
    public int debugFlags;
    public int sceneIndex;
    public int countdownShownFlags;
    public int countdownSkip;
    public int menuIndex;
    public int storyMode;
    public int storyTextId;
    public int storySubTextId;
    public int storySoundId;
    public int storyTimer;
    public int storyResult;
    public int storyLineCount;
    public int storyScroll;
    public int storyScrollStep;
    public boolean quickStart;
    public int lastStorySound;
    public int storyFlags;
    public int resultPage;
    public int menuSelection;
    public int menuOffset;
    public Transform worldTransform;
    public int[] sceneData;
    public int gameState;
    public byte loadStep;
    public short loadProgress;
    public int stateTime;
    public int imageSet;
    public boolean newRecord;
    public Entity profile;
    public Entity mission;
    public Entity career;
    public boolean pauseShown;
    public Entity hud;
    public int scriptPosition;
    public int scriptLength;
    public int actorStep;
    public int currentTip;
    public int shownTips;
    public int messageEndTime;
    public int messageImage;
    public int stuckStartTime;
    public String messageText;
    public boolean hideScene;
    public int rank;
    public Entity[] cars;
    public String valueText;
    public String[] strings;
    public int selectedStage;
    public short overlayTimer;
    public boolean loading;

    /**
     * Runs one story-script opcode; its operands are then read in order with readScriptValue.
     * Returns false after the story closes (-99, -6) and for -12, -4 and -7 outside practice.
     * Returns true otherwise, including for unknown opcodes, which only log an assert.
     */
    private boolean runStoryCommand(int command) {
        // The mode is cleared first, so opcodes that set no mode leave it at 0. A chained -11
        // command resets it again when it recurses.
        storyMode = 0;
        switch (command) {
            case -99:
                closeStory();
                return false;
            case -13:
            case -2:
            case -1:
                {
                    // Operand order is sound id, then text id, then an optional sub-text id.
                    // Reading them in any other order misaligns the rest of the script.
                    storySoundId = readScriptValue();
                    storyTextId = readScriptValue();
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
                    if (scriptValuesLeft() > 0) {
                        storySubTextId = readScriptValue();
                        line = new StringBuffer().append(line).append(" ").append(strings[storySubTextId]).toString();
                    } else {
                        storySubTextId = -1;
                    }
                    // -13 appends the money label directly followed by the amount, with no space
                    // between them. For example, money 500 gives line + " " + label + "500".
                    if (command == -13) {
                        valueText = new StringBuffer().append("").append(career.money).toString();
                        String moneyLabel = new String(strings[362]);
                        String moneyText = new StringBuffer().append(moneyLabel).append(valueText).toString();
                        line = new StringBuffer().append(line).append(" ").append(moneyText).toString();
                    }
                    // The text wraps to screenWidth - 5 at half height plus 15. On a 240x320
                    // screen that is width 235 at y 175. The returned line count drives the
                    // scroll.
                    storyLineCount = font.layoutText(line, 0, line.length(), screenWidth - 5, (screenHeight >> 1) + 15, 1, 0);
                    storyScroll = 0;
                    storyScrollStep = 2;
                    Throwable error;
                    try {
                        // The new sound starts before the previous, different one is stopped. Bit
                        // 1 means a story sound has already been played.
                        playSound(storySoundId, false);
                        if ((storyFlags & 1) != 0 && lastStorySound != storySoundId) {
                            stopSound(lastStorySound);
                        }
                        storyFlags |= 1;
                        lastStorySound = storySoundId;
                        // Bits 8 and 2 make sounds 82 (mode 2 only) and 56 play once, until
                        // storyFlags is cleared.
                        if ((storyFlags & 8) == 0 && storyMode == 2) {
                            storyFlags |= 8;
                            playSound(82, false);
                        }
                        if ((storyFlags & 2) == 0) {
                            storyFlags |= 2;
                            playSound(56, false);
                        }
                        return true;
                    } catch (Exception caught) {
                        error = caught;
                        error.printStackTrace();
                    } catch (Error caught) {
                        error = caught;
                    }
                    logError(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 554, error.toString());
                    return true;
                }
            case -12:
                break;
            case -11:
                {
                    clearStoryText();
                    // -11 runs the next script value as a command of its own. That command's
                    // result is discarded and true is returned.
                    runStoryCommand(readScriptValue());
                    return true;
                }
            case -10:
                storyTextId = readScriptValue();
                storyMode = 5;
                storyLineCount = font.layoutText(strings[storyTextId], 0, strings[storyTextId].length(), screenWidth - 5, (screenHeight >> 1) + 15, 1, 0);
                storyScroll = 0;
                storyScrollStep = 2;
                try {
                    // Bit 4 makes sound 52 play once for -10 text until storyFlags is cleared.
                    if ((storyFlags & 4) == 0) {
                        storyFlags |= 4;
                        playSound(52, false);
                    }
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    logError(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 713, e.toString());
                    return true;
                } catch (Error e) {
                    logError(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 713, e.toString());
                    return true;
                }
            case -9:
                storyTextId = readScriptValue();
                storyMode = 4;
                return true;
            case -7:
                {
                    // The checkpoint operand is consumed even outside practice mode, so the script
                    // stays aligned when nothing happens.
                    int checkpoint = readScriptValue();
                    // In practice mode, -7 restarts from the checkpoint with score 100, one life
                    // and no medal, then switches to state 1.
                    if (mission.practiceMode) {
                        mission.score = 100;
                        mission.lives = 1;
                        mission.medal = 0;
                        mission.checkpoint = checkpoint;
                        changeState(1);
                        return true;
                    }
                    break;
                }
            case -6:
                closeStory();
                storyMode = 6;
                // Result 2 advances the career only when the mission is completed and the selected
                // stage is not behind profile.stage.
                if (storyResult == 2) {
                    int leave = 1;
                    resolved: {
                        if (mission.completed && selectedStage >= profile.stage) {
                            // In chapter 3, the story opens screen 4098 instead of advancing.
                            // leave is cleared only if that succeeds, so a failure still runs
                            // leaveStory.
                            if (career.chapter != 3) {
                                profile.updateProgress();
                                career.chapter = profile.stage;
                                // Credits are charged for the selected stage and clamped at zero.
                                // For example, 30 credits with a cost of 50 leaves 0.
                                profile.credits -= stageCosts[selectedStage];
                                if (profile.credits < 0) {
                                    profile.credits = 0;
                                }
                                // lastStage is only updated while the stage is 3 or lower.
                                if (profile.stage <= 3) {
                                    profile.lastStage = profile.stage;
                                }
                                profile.save();
                            } else {
                                Throwable error;
                                try {
                                    clearScene();
                                    openScreen(4098);
                                    leave = 0;
                                    break resolved;
                                } catch (Exception caught) {
                                    error = caught;
                                    error.printStackTrace();
                                } catch (Error caught) {
                                    error = caught;
                                }
                                logError(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 848, error.toString());
                            }
                        }
                    }
                    if (leave != 0) {
                        leaveStory();
                    }
                } else if (storyResult != 3) {
                    if (!mission.practiceMode) {
                        if (storyResult == 4) {
                            mission.active = false;
                        } else {
                            if (storyResult != 5) {
                                // The best checkpoint only moves forward, to one past the
                                // checkpoint reached. A best of 2 with checkpoint 2 becomes 3, and
                                // a best of 5 with checkpoint 2 is kept.
                                if (profile.bestCheckpoints[career.chapter] <= mission.checkpoint) {
                                    profile.bestCheckpoints[career.chapter] = mission.checkpoint + 1;
                                    profile.lastScore = mission.score;
                                    profile.save();
                                }
                            } else {
                                // Result 5 saves the score whatever checkpoint was reached.
                                profile.lastScore = mission.score;
                                profile.save();
                            }
                            leaveStory();
                        }
                    } else {
                        // Finishing in practice mode marks the profile finished and resets the
                        // chapter's best checkpoint to 0.
                        profile.finished = true;
                        profile.bestCheckpoints[career.chapter] = 0;
                        profile.save();
                        leaveStory();
                    }
                } else {
                    leaveStory();
                }
                storyTimer = 0;
                return false;
            case -5:
                clearScene();
                closeStory();
                changeState(1);
                return true;
            case -4:
                profile.updateProgress();
                break;
            case -3:
                {
                    int sceneId = readScriptValue();
                    // Scene -2 picks the medal scene: medals 1, 2 and 3 map to scenes 24, 25 and
                    // 26. Any other medal value leaves -2 as the scene id.
                    if (sceneId == -2) {
                        switch (mission.medal) {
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
                    loadScene(sceneId, 8);
                    // Story playback picks a camera per scene. Practice and replay use the fixed
                    // 84000 camera, lowered by 750 for scenes 0, 1, 2 and 16.
                    if (!mission.practiceMode && !mission.replay) {
                        if (sceneId != 5 && sceneId != 4) {
                            if (sceneId != 3) {
                                resetCamera(0);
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
                    int actorCount = readScriptValue();
                    // Outside stage 1, scenes 8 and 15 start at actor 1 and raise the count by
                    // one. The same number of actor values is read, but indices shift. For
                    // example, a count of 3 places actors 1, 2 and 3.
                    if ((sceneId == 8 || sceneId == 15) && selectedStage != 1) {
                        actorCount++;
                        actorIndex = 0 + 1;
                    }
                    for (; actorIndex < actorCount; actorIndex++) {
                        // A skipped actor still consumes its value, keeping the script position in
                        // step.
                        if (!isActorSkipped(sceneId, actorIndex)) {
                            placeActor(actorIndex, readScriptValue());
                        } else {
                            readScriptValue();
                        }
                    }
                    actorStep = 0;
                    changeState(7);
                    return true;
                }
            default:
                logAssert(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_story_share.hpp", 950);
                return true;
        }
        return false;
    }

    public final synchronized void paint(Graphics graphics) {
        // While suspended nothing is drawn, and currentGraphics is left untouched.
        if (!suspended) {
            currentGraphics = graphics;
            painted: {
                if (!loading) {
                    if (!suspended && loaded && visible) {
                        Throwable error;
                        try {
                            // Flag 0x2000 draws the game states. Otherwise 0x1000 draws the
                            // splash, and failing both, 0x4000 draws the intro.
                            if ((stateFlags & 0x2000) != 0) {
                                if (!hideScene) {
                                    int state = this.gameState;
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
                                                                drawScene();
                                                                setClip(0, 0, screenWidth, screenHeight);
                                                                int tipText = 0;
                                                                switch (currentTip) {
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
                                                                        logAssert(0, "d:\\ptotest\\ff_fugitive\\src\\game_state_tip_share.hpp",
                                                                                51);
                                                                        break;
                                                                }
                                                                // The tip's bit is recorded in shownTips as soon as
                                                                // it is drawn.
                                                                shownTips |= currentTip;
                                                                font.drawWrappedText(strings[tipText], 0, strings[tipText].length(), screenWidth - 30, screenWidth >> 1, screenHeight >> 2, 1,
                                                                        0, -1, -1);
                                                                drawOverlay();
                                                                drawSoftKey(12, 0);
                                                            }
                                                        } else {
                                                            drawStory();
                                                        }
                                                    } else if (overlayTimer > 0) {
                                                        if (!mission.replay) {
                                                            updateWorld();
                                                        }
                                                        drawScene();
                                                        drawOverlay();
                                                        drawImage(312, 0,
                                                                (22 - (short) ((imageInfo[313] & 0xffff) >> 0) >> 1) + (screenHeight - 22));
                                                        drawSoftKey(394, 1);
                                                    }
                                                } else {
                                                    drawLoading();
                                                }
                                            } else {
                                                drawMenu();
                                            }
                                        } else {
                                            drawResults();
                                        }
                                    } else {
                                        drawScene();
                                    }
                                }
                            } else if ((stateFlags & 0x1000) == 0) {
                                if ((stateFlags & 0x4000) != 0) {
                                    drawIntro();
                                }
                            } else {
                                drawSplash();
                            }
                            frameTime = System.currentTimeMillis();
                            frameDelta = frameTime - lastFrameTime;
                            // The delta is clamped to at least 1 ms, so the FPS division below
                            // never divides by zero. For example, 40 ms gives 25.
                            if (frameDelta <= 0L) {
                                frameDelta = 1L;
                            }
                            if (showFps) {
                                int fps = (int) (1000 / frameDelta);
                                fillRect(screenWidth - 32, 8, 32, 14, 0);
                                font.setColor(255, 255, 255);
                                valueText = new StringBuffer().append("").append(fps).toString();
                                font.drawText(valueText, 0, valueText.length(), screenWidth - 16, 8, 1);
                            }
                            // lastFrameTime is taken after the FPS text is drawn, so the next
                            // delta includes that drawing time.
                            lastFrameTime = System.currentTimeMillis();
                            break painted;
                        } catch (Exception caught) {
                            error = caught;
                            error.printStackTrace();
                        } catch (Error caught) {
                            error = caught;
                        }
                        logError(0, "d:\\ptotest\\ff_fugitive\\src\\scene_share.hpp", 852, error.toString());
                    }
                } else {
                    // (screenWidth - 16) >> 1 centres the loading image. For example, 240 gives
                    // 112.
                    drawImage(616, screenWidth - 16 >> 1, screenHeight - 24 >> 1);
                }
            }
            // currentGraphics is valid only during paint. Helpers called outside paint see null.
            currentGraphics = null;
        }
    }

    /**
     * Draws the race HUD, the off-road warning, the start countdown, timed messages and the
     * optional debug position.
     */
    private void drawRaceOverlay() {
        drawRaceHud();
        if (mission.stage == 0 || mission.stage == 7) {
            int time;
            // In stages 0 and 7, the warning appears after 1500 ms of the player car being
            // off-road, intact and moving. Leaving that condition resets the timer.
            if (cars[0].offRoad && !cars[0].wrecked && cars[0].speed > 0) {
                // A value of 0 means no timer is running. A start recorded at stateTime 0
                // therefore restarts on the next frame.
                if (stuckStartTime != 0) {
                    if (this.stateTime - stuckStartTime > 1500) {
                        int warningX = (screenWidth >> 1) - 88;
                        drawImage(warningImages[imageSet], warningX, screenHeight >> 1);
                    }
                } else {
                    time = this.stateTime;
                    stuckStartTime = time;
                }
            } else if (stuckStartTime > 0) {
                time = 0;
                stuckStartTime = time;
            }
        }
        setClip(0, 0, screenWidth, screenHeight);
        // stateTime counts milliseconds from the start of the countdown. The race clock begins at
        // 5000, and the countdown area is drawn until 6000.
        if (this.stateTime < 6000) {
            if (mission.practiceMode && quickStart && this.stateTime < 4000) {
                // Quick start with countdownSkip jumps straight to 6000 and returns, skipping
                // messages and debug text this frame.
                if (countdownSkip != 0) {
                    this.stateTime = 6000;
                    return;
                }
                // 4001 skips the digits and goes straight to the start banner. Replays, and stages
                // 5 and 6, do the same.
                this.stateTime = 4001;
            }
            if (mission.replay && this.stateTime < 4000 && !mission.practiceMode) {
                this.stateTime = 4001;
            }
            if ((mission.stage == 5 || mission.stage == 6) && this.stateTime < 4000) {
                this.stateTime = 4001;
            }
            if ((mission.stage == 3 || mission.stage == 1 || mission.stage == 2) && this.stateTime < 5000) {
                // Stages 1, 2 and 3 start at 5000, which still shows the banner for one second.
                this.stateTime = 5000;
            }
            // Countdown: 3, 2, 1, then the start banner; -1 draws nothing
            int secondsLeft = (5000 - this.stateTime) / 1000;
            if (gameState == 7) {
                secondsLeft = -1;
            }
            // Integer division truncates toward zero: (5000 - 5500) / 1000 is 0. Without this
            // check, the banner would reappear between 5000 and 6000.
            if (5000 - this.stateTime < 0) {
                secondsLeft = -1;
            }
            // Each second shows frame 0 for its first 150 ms, frame 1 until 850 ms, then frame 2.
            int millis = this.stateTime % 1000;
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
                    setClip(0, 0, screenWidth, screenHeight);
                    drawImage(countdownGoFrames[imageSet][frame], (screenWidth >> 1) - 80, (screenHeight >> 1) - 43);
                    // countdownShownFlags records each step as it is drawn: bit 1 for the banner,
                    // and bits 2, 4 and 8 for digits 1, 2 and 3.
                    if ((this.countdownShownFlags & 1) == 0) {
                        this.countdownShownFlags |= 1;
                    }
                    break;
                case 1:
                    setClip(0, 0, screenWidth, screenHeight);
                    // The digit frames hold three frames per digit: 0-2 for 1, 3-5 for 2 and 6-8
                    // for 3.
                    drawImage(countdownDigitFrames[0 + frame], (screenWidth >> 1) - 32, (screenHeight >> 1) - 43);
                    if ((this.countdownShownFlags & 2) == 0) {
                        shown = this.countdownShownFlags;
                        bit = 2;
                        this.countdownShownFlags = shown | bit;
                    }
                    break;
                case 2:
                    setClip(0, 0, screenWidth, screenHeight);
                    drawImage(countdownDigitFrames[3 + frame], (screenWidth >> 1) - 32, (screenHeight >> 1) - 43);
                    if ((this.countdownShownFlags & 4) == 0) {
                        shown = this.countdownShownFlags;
                        bit = 4;
                        this.countdownShownFlags = shown | bit;
                    }
                    break;
                case 3:
                    setClip(0, 0, screenWidth, screenHeight);
                    drawImage(countdownDigitFrames[6 + frame], (screenWidth >> 1) - 32, (screenHeight >> 1) - 43);
                    if ((this.countdownShownFlags & 8) == 0) {
                        bit = 8;
                        shown = this.countdownShownFlags;
                        this.countdownShownFlags = shown | bit;
                    }
                    break;
                default:
                    break;
            }
        } else if (messageEndTime > this.stateTime && gameState == 1) {
            if (messageText != null) {
                setClip(0, 0, screenWidth, screenHeight);
                font.setColor(255, 255, 255);
                font.drawWrappedText(messageText, 0, messageText.length(), screenWidth - 16, screenWidth >> 1, (screenHeight >> 2) + 10, 1, 0, -1, -1);
            } else if (messageImage != -1) {
                setClip(0, 0, screenWidth, screenHeight);
                drawImage(messageImage, (screenWidth >> 1) - 68, (screenHeight >> 1) - 20);
            } else {
                // With neither text nor image, the end time is pulled back so the message expires
                // and is cleared next frame.
                messageEndTime = this.stateTime - 1;
            }
        } else if (messageEndTime > 0) {
            clearMessage();
        }
        if ((debugFlags & 2) != 0) {
            // Debug flag 2 prints the player car position with its low 8 bits dropped.
            valueText = new StringBuffer().append("").append(cars[0].posX >> 8).toString();
            font.drawText(valueText, 0, valueText.length(), screenWidth - 68, screenHeight - 68, 0);
            valueText = new StringBuffer().append("").append(cars[0].posY >> 8).toString();
            font.drawText(valueText, 0, valueText.length(), screenWidth - 68, screenHeight - 58, 0);
            valueText = new StringBuffer().append("").append(cars[0].posZ >> 8).toString();
            font.drawText(valueText, 0, valueText.length(), screenWidth - 68, screenHeight - 48, 0);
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
        if (rank != 1) {
            if (rank != 2) {
                if (rank == 3) {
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
        if (resultPage != 0) {
            if (resultPage != 1) {
                return;
            }
            drawResultBackground();
            font.setColor(255, 255, 255);
            String line;
            Entity lineFont;
            int length;
            int lineX;
            int lineY;
            if (gameState != 6) {
                if (gameState != 5) {
                    if (!mission.finished) {
                        font.drawText(this.strings[364], 0, this.strings[364].length(), screenWidth >> 1, 40, 1);
                        Entity valueFont;
                        String value;
                        int valueLength;
                        int valueX;
                        int valueY;
                        timeReady: {
                            int bestTime;
                            // Race time is stateTime - 5000 because the clock starts after the
                            // countdown. For example, 65000 gives 60000 ms.
                            if (mission.stage != 16) {
                                if (mission.stage != 7) {
                                    if (mission.stage == 6) {
                                        font.drawText(this.strings[46], 0, this.strings[46].length(), screenWidth >> 1, 20, 1);
                                        // Without a new record, the current time is shown at y 100
                                        // and the best at 140. With a record, only one time is
                                        // shown, at y 80.
                                        if (!newRecord) {
                                            font.drawText(this.strings[51], 0, this.strings[51].length(), screenWidth >> 1, 80, 1);
                                            formatTime(stateTime - 5000);
                                            font.drawText(this.valueText, 0, this.valueText.length(), screenWidth >> 1, 100, 1);
                                            font.drawText(this.strings[54], 0, this.strings[54].length(), screenWidth >> 1, 120, 1);
                                            // Best times are indexed by track / 2. For example,
                                            // track 5 reads slot 2.
                                            formatTime(profile.bestChaseTimes[mission.track / 2]);
                                            valueFont = font;
                                            value = this.valueText;
                                            valueLength = this.valueText.length();
                                            valueX = screenWidth >> 1;
                                            valueY = 140;
                                            break timeReady;
                                        }
                                        font.drawText(this.strings[50], 0, this.strings[50].length(), screenWidth >> 1, 60, 1);
                                        bestTime = profile.bestChaseTimes[mission.track / 2];
                                    } else {
                                        if (mission.medal > 0) {
                                            font.drawText(this.strings[rankText], 0, this.strings[rankText].length(), screenWidth >> 1, 60, 1);
                                        }
                                        // For stages other than 16, 7 and 6, the value shown is
                                        // the race time itself.
                                        bestTime = stateTime - 5000;
                                    }
                                } else {
                                    font.drawText(this.strings[43], 0, this.strings[43].length(), screenWidth >> 1, 20, 1);
                                    if (!newRecord) {
                                        valueY = 140;
                                        font.drawText(this.strings[51], 0, this.strings[51].length(), screenWidth >> 1, 80, 1);
                                        formatTime(stateTime - 5000);
                                        font.drawText(this.valueText, 0, this.valueText.length(), screenWidth >> 1, 100, 1);
                                        font.drawText(this.strings[54], 0, this.strings[54].length(), screenWidth >> 1, 120, 1);
                                        formatTime(profile.bestLapTimes[mission.track / 2][mission.variant]);
                                        valueFont = font;
                                        value = this.valueText;
                                        valueLength = this.valueText.length();
                                        valueX = screenWidth >> 1;
                                        break timeReady;
                                    }
                                    font.drawText(this.strings[50], 0, this.strings[50].length(), screenWidth >> 1, 60, 1);
                                    bestTime = profile.bestLapTimes[mission.track / 2][mission.variant];
                                }
                            } else {
                                font.drawText(this.strings[350], 0, this.strings[350].length(), screenWidth >> 1, 20, 1);
                                if (!newRecord) {
                                    font.drawText(this.strings[51], 0, this.strings[51].length(), screenWidth >> 1, 80, 1);
                                    formatTime(stateTime - 5000);
                                    font.drawText(this.valueText, 0, this.valueText.length(), screenWidth >> 1, 100, 1);
                                    font.drawText(this.strings[54], 0, this.strings[54].length(), screenWidth >> 1, 120, 1);
                                    formatTime(profile.bestChallengeTimes[mission.track / 2]);
                                    valueFont = font;
                                    value = this.valueText;
                                    valueLength = this.valueText.length();
                                    valueX = screenWidth >> 1;
                                    valueY = 140;
                                    break timeReady;
                                }
                                font.drawText(this.strings[50], 0, this.strings[50].length(), screenWidth >> 1, 60, 1);
                                bestTime = profile.bestChallengeTimes[mission.track / 2];
                            }
                            formatTime(bestTime);
                            valueFont = font;
                            value = this.valueText;
                            valueLength = this.valueText.length();
                            valueY = 80;
                            valueX = screenWidth >> 1;
                        }
                        valueFont.drawText(value, 0, valueLength, valueX, valueY, 1);
                        drawSoftKey(278, 1);
                    } else if (mission.completed) {
                        font.drawText(this.strings[330], 0, this.strings[330].length(), screenWidth >> 1, 20, 1);
                        // Checkpoint -2 suppresses the money line. Practice mode also hides it.
                        if (mission.checkpoint != -2) {
                            this.valueText = new StringBuffer().append("").append(career.money).toString();
                            String moneyLabel = new String(this.strings[362]);
                            String moneyPrefix = new StringBuffer().append(moneyLabel).append(" ").toString();
                            line = new StringBuffer().append(moneyPrefix).append(career.money).toString();
                            if (!mission.practiceMode) {
                                lineFont = font;
                                length = line.length();
                                lineX = screenWidth >> 1;
                                lineY = 60;
                                lineFont.drawText(line, 0, length, lineX, lineY, 1);
                            }
                        }
                    } else {
                        lineFont = font;
                        line = this.strings[331];
                        length = this.strings[331].length();
                        lineY = 20;
                        lineX = screenWidth >> 1;
                        lineFont.drawText(line, 0, length, lineX, lineY, 1);
                    }
                } else {
                    Entity titleFont;
                    String title;
                    String[] titleTexts;
                    int titleId;
                    if (mission.stage == 6) {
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
                    titleFont.drawText(title, 0, titleTexts[titleId].length(), screenWidth >> 1, 40, 1);
                    if (mission.stage == 5) {
                        font.drawText(this.strings[44], 0, this.strings[44].length(), screenWidth >> 1, 20, 1);
                        if (!newRecord) {
                            font.drawText(this.strings[51], 0, this.strings[51].length(), screenWidth >> 1, 80, 1);
                            formatTime(stateTime - 5000);
                            font.drawText(this.valueText, 0, this.valueText.length(), screenWidth >> 1, 100, 1);
                            font.drawText(this.strings[53], 0, this.strings[53].length(), screenWidth >> 1, 120, 1);
                            formatTime(profile.bestEscapeTimes[mission.track / 2]);
                            lineFont = font;
                            line = this.valueText;
                            length = this.valueText.length();
                            lineX = screenWidth >> 1;
                            lineY = 140;
                        } else {
                            font.drawText(this.strings[50], 0, this.strings[50].length(), screenWidth >> 1, 60, 1);
                            formatTime(profile.bestEscapeTimes[mission.track / 2]);
                            lineY = 80;
                            lineFont = font;
                            line = this.valueText;
                            length = this.valueText.length();
                            lineX = screenWidth >> 1;
                        }
                        lineFont.drawText(line, 0, length, lineX, lineY, 1);
                    }
                }
            } else {
                lineY = 20;
                lineFont = font;
                line = this.strings[331];
                length = this.strings[331].length();
                lineX = screenWidth >> 1;
                lineFont.drawText(line, 0, length, lineX, lineY, 1);
            }
        } else {
            drawScene();
            font.setColor(255, 255, 255);
            setClip(0, 0, screenWidth, screenHeight);
            // State 5 uses the alternate banner, except in stage 6.
            if (gameState == 5 && mission.stage != 6) {
                drawImage(resultImagesAlt[imageSet], (screenWidth >> 1) - 62, screenHeight >> 1);
            } else {
                drawImage(resultImages[imageSet], (screenWidth >> 1) - 62, screenHeight >> 1);
                // The rank line on page 0 appears only in stage 0 with a medal, and never in state
                // 6.
                if (mission.stage == 0 && mission.medal > 0 && gameState != 6) {
                    font.drawText(this.strings[rankText], 0, this.strings[rankText].length(), screenWidth >> 1, (screenHeight >> 2) + 10 + 20, 1);
                }
            }
            drawOverlay();
        }
        drawSoftKey(390, 0);
    }
}
