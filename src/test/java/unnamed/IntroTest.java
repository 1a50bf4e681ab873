package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.iplay.ff43d.FF43D;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** A first start played through: intro stages, language, notice, sound prompt, title. */
public class IntroTest {
    static GameCanvas canvas;

    static void waitStage(final int stage) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.stage == stage && canvas.introTimer >= 0;
            }
        }, 30000);
        // The intro ignores keys for the first 400 ms (1000 ms on logo stages) of a screen.
        Thread.sleep(stage == 2 || stage >= 8 ? 1100 : 500);
    }

    static void waitMenuReady(final int loopState) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.loopState == loopState && canvas.elapsedTime > 500;
            }
        }, 15000);
    }

    /** The MIDlet's language code, as last given to setLanguage. */
    static String midletLanguage() throws Exception {
        Field f = FF43D.class.getDeclaredField("language");
        f.setAccessible(true);
        return (String) f.get(FF43D.instance);
    }

    /** Whether the sound player of the given id is loaded and started. */
    static boolean playing(int soundId) {
        for (Vehicle slot : canvas.soundManager.soundSlots) {
            if (slot != null && slot.brakeTime == soundId && slot.mediaPlayer.getState() == Player.STARTED) {
                return true;
            }
        }
        return false;
    }

    static void waitPlaying(final int soundId) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return playing(soundId);
            }
        }, 3000);
    }

    static byte[] record(String store) throws Exception {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return data;
    }

    @Test
    public void firstStartRunsTheIntroInOrderUpToTheTitle() throws Exception {
        canvas = Emulator.start();
        final List<Integer> stages = new ArrayList<Integer>();
        Thread watch = new Thread() {
            public void run() {
                while (canvas.stage < 10) {
                    if (stages.isEmpty() || stages.get(stages.size() - 1) != canvas.stage) {
                        stages.add(canvas.stage);
                    }
                    Thread.yield();
                }
                stages.add(canvas.stage);
            }
        };
        watch.setDaemon(true);
        watch.start();

        // Stage 3: the language list; down, down, up picks the second name.
        waitStage(3);
        // Stage 1 loaded the profile, writing a fresh one on a first start.
        assertTrue(record("FFF_profile").length > 0);
        Emulator.press(-2);
        Emulator.press(-2);
        Emulator.press(-1);
        assertEquals(1, canvas.langIndex);
        Emulator.press(-5);
        assertEquals("fr", midletLanguage());
        assertEquals(1, record("currentLanguage2")[0]);

        // Stage 4: the one-time notice of a first start; confirm clears it in "config".
        waitStage(4);
        assertTrue(canvas.noticePending);
        Emulator.press(-6);
        assertFalse(canvas.noticePending);
        assertEquals(0, record("config")[19]);

        // Stage 5: "enable sound?"; yes gives volume 1.
        waitStage(5);
        Emulator.press(-6);
        assertEquals(1, canvas.soundVolume);

        // Stage 7 (online name, no server here) fails; confirm skips it. Stage 8 is skipped by a key.
        waitStage(7);
        Emulator.press(-6);
        waitStage(8);
        Emulator.press(-5);
        waitMenuReady(1);
        assertEquals(0x1000, canvas.flags);
        waitPlaying(642);
        watch.join(1000);
        String order = stages.toString();
        // Stages 1 and 6 last less than a frame.
        assertTrue(order, order.matches("\\[0, (1, )?2, 3, 4, 5, (6, )?7, 8, 9, 10\\]"));

        // The title leads on to the menus by itself after 10 s.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.loopState == 3;
            }
        }, 12000);
        assertTrue(canvas.elapsedTime < 3000);
    }
}
