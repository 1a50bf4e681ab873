/*
 * Starts the emulated game, waits up to 20 s for the canvas to initialize and reach stage 2, then
 * checks its flags, the resource table size against data.bin, and that startup wrote the settings
 * store.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

public class BootTest {
    @Test
    public void midletReadsDataAndReachesTheIntro() throws Exception {
        final GameCanvas canvas = Emulator.start();
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.initialized && canvas.stage >= 2;
            }
        }, 20000);
        assertEquals(0x4000, canvas.flags);
        DataInputStream data = new DataInputStream(getClass().getResourceAsStream("/data.bin"));
        // The header int shifted right two bits gives the table length, so 64 would mean 16
        // entries.
        assertEquals(data.readInt() >> 2, canvas.resourceTable.length);
        data.close();
        // The first start creates the settings store.
        RecordStore config = RecordStore.openRecordStore("config", false);
        assertTrue(config.getNumRecords() > 0);
        config.closeRecordStore();
    }
}
