/*
 * Drives one running game with key presses, through the emulator's display, from the title through
 * a stage, a hit, a clear, the pause menu and game over. The tests run in name order, and each one
 * relies on the state the previous one left. toPlay brings the game back to play with the player
 * on, pressUntil repeats a key press until its effect shows, and holdUntil keeps a key down. A
 * Watch thread samples the canvas every millisecond, recording screen/mode changes and sprite
 * types so that short-lived states are not missed. Starting a new Watch ends the one before it.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * The stage flow and play, driven with keys through one running program: new game, move, fire,
 * dives and enemy fire, a hit and the return, stage clear, the pause menu, game over. The tests
 * run in name order and each one starts from where the previous one left the game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarness {
    /**
     * Shared by every test; each one continues from the state the previous test left.
     */
    static GameCanvas c;

    @BeforeClass
    public static void startGame() throws Exception {
        c = startToTitle(15);
    }

    @AfterClass
    public static void stopWatch() {
        // Clearing current ends the loop of the last Watch thread.
        Watch.current = null;
    }

    /** Gets to play (mode 6, player on): from the title a new game, the title ships skipped. */
    static void toPlay() throws Exception {
        // Skipped when the game is already in play with no screen change pending; otherwise it
        // waits for the title, starts a game, and sets modeTimer to 10000.
        if (c.screenMode != 1 || c.nextMode != 0) {
            waitFor(() -> c.screenMode == 0 && c.nextMode == 0 && c.paintState == 29, 20000);
            pressUntil(FIRE, () -> c.screenMode == 1);
            waitFor(() -> c.screenMode == 1 && c.mode == 1, 5000);
            c.modeTimer = 10000;
        }
        // In both cases this waits for mode 6 with the player on.
        waitFor(() -> c.screenMode == 1 && c.nextMode == 0 && c.mode == 6 && c.playerState != 0, 30000);
    }

    /** Presses the key again while the game has not seen it (a press between two frames is lost). */
    static void pressUntil(int code, Callable<Boolean> done) throws Exception {
        // Up to five presses, 1500 ms each; the fifth failure is thrown.
        for (int n = 1;; n++) {
            press(code);
            try {
                waitFor(done, 1500);
                return;
            } catch (AssertionError e) {
                if (n == 5) {
                    throw e;
                }
            }
        }
    }

    /** Holds the key until the condition holds, and five frames more. */
    static void holdUntil(int code, Callable<Boolean> done) throws Exception {
        // Presses through the emulator's display directly, so the key stays down until
        // keyReleased.
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(code);
        try {
            waitFor(done, 15000);
            Thread.sleep(5 * frameMillis());
        } finally {
            // Released even when the wait fails, so a stuck key cannot carry into the next test.
            d.keyReleased(code);
        }
        // Gives the game three frames to see the release.
        Thread.sleep(3 * frameMillis());
    }

    /** Samples the game every millisecond: screen/mode changes and the sprite types seen. */
    static class Watch extends Thread {
        /**
         * The newest Watch; creating another makes the old one's loop check fail, so it stops.
         */
        static volatile Watch current;
        /**
         * Synchronized because the sampler thread adds entries while the test thread copies the
         * list.
         */
        final List<String> modes = Collections.synchronizedList(new ArrayList<String>());
        /**
         * Indexed by sprite type masked to 0..63; an entry stays true once that type has been
         * seen.
         */
        final boolean[] seen = new boolean[64];
        /**
         * Set once any player shot of type 2 is seen, and never cleared.
         */
        volatile boolean shot;

        Watch() {
            // Daemon, so a watcher that is still running does not keep the JVM alive.
            setDaemon(true);
            current = this;
            start();
        }

        public void run() {
            String last = "";
            while (current == this) {
                String m = c.screenMode + "/" + c.mode;
                // Only changes are recorded, so the list is the sequence of screen/mode states.
                if (!m.equals(last)) {
                    modes.add(m);
                    last = m;
                }
                for (Sprite s : Sprite.all) {
                    seen[s.type & 63] = true;
                }
                for (Sprite s : Sprite.playerShots) {
                    shot |= s.type == 2;
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        /** The screen/mode pairs appear in this order (others may come between). */
        void assertModes(String... expected) throws Exception {
            long end = System.currentTimeMillis() + 2000;
            for (;;) {
                List<String> got = new ArrayList<String>(modes);
                int k = 0;
                // Counts how many expected pairs occur in order as a subsequence: [1/0, 1/1, 1/2,
                // 1/6] against expected 1/1, 1/6 gives k = 2.
                for (String m : got) {
                    if (k < expected.length && m.equals(expected[k])) {
                        k++;
                    }
                }
                // the sampler may lag behind the test's own poll
                if (k == expected.length || System.currentTimeMillis() > end) {
                    // Passes as soon as all are matched; otherwise it fails after 2 s, showing the
                    // list.
                    assertEquals("modes " + Arrays.asList(expected) + " in " + got, expected.length, k);
                    return;
                }
                Thread.sleep(20);
            }
        }
    }

    /**
     * Live actors are those of nonzero type; tests compare this count with activeCount.
     */
    static int liveActors() {
        int n = 0;
        for (Actor a : c.actors) {
            n += a.type != 0 ? 1 : 0;
        }
        return n;
    }

    /**
     * First sprite of the given type, or null if none.
     */
    static Sprite sprite(int type) {
        for (Sprite s : Sprite.all) {
            if (s.type == type) {
                return s;
            }
        }
        return null;
    }

    /** An enemy bullet (type 8, as tryFireBullet fires it) just above the player, heading down. */
    static void shootPlayer() throws Exception {
        // Waits for cooldown 0 with the player on; invincible is cleared so the hit counts.
        waitFor(() -> c.cooldown == 0 && c.playerState == 1, 10000);
        c.invincible = false;
        // Coordinates are 8.8 fixed point; (playerY - 6) is shifted, since - binds before <<, and
        // 270 heads straight down.
        assertNotEquals(-1, c.spawnBullet((byte) 8, c.playerX << 8, c.playerY - 6 << 8, 270));
        // Raised by hand alongside the spawn, so the count includes this bullet.
        c.activeBullets++;
    }

    @Test
    public void a_fireOnTitleStartsIntroThenStageTextThenFormationThenPlay() throws Exception {
        // Started before the press, so the modes from the title onward are recorded.
        Watch w = new Watch();
        pressUntil(FIRE, () -> c.screenMode == 1);
        waitFor(() -> c.screenMode == 1 && c.mode == 1, 3000);
        waitFor(() -> w.seen[28] && w.seen[29] && w.seen[30], 5000);
        waitFor(() -> c.screenMode == 1 && c.mode == 6, 30000);
        // Screen 1 passes through modes 1 to 6 in this order.
        w.assertModes("1/1", "1/2", "1/3", "1/4", "1/5", "1/6");
        assertTrue("stage text PARSEC", w.seen[26]);
        // Counter 0 is stage 1.
        assertEquals("PARSEC 1", 0, c.cycleCounter);
        assertTrue("entry markers", w.seen[10]);
        // every formation slot filled once with the type of its slot, at its slot's offset
        for (int i = 0; i <= 42; i++) {
            // Slots 0-19 take type 3, 20-29 type 4, 30-37 type 5, 38-41 type 6 and slot 42 type 7:
            // 43 slots, matching activeCount.
            int type = i < 20 ? 3 : i < 30 ? 4 : i < 38 ? 5 : i < 42 ? 6 : 7;
            assertEquals("slot " + i, type, c.actors[i].type);
            assertEquals("slot " + i, c.positionTable[i][0], c.actors[i].auxX);
            assertEquals("slot " + i, c.positionTable[i][1], c.actors[i].auxY);
        }
        assertEquals(43, c.activeCount);
        assertEquals(1, c.playerState);
    }

    @Test
    public void b_arrowKeysMoveThePlayerWithinBounds() throws Exception {
        toPlay();
        c.invincible = true;
        // Holds the lowest and highest x the player may reach.
        int[] bounds = c.moveBounds[0];
        holdUntil(RIGHT, () -> c.playerX == bounds[1]);
        assertEquals(bounds[1], c.playerX);
        holdUntil(LEFT, () -> c.playerX == bounds[0]);
        assertEquals(bounds[0], c.playerX);
        // The player's y stays between 120 and 232.
        holdUntil(UP, () -> c.playerY == 120);
        assertEquals(120, c.playerY);
        holdUntil(DOWN, () -> c.playerY == 232);
        assertEquals(232, c.playerY);
        // Centers the player again for the next tests.
        c.playerX = 120;
    }

    @Test
    public void c_fireShotFliesUpAndDestroysAnEnemy() throws Exception {
        toPlay();
        c.invincible = true;
        Actor target = null;
        // Looks in slots 10-19 for a type 3 enemy still in formation (state 0).
        for (int i = 10; i < 20 && target == null; i++) {
            target = c.actors[i].type == 3 && c.actors[i].state == 0 ? c.actors[i] : null;
        }
        assertNotNull("an enemy of the front row in formation", target);
        // Puts the player directly under the target.
        c.playerX = target.posX;
        int score = c.score, count = c.activeCount;
        Watch w = new Watch();
        pressUntil(FIRE, () -> w.shot);
        waitFor(() -> c.activeCount < count, 3000);
        waitFor(() -> w.seen[9], 1000);
        assertTrue("a shot (playerShots type 2)", w.shot);
        assertTrue(c.score > score);
        // Exactly one actor is gone, and the score has risen.
        assertEquals(count - 1, liveActors());
    }

    @Test
    public void d_enemiesDiveAndShoot() throws Exception {
        toPlay();
        c.invincible = true;
        c.playerX = 120;
        // First waits for a live actor in state 1, then for an enemy bullet of type 8.
        waitFor(() -> {
            for (Actor a : c.actors) {
                if (a.type != 0 && a.state == 1) {
                    return true;
                }
            }
            return false;
        }, 20000);
        waitFor(() -> {
            for (Sprite b : c.bullets) {
                if (b.type == 8) {
                    return true;
                }
            }
            return false;
        }, 30000);
    }

    @Test
    public void e_hitCostsAShipAndThePlayerReturnsToTheSameFormation() throws Exception {
        toPlay();
        int lives = c.lives;
        // A snapshot of the slot types, to compare with the formation after the player returns.
        byte[] types = new byte[48];
        for (int i = 0; i < 48; i++) {
            types[i] = c.actors[i].type;
        }
        Watch w = new Watch();
        shootPlayer();
        waitFor(() -> c.playerState == 0, 5000);
        // The player's explosion is a type 22 sprite at the player's x.
        Sprite blast = sprite(22);
        assertNotNull("player explosion", blast);
        assertEquals(c.playerX, blast.posX);
        waitFor(() -> c.mode == 11, 10000);
        assertEquals(lives - 1, c.lives);
        waitFor(() -> c.mode == 6 && c.playerState == 1, 20000);
        // After a hit, play goes through mode 11 and then 4 and 5 back to 6, with no stage text.
        w.assertModes("1/6", "1/11", "1/4", "1/5", "1/6");
        for (int i = 0; i < 42; i++) {
            assertEquals("slot " + i, types[i], c.actors[i].type);
        }
        // Slot 42 is filled again with type 7.
        assertEquals(7, c.actors[42].type);
        // activeCount matches the live actors, so no slot was placed twice.
        assertEquals("no slot placed twice", liveActors(), c.activeCount);
        assertEquals(lives - 1, c.lives);
        c.invincible = true;
    }

    @Test
    public void f_clearingTheStageStartsTheNextStage() throws Exception {
        toPlay();
        c.invincible = true;
        int level = c.level;
        Watch w = new Watch();
        // every refill wave done and every enemy shot, as destroyActor counts them
        c.refillWaves = c.levelDesc[level][3];
        for (Actor a : c.actors) {
            a.type = 0;
        }
        c.activeCount = 0;
        c.activeCountLimit = 0;
        waitFor(() -> c.mode == 3 && c.level == level + 1, 30000);
        // A clear goes from 6 through 2 to 3, the stage text.
        w.assertModes("1/6", "1/2", "1/3");
        assertEquals(1, c.level);
        assertEquals("PARSEC 2", 1, c.cycleCounter);
        assertNotNull("stage text", sprite(26));
        toPlay();
        // The new stage fills all 43 slots again.
        assertEquals(43, c.activeCount);
    }

    @Test
    public void g_hideNotifyInPlayOpensTheQuitMenu() throws Exception {
        toPlay();
        // The same pair of calls the device makes around an interruption; returning opens the
        // pause menu on page 3 at menu 4.
        c.hideNotify();
        c.showNotify();
        assertEquals(3, c.nextMode);
        assertEquals(3, LanguageStrings.page);
        assertEquals(4, c.menuIndex);
        waitFor(() -> c.screenMode == 3, 5000);
        // The right soft key leaves the menu and play continues in mode 6.
        press(SOFT_RIGHT);
        waitFor(() -> c.screenMode == 1 && c.nextMode == 0, 5000);
        assertEquals(6, c.mode);
    }

    @Test
    public void h_pauseMenuResumesShowsHelpAndQuitsToTitle() throws Exception {
        toPlay();
        c.invincible = true;
        int score = c.score, lives = c.lives, x = c.playerX;
        press(SOFT_LEFT);
        waitFor(() -> c.screenMode == 3, 5000);
        assertEquals(3, c.nextMode);
        assertEquals(3, LanguageStrings.page);
        assertEquals(4, c.menuIndex);
        // The menu keeps the mode it interrupted.
        assertEquals(6, c.savedMode);
        // modeStart is read at the pause, and modeTimer must continue from it within 100 after
        // resuming.
        int wave = c.waveIndex, timer = c.modeStart;
        // Ten frames pass while paused, and waveIndex must not change during them.
        Thread.sleep(10 * frameMillis());
        assertEquals("the game stands still", wave, c.waveIndex);
        press(SOFT_RIGHT);
        waitFor(() -> c.screenMode == 1 && c.nextMode == 0, 5000);
        assertEquals(6, c.mode);
        assertTrue("mode timer resumed", c.modeTimer >= timer && c.modeTimer < timer + 100);
        assertEquals(score, c.score);
        assertEquals(lives, c.lives);
        assertEquals(x, c.playerX);
        // waveIndex changes again once play resumes.
        waitFor(() -> c.waveIndex != wave, 5000);

        press(SOFT_LEFT);
        waitFor(() -> c.menuIndex == 4, 5000);
        // Fire on the first item opens help (menu 5, list entry 0); the right soft key goes back
        // to menu 4.
        pressUntil(FIRE, () -> c.menuIndex == 5);
        assertEquals("help page", 0, ListMenu.selected);
        press(SOFT_RIGHT);
        waitFor(() -> c.menuIndex == 4, 5000);
        // The second item leads to the quit confirmation on page 5, and fire there returns to the
        // title.
        pressUntil(DOWN, () -> LanguageStrings.cursor == 1);
        pressUntil(FIRE, () -> c.menuIndex == 6);
        assertEquals("quit confirm", 5, LanguageStrings.page);
        pressUntil(FIRE, () -> c.screenMode == 0 && c.nextMode == 0);
        waitFor(() -> c.paintState == 29, 3000);
    }

    @Test
    public void i_losingTheLastLifeEndsInGameOverAndStoresTheBestScore() throws Exception {
        toPlay();
        int best = c.bestScore;
        // Raising the score past the best makes bestScore follow it during play.
        c.score = best + 150;
        waitFor(() -> c.bestScore == best + 150, 5000);
        // With one life left, the next hit ends the game.
        c.lives = 1;
        Watch w = new Watch();
        shootPlayer();
        // A type 27 sprite appears once the last life is lost.
        waitFor(() -> w.seen[27], 5000);
        assertEquals(0, c.lives);
        // Game over shows screen 2, then the title again.
        waitFor(() -> c.screenMode == 2, 10000);
        waitFor(() -> c.screenMode == 0 && c.paintState == 29, 20000);
        assertEquals(best + 150, c.bestScore);
        assertEquals(best + 150, c.midlet.readInt(1));
        // read back from the record store
        c.midlet.writeInt(1, 0);
        c.midlet.loadRecord();
        assertEquals(best + 150, c.midlet.readInt(1));
    }
}
