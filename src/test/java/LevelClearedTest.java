import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A cleared level: the time bonus, the next level's start, and every third level's picture. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LevelClearedTest {

    @Test
    public void a_theRemainingTimeTurnsIntoScoreAndTheNextLevelStarts() {
        Phone.mainMenu();
        Phone.play();
        // The bubbles are removed by hand, as in clearLevelBefore; the time left is read in the same step.
        final int time = Phone.on(() -> {
            java.util.Arrays.fill(Phone.ints("enemyX"), -1979);
            return Phone.intField("timeLeft");
        });
        Phone.awaitState(Phone.LEVEL_CLEARED);
        // One more 40 ms step runs before the count, then every 2 s left give 10 points.
        assertEquals(10 * ((time - 40 + 1999) / 2000), Phone.value("score"));
        assertEquals(1, Phone.value("level"));
        Phone.key(Phone.FIRE);
        assertEquals(Phone.LEVEL_START, (int) Phone.on(Phone::state));
        assertNotNull("the game is saved", Phone.record("C"));
    }

    @Test
    public void b_everyThirdLevelShowsItsPictureAndUnlocksIt() throws Exception {
        Phone.key(Phone.FIRE);
        Phone.awaitState(Phone.IN_LEVEL);
        Phone.clearLevelBefore(3);
        assertTrue(Phone.on(() -> Phone.field("cutsceneImage") != null));
        assertEquals(1, Phone.value("unlockedCount"));
        // The first key hides the message over the picture, the second goes on.
        Phone.key(Phone.FIRE);
        assertEquals(Phone.LEVEL_CLEARED, (int) Phone.on(Phone::state));
        Phone.key(Phone.FIRE);
        assertEquals(Phone.LEVEL_START, (int) Phone.on(Phone::state));
        assertEquals(3, Phone.value("level"));
        final DataInputStream settings = Phone.record("A");
        assertEquals("the gallery's count is kept", 1, settings.readInt());
    }
}
