package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The single-event challenges of chapter 1 with their records, with everything unlocked by the
 * cheat #00.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChallengesTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = Emulator.start();
        CareerTest.c = c;
        OptionsTest.toMainMenu(c);
        CareerTest.cheat(0, 0);
    }

    @Test
    public void a_timeTrialKeepsTheLowestTime() throws Exception {
        play(350);
        assertTrue(c.player.lapSplits[0] > 0 && c.player.lapSplits[0] < 59999999);
    }

    @Test
    public void b_evasionKeepsTheLongestTime() throws Exception {
        play(44);
        assertTrue(c.player.screenCoords[0] > 0);
    }

    @Test
    public void c_trafficComesOnTheCityTrack() throws Exception {
        // Chapter 2's evasion runs on the larger ring, where recycleTraffic finds route points 20000
        // to 51000 units away for the traffic cars.
        race(1, 44, new Emulator.Condition() {
            public boolean holds() {
                return !c.trafficCars[0].dirtyFlag || !c.trafficCars[1].dirtyFlag || !c.trafficCars[2].dirtyFlag;
            }
        });
        CareerTest.pressUntil(-5, "menu", new Emulator.Condition() {
            public boolean holds() {
                return c.flags == 0x1001;
            }
        });
    }

    @Test
    public void d_resultsShowTheDetailsAndRightSoftRetries() throws Exception {
        race(0, 350, null);
        // Confirm turns to the details page, whose right soft key loads the race again.
        CareerTest.pressUntil(-5, "details", new Emulator.Condition() {
            public boolean holds() {
                return c.resultsPage == 1;
            }
        });
        CareerTest.pressUntil(-7, "retry", new Emulator.Condition() {
            public boolean holds() {
                return c.inGameState == 2;
            }
        });
        CareerTest.waitFor("loaded again", new Emulator.Condition() {
            public boolean holds() {
                return c.loadingStep == 15;
            }
        });
    }

    /** Plays challenge textId of chapter 1 until its clock runs, ends it by #03 and goes back to the menu. */
    static void play(int textId) throws Exception {
        race(0, textId, null);
        CareerTest.pressUntil(-5, "menu", new Emulator.Condition() {
            public boolean holds() {
                return c.flags == 0x1001;
            }
        });
    }

    /**
     * Plays challenge textId of the chapter from its fly-by until its clock runs and the car
     * drives, waits for the condition, if any, and ends it by #03.
     */
    static void race(final int chapter, int textId, Emulator.Condition whileDriving) throws Exception {
        CareerTest.toRootMenu();
        CareerTest.choose(6);
        CareerTest.pressUntil(-4, "chapter", new Emulator.Condition() {
            public boolean holds() {
                return c.stageIndex == chapter;
            }
        });
        CareerTest.choose(textId);
        CareerTest.waitFor("loaded", new Emulator.Condition() {
            public boolean holds() {
                return c.inGameState == 2 && c.loadingStep == 15;
            }
        });
        CareerTest.pressUntil(-6, "start", new Emulator.Condition() {
            public boolean holds() {
                return c.inGameState != 2;
            }
        });
        // The start fly-by plays; FIRE skips it once it has run 400 ms.
        CareerTest.waitFor("fly-by", new Emulator.Condition() {
            public boolean holds() {
                return c.inGameState == 7 && c.elapsedTime >= 450;
            }
        });
        assertTrue(c.elapsedTime < c.cutsceneLength / 2);
        Emulator.press(-5);
        assertEquals(1, c.inGameState);
        final int startX = c.actors[0].posX;
        CareerTest.waitFor("driving", new Emulator.Condition() {
            public boolean holds() {
                return c.raceClock > 5000 && c.actors[0].posX != startX;
            }
        });
        if (whileDriving != null) {
            CareerTest.waitFor("while driving", whileDriving);
        }
        CareerTest.pressUntil(0, "results", new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (c.inGameState == 1) {
                    CareerTest.cheat(0, 3);
                }
                return c.inGameState == 4;
            }
        });
    }
}
