package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;
import server.ScoreServer;

/**
 * Platform IPC against the stand-in server: the stored name offered back, the score sent behind
 * the dialog after a championship win, the online table, the rating and "More games". One game,
 * continued from test to test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class OnlineScoresTest {
    static GameCanvas canvas;
    static HttpServer server;
    static String entry;
    static String platformUrl;

    @BeforeClass
    public static void start() throws Exception {
        entry = "http://127.0.0.1:" + (server = ScoreServer.start(0)).getAddress().getPort() + "/unity";
        // Other players, and this one (player1) already registered as ACE.
        post("player1", "REGISTERUSER", "ACE");
        for (int i = 2; i <= 7; i++) {
            post("player" + i, "REGISTERUSER", "P" + i);
            post("player" + i, "addHighScore", new Integer(i * 100), "", "");
        }
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable e) {
                platformUrl = text;
            }
        });
        canvas = startOnline("IPC", "UNITYGAMECATALOGURL: http://127.0.0.1/more");
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    /** Starts the game against the stand-in: the later JAD line wins over ff43d.jad's. */
    static GameCanvas startOnline(String platform, String extra) throws Exception {
        GameCanvas c = Emulator.start("UNITYENTRYPOINT: " + entry, "UNITYPLATFORM: " + platform, extra);
        canvas = c;
        until("stage", new Integer(2));
        // Logo, language, notice and sound screens up to the name dialog.
        while (canvas.stage != 7) {
            final int stage = canvas.stage;
            Emulator.pressUntil(stage < 3 ? -5 : -6, new Emulator.Condition() {
                public boolean holds() {
                    return canvas.stage != stage;
                }
            });
        }
        return c;
    }

    /** Writes one request as the client does (Vehicle.openRequest) and expects status 200. */
    static void post(String user, String command, Object... args) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL(entry).openConnection();
        http.setDoOutput(true);
        DataOutputStream out = new DataOutputStream(http.getOutputStream());
        out.writeInt(90001);
        out.writeUTF(user);
        out.writeInt(1);
        out.writeInt(43);
        out.writeUTF("");
        out.writeInt(0);
        out.writeInt(1);
        out.writeUTF(command);
        for (Object arg : args) {
            if (arg instanceof Integer) {
                out.writeInt(((Integer) arg).intValue());
            } else {
                out.writeUTF((String) arg);
            }
        }
        out.close();
        assertEquals(200, http.getResponseCode());
        http.disconnect();
    }

    /** A public field of the canvas, or of an object one field away ("activeMenu.finishTime"). */
    static Object get(String path) throws Exception {
        Object o = canvas;
        for (String name : path.split("\\.")) {
            o = o.getClass().getField(name).get(o);
        }
        return o;
    }

    static void until(final String path, final Object value) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() throws Exception {
                return String.valueOf(value).equals(String.valueOf(get(path)));
            }
        }, 30000);
    }

    /** Presses a key once the screen takes keys: one in its first 0.4 s only restarts that wait. */
    static void key(int code) throws Exception {
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return canvas.elapsedTime >= 400;
            }
        }, 5000);
        Emulator.press(code);
    }

    /** Moves through the current menu to the entry with this text id and confirms it. */
    static void choose(int textId) throws Exception {
        for (int i = 0; canvas.activeMenu.children[canvas.activeMenu.scaleShift].kind != textId; i++) {
            assertTrue("no entry " + textId, i < 12);
            key(canvas.activeMenu == canvas.rootMenu ? -4 : -2);
        }
        key(-5);
    }

    /** From the name dialog's last screen through the intro and title to the main menu. */
    static void toMainMenu() throws Exception {
        key(-6);
        until("loopState", new Integer(1));
        key(-5);
        until("loopState", new Integer(3));
    }

    @Test
    public void a_storedNameIsOfferedBack() throws Exception {
        until("inputMode", new Integer(6));
        assertEquals("ACE", canvas.playerName);
        key(-6);
        until("stage", new Integer(8));
        until("loopState", new Integer(1));
    }

    @Test
    public void b_scoreIsSentBehindTheDialogAfterAWin() throws Exception {
        // What a championship win leaves on platform 1 (GameCanvas finish branch): the total in
        // the profile and the deferred submit flag, read when the menu opens.
        canvas.player.elapsedTime = 450;
        canvas.pendingScoreSubmit = true;
        key(-5);
        until("loopState", new Integer(3));
        until("actionState", new Integer(4));
        assertEquals(canvas.strings[301], canvas.dialogText);
        key(-3);
        key(-5);
        until("activeMenu.finishTime", new Integer(25));
        until("responseReceived", Boolean.TRUE);
        assertEquals(canvas.mapText("Score 450 received. Your rank: 4."), canvas.scoreReplyText);
        key(-7);
        key(-7);
        until("activeMenu.finishTime", new Integer(1));
    }

    @Test
    public void c_highScoresComeFromTheServer() throws Exception {
        choose(251);
        choose(286);
        until("activeMenu.finishTime", new Integer(20));
        until("responseReceived", Boolean.TRUE);
        assertEquals(5, canvas.highScoreCount);
        assertEquals(4, canvas.playerHighScoreRank);
        assertEquals(canvas.mapText("P7"), canvas.highScoreNames[0]);
        assertEquals(700L, canvas.highScoreValues[0]);
        assertEquals(canvas.mapText("ACE"), canvas.highScoreNames[3]);
        assertEquals(4, canvas.highScoreRanks[3]);
        assertEquals(400L, canvas.highScoreValues[4]);
        assertNull(canvas.highScoreNames[5]);
        key(-7);
        until("activeMenu.finishTime", new Integer(0));
    }

    @Test
    public void d_ratingIsEchoedByTheServer() throws Exception {
        choose(252);
        choose(255);
        until("activeMenu.finishTime", new Integer(22));
        until("responseReceived", Boolean.TRUE);
        assertEquals(canvas.strings[255], canvas.submittedRatingText);
        // OK (left soft key) goes back two levels, to the online menu.
        key(-6);
        until("activeMenu.finishTime", new Integer(0));
        key(-7);
        until("activeMenu.finishTime", new Integer(1));
    }

    @Test
    public void e_moreGamesCallsPlatformRequest() throws Exception {
        choose(9);
        until("actionState", new Integer(4));
        key(-3);
        key(-5);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return platformUrl != null;
            }
        }, 5000);
        assertTrue(platformUrl, platformUrl.endsWith("http://127.0.0.1/more"));
    }

    @Test
    public void f_withoutTheServerTheTableFails() throws Exception {
        server.stop(0);
        choose(251);
        choose(286);
        until("onlineRequestFailed", Boolean.TRUE);
        assertEquals(Boolean.FALSE, get("responseReceived"));
    }
}
