/*
 * Runs a two-sided, turn-based match in the lower half of the screen. The constructor registers
 * the object as the singleton in instance. advance is called repeatedly and loads tables and
 * images one stage per call. loadState fills playerStats and enemyStats from a short array, and
 * beginRound starts play. From then on, update drives a state machine held in the static state
 * byte: setState performs each state's entry work, while runTurn, updateTurn and handleKeyInput do
 * the per-frame work, and paint redraws only the parts whose bits are set in flagBits. Most
 * lookups seek the reader or dataTable streams through Painter.recordIndexes and skipRecords,
 * actionTable rows are indexed by state - 2, and clearStage tears the whole match down again in
 * steps.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Popup {

    /**
     * The live match object. The constructor stores itself here, and static code such as
     * clearStage reaches the fields only through it. clearStage stage 7 sets it back to null,
     * which is why clearStage checks it before touching any field.
     */
    public static Popup instance;

    /* Stored Values */
    public static boolean introPlaying;
    /**
     * Table stream opened from table2.bin in advance stage 15. Nearly every read in this class
     * first positions it, either with seek or through Painter.recordIndexes and skipRecords. A
     * value is therefore only meaningful when it is read straight after its own seek, with no
     * other read of this stream in between.
     */
    public static ByteStream reader;
    public byte mode = -1;
    /**
     * Current state of the match machine. It is static, so every instance shares it. setState
     * writes it and runs the entry work, but some paths assign it directly and skip that work: a
     * refused pick in state 20 restores the previous value, states 32, 33 and 35 are rewritten to
     * 31 and 34, closing state 51 restores interruptedState, and the debug menu restores
     * returnState.
     */
    public static byte state;
    /**
     * Evaluated once, when the class initialises, using whichever font is active at that moment.
     * currentText rises this many pixels above bottomY, and the corner labels are drawn this far
     * above it.
     */
    private static int lineHeight = Renderer.getFontHeight() + 3;
    /**
     * Four entries, where -1 means unset. Entries 0 and 1 hold the two move rows that
     * computeTopRanks ranks, and entries 2 and 3 hold the pixel widths of labelLines 0 and 1.
     * paint skips a side's icon and label rows while entry 0 or 1 is -1. A width of 70 or more
     * makes that label scroll.
     */
    public static int[] barValues;
    /**
     * Makes paint draw the panel even while a layout step is on screen. paint clears it after
     * drawing, and states 0, 1, 25 and 51 clear it as well.
     */
    public static boolean forcePanel;
    /**
     * Rows of shorts read from table3.bin in stage 14. Row 0 holds each side's start x,y and the
     * camera target. Rows 1, 4 and 5 hold the positions updateAnimation moves the sides to, and
     * rows 3 and 6 hold the enemy positions used for matchType 1 and 5.
     */
    public static short[][] positionTable;

    /* Import Values */
    public MapScene board;
    public GameVars dialog;
    
    /**
     * Centre x of the button row that paint draws. States 2 and 3 start it at the screen centre.
     * While animating, paint moves it 6 px left per frame until it reaches the rest position 2 +
     * buttonsWidth / 2.
     */
    public static int animX;
    /**
     * Tells paint to take its buttons branch even when showButtons is false. paint clears it as
     * soon as that branch runs, and states that draw no buttons clear it too.
     */
    private static boolean buttonsRequested;
    /**
     * Last pixel row of the screen, set in stage 0. bottomRow is derived from it.
     */
    public static int screenBottom;
    /**
     * Opened in stage 1 and read only when the match name in nameChars is still null. clearCaches
     * drops the reference once the intro is over.
     */
    public static ByteStream tableDataB;
    
    /* Values in game */
    private boolean counting;
    private char[] nameChars;
    /**
     * Enables the object 24 sprite cycle that update runs every 5000 ms while counting is also
     * set. State 25 and the end states turn it off for the count, and later states turn it back
     * on.
     */
    public boolean periodicSpriteOn;
    /**
     * Index of the next advance stage. It only grows, so once it passes 22 every call goes to the
     * default case.
     */
    private int loadStage;
    /**
     * Set by beginRound. update and paint return at once while it is false. resetRound clears it
     * after placing the wrestlers, which is why a second resetRound does not place them again.
     */
    public boolean running;
    public boolean endMatchRequested;
    /**
     * Set when the match ends through state 47 or when a low opponent is captured. State 63
     * chooses the winning tip text from it and then raises endMatchRequested.
     */
    public boolean matchWon;
    /**
     * Item id granted by tryAcquireItem. State 63 shows its help text once and then puts it back
     * to -1 so the next pass can go on.
     */
    private byte acquiredItem = -1;
    /**
     * Per-tab start and end positions of the state 51 list: index 0 is the move list and index 1
     * the item list. They are built on entering state 51 and set to null on leaving it.
     */
    private byte[] listStarts;
    private byte[] listEnds;
    private byte cursorIndex;
    /**
     * Built on entering state 51. Entry 0 is the move list's current page and entry 2 its page
     * count, so the down arrow shows while they differ. Entry 1 is compared with the list bounds
     * when the cursor crosses a side.
     */
    private byte[] listPages;
    /**
     * One queue per side. Each queue holds pairs of Byte elements: a move key (its row + 62)
     * followed by its progress count. chooseMove advances, adds or drops the pairs, and
     * computeTopRanks reads the keys to rank them.
     */
    public Vector[] actionQueues;
    /**
     * False while updateAnimation is still placing the wrestlers. runTurn takes a pick only after
     * animation phase 1 has set it. State 61 and the end of an attack clear it again.
     */
    public boolean waiting;
    /**
     * Step of updateAnimation. Phase 0 places the sprites and the camera, phase 1 plays their
     * frames and sets waiting. State 61 and the end of an attack reset it to 0.
     */
    public byte phase;
    /**
     * Set by advanceTurn when the turn ends from counter state 24. Instead of opening a fresh
     * turn, advanceTurn then routes through its action switch. Most other turn paths clear it.
     */
    public boolean bonusActive;
    /**
     * Armed at the start of a block for actions 31, 8, 44 and 45 once the attacker has no power
     * left. When the block ends it sends play to a linked scene read from table 233 instead of the
     * normal end of the attack.
     */
    private boolean attackReady;
    /**
     * Built on entering state 51 as a Byte icon key followed by its Slot image. Keys already in
     * Painter.buttonLayout reuse the button sprites, and the others are loaded. handleKeyInput
     * releases only the loaded images when the menu closes.
     */
    private Vector moveIcons;
    /**
     * Milliseconds since the last periodic object 24 sprite. update adds frame time only while
     * counting and periodicSpriteOn are both set.
     */
    private int countingTimer;
    /**
     * Layout sizes set in stage 11. anim is the card width that stage 13 subtracts to get
     * itemWidth. itemHeight, gapWidth, playerY and barHeight size the card row, the power pips and
     * the score meters.
     */
    private short anim;
    private short playerY;
    private short itemWidth;
    private short itemHeight;
    private short gapWidth;
    private short barHeight;
    /**
     * Counter for the pip loop in paint, which leaves it at its last value. Entering state 60 also
     * stores side 0's power here, so the debug select key can tell whether power was edited.
     */
    private int powerLeft;
    private int pipX;
    private int pipY;
    /**
     * Top of the lower panel: half the screen height plus one. Most lower-screen positions in
     * paint are offsets from it.
     */
    public int baseY;
    public int bottomRow;
    /**
     * Button row geometry computed in stage 13. buttonX and buttonY place the slot bar beside the
     * hud image, and buttonsWidth and buttonsHeight come from stage 0.
     */
    public int buttonsCenterY;
    public int buttonX;
    public int buttonY;
    public int buttonsWidth;
    private int buttonsHeight;
    /**
     * Recorded by paint while it draws the score panel and reused when it draws the meters and
     * pips at the same spots. They hold nothing useful before the first score panel has been
     * drawn.
     */
    private int leftMeterX;
    private int rightMeterX;
    private int leftBarX;
    private int rightBarX;
    private int scoreBarY;
    private int meterBaseY;
    /**
     * Asks paint to redraw both score meters and the point pips. paint clears it after one pass,
     * and updateTurn sets it at every point and bar change.
     */
    public boolean needBars = true;
    /**
     * Upper-case text of string 1034. It is drawn under the score panel while neither side has two
     * points and no bar is running.
     */
    private char[] bottomText;
    /**
     * Two text rows drawn in the label bars. They come from the ranked move labels, or from the
     * attacker's attack-move help text while finisherReady is set.
     */
    public char[][] labelLines;
    /**
     * True while computeTopRanks found at least one queued move. It enables the slot icon rows and
     * label bar rows in paint, and redraw requests set dirty bits 9 and 12 only while it is set.
     */
    public boolean hasSpecial = false;    
    /**
     * True when the defender is no longer healthy and the attacker has an attack move. The label
     * bars then fill red instead of green and show that move's text.
     */
    private boolean finisherReady = false;
    /**
     * Horizontal scroll offset of each label bar. It moves 2 px left per frame and wraps, and
     * computeTopRanks resets both entries to 0.
     */
    private static int[] labelScroll = {0, 0};
    /**
     * Added to x 143 for the first slot icon of a row. Stage 11 sets it to 50, so icons start at x
     * 193 and step 25 px to the left.
     */
    private short iconStartOffset;
    /**
     * Set on the player's turn when an attack starts. The next runTurn call runs chooseMove again
     * with the stored action and clears it, and a completed move clears it at once.
     */
    public boolean comboPending;
    /**
     * Whether the attacker's queue was empty when the player's attack started. The first
     * chooseMove call may add queue entries only when this is true, and the pending combo pass in
     * runTurn only when it is false.
     */
    private boolean queueEmpty;
    /**
     * Which tab of the state 51 menu is selected: false for the move list, true for the item list.
     */
    public boolean itemListShown;
    /**
     * Number of set item bits among indices 0 to 16 of GameScreen.ownedItems. Stage 13 counts it,
     * tryAcquireItem raises it, and a matchType 3 loss lowers it.
     */
    public byte ownedItemCount;
    /**
     * Toggled every 500 ms while in state 51. paint draws the scroll arrows only while it is true.
     */
    private boolean blinkOn = true;
    // milliseconds since the cursor blink last toggled
    private int blinkTimer = 0;
    /**
     * Upper-case titles of the two state 51 tabs, loaded on entering the state and dropped on
     * leaving it.
     */
    private char[][] tabLabels;

    /**
     * Loaded by advanceTurn when the turn passes to the opponent and released when it comes back
     * to the player.
     */
    public Slot timerBarImage = null;
    /**
     * Power pip images loaded in stage 12: full for remaining power or a won point, empty for
     * spent power or a missing point, and extra for power above the maximum.
     */
    private Slot fullPipImage = null;
    private Slot emptyPipImage = null;
    private Slot extraPipImage = null;
    /**
     * Its width centres buttonX in stage 13. It is loaded in stage 12 and released in clearStage
     * stage 5.
     */
    public Slot hudImage = null;
    /**
     * buttonE, buttonF and meterImage make up the state 25 score panel. They are loaded on
     * entering state 25, buttonF also in stage 12, and released once updateTurn finds no scene
     * entries left.
     */
    private Slot buttonE = null;
    private Slot buttonF = null;
    public Slot buttonG = null;
    public Slot buttonH = null;
    public Slot buttonI = null;
    public Slot meterImage = null;
    private Slot leftIcon = null;
    private Slot rightIcon = null;
    private Slot buttonM = null;
    /**
     * Portrait slot images of the two sides shown in the card row. Whenever a side's wrestler
     * changes, the old image is released before a new one is built.
     */
    private Slot[] cardIcons;
    /**
     * Per-side index into GameScreen.instance.barImages for the health bar fill: 0 normally, 2
     * while status bit 0x20 is set, and 3 while status bit 0x800 is set.
     */
    private byte[] barIndex;
    /**
     * Thirteen dirty bits read by paint. For example, bit 7 redraws the panel, 1 the buttons, 2
     * the dialog, 3 the score panel, 4 the card row, 5 the health bars, 8 the slot bar, 9 the slot
     * icons, 11 the centre buttons and 12 the label bars.
     */
    public byte[] flagBits;

    /**
     * Set by the prompt blink and cleared by several states. While it is set, paint draws the item
     * slots, except during an attack banner, in the listed states, or while board objects move or
     * animate.
     */
    public boolean confirmed = false;
    /**
     * Flipped by the 500 ms prompt blink on the player's turn. A pick and the one-time screens
     * force it back to true.
     */
    public boolean acceptInput = true;
    private int promptBlinkTimer = 0;
    /**
     * Set when a pick is made and cleared when the label delay ends or by states 5, 14, 15, 26,
     * 47, 48 and 63. While it is set, the prompt blink in update is paused.
     */
    public boolean inMenu = false;
    /**
     * Key index 0 to 3 of the last player pick, passed to drawButtons. 4 is the value used
     * whenever no key is chosen.
     */
    public int chosenSlot = 4;
    /**
     * Set when a low defender can be finished off. update then redraws the buttons every frame,
     * and the next player pick clears it together with slot flags 0 to 2.
     */
    public boolean alertOn = false;
    public boolean animating = false;
    /**
     * Frames counted by update while animating. The button animation ends at 50.
     */
    private int animPos;
    /**
     * Bottom edge used by the rising banner and the corner labels: baseY, or 10 px higher when
     * hard is set.
     */
    private int bottomY;
    /**
     * Move-name banner of a player pick. While rising, update moves currentTextY up to lineHeight
     * above bottomY; while falling, it moves back down. paint clips the text to that band.
     */
    private boolean currentTextRising = false;
    private boolean currentTextFalling = false;
    private int currentTextY;
    private char[] currentText;
    private short currentTextWidth;
    /**
     * Damage or heal text such as -12 or +30. placePopupText positions it, and update raises it
     * one pixel per frame until it is within 15 px of the board top.
     */
    private char[] popupText;
    private int popupTextX = 0;
    private int popupTextY = 0;
    private boolean popupTextShown = false;
    /**
     * -1 until loadState copies it from the data. Values 1 to 5 each enable their own branches
     * throughout the class.
     */
    public byte matchType = -1;
    /**
     * Player turns counted by advanceTurn. AI rule condition 1 holds only while it is 0, and
     * forcedCycle records the cycle that last forced action 7.
     */
    private byte cycle;
    /**
     * True while side 0 is acting under key input. advanceTurn flips it and swaps activeSide with
     * otherSide at the same time.
     */
    public boolean playerTurn;
    /**
     * Set at the start of a round and by advanceTurn. State 61 sends a first turn to the opening
     * choice state 2 or 3 instead of the follow-up states 5, 6, 11 or 13.
     */
    private boolean firstTurn;
    /**
     * The side whose turn it is and the side opposite. Every assignment in this class keeps them
     * as 0 and 1 in some order.
     */
    public byte activeSide;
    public byte otherSide;
    /**
     * Row of enemyStats in use for matchType 3. It is raised after each win and reset to 0 by
     * resetRound.
     */
    public byte opponentIndex;
    /**
     * Turn limit for matchType 4. It starts at 8 and drops by one on each player turn, and at zero
     * the side with the higher score wins.
     */
    private int countdown;
    /**
     * Passed to the constructor. With it, difficulty 1 or 2 leaves the board inactive and freezes
     * experience in adjustStat, and at difficulties 11, 15 and 22 the match ends once opponent 1
     * is low.
     */
    private boolean canCapture;
    private byte forcedCycle;
    /**
     * Two-digit score strings for both sides, built by updateScoreText. It is allocated only for
     * matchType 2 and 4.
     */
    private char[][] scoreLabels;
    /**
     * Columns not listed beside this field: 4 to 7 hold per-level entries from the data, 8 the
     * attack move, 11 the facing value, 12 the meter height during state 25, 13 the points in the
     * current bar contest, 14 the score, and 15 the experience, kept between 0 and 80.
     */
    public short[][] playerStats; // [0]=object index, [1]=status bits,
                                  // [2]=hp, [3]=max hp, [9]=max power,
                                  // [10]=power
    public short[][] enemyStats;
    /**
     * Byte cubes read from table3.bin. Only the debug menu reads them: it treats [node][k][0] as a
     * value and [node][k][1] as the next node.
     */
    private byte[][][] aiTableA;
    private byte[][][] aiTableB;
    /**
     * Per-side flags set by states 6, 11 and 13 and by attacks whose nextState is 11 or 13.
     * updateAnimation and state 61 choose positions and the next state from them.
     */
    public boolean[] hasMoved;
    /**
     * Per-side flag set for the defender on entering states 14 and 15. It triggers a single frame
     * 67 sprite for that side and is cleared once played.
     */
    public boolean[] hasAction;
    public boolean[] isDown;
    public byte sideIndex;
    /**
     * Counts entries into states 14 and 15 within one choice. From the third entry on, or while
     * the defender has status 0x800, the state moves on to 19.
     */
    private byte actionCount;
    public byte lastSlot;
    // a value to add to stat bars every loop
    private byte[] barSteps;
    /**
     * Set on entering state 25 when the action is 32. It selects the count-out branches of the
     * scene table and decides whether counts are shown after each point.
     */
    private boolean isCountingOut;
    /**
     * Set in state 25 when the defender's stat 2 is already 0. The attacker then starts with two
     * points and the score panel stays hidden.
     */
    private boolean gotPoints;
    /**
     * Milliseconds since the last bar step. The bars move once it passes 90.
     */
    private int frameTimer;
    /**
     * False while side 0's bar climbs under player control. A key press sets it, and side 1's bar
     * then runs to strikeTarget.
     */
    private boolean barRunning;
    /**
     * Value side 1's bar stops at. It is rolled from the tables when the player presses the key,
     * or taken from side 0's bar on the one guided turn.
     */
    private byte strikeTarget;
    /**
     * Starts at 1000 so the first bar contest is not paused. It is zeroed at each point, which
     * holds the bars for one second.
     */
    private int pointTimer = 1000;
    /**
     * Static guard so the winner's score grows only once per state 25. Entering state 25 clears
     * it.
     */
    private static boolean scoreReached = false;
    public byte choiceState;
    /**
     * State that was running when state 51 opened. Closing state 51 assigns it straight back to
     * state.
     */
    private byte interruptedState;
    /**
     * Follow-up state read from the action table together with the action. The cost check in
     * setState 20 and the end-of-attack routing both use it.
     */
    public byte nextState;
    /**
     * actionTable row currently shown in the four slots. When it differs from choiceState - 2,
     * setState rebuilds the slots; setting -1 after updateSpecialState returns true forces that
     * rebuild.
     */
    public byte menuPage = 0;
    /**
     * Step counter with several uses: -1 marks a fresh pick entering state 20, 0 the hit pass of
     * state 20, and it also indexes the scene entries in updateTurn and the steps of state 52.
     */
    public byte kickoff;
    /**
     * Action being played. It is read from actionTable, replaced by the completed move from
     * chooseMove, or set directly by states 27 to 35 and by the capture follow-up. advanceTurn
     * resets it to -1.
     */
    public byte action;
    /**
     * Option index within the current actionTable row picked by the AI. A negative or unavailable
     * option makes runTurn take its fallback after 22 frames.
     */
    private byte chosenOption = 0;
    /**
     * For matchType 3, up to SLOT_COUNT item ids granted during the run, with -1 for empty. A loss
     * in state 48 takes those items back.
     */
    private byte[] chosenCodes;
    /**
     * Six bytes per side. Entries 0 to 2 are counter slots: 1 available, 0 not available,
     * NO_DEFEND locked after use. Entries 3 to 5 count how often each slot was unlocked again by a
     * level gain.
     */
    public byte[][] counts;
    /**
     * Corner labels shown for 1500 ms: counterLabel names a counter just used and levelLabel a
     * newly unlocked level. labelsLeftAligned draws them on the left side.
     */
    public boolean counterLabelShown;
    private boolean labelsLeftAligned;
    private boolean levelLabelShown;
    private boolean levelsQueued;
    /**
     * Font height measured in stage 15, used as the vertical gap between the two corner labels.
     */
    private byte labelGap;
    /**
     * Three marks for level labels waiting behind the one on screen. update shows them one at a
     * time.
     */
    private byte[] queuedLevels;
    /**
     * Set when chooseMove returns a completed move. paint then draws the move-name banner and
     * hides the button row, and the end of the attack clears it.
     */
    public boolean attacked;
    /**
     * Text of the attack banner: the attack-move help text, or the label of the completed move.
     * bannerWidth is its width in font 5.
     */
    private char[] nameBuf;
    private char[] counterLabel;
    private char[] levelLabel;
    private int bannerWidth;
    private int labelWidth;
    /**
     * Milliseconds the corner labels have been on screen. It is reset by each new label.
     */
    private int delayTicks;
    /**
     * Time the player has had to choose a counter while defending. Past 3000 ms, choice 3 lets the
     * move land.
     */
    public int counterTimer;
    /**
     * Counter slot the AI defender chose on the player's turn, or 3 for none.
     */
    private byte counterChoice;
    public short arenaWidth;
    public short arenaHeight;
    public short arenaArrowX;
    /**
     * Variant index drawn at random in setState 20 from the count stored for the action. It
     * selects rows in table 233 and the pick text.
     */
    public byte hit;
    /**
     * Set by chooseMove when a completed move hits a defender that is no longer healthy and the
     * attacker has an attack move. The attack then runs that move's sequence, and the flag is
     * cleared at its end.
     */
    public boolean finisherUsed;
    /**
     * Copied from finished on entering state 25. updateTurn consumes it by showing count 1 before
     * the bar contest starts.
     */
    private boolean finisherCountPending;
    /**
     * Four key bits. Option n of a row is picked with keyCodes[n], and the state 21 table holds
     * indexes into this array.
     */
    private static int[] keyCodes;
    /**
     * Rows indexed by state - 2, each a run of action and nextState byte pairs. stage 14,
     * updateHighlights, updateSpecialState and setState 18 write into particular rows.
     */
    public static byte[][] actionTable;
    /**
     * Frames the AI has spent in one choice. Past 22, runTurn takes the last available option
     * instead of waiting for a valid pick.
     */
    private int aiWaitFrames;
    /**
     * Power each side has spent on moves. Every 3 spent grant 5 experience, and the remainder is
     * kept.
     */
    private byte[] powerSpent;
    /**
     * True when either side has a nonzero entry 4 and the difficulty is above 2 or the game has
     * ended. It shows the slot bar, moves the banner baseline 10 px up, and shortens the board in
     * stage 3 and in debug.
     */
    public boolean hard;
    /**
     * Highest level column of side 1 that is set, minus 4, as computed by computeLevelIndex. State
     * 4 uses it as the AI option, and rule condition 6 scales the needed experience by it.
     */
    private byte bestRow;
    /**
     * Countdown hint box of matchType 4. barX, barY and hintBarHeight come from stage 11; barWidth
     * and hintTextWidth come from updateCounterText.
     */
    private short barX;
    private short barY;
    private short barWidth;
    private short hintBarHeight;
    private char[] hintText;
    private byte hintTextWidth;
    /**
     * Vertical places of the dialog title and body, set in stage 13 from the space under baseY.
     */
    private short listY;
    public short dialogY;
    /**
     * Title shown in the dialog states, set in states 56 to 59. listWidth is its width plus 3.
     */
    private char[] hintChars;
    private short listWidth;
    /**
     * Set in states 56 to 59 on the opponent's turn. State 61 then forces one full panel and
     * button redraw.
     */
    private boolean menuOpen;
    /**
     * Set when a level dialog opens in states 56 to 59. State 20 then draws neither panel nor
     * buttons until state 5 clears it.
     */
    private boolean dismissed;
    /**
     * Seventeen counters changed through Painter.updateStatCounters. Entry 0 instead holds the
     * last action counted, so counter 3 grows only when the action changes.
     */
    public byte[] statCounters;
    /**
     * Finishers used on the player's turn in this round. Stat counter 11 is bumped only when it is
     * 1.
     */
    private byte finisherCount;
    /**
     * Set by chooseMove for a finisher and cleared when a new turn starts. It feeds
     * finisherCountPending and the end-of-match counters.
     */
    private boolean finished;
    /**
     * Dialog shown in state 63. It is created on demand and disposed of by resetRound or
     * clearStage stage 1.
     */
    private GameVars resultDialog;
    /**
     * First visible line and highlighted line of the state 60 list. returnState holds the state to
     * go back to when the menu closes.
     */
    private byte debugTopLine;
    private byte debugSelection;
    private byte returnState;
    /**
     * Line labels of the debug list, indexed by debugSelection. The update and describeSetting
     * switches key on these indexes, so reordering the array changes what each line edits.
     */
    private final String[] debugLabels = {"Battle Debug Mode", "", "Player", "", "Life", "Heat", "Crowd Power Points", "", "Opponent", "", "Life", "Heat", "Crowd Power Points", "", "End turn", "End round", "Win the match", "Lose the match", "", "Defence", "", "Crowd Power 1", "Crowd Power 2", "Crowd Power 3", "Crowd Power 4", "", "Control NPC", "", "Debug : The End"};
    /**
     * One value string per debug line, filled by describeSetting. It is empty for lines with
     * nothing to show.
     */
    private String[] debugValues = new String[debugLabels.length];
    /**
     * Debug switch. While it is off, refreshCounters and the debug toggle lock every counter slot
     * with NO_DEFEND.
     */
    private boolean defenceOn = true;
    /**
     * Debug switch that lets key input pick moves on the opponent's turn as well.
     */
    private boolean npcControlled = false;
    /**
     * -1 means no slot item has been picked yet. Once set, it is reused on every later AI turn
     * until a counter state (22 to 24) starts or a queued move fires, which set it back to -1.
     */
    private int pickedItem = -1;
    /**
     * Per-unit override of the AI target id after the game has ended. -1 keeps the table value.
     */
    public static int[] actionRemap = null;
    private static boolean firstPick = true;
    /**
     * Static draw flags shared with other screens. paint sets panelDrawn and cardRowDrawn when it
     * draws those parts, and resetRound sets roundRestarted.
     */
    public static boolean blinkPanelDrawn = true;
    public boolean option2Available = true;
    public static boolean blinkIconDirty = false;
    public static boolean roundRestarted = false;
    /**
     * When set, the AI may pick a slot item even after a scripted option was found. Scripted
     * choice 3 sets it, and a completed move or a counter clears it.
     */
    public static boolean forceItemPick = false;
    public static boolean panelDrawn = false;
    public static boolean cardRowDrawn = false;
    public static boolean blinkPhaseOn = false;
    /**
     * Static, so a scripted choice survives across turns. -1 means nothing is pending, 0 to 2
     * select scripted actions, and 3 only sets forceItemPick. It returns to -1 when the scripted option
     * is not found, or when selectOption is called with resetChoice.
     */
    private static int scriptedChoice = -1;
    /**
     * Weights read once from the dataTable at 8519 and summed by pickWeightedIndex to turn a roll
     * of 1 to 100 into a scripted choice.
     */
    private byte[] cachedTable;
    /**
     * Weights for actions 5 and 6 in state 9. They sum to 100, so a roll of 1 to 100 always picks
     * one of the two.
     */
    private int[] actionWeights = { 50, 50 };

    /**
     * Names for state numbers used by updateAnimation, adjustStat and advanceTurn. Elsewhere the
     * same states are written as literals.
     */
    private static final byte SLOT_COUNT = 3;
    private static final byte STATE_ATTACKING = 2;
    private static final byte STATE_THINKING = 3;
    private static final byte STATE_ATTACK2 = 5;
    private static final byte STATE_ATTACK1 = 6;
    private static final byte STATE_SPECIAL2 = 11;
    private static final byte STATE_MOVE_OUT = 12;
    private static final byte STATE_CHARGE_UP = 13;
    private static final byte STATE_FREEZE = 14;
    private static final byte STATE_FREEZE2 = 15;
    private static final byte STATE_COUNTER1 = 22;
    private static final byte STATE_COUNTER2 = 23;
    private static final byte STATE_COUNTER3 = 24;
    /**
     * Column indexes into the per-side rows of playerStats and enemyStats.
     */
    private static final short STAT_SPRITE = 0;
    private static final short STAT_ATTACK_MOVE = 8;
    private static final short STAT_MAX_POWER = 9;
    private static final short STAT_POWER = 10;
    private static final short STAT_FACING = 11;
    private static final short STAT_SCORE = 14;
    private static final short STAT_EXP = 15;
    /**
     * Extra experience chooseMove grants after a finisher, on top of the move's own table value.
     */
    private static final short EXP_GAIN = 20;
    /**
     * -1 marks no completed move in chooseMove and computeTopRanks, and a locked counter slot in
     * counts.
     */
    private static final byte NO_ATTACK = -1;
    private static final byte NO_DEFEND = -1;
    /**
     * Value 1 used as an offset: chooseMove finds a key's progress byte one element after it, and
     * computeLevelIndex scans columns 7 down to 4.
     */
    private static final byte READY_DELAY = 1;

    /**
     * Only fixed tables are loaded here. Anything that needs the board's size or the match data
     * waits for advance and loadState.
     */
    public Popup(boolean allowCapture, MapScene scene) {
        /* Singleton */
        instance = this;
        board = scene;

        /* Allow the capture */
        canCapture = allowCapture;

        /* Load */
        Painter.aiReader = new ByteStream("WrestlerAI.bin");

        /* Load the table */
        ByteStream table = new ByteStream("table3.bin");
        // Both cubes come from fixed offsets of table3.bin, which stage 14 opens again for the
        // action and position tables.
        aiTableA = Painter.readByteCube(table, 642);
        aiTableB = Painter.readByteCube(table, 714);
        
        // Indexed by option number in runTurn and by table bytes in update state 21, so its order
        // fixes which key picks which option.
        keyCodes = new int[] {
            4096,
            32768,
            8192,
            16384
        };
        
        /* Reset the slot tables */
        Painter.slotTargets = new byte[10];
        Painter.buttonLayout = new byte[10][2];

        // -1 marks an empty slot target and an empty layout entry. paint, runTurn, setState and
        // clearStage all test for it.
        for (byte i = 0; i < Painter.slotTargets.length; ++i) {        
            Painter.slotTargets[i] = -1;
            for (byte j = 0; j < Painter.buttonLayout[i].length; j++) {
                Painter.buttonLayout[i][j] = -1;
            }
        }
    }

    /* Next step */
    public final void advance() {
        // One stage runs per call, and loadStage advances only after the switch. Cases that
        // return early (1 and 3) repeat on the next call. So stage 1 waits until initStage()
        // returns false, and stage 3 waits until introPlaying is false. Past stage 22, each call only
        // pumps the board update.
        switch (this.loadStage) {
            // The board takes the top half of the screen until stage 3 possibly shortens it for
            // hard matches.
            case 0:
                this.board.setBounds((short)0, (short)0, GameScreen.screenWidth, (short)(GameScreen.screenHeight >> 1));
                // All 13 dirty bits start set, so the first paint draws every part.
                this.flagBits = GameUtil.newBitArray(13);
                for (int i = 0; i < 13; ++i) {
                    GameUtil.setBit(this.flagBits, i, true);
                }

                // -1 hides both label rows until computeTopRanks ranks moves.
                barValues = new int[4];
                for (byte i = 0; i < barValues.length; ++i) {
                    barValues[i] = -1;
                }

                screenBottom = GameScreen.screenHeight - 1;
                this.buttonsWidth = 70 + (Painter.getSlotImageDimension((byte)0, 0) << 1);
                // Shift binds looser than minus, so this is (dim - 3) * 2. For a dimension of 10:
                // buttonsWidth 90, buttonsHeight 66 + 14 - 1 = 79.
                this.buttonsHeight = 66 + (Painter.getSlotImageDimension((byte)0, 0) - 3 << 1) - 1;
                // The panel starts one row below the board. For a 320 px screen, baseY is 161.
                this.baseY = (GameScreen.screenHeight >> 1) + 1;
                // For a 320-pixel-high screen: screenBottom 319, baseY 161, bottomRow 319 - 12 -
                // 161 = 146.
                this.bottomRow = screenBottom - 11 - 1 - this.baseY;
                break;
            // initStage returning true means the board still needs another call. The early return
            // skips the loadStage increment, so this stage runs again.
            case 1:
                if (this.board.initStage()) {
                    return;
                }
                // The portrait icons and script are loaded only when an intro is playing;
                // clearCaches frees them in stage 3.
                if (introPlaying) {
                    if (this.leftIcon == null) {
                        this.leftIcon = GameVars.loadIcon((byte)this.playerStats[0][STAT_SPRITE]);
                    }
                    if (this.rightIcon == null) {
                        this.rightIcon = GameVars.loadIcon((byte)this.playerStats[1][STAT_SPRITE]);
                    }
                    if (this.buttonM == null) {
                        this.buttonM = ResourceCache.loadByKey((short)10246, 1);
                    }
                    if (MusicPlayer.musicEnabled) {
                        Painter.updateTracks(14);
                    }
                }

                /* Load the second table */
                tableDataB = new ByteStream("table4.bin");
                break;
            // Mode 6 is set only for the intro; stage 3 switches to the match mode once the intro
            // ends.
            case 2:
                if (introPlaying) {
                    this.board.setMode((short)6, true);
                }
                break;
            // Loading pauses here until the intro ends, so the intro keeps the screen while later
            // stages wait.
            case 3:
                if (!introPlaying) {
                    this.clearCaches();
                    this.board.setMode(mode, true);

                    // A hard match shortens the board by 10 px to leave room for the slot bar,
                    // unless the board already has the short height.
                    if (
                        this.hard 
                        && this.board.height != GameScreen.screenHeight - 93 - 11 + 1
                    ) {
                        this.board.setBounds(
                            (short)0, 
                            (short)0, 
                            GameScreen.screenWidth, 
                            (short)((GameScreen.screenHeight >> 1) - 11 + 1)
                        );
                    }
                } else {
                    return;
                }
                break;
            case 4:
                // One queue per side. resetRound, advanceTurn and chooseMove empty them, and
                // clearStage stage 0 drops them.
                this.actionQueues = new Vector[2];
                for (byte i = 0; i < 2; ++i) {
                    this.actionQueues[i] = new Vector();
                }
                this.moveIcons = new Vector();
                break;
            case 5:
                // Per-side arrays. resetRound later clears them in place rather than reallocating.
                this.hasMoved = new boolean[2];
                this.hasAction = new boolean[2];
                this.isDown = new boolean[2];
                this.statCounters = new byte[17];
                this.barSteps = new byte[2];
                this.powerSpent = new byte[2];
                // Six bytes per side: three counter slots and three unlock counts.
                this.counts = new byte[2][6];
                this.barIndex = new byte[2];
                this.queuedLevels = new byte[3];
                this.labelLines = new char[2][];
                // Painter's sprite arrays are sized here, before stage 12 and setState fill them.
                Painter.arrowSprites = new Slot[4];
                Painter.buttonSprites = new Slot[10];
                break;
            case 6:
            case 7:
                break;
            case 8:
                break;
            case 9:
            case 10:
                break;
            case 11:
                // For a 12 px font: barX 79, barY ((1 + 8 + 12) >> 1) - 5 = 5, anim 75 and
                // barHeight 6.
                this.itemHeight = 57;
                this.gapWidth = 8;
                this.barX = (short)(15 + this.itemHeight + 6 + 1);
                this.hintBarHeight = (short)Renderer.getFontHeight();
                this.barY = (short)((1 + this.gapWidth + this.hintBarHeight >> 1) - 3 - 2);

                this.anim = (short)(this.itemHeight + 3 + 15);
                this.playerY = 17;
                this.barHeight = (short)(this.playerY - this.gapWidth - 3);
                this.arenaWidth = (short)((GameScreen.screenWidth >> 1) - 9);
                this.arenaHeight = (short)(Renderer.getFontHeight() + 2 << 1);
                // For a 240-pixel-wide screen: arenaWidth 111, arenaArrowX ((111 - 33) >> 1) + 3 = 42.
                this.arenaArrowX = (short)((this.arenaWidth - 33 >> 1) + 3);
                
                /* Default */
                this.iconStartOffset = 50;
                break;
            case 12:
                // Each image is loaded only if it is still null, so a repeated stage does not load
                // it twice.
                if (this.fullPipImage == null) {
                    this.fullPipImage = ResourceCache.loadByKey((short)10245, 1);
                }
                if (this.emptyPipImage == null) {
                    this.emptyPipImage = ResourceCache.loadById(675358725, 1);
                }
                if (this.extraPipImage == null) {
                    this.extraPipImage = ResourceCache.loadById(675424261, 1);
                }
                if (this.hudImage == null) {
                    this.hudImage = ResourceCache.loadByKey((short)10242, 1);
                }
                if (Painter.arrowImage == null) {
                    Painter.arrowImage = ResourceCache.loadByKey((short)5125, 1);
                }
                if (this.buttonF == null) {
                    this.buttonF = ResourceCache.loadByKey((short)5128, 1);
                }
                if (this.buttonG == null) {
                    this.buttonG = ResourceCache.loadByKey((short)10244, 1);
                }
                if (this.buttonI == null) {
                    this.buttonI = ResourceCache.loadByKey((short)10248, 1);
                }
                if (this.buttonH == null) {
                    this.buttonH = ResourceCache.loadById(675489796, 1);
                }
                // Four bar image slots. refreshSlotCache fills them, and indexes 2 and 3 are the
                // status-coloured fills selected by barIndex.
                if (GameScreen.instance.barImages == null) {
                    GameScreen.instance.barImages = new Slot[4];
                }

                Painter.refreshSlotCache(0);
                Painter.refreshSlotCache(1);
                // Both health bars start with the normal fill.
                this.barIndex[1] = this.barIndex[0] = 0;
                break;
            case 13:
                // With baseY 161 and buttonsHeight 79, buttonsCenterY is 161 + 12 + 39 + 1 = 213.
                this.buttonsCenterY = this.baseY + 12 + (this.buttonsHeight >> 1) + 1;
                // Centres the hud image and then moves 80 px left. On a 240 px screen with a 60 px
                // hud, buttonX is 10.
                this.buttonX = (GameScreen.screenWidth >> 1) - 1 - (((Image)this.hudImage.data).getWidth() >> 1) - 80 + 1;
                this.buttonY = this.baseY - 11 + 1;
                // With anim 75 and board.x 0 on a 240 px screen, itemWidth is 240 - 80 = 160. Side
                // 1's card starts that far to the right.
                this.itemWidth = (short)(GameScreen.screenWidth - (this.anim + 2 + 3 + (this.board.x << 1)));

                // The free space under the 58 px dialog is split into thirds. With bottomRow 146
                // the gap is 29, so listY is baseY + 32 and dialogY is 21 px lower.
                int gap = (this.bottomRow - 58) / 3;
                this.listY = (short)(this.baseY + gap + 3);
                this.dialogY = (short)(this.listY + 15 + 6);

                this.ownedItemCount = 0;
                // Counts the set bits among the 17 item flags, the same count as statCounters has
                // entries.
                for (byte i = 0; i < 17; ++i) {
                    if (GameUtil.getBit(GameScreen.ownedItems, i)) {
                        ++this.ownedItemCount;
                    }
                }

                this.bottomText = Painter.loadString(1034).toUpperCase().toCharArray();
                break;
            case 14:
                ByteStream table;
                // Rows 0 and up of table3.bin at offset 0 form the action table, and offset 390
                // holds replacement rows for particular match types.
                actionTable = Painter.readByteTable(table = new ByteStream("table3.bin"), 0);
                byte[][] parts = Painter.readByteTable(table, 390);

                // matchType 5 replaces rows 0, 9 and 13 of the action table, and matchType 1 replaces
                // row 5, with rows read from offset 390.
                if (this.matchType == 5) {
                    actionTable[0] = parts[0];
                    actionTable[9] = parts[1];
                    actionTable[13] = parts[2];
                } else if (this.matchType == 1) {
                    actionTable[5] = parts[3];
                }

                // Mode 0 loads positions from offset 266 without counting. Any other mode
                // uses offset 142 and enables counting, which stage 16 and resetRound check.
                if (mode == 0) {
                    positionTable = Painter.readShortTable(table, 266);
                    this.counting = false;
                } else {
                    positionTable = Painter.readShortTable(table, 142);
                    this.counting = true;
                }
                break;
            case 15:
                this.updateHighlights();
                // The main reader opens here, after updateHighlights has patched actionTable rows
                // 0 and 1 and before any state reads from it.
                reader = new ByteStream("table2.bin");

                // Slots 0 to 3 start unflagged with fresh images.
                for (byte i = 0; i <= 3; ++i) {
                    Painter.setSlotFlag(i, false);
                    Painter.refreshSlotCache(i);
                }
                
                // Only matchType 3 keeps chosen codes, and -1 marks an unchosen entry. resetRound
                // clears them the same way.
                if (this.matchType == 3) {
                    this.chosenCodes = new byte[SLOT_COUNT];
                    for (byte i = 0; i < SLOT_COUNT; ++i) {
                        this.chosenCodes[i] = -1;
                    }
                }
        
                // labelGap is measured with font pair 9, the font set just before it.
                GameVars.setFonts(9, 9);
                this.labelGap = (byte)Renderer.getFontHeight();
                break;
            case 16:
                // With counting on, object 24 is loaded and placed at 175,75 with frame 30, and
                // the periodic sprite cycle starts.
                if (this.counting) {
                    this.board.loadSprite((byte)24, false);
                    this.board.addSprite((byte)24, (short)175, (short)75, (byte)2, (short)30, (byte)2, false, (byte)-1, true, true, false);
                    this.periodicSpriteOn = true;
                }
                break;
            case 17:
                // The wrestler sprites are loaded and locked, so the board keeps them between
                // scenes.
                this.board.loadSprite((byte)this.playerStats[0][STAT_SPRITE], true);
                this.board.setLocked((byte)this.playerStats[0][STAT_SPRITE], true);
                break;
            case 18:
                this.board.loadSprite((byte)this.playerStats[1][STAT_SPRITE], true);
                this.board.setLocked((byte)this.playerStats[1][STAT_SPRITE], true);
                break;
            case 19:
            case 20:
                break;
            case 21:
                this.board.setPhase((short)0);
                this.cardIcons = new Slot[2];
                // Side 0's card image is built with flag true and side 1's with false. resetRound
                // and state 53 pass side == 0 the same way.
                this.cardIcons[0] = Painter.createSlotImage((byte)2, 13, 13, null, this.playerStats[0][STAT_SPRITE], true);
                this.cardIcons[1] = Painter.createSlotImage((byte)2, 13, 13, null, this.playerStats[1][STAT_SPRITE], false);
                break;
            case 22:
                break;

            default:
                // Past loading, each call only pumps the board while a round runs and the board is
                // busy.
                if (this.running && this.board.isBusy()) {
                    this.board.update(0);
                }
                break;
        }

        /* Increment */
        ++this.loadStage;
    }

    /* Place both wrestlers at their start positions */
    private void placeAtStart(boolean animate, boolean skipIfBusy) {
        // With skipIfBusy set, placement is skipped while the board is still busy, and no state is
        // changed.
        if (skipIfBusy && this.board.isBusy()) {
            return;
        }

        // Without a position table, sprite placement and the camera target are skipped, but the
        // flags and state still reset.
        if (positionTable != null) {
            for (byte i = 0; i < 2; ++i) {
                // positionTable row 0 holds x,y pairs per side at columns 2i and 2i+1, and the camera
                // target at columns 4 and 5. Rows 3 and 6 hold opponent positions for matchType 1
                // and 5.
                this.board.addSprite((byte)this.playerStats[i][STAT_SPRITE], positionTable[0][i << 1], positionTable[0][(i << 1) + 1], (byte)2, (short)0, (byte)this.playerStats[i][STAT_FACING], true, (byte)-1, true, animate, true);
                if (this.matchType == 1) {
                    this.board.addSprite((byte)this.enemyStats[i][STAT_SPRITE], positionTable[3][i << 1], positionTable[3][(i << 1) + 1], (byte)1, (short)135, (byte)this.playerStats[i][STAT_FACING], true, (byte)-1, true, false, true);
                    this.board.setPortrait((byte)this.enemyStats[i][STAT_SPRITE], (byte)-1);
                } else if (this.matchType == 5) {
                    this.board.addSprite((byte)this.enemyStats[i][STAT_SPRITE], positionTable[6][i << 1], positionTable[6][(i << 1) + 1], (byte)2, (short)135, (byte)this.playerStats[i][STAT_FACING], true, (byte)-1, true, false, true);
                }
            }
            this.board.setTarget(positionTable[0][4], positionTable[0][5], !animate, true, (short)2);
        }

        // kickoff 0 is the value state 61 and its successors expect at the start of a turn.
        this.kickoff = 0;
        this.clearCaches();
        this.periodicSpriteOn = true;
        GameUtil.setBit(this.flagBits, 7, true);

        // Bottom bar buttons for a running match.
        GameScreen.buttonStates[2] = 5;
        GameScreen.buttonStates[0] = 1;
        GameScreen.bottomBarDirty = true;
        setState(61);
    }

    /**
     * Expects data[0] to be the intro flag, data[1] the match type, data[2] the mode and data[3]
     * the number of 8-short records. Records start at data[4]: side 0, then side 1 at data[12],
     * then opponents from data[20]. Each record holds sprite, max life, max power, attack move and
     * the level entries.
     */
    public final void loadState(short[] data) {
        introPlaying = data[0] != 0;
        this.matchType = (byte)data[1];
        mode = (byte)data[2];
        this.playerStats = new short[2][16];

        for (byte i = 0; i < 2; ++i) {
            // For side 1, (i << 3) is 8, so its record starts at data[12].
            this.playerStats[i][STAT_SPRITE] = data[4 + (i << 3)];
            this.playerStats[i][3] = data[5 + (i << 3)];
            this.playerStats[i][STAT_MAX_POWER] = data[6 + (i << 3)];
            // Life and power start full.
            this.playerStats[i][2] = this.playerStats[i][3];
            this.playerStats[i][STAT_POWER] = this.playerStats[i][STAT_MAX_POWER];
            // Column 11 holds the side number plus one (1 or 2), and placeAtStart passes it to
            // addSprite.
            this.playerStats[i][STAT_FACING] = (short)(i + 1);
            this.playerStats[i][STAT_ATTACK_MOVE] = data[7 + (i << 3)];

            // Level entries go to columns 4 onward, one per entry of
            // GameScreen.instance.levelData.
            for (byte j = 0; j < GameScreen.instance.levelData.length; ++j) {
                this.playerStats[i][j + 4] = data[j + 8 + (i << 3)];
            }
        }

        // The board stays inactive only for difficulty 1 or 2 when capture is allowed.
        this.board.setActive(
            GameScreen.instance.difficulty < 1 
            || GameScreen.instance.difficulty > 2 
            || !this.canCapture
        );

        switch (this.matchType) {
            default:
                break;
            case 3:
            case 5:
            case 1:
                // Opponent rows take only the first nine columns, so max power is not copied for
                // them.
                int offset = 0;
                if (this.matchType == 3) {
                    // For matchType 3, row 0 is a copy of side 1's record, data[12..], and the
                    // data[3]-2 extra opponents follow at offset 1. resetRound copies row 0 back
                    // when the first opponent returns.
                    this.enemyStats = new short[data[3] - 2 + 1][9];
                    offset = 1;

                    this.enemyStats[0][STAT_SPRITE] = data[12];
                    this.enemyStats[0][3] = data[13];
                    this.enemyStats[0][STAT_ATTACK_MOVE] = data[15];

                    for (int j = 0; j < GameScreen.instance.levelData.length; ++j) {
                        this.enemyStats[0][j + 4] = data[j + 16];
                    }
                    this.enemyStats[0][2] = this.enemyStats[0][3];

                } else {
                    // matchType 1 and 5 index these rows by side, so data[3] - 2 must be at least
                    // 2 for them.
                    this.enemyStats = new short[data[3] - 2][9];
                }

                // The extra records are laid out like the side records, 8 shorts each from
                // data[20].
                for (byte i = 0; i < data[3] - 2; ++i) {
                    this.enemyStats[i + offset][STAT_SPRITE] = data[20 + (i << 3)];
                    this.enemyStats[i + offset][3] = data[21 + (i << 3)];
                    this.enemyStats[i + offset][STAT_ATTACK_MOVE] = data[23 + (i << 3)];

                    for (int j = 0; j < GameScreen.instance.levelData.length; ++j) {
                        this.enemyStats[i + offset][j + 4] = data[j + 24 + (i << 3)];
                    }
                    this.enemyStats[i + offset][2] = this.enemyStats[i + offset][3];
                }
                break;
            // Case 4 falls through into case 2, so matchType 4 also builds the score labels.
            case 4:
                this.countdown = 8;
                updateCounterText();
            case 2:
                this.scoreLabels = new char[2][];   
                updateScoreText();
                break;
        }
        // Example: side 0 with level entry 1 at difficulty 3 makes the match hard, and so does any
        // difficulty once the game has ended.
        this.hard = (this.playerStats[0][4] != 0 || this.playerStats[1][4] != 0) && (GameScreen.instance.difficulty > 2 || GameScreen.instance.ended);
    }

    /* Start game */
    public final void beginRound() {
        this.activeSide = 0;
        this.otherSide = 1;
        this.opponentIndex = 0;
        this.playerTurn = true;
        this.firstTurn = true;
        state = 0;
        running = true;
        GameUtil.setBit(this.flagBits, 7, true);
        if (this.hard) {
            GameUtil.setBit(this.flagBits, 8, true);
        }
    }

    /* Reset the round state */
    public final void resetRound() {
        // The counting sprite is placed again with frame 30, as in stage 16.
        if (this.counting) {
            this.board.addSprite((byte)24, (short)175, (short)75, (byte)2, (short)30, (byte)2, false, (byte)-1, true, true, false);
            this.periodicSpriteOn = true;
        }
        this.board.paused = false;

        /* Reset */
        this.aiWaitFrames = 0;
        this.animPos = 0;
        this.playerTurn = true;
        this.activeSide = 0;
        this.otherSide = 1;
        this.animating = false;
        this.finisherCountPending = false;
        this.bonusActive = false;
        this.finished = false;
        this.chosenSlot = 4;
        this.gotPoints = false;
        this.alertOn = false;
        this.matchWon = false;
        this.waiting = false;
        this.endMatchRequested = false;
        this.attacked = false;
        this.option2Available = true;
        roundRestarted = true;
        this.phase = 0;

        /* Bring back the first opponent */
        if (this.opponentIndex != 0 && this.matchType == 3) {
            this.board.removeSprite((byte)this.playerStats[1][STAT_SPRITE], true);
            this.opponentIndex = 0;
            if (instance.enemyStats != null) {
                for (byte i = 0; i < 9; ++i) {
                    // Only the first nine columns come from enemyStats. The rest of side 1's row,
                    // such as score and experience, is cleared further down.
                    instance.playerStats[1][i] = instance.enemyStats[instance.opponentIndex][i];
                }
            }
            this.board.loadSprite((byte)this.playerStats[1][STAT_SPRITE], true);
            this.board.setLocked((byte)this.playerStats[1][STAT_SPRITE], true);

            if (this.cardIcons[this.otherSide] != null) {
                this.cardIcons[this.otherSide] = ResourceCache.release(this.cardIcons[this.otherSide].index);
            }
            this.cardIcons[this.otherSide] = Painter.createSlotImage((byte)2, 13, 13, null, this.playerStats[this.otherSide][STAT_SPRITE], this.otherSide == 0);
        }

        this.acquiredItem = -1;
        this.menuPage = 0;
        // The matchType 4 turn limit restarts at 8.
        this.countdown = 8;
        this.cycle = 0;
        this.choiceState = 0;
        this.interruptedState = 0;
        this.finisherCount = 0;

        // The result dialog of a previous round is freed.
        GameScreen.instance.blockCount = 0;
        if (this.resultDialog != null) {
            this.resultDialog.dispose();
            this.resultDialog = null;
        }

        // GameScreen flag 10 marks a lost match, so a new round clears it.
        GameUtil.setBit(GameScreen.instance.flags, 10, false);

        for (byte i = 0; i < 2; ++i) {
            if (this.actionQueues != null && this.actionQueues[i] != null) {
                this.actionQueues[i].removeAllElements();
            }

            if (this.hasMoved != null) {
                this.hasMoved[i] = false;
            }
            if (this.hasAction != null) {
                this.hasAction[i] = false;
            }
            if (this.isDown != null) {
                this.isDown[i] = false;
            }
            if (this.powerSpent != null) {
                this.powerSpent[i] = 0;
            }
            if (this.playerStats != null) {
                // Column 1 holds status bits. Clearing it ends every timed status at once.
                this.playerStats[i][1] = 0;
                this.playerStats[i][STAT_SCORE] = 0;
                this.playerStats[i][STAT_EXP] = 0;
                this.playerStats[i][2] = this.playerStats[i][3];
                this.playerStats[i][STAT_POWER] = this.playerStats[i][STAT_MAX_POWER];
            }
            if (this.counts != null) {
                for (byte j = 0; j < this.counts[i].length; ++j) {
                    this.counts[i][j] = 0;
                }
            }
        }

        // Opponents keep their maximum and get full life back.
        if (this.enemyStats != null) {
            for (byte i = 0; i < this.enemyStats.length; ++i) {
                this.enemyStats[i][1] = 0;
                this.enemyStats[i][2] = this.enemyStats[i][3];
            }
        }
        if (this.queuedLevels != null) {
            for (byte i = 0; i < this.queuedLevels.length; ++i) {
                this.queuedLevels[i] = 0;
            }
        }
        if (this.statCounters != null) {
            for (byte i = 0; i < this.statCounters.length; ++i) {
                this.statCounters[i] = 0;
            }
        }
        if (this.barIndex != null) {
            this.barIndex[1] = this.barIndex[0] = 0;
        }

        // Status-coloured bar fills 2 and 3 are released; stage 12 and the status states load them
        // again.
        if (GameScreen.instance.barImages != null) {
            if (GameScreen.instance.barImages[3] != null) {
                GameScreen.instance.barImages[3] = ResourceCache.release(GameScreen.instance.barImages[3].index);
            }

            if (GameScreen.instance.barImages[2] != null) {
                GameScreen.instance.barImages[2] = ResourceCache.release(GameScreen.instance.barImages[2].index);
            }
        }

        if (this.matchType == 3 && this.chosenCodes != null) {
            for (byte i = 0; i < this.chosenCodes.length; ++i) {
                this.chosenCodes[i] = -1;
            }
        }
        if (barValues != null) {
            for (byte i = 0; i < barValues.length; ++i) {
                barValues[i] = -1;
            }
        }

        // placeAtStart runs only when a round was running and state is not 1. running is cleared
        // afterwards, so a second call skips this block.
        if (this.running) {
            if (this.board != null) {
                this.board.setPhase((short)0);
            }

            if (this.matchType == 4) {
                updateCounterText();
            }
            if (state != 1) {
                this.placeAtStart(false, false);
                GameUtil.setBit(this.flagBits, 7, true);
                GameUtil.setBit(this.flagBits, 11, true);
                this.running = false;
            }
        }
        // updateHighlights reopens or closes options 1 and 2 of the first two rows, and
        // computeLevelIndex refreshes bestRow.
        this.updateHighlights();

        this.computeLevelIndex();
    }

    // Draws every part of the screen whose dirty bit in flagBits is set, depending on the current state.
    public final void paint(Graphics graphics) {
        // Any exception thrown while drawing ends the frame quietly. The dirty bits still set are
        // drawn again on the next frame.
        try {
            if (!running) {
                return;
            }
            // A full redraw request marks every part dirty before the state decides what to show.
            if (GameScreen.redrawAll && instance.flagBits != null) {
                for (byte bit = 0; bit < 13; bit++) {
                    GameUtil.setBit(instance.flagBits, bit, true);
                }
            }
            boolean drawBoard = true;
            boolean showButtons = false;
            boolean showDialog = false;
            int showScorePanel = 0;
            // The card row and health bars appear only when dirty and while Painter.animFrame is
            // -1.
            boolean showCardRow = (GameUtil.getBit(flagBits, 4) || GameScreen.redrawAll || MapScene.needsRedraw)
                    && Painter.animFrame == -1;
            boolean showHealthBars = (GameUtil.getBit(flagBits, 5) || GameScreen.redrawAll || MapScene.needsRedraw)
                    && Painter.animFrame == -1;
            boolean showHint = matchType == 4 && showCardRow && Painter.animFrame == -1;
            boolean redrawPanel = false;
            // The slot bar needs a hard match and dirty bit 8. The slot icons and label bars need
            // hasSpecial, their dirty bit and no running animation.
            int showSlotBar = hard && GameUtil.getBit(flagBits, 8) ? 1 : 0;
            int showScoreBars = 0;
            boolean showCenterButtons = false;
            int showSlotIcons = hasSpecial && GameUtil.getBit(flagBits, 9) && Painter.animFrame == -1 ? 1 : 0;
            int showLabelBars = hasSpecial && GameUtil.getBit(flagBits, 12) && Painter.animFrame == -1 ? 1 : 0;
            // Each frame starts with a clip covering the whole screen.
            graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            switch (state) {
                case 0:
                case 1:
                    showCardRow = false;
                    showHealthBars = false;
                    showHint = false;
                    if (introPlaying) {
                        showSlotBar = 0;
                    }
                    // This case consumes bit 7 and draws the panel itself. It also clears
                    // redrawPanel and forcePanel so the shared panel step further down does not
                    // draw it a second time.
                    if (GameUtil.getBit(flagBits, 7)) {
                        GameUtil.setBit(flagBits, 7, false);
                        redrawPanel = false;
                        forcePanel = false;
                        buttonsRequested = false;
                        Painter.drawPanel(0, this.baseY, bottomRow - 1, GameScreen.panelTileCount, true, true);
                        if (introPlaying) {
                            showSlotBar = 0;
                            Painter.drawScript(65 + GameScreen.originX, 145 + (GameScreen.originY << 1), 44, 54,
                                    (byte) 13, 11);
                            Renderer.drawImage(leftIcon, 65 + GameScreen.originX + 3,
                                    145 + (GameScreen.originY << 1) + 3);
                            Painter.drawScript(130 + GameScreen.originX, 145 + (GameScreen.originY << 1), 44, 54,
                                    (byte) 13, 11);
                            Renderer.drawImage(rightIcon, 130 + GameScreen.originX + 3,
                                    145 + (GameScreen.originY << 1) + 3);
                            Renderer.drawImage(buttonM, 111 + GameScreen.originX, 165 + (GameScreen.originY << 1));
                            GameVars.setFonts(0, 6);
                            // The name is loaded once and then cached. Its table slot is matchType +
                            // 2 shorts from 2456, so matchType 2 reads 2464. A later change of
                            // matchType does not reload it.
                            if (this.nameChars == null) {
                                tableDataB.seek(2456 + 2 * (matchType + 2));
                                this.nameChars = Painter.loadString(tableDataB.readShort()).toCharArray();
                            }
                            int nameWidth = Renderer.measureText(this.nameChars, 0, this.nameChars.length);
                            int nameY = 145 + (GameScreen.originY << 1) + 48 + 3 + 2;
                            Painter.drawScript((GameScreen.screenWidth - nameWidth >> 1) - 6, nameY + 3,
                                    nameWidth + 12 - 2, 18, (byte) 12, 8);
                            Painter.drawScript((GameScreen.screenWidth - nameWidth >> 1) - 3, nameY + 6,
                                    nameWidth + 6 - 2, 12, (byte) 8, 2);
                            Renderer.drawText(this.nameChars, 0, this.nameChars.length,
                                    GameScreen.screenWidth - nameWidth >> 1, nameY + 6);
                        }
                    }
                    break;
                // States 2 and 3 are the opening choices, and 18 is a choice with three options.
                case 2:
                case 3:
                case 18:
                    redrawPanel = GameUtil.getBit(flagBits, 7);
                    // On the player's turn, states 2 and 3 show only the centre buttons. State 18 shows the
                    // regular buttons instead.
                    if (playerTurn && state != 18) {
                        showCenterButtons = GameUtil.getBit(flagBits, 11) || GameUtil.getBit(flagBits, 7);
                        break;
                    }
                    if (playerTurn && state == 18) {
                        showButtons = redrawPanel || GameUtil.getBit(flagBits, 1);
                    }
                    break;
                // State 4 lists level options and shows the button row only when no attack banner
                // is up.
                case 4:
                    if (playerTurn) {
                        redrawPanel = GameUtil.getBit(flagBits, 7);
                        // buttonsRequested is given the same value as showButtons, so the buttons
                        // branch further down runs.
                        showButtons = buttonsRequested = !attacked && (redrawPanel || GameUtil.getBit(flagBits, 1));
                    }
                    break;
                case 5:
                case 6:
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                    redrawPanel = GameUtil.getBit(flagBits, 7);
                    showButtons = buttonsRequested = !attacked && (redrawPanel || GameUtil.getBit(flagBits, 1));
                    break;
                case 20:
                    // With choiceState 2 or 3 during the animation, and without a forced redraw,
                    // buttons and panel are redrawn every frame. The board is redrawn only when
                    // MapScene needs it.
                    if (choiceState != 2 && choiceState != 3 || GameScreen.redrawAll || !animating) {
                        // dismissed suppresses both the panel and the buttons.
                        redrawPanel = dismissed ? false : GameUtil.getBit(flagBits, 7);
                        showButtons = !attacked && !dismissed ? redrawPanel || GameUtil.getBit(flagBits, 1) : false;
                        if (dismissed) {
                            buttonsRequested = false;
                        }
                        if (!finisherUsed && !attacked) {
                            break;
                        }
                        showCenterButtons = false;
                        showButtons = false;
                        buttonsRequested = false;
                        showHealthBars = false;
                        showCardRow = false;
                        showHint = false;
                        break;
                    }
                    drawBoard = MapScene.needsRedraw;
                    showButtons = true;
                    redrawPanel = true;
                    break;
                // While the opponent attacks, the slot bar and the defender's buttons are redrawn.
                case 21:
                    showSlotBar = !GameUtil.getBit(flagBits, 8) && !GameScreen.redrawAll ? 0 : 1;
                    if (!playerTurn) {
                        showButtons = GameUtil.getBit(flagBits, 1) || GameUtil.getBit(flagBits, 7);
                        redrawPanel = GameUtil.getBit(flagBits, 7);
                    }
                    break;
                // The counter states redraw the buttons whenever the panel is redrawn, plus the
                // slot bar when it is dirty.
                case 22:
                case 23:
                case 24:
                    redrawPanel = GameUtil.getBit(flagBits, 7);
                    showButtons = GameUtil.getBit(flagBits, 1) || redrawPanel;
                    showSlotBar = !GameUtil.getBit(flagBits, 8) && !GameScreen.redrawAll ? 0 : 1;
                    break;
                // During the bar contest, the score panel is drawn instead of the buttons unless
                // gotPoints skipped the contest.
                case 25:
                    forcePanel = false;
                    buttonsRequested = false;
                    redrawPanel = GameUtil.getBit(flagBits, 7);
                    if (!gotPoints) {
                        showScoreBars = 1;
                        showScorePanel = !GameUtil.getBit(flagBits, 3) && !redrawPanel ? 0 : 1;
                        // Screen 52 is shown once, guarded by option 43, after option 42 or 46 has
                        // been set.
                        if (!GameScreen.hasOption((byte) 43)
                                && (GameScreen.hasOption((byte) 42) || GameScreen.hasOption((byte) 46))) {
                            GameScreen.setOption((byte) 43, true);
                            Painter.showScreen(52);
                        }
                    }
                    break;
                // Dialog states draw the dialog box and hide the buttons.
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                case 44:
                case 45:
                case 46:
                    showButtons = false;
                    buttonsRequested = false;
                    showDialog = true;
                    break;
                // State 49 redraws the panel only while GameScreen flag 20 or 21 is set, and flag
                // 21 also asks for the buttons.
                case 49:
                    if (GameScreen.hasFlag((byte) 20) || GameScreen.hasFlag((byte) 21)) {
                        if (GameScreen.hasFlag((byte) 21)) {
                            buttonsRequested = true;
                        }
                        redrawPanel = GameUtil.getBit(flagBits, 7);
                    }
                    if (state != 49) {
                        showSlotBar = 0;
                        break;
                    }
                    showSlotBar = !GameUtil.getBit(flagBits, 8) && !GameScreen.redrawAll ? 0 : 1;
                    break;
                case 51:
                    {
                        forcePanel = false;
                        confirmed = false;
                        drawBoard = false;
                        redrawPanel = false;
                        showSlotBar = 0;
                        showSlotIcons = 0;
                        showLabelBars = 0;
                        showHint = false;
                        showCardRow = false;
                        showHealthBars = false;
                        // side is 1 for the item list and 0 for the move list. The arrays built on
                        // entering state 51 are indexed by it.
                        byte side = (byte) (itemListShown ? 1 : 0);
                        GameScreen.instance.drawHeader(3);
                        GameVars.resetFont();
                        // First row below the header, one text line and 6 px down from y 48.
                        int rowY = 48 + Renderer.getFontHeight() + 6 - 1;
                        Painter.drawScript(0, rowY - 1, GameScreen.screenWidth, GameScreen.screenHeight - 11 - 2,
                                (byte) 3, 2);
                        // The loop always draws the selected tab last. With itemListShown false it
                        // draws tab 0 then tab 1 (selected), and with itemListShown true it draws tab
                        // 1 then tab 0 (selected). Because the tabs overlap, the selected one ends
                        // up on top.
                        for (byte tab = (byte) (itemListShown ? 1 : 0); itemListShown ? tab >= 0 : tab < 2;
                                tab = (byte) (itemListShown ? tab - 1 : tab + 1)) {
                            boolean selected = (!itemListShown || tab != 1) && (itemListShown || tab != 0);
                            char[] label = tabLabels[tab];
                            int tabWidth;
                            // A tab is as wide as its label plus 9 px, but never narrower than
                            // half the screen plus 3, so the two tabs overlap in the middle.
                            if ((tabWidth = 10 + Renderer.measureText(label, 0, label.length) - 1)
                                    < (GameScreen.screenWidth >> 1) + 3) {
                                tabWidth = (GameScreen.screenWidth >> 1) + 3;
                            }
                            // Tab 0 is right-aligned and tab 1 sits at the left edge.
                            int tabX = tab == 0 ? GameScreen.screenWidth - tabWidth : 0;
                            if (selected) {
                                GameVars.setFonts(0, 6);
                            } else {
                                GameVars.setUnselectedFonts();
                            }
                            MenuScreen.drawPanel(tabX, tabWidth, 48, 16, null, false, false, true, !itemListShown,
                                    itemListShown, selected, !itemListShown, itemListShown, false);
                            Renderer.drawText(label, 0, label.length, tabX + 5, 51);
                        }
                        // The body panel starts below the tabs and stops above the bottom bar.
                        Painter.drawPanel(0, rowY + 2, GameScreen.screenHeight - rowY - 11 - 6 + 1,
                                GameScreen.panelTileCount, true, true);
                        rowY += 15;
                        Painter.drawScript(4, rowY - 3, GameScreen.screenWidth - 14 + 1 + 6, 194, (byte) 12, 8);
                        Painter.drawScript(7, rowY, GameScreen.screenWidth - 14 + 1, 188, (byte) 8, 2);
                        // rowY now sits at the bottom of the 194 px list frame, where the down
                        // arrow is drawn.
                        rowY += 194;
                        if (blinkOn) {
                            // For the move list, the down arrow shows while the current page
                            // differs from the page count.
                            boolean moreBelow = listPages[side] != listPages[side + 2];
                            if (itemListShown) {
                                // The item list has more below while fewer than all its entries
                                // fit from listStarts[1] onward, five at a time.
                                moreBelow = listStarts[1] + 5 < (playerStats[0][STAT_SPRITE] == 1 ? ownedItemCount : 1);
                            }
                            if (moreBelow) {
                                Painter.drawSlotImage(GameScreen.screenWidth - 14 + 1 - 10, rowY + 3, (byte) 3, 0,
                                        true, true, (byte) 0, (byte) 0);
                            }
                            // The up arrow shows once the list has been scrolled.
                            if (listStarts[side] != 0) {
                                Painter.drawSlotImage(GameScreen.screenWidth - 14 + 1 - 10, rowY - 188 - 6 - 10,
                                        (byte) 1, 0, true, true, (byte) 0, (byte) 0);
                            }
                        }
                        int cellX = 11;
                        int cellY = 87;
                        if (!itemListShown) {
                            byte row = listStarts[0];
                            // At most rows 0 to 14 are listed, and only those below
                            // levelTable[rank][3].
                            while (row < listEnds[0] && row <= 14) {
                                if (row < GameScreen.levelTable[GameScreen.rank][3]) {
                                    Painter.recordIndexes[0] = (short) (row + 62);
                                    // The byte of record row + 62 at 975 is the one chooseMove
                                    // compares with max power. Rows that need more than the active
                                    // side's max power get no card.
                                    Painter.skipRecords(reader, 1, 975, 1);
                                    if (reader.readByte() <= playerStats[activeSide][STAT_MAX_POWER]) {
                                        Painter.drawScript(8, cellY - 3, 161, 23, (byte) 13, 10);
                                        Painter.drawScript(10, cellY - 1, 158, 19, (byte) 6, 1);
                                        char[] title;
                                        Renderer.drawText(title = Painter.getLabelText(row).toUpperCase().toCharArray(),
                                                0, title.length, 14, cellY + 3);
                                        cellY += 24;
                                        Painter.recordIndexes[0] = row;
                                        Painter.recordIndexes[1] = 0;
                                        // Skipping to record (row, 0) and rereading the two bytes
                                        // just passed gives the row's icon count.
                                        Painter.skipRecords(GameScreen.dataTable, 1, 7502, 2);
                                        GameScreen.dataTable.seek(GameScreen.dataTable.position - 2);
                                        short iconCount = GameScreen.dataTable.readShort();
                                        for (byte icon = 0; icon < iconCount; icon++) {
                                            // Icons step 27 px. One whose right edge would come
                                            // within 15 px of the screen edge wraps 28 px down. On
                                            // a 240 px screen that gives 8 icons per line, at x 11
                                            // to 200.
                                            if (cellX + 20 >= GameScreen.screenWidth - 11 + 6) {
                                                cellY += 28;
                                                cellX = 11;
                                            }
                                            Painter.recordIndexes[0] = row;
                                            Painter.recordIndexes[1] = icon;
                                            Painter.skipRecords(GameScreen.dataTable, 1, 7502, 2);
                                            // The byte at 13394 plus the move number is the move's
                                            // image key, the same lookup setState uses for slot
                                            // targets.
                                            reader.seek(13394 + GameScreen.dataTable.readByte());
                                            Painter.drawScript(cellX - 3, cellY - 3, 26, 26, (byte) 13, 10);
                                            // moveIcons holds each Byte key directly followed by
                                            // its Slot, so elementAt(index + 1) is the image for
                                            // the key. Every key read here must be present:
                                            // otherwise indexOf gives -1, elementAt(0) returns a
                                            // key rather than a Slot, the cast throws and the
                                            // catch drops the rest of the frame.
                                            int iconIndex = moveIcons.indexOf(new Byte(reader.readByte()));
                                            Renderer.drawImage((Slot) moveIcons.elementAt(iconIndex + 1), cellX, cellY);
                                            cellX += 27;
                                        }
                                    }
                                    // A row below the level limit but above
                                    // playerStats[activeSide][STAT_MAX_POWER] still advances 27 px, so it
                                    // leaves a blank gap.
                                    cellY += 27;
                                }
                                row++;
                                cellX = 11;
                            }
                        } else if (ownedItemCount > 0 || playerStats[0][STAT_SPRITE] != 1) {
                            // shown counts the drawn rows, found counts matches skipped to reach
                            // the scroll position, and index walks the 17 item indexes.
                            byte shown = 0;
                            byte index = 0;
                            byte found = 0;
                            boolean match = false;
                            // At scroll 0 the loop stops one past the first matching index.
                            // Otherwise it skips listStarts[1] + 1 matches. In both cases entry
                            // = index - 1 is the first entry to show. Entries run 0 to 16 and
                            // match either a bit of ownedItems or playerStats[0][STAT_ATTACK_MOVE], depending on
                            // playerStats[0][STAT_SPRITE].
                            if (0 == listStarts[1]) {
                                for (; !match && index < 17; match = playerStats[0][STAT_SPRITE] == 1
                                        ? GameUtil.getBit(GameScreen.ownedItems, index)
                                        : index == playerStats[0][STAT_ATTACK_MOVE], index++) {}
                            } else {
                                while (found < listStarts[1] + 1) {
                                    if (playerStats[0][STAT_SPRITE] == 1 ? GameUtil.getBit(GameScreen.ownedItems, index)
                                            : index == playerStats[0][STAT_ATTACK_MOVE]) {
                                        found++;
                                    }
                                    index++;
                                }
                            }
                            byte entry;
                            if ((entry = (byte) (index - 1)) != -1) {
                                // A page is limited both by the entries left after scrolling and
                                // by ownedItemCount, or by 1 when playerStats[0][STAT_SPRITE] is not 1.
                                // cursorIndex is absolute, so the selected row is cursorIndex -
                                // listStarts[1].
                                while (shown < listEnds[1] - listStarts[1]
                                        && shown < (playerStats[0][STAT_SPRITE] == 1 ? ownedItemCount : 1)) {
                                    Painter.drawScript(8, cellY - 3, 153, 23, (byte) 13, 10);
                                    // The selected row gets frame style 0 and the others style 1.
                                    Painter.drawScript(10, cellY - 1, 130, 19, (byte) 6,
                                            shown == cursorIndex - listStarts[1] ? 0 : 1);
                                    Painter.drawScript(140, cellY - 1, 20, 19, (byte) 6, 1);
                                    char[] title;
                                    Renderer.drawText(title = Painter.getHelpText(entry).toUpperCase().toCharArray(), 0,
                                            title.length, 14, cellY + 3);
                                    // The equipped attack move gets the full pip and the other
                                    // items the empty one.
                                    if (entry == playerStats[0][STAT_ATTACK_MOVE]) {
                                        Renderer.drawImage(fullPipImage, 146, cellY + 6 - 1);
                                    } else {
                                        Renderer.drawImage(emptyPipImage, 146, cellY + 6 - 1);
                                    }
                                    if (shown == cursorIndex - listStarts[1]) {
                                        Painter.drawSlotImage(153, cellY, (byte) 2, 2, false, false, (byte) 0, (byte) 0);
                                    }
                                    cellY += 25;
                                    shown++;
                                    boolean nextFound = false;
                                    // Searches forward for the next eligible item, so rows without
                                    // the item are not drawn.
                                    while (!nextFound && found < listEnds[1]
                                            && shown < (playerStats[0][STAT_SPRITE] == 1 ? ownedItemCount : 1)
                                            && entry + 1 < 17) {
                                        entry++;
                                        if (nextFound = playerStats[0][STAT_SPRITE] == 1
                                                ? GameUtil.getBit(GameScreen.ownedItems, entry)
                                                : entry == playerStats[0][STAT_ATTACK_MOVE]) {
                                            found++;
                                        }
                                    }
                                }
                            }
                        }
                        // The logo and bottom bar are drawn over the menu every frame.
                        MenuScreen.drawLogo(GameScreen.screenWidth >> 1, GameScreen.screenHeight - 11 - 2 - 6 - 25);
                        Painter.drawBottomBar(graphics);
                        break;
                    }
                // State 53 draws only the panel, with the prompt off.
                case 53:
                    confirmed = false;
                    buttonsRequested = false;
                    redrawPanel = GameUtil.getBit(flagBits, 7);
                    break;
                // States 56 to 59 show the level dialog while bit 2 stays set.
                case 56:
                case 57:
                case 58:
                case 59:
                    redrawPanel = GameUtil.getBit(flagBits, 7);
                    showDialog = GameUtil.getBit(flagBits, 2);
                    break;
                case 60:
                    Painter.drawScript(0, 0, GameScreen.screenWidth, GameScreen.screenHeight, (byte) 3, 2);
                    // The debug list prints one label and value per 10 px line starting at
                    // debugTopLine. Line debugSelection is red and the others are white. The return skips the
                    // board and every overlay.
                    for (byte line = debugTopLine; line < debugLabels.length; line++) {
                        if (line == debugSelection) {
                            graphics.setColor(16711680);
                        } else {
                            graphics.setColor(16777215);
                        }
                        graphics.drawString(new StringBuffer().append(debugLabels[line]).append(debugValues[line])
                                .toString(), 0, (line - debugTopLine) * 10, 0);
                    }
                    return;
                case 63:
                    // The resultDialog is marked dirty when the panel redraws, so it paints again on
                    // top of it at the end of the frame.
                    if ((redrawPanel = GameUtil.getBit(flagBits, 7)) && resultDialog != null) {
                        resultDialog.dirty = true;
                    }
                    break;
                default:
                    break;
            }
            // drawBoard is false only in state 51 and during the button animation of state 20.
            if (drawBoard) {
                board.paint(graphics);
            }
            if ((currentTextRising || currentTextFalling) && !GameScreen.isStepShown() && state != 51) {
                // The banner is clipped to currentTextWidth px of width and to at most one text line of
                // height, but never past bottomY - 1.
                graphics.setClip(GameScreen.screenWidth - currentTextWidth >> 1, currentTextY, currentTextWidth - 1,
                        currentTextY + Renderer.getFontHeight() + 3 > bottomY - 1 ? bottomY - 1 - currentTextY
                                : Renderer.getFontHeight() + 3);
                Renderer.drawOutlinedText(GameScreen.getFont(7), currentText, currentText.length,
                        (GameScreen.screenWidth - currentTextWidth >> 1) + 1, currentTextY);
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                // When currentTextFalling and no card row is shown, painting ends after the banner.
                if (currentTextFalling && !showCardRow) {
                    return;
                }
            }
            // Popup text is drawn after the board so it stays over the wrestlers.
            if (popupTextShown && !GameScreen.isStepShown() && state != 51) {
                Renderer.drawOutlinedText(GameScreen.getFont(8), popupText, popupText.length, popupTextX, popupTextY);
            }
            if ((counterLabelShown || levelLabelShown) && !GameScreen.isStepShown() && state != 51) {
                if (counterLabelShown) {
                    // With labelsLeftAligned set the labels are left-aligned at board.x + 2. Otherwise they
                    // are right-aligned, using labelWidth as the text width. The second label sits
                    // labelGap px higher.
                    Renderer.drawOutlinedText(GameScreen.getFont(4), counterLabel, counterLabel.length,
                            labelsLeftAligned ? board.x + 2 : GameScreen.screenWidth - labelWidth - 2 - board.x,
                            bottomY - lineHeight);
                }
                if (levelLabelShown) {
                    Renderer.drawOutlinedText(GameScreen.getFont(9), levelLabel, levelLabel.length,
                            labelsLeftAligned ? 2 + board.x : GameScreen.screenWidth - labelWidth - 2 - board.x,
                            bottomY - lineHeight - labelGap);
                }
            }
            // Each card draws an outer frame, a pip strip and a portrait box. Side 1 is offset by
            // itemWidth and its portrait sits on the right.
            if (showCardRow) {
                GameUtil.setBit(flagBits, 4, false);
                cardRowDrawn = true;
                for (int side = 0; side < 2; side++) {
                    // With board.x 0 and itemWidth 160, side 0's card starts at x 1 and side 1's
                    // at x 161.
                    int cardX = board.x + 1 + side * itemWidth;
                    int cardY = board.y + 1;
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    Painter.drawScript(cardX + (side == 0 ? 16 : 6), cardY, 55, barHeight + 4, (byte) 13, 10);
                    graphics.setClip(cardX + (side == 0 ? 17 : 0), cardY + gapWidth, itemHeight + 4, gapWidth + 3);
                    Painter.drawScript(cardX + (side == 0 ? 16 : 0), cardY + gapWidth - 1, itemHeight + 4,
                            gapWidth + 4, (byte) 13, 10);
                    graphics.setClip(cardX + (side == 0 ? 0 : itemHeight + 2), cardY, 15 + (side == 0 ? 3 : 4), 19);
                    Painter.drawScript(cardX + (side == 0 ? 0 : itemHeight + 1), cardY, 19, 19, (byte) 13, 10);
                    Renderer.drawImage(cardIcons[side], cardX + 3 + (side == 0 ? 0 : itemHeight + 1), cardY + 3);
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                }
                short maxPower = playerStats[activeSide][STAT_MAX_POWER];
                powerLeft = playerStats[activeSide][STAT_POWER];
                // Pips start from the player's own card: at x 19 on the player's turn, or near the
                // right card when the opponent acts.
                pipX = board.x + 1 + (playerTurn ? 19 : itemWidth + itemHeight - 6 + 1);
                this.pipY = board.y + gapWidth + 2;
                byte pip = 0;
                while (pip < maxPower) {
                    // powerLeft counts down from playerStats[activeSide][STAT_POWER], one per pip. A pip
                    // uses extraPipImage while powerLeft is above maxPower, fullPipImage while it is
                    // 1..maxPower, and emptyPipImage once it reaches 0 or below. For example, with a max
                    // power of 4 and a start of 2 the pips are full, full, empty, empty.
                    Renderer.drawFrameRegion(powerLeft > 0 ? powerLeft > maxPower ? extraPipImage : fullPipImage : emptyPipImage, 0, 0,
                            6, 6, 0, pipX, this.pipY + 1);
                    pip++;
                    powerLeft--;
                    // Pips step 7 px to the right on the player's turn and 7 px to the left otherwise.
                    // powerLeft, pipX and pipY are fields and keep their last values after this
                    // loop.
                    pipX += 7 * (playerTurn ? 1 : -1);
                }
            }
            // Each bar is 49 px wide and 4 px tall. The filled part uses the side's status image
            // from barImages, and the empty part uses image 1.
            if (showHealthBars) {
                GameUtil.setBit(flagBits, 5, false);
                int barLeft = board.x + 15 + 4 + 1;
                int barTop = board.y + 4;
                for (int side = 0; side < 2; side++) {
                    // The percentage is scaled to 49 px and rounded up. Life 45 of 90 gives 50,
                    // and (50 * 49 + 99) / 100 = 25 px filled with 24 px empty.
                    int filled = ((byte) (playerStats[side][2] * 100 / playerStats[side][3]) * 49 + 99) / 100;
                    int empty = 49 - filled;
                    // Side 1's fill is mirrored with transform 2 and right-aligned, so both bars
                    // lose length on the side facing the centre.
                    Renderer.drawFrameRegion(GameScreen.instance.barImages[barIndex[side]], 0, 0, filled, 4,
                            side == 0 ? 0 : 2, side == 0 ? barLeft : barLeft + itemWidth + 5 - filled + 49 - 15,
                            barTop);
                    Renderer.drawFrameRegion(GameScreen.instance.barImages[1], 49 - empty, 0, empty, 4,
                            side == 0 ? 0 : 2, side == 0 ? barLeft + filled : barLeft + itemWidth + 5 - 15, barTop);
                }
            }
            if (redrawPanel || forcePanel) {
                // During a layout change the panel is skipped unless forcePanel, flag 52 or 53, or
                // option 49 applies. The logo is still drawn and bit 7 still cleared.
                if (!GameScreen.isStepShown() || forcePanel || GameScreen.hasFlag((byte) 52)
                        || GameScreen.hasFlag((byte) 53) || GameScreen.hasOption((byte) 49)) {
                    Painter.drawPanel(0, this.baseY, bottomRow - 1, GameScreen.panelTileCount, true, true);
                    panelDrawn = true;
                    forcePanel = false;
                }
                MenuScreen.drawLogo(GameScreen.screenWidth >> 1, GameScreen.screenHeight - 11 - 2 - 12 - 25);
                GameUtil.setBit(flagBits, 7, false);
            }
            // The dialog title sits in a bordered strip at listY, and a 160 px box at dialogY
            // holds the rows painted by dialog.
            if (showDialog) {
                Painter.drawScript((GameScreen.screenWidth - listWidth >> 1) - 1, listY, listWidth, 15, (byte) 8, 2);
                Painter.drawScript((GameScreen.screenWidth - listWidth >> 1) - 3 - 1, listY - 3, listWidth + 6, 21,
                        (byte) 12, 8);
                Renderer.drawOutlinedText(GameScreen.getFont(5), hintChars, hintChars.length,
                        (GameScreen.screenWidth - listWidth >> 1) + 2, listY);
                Painter.drawScript(GameScreen.screenWidth - 160 >> 1, dialogY, 160, 31, (byte) 8, 2);
                Painter.drawScript((GameScreen.screenWidth - 160 >> 1) - 3, dialogY - 3, 166, 37, (byte) 12, 8);
                GameVars.resetFont();
                dialog.paintRows(graphics, 0, false);
                GameUtil.setBit(flagBits, 2, false);
            }
            // The slot bar is drawn when it is requested and the match is past difficulty 2 or
            // ended, unless options 49 and 50 are both set. It is also drawn whenever GameScreen
            // flag 12 is clear.
            if (showSlotBar != 0 && (GameScreen.instance.difficulty > 2 || GameScreen.instance.ended)
                    && (!GameScreen.hasOption((byte) 49)
                            || GameScreen.hasOption((byte) 49) && !GameScreen.hasOption((byte) 50))
                    || !GameUtil.getBit(GameScreen.instance.flags, 12) && showSlotBar != 0) {
                // Option 47 is set the first time the slot bar shows while side 0 has a level
                // entry.
                if (!GameScreen.hasOption((byte) 47) && playerStats[0][4] != 0) {
                    GameScreen.setOption((byte) 47, true);
                }
                GameUtil.setBit(flagBits, 8, false);
                Painter.drawSlotBar(buttonX, buttonY - 1, true, true);
            }
            if (showCenterButtons) {
                Painter.drawButtons(GameScreen.screenWidth >> 1, this.baseY, (byte) 4, (byte) 0);
                GameUtil.setBit(flagBits, 11, false);
            }
            // With no buttons to draw, this is where the state 25 score panel may be drawn
            // instead.
            if (!showButtons && !buttonsRequested) {
                if (showScorePanel != 0 && buttonE != null && buttonF != null) {
                    graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                    GameUtil.setBit(flagBits, 3, false);
                    GameUtil.setBit(flagBits, 5, false);
                    GameUtil.setBit(flagBits, 4, false);
                    // The score panel is a 49 px box centred on the screen, 28 px below baseY,
                    // with buttonF drawn inside it.
                    int panelX = GameScreen.screenWidth - 49 >> 1;
                    int panelY = this.baseY + 13;
                    panelY += 15;
                    Painter.drawScript(panelX, panelY - 1, 49, 19, (byte) 8, 2);
                    Painter.drawScript(panelX, panelY - 1, 49, 19, (byte) 7, 2);
                    Painter.drawScript(panelX - 3, panelY - 1 - 3, 55, 25, (byte) 12, 8);
                    Renderer.drawFrameRegion(buttonF, 0, 0, ((Image) buttonF.data).getWidth(),
                            ((Image) buttonF.data).getHeight(), 0, panelX + 2,
                            panelY + (19 - ((Image) buttonF.data).getHeight() >> 1) - 1);
                    panelY += 44;
                    // The bottom text appears only while both sides' playerStats[...][13] is below
                    // 2 and barRunning is false.
                    if (playerStats[activeSide][13] < 2 && playerStats[otherSide][13] < 2 && !barRunning) {
                        GameVars.setFonts(0, 6);
                        Painter.drawScript(panelX - 3 - 1, panelY - 3, 56, 18, (byte) 14, 12);
                        Renderer.drawText(bottomText, 0, bottomText.length,
                                GameScreen.screenWidth - Renderer.measureText(bottomText, 0, bottomText.length) >> 1,
                                panelY);
                    }
                    // Meter columns sit at x 18 and at the screen width minus 26. Their positions
                    // are stored for the score bar pass further down.
                    int columnX = 18;
                    int columnY = this.baseY + 16 + 58;
                    columnY += 15;
                    for (int side = 0; side < 2; side++) {
                        Painter.drawScript(columnX - 1, columnY - 58 - 3, 11, 62, (byte) 13, 10);
                        Renderer.drawImage(buttonE, columnX - 5,
                                columnY - ((Image) buttonE.data).getHeight() + 4 - 58 - 3);
                        if (side == 0) {
                            leftMeterX = columnX + 2;
                            meterBaseY = columnY - 5 - 2;
                        } else {
                            rightMeterX = columnX + 2;
                        }
                        // Each point box sits beside its meter: 19 px to the right for side 0 and
                        // 24 px to the left for side 1.
                        int boxX = columnX + (side == 0 ? 19 : -24);
                        columnY -= 44;
                        Painter.drawScript(boxX, columnY, 14, 23, (byte) 8, 2);
                        Painter.drawScript(boxX, columnY, 14, 23, (byte) 7, 2);
                        Painter.drawScript(boxX - 3, columnY - 3, 20, 29, (byte) 12, 8);
                        if (side == 0) {
                            leftBarX = boxX + 4;
                            scoreBarY = columnY + 4;
                        } else {
                            rightBarX = boxX + 4;
                        }
                        // Match types 2 and 4 add a two-digit score label above each point box.
                        if (matchType == 2 || matchType == 4) {
                            boxX -= 2;
                            int labelY = columnY - (Renderer.getFontHeight() + 6 + 1);
                            Painter.drawScript(boxX, labelY, 19, 11, (byte) 8, 2);
                            Painter.drawScript(boxX - 3, labelY - 3, 25, 17, (byte) 12, 8);
                            Renderer.drawOutlinedText(GameScreen.getFont(0), scoreLabels[side],
                                    scoreLabels[side].length, boxX + 3 + 1, labelY);
                        }
                        columnX = GameScreen.screenWidth - 18 - 9 + 1;
                        columnY = this.baseY + 16 + 58;
                        columnY += 15;
                    }
                }
            } else {
                buttonsRequested = false;
                int restX = 2 + (buttonsWidth >> 1);
                int restY = baseY;
                // On the opponent's turn, the buttons go under the timer panel when a slot flag is
                // set and over it otherwise.
                if (!playerTurn) {
                    if (Painter.isSlotFlagged((byte) 0) || Painter.isSlotFlagged((byte) 2)
                            || Painter.isSlotFlagged((byte) 3) || Painter.isSlotFlagged((byte) 1)) {
                        Painter.drawButtons(restX, restY, (byte) 4, (byte) 0);
                    }
                    if (Painter.arrowSprites[3] != null) {
                        Painter.drawTimerPanel(graphics, (GameScreen.screenWidth >> 1) + 3, baseY + 10 + 40);
                    }
                    if (!Painter.isSlotFlagged((byte) 0) && !Painter.isSlotFlagged((byte) 2)
                            && !Painter.isSlotFlagged((byte) 3) && !Painter.isSlotFlagged((byte) 1)) {
                        Painter.drawButtons(restX, restY, (byte) 4, (byte) 0);
                    }
                    GameUtil.setBit(flagBits, 1, false);
                } else if (animating) {
                    animX -= 6;
                    animPos = 0;
                    if (animX < restX) {
                        animX = restX;
                    }
                    int clipX = animX - (buttonsWidth >> 1);
                    graphics.setClip(clipX < 0 ? 0 : clipX, baseY, buttonsWidth, bottomRow);
                    Painter.drawButtons(animX, restY, (byte) chosenSlot, (byte) 0);
                    GameUtil.setBit(flagBits, 7, true);
                    if (animX == restX) {
                        animating = false;
                        graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
                        GameUtil.setBit(flagBits, 7, false);
                    }
                } else {
                    GameUtil.setBit(flagBits, 1, false);
                    if (!GameUtil.getBit(flagBits, 7) && !GameScreen.isStepShown()
                            && !Painter.isSlotFlagged((byte) 0) && !Painter.isSlotFlagged((byte) 2)
                            && !Painter.isSlotFlagged((byte) 1) && !Painter.isSlotFlagged((byte) 3)) {
                        Painter.drawPanel(0, baseY, bottomRow - 1, GameScreen.panelTileCount, true, true);
                    }
                    // Option 1 is set the first time the player's buttons are drawn, unless option
                    // 10 is already set.
                    if (!GameScreen.hasOption((byte) 1) && !GameScreen.hasOption((byte) 10)) {
                        GameScreen.setOption((byte) 1, true);
                    }
                    Painter.drawButtons(animX, restY, (byte) chosenSlot, (byte) 0);
                    GameUtil.setBit(flagBits, 7, false);
                }
                MenuScreen.drawLogo(GameScreen.screenWidth >> 1, GameScreen.screenHeight - 11 - 2 - 12 - 25);
            }
            // One row of up to three icons per ranked side. They are taken from layout entries 6
            // down to 4 for side 0, or 9 down to 7 for side 1, and stop at the first empty entry.
            if (showSlotIcons != 0) {
                GameUtil.setBit(flagBits, 9, false);
                int rowY = this.baseY + 3 + 12;
                int side = 0;
                int iconX = 143 + iconStartOffset;
                while (side < 2) {
                    if (barValues[side] != -1) {
                        Painter.drawScript(140, rowY - 3, 76, 13, (byte) 13, 10);
                        rowY += 13;
                        int slot = 0;
                        while (slot < 3) {
                            int layoutIndex;
                            if (side == 0) {
                                layoutIndex = 6;
                            } else {
                                layoutIndex = 9;
                            }
                            // The layout walk stops at the first entry with no sprite.
                            if (Painter.buttonLayout[layoutIndex - slot][1] == -1) {
                                break;
                            }
                            Slot icon = Painter.buttonSprites[Painter.buttonLayout[layoutIndex - slot][1]];
                            reader.seek(13394 + action);
                            // Only the last entry of each row (4 or 7) can be highlighted, and
                            // only while comboPending is set. Whether its first byte matches the byte
                            // at 13394 + action decides which highlight flag is passed.
                            boolean highlighted = comboPending && (layoutIndex - slot == 4 || layoutIndex - slot == 7);
                            boolean matches = Painter.buttonLayout[layoutIndex - slot][0] == reader.readByte();
                            Painter.drawImageAligned(icon, iconX, rowY, true, highlighted && matches,
                                    highlighted && !matches);
                            slot++;
                            iconX -= 25;
                        }
                        rowY += 26;
                    }
                    side++;
                    iconX = 143 + iconStartOffset;
                }
            }
            if (showLabelBars != 0) {
                GameUtil.setBit(flagBits, 12, false);
                int rowY = this.baseY + 3 + 12;
                for (int side = 0; side < 2; side++) {
                    if (barValues[side] != -1) {
                        graphics.setClip(143, rowY, 70, 7);
                        graphics.setColor(finisherReady ? 16711680 : 4131840);
                        graphics.fillRect(143, rowY, 70, 7);
                        int textX;
                        // Labels wider than the bar scroll from right to left and wrap around.
                        if (barValues[side + 2] >= 70) {
                            if (!GameScreen.menuShown) {
                                // The scroll does not advance on frames where
                                // GameScreen.menuShown is set. labelScroll is static, so the offset
                                // is shared by all Popup instances.
                                labelScroll[side] -= 2;
                            }
                            if (Math.abs(labelScroll[side]) >= barValues[side + 2] + 70 + 3) {
                                labelScroll[side] = 0;
                            }
                            textX = 143 + (70 + labelScroll[side] + 3);
                        } else {
                            textX = 143 + (70 - barValues[side + 2] >> 1);
                            labelScroll[side] = 0;
                        }
                        GameVars.setFonts(0, 6);
                        Renderer.drawText(labelLines[side], 0, labelLines[side].length, textX, rowY - 2);
                        rowY += 39;
                    }
                }
                graphics.setClip(0, 0, GameScreen.screenWidth, GameScreen.screenHeight);
            }
            // Side 0's meter is redrawn while its bar climbs and side 1's while the strike bar
            // runs. needBars redraws both, along with the point pips.
            if (showScoreBars != 0 && meterImage != null) {
                for (int side = 0; side < 2; side++) {
                    if ((side == 0 ? !barRunning : barRunning) || needBars) {
                        if (needBars) {
                            int pipLeft = side == 0 ? leftBarX : rightBarX;
                            int pipTop = scoreBarY;
                            short lives = playerStats[side][13];
                            // Two point pips per side: full for each point won and empty for the
                            // rest.
                            for (int pip = 0; pip < 2; pip++) {
                                if (lives > 0) {
                                    Renderer.drawFrameRegion(fullPipImage, 0, 0, 6, 6, 0, pipLeft, pipTop);
                                } else {
                                    Renderer.drawFrameRegion(emptyPipImage, 0, 0, 6, 6, 0, pipLeft, pipTop);
                                }
                                pipTop += 9;
                                lives--;
                            }
                        }
                        int meterX = side == 0 ? leftMeterX : rightMeterX;
                        int meterY = meterBaseY - 54 + 6;
                        // split is the height of the top part of the meter, and the stat in
                        // playerStats[side][12] is the height of the lower part. With itemHeight
                        // 50 and a stat of 20, split is 27: 27 px come from the sprite's right
                        // column and 20 px from its left. For side 0 the stat counts as 0 while
                        // pointTimer is below 1000.
                        short split = (short) (itemHeight - 3
                                - (side == 0 && pointTimer < 1000 ? 0 : playerStats[side][12]));
                        Renderer.drawFrameRegion(meterImage, 5, 0, 5, split, 0, meterX, meterY - 1);
                        Renderer.drawFrameRegion(meterImage, 0, split, 5, itemHeight - 3 - split, 0, meterX,
                                meterY + split - 1);
                    }
                }
                needBars = false;
            }
            if (attacked && state != 51) {
                // The banner is bannerWidth + 11 px wide, 21 px tall and vertically centred in the
                // bottomRow strip.
                Painter.drawScript((GameScreen.screenWidth - bannerWidth >> 1) - 6, this.baseY + (bottomRow - 21 >> 1) - 1,
                        bannerWidth + 12 - 1, 21, (byte) 5, 2);
                Painter.drawScript((GameScreen.screenWidth - bannerWidth >> 1) - 6, this.baseY + (bottomRow - 21 >> 1) - 1,
                        bannerWidth + 12 - 1, 21, (byte) 12, 8);
                Renderer.drawOutlinedText(GameScreen.getFont(5), nameBuf, nameBuf.length,
                        (GameScreen.screenWidth - bannerWidth >> 1) + 1, this.baseY + (bottomRow - 21 >> 1) + 2);
            }
            // The timer bar runs on the opponent's turn in state 21, unless GameScreen flag 23 is
            // set.
            if (!playerTurn && state == 21 && !GameScreen.hasFlag((byte) 23)) {
                Painter.drawTimerBar();
            }
            // The item slots are drawn over everything once the prompt has blinked, except during
            // an attack banner, in the listed states, or while board objects move or animate.
            if (confirmed && !attacked && state != 49 && state != 23 && state != 22 && state != 24 && state != 19
                    && state != 51 && state != 53 && !board.objectsAnimating && !board.objectsMoving) {
                Painter.drawItemSlots(-1L, false, true);
            }
            // The matchType 4 countdown box, centred by barWidth.
            if (showHint) {
                Painter.drawScript(barX - 3 + 1, barY - 3 + 1, 1 + itemWidth - barX + 3, hintBarHeight + 3 + 1,
                        (byte) 13, 10);
                Painter.drawScript(barX, barY, 1 + itemWidth - (barX + 1), hintBarHeight, (byte) 8, 2);
                GameVars.resetFont();
                Renderer.drawText(hintText, 0, hintText.length, (GameScreen.screenWidth - barWidth >> 1) + 2, barY);
            }
            if (GameScreen.bottomItemsFlag) {
                Painter.drawBottomBar(graphics);
            }
            // The resultDialog is painted last so it stays above every other layer.
            if (state == 63 && resultDialog != null) {
                resultDialog.paint(graphics);
            }
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Releases the intro portraits and drops tableDataB. Each release result is stored back in its
     * field.
     */
    private void clearCaches()
    {
        if (this.leftIcon != null)
        {
            this.leftIcon = ResourceCache.release(this.leftIcon.index);
        }
        if (this.rightIcon != null)
        {
            this.rightIcon = ResourceCache.release(this.rightIcon.index);
        }
        if (this.buttonM != null)
        {
            this.buttonM = ResourceCache.release(this.buttonM.index);
        }
        tableDataB = null;
    }

    /**
     * With all set, the loop runs once, for the single stage derived from teardownStep. Otherwise it
     * runs stages 0 to 7 in order, and 6 falls to default.
     */
    public static void clearStage(boolean all)
    {
        if (Popup.instance != null)
        {
            // Each value of step picks one case. Stage 7 clears instance, so it has to be the last
            // stage run.
            for (byte step = 0; step <= (all ? 0 : 7); ++step)
            {
                int stage;
                if (all)
                {
                    // For example, teardownStep 6 gives (6 >> 1) - 1 = 2, and teardownStep 1 gives -1,
                    // which matches no case.
                    stage = (GameScreen.teardownStep >> 1) - 1;
                }
                else
                {
                    stage = step;
                }
                switch (stage)
                {
                    // The board and both action queues are released first.
                    case 0:
                        if (Popup.instance.board != null)
                        {
                            Popup.instance.board.reset();
                            Popup.instance.board = null;
                        }
                        if (Popup.instance.actionQueues != null)
                        {
                            for (byte queue = 0; queue < 2; ++queue)
                            {
                                Popup.instance.actionQueues[queue].removeAllElements();
                                Popup.instance.actionQueues[queue] = null;
                            }
                            Popup.instance.actionQueues = null;
                        }
                        break;
                    // Resets Painter's script cursor and block state so the next match starts its
                    // scripts from the top.
                    case 1:
                        Popup.instance.clearCaches();
                        Painter.cursorPosition = 0;
                        Painter.savedScriptPos = 0;
                        Painter.sideScriptActive = false;
                        Painter.blockCount = 0;
                        Painter.nestedBlockCount = 0;
                        Painter.blockIndex = 0;
                        Painter.selectedSlot = -1;
                        Painter.slotsVisible = true;
                        if (Popup.instance.resultDialog != null)
                        {
                            Popup.instance.resultDialog.dispose();
                            Popup.instance.resultDialog = null;
                        }
                        break;
                    // Empties every layout entry and releases the button and arrow sprites before
                    // stage 3 drops the arrays.
                    case 2:
                        for (byte slot = 0; slot < Painter.buttonLayout.length; ++slot)
                        {
                            Painter.buttonLayout[slot][0] = -1;
                            Painter.buttonLayout[slot][1] = -1;
                            if (Painter.buttonSprites != null && Painter.buttonSprites[slot] != null)
                            {
                                Painter.buttonSprites[slot] = ResourceCache.release(Painter.buttonSprites[slot].index);
                            }
                            if (Painter.arrowSprites != null && slot < Painter.arrowSprites.length && Painter.arrowSprites[slot] != null)
                            {
                                Painter.arrowSprites[slot] = ResourceCache.release(Painter.arrowSprites[slot].index);
                            }
                        }
                        break;
                    case 3:
                        Painter.buttonSprites = null;
                        Painter.arrowSprites = null;
                        break;
                    case 4:
                        Painter.slotTargets = null;
                        Painter.buttonLayout = null;
                        break;
                    // Releases every image this class loaded in stages 12 and 21, and GameScreen's
                    // bar images.
                    case 5:
                        if (Popup.instance.cardIcons != null)
                        {
                            for (byte index = 0; index < Popup.instance.cardIcons.length; ++index)
                            {
                                if (Popup.instance.cardIcons[index] != null)
                                {
                                    Popup.instance.cardIcons[index] = ResourceCache.release(Popup.instance.cardIcons[index].index);
                                }
                            }
                            Popup.instance.cardIcons = null;
                        }
                        if (Popup.instance.fullPipImage != null)
                        {
                            Popup.instance.fullPipImage = ResourceCache.release(Popup.instance.fullPipImage.index);
                        }
                        if (Popup.instance.emptyPipImage != null)
                        {
                            Popup.instance.emptyPipImage = ResourceCache.release(Popup.instance.emptyPipImage.index);
                        }
                        if (Popup.instance.extraPipImage != null)
                        {
                            Popup.instance.extraPipImage = ResourceCache.release(Popup.instance.extraPipImage.index);
                        }
                        if (GameScreen.instance.barImages != null)
                        {
                            for (byte index = 0; index < GameScreen.instance.barImages.length; ++index)
                            {
                                if (GameScreen.instance.barImages[index] != null)
                                {
                                    GameScreen.instance.barImages[index] = ResourceCache.release(GameScreen.instance.barImages[index].index);
                                }
                            }
                            GameScreen.instance.barImages = null;
                        }
                        if (Popup.instance.hudImage != null)
                        {
                            Popup.instance.hudImage = ResourceCache.release(Popup.instance.hudImage.index);
                        }
                        if (Painter.arrowImage != null)
                        {
                            Painter.arrowImage = ResourceCache.release(Painter.arrowImage.index);
                        }
                        if (Popup.instance.buttonG != null)
                        {
                            Popup.instance.buttonG = ResourceCache.release(Popup.instance.buttonG.index);
                        }
                        if (Popup.instance.buttonH != null)
                        {
                            Popup.instance.buttonH = ResourceCache.release(Popup.instance.buttonH.index);
                        }
                        if (Popup.instance.buttonI != null)
                        {
                            Popup.instance.buttonI = ResourceCache.release(Popup.instance.buttonI.index);
                        }
                        GameUtil.setBit(GameScreen.instance.flags, 9, false);
                        break;
                    // Drops every table and per-side array, and finally the singleton itself.
                    case 7:
                        Popup.barValues = null;
                        Popup.instance.flagBits = null;
                        Popup.instance.playerStats = null;
                        Popup.instance.enemyStats = null;
                        Popup.instance.hasMoved = null;
                        Popup.instance.hasAction = null;
                        Popup.instance.isDown = null;
                        Popup.instance.counts = null;
                        Popup.instance.powerSpent = null;
                        Popup.actionTable = null;
                        Popup.positionTable = null;
                        Painter.aiReader = null;
                        Popup.instance.statCounters = null;
                        Popup.instance.dialog = null;
                        Popup.instance.barIndex = null;
                        Popup.instance.board = null;
                        Popup.reader = null;
                        Popup.instance.queuedLevels = null;
                        Popup.instance.chosenCodes = null;
                        Popup.instance = null;
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * With option 29 off, every move counts as available, so no cost or level check runs.
     */
    private boolean isMoveAvailable(byte move) {
        if (!GameScreen.hasOption((byte) 29)) {
            return true;
        }
        // Each option takes two bytes in the state's row: the action, then its nextState. Option
        // n therefore starts at index 2n.
        if (move << 1 >= Popup.actionTable[Popup.state - 2].length) {
            return false;
        }
        // The cost byte read next depends on the action placed in recordIndexes[0].
        Painter.recordIndexes[0] = Popup.actionTable[Popup.state - 2][move << 1];
        Painter.skipRecords(Popup.reader, 1, 975, 1);
        final byte cost = Popup.reader.readByte();
        // In states 2 and 3, move 2 needs option2Available and hard, and move 1 needs stat 15 at or above
        // 20. In state 4, move n needs stat 15 at or above 20 * (n + 1) and a non-zero stat n + 4.
        // For example, move 2 needs 60 and stat 6.
        if (this.playerStats[this.activeSide][STAT_POWER] >= cost && (Popup.state != 2 && Popup.state != 3 && Popup.state != 4 || ((Popup.state == 2 || Popup.state == 3) && (move != 2 || (move == 2 && this.option2Available && this.hard)) && (move != 1 || (move == 1 && this.playerStats[this.activeSide][STAT_EXP] >= 20))) || (Popup.state == 4 && this.playerStats[this.activeSide][STAT_EXP] >= 20 * (move + 1) && this.playerStats[this.activeSide][move + 4] != 0)) ) {
            return true;
        }
        return false;
    }
    
    /**
     * Does nothing while the board has pending updates. Player input is handled when playerTurn or
     * npcControlled is set; otherwise the AI picks the move. A successful pick in either path ends in
     * state 20.
     */
    private void runTurn(final int keyMask) {
        // A pending combo runs chooseMove a second time with the stored action before any new
        // input. Because the queue was not empty, entries may be added on this pass.
        if (this.comboPending && this.playerTurn) {
            GameUtil.setBit(this.flagBits, 1, true);
            this.comboPending = false;
            this.chosenSlot = 4;
            this.chooseMove(this.activeSide, this.action, !this.queueEmpty);
            this.computeTopRanks();
        }
        // Even the pending combo move above does no further work until pending board updates finish.
        if (!this.board.hasPendingUpdates()) {
            // Until updateAnimation has placed both wrestlers and set waiting, each call advances
            // the animation instead of taking a pick.
            if (!this.waiting) {
                this.updateAnimation();
                return;
            }
            // Each pair of options shows one screen once on the player's turn: the first option
            // must be set and the second not yet.
            if (this.playerTurn) {
                if (GameScreen.hasOption((byte)3) && !GameScreen.hasOption((byte)4)) {
                    GameScreen.setOption((byte)4, true);
                    Painter.showScreen(9);
                }
                else if (GameScreen.hasOption((byte)5) && !GameScreen.hasOption((byte)7)) {
                    GameScreen.setOption((byte)7, true);
                    Painter.showScreen(12);
                }
                else if (GameScreen.hasOption((byte)11) && !GameScreen.hasOption((byte)12)) {
                    GameScreen.setOption((byte)12, true);
                    Painter.showScreen(17);
                }
                else if (GameScreen.hasOption((byte)13) && !GameScreen.hasOption((byte)14)) {
                    GameScreen.setOption((byte)14, true);
                    Painter.showScreen(18);
                }
            }
            // Screen 50 is shown once when layout entry 3 holds key 19.
            if (!GameScreen.hasOption((byte)42) && !GameScreen.hasOption((byte)46) && Painter.buttonLayout[3][0] == 19) {
                GameScreen.setOption((byte)42, true);
                Painter.showScreen(50);
                Painter.ensureSlotImage();
            }
            // Screen 6 is shown once the player is waiting, option 1 is set and the idle clock is
            // at 0. Option 2 then lets keys pick moves.
            if (!GameScreen.hasOption((byte)2) && GameScreen.hasOption((byte)1) && GameScreen.idleMillis == 0L && Popup.instance.waiting) {
                Painter.ensureSlotImage();
                Popup.instance.acceptInput = true;
                GameScreen.setOption((byte)2, true);
                Painter.showScreen(6);
                GameScreen.idleMillis = System.currentTimeMillis();
            }
            // Key picks run on the player's turn, or on the opponent's turn when debug NPC control
            // is on.
            if (this.playerTurn || this.npcControlled) {
                // Keys are ignored while option 1 is set but option 2 is not, so screen 6 comes
                // before any pick.
                for (byte keyIndex = 0; keyIndex < Popup.actionTable[Popup.state - 2].length / 2 && (GameScreen.hasOption((byte)2) || !GameScreen.hasOption((byte)1)); ++keyIndex) {
                    // The first pressed key with an available option wins. Keys are checked in
                    // keyCodes order.
                    if ((keyMask & Popup.keyCodes[keyIndex]) != 0x0 && this.isMoveAvailable(keyIndex)) {
                        this.action = Popup.actionTable[Popup.state - 2][keyIndex << 1];
                        this.nextState = Popup.actionTable[Popup.state - 2][(keyIndex << 1) + 1];
                        Painter.recordIndexes[0] = this.action;
                        Painter.skipRecords(Popup.reader, 1, 975, 1);
                        final byte cost = Popup.reader.readByte();
                        // An unaffordable pick still goes to state 20, where setState checks the
                        // cost again and restores the previous state.
                        if (this.playerStats[this.activeSide][STAT_POWER] >= cost) {
                            this.inMenu = true;
                            this.confirmed = false;
                            this.promptBlinkTimer = 0;
                            this.chosenSlot = keyIndex;
                            this.acceptInput = true;
                            // State 18 grants experience for the pick. For example, action 58
                            // gives (58 - 56) * 5 = 10.
                            if (Popup.state == 18) {
                                this.adjustStat(this.activeSide, (this.action - 57 + 1) * 5);
                            }
                            if (this.alertOn) {
                                this.alertOn = false;
                                for (byte slotIndex = 0; slotIndex < 3; ++slotIndex) {
                                    Painter.setSlotFlag(slotIndex, false);
                                    Painter.setSlot(slotIndex);
                                }
                            }
                            // On the opponent's turn under NPC control, states other than 2 and 4
                            // redraw the panel and buttons.
                            if (!this.playerTurn && Popup.state != 4 && Popup.state != 2) {
                                GameUtil.setBit(this.flagBits, 7, true);
                                GameUtil.setBit(this.flagBits, 1, true);
                            }
                        }
                        // kickoff -1 tells setState 20 that this is a fresh pick whose cost is
                        // still to be paid.
                        this.kickoff = -1;
                        this.setState(20);
                        return;
                    }
                }
                return;
            }
            // AI path: each call counts a frame and reads the unit's profile and target tables
            // before choosing.
            ++this.aiWaitFrames;
            final short unitId = this.playerStats[this.activeSide][STAT_SPRITE];
            // One profile short per unit, from 12584 + 2. Unit 3 reads 12592.
            Popup.reader.seek(12584 + 2 * (unitId + 1));
            short profileId = Popup.reader.readShort();
            // After the game has ended, unit 1 uses one of two fixed profiles depending on whether
            // coins exceed goldTotal.
            if (unitId == 1 && GameScreen.instance.ended) {
                if (GameScreen.coins > GameScreen.goldTotal) {
                    profileId = 1349;
                }
                else {
                    profileId = 2294;
                }
            }
            // levelIndex is the position of the current difficulty in the unit's list. If the
            // difficulty is not listed it stays 0.
            Painter.recordIndexes[0] = unitId;
            Painter.recordIndexes[1] = 0;
            Painter.skipRecords(Popup.reader, 1, 12628, 2);
            Popup.reader.seek(Popup.reader.position - 2);
            final short levelCount = Popup.reader.readShort();
            short levelIndex = 0;
            for (byte count = 0; count < levelCount; ++count) {
                if (Popup.reader.readByte() == GameScreen.instance.difficulty) {
                    levelIndex = count;
                    break;
                }
            }
            // forcedChoice marks an option picked by the matchType 1 health rules. It blocks the
            // scripted, item and rule-based picks that follow.
            int forcedChoice = 0;
            // The cycle - forcedCycle > 0 test stops the healthy-versus-healthy branch from firing
            // again in the cycle that last forced action 7.
            if (this.matchType == 1 && ((isHealthy(this.playerStats[this.activeSide]) && isHealthy(this.enemyStats[this.activeSide]) && this.enemyStats[this.activeSide][2] > this.playerStats[this.activeSide][2] && this.cycle - this.forcedCycle > 0) || (isLow(this.playerStats[this.activeSide]) && isLow(this.enemyStats[this.activeSide]) && this.enemyStats[this.activeSide][2] > this.playerStats[this.activeSide][2]) || (isMedium(this.playerStats[this.activeSide]) && isHealthy(this.enemyStats[this.activeSide])) || (isLow(this.playerStats[this.activeSide]) && isHealthy(this.enemyStats[this.activeSide])) || (isLow(this.playerStats[this.activeSide]) && isMedium(this.enemyStats[this.activeSide])))) {
                // The last option with action 3 in state 5, or action 7 in state 7, is forced.
                if (this.playerStats[this.activeSide][STAT_POWER] > 2 && Popup.state == 5) {
                    for (byte option = 0; option < Popup.actionTable[Popup.state - 2].length / 2; ++option) {
                        if (Popup.actionTable[Popup.state - 2][option << 1] == 3) {
                            this.chosenOption = option;
                            forcedChoice = 1;
                        }
                    }
                }
                else if (Popup.state == 7) {
                    for (byte option = 0; option < Popup.actionTable[Popup.state - 2].length / 2; ++option) {
                        if (Popup.actionTable[Popup.state - 2][option << 1] == 7) {
                            this.chosenOption = option;
                            forcedChoice = 1;
                            this.forcedCycle = this.cycle;
                        }
                    }
                }
            }
            // scripted records whether a scripted option was found. It can only happen when the
            // other side is low.
            boolean scripted = false;
            if (forcedChoice == 0 && isLow(this.playerStats[this.otherSide])) {
                if (this.cachedTable == null) {
                    this.cachedTable = Painter.readByteArray(GameScreen.dataTable, 8519);
                }
                boolean found = false;
                // A new scripted choice is rolled only when none is pending and the attacker has
                // full power or last used action 7.
                if (Popup.scriptedChoice == -1 && (this.playerStats[this.activeSide][STAT_POWER] == this.playerStats[this.activeSide][STAT_MAX_POWER] || this.action == 7)) {
                    // Below 4 power, the roll repeats up to 50 times while it gives 0 or -1, so
                    // choices 1 to 3 are preferred.
                    if (this.playerStats[this.activeSide][STAT_POWER] < 4) {
                        for (byte attempt = 0; attempt < 50 && (Popup.scriptedChoice == 0 || Popup.scriptedChoice == -1); ++attempt) {
                            Popup.scriptedChoice = this.pickWeightedIndex();
                        }
                    }
                    else {
                        Popup.scriptedChoice = this.pickWeightedIndex();
                    }
                }
                if (Popup.scriptedChoice == 0) {
                    if (this.playerStats[this.activeSide][STAT_POWER] > 2 && Popup.state == 2) {
                        found = this.selectOption(50, false);
                    }
                    else if (Popup.state == 5) {
                        found = this.selectOption(4, false);
                    }
                    else if (Popup.state == 8) {
                        found = this.selectOption(8, true);
                    }
                }
                else if (Popup.scriptedChoice == 1) {
                    if (this.playerStats[this.activeSide][STAT_POWER] > 2 && Popup.state == 2) {
                        found = this.selectOption(50, false);
                    }
                    else if (Popup.state == 5) {
                        found = this.selectOption(3, false);
                    }
                    else if (Popup.state == 9) {
                        // weighted pick between actions 5 and 6
                        final byte roll = (byte)MathUtil.randomRange(1, 100);
                        int sum = 0;
                        for (int i = 0; i < this.actionWeights.length; ++i) {
                            sum += this.actionWeights[i];
                            if (sum >= roll) {
                                found = this.selectOption((i == 0) ? 5 : 6, true);
                                break;
                            }
                        }
                    }
                }
                else if (Popup.scriptedChoice == 2) {
                    if (this.playerStats[this.activeSide][STAT_POWER] > 2 && Popup.state == 2) {
                        found = this.selectOption(50, false);
                    }
                    else if (Popup.state == 5) {
                        found = this.selectOption(4, false);
                    }
                    else if (Popup.state == 8) {
                        found = this.selectOption(11, true);
                    }
                }
                else if (Popup.scriptedChoice == 3) {
                    // Choice 3 selects no option. It only lets the slot-item pick run alongside.
                    Popup.forceItemPick = true;
                }
                else {
                    Popup.forceItemPick = false;
                }
                // An unfound choice is cleared, so the next turn can roll again.
                if (!found) {
                    Popup.scriptedChoice = -1;
                }
                scripted = found;
            }
            // Record (unit, levelIndex) at 13794 gives the target id passed to pickSlotItem.
            Painter.recordIndexes[0] = unitId;
            Painter.recordIndexes[1] = levelIndex;
            Painter.skipRecords(Popup.reader, 2, 13794, 2);
            int targetId = Popup.reader.readShort();
            if (GameScreen.instance.ended && Popup.actionRemap[unitId] != -1) {
                targetId = Popup.actionRemap[unitId];
            }
            // forceItemPick lets the slot-item pick run even when a scripted option was found.
            if (this.pickedItem == -1 && forcedChoice == 0 && Popup.state == 5 && (!scripted || Popup.forceItemPick)) {
                this.pickedItem = Painter.pickSlotItem(targetId, this.playerStats[this.activeSide][STAT_POWER]);
            }
            // A stored item pick is turned into an option index each AI turn until a counter or a
            // completed move clears it.
            if (this.pickedItem != -1 && forcedChoice == 0 && (!scripted || Popup.forceItemPick)) {
                this.chosenOption = (byte)Painter.findMoveIndex(this.activeSide, this.pickedItem);
            }
            // State 4 always picks the level row from computeLevelIndex, ignoring the other picks.
            if (Popup.state == 4) {
                computeLevelIndex();
                this.chosenOption = this.bestRow;
            } else if ((this.pickedItem == -1 || this.chosenOption == -1) && forcedChoice == 0 && !scripted) {
                // fullHealth starts as whether the attacker is at full life; condition 11 and a
                // result of 27 with little power can set it.
                boolean fullHealth = this.playerStats[this.activeSide][2] == this.playerStats[this.activeSide][3];
                Popup.reader.seek(13508);
                final short ruleCount = Popup.reader.readShort();
                byte ruleResult = -1;
                // each rule is a list of conditions; a failed condition skips the rest of the rule
                for (byte rule = 0; rule < ruleCount; ++rule) {
                    // Each rule is reached by seeking its record, so a rule cut short leaves its
                    // remaining bytes unread without harming the next rule.
                    Painter.recordIndexes[0] = rule;
                    Painter.recordIndexes[1] = 0;
                    Painter.skipRecords(Popup.reader, 1, 13508, 2);
                    Popup.reader.seek(Popup.reader.position - 2);
                    final short condCount = Popup.reader.readShort();
                    for (byte cond = 0; cond < condCount; ++cond) {
                        // Condition codes: 0 state equals, 1 first cycle, 2 action equals, 3
                        // action differs, 4 action in list, 5 action not in list, 6 enough
                        // experience for bestRow, 7 defender moved flag, 8 defender low, 9
                        // defender at zero life, 10 enough power, 11 sets fullHealth, 12 gives the
                        // result.
                        switch (Popup.reader.readByte()) {
                            case 0:
                                if (Popup.state != Popup.reader.readByte()) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 1:
                                if (this.cycle != 0) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 2:
                                if (this.action != Popup.reader.readByte()) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 3:
                                if (this.action == Popup.reader.readByte()) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 4: {
                                boolean matched = false;
                                final byte listLength = Popup.reader.readByte();
                                for (int i = 0; i < listLength; ++i) {
                                    if (Popup.reader.readByte() == this.action) {
                                        matched = true;
                                    }
                                }
                                if (!matched) {
                                    cond = (byte)condCount;
                                }
                                break;
                            }
                            case 5: {
                                boolean matched = false;
                                final byte listLength = Popup.reader.readByte();
                                for (int i = 0; i < listLength; ++i) {
                                    if (Popup.reader.readByte() == this.action) {
                                        matched = true;
                                    }
                                }
                                if (matched) {
                                    cond = (byte)condCount;
                                }
                                break;
                            }
                            case 6:
                                computeLevelIndex();
                                if (this.playerStats[this.activeSide][STAT_EXP] < 20 * (this.bestRow + 1)) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 7:
                                if (this.hasMoved[this.otherSide] != (Popup.reader.readByte() == 1)) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 8:
                                if (!isLow(this.playerStats[this.otherSide])) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 9:
                                if (this.playerStats[this.otherSide][2] != 0) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 10:
                                if (this.playerStats[this.activeSide][STAT_POWER] < Popup.reader.readByte()) {
                                    cond = (byte)condCount;
                                }
                                break;
                            case 11:
                                if (this.playerStats[this.activeSide][STAT_POWER] >= Popup.reader.readByte()) {
                                    fullHealth = true;
                                }
                                break;
                            case 12:
                                // A result ends the scan over all rules, so the first rule whose
                                // conditions all hold before its code 12 wins.
                                ruleResult = Popup.reader.readByte();
                                rule = (byte)ruleCount;
                                break;
                            default:
                                break;
                        }
                    }
                }
                if (ruleResult == 27 && this.playerStats[this.activeSide][STAT_POWER] <= 2) {
                    fullHealth = true;
                }
                // The rule result and each option feed findMatchingSlot, whose values add up until
                // they reach the 1 to 100 roll.
                if (ruleResult != -1) {
                    byte roll = (byte)MathUtil.randomRange(1, 100);
                    int sum = 0;
                    for (byte option = 0; option < Popup.actionTable[Popup.state - 2].length >> 1; ++option) {
                        sum += Painter.findMatchingSlot(profileId, ruleResult, option, fullHealth);
                        if (sum >= roll) {
                            this.chosenOption = option;
                            // A picked option is kept only if it passes the per-state limits:
                            // options 1 and 2 of states 2 and 3 need difficulty above 2 or an
                            // ended game, option 2 needs option2Available, action 51 needs enough
                            // experience, and states 15 and 2 have extra matchType 5 limits.
                            if ((Popup.state != 2 && Popup.state != 3
                                    || (GameScreen.instance.difficulty > 2 || GameScreen.instance.ended || this.chosenOption != 1 && this.chosenOption != 2)
                                    && (this.option2Available || this.chosenOption != 2)
                                    && (this.playerStats[this.activeSide][STAT_EXP] >= 20 * (this.bestRow + 1) || Popup.actionTable[Popup.state - 2][option << 1] != 51))
                                    && (Popup.state != 15 || this.chosenOption != 2 || this.playerStats[this.activeSide][STAT_POWER] > 2)
                                    && (this.matchType != 5 || Popup.state != 2 || this.chosenOption != 3)
                                    && (this.matchType != 5 || Popup.state != 15 || this.chosenOption != 0 && this.chosenOption != 2)) {
                                break;
                            }
                            // rejected: roll again from the first option
                            sum = 0;
                            option = -1;
                            roll = (byte)MathUtil.randomRange(1, 100);
                        }
                    }
                }
            }
            // Until option 17 is set, fixed picks apply. Full power forces option 0, action 50
            // forces option 2, and action 3 forces option 1 and sets option 17.
            if (!GameScreen.hasOption((byte)17) && this.playerStats[this.activeSide][STAT_POWER] == this.playerStats[this.activeSide][STAT_MAX_POWER] && this.action != 50) {
                this.chosenOption = 0;
            } else if (!GameScreen.hasOption((byte)17) && this.action == 50) {
                this.chosenOption = 2;
            } else if (!GameScreen.hasOption((byte)17) && this.action == 3) {
                this.chosenOption = 1;
                GameScreen.setOption((byte)17, true);
            } else if (GameScreen.hasOption((byte)26) && (!GameScreen.hasOption((byte)27) || !GameScreen.hasOption((byte)28))) {
                GameScreen.setOption((byte)27, true);
                GameScreen.setOption((byte)28, true);
                // Shows screen 31 and stops this turn when the other side has no counters,
                // otherwise shows screen 30 and goes on.
                if (this.counts[this.otherSide][0] == 0 && this.counts[this.otherSide][1] == 0 && this.counts[this.otherSide][2] == 0) {
                    Painter.showScreen(31);
                    return;
                }
                Painter.showScreen(30);
            }
            // After 22 frames without a valid pick, the last available option is taken, so the AI
            // cannot stall for ever.
            if (this.chosenOption < 0 || !this.isMoveAvailable(this.chosenOption)) {
                if (this.aiWaitFrames > 22) {
                    for (byte option = 0; option < Popup.actionTable[Popup.state - 2].length / 2; ++option) {
                        if (this.isMoveAvailable(option)) {
                            this.chosenOption = option;
                        }
                    }
                }
            }
            if (this.chosenOption >= 0 && this.isMoveAvailable(this.chosenOption)) {
                // When the row has 4 or fewer bytes, options 2 and up use a stride of 1 instead of
                // 2. For example, option 2 reads its action at index 2 and its nextState at index
                // 3.
                this.nextState = Popup.actionTable[Popup.state - 2][this.chosenOption * ((Popup.actionTable[Popup.state - 2].length <= 4 && this.chosenOption >= 2) ? 1 : 2) + 1];
                this.action = Popup.actionTable[Popup.state - 2][this.chosenOption * ((Popup.actionTable[Popup.state - 2].length <= 4 && this.chosenOption >= 2) ? 1 : 2)];
                // State 18 grants 10, 5 or 15 experience for options 0, 1 and others when leading
                // back to states 2 or 3.
                if (Popup.state == 18 && (this.nextState == 2 || this.nextState == 3)) {
                    this.adjustStat(this.activeSide, ((this.chosenOption == 0) ? 2 : ((this.chosenOption == 1) ? 1 : 3)) * 5);
                }
                // Screen 51 is shown once when the AI first plays action 32, unless option 42 or
                // 46 is already set.
                if (!GameScreen.hasOption((byte)46) && !GameScreen.hasOption((byte)42) && this.action == 32) {
                    GameScreen.setOption((byte)46, true);
                    Painter.showScreen(51);
                }
                this.kickoff = -1;
                this.aiWaitFrames = 0;
                this.setState(20);
            }
            return;
        }
    }

    /**
     * Percent of life left above 30. For example, 61 of 200 is 30 and so not healthy.
     */
    private static boolean isHealthy(final short[]  values) {
        if (values [2] * 100 / values[3] > 30) {
            return true;
        }
        return false;
    }
    
    /**
     * Percent of life left from 21 to 30.
     */
    private static boolean isMedium(final short[]  values) {
        if (values[2] * 100 / values[3] <= 30 && values[2] * 100 / values[3] > 20) {
            return true;
        }
        return false;
    }
    
    /**
     * Percent of life left of 20 or less. Integer division means 41 of 200 is 20 and counts as
     * low.
     */
    private static boolean isLow(final short[]  values) {
        if (values[2] * 100 / values[3] <= 20) {
            return true;
        }
        return false;
    }
    
    /**
     * Returns whether the action appears in the current state's row. If it appears more than once,
     * the last match is chosen. resetChoice clears the pending scripted choice so it is not
     * repeated.
     */
    private boolean selectOption(final int targetAction, final boolean resetChoice) {
        boolean found = false;
        for (byte option = 0; option < Popup.actionTable[Popup.state - 2].length / 2; ++option) {
            if (Popup.actionTable[Popup.state - 2][option << 1] == targetAction) {
                this.chosenOption = option;
                found = true;
                if (resetChoice) {
                    Popup.scriptedChoice = -1;
                }
            }
        }
        return found;
    }

	// picks an index based on value table
	private int pickWeightedIndex() {
		// The cached weights are summed in order until they reach a 1 to 100 roll. With weights
		// 30, 50, 20 a roll of 65 returns 1, and -1 is returned when the weights sum below the
		// roll.
		byte roll = (byte)MathUtil.randomRange(1, 100);
		int cum = 0;
		for (byte index = 0; index < cachedTable.length; ++index) {
			cum += cachedTable[index];

			if (cum >= roll) {
				return index;
			}
		}

		return -1;
	}

	/**
	 * Runs each frame of state 25: the two-point bar contest first, then the scene table entries
	 * in order, and finally the match result when the entries run out.
	 */
	private void updateTurn(int keys) {
		if (board.hasPendingUpdates()) {
			return;
		}

		// neither side has two points yet: the bars run on a timer
		if (playerStats[otherSide][13] < 2 && playerStats[activeSide][13] < 2 && kickoff >= 2) {
			// Time accumulates only while the contest runs. Scene entries 0 and 1 play before the
			// contest starts, because this branch needs kickoff of at least 2.
			frameTimer += GameUtil.frameDelta;
			pointTimer += GameUtil.frameDelta;

			// A finisher shows count 1 once before the bars, through the overlay when counting or
			// as text otherwise.
			if (finisherCountPending) {
				if (counting) {
					MapScene.overlay = new LabelState((short) 10308);
					MapScene.overlay.start(0, false, true);
					board.addSprite((byte)24, (short)0, (short)0, (byte)0, (short)8, (byte)0, false, (byte)-1, true, false, true);
				} else {
					board.showText("1", (byte)2);
					board.elapsed = 1000;
				}

				finisherCountPending = false;
				return;
			}

			// pointTimer is zeroed when a point is scored, so input and bar movement pause for 1000
			// ms after each point.
			if (pointTimer < 1000) {
				return;
			}

			// A key press stops side 0's climbing bar and starts side 1's run to a new
			// strikeTarget.
			if (!barRunning && (keys & 0x10000) != 0) {
				needBars = true;
				barRunning = true;
				GameUtil.setBit(flagBits, 3, true);
				GameUtil.setBit(flagBits, 7, true);

				// determines result of next attack roll
				if (!GameScreen.hasOption((byte)44) && GameScreen.hasOption((byte)43)) {
					// On the first guided contest, marked by options 43 and 44, side 1 stops 10
					// below side 0's bar, but not below 0.
					GameScreen.setOption((byte)44, true);
					strikeTarget = (byte)(playerStats[0][12] - 10);

					if (strikeTarget < 0) {
						strikeTarget = 0;
					}
				} else if (1 == activeSide) {
					// Side 1 attacking rolls from its life percent and the points so far, and side
					// 0 attacking rolls from the table at 2919.
					strikeTarget = Painter.rollByRange(100 * playerStats[1][2] / playerStats[1][3], playerStats[1][13] + playerStats[0][13]);
				} else {
					strikeTarget = Painter.rollFromTable(2919);
				}

				// In matchType 1 the opponent's contest ends at once in state 54 when side 0's bar
				// sits exactly at 54.
				if (!playerTurn && playerStats[0][12] == 54 && matchType == 1) {
					setState(54);
					return;
				}
			}

			if (frameTimer > 90) {
				if (barRunning) {
					GameScreen.needsRepaint = true;

					// if round ended
					if (strikeTarget == playerStats[1][12]) {
						if (playerTurn && strikeTarget == 54 && matchType == 1) {
							setState(54);
							return;
						}

						barRunning = false;
						needBars = true;
						GameUtil.setBit(flagBits, 3, true);
						GameUtil.setBit(flagBits, 7, true);

						// the side closer to 54 scores the point
						if (MathUtil.abs(playerStats[activeSide][12] - 54) <= MathUtil.abs(playerStats[otherSide][12] - 54)) {
							++playerStats[activeSide][13];
						} else {
							++playerStats[otherSide][13];
						}

						// Both bars restart at 0 after a point, and pointTimer pauses the next
						// contest for a second.
						playerStats[0][12] = 0;
						playerStats[1][12] = 0;

						needBars = true;
						pointTimer = 0;

						// Screen 53 is shown once after the first point of the guided contest.
						if (!GameScreen.hasOption((byte)45) && GameScreen.hasOption((byte)44)) {
							GameScreen.setOption((byte)45, true);
							Painter.showScreen(53);
						}

						// In a count-out, counts 1 and 2 follow the first and second points.
						if (isCountingOut) {
							switch (playerStats[otherSide][13] + playerStats[activeSide][13]) {
							case 1:
								if (counting) {
									MapScene.overlay = new LabelState((short) 10308);
									MapScene.overlay.start(0, false, true);
									board.addSprite((byte)24, (short)0, (short)0, (byte)0, (short)8, (byte)0, false, (byte)-1, true, false, true);
								} else {
									board.showText("1", (byte)2);
									board.elapsed = 1000;
								}
								break;

							case 2:
								if (counting) {
									MapScene.overlay.start(1, false, true);
									board.addSprite((byte)24, (short)0, (short)0, (byte)0, (short)8, (byte)0, false, (byte)-1, true, false, true);
								} else {
									board.showText("2", (byte)2);
									board.elapsed = 1000;
								}
								break;
							}
						}

						GameScreen.needsRepaint = true;
						MapScene.needsRedraw = true;
					}

					// if round not ended
					else {
						playerStats[1][12] += barSteps[1];

						// Clamping to strikeTarget on an upward move makes the equality test above
						// match on the next tick; without it the bar could step past the target
						// and wrap at 54.
						if (strikeTarget <= playerStats[1][12] && barSteps[1] > 0) {
							playerStats[1][12] = strikeTarget;
						} else if (playerStats[1][12] > 54) {
							playerStats[1][12] = 0;
						}
					}
				} else {
					// Side 0's bar climbs by barSteps[0] and is capped at 54, then drops to 0 on the
					// following tick, e.g. 50 + 6 gives 54, then 0.
					if (playerStats[0][12] + barSteps[0] < 54) {
						playerStats[0][12] += barSteps[0];
					} else if (playerStats[0][12] == 54) {
						playerStats[0][12] = 0;
					} else if (playerStats[0][12] + barSteps[0] >= 54) {
						playerStats[0][12] = 54;
					}

					GameScreen.needsRepaint = true;
				}

				frameTimer = 0;
			}
			return;
		}

		// A side reaching two points gains one score once per state 25, and scoreReached blocks
		// repeats.
		if (playerStats[activeSide][13] >= 2 && !scoreReached) {
			++playerStats[activeSide][STAT_SCORE];
			scoreReached = true;

			if ((matchType == 2 || matchType == 4) && (playerStats[otherSide][13] >= 2 || playerStats[activeSide][13] >= 2)) {
				updateScoreText();
				GameUtil.setBit(flagBits, 3, true);
			}

			needBars = true;
		}

		// The short at 14112 is the number of scene entries, and kickoff indexes them one per
		// call.
		reader.seek(14112);

		// if next scene entry reached
		if (reader.readShort() > kickoff) {
			Painter.recordIndexes[0] = kickoff;
			Painter.recordIndexes[1] = 0;
			Painter.skipRecords(reader, 2, 14112, 2);

			// Each entry holds three shorts: a condition on the outcome, a condition on the
			// points, and the scene action to run.
			short winStatus = reader.readShort();
			short teamStatus = reader.readShort();
			short sceneAction = reader.readShort();

			// winStatus -1 always matches, and 0 to 5 test count-out, the defender's hasAction
			// flag and gotPoints. teamStatus -1 always matches, 0 needs the defender ahead on
			// points and 1 the attacker ahead. Scene actions 0 and 5 run only when counting.
			if ((winStatus == -1 || winStatus == 0 && isCountingOut || winStatus == 1 && (!isCountingOut && hasAction[otherSide]) || winStatus == 2 && !hasAction[otherSide] || winStatus == 3 && hasAction[otherSide] || winStatus == 4 && !isCountingOut || winStatus == 5 && gotPoints && isCountingOut) && (teamStatus == -1 || teamStatus == 0 && playerStats[otherSide][13] > playerStats[activeSide][13] || teamStatus == 1 && playerStats[otherSide][13] < playerStats[activeSide][13]) && (counting || (sceneAction != 0 && sceneAction != 5))) {
				switch (sceneAction) {
				case 0:
					// Scene action 0 reads four more shorts, left to right: x, y, frame and facing
					// of the object 24 sprite.
					board.addSprite((byte)24, reader.readShort(), reader.readShort(), (byte)0, reader.readShort(), (byte)reader.readShort(), false, (byte)-1, true, true, false);
					break;

				case 1:
					// The linked scene defaults to 60, is 64 for a count-out with hit 1, and
					// otherwise comes from table 233 row 138 or 141, column hit.
					short nextScene = 60;

					if (isCountingOut) {
						if (hit == 1) {
							nextScene = 64;
						}
					}
					else {
						if (hasAction[otherSide]) {
							Painter.recordIndexes[0] = 138;
						} else {
							Painter.recordIndexes[0] = 141;
						}

						Painter.recordIndexes[1] = hit;
						Painter.skipRecords(reader, 2, 233, 2);
						nextScene = reader.readShort();
					}

					board.linkSprites((byte)playerStats[activeSide][STAT_SPRITE], (byte)playerStats[otherSide][STAT_SPRITE], nextScene, false, (short)0, (short)0);
					break;

				case 2: // count 1
				case 3: // count 2
				case 4: // count 3
					// Scene actions 2, 3 and 4 show counts 1, 2 and 3, and the third also plays a
					// sound when music is on.
					if (counting) {
						if (MapScene.overlay == null) {
							MapScene.overlay = new LabelState((short) 10308);
						}

						MapScene.overlay.start(sceneAction - 2, false, true);
						board.addSprite((byte)24, (short)0, (short)0, (byte)0, (short)8, (byte)0, false, (byte)-1, true, false, true);
					}

					// version that just changes text
					else {
						board.showText(String.valueOf(sceneAction - 1), (byte)2);
						board.elapsed = 1000;
					}

					if (sceneAction == 4 && MusicPlayer.musicEnabled) {
						MusicPlayer.play((short)6148, false);
					}
					break;

				case 5:
					// Scene action 5 releases the count overlay.
					if (MapScene.overlay != null) {
						MapScene.overlay = MapScene.overlay.release();
					}
					break;

				case 6:
					// Scene action 6 detaches the attacker and plays recovery frames, which depend
					// on the defender's hasAction flag and on count-out.
					board.detachSprite((byte)playerStats[activeSide][STAT_SPRITE]);

					if (!hasAction[otherSide]) {
						board.addSprite((byte)playerStats[activeSide][STAT_SPRITE], (short)0, (short)0, (byte)0, (short)135, (byte)0, true, (byte)-1, true, false, true);
						board.addSprite((byte)playerStats[otherSide][STAT_SPRITE], (short)0, (short)0, (byte)0, (short)100, (byte)0, true, (byte)-1, true, false, true);
					} else if (isCountingOut) {
						board.addSprite((byte)playerStats[activeSide][STAT_SPRITE], (short)0, (short)0, (byte)0, (short)67, (byte)0, true, (byte)-1, true, false, true);
					}

					break;
				}

				if (matchType == 2 || matchType == 4) {
					updateScoreText();
				}

				GameScreen.needsRepaint = true;
				MapScene.needsRedraw = true;
			}
		}

		// no scene entries left: the match is over
		else {
			// No entries left: the contest images are released and the match result is decided.
			pointTimer = 1000;

			if (buttonE != null) {
				buttonE = ResourceCache.release(buttonE.index);
			}

			if (buttonF != null) {
				buttonF = ResourceCache.release(buttonF.index);
			}

			if (meterImage != null) {
				meterImage = ResourceCache.release(meterImage.index);
			}

			// The defender winning on points gains 15 experience and play goes on at state 19.
			if (playerStats[otherSide][13] > playerStats[activeSide][13]) {
				adjustStat(otherSide, 15);

				if (!playerTurn) {
					if (finished) {
						Painter.updateStatCounters((byte)10, (byte)1);
					}

					if (statCounters[4] == 0) {
						Painter.updateStatCounters((byte)4, (byte)1);
					} else {
						Painter.updateStatCounters((byte)5, (byte)1);
					}
				}

				periodicSpriteOn = true;
				GameUtil.setBit(flagBits, 7, true);
				setState(19);
			} else {
				GameScreen.bottomBarDirty = true;

				if (activeSide == 0 && playerTurn) {
					// A 2 to 0 win and a finisher each update their own player stat counters.
					if (playerStats[activeSide][13] == 2 && playerStats[otherSide][13] == 0) {
						Painter.updateStatCounters((byte)8, (byte)1);
					}

					if (finished) {
						Painter.updateStatCounters((byte)12, (byte)3);
					}
				}

				// States 47 and 48 end the match, unless matchType is 4, or matchType is 2 with stat
				// 14 at most 1; then play continues at state 19.
				if (matchType != 4 && (matchType != 2 || playerStats[activeSide][STAT_SCORE] > 1)) {
					if (activeSide == 0) {
						setState(47);
					} else {
						setState(48);
					}
				} else {
					gotPoints = false;

					if (matchType == 2) {
						// matchType 2 restores the other side fully; otherwise it gains a third of
						// its maximum, e.g. 90 gives 30, clamped below.
						playerStats[otherSide][2] = playerStats[otherSide][3];
					} else {
						// With maximum 90 the defender gets 30 back, clamped to the maximum below.
						playerStats[otherSide][2] += playerStats[otherSide][3] / 3;
					}

					for (byte index = 0; index < 2; ++index) {
						if (playerStats[index][2] > playerStats[index][3]) {
							playerStats[index][2] = playerStats[index][3];
						}
					}

					GameUtil.setBit(flagBits, 7, true);
					setState(19);
				}

				if (MusicPlayer.musicEnabled) {
					MusicPlayer.play((short)6149, false);
				}
			}
		}

		// Reached after every scene entry, matched or not, so each call moves to the next one.
		++kickoff;
	}

	/**
	 * checks for any game events received by the screen
	 *
	 * @param keys Bitfield of keys pressed
	 */
	private void handleKeyInput(int keys) {
		// needUpdate scrolls the current list, and oppositeSide marks a cursor move inside the
		// visible page. keyDelta and offsetDelta carry the direction.
		boolean needUpdate = false;
		boolean oppositeSide = false;
		byte keyDelta = 1;
		byte offsetDelta = 0;

		byte listIndex = (byte)(itemListShown ? 1 : 0);

		// The scroll arrows blink every 500 ms, whatever key is pressed.
		blinkTimer += GameUtil.frameDelta;

		if (blinkTimer >= 500) {
			blinkOn = !blinkOn;
			blinkTimer = 0;
			GameScreen.needsRepaint = true;
		}

		if (itemListShown && (keys & 0x10000) != 0) {
			// Selects the (cursorIndex + 1)-th eligible index of 18. When playerStats[0][STAT_SPRITE] is 1,
			// eligible means its bit is set in ownedItems; otherwise only the stored index is
			// eligible.
			byte matchesLeft = (byte)(cursorIndex + 1);

			// The pressed row becomes the equipped attack move, and GameScreen.chosenItem takes
			// the same value.
			for (byte index = 0; index < 18; ++index) {
				if (playerStats[0][STAT_SPRITE] == 1 ? GameUtil.getBit(GameScreen.ownedItems, index) : index == playerStats[0][STAT_ATTACK_MOVE]) {
					if (--matchesLeft == 0) {
						playerStats[0][STAT_ATTACK_MOVE] = GameScreen.chosenItem = index;
					}

					// updates text (if used)
					if (finisherReady) {
						// While finisherReady, both label rows are refreshed with the new move's
						// help text.
						labelLines[0] = labelLines[1] = Painter.getHelpText((byte)playerStats[activeSide][STAT_ATTACK_MOVE]).toUpperCase().toCharArray();
						GameVars.setFonts(0, 6);
						barValues[2] = barValues[3] = Renderer.measureText(labelLines[0], 0, labelLines[0].length);
					}
				}
			}

			GameScreen.needsRepaint = true;
		}
		else if ((!itemListShown && (keys & 0x8000) != 0) || (itemListShown && (keys & 0x2000) != 0)) {
			// Keys 0x8000 and 0x2000 switch tabs. Button state 7 appears only in the item list
			// with more than one choice.
			itemListShown = !itemListShown;
			// Button state 7 only in the item list with more than one choice, otherwise 8.
			GameScreen.buttonStates[1] = ((itemListShown && (playerStats[0][STAT_SPRITE] == 1 ? ownedItemCount : 1) > 1) ? (byte)7 : (byte)8);
			GameScreen.needsRepaint = true;
		}
		else if ((keys & 0x20000) != 0 || (keys & 2) != 0 || (keys & 0x40000) != 0 || (keys & 0x100000) != 0 || (keys & 0x80000) != 0) {
			// Screen 21 is shown once when option 15 is set and the menu did not interrupt state
			// 63.
			if (GameScreen.hasOption((byte)15) && interruptedState != 63) {
				Painter.showScreen(21);
				GameScreen.setOption((byte)15, false);
			}

			// allows popup to be destroyed
			listPages = null;
			listStarts = null;
			listEnds = null;
			tabLabels = null;

			// Every part is marked dirty so the restored state redraws fully.
			for (int index = 0; index < 13; ++index) {
				GameUtil.setBit(flagBits, index, true);
			}

			GameScreen.redrawAll = true;

			// if releasing this sprite
			int notInLayout = 1;

			// moveIcons holds id/sprite pairs; frees sprites whose id is not in the button layout
			for (int count = moveIcons.size(), element = 0; element < count; ++element) {
				// Elements alternate key then image. The key decides whether the following image
				// is released.
				if (element % 2 == 0) {
					notInLayout = 1;

					for (int slot = 0; slot < Painter.buttonLayout.length; ++slot) {
						if (Painter.buttonLayout[slot][0] == ((Byte)moveIcons.elementAt(0)).byteValue()) {
							notInLayout = 0;
							break;
						}
					}
				} else if (element % 2 == 1) {
					if (notInLayout != 0) {
						ResourceCache.release(((Slot) moveIcons.elementAt(0)).index);
						moveIcons.setElementAt(null, 0);
					}
				}

				// Always removing element 0 walks the pairs front to back while the vector
				// shrinks.
				moveIcons.removeElementAt(0);
			}

			GameScreen.instance.drawHeader(4);
			moveIcons = null;

			// The interrupted state comes back without running its entry work again.
			state = this.interruptedState;
			forcePanel = true;
			buttonsRequested = true;
			needBars = true;

			GameScreen.buttonStates[0] = 1;

			// Returning to state 63 restores its bottom button.
			if (interruptedState == 63) {
				GameScreen.buttonStates[1] = 6;
			}

			GameScreen.buttonStates[2] = 5;
			GameScreen.bottomBarDirty = true;
		}
		// move cursor left
		else if ((keys & 0x1000) != 0) {
			// In the item list the cursor moves one row. In the move list, a left or up key
			// scrolls only past the second position.
			if (itemListShown && cursorIndex > 0) {
				--cursorIndex;
			}

			if (!itemListShown) {
				if (listStarts[listIndex] > 1) {
					needUpdate = true;
				}
			} else {
				// Moving above the first visible row scrolls, and otherwise the move stays within
				// the page.
				if (cursorIndex < listPages[listIndex]) {
					needUpdate = true;
				}
				else {
					oppositeSide = true;
				}
			}

			keyDelta = -1;
		}
		// move cursor right
		else if ((keys & 0x4000) != 0) {
			// The cursor is limited to the number of eligible items.
			if (itemListShown && cursorIndex + 1 < (playerStats[0][STAT_SPRITE] == 1 ? ownedItemCount : 1)) {
				++cursorIndex;
			}

			if (!itemListShown) {
				// The move list scrolls down while pages remain.
				if (listPages[listIndex] < listPages[listIndex + 2]) {
					needUpdate = true;
				}
			} else {
				if (cursorIndex == listEnds[1]) {
					needUpdate = true;
				}
				else {
					oppositeSide = true;
				}
			}

			// offsetDelta -1 makes the bound test below look one row ahead.
			offsetDelta = -1;
		}

		// In the item list with a single choice there is nothing to scroll.
		if (itemListShown && (ownedItemCount <= 1 || playerStats[0][STAT_SPRITE] != 1)) {
			return;
		}

		if (oppositeSide) {
			if (!itemListShown) {
				// In the move list, the page shifts when the cursor reaches its first or last
				// visible row.
				if (listPages[listIndex + 1] + offsetDelta == listEnds[listIndex] || listPages[listIndex + 1] + offsetDelta == listStarts[listIndex]) {
					listStarts[listIndex] += keyDelta;
					listEnds[listIndex] += keyDelta;
				}
			}

			GameScreen.needsRepaint = true;
		}

		if (needUpdate) {
			if (itemListShown) {
				listStarts[listIndex] += keyDelta;
				listEnds[listIndex] += keyDelta;
			} else {
				// Outside the item list positions move two per step, e.g. -1 << 1 gives -2.
				listStarts[listIndex] += keyDelta << 1;
				listEnds[listIndex] += keyDelta << 1;
			}

			listPages[listIndex] += keyDelta;
			GameScreen.needsRepaint = true;
		}
	}

    public final void update(int input) {
        // update does nothing until beginRound has set running.
        if (!running) {
            return;
        }

        // These timers run only with no Painter animation and outside state 51.
        if (Painter.animId == -1 && state != 51) {
            // popupTextY rises one pixel per frame until it is within 15 pixels of the board top.
            if (popupTextShown) {
                popupTextY--;
                if (popupTextY <= 15 + board.y) {
                    popupTextShown = false;
                }
                MapScene.needsRedraw = true;
                GameScreen.needsRepaint = true;
            }

            // While alertOn is set, the buttons flash each frame, and the slot rows flash too when
            // hasSpecial is set.
            if (alertOn) {
                GameScreen.needsRepaint = true;
                GameUtil.setBit(flagBits, 1, true);

                if (hasSpecial) {
                    GameUtil.setBit(flagBits, 9, true);
                    GameUtil.setBit(flagBits, 12, true);
                }
            }

            if (counting && periodicSpriteOn) {
                countingTimer += GameUtil.frameDelta;

                // countingTimer resets to 0 rather than subtracting 5000, so any overshoot is dropped.
                if (countingTimer >= 5000) {
                    // The value passed is 5, or 6 or 30 when object 24's frame is 5 or 6.
                    int nextFrame = 5;
                    // Object 24 cycles through frames 5, 6 and 30.
                    if (MapScene.objects[24].frame == 5) {
                        nextFrame = 6;
                    } else if (MapScene.objects[24].frame == 6) {
                        nextFrame = 30;
                    }

                    board.addSprite((byte) 24, (short) 0, (short) 0, (byte) 0, (short) nextFrame, (byte) 0, false, (byte) 0, false, false, true);
                    countingTimer = 0;
                }
            }

            // blinking prompt on the player's turn
            if (playerTurn && state != 1 && !board.scrolling && !board.effectActive && !inMenu && state != 20 && state != 25 && state != 63 && state != 47) {
                promptBlinkTimer += GameUtil.frameDelta;

                if (promptBlinkTimer >= 500) {
                    confirmed = true;
                    GameScreen.needsRepaint = true;
                    acceptInput = !acceptInput;
                    promptBlinkTimer = 0;
                }
            }

            // currentTextY slides up one pixel per frame until it sits lineHeight above bottomY, or
            // snaps there if it is farther, then slides back down; with lineHeight 15 and bottomY
            // 200 it runs 200 to 185 and back.
            if (currentTextRising || currentTextFalling) {
                // While rising, the banner waits for the board to be idle before it starts to
                // fall.
                if (currentTextRising) {
                    if (bottomY - currentTextY < lineHeight) {
                        currentTextY--;
                    } else if (bottomY - currentTextY > lineHeight) {
                        currentTextY = bottomY - lineHeight;
                    } else if (!board.isBusy()) {
                        currentTextRising = false;
                        currentTextFalling = true;
                    }
                } else if (currentTextFalling) {
                    currentTextY++;

                    if (currentTextY >= bottomY) {
                        currentTextY = bottomY;
                        currentTextFalling = false;
                    } else if (!board.isBusy()) {
                        MapScene.needsRedraw = true;
                        GameScreen.needsRepaint = true;
                    }
                }
            }

            // Frame time only accumulates while GameScreen.isStepShown() is false, so the 1500
            // ms wait pauses meanwhile.
            if ((counterLabelShown || levelLabelShown) && !GameScreen.isStepShown()) {
                delayTicks += GameUtil.frameDelta;

                if (delayTicks > 1500) {
                    delayTicks = 0;
                    counterLabelShown = false;
                    levelLabelShown = false;

                    // Queued level labels are shown before the pick prompt comes back.
                    if (levelsQueued) {
                        byte queuedLevel = -1;

                        // Each pass consumes the first set mark of the three, so up to three
                        // labels appear in turn, 1500 ms apart, until levelsQueued is cleared.
                        for (byte s = 0; s < 3; s++) {
                            if (queuedLevels[s] != 0) {
                                queuedLevel = s;
                                queuedLevels[s] = 0;
                                break;
                            }
                        }

                        if (queuedLevel != -1) {
                            reader.seek(14087 + (queuedLevel + 1 << 1));
                            levelLabel = (Painter.loadString(reader.readShort()).toUpperCase() + " " + Painter.loadString(938).toUpperCase()).toCharArray();
                            // labelWidth holds the measured width of levelLabel in font 4.
                            labelWidth = GameScreen.getFont(4).measureChars(levelLabel, 0, levelLabel.length);
                            levelLabelShown = true;
                        } else {
                            levelsQueued = false;
                        }
                    } else {
                        // With no labels left, the prompt is enabled again.
                        inMenu = false;
                        confirmed = true;
                    }

                    GameScreen.hintText = true;
                    // State 2 keeps its panel, and the other states redraw the panel, buttons and
                    // slot rows once the labels are gone.
                    if (state != 2) {
                        GameUtil.setBit(flagBits, 7, true);

                        if (state != 20 && state != 22 && state != 23 && state != 24) {
                            GameUtil.setBit(flagBits, 1, true);
                        }

                        if (hasSpecial) {
                            GameUtil.setBit(flagBits, 9, true);
                            GameUtil.setBit(flagBits, 12, true);
                        }
                    }
                }
            }

            // Keys 2 or 0x40000 open state 51 when menu options allow it, except during a combo
            // step, in the intro states, in state 48 or during a finisher.
            if (GameScreen.instance.comboStep != 2 && ((input & 2) != 0 || (input & 0x40000) != 0) && state != 51 && state != 0 && state != 1
                    && state != 48 && !finisherUsed && (GameScreen.hasOption((byte) 15) || GameScreen.hasOption((byte) 16) && GameScreen.hasFlag((byte) 20) || GameScreen.hasOption((byte) 29))) {
                // interruptedState remembers the state that state 51 interrupted.
                interruptedState = state;
                setState(51);
                return;
            }
        }

        if (state != 51) {
            // A label wider than 70 px keeps the label bars dirty so their scroll advances.
            if (hasSpecial && labelLines != null) {
                for (int b = 0; b < labelLines.length; b++) {
                    if (barValues[b + 2] > 70 && state != 51) {
                        GameScreen.needsRepaint = true;
                        GameUtil.setBit(flagBits, 12, true);
                        break;
                    }
                }
            }

            // Input waits while the button animation runs for 50 frames. The row is then snapped
            // to its rest x.
            if (animating) {
                GameScreen.needsRepaint = true;
                animPos++;

                // The map redraws during the animation only while the popup text is still shown.
                MapScene.needsRedraw = popupTextShown;
                if (animPos < 50) {
                    return;
                }

                animating = false;
                // animX is centred on buttonsWidth; a buttonsWidth of 40 gives 22.
                animX = 2 + (buttonsWidth >> 1);
            }
        }

        // A back request opens the debug list and remembers the current state.
        if (GameScreen.instance.backRequested) {
            returnState = state;
            setState(60);
        }

        // The board updates with this frame's input, except in state 51.
        if (state != 51) {
            board.update(input);
        }

        switch (state) {
            case 0:
                // State 0 passes straight to state 1 on the next frame.
                setState(1);
                return;

            case 1:
                // Without an intro, the wrestlers are placed as soon as the board is idle.
                if (!introPlaying) {
                    placeAtStart(false, true);
                    return;
                }

                // Key 0x10000 skips the intro, resetting the board and Painter's state.
                if ((input & 0x10000) != 0) {
                    introPlaying = false;
                    board.reset();
                    Painter.resetState();
                    GameUtil.setBit(flagBits, 7, true);
                    GameScreen.instance.handleAction((byte) -12);
                    return;
                }

                // The intro runs block 0 until it reports no more work.
                if (!board.isBusy() && !Painter.executeBlock((byte) 0, this.activeSide, this.otherSide, false)) {
                    introPlaying = false;
                    board.reset();
                    GameUtil.setBit(flagBits, 7, true);
                    GameScreen.instance.handleAction((byte) -12);
                    return;
                }
                break;

            case 2:
                // Screen 0 is shown once when the player first waits, unless GameScreen's display
                // is waiting.
                if (!GameScreen.hasOption((byte) 0) && instance.waiting && !GameScreen.instance.display.waiting) {
                    GameScreen.setOption((byte) 0, true);
                    Painter.showScreen(0);
                    GameScreen.idleMillis = System.currentTimeMillis();
                    Painter.ensureSlotImage();
                }
                // falls through

            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                // Choice states run runTurn only while no Painter animation plays.
                if (Painter.animId == -1) {
                    runTurn(input);
                    return;
                }
                break;

            case 19:
                // State 19 ends a turn once the board is idle and then reopens through state 61.
                if (!board.isBusy()) {
                    // With matchType 5 a frozen defender keeps running its slot sequence each frame,
                    // except for action 14.
                    if (hasMoved[this.otherSide] && matchType == 5 && action != 14) {
                        Painter.executeBlock((byte) 0, this.activeSide, this.otherSide, false);
                        return;
                    }
                    setState(61);
                    return;
                }
                break;

            case 20:
            case 22:
            case 23:
            case 24: {
                // Attack states run one block step per idle frame, with the attacker and defender
                // chosen per state.
                if (!board.isBusy()) {
                    int sequenceIndex = 0;
                    int damageColumn = 0;
                    byte attackerSide = this.activeSide;
                    byte defenderSide = this.otherSide;

                    // sequenceRunning is false when the current block has no more steps, which
                    // ends the attack.
                    boolean sequenceRunning;
                    // While finisherUsed is set, attacker entry 8 is passed to runSequenceStep as its
                    // third argument and the side swap below is skipped.
                    if (this.finisherUsed) {
                        sequenceRunning = Painter.runSequenceStep(this.activeSide, this.otherSide, (byte) this.playerStats[this.activeSide][STAT_ATTACK_MOVE]);
                    } else {
                        // counter and second attacks swap the two sides
                        if (state == 22) {
                            sequenceIndex = 1;
                            attackerSide = this.otherSide;
                            defenderSide = this.activeSide;
                            damageColumn = 0;
                        } else if (state == 23) {
                            sequenceIndex = 2;
                            attackerSide = this.otherSide;
                            defenderSide = this.activeSide;
                            damageColumn = 1;
                        } else if (state == 24) {
                            sequenceIndex = 2;
                            attackerSide = this.otherSide;
                            defenderSide = this.activeSide;
                            damageColumn = 2;
                        }

                        // The cursor is loaded only at the start of a block, when blockIndex is 0
                        // and no side script is running.
                        if (Painter.blockIndex == 0 && !Painter.sideScriptActive) {
                            // Each action owns 6 bytes and sequenceIndex picks one short after the first 2;
                            // action 3 with sequenceIndex 2 seeks 1154 + 18 + 2 + 4 = 1178.
                            reader.seek(1154 + this.action * 6 + 2 + (sequenceIndex << 1));
                            Painter.cursorPosition = Painter.readPackedShort(reader.readShort());

                            // Only actions 31, 8, 44 and 45 arm attackReady, and only in state 20
                            // with attacker entry 10 at or below zero and nextState other than
                            // 25.
                            if ((this.action == 31 || this.action == 8 || this.action == 44 || this.action == 45)
                                    && this.playerStats[this.activeSide][STAT_POWER] <= 0 && state == 20 && this.nextState != 25) {
                                this.attackReady = true;
                            }
                        }

                        // Blocks 0, 1 and 2 are the main attack, the counter and the second-type
                        // counters.
                        sequenceRunning = Painter.executeBlock((byte) sequenceIndex, attackerSide, defenderSide, false);
                    }

                    if (!sequenceRunning) {
                        // An armed attack ends in a linked scene from table 233: row 133 for
                        // actions 31 and 44, and row 136 for actions 8 and 45 unless hit is 1.
                        if (this.attackReady) {
                            this.attackReady = false;

                            if (this.action != 8 && this.action != 45) {
                                Painter.recordIndexes[0] = 133;
                                Painter.recordIndexes[1] = instance.hit;
                                Painter.skipRecords(reader, 2, 233, 2);
                                this.board.linkSprites((byte) this.playerStats[this.activeSide][STAT_SPRITE], (byte) this.playerStats[this.otherSide][STAT_SPRITE], reader.readShort(), false, (short) 0, (short) 0);
                                return;
                            }

                            if (this.hit != 1) {
                                Painter.recordIndexes[0] = 136;
                                Painter.recordIndexes[1] = instance.hit;
                                Painter.skipRecords(reader, 2, 233, 2);
                                this.board.linkSprites((byte) this.playerStats[this.activeSide][STAT_SPRITE], (byte) this.playerStats[this.otherSide][STAT_SPRITE], reader.readShort(), false, (short) 0, (short) 0);
                                return;
                            }
                        } else {
                            // The hasAction extra sprite is played once per attacker, except in
                            // state 24 or with nextState 25; nextState 8, 16 and 17 only clear
                            // the flag.
                            if (this.hasAction[this.activeSide] && state != 24 && this.nextState != 25) {
                                if (this.nextState != 8 && this.nextState != 16 && this.nextState != 17) {
                                    this.hasAction[this.activeSide] = false;
                                    this.board.addSprite((byte) this.playerStats[this.activeSide][STAT_SPRITE], (short) 0, (short) 0, (byte) 0, (short) 67, (byte) 0, true, (byte) -1, true, true, true);
                                    return;
                                }
                                this.hasAction[this.activeSide] = false;
                                return;
                            }

                            // The board redraws once after each finished attack.
                            MapScene.requestRedraw();
                            // No damage is applied in state 22, or in state 20 when nextState is
                            // 7.
                            if (state != 22) {
                                if (this.nextState != 7 || state != 20) {
                                    boolean noBaseDamage = false;
                                    // Three bytes per action, with damageColumn choosing one; action
                                    // 3 with damageColumn 1 seeks 2 + 9 + 1 = 12.
                                    reader.seek(2 + 3 * this.action + damageColumn);
                                    // Stat counter 11 is bumped before damage so isMedium sees
                                    // the defender's stats before this hit: by 2 for a medium
                                    // defender, by 1 otherwise.
                                    if (this.playerTurn && this.finished && this.finisherCount == 1 && this.statCounters[11] == 0) {
                                        Painter.updateStatCounters((byte) 11, (byte) (isMedium(this.playerStats[this.otherSide]) ? 2 : 1));
                                    }

                                    int attackValue;
                                    // A table value of 0 sets noBaseDamage, which only suppresses
                                    // the damage popup below.
                                    if ((attackValue = reader.readByte()) == 0) {
                                        noBaseDamage = true;
                                    }

                                    // Status 0x800 cancels the damage, and status 0x20 halves it,
                                    // rounding up: 7 becomes 4.
                                    if ((this.playerStats[defenderSide][1] & 0x800) != 0) {
                                        attackValue = 0;
                                    } else if ((this.playerStats[defenderSide][1] & 0x20) != 0) {
                                        attackValue = (attackValue + 1) / 2;
                                    }

                                    // With flag 0x800 the popup still appears and reads "-0"; it
                                    // is shown only with option 29, no popup text shown and choiceState
                                    // other than 2 or 3.
                                    if ((attackValue != 0 || (this.playerStats[defenderSide][1] & 0x800) != 0) && !this.popupTextShown && this.choiceState != 2
                                            && this.choiceState != 3 && !noBaseDamage && GameScreen.hasOption((byte) 29)) {
                                        this.popupText = new StringBuffer().append("-")
                                                .append(String.valueOf((this.playerStats[defenderSide][1] & 0x800) != 0 ? 0 : attackValue))
                                                .toString().toCharArray();
                                        this.placePopupText();
                                    }

                                    // Life never drops below zero.
                                    this.playerStats[defenderSide][2] -= attackValue;
                                    if (this.playerStats[defenderSide][2] < 0) {
                                        this.playerStats[defenderSide][2] = 0;
                                    }

                                    // A low defender changes the option rows, so menuPage -1
                                    // forces the slots to be rebuilt.
                                    if (this.updateSpecialState()) {
                                        this.menuPage = -1;
                                    }
                                }
                            } else if (this.playerStats[this.activeSide][STAT_POWER] <= 0) {
                                // A counter with no power left ends the turn.
                                this.setState(49);
                            }

                            // nextState 11 freezes the defender and 13 the attacker, both marking
                            // entry 4 of the unit's object data with 3.
                            if (state == 20) {
                                if (this.nextState == 11) {
                                    this.hasMoved[this.otherSide] = true;
                                    MapScene.objectData[this.playerStats[this.otherSide][STAT_SPRITE]][4] = 3;
                                } else if (this.nextState == 13) {
                                    this.hasMoved[this.activeSide] = true;
                                    MapScene.objectData[this.playerStats[this.activeSide][STAT_SPRITE]][4] = 3;
                                }
                            }

                            // Action sprites are freed and waiting is cleared, so the next choice
                            // state replaces the wrestlers.
                            Painter.releaseActionSprites();
                            this.waiting = false;
                            this.phase = 0;

                            // The else branch runs only when option 42 or 46 is set, attacker
                            // entry 10 is 0, nextState is 14, state is 20 and the defender isLow;
                            // every other combination takes the normal routing below.
                            if (!GameScreen.hasOption((byte) 42) && !GameScreen.hasOption((byte) 46) || this.playerStats[this.activeSide][STAT_POWER] != 0 || this.nextState != 14
                                    || state != 20 || !isLow(this.playerStats[this.otherSide])) {
                                // Inside this branch the second group already holds, so the route
                                // depends on the first group: attacker entry 10 is 0 and
                                // nextState is not 25, 55 or 26, or the state is 24.
                                if ((this.playerStats[this.activeSide][STAT_POWER] == 0 && this.nextState != 25 && this.nextState != 55 && this.nextState != 26
                                        || state == 24) && (GameScreen.hasOption((byte) 42) || GameScreen.hasOption((byte) 46)
                                        || this.playerStats[this.activeSide][STAT_POWER] != 0 || this.nextState != 14 || state != 20
                                        || !isLow(this.playerStats[this.otherSide]))) {
                                    // Option 6 without option 5 refills power once and returns to
                                    // state 5.
                                    if (GameScreen.hasOption((byte) 6) && !GameScreen.hasOption((byte) 5)) {
                                        GameScreen.setOption((byte) 5, true);
                                        this.playerStats[this.activeSide][STAT_POWER] = this.playerStats[this.activeSide][STAT_MAX_POWER];
                                        this.bonusActive = false;
                                        this.setState(5);
                                    } else if (this.matchType == 1 && this.action == 3) {
                                        this.setState(7);
                                    } else if (state == 20 && this.matchType == 1 && this.action == 7) {
                                        this.setState(52);
                                    } else {
                                        this.setState(49);
                                    }
                                } else if (state == 20) {
                                    // Outside the branch above, state 20 goes to nextState.
                                    this.bonusActive = false;

                                    // nextState is the state entered here; nextState 14
                                    // or 15 against a defender with flag 0x800 goes to state 19
                                    // instead.
                                    if (this.nextState != 14 && this.nextState != 15 || (this.playerStats[this.otherSide][1] & 0x800) == 0) {
                                        this.setState(this.nextState);
                                    } else {
                                        this.setState(19);
                                    }
                                } else {
                                    // Counter states 23 and 24 go back through state 61.
                                    this.bonusActive = false;
                                    this.setState(61);
                                }
                            } else {
                                // On levels 11, 22 and 15 a low defender 1 with canCapture ends
                                // the turn here through matchWon/endMatchRequested, returning before attacked
                                // and finisherUsed are cleared.
                                if (this.otherSide == 1 && (GameScreen.instance.difficulty == 11 || GameScreen.instance.difficulty == 22 || GameScreen.instance.difficulty == 15)
                                        && isLow(this.playerStats[1]) && this.canCapture) {
                                    // Capture ends the match here at difficulties 11, 15 and 22.
                                    this.matchWon = true;
                                    this.endMatchRequested = true;
                                    return;
                                }

                                // Chains a follow-up action 32 in state 20 with nextState 25,
                                // which on the next pass also suppresses the attackReady,
                                // hasAction and state-20 routing branches.
                                this.action = 32;
                                this.kickoff = 0;
                                this.hit = 0;
                                Painter.blockIndex = 0;
                                this.nextState = 25;
                                this.bonusActive = false;
                                this.setState(20);
                            }

                            // A finisher end redraws the bottom bar and the panel.
                            if (this.finisherUsed) {
                                GameScreen.bottomBarDirty = true;
                                GameUtil.setBit(this.flagBits, 7, true);
                            }

                            this.attacked = false;
                            this.finisherUsed = false;
                        }
                    }
                }
                return;
            }

            case 21: {
                // choice -1 means no decision yet; the state waits for the next frame.
                byte choice = -1;
                if (!playerTurn) {
                    // When the player defends, a counter must be chosen within 3000 ms, or the
                    // move lands as choice 3.
                    counterTimer += GameUtil.frameDelta;
                    GameScreen.needsRepaint = true;
                    if (counterTimer > 3000) {
                        choice = 3;
                    } else {
                        // The short at 13954 is the number of counter keys. Each byte indexes
                        // keyCodes and gives the counter number.
                        reader.seek(13954);
                        short count = reader.readShort();
                        for (byte b = 0; b < count; b++) {
                            int mask = keyCodes[reader.readByte()];
                            if ((input & mask) != 0) {
                                // Screen 61 is shown once on the first counter key while option 48
                                // is set, and that key press is used up.
                                if (!GameScreen.hasOption((byte) 53) && GameScreen.hasOption((byte) 48)) {
                                    GameScreen.setOption((byte) 53, true);
                                    GameScreen.lastKey = mask;
                                    Painter.showScreen(61);
                                    break;
                                }
                                choice = b;
                            }
                        }
                    }
                } else {
                    // A counter that is not available to the defender lands the move, as choice 3.
                    choice = counts[this.otherSide][counterChoice] == 1 ? counterChoice : 3;
                }

                // Choice 3 clears available counters and lets the attack land.
                if (choice == 3) {
                    if (!playerTurn) {
                        counterTimer = 0;
                    }
                    refreshCounters(true);
                    Painter.updateArrowSprites();
                    setState(20);
                    return;
                }

                // Only an available slot of the defender starts counter state 22, 23 or 24.
                if (choice != -1 && counts[this.otherSide][choice] == 1) {
                    if (!playerTurn) {
                        counterTimer = 0;
                    }
                    setState(choice + 22);
                    return;
                }
                break;
            }

            case 25:
                // The bar contest and scene table run in updateTurn.
                updateTurn(input);
                return;

            case 26:
            case 27:
            case 28:
            case 29:
            case 30:
            case 61:
                // These states wait for other code to change the state.
                return;

            case 31:
            case 32:
            case 33:
            case 34:
            case 35:
            case 36:
            case 37:
            case 38:
            case 39:
            case 40:
            case 41:
            case 42:
            case 43:
            case 44:
            case 45:
            case 46:
                // Dialog states run block 0 to its end, then clear the dialog and reopen the turn.
                if (!board.isBusy() && !Painter.executeBlock((byte) 0, this.activeSide, this.otherSide, false)) {
                    Painter.releaseActionSprites();
                    Painter.showDialog("", 0);
                    setState(61);
                    return;
                }
                break;

            case 47:
            case 48:
                // When the end scene finishes, the next opponent index is counted.
                if (!board.isBusy() && !Painter.executeBlock((byte) 0, this.activeSide, this.otherSide, false)) {
                    opponentIndex++;

                    // With matchType 3, state 47 moves on to state 53 while opponentIndex is below the
                    // number of enemy stat rows.
                    if (matchType == 3 && opponentIndex < enemyStats.length && state == 47) {
                        GameUtil.setBit(flagBits, 7, true);
                        isCountingOut = false;
                        setState(53);
                        return;
                    }

                    // Otherwise matchWon records whether the round ended through state 47, and
                    // state 63 reads it.
                    matchWon = state == 47;
                    setState(63);
                    return;
                }
                break;

            case 49:
            case 50:
                // applyTurnAction is called only for nextState 9 or 7, and a true result holds
                // the state for another frame.
                if (!board.isBusy() && !GameScreen.hasOption((byte) 15) && (nextState != 9 || !Painter.applyTurnAction((byte) -1, (byte) 0, this.activeSide, this.otherSide))
                        && (nextState != 7 || !Painter.applyTurnAction((byte) -2, (byte) 0, this.activeSide, this.otherSide))
                        && (!hasMoved[this.activeSide] || matchType != 5 || !Painter.executeBlock((byte) 0, this.activeSide, this.otherSide, false))) {
                    setState(hasMoved[this.activeSide] ? 3 : 2);
                    return;
                }
                break;

            case 51:
                handleKeyInput(input);
                return;

            case 52:
                if (!board.isBusy()) {
                    // State 52 runs one step per idle frame, counted in kickoff: swap stats, place
                    // the enemy, set the portrait, rebuild the card, then reopen the turn.
                    switch (kickoff) {
                        case 0:
                            // The active side's first nine columns are swapped with its enemy row.
                            for (byte j = 0; j < 9; j++) {
                                short stat = playerStats[this.activeSide][j];
                                playerStats[this.activeSide][j] = enemyStats[this.activeSide][j];
                                enemyStats[this.activeSide][j] = stat;
                            }

                            computeLevelIndex();
                            board.setLocked((byte) playerStats[this.activeSide][STAT_SPRITE], true);
                            break;

                        case 1:
                            board.addSprite((byte) enemyStats[this.activeSide][STAT_SPRITE], positionTable[3][this.activeSide << 1], positionTable[3][(this.activeSide << 1) + 1],
                                    (byte) 1, (short) 135, (byte) playerStats[this.activeSide][STAT_FACING], true, (byte) -1, true, false, true);
                            break;

                        case 2:
                            board.setPortrait((byte) enemyStats[this.activeSide][STAT_SPRITE], (byte) playerStats[this.activeSide][STAT_SPRITE]);
                            break;

                        case 3:
                            if (cardIcons[this.activeSide] != null) {
                                cardIcons[this.activeSide] = ResourceCache.release(cardIcons[this.activeSide].index);
                            }

                            cardIcons[this.activeSide] = Painter.createSlotImage((byte) 2, 13, 13, null, playerStats[this.activeSide][STAT_SPRITE], this.activeSide == 0);

                            // The bar fill follows the new wrestler's statuses: 3 for 0x800, 2 for
                            // 0x20, else 0.
                            if ((playerStats[this.activeSide][1] & 0x800) != 0) {
                                barIndex[this.activeSide] = 3;
                                break;
                            }
                            if ((playerStats[this.activeSide][1] & 0x20) != 0) {
                                barIndex[this.activeSide] = 2;
                                break;
                            }
                            barIndex[this.activeSide] = 0;
                            break;

                        case 4:
                            setState(61);
                            break;

                        default:
                            break;
                    }

                    kickoff++;
                    return;
                }
                break;

            case 53:
                if (!board.isBusy() && !Painter.executeBlock((byte) 0, this.activeSide, this.otherSide, false)) {
                    // After the next-opponent scene, both wrestlers are placed at their starts and
                    // side 1's card is rebuilt.
                    placeAtStart(true, true);

                    if (cardIcons[this.otherSide] != null) {
                        cardIcons[this.otherSide] = ResourceCache.release(cardIcons[this.otherSide].index);
                    }

                    cardIcons[this.otherSide] = Painter.createSlotImage((byte) 2, 13, 13, null, playerStats[this.otherSide][STAT_SPRITE], this.otherSide == 0);
                    return;
                }
                break;

            case 54:
                if (!board.isBusy() && !Painter.executeBlock((byte) 0, this.activeSide, this.otherSide, false)) {
                    // The portrait link is cleared once the scene ends.
                    board.setPortrait((byte) enemyStats[this.otherSide][STAT_SPRITE], (byte) -1);
                    // Setting periodicSpriteOn enables the periodic 5000 ms sprite at the top of update,
                    // together with counting.
                    periodicSpriteOn = true;
                    computeLevelIndex();
                    setState(61);
                    return;
                }
                break;

            case 55:
                // State 55 waits for the heal scene and then reopens the turn.
                if (!board.isBusy()) {
                    setState(61);
                    return;
                }
                break;

            case 56:
            case 57:
            case 58:
            case 59:
                // The dialog stays up while bit 2 is set. Once paint has drawn it, bit 2 is clear
                // and the state moves on.
                if (GameUtil.getBit(flagBits, 2)) {
                    GameScreen.hintText = true;
                    GameScreen.needsRepaint = true;
                    return;
                }
                // The level entry picks the state. For example, state 57 with entry 3 in column 5
                // goes to state 29.
                setState((byte) (27 + playerStats[this.activeSide][4 + state - 56] - 1));
                return;

            case 60: {
                // debug menu: left/right change the selected entry, up/down move, select applies
                int side = 0;

                // Key 0x2000 lowers the selected value and key 0x8000 raises it.
                if ((input & 0x2000) != 0) {
                    GameScreen.needsRepaint = true;

                    switch (debugSelection) {
                        case 10:
                            side = 1;
                        // Cases 10, 11 and 12 set side to 1 and fall through on purpose, so 4 to 6
                        // edit row 0 and 10 to 12 edit row 1.
                        case 4:
                            playerStats[side][2]--;
                            break;

                        case 11:
                            side = 1;
                        case 5:
                            playerStats[side][STAT_POWER]--;
                            break;

                        case 12:
                            side = 1;
                        case 6:
                            adjustStat((byte) side, -5);
                            break;

                        case 19:
                            defenceOn = !defenceOn;

                            for (int i = 0; i < counts.length; i++) {
                                for (int j = 0; j < 3; j++) {
                                    counts[i][j] = defenceOn ? (byte) 0 : NO_DEFEND;
                                }
                            }
                            break;

                        case 21:
                        case 22:
                        case 23:
                        case 24: {
                            int column = -1;
                            byte newValue = 0;
                            // The table is aiTableA when side 0's entry 4 is 1 and aiTableB
                            // otherwise.
                            int redirectType = playerStats[0][4] == 1 ? 1 : 0;

                            switch (debugSelection) {
                                case 21:
                                    column = 4;
                                    // Lowering cycles entry 4 through 0, 11, 1 and back to 0.
                                    switch (newValue = (byte) playerStats[0][4]) {
                                        case 0:
                                            newValue = 11;
                                            break;
                                        case 1:
                                            newValue = 0;
                                            break;
                                        case 11:
                                            newValue = 1;
                                            break;
                                        default:
                                            break;
                                    }

                                    // Changing entry 4 resets the later crowd powers, which depend
                                    // on it.
                                    GameScreen.instance.statFlags[1] = 0;
                                    playerStats[0][5] = 0;
                                    GameScreen.instance.statFlags[2] = 0;
                                    playerStats[0][6] = 0;
                                    GameScreen.instance.statFlags[3] = 0;
                                    playerStats[0][7] = 0;
                                    debugValues[22] = describeSetting((byte) 22);
                                    debugValues[23] = describeSetting((byte) 23);
                                    debugValues[24] = describeSetting((byte) 24);
                                    break;

                                case 22:
                                    // Entry 5 cycles among 0 and the two values of node 0.
                                    if (playerStats[0][4] != 0) {
                                        column = 5;
                                        if ((newValue = (byte) playerStats[0][5]) == 0) {
                                            newValue = (redirectType != 0 ? aiTableA : aiTableB)[0][1][0];
                                        } else if (newValue == (redirectType != 0 ? aiTableA : aiTableB)[0][0][0]) {
                                            newValue = 0;
                                        } else {
                                            newValue = (redirectType != 0 ? aiTableA : aiTableB)[0][0][0];
                                        }
                                    }

                                    GameScreen.instance.statFlags[2] = 0;
                                    playerStats[0][6] = 0;
                                    GameScreen.instance.statFlags[3] = 0;
                                    playerStats[0][7] = 0;
                                    debugValues[23] = describeSetting((byte) 23);
                                    debugValues[24] = describeSetting((byte) 24);
                                    break;

                                case 23: {
                                    short secondCrowdPower = playerStats[0][5];
                                    // The branch node for entry 6 follows whichever node 0 value
                                    // entry 5 holds.
                                    byte branch = (redirectType != 0 ? aiTableA : aiTableB)[0][secondCrowdPower
                                            == (redirectType != 0 ? aiTableA : aiTableB)[0][0][0] ? 0 : 1][1];

                                    if (secondCrowdPower != 0) {
                                        column = 6;
                                        byte current;
                                        if ((current = (byte) playerStats[0][6]) == 0) {
                                            newValue = (redirectType != 0 ? aiTableA : aiTableB)[branch][1][0];
                                        } else if (current == (redirectType != 0 ? aiTableA : aiTableB)[branch][0][0]) {
                                            newValue = 0;
                                        } else {
                                            newValue = (redirectType != 0 ? aiTableA : aiTableB)[branch][0][0];
                                        }
                                    }

                                    GameScreen.instance.statFlags[3] = 0;
                                    playerStats[0][7] = 0;
                                    debugValues[24] = describeSetting((byte) 24);
                                    break;
                                }

                                case 24: {
                                    byte branch = (redirectType != 0 ? aiTableA : aiTableB)[0][playerStats[0][5]
                                            == (redirectType != 0 ? aiTableA : aiTableB)[0][0][0] ? 0 : 1][1];
                                    short thirdCrowdPower = playerStats[0][6];
                                    byte leaf = (redirectType != 0 ? aiTableA : aiTableB)[branch][thirdCrowdPower
                                            == (redirectType != 0 ? aiTableA : aiTableB)[branch][0][0] ? 0 : 1][1];

                                    if (thirdCrowdPower != 0) {
                                        column = 7;
                                        byte current;
                                        if ((current = (byte) playerStats[0][7]) == 0) {
                                            newValue = (redirectType != 0 ? aiTableA : aiTableB)[leaf][1][0];
                                            break;
                                        }
                                        if (current == (redirectType != 0 ? aiTableA : aiTableB)[leaf][0][0]) {
                                            newValue = 0;
                                            break;
                                        }
                                        newValue = (redirectType != 0 ? aiTableA : aiTableB)[leaf][0][0];
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }

                            // column 4 to 7 writes statFlags 0 to 3 together with the same stat
                            // entry; it stays -1 when the option was not applicable.
                            if (column != -1) {
                                GameScreen.instance.statFlags[column - 4] = newValue;
                                playerStats[0][column] = newValue;
                            }
                            break;
                        }

                        case 26:
                            npcControlled = !npcControlled;
                            break;

                        default:
                            break;
                    }

                    // The edited line's text is refreshed at once.
                    debugValues[debugSelection] = describeSetting(debugSelection);
                    return;
                }

                if ((input & 0x8000) != 0) {
                    GameScreen.needsRepaint = true;

                    switch (debugSelection) {
                        case 10:
                            side = 1;
                        case 4:
                            playerStats[side][2]++;
                            break;

                        case 11:
                            side = 1;
                        case 5:
                            playerStats[side][STAT_POWER]++;
                            break;

                        case 12:
                            side = 1;
                        case 6:
                            adjustStat((byte) side, 5);
                            break;

                        case 19:
                            defenceOn = !defenceOn;

                            for (int i = 0; i < counts.length; i++) {
                                for (int j = 0; j < 3; j++) {
                                    counts[i][j] = defenceOn ? (byte) 0 : NO_DEFEND;
                                }
                            }
                            break;

                        case 21:
                        case 22:
                        case 23:
                        case 24: {
                            int column = -1;
                            byte newValue = 0;
                            int redirectType = playerStats[0][4] == 1 ? 1 : 0;

                            switch (debugSelection) {
                                case 21:
                                    column = 4;
                                    // Raising cycles entry 4 through 0, 1, 11 and back to 0.
                                    switch (newValue = (byte) playerStats[0][4]) {
                                        case 0:
                                            newValue = 1;
                                            break;
                                        case 1:
                                            newValue = 11;
                                            break;
                                        case 11:
                                            newValue = 0;
                                            break;
                                        default:
                                            break;
                                    }

                                    GameScreen.instance.statFlags[1] = 0;
                                    playerStats[0][5] = 0;
                                    GameScreen.instance.statFlags[2] = 0;
                                    playerStats[0][6] = 0;
                                    GameScreen.instance.statFlags[3] = 0;
                                    playerStats[0][7] = 0;
                                    debugValues[22] = describeSetting((byte) 22);
                                    debugValues[23] = describeSetting((byte) 23);
                                    debugValues[24] = describeSetting((byte) 24);
                                    break;

                                case 22:
                                    if (playerStats[0][4] != 0) {
                                        column = 5;
                                        if ((newValue = (byte) playerStats[0][5]) == 0) {
                                            newValue = (redirectType != 0 ? aiTableA : aiTableB)[0][0][0];
                                        } else if (newValue == (redirectType != 0 ? aiTableA : aiTableB)[0][0][0]) {
                                            newValue = (redirectType != 0 ? aiTableA : aiTableB)[0][1][0];
                                        } else {
                                            newValue = 0;
                                        }
                                    }

                                    GameScreen.instance.statFlags[2] = 0;
                                    playerStats[0][6] = 0;
                                    GameScreen.instance.statFlags[3] = 0;
                                    playerStats[0][7] = 0;
                                    debugValues[23] = describeSetting((byte) 23);
                                    debugValues[24] = describeSetting((byte) 24);
                                    break;

                                case 23: {
                                    short secondCrowdPower = playerStats[0][5];
                                    byte branch = (redirectType != 0 ? aiTableA : aiTableB)[0][secondCrowdPower
                                            == (redirectType != 0 ? aiTableA : aiTableB)[0][0][0] ? 0 : 1][1];

                                    if (secondCrowdPower != 0) {
                                        column = 6;
                                        byte current;
                                        if ((current = (byte) playerStats[0][6]) == 0) {
                                            newValue = (redirectType != 0 ? aiTableA : aiTableB)[branch][0][0];
                                        } else if (current == (redirectType != 0 ? aiTableA : aiTableB)[branch][0][0]) {
                                            newValue = (redirectType != 0 ? aiTableA : aiTableB)[branch][1][0];
                                        } else {
                                            newValue = 0;
                                        }
                                    }

                                    GameScreen.instance.statFlags[3] = 0;
                                    playerStats[0][7] = 0;
                                    debugValues[24] = describeSetting((byte) 24);
                                    break;
                                }

                                case 24: {
                                    byte branch = (redirectType != 0 ? aiTableA : aiTableB)[0][playerStats[0][5]
                                            == (redirectType != 0 ? aiTableA : aiTableB)[0][0][0] ? 0 : 1][1];
                                    short thirdCrowdPower = playerStats[0][6];
                                    byte leaf = (redirectType != 0 ? aiTableA : aiTableB)[branch][thirdCrowdPower
                                            == (redirectType != 0 ? aiTableA : aiTableB)[branch][0][0] ? 0 : 1][1];

                                    if (thirdCrowdPower != 0) {
                                        column = 7;
                                        byte current;
                                        if ((current = (byte) playerStats[0][7]) == 0) {
                                            newValue = (redirectType != 0 ? aiTableA : aiTableB)[leaf][0][0];
                                            break;
                                        }
                                        if (current == (redirectType != 0 ? aiTableA : aiTableB)[leaf][0][0]) {
                                            newValue = (redirectType != 0 ? aiTableA : aiTableB)[leaf][1][0];
                                            break;
                                        }
                                        newValue = 0;
                                    }
                                    break;
                                }

                                default:
                                    break;
                            }

                            if (column != -1) {
                                GameScreen.instance.statFlags[column - 4] = newValue;
                                playerStats[0][column] = newValue;
                            }
                            break;
                        }

                        case 26:
                            npcControlled = !npcControlled;
                            break;

                        default:
                            break;
                    }

                    debugValues[debugSelection] = describeSetting(debugSelection);
                    return;
                }

                if ((input & 0x1000) != 0) {
                    GameScreen.needsRepaint = true;
                    debugSelection--;

                    if (debugSelection < 0) {
                        debugSelection = (byte) (debugLabels.length - 1);
                        debugTopLine = 11;
                    }

                    if (debugSelection < debugTopLine) {
                        debugTopLine--;
                        return;
                    }
                    break;
                }

                // Key 0x4000 moves down, scrolling so the highlight stays within screenHeight / 10
                // - 1 visible lines.
                if ((input & 0x4000) != 0) {
                    GameScreen.needsRepaint = true;
                    debugSelection++;

                    if (debugSelection >= debugLabels.length) {
                        debugSelection = 0;
                        debugTopLine = 0;
                    }

                    if (debugSelection >= debugTopLine + GameScreen.screenHeight / 10 - 1) {
                        debugTopLine++;
                        return;
                    }
                    break;
                }

                // Key 0x10000 applies the edits and leaves the menu.
                if ((input & 0x10000) != 0) {
                    for (int slot = 0; slot < 13; slot++) {
                        GameUtil.setBit(flagBits, slot, true);
                    }

                    // If entry 10 was edited away from powerLeft, the queued actions and bar values
                    // are dropped; -1 marks a bar as unset.
                    if (powerLeft != playerStats[0][STAT_POWER]) {
                        for (byte q = 0; q < actionQueues.length; q++) {
                            actionQueues[q].removeAllElements();
                        }

                        for (byte q = 0; q < barValues.length; q++) {
                            barValues[q] = -1;
                        }
                    }

                    // hard is recomputed because the level entries may have changed, and the
                    // banner base and board height follow it.
                    hard = (playerStats[0][4] != 0 || playerStats[1][4] != 0) && (GameScreen.instance.difficulty > 2 || GameScreen.instance.ended);
                    if (!hard) {
                        currentTextY = bottomY = baseY;
                    } else {
                        currentTextY = bottomY = baseY - 11 + 1;
                    }

                    if (hard) {
                        board.setBounds((short) 0, (short) 0, GameScreen.screenWidth, (short) ((GameScreen.screenHeight >> 1) - 11 + 1));
                    }

                    switch (debugSelection) {
                        case 14:
                            setState(49);
                            return;

                        case 15:
                            this.activeSide = 1;
                            this.otherSide = 0;
                            playerTurn = false;
                            setState(49);
                            return;

                        case 16:
                            setState(47);
                            return;

                        case 17:
                            setState(48);
                            return;

                        default:
                            state = returnState;
                            return;
                    }
                }
                break;
            }

            case 63:
                // State 63 waits until the dialog accepts a key.
                if (this.resultDialog != null && !this.resultDialog.handleKey(input)) {
                    break;
                }

                computeLevelIndex();

                // A picked item's help text is shown once; acquiredItem is reset so the next pass
                // continues.
                if (acquiredItem != -1 && (matchType != 3 || matchWon)) {
                    // An item grant shows its help text first, except after a matchType 3 loss.
                    GameVars.setDefaultFonts();
                    if (this.resultDialog == null) {
                        this.resultDialog = new GameVars((byte) 0, 0, 0, baseY, GameScreen.screenWidth, bottomRow - 1);
                        this.resultDialog.setHorizontalPadding(3, 9);
                        this.resultDialog.layoutContent(12, 9);
                        this.resultDialog.dirty = this.resultDialog.bordered = true;
                    }

                    this.resultDialog.alignment = 2;
                    this.resultDialog.showDialog(new StringBuffer().append(Painter.loadString(1564)).append("\n").append(Painter.getHelpText(acquiredItem)).append("\n\n")
                            .append(Painter.loadString(1574)).toString(), (byte) -1, true);
                    acquiredItem = -1;
                    GameScreen.bottomBarDirty = true;
                    GameScreen.needsRepaint = true;
                    return;
                }

                // A win asks GameScreen to end the match, after screens 70 and 68 are each shown
                // once when their options allow.
                if (matchWon) {
                    endMatchRequested = true;

                    if (GameScreen.hasOption((byte) 58) && !GameScreen.hasOption((byte) 59)) {
                        GameScreen.setOption((byte) 59, true);
                        Painter.showScreen(70);
                    }

                    if (GameScreen.hasOption((byte) 56) && !GameScreen.hasOption((byte) 57) && !GameScreen.hasOption((byte) 60)) {
                        GameScreen.setOption((byte) 56, true);
                        GameScreen.setOption((byte) 60, true);
                        Painter.showScreen(68);
                    }

                    Painter.updateStatCounters((byte) 17, (byte) 0);
                    return;
                }

                // A loss hands action -16 to GameScreen.
                GameScreen.instance.handleAction((byte) -16);
                break;

            default:
                break;
        }
    }

	/**
	 * Places the popup text beside one actor and sets popupTextShown. The x position is clamped so the
	 * text stays inside the board, and the y position never goes above 30.
	 */
	private void placePopupText() {
		// By default the text goes by the defender's x and the attacker's y.
		byte yObject = (byte) playerStats[activeSide][STAT_SPRITE];
		byte xObject = (byte) playerStats[otherSide][STAT_SPRITE];

		// Counters, heals and state 55 swap the two roles.
		if (state == 24 || state == 23
				|| (state >= 37 && state <= 40)
				|| state == 55) {
			byte temp = yObject;
			yObject = xObject;
			xObject = temp;
		}

		// The text starts 30 px left of object 1 and 10 px right of any other object, relative to
		// the board scroll.
		popupTextX = board.x + MapScene.objectData[xObject][0] - board.scroll[0] + (xObject == 1 ? -30 : 10);
		int textWidth = GameScreen.getFont(8).measureChars(popupText, 0, popupText.length);
		// It is clamped so it stays within the board's left and right edges.
		if (popupTextX < board.x + 1) {
			popupTextX = board.x + 1;
		} else if (textWidth + popupTextX > board.width + board.x) {
			popupTextX = board.x + board.width - textWidth - 1;
		}

		// The text is 31 px above the object's y and never above y 30. For example, an object at y
		// 50 with no scroll gives 19, which becomes 30.
		popupTextY = MapScene.objectData[yObject][1] - 26 + board.y - board.scroll[1] - 5;
		if (popupTextY < 25 + 5) {
			popupTextY = 30;
		}

		popupTextShown = true;
	}

	/**
	 * Ends the current turn and opens the next. Everything before the side swap at playerTurn still
	 * refers to the side that just acted.
	 */
	private void advanceTurn(byte previousState) {
		// Resets the per-turn limits, frees the previous turn's buttons and arrows, swaps sides,
		// ages statuses, refills power and chooses the next state. With options 26 to 28 it may
		// return early after a screen.
		option2Available = true;
		aiWaitFrames = 0;
		animPos = 0;

		// Reset arrow sprites
		if (!playerTurn) {
			Painter.replaceArrowSprite(-1);
			for (byte i = 0; i < Painter.arrowSprites.length; i++) {
				if (Painter.arrowSprites[i] != null) {
					Painter.arrowSprites[i] = ResourceCache.release(Painter.arrowSprites[i].index);
				}
			}
		} else {
			for (byte i = 0; i < barValues.length; i++) {
				barValues[i] = -1;
			}
		}

		// Reset buttons
		for (byte i = 0; i < Painter.buttonLayout.length; i++) {
			Painter.buttonLayout[i][0] = -1;
			Painter.buttonLayout[i][1] = -1;
			if (Painter.buttonSprites[i] != null) {
				Painter.buttonSprites[i] = ResourceCache.release(Painter.buttonSprites[i].index);
			}
		}
		Painter.syncSlots();

		// Screen 31 stops the turn swap when the other side has no counters.
		if (GameScreen.hasOption((byte) 26)
				&& (!GameScreen.hasOption((byte) 27) || !GameScreen.hasOption((byte) 28))) {
			GameScreen.setOption((byte) 27, true);
			GameScreen.setOption((byte) 28, true);
			forcePanel = true;
			if (counts[otherSide][0] == 0 && counts[otherSide][1] == 0 && counts[otherSide][2] == 0) {
				Painter.showScreen(31);
				return;
			}
			Painter.showScreen(30);
		}

		// Advance turn
		playerTurn = !playerTurn;
		byte temp = activeSide;
		activeSide = otherSide;
		otherSide = temp;

		// Rows 0 and 1 and the low-defender options are refreshed for the new active side.
		updateHighlights();
		updateSpecialState();
		finished = false;
		// Screen 19 is shown once until option 16 or 17 is set, along with a counter refresh.
		if (!GameScreen.hasOption((byte) 17) && !GameScreen.hasOption((byte) 16)) {
			Painter.showScreen(19);
			GameScreen.setOption((byte) 16, true);
			Painter.ensureSlotImage();
			refreshCounters(false);
			Painter.updateArrowSprites();
		}

		acceptInput = true;
		actionCount = 0;

		// Count down status durations
		int statusChanged = 0;
		for (byte i = 0; i < 2; i++) {
			actionQueues[i].removeAllElements();

			// Player side
			if ((playerStats[i][1] & 0x20) != 0) {
				// Each turn the 0x20 status loses one duration bit from 0x1e0. 0xE0 becomes 0x60,
				// then 0x20, then 0, so states 41 to 43 last 2 to 4 turns.
				int mask = playerStats[i][1] & 0x1e0;
				playerStats[i][1] &= (mask >> 1) | (~0x1e0);
				if ((playerStats[i][1] & 0x20) == 0) {
					statusChanged = 1;
					if ((playerStats[i][1] & 0x800) != 0) {
						barIndex[i] = 3;
					} else {
						barIndex[i] = 0;
					}
				}
			}
			// Status 0x800 ends when its side's turn begins.
			if (i == activeSide && (playerStats[i][1] & 0x800) != 0) {
				playerStats[i][1] &= ~0x800;
				statusChanged = 1;
				if ((playerStats[i][1] & 0x20) != 0) {
					barIndex[i] = 2;
				} else {
					barIndex[i] = 0;
				}
			}

			// Enemy side
			if (matchType == 1) {
				if ((enemyStats[i][1] & 0x20) != 0) {
					int mask = enemyStats[i][1] & 0x1e0;
					enemyStats[i][1] &= (mask >> 1) | (~0x1e0);
					if ((enemyStats[i][1] & 0x20) == 0) {
						statusChanged = 1;
						if ((enemyStats[i][1] & 0x800) != 0) {
							barIndex[i] = 3;
						} else {
							barIndex[i] = 0;
						}
					}
				}
				if (i == activeSide && (enemyStats[i][1] & 0x800) != 0) {
					enemyStats[i][1] &= ~0x800;
					statusChanged = 1;
					if ((enemyStats[i][1] & 0x20) != 0) {
						barIndex[i] = 2;
					} else {
						barIndex[i] = 0;
					}
				}
			}
		}

		// Release button sprites 2 and 3 once their statuses have expired
		if (statusChanged != 0) {
			// Bar fill 2 is released only when no side, and for matchType 1 no enemy, still has
			// status 0x20.
			if (((playerStats[activeSide][1] & 0x20) == 0) && ((playerStats[otherSide][1] & 0x20) == 0)) {
				if (GameScreen.instance.barImages[2] != null) {
					if (!(matchType == 1 && matchType == 1 && ((enemyStats[activeSide][1] & 0x20) != 0 || (enemyStats[otherSide][1] & 0x20) != 0))) {
						GameScreen.instance.barImages[2] = ResourceCache.release(GameScreen.instance.barImages[2].index);
					}
				}
			}
			if (((playerStats[activeSide][1] & 0x800) == 0) && ((playerStats[otherSide][1] & 0x800) == 0)) {
				if (GameScreen.instance.barImages[3] != null) {
					if (!(matchType == 1 && matchType == 1 && ((enemyStats[activeSide][1] & 0x800) != 0 || (enemyStats[otherSide][1] & 0x800) != 0))) {
						GameScreen.instance.barImages[3] = ResourceCache.release(GameScreen.instance.barImages[3].index);
					}
				}
			}
		}

		// Power refills to the maximum and is halved under status 8. Status 16 makes status 8 last
		// one more turn. For example, 6 becomes 3.
		playerStats[activeSide][STAT_POWER] = playerStats[activeSide][STAT_MAX_POWER];

		// Process power-related status flags
		if ((playerStats[activeSide][1] & 8) != 0) {
			if ((playerStats[activeSide][1] & 0x10) != 0) {
				playerStats[activeSide][1] &= ~0x10;
			} else {
				playerStats[activeSide][1] &= ~8;
			}
			playerStats[activeSide][STAT_POWER] /= 2;
		}
		// Status 0x400 makes 0x200 last one more turn, the same way.
		if ((playerStats[activeSide][1] & 0x200) != 0) {
			if ((playerStats[activeSide][1] & 0x400) != 0) {
				playerStats[activeSide][1] &= ~0x400;
			} else {
				playerStats[activeSide][1] &= ~0x200;
			}
		}

		// Clear status flags 0x4, 0x2, 0x1
		playerStats[activeSide][1] &= ~4;
		playerStats[activeSide][1] &= ~2;
		playerStats[activeSide][1] &= ~1;

		// With option 17 and no option 29, the turn ends through state 19.
		if (GameScreen.hasOption((byte) 17)
				&& !GameScreen.hasOption((byte) 29)) {
			setState(19);
		}

		if (!playerTurn) {
			if (timerBarImage == null) {
				timerBarImage = ResourceCache.loadByKey((short) 10247, 1);
			}
			if (!playerTurn) {
				// The opponent's turn loads three arrow sprites from rows 42, 46 and 44 of the
				// table at 1054.
				for (byte i = 0; i < Painter.arrowSprites.length - 1; i++) {
					if (Painter.arrowSprites[i] == null) {
						switch (i) {
						case 0:
							Painter.recordIndexes[0] = 42;
							break;
						case 1:
							Painter.recordIndexes[0] = 46;
							break;
						case 2:
							Painter.recordIndexes[0] = 44;
							break;
						}
						// recordIndexes[0] is set before the records are skipped, and reader must
						// be positioned before readShort returns the sprite key.
						Painter.skipRecords(reader, 2, 1054, 1);
						Painter.arrowSprites[i] = ResourceCache.loadByKey(reader.readShort(), 1);
					}
				}
			}
		} else if (timerBarImage != null) {
			timerBarImage = ResourceCache.release(timerBarImage.index);
		}

		// Update flag bits
		GameUtil.setBit(flagBits, 7, true);
		GameUtil.setBit(flagBits, 1, true);
		hasSpecial = false;
		GameUtil.setBit(flagBits, 9, false);
		GameUtil.setBit(flagBits, 12, false);

		// A counter from state 24 keeps the turn for a bonus move, and the buttons start at rest.
		if (previousState == STATE_COUNTER3) {
			bonusActive = true;
			animX = (buttonsWidth >> 1) + 2;
		}

		// Enemy regen
		if (matchType == 1) {
			// A matchType 1 enemy regains a twentieth of its maximum life. For example, 100 gives
			// 5.
			enemyStats[activeSide][2] += enemyStats[activeSide][3] / 20;
			if (enemyStats[activeSide][2] > enemyStats[activeSide][3]) {
				enemyStats[activeSide][2] = enemyStats[activeSide][3];
			}
		}

		// Decide how the new turn opens
		if ((hasMoved[activeSide] && (matchType == 5))
				|| ((nextState == 9 || nextState == 7) && !bonusActive)) {
			// A new turn after nextState 9 or 7, or a moved matchType 5 side, starts fresh.
			kickoff = 0;
			firstTurn = true;
		} else if (nextState == 8 && !bonusActive) {
			// nextState 8 plays linked scene 174.
			this.board.linkSprites((byte) playerStats[activeSide][STAT_SPRITE], (byte) playerStats[otherSide][STAT_SPRITE], (short) 174, false, (short)0, (short)0);
		} else if (previousState != STATE_COUNTER3) {
			bonusActive = false;
			firstTurn = true;
			// The new attacker's recovery frame plays once.
			if (hasAction[activeSide]) {
				this.board.addSprite((byte) playerStats[activeSide][STAT_SPRITE], (short)0, (short)0, (byte)0, (short) 67, (byte)0, true,
						(byte)-1, true, false, true);
				hasAction[activeSide] = false;
			}
		} else {
			// A bonus move after state 24 goes to state 16 or 17, to defence state 14 or 15, or
			// back to state 61.
			switch (action) {
			case 31:
			case 44:
				setState(16);
				break;
			case 8:
			case 45:
				setState(17);
				break;
			default:
				if (hasAction[otherSide]) {
					switch (action) {
					case 16:
					case 11:
					case 14:
					case 24:
					case 30:
					case 34:
						if (hasMoved[otherSide]) {
							setState(15);
						} else {
							setState(14);
						}
						break;
					default:
						setState(61);
						break;
					}
				} else {
					setState(61);
				}
				break;
			}
		}

		updateSpecialState();
		if (playerTurn) {
			// Each player turn counts a cycle.
			cycle++;
			// countdown is decremented on every player turn, whatever matchType is, because it is the
			// first operand.
			if (--countdown <= 0 && matchType == 4) {
				if (playerStats[1][STAT_SCORE] >= playerStats[0][STAT_SCORE]) {
					setState(48);
				} else {
					setState(47);
				}
			}
			// The matchType 4 countdown text is refreshed.
			updateCounterText();
		}
		// The script cursor moves to 2808 for the next block.
		Painter.cursorPosition = 2808;
		Painter.blockIndex = 0;
		action = -1;
	}

    /**
     * Stores the new state, runs its entry work, and may call itself for a follow-up state.
     * Afterwards it rebuilds the four move slots when the shown page changes.
     */
    public final void setState(int newState) {
        // prev lets a refused pick in state 20 restore the state.
        byte prev = state;
        state = (byte) newState;
        GameScreen.needsRepaint = true;
        // break done skips the shared tail after the switch. States 7 to 10, 16 and 17 reach it.
        done: {
            switch (state) {
            case 0:
            case 1:
                // A hard match moves the banner base 10 px up.
                if (!hard) {
                    bottomY = currentTextY = baseY;
                } else {
                    bottomY = currentTextY = baseY - 11 + 1;
                }

                choiceState = state;
                GameUtil.setBit(flagBits, 7, true);

                // The intro bottom bar gets its own buttons.
                if (introPlaying) {
                    GameScreen.buttonStates[1] = 10;
                    GameScreen.buttonStates[2] = 5;
                    GameScreen.buttonStates[0] = 0;
                    GameScreen.bottomBarDirty = true;

                    if (nameChars == null) {
                        // Loaded once and cached in nameChars; with matchType at its initial -1 this
                        // reads the short at 2458.
                        tableDataB.seek(2456 + 2 * (matchType + 2));
                        nameChars = Painter.loadString(tableDataB.readShort())
                                                                .toCharArray();
                    }

                    // The intro script starts at 0, or at 830 for matchType 1.
                    Painter.cursorPosition = 0;
                    if (matchType == 1) {
                        Painter.cursorPosition = 830;
                    }
                }
                break done;
            case 2:
                // Option 9 forces a panel redraw once.
                if (GameScreen.hasOption((byte) 9)) {
                    GameUtil.setBit(flagBits, 7, true);
                    GameScreen.setOption((byte) 9, false);
                }
                Painter.slotsVisible = true;
                // State 2 starts the button row at the screen centre for its slide.
                animX = GameScreen.screenWidth >> 1;

                choiceState = state;
                actionCount = 0;
                // GameScreen flag 30 selects bottom button 6 instead of 8.
                GameScreen.buttonStates[1] = GameScreen.hasFlag((byte) 30) ? (byte) 6 : (byte) 8;
                GameScreen.buttonStates[2] = 5;

                // The AI refreshes bestRow before choosing.
                if (!playerTurn) {
                    computeLevelIndex();
                }
                break done;
            case 3:
                choiceState = state;
                actionCount = 0;
                animX = GameScreen.screenWidth >> 1;

                if (!playerTurn) {
                    computeLevelIndex();
                }
                break done;
            case 4:
                if (playerStats[activeSide][4] != 0 && playerStats[activeSide][STAT_EXP] >= 20) {
                    choiceState = state;
                    break done;
                }

                // Entry to 4 needs stat 4 nonzero and stat 15 of at least 20, the same test case
                // 56 makes; otherwise the previous choiceState is re-entered.
                setState(choiceState);
                break done;
            case 5:
                // State 5 reopens the buttons and ends any attack banner.
                dismissed = false;
                choiceState = state;
                actionCount = 0;
                GameUtil.setBit(flagBits, 7, true);
                GameUtil.setBit(flagBits, 1, true);

                if (hasSpecial) {
                    GameUtil.setBit(flagBits, 9, true);
                    GameUtil.setBit(flagBits, 12, true);
                }

                if (attacked) {
                    confirmed       = true;
                    attacked        = false;
                    inMenu           = false;
                }
                break done;
            case 6:
                choiceState = state;
                actionCount = 0;
                // State 6 marks the active side as moved.
                hasMoved[activeSide] = true;
                break done;
            case 7:
            case 8:
            case 9:
            case 10:
                break;
            case 11:
                choiceState = state;
                actionCount = 0;
                // State 11 marks the defender as moved and marks entry 4 of its object data with
                // 3.
                hasMoved[otherSide] = true;
                MapScene.objectData[playerStats[otherSide][STAT_SPRITE]][4] = 3;
                // A defender with hasAction set ends the turn.
                if (hasAction[otherSide]) {
                    setState(19);
                }
                break done;
            case 12:
                choiceState = state;
                actionCount = 0;
                lastSlot = activeSide;
                break done;
            case 13:
                choiceState = state;
                actionCount = 0;
                // State 13 marks both sides as moved.
                hasMoved[activeSide] = true;
                hasMoved[otherSide] = true;
                GameUtil.setBit(flagBits, 7, true);
                GameUtil.setBit(flagBits, 1, true);
                break done;
            case 14:
            case 15:
                // States 14 and 15 end an attack banner and reopen the buttons.
                if (attacked) {
                    confirmed       = true;
                    attacked        = false;
                    inMenu           = false;
                    GameUtil.setBit(flagBits, 1, true);
                    GameUtil.setBit(flagBits, 7, true);
                }

                hasAction[otherSide] = true;
                // Defence repeats up to three times, unless status 0x800 is set.
                if ((playerStats[otherSide][1] & 0x800) == 0 && actionCount < 3) {
                    choiceState = state;
                    // A low defender that has not moved alerts the player and flags slot 3 or 0.
                    if (playerTurn && !hasMoved[otherSide] && isLow(playerStats[otherSide])) {
                        GameScreen.idleMillis = 0L;
                        alertOn = true;
                        Painter.setSlotFlag(
                                    nextState == 14 ? (byte) 3 : (byte) 0, true);
                    }

                    actionCount++;
                    break done;
                }

                // The tail and slot rebuild are skipped after the switch to state 19.
                setState(19);
                return;
            case 16:
            case 17:
                // The player's first 16 or 17 bumps stat counter 6, and a low defender bumps
                // counter 7.
                if (playerTurn) {
                    if (statCounters[6] == 0) {
                        Painter.updateStatCounters((byte) 6, (byte) 1);
                    } else if (isLow(playerStats[otherSide])) {
                        Painter.updateStatCounters((byte) 7, (byte) 1);
                    }
                }
                break;
            case 18:
                // Saves the outgoing choiceState into row 16 before it is overwritten below; row 16
                // is the row the shared tail and the rebuild use for state 18, since rows are
                // indexed by state - 2.
                actionTable[16][1] = choiceState;
                actionTable[16][3] = choiceState;
                actionTable[16][5] = choiceState;
                option2Available        = false;
                choiceState             = state;
                GameUtil.setBit(flagBits, 1, true);
                break done;
            case 19:
                // State 19 plays the defender's recovery frame once.
                kickoff = 0;
                actionCount = 0;
                GameUtil.setBit(flagBits, 5, true);
                GameUtil.setBit(flagBits, 4, true);
                if (hasAction[otherSide]) {
                    board.addSprite((byte) playerStats[otherSide][STAT_SPRITE], (short) 0, (short) 0, (byte) 0, (short) 67, (byte) 0, true, (byte) -1, true, true, true);
                    hasAction[otherSide] = false;
                }

                // A moved matchType 5 defender reruns block 21 unless the action is 14.
                if (hasMoved[otherSide] && matchType == 5 && action != 14) {
                    Painter.blockIndex = 0;
                    Painter.cursorPosition = Painter.readPackedShort(21);
                }
                break done;
            case 20:
                // kickoff -1 is the fresh pick from runTurn, and the cost is paid here.
                if (kickoff == -1) {
                    // finished carries over only into a nextState 25 follow-up.
                    if (finished && nextState != 25) {
                        finished = false;
                    }

                    Painter.recordIndexes[0] = action;
                    Painter.skipRecords(reader, 1, 975, 1);
                    // The action is paid for only when stat 10 covers this byte and, for
                    // nextState 4 and 18, the extra stat conditions also hold.
                    byte cost = reader.readByte();

                    if (playerStats[activeSide][STAT_POWER] >= cost
                                && (nextState != 4 || playerStats[activeSide][STAT_EXP] >= 20 && playerStats[activeSide][4] != 0)
                                && (nextState != 18 || playerStats[activeSide][4] != 0)) {
                        // The move's cost is paid from power.
                        playerStats[activeSide][STAT_POWER] -= cost;
                        // Player picks in states 2 and 3 start the button slide.
                        if (playerTurn && (choiceState == 2 || choiceState == 3)
                                    && nextState != 26) {
                            animating = true;
                            animPos = 0;
                        }

                        // Actions 44 to 47 have no variants. The others roll hit from their count
                        // in table 233.
                        if (action != 44 && action != 46 && action != 45
                                    && action != 47) {
                            Painter.recordIndexes[0] = (short) (action * 3);
                            Painter.recordIndexes[1] = 0;
                            Painter.skipRecords(reader, 2, 233, 2);
                            reader.seek(reader.position - 2);
                            hit = (byte) MathUtil.randomRange(0, reader.readShort() - 1);

                            // AI picks in states other than 2 to 4 show an arrow sprite and the
                            // pick text.
                            if (choiceState != 2 && choiceState != 3 && choiceState != 4 && !playerTurn) {
                                GameUtil.setBit(flagBits, 1, true);
                                reader.seek(13394 + action);
                                Painter.recordIndexes[0] = reader.readByte();
                                Painter.skipRecords(reader, 2, 1054, 1);
                                Painter.replaceArrowSprite(reader.readShort());

                                reader.seek(12956);
                                if (action < reader.readShort()) {
                                    Painter.recordIndexes[0] = action;
                                    Painter.recordIndexes[1] = hit;
                                    Painter.skipRecords(reader, 2, 12956, 2);
                                    Painter.showDialog(Painter.loadString(reader.readShort()).toUpperCase(), 0);
                                }
                            }
                        }

                        // Player picks outside states 2 to 4 show a rising move-name banner.
                        if (playerTurn && choiceState != 2 && choiceState != 3 && choiceState != 4) {
                            currentTextRising = true;
                            GameVars.setFonts(7, 7);
                            currentText = new char[0];
                            reader.seek(12956);
                            if (action < reader.readShort()) {
                                Painter.recordIndexes[0] = action;
                                Painter.recordIndexes[1] = hit;
                                Painter.skipRecords(reader, 2, 12956, 2);
                                currentText = Painter.loadString(reader.readShort()).toCharArray();
                            }

                            // Actions 8, 31, 44 and 45 update stat counters 6 or 7, as in states
                            // 16 and 17.
                            if (action == 8 || action == 31 || action == 44 || action == 45) {
                                if (statCounters[6] == 0) {
                                    Painter.updateStatCounters((byte) 6, (byte) 1);
                                } else if (isLow(playerStats[otherSide])) {
                                    Painter.updateStatCounters((byte) 7, (byte) 1);
                                }
                            }

                            // currentTextWidth is measured in font 7, the font set above.
                            currentTextWidth = ((short) Renderer.measureText(currentText, 0, currentText.length));
                        }

                        firstTurn = false;
                        Painter.blockIndex = 0;
                        kickoff = 0;
                        // After paying, state 21 offers counters.
                        setState(21);
                        break done;
                    }

                    // An unaffordable pick restores the previous state without entry work.
                    state = prev;
                    break done;
                }

                // kickoff 0 is the hit pass after state 21.
                if (kickoff == 0) {
                    if (!playerTurn) {
                        GameUtil.setBit(flagBits, 7, true);
                        GameUtil.setBit(flagBits, 1, true);
                    }

                    // Both halves of the mode test reduce to choiceState != 18.
                    if (action < 62 && playerStats[0][4] != 0
                                && (playerTurn && choiceState != 18 || !playerTurn && choiceState != 18)) {
                        Painter.recordIndexes[0] = action;
                        Painter.skipRecords(reader, 1, 975, 1);
                        // Every 3 power spent grants 5 experience. With 2 spent and a cost of 2,
                        // that gives 5 and leaves 1.
                        powerSpent[activeSide] += reader.readByte();
                        if (powerSpent[activeSide] >= 3) {
                            adjustStat(activeSide, 5);
                            powerSpent[activeSide] %= 3;
                        }
                    }

                    if (playerTurn) {
                        // queueEmpty is refreshed only on the player's turn; outside it chooseMove always
                        // gets true.
                        queueEmpty = actionQueues[activeSide].isEmpty();
                    }

                    // chooseMove checks whether this action completes a queued move.
                    byte move = chooseMove(activeSide, action, playerTurn ? queueEmpty : true);
                    if (playerTurn) {
                        comboPending = true;
                        computeTopRanks();
                        GameUtil.setBit(flagBits, 1, true);
                    }

                    // A completed move shows its banner and replaces the action.
                    if (move != NO_ATTACK) {
                        hit     = 0;
                        action       = move;
                        comboPending  = false;
                        currentTextFalling                 = false;
                        currentTextRising = false;
                        GameUtil.setBit(flagBits, 7, true);
                        GameUtil.setBit(flagBits, 1, false);
                        attacked        = true;
                        // The finisher test is the same one chooseMove made.
                        finisherReady = !isHealthy(playerStats[otherSide]) && playerStats[activeSide][STAT_ATTACK_MOVE] != -1;

                        if (finisherReady) {
                            nameBuf = Painter.getHelpText((byte) playerStats[activeSide][STAT_ATTACK_MOVE]).toUpperCase().toCharArray();
                        } else {
                            nameBuf = Painter.getLabelText((byte) (move - 62)).toUpperCase().toCharArray();
                        }

                        bannerWidth = GameScreen.getFont(5).measureChars(nameBuf, 0, nameBuf.length);
                        // statCounters[0] remembers the last counted action, so counter 3 grows only
                        // when the action changes.
                        if (action != statCounters[0]) {
                            statCounters[0] = action;
                            Painter.recordIndexes[0] = action;
                            Painter.skipRecords(reader, 1, 975, 1);
                            byte actionCost = reader.readByte();
                            if (playerTurn) {
                                Painter.updateStatCounters((byte) 3, actionCost);
                            }
                        }

                        // nextState 14 later selects the alternate column in the shared tail and
                        // slot flag 3 in cases 14 and 15.
                        if (!finisherUsed && (move == 68
                                                   || move == 63
                                                   || move == 72 || move == 70)) {
                            nextState = 61;
                        } else if (!finisherUsed && move == 74) {
                            nextState = 15;
                        } else {
                            nextState = 14;
                        }
                    } else if (action == 26) {
                        // Action 26 loads a sprite frame for the attacker, and action 18 for its
                        // enemy.
                        Painter.loadSpriteFrame(7, 10240, (byte) playerStats[activeSide][STAT_SPRITE]);
                    } else if (action == 18) {
                        Painter.loadSpriteFrame(7, 10240, (byte) enemyStats[activeSide][STAT_SPRITE]);
                    }
                }
                break done;
            case 21:
                {
                    // The opponent's attack clears chosenSlot.
                    if (!playerTurn) {
                        chosenSlot = 4;
                    }

                    // The defender's counters are refreshed for this action.
                    refreshCounters(false);

                    // On the player's turn with option 17, the AI defender rolls a counter once
                    // per run.
                    if (playerTurn && GameScreen.hasOption((byte) 17)) {
                        byte pickedCounter = -1;
                        // firstPick is static: once a counter is chosen it stays false until an
                        // entry without playerTurn or option 17 resets it, so the roll happens once
                        // per such run.
                        if (firstPick) {
                            // Each unit owns three shorts, one per match type column.
                            short unit = playerStats[otherSide][STAT_SPRITE];
                            int column = 0;
                            if (matchType == 1) {
                                column = 1;
                            } else if (matchType == 3) {
                                column = 2;
                            }

                            // Each unit owns three shorts, one per column: 0 by default, 1 for
                            // matchType 1, 2 for matchType 3. Unit 2 at matchType 3 reads from 13961 +
                            // 12 + 4 = 13977.
                            reader.seek(13961 + unit * 6 + (column << 1));
                            short tableOffset = reader.readShort();
                            // After the game has ended, unit 1 uses one of two fixed offsets
                            // depending on coins.
                            if (unit == 1 && GameScreen.instance.ended) {
                                if (GameScreen.coins > GameScreen.goldTotal) {
                                    tableOffset = 2697;
                                } else {
                                    tableOffset = 2853;
                                }
                            }

                            int bonus = 0;
                            // A matching entry gives bonus 2. Certain option and state pairs give
                            // bonus 1.
                            if (Painter.hasMatchingEntry(activeSide)) {
                                bonus = 2;
                            } else if (choiceState == 8 && chosenOption == 11
                                           || choiceState == 9
                                                  && (chosenOption == 13
                                                               || chosenOption == 12)
                                           || choiceState == 11 && chosenOption == 16
                                           || choiceState == 14 && chosenOption == 29
                                           || choiceState == 15 && chosenOption == 33) {
                                bonus = 1;
                            }

                            // The highest-valued available slot whose bonus-indexed value reaches
                            // the roll wins.
                            byte best = 0;
                            int roll = MathUtil.randomRange(1, 100);

                            for (byte slot = 0; slot < counts[otherSide].length >> 1; slot++) {
                                byte value = (byte) Painter.readSlotValue(tableOffset, slot);
                                if (best < value && counts[otherSide][slot] > 0 && Painter.readSlotIndexedValue(tableOffset, slot, bonus) >= roll) {
                                    pickedCounter = slot;
                                    best = value;
                                }
                            }
                        }

                        // Without a pick, counterChoice 3 lets the move land.
                        counterChoice = 3;
                        if (pickedCounter != -1) {
                            counterChoice = pickedCounter;
                            firstPick  = false;
                        }
                    } else {
                        firstPick = true;
                    }

                    // Option 8 forces no counter once.
                    if (GameScreen.hasOption((byte) 8)) {
                        counterChoice = 3;
                        GameScreen.setOption((byte) 8, false);
                    }

                    // A defender with no counter goes straight to state 20.
                    if (counts[otherSide][0] <= 0
                                && counts[otherSide][1] <= 0
                                && counts[otherSide][2] <= 0) {
                        if (!playerTurn) {
                            GameUtil.setBit(flagBits, 7, true);
                            GameUtil.setBit(flagBits, 1, true);
                            refreshCounters(false);
                            Painter.updateArrowSprites();
                        }

                        setState(20);
                        break done;
                    }

                    Painter.updateArrowSprites();
                    // Screen 22 is shown once on the opponent's first attack.
                    if (!playerTurn && !GameScreen.hasOption((byte) 18)) {
                        Painter.showScreen(22);
                        GameScreen.setOption((byte) 18, true);
                        GameScreen.idleMillis = System.currentTimeMillis();
                    }
                    break done;
                }
            case 22:
            case 23:
            case 24:
                {
                    // The counter's name shows as a corner label, on the left for the opponent.
                    counterLabelShown          = true;
                    labelsLeftAligned = !playerTurn;
                    reader.seek(14087 + 2 * (state - 22 + 1));
                    counterLabel = Painter.loadString(reader.readShort()).toCharArray();
                    labelWidth = GameScreen.getFont(4).measureChars(counterLabel, 0, counterLabel.length);
                    // A used counter is locked until adjustStat unlocks it.
                    counts[otherSide][state - 22] = NO_DEFEND;
                    // Countering grants 5 experience to the defender.
                    adjustStat(otherSide, 5);
                    pickedItem = -1;
                    scriptedChoice = -1;
                    forceItemPick = false;
                    chosenSlot = 4;

                    // Counter 22 costs the attacker one power and uses the attacker's sprite.
                    byte side = otherSide;
                    if (state == 22) {
                        playerStats[activeSide][STAT_POWER]--;
                        side = activeSide;
                    }

                    if (action == 26) {
                        Painter.loadSpriteFrame(7, 10240, (byte) playerStats[side][STAT_SPRITE]);
                    }

                    GameUtil.setBit(flagBits, 7, true);
                    GameUtil.setBit(flagBits, 1, true);

                    hasSpecial = false;
                    currentTextFalling          = false;
                    currentTextRising          = false;

                    // A player counter, except state 24, clears the label rows and queues.
                    if (playerTurn && state != 24) {
                        for (byte i = 0; i < barValues.length; i++) {
                            barValues[i] = -1;
                        }

                        Painter.syncSlots();

                        for (byte i = 0; i < 2; i++) {
                            actionQueues[i].removeAllElements();
                        }
                    }

                    refreshCounters(true);
                    Painter.updateArrowSprites();
                    break done;
                }
            case 25:
                {
                    // A finisher carries one extra point into the contest.
                    finisherCountPending = finished;
                    if (matchType == 4 || matchType == 2) {
                        needBars = true;
                        updateScoreText();
                    }

                    scoreReached = false;
                    GameUtil.setBit(flagBits, 7, true);
                    GameUtil.setBit(flagBits, 3, true);
                    GameUtil.setBit(flagBits, 9, false);
                    GameUtil.setBit(flagBits, 12, false);
                    hasSpecial = false;

                    for (byte i = 0; i < barValues.length; i++) {
                        barValues[i] = -1;
                    }

                    needBars = true;
                    alertOn = false;
                    // The board switches to phase 4 for the contest.
                    board.setPhase((short) 4);
                    reader.seek(13498);

                    short entries = reader.readShort();

                    // The table holds pairs of threshold and direction bytes; the first threshold
                    // at or below the active side's stat 2 as a percent of stat 3 wins, e.g. 30 of
                    // 120 is 25. A failed pair's direction byte is still read to stay aligned.
                    // With no match barSteps[activeSide] keeps its previous value.
                    for (byte i = 0; i < entries / 2; i++) {
                        if (playerStats[activeSide][2] * 100
                                            / playerStats[activeSide][3] >= reader
                                                                                             .readByte()) {
                            barSteps[activeSide] = reader
                                                       .readByte();
                            break;
                        }

                        reader.readByte();
                    }

                    // The two bar steps add up to 14. For example, 9 leaves 5.
                    barSteps[otherSide] = (byte) (14 - barSteps[activeSide]);
                    isCountingOut = action == 32;
                    barRunning = false;

                    // Both meters and point counts start at 0.
                    for (byte i = 0; i < 2; i++) {
                        playerStats[i][12] = 0;
                        playerStats[i][13] = 0;
                    }

                    if (buttonE == null) {
                        buttonE = ResourceCache.loadByKey((short) 10243, 1);
                    }

                    if (buttonF == null) {
                        buttonF = ResourceCache.loadByKey((short) 5128, 1);
                    }

                    // kickoff 0 starts the scene table.
                    kickoff = 0;
                    if (meterImage == null) {
                        // baseSlot only feeds meterImage and is released once meterImage is built.
                        Slot baseSlot = Painter.createSlotImage((byte) 0, 10, 5, null, -1, false);
                        meterImage = Painter.createSlotImage(
                                    (byte) 1, 10, 54, baseSlot, -1, false);
                        ResourceCache.release(baseSlot.index);
                    }

                    // With the other side's stat 2 at zero, stat 13 starts at 2 and becomes 3 when
                    // finisherCountPending is also set.
                    if (playerStats[otherSide][2] == 0) {
                        gotPoints                = true;
                        playerStats[activeSide][13] = 2;
                    }

                    // With counting, object 24 moves to the attacker and the camera follows.
                    if (counting) {
                        short unitX = MapScene.objectData[playerStats[activeSide][STAT_SPRITE]][0];
                        short unitY = (short) (MapScene.objectData[playerStats[activeSide][STAT_SPRITE]][1] - 5);
                        short spriteX;
                        short moveX;
                        int direction;
                        // The sprite goes 60 to the side of the unit facing back across
                        // MapScene.middleX and the view moves 30 toward it: a unit at x 200 right
                        // of the middle puts the sprite at 140 and the move target at 170.
                        if (unitX > MapScene.middleX) {
                            spriteX = (short) (unitX - 60);
                            moveX = (short) (unitX - 30);
                            direction = 1;
                            MapScene.overlayOffset = 15;
                        } else {
                            spriteX = (short) (unitX + 60);
                            moveX = (short) (unitX + 30);
                            direction = 2;
                            MapScene.overlayOffset = -30;
                        }

                        board.setTarget(moveX, (short) (unitY - 17), false, true, (short) 2);
                        board.addSprite((byte) 24, spriteX, unitY, (byte) 0, (short) 16, (byte) direction, false, (byte) -1, true, true, false);
                        periodicSpriteOn = false;
                    }

                    // With finisherCountPending set, stat 13 becomes 3 when it was 2, or 1
                    // otherwise.
                    if (finisherCountPending) {
                        playerStats[activeSide][13]++;
                    }
                    break done;
                }
            case 26:
                // State 26 closes the menu and reopens the turn.
                inMenu = false;
                setState(61);
                break done;
            case 27:
            case 28:
            case 29:
            case 30:
                // States 27 to 30 play actions 40 to 43.
                Painter.loadSpriteFrame(8, 10300, (byte) playerStats[activeSide][STAT_SPRITE]);
                action = (byte) (40 + state - 27);
                nextState = 61;
                Painter.blockIndex = 0;
                // state 20 runs with whatever kickoff holds at this point, and the dialog is then
                // cleared.
                setState(20);
                Painter.showDialog("", 0);
                break done;
            case 33:
                // States 31 to 33 stack statuses 1, 2 and 4 on the defender and all run as state
                // 31.
                playerStats[otherSide][1] |= 4;
            case 32:
                playerStats[otherSide][1] |= 2;
            case 31:
                playerStats[otherSide][1] |= 1;
                Painter.loadSpriteFrame(7, 608839680, (byte) playerStats[activeSide][STAT_SPRITE]);
                action = 26;
                Painter.cursorPosition = 2734;
                Painter.blockIndex = 0;
                state = 31;
                break done;
            case 35:
                // States 34 and 35 add statuses 8 and 16, halving the defender's next power.
                playerStats[otherSide][1] |= 16;
            case 34:
                playerStats[otherSide][1] |= 8;
                Painter.loadSpriteFrame(10, 10299, (byte) playerStats[otherSide][STAT_SPRITE]);
                action = 26;
                Painter.cursorPosition = 12192;
                Painter.blockIndex = 0;
                state = 34;
                break done;
            case 36:
                Painter.loadSpriteFrame(9, 10301, (byte) playerStats[activeSide][STAT_SPRITE]);
                Painter.cursorPosition = 12258;
                // State 36 doubles power.
                playerStats[activeSide][STAT_POWER] = ((short) (playerStats[activeSide][STAT_POWER] << 1));
                Painter.blockIndex = 0;
                break done;
            case 37:
            case 38:
            case 39:
            case 40:
                {
                    // States 37 to 40 heal 20, 25, 30 and 35 percent.
                    byte percent = (byte) (20 + (state - 37) * 5);
                    short amount = (short) (playerStats[activeSide][3] * percent / 100);

                    // A heal never goes past the maximum. For example, maximum 200 in state 39
                    // heals 60.
                    if (playerStats[activeSide][2] + amount > playerStats[activeSide][3]) {
                        amount = (short) (playerStats[activeSide][3] - playerStats[activeSide][2]);
                    }

                    playerStats[activeSide][2] += amount;
                    popupText = ("+" + amount).toCharArray();
                    placePopupText();
                    Painter.cursorPosition = 12316;
                    Painter.blockIndex = 0;
                    break done;
                }
            case 43:
                // States 41 to 43 give status 0x20 with two to four duration bits.
                playerStats[activeSide][1] |= 256;
            case 42:
                playerStats[activeSide][1] |= 128;
            case 41:
                playerStats[activeSide][1] |= 64;
                playerStats[activeSide][1] |= 32;

                Painter.cursorPosition = 12374;
                Painter.blockIndex = 0;
                Painter.refreshSlotCache(2);
                barIndex[activeSide] = 2;
                break done;
            case 45:
                playerStats[activeSide][1] |= 1024;
            case 44:
                playerStats[activeSide][1] |= 512;
                // States 44 and 45 take all of the defender's experience.
                adjustStat(activeSide, playerStats[otherSide][STAT_EXP]);
                adjustStat(otherSide, -playerStats[otherSide][STAT_EXP]);
                Painter.cursorPosition = 12432;
                Painter.blockIndex = 0;
                break done;
            case 46:
                // State 46 gives status 0x800 and bar fill 3.
                Painter.loadSpriteFrame(9, 675293245, (byte) playerStats[activeSide][STAT_SPRITE]);
                playerStats[activeSide][1] |= 2048;
                Painter.cursorPosition = 12258;
                Painter.blockIndex = 0;
                Painter.refreshSlotCache(3);
                barIndex[activeSide] = 3;
                break done;
            case 47:
            case 48:
                Painter.blockIndex = 0;
                // Without counting, the attacker gets action 57 with hit 0.
                if (counting) {
                    Painter.cursorPosition = 14306;

                    periodicSpriteOn         = false;
                } else {
                    board.setSelected((byte) playerStats[activeSide][STAT_SPRITE], false);
                    hit = 0;
                    action           = 57;
                    Painter.cursorPosition = 9760;
                }

                if (state == 47) {
                    if (!GameScreen.hasOption((byte) 59) && GameScreen.hasOption((byte) 58)) {
                        GameScreen.setOption((byte) 59, true);
                    }

                    if (!GameScreen.hasOption((byte) 56)) {
                        GameScreen.setOption((byte) 56, true);
                    }
                    // A win may grant an item.
                    tryAcquireItem();
                } else if (matchType == 3) {
                    // Entries of -1 are unused. When the other side holds a used code, the inner
                    // loop runs from 16 down and overwrites on every match, so it ends on the
                    // lowest set board bit other than that code. The used bit is then cleared and
                    // ownedItemCount lowered.
                    for (byte i = 0; i < SLOT_COUNT; i++) {
                        if (chosenCodes[i] != -1) {
                            if (playerStats[otherSide][STAT_ATTACK_MOVE] == chosenCodes[i]) {
                                for (byte code = 16; code >= 0; code--) {
                                    if (GameUtil.getBit(GameScreen.ownedItems, code) && chosenCodes[i] != code) {
                                        GameScreen.chosenItem              = code;
                                        playerStats[otherSide][STAT_ATTACK_MOVE] = code;
                                    }
                                }
                            }

                            GameUtil.setBit(GameScreen.ownedItems,
                                                           chosenCodes[i], false);
                            ownedItemCount--;
                        }
                    }
                }

                inMenu = false;
                confirmed = false;
                GameScreen.bottomBarDirty = true;
                break done;
            case 49:
                // State 49 ends the turn through advanceTurn.
                advanceTurn(prev);
                break done;
            case 51:
                {
                    // State 51 builds the move list and its icons.
                    moveIcons = new Vector();
                    GameScreen.instance.drawHeader(1);
                    listPages = new byte[4];
                    listPages[0] = 1;
                    listPages[1] = 0;
                    listPages[2] = -1;
                    tabLabels = new char[2][];

                    for (byte i = 0; i < tabLabels.length; i++) {
                        tabLabels[i] = Painter.loadString(i == 0 ? 2439 : 2433).toUpperCase().toCharArray();
                    }

                    // Current buttons reuse their sprites, except key 36 and empty slots.
                    for (int i = 0; i < Painter.buttonLayout.length; i++) {
                        if (Painter.buttonLayout[i][0] != -1
                                    && Painter.buttonLayout[i][0] != 36) {
                            moveIcons.addElement(new Byte(Painter.buttonLayout[i][0]));
                            moveIcons.addElement(Painter.buttonSprites[Painter.buttonLayout[i][1]]);
                        }
                    }

                    // Level rows up to the rank's limit add any missing icons.
                    GameScreen.dataTable.seek(7502);

                    short numItems = GameScreen.dataTable.readShort();

                    for (byte level = 0; level < numItems; level++) {
                        if (level <= GameScreen.levelTable[GameScreen.rank][3]) {
                            Painter.recordIndexes[0] = level;
                            Painter.recordIndexes[1] = 0;
                            Painter.skipRecords(GameScreen.dataTable, 1, 7502, 2);
                            GameScreen.dataTable.seek(GameScreen.dataTable.position - 2);
                            short moveCount = GameScreen.dataTable.readShort();

                            for (int j = 0; j < moveCount; j++) {
                                Painter.recordIndexes[0] = level;
                                Painter.recordIndexes[1] = (short) j;
                                Painter.skipRecords(GameScreen.dataTable, 1, 7502, 2);
                                byte move =
                                            GameScreen.dataTable.readByte();
                                reader.seek(move + 13394);

                                byte icon = reader.readByte();
                                if (moveIcons.indexOf(new Byte(icon)) == -1) {
                                    moveIcons.addElement(new Byte(icon));
                                    reader.seek(move + 13394);
                                    Painter.recordIndexes[0] = reader.readByte();
                                    Painter.skipRecords(reader, 2, 1054, 1);
                                    moveIcons.addElement(ResourceCache.loadByKey(reader
                                                                                                           .readShort(), 1));
                                }
                            }
                        }
                    }

                    // Pages of three. For example, limit 7 gives 3 pages.
                    listPages[2] = ((byte) ((GameScreen.levelTable[GameScreen.rank][3] - 1) / 3 + 1));
                    listStarts = new byte[2];
                    listEnds = new byte[2];
                    listStarts[1] = 0;
                    listStarts[0] = 0;
                    // Move list positions 0 to 3, item positions 0 to 7.
                    listEnds[0] = 3;
                    listEnds[1] = 7;
                    cursorIndex = 0;
                    itemListShown = false;

                    // State 51 uses bottom button 2.
                    GameScreen.buttonStates[2] = 2;
                    GameScreen.bottomBarDirty = true;
                    break done;
                }
            case 52:
                kickoff = 0;
                break done;
            case 53:
                // State 53 plays the next-opponent scene.
                Painter.blockIndex = 0;
                Painter.cursorPosition = 14780;
                // The new opponent unlocks, and side 0 heals a fifth and refills power.
                board.setLocked((byte) playerStats[1][STAT_SPRITE], false);
                // Heals a fifth of stat 3, clamped, refills stat 10 from stat 9 and hands the turn
                // to side 0 with playerTurn set.
                playerStats[0][2] += playerStats[0][3] / 5;
                if (playerStats[0][2] > playerStats[0][3]) {
                    playerStats[0][2] = playerStats[0][3];
                }

                playerStats[0][STAT_POWER] = playerStats[0][STAT_MAX_POWER];
                activeSide = 0;
                otherSide = 1;
                cycle = 0;
                firstTurn = true;
                playerTurn = true;
                forcedCycle = 0;
                break done;
            case 54:
                Painter.blockIndex = 0;
                Painter.cursorPosition = 15760;
                board.addSprite((byte) enemyStats[otherSide][STAT_SPRITE], positionTable[3][otherSide << 1], positionTable[3][(otherSide << 1) + 1], (byte) 1, (short) 135, (byte) playerStats[otherSide][STAT_FACING], true, (byte) -1, true, false, true);
                if (MapScene.overlay != null) {
                    MapScene.overlay = MapScene.overlay.release();
                }
                break done;
            case 55:
                {
                    // State 55 heals 20 percent, clamped.
                    int amount = playerStats[activeSide][3] * 20 / 100;
                    if (playerStats[activeSide][2] + amount > playerStats[activeSide][3]) {
                        amount = playerStats[activeSide][3] - playerStats[activeSide][2];
                    }

                    playerStats[activeSide][2] += amount;
                    popupText = ("+" + amount).toCharArray();
                    placePopupText();
                    break done;
                }
            case 56:
            case 57:
            case 58:
            case 59:
                // States 56 to 59 use level entries 4 to 7.
                hit = 0;

                // They need 20, 40, 60 or 80 experience.
                if (playerStats[activeSide][4 + state - 56] != 0
                            && playerStats[activeSide][STAT_EXP] >= (state - 56 + 1) * 20) {
                    adjustStat(activeSide, -(state - 56 + 1) * 20);
                    if (playerTurn) {
                        // Counter 14 grows by 4 times the level.
                        Painter.updateStatCounters((byte) 14, (byte) (((state - 56 + 1) * 20 >> 2) - (state - 56 + 1)));
                    }

                    // The level's dialog text is read from 8129.
                    GameScreen.dataTable.seek(8129 + (playerStats[activeSide][4 + state - 56] << 1));
                    Painter.showDialog(Painter.loadString(GameScreen.dataTable.readShort()), 1);
                    GameVars.setFonts(5, 5);
                    hintChars = Painter.getHintText((byte) playerStats[activeSide][4 + state - 56]).toCharArray();
                    listWidth = ((short) (Renderer.measureText(hintChars, 0, hintChars.length) + 3));
                    GameUtil.setBit(flagBits, 2, true);
                    GameUtil.setBit(flagBits, 7, true);
                    // dismissed hides the buttons during the dialog.
                    dismissed = true;
                    menuOpen = !playerTurn;
                    break done;
                }

                // When the requirement fails, the previous choiceState is re-entered.
                setState(choiceState);
                break done;
            case 60:
                powerLeft = playerStats[0][STAT_POWER];
                debugTopLine = 0;
                debugSelection = 0;

                // debugValues is sized from debugLabels, one description per setting.
                for (byte i = 0; i < debugValues.length; i++) {
                    debugValues[i] = describeSetting(i);
                }
                break done;
            case 61:
                // State 61 routes to the next choice.
                waiting = false;
                phase = 0;
                // A defender with hasAction ends the turn.
                if (hasAction[otherSide]) {
                    setState(19);
                    break done;
                }

                // No power left ends the turn.
                if (playerStats[activeSide][STAT_POWER] == 0) {
                    setState(49);
                    break done;
                }

                // Both moved leads to state 3 or 13.
                if (hasMoved[otherSide] && hasMoved[activeSide]) {
                    if (firstTurn) {
                        GameUtil.setBit(flagBits,
                                                       11, true);
                        setState(3);
                        break done;
                    }

                    setState(13);
                    break done;
                }

                // Only the defender moved leads to state 2 or 11.
                if (hasMoved[otherSide]) {
                    if (firstTurn) {
                        GameUtil.setBit(flagBits,
                                                       11, true);
                        setState(2);
                        break done;
                    }

                    setState(11);
                    break done;
                }

                // Only the attacker moved leads to state 3 or 6.
                if (hasMoved[activeSide]) {
                    if (firstTurn) {
                        GameUtil.setBit(flagBits,
                                                       11, true);
                        setState(3);
                        break done;
                    }

                    setState(6);
                    break done;
                }

                // A first turn opens state 2.
                if (firstTurn) {
                    if (playerTurn) {
                        GameUtil.setBit(flagBits,
                                                       11, true);
                        // Option 57 is set once when side 1 is at a quarter of its life or less.
                        if (playerStats[1][2] <= (playerStats[1][3] >> 2)
                                    && GameScreen.hasOption((byte) 56)
                                    && !GameScreen.hasOption((byte) 57)) {
                            GameScreen.setOption((byte) 57, true);
                        }
                    }

                    setState(2);
                    break done;
                }

                // Option 17 without option 29 uses state 2.
                if (GameScreen.hasOption((byte) 17)
                                   && !GameScreen.hasOption((byte) 29)) {
                    setState(2);
                    break done;
                }

                if (bonusActive
                            && playerStats[1][2] <= (playerStats[1][3] >> 2)
                            && GameScreen.hasOption((byte) 56)
                            && !GameScreen.hasOption((byte) 57)) {
                    GameScreen.setOption((byte) 57, true);
                }

                if (menuOpen) {
                    GameUtil.setBit(flagBits,
                                                   7, true);
                    GameUtil.setBit(flagBits, 1,
                                                   true);
                    menuOpen = false;
                }

                // Otherwise state 5.
                setState(5);
                break done;
            case 63:
                // Mode 0 shows no tip.
                if (board.mode != 0) {
                    GameVars.setDefaultFonts();
                    if (resultDialog == null) {
                        resultDialog = new GameVars((byte) 0, 0, 0, baseY,
                                                        GameScreen.screenWidth, bottomRow - 1);
                        resultDialog.setHorizontalPadding(3, 9);
                        resultDialog.layoutContent(12, 9);
                        resultDialog.dirty = true;
                        resultDialog.bordered = true;
                    }

                    // A win or a loss selects its own tip table.
                    int tipDialog = 13324;
                    if (matchWon) {
                        tipDialog = 13312;
                    }

                    // matchType 1 uses the first tip, and other types pick one of four at random.
                    int offset = 2;
                    if (matchType != 1) {
                        // matchType 1 always gets the first tip; other levels pick one of the later
                        // shorts, so offsets stay even.
                        offset = 2 + 2 * MathUtil.randomRange(1, 4);
                    }

                    reader.seek(tipDialog + offset);
                    String text = Painter.loadString(reader
                                                       .readShort());

                    int index;
                    // $JD and $TP are replaced by the names of side 0 and enemy 0.
                    while ((index = text.indexOf("$JD")) != -1) {
                        text = text.substring(0, index)
                                       + Painter.getLabelText((byte) playerStats[0][STAT_SPRITE],
                                                        true)
                                       + text.substring(index + 3, text.length());
                    }

                    while ((index = text.indexOf("$TP")) != -1) {
                        text = text.substring(0, index)
                                       + Painter.getLabelText((byte) enemyStats[0][STAT_SPRITE],
                                                        true)
                                       + text.substring(index + 3, text.length());
                    }

                    resultDialog.showDialog(text, (byte) 0, true);
                }

                GameScreen.buttonStates[1] = 6;
                GameScreen.bottomBarDirty = true;
                GameScreen.instance.blockCount = 0;
                inMenu = false;
                confirmed = false;
                GameUtil.setBit(flagBits, 7, true);
                // A loss sets GameScreen flag 10.
                if (!matchWon) {
                    GameUtil.setBit(GameScreen.instance.flags,
                                                   10, true);
                }
                break done;
            default:
                break done;
            }

            // states 7 to 10, 16 and 17 continue here
            boolean special = nextState == 14;
            // The row is state - 2, so state 9 reads row 7; nextState 14 picks the pair at column
            // 6 instead of column 0. The byte read next is the same per-action byte that case 20
            // compares with stat 10 before deducting it.
            Painter.recordIndexes[0] = actionTable[state - 2][(special ? 3 : 0) << 1];
            // Record at 975 gives the cost byte for the alert check.
            Painter.skipRecords(reader, 1, 975, 1);
            // A low defender with an affordable option alerts in states 8, 16 and 17.
            if (playerTurn && playerStats[activeSide][STAT_POWER] >= reader.readByte() && isLow(playerStats[otherSide])
                        && (state == 16 || state == 17 || state == 8) && !hasSpecial) {
                GameScreen.idleMillis = 0L;
                alertOn = true;
                Painter.setSlotFlag(special ? (byte) 3 : (byte) 0, true);
            }

            // choiceState records the last state that set it; cases 4 and 56 to 59 fall back to it,
            // and the slot rebuild derives menuPage from it.
            choiceState = state;
            // actionCount restarts for each choice.
            actionCount = 0;
        }

        // rebuild the four move slots when the shown page changes
        if (playerTurn && (choiceState - 2 >= 0 && choiceState - 2 <= 17 && menuPage != choiceState - 2
                    || state == 2 && Painter.slotsVisible
                    || Painter.buttonLayout[0][1] == -1 && state != 1 && state != 60)) {
            // The rebuild runs when choiceState's page differs from the shown one, once after state
            // 2 is entered with Painter.slotsVisible set (cleared here so it does not repeat), or while
            // slot 0 is empty outside states 1 and 60.
            if (state == 2) {
                // Clears slotsVisible so state 2's rebuild runs once.
                Painter.slotsVisible = false;
            }
            // New moves restart the idle timer, so the lit keys show their icons when drawn.
            GameScreen.idleMillis = 0L;

            // menuPage is choiceState - 2, so choiceState 2 maps to page 0 and 19 to page 17.
            menuPage = (byte) (choiceState - 2);
            // The rebuilt page has no slot chosen.
            chosenSlot = 4;
            // Defence states refresh updateSpecialState first.
            if (state == 14 || state == 16 || state == 17 || state == 7 || state == 8 || state == 9 || state == 10
                        || state == 14 || state == 15) {
                updateSpecialState();
            }

            // Slots up to half the row length get the move's image key from 13394.
            for (byte slot = 0; slot < 4; slot++) {
                if (slot < actionTable[menuPage].length >> 1) {
                    if (state != 4) {
                        byte move = actionTable[menuPage][slot << 1];
                        reader.seek(move + 13394);
                        Painter.slotTargets[slot] = reader.readByte();
                        continue;
                    }

                    // State 4 builds level buttons instead.
                    Painter.setSlotFlag(slot, false);
                    Painter.refreshSlotCache(slot);
                    Painter.slotTargets[slot] = -1;
                    if (Painter.buttonSprites[slot] != null) {
                        Painter.buttonSprites[slot] = ResourceCache.release(Painter.buttonSprites[slot].index);
                    }

                    if (playerStats[activeSide][slot + 4] != 0) {
                        // The key is 32 plus the slot for entries up to 10, else 28 plus the slot.
                        // For example, slot 1 with entry 12 gets 29.
                        Painter.buttonLayout[slot][0] = (byte) ((playerStats[activeSide][slot + 4] <= 10 ? 32 : 28) + slot);
                        Painter.buttonLayout[slot][1] = slot;
                        Painter.buttonSprites[slot] = Painter.buildIcon((byte) playerStats[activeSide][slot + 4], slot, true);
                        continue;
                    }
                }

                // Slots without a move get key 36.
                Painter.slotTargets[slot] = 36;
            }

            // syncSlots pushes the new targets to Painter.
            Painter.syncSlots();
        }
    }

	/**
	 * Places the wrestlers for the current choice state in two phases. It waits while the board
	 * has pending updates, and sets waiting after phase 1.
	 */
	public final void updateAnimation()
	{
		short[] cameraTarget = new short[2];
		short[] spriteX = new short[2];
		short[] spriteY = new short[2];
		short[] spriteFrame = new short[2];
		byte[] spriteLayer = new byte[2];
		byte[] spriteFacing = new byte[2];
		byte[] spriteSide = new byte[2];
		int endPhase = 1;
		
		byte code;
		// State 2 maps to 5 when neither side moved, else 11. State 3 maps to 13 when both moved,
		// else 6.
		if((code = state) == STATE_ATTACKING)
		{
			if(!hasMoved[0] && !hasMoved[1])
			{
				code = STATE_ATTACK2;
			}
			else
			{
				code = STATE_SPECIAL2;
			}
		}
		else if(code == STATE_THINKING)
		{
			if(hasMoved[0] && hasMoved[1])
			{
				code = STATE_CHARGE_UP;
			}
			else
			{
				code = STATE_ATTACK1;
			}
		}
		if(board.hasPendingUpdates())
		{
			return;
		}
		switch(code)
		{
			case STATE_ATTACKING:
			case STATE_ATTACK2:
				// Starting positions apply only when neither side moved.
				if(hasMoved[0] || hasMoved[1])
				{
					break;
				}
				for(byte i = 0; i < 2; i++)
				{
					spriteSide[i] = i;
					cameraTarget[i] = positionTable[0][i + 4];
					spriteX[i] = positionTable[0][i << 1];
					spriteY[i] = positionTable[0][(i << 1) + 1];
					spriteLayer[i] = 2;
					spriteFacing[i] = (byte) playerStats[i][STAT_FACING];
					spriteFrame[i] = 135;
				}
				break;
			case STATE_ATTACK1:
				spriteSide[0] = otherSide;
				spriteSide[1] = activeSide;
				// sideIndex chooses facing and position columns.
				spriteFacing[0] = (byte) (sideIndex == 0 ? 2 : 1);
				spriteFacing[1] = (byte) (sideIndex != 0 ? 2 : 1);
				spriteLayer[0] = 2;
				spriteLayer[1] = 3;
				for(byte i = 0; i < 2; i++)
				{
					// Shift binds looser than addition, so this is ((4 + sideIndex) << 1) + i: camera
					// target values sit at 8–9 for side 0 and 10–11 for side 1.
					cameraTarget[i] = positionTable[4][(4 + sideIndex << 1) + i];
					// Pairs sit at ((sideIndex << 1) + i) << 1, so side 0 uses 0 and 2, side 1
					// uses 4 and 6, with the matching spriteY one slot later.
					spriteX[i] = positionTable[4][(sideIndex << 1) + i << 1];
					spriteY[i] = positionTable[4][((sideIndex << 1) + i << 1) + 1];
					spriteFrame[i] = 135;
				}
				break;
			case STATE_SPECIAL2:
				spriteSide[0] = activeSide;
				spriteSide[1] = otherSide;
				spriteFacing[0] = (byte) (sideIndex == 0 ? 2 : 1);
				// In matchType 5 the facing of the second slot flips.
				spriteFacing[1] = (byte) ((sideIndex != 0 && matchType != 5) || (sideIndex == 0 && matchType == 5) ? 2 : 1);
				spriteLayer[0] = 2;
				spriteLayer[1] = 3;
				for(byte i = 0; i < 2; i++)
				{
					cameraTarget[i] = positionTable[4][(4 + sideIndex << 1) + i];
					spriteX[i] = positionTable[4][(sideIndex << 1) + i << 1];
					spriteY[i] = positionTable[4][((sideIndex << 1) + i << 1) + 1];
					spriteFrame[i] = 135;
				}
				if(matchType == 5)
				{
					// matchType 5 adds the enemy sprite and overrides positions from row 5.
					board.addSprite((byte) enemyStats[activeSide][STAT_SPRITE], positionTable[5][sideIndex << 1 << 1], positionTable[5][(sideIndex << 1 << 1) + 1], (byte) 3, (short) 0, (byte) playerStats[activeSide][STAT_FACING], true, (byte) -1, true, true, true);
					cameraTarget[0] = positionTable[5][4 + sideIndex << 1];
					cameraTarget[1] = positionTable[5][(4 + sideIndex << 1) + 1];
					spriteX[1] = positionTable[5][(sideIndex << 1) + 1 << 1];
					spriteY[1] = positionTable[5][((sideIndex << 1) + 1 << 1) + 1];
					spriteFacing[1] = (byte) playerStats[sideIndex == 0 ? 1 : 0][STAT_FACING];
				}
				break;
			case STATE_THINKING:
			case STATE_CHARGE_UP:
				// Both sides moved uses row 5 positions.
				if(!hasMoved[0] || !hasMoved[1])
				{
					break;
				}
				spriteSide[0] = activeSide;
				spriteSide[1] = otherSide;
				spriteFacing[0] = (byte) playerStats[(sideIndex == 0 ? 0 : 1)][STAT_FACING];
				spriteFacing[1] = (byte) playerStats[(sideIndex == 0 ? 1 : 0)][STAT_FACING];
				for(byte i = 0; i < 2; i++)
				{
					cameraTarget[i] = positionTable[5][(4 + sideIndex << 1) + i];
					spriteX[i] = positionTable[5][(sideIndex << 1) + i << 1];
					spriteY[i] = positionTable[5][((sideIndex << 1) + i << 1) + 1];
					spriteLayer[i] = 3;
					spriteFrame[i] = 135;
				}
				break;
			case STATE_MOVE_OUT:
				// State 12 moves out using row 1.
				spriteSide[0] = activeSide;
				spriteSide[1] = otherSide;
				spriteFacing[0] = (byte) playerStats[otherSide][STAT_FACING];
				spriteFacing[1] = (byte) playerStats[activeSide][STAT_FACING];
				spriteFrame[0] = 135;
				// The side that moves out gets frame 176 rather than 135.
				spriteFrame[1] = 176;
				for(byte i = 0; i < 2; i++)
				{
					cameraTarget[i] = positionTable[1][(4 + activeSide << 1) + i];
					spriteX[i] = positionTable[1][(activeSide << 1) + spriteSide[i] << 1];
					spriteY[i] = positionTable[1][((activeSide << 1) + spriteSide[i] << 1) + 1];
					spriteLayer[i] = 2;
				}
				break;
			case STATE_FREEZE:
			case STATE_FREEZE2:
				// States 14 and 15 detach the attacker and aim the camera at the defender.
				board.detachSprite((byte) playerStats[activeSide][STAT_SPRITE]);
				// Only slot 0 gets a spriteFrame, so phase 0 places nothing and phase 1 moves a single
				// sprite.
				cameraTarget[0] = MapScene.objectData[playerStats[otherSide][STAT_SPRITE]][0];
				cameraTarget[1] = (short) (MapScene.objectData[playerStats[otherSide][STAT_SPRITE]][1] - 26);
				spriteSide[0] = activeSide;
				spriteFrame[0] = 135;
		}
		switch(phase)
		{
			case 0:
				// A zero in every slot means nothing is scheduled for that step; the two cameraTarget values
				// feed one camera move.
				if(cameraTarget[0] > 0 || cameraTarget[1] > 0)
				{
					board.setTarget(cameraTarget[0], cameraTarget[1], false, true, (short) 2);
				}
				// Placed positions may be clamped for moved sides.
				for(byte i = 0; i < 2; i++)
				{
					if(spriteX[i] > 0 || spriteY[i] > 0)
					{
						if(hasMoved[spriteSide[i]])
						{
							short oldX = spriteX[i];
							short oldY = spriteY[i];
							// clampX and adjustY may shift the position.
							spriteX[i] = (short) Painter.clampX((byte) playerStats[spriteSide[i]][STAT_SPRITE], oldX, oldY);
							spriteY[i] = (short) Painter.adjustY((byte) playerStats[spriteSide[i]][STAT_SPRITE], oldX, oldY);
							// A clamped position repeats phase 0 on the next call.
							if(oldX != spriteX[i] || oldY != spriteY[i])
							{
								endPhase = 0;
							}
						}
						board.addSprite((byte) playerStats[spriteSide[i]][STAT_SPRITE], spriteX[i], spriteY[i], spriteLayer[i], (short) 0, spriteFacing[i], true, (byte) -1, true, true, true);
					}
				}
				break;
			case 1:
				for(byte i = 0; i < 2; i++)
				{
					// Phase 1 gives each placed sprite its spriteFrame with zero spriteX and spriteY; a zero
					// spriteFrame skips that slot.
					if(spriteFrame[i] > 0)
					{
						board.addSprite((byte) playerStats[spriteSide[i]][STAT_SPRITE], (short) 0, (short) 0, spriteLayer[i], spriteFrame[i], spriteFacing[i], true, (byte) -1, true, true, true);
					}
				}
				// Phase 1 sets waiting, so runTurn takes picks.
				waiting = true;
		}
		if(endPhase != 0)
		{
			phase++;
		}
	}

	/**
	 * Changes a side's experience, clamped to 0 to 80. It may unlock counter slots, update the
	 * board phase and mark the slot bar dirty.
	 */
	public final void adjustStat(byte side, int amount)
	{
		// No level entry, or capture at low difficulty, leaves experience unchanged.
		if(playerStats[side][4] == 0 || (GameScreen.instance.difficulty <= 2 && canCapture))
		{
			return;
		}
		byte opponent = (byte) (side == 0 ? 1 : 0);
		// Status 0x200 on the opponent redirects gains to it.
		if(amount > 0 && (playerStats[opponent][1] & 512) != 0)
		{
			side = opponent;
		}
		// steps counts the 20-point boundaries crossed. Experience 35 plus 10 gives (15 + 10) / 20
		// = 1 and newLevel 2.
		int steps = (playerStats[side][STAT_EXP] % 20 + amount) / 20;
		byte newLevel = (byte) (playerStats[side][STAT_EXP] / 20 + steps);
		if(playerStats[side][STAT_EXP] + amount >= 80)
		{
			playerStats[side][STAT_EXP] = 80;
		}
		else
		{
			playerStats[side][STAT_EXP] += amount;
		}
		if(playerStats[side][STAT_EXP] < 0)
		{
			playerStats[side][STAT_EXP] = 0;
		}
		// The board phase follows the highest experience of both sides. For example, 45 gives
		// phase 2.
		byte maxExp = (byte) playerStats[1][STAT_EXP];
		if(playerStats[0][STAT_EXP] > maxExp)
		{
			maxExp = (byte) playerStats[0][STAT_EXP];
		}
		// This is evaluated before levelLabelShown is set below, so the first level-up loads the
		// label and later ones while it stays set only mark queuedLevels.
		levelsQueued = levelLabelShown && amount > 0 && steps >= 1 && newLevel >= 2 && counts[side][newLevel - 2] == NO_DEFEND && counts[side][newLevel - 2 + 3] != 1;
		if(amount > 0 && steps > 0 && newLevel >= 2 && counts[side][newLevel - 2] == NO_DEFEND && counts[side][newLevel - 2 + 3] != 1)
		{
			// Slot newLevel - 2 unlocks once.
			counts[side][newLevel - 2] = 0;
			counts[side][newLevel - 2 + 3]++;
			// Outside counter states, labels align with the player's side.
			if(state != STATE_COUNTER1 && state != STATE_COUNTER2 && state != STATE_COUNTER3)
			{
				labelsLeftAligned = playerTurn && side == activeSide;
			}
			delayTicks = 0;
			levelLabelShown = true;
			if(levelsQueued)
			{
				queuedLevels[newLevel - 2] = 1;
			}
			if(!levelsQueued)
			{
				// The label is built from the level's string and string 938.
				reader.seek(14087 + (newLevel - 2 + 1 << 1));
				levelLabel = (Painter.loadString(reader.readShort()).toUpperCase() + " " + Painter.loadString(938).toUpperCase()).toCharArray();
				labelWidth = GameScreen.getFont(4).measureChars(levelLabel, 0, levelLabel.length);
			}
			if(hasSpecial)
			{
				GameUtil.setBit(flagBits, 9, true);
				GameUtil.setBit(flagBits, 12, true);
			}
		}
		board.setPhase((short) (maxExp / 20));
		GameUtil.setBit(flagBits, 8, true);
	}

	/**
	 * Scores show as two digits. For example, 7 becomes "07".
	 */
	private void updateScoreText()
	{
		for(short i = 0; i < 2; i++)
		{
			short value = playerStats[i][STAT_SCORE];
			scoreLabels[i] = (new StringBuffer().append(value < 10 ? "0" : "").append(String.valueOf(value)).toString().toCharArray());
		}
	}

	/**
	 * The countdown shows as two digits. barWidth is 2 px wider than the text.
	 */
	private void updateCounterText()
	{
		hintText = (new StringBuffer().append(countdown < 10 ? "0" : "").append(String.valueOf(countdown)).toString().toCharArray());
		hintTextWidth = (byte) Renderer.measureText(hintText, 0, hintText.length);
		barWidth = (short) (hintTextWidth + 2);
	}

	/**
	 * Sets the defender's counter slots for the current action from table 233, or clears them with
	 * reset. Locked slots stay locked, statuses block slots, and debug can lock all of them.
	 */
	private void refreshCounters(boolean reset)
	{
		Painter.recordIndexes[0] = (short) (action * 3 + 2);
		Painter.recordIndexes[1] = 0;
		Painter.skipRecords(reader, 2, 233, 2);
		reader.seek(reader.position - 2);
		// Rows action * 3 + 2 and + 1 each give a short: flagA and flagB.
		boolean flagA = reader.readShort() != 0;
		Painter.recordIndexes[0] = (short) (action * 3 + 1);
		Painter.recordIndexes[1] = 0;
		Painter.skipRecords(reader, 2, 233, 2);
		reader.seek(reader.position - 2);
		boolean flagB = reader.readShort() != 0;
		// Slots holding NO_DEFEND are only changed by the defenceOn check; a reset clears only
		// entries that are 1.
		if(!reset && counts[otherSide][0] >= 0)
		{
			if(flagB)
			{
				counts[otherSide][0] = 1;
			}
			else
			{
				counts[otherSide][0] = 0;
			}
		}
		else if(reset && counts[otherSide][0] == 1)
		{
			counts[otherSide][0] = 0;
		}
		// flagA opens slot 1, except for actions 8, 31, 44, 45 and 9.
		if(!reset && counts[otherSide][1] >= 0)
		{
			if(!flagA || action == 8 || action == 31 || action == 44 || action == 45 || action == 9)
			{
				counts[otherSide][1] = 0;
			}
			else
			{
				counts[otherSide][1] = 1;
			}
		}
		else if(reset && counts[otherSide][1] == 1)
		{
			counts[otherSide][1] = 0;
		}
		if(!reset && counts[otherSide][2] >= 0)
		{
			// flagA opens slot 2, except for actions 48, 49 and 26.
			if(!flagA || action == 48 || action == 49 || action == 26)
			{
				counts[otherSide][2] = 0;
			}
			else
			{
				counts[otherSide][2] = 1;
			}
		}
		else if(reset && counts[otherSide][2] == 1)
		{
			counts[otherSide][2] = 0;
		}
		// Statuses 1, 2 and 4 block slots 0, 1 and 2.
		if ((playerStats[otherSide][1] & 1) != 0 && counts[otherSide][0] > 0)
		{
			counts[otherSide][0] = 0;
		}
		if ((playerStats[otherSide][1] & 2) != 0 && counts[otherSide][1] > 0)
		{
			counts[otherSide][1] = 0;
		}
		if ((playerStats[otherSide][1] & 4) != 0 && counts[otherSide][2] > 0)
		{
			counts[otherSide][2] = 0;
		}
		if(!defenceOn)
		{
			counts[otherSide][0] = NO_DEFEND;
			counts[otherSide][2] = NO_DEFEND;
			counts[otherSide][1] = NO_DEFEND;
		}
	}

	/**
	 * Sets bestRow from side 1's level columns, doing nothing when column 4 is 0.
	 */
	private void computeLevelIndex()
	{
		if(playerStats[1][4] == 0)
		{
			return;
		}
		// Column 4 is nonzero at this point, so bestRow ends between 0 and 3.
		for(byte level = READY_DELAY + 6; level >= READY_DELAY + 3; level--)
		{
			if(playerStats[1][level] != 0)
			{
				bestRow = (byte) (level - (READY_DELAY + 3));
				break;
			}
		}
	}

	/**
	 * Options 1 and 2 of rows 0 and 1 are open with actions 51 and 37 when the active side or side
	 * 0 has a level entry at difficulty above 2 or after the end; otherwise they are closed.
	 */
	private void updateHighlights()
	{
		if ((playerStats[activeSide][4] != 0 || playerStats[0][4] != 0) && (GameScreen.instance.difficulty > 2 || GameScreen.instance.ended))
		{
			actionTable[0][2] = 51;
			actionTable[0][4] = 37;
			actionTable[1][2] = 51;
			actionTable[1][4] = 37;
		}
		else
		{
			actionTable[0][2] = 0;
			actionTable[0][4] = 0;
			actionTable[1][2] = 0;
			actionTable[1][4] = 0;
		}
	}

	/**
	 * Rewrites nextStates and one action when the defender is low, and returns whether it is.
	 */
	private boolean updateSpecialState()
	{
		// Capture at difficulties 11, 15 and 22 needs side 1 low.
		if((GameScreen.instance.difficulty == 11 || GameScreen.instance.difficulty == 22 || GameScreen.instance.difficulty == 15) && isLow(playerStats[1]) && canCapture)
		{
			matchWon = true;
			waiting = true;
		}
		// A low defender sends rows 6, 12, 14 and 15 to state 25 and gives row 12 option 3 action
		// 32.
		if(isLow(playerStats[otherSide]))
		{
			actionTable[6][1] = 25;
			actionTable[12][5] = 25;
			actionTable[12][6] = 32;
			actionTable[12][7] = 25;
			actionTable[14][1] = 25;
			actionTable[15][1] = 25;
			return true;
		}
		actionTable[6][1] = 17;
		actionTable[12][5] = 16;
		actionTable[12][6] = 36;
		actionTable[12][7] = 5;
		actionTable[14][1] = 16;
		actionTable[15][1] = 17;
		return false;
	}

	/**
	 * Ranks the attacker's queued moves into barValues and sets hasSpecial and the label rows.
	 */
	private void computeTopRanks()
	{
		labelScroll[1] = labelScroll[0] = 0;
		byte best = NO_ATTACK;
		byte second = NO_ATTACK;
		// Pairs are walked from last to first. Queue rows 3 then 5 give barValues 5 then 3, and a
		// single row 4 gives 4 then -1.
		for(byte idx = (byte) (actionQueues[activeSide].size() - 2); idx >= 0; idx -= 2)
		{
			byte value;
			if((value = (byte) (((Byte) actionQueues[activeSide].elementAt(idx)).byteValue() - 62)) > best || best == 0)
			{
				best = second;
				second = value;
			}
		}
		if(best > second)
		{
			barValues[0] = best;
			barValues[1] = second;
		}
		else
		{
			barValues[0] = second;
			barValues[1] = best;
		}
		// With nothing ranked, the panel and buttons redraw.
		if(barValues[0] == NO_ATTACK)
		{
			hasSpecial = false;
			GameUtil.setBit(flagBits, 7, true);
			GameUtil.setBit(flagBits, 1, true);
		}
		else 
		{
			hasSpecial = true;
			GameUtil.setBit(flagBits, 9, true);
			GameUtil.setBit(flagBits, 12, true);
			// finisherReady uses the same test as chooseMove.
			finisherReady = !isHealthy(playerStats[otherSide]) && playerStats[activeSide][STAT_ATTACK_MOVE] != -1;
			for(byte idx = 0; idx < labelLines.length; idx++)
			{
				if(barValues[idx] != NO_ATTACK)
				{
						if(finisherReady)
						{
							labelLines[idx] = Painter.getHelpText((byte) playerStats[activeSide][STAT_ATTACK_MOVE]).toUpperCase().toCharArray();
						}
						else
						{
							labelLines[idx] = Painter.getLabelText((byte) barValues[idx]).toUpperCase().toCharArray();
						}
						GameVars.setFonts(0, 6);
						barValues[idx + 2] = Renderer.measureText(labelLines[idx], 0, labelLines[idx].length);
				}
			}
		}
		// Slot data reloads unless a combo is pending with a non-empty queue.
		if(!comboPending || queueEmpty)
		{
			Painter.loadSlotData();
		}
	}

	/**
	 * Checks every move row against the action. A row whose next step matches and reaches its step
	 * count is the completed move, returned as row + 62; others advance, join or leave the queue.
	 * Returns NO_ATTACK otherwise.
	 */
	private byte chooseMove(byte side, byte target, boolean allowAdd)
	{
		byte chosen = NO_ATTACK;
		GameScreen.dataTable.seek(7502);
		short count = GameScreen.dataTable.readShort();
		for(byte i = 0; i < count; i++)
		{
			// Row 12 is skipped for matchType 5.
			if(i == 12 && matchType == 5)
			{
				continue;
			}
			Painter.recordIndexes[0] = i;
			Painter.recordIndexes[1] = 0;
			Painter.skipRecords(GameScreen.dataTable, 1, 7502, 2);
			GameScreen.dataTable.seek(GameScreen.dataTable.position - 2);
			short expected = GameScreen.dataTable.readShort();
			// The byte of record i + 62 is compared first with max power and later with power +
			// READY_DELAY.
			Painter.recordIndexes[0] = (short) (i + 62);
			Painter.skipRecords(reader, 1, 975, 1);
			byte level = reader.readByte();
			// && binds tighter than ||: the level-table limit applies only to side 0, and the
			// max power limit is waived at max power 8.
			if(i >= GameScreen.levelTable[GameScreen.rank][READY_DELAY + 2] && side != 1 || level > playerStats[side][STAT_MAX_POWER]  && playerStats[side][STAT_MAX_POWER] != 8)
			{
				continue;
			}
			byte value = 0;
			Byte key = new Byte((byte) (i + 62));
			byte index;
			// value is the current progress, 0 when the move is not queued.
			if((index = (byte) actionQueues[side].indexOf(key)) != -1)
			{
				value = (Byte) actionQueues[side].elementAt(index + READY_DELAY);
			}
			Painter.recordIndexes[0] = i;
			Painter.recordIndexes[1] = value;
			Painter.skipRecords(GameScreen.dataTable, 1, 7502, 2);
			// The step byte at progress value is compared with the action.
			if(target == GameScreen.dataTable.readByte())
			{
				byte next;
				// A step equal to the count completes the move and clears the AI picks and queues.
				if((next = (byte) (value + 1)) == expected)
				{
					chosen = (byte) (i + 62);
					scriptedChoice = -1;
					forceItemPick = false;
					chosenSlot = 4;
					pickedItem = -1;
					actionQueues[side].removeAllElements();
					for(byte j = 0; j < barValues.length; j++)
					{
						barValues[j] = -1;
					}
					break;
				}
				// Otherwise progress advances or the move joins the queue.
				if(index != -1 && allowAdd)
				{
					actionQueues[side].setElementAt(new Byte(next), index + READY_DELAY);
				}
				else if(allowAdd)
				{
					Painter.recordIndexes[0] = (short) (i + 62);
					Painter.skipRecords(reader, 1, 975, 1);
					// A new move is queued only if its cost is within the power plus
					// READY_DELAY.
					if(reader.readByte() <= playerStats[side][STAT_POWER] + READY_DELAY)
					{
						actionQueues[side].addElement(new Byte((byte) (i + 62)));
						actionQueues[side].addElement(new Byte(next));
						continue;
					}
					continue;
				}
				continue;
			}
			// A non-matching queued move stays if the action matches its first step and is
			// affordable, or else is removed.
			if(index != -1 && allowAdd)
			{
				Painter.recordIndexes[0] = (short) (i + 62);
				Painter.skipRecords(reader, 1, 975, 1);
				byte cost = reader.readByte();
				Painter.recordIndexes[0] = i;
				Painter.recordIndexes[1] = 0;
				Painter.skipRecords(GameScreen.dataTable, 1, 7502, 2);
				if(target == GameScreen.dataTable.readByte() && cost <= playerStats[side][STAT_POWER] + 1)
				{
					actionQueues[side].setElementAt(new Byte(value), index + 1);
					continue;
				}
				if (allowAdd)
				{
					actionQueues[side].removeElementAt(index);
					actionQueues[side].removeElementAt(index);
					continue;
				}
			}
		}
		// A completed move may be a finisher.
		if(chosen >= 0)
		{
			if(!isHealthy(playerStats[otherSide]) && playerStats[activeSide][STAT_ATTACK_MOVE] != -1)
			{
				finisherUsed = true;
				GameScreen.bottomBarDirty = true;
				periodicSpriteOn = false;
				finished = true;
				if(playerTurn)
				{
					finisherCount++;
				}
			}
			// Experience comes from 14097 plus the row, times 5. For example, byte 2 gives 10.
			reader.seek(chosen + 14095 - 62 + 2);
			adjustStat(side, reader.readByte() * 5);
			if(finisherUsed)
			{
				adjustStat(side, EXP_GAIN);
			}
		}
		return chosen;
	}

	/**
	 * Grants the defender's item once per ownedItems bit.
	 */
	private void tryAcquireItem()
	{
		// After the end, only sprite 1 gains items.
		if(GameScreen.instance.ended && playerStats[0][STAT_SPRITE] != 1)
		{
			return;
		}
		// One short per defender sprite from 13336 + 2.
		reader.seek(13336 + (playerStats[otherSide][STAT_SPRITE] + 1 << 1));
		short itemId;
		// The bit in ownedItems makes each item grantable only once.
		if((itemId = reader.readShort()) != -1 && !GameUtil.getBit(GameScreen.ownedItems, itemId))
		{
			GameUtil.setBit(GameScreen.ownedItems, itemId, true);
			ownedItemCount++;
			acquiredItem = (byte) itemId;
			// matchType 3 records the grant.
			if(matchType == 3)
			{
				for(byte i = 0; i < SLOT_COUNT; i++)
				{
					if(chosenCodes[i] == -1)
					{
						chosenCodes[i] = (byte) itemId;
						break;
					}
				}
			}
			// A new item becomes the attack move when there is none.
			if(playerStats[activeSide][STAT_ATTACK_MOVE] == -1)
			{
				playerStats[activeSide][STAT_ATTACK_MOVE] = GameScreen.chosenItem = (byte) itemId;
			}
		}
	}

	/**
	 * Returns the value text of a debug line, or an empty string for other lines.
	 */
	private String describeSetting(byte code)
	{
		int index = 0;
		String result = "";
		switch(code)
		{
			// The second player's entries pick row 1 and share the first player's text.
			case 10:
				index = 1;
			case 4:
				result = " :  " + Integer.toString(playerStats[index][2]);
				break;
			case 11:
				index = 1;
			case 5:
				result = " :  " + Integer.toString(playerStats[index][STAT_POWER]);
				break;
			case 12:
				index = 1;
			case 6:
				result = " :  " + Integer.toString(playerStats[index][STAT_EXP]);
				break;
			case 19:
				result = " :  " + (defenceOn ? "On" : "Off");
				break;
			case 21:
			case 22:
			case 23:
			case 24:
				int slot = code - 21 + 4;
				result = " : " + Painter.getHintText((byte) playerStats[0][slot]);
				break;
			case 26:
				result = " :  " + (npcControlled ? "Yes" : "No");
		}
		return result;
	}
}
