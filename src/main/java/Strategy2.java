/*
 * Runs a turn-based strategy game as a MIDP MIDlet. It builds its menu, form and alert screens
 * from the packed screenTable, keeps options and saved games in RMS record stores, reads levels
 * from gamedata.dat and strings from a language file, and drives play through two state fields:
 * `state` picks the screen and `subState` the phase of a level. The game screen calls updateGame
 * once per frame, and key presses arrive through onKeyPressed; keyCode carries one key to
 * processKeyState, which clears it. Phases change only through setSubState, which runs
 * exitSubState and then enterSubState, and updateSubState advances the current phase each frame.
 * findPath is an A* search whose results land in the shared pathXY, pathLength and pathCost
 * fields, so each caller reads only the result of the latest search.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.Spacer;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

/**
 * Every LCDUI command from the generated screens comes back through commandAction, which passes on
 * only those that come from currentDisplayable.
 */
public class Strategy2 extends MIDlet implements CommandListener
{
	// Screen ids
	private final static int GAME_TITLE = 1;
	/**
	 * Screen ids are matched against the low ten bits of each screenTable entry's second word and
	 * passed to setScreen, so they must stay below 1024; onCommand uses the bits just above them,
	 * 0x400 and 0x800, as flags.
	 */
	private final static int GAME_LOGO = 2;
	private final static int MAIN_MENU = 4;
	private final static int OPTIONS_SOUND = 6;
	private final static int GAME_ABOUT = 8;
	private final static int GAME_LEVEL = 12;
	private final static int GAME_MENU = 13;
	private final static int LEVEL_LOADING = 14;
	private final static int GAME_LOADING = 15;
	private final static int GAME_SAVING = 16;
	final static int INFO_SCREEN = 17;
	final static int HELP_SCREEN = 18;
	final static int UNITS_SCREEN = 19;
	final static int GAME_COMMANDS = 20;
	private final static int CAMPAIGN_MENU = 21;
	private final static int GAME_LEVELS = 22;
	private final static int CONFIRM_NEW_GAME = 23;
	private final static int GAME_MULTIPLAYER = 24;
	private final static int MULTIPLAYER_LEVELS = 25;
	private final static int CONFIRM_NEW_MULTIPLAYER = 26;

	// Game substates
	private final static int LEVEL_LOAD = 0;
	/**
	 * Campaign phases. subState holds one of these while state is GAME_LEVEL, and enterSubState,
	 * exitSubState, updateSubState, processKeyState and paintGame each switch on it.
	 */
	private final static int DIALOG_MESSAGE = 1;
	private final static int TURN_END = 2;
	private final static int LEVEL_START = 3;
	private final static int TURN_START = 5;
	private final static int UNIT_SELECTING = 6;
	private final static int UNIT_MOVING = 7;
	private final static int TURN_MENU = 8;
	private final static int ENEMY_TURN = 9;
	private final static int LEVEL_END = 10;
	/**
	 * Two-player phases sit in their own range so they never collide with the campaign values;
	 * LEVEL_RESTART only reroutes to LEVEL_LOAD on the next frame.
	 */
	private final static int MP_LEVEL_LOADING = 1000;
	private final static int MP_START = 1002;
	private final static int MP_UNIT_SELECTING = 1003;
	private final static int MP_UNIT_MOVING = 1004;
	private final static int MP_MENU = 1005;
	private final static int MP_TURN_STARTING = 1006;
	private final static int MP_LEVEL_END = 1007;
	private final static int LEVEL_RESTART = 2000;

	// Commands
	private static final int CMD_EXIT = 1;
	/**
	 * onCommand switches on the low ten bits of a command id, after it has handled the 0x400 and
	 * 0x800 flag bits and the back-with-CMD_BACK case.
	 */
	private static final int CMD_BACK = 6;
	private static final int CMD_MAIN_MENU = 9;
	private static final int CMD_CONTINUE = 10;
	private static final int CMD_NEW_GAME = 11;
	private static final int CMD_START_LEVEL = 12;
	private static final int CMD_CONFIRM_NEW = 13;
	private static final int CMD_MP_CONTINUE = 14;
	private static final int CMD_MP_NEW_GAME = 15;
	private static final int CMD_MP_START_LEVEL = 16;
	private static final int CMD_MP_CONFIRM_NEW = 17;
	private static final int CMD_SHOW_INFO = 28;
	private static final int CMD_SHOW_HELP = 29;
	private static final int CMD_SHOW_UNITS = 30;
	private static final int CMD_SHOW_COMMANDS = 31;

	// Screen table entry types
	private static final int SF_TYPE = 0x0F;
	/**
	 * Entry types come from the low four bits (SF_TYPE) of an entry's first word. GAME, FORM and
	 * LIST create the screen, COMMAND and ITEM add to the screen created before them for the same
	 * id, and ALERT creates an alert.
	 */
	private static final int TYPE_GAME = 0x00;
	private static final int TYPE_FORM = 0x01;
	private static final int TYPE_LIST = 0x02;
	private static final int TYPE_COMMAND = 0x03;
	private static final int TYPE_ITEM = 0x05;
	private static final int TYPE_ALERT = 0x06;

	/**
	 * String ids start at bit 4 of an entry's first word; for lists those four bits hold the list
	 * kind instead, and the title id starts at bit 8.
	 */
	private static final int TEXT_SHIFT = 0x04;

	// Win states
	private static final int WIN_NONE = -1;
	/**
	 * WIN_NONE means the level continues. computeWinState sets one of these values, and LEVEL_END,
	 * paintResultMenu and the rule conditions read it.
	 */
	private static final int WIN_PLAYER_WON = 0;
	private static final int WIN_ENEMY_WON = 1;
	private static final int WIN_TIE = 2;

	// Path finder results
	static final int PATH_SOLVED = 1;
	/**
	 * pathStatus stays 0 until a search finishes, so callers compare it with PATH_SOLVED rather
	 * than testing for failure.
	 */
	private static final int PATH_FAILED = 2;

	// Animated map themes
	private static final int THEME_SAND = 10;
	/**
	 * Theme values also serve as the image index of the tile sheet in loadLevel; SAND and SNOW
	 * also load animated tile sheets.
	 */
	private static final int THEME_SNOW = 11;

	// Effect slots
	private static final int EFFECT_COUNT = 16;
	/**
	 * Each of the EFFECT_COUNT slots takes EFFECT_FIELDS consecutive ints in effects, so slot n
	 * starts at n * 8 and the 16 slots need the 128 ints that initEffects allocates; the other
	 * constants are offsets within a slot.
	 */
	private static final int EFFECT_FIELDS = 8;
	private static final int EFFECT_ID = 0;
	private static final int EFFECT_X = 1;
	private static final int EFFECT_Y = 2;
	private static final int EFFECT_DX = 3;
	private static final int EFFECT_DY = 4;
	private static final int EFFECT_FRAME = 5;
	private static final int EFFECT_STEPS = 6;
	private static final int EFFECT_SPEED = 7;

	/**
	 * Current screen id: -1 until startApp first shows the title, and LEVEL_LOADING while a
	 * StateThread started by refreshScreen is running.
	 */
	public int state;
	private List menuList;
	private Form form;
	/**
	 * Images by fixed index, filled from the packed resource by loadImages. Indexes 27 and 28 are
	 * instead loaded from their own files when the title and logo screens open, and dropped again
	 * when they close.
	 */
	private Image images[] = new Image[36];
	public boolean imageEnabled[] = new boolean[36];
	public boolean imagesLoaded = false;
	// Image index, frame width and frame height for each sprite type
	private byte[] spriteSpecs = { 0, 22, 26, 4, 34, 32 };
	/**
	 * Pool of 64 sprite slots shared by unit sprites, the cursor and effects. allocSprite fills
	 * the first empty slot and spriteCount counts the filled ones; slot order is also the drawing
	 * order in paintSprites.
	 */
	private FrameSprite sprites[];
	private int spriteCount;
	/**
	 * Parallel to the rows of menuList: element i is the command id that onCommand receives when
	 * row i is chosen.
	 */
	private Vector menuActions;
	/**
	 * One Integer per screen, packed as (screen << 8) | row, so a list reopens on the row last
	 * chosen; a row above 255 would spill into the screen id.
	 */
	private Vector progressMap;
	/**
	 * Screens to return to: onCommand pushes the current screen for a command carrying the 0x400
	 * flag and pops one on a back command.
	 */
	private Vector stateStack;
	/**
	 * First word of the last GAME, FORM or LIST entry that createScreen built. leaveScreen uses
	 * its type bits to decide whether to drop a form or a list, and its list-kind bits decide
	 * whether the list position is remembered.
	 */
	private int lastMenuFlags;

	/**
	 * Pairs of ints, one screen element per pair, read by createScreen in table order. In the
	 * first word, bits 0-3 hold the type and a string id starts at bit 4; commands keep a BACK
	 * flag in bit 24, a priority from bit 25 and an argument in bits 14-23; items keep an icon
	 * index in the top byte. In the second word, bits 0-9 hold the owning screen id and bits 10-13
	 * hold flags that travel with the command ids.
	 */
	private int screenTable[] = { 49152032, 1025, 49152064, 1026, 3602, 4, -16612011, 1028, -16677819, 1028,
			-16662139, 1028, -16645931, 1028, -16760459, 4, 21778, 10, -16431851, 1034, -16382955, 1034, -956235517,
			1034, 20754, 21, 16941315, 1045, 20498, 22, 16941315, 1046, 1057, 23, -16776923, 23, -16776971, 23,
			361875, 1047, 17122355, 1047, 16658, 24, 16941315, 1048, 20498, 25, 16941315, 1049, 1057, 26, -16776923,
			26, -16776971, 26, -972667501, 1050, 17171507, 1050, 1089, 6, 16843011, 1030, 6162, 7, -16318235, 7,
			-16301435, 7, -16285035, 7, -16268683, 7, 16843011, 1031, 225, 17, -16776811, 17, 8224755, 17, 16892163,
			1041, 641, 18, 8224755, 18, 16892163, 1042, 657, 19, 8224755, 19, 16892163, 1043, 625, 20, 8224755, 20,
			16892163, 1044, 209, 8, -16775819, 8, 8224755, 8, 16843011, 1032, 0, 4108, 1121, 13, -16776971, 13,
			-972929645, 13, 16974899, 1037, 0, 4110, 321, 16, -972930813, 16 };

	/**
	 * Only one GameScreen is created for play, and it is reused on every return to GAME_LEVEL, so
	 * a level survives visits to the in-game menu; returnToMenu stops and drops it.
	 */
	private GameScreen gameScreen;

	/**
	 * Three flags stored in BooleanStorage1: [0] and [1] are the mutually exclusive sound modes
	 * offered on the options screen, where neither means silence, and [2] turns vibration on.
	 */
	public static boolean[] soundOptions;
	public static SoundManager soundPlayer;
	/**
	 * Fixed-point one in 16.16 form.
	 */
	public int frameScale = 1 << 16;
	public static byte[] stringData;
	public boolean paused;
	/**
	 * Result of the last record store write: 0 for success, 1 for a general error, 2 for a full
	 * store. Any nonzero value makes setScreen and setScreenLoading show GAME_SAVING instead,
	 * which shows the matching text and resets the value to 0.
	 */
	public static int saveResult;
	public static Font smallFont;
	public static Font largeFont;
	public static Random random;
	/**
	 * Phase within GAME_LEVEL, -1 outside a level. Only setSubState should change it, so that the
	 * exit and entry actions run.
	 */
	public int subState;
	/**
	 * Set by setScreenLoading. While it is true, refreshScreen shows the loading screen and starts
	 * a StateThread, which reads pendingState through the static accessors at the end of the
	 * class.
	 */
	private boolean loading;
	private int pendingState;
	/**
	 * menuMode 1 is the campaign and 2 the two-player game; menuAction 1 continues the saved game
	 * and 2 starts the level chosen from the list. Both are read when GAME_LEVEL starts loading.
	 */
	private int menuMode;
	private int menuAction;
	/**
	 * Frame countdown that holds the enemy turn, and each two-player move, for a couple of frames
	 * after a unit finishes, so the move can be seen.
	 */
	private int pauseTimer;
	/**
	 * Last key pressed. onKeyPressed sets it and processKeyState consumes it, clearing it every
	 * frame so that a press acts only once.
	 */
	private int keyCode;
	/**
	 * True while setSubState or a loading phase is running; onKeyPressed drops keys during that
	 * time, so input cannot act on half-changed state.
	 */
	private boolean inTransition;

	// Level directory
	private int levelCount;
	/**
	 * Byte offsets into gamedata.dat of the campaign levels; levelNames holds the string id of
	 * each level's name, and the mpLevel arrays do the same for two-player levels.
	 */
	private int[] levelOffsets;
	private int[] levelNames;
	private int mpLevelCount;
	private int[] mpLevelOffsets;
	private int[] mpLevelNames;

	// Map and view
	public int terrainCount;
	/**
	 * Sprite sizes and steps are stored halved in the level file and doubled on load. stepX is the
	 * horizontal distance between columns and stepY the upward shift of odd columns.
	 */
	public int spriteWidth;
	public int spriteHeight;
	public int stepX;
	public int stepY;
	/**
	 * Number of columns and rows drawn, chosen in loadLevel so that the view covers the 128 by 160
	 * screen with a margin.
	 */
	public int viewCols;
	public int viewRows;
	public int theme;
	private FrameSprite tileSprite;
	private FrameSprite waterSprite;
	private FrameSprite forestSprite;
	private FrameSprite mountainSprite;
	/**
	 * Animation counters: waterFrame for the sand theme's animated tile, mountainFrame and
	 * forestFrame for the snow theme's two, each cycling 0 to 3 per painted frame; flagFrame
	 * animates mode 7 units.
	 */
	private int waterFrame = 0, mountainFrame = 0, forestFrame = 0, flagFrame = 0;
	public boolean fastForward = false;
	/**
	 * Marquee state for unit names too long for the bottom bar: window start, window length, the
	 * most characters that fit, and the time of the last step.
	 */
	private int textScrollPos = 0, textScrollLen = 1, textScrollMax = 0;
	private long textScrollTime = 0L;
	public int textColor;
	public int shadowColor;

	/**
	 * moveCostTable has one row per unit terrain map and one column per tile id. Each byte holds
	 * the move cost in its low seven bits, and bit 0x80 marks the tile as impassable.
	 * terrainBonusTable has the same shape.
	 */
	public int moveCostCount;
	public byte[][] moveCostTable;
	public int terrainBonusCount;
	public byte[][] terrainBonusTable;
	/**
	 * Tile ids indexed [y][x], unlike the path finder arrays, which are indexed [x][y].
	 */
	public byte[][] tileMap;

	public int mapWidth, mapHeight;
	/**
	 * viewX and viewY give the tile at the top left of the view; offsetX and offsetY, set by
	 * updateViewport, shift the whole map in pixels.
	 */
	public int viewX, viewY;
	public int offsetX, offsetY;

	// Mode and level flags
	private boolean levelLoaded;
	/**
	 * Index into levelOffsets in the campaign, or into mpLevelOffsets in the two-player game; it is
	 * stored as byte 0 of a save.
	 */
	private int levelIndex;
	/**
	 * First byte of a level. 0 plays against the computer with objectives and event rules; 1 is a
	 * two-player game won by wiping out the other side.
	 */
	private int levelMode;
	/**
	 * Level header values: the start tile, the objective kind and its parameters, an inclusive
	 * goal zone, and the counts that computeWinState uses.
	 */
	private int startX, startY, objectiveType, objectiveValue;
	private int zoneX1, zoneY1, zoneX2, zoneY2, requiredCount, requiredTurns, requiredSurvivors;
	/**
	 * Highest unlocked campaign level. It is stored as byte 2 of every save and limits the rows of
	 * GAME_LEVELS.
	 */
	private int maxLevel;

	// Units
	public Unit[][] unitGrid;
	/**
	 * modeFrameSizes holds two bytes per unit mode, the frame width and height of that mode's
	 * sprite sheet, enlarged by half at load; modeImageBase is the image index of mode 0's sheet.
	 */
	private int modeCount, modeImageBase;
	private byte[] modeFrameSizes;

	/**
	 * Per-side counters: total units, units lost, and the tallies advanceTurn collects each turn;
	 * the enemy line mirrors them. units and enemies hold every unit in file order, and the active
	 * lists hold only those marked with an objective.
	 */
	public int unitCount, doneUnits, unitsLost, readyUnits, finishedUnits;
	public Vector units, activeUnits;

	public int enemyCount, doneEnemies, enemiesLost, readyEnemies, finishedEnemies;
	public Vector enemies, activeEnemies;

	// Game controls/state
	private int cursorSpriteIndex;
	/**
	 * Cursor tile. A lastCursorX of -1 forces the next updateHover to recompute.
	 */
	private int cursorX, cursorY, lastCursorX = -1, lastCursorY;
	/**
	 * Scratch pair holding the cursor's pixel position after moveCursorSprite; the painters read
	 * it.
	 */
	private int[] cursorPos = new int[2];
	public Unit selectedUnit;
	public Unit hoverUnit;
	/**
	 * True when a path from the selected unit to the cursor tile exists and the unit has enough
	 * action points for it; the confirm key then starts that move.
	 */
	private boolean canAttack;
	/**
	 * savedX/Y keep the first side's cursor and altCursorX/Y the second side's while the other
	 * side has control; the cycle indexes remember where unit cycling stopped.
	 */
	private int savedX, savedY, altCursorX, altCursorY;
	private int unitCycleIndex, enemyCycleIndex;
	private boolean showMiniMap = true;
	private boolean turnEnded = false;
	private int activeEnemyIndex;
	private Unit activeEnemy;
	/**
	 * Side whose turn it is: 0 for the player or first player, 1 for the computer or second
	 * player.
	 */
	private int side;
	private int turnCount;

	// End of level
	private int winState;
	/**
	 * Set when the player wins the last campaign level, so LEVEL_END returns to the menu instead
	 * of loading another level.
	 */
	private boolean finalLevel;

	// Common
	private FrameSprite borderSprite;
	/**
	 * Height of the bottom bar's frame and of its filled area, both derived from the small font in
	 * the constructor.
	 */
	private int hudHeight;
	private int hudBlockHeight;

	// Options form
	private ChoiceGroup soundChoice;
	private ChoiceGroup vibrationChoice;
	/**
	 * The screen last made current by refreshScreen. Commands from any other screen, such as one
	 * shown with showScreen, are ignored.
	 */
	private Displayable currentDisplayable;

	// Sprite effects
	private int[] effects;
	/**
	 * Number of effect slots in use; moves and turns wait until it is back to 0.
	 */
	private int effectCount;

	// Text rendering
	private String[] messageLines;
	/**
	 * Offscreen 112 by 85 image that the dialog text is typed into and then copied onto the
	 * message frame.
	 */
	private Image messageImage;
	private Graphics messageGraphics;
	private int charIndex;
	/**
	 * Line being typed, or the last visible line when scrolling.
	 */
	public int lineIndex;
	private int lastLineIndex, penX, lineY, lineHeight;
	private boolean redrawAll = false;
	private boolean redraw = false;
	private int scrollLine = 0;
	private int iconIndex;
	private char currentChar;
	private int charWidth;

	// Event rule parser
	public byte[][] ruleRecords;
	/**
	 * Event rules of the current campaign level. A ruleRecords row holds flags in [0], a count in
	 * [1], an inclusive zone in [2..5], a turn in [7] and a fired flag in [8]. A ruleLinks row
	 * pairs a rule with a unit imageId. An actionRules row holds the rule, text id, sound id,
	 * icon, sound parameter and a shown flag.
	 */
	public byte[][] ruleLinks;
	public byte[][] actionRules;
	public byte chosenRule, linkCount, actionIndex;
	/**
	 * True while the current message has not been shown in full; the next key then shows it whole
	 * instead of moving on.
	 */
	public boolean needsUpdate = true;

	/**
	 * Six (dx, dy) neighbour pairs per column parity: row 0 for even columns, row 1 for odd. Odd
	 * columns are drawn half a tile higher, so their side neighbours lie at y-1 and y instead of y
	 * and y+1.
	 */
	private static final int[][] neighborOffsets = { { 0, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0 },
			{ 0, -1, 1, -1, 1, 0, 0, 1, -1, 0, -1, -1 } };

	// Path finder: targeted A* search
	private int targetX, targetY;
	// A* priority queue (heap), max. size is the number of cells
	private int[] heapIndex;
	// Stamp telling whether a cell is open or closed
	private int[][] visitStamp;
	// Coordinates belonging to the heap index
	private int[] heapX;
	private int[] heapY;
	// Coordinates for where we came from to get here (for the path
	// reconstruction)
	private int[][] cameFromX;
	private int[][] cameFromY;
	/**
	 * fScore and hScore are indexed by node number and gScore by cell; a node number is assigned
	 * when a cell is first opened.
	 */
	private int[] fScore;
	private int[][] gScore;
	private int[] hScore;

	// The following variables contain the results of the search. Only one path
	// is kept at the time
	public int[] pathXY;
	/**
	 * Results of the last findPath call. Every search overwrites them, including the searches
	 * inside the find helpers, so they must be read right after the call they belong to.
	 */
	public int pathStatus;
	/**
	 * Number of steps, not counting the start cell; pathXY holds them as x,y pairs from the first
	 * step to the target.
	 */
	public int pathLength;
	/**
	 * Sum of the terrain costs of the cells entered, without the step weights used inside the
	 * search.
	 */
	public int pathCost;

	/**
	 * Search generation counter; findPath uses it to mark open and closed cells.
	 */
	private int stamp = 10;

	/**
	 * One bit per correctly entered key of cheatCode; cheatIndex is the position of the next
	 * expected key.
	 */
	byte keyBits = 0;
	static final int cheatCode[] = { 48, 51, 50, 55, 52, 50 };
	byte cheatIndex = 0;
	boolean cheatActivated = false;

	/**
	 * Load order matters: imageEnabled must be set before loadImages, the language file loaded
	 * before any getString, the fonts created before hudHeight, and loadGameData run before
	 * loadLevelNames, which fills the arrays it allocates.
	 */
	public Strategy2()
	{
		System.out.println("Compiled on " + "07/14/05 16:40:42");
		state = -1;
		subState = -1;
		stateStack = new Vector();
		progressMap = new Vector();
		sprites = new FrameSprite[64];
		for (int i = 0; i < 36; i++)
		{
			imageEnabled[i] = true;
		}
		loadImages();
		loadLanguage("EN".toLowerCase());

		// Sound and vibration settings
		soundOptions = readFlags(1, 3);
		// readFlags returns all true when nothing is stored, so on a first start both sound modes
		// would be on; the first mode wins because the options screen treats the two as exclusive.
		if (soundOptions[0] && soundOptions[1])
			soundOptions[1] = false;
		soundPlayer = new SoundManager();
		largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
		smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
		// Rounded down to a multiple of five to suit the five-pixel frame pieces. For a 13-pixel
		// font, 13 * 2 / 5 * 5 = 25, so hudHeight ends at 20 and hudBlockHeight at 15.
		hudHeight = smallFont.getHeight() * 2 / 5 * 5;
		hudHeight -= 5;
		hudBlockHeight = hudHeight - 5;
		random = new Random();
		loadGameData();
		loadLevelNames();
	}

	// Start or resume the game.
	protected void startApp()
	{
		// Only the first start shows the title; on a resume the current screen stays.
		if (state == -1)
		{
			setScreen(GAME_TITLE);
		}
	}

	/**
	 * Stops sounds 1 to 3 and clears backgroundStarted, so the per-frame phase code plays them
	 * again once play resumes.
	 */
	protected void pauseApp()
	{
		if (state == GAME_LEVEL)
		{
			paused = true;
			if (soundOptions[1])
			{
				soundPlayer.stopById(1);
				soundPlayer.stopById(2);
				soundPlayer.stopById(3);
				soundPlayer.backgroundStarted = false;
			}
		}
	}

	protected void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}

	/**
	 * Last in, first out with popState.
	 */
	public void pushState(int newState)
	{
		stateStack.addElement(new Integer(newState));
	}

	/**
	 * Expects at least one screen pushed by pushState.
	 */
	private int popState()
	{
		int ret = ((Integer) stateStack.lastElement()).intValue();
		stateStack.removeElementAt(stateStack.size() - 1);
		return ret;
	}

	/**
	 * A list row maps to menuActions by its selected index. A MenuCommand's id is rebuilt from its
	 * priority shifted to bit 13, its action code and its argument; the 0x3FFF mask keeps the ten
	 * id bits and the flag bits above them.
	 */
	public void commandAction(Command c, Displayable s)
	{
		// Only handle commands for the current screen.
		if (s != currentDisplayable)
			return;
		if (c == List.SELECT_COMMAND)
		{
			int cmdId = ((Integer) menuActions.elementAt(menuList.getSelectedIndex())).intValue();
			onCommand(cmdId & 0x3FFF, false);
		}
		else if (c instanceof MenuCommand)
		{
			MenuCommand mc = (MenuCommand) c;
			int cmdId = (mc.getPriority() << 13) | mc.actionCode | mc.argument;
			onCommand(cmdId & 0x3FFF, c.getCommandType() == Command.BACK);
		}
	}

	/**
	 * Builds the screen for a state by applying every table entry whose screen id matches, in
	 * table order. The returned screen is the last one created, and form, menuList and menuActions
	 * are left pointing at it so that refreshScreen can fill it in.
	 */
	private Displayable createScreen(int state)
	{
		Displayable scr = null;
		for (int i = 0; i < screenTable.length; i += 2)
		{
			int cmd0 = screenTable[i];
			int cmd1 = screenTable[i + 1];
			// The low ten bits of the second word name the screen the entry belongs to.
			if (state != (cmd1 & 0x03FF))
				continue;
			switch (cmd0 & SF_TYPE)
			{
				case TYPE_GAME:
					scr = new GameScreen(this, cmd0 >>> 14, (cmd1 & 0x3C00) | ((cmd0 >> TEXT_SHIFT) & 0x03FF));
					scr.setCommandListener(this);
					lastMenuFlags = cmd0;
					break;
				case TYPE_FORM:
					form = new Form(Strategy2.getString((cmd0 >> TEXT_SHIFT) & 0x3FF));
					scr = form;
					scr.setCommandListener(this);
					lastMenuFlags = cmd0;
					break;
				case TYPE_LIST:
				{
					int listType;
					// List kind: 1 is implicit, so choosing a row fires SELECT_COMMAND; 2 is
					// exclusive; 3 is multiple.
					switch ((cmd0 >> TEXT_SHIFT) & 0x0F)
					{
						case 1:
							listType = List.IMPLICIT;
							break;
						case 2:
							listType = List.EXCLUSIVE;
							break;
						case 3:
							listType = List.MULTIPLE;
							break;
						default:
							listType = 0;
							break;
					}

					try
					{
						// The list title id sits in bits 8-17 of the first word, above the list
						// kind.
						menuList = new List(Strategy2.getString((cmd0 >> 8) & 0x03FF), listType);
						menuActions = new Vector();
						scr = menuList;
						scr.setCommandListener(this);
					}
					catch (Exception e)
					{
						// If the list cannot be created, an error alert replaces the display and
						// scr keeps its earlier value.
						Alert alert = new Alert("Error", e.toString() + "list: " + menuList + "("
								+ ((cmd0 >> 8) & 0x03FF) + ")" + listType + "(" + stringData + ")", null,
								AlertType.ERROR);

						alert.setTimeout(Alert.FOREVER);
						Display.getDisplay(this).setCurrent(alert);
					}
					lastMenuFlags = cmd0;
					break;
				}
				case TYPE_COMMAND:
					// Adds to the screen created by an earlier entry for the same id, so such an
					// entry must come first in the table. Bit 24 makes it a BACK command, which
					// onCommand treats as going back when its id is CMD_BACK.
					scr.addCommand(new MenuCommand(Strategy2.getString((cmd0 >> TEXT_SHIFT) & 0x03FF),
							((cmd0 >> 24) & 1) == 1 ? Command.BACK : Command.SCREEN, cmd0 >>> 25, cmd1 & 0x3C00,
							(cmd0 >> 14) & 0x03FF));
					break;
				case TYPE_ITEM:
				{
					Image icon = null;
					// The top byte picks the item's image index; 255 means no icon.
					if ((cmd0 >>> 24) != 255)
						icon = images[cmd0 >>> 24];
					if (form != null)
					{
						if (icon != null)
							form.append(icon);
						else if (state == GAME_ABOUT)
							form.append(Strategy2.getString((cmd0 >> TEXT_SHIFT) & 0x03FF) + "\n"
									+ getAppProperty("MIDlet-Version"));
						else
							form.append(Strategy2.getString((cmd0 >> TEXT_SHIFT) & 0x03FF));
					}
					else if (menuList != null)
					{
						// Each row is paired with its command id: the argument bits 14-23 plus the
						// flag bits 10-13 of the second word, so a row can open a sub screen
						// through the 0x400 flag.
						menuList.append(Strategy2.getString((cmd0 >> TEXT_SHIFT) & 0x03FF), icon);
						menuActions.addElement(new Integer(((cmd0 >> 14) & 0x03FF) | (cmd1 & 0x3C00)));
					}
					break;
				}
				case TYPE_ALERT:
				{
					Alert alert = new Alert(Strategy2.getString((cmd0 >> TEXT_SHIFT) & 0x03FF));
					alert.setString(Strategy2.getString((cmd0 >> 14) & 0x03FF));
					// The top byte counts units of 50 ms, so a value of 40 gives a 2000 ms alert.
					int timeout = (cmd0 >>> 24) * 50;
					// A zero timeout means the alert stays until dismissed
					if (timeout == 0)
						timeout = Alert.FOREVER;
					alert.setTimeout(timeout);
					scr = alert;
					break;
				}
				default:
					break;
			}
		}
		return scr;
	}

	/**
	 * Shows a screen without changing state or currentDisplayable, so commands from it are ignored
	 * and the current screen's state is kept.
	 */
	private void showScreen(int state)
	{
		Displayable scr = createScreen(state);
		Display.getDisplay(this).setCurrent(scr);
	}

	/**
	 * Opens without creating, so a failed open means there is no save in that slot.
	 */
	private boolean hasSaveStore(int saveIndex)
	{
		RecordStore recordStore;
		try
		{
			recordStore = RecordStore.openRecordStore("ByteStorage" + saveIndex, false);
		}
		catch (Exception e)
		{
			return false;
		}

		if (recordStore != null)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		return true;
	}

	/**
	 * Deletes record 1 and then the store itself; every failure is ignored.
	 */
	private void deleteSave(int saveIndex)
	{
		if (!hasSaveStore(saveIndex))
		{
			return;
		}
		try
		{
			RecordStore recordStore;

			recordStore = RecordStore.openRecordStore("ByteStorage" + saveIndex, false);
			if (recordStore.getNumRecords() == 1)
			{
				recordStore.deleteRecord(1);
			}
			recordStore.closeRecordStore();
			RecordStore.deleteRecordStore("ByteStorage" + saveIndex);
		}
		catch (Exception e)
		{
		}
	}

	/**
	 * Returns record 1 of slot saveIndex, or a one-byte {0} array when the store or record cannot
	 * be read, so callers that need bytes 1 and 2 test the length first.
	 */
	private byte[] readSave(int saveIndex, boolean newMode)
	{
		byte[] db = null;
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("ByteStorage" + saveIndex, false);
			db = recordStore.getRecord(1);
		}
		catch (Exception e)
		{
			db = new byte[1];
			db[0] = 0;
		}
		if (recordStore != null)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}
		return db;
	}

	private int writeSave(byte[] db, int saveIndex)
	{
		return writeSaveRecord(db, saveIndex, -1, false);
	}

	/**
	 * Writes db as record 1 of slot saveIndex. An empty store first gets a one-byte record so that
	 * record 1 exists. The write needs twice the data length in free space, and if it did not
	 * happen the placeholder store is deleted again. Returns 0, 1 for any other failure, or 2 when
	 * space ran out.
	 */
	private int writeSaveRecord(byte[] db, int saveIndex, int recordIndex, boolean newMode)
	{
		int ret = 0;
		RecordStore recordStore = null;
		boolean nullRecord = false;
		try
		{
			recordStore = RecordStore.openRecordStore("ByteStorage" + saveIndex, true);
			// New record if record store is empty
			if (recordStore.getNumRecords() < 1)
			{
				recordStore.addRecord(db, 0, 1);
				nullRecord = true;
			}

			// check that there is room for the new record
			if (recordStore.getSizeAvailable() < db.length * 2)
			{
				ret = 2; // record store full error
			}
			else
			{
				recordStore.setRecord(1, db, 0, db.length);
				nullRecord = false;
			}

		}
		catch (Exception e)
		{
			// A full store returns 2; every other failure returns 1.
			if (e instanceof RecordStoreFullException)
			{
				ret = 2; // record store full error
			}
			else
			{
				ret = 1; // record store error
			}
		}
		if (recordStore != null)
		{
			try
			{
				recordStore.closeRecordStore();
				if (nullRecord)
					deleteSave(saveIndex);
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	/**
	 * Flags are stored inverted, with byte 0 meaning true, and a missing or unreadable store gives
	 * all true, so every option defaults to on.
	 */
	private boolean[] readFlags(int saveIndex, int size)
	{
		boolean[] flags = new boolean[size];
		RecordStore recordStore = null;
		try
		{
			recordStore = RecordStore.openRecordStore("BooleanStorage" + saveIndex, false);
			byte[] db = recordStore.getRecord(1);
			for (int i = 0; i < size; i++)
			{
				if (db[i] == 0)
					flags[i] = true;
			}
		}
		catch (Exception e)
		{
			for (int i = 0; i < size; i++)
				flags[i] = true;
		}
		if (recordStore != null)
		{
			try
			{
				recordStore.closeRecordStore();
			}
			catch (Exception e)
			{
			}
		}

		return flags;
	}

	/**
	 * Writes the same inverted encoding that readFlags reads, with the same space check and return
	 * codes as writeSaveRecord, on the BooleanStorage store.
	 */
	private int writeFlags(boolean[] flags, int saveIndex)
	{
		byte[] db = new byte[flags.length];
		for (int i = 0; i < flags.length; i++)
		{
			db[i] = (byte) (flags[i] ? 0 : 1);
		}
		int ret = 0;
		RecordStore recordStore = null;
		boolean nullRecord = false;
		try
		{
			recordStore = RecordStore.openRecordStore("BooleanStorage" + saveIndex, true);
			// New record if record store is empty
			if (recordStore.getNumRecords() < 1)
			{
				recordStore.addRecord(db, 0, 1);
				nullRecord = true;
			}

			// check that there is room for the new record
			if (recordStore.getSizeAvailable() < db.length * 2)
			{
				ret = 2; // record store full error
			}
			else
			{
				recordStore.setRecord(1, db, 0, db.length);
				nullRecord = false;
			}

		}
		catch (Exception e)
		{
			if (e instanceof RecordStoreFullException)
			{
				ret = 2; // record store full error
			}
			else
			{
				ret = 1; // record store error
			}
		}
		if (recordStore != null)
		{
			try
			{
				recordStore.closeRecordStore();
				if (nullRecord)
					RecordStore.deleteRecordStore("BooleanStorage" + saveIndex);
			}
			catch (Exception e)
			{
			}
		}
		return ret;
	}

	// Language string array for the selected language
	private void loadLanguage(String language)
	{
		// The file starts with its total length as two little-endian bytes, header included: bytes
		// 0x10 0x02 give 0x0210 = 528, so 526 bytes follow. stringData is set only when all of
		// them arrive in one read; otherwise it stays null and every lookup returns an empty
		// string.
		try
		{
			InputStream in = getClass().getResourceAsStream("/" + language + ".lng");
			byte[] header = new byte[2];
			in.read(header, 0, 2);

			int length = (header[1] + 256) % 256 << 8 | (header[0] + 256) % 256;
			length -= 2; // the length includes the two header bytes
			byte[] b = new byte[length];
			if (in.read(b) == length)
				stringData = b;
			in.close();
		}
		catch (Exception e)
		{
		}
	}

	public static String getString(int iKeyID)
	{
		return decodeString(iKeyID);
	}

	/**
	 * Byte 0 of stringData gives the encoding, followed by a table of little-endian 16-bit
	 * offsets. Entry n takes its start from bytes 2n+3..2n+4 and its end from the next offset, at
	 * 2n+5..2n+6, so id 0 runs from the offset in bytes 3-4 to the one in bytes 5-6. Id 1023
	 * always gives a single space.
	 */
	public static String decodeString(int iKeyID)
	{
		if (stringData == null)
		{
			return "";
		}
		else
		{
			String sTmp;
			if (iKeyID == 1023)
			{
				sTmp = " ";
			}
			else
			{
				iKeyID++;
				int iStart = iKeyID * 2;

				int iEnd = (stringData[iStart + 4] + 256) % 256 << 8 | (stringData[iStart + 3] + 256) % 256;
				iStart = (stringData[iStart + 2] + 256) % 256 << 8 | (stringData[iStart + 1] + 256) % 256;
				byte bTmp[] = new byte[iEnd - iStart];
				System.arraycopy(stringData, iStart, bTmp, 0, bTmp.length);
				// Encoding 0 is plain bytes in the platform encoding, 1 is little-endian UTF-16
				// pairs, and 2 is modified UTF-8, read by prefixing the big-endian length that
				// readUTF expects. Unknown encodings give null.
				switch (stringData[0])
				{
					case 0:
						sTmp = new String(bTmp, 0, bTmp.length);
						break;

					case 1:
						StringBuffer buffer = new StringBuffer(bTmp.length / 2);
						for (int i = 0; i < bTmp.length - 1; i += 2)
							buffer.append((char) (((bTmp[i + 1] + 256) % 256) << 8 | (bTmp[i] + 256) % 256));

						sTmp = buffer.toString();
						break;

					case 2:
						byte bTmp2[] = new byte[bTmp.length + 2];
						bTmp2[0] = (byte) (bTmp.length >>> 8);
						bTmp2[1] = (byte) bTmp.length;
						System.arraycopy(bTmp, 0, bTmp2, 2, bTmp.length);
						try
						{
							sTmp = (new DataInputStream(new ByteArrayInputStream(bTmp2))).readUTF();
						}
						catch (Exception e)
						{
							return null;
						}
						break;
					default:
						return null;
				}
			}

			// Carriage returns become line breaks, which wrapText treats as forced breaks.
			return sTmp.replace('\r', '\n');
		}
	}

	/**
	 * Linear search by screen id, the upper bits of each packed entry; -1 when the screen has no
	 * entry.
	 */
	private int findProgressSlot(int index)
	{
		for (int i = 0; i < progressMap.size(); i++)
		{
			int step = ((Integer) progressMap.elementAt(i)).intValue();
			if ((step >>> 8) == index)
				return i;
		}
		return -1;
	}

	/**
	 * Replaces the screen's entry or adds one. progress must fit in eight bits because
	 * readProgress masks with 0xff; screen 22 at row 3 is stored as 0x1603.
	 */
	private void storeProgress(int index, int progress)
	{
		int step = progress | (index << 8);
		int slot = findProgressSlot(index);
		if (slot == -1)
			progressMap.addElement(new Integer(step));
		else
			progressMap.setElementAt(new Integer(step), slot);
	}

	/**
	 * Returns 0 when the screen has no entry, so lists open on their first row.
	 */
	private int readProgress(int index)
	{
		int slot = findProgressSlot(index);
		if (slot == -1)
			return 0;
		return ((Integer) progressMap.elementAt(slot)).intValue() & 0xff;
	}

	/**
	 * The checks run in order: the 0x400 flag remembers the current screen and opens the one in
	 * the low bits, 0x800 only shows that screen, and a back command with CMD_BACK returns to the
	 * remembered screen. Anything else is an action id.
	 */
	public void onCommand(int cmdId, boolean back)
	{
		// Open a sub screen and remember where we came from
		if ((cmdId & 0x400) != 0)
		{
			pushState(state);
			setScreen(cmdId & 0x3FF);
			return;
		}
		if ((cmdId & 0x800) != 0)
		{
			showScreen(cmdId & 0x3FF);
			return;
		}
		if (back && cmdId == CMD_BACK)
		{
			// Forgets this screen's list position so it opens on row 0 next time; the list-kind
			// bits are cleared next so that leaveScreen does not store the current row over that
			// 0.
			storeProgress(state, 0);
			// Clear menu action flag from state
			lastMenuFlags &= ~0xF0;
			setScreen(popState());
			return;
		}
		switch (cmdId & 0x03FF)
		{
			case CMD_EXIT:
				destroyApp(true);
				break;
			case CMD_MAIN_MENU:
				returnToMenu();
				break;
			case CMD_CONTINUE:
				menuMode = 1;
				menuAction = 1;
				setScreen(GAME_LEVEL);
				break;
			case CMD_NEW_GAME:
				setScreen(GAME_LEVELS);
				break;
			case CMD_START_LEVEL:
				// Starting a level from the list discards the saved game
				deleteSave(1);
				menuMode = 1;
				menuAction = 2;
				// GAME_LEVELS lists the levels from 0 in order, so the selected row is the level
				// index.
				levelIndex = menuList.getSelectedIndex();
				setScreen(GAME_LEVEL);
				break;
			case CMD_CONFIRM_NEW:
				setScreen(CONFIRM_NEW_GAME);
				break;
			case CMD_MP_CONTINUE:
				menuMode = 2;
				menuAction = 1;
				setScreen(GAME_LEVEL);
				break;
			case CMD_MP_NEW_GAME:
				setScreen(MULTIPLAYER_LEVELS);
				break;
			case CMD_MP_START_LEVEL:
				menuMode = 2;
				menuAction = 2;
				// MULTIPLAYER_LEVELS lists every two-player level from 0 in order, so the row is
				// the index into mpLevelOffsets.
				levelIndex = menuList.getSelectedIndex();
				setScreen(GAME_LEVEL);
				break;
			case CMD_MP_CONFIRM_NEW:
				setScreen(CONFIRM_NEW_MULTIPLAYER);
				break;
			case CMD_SHOW_INFO:
				// Info screens go through the loading screen and a StateThread.
				setScreenLoading(INFO_SCREEN, true);
				break;
			case CMD_SHOW_HELP:
				setScreenLoading(HELP_SCREEN, true);
				break;
			case CMD_SHOW_UNITS:
				setScreenLoading(UNITS_SCREEN, true);
				break;
			case CMD_SHOW_COMMANDS:
				setScreenLoading(GAME_COMMANDS, true);
				break;
			default:
				break;
		}
	}

	/**
	 * leaveScreen runs first and may write the options, so a failed write already sends this call
	 * to GAME_SAVING.
	 */
	public void setScreen(int newState)
	{
		leaveScreen();
		if (saveResult != 0)
			newState = GAME_SAVING;
		state = newState;

		refreshScreen();
	}

	/**
	 * Like setScreen, except that with quick set, refreshScreen shows the loading screen and hands
	 * newState to a StateThread through pendingState.
	 */
	public void setScreenLoading(int newState, boolean quick)
	{
		leaveScreen();
		if (saveResult != 0)
			newState = GAME_SAVING;
		loading = quick;
		pendingState = newState;
		state = newState;
		refreshScreen();
	}

	/**
	 * Creates and fills the screen for state, shows it and records it in currentDisplayable. The
	 * loading thread is started last, after its screen is current.
	 */
	private void refreshScreen()
	{
		Displayable scr = null;
		Thread processThread = null;
		if (loading)
		{
			processThread = new StateThread(this);
			// state becomes LEVEL_LOADING, so the switch below fills nothing and paint draws the
			// loading text.
			state = LEVEL_LOADING;
			scr = createScreen(state);
			((GameScreen) scr).startLoop(false, true);
		}
		else if (state != GAME_LEVEL)
		{
			// except for the game screen, we create the screen immediately.
			scr = createScreen(state);
		}

		switch (state)
		{
			case GAME_TITLE:
				try
				{
					images[27] = Image.createImage("/icon27.png");
				}
				catch (Exception e)
				{
				}
				((GameScreen) scr).startLoop(true, true);
				break;
			case GAME_LOGO:
				try
				{
					images[28] = Image.createImage("/icon28.png");
				}
				catch (Exception e)
				{
				}

				if (soundOptions[0] || soundOptions[1])
				{
					soundPlayer.play(0);
				}
				((GameScreen) scr).startLoop(true, true);
				break;
			case OPTIONS_SOUND:
			{
				String[] items = new String[3];
				items[0] = Strategy2.getString(82);
				items[1] = Strategy2.getString(63);
				items[2] = Strategy2.getString(84);
				// The options screen mirrors the flags: row 0 for the first sound mode, row 1 for
				// the second, row 2 for none. leaveScreen reads the choice back.
				soundChoice = new ChoiceGroup(Strategy2.getString(83), ChoiceGroup.EXCLUSIVE, items, null);
				if (soundOptions[0])
				{
					soundChoice.setSelectedIndex(0, true);
				}
				else if (soundOptions[1])
				{
					soundChoice.setSelectedIndex(1, true);
				}
				else
				{
					soundChoice.setSelectedIndex(2, true);
				}
				form.append(soundChoice);

				String[] items2 = new String[1];
				items2[0] = Strategy2.getString(88);
				vibrationChoice = new ChoiceGroup(Strategy2.getString(68), ChoiceGroup.MULTIPLE, items2, null);
				if (soundOptions[2])
				{
					vibrationChoice.setSelectedIndex(0, true);
				}
				form.append(vibrationChoice);
				break;
			}
			case GAME_ABOUT:
			{
				char[] array = "07/14/05 16:40:42".toCharArray();
				String aboutText = "(c) 20" + array[6] + array[7] + ",\n" + Strategy2.getString(87) + "\n"
						+ Strategy2.getString(14) + "\n" + getAppProperty("MIDlet-Version");
				StringItem aboutItem = new StringItem(null, aboutText);
				form.set(0, aboutItem);
				break;
			}
			case GAME_LEVEL:
				// The game screen is created once; later visits resume the same one.
				if (gameScreen == null)
				{
					gameScreen = (GameScreen) createScreen(state);
					gameScreen.startLoop(true, true);
				}
				else
				{
					gameScreen.updating = true;
				}
				scr = gameScreen;
				// A level not yet loaded starts the loading phase for the chosen mode; a resumed
				// level keeps its phase.
				if (!levelLoaded)
				{
					if (menuMode == 1)
						setSubState(LEVEL_LOAD);
					else if (menuMode == 2)
						setSubState(MP_LEVEL_LOADING);
				}

				// Restarts the second sound mode's background sound with a random id from 1 to 3
				// after a return to the level, unless play is paused.
				if (soundOptions[1] && !soundPlayer.backgroundStarted && !paused)
				{
					soundPlayer.backgroundStarted = true;
					soundPlayer.backgroundSound = randomRange(1, 3);
					soundPlayer.play(soundPlayer.backgroundSound);
				}
				break;
			case GAME_LOADING:
				((GameScreen) scr).startLoop(true, true);
				break;
			case GAME_SAVING:
			{
				// Result 2 gets the store-full text; any other failure gets the general one.
				int textIndex;
				switch (saveResult)
				{
					case 2:
						textIndex = 21;
						break;
					default:
						textIndex = 22;
						break;
				}
				form.append(Strategy2.getString(textIndex));
				saveResult = 0;
				break;
			}
			case HELP_SCREEN:
				form.append(images[29]);
				form.append(" \n");
				form.append(Strategy2.getString(26));
				form.append(new Spacer(128, 1));
				form.append(images[30]);
				form.append(" \n");
				form.append(Strategy2.getString(27));
				form.append(new Spacer(128, 1));
				form.append(images[31]);
				form.append(" \n");
				form.append(Strategy2.getString(28));
				form.append(new Spacer(128, 1));
				form.append(images[32]);
				form.append(" \n");
				form.append(Strategy2.getString(29));
				break;
			case UNITS_SCREEN:
				// Shows one frame of each unit sheet from 12 to 20 with its description. Image 20
				// is used whole, 19 is cut into four frames across, and the others into six frames
				// across by four down. Frame 7 is shown for 17 and 18, frame 1 for the rest.
				for (int i = 12; i <= 20; i++)
				{
					if (images[i] != null)
					{
						int len = images[i].getWidth();
						int height = images[i].getHeight();
						if (i != 20)
						{
							if (i == 19)
								len = len / 4;
							else
							{
								len = len / 6;
								height = height / 4;
							}
						}

						// The frame is drawn into a mutable image, then copied into an immutable
						// one that the form can hold.
						Image image = Image.createImage(len, height);
						Graphics gr = image.getGraphics();
						if (i == 19)
						{
							gr.setColor(0);
							gr.fillRect(0, 0, len, height);
						}

						FrameSprite unitSprite = new FrameSprite(images[i], len, height);

						if (i != 18 && i != 17)
							unitSprite.setFrame(1);
						else
							unitSprite.setFrame(7);
						unitSprite.setPosition(0, 0);
						unitSprite.draw(gr);

						Image img = Image.createImage(image);
						if (image != null)
						{
							form.append(img);
							form.append(" \n");
							form.append(Strategy2.getString(18 + i));
							if (i != 20)
								form.append("\n\n");
						}
					}
				}
				break;

			case GAME_COMMANDS:
			{
				String commandsText = Strategy2.getString(44) + ", " + Strategy2.getString(51) + ":\n"
						+ Strategy2.getString(75) + "\n\n" + Strategy2.getString(45) + ", "
						+ Strategy2.getString(53) + ":\n" + Strategy2.getString(76) + "\n\n"
						+ Strategy2.getString(46) + ", " + Strategy2.getString(49) + ":\n"
						+ Strategy2.getString(77) + "\n\n" + Strategy2.getString(43) + ", "
						+ Strategy2.getString(55) + ":\n" + Strategy2.getString(72) + "\n\n"
						+ Strategy2.getString(48) + ": " + Strategy2.getString(78) + "\n\n"
						+ Strategy2.getString(50) + ": " + Strategy2.getString(79) + "\n\n"
						+ Strategy2.getString(54) + ": " + Strategy2.getString(74) + "\n\n"
						+ Strategy2.getString(56) + ": " + Strategy2.getString(73) + "\n\n"
						+ Strategy2.getString(42) + ", " + Strategy2.getString(52) + ":\n"
						+ Strategy2.getString(71) + "\n\n" + Strategy2.getString(60) + ", "
						+ Strategy2.getString(47) + ":\n" + Strategy2.getString(19) + "\n\n"
						+ Strategy2.getString(57) + ": " + Strategy2.getString(86) + "\n\n"
						+ Strategy2.getString(58) + ": " + Strategy2.getString(64) + "\n\n"
						+ Strategy2.getString(61) + ": " + Strategy2.getString(70);
				form.append(commandsText);
				break;
			}
			case CAMPAIGN_MENU:
			{
				// Continue is offered when save slot 1 exists and its level byte does not exceed
				// its unlock byte. A save starting {3, 1, 5} lists Continue and a confirmed New
				// game; otherwise only New game appears.
				byte[] db = readSave(1, true);
				byte unlockedLevel = 0;
				byte index = 0;
				if (db != null && db.length > 2)
				{
					index = db[0];
					unlockedLevel = db[2];
				}

				if (hasSaveStore(1) && index <= unlockedLevel)
				{
					menuList.append(Strategy2.getString(17), null);
					menuActions.addElement(new Integer(CMD_CONTINUE));

					menuList.append(Strategy2.getString(66), null);
					menuActions.addElement(new Integer(CMD_CONFIRM_NEW));
					break;
				}
				menuList.append(Strategy2.getString(66), null);
				menuActions.addElement(new Integer(CMD_NEW_GAME));
				break;
			}
			case GAME_LEVELS:
			{
				// With the cheat active every level is listed; otherwise levels 0 up to the unlock
				// byte, so an unlock byte of 2 gives three rows.
				if (cheatActivated)
				{
					for (int walker = 0; walker < levelCount; walker++)
					{
						menuList.append(Strategy2.getString(levelNames[walker]), null);
						menuActions.addElement(new Integer(CMD_START_LEVEL));
					}
					break;
				}
				byte[] nowdb = readSave(1, true);
				byte unlockedLevel = 0;
				if (nowdb != null && nowdb.length > 2)
				{
					unlockedLevel = nowdb[2];
					maxLevel = unlockedLevel;
				}

				for (int walker = 0; walker <= unlockedLevel && walker < levelCount; walker++)
				{
					menuList.append(Strategy2.getString(levelNames[walker]), null);
					menuActions.addElement(new Integer(CMD_START_LEVEL));
				}
				break;
			}
			case GAME_MULTIPLAYER:
				if (hasSaveStore(2))
				{
					menuList.append(Strategy2.getString(17), null);
					menuActions.addElement(new Integer(CMD_MP_CONTINUE));

					menuList.append(Strategy2.getString(66), null);
					menuActions.addElement(new Integer(CMD_MP_CONFIRM_NEW));
					break;
				}
				menuList.append(Strategy2.getString(66), null);
				menuActions.addElement(new Integer(CMD_MP_NEW_GAME));
				break;
			case MULTIPLAYER_LEVELS:
				// Opening the two-player level list discards the two-player save.
				deleteSave(2);
				for (int walker = 0; walker < mpLevelCount; walker++)
				{
					menuList.append(Strategy2.getString(mpLevelNames[walker]), null);
					menuActions.addElement(new Integer(CMD_MP_START_LEVEL));
				}
				break;
			default:
				break;
		}

		if (scr != null)
		{
			// Restores the remembered row of implicit lists only, clamped to the last row: a
			// stored 5 in a three-row list selects row 2.
			if ((scr instanceof List) && ((lastMenuFlags >> TEXT_SHIFT) & 0x0F) == 1 && ((List) scr).size() > 0)
			{
				int index = readProgress(state);
				if (index >= ((List) scr).size())
					index = ((List) scr).size() - 1;
				try
				{
					((List) scr).setSelectedIndex(index, true);
				}
				catch (Exception e)
				{
				}
			}
			Display.getDisplay(this).setCurrent(scr);
			this.currentDisplayable = scr;
		}

		if (processThread != null)
		{
			processThread.start();
		}
	}

	/**
	 * Runs before every screen change: reads back the options form, stops in-level sounds and
	 * releases the form or list of the screen being left.
	 */
	private void leaveScreen()
	{
		switch (state)
		{
			case GAME_TITLE:
				images[27] = null;
				break;
			case GAME_LOGO:
				images[28] = null;
				break;
			case OPTIONS_SOUND:
			{
				// Row 0 turns on the first sound mode, row 1 the second and row 2 neither. The
				// flags are then stored, and any failure shows up through saveResult.
				int choice = soundChoice.getSelectedIndex();
				if (choice == 0)
				{
					soundOptions[0] = true;
					soundOptions[1] = false;
				}
				else if (choice == 1)
				{
					soundOptions[0] = false;
					soundOptions[1] = true;
				}
				else
				{
					soundOptions[0] = false;
					soundOptions[1] = false;
				}

				boolean[] vibra = new boolean[1];
				vibrationChoice.getSelectedFlags(vibra);
				soundOptions[2] = vibra[0];
				vibrationChoice = null;
				soundChoice = null;

				if (!soundOptions[0] && !soundOptions[1])
					soundPlayer.stopAll();
				saveResult = writeFlags(soundOptions, 1);
				break;
			}
			case GAME_LEVEL:
				if (soundOptions[1])
				{
					soundPlayer.stopById(1);
					soundPlayer.stopById(2);
					soundPlayer.stopById(3);
					soundPlayer.backgroundStarted = false;
				}
				break;
			default:
				break;
		}
		switch (lastMenuFlags & SF_TYPE)
		{
			case TYPE_FORM:
				form = null;
				break;

			case TYPE_LIST:
				// Implicit lists remember their selected row for the next visit.
				if (((lastMenuFlags >> TEXT_SHIFT) & 0x0F) == 1)
					storeProgress(state, menuList.getSelectedIndex());
				menuList = null;
				menuActions = null;
				break;
			default:
				break;
		}
	}

	// Called by the game screen once per frame
	public void updateGame()
	{
		// While paused, a key stored by onKeyPressed resumes play on the next frame. Otherwise
		// keys are handled before the phase is updated, so a press takes effect in the same frame.
		if (paused)
		{
			if (keyCode != 0)
			{
				paused = false;
				keyCode = 0;
			}
		}
		else if (state == GAME_LEVEL)
		{
			processKeyState();
			updateSubState();
		}
	}

	/**
	 * While paused, key -7 goes to the in-game menu and any other key is kept so that updateGame
	 * resumes play.
	 */
	public void onKeyPressed(int key)
	{
		if (paused)
		{
			if (key == -7)
			{
				keyCode = 0;
				setScreen(GAME_MENU);
			}
			else
			{
				keyCode = key;
			}
			return;
		}
		switch (state)
		{
			case GAME_LEVEL:
				// Key -7 opens the in-game menu unless a menu, a loading phase or the level start
				// is already up; the sounds are stopped first.
				if (key == -7 && subState != TURN_MENU && subState != MP_MENU && subState != LEVEL_LOAD
						&& subState != LEVEL_START && subState != MP_LEVEL_LOADING)
				{
					gameScreen.updating = false;
					soundPlayer.backgroundStarted = false;
					if (soundOptions[1])
					{
						soundPlayer.stopById(1);
						soundPlayer.stopById(2);
						soundPlayer.stopById(3);
					}
					setScreen(GAME_MENU);
					soundPlayer.backgroundStarted = false;
					return;
				}
				if (inTransition)
				{
					keyCode = 0;
					break;
				}
				keyCode = key;
				break;
			default:
				break;
		}
	}

	public void onKeyReleased(int key)
	{
	}

	// Input
	private void handleKeyInput()
	{
		// Each direction accepts two key codes, and every move stops at the map edge.
		switch (keyCode)
		{
			case -2:
			case 56:
				if (cursorY < mapHeight - 1)
					cursorY++;
				break;
			case -1:
			case 50:
				if (cursorY > 0)
					cursorY--;
				break;
			case -3:
			case 52:
				if (cursorX > 0)
					cursorX--;
				break;
			case -4:
			case 54:
				if (cursorX < mapWidth - 1)
					cursorX++;
				break;
			case 35:
				getSprite(cursorSpriteIndex).setFrame(0);
				selectNextUnit();
				break;
			// Diagonal movement on the staggered map
			case 55:
				// From an even column the lower diagonal neighbour is at y+1, from an odd column
				// it is at y. From (4,2) this key goes to (3,3), from (5,2) to (4,2).
				if ((cursorX & 1) == 0)
				{
					if (cursorY < mapHeight - 1 && cursorX > 0)
					{
						cursorX--;
						cursorY++;
					}
				}
				else
				{
					if (cursorX > 0)
						cursorX--;
				}
				break;
			case 57:
				if ((cursorX & 1) == 0)
				{
					if (cursorY < mapHeight - 1 && cursorX < mapWidth - 1)
					{
						cursorX++;
						cursorY++;
					}
				}
				else
				{
					if (cursorX < mapWidth - 1)
						cursorX++;
				}
				break;
			// Upward diagonals mirror that: from an odd column the move goes to y-1, from an even
			// column it stays on y.
			case 49:
				if ((cursorX & 1) == 1)
				{
					if (cursorY > 0 && cursorX > 0)
					{
						cursorX--;
						cursorY--;
					}
				}
				else
				{
					if (cursorX > 0)
						cursorX--;
				}
				break;
			case 51:
				if ((cursorX & 1) == 1)
				{
					if (cursorY > 0 && cursorX < mapWidth - 1)
					{
						cursorX++;
						cursorY--;
					}
				}
				else
				{
					if (cursorX < mapWidth - 1)
						cursorX++;
				}
				break;
			case -6:
			case 48:
				soundPlayer.backgroundStarted = false;
				soundPlayer.stopById(1);
				soundPlayer.stopById(2);
				soundPlayer.stopById(3);
				soundPlayer.backgroundSound = randomRange(1, 3);
				// The end-of-turn menu differs between the campaign and the two-player game.
				if (levelMode == 0)
					setSubState(TURN_MENU);
				else
					setSubState(MP_MENU);
				break;
			case 42: // toggle the mini map
				showMiniMap = !showMiniMap;
				break;
			default:
				break;
		}
	}

	private void processKeyState()
	{
		// Acts on keyCode according to the phase; keyCode is cleared at the end whatever happened.
		switch (subState)
		{
			case DIALOG_MESSAGE:
				if (keyCode == 56 || keyCode == -2)
				{
					lineIndex++;
					if (lineIndex >= messageLines.length - 1)
						lineIndex = messageLines.length - 1;
					if (lineIndex >= 3 && scrollLine < messageLines.length - 3 - 1)
						scrollLine++;
					redraw = true;
					redrawAll = true;
					break;
				}
				else if (keyCode == 50 || keyCode == -1)
				{
					lineIndex--;
					scrollLine--;
					if (lineIndex >= messageLines.length - 1)
					{
						lineIndex--;
						scrollLine--;
					}
					if (scrollLine < 0)
						scrollLine = 0;
					redraw = true;
					redrawAll = true;
					break;
				}

				// Other keys move on: the first press shows the whole message, the next one the
				// rule's next message, then the next rule that holds. When none is left, play
				// resumes or the level ends.
				if (keyCode == 0)
					break;

				if (needsUpdate)
				{
					redraw = true;
					redrawAll = true;
					needsUpdate = false;
					break;
				}

				if (startRuleMessage())
				{
					redraw = false;
					break;
				}

				if (!triggerRule())
				{
					if (winState == WIN_NONE)
						setSubState(UNIT_SELECTING);
					else
						setSubState(LEVEL_END);
					break;
				}
				redraw = false;
				break;

			case TURN_START:
				if (keyCode != 0)
					setSubState(DIALOG_MESSAGE);
				break;

			case UNIT_SELECTING:
				handleKeyInput();
				switch (keyCode)
				{
					case 53:
					case -5:
						// Confirming with a valid path starts the move with the pathXY and
						// pathLength from the search that updateHover made for this cursor tile;
						// any findPath call in between would replace them.
						if (canAttack)
						{
							// Start unit movement and attack
							if (soundOptions[0] && !soundOptions[1])
								soundPlayer.play(6);
							getSprite(cursorSpriteIndex).setVisible(false);
							selectedUnit.setPath(pathXY, pathLength);
							canAttack = false;
							getSprite(cursorSpriteIndex).setFrame(1);
							textScrollPos = 0;
							textScrollLen = 1;
							setSubState(UNIT_MOVING);
							break;
						}

						// Otherwise confirm toggles selection: the selected unit is released, or a
						// unit of the side to move becomes selected.
						if (hoverUnit != null)
						{
							if (hoverUnit == selectedUnit)
							{
								if (soundOptions[0] && !soundOptions[1])
									soundPlayer.play(6);
								selectedUnit = null;
								getSprite(cursorSpriteIndex).setFrame(0);
							}
							else if (hoverUnit.side == side)
							{
								if (soundOptions[0] && !soundOptions[1])
									soundPlayer.play(6);
								selectedUnit = hoverUnit;
								getSprite(cursorSpriteIndex).setFrame(1);
								moveCursorSprite();
							}
						}
						break;
					default:
						break;
				}
				break;
			case UNIT_MOVING:
				if (keyCode == 42)
				{
					showMiniMap = !showMiniMap;
					break;
				}
				if (keyCode != 0 && keyCode != -7)
					fastForward = !fastForward;
				break;
			case TURN_MENU:
				switch (keyCode)
				{
					// Back to the map
					case -7:
						setSubState(UNIT_SELECTING);
						break;
					// End turn, start enemy turn
					case -6:
						// Ending the turn hands control to the computer; TURN_END later switches
						// side back.
						side ^= 1;
						setSubState(ENEMY_TURN);
						break;
					default:
						break;
				}
				// Keys pressed in the turn menu also feed the cheat sequence.
				checkCheat();
				break;
			case ENEMY_TURN:
				if (keyCode == 42)
				{
					showMiniMap = !showMiniMap;
					break;
				}
				if (keyCode != 0 && keyCode != -7)
					fastForward = !fastForward;
				break;
			case MP_START:
				if (keyCode != 0)
					setSubState(MP_UNIT_SELECTING);
				break;
			case MP_UNIT_SELECTING:
				handleKeyInput();
				switch (keyCode)
				{
					case 53:
					case -5:
						if (canAttack)
						{
							// Start unit movement and attack
							if (soundOptions[0] && !soundOptions[1])
								soundPlayer.play(6);
							selectedUnit.setPath(pathXY, pathLength);
							canAttack = false;
							getSprite(cursorSpriteIndex).setFrame(1);
							setSubState(MP_UNIT_MOVING);
							break;
						}
						if (hoverUnit != null)
						{
							if (hoverUnit == selectedUnit)
							{
								if (soundOptions[0] && !soundOptions[1])
									soundPlayer.play(6);
								selectedUnit = null;
								getSprite(cursorSpriteIndex).setFrame(0);
							}
							else if (hoverUnit.side == side)
							{
								if (soundOptions[0] && !soundOptions[1])
									soundPlayer.play(6);
								selectedUnit = hoverUnit;
								getSprite(cursorSpriteIndex).setFrame(1);
								moveCursorSprite();
							}
						}
						break;
					default:
						break;
				}
				break;
			case MP_UNIT_MOVING:
				if (keyCode == 42)
				{
					showMiniMap = !showMiniMap;
					break;
				}
				if (keyCode != 0 && keyCode != -7)
					fastForward = !fastForward;
				break;
			case MP_MENU: // end turn and hand over to the other player
				if (keyCode == -6)
				{
					// The first side's cursor is parked in savedX/Y and the second side's in
					// altCursorX/Y, so each player gets their own position back.
					if (side == 0)
					{
						savedX = cursorX;
						savedY = cursorY;
						cursorX = altCursorX;
						cursorY = altCursorY;
					}
					else
					{
						altCursorX = cursorX;
						altCursorY = cursorY;
						cursorX = savedX;
						cursorY = savedY;
					}
					selectedUnit = null;
					centerView(cursorX, cursorY);
					updateHover(false);
					canAttack = false;
					side ^= 1;
					setSubState(MP_TURN_STARTING);
					break;
				}
				if (keyCode == -7)
				{
					setSubState(MP_UNIT_SELECTING);
				}
				break;
			case MP_LEVEL_END:
				// Any key other than the directional and confirm codes leaves the result screen.
				if (keyCode != 0 && keyCode != -3 && keyCode != -4 && keyCode != -1 && keyCode != -2
						&& keyCode != -5)
					returnToMenu();
				break;
			default:
				break;
		}

		keyCode = 0;
	}

	/**
	 * Leaves the current phase, then enters the new one. Entry code may call setSubState itself,
	 * as DIALOG_MESSAGE does when no rule fires, which chains straight on to the next phase.
	 */
	public void setSubState(int newState)
	{
		inTransition = true;
		exitSubState();
		subState = newState;
		enterSubState();
		inTransition = false;
	}

	/**
	 * One-time actions on entering a phase.
	 */
	private void enterSubState()
	{
		switch (subState)
		{
			case DIALOG_MESSAGE:
				canAttack = false;
				getSprite(cursorSpriteIndex).setVisible(false);
				// Shows the first rule whose condition holds; if none holds, play goes on or the
				// level ends.
				if (!triggerRule())
				{
					if (winState == WIN_NONE)
						setSubState(UNIT_SELECTING);
					else
						setSubState(LEVEL_END);
					break;
				}
				startRuleMessage();
				break;
			case TURN_END:
				// Counts the turn and resets the units, gives control back to side 0 and writes a
				// full save to slot 1.
				advanceTurn();
				side ^= 1;
				saveResult = saveGame(1, false);
				if (saveResult != 0)
					setScreen(GAME_SAVING);
				break;
			case TURN_START:
			case MP_START:
				if (soundOptions[1] && !soundPlayer.backgroundStarted)
				{
					soundPlayer.backgroundStarted = true;
					soundPlayer.backgroundSound = randomRange(1, 3);
					soundPlayer.play(soundPlayer.backgroundSound);
				}
				getSprite(cursorSpriteIndex).setVisible(false);
				break;
			case UNIT_SELECTING:
			case MP_UNIT_SELECTING:
				updateHover(true);
				canAttack = false;
				break;
			case UNIT_MOVING:
				fastForward = false;
				turnEnded = false;
				break;
			case ENEMY_TURN:
				fastForward = false;
				savedX = cursorX;
				savedY = cursorY;
				canAttack = false;
				activeEnemyIndex = -1;
				activeEnemy = null;
				getSprite(cursorSpriteIndex).setVisible(false);
				break;
			case LEVEL_END:
				computeWinState();
				// A win moves to the next level, clamped to the last one, and raises the unlock
				// mark; either way a three-byte progress save is written. Winning level 2 of 5
				// sets levelIndex to 3 and maxLevel to at least 3.
				if (winState == WIN_PLAYER_WON)
				{
					levelIndex++;
					if (levelIndex >= levelCount)
						levelIndex = levelCount - 1;
					if (maxLevel < levelIndex)
						maxLevel = levelIndex;
					saveResult = saveGame(1, true);
				}
				else
				{
					if (maxLevel <= levelIndex && levelIndex < levelCount)
						maxLevel = levelIndex;
					saveResult = saveGame(1, true);
				}
				if (saveResult != 0)
					setScreen(GAME_SAVING);

				// After a win the next level loads; entering LEVEL_LOAD first runs LEVEL_END's
				// exit, which unloads this level. An undecided or tied result continues play, and
				// a loss or the last level returns to the menu.
				if (winState == WIN_PLAYER_WON && !finalLevel)
				{
					menuAction = 2;
					setSubState(LEVEL_LOAD);
					break;
				}
				if (!finalLevel && winState != WIN_ENEMY_WON)
				{
					setSubState(UNIT_SELECTING);
					break;
				}
				returnToMenu();
				break;
			case MP_UNIT_MOVING:
				fastForward = false;
				getSprite(cursorSpriteIndex).setVisible(false);
				pauseTimer = 2;
				break;
			case MP_TURN_STARTING:
				advanceTurn();
				// The two-player save is written only when side 0 is about to move again, that is
				// after both players have moved.
				if (side == 0)
					saveResult = saveGame(2, false);
				if (saveResult != 0)
					setScreen(GAME_SAVING);
				break;
			case MP_LEVEL_END:
				// A finished two-player game leaves no save to continue.
				deleteSave(2);
				if (soundOptions[2])
					Display.getDisplay(this).vibrate(550);
				if (soundOptions[0])
					soundPlayer.play(4);
				break;
			default:
				break;
		}
	}

	/**
	 * One-time actions on leaving a phase.
	 */
	private void exitSubState()
	{
		switch (subState)
		{
			case DIALOG_MESSAGE:
				canAttack = false;
				if (getSprite(cursorSpriteIndex) != null)
					getSprite(cursorSpriteIndex).setVisible(true);
				clearMessage();
				break;
			case TURN_START:
			case MP_START:
				getSprite(cursorSpriteIndex).setVisible(true);
				getSprite(cursorSpriteIndex).setFrame(0);
				break;
			case UNIT_MOVING:
			case MP_UNIT_MOVING:
				canAttack = false;
				getSprite(cursorSpriteIndex).setVisible(true);
				fastForward = false;
				break;
			case ENEMY_TURN:
				// Puts back the player's cursor, saved on entering the enemy turn.
				cursorX = savedX;
				cursorY = savedY;
				selectedUnit = null;
				centerView(cursorX, cursorY);
				if (getSprite(cursorSpriteIndex) != null)
					getSprite(cursorSpriteIndex).setVisible(true);
				updateHover(false);
				canAttack = false;
				fastForward = false;
				break;
			case LEVEL_END:
				// Leaving the level end releases the level, its sprites, effects and path arrays.
				finalLevel = false;
				unloadLevel();
				resetLevelState();
				break;
			default:
				break;
		}
	}

	private void updateSubState()
	{
		switch (subState)
		{
			case LEVEL_LOAD:
				inTransition = true;
				// Continuing first reads the level index from slot 1. Starting anew loads that
				// level fresh, reads the unlock mark and writes a full save at once, so Continue
				// later restarts this level.
				if (menuAction == 1)
				{
					loadSaveIndex(1);
				}
				if (menuAction == 2)
				{
					loadCampaignLevel(levelIndex);
					byte[] db = readSave(1, true);
					if (db.length >= 2)
						maxLevel = db[2];
					if (maxLevel < levelIndex && levelIndex < levelCount)
						maxLevel = levelIndex;
					saveResult = saveGame(1, false);
				}
				else
					loadGame(1);
				// The cursor sprite is allocated after the level's unit sprites, so it takes a
				// later slot and is drawn over them.
				cursorSpriteIndex = allocSpriteType(0);
				getSprite(cursorSpriteIndex).setVisible(false);
				setSubState(LEVEL_START);
				inTransition = false;
				break;
			case DIALOG_MESSAGE:
				if (soundOptions[1] && !soundPlayer.backgroundStarted)
				{
					soundPlayer.backgroundStarted = true;
					soundPlayer.play(soundPlayer.backgroundSound);
				}
				// Scrolling redraws the whole window; otherwise the next character is typed.
				if (messageImage != null)
				{
					if (redraw)
						scrollMessage();
					else
						typeMessageChar();
				}
				break;
			case TURN_END:
				// Waits until no transition is running, then starts the next turn.
				if (!inTransition)
					setSubState(TURN_START);
				break;
			case LEVEL_START:
				// Sets up the level and the view once, then shows the turn banner.
				inTransition = true;
				prepareLevel();
				updateHover(true);
				updateUnits();
				updateViewport();
				setSubState(TURN_START);
				inTransition = false;
				break;
			case TURN_START:
				if (soundOptions[1] && !soundPlayer.backgroundStarted)
				{
					soundPlayer.backgroundStarted = true;
					soundPlayer.play(soundPlayer.backgroundSound);
				}
				break;
			case UNIT_SELECTING:
				if (soundOptions[1] && !soundPlayer.backgroundStarted)
				{
					soundPlayer.backgroundStarted = true;
					soundPlayer.play(soundPlayer.backgroundSound);
				}
				updateHover(false);
				updateUnits();
				updateEffects();
				break;
			case UNIT_MOVING:
				if (soundOptions[1] && !soundPlayer.backgroundStarted)
				{
					soundPlayer.backgroundStarted = true;
					soundPlayer.play(soundPlayer.backgroundSound);
				}
				updateUnits();
				updateEffects();
				// Without a selected unit, the move counts as ended only when the player has no
				// units left; removeUnit also sets turnEnded when it removes the moving unit. With
				// one, the move ends when the unit's path is no longer active.
				if (selectedUnit == null)
				{
					if (unitCount - unitsLost == 0)
						turnEnded = true;
				}
				else if (!turnEnded)
				{
					if (!selectedUnit.pathActive)
						turnEnded = true;
					break;
				}
				// The result is checked and the rule dialog shown only once all effects are over;
				// DIALOG_MESSAGE falls through to UNIT_SELECTING when no rule fires.
				if (turnEnded && effectCount == 0)
				{
					computeWinState();
					if (winState == WIN_PLAYER_WON && levelIndex >= levelCount - 1)
						finalLevel = true;
					turnEnded = false;
					setSubState(DIALOG_MESSAGE);
				}
				break;
			case ENEMY_TURN:
				if (soundOptions[1] && !soundPlayer.backgroundStarted)
				{
					soundPlayer.backgroundStarted = true;
					soundPlayer.play(soundPlayer.backgroundSound);
				}
				// Enemies act one at a time in list order. The next one starts when the current
				// one is dead, or idle with no path, scan or effects, and pauseTimer has run out.
				// After the last one, the result decides between TURN_END and the rule dialog.
				if (enemyCount > 0)
				{
					activeEnemy = null;
					// Select enemy unit
					if (activeEnemyIndex == -1)
					{
						activeEnemyIndex++;
						activeEnemy = (Unit) enemies.elementAt(activeEnemyIndex);
						if (activeEnemy.alive)
						{
							activeEnemy.useActions();
							// With pauseTimer at 2, an enemy that has finished keeps control for
							// two more idle frames before the next one starts.
							pauseTimer = 2;
						}
					}
					else
					{
						activeEnemy = (Unit) enemies.elementAt(activeEnemyIndex);
						if ((effectCount == 0 && !activeEnemy.pathActive && !activeEnemy.scanning) || !activeEnemy.alive)
						{
							if (pauseTimer <= 0)
							{
								if (activeEnemyIndex < enemyCount - 1)
								{
									activeEnemyIndex++;
									activeEnemy = (Unit) enemies.elementAt(activeEnemyIndex);
									if (activeEnemy != null && activeEnemy.alive)
									{
										fastForward = false;
										activeEnemy.useActions();
										pauseTimer = 2;
									}
								}
								else if (effectCount == 0)
								{
									computeWinState();
									if (winState == WIN_NONE)
										setSubState(TURN_END);
									else
									{
										if (winState == WIN_PLAYER_WON && levelIndex >= levelCount - 1)
											finalLevel = true;
										setSubState(DIALOG_MESSAGE);
										// The dialog may already have ended the level and unloaded it.
										break;
									}
								}
							}
							pauseTimer--;
						}
					}
					updateHover(false);
					updateUnits();
					updateEffects();
				}
				else
				{
					// With no enemy to move, the enemy turn ends at once.
					computeWinState();
					if (winState == WIN_PLAYER_WON && levelIndex >= levelCount - 1)
						finalLevel = true;
					setSubState(winState == WIN_NONE ? TURN_END : DIALOG_MESSAGE);
				}
				break;
			case MP_LEVEL_LOADING:
				inTransition = true;
				// A new two-player game loads the chosen level; continuing reloads slot 2.
				if (menuAction == 2)
					loadMpLevel(levelIndex);
				else
					loadGame(2);
				cursorSpriteIndex = allocSpriteType(0);
				prepareLevel();
				updateHover(true);
				updateUnits();
				updateViewport();
				setSubState(MP_START);
				inTransition = false;
				break;
			case MP_START:
				if (soundOptions[1] && !soundPlayer.backgroundStarted)
				{
					soundPlayer.backgroundStarted = true;
					soundPlayer.play(soundPlayer.backgroundSound);
				}
				updateUnits();
				updateViewport();
				updateEffects();
				break;
			case MP_UNIT_SELECTING:
				if (soundOptions[1] && !soundPlayer.backgroundStarted)
				{
					soundPlayer.backgroundStarted = true;
					soundPlayer.play(soundPlayer.backgroundSound);
				}
				updateHover(false);
				updateUnits();
				updateEffects();
				break;
			case MP_UNIT_MOVING:
			{
				if (soundOptions[1] && !soundPlayer.backgroundStarted)
				{
					soundPlayer.backgroundStarted = true;
					soundPlayer.play(soundPlayer.backgroundSound);
				}
				updateUnits();
				updateEffects();
				boolean endMove;
				if (selectedUnit == null)
					endMove = true;
				else
					endMove = !selectedUnit.pathActive;
				// The result is checked once the move and its effects are over and pauseTimer, set
				// to 2 on entry, has run out.
				if (endMove)
				{
					if (effectCount == 0 && pauseTimer <= 0)
					{
						computeWinState();
						if (winState == WIN_NONE)
							setSubState(MP_UNIT_SELECTING);
						else
							setSubState(MP_LEVEL_END);
					}
					pauseTimer--;
				}
				break;
			}
			case MP_TURN_STARTING:
				updateHover(false);
				updateUnits();
				updateViewport();
				// Waits for the transition to end before showing the next player's banner.
				if (!inTransition)
					setSubState(MP_START);
				break;
			case LEVEL_RESTART:
				setSubState(LEVEL_LOAD);
				break;
			default:
				break;
		}
	}

	/**
	 * Needs a loaded level: the path arrays are sized from the map, and the cursor starts on the
	 * first player unit.
	 */
	private void prepareLevel()
	{
		if (getSprite(cursorSpriteIndex) == null)
			cursorSpriteIndex = allocSpriteType(0);
		initEffects();
		allocPathArrays();
		// Set initial cursor position to first unit's position
		Unit unit = (Unit) units.firstElement();
		if (unit != null)
		{
			cursorX = unit.tileX;
			cursorY = unit.tileY;
		}
		winState = WIN_NONE;
	}

	/**
	 * Releases what prepareLevel and the level allocated; freeAllSprites also frees the cursor and
	 * effect slots.
	 */
	private void resetLevelState()
	{
		borderSprite = null;
		clearEffects();
		freeAllSprites();
		onLevelStart();
		freePathArrays();
	}

	/**
	 * setSubState(-1) runs the current phase's exit actions; the unload after it does nothing when
	 * that exit has already released the level.
	 */
	private void returnToMenu()
	{
		inTransition = false;
		paused = false;
		setSubState(-1);
		unloadLevel();
		resetLevelState();
		if (gameScreen != null)
		{
			gameScreen.updating = false;
			gameScreen.running = false;
			gameScreen = null;
		}
		setScreen(MAIN_MENU);
	}

	/**
	 * Called by findPath while targetX/targetY are set. An occupied cell can be entered only when
	 * it holds the other side at the search target, or by a moveType 0 unit on any cell except the
	 * target. A free cell needs bit 0x80 clear in the unit's terrain row.
	 */
	boolean canEnter(Unit movingUnit, int x, int y)
	{
		Unit blockingUnit = unitAt(x, y);
		if (blockingUnit != null)
		{
			if (blockingUnit.side != side && x == targetX && y == targetY
					|| movingUnit.moveType == 0 && (x != targetX || y != targetY))
				return true;
			return false;
		}
		return (moveCostTable[movingUnit.terrainMap][tileMap[y][x]] & 0x80) == 0;
	}

	/**
	 * Low seven bits of the terrain entry, 0 to 127.
	 */
	public int getMoveCost(Unit unit, int x, int y)
	{
		return moveCostTable[unit.terrainMap][tileMap[y][x]] & 0x7F;
	}

	/**
	 * Places the cursor sprite on the cursor tile's pixel position, shifted 24 pixels right.
	 */
	public void moveCursorSprite()
	{
		cursorPos[0] = cursorX;
		cursorPos[1] = cursorY;
		toScreenCoords(cursorPos);
		getSprite(cursorSpriteIndex).setPosition(cursorPos[0] + 24, cursorPos[1]);
	}

	/**
	 * Scrolls one tile when the cursor reaches the outer row or column of the view, clamps the
	 * view to the map, then sets the pixel offsets against the 128 by 160 screen.
	 */
	public void updateViewport()
	{
		// Move view if cursor is near viewport border
		if (cursorX < viewX + 1)
			viewX--;
		else if (cursorX >= viewX + viewCols - 1)
			viewX++;
		if (cursorY < viewY + 1)
			viewY--;
		else if (cursorY >= viewY + viewRows - 1)
			viewY++;
		// Keep top left corner of viewport on map
		if (viewX < 0)
			viewX = 0;
		else if (viewX > mapWidth - viewCols)
			viewX = mapWidth - viewCols;
		if (viewY < 0)
			viewY = 0;
		else if (viewY > mapHeight - viewRows)
			viewY = mapHeight - viewRows;
		// Align the map tiles to the cursor at the map borders
		if (cursorX == 0)
		{
			// At the left edge the map is not shifted. At the right edge the last column is
			// aligned to the screen's right side: with 9 columns, stepX 16 and spriteWidth 24,
			// offsetX = 128 - (144 + 6) = -22.
			offsetX = 0;
		}
		else if (cursorX == mapWidth - 1)
			offsetX = 128 - (viewCols * stepX + (spriteWidth / 4));
		else
			offsetX = -(spriteWidth / 4);
		if (cursorY == 0)
			offsetY = stepY;
		else if (cursorY == mapHeight - 1)
			offsetY = 160 - (viewRows * spriteHeight + 3);
		else
		{
			// Inside the map the rows start 3 pixels up, and further up when they overhang the
			// screen by more than one tile: 8 rows of 24 pixels overhang by 32, so offsetY = -3 -
			// 8 = -11.
			offsetY = -3;
			int excess = viewRows * spriteHeight - 160;
			if (excess > spriteHeight)
				offsetY -= excess - spriteHeight;
		}
	}

	/**
	 * Returns early when the cursor has not moved, unless update forces a recompute. Otherwise it
	 * scrolls, places the cursor sprite, finds the unit under the cursor and, if a unit is
	 * selected, searches a path to the cursor.
	 */
	private void updateHover(boolean update)
	{
		// Don't recalculate known hover unit
		if (cursorX == lastCursorX && cursorY == lastCursorY && !update)
			return;
		lastCursorX = cursorX;
		lastCursorY = cursorY;

		updateViewport();

		moveCursorSprite();

		// Determine who's in the cursor position
		hoverUnit = unitAt(cursorX, cursorY);
		if (selectedUnit != null)
		{
			canAttack = false;

			if (selectedUnit.actionPoints > 0)
			{
				int rect[] = new int[2];
				int secondRect[] = new int[2];
				selectedUnit.computeBounds(rect, secondRect, selectedUnit.actionPoints);

				// Only tiles inside the reach bounds that the unit computes from its action points
				// are searched, so most cursor moves need no path search.
				if (inRect(cursorX, cursorY, rect[0], rect[1], secondRect[0], secondRect[1]))
				{
					findPath(selectedUnit, cursorX, cursorY);
					if (pathStatus == PATH_SOLVED && pathLength > 0 && selectedUnit.actionPoints >= pathCost
							&& selectedUnit.actionPoints > 0)
						canAttack = true;
				}
			}
		}
	}

	/**
	 * Centres the view on a tile, clamped to the map, and moves the cursor there: with 9 columns,
	 * x = 2 gives viewX 0.
	 */
	public void centerView(int x, int y)
	{
		viewX = x - viewCols / 2;
		if (viewX < 0)
			viewX = 0;
		else if (viewX + viewCols >= mapWidth)
			viewX = mapWidth - viewCols;
		viewY = y - viewRows / 2;
		if (viewY < 0)
			viewY = 0;
		else if (viewY + viewRows >= mapHeight)
			viewY = mapHeight - viewRows;
		cursorX = x;
		cursorY = y;
	}

	/**
	 * Starts from the selected or hovered unit and steps forward through the side's list, wrapping
	 * round and skipping dead units and units without action points. After one full round without
	 * a match the cursor stays where it is.
	 */
	private void selectNextUnit()
	{
		if (side == 0)
		{
			if (unitCount > 0)
			{
				if (selectedUnit != null)
					unitCycleIndex = units.indexOf(selectedUnit);
				else if (hoverUnit != null && hoverUnit.side == 0)
					unitCycleIndex = units.indexOf(hoverUnit);
				int walker = unitCount;
				Unit unit;
				do
				{
					if (--walker < 0)
						return;
					unitCycleIndex++;
					if (unitCycleIndex >= unitCount)
						unitCycleIndex = 0;
					unit = (Unit) units.elementAt(unitCycleIndex);
				}
				while (!unit.alive || unit.actionPoints == 0);
				selectedUnit = null;
				canAttack = false;
				centerView(unit.tileX, unit.tileY);
			}
		}
		else if (enemyCount > 0)
		{
			if (selectedUnit != null)
				enemyCycleIndex = enemies.indexOf(selectedUnit);
			else if (hoverUnit != null && hoverUnit.side == 1)
				enemyCycleIndex = enemies.indexOf(hoverUnit);
			int walker = enemyCount;
			Unit unit;
			do
			{
				if (--walker < 0)
					return;
				enemyCycleIndex++;
				if (enemyCycleIndex >= enemyCount)
					enemyCycleIndex = 0;
				unit = (Unit) enemies.elementAt(enemyCycleIndex);
			}
			while (!unit.alive || unit.actionPoints == 0);
			selectedUnit = null;
			canAttack = false;
			centerView(unit.tileX, unit.tileY);
		}
	}

	/**
	 * Tallies each unit's two per-turn flags before reset clears them, adds the ready tally to
	 * doneUnits or doneEnemies capped at the side's count, and counts the turn.
	 */
	private void advanceTurn()
	{
		readyUnits = 0;
		finishedUnits = 0;
		readyEnemies = 0;
		finishedEnemies = 0;
		for (int walker = unitCount; --walker >= 0;)
		{
			Unit unit = (Unit) units.elementAt(walker);
			if (unit.wasHit)
				readyUnits++;
			if (unit.wasKilled)
				finishedUnits++;
			unit.reset();
		}
		doneUnits += readyUnits;
		if (doneUnits > unitCount)
			doneUnits = unitCount;
		for (int walker = enemyCount; --walker >= 0;)
		{
			Unit unit = (Unit) enemies.elementAt(walker);
			if (unit.wasHit)
				readyEnemies++;
			if (unit.wasKilled)
				finishedEnemies++;
			unit.reset();
		}
		doneEnemies += readyEnemies;
		if (doneEnemies > enemyCount)
			doneEnemies = enemyCount;
		turnCount++;
	}

	/**
	 * Two-player levels are won by wiping out the other side. Campaign levels use the objective
	 * type; the check on the first unit of rotation 0 can then turn any result into a loss, and
	 * losing every unit is a loss when nothing else was decided.
	 */
	private void computeWinState()
	{
		winState = WIN_NONE;
		int unitsLeft = this.unitCount - unitsLost;
		int enemiesLeft = this.enemyCount - enemiesLost;
		if (levelMode != 1)
		{
			objective: switch (objectiveType)
			{
				case 0: // defeat all enemies
					if (enemiesLeft == 0)
						winState = WIN_PLAYER_WON;
					break;
				case 1: // defeat a number of enemies
					if (enemiesLost >= objectiveValue)
						winState = WIN_PLAYER_WON;
					break;
				// Starts as a win and keeps it only if the backward scan runs out without finding
				// a living marked enemy; the labelled break leaves the switch with the win in
				// place.
				case 2: // defeat the marked enemies
				{
					winState = WIN_PLAYER_WON;
					int walker = activeEnemies.size();
					do
					{
						if (--walker < 0)
							break objective;
					}
					while (!((Unit) activeEnemies.elementAt(walker)).alive);
					winState = WIN_NONE;
					break;
				}
				case 3: // bring all units into the zone without losses
				{
					if (unitsLost > 0)
					{
						winState = WIN_ENEMY_WON;
						break;
					}
					winState = WIN_PLAYER_WON;
					int walker = this.unitCount;
					Unit unit;
					do
					{
						if (--walker < 0)
							break objective;
						unit = (Unit) units.elementAt(walker);
					}
					while (inRect(unit.tileX, unit.tileY, zoneX1, zoneY1, zoneX2, zoneY2));
					winState = WIN_NONE;
					break;
				}
				case 4: // bring a number of units into the zone
				{
					// Fewer survivors than required is a loss; otherwise the units in the zone are
					// counted, so with 3 required and 2 inside the level goes on.
					if (unitsLeft < requiredCount)
					{
						winState = WIN_ENEMY_WON;
						break;
					}
					int inGoal = 0;
					for (int walker = this.unitCount; --walker >= 0;)
					{
						Unit unit = (Unit) units.elementAt(walker);
						if (inRect(unit.tileX, unit.tileY, zoneX1, zoneY1, zoneX2, zoneY2))
							inGoal++;
					}
					if (inGoal >= requiredCount)
						winState = WIN_PLAYER_WON;
					break;
				}
				case 5: // bring the marked units into the zone
				{
					int walker = activeUnits.size();
					int inGoal = 0;
					while (--walker >= 0)
					{
						Unit unit = (Unit) activeUnits.elementAt(walker);
						// A dead marked unit means a loss; all marked units inside the zone mean a
						// win.
						if (!unit.alive)
						{
							winState = WIN_ENEMY_WON;
							break;
						}
						if (inRect(unit.tileX, unit.tileY, zoneX1, zoneY1, zoneX2, zoneY2))
							inGoal++;
					}
					if (inGoal == activeUnits.size())
						winState = WIN_PLAYER_WON;
					break;
				}
				case 6: // survive a number of turns without losses
					if (unitsLost > 0)
					{
						winState = WIN_ENEMY_WON;
						break;
					}
					// The turn condition counts only on side 1's turn, that is once the player's
					// turn has ended.
					if (turnCount >= requiredTurns && side == 1)
						winState = WIN_PLAYER_WON;
					break;
				case 7: // survive a number of turns keeping enough units
					if (this.unitCount - unitsLost < requiredSurvivors)
					{
						winState = WIN_ENEMY_WON;
						break;
					}
					if (turnCount >= requiredTurns && side == 1)
						winState = WIN_PLAYER_WON;
					break;
				case 8: // survive a number of turns keeping the marked units
				{
					int walker = activeUnits.size();
					while (--walker >= 0)
					{
						if (!((Unit) activeUnits.elementAt(walker)).alive)
						{
							winState = WIN_ENEMY_WON;
							break;
						}
					}
					if (winState == WIN_NONE && turnCount >= requiredTurns && side == 1)
						winState = WIN_PLAYER_WON;
					break;
				}
				default:
					break;
			}
			// Losing the first unit of rotation 0 loses the level
			for (int walker = -1; ++walker < this.unitCount;)
			{
				Unit unit = (Unit) units.elementAt(walker);
				if (unit.rotation != 0)
					continue;
				if (!unit.alive)
					winState = WIN_ENEMY_WON;
				break;
			}
			if (winState == WIN_NONE && unitsLeft == 0)
				winState = WIN_ENEMY_WON;
			return;
		}
		if (unitsLeft == 0 && enemiesLeft == 0)
			winState = WIN_TIE;
		else if (unitsLeft == 0)
			winState = WIN_ENEMY_WON;
		else if (enemiesLeft == 0)
			winState = WIN_PLAYER_WON;
	}

	// Rendering
	public void paint(Graphics g)
	{
		// Screens are drawn for a fixed 128 by 160 area.
		switch (state)
		{
			case GAME_TITLE:
				if (images[27] != null)
					g.drawImage(images[27], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case GAME_LOGO:
				g.setColor(0);
				g.fillRect(0, 0, 128, 160);
				if (images[28] != null)
					g.drawImage(images[28], 64, 80, Graphics.HCENTER | Graphics.VCENTER);
				break;
			case GAME_LEVEL:
				paintGame(g);
				break;
			case LEVEL_LOADING:
			case GAME_LOADING:
				paintTitle(g, 11075328, 468480);
				break;
			default:
				break;
		}
	}

	public void paintGame(Graphics g)
	{
		// While paused, only the pause text is drawn.
		if (paused)
		{
			g.setColor(0);
			g.fillRect(0, 0, 128, 160);
			g.setColor(11075328);
			g.drawString(getString(103), 64, (160 - g.getFont().getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
			g.drawString(getString(108), 64, (160 - g.getFont().getHeight()) / 2 + g.getFont().getHeight() + 3,
					Graphics.HCENTER | Graphics.TOP);
			return;
		}
		switch (state)
		{
			case GAME_LEVEL:
				switch (subState)
				{
					case LEVEL_LOAD:
					case LEVEL_START:
					case MP_LEVEL_LOADING:
					case LEVEL_RESTART:
						paintTitle(g, 11075328, 468480);
						break;
					case DIALOG_MESSAGE:
						paintMap(g);
						paintSprites(g);
						paintMessageFrame(g);
						if (messageImage != null)
							g.drawImage(messageImage, 6, 65, Graphics.TOP | Graphics.LEFT);
						// Scroll track beside the message; the marker on it is drawn only when
						// there are more than three lines.
						g.setColor(4216884);
						g.fillRect(118, 65, 3, 85);

						if (messageLines.length > 3)
						{
							g.setColor(11075328);
							int barPosition;
							if (scrollLine >= messageLines.length - 3 - 1)
								barPosition = 148;
							else
								barPosition = 65 + (5570560 / (messageLines.length - 3) * scrollLine >> 16);
							g.fillRect(118, barPosition, 3, 2);
						}
						if (images[iconIndex] != null)
							g.drawImage(images[iconIndex], 120, 61, Graphics.BOTTOM | Graphics.RIGHT);
						break;
					case TURN_START:
						paintMap(g);
						paintSprites(g);
						paintMiniMap(g);
						paintDialog(g, largeFont, getString(side == 0 ? 104 : 92), 64,
								(160 - largeFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP, 2, 2676992, 0,
								468480);
						break;
					case UNIT_SELECTING:
					case MP_UNIT_SELECTING:
						paintPlayfield(g);
						break;
					case UNIT_MOVING:
					case MP_UNIT_MOVING:
						paintMap(g);
						paintSprites(g);
						if (selectedUnit != null && cursorPos[1] < 160 - 2 * spriteHeight)
							paintSelectedUnit(g, selectedUnit);
						if (hoverUnit != null && hoverUnit != selectedUnit && effectCount == 0)
							paintUnit(g, hoverUnit);
						paintMiniMap(g);
						break;
					case TURN_MENU:
					case MP_MENU:
					{
						// Row height rounded up to a multiple of five, used to place the three
						// turn menu boxes.
						int step = ((largeFont.getHeight() + 4) / 5 + 1) * 5;
						paintMap(g);
						paintSprites(g);
						paintDialog(g, largeFont, getString(95), 64, (160 - step) / 2,
								Graphics.HCENTER | Graphics.TOP, 1, (side == 0) ? 2676992 : 16596226, 0, 468480);
						paintDialog(g, largeFont, getString(96), 0, 160 - step, Graphics.TOP | Graphics.LEFT, 2,
								(side == 0) ? 2676992 : 16596226, 0, 468480);
						paintDialog(g, largeFont, getString(94), 133, 160 - step, Graphics.TOP | Graphics.RIGHT, 2,
								(side == 0) ? 2676992 : 16596226, 0, 468480);
						break;
					}
					case ENEMY_TURN:
						paintMap(g);
						// During an enemy move, image 2 is drawn at the cursor position and image
						// 3 at the top right.
						if (images[2] != null && activeEnemy != null && (activeEnemy.pathActive || effectCount > 0))
							g.drawImage(images[2], cursorPos[0], cursorPos[1], Graphics.TOP | Graphics.LEFT);
						paintSprites(g);
						if (activeEnemy != null && activeEnemy.alive && (activeEnemy.pathActive || effectCount > 0)
								&& activeEnemy.target != null && activeEnemy.target.alive && effectCount == 0)
							paintUnit(g, activeEnemy.target);
						if (images[3] != null)
							g.drawImage(images[3], 112, 0, Graphics.TOP | Graphics.LEFT);
						paintMiniMap(g);
						break;
					case MP_START:
						paintMap(g);
						paintSprites(g);
						paintDialog(g, largeFont, getString(side == 0 ? 105 : 106), 64,
								(160 - largeFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP, 2,
								side == 0 ? 2676992 : 16596226, 0, 468480);
						paintMiniMap(g);
						break;
					case MP_LEVEL_END:
						paintMap(g);
						g.setFont(largeFont);
						paintResultMenu(g);
						break;
					default:
						break;
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Fills the screen and centres one line of text; in a level the string differs from the one on
	 * other screens.
	 */
	private void paintTitle(Graphics g, int color, int bgColor)
	{
		g.setColor(bgColor);
		g.fillRect(0, 0, 128, 160);
		g.setFont(largeFont);

		String txt;

		if (state != GAME_LEVEL)
		{
			txt = getString(69);
		}
		else
		{
			txt = getString(107);
		}

		g.setColor(color);
		if (txt != null)
			g.drawString(txt, 64, (160 - largeFont.getHeight()) / 2, Graphics.HCENTER | Graphics.TOP);
	}

	/**
	 * Draws the visible tiles row by row. Odd columns are raised by stepY to form the staggered
	 * grid, themed tiles use their animated sheets, and tiles just beyond the map edges are filled
	 * with frame 0. The animation frames advance once per call.
	 */
	private void paintMap(Graphics g)
	{
		if (tileSprite == null)
			return;
		switch (theme)
		{
			case 9:
				g.setColor(0);
				break;
			case THEME_SAND:
				g.setColor(13745769);
				break;
			case THEME_SNOW:
				g.setColor(16514815);
				break;
			default:
				g.setColor(0);
				break;
		}
		g.fillRect(0, 0, 128, 160);
		// Math.min keeps both loops on the map when the view is larger than it.
		for (int tileY = viewY, spriteY = offsetY, rowCount = Math.min(viewRows, mapHeight - viewY); rowCount > 0; spriteY += spriteHeight, tileY++, rowCount--)
		{
			for (int tileX = viewX, spriteX = offsetX, colCount = Math.min(viewCols, mapWidth - viewX); colCount > 0; spriteX += stepX, tileX++, colCount--)
			{
				int tileId = tileMap[tileY][tileX];
				// Add offset for staggered sprites
				int offset = 0;
				if ((tileX & 1) > 0)
					offset = stepY;
				if (theme == THEME_SAND && tileId == 6)
				{
					waterSprite.setFrame(waterFrame);
					waterSprite.setPosition(spriteX, spriteY - offset);
					waterSprite.draw(g);
				}
				else if (theme == THEME_SNOW && tileId == 3)
				{
					forestSprite.setFrame(forestFrame);
					forestSprite.setPosition(spriteX, spriteY - offset);
					forestSprite.draw(g);
				}
				else if (theme == THEME_SNOW && tileId == 7)
				{
					mountainSprite.setFrame(mountainFrame);
					mountainSprite.setPosition(spriteX, spriteY - offset);
					mountainSprite.draw(g);
				}
				else
				{
					tileSprite.setFrame(tileId);
					tileSprite.setPosition(spriteX, spriteY - offset);
					tileSprite.draw(g);
				}
				// Fill the area beyond the map borders with tile 0
				if (tileX == 0)
				{
					tileSprite.setFrame(0);
					tileSprite.setPosition(spriteX - stepX, spriteY - offset - stepY);
					tileSprite.draw(g);
				}
				if (tileX == mapWidth - 1)
				{
					tileSprite.setFrame(0);
					tileSprite.setPosition(spriteX + stepX, spriteY - offset + stepY);
					tileSprite.draw(g);
				}
				if (tileY == 0)
				{
					tileSprite.setFrame(0);
					tileSprite.setPosition(spriteX, spriteY - offset - spriteHeight);
					tileSprite.draw(g);
				}
				if (tileY == mapHeight - 1)
				{
					tileSprite.setFrame(0);
					tileSprite.setPosition(spriteX, spriteY - offset + spriteHeight);
					tileSprite.draw(g);
				}

				if (tileX == 0 && tileY == mapHeight - 1)
				{
					tileSprite.setFrame(0);
					tileSprite.setPosition(spriteX - stepX, spriteY - offset + stepY);
					tileSprite.draw(g);
				}
				if (tileX == mapWidth - 1 && tileY == 0)
				{
					tileSprite.setFrame(0);
					tileSprite.setPosition(spriteX + stepX, spriteY - offset - stepY);
					tileSprite.draw(g);
				}
			}
		}
		// Advance tile animation frames
		if (theme == THEME_SNOW)
		{
			mountainFrame++;
			mountainFrame %= 4;
			forestFrame++;
			forestFrame %= 4;
		}
		else if (theme == THEME_SAND)
		{
			waterFrame++;
			waterFrame %= 4;
		}
	}

	/**
	 * Draws a mini map in the top-left corner at two pixels per tile, with player units, enemies
	 * and the cursor each in their own colour.
	 */
	private void paintMiniMap(Graphics g)
	{
		if (!showMiniMap)
			return;
		g.setColor(0);
		g.fillRect(1, 1, mapWidth * 2 + 1 + 1, mapHeight * 2 + 1 + 1);
		g.setColor(2676992);
		for (int walker = unitCount; --walker >= 0;)
		{
			Unit unit = (Unit) units.elementAt(walker);
			if (unit.alive && unit != null)
				g.fillRect(1 + unit.tileX * 2, 1 + unit.tileY * 2, 2, 2);
		}
		g.setColor(16596226);
		for (int walker = enemyCount; --walker >= 0;)
		{
			Unit unit = (Unit) enemies.elementAt(walker);
			if (unit.alive && unit != null)
				g.fillRect(1 + unit.tileX * 2, 1 + unit.tileY * 2, 2, 2);
		}
		g.setColor(16776960);
		g.fillRect(1 + cursorX * 2, 1 + cursorY * 2, 2, 2);
		g.setColor(16777215);
		g.drawRect(0, 0, mapWidth * 2 + 1 + 1, mapHeight * 2 + 1 + 1);
	}

	/**
	 * Places the info box on the side away from the screen edge the cursor is near, then draws the
	 * health bar, movement dots and portrait, plus the action points for the side to move.
	 */
	private void paintUnit(Graphics g, Unit unit)
	{
		int spriteX, spriteY;
		if ((cursorX - viewX) - viewCols + 3 > 0)
			spriteX = unit.pixelX - spriteWidth / 2;
		else
			spriteX = unit.pixelX + spriteWidth / 2;
		if (cursorY - viewY < 2)
			spriteY = unit.pixelY + spriteHeight + spriteHeight / 2;
		else
			spriteY = unit.pixelY;
		spriteX += 12;
		spriteY -= 15;
		// Info box and health bar
		g.setColor(18194);
		g.drawRect(spriteX - 1, spriteY - 26 - 1, 33, 36);
		g.setColor(6007153);
		g.fillRect(spriteX, spriteY - 26, 32, 35);
		int barWidth = 0;
		// Health bar in 16.16 fixed point over 29 pixels: health 5 of 8 gives (5 << 16) / 8 * 29
		// >> 16 = 18.
		if (unit.maxHealth > 0)
			barWidth = ((unit.health << 16) / unit.maxHealth * 29) >> 16;
		g.setColor(16776960);
		g.fillRect(spriteX + 1, spriteY - 1, barWidth, 3);

		// Movement score
		for (int walker = 0; walker < unit.moveDistance; walker++)
			g.drawImage(images[7], spriteX + 6 * walker, spriteY + 4, Graphics.TOP | Graphics.LEFT);

		g.drawImage(images[8], spriteX, spriteY - 2, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[21 + unit.rotation], spriteX + 7, spriteY - 26, Graphics.TOP | Graphics.LEFT);
		// In the campaign the computer's action points are never shown.
		if (unit.side == side && !(levelMode == 0 && side == 1))
		{
			String actionPointText = String.valueOf(unit.actionPoints);
			g.setFont(smallFont);
			g.setColor(shadowColor);
			g.drawString(actionPointText, spriteX + 8, spriteY - 25, Graphics.TOP | Graphics.RIGHT);
			g.setColor(16753152);
			g.drawString(actionPointText, spriteX + 1 + 8, spriteY - 1 - 25, Graphics.TOP | Graphics.RIGHT);
		}
	}

	/**
	 * Draws the bottom bar for the selected unit: health bar, movement dots, portrait, and the
	 * unit's mode name, which scrolls when it does not fit.
	 */
	private void paintSelectedUnit(Graphics g, Unit unit)
	{
		paintBottomBar(g);
		int barWidth = 0;
		if (unit.maxHealth > 0)
			barWidth = ((unit.health << 16) / unit.maxHealth * 29) >> 16;
		g.setColor(16776960);

		g.fillRect(11, 150, barWidth, 3);

		for (int i = 0; i < unit.moveDistance; i++)
			g.drawImage(images[7], 43 + (6 * i), 150, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[8], 10, 149, Graphics.TOP | Graphics.LEFT);
		g.drawImage(images[21 + unit.rotation], 10, 160 - hudHeight, Graphics.BOTTOM | Graphics.LEFT);

		g.setFont(smallFont);
		g.setColor(5701775);
		String modeString = getString(109 + unit.mode);
		// textScrollMax is the number of characters that fit in 47 pixels at the name's average
		// character width.
		if (modeString != null)
			textScrollMax = 47 / (smallFont.stringWidth(modeString) / modeString.length());
		// Scroll names that don't fit
		if (modeString.length() > textScrollMax)
		{
			if ((textScrollPos + textScrollLen) <= modeString.length())
			{
				g.drawChars(modeString.toCharArray(), textScrollPos, textScrollLen, 114, 159,
						Graphics.BOTTOM | Graphics.RIGHT);
				g.setColor(11026921);
				g.drawChars(modeString.toCharArray(), textScrollPos, textScrollLen, 115, 158,
						Graphics.BOTTOM | Graphics.RIGHT);
			}

			// Every 500 ms the window grows up to textScrollMax, then slides right, and starts
			// over once it passes the end. A 10-character name with room for 6 grows to 6
			// characters, slides until it starts at index 4, then begins again.
			if ((System.currentTimeMillis() - textScrollTime) > 500L)
			{
				if (textScrollLen >= textScrollMax)
					textScrollPos++;
				textScrollLen++;
				if (textScrollLen > textScrollMax)
					textScrollLen = textScrollMax;
				if (textScrollPos > modeString.length() - textScrollMax)
				{
					textScrollLen = 1;
					textScrollPos = 0;
				}

				textScrollTime = System.currentTimeMillis();
			}
		}
		else
		{
			g.drawString(modeString, 114, 159, Graphics.BOTTOM | Graphics.RIGHT);
			g.setColor(11026921);
			g.drawString(modeString, 115, 158, Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	/**
	 * Draws the marker image over a tile, but only when the tile is on screen.
	 */
	private void paintMarker(Graphics g, int posX, int posY, int color)
	{
		int[] npos = { posX, posY };
		toScreenCoords(npos);
		int x = npos[0], y = npos[1];
		if (npos[0] < 128 && npos[1] < 160 && (npos[0] + spriteWidth) >= 0 && (npos[1] + spriteHeight) >= 0)
		{
			g.setColor(color);
			x += 13;
			y += 18;
			if (images[6] != null)
				g.drawImage(images[6], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Draws a framed text box. Sizes are rounded up to the next multiple of five for the
	 * five-pixel frame pieces, always adding a step, so a height of 20 or 21 becomes 25. x and y
	 * are first moved according to the anchor.
	 */
	private void paintDialog(Graphics g, Font font, String text, int x, int y, int anchor, int textOffset, int color,
		int shadowColor, int backgroundColor)
	{
		g.setFont(font);
		int height = font.getHeight() + 8;
		int width = font.stringWidth(text) + textOffset + 20;
		// Round sizes up to sprite borders
		final int sprSide = 5;
		int frameHeight = (height / sprSide + 1) * sprSide;
		int frameWidth = (width / sprSide + 1) * sprSide;
		// Alignment
		if ((anchor & Graphics.RIGHT) > 0)
			x -= width;
		else if ((anchor & Graphics.HCENTER) > 0)
			x -= width / 2;
		if ((anchor & Graphics.BOTTOM) > 0)
			y -= height - sprSide;
		else if ((anchor & Graphics.VCENTER) > 0)
			y -= height / 2;
		// Frame position within sprite canvas
		int frameX = x - sprSide, frameY = y - sprSide;
		g.setColor(backgroundColor);
		g.fillRect(x, y, frameWidth - sprSide, frameHeight);
		// Render frame
		if (borderSprite == null)
			borderSprite = new FrameSprite(images[1], sprSide, sprSide);
		int posX;
		// Frame pieces: 0 and 1 are the top corners, 4 the top edge, 3 and 2 the bottom corners, 5
		// the bottom edge, and 6 and 7 the sides.
		for (posX = frameX; posX <= frameX + frameWidth; posX += sprSide)
		{
			if (posX == frameX)
				borderSprite.setFrame(0);
			else if (posX == frameX + frameWidth)
				borderSprite.setFrame(1);
			else
				borderSprite.setFrame(4);
			borderSprite.setPosition(posX, frameY);
			borderSprite.draw(g);
			if (posX == frameX)
				borderSprite.setFrame(3);
			else if (posX == frameX + frameWidth)
				borderSprite.setFrame(2);
			else
				borderSprite.setFrame(5);
			borderSprite.setPosition(posX, frameY + frameHeight);
			borderSprite.draw(g);
		}
		// Render sides
		for (int posY = y; posY < y + frameHeight - sprSide; posY += sprSide)
		{
			borderSprite.setFrame(6);
			borderSprite.setPosition(frameX, posY);
			borderSprite.draw(g);
			borderSprite.setFrame(7);
			// posX has run one step past the right corner, so posX - sprSide is the right column.
			borderSprite.setPosition(posX - sprSide, posY);
			borderSprite.draw(g);
		}
		// Draw message
		g.setColor(shadowColor);
		g.drawString(text, x + 10, y + 4, Graphics.TOP | Graphics.LEFT);
		g.setColor(color);
		g.drawString(text, x + 1 + 10, y - 1 + 4, Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Layer order matters: map, then the selection square under the units, sprites, the bottom
	 * bar, the path cost or a target marker, the hovered unit's box, and the mini map on top.
	 */
	private void paintPlayfield(Graphics g)
	{
		paintMap(g);

		// Render selection square behind unit
		if (selectedUnit != null && effectCount == 0)
			g.drawImage(images[5], selectedUnit.pixelX + 10, selectedUnit.pixelY + 10, Graphics.TOP | Graphics.LEFT);

		paintSprites(g);

		if (selectedUnit != null && cursorPos[1] < 160 - 2 * spriteHeight)
			paintSelectedUnit(g, selectedUnit);
		if (canAttack)
		{
			g.setColor(0);
			g.setFont(smallFont);
			// Shows the path cost against the action points left, for example 3/5.
			String costText = pathCost + "/" + selectedUnit.actionPoints;

			g.setFont(largeFont);
			g.setColor(shadowColor);
			g.drawString(costText, cursorPos[0] + spriteWidth / 2 + 2 - 1, cursorPos[1]
					+ (spriteHeight - 1) / 2 + 1, Graphics.HCENTER | Graphics.TOP);
			g.setColor(textColor);
			g.drawString(costText, cursorPos[0] + spriteWidth / 2 + 2, cursorPos[1]
					+ (spriteHeight - 1) / 2, Graphics.HCENTER | Graphics.TOP);
		}
		else if (selectedUnit != null && selectedUnit != hoverUnit)
			paintMarker(g, cursorX, cursorY, 16723968);

		if (hoverUnit != null && hoverUnit != selectedUnit && effectCount == 0)
			paintUnit(g, hoverUnit);

		paintMiniMap(g);
	}

	/**
	 * Two boxes, a heading and the outcome, coloured by whether side 0 won.
	 */
	private void paintResultMenu(Graphics g)
	{
		int lineHeight = g.getFont().getHeight();
		g.setColor(0xFFFFFF);
		int y = (160 - lineHeight * 2) / 2;
		paintDialog(g, largeFont, getString(118), 64, y, Graphics.HCENTER | Graphics.TOP, 2,
				winState == WIN_PLAYER_WON ? 2676992 : 16596226, 0, 468480);
		int index = 93;
		if (winState == WIN_PLAYER_WON)
		{
			index = 105;
		}
		else if (winState == WIN_ENEMY_WON)
		{
			index = 106;
		}
		paintDialog(g, largeFont, getString(index), 64, y + lineHeight + largeFont.getHeight(), Graphics.HCENTER
				| Graphics.TOP, 2, winState == WIN_PLAYER_WON ? 2676992 : 16596226, 0, 468480);
	}

	/**
	 * Fixed frame around the message area; posX ends one step past the last top piece, which gives
	 * the position of the right side.
	 */
	public void paintMessageFrame(Graphics g)
	{
		g.setColor(468480);
		g.fillRect(6, 65, 115, 85);
		if (borderSprite == null)
			borderSprite = new FrameSprite(images[1], 5, 5);
		final int sprSide = 5;
		// Render frame
		int posX;
		for (posX = 1; posX < 125; posX += sprSide)
		{
			borderSprite.setPosition(1, 60);
			if (posX == 1)
				borderSprite.setFrame(0);
			else if (posX >= 120)
				borderSprite.setFrame(1);
			else
				borderSprite.setFrame(4);
			borderSprite.setPosition(posX, 60);
			borderSprite.draw(g);
			if (posX == 1)
				borderSprite.setFrame(3);
			else if (posX >= 120)
				borderSprite.setFrame(2);
			else
				borderSprite.setFrame(5);
			borderSprite.setPosition(posX, 150);
			borderSprite.draw(g);
		}
		// Render sides
		for (int posY = 65; posY < 150; posY += sprSide)
		{
			borderSprite.setFrame(6);
			borderSprite.setPosition(1, posY);
			borderSprite.draw(g);
			borderSprite.setFrame(7);
			borderSprite.setPosition(posX - sprSide, posY);
			borderSprite.draw(g);
		}
	}

	/**
	 * Uses the same frame pieces as paintDialog across the bottom bar, whose height comes from the
	 * small font.
	 */
	public void paintBottomBar(Graphics g)
	{
		g.setColor(0);
		g.fillRect(2, 160 - hudBlockHeight, 120, hudBlockHeight);
		if (borderSprite == null)
			borderSprite = new FrameSprite(images[1], 5, 5);
		final int sprSide = 5;
		// Render frame
		int posX;
		for (posX = 2; posX < 123; posX += sprSide)
		{
			borderSprite.setPosition(2, 160 - hudHeight);
			if (posX == 2)
				borderSprite.setFrame(0);
			else if (posX < 118)
				borderSprite.setFrame(4);
			else
				borderSprite.setFrame(1);
			borderSprite.setPosition(posX, 160 - hudHeight);
			borderSprite.draw(g);
		}
		// Render sides
		for (int posY = 160 - hudBlockHeight; posY <= 160; posY += sprSide)
		{
			borderSprite.setFrame(6);
			borderSprite.setPosition(2, posY);
			borderSprite.draw(g);
			borderSprite.setFrame(7);
			borderSprite.setPosition(posX - sprSide, posY);
			borderSprite.draw(g);
		}
	}

	// Sprites

	public void paintSprites(Graphics g)
	{
		// Slot order is drawing order, so sprites allocated later appear on top; the overlays
		// follow all sprites.
		for (int walker = 0; walker < 64; walker++)
		{
			if (sprites[walker] != null)
				sprites[walker].draw(g);
		}
		paintSpriteOverlays(g);
	}

	/**
	 * Marks every living unit with its side's overlay image at the unit's pixel position.
	 */
	public void paintSpriteOverlays(Graphics g)
	{
		// loop through all player units
		for (int walker = unitCount; --walker >= 0;)
		{
			Unit unit = (Unit) units.elementAt(walker);
			if (unit.alive && images[25] != null && unit != null)
				g.drawImage(images[25], unit.pixelX, unit.pixelY, Graphics.TOP | Graphics.LEFT);
		}
		// loop through all ai units
		for (int walker = enemyCount; --walker >= 0;)
		{
			Unit unit = (Unit) enemies.elementAt(walker);
			if (unit.alive && images[26] != null && unit != null)
				g.drawImage(images[26], unit.pixelX, unit.pixelY, Graphics.TOP | Graphics.LEFT);
		}
	}

	// Units

	private Unit readUnit(InputStream reader)
	{
		// Unit.load reads the unit's bytes from the level stream. The sprite comes from the mode's
		// sheet at modeImageBase + mode, with the mode's frame size from modeFrameSizes, and the
		// facing picks the frame.
		Unit unit = new Unit(this);
		unit.load(reader);
		// Allocate sprite, set correct frame and render map position
		unit.spriteId = allocSprite(modeImageBase + unit.mode, modeFrameSizes[unit.mode * 2], modeFrameSizes[unit.mode * 2 + 1]);
		getSprite(unit.spriteId).setFrame(unit.facing);
		unit.render();
		return unit;
	}

	/**
	 * Updates living units. Mode 7 units step a shared flag animation that wraps at 4 in the
	 * player loop and at 3 in the enemy loop.
	 */
	private void updateUnits()
	{
		for (int walker = unitCount; --walker >= 0;)
		{
			Unit unit = (Unit) units.elementAt(walker);
			if (unit.alive)
				unit.update();
			if (unit.mode == 7)
			{
				getSprite(unit.spriteId).setFrame(flagFrame);
				flagFrame++;
				if (flagFrame >= 4)
					flagFrame = 0;
			}
		}
		for (int walker = enemyCount; --walker >= 0;)
		{
			Unit unit = (Unit) enemies.elementAt(walker);
			if (unit.alive)
				unit.update();
			if (unit.mode == 7)
			{
				getSprite(unit.spriteId).setFrame(flagFrame);
				flagFrame++;
				if (flagFrame >= 3)
					flagFrame = 0;
			}
		}
	}

	/**
	 * Hides the sprite, deselects the unit, marks the move as ended so that UNIT_MOVING can
	 * finish, and adds to the side's losses, which the win checks use.
	 */
	public void removeUnit(Unit unit)
	{
		// Hide unit sprite
		getSprite(unit.spriteId).setVisible(false);
		// Auto-deselect
		if (selectedUnit == unit)
		{
			selectedUnit = null;
			getSprite(cursorSpriteIndex).setFrame(0);
			turnEnded = true;
		}
		// Remove from hover
		if (hoverUnit == unit)
		{
			hoverUnit = null;
		}

		if (unit.side == 0)
			unitsLost++;
		else
			enemiesLost++;
	}

	// Utility

	public Unit findUnitById(int imageId)
	{
		// Living units only, with player units searched first.
		for (int walker = unitCount; --walker >= 0;)
		{
			Unit unit = (Unit) units.elementAt(walker);
			if (unit.imageId == imageId && unit.alive)
				return unit;
		}
		for (int walker = enemyCount; --walker >= 0;)
		{
			Unit unit = (Unit) enemies.elementAt(walker);
			if (unit.imageId == imageId && unit.alive)
				return unit;
		}
		return null;
	}

	/**
	 * side -1 accepts either side; dead units count as absent.
	 */
	public Unit findUnitAtSide(int x, int y, int side)
	{
		Unit unit = unitGrid[y][x];
		if (unit != null && unit.alive && (unit.side == side || side == -1))
			return unit;
		return null;
	}

	Unit unitAt(int x, int y)
	{
		return findUnitAtSide(x, y, -1);
	}

	/**
	 * Runs findPath to every living candidate and keeps the one with the lowest pathCost among
	 * solved searches. Afterwards the path fields belong to the last candidate searched, not to
	 * the one returned.
	 */
	public Unit findNearestUnit(Unit forUnit, Vector list)
	{
		int walker = list.size();
		Unit nearest = null;
		int minCost = 100000;
		while (--walker >= 0)
		{
			Unit checkEnemy = (Unit) list.elementAt(walker);

			if (checkEnemy.alive)
			{
				findPath(forUnit, checkEnemy.tileX, checkEnemy.tileY);
				// Save lowest result.
				if (pathStatus == PATH_SOLVED && (pathCost < minCost || nearest == null))
				{
					nearest = checkEnemy;
					minCost = pathCost;
				}
			}
		}
		return nearest;
	}

	/**
	 * Searches units when the given unit is on side 1 and enemies otherwise, so it always searches
	 * the other side's list.
	 */
	public Unit findNearestOpponent(Unit unit)
	{
		return findNearestUnit(unit, (unit.side == 1 ? units : enemies));
	}

	public Unit findNearestReachable(Unit forUnit, int[] rect1, int[] rect2)
	{
		Vector canReach = new Vector();
		collectOpponentsInRect(forUnit, canReach, rect1[0], rect1[1], rect2[0], rect2[1]);
		return findNearestUnit(forUnit, canReach);
	}

	/**
	 * Lower health always wins, even without a path. At equal health, the first candidate scanned
	 * is kept unless a later one has a solved, cheaper path: of two units at health 4 with costs
	 * 30 and 20, the one at 20 ends up chosen.
	 */
	public Unit findWeakestUnit(Unit forUnit, Vector list)
	{
		int walker = list.size();
		// Save target unit
		Unit weakest = null;
		int minCost = 100000, minHealth = 100000;
		while (--walker >= 0)
		{
			Unit checkEnemy = (Unit) list.elementAt(walker);
			if (checkEnemy.alive)
			{
				findPath(forUnit, checkEnemy.tileX, checkEnemy.tileY);
				// Save lowest health unit as target (and lowest cost in case of
				// ties)
				if (checkEnemy.health < minHealth)
				{
					weakest = checkEnemy;
					minCost = pathCost;
					minHealth = checkEnemy.health;
					continue;
				}
				if (checkEnemy.health == minHealth && pathStatus == PATH_SOLVED && pathCost < minCost)
				{
					weakest = checkEnemy;
					minCost = pathCost;
					minHealth = checkEnemy.health;
				}
			}
		}
		return weakest;
	}

	public Unit findWeakestOpponent(Unit unit)
	{
		return findWeakestUnit(unit, (unit.side == 1 ? units : enemies));
	}

	public Unit findWeakestReachable(Unit forUnit, int[] rect1, int[] rect2)
	{
		Vector canReach = new Vector();
		collectOpponentsInRect(forUnit, canReach, rect1[0], rect1[1], rect2[0], rect2[1]);
		return findWeakestUnit(forUnit, canReach);
	}

	/**
	 * Works like findWeakestUnit but looks for the highest health; maxHealth starts at 0, so a
	 * unit at 0 health is never picked.
	 */
	public Unit findStrongestUnit(Unit forUnit, Vector list)
	{
		int walker = list.size();
		// Save target unit
		Unit strongest = null;
		int minCost = 100000, maxHealth = 0;
		while (--walker >= 0)
		{
			Unit checkEnemy = (Unit) list.elementAt(walker);
			if (checkEnemy.alive)
			{
				findPath(forUnit, checkEnemy.tileX, checkEnemy.tileY);
				// Save highest health unit as target (and lowest cost in case
				// of ties)
				if (checkEnemy.health > maxHealth)
				{
					strongest = checkEnemy;
					minCost = pathCost;
					maxHealth = checkEnemy.health;
					continue;
				}
				if (checkEnemy.health == maxHealth && pathStatus == PATH_SOLVED && pathCost < minCost)
				{
					strongest = checkEnemy;
					minCost = pathCost;
					maxHealth = checkEnemy.health;
				}
			}
		}
		return strongest;
	}

	public Unit findStrongestOpponent(Unit unit)
	{
		return findStrongestUnit(unit, (unit.side == 1 ? units : enemies));
	}

	public Unit findStrongestReachable(Unit forUnit, int[] rect1, int[] rect2)
	{
		Vector canReach = new Vector();
		collectOpponentsInRect(forUnit, canReach, rect1[0], rect1[1], rect2[0], rect2[1]);
		return findStrongestUnit(forUnit, canReach);
	}

	/**
	 * Appends the living units inside the inclusive rectangle; the result reports whether
	 * collectInto holds anything, including elements it had before.
	 */
	public boolean collectUnitsInRect(Vector collectFrom, Vector collectInto, int x1, int y1, int x2, int y2)
	{
		int walker = collectFrom.size();
		while (--walker >= 0)
		{
			Unit nextUnit = (Unit) collectFrom.elementAt(walker);
			if (nextUnit.alive && inRect(nextUnit.tileX, nextUnit.tileY, x1, y1, x2, y2))
			{
				collectInto.addElement(nextUnit);
			}
		}
		return collectInto.size() > 0;
	}

	/**
	 * Takes from units for side 1 and from enemies otherwise.
	 */
	public boolean collectOpponentsInRect(Unit forUnit, Vector canReach, int x1, int y1, int x2, int y2)
	{
		return collectUnitsInRect((forUnit.side == 1 ? units : enemies), canReach, x1, y1, x2, y2);
	}

	/**
	 * Orders the corners, then runs a path search to every cell of the rectangle and writes the
	 * cheapest reachable cell into dest, returning its cost. Returns -1 with dest at -1 when no
	 * cell is reachable, and -1 without touching dest when a corner is off the map. Each cell
	 * costs a full search.
	 */
	public int findClosestCell(Unit forUnit, int x1, int y1, int x2, int y2, int[] dest)
	{
		if (x1 >= 0 && x1 < mapWidth && x2 >= 0 && x2 < mapWidth && y1 >= 0 && y1 < mapHeight && y2 >= 0
				&& y2 < mapHeight)
		{
			if (x1 > x2)
			{
				int temp = x1;
				x1 = x2;
				x2 = temp;
			}
			if (y1 > y2)
			{
				int temp = y1;
				y1 = y2;
				y2 = temp;
			}
			dest[0] = -1;
			dest[1] = -1;
			int lowestCost = -1;
			for (int checkY = y1; checkY <= y2; checkY++)
				for (int checkX = x1; checkX <= x2; checkX++)
				{
					findPath(forUnit, checkX, checkY);
					if (pathStatus == PATH_SOLVED && (pathCost < lowestCost || lowestCost == -1))
					{
						dest[0] = checkX;
						dest[1] = checkY;
						lowestCost = pathCost;
					}
				}
			if (dest[0] != -1 && dest[1] != -1)
			{
				return lowestCost;
			}
			return -1;
		}
		return -1;
	}

	// Number of path steps affordable with the given cost
	public int countPathWithin(Unit forUnit, int maxCost)
	{
		// Walks pathXY from the first step and stops before the step that makes the total exceed
		// maxCost: costs 2, 3 and 1 with maxCost 5 give 2.
		int count = 0;
		int accumulatedCost = 0;
		for (int walker = 0; walker < pathLength * 2; walker += 2)
		{
			accumulatedCost += getMoveCost(forUnit, pathXY[walker], pathXY[walker + 1]);
			if (accumulatedCost > maxCost)
				break;
			count++;
		}
		return count;
	}

	// Effects

	private void initEffects()
	{
		// Each slot gets its own hidden sprite of type 1 and frame -1, which marks the slot as
		// free.
		effects = new int[EFFECT_COUNT * EFFECT_FIELDS];
		effectCount = 0;
		int s = 0;
		for (int i = EFFECT_COUNT; i > 0; i--)
		{
			effects[s + EFFECT_ID] = allocSpriteType(1);
			effects[s + EFFECT_FRAME] = -1;
			getSprite(effects[s + EFFECT_ID]).setVisible(false);
			s += EFFECT_FIELDS;
		}
	}

	private void clearEffects()
	{
		if (effects != null)
		{
			for (int walker = effects.length - EFFECT_FIELDS; walker >= 0; walker -= EFFECT_FIELDS)
				freeSprite(effects[walker]);
			effects = null;
		}
	}

	/**
	 * Uses at most the free slots. Vibration lasts 250 ms plus 300 ms per eight effects, so 4
	 * effects give 250 + 150 = 400 ms. Each effect gets a random pixel offset, step count and
	 * speed, and stays hidden until updateEffects shows it.
	 */
	public void spawnEffects(int tileX, int tileY, int deltaX, int deltaY, int number)
	{
		number = Math.min(EFFECT_COUNT - effectCount, number);
		effectCount += number;
		if (soundOptions[2])
		{
			Display.getDisplay(this).vibrate(250 + ((number << 16) / 8 * 300 >> 16));
		}
		if (soundOptions[0] && !soundOptions[1])
			soundPlayer.play(number > 4 ? 8 : 7);
		// Scans for free slots; number was clamped to the number of free slots, so the loop ends
		// inside the array.
		for (int walker = 0; number > 0; walker += EFFECT_FIELDS)
		{
			if (effects[walker + EFFECT_FRAME] == -1)
			{
				effects[walker + EFFECT_FRAME] = 0;
				effects[walker + EFFECT_X] = tileX;
				effects[walker + EFFECT_Y] = tileY;
				effects[walker + EFFECT_DX] = randomRange(5, deltaX);
				effects[walker + EFFECT_DY] = randomRange(5, deltaY);
				effects[walker + EFFECT_STEPS] = randomRange(5, 15);
				effects[walker + EFFECT_SPEED] = randomRange(1, 4);
				getSprite(effects[walker + EFFECT_ID]).setVisible(false);
				number--;
			}
		}
	}

	public void showHitEffects(Unit unit, int number)
	{
		spawnEffects(unit.tileX, unit.tileY, 20, 20, number);
	}

	/**
	 * Each busy slot counts its steps down by its speed. At 0 or below it shows the next frame and
	 * reloads the count with the speed. Frames 0 to 6 are shown, frame 7 hides the sprite for one
	 * more count of 7, and after that the slot is free again.
	 */
	private void updateEffects()
	{
		int s = 0;
		for (int walker = EFFECT_COUNT; walker > 0; walker--)
		{
			if (effects[s + EFFECT_FRAME] != -1)
			{
				if (effects[s + EFFECT_STEPS] <= 0)
				{
					FrameSprite sprite = getSprite(effects[s + EFFECT_ID]);
					if (effects[s + EFFECT_FRAME] == 7)
					{
						// Keep hidden for one more step
						effects[s + EFFECT_STEPS] = 7;
						effects[s + EFFECT_FRAME]++;
						sprite.setVisible(false);
					}
					else if (effects[s + EFFECT_FRAME] > 7)
					{
						// This effect is available again.
						effects[s + EFFECT_FRAME] = -1;
						effectCount--;
					}
					else
					{
						int[] pos = { effects[s + EFFECT_X], effects[s + EFFECT_Y] };
						toScreenCoords(pos);
						sprite.setPosition(pos[0] + effects[s + EFFECT_DX], pos[1] + effects[s + EFFECT_DY]);
						sprite.setFrame(effects[s + EFFECT_FRAME]);
						sprite.setVisible(true);
						effects[s + EFFECT_STEPS] = effects[s + EFFECT_SPEED];
						effects[s + EFFECT_FRAME]++;
					}
				}
				else
					effects[s + EFFECT_STEPS] -= effects[s + EFFECT_SPEED];
			}
			s += EFFECT_FIELDS;
		}
	}

	// Rule parser

	// Finds the first pending rule whose condition holds and marks it as used
	private boolean triggerRule()
	{
		// Scans rules in order and skips fired ones. Flag bit 1 selects enemy conditions, bit 2
		// zone conditions and bit 4 player and turn conditions; within each, 0x10, 0x20 and 0x40
		// pick the test. Most matches stop the scan, but the zone 0x10 and 0x20 tests record the
		// rule and keep scanning, so a later match replaces it.
		boolean triggered = false;
		chosenRule = -1;
		for (byte rule = 0; rule < ruleRecords.length; rule++)
		{
			if (ruleRecords[rule][8] == 0)
			{
				// Conditions on enemy units
				if ((ruleRecords[rule][0] & 1) == 1)
				{
					if ((ruleRecords[rule][0] & 0x10) == 16 && enemyCount - enemiesLost == 0)
					{
						chosenRule = rule;
						break;
					}
					// With 0x20 on enemies, a count of 100 fires only when the player has lost;
					// any other count fires once enough enemies are lost.
					if ((ruleRecords[rule][0] & 0x20) == 32)
					{
						if (winState == WIN_ENEMY_WON)
						{
							if (ruleRecords[rule][1] == 100)
							{
								chosenRule = rule;
								break;
							}
						}
						else if (enemiesLost >= ruleRecords[rule][1])
						{
							chosenRule = rule;
							break;
						}
					}
					// The 0x40 tests use the units linked to this rule in ruleLinks, matched by
					// imageId.
					if ((ruleRecords[rule][0] & 0x40) == 64)
					{
						int walker = enemies.size();
						int found = 0;
						for (int link = 0; link < ruleLinks.length; link++)
						{
							if (ruleLinks[link][0] == rule)
							{
								while (--walker >= 0)
								{
									Unit unit = (Unit) enemies.elementAt(walker);
									if (unit.imageId == ruleLinks[link][1])
									{
										if (unit.alive)
										{
											found = 0;
											continue;
										}
										found = 1;
										break;
									}
								}
								if (found == 0)
									break;
							}
							walker = enemies.size();
						}
						if (found != 0)
						{
							chosenRule = rule;
							break;
						}
					}
				}
				// Conditions on the zone
				if ((ruleRecords[rule][0] & 2) == 2)
				{
					if ((ruleRecords[rule][0] & 0x10) == 16)
					{
						int walker = this.unitCount;
						int allInside = 1;
						while (--walker >= 0)
						{
							Unit unit = (Unit) units.elementAt(walker);
							if (!inRect(unit.tileX, unit.tileY, ruleRecords[rule][2], ruleRecords[rule][3],
									ruleRecords[rule][4], ruleRecords[rule][5]))
							{
								allInside = 0;
								break;
							}
						}
						if (allInside != 0)
						{
							chosenRule = rule;
						}
					}
					if ((ruleRecords[rule][0] & 0x20) == 32)
					{
						int walker = this.unitCount;
						int inside = 0;
						while (--walker >= 0)
						{
							Unit unit = (Unit) units.elementAt(walker);
							if (inRect(unit.tileX, unit.tileY, ruleRecords[rule][2], ruleRecords[rule][3],
									ruleRecords[rule][4], ruleRecords[rule][5]))
							{
								inside++;
							}
						}
						if (inside >= ruleRecords[rule][1])
						{
							chosenRule = rule;
						}
					}
					if ((ruleRecords[rule][0] & 0x40) == 64)
					{
						int walker = this.unitCount;
						int found = 0;
						for (int link = 0; link < ruleLinks.length; link++)
						{
							if (ruleLinks[link][0] == rule)
							{
								while (--walker >= 0)
								{
									Unit unit = (Unit) units.elementAt(walker);
									if (unit.imageId == ruleLinks[link][1])
									{
										if (inRect(unit.tileX, unit.tileY, ruleRecords[rule][2], ruleRecords[rule][3],
												ruleRecords[rule][4], ruleRecords[rule][5]))
										{
											found = 1;
											continue;
										}
										found = 0;
										break;
									}
								}
								if (found == 0)
									break;
							}
							walker = units.size();
						}
						if (found != 0)
						{
							chosenRule = rule;
							break;
						}
					}
				}
				// Conditions on player units and turns
				if ((ruleRecords[rule][0] & 4) == 4)
				{
					// Here 0x10 fires when doneUnits is still 0 at or after the rule's turn, and
					// 0x20 when enough player units are alive by then.
					if ((ruleRecords[rule][0] & 0x10) == 16 && doneUnits == 0 && turnCount >= ruleRecords[rule][7])
					{
						chosenRule = rule;
						break;
					}
					if ((ruleRecords[rule][0] & 0x20) == 32 && this.unitCount - unitsLost >= ruleRecords[rule][1]
							&& turnCount >= ruleRecords[rule][7])
					{
						chosenRule = rule;
						break;
					}
					if ((ruleRecords[rule][0] & 0x40) == 64 && turnCount >= ruleRecords[rule][7])
					{
						int walker = units.size();
						int found = 0;
						for (int link = 0; link < ruleLinks.length; link++)
						{
							if (ruleLinks[link][0] == rule)
							{
								while (--walker >= 0)
								{
									Unit unit = (Unit) units.elementAt(walker);
									if (unit.imageId == ruleLinks[link][1])
									{
										if (unit.alive)
										{
											found = 1;
											continue;
										}
										found = 0;
										break;
									}
								}
								if (found == 0)
									break;
							}
							walker = units.size();
						}
						if (found != 0)
						{
							chosenRule = rule;
							break;
						}
					}
				}
			}
		}
		// The chosen rule is flagged as fired so it cannot fire again in this level, and its
		// message is marked as not yet shown in full.
		if (chosenRule > -1 && chosenRule < ruleRecords.length)
		{
			triggered = true;
			needsUpdate = true;
			ruleRecords[chosenRule][8] = 1;
		}
		return triggered;
	}

	// Prepares the next message of the chosen rule
	private boolean startRuleMessage()
	{
		// Takes the chosen rule's first unshown action, flags it shown and prepares its text, icon
		// and sound; returns false when the rule has no actions left.
		if (chosenRule >= 0 && chosenRule < ruleRecords.length)
		{
			actionIndex = -1;
			for (byte action = 0; action < actionRules.length; action++)
			{
				if (actionRules[action][5] == 0 && actionRules[action][0] == chosenRule)
				{
					actionRules[action][5] = 1;
					actionIndex = action;
					break;
				}
			}
			if (actionIndex < 0)
			{
				return false;
			}
			// Action icons start at image index 8.
			iconIndex = actionRules[actionIndex][3] + 8;
			int textId = (actionRules[actionIndex][1] + 256) % 256;
			// Wrapped to 107 pixels so the text fits inside the 112-pixel message image.
			messageLines = wrapText(getString(textId), smallFont, 107);
			lineIndex = 0;
			scrollLine = 0;
			lastLineIndex = 0;
			if (messageImage == null)
			{
				messageImage = Image.createImage(112, 85);
				messageGraphics = messageImage.getGraphics();
			}
			messageGraphics.setColor(16777215);
			messageGraphics.fillRect(0, 0, 112, 85);
			messageGraphics.setColor(468480);
			messageGraphics.fillRect(0, 0, 112, 85);
			messageGraphics.setFont(smallFont);
			charIndex = 0;
			lineIndex = 0;
			scrollLine = 0;
			lastLineIndex = 0;
			penX = 2;
			lineHeight = 21;
			// Typing starts on the fourth row (3 * 21 = 63); each new line scrolls the image up by
			// one row.
			lineY = 63;
			int soundId = actionRules[actionIndex][2];
			// Sound ids 9 to 12 have three variants spaced four apart, so 10 picks 10, 14 or 18.
			int variant = randomRange(0, 2);
			switch (soundId)
			{
				case 9:
					soundId = 9 + 4 * variant;
					break;
				case 10:
					soundId = 10 + 4 * variant;
					break;
				case 11:
					soundId = 11 + 4 * variant;
					break;
				case 12:
					soundId = 12 + 4 * variant;
					break;
				default:
					break;
			}
			byte soundParam = actionRules[actionIndex][4];
			// The sound parameter is written into the shared static tone table before the sound
			// plays.
			SoundManager.soundTable[soundId][5] = soundParam;
			if (soundOptions[0] && !soundOptions[1])
			{
				soundPlayer.play(soundId);
			}
			needsUpdate = true;
			return true;
		}
		return false;
	}

	// Types the message one character per frame
	private boolean typeMessageChar()
	{
		// On a new line the image is copied one row up and the bottom row cleared; an empty line
		// draws a space and moves on.
		if (lineIndex >= messageLines.length)
		{
			needsUpdate = false;
			return false;
		}
		if (messageLines[lineIndex].length() != 0)
		{
			currentChar = messageLines[lineIndex].charAt(charIndex);
		}
		else
		{
			currentChar = ' ';
		}
		charWidth = smallFont.charWidth(currentChar);
		if (lineIndex != lastLineIndex)
		{
			// Scroll the text up by one line
			messageGraphics.drawImage(messageImage, 0, -lineHeight, Graphics.TOP | Graphics.LEFT);
			messageGraphics.setColor(468480);
			messageGraphics.fillRect(0, lineY, 112, lineHeight);
			penX = 2;
			lastLineIndex = lineIndex;
		}
		messageGraphics.setColor(11075328);
		messageGraphics.drawChar(currentChar, penX, lineY + 4, Graphics.TOP | Graphics.LEFT);
		penX += charWidth;
		charIndex++;
		if (charIndex >= messageLines[lineIndex].length())
		{
			lineIndex++;
			if (lineIndex > 3)
			{
				scrollLine++;
			}
			charIndex = 0;
		}
		return true;
	}

	// Redraws the visible part of the message at once
	public boolean scrollMessage()
	{
		if (redrawAll)
		{
			messageGraphics.setColor(468480);
			messageGraphics.fillRect(0, 0, 112, 85);
			if (scrollLine >= messageLines.length - 3)
			{
				scrollLine = messageLines.length - 3 - 1;
			}
			if (lineIndex < 3)
			{
				lineIndex = 3;
			}
			if (lineIndex >= messageLines.length)
			{
				lineIndex = messageLines.length - 1;
			}
			messageGraphics.setColor(11075328);
			int row = 0;
			for (int line = lineIndex >= 3 ? lineIndex - 3 : 0; line <= lineIndex; line++)
			{
				if (messageLines[line].length() == 0)
				{
					messageGraphics.drawString(" ", 2, row * lineHeight + 4, Graphics.TOP | Graphics.LEFT);
				}
				else
				{
					messageGraphics.drawString(messageLines[line], 2, row * lineHeight + 4, Graphics.TOP | Graphics.LEFT);
				}
				row++;
			}
			redrawAll = false;
			return true;
		}
		needsUpdate = false;
		return false;
	}

	/**
	 * Dropping the image makes the next message allocate a fresh one.
	 */
	private void clearMessage()
	{
		messageLines = null;
		redraw = false;
		redrawAll = false;
		messageImage = null;
		messageGraphics = null;
	}

	/**
	 * Width of the text as the sum of its character widths; 0 for null.
	 */
	public static int stringWidth(String text, Font font)
	{
		int width = 0;
		if (text == null)
		{
			return 0;
		}
		for (int i = 0; i < text.length(); i++)
		{
			width += font.charWidth(text.charAt(i));
		}
		return width;
	}

	/**
	 * Widest single character; wrapText uses it to reject widths no character can fit.
	 */
	public static int maxCharWidth(String text, Font font)
	{
		int width = 0;
		if (text == null)
		{
			return 0;
		}
		for (int i = 0; i < text.length(); i++)
		{
			if (width < font.charWidth(text.charAt(i)))
			{
				width = font.charWidth(text.charAt(i));
			}
		}
		return width;
	}

	// Breaks a text into lines that fit the given width
	public static String[] wrapText(String text, Font font, int maxWidth)
	{
		// Greedy wrapping. It tracks the last break character that still fitted (breakPos), the
		// last character that fitted (fitPos) and the width since the break (wordWidth). When a
		// line overflows, it is cut after the break if the word fits, and hard at fitPos
		// otherwise. Lines are joined with newlines in result and split at the end. Empty text, or
		// a character wider than maxWidth, gives a single space.
		int totalWidth = stringWidth(text, font);
		if (maxWidth >= maxCharWidth(text, font) && totalWidth != 0)
		{
			char[] breakChars = { '\n', ' ', ',', '?', '-', ':', ';', '/', '.', '"', '!' };
			String result = "";
			int lineWidth = 0;
			int breakPos = -1;
			int lineStart = 0;
			int lineCount = 0;
			int wordWidth = 0;
			int overflowPos = -1;
			int fitPos = 0;
			for (int pos = 0; pos < text.length(); pos++)
			{
				char ch = text.charAt(pos);
				// An explicit newline before the last character ends the line, and a space right
				// after it is skipped.
				if (ch == '\n' && pos != text.length() - 1 && lineWidth <= maxWidth)
				{
					String line = result + text.substring(lineStart, pos);
					result = line + "\n";
					lineCount++;
					lineStart = pos + 1;
					if (text.charAt(pos + 1) == ' ' && pos + 1 != text.length() - 1)
					{
						pos += 2;
						lineStart = pos;
					}
					breakPos = -1;
					lineWidth = font.charWidth(text.charAt(pos));
					if (lineWidth <= maxWidth && overflowPos == -1)
					{
						fitPos = pos;
					}
				}
				else
				{
					lineWidth += font.charWidth(ch);
					if (overflowPos == -1)
					{
						wordWidth += font.charWidth(ch);
					}
					if (lineWidth <= maxWidth && overflowPos == -1)
					{
						fitPos = pos;
					}
					if (lineWidth > maxWidth && pos == text.length() - 1)
					{
						overflowPos = pos;
					}
					// The line is cut when it is twice too wide, too wide with no break seen, or
					// when an overflow was noted at a break character or at the last character.
					if (lineWidth > maxWidth * 2 || lineWidth > maxWidth && breakPos == -1 || overflowPos != -1)
					{
						String line;
						if (breakPos != -1)
						{
							if (lineStart == breakPos)
							{
								fitPos++;
								line = result + text.substring(lineStart, fitPos);
								lineStart = fitPos;
								pos = fitPos;
							}
							else if (breakPos < lineStart)
							{
								line = result + text.substring(breakPos, lineStart);
								breakPos++;
							}
							else
							{
								if (overflowPos != -1 && text.charAt(overflowPos) == ' '
										&& wordWidth - font.charWidth(' ') <= maxWidth)
								{
									wordWidth -= font.charWidth(' ');
								}
								if (wordWidth <= maxWidth)
								{
									breakPos++;
									line = result + text.substring(lineStart, breakPos);
									lineStart = breakPos;
									pos = breakPos;
								}
								else
								{
									fitPos++;
									line = result + text.substring(lineStart, fitPos);
									lineStart = fitPos;
									pos = fitPos;
								}
							}
							breakPos = -1;
							overflowPos = -1;
							fitPos = 0;
							wordWidth = 0;
						}
						else
						{
							line = result + text.substring(lineStart, pos);
							lineStart = pos;
						}
						if (text.charAt(pos) == ' ' && pos != text.length() - 1)
						{
							pos++;
							lineStart = pos;
						}
						lineWidth = font.charWidth(text.charAt(pos));
						if (lineWidth <= maxWidth && overflowPos == -1)
						{
							fitPos = pos;
						}
						result = line + "\n";
						lineCount++;
					}
				}
				int k = 0;
				if (pos != text.length() - 1)
				{
					for (; k < breakChars.length; k++)
					{
						if (text.charAt(pos) == breakChars[k])
						{
							if (lineWidth <= maxWidth)
							{
								if (text.charAt(pos) == '\n')
								{
									breakPos = pos + 1;
								}
								else
								{
									breakPos = pos;
								}
								wordWidth = 0;
								overflowPos = -1;
							}
							else if (breakPos != -1)
							{
								overflowPos = pos;
							}
						}
					}
				}
				// The last character always closes the final line, so every line in result, the
				// last one included, ends with a newline.
				if (pos == text.length() - 1)
				{
					String line = result + text.substring(lineStart, pos + 1);
					lineCount++;
					result = line + "\n";
				}
			}
			// Splits result at its newlines into exactly lineCount entries.
			String[] lines = new String[lineCount];
			int count = 0;
			int start = 0;
			for (int i = 0; i < result.length(); i++)
			{
				if (result.charAt(i) == '\n' && count < lines.length)
				{
					lines[count] = result.substring(start, i);
					start = i + 1;
					count++;
				}
			}
			return lines;
		}
		return new String[] { " " };
	}

	// Game data

	private boolean loadGameData()
	{
		// Reads the level directory: a four-byte signature, then a count and little-endian 32-bit
		// offsets for the campaign levels, the same for the two-player levels, then a frame size
		// pair per unit mode. Returns true even when reading fails after the signature check.
		InputStream in = getClass().getResourceAsStream("/gamedata.dat");
		if (in == null)
		{
			return false;
		}
		try
		{
			byte[] buf = new byte[4];
			in.read(buf);
			if (new String(buf, 0, 4).compareTo("STY0") != 0)
			{
				in.close();
				return false;
			}
			levelCount = in.read();
			if (levelCount > 0)
			{
				levelOffsets = new int[levelCount];
				for (int i = 0; i < levelCount; i++)
				{
					in.read(buf);
					levelOffsets[i] = (buf[3] + 256) % 256 << 24 | (buf[2] + 256) % 256 << 16
							| (buf[1] + 256) % 256 << 8 | (buf[0] + 256) % 256;
				}
				levelNames = new int[levelCount];
			}
			mpLevelCount = in.read();
			if (mpLevelCount > 0)
			{
				mpLevelOffsets = new int[mpLevelCount];
				for (int i = 0; i < mpLevelCount; i++)
				{
					in.read(buf);
					mpLevelOffsets[i] = (buf[3] + 256) % 256 << 24 | (buf[2] + 256) % 256 << 16
							| (buf[1] + 256) % 256 << 8 | (buf[0] + 256) % 256;
				}
				mpLevelNames = new int[mpLevelCount];
			}
			modeCount = in.read();
			modeImageBase = in.read();
			modeFrameSizes = new byte[modeCount * 2];
			in.read(modeFrameSizes);
			int walker = modeFrameSizes.length;
			while (--walker >= 0)
			{
				// Sizes grow by half with integer division: 16 becomes 24, 7 becomes 10.
				modeFrameSizes[walker] += modeFrameSizes[walker] / 2;
			}
			in.close();
		}
		catch (Exception e)
		{
		}
		return true;
	}

	/**
	 * Reads the byte after a level's mode byte, which is the level's name string id, opening the
	 * file anew each time.
	 */
	private int readDataByte(int offset)
	{
		int value;
		try
		{
			InputStream in = getClass().getResourceAsStream("/gamedata.dat");
			in.skip(offset + 1L);
			value = in.read();
			in.close();
		}
		catch (Exception e)
		{
			value = -1;
		}
		return value;
	}

	// Reads the name string id of every level
	private void loadLevelNames()
	{
		int walker = this.levelCount;
		while (--walker >= 0)
		{
			levelNames[walker] = readDataByte(levelOffsets[walker]);
		}
		walker = this.mpLevelCount;
		while (--walker >= 0)
		{
			mpLevelNames[walker] = readDataByte(mpLevelOffsets[walker]);
		}
	}

	/**
	 * Reads a level at a file offset: header, tile rows, tile sizes, theme, terrain rule tables,
	 * units and, in the campaign, event rules. Any exception returns false and leaves whatever
	 * fields were read so far.
	 */
	private boolean loadLevel(int offset)
	{
		try
		{
			InputStream in = getClass().getResourceAsStream("/gamedata.dat");
			in.skip(offset);
			levelMode = in.read();
			// Name string id, already read by loadLevelNames.
			in.read();
			startX = in.read();
			startY = in.read();
			objectiveType = in.read();
			objectiveValue = in.read();
			zoneX1 = in.read();
			zoneY1 = in.read();
			zoneX2 = in.read();
			zoneY2 = in.read();
			requiredCount = in.read();
			requiredTurns = in.read();
			requiredSurvivors = in.read();
			mapWidth = in.read();
			mapHeight = in.read();
			offsetX = -8;
			offsetY = 0;
			tileMap = new byte[mapHeight][mapWidth];
			for (int row = 0; row < mapHeight; row++)
			{
				in.read(tileMap[row]);
			}
			terrainCount = in.read();
			spriteWidth = 2 * in.read();
			spriteHeight = 2 * in.read();
			stepX = 2 * in.read();
			stepY = 2 * in.read();
			// Enough columns to cover 128 pixels plus one, and one more when the last one
			// overhangs by less than a quarter step: stepX 26 gives 5 columns overhanging by 2, so
			// 6.
			viewCols = 128 / stepX + 1;
			if (viewCols * stepX - 128 < stepX / 4)
			{
				viewCols++;
			}
			// Rows likewise, adding one when the overhang is below stepY: spriteHeight 24 and
			// stepY 12 give 7 rows overhanging by 8, so 8.
			viewRows = 160 / spriteHeight + 1;
			if (viewRows * spriteHeight - 160 < stepY)
			{
				viewRows++;
			}
			theme = in.read();
			switch (theme)
			{
				case 9:
					textColor = 6541824;
					shadowColor = 2180608;
					break;
				case THEME_SAND:
					textColor = 11026921;
					shadowColor = 0;
					break;
				case THEME_SNOW:
					textColor = 16718459;
					shadowColor = 4718660;
					break;
				default:
					break;
			}
			moveCostCount = in.read();
			moveCostTable = new byte[moveCostCount][terrainCount];
			for (int i = 0; i < moveCostCount; i++)
			{
				in.read(moveCostTable[i]);
			}
			terrainBonusCount = in.read();
			terrainBonusTable = new byte[terrainBonusCount][terrainCount];
			for (int i = 0; i < terrainBonusCount; i++)
			{
				in.read(terrainBonusTable[i]);
			}
			unitGrid = new Unit[mapHeight][mapWidth];
			unitCount = in.read();
			enemyCount = in.read();
			units = new Vector(unitCount);
			activeUnits = new Vector();
			for (int i = 0; i < unitCount; i++)
			{
				Unit unit = readUnit(in);
				units.addElement(unit);
				// Units with an objective also go into the active lists that the marked-unit
				// objectives use.
				if (unit.objective > 0)
				{
					activeUnits.addElement(unit);
				}
			}
			doneUnits = 0;
			unitsLost = 0;
			readyUnits = 0;
			finishedUnits = 0;
			enemies = new Vector(enemyCount);
			activeEnemies = new Vector();
			for (int i = 0; i < enemyCount; i++)
			{
				Unit unit = readUnit(in);
				enemies.addElement(unit);
				if (unit.objective > 0)
				{
					activeEnemies.addElement(unit);
				}
			}
			doneEnemies = 0;
			enemiesLost = 0;
			readyEnemies = 0;
			finishedEnemies = 0;
			unitCycleIndex = 0;
			enemyCycleIndex = 0;
			// The theme number doubles as the tile sheet's image index.
			tileSprite = new FrameSprite(images[theme], spriteWidth, spriteHeight);
			if (theme == THEME_SAND)
			{
				waterSprite = new FrameSprite(images[33], spriteWidth, spriteHeight);
			}
			if (theme == THEME_SNOW)
			{
				forestSprite = new FrameSprite(images[34], spriteWidth, spriteHeight);
				mountainSprite = new FrameSprite(images[35], spriteWidth, spriteHeight);
			}
			// A level without event rules keeps none of the previous level's.
			ruleRecords = new byte[0][9];
			if (levelMode == 0)
			{
				// Event rules with their conditions and messages
				byte ruleTotal = (byte) in.read();
				// Each rule record holds its flags, then the fields the flags announce (zone,
				// turn, count, linked units), then its actions with text, sound, icon and sound
				// parameter. The action and link totals are read first so the arrays can be sized.
				if (ruleTotal > 0)
				{
					ruleRecords = new byte[ruleTotal][9];
					chosenRule = 0;
					actionRules = new byte[(byte) in.read()][6];
					actionIndex = 0;
					ruleLinks = new byte[(byte) in.read()][2];
					linkCount = 0;
					for (byte rule = 0; rule < ruleTotal; rule++)
					{
						byte flags = (byte) in.read();
						ruleRecords[rule][0] = flags;
						ruleRecords[rule][8] = 0;
						if ((flags & 2) == 2)
						{
							byte x1 = (byte) in.read();
							byte y1 = (byte) in.read();
							byte x2 = (byte) in.read();
							byte y2 = (byte) in.read();
							ruleRecords[rule][2] = x1;
							ruleRecords[rule][3] = y1;
							ruleRecords[rule][4] = x2;
							ruleRecords[rule][5] = y2;
						}
						if ((flags & 4) == 4)
						{
							ruleRecords[rule][7] = (byte) in.read();
						}
						if ((flags & 0x20) == 32)
						{
							ruleRecords[rule][1] = (byte) in.read();
						}
						if ((flags & 0x40) == 64)
						{
							byte links = (byte) in.read();
							for (byte k = 0; k < links; k++)
							{
								byte unitId = (byte) in.read();
								ruleLinks[linkCount][0] = rule;
								ruleLinks[linkCount][1] = unitId;
								linkCount++;
							}
						}
						byte actions = (byte) in.read();
						for (byte k = 0; k < actions; k++)
						{
							byte textId = (byte) in.read();
							byte soundId = (byte) in.read();
							byte icon = (byte) in.read();
							byte soundParam = (byte) in.read();
							actionRules[actionIndex][0] = rule;
							actionRules[actionIndex][1] = textId;
							actionRules[actionIndex][2] = soundId;
							actionRules[actionIndex][3] = icon;
							actionRules[actionIndex][4] = soundParam;
							actionRules[actionIndex][5] = 0;
							actionIndex++;
						}
					}
				}
			}
			in.close();
			levelLoaded = true;
		}
		catch (Exception e)
		{
			return false;
		}
		savedX = cursorX;
		savedY = cursorY;
		// In a two-player level the second side's cursor starts on the first enemy unit.
		if (levelMode == 1 && enemyCount > 0)
		{
			Unit unit = (Unit) enemies.elementAt(0);
			altCursorX = unit.tileX;
			altCursorY = unit.tileY;
		}
		else
		{
			altCursorX = cursorX;
			altCursorY = cursorY;
		}
		// Every level starts on side 0 at turn 1, with the mini map on and the view centred on the
		// start tile.
		side = 0;
		turnCount = 1;
		lastCursorX = -1;
		hoverUnit = null;
		canAttack = false;
		showMiniMap = true;
		centerView(startX, startY);
		return true;
	}

	/**
	 * Checks the index, then loads from the campaign offsets.
	 */
	private boolean loadCampaignLevel(int index)
	{
		if (index >= 0 && index <= levelCount)
		{
			return loadLevel(levelOffsets[index]);
		}
		return false;
	}

	/**
	 * Checks the index, then loads from the two-player offsets.
	 */
	private boolean loadMpLevel(int index)
	{
		if (index >= 0 && index <= mpLevelCount)
		{
			return loadLevel(mpLevelOffsets[index]);
		}
		return false;
	}

	/**
	 * Frees the unit sprites by counting unitCount and enemyCount down, which leaves both at -1;
	 * loops of the form --walker >= 0 then see no units.
	 */
	private void unloadLevel()
	{
		if (levelLoaded)
		{
			tileMap = null;
			tileSprite = null;
			waterSprite = null;
			forestSprite = null;
			mountainSprite = null;
			while (--unitCount >= 0)
			{
				freeSprite(((Unit) units.elementAt(unitCount)).spriteId);
			}
			while (--enemyCount >= 0)
			{
				freeSprite(((Unit) enemies.elementAt(enemyCount)).spriteId);
			}
			unitGrid = null;
			units.removeAllElements();
			units = null;
			activeUnits.removeAllElements();
			activeUnits = null;
			enemies.removeAllElements();
			enemies = null;
			activeEnemies.removeAllElements();
			activeEnemies = null;
			selectedUnit = null;
			hoverUnit = null;
			levelLoaded = false;
		}
	}

	// Save games

	private int writeUnits(byte[] db, int pos, int side)
	{
		// Seven bytes per unit in list order: tile x and y, facing, health and three flags; every
		// value is cast to a byte.
		Vector list = side == 0 ? units : enemies;
		for (int i = 0; i < list.size(); i++)
		{
			Unit unit = (Unit) list.elementAt(i);
			db[pos + 0] = (byte) unit.tileX;
			db[pos + 1] = (byte) unit.tileY;
			db[pos + 2] = (byte) unit.facing;
			db[pos + 3] = (byte) unit.health;
			db[pos + 4] = (byte) (unit.wasHit ? 1 : 0);
			db[pos + 5] = (byte) (unit.wasKilled ? 1 : 0);
			db[pos + 6] = (byte) (unit.alive ? 1 : 0);
			pos += 7;
		}
		return pos;
	}

	/**
	 * A progress save is three bytes: level, 1, unlock mark. A full save adds the cursors, cycle
	 * indexes, a four-byte little-endian turn count, the win state, the counters, seven bytes per
	 * unit and one fired flag per rule: 5 units, 6 enemies and 4 rules make 24 + 77 + 4 = 105
	 * bytes.
	 */
	private int saveGame(int saveIndex, boolean progressOnly)
	{
		int ruleFlagCount = 0;
		int size;
		if (progressOnly)
		{
			size = 3;
		}
		else
		{
			if (ruleRecords != null)
			{
				ruleFlagCount = ruleRecords.length;
			}
			size = 24 + 7 * (unitCount + enemyCount) + ruleFlagCount;
		}
		byte[] db = new byte[size];
		db[0] = (byte) levelIndex;
		db[1] = (byte) (progressOnly ? 1 : 0);
		db[2] = (byte) maxLevel;
		if (!progressOnly)
		{
			db[3] = (byte) cursorX;
			db[4] = (byte) cursorY;
			db[5] = (byte) savedX;
			db[6] = (byte) savedY;
			db[7] = (byte) altCursorX;
			db[8] = (byte) altCursorY;
			db[9] = (byte) unitCycleIndex;
			db[10] = (byte) enemyCycleIndex;
			db[11] = (byte) (turnCount & 0xff);
			db[12] = (byte) (turnCount >>> 8 & 0xff);
			db[13] = (byte) (turnCount >>> 16 & 0xff);
			db[14] = (byte) (turnCount >>> 24 & 0xff);
			db[15] = (byte) winState;
			db[16] = (byte) doneUnits;
			db[17] = (byte) unitsLost;
			db[18] = (byte) readyUnits;
			db[19] = (byte) finishedUnits;
			db[20] = (byte) doneEnemies;
			db[21] = (byte) enemiesLost;
			db[22] = (byte) readyEnemies;
			db[23] = (byte) finishedEnemies;
			int pos = writeUnits(db, writeUnits(db, 24, 0), 1);
			for (int i = 0; i < ruleFlagCount; i++)
			{
				db[pos + i] = ruleRecords[i][8];
			}
		}
		return writeSave(db, saveIndex);
	}

	/**
	 * Relies on the level having been loaded from the same file, so the list order matches the
	 * saved order. Each unit leaves its old grid cell and, when alive, takes its saved one.
	 */
	private int readUnits(byte[] db, int pos, int side)
	{
		Vector list = side == 0 ? units : enemies;
		for (int i = 0; i < list.size(); i++)
		{
			Unit unit = (Unit) list.elementAt(i);
			if (unitGrid[unit.tileY][unit.tileX] == unit)
			{
				unitGrid[unit.tileY][unit.tileX] = null;
			}
			unit.tileX = db[pos + 0];
			unit.tileY = db[pos + 1];
			unit.facing = db[pos + 2];
			unit.health = db[pos + 3];
			unit.wasHit = db[pos + 4] == 1;
			unit.wasKilled = db[pos + 5] == 1;
			unit.alive = db[pos + 6] == 1;
			if (!unit.alive)
			{
				getSprite(unit.spriteId).setVisible(false);
			}
			else
			{
				unitGrid[unit.tileY][unit.tileX] = unit;
				getSprite(unit.spriteId).setFrame(unit.facing);
			}
			unit.render();
			pos += 7;
		}
		return pos;
	}

	/**
	 * Loads the saved level fresh and then, unless the save is progress-only, overlays the saved
	 * state. Rule flags are restored only as far as the saved bytes go.
	 */
	private boolean loadGame(int saveIndex)
	{
		byte[] db = readSave(saveIndex, true);
		levelIndex = db[0];
		maxLevel = db[2];
		boolean loaded;
		if (saveIndex == 1)
		{
			loaded = loadCampaignLevel(levelIndex);
		}
		else
		{
			loaded = loadMpLevel(levelIndex);
		}
		if (!loaded)
		{
			return false;
		}
		if (db[1] != 1)
		{
			cursorX = db[3];
			cursorY = db[4];
			savedX = db[5];
			savedY = db[6];
			altCursorX = db[7];
			altCursorY = db[8];
			unitCycleIndex = db[9];
			enemyCycleIndex = db[10];
			turnCount = (db[14] + 256) % 256 << 24 | (db[13] + 256) % 256 << 16 | (db[12] + 256) % 256 << 8
					| (db[11] + 256) % 256;
			winState = db[15];
			doneUnits = db[16];
			unitsLost = db[17];
			readyUnits = db[18];
			finishedUnits = db[19];
			doneEnemies = db[20];
			enemiesLost = db[21];
			readyEnemies = db[22];
			finishedEnemies = db[23];
			int pos = readUnits(db, readUnits(db, 24, 0), 1);
			int ruleFlagCount = 0;
			if (ruleRecords != null)
			{
				ruleFlagCount = ruleRecords.length;
			}
			for (int i = 0; i < ruleFlagCount && db.length > pos + i; i++)
			{
				ruleRecords[i][8] = db[pos + i];
			}
		}
		return true;
	}

	/**
	 * Takes only the level index; loadGame restores the rest later.
	 */
	private void loadSaveIndex(int saveIndex)
	{
		levelIndex = readSave(saveIndex, true)[0];
	}

	/**
	 * Adjacency on the staggered grid, matching neighborOffsets. From the even column, (4,2) and
	 * (3,1) are not adjacent; from the odd column, (5,2) and (4,1) are. A cell counts as adjacent
	 * to itself.
	 */
	public boolean isAdjacent(int x1, int y1, int x2, int y2)
	{
		int dx = x1 - x2;
		int dy = y1 - y2;
		if (Math.abs(dx) <= 1 && Math.abs(dy) <= 1)
		{
			// Neighbours depend on the column parity of the staggered map
			if ((x1 & 1) == 0)
			{
				if (dx == 1 && dy == 1 || dx == -1 && dy == 1)
				{
					return false;
				}
			}
			else if (dx == 1 && dy == -1 || dx == -1 && dy == -1)
			{
				return false;
			}
			return true;
		}
		return false;
	}

	/**
	 * Hook called by resetLevelState; it does nothing.
	 */
	public void onLevelStart()
	{
	}

	/**
	 * Returns -1 when all 64 slots are in use.
	 */
	public int allocSprite(int imageIndex, int width, int height)
	{
		if (spriteCount >= 64)
		{
			return -1;
		}
		int slot;
		for (slot = 0; slot < 64 && sprites[slot] != null; slot++)
		{
		}
		sprites[slot] = new FrameSprite(images[imageIndex], width, height);
		spriteCount++;
		return slot;
	}

	/**
	 * spriteSpecs holds an image index, width and height for each type, three bytes apiece.
	 */
	public int allocSpriteType(int type)
	{
		if (type >= 0 && type < 4)
		{
			int index = type * 3;
			return allocSprite(spriteSpecs[index], spriteSpecs[index + 1], spriteSpecs[index + 2]);
		}
		return -1;
	}

	/**
	 * Empties the slot and lowers the count.
	 */
	public void freeSprite(int slot)
	{
		sprites[slot] = null;
		spriteCount--;
	}

	/**
	 * Empties every slot at once and resets the count.
	 */
	public void freeAllSprites()
	{
		for (int i = 63; i >= 0; i--)
		{
			sprites[i] = null;
		}
		spriteCount = 0;
	}

	/**
	 * Returns the sprite in the slot, or null for an empty slot.
	 */
	public FrameSprite getSprite(int slot)
	{
		return sprites[slot];
	}

	/**
	 * Converts a tile to pixels in place: x = (tx - viewX) * stepX + offsetX and y = (ty - viewY)
	 * * spriteHeight + offsetY, raised by stepY for odd columns. With the view at 0,0, offsets -6
	 * and -3, stepX 16, spriteHeight 24 and stepY 12, tile (3,2) gives (42, 33).
	 */
	public void toScreenCoords(int[] pos)
	{
		pos[1] = (pos[1] - viewY) * spriteHeight + offsetY;
		if ((pos[0] & 1) > 0)
		{
			pos[1] -= stepY;
		}
		pos[0] = (pos[0] - viewX) * stepX + offsetX;
	}

	/**
	 * Pulls each coordinate in place onto the nearest valid tile.
	 */
	public void clampToMap(int[] pos)
	{
		if (pos[0] < 0)
		{
			pos[0] = 0;
		}
		else if (pos[0] >= mapWidth)
		{
			pos[0] = mapWidth - 1;
		}
		if (pos[1] < 0)
		{
			pos[1] = 0;
		}
		else if (pos[1] >= mapHeight)
		{
			pos[1] = mapHeight - 1;
		}
	}

	/**
	 * Includes both ends and accepts them in either order: randomRange(5, 20) and randomRange(20,
	 * 5) both give 5 to 20.
	 */
	public static int randomRange(int min, int max)
	{
		if (max < min)
		{
			int temp = min;
			min = max;
			max = temp;
		}
		int range = Math.abs(max - min + 1);
		if (range == 0)
		{
			return 0;
		}
		return min + Math.abs(random.nextInt()) % range;
	}

	// Integer square root
	public static int isqrt(int value)
	{
		// Builds the result bit by bit from 32768 down, keeping each bit while the square still
		// fits: for 50 it keeps 4, 2 and 1 and returns 7.
		int result = 0;
		int bit = 32768;
		do
		{
			result ^= bit;
			if (result * result > value)
			{
				result ^= bit;
			}
		}
		while ((bit >>= 1) != 0);
		return result;
	}

	/**
	 * Inclusive on all sides.
	 */
	public boolean inRect(int x, int y, int x1, int y1, int x2, int y2)
	{
		if (x >= x1 && x <= x2 && y >= y1 && y <= y2)
		{
			return true;
		}
		return false;
	}

	/**
	 * Reads a big-endian 16-bit count followed by that many big-endian 16-bit values.
	 */
	public short[] readShorts(InputStream stream) throws Exception
	{
		byte[] buf = new byte[2];
		stream.read(buf, 0, 2);
		short count = (short) (buf[0] << 8 & 0xff00 | buf[1] & 0xff);
		short[] values = new short[count];
		for (int i = 0; i < count; i++)
		{
			stream.read(buf, 0, 2);
			values[i] = (short) (buf[0] << 8 & 0xff00 | buf[1] & 0xff);
		}
		return values;
	}

	/**
	 * The resource holds a table of image sizes followed by the image data in index order. Only
	 * images up to the last missing one are read; disabled and already loaded images are skipped,
	 * and a size of 0 leaves the slot empty.
	 */
	public void loadImages()
	{
		if (imagesLoaded)
		{
			return;
		}
		InputStream stream = null;
		int last = -1;
		for (int i = 0; i < 36; i++)
		{
			if (!imageEnabled[i])
			{
				images[i] = null;
			}
			else if (images[i] == null)
			{
				last = i;
			}
		}
		try
		{
			if (last >= 0)
			{
				stream = getClass().getResourceAsStream("i");
				if (stream != null)
				{
					short[] sizes = readShorts(stream);
					for (int i = 0; i <= last && i < sizes.length; i++)
					{
						if (imageEnabled[i] && images[i] == null)
						{
							short size = sizes[i];
							if (size > 0)
							{
								byte[] data = new byte[size];
								stream.read(data, 0, size);
								images[i] = Image.createImage(data, 0, size);
							}
						}
						else
						{
							stream.skip(sizes[i]);
						}
					}
				}
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			if (stream != null)
			{
				try
				{
					stream.close();
				}
				catch (Exception e)
				{
				}
			}
		}
		imagesLoaded = true;
	}

	/**
	 * The heap arrays are 1-based and node numbers start at 1, hence the two spare entries; the
	 * per-cell arrays are indexed [x][y] with a spare row and column.
	 */
	private void allocPathArrays()
	{
		heapIndex = new int[mapWidth * mapHeight + 2];
		visitStamp = new int[mapWidth + 1][mapHeight + 1];
		heapX = new int[mapWidth * mapHeight + 2];
		heapY = new int[mapWidth * mapHeight + 2];
		cameFromX = new int[mapWidth + 1][mapHeight + 1];
		cameFromY = new int[mapWidth + 1][mapHeight + 1];
		fScore = new int[mapWidth * mapHeight + 2];
		gScore = new int[mapWidth + 1][mapHeight + 1];
		hScore = new int[mapWidth * mapHeight + 2];
		pathXY = new int[mapWidth * mapHeight * 2];
	}

	/**
	 * Drops the search arrays when a level ends; prepareLevel allocates them again for the next
	 * map.
	 */
	private void freePathArrays()
	{
		heapIndex = null;
		visitStamp = null;
		heapX = null;
		heapY = null;
		cameFromX = null;
		cameFromY = null;
		fScore = null;
		gScore = null;
		hScore = null;
		pathXY = null;
	}

	/**
	 * A* search from the unit's tile to the destination over the staggered grid. A request for the
	 * unit's own tile succeeds at once with length 0.
	 */
	public void findPath(Unit unit, int destX, int destY)
	{
		int fromX = unit.tileX;
		int fromY = unit.tileY;
		this.targetX = destX;
		this.targetY = destY;
		pathStatus = 0;
		int nodeCount = 0;
		pathLength = 0;
		pathCost = 0;
		if (fromX == destX && fromY == destY)
		{
			pathStatus = PATH_SOLVED;
			return;
		}
		// Reset the stamps before they overflow
		if (stamp > 1000000)
		{
			for (int x = 0; x < mapWidth; x++)
			{
				for (int y = 0; y < mapHeight; y++)
				{
					visitStamp[x][y] = 0;
				}
			}
			stamp = 10;
		}
		// Each search marks closed cells with stamp and open ones with stamp - 1, so marks from
		// older searches never match and visitStamp needs no clearing.
		stamp += 2;
		int openStamp = stamp - 1;
		gScore[fromX][fromY] = 0;
		int heapSize = 1;
		// Node 1 is the start. It is taken out before any neighbour is added, so the first new
		// node can reuse number 1.
		heapIndex[1] = 1;
		heapX[1] = fromX;
		heapY[1] = fromY;
		while (true)
		{
			if (heapSize == 0)
			{
				pathStatus = PATH_FAILED;
				break;
			}
			// Take the cheapest open cell and close it
			int x = heapX[heapIndex[1]];
			int y = heapY[heapIndex[1]];
			visitStamp[x][y] = stamp;
			heapSize--;
			// The last heap entry moves to the root and sinks to its place.
			heapIndex[1] = heapIndex[heapSize + 1];
			int child = 1;
			while (true)
			{
				int parent = child;
				if (2 * parent + 1 <= heapSize)
				{
					if (fScore[heapIndex[parent]] >= fScore[heapIndex[2 * parent]])
					{
						child = 2 * parent;
					}
					if (fScore[heapIndex[child]] >= fScore[heapIndex[2 * parent + 1]])
					{
						child = 2 * parent + 1;
					}
				}
				else if (2 * parent <= heapSize && fScore[heapIndex[parent]] >= fScore[heapIndex[2 * parent]])
				{
					child = 2 * parent;
				}
				if (parent == child)
				{
					break;
				}
				int temp = heapIndex[parent];
				heapIndex[parent] = heapIndex[child];
				heapIndex[child] = temp;
			}
			for (int dir = 0; dir < 12; dir += 2)
			{
				// Off-map, closed and unenterable neighbours are skipped.
				int nx = x + neighborOffsets[x & 1][dir];
				int ny = y + neighborOffsets[x & 1][dir + 1];
				if (nx != -1 && ny != -1 && nx != mapWidth && ny != mapHeight && visitStamp[nx][ny] != stamp
						&& canEnter(unit, nx, ny))
				{
					if (visitStamp[nx][ny] != openStamp)
					{
						// New open cell
						nodeCount++;
						int pos = heapSize + 1;
						heapIndex[pos] = nodeCount;
						heapX[nodeCount] = nx;
						heapY[nodeCount] = ny;
						int stepCost;
						// Terrain cost times 100 counts far more than the step weight of 10 or 14.
						if (Math.abs(nx - x) == 1 && Math.abs(ny - y) == 1)
						{
							stepCost = 10;
						}
						else
						{
							stepCost = 14;
						}
						int cost = stepCost + getMoveCost(unit, nx, ny) * 100;
						gScore[nx][ny] = gScore[x][y] + cost;
						// The heuristic is ten times the Manhattan distance in tile coordinates.
						hScore[heapIndex[pos]] = 10 * (Math.abs(nx - destX) + Math.abs(ny - destY));
						fScore[heapIndex[pos]] = gScore[nx][ny] + hScore[heapIndex[pos]];
						cameFromX[nx][ny] = x;
						cameFromY[nx][ny] = y;
						for (; pos != 1 && fScore[heapIndex[pos]] <= fScore[heapIndex[pos / 2]]; pos /= 2)
						{
							int temp = heapIndex[pos / 2];
							heapIndex[pos / 2] = heapIndex[pos];
							heapIndex[pos] = temp;
						}
						heapSize++;
						visitStamp[nx][ny] = openStamp;
					}
					else
					{
						// Already open: keep the cheaper way to get there
						int stepCost;
						if (Math.abs(nx - x) == 1 && Math.abs(ny - y) == 1)
						{
							stepCost = 10;
						}
						else
						{
							stepCost = 14;
						}
						int cost = stepCost + getMoveCost(unit, nx, ny) * 100;
						int newScore = gScore[x][y] + cost;
						if (newScore < gScore[nx][ny])
						{
							cameFromX[nx][ny] = x;
							cameFromY[nx][ny] = y;
							gScore[nx][ny] = newScore;
							for (int k = 1; k <= heapSize; k++)
							{
								if (heapX[heapIndex[k]] == nx && heapY[heapIndex[k]] == ny)
								{
									fScore[heapIndex[k]] = gScore[nx][ny] + hScore[heapIndex[k]];
									for (int m = k; m != 1 && fScore[heapIndex[m]] < fScore[heapIndex[m / 2]]; m /= 2)
									{
										int temp = heapIndex[m / 2];
										heapIndex[m / 2] = heapIndex[m];
										heapIndex[m] = temp;
									}
									break;
								}
							}
						}
					}
				}
			}
			// The search stops as soon as the target is opened, not when it is closed.
			if (visitStamp[destX][destY] == openStamp)
			{
				pathStatus = PATH_SOLVED;
				break;
			}
		}
		// Walks cameFrom back from the target once to count the steps, then again to fill pathXY
		// from the end, summing the terrain costs of the cells entered.
		if (pathStatus == PATH_SOLVED)
		{
			// Count the steps back to the start
			int px = destX;
			int py = destY;
			do
			{
				int prevX = cameFromX[px][py];
				py = cameFromY[px][py];
				px = prevX;
				pathLength++;
			}
			while (px != fromX || py != fromY);
			// Store the path from start to target
			px = destX;
			py = destY;
			int pos = pathLength * 2;
			do
			{
				pos -= 2;
				pathXY[pos] = px;
				pathXY[pos + 1] = py;
				pathCost += getMoveCost(unit, px, py);
				int prevX = cameFromX[px][py];
				py = cameFromY[px][py];
				px = prevX;
			}
			while (px != fromX || py != fromY);
			// An opposing unit on the target is attacked rather than entered, so its tile's cost
			// is taken off.
			if (findUnitAtSide(destX, destY, unit.side ^ 1) != null)
			{
				pathCost -= getMoveCost(unit, destX, destY);
			}
		}
		// Cleared so that canEnter treats no cell as the target outside a search.
		this.targetX = -1;
		this.targetY = -1;
	}

	// Unlocks all levels when the key sequence is entered in the turn menu
	public void checkCheat()
	{
		// Each key that matches the next expected code sets one bit, and any other nonzero key
		// restarts the sequence. After six matches keyBits is 63: every level is listed, maxLevel
		// becomes 8 and a progress save is written.
		if (keyCode == cheatCode[cheatIndex])
		{
			keyBits |= 1 << cheatIndex;
			cheatIndex++;
		}
		else if (keyCode != 0)
		{
			keyBits = 0;
			cheatIndex = 0;
		}
		if (keyBits == 63)
		{
			cheatActivated = true;
			if (soundOptions[2])
			{
				Display.getDisplay(this).vibrate(250);
			}
			keyBits = 0;
			cheatIndex = 0;
			maxLevel = 8;
			saveResult = saveGame(1, true);
		}
		keyCode = 0;
	}

	/**
	 * Static accessors for StateThread, which reads and updates the loading fields through them.
	 */
	static int getPendingState(Strategy2 strategy2)
	{
		return strategy2.pendingState;
	}

	static boolean setLoading(Strategy2 strategy2, boolean b)
	{
		return strategy2.loading = b;
	}

	static int setPendingState(Strategy2 strategy2, int i)
	{
		return strategy2.pendingState = i;
	}
}
