package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One game: the garage's car selection and parts shop, then the profile they saved. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GarageTest {
    private static GameCanvas c;

    private static void until(Emulator.Condition condition) throws Exception {
        Emulator.waitFor(condition, 5000);
    }

    private static int selected() {
        return c.activeMenu.children[c.activeMenu.scaleShift].kind;
    }

    /** Moves down the open menu to the entry with the given text and opens it. */
    private static void open(final int text, final Vehicle menu) throws Exception {
        for (int i = 0; selected() != text; i++) {
            assertTrue(i < 8);
            // The root menu is a carousel, moved with right.
            Emulator.press(c.activeMenu == c.rootMenu ? -4 : -2);
        }
        Emulator.press(-5);
        until(new Emulator.Condition() {
            public boolean holds() {
                return c.activeMenu == menu;
            }
        });
    }

    private static void expectDialog(final int state, final int text) throws Exception {
        Emulator.press(-5);
        until(new Emulator.Condition() {
            public boolean holds() {
                return c.actionState == state && c.dialogText == c.strings[text];
            }
        });
    }

    private static byte[] savedProfile() throws Exception {
        RecordStore store = RecordStore.openRecordStore("FFF_profile", false);
        assertEquals(1, store.getNumRecords());
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return record;
    }

    private static int intAt(byte[] record, int offset) {
        return record[offset] << 24 | (record[offset + 1] & 0xff) << 16 | (record[offset + 2] & 0xff) << 8
                | record[offset + 3] & 0xff;
    }

    private static void startInGarage() throws Exception {
        c = Emulator.start();
        // The intro's prompts take a key each; the title takes one after its 400 ms guard.
        while (!(c.flags == 0x1000 && c.loopState == 3 && c.elapsedTime >= 400)) {
            assertTrue(c.flags != 0x2000);
            if (c.flags == 0x4000 && (c.stage == 5 || c.stage == 7)) {
                Emulator.press(-6);
            } else if (c.flags == 0x4000 && c.stage >= 2 || c.loopState == 1 && c.elapsedTime >= 400) {
                Emulator.press(-5);
            }
            Thread.sleep(300);
        }
        assertEquals(271, savedProfile().length);
        // A profile with the career started in chapter 0, as a saved one would hold.
        c.player.reverseDirection = true;
        open(5, c.careerMenu);
        open(82, c.garageMenu);
    }

    @Test
    public void a_carSelection() throws Exception {
        startInGarage();
        open(230, c.carModelMenu);
        Emulator.press(-2);
        until(new Emulator.Condition() {
            public boolean holds() {
                return c.previewCarModel == 1 && c.previewCar.propModel == 1 && c.previewCarReady;
            }
        });
        // The car is shown close up in front of the camera.
        float[] view = new float[16];
        c.menuSceneTransform.get(view);
        assertEquals(-3.90625f, view[11], 0.0001f);
        // Car 1 is past chapter 0: confirm is refused.
        Emulator.press(-5);
        Thread.sleep(300);
        assertEquals(0, c.actionState);
        c.player.frameIndex = 1;
        expectDialog(4, 382);
        Emulator.press(-3);
        Emulator.press(-5);
        until(new Emulator.Condition() {
            public boolean holds() {
                return c.player.currentIndex == 1 && c.activeMenu == c.garageMenu;
            }
        });
        assertEquals(1, intAt(savedProfile(), 117));
        open(230, c.carModelMenu);
        expectDialog(5, 341);
        Emulator.press(-5);
        Emulator.press(-7);
    }

    @Test
    public void b_partsShop() throws Exception {
        until(new Emulator.Condition() {
            public boolean holds() {
                // Leaving the car list reloads the chosen car after 2 s.
                return c.activeMenu == c.garageMenu && c.previewCarReady;
            }
        });
        open(231, c.partsShopMenu);
        open(355, c.spoilerMenu);
        Emulator.press(-2);
        // The spoiler of level 1 is fitted to the preview.
        until(new Emulator.Condition() {
            public boolean holds() {
                return c.previewCar.lapSplits[1] == 1 && c.previewCar.wingMesh != null;
            }
        });
        expectDialog(5, 236);
        Emulator.press(-5);
        c.player.velX = 1000;
        c.player.velZ = 30;
        expectDialog(4, 338);
        Emulator.press(-3);
        Emulator.press(-5);
        until(new Emulator.Condition() {
            public boolean holds() {
                return c.player.carCustomization[1][1] == 1;
            }
        });
        // Car 1's spoiler costs 400 and lowers the heat by 20.
        assertEquals(600, c.player.velX);
        assertEquals(10, c.player.velZ);
        byte[] record = savedProfile();
        assertEquals(600, intAt(record, 13));
        assertEquals(1, intAt(record, 53 + 16 + 4));
        assertEquals(10, intAt(record, 267));
        // The list opens on the fitted level.
        open(355, c.spoilerMenu);
        expectDialog(5, 340);
        Emulator.press(-5);
    }

    @Test
    public void c_profileReloads() throws Exception {
        // A restart makes a fresh profile and loads it at intro stage 1.
        Vehicle restarted = new Vehicle(false);
        restarted.loadProfile();
        Vehicle p = c.player;
        assertEquals(p.velX, restarted.velX);
        assertEquals(p.frameIndex, restarted.frameIndex);
        assertEquals(p.currentIndex, restarted.currentIndex);
        assertEquals(p.velZ, restarted.velZ);
        assertTrue(restarted.reverseDirection);
        for (int car = 0; car < 4; car++) {
            assertArrayEquals(p.carCustomization[car], restarted.carCustomization[car]);
            assertArrayEquals(p.bestLapTimes[car], restarted.bestLapTimes[car]);
        }
        assertArrayEquals(p.storyProgress, restarted.storyProgress);
        assertArrayEquals(p.bestTimes, restarted.bestTimes);
    }

    @Test
    public void d_badRecordGivesDefaults() throws Exception {
        RecordStore.deleteRecordStore("FFF_profile");
        RecordStore store = RecordStore.openRecordStore("FFF_profile", true);
        store.addRecord(new byte[] { 36, 0, 0 }, 0, 3);
        store.closeRecordStore();
        Vehicle restarted = new Vehicle(false);
        restarted.velX = 500;
        restarted.loadProfile();
        assertEquals(0, restarted.velX);
        assertFalse(restarted.reverseDirection);
        assertEquals(2134711, restarted.carCustomization[0][0]);
    }
}
