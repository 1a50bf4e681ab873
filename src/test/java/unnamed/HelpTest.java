/*
 * One test reaches the main menu through OptionsTest's helpers, chooses entry 8 and opens four
 * help texts in turn, checking lines of c.textFileLines and going back each time. Entries 29 and
 * 30 must show the JAD's name, version and vendor as read by getAppProperty. The last text is
 * scrolled down to its end and back to the top by holding keys. The helpers read the static c, so
 * it is set first.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.iplay.ff43d.FF43D;
import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** The Help menu: each entry shows its text file as a scrolling list, and back returns. */
public class HelpTest {
    static GameCanvas c;

    /** Holds a key down for millis, so the list's key repeat runs. */
    static void hold(int keyCode, long millis) throws InterruptedException {
        // Raw press and release keep the key down for the whole span, where Emulator.press
        // releases after 40 ms.
        DisplayAccess keys = MIDletBridge.getMIDletAccess(FF43D.instance).getDisplayAccess();
        keys.keyPressed(keyCode);
        Thread.sleep(millis);
        keys.keyReleased(keyCode);
        // The pause lets the game handle the release before the next hold or assertion.
        Thread.sleep(100);
    }

    static void open(int textId) throws Exception {
        OptionsTest.choose(c, textId);
        // Key code 0 is pressed until actionState reaches 1, the text view's state.
        OptionsTest.pressUntil(0, c, "actionState", 1);
    }

    static void back() throws Exception {
        // Back is pressed until actionState is 0, and the help menu must then be active again.
        OptionsTest.pressUntil(-7, c, "actionState", 0);
        assertTrue(c.activeMenu == c.helpMenu);
    }

    @Test
    public void helpEntriesShowTheirTextsAndScroll() throws Exception {
        c = Emulator.start();
        OptionsTest.toMainMenu(c);
        OptionsTest.choose(c, 8);
        assertTrue(c.activeMenu == c.helpMenu);

        open(26);
        assertEquals("Quick race", c.textFileLines[0]);
        back();

        open(29);
        assertEquals(FF43D.instance.getAppProperty("MIDlet-Name"), c.textFileLines[1]);
        assertEquals("v" + FF43D.instance.getAppProperty("MIDlet-Version"), c.textFileLines[2]);
        assertEquals(FF43D.instance.getAppProperty("MIDlet-Vendor"), c.textFileLines[3]);
        back();

        open(30);
        assertEquals(FF43D.instance.getAppProperty("MIDlet-Name"), c.textFileLines[2]);
        back();

        open(28);
        // For example, a 200-pixel view with 20-pixel rows holds 10 rows, so the text needs more
        // than 10 for scrolling to show.
        int rows = c.textViewHeight / c.textRowHeight;
        assertTrue(c.textRowCount > rows);
        hold(-2, 400);
        assertTrue(c.listTopLine > 0);
        // Down stops once the last row is on screen.
        hold(-2, 1500);
        // At the bottom, one screenful remains: listTopLine equals textRowCount minus the visible
        // rows.
        assertEquals(c.textRowCount - rows, c.listTopLine);
        hold(-1, 1500);
        assertEquals(0, c.listTopLine);
        back();
    }
}
