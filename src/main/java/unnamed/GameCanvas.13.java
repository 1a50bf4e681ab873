package unnamed;

import com.iplay.ff43d.FF43D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.Transformable;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

    public int[][] itemCostTable;
    public int[] itemCosts;
    public int[] cornerIcons;
    public int[] glowMeshIds;
    public int[] shadowMeshIds;

    private static FF43D midlet;
    public static int variant;
    public static Graphics screenGraphics;
    public CompositingMode blendMode;
    public int stage;
    public int elapsedTime;
    public boolean paused;
    public Vehicle font;
    public long startTime2;
    public int lastKey;
    public Transform worldTransform;
    public PolygonMode polygonMode;
    public CompositingMode altBlendMode;
    public int[] cameraTrackData;
    public byte[][] tileData;
    public Image[] images2;
    public long startTime3;
    public boolean running;
    public int screenWidth;
    public int screenHeight;
    public boolean loaded;
    public boolean exitRequested;
    public int clipY;
    public int clipWidth;
    public boolean confirmed2;
    public String catalogUrl;
    public int frameCount;
    public int animStep;
    public int finishTime;
    public int[] cameraLook;
    public int elapsedTime2;
    public int inputState;
    public int delayCounter;
    public int itemTotal;
    public int scrollOffset;
    public int textOffsetY;
    public boolean bossTriggered;
    public int lastChoice;

    public Background background;
    public Graphics3D graphics3D;
    public Camera camera;
    public Transform viewTransform;
    public int controlMode;
    public int elapsedTime3;
    public int combo;
    public int bgIndex;
    public int attackStep;
    public Vehicle sectorMap;
    public Vehicle sectorCursor;
    public int camY;
    public Vehicle player;
    public Vehicle player2;
    public Vehicle collisionChecker;
    public Image backBuffer2;
    public Graphics backGraphics;
    public CompositingMode compositing;
    public Appearance appearance;
    public int tickCount;
    public int[] offsets;
    public int[] digitImages;
    public Mesh[] meshes2;
    public Mesh[] diamondMeshes;
    public boolean needsReload;
    public int actionCount;
    public Vehicle[] actors;
    public Vehicle[] bullets;
    public int pointCount;
    public Vehicle mainScene;
    public int introTimer;
    public int langIndex;
    public String[] strings;
    public int levelIndex;
    public int bgColor;
    public int grayColor;

    public Vehicle alertItem;
    public Vehicle activeMenu;
    public boolean hasCheckpoint;
    public boolean gameOver2;
    public String playerName;
    public boolean finished2;
    public int inputMode;
    public String message;
    public boolean alignRight;
    public int holdCount;
    public char[] nameBuffer;
    public char[] nameBuffer2;


    private void applyPendingEvent() {
        Vehicle car = activeMenu.children[activeMenu.scaleShift];
        int btn = car.count;

        // A pending game-over overrides the selected entry entirely; its flags are never looked
        // at.
        if (gameOver2) {
            gameOver2 = false;
            beginStage(player.elapsedTime);
            alertItem.follower = mainScene;
            changeState(alertItem);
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
                boolean ok = ((MIDlet) midlet).platformRequest(catalogUrl);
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
                                        player.colorTable[i][j] = 59999999;
                                    }
                                    player.lapSplits[i] = 59999999;
                                    player.screenCoords[i] = 0;
                                    player.bestTimes[i] = 59999999;
                                }
                                player.resetProfile();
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
                player.resetProfile();
                scheduleSelection(player.currentIndex);
                activateEntry();
                return;
            }
            player.currentIndex = car.currentIndex;
            player.resetProfile();
            activateEntry();
            return;
        }

        int type = flagToIndex(btn);
        int lang = player.currentIndex;
        // The choice is stored per profile (player.currentIndex) and per item type. Index 0 costs
        // nothing.
        player.boneTable[lang][type] = car.currentIndex;
        if (car.currentIndex > 0) {
            int cost = itemCostTable[levelIndex][type];
            // velX is reduced by the level's cost with no floor; velZ is floored at 0.
            player.velX -= cost;
            player.velZ -= itemCosts[type];
            if (player.velZ < 0) {
                player.velZ = 0;
            }
        }
        player.resetProfile();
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
                    // cameraTrackData packs sprite size as two signed shorts, width in the high
                    // half and height in the low half. Subtracting both widths and halving centres
                    // the pair: screen 176 with widths 40 and 60 starts at 38.
                    drawSprite(600,
                            (screenWidth
                                    - (short) ((cameraTrackData[601] & 0xFFFF0000) >> 16)
                                    - (short) ((cameraTrackData[600] & 0xFFFF0000) >> 16)
                            ) >> 1,
                            (screenHeight
                                    - (short) ((cameraTrackData[601] & 0x0000FFFF) >> 0)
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
                                    - (short) ((cameraTrackData[607] & 0x0000FFFF) >> 0));
                    return;
                }
                case 4:
                    fillRect(0, 0, screenWidth, screenHeight, 6646889);
                    font.setColor(bgColor);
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
                    font.setColor(bgColor);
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
                                    - (short) ((cameraTrackData[597] & (int) 0xFFFF0000) >> 16)
                                    - (short) ((cameraTrackData[596] & (int) 0xFFFF0000) >> 16)
                            ) >> 1,
                            (screenHeight
                                    - (short) ((cameraTrackData[597] & (int) 0x0000FFFF) >> 0)
                            ) >> 1);
                    return;
                case 9:
                    drawSprite(610,
                            (screenWidth
                                    - (short) ((cameraTrackData[611] & (int) 0xFFFF0000) >> 16)
                                    - (short) ((cameraTrackData[610] & (int) 0xFFFF0000) >> 16)
                            ) >> 1,
                            (screenHeight
                                    - (short) ((cameraTrackData[611] & (int) 0x0000FFFF) >> 0)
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
                // field: the first when alignRight is set, else the second.
                int boxTop = alignRight ? (boxY1) : (boxY2);
                fillRect(edge - 1, boxTop - 1 + 5, boxW + 2, 22, 16777215);
                fillRect(edge, boxY1 + 5, boxW, 20, 5592405);
                String nameStr = new String(nameBuffer);
                font.drawString(strings[265], 0, strings[265].length(), edge, labelY1, 0);
                font.drawString(nameStr, 0, nameStr.length(), edge, boxY1, 0);
                // The second field is shown only on the two platforms tested here.
                if (isPlatformTwo() || isPlatformThree()) {
                    String passStr = new String(nameBuffer2);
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
                        1, 0, scrollOffset, scrollOffset + textOffsetY);
                // An arrow is shown only if lines remain past the visible window
                // scrollOffset..scrollOffset + textOffsetY. Rows are 21 px apart.
                if (scrollOffset + textOffsetY + 1 < itemTotal) {
                    // Bit 9 of elapsedTime makes the arrows blink, on for 512 units and off for
                    // 512.
                    if (((elapsedTime >> 9) & 1) == 1) {
                        drawDownArrow(screenWidth >> 1, (screenHeight >> 2) + textOffsetY * 21 + 10);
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
                switch (variant) {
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
        // holdCount 0 highlights the text block; any other value highlights the lower option row.
        if (holdCount == 0) {
            int lines = 0;
            switch (variant) {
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
            drawMenuItem(selectedY);
        }
        switch (variant) {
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
        if (hasCheckpoint) {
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
            int cursorY = holdCount != 0 ? lastY : baseY;
            drawMenuItem(cursorY);
            font.drawString(display, 0, display.length(), screenWidth >> 1, baseY, 1);
            font.setColor(grayColor);
            font.drawString(strings[263], 0, strings[263].length(), screenWidth >> 1, lastY, 1);
            drawStatusBar();
            drawTextAt(11, 0);
        }
    }


    private void drawClock() {
        int clock = player2.queuedCount;
        // The clock is in milliseconds and the last field is hundredths: 83456 shows 01 23 45.
        int ms = (clock / 10) % 100;
        int sec = (clock / 1000) % 60;
        int min = clock / 60000;
        int baseX = screenWidth - 84 - 3;
        drawSprite(cornerIcons[bgIndex], baseX, 50);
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
        // The first 5000 units of elapsedTime3 are a lead-in. A counting-down clock shows the full
        // duration until then, and a counting-up clock measures from that mark.
        if (fromElapsed) {
            if (elapsedTime3 > 5000) {
                t = player2.directionFilter - (elapsedTime3 - 5000);
            } else {
                t = player2.directionFilter;
            }
        } else {
            t = elapsedTime3 - 5000;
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
        for (int i = 0; i < actors[0].lives; i++) {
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
            if (player2.frameIndex != 6) {
                if (!player2.simpleObjects) {
                    if (player2.frameIndex != 0) {
                        if (player2.frameIndex != 1) {
                            if (player2.frameIndex != 2) {
                                if (player2.frameIndex != 3) {
                                    if (player2.frameIndex != 16) {
                                        if (player2.frameIndex != 5) {
                                            if (player2.frameIndex != 7) {
                                                break hudPanels;
                                            }

                                            {
                                                int clock = attackStep;

                                                // The attack timer is shown only while bumpZ (laps) is
                                                // within [0, kind).
                                                if (actors[0].bumpZ >= 0
                                                        && actors[0].bumpZ < player2.kind) {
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
                        drawSprite(shadowMeshIds[bgIndex], 178, 47);
                        drawNumber(digitImages, actionCount, 209, 50, 1, 8);
                        drawNumber(digitImages, player2.stage + 1, 224, 50, 1, 8);
                        drawSprite(glowMeshIds[bgIndex], 160, 60);
                        // The lap display is clamped to 1..kind, so bumpZ -1 shows 1.
                        int lap = actors[0].bumpZ + 1;
                        if (lap < 1) {
                            lap = 1;
                        } else if (lap > player2.kind) {
                            lap = player2.kind;
                        }
                        drawNumber(digitImages, lap, 209, 63, 1, 8);
                        drawNumber(digitImages, player2.kind, 224, 63, 1, 8);
                    }
                    drawValueIndicators();
                    break;
                }
                if (player2.levelType == 7) {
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

        if (controlMode == 1) {
            // This centres the sprite in the 22 px bottom bar: height 14 gives y = screenHeight -
            // 18.
            int cy = screenHeight - 22 + ((22 - (short) ((cameraTrackData[313] & 0x0000FFFF) >> 0)) >> 1);
            drawSprite(312, 0, cy);
        }
    }


    private void renderFrame() {
        // Modes 7 and 3 leave the camera where it is.
        if (controlMode == 7 || controlMode == 3) {
        } else {
            updateCamera();
        }
        // The 3D view excludes the 48 px top HUD and the 22 px bottom bar. The same clip is set on
        // screenGraphics for the 2D overlay.
        setClipRect(0, 48, screenWidth, screenHeight - 48 - 22);
        drawSky();
        screenGraphics.setClip(0, 48, screenWidth, screenHeight - 48 - 22);
        beginRender3D();
        if (!player2.simpleObjects) {
            updateVisibleSections();
            checkEntityHits();
        } else {
            renderActors();
        }
        // wrongWay flips the update order of the ten bullets. Entries with dirtyFlag set are
        // skipped either way.
        if (actors[0].wrongWay) {
            for (int i = 0; i < 10; i++) {
                if (!bullets[i].dirtyFlag) {
                    bullets[i].update();
                }
            }
        } else {
            for (int i = 9; i > -1; i--) {
                if (!bullets[i].dirtyFlag) {
                    bullets[i].update();
                }
            }
        }
        if (player2.frameIndex == 3 || player2.frameIndex == 16) {
            int noiseIdx = actors[0].debrisX;
            // offsets holds three values per entry. No marker is drawn once debrisX reaches
            // tickCount.
            if (noiseIdx < tickCount) {
                renderMesh((float) offsets[noiseIdx * 3 + 0],
                        (float) offsets[noiseIdx * 3 + 1],
                        (float) offsets[noiseIdx * 3 + 2]);
            }
        } else if (player2.frameIndex == 1 || player2.frameIndex == 6) {
            if (controlMode != 7) {
                // The marker for actors[1] is raised by 400 units above its position.
                renderMesh((float) actors[1].posX,
                        (float) actors[1].posZ,
                        (float) (actors[1].fixedX + 400));
            }
        }
        // Overhead map drawn into a small viewport in the lower-right corner.
        if (needsReload) {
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
            graphics3D.clear(background);
            camera.setParallel(90.0F, 1.0F, 0.5F, 400.0F);
            ((Transformable) camera).setTransform(tAbs);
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
            // heading2 is turned into degrees with 2.1457672E-5, which is 360 / 2^24, so a full
            // turn is 16777216 units; 4194304 gives 90 degrees.
            tAbs.postRotate(-actors[0].heading2 * 2.1457672E-5F, 0.0F, 0.0F, 1.0F);
            tAbs.postTranslate(tx, ty, 0.0F);
            // tRel keeps the map frame before the 90-degree tilt, so each marker below starts
            // again from the same frame instead of piling up transforms.
            tRel.set(tAbs);
            tAbs.postRotate(90.0F, 1.0F, 0.0F, 0.0F);
            // -39.0625 is -10000/256 in world units; the markers use -35.15625, which is
            // -9000/256.
            tAbs.postTranslate(0.0F, -39.0625F, 0.0F);
            renderMesh(meshes2, tAbs, 0);
            for (int i = 0; i < 10; i++) {
                if (!bullets[i].enabled && !bullets[i].dirtyFlag && !bullets[i].persistent) {
                    int state = 0;
                    if (bullets[i].isDriven) {
                        // Bit 8 of elapsedTime flips every 256 units, so a driven marker
                        // alternates between states 1 and 2.
                        if ((elapsedTime & 256) == 0) {
                            state = 1;
                        } else {
                            state = 2;
                        }
                    }
                    tAbs.set(tRel);
                    int bx = bullets[i].posX;
                    int by = bullets[i].posZ;
                    // In mode 1 only non-driven markers are moved by intersectRay, and only when
                    // it returns true. Otherwise the raw position is kept.
                    if (player2.frameIndex == 1) {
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
            if (player2.frameIndex == 3 || player2.frameIndex == 16) {
                if (actors[0].debrisX < tickCount) {
                    int f = actors[0].debrisX * 3;
                    int ix = offsets[f + 0];
                    int iy = offsets[f + 1];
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
        // combo counts rendered frames.
        combo++;
    }
}
