package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cheat codes typed on the keypad of the started game: '#' and the two digits of the code. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CheatCodeTest {
    private static GameCanvas canvas;

    /**
     * Starts the game and skips the intro screens with the left soft key into the main menu. Keys
     * come 500 ms apart: one within 400 ms of the last restarts the title screen's wait.
     */
    @BeforeClass
    public static void toMainMenu() throws Exception {
        canvas = Emulator.start();
        long end = System.currentTimeMillis() + 60000;
        while (canvas.flags != 0x1000 || canvas.loopState != 3) {
            assertTrue("main menu reached", System.currentTimeMillis() < end);
            Emulator.press(canvas.flags == 0x1000 ? -5 : -6);
            Thread.sleep(500);
        }
    }

    private static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            Emulator.press(keys.charAt(i));
        }
    }

    @Test
    public void a_moneyCode() throws Exception {
        int money = canvas.player.velX;
        type("#01");
        assertEquals(money + 100000, canvas.player.velX);
    }

    @Test
    public void b_codeKeyIsConsumedAndStrayKeysEndEntry() throws Exception {
        Vehicle menu = canvas.activeMenu;
        int selection = menu.scaleShift;
        int flags = canvas.cheatFlags;
        // '5' confirms in menus; ending a code it only toggles invulnerability.
        type("#05");
        assertEquals(flags ^ 1, canvas.cheatFlags);
        assertSame(menu, canvas.activeMenu);
        assertEquals(selection, menu.scaleShift);
        // A stray key spoils the code; after five keys entry starts over.
        int money = canvas.player.velX;
        type("#0*1**");
        assertEquals(0, canvas.codeIndex);
        type("#01");
        assertEquals(money + 100000, canvas.player.velX);
    }

    @Test
    public void c_frontEndAndToggleCodes() throws Exception {
        Vehicle profile = canvas.player;
        type("#17");
        assertEquals(1, profile.frameIndex);
        type("#16");
        assertTrue(profile.reverseDirection);
        type("#16");
        assertEquals(1, profile.storyProgress[1]);
        type("#00");
        assertEquals(3, profile.frameIndex);
        assertTrue(profile.enabled);
        assertEquals(99, profile.counters[2]);
        int flags = canvas.cheatFlags;
        type("#06");
        assertEquals(100, canvas.currentEvent.currentMaxSpeed);
        type("#07");
        assertEquals(0, canvas.currentEvent.currentMaxSpeed);
        type("#08#09#18");
        assertEquals(flags ^ (4 | 8 | 2 | 16), canvas.cheatFlags);
        boolean fps = canvas.showFps;
        type("#11");
        assertEquals(!fps, canvas.showFps);
        type("#19");
        assertTrue(canvas.noticePending);
        // The store-full flag pops up its notice in the menu.
        type("#20");
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.actionState == 5;
            }
        }, 2000);
        type("#12");
        assertEquals(0x4000, canvas.flags);
    }
}
