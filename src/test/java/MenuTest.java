/*
 * Drives one run of the real program with keypad keys in a fixed order: choosing a language and
 * sound, loading to the title, the info pages, toggling sound, the exit dialog and a second start.
 * Each test starts where the one before left the game, so `c` and the menu statics carry from test
 * to test. A new `user.home` and the file record store let the second start, made in the same JVM,
 * read the language and sound the first run saved. The waits check the canvas's `menuIndex`,
 * `screenMode` and `paintState` and the `LanguageStrings` page, because key handling runs on the
 * emulator's threads.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The start, the menus and the record store, driven with keys through one run of the real program
 * (the steps follow each other, hence the fixed order), with a file record store in a fresh home
 * directory so that a second start in the same JVM reads what the first one saved.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
    /**
     * Keypad codes as the emulator sends them, taken from `GameHarness`.
     */
    static final int DOWN = GameHarness.DOWN, UP = GameHarness.UP, FIRE = GameHarness.FIRE;
    static final int LEFT_SOFT = GameHarness.SOFT_LEFT, RIGHT_SOFT = GameHarness.SOFT_RIGHT;
    static GameCanvas c;
    static File home;

    @BeforeClass
    public static void freshHome() {
        // A new directory per run, so the record store starts empty.
        home = new File("target/menutest-home-" + System.nanoTime());
        assertTrue(home.mkdirs());
        System.setProperty("user.home", home.getAbsolutePath());
    }

    @AfterClass
    public static void removeHome() {
        delete(home);
    }

    /**
     * Children are deleted first, because `File.delete` fails on a directory that is not empty.
     */
    static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    static void press(int key) throws Exception {
        GameHarness.press(key);
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        GameHarness.waitFor(condition, 5000);
    }

    static void assertTitle() throws Exception {
        // The title is reached once the screen, paint state and next mode all settle at these
        // values.
        waitFor(() -> c.screenMode == 0 && c.paintState == 29 && c.nextMode == 0);
    }

    @Test
    public void a_firstStartAsksLanguageThenSoundThenLoadsToTitle() throws Exception {
        // Started with the file record store, so what is saved lands under the new home directory.
        c = GameHarness.start("--rms", "file");
        waitFor(() -> c.menuIndex == -2 && LanguageStrings.itemLabels[0] != null);
        assertEquals(0, LanguageStrings.page);
        assertArrayEquals(new String[] {"ENGLISH", "DEUTSCH"}, LanguageStrings.itemLabels[0]);
        // DOWN moves to the second language; from then on the texts are checked in it.
        press(DOWN);
        assertEquals(1, LanguageStrings.cursor);
        press(FIRE);
        waitFor(() -> c.menuIndex == -1 && LanguageStrings.page == 1);
        assertEquals("TON?", LanguageStrings.titleLines[1][0]);
        assertArrayEquals(new String[] {"AN", "AUS"}, LanguageStrings.itemLabels[1]);
        assertEquals("a new record starts with sound on", 0, LanguageStrings.cursor);
        press(FIRE);
        waitFor(() -> c.menuIndex == 0);
        GameHarness.waitFor(() -> c.splashImage != null, 10000);
        assertEquals("WIRD GELADEN", c.texts.loading);
        assertEquals(100, c.loadProgress);
        GameHarness.waitFor(() -> c.started, 10000);
        assertTitle();
        // The best score of a new record is 100.
        assertEquals("best score of a new record", 100, c.bestScore);
        assertEquals("REKORD ", c.texts.scoreLabel);
        assertNull(c.splashImage);
        assertNotNull(c.titleImages[0]);
        assertNotNull(c.titleImages[1]);
    }

    @Test
    public void b_infoMenuOpensHelpAndAboutPagesThatScrollAndGoBack() throws Exception {
        // The left soft key on the title opens the info menu.
        press(LEFT_SOFT);
        waitFor(() -> c.screenMode == 3 && c.menuIndex == 1 && LanguageStrings.page == 2);
        assertArrayEquals(new String[] {"HILFE", "ÜBER"}, LanguageStrings.itemLabels[2]);
        press(FIRE);
        waitFor(() -> c.menuIndex == 3);
        assertEquals("help page", 0, ListMenu.selected);
        assertTrue("the help text is longer than the screen", ListMenu.maxScroll[0] > 0);
        // Holding DOWN scrolls the help text; holding UP for three frames plus one per 1024
        // scrolled brings it back to the top.
        GameHarness.hold(DOWN, 3);
        assertTrue(ListMenu.scrollPos > 0 && ListMenu.scrollPos <= ListMenu.maxScroll[0]);
        GameHarness.hold(UP, 3 + ListMenu.scrollPos / 1024);
        assertEquals(0, ListMenu.scrollPos);
        // The right soft key leaves the page, then the info menu, then the title.
        press(RIGHT_SOFT);
        waitFor(() -> c.menuIndex == 1);
        press(DOWN);
        press(FIRE);
        waitFor(() -> c.menuIndex == 3);
        assertEquals("about page", 1, ListMenu.selected);
        assertArrayEquals(new String[] {"%C%Parsec", "%C%ACME", "%C%VERSION 1.0.0"}, ListMenu.items[1]);
        press(RIGHT_SOFT);
        waitFor(() -> c.menuIndex == 1 && LanguageStrings.page == 2);
        press(RIGHT_SOFT);
        assertTitle();
    }

    @Test
    public void c_starTogglesSoundOnTitleAndInMenus() throws Exception {
        // Byte 0 holds the sound choice; it is 1 after the first test picked sound on.
        assertEquals(1, c.midlet.saveData[0]);
        press(GameHarness.STAR);
        // The star key toggles sound and the saved byte together, on the title and inside a menu
        // alike.
        waitFor(() -> c.midlet.saveData[0] == 0 && !c.sound.enabled);
        press(LEFT_SOFT);
        waitFor(() -> c.menuIndex == 1);
        press(GameHarness.STAR);
        waitFor(() -> c.midlet.saveData[0] == 1 && c.sound.enabled);
        press(RIGHT_SOFT);
        assertTitle();
        press(GameHarness.STAR);
        waitFor(() -> c.midlet.saveData[0] == 0 && !c.sound.enabled);
    }

    @Test
    public void d_exitConfirmNoReturnsYesSavesAndEnds() throws Exception {
        // The right soft key on the title opens the exit dialog on page 6.
        press(RIGHT_SOFT);
        waitFor(() -> c.screenMode == 3 && c.menuIndex == 2 && LanguageStrings.page == 6);
        assertArrayEquals(new String[] {"JA", "NEIN"}, LanguageStrings.itemLabels[6]);
        // DOWN then FIRE picks NEIN, which returns to the title without quitting.
        press(DOWN);
        press(FIRE);
        assertTitle();
        assertFalse(c.quitRequested);
        press(RIGHT_SOFT);
        waitFor(() -> c.menuIndex == 2 && LanguageStrings.cursor == 0);
        gaplus game = c.midlet;
        press(FIRE);
        // JA quits the game and the emulator lets go of this MIDlet, so the next start makes a new
        // one.
        waitFor(() -> c.quitRequested && MIDletBridge.getCurrentMIDlet() != game);
    }

    @Test
    public void e_secondStartReadsStoredLanguageAndSound() throws Exception {
        // A new process would start with the class initialisers' values.
        LanguageStrings.page = LanguageStrings.cursor = 0;
        // The same file store is read again, so the saved language and the sound choice carried
        // over from the star test are used.
        c = GameHarness.start("--rms", "file");
        // No key is pressed: the language page must be skipped on its own.
        waitFor(() -> c.menuIndex == -1 && LanguageStrings.page == 1);
        assertEquals("stored language", 1, c.midlet.saveData[5]);
        assertEquals("stored sound off", 0, c.midlet.saveData[0]);
        assertEquals("TON?", LanguageStrings.titleLines[1][0]);
        // The sound page's cursor starts on the stored choice, AUS, because the last star press
        // turned sound off.
        assertEquals("cursor on the stored sound choice (AUS)", 1, LanguageStrings.cursor);
        press(FIRE);
        GameHarness.waitFor(() -> c.started, 10000);
        assertTitle();
        assertEquals("REKORD ", c.texts.scoreLabel);
        assertFalse(c.sound.enabled);
    }
}
