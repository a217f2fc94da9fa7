/*
 * Runs a J2ME role-playing game on one full-screen Canvas: a timed splash comes first, then a
 * per-frame scene machine with menus, dialog, a shop and turn-based battles. The constructor that
 * takes the MIDlet decrypts the /_bb payload (RC4 keyed by SHA-1) into twenty check strings and a
 * logo. run then paints that logo until elapsed reaches totalTime, and only then calls markStarted
 * and startApp. startedFlag gates openResource, so init, level loading and sound loading can read
 * resources only after that point. runScene draws one frame by dispatching on scene, and setScene
 * switches scene and resets the state the next one expects. Nearly all state is static and shared:
 * drawMenu and layoutPanel fill the single menu list, the popup methods drive popups, and
 * battleState steps each battle from command to results.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Rows of key-binding data in groups of six shorts. They are passed whole to
     * Platform.initTable and later swapped in as Platform.currentCfg: setScene uses row 0 for the
     * text screens, row 1 for the title, row 2 for the scrolling text pages and row 3 for the map,
     * and openInfo uses row 4 while a dialog is open.
     */
    private static short[][] keyConfigs;
    /**
     * Number of image slots, read from /res/cfg; advanceLoad runs one load step per slot.
     */
    static int imageCount;
    /**
     * One slot per image number. A slot stays null until ensureImage loads it, and releaseImage or
     * the logo scene can empty it again, so the next ensureImage reloads the file.
     */
    static Image[] images;
    static int[] imageFlags;
    private static Image loadingImage;
    /**
     * Number of sprite sheets. It is read from /res/cfg before the sheets themselves, so
     * loadSheets knows how many records to take from /res/a.
     */
    private static int sheetCount;
    /**
     * Frame sheets in /res/a order; labels and sprite types refer to them by index.
     */
    static SpriteFrames[] sheets;
    /**
     * Text table read by loadStrings. Menus, dialog and popups refer to it by index, so indices in
     * game data and in this class must match the order in /res/t.
     */
    static String[] strings;
    /**
     * Scratch space for one string while loadStrings reads it, so each entry in /res/t must be at
     * most 512 characters long.
     */
    private static char[] charBuffer;
    /**
     * Number of maps. It sizes the image bitmask and bounds which exit indices load a map.
     */
    static int mapCount;
    /**
     * Level whose map is loaded, -1 before any. Scene 5 also reads it as the level it is about to
     * load, so callers set it before switching to scene 5.
     */
    static int loadedLevel;
    /**
     * Highest level written to the record store by scene 11; only a larger level triggers another
     * write.
     */
    private static int savedLevel;
    /**
     * Sprite shared across scenes. It is the animated logo in scenes 0 to 2; once setScene(4)
     * finds it null it becomes a sprite of type 39, whose renderer supplies spriteSheet and which
     * also serves as the battle cursor.
     */
    private static Sprite currentSprite;
    /**
     * Frame sheet behind most UI chrome: panels, borders, bars, markers and arrows are all drawn
     * from it by frame number.
     */
    private static SpriteFrames spriteSheet;
    /**
     * Sheet of sprite type 40, used for dialog portraits and for the large member picture on tall
     * screens.
     */
    private static SpriteFrames portraitSheet;
    static SpriteFrames enemySheet;
    /**
     * Sheet of sprite type 48 that holds the frames of the battle command ring.
     */
    private static SpriteFrames ringSheet;
    /**
     * Sheet of sprite type 52 that holds the faces in the battle status bar.
     */
    private static SpriteFrames faceSheet;
    /**
     * Title backdrop, loaded on entering the title and dropped again when loading starts.
     */
    private static Image splashImage;
    private static Image titleImage;
    private static Image splashTextImage;
    private static Image splashCloudImage;
    private static Image textBackImage;
    /**
     * One-byte record buffer used by scene 11 to store savedLevel.
     */
    private static byte[] saveBuffer;
    /**
     * Shared rectangle scratch: x, y, width, height and two trailing ints that callers reset
     * before handing it to drawPanel. Drawing steps overwrite it freely, so its contents are valid
     * only within one step.
     */
    private static int[] rectBuf;
    /**
     * Inner area of the last panel drawn. drawPanel fills it, and the status bar and popups then
     * place bars and text relative to it.
     */
    private static int[] panelRect;
    /**
     * Text styles read from /res/cfg. Index 4 is the general text style, 2 and 3 mark unselected
     * and selected tabs, and 0 and 1 mark other and current party members.
     */
    private static TextLayout[] labels;
    /**
     * Paged text box for dialog and for the full-screen text screens. It is created on the first
     * title visit, or by drawHud if it is still missing.
     */
    private static ScrollingTextList textBox;
    /**
     * The single scrolling list that layoutPanel fills for every menu, shop and text page. Only
     * one page is shown at a time, so each page change sets menuNeedsLayout.
     */
    private static EquipmentList menu;
    /**
     * Set by setScene for text screens, so that drawHud fills textBox once on the next frame
     * instead of every frame.
     */
    private static boolean dialogPending;
    /**
     * Rectangle of the description line under a list (x, y, width, height). drawMenu sets it per
     * page before drawing the marquee.
     */
    private static int[] headerBox;
    /**
     * Description of the selected list entry, set by setHeaderText.
     */
    private static String headerText;
    /**
     * Pixel width of headerText, summed per character. drawMenu uses it to decide whether the line
     * must scroll.
     */
    private static int headerTextWidth;
    /**
     * True while a popup is shown. Input handlers check it, so taps and keys go to the popup and
     * not to the page below.
     */
    static boolean popupOpen;
    /**
     * Bold first line of a list popup; null shows no title.
     */
    private static String popupTitle;
    /**
     * Text of each popup line; up to eight lines fit.
     */
    private static String[] popupLines;
    /**
     * True for equip and use popups, which draw lines with the style font and can show a member
     * chooser.
     */
    private static boolean popupWithIcons;
    /**
     * Action kind for each popup line, copied from popupActions; applyPopupAction receives the
     * kind of the chosen line.
     */
    private static byte[] popupKinds;
    /**
     * Offset of the chosen record in BattleUnit.actionData (a multiple of 9), or the unit index
     * for the battle command ring.
     */
    private static int popupTarget;
    /**
     * Popup style: 5 draws the battle command ring, -2 a result page raised towards the top, -1 a
     * plain message, and other values a list popup.
     */
    private static int popupKind;
    /**
     * Number of lines shown and navigated in the popup.
     */
    private static int popupLineCount;
    /**
     * Popup rectangle (x, y, width, height) plus two ints. openInfo reuses it for the dialog box,
     * and index 5 then holds the height reserved for the text area.
     */
    private static int[] popupRect;
    /**
     * Highlighted popup line or ring slot; -1 marks a message popup with no selection.
     */
    private static int popupSelected;
    /**
     * Party member picked inside an equip or use popup with the arrows.
     */
    private static int popupSubSelected;
    /**
     * Kind of the last applied popup action, or -1 right after a popup opens. Battle state 1 reads
     * it once the popup has closed.
     */
    private static int popupAction;
    /**
     * True while a dialog from BattleUnit.dialogTable is on screen; free roaming and the menu key
     * are blocked meanwhile.
     */
    private static boolean infoOpen;
    /**
     * Row of BattleUnit.dialogTable being shown.
     */
    private static int infoPage;
    /**
     * Offset of the current entry within the row. Entries are three shorts long, so it moves in
     * steps of 3.
     */
    private static int infoIndex;
    /**
     * True when the portrait goes on the left, taken from bit 0x400 of the entry flags.
     */
    private static boolean infoLeft;
    /**
     * True during a battle on the map; scene 7 then runs the battle steps and status bar.
     */
    static boolean inBattle;
    /**
     * Party member index, or loot pair offset, shown on the current battle result page.
     */
    private static int rewardStep;
    /**
     * Battle step: 0 waits for a command, 1 waits on the command ring, 2 picks a target, 3 applies
     * the action and 4 plays it out. Steps 5 and 6 run each enemy turn, 7 shows results and 8
     * flees.
     */
    private static int battleState;
    /**
     * Offset of the chosen skill or item record in BattleUnit.actionData. The result pages and
     * fleeing reuse it as a frame counter.
     */
    static int actionIndex;
    /**
     * Whether target selection walks the enemy side (1) or the party (0).
     */
    static boolean targetsEnemies;
    /**
     * Index of the chosen target on its side. During results it numbers the result page instead.
     */
    private static int targetIndex;
    /**
     * Unit the current action is aimed at.
     */
    private static BattleUnit targetUnit;
    /**
     * Row of stageTable in play.
     */
    static int stageIndex;
    /**
     * Mode passed to enterStage: -3 for a new game, -2 to load the saved game, -1 to enter the
     * current stage.
     */
    static int stageMode;
    /**
     * One row per stage. Column 0 is the first level loaded when the stage is entered, and
     * stageIndex selects the row.
     */
    static final short[][] stageTable;
    /**
     * Sound toggle. playSound does nothing while it is false, and the title and system menus flip
     * it.
     */
    static boolean soundEnabled;
    /**
     * One Player per sound id. Only the current one is kept open; playSound closes it before
     * building another.
     */
    private static Player[] players;
    /**
     * Raw clip bytes per sound id, kept in memory so playSound can build a Player from them at any
     * time.
     */
    private static byte[][] soundData;
    /**
     * Sound id whose Player was last built, -1 before any; stopSound stops only this one.
     */
    private static int currentSound;
    /**
     * Current scene number. It is changed through setScene, and runScene dispatches on it once per
     * frame.
     */
    static int scene;
    /**
     * Frame counter bumped at the start of each runScene. Some scenes reset it and use it as a
     * timer, and scene 5 stores load progress in it.
     */
    private static int frameTick;
    /**
     * Scene to return to from the text pages of scenes 9 and 10.
     */
    private static int prevScene;
    /**
     * Current menu page. Enemy turns in battle reuse it as the index of the acting enemy.
     */
    private static int menuIndex;
    /**
     * Asks drawMenu or scene 14 to refill the list on the next frame; it is cleared once the
     * layout runs.
     */
    private static boolean menuNeedsLayout;
    /**
     * When true, the next layout puts the selection back on the first item. When false, it keeps
     * the previous selection, as after switching party members.
     */
    private static boolean menuReset;
    /**
     * Party member shown in the menus and acting in battle.
     */
    private static int selectedUnit;
    /**
     * Cursor on the title, system and level lists; setScene sets it from its second argument.
     */
    private static int selectedIndex;
    /**
     * Number of entries that stepMenuIndex wraps over.
     */
    private static int menuMax;
    /**
     * Key-binding rows registered with Platform.registerKeys in init, one row per index.
     */
    private static int[][] actionTable;
    /**
     * When true, scene 7 shows the scrolling credits instead of the map; the roll clears it once
     * the last line has passed.
     */
    static boolean creditsMode;
    public static Image creditsImage;
    public static String[] creditLines;
    /**
     * Top y of the first credit line; the roll lowers it by 2 each frame.
     */
    public static int creditScroll;
    /**
     * Divisor for the horizontal slant of each rain streak in drawStars.
     */
    private static int speedDivisor;
    /**
     * Rain streaks, each holding x, y, length and fall speed. They are freed when leaving the rain
     * level and rebuilt by drawStars.
     */
    private static short[][] stars;
    /**
     * Makes drawStars reseed every streak on its next call.
     */
    private static boolean starsInit;
    /**
     * Level on which scene 7 darkens the map and draws rain; -1 disables it.
     */
    static int rainLevel;
    /**
     * One ARGB value per screen pixel, all the same translucent black, blended over the map. It is
     * built on first need and dropped together with the streaks.
     */
    private static int[] fadeBuffer;
    /**
     * Place name per level, shown on the loading screen at index loadedLevel.
     */
    private String[] placeNames;
    /**
     * Title slide position, raised by 8 per frame up to 234. The title menu accepts input only
     * once it reaches 234.
     */
    private static int slideIn;
    private static int splashDone;
    /**
     * Six values reset to -98 on every return to the title.
     */
    private static int[] zeroes;
    /**
     * Four rows of seven ints; setScene(4) clears column 5 of every row.
     */
    private static int[][] actionLayout;
    /**
     * Length in bytes of each clip in /res/snd, in file order. loadSounds reads exactly this many
     * bytes per clip, so the file must hold at most four clips of these sizes.
     */
    private static int[] soundLengths;
    /**
     * Sound id per level for playBgm; levels at or past its length get no music.
     */
    private static byte[] bgmIndex;
    /**
     * Frame lists handed to SpriteFrames.drawPanel; row 2 serves the dialog, status bar and popup
     * panels.
     */
    static final int[][] panelLayouts;
    /**
     * Captions: entries 0 to 3 are the main menu tabs, 4 and 5 the shop tabs, and the rest page
     * titles.
     */
    private static String[] menuLabels;
    /**
     * Vertical offset of the tab strip, from -63 (hidden) to 0 (fully shown).
     */
    private static int menuSlide;
    /**
     * Change of menuSlide per frame: +4 slides the strip in, while -4 slides it out and returns to
     * the map at -63.
     */
    private static int menuSlideStep;
    /**
     * True while the tab strip has focus. Confirm hands input to the page below, and cancel on the
     * page gives it back.
     */
    private static boolean menuOpen;
    /**
     * Asks drawMenu to redraw the map behind the strip once.
     */
    private static boolean menuRedraw;
    /**
     * Per popup type, pairs of (string id, action kind). Type 0 unequips, 1 equips, 2 uses, 3
     * buys, 4 sells and 5 is the battle ring; kind 0 only closes the popup.
     */
    private static short[][] popupActions;
    /**
     * Battle ring layout in groups of four per slot: idle frame, selected frame, x offset and y
     * offset from the ring origin.
     */
    private static int[] popupOffsets;
    /**
     * Row 0 holds the prefixes of the four stat fields in formatStats.
     */
    private static String[][] statPrefixes;
    /**
     * Wipe progress in pixels; -1 when no wipe is running, and resetScroll starts one at 0.
     */
    static int scrollX;
    /**
     * Wipe speed, one sixteenth of the screen width per frame.
     */
    private static int scrollStep;
    /**
     * Twenty strings built from the payload header, then passed through unscrambleText one per
     * splash frame; the checkHash methods hash them.
     */
    private static String[] checkStrings;
    /**
     * Raw /_bb bytes read at class load. unpackPayload replaces them with the decrypted content
     * and drops the array once parsed.
     */
    private static byte[] payload;
    /**
     * Next check string for paint to transform.
     */
    private int checkIndex = 0;
    /**
     * Splash frame period in milliseconds; run sleeps so that a frame lasts at least this long.
     */
    private int frameDelay;
    /**
     * Splash length in milliseconds of counted frame time.
     */
    private long totalTime;
    /**
     * Splash time counted in frameDelay steps while the canvas is shown; the checkHash methods
     * subtract it from their hash.
     */
    private static long elapsed;
    /**
     * Application instance, used to show the canvas, start the game and end the application on
     * failure.
     */
    private static MIDlet midlet;
    /**
     * Image decoded from the payload and shown centred during the splash.
     */
    private Image logoImage;
    /**
     * Value the first payload byte must equal for decryptPayload to accept it.
     */
    private byte headerType = 2;
    /**
     * RC4 permutation. initRc4 builds it, and rc4Process advances it together with rc4I and rc4J.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4I;
    private int rc4J;
    // SHA-1 state
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    /**
     * Number of bits already compressed into the state, raised by 512 per block.
     */
    private long shaBitCount;
    /**
     * Bytes waiting in shaBuffer until a full 64-byte block is available.
     */
    private int shaBufferLength;
    private byte[] shaBuffer;
    /**
     * The 80-word message schedule, reused for every block.
     */
    private int[] shaWords;
    /**
     * Zero during the splash. markStarted raises it, which unlocks openResource, timeIfEnabled and
     * currentDisplayable and stops paint drawing the logo.
     */
    private static int startedFlag;
    // reference values for the integrity checks
    private static int checkConst0 = 19526;
    private static long checkConst1 = -624049017;
    private static int checkConst2 = 1402502940;
    private static long checkConst3 = -1634563036;
    private static int checkConst4 = 19526;
    private static long checkConst5 = 1193963958;
    private static int checkConst6 = -72193853;
    private static long checkConst7 = -1746067201;
    private static int checkConst8 = -72193853;
    private static long checkConst9 = 356013058;
    private static int checkConst10 = 356013058;
    private static long checkConst11 = -1220157230;
    private static int checkConst12 = -711540890;
    private static long checkConst13 = 330867645;
    private static int checkConst14 = 1402502940;
    private static long checkConst15 = 1402502940;
    private static int checkConst16 = 460089801;
    private static long checkConst17 = 466667670;
    private static int checkConst18 = 1450297667;
    private static long checkConst19 = -1042405006;

    static {
        // Twenty slots, matching the 80 header bytes that unpackPayload turns into four-byte
        // numbers.
        checkStrings = new String[20];
        payload = new byte[8373];
        startedFlag = 0;
        // Row lengths are 12, 18, 24, 6 and 12 shorts, each a whole number of six-short groups.
        keyConfigs = new short[][] { { 514, 0, -30, 30, 0, 16389, 4626, -30, -30, 0, 0, 16390 },
                { 12850, -120, -50, -91, 0, 16386, 12850, -16, -50, 38, 0, 16387, 12850, -86, -50, -25, 0, 16388 },
                { 0, 0, 0, 50, 30, 16386, 4112, -50, 0, 0, 30, 16387, 514, 0, -30, 50, 0, 16389, 4626, -50, -30, 0, 0,
                        16390 },
                { 514, 0, -30, 30, 0, 16389 }, { 4626, -50, -30, 0, 0, 16390, 530, 0, -60, 0, 0, 16388 } };
        charBuffer = new char[512];
        loadedLevel = -1;
        saveBuffer = new byte[4];
        rectBuf = new int[6];
        panelRect = new int[6];
        headerBox = new int[4];
        popupLines = new String[8];
        popupKinds = new byte[8];
        popupRect = new int[6];
        // With a single row, stageTable.length - 1 is 0, so from stage 0 any stage exit in scene 7
        // returns to the title.
        stageTable = new short[][] { { 10, 0, 3, 800, 200 } };
        // Each pair is handed to Platform.registerKeys under its row index by init.
        actionTable = new int[][] { { 50, 16384 }, { 56, 16385 }, { 52, 16386 }, { 54, 16387 }, { 53, 16388 } };
        creditsMode = false;
        speedDivisor = 1774;
        // Two hundred streaks, seeded by drawStars on first use.
        stars = new short[200][4];
        starsInit = true;
        rainLevel = -1;
        slideIn = 234;
        splashDone = 0;
        zeroes = new int[] { -98, -98, -98, -98, -98, -98 };
        actionLayout = new int[][] { { 102, 12, 0, 63, 66, 0, -1 }, { 147, 74, 63, 46, 66, 0, -1 },
                { 119, 113, 115, 47, 66, 0, -1 }, { 143, 160, 165, 41, 66, 0, -1 } };
        soundLengths = new int[] { 5869, 2317, 2528, 6510 };
        bgmIndex = new byte[] { 2, 3, 2 };
        panelLayouts = new int[][] { { 9, 4, 6, 11, 5, 12, 2, 7, -1 }, new int[0], { 1, 4, 6, 3, 5, 8, 2, 7, 23 },
                new int[0], { 32, 33, 34, 31 }, { 19, 20 }, { 15, 16, 17 } };
        menuLabels = new String[] { "\u72b6\u6001", "\u7269\u54c1", "\u4efb\u52a1", "\u7cfb\u7edf", "\u4e70\u5165",
                "\u5356\u51fa", "\u6280\u80fd", "\u4f7f\u7528", "\u5e2e\u52a9", "\u5173\u4e8e" };
        menuSlide = -63;
        menuSlideStep = 4;
        menuRedraw = false;
        popupActions = new short[][] { { 36, 2, 21, 0 }, { 37, 1, 21, 0 }, { 38, 3, 21, 0 }, { 39, 4, 21, 0 },
                { 40, 5, 21, 0 }, { 41, 6, 42, 7, 43, 8, 44, 9, 45, 10, 21, 0 } };
        popupOffsets = new int[] { 5, 11, 0, 0, 2, 8, -25, 0, 4, 10, 25, 0, 1, 7, 0, -25, 3, 9, 0, 25 };
        statPrefixes = new String[][] { { "[ ", "] ", "{ ", "} " }, { "\u6b66\u5668", "\u76d4\u7532", "\u5750\u9a91" } };
        scrollX = -1;
        byte[] buffer = new byte[8373];
        try {
            // The resource is read through String's class, so the absolute path is used. A failure
            // here is ignored; unpackPayload later fails to decode the array and ends the
            // application.
            InputStream inputstream = "".getClass().getResourceAsStream("/_bb");
            inputstream.read(payload);
            inputstream.close();
        } catch (Exception exception) {
        }
    }

    /**
     * Builds only the place-name table; the splash uses the constructor that takes the MIDlet.
     */
    public GameCanvas() {
        placeNames = new String[] { "\u767d\u9a6c\u6751", "\u767d\u9a6c\u6751\u540e\u5c71", "\u5b5f\u5bb6",
                "\u674e\u94c1\u5320\u5bb6", "\u9ed1\u98ce\u5be8", "\u767d\u9a6c\u6751\u9152\u94fa",
                "\u738b\u5a76\u5bb61\u5c42", "\u738b\u5a76\u5bb62\u5c42", "\u767d\u9a6c\u6751\u524d\u5c71",
                "\u4e09\u6cb3\u6751", "\u5b89\u9633\u57ce", "\u4e09\u6cb3\u6751\u5ba2\u68081\u5c42",
                "\u4e09\u6cb3\u6751\u5ba2\u68082\u5c42", "\u4e09\u6cb3\u6751\u836f\u5e97",
                "\u9ed1\u98ce\u5be8\u5c71\u6d1e", "\u4e91\u53f0\u5c71\u6d1e\u7a74", "\u4e91\u53f0\u5c71",
                "\u9752\u9f99\u5c71", "\u5b89\u9633\u57ce\u5ba2\u6808", "\u5b89\u9633\u57ce\u6c11\u5b85",
                "\u5b89\u9633\u57ce\u6742\u8d27\u5e97", "\u6c34\u4e95\u5bc6\u90531",
                "\u5b89\u9633\u57ce\u5317\u6c34\u9053", "\u6c34\u4e95\u5bc6\u5ba4", "\u6c34\u4e95\u5bc6\u90532" };
    }

    /**
     * Sets up the back buffer, sprite pool and keys, then reads /res/cfg, /res/t, /res/a and
     * /res/snd. Every read goes through openResource, so this must run after markStarted. An
     * exception is printed and leaves the remaining tables unset.
     */
    public final void init()
    {
        Platform.initTable(keyConfigs);

        int w = Platform.screenWidth;
        int h = Platform.screenHeight;
        // back buffer rounded up to whole 16-pixel tiles plus one spare tile
        Camera.bufferWidth = (w & 0xf) == 0 ? w + 16 : (w >> 4) + 2 << 4;
        Camera.bufferHeight = (h & 0xf) == 0 ? h + 16 : (h >> 4) + 2 << 4;
        Camera.tilesX = Camera.bufferWidth >> 4;
        Camera.tilesY = Camera.bufferHeight >> 4;
        // The image is created first and its Graphics kept, so map drawing renders into this
        // buffer.
        Camera.bufferGraphics = (Camera.bufferImage = Image.createImage(Camera.bufferWidth, Camera.bufferHeight)).getGraphics();
        Camera.viewWidth = w;
        Camera.viewHeight = h;
        // Sprite.init receives 60 and 10, and each of the first 60 indices gets its own BattleUnit
        // before any map loads.
        Sprite.init(60, 10);
        for (int j = 0; j < 60; j++)
            Sprite.register(j, new BattleUnit());
        for (int j = 0; j < actionTable.length; j++)
        {
            Platform.registerKeys(j, actionTable[j]);
        }

        try{
          DataInputStream datainputstream;
          // Fields must be read in this order: sheet count, image count and map count (signed
          // bytes, so each at most 127), then the image-per-map bitmask, sprite types, math tables
          // and label styles.
          datainputstream = new DataInputStream(openResource(this.getClass(), "/res/cfg"));
          // The sheets array exists before loadQueue runs because TextLayout.readStyle receives
          // it, though its entries stay null until loadSheets fills them.
          sheets = new SpriteFrames[sheetCount = datainputstream.readByte()];
          images = new Image[imageCount = datainputstream.readByte()];
          mapCount = datainputstream.readByte();
          // There is one bit per image and map pair, indexed image * mapCount + level.
          // advanceLoad uses this to decide which images a level needs.
          imageFlags = MathUtil.readBitmask(datainputstream, imageCount * mapCount);
          Sprite.loadTypes(datainputstream);
          MathUtil.readTables(datainputstream);
          loadQueue(datainputstream);
          datainputstream.close();
          // Strings, then sheets, then sounds. Sheets must be in place before the label loop below
          // attaches glyph sets.
          loadStrings();
          loadSheets();
          loadSounds();
          // Every label must name a glyph set that exists in sheets. The image it uses is loaded
          // now rather than on demand.
          for(int i1 = 0; i1 < labels.length; i1++)
          {
            labels[i1].attachGlyphSet(sheets[labels[i1].glyphSet[0]]);
            ensureImage(labels[i1].frames.imageIndex);
          }

        } catch (Exception exception) {
          exception.printStackTrace();
        }
    }

    /**
     * /res/t holds an unsigned 16-bit count and, for each string, an unsigned 16-bit length
     * followed by that many 16-bit chars.
     */
    private void loadStrings() throws Exception
    {
        DataInputStream datainputstream;
        datainputstream = new DataInputStream(openResource(this.getClass(), "/res/t"));
        int count;
        strings = new String[count = datainputstream.readShort() & 0xffff];
        for(int i = 0; i < count; i++)
        {
          int j;
          j = datainputstream.readShort() & 0xffff;
          for(int i1 = 0; i1 < j; i1++)
            charBuffer[i1] = datainputstream.readChar();

          strings[i] = new String(charBuffer, 0, j);
        }

        datainputstream.close();
    }

    /**
     * Reads sheetCount frame records back to back. readFrames must consume exactly one record per
     * call, or the next sheet starts at the wrong place.
     */
    private void loadSheets() throws Exception
    {
        DataInputStream datainputstream;
        datainputstream = new DataInputStream(openResource(this.getClass(), "/res/a"));
        for(int i = 0; i < sheetCount; i++)
        {
          sheets[i] = new SpriteFrames();
          sheets[i].readFrames(datainputstream);
        }

        datainputstream.close();
    }

    /**
     * Reads label styles from the open /res/cfg stream. The count byte is read unsigned, so up to
     * 255 styles fit, and a count of 0 leaves labels null.
     */
    private static void loadQueue(DataInputStream datainputstream) throws Exception
    {
        int i;
        if((i = datainputstream.readByte() & 0xff) > 0)
        {
          labels = new TextLayout[i];
          for(int j = 0; j < i; j++)
            labels[j] = TextLayout.readStyle(datainputstream, sheets);
        }
    }

    // images are loaded on demand; slot 0 is never loaded
    public static void ensureImage(int index)
    {
        // The path is built from the index, so image 7 comes from /res/i7.png.
        if(images[index] == null && index != 0)
          images[index] = Platform.loadImage(new StringBuffer().append("/res/i").append(index).append(".png").toString());
    }

    public static void releaseImage(int i)
    {
      images[i] = null;
    }

    // loads one step of a level; step -1 runs every step at once
    private static int advanceLoad(int level, int step)
    {
        // Called each frame from scene 5 with the step held in frameTick. It returns the new
        // progress, which scene 5 stores back, and runScene adds one before the next call. Step 0
        // resets units and jumps to 9, steps 10 to 9 + imageCount load one image each, and the
        // next step reads the map and returns 100. A failure returns 0, so loading counts up again
        // through the idle steps and retries from the images.
        try{
          if(step == -1){
            // The increment runs after each step, so step 0's return of 9 leads to step 10 next,
            // and the final 100 ends the loop at 101.
            for(int k = 0; k <= 100; k = advanceLoad(level, k), k++) {
            }
            return 100;
          }
          if(step == 0){
            BattleUnit.resetAll();
            return 9;
          }
          if(step >= 10 && step < 10 + imageCount){
            int j = step - 10;
            // Tests bit j * mapCount + level; with mapCount 10, image 3 for level 2 tests bit 32.
            if(MathUtil.testBit(imageFlags, j * mapCount + level))
            {
              ensureImage(j);
            }
            return step;
          }
          if(step < 10 + imageCount)
            return step;

          DataInputStream datainputstream;
          // The map file name is /res/l followed by the level, e.g. /res/l4 for level 4.
          datainputstream = new DataInputStream(openResource("".getClass(), new StringBuffer().append("/res/l").append(level).toString()));
          Camera.loadMap(datainputstream);
          datainputstream.close();
          loadedLevel = level;
          return 100;

        } catch (Exception exception) {
          return 0;
        }
    }

    /**
     * Draws rain over the whole screen: first a random white flash, then each streak moved 3
     * pixels left and down by its own speed.
     */
    private static void drawStars(Graphics g)
    {
        int flash;
        // The flash fills the screen white on frames where the random value is strictly between 10
        // and 15.
        if((flash = MathUtil.randomRange(0, 50)) > 10 && flash < 15)
        {
            g.setColor(16777215);
            g.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
        }
        // Every streak is reseeded when requested, or after the array was freed on leaving the
        // rain level.
        if(starsInit || stars == null)
        {
            if(stars == null)
                stars = new short[200][4];
            for(int i = 0; i < stars.length; i++)
            {
                stars[i][0] = (short)MathUtil.randomRange(20, Platform.screenWidth + 50);
                stars[i][1] = (short)MathUtil.randomRange(0, Platform.screenHeight);
                stars[i][2] = (short)MathUtil.randomRange(1, 10);
                stars[i][3] = (short)MathUtil.randomRange(1, 8);
            }

            starsInit = false;
        }
        for(int j = 0; j < stars.length; j++)
        {
            // A streak below the screen or past the left edge restarts just above the top, with a
            // new x, length and speed.
            if(stars[j][1] > Platform.screenHeight || stars[j][0] < 0)
            {
                stars[j][0] = (short)MathUtil.randomRange(20, Platform.screenWidth + 50);
                stars[j][1] = -10;
                stars[j][2] = (short)MathUtil.randomRange(1, 15);
                stars[j][3] = (short)MathUtil.randomRange(3, 10);
            }
            stars[j][1] += stars[j][3];
            stars[j][0] -= 3;
            g.setColor(16777215);
            // The slant is length * 1024 / speedDivisor, so a streak of length 10 drifts 10240 /
            // 1774 = 5 pixels left over its 10 pixels of height.
            g.drawLine(stars[j][0], stars[j][1], stars[j][0] - (stars[j][2] << 10) / speedDivisor, stars[j][1] + stars[j][2]);
        }
    }

    /**
     * Draws one frame of the current scene onto the back-buffer graphics and always returns true.
     * Scene changes go through setScene, which resets the state the new scene expects.
     */
    public final boolean runScene(Graphics bbWay_g)
    {
        frameTick++;
        switch(scene)
        {
        case 0:
            (currentSprite = Sprite.spawnInactive(38, 0, 0, 0)).setPosition(Platform.centerX, Platform.centerY);
            scene = 1;
            break;

        case 1:
            Platform.setClearColor(16777215);
            currentSprite.render(bbWay_g, 0, 0);
            if(currentSprite.finished)
            {
                currentSprite.setAnimation(1, 15);
                currentSprite.setPosition(Platform.centerX, Platform.centerY);
                scene = 2;
            }
            break;

        case 2:
            Platform.setClearColor(16777215);
            currentSprite.render(bbWay_g, 0, 0);
            if(currentSprite.finished)
            {
                // The logo image is freed and its sprite detached before scene 15, which sets the
                // sound toggle from the player's answer.
                int i = currentSprite.renderer.imageIndex;
                images[i] = null;
                currentSprite.detach(true);
                currentSprite = null;
                System.gc();
                setScene(15, 0);
            }
            break;

        case 4: {
            // Both axes step the cursor, which wraps over menuMax (6) entries.
            stepMenuIndex(3);
            boolean ready = false;
            Platform.setClearColor(0);
            bbWay_g.setColor(0);
            bbWay_g.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
            // slideIn starts at 234, so the menu is ready on the first frame unless something
            // lowers it.
            if((slideIn += 8) >= 234)
            {
                slideIn = 234;
                ready = true;
                if(splashDone == 0)
                {
                    splashDone = 1;
                }
            }
            bbWay_g.drawImage(splashImage, Platform.centerX, 0, 17);
            // Entry labels are strings 0 to 5; entry 2 also shows the sound state from string 6 or
            // 7.
            String s = strings[0 + selectedIndex];
            if(selectedIndex == 2)
                s = new StringBuffer().append(s).append(soundEnabled ? strings[6] : strings[7]).toString();
            if(ready)
                labels[4].drawText(s, bbWay_g, 64, Platform.screenHeight - 30, 17);
            if(ready && (Platform.isPressed(32772) || Platform.isPressed(16389)))
            {
                // Entry 0 starts a new game, 1 loads the save and 2 toggles sound. Entries 3 and 4
                // open the text pages of scenes 9 and 10, and 5 opens scene 13.
                switch(selectedIndex)
                {
                case 0:
                    enterStage(-3);
                    starsInit = true;
                    break;

                case 1:
                    enterStage(-2);
                    break;

                case 2:
                    // The toggle is assigned inside the condition. Turning sound on restarts sound
                    // 0, and turning it off stops the current player.
                    if(soundEnabled = !soundEnabled)
                    {
                        playSound(0, -1);
                        break;
                    }
                    stopSound();
                    break;

                case 3:
                    setScene(9, 0);
                    break;

                case 4:
                    setScene(10, 0);
                    break;

                case 5:
                    setScene(13, 0);
                    break;

                default:
                    break;
                }
            }
            break;
        }

        case 5: {
            // frameTick is both the progress and the next load step; advanceLoad returns 100 once
            // the map is in.
            frameTick = advanceLoad(loadedLevel, frameTick);
            Platform.setClearColor(0);
            bbWay_g.setColor(16777215);
            int j;
            // loadedLevel is -1 before any map, so the name lookup falls back to entry 0.
            if((j = loadedLevel) < 0)
                j = 0;
            bbWay_g.drawString(placeNames[j], Platform.centerX, Platform.centerY - 30, 33);
            rectBuf[0] = 0;
            rectBuf[1] = Platform.centerY - 20;
            rectBuf[2] = Platform.screenWidth;
            rectBuf[3] = 100;
            rectBuf[4] = 120;
            rectBuf[5] = 0;
            if(loadingImage == null)
                loadingImage = Platform.loadImage("/res/loading.png");
            // The track is a left cap at x 0 and a mirrored cap anchored at the right edge, with
            // column 15 of the image repeated one pixel at a time between them.
            bbWay_g.drawImage(loadingImage, rectBuf[0], rectBuf[1], 20);
            bbWay_g.drawRegion(loadingImage, 0, 0, loadingImage.getWidth(), loadingImage.getHeight(), 2, rectBuf[2], rectBuf[1], 24);
            for(int k1 = 0; k1 < rectBuf[2] - 28; k1++)
                bbWay_g.drawRegion(loadingImage, 15, 0, 1, loadingImage.getHeight(), 0, k1 + 14, rectBuf[1], 20);

            rectBuf[1] += 5;
            rectBuf[0] += 14;
            rectBuf[2] -= 28;
            // The bar end x scales with progress. On a 240-pixel screen the span is 212, so
            // progress 50 draws the lines from x 14 to x 106.
            rectBuf[2] = rectBuf[2] * frameTick / 100;
            bbWay_g.setColor(15148238);
            bbWay_g.drawLine(rectBuf[0], rectBuf[1], rectBuf[2], rectBuf[1]);
            bbWay_g.drawLine(rectBuf[0], rectBuf[1] + 2, rectBuf[2], rectBuf[1] + 2);
            bbWay_g.setColor(16743650);
            bbWay_g.drawLine(rectBuf[0], rectBuf[1] + 1, rectBuf[2], rectBuf[1] + 1);
            // Once the map has loaded, camera, event and sprite state from the previous map are
            // cleared and trigger sprites are spawned before switching to scene 7.
            if(frameTick == 100)
            {
                BattleUnit.savedUnitIndex = -1;
                Camera.scrolling = false;
                Camera.lockedY = false;
                Camera.locked = false;
                Camera.reset();
                BattleUnit.useEvent = false;
                Sprite.recycleAll();
                Sprite.resetSlots();
                Sprite.spawnTriggerSlots();
                Camera.exitPending = false;
                Camera.mapSpeed = 0;
                Camera.followEnabled = true;
                BattleUnit.enterMap();
                Camera.minX = -100;
                Camera.minY = -100;
                Camera.maxX = -100;
                Camera.maxY = -100;
                setScene(7, 0);
            }
            break;
        }

        case 6:
            // Level list: confirm loads the highlighted level, and 16389 returns to the title.
            if(!Platform.isPressed(32772) && !Platform.isPressed(16390))
            {
                if(Platform.isPressed(16389))
                    setScene(4, 0);
                break;
            }
            loadedLevel = selectedIndex;
            // setScene turns 14 into 5, so this goes straight to the loading screen.
            setScene(14, 0);
            break;

        case 7:
            if(!creditsMode)
            {
                // While a wipe runs, Platform.pollInput is called every frame.
                if(scrollX >= 0)
                    Platform.pollInput();
                Camera.render(bbWay_g);
                // On the rain level the map is darkened by fadeBuffer, whose value 0x55000000 is
                // black at about one third opacity, and then the rain is drawn.
                if(loadedLevel == rainLevel)
                {
                    if(fadeBuffer == null)
                    {
                        fadeBuffer = new int[Platform.screenWidth * Platform.screenHeight];
                        for(int l = 0; l < Platform.screenWidth * Platform.screenHeight; l++)
                            fadeBuffer[l] = 1426063360;
                    }
                    bbWay_g.drawRGB(fadeBuffer, 0, Platform.screenWidth, 0, 0, Platform.screenWidth, Platform.screenHeight, true);
                    drawStars(bbWay_g);
                } else if(!starsInit && stars != null)
                {
                    stars = null;
                    fadeBuffer = null;
                }
                // Dialog box: a panel whose bottom edge is frame 27 repeated per pixel between
                // corner frames 25 and 26, followed by the text, the skip label and an optional
                // portrait.
                if(infoOpen)
                {
                    bbWay_g.setClip(popupRect[0], popupRect[1], popupRect[2], popupRect[3]);
                    spriteSheet.drawPanel(bbWay_g, popupRect, panelLayouts[2], 36, null, panelRect, -1);
                    int s[] = new int[4];
                    spriteSheet.computeFrameBounds(s, 27);
                    for(int k1 = 0; k1 < panelRect[2]; k1++)
                        spriteSheet.drawSequence(bbWay_g, 27, panelRect[0] + k1, (panelRect[1] + panelRect[3]) - s[3], false);

                    spriteSheet.computeFrameBounds(s, 25);
                    spriteSheet.drawSequence(bbWay_g, 25, panelRect[0], (panelRect[1] + panelRect[3]) - s[3], false);
                    spriteSheet.computeFrameBounds(s, 26);
                    spriteSheet.drawSequence(bbWay_g, 26, (panelRect[0] + panelRect[2]) - s[2], (panelRect[1] + panelRect[3]) - s[3], false);
                    bbWay_g.setColor(16773570);
                    textBox.paint(bbWay_g);
                    Platform.drawOverlay(bbWay_g);
                    drawSkipButton("\u8df3\u8fc7", bbWay_g);
                    // Each dialog entry is three shorts: flags, portrait frame and string id. A
                    // negative flags value, or bit 0 (which names no portrait sheet), means no
                    // portrait is drawn. Bit 0x400 puts the portrait on the right.
                    SpriteFrames portrait = (BattleUnit.dialogTable[infoPage][infoIndex] & 1) == 0 ? portraitSheet : null;
                    if(BattleUnit.dialogTable[infoPage][infoIndex] >= 0 && portrait != null)
                    {
                        if(infoLeft)
                            portrait.drawSequence(bbWay_g, BattleUnit.dialogTable[infoPage][infoIndex + 1], 0, popupRect[3] - popupRect[5], false);
                        else
                            portrait.drawSequence(bbWay_g, BattleUnit.dialogTable[infoPage][infoIndex + 1], Platform.screenWidth, popupRect[3] - popupRect[5], true);
                    }
                    // Frame 14 shows that more text or another entry follows.
                    if(!textBox.isAtEnd() || infoIndex < BattleUnit.dialogTable[infoPage].length - 3)
                        spriteSheet.drawSequence(bbWay_g, 14, Platform.centerX, Platform.screenHeight - 14, false);
                    if(Platform.isPressed(32769) || Platform.isPressed(32772) || Platform.isPressed(16389))
                    {
                        // At the end of an entry the next one is loaded, or the dialog closes
                        // after the last. Otherwise the text scrolls on by snapStep, which is two
                        // lines.
                        if(textBox.isAtEnd())
                        {
                            if(infoIndex == BattleUnit.dialogTable[infoPage].length - 3){
                                closeInfo();
                            }else
                            {
                                infoIndex += 3;
                                textBox.reset();
                                textBox.snapStep = textBox.lineHeight << 1;
                                textBox.centerWhenShort = false;
                                textBox.addItem(strings[BattleUnit.dialogTable[infoPage][infoIndex + 2]]);
                                infoLeft = (BattleUnit.dialogTable[infoPage][infoIndex] & 0x400) == 0;
                            }
                        } else
                        {
                            textBox.scrollTo(textBox.scrollOffset + textBox.snapStep);
                        }
                    }
                    // 16390 closes the whole dialog at once, whatever entry is showing.
                    if(Platform.isPressed(16390))
                        closeInfo();
                }

                if(inBattle){
                  BattleUnit player = BattleUnit.getUnit(0, selectedUnit);
                  for(int i = 0; i < BattleUnit.units[1].length; i++){
                      BattleUnit enemy;
                      if((enemy = BattleUnit.units[1][i]) != null)
                      {
                        bbWay_g.setColor(0);
                        // Enemy health bars are a 20 by 5 grey box with a red fill of curHp * 18 /
                        // maxHp pixels, so 30 of 60 fills 9. An enemy at 0 HP gets no bar.
                        int curHp = enemy.getStat(8);
                        int maxHp = enemy.getStat(9);
                        int hpBarX = enemy.posX - Camera.viewX - 10;
                        int hpBarY = enemy.posY - Camera.viewY + 3;
                        if(curHp != 0){
                            bbWay_g.setColor(11184810);
                            bbWay_g.fillRoundRect(hpBarX, hpBarY, 20, 5, 7, 7);
                            bbWay_g.setColor(0);
                            bbWay_g.drawRoundRect(hpBarX, hpBarY, 20, 5, 7, 7);
                            bbWay_g.setColor(16711680);
                            bbWay_g.fillRoundRect(hpBarX + 1, hpBarY + 1, curHp * 18 / maxHp, 4, 7, 7);
                        }
                      }
                  }
                  // The label lets inner cases leave the whole battle switch and skip the reset to
                  // state 0 that follows the action switch.
                  battle: switch(battleState){
                  case 0:
                      if(!Platform.isPressed(32772) && !Platform.isPressed(63) && !Platform.isPressed(16389))
                          break;
                      // Opens the command ring around the acting member, titled with its name
                      // string (stat 6).
                      openPopupActions(5, selectedUnit, player.getStat(6));
                      battleState = 1;
                      break;

                  case 1:
                      if(!popupOpen){
                        // Kinds come from popupActions row 5: 6 attack, 7 skill, 8 item, 9 defend,
                        // 10 flee and 0 back to state 0. Any other value leaves the state at 1.
                        switch(popupAction){
                        case 0:
                          break;
                        case 6:
                          battleState = 2;
                          targetsEnemies = true;
                          targetIndex = BattleUnit.firstAlive(1, false);
                          targetUnit = BattleUnit.getUnit(1, targetIndex);
                          break battle;
                        case 7:
                        case 8:
                          setScene(17, 0);
                          // setScene(17) sets menuIndex to 4, so the page is set afterwards: 6 for
                          // skills, 7 for items.
                          menuIndex = popupAction == 7 ? 6 : 7;
                          break;
                        case 9:
                          player.defending = true;
                          player = pickNextUnit(false);
                          break battle;
                        case 10:
                          // Fleeing works only when the first enemy lacks hasFlag(0, 1) and no
                          // party member has fallen. Otherwise a message shows and the turn passes
                          // to the enemies.
                          if(!BattleUnit.getUnit(1, 0).hasFlag(0, 1) && !BattleUnit.anyFallen(0)){
                            actionIndex = 0;
                            battleState = 8;
                            break battle;
                          }
                          showMessage("\u9003\u8dd1\u5931\u8d25");
                          player = pickNextUnit(true);
                          break battle;
                        default:
                          break battle;
                        }
                        battleState = 0;
                      }
                      break;

                  case 2: {
                    // pickDirection with value 0 reads a step from any arrow key; 0 means no arrow
                    // was pressed.
                    int delta = pickDirection(0, -2, 2, 3);
                    int side = targetsEnemies ? 1 : 0;
                    if(delta != 0){
                      targetIndex = BattleUnit.nextAlive(side, targetIndex, delta, false);
                      targetUnit = BattleUnit.getUnit(side, targetIndex);
                    }else if(Platform.isHeld(63)){
                      player.saveHome();
                      int selected;
                      if((selected = BattleUnit.firstTouched(side, false)) >= 0){
                        if(targetIndex == selected){
                          battleState = 3;
                          if(popupAction == 6)
                          {
                            // For a plain attack the actor moves 50 pixels to the right of the
                            // target.
                            player.placeAt(targetUnit.posX + 50, targetUnit.posY, false);
                          }
                        }else{
                          targetIndex = selected;
                          targetUnit = BattleUnit.getUnit(side, targetIndex);
                        }
                      }
                    }
                    // Confirm keys go on to state 3, and 16390 cancels back to state 0.
                    if(!Platform.isPressed(32772) && !Platform.isPressed(16389)){
                      if(Platform.isPressed(16390))
                        battleState = 0;
                      break;
                    }
                    battleState = 3;
                    player.saveHome();
                    if(popupAction == 6){
                      player.placeAt(targetUnit.posX + 50, targetUnit.posY, false);
                    }
                    break;
                  }

                  case 3:
                    // targetUnit becomes the actor's chosenUnit, which the later states read.
                    player.chosenUnit = targetUnit;
                    switch(popupAction){
                    case 6:
                      actionIndex = 0;
                      player.damage = 0;
                      // Plain attack: the damage field starts at 0 and command 3 plays the attack.
                      player.runCommand(3);
                      break;
                    case 7:
                      // Skills cost MP (stat 13) equal to field 7. A negative field 0 is damage,
                      // played through command 2; other skills continue as items.
                      player.addStat(13, -BattleUnit.actionData[actionIndex + 7]);
                      if(BattleUnit.actionData[actionIndex] < 0){
                        player.damage = BattleUnit.actionData[actionIndex];
                        player.runCommand(2);
                        break;
                      }
                      // healing skills continue like items
                    case 8:
                      if(popupAction == 8)
                        BattleUnit.addToBag(actionIndex / 9, -1);
                      player.runCommand(1);
                      // scriptPos 25 is the starting offset of the floating numbers, which
                      // drawFloatText shows while it stays above 0.
                      player.scriptPos = 25;
                      // Field 6 equal to -2 hits every living unit on the chosen side. Each gets
                      // field 0 added to HP (stat 8) and field 1, stored in lastDir, added to MP
                      // (stat 13).
                      if(BattleUnit.actionData[actionIndex + 6] == -2){
                        int side = targetsEnemies ? 1 : 0;
                        for(int j = 0; j < BattleUnit.unitCounts[side]; j++){
                          BattleUnit enemy;
                          if((enemy = BattleUnit.units[side][j]).getStat(8) > 0){
                            // Units other than the actor run command 8.
                            if(enemy != player){
                              enemy.runCommand(8);
                            }
                            enemy.scriptPos = 25;
                            enemy.damage = BattleUnit.actionData[actionIndex];
                            enemy.lastDir = BattleUnit.actionData[actionIndex + 1];
                            enemy.addStat(8, enemy.damage);
                            enemy.addStat(13, enemy.lastDir);
                          }
                        }
                      }else{
                        if(targetUnit != player){
                          targetUnit.runCommand(8);
                        }
                        targetUnit.scriptPos = 25;
                        targetUnit.damage = BattleUnit.actionData[actionIndex];
                        targetUnit.lastDir = BattleUnit.actionData[actionIndex + 1];
                        targetUnit.addStat(8, targetUnit.damage);
                        targetUnit.addStat(13, targetUnit.lastDir);
                        System.out.println(actionIndex);
                      }
                      break;
                    default:
                      break;
                    }
                    battleState = 4;
                    break;

                  case 4:
                    // Floating numbers use the target's scriptPos for hostile actions and the
                    // actor's for the rest.
                    if(BattleUnit.actionData[actionIndex + 6] == -2){
                      int side = targetsEnemies ? 1 : 0;
                      for(int j = 0; j < BattleUnit.unitCounts[side]; j++){
                        BattleUnit target;
                        if((target = BattleUnit.units[side][j]).getStat(8) > 0)
                          drawFloatText(bbWay_g, target, popupAction != 8 && BattleUnit.actionData[actionIndex] < 0 ? player.chosenUnit.scriptPos : player.scriptPos);
                      }
                    }else{
                      drawFloatText(bbWay_g, player.chosenUnit, popupAction != 8 && (BattleUnit.actionData[actionIndex] < 0 || actionIndex <= 0) ? player.chosenUnit.scriptPos : player.scriptPos);
                    }
                    // When its animation finishes the actor returns to its home position;
                    // isFinished then ends the action.
                    if(player.finished)
                      player.placeAt(player.homeX, player.homeY, false);
                    if(player.isFinished()){
                      // With every enemy down, results start at page 0 for member 0, after the
                      // victory animation and the score tally.
                      if(BattleUnit.isTeamDead(1)){
                        battleState = 7;
                        targetIndex = 0;
                        actionIndex = 0;
                        rewardStep = 0;
                        BattleUnit.playVictory(0, 7);
                        BattleUnit.computeScore();
                        showResult(rewardStep, 0);
                        break;
                      }
                      player = pickNextUnit(false);
                    }
                    break;

                  case 5: {
                    BattleUnit enemy;
                    (enemy = BattleUnit.getUnit(1, menuIndex)).pickAction();
                    enemy.runCommand(3);
                    enemy.chosenUnit = BattleUnit.pickRandomUnit(0, false);
                    enemy.saveHome();
                    enemy.placeAt(enemy.chosenUnit.posX - 50, enemy.chosenUnit.posY, true);
                    battleState = 6;
                    break;
                  }

                  case 6: {
                    BattleUnit enemy = BattleUnit.getUnit(1, menuIndex);
                    if(BattleUnit.actionData[actionIndex + 6] == -2){
                      for(int j = 0; j < BattleUnit.unitCounts[0]; j++){
                        BattleUnit target;
                        if((target = BattleUnit.units[0][j]).getStat(8) > 0)
                          drawFloatText(bbWay_g, target, enemy.chosenUnit.scriptPos);
                      }
                    }else{
                      drawFloatText(bbWay_g, enemy.chosenUnit, enemy.chosenUnit.scriptPos);
                    }
                    if(enemy.finished)
                      enemy.placeAt(enemy.homeX, enemy.homeY, false);
                    if(enemy.isFinished())
                    {
                      // A wiped-out party ends the battle and takes exit -2.
                      if(BattleUnit.isTeamDead(0)){
                        BattleUnit.endBattle(true);
                        Camera.exitTo(-2);
                        break;
                      }
                      // nextAlive wraps around, so a result not above menuIndex means every enemy
                      // has acted and the party's first living member gets the next turn.
                      int next = BattleUnit.nextAlive(1, menuIndex, 1, false);
                      if(menuIndex >= next){
                        battleState = 0;
                        selectedUnit = BattleUnit.firstAlive(0, false);
                        player = BattleUnit.getUnit(0, selectedUnit);
                        BattleUnit.clearTurnFlags(0);
                      }else{
                        menuIndex = next;
                        battleState = 5;
                      }
                      BattleUnit.resetCounters(0);
                      BattleUnit.resetCounters(1);
                    }
                    break;
                  }

                  case 7: {
                    boolean advance = false;
                    // Each page advances after 30 frames or on confirm; actionIndex counts the
                    // frames here.
                    if(++actionIndex > 30 || Platform.isPressed(32772) || Platform.isPressed(16389)){
                      advance = true;
                      actionIndex = 0;
                    }
                    // result pages: experience, money, then loot
                    switch(targetIndex){
                    case 0:
                      if(advance){
                        int i1;
                        // nextAlive with true returns a higher index while another member's
                        // experience page remains.
                        if((i1 = BattleUnit.nextAlive(0, rewardStep, 1, true)) > rewardStep)
                        {
                          rewardStep = i1;
                          showResult(i1, 0);
                          advance = false;
                          break;
                        }
                        // Next comes the money page, if any money was won (scores[1]).
                        if(BattleUnit.scores[1] > 0){
                          showResult(rewardStep, 1);
                          break;
                        }
                        if(BattleUnit.comboCount > 0){
                          // With no money page the first loot page stands in for it, so the
                          // loot pages go on from the next pair.
                          rewardStep = 2;
                          showResult(2, 2);
                          targetIndex++;
                          break;
                        }
                        // Nothing else to show, so this jumps straight to page 3, which closes the
                        // battle.
                        targetIndex += 2;
                      }
                      break;
                    case 1:
                      if(advance){
                        if(BattleUnit.comboCount > 0){
                          rewardStep = 2;
                          showResult(2, 2);
                          break;
                        }
                        targetIndex++;
                      }
                      break;
                    case 2:
                      // Loot is stored as item and count pairs starting at scores[2], so
                      // rewardStep moves two at a time and stops past the last pair.
                      if(advance && (rewardStep += 2) < (BattleUnit.comboCount << 1) + 2){
                        showResult(rewardStep, 2);
                        advance = false;
                      }
                      break;
                    case 3:
                      // Page 3 closes the popup and ends the battle.
                      closePopup();
                      BattleUnit.endBattle(true);
                      break;
                    default:
                      break;
                    }
                    if(advance)
                      targetIndex++;
                    break;
                  }

                  case 8:
                    BattleUnit.fleeParty(0, 8, 0);
                    // actionIndex was reset to 0 when fleeing began, so the battle ends on the
                    // 16th frame.
                    if(++actionIndex > 15)
                      BattleUnit.endBattle(true);
                    break;

                  default:
                    break;
                  }
                  // Cursor sprite: over the actor in states 0 and 1. In state 2 it marks the
                  // target, or every living unit of the side for an action whose field 6 is -2. It
                  // sits 60 pixels above the unit.
                  if(battleState < 3){
                    if(battleState != 0 && battleState != 1){
                      if(popupAction != 6 && BattleUnit.actionData[actionIndex + 6] == -2){
                        int side = targetsEnemies ? 1 : 0;
                        for(int j = 0; j < BattleUnit.unitCounts[side]; j++){
                          BattleUnit target;
                          if((target = BattleUnit.units[side][j]).getStat(8) > 0)
                            currentSprite.drawAt(bbWay_g, target.posX - Camera.viewX, target.posY - Camera.viewY - 60);
                        }
                        currentSprite.update();
                      }else{
                        currentSprite.placeAt(targetUnit.posX, targetUnit.posY, false);
                        currentSprite.render(bbWay_g, -Camera.viewX, -Camera.viewY - 60);
                      }
                    }else{
                      currentSprite.placeAt(player.posX, player.posY, false);
                      currentSprite.render(bbWay_g, -Camera.viewX, -Camera.viewY - 60);
                    }
                  }

                  // party status bar
                  rectBuf[0] = 0;
                  rectBuf[2] = Platform.screenWidth;
                  rectBuf[3] = 64;
                  rectBuf[1] = Platform.screenHeight - rectBuf[3];
                  rectBuf[4] = 0;
                  rectBuf[5] = 0;
                  spriteSheet.drawPanel(bbWay_g, rectBuf, panelLayouts[2], 20, null, rectBuf, -1);
                  Painter.drawBox(bbWay_g, 3412996, 8342303, rectBuf[0], rectBuf[1], rectBuf[2], rectBuf[3]);
                  // Each member gets a third of the width. On a 240-pixel screen columns start at
                  // 0, 80 and 160, and each bar is each - 43 = 37 pixels long, starting 39 pixels
                  // into its column.
                  int each = rectBuf[2] / 3;
                  int left = rectBuf[0] + each;
                  rectBuf[1] += 6;
                  rectBuf[3] -= 6;
                  for(int i = 0; i < BattleUnit.unitCounts[0]; i++){
                    BattleUnit member = BattleUnit.units[0][i];
                    // Faces are drawn only on screens at least 208 pixels wide.
                    if(Platform.screenWidth >= 208)
                      faceSheet.drawFrameAligned(bbWay_g, member.getStat(7), rectBuf, 36, null);
                    int rowTop = rectBuf[1];
                    panelRect[1] = rectBuf[1] + 27;
                    panelRect[0] = rectBuf[0] + 4 + 35;
                    panelRect[3] = 3;
                    int right = left - rectBuf[0] - 8 - 35;

                    // health bar
                    bbWay_g.setColor(16711680);
                    bbWay_g.fillRect(panelRect[0], panelRect[1], right, panelRect[3]);
                    // Fill width is HP * barLength / maxHP, e.g. 45 of 90 HP fills 18 of 37
                    // pixels.
                    panelRect[2] = member.getStat(8) * right / member.getStat(9);
                    spriteSheet.drawSequence(bbWay_g, 18, panelRect[0] - 5, panelRect[1] - 2, false);
                    spriteSheet.drawSequence(bbWay_g, 22, (panelRect[0] + right) - 10, panelRect[1] - 3, false);
                    for(int j = 0; j < right; j++)
                      if(j < panelRect[2])
                        spriteSheet.drawSequence(bbWay_g, 19, panelRect[0] + j, panelRect[1], false);
                      else
                        spriteSheet.drawSequence(bbWay_g, 21, panelRect[0] + j, panelRect[1], false);
                    labels[4].drawText(new StringBuffer().append(member.getStat(8)).append("").toString(), bbWay_g, panelRect[0], panelRect[1] + 5, 36);

                    // mana bar
                    panelRect[1] += 13;
                    bbWay_g.setColor(0);
                    bbWay_g.fillRect(panelRect[0], panelRect[1], right, panelRect[3]);
                    // The same scaling for MP, stat 13 out of stat 14.
                    panelRect[2] = member.getStat(13) * right / member.getStat(14);
                    spriteSheet.drawSequence(bbWay_g, 18, panelRect[0] - 5, panelRect[1] - 2, false);
                    spriteSheet.drawSequence(bbWay_g, 22, (panelRect[0] + right) - 10, panelRect[1] - 3, false);
                    for(int j = 0; j < right; j++)
                      if(j < panelRect[2])
                        spriteSheet.drawSequence(bbWay_g, 20, panelRect[0] + j, panelRect[1], false);
                      else
                        spriteSheet.drawSequence(bbWay_g, 21, panelRect[0] + j, panelRect[1], false);
                    labels[4].drawText(new StringBuffer().append(member.getStat(13)).append("").toString(), bbWay_g, panelRect[0], panelRect[1] + 5, 36);

                    // The row top is restored and the next column begins where this one ended.
                    rectBuf[0] = left;
                    rectBuf[4] = 0;
                    rectBuf[1] = rowTop;
                    left += each;
                  }
                }
                if(popupOpen)
                    drawPopup(bbWay_g);
                if(scrollX >= 0)
                    drawScroll(bbWay_g);
                if(Camera.exitPending){
                    Camera.clearExit();
                    // An exit index in 0 to mapCount - 1 loads that map. -2 is the defeat exit.
                    // Anything else moves on to the next stage, or back to the title screen after
                    // the last stage.
                    if(Camera.exitIndex >= 0 && Camera.exitIndex < mapCount){
                        loadedLevel = Camera.exitIndex;
                        setScene(5, 0);
                        break;
                    }
                    if(Camera.exitIndex == -2){
                        setScene(12, 0);
                        break;
                    }
                    if(stageIndex == stageTable.length - 1){
                        setScene(4, 0);
                        break;
                    }
                    stageIndex++;
                    enterStage(-1);
                    break;
                }
                // Free roaming only applies with no battle, popup, event or dialog, and not on
                // level 16.
                if(!inBattle && !popupOpen && !BattleUnit.useEvent && loadedLevel != 16 && !infoOpen){
                    // 16389 opens the menu with the tab strip sliding in from -63.
                    if(Platform.isPressed(16389)){
                        setScene(8, 0);
                        menuSlideStep = 4;
                        menuSlide = -63;
                        menuOpen = true;
                        break;
                    }
                    // The nearby unit reacts to the confirm key or to a tap on it.
                    if(BattleUnit.target != null && (Platform.isPressed(32772) || BattleUnit.target.isTouched(BattleUnit.offsets))){
                        switch(BattleUnit.target.type){
                        // Type 17 opens the shop in scene 16 and type 28 gives its reward; other
                        // types start their dialog.
                        case 17:
                            BattleUnit.leader.engage(BattleUnit.target);
                            setScene(16, 0);
                            break;
                        case 28:
                            BattleUnit.rewardUnit(BattleUnit.target);
                            break;
                        default:
                            BattleUnit.leader.engage(BattleUnit.target);
                            openInfo(BattleUnit.target.getDialogId());
                            // Talking to the unit type stored in talkFlag[2] sets the progress
                            // bit named by the other two entries, unless either one is -1.
                            if(BattleUnit.target.type == BattleUnit.talkFlag[2] && BattleUnit.talkFlag[0] != -1 && BattleUnit.talkFlag[1] != -1){
                                BattleUnit.setFlag(BattleUnit.talkFlag[0], BattleUnit.talkFlag[1]);
                            }
                            break;
                        }
                    }
                }
                break;
            }
            // credits roll
            bbWay_g.setColor(0);
            bbWay_g.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
            // Credits move up 2 pixels per frame and stop once the last line is above the bottom:
            // with 10 lines on a 320-pixel screen, below 70.
            creditScroll -= 2;
            if(creditsImage != null)
            {
                if(creditScroll < Platform.screenHeight - creditLines.length * 25)
                    creditsMode = false;
            } else
            if(creditScroll < Platform.screenHeight - creditLines.length * 25)
                creditsMode = false;
            bbWay_g.setColor(16777215);
            if(creditLines != null)
            {
                for(int l1 = 0; l1 < creditLines.length; l1++)
                    bbWay_g.drawString(creditLines[l1], Platform.centerX, creditScroll + l1 * 25, 17);
            }
            if(creditsImage != null)
            {
                bbWay_g.setColor(0);
                bbWay_g.fillRect(0, 0, Platform.screenWidth, creditsImage.getHeight() + 20);
                // The image sits centred in a black band across the top, covering lines that
                // scroll under it.
                bbWay_g.drawImage(creditsImage, Platform.screenWidth / 2, creditsImage.getHeight() / 2, 3);
            }
            break;

        case 8:
            // Tabs: 0 shows member stats and equipment, 1 inventory and gold, 2 a held scroll text
            // and 3 the system list.
            drawMenu(bbWay_g, menuIndex, 0, 3, true);
            if (menuIndex == 2) {
                navigateMenuHeld(menu);
            }
            if (popupOpen) {
                drawPopup(bbWay_g);
                break;
            }
            if (menuOpen) {
                // Left and right wrap over the four tabs and force a fresh layout with the cursor
                // at the top. Confirm hands input to the page, and 16390 slides the strip out.
                if (menuSlide == 0) {
                    if (Platform.isPressed(32771)) {
                        menuIndex = MathUtil.wrapIndex(++menuIndex, 4);
                        menuNeedsLayout = true;
                        menuReset = true;
                        break;
                    }
                    if (Platform.isPressed(32770)) {
                        menuIndex = MathUtil.wrapIndex(--menuIndex, 4);
                        menuNeedsLayout = true;
                        menuReset = true;
                        break;
                    }
                    if (!Platform.isPressed(32772) && !Platform.isPressed(16389)) {
                        if (Platform.isPressed(16390)) {
                            menuSlideStep = -4;
                        }
                        break;
                    }
                    menuOpen = false;
                }
                break;
            }
            // While the strip slides, the page takes no input.
            if (menuIndex < 4 && menuOpen) {
                break;
            }
            switch (menuIndex) {
                case 0:
                case 1:
                    if (!Platform.isPressed(32772) && !Platform.isPressed(16389)) {
                        if (Platform.isPressed(16387)) {
                            // 16386 and 16387 cycle through party members when there is more than
                            // one, keeping the list cursor.
                            if (BattleUnit.unitCounts[0] > 1) {
                                menuNeedsLayout = true;
                                menuReset = false;
                                selectedUnit = MathUtil.wrapIndex(++selectedUnit, BattleUnit.unitCounts[0]);
                            }
                        } else if (Platform.isPressed(16386) && BattleUnit.unitCounts[0] > 1) {
                            menuNeedsLayout = true;
                            menuReset = false;
                            selectedUnit = MathUtil.wrapIndex(--selectedUnit, BattleUnit.unitCounts[0]);
                        }
                    } else {
                        int d1;
                        // Cell 0 of the selected row is the record offset; 0 or less means nothing
                        // is chosen.
                        if ((d1 = menu.getSelectedCell(0)) > 0) {
                            if (menuIndex == 0) {
                                // The status page offers unequip. Inventory items with an equip
                                // slot (field 6 at least 1) offer equip, and other items offer
                                // use.
                                openPopupActions(0, d1, BattleUnit.actionData[d1 + 4]);
                                break;
                            }
                            openPopupActions(BattleUnit.actionData[d1 + 6] >= 1 ? 1 : 2, d1, BattleUnit.actionData[d1 + 4]);
                            break;
                        }
                    }
                    navigateMenu(menu);
                    break;

                case 3:
                    stepMenuIndex(1);
                    if (!Platform.isPressed(32772) && !Platform.isPressed(16389)) {
                        break;
                    }
                    // Entry 0 saves to record store sj2 and returns to the map, 1 asks to load and
                    // 2 toggles sound. Entry 3 shows the scene 9 page, and 4 asks to return to the
                    // title.
                    switch (selectedIndex) {
                        case 0:
                            BattleUnit.saveGame("sj2", 2);
                            setScene(7, 0);
                            showMessage("\u5df2\u4fdd\u5b58\u5f53\u524d\u6e38\u620f");
                            break;
                        case 1:
                            setScene(19, 0);
                            break;
                        case 2:
                            if (!(soundEnabled = !soundEnabled)) {
                                stopSound();
                                break;
                            }
                            // Turning sound on resumes sound 1 in battle, or the level tune
                            // otherwise.
                            if (inBattle) {
                                playSound(1, -1);
                                break;
                            }
                            playBgm();
                            break;
                        case 3:
                            setScene(9, 0);
                            break;
                        case 4:
                            rainLevel = -1;
                            setScene(18, 0);
                            break;
                        default:
                            break;
                    }
                    break;

                default:
                    break;
            }

            // 16390 on a page gives focus back to the tab strip and redraws the map behind it.
            if (Platform.isPressed(16390)) {
                menuOpen = true;
                menuRedraw = true;
            }
            break;

        case 9:
        case 10:
            // Pages 8 and 9 show strings 28 and 29; both close on 16390 or 32772.
            navigateMenuHeld(menu);
            drawMenu(bbWay_g, scene == 9 ? 8 : 9, 0, 0, false);
            if(!Platform.isPressed(16390) && !Platform.isPressed(32772))
              break;
            // From the system menu the cursor returns to page 3. From the title it lands on the
            // entry that opened the page (3 or 4).
            if(prevScene == 8){
              setScene(prevScene, 3);
              menuIndex = 3;
              break;
            }
            setScene(prevScene, scene == 9 ? 3 : 4);
            break;

        case 12:
            // drawHud lays out the text once; 16390 returns to the title and 16389 loads the saved
            // game.
            drawHud(bbWay_g, strings[18], strings[22], strings[23]);
            if(Platform.isPressed(16390)){
              setScene(4, 0);
              break;
            }
            if(Platform.isPressed(16389)){
              enterStage(-2);
            }
            break;

        case 13:
            drawHud(bbWay_g, strings[16], strings[22], strings[23]);
            if(Platform.isPressed(16390)){
              setScene(4, 0);
              break;
            }
            if(Platform.isPressed(16389)){
              // 16389 clears Platform.running, and 16390 returns to the title.
              Platform.running = false;
            }
            break;

        case 14: {
            Graphics g = bbWay_g;
            Platform.setClearColor(0);
            // Stage heading from strings 53 and 54 offset by stageIndex, then the title image on a
            // coloured band 50 pixels down.
            labels[1].drawText(strings[stageIndex + 53], g, Platform.centerX, 8, 17);
            labels[1].drawText(strings[stageIndex + 54], g, Platform.centerX, 24, 17);
            int imgH;
            imgH = 50;
            if(titleImage == null)
              titleImage = Platform.loadImage("/res/title.png");
            if(titleImage != null)
            {
                int h = titleImage.getHeight();
                g.setColor(9138519);
                g.fillRect(0, 50, Platform.screenWidth, h + 8);
                g.drawImage(titleImage, Platform.centerX, h + 4, 17);
                imgH = 50 + (h + 10);
            }
            rectBuf[0] = 0;
            rectBuf[1] = imgH;
            rectBuf[2] = Platform.screenWidth;
            rectBuf[3] = Platform.screenHeight - imgH;
            rectBuf[4] = 0;
            rectBuf[5] = 0;
            Platform.drawOverlay(g);
            drawSkipButton("\u8fd4\u56de", g);
            drawSkipButton("\u7ee7\u7eed", g);
            rectBuf[4] = 0;
            rectBuf[5] = 0;
            rectBuf[3] -= 20;
            rectBuf[2] -= 8;
            if(menuNeedsLayout)
            {
                menuNeedsLayout = false;
                layoutPanel(rectBuf, 10);
            }
            // the text scrolls in on its own before manual scrolling takes over
            int scrollY;
            // For the first five frames the list stays at 0, then follows frameTick - 5 one pixel
            // per frame until maxScroll; frame 25 shows offset 20. After that, up and down scroll
            // by 4.
            scrollY = frameTick < 5 ? 0 : frameTick - 5;
            if(scrollY >= 0 && scrollY <= menu.maxScroll)
                menu.scrollTo(scrollY);
            else if(Platform.isHeld(32768))
                menu.scrollBy(-4);
            else if(Platform.isHeld(32769))
                menu.scrollBy(4);
            g.setColor(13407540);
            menu.paint(g);
            // 16389 returns to the title; 16390 or 32772 goes to the loading screen.
            if(Platform.isPressed(16389)){
              setScene(4, 0);
              break;
            }
            if(!Platform.isPressed(16390) && !Platform.isPressed(32772))
              break;
            setScene(5, 0);
            break;
        }

        case 15:
            drawHud(bbWay_g, strings[27], strings[22], strings[23]);
            // 16390 or 32772 turns sound off and 16389 turns it on; both then open the title.
            if(!Platform.isPressed(16390) && !Platform.isPressed(32772)){
              if(Platform.isPressed(16389)){
                soundEnabled = true;
                setScene(4, 0);
              }
              break;
            }
            soundEnabled = false;
            setScene(4, 0);
            break;

        case 16:
            // Shop: page 4 buys and page 5 sells. A buy popup opens only if the price (field 7)
            // fits within gold.
            drawMenu(bbWay_g, menuIndex, 4, 5, false);
            if(popupOpen){
              drawPopup(bbWay_g);
              break;
            }
            switch(menuIndex){
            case 4:
            case 5: {
               int selection;
               if((Platform.isPressed(32772) || Platform.isPressed(16389)) && (selection = menu.getSelectedCell(0)) > 0){
                 if(menuIndex == 5){
                   openPopupActions(4, selection, BattleUnit.actionData[selection + 4]);
                   break;
                 }
                 if(BattleUnit.actionData[selection + 7] <= BattleUnit.gold){
                   openPopupActions(3, selection, BattleUnit.actionData[selection + 4]);
                   break;
                 }
               }
               navigateMenu(menu);
               break;
            }
            default:
              break;
            }
            if(!Platform.isPressed(32771) && !Platform.isPressed(32770)){
              if(Platform.isPressed(16390))
                setScene(7, 0);
              break;
            }
            // Left and right both step menuIndex up, wrapped by MathUtil.wrapRange between 4 and
            // 6.
            menuIndex = MathUtil.wrapRange(++menuIndex, 4, 6);
            menuNeedsLayout = true;
            menuReset = true;
            break;

        case 17: {
            drawMenu(bbWay_g, menuIndex, menuIndex, menuIndex, false);
            navigateMenu(menu);
            if(!Platform.isPressed(32772) && !Platform.isPressed(16389)){
              if(Platform.isPressed(16390))
                setScene(7, 0);
              break;
            }
            // Takes the selected skill or item record; a skill whose MP cost exceeds the member's
            // MP is ignored.
            actionIndex = menu.getSelectedCell(0);
            BattleUnit player = BattleUnit.getUnit(0, selectedUnit);
            if(menuIndex == 6 && player.getStat(13) < BattleUnit.actionData[actionIndex + 7])
              break;
            battleState = 2;
            // Damaging choices target enemies, starting at the first living one; other choices
            // start on the acting member.
            if(targetsEnemies = popupAction != 8 && (BattleUnit.actionData[actionIndex] < 0 || actionIndex <= 0)){
              targetIndex = BattleUnit.firstAlive(1, false);
              targetUnit = BattleUnit.getUnit(1, targetIndex);
            }else{
              targetIndex = selectedUnit;
              targetUnit = BattleUnit.getUnit(0, targetIndex);
            }
            setScene(7, 0);
            break;
        }

        case 18:
            drawHud(bbWay_g, strings[19], strings[22], strings[23]);
            // 16389 confirms and goes to the title; 16390 goes back to the system page.
            if(Platform.isPressed(16389)){
              Camera.clearExit();
              setScene(4, 0);
              break;
            }
            if(Platform.isPressed(16390)){
              setScene(8, 0);
              menuIndex = 3;
              selectedIndex = 4;
            }
            break;

        case 19:
            drawHud(bbWay_g, strings[20], strings[22], strings[23]);
            if(Platform.isPressed(16389)){
              enterStage(-2);
              break;
            }
            if(Platform.isPressed(16390)){
              setScene(8, 0);
              menuIndex = 3;
              selectedIndex = 4;
            }
            break;

        default:
            break;
        }
        return true;
    }

    // -3 starts a new game, -2 loads the saved game, -1 enters the current stage
    private static void enterStage(int mode)
    {
        stageMode = mode;
        // The save is read on every call, but the result matters only for mode -2; a failed load
        // falls back to a new game.
        boolean loaded = BattleUnit.loadGame("sj2", 2, 1, null);
        if(stageMode != -3 && (stageMode != -2 || loaded))
        {
            if(stageMode == -2)
            {
                // Bytes 1 and 2 of the save buffer hold the stage and the level.
                stageIndex = BattleUnit.saveBuffer[1];
                loadedLevel = BattleUnit.saveBuffer[2];
                setScene(5, 0);
            }
        } else
        {
            // New game: progress bits and the slot are cleared, and stage 0 is then entered as
            // mode -1.
            BattleUnit.clearBits();
            BattleUnit.setSlot(-1, false);
            stageIndex = 0;
            stageMode = -1;
        }
        if(stageMode == -1)
        {
            // Enters the first level of the stage, from stageTable column 0.
            loadedLevel = stageTable[stageIndex][0];
            setScene(5, 0);
        }
    }

    /**
     * Switches to scene i with cursor selection, preparing what the new scene needs; scene 14 is
     * redirected to 5. The scene number is stored only after this preparation.
     */
    private static void setScene(int i, int selection)
    {
        if(i == 14)
          i = 5;
        // The first title visit builds shared UI: spriteSheet from sprite type 39, the portrait,
        // enemy, ring and face sheets with their images, the menu list and the dialog box.
        if(i == 4 && currentSprite == null)
        {
            spriteSheet = (currentSprite = Sprite.spawnInactive(39, -1, 0, 0)).renderer;
            ensureImage((portraitSheet = sheets[Sprite.getTypeSheet(40)]).imageIndex);
            ensureImage((enemySheet = sheets[Sprite.getTypeSheet(37)]).imageIndex);
            ensureImage((ringSheet = sheets[Sprite.getTypeSheet(48)]).imageIndex);
            ensureImage((faceSheet = sheets[Sprite.getTypeSheet(52)]).imageIndex);
            menu = new EquipmentList(128, spriteSheet, labels[4], Platform.font);
            if (textBox == null) {
                textBox = new ScrollingTextList(20, 0, Platform.font);
            }
        }
        selectedIndex = selection;
        switch(i){
        case 4:
            frameTick = 0;
            menuMax = 6;
            if(splashImage == null)
              splashImage = Platform.loadImage("/res/splash.png");
            if(splashCloudImage == null)
              splashCloudImage = Platform.loadImage("/res/splashCloud.png");
            if(splashTextImage == null)
              splashTextImage = Platform.loadImage("/res/splashText.png");
            if(textBackImage == null)
              textBackImage = Platform.loadImage("/res/textBack.png");
            playSound(0, -1);
            Platform.currentCfg = keyConfigs[1];
            for(int j = 0; j < actionLayout.length; j++)
                actionLayout[j][5] = 0;

            for(int k = 0; k < zeroes.length; k++)
                zeroes = new int[] { -98, -98, -98, -98, -98, -98 };

            break;

        case 5:
            // Leaving for the loader stops music, drops title images and sets frameTick to -1, so
            // that runScene's increment starts loading at step 0.
            stopSound();
            splashImage = null;
            titleImage = null;
            splashTextImage = null;
            splashCloudImage = null;
            textBackImage = null;
            System.gc();
            frameTick = -1;
            break;

        case 6:
            menuMax = mapCount;
            break;
        case 7:
            Platform.currentCfg = keyConfigs[3];
            break;
        case 8:
            menuIndex = 0;
            menuNeedsLayout = true;
            menuReset = true;
            selectedUnit = 0;
            menuMax = 5;
            break;

        case 9:
        case 10:
        case 14:
          menuNeedsLayout = true;
          // prevScene records where scenes 9 and 10 return to.
          prevScene = scene;
          frameTick = 0;
          Platform.currentCfg = keyConfigs[2];
          break;
        case 11:
            // Records the highest level reached as one byte in record store sj2.
            if(savedLevel < loadedLevel)
            {
                savedLevel = loadedLevel;
                saveBuffer[0] = (byte)savedLevel;
                Platform.transferRecord("sj2", true, 1, saveBuffer, 0, 1);
            }
            break;
        case 12:
        case 13:
        case 15:
        case 18:
        case 19:
          // drawHud fills the text box on the next frame.
          dialogPending = true;
          Platform.currentCfg = keyConfigs[0];
          break;
        case 16:
        case 17:
          // Shop and skill/item scenes start on page 4; battle code then sets its own page.
          menuIndex = 4;
          menuNeedsLayout = true;
          menuReset = true;
          break;
        default:
          break;
        }
        scene = i;
        Platform.pollInput();
    }

    /**
     * Moves selectedIndex with the arrows of the axes given by step, wrapping between 0 and
     * menuMax.
     */
    private static void stepMenuIndex(int step)
    {
        selectedIndex = pickDirection(selectedIndex, 0, menuMax, step);
    }

    /**
     * /res/snd holds an unsigned 16-bit clip count and one int that is skipped, followed by the
     * clip bytes with lengths from soundLengths.
     */
    private void loadSounds()
    {
        try{
          currentSound = -1;
          DataInputStream datainputstream;
          datainputstream = new DataInputStream(openResource(this.getClass(), "/res/snd"));
          int count;
          players = new Player[count = datainputstream.readShort() & 0xffff];
          soundData = new byte[count][];
          datainputstream.readInt();

          for(int i = 0; i < count; i++)
          {
              soundData[i] = new byte[soundLengths[i]];
              datainputstream.readFully(soundData[i], 0, soundData[i].length);
          }

          datainputstream.close();
        } catch (Exception exception) {
          exception.printStackTrace();
        }
    }

    /**
     * Plays clip id on a loop, since a loop count of -1 repeats indefinitely. It builds a fresh
     * Player from soundData unless the same id is current.
     */
    public static void playSound(int id, int rev)
    {
        int loopCount = -1;
        if(soundEnabled)
        {
            try{
              // Replaying the current sound restarts it only when it is not already STARTED. It
              // never rebuilds the player.
              if(id == currentSound && players[id] != null)
              {
                  if(players[id].getState() != Player.STARTED)
                  {
                      players[id].setLoopCount(loopCount);
                      players[id].start();
                  }
                  return;
              }
              // For another id the old player is stopped and closed first; ids 0 to 3 then play as
              // MIDI and higher ids as WAV.
              stopSound();
              if(currentSound >= 0 && players[currentSound] != null)
                  players[currentSound].close();
              ByteArrayInputStream bytearrayinputstream;
              bytearrayinputstream = new ByteArrayInputStream(soundData[id]);

              players[id] = Manager.createPlayer(bytearrayinputstream, id <= 3 ? "audio/midi" : "audio/x-wav");
              players[id].realize();
              players[id].setLoopCount(loopCount);
              players[id].start();
              currentSound = id;
              bytearrayinputstream.close();
            }
            catch(Exception exception)
            {
                exception.printStackTrace();
            }

        }
    }

    /**
     * Plays the tune of the current level, if bgmIndex lists one.
     */
    public static void playBgm(){
        if(loadedLevel < bgmIndex.length && bgmIndex[loadedLevel] >= 0){
          playSound(bgmIndex[loadedLevel], -1);
        }
    }

    /**
     * Stops without closing, so playSound can restart the same Player.
     */
    public static void stopSound()
    {
        if(currentSound < 0)
            return;
        try {
          players[currentSound].stop();
        } catch (Exception e) { }
    }

    /**
     * Draws a menu page: the tab strip animation and background for pages 0 to 3, the frame and
     * captions of each page, the list laid out by layoutPanel, pointer handling and a scrolling
     * description line.
     */
    private static void drawMenu(Graphics g, int page, int x, int flag, boolean flag1)
    {
        if(page < 4)
        {
            // Slides the strip; reaching -63 while sliding out returns to the map.
            menuSlide += menuSlideStep;
            if(menuSlideStep > 0)
            {
                if(menuSlide > 0)
                    menuSlide = 0;
            } else
            if(menuSlide < -63)
            {
                menuSlide = -63;
                setScene(7, 0);
                menuOpen = false;
            }
        }
        // Redraws the map under the strip while it slides out or when asked; level 16 also gets
        // the rain overlay.
        if(menuSlideStep < 0 || menuRedraw)
        {
            Camera.render(g);
            menuRedraw = false;
            if(loadedLevel == 16){
              if(fadeBuffer == null)
              {
                  fadeBuffer = new int[Platform.screenWidth * Platform.screenHeight];
                  for(int l = 0; l < Platform.screenWidth * Platform.screenHeight; l++)
                      fadeBuffer[l] = 1426063360;
              }
              g.drawRGB(fadeBuffer, 0, Platform.screenWidth, 0, 0, Platform.screenWidth, Platform.screenHeight, true);
              drawStars(g);
            }else if(!starsInit && stars != null)
            {
                stars = null;
                fadeBuffer = null;
            }
        }
        if(menuOpen)
        {
            spriteSheet.drawSequence(g, 0, Platform.centerX, menuSlide, false);
            for(int i = 0; i < 4; i++)
            {
                // Tab centres sit at fifths of the width: 48, 96, 144 and 192 on a 240-pixel
                // screen.
                int j = Platform.screenWidth * (i + 1) / 5;
                labels[i == page ? 3 : 2].drawText(menuLabels[i], g, j, 13 + menuSlide, 17);
                if(!popupOpen)
                    Platform.hitRect(j - 13, 13 + menuSlide, j + 13, 30);
            }

            int ai[] = new int[4];
            spriteSheet.computeFrameBounds(ai, 36);
            spriteSheet.drawSequence(g, 36, Platform.screenWidth - ai[2], Platform.screenHeight - ai[3], false);
            return;
        }
        // The page body is drawn only once the strip has fully settled.
        if(menuSlide != 0 && page < 4)
            return;
        rectBuf[0] = 0;
        rectBuf[1] = 0;
        rectBuf[2] = Platform.screenWidth;
        rectBuf[3] = Platform.screenHeight;
        rectBuf[4] = 0;
        rectBuf[5] = 0;
        g.setColor(3873030);
        g.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
        rectBuf[3] -= 2;
        rectBuf[2] -= 2;
        rectBuf[0]++;
        rectBuf[1]++;
        if(page < 8)
        {
            // Pages below 8 reserve the height of sheet frame 0 at the top, 5 pixels less on
            // screens 220 pixels tall or shorter.
            int l = Platform.screenHeight > 220 ? 0 : -5;
            spriteSheet.computeFrameBounds(SpriteFrames.scratch, 0);
            rectBuf[1] += SpriteFrames.scratch[3] + l;
            rectBuf[3] -= SpriteFrames.scratch[3] + l;
            if(page >= 4)
            {
                // Only page 5 lands here. It draws both shop captions at a third and two thirds of
                // the width, and a tap on the other caption switches page and redraws at once.
                if(page > 4 && page < 6)
                {
                    for(int i1 = 4; i1 < 6; i1++)
                    {
                        int k1 = Platform.screenWidth * (i1 - 3) / 3;
                        labels[i1 == page ? 3 : 2].drawText(menuLabels[i1], g, k1, 10, 17);
                        if(!popupOpen && Platform.hitRect(k1 - 13, 25, k1 + 13, 30) && i1 != page)
                        {
                            menuIndex = i1;
                            menuNeedsLayout = true;
                            menuReset = true;
                            drawMenu(g, menuIndex, x, flag, flag1);
                            return;
                        }
                    }

                } else
                {
                    labels[3].drawText(menuLabels[page], g, Platform.centerX, 10, 17);
                }
            }
        }
        rectBuf[3] -= rectBuf[5] + 2;
        rectBuf[4] = 0;
        rectBuf[5] = 0;
        // A fixed panel of 7, 68, 226 by 117, inset to 9, 69, 222 by 115 and then shortened by the
        // 26-pixel description box plus 2, to 87.
        panelRect = new int[] { 7, 68, 226, 117, 0, 0 };
        panelRect[0] += 2;
        panelRect[2] -= 4;
        panelRect[1]++;
        panelRect[3] -= 2;
        headerBox[0] = 10;
        headerBox[2] = 217;
        headerBox[3] = 26;
        headerBox[1] = 172;
        panelRect[3] -= headerBox[3] + 2;
        rectBuf[3] -= headerBox[3] + 2;
        BattleUnit myUnit = BattleUnit.getUnit(0, selectedUnit);
        System.out.println(new StringBuffer().append("pageid: ").append(page).toString());
        switch(page)
        {
        case 0: {
            int i3 = Platform.screenWidth;
            int ai6[] = new int[4];
            Painter.drawBox(g, 3873030, 8736802, 4, 37, i3 - 8, 164);
            spriteSheet.computeFrameBounds(ai6, 24);
            for(int i5 = 0; i5 < 2; i5++)
                spriteSheet.drawSequence(g, 24, i5 * 131, 205, false);
            spriteSheet.computeFrameBounds(ai6, 4);
            for(int k4 = 0; k4 < Platform.screenWidth; k4++)
            {
                spriteSheet.drawSequence(g, 4, k4 * ai6[2], 33, false);
                spriteSheet.drawSequence(g, 5, k4 * ai6[2], 205 - ai6[3], false);
            }
            spriteSheet.computeFrameBounds(ai6, 2);
            for(int l4 = 0; l4 < 170; l4++)
            {
                spriteSheet.drawSequence(g, 2, 0, 34 + l4 * ai6[3], false);
                spriteSheet.drawSequence(g, 7, i3 - ai6[2], 34 + l4 * ai6[3], false);
            }
            spriteSheet.computeFrameBounds(ai6, 12);
            spriteSheet.drawSequence(g, 9, 0, 33, false);
            spriteSheet.drawSequence(g, 12, i3 - ai6[2], 205 - ai6[3], false);
            spriteSheet.computeFrameBounds(ai6, 3);
            spriteSheet.drawSequence(g, 3, 0, 205 - ai6[3], false);
            rectBuf[3] -= panelRect[3];
            rectBuf[1] += panelRect[3];
            int tab[] = new int[4];
            for(int i6 = 0; i6 < BattleUnit.unitCounts[0]; i6++)
            {
                spriteSheet.drawSequence(g, 15, 2 + i6 * 57, 11, false);
                spriteSheet.computeFrameBounds(tab, 15);
                for(int i7 = 0; i7 < 57 - (tab[2] << 1); i7++)
                    spriteSheet.drawSequence(g, 16, 2 + i6 * 57 + tab[2] + i7, 11, false);
                spriteSheet.drawSequence(g, 17, 2 + i6 * 57 + 57 - tab[2], 11, false);
            }
            for(int i6 = 0; i6 < BattleUnit.unitCounts[0]; i6++)
            {
                if(selectedUnit == i6)
                {
                    labels[1].drawText(strings[myUnit.getStat(6)], g, 30 + i6 * 57, 15, 17);
                } else
                {
                    BattleUnit other = BattleUnit.getUnit(0, i6);
                    labels[0].drawText(strings[other.getStat(6)], g, 30 + i6 * 57, 15, 17);
                }
            }
            spriteSheet.drawSequence(g, 13, Platform.screenWidth - 90, 0, false);
            int level = myUnit.getStat(0);
            labels[4].drawText(new StringBuffer().append("\u4f53\u529b: ").append(myUnit.getStat(8)).append("/").append(myUnit.getStat(9)).toString(), g, 19, 40, 20);
            labels[4].drawText(new StringBuffer().append("\u7cbe\u529b: ").append(myUnit.getStat(13)).append("/").append(myUnit.getStat(14)).toString(), g, 19, 55, 20);
            labels[4].drawText(new StringBuffer().append("\u529b\u91cf: ").append(myUnit.getStat(18)).toString(), g, 19, 70, 20);
            labels[4].drawText(new StringBuffer().append("\u9632\u5fa1: ").append(myUnit.getStat(23)).toString(), g, 19, 85, 20);
            // Arrows show that another member can be picked.
            if(page == 0 && BattleUnit.unitCounts[0] > 1)
            {
                labels[4].drawText("<", g, 0, Platform.centerX, 6);
                labels[4].drawText(">", g, Platform.screenWidth, Platform.centerX, 10);
            }
            int top = Platform.screenHeight - 85;
            int width = Platform.screenWidth;
            spriteSheet.computeFrameBounds(ai6, 27);
            for(int i7 = 0; i7 < width - 8; i7++)
                spriteSheet.drawSequence(g, 27, 4 + ai6[2] * i7, top + 4, false);
            spriteSheet.computeFrameBounds(ai6, 26);
            spriteSheet.drawSequence(g, 26, width + 0 - ai6[2] - 4, top + 4, false);
            spriteSheet.computeFrameBounds(ai6, 4);
            for(int i7 = 0; i7 < width - 8; i7++)
            {
                spriteSheet.drawSequence(g, 4, 4 + ai6[2] * i7, top, false);
                spriteSheet.drawSequence(g, 5, 4 + ai6[2] * i7, top + 73 - ai6[3], false);
            }
            spriteSheet.computeFrameBounds(ai6, 2);
            for(int i7 = 0; i7 < 65; i7++)
            {
                spriteSheet.drawSequence(g, 2, 0, top + 4 + ai6[3] * i7, false);
                spriteSheet.drawSequence(g, 7, width + 0 - ai6[2], top + 4 + ai6[3] * i7, false);
            }
            spriteSheet.computeFrameBounds(ai6, 10);
            spriteSheet.drawSequence(g, 10, width + 0 - ai6[2], top, false);
            spriteSheet.computeFrameBounds(ai6, 2);
            spriteSheet.drawSequence(g, 1, 0, top, false);
            spriteSheet.drawSequence(g, 8, width + 0 - ai6[2] - 1, top + 73 - 5, false);
            // Tall screens show the portrait (stat 5) from portraitSheet; shorter ones show frame
            // stat 7 from spriteSheet.
            if(Platform.screenHeight >= 320)
            {
                panelRect[3] = 117;
                portraitSheet.drawSequence(g, myUnit.getStat(5), 4, top + 73 - 4, false);
            } else
            {
                panelRect[3] = 97;
                spriteSheet.drawSequence(g, myUnit.getStat(7), 4, top + 73 - 4, false);
            }
            spriteSheet.computeFrameBounds(ai6, 11);
            spriteSheet.drawSequence(g, 11, 0, top + 73 - ai6[3], false);
            labels[4].drawText(new StringBuffer().append("\u7b49\u7ea7: ").append(level).toString(), g, 100, 254, 20);
            // Experience needed comes from expTable at the current level; past the end of the
            // table it shows 0.
            labels[4].drawText(new StringBuffer().append("\u7ecf\u9a8c: ").append(myUnit.getStat(1)).append("/")
                    .append(level >= BattleUnit.expTable.length ? 0 : (int) BattleUnit.expTable[level]).toString(), g, 100, 281, 20);
            spriteSheet.computeFrameBounds(ai6, 36);
            spriteSheet.drawSequence(g, 36, Platform.screenWidth - ai6[2], Platform.screenHeight - ai6[3], false);
            break;
        }
        case 1:
        case 2:
        case 3: {
            g.setColor(3873030);
            g.fillRect(0, 0, Platform.screenWidth, Platform.screenHeight);
            headerBox = new int[] { 7, 235, 226, 29 };
            int i3 = Platform.screenWidth;
            int ai6[] = new int[4];
            Painter.drawBox(g, 3873030, 8736802, 4, 4, i3 - 8, 262);

            spriteSheet.computeFrameBounds(ai6, 4);
            for(int k4 = 0; k4 < Platform.screenWidth; k4++)
            {
                spriteSheet.drawSequence(g, 4, k4 * ai6[2], 0, false);
                spriteSheet.drawSequence(g, 5, k4 * ai6[2], 270 - ai6[3], false);
            }

            spriteSheet.computeFrameBounds(ai6, 2);
            for(int l4 = 0; l4 < 268; l4++)
            {
                spriteSheet.drawSequence(g, 2, 0, 1 + l4 * ai6[3], false);
                spriteSheet.drawSequence(g, 7, i3 - ai6[2], 1 + l4 * ai6[3], false);
            }

            spriteSheet.computeFrameBounds(ai6, 12);
            spriteSheet.drawSequence(g, 9, 0, 0, false);
            spriteSheet.drawSequence(g, 12, i3 - ai6[2], 270 - ai6[3], false);
            spriteSheet.computeFrameBounds(ai6, 3);
            spriteSheet.drawSequence(g, 3, 0, 270 - ai6[3], false);
            spriteSheet.drawSequence(g, 6, Platform.screenWidth - ai6[2], 0, false);

            // Page 1 shows gold at the top.
            if(page == 1){
              labels[4].drawText("\u91d1\u94b1:", g, 20, 14, 20);
              labels[4].drawText(String.valueOf(BattleUnit.gold), g, 60, 14, 20);
            }

            spriteSheet.computeFrameBounds(ai6, 24);
            for(int i5 = 0; i5 < 2; i5++)
                spriteSheet.drawSequence(g, 24, i5 * 131, 274, false);

            spriteSheet.computeFrameBounds(ai6, 36);
            spriteSheet.drawSequence(g, 36, Platform.screenWidth - ai6[2], Platform.screenHeight - ai6[3], false);
            if(page == 2){
              g.setColor(16708723);
            }
            if(page == 3){
              // Five system entries (strings 9 to 13), centred vertically. With lineHeight 14 and
              // a rectBuf height of 200, k5 = 200 - 100 = 100, and the first row sits 20 below
              // rectBuf[1].
              int lineHeight = labels[4].getLineHeight();
              int k5 = rectBuf[3] - (lineHeight + 6) * 5;
              int l5 = rectBuf[1] + (k5 >> 1) - 30;
              for(int i6 = 0; i6 < 5; i6++)
              {
                  String s = strings[i6 + 9];

                  if(i6 == 2)
                      s = new StringBuffer().append(s).append(strings[soundEnabled ? 6 : 7]).toString();
                  labels[4].drawText(s, g, Platform.centerX, l5, 17);
                  if(selectedIndex == i6)
                      spriteSheet.drawSequence(g, 40, Platform.centerX - 50, l5 + (lineHeight >> 1) - 6, false);
                  // A tap selects a row; a tap on the already selected row posts event 16388.
                  if(!popupOpen && Platform.hitRect(Platform.centerX - 60, l5, Platform.centerX + 60, l5 + 20))
                  {
                      if(selectedIndex == i6)
                        Platform.postEvent(2, 16388);
                      selectedIndex = i6;
                  }
                  l5 += labels[4].getLineHeight() + 6;
              }
            }
            break;
        }
        case 4:
        case 5:
        case 6:
        case 7: {
           int area[] = new int[4];
           spriteSheet.computeFrameBounds(area, 36);
           spriteSheet.drawSequence(g, 36, Platform.screenWidth - area[2], Platform.screenHeight - area[3], false);
           area[0] = 0;
           if(Platform.screenHeight >= 320){
              area[1] = 33;
           }
           else{
              area[1] = 0;
           }
           area[2] = Platform.screenWidth;
           // The height leaves room for frame 36 at the bottom plus 33 pixels.
           area[3] = Platform.screenHeight - area[3] - 33;
           // Shop pages draw two tabs at x 0 and 56 with their captions; the current page uses
           // label style 1.
           if(page == 4 || page == 5)
           {
               int ai9[] = new int[4];
               spriteSheet.computeFrameBounds(ai9, 15);
               spriteSheet.drawSequence(g, 15, area[0], area[1] - ai9[3], false);
               spriteSheet.drawSequence(g, 15, area[0] + 56, area[1] - ai9[3], false);
               spriteSheet.drawSequence(g, 17, area[0] + 56 - 4, area[1] - ai9[3], false);
               spriteSheet.drawSequence(g, 17, area[0] + 56 - 4 + 56, area[1] - ai9[3], false);
               spriteSheet.computeFrameBounds(ai9, 16);
               for(int l6 = 0; l6 < 48; l6++)
               {
                   spriteSheet.drawSequence(g, 16, area[0] + 4 + l6, area[1] - ai9[3], false);
                   spriteSheet.drawSequence(g, 16, area[0] + 4 + l6 + 56, area[1] - ai9[3], false);
               }

               labels[page == 4 ? 1 : 0].drawText("\u4e70\u5165", g, area[0] + 14, area[1] - 4 - labels[4].getLineHeight(), 20);
               labels[page == 5 ? 1 : 0].drawText("\u5356\u51fa", g, area[0] + 14 + 56, area[1] - 4 - labels[4].getLineHeight(), 20);
           }
           headerBox[0] = area[0] + 6;
           headerBox[3] = 26;
           headerBox[1] = area[1] + area[3] - 6 - headerBox[3];
           headerBox[2] = area[2] - 12;
           Painter.drawBox(g, 3873030, 8736802, area[0] + 4, area[1] + 4, area[2] - 8, area[3] - 8);

           for(int j7 = 0; j7 < area[3] - 8; j7++)
           {
               spriteSheet.drawSequence(g, 2, area[0], area[1] + 4 + j7, false);
               spriteSheet.drawSequence(g, 7, area[0] + area[2] - 4, area[1] + 4 + j7, false);
           }

           for(int k7 = 0; k7 < area[2] - 8; k7++)
           {
               spriteSheet.drawSequence(g, 4, area[0] + 4 + k7, area[1], false);
               spriteSheet.drawSequence(g, 5, area[0] + 4 + k7, area[1] + area[3] - 4, false);
           }

           spriteSheet.drawSequence(g, 9, area[0], area[1], false);
           if(Platform.screenWidth >= 240)
           {
               spriteSheet.drawSequence(g, 13, Platform.screenWidth - 90, 0, false);
           } else
           {
               spriteSheet.drawSequence(g, 6, area[0] + area[2] - 5, area[1], false);
           }
           spriteSheet.drawSequence(g, 3, area[0], area[1] + area[3] - 5, false);
           spriteSheet.drawSequence(g, 12, area[0] + area[2] - 16, area[1] + area[3] - 15, false);
           // Page 6 shows the member's MP, and pages 4 and 5 show gold.
           if(page == 6){
              labels[4].drawText("\u7cbe\u529b:", g, area[0] + 15, area[1] + 16, 20);
              labels[4].drawText(new StringBuffer().append(myUnit.getStat(13)).append("/").append(myUnit.getStat(14)).toString(), g, area[0] + 55, area[1] + 16, 20);
           }
           else if(page != 2 && page != 3 && page != 1 && page != 7){
              labels[4].drawText("\u91d1\u94b1:", g, area[0] + 15, area[1] + 16, 20);
              labels[4].drawText(String.valueOf(BattleUnit.gold), g, area[0] + 55, area[1] + 16, 20);
           }
           panelRect[3] = 25;
           rectBuf[3] -= panelRect[3];
           rectBuf[1] += panelRect[3] - 20;
           break;
        }
        case 8:
        case 9: {
           int ai3[] = new int[4];
           spriteSheet.computeFrameBounds(ai3, 36);
           spriteSheet.drawSequence(g, 36, Platform.screenWidth - ai3[2], Platform.screenHeight - ai3[3], false);

           Painter.drawBox(g, 3873030, 8736802, 4, 4, Platform.screenWidth - 8, Platform.screenHeight - 8 - ai3[3]);

           int ai4[] = new int[4];
           ai4[1] = 0;
           ai4[2] = Platform.screenWidth;
           ai4[3] = Platform.screenHeight - ai3[3];
           for(int i4 = 0; i4 < ai4[2] - 8; i4++)
           {
               spriteSheet.drawSequence(g, 4, ai4[0] + 4 + i4, ai4[1], false);
               spriteSheet.drawSequence(g, 5, ai4[0] + 4 + i4, ai4[1] + ai4[3] - 4, false);
           }

           for(int j4 = 0; j4 < ai4[3] - 8; j4++)
           {
               spriteSheet.drawSequence(g, 2, ai4[0], ai4[1] + 4 + j4, false);
               spriteSheet.drawSequence(g, 7, ai4[0] + ai4[2] - 4, ai4[1] + 4 + j4, false);
           }
           spriteSheet.drawSequence(g, 1, ai4[0], ai4[1], false);
           spriteSheet.drawSequence(g, 6, ai4[0] + ai4[2] - 5, ai4[1], false);
           spriteSheet.drawSequence(g, 3, ai4[0], ai4[1] + ai4[3] - 5, false);
           spriteSheet.drawSequence(g, 8, ai4[0] + ai4[2] - 5, ai4[1] + ai4[3] - 5, false);
           g.setColor(16708723);
           break;
        }
        default:
            break;
        }

        // Layout rectangles: page 0 gets a fixed box, page 2 is raised 50, page 1 is raised 20
        // with height 180, pages 8 and 9 are nearly full screen, and others use rectBuf.
        if(menuNeedsLayout)
        {
            menuNeedsLayout = false;
            int ai5[];
            if(page == 0){
              ai5 = new int[] { 10, 75, 180, 119, 0, 0 };
            }
            else
            if(page == 2)
            {
                rectBuf[1] -= 50;
                ai5 = rectBuf;
            } else
            if(page == 1)
            {
                rectBuf[1] -= 20;
                rectBuf[3] = 180;
                ai5 = rectBuf;
            } else
            if(page == 8 || page == 9){
              ai5 = new int[] { 1, 1, Platform.screenWidth - 4, Platform.screenHeight - 30 };
            } else{
              ai5 = rectBuf;
            }
            layoutPanel(ai5, page);
        }
        menu.paint(g);
        // A tap on a list item selects it and updates the description, and a second tap on it
        // posts event 16388. Text pages 8 and 9 post it on any tap.
        if(!popupOpen && Platform.isPressed(63))
          if(page != 8 && page != 9)
          {
              int l3;
              if(page != 2 && page != 3 && (l3 = menu.itemAt(Platform.pointerX, Platform.pointerY)) >= 0)
              {
                  if(l3 == menu.selected)
                      Platform.postEvent(2, 16388);
                  else{
                      menu.setSelected(l3, false);
                      setHeaderText(menu);
                  }
              }
          } else
          {
              Platform.postEvent(2, 16388);
          }
        if(page < 8 && page != 2 && page != 3)
        {
            // description line, scrolling when wider than the box
            g.setClip(headerBox[0], headerBox[1], headerBox[2], headerBox[3]);
            g.setColor(5649942);
            g.fillRoundRect(headerBox[0], headerBox[1], headerBox[2], headerBox[3], 5, 5);
            g.setColor(16772727);
            int k6 = Platform.font.getHeight();
            int l7 = headerBox[2] - 4;
            int j8;
            // When the text is wider than the box it scrolls left one pixel per frame. A box of
            // 213 with text of 300 gives a cycle of 513 frames, starting with the text at the
            // right edge.
            if(headerTextWidth > l7)
                j8 = l7 - frameTick % (headerTextWidth + l7);
            else
                j8 = 0;
            g.drawString(headerText, headerBox[0] + j8 + 2, headerBox[1] + (headerBox[3] - k6) / 2, 20);
        }
    }

    /**
     * Fills menu for a page inside area, inset by 2 pixels on each side. List rows are record
     * offsets into BattleUnit.actionData, which are multiples of 9.
     */
    private static void layoutPanel(int area[], int page)
    {
        area[0] += 2;
        area[2] -= 4;
        area[1] += 2;
        area[3] -= 4;
        menu.barWidth = 16;
        menu.x = area[0];
        menu.y = area[1];
        menu.width = area[2];
        menu.height = area[3];
        menu.reset();
        menu.plainMode = false;
        BattleUnit myUnit = BattleUnit.getUnit(0, selectedUnit);
        switch(page)
        {
        case 0:
            // The status page lists the two equipped items.
            menu.setSlotInfo(myUnit.getStatOffset(2), 0);
            menu.setSlotInfo(myUnit.getStatOffset(3), 0);
            break;

        case 1:
        case 5:
            menu.centerWhenShort = false;
            // Each owned item, shown with its count.
            for(int i = 0; i < BattleUnit.inventory.length; i++)
                if(BattleUnit.inventory[i] > 0)
                    menu.setSlotInfo(i * 9, BattleUnit.inventory[i]);

            break;

        case 2: {
            menu.plainMode = true;
            menu.alignment = 17;
            int k;
            // Slot -1 shows string 52; slot k shows strings 169 + 2k and 170 + 2k.
            if((k = BattleUnit.getSlot()) == -1){
                menu.addItem(strings[52]);
                break;
            }
            menu.addItem(new StringBuffer().append(strings[169 + (k << 1)]).append("\n \n").append(strings[170 + (k << 1)]).toString());
            break;
        }
        case 4:
            menu.centerWhenShort = false;
            // Shop stock, marked -1 instead of a count.
            for(int j = 0; j < BattleUnit.itemList.length; j++)
                menu.setSlotInfo(BattleUnit.itemList[j] * 9, -1);
            break;
        case 6:
            menu.centerWhenShort = false;
            // stats[29] counts learned skills, whose ids follow from stats[30].
            for(int l = 0; l < myUnit.stats[29]; l++)
                menu.setSlotInfo(myUnit.stats[l + 30] * 9, -2);
            break;
        case 7:
            menu.centerWhenShort = false;
            for(int i1 = 0; i1 < BattleUnit.inventory.length; i1++)
                if(BattleUnit.inventory[i1] > 0 && BattleUnit.actionData[i1 * 9 + 6] == 0)
                    menu.setSlotInfo(i1 * 9, BattleUnit.inventory[i1]);

            break;

        case 8:
        case 9:
            menu.plainMode = true;
            menu.alignment = 17;
            menu.wrapMode = '+';
            menu.addItem(strings[page == 8 ? 28 : 29]);
            break;

        case 10:
            menu.plainMode = true;
            menu.alignment = 17;
            menu.addItem(strings[31 + stageIndex]);
            break;

        default:
            break;
        }
        menu.layout();
        // Text pages have no selection and start scrolled to the top; lists restore the cursor.
        if(page >= 8 && page <= 10 || page == 2)
        {
            menu.selected = -1;
            menu.scrollTo(0);
            return;
        }
        menu.setSelected(menuReset ? 0 : menu.selected, false);
        setHeaderText(menu);
    }

    /**
     * Anchor 40 is bottom-right, 4 pixels inside the corner.
     */
    private static void drawSkipButton(String s, Graphics g)
    {
        labels[4].drawText(s, g, Platform.screenWidth - 4, Platform.screenHeight - 4, 40);
    }

    /**
     * Up and down move the selection by one row and refresh the description; up wins if both are
     * pressed.
     */
    private static void navigateMenu(ScrollingTextList s)
    {
        if(Platform.isPressed(32768))
        {
            s.moveSelection(-1);
            setHeaderText(s);
            return;
        }
        if(Platform.isPressed(32769))
        {
            s.moveSelection(1);
            setHeaderText(s);
        }
    }

    /**
     * Scrolls 4 pixels per frame while up or down is held.
     */
    private static void navigateMenuHeld(ScrollingTextList s)
    {
        if(Platform.isHeld(32768))
        {
            s.scrollBy(-4);
            return;
        }
        if(Platform.isHeld(32769))
            s.scrollBy(4);
    }

    /**
     * The description string id is field 5 of the selected record; no selection or an id of -1
     * gives an empty line. The width is summed per character for the marquee in drawMenu.
     */
    private static void setHeaderText(ScrollingTextList list)
    {
        int idx;
        short nameId;
        int length = (headerText = (idx = list.selected) == -1 ? "" : (nameId = BattleUnit.actionData[list.getCell(idx, 0) + 5]) == -1 ? "" : strings[nameId]).length();
        headerTextWidth = 0;
        for(int i1 = 0; i1 < length; i1++)
        {
            headerTextWidth += Platform.font.charWidth(headerText.charAt(i1));
        }
    }

    /**
     * Copies the pairs of popupActions[type] into lines and kinds, so type 5 gives six lines.
     * Types 1 and 2 (equip and use) show the member chooser.
     */
    private static void openPopupActions(int type, int actionId, int nameId)
    {
        popupTarget = actionId;
        int j;
        for(j = 0; j < popupActions[type].length; j += 2)
        {
            popupLines[j >> 1] = strings[popupActions[type][j]];
            popupKinds[j >> 1] = (byte)popupActions[type][j + 1];
        }

        openPopupWindow(j >> 1, nameId >= 0 ? strings[nameId] : null, 0, type == 1 || type == 2, type);
    }

    private static void openPopupWindow(int lineCount, String title, int selected, boolean withIcons, int kind)
    {
        Platform.pollInput();
        popupKind = kind;
        popupTitle = title;
        popupLineCount = lineCount;
        popupWithIcons = withIcons;
        // Height example: a title with 2 lines and lineHeight 20 gives (2 + 1) * 20 + 15 = 75.
        popupRect[3] = (popupLineCount + (title != null ? 1 : 0)) * menu.lineHeight + 15;
        // Width is 160 when a line is selectable and the full screen otherwise. The popup is
        // centred, and kind -2 halves the top, so 123 becomes 61.
        popupRect[2] = selected < 0 ? Platform.screenWidth : 160;
        popupRect[0] = Platform.centerX - (popupRect[2] >> 1);
        popupRect[1] = Platform.centerY - (popupRect[3] >> 1);
        if(kind == -2)
            popupRect[1] >>= 1;
        popupRect[4] = 0;
        popupRect[5] = 0;
        popupOpen = true;
        popupSelected = selected;
        popupAction = -1;
        popupSubSelected = 0;
        // Outside battle the camera stops following while a popup is open; closePopup turns
        // following back on.
        if(!inBattle)
          Camera.followEnabled = false;
    }

    /**
     * Fills one battle result page and opens it as a raised message with no selection.
     */
    private static void showResult(int index, int kind)
    {
        int lineCount;
        switch(kind){
        case 0: {
          BattleUnit picked = BattleUnit.units[0][index];
          popupTitle = strings[picked.getStat(6)];
          // Experience is split evenly using integer division, so 90 shared by 3 members gives 30
          // each. Levelling up adds a line, and a skill listed for the new level is learned and
          // named.
          int bonusExp = BattleUnit.scores[0] / BattleUnit.unitCounts[0];
          lineCount = 1;
          popupLines[0] = new StringBuffer().append("\u83b7\u5f97\u7ecf\u9a8c").append(bonusExp).append("\u70b9").toString();
          int newLevel;
          if((newLevel = picked.addExp(bonusExp)) > 0){
              lineCount++;
              popupLines[1] = new StringBuffer().append("\u5347\u7ea7\u5230").append(newLevel).append("\u7ea7").toString();
              int skillIdx;
              if((skillIdx = picked.lookupLevelValue(newLevel)) >= 0){
                  picked.pushSkill(skillIdx);
                  lineCount++;
                  popupLines[2] = new StringBuffer().append("\u5b66\u4f1a\u6280\u80fd:").append(itemName(skillIdx * 9)).toString();
              }
          }
          break;
        }
        case 1:
          popupTitle = null;
          lineCount = 1;
          popupLines[0] = new StringBuffer().append("\u83b7\u5f97").append(BattleUnit.scores[1]).append("\u4e24").toString();
          // The money shown is also added to gold here.
          BattleUnit.gold += BattleUnit.scores[1];
          break;
        case 2:
          popupTitle = null;
          lineCount = 1;
          // index points at an item and count pair in scores; the item is named and added to the
          // bag.
          popupLines[0] = new StringBuffer().append("\u83b7\u5f97:").append(itemName(BattleUnit.scores[index] * 9)).append("x").append(BattleUnit.scores[index + 1]).toString();
          BattleUnit.addToBag(BattleUnit.scores[index], BattleUnit.scores[index + 1]);
          break;
        default:
          lineCount = 0;
          break;
        }
        openPopupWindow(lineCount, popupTitle, -1, false, -2);
    }

    /**
     * Shows string 169 + 2 * idx, the same text layoutPanel shows for that slot, under a fixed
     * title.
     */
    public static void showTaskUpdate(int idx)
    {
        popupTitle = "\u4efb\u52a1\u66f4\u65b0";
        popupLines[0] = strings[169 + (idx << 1)];
        openPopupWindow(1, popupTitle, -1, false, -1);
    }

    public static void showMessage(String s)
    {
        popupLines[0] = s;
        openPopupWindow(1, null, -1, false, -1);
    }

    private static void drawPopup(Graphics g)
    {
        Platform.drawOverlay(g);
        // Command ring: five slots around the member, with centre 0, left 1, right 2, up 3 and
        // down 4.
        if(popupKind == 5)
        {
            // radial command ring around the acting unit
            BattleUnit myUnit = BattleUnit.getUnit(0, popupTarget);
            int offset = 0;
            int ringX = myUnit.posX - Camera.viewX - 20;
            int ringY = myUnit.posY - Camera.viewY - 40;
            for(int slot = 0; slot < 5; slot++)
            {
                ringSheet.drawSequence(g, popupOffsets[popupSelected == slot ? offset + 1 : offset], ringX + popupOffsets[offset + 2], ringY + popupOffsets[offset + 3], false);
                offset += 4;
            }

            int slots[][] = { { ringX - 10, ringY - 10, 27, 24 }, { ringX - 10, ringY - 35, 24, 24 }, { ringX - 10, ringY + 15, 24, 24 }, { ringX - 35, ringY - 10, 24, 24 }, { ringX + 15, ringY - 10, 24, 24 } };
            // A first tap selects a slot, and a second tap on it applies its kind and closes.
            if(Platform.hitArray(slots[0]))
            {
                if(popupSelected != 0)
                {
                    popupSelected = 0;
                } else
                {
                    applyPopupAction(popupKinds[popupSelected]);
                    closePopup();
                }
            } else
            if(Platform.hitArray(slots[1]))
            {
                if(popupSelected != 3)
                {
                    popupSelected = 3;
                } else
                {
                    applyPopupAction(popupKinds[popupSelected]);
                    closePopup();
                }
            } else
            if(Platform.hitArray(slots[2]))
            {
                if(popupSelected != 4)
                {
                    popupSelected = 4;
                } else
                {
                    applyPopupAction(popupKinds[popupSelected]);
                    closePopup();
                }
            } else
            if(Platform.hitArray(slots[3]))
            {
                if(popupSelected != 1)
                {
                    popupSelected = 1;
                } else
                {
                    applyPopupAction(popupKinds[popupSelected]);
                    closePopup();
                }
            } else
            if(Platform.hitArray(slots[4]))
            {
                if(popupSelected != 2)
                {
                    popupSelected = 2;
                } else
                {
                    applyPopupAction(popupKinds[popupSelected]);
                    closePopup();
                }
            }
            // Arrow keys move out from the centre and back: right from the left slot returns to
            // the centre, otherwise it goes to the right slot, and the other arrows follow the
            // same pattern.
            if(Platform.isPressed(32771))
            {
                popupSelected = popupSelected == 1 ? 0 : 2;
                return;
            }
            if(Platform.isPressed(32770))
            {
                popupSelected = popupSelected == 2 ? 0 : 1;
                return;
            }
            if(Platform.isPressed(32768))
            {
                popupSelected = popupSelected == 4 ? 0 : 3;
                return;
            }
            if(Platform.isPressed(32769))
            {
                popupSelected = popupSelected == 3 ? 0 : 4;
                return;
            }
            // Confirm applies the selected slot's kind.
            if(Platform.isPressed(32772) || Platform.isPressed(16389))
            {
                if(popupSelected >= 0)
                    applyPopupAction(popupKinds[popupSelected]);
                closePopup();
            }
            return;
        }
        // List popup: panel, optional title, then one row per line with the selection marker
        // (frame 40).
        spriteSheet.drawPanel(g, popupRect, panelLayouts[2], 20, null, panelRect, -1);
        int textX = panelRect[0] + (panelRect[2] >> 1);
        int lineY = panelRect[1] + 2;
        if(popupTitle != null)
        {
            g.setColor(45567);
            g.drawString(popupTitle, textX, lineY, 17);
            lineY += menu.lineHeight;
        }
        boolean choosingMember = false;
        g.setColor(16772727);
        for(int j = 0; j < popupLineCount; j++)
        {
            if(popupSelected == j)
                spriteSheet.drawSequence(g, 40, popupRect[0] + 10, lineY, false);
            if(popupWithIcons)
            {
                if(popupSelected >= 0)
                    labels[4].drawText(popupLines[j], g, panelRect[0] + 15, lineY, 20);
                else
                    g.drawString(popupLines[j], panelRect[0] + 15, lineY, 20);
                byte kind;
                // Equip and use lines (kinds 1 and 3) show the chosen member between arrows; taps
                // on the arrows post 16386 or 16387.
                if((kind = popupKinds[j]) == 1 || kind == 3)
                {
                    g.drawString("<", panelRect[0] + 54, lineY, 24);
                    g.drawString(">", panelRect[0] + 142, lineY, 20);
                    g.drawString(strings[BattleUnit.getUnit(0, popupSubSelected).getStat(6)], panelRect[0] + 98, lineY, 17);
                    if(popupSelected == j)
                    {
                        choosingMember = true;
                        if(Platform.hitRect(panelRect[0] + 70, lineY, panelRect[0] + 90, lineY + 20))
                            Platform.postEvent(2, 16386);
                        else if(Platform.hitRect(panelRect[0] + 130, lineY, panelRect[0] + 150, lineY + 20))
                            Platform.postEvent(2, 16387);
                    }
                }
            } else
            if(popupSelected >= 0)
                labels[4].drawText(popupLines[j], g, textX, lineY, 17);
            else
                g.drawString(popupLines[j], textX, lineY, 17);
            // Message popups close on a tap through event 16388. List rows select on a tap and
            // confirm on a second one.
            if(popupSelected < 0)
            {
                if(Platform.hitArray(popupRect))
                    Platform.postEvent(2, 16388);
            } else
            if(Platform.hitRect(panelRect[0], lineY, panelRect[0] + panelRect[2], lineY + 20))
            {
                if(popupSelected == j)
                    Platform.postEvent(2, 16388);
                popupSelected = j;
            }
            lineY += menu.lineHeight;
        }

        if(popupSelected >= 0)
            popupSelected = pickDirection(popupSelected, 0, popupLineCount, 1);
        // Right and left cycle the chosen member among the living ones.
        if(choosingMember)
            if(Platform.isPressed(32771))
                popupSubSelected = BattleUnit.nextAlive(0, popupSubSelected, 1, true);
            else
            if(Platform.isPressed(32770))
                popupSubSelected = BattleUnit.nextAlive(0, popupSubSelected, -1, true);
        // 16390 closes without an action; confirm applies the selected kind and closes.
        if(!Platform.isPressed(32772) && !Platform.isPressed(16389))
        {
            if(Platform.isPressed(16390))
                closePopup();
            return;
        }
        if(popupSelected >= 0)
            applyPopupAction(popupKinds[popupSelected]);
        closePopup();
    }

    // mask bit 1 uses up/down, bit 2 uses left/right
    private static int pickDirection(int value, int min, int max, int axes)
    {
        // If both axes are active and both are pressed, left/right wins because it is checked
        // last. With no arrow pressed the value comes back unchanged.
        int delta = 0;
        if((axes & 1) != 0)
            if(Platform.isPressed(32768))
                delta = -1;
            else
            if(Platform.isPressed(32769))
                delta = 1;
        if((axes & 2) != 0)
            if(Platform.isPressed(32770))
                delta = -1;
            else
            if(Platform.isPressed(32771))
                delta = 1;
        if(delta != 0)
            return MathUtil.wrapRange(value + delta, min, max);
        else
            return value;
    }

    /**
     * Applies one popup action kind to the record at popupTarget. The battle kinds 6 to 10 only
     * set popupAction, which the battle code reads.
     */
    private static void applyPopupAction(int action)
    {
        BattleUnit leader = BattleUnit.getUnit(0, selectedUnit);
        popupAction = action;
        switch(action)
        {
        case 1: {
            BattleUnit otherUnit = BattleUnit.getUnit(0, popupSubSelected);
            // Field 6 is the equip slot, and stat slot + 1 holds the item number worn there; a
            // worn item goes back to the bag. popupTarget 27 is item 3.
            short slot = BattleUnit.actionData[popupTarget + 6];
            int j1;
            if((j1 = otherUnit.getStat(slot + 2 - 1)) != 0)
                BattleUnit.addToBag(j1, 1);
            otherUnit.setStat(slot + 2 - 1, popupTarget / 9);
            BattleUnit.addToBag(popupTarget / 9, -1);
            otherUnit.recalcStats(true, true);
            break;
        }
        case 2:
            // Unequips from the member shown in the menu.
            leader.setStat(BattleUnit.actionData[popupTarget + 6] + 2 - 1, 0);
            BattleUnit.addToBag(popupTarget / 9, 1);
            leader.recalcStats(true, true);
            break;
        case 3: {
            BattleUnit player2 = BattleUnit.getUnit(0, popupSubSelected);
            short hp;
            // Only positive HP and MP fields are applied.
            if((hp = BattleUnit.actionData[popupTarget]) > 0)
                player2.addStat(8, hp);
            short mp;
            if((mp = BattleUnit.actionData[popupTarget + 1]) > 0)
                player2.addStat(13, mp);
            BattleUnit.addToBag(popupTarget / 9, -1);
            break;
        }
        case 4: {
            short price;
            // Buys only when gold covers the price.
            if((price = BattleUnit.actionData[popupTarget + 7]) <= BattleUnit.gold)
            {
                BattleUnit.gold -= price;
                BattleUnit.addToBag(popupTarget / 9, 1);
            }
            break;
        }
        case 5: {
            short curCost = BattleUnit.actionData[popupTarget + 7];
            // Sells for half the price, rounded down: 25 gives 12.
            BattleUnit.gold += curCost / 2;
            BattleUnit.addToBag(popupTarget / 9, -1);
            break;
        }
        default:
            break;
        }
        // Any real action refreshes the list on the next frame, keeping the cursor.
        if(action != 0)
        {
            menuNeedsLayout = true;
            menuReset = false;
        }
    }

    /**
     * Opens dialog row id as a full-screen box with a two-line text area at the bottom and the
     * first entry loaded. The current key set is saved for closeInfo.
     */
    public static void openInfo(int id)
    {
        infoOpen = true;
        Camera.followEnabled = false;
        infoPage = id;
        infoIndex = 0;
        popupRect[0] = 0;
        popupRect[1] = 0;
        popupRect[2] = Platform.screenWidth;
        popupRect[3] = Platform.screenHeight;
        popupRect[4] = 0;
        // Reserved height is two lines plus 36, e.g. 68 for a 16-pixel line.
        popupRect[5] = (menu.lineHeight << 1) + 26 + 10;
        textBox.setBounds(popupRect[0] + 8, popupRect[3] - popupRect[5] + 6, popupRect[2] - 16, menu.lineHeight << 1, 0);
        textBox.reset();
        textBox.snapStep = textBox.lineHeight << 1;
        textBox.centerWhenShort = false;
        textBox.addItem(strings[BattleUnit.dialogTable[infoPage][2]]);
        infoLeft = (BattleUnit.dialogTable[infoPage][0] & 0x400) == 0;
        Platform.previousSet = Platform.currentCfg;
        Platform.currentCfg = keyConfigs[4];
    }

    /**
     * Restores camera follow and the key set saved by openInfo.
     */
    private static void closeInfo()
    {
        infoOpen = false;
        Camera.followEnabled = true;
        Platform.currentCfg = Platform.previousSet;
    }

    /**
     * Starts or ends battle mode at the first command step with member 0; the cursor sprite
     * switches to animation 14.
     */
    public static void setBattle(boolean active, int index)
    {
        inBattle = active;
        rewardStep = 0;
        battleState = 0;
        selectedUnit = 0;
        currentSprite.setAnimation(14, 0);
    }

    static void closePopup()
    {
        popupOpen = false;
        Camera.followEnabled = true;
    }

    /**
     * Draws the HP change (red if negative, green with a plus sign) and, 30 pixels lower in blue,
     * the MP change stored in lastDir. Each is drawn twice one pixel apart, and offset moves the
     * text down, with 0 or less hiding it.
     */
    private static void drawFloatText(Graphics g, BattleUnit unit, int offset)
    {
        if (unit == null || offset <= 0) return;
        int screenX = unit.posX - Camera.viewX + (unit.peaceful ? -25 : -10);
        int screenY = unit.posY - Camera.viewY - 25 - 30 + offset;
        if (unit.damage != 0) {
            int color = unit.damage < 0 ? 0xFF0000 : 0x00FF00;
            g.setColor(color);
            String text = new StringBuffer().append(unit.damage < 0 ? "" : "+").append(unit.damage).toString();
            g.drawString(text, screenX, screenY, 20);
            g.drawString(text, screenX + 1, screenY, 20);
        }
        if (unit.lastDir != 0) {
            g.setColor(0xFF);
            String manaText = new StringBuffer().append(unit.lastDir < 0 ? "" : "+").append(unit.lastDir).toString();
            g.drawString(manaText, screenX, screenY + 30, 20);
            g.drawString(manaText, screenX + 1, screenY + 30, 20);
        }
    }

    // moves to the next party member, or hands the turn to the enemies
    private static BattleUnit pickNextUnit(boolean fallback)
    {
        // nextAlive wraps, so a higher index means another member still acts. Otherwise, or when
        // fallback is set, the enemies start from their first living unit.
        int i = BattleUnit.nextAlive(0, selectedUnit, 1, false);
        if(!fallback && i > selectedUnit)
        {
            battleState = 0;
            selectedUnit = i;
        } else
        {
            selectedUnit = 0;
            menuIndex = BattleUnit.firstAlive(1, false);
            battleState = 5;
        }
        BattleUnit.resetCounters(1);
        BattleUnit.resetCounters(0);
        return BattleUnit.getUnit(0, selectedUnit);
    }

    /**
     * Full-screen text with labels in the two bottom corners. The text is laid out only on the
     * frame after setScene sets dialogPending.
     */
    private static void drawHud(Graphics g, String text, String leftLabel, String rightLabel)
    {
        if(dialogPending)
        {
            dialogPending = false;
            if(textBox == null){
              textBox = new ScrollingTextList(20, 0, Platform.font);
            }
            textBox.setBounds(10, 10, Platform.screenWidth - 20, Platform.screenHeight - textBox.lineHeight - 20, 10);
            textBox.reset();
            textBox.alignment = 17;
            textBox.addItem(text);
        }
        Platform.setClearColor(0);
        g.setColor(16777215);
        textBox.paint(g);
        Platform.drawOverlay(g);
        if(leftLabel != null)
            g.drawString(leftLabel, 2, Platform.screenHeight - textBox.lineHeight, 20);
        if(rightLabel != null)
            g.drawString(rightLabel, Platform.screenWidth - 2, Platform.screenHeight - textBox.lineHeight, 24);
    }

    /**
     * The name string is field 4 of the record; -1 means no name.
     */
    public static String itemName(int offset)
    {
        short nameId;
        if((nameId = BattleUnit.actionData[offset + 4]) == -1)
            return "";
        else
            return strings[nameId];
    }

    /**
     * Lists the nonzero fields 0 to 3 with their prefixes: fields 5, 0, -2, 0 give "[ +5  { -2  ".
     */
    public static String formatStats(int offset)
    {
        StringBuffer stringbuffer = new StringBuffer(30);
        for(int j = 0; j < 4; j++)
        {
            short value;
            if((value = BattleUnit.actionData[offset + j]) != 0)
            {
                stringbuffer.append(statPrefixes[0][j]);
                if(value > 0)
                    stringbuffer.append("+");
                stringbuffer.append(value);
                stringbuffer.append("  ");
            }
        }

        return stringbuffer.toString();
    }

    /**
     * Starts the wipe at one sixteenth of the width per frame, 15 on a 240-pixel screen; the
     * camera stops following until the wipe ends.
     */
    public static void resetScroll()
    {
        scrollX = 0;
        scrollStep = Platform.screenWidth >> 4;
        Camera.followEnabled = false;
    }

    // striped wipe transition; the warp happens once the screen is covered
    private static void drawScroll(Graphics g)
    {
        scrollX += scrollStep;
        Platform.drawOverlay(g);
        g.setColor(0);
        // Rows are 8 pixels high, with even rows sliding in from the left and odd rows from the
        // right.
        int i = (Platform.screenHeight + 8) / 8;
        for(int j = 0; j < i; j++)
            if((j & 1) == 0)
                g.fillRect(scrollX - Platform.screenWidth, j << 3, Platform.screenWidth + scrollStep, 8);
            else
                g.fillRect(Platform.screenWidth - scrollX, j << 3, Platform.screenWidth + scrollStep, 8);

        // With width 240 and step 15, the frame where scrollX reaches 240 starts the battle once,
        // and at 480 the wipe ends.
        if(scrollX >= Platform.screenWidth)
        {
            if(scrollX < Platform.screenWidth + scrollStep)
            {
                BattleUnit.focusUnit.startBattle();
                return;
            }
            if(scrollX >= Platform.screenWidth << 1)
            {
                scrollX = -1;
                Camera.followEnabled = true;
            }
        }
    }

    // RC4 key schedule
    private void initRc4(byte abyte0[])
    {
        // Key bytes repeat when the key is shorter than 256, and both stream indices restart at 0.
        for(int i = 0; i < 256; i++)
            rc4State[i] = (byte)i;

        int j = 0;
        for(int k = 0; k < 256; k++)
        {
            j = j + rc4State[k] + abyte0[k % abyte0.length] & 0xff;
            byte byte0 = rc4State[k];
            rc4State[k] = rc4State[j];
            rc4State[j] = byte0;
        }

        rc4I = 0;
        rc4J = 0;
    }

    /**
     * Walks the bytes from last to first as hash = hash * 147 ^ byte, starting from 147. A single
     * byte 65 gives 21609 ^ 65 = 21544.
     */
    private static final int hashString(final String s)
    {
        final byte[] bytes = s.getBytes();
        int hash = 147;
        try
        {
            for (int i = bytes.length; i > 0;)
                hash = hash * 147 ^ bytes[(--i)];
        }
        catch (Exception ex) { }

        return hash;
    }

    /**
     * Returns the clock only after markStarted, and 0 during the splash.
     */
    public static long timeIfEnabled()
    {
        if(!(startedFlag < 1))
            return System.currentTimeMillis();
        else
            return 0L;
    }

    // resources are only served once the splash has finished
    public static InputStream openResource(final Class class1, String s) {
        if (!(startedFlag < 1))
        {
            InputStream inputstream;
            if (class1 != null){
                inputstream = class1.getResourceAsStream(s);
            }
            else
            {
                // Without a class the path is made absolute: "res/t" becomes "/res/t".
                if (!s.startsWith("/"))
                    s = new StringBuffer().append("/").append(s).toString();
                inputstream = "".getClass().getResourceAsStream(s);
            }
            return inputstream;
        } else
        {
            // During the splash this is null, so readers fail with an exception.
            return null;
        }
    }

    /**
     * Each char becomes (char - 1) XOR its position, so code 0x44 at position 2 becomes 0x43 ^ 2 =
     * 0x41.
     */
    private String unscrambleText(String s)
    {
        char ca[] = new char[s.length()];
        s.getChars(0, s.length(), ca, 0);
        char c = '\0';
        for(int i = 0; i < ca.length; i++)
            ca[i] = (char)((ca[i] - 1) ^ c++);

        return new String(ca);
    }

    /**
     * XORs k input bytes with the keystream into the output. The indices persist in rc4I and rc4J,
     * so consecutive calls continue one stream.
     */
    private void rc4Process(byte abyte0[], int i, byte abyte1[], int j, int k)
    {
        int l = rc4I;
        int i1 = rc4J;
        for(int j1 = 0; j1 < k; j1++)
        {
            l = l + 1 & 0xff;
            i1 = i1 + rc4State[l] & 0xff;
            byte byte0 = rc4State[l];
            rc4State[l] = rc4State[i1];
            rc4State[i1] = byte0;
            abyte1[j + j1] = (byte)(abyte0[i + j1] ^ rc4State[rc4State[l] + rc4State[i1] & 0xff]);
        }
        rc4I = l;
        rc4J = i1;
    }

    /**
     * Sets the initial chaining values, with shaH4 getting its value on the second assignment.
     * Buffers are allocated here and freed by sha1Final.
     */
    private final void sha1Reset()
    {
        shaH0 = 0x67452301;
        shaH1 = 0xefcdab89;
        shaH2 = 0x98badcfe;
        shaH3 = 0x10325476;
        shaH4 = 0;
        shaBitCount = 0;
        shaBufferLength = 0;
        shaH4 = 0xc3d2e1f0;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    /**
     * Stores num most significant byte first, so 258 becomes 0, 0, 1, 2.
     */
    private static void intToBE(byte bytes[], int idx, int num)
    {
        bytes[idx + 0] = (byte)(num >>> 24);
        bytes[idx + 1] = (byte)(num >>> 16);
        bytes[idx + 2] = (byte)(num >>> 8);
        bytes[idx + 3] = (byte)num;
    }

    // SHA-1 compression of one 64-byte block
    private void sha1Block(byte bytes[], int i)
    {
        // The first 16 words are the block in big-endian order; the other 64 are rotated XORs of
        // earlier words.
        int block[] = shaWords;
        int ptr = 0;
        for(int i0 = 16; ptr < i0; ptr++)
        {
            block[ptr] = (bytes[i++] << 24) | ((bytes[i++] & 0xff) << 16) | ((bytes[i++] & 0xff) << 8) | (bytes[i++] & 0xff);
        }

        for(int i1 = 16; i1 < 80; i1++)
        {
            int k = ((block[i1 - 3] ^ block[i1 - 8]) ^ block[i1 - 14]) ^ block[i1 - 16];
            block[i1] = k << 1 | k >>> 31;
        }

        int l = shaH0;
        int j1 = shaH1;
        int k1 = shaH2;
        int l1 = shaH3;
        int i2 = shaH4;
        // Four rounds of 20 steps, each round with its own mixing function and constant.
        for(int j2 = 0; j2 < 20; j2++)
        {
            int l2 = (l << 5 | l >>> 27) + (j1 & k1 | ~j1 & l1) + i2 + block[j2] + 0x5a827999;
            i2 = l1;
            l1 = k1;
            k1 = j1 << 30 | j1 >>> 2;
            j1 = l;
            l = l2;
        }

        for(int k2 = 20; k2 < 40; k2++)
        {
            int i3 = (l << 5 | l >>> 27) + (j1 ^ k1 ^ l1) + i2 + block[k2] + 0x6ed9eba1;
            i2 = l1;
            l1 = k1;
            k1 = j1 << 30 | j1 >>> 2;
            j1 = l;
            l = i3;
        }

        for(int i1 = 40; i1 < 60; i1++)
        {
            int j3 = (l << 5 | l >>> 27) + (j1 & k1 | j1 & l1 | k1 & l1) + i2 + block[i1] + 0x8f1bbcdc;
            i2 = l1;
            l1 = k1;
            k1 = j1 << 30 | j1 >>> 2;
            j1 = l;
            l = j3;
        }

        for(int j0 = 60; j0 < 80; j0++)
        {
            int k3 = (l << 5 | l >>> 27) + (j1 ^ k1 ^ l1) + i2 + block[j0] + 0xca62c1d6;
            i2 = l1;
            l1 = k1;
            k1 = j1 << 30 | j1 >>> 2;
            j1 = l;
            l = k3;
        }

        shaH0 += l;
        shaH1 += j1;
        shaH2 += k1;
        shaH3 += l1;
        shaH4 += i2;
        // Counts 512 bits per block, padding blocks included.
        shaBitCount += 512L;
    }

    /**
     * Pads with 0x80, zeros and the 64-bit bit length; more than 55 buffered bytes need one extra
     * block. The bit length is taken before padding, and a second call writes the same digest
     * again.
     */
    private final void sha1Final(byte abyte0[], int i)
    {
        byte abyte1[] = shaBuffer;
        if(abyte1 != null)
        {
            int j = shaBufferLength;
            long l1 = shaBitCount + (j << 3);
            abyte1[j++] = (byte)-128;
            if(j > 56)
            {
                while(j < 64)
                    abyte1[j++] = 0;
                sha1Block(abyte1, 0);
                j = 0;
            }
            while(j < 56)
                abyte1[j++] = 0;
            intToBE(abyte1, 56, (int)(l1 >> 32));
            intToBE(abyte1, 60, (int)l1);
            sha1Block(abyte1, 0);
            shaBuffer = null;
            shaWords = null;
        }
        intToBE(abyte0, i + 0, shaH0);
        intToBE(abyte0, i + 4, shaH1);
        intToBE(abyte0, i + 8, shaH2);
        intToBE(abyte0, i + 12, shaH3);
        intToBE(abyte0, i + 16, shaH4);
    }

    /**
     * Returns the 20-byte digest of everything passed to sha1Update since sha1Reset.
     */
    private final byte[] sha1Digest()
    {
        byte abyte0[] = new byte[20];
        sha1Final(abyte0, 0);
        return abyte0;
    }

    /**
     * A partly filled buffer is topped up first, whole blocks are hashed straight from the input,
     * and the rest is buffered. sha1Reset must run first.
     */
    private final void sha1Update(byte abyte0[], int i, int j)
    {
        if(shaBufferLength > 0)
        {
            int k = 64 - shaBufferLength;
            if(j >= k)
            {
                System.arraycopy(abyte0, i, shaBuffer, shaBufferLength, k);
                sha1Block(shaBuffer, 0);
                shaBufferLength = 0;
                i += k;
                j -= k;
            }
        }
        for(; j >= 64; j -= 64)
        {
            sha1Block(abyte0, i);
            i += 64;
        }

        System.arraycopy(abyte0, i, shaBuffer, shaBufferLength, j);
        shaBufferLength += j;
    }

    /**
     * Returns the current Displayable, but only after the splash; otherwise null.
     */
    public static Displayable currentDisplayable()
    {
        return !(Display.getDisplay(midlet).getCurrent() == null) ? (startedFlag < 1 ? null : Display.getDisplay(midlet).getCurrent()) : null;
    }

    private void markStarted()
    {
        startedFlag++;
    }

    /**
     * Reads four bytes most significant first, so 0, 0, 1, 2 gives 258.
     */
    private static int readIntBE(byte abyte0[], int i)
    {
        return ((abyte0[i + 0] & 0xff) << 24) | ((abyte0[i + 1] & 0xff) << 16) | ((abyte0[i + 2] & 0xff) << 8) | (abyte0[i + 3] & 0xff);
    }

    // RC4 decryption keyed by SHA-1, with a trailing SHA-1 checksum
    private byte[] decryptPayload(byte abyte0[], byte abyte1[])
    {
        // Byte 0 must be headerType. The RC4 key is SHA-1 of bytes 1 to 7 followed by key, and the
        // rest decrypts to a length, a -1 marker, the data and a 20-byte SHA-1 over input bytes 0
        // to 7 plus the decrypted part before it. That framing needs at least 36 bytes.
        int i = abyte1.length;
        if(i < 36 || abyte1[0] != headerType)
            throw new IllegalArgumentException();
        sha1Reset();
        sha1Update(abyte1, 1, 7);
        sha1Update(abyte0, 0, abyte0.length);
        initRc4(sha1Digest());
        byte abyte2[];
        rc4Process(abyte1, 8, abyte2 = new byte[i - 8], 0, i - 8);
        sha1Reset();
        sha1Update(abyte1, 0, 8);
        sha1Update(abyte2, 0, i - 28);
        byte abyte3[] = sha1Digest();
        for(int j = 0; j < 20; j++)
            if(abyte3[j] != abyte2[i - 28 + j])
                throw new IllegalArgumentException();

        int k = readIntBE(abyte2, 0);
        int l = readIntBE(abyte2, 4);
        // The output is sized by the stored length and receives i - 36 data bytes, 8337 for the
        // 8373-byte array.
        byte abyte4[] = new byte[k];
        if(l == -1)
        {
            System.arraycopy(abyte2, 8, abyte4, 0, i - 36);
            return abyte4;
        } else
        {
            throw new IllegalArgumentException();
        }
    }

    private byte[] loadPayload()
    {
        try{
          // The 16-byte key takes the first eight bytes of each of two unscrambled literals; any
          // failure returns null.
          byte abyte0[] = new byte[16];
          System.arraycopy(unscrambleText("7c1c2367").getBytes(), 0, abyte0, 0, 8);
          System.arraycopy(unscrambleText("2e54c26d").getBytes(), 0, abyte0, 8, 8);
          return decryptPayload(abyte0, payload);
        } catch (Exception exception) {
          return null;
        }
    }

    // the payload holds the check strings followed by the logo image
    private void unpackPayload()
    {
        try{
          payload = loadPayload();
          int j = 0;
          // The first 80 bytes are twenty big-endian ints kept as decimal strings, and the rest is
          // an image. Any failure ends the application.
          for(int i = 0; i < checkStrings.length; i++)
          {
              checkStrings[i] = new StringBuffer().append("").append(readIntBE(payload, j)).toString();
              j += 4;
          }

          logoImage = Image.createImage(payload, 80, payload.length - 80);
          payload = null;
          if(logoImage == null)
              midlet.notifyDestroyed();
        } catch (Exception exception) {
          payload = null;
          midlet.notifyDestroyed();
        }
    }

    private static final void DrawEffect(Graphics g, String s, int x, int y)
    {
       // Draws black copies one pixel up, left, right and down, then white on top, outlining the
       // text.
       g.setColor(0);
       g.drawString(s, x, y - 1, 20);
       g.drawString(s, x - 1, y, 20);
       g.drawString(s, x + 1, y, 20);
       g.drawString(s, x, y + 1, 20);
       g.setColor(0xffffff);
       g.drawString(s, x, y, 20);
    }

    /**
     * Hands over to the game through the MIDlet, which must be a CMidlet.
     */
    public void startApp() throws Exception
    {
      ((CMidlet)midlet).startGame();
      ((CMidlet)midlet).showGame();
    }

    private void tick()
    {
    }

    public GameCanvas(MIDlet midlet1)
    {
        // Frames of 64 ms for 2048 ms make 32 counted splash frames.
        frameDelay = 64;
        totalTime = 2048L;
        elapsed = 0L;
        midlet = midlet1;
        // The payload is decoded before the canvas is shown, so paint has the logo and check
        // strings.
        unpackPayload();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    // shows the splash for a fixed time, then starts the game
    public void run()
    {
        // Time counts only while the canvas is shown, in whole frameDelay steps, however long a
        // frame really took.
        while(elapsed < totalTime)
        {
            if(isShown())
            {
                long l = System.currentTimeMillis();
                tick();
                repaint();
                serviceRepaints();
                int i = (int)(System.currentTimeMillis() - l);
                if(i < frameDelay)
                    try
                    {
                        Thread.sleep(frameDelay - i);
                    } catch(Exception exception) { }
                elapsed += frameDelay;
            }
        }

        // markStarted must come before startApp, since the game loads its resources through
        // openResource.
        markStarted();
        try
        {
            startApp();
        }
        catch(Exception exception1) { }
    }

    /**
     * Runs the splash loop on its own thread.
     */
    public void startThread()
    {
        (new Thread(this)).start();
    }

    public void paint(Graphics g)
    {
        // Only the splash is painted here. Each frame transforms one more check string, so all 20
        // are done after 20 painted frames.
        if(startedFlag < 1)
        {
            if(checkIndex < checkStrings.length)
            {
                checkStrings[checkIndex] = unscrambleText(checkStrings[checkIndex]);
                checkIndex++;
            }
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0xffffff);
            if(logoImage != null)
                g.drawImage(logoImage, getWidth() / 2, getHeight() / 2, 3);
            return;
        }
    }

    public static boolean checkHash0()
    {
        // True when the stored constant differs from the hash of check string 0 minus elapsed;
        // after a full splash, elapsed is 2048.
        return checkConst0 != hashString(checkStrings[0]) - elapsed;
    }

    public static boolean checkHash1()
    {
        // Same test with constant 2 and check string 2.
        return checkConst2 != hashString(checkStrings[2]) - elapsed;
    }

    public static boolean checkHash2()
    {
        // Same test with constant 6 and check string 6.
        return checkConst6 != hashString(checkStrings[6]) - elapsed;
    }

}
