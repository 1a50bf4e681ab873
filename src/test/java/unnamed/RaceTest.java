package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A quick race played from the main menu: loading, pause, three driven laps, results. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceTest {
    private static GameCanvas game;

    @BeforeClass
    public static void startQuickRace() throws Exception {
        game = Emulator.start();
        // Intro screens (logo, language, sound, name, splashes) to the title, then the menus.
        Emulator.pressUntil(-6, new Emulator.Condition() {
            public boolean holds() {
                return game.flags == 0x1000;
            }
        });
        Emulator.pressUntil(-5, new Emulator.Condition() {
            public boolean holds() {
                return game.loopState == 3;
            }
        });
        // The first entry of the main menu is the quick race.
        Emulator.pressUntil(-5, new Emulator.Condition() {
            public boolean holds() {
                return game.flags == 0x2000;
            }
        });
    }

    @Test
    public void a_loadingRunsItsStepsAndTheRaceStarts() throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.flags == 0x2000 && game.inGameState == 2 && game.loadingStep == 15;
            }
        }, 20000);
        // The level records gave a route, the collision mesh and the cars on the grid.
        assertEquals(24, game.mainRoutePointCount);
        assertTrue(game.actors[1].posX != game.actors[0].posX);
        // The left soft key leaves the loading screen for the quick race script, which starts
        // the race.
        Emulator.pressUntil(-6, new Emulator.Condition() {
            public boolean holds() {
                return game.inGameState == 1;
            }
        });
    }

    @Test
    public void b_pauseStopsTheClockAndResumes() throws Exception {
        Emulator.press(-8);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.inGameState == 3;
            }
        }, 3000);
        int clock = game.raceClock;
        Thread.sleep(300);
        assertEquals(clock, game.raceClock);
        // Row 0 of the pause menu resumes the race.
        Emulator.pressUntil(-5, new Emulator.Condition() {
            public boolean holds() {
                return game.inGameState == 1;
            }
        });
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.raceClock > clock;
            }
        }, 3000);
    }

    @Test
    public void c_threeDrivenLapsEndInTheResults() throws Exception {
        int startX = game.actors[0].posX;
        // Steer towards the waypoint two ahead of the car's own until the race ends.
        Emulator.steer(game, new Emulator.Condition() {
            public boolean holds() {
                return game.inGameState != 1;
            }
        }, 60000);
        // Finished: results (4), or the script's next step (8) when a rival came first.
        assertTrue(game.inGameState == 4 || game.inGameState == 8);
        assertTrue(game.actors[0].lapsCompleted >= 3);
        assertTrue(game.actors[0].posX != startX);
    }

    @Test
    public void d_confirmOnTheResultsReturnsToTheMenu() throws Exception {
        Emulator.pressUntil(-6, new Emulator.Condition() {
            public boolean holds() {
                return game.flags == 0x1001;
            }
        });
    }
}
