import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

/**
 * GameMidlet — the MIDlet that starts BubbleGame and makes it current.
 */
public final class GameMidlet extends MIDlet {

    /** The running MIDlet; BubbleGame reaches the Display through it. */
    static GameMidlet midlet = null;

    /** The one game canvas, created on the first start. */
    private BubbleGame game = null;

    protected final void startApp() {
        midlet = this;
        if (this.game == null) {
            // An empty Form goes first, so the game's showNotify runs only once it is current.
            Display.getDisplay(this).setCurrent(new Form(""));
            this.game = new BubbleGame();
        }
        Display.getDisplay(this).setCurrent(this.game);
    }

    protected final void pauseApp() {
    }

    protected final void destroyApp(final boolean unconditional) {
        if (this.game != null) {
            this.game.stopMusic();
        }
    }
}
