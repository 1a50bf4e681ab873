package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * volatile so a write from another thread is seen by the paint code without locking.
     */
    public volatile boolean busy2;
    public int[][] statLabelIds;
    public int[] gridLimits;
    public int[] gridExcluded;
    public int[] labelIds;
    public static Graphics screenGraphics;
    public int elapsedTime;
    public Vehicle font;
    public long startTime;
    public Transform worldTransform;
    public Mesh mesh;
    public PolygonMode polygonMode;
    // Packed sprite sizes: width in the high 16 bits, height in the low 16 bits
    public int[] cameraTrackData;
    public byte[][] tileData;
    public long startTime3;
    public boolean running;
    public int screenWidth;
    public int screenHeight;
    public int clipX;
    public int clipY;
    public int clipWidth;
    public int battlePhase;
    public int charIndex;
    public int secondTextIndex;
    public int choiceIndex;
    public int phase;
    public int itemTotal;
    public int scrollOffset;
    public int textOffsetY;
    public int lastChoice;
    public float aspectRatio;
    public Image backBuffer;
    public Graphics graphics;
    public short[] sineTable;
    public int[] curveTable;
    public Vehicle player;
    public Vehicle collisionChecker;
    public boolean overlayVisible;
    public int bonusCount2;
    public Vehicle settingsScreen;
    public Vehicle pauseScreen;
    public String text;
    public String[] strings;
    public Vehicle languageItem;
    public Vehicle colorItem;
    public Vehicle scoreScreen;
    public int backgroundScroll;
    public int scrollStep;
    public int menuHeight;
    public int stageIndex;
    public int menuFrames;
    public Vehicle activeMenu;
    public byte actionState;
    public int pauseTicks;
    public int selectedScore;
    public boolean hasDetails;
    public boolean errorFlag;
    public int[] scoreIds;
    public long[] scoreTimes;
    public String[] fallbackStrings;
    public String inputName;
    public String infoLine1;
    public String infoLine2;
    public String infoLine3;
    public String infoLine4;
    public String promptText;
    public String currentText3;
    public boolean finished2;
    public boolean canSaveB;

    // === Canvas Painting ===

    private void paintMenu2() {
        int menuType = this.battlePhase;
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
                message = strings[charIndex];
                length = strings[charIndex].length();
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
                short titleWidth = (short) ((cameraTrackData[53] & ~0xffff) >> 16);
                drawSprite(52, (screenWidth - titleWidth) / 2, 5);
                drawTopBorder((short) ((cameraTrackData[53] & 0xffff) >> 0) + 5 + 40);
                textY = (short) ((cameraTrackData[53] & 0xffff) >> 0) + 10;
                // The down arrow shows only while lines remain past the drawn window, which here
                // ends at scrollOffset + visibleLines + 2. With scrollOffset 0, visibleLines 5 and
                // lineCount 9, 0 + 5 + 3 = 8 < 9, so the arrow shows.
                if (scrollOffset + textOffsetY + 2 + 1 < itemTotal && (elapsedTime >> 9 & 1) == 1) {
                    drawDownArrow(screenWidth >> 1, textY + (textOffsetY + 1) * 20 + 50);
                }
                // The arrows blink: bit 9 of tickCount flips every 512 ticks.
                if (scrollOffset > 0 && (elapsedTime >> 9 & 1) == 1) {
                    drawUpArrow(screenWidth >> 1, textY);
                }
                textFont = font;
                message = strings[charIndex];
                length = strings[charIndex].length();
                maxWidth = screenWidth - 5;
                centerX = screenWidth >> 1;
                firstLine = scrollOffset;
                lastLineBase = scrollOffset + textOffsetY;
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
            if (choiceIndex != 106) {
                textTop = (short) ((cameraTrackData[57] & 0xffff) >> 0) + 4;
                drawSprite(56, 0, 0);
                drawFrame((screenHeight >> 1) + 3);
                drawFrame((short) ((cameraTrackData[57] & 0xffff) >> 0));
                drawSprite(choiceIndex, 0, 22);
                // The marker sprite appears only for menuType 2, and its position follows the
                // chosen layout.
                if (this.battlePhase == 2) {
                    markerX = (screenWidth >> 1) - 24;
                    markerY = 40;
                    drawSprite(82, markerX, markerY);
                }
            } else {
                fillRect(0, 0, screenWidth, screenHeight, 5918286);
                drawFrame(25);
                drawSprite(56, 0, (screenHeight >> 1) + 3);
                drawSprite(choiceIndex, screenWidth - 90, (screenHeight >> 1) + 25);
                textTop = 25;
                if (this.battlePhase == 2) {
                    markerX = (screenWidth >> 1) - 24;
                    markerY = (screenHeight >> 1) + 43;
                    drawSprite(82, markerX, markerY);
                }
            }
            // This window is scrollOffset to scrollOffset + visibleLines, one line shorter than
            // the titled-text screen, so the arrow test uses + 1.
            if (scrollOffset + textOffsetY + 1 < itemTotal && (elapsedTime >> 9 & 1) == 1) {
                drawDownArrow(screenWidth >> 1, textTop + 63 + 24);
            }
            if (scrollOffset > 0 && (elapsedTime >> 9 & 1) == 1) {
                drawUpArrow(screenWidth >> 1, textTop - 10);
            }
            message = new String(strings[charIndex]);
            // An extraTextId of 0 or less means no second string. Otherwise it is appended after a
            // space.
            if (secondTextIndex > 0) {
                String withSpace = new StringBuffer().append(message).append(" ").toString();
                message = new StringBuffer().append(withSpace).append(strings[secondTextIndex]).toString();
            }
            if (this.battlePhase == 7) {
                // this.text is shared scratch space and is overwritten here. The same field feeds
                // the stat and price text in paintScreen.
                text = new StringBuffer().append("").append(collisionChecker.brakeTime).toString();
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
            extraLines = textOffsetY;
            textY = textTop + 8;
            lastLine = lastLineBase + extraLines;
            textFont.drawWrapped(message, 0, length, maxWidth, centerX, textY, 1, 0, firstLine, lastLine);
        }
        int labelId;
        // The extra softkey label appears only in screenState 3 when the next story value is -6
        // (close). The second label is chosen to match.
        if (phase == 3 && readNextCounted() == -6) {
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

    private void paintScreen(int clipHeight) {
        setClipRect(0, 0, screenWidth, clipHeight);
        fillRect(0, 0, screenWidth, screenHeight, 0);
        screenGraphics.setColor(5063493);
        screenGraphics.fillRect(0, 0, screenWidth, screenHeight);
        // Effects 3, 4, 6 and 13 use the category map panel. All other effects use the default
        // panel.
        if (activeMenu.finishTime != 4 && activeMenu.finishTime != 6 && activeMenu.finishTime != 13 && activeMenu.finishTime != 3) {
            drawBackground();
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
                // Clamped to 3 so tierLimits[mode] stays in range. tierLimits therefore needs at
                // least four entries.
                int mode = player.frameIndex;
                if (mode >= 4) {
                    mode = 3;
                }
                this.text = "";
                this.text = new StringBuffer().append(this.text).append(strings[362]).toString();
                StringBuffer buffer;
                int value;
                // When not active, shows "value/limit" against the tier limit. When active, shows
                // the value alone. Both start with strings[362].
                if (!player.enabled) {
                    this.text = new StringBuffer().append(this.text).append(player.velX).toString();
                    this.text = new StringBuffer().append(this.text).append("/").toString();
                    this.text = new StringBuffer().append(this.text).append(strings[362]).toString();
                    buffer = new StringBuffer().append(this.text);
                    value = gridExcluded[mode];
                } else {
                    buffer = new StringBuffer().append(this.text);
                    value = player.velX;
                }
                this.text = buffer.append(value).toString();
                font.drawString(this.text, 0, this.text.length(), screenWidth - 8, 26, 2);
            }
            if (activeMenu.finishTime == 3) {
                // Clamps levelIndex to the last level of the category. A zero levelCounts entry
                // would leave it at -1.
                if (menuFrames >= gridLimits[this.stageIndex]) {
                    menuFrames = gridLimits[this.stageIndex] - 1;
                }
                int boxTop = screenHeight >> 2;
                int total = gridLimits[this.stageIndex];
                // The display is 1-based: levelIndex 2 in a category of 5 shows "3/5".
                int number = menuFrames + 1;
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
                // A level counts as open only if levelIndex is within unlockedLevels for the
                // category and the category does not exceed the unlocked chapter. Otherwise
                // strings[88] is drawn in red and the colour goes back to white, so text drawn
                // later is not red.
                if (menuFrames <= player.pathTable[this.stageIndex] && this.stageIndex <= player.frameIndex) {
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
                // Arrows are hidden while inputLock is non-zero.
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
        // Latched: once the request reports finished, the flag stays true here and the
        // "failed/done" text replaces the waiting text.
        if (isIdleTimeout()) {
            errorFlag = true;
        }
        if (activeMenu.finishTime == 22) {
            int top = screenHeight >> 2;
            String title = new String(strings[258]);
            if (busy2) {
                // The code starts below the title at 20 px per wrapped line. A 2-line title puts
                // it at top + 40, and the hint follows 40 px lower.
                int codeY = top + font.countWrappedLines(title, 0, title.length(), screenWidth - 16, top, 1, 0) * 20;
                font.drawWrapped(title, 0, title.length(), screenWidth - 16, screenWidth >> 1, top, 1, 0, -1, -1);
                font.drawWrapped(promptText, 0, promptText.length(), screenWidth - 16, screenWidth >> 1, codeY, 1, 0, -1, -1);
                String hint = new String(strings[309]);
                font.drawWrapped(hint, 0, hint.length(), screenWidth - 16, screenWidth >> 1, codeY + 40, 1, 0, -1, -1);
            } else if (!errorFlag) {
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
            if (busy2) {
                font.drawWrapped(currentText3, 0, currentText3.length(), screenWidth - 5, screenWidth / 2, top, 1, 0, scrollOffset, scrollOffset + textOffsetY);
                if (scrollOffset + textOffsetY + 1 < itemTotal && (elapsedTime >> 9 & 1) == 1) {
                    drawDownArrow(screenWidth >> 1, top + textOffsetY * 21 + 50);
                }
                if (scrollOffset > 0 && (elapsedTime >> 9 & 1) == 1) {
                    drawUpArrow(screenWidth >> 1, top);
                }
            } else if (!errorFlag) {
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
                if (busy2) {
                    if (hasDetails) {
                        int statsX = screenWidth >> 1;
                        font.drawString(strings[371], 0, strings[371].length(), statsX, 80, 1);
                        font.drawString(infoLine1, 0, infoLine1.length(), statsX, 100, 1);
                        font.drawString(strings[372], 0, strings[372].length(), statsX, 130, 1);
                        font.drawString(infoLine2, 0, infoLine2.length(), statsX, 150, 1);
                        font.drawString(strings[370], 0, strings[370].length(), statsX, 180, 1);
                        font.drawString(infoLine3, 0, infoLine3.length(), statsX, 200, 1);
                        font.drawString(strings[373], 0, strings[373].length(), statsX, 230, 1);
                        font.drawString(infoLine4, 0, infoLine4.length(), statsX, 250, 1);
                    } else {
                        font.drawWrapped(strings[280], 0, strings[280].length(), screenWidth - 16, screenWidth >> 1, screenHeight >> 2, 1, 0, -1, -1);
                    }
                } else if (!errorFlag) {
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
        } else if (busy2) {
            int top = screenHeight >> 3;
            // The trimmed value is written back. serverMessage must be non-null whenever
            // responseReady is set for effect 24.
            inputName = inputName.trim();
            int messageY;
            String message;
            Vehicle textFont;
            int length;
            int maxWidth;
            int messageX;
            if (inputName.length() > 0) {
                // Places the message one line below the wrapped title, at 20 px per line. A 2-line
                // title with top 40 puts it at 40 + 20 * 3 = 100.
                messageY = top + 20 * (font.countWrappedLines(strings[302], 0, strings[302].length(), screenWidth - 16, top + 20, 1, 0) + 1);
                font.drawWrapped(strings[302], 0, strings[302].length(), screenWidth - 16, screenWidth >> 1, top + 20, 1, 0, -1, -1);
                String prefix = new String("");
                message = new StringBuffer().append(prefix).append(inputName).toString();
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
        } else if (!errorFlag) {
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
            if (busy2) {
                int scoreX = screenWidth - 96;
                int rowY = 70;
                int shownEntries = 0;
                if (pauseTicks > 0) {
                    int row = 0;
                    // Always five rows, 20 px apart from y 70, whatever entryCount is. For effect
                    // 21 no row data is filled in, so each row draws blank strings and still
                    // counts as shown.
                    while (row < 5) {
                        String name = new String("");
                        int highlighted = 0;
                        String rank = new String("");
                        String score = new String("");
                        Vehicle scoreFont;
                        String scoreLengthSource;
                        drawRow: {
                            if (activeMenu.finishTime == 20) {
                                // Rows past entryCount, or with no name, become a numbered
                                // placeholder with "-" for name and score, and they do not count
                                // in shownEntries. Because the test is "row > entryCount",
                                // entryNames, entryRanks and entryScores are read up to index
                                // min(entryCount, 4), so they must be at least that long.
                                if (row > pauseTicks || fallbackStrings[row] == null) {
                                    String empty = new String("");
                                    String position = new StringBuffer().append(empty).append(row + 1).toString();
                                    font.drawString(position, 0, position.length(), 12, rowY, 0);
                                    font.drawString("-", 0, "-".length(), 48, rowY, 0);
                                    scoreFont = font;
                                    scoreLengthSource = "-";
                                    score = "-";
                                    break drawRow;
                                }
                                name = truncateText(fallbackStrings[row], 48, scoreX);
                                rank = new StringBuffer().append(rank).append(scoreIds[row]).toString();
                                score = new StringBuffer().append(score).append(scoreTimes[row]).toString();
                                // Highlights the row whose rank equals playerRank with a 19 px
                                // green bar.
                                if (selectedScore == scoreIds[row]) {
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
                // A playerRank of 0 means no rank, and the footer text goes right under the rows.
                // For effect 21 with a rank, no footer is drawn.
                if (selectedScore != 0) {
                    if (activeMenu.finishTime == 20) {
                        String empty = new String("");
                        String rankText = new StringBuffer().append(empty).append(selectedScore).toString();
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
            } else if (canSaveB) {
                if (!errorFlag) {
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
                    drawMenuAt(0);
                    return;
                }
                if (activeMenu.finishTime == 10) {
                    drawMenuAt(1);
                    return;
                }
                if (activeMenu.finishTime == 11) {
                    drawMenuAt(2);
                    return;
                }
                if (activeMenu.finishTime == 12) {
                    drawMenuAt(3);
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
                    updateTimeText(player.colorTable[selected.currentIndex][row]);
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
                if (activeMenu != settingsScreen) {
                    if (activeMenu == pauseScreen) {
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
                // Only effect 2 changes footerHeight from the default 30.
                menuHeight = height;
                // Each scrollStep moves the background 32 units past the menu's base. scrollStep 3
                // on the time-trial menu gives 960 + 96 = 1056.
                backgroundScroll += scrollStep << 5;
                font.setColor(16777215);
                // Key hints blink on bit 10 of tickCount, so they are visible for 1024 ticks, then
                // hidden for 1024.
                if ((elapsedTime & 0x400) == 0) {
                    int keyY = screenHeight - 26 - 20;
                    font.drawString("1", 0, "1".length(), 30, keyY - 8, 1);
                    drawLeftArrow(18, keyY + 0);
                    int rightX = screenWidth - 30;
                    font.drawString("3", 0, "3".length(), rightX, keyY - 8, 1);
                    drawRightArrow(rightX + 12, keyY + 0);
                }
            } else if (activeMenu == languageItem) {
                drawCarStats();
            }
            if (activeMenu == colorItem || activeMenu == scoreScreen || activeMenu == settingsScreen || activeMenu == pauseScreen) {
                drawScoreLine();
            }
            if (activeMenu == languageItem && isAheadOfPlayer()) {
                // Centres the lock sprite horizontally: x = screenWidth/2 - width/2. Its bottom
                // sits 10 px above the screen centre.
                drawSprite(502, (screenWidth >> 1) - ((short) ((cameraTrackData[503] & ~0xffff) >> 16) >> 1),
                        (screenHeight >> 1) - ((short) ((cameraTrackData[503] & 0xffff) >> 0) + 10));
                // Records that the lock was drawn, and returns so nothing more is painted this
                // frame.
                finished2 = true;
                return;
            }
        }
    }
}
