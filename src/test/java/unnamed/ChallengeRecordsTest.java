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

/** The circuit records and the chase of chapter 1, with everything unlocked by the cheat #00. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengeRecordsTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = Emulator.start();
        CareerTest.c = c;
        OptionsTest.toMainMenu(c);
        CareerTest.cheat(0, 0);
    }

    @Test
    public void a_circuitKeepsTheBestLapDrivenAndSavesIt() throws Exception {
        load(43, 395);
        // The lap clock keeps the first full lap after the start line: steer round the ring.
        steer(new Emulator.Condition() {
            public boolean holds() {
                return c.player2.queuedCount < 59999999;
            }
        });
        int lap = c.player2.queuedCount;
        CareerTest.pressUntil(0, "results", new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (c.controlMode == 1) {
                    CareerTest.cheat(0, 3);
                }
                return c.controlMode == 4;
            }
        });
        assertTrue(c.finished);
        toMenu();
        assertEquals(lap, c.player.colorTable[0][0]);
        // Chapter 1's records: time trial, evasion, then the four circuits.
        assertEquals(lap, CareerTest.savedInt(151 + 8));
    }

    @Test
    public void b_chaseEndsLostByAWreckAndKeepsItsTime() throws Exception {
        load(46);
        CareerTest.waitFor("clock", new Emulator.Condition() {
            public boolean holds() {
                return c.elapsedTime3 > 5500;
            }
        });
        // Finish first (#03) does not end a chase; a wreck of the player's car (#04) does, as lost.
        CareerTest.cheat(0, 3);
        Thread.sleep(500);
        assertEquals(1, c.controlMode);
        CareerTest.pressUntil(0, "busted", new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (c.controlMode == 1) {
                    CareerTest.cheat(0, 4);
                }
                return c.controlMode == 5;
            }
        });
        assertEquals(2, c.actionCount);
        // finishLevel keeps the chase's clock as its best time whatever the outcome, unless the
        // player drove its two laps.
        int time = c.elapsedTime3 - 5000;
        toMenu();
        assertEquals(time, c.player.bestTimes[0]);
        assertEquals(time, CareerTest.savedInt(151 + 24));
    }

    /** Loads chapter 1's challenge by the menu entries and plays its start fly-by into the race. */
    static void load(int... entries) throws Exception {
        CareerTest.toRootMenu();
        CareerTest.choose(6);
        for (int entry : entries) {
            CareerTest.choose(entry);
        }
        CareerTest.waitFor("loaded", new Emulator.Condition() {
            public boolean holds() {
                return c.controlMode == 2 && c.countdown == 15;
            }
        });
        CareerTest.pressUntil(-6, "fly-by", new Emulator.Condition() {
            public boolean holds() {
                return c.controlMode != 2;
            }
        });
        CareerTest.pressUntil(-5, "race", new Emulator.Condition() {
            public boolean holds() {
                return c.controlMode == 1;
            }
        });
    }

    static void toMenu() throws Exception {
        CareerTest.pressUntil(-5, "menu", new Emulator.Condition() {
            public boolean holds() {
                return c.flags == 0x1001;
            }
        });
    }

    /** Holds left or right towards the route point two ahead while the race runs, until the condition holds. */
    static void steer(Emulator.Condition until) throws Exception {
        DisplayAccess keys = MIDletBridge.getMIDletAccess(FF43D.instance).getDisplayAccess();
        int held = 0;
        long end = System.currentTimeMillis() + 30000;
        try {
            while (!until.holds()) {
                assertTrue("state " + c.controlMode, System.currentTimeMillis() < end);
                Vehicle car = c.actors[0];
                int target = (car.bumpX + 2) % car.waypointCount;
                double dx = (car.waypoints[target * 5] << 4) - car.posX;
                double dz = (car.waypoints[target * 5 + 1] << 4) - car.posZ;
                double h = car.heading2 * Math.PI * 2 / (1 << 24);
                double cross = (Math.cos(h) * dx - Math.sin(h) * dz) / Math.hypot(dx, dz);
                int want = c.controlMode != 1 ? 0 : cross > 0.1 ? -4 : cross < -0.1 ? -3 : 0;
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
}
