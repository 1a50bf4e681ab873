/*
 * Two ordered tests share one game started with UNITYDEMOMODE set to Y, kept in IntroTest.canvas
 * so that IntroTest's wait helpers watch it. The first seeds the saved language and checks the
 * intro takes German from it. The second answers the remaining prompts, checks the demo title
 * stays put, and checks that a key leaves it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A start with a language saved before and UNITYDEMOMODE=Y: no language list, a demo title. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DemoStartTest {
    @Test
    public void a_savedLanguageSkipsTheLanguageList() throws Exception {
        IntroTest.canvas = Emulator.start("UNITYDEMOMODE: Y");
        // As a previous start leaves it: "currentLanguage2" holds German (3).
        RecordStore store = RecordStore.openRecordStore("currentLanguage2", true);
        // The record is added right after start, so the intro's later read finds German.
        store.addRecord(new byte[] { 3 }, 0, 1);
        store.closeRecordStore();
        IntroTest.waitStage(4);
        assertEquals(3, IntroTest.canvas.language);
        assertEquals("de", IntroTest.midletLanguage());
    }

    @Test
    public void b_demoTitleDoesNotTimeOutAndAKeyStartsTheQuickRace() throws Exception {
        final GameCanvas canvas = IntroTest.canvas;
        Emulator.press(-6);
        IntroTest.waitStage(5);
        // The other soft key at the sound prompt leaves volume 0, where -6 gives 1 in IntroTest.
        Emulator.press(-7);
        assertEquals(0, canvas.soundVolume);
        IntroTest.waitStage(7);
        Emulator.press(-6);
        IntroTest.waitMenuReady(1);
        // This is longer than the 10 s after which a normal title moves on by itself, yet
        // loopState stays 1.
        Thread.sleep(11000);
        assertEquals(1, canvas.loopState);
        Emulator.press(-4);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.flags == 0x2000;
            }
        }, 5000);
        // Right starts the quick race: loopState becomes 2, not the main menu's 3.
        assertEquals(2, canvas.loopState);
    }
}
