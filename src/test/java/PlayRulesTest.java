/*
 * Calls the game's rules directly on one canvas, started once and left on the title screen: the
 * bonus lives of checkBonus, angleOf and its two angle tables, direction frames and turn steps,
 * the bullet pool, the level and stage counters at a stage clear, and how updateStage ends an
 * entry row. Every test writes straight into fields of the shared canvas and puts back what it
 * changed, since the next test finds the same state. The stage-clear test opens the info menu with
 * the left soft key first and closes it with the right one at the end.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules play rests on, called directly while the running program sits on the title screen,
 * whose frames touch none of these fields (or, for the stage clear, under the info menu).
 */
public class PlayRulesTest extends GameHarness {
    /**
     * Shared by every test in the class, so a test that changes a field restores it before it
     * ends.
     */
    static GameCanvas c;

    @BeforeClass
    public static void startGame() throws Exception {
        c = GameHarness.startToTitle(15);
    }

    /** Runs checkBonus with the score of the frame's start and the score now. */
    static void bonus(int from, int to) {
        // checkBonus judges what the score crossed between the two values, so lastScore is set
        // before score.
        c.lastScore = from;
        c.score = to;
        c.checkBonus();
    }

    @Test
    public void checkBonusGivesLivesAt300And700ThenEvery700AndCaps() {
        // Saved because this run pushes bestScore up to 2800, and put back at the end.
        int best = c.bestScore;
        // The first life comes at 300, the next at 700, then one for each further 700.
        c.bonusThreshold = 300;
        c.levelCounter = 0;
        c.lives = 3;
        bonus(0, 299);
        assertEquals(3, c.lives);
        bonus(299, 300);
        assertEquals(4, c.lives);
        bonus(300, 699);
        assertEquals(4, c.lives);
        bonus(699, 700);
        assertEquals(5, c.lives);
        bonus(700, 1399);
        assertEquals(5, c.lives);
        // 1400, 2100 and 2800 in one frame
        bonus(1399, 2800);
        // Five lives plus three is eight, and the next threshold is 2800 + 700 = 3500.
        assertEquals(8, c.lives);
        assertEquals(3500, c.bonusThreshold);
        assertEquals(2800, c.bestScore);
        // caps
        c.lives = 998;
        // This run crosses 3500 and 4200, which would take 998 to 1000, but lives stop at 999.
        bonus(3499, 4200);
        assertEquals(999, c.lives);
        // No threshold can be reached now, so only the score cap is tested: 12345678 is held at
        // 9999999.
        c.bonusThreshold = Integer.MAX_VALUE;
        bonus(9999999, 12345678);
        assertEquals(9999999, c.score);
        assertEquals(999, c.lives);
        c.score = c.lastScore = 0;
        c.bestScore = best;
    }

    /** Angle of (x, y) on the game's scale: screen y down, 90 up, 0..359. */
    static double atan2(int x, int y) {
        // y is negated because screen y grows downward, and adding 360 before the modulo maps
        // atan2's -180..180 into 0..359; for example (0, -100) gives 90.
        return (Math.toDegrees(Math.atan2(-y, x)) + 360) % 360;
    }

    static double gap(double a, double b) {
        // Smallest turn between two angles: for 355 and 5, d is 350 and the result is min(350, 10)
        // = 10.
        double d = Math.abs(a - b) % 360;
        return Math.min(d, 360 - d);
    }

    @Test
    public void angleOfAgreesWithAtan2AndTheAngleTablesPointTheSameWay() {
        gaplus m = c.midlet;
        // the axes
        assertEquals(0, m.angleOf(100, 0));
        assertEquals(90, m.angleOf(0, -100));
        assertEquals(180, m.angleOf(-100, 0));
        assertEquals(270, m.angleOf(0, 100));
        // every quadrant, at world scale, 8.8 fixed point and beyond 24 bits of y
        for (int r : new int[] {100, 30000, 9000000}) {
            for (int d = 0; d < 360; d += 7) {
                // A point on a circle of radius r at d degrees, with y negated into screen
                // coordinates.
                int x = (int) Math.round(r * Math.cos(Math.toRadians(d)));
                int y = (int) Math.round(-r * Math.sin(Math.toRadians(d)));
                int a = m.angleOf(x, y);
                assertTrue(a >= 0 && a < 360);
                assertTrue("angleOf(" + x + ", " + y + ") = " + a, gap(a, atan2(x, y)) <= 2);
                // The table entry at the returned angle must point within 2 degrees of the same
                // direction as (x, y).
                assertTrue("table step " + a, gap(atan2(m.angleTableA[a], m.angleTableB[a]), atan2(x, y)) <= 2);
            }
        }
        // Each table entry a must point at a within 1 degree.
        for (int a = 0; a < 360; a++) {
            assertEquals("table step " + a, a, atan2(m.angleTableA[a], m.angleTableB[a]), 1);
        }
    }

    @Test
    public void directionFrameAndTurnSteps() {
        // halved angle 45 (up) is frame 0; frames run on round the 24 of 15 degrees each
        assertEquals(0, c.directionFrame(45));
        int prev = -1;
        int[] width = new int[24];
        for (int a = 0; a < 180; a++) {
            int f = c.directionFrame(a);
            // Bit 0x100 marks the second half of the circle, whose frames are 12 plus the low
            // byte.
            int frame = (f & 0x100) != 0 ? 12 + (f & 0xff) : f;
            assertTrue(frame >= 0 && frame < 24);
            if (prev != -1) {
                // Frames only step up by one as the angle grows, wrapping from 23 to 0.
                assertTrue("angle " + a, frame == prev || frame == (prev + 1) % 24);
            }
            width[frame]++;
            prev = frame;
        }
        // 180 halved angles over 24 frames is 7.5 each, so each frame covers 7 or 8 of them.
        for (int w : width) {
            assertTrue(w == 7 || w == 8);
        }
        assertEquals(18, 12 + (c.directionFrame(0) & 0xff));
        assertEquals(6, c.directionFrame(90));
        // at most 15 (30) a step toward the target, the target itself once within reach
        assertEquals(25, c.turnToward15(10, 40));
        assertEquals(25, c.turnToward15(40, 10));
        assertEquals(50, c.turnToward15(40, 50));
        // Turns take the short way across 0: from 5, 355 is only 10 away and so is reached at
        // once.
        assertEquals(355, c.turnToward15(5, 355));
        assertEquals(185, c.turnToward15(200, 100));
        assertEquals(40, c.turnToward30(10, 100));
        assertEquals(70, c.turnToward30(100, 10));
        assertEquals(120, c.turnToward30(100, 120));
        assertEquals(335, c.turnToward30(0, 335));
    }

    @Test
    public void spawnBulletReturnsMinusOneWithAFullPool() {
        // Fills every slot, so the next spawn has no free slot.
        for (Sprite b : c.bullets) {
            b.type = 8;
        }
        assertEquals(-1, c.spawnBullet((byte) 8, 1000, 2000, 270));
        c.bullets[17].type = 0;
        // Only slot 17 is free, so the bullet must land there.
        assertEquals(17, c.spawnBullet((byte) 12, 1000, 2000, 270));
        assertEquals(12, c.bullets[17].type);
        // 1000 in 8.8 fixed point is 3.9, kept as pixel 3.
        assertEquals(3, c.bullets[17].posX);
        assertEquals(270, c.bullets[17].state);
        c.clearBullets();
    }

    /** The stage clear of runPlayFrame, run under the info menu (whose frames leave play alone). */
    @Test
    public void stageCounterWrapsFromLevel59To30AndFromStage99To1() throws Exception {
        // The info menu is open while runPlayFrame is called by hand, so the running program's own
        // frames leave play alone.
        press(SOFT_LEFT);
        waitFor(() -> c.screenMode == 3 && c.menuIndex == 1, 2000);
        c.mode = 6;
        c.playerState = 1;
        c.obstaclesStarted = true;
        c.refillPending = false;
        c.score = c.lastScore = 0;
        // No actors, bullets, groups or kills remain, so the frame below sees the stage as
        // cleared.
        c.flashTimer = c.activeCount = c.activeBullets = c.bulletCounter = c.obstacleGroups = c.obstacleCount = c.killedCount = 0;
        // Each case is start level, start stage counter, expected level, expected counter; the
        // counter holds the stage number minus one, so 98 (stage 99) wraps to 0 and level 59 goes
        // back to 30.
        int[][] cases = {{59, 98, 30, 0}, {30, 97, 31, 98}, {58, 5, 59, 6}};
        for (int[] k : cases) {
            c.level = c.levelNumber = k[0];
            c.cycleCounter = k[1];
            c.cycleCounterB = 0;
            // The level's full wave count means no refill is left to run.
            c.refillWaves = c.levelDesc[k[0]][3];
            c.mode = 6;
            c.runPlayFrame();
            assertEquals("level after " + k[0], k[2], c.levelNumber);
            assertEquals("stage counter after " + (k[1] + 1), k[3], c.cycleCounter);
            // After a clear, play moves on to mode 2.
            assertEquals(2, c.mode);
        }
        c.level = c.levelNumber = c.cycleCounter = c.cycleCounterB = c.refillWaves = 0;
        c.playerState = 0;
        c.mode = 1;
        press(SOFT_RIGHT);
        waitFor(() -> c.screenMode == 0 && c.nextMode == 0, 2000);
    }

    @Test
    public void updateStageEndsAnEntryRowAtMinusOneOrAtItsLength() {
        // the base rows startLevel would load for stage 0
        short[][] saved = c.flightPaths.clone();
        byte[] set = c.pathA[c.levelDesc[0][9]];
        for (int j = 0; j < set.length; j++) {
            c.flightPaths[j] = c.midlet.loadTileRow(set[j]);
        }
        byte[][] row = c.scriptTable[0];
        c.stepDelay = 3;
        // The first entry row's fourth value is -1, which ends the row after three pairs.
        assertEquals(-1, row[0][3]);
        assertEquals(3, entryPairs());
        // With no -1 in it, this row ends at its length of four.
        c.scriptTable[0] = new byte[][] {{0, 2, 4, 6}, {1, 3, 5, 7}};
        try {
            assertEquals(4, entryPairs());
            assertEquals(5, c.actors[7].state);
            assertEquals(c.positionTable[6][0], c.actors[6].auxX);
        } finally {
            c.scriptTable[0] = row;
            c.clearActors();
            c.scriptStep = c.scriptSubStep = 0;
            System.arraycopy(saved, 0, c.flightPaths, 0, saved.length);
        }
    }

    /** Runs entry row 0 from its first pair; returns the pairs placed when the step moved on. */
    static int entryPairs() {
        // Starts from empty actors at level 0, step 0, sub-step 2, and runs at most six calls of
        // updateStage.
        c.clearActors();
        c.level = c.levelNumber = 0;
        c.scriptStep = 0;
        c.scriptSubStep = 2;
        for (int n = 1; n <= 6; n++) {
            c.modeTimer = 1000;
            c.updateStage();
            if (c.scriptStep != 0) {
                assertEquals(1, c.scriptStep);
                assertEquals(0, c.scriptSubStep);
                // Each call has placed one pair, two actors, so n calls give 2 * n.
                assertEquals(2 * n, c.activeCount);
                return n;
            }
        }
        // The row did not end within six calls.
        return -1;
    }
}
