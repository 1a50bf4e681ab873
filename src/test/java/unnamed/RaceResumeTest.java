/*
 * Runs one quick race, started once, through tests in name order, each continuing from where the
 * previous one left the race. They check that a pause and resume keep the script state, that a
 * message is shown and then cleared, that the minimap flag leaves the race clock running, and that
 * a call pauses the race on row 0, whose confirm resumes it. Waits use Emulator.waitFor, and
 * pressUntil repeats a key every half second for up to a minute until a condition holds.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A quick race keeps its script over a pause, shows a message, runs with the minimap flag set, and
 * resumes from the pause menu after a call.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceResumeTest {
    private static GameCanvas game;

    @BeforeClass
    public static void startQuickRace() throws Exception {
        game = Emulator.startQuickRace();
    }

    @Test
    public void a_resumeKeepsTheScriptCursor() throws Exception {
        // Read before pausing, so the test can compare after the race resumes.
        int cursor = game.scriptCursor;
        int phase = game.scriptKind;
        Emulator.press(-8);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.inGameState == 3;
            }
        }, 3000);
        pressUntil(-5, new Emulator.Condition() {
            public boolean holds() {
                return game.inGameState == 1;
            }
        });
        assertEquals(cursor, game.scriptCursor);
        assertEquals(phase, game.scriptKind);
    }

    @Test
    public void b_aMessageIsHeldThenCleared() throws Exception {
        // Messages show and expire only once the countdown (the first 5 s of the clock) is over.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.raceClock > 5000;
            }
        }, 10000);
        // Both the message's end time and the wrong-way timer are checked, so the message uses its
        // own timer.
        game.showMessage("M", false);
        assertTrue(game.messageEndTime > game.raceClock);
        assertEquals(0, game.wrongWayStartTime);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.messageEndTime == 0 && game.currentText == null;
            }
        }, 5000);
    }

    @Test
    public void c_theMinimapFlagFreezesNothing() throws Exception {
        // drawSpeedDial sets the flag in the modes that draw the minimap.
        game.minimapRequested = true;
        // The race has to advance half a second of its clock within 3 s while the flag is set.
        final int clock = game.raceClock;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.raceClock > clock + 500;
            }
        }, 3000);
    }

    @Test
    public void d_aCallPausesTheRaceAndRowZeroResumes() throws Exception {
        Emulator.call(game);
        assertEquals(3, game.inGameState);
        // Row 0 is selected, so the first confirm resumes the race.
        assertEquals(0, game.pauseMenuRow);
        pressUntil(-5, new Emulator.Condition() {
            public boolean holds() {
                return game.inGameState == 1;
            }
        });
        final int clock = game.raceClock;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.raceClock > clock + 500;
            }
        }, 5000);
    }

    private static void pressUntil(int keyCode, Emulator.Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            assertTrue(System.currentTimeMillis() < end);
            Emulator.press(keyCode);
            // Half a second between presses, so a press the game drops while busy is simply sent
            // again.
            Thread.sleep(500);
        }
    }
}
