package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static unnamed.OnlineScoresTest.key;
import static unnamed.OnlineScoresTest.until;

import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import server.ScoreServer;

/**
 * Platform SPR against the stand-in server: registration with name and PIN in the name dialog
 * (intro stage 7), then the server message from the online menu. One game, continued.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineRegistrationTest {
    static GameCanvas canvas;
    static HttpServer server;

    @BeforeClass
    public static void start() throws Exception {
        server = ScoreServer.start(0);
        OnlineScoresTest.entry = "http://127.0.0.1:" + server.getAddress().getPort() + "/unity";
        canvas = OnlineScoresTest.startOnline("SPR", "");
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    @Test
    public void a_anEmptyNameIsRefused() throws Exception {
        // The server knows no name for this user: the dialog offers registration.
        until("inputMode", new Integer(7));
        key(-6);
        until("inputMode", new Integer(1));
        key(-6);
        until("inputMode", new Integer(3));
        assertEquals("Please enter a name.", canvas.message);
        key(-7);
        until("inputMode", new Integer(1));
    }

    @Test
    public void b_nameAndPinRegister() throws Exception {
        // Multi-tap: 2 2 gives B, 3 3 gives E; down moves to the PIN field, which takes digits.
        int[] keys = { 50, 50, 51, 51, -2, 49, 50, 51 };
        for (int i = 0; i < keys.length; i++) {
            key(keys[i]);
        }
        assertEquals("BE         ", new String(canvas.nameBuffer));
        assertEquals("123       ", new String(canvas.pinBuffer));
        key(-6);
        until("inputMode", new Integer(2));
        assertEquals("Registered as BE.", canvas.message);
        assertEquals("123       ", canvas.playerPin);
        StringBuffer name = new StringBuffer();
        assertEquals(1, Vehicle.lookupUserProp("USERNAME", name));
        assertEquals("BE", name.toString());
        // The profile keeps the name.
        assertEquals(canvas.mapText("BE"), new String(canvas.player.charData, 0, 2));
    }

    @Test
    public void c_serverMessageIsShown() throws Exception {
        key(-6);
        until("loopState", new Integer(1));
        key(-5);
        until("loopState", new Integer(3));
        OnlineScoresTest.choose(284);
        OnlineScoresTest.choose(288);
        until("activeMenu.finishTime", new Integer(24));
        until("responseReceived", Boolean.TRUE);
        assertTrue(canvas.serverMessageText, canvas.serverMessageText.startsWith(canvas.mapText("1 players registered.")));
    }
}
