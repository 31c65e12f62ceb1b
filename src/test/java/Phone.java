import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The harness the job tests share: starts GameMidlet in MicroEmulator's Headless mode in this JVM
 * (once per JVM; Surefire gives each test class a JVM of its own) and sends keys on the
 * emulator's event thread, as the emulator's window does.
 */
final class Phone {
    static final int LEFT_SOFT = -21;
    static final int RIGHT_SOFT = -22;
    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int FIRE = -5;

    static final int MAIN_MENU = 3;
    static final int IN_LEVEL = 5;
    static final int LEVEL_CLEARED = 6;
    static final int SETTINGS = 8;
    static final int INSTRUCTIONS = 11;
    static final int LIFE_LOST = 12;
    static final int LEVEL_START = 13;
    static final int FINAL_SCORES = 14;
    static final int GAME_OVER = 15;
    static final int PAUSE = 17;
    static final int PAUSE_SETTINGS = 18;
    static final int QUESTION = 19;
    static final int GALLERY = 20;

    static BubbleGame game;
    private static Display display;

    private Phone() {
    }

    /** Starts the MIDlet and returns its game, showing the sound question. */
    static synchronized BubbleGame launch() {
        if (game == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--device", "phone/device.xml", "GameMidlet"});
            final long end = System.currentTimeMillis() + 20000;
            while (GameMidlet.midlet == null || !(Display.getDisplay(GameMidlet.midlet).getCurrent() instanceof BubbleGame)) {
                assertTrue("the MIDlet did not show the game", System.currentTimeMillis() < end);
                sleep(20);
            }
            display = Display.getDisplay(GameMidlet.midlet);
            game = (BubbleGame) display.getCurrent();
        }
        return game;
    }

    /** Launches, answers the sound question with yes and presses 5 through the screens that let it, up to the main menu. */
    static BubbleGame mainMenu() {
        launch();
        if (state() == QUESTION) {
            key(LEFT_SOFT);
        }
        await("main menu", () -> {
            if (state() != MAIN_MENU) {
                game.keyPressed(FIRE);
                game.keyReleased(FIRE);
            }
            return state() == MAIN_MENU;
        });
        return game;
    }

    /** Runs c on the emulator's event thread, between two steps of the game loop, and returns its result. */
    static <T> T on(final Callable<T> c) {
        final FutureTask<T> task = new FutureTask<T>(c);
        display.callSerially(task);
        try {
            return task.get(20, TimeUnit.SECONDS);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Presses and releases a key, as the emulator's keyboard does, and waits until the game has handled it. */
    static void key(final int keyCode) {
        press(keyCode);
        release(keyCode);
        on(() -> null);
    }

    /** Presses the key on the current screen and holds it. */
    static void press(final int keyCode) {
        MIDletBridge.getMIDletAccess(GameMidlet.midlet).getDisplayAccess().keyPressed(keyCode);
    }

    static void release(final int keyCode) {
        MIDletBridge.getMIDletAccess(GameMidlet.midlet).getDisplayAccess().keyReleased(keyCode);
    }

    /** Waits, up to 20 s, until the condition holds on the event thread. */
    static void await(final String what, final Callable<Boolean> condition) {
        final long end = System.currentTimeMillis() + 20000;
        while (!on(condition).booleanValue()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(10);
        }
    }

    static void awaitState(final int state) {
        await("state " + state, () -> state() == state);
    }

    static int state() {
        return intField("gameState");
    }

    /** Reads one of BubbleGame's own fields; call it on the event thread. */
    static Object field(final String name) {
        try {
            final Field f = BubbleGame.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(game);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static int intField(final String name) {
        return ((Number) field(name)).intValue();
    }

    /** Reads one of BubbleGame's int fields on the event thread. */
    static int value(final String name) {
        return on(() -> intField(name));
    }

    static int[] ints(final String name) {
        return (int[]) field(name);
    }

    /** Sets one of BubbleGame's own fields; call it on the event thread. */
    static void setField(final String name, final Object value) {
        try {
            final Field f = BubbleGame.class.getDeclaredField(name);
            f.setAccessible(true);
            f.set(game, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Number of bubbles in play. */
    static int bubbles() {
        int n = 0;
        for (final int x : ints("enemyX")) {
            if (x != -1979) {
                n++;
            }
        }
        return n;
    }

    /** In a menu, moves down to the item. */
    static void select(final int item) {
        while (on(() -> BubbleGame.menuIndex) != item) {
            key(DOWN);
        }
    }

    /** In a menu, selects the item with the keys and confirms it. */
    static void choose(final int item) {
        select(item);
        key(FIRE);
    }

    /** From the main menu: New game, and play once the level-start message shows. */
    static void play() {
        choose(1);
        awaitState(LEVEL_START);
        key(FIRE);
        awaitState(IN_LEVEL);
    }

    /** From play, the pause menu's Restart: level 0 again, and play. */
    static void restart() {
        key(LEFT_SOFT);
        awaitState(PAUSE);
        choose(1);
        awaitState(LEVEL_START);
        key(FIRE);
    }

    /** Fires one shot: holds 5 until the shot is on its way. */
    static void fire() {
        press(FIRE);
        await("the shot", () -> intField("shotX") != -1979);
        release(FIRE);
    }

    /**
     * From play, clears level n - 1 and waits for the cleared message of level n: a player would
     * need minutes to get there, so the test sets the level and removes its bubbles by hand.
     */
    static void clearLevelBefore(final int n) {
        on(() -> {
            setField("level", Integer.valueOf(n - 1));
            java.util.Arrays.fill(ints("enemyX"), -1979);
            return null;
        });
        awaitState(LEVEL_CLEARED);
    }

    /** From play, clears level n - 1 as clearLevelBefore does, and plays level n. */
    static void playLevel(final int n) {
        clearLevelBefore(n);
        while (on(Phone::state) != LEVEL_START) {
            key(FIRE);
        }
        key(FIRE);
    }

    /** The first record of a record store, or null when the store does not exist. */
    static DataInputStream record(final String name) {
        return on(() -> {
            try {
                final RecordStore store = RecordStore.openRecordStore(name, false);
                final RecordEnumeration e = store.enumerateRecords(null, null, false);
                final byte[] data = store.getRecord(e.nextRecordId());
                store.closeRecordStore();
                return new DataInputStream(new ByteArrayInputStream(data));
            } catch (Exception e) {
                return null;
            }
        });
    }

    static void sleep(final long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
