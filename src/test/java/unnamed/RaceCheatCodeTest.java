package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Cheat codes typed on the keypad during a quick race: '#' and the two digits of the code. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RaceCheatCodeTest {
    private static GameCanvas game;

    @BeforeClass
    public static void startQuickRace() throws Exception {
        game = Emulator.startQuickRace();
    }

    private static void type(String keys) throws InterruptedException {
        for (int i = 0; i < keys.length(); i++) {
            Emulator.press(keys.charAt(i));
        }
    }

    @Test
    public void a_autopilotDrivesThePlayersCarRoundTheCorners() throws Exception {
        final Vehicle car = game.actors[0];
        type("#10");
        assertFalse(car.enabled);
        assertEquals(2, game.cheatFlags & 2);
        // Left alone, the player's car runs into the wall at waypoint 9; the autopilot takes
        // the bends beyond it.
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return car.currentWaypoint >= 13;
            }
        }, 20000);
        type("#10");
        assertTrue(car.enabled);
    }

    @Test
    public void b_finishCodeEndsTheRaceAtItsPlace() throws Exception {
        // In the pause menu the code matches but does nothing.
        Emulator.press(-8);
        Emulator.waitFor(new Emulator.Condition() {
            public boolean holds() {
                return game.inGameState == 3;
            }
        }, 3000);
        type("#15");
        assertEquals(3, game.inGameState);
        Emulator.pressUntil(-5, new Emulator.Condition() {
            public boolean holds() {
                return game.inGameState == 1;
            }
        });
        // Fourth of three cars: a place no lap count gives, shown as the rank on the results.
        type("#15");
        assertEquals(4, game.inGameState);
        assertEquals(4, game.playerPosition);
        assertEquals(3, game.actors[0].lapsCompleted);
    }

    @Test
    public void c_wreckCodeEndsTheNextRaceBusted() throws Exception {
        Emulator.pressUntil(-6, new Emulator.Condition() {
            public boolean holds() {
                return game.flags == 0x1001;
            }
        });
        Emulator.quickRace(game);
        type("#04");
        assertEquals(5, game.inGameState);
        assertTrue(game.actors[0].timer >= 89600);
    }
}
