/*
 * Runs a fixed-step arcade game on a FullCanvas. The thread started by the constructor executes
 * run, which handles the start-up dialogues and then loops once per frame until quitRequested is
 * set. Each frame takes an action row from modeScript, chosen by screenMode and lastMode, and runs
 * its codes in order, so play frames, stage scripts, menus and painting are all picked by data.
 * Play steps move the player, actors, allies and bullets held in shared arrays and in Sprite's
 * static pools, then test hits and adjust shared counters such as activeCount and
 * activeCountLimit. Key and soft-key events only record state (heldKeys, pendingCommand), which
 * run reads on the next frame, and paint draws the screen named by paintState.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * State written by the run thread is read by paint; run calls repaint and then serviceRepaints
 * each frame, so painting falls between updates rather than inside one. Actor, ally and shot
 * positions are in half-pixel units, because paint halves them when drawing. Actors and bullets
 * also carry fixed-point copies with 8 fraction bits, and a right shift by 8 turns those into
 * positions.
 */
final class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Owning MIDlet. It supplies the record helpers, saveData, the movement tables angleTableA and
     * angleTableB, and angleOf, which every aimed move and homing turn uses.
     */
    gaplus midlet;

    /**
     * Captions drawn by paint. The loading screen checks for null because this may not be set yet
     * when the first frames are painted.
     */
    GameText texts;
    SoundPlayer sound;
    final Random random = new Random();
    /**
     * Height of the area above the soft-key line. run subtracts one font cell from the canvas
     * height, and drawSoftKeys draws the labels starting at this y.
     */
    int screenHeight;
    int screenWidth;
    /**
     * Base clip currently in force. Every cell draw narrows the clip with clipRect and then
     * restores it from these four fields, so any code that changes the base clip must update them
     * first, as paint, paintPlayfield and drawSoftKeys do.
     */
    static int clipX, clipY;
    static int clipWidth, clipHeight;
    /**
     * run's frame loop checks this before each frame and calls notifyDestroyed once it is true.
     */
    boolean quitRequested;
    /**
     * Partner sound id started and stopped together with each cue number; -1 means the cue has no
     * partner. The array needs an entry for every cue passed to startCue or stopCue, 27 entries
     * for cues 0..26. With every entry -1, each cue drives a single sound.
     */
    static final int[] cueIds = {
        -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1, -1,
        -1, -1, -1, -1, -1, -1
    };
    Font font = Font.getDefaultFont();
    /**
     * heldKeys collects bits from key events, keyState is what is held this frame, prevKeyState is
     * the previous frame's keyState, and pressedKeys keeps only the bits that went from up to down
     * this frame. The bit values come from mapKey.
     */
    int pressedKeys = 0;
    int keyState = 0;
    int heldKeys = 0;
    int prevKeyState = 0;
    /**
     * toggled flips when key 0 is newly pressed on screen 1, and while it is set toggleBlink
     * inverts every frame. Fire or key 5 clears both flags.
     */
    boolean toggleBlink;
    boolean toggled;
    /**
     * While true, checkPlayerHit tests nothing, so the player cannot be hit.
     */
    boolean invincible;
    Graphics graphics;
    /**
     * Game-speed multiplier. Per-frame movement is multiplied by it and frame counts such as 480 /
     * speed are divided by it, so the same real time passes in fewer frames at a higher speed.
     * paintPlayfield divides by 2 * (5 - speed), so speed must stay below 5.
     */
    int speed = 1;
    /**
     * Screen position of the 112x128-pixel playfield. run centres it in the area above the soft
     * keys and then moves it down 8 pixels; for example, a 128-pixel-wide screen gives playfieldX
     * 8.
     */
    int playfieldX;
    int playfieldY;
    /**
     * frameCounter saved by hideNotify and restored by showNotify, so blinking and timing resume
     * where they stopped.
     */
    int savedCounter = 0;
    /**
     * Minimum milliseconds per frame. run yields in a loop until this much time has passed since
     * the frame began.
     */
    int frameDelay;
    /**
     * Action rows for run, indexed [screenMode][lastMode] and read left to right until a 0.
     * Example: screen 1 with lastMode 0 runs {2, 18, 5}: reset the game, build the start sprites
     * and select the playfield painter. Action 18 sets mode 1, so the next frame runs {19, 5}. On
     * screen 3, action 23 sets deathTimer to 1, and because lastMode follows deathTimer while the
     * overlay is open, later frames use row 1. lastMode must stay below each screen's row count:
     * 2, 15, 2 and 2.
     */
    byte[][][] modeScript = {
        {
            {6, 7, 29, 0},
            {7, 29, 0}
        },
        {
            {2, 18, 5, 0},
            {19, 5, 0},
            {3, 16, 5, 0},
            {16, 5, 0},
            {10, 11, 5, 0},
            {11, 5, 0},
            {4, 5, 0},
            {12, 5, 0},
            {13, 5, 0},
            {14, 5, 0},
            {15, 5, 0},
            {17, 5, 0},
            {20, 21, 5, 0},
            {21, 5, 0},
            {22, 5, 0}
        },
        {
            {8, 9, 5, 0},
            {9, 5, 0}
        },
        {
            {23, 24, 25, 0},
            {24, 25, 0}
        }
    };
    /**
     * Lookup tables reached through levelTable. updateLevelState reads columns 1..3 of gridValues,
     * timingValues and timingValues2 on a timed schedule, and columns 0..3 of speedValues by how
     * many actors are alive.
     */
    byte[][] gridValues;
    short[][] speedValues;
    short[][] timingValues;
    short[][] timingValues2;
    /**
     * Rows picked by levelDesc[level][5]. Column 0 selects a gridValues row (maxActive), 1 a
     * speedValues row (leaderDelay), 2 and 3 rows of timingValues and timingValues2 (spawnGap,
     * spawnDelay), 4 gives extraBullets minus 1, 5 the activeCount below which a refill starts, 6
     * the activeCount below which obstacles start, and 7 the obstacle group count.
     */
    byte[][] levelTable;
    byte[] bonusTable;
    /**
     * Per-level parameters indexed by level. Column 0 is the state given to captured allies, 1 the
     * item kind spawned with the carrier, 2 bombCount, 3 the number of refill waves, 4 the
     * pathTable set for the opening, 5 the levelTable row, 7 stepDelay, and 9 the challenge entry
     * route plus 2.
     */
    byte[][] levelDesc;
    byte[][] pathA;
    byte[][] pathB;
    byte[][] scriptData;
    /**
     * Soft-key commands. Their labels, set in run, do not follow the field names: startCommand
     * shows EXIT, replayCommand INFO, backCommand PAUSE, resumeCommand BACK, quitCommand PLAY,
     * okCommand OK, and exitCommand has an empty label.
     */
    Command startCommand, backCommand, resumeCommand, replayCommand, quitCommand, exitCommand, okCommand;
    /**
     * Last command chosen by a soft key. handleCommand only stores it; handleMenu or action 24
     * reads it on the run thread and sets it back to null.
     */
    Command pendingCommand;
    /**
     * Sheet images indexed 0..10. paintPlayfield picks cells from them by clipping to the cell and
     * offsetting the whole image.
     */
    Image[] sprites = new Image[11];
    Image[] titleImages;
    Image itemImage;
    Image enemyImage;
    Image splashImage;
    int[] stars;
    Image bonusImage;
    /**
     * Graphics that runChallengeStep draws trail cells into. loadImages, rebuildSprites and action
     * 8 set it to null together with bonusImage.
     */
    Graphics bufferGraphics;
    /**
     * Number of trail cells currently drawn. runChallengeStep moves it one cell at a time until it
     * equals pendingBonus.
     */
    int trailIndex = 0;
    /**
     * Selects the painter used by paint: 0 for the loading or start-up text screens, 5 for the
     * playfield, 25 for menu text or lists, and 29 for the title. Actions 5, 25 and 29 set it.
     */
    int paintState = 0;
    /**
     * Row group of modeScript, 0..3. run changes it only at the start of a frame: to requestedMode
     * normally, or to nextMode while the menu overlay is open.
     */
    int screenMode = 0;
    /**
     * Second index into modeScript. run copies mode into it at the start of each frame, so a mode
     * change made during a frame takes effect on the next one.
     */
    int lastMode = 0;
    /**
     * Script position shared by updateStage (opening formation) and updateActors (challenge
     * stage). releaseRefillWave also uses scriptSubStep, and updateLevelState resets it to 0 when
     * it starts a refill, so the opening script and refill waves must never run in the same mode.
     */
    int scriptStep = 0;
    int scriptSubStep = 0;
    /**
     * previousMode and savedMode hold requestedMode and mode while the overlay is open. Closing
     * the overlay copies them back and leaves previousMode 3 and savedMode 0.
     */
    int previousMode = 0;
    int savedMode = 0;
    /**
     * Screen that run switches screenMode to on the next frame, as long as nextMode is 0.
     */
    int requestedMode = 0;
    /**
     * Sub-mode within the screen; it becomes lastMode at the next frame start. On screen 1, mode 6
     * is normal play, 7 follows an item, 8 and 10 are beam frames, 9 lines up allies, and 14 runs
     * runChallengeStep.
     */
    int mode = 0;
    /**
     * Nonzero while the menu overlay owns the screen. run then shows screen nextMode and uses
     * deathTimer as lastMode.
     */
    int nextMode = 0;
    /**
     * Used as lastMode while nextMode is set. Action 23 sets it to 1 on the overlay's first frame,
     * so later frames skip the cue reset.
     */
    int deathTimer = 0;
    /**
     * Stage index for every levelDesc lookup. run copies levelNumber into it at the start of each
     * frame, so a stage change made during a frame waits for the next one.
     */
    int level = 0;
    /**
     * Counts stages cleared. When it reaches 256, it resets itself, levelNumber and cycleCounter
     * to 0.
     */
    int cycleCounterB = 0;
    int levelNumber = 0;
    /**
     * Horizontal player step per frame: speed * 2, or gaplus.canvas.speed * 3 with speedBoostFlag.
     * Only movePlayer recomputes it; movePlayerStep uses whatever value is left.
     */
    int moveStep = 1;
    boolean speedBoostFlag;
    int unusedCounter = 0;
    /**
     * activeCountLimit counts actors launched in state 1, and no launch happens once it reaches
     * maxActive. Every path that takes a state-1 actor out of flight must decrement it exactly
     * once, as advanceWaves, destroyActor and checkPlayerHit do. activeCount counts all live
     * actors.
     */
    int activeCountLimit = 0;
    int maxActive = 0;
    int activeCount = 0;
    /**
     * Live bombs (type-12 bullets). They are part of the stage-clear test in runPlayFrame.
     */
    int bulletCounter = 0;
    /**
     * 33 flight paths, indexed by an actor's pathSet. Entries are halved-angle headings, except
     * the codes read by advanceWaves: 240 removes the actor, 254 restarts it above the field and
     * sends it home, and 255 sends it home.
     */
    final short[][] flightPaths = new short[33][0];
    /**
     * 144-entry sway tables. advanceWaves adds them to scrollX and scrollY, which moves every
     * formation slot together.
     */
    short[] waveTable;
    short[] waveSpeedTable;
    /**
     * Speed given to actors on launch, and the index into levelSpeedTable for entry spacing.
     * updateStage reloads it from levelDesc[level][7] when the opening ends.
     */
    int stepDelay = 2;
    /**
     * Cap on live aimed bullets: tryFireBullet fires only while activeBullets is below it.
     */
    int extraBullets = 1;
    int activeBullets = 0;
    int unusedCount = 0;
    /**
     * Launch timers count frames since each channel last launched. spawnEnemies compares
     * launchTimerA with spawnDelay, launchTimerB with spawnGap and launchTimerC with leaderDelay.
     * The cursors remember where each order list was last read.
     */
    int leaderDelay = 0;
    int launchTimerC = 0;
    int spawnGap = 0;
    int launchTimerB = 0;
    int spawnDelay = 0;
    int launchTimerA = 0;
    int spawnCursorA = 0;
    int spawnCursorB = 0;
    int spawnCursorC = 0;
    /**
     * Set by updateLevelState when the formation runs low; releaseRefillWave clears it after a
     * full wave.
     */
    boolean refillPending;
    /**
     * True while activeCount is at most maxActive and no refill is pending. stepActor then
     * relaunches an actor the moment it reaches its slot.
     */
    boolean relaunchFlag;
    /**
     * Set by killPlayer. Every launch in spawnEnemies and every relaunch in stepActor is blocked
     * while it is true.
     */
    boolean pausedFlag;
    /**
     * Set once only one actor is left. From then on, an actor's fourth launch uses path 27.
     */
    boolean warnFlag;
    /**
     * Bombs left this stage. Each kill throws one while it is above 0, and updateStage loads it
     * from levelDesc[level][2].
     */
    int bombCount = 0;
    /**
     * While true, no refill wave is started; updateStage clears it when the opening ends.
     */
    boolean stoppedFlag;
    /**
     * Refill waves completed this stage. The stage cannot clear until this reaches
     * levelDesc[level][3].
     */
    int refillWaves = 0;
    boolean tickFlag;
    /**
     * Allies in tow, 0..12. It indexes moveBounds and limits the ally tests in checkPlayerHit.
     */
    int allyCount = 0;
    /**
     * Phase of lineUpAllies: 1 for sideways, 2 for vertical, 0 for idle.
     */
    int phaseState = 0;
    /**
     * Switches the player sprite and the life icons to their second cell. killPlayer sets it only
     * in a narrow case, and a new game clears it.
     */
    boolean extraLifeFlag;
    /**
     * Indexed by a shot's state; set to true when a hit uses up that volley.
     */
    boolean[] spentVolleys;
    int enemyImageId = -1;
    int itemImageId = -1;
    /**
     * obstaclesStarted makes updateLevelState start obstacles only once per stage. obstacleGroups
     * and obstacleCount must both be 0 or less before the stage clears.
     */
    boolean obstaclesStarted;
    int obstacleGroups = 0;
    int obstacleTimer = 0;
    int obstacleCount = 0;
    /**
     * Widens player-shot hit boxes by 8 units on each side, and makes shots alternate between two
     * cells. Cleared on death.
     */
    boolean wideShots;
    /**
     * Kill chain for captured actors: comboCount 1..6 sets the score, 2 << (comboCount - 1).
     */
    int comboCount = 0;
    int comboTimer = 0;
    boolean piercingShots;
    /**
     * Chooses the star scroll direction: false scrolls along y, true along x.
     */
    boolean flagB;
    /**
     * Enemy bullets still to be cancelled. While it is positive, each type-8 or type-12 bullet
     * older than 3 frames turns into a type-25 burst and lowers it by one.
     */
    int bulletCount = 0;
    /**
     * Live type-25 bursts. They are part of the stage-clear test.
     */
    int killedCount = 0;
    byte loadedGroupSet = -1;
    byte loadedBaseSet = -1;
    byte loadedExtraSet = -1;
    /**
     * One-frame pulse set by updateLevelState when score crosses a multiple of 100 while actor 42,
     * the carrier slot, is empty. updateTargets then places the markers.
     */
    boolean bonusSpawnFlag;
    /**
     * Score as it was at the end of the previous updateLevelState. checkBonus and the
     * multiple-of-100 test compare against it.
     */
    int lastScore = 0;
    /**
     * Three slot flags, each drawn as an icon when false. The challenge results and
     * clearSpriteTargets clear and refill them, and they reset to all true after a game ends.
     */
    boolean[] lifeSlots = {true, true, true};
    /**
     * Orders the three values given to the start sprites by rebuildSprites. 1 and 2 each pick
     * another order; any other value uses the default.
     */
    int selectedSlot = -1;
    /**
     * Refill entry point 0..4, advanced after each wave.
     */
    int refillEntry = 0;
    /**
     * Formation slot where the next refill search begins. A new game sets it to 3.
     */
    int spawnIndex = 0;
    /**
     * Flash frames. Hits and bonus events set it to 40 / speed, runPlayFrame counts it down, and
     * the stage cannot clear until it reaches 0.
     */
    int flashTimer = 0;
    /**
     * Score needed for the next extra life, in score units (shown times 100). It starts at 300,
     * rises by 400 after the first award and by 700 after each later one, giving 300, 700, 1400,
     * 2100.
     */
    int bonusThreshold = 300;
    int levelCounter = 0;
    /**
     * Auto-scroll. autoScrollSpeed starts at 12 * speed and falls by 1 per paint down to -12; the
     * star offset moves by a quarter of it.
     */
    boolean autoScrollFlag;
    int autoScrollSpeed = 0;
    /**
     * Challenge hits not yet tallied, capped at 165. The trail drawn by runChallengeStep follows
     * it.
     */
    int pendingBonus = 0;
    /**
     * Challenge tallies: scoreA counts hits shown at 100 points and scoreB hits shown at 200.
     */
    int scoreA = 0;
    int scoreB = 0;
    /**
     * Extra challenge bonus in score units, added at step 10 of updateActors.
     */
    int bonusValue = 0;
    /**
     * Challenge variant selector. It is used modulo 8 for bonusTable and the bonus outcome, and
     * directly as a routeOrder index.
     */
    int randomSeed = 0;
    /**
     * Trail cell coordinates in 4-pixel units, two bytes per cell.
     */
    byte[] bonusPattern;
    /**
     * run reads these on the frame the screen changes. resetPending drops the title images and
     * rewinds modeTimer to modeStart, returnPending rebuilds the start sprites, and loadFlag
     * reloads images.
     */
    boolean resetPending;
    boolean returnPending;
    boolean loadFlag;
    boolean started;
    /**
     * Menu page state: -2 and -1 during the start-up dialogues, then 1..6 for the overlay pages
     * handled by action 24.
     */
    int menuIndex;
    /**
     * modeTimer value saved when the overlay opens, and restored when a reset is pending.
     */
    int modeStart = 0;
    /**
     * Sprite.all indices of special sprites; -1 means none.
     */
    int tokenId = -1;
    int bonusId = -1;
    int spawnIdA = -1;
    int spawnIdB = -1;
    int spawnIdC = -1;
    int spawnIdD = -1;
    int itemId = -1;
    int beamId = -1;
    int bonusSpriteId = -1;
    /**
     * lastCue is the exclusive cue last chosen through requestCue, replayed when the overlay
     * closes. pendingCue keeps it when an item cue replaces it.
     */
    int lastCue = -1;
    int pendingCue = -1;
    /**
     * 1 when the overlay was opened from play, or over screen 3, so closing it resumes; 0
     * otherwise.
     */
    int menuState = 0;
    /**
     * 0 while the player is dead. Movement and hit tests skip while it is 0.
     */
    int playerState;
    /**
     * Player position in half-pixel units. y stays in 120..232 and x within moveBounds[allyCount].
     */
    int playerX;
    int playerY;
    /**
     * Frames of immunity. checkPlayerHit does nothing while this is above 0.
     */
    int cooldown;
    int prevPlayerX;
    int prevPlayerY;
    /**
     * Sway table position 0..143; it also drives the formation's wing-flap frame.
     */
    int waveIndex;
    /**
     * Formation origin in fixed point. Each slot is this origin plus the actor's own auxX/auxY
     * offset.
     */
    int scrollX;
    int scrollY;
    /**
     * actors holds 48 entries, with index 42 the carrier slot; allies holds 12 and bullets 64.
     */
    Actor[] actors;
    Sprite[] allies;
    Sprite[] bullets;
    /**
     * frameCounter and modeTimer increase once per frame and wrap to 0 at Integer.MAX_VALUE. Most
     * mode changes reset modeTimer to 0.
     */
    int frameCounter;
    int modeTimer;
    /**
     * Frame counter for script steps in releaseRefillWave and updateActors.
     */
    int stepTimer;
    int frameElapsed;
    int scrollOffsetY;
    int scrollOffsetX;
    /**
     * Score in units of 100 points (drawn times 100), capped at 9999999.
     */
    int score;
    int bestScore;
    int lives;
    /**
     * Stage number shown after PARSEC, minus one; wraps at 99.
     */
    int cycleCounter;
    /**
     * For each allyCount, the minimum and maximum playerX.
     */
    int[][] moveBounds;
    /**
     * Horizontal offset of each ally lane from playerX.
     */
    int[] laneOffsets;
    /**
     * Actor indices scanned in order for type-3 launches and for type-4/5 launches.
     */
    byte[] spawnOrder;
    byte[] spawnOrder2;
    /**
     * Rows of three actor indices: a leader followed by two escorts.
     */
    byte[][] escortSchedule;
    /**
     * scriptTable[stage][side][row] holds actor indices for the opening, ended by -1 or the array
     * end. spawnTable gives the matching path set, and pathTable[set][side][stage] the entry
     * point.
     */
    byte[][][] scriptTable;
    byte[][][][] spawnTable;
    short[][][][] pathTable;
    /**
     * Formation offsets per actor index, in fixed point; entry 42 is the carrier slot.
     */
    short[][] positionTable;
    /**
     * Frames between entries, indexed by stepDelay and divided by speed.
     */
    byte[] levelSpeedTable;
    /**
     * Refill entry points indexed [level & 7][refillEntry], with stepTable giving the path set for
     * each entry.
     */
    short[][][] pathTable2;
    byte[] stepTable;
    /**
     * Slots collected for the current refill wave, 0 to 4 entries.
     */
    byte[] pendingSlots;
    /**
     * Challenge knock-back speeds, indexed by an actor's hit count 0..31.
     */
    byte[] speedTable;
    /**
     * Challenge waves: routeTable[routeOrder[randomSeed]][wave] gives the number of actors per
     * wave, and routeTable2 the entry points.
     */
    byte[] routeOrder;
    byte[][] routeTable;
    short[][] routeTable2;
    /**
     * The first element is the left soft key's command and the last is the right one's.
     */
    Vector commands = new Vector<Command>(5, 1);
    /**
     * Loading bar fill in pixels, 0..100.
     */
    int loadProgress;

    /**
     * Only after start-up (started): restores the frame counter saved by hideNotify, stops every
     * sound, then resumes playback.
     */
    public void showNotify() {
        if (started) {
            frameCounter = savedCounter;
            sound.stopAll();
            sound.resume();
        }
    }

    /**
     * Only after start-up: saves frameCounter, silences and pauses sound, then calls pauseGame,
     * which opens the pause overlay if play is running.
     */
    public void hideNotify() {
        if (started) {
            savedCounter = frameCounter;
            sound.stopAll();
            sound.pause();
            pauseGame();
        }
    }

    /**
     * Saves the record only after start-up, then destroys the MIDlet.
     */
    final void exitGame() {
        if (started) {
            midlet.saveRecord();
        }
        midlet.destroyApp(true);
    }

    /**
     * Clears all key state, so a key held across a screen change is not read as a new press.
     */
    final void resetKeys() {
        heldKeys = keyState = prevKeyState = pressedKeys = 0;
    }

    /**
     * Called once per frame. pressedKeys keeps only the bits set now that were clear last frame:
     * holding key 5 gives 32 on the first frame and 0 on every later one.
     */
    final void updateKeys() {
        prevKeyState = keyState;
        keyState = heldKeys | readKeys();
        pressedKeys = (keyState ^ prevKeyState) & keyState;
        // toggleBlink flips before the press test, so it alternates every frame while toggled
        // stays set.
        if (toggled) {
            toggleBlink = !toggleBlink;
        }
        if ((pressedKeys & 0x00000001) != 0 && screenMode == 1) {
            toggled = !toggled;
            if (!toggled) {
                toggleBlink = false;
            }
        }
        if (toggled && (pressedKeys & 0x00100020) != 0 && screenMode == 1) {
            toggled = false;
            toggleBlink = false;
        }
    }

    /**
     * Mode 6 play frame. The order matters: the player and formation move first, then enemies
     * launch and refills enter, then hits are tested, so collisions use this frame's positions.
     * checkBonus runs last, so lives are awarded from any score gained this frame.
     */
    final void runPlayFrame() {
        updateLevelState();
        movePlayer();
        savePositions();
        Sprite.advance();
        advanceWaves();
        updateBullets();
        Sprite.moveRiders();
        Sprite.moveObstacles();
        Sprite.alignSprites();
        Sprite.movePlayerShots();
        spawnEnemies();
        updateTargets();
        releaseRefillWave();
        checkCollisions();
        checkTargetHit();
        checkPlayerHit();
        checkBonus();
        // A stage is clear only when all live counts are empty (actors, bullets, bombs, bursts,
        // obstacles, obstacleGroups), every refill wave is done, the player is alive, mode is 6
        // and the flash is over. levelNumber is copied into level at the top of the next frame.
        if (activeCount <= 0 && refillWaves >= levelDesc[level][3] && activeBullets <= 0 && bulletCounter <= 0 && obstacleGroups <= 0 && obstacleCount <= 0 && killedCount <= 0 && playerState != 0 && mode == 6 && flashTimer <= 0) {
            // Stages from 60 on fall back to 30, so 30..59 repeat; clearing level 59 gives
            // levelNumber 30.
            levelNumber = level + 1;
            if (levelNumber >= 60) {
                levelNumber = 30;
            }
            if (++cycleCounter >= 99) {
                cycleCounter = 0;
            }
            if (++cycleCounterB >= 256) {
                cycleCounterB = levelNumber = cycleCounter = 0;
            }
            // Stage numbers ending in 2 or 7 go to mode 12, whose row calls midlet.startTitle; the
            // others go to mode 2, whose row calls midlet.startLevel. Example: levelNumber 12
            // gives mode 12.
            if (levelNumber % 10 == 2 || levelNumber % 10 == 7) {
                modeTimer = 0;
                mode = 12;
            } else {
                modeTimer = 0;
                mode = 2;
            }
        } else if (!sound.isPlaying(6)) {
            startCue(6);
        }
        if (flashTimer > 0) {
            flashTimer--;
        }
    }

    /**
     * Mode 7: the player drifts toward the item's x and down to 232, one unit per speed
     * step, while enemies keep moving. No player hit test runs in this mode.
     */
    final void followItem() {
        updateLevelState();
        if (itemId != -1) {
            // Runs speed unit steps so the drift keeps pace with the game speed. With no item
            // (itemId -1) the player stays where it is.
            for (int step = 0; step < speed; step++) {
                if (playerX > Sprite.all[itemId].posX) {
                    playerX--;
                } else if (playerX < Sprite.all[itemId].posX) {
                    playerX++;
                }
                if (playerY < 232) {
                    playerY++;
                }
            }
        }
        // Unlike runPlayFrame, this skips movePlayer, Sprite.movePlayerShots and updateTargets.
        savePositions();
        Sprite.advance();
        advanceWaves();
        updateBullets();
        Sprite.moveRiders();
        Sprite.alignSprites();
        Sprite.moveObstacles();
        spawnEnemies();
        releaseRefillWave();
        checkCollisions();
        checkTargetHit();
        checkBonus();
    }

    /**
     * Lines the allies up in two passes. Phase 1 moves each ally sideways, up to speed units per
     * frame, to playerX plus its lane offset. Phase 2 moves allies 0..5 vertically to playerY, and
     * drops allies 6 and up off the bottom at 256, removing them from allyCount. ally.value
     * marks an ally still moving. When none moved, play resumes in mode 6 with cooldown 192 /
     * speed (96 frames at speed 2).
     */
    final void lineUpAllies() {
        updateLevelState();
        boolean above;
        switch (phaseState) {
            case 1:
                above = false;
                for (int g = 0; g < 12; ++g) {
                    Sprite ally = allies[g];
                    if (ally.type == 0) {
                        continue;
                    }
                    // Each ally moves at most speed units. value is cleared and the step loop ends
                    // as soon as the ally reaches its lane.
                    for (int step = 0; step < speed; step++) {
                        if (ally.posX < playerX + laneOffsets[g]) {
                            ++ally.posX;
                            ally.value = 1;
                        } else if (ally.posX > playerX + laneOffsets[g]) {
                            --ally.posX;
                            ally.value = 1;
                        } else {
                            ally.value = 0;
                            break;
                        }
                    }
                    above |= ally.value != 0;
                }
                if (!above) {
                    phaseState = 2;
                }
                break;
            case 2:
                above = false;
                for (int g = 0; g < 12; ++g) {
                    Sprite ally = allies[g];
                    if (ally.type != 0) {
                        for (int step = 0; step < speed; step++) {
                            // savePositions only places allies 0..5, so allies 6 and up leave off
                            // the bottom here instead of joining the player.
                            if (g >= 6) {
                                if (ally.posY >= 256) {
                                    ally.type = 0;
                                    --allyCount;
                                    ally.value = 0;
                                    break;
                                } else {
                                    ++ally.posY;
                                    ally.value = 1;
                                }
                            } else if (ally.posY < playerY) {
                                ++ally.posY;
                                ally.value = 1;
                            } else if (ally.posY > playerY) {
                                --ally.posY;
                                ally.value = 1;
                            } else {
                                ally.value = 0;
                                break;
                            }
                        }
                        above |= ally.value != 0;
                    }
                }
                if (!above) {
                    phaseState = 0;
                    mode = 6;
                    modeTimer = 0;
                    cooldown = 192 / gaplus.canvas.speed;
                }
                break;
            default:
                break;
        }
        Sprite.advance();
        advanceWaves();
        updateBullets();
        Sprite.moveRiders();
        Sprite.alignSprites();
        Sprite.moveObstacles();
        spawnEnemies();
        updateTargets();
        releaseRefillWave();
        checkCollisions();
        checkTargetHit();
        checkBonus();
    }

    /**
     * Challenge frame at unit speed. The game speed is split into that many sub-steps with speed
     * forced to 1, so checkChallengeHits sees every unit of movement. Keys are read again and the
     * menu is checked between sub-steps. The loop stops early when the mode leaves 14 or the menu
     * opens (nextMode 3), and speed is restored either way.
     */
    final void runChallengeStep() {
        int savedSpeed = speed;
        speed = 1;
        for (int step = 0; step < savedSpeed; step++) {
            if (step != 0) {
                updateKeys();
            }
            ++stepTimer;
            movePlayer();
            savePositions();
            Sprite.advance();
            updateScriptSteps();
            Sprite.alignSprites();
            // Player shots move only during the first three script steps, while the waves are
            // flying.
            if (scriptStep < 3) {
                Sprite.movePlayerShots();
            }
            updateActors();
            checkChallengeHits();
            int dir = 0;
            // Brings the drawn trail in line with pendingBonus. It grows by drawing one cell into
            // bufferGraphics per entry and shrinks by filling the previous cell black. Cells are
            // 4x4 pixels at (bonusPattern[2n] * 4, bonusPattern[2n+1] * 4), so bonusPattern needs
            // two entries per cell: 330 for the cap of 165.
            if (pendingBonus > trailIndex) {
                dir = 1;
            } else if (pendingBonus < trailIndex) {
                dir = -1;
                bufferGraphics.setColor(0);
            }
            // Cells before index bonusTable[randomSeed % 8] use the sheet cell 24 pixels in, and
            // later cells the one 28 pixels in. These are the same two icons paint shows beside
            // the scoreA and scoreB rows.
            int shift = randomSeed % 8;
            while (pendingBonus != trailIndex) {
                if (dir > 0) {
                    bufferGraphics.clipRect(bonusPattern[trailIndex * 2] * 4, bonusPattern[trailIndex * 2 + 1] * 4, 4, 4);
                    bufferGraphics.drawImage(sprites[3], bonusPattern[trailIndex * 2] * 4 - (24 + (bonusTable[shift] > trailIndex ? 0 : 4)), bonusPattern[trailIndex * 2 + 1] * 4 - (16 + 4), Graphics.TOP | Graphics.LEFT);
                    bufferGraphics.setClip(clipX, clipY, clipWidth, clipHeight);
                } else if (trailIndex > 0) {
                    // Shrinking erases cell trailIndex - 1 and then decreases trailIndex, so the
                    // loop ends with exactly pendingBonus cells drawn.
                    bufferGraphics.fillRect(bonusPattern[trailIndex - 1 << 1] * 4, bonusPattern[(trailIndex - 1 << 1) + 1] * 4, 4, 4);
                }
                trailIndex += dir;
            }
            checkBonus();
            if (mode != 14) {
                break;
            }
            // No menu check after the last sub-step, because run calls handleMenu after the script
            // row anyway.
            if (step != savedSpeed - 1) {
                handleMenu();
                if (nextMode == 3) {
                    break;
                }
            }
        }
        speed = savedSpeed;
    }

    /**
     * Clamps score and lives and keeps bestScore current. The while loop awards one life per
     * threshold crossed, so a jump over two thresholds gives two lives: lastScore 250 and score
     * 800 pass 300 and 700, leaving the threshold at 1400. lastScore is updated by
     * updateLevelState, not here.
     */
    final void checkBonus() {
        if (score > 9999999) {
            score = 9999999;
        }
        while (lastScore < bonusThreshold && score >= bonusThreshold) {
            playCue(22);
            lives++;
            levelCounter++;
            if (levelCounter == 1) {
                bonusThreshold += 400;
            } else {
                bonusThreshold += 700;
            }
        }
        if (bestScore <= score) {
            bestScore = score;
        }
        if (lives > 999) {
            lives = 999;
        }
    }

    /**
     * Per-frame stage director. It decides when refill waves and obstacles start and whether
     * returning actors relaunch. It also pulses bonusSpawnFlag and steps the launch limit and
     * intervals on a modeTimer schedule. Table rows come from levelTable[levelDesc[level][5]].
     */
    final void updateLevelState() {
        byte levelIdx = levelDesc[level][5];
        // A refill starts only when none is pending, the opening has finished (stoppedFlag false)
        // and waves remain. Resetting scriptSubStep makes releaseRefillWave begin at its marker
        // phase.
        if (activeCount < levelTable[levelIdx][5] && !stoppedFlag && !refillPending && refillWaves < levelDesc[level][3]) {
            scriptSubStep = 0;
            refillPending = true;
        }
        // Obstacles start once per stage, the first time activeCount drops below the threshold.
        if (activeCount < levelTable[levelIdx][6] && !obstaclesStarted) {
            obstaclesStarted = true;
            obstacleGroups = levelTable[levelIdx][7];
            obstacleTimer = 0;
        }
        if (activeCount <= maxActive && !refillPending) {
            relaunchFlag = true;
        } else {
            relaunchFlag = false;
        }
        if (activeCount == 1 && !refillPending) {
            warnFlag = true;
        }
        // score / 100 changes when score crosses a multiple of 100, for example 199 to 201. The
        // else branch clears the flag on the next frame, so it is true for exactly one frame.
        // lastScore is updated just below for the next comparison.
        if (lastScore / 100 != score / 100 && actors[42].type == 0 && !bonusSpawnFlag) {
            bonusSpawnFlag = true;
            flashTimer = 40 / gaplus.canvas.speed;
        } else if (bonusSpawnFlag) {
            bonusSpawnFlag = false;
        }
        lastScore = score;
        // Fewer live actors pick a later speedValues column: more than 30 uses 0, 21..30 uses 1,
        // 11..20 uses 2, and 10 or fewer uses 3.
        int col;
        if (activeCount > 30) {
            col = 0;
        } else if (activeCount > 20) {
            col = 1;
        } else if (activeCount > 10) {
            col = 2;
        } else {
            col = 3;
        }
        leaderDelay = speedValues[levelTable[levelIdx][1]][col] / speed;
        // Each step tests modeTimer for equality, so it fires once on its exact frame. At speed 2
        // the steps fall at frames 240, 600, 720, 960, 1200 and 1800. Resetting modeTimer restarts
        // the schedule.
        if (modeTimer == 480 / speed) {
            maxActive = gridValues[levelTable[levelDesc[level][5]][0]][1];
        } else if (modeTimer == 1200 / speed) {
            spawnGap = timingValues[levelTable[levelIdx][2]][1] / speed;
            spawnDelay = timingValues2[levelTable[levelIdx][3]][1] / speed;
        } else if (modeTimer == 1440 / speed) {
            maxActive = gridValues[levelTable[levelDesc[level][5]][0]][2];
        } else if (modeTimer == 1920 / speed) {
            maxActive = gridValues[levelTable[levelDesc[level][5]][0]][3];
        } else if (modeTimer == 2400 / speed) {
            spawnGap = timingValues[levelTable[levelIdx][2]][2] / speed;
            spawnDelay = timingValues2[levelTable[levelIdx][3]][2] / speed;
        } else if (modeTimer == 3600 / speed) {
            spawnGap = timingValues[levelTable[levelIdx][2]][3] / speed;
            spawnDelay = timingValues2[levelTable[levelIdx][3]][3] / speed;
        }
    }

    /**
     * Moves the player for one frame from keyState while alive. Up (keys 1, 2, 3 or UP) and down
     * (keys 7, 8, 9 or DOWN) each move speed units and are ignored when both are held; y is
     * clamped to 120..232.
     */
    final void movePlayer() {
        if (playerState != 0) {
            // cooldown is counted down only here, so it only runs out in modes that call
            // movePlayer.
            if (cooldown > 0) {
                cooldown--;
            }
            if (speedBoostFlag) {
                moveStep = gaplus.canvas.speed * 3;
            } else {
                moveStep = speed * 2;
            }
            prevPlayerX = playerX;
            prevPlayerY = playerY;
            if ((keyState & 0x0C02000E) != 0 && (keyState & 0x30080380) == 0 && playerY > 120) {
                playerY -= speed;
                if (playerY < 120) {
                    playerY = 120;
                }
            } else if ((keyState & 0x30080380) != 0 && (keyState & 0x0C02000E) == 0 && playerY < 232) {
                playerY += speed;
                if (playerY > 232) {
                    playerY = 232;
                }
            }
            // Left is key 1, 4, 7 or LEFT; right is key 3, 6, 9 or RIGHT, so the corner keys give
            // diagonals. The limits come from moveBounds[allyCount], so the allowed range
            // depends on how many allies are in tow. The step is moveStep: speed * 2 normally,
            // gaplus.canvas.speed * 3 with speedBoostFlag.
            if ((keyState & 0x24010092) != 0 && (keyState & 0x18040248) == 0 && playerX > moveBounds[allyCount][0]) {
                playerX -= moveStep;
                if (playerX < moveBounds[allyCount][0]) {
                    playerX = moveBounds[allyCount][0];
                }
            } else if ((keyState & 0x18040248) != 0 && (keyState & 0x24010092) == 0 && playerX < moveBounds[allyCount][1]) {
                playerX += moveStep;
                if (playerX > moveBounds[allyCount][1]) {
                    playerX = moveBounds[allyCount][1];
                }
            }
        }
    }

    /**
     * Horizontal-only movement used by actions 13 and 15. Unlike movePlayer it ignores playerState
     * and cooldown, allows no vertical motion and keeps the current moveStep.
     */
    final void movePlayerStep() {
        prevPlayerX = playerX;
        prevPlayerY = playerY;
        if ((keyState & 0x24010092) != 0 && (keyState & 0x18040248) == 0 && playerX > moveBounds[allyCount][0]) {
            playerX -= moveStep;
            if (playerX < moveBounds[allyCount][0]) {
                playerX = moveBounds[allyCount][0];
            }
        } else if ((keyState & 0x18040248) != 0 && (keyState & 0x24010092) == 0 && playerX < moveBounds[allyCount][1]) {
            playerX += moveStep;
            if (playerX > moveBounds[allyCount][1]) {
                playerX = moveBounds[allyCount][1];
            }
        }
    }

    /**
     * Pins allies 0..5 to the player each frame, at playerX plus their lane offset, and keeps the
     * previous position in auxX/auxY. Allies 6..11 are left where they are.
     */
    final void savePositions() {
        for (int i = 0; i < 6; i++) {
            allies[i].auxX = allies[i].posX;
            allies[i].auxY = allies[i].posY;
            allies[i].posX = playerX + laneOffsets[i];
            allies[i].posY = playerY;
        }
    }

    /**
     * Draws the play screen in three layers. Sprites go into a translated 112x128 window using
     * halved positions, text sprites go across the full width, and the score bar is drawn in
     * screen coordinates. Each cell is drawn by clipping to its rectangle, offsetting the sheet so
     * the wanted cell lands inside, and then restoring the base clip.
     */
    final void paintPlayfield() {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        // Sets the absolute translation to (playfieldX - 2, playfieldY). With the clip at x 2..114
        // and y -8..120, the visible window is exactly the 112x128 playfield, starting 8 pixels
        // above playfieldY.
        graphics.translate(playfieldX - graphics.getTranslateX() - 2, playfieldY - graphics.getTranslateY());
        clipX = 2;
        clipY = -8;
        clipWidth = 112;
        clipHeight = 128;
        graphics.setClip(2, -8, 112, 128);
        Sprite sprite;
        int i;
        // The challenge background image shows only on screen 1 in modes 12 to 14.
        if (screenMode == 1 && (lastMode == 12 || lastMode == 13 || lastMode == 14) && bonusImage != null) {
            graphics.clipRect(0, 8, 112, 48);
            graphics.drawImage(bonusImage, 0, 8, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }
        for (i = 0; i < 192; i++) {
            sprite = Sprite.all[i];
            switch (sprite.type) {
                case 9:
                    // Type 9 uses 16x16 cells, with frameIndex / 2 picking the cell. frameIndex 4
                    // shifts the sheet 32 pixels left, which shows the third cell.
                    graphics.clipRect(sprite.posX - 16 >> 1, sprite.posY - 16 >> 1, 16, 16);
                    graphics.drawImage(sprites[6], (sprite.posX - 16 >> 1) - ((sprite.frameIndex >> 1) * 32 >> 1), (sprite.posY - 16 >> 1) - 0, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                case 10:
                case 11:
                    graphics.clipRect(sprite.posX - 8 >> 1, sprite.posY - 8 >> 1, 8, 8);
                    graphics.drawImage(sprites[4], (sprite.posX - 8 >> 1) - ((sprite.frameIndex < 4 ? 0 : sprite.frameIndex - 4) * 16 >> 1), (sprite.posY - 8 >> 1) - 0, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18: {
                    // frameIndex from directionFrame may carry the 0x100 flag, which is turned
                    // back into a plain number here. Example: z = 5 gives column 2, so the cell at
                    // (0, 8) is drawn rotated 90 degrees.
                    int z = sprite.frameIndex;
                    if (z == 267) {
                        z = -1;
                    } else if ((z & 0x100) != 0) {
                        z = 12 + (z & 0xff);
                    }
                    // pick the source cell and rotation for the direction frame
                    int column = (z + 1) / 3;
                    int angle;
                    int row;
                    switch (column) {
                        case 2:
                        case 3:
                            angle = 90;
                            column -= 2;
                            row = 1 - column;
                            column = 0;
                            break;
                        case 4:
                        case 5:
                            angle = 180;
                            column -= 4;
                            column = 1 - column;
                            row = 0;
                            break;
                        case 6:
                        case 7:
                            angle = 270;
                            column -= 6;
                            row = column;
                            column = 0;
                            break;
                        default:
                            row = 0;
                            angle = 0;
                            break;
                    }
                    int offX8 = column * 8;
                    int offY8 = row * 8;
                    int px = (sprite.posX - 8 >> 1);
                    int py = (sprite.posY - 8 >> 1);
                    graphics.clipRect(px, py, 8, 8);
                    directGraphics.drawImage(itemImage, px - offX8, py - offY8, Graphics.TOP | Graphics.LEFT, angle);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
                case 19:
                    // Type 19 is clipped to its current length, value, above posY. The sheet's y
                    // stays fixed relative to posY, so a larger value reveals more of the image.
                    graphics.clipRect(sprite.posX - 16 >> 1, sprite.posY - sprite.value >> 1, 16, sprite.value >> 1);
                    graphics.drawImage(sprites[7], (sprite.posX - 16 >> 1) - (sprite.frameIndex * 32 >> 1), (sprite.posY - sprite.value >> 1) - (96 - sprite.value >> 1), Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                case 20: {
                    // Type 20 draws only when value exceeds 4, with a visible height of value - 4.
                    int h1 = sprite.value - 4;
                    if (h1 > 0) {
                        int h2 = 6 - (sprite.frameIndex << 1);
                        graphics.clipRect(sprite.posX - 8 >> 1, sprite.posY - h1 >> 1, 8, h1 >> 1);
                        graphics.drawImage(sprites[8], (sprite.posX - 8 >> 1) - 0, (sprite.posY - h1 >> 1) - (98 - h2 - h1 >> 1), Graphics.TOP | Graphics.LEFT);
                        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    }
                    break;
                }
                case 21:
                    graphics.clipRect(sprite.posX - 8 >> 1, sprite.posY - 8 >> 1, 8, 8);
                    graphics.drawImage(sprites[0], (sprite.posX - 8 >> 1) - 16, (sprite.posY - 8 >> 1) - 0, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                case 22:
                    graphics.clipRect(sprite.posX - 16 >> 1, sprite.posY - 16 >> 1, 16, 16);
                    graphics.drawImage(sprites[5], (sprite.posX - 16 >> 1) - ((sprite.frameIndex >> 1) * 32 >> 1), (sprite.posY - 16 >> 1) - 0, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                case 24: {
                    Image image = sprites[9];
                    // Type 24 draws two 9x8 cells side by side: the left one from row frameIndex,
                    // the right one always from y 48.
                    graphics.clipRect((sprite.posX >> 1) - 9, (sprite.posY >> 1) - 4, 9, 8);
                    graphics.drawImage(image, (sprite.posX >> 1) - 9 - 0, ((sprite.posY >> 1) - 4) - sprite.frameIndex * 8, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    graphics.clipRect((sprite.posX >> 1) + 1, (sprite.posY >> 1) - 4, 9, 8);
                    graphics.drawImage(image, (sprite.posX >> 1) + 1 - 0, ((sprite.posY >> 1) - 4) - 48, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
                case 28:
                case 29:
                case 30: {
                    Image image = sprites[1];
                    int z = sprite.frameIndex;
                    if (z == 267) {
                        z = -1;
                    } else if ((z & 0x100) != 0) {
                        z = 12 + (z & 0xff);
                    }
                    int column = (z + 1) / 3;
                    int angle;
                    int row;
                    switch (column) {
                        case 2:
                        case 3:
                            angle = 90;
                            column -= 2;
                            row = 3 - column;
                            column = 0;
                            break;
                        case 4:
                        case 5:
                            angle = 180;
                            column -= 4;
                            column = 3 - column;
                            row = 0;
                            break;
                        case 6:
                        case 7:
                            angle = 270;
                            column -= 6;
                            row = column;
                            column = 0;
                            break;
                        case 8:
                            column = 2;
                            angle = 0;
                            row = 0;
                            break;
                        case 9:
                            column = 3;
                            angle = 0;
                            row = 0;
                            break;
                        default:
                            angle = 0;
                            row = 0;
                            break;
                    }
                    int offX8 = column * 8;
                    int offY8 = row * 8;
                    int px = (sprite.posX - 8 >> 1);
                    int py = (sprite.posY - 8 >> 1);
                    graphics.clipRect(px, py, 8, 8);
                    directGraphics.drawImage(sprites[1], px - offX8, py - offY8, Graphics.TOP | Graphics.LEFT, angle);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // Wing-flap column. At speed 1 the divisor is 8, so waveIndex 0..7 gives 1, 8..15 gives 0,
        // 16..23 gives 1 and 24..31 gives 2, a 1-0-1-2 cycle.
        int abs = Math.abs((waveIndex / (2 * (5 - speed)) & 3) - 1);
        for (i = 0; i < 48; i++) {
            Sprite actor = actors[i];
            if (actor.type != 0) {
                // The enemy sheet has one row per actor type, starting at type 3. A type-7 actor
                // with value below 2 uses the next row.
                int row = (actor.type - 3) * 1;
                if (actor.type == 7 && actor.value < 2) {
                    row++;
                }
                int column;
                int angle;
                if (actor.state == 0) {
                    // resting in formation: wing-flap frame
                    int flap = abs;
                    if (flap > 0) {
                        column = 2 + flap - 1;
                        row += 0;
                    } else {
                        column = 0;
                    }
                    angle = 0;
                } else {
                    // In flight the cell follows the heading. For rotated headings, rows and
                    // columns swap so that the rotation lands on the right source cell.
                    int z = actor.frameIndex;
                    if (z == 267) {
                        z = -1;
                    } else if ((z & 0x100) != 0) {
                        z = 12 + (z & 0xff);
                    }
                    column = (z + 1) / 3;
                    switch (column) {
                        case 2:
                        case 3: {
                            angle = 90;
                            column -= 2;
                            int swap = 3 - column;
                            column = row;
                            row = swap;
                            break;
                        }
                        case 4:
                        case 5:
                            angle = 180;
                            column -= 4;
                            column = 3 - column;
                            row = 5 - row;
                            break;
                        case 6:
                        case 7: {
                            angle = 270;
                            column -= 6;
                            int swap = column;
                            column = 5 - row;
                            row = swap;
                            break;
                        }
                        default:
                            angle = 0;
                            break;
                    }
                }
                int offX8 = column * 8;
                int offY8 = row * 8;
                int px = (actor.posX - 8 >> 1);
                int py = (actor.posY - 8 >> 1);
                graphics.clipRect(px, py, 8, 8);
                directGraphics.drawImage(enemyImage, px - offX8, py - offY8, Graphics.TOP | Graphics.LEFT, angle);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        Image image = sprites[0];
        if (playerState != 0) {
            graphics.clipRect(playerX - 8 >> 1, playerY - 8 >> 1, 8, 8);
            graphics.drawImage(image, (playerX - 8 >> 1) - ((extraLifeFlag ? 16 : 0) >> 1), (playerY - 8 >> 1) - 0, Graphics.TOP | Graphics.LEFT);
            graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        }

        Image allyImage = sprites[2];
        // Allies of types 3..6 take their column from the type and their row from ally.state,
        // which was set from levelDesc[level][0] at capture.
        for (i = 0; i < 12; i++) {
            Sprite ally = allies[i];
            if (ally.type >= 3 && ally.type <= 6) {
                graphics.clipRect(ally.posX - 8 >> 1, ally.posY - 8 >> 1, 8, 8);
                graphics.drawImage(allyImage, (ally.posX - 8 >> 1) - ((ally.type - 3) * 16 >> 1), (ally.posY - 8 >> 1) - (ally.state * 16 >> 1), Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }
        Image shotImage = sprites[3];
        for (i = 0; i < 24; i++) {
            Sprite shot = Sprite.playerShots[i];
            if (shot.type == 2) {
                // In wideShots, shots alternate between two cells by counter parity.
                int w1 = wideShots ? 32 + 16 * (shot.counter & 1) : 0;
                graphics.clipRect(shot.posX - 8 >> 1, shot.posY - 8 >> 1, 8, 8);
                graphics.drawImage(shotImage, (shot.posX - 8 >> 1) - (w1 >> 1), (shot.posY - 8 >> 1) - 0, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }

        for (i = 0; i < 16; i++) {
            Sprite obstacle = Sprite.obstacles[i];
            if (obstacle.type != 0) {
                graphics.clipRect(obstacle.posX - 8 >> 1, obstacle.posY - 8 >> 1, 8, 8);
                graphics.drawImage(shotImage, (obstacle.posX - 8 >> 1) - (obstacle.frameIndex * 16 >> 1), (obstacle.posY - 8 >> 1) - 8, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
        }

        // Bullet kinds: type 8 from tryFireBullet, type 12 from throwBomb with a two-frame
        // flicker, and type 25 bursts from cancellation.
        for (i = 0; i < 64; i++) {
            Sprite bullet = bullets[i];
            int bx = bullet.posX - 8;
            int by = bullet.posY - 8;
            switch (bullet.type) {
                case 8:
                    graphics.clipRect(bx >> 1, by >> 1, 8, 8);
                    graphics.drawImage(sprites[3], (bx >> 1) - 8, (by >> 1) - 0, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                case 12:
                    graphics.clipRect(bx >> 1, by >> 1, 8, 8);
                    graphics.drawImage(sprites[3], (bx >> 1) - (bullet.frameIndex * 16 >> 1), (by >> 1) - 16, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                case 25:
                    graphics.clipRect(bx >> 1, by >> 1, 8, 8);
                    graphics.drawImage(sprites[4], (bx >> 1) - ((bullet.frameIndex < 4 ? 0 : bullet.frameIndex - 4) * 16 >> 1), (by >> 1) - 0, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    break;
                default:
                    break;
            }
        }

        // Text sprites come next: screen x, but still playfield y, with a 128-pixel-high clip
        // across the full width.
        graphics.translate(-graphics.getTranslateX(), 0);
        clipX = 0;
        clipY = 0;
        clipWidth = screenWidth;
        clipHeight = 128;
        graphics.setClip(0, 0, screenWidth, 128);
        if (screenMode == 2) {
            int y = 60;
            graphics.setColor(16711680);
            BitmapFont.drawText(graphics, texts.ready, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            // readInt(1) is the stored best score. The flash text shows for 24 of every 32 frames,
            // and only when this game has beaten that score.
            if (bestScore > midlet.readInt(1) && (frameCounter & 0x1F) < 24) {
                y += 14;
                graphics.setColor(-6447617);
                BitmapFont.drawText(graphics, texts.flash, screenWidth >> 1, y, Graphics.TOP | Graphics.HCENTER);
            }
        }

        int tx;
        for (i = 0; i < 192; i++) {
            sprite = Sprite.all[i];
            int py = sprite.posY >> 1;
            switch (sprite.type) {
                // Text sprite types 26..39 draw captions at posY / 2. Their x comes from the
                // screen width, not from posX.
                case 26: {
                    graphics.setColor(16777215);
                    tx = screenWidth - 63 >> 1;
                    BitmapFont.drawText(graphics, "PARSEC", tx, py, Graphics.TOP | Graphics.LEFT);
                    tx += 49;
                    BitmapFont.drawNumber(graphics, cycleCounter + 1, tx, py);
                    break;
                }
                case 27:
                    graphics.setColor(16777215);
                    BitmapFont.drawText(graphics, texts.gameOver, screenWidth >> 1, py, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 31:
                    graphics.setColor(16777215);
                    BitmapFont.drawText(graphics, texts.paused, screenWidth >> 1, py, Graphics.TOP | Graphics.HCENTER);
                    break;
                // Result table: one line for scoreA at 100 points, one for scoreB at 200, then the
                // total (scoreA + 2 * scoreB) * 100. Example: 20 and 5 hits show 2000, 1000 and
                // 3000.
                case 32: {
                    graphics.setColor(-6447617);
                    BitmapFont.drawText(graphics, texts.continueText, screenWidth >> 1, py, Graphics.TOP | Graphics.HCENTER);
                    graphics.setColor(16777215);
                    py += 14;
                    tx = screenWidth - 119 >> 1;
                    shotImage = sprites[3];
                    graphics.clipRect(tx, py, 4, 4);
                    graphics.drawImage(shotImage, tx - 24, py - 20, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    BitmapFont.drawNumber(graphics, 100, tx + 28, py);
                    BitmapFont.drawGlyph(graphics, tx + 42, py, 40);
                    BitmapFont.drawNumber(graphics, scoreA, (tx + 63), py);
                    BitmapFont.drawGlyph(graphics, tx + 70, py, 57);
                    BitmapFont.drawNumber(graphics, scoreA * 100, (tx + 112), py);
                    py += 14;
                    graphics.clipRect(tx, py, 4, 4);
                    graphics.drawImage(shotImage, tx - 28, py - 20, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                    BitmapFont.drawNumber(graphics, 200, tx + 28, py);
                    BitmapFont.drawGlyph(graphics, tx + 42, py, 40);
                    BitmapFont.drawNumber(graphics, scoreB, (tx + 63), py);
                    BitmapFont.drawGlyph(graphics, tx + 70, py, 57);
                    BitmapFont.drawNumber(graphics, scoreB * 200, (tx + 112), py);
                    py += 14;
                    BitmapFont.drawText(graphics, texts.player, tx + (2 + (9 - texts.player.length())) * 7, py, Graphics.TOP | Graphics.LEFT);
                    BitmapFont.drawNumber(graphics, (scoreA + (scoreB << 1)) * 100, (tx + 112), py);
                    break;
                }
                case 33:
                    graphics.setColor(-6447617);
                    BitmapFont.drawText(graphics, (new StringBuffer()).append(GameText.stageNames[sprite.frameIndex]).append(' ').append(texts.stage).toString(), screenWidth >> 1, py, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 34:
                    graphics.setColor(-6447617);
                    tx = screenWidth - 119 >> 1;
                    BitmapFont.drawText(graphics, texts.bonusCaption, tx, py, Graphics.TOP | Graphics.LEFT);
                    BitmapFont.drawNumber(graphics, bonusValue * 100, (tx + 112), py);
                    break;
                case 35:
                    graphics.setColor(sprite.frameIndex == 0 ? 16711680 : 16777215);
                    BitmapFont.drawText(graphics, texts.bonus, screenWidth >> 1, py, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 36:
                    graphics.setColor(-6447617);
                    BitmapFont.drawText(graphics, texts.replayText, screenWidth >> 1, py, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 37:
                    graphics.setColor(-6447617);
                    BitmapFont.drawText(graphics, texts.firstText, screenWidth >> 1, py, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 38:
                    graphics.setColor(-6447617);
                    BitmapFont.drawText(graphics, texts.extraText, screenWidth >> 1, py, Graphics.TOP | Graphics.HCENTER);
                    break;
                case 39:
                    graphics.setColor(16777215);
                    tx = screenWidth - 119 >> 1;
                    BitmapFont.drawText(graphics, texts.bonusLabel, tx, py, Graphics.TOP | Graphics.LEFT);
                    BitmapFont.drawNumber(graphics, (scoreA + scoreB * 2 + bonusValue) * 100, (tx + 112), py);
                    break;
                default: {
                    break;
                }
            }
        }
        // Back to screen coordinates with the full canvas clip for the score bar.
        graphics.translate(0, -graphics.getTranslateY());
        clipX = 0;
        clipY = 0;
        clipWidth = screenWidth;
        clipHeight = getHeight();
        graphics.setClip(0, 0, screenWidth, getHeight());
        if (screenMode == 1 || screenMode == 2) {
            int y = playfieldX + 8;
            // 1UP blinks. At speed 1, frameCounter / 2 has bit 8 clear for 16 frames and set for
            // the next 16.
            if (((frameCounter * speed / 2) & 8) == 0) {
                graphics.setColor(16711680);
                BitmapFont.drawText(graphics, "1UP", y, 0, Graphics.TOP | Graphics.LEFT);
            }
            y += 70;
            graphics.setColor(16777215);
            BitmapFont.drawNumber(graphics, score * 100, y, 0);
            shotImage = sprites[10];
            int lx = playfieldX + 112 - 8;
            // Spare lives: lives - 1 icons, at most 3, drawn right to left 9 pixels apart; a
            // single life draws none.
            for (int max = lives > 4 ? 3 : lives - 1; max > 0; max--) {
                graphics.clipRect(lx, 0, 8, 8);
                graphics.drawImage(shotImage, lx - (0 + (extraLifeFlag ? 8 : 0)), 0, Graphics.TOP | Graphics.LEFT);
                graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                lx -= 8 + 1;
            }
            int slotX = playfieldX + 112 - 8 - 1;
            int slotY = 24;
            // Each empty life slot draws its own cell (column k), at y 24, 16 and 8 for slots 2, 1
            // and 0.
            for (int k = 2; k >= 0; k--) {
                if (!lifeSlots[k]) {
                    graphics.clipRect(slotX, slotY, 8, 8);
                    graphics.drawImage(shotImage, slotX - (0 + k * 8), slotY - 8, Graphics.TOP | Graphics.LEFT);
                    graphics.setClip(clipX, clipY, clipWidth, clipHeight);
                }
                slotY -= 8;
            }
        }

        // Uses whichever image shotImage last held: sprites[10] on screens 1 and 2, sprites[3]
        // otherwise.
        graphics.clipRect(0, getHeight() - 8, 5, 8);
        graphics.drawImage(shotImage, -16, getHeight() - 8 - 0, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Moves the formation and every actor of types 3..7 one frame. The origin advances (speed + 1)
     * / 2 sway steps: 1 at speed 1 or 2, and 2 at speed 3. Each actor then acts by state: 0 sits
     * at its slot, 1 and 5 follow flightPaths, 3 homes through stepActor, 4 turns toward 45 and
     * settles, and 6 is held or captured. posX/posY are rebuilt from the fixed-point values at the
     * end.
     */
    final void advanceWaves() {
        for (int i = 0; i < (speed + 1) / 2; i++) {
            scrollX += waveTable[waveIndex];
            scrollY += waveSpeedTable[waveIndex];
            if (++waveIndex >= 144) {
                waveIndex = 0;
            }
        }
        for (int i = 0; i < 48; i++) {
            Actor actor = actors[i];
            switch (actor.type) {
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    actor.counter++;
                    switch (actor.state) {
                        case 0:
                            actor.prevX = actor.posX;
                            actor.prevY = actor.posY;
                            // Formation slot = scroll origin + the actor's own offset.
                            actor.fixedX = scrollX + actor.auxX;
                            actor.fixedY = scrollY + actor.auxY;
                            break;
                        case 1:
                        case 5:
                            // Each frame adds (actor.speed * 5 + 15) * speed, and each 25 pays for
                            // one path step. At speed 1, actor.speed 2 adds 25, one step per
                            // frame; actor.speed 4 adds 35, giving 1, 1 and then 2 steps over
                            // three frames.
                            actor.accumulator += (actor.speed * 5 + 15) * speed;
                            while (actor.accumulator >= 25) {
                                // turnCount is the firing delay. Counting it down per path step
                                // ties firing to the distance flown rather than to frames.
                                if (actor.turnCount >= 1) {
                                    --actor.turnCount;
                                }
                                short step = flightPaths[actor.pathSet][actor.pathIndex];
                                actor.pathIndex++;
                                switch (step) {
                                    case 240:
                                        // Only state 1 is counted in activeCountLimit, so state-5
                                        // actors (scripted entries and refills) must not decrement
                                        // it.
                                        if (actor.state == 1) {
                                            --activeCountLimit;
                                        }
                                        --activeCount;
                                        actor.type = 0;
                                        break;
                                    case 254:
                                        if (actor.state == 1) {
                                            --activeCountLimit;
                                        }
                                        actor.counter = 0;
                                        actor.pathIndex = 0;
                                        actor.accumulator = 0;
                                        actor.fixedX = scrollX + actor.auxX;
                                        // Restart above the field: fixedY -4096 becomes y -16
                                        // after the shift by 8, and the heading points at the
                                        // formation slot.
                                        actor.fixedY = -4096;
                                        actor.posX = actor.fixedX >> 8;
                                        actor.posY = actor.fixedY >> 8;
                                        actor.prevX = actor.posX;
                                        actor.prevY = actor.posY;
                                        actor.angle = midlet.angleOf(scrollX + actor.auxX - actor.fixedX, scrollY + actor.auxY - actor.fixedY) / 2;
                                        actor.frameIndex = directionFrame(actor.angle);
                                        actor.state = 3;
                                        break;
                                    case 255:
                                        if (actor.state == 1) {
                                            --activeCountLimit;
                                        }
                                        actor.state = 3;
                                        stepActor(i, false);
                                        break;
                                    default: {
                                        actor.angle = step;
                                        actor.frameIndex = directionFrame(step);
                                        actor.prevX = actor.posX;
                                        actor.prevY = actor.posY;
                                        // Path steps are halved angles while the movement tables
                                        // are indexed by full angle, hence step * 2.
                                        int idx = step * 2;
                                        actor.fixedX += midlet.angleTableA[idx];
                                        actor.fixedY += midlet.angleTableB[idx];
                                        actor.accumulator -= 25;
                                        // The carrier (type 7) never fires.
                                        if (actor.type != 7) {
                                            actor.turnCount = tryFireBullet(actor.fixedX, actor.fixedY, playerX << 8, playerY << 8, actor.turnCount);
                                        }
                                        // A heading step goes round the loop for the next step.
                                        // The three special codes leave the switch, and the break
                                        // below ends this frame's stepping.
                                        continue;
                                    }
                                }
                                break;
                            }
                            break;
                        case 3:
                            stepActor(i, true);
                            break;
                        case 4:
                            // Turns by at most 30 full degrees per frame toward 90, which is 45
                            // halved, and settles into state 0 on arrival.
                            actor.angle = turnToward30(actor.angle * 2, 90) / 2;
                            if (actor.angle == 45) {
                                actor.state = 0;
                                actor.counter = 0;
                                actor.pathIndex = 0;
                                actor.accumulator = 0;
                            }
                            actor.frameIndex = directionFrame(actor.angle);
                            actor.prevX = actor.posX;
                            actor.prevY = actor.posY;
                            actor.fixedX = scrollX + actor.auxX;
                            actor.fixedY = scrollY + actor.auxY;
                            break;
                        case 6:
                            // Outside mode 9, a held actor rides along the player's x and spins 5
                            // * speed halved degrees per frame. In mode 9 it becomes an ally at
                            // index allyCount (at most 12), and phaseState 1 makes lineUpAllies
                            // line the allies up.
                            if (lastMode != 9) {
                                actor.prevX = actor.posX;
                                actor.fixedX = playerX << 8;
                                actor.angle = (actor.angle + 5 * speed) % 180;
                                actor.frameIndex = directionFrame(actor.angle);
                                break;
                            }
                            // captured: the enemy joins the player's formation
                            if (allyCount < 12) {
                                allies[allyCount].type = actor.type;
                                allies[allyCount].posX = actor.fixedX >> 8;
                                allies[allyCount].posY = actor.fixedY >> 8;
                                allies[allyCount].value = 0;
                                allies[allyCount].state = (short) levelDesc[level][0];
                                ++allyCount;
                            }
                            if (actor.savedState == 1) {
                                --activeCountLimit;
                            }
                            --activeCount;
                            actor.type = 0;
                            phaseState = 1;
                            break;
                        default:
                            break;
                    }
                    actor.posX = actor.fixedX >> 8;
                    actor.posY = actor.fixedY >> 8;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Homes toward the formation slot. Each 25 of accumulator turns at most 15 full degrees toward
     * the slot and moves one table step. accumulate is false when called right after a 255 path
     * code, so the leftover accumulator is spent without adding another frame's worth.
     */
    final void stepActor(int i, boolean accumulate) {
        if (accumulate) {
            actors[i].accumulator = actors[i].accumulator + (actors[i].speed * 5 + 15) * speed;
        }
        while (actors[i].accumulator >= 25) {
            if (actors[i].turnCount >= 1) {
                --actors[i].turnCount;
            }
            int a1 = midlet.angleOf(scrollX + actors[i].auxX - actors[i].fixedX, scrollY + actors[i].auxY - actors[i].fixedY);
            int a2 = turnToward15(actors[i].angle * 2, a1);
            actors[i].angle = a2 / 2;
            actors[i].frameIndex = directionFrame(actors[i].angle);
            actors[i].prevX = actors[i].posX;
            actors[i].prevY = actors[i].posY;
            actors[i].fixedX = actors[i].fixedX + midlet.angleTableA[a2];
            actors[i].fixedY = actors[i].fixedY + midlet.angleTableB[a2];
            actors[i].accumulator = actors[i].accumulator - 25;
            // x wraps across the field: below -4096 (x -16) it jumps to 65536 (x 256), and past
            // 65536 it jumps back.
            if (actors[i].fixedX < -4096) {
                actors[i].fixedX = 65536;
            } else if (actors[i].fixedX > 65536) {
                actors[i].fixedX = -4096;
            }
            // Arrival means both coordinates fall in the same 1024-unit cell as the slot, that is
            // the same 4-unit square after the shift by 8.
            if (actors[i].fixedX >> 10 != scrollX + actors[i].auxX >> 10 || actors[i].fixedY >> 10 != scrollY + actors[i].auxY >> 10) {
                if (actors[i].type != 7) {
                    actors[i].turnCount = tryFireBullet(actors[i].fixedX, actors[i].fixedY, playerX << 8, playerY << 8, actors[i].turnCount);
                }
                continue;
            }
            // back at its formation slot
            if (relaunchFlag && !pausedFlag && actors[i].type != 7) {
                launchActor(i);
            } else {
                actors[i].state = 4;
                actors[i].counter = 0;
                actors[i].pathIndex = 0;
                actors[i].accumulator = 0;
            }
            break;
        }
    }

    /**
     * Three launch channels, each with its own timer, share the maxActive limit. Type 3 comes from
     * spawnOrder every spawnDelay frames, types 4 and 5 from spawnOrder2 every spawnGap, and
     * type-6 leaders with two escorts from escortSchedule every leaderDelay. Each channel scans
     * its list at most once from its cursor, launches the first actor resting in state 0 or 4, and
     * resets its timer only on a launch. The carrier at actor 42 is handled last.
     */
    final void spawnEnemies() {
        ++launchTimerA;
        ++launchTimerB;
        ++launchTimerC;
        if (launchTimerA >= spawnDelay && activeCountLimit < maxActive && !pausedFlag) {
            for (int i = 0; i < spawnOrder.length; i++) {
                // The cursor wraps before it is used, so it can be left equal to the list length
                // after the last read.
                if (spawnCursorA == spawnOrder.length) {
                    spawnCursorA = 0;
                }
                byte idx = spawnOrder[spawnCursorA++];
                if (actors[idx].type == 3 && (actors[idx].state == 0 || actors[idx].state == 4)) {
                    launchTimerA = 0;
                    launchActor(idx);
                    break;
                }
            }
        }
        if (launchTimerB >= spawnGap && activeCountLimit < maxActive && !pausedFlag) {
            for (int i = 0; i < spawnOrder2.length; i++) {
                if (spawnCursorB == spawnOrder2.length) {
                    spawnCursorB = 0;
                }
                byte idx = spawnOrder2[spawnCursorB++];
                if ((actors[idx].type == 5 || actors[idx].type == 4) && (actors[idx].state == 0 || actors[idx].state == 4)) {
                    launchTimerB = 0;
                    launchActor(idx);
                    break;
                }
            }
        }
        if (launchTimerC >= leaderDelay && activeCountLimit < maxActive && !pausedFlag) {
            for (int i = 0; i < escortSchedule.length; i++) {
                if (spawnCursorC == escortSchedule.length) {
                    spawnCursorC = 0;
                }
                byte idx0 = escortSchedule[spawnCursorC][0];
                byte idx1 = escortSchedule[spawnCursorC][1];
                byte idx2 = escortSchedule[spawnCursorC][2];
                spawnCursorC++;
                if (actors[idx0].type == 6 && (actors[idx0].state == 0 || actors[idx0].state == 4)) {
                    int st1;
                    int st2;
                    // Leaders below index 40 send escorts on paths 19 and 20; the others use 22
                    // and 23.
                    if (idx0 < 40) {
                        st1 = 19;
                        st2 = 20;
                    } else {
                        st1 = 22;
                        st2 = 23;
                    }
                    launchTimerC = 0;
                    launchActor(idx0);
                    // escorts follow the leader
                    if (actors[idx1].type == 5 && actors[idx1].state == 0) {
                        actors[idx1].counter = 0;
                        actors[idx1].pathIndex = 0;
                        actors[idx1].speed = actors[idx0].speed;
                        actors[idx1].accumulator = 0;
                        actors[idx1].pathSet = st1;
                        actors[idx1].state = 1;
                        ++activeCountLimit;
                    }
                    if (actors[idx2].type == 5 && actors[idx2].state == 0) {
                        actors[idx2].counter = 0;
                        actors[idx2].pathIndex = 0;
                        actors[idx2].speed = actors[idx0].speed;
                        actors[idx2].accumulator = 0;
                        actors[idx2].pathSet = st2;
                        actors[idx2].state = 1;
                        ++activeCountLimit;
                    }
                    break;
                }
            }
        }
        if (actors[42].type == 7 && (actors[42].state == 0 || actors[42].state == 4) && activeCountLimit < maxActive && !pausedFlag) {
            int pathSet;
            // The carrier's first launch uses path 24 at once. Later launches wait until its
            // counter reaches 128 and use path 25.
            if (actors[42].launchCount == 0) {
                pathSet = 24;
                actors[42].launchCount++;
                actors[42].counter = 0;
                actors[42].pathIndex = 0;
                actors[42].speed = stepDelay;
                actors[42].accumulator = 0;
                actors[42].pathSet = pathSet;
                actors[42].state = 1;
                activeCountLimit++;
                playCue(19);
            } else if (actors[42].counter >= 128) {
                pathSet = 25;
                actors[42].counter = 0;
                actors[42].pathIndex = 0;
                actors[42].speed = stepDelay;
                actors[42].accumulator = 0;
                actors[42].pathSet = pathSet;
                actors[42].state = 1;
                activeCountLimit++;
                playCue(19);
            }
        }
    }

    /**
     * Sends a resting actor out on a dive. Actors below index 38 use path 16 or 17 and the rest 18
     * or 21, chosen by the sign of auxX. Every fourth launch uses stepDelay + 2 and resets the
     * count, and with warnFlag that launch uses path 27. Example: launchCount 3 becomes 4, so
     * speed is stepDelay + 2 and launchCount goes back to 0.
     */
    final void launchActor(int i) {
        int nextPath;
        if (i < 38) {
            if (actors[i].auxX < 0) {
                nextPath = 16;
            } else {
                nextPath = 17;
            }
        } else if (actors[i].auxX < 0) {
            nextPath = 18;
        } else {
            nextPath = 21;
        }
        actors[i].counter = 0;
        actors[i].pathIndex = 0;
        actors[i].launchCount++;
        actors[i].pathSet = nextPath;
        if (actors[i].launchCount >= 4) {
            actors[i].launchCount = 0;
            actors[i].speed = stepDelay + 2;
            if (warnFlag) {
                actors[i].pathSet = 27;
            }
        } else {
            actors[i].speed = stepDelay;
        }
        actors[i].accumulator = 0;
        actors[i].state = 1;
        playCue(18);
        ++activeCountLimit;
    }

    /**
     * Fills actor slot i from scratch at a fixed-point position, with formation offset (offX,
     * offY), and raises activeCount. The caller must raise activeCountLimit itself for state 1.
     * The carrier (type 7) starts facing 45 with value 2, so its first hit only lowers value and a
     * second hit destroys it. Other types face their path's first heading.
     */
    final void spawnActor(byte type, int i, short state, int moveSpeed, int fixedX, int fixedY, int offX, int offY, int pathSet) {
        actors[i].type = type;
        actors[i].state = state;
        actors[i].savedState = state;
        actors[i].fixedX = fixedX;
        actors[i].fixedY = fixedY;
        actors[i].posX = fixedX >> 8;
        actors[i].posY = fixedY >> 8;
        actors[i].prevX = fixedX;
        actors[i].prevY = fixedY;
        actors[i].auxX = offX;
        actors[i].auxY = offY;
        actors[i].counter = 0;
        actors[i].savedCounter = 0;
        actors[i].turnCount = 0;
        actors[i].pathIndex = 0;
        actors[i].speed = moveSpeed;
        actors[i].accumulator = 0;
        actors[i].launchCount = 0;
        actors[i].bonusState = 0;
        actors[i].pathSet = pathSet;
        if (type != 7) {
            actors[i].angle = flightPaths[pathSet][0];
            actors[i].value = 0;
        } else {
            actors[i].angle = 45;
            actors[i].value = 2;
        }
        actors[i].frameIndex = directionFrame(actors[i].angle);
        ++activeCount;
    }

    /**
     * Turns from toward to by at most 15 degrees on a 0..359 scale. Differences of 15 or less, or
     * 345 or more, snap to the target: 355 toward 5 returns 5. Otherwise the side is chosen by
     * comparing the raw values, not by the shorter way round: 350 toward 10 returns 335, and 10
     * toward 40 returns 25.
     */
    final int turnToward15(int from, int to) {
        if (Math.abs(from - to) > 15 && Math.abs(from - to) < 345) {
            if (from < to) {
                to = (from + 15 + 360) % 360;
            } else if (from > to) {
                to = (from - 15 + 360) % 360;
            }
        }
        return to;
    }

    /**
     * Same rule with a 30-degree step and a 330 snap band: 0 toward 90 returns 30.
     */
    final int turnToward30(int from, int to) {
        if (Math.abs(from - to) > 30 && Math.abs(from - to) < 330) {
            if (from < to) {
                to = (from + 30 + 360) % 360;
            } else if (from > to) {
                to = (from - 30 + 360) % 360;
            }
        }
        return to;
    }

    /**
     * Maps a halved angle to a frame number. Results outside 0..11 are folded by 12 and flagged
     * with 0x100 for the painters. Examples: 45 gives 0, 90 gives 6, 135 gives 12, stored as 256,
     * and 0 gives -6, stored as 262.
     */
    final int directionFrame(int angle) {
        int f1 = (angle + 3) * 2 / 15 - 6;
        if (f1 < 0) {
            f1 = f1 + 12 | 0x100;
        } else if (f1 > 11) {
            f1 = f1 - 12 | 0x100;
        }
        return f1;
    }

    /**
     * Frees all 48 actors and zeroes both counts. Other per-actor fields stay until spawnActor
     * overwrites them.
     */
    final void clearActors() {
        for (int i = 0; i < 48; i++) {
            actors[i].type = 0;
        }
        activeCount = 0;
        activeCountLimit = 0;
    }

    /**
     * On the frame bonusSpawnFlag is set, places two type-11 marker sprites at the carrier's slot
     * and 16 units above it, unless their ids are already held, and restarts the flash.
     */
    final void updateTargets() {
        if (bonusSpawnFlag) {
            flashTimer = 40 / gaplus.canvas.speed;
            int tx = scrollX + positionTable[42][0] >> 8;
            int ty = scrollY + positionTable[42][1] >> 8;
            if (spawnIdC == -1) {
                spawnIdC = Sprite.spawn((byte) 11, tx, ty, positionTable[42][0], positionTable[42][1], 0);
                if (spawnIdC != -1) {
                    Sprite.all[spawnIdC].value = 1;
                }
            }
            if (spawnIdD == -1) {
                spawnIdD = Sprite.spawn((byte) 11, tx, ty - 16, positionTable[42][0], positionTable[42][1] - 4096, 0);
                if (spawnIdD != -1) {
                    Sprite.all[spawnIdD].value = 1;
                }
            }
        }
    }

    /**
     * Tests each live player shot against the 16 obstacles first, then against the 48 actors. The
     * fall-through cases give pts 1 for type 3, 2 for type 4, 3 for type 5, and 4 for type 6 or a
     * carrier being destroyed. destroyActor adds pts only for actors in flight and 1 for resting
     * ones.
     */
    final void checkCollisions() {
        int margin = wideShots ? 8 : 1;

        for (int g = 0; g < 24; g++) {
            Sprite shot = Sprite.playerShots[g];
            if (shot.type == 0) {
                continue;
            }

            int k = 0;
            while (true) {
                if (k >= 16) {
                    // no ground target was hit, so test the flying enemies
                    actorLoop:
                    for (int a = 0; a < 48; a++) {
                        Sprite act = actors[a];
                        // auxY is the shot's previous Y, so the box covers the whole distance
                        // travelled this frame. wideShots widens it by 8 units on each side.
                        if (shot.auxY >= act.posY - 11 && shot.posY <= act.posY + 7 && shot.posX + margin >= act.posX - 7 && shot.posX - margin <= act.posX + 7 && act.type != 0) {
                            int pts = 0;
                            switch (act.type) {
                                case 3:
                                    break;
                                case 7:
                                    // A carrier with value 2 or more only loses one from value. It
                                    // scores 4 in flight and 1 at rest.
                                    if (act.value >= 2) {
                                        if (act.state != 0 && act.state != 4) {
                                            score += 4;
                                        } else {
                                            score++;
                                        }
                                        // A shot with value 0 disappears on impact: every trail
                                        // segment sharing its state is cleared, and spentVolleys
                                        // records that id. Shots with a nonzero value stay alive,
                                        // but either way one shot hits at most one target per
                                        // frame.
                                        if (shot.value == 0) {
                                            for (int s = 0; s < 24; s++) {
                                                if (Sprite.playerShots[s].state == shot.state) {
                                                    Sprite.playerShots[s].type = 0;
                                                }
                                            }
                                            spentVolleys[shot.state] = true;
                                        }
                                        act.value--;
                                        break actorLoop;
                                    }
                                    // bonusState 1 ties the actor to the itemId sprite and 2
                                    // to the tokenId sprite. A flying hit with the player alive
                                    // releases the item and switches to mode 7; any other
                                    // hit removes the item.
                                    switch (actors[a].bonusState) {
                                        case 1:
                                            if (act.state != 0 && act.state != 4 && playerState != 0) {
                                                if (itemId != -1) {
                                                    if (lastCue != 10 && lastCue != 11) {
                                                        pendingCue = lastCue;
                                                        requestCue(9);
                                                    }
                                                    Sprite.all[itemId].state = 1;
                                                    modeTimer = 0;
                                                    mode = 7;
                                                    cooldown = 192 / gaplus.canvas.speed;
                                                }
                                                break;
                                            }
                                            if (itemId != -1) {
                                                Sprite.all[itemId].type = 0;
                                                itemId = -1;
                                            }
                                            break;
                                        case 2:
                                            if (tokenId != -1) {
                                                if (lastCue != 10 && lastCue != 11) {
                                                    pendingCue = lastCue;
                                                    requestCue(9);
                                                }
                                                Sprite.all[tokenId].state = 1;
                                            }
                                            cooldown = 192 / gaplus.canvas.speed;
                                            break;
                                        default:
                                            break;
                                    }
                                    pts = 0;
                                case 6:
                                    pts++;
                                case 5:
                                    pts++;
                                case 4:
                                    pts++;
                                    break;
                                default:
                                    // Types outside 3..7 are not hit, and the scan moves on to the
                                    // next actor.
                                    continue;
                            }
                            pts++;
                            destroyActor(g, a, pts);
                            break;
                        }
                    }
                    break;
                }
                Sprite obstacle = Sprite.obstacles[k];
                // Sprite.obstacles are tested before flying actors, so a shot that hits one never
                // reaches the actor loop.
                if (shot.auxY >= obstacle.posY - 6 && shot.posY <= obstacle.posY + 4 && shot.posX + margin >= obstacle.posX - 4 && shot.posX - margin <= obstacle.posX + 4 && obstacle.type != 0) {
                    if (shot.value == 0) {
                        for (int s = 0; s < 24; s++) {
                            if (Sprite.playerShots[s].state == shot.state) {
                                Sprite.playerShots[s].type = 0;
                            }
                        }
                        spentVolleys[shot.state] = true;
                    }
                    // Every obstacle with the same auxX is removed together. Each removal lowers
                    // obstacleCount, which the stage-clear test in runPlayFrame needs at 0 or
                    // below.
                    for (int s = 0; s < 16; s++) {
                        if (Sprite.obstacles[s].auxX == obstacle.auxX && Sprite.obstacles[s].type != 0) {
                            Sprite.obstacles[s].type = 0;
                            flashTimer = 40 / gaplus.canvas.speed;
                            --obstacleCount;
                            obstacleTimer = 12 / speed;
                        }
                    }
                    break;
                }
                k++;
            }
        }
    }

    /**
     * Removes actor a, hit by shot g. A full formation (43 actors, or 42 with no carrier) can drop
     * a bonus sprite when a equals (score + level + 1) % 20; its x is frameCounter & 0xaf | 0x20,
     * so 32..175. A captured actor (state 6) scores 2 << (comboCount - 1): 2, 4, 8 and so on up to
     * 64 at the cap of 6. A bomb is then thrown from the actor toward the player while bombCount
     * lasts.
     */
    final void destroyActor(int g, int a, int pts) {
        if ((activeCount == 43 || activeCount == 42 && actors[42].type == 0) && bonusId == -1 && a == (score + level + 1) % 20 && bonusId == -1) {
            playCue(24);
            bonusId = Sprite.spawn((byte) 21, frameCounter & 0xaf | 0x20, 128, 0, 0, 0);
        }
        if (actors[a].state == 6) {
            comboTimer = 32 / speed;
            if (++comboCount > 6) {
                comboCount = 6;
            }
            score += 2 << comboCount - 1;
            Sprite.spawn((byte) 24, actors[a].posX + 18, actors[a].posY, 0, 0, comboCount - 1);
        } else if (actors[a].state != 0 && actors[a].state != 4) {
            score += pts;
        } else {
            score++;
        }
        Sprite.spawn((byte) 9, actors[a].posX, actors[a].posY, 0, 0, 0);

        if (Sprite.playerShots[g].value == 0) {
            playCue(16);
            short st = Sprite.playerShots[g].state;
            for (int s = 0; s < 24; s++) {
                if (Sprite.playerShots[s].state == st) {
                    Sprite.playerShots[s].type = 0;
                }
            }
            spentVolleys[Sprite.playerShots[g].state] = true;
        }
        if (actors[a].state == 1) {
            --activeCountLimit;
        }
        --activeCount;
        actors[a].type = 0;
        flashTimer = 40 / gaplus.canvas.speed;
        throwBomb(actors[a].fixedX, actors[a].fixedY, playerX << 8, playerY << 8);
    }

    /**
     * Collects the bonus sprite. When the player's box (x - 2, y ± 2) lies within 9 units of it,
     * the player gets a life and the sprite is freed.
     */
    final void checkTargetHit() {
        if (bonusId != -1) {
            int i1 = playerX - 2;
            int i2 = playerX + 2;
            int i3 = playerY - 2;
            int i4 = playerY + 2;
            if (i3 < Sprite.all[bonusId].posY + 9 && i4 > Sprite.all[bonusId].posY - 9 && i1 < Sprite.all[bonusId].posX + 9 && i1 > Sprite.all[bonusId].posX - 9 && bonusId != -1) {
                playCue(22);
                lives++;
                Sprite.all[bonusId].type = 0;
                bonusId = -1;
            }
        }
    }

    /**
     * Tests run in order: body contact with actors, then obstacles, then bullets. Contact also
     * removes the actor. A bullet is tested against the allies first; if it touches one, the ally
     * takes the hit and the bullet scan stops, so the player cannot be shot that frame. Nothing is
     * tested while invincible, while the player is dead, or during cooldown.
     */
    final void checkPlayerHit() {
        int hit = 0;
        if (!invincible && playerState != 0 && cooldown == 0) {
            int px1 = playerX - 2;
            int px2 = playerX + 2;
            int py1 = playerY - 2;
            int py2 = playerY + 2;

            for (int i5 = 0; i5 < 48; i5++) {
                Sprite le = actors[i5];
                // Body contact tests the player's left edge against the actor's ±7 box. The actor
                // is freed, with the usual counter updates, before killPlayer runs.
                if (le.type != 0 && py1 < le.posY + 7 && py2 > le.posY - 7 && px1 < le.posX + 7 && px1 > le.posX - 7) {
                    if (le.state == 1) {
                        --activeCountLimit;
                    }
                    --activeCount;
                    le.type = 0;
                    killPlayer();
                    return;
                }
            }

            for (int i5 = 0; i5 < 16; i5++) {
                Sprite le = Sprite.obstacles[i5];
                if (le.type != 0 && py1 < le.posY + 4 && py2 > le.posY - 4 && px1 < le.posX + 2 && px2 > le.posX - 2) {
                    killPlayer();
                    return;
                }
            }

            int ay1 = playerY - 7;
            int ay2 = playerY + 7;
            int cnt = this.allyCount;

            l1:
            for (int i7 = 0; i7 < 64; i7++) {
                Sprite le = bullets[i7];
                if (le.type != 0) {
                    int bh, bw;
                    switch (le.type) {
                        // Bullet boxes: type 8 spans x ± 1 and 7 units down from its y, type 12
                        // spans ± 4 by 4, and any other type is tested as a point.
                        case 8:
                            bw = 1;
                            bh = 7;
                            break;
                        case 12:
                            bw = 4;
                            bh = 4;
                            break;
                        default:
                            bh = 0;
                            bw = 0;
                            break;
                    }

                    // Allies are tested with the player's y band ± 7 and their own x ± 7, because
                    // savePositions keeps allies 0..5 on the player's y.
                    for (int i10 = 0; i10 < cnt; i10++) {
                        Sprite ally = allies[i10];
                        int gy1 = ally.posX - 7;
                        int gy2 = ally.posX + 7;
                        if (ay1 < le.posY + bh && ay2 > le.posY && gy1 < le.posX + bw && gy2 > le.posX - bw) {
                            playCue(16);
                            Sprite.spawn((byte) 9, ally.posX, ally.posY, 0, 0, 0);
                            hit = 1;
                            break l1;
                        }
                    }

                    if (py1 < le.posY + bh && py2 > le.posY && px1 < le.posX + bw && px2 > le.posX - bw) {
                        killPlayer();
                        break;
                    }
                }
            }

            // Obstacles against allies: only one hit is recorded however many overlap, so at most
            // one ally is lost per frame.
            for (int i7 = 0; i7 < 16; i7++) {
                Sprite le = Sprite.obstacles[i7];
                for (int i8 = 0; i8 < cnt; i8++) {
                    Sprite ally = allies[i8];
                    int i9 = ally.posX - 7;
                    int i10 = ally.posX + 7;
                    if (ally.type != 0 && le.type != 0 && ay1 < le.posY + 4 && ay2 > le.posY - 4 && i9 < le.posX + 2 && i10 > le.posX - 2) {
                        playCue(16);
                        Sprite.spawn((byte) 9, ally.posX, ally.posY, 0, 0, 0);
                        hit = 1;
                        break;
                    }
                }
            }

            // An ally hit always removes the highest-index ally (allyCount - 1) and gives a
            // cooldown of 16 / speed frames.
            if (hit == 1) {
                --this.allyCount;
                allies[this.allyCount].type = 0;
                cooldown = 16 / speed;
            }
        }
    }

    /**
     * Marks the player dead, stops launches through pausedFlag and drops every power-up.
     * extraLifeFlag is set only in the narrow case tested below.
     */
    final void killPlayer() {
        playCue(26);
        Sprite.spawn((byte) 22, playerX, playerY, 0, 0, 0);
        playerState = 0;
        pausedFlag = true;
        wideShots = false;
        moveStep = speed * 2;
        speedBoostFlag = false;
        piercingShots = false;
        bulletCount = 0;
        if (level == 0 && lastMode == 6 && score == 1 && actors[42].type == 0 && bonusId != -1) {
            extraLifeFlag = true;
        }
    }

    /**
     * Fires an aimed type-8 bullet from (a1, b1) toward (c1, d1), all in fixed point. It fires
     * only when the shooter's y, rounded down to even, is 80 or 118, the aim angle is within
     * 240..300, the delay is spent and activeBullets is below extraBullets. Returns the new delay:
     * 16 after a firing attempt, otherwise unchanged.
     */
    final int tryFireBullet(int a1, int b1, int c1, int d1, int fireDelay) {
        int dir = b1 >> 8 & 65534;
        int ang = midlet.angleOf(c1 - a1, d1 - b1);
        if ((dir == 80 || dir == 118) && ang >= 240 && ang <= 300 && fireDelay <= 0 && extraBullets > activeBullets) {
            if (spawnBullet((byte) 8, a1, b1, ang) != -1) {
                ++activeBullets;
            }
            fireDelay = 16;
        }
        return fireDelay;
    }

    /**
     * While bombs remain, throws one type-12 bullet toward (tx, ty) and counts it in
     * bulletCounter.
     */
    final void throwBomb(int x, int y, int tx, int ty) {
        if (bombCount > 0) {
            spawnBullet((byte) 12, x, y, midlet.angleOf(tx - x, ty - y));
            --bombCount;
            ++bulletCounter;
        }
    }

    /**
     * Moves bullets along their stored angle (state) by value * speed / 20 table steps; with value
     * 25 at speed 1 that is 1.25 times the table vector. Leaving the area frees a bullet and
     * lowers its counter: activeBullets for type 8, bulletCounter for 12, killedCount for 25.
     */
    final void updateBullets() {
        for (int i = 0; i < 64; i++) {
            switch (bullets[i].type) {
                case 8:
                    bullets[i].counter++;
                    bullets[i].auxX = bullets[i].auxX + midlet.angleTableA[bullets[i].state] * bullets[i].value * speed / 20;
                    bullets[i].auxY = bullets[i].auxY + midlet.angleTableB[bullets[i].state] * bullets[i].value * speed / 20;
                    bullets[i].posX = bullets[i].auxX >> 8;
                    bullets[i].posY = bullets[i].auxY >> 8;
                    if (bullets[i].posX >= -2 && bullets[i].posX <= 226 && bullets[i].posY >= -8 && bullets[i].posY <= 240) {
                        if (bulletCount > 0 && bullets[i].counter > 3) {
                            --activeBullets;
                            ++killedCount;
                            bullets[i].type = 25;
                            bullets[i].counter = 0;
                            bullets[i].frameIndex = 0;
                            --bulletCount;
                        }
                        break;
                    }
                    --activeBullets;
                    bullets[i].type = 0;
                    break;
                case 12:
                    bullets[i].counter++;
                    bullets[i].auxX = bullets[i].auxX + midlet.angleTableA[bullets[i].state] * bullets[i].value * speed / 20;
                    bullets[i].auxY = bullets[i].auxY + midlet.angleTableB[bullets[i].state] * bullets[i].value * speed / 20;
                    bullets[i].posX = bullets[i].auxX >> 8;
                    bullets[i].posY = bullets[i].auxY >> 8;
                    bullets[i].frameIndex = bullets[i].counter >> 2 & 1;
                    if (bullets[i].posX >= -8 && bullets[i].posX <= 232 && bullets[i].posY >= -8 && bullets[i].posY <= 248) {
                        if (bulletCount > 0 && bullets[i].counter > 3) {
                            --bulletCounter;
                            ++killedCount;
                            bullets[i].type = 25;
                            bullets[i].counter = 0;
                            bullets[i].frameIndex = 0;
                            --bulletCount;
                        }
                        break;
                    }
                    --bulletCounter;
                    bullets[i].type = 0;
                    break;
                case 25: {
                    bullets[i].counter++;
                    bullets[i].auxX = bullets[i].auxX + midlet.angleTableA[bullets[i].state] * bullets[i].value * speed / 20;
                    bullets[i].auxY = bullets[i].auxY + midlet.angleTableB[bullets[i].state] * bullets[i].value * speed / 20;
                    bullets[i].posX = bullets[i].auxX >> 8;
                    bullets[i].posY = bullets[i].auxY >> 8;
                    // Burst animation over 13 ticks: fr 0..7 gives frame fr - 1, 8..11 gives 13 -
                    // fr (5 down to 2), and fr 12 keeps the last frame. A burst ends after 12
                    // frames.
                    int fr = bullets[i].counter * speed / 2 % 13;
                    if (fr <= 7) {
                        bullets[i].frameIndex = fr - 1;
                    } else if (fr < 12) {
                        bullets[i].frameIndex = 13 - fr;
                    }
                    if (bullets[i].posX >= -8 && bullets[i].posX <= 232 && bullets[i].posY >= -8 && bullets[i].posY <= 248 && bullets[i].counter < 12) {
                        break;
                    }
                    --killedCount;
                    bullets[i].type = 0;
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Takes the highest free slot of 64, searching down from 63, and returns its index, or -1 when
     * all are in use. value 25 is the speed that updateBullets scales by.
     */
    final int spawnBullet(byte kind, int x, int y, int angle) {
        Sprite le = null;
        int idx;
        for (idx = 63; 0 <= idx; idx--) {
            le = bullets[idx];
            if (0 == le.type) {
                break;
            }
        }
        if (idx != -1) {
            le.counter = 0;
            le.type = kind;
            le.auxX = x;
            le.auxY = y;
            le.posX = x >> 8;
            le.posY = y >> 8;
            le.state = (short) angle;
            le.value = 25;
            le.frameIndex = 0;
        }
        return idx;
    }

    final void clearBullets() {
        for (int i = 0; i < 64; i++) {
            bullets[i].type = 0;
        }
        bulletCounter = 0;
        activeBullets = 0;
    }

    /**
     * Opening script of a stage, run by action 11 in modes 4 and 5. Even steps 0..12 each bring in
     * one group: place entry markers on both sides, wait until marker A is gone, then spawn a pair
     * of actors every levelSpeedTable[stepDelay] / speed frames. Odd steps wait until actors 14
     * and 15 are gone, and step 13 waits until they are neither entering nor homing. Step 14 adds
     * the carrier and starts play in mode 6.
     */
    final void updateStage() {
        switch (scriptStep) {
            case 0:
            case 2:
            case 4:
            case 6:
            case 8:
            case 10:
            case 12:
                switch (scriptSubStep) {
                    case 0: {
                        int idx = scriptStep / 2;
                        byte bb = levelDesc[level][4];
                        if (spawnIdA == -1) {
                            spawnIdA = Sprite.spawn((byte) 10, pathTable[bb][0][idx][0], pathTable[bb][0][idx][1], 0, 0, 0);
                        }
                        if (spawnIdB == -1) {
                            spawnIdB = Sprite.spawn((byte) 10, pathTable[bb][1][idx][0], pathTable[bb][1][idx][1], 0, 0, 0);
                        }
                        scriptSubStep++;
                        modeTimer = 0;
                        break;
                    }
                    case 1:
                        if (spawnIdA == -1) {
                            playCue(17);
                            scriptSubStep++;
                            modeTimer = 0;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        if (modeTimer > levelSpeedTable[stepDelay] / speed) {
                            int idx = scriptStep / 2;
                            int row = scriptSubStep - 2;
                            byte b1 = scriptTable[idx][0][row];
                            byte b2 = scriptTable[idx][1][row];
                            byte b3 = levelDesc[level][4];
                            int kind;
                            // The actor index decides the type: 0..19 type 3, 20..29 type 4,
                            // 30..37 type 5, 38 and up type 6.
                            if (b1 < 20) {
                                kind = 3;
                            } else if (b1 < 30) {
                                kind = 4;
                            } else if (b1 < 38) {
                                kind = 5;
                            } else {
                                kind = 6;
                            }
                            spawnActor((byte) kind, b1, (short) 5, stepDelay,
                                    pathTable[b3][0][idx][0] << 8, pathTable[b3][0][idx][1] << 8,
                                    positionTable[b1][0], positionTable[b1][1], spawnTable[b3][idx][0][row]);
                            spawnActor((byte) kind, b2, (short) 5, stepDelay,
                                    pathTable[b3][1][idx][0] << 8, pathTable[b3][1][idx][1] << 8,
                                    positionTable[b2][0], positionTable[b2][1], spawnTable[b3][idx][1][row]);
                            modeTimer = 0;
                            scriptSubStep++;
                            // A group ends after its last row or at a -1 entry. Example: with four
                            // rows, spawning row 3 leaves scriptSubStep 6, and 4 < 5 ends the
                            // group.
                            if (scriptTable[scriptStep >> 1][0].length < scriptSubStep - 1 || scriptTable[scriptStep >> 1][0][scriptSubStep - 2] == -1) {
                                modeTimer = 0;
                                scriptSubStep = 0;
                                scriptStep++;
                            }
                        }
                        break;
                    default:
                        modeTimer = 0;
                        scriptSubStep = 0;
                        scriptStep++;
                        break;
                }
                break;
            case 1:
            case 3:
            case 5:
            case 7:
            case 9:
            case 11:
                if (actors[14].type == 0 && actors[15].type == 0) {
                    modeTimer = 0;
                    scriptSubStep = 0;
                    scriptStep++;
                }
                break;
            case 13:
                if ((actors[14].state != 5 && actors[14].state != 3 || actors[14].type == 0)
                        && (actors[15].state != 5 && actors[15].state != 3 || actors[15].type == 0)) {
                    modeTimer = 0;
                    scriptSubStep = 0;
                    scriptStep++;
                }
                break;
            case 14:
                switch (scriptSubStep) {
                    case 0: {
                        int i = scrollX + positionTable[42][0] >> 8;
                        int i1 = scrollY + positionTable[42][1] >> 8;
                        if (spawnIdC == -1) {
                            spawnIdC = Sprite.spawn((byte) 11, i, i1, positionTable[42][0], positionTable[42][1], 0);
                        }
                        if (spawnIdD == -1) {
                            spawnIdD = Sprite.spawn((byte) 11, i, i1 - 16, positionTable[42][0], positionTable[42][1] - 4096, 0);
                        }
                        scriptSubStep++;
                        modeTimer = 0;
                        break;
                    }
                    case 1:
                        if (spawnIdC == -1) {
                            scriptSubStep++;
                            modeTimer = 0;
                        }
                        break;
                    case 2:
                        spawnCarrier: {
                            if (actors[42].type == 0) {
                                int sx = scrollX + positionTable[42][0];
                                int sy = scrollY + positionTable[42][1];
                                short dx = positionTable[42][0];
                                short dy = positionTable[42][1];
                                spawnActor((byte) 7, 42, (short) 0, stepDelay, sx, sy, dx, dy, 24);
                                int i2 = sx >> 8;
                                int i3 = sy - 4096 >> 8;
                                int i4 = dy - 4096;
                                // levelDesc[level][1] picks the item's sprite type, 13 plus that
                                // value. Value 0 adds the sprite only when no allies are in tow,
                                // 1..5 always add it, and any other value adds none.
                                switch (levelDesc[level][1]) {
                                    case 0:
                                        if (allyCount != 0) {
                                            break spawnCarrier;
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                    case 3:
                                    case 4:
                                    case 5:
                                        break;
                                    default:
                                        itemId = -1;
                                        break spawnCarrier;
                                }
                                if (itemId == -1) {
                                    itemId = Sprite.spawn((byte) (13 + levelDesc[level][1]), i2, i3, dx, i4, 0);
                                    if (itemId != -1) {
                                        Sprite.all[itemId].state = 0;
                                        actors[42].bonusState = 1;
                                    } else {
                                        itemId = -1;
                                        actors[42].bonusState = 0;
                                    }
                                }
                            }
                        }
                        // Stage parameters are set here, once the opening is over, so they govern
                        // play and refills.
                        extraBullets = levelTable[levelDesc[level][5]][4] + 1;
                        modeTimer = 0;
                        scriptStep = 0;
                        scriptSubStep = 0;
                        stepDelay = levelDesc[level][7];
                        bombCount = levelDesc[level][2];
                        stoppedFlag = false;
                        mode = 6;
                        // Levels 13, 23, 33 and so on (level % 10 == 3, but not 3 itself) start
                        // auto-scrolling with cue 7.
                        if (level % 10 == 3 && level != 3) {
                            requestCue(7);
                            autoScrollSpeed = 12 * speed;
                            autoScrollFlag = true;
                            break;
                        }
                        if (autoScrollFlag) {
                            requestCue(6);
                        }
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
     * Called from paintBackground, so star motion advances once per paint. Normal scroll moves 3 *
     * speed >> 1 per call (1 at speed 1, 3 at speed 2) and wraps at 128, or at 112 on the other
     * axis with flagB. In auto-scroll the rate starts at 12 * speed and falls by one per call to
     * -12, and the offset moves by a quarter of it, so the stars slow, stop and then reverse.
     */
    final void updateScrollOffsets() {
        if (!autoScrollFlag) {
            if (!flagB) {
                scrollOffsetY = 0;
                scrollOffsetX += 3 * speed >> 1;
                if (scrollOffsetX >= 128) {
                    scrollOffsetX -= 128;
                } else if (scrollOffsetX < 0) {
                    scrollOffsetX = 128 - scrollOffsetX;
                }
            } else {
                scrollOffsetX = 0;
                scrollOffsetY += 3 * speed >> 1;
                if (scrollOffsetY >= 112) {
                    scrollOffsetY -= 112;
                }
            }
        } else {
            if (autoScrollSpeed > -12) {
                autoScrollSpeed--;
            }
            scrollOffsetY = 0;
            scrollOffsetX += autoScrollSpeed >> 2;
            if (scrollOffsetX >= 128) {
                scrollOffsetX -= 128;
            } else if (scrollOffsetX < 0) {
                scrollOffsetX = 128 + scrollOffsetX;
            }
        }
    }

    /**
     * Refill waves. Substep 0 places a marker at entry point refillEntry, 1 waits for it and
     * collects up to four empty slots, and 2..5 fly one actor into each slot. Each finished wave
     * raises refillWaves and moves refillEntry round 0..4. refillPending, set by updateLevelState
     * when the formation runs low, gates the whole method.
     */
    final void releaseRefillWave() {
        if (refillPending && refillWaves < levelDesc[level][3]) {
            phase:
            switch (scriptSubStep) {
                case 0: {
                    int bc = refillEntry;
                    int lev = level & 7;
                    if (spawnIdA == -1) {
                        spawnIdA = Sprite.spawn((byte) 10, pathTable2[lev][bc][0], pathTable2[lev][bc][1], 0, 0, 0);
                    }
                    scriptSubStep++;
                    break;
                }
                case 1:
                    if (spawnIdA == -1) {
                        playCue(17);
                        scriptSubStep++;
                        stepTimer = 0;
                        // A fresh array is made for each wave, and only its filled part is copied
                        // into pendingSlots.
                        byte[] slots = new byte[4];
                        int i, i1;
                        // Search start: the same column one row further down (spawnIndex + 4), or,
                        // when that would pass 41, the next column from row 0. Example: spawnIndex
                        // 3 starts at 7.
                        if (spawnIndex + 4 >= 42) {
                            i = (spawnIndex + 1) % 4;
                            i1 = 0;
                        } else {
                            i = spawnIndex % 4;
                            i1 = spawnIndex / 4 + 1;
                        }
                        int i2 = 0;

                        // collect up to four free formation slots, one column at a time
                        while (true) {
                            int i3 = i1 * 4 + i;
                            // Slots are walked down a column in steps of 4 and then across
                            // columns. The walk stops on reaching spawnIndex or after four free
                            // slots, and spawnIndex moves to where it stopped.
                            while (i3 < 42) {
                                if (i3 != spawnIndex) {
                                    if (actors[i3].type != 0) {
                                        i3 += 4;
                                        continue;
                                    }
                                    slots[i2] = (byte) i3;
                                    if (++i2 < 4) {
                                        i3 += 4;
                                        continue;
                                    }
                                }
                                pendingSlots = new byte[i2];
                                System.arraycopy(slots, 0, pendingSlots, 0, i2);
                                spawnIndex = i3;
                                break phase;
                            }
                            i = (i + 1) % 4;
                            i1 = 0;
                        }
                    }
                    break;
                case 2:
                case 3:
                case 4:
                case 5:
                    stepTimer++;
                    if (stepTimer > levelSpeedTable[stepDelay] / speed) {
                        int bc = refillEntry;
                        int row = scriptSubStep - 2;
                        byte b1 = pendingSlots[row];
                        int lev = level & 7;
                        int kind;
                        if (b1 < 20) {
                            kind = 3;
                        } else if (b1 < 30) {
                            kind = 4;
                        } else if (b1 < 38) {
                            kind = 5;
                        } else {
                            kind = 6;
                        }
                        spawnActor((byte) kind, b1, (short) 5, stepDelay,
                                pathTable2[lev][bc][0] << 8, pathTable2[lev][bc][1] << 8,
                                positionTable[b1][0], positionTable[b1][1], stepTable[bc]);
                        stepTimer = 0;
                        scriptSubStep++;
                        // The wave ends after the last collected slot: with two slots, row 1
                        // leaves scriptSubStep 4, and 2 < 3.
                        if (pendingSlots.length < scriptSubStep - 1) {
                            stepTimer = 0;
                            scriptSubStep = 0;
                            refillWaves++;
                            refillEntry = (refillEntry + 1) % 5;
                            refillPending = false;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Grabs every live actor other than type 7 inside the beam sprite: x within 15 of it,
     * y between posY - value and posY. Caught actors switch to state 6, keep their old state and
     * counter, and are pinned to the player's x. Unlike markTargets, nothing is released and
     * activeCountLimit is left alone.
     */
    final void catchInBeam() {
        if (beamId != -1) {
            int f1 = Sprite.all[beamId].value;
            for (int i = 0; i < 48; i++) {
                Actor act = actors[i];
                if (Sprite.all[beamId].posY - f1 <= act.posY && Sprite.all[beamId].posY >= act.posY &&
                        Sprite.all[beamId].posX - 8 <= act.posX + 7 && Sprite.all[beamId].posX + 8 >= act.posX - 7 &&
                        act.type != 0 && act.type != 7 && act.state != 6) {
                    act.savedState = act.state;
                    act.state = 6;
                    act.savedCounter = act.counter;
                    act.fixedX = playerX << 8;
                    act.posX = playerX;
                    act.prevX = playerX;
                    act.prevY = act.posY;
                }
            }
        }
    }

    /**
     * Beam hold with release. Actors inside the beam switch to state 6 as in catchInBeam, and any
     * held actor outside it goes back to its saved state and counter. An actor that was in flight
     * (saved state 1) leaves activeCountLimit while held and rejoins it on release, so launches
     * see the right count.
     */
    final void markTargets() {
        if (beamId != -1) {
            int f1 = Sprite.all[beamId].value;
            for (int i = 0; i < 48; i++) {
                Actor act = actors[i];
                if (act.type == 0) {
                    continue;
                }
                if (Sprite.all[beamId].posY - f1 <= act.posY && Sprite.all[beamId].posY >= act.posY &&
                        Sprite.all[beamId].posX - 8 <= act.posX + 7 && Sprite.all[beamId].posX + 8 >= act.posX - 7 &&
                        act.type != 7) {
                    if (act.state != 6) {
                        act.savedState = act.state;
                        act.state = 6;
                        act.savedCounter = act.counter;
                        act.fixedX = playerX << 8;
                        act.posX = playerX;
                        act.prevX = playerX;
                        act.prevY = act.posY;
                        if (act.savedState == 1) {
                            --activeCountLimit;
                        }
                    }
                } else if (act.state == 6) {
                    act.state = act.savedState;
                    act.counter = act.savedCounter;
                    if (act.savedState == 1) {
                        ++activeCountLimit;
                    }
                }
            }
        }
    }

    /**
     * Drops the title and bonus images, resets the sprite pool and spawns the three start sprites
     * that action 19 slides into place: type 28 moves left, 29 moves right, and 30 moves down to
     * 232. Their last spawn argument is 0, 23 or 26, ordered by selectedSlot.
     */
    final void rebuildSprites() {
        titleImages = null;
        bonusImage = null;
        bufferGraphics = null;
        Sprite.setActive(false);
        int y1, y2, y3;
        switch (selectedSlot) {
            case 1:
                y1 = 23;
                y2 = 0;
                y3 = 26;
                break;
            case 2:
                y1 = 23;
                y2 = 26;
                y3 = 0;
                break;
            default:
                y1 = 0;
                y2 = 23;
                y3 = 26;
                break;
        }
        Sprite.spawn((byte) 30, 120, -8, 0, 0, y3);
        Sprite.spawn((byte) 29, -16, 235, 0, 0, y2);
        Sprite.spawn((byte) 28, 256, 236, 0, 0, y1);
        returnPending = false;
    }

    /**
     * Challenge stage script. Steps 0..2 are waves: an entry marker, then type-3 actors at indices
     * 0 and up, in state 1 on path 3, one every levelSpeedTable[stepDelay] / speed frames until
     * the wave's count is reached, then a wait until activeCount is 0. Step 3 shows the result
     * table, 4 and 5 tally the hits, 7 applies a bonus chosen by randomSeed % 8, and 10..12 add
     * the score and move to the next stage.
     */
    final void updateActors() {
        switch (scriptStep) {
            case 0:
            case 1:
            case 2:
                switch (scriptSubStep) {
                    case 0: {
                        int i = levelDesc[level][9] - 2;
                        if (spawnIdA == -1) {
                            spawnIdA = Sprite.spawn((byte) 10, routeTable2[i][0], routeTable2[i][1], 0, 0, 0);
                        }
                        scriptSubStep++;
                        stepTimer = 0;
                        break;
                    }
                    case 1:
                        if (spawnIdA == -1) {
                            scriptSubStep++;
                            stepTimer = 0;
                        }
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        if (stepTimer > levelSpeedTable[stepDelay] / speed) {
                            int i = levelDesc[level][9] - 2;
                            int i1 = scriptSubStep - 2;
                            spawnActor((byte) 3, i1, (short) 1, stepDelay,
                                    routeTable2[i][0] << 8, routeTable2[i][1] << 8,
                                    0, 0, 3);
                            stepTimer = 0;
                            scriptSubStep++;
                            // Wave count is routeTable[routeOrder[randomSeed]][scriptStep]. With a
                            // count of 3, actors 0, 1 and 2 are spawned, then substep 7 waits for
                            // them to leave.
                            if (routeTable[routeOrder[randomSeed]][scriptStep] <= i1 + 1) {
                                scriptSubStep = 7;
                                stepTimer = 0;
                            }
                        }
                        break;
                    case 7:
                        if (activeCount <= 0) {
                            scriptStep++;
                            scriptSubStep = 0;
                            stepTimer = 0;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 3: {
                Sprite.spawn((byte) 32, 40, 70, 0, 0, 0);
                scriptStep++;
                scriptSubStep = 0;
                stepTimer = 0;
                break;
            }
            case 4: {
                if (stepTimer > 80 / speed) {
                    if (pendingBonus > 0) {
                        requestCue(12);
                    }
                    scriptStep++;
                    scriptSubStep = 0;
                    stepTimer = 0;
                }
                break;
            }
            case 5:
                // count the hits one per frame into the two tallies
                if (pendingBonus > 0) {
                    --pendingBonus;
                    // pendingBonus counts down, so the first bonusTable[randomSeed % 8] hits
                    // become scoreA and the rest scoreB. Example: a table value of 40 and 50 hits
                    // give scoreB 10 and scoreA 40.
                    if (bonusTable[randomSeed % 8] > pendingBonus) {
                        scoreA++;
                    } else {
                        scoreB++;
                    }
                    break;
                }
                // pendingBonus is set back to the total so that runChallengeStep redraws the whole
                // trail.
                pendingBonus = scoreA + scoreB;
                if (pendingBonus > 0) {
                    requestCue(-1);
                    playCue(15);
                }
                scriptStep++;
                scriptSubStep = 0;
                stepTimer = 0;
                break;
            case 6:
            case 9: {
                if (stepTimer > 80 / speed) {
                    scriptStep++;
                    scriptSubStep = 0;
                    stepTimer = 0;
                }
                break;
            }
            case 7:
                // Without a bonus, the stage just adds scoreA + 2 * scoreB and skips to step 11.
                if (bonusTable[randomSeed % 8] == scoreA) {
                    Sprite.spawn((byte) 33, 32, 176, 0, 0, randomSeed % 8);
                    switch (randomSeed % 8) {
                        case 0:
                            bonusValue = 100;
                            Sprite.spawn((byte) 34, 40, 192, 0, 0, 0);
                            scriptStep = 9;
                            scriptSubStep = 0;
                            stepTimer = 0;
                            break;
                        case 1:
                            bonusValue = 100;
                            Sprite.spawn((byte) 34, 40, 192, 0, 0, 0);
                            bonusSpriteId = Sprite.spawn((byte) 35, 40, 224, 0, 0, 0);
                            requestCue(8);
                            scriptStep = 8;
                            scriptSubStep = 0;
                            stepTimer = 0;
                            break;
                        case 2:
                            bonusValue = scoreA + scoreB * 2;
                            Sprite.spawn((byte) 34, 40, 192, 0, 0, 0);
                            scriptStep = 9;
                            scriptSubStep = 0;
                            stepTimer = 0;
                            break;
                        case 3:
                            bonusValue = scoreA * 2 + scoreB * 4;
                            Sprite.spawn((byte) 34, 40, 192, 0, 0, 0);
                            scriptStep = 9;
                            scriptSubStep = 0;
                            stepTimer = 0;
                            break;
                        case 4:
                            Sprite.spawn((byte) 34, 40, 192, 0, 0, 0);
                            bonusSpriteId = Sprite.spawn((byte) 35, 40, 224, 0, 0, 0);
                            requestCue(8);
                            scriptStep = 8;
                            scriptSubStep = 0;
                            stepTimer = 0;
                            break;
                        case 5: {
                            int k;
                            // k is the first slot still true, or 3 when none are.
                            if (lifeSlots[0]) {
                                k = 0;
                            } else if (lifeSlots[1]) {
                                k = 1;
                            } else if (lifeSlots[2]) {
                                k = 2;
                            } else {
                                k = 3;
                            }
                            // Slots 0 and 1 are cleared one at a time. When only slot 2 is left, a
                            // life is given and all three reset; with none left, a life is given
                            // and slot 0 starts cleared.
                            switch (k) {
                                case 0:
                                case 1:
                                    playCue(25);
                                    lifeSlots[k] = false;
                                    break;
                                case 2:
                                    playCue(22);
                                    lives++;
                                    lifeSlots[0] = true;
                                    lifeSlots[1] = true;
                                    lifeSlots[2] = true;
                                    break;
                                default:
                                    playCue(22);
                                    lives++;
                                    lifeSlots[0] = false;
                                    lifeSlots[1] = true;
                                    lifeSlots[2] = true;
                                    break;
                            }
                            Sprite.spawn((byte) 36, 32, 192, 0, 0, 0);
                            scriptStep = 9;
                            scriptSubStep = 0;
                            stepTimer = 0;
                            break;
                        }
                        case 6: {
                            // Sets the highest-numbered cleared slot back to true, if there is
                            // one.
                            for (int k = 2; k >= 0; k--) {
                                if (!lifeSlots[k]) {
                                    playCue(25);
                                    lifeSlots[k] = true;
                                    break;
                                }
                            }
                            Sprite.spawn((byte) 37, 32, 192, 0, 0, 0);
                            scriptStep = 9;
                            scriptSubStep = 0;
                            stepTimer = 0;
                            break;
                        }
                        case 7:
                            playCue(22);
                            lives++;
                            Sprite.spawn((byte) 38, 48, 192, 0, 0, 0);
                            scriptStep = 9;
                            scriptSubStep = 0;
                            stepTimer = 0;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                score = score + scoreA + scoreB * 2;
                scriptStep = 11;
                scriptSubStep = 0;
                stepTimer = 0;
                break;
            case 8:
                // bonusValue cycles by 100 each frame. For variant 1 it wraps after 400 back to
                // 100; otherwise after 700 back to 0. It stops on fire or key 5, or after 600 /
                // speed frames.
                if (randomSeed % 8 == 1) {
                    bonusValue += 100;
                    if (bonusValue > 400) {
                        bonusValue = 100;
                    }
                } else {
                    bonusValue += 100;
                    if (bonusValue > 700) {
                        bonusValue = 0;
                    }
                }
                if ((pressedKeys & 0x00100020) == 0 && stepTimer <= 600 / speed) {
                    break;
                }
                requestCue(-1);
                Sprite.all[bonusSpriteId].type = 0;
                scriptStep = 9;
                scriptSubStep = 0;
                stepTimer = 0;
                break;
            case 10:
                score = score + scoreA + scoreB * 2 + bonusValue;
                Sprite.spawn((byte) 39, 48, 208, 0, 0, 0);
                scriptStep++;
                scriptSubStep = 0;
                stepTimer = 0;
                break;
            case 11:
                if (stepTimer > 200 / speed) {
                    scriptStep++;
                    scriptSubStep = 0;
                    stepTimer = 0;
                }
                break;
            case 12:
                // Advances the stage exactly as runPlayFrame does on a clear, then returns to mode
                // 2.
                levelNumber = level + 1;
                if (levelNumber >= 60) {
                    levelNumber = 30;
                }
                if (++cycleCounter >= 99) {
                    cycleCounter = 0;
                }
                if (++cycleCounterB >= 256) {
                    cycleCounterB = levelNumber = cycleCounter = 0;
                }
                stepTimer = 0;
                mode = 2;
                break;
            default:
                break;
        }
    }

    /**
     * Tests player shots against challenge actors. The first hit found ends the method, so at most
     * one hit counts per sub-step. A hit adds to pendingBonus (cap 165), puts the actor back at
     * its previous fixed-point position and restarts its path. The first 32 hits on an actor
     * tumble it in state 2, on path 0 or 1 by parity, at speedTable[value]; later hits send it
     * away on path 2 in state 3.
     */
    final void checkChallengeHits() {
        int i;
        if (wideShots) {
            i = 8;
        } else {
            i = 1;
        }
        for (int g = 0; g < 24; g++) {
            Sprite shot = Sprite.playerShots[g];
            if (shot.type == 0) {
                continue;
            }
            for (int a = 0; a < 48; a++) {
                Actor act = actors[a];
                if (shot.auxY >= act.posY - 8 && shot.posY <= act.posY + 7 && shot.posX + i >= act.posX - 7 &&
                        shot.posX - i <= act.posX + 7 && act.type != 0) {
                    playCue(15);
                    ++pendingBonus;
                    if (pendingBonus > 165) {
                        pendingBonus = 165;
                    }
                    act.pathIndex = 0;
                    // prevX/prevY hold fixed-point values here, because updateScriptSteps stores
                    // fixedX/fixedY into them, so the shift by 8 gives the position.
                    act.fixedX = act.prevX;
                    act.posX = act.prevX >> 8;
                    act.fixedY = act.prevY;
                    act.posY = act.prevY >> 8;
                    if (act.value < 32) {
                        act.speed = speedTable[act.value];
                        act.state = 2;
                        if ((act.value & 1) == 0) {
                            act.pathSet = 0;
                        } else {
                            act.pathSet = 1;
                        }
                    } else {
                        act.speed = speedTable[31];
                        act.pathSet = 2;
                        act.state = 3;
                    }
                    ++act.value;
                    if (shot.value == 0) {
                        for (int s = 0; s < 24; s++) {
                            if (Sprite.playerShots[s].state == shot.state) {
                                Sprite.playerShots[s].type = 0;
                            }
                        }
                        spentVolleys[shot.state] = true;
                    }
                    return;
                }
            }
        }
    }

    /**
     * Challenge movement. Advances each live actor along its flight path with the same accumulator
     * rule as advanceWaves, but with no formation or homing. Code 240 removes the actor. In state
     * 2 the frame spins by 15 halved degrees per frame (counter * 15 % 180); states 1 and 3 face
     * the heading. Actors leaving x -16..240 or y -16..256 are removed as well.
     */
    final void updateScriptSteps() {
        for (int i = 0; i < 48; i++) {
            Actor act = actors[i];
            if (act.type != 0) {
                act.counter++;
                act.prevX = act.fixedX;
                act.prevY = act.fixedY;
                act.accumulator += (act.speed * 5 + 15) * speed;
                while (act.accumulator >= 25) {
                    short step = flightPaths[act.pathSet][act.pathIndex];
                    act.pathIndex++;
                    if (step != 240) {
                        act.angle = step;
                        int idx = step * 2;
                        act.fixedX += midlet.angleTableA[idx];
                        act.fixedY += midlet.angleTableB[idx];
                        act.accumulator -= 25;
                        switch (act.state) {
                            case 1:
                            case 3:
                                act.frameIndex = directionFrame(act.angle);
                                continue;
                            case 2:
                                act.frameIndex = directionFrame(act.counter * 15 % 180);
                                continue;
                            default:
                                continue;
                        }
                    }
                    --activeCount;
                    act.type = 0;
                    break;
                }
                act.posX = act.fixedX >> 8;
                act.posY = act.fixedY >> 8;
                if (act.type != 0 && (act.posX < -16 || act.posX > 240 || act.posY < -16 || act.posY > 256)) {
                    act.type = 0;
                    --activeCount;
                }
            }
        }
    }

    /**
     * Releases the enemy and bonus images and reloads the two title images. A failed load leaves
     * that entry null; the title painter then throws inside paint's catch, and nothing more is
     * drawn that frame.
     */
    final void loadImages() {
        enemyImage = null;
        enemyImageId = -1;
        bonusImage = null;
        bufferGraphics = null;
        System.gc();
        if (titleImages == null) {
            titleImages = new Image[2];
        }
        try {
            titleImages[0] = Image.createImage("/namco.png");
            titleImages[1] = Image.createImage("/title.png");
        } catch (IOException ignored) {
        }
        loadFlag = false;
    }

    /**
     * Exclusive cue channel 0..12: stops all of them, starts cue if it is 0 or more, and records
     * it in lastCue so the overlay can replay it. A negative cue just silences the channel. Always
     * returns 0.
     */
    final int requestCue(int cue) {
        clearCues();
        if (cue >= 0) {
            startCue(cue);
        }
        lastCue = cue;
        return 0;
    }

    final void clearCues() {
        for (int i = 0; i <= 12; i++) {
            stopCue(i);
        }
    }

    /**
     * Effect cues 13..26 play alongside the exclusive ones. A negative cue stops every effect.
     */
    final void playCue(int cue) {
        if (cue >= 0) {
            startCue(cue);
        } else {
            for (int i = 13; i <= 26; i++) {
                stopCue(i);
            }
        }
    }

    /**
     * Stops a cue and its cueIds partner; cue must be within 0..26.
     */
    final void stopCue(int cue) {
        int alt = cueIds[cue];
        sound.stop(cue);
        if (alt != -1) {
            sound.stop(alt);
        }
    }

    final void startCue(int cue) {
        int alt = cueIds[cue];
        sound.play(cue, true);
        if (alt != -1) {
            sound.play(alt, true);
        }
    }

    /**
     * Runs after each frame's script. The start, replay and back commands (labelled EXIT, INFO and
     * PAUSE) open the overlay on screen 3, with the page, menuIndex and soft keys set per command.
     * requestedMode and mode are saved so they can be restored later. The star key toggles
     * saveData[0] and the sound with it, and sound.checkExpiry is called every frame.
     */
    final void handleMenu() {
        if (screenMode != 3 && (pendingCommand == startCommand || pendingCommand == replayCommand || pendingCommand == backCommand)) {
            nextMode = 3;
            clearCommands();
            addCommand(okCommand);
            if (pendingCommand == startCommand) {
                LanguageStrings.page = 6;
                menuIndex = 2;
                LanguageStrings.cursor = 0;
            } else if (pendingCommand == replayCommand) {
                LanguageStrings.page = 2;
                menuIndex = 1;
                addCommand(resumeCommand);
                LanguageStrings.cursor = 0;
            } else {
                LanguageStrings.page = 3;
                menuIndex = 4;
                addCommand(quitCommand);
                LanguageStrings.cursor = 0;
            }
            deathTimer = 0;
            previousMode = requestedMode;
            savedMode = mode;
            pendingCommand = null;
        }
        if ((pressedKeys & 0x00000400) != 0) {
            midlet.saveData[0] = (byte) (midlet.saveData[0] ^ 1);
            if (midlet.saveData[0] != 0) {
                sound.enable();
            } else {
                sound.disable();
            }
        }
        sound.checkExpiry();
    }

    /**
     * Closes the overlay and returns to the saved screen and mode with resetPending and loadFlag
     * set, so run drops and reloads the title images on the next screen change. When the overlay
     * was not opened from play (menuState 0), the exclusive cue is silenced too. Leaves the INFO
     * and EXIT commands.
     */
    final void restartGame() {
        if (menuState == 1) {
            menuState = 0;
            resetPending = true;
        } else {
            requestCue(-1);
            resetPending = true;
        }
        nextMode = 0;
        deathTimer = 0;
        requestedMode = previousMode;
        mode = savedMode;
        clearCommands();
        addCommand(replayCommand);
        addCommand(startCommand);
        previousMode = 3;
        savedMode = 0;
        loadFlag = true;
    }

    /**
     * Starts the game thread at once; run waits until the canvas is shown.
     */
    public GameCanvas(gaplus midlet) {
        this.midlet = midlet;
        (new Thread(this)).start();
    }

    /**
     * Extra key source OR-ed into keyState. It always returns 0, so input comes only from key
     * events.
     */
    public int readKeys() {
        return 0;
    }

    /**
     * FullCanvas soft keys -6 (left) and -7 (right) dispatch the first and last commands; the
     * right one only when at least two are present, and exitCommand is never dispatched. With an
     * empty list, NoSuchElementException is caught and the key falls through to mapKey. Other keys
     * set their bit in heldKeys until released.
     */
    public void keyPressed(int code) {
        Command command = null;
        try {
            if (code == -6) {
                command = (Command) commands.firstElement();
            } else if (commands.size() > 1 && code == -7) {
                command = (Command) commands.lastElement();
            }
            if (command != null && command != exitCommand) {
                handleCommand(command, null);
                return;
            }
        } catch (NoSuchElementException ignored) {
        }
        int mapped = mapKey(code);
        heldKeys |= mapped;
    }

    /**
     * Clears the key's bit at once, so a key pressed and released between two frames never reaches
     * keyState.
     */
    public void keyReleased(int code) {
        heldKeys &= ~mapKey(code);
    }

    /**
     * Maps a key code to one input bit: # to 2048, * to 1024, digits 0..9 to bits 0..9, and the
     * game actions LEFT, UP, RIGHT, DOWN and FIRE to bits 16 to 20. Anything else, including codes
     * that getGameAction rejects, maps to 0.
     */
    final int mapKey(int code) {
        switch (code) {
            case KEY_POUND:
                return 2048;
            case KEY_STAR:
                return 1024;
            case KEY_NUM0:
                return 1;
            case KEY_NUM1:
                return 2;
            case KEY_NUM2:
                return 4;
            case KEY_NUM3:
                return 8;
            case KEY_NUM4:
                return 16;
            case KEY_NUM5:
                return 32;
            case KEY_NUM6:
                return 64;
            case KEY_NUM7:
                return 128;
            case KEY_NUM8:
                return 256;
            case KEY_NUM9:
                return 512;
        }
        try {
            switch (getGameAction(code)) {
                case UP:
                    return 131072;
                case LEFT:
                    return 65536;
                case RIGHT:
                    return 262144;
                case DOWN:
                    return 524288;
                case FIRE:
                    return 1048576;
            }
        } catch (IllegalArgumentException ignored) {
        }
        return 0;
    }

    /**
     * Only stores the command; the run thread acts on it on the next frame.
     */
    public void handleCommand(Command command, Displayable displayable) {
        pendingCommand = command;
    }

    /**
     * Empties the soft-key list of all seven commands. Callers then add the ones the new screen
     * needs, in order, and the first one added becomes the left key.
     */
    public void clearCommands() {
        commands.removeElement(startCommand);
        commands.removeElement(backCommand);
        commands.removeElement(resumeCommand);
        commands.removeElement(replayCommand);
        commands.removeElement(exitCommand);
        commands.removeElement(quitCommand);
        commands.removeElement(okCommand);
    }

    /**
     * Called from hideNotify. Clears input. On screen 1 it opens the overlay at page 3 (menuIndex
     * 4) with OK and PLAY and saves the current screen and mode; menuState 1 then tells the PLAY
     * handler to resume rather than reset.
     */
    final void pauseGame() {
        pressedKeys = 0;
        keyState = 0;
        heldKeys = 0;
        switch (screenMode) {
            case 0:
                menuState = 0;
                break;
            case 1:
                menuState = 1;
                clearCommands();
                addCommand(okCommand);
                addCommand(quitCommand);
                nextMode = 3;
                deathTimer = 0;
                LanguageStrings.page = 3;
                menuIndex = 4;
                LanguageStrings.cursor = 0;
                previousMode = requestedMode;
                savedMode = mode;
                break;
            case 2:
                modeTimer = 0;
                menuState = 0;
                break;
            case 3:
                menuState = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Game thread. Start-up waits until the canvas is shown and tall enough, lays out the
     * playfield and runs the start-up dialogues. After that, each frame updates the counters,
     * applies screen changes, reads keys, runs the modeScript row, lets handleMenu act, paints,
     * and waits out frameDelay.
     */
    public void run() {
        // The host finds the MIDlet's resources and record store only once it has been
        // constructed and shown.
        while (!isShown()) {
            Thread.yield();
        }
        midlet.loadRecord();
        BitmapFont.loadImages(new int[]{7}, 7);
        screenWidth = getWidth();
        // Waits until the canvas reports more than 110 pixels, then reserves one font cell at the
        // bottom for soft-key labels.
        while ((screenHeight = getHeight()) <= 110) {
            Thread.yield();
        }
        screenHeight -= BitmapFont.getCellSize();
        playfieldX = screenWidth - 112 >> 1;
        playfieldY = screenHeight + BitmapFont.getCellSize() - 128 >> 1;
        playfieldY += 8;
        // A saved language index (saveData[5] of 0 or more) preselects the cursor.
        if (midlet.saveData[5] >= 0) {
            LanguageStrings.cursor = midlet.saveData[5];
        }
        menuIndex = -2;
        okCommand = new Command("OK", 1, 1);
        replayCommand = new Command("INFO", 1, 1);
        startCommand = new Command("EXIT", 1, 1);
        backCommand = new Command("PAUSE", 1, 1);
        resumeCommand = new Command("BACK", 1, 1);
        quitCommand = new Command("PLAY", 1, 1);
        // Shown beside BACK on the text pages; the left soft key never fires it.
        exitCommand = new Command("", 1, 1);
        addCommand(okCommand);
        // Start-up dialogue, with menuIndex starting at -2. The first pass shows the language list
        // only when none is saved (saveData[5] < 0), stores the choice and prepares page 1. The
        // second pass (-1) always waits on page 1. Each wait ends on a cursor confirm or on OK.
        while (menuIndex < 0) {
            if (menuIndex == -1 || midlet.saveData[5] < 0) {
                do {
                    prevKeyState = keyState;
                    keyState = heldKeys | readKeys();
                    pressedKeys = (keyState ^ prevKeyState) & keyState;
                    repaint();
                    serviceRepaints();
                    Thread.yield();
                } while (!LanguageStrings.moveCursor(pressedKeys) && pendingCommand != okCommand);
                pendingCommand = null;
            }
            if (menuIndex == -2) {
                clearCommands();
                // The chosen entry's text after its first two characters becomes the title line,
                // and the first two characters go to showAppInfo.
                LanguageStrings.titleLines[0] = new String[]{midlet.strings[LanguageStrings.cursor].substring(2)};
                if (midlet.saveData[5] < 0) {
                    repaint();
                    serviceRepaints();
                }
                midlet.saveData[5] = (byte) LanguageStrings.cursor;
                midlet.showAppInfo(midlet.strings[LanguageStrings.cursor].substring(0, 2));
                // The page 1 cursor starts on 0 when saveData[0] is nonzero, and on 1 otherwise.
                LanguageStrings.cursor = midlet.saveData[0] == 0 ? 1 : 0;
                LanguageStrings.page = 1;
                addCommand(okCommand);
                LanguageStrings.itemLabels[0] = null;
            }
            ++menuIndex;
        }
        // Cursor 0 on page 1 stores 1 in saveData[0], which handleMenu and paint treat as sound
        // on.
        midlet.saveData[0] = (byte) (LanguageStrings.cursor == 0 ? 1 : 0);
        midlet.saveRecord();
        clearCommands();
        midlet.loadGame();
        System.gc();
        resetKeys();
        while (!quitRequested) {
            if (!isShown()) {
                Thread.yield();
                continue;
            }
            long startMillis = (int) System.currentTimeMillis();
            if (frameCounter != Integer.MAX_VALUE) {
                ++frameCounter;
            } else {
                frameCounter = 0;
            }
            if (modeTimer != Integer.MAX_VALUE) {
                ++modeTimer;
            } else {
                modeTimer = 0;
            }
            // Screen changes apply here, at the start of a frame. With no overlay, a new
            // requestedMode switches screenMode and acts on the pending reset, return and load
            // flags; otherwise lastMode just follows mode. With an overlay, screenMode is nextMode
            // and lastMode follows deathTimer.
            if (nextMode == 0) {
                if (screenMode != requestedMode) {
                    screenMode = requestedMode;
                    lastMode = mode;
                    if (screenMode == 3) {
                        modeStart = modeTimer;
                    }
                    if (resetPending) {
                        titleImages = null;
                        modeTimer = modeStart;
                        resetPending = false;
                        if (!loadFlag) {
                            System.gc();
                            resetKeys();
                        }
                    }
                    if (returnPending) {
                        rebuildSprites();
                    }
                    if (loadFlag) {
                        loadImages();
                        System.gc();
                        resetKeys();
                    }
                } else if (lastMode != mode) {
                    lastMode = mode;
                }
            } else {
                if (screenMode != nextMode) {
                    modeStart = modeTimer;
                }
                screenMode = nextMode;
                lastMode = deathTimer;
            }
            // A stage change queued in levelNumber takes effect here, before keys are read and the
            // row runs.
            if (level != levelNumber) {
                level = levelNumber;
            }
            updateKeys();
            // run the action list for the current screen and sub-mode
            script:
            for (int i1 = 0; modeScript[screenMode][lastMode].length > i1; i1++) {
                switch (modeScript[screenMode][lastMode][i1]) {
                    case 0:
                        break script;
                    // Action 2: new-game reset of every pool, counter and power-up. The player
                    // starts dead at (120, 232) with three lives.
                    case 2: {
                        Sprite.setActive(false);
                        clearActors();
                        clearBullets();
                        Sprite.clearPlayerShots();
                        Sprite.clearObstacles();
                        Sprite.clearAllies();
                        playerState = 0;
                        playerX = 120;
                        playerY = 232;
                        itemId = -1;
                        bonusId = -1;
                        spawnIdA = -1;
                        spawnIdB = -1;
                        spawnIdC = -1;
                        spawnIdD = -1;
                        tokenId = -1;
                        beamId = -1;
                        level = 0;
                        levelNumber = 0;
                        cycleCounter = 0;
                        bonusThreshold = 300;
                        score = 0;
                        lastScore = 0;
                        lives = 3;
                        activeBullets = 0;
                        spawnIndex = 3;
                        phaseState = 0;
                        allyCount = 0;
                        moveStep = speed * 2;
                        speedBoostFlag = false;
                        bulletCount = 0;
                        refillEntry = 0;
                        levelCounter = 0;
                        toggleBlink = false;
                        extraLifeFlag = false;
                        wideShots = false;
                        piercingShots = false;
                        toggled = false;
                        autoScrollFlag = false;
                        flagB = false;
                        break;
                    }
                    case 3: {
                        sound.release();
                        midlet.startLevel();
                        System.gc();
                        break;
                    }
                    case 4: {
                        runPlayFrame();
                        break;
                    }
                    case 5: {
                        paintState = 5;
                        break;
                    }
                    // Action 6: title setup, then mode 1, so the row {7, 29} runs from the next
                    // frame.
                    case 6: {
                        loadImages();
                        Sprite.setActive(false);
                        clearActors();
                        clearBullets();
                        Sprite.clearPlayerShots();
                        Sprite.clearObstacles();
                        Sprite.clearAllies();
                        playerState = 0;
                        autoScrollFlag = false;
                        flagB = false;
                        resetKeys();
                        sound.release();
                        requestCue(1);
                        modeTimer = 0;
                        mode = 1;
                        break;
                    }
                    // Action 7: fire or key 5 starts a game on screen 1, mode 0, applied on the
                    // next frame.
                    case 7: {
                        if ((pressedKeys & 0x00100020) != 0) {
                            clearCommands();
                            requestedMode = 1;
                            mode = 0;
                            modeTimer = 0;
                            addCommand(backCommand);
                        }
                        break;
                    }
                    // Action 8: end-of-game setup. Frees the images and pools and plays cue 5;
                    // mode 1 selects the row {9, 5}.
                    case 8: {
                        titleImages = null;
                        bonusImage = null;
                        bufferGraphics = null;
                        Sprite.setActive(false);
                        clearActors();
                        clearBullets();
                        Sprite.clearPlayerShots();
                        Sprite.clearObstacles();
                        Sprite.clearAllies();
                        playerState = 0;
                        autoScrollFlag = false;
                        flagB = false;
                        requestCue(5);
                        mode = 1;
                        modeTimer = 0;
                        System.gc();
                        break;
                    }
                    // Action 9: after 384 / speed frames, stores a new best score, refills the
                    // life slots and returns to the title.
                    case 9: {
                        if (modeTimer >= 384 / speed) {
                            if (bestScore > midlet.readInt(1)) {
                                midlet.writeInt(1, bestScore);
                                midlet.saveRecord();
                            }
                            requestedMode = 0;
                            mode = 0;
                            modeTimer = 0;
                            for (int slot = 2; slot >= 0; slot--) {
                                lifeSlots[slot] = true;
                            }
                            clearCommands();
                            addCommand(replayCommand);
                            addCommand(startCommand);
                        }
                        break;
                    }
                    case 10: {
                        i1 = 0;
                        scriptSubStep = 0;
                        modeTimer = 0;
                        mode = 5;
                        break;
                    }
                    // Action 11: opening-formation frame. It is like a play frame, but updateStage
                    // replaces spawning and refills.
                    case 11: {
                        movePlayer();
                        savePositions();
                        Sprite.advance();
                        advanceWaves();
                        updateBullets();
                        Sprite.alignSprites();
                        Sprite.movePlayerShots();
                        updateStage();
                        checkCollisions();
                        checkTargetHit();
                        checkPlayerHit();
                        checkBonus();
                        if (!sound.isPlaying(6)) {
                            startCue(6);
                        }
                        break;
                    }
                    case 12: {
                        followItem();
                        break;
                    }
                    // Actions 13 (mode 8) and 15 (mode 10) are beam frames: horizontal movement
                    // only, with catchInBeam or markTargets after the shot tests.
                    case 13: {
                        updateLevelState();
                        movePlayerStep();
                        savePositions();
                        Sprite.advance();
                        advanceWaves();
                        updateBullets();
                        Sprite.moveRiders();
                        Sprite.alignSprites();
                        Sprite.moveObstacles();
                        spawnEnemies();
                        updateTargets();
                        releaseRefillWave();
                        checkCollisions();
                        checkTargetHit();
                        catchInBeam();
                        checkBonus();
                        break;
                    }
                    case 14: {
                        lineUpAllies();
                        break;
                    }
                    case 15: {
                        updateLevelState();
                        movePlayerStep();
                        savePositions();
                        Sprite.advance();
                        advanceWaves();
                        updateBullets();
                        Sprite.moveRiders();
                        Sprite.alignSprites();
                        Sprite.movePlayerShots();
                        Sprite.moveObstacles();
                        spawnEnemies();
                        updateTargets();
                        releaseRefillWave();
                        checkCollisions();
                        checkTargetHit();
                        markTargets();
                        checkBonus();
                        break;
                    }
                    // Actions 16 and 17 keep the player and shots moving with no enemy movement.
                    // Action 17 moves on to mode 4, whose row starts the opening script, after 64
                    // frames.
                    case 16: {
                        movePlayer();
                        savePositions();
                        Sprite.advance();
                        Sprite.alignSprites();
                        Sprite.movePlayerShots();
                        updateTargets();
                        checkCollisions();
                        checkTargetHit();
                        checkBonus();
                        break;
                    }
                    case 17: {
                        movePlayer();
                        savePositions();
                        Sprite.advance();
                        Sprite.alignSprites();
                        Sprite.movePlayerShots();
                        updateTargets();
                        checkCollisions();
                        checkTargetHit();
                        checkBonus();
                        if (modeTimer >= 64) {
                            modeTimer = 0;
                            mode = 4;
                        }
                        break;
                    }
                    case 18: {
                        Sprite.setActive(false);
                        clearActors();
                        clearBullets();
                        Sprite.clearPlayerShots();
                        Sprite.clearObstacles();
                        Sprite.clearAllies();
                        playerState = 0;
                        rebuildSprites();
                        requestCue(0);
                        mode = 1;
                        modeTimer = 0;
                        break;
                    }
                    // Action 19: slides the three start sprites into place, then after 384 / speed
                    // frames starts stage 0 in mode 2.
                    case 19: {
                        for (int k = 0; k < 192; k++) {
                            switch (Sprite.all[k].type) {
                                case 28:
                                    Sprite.all[k].posX = Sprite.all[k].posX - 1 * speed;
                                    if (Sprite.all[k].posX < 120) {
                                        Sprite.all[k].posX = 120;
                                    }
                                    break;
                                case 29:
                                    Sprite.all[k].posX = Sprite.all[k].posX + 1 * speed;
                                    if (Sprite.all[k].posX > 120) {
                                        Sprite.all[k].posX = 120;
                                    }
                                    break;
                                case 30:
                                    // posY grows by 6 * speed / 4 per frame with integer
                                    // truncation: at speed 1, 200 becomes (800 + 6) / 4 = 201.
                                    Sprite.all[k].posY = (Sprite.all[k].posY * 4 + 6 * speed) / 4;
                                    if (Sprite.all[k].posY > 232) {
                                        Sprite.all[k].posY = 232;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        if (modeTimer >= 384 / speed) {
                            levelNumber = 0;
                            mode = 2;
                            modeTimer = 0;
                        }
                        break;
                    }
                    case 20: {
                        sound.release();
                        midlet.startTitle();
                        System.gc();
                        break;
                    }
                    case 21: {
                        movePlayer();
                        savePositions();
                        Sprite.advance();
                        Sprite.alignSprites();
                        Sprite.movePlayerShots();
                        checkTargetHit();
                        checkBonus();
                        break;
                    }
                    case 22: {
                        runChallengeStep();
                        break;
                    }
                    // Action 23 runs only on the overlay's first frame; setting deathTimer to 1
                    // moves later frames to the row without it.
                    case 23: {
                        clearCues();
                        playCue(-1);
                        modeTimer = 0;
                        deathTimer = 1;
                        break;
                    }
                    // Action 24: overlay menu. menuIndex 3 and 5 are scrolling list pages whose
                    // BACK returns to pages 1 and 4. Page 1 (INFO) opens a list or resumes on
                    // BACK. Page 2 (EXIT) quits on cursor 0 and otherwise resumes. Page 4 (pause)
                    // resumes on PLAY, and page 6 confirms abandoning the game. A continue moves
                    // on to the row's next action, the text paint.
                    case 24: {
                        if (menuIndex == 3) {
                            if (pendingCommand == resumeCommand) {
                                menuIndex = 1;
                                ListMenu.scrollPos = 0;
                                pendingCommand = null;
                                clearCommands();
                                addCommand(okCommand);
                                addCommand(resumeCommand);
                                break;
                            }
                            ListMenu.scroll(keyState);
                            break;
                        }
                        if (menuIndex == 5) {
                            if (pendingCommand == resumeCommand) {
                                clearCommands();
                                menuIndex = 4;
                                ListMenu.scrollPos = 0;
                                addCommand(okCommand);
                                addCommand(quitCommand);
                                pendingCommand = null;
                                break;
                            }
                            ListMenu.scroll(keyState);
                            break;
                        }
                        boolean confirmed = LanguageStrings.moveCursor(pressedKeys) || pendingCommand == okCommand;
                        if (confirmed) {
                            pendingCommand = null;
                        }
                        switch (menuIndex) {
                            case 1:
                                if (pendingCommand == resumeCommand) {
                                    restartGame();
                                    pendingCommand = null;
                                    continue;
                                }
                                if (confirmed) {
                                    switch (LanguageStrings.cursor) {
                                        case 0:
                                        case 1:
                                            ListMenu.selected = LanguageStrings.cursor;
                                            menuIndex = 3;
                                            clearCommands();
                                            addCommand(exitCommand);
                                            addCommand(resumeCommand);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                continue;
                            case 2:
                                if (confirmed) {
                                    if (LanguageStrings.cursor == 0) {
                                        exitGame();
                                        continue;
                                    }
                                    restartGame();
                                }
                                continue;
                            case 4:
                                // PLAY closes the overlay. From play on screen 1, modes 3 and 13
                                // restart the counters of caption sprites 26 and 31, mode 1
                                // rebuilds the start sprites, and any other mode resets. lastCue
                                // is replayed.
                                if (pendingCommand == quitCommand) {
                                    clearCommands();
                                    if (menuState == 1) {
                                        menuState = 0;
                                        if (previousMode == 1 && (savedMode == 3 || savedMode == 13)) {
                                            for (int k = 0; k < 192; k++) {
                                                if (Sprite.all[k].type == 26 || Sprite.all[k].type == 31) {
                                                    Sprite.all[k].counter = 0;
                                                    modeTimer = 0;
                                                }
                                            }
                                        } else if (previousMode == 1 && savedMode == 1) {
                                            returnPending = true;
                                            modeTimer = 0;
                                        } else {
                                            resetPending = true;
                                        }
                                    } else {
                                        resetPending = true;
                                    }
                                    if (lastCue != -1) {
                                        requestCue(lastCue);
                                    }
                                    nextMode = 0;
                                    deathTimer = 0;
                                    requestedMode = previousMode;
                                    mode = savedMode;
                                    previousMode = 3;
                                    savedMode = 0;
                                    addCommand(backCommand);
                                    pendingCommand = null;
                                    continue;
                                }
                                if (confirmed) {
                                    clearCommands();
                                    switch (LanguageStrings.cursor) {
                                        case 0:
                                            ListMenu.selected = LanguageStrings.cursor;
                                            menuIndex = 5;
                                            addCommand(exitCommand);
                                            addCommand(resumeCommand);
                                            break;
                                        case 1:
                                            menuIndex = 6;
                                            LanguageStrings.page = 5;
                                            LanguageStrings.cursor = 0;
                                            addCommand(okCommand);
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                continue;
                            // Page 6: cursor 0 abandons the game and returns to the title; any
                            // other choice goes back to page 3.
                            case 6:
                                if (confirmed) {
                                    if (LanguageStrings.cursor == 0) {
                                        nextMode = 0;
                                        deathTimer = 0;
                                        requestedMode = 0;
                                        clearCommands();
                                        addCommand(replayCommand);
                                        addCommand(startCommand);
                                        mode = 0;
                                        modeTimer = 0;
                                        continue;
                                    }
                                    menuIndex = 4;
                                    LanguageStrings.page = 3;
                                    LanguageStrings.cursor = 1;
                                    clearCommands();
                                    addCommand(okCommand);
                                    addCommand(quitCommand);
                                }
                                continue;
                            default:
                                continue;
                        }
                    }
                    case 25: {
                        paintState = 25;
                        break;
                    }
                    case 29: {
                        paintState = 29;
                        break;
                    }
                    default:
                        break;
                }
            }
            handleMenu();
            repaint();
            serviceRepaints();
            // Yields until frameDelay milliseconds have passed since the frame began. A negative
            // elapsed value ends the wait at once.
            int frameBudget = frameDelay - 0;
            do {
                Thread.yield();
                frameElapsed = (int) (System.currentTimeMillis() - startMillis);
            } while (frameElapsed < frameBudget && frameElapsed >= 0);
        }
        midlet.notifyDestroyed();
    }

    /**
     * Draws the screen selected by paintState. It starts from zero translation and the full-canvas
     * clip whatever the previous frame left. Any exception is swallowed, and the rest of that
     * frame stays undrawn.
     */
    public void paint(Graphics graphics) {
        try {
            this.graphics = graphics;
            this.graphics.setFont(font);
            this.graphics.translate(-this.graphics.getTranslateX(), -this.graphics.getTranslateY());
            clipX = 0;
            clipY = 0;
            clipWidth = getWidth();
            clipHeight = getHeight();
            this.graphics.setClip(0, 0, getWidth(), getHeight());
            switch (paintState) {
                case 0: {
                    // Any nonzero menuIndex paints the text pages instead of the splash or loading
                    // screen.
                    if (menuIndex != 0) {
                        LanguageStrings.paint(this.graphics, font, screenWidth, screenHeight, false, false);
                        break;
                    }
                    if (splashImage != null) {
                        this.graphics.setColor(0);
                        this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                        int sy = (screenHeight - splashImage.getHeight()) >> 1;
                        this.graphics.setColor(16777215);
                        this.graphics.fillRect(0, sy - 1, screenWidth, 11);
                        this.graphics.drawImage(splashImage, (screenWidth >> 1) + 3, sy, Graphics.TOP | Graphics.HCENTER);
                        break;
                    }
                    // loading screen with a progress bar
                    int bar = loadProgress * 100 / 100;
                    int lineH = BitmapFont.getCellSize();
                    int ty = (screenHeight - 12 - 6 - lineH) >> 1;
                    this.graphics.setColor(0);
                    this.graphics.fillRect(0, 0, screenWidth, screenHeight);
                    this.graphics.setColor(-6447617);
                    if (texts != null) {
                        BitmapFont.drawText(this.graphics, texts.loading, screenWidth >> 1, ty, Graphics.TOP | Graphics.HCENTER);
                    }
                    this.graphics.setColor(16777215);
                    int by = ty + (lineH + 6);
                    int bx = (screenWidth - 104) >> 1;
                    this.graphics.drawRect(bx, by, 104, 12);
                    this.graphics.setColor(-5373742);
                    by += 2;
                    bx += 2;
                    this.graphics.fillRect(bx, by, bar, 9);
                    break;
                }
                case 5:
                    paintBackground();
                    drawBorders(true);
                    paintPlayfield();
                    break;
                case 25:
                    switch (menuIndex) {
                        case 3:
                        case 5:
                            ListMenu.paint(this.graphics, screenWidth, screenHeight);
                            break;
                        default:
                            paintBackground();
                            drawBorders(false);
                            LanguageStrings.paint(this.graphics, font, screenWidth, screenHeight, false, false);
                            break;
                    }
                    break;
                case 29: {
                    paintBackground();
                    drawBorders(false);
                    int lineH = BitmapFont.getCellSize();
                    // Centres the title block vertically: both images, four text lines and 22
                    // pixels of gaps.
                    int ty = (screenHeight - (titleImages[0].getHeight() + titleImages[1].getHeight() + (lineH << 2) + 18 + 4)) >> 1;
                    int cx = screenWidth >> 1;
                    this.graphics.drawImage(titleImages[1], cx, ty, Graphics.TOP | Graphics.HCENTER);
                    int y2 = ty + (titleImages[1].getHeight() + 6);
                    this.graphics.setColor(16777215);
                    BitmapFont.drawText(this.graphics, (new StringBuffer()).append(texts.scoreLabel).append(bestScore * 100).toString(), cx, y2, Graphics.TOP | Graphics.HCENTER);
                    int y3 = y2 + (lineH + 2);
                    BitmapFont.drawText(this.graphics, texts.hiScoreText, cx, y3, Graphics.TOP | Graphics.HCENTER);
                    int y4 = y3 + (lineH + 6);
                    this.graphics.setColor(-6447617);
                    if ((frameCounter & 0xF) < 11) {
                        BitmapFont.drawText(this.graphics, texts.pressStart, cx, y4, Graphics.TOP | Graphics.HCENTER);
                    }
                    int y5 = y4 + (lineH + 6);
                    this.graphics.setColor(16777215);
                    BitmapFont.drawText(this.graphics, "\u00A91984-2007 ACME.", cx, y5, Graphics.TOP | Graphics.HCENTER);
                    this.graphics.drawImage(titleImages[0], cx + 2, y5 + (lineH + 2), Graphics.TOP | Graphics.HCENTER);
                    break;
                }
                default:
                    break;
            }
            // Sound-on icon, at the top left, or at the playfield's left edge on the playfield
            // screen.
            if (paintState != 0 && midlet.saveData[0] != 0) {
                this.graphics.clipRect(paintState != 5 ? 0 : playfieldX, 0, 8, 8);
                this.graphics.drawImage(sprites[10], (paintState != 5 ? 0 : playfieldX) - 21, 0, Graphics.TOP | Graphics.LEFT);
                this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
            }
            // The play screens 1 and 2 use the full height, so no soft keys are drawn there.
            if (screenMode != 1 && screenMode != 2) {
                drawSoftKeys(this.graphics);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Fills the bottom line from screenHeight down. Draws the first command's label at the left
     * and, when there are two or more, the last one's at the right edge, counting one font cell
     * per character.
     */
    final void drawSoftKeys(Graphics graphics) {
        int size = commands.size();
        int lineH = BitmapFont.getCellSize();
        clipX = 0;
        clipY = 0;
        clipWidth = screenWidth;
        clipHeight = screenHeight + lineH;

        graphics.setClip(0, 0, screenWidth, screenHeight + lineH);
        graphics.setColor(-16777216);
        graphics.fillRect(0, screenHeight, screenWidth, lineH + 1);
        if (size > 0) {
            int y = screenHeight;
            graphics.setColor(-6447617);
            BitmapFont.drawText(graphics, ((Command) commands.firstElement()).getLabel(), 1, y, Graphics.TOP | Graphics.LEFT);
            if (size > 1) {
                String label = ((Command) commands.lastElement()).getLabel();
                BitmapFont.drawText(graphics, label, (screenWidth - (label.length() * BitmapFont.getCellSize() + 1)), y, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    public void addCommand(Command command) {
        commands.addElement(command);
    }

    /**
     * Draws 1-pixel lines just outside both playfield edges when z is true: full canvas height on
     * play screens, screenHeight elsewhere.
     */
    final void drawBorders(boolean z) {
        int h = screenMode != 1 && screenMode != 2 ? screenHeight : getHeight();
        int x2 = playfieldX + 112;
        if (z) {
            graphics.setColor(-5373742);
            graphics.fillRect(playfieldX - 1, 0, 1, h);
            graphics.fillRect(x2, 0, 1, h);
        }
    }

    /**
     * Clears the screen. Outside the challenge modes 12..14 on screen 1, it also advances the
     * scroll and draws the stars in playfield coordinates, starting 8 pixels above playfieldY.
     */
    final void paintBackground() {
        int y = playfieldY - 8;
        int h = screenMode != 1 && screenMode != 2 ? screenHeight : getHeight();
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, h);
        if (screenMode == 1 && (lastMode == 12 || lastMode == 13 || lastMode == 14)) {
            return;
        }
        updateScrollOffsets();
        graphics.translate(playfieldX, y);
        // star field: triples of (y, x, colour) read from the end of the array
        int i2 = stars.length - 1;
        // Reads (y, x, colour) triples from the end, so stars is laid out as colour, x, y per
        // star, and its length must be a multiple of 3.
        while (i2 >= 0) {
            int starY = stars[i2--];
            int starX = stars[i2--];
            int color = stars[i2--];
            graphics.setColor(color);
            if (!flagB) {
                // Without flagB, stars move along y by scrollOffsetX and wrap past 128; with it,
                // they move along x by scrollOffsetY and wrap past 112.
                starY += scrollOffsetX;
                if (starY > 128) {
                    starY -= 128;
                }
            } else {
                starX += scrollOffsetY;
                if (starX > 112) {
                    starX -= 112;
                }
            }
            graphics.fillRect(starX, starY, 1, 1);
        }
        graphics.translate(-playfieldX, -y);
    }

    /**
     * Frees the two marker sprites. If the carrier slot is empty, spawns the carrier already in
     * flight (state 1, path 26, launchCount 2, value 1, counted in activeCountLimit) with a token
     * for the first true life slot. If every slot is false, a life is given, the slots reset and k
     * becomes 0.
     */
    final void clearSpriteTargets() {
        if (spawnIdC != -1) {
            Sprite.all[spawnIdC].type = 0;
        }
        if (spawnIdD != -1) {
            Sprite.all[spawnIdD].type = 0;
        }
        if (actors[42].type == 0) {
            spawnActor((byte) 7, 42, (short) 1, stepDelay,
                    scrollX + positionTable[42][0], scrollY + positionTable[42][1],
                    positionTable[42][0], positionTable[42][1], 26);
            actors[42].launchCount = 2;
            actors[42].value = 1;
            ++activeCountLimit;

            int k;
            if (lifeSlots[0]) {
                k = 0;
            } else if (lifeSlots[1]) {
                k = 1;
            } else if (lifeSlots[2]) {
                k = 2;
            } else {
                k = 3;
            }
            if (k >= 3) {
                playCue(22);
                lives++;
                lifeSlots[0] = true;
                lifeSlots[1] = true;
                lifeSlots[2] = true;
                k = 0;
            }
            // The sprite type is 28 + k, one per slot; bonusState 2 ties it to tokenId.
            if (tokenId == -1) {
                tokenId = Sprite.spawn((byte) (28 + k), scrollX + positionTable[42][0] >> 8, scrollY + positionTable[42][1] - 4096 >> 8,
                        positionTable[42][0], positionTable[42][1] - 4096, 0);
                if (tokenId != -1) {
                    actors[42].bonusState = 2;
                    Sprite.all[tokenId].state = 0;
                } else {
                    actors[42].bonusState = 0;
                }
            } else if (actors[42].bonusState == 0) {
                tokenId = -1;
            }
        }
    }
}
