import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A life lost to a bubble or to the time, the restart of the level, and game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeLostTest {

    /** Runs the time out: a player would wait a minute, so the test sets it. */
    private static void timeOut() {
        Phone.on(() -> {
            Phone.setField("timeLeft", Integer.valueOf(40));
            return null;
        });
    }

    @Test
    public void a_aBubbleReachingThePlayerCostsALifeAndAKeyRestartsTheLevel() {
        Phone.mainMenu();
        Phone.play();
        // Standing still under the first level's bubble.
        Phone.awaitState(Phone.LIFE_LOST);
        assertEquals(2, Phone.value("lives"));
        Phone.key(Phone.FIRE);
        assertEquals(Phone.IN_LEVEL, (int) Phone.on(Phone::state));
        assertEquals(0, Phone.value("level"));
        assertEquals(2, Phone.value("lives"));
    }

    @Test
    public void b_runningOutOfTimeCostsALife() {
        timeOut();
        Phone.awaitState(Phone.LIFE_LOST);
        assertEquals(1, Phone.value("lives"));
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(Phone.IN_LEVEL, (int) Phone.on(Phone::state));
        assertTrue("the level starts again with its full time", Phone.value("timeLeft") > 50000);
    }

    @Test
    public void c_theLastLifeLostIsGameOverAndDeletesTheSave() {
        Phone.key(Phone.LEFT_SOFT);
        Phone.awaitState(Phone.PAUSE);
        Phone.choose(3);
        Phone.awaitState(Phone.MAIN_MENU);
        Phone.choose(0);
        Phone.key(Phone.FIRE);
        assertEquals(1, Phone.value("lives"));
        assertNotNull(Phone.record("C"));
        timeOut();
        Phone.awaitState(Phone.GAME_OVER);
        assertEquals(0, Phone.value("lives"));
        assertNull(Phone.record("C"));
    }
}
