/*
 * Checks the high score table and name entry on one launched MIDlet, with the tests run in name
 * order so that each starts from the main menu the previous left. gameOverWith sets the score, one
 * life and a short time on the event thread, waits for game over and presses the right soft key
 * past it; the score then decides whether HighScoreScreen is made current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The high score screen: the table from the main menu, and name entry after a game over. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HighScoreTest {

    private static Object current() {
        return Phone.on(() -> Display.getDisplay(GameMidlet.midlet).getCurrent());
    }

    /** Plays and loses the last life by timeout, with the given score: a player would need minutes, so the test sets them. */
    private static void gameOverWith(final int score) {
        Phone.play();
        Phone.on(() -> {
            Phone.setField("score", Integer.valueOf(score));
            Phone.setField("lives", Integer.valueOf(1));
            // A short time left, so the level times out soon and the last life goes.
            Phone.setField("timeLeft", Integer.valueOf(40));
            return null;
        });
        Phone.awaitState(Phone.GAME_OVER);
        Phone.key(Phone.RIGHT_SOFT);
    }

    @Test
    public void a_mainMenuShowsTheDefaultsInRankAndLeavesBack() {
        Phone.mainMenu();
        Phone.choose(5);
        assertTrue(current() instanceof HighScoreScreen);
        assertEquals("[20000, 15000, 10000, 5000, 1000]", Phone.game.highScoreValues.toString());
        Phone.key(Phone.LEFT_SOFT);
        assertSame(Phone.game, current());
        assertEquals(Phone.MAIN_MENU, (int) Phone.on(Phone::state));
        assertEquals("High scores stays selected", 5, (int) Phone.on(() -> BubbleGame.menuIndex));
    }

    @Test
    public void b_scoreBelowTheLowestOpensNoScreen() {
        Phone.mainMenu();
        // 999 is below the lowest default, 1000, so the game goes straight back to the main menu
        // and the table keeps its five values.
        gameOverWith(999);
        assertSame(Phone.game, current());
        assertEquals(Phone.MAIN_MENU, (int) Phone.on(Phone::state));
        assertEquals(5, Phone.game.highScoreValues.size());
    }

    @Test
    public void c_aNameIsAskedForSavedAndLoadedAtTheNextStart() throws Exception {
        Phone.mainMenu();
        gameOverWith(12000);
        assertTrue(current() instanceof HighScoreScreen);
        // The trimmed name is empty and is refused, so save is never called and store B is still
        // absent.
        Phone.key(Phone.RIGHT_SOFT);
        assertTrue("an empty name is refused", current() instanceof HighScoreScreen);
        assertNull(Phone.record("B"));
        // UP on the empty first slot steps from the space, the last of LETTERS, around to 'A';
        // RIGHT then moves the cursor to slot 1, and two UPs there give a space, then 'A', then
        // 'B', so the name is "AB".
        Phone.key(Phone.UP);
        Phone.key(Phone.RIGHT);
        Phone.key(Phone.UP);
        Phone.key(Phone.UP);
        Phone.key(Phone.RIGHT_SOFT);
        // 12000 ranks third, and the lowest entry, 1000, drops out, so five remain.
        assertEquals("[20000, 15000, 12000, 10000, 5000]", Phone.game.highScoreValues.toString());
        final int records = Phone.on(() -> {
            final RecordStore store = RecordStore.openRecordStore("B", false);
            final int n = store.getNumRecords();
            store.closeRecordStore();
            return n;
        });
        // save deletes store B and writes it again, one record per row, so there is no record left
        // over from before.
        assertEquals(5, records);
        // Back to the main menu with the table shown, then a new game canvas, as at the next start.
        Phone.key(Phone.FIRE);
        assertSame(Phone.game, current());
        // The new canvas is built on the event thread and must show the saved entry at rank 3.
        final BubbleGame next = Phone.on(BubbleGame::new);
        assertEquals("AB", next.highScoreNames.elementAt(2));
        assertEquals(Integer.valueOf(12000), next.highScoreValues.elementAt(2));
        assertEquals(5, next.highScoreNames.size());
    }
}
