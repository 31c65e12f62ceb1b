import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The wall in the middle of level 4 (index 3): closed while bubbles on its left remain, open once they are gone. */
public class WallTest {

    @Test
    public void aClosedWallStopsThePlayerAndOpensOnceItsSideIsClear() {
        Phone.mainMenu();
        Phone.play();
        Phone.playLevel(3);
        // Slot 0 is the wall at x 96; it opens when no bubble left of it has it as its nearest closed wall.
        assertEquals(96, (int) Phone.on(() -> Phone.ints("wallX")[0]));
        final int width = Phone.value("playerWidth");
        Phone.press(Phone.RIGHT);
        Phone.await("the player at the wall", () -> Phone.intField("playerPos") >> 5 == 96 - width);
        Phone.sleep(100);
        assertEquals("the closed wall stops him", 96 - width, Phone.value("playerPos") >> 5);
        Phone.release(Phone.RIGHT);
        assertEquals(0, (int) Phone.on(() -> Phone.ints("wallState")[0]));

        // A player would need seven shots and some luck to clear the left side: the test leaves the
        // left bubble as one of the smallest, right in the way of the shot, so one pop clears it.
        Phone.fire();
        Phone.await("the shot above the player's head", () -> {
            if (Phone.intField("shotHeight") >> 8 < 40) {
                return false;
            }
            final int[] x = Phone.ints("enemyX");
            for (int i = 0; i < x.length; i++) {
                if (x[i] != -1979 && x[i] >> 8 < 96) {
                    Phone.ints("enemyType")[i] = 0;
                    x[i] = Phone.intField("shotX") << 8;
                    Phone.ints("enemyY")[i] = Phone.intField("groundTop") - (Phone.intField("shotHeight") >> 8) << 8;
                }
            }
            return true;
        });
        Phone.await("the wall open", () -> Phone.ints("wallState")[0] == 2);
        Phone.press(Phone.RIGHT);
        Phone.await("the player through the wall", () -> Phone.intField("playerPos") >> 5 > 104);
        Phone.release(Phone.RIGHT);
        assertTrue(Phone.on(Phone::bubbles) > 0);
    }
}
