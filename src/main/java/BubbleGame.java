import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * BubbleGame — main GameCanvas: splash screens, menus, settings, gameplay and persistence.
 */
public final class BubbleGame extends GameCanvas implements Runnable, PlayerListener {

    // ----------------------------------------------------------------
    // Game State Constants
    // ----------------------------------------------------------------
    /** Splash screen; after the delay /l.png is loaded. */
    private static final int STATE_SPLASH1 = 1;
    /** Second splash screen; after the delay /s.png is loaded. */
    private static final int STATE_SPLASH2 = 2;
    /** Gameplay running. */
    private static final int STATE_IN_LEVEL = 5;
    /** Level cleared, optional cutscene image shown. */
    private static final int STATE_LEVEL_CLEARED = 6;
    /** Loading images with a progress bar. */
    private static final int STATE_LOADING = 16;
    /** Level start message, waiting for confirm. */
    private static final int STATE_LEVEL_START = 13;
    /** Life lost message, waiting for a key to restart the level. */
    private static final int STATE_LIFE_LOST = 12;
    /** Remaining time is converted into bonus points. */
    private static final int STATE_TIME_BONUS = 21;
    /** All levels completed. */
    private static final int STATE_FINAL_SCORES = 14;
    /** Game over message. */
    private static final int STATE_GAME_OVER = 15;

    // ----------------------------------------------------------------
    // Static Shared State
    // ----------------------------------------------------------------
    /** Splash/menu background image. */
    static Image backgroundImg = null;
    /** Shared random number generator. */
    private static Random rng;
    /** Shared StringBuffer for text building. */
    private static StringBuffer sharedBuf;
    /** Default font: system face, plain, small. */
    private static Font textFont;
    /** Line spacing = font height - 4. */
    private static int lineHeight;
    /** Current game state. */
    private static int gameState;
    /** Countdown timer in ms for timed states. */
    private static int stateTimer;
    /** Timestamp (ms) of last game-loop iteration. */
    private static long lastFrameTime;
    /** Left soft key (code 21) pressed. */
    private static boolean leftSoftPressed;
    /** Right soft key (code 22) pressed. */
    private static boolean rightSoftPressed;
    /** Key 5 or FIRE pressed. */
    private static boolean confirmPressed;
    /** Key 4 or LEFT pressed. */
    private static boolean leftPressed;
    /** Key 6 or RIGHT pressed. */
    private static boolean rightPressed;
    /** Key 2 or UP pressed. */
    private static boolean upPressed;
    /** Key 8 or DOWN pressed. */
    private static boolean downPressed;
    /** X-offset of menu panels from left edge of screen. */
    private int panelX = 0;
    /** Derived: panelX * 2 (total horizontal margins). */
    private int panelMargin = 0;
    private int cooldown = 120;
    /** User setting: sound effects enabled/disabled. */
    private static boolean soundEffectsOn;
    /** User setting: sound volume 0–100. */
    private static byte soundVolume;
    /** User setting: music enabled/disabled. */
    private static boolean musicOn;
    /** User setting: music volume 0–100. */
    private static byte musicVolume;
    /** User setting: vibration enabled/disabled. */
    private static boolean vibrationOn;
    /** RecordStore "A": settings and unlocked cutscene count. */
    private static RecordStore settingsStore = null;
    /** RecordStore "C": saved game state. */
    private static RecordStore saveStore = null;
    /** Parallel vector: player names for high score table. */
    Vector highScoreNames = new Vector();
    /** Parallel vector: player values for high score table. */
    Vector highScoreValues = new Vector();
    /** Particle X positions; -1979=dead. */
    private int[] particleX = new int[200];
    /** Particle Y positions. */
    private int[] particleY = new int[200];
    /** Particle horizontal velocities. */
    private int[] particleVelX = new int[200];
    /** Particle vertical velocities. */
    private int[] particleVelY = new int[200];
    /** Particle horizontal acceleration (±1). */
    private int[] particleAccX = new int[200];
    /** Particle vertical acceleration (±1). */
    private int[] particleAccY = new int[200];
    /** Particle colors as 0xRRGGBB integers. */
    private int[] particleColor = new int[200];
    /** Particle sizes in pixels. */
    private int[] particleSize = new int[200];
    /** Particle remaining lifetime in frames. */
    private int[] particleLife = new int[200];
    /** Cache of strings loaded from /s.b. */
    private Hashtable stringCache = new Hashtable();

    // ----------------------------------------------------------------
    // PNG Generation
    // ----------------------------------------------------------------
    /** CRC-32 lookup table, used by the PNG encoder. */
    private static int[] crcTable;
    /** Write position pointer into pngBuffer. */
    private static int pngWriteOffset;
    /** Chunk start offset for CRC calculation. */
    private static int chunkStart;
    /** Total allocated length of pngBuffer. */
    private static int pngLength;
    /** Byte buffer for assembling an in-memory PNG. */
    private static byte[] pngBuffer;
    /** Fixed PNG signature + IHDR skeleton bytes. */
    private static byte[] pngHeader;
    /** Fixed PNG IEND chunk trailer bytes. */
    private static byte[] pngTrailer;

    // ----------------------------------------------------------------
    // Sound / Music
    // ----------------------------------------------------------------
    /** Priority of the last started sound effect. */
    private int soundPriority = 0;
    /** ID of the sound file currently loaded in sfxPlayer, -1 = none. */
    private int currentSoundId = -1;
    /** MMAPI Player for sound effects. */
    private Player sfxPlayer = null;
    /** True while a sound effect is playing. */
    private boolean sfxPlaying;
    /** MMAPI Player for background music. */
    private Player musicPlayer = null;

    /** High score screen. */
    public HighScoreScreen highScoreScreen = null;

    // ----------------------------------------------------------------
    // Images / Sprites
    // ----------------------------------------------------------------
    /** Game images loaded from /0.png../6.png; index 7 is the generated tile pattern. */
    private Image[] images = new Image[8];
    /** Game Sprite objects: index 2=pickup icons, 1=player. */
    private Sprite[] sprites = null;
    /** True once images and sprites have been loaded. */
    private static boolean assetsLoaded;
    /** True if a saved game exists in saveStore. */
    private static boolean hasSaveGame;

    // ----------------------------------------------------------------
    // Level / HUD Layout
    // ----------------------------------------------------------------
    /** Y pixel of playfield top (below the status bar). */
    private static int playTop;
    /** Height of ground bands at top and bottom. */
    private static int groundHeight;
    /** Top y of the bottom ground band (= 116 - groundHeight). */
    private static int groundTop;
    /** Height of player sprite frame. */
    private static int playerHeight;

    // ----------------------------------------------------------------
    // Cutscene
    // ----------------------------------------------------------------
    /** Current cutscene image. */
    private static Image cutsceneImage;
    /** True if the message over the cutscene was dismissed. */
    private static boolean textDismissed;

    // ----------------------------------------------------------------
    // Gallery
    // ----------------------------------------------------------------
    /** Gallery view index — which unlocked cutscene is displayed. */
    private static int galleryIndex;
    /** Count of unlocked cutscene images (one per three cleared levels). */
    private static int unlockedCount;

    // ----------------------------------------------------------------
    // Player movement / camera
    // ----------------------------------------------------------------
    /** True while moving left. */
    private static boolean movingLeft;
    /** True while moving right. */
    private static boolean movingRight;
    /** True while fire key held. */
    private static boolean firePressed;
    /** Total scrollable level width in pixels. */
    private static int levelWidth;
    /** Horizontal player step per frame (pixels * 32). */
    private static int walkStep;
    /** Player world position (pixels * 32 for sub-pixel motion). */
    private static int playerPos;
    /** Current player sprite animation frame (0-3). */
    private static int walkFrame;
    /** Horizontal camera offset in world pixels. */
    private static int cameraX;

    // ----------------------------------------------------------------
    // HUD / Status
    // ----------------------------------------------------------------
    /** Number of lives remaining; 0 = game over. */
    private static int lives;
    /** Width of one digit character image in pixels. */
    private static int digitWidth;
    /** Height of digit character images in pixels. */
    private static int digitHeight;
    /** Pixel spacing between life icons. */
    private static int lifeSpacing;
    /** Pixel width of one wall tile. */
    private static int blockUnit;
    /** Size of the generated background tile image. */
    private static int tileSize;
    /** Message box shake counter. */
    private static int shakeTimer;

    // ----------------------------------------------------------------
    // Sprite Dimensions
    // ----------------------------------------------------------------
    /** Pixel width of player sprite frame. Set in loadSprites(). */
    private static int playerWidth;
    /** playerWidth / 2, cached for collision. */
    private static int playerHalfWidth;
    /** playerHeight / 2, cached for collision. */
    private static int playerHalfHeight;
    /** Pixel width of a pickup icon frame. */
    private static int pickupWidth;
    /** pickupWidth / 2. */
    private static int pickupHalfWidth;
    /** Pixel height of a pickup icon frame. */
    private static int pickupHeight;
    /** pickupHeight / 2. */
    private static int pickupHalfHeight;

    // ----------------------------------------------------------------
    // Level / Timer
    // ----------------------------------------------------------------
    /** Current level number, 0-based. */
    private static int level;
    /** Time remaining in current level, in milliseconds. */
    private static int timeLeft;

    // ----------------------------------------------------------------
    // Shot
    // ----------------------------------------------------------------
    /** Redraw status bar flag. */
    private static boolean redrawNeeded;
    /** X world position of the shot; -1979 = not in flight. */
    private static int shotX;
    /** Shot height (pixels * 256). */
    private static int shotHeight;
    /** Shot rising speed (pixels * 256 per frame). */
    private static int shotSpeed;
    /** Number of bubbles the current shot may still pop (3 with triple shot). */
    private static int popsLeft;

    // ----------------------------------------------------------------
    // Score
    // ----------------------------------------------------------------
    /** Current player score. */
    private static int score;

    // ----------------------------------------------------------------
    // Enemies (bubbles, up to 50 simultaneous)
    // ----------------------------------------------------------------
    /** Bubble diameters indexed by enemy type. */
    private static int[] enemySizes;
    /** World x positions (pixels * 256). -1979 = inactive. */
    private static int enemyX[];
    /** World y positions (pixels * 256). */
    private static int enemyY[];
    /** Horizontal velocity (pixels * 256). */
    private static int enemyVelX[];
    /** Vertical velocity. */
    private static int enemyVelY[];
    /** Bounce velocity limit (lowest vertical velocity). */
    private static int enemyMinVelY[];
    /** Gravity acceleration per frame. */
    private static int enemyGravity[];
    /** Color index into darkColors/lightColors arrays. */
    private static int enemyColorIndex[];
    /** Enemy type 0–3: 0=smallest, 3=largest. */
    private static int enemyType[];

    // ----------------------------------------------------------------
    // Pickups (up to 5 simultaneous)
    // ----------------------------------------------------------------
    /** Pickup world x positions; -1979=inactive. */
    private static int[] pickupX;
    /** Pickup world y positions (pixels * 256 for sub-pixel fall). */
    private static int[] pickupY;
    /** Pickup type 0–3 (sprite frame). */
    private static int[] pickupType;
    /** Pickup despawn timer in ms (blinks when <= 1666). */
    private static int[] pickupTimer;

    // ----------------------------------------------------------------
    // Active Power-Up
    // ----------------------------------------------------------------
    /** Remaining power duration in ms. */
    private static int powerTimer;
    /** Active power type: 2=slow motion, 3=triple shot, -1979 = none. */
    private static int powerType;

    // ----------------------------------------------------------------
    // Walls (up to 10)
    // ----------------------------------------------------------------
    /** Wall world x positions; -1979=inactive. */
    private static int[] wallX;
    /** Wall width in tiles. */
    private static int[] wallTiles;
    /** Wall colour given at spawn; drawGame paints walls with paletteColor(7). */
    private static int[] wallColor;
    /** Wall state: 0=closed, 1=opening, 2=open, -1979=fixed wall. */
    private static int[] wallState;
    /** Wall opening animation timer. */
    private static int[] wallTimer;
    /** Side checked for remaining bubbles: 0=left of the wall, 1=right of the wall. */
    private static int[] wallSide;

    // ----------------------------------------------------------------
    // Bubble colors
    // ----------------------------------------------------------------
    /** Outline colors per bubble color index. */
    private static int[] darkColors;
    /** Fill colors per bubble color index. */
    private static int[] lightColors;
    /** Pre-rendered bubble images: [colorIdx][enemyType]. */
    private static Image[][] enemyImages;
    /** Palette color the tile image was drawn with; -1 = none yet. */
    private static int paletteKey;

    // ----------------------------------------------------------------
    // Effect slot arrays (cleared on level init)
    // ----------------------------------------------------------------
    private static int[] fxSlotsA;
    private static int[] fxSlotsB;
    private static int[] fxSlotsC;
    private static int[] fxSlotsD;
    private static int[] fxSlotsE;

    // ----------------------------------------------------------------
    // Key Input
    // ----------------------------------------------------------------
    /** Game action code for the current key. */
    private int gameAction = 9999;
    /** Bitmask of held keys: 2=up, 4=left, 0x20=right, 0x40=down, 0x100=fire. */
    private int keyMask = 0;
    /** True while any key is held down. */
    private boolean keyDown = false;

    // ----------------------------------------------------------------
    // Help text
    // ----------------------------------------------------------------
    /** Wrapped help text lines for the instructions screen. */
    private Vector helpLines;
    /** Lines displayed per page in the instruction screen. */
    private int linesPerPage;
    /** Current help page index (0-based). */
    private int pageIndex;
    /** Total help pages. */
    private int pageCount;

    // ----------------------------------------------------------------
    // Menu State
    // ----------------------------------------------------------------
    /** Index of the selected main-menu or pause-menu item. */
    static int menuIndex;
    /** Index of the currently selected settings item. */
    private static int settingsIndex;
    /** Main menu item labels. */
    private Vector mainMenuItems = null;
    /** Pause menu item labels. */
    private Vector pauseMenuItems = null;

    // ================================================================
    // Static Initializer
    // ================================================================
    static {
        rng = new Random();
        sharedBuf = new StringBuffer();
        // lineHeight is the font height minus 4; rows add 2 or 3 pixels back as spacing.
        lineHeight = (textFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL)).getHeight() - 4;
        stateTimer  = 3000;
        lastFrameTime = 0;
        settingsStore = null;
        saveStore = null;

        // PNG signature + IHDR chunk (width/height low bytes at offsets 19, 23; color type 3=indexed)
        pngHeader = new byte[] {
            -119, 80, 78, 71, 13, 10, 26, 10,   // 8-byte PNG signature
            0, 0, 0, 13,                         // IHDR data length = 13
            73, 72, 68, 82,                      // "IHDR"
            0, 0, 0, 0,                          // width (filled per-image)
            0, 0, 0, 0,                          // height (filled per-image)
            8, 3, 0, 0, 0                        // bit depth=8, color type=3 (indexed), rest=0
        };

        // PNG IEND chunk trailer
        pngTrailer = new byte[] { 0, 0, 0, 0, 73, 69, 78, 68, -82, 66, 96, -126 };

        // Build CRC-32 lookup table (polynomial 0xEDB88320, reflected)
        crcTable = new int[256];
        for (int n = 0; n < 256; n++) {
            int crc = n;
            for (int bit = 8; --bit >= 0; ) {
                if ((crc & 1) != 0) {
                    crc = 0xedb88320 ^ crc >>> 1;
                } else {
                    crc >>>= 1;
                }
            }
            crcTable[n] = crc;
        }

        assetsLoaded = false;
        galleryIndex = 0;
        unlockedCount = 0;

        // Bubble diameter table indexed by enemy type (0–3)
        enemySizes = new int[4];

        enemyX  = new int[50];
        enemyY  = new int[50];
        enemyVelX  = new int[50];
        enemyVelY  = new int[50];
        enemyMinVelY  = new int[50];
        enemyGravity  = new int[50];
        enemyColorIndex  = new int[50];
        enemyType  = new int[50];

        pickupX  = new int[5];
        pickupY  = new int[5];
        pickupType  = new int[5];
        pickupTimer  = new int[5];

        wallX  = new int[10];
        wallTiles  = new int[10];
        wallColor  = new int[10];
        wallState  = new int[10];
        wallTimer  = new int[10];
        wallSide  = new int[10];

        // darkColors and lightColors are paired by index.
        darkColors = new int[] { 2293944, 41912, 47124, 11712512, 12058757, 12083200, 12058665, 7274680 };
        lightColors = new int[] { 7030783, 4712959, 4718429, 16252743, 16730058, 16755015, 16729967, 12142591 };

        enemyImages = new Image[10][4];
        paletteKey = -1;

        fxSlotsA = new int[20];
        fxSlotsB = new int[20];
        fxSlotsC = new int[20];
        fxSlotsD = new int[20];
        fxSlotsE = new int[20];
    }

    // ================================================================
    // Text Loading (from s.b string index)
    // ================================================================

    /**
     * Load a string value from the /s.b string index.
     * The index holds an int count followed by UTF key-value pairs.
     * @param key string key
     * @return trimmed string value, or null if not found
     */
    private String loadText(final String key) {
        // Each call reopens /s.b and scans it from the start, and the first matching key wins. A
        // missing key, missing file or read error gives null. getText keeps values it has loaded.
        InputStream stream = null;
        try {
            stream = this.getClass().getResourceAsStream("/s.b");
            final DataInputStream reader = new DataInputStream(stream);
            int count = reader.readInt();
            while (count-- > 0) {
                final String k = reader.readUTF();
                final String v = reader.readUTF();
                if (k.equals(key)) {
                    final String result = v.trim();
                    return result;
                }
            }
            return null;
        } catch (Throwable e) {
            return null;
        } finally {
            if (stream != null) {
                try { stream.close(); } catch (Throwable ignored) {}
            }
        }
    }

    /**
     * Return cached string for key, loading and caching if needed.
     * @param key string key
     * @return cached or newly loaded string value
     */
    private String getText(final String key) {
        if (this.stringCache.containsKey(key)) {
            return (String) this.stringCache.get(key);
        }
        final String s = this.loadText(key);
        this.stringCache.put(key, s);
        return s;
    }

    // ================================================================
    // Misc helpers
    // ================================================================

    /**
     * Stop the music and play the pop sound effect.
     */
    private void refreshAudio() {
        this.stopMusic();
        playSound(0, 0);
    }

    /**
     * Play the menu music if the music player is not already started.
     */
    private void playMenuMusic() {
        boolean isPlaying = this.musicPlayer != null && (this.musicPlayer.getState() & Player.STARTED) == Player.STARTED;
        if (!isPlaying) {
            playMusic("/mm.mid", -1);
        }
    }

    /**
     * Draw a string centered horizontally in the clip at vertical position y.
     */
    private static void drawCenteredString(final String s, final int y, final Graphics g) {
        // y is the top of the text. Centring uses the current clip, so callers set the clip to the
        // box first.
        g.drawString(s, g.getClipX() + (g.getClipWidth() - textFont.stringWidth(s)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw a string centered using the canvas width at vertical position y.
     */
    private static void drawCenteredOnCanvas(final String s, final int y, final Graphics g, final Canvas c) {
        // The clip x is halved together with the widths, so the string is centred on the canvas
        // only while the clip starts at 0.
        g.drawString(s, (g.getClipX() + c.getWidth() - textFont.stringWidth(s)) / 2, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw a string left-aligned with 3px left margin at vertical position y.
     */
    private static void drawLeftText(final String s, final int y, final Graphics g) {
        g.drawString(s, g.getClipX() + 3, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw a string right-aligned with 3px right margin at vertical position y.
     */
    private static void drawRightText(final String s, final int y, final Graphics g) {
        g.drawString(s, g.getClipX() + (g.getClipWidth() - textFont.stringWidth(s) - 3), y, Graphics.TOP | Graphics.LEFT);
    }

    // ================================================================
    // Number Rendering
    // ================================================================

    /**
     * Draw a numeric string using the digit strip image (images[0]) at (x, y).
     * Non-digit characters advance by 3 pixels.
     */
    private void drawDigits(final String numStr, int x, final int y, final Graphics g) {
        // The strip holds digits 0 to 9 side by side. Clipping to one cell and shifting the sheet
        // left by idx cells shows just that digit, and each digit advances digitW + 1. The clip is
        // left on the last digit, so callers must set it again.
        final Image digitSheet = this.images[0];
        final int digitW = this.images[0].getWidth() / 10;
        final int digitH = this.images[0].getHeight();

        for (int i = 0; i < numStr.length(); i++) {
            final int idx = "0123456789".indexOf(numStr.charAt(i));
            if (idx < 0) {
                x += 3;
            } else {
                g.setClip(x, y, digitW, digitH);
                g.drawImage(digitSheet, x - digitW * idx, y, Graphics.TOP | Graphics.LEFT);
                x += digitW + 1;
            }
        }
    }

    /**
     * Decode a UTF-8 byte array to a String.
     * Handles 1-byte, 2-byte, and 3-byte sequences; skips BOM characters.
     */
    private static String decodeUtf8(final byte[] s) {
        // Lead bytes below 224 take one continuation byte and all others take two, so 4-byte
        // sequences are not handled. A sequence cut off at the end of the array throws
        // ArrayIndexOutOfBoundsException. The output never has more chars than input bytes, so tmp
        // of length n is always big enough.
        final int n = s.length;
        final char[] tmp = new char[n];
        int j = 0;
        for (int i = 0; i < n; ++i) {
            int c = s[i] & 0xFF;
            if (c >= 128) {
                if (c < 224) {
                    c = ((c & 0x1F) << 6 | // 2-byte sequence
                          (s[++i] & 0x3F));
                } else {
                    c = ((c & 0xF) << 12 | // 3-byte sequence
                          (s[++i] & 0x3F) << 6 |
                          (s[++i] & 0x3F));
                }
                // U+FEFF can only come from a 3-byte sequence, so the check sits inside the
                // multi-byte branch.
                if (c == 65279) continue; // skip BOM
            }
            tmp[j++] = (char) c;
        }
        return new String(tmp, 0, j);
    }

    // ================================================================
    // Main Game Loop (Runnable)
    // ================================================================

    public final void run() {
        Thread.yield();

        // Enforce minimum frame interval of 40ms
        if (System.currentTimeMillis() - lastFrameTime < 40L) {
            // The loop runs at most one step every 40 ms; earlier calls only reschedule. Every
            // timer in the states below subtracts 40 per step on that basis.
            Display.getDisplay(GameMidlet.midlet).callSerially(this);
            return;
        }
        // Returning without callSerially stops the loop while another Displayable is current.
        // showNotify starts it again.
        if (Display.getDisplay(GameMidlet.midlet).getCurrent() != this) return;

        switch (gameState) {
            case STATE_SPLASH1: {
                if (stateTimer > 0) {
                    stateTimer -= 40;
                } else {
                    // Free the current image before loading the next
                    BubbleGame.backgroundImg = null;
                    System.gc();
                    BubbleGame.backgroundImg = loadImage("/l.png");
                    gameState = STATE_SPLASH2;
                    stateTimer = 3000;
                    repaint();
                }
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;
            }

            case STATE_SPLASH2: {
                if (stateTimer > 0) {
                    stateTimer -= 40;
                } else {
                    BubbleGame.backgroundImg = null;
                    System.gc();
                    BubbleGame.backgroundImg = loadImage("/s.png");
                    gameState = STATE_LOADING;
                    stateTimer = 3000;
                    repaint();
                }
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;
            }

            case STATE_IN_LEVEL:
                // IN LEVEL — main gameplay
                updatePlayer();
                updateEnemies();
                updatePickups();
                updateWalls();
                if (timeLeft > 0) {
                    timeLeft -= 40;
                    // All bubbles and particles gone: level cleared
                    if (countActive(enemyX) == 0 && countActive(particleX) == 0) {
                        // Particles must also be gone, so the last pop effect plays out before
                        // bonus counting starts.
                        gameState = STATE_TIME_BONUS;
                        repaint();
                    }
                } else {
                    loseLife();
                }
                updateParticles();
                // Fall through to decrement shake timer and repaint
            case STATE_LEVEL_CLEARED:
            case STATE_LIFE_LOST:
            case STATE_GAME_OVER:
                if (shakeTimer > 0) {
                    // shakeTimer starts at 25 and drops 2 per frame. drawMessageBox shakes by
                    // up to shakeTimer / 5 pixels: 5 at first, then 0 after 11 frames once the
                    // timer is below 5.
                    shakeTimer -= 2;
                }
                repaint();
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;

            case STATE_LEVEL_START:
                // Level start message: no shake
                shakeTimer = 0;
                repaint();
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;

            case STATE_LOADING:
                // LOADING — show progress bar while loading assets
                if (!assetsLoaded) {
                    playMenuMusic();
                    // Load /0.png ... /6.png
                    final byte[] imageIds = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
                    // Image slot 7 is not loaded from a file; initLevel draws it.
                    this.loadTotal = imageIds.length;
                    for (int i = 0; i < this.loadTotal; ++i) {
                        this.loadIndex = i;
                        // repaint plus serviceRepaints draws the progress bar now. The loading
                        // runs inside this single run step, so no other paint would happen before
                        // it ends.
                        repaint();
                        serviceRepaints();
                        System.gc();
                        try {
                            this.images[imageIds[i]] = Image.createImage(new StringBuffer().append("/").append(imageIds[i]).append(".png").toString());
                        } catch (Exception ex) {
                            // skip failed load
                        }
                    }
                    // loadSprites needs images 1, 2 and 4 and renders every bubble image.
                    // spawnEnemy reads those images, so no level can start before this point.
                    assetsLoaded = true;
                    loadSprites();
                }
                // Wait for load delay then show main menu
                if (stateTimer > 0) {
                    stateTimer -= 40;
                    Display.getDisplay(GameMidlet.midlet).callSerially(this);
                    break;
                }
                // The main menu is driven from keyPressed. The loop is not rescheduled here, and
                // lastFrameTime is not updated.
                showMainMenu();
                return;

            // Counting goes on until the time is used up and the last bonus particles are gone.
            // The counting effect therefore finishes before the next level is set up.
            case STATE_TIME_BONUS:
                // Time bonus counting after the last bubble popped
                if (timeLeft <= 0 && countActive(particleX) == 0) {
                    // Advance to next level
                    level++;
                    textDismissed = false;
                    // Every 3rd level shows a cutscene image
                    if (level % 3 == 0) {
                        // Levels 3, 6, up to 24 show /b0.png to /b7.png, using index level / 3 -
                        // 1. A missing file leaves no cutscene, and the message appears over the
                        // game. unlockedCount only grows, so replaying earlier levels keeps the
                        // gallery contents.
                        try {
                            final int cidx = level / 3 - 1;
                            cutsceneImage = Image.createImage(new StringBuffer().append("/b").append(cidx).append(".png").toString());
                        } catch (Exception ex) {
                            cutsceneImage = null;
                        }
                        // Update gallery unlock count
                        if (level / 3 > unlockedCount) {
                            unlockedCount = level / 3;
                        }
                    }
                    gameState = STATE_LEVEL_CLEARED;
                    shakeTimer = 25;
                } else {
                    if (timeLeft > 0) {
                        // Convert time into score, spawn yellow particles at the time bar end
                        timeLeft -= 2000;
                        // The particles appear at the end of the time bar. (timeLeft / 100 << 16)
                        // / (limit / 100 << 8) is the remaining fraction in 8.8 fixed point, and
                        // << 15 >> 16 scales it to 128 pixels. Example: with 30000 of 60000 ms
                        // left the fraction is 128, giving 64, the bar's midpoint.
                        spawnParticles(((timeLeft / 100 << 16) / (getTimeLimit() / 100 << 8) << 15 >> 16) + cameraX, playTop, 16776960, 2);
                        // Each frame turns 2 seconds into 10 points, so 30 seconds left take 15
                        // frames and give 150 points.
                        addScore(10);
                    } else {
                        redrawNeeded = true;
                    }
                    updateParticles();
                }
                repaint();
                Display.getDisplay(GameMidlet.midlet).callSerially(this);
                break;

            default:
                break;
        }

        lastFrameTime = System.currentTimeMillis();
    }

    // ================================================================
    // Key Processing Helpers
    // ================================================================

    /**
     * Update boolean flags for the current key state.
     * @param keyCode raw key code
     */
    private void updateKeyFlags(final int keyCode) {
        // The soft keys match by absolute value, so 21 and -21 both count as the left soft key.
        leftSoftPressed  = keyDown && Math.abs(keyCode) == 21;
        rightSoftPressed = keyDown && Math.abs(keyCode) == 22;
        confirmPressed = keyDown && (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE);
        leftPressed    = keyDown && (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT);
        rightPressed   = keyDown && (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT);
        upPressed      = keyDown && (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP);
        downPressed    = keyDown && (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN);
    }

    /**
     * Reset key state, update flags, repaint and reschedule the loop.
     */
    private void requestRepaint() {
        // Clearing the action and flags stops later checks in the same keyPressed call from acting
        // on this key again until updateKeyFlags runs.
        gameAction = 9999;
        updateKeyFlags(9999);
        repaint();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    // ================================================================
    // keyPressed — central input dispatch
    // ================================================================

    protected final void keyPressed(final int keyCode) {
        keyDown = true;
        gameAction = 9999;
        // Soft keys skip getGameAction, which MIDP allows to throw IllegalArgumentException for a
        // code it does not map. 9999 matches no game action.
        if (Math.abs(keyCode) != 21 && Math.abs(keyCode) != 22) {
            gameAction = super.getGameAction(keyCode);
        }
        // First switch: splash, loading and sound question
        switch (gameState) {
            case STATE_SPLASH1:
            case STATE_LOADING:
                // Confirm skips the wait
                updateKeyFlags(keyCode);
                // Confirm zeroes the timer, so the next run step moves on straight away.
                if (confirmPressed) stateTimer = 0;
                break;

            case 19: {
                // The first-run question: the left soft key turns music and sound effects on, the
                // right soft key turns them off. Either answer is saved and leads to the first
                // splash.
                if (Math.abs(keyCode) == 21) {
                    musicOn = true;
                    soundEffectsOn = true;
                    saveSettings();
                    gameState = STATE_SPLASH1;
                    stateTimer = 3000;
                }
                if (Math.abs(keyCode) == 22) {
                    musicOn = false;
                    soundEffectsOn = false;
                    saveSettings();
                    gameState = STATE_SPLASH1;
                    stateTimer = 3000;
                }
                requestRepaint();
                break;
            }

            default:
                break;
        }

        // The flags are recomputed because the first switch may have changed the state and cleared
        // them through requestRepaint.
        updateKeyFlags(keyCode);
        // Second switch: menus
        switch (gameState) {
            case 3: {
                // Main menu navigation
                if (upPressed) {
                    // Item 0 (Continue) can only be selected while a saved game exists. Without
                    // one, navigation wraps between item 1 and the last item.
                    if (menuIndex > (BubbleGame.hasSaveGame ? 0 : 1)) {
                        menuIndex--;
                    } else {
                        menuIndex = this.mainMenuItems.size() - 1;
                    }
                    requestRepaint();
                } else if (downPressed) {
                    menuIndex = (menuIndex < this.mainMenuItems.size() - 1) ? (menuIndex + 1) : (BubbleGame.hasSaveGame ? 0 : 1);
                    requestRepaint();
                } else if (confirmPressed) {
                    // Menu item 0 = Continue saved game
                    if (menuIndex == 0) {
                        stopMusic();
                        // loadGame starts a new game first and only then overwrites it from the
                        // save. A missing or unreadable save therefore still leads to a playable
                        // game.
                        loadGame();
                    }
                    // Menu item 1 = New Game
                    if (menuIndex == 1) {
                        stopMusic();
                        startNewGame();
                    } else if (menuIndex == 2) {
                        // Menu item 2 = Gallery
                        galleryIndex = 0;
                        cutsceneImage = null;
                        gameState = 20;
                    } else if (menuIndex == 3) {
                        // Menu item 3 = Instructions from /ins.d
                        this.helpLines = null;
                        System.gc();
                        this.readTextFile("/ins.d");
                        // Example: with lineHeight 10 this gives 111 / 11 - 1 = 9 lines per page.
                        this.linesPerPage = 111 / (lineHeight + 1) - 1;
                        final String src = sharedBuf.toString();
                        // Maximum line width in pixels
                        final int wrapWidth = 102;
                        final char[] s = src.toCharArray();
                        final Vector lines = new Vector();
                        int last = 0;
                        int lastSpace = 0;
                        final int n = s.length;
                        // Word wrap works at each space or newline by measuring the text since
                        // last. A space that still fits is only remembered as a break point; a
                        // newline that fits ends the line. When the text no longer fits, the line
                        // ends at the last remembered space, and a newline is then examined again
                        // through --i against the new line.
                        for (int i = 0; i < n; ++i) {
                            if (s[i] == ' ' || s[i] == '\n') {
                                if (textFont.charsWidth(s, last, i - last) < wrapWidth) {
                                    if (s[i] == '\n') {
                                        lines.addElement(new String(s, last, i - last));
                                        last = i + 1;
                                        lastSpace = last;
                                    } else {
                                        lastSpace = i;
                                    }
                                } else {
                                    lines.addElement(new String(s, last, lastSpace - last));
                                    last = lastSpace + 1;
                                    lastSpace = i;
                                    if (s[i] == '\n') {
                                        --i;
                                    }
                                }
                            }
                        }
                        // The tail after the last separator is added whole if it fits; otherwise
                        // it is split once at the last remembered space.
                        if (last < n) {
                            if (textFont.charsWidth(s, last, s.length - last) < wrapWidth) {
                                lines.addElement(new String(s, last, n - last));
                            } else {
                                lines.addElement(new String(s, last, lastSpace - last));
                                lines.addElement(new String(s, lastSpace + 1, s.length - lastSpace - 1));
                            }
                        }
                        System.gc();
                        this.helpLines = lines;
                        // This rounds up. Example: 20 lines at 9 per page give 2 full pages plus 1
                        // partial page, 3 in all.
                        this.pageCount = this.helpLines.size() / this.linesPerPage + ((this.helpLines.size() % this.linesPerPage > 0) ? 1 : 0);
                        this.pageIndex = 0;
                        gameState = 11;
                    } else if (menuIndex == 4) {
                        // Settings screen
                        gameState = 8;
                    } else if (menuIndex == 5) {
                        // High score screen
                        gameState = 0;
                        createHighScoreScreen();
                        Display.getDisplay(GameMidlet.midlet).setCurrent(this.highScoreScreen);
                        this.highScoreScreen.activate();
                        Thread.yield();
                    } else if (menuIndex == 6) {
                        // Quit game
                        gameState = 0;
                        GameMidlet.midlet.destroyApp(true);
                        GameMidlet.midlet.notifyDestroyed();
                        GameMidlet.midlet = null;
                    }
                    // State 0 means another screen took over or the application is closing, so the
                    // loop is not rescheduled.
                    if (gameState != 0) {
                        requestRepaint();
                    }
                }
                break;
            }

            case 18:
            case 8: {
                // Settings screen navigation (items 0–3)
                if (upPressed) {
                    // Settings rows are 0 to 3 and wrap at both ends.
                    if (settingsIndex > 0) {
                        settingsIndex--;
                    } else {
                        settingsIndex = 3;
                    }
                    requestRepaint();
                }
                if (downPressed) {
                    if (settingsIndex < 3) {
                        settingsIndex++;
                    } else {
                        settingsIndex = 0;
                    }
                    requestRepaint();
                }
                if (rightPressed) {
                    if (settingsIndex == 1) {
                        musicOn = !musicOn;
                        // In the settings opened from the pause menu (state 18), turning music on
                        // does not start the menu music.
                        if (!musicOn) {
                        	stopMusic();
                        } else if (gameState == 8) {
                        	playMenuMusic();
                        }
                    }
                    if (settingsIndex == 2) {
                        // Volume changes in steps of 5 within 0 to 100. A value that starts as a
                        // multiple of 5 stays in that range.
                        if (musicVolume < 100) {
                            musicVolume += 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (settingsIndex == 3) {
                        soundEffectsOn = !soundEffectsOn;
                        refreshAudio();
                    }
                    if (settingsIndex == -1) {
                        if (soundVolume < 100) {
                            soundVolume += 5;
                        }
                        refreshAudio();
                    }
                    if (settingsIndex == 0) {
                        vibrationOn = !vibrationOn;
                        // A short vibration confirms the option is now on; vibrate does nothing
                        // while it is off.
                        if (vibrationOn) {
                            vibrate(200);
                        }
                    }
                    requestRepaint();
                }
                if (leftPressed) {
                    if (settingsIndex == 1) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                        	stopMusic();
                        } else if (gameState == 8) {
                        	playMenuMusic();
                        }
                    }
                    if (settingsIndex == 2) {
                        if (musicVolume > 0) {
                            musicVolume -= 5;
                        }
                        setMusicVolume(musicVolume);
                    }
                    if (settingsIndex == 3) {
                        soundEffectsOn = !soundEffectsOn;
                    }
                    if (settingsIndex == -1) {
                        if (soundVolume > 0) {
                            soundVolume -= 5;
                        }
                        refreshAudio();
                    }
                    if (settingsIndex == 0) {
                        vibrationOn = !vibrationOn;
                    }
                    requestRepaint();
                }
                if (confirmPressed) {
                    if (settingsIndex == 0) {
                        vibrationOn = !vibrationOn;
                        if (vibrationOn) {
                            vibrate(200);
                        }
                    }
                    if (settingsIndex == 1) {
                        musicOn = !musicOn;
                        if (!musicOn) {
                        	stopMusic();
                        } else if (gameState == 8) {
                        	playMenuMusic();
                        }
                    }
                    if (settingsIndex == 3) {
                        soundEffectsOn = !soundEffectsOn;
                    }
                    requestRepaint();
                }
                if (leftSoftPressed) {
                    // Discard changes by reloading the stored settings
                    stopMusic();
                    loadSettings();
                    // The same screen serves the main menu (state 8) and the pause menu (state
                    // 18). Each returns to the menu it came from; the main menu comes back with
                    // Settings selected.
                    if (gameState == 8) {
                        menuIndex = 4;
                        showMainMenu();
                    }
                    if (gameState == 18) {
                        showPauseMenu();
                    }
                    requestRepaint();
                }
                // The right soft key keeps the changes by writing them to store "A" before
                // leaving.
                if (rightSoftPressed) {
                    saveSettings();
                    if (gameState == 8) {
                        menuIndex = 4;
                        showMainMenu();
                    }
                    if (gameState == 18) {
                        showPauseMenu();
                    }
                }
                break;
            }

            case 11: {
                // Instructions page navigation
                if (downPressed) {
                    if (this.pageIndex < this.pageCount - 1) {
                        ++this.pageIndex;
                        requestRepaint();
                    }
                } else if (upPressed) {
                    if (this.pageIndex > 0) {
                        --this.pageIndex;
                        requestRepaint();
                    }
                } else if (confirmPressed || leftSoftPressed) {
                    menuIndex = 3;
                    showMainMenu();
                    requestRepaint();
                }
                break;
            }

            case 17: {
                // Pause menu navigation
                if (upPressed) {
                    if (menuIndex > 0) {
                        --menuIndex;
                    } else {
                        menuIndex = this.pauseMenuItems.size() - 1;
                    }
                    requestRepaint();
                }
                if (downPressed) {
                    if (menuIndex < this.pauseMenuItems.size() - 1) {
                        ++menuIndex;
                    } else {
                        menuIndex = 0;
                    }
                    requestRepaint();
                }
                if (confirmPressed) {
                    // Pause menu item 0 = Continue
                    if (menuIndex == 0) {
                        // The game resumes without restarting the level.
                        gameState = STATE_IN_LEVEL;
                        repaint();
                    }
                    // Pause menu item 1 = Restart game
                    if (menuIndex == 1) {
                        System.gc();
                        level = 0;
                        startNewGame();
                        repaint();
                    }
                    // Pause menu item 2 = Settings
                    if (menuIndex == 2) {
                        gameState = 18;
                        repaint();
                    }
                    // Pause menu item 3 = Save and go to main menu
                    if (menuIndex == 3) {
                        saveGame();
                        System.gc();
                        stopMusic();
                        showMainMenu();
                        // This is set after showMainMenu so Continue is highlighted when the save
                        // just written exists.
                        menuIndex = (BubbleGame.hasSaveGame ? 0 : 1);
                    }
                    requestRepaint();
                }
                break;
            }

            case 20: {
                // Gallery — navigate through unlocked cutscene images
                if (leftPressed) {
                    if (galleryIndex > 0) {
                        --galleryIndex;
                        cutsceneImage = null;
                        requestRepaint();
                    }
                } else if (rightPressed) {
                    if (galleryIndex < unlockedCount - 1) {
                        ++galleryIndex;
                        cutsceneImage = null;
                        requestRepaint();
                    }
                } else if (confirmPressed || leftSoftPressed) {
                    menuIndex = 2;
                    showMainMenu();
                    requestRepaint();
                }
                break;
            }

            default:
                break;
        }

        // The flags are recomputed again for the same reason. Menu handlers clear them through
        // requestRepaint, and the state may now be an in-level or message state.
        updateKeyFlags(keyCode);

        // Third switch: in-game input and message screens
        switch (gameState) {
            case STATE_IN_LEVEL: {
                // Diagonal keys 1, 3, 7, 9 set two direction bits
                if (keyCode == Canvas.KEY_NUM9) {
                    // down + right
                    keyMask = (keyMask | 0x40 | 0x20);
                    // Diagonal keys set two bits and clear the opposite two. Example: key 9 sets
                    // down and right and clears up and left.
                    keyMask &= 0xFFFFFFF9;
                } else if (keyCode == Canvas.KEY_NUM3) {
                    // up + right
                    keyMask = (keyMask | 0x02 | 0x20);
                    keyMask &= 0xFFFFFFBB;
                } else if (keyCode == Canvas.KEY_NUM7) {
                    // down + left
                    keyMask = (keyMask | 0x40 | 0x04);
                    keyMask &= 0xFFFFFFDD;
                } else if (keyCode == Canvas.KEY_NUM1) {
                    // up + left
                    keyMask = (keyMask | 0x02 | 0x04);
                    keyMask &= 0xFFFFFF9F;
                } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
                    keyMask |= 0x40;
                } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
                    keyMask |= 0x02;
                } else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
                    // Left and right exclude each other: pressing one clears the other's bit.
                    keyMask |= 0x04;
                    keyMask &= 0xFFFFFFDF;
                } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
                    keyMask |= 0x20;
                    keyMask &= 0xFFFFFFFB;
                } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
                    keyMask |= 0x100;
                }
                // Either soft key opens the pause menu.
                if (leftSoftPressed || rightSoftPressed) {
                    showPauseMenu();
                    return;
                }
                break;
            }

            case STATE_LEVEL_CLEARED: {
                // Level cleared — dismiss cutscene text or advance to next level
                if (rightSoftPressed || confirmPressed) {
                    // With a cutscene, the first key only hides the message so the picture can be
                    // seen; the next key continues.
                    if (cutsceneImage != null && !textDismissed) {
                        // First keypress dismisses the message over the cutscene
                        textDismissed = true;
                        repaint();
                        return;
                    }
                    // Levels 0 to 23 exist, so reaching 24 ends the game.
                    if (level >= 24) {
                        // All levels complete
                        gameState = STATE_FINAL_SCORES;
                        deleteSavedGame();
                        playMusic("/mgc.mid", -1);
                    } else {
                        showLevelIntro();
                        saveGame();
                    }
                    // saveSettings also stores unlockedCount, which may have grown at this level
                    // change.
                    saveSettings();
                    repaint();
                    return;
                }
                break;
            }

            case STATE_LIFE_LOST: {
                // Life lost — restart the level
                if (rightSoftPressed || confirmPressed) {
                    // This restarts the same level with full time; score and remaining lives carry
                    // over.
                    initLevel();
                    gameState = STATE_IN_LEVEL;
                    requestRepaint();
                    return;
                }
                break;
            }

            case STATE_LEVEL_START: {
                // Level start acknowledged — start gameplay
                if (confirmPressed) {
                    gameState = STATE_IN_LEVEL;
                    requestRepaint();
                    return;
                }
                break;
            }

            case STATE_FINAL_SCORES: {
                // All levels done — high score entry
                if (rightSoftPressed || confirmPressed) {
                    System.gc();
                    createHighScoreScreen();
                    // The high score screen is shown only for a qualifying score. showMainMenu
                    // runs in both cases, so the canvas state is the main menu underneath.
                    if (this.highScoreScreen.isHighScore(BubbleGame.score)) {
                        this.highScoreScreen.enterScore(BubbleGame.score);
                        Display.getDisplay(GameMidlet.midlet).setCurrent(this.highScoreScreen);
                        this.highScoreScreen.activate();
                        Thread.yield();
                    } else {
                        this.highScoreScreen = null;
                        System.gc();
                    }
                    showMainMenu();
                    menuIndex = (BubbleGame.hasSaveGame ? 0 : 1);
                    return;
                }
                break;
            }

            // Only the right soft key leaves the game-over screen; the final-scores screen also
            // accepts confirm.
            case STATE_GAME_OVER: {
                // Game over — high score entry
                if (rightSoftPressed) {
                    System.gc();
                    createHighScoreScreen();
                    if (this.highScoreScreen.isHighScore(BubbleGame.score)) {
                        this.highScoreScreen.enterScore(BubbleGame.score);
                        Display.getDisplay(GameMidlet.midlet).setCurrent(this.highScoreScreen);
                        this.highScoreScreen.activate();
                        Thread.yield();
                    } else {
                        this.highScoreScreen = null;
                        System.gc();
                    }
                    showMainMenu();
                    menuIndex = (BubbleGame.hasSaveGame ? 0 : 1);
                }
                break;
            }

            default:
                break;
        }

    }

    // ================================================================
    // keyReleased
    // ================================================================

    protected final void keyReleased(final int keyCode) {
        // keyReleased runs in every state, so a key released after leaving a level still clears
        // its bit.
        gameAction = 9999;
        if (Math.abs(keyCode) != 21 && Math.abs(keyCode) != 22) {
            gameAction = super.getGameAction(keyCode);
        }

        // Each diagonal release clears both bits its press set. Example: key 9 clears down and
        // right.
        if (keyCode == Canvas.KEY_NUM9) {
            keyMask &= 0xFFFFFF9F;
        } else if (keyCode == Canvas.KEY_NUM3) {
            keyMask &= 0xFFFFFFDD;
        } else if (keyCode == Canvas.KEY_NUM7) {
            keyMask &= 0xFFFFFFBB;
        } else if (keyCode == Canvas.KEY_NUM1) {
            keyMask &= 0xFFFFFFF9;
        } else if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            keyMask &= 0xFFFFFFBF;
        } else if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            keyMask &= 0xFFFFFFFD;
        } else if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            keyMask &= 0xFFFFFFFB;
        } else if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            keyMask &= 0xFFFFFFDF;
        } else if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            keyMask &= 0xFFFFFEFF;
        }

        // With keyDown false, updateKeyFlags clears every flag.
        keyDown = false;
        updateKeyFlags(keyCode);
    }

    // ================================================================
    // Rendering: helper draw methods
    // ================================================================

    /**
     * Draw a small rounded label box at the bottom of the screen.
     * @param graphics graphics context
     * @param text label string
     * @param leftSide if true the box is at the left (x=4), else at the right (x=70)
     */
    final void drawLabelBox(final Graphics graphics, final String text, final boolean leftSide) {
        final int boxH     = BubbleGame.lineHeight + 3;
        // Both boxes are 54 wide. The right one spans 70 to 124, mirroring the left one's 4-pixel
        // margin.
        final int boxX     = leftSide ? 4 : 70;
        final int boxY     = 116 - boxH - 4;
        final int boxW     = 54;
        // All layout assumes a 128 by 116 drawing area.
        graphics.setClip(0, 0, 128, 116);

        // Shadow
        graphics.setColor(0);
        graphics.fillRoundRect(boxX - 4, boxY - 4, boxW + 8, boxH + 8, 15, 15);

        // Fill
        graphics.setColor(40382);
        graphics.fillRoundRect(boxX, boxY, boxW, boxH, 15, 15);

        graphics.setClip(boxX, boxY, boxW, boxH);

        graphics.setColor(0);
        drawCenteredString(text.toLowerCase(), boxY + 1, graphics);
    }

    private void drawBackLabel(final Graphics graphics) {
        drawLabelBox(graphics, loadText("17"), true);
    }

    /**
     * Draw a full-width bar across the middle of the screen with a centered title.
     * @param graphics graphics context
     * @param title title string
     */
    private void drawHeaderBar(final Graphics graphics, final String title) {
        graphics.setClip(0, 0, 128, 116);
        // Bar fill
        graphics.setColor(40382);
        // The bar is vertically centred in the 116-pixel area.
        graphics.fillRect(0, (116 - lineHeight) / 2 - 1, 128, lineHeight + 2);
        // Text
        graphics.setColor(0);
        drawCenteredString(title.toLowerCase(), (116 - lineHeight) / 2, graphics);
        // Border
        graphics.setColor(0);
        graphics.drawRect(0, (116 - lineHeight) / 2 - 1, 127, lineHeight + 2);
    }

    /**
     * Set the panel margins and draw the menu background (black + centered background image).
     * @param graphics graphics context
     */
    private void drawMenuBackground(final Graphics graphics) {
        panelX      = 16;
        // panelMargin covers both side margins, so panels are 128 - 32 = 96 pixels wide.
        panelMargin = panelX << 1;
        graphics.setClip(0, 0, 128, 116);
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 116);
        if (BubbleGame.backgroundImg != null) {
            graphics.drawImage(BubbleGame.backgroundImg, 64, 58, Graphics.VCENTER | Graphics.HCENTER);
        }
    }

    /**
     * Draw a panel title in white, left aligned within the panel.
     * @param graphics graphics context
     * @param title title text
     * @param startY top Y of the title row
     */
    private void drawPanelTitle(final Graphics graphics, final String title, final int startY) {
        graphics.setClip(panelX, 0, 128 - panelMargin, 116);
        sharedBuf.setLength(0);
        sharedBuf.append(title.toLowerCase());
        graphics.setColor(16777215);
        drawLeftText(sharedBuf.toString(), startY + 1, graphics);
    }

    /**
     * Draw a single menu item row: highlighted background for selected,
     * dark border line at bottom.
     */
    private void drawMenuItem(final Graphics graphics, final String label, final int y, final boolean selected) {
        if (selected) {
            graphics.setColor(40382);
            graphics.fillRect(panelX, y - 1, 128 - panelMargin, lineHeight + 3);
            graphics.setColor(0);
        } else {
            graphics.setColor(13235963);
            graphics.fillRect(panelX, y - 1, 128 - panelMargin, lineHeight + 3);
            graphics.setColor(0);
        }
        drawCenteredString(label.toLowerCase(), y, graphics);
        // Bottom border
        graphics.setColor(0);
        graphics.fillRect(panelX, y + lineHeight, 128 - panelMargin, 2);
    }

    /**
     * Draw a settings row with a label on the left and a value right-aligned.
     * Selected rows get a highlight fill.
     */
    private void drawMenuItemValue(final Graphics graphics, final String label, final String value, final int startY, final boolean selected) {
        graphics.setClip(panelX, 0, 128 - panelMargin, 116);
        graphics.setColor(0);
        if (selected) {
            graphics.setColor(40382);
            graphics.fillRect(panelX, startY - 1, 128 - panelMargin, lineHeight + 2);
            graphics.setColor(0);
        }
        // Left label
        drawLeftText(label.toLowerCase(), startY, graphics);
        // Right value
        graphics.setClip(panelX, 0, 128 - panelMargin, 116);
        drawRightText(value.toLowerCase(), startY, graphics);
        // Bottom border
        graphics.setColor(0);
        graphics.fillRect(panelX, startY + lineHeight, 128 - panelMargin, 2);
        graphics.setColor(0);
    }

    /**
     * Draw the settings panel: title row plus vibration, music, music volume
     * and sound effects rows.
     */
    private void drawSettingsMenu(final Graphics graphics) {
        final int rowH = BubbleGame.lineHeight + 3;

        drawBackLabel(graphics);
        drawLabelBox(graphics, loadText("16"), false);

        graphics.setClip(0, 0, 128, 116);
        // Title row plus four setting rows
        final int boxTotalH = rowH * 5;
        int boxY = (116 - boxTotalH) / 2;
        if (gameState == 8) {
            // In the main-menu settings the panel sits at four sixths of the free space, like the
            // main menu; from the pause menu it is centred. Example: with lineHeight 10 the panel
            // is 65 high, giving 25 when centred and 32 here.
            boxY = (116 - boxTotalH) / 6 << 2;
        }
        // Drop shadow
        graphics.setColor(0);
        graphics.fillRoundRect(panelX - 4, boxY - 4, 128 - panelMargin + 8, boxTotalH + 7, 15, 15);
        // Main panel
        graphics.setColor(13235963);
        graphics.fillRect(panelX, boxY, 128 - panelMargin, boxTotalH - 1);
        // Title row
        graphics.setColor(0);
        graphics.fillRect(panelX, boxY, 128 - panelMargin, rowH);
        drawPanelTitle(graphics, loadText("4"), boxY);
        int rowY = boxY + rowH;
        // Row r is highlighted exactly when r equals settingsIndex. The test accepts rowY from
        // selectedY to selectedY + rowH, and the -1 offset lets only row settingsIndex fall in
        // that range.
        final int selectedY = rowY + settingsIndex * rowH - 1;
        graphics.setColor(0);
        // Row 0: Vibration
        drawMenuItemValue(graphics, loadText("11"),
            vibrationOn ? loadText("18") : loadText("19"),
            rowY, rowY >= selectedY && rowY <= selectedY + rowH);
        rowY += rowH;
        // Row 1: Music
        drawMenuItemValue(graphics, loadText("12"),
            musicOn ? loadText("18") : loadText("19"),
            rowY, rowY >= selectedY && rowY <= selectedY + rowH);
        rowY += rowH;
        // Row 2: Music Volume
        drawMenuItemValue(graphics, loadText("13"), musicVolume + "%", rowY, rowY >= selectedY && rowY <= selectedY + rowH);
        rowY += rowH;
        // Row 3: Sound Effects
        drawMenuItemValue(graphics, loadText("14"),
            soundEffectsOn ? loadText("18") : loadText("19"),
            rowY, rowY >= selectedY && rowY <= selectedY + rowH);
    }

    /**
     * Check if an object at x with width w appears on screen.
     * @return true if object is at least partially visible
     */
    private static boolean isVisible(final int x, final int w) {
        if (x > BubbleGame.cameraX + 128) return false;
        if (x + w < BubbleGame.cameraX) return false;
        return true;
    }

    // ================================================================
    // Main in-level draw routine
    // ================================================================

    private void drawGame(final Graphics gfx) {
        int y;
        gfx.setClip(0, 0, 128, 116);
        // statusBarY centres the digits vertically in the status bar.
        final int statusBarY = (BubbleGame.playTop - digitHeight) / 2;

        // ---- Redraw the status bar only when needed ----
        if (redrawNeeded) {
            // The status bar is drawn only when redrawNeeded is set. Other paints clip the
            // playfield below playTop and leave the bar area untouched.
            gfx.setClip(0, 0, 128, playTop);
            gfx.setColor(7620765);
            gfx.fillRect(0, 0, 128, playTop);

            gfx.setColor(2829877);
            gfx.fillRect(0, 0, 128, 1);
            gfx.fillRect(0, playTop - 1, 128, 1);

            gfx.setColor(13608690);
            gfx.fillRect(0, 1, 128, 1);

            // Draw life icons (one per life)
            int lx = 20;
            for (int i = 0; i < lives; i++) {
                // Each icon is centred on lx and the bar's middle.
                gfx.drawImage(images[4], lx, playTop / 2, Graphics.VCENTER | Graphics.HCENTER);
                lx += lifeSpacing;
            }
            gfx.setClip(0, 0, 128, 116);

            // Level icon and number
            gfx.drawImage(images[5], 60, playTop / 2 + 1, Graphics.VCENTER | Graphics.HCENTER);
            sharedBuf.setLength(0);
            sharedBuf.append(level + 1);
            drawDigits(sharedBuf.toString(), 70, statusBarY, gfx);

            // Score, right-aligned
            sharedBuf.setLength(0);
            sharedBuf.append(score);
            // This right-aligns approximately. Example: with digitWidth 6 and score 1234, the
            // digits take 4 * 7 = 28 pixels, start at 128 - 30 = 98 and end at 126.
            final int scoreRight = 128 - (sharedBuf.length() + 1) * digitWidth;
            drawDigits(sharedBuf.toString(), scoreRight, statusBarY, gfx);

            redrawNeeded = false;
        }

        // ---- Draw level background (tiled pattern image) ----
        gfx.setClip(0, playTop, 128, 116);

        // The offset is taken modulo 128, a multiple of the 32-pixel tile, so the pattern stays
        // aligned with the world as the camera moves. Rows are drawn upward from groundTop.
        final int startX = cameraX % 128;
        final int endX   = 128 + startX;
        for (int x = 0; x < endX; x += tileSize) {
            for (y = groundTop; y > playTop; y -= tileSize) {
                gfx.drawImage(images[7], x - startX, y, Graphics.BOTTOM | Graphics.LEFT);
            }
        }

        // Ground bands
        gfx.setColor(paletteColor(4));
        gfx.fillRect(0, groundTop, 128, groundHeight);
        gfx.fillRect(0, playTop, 128, groundHeight);
        // Ground border lines
        gfx.setColor(0);
        gfx.fillRect(0, groundTop, 128, 2);
        gfx.fillRect(0, playTop + groundHeight - 2, 128, 2);
        // Ground highlight stripes
        gfx.setColor(paletteColor(5));
        gfx.fillRect(0, groundTop + 2, 128, 1);
        gfx.fillRect(0, playTop + groundHeight - 3, 128, 1);
        gfx.setColor(paletteColor(6));
        gfx.fillRect(0, groundTop + 3, 128, 1);

        // ---- Shot draw ----
        if (shotX != -1979) {
            gfx.setColor(2236962);
            // shotHeight is the shot height in 1/256 pixels. The line runs from the ground up to
            // its tip, where images[3] hangs centred.
            y = shotHeight >> 8;
            gfx.fillRect(shotX - cameraX, groundTop - y, 1, y);
            gfx.fillRect(shotX - cameraX - 1, groundTop - y, 1, y);
            if (popsLeft > 1) {
                gfx.fillRect(shotX - cameraX - 1, groundTop - y, 1, y);
            }
            if (popsLeft > 2) {
                gfx.fillRect(shotX - cameraX + 1, groundTop - y, 1, y);
            }
            gfx.drawImage(images[3], shotX - cameraX, groundTop - y, Graphics.TOP | Graphics.HCENTER);
        }

        // ---- Wall draw ----
        final int wallHeight = groundTop - playTop - groundHeight + 3;
        for (int i = 0; i < 10; ++i) {
            if (wallX[i] == -1979) continue;
            final int wallW = wallTiles[i] * blockUnit;
            if (!BubbleGame.isVisible(BubbleGame.wallX[i], wallW)) continue;

            // Wall body
            gfx.setColor(paletteColor(7));
            // The wall body runs from just above the lower edge of the top band to one pixel below
            // groundTop.
            gfx.fillRect(BubbleGame.wallX[i] - cameraX, playTop + groundHeight - 2, wallW, wallHeight);
            gfx.setColor(0);
            gfx.drawRect(BubbleGame.wallX[i] - cameraX, playTop + groundHeight - 2, wallW, wallHeight);

            // Openable walls have a base block with an opening indicator
            if (wallState[i] != -1979) {
                final int shelfY = groundTop - 30;
                gfx.setColor(paletteColor(8));
                gfx.fillRect(BubbleGame.wallX[i] - cameraX, shelfY, wallW, 30);
                gfx.setColor(0);
                gfx.drawRect(BubbleGame.wallX[i] - cameraX, shelfY, wallW, 30);
                // Progress bar filling up
                if (wallState[i] != 0) {
                    // This maps wallTimer 0 to 10 onto the 30-pixel base block. Example: (5 <<
                    // 16) / 2560 is 128, times 7680 is 983040, shifted right 16 gives 15. That is
                    // three pixels per timer step, reaching 30 at 10.
                    final int fill = (BubbleGame.wallTimer[i] << 16) / 2560 * 7680 >> 16;
                    final int fillY = shelfY + (30 - fill);
                    gfx.setColor(paletteColor(9));
                    gfx.fillRect(BubbleGame.wallX[i] - cameraX, fillY, wallW, fill);
                    gfx.setColor(0);
                    gfx.drawRect(BubbleGame.wallX[i] - cameraX, fillY, wallW, fill);
                }
            }
        }

        // ---- Pickup draw ----
        for (int i2 = 0; i2 < pickupX.length; ++i2) {
            if (pickupX[i2] == -1979) continue;
            if (!BubbleGame.isVisible(pickupX[i2], pickupWidth)) continue;
            // Blink when about to expire
            if (pickupTimer[i2] <= 1666 && pickupTimer[i2] % 120 == 0) continue;
            // This is reached only on visible frames. The timer falls from 5000 in steps of 40, so
            // it hits a multiple of 120 every third frame, and those frames are skipped once 1666
            // ms or less remain.
            sprites[2].setFrame(pickupType[i2]);
            sprites[2].setPosition(pickupX[i2] - cameraX, pickupY[i2] >> 8);
            sprites[2].paint(gfx);
        }

        // ---- Bubble draw ----
        gfx.setColor(16777215);
        for (int i = 0; i < enemyX.length; ++i) {
            if (enemyX[i] == -1979) continue;
            final int ex = enemyX[i] >> 8;
            final int ey = enemyY[i] >> 8;
            // Culling uses the bubble's left edge and width in world pixels.
            final int ew = enemySizes[enemyType[i]];
            if (!BubbleGame.isVisible(ex - ew / 2, ew)) continue;
            gfx.drawImage(enemyImages[enemyColorIndex[i]][enemyType[i]], ex - cameraX, ey, Graphics.VCENTER | Graphics.HCENTER);
            // Highlight glint
            final int half = enemySizes[enemyType[i]] / 4;
            final int px   = (enemyX[i] >> 8) - half - cameraX;
            final int py   = (enemyY[i] >> 8) - half;
            // Diameters are 7, 11, 19 and 33 (see loadSprites). The 3-pixel cross is drawn only on
            // the largest type, the 2-pixel corner on type 2, and a single pixel on the two
            // smallest.
            if (enemySizes[enemyType[i]] >= 24) {
                gfx.fillRect(px - 1, py, 3, 1);
                gfx.fillRect(px, py - 1, 1, 3);
            } else if (enemySizes[enemyType[i]] >= 16) {
                gfx.fillRect(px, py, 2, 1);
                gfx.fillRect(px, py, 1, 2);
            } else {
                gfx.fillRect(px, py, 1, 1);
            }
        }

        // ---- Player sprite ----
        if (movingLeft) {
            // Frames 0 to 3 walk left, 4 stands and 5 to 8 walk right, so the player strip must
            // have 9 frames.
            sprites[1].setFrame(walkFrame);
        } else if (movingRight) {
            sprites[1].setFrame(5 + walkFrame);
        } else {
            sprites[1].setFrame(4);
        }
        // playerPos is the player's left edge in 1/32 pixels.
        sprites[1].setPosition((playerPos >> 5) - cameraX, groundTop - playerHeight);
        sprites[1].paint(gfx);

        // ---- Time bar ----
        gfx.setClip(0, 0, 128, 116);
        // Both values are divided by 100 so drawMeter's value << 16 cannot overflow; a 90000 ms
        // limit becomes 900.
        drawMeter(gfx, 16777062, 13421568, 0, playTop - 2, 128, timeLeft / 100, getTimeLimit() / 100);

        gfx.drawImage(images[6], 0, playTop + 1, Graphics.VCENTER | Graphics.LEFT);

        // ---- Particle draw ----
        for (int pi = 0; pi < particleX.length; ++pi) {
            if (particleX[pi] != -1979) {
                gfx.setColor(particleColor[pi]);
                final int half = particleSize[pi] / 2;
                gfx.fillRect(particleX[pi] - half - cameraX, particleY[pi] - half, particleSize[pi], particleSize[pi]);
            }
        }

        // ---- Power-up indicator ----
        if (powerType != -1979) {
            final int powerIconY = 116 - groundHeight + (groundHeight - pickupHeight) / 2;
            final int barY       = powerIconY + pickupHalfHeight - 2;

            int barFill = 0;
            int barShade = 0;
            if (powerType == 2) {
                barFill  = 65280;  // green for slow motion
                barShade = 52224;
            }
            if (powerType == 3) {
                barFill  = 48895;  // blue for triple shot
                barShade = 39116;
            }
            // The meter's maximum, 10000, matches the value powerTimer starts from.
            drawMeter(gfx, barFill, barShade, pickupHalfWidth, barY, 128 - pickupHalfWidth, powerTimer, 10000);

            sprites[2].setFrame(powerType);
            sprites[2].setPosition(0, powerIconY);
            sprites[2].paint(gfx);
        }
    }

    /**
     * Draw a horizontal meter filled to value/max of its width.
     */
    private static void drawMeter(final Graphics graphics, final int fillColor, final int shadeColor, final int x, final int y, final int w, final int value, final int max) {
        // ratio is value / max in 8.8 fixed point, and barW is ratio times w. Example: with value
        // 300, max 600 and w 128, ratio is 128 and barW is 64. max must be positive, and value
        // must stay below 32768 or value << 16 overflows. A bar width of zero or less fills
        // nothing.
        final int ratio = (value << 16) / (max << 8);
        final int barW = ratio * (w << 8) >> 16;
        graphics.setColor(11184810);
        graphics.fillRect(x, y, w, 5);
        graphics.setColor(fillColor);
        graphics.fillRect(x, y, barW, 4);
        graphics.setColor(shadeColor);
        graphics.fillRect(x, y + 4, barW, 1);
        graphics.setColor(0);
        graphics.drawRect(x, y, w - 1, 5);
    }

    // ================================================================
    // Overlay / message helpers
    // ================================================================

    /**
     * Draw a centered message box with shadow and text.
     * Shakes while shakeTimer is running.
     */
    private void drawMessageBox(final Graphics graphics, final String msg) {
        // The box leaves 20 pixels of padding on each side of the text and is centred vertically
        // in the playfield below playTop.
        final int bw = textFont.stringWidth(msg) + 40;
        final int bh = lineHeight + 6;
        int bx = (128 - bw) / 2;
        int by = playTop + (116 - playTop - bh) / 2;

        // randomSigned(shake) returns -(shake - 1) to shake - 1. The shake > 0 test also avoids a
        // modulo by zero.
        final int shake = shakeTimer / 5;
        if (shake > 0) {
            bx += randomSigned(shake);
            by += randomSigned(shake);
        }

        // Shadow
        graphics.setColor(0);
        graphics.fillRoundRect(bx - 4, by - 4, bw + 8, bh + 8, 15, 15);
        // Fill
        graphics.setColor(13235963);
        graphics.fillRoundRect(bx, by, bw, bh, 15, 15);
        // Border
        graphics.setColor(0);
        graphics.drawRect(bx, by, bw, bh);
        // Text
        graphics.setColor(0);
        graphics.drawString(msg, bx + 20, by + 3, Graphics.TOP | Graphics.LEFT);
    }

    // ================================================================
    // paint() — top-level GameCanvas paint dispatch
    // ================================================================

    /** Number of images to load on the loading screen. */
    private int loadTotal = 0;
    /** Current load progress (0..loadTotal-1). */
    private int loadIndex = 0;

    /**
     * paint runs three switches in order: the game world, overlays drawn over it, then the
     * full-screen splash, loading and question screens. The splash and question screens can return
     * early.
     */
    public final void paint(final Graphics graphics) {
        graphics.setFont(textFont);

        // ---- Game-world draws ----
        switch (gameState) {
            // Pause (17) and settings from pause (18) draw the frozen game under their overlay.
            case STATE_IN_LEVEL:
            case 17:
            case 18: {
                drawGame(graphics);
                break;
            }

            case STATE_LEVEL_CLEARED: {
                drawGame(graphics);
                graphics.setClip(0, 0, 128, 116);
                if (cutsceneImage != null) {
                    graphics.drawImage(cutsceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                }
                if (!textDismissed) {
                    drawMessageBox(graphics, getText("27"));
                }
                break;
            }

            case STATE_LIFE_LOST: {
                drawGame(graphics);
                graphics.setClip(0, 0, 128, 116);
                drawMessageBox(graphics, getText("28"));
                sharedBuf.setLength(0);
                sharedBuf.append(getText("3"));
                drawLabelBox(graphics, sharedBuf.toString().toLowerCase(), false);
                break;
            }

            case STATE_LEVEL_START: {
                drawGame(graphics);
                drawMessageBox(graphics, getText("26"));
                break;
            }

            case STATE_FINAL_SCORES: {
                drawMenuBackground(graphics);
                graphics.setClip(0, 0, 128, 116);
                drawHeaderBar(graphics, getText("30"));
                sharedBuf.setLength(0);
                sharedBuf.append(getText("3"));
                drawLabelBox(graphics, sharedBuf.toString().toLowerCase(), false);
                break;
            }

            case STATE_GAME_OVER: {
                drawGame(graphics);
                graphics.setClip(0, 0, 128, 116);
                drawMessageBox(graphics, getText("29"));
                sharedBuf.setLength(0);
                sharedBuf.append(getText("3"));
                drawLabelBox(graphics, sharedBuf.toString().toLowerCase(), false);
                break;
            }

            case STATE_TIME_BONUS: {
                drawGame(graphics);
                break;
            }

            default:
                break;
        }

        // ---- Overlay / menu draws ----
        switch (gameState) {
            case 3: {
                // Main menu
                drawMenuBackground(graphics);

                final int mc = mainMenuItems.size();
                final int ih = lineHeight + 3;
                final int withTitleH = mc * ih + ih;
                // Both terms together always subtract one row, leaving mc * ih. With a save, all
                // seven items show without a title row; without one, the title takes the place of
                // item 0.
                final int menuH = withTitleH - (hasSaveGame ? 0 : ih) - (hasSaveGame ? ih : 0);
                // The panel sits at four sixths of the free space rather than centred. Example:
                // with a 91-pixel menu, (116 - 91) / 6 = 4, shifted left 2 gives a top of 16.
                int menuY = (116 - menuH) / 6 << 2;
                // shadow
                graphics.setColor(0);
                graphics.fillRoundRect(panelX - 4, menuY - 4, 128 - panelMargin + 8, menuH + 8, 15, 15);
                // interior fill
                graphics.setColor(13235963);
                graphics.fillRect(panelX, menuY, 128 - panelMargin, menuH);
                if (!hasSaveGame) {
                    graphics.setColor(0);
                    graphics.fillRect(panelX, menuY, 128 - panelMargin, ih);
                    drawPanelTitle(graphics, loadText("0"), menuY);
                    menuY += ih;
                }
                graphics.setClip(0, 0, 128, 116);
                for (int mi = 0; mi < mc; ++mi) {
                    if (mi < (hasSaveGame ? 0 : 1)) continue;
                    drawMenuItem(graphics, mainMenuItems.elementAt(mi).toString(), menuY + 1, mi == menuIndex);
                    menuY += ih;
                }
                break;
            }

            case 8: {
                drawMenuBackground(graphics);
                drawSettingsMenu(graphics);
                break;
            }

            case 11: {
                // Instructions page
                drawMenuBackground(graphics);

                final int startLine = pageIndex * linesPerPage;
                final int total     = helpLines.size();
                final int lineH     = lineHeight + 1;
                int boxH = linesPerPage * lineH + 2;
                // The last page's box shrinks to the remaining lines.
                if (total - startLine < linesPerPage) {
                    boxH = (total - startLine) * lineH;
                }

                graphics.setClip(0, 0, 128, 116);
                drawBackLabel(graphics);
                if (pageCount > 1) {
                    sharedBuf.setLength(0);
                    sharedBuf.append(pageIndex + 1);
                    sharedBuf.append("/");
                    sharedBuf.append(pageCount);
                    drawLabelBox(graphics, sharedBuf.toString(), false);
                }

                // Background box with rounded corners and shadow
                graphics.setClip(0, 0, 128, 116);
                graphics.setColor(0);
                graphics.fillRoundRect(0, 0, 128, boxH + 8, 15, 15);
                graphics.setColor(13235963);
                graphics.fillRoundRect(4, 4, 120, boxH, 15, 15);

                // Draw each line
                graphics.setClip(0, 0, 128, 116);
                graphics.setColor(0);
                for (int i = startLine; i < total && i < startLine + linesPerPage; ++i) {
                    final String line = (String) helpLines.elementAt(i);
                    drawCenteredString(line, 5 + (i - startLine) * lineH, graphics);
                }
                break;
            }

            case 17: {
                // Pause menu
                final int mc = pauseMenuItems.size() + 1;
                final int ih = lineHeight + 3;
                // mc counts the title row as well as the items.
                final int totalH = mc * ih;
                final int startY  = (116 - totalH) / 2;

                graphics.setClip(0, 0, 128, 116);

                // Background
                graphics.setColor(0);
                graphics.fillRoundRect(panelX - 4, startY - 4, 128 - panelMargin + 8, totalH + 7, 15, 15);
                // Interior
                graphics.setColor(0);
                graphics.fillRect(panelX, startY, 128 - panelMargin, totalH - 1);

                // Title row
                graphics.setColor(0);
                graphics.fillRect(panelX, startY, 128 - panelMargin, ih);
                drawPanelTitle(graphics, loadText("1"), startY);

                int itemY = startY + ih;
                for (int mi = 0; mi < mc - 1; ++mi) {
                    drawMenuItem(graphics, pauseMenuItems.elementAt(mi).toString(), itemY, mi == menuIndex);
                    itemY += ih;
                }
                break;
            }

            case 18: {
                drawSettingsMenu(graphics);
                break;
            }

            case 20: {
                // Gallery — show current unlocked cutscene
                graphics.setClip(0, 0, 128, 116);
                graphics.setColor(13235963);
                graphics.fillRect(0, 0, 128, 116);
                if (unlockedCount > 0) {
                    // The gallery image is loaded lazily here. Input handlers set cutsceneImage to
                    // null when the index changes, so the next paint loads the new one. A missing
                    // file leaves the plain background.
                    if (cutsceneImage == null) {
                        try {
                            cutsceneImage = Image.createImage(new StringBuffer().append("/b").append(galleryIndex).append(".png").toString());
                        } catch (Exception ex) {}
                    }
                    if (cutsceneImage != null) {
                        graphics.drawImage(cutsceneImage, 0, 0, Graphics.TOP | Graphics.LEFT);
                    }
                    sharedBuf.setLength(0);
                    sharedBuf.append(galleryIndex + 1);
                    sharedBuf.append("/");
                    sharedBuf.append(unlockedCount);
                    graphics.setColor(5592405);
                    graphics.fillRect(0, 116 - lineHeight - 2, textFont.stringWidth(sharedBuf.toString()) + 4, lineHeight + 2);
                    graphics.setColor(16777215);
                    drawLabelBox(graphics, sharedBuf.toString(), false);
                } else {
                    drawHeaderBar(graphics, loadText("24"));
                }
                drawBackLabel(graphics);
                break;
            }

            default:
                break;
        }

        // ---- Loading screen / splash screen ----
        switch (gameState) {
            case STATE_SPLASH1:
            case STATE_SPLASH2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                if (BubbleGame.backgroundImg != null) {
                    graphics.drawImage(BubbleGame.backgroundImg, 64, 58, Graphics.VCENTER | Graphics.HCENTER);
                    return;
                }
                break;
            }

            case STATE_LOADING: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                if (BubbleGame.backgroundImg != null) {
                    graphics.drawImage(BubbleGame.backgroundImg, 64, 58, Graphics.VCENTER | Graphics.HCENTER);
                }
                // The bar is hidden once the last image is being loaded.
                if (loadTotal > 0 && loadIndex < loadTotal - 1) {
                    graphics.setColor(0);
                    graphics.fillRect(0, 116 - lineHeight - 2, 128, lineHeight + 2);
                    // Progress bar fill
                    final int progW = (loadIndex << 16) / (loadTotal - 1 << 8) << 15 >> 16;
                    // progW uses the same scaling as the time bonus: loadIndex / (loadTotal - 1)
                    // of 128 pixels. Example: with 7 images and loadIndex 3 it is 64.
                    graphics.setColor(40382);
                    graphics.fillRect(0, 116 - lineHeight - 2, progW, lineHeight + 2);
                    // Loading text
                    graphics.setColor(16777215);
                    drawCenteredOnCanvas(loadText("25"), 116 - lineHeight - 1, graphics, this);
                    // Clipped version for filled region
                    graphics.setClip(0, 0, progW, 116);
                    // The text is drawn a second time in black, clipped to the filled part, so it
                    // stays readable over both the bar and the empty part.
                    graphics.setColor(0);
                    drawCenteredOnCanvas(loadText("25"), 116 - lineHeight - 1, graphics, this);
                    // Border
                    graphics.setColor(0);
                    graphics.drawRect(0, 116 - lineHeight - 2, 127, lineHeight + 1);
                }
                break;
            }

            case 19: {
                // Initial question screen with two soft key answers
                graphics.setColor(0);
                graphics.fillRect(0, 0, 128, 116);
                graphics.setColor(16777215);
                drawCenteredString(loadText("31"), (116 - lineHeight) / 2, graphics);
                sharedBuf.setLength(0);
                sharedBuf.append(loadText("32"));
                drawLeftText(sharedBuf.toString(), 116 - lineHeight - 1, graphics);
                sharedBuf.setLength(0);
                sharedBuf.append(loadText("33"));
                drawRightText(sharedBuf.toString(), 116 - lineHeight - 1, graphics);
                return;
            }

            default:
                break;
        }
    }

    // ================================================================
    // Settings Persistence (RecordStore "A")
    // ================================================================

    /** Reset all settings to their defaults. */
    private static void resetSettings() {
        soundEffectsOn = true;
        soundVolume    = 25;
        musicOn        = true;
        musicVolume    = 50;
        vibrationOn    = true;
    }

    /** Load settings from RecordStore "A", or use defaults if not found. */
    private void loadSettings() {
        boolean loaded = true;
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            // This reads the first record in the store. The field order must match saveSettings:
            // int unlockedCount, sound flag, sound volume, music flag, music volume, vibration
            // flag.
            final RecordEnumeration enumerator = settingsStore.enumerateRecords(null, null, false);
            final int rid = enumerator.nextRecordId();
            final byte[] data = settingsStore.getRecord(rid);
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            unlockedCount = in.readInt();
            soundEffectsOn = in.readBoolean();
            soundVolume   = in.readByte();
            musicOn       = in.readBoolean();
            musicVolume   = in.readByte();
            vibrationOn   = in.readBoolean();
            settingsStore.closeRecordStore();
        } catch (Exception ex) {
            // Any failure falls back to defaults, including a missing store or a record that is
            // too short. Fields read before the failure are overwritten by resetSettings.
            loaded = false;
            try { settingsStore.closeRecordStore(); } catch (Exception ignored) {}
        }
        if (!loaded) {
            // Create a default record
            resetSettings();
            try {
                settingsStore = RecordStore.openRecordStore("A", true);
                if (settingsStore.getNumRecords() == 0) {
                    final ByteArrayOutputStream buf = new ByteArrayOutputStream();
                    final DataOutputStream out = new DataOutputStream(buf);
                    out.writeInt(unlockedCount);
                    out.writeBoolean(soundEffectsOn);
                    out.writeByte(soundVolume);
                    out.writeBoolean(musicOn);
                    out.writeByte(musicVolume);
                    out.writeBoolean(vibrationOn);
                    settingsStore.addRecord(buf.toByteArray(), 0, buf.toByteArray().length);
                }
                settingsStore.closeRecordStore();
            } catch (Exception ex) {
                // save failed — silent
            }
        }
    }

    /** Persist current settings to RecordStore "A". */
    private static void saveSettings() {
        try {
            settingsStore = RecordStore.openRecordStore("A", false);
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(buf);
            out.writeInt(unlockedCount);
            out.writeBoolean(soundEffectsOn);
            out.writeByte(soundVolume);
            out.writeBoolean(musicOn);
            out.writeByte(musicVolume);
            out.writeBoolean(vibrationOn);
            // Record ID 1 is the first ID a new RecordStore hands out, so this overwrites the
            // record loadSettings added. If store "A" does not exist yet, opening with false
            // throws and nothing is saved.
            settingsStore.setRecord(1, buf.toByteArray(), 0, buf.toByteArray().length);
            settingsStore.closeRecordStore();
        } catch (Exception ex) {
            // save failed — silent
        }
    }

    // ================================================================
    // Saved Game Persistence (RecordStore "C")
    // ================================================================

    /** Write all current game state to the output stream. */
    private static void writeGameState(final DataOutputStream out) throws IOException {
        // The layout must match readGameState field for field. Level and lives are written as
        // bytes, which holds levels 0 to 24 and up to 5 lives. With the current array sizes a
        // record is 1798 bytes: 30 for the scalars, 1600 for 50 bubbles, 80 for 5 pickups, 8 for
        // the power-up and 80 for 10 walls. Changing any array length misaligns every existing
        // save.
        out.writeByte(level);
        out.writeInt(timeLeft);
        out.writeInt(score);
        out.writeByte(lives);
        out.writeInt(playerPos);
        out.writeInt(cameraX);
        out.writeInt(shotX);
        out.writeInt(shotHeight);
        out.writeInt(popsLeft);
        final int mx = enemyX.length;
        for (int i = 0; i < mx; i++) {
            out.writeInt(enemyX[i]);
            out.writeInt(enemyY[i]);
            out.writeInt(enemyVelX[i]);
            out.writeInt(enemyVelY[i]);
            out.writeInt(enemyMinVelY[i]);
            out.writeInt(enemyGravity[i]);
            out.writeInt(enemyColorIndex[i]);
            out.writeInt(enemyType[i]);
        }
        final int mx2 = pickupX.length;
        for (int i2 = 0; i2 < mx2; i2++) {
            out.writeInt(pickupX[i2]);
            out.writeInt(pickupY[i2]);
            out.writeInt(pickupType[i2]);
            out.writeInt(pickupTimer[i2]);
        }
        out.writeInt(powerTimer);
        out.writeInt(powerType);
        // Wall positions are not stored. readGameState rebuilds them with initLevel, so the saved
        // state and timer pairs rely on initLevel filling the same wall slots in the same order.
        final int mx3 = wallState.length;
        for (int i3 = 0; i3 < mx3; i3++) {
            out.writeInt(wallState[i3]);
            out.writeInt(wallTimer[i3]);
        }
    }

    /** Save current game state to RecordStore "C" (deletes existing save first). */
    private void saveGame() {
        // Deleting first leaves the store with a single record, which loadGame reads as the first
        // enumerated one. A failed write deletes the partial save, so no half-written game is
        // offered.
        deleteSavedGame();
        try {
            saveStore = RecordStore.openRecordStore("C", true);
            final ByteArrayOutputStream buf = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream(buf);
            writeGameState(out);
            saveStore.addRecord(buf.toByteArray(), 0, buf.toByteArray().length);
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            deleteSavedGame();
        } finally {
            if (saveStore != null) {
                try { saveStore.closeRecordStore(); } catch (Exception ignored) {}
            }
        }
    }

    /** Delete the saved game record store. */
    private static void deleteSavedGame() {
        try {
            RecordStore.deleteRecordStore("C");
        } catch (Exception ex) {
            // none to delete
        }
    }

    /** Restore all game state from the input stream. */
    private void readGameState(final DataInputStream in) throws IOException {
        level  = in.readByte();
        // initLevel must run first. It rebuilds layout, walls and the tile image for the loaded
        // level, and the reads below then overwrite its fresh state.
        initLevel();
        timeLeft   = in.readInt();
        score      = in.readInt();
        lives      = in.readByte();
        playerPos  = in.readInt();
        cameraX    = in.readInt();
        shotX      = in.readInt();
        shotHeight = in.readInt();
        popsLeft   = in.readInt();
        final int mx = enemyX.length;
        for (int i = 0; i < mx; i++) {
            enemyX[i]  = in.readInt();
            enemyY[i]  = in.readInt();
            enemyVelX[i]  = in.readInt();
            enemyVelY[i]  = in.readInt();
            enemyMinVelY[i]  = in.readInt();
            enemyGravity[i] = in.readInt();
            enemyColorIndex[i]  = in.readInt();
            enemyType[i]  = in.readInt();
        }
        final int mx2 = pickupX.length;
        for (int i2 = 0; i2 < mx2; i2++) {
            pickupX[i2]  = in.readInt();
            pickupY[i2]  = in.readInt();
            pickupType[i2]  = in.readInt();
            pickupTimer[i2] = in.readInt();
        }
        powerTimer = in.readInt();
        powerType  = in.readInt();
        final int mx3 = wallState.length;
        for (int i3 = 0; i3 < mx3; i3++) {
            wallState[i3] = in.readInt();
            wallTimer[i3] = in.readInt();
        }
    }

    /** Start a new game, then overwrite it with the state saved in RecordStore "C" if any. */
    private void loadGame() {
        System.gc();
        // The new game is set up first, so a game is still ready when the store is missing or
        // cannot be read.
        startNewGame();
        try {
            saveStore = RecordStore.openRecordStore("C", false);
            final RecordEnumeration enumerator = saveStore.enumerateRecords(null, null, false);
            final int rid = enumerator.nextRecordId();
            final byte[] data = saveStore.getRecord(rid);
            final DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            readGameState(in);
            saveStore.closeRecordStore();
        } catch (Exception ex) {
            // no saved game or corrupt storage — keep the new game
        } finally {
            if (saveStore != null) {
                try { saveStore.closeRecordStore(); } catch (Exception ignored) {}
            }
        }
    }

    // ================================================================
    // Save Game Detection
    // ================================================================

    /**
     * Check if a saved game exists in RecordStore "C".
     * @return true if at least one record exists
     */
    private static boolean checkSaveGame() {
        boolean exists;
        try {
            // Any failure to open, including a store that was never created, counts as no saved
            // game.
            saveStore = RecordStore.openRecordStore("C", false);
            final RecordEnumeration enumerator = saveStore.enumerateRecords(null, null, false);
            exists = (enumerator.numRecords() > 0);
            saveStore.closeRecordStore();
            saveStore = null;
            System.gc();
        } catch (Exception ex) {
            exists = false;
        }
        if (saveStore != null) {
            try { saveStore.closeRecordStore(); } catch (Exception ignored) {}
        }
        saveStore = null;
        System.gc();
        return exists;
    }

    // ================================================================
    // High Score Management
    // ================================================================

    /** Clear both high score vectors. */
    private void clearHighScores() {
        highScoreNames.removeAllElements();
        highScoreValues.removeAllElements();
    }

    /**
     * Add a named high score entry.
     * @param name player name
     * @param value score value
     */
    void addHighScore(final String name, final int value) {
        highScoreNames.addElement(name);
        highScoreValues.addElement(new Integer(value));
    }

    /**
     * Sort high scores by value descending. Trims to max 5 entries.
     * @param values vector of Integer scores
     * @param names vector of String names (parallel array)
     */
    void sortHighScores(final Vector values, final Vector names) {
        // This is an exchange sort in descending order. Names move with their values, so the two
        // vectors stay parallel, and equal scores are not swapped.
        for (int i = 0; i < values.size() - 1; i++) {
            for (int j = i + 1; j < values.size(); j++) {
                final Integer a = (Integer) values.elementAt(i);
                final Integer b = (Integer) values.elementAt(j);
                if (b.intValue() > a.intValue()) {
                    // Swap entries at i and j
                    final String tmpName1 = (String) names.elementAt(i);
                    final String tmpName2 = (String) names.elementAt(j);
                    values.setElementAt(b, i);
                    names.setElementAt(tmpName2, i);
                    values.setElementAt(a, j);
                    names.setElementAt(tmpName1, j);
                    System.gc();
                }
            }
        }
        // Keep only top 5
        if (values.size() > 5) {
            // Only the five highest entries are kept.
            do {
                values.removeElementAt(5);
                names.removeElementAt(5);
            } while (values.size() > 5);
        }
    }

    /** Load high scores from RecordStore "B". */
    private void loadHighScores() {
        RecordStore store = null;
        ByteArrayInputStream bis = null;
        DataInputStream dis = null;
        try {
            store = RecordStore.openRecordStore("B", false);
            // The defaults from the constructor are replaced only when store "B" has at least one
            // record. That also guarantees the do-while below finds a record on its first pass.
            if (store.getNumRecords() > 0) {
                clearHighScores();
                try {
                    final RecordEnumeration enumerator = store.enumerateRecords(null, null, false);
                    do {
                        final byte[] record = store.getRecord(enumerator.nextRecordId());
                        bis = new ByteArrayInputStream(record);
                        dis = new DataInputStream(bis);
                        dis.reset();
                        // Each record is a modified-UTF name followed by an int score.
                        final String name = dis.readUTF();
                        final int    value = dis.readInt();
                        addHighScore(name, value);
                        bis = null;
                        dis = null;
                    } while (enumerator.hasNextElement());
                    System.gc();
                    sortHighScores(highScoreValues, highScoreNames);
                } catch (RecordStoreNotOpenException ignored) {}
            }
        } catch (IOException ignored) {
        } catch (RecordStoreException ignored) {
        } finally {
            if (dis != null) try { dis.close(); } catch (IOException ignored) {}
            if (bis != null) try { bis.close(); } catch (IOException ignored) {}
            if (store != null) try { store.closeRecordStore(); } catch (RecordStoreException ignored) {}
        }
    }

    // ================================================================
    // Particle Update
    // ================================================================

    private void updateParticles() {
        final int mx = particleX.length;
        for (int i = 0; i < mx; i++) {
            if (particleX[i] != -1979) {
                // A particle moves once per frame while life is above 0 and is freed on the
                // following update.
                if (particleLife[i] <= 0) {
                    particleX[i] = -1979;
                } else {
                    particleLife[i]--;
                    // Velocities are in tenths of a pixel. Acceleration has the same sign as
                    // velocity, so particles speed up away from their origin.
                    particleX[i] += particleVelX[i] / 10;
                    particleY[i] += particleVelY[i] / 10;
                    particleVelX[i] += particleAccX[i];
                    particleVelY[i] += particleAccY[i];
                }
            }
        }
    }

    // ================================================================
    // Image Loading
    // ================================================================

    /**
     * Create an Image, catching any Throwable.
     * Calls gc() before and after the allocation attempt.
     * @param path resource path
     * @return loaded image, or null on failure
     */
    private static Image loadImage(final String path) {
        Image img = null;
        System.gc();
        try {
            // Throwable is caught, so an OutOfMemoryError on a large image also yields null.
            img = Image.createImage(path);
        } catch (Throwable t) {
            // img stays null
        }
        System.gc();
        return img;
    }

    // ================================================================
    // Sprite Creation
    // ================================================================

    /**
     * Create a Sprite from a horizontal strip of numFrames frames.
     * @param image source image
     * @param numFrames number of frames in the strip
     * @param unused always 1
     * @return Sprite instance, or null on failure
     */
    private static Sprite createSprite(final Image image, final int numFrames, final int unused) {
        Sprite sprite = null;
        try {
            // Frames must be equal in width and fill the strip. A null image throws
            // NullPointerException here and gives a null sprite.
            final int fw = image.getWidth() / numFrames;
            final int fh = image.getHeight();
            sprite = new Sprite(image, fw, fh);
        } catch (Exception ex) {
            // sprite stays null
        }
        return sprite;
    }

    // ================================================================
    // Text File Reader (UTF-8)
    // ================================================================

    /**
     * Read a text resource into sharedBuf and decode its content as UTF-8.
     * @param path resource path
     * @return true if file was successfully read
     */
    private boolean readTextFile(final String path) {
        boolean ok = false;
        sharedBuf.setLength(0);
        try {
            final InputStream is = this.getClass().getResourceAsStream(path);
            // A missing resource makes the reader throw; the buffer then stays empty and false is
            // returned.
            InputStreamReader reader = new InputStreamReader(is);
            int b = reader.read();
            while (b != -1) {
                sharedBuf.append((char) b);
                b = reader.read();
            }
            reader.close();
            ok = true;
            System.gc();
        } catch (Exception ex) {
            // file not found or read error
        }
        // The reader decodes with the platform default encoding, getBytes encodes back with the
        // same default, and decodeUtf8 reads the result as UTF-8. This reproduces the file's UTF-8
        // text only when the default encoding maps every byte to one char and back.
        final String decoded = decodeUtf8(sharedBuf.toString().getBytes());
        sharedBuf.setLength(0);
        sharedBuf.append(decoded);
        System.gc();
        return ok;
    }

    // ================================================================
    // PNG Generation (used for bubble images)
    // ================================================================

    /**
     * Build an indexed-color PNG in memory (3-color palette, color 0 transparent)
     * and create a MIDP Image from it. Only the low bytes of width and height are written.
     * @param width image width in pixels
     * @param height image height in pixels
     * @param mode unused
     * @param pixels palette index per pixel
     * @param palette 9 palette bytes (3 RGB entries)
     * @return newly created Image
     */
    private static Image buildPng(final int width, final int height, final int mode, final byte[] pixels, final byte[] palette, final int unused0, final int unused1, final int unused2, final int unused3) {
        // Raw scanlines plus room for all chunk headers
        pngLength = 9 + (width + 1) * height + 80 + 13;
        // The buffer is sized exactly, as 102 bytes of framing plus the scanlines. The framing is
        // 29 bytes of signature and IHDR, 4 for the IHDR CRC, 21 for PLTE, 13 for tRNS, 23 of IDAT
        // framing and 12 for IEND. The scanlines take (width + 1) * height, one filter byte per
        // row. Example: a 34 by 34 bubble needs 102 + 1190 = 1292 bytes.
        pngBuffer = new byte[pngLength];

        // Write fixed PNG header (signature + IHDR)
        for (int i = 0; i < pngHeader.length; i++) {
            pngBuffer[i] = pngHeader[i];
        }
        // Only the low byte is written, so width and height must be below 256. The high bytes stay
        // 0 from pngHeader.
        pngBuffer[19] = (byte) width;
        pngBuffer[23] = (byte) height;
        pngWriteOffset = 29;
        // The IHDR CRC covers the chunk type and its 13 data bytes, offsets 12 to 28.
        final long headerCrc = crc32(pngBuffer, 12, 17);
        writeBigEndianInt(headerCrc);
        writeBigEndianInt(9L);  // PLTE data length (3 colors = 9 bytes)
        chunkStart = pngWriteOffset;
        writeBigEndianInt(1347179589L);  // "PLTE"
        for (int j = 0; j < 9; j++) {
            pngBuffer[pngWriteOffset++] = palette[j];
        }
        writeBigEndianInt(crc32(pngBuffer, chunkStart, pngWriteOffset - chunkStart));

        // tRNS chunk (palette entry 0 fully transparent)
        writeBigEndianInt(1L);
        chunkStart = pngWriteOffset;
        writeBigEndianInt(1951551059L);  // "tRNS"
        pngBuffer[pngWriteOffset++] = 0;
        writeBigEndianInt(crc32(pngBuffer, chunkStart, pngWriteOffset - chunkStart));

        // IDAT chunk — zlib stream with one stored (uncompressed) block
        final int scanlineTotal = (width + 1) * height;
        // The IDAT length adds 11 to the scanlines: 2 zlib header bytes, 5 stored-block header
        // bytes and the 4-byte Adler-32.
        writeBigEndianInt(scanlineTotal + 11);
        chunkStart = pngWriteOffset;
        writeBigEndianInt(1229209940L);  // "IDAT"
        // Zlib header
        pngBuffer[pngWriteOffset++] = 120;
        pngBuffer[pngWriteOffset++] = -38;
        // Stored block header (final block, length and its complement)
        pngBuffer[pngWriteOffset++] = 1;
        // A stored block holds at most 65535 bytes, so (width + 1) * height must not exceed that.
        // LEN is written low byte first, as deflate requires.
        pngBuffer[pngWriteOffset++] = (byte) scanlineTotal;
        pngBuffer[pngWriteOffset++] = (byte) (scanlineTotal >>> 8);
        // NLEN is the one's complement of LEN. Offset - 2 points at the LEN byte written two
        // positions earlier: the low byte here, the high byte on the next line.
        pngBuffer[pngWriteOffset]   = (byte) (~pngBuffer[pngWriteOffset - 2]);
        pngWriteOffset++;
        pngBuffer[pngWriteOffset]   = (byte) (~pngBuffer[pngWriteOffset - 2]);
        pngWriteOffset++;

        // Write scanlines (filter byte 0 + raw row data)
        final int dataStart = pngWriteOffset;
        int srcPos = 0;
        for (int row = 0; row < height; row++) {
            pngBuffer[pngWriteOffset++] = 0;  // filter type 0 (None)
            for (int col = 0; col < width; col++) {
                pngBuffer[pngWriteOffset++] = pixels[srcPos++];
            }
        }

        // Adler-32 checksum of the scanline data
        int adler1 = 1;
        int adler2 = 0;
        // Reducing modulo 65521 after every byte keeps both sums far below int overflow.
        for (int ai = 0; ai < scanlineTotal; ai++) {
            final int sum1 = adler1 + (pngBuffer[dataStart + ai] & 255);
            final int sum2 = sum1 + adler2;
            adler1 = sum1 % 65521;
            adler2 = sum2 % 65521;
        }
        // Adler-32 follows the deflate data inside the IDAT chunk, so the chunk CRC below covers
        // it.
        writeBigEndianInt(adler2 << 16 | adler1);
        writeBigEndianInt(crc32(pngBuffer, chunkStart, pngWriteOffset - chunkStart));

        // IEND chunk
        for (int k = 0; k < pngTrailer.length; k++) {
            pngBuffer[pngWriteOffset++] = pngTrailer[k];
        }

        System.gc();
        final Image result = Image.createImage(pngBuffer, 0, pngWriteOffset);
        System.gc();
        // pngBuffer, pngWriteOffset and chunkStart are static, so buildPng must not run on two
        // threads at once.
        pngBuffer = null;
        System.gc();
        return result;
    }

    /** Write a 32-bit big-endian unsigned int to the PNG buffer. */
    private static void writeBigEndianInt(final long val) {
        pngBuffer[pngWriteOffset++] = (byte) (val >>> 24 & 255L);
        pngBuffer[pngWriteOffset++] = (byte) (val >>> 16 & 255L);
        pngBuffer[pngWriteOffset++] = (byte) (val >>> 8  & 255L);
        pngBuffer[pngWriteOffset++] = (byte) (val & 255L);
    }

    /**
     * Compute CRC-32 of a section of a byte buffer.
     * @return CRC-32 value as unsigned long
     */
    private static long crc32(final byte[] buf, int off, int len) {
        int crc = -1;
        while (--len >= 0) {
            crc = crcTable[(crc ^ buf[off++]) & 255] ^ crc >>> 8;
        }
        // The result is masked into a long so writeBigEndianInt receives the unsigned 32-bit
        // value.
        return ~crc & 4294967295L;
    }

    // ================================================================
    // PlayerListener callback
    // ================================================================

    public final void playerUpdate(final Player player, String event, final Object data) {
        if (event == PlayerListener.STARTED) {
            sfxPlaying = true;
        }
        if (event == PlayerListener.END_OF_MEDIA) {
            sfxPlaying = false;
        }
    }

    /**
     * Play a sound effect. While a sound is playing, only a higher priority interrupts it.
     * If a different sound is requested, the old player is freed.
     * @param soundId 0=/p.wav (bubble pop), 1=/b.wav (pickup collected)
     * @param priority playback priority (higher interrupts lower)
     */
    private void playSound(final int soundId, final int priority) {
        if (!soundEffectsOn) return;

        String rsrc = "";
        if (soundId == 0) rsrc = "/p.wav";
        else if (soundId == 1) rsrc = "/b.wav";

        try {
            // While a sound plays, a request with the same or lower priority is ignored. Pickups
            // use priority 1, so they cut off pop sounds, which use 0.
            if (this.sfxPlaying && priority <= this.soundPriority) return;

            // Stop any currently running sound
            Player prev = this.sfxPlayer;
            if (prev != null) {
                if (prev.getState() == Player.STARTED) {
                    try { prev.stop(); } catch (Exception ignored) {}
                }
                while (prev.getState() == Player.STARTED) { /* spin */ }
            }

            // Reuse the player for the same sound, else recreate
            if (this.sfxPlayer != null && this.currentSoundId != soundId) {
                // A player holding a different sound is replaced only when it is back in
                // PREFETCHED; otherwise the request is dropped.
                if (this.sfxPlayer.getState() != Player.PREFETCHED) return;
                this.sfxPlayer.deallocate();
                this.sfxPlayer = null;
            }
            // A repeat of the same sound reuses the prefetched player.
            if (this.sfxPlayer == null) {
                this.sfxPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(rsrc), "audio/x-wav");
                this.sfxPlayer.addPlayerListener(this);
                this.sfxPlayer.realize();
                this.sfxPlayer.prefetch();
            }
            if (this.sfxPlayer.getState() != Player.PREFETCHED) return;
            this.sfxPlayer.start();
            this.soundPriority = priority;
            this.currentSoundId = soundId;
        } catch (Exception ex) {
            // playback failed — silent
        }
    }

    /**
     * Play background music (MIDI), always looping.
     * @param resource MIDI file resource path
     * @param loopCount unused
     */
    private void playMusic(final String resource, final int loopCount) {
        if (!musicOn) return;
        // Stopping first keeps at most one music player alive.
        stopMusic();
        try {
            // Wait until the sound effect player is no longer started
            while (this.sfxPlayer != null && this.sfxPlayer.getState() != Player.PREFETCHED) { /* spin */ }
            this.musicPlayer = Manager.createPlayer(this.getClass().getResourceAsStream(resource), "audio/midi");
            this.musicPlayer.realize();
            this.musicPlayer.prefetch();
            setMusicVolume(musicVolume);
            // The loopCount argument is ignored; -1 loops until stopMusic.
            this.musicPlayer.setLoopCount(-1);  // loop forever
            this.musicPlayer.start();
        } catch (Exception ex) {
            System.out.println(ex);
        }
    }

    /**
     * Set the music player volume (0-100).
     * @param volume 0-100
     */
    private void setMusicVolume(final int volume) {
        // Volume applies only to a live player; playMusic sets it again on each start.
        if (this.musicPlayer != null) {
            ((VolumeControl) this.musicPlayer.getControl("VolumeControl")).setLevel(volume);
        }
    }

    /**
     * Vibrate the device if vibration is enabled.
     * @param duration duration in ms
     */
    private static void vibrate(final int duration) {
        if (vibrationOn) {
            try {
                Display.getDisplay(GameMidlet.midlet).vibrate(duration);
            } catch (Exception ignored) {}
        }
    }

    /** Stop and release music player. */
    final void stopMusic() {
        try {
            if (this.musicPlayer != null) {
                this.musicPlayer.stop();
                this.musicPlayer.deallocate();
                this.musicPlayer = null;
            }
        } catch (Exception ex) {}
    }

    // ================================================================
    // High score screen helpers (called by HighScoreScreen)
    // ================================================================

    /** Create and configure the high score screen. */
    private void createHighScoreScreen() {
        // This rounds 74 down to whole lines. Example: lineHeight 10 gives 70 and a top of (116 -
        // 70) / 2 = 23.
        final int h = 74 / lineHeight * lineHeight;
        this.highScoreScreen = new HighScoreScreen("XBubblez", this, textFont, -21, -22, 1, 5, (116 - h) / 2, 118, h);
        this.highScoreScreen.setItemHeight(3 * textFont.getHeight());
        this.highScoreScreen.listX  += 5;
        this.highScoreScreen.listWidth  -= 10;
        this.highScoreScreen.entryX += 5;
        this.highScoreScreen.entryWidth -= 10;
        this.highScoreScreen.setListY(this.highScoreScreen.headerY + 6 + textFont.getHeight());
        this.highScoreScreen.scrollX = 0;
        this.highScoreScreen.scrollY = 0;
        this.highScoreScreen.textX = 10;
        this.highScoreScreen.textY = 58 + 2 * textFont.getHeight();
        this.highScoreScreen.textWidth = 108;
        this.highScoreScreen.highlightColor = 648190;
    }

    /** Draw the high score panel background and header. */
    public final void drawMenuPanel(final Graphics graphics) {
        drawMenuBackground(graphics);
        final int headerH = BubbleGame.lineHeight + 3;
        final int boxY    = this.highScoreScreen.panelY - 4 - headerH;
        graphics.setColor(0);
        graphics.fillRoundRect(this.highScoreScreen.panelX - 4, boxY, this.highScoreScreen.panelWidth + 8, this.highScoreScreen.panelHeight + 8 + headerH, 15, 15);
        graphics.setColor(13235963);
        graphics.fillRect(this.highScoreScreen.panelX, this.highScoreScreen.panelY, this.highScoreScreen.panelWidth, this.highScoreScreen.panelHeight);
        graphics.setFont(textFont);
        graphics.setClip(this.highScoreScreen.panelX, 0, this.highScoreScreen.panelWidth, 116);
        sharedBuf.setLength(0);
        sharedBuf.append(getText("7").toLowerCase());
        graphics.setColor(16777215);
        drawLeftText(sharedBuf.toString(), this.highScoreScreen.panelY - headerH + 1, graphics);
        graphics.setColor(0);
    }

    /** Draw a filled frame with a black border. */
    public final void drawFrame(final Graphics graphics, final int x, final int y, final int w, final int h) {
        graphics.setColor(648190);
        graphics.fillRect(x + 2, y + 2, w - 3, h - 3);
        graphics.setColor(0);
        graphics.drawRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(0);
    }

    /** Draw a row with selected, active, or plain style. */
    public final void drawSelectableRow(final Graphics graphics, final int x, final int y, final int w, final int h, final boolean active, final boolean selected) {
        if (selected) {
            graphics.setColor(40382);
        } else if (active) {
            graphics.setColor(648190);
        } else {
            graphics.setColor(13235963);
        }
        graphics.fillRect(0, y, w, h);
        graphics.setColor(0);
        graphics.fillRect(0, y + h - 2, w, 2);
        graphics.setColor(0);
    }

    /** Return the label string for a high score screen item by index. */
    public final String getMenuLabel(final int index) {
        // Indices outside 0 to 12 return null.
        switch (index) {
            case 0:  return getText("38");
            case 1:  return getText("37");
            case 2:  return getText("39");
            case 3:  return getText("40");
            case 4:  return getText("36");
            case 5:  return getText("41");
            case 6:  return getText("42");
            case 7:  return getText("43");
            case 8:  return getText("44");
            case 9:  return getText("45");
            case 10: return getText("17");
            case 11: return getText("46");
            case 12: return getText("47");
            default: return null;
        }
    }

    // ================================================================
    // Constructor
    // ================================================================

    public BubbleGame() {
        // With false, key events stay enabled, so keyPressed and keyReleased are called for game
        // keys too.
        super(false);
        setFullScreenMode(true);

        menuIndex = 0;
        settingsIndex = 0;
        // Defaults are set first, so a setting that cannot be read from store "A" still has a
        // value.
        resetSettings();
        loadSettings();

        // Build main menu item list
        this.mainMenuItems = new Vector();
        this.mainMenuItems.addElement(loadText("3"));
        this.mainMenuItems.addElement(loadText("2"));
        this.mainMenuItems.addElement(loadText("6"));
        this.mainMenuItems.addElement(loadText("5"));
        this.mainMenuItems.addElement(loadText("4"));
        this.mainMenuItems.addElement(loadText("7"));
        this.mainMenuItems.addElement(loadText("8"));

        // Build pause menu item list
        this.pauseMenuItems = new Vector();
        this.pauseMenuItems.addElement(loadText("3"));
        this.pauseMenuItems.addElement(loadText("9"));
        this.pauseMenuItems.addElement(loadText("4"));
        this.pauseMenuItems.addElement(loadText("10"));

        // Default high scores
        clearHighScores();
        addHighScore("player", 1000);
        addHighScore("player", 5000);
        addHighScore("player", 10000);
        addHighScore("player", 15000);
        addHighScore("player", 20000);
        // These defaults remain only if store "B" has no records.
        sortHighScores(highScoreValues, highScoreNames);

        // Load high scores from persistent storage
        loadHighScores();

        gameState = 19;
    }

    // ================================================================
    // Lifecycle
    // ================================================================

    protected final void showNotify() {
        repaint();
        serviceRepaints();
        // This restarts the loop that run stops while another screen is current.
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    protected final void hideNotify() {
        // Only an active level is paused. redrawNeeded makes the status bar draw again on the next
        // paint.
        if (gameState == STATE_IN_LEVEL) {
            redrawNeeded = true;
            showPauseMenu();
        }
    }

    private void startNewGame() {
        stopMusic();
        level = 0;
        score = 0;
        lives = 3;
        redrawNeeded = true;
        showLevelIntro();
    }

    private void showLevelIntro() {
        cutsceneImage = null;
        System.gc();
        initLevel();
        gameState = STATE_LEVEL_START;
        repaint();
        Display.getDisplay(GameMidlet.midlet).callSerially(this);
    }

    private static int randomSigned(final int range) {
        // Java's % keeps the dividend's sign, so the result lies from -(range - 1) to range - 1.
        // range must be positive.
        return rng.nextInt() % range;
    }

    private static int randomBelow(final int range) {
        // The result is 0 to range - 1; range must be positive.
        return Math.abs(rng.nextInt() % range);
    }

    final void showMainMenu() {
        // This is checked again each time, because saving, game over and finishing all levels
        // change whether a save exists.
        BubbleGame.hasSaveGame = checkSaveGame();
        if (menuIndex == 0 && !BubbleGame.hasSaveGame) {
            menuIndex = 1;
        }
        playMenuMusic();
        gameState = 3;
        repaint();
        serviceRepaints();
    }

    /** Show the pause menu. */
    private void showPauseMenu() {
        menuIndex = 0;
        gameState = 17;
        repaint();
    }

    /**
     * -1979 marks a free slot in every entity array. clearArray frees the whole array; countActive
     * counts the slots in use.
     */
    private static void clearArray(final int[] arr) {
        for (int i = 0, len = arr.length; i < len; i++) {
            arr[i] = -1979;
        }
    }
    private static int countActive(final int[] arr) {
        int count = 0;
        for (final int v : arr) {
            if (v != -1979) count++;
        }
        return count;
    }

    /**
     * Render a bubble image of the given size: outline in darkColor, filled with lightColor.
     */
    private static Image createCircleImage(final int size, final int darkColor, final int lightColor) {
        // The image is one pixel larger than the diameter. Example: with size 33 the centre is 17
        // and the radius 16, so the farthest outline pixel lands on index 33, the last one in a
        // 34-pixel row.
        final int imgW = size + 1;
        final int imgH = size + 1;
        final byte[] pixels = new byte[imgW * imgH];
        // Palette entry 0 stays all zero; the tRNS chunk in buildPng makes it transparent.
        final byte[] palette = new byte[9];
        // Palette: 0 transparent, 1 outline, 2 fill (RGB triplets)
        palette[3]  = (byte) (darkColor  >>> 16);
        palette[4]  = (byte) (darkColor  >> 8);
        palette[5]  = (byte) darkColor;
        palette[6]  = (byte) (lightColor >>> 16);
        palette[7]  = (byte) (lightColor >> 8);
        palette[8]  = (byte) lightColor;
        // Midpoint circle outline
        final int center = size / 2 + 1;
        try {
            final int radius = center - 1;
            int x = 0;
            int y = radius;
            int step = 1;
            int limit = (radius << 1) - 1;
            int err = 0;
            // Midpoint circle: each pass plots four symmetric points, then after stepping x plots
            // the four mirrored ones, covering all eight octants.
            while (x < y) {
                pixels[(center + y) * imgW + (center + x)] = 1;
                pixels[(center - x) * imgW + (center + y)] = 1;
                pixels[(center - y) * imgW + (center - x)] = 1;
                pixels[(center + x) * imgW + (center - y)] = 1;
                x++;
                err += step;
                step += 2;
                if (limit < err << 1) {
                    y--;
                    err -= limit;
                    limit -= 2;
                }
                if (x > y) {
                    break;
                }
                pixels[(center + x) * imgW + (center + y)] = 1;
                pixels[(center - y) * imgW + (center + x)] = 1;
                pixels[(center - x) * imgW + (center - y)] = 1;
                pixels[(center + y) * imgW + (center - x)] = 1;
            }
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("FAILURE : ").append(e.toString()).toString());
        }

        // Fill each row after an outline pixel with palette index 2
        for (int row = 0; row < imgH; row++) {
            // gapStart holds the column of the last outline pixel met. Pixels after it become
            // fill. An adjacent outline pixel just moves gapStart along, and an outline pixel more
            // than one column later closes the span.
            int gapStart = -1;
            for (int col = 0; col < imgW; col++) {
                final int idx = imgW * row + col;
                if (pixels[idx] != 0) {
                    if (gapStart == -1) {
                        gapStart = col;
                    } else if (col - gapStart > 1) {
                        gapStart = -1;
                    } else {
                        gapStart = col;
                    }
                } else if (gapStart != -1) {
                    pixels[idx] = 2;
                }
            }
            // Clear the fill to the right of the last outline pixel
            for (int col = imgW - 1; col >= 0; col--) {
                final int idx = imgW * row + col;
                if (pixels[idx] != 1) {
                    pixels[idx] = 0;
                } else {
                    // Setting col to 0 ends the loop at the rightmost outline pixel of the row.
                    col = 0;
                }
            }
        }

        return buildPng(imgW, imgH, 3, pixels, palette, 0, 0, 0, 0);
    }

    /**
     * Return a theme color. Slots 0-3 depend on the level group (0-7, 8-15, 16+).
     * @param index color slot index (0-9)
     * @return 24-bit RGB color
     */
    private static int paletteColor(final int index) {
        // Levels 0 to 7, 8 to 15 and 16 onward each get their own background colours; slots 4 to 9
        // are shared by all. initLevel compares slot 0 with paletteKey so the tile is redrawn only
        // when the level group changes.
        if (level < 8) {
            switch (index) {
                case 0:  return 16773102;
                case 1:  return 16569554;
                case 2:  return 16775673;
                case 3:  return 13931151;
                default: break;
            }
        } else if (level < 16) {
            switch (index) {
                case 0:  return 15660031;
                case 1:  return 13819644;
                case 2:  return 16382975;
                case 3:  return 9413588;
                default: break;
            }
        } else {
            switch (index) {
                case 0:  return 16775918;
                case 1:  return 16576722;
                case 2:  return 16776697;
                case 3:  return 13942927;
                default: break;
            }
        }
        // Shared ground/wall colors
        switch (index) {
            case 4:  return 13082826;
            case 5:  return 16773882;
            case 6:  return 16767986;
            case 7:  return 16767986;
            case 8:  return 16031957;
            case 9:  return 16773626;
            default: return 0;
        }
    }

    // ================================================================
    // Sprite Loading
    // ================================================================

    /** Create game Sprite objects from loaded images, compute sizes and render bubble images. */
    private void loadSprites() {
        this.sprites = new Sprite[8];
        this.sprites[2] = createSprite(this.images[2], 4, 1);
        pickupWidth   = this.sprites[2].getWidth();
        pickupHeight  = this.sprites[2].getHeight();
        pickupHalfWidth  = pickupWidth / 2;
        pickupHalfHeight = pickupHeight / 2;

        this.sprites[1] = createSprite(this.images[1], 9, 1);
        playerWidth     = this.sprites[1].getWidth();
        playerHeight    = this.sprites[1].getHeight();
        playerHalfWidth = playerWidth / 2;
        playerHalfHeight = playerHeight / 2;

        // Life icons are centred half an icon width apart.
        lifeSpacing = images[4].getWidth() / 2;

        // Bubble sizes: 33 for the largest, each smaller one 3/5 of the previous (kept odd)
        int size = 33;
        enemySizes[3] = 33;
        for (int ei = 2; ei >= 0; ei--) {
            // Each step takes 3/5 in 8.8 fixed point and bumps even results up by one: 33 gives
            // 19, 19 gives 11, and 11 gives 6, which becomes 7. Bubble diameters are therefore 7,
            // 11, 19 and 33.
            size = (size << 8) / 5 * 3 >> 8;
            if (size % 2 == 0) size++;
            enemySizes[ei] = size;
        }

        // Pre-render each bubble color in each size
        final int ccount = darkColors.length;
        for (int ci = 0; ci < ccount; ci++) {
            for (int ti = 3; ti >= 0; ti--) {
                // Only the eight colours in darkColors are rendered, so any colour index passed to
                // spawnEnemy must be below 8.
                enemyImages[ci][ti] = createCircleImage(enemySizes[ti], darkColors[ci], lightColors[ci]);
            }
        }
    }

    // ================================================================
    // Level Init Spawn Helpers
    // ================================================================

    /**
     * Spawn a bubble.
     * @param x world x position (pixels)
     * @param rightward true to move right, false to move left
     * @param type enemy type (0=smallest, 3=largest)
     * @param colorIdx color index into darkColors/lightColors
     * @return index of spawned bubble, or -1 if array full
     */
    private static int spawnEnemy(final int x, final boolean rightward, final int type, final int colorIdx) {
        // bounceUnit is a sixth of the playable height between the two ground bands, in whole
        // pixels. It is then used as a velocity step in 1/256 pixels. Example: with playTop 13 and
        // groundHeight 10 the height is 83, bounceBase is 83 * 256 / 6 = 3541, and bounceUnit is
        // 13.
        int bounceBase = (116 - playTop - 2 * groundHeight << 8) / 6;
        int bounceUnit = bounceBase >> 8;
        // This is raised to 1 so gravity, a multiple of bounceUnit, can never be zero. With zero
        // gravity the fall simulation below would not reach the ground.
        if (bounceUnit == 0) bounceUnit++;

        final int ceilingY = playTop + groundHeight;
        final int groundY  = 116 - groundHeight;
        // playerBounce is five thirds of the player height. fullBounce is what remains between
        // ceiling and ground after playerBounce and half the largest bubble's image width. It
        // reads enemyImages, so loadSprites must have rendered them before any bubble is spawned.
        final int playerBounce = (playerHeight << 8) / 3 * 5 >> 8;
        final int fullBounce = groundY - ceilingY - playerBounce - enemyImages[0][3].getWidth() / 2;

        // Find a free slot in enemy arrays
        int slot = enemyX.length;
        // This takes the first slot marked -1979. It returns -1 without spawning when all 50 slots
        // are in use.
        for (int i = 0; i < slot; i++) {
            if (enemyX[i] == -1979) {
                enemyX[i]  = x << 8;
                // Spawn height rises with the type. (type << 16) / 1024 is type * 64, and
                // multiplying by fullBounce << 8 then shifting right 16 gives type * fullBounce /
                // 4. Type 0 starts playerBounce above the ground, and type 3 starts three quarters
                // of fullBounce higher still. The result is shifted left 8, like every bubble
                // coordinate.
                enemyY[i]  = groundY - playerBounce - ((type << 16) / 1024 * (fullBounce << 8) >> 16) << 8;
                switch (type) {
                    // Smaller bubbles move faster and have weaker gravity. Since 256 is one pixel,
                    // horizontal speed per frame is 1, 3/4, 5/8 and 1/2 pixel for types 0 to 3.
                    case 0:
                        enemyVelX[i] = 256;
                        enemyGravity[i] = bounceUnit << 1;
                        break;
                    case 1:
                        enemyVelX[i] = 192;
                        enemyGravity[i] = bounceUnit * 3;
                        break;
                    case 2:
                        enemyVelX[i] = 160;
                        enemyGravity[i] = bounceUnit << 2;
                        break;
                    case 3:
                        enemyVelX[i] = 128;
                        enemyGravity[i] = bounceUnit * 5;
                        break;
                    default:
                        break;
                }
                enemyVelY[i] = -(15 * bounceUnit);
                enemyType[i]  = type;
                enemyColorIndex[i]  = colorIdx;

                // Simulate the fall to the ground to find the bounce velocity
                int simY = enemyY[i];
                int simVelY = enemyVelY[i];
                final int hitRadius = enemyImages[0][enemyType[i]].getWidth() / 2 << 8;
                final int groundLine = groundY << 8;
                // This steps the fall frame by frame until the bubble's bottom edge reaches the
                // ground line. The velocity at that moment, negated, becomes the rebound speed, so
                // the bubble climbs back to about its spawn height on every bounce. The loop
                // always ends because gravity is a positive multiple of bounceUnit. If the bubble
                // already starts within hitRadius of the ground, the body still runs once.
                do {
                    simVelY += enemyGravity[i];
                    simY += simVelY;
                } while (groundLine - simY > hitRadius);
                enemyMinVelY[i] = -simVelY;

                if (!rightward) {
                    enemyVelX[i] = -enemyVelX[i];
                }
                return i;
            }
        }
        return -1;
    }

    /**
     * Spawn a wall one tile wide.
     * @param x world x position
     * @param color value stored in wallColor
     * @param tiles unused; width is always 1 tile
     * @param state 0=openable, -1979=fixed wall
     * @param side side checked for remaining bubbles (0 or 1)
     * @return slot index, or -1 if full
     */
    private static int spawnWall(final int x, final int color, final int tiles, final int state, final int side) {
        final int len = wallX.length;
        for (int i = 0; i < len; i++) {
            if (wallX[i] == -1979) {
                wallX[i]  = x;
                wallColor[i]  = color;
                // Width is always one tile, 8 pixels, whatever tiles says.
                wallTiles[i] = 1;
                wallState[i] = state;
                wallSide[i] = side;
                return i;
            }
        }
        return -1;
    }

    // ================================================================
    // Level Init Functions
    // ================================================================

    /** Get time limit for current level: 60s for 0-15, 90s for 16+. */
    private static int getTimeLimit() {
        // 60 s for levels 0 to 15 and 90 s from 16. The time bar, the bonus count and the time
        // pickup cap all scale by this.
        int limit = 60;
        if (level > 15) limit = 90;
        return limit * 1000;
    }

    /** Initialize level state: clear entities, calculate layout, set camera. */
    private void initLevel() {
        // The layout follows the digit strip. Example with 7-pixel digits: playTop is 13,
        // groundHeight is (103 << 8) / 10 >> 8 = 10, groundTop is 106, and shotSpeed is 83 * 256 /
        // 20 = 1062. The shot then crosses the 83-pixel playfield in 20 frames, 0.8 s.
        digitWidth = images[0].getWidth() / 10;
        digitHeight = images[0].getHeight();
        playTop = digitHeight + 6;
        groundHeight  = (116 - playTop << 8) / 10 >> 8;
        blockUnit     = 8;
        groundTop = 116 - groundHeight;
        shotSpeed  = (116 - playTop - 2 * groundHeight << 8) / 20;

        clearArray(fxSlotsA);
        clearArray(fxSlotsB);
        clearArray(fxSlotsC);
        clearArray(fxSlotsD);
        clearArray(fxSlotsE);

        // 128 in 1/32 pixels is 4 pixels per frame.
        walkStep     = 128;
        shotX        = -1979;
        powerType    = -1979;

        BubbleGame.timeLeft = getTimeLimit();

        clearArray(enemyX);
        clearArray(wallX);
        clearArray(pickupX);

        // Each level sets levelWidth, spawns bubbles/walls and positions the player
        switch (level) {
            case 0: {
                levelWidth = 128;
                spawnEnemy(levelWidth / 2, true, 2, 2);
                // setCameraPos takes 1/32 pixels, hence << 5. It places the player there and
                // centres the camera on it.
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 1: {
                levelWidth = 192;
                // Positions use (levelWidth << 8) / n * k >> 8, which keeps the fraction until the
                // end. Example: with width 512, (512 << 8) / 3 << 1 >> 8 is 341, where 512 / 3 * 2
                // would give 340.
                spawnEnemy((levelWidth << 8) / 4 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 4 * 3 >> 8, false, 2, 2);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 2: {
                levelWidth = 192;
                spawnEnemy((levelWidth << 8) / 4 >> 8, true, 1, 2);
                spawnEnemy((levelWidth << 8) / 4 << 1 >> 8, true, 2, 1);
                spawnEnemy((levelWidth << 8) / 4 * 3 >> 8, false, 1, 2);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 3: {
                levelWidth = 192;
                spawnWall(levelWidth / 2, 12302813, 1, 0, 0);
                spawnEnemy((levelWidth << 8) / 4 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 4 * 3 >> 8, false, 2, 2);
                setCameraPos(levelWidth / 4 << 5);
                break;
            }
            case 4: {
                levelWidth = 256;
                spawnEnemy((levelWidth << 8) / 6 >> 8, true, 1, 2);
                spawnEnemy((levelWidth << 8) / 6 << 1 >> 8, false, 1, 3);
                spawnEnemy((levelWidth << 8) / 6 * 3 >> 8, true, 1, 2);
                spawnEnemy((levelWidth << 8) / 6 << 2 >> 8, false, 1, 3);
                spawnEnemy((levelWidth << 8) / 6 * 5 >> 8, true, 1, 2);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 5: {
                levelWidth = 256;
                spawnWall((levelWidth << 8) / 3 >> 8, 12302813, 1, 0, 1);
                spawnWall((levelWidth << 8) / 3 << 1 >> 8, 12302813, 1, 0, 0);
                spawnEnemy((levelWidth << 8) / 6 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 6 * 3 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 6 * 5 >> 8, true, 2, 2);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 6: {
                levelWidth = 256;
                spawnWall((levelWidth << 8) / 4 << 1 >> 8, 12302813, 1, 0, 0);
                spawnWall((levelWidth << 8) / 4 * 3 >> 8, 12302813, 1, 0, 0);
                spawnEnemy((levelWidth << 8) / 7 >> 8, true, 2, 4);
                spawnEnemy((levelWidth << 8) / 7 * 3 >> 8, true, 2, 4);
                spawnEnemy((levelWidth << 8) / 7 << 2 >> 8, true, 3, 3);
                spawnEnemy((levelWidth << 8) / 7 * 6 >> 8, true, 2, 1);
                setCameraPos(levelWidth / 4 << 5);
                break;
            }
            case 7: {
                levelWidth = 256;
                spawnEnemy((levelWidth << 8) / 4 >> 8, true, 2, 4);
                spawnEnemy((levelWidth << 8) / 4 << 1 >> 8, false, 3, 5);
                spawnEnemy((levelWidth << 8) / 4 * 3 >> 8, true, 2, 4);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 8: {
                levelWidth = 256;
                spawnWall(levelWidth / 2, 12302813, 1, 0, 0);
                spawnEnemy((levelWidth << 8) / 6 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 6 << 1 >> 8, false, 2, 2);
                spawnEnemy((levelWidth << 8) / 6 << 2 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 6 * 5 >> 8, false, 2, 2);
                setCameraPos(levelWidth / 4 << 5);
                break;
            }
            case 9: {
                levelWidth = 320;
                spawnWall(levelWidth / 4, 12302813, 1, 0, 1);
                spawnWall(levelWidth / 4 << 1, 12302813, 1, 0, 1);
                spawnWall(levelWidth / 4 * 3, 12302813, 1, 0, 0);
                spawnEnemy((levelWidth << 8) / 8 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 8 * 3 >> 8, false, 2, 2);
                spawnEnemy((levelWidth << 8) / 8 * 5 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 8 * 7 >> 8, false, 2, 2);
                setCameraPos(levelWidth / 8 * 5 << 5);
                break;
            }
            case 10: {
                levelWidth = 320;
                spawnEnemy((levelWidth << 8) / 4 >> 8, true, 3, 4);
                spawnEnemy((levelWidth << 8) / 4 << 1 >> 8, false, 3, 4);
                spawnEnemy((levelWidth << 8) / 4 * 3 >> 8, true, 3, 4);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 11: {
                levelWidth = 384;
                spawnWall(levelWidth / 2, 12302813, 1, 0, 0);
                spawnEnemy((levelWidth << 8) / 8 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 8 << 1 >> 8, false, 2, 2);
                spawnEnemy((levelWidth << 8) / 8 * 3 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 8 * 5 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 8 * 6 >> 8, false, 2, 2);
                spawnEnemy((levelWidth << 8) / 8 * 7 >> 8, true, 2, 2);
                setCameraPos(levelWidth / 4 << 5);
                break;
            }
            case 12: {
                levelWidth = 256;
                spawnEnemy((levelWidth << 8) / 4 >> 8, true, 3, 6);
                spawnEnemy((levelWidth << 8) / 4 << 1 >> 8, false, 3, 4);
                spawnEnemy((levelWidth << 8) / 4 * 3 >> 8, true, 3, 6);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 13: {
                levelWidth = 512;
                spawnWall((levelWidth << 8) / 3 >> 8, 12302813, 1, 0, 1);
                spawnWall((levelWidth << 8) / 3 << 1 >> 8, 12302813, 1, 0, 0);
                spawnEnemy((levelWidth << 8) / 6 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 6 * 3 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 6 * 5 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 6 >> 8, false, 3, 5);
                spawnEnemy((levelWidth << 8) / 6 * 3 >> 8, false, 3, 5);
                spawnEnemy((levelWidth << 8) / 6 * 5 >> 8, false, 3, 5);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 14: {
                levelWidth = 384;
                spawnEnemy((levelWidth << 8) / 10 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 10 << 1 >> 8, false, 1, 2);
                spawnEnemy((levelWidth << 8) / 10 * 3 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 10 << 2 >> 8, false, 1, 2);
                spawnEnemy((levelWidth << 8) / 10 * 5 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 10 * 6 >> 8, false, 1, 2);
                spawnEnemy((levelWidth << 8) / 10 * 7 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 10 << 3 >> 8, false, 1, 2);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 15: {
                levelWidth = 384;
                spawnEnemy((levelWidth << 8) / 10 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 10 << 1 >> 8, false, 2, 1);
                spawnEnemy((levelWidth << 8) / 10 * 3 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 10 << 2 >> 8, false, 3, 4);
                spawnEnemy((levelWidth << 8) / 10 * 5 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 10 * 6 >> 8, false, 3, 4);
                spawnEnemy((levelWidth << 8) / 10 * 7 >> 8, true, 2, 2);
                spawnEnemy((levelWidth << 8) / 10 << 3 >> 8, false, 2, 1);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 16: {
                levelWidth = 384;
                spawnWall((levelWidth << 8) / 3 >> 8, 12302813, 1, 0, 1);
                spawnWall((levelWidth << 8) / 3 << 1 >> 8, 12302813, 1, 0, 0);
                spawnEnemy((levelWidth << 8) / 9 >> 8, true, 1, 2);
                spawnEnemy((levelWidth << 8) / 9 << 1 >> 8, false, 1, 2);
                spawnEnemy((levelWidth << 8) / 9 << 2 >> 8, true, 1, 2);
                spawnEnemy((levelWidth << 8) / 9 * 5 >> 8, false, 1, 2);
                spawnEnemy((levelWidth << 8) / 9 * 7 >> 8, true, 1, 2);
                spawnEnemy((levelWidth << 8) / 9 << 3 >> 8, false, 1, 2);
                spawnEnemy((levelWidth << 8) / 6 >> 8, false, 3, 5);
                spawnEnemy((levelWidth << 8) / 6 * 3 >> 8, false, 3, 5);
                spawnEnemy((levelWidth << 8) / 6 * 5 >> 8, false, 3, 5);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 17: {
                levelWidth = 256;
                spawnWall((levelWidth << 8) / 5 << 1 >> 8, 12302813, 1, 0, 1);
                spawnWall((levelWidth << 8) / 5 * 3 >> 8, 12302813, 1, 0, 0);
                spawnEnemy((levelWidth << 8) / 3 >> 8, false, 3, 5);
                spawnEnemy((levelWidth << 8) / 2 >> 8, false, 2, 5);
                spawnEnemy((levelWidth << 8) / 3 << 1 >> 8, false, 3, 5);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 18: {
                levelWidth = 384;
                spawnEnemy((levelWidth << 8) / 12 >> 8, true, 1, 5);
                spawnEnemy((levelWidth << 8) / 12 << 1 >> 8, false, 2, 5);
                spawnEnemy((levelWidth << 8) / 12 * 3 >> 8, true, 1, 5);
                spawnEnemy((levelWidth << 8) / 12 << 2 >> 8, false, 2, 5);
                spawnEnemy((levelWidth << 8) / 12 * 5 >> 8, true, 1, 5);
                spawnEnemy((levelWidth << 8) / 12 * 6 >> 8, false, 2, 5);
                spawnEnemy((levelWidth << 8) / 12 * 7 >> 8, true, 1, 5);
                spawnEnemy((levelWidth << 8) / 12 << 3 >> 8, false, 2, 5);
                spawnEnemy((levelWidth << 8) / 12 * 9 >> 8, true, 1, 5);
                spawnEnemy((levelWidth << 8) / 12 * 10 >> 8, false, 2, 5);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 19: {
                levelWidth = 384;
                spawnEnemy((levelWidth << 8) / 8 >> 8, true, 0, 5);
                spawnEnemy((levelWidth << 8) / 8 << 1 >> 8, false, 1, 5);
                spawnEnemy((levelWidth << 8) / 8 * 3 >> 8, true, 0, 5);
                spawnEnemy((levelWidth << 8) / 8 << 2 >> 8, false, 1, 5);
                spawnEnemy((levelWidth << 8) / 8 * 5 >> 8, true, 0, 5);
                spawnEnemy((levelWidth << 8) / 8 * 6 >> 8, false, 1, 5);
                spawnEnemy((levelWidth << 8) / 3 >> 8, false, 2, 4);
                spawnEnemy((levelWidth << 8) / 3 << 1 >> 8, false, 2, 4);
                spawnEnemy((levelWidth << 8) / 2 >> 8, true, 3, 5);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 20: {
                levelWidth = 320;
                spawnWall(levelWidth / 4, 12302813, 1, 0, 1);
                spawnWall(levelWidth / 4 << 1, 12302813, 1, 0, 1);
                spawnWall(levelWidth / 4 * 3, 12302813, 1, 0, 0);
                spawnEnemy((levelWidth << 8) / 8 >> 8, true, 3, 3);
                spawnEnemy((levelWidth << 8) / 8 * 3 >> 8, false, 3, 4);
                spawnEnemy((levelWidth << 8) / 8 * 5 >> 8, true, 3, 3);
                spawnEnemy((levelWidth << 8) / 8 * 7 >> 8, false, 3, 4);
                setCameraPos(levelWidth / 8 * 5 << 5);
                break;
            }
            case 21: {
                levelWidth = 128;
                spawnEnemy((levelWidth << 8) / 8 * 3 >> 8, true, 3, 3);
                spawnEnemy((levelWidth << 8) / 8 * 5 >> 8, false, 3, 3);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 22: {
                levelWidth = 512;
                spawnWall((levelWidth << 8) / 3 >> 8, 12302813, 1, 0, 1);
                spawnWall((levelWidth << 8) / 3 << 1 >> 8, 12302813, 1, 0, 0);
                spawnEnemy((levelWidth << 8) / 6 >> 8, false, 3, 5);
                spawnEnemy((levelWidth << 8) / 6 * 3 >> 8, false, 3, 5);
                spawnEnemy((levelWidth << 8) / 6 * 5 >> 8, false, 3, 5);
                spawnEnemy((levelWidth << 8) / 6 >> 8, true, 3, 5);
                spawnEnemy((levelWidth << 8) / 6 * 3 >> 8, true, 3, 5);
                spawnEnemy((levelWidth << 8) / 6 * 5 >> 8, true, 3, 5);
                setCameraPos(levelWidth / 2 << 5);
                break;
            }
            case 23: {
                levelWidth = 384;
                spawnWall(levelWidth / 2, 12302813, 1, 0, 0);
                spawnEnemy((levelWidth << 8) / 8 >> 8, true, 2, 1);
                spawnEnemy((levelWidth << 8) / 8 >> 8, false, 2, 3);
                spawnEnemy((levelWidth << 8) / 8 << 1 >> 8, true, 2, 1);
                spawnEnemy((levelWidth << 8) / 8 << 1 >> 8, false, 2, 3);
                spawnEnemy((levelWidth << 8) / 8 * 3 >> 8, true, 2, 1);
                spawnEnemy((levelWidth << 8) / 8 * 3 >> 8, false, 2, 3);
                spawnEnemy((levelWidth << 8) / 8 * 5 >> 8, true, 2, 1);
                spawnEnemy((levelWidth << 8) / 8 * 5 >> 8, false, 2, 3);
                spawnEnemy((levelWidth << 8) / 8 * 6 >> 8, true, 2, 1);
                spawnEnemy((levelWidth << 8) / 8 * 6 >> 8, false, 2, 3);
                spawnEnemy((levelWidth << 8) / 8 * 7 >> 8, true, 2, 1);
                spawnEnemy((levelWidth << 8) / 8 * 7 >> 8, false, 2, 3);
                setCameraPos(levelWidth / 4 << 5);
                break;
            }
            default:
                break;
        }

        // Fixed walls at both level edges
        spawnWall(0, 12302813, 1, -1979, -1979);
        // Both edge walls are fixed (-1979 state). They never open, block the player for good, and
        // count as closed in every wall-opening test.
        spawnWall(levelWidth - blockUnit, 12302813, 1, -1979, -1979);

        // Re-render the background tile when the palette changed
        if (paletteKey != paletteColor(0)) {
            this.images[7] = null;
            System.gc();
            BubbleGame.tileSize = 32;
            this.images[7] = Image.createImage(BubbleGame.tileSize, BubbleGame.tileSize);
            final Graphics tg = this.images[7].getGraphics();
            tg.setColor(paletteColor(0));
            tg.fillRect(0, 0, BubbleGame.tileSize, BubbleGame.tileSize);
            final int hs = BubbleGame.tileSize / 2;
            // The loop runs for ty 0 and 16 only, drawing the top-left and bottom-right quarters
            // of the tile.
            for (int ty = 0; ty <= hs; ty += hs) {
                // diagonal quadrant blocks
                tg.setColor(paletteColor(1));
                tg.fillRect(ty, ty, hs, hs);
                // light edges
                tg.setColor(paletteColor(2));
                tg.fillRect(ty, ty, 1, hs - 1);
                tg.fillRect(ty, ty, hs - 1, 1);
                tg.fillRect(ty + 3, ty + 3, 3, 1);
                tg.fillRect(ty + 3, ty + 3, 1, 3);
                // dark edges
                tg.setColor(paletteColor(3));
                tg.fillRect(ty + hs - 1, ty, 1, hs);
                tg.fillRect(ty, ty + hs - 1, hs, 1);
            }
            paletteKey = paletteColor(0);
        }

        redrawNeeded = true;
    }

    // ================================================================
    // Score / Camera
    // ================================================================

    private static void addScore(final int delta) {
        score += delta;
        redrawNeeded = true;
    }

    private static void setCameraPos(final int xPos) {
        playerPos = xPos;
        // The camera centres the player's left edge in the 128-pixel window, clamped to the level.
        // levelWidth must be at least 128, or the second clamp makes cameraX negative.
        cameraX = (xPos >> 5) - 64;
        if (cameraX < 0) {
            cameraX = 0;
        }
        if (cameraX + 128 > levelWidth) {
            cameraX = levelWidth - 128;
        }
    }

    // ================================================================
    // Game Update — player, bubbles, pickups, walls
    // ================================================================

    /** Update player movement and the shot. */
    private void updatePlayer() {
        if (gameState != STATE_IN_LEVEL) return;

        // Translate key mask to direction booleans
        movingLeft  = (keyMask & 0x04) != 0;
        movingRight = (keyMask & 0x20) != 0;
        firePressed = (keyMask & 0x100) != 0;

        // Horizontal movement (animate walk frames 0-3)
        if (movingLeft) {
            setCameraPos(playerPos - walkStep);
            if (walkFrame < 3) {
                ++walkFrame;
            } else {
                walkFrame = 0;
            }
        }
        // With both directions held, the player moves back and forth within one frame for no net
        // change, while the walk animation advances twice.
        if (movingRight) {
            setCameraPos(playerPos + walkStep);
            if (walkFrame < 3) {
                ++walkFrame;
            } else {
                walkFrame = 0;
            }
        }

        // Walls that are not open block the player
        for (int i = 0; i < 10; ++i) {
            // Open walls (state 2) let the player pass; closed, opening and fixed walls block.
            if (wallX[i] == -1979 || BubbleGame.wallState[i] == 2) continue;
            final int pxPixels = playerPos >> 5;
            final int wallW = blockUnit * BubbleGame.wallTiles[i];
            final int pw = playerWidth;
            // A blocking wall pushes the player out on the side they are on. Left of the wall, the
            // right edge stops at the wall. Otherwise the left edge stops at the wall's right
            // side. playerPos is the left edge in 1/32 pixels.
            if (pxPixels < BubbleGame.wallX[i]) {
                if (BubbleGame.wallX[i] - pxPixels < pw) {
                    playerPos = BubbleGame.wallX[i] - pw << 5;
                }
            } else if (pxPixels - (BubbleGame.wallX[i] + wallW) < 0) {
                playerPos = BubbleGame.wallX[i] + wallW << 5;
            }
        }

        // Fire when key pressed and no shot in flight
        if (firePressed && shotX == -1979) {
            // A shot starts only once the previous one has ended, at the player's centre. Holding
            // fire therefore fires again on the frame after a shot ends.
            shotX       = (playerPos >> 5) + playerHalfWidth;
            shotHeight  = 0;
            // Triple shot pops up to 3 bubbles
            popsLeft = 1;
            if (powerType == 3) {
                popsLeft = 3;
            }
        }

        // Advance the shot upwards
        if (shotX != -1979) {
            // The shot ends when its height reaches the playable height between the ground bands;
            // both values are in 1/256 pixels.
            shotHeight += shotSpeed;
            // Shot reached the top
            if (shotHeight >= 116 - playTop - 2 * groundHeight << 8) {
                shotX = -1979;
            }
        }
    }

    /**
     * Spawn 10 random particles at (x, y) with a color.
     * @param x world x center
     * @param y world y center
     * @param color 0xRRGGBB
     * @param count unused
     */
    private void spawnParticles(final int x, final int y, final int color, final int count) {
        for (int n = 0; n < 10; n++) {
            // Velocity is -24 to 24 in steps of 8, so the first move is -2 to 2 pixels. A zero
            // velocity gets acceleration -1 and drifts left or up. Size is 2 to 4 pixels and life
            // 5 to 9 frames. When all 200 slots are busy the particle is dropped.
            final int velX = randomSigned(4) << 3;
            final int velY = randomSigned(4) << 3;
            final int size = 2 + randomBelow(3);
            final int signY = velY <= 0 ? -1 : 1;
            final int signX = velX <= 0 ? -1 : 1;
            final int mx = this.particleX.length;
            for (int ti = 0; ti < mx; ti++) {
                if (this.particleX[ti] != -1979) continue;
                this.particleX[ti]  = x;
                this.particleY[ti]  = y;
                this.particleVelX[ti]  = velX;
                this.particleVelY[ti]  = velY;
                this.particleAccX[ti]  = signX;
                this.particleAccY[ti]  = signY;
                this.particleSize[ti] = size;
                this.particleColor[ti] = color;
                this.particleLife[ti] = 5 + randomBelow(5);
                break;
            }
        }
    }

    /** Move all active bubbles and handle their collisions. */
    private void updateEnemies() {
        final int maxEnemies = enemyX.length;
        final int playerCenterX = (playerPos >> 5) + playerHalfWidth;
        final int playerCenterY = groundTop - playerHalfHeight;

        for (int i = 0; i < maxEnemies; ++i) {
            if (enemyX[i] == -1979) continue;

            // Horizontal speed in whole pixels, before this frame's move
            final int speedPixels = enemyVelX[i] >> 8;

            int vx = enemyVelX[i];
            int vy = enemyVelY[i];
            int gravity = enemyGravity[i];

            // Slow motion power-up
            if (powerType == 2) {
                // Slow motion divides only this frame's motion and gravity by three. The stored
                // velocities stay unchanged, so normal speed returns on the first frame after the
                // power expires.
                vx /= 3;
                vy /= 3;
                gravity /= 3;
            }

            enemyX[i]  += vx;
            enemyY[i]  += vy;
            enemyVelY[i]  += gravity;

            // enemyMinVelY is negative (upwards), so this caps the upward speed at the rebound
            // speed computed in spawnEnemy.
            if (enemyVelY[i] < enemyMinVelY[i]) {
                enemyVelY[i] = enemyMinVelY[i];
            }

            final int halfSize = enemyImages[0][enemyType[i]].getWidth() / 2;
            final int pixelX = enemyX[i] >> 8;
            final int pixelY = enemyY[i] >> 8;

            // Bubble hits ground — clamp and bounce
            if (pixelY + halfSize >= groundTop) {
                // Every ground contact resets vertical speed to the fixed rebound speed. Bounce
                // height therefore does not depend on how far the bubble fell or on slow motion.
                enemyY[i] = groundTop - halfSize << 8;
                enemyVelY[i] -= enemyGravity[i];
                enemyVelY[i] = enemyMinVelY[i];
                // This only vibrates when the bounce happens inside the 128-pixel camera window.
                if (pixelX > cameraX && pixelX < cameraX + 128) {
                    vibrate(50);
                }
            }

            // Hit test with player
            final int hitR = (halfSize << 8) / 3 << 1 >> 8;
            if (Math.abs(pixelX - playerCenterX) < playerHalfWidth + hitR
                    && Math.abs(pixelY - playerCenterY) < playerHalfHeight + hitR) {
                loseLife();
                // loseLife has already changed the state, so the remaining bubbles are not moved
                // this frame.
                return;
            }

            // Bubble vs wall collision (bounce off walls)
            for (int pi = 0; pi < 10; ++pi) {
                // Every wall slot in use bounces bubbles, whatever its state. Only updatePlayer
                // treats open walls as passable.
                if (wallX[pi] == -1979) continue;
                final int wallW = blockUnit * wallTiles[pi];
                if (Math.abs(pixelX - wallX[pi]) < speedPixels) continue;
                if (pixelX < wallX[pi]) {
                    if (wallX[pi] - pixelX < halfSize) {
                        // The bubble is placed against the wall, its direction reversed, and one
                        // step applied at once. This moves it off the wall edge before the next
                        // test.
                        enemyX[i] = wallX[pi] - halfSize << 8;
                        enemyVelX[i] = -enemyVelX[i];
                        enemyX[i] += enemyVelX[i];
                    }
                } else if (pixelX - (wallX[pi] + wallW) < halfSize) {
                    enemyX[i] = wallX[pi] + wallW + halfSize << 8;
                    enemyVelX[i] = -enemyVelX[i];
                    enemyX[i] += enemyVelX[i];
                }
            }

            // Shot hits bubble
            if (shotX == -1979) continue;
            final int shotPixels = shotHeight >> 8;
            final int shotTipY   = 116 - groundHeight - shotPixels;
            // A hit needs two things. The shot line must be within halfSize of the bubble centre
            // horizontally, and the shot tip must be no more than halfSize below the centre,
            // meaning the tip has reached the bubble's lower edge. shotX and pixelX are both world
            // pixels.
            if (Math.abs(pixelX - shotX) > halfSize
                    || shotTipY - pixelY > halfSize) continue;

            // Smaller bubbles are worth more: type 0 gives 40 points, type 3 gives 10. Vibration
            // runs from 100 ms for type 0 to 400 ms for type 3.
            addScore((4 - enemyType[i]) * 10);
            vibrate((enemyType[i] + 1) * 100);

            // Pop effect: sound and color-matched particles
            playSound(0, 0);
            spawnParticles(pixelX, pixelY, darkColors[enemyColorIndex[i]], 10);

            // Each bubble larger than the smallest splits into 2 smaller ones
            if (enemyType[i] > 0) {
                // Children are spawned before slot i is freed, so neither can take the parent's
                // slot. Both copy the parent's height instead of the usual spawn height and leave
                // in opposite directions.
                int child1 = spawnEnemy(pixelX, true, enemyType[i] - 1, enemyColorIndex[i]);
                enemyY[child1] = enemyY[i];
                int child2 = spawnEnemy(pixelX, false, enemyType[i] - 1, enemyColorIndex[i]);
                enemyY[child2] = enemyY[i];
            }
            enemyX[i] = -1979;

            // Shot ends after its last pop
            if (--popsLeft == 0) {
                shotX = -1979;
            }

            // Pickup drop chance
            final int dropRoll = randomBelow(40);
            if (dropRoll % 10 == 0) {
                final int dropType = dropRoll / 10;
                final int lMax = pickupX.length;
                for (int li = 0; li < lMax; ++li) {
                    if (pickupX[li] == -1979) {
                        pickupX[li]    = pixelX;
                        pickupY[li]     = pixelY << 8;
                        pickupType[li]    = dropType;
                        pickupTimer[li] = 5000;
                        break;
                    }
                }
            }

            // A closed wall opens when it is no bubble's nearest closed wall on its side
            for (int j = 0; j < 10; ++j) {
                // Only walls in state 0 are candidates. Fixed walls (-1979) and walls that are
                // opening or open are never changed here.
                if (wallState[j] != 0) continue;
                int open = 0;
                // The scan over bubbles stops at the first one that still has wall j as its
                // nearest closed wall on the checked side.
                for (int ei = 0; ei < 50 && open == 0; ++ei) {
                    if (enemyX[ei] == -1979) continue;

                    // Side 0: nearest closed wall to the right of the bubble
                    if (wallSide[j] == 0) {
                        final int ex = enemyX[ei] >> 8;
                        int bestSlot = -1979;
                        int bestDist = -1;
                        for (int pi2 = 0; pi2 < 10; ++pi2) {
                            // Fixed edge walls are not skipped here, because -1979 is not above 0.
                            // A bubble whose nearest wall on this side is an edge wall therefore
                            // does not keep wall j shut.
                            if (wallX[pi2] == -1979 || wallState[pi2] > 0) continue;
                            if (wallX[pi2] <= ex) continue;
                            if (bestDist == -1) {
                                bestDist = wallX[pi2] - ex;
                                bestSlot = pi2;
                            } else if (wallX[pi2] - ex < bestDist) {
                                bestDist = wallX[pi2] - ex;
                                bestSlot = pi2;
                            }
                        }
                        if (bestSlot == j) open++;
                    }

                    // Side 1: nearest closed wall to the left of the bubble
                    if (wallSide[j] == 1) {
                        final int ex = enemyX[ei] >> 8;
                        int bestSlot = -1979;
                        int bestDist = -1;
                        for (int pi3 = 0; pi3 < 10; ++pi3) {
                            if (wallX[pi3] == -1979 || wallState[pi3] > 0) continue;
                            if (wallX[pi3] >= ex) continue;
                            if (bestDist == -1) {
                                bestDist = ex - wallX[pi3];
                                bestSlot = pi3;
                            } else if (ex - wallX[pi3] < bestDist) {
                                bestDist = ex - wallX[pi3];
                                bestSlot = pi3;
                            }
                        }
                        if (bestSlot == j) open++;
                    }
                }
                // No remaining bubble has this wall as its nearest closed wall on its side, so it
                // starts opening. updateWalls moves it to state 2 eleven frames later.
                if (open == 0) {
                    // Start the opening animation
                    wallState[j] = 1;
                    wallTimer[j] = 0;
                }
            }
        }
    }

    /** Update wall opening animations. */
    private static void updateWalls() {
        for (int i = 0; i < 10; ++i) {
            if (wallX[i] == -1979 || wallState[i] != 1) continue;
            // The timer counts 0 to 10, one step per 40 ms frame. On the update after it reaches
            // 10 the wall becomes open, about 440 ms after opening began. drawGame maps the same 0
            // to 10 range onto its 30-pixel bar.
            if (BubbleGame.wallTimer[i] < 10) {
                BubbleGame.wallTimer[i]++;
            } else {
                // Wall fully open
                BubbleGame.wallState[i] = 2;
            }
        }
    }

    /** Update pickup timers, falling and collection by the player. */
    private void updatePickups() {
        final int maxPickups = pickupX.length;
        for (int i = 0; i < maxPickups; ++i) {
            if (pickupX[i] == -1979) continue;

            pickupTimer[i] -= 40;
            // The 5000 ms timer lasts 125 frames, and an expired pickup goes straight to removal
            // below. A live pickup falls at a fixed rate: with an 83-pixel playfield, 21248 / 6 /
            // 15 = 236, just under a pixel per frame, until it rests on the ground.
            if (pickupTimer[i] > 0) {
                // Pickup falls until it reaches the ground
                pickupY[i] += (116 - playTop - 2 * groundHeight << 8) / 6 / 15;
                final int pickupCenterY = (pickupY[i] >> 8) + pickupHalfHeight;
                final int collideY = groundTop - playerHalfHeight;
                final int collideX = (playerPos >> 5) + playerHalfWidth;
                if (pickupCenterY + pickupHalfHeight >= groundTop) {
                    pickupY[i] = groundTop - pickupHeight << 8;
                }
                // Not touching the player
                if (Math.abs(collideX - pickupX[i]) > playerHalfWidth
                        || Math.abs(collideY - pickupCenterY) > playerHalfHeight) continue;

                // After collection, control falls through to the removal below. Only the continue
                // above keeps a pickup the player is not touching.
                playSound(1, 1);
                switch (pickupType[i]) {
                    case 0:  // Extra life (max 5) and 100 points
                        // Lives are capped at 5; the 100 points are given either way.
                        if (lives < 5) {
                            ++lives;
                        }
                        addScore(100);
                        break;
                    case 1:  // Time extension (15 seconds)
                        BubbleGame.timeLeft += 15000;
                        final int maxTime = getTimeLimit();
                        if (BubbleGame.timeLeft > maxTime) {
                            BubbleGame.timeLeft = maxTime;
                        }
                        break;
                    case 2:  // Slow motion
                    case 3: {  // Triple shot
                        // A new power replaces the current one and restarts the 10 s timer, 250
                        // frames.
                        powerTimer = 10000;
                        powerType = pickupType[i];
                        break;
                    }
                    default:
                        break;
                }
            }
            pickupX[i] = -1979;
        }

        // Power-up timer expiry
        if (powerType != -1979) {
            powerTimer -= 40;
            if (powerTimer <= 0) {
                powerType = -1979;
            }
        }
    }

    /** Lose a life: game over at zero lives, else show the life lost message. */
    private void loseLife() {
        // Losing the last life deletes the save, so Continue is no longer offered.
        --lives;
        // This starts the message box shake.
        shakeTimer = 25;
        if (lives == 0) {
            gameState = STATE_GAME_OVER;
            deleteSavedGame();
        } else {
            gameState = STATE_LIFE_LOST;
        }
        repaint();
    }
}
