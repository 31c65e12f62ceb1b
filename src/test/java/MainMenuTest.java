/*
 * Checks that the main menu's selection wraps, that Continue is offered only while a game is
 * saved, and that Exit ends the MIDlet. The tests run in name order on one MIDlet: the second
 * leaves a saved game, and the third runs last because it destroys the MIDlet.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/** The main menu: wrapping, Continue only with a saved game, and Exit. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    private static int selected() {
        return Phone.on(() -> BubbleGame.menuIndex);
    }

    @Test
    public void a_upAndDownWrapPastContinueWithoutASave() {
        Phone.mainMenu();
        assertEquals("New game is selected", 1, selected());
        Phone.key(Phone.UP);
        // With no save, Continue (item 0) is skipped, so up from item 1 lands on the last item, 6.
        assertEquals("up from New game wraps to Exit", 6, selected());
        Phone.key(Phone.DOWN);
        assertEquals("down from Exit wraps to New game", 1, selected());
    }

    @Test
    public void b_continueIsOfferedWhileAGameIsSaved() {
        Phone.mainMenu();
        Phone.play();
        Phone.key(Phone.LEFT_SOFT);
        Phone.awaitState(Phone.PAUSE);
        Phone.choose(3);
        Phone.awaitState(Phone.MAIN_MENU);
        // Save and quit selects Continue, which now takes part in the wrap.
        assertEquals("Continue is selected", 0, selected());
        Phone.key(Phone.UP);
        assertEquals(6, selected());
        Phone.key(Phone.DOWN);
        assertEquals("down from Exit wraps to Continue", 0, selected());
    }

    @Test
    public void c_exitDestroysTheMidlet() {
        Phone.mainMenu();
        Phone.select(6);
        // Only pressed: key would also release it and then wait on the event thread, which stops
        // with the MIDlet, so Phone.on would time out.
        Phone.press(Phone.FIRE);
        // The event thread ends with the MIDlet: the game clears GameMidlet.midlet last, once
        // notifyDestroyed has put the emulator's launcher in its place.
        final long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 s, since the MIDlet ends on another thread.
        while (GameMidlet.midlet != null && System.currentTimeMillis() < end) {
            Phone.sleep(10);
        }
        assertNull(GameMidlet.midlet);
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet);
    }
}
