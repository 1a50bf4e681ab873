package unnamed;

import com.iplay.ff43d.FF43D;
import java.io.File;
import java.io.FileWriter;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;

/**
 * Starts the game as the host does: MicroEmulator's headless launcher with in-memory RMS, the
 * MIDlet class and the JAD's properties (plus any extra lines), on a 240x320 screen. One game per
 * test JVM: surefire forks a JVM for each test class.
 */
final class Emulator {
    private Emulator() {
    }

    static GameCanvas start(String... extraProperties) throws Exception {
        File jad = File.createTempFile("ff43d", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(java.nio.file.Files.readAllBytes(new File("ff43d.jad").toPath()), "UTF-8"));
        for (String line : extraProperties) {
            out.write(line + "\n");
        }
        out.close();
        final String[] args = { "--appclassloader", "system", "--rms", "memory", "--resizableDevice", "240", "320",
                "--logCallLocation", "false", FF43D.class.getName(), "--propertiesjad", jad.getPath() };
        Thread launcher = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(args);
            }
        };
        launcher.setDaemon(true);
        launcher.start();
        waitFor(new Condition() {
            public boolean holds() {
                return FF43D.instance != null && Display.getDisplay(FF43D.instance).getCurrent() instanceof GameCanvas;
            }
        }, 20000);
        canvas = (GameCanvas) Display.getDisplay(FF43D.instance).getCurrent();
        return canvas;
    }

    static GameCanvas canvas;

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + millis + " ms");
            }
            Thread.sleep(20);
        }
    }

    /**
     * A key press and release, delivered on the emulator's event thread as its keypad does; returns
     * once that thread has handled both.
     */
    static void press(int keyCode) throws InterruptedException {
        MIDletContext context = MIDletBridge.getMIDletContext(FF43D.instance);
        if (context == null) {
            return; // the MIDlet has ended
        }
        DisplayAccess keys = context.getMIDletAccess().getDisplayAccess();
        keys.keyPressed(keyCode);
        Thread.sleep(40);
        if (MIDletBridge.getMIDletContext(FF43D.instance) == null) {
            return; // the key ended the MIDlet
        }
        keys.keyReleased(keyCode);
        final Object done = new Object();
        synchronized (done) {
            keys.getDisplay().callSerially(new Runnable() {
                public void run() {
                    synchronized (done) {
                        done.notify();
                    }
                }
            });
            done.wait(5000);
        }
    }

    /** A call: another screen is current for 2.5 s, then the game again; returns once it is shown. */
    static void call(final GameCanvas game) throws Exception {
        Display display = Display.getDisplay(FF43D.instance);
        display.setCurrent(new Form("call"));
        waitFor(new Condition() {
            public boolean holds() {
                return game.canvasHidden;
            }
        }, 3000);
        Thread.sleep(2500);
        display.setCurrent(game);
        waitFor(new Condition() {
            public boolean holds() {
                return !game.canvasHidden;
            }
        }, 3000);
    }

    /** Starts the game and plays it through the intro and title into a running quick race. */
    static GameCanvas startQuickRace() throws Exception {
        final GameCanvas game = start();
        pressUntil(-6, new Condition() {
            public boolean holds() {
                return game.flags == 0x1000;
            }
        });
        pressUntil(-5, new Condition() {
            public boolean holds() {
                return game.loopState == 3;
            }
        });
        quickRace(game);
        return game;
    }

    /** From the title or the main menu: the first entry is the quick race; loading, then racing. */
    static void quickRace(final GameCanvas game) throws Exception {
        pressUntil(-5, new Condition() {
            public boolean holds() {
                return game.flags == 0x2000 && game.inGameState == 2 && game.loadingStep == 15;
            }
        });
        pressUntil(-6, new Condition() {
            public boolean holds() {
                return game.inGameState == 1;
            }
        });
    }

    /**
     * Holds left or right towards the route point two ahead of the player's car while the race
     * runs, until the condition holds or the time is up.
     */
    static void steer(GameCanvas game, Condition until, long millis) throws Exception {
        DisplayAccess keys = MIDletBridge.getMIDletAccess(FF43D.instance).getDisplayAccess();
        int held = 0;
        long end = System.currentTimeMillis() + millis;
        try {
            while (!until.holds() && System.currentTimeMillis() < end) {
                Vehicle car = game.actors[0];
                int target = (car.currentWaypoint + 2) % car.waypointCount;
                double dx = (car.waypoints[target * 5] << 4) - car.posX;
                double dz = (car.waypoints[target * 5 + 1] << 4) - car.posZ;
                double h = car.headingAngle * Math.PI * 2 / (1 << 24);
                double cross = (Math.cos(h) * dx - Math.sin(h) * dz) / Math.hypot(dx, dz);
                int want = game.inGameState != 1 ? 0 : cross > 0.1 ? -4 : cross < -0.1 ? -3 : 0;
                if (want != held) {
                    if (held != 0) {
                        keys.keyReleased(held);
                    }
                    if (want != 0) {
                        keys.keyPressed(want);
                    }
                    held = want;
                }
                Thread.sleep(30);
            }
        } finally {
            if (held != 0) {
                keys.keyReleased(held);
            }
        }
    }

    /**
     * Presses the key until the condition holds. The front end drops a key that comes within
     * 400 ms of game time of the last one and restarts that wait, so each press waits (up to 1 s)
     * for the game's elapsedTime to pass it.
     */
    static void pressUntil(int keyCode, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("key " + keyCode + ": condition not met in 60 s");
            }
            for (int i = 0; i < 50 && canvas.elapsedTime < 450; i++) {
                Thread.sleep(20);
            }
            press(keyCode);
            Thread.sleep(100);
        }
    }
}
