/*
 * Drives the gallery through the Phone harness, with the tests run in name order so that the
 * second starts on the main menu the first leaves, with item 2 still selected. The first checks
 * the gallery with nothing unlocked; the second sets two pictures by hand and checks that left and
 * right stop at both ends.
 */
import static org.junit.Assert.assertEquals;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The gallery of the pictures unlocked every third level. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GalleryTest {

    @Test
    public void a_withNothingUnlockedItShowsItsMessage() {
        Phone.mainMenu();
        Phone.choose(2);
        assertEquals(Phone.GALLERY, (int) Phone.on(Phone::state));
        assertEquals(0, Phone.value("unlockedCount"));
        Phone.key(Phone.RIGHT);
        assertEquals(0, Phone.value("galleryIndex"));
        Phone.key(Phone.FIRE);
        assertEquals(Phone.MAIN_MENU, (int) Phone.on(Phone::state));
        assertEquals(2, (int) Phone.on(() -> BubbleGame.menuIndex));
    }

    @Test
    public void b_leftAndRightMoveWithinTheUnlockedPictures() {
        // Two pictures take six cleared levels: the test sets the count.
        Phone.on(() -> {
            // Set through Phone.on, so the change lands between two steps of the game loop, as
            // setField requires.
            Phone.setField("unlockedCount", Integer.valueOf(2));
            return null;
        });
        // FIRE on the still-selected item 2 opens the gallery again, now holding two pictures.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.RIGHT);
        assertEquals(1, Phone.value("galleryIndex"));
        Phone.key(Phone.RIGHT);
        assertEquals("right stops at the last picture", 1, Phone.value("galleryIndex"));
        Phone.await("/b1.png shown", () -> Phone.field("cutsceneImage") != null);
        Phone.key(Phone.LEFT);
        Phone.key(Phone.LEFT);
        assertEquals("left stops at the first picture", 0, Phone.value("galleryIndex"));
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(Phone.MAIN_MENU, (int) Phone.on(Phone::state));
        assertEquals(2, (int) Phone.on(() -> BubbleGame.menuIndex));
    }
}
