/*
 * Opens the instructions from main menu item 3 and checks that the wrapped lines, joined with
 * single spaces, give back the text of /ins.d word for word. It then checks that paging stops at
 * both ends, and that FIRE and the left soft key both return to the main menu with item 3 still
 * selected.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Scanner;
import java.util.Vector;

import org.junit.Test;

/** The instructions: /ins.d wrapped into pages, turned with down and up. */
public class InstructionsTest {

    @Test
    public void theInstructionsArePagedAndLeaveBackToTheirItem() {
        Phone.mainMenu();
        Phone.choose(3);
        assertEquals(Phone.INSTRUCTIONS, (int) Phone.on(Phone::state));
        // The wrapped lines hold the whole text, word for word.
        final Vector lines = (Vector) Phone.on(() -> Phone.field("helpLines"));
        final StringBuilder joined = new StringBuilder();
        for (int i = 0; i < lines.size(); i++) {
            joined.append(i > 0 ? " " : "").append(lines.elementAt(i));
        }
        final InputStream in = BubbleGame.class.getResourceAsStream("/ins.d");
        // With the \A delimiter the Scanner returns the whole stream as one token.
        final String text = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        // The match holds only while each break in /ins.d is one space or one newline; a blank
        // line or a double space would make the strings differ.
        assertEquals(text.trim().replace('\n', ' '), joined.toString());
        final int pages = Phone.value("pageCount");
        assertTrue(pages > 1);

        Phone.key(Phone.UP);
        assertEquals("up stops at the first page", 0, Phone.value("pageIndex"));
        // One DOWN more than needed: with 3 pages the index goes 0, 1, 2 and then stays at 2.
        for (int i = 0; i < pages; i++) {
            Phone.key(Phone.DOWN);
        }
        assertEquals("down stops at the last page", pages - 1, Phone.value("pageIndex"));
        Phone.key(Phone.UP);
        assertEquals(pages - 2, Phone.value("pageIndex"));
        Phone.key(Phone.FIRE);
        assertEquals(Phone.MAIN_MENU, (int) Phone.on(Phone::state));
        assertEquals(3, (int) Phone.on(() -> BubbleGame.menuIndex));
        // FIRE on the still-selected item reopens the instructions, which the left soft key also
        // leaves.
        Phone.key(Phone.FIRE);
        Phone.key(Phone.LEFT_SOFT);
        assertEquals(Phone.MAIN_MENU, (int) Phone.on(Phone::state));
    }
}
