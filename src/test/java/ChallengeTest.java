/*
 * Plays the real game through its challenge stages and checks how hits are tallied, rewarded and
 * shown. It also steps the tally, result, roulette and hit rules directly through `updateActors`
 * and `checkChallengeHits` while the game sits on the title. One canvas `g` is started per class,
 * and every test begins and ends at the title with play cleared, so each test sets up its own
 * state. The play tests set up a stage with `clearStage` and then follow `g.mode` and
 * `g.scriptStep` through the sequence. The rule tests set fields by hand and call one step at a
 * time.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The challenge stage on stages whose number ends in 2 or 7, and the rules of its tally
 * and reward. Uses CarrierTest's helpers (start, play, pause menu, aiming).
 */
public class ChallengeTest {
    /**
     * The running game's canvas, shared by every test of the class and set once in `startProgram`.
     */
    static GameCanvas g;

    @BeforeClass
    public static void startProgram() throws Exception {
        g = CarrierTest.startToTitle();
    }

    @Before
    public void atTitle() throws Exception {
        // Done before and after each test, so a test that fails mid-stage still leaves the next
        // one at the title with no play in progress.
        CarrierTest.toTitle();
        CarrierTest.clearPlay();
    }

    @After
    public void leave() throws Exception {
        CarrierTest.toTitle();
        CarrierTest.clearPlay();
    }

    /** Plays from the title, then, in the pause menu, empties the given stage so it clears at once. */
    static void clearStage(int level) throws Exception {
        // Starts from the title; `g.invincible` then keeps the player alive while the tests wait
        // on the stage sequence.
        CarrierTest.play();
        g.invincible = true;
        // The fields below are changed while paused, so the frame loop cannot run half-way through
        // the changes.
        CarrierTest.pause();
        // The stage set here is the one being cleared: `clearStage(1)` is followed by `level` 2,
        // the challenge.
        g.level = g.levelNumber = level;
        g.clearActors();
        g.clearBullets();
        Sprite.clearObstacles();
        // Clearing actors, bullets and obstacles is not enough on its own: the obstacle counters,
        // flags and `refillWaves` (taken from column 3 of the stage's `levelDesc` row) are set
        // too, so the stage is seen as finished on resume.
        g.obstacleCount = g.obstacleGroups = g.flashTimer = 0;
        g.obstaclesStarted = true;
        g.refillPending = false;
        g.refillWaves = g.levelDesc[level][3];
        CarrierTest.resume();
    }

    /**
     * True if any sprite in `Sprite.all` currently has the given type; the tests use the type
     * numbers to tell which texts are on screen.
     */
    static boolean shown(int type) {
        for (Sprite s : Sprite.all) {
            if (s.type == type) {
                return true;
            }
        }
        return false;
    }

    /**
     * Gives the first live actor inside the box x 17..207, y 1..99 as the aim point for `shoot`,
     * or null if none is there.
     */
    static Sprite target() {
        for (Actor a : g.actors) {
            if (a.type != 0 && a.posY > 0 && a.posY < 100 && a.posX > 16 && a.posX < 208) {
                return a;
            }
        }
        return null;
    }

    @Test
    public void stageTwoClearedOpensTheChallengeWhoseHitsAreTalliedAndRewarded() throws Exception {
        clearStage(1);
        // Mode 13 comes first, while the stage text (type 31) is up; mode 14 follows once that
        // text is gone.
        GameHarness.waitFor(() -> g.mode == 13, 3000);
        assertEquals(2, g.level);
        assertTrue("its text", shown(31));
        GameHarness.waitFor(() -> g.mode == 14, 5000);
        assertFalse(shown(31));

        // Fires at targets until the script reaches step 3, allowing up to 30 seconds for the
        // pattern to fly through.
        CarrierTest.shoot(ChallengeTest::target, () -> g.scriptStep >= 3, 30000);
        int hits = g.pendingBonus;
        // The number of hits the reward needs is the `bonusTable` entry picked by `randomSeed %
        // 8`.
        int table = g.bonusTable[g.randomSeed % 8];
        assertTrue("enough hits for stage 2's reward", hits >= table);
        GameHarness.waitFor(() -> g.scriptStep == 4, 1000);
        assertEquals("the trail has a cell per hit", hits, g.trailIndex);
        assertEquals(hits, g.pendingBonus);
        assertTrue("the tally", shown(32));
        // Read before the tally so that only what steps 6 to 11 add is compared below.
        int score = g.score;

        GameHarness.waitFor(() -> g.scriptStep >= 6, 10000);
        assertEquals(table, g.scoreA);
        assertEquals(hits - table, g.scoreB);
        GameHarness.waitFor(() -> g.scriptStep == 11, 10000);
        assertEquals("counted down and drawn again", hits, g.trailIndex);
        assertTrue("the result and its reward", shown(33) && shown(34) && shown(39));
        assertEquals(100, g.bonusValue);
        // Example: with a table entry of 10 and 12 hits, `scoreA` is 10, `scoreB` is 2, and the
        // score grows by 10 + 2·2 + 100 = 114.
        assertEquals(score + table + 2 * (hits - table) + 100, g.score);

        GameHarness.waitFor(() -> g.mode == 3, 10000);
        assertEquals("the next stage", 3, g.level);
        assertTrue(shown(26));
    }

    @Test
    public void stageSevenRouletteCyclesUntilFireStopsIt() throws Exception {
        // Clearing stage 6 leads into stage 7, whose `randomSeed` is 1: one of the two results
        // that run the roulette in the rule test below.
        clearStage(6);
        GameHarness.waitFor(() -> g.mode == 14, 5000);
        assertEquals(7, g.level);
        assertEquals(1, g.randomSeed);
        GameHarness.waitFor(() -> g.scriptStep == 4, 30000);
        CarrierTest.pause();
        // This test fires no shots, so the hit count is raised while paused to just past seed 1's
        // table entry; that makes the result a win that goes on to step 8.
        g.pendingBonus = Math.max(g.pendingBonus, g.bonusTable[1] + 1);
        CarrierTest.resume();

        GameHarness.waitFor(() -> g.scriptStep == 8, 10000);
        assertEquals(35, Sprite.all[g.bonusSpriteId].type);
        // (its cycle is a rule test below: at speed 2 two steps run per frame)
        for (int i = 0; i < 12; i++) {
            // On every frame the roulette value stays a whole hundred from 100 to 400.
            int v = g.bonusValue;
            assertTrue("100..400 for result 1", v >= 100 && v <= 400 && v % 100 == 0);
            CarrierTest.waitFrames(1);
        }
        int score = g.score;
        // The key is pressed through display access rather than `GameHarness.press`, so it can be
        // released as soon as the step changes; the `finally` releases it even if the wait times
        // out.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.FIRE);
        try {
            GameHarness.waitFor(() -> g.scriptStep != 8, 2000);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameHarness.FIRE);
        }
        int stopped = g.bonusValue;
        assertEquals(9, g.scriptStep);
        assertFalse("the roulette is gone", shown(35));
        GameHarness.waitFor(() -> g.scriptStep == 11, 5000);
        assertEquals("it stays where FIRE stopped it", stopped, g.bonusValue);
        // The hits count `scoreA` once and `scoreB` twice, and the stopped roulette value is added
        // on top.
        assertEquals(score + g.scoreA + 2 * g.scoreB + stopped, g.score);
        // the stage ends on the first of the frame's two steps (speed 2): counted once
        CarrierTest.pause();
        assertEquals(2, g.speed);
        // Step 12, with `pendingBonus` equal to `trailIndex`, is set while paused so the ending is
        // reached on resume; `cycleCounter` is read now to check that it advances by exactly one.
        g.scriptStep = 12;
        g.pendingBonus = g.trailIndex;
        int shown = g.cycleCounter;
        CarrierTest.resume();
        GameHarness.waitFor(() -> g.mode == 3, 10000);
        assertEquals(8, g.level);
        assertEquals(shown + 1, g.cycleCounter);
    }

    @Test
    public void stageTwelveTakesTheThirdPattern() throws Exception {
        // Clearing stage 11 leads into stage 12, whose seed 2 loads blob 45 as the flight pattern.
        clearStage(11);
        GameHarness.waitFor(() -> g.mode == 14, 5000);
        assertEquals(12, g.level);
        assertEquals(2, g.randomSeed);
        assertArrayEquals(g.midlet.getBlob(45), g.bonusPattern);
    }

    // ---- rules, called while the game sits on the title -----------------------------------------

    @Test
    public void theTallyCountsTheFirstBonusTableHitsToScoreAAndTheRestToScoreB() {
        // Each pair is {seed, hits}: 11 hits under two different seeds, and no hits at all.
        int[][] cases = {{0, 11}, {7, 11}, {0, 0}};
        for (int[] k : cases) {
            g.randomSeed = k[0];
            g.pendingBonus = k[1];
            g.scoreA = g.scoreB = 0;
            // Step 5 is updated until it moves on, up to 200 calls.
            g.scriptStep = 5;
            for (int i = 0; i < 200 && g.scriptStep == 5; i++) {
                g.updateActors();
            }
            // Example: if `bonusTable[0]` were 8, then 11 hits give `scoreA` 8 and `scoreB` 3, and
            // 0 hits give 0 and 0.
            int a = Math.min(k[1], g.bonusTable[k[0]]);
            assertEquals(a, g.scoreA);
            assertEquals(k[1] - a, g.scoreB);
            assertEquals("set back to the total for the trail", k[1], g.pendingBonus);
            assertEquals(6, g.scriptStep);
        }
    }

    @Test
    public void theResultPicksItsRewardByRandomSeed() {
        // The step each seed goes to from step 7: 8 (the roulette) only for seeds 1 and 4, and 9
        // for the rest.
        int[] next = {9, 8, 9, 9, 8, 9, 9, 9};
        for (int r = 0; r < 8; r++) {
            Sprite.setActive(false);
            g.randomSeed = r;
            // `scoreA` equal to the table entry means the hit count just reaches it; `scoreB` 3
            // adds extra hits.
            g.scoreA = g.bonusTable[r];
            g.scoreB = 3;
            g.bonusValue = 0;
            g.bonusSpriteId = -1;
            g.scriptStep = 7;
            // Slot 0 is set empty and slots 1 and 2 full, so that filling slot 1 (every seed but
            // 5) and emptying slot 0 (seed 6) can both be seen.
            g.lifeSlots[0] = false;
            g.lifeSlots[1] = g.lifeSlots[2] = true;
            int lives = g.lives, score = g.score;
            g.updateActors();
            assertEquals(next[r], g.scriptStep);
            assertEquals("the result is shown, score waits for step 10", score, g.score);
            assertTrue(shown(33));
            // The expected value per seed: 100 for seeds 0 and 1, `scoreA` + 6 (which is `scoreA`
            // + 2·3) for seed 2, twice that for seed 3, and 0 for seeds 4 to 7.
            int[] value = {100, 100, g.scoreA + 6, 2 * g.scoreA + 12, 0, 0, 0, 0};
            assertEquals("result " + r, value[r], g.bonusValue);
            assertEquals("roulette", r == 1 || r == 4, g.bonusSpriteId != -1 && Sprite.all[g.bonusSpriteId].type == 35);
            assertEquals("slot filled", r != 5, g.lifeSlots[1]);
            assertEquals("slot emptied", r == 6, g.lifeSlots[0]);
            assertEquals("extra life", lives + (r == 7 ? 1 : 0), g.lives);
        }

        // the roulette: 100..400 for result 1, 0..700 otherwise, and it stops by itself
        int[][] cycles = {{1, 300, 400, 100}, {4, 600, 700, 0}};
        // Each row is {seed, start, after one update, after two}: seed 1 goes 300 → 400 → 100,
        // wrapping back, and seed 4 goes 600 → 700 → 0.
        for (int[] k : cycles) {
            g.randomSeed = k[0];
            g.bonusValue = k[1];
            g.scriptStep = 8;
            g.stepTimer = 0;
            g.bonusSpriteId = Sprite.spawn((byte) 35, 40, 224, 0, 0, 0);
            for (int i = 2; i < 4; i++) {
                g.updateActors();
                assertEquals(k[i], g.bonusValue);
                assertEquals(8, g.scriptStep);
            }
            // The timer is put one past 600 / speed (at speed 2 that is 301), so the roulette
            // stops without FIRE and its sprite is cleared.
            g.stepTimer = 600 / g.speed + 1;
            g.updateActors();
            assertEquals(9, g.scriptStep);
            assertEquals(0, Sprite.all[g.bonusSpriteId].type);
        }

        // step 10 adds the hits and the reward; a missed result adds the hits only
        g.scoreA = 8;
        g.scoreB = 3;
        g.bonusValue = 300;
        g.scriptStep = 10;
        int score = g.score;
        g.updateActors();
        assertEquals(score + 8 + 6 + 300, g.score);
        assertEquals(11, g.scriptStep);
        Sprite.setActive(false);
        // With seed 0 and `scoreA` 5, the run goes from step 7 straight to 11 and adds only 5 +
        // 2·3 = 11 for the hits, with no result text.
        g.randomSeed = 0;
        g.scoreA = 5;
        g.scriptStep = 7;
        g.updateActors();
        assertEquals(score + 314 + 5 + 6, g.score);
        assertEquals(11, g.scriptStep);
        assertFalse(shown(33));
    }

    @Test
    public void eachFrameCountsOneHitAndPendingBonusStopsAt165() {
        Actor a = g.actors[0];
        // Actor 0 is spawned at 100, 60 in 8.8 fixed point; its previous position below is where
        // the knock-back returns it to.
        g.spawnActor((byte) 3, 0, (short) 1, 2, 100 << 8, 60 << 8, 0, 0, 24);
        a.prevX = 98 << 8;
        a.prevY = 61 << 8;
        // Both shots are at x 100, just below the actor, and differ in `posY` and `state`, so the
        // test can see that only the first one hits.
        for (int i = 0; i < 2; i++) {
            Sprite t = Sprite.playerShots[i];
            t.type = 2;
            t.posX = 100;
            t.posY = 62 + 2 * i;
            t.auxY = 70;
            t.state = (short) i;
            t.value = 0;
        }
        // One below the cap of 165, so a single hit reaches the cap.
        g.pendingBonus = 164;
        g.checkChallengeHits();
        assertEquals(165, g.pendingBonus);
        assertEquals("the shot is spent", 0, Sprite.playerShots[0].type);
        assertEquals("one hit a frame", 2, Sprite.playerShots[1].type);
        assertEquals("knocked back", 98, a.posX);
        assertEquals(61, a.posY);
        assertEquals("and bounced", 2, a.state);
        assertEquals(0, a.pathSet);
        assertEquals(g.speedTable[0], a.speed);

        // Shot 1 is still live and hits on this call: the count stays at 165, while the actor's
        // own hit count rises to 2 and its path set to 1.
        g.checkChallengeHits();
        assertEquals("capped", 165, g.pendingBonus);
        assertEquals(1, a.pathSet);
        assertEquals(2, a.value);

        // The actor's hit count is put at 32, so the next hit takes the branch where it flies off
        // at `speedTable[31]`.
        a.value = 32;
        Sprite.playerShots[1].type = 2;
        g.checkChallengeHits();
        assertEquals("after 32 hits it flies off", 2, a.pathSet);
        assertEquals(3, a.state);
        assertEquals(g.speedTable[31], a.speed);
    }
}
