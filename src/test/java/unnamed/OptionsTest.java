/*
 * Drives one game, started once and walked to the main menu, through its Options menu and checks
 * what each setting changes in memory and in the record stores. Each test first calls openOptions,
 * which backs out to the root menu and enters Options, so no test relies on where another left the
 * menus. Key presses go through pressUntil and choose, which poll a public field by reflection and
 * press again when the game drops a key, so a slow emulator does not fail a test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** The Options menu of one started game: volume, language and reset progress. */
public class OptionsTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = Emulator.start();
        toMainMenu(c);
    }

    /** Plays through the intro and the title, answering each screen with the left soft key. */
    static void toMainMenu(final GameCanvas c) throws Exception {
        // The loop fails after 60 s, and its message gives the fields needed to see which screen
        // it stopped on.
        long end = System.currentTimeMillis() + 60000;
        while (c.flags != 0x1000 || c.loopState != 3) {
            assertTrue("stuck at flags " + c.flags + " stage " + c.stage + " loop " + c.loopState + " timer " + c.introTimer, System.currentTimeMillis() < end);
            // On the 0x4000 screens from stage 2 on, the left soft key is pressed only after one
            // second of introTimer.
            if (c.flags == 0x4000 && c.stage >= 2 && c.introTimer >= 1000) {
                Emulator.press(-6);
            } else if (c.flags == 0x1000 && c.loopState == 1) {
                // The title takes a key only after a quiet spell.
                Thread.sleep(600);
                Emulator.press(-5);
            }
            Thread.sleep(50);
        }
    }

    /** Presses key (0: none) until field of o reads value, allowing for keys the game drops while busy. */
    static void pressUntil(int key, final Object o, final String field, final int value) throws Exception {
        // Up to three presses, each followed by up to one second of polling; with key 0 the loop
        // only waits for the field to change.
        for (int i = 0; i < 3 && read(o, field) != value; i++) {
            if (key != 0) {
                Emulator.press(key);
            }
            long end = System.currentTimeMillis() + 1000;
            while (read(o, field) != value && System.currentTimeMillis() < end) {
                Thread.sleep(20);
            }
        }
        // The field name is the assertion message, so a failure names the value that never
        // arrived.
        assertEquals(field, value, read(o, field));
    }

    static int read(Object o, String field) throws Exception {
        Object v = o.getClass().getField(field).get(o);
        // Booleans read as 1 or 0, so a flag can be awaited like a number, as with dialogChoice.
        return v instanceof Boolean ? (((Boolean) v).booleanValue() ? 1 : 0) : ((Number) v).intValue();
    }

    /** Moves to the entry with text id textId in the current menu and confirms it. */
    static void choose(GameCanvas c, int textId) throws Exception {
        Vehicle menu = c.activeMenu;
        // Bounded by menu.stage, the entry count, so a missing id fails the assertion after one
        // full cycle. Each press must move scaleShift by one, wrapping: with 5 entries, 4 goes to
        // 0. The root menu moves with -4, the others with -2.
        for (int i = 0; i < menu.stage && menu.children[menu.scaleShift].kind != textId; i++) {
            pressUntil(menu == c.rootMenu ? -4 : -2, menu, "scaleShift", (menu.scaleShift + 1) % menu.stage);
        }
        assertEquals(textId, menu.children[menu.scaleShift].kind);
        Emulator.press(-5);
    }

    static void openOptions() throws Exception {
        while (c.activeMenu != c.rootMenu) {
            Vehicle menu = c.activeMenu;
            Emulator.press(-7);
            // Polls up to 50 times 20 ms, so the next press comes after about a second even if the
            // menu did not change.
            for (int i = 0; i < 50 && c.activeMenu == menu; i++) {
                Thread.sleep(20);
            }
        }
        // Entry 7 of the root menu leads to the Options menu.
        choose(c, 7);
        assertTrue(c.activeMenu == c.optionsMenu);
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        // Each store read here must hold exactly one record.
        assertEquals(1, rs.getNumRecords());
        byte[] b = rs.getRecord(1);
        rs.closeRecordStore();
        return b;
    }

    static int storedInt(String store, int offset) throws Exception {
        byte[] b = record(store);
        // Big-endian: bytes 0, 0, 0, 2 give 2. Only the first byte keeps its sign.
        return b[offset] << 24 | (b[offset + 1] & 0xff) << 16 | (b[offset + 2] & 0xff) << 8 | b[offset + 3] & 0xff;
    }

    static String line(String file, int id) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(OptionsTest.class.getResourceAsStream(file), "UTF-8"));
        // Skips id lines, so id 4 returns the fifth line of the file.
        for (int i = 0; i < id; i++) {
            in.readLine();
        }
        return in.readLine();
    }

    /**
     * Music 642 is held only while the volume is above 0, and then it plays. (MicroEmulator's MIDI
     * VolumeControl ignores setLevel, so the 0/13/25 % levels cannot be read back.)
     */
    static void assertMusic(boolean on) {
        for (int i = 0; i < 3; i++) {
            Vehicle slot = c.soundManager.soundSlots[i];
            // If no slot holds 642, nothing is asserted.
            if (slot != null && slot.brakeTime == 642) {
                assertTrue(on);
                assertEquals(Player.STARTED, slot.mediaPlayer.getState());
            }
        }
    }

    @Test
    public void volumeStaysInZeroToTwoAndIsSaved() throws Exception {
        openOptions();
        assertEquals(328, c.activeMenu.children[c.activeMenu.scaleShift].kind);
        pressUntil(-3, c, "soundVolume", 0);
        // One press more at 0 must leave the volume at 0, so the lower limit holds.
        Emulator.press(-3);
        assertEquals(0, c.soundVolume);
        assertFalse(c.soundOn);
        assertEquals(0, storedInt("config", 8));
        assertMusic(false);
        pressUntil(-4, c, "soundVolume", 1);
        assertTrue(c.soundOn);
        pressUntil(-4, c, "soundVolume", 2);
        // Likewise at 2 the volume stays at the upper limit.
        Emulator.press(-4);
        assertEquals(2, c.soundVolume);
        assertEquals(2, storedInt("config", 8));
        assertMusic(true);
    }

    @Test
    public void languageSwitchesOnlyOnYesAndIsSaved() throws Exception {
        openOptions();
        choose(c, 14);
        choose(c, 18);
        // Opening the dialog is awaited with no key pressed; -5 then closes it on its first choice
        // and the language stays 0.
        pressUntil(0, c, "actionState", 4);
        pressUntil(-5, c, "actionState", 0);
        assertEquals(0, c.language);
        choose(c, 18);
        // -3 moves the dialog's choice to 1 before -5 confirms it, which switches the language to
        // 1.
        pressUntil(-3, c, "dialogChoice", 1);
        pressUntil(-5, c, "language", 1);
        assertEquals(line("/text_fre.txt", 4), c.strings[4]);
        assertEquals(1, record("currentLanguage2")[0]);
        assertTrue(c.activeMenu == c.optionsMenu);
    }

    @Test
    public void resetProgressOnlyOnYesRewritesTheProfile() throws Exception {
        openOptions();
        c.player.velX = 5000;
        c.player.storyProgress[0] = 2;
        c.player.enabled = true;
        choose(c, 385);
        pressUntil(0, c, "actionState", 4);
        // Confirming the first choice leaves the changed profile as it is.
        pressUntil(-5, c, "actionState", 0);
        assertEquals(5000, c.player.velX);
        choose(c, 385);
        pressUntil(-3, c, "dialogChoice", 1);
        pressUntil(-5, c.player, "velX", 0);
        assertEquals(0, c.player.storyProgress[0]);
        assertFalse(c.player.enabled);
        // The saved profile is 271 bytes, and its int at offset 13 reads 0 after the reset.
        assertEquals(271, record("FFF_profile").length);
        assertEquals(0, storedInt("FFF_profile", 13));
    }
}
