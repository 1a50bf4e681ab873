package com.iplay.ff43d;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import unnamed.GameCanvas;
import unnamed.Vehicle;

/**
 * The MIDlet. startApp creates the game canvas once and starts its loop. run() is the online
 * worker: the canvas sets serverRequest and the request fields, then starts one thread on this object
 * per request. Each run makes one request through Vehicle and reports back through the canvas
 * callbacks.
 */
public final class FF43D extends MIDlet implements Runnable {
    /** Read by Bootstrap.attach inside the GameCanvas constructor, which takes no arguments. */
    public static FF43D instance;

    /**
     * User properties asked for the four values of serverRequest 5, in statBestScore, statRank,
     * statPlayerCount, statRating order.
     */
    private static final String[] STAT_PROPS = { "BESTSCORE", "RANK", "PLAYERS", "RATING" };

    private GameCanvas canvas;
    private String language = "en";

    public FF43D() {
        instance = this;
    }

    protected void startApp() {
        // startApp runs again after a pause: the canvas is made once, the loop is (re)started every
        // time, and startThread ignores the call while its thread exists.
        boolean first = canvas == null;
        if (first) {
            Vehicle.init(this, "");
            // The menus need platformId 1, 2 or 3. UNITYPLATFORM is our own property; an absent or
            // unknown code gives IPC.
            String platform = getAppProperty("UNITYPLATFORM");
            GameCanvas.setPlatform(platform != null ? platform.trim() : "IPC");
            if (GameCanvas.platformId < 1) {
                GameCanvas.setPlatform("IPC");
            }
            canvas = new GameCanvas();
            if (getAppProperty("UNITYENTRYPOINT") != null) {
                canvas.scoreSubmitEnabled = true;
                canvas.highScoresEnabled = true;
                canvas.nameEntryEnabled = true;
            }
            // initGame reads the canvas size once; it is the full-screen size only after the canvas
            // is shown.
            canvas.setFullScreenMode(true);
            Display.getDisplay(this).setCurrent(canvas);
            for (int i = 0; i < 300 && !canvas.isShown(); i++) {
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                }
            }
        }
        canvas.startThread();
        if (first) {
            reshowAfterInit();
        }
    }

    /**
     * initGame sets the canvas current although it is already shown. MicroEmulator answers that
     * with a late hideNotify, unlike MIDP, and the game loop then waits for a showNotify that never
     * comes. Once the canvas is initialized, this queues itself twice on the display's event queue,
     * so that it runs after that hideNotify, and shows the canvas again if it is still current.
     */
    private void reshowAfterInit() {
        final Display display = Display.getDisplay(this);
        new Thread() {
            private int step;

            public void run() {
                if (step == 0) {
                    while (!canvas.initialized) {
                        try {
                            Thread.sleep(10);
                        } catch (InterruptedException e) {
                        }
                    }
                }
                if (step < 2) {
                    step++;
                    display.callSerially(this);
                } else if (canvas.canvasHidden && display.getCurrent() == canvas) {
                    canvas.showNotify();
                }
            }
        }.start();
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        // The game loop runs while gameThread is its own thread.
        if (canvas != null) {
            canvas.gameThread = null;
        }
    }

    public void notifyReady() {
    }

    public void setLanguage(String lang) {
        language = lang;
    }

    /** Called on the game thread, which may block, when the saved profile has no name. */
    public String readPlayerName() {
        StringBuffer name = new StringBuffer();
        if (Vehicle.lookupUserProp("USERNAME", name) > 0) {
            if (name.length() > 0) {
                return name.toString();
            }
            // The server holds no name for this user: the dialog then offers registration
            // (inputMode 7) instead of the connection failure screen.
            canvas.nameIsStored = false;
        }
        return null;
    }

    public void run() {
        GameCanvas c = canvas;
        StringBuffer msg = new StringBuffer();
        switch (c.serverRequest) {
            case 0:
                // Register the name (and PIN on platforms 2 and 3).
                if (Vehicle.registerUser(c.playerName, c.playerPin, msg) > 0) {
                    c.applyPlayerName(padName(c.playerName));
                    c.setMessage(msg.toString(), false);
                } else {
                    c.setMessage(msg.toString(), true);
                }
                break;
            case 1:
                c.onSubmitResult(Vehicle.addHighScore(c.pendingValue, null, null, msg), msg.toString());
                break;
            case 2:
                c.onResponseCode(Vehicle.rateGame(c.pendingValue, null));
                break;
            case 3:
                c.onHighScoresResult(readScores(c));
                break;
            case 4:
                // The message screen trims the text, so success never passes null.
                if (Vehicle.lookupUserProp("MESSAGE", msg) > 0) {
                    c.onRequestResult(false, msg.toString());
                } else {
                    c.onRequestResult(true, null);
                }
                break;
            case 5:
                String[] stats = new String[STAT_PROPS.length];
                boolean ok = true;
                for (int i = 0; ok && i < STAT_PROPS.length; i++) {
                    StringBuffer value = new StringBuffer();
                    ok = Vehicle.lookupUserProp(STAT_PROPS[i], value) > 0;
                    stats[i] = value.toString();
                }
                if (ok) {
                    c.statBestScore = stats[0];
                    c.statRank = stats[1];
                    c.statPlayerCount = stats[2];
                    c.statRating = stats[3];
                }
                c.onStatsResult(ok, !ok);
                break;
            default:
                break;
        }
    }

    /**
     * Reads the score table that follows the status int: int playerRank (0 = none), int count,
     * then count times { int rank, UTF name, long score }. Unused name slots are set to null.
     */
    private static boolean readScores(GameCanvas c) {
        DataInputStream in = Vehicle.getHighScore(c.stageSelect, 0, null);
        if (in == null) {
            return false;
        }
        try {
            int playerRank = in.readInt();
            int count = Math.min(in.readInt(), 10);
            for (int i = 0; i < 10; i++) {
                if (i < count) {
                    c.highScoreRanks[i] = in.readInt();
                    c.highScoreNames[i] = in.readUTF();
                    c.highScoreValues[i] = in.readLong();
                } else {
                    c.highScoreNames[i] = null;
                }
            }
            c.highScoreCount = Math.max(count, 0);
            c.playerHighScoreRank = playerRank;
            return true;
        } catch (IOException e) {
            return false;
        } finally {
            try {
                in.close();
            } catch (IOException e) {
            }
        }
    }

    /** applyPlayerName reads 15 characters; the profile pads a name with NULs. */
    private static String padName(String name) {
        StringBuffer padded = new StringBuffer(name);
        while (padded.length() < 15) {
            padded.append('\0');
        }
        return padded.toString();
    }
}
