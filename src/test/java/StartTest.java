import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;

import javax.microedition.lcdui.Display;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The start: the sound question, the splash screens and loading, up to the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartTest {

    @Test
    public void a_theNextStartAfterStoppingAtTheQuestionReadsNoPicturesAndTheDefaults() {
        // Runs first: store "A" holds only the default record of the first start. The settings
        // are static, so a new canvas reads them as the next start would.
        Phone.launch();
        assertEquals(Phone.QUESTION, (int) Phone.on(Phone::state));
        Phone.on(BubbleGame::new);
        assertEquals(0, Phone.value("unlockedCount"));
        assertEquals(true, Phone.on(() -> Phone.field("soundEffectsOn")));
        assertEquals(25, Phone.value("soundVolume"));
        assertEquals(true, Phone.on(() -> Phone.field("musicOn")));
        assertEquals(50, Phone.value("musicVolume"));
        assertEquals(true, Phone.on(() -> Phone.field("vibrationOn")));
    }

    @Test
    public void leftSoftKeyTurnsSoundOnAndLeadsToTheMainMenu() throws Exception {
        Phone.launch();
        assertEquals(Phone.QUESTION, (int) Phone.on(Phone::state));
        Phone.key(Phone.LEFT_SOFT);
        // Splash, second splash and loading take their time; no key is pressed here.
        Phone.awaitState(Phone.MAIN_MENU);
        assertSoundStored(true);
    }

    @Test
    public void rightSoftKeyTurnsSoundOff() throws Exception {
        Phone.launch();
        // The question comes at every start: a new game canvas, as at the next start.
        Phone.game = Phone.on(() -> {
            final BubbleGame next = new BubbleGame();
            Display.getDisplay(GameMidlet.midlet).setCurrent(next);
            return next;
        });
        Phone.await("the new canvas", () -> Display.getDisplay(GameMidlet.midlet).getCurrent() == Phone.game);
        assertEquals(Phone.QUESTION, (int) Phone.on(Phone::state));
        Phone.key(Phone.RIGHT_SOFT);
        assertFalse(Phone.QUESTION == Phone.on(Phone::state));
        assertSoundStored(false);
    }

    /** Store "A": unlocked count, sound effects, sound volume, music, music volume, vibration. */
    private static void assertSoundStored(final boolean on) throws Exception {
        final DataInputStream in = Phone.record("A");
        assertTrue("store A is written", in != null);
        in.readInt();
        assertEquals(on, in.readBoolean());
        in.readByte();
        assertEquals(on, in.readBoolean());
    }
}
