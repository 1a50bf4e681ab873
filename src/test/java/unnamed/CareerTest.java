package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import server.ScoreServer;

/**
 * One career from the main menu: the prologue with its tips, the chapter map and story arc 1.
 * Races end by the cheat #03 (finish first) once they run.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CareerTest {
    static GameCanvas c;

    @BeforeClass
    public static void start() throws Exception {
        c = Emulator.start();
        OptionsTest.toMainMenu(c);
    }

    @Test
    public void a_prologueShowsTipsAndStartsTheCareer() throws Exception {
        choose(5);
        waitFor("race", new Emulator.Condition() {
            public boolean holds() {
                return c.flags == 0x2000 && c.inGameState == 2 && c.loadingStep == 15;
            }
        });
        assertTrue(c.currentEvent.visible);
        // The left soft key skips the fly-by; in the race it would pause, so the tip is waited for.
        pressUntil(-6, "fly-by", new Emulator.Condition() {
            public boolean holds() {
                return c.inGameState != 2;
            }
        });
        waitFor("tip", new Emulator.Condition() {
            public boolean holds() {
                return c.inGameState == 9;
            }
        });
        // The first checkpoint's tip, strings[103].
        assertEquals(1, c.pendingTip);
        winRace();
        pressUntil(-5, "menu", new Emulator.Condition() {
            public boolean holds() {
                return c.flags == 0x1001;
            }
        });
        assertTrue(c.player.reverseDirection);
    }

    @Test
    public void b_chapterMapShowsMoneyAgainstTheFinalFee() throws Exception {
        // Back from the prologue, the chapter map is open.
        OptionsTest.pressUntil(0, c, "loopState", 3);
        CareerTest.waitFor("map", new Emulator.Condition() {
            public boolean holds() {
                return c.activeMenu != null && c.activeMenu.finishTime == 4;
            }
        });
        // The map's money line, "$money/$fee", is drawn through the text buffer on every frame.
        long end = System.currentTimeMillis() + 5000;
        while (!"$0/$500".equals(c.text)) {
            assertTrue(c.text, System.currentTimeMillis() < end);
            Thread.yield();
        }
        OptionsTest.pressUntil(-4, c, "stageIndex", 1);
        OptionsTest.pressUntil(-3, c, "stageIndex", 0);
    }

    @Test
    public void c_storyArc1RunsEachMissionAndSaves() throws Exception {
        choose(-873);
        // Finish first, checkpoints, wreck the target: story text, race, results, next mission.
        for (int mission = 0; mission < 3; mission++) {
            waitFor("story text", new Emulator.Condition() {
                public boolean holds() {
                    return c.inGameState == 8 && c.storyMode == 5 || c.inGameState == 2 && c.loadingStep == 15;
                }
            });
            assertEquals(mission, c.currentEvent.handling);
            winRace();
            if (mission == 0) {
                // The second rival's car is type 1 (3073), so it drives on that type's level,
                // acceleration 75 doubled, and not on the player's type 0 (65 doubled).
                assertEquals(150, c.actors[2].acceleration);
            }
            final int next = mission + 1;
            pressUntil(-5, "next", new Emulator.Condition() {
                public boolean holds() {
                    return c.player.storyProgress[0] == next && c.inGameState != 4;
                }
            });
        }
        waitFor("map", new Emulator.Condition() {
            public boolean holds() {
                return c.flags == 0x1001 && c.activeMenu.finishTime == 4;
            }
        });
        assertEquals(200, c.player.velX);
        assertEquals(200, savedInt(13));
        assertEquals(3, savedInt(21));
    }

    @Test
    public void d_championshipWinPaysScoresAndSendsTheScore() throws Exception {
        int money = c.player.velX;
        choose(79);
        winRace();
        pressUntil(-5, "score dialog", new Emulator.Condition() {
            public boolean holds() {
                return c.loopState == 3 && c.actionState == 4;
            }
        });
        assertEquals(c.strings[301], c.dialogText);
        assertEquals(1, c.player.counters[0]);
        assertEquals(money + c.eventInfo.brakeTime, savedInt(13));
        int score = c.player.elapsedTime;
        assertTrue(score > 0);
        // ff43d.jad's entry point, on this machine.
        HttpServer server = ScoreServer.start(8043);
        try {
            OnlineScoresTest.entry = "http://127.0.0.1:8043/unity";
            OnlineScoresTest.post("player1", "REGISTERUSER", "ACE");
            Emulator.press(-3);
            Emulator.press(-5);
            waitFor("reply", new Emulator.Condition() {
                public boolean holds() {
                    return c.activeMenu.finishTime == 25 && c.responseReceived;
                }
            });
            assertEquals(c.mapText("Score " + score + " received. Your rank: 1."), c.scoreReplyText);
        } finally {
            server.stop(0);
        }
        // With all four races won, the entry opens the list of the four instead.
        c.player.counters[0] = 4;
        pressUntil(-7, "map", new Emulator.Condition() {
            public boolean holds() {
                return c.activeMenu.finishTime == 4;
            }
        });
        choose(79);
        waitFor("race list", new Emulator.Condition() {
            public boolean holds() {
                return c.activeMenu.finishTime == 13 && c.activeMenu.stage == 4;
            }
        });
    }

    /** Runs the loaded event: its story text, its tips, then the race, ended as a win. */
    static void winRace() throws Exception {
        waitFor("loaded", new Emulator.Condition() {
            public boolean holds() {
                return c.flags == 0x2000 && c.inGameState != 2 || c.loadingStep == 15;
            }
        });
        long end = System.currentTimeMillis() + 30000;
        long typed = 0;
        while (c.inGameState != 4) {
            assertTrue("state " + c.inGameState, System.currentTimeMillis() < end);
            if (c.inGameState == 1) {
                if (System.currentTimeMillis() - typed > 2000) {
                    cheat(0, 3);
                    typed = System.currentTimeMillis();
                }
            } else if (typed == 0 || c.inGameState == 9) {
                // Once the code is typed only a tip takes a key: one could confirm the results unseen.
                guardedPress(c.inGameState == 2 ? -6 : -5);
            }
            Thread.sleep(300);
        }
        assertTrue(c.currentEvent.finished);
    }

    /** Backs out of the menus to the main menu, once the front end is up again. */
    static void toRootMenu() throws Exception {
        pressUntil(0, "menus", new Emulator.Condition() {
            public boolean holds() {
                return c.loopState == 3 && c.activeMenu != null;
            }
        });
        pressUntil(-7, "main menu", new Emulator.Condition() {
            public boolean holds() {
                return c.activeMenu == c.rootMenu;
            }
        });
    }

    /**
     * Confirms the entry textId of the current menu; on the main menu only once the garage has
     * followed the selection (it swaps its view 2 s after a move).
     */
    static void choose(int textId) throws Exception {
        pressUntil(0, "menus", new Emulator.Condition() {
            public boolean holds() {
                return c.loopState == 3 && c.activeMenu != null && c.actionState == 0;
            }
        });
        final Vehicle menu = c.activeMenu;
        for (int i = 0; i < menu.stage && menu.children[menu.scaleShift].kind != textId; i++) {
            final int from = menu.scaleShift;
            if (menu == c.rootMenu) {
                OptionsTest.pressUntil(-4, menu, "scaleShift", (from + 1) % menu.stage);
                continue;
            }
            pressUntil(-2, "entry", new Emulator.Condition() {
                public boolean holds() {
                    return menu.scaleShift != from;
                }
            });
        }
        assertEquals(textId, menu.children[menu.scaleShift].kind);
        if (menu == c.rootMenu) {
            Thread.sleep(2500);
        }
        Emulator.press(-5);
    }

    static void cheat(int first, int second) throws Exception {
        Emulator.press(35);
        Emulator.press(48 + first);
        Emulator.press(48 + second);
    }

    static void waitFor(String what, Emulator.Condition condition) throws Exception {
        try {
            Emulator.waitFor(condition, 30000);
        } catch (AssertionError e) {
            throw new AssertionError(what + ": flags " + c.flags + " state " + c.inGameState);
        }
    }

    static void pressUntil(int key, String what, Emulator.Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.holds()) {
            assertTrue(what + ": flags " + c.flags + " state " + c.inGameState, System.currentTimeMillis() < end);
            if (key != 0) {
                guardedPress(key);
            }
            Thread.sleep(300);
        }
    }

    /** Presses the key once the menus take it: they drop a key within 400 ms of game time of the last one. */
    static void guardedPress(int key) throws Exception {
        for (int i = 0; i < 250 && c.elapsedTime < 450; i++) {
            Thread.sleep(20);
        }
        Emulator.press(key);
    }

    /** An int of the saved profile record. */
    static int savedInt(int offset) throws Exception {
        RecordStore store = RecordStore.openRecordStore("FFF_profile", false);
        byte[] record = store.getRecord(1);
        store.closeRecordStore();
        return (record[offset] & 0xff) << 24 | (record[offset + 1] & 0xff) << 16 | (record[offset + 2] & 0xff) << 8 | record[offset + 3] & 0xff;
    }
}
