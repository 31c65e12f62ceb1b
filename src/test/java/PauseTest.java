/*
 * Runs through the pause menu's items in name order on one launched MIDlet, each test picking up
 * the state the previous one left. The pause helper sends a soft key and checks that the pause
 * menu opens; it is used with the left soft key and with the right.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The pause menu: Continue, Settings over the game, Restart and Save and quit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PauseTest {

    private static int state() {
        return Phone.on(Phone::state);
    }

    private static void pause(final int softKey) {
        Phone.key(softKey);
        assertEquals(Phone.PAUSE, state());
    }

    @Test
    public void a_continueResumesAndSettingsReturnToThePause() {
        Phone.mainMenu();
        Phone.play();
        pause(Phone.LEFT_SOFT);
        Phone.choose(0);
        assertEquals(Phone.IN_LEVEL, state());
        // The right soft key pauses too; item 2 opens the settings, and the right soft key leads
        // back to the pause menu.
        pause(Phone.RIGHT_SOFT);
        Phone.choose(2);
        assertEquals(Phone.PAUSE_SETTINGS, state());
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(Phone.PAUSE, state());
    }

    @Test
    public void b_restartStartsAgainAtTheFirstLevel() {
        // Continue, then level 1, so that Restart has a level, a score and lives to reset to 0, 0
        // and 3.
        Phone.choose(0);
        Phone.playLevel(1);
        pause(Phone.LEFT_SOFT);
        Phone.choose(1);
        assertEquals(Phone.LEVEL_START, state());
        Phone.on(() -> {
            assertEquals(0, Phone.intField("level"));
            assertEquals(0, Phone.intField("score"));
            assertEquals(3, Phone.intField("lives"));
            return null;
        });
    }

    @Test
    public void c_saveAndQuitWritesTheGameAndSelectsContinue() {
        // Starts from the level-start message that the Restart left.
        Phone.key(Phone.FIRE);
        pause(Phone.LEFT_SOFT);
        Phone.choose(3);
        assertEquals(Phone.MAIN_MENU, state());
        assertNotNull(Phone.record("C"));
        // After Save and quit the main menu selects Continue, item 0.
        assertEquals(0, (int) Phone.on(() -> BubbleGame.menuIndex));
    }
}
