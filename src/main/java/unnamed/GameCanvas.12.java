package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable{
    public int[] gridLimits;
    public int[] gridExcluded;
    public int[] damageTable;
    public int[][] itemCostTable;
    public CompositingMode blendMode;
    public Thread gameThread;
    public int stage;
    public int flags;
    public int elapsedTime;
    public boolean paused;
    public Vehicle font;
    public int lastKey;
    public PolygonMode fillPolygonMode;
    public PolygonMode polygonMode;
    public CompositingMode alphaBlend;
    public CompositingMode addBlend;
    public CompositingMode blendReplace;
    public CompositingMode altBlendMode;
    public CompositingMode compositeE;
    public int[] cameraTrackData;
    public Image[] images;
    public byte[][] mission;
    public Image[] images2;
    public long startTime3;
    public boolean running;
    public int screenWidth;
    public int screenHeight;
    public int cursorPos;
    public boolean finished3;
    public boolean hasCatalogUrl;
    public int stateFlags;
    public int[] checkpointTimes;
    public int inputState;
    public int battlePhase;
    public int charIndex;
    public int phase;
    public int itemTotal;
    public int scrollOffset;
    public boolean bossTriggered;
    public Graphics3D graphics3D;
    public Transform cameraTransform2;
    public float[] angleTable;
    public float[] angleSteps;
    public Graphics graphics;
    public int controlMode;
    public byte moveDirection;
    public short cursorItem;
    public int countdown;
    public int attackStep;
    public int groupCount;
    public Vehicle player;
    public Vehicle player2;
    public Vehicle collisionChecker;
    public Vehicle effects;
    public int bonusCount2;
    public int cameraRoll;
    public int cameraOffset;
    public int baseOffset;
    public Image[] iconImages;
    public int actionCount;
    public int maxComboSize;
    public int heldKeys;
    public int levelIndex;
    public boolean confirmPending;
    public int menuLength;
    public int menuScroll;
    public int stageIndex;
    public int menuFrames;
    public Vehicle rootMenu;
    public Vehicle activeMenu;
    public byte actionState;
    public byte nextActionState;
    public int chargeLevel;
    public boolean fadingOut;
    public int loopState;
    public boolean destroyed;
    public int selectedScore;
    public int charSpacing;
    public int nameStartTime;
    public int inputMode;
    public boolean alignRight;
    public int holdCount;
    public char[] nameBuffer;
    public char[] nameBuffer2;

    private void handleInput(int input) {
        // All input is ignored until elapsedTime reaches 400.
        if (this.elapsedTime < 400) {
            return;
        }
        // Bit 512 overrides every other key and phase.
        if ((input & 0x200) == 512) {
            requestRepaint();
            enterNextState();
            return;
        }

        // In phase 3 with no command left, 128 changes state and 64 restarts at state 2 with a
        // countdown of 5.
        if (this.phase == 3 && (readNextCounted() == -6)) {
            if ((input & 128) == 128) {
                requestRepaint();
                changeState(4097);
                return;
            } else if ((input & 64) == 64) {
                resetState();
                enterState(2);
                this.countdown = 5;
                return;
            }
        }
        // Confirm first pages the list in phases 1, 2, 5 and 7: 3 rows, or 5 in phase 5. A page is
        // taken only if the rows beyond it reach past the current view. With 10 items at offset 6
        // it moves to 9; with 5 items at offset 2 it does not. A press that moved the list is
        // consumed, so confirm reaches the command handling only on the last page.
        if ((input & 128) == 128 || (input & 256) == 256 || (input & 2097152) == 2097152) {
            if (this.battlePhase == 1 || this.battlePhase == 2 || this.battlePhase == 5 || this.battlePhase == 7) {
                int k;
                int prevOffset = this.scrollOffset;
                if (this.battlePhase != 5) {
                    if (prevOffset + 3 < this.itemTotal) {
                        for (k = 0; k < 3; k++) {
                            if (this.scrollOffset < this.itemTotal) {
                                this.scrollOffset++;
                            }
                        }
                        if (prevOffset != this.scrollOffset) {
                            return;
                        }
                    }
                } else {
                    if (prevOffset + 3 + 2 < this.itemTotal) {
                        for (k = 0; k < 5; k++) {
                            if (this.scrollOffset < this.itemTotal) {
                                this.scrollOffset++;
                            }
                        }
                        if (prevOffset != this.scrollOffset) {
                            return;
                        }
                    }
                }
            }
            if (this.battlePhase == 6) {
                updateGameState();
                return;
            }
            // pull frames until one is handled; -6 means nothing is left
            while (true) {
                this.inputState = nextSequenceValue();
                if (runStoryCommand(this.inputState)) {
                    // A handled command falls through to the scrolling checks below with the same
                    // input.
                    break;
                }
                if (this.inputState == -6) {
                    return;
                }
            }
        }
        // Phase 7 pages on confirm but has no single-line scrolling.
        if (this.battlePhase == 1 || this.battlePhase == 2 || this.battlePhase == 5) {

            if ((input & 1) == 1 || (input & 262144) == 262144) {
                if (this.scrollOffset > 0) {
                    this.scrollOffset--;
                }
            }
            if (this.battlePhase != 5) {
                if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                    if (this.itemTotal > 3) {
                        // Scrolling down stops once the last item is visible. With 8 items and 3
                        // rows, scrollOffset tops out at 5; phase 5 uses 5 rows.
                        if (this.scrollOffset + 3 < this.itemTotal) {
                            this.scrollOffset++;
                            return;
                        }
                    }
                }
            } else {
                if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                    if (this.itemTotal > 3) {
                        if (this.scrollOffset + 3 + 2 < this.itemTotal) {
                            this.scrollOffset++;
                            return;
                        }
                    }
                }
            }
        }
    }

    private void handleMenuInput(int input) {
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
                        // characters long. nameBuffer and nameBuffer2 must hold at least 10
                        // characters.
                        char[] buf2 = new char[10];
                        for (int k = 0; k < 10; k++) {
                            buf2[k] = 0;
                            if (this.nameBuffer[k] != ' ') {
                                buf2[k] = this.nameBuffer[k];
                            }
                        }
                        String buf = new String(upperName);
                        for (int k = 0; k < 10; k++) {
                            if (this.nameBuffer2[k] != ' ') {
                                buf = new StringBuffer().append(buf).append(this.nameBuffer2[k]).toString();
                            }
                        }
                        String buf3 = new String(this.nameBuffer2);
                        this.destroyed = false;
                        String buf4 = new String(buf2);
                        // Only platforms two and three receive the second name.
                        if (isPlatformTwo() || isPlatformThree()) {
                            startLoad(buf4, buf3);
                        } else {
                            startLoad(buf4, null);
                        }
                        return;
                    }
                    // On platforms two and three, up and down toggle alignRight and never reach
                    // handleKeyInput.
                    if ((isPlatformTwo() || isPlatformThree()) && ((input & 2) == 2 || (input & 1) == 1)) {
                        this.alignRight = !this.alignRight;
                        return;
                    }
                    handleKeyInput(input);
                    return;
                } else {
                    this.inputMode = 7;
                    return;
                }
            case 2:
                if ((input & 128) == 128 || (input & 256) == 256 || (input & 2097152) == 2097152) {
                    int prevOffset = this.scrollOffset;
                    // Pages by 7 rows. Confirm on the last page falls through to tick(), and the
                    // same input is still checked for up and down.
                    if (prevOffset + 7 < this.itemTotal) {
                        for (i = 0; i < 7; i++) {
                            if (this.scrollOffset < this.itemTotal) {
                                this.scrollOffset++;
                            }
                        }
                        if (prevOffset != this.scrollOffset) {
                            return;
                        }
                    }
                    tick();
                }
                if ((input & 1) == 1 || (input & 262144) == 262144) {
                    if (this.scrollOffset > 0) {
                        this.scrollOffset--;
                    }
                }
                if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                    if (this.itemTotal > 7) {
                        if (this.scrollOffset + 7 < this.itemTotal) {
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
                    requestPause();
                    this.stage++;
                    return;
                }
                return;
            case 6:
                if ((input & 1) == 1 || (input & 262144) == 262144) {
                    if (this.holdCount > 0) {
                        this.holdCount--;
                    }
                    return;
                } else if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                    // holdCount is a choice index kept between 0 and maxComboSize.
                    if (this.holdCount < this.maxComboSize) {
                        this.holdCount++;
                    }
                    return;
                } else {
                    if ((input & 256) != 256 && (input & 2097152) != 2097152 && (input & 128) != 128) {
                        return;
                    }
                    // Confirm on choice 0 reaches tick(); choice 1 pauses and rebuilds the menu
                    // tree first. Other choices do nothing.
                    if (this.holdCount == 0) {
                        break;
                    }
                    if (this.holdCount == 1) {
                        requestPause();
                        buildMenuTree();
                        break;
                    }
                    return;
                }
            case 7:
                if ((input & 1) == 1 || (input & 262144) == 262144) {
                    if (this.holdCount > 0) {
                        this.holdCount--;
                    }
                    return;
                } else if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                    if (this.holdCount < this.maxComboSize) {
                        this.holdCount++;
                    }
                    return;
                } else {
                    if ((input & 256) != 256 && (input & 2097152) != 2097152 && (input & 128) != 128) {
                        return;
                    }
                    // Here choice 0 returns to name entry (mode 1), and choice 1 pauses and then
                    // ticks.
                    if (this.holdCount == 0) {
                        this.inputMode = 1;
                        return;
                    }
                    if (this.holdCount == 1) {
                        requestPause();
                        break;
                    }
                    return;
                }
            default:
                return;
        }
        // Reached only from cases that break out of the switch; every other path returns first.
        tick();
    }

    private void handleBattleInput(int input) {
        // Before 400 units have elapsed, every call resets the timer to 0. Any input during the
        // wait therefore restarts it, and held keys and movement are cleared.
        if (this.elapsedTime >= 400) {
            this.heldKeys = input;
            // Resuming from pause does not consume the input; the same keys are processed below.
            if (this.paused) {
                updateHasPoints(this.cursorPos);
                clearScene(false);
                playLooping(642);
                this.paused = false;
            }
            // Any input at loopState 1 advances it to 2. The demo build sets up player2 and
            // changes state directly instead of calling switchLoopState.
            if (this.loopState == 1) {
                releaseSprite(590);
                requestRepaint();
                this.loopState++;
                applyLocale();
                if (isUnityDemo()) {
                    int i = this.player.frameIndex * 2;
                    this.player2.timer = 2;
                    this.player2.setupLevelObjects(i, -1);
                    this.player2.frameIndex = 0;
                    this.player2.kind = 3;
                    this.player2.stage = 2;
                    this.player2.dirtyFlag = true;
                    this.player2.reverseDirection = false;
                    this.collisionChecker.finishTime = 2;
                    this.collisionChecker.brakeTime = 0;
                    requestRepaint();
                    changeState(8192);
                } else {
                    switchLoopState();
                }
            } else if (this.loopState == 3 && (this.activeMenu.finishTime != 24 || (input & 64) == 64)
                    && (this.activeMenu.finishTime != 20 && this.activeMenu.finishTime != 24 && this.activeMenu.finishTime != 22 && this.activeMenu.finishTime != 25 || !canResume())
                    && (this.activeMenu.finishTime != 20 || (input & 64) == 64)) {
                int i;
                int j;
                boolean flag = false;
                // Menus 9 to 12 need some recorded data to open. An entry counts when a
                // colorTable, lapSplits or bestTimes value differs from 59999999, or a
                // screenCoords value is non-zero. The scan stops after the row where one is found.
                if ((input & 128) == 128 && this.actionState != 4) {
                    if (this.activeMenu.finishTime == 9 || this.activeMenu.finishTime == 10 || this.activeMenu.finishTime == 11 || this.activeMenu.finishTime == 12) {
                        for (i = 0; i < 4; i++) {
                            if (flag) {
                                break;
                            }
                            for (j = 0; j < 4; j++) {
                                if (this.player.colorTable[i][j] != 59999999) {
                                    flag = true;
                                }
                            }
                            if (this.player.lapSplits[i] != 59999999 || this.player.screenCoords[i] != 0 || this.player.bestTimes[i] != 59999999) {
                                flag = true;
                            }
                        }
                        if (!flag) {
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
                        if (this.itemTotal > 7 && this.scrollOffset + 7 < this.itemTotal) {
                            this.scrollOffset++;
                        }
                    }
                }
                // Any action key closes this dialog. A confirm-type key (128, 256 or 2097152) with
                // chargeLevel 1 chains onward; every other close calls checkMenuExit. The same input
                // still adjusts chargeLevel and scroll afterwards.
                if (this.actionState == 4) {
                    if (!((input & 128) != 128 && (input & 64) != 64 && (input & 256) != 256 && (input & 2097152) != 2097152 && (input & 512) != 512)) {
                        this.actionState = this.nextActionState;
                        if ((input & 128) != 128 && (input & 256) != 256 && (input & 2097152) != 2097152 || this.chargeLevel != 1) {
                            this.actionState = 0;
                            checkMenuExit();
                        } else {
                            this.actionState = 0;
                            applyPendingEvent();
                        }
                    }
                    if ((input & 4) == 4 || (input & 1048576) == 1048576) {
                        // chargeLevel stays in 0..1: right raises it, left lowers it.
                        if (this.chargeLevel < 1) {
                            this.chargeLevel++;
                        }
                    }
                    if ((input & 8) == 8 || (input & 4194304) == 4194304) {
                        if (this.chargeLevel > 0) {
                            this.chargeLevel--;
                        }
                    }
                    if ((input & 1) == 1 || (input & 262144) == 262144) {
                        if (this.menuScroll > 0) {
                            this.menuScroll--;
                        }
                    }
                    if ((input & 2) != 2 && (input & 16777216) != 16777216) {
                        return;
                    }
                    if (this.menuLength <= this.charSpacing) {
                        return;
                    }
                    // charSpacing acts as the visible line count. With menuLength 10 and
                    // charSpacing 4, menuScroll stops at 5.
                    if (this.menuScroll + this.charSpacing >= this.menuLength - 1) {
                        return;
                    }
                    this.menuScroll++;
                    return;
                } else if (this.actionState == 5) {
                    if ((input & 128) == 128 || (input & 64) == 64 || (input & 256) == 256 || (input & 2097152) == 2097152 || (input & 512) == 512) {
                        // Pages forward by up to charSpacing lines, stopping at menuLength -
                        // charSpacing - 1, then leaves the dialog.
                        for (i = 0; i < this.charSpacing; i++) {
                            if (this.menuScroll >= (this.menuLength - this.charSpacing) - 1) {
                                break;
                            }
                            this.menuScroll++;
                        }
                        this.actionState = this.nextActionState;
                        this.actionState = 0;
                        if (this.confirmPending) {
                            this.confirmPending = false;
                        }
                    }
                    if ((input & 1) == 1 || (input & 262144) == 262144) {
                        if (this.menuScroll > 0) {
                            this.menuScroll--;
                        }
                    }
                    if ((input & 2) != 2 && (input & 16777216) != 16777216) {
                        return;
                    }
                    if (this.menuLength <= this.charSpacing) {
                        return;
                    }
                    // In this state a single-line scroll may go as far as menuLength - 1.
                    if (this.menuScroll >= this.menuLength - 1) {
                        return;
                    }
                    this.menuScroll++;
                    return;
                } else if (this.actionState == 1) {
                    // moveDirection is held while up or down stays pressed and falls to 0
                    // otherwise. Changes are ignored while fading out.
                    if (!this.fadingOut) {
                        if ((input & 1) == 1 || (input & 262144) == 262144) {
                            this.moveDirection = 1;
                        } else if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                            this.moveDirection = 2;
                        } else {
                            this.moveDirection = 0;
                            this.cursorItem = (short) 0;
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
                            this.cursorItem = (short) 0;
                        } else if ((input & 8) == 8 || (input & 4194304) == 4194304) {
                            navigateNext();
                            this.moveDirection = (byte) 8;
                            this.cursorItem = (short) 0;
                        }
                        if ((input & 1) == 1 || (input & 262144) == 262144) {
                            selectPrevEntry();
                            this.moveDirection = (byte) 1;
                            this.cursorItem = (short) 0;
                        }
                        if ((input & 2) == 2 || (input & 16777216) == 16777216) {
                            selectNextEntry();
                            this.moveDirection = (byte) 2;
                            this.cursorItem = (short) 0;
                        }
                    } else if ((input & 4) == 4 || (input & 1048576) == 1048576) {
                        selectPrevEntry();
                        this.moveDirection = (byte) 1;
                        this.cursorItem = (short) 0;
                    } else if ((input & 8) == 8 || (input & 4194304) == 4194304) {
                        selectNextEntry();
                        this.moveDirection = (byte) 2;
                        this.cursorItem = (short) 0;
                    }
                    // Confirm and back are tested independently, so one input can apply the
                    // entry's flags and then activate an entry.
                    if ((input & 128) == 128 || (input & 256) == 256 || (input & 2097152) == 2097152) {
                        applyUnitFlags();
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

    private void applyUnitFlags() {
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
                beginIntro();
            } else if ((flagsVal & 268435456) != 268435456) {
                if ((flagsVal & 1073741824) == 1073741824) {
                    restartGame();
                }
            } else {
                // Returning here also skips every later flag bit, so nothing else on this entry
                // takes effect.
                if (this.activeMenu.finishTime == 20 && this.selectedScore == 0) {
                    return;
                }
                if (unit.currentIndex == 0 && !resumeGame(false)) {
                    changeState(this.activeMenu.follower);
                    configureLevel();
                    return;
                }
            }
        } else {
            beginTraining(unit.currentIndex);
        }
        if ((flagsVal & 32768) != 0) {
            showTextPopup(24);
        }
        if ((flagsVal & 16384) != 0) {
            showTextPopup(396);
        }
        if ((flagsVal & 16) != 0) {
            if (this.player.currentIndex != unit.currentIndex) {
                if (!isAheadOfPlayer()) {
                    showTextPopup(382);
                }
            } else {
                showChoicePopup(341);
            }
        }
        // Bits 0x1f00000 pick one column via flagToIndex. The unit's index is compared with the
        // player's boneTable entry for that column. On a mismatch with a positive index, velX must
        // reach the itemCostTable cost or 236 is queued. A non-positive index gives 339, and a
        // match gives 340.
        if ((flagsVal & 0x1f00000) != 0) {
            deltaX = flagToIndex(flagsVal);
            int limit = unit.currentIndex;
            int playerIndex = this.player.currentIndex;
            int boneVal = this.player.boneTable[playerIndex][deltaX];
            int minFuel = this.itemCostTable[this.levelIndex][deltaX];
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
            // Clearing flagsVal here means none of the later bit checks (2048, 131072, the player2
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
        // player2 is hidden before every branch below. Only the 0x200 branch with a disabled
        // player makes it visible again.
        this.player2.visible = false;
        if ((flagsVal & 0x100) != 0) {
            int i = this.player.frameIndex * 2;
            this.player2.timer = 2;
            this.player2.handling = -3;
            this.player2.setupLevelObjects(i, -1);
            this.player2.frameIndex = 0;
            if (this.player2.frameIndex == 0) {
                this.player2.kind = 3;
                this.player2.stage = 2;
                this.player2.handling = -3;
                this.player2.dirtyFlag = true;
                this.player2.reverseDirection = false;
                // Only player modes 0 to 3 choose an effect; any other mode leaves
                // collisionChecker.finishTime unchanged.
                switch (this.player.frameIndex) {
                    case 0:
                        this.collisionChecker.finishTime = 2;
                        break;
                    case 1:
                        this.collisionChecker.finishTime = 11;
                        break;
                    case 2:
                        this.collisionChecker.finishTime = 8;
                        break;
                    case 3:
                        this.collisionChecker.finishTime = 12;
                        break;
                }
                this.collisionChecker.brakeTime = 0;
            } else if (this.player2.frameIndex != 1) {
                if (this.player2.frameIndex != 2) {
                    if (this.player2.frameIndex == 3) {
                        this.player2.directionFilter = 40000;
                        this.player2.kind = 1;
                        this.player2.stage = 0;
                        this.player2.animState = 0;
                        this.player2.reverseDirection = false;
                        this.player2.specialModel = 725;
                    }
                } else {
                    this.player2.directionFilter = 180000;
                    this.player2.kind = 0;
                    this.player2.stage = 1;
                    this.player2.animState = 0;
                    this.player2.reverseDirection = false;
                }
            } else {
                this.player2.directionFilter = 180000;
                this.player2.kind = 0;
                this.player2.stage = 1;
                this.player2.animState = 0;
                this.player2.reverseDirection = false;
            }
        } else if ((flagsVal & 0x400) != 0) {
            this.player2.timer = 1;
            this.player2.kind = 0;
            this.player2.stage = 0;
            this.player2.animState = 0;
            this.player2.reverseDirection = false;
            deltaX = unit.currentIndex;
            int i = this.stageIndex * 2;
            // Returning here skips the bit 8 and bit 4 handling at the end. Indices not listed
            // below leave player2 with timer 1 and the reset values set just above.
            if (this.stageIndex >= this.player.frameIndex && !this.player.enabled) {
                return;
            }
            if (deltaX != 3) {
                if (deltaX != 5) {
                    if (deltaX == 12) {
                        this.player2.setupLevelObjects(i, 0);
                        this.player2.frameIndex = 7;
                        this.player2.kind = 3;
                        this.player2.queuedCount = this.player.colorTable[this.stageIndex][0];
                        this.attackStep = 0;
                    } else if (deltaX == 13) {
                        this.player2.setupLevelObjects(i, 1);
                        this.player2.frameIndex = 7;
                        this.player2.kind = 3;
                        this.player2.queuedCount = this.player.colorTable[this.stageIndex][1];
                        this.attackStep = 0;
                    } else if (deltaX == 14) {
                        this.player2.setupLevelObjects(i, 2);
                        this.player2.frameIndex = 7;
                        this.player2.kind = 3;
                        this.player2.queuedCount = this.player.colorTable[this.stageIndex][2];
                        this.attackStep = 0;
                    } else if (deltaX == 15) {
                        this.player2.setupLevelObjects(i, 3);
                        this.player2.frameIndex = 7;
                        this.player2.kind = 3;
                        this.player2.queuedCount = this.player.colorTable[this.stageIndex][3];
                        this.attackStep = 0;
                    } else if (deltaX == 7) {
                        this.player2.setupLevelObjects(i, 2);
                        this.player2.frameIndex = 7;
                        this.player2.kind = 3;
                        this.player2.queuedCount = this.player.colorTable[this.stageIndex][2];
                        this.attackStep = 0;
                    } else if (deltaX == 6) {
                        this.player2.reverseDirection = false;
                        this.collisionChecker.setupFreeRace(this.player2, this.stageIndex);
                        this.player2.frameIndex = 6;
                        this.player2.stage = 1;
                        this.player2.directionFilter = 180000;
                        this.player2.kind = 2;
                        this.player2.animState = 0;
                    }
                } else {
                    this.player2.setupLevelObjects(i, 10);
                    this.player2.frameIndex = 5;
                    this.player2.animState = 3;
                }
            } else {
                this.player2.setupLevelObjects(i, 11);
                this.player2.directionFilter = 240000;
                this.player2.frameIndex = 16;
            }
        } else if ((flagsVal & 0x40) != 0) {
            deltaX = this.stageIndex;
            if (this.stageIndex > this.player.frameIndex) {
                return;
            }
            if (unit.currentIndex >= 0) {
                this.collisionChecker.setup(this.player2, this.stageIndex, unit.currentIndex);
            } else if (this.player.counters[deltaX] < 4) {
                // flagsVal is replaced, not masked, so any other bits of this entry are dropped. 8
                // leads to the state change below; 4 leads to the submenu instead.
                flagsVal = 8;
                this.collisionChecker.setup(this.player2, this.stageIndex, this.player.counters[deltaX]);
            } else {
                flagsVal = 4;
            }
            this.player2.timer = 2;
        } else if ((flagsVal & 0x20) != 0) {
            deltaX = this.stageIndex;
            if (this.stageIndex > this.player.frameIndex) {
                return;
            }
            // The limit is normally gridLimits, but index 1 uses gridExcluded when that is
            // positive.
            int limit = this.gridLimits[this.stageIndex];
            if (this.gridExcluded[deltaX] > 0) {
                if (unit.currentIndex == 1) {
                    limit = this.gridExcluded[deltaX];
                }
            }
            if (unit.currentIndex != 0) {
                if ((this.stateFlags & 16) == 0) {
                    int pathCount = this.player.pathTable[deltaX];
                    // Index 2 needs pathCount to have reached gridExcluded, otherwise nothing
                    // happens (flagsVal 0). Once pathCount reaches the limit, index 1 uses action
                    // 0 and other indices use gridExcluded.
                    if (unit.currentIndex != 2 || pathCount >= this.gridExcluded[deltaX]) {
                        if (pathCount >= limit) {
                            if (unit.currentIndex != 1) {
                                this.collisionChecker.setupCupRace(this.player2, this.stageIndex, this.gridExcluded[this.stageIndex]);
                            } else {
                                this.collisionChecker.setupCupRace(this.player2, this.stageIndex, 0);
                            }
                        } else {
                            this.collisionChecker.setupCupRace(this.player2, this.stageIndex, pathCount);
                        }
                        flagsVal = 8;
                    } else {
                        flagsVal = 0;
                    }
                } else {
                    // Bit 16 of stateFlags routes every non-zero index to the submenu instead of
                    // configuring player2.
                    flagsVal = 4;
                }
            } else {
                // Index 0 clamps menuFrames to limit - 1 (limit 5, menuFrames 7 gives 4). Past
                // pathTable it returns without doing anything.
                if (this.menuFrames >= limit) {
                    this.menuFrames = limit - 1;
                }
                if (this.menuFrames <= this.player.pathTable[this.stageIndex] && this.stageIndex <= this.player.frameIndex) {
                    this.collisionChecker.setupCupRace(this.player2, this.stageIndex, this.menuFrames);
                } else {
                    return;
                }
            }
            this.player2.timer = 2;
        } else if ((flagsVal & 0x200) != 0) {
            if (!this.player.reverseDirection) {
                this.collisionChecker.setupTimedRace(this.player2, 0);
                this.player2.timer = 2;
                flagsVal = 0;
                this.player2.visible = true;
                this.charIndex = 0;
                this.bossTriggered = false;
                requestRepaint();
                this.player2.timer = 2;
                changeState(8192);
            } else {
                this.player2.visible = false;
            }
        } else if ((flagsVal & 0x80) != 0) {
            if (this.stageIndex >= this.player.frameIndex || this.player.frameIndex == 0) {
                // From the player's current mode onward (or at mode 0), the stage cost must be
                // paid from velX, and 236 is queued when it is short. Stages below the mode are
                // configured without a cost check.
                if (this.player.velX < this.damageTable[this.stageIndex]) {
                    showChoicePopup(236);
                    return;
                }
                if (this.stageIndex > this.player.frameIndex && !this.player.enabled) {
                    return;
                }
                // Stage 3 is set up through configureCarRace; every other stage uses configureCar.
                if (this.stageIndex != 3) {
                    this.collisionChecker.setupFreeRace(this.player2, this.stageIndex);
                    this.player2.timer = 2;
                } else {
                    this.collisionChecker.setupTrackRace(this.player2, this.stageIndex);
                    this.player2.timer = 2;
                }
            } else {
                this.collisionChecker.setupFreeRace(this.player2, this.stageIndex);
                this.player2.timer = 2;
            }
        }
        if ((flagsVal & 8) != 0) {
            requestRepaint();
            changeState(8192);
        }
        // Bit 4 opens the leader submenu and records the current menu as its follower, so the
        // submenu can return here. When bit 33554432 is also set, this happens only below the
        // player's mode or while the player is active.
        if (((flagsVal & 33554432) == 0 || this.stageIndex < this.player.frameIndex || this.player.enabled)
                && (flagsVal & 4) != 0 && unit.leader != null) {
            unit.leader.follower = this.activeMenu;
            changeState(unit.leader);
            return;
        }
    }


}
