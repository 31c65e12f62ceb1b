/*
 * Tests run in name order on one game: a opens the settings, b changes every row and keeps the
 * changes, and c reopens the screen and discards a change. Store "A" is read back as an int
 * followed by alternating booleans and bytes.
 */
import static org.junit.Assert.assertEquals;

import java.io.DataInputStream;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The settings from the main menu: rows, values, keeping and discarding. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SettingsTest {

    /**
     * Returns the field as a boxed object, so the assertions compare Booleans and Bytes; the
     * (byte) casts below are needed for that.
     */
    private static Object value(final String name) {
        return Phone.on(() -> Phone.field(name));
    }

    @Test
    public void a_rowsWrap() {
        Phone.mainMenu();
        Phone.choose(4);
        assertEquals(Phone.SETTINGS, (int) Phone.on(Phone::state));
        assertEquals(0, Phone.value("settingsIndex"));
        // UP from row 0 wraps to row 3 and DOWN wraps back, so there are four rows.
        Phone.key(Phone.UP);
        assertEquals(3, Phone.value("settingsIndex"));
        Phone.key(Phone.DOWN);
        assertEquals(0, Phone.value("settingsIndex"));
    }

    @Test
    public void b_leftAndRightChangeEachRowAndTheRightSoftKeyKeepsThem() throws Exception {
        Phone.key(Phone.RIGHT);
        assertEquals(false, value("vibrationOn"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.LEFT);
        assertEquals(false, value("musicOn"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        assertEquals((byte) 55, value("musicVolume"));
        // These are more presses than the volume range needs, so the last ones check that it stops
        // at 0.
        for (int i = 0; i < 12; i++) {
            Phone.key(Phone.LEFT);
        }
        assertEquals("the volume stops at 0", (byte) 0, value("musicVolume"));
        for (int i = 0; i < 22; i++) {
            Phone.key(Phone.RIGHT);
        }
        assertEquals("the volume stops at 100", (byte) 100, value("musicVolume"));
        Phone.key(Phone.DOWN);
        Phone.key(Phone.RIGHT);
        assertEquals(false, value("soundEffectsOn"));
        // The right soft key keeps the changes, writes store "A" and returns to the main menu with
        // the settings item still chosen.
        Phone.key(Phone.RIGHT_SOFT);
        assertEquals(Phone.MAIN_MENU, (int) Phone.on(Phone::state));
        assertEquals(4, (int) Phone.on(() -> BubbleGame.menuIndex));
        final DataInputStream in = Phone.record("A");
        in.readInt();
        assertEquals(false, in.readBoolean());
        in.readByte();
        assertEquals(false, in.readBoolean());
        assertEquals(100, in.readByte());
        assertEquals(false, in.readBoolean());
    }

    @Test
    public void c_theLeftSoftKeyPutsTheStoredSettingsBack() {
        Phone.choose(4);
        // The settings open on the row left last time: the sound effects.
        Phone.key(Phone.DOWN);
        // DOWN wraps from the last row to the vibration row, and FIRE turns vibration back on.
        Phone.key(Phone.FIRE);
        assertEquals(true, value("vibrationOn"));
        // The left soft key puts back the stored value, which b saved as off.
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(Phone.MAIN_MENU, (int) Phone.on(Phone::state));
        assertEquals(false, value("vibrationOn"));
    }
}
