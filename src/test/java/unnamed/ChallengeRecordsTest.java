package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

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
        Emulator.Condition lapped = new Emulator.Condition() {
            public boolean holds() {
                return c.currentEvent.queuedCount < 59999999;
            }
        };
        Emulator.steer(c, lapped, 30000);
        assertTrue("state " + c.inGameState, lapped.holds());
        int lap = c.currentEvent.queuedCount;
        CareerTest.pressUntil(0, "results", new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (c.inGameState == 1) {
                    CareerTest.cheat(0, 3);
                }
                return c.inGameState == 4;
            }
        });
        assertTrue(c.newRecord);
        toMenu();
        assertEquals(lap, c.player.bestLapTimes[0][0]);
        // Chapter 1's records: time trial, evasion, then the four circuits.
        assertEquals(lap, CareerTest.savedInt(151 + 8));
    }

    @Test
    public void b_chaseEndsLostByAWreckAndKeepsItsTime() throws Exception {
        load(46);
        CareerTest.waitFor("clock", new Emulator.Condition() {
            public boolean holds() {
                return c.raceClock > 5500;
            }
        });
        // Finish first (#03) does not end a chase; a wreck of the player's car (#04) does, as lost.
        CareerTest.cheat(0, 3);
        Thread.sleep(500);
        assertEquals(1, c.inGameState);
        CareerTest.pressUntil(0, "busted", new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (c.inGameState == 1) {
                    CareerTest.cheat(0, 4);
                }
                return c.inGameState == 5;
            }
        });
        assertEquals(2, c.playerPosition);
        // finishLevel keeps the chase's clock as its best time whatever the outcome, unless the
        // player drove its two laps.
        int time = c.raceClock - 5000;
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
                return c.inGameState == 2 && c.loadingStep == 15;
            }
        });
        CareerTest.pressUntil(-6, "fly-by", new Emulator.Condition() {
            public boolean holds() {
                return c.inGameState != 2;
            }
        });
        CareerTest.pressUntil(-5, "race", new Emulator.Condition() {
            public boolean holds() {
                return c.inGameState == 1;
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
}
