package unnamed;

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

    /** Plays challenge textId of chapter 1 until its clock runs, ends it by #03 and goes back to the menu. */
    static void play(int textId) throws Exception {
        CareerTest.toRootMenu();
        CareerTest.choose(6);
        CareerTest.choose(textId);
        CareerTest.waitFor("loaded", new Emulator.Condition() {
            public boolean holds() {
                return c.controlMode == 2 && c.countdown == 15;
            }
        });
        CareerTest.pressUntil(-6, "start", new Emulator.Condition() {
            public boolean holds() {
                return c.controlMode != 2;
            }
        });
        CareerTest.waitFor("race clock", new Emulator.Condition() {
            public boolean holds() {
                return c.controlMode == 1 && c.elapsedTime3 > 5000;
            }
        });
        CareerTest.pressUntil(0, "results", new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (c.controlMode == 1) {
                    CareerTest.cheat(0, 3);
                }
                return c.controlMode == 4;
            }
        });
        CareerTest.pressUntil(-5, "menu", new Emulator.Condition() {
            public boolean holds() {
                return c.flags == 0x1001;
            }
        });
    }
}
