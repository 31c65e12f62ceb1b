import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A level: its start message, walking to the edge walls, and a shot that pops and splits a bubble. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelTest {

    /** Holds the key until the player stands still at x (pixels), and checks that a few more steps keep him there. */
    private static void walkTo(final int key, final int x) {
        Phone.press(key);
        Phone.await("the player at " + x, () -> Phone.intField("playerPos") >> 5 == x);
        Phone.sleep(200);
        assertEquals(x, Phone.value("playerPos") >> 5);
        Phone.release(key);
    }

    @Test
    public void a_theStartMessageWaitsForConfirm() {
        Phone.mainMenu();
        Phone.choose(1);
        Phone.awaitState(Phone.LEVEL_START);
        Phone.key(Phone.LEFT);
        assertEquals(Phone.LEVEL_START, (int) Phone.on(Phone::state));
        Phone.key(Phone.FIRE);
        assertEquals(Phone.IN_LEVEL, (int) Phone.on(Phone::state));
    }

    @Test
    public void b_thePlayerWalksAndStopsAtTheEdgeWalls() {
        // Level 0 is 128 pixels wide, with 8-pixel walls at both edges.
        walkTo(Phone.LEFT, 8);
        Phone.restart();
        walkTo(Phone.RIGHT, 120 - Phone.value("playerWidth"));
    }

    @Test
    public void c_aShotPopsTheBubbleWhichSplitsInTwo() {
        Phone.restart();
        assertEquals(0, Phone.value("score"));
        Phone.fire();
        Phone.await("the pop", () -> Phone.bubbles() == 2);
        Phone.on(() -> {
            assertEquals("a bubble of type 2 is worth (4 - 2) * 10", 20, Phone.intField("score"));
            final int[] x = Phone.ints("enemyX");
            final int[] type = Phone.ints("enemyType");
            for (int i = 0; i < x.length; i++) {
                if (x[i] != -1979) {
                    assertEquals(1, type[i]);
                }
            }
            return null;
        });
    }
}
