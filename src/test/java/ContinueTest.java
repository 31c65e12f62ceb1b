import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Continue brings back the game saved from the pause menu. */
public class ContinueTest {

    @Test
    public void continueRestoresLevelScoreLivesAndBubbles() {
        Phone.mainMenu();
        Phone.play();
        Phone.playLevel(1);
        // A life lost by timeout, so that the lives differ from a new game's: a player would wait a minute.
        Phone.on(() -> {
            Phone.setField("timeLeft", Integer.valueOf(40));
            return null;
        });
        Phone.awaitState(Phone.LIFE_LOST);
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        final Object[] saved = Phone.on(ContinueTest::saved);
        Phone.choose(3);
        Phone.awaitState(Phone.MAIN_MENU);
        Phone.choose(0);
        assertEquals(Phone.LEVEL_START, (int) Phone.on(Phone::state));
        assertArrayEquals(saved, Phone.on(ContinueTest::saved));
        assertEquals(1, saved[0]);
        assertEquals(2, saved[2]);
    }

    /** The saved parts of the game: level, score, lives and the bubbles' positions. */
    private static Object[] saved() {
        return new Object[] {Phone.intField("level"), Phone.intField("score"), Phone.intField("lives"),
            Phone.ints("enemyX").clone(), Phone.ints("enemyY").clone()};
    }
}
