/*
 * Four ordered tests share one game through the static canvas, which is also stored in
 * IntroTest.canvas so that IntroTest's wait helpers watch it. The first plays the intro into the
 * root carousel, opens a submenu and returns. The second answers no to the exit dialog, which
 * leaves the selection on the last entry. The third interrupts with a call and resumes, and the
 * fourth confirms exit from that entry. Each test starts from the state the previous one left.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.iplay.ff43d.FF43D;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu, its dialogs, an interruption and the exit, in one game. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    static GameCanvas canvas;

    static void waitAction(final int actionState) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.actionState == actionState;
            }
        }, 3000);
    }

    @Test
    public void a_rootCarouselOpensAndLeavesASubmenu() throws Exception {
        canvas = IntroTest.canvas = Emulator.start();
        // Logos are skipped by a key; notice, sound prompt and the failed online name each take
        // the left soft key.
        int[] stages = { 2, 3, 4, 5, 7, 8, 9 };
        // At each stage the test waits out the key guard, checks the root menu's size and presses
        // the left soft key.
        for (int i = 0; i < stages.length; i++) {
            IntroTest.waitStage(stages[i]);
            // The tree built at boot, before the notice is confirmed: seven root entries, with no
            // "more games" without UNITYGAMECATALOGURL.
            assertEquals(7, canvas.rootMenu.stage);
            Emulator.press(-6);
        }
        IntroTest.waitMenuReady(1);
        Emulator.press(-5);
        IntroTest.waitMenuReady(3);
        Vehicle root = canvas.activeMenu;
        // Quick race, career, challenges, options, help, online, exit.
        assertEquals(10, root.children[root.stage - 1].kind);
        // From entry 0, three rights and one left go 0, 1, 2, 3, then back to 2.
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-4);
        Emulator.press(-3);
        assertEquals(2, root.scaleShift);
        Emulator.press(-5);
        assertEquals(6, canvas.activeMenu.forwardVel);
        // This key returns to the root with its selection still at 2.
        Emulator.press(-8);
        assertSame(root, canvas.activeMenu);
        assertEquals(2, root.scaleShift);
    }

    @Test
    public void b_backAtTheRootAsksAndNoStays() throws Exception {
        Emulator.press(-7);
        waitAction(4);
        // The exit dialog moves the root's selection to its last entry, stage - 1; later tests
        // start from there.
        assertEquals(canvas.activeMenu.stage - 1, canvas.activeMenu.scaleShift);
        // Right then the left soft key answers no: the dialog closes and no exit is requested.
        Emulator.press(-4);
        Emulator.press(-6);
        waitAction(0);
        assertFalse(canvas.exitRequested);
    }

    @Test
    public void c_hideNotifyPausesAndAKeyResumes() throws Exception {
        Emulator.call(canvas);
        assertTrue(canvas.paused);
        // frameCount must keep rising while paused, so the loop still runs during the pause.
        final int frames = canvas.frameCount;
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.frameCount > frames + 10;
            }
        }, 5000);
        final Vehicle root = canvas.activeMenu;
        final int exit = root.scaleShift;
        // Left is repeated until the selection has moved one entry, whichever press resumed the
        // game.
        Emulator.pressUntil(-3, new Emulator.Condition() {
            public boolean holds() {
                return root.scaleShift == exit - 1;
            }
        });
        assertFalse(canvas.paused);
        // The sound with id 642 must be playing again after resuming.
        IntroTest.waitPlaying(642);
        // This moves back onto the exit entry, which d relies on.
        Emulator.pressUntil(-4, new Emulator.Condition() {
            public boolean holds() {
                return root.scaleShift == exit;
            }
        });
    }

    @Test
    public void d_exitEntryAsksAndYesEndsTheMidlet() throws Exception {
        // The selection still rests on the exit entry.
        Emulator.press(-5);
        waitAction(4);
        // Left then the left soft key answers yes, where b's right then left soft key answered no.
        Emulator.press(-3);
        Emulator.press(-6);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                // The MIDlet context is gone once the MIDlet has ended.
                return MIDletBridge.getMIDletContext(FF43D.instance) == null;
            }
        }, 5000);
        assertTrue(canvas.exitRequested);
    }
}
