package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** A start on platform SPR with a language saved by an earlier start. */
public class LanguageStartTest {
    @Test
    public void savedLanguageIsUsedAndSprHidesTheLanguageEntry() throws Exception {
        final GameCanvas c = Emulator.start("UNITYPLATFORM: SPR");
        // Written as the Options language change saves it, before the intro reads it.
        RecordStore rs = RecordStore.openRecordStore("currentLanguage2", true);
        rs.addRecord(new byte[] { 3 }, 0, 1);
        rs.closeRecordStore();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return c.stage > 3;
            }
        }, 30000);
        assertEquals(3, c.language);
        assertEquals(OptionsTest.line("/text_ger.txt", 4), c.strings[4]);

        assertEquals(2, GameCanvas.platformId);
        OptionsTest.toMainMenu(c);
        OptionsTest.choose(c, 7);
        assertTrue(c.activeMenu == c.optionsMenu);
        assertEquals(2, c.activeMenu.stage);
        for (int i = 0; i < c.activeMenu.stage; i++) {
            assertTrue(c.activeMenu.children[i].kind != 14);
        }
    }
}
