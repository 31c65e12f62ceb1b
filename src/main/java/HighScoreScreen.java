import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

/**
 * HighScoreScreen — name entry for a new high score, and the table of BubbleGame's five best.
 */
public final class HighScoreScreen extends Canvas {

    /** Letters a name steps through with up and down. */
    private static final String LETTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789 ";
    /** Most letters a name holds. */
    private static final int MAX_LETTERS = 8;

    /** Panel position and size; BubbleGame.drawMenuPanel frames the panel with them. */
    public int panelX;
    public int panelY;
    public int panelWidth;
    public int panelHeight;
    /** Y of the panel's first row: the score being entered. */
    public int headerY;
    /** The rows of the table. */
    public int listX;
    public int listWidth;
    /** The name field. */
    public int entryX;
    public int entryWidth;
    /** Offset of the table rows. */
    public int scrollX;
    public int scrollY;
    /** The hint line under the name field. */
    public int textX;
    public int textY;
    public int textWidth;
    /** Colour of the letter under the cursor. */
    public int highlightColor;

    private final BubbleGame game;
    private final Font font;
    private final int leftKey;
    private final int rightKey;
    private final int minLetters;
    /** Y of the first table row and of the name field. */
    private int listY;
    /** Height of the name field. */
    private int itemHeight;

    /** True while a name is being entered. */
    private boolean entering = false;
    /** The score the name is entered for. */
    private int score;
    /** The name so far. */
    private final StringBuffer name = new StringBuffer();
    /** Position of the letter being chosen. */
    private int cursor;
    /** Table row of the entry just made; -1 for none. */
    private int markedIndex = -1;

    public HighScoreScreen(final String title, final BubbleGame game, final Font font, final int leftKey, final int rightKey,
            final int minLetters, final int x, final int y, final int width, final int height) {
        setTitle(title);
        setFullScreenMode(true);
        this.game = game;
        this.font = font;
        this.leftKey = leftKey;
        this.rightKey = rightKey;
        this.minLetters = minLetters;
        this.panelX = this.listX = this.entryX = x;
        this.panelY = this.headerY = this.listY = y;
        this.panelWidth = this.listWidth = this.entryWidth = width;
        this.panelHeight = height;
    }

    public final void setListY(final int y) {
        this.listY = y;
    }

    public final void setItemHeight(final int h) {
        this.itemHeight = h;
    }

    /** True when the score enters the five best. */
    public final boolean isHighScore(final int value) {
        final int n = this.game.highScoreValues.size();
        return n < 5 || value > ((Integer) this.game.highScoreValues.elementAt(n - 1)).intValue();
    }

    /** Ask for a name for the score. */
    public final void enterScore(final int value) {
        this.score = value;
        this.name.setLength(0);
        this.cursor = 0;
        this.markedIndex = -1;
        this.entering = true;
    }

    /** Called right after the screen is made current. */
    public final void activate() {
        repaint();
    }

    protected final void paint(final Graphics g) {
        this.game.drawMenuPanel(g);
        g.setFont(this.font);
        if (this.entering) {
            g.drawString(this.game.getMenuLabel(0) + " " + this.score, this.listX, this.headerY + 1, Graphics.TOP | Graphics.LEFT);
            this.game.drawFrame(g, this.entryX, this.listY, this.entryWidth, this.itemHeight);
            // The name is centred in the field; the slot under the cursor is a black cell.
            final int cellW = this.font.charWidth('W');
            int x = this.entryX + (this.entryWidth - cellW * MAX_LETTERS) / 2;
            final int y = this.listY + (this.itemHeight - this.font.getHeight()) / 2;
            for (int i = 0; i <= this.name.length() && i < MAX_LETTERS; i++) {
                final char c = i < this.name.length() ? this.name.charAt(i) : ' ';
                g.setColor(0);
                if (i == this.cursor) {
                    g.fillRect(x, y, cellW, this.font.getHeight());
                    g.setColor(this.highlightColor);
                }
                g.drawChar(c, x + cellW / 2, y, Graphics.TOP | Graphics.HCENTER);
                x += cellW;
            }
            g.setColor(0);
            g.setClip(this.textX, 0, this.textWidth, 116);
            g.drawString(this.game.getMenuLabel(1), this.textX, this.textY, Graphics.TOP | Graphics.LEFT);
            this.game.drawLabelBox(g, this.game.getMenuLabel(2), true);
            this.game.drawLabelBox(g, this.game.getMenuLabel(3), false);
            return;
        }
        // Rows are drawn relative to the list, shifted by the scroll offsets.
        final int rowH = this.font.getHeight() - 3;
        g.translate(this.listX + this.scrollX, this.scrollY);
        for (int i = 0; i < this.game.highScoreNames.size(); i++) {
            final int y = this.listY + i * rowH;
            this.game.drawSelectableRow(g, 0, y, this.listWidth, rowH, false, i == this.markedIndex);
            g.drawString((i + 1) + " " + this.game.highScoreNames.elementAt(i), 2, y, Graphics.TOP | Graphics.LEFT);
            g.drawString(this.game.highScoreValues.elementAt(i).toString(), this.listWidth - 2, y, Graphics.TOP | Graphics.RIGHT);
        }
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        this.game.drawLabelBox(g, this.game.getMenuLabel(10), true);
    }

    protected final void keyPressed(final int keyCode) {
        final boolean left = Math.abs(keyCode) == Math.abs(this.leftKey);
        final boolean right = Math.abs(keyCode) == Math.abs(this.rightKey);
        final int action = left || right ? 9999 : getGameAction(keyCode);
        final boolean fire = keyCode == Canvas.KEY_NUM5 || action == Canvas.FIRE;
        if (!this.entering) {
            if (left || fire) {
                Display.getDisplay(GameMidlet.midlet).setCurrent(this.game);
                this.game.showMainMenu();
            }
            return;
        }
        if (keyCode == Canvas.KEY_NUM2 || action == Canvas.UP) {
            stepLetter(1);
        } else if (keyCode == Canvas.KEY_NUM8 || action == Canvas.DOWN) {
            stepLetter(LETTERS.length() - 1);
        } else if (keyCode == Canvas.KEY_NUM6 || action == Canvas.RIGHT || fire) {
            if (this.cursor < this.name.length() && this.cursor < MAX_LETTERS - 1) {
                this.cursor++;
            }
        } else if (keyCode == Canvas.KEY_NUM4 || action == Canvas.LEFT) {
            if (this.cursor > 0) {
                this.cursor--;
            }
        } else if (left) {
            if (this.cursor > 0) {
                this.name.deleteCharAt(--this.cursor);
            }
        } else if (right) {
            final String entry = this.name.toString().trim();
            if (entry.length() >= this.minLetters) {
                save(entry);
            }
        }
        repaint();
    }

    /** Step the letter under the cursor through LETTERS; an empty slot counts as the space. */
    private void stepLetter(final int step) {
        if (this.cursor == this.name.length()) {
            this.name.append(' ');
        }
        final int i = (LETTERS.indexOf(this.name.charAt(this.cursor)) + step) % LETTERS.length();
        this.name.setCharAt(this.cursor, LETTERS.charAt(i));
    }

    /** Add the entry to the game's table, write store "B" anew and show the table. */
    private void save(final String entry) {
        this.game.addHighScore(entry, this.score);
        this.game.sortHighScores(this.game.highScoreValues, this.game.highScoreNames);
        try {
            try {
                RecordStore.deleteRecordStore("B");
            } catch (Exception ex) {
                // none to delete
            }
            final RecordStore store = RecordStore.openRecordStore("B", true);
            for (int i = 0; i < this.game.highScoreNames.size(); i++) {
                final ByteArrayOutputStream buf = new ByteArrayOutputStream();
                final DataOutputStream out = new DataOutputStream(buf);
                out.writeUTF((String) this.game.highScoreNames.elementAt(i));
                out.writeInt(((Integer) this.game.highScoreValues.elementAt(i)).intValue());
                store.addRecord(buf.toByteArray(), 0, buf.size());
            }
            store.closeRecordStore();
        } catch (Exception ex) {
            // save failed — silent
        }
        this.markedIndex = -1;
        for (int i = 0; i < this.game.highScoreNames.size(); i++) {
            if (this.game.highScoreNames.elementAt(i) == entry) {
                this.markedIndex = i;
            }
        }
        this.entering = false;
    }
}
