package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;

/**
 * Main canvas: menu navigation, cheat-code entry, enemy spawning, race-end checks and level
 * results. Keys pass through processCode before reaching the per-screen handlers chosen by bits
 * 0x2000, 0x1000 and 0x4000 of flags.
 */
public final class GameCanvas extends Canvas implements Runnable
{
    public int[] gridLimits;
    public int[] gridExcluded;
    public int[][] stageTimes;
    public int[] frameSetF;
    public int[][] codeTable;
    public static boolean initialized2 = false;
    public static boolean showRawErrors = false;
    public int flags;
    public int elapsedTime;
    public boolean gameStarted;
    public boolean canEnterCode;
    public boolean paused;
    public Vehicle font;
    public boolean ready;
    public long startTime;
    public long startTime2;
    public CompositingMode alphaBlend;
    public CompositingMode addBlend;
    public CompositingMode blendReplace;
    public int[] cameraTrackData;
    public byte[][] tileData;
    public Image[] images2;
    public long startTime3;
    public boolean running;
    public boolean loaded;
    public int clipX;
    public int clipY;
    public boolean confirmed2;
    public int cursorPos;
    public boolean finished3;
    public int frameCount;
    public int codeIndex;
    public int stateFlags;
    public int[] checkpointTimes;
    public int delayCounter;
    public int scrollOffset;
    public boolean bossTriggered;
    public int actionPhase;
    public int cameraX;
    public float aspectRatio;
    public float altAspectRatio;
    public float[] angleTable;
    public float[] angleSteps;
    public int controlMode;
    public int elapsedTime3;
    public int combo;
    public int countdown;
    public boolean needsReset;
    public boolean finished;
    public short[] bodyVertices;
    public short[] frameSetOne;
    public short[] frameSetTwo;
    public short[] armVertices;
    public Vehicle player;
    public Vehicle player2;
    public Vehicle collisionChecker;
    public int bonusCount2;
    public int cameraRoll;
    public int bonusCount3;
    public int baseFrame;
    public int headVertexCount;
    public int blinkStep;
    public int animFrame3;
    public int baseSpeed;
    public int bonusCount5;
    public int legChecksum;
    public int armChecksum;
    public int tickCount;
    public int[] offsets;
    public int pendingFlags2;
    public int doneFlags;
    public int actionCount;
    public Vehicle[] actors;
    public Vehicle[] decorations;
    public Vehicle[] bystanders;
    public int routeIndex;
    public int enemyCount;
    public int lastInput;
    public Vehicle settingsScreen;
    public Vehicle pauseScreen;
    public Vehicle[] buttons;
    public Vehicle mainScene;
    public Vehicle cameraItem;
    public Vehicle languageItem;
    public Vehicle colorItem;
    public Vehicle scoreScreen;
    public int levelIndex;
    public int firstVisibleRow;
    public int stageIndex;
    public int menuFrames;
    public Vehicle activeMenu;
    public Vehicle audio;
    public boolean gameOver2;
    public Vehicle canvasScene;

    /**
     * Switches the active menu and sets up that menu's starting selection before configureLevel()
     * runs. System.gc() is called first so that memory is reclaimed before the next screen is set
     * up.
     */
    private void changeState(Vehicle v)
    {
        System.gc();
        activeMenu = v;
        firstVisibleRow = 0;

        if (activeMenu == cameraItem) {
            activeMenu.scaleShift = (isPlatformOne() ? 0 : 5);
            firstVisibleRow = 1;
        }

        if (activeMenu == mainScene) {
            // player.frameIndex is used as an index into pathTable and gridExcluded, so it must stay
            // within 0..3. Cheat 17 caps it at 3 for the same reason.
            stageIndex = player.frameIndex;
            menuFrames = player.pathTable[stageIndex];
            // When gridExcluded is negative for the stage, button 2 is flagged. The selection is
            // then moved off item 2 so it cannot rest on the flagged button.
            buttons[2].dirtyFlag = gridExcluded[stageIndex] < 0;

            if (mainScene.scaleShift == 2 && buttons[2].dirtyFlag) {
                mainScene.scaleShift = 1;
            }
        } else {
            if (activeMenu == languageItem)
                activeMenu.scaleShift = levelIndex;
            else if (activeMenu == colorItem)
                activeMenu.updateRankIndex(audio.lapSplits[0]);
            else if (activeMenu == scoreScreen)
                activeMenu.updateRankIndex(audio.lapSplits[3]);
            else if (activeMenu == pauseScreen)
                activeMenu.updateRankIndex(audio.lapSplits[1]);
            else if (activeMenu == settingsScreen)
                activeMenu.updateRankIndex(audio.lapSplits[2]);
        }

        configureLevel();
    }

    /**
     * Steps back one entry. On a menu whose current item has bit 0x2000, this moves cursorPos down
     * (floor 0). It also wraps stageIndex through 3..0, lowers menuFrames (floor 0) or cycles
     * finishTime through 12..9, depending on finishTime.
     */
    private void navigatePrevious()
    {
        if ((activeMenu.children[activeMenu.scaleShift].count & 0x2000) != 0)
        {
            if (cursorPos > 0)
            {
                cursorPos--;
                updateHasPoints(cursorPos);
                clearScene(false);
            }

            // This runs whenever the cursor sits at 0, whether it just arrived there or was
            // already there. navigateNext enables the same id only when the cursor leaves 0.
            if (cursorPos == 0) {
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

            buttons[2].dirtyFlag = gridExcluded[stageIndex] < 0;

            if (mainScene.scaleShift == 2 && buttons[2].dirtyFlag) {
                mainScene.scaleShift = 1;
            }

            menuFrames = player.pathTable[stageIndex];

        } else if (activeMenu.finishTime == 3) {

            menuFrames--;

            if (menuFrames < 0) {
                menuFrames = 0;
            }

            // Re-runs the car action after every change, so the preview always matches the current
            // stage and frame.
            collisionChecker.setupCupRace(player2, stageIndex, menuFrames);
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
     * Mirror of navigatePrevious. cursorPos is capped at 2, stageIndex wraps 3 to 0, and finishTime
     * wraps 12 to 9.
     */
    private void navigateNext()
    {
        if ((activeMenu.children[activeMenu.scaleShift].count & 0x2000) != 0)
        {
            int previousPos = cursorPos;

            if (cursorPos < 2)
            {
                cursorPos++;
                confirmed2 = true;
                updateHasPoints(cursorPos);
                clearScene(false);
            }

            if (previousPos == 0 && cursorPos > 0) {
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

            buttons[2].dirtyFlag = gridExcluded[stageIndex] < 0;

            if (mainScene.scaleShift == 2 && buttons[2].dirtyFlag) {
                mainScene.scaleShift = 1;
            }

            menuFrames = player.pathTable[stageIndex];

        } else if (activeMenu.finishTime == 3) {

            menuFrames++;

            // menuFrames stays within 0..gridLimits[stageIndex]-1. A limit of 0 would leave it at
            // -1.
            int limit = gridLimits[stageIndex];

            if (menuFrames >= limit) {
                menuFrames = limit - 1;
            }

            collisionChecker.setupCupRace(player2, stageIndex, menuFrames);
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
        canvasScene.releaseSound(soundId);
    }

    /**
     * Spawns at most one decoration per call and retires those past their timers.
     * decorations[i].dirtyFlag set to true marks a free slot, and enemyCount counts the
     * occupied ones. Nothing happens until the distance/time gate passes, the mode is 5, or
     * player2.simpleObjects (open road) is set.
     */
    private void spawnEnemies(int delta)
    {
        // Slot 0 of actors is the player, so opponents occupy 1..stage.
        int carSlots = player2.stage + 1;
        int activeNPCCars = player2.animState;
        int spawnLimit = 0;

        if ((player2.currentMaxSpeed >= 100 && elapsedTime3 >= 15000) || player2.frameIndex == 5 || player2.simpleObjects)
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


            if (player2.simpleObjects)
                delta *= 3;

            routeIndex += delta;

            if (spawnLimit > 0 && routeIndex > 4000 && (actors[0].elapsedTime > 2000 || player2.frameIndex == 5))
            {
                for (int i = 0; i < spawnLimit; i++)
                {
                    if (decorations[i].dirtyFlag)
                    {
                        decorations[i].dirtyFlag = false;
                        decorations[i].timer = 0;
                        decorations[i].bumpZ = actors[0].bumpZ;
                        enemyCount++;
                        respawnRival(i, false);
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
                    if (!decorations[i].dirtyFlag && decorations[i].variant > 4000 && decorations[i].sceneryModel > 4000)
                    {
                        decorations[i].dirtyFlag = true;
                        enemyCount--;
                    }
                }
            }
        }
    }

    /**
     * Cheat-code entry. The first key must equal frameSetF[0]. Each later key is stored in
     * checkpointTimes and compared against all 21 rows of codeTable. A row matches when its stored
     * prefix is equal and the next entry is -1, so rows must hold at least six entries.
     */
    private void processCode(int key)
    {
        if (gameStarted && canEnterCode)
        {
            if (codeIndex < 1)
            {
                // A wrong first key restarts entry at once.
                codeIndex = key == frameSetF[codeIndex] ? codeIndex + 1 : 0;
            }
            else
            {
                int startIndex = codeIndex - 1;
                boolean success = false;
                int codeIndex2 = 0;

                checkpointTimes[startIndex] = key;
                codeIndex += 1;

                // match the keys entered so far against the cheat code table
                for(int i = 0; i < 21; i++)
                {
                    success = true;

                    for (int j = 0; j <= startIndex; j++)
                    {
                        if (codeTable[i][j] != checkpointTimes[j])
                        {
                            success = false;
                            break;
                        }
                    }

                    if (success && codeTable[i][startIndex + 1] == -1) {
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
                                player.pathTable[i] = 99;
                                player.counters[i] = 99;
                            }
                            break;
                        case 1:
                            player.velX += 100000;
                            break;
                        case 3:
                            if ((flags & 0x2000) != 0 && controlMode == 1)
                                startCountdown(1);
                            break;
                        case 4:
                            if ((flags & 0x2000) != 0 && controlMode == 1)
                                startCountdown(-1);
                            break;
                        case 5:
                            // Cases 5, 7, 8, 9 and 18 toggle single bits of stateFlags; -17 equals
                            // ~16.
                            stateFlags ^= 1;
                            break;
                        case 6:
                            player2.currentMaxSpeed = 100;
                            break;
                        case 7:
                            player2.currentMaxSpeed = 0;
                            stateFlags ^= 4;
                            break;
                        case 8:
                            stateFlags ^= 8;
                            break;
                        case 9:
                            stateFlags ^= 2;
                            break;
                        case 10:
                            if ((flags & 0x2000) != 0 && controlMode == 1)
                                if (actors[0].enabled)
                                {
                                    // Keeps heading2 congruent modulo 0x1000000 while moving it
                                    // into 0x800000..0x17FFFFF. For example, 0x100000 becomes
                                    // 0x1100000, and 0x900000 stays 0x900000.
                                    actors[0].heading2 = (actors[0].heading2 - 0x800000) & 0xFFFFFF;
                                    actors[0].heading2 += 0x800000;
                                    actors[0].enabled = false;
                                    stateFlags |= 2;
                                }
                                else
                                    actors[0].enabled = true;
                            break;
                        case 11:
                            ready = !ready;
                            break;
                        case 12:
                            if ((flags & 0x2000) == 0 && (flags & 0x1000) != 0)
                            {
                                for (int i = 0; i < 15; i++)
                                    player.charWidths[i] = '\0';

                                player.resetProfile();
                                requestRepaint();
                                changeState(16384);
                            }
                            break;
                        case 13:
                            if ((flags & 0x2000) != 0 && controlMode == 1)
                                startCountdown(2);
                            break;
                        case 14:
                            if ((flags & 0x2000) != 0 && controlMode == 1)
                                startCountdown(3);
                            break;
                        case 15:
                            if ((flags & 0x2000) != 0 && controlMode == 1)
                                startCountdown(4);
                            break;
                        case 16:
                            if ((flags & 0x2000) == 0 && (flags & 0x1000) != 0)
                            {
                                if (player.reverseDirection)
                                {
                                    int index = player.frameIndex;

                                    // pathTable has four entries, so mode values of 4 or more use
                                    // the last one.
                                    if (index >= 4) {
                                        index = 3;
                                    }

                                    player.pathTable[index]++;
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
                            if ((stateFlags & 16) == 0)
                                stateFlags |= 16;
                            else
                                stateFlags &= -17;
                            break;
                        case 19:
                            finished3 = true;
                            saveConfig();
                            break;
                        case 20:
                            initialized2 = !initialized2;
                            showRawErrors = false;
                            break;
                    }

                    codeIndex = 0;
                    return;

                } else if (startIndex >= 4)
                    codeIndex = 0;

            }

            if ((flags & 0x2000) != 0)
                handleKeyInput3(key);
            else if ((flags & 0x1000) != 0)
                handleBattleInput(key);
            else if ((flags & 0x4000) != 0) {
                handleGameplayKey(key);
            }
        }
    }

    /**
     * Per-frame race checks. These cover the rival/boss trigger, checkpoint and proximity events
     * while controlMode is 1, and the end conditions for each player2.frameIndex.
     */
    private void updateAi()
    {
        int mode = player2.frameIndex;

        if (player2.visible)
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

                if (actors[0].handling >= 175 && !bossTriggered)
                {
                    // If actor 1 reached the threshold first, player2 is marked crashed before
                    // state 8. The bossTriggered flag keeps this to once.
                    if (lastInput != 0)
                    {
                        player2.crashed = true;
                        player2.finished = false;
                        updateState();
                    }

                    enterState(8);
                    bossTriggered = true;
                }
            }

            if (controlMode == 1)
            {
                int nextCheckpoint = actors[0].debrisX;

                if (nextCheckpoint < tickCount)
                {
                    int dx = offsets[nextCheckpoint * 3 + 0] - actors[0].posX;
                    int dz = offsets[nextCheckpoint * 3 + 1] - actors[0].posZ;

                    // Octagonal distance estimate: |dx|+|dz| minus half the smaller of the two.
                    // For dx=3000 and dz=4000 this gives 7000-1500=5500, which is inside 6400
                    // (true distance 5000).
                    int dist = Math.abs(dx) + Math.abs(dz);
                    dx = Math.abs(dx) < Math.abs(dz) ? dx : dz;

                    if (dist - (Math.abs(dx) >> 1) < 6400)
                    {
                        actors[0].debrisX++;
                        pendingFlags2 = nextCheckpoint == 0 ? 1 : 2;
                        enterState(9);
                    }
                }

                if ((doneFlags & 8) == 0)
                {
                    // Each check runs only while its doneFlags bit is clear. A proximity below
                    // 6250 raises state 9 with that bit in pendingFlags2.
                    for (int i = 0; i < 3; i++)
                        if (!bystanders[i].dirtyFlag && bystanders[i].currentIndex < 6250)
                        {
                            pendingFlags2 = 8;
                            enterState(9);
                        }
                }

                if ((doneFlags & 4) == 0)
                {
                    for (int i = 0; i < 3; i++)
                    {
                        if (!decorations[i].dirtyFlag && decorations[i].currentIndex < 6250)
                        {
                            pendingFlags2 = 4;
                            enterState(9);
                        }
                    }
                }
            }
        }

        switch (mode)
        {
            case 0:
                if (controlMode == 1)
                {
                    int position = 1;

                    // Position starts at 1 and rises for every opponent with negative debrisZ,
                    // or with debrisZ of 0 and a higher tintColor than the player.
                    for (int i = 1; i < player2.stage + 1; i++)
                    {
                        if (actors[i].debrisZ < 0 || (actors[i].debrisZ == 0 && actors[0].tintColor < actors[i].tintColor)) {
                            position++;
                        }
                    }

                    actionCount = position;

                    if (actors[0].bumpZ >= player2.kind) {
                        showResults();
                    }
                }
                break;
            case 1:
                if (controlMode == 1)
                {
                    if(actors[1].frameIndex != 4)
                    {
                        // elapsedTime3 includes 5000 of lead-in that is not counted against
                        // player2.directionFilter.
                        if(elapsedTime3 - 5000 >= player2.directionFilter || player2.simpleObjects &&
                                (actors[0].bumpZ >= player2.kind || actors[1].bumpZ >= player2.kind ))
                        {
                            actionCount = 2;
                            showResults();
                        }
                    }
                    else
                    {
                        actionCount = 1;
                        showResults();
                    }
                }
                break;
            case 2:
                if (controlMode == 1)
                {
                    if(actors[0].frameIndex == 4)
                    {
                        actionCount = 2;
                        showResults();
                    }

                    if(elapsedTime3 - 5000 >= player2.directionFilter)
                    {
                        actionCount = 1;
                        showResults();
                    }
                }
                break;
            case 3:
                if (controlMode == 1)
                {
                    if(actors[0].debrisX >= tickCount)
                    {
                        actionCount = 1;
                        showResults();
                    }

                    if(elapsedTime3 - 5000 >= player2.directionFilter)
                    {
                        actionCount = 2;
                        showResults();
                    }
                }
                break;
            case 5:
                if (controlMode == 1)
                {
                    if(actors[0].frameIndex != 4)
                        break;
                }
                break;
            case 6:
                if(actors[1].frameIndex == 4)
                {
                    actionCount = 1;
                    showResults();
                }

                if(controlMode == 1)
                {
                    boolean found = false;
                    int variant = nextRandom();
                    // Bits 16-17 of nextRandom() pick one of four waypoint sets. Actor 1 is given
                    // that set only when no bystander already follows it.
                    variant = (variant >> 16) & 3;

                    for(int i = 0; i < 3; i++)
                    {
                        if(variant == 1 && bystanders[i].waypoints == frameSetOne)
                        {
                            found = true;
                            break;
                        }

                        if(variant == 2 && bystanders[i].waypoints == frameSetTwo)
                        {
                            found = true;
                            break;
                        }

                        if(variant == 3 && bystanders[i].waypoints == armVertices)
                        {
                            found = true;
                            break;
                        }

                        if(variant == 0 && bystanders[i].waypoints == bodyVertices)
                        {
                            found = true;
                            break;
                        }
                    }

                    if(!found)
                    {
                        if(variant == 1)
                            actors[1].setCollisionData(frameSetOne, headVertexCount, bonusCount5);
                        else if(variant == 2)
                            actors[1].setCollisionData(frameSetTwo, blinkStep, legChecksum);
                        else if(variant == 3)
                            actors[1].setCollisionData(armVertices, animFrame3, armChecksum);
                        else
                            actors[1].setCollisionData(bodyVertices, baseFrame, baseSpeed);
                    }
                }

                if(elapsedTime3 - 5000 >= player2.directionFilter || actors[0].bumpZ >= player2.kind)
                {
                    actionCount = 2;
                    showResults();
                }

                break;
            case 7:
                if (actors[0].bumpZ >= player2.kind)
                    showResults();

                break;
            case 16:
                if (controlMode == 1)
                {
                    if(actors[0].debrisX >= tickCount)
                    {
                        actionCount = 1;
                        showResults();
                    }
                }

                break;
        }
    }

    /**
     * Records the result of the race. Per-mode bests are indexed by levelType / 2. finished is set
     * when a best improves. Rewards and unlocks are applied when player2.finished, and then the
     * follow-up screen is chosen.
     */
    private void finishLevel()
    {
        player2.crashed = true;

        elapsedTime = 0;
        actionPhase = 0;
        cameraX = 0;
        actors[0].bodyModel = 0;
        actors[0].lapCount = 0;

        updateTimeText(elapsedTime3 - 5000);

        finished = false;

        switch (player2.frameIndex)
        {
            case 6:
                player2.reverseDirection = false;

                if(actors[0].bumpZ >= player2.kind)
                    elapsedTime3 = 60004999;

                if (elapsedTime3 - 5000 < player.bestTimes[player2.levelType / 2])
                {
                    player.bestTimes[player2.levelType / 2] = elapsedTime3 - 5000;
                    finished = true;
                }

                break;
            case 5:
                player2.reverseDirection = false;

                // Mode 5 keeps the highest value, while modes 6, 16 and 7 keep the lowest.
                if (elapsedTime3 - 5000 > player.screenCoords[player2.levelType / 2])
                {
                    player.screenCoords[player2.levelType / 2] = elapsedTime3 - 5000;
                    finished = true;
                }

                break;
            case 16:
                player2.reverseDirection = false;

                if(elapsedTime3 - 5000 < player.lapSplits[player2.levelType / 2])
                {
                    player.lapSplits[player2.levelType / 2] = elapsedTime3 - 5000;
                    finished = true;
                }

                break;
            case 7:
                player2.reverseDirection = false;

                if(player2.queuedCount < player.colorTable[player2.levelType / 2][player2.variant])
                {
                    player.colorTable[player2.levelType / 2][player2.variant] = player2.queuedCount;
                    finished = true;
                }
                break;
        }

        player2.finished = false;
        player2.persistent = false;

        // Mode 2 in controlMode 5 is moved to 4 with actionCount 2, which keeps it out of the
        // block below.
        if(player2.frameIndex == 2 && controlMode == 5)
        {
            controlMode = 4;
            actionCount = 2;
        }

        if (controlMode == 5 || controlMode == 6)
        {
            actionCount = player2.stage + 1;

            if(controlMode == 5)
                player2.persistent = true;
        }

        if ((player2.reverseDirection || player2.dirtyFlag) && controlMode != 5 && controlMode != 6)
        {
            if (actionCount == 1)
                player2.finished = true;
        }

        if(player2.reverseDirection)
        {
            player.velZ = player2.currentMaxSpeed;
        }

        if(player2.finished)
        {
            if(player2.handling == -2)
            {
                if(collisionChecker.count == 3)
                    player.enabled = true;
            }
            else if(player2.handling == -1)
            {
                player.velX += collisionChecker.brakeTime;
                int track = collisionChecker.count;

                // Unlock progress only rises. It becomes the next event after this one and is
                // never lowered.
                if(player.counters[track] <= player2.variant)
                    player.counters[track] = player2.variant + 1;

                int multiplier = 9;
                int points = stageTimes[player2.levelType / 2][player2.variant];
                int raceTime = elapsedTime3 - 5000;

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
                player.resetProfile();

                if(isPlatformThree() || isPlatformOne())
                    gameOver2 = true;
                else
                    beginStage(player.elapsedTime);
            }
            else
            {
                // Either value at 100 or above brings both back to 85. Rival events then clear
                // both.
                if(player.velZ >= 100 || player2.currentMaxSpeed >= 100)
                {
                    player.velZ = 85;
                    player2.currentMaxSpeed = 85;
                }

                if(player2.visible)
                {
                    player.velZ = 0;
                    player2.currentMaxSpeed = 0;
                }

                if(!player2.dirtyFlag)
                    player.velX += collisionChecker.brakeTime;
            }
        }

        if(!player2.dirtyFlag)
            player.resetProfile();

        if(controlMode == 6)
        {
            elapsedTime = 0;
            actionPhase = 1;
        }

        if(player2.timer == 2)
        {
            if(!player2.finished)
                updateState();
            else
                actionPhase = 1;

            // A status of -12 ends the sequence here. Any other status goes on to state 8.
            if(readNextCounted() != -12)
                enterState(8);
            else
            {
                nextSequenceValue();
                actionPhase = 0;
            }
        }
    }

    /**
     * Result-screen keys, ignored until elapsedTime reaches 400. Bit 0x200 leaves at once. Phase 0
     * accepts 0x80, 0x100 or 0x200000 to advance. Later phases return to the scene, and bit 0x40
     * restarts the race with countdown 5.
     */
    private void handleKeyInput2(int key)
    {
        if(elapsedTime >= 400)
        {
            if ((key & 0x200) == 512) {
                requestRepaint();
                enterNextState();
                return;
            }

            if(actionPhase != 0)
            {
                if(actionPhase == 1 && (player2.reverseDirection || player2.dirtyFlag))
                {
                    if ((key & 0x80) == 128 || (key & 256) == 256 || (key & 0x200000) == 2097152)
                    {
                        elapsedTime = 0;
                        actionPhase = 0;

                        if(player2.timer != 2) {
                            resetToScene(4097);
                            delayCounter = 0;
                        }
                    }
                } else
                {
                    if ((key & 0x80) == 128 && player2.finished)
                    {
                        resetToScene(4097);
                        delayCounter = 0;

                        if(player.pathTable[collisionChecker.count] <= player2.handling)
                            player.pathTable[collisionChecker.count] = player2.handling + 1;
                    }
                    else if((key & 0x80) == 128 || (key & 256) == 256 || (key & 0x200000) == 2097152)
                        resetToScene(4097);
                    else if((key & 0x40) == 64)
                    {
                        resetState();

                        enterState(2);
                        countdown = 5;
                    }
                }
            }
            else if((key & 0x80) == 128 || (key & 256) == 256 || (key & 0x200000) == 2097152) {
                if (player2.timer != 2) {
                    // Resetting elapsedTime makes the next phase wait another 400 before it
                    // accepts keys.
                    elapsedTime = 0;
                    actionPhase++;
                    return;
                }

                enterState(8);
            }
        }
    }
}
