import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Finishing the 24th level ends the game and leaves no saved game. */
public class LastLevelTest {

    @Test
    public void finishingTheLastLevelLeavesNoSavedGame() {
        Phone.mainMenu();
        Phone.play();
        Phone.clearLevelBefore(24);
        // The last level shows its picture: the first key hides the message, the next goes on.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.FIRE);
        Phone.awaitState(Phone.FINAL_SCORES);
        assertNull("store C", Phone.record("C"));
        // The score stays below the table's lowest, so no name is asked for.
        Phone.key(Phone.FIRE);
        Phone.awaitState(Phone.MAIN_MENU);
        assertNull("store C", Phone.record("C"));
        assertEquals("New game is selected", 1, (int) Phone.on(() -> BubbleGame.menuIndex));
    }
}
