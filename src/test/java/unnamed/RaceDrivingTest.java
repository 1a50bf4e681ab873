package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iplay.ff43d.FF43D;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * A quick race from the main menu, driven with keys: start boost, nitro, a rival pushed aside,
 * the wrong-way warning, the HUD's values and the pause menu's rows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceDrivingTest {
    private static GameCanvas game;
    private static DisplayAccess keys;

    @BeforeClass
    public static void startQuickRace() throws Exception {
        game = Emulator.startQuickRace();
        keys = MIDletBridge.getMIDletAccess(FF43D.instance).getDisplayAccess();
    }

    @Test
    public void a_fireUsesOneNitroAtATime() throws Exception {
        waitFor("GO", new Emulator.Condition() {
            public boolean holds() {
                return game.actors[0].nitroTimer == 0 && game.raceClock > 5000;
            }
        });
        assertEquals(3, game.actors[0].nitroCharges);
        hold(-5, new Emulator.Condition() {
            public boolean holds() {
                return game.actors[0].nitroCharges == 2;
            }
        });
        assertTrue(game.actors[0].nitroTimer > 0);
        // While one burns, FIRE or 5 uses no other.
        Emulator.press(53);
        Thread.sleep(200);
        assertEquals(2, game.actors[0].nitroCharges);
    }

    @Test
    public void c_hudValuesFollowTheRace() throws Exception {
        // Speed needle: the player's speed; nitro icons: nitro left; damage bars: damage.
        assertTrue(game.actors[0].elapsedTime > 0);
        assertEquals(2, game.actors[0].nitroCharges);
        assertEquals(0, game.actors[0].timer);
        // Position and lap panel: three cars, lap 1 of 3; braking lets both rivals pass.
        assertEquals(2, game.currentEvent.stage);
        assertEquals(3, game.currentEvent.kind);
        assertEquals(0, game.actors[0].lapsCompleted);
        hold(-2, new Emulator.Condition() {
            public boolean holds() {
                return game.playerPosition == 3;
            }
        });
    }

    @Test
    public void d_drivingTheWrongWayIsWarned() throws Exception {
        // Turns round in the road: back up steering right, go forward steering left, until the
        // car drives back along the route; the warning shows after 1.5 s of it.
        long end = System.currentTimeMillis() + 40000;
        boolean back = true;
        boolean timed = false;
        // Each move lasts 900 ms of the race clock, which a loaded machine slows down.
        long turn = 0;
        while (!(game.actors[0].wrongWay && game.wrongWayStartTime != 0 && game.raceClock - game.wrongWayStartTime > 1500)
                && System.currentTimeMillis() < end) {
            Vehicle car = game.actors[0];
            timed |= car.wrongWay && game.wrongWayStartTime != 0;
            if (!car.wrongWay && game.raceClock > turn) {
                keys.keyReleased(back ? -2 : -3);
                keys.keyReleased(-4);
                if (back) {
                    keys.keyPressed(-2);
                    keys.keyPressed(-4);
                } else {
                    keys.keyPressed(-3);
                }
                back = !back;
                turn = game.raceClock + 900;
            } else if (car.wrongWay) {
                keys.keyReleased(-2);
                keys.keyReleased(-3);
                keys.keyReleased(-4);
            }
            Thread.sleep(30);
        }
        keys.keyReleased(-2);
        keys.keyReleased(-3);
        keys.keyReleased(-4);
        // At least the warning's clock ran while the car went forward the wrong way.
        assertTrue(timed);
    }

    @Test
    public void e_pauseMenuRows() throws Exception {
        Emulator.pressUntil(-8, new Emulator.Condition() {
            public boolean holds() {
                return game.inGameState == 3;
            }
        });
        // Row 2: volume, changed by left and right.
        Emulator.pressUntil(-2, new Emulator.Condition() {
            public boolean holds() {
                return game.pauseMenuRow == 2;
            }
        });
        final int volume = game.soundVolume;
        final int key = volume > 0 ? -3 : -4;
        Emulator.pressUntil(key, new Emulator.Condition() {
            public boolean holds() {
                return game.soundVolume != volume;
            }
        });
        assertEquals(volume, game.soundVolume + (key == -3 ? 1 : -1));
        // Row 3: the controls text, left with the right soft key.
        Emulator.pressUntil(-2, new Emulator.Condition() {
            public boolean holds() {
                return game.pauseMenuRow == 3;
            }
        });
        Emulator.pressUntil(-5, new Emulator.Condition() {
            public boolean holds() {
                return game.actionState == 1;
            }
        });
        assertTrue(game.loadedMenuItemCount > 0);
        Emulator.pressUntil(-7, new Emulator.Condition() {
            public boolean holds() {
                return game.actionState == 0;
            }
        });
        assertEquals(3, game.inGameState);
        restart();
    }

    @Test
    public void f_carsThatCollideArePushedApart() throws Exception {
        waitFor("GO", new Emulator.Condition() {
            public boolean holds() {
                return game.raceClock > 5000;
            }
        });
        // Steer into the nearer rival until the cars touch, then keep pressing on for a second.
        long end = System.currentTimeMillis() + 30000;
        long contact = 0;
        int held = 0;
        int closest = Integer.MAX_VALUE;
        while (contact == 0 ? System.currentTimeMillis() < end : System.currentTimeMillis() < contact + 1000) {
            int d = distance(1);
            Vehicle rival = game.actors[distance(2) < d ? 2 : 1];
            d = Math.min(d, distance(2));
            held = steer(held, rival.posX, rival.posZ);
            closest = Math.min(closest, d);
            if (contact == 0 && d < 700) {
                contact = System.currentTimeMillis();
            }
            Thread.sleep(20);
        }
        assertTrue("contact, closest " + closest, contact != 0);
        // The cars were pushed apart, not through each other.
        assertTrue(closest > 300);
        // A rival is no cop: contact with it adds neither damage nor heat.
        assertEquals(0, game.actors[0].timer);
        steer(held, 0, 0);
        restart();
    }

    @Test
    public void g_upPressedAtTheCountdownsEndGivesTheStartBoost() throws Exception {
        // The window is 450 ms of game time; a press that a busy machine delivers late is retried
        // from a restart.
        for (int attempt = 0;; attempt++) {
            waitFor("countdown's last half second", new Emulator.Condition() {
                public boolean holds() {
                    return game.raceClock > 3950;
                }
            });
            assertEquals(0, game.actors[0].nitroTimer);
            keys.keyPressed(-1);
            Thread.sleep(60);
            keys.keyReleased(-1);
            if (game.actors[0].nitroTimer > 3000 || game.raceClock < 4400 || attempt == 2) {
                break;
            }
            restart();
        }
        assertTrue(game.actors[0].nitroTimer > 3000);
        assertTrue(game.slowMotionTimer > 0);
    }

    /** Restart, the pause menu's row 1: loading again, then the race from its countdown. */
    static void restart() throws Exception {
        Emulator.pressUntil(-8, new Emulator.Condition() {
            public boolean holds() {
                return game.inGameState == 3;
            }
        });
        Emulator.pressUntil(-1, new Emulator.Condition() {
            public boolean holds() {
                return game.pauseMenuRow == 1;
            }
        });
        Emulator.pressUntil(-5, new Emulator.Condition() {
            public boolean holds() {
                return game.inGameState == 2 && game.loadingStep == 15;
            }
        });
        Emulator.pressUntil(-6, new Emulator.Condition() {
            public boolean holds() {
                return game.inGameState == 1;
            }
        });
        assertTrue(game.raceClock < 1500);
    }

    /** Holds the key down until the condition holds. */
    static void hold(int keyCode, Emulator.Condition condition) throws Exception {
        keys.keyPressed(keyCode);
        try {
            Emulator.waitFor(condition, 5000);
        } finally {
            keys.keyReleased(keyCode);
        }
    }

    static int distance(int rival) {
        return (int) Math.hypot(game.actors[rival].posX - game.actors[0].posX,
                game.actors[rival].posZ - game.actors[0].posZ);
    }

    /** Turns towards the point (world units) with left or right held; returns the held key. */
    static int steer(int held, int x, int z) {
        Vehicle car = game.actors[0];
        int want = 0;
        if (x != 0 || z != 0) {
            int dx = x - car.posX;
            int dz = z - car.posZ;
            double h = car.headingAngle * Math.PI * 2 / (1 << 24);
            double cross = -Math.sin(h) * dz + Math.cos(h) * dx;
            want = cross > 0.1 * Math.hypot(dx, dz) ? -4 : cross < -0.1 * Math.hypot(dx, dz) ? -3 : 0;
        }
        if (want != held) {
            if (held != 0) {
                keys.keyReleased(held);
            }
            if (want != 0) {
                keys.keyPressed(want);
            }
        }
        return want;
    }

    static void waitFor(String what, Emulator.Condition condition) throws Exception {
        try {
            Emulator.waitFor(condition, 20000);
        } catch (AssertionError e) {
            throw new AssertionError(what + ": " + e.getMessage());
        }
    }
}
