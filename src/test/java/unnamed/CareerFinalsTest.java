package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * A career from the chapter map: the chapter final with its fee, story arc 2 and the mission
 * picker, then the last final and its credits. Cheats start the career (#16), give money (#01)
 * and open every chapter (#00); races end by #03.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerFinalsTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = Emulator.start();
        CareerTest.c = c;
        OptionsTest.toMainMenu(c);
        CareerTest.cheat(1, 6);
        CareerTest.choose(5);
    }

    @Test
    public void a_finalChecksItsFeeAndWinningOpensTheNextChapter() throws Exception {
        // No money: the fee of chapter 1 (500) is asked for and nothing starts.
        CareerTest.choose(83);
        CareerTest.waitFor("fee message", new Emulator.Condition() {
            public boolean holds() {
                return c.actionState == 5;
            }
        });
        assertEquals(0x1000, c.flags);
        CareerTest.pressUntil(-5, "message closed", new Emulator.Condition() {
            public boolean holds() {
                return c.actionState == 0;
            }
        });
        CareerTest.cheat(0, 1);
        CareerTest.choose(83);
        CareerTest.winRace();
        toMap();
        assertEquals(1, c.player.frameIndex);
        assertEquals(100000 - 500, c.player.velX);
        assertEquals(1, CareerTest.savedInt(5));
    }

    @Test
    public void b_lastFinalRollsTheCredits() throws Exception {
        CareerTest.cheat(0, 0);
        OptionsTest.pressUntil(-3, c, "stageIndex", 0);
        OptionsTest.pressUntil(-3, c, "stageIndex", 3);
        choose(83);
        CareerTest.winRace();
        CareerTest.pressUntil(-5, "credits", new Emulator.Condition() {
            public boolean holds() {
                return c.flags == 0x1002;
            }
        });
        // The credits are a text list; the right soft key leaves it for the menu.
        CareerTest.waitFor("credits text", new Emulator.Condition() {
            public boolean holds() {
                return c.actionState == 1;
            }
        });
        Emulator.pressUntil(-7, new Emulator.Condition() {
            public boolean holds() {
                return c.flags == 0x1000;
            }
        });
        assertTrue(c.player.enabled);
        CareerTest.waitFor("map", new Emulator.Condition() {
            public boolean holds() {
                return c.loopState == 3 && c.activeMenu.finishTime == 4;
            }
        });
    }

    @Test
    public void c_storyArc2RunsFromItsFirstMission() throws Exception {
        OptionsTest.pressUntil(-4, c, "stageIndex", 1);
        choose(-877);
        // Arc 2 of chapter 2 runs its missions 4 to 6 (from secondArcFirstMission to storyMissionCounts).
        for (int mission = 4; mission < 7; mission++) {
            CareerTest.winRace();
            assertEquals(mission, c.currentEvent.handling);
            if (mission < 6) {
                toRace();
            }
        }
        toMap();
    }

    @Test
    public void d_missionPickerStartsTheChosenMission() throws Exception {
        CareerTest.cheat(1, 8);
        choose(-873);
        CareerTest.waitFor("picker", new Emulator.Condition() {
            public boolean holds() {
                // The picker's first frame brings the mission number into the arc's range.
                return c.activeMenu.finishTime == 3 && c.missionIndex < c.storyMissionCounts[c.stageIndex];
            }
        });
        OptionsTest.pressUntil(-3, c, "missionIndex", c.missionIndex - 1);
        final int mission = c.missionIndex;
        CareerTest.choose(244);
        toRace();
        assertEquals(mission, c.currentEvent.handling);
    }

    /** Goes through the results, loading and story steps to the next race. */
    static void toRace() throws Exception {
        CareerTest.pressUntil(0, "race", new Emulator.Condition() {
            public boolean holds() throws Exception {
                if (c.inGameState != 1) {
                    Emulator.press(c.inGameState == 2 ? -6 : -5);
                }
                return c.flags == 0x2000 && c.inGameState == 1;
            }
        });
    }

    /** Selects the chapter map's entry textId from the top and confirms it. */
    static void choose(int textId) throws Exception {
        Emulator.pressUntil(-1, new Emulator.Condition() {
            public boolean holds() {
                return c.loopState == 3 && c.actionState == 0 && c.activeMenu.scaleShift == 0;
            }
        });
        CareerTest.choose(textId);
    }

    /** Confirms the results and story steps until the chapter map is back. */
    static void toMap() throws Exception {
        CareerTest.pressUntil(-5, "map", new Emulator.Condition() {
            public boolean holds() {
                return c.flags == 0x1001 && c.loopState == 3 && c.activeMenu != null && c.activeMenu.finishTime == 4;
            }
        });
    }
}
