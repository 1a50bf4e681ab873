package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The records viewer of the challenges menu: one page per chapter, and the reset that asks first,
 * clears every record and saves. A time trial (everything unlocked by #00) gives it a record.
 */
public class RecordsTest {
    @Test
    public void pagesPerChapterAndResetClearsAndSaves() throws Exception {
        final GameCanvas c = Emulator.start();
        CareerTest.c = c;
        ChallengesTest.c = c;
        OptionsTest.toMainMenu(c);
        CareerTest.cheat(0, 0);
        ChallengesTest.play(350);
        int record = c.player.lapSplits[0];
        assertTrue(record < 59999999);
        // The time trial record of chapter 1 is saved at byte 151 of the profile.
        assertEquals(record, CareerTest.savedInt(151));
        CareerTest.toRootMenu();
        CareerTest.choose(6);
        CareerTest.choose(47);
        final Vehicle pages = c.activeMenu;
        assertEquals(9, pages.finishTime);
        OptionsTest.pressUntil(-4, pages, "finishTime", 10);
        OptionsTest.pressUntil(-3, pages, "finishTime", 9);
        OptionsTest.pressUntil(-3, pages, "finishTime", 12);
        OptionsTest.pressUntil(-4, pages, "finishTime", 9);
        Emulator.pressUntil(-6, new Emulator.Condition() {
            public boolean holds() {
                return c.actionState == 4;
            }
        });
        assertEquals(record, c.player.lapSplits[0]);
        // Left picks "yes", confirm resets.
        OptionsTest.pressUntil(-3, c, "dialogChoice", 1);
        Emulator.pressUntil(-5, new Emulator.Condition() {
            public boolean holds() {
                return c.actionState != 4;
            }
        });
        assertEquals(59999999, c.player.lapSplits[0]);
        assertEquals(59999999, CareerTest.savedInt(151));
    }
}
