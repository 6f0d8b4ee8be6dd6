/*
 * Runs the real game in the emulator, through GameHarness, against one shared GameCanvas. The
 * tests synchronise with it by polling conditions under timeouts rather than by fixed sleeps.
 * Setup and teardown both return to the title and empty the pools and ids that the rule tests
 * write. That way a failed test still leaves a known start for the next one. The play tests
 * confirm whole chains of mode changes, such as mode 6 to 7, 10, 8, 9 and back to 6. The rule
 * tests check single methods against hand-placed sprites and actors.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * The carrier and its riders, the beam and its allies, the obstacle groups, and the
 * rules they rest on. Play tests start a game from the title with FIRE. They place the player while
 * the game runs (with no key held nothing else writes its position; invincible keeps stray enemies
 * from ending a test early) and change other state only while the game sits in its pause menu,
 * where the play frame does not run. Rule tests call the game's methods while it sits on the
 * title. ChallengeTest shares the static helpers.
 */
public class CarrierTest {
    /**
     * Set once by startToTitle. Every helper and test reads the game state through it.
     */
    static GameCanvas g;

    /** Starts the program with a copy of the JAD whose frame time is 10 ms, up to the title. */
    static GameCanvas startToTitle() throws Exception {
        g = GameHarness.startToTitle(10);
        // The harness returns before the title is reached, so this blocks until it is.
        waitTitle();
        return g;
    }

    static void waitTitle() throws Exception {
        // The title counts as reached only when all four hold together. Up to 20 s is allowed,
        // since the program may still be loading.
        GameHarness.waitFor(() -> g.started && g.screenMode == 0 && g.paintState == 29 && g.mode == 1, 20000);
    }

    /** From play (or its pause menu) back to the title through the pause menu: quit, yes. */
    static void toTitle() throws Exception {
        // Cleared first so that invincibility set by a play test never carries into the next test.
        g.invincible = false;
        // If the game is already on the title (screenMode 0), neither branch runs and only the
        // final wait does.
        if (g.screenMode == 1) {
            pause();
        }
        // DOWN moves from the first pause item to the next, and FIRE opens the confirmation.
        // Waiting for menuIndex 6 keeps the second FIRE from landing on the pause menu itself.
        if (g.screenMode == 3 && g.menuIndex == 4) {
            GameHarness.press(GameHarness.DOWN);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.waitFor(() -> g.menuIndex == 6, 3000);
            GameHarness.press(GameHarness.FIRE);
        }
        waitTitle();
    }

    /** FIRE on the title; waits for play (mode 6) after the intro and the formation's entry. */
    static void play() throws Exception {
        GameHarness.press(GameHarness.FIRE);
        // The 30 s limit covers the intro text and the whole formation entry before play reaches
        // mode 6.
        GameHarness.waitFor(() -> g.screenMode == 1 && g.mode == 6, 30000);
    }

    /** The soft key opens the pause menu; the play frame stops until resume(). */
    static void pause() throws Exception {
        GameHarness.press(GameHarness.SOFT_LEFT);
        GameHarness.waitFor(() -> g.screenMode == 3 && g.menuIndex == 4, 3000);
    }

    static void resume() throws Exception {
        GameHarness.press(GameHarness.SOFT_RIGHT);
        // Waiting for nextMode 0 as well means no screen change is still pending when the caller
        // goes on.
        GameHarness.waitFor(() -> g.screenMode == 1 && g.nextMode == 0, 3000);
    }

    /** Holds FIRE down while waiting for the condition (a volley may not outlive a press). */
    static void firing(Callable<Boolean> condition) throws Exception {
        // Pressed and released directly, not through press, so the key stays down for the whole
        // wait.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameHarness.FIRE);
        try {
            GameHarness.waitFor(condition, 3000);
        } finally {
            MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameHarness.FIRE);
        }
    }

    /** Also lets the frame that met a wait's condition finish before the state it left is read. */
    static void waitFrames(int n) throws Exception {
        int f = g.frameCounter;
        // Counts completed frames from the current counter, so n = 1 waits at least until the
        // frame in progress has ended.
        GameHarness.waitFor(() -> g.frameCounter - f >= n, 5000);
    }

    /**
     * Places the player below the target, leading it by its speed, and taps FIRE until done holds.
     * target returns null while it should not be shot.
     */
    static void shoot(Callable<Sprite> target, Callable<Boolean> done, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!done.call()) {
            assertTrue("target not hit in time", System.currentTimeMillis() < end);
            Sprite t = target.call();
            if (t == null) {
                Thread.sleep(5);
                continue;
            }
            // Samples the target's x, waits a frame and measures its x speed per frame. The max(1,
            // …) guards the division if the counter has not moved. Example: 6 units in 2 frames
            // gives vx = 3.
            int x0 = t.posX, f0 = g.frameCounter;
            waitFrames(1);
            int vx = (t.posX - x0) / Math.max(1, g.frameCounter - f0);
            // The player sits 40 units below the target, kept between 120 and 232.
            int y = Math.max(120, Math.min(232, t.posY + 40));
            g.playerY = y;
            // Leads the target by the frames a shot needs to climb from playerY - 8, where
            // Sprite.fire starts it, plus two. Example: y = 232, target at 192 and vx = 3 give (32
            // / 12 + 2) = 4 frames, so x = posX + 12, clamped to 8..216.
            g.playerX = Math.max(8, Math.min(216, t.posX + vx * ((y - 8 - t.posY) / 12 + 2)));
            // A one-frame tap. Each press can start a new volley once a volley id is free, and
            // holding the key would not aim again.
            GameHarness.hold(GameHarness.FIRE, 1);
        }
        // Lets the frame that met done finish before the caller reads state.
        waitFrames(1);
    }

    static Actor carrier() {
        // Slot 42 is the carrier's slot. Sprite.ride also reads the carrier from actors[42].
        return g.actors[42];
    }

    static Sprite flyingCarrier() {
        Actor a = carrier();
        // Returns null in formation (state 0), in state 4, or outside mode 6, so shoot waits
        // instead of firing at it then.
        return a.type == 7 && a.state != 0 && a.state != 4 && g.mode == 6 ? a : null;
    }

    static int countObstacles(int auxX) {
        int n = 0;
        for (Sprite s : Sprite.obstacles) {
            // A negative auxX counts every live obstacle. Otherwise only one group is counted, and
            // each group's obstacles carry the obstacleGroups value it came down with.
            n += s.type != 0 && (auxX < 0 || s.auxX == auxX) ? 1 : 0;
        }
        return n;
    }

    /** Empties what the rule tests place, so the next game starts as a user's would. */
    static void clearPlay() {
        g.clearActors();
        g.clearBullets();
        Sprite.setActive(false);
        Sprite.clearPlayerShots();
        Sprite.clearObstacles();
        Sprite.clearAllies();
        g.allyCount = 0;
        g.obstacleCount = 0;
        // -1 is the "none" value that the Sprite methods check before indexing all with these ids.
        g.beamId = g.itemId = g.spawnIdC = g.spawnIdD = g.tokenId = -1;
        // true marks an empty bonus slot. A caught token sets its slot to false.
        g.lifeSlots[0] = g.lifeSlots[1] = g.lifeSlots[2] = true;
        g.invincible = false;
    }

    /**
     * Runs once, so the program starts a single time for the whole class.
     */
    @BeforeClass
    public static void startProgram() throws Exception {
        startToTitle();
    }

    @Before
    public void atTitle() throws Exception {
        toTitle();
        clearPlay();
    }

    /**
     * Repeats the setup steps so that a test ending mid-play, even by failure, leaves the title
     * behind.
     */
    @After
    public void leave() throws Exception {
        toTitle();
        clearPlay();
    }

    // ---- the carrier and its riders -------------------------------------------------------------

    @Test
    public void carrierShotInFlightReleasesItsPowerUpWhichThePlayerCatches() throws Exception {
        play();
        Actor carrier = carrier();
        assertEquals("the entry script ends with the carrier in slot 42", 7, carrier.type);
        assertEquals(1, carrier.bonusState);
        int rider = g.itemId;
        assertTrue("a power-up rides the carrier", rider != -1);
        // Stage 1 carries item 14 (see the last assertion), which implies levelDesc[0][1] is 1.
        assertEquals("stage 1's item: 13 + levelDesc[0][1]", 13 + g.levelDesc[0][1], Sprite.all[rider].type);
        // Waits for alignSprites to place the rider 16 units above the carrier.
        GameHarness.waitFor(() -> Sprite.all[rider].posX == carrier.posX && Sprite.all[rider].posY == carrier.posY - 16, 3000);

        g.invincible = true;
        // Shoots only while the carrier is in flight. Reaching mode 7 shows the rider has been
        // released.
        shoot(CarrierTest::flyingCarrier, () -> g.mode == 7, 30000);
        assertEquals("the hit releases the rider", 1, Sprite.all[rider].state);
        assertEquals("the second hit destroys the carrier", 0, carrier.type);
        assertFalse(g.wideShots);

        // Sprite.drop leaves mode 7 once the rider is caught or has fallen past 256.
        GameHarness.waitFor(() -> g.mode != 7, 10000);
        waitFrames(1);
        assertEquals("caught: play goes on", 6, g.mode);
        assertEquals(-1, g.itemId);
        assertEquals(0, Sprite.all[rider].type);
        assertEquals("the player drifted down under the item", 232, g.playerY);
        assertTrue("item 14 gives wideShots", g.wideShots);
    }

    @Test
    public void scoreCrossingBringsACarrierWithATokenThatFillsASlotWhenCaught() throws Exception {
        play();
        g.invincible = true;
        // First clears the stage's own carrier and its item. Otherwise the carrier in slot 42
        // would hide the one the score brings in.
        shoot(() -> carrier().type == 7 && g.mode == 6 ? carrier() : null,
                () -> carrier().type == 0 && g.mode == 6 && g.itemId == -1, 30000);

        // Round 0 lets the token fall and round 1 catches it. A miss leaves slot 0 empty, so both
        // rounds expect token 28.
        for (int round = 0; round < 2; round++) {
            boolean catchIt = round == 1;
            pause();
            // Raises the score to the next multiple of 100, for example 1230 to 1300. This is done
            // while paused, so no play frame runs in between.
            g.score = (g.score / 100 + 1) * 100;
            resume();
            // A type 11 marker with value 1 is the one whose end calls clearSpriteTargets and
            // brings in the carrier.
            GameHarness.waitFor(() -> g.spawnIdC != -1 && Sprite.all[g.spawnIdC].type == 11 && Sprite.all[g.spawnIdC].value == 1, 3000);
            GameHarness.waitFor(() -> carrier().type == 7 && g.tokenId != -1, 5000);
            int token = g.tokenId;
            assertEquals("slot 0 is the first to fill", 28, Sprite.all[token].type);
            assertEquals(2, carrier().bonusState);
            assertTrue("the markers bring the carrier in flight", carrier().state != 0);

            shoot(CarrierTest::flyingCarrier, () -> Sprite.all[token].state == 1, 30000);
            assertEquals("no drift for a token", 6, g.mode);
            int x = Sprite.all[token].posX;
            GameHarness.waitFor(() -> {
                // The token's x at release decides the spot. When catching, the player goes under
                // it. Otherwise the player goes to the far side: 200 when the token is left of
                // 112, else 24.
                g.playerX = catchIt ? x : x < 112 ? 200 : 24;
                g.playerY = 232;
                return g.tokenId == -1;
            }, 10000);
            waitFrames(1);
            assertEquals(0, Sprite.all[token].type);
            assertEquals(catchIt ? "caught: slot 0 filled" : "missed: it left, the slot stays empty", !catchIt, g.lifeSlots[0]);
            assertTrue(g.lifeSlots[1] && g.lifeSlots[2]);
        }
    }

    // ---- the beam and the allies ----------------------------------------------------------------

    @Test
    public void beamItemCapturesEnemiesThatBecomeAlliesAndFireWithThePlayer() throws Exception {
        play();
        pause();
        // Swaps stage 1's item 14 for 13, the beam item, while paused so the swap lands before any
        // frame moves it.
        assertEquals(14, Sprite.all[g.itemId].type);
        Sprite.all[g.itemId].type = 13;
        resume();
        g.invincible = true;
        shoot(CarrierTest::flyingCarrier, () -> g.mode == 7, 30000);
        GameHarness.waitFor(() -> g.mode == 10, 10000);
        Sprite beam = Sprite.all[g.beamId];
        assertEquals("the beam rises", 19, beam.type);
        // The beam's value grows by 2 * speed per frame up to 96. 40 leaves room under it for the
        // two enemies placed next.
        GameHarness.waitFor(() -> beam.value >= 40, 3000);

        // two formation enemies dive into the beam; no refill wave may take their emptied slots
        pause();
        g.refillWaves = g.levelDesc[0][3];
        int[] caught = new int[2];
        // Takes the first two formation enemies (types 3 to 6, state 0). Slot 42, the carrier, is
        // never considered.
        for (int i = 0, n = 0; n < 2 && i < 42; i++) {
            Actor a = g.actors[i];
            if (a.type >= 3 && a.type <= 6 && a.state == 0) {
                g.launchActor(i);
                // The position is written in 8.8 fixed point and in whole units, and prevX/prevY
                // too, so all agree on the first frame. With the beam at y 224, they sit at 204
                // and 194.
                a.fixedX = g.playerX << 8;
                a.fixedY = beam.posY - 20 - 10 * n << 8;
                a.posX = a.prevX = g.playerX;
                a.posY = a.prevY = a.fixedY >> 8;
                caught[n++] = i;
            }
        }
        resume();
        // Sprite.beam turns 19 into 20 and sets mode 8 once the beam's counter reaches 160.
        GameHarness.waitFor(() -> g.mode != 10, 5000);
        assertEquals("the beam sinks", 8, g.mode);
        assertEquals(20, beam.type);
        GameHarness.waitFor(() -> g.mode != 8, 5000);
        waitFrames(1);
        // Mode 9 follows only because some actor still had state 6 when the beam ended. Without
        // one, play would return straight to mode 6.
        assertEquals("caught enemies join", 9, g.mode);
        GameHarness.waitFor(() -> g.mode != 9, 10000);
        assertEquals(6, g.mode);
        assertEquals(-1, g.beamId);
        assertTrue("two allies at least", g.allyCount >= 2);
        for (int n = 0; n < 2; n++) {
            assertEquals("the enemy left the formation", 0, g.actors[caught[n]].type);
        }
        for (int k = 0; k < g.allyCount; k++) {
            assertTrue("an ally is a caught enemy", g.allies[k].type >= 3 && g.allies[k].type <= 6);
        }
        // Allies line up at the player's x plus their laneOffsets entry, on the player's row.
        GameHarness.waitFor(() -> g.allies[0].posX == g.playerX + g.laneOffsets[0] && g.allies[1].posX == g.playerX + g.laneOffsets[1]
                && g.allies[0].posY == g.playerY && g.allies[1].posY == g.playerY, 3000);

        g.playerY = 232;
        // one volley: a shot from the player and one from each ally
        firing(() -> {
            for (int v = 0; v < 3; v++) {
                List<Integer> xs = new ArrayList<>();
                for (Sprite t : Sprite.playerShots) {
                    if (t.type == 2 && t.state == v) {
                        xs.add(t.posX);
                    }
                }
                boolean all = xs.size() == 1 + g.allyCount && xs.contains(g.playerX);
                for (int k = 0; k < g.allyCount; k++) {
                    all &= xs.contains(g.allies[k].posX);
                }
                if (all) {
                    return true;
                }
            }
            return false;
        });
    }

    // ---- the obstacle groups --------------------------------------------------------------------

    @Test
    public void obstacleGroupsComeWhenTheFormationRunsLowAndHoldTheStage() throws Exception {
        play();
        g.invincible = true;
        pause();
        // An empty formation is what starts the obstacle groups.
        g.clearActors();
        resume();
        // The first group's auxX equals this full count, because moveObstacles stores
        // obstacleGroups before decrementing it.
        int groups = g.levelTable[g.levelDesc[0][5]][7];
        GameHarness.waitFor(() -> countObstacles(groups) == 4, 3000);
        pause();
        assertTrue(g.obstaclesStarted);
        assertEquals("one group came, the rest wait", groups - 1, g.obstacleGroups);
        assertEquals("each live obstacle counts", 4, g.obstacleCount);
        assertEquals(4, countObstacles(-1));
        resume();
        int[] lowest = {0};
        // Aims at the lowest obstacle of the first group and records its y for the check below.
        shoot(() -> {
            Sprite low = null;
            for (Sprite s : Sprite.obstacles) {
                low = s.type != 0 && s.auxX == groups && (low == null || s.posY > low.posY) ? s : low;
            }
            lowest[0] = low != null ? low.posY : lowest[0];
            return low;
        }, () -> countObstacles(groups) == 0, 5000);
        // Obstacles that fly off are removed only past 264, so a lowest y under 200 shows the
        // group was shot.
        assertTrue("shot down as one group, not flown off", lowest[0] < 200);

        // Waits until every group has come and only the last one, with its four obstacles, is on
        // screen.
        GameHarness.waitFor(() -> g.obstacleGroups == 0 && countObstacles(-1) == 4, 3000);
        assertEquals(4, g.obstacleCount);
        // the formation and its refills are gone: only the last group keeps the stage on
        pause();
        g.clearActors();
        g.clearBullets();
        g.refillWaves = g.levelDesc[0][3];
        g.refillPending = false;
        resume();
        long end = System.currentTimeMillis() + 5000;
        // Polls until the last group has left the screen by itself. Through that time the level
        // must not advance.
        while (g.obstacleCount > 0) {
            assertEquals("no clear while obstacles are left", 0, g.levelNumber);
            assertTrue("the last group never left", System.currentTimeMillis() < end);
            Thread.sleep(2);
        }
        GameHarness.waitFor(() -> g.level == 1, 3000);
        assertEquals("cleared once the last group left", 0, countObstacles(-1));
    }

    // ---- rules, called while the game sits on the title -----------------------------------------

    @Test
    public void markTargetsHoldsEnemiesInTheBeamAndReleasesThoseThatLeave() {
        g.playerX = 120;
        // The beam is at (120, 224) with full height 96.
        g.beamId = Sprite.spawn((byte) 19, 120, 224, 0, 0, 0);
        Sprite.all[g.beamId].value = 96;
        Actor diving = g.actors[5], resting = g.actors[6], carrier = g.actors[42], aside = g.actors[7];
        // Positions are 8.8 fixed point: the diver at (125, 200) in state 1, the resting enemy at
        // (110, 150), the carrier at (120, 200) and another diver at (150, 200).
        g.spawnActor((byte) 3, 5, (short) 1, 2, 125 << 8, 200 << 8, 0, 0, 24);
        g.spawnActor((byte) 4, 6, (short) 0, 2, 110 << 8, 150 << 8, 0, 0, 24);
        g.spawnActor((byte) 7, 42, (short) 1, 2, 120 << 8, 200 << 8, 0, 0, 24);
        g.spawnActor((byte) 3, 7, (short) 1, 2, 150 << 8, 200 << 8, 0, 0, 24);
        // Counter 77 and limit 3 are marker values, checked after capture and release.
        diving.counter = 77;
        g.activeCountLimit = 3;

        g.markTargets();
        assertEquals(6, diving.state);
        assertEquals(1, diving.savedState);
        assertEquals(77, diving.savedCounter);
        assertEquals("held on the player's x", 120, diving.posX);
        assertEquals(6, resting.state);
        assertEquals(0, resting.savedState);
        assertEquals("the carrier is never caught", 1, carrier.state);
        assertEquals("outside the beam", 1, aside.state);
        assertEquals("a caught diver no longer counts as launched", 2, g.activeCountLimit);

        // Moving the diver to y 100 takes it out of the beam. The 999 counter must be replaced by
        // the saved 77.
        diving.posY = 100;
        diving.counter = 999;
        g.markTargets();
        assertEquals("released with its state", 1, diving.state);
        assertEquals("and its counter", 77, diving.counter);
        assertEquals(3, g.activeCountLimit);
        assertEquals(6, resting.state);
        // x 60 takes the resting enemy out of the beam.
        resting.posX = 60;
        g.markTargets();
        assertEquals(0, resting.state);
        assertEquals("a released resting enemy is not counted", 3, g.activeCountLimit);
    }

    @Test
    public void aBulletCostsTheLastAllyInsteadOfThePlayer() {
        g.playerState = 1;
        g.playerX = 120;
        g.playerY = 232;
        g.cooldown = 0;
        int lives = g.lives;
        for (int i = 0; i < 3; i++) {
            g.allies[i].type = 3;
            g.allies[i].posX = 120 + g.laneOffsets[i];
            g.allies[i].posY = 232;
        }
        g.allyCount = 3;
        // Aims a type 8 bullet at ally 0, 4 units above its row (228 in 8.8).
        g.spawnBullet((byte) 8, g.allies[0].posX << 8, 228 << 8, 270);

        g.checkPlayerHit();
        assertEquals(2, g.allyCount);
        assertEquals("the highest-index ally is lost", 0, g.allies[2].type);
        assertEquals("the hit one stays", 3, g.allies[0].type);
        assertEquals(3, g.allies[1].type);
        assertEquals(1, g.playerState);
        assertEquals(lives, g.lives);
        assertEquals(16 / g.speed, g.cooldown);

        g.checkPlayerHit();
        assertEquals("nothing hits during the cooldown", 2, g.allyCount);

        g.cooldown = 0;
        g.clearBullets();
        // A type 0 slot placed on an ally checks that free obstacle slots are ignored.
        Sprite.obstacles[0].type = 0;
        Sprite.obstacles[0].posX = g.allies[0].posX;
        Sprite.obstacles[0].posY = 232;
        g.checkPlayerHit();
        assertEquals("a spent obstacle hits no ally", 2, g.allyCount);
        Sprite.obstacles[3].type = 1;
        Sprite.obstacles[3].posX = g.allies[1].posX;
        Sprite.obstacles[3].posY = 232;
        g.checkPlayerHit();
        assertEquals("any live obstacle does", 1, g.allyCount);
        assertEquals(1, g.playerState);
        // Freed again so the bullet check that follows sees no obstacle.
        Sprite.obstacles[3].type = 0;

        g.cooldown = 0;
        g.allyCount = 0;
        g.allies[0].type = g.allies[1].type = 0;
        g.clearBullets();
        g.spawnBullet((byte) 8, 120 << 8, 228 << 8, 270);
        g.checkPlayerHit();
        assertEquals("without allies the bullet kills", 0, g.playerState);
    }

    @Test
    public void threeFilledBonusSlotsGiveALifeAndFillingStartsOver() {
        int lives = g.lives;
        // Each row is the slot state before one launch, with true as empty. Rows 0 to 2 expect
        // tokens 28, 29 and 30. The all-filled last row gives a life, empties the slots and brings
        // token 28.
        boolean[][] before = {{true, true, true}, {false, true, true}, {false, false, true}, {false, false, false}};
        int[] tokens = {28, 29, 30, 28};
        for (int k = 0; k < 4; k++) {
            g.actors[42].type = 0;
            g.tokenId = -1;
            System.arraycopy(before[k], 0, g.lifeSlots, 0, 3);
            int limit = g.activeCountLimit;
            g.clearSpriteTargets();
            assertEquals(7, g.actors[42].type);
            assertEquals("launched at once", 1, g.actors[42].state);
            assertEquals(limit + 1, g.activeCountLimit);
            assertEquals("token for the first empty slot", tokens[k], Sprite.all[g.tokenId].type);
            assertEquals(2, g.actors[42].bonusState);
            // Removes the token so that repeated launches do not fill the pool.
            Sprite.all[g.tokenId].type = 0;
        }
        assertEquals("all three filled: a life, and slot 0 again", lives + 1, g.lives);
        assertTrue(g.lifeSlots[0] && g.lifeSlots[1] && g.lifeSlots[2]);

        // the challenge reward (result 5) fills the same slots
        g.randomSeed = 5;
        g.scoreA = g.bonusTable[5];
        boolean[][] after = {{false, true, true}, {false, false, true}, {true, true, true}};
        for (int k = 0; k < 3; k++) {
            g.scriptStep = 7;
            g.updateActors();
            assertArrayEquals(after[k], g.lifeSlots);
            assertEquals(9, g.scriptStep);
        }
        assertEquals("the third fill gives a life", lives + 2, g.lives);
        // With all three slots filled, one more reward gives a life and fills slot 0 of the new
        // round.
        g.lifeSlots[0] = g.lifeSlots[1] = g.lifeSlots[2] = false;
        g.scriptStep = 7;
        g.updateActors();
        assertArrayEquals(new boolean[] {false, true, true}, g.lifeSlots);
        assertEquals(lives + 3, g.lives);
    }

    @Test
    public void aShotClearsItsWholeObstacleGroupAndTouchingOneKills() {
        // Group 2 sits at x 40 to 76 on row 100. Group 1 sits at x 140 to 176 on row 60.
        for (int i = 0; i < 8; i++) {
            Sprite s = Sprite.obstacles[i];
            s.type = 1;
            s.auxX = i < 4 ? 2 : 1;
            s.posX = (i < 4 ? 40 : 140) + 12 * (i % 4);
            s.posY = i < 4 ? 100 : 60;
        }
        g.obstacleCount = 8;
        Sprite shot = Sprite.playerShots[0];
        shot.type = 2;
        shot.posX = 52;
        shot.posY = 96;
        // auxY holds the shot's previous y. Moving from 108 to 96 crosses row 100 at x 52, inside
        // group 2.
        shot.auxY = 108;
        shot.state = 0;
        shot.value = 0;
        g.spentVolleys[0] = false;

        g.checkCollisions();
        assertEquals("the whole group is gone", 0, countObstacles(2));
        assertEquals(4, countObstacles(1));
        assertEquals(4, g.obstacleCount);
        assertEquals("the shot is spent", 0, shot.type);
        assertTrue(g.spentVolleys[0]);

        g.playerState = 1;
        // (141, 61) overlaps the obstacle at (140, 60).
        g.playerX = 141;
        g.playerY = 61;
        g.cooldown = 0;
        g.checkPlayerHit();
        assertEquals("touching an obstacle kills", 0, g.playerState);
        boolean explosion = false;
        for (Sprite s : Sprite.all) {
            explosion |= s.type == 22;
        }
        assertTrue(explosion);

        g.playerState = 1;
        // x 137 puts the obstacle at 140 three units right of the ship's centre.
        g.playerX = 137;
        g.checkPlayerHit();
        assertEquals("an obstacle over the ship's right half kills too", 0, g.playerState);
    }
}
