package unnamed;

import com.iplay.ff43d.FF43D;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Mesh;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Transform;

public final class GameCanvas extends Canvas implements Runnable
{
    private static FF43D midlet;
    public static boolean initialized2;
    public static Graphics screenGraphics;
    public int stage;
    public int flags;
    public int elapsedTime;
    public boolean paused;
    public Vehicle font;
    public long startTime;
    public long startTime2;
    public int lastKey;
    public Transform worldTransform;
    public Mesh mesh;
    public PolygonMode fillPolygonMode;
    public int[] cameraTrackData;
    public Image[] images;
    public byte[][] tileData;
    public Image[] images2;
    public int screenWidth;
    public int screenHeight;
    public boolean loaded;
    public int clipX;
    public int clipY;
    public boolean confirmed2;
    public int cursorPos;
    public boolean finished3;
    public boolean hasCatalogUrl;
    public int frameCount;
    public int stateFlags;
    public int[] checkpointTimes;
    public int[] cameraPosition;
    public int[] cameraLook;
    public int fadeLevel;
    public int elapsedTime2;
    public int inputState;
    public int battlePhase;
    public boolean bossTriggered;
    public int lastChoice;
    public int pendingFlags;
    public Transform cameraTransform;
    public Graphics3D graphics3D;
    public float aspectRatio;
    public float altAspectRatio;
    public Camera camera;
    public Transform cameraTransform2;
    public Transform viewTransform;
    public float[] angleTable;
    public Image backBuffer;
    public Graphics graphics;
    public short[] sineTable;
    public int[] curveTable;
    public int elapsedTime3;
    public int combo;
    public int animFrame;
    public int camX;
    public int camY;
    public int camZ;
    public Vehicle player;
    public CompositingMode compositing;
    public int bonusCount2;
    public int cameraRoll;
    public int cameraOffset;
    public int baseOffset;
    public int anchorTime;
    public int iconId;
    public boolean isLocked;
    public String currentText;
    public Vehicle[] actors;
    public Vehicle[] decorations;
    public Vehicle[] bystanders;
    public int collisionMask;
    public int deathTimer;
    public int lifeCount;
    public int lives;
    public boolean[] visibleFlags;
    public int[] rangeTable;
    public short[] edgeFrom;
    public short[] edgeTo;
    public int edgeCount2;
    public String[] strings;
    public int color;
    public boolean confirmPending;
    public int menuLength;
    public int menuScroll;
    public int textEnd;
    public String currentText2;
    public int bgColor;
    public int grayColor;
    public int charWidth;
    public String[] menuItems;
    public int[] menuValues;
    public byte actionState;
    public byte nextActionState;
    public int chargeLevel;
    public boolean fadingOut;
    public int itemColor;
    public boolean garageLoaded;
    public boolean controlsEnabled;
    public int textBaseY;
    public int charSpacing;
    public Vehicle canvasScene;
    public boolean loading;
    public boolean repaintDone;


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
     * returns -1 once debugAssert returns, so callers must handle -1.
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


            case 49:
            {
                return 131072;
            }

            case 42:
            {
                return 32;
            }

            case 50:
            {
                return 262144;
            }

            case 35:
            {
                return 16;
            }

            case 57:
            {
                return 33554432;
            }

            case 51:
            {
                return 524288;
            }

            case 48:
            {
                return 65536;
            }

            case 55:
            {
                return 8388608;
            }

            case 54:
            {
                return 4194304;
            }

            case 53:
            {
                return 2097152;
            }

            case 52:
            {
                return 1048576;
            }

            case 56:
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
                return 1024;
            }

        }
        return 0;
    }

    /**
     * Scene numbers 11-14, 17-20 and anything above 28 have no file and yield null after
     * debugAssert.
     */
    private static String sceneFile(int scene)
    {
        String str;
        switch (scene)
        {
            case 0:
            {
                str = "2f2fTuTCrash.nrf";
                break;
            }
            case 1:
            {
                str = "2f2fTuTCopsArrive.nrf";
                break;
            }
            case 2:
            {
                str = "2f2fTuTBrianGetAway.nrf";
                break;
            }
            case 3:
            {
                str = "2f2fSportsIntoCop.nrf";
                break;
            }
            case 4:
            {
                str = "2f2fSportsOn.nrf";
                break;
            }
            case 5:
            {
                str = "2f2fPerformOff.nrf";
                break;
            }
            case 6:
            {
                str = "2f2fCopIntoSports.nrf";
                break;
            }
            case 7:
            {
                str = "2f2fTheEnd.nrf";
                break;
            }
            case 8:
            {
                str = "2f2fbusted.nrf";
                break;
            }
            case 9:
            {
                str = "2f2fFinishLose.nrf";
                break;
            }
            case 10:
            {
                str = "2f2fFinishWin.nrf";
                break;
            }
            case 15:
            {
                str = "2f2fStartHighway.nrf";
                break;
            }
            case 16:
            {
                str = "2f2fstateline.nrf";
                break;
            }
            case 21:
            {
                str = "2f2fTimeTrialStart.nrf";
                break;
            }
            case 22:
            {
                str = "2f2fEvasionStart.nrf";
                break;
            }
            case 23:
            {
                str = "2f2fTuTOpen.nrf";
                break;
            }
            case 24:
            {
                str = "2f2fStart2.nrf";
                break;
            }
            case 25:
            {
                str = "2f2fStart3.nrf";
                break;
            }
            case 26:
            {
                str = "2f2fStart4.nrf";
                break;
            }
            case 27:
            {
                str = "2f2fStartChase.nrf";
                break;
            }
            case 28:
            {
                str = "2f2fFinalCut.nrf";
                break;
            }
            default:
            {
                failAssert(0, "d:\\ptotest\\ff_fugitive\\src\\game_share.hpp", 1593);
                str = null;
            }
        }
        return str;
    }

    /**
     * Any index outside 0..4 falls back to English.
     */
    private static void applyLanguage(int languageIndex)
    {
        new String("");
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

    public final void requestState(int state)
    {
        releaseAsset(state);
    }

    private synchronized void stopSound(int soundId)
    {
        this.canvasScene.stopSound(soundId);
    }

    private void playSound(int soundId)
    {
        this.canvasScene.playSound(soundId, false);
    }

    private synchronized void playLooping(int soundId)
    {
        this.canvasScene.playLooping(soundId);
    }

    private void loadSound(int soundId)
    {
        this.canvasScene.loadSound(soundId);
    }

    private synchronized void playSoundPriority(int soundId)
    {
        this.canvasScene.playSound(soundId, true);
    }

    private void resetToScene(int scene)
    {
        // Clears only bit 1 (value 2) of stateFlags. The synchronous repaint shows the current
        // frame before the state changes.
        this.stateFlags &= -3;
        this.pendingFlags = 0;
        requestRepaint();
        changeState(scene);
    }

    private void showTextPopup(int textId)
    {
        // Remembers the open popup kind so it can be restored. Text wraps to the screen width
        // minus three margins, with lines textHeight + 5 apart, and texts[textId] must not be
        // null.
        this.nextActionState = this.actionState;
        this.actionState = 4;
        this.chargeLevel = 0;
        this.currentText2 = this.strings[textId];
        this.menuLength = this.font.countWrappedLines(this.strings[textId], 0, this.strings[textId].length(), this.screenWidth - this.charWidth * 3, this.textBaseY + 5, 1, 0);
        this.menuScroll = 0;
        this.textEnd = this.charSpacing;
    }

    private void showChoicePopup(int textId)
    {
        this.nextActionState = this.actionState;
        this.actionState = 5;
        this.chargeLevel = 0;
        this.currentText2 = this.strings[textId];
        this.menuLength = this.font.countWrappedLines(this.strings[textId], 0, this.strings[textId].length(), this.screenWidth - this.charWidth * 3, this.textBaseY + 5, 1, 0);
        this.menuScroll = 0;
        this.textEnd = this.charSpacing;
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
        for (int i = 0; i < this.edgeCount2; i++)
        {
            this.visibleFlags[i] = false;
        }
        int i = this.rangeTable[this.deathTimer * 2 + 0];
        int j = i + this.rangeTable[this.deathTimer * 2 + 1];
        for (; i < j; i++)
        {
            int n = this.edgeFrom[i];
            int m = this.edgeTo[i];
            if ((n & this.collisionMask) != 0)
            {
                this.visibleFlags[m] = true;
                renderBone(m);
            }
        }
        // The second and third lists skip targets already activated by an earlier list.
        i = this.rangeTable[this.lifeCount * 2 + 0];
        j = i + this.rangeTable[this.lifeCount * 2 + 1];
        for (; i < j; i++)
        {
            int n = this.edgeFrom[i];
            int m = this.edgeTo[i];
            if (((n & this.collisionMask) != 0) && (!this.visibleFlags[m]))
            {
                this.visibleFlags[m] = true;
                renderBone(m);
            }

        }
        i = this.rangeTable[this.lives * 2 + 0];
        j = i + this.rangeTable[this.lives * 2 + 1];
        for (; i < j; i++)
        {
            int n = this.edgeFrom[i];
            int m = this.edgeTo[i];
            if (((n & this.collisionMask) != 0) && (!this.visibleFlags[m]))
            {
                this.visibleFlags[m] = true;
                renderBone(m);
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
                if (!this.decorations[k].enabled)
                {
                    this.decorations[k].moveRelativeTo(actorIndex);
                }
            }
            for (int k = 0; k < 3; k++)
            {
                if (!this.bystanders[k].enabled && this.bystanders[k].currentIndex < 2000)
                {
                    this.bystanders[k].moveRelativeTo(actorIndex);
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
        graphics = backBuffer.getGraphics();
    }

    private void tick()
    {
        this.stage += 1;
    }

    private void resetStateTimer()
    {
        this.confirmed2 = true;
        this.cursorPos = 0;
    }


    private void clearPending()
    {
        this.combo = -1;
        this.finished3 = true;
    }

    /**
     * serviceRepaints blocks until the pending paint has run, so painting is true exactly while
     * paint executes.
     */
    private void requestRepaint()
    {
        loading = true;
        repaint();
        serviceRepaints();
        loading = false;
        repaintDone = true;
    }

    public final void requestPause()
    {
        this.controlsEnabled = false;
        this.garageLoaded = true;
        buildMenuTree();
    }

    /**
     * The sound is stopped straight after starting.
     */
    private void triggerAction()
    {
        playSound(642);
        stopSound(642);
    }

    private void destroy()
    {
        screenGraphics = null;
        graphics = null;
        backBuffer =null;
    }

    private void resetMenu()
    {
        menuItems = null;
        menuValues = null;
        fadingOut = false;
        confirmPending = false;
        actionState = 0;
        itemColor = grayColor;
        color = bgColor;
    }

    private void clearMessage()
    {
        // Resetting unused15 lets the next ordinary message through.
        anchorTime = 0;
        iconId = -1;
        isLocked = false;
        currentText = null;
    }

    /**
     * A normal message never replaces an important one still showing, while an important one
     * always replaces. The message is held until 1500 past frameBudget.
     */
    public final void showMessage(String text, boolean important)
    {
        if ((!this.isLocked) || (important))
        {
            this.isLocked = important;
            this.anchorTime = (this.elapsedTime3 + 1500);
            this.iconId = -1;
            this.currentText = text;
        }
    }

    /**
     * Two 16-bit values are packed per int, and index is bumped before use, so the high half of
     * unused1[base] is never read. Index 0 gives the low half of base, 1 the high half of base+1,
     * and 2 the low half of base+1.
     */
    public final int getPackedValue(int base, int index)
    {
        index++;
        base += (index >> 1);
        return (index & 0x1) != 0 ? this.cameraTrackData[base] & 0xFFFF : this.cameraTrackData[base] >> 16 & 0xFFFF;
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
     * Bytes are read as unsigned 0..255. readOffset is shared by all buffers, so callers must
     * position it before switching buffers.
     */
    public final char readChar(int bufferIndex)
    {
        int i = 0xFF & this.tileData[bufferIndex][this.animFrame];
        this.animFrame += 1;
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
        int lo = 0xFF & this.tileData[bufferIndex][this.animFrame];
        int hi = 0xFF & this.tileData[bufferIndex][(this.animFrame + 1)];
        if (lo < 0)
        {
            lo += 256;
        }
        if (hi < 0)
        {
            hi += 256;
        }
        this.animFrame += 2;
        return (short)((lo | hi << 8) & 0xFFFF);
    }

    private void setProjection(float fov)
    {
        // Flag 0x2000 selects the alternate aspect ratio. Near and far planes stay at 0.5 and 400.
        if ((this.flags & 0x2000) != 0)
        {
            this.camera.setPerspective(fov, this.altAspectRatio, 0.5F, 400.0F);
        }
        else
        {
            this.camera.setPerspective(fov, this.aspectRatio, 0.5F, 400.0F);
        }
    }

    private void renderMesh(float x, float z, float y)
    {
        if (this.mesh != null)
        {
            this.worldTransform.setIdentity();
            // Coordinates are in 1/256 units. The parameters come in as (x, z, y) but the
            // translation is applied as (x, y, z).
            this.worldTransform.postTranslate(x * 0.00390625F, y * 0.00390625F, z * 0.00390625F);
            // The factor equals 360 / 2^24, so elapsedTime * 256 is read as a 2^24-per-turn angle
            // and turned into degrees for M3G. The mesh makes one full turn every 65536 units of
            // elapsedTime.
            this.worldTransform.postRotate(this.elapsedTime * 256 * 2.1457672e-05F, 0.0F, 1.0F, 0.0F);
            this.graphics3D.render(this.mesh, this.worldTransform);
        }
    }

    private void setCamera(int x, int y, int z, int targetX, int targetY, int targetZ)
    {
        // Setting a new camera cancels any deflection in progress.
        this.bonusCount2 = 0;
        this.cameraRoll = 0;
        this.cameraOffset = 0;
        this.baseOffset = 0;

        this.cameraPosition[0] = x;
        this.cameraPosition[1] = y;
        this.cameraPosition[2] = z;
        this.cameraLook[0] = targetX;
        this.cameraLook[1] = targetY;
        this.cameraLook[2] = targetZ;
        if (this.player.onOffRamp)
        {
            this.cameraLook[2] += 8388608;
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
}
