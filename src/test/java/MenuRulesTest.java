/*
 * Calls the menu cursor, list scrolling, record store, integer packing and text wrapping rules
 * directly, against the game started once at the title with a 50 ms frame. Each test saves the
 * static or record fields it changes and puts them back in a `finally`, so the order of the tests
 * does not matter. The cursor and scroll tests pass key bit masks, not the keypad codes
 * `GameHarness` sends. The record test deletes the real store, so it shows both the defaults and a
 * save and load round trip.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules the menus and the record store rest on, called directly while the running game sits
 * on its title screen (whose frame loop touches none of the fields used here); each test puts
 * back what it changed.
 */
public class MenuRulesTest {
    /**
     * Key bits as `moveCursor` and `scroll` read them, 1 << 17 and 1 << 19.
     */
    static final int UP = 131072, DOWN = 524288;
    static GameCanvas c;

    @BeforeClass
    public static void startToTitle() throws Exception {
        c = GameHarness.startToTitle(50);
    }

    @Test
    public void moveCursorWrapsBothWaysSkipsNullAndDisabledAndSelectsOnlyOnSelectKeys() {
        // The page and cursor are shared statics of the running menus, so they are kept and
        // restored in the `finally`.
        int page = LanguageStrings.page, cursor = LanguageStrings.cursor;
        try {
            // Page 4 is the one no menu uses.
            LanguageStrings.itemLabels[4] = new String[] {"A", null, "C", "D"};
            // Item 1 has no label and item 3 is disabled, so only 0 and 2 can be reached: DOWN
            // goes 0 → 2 → 0 (wrapping past 3), and UP goes 0 → 2 → 0.
            LanguageStrings.disabledFlags[4] = new boolean[] {false, false, false, true};
            LanguageStrings.page = 4;
            LanguageStrings.cursor = 0;
            int[] downs = {2, 0, 2};
            for (int expected : downs) {
                assertFalse(LanguageStrings.moveCursor(DOWN));
                assertEquals(expected, LanguageStrings.cursor);
            }
            int[] ups = {0, 2, 0};
            for (int expected : ups) {
                assertFalse(LanguageStrings.moveCursor(UP));
                assertEquals(expected, LanguageStrings.cursor);
            }
            // Each of these three bits selects without moving the cursor.
            for (int select : new int[] {1048576, 32, 1}) {
                assertTrue("select bit " + select, LanguageStrings.moveCursor(select));
                assertEquals(0, LanguageStrings.cursor);
            }
            assertFalse(LanguageStrings.moveCursor(0));
            assertFalse("'*' does not select", LanguageStrings.moveCursor(1024));
            LanguageStrings.itemLabels[4] = null;
            assertFalse("a page without labels selects nothing", LanguageStrings.moveCursor(1048576));
            assertEquals(0, LanguageStrings.cursor);
        } finally {
            LanguageStrings.itemLabels[4] = null;
            LanguageStrings.disabledFlags[4] = null;
            LanguageStrings.page = page;
            LanguageStrings.cursor = cursor;
        }
    }

    @Test
    public void listMenuScrollStaysWithinZeroAndMaxScroll() {
        int[] maxScroll = ListMenu.maxScroll;
        int selected = ListMenu.selected, pos = ListMenu.scrollPos;
        try {
            ListMenu.maxScroll = new int[] {1500, 0};
            ListMenu.selected = 0;
            ListMenu.scrollPos = 0;
            // Pairs of {key, expected position}: DOWN moves 1024 and is held at 1500 (1024, 1500,
            // 1500); UP goes 1500 − 1024 = 476, then 0, then stays at 0.
            int[] steps = {DOWN, 1024, DOWN, 1500, DOWN, 1500, UP, 476, UP, 0, UP, 0};
            for (int i = 0; i < steps.length; i += 2) {
                ListMenu.scroll(steps[i]);
                assertEquals("step " + i / 2, steps[i + 1], ListMenu.scrollPos);
            }
            ListMenu.selected = 1;
            // `maxScroll` 0 for page 1 keeps the position at 0.
            ListMenu.scroll(DOWN);
            assertEquals("a page that fits does not scroll", 0, ListMenu.scrollPos);
        } finally {
            ListMenu.maxScroll = maxScroll;
            ListMenu.selected = selected;
            ListMenu.scrollPos = pos;
        }
    }

    @Test
    public void loadRecordGivesDefaultsOnAnEmptyStoreAndReadsBackWhatSaveRecordWrote() throws Exception {
        gaplus game = c.midlet;
        // The running game's save bytes are kept and copied back, since `loadRecord` overwrites
        // them.
        byte[] kept = game.saveData.clone();
        try {
            // With no store, `loadRecord` must write the defaults and create a store holding
            // exactly one record.
            RecordStore.deleteRecordStore("gaplus");
            // Filled with 7 first, so every default byte is seen to be written.
            java.util.Arrays.fill(game.saveData, (byte) 7);
            game.loadRecord();
            // Defaults: byte 0 is 1, bytes 1..4 hold 100 big-endian, and byte 5 is −1.
            assertArrayEquals(new byte[] {1, 0, 0, 0, 100, -1}, game.saveData);
            assertEquals(1, RecordStore.openRecordStore("gaplus", false).getNumRecords());

            // A set of bytes unlike the defaults; it is saved, overwritten, then read back
            // unchanged.
            byte[] stored = {0, 0x12, 0x34, 0x56, 0x78, 1};
            System.arraycopy(stored, 0, game.saveData, 0, 6);
            game.saveRecord();
            java.util.Arrays.fill(game.saveData, (byte) 7);
            game.loadRecord();
            assertArrayEquals(stored, game.saveData);
        } finally {
            System.arraycopy(kept, 0, game.saveData, 0, kept.length);
        }
    }

    @Test
    public void writeIntAndReadIntAreBigEndianAndRoundTrip() {
        gaplus game = c.midlet;
        byte[] kept = game.saveData.clone();
        try {
            // `writeInt(1, 100)` puts four bytes at offsets 1..4, high byte first, and leaves
            // bytes 0 and 5 alone.
            game.writeInt(1, 100);
            assertArrayEquals(new byte[] {0, 0, 0, 100}, java.util.Arrays.copyOfRange(game.saveData, 1, 5));
            assertEquals(kept[0], game.saveData[0]);
            assertEquals(kept[5], game.saveData[5]);
            // The sign bit, a negative number, the minimum and −1 all come back unchanged from
            // `readInt`.
            for (int v : new int[] {0x7F80FF01, -123456789, Integer.MIN_VALUE, -1}) {
                game.writeInt(1, v);
                assertEquals(v, game.readInt(1));
            }
        } finally {
            System.arraycopy(kept, 0, game.saveData, 0, kept.length);
        }
    }

    @Test
    public void rewrapBreaksAtSpacesSplitsLongWordsAndKeepsCentrePrefix() {
        // Two pixels plus ten font cells make a line exactly ten characters wide.
        int w = 2 + 10 * BitmapFont.getCellSize(); // ten cells a line
        // Lines break at the last space that fits, an empty line is kept, a word longer than the
        // line is split after ten characters, and a line of exactly ten is left whole.
        assertArrayEquals(new String[] {"AAA BBB", "CCC DDD", "", "ABCDEFGHIJ", "KLMNO", "EXACTLY 10"},
                GameText.rewrap(new String[] {"AAA BBB CCC DDD", "", "ABCDEFGHIJKLMNO", "EXACTLY 10"}, c.font, w, 100));
        // A first word longer than the line is split even when a space follows later: 12 letters
        // give 10 and then "KL MN".
        assertArrayEquals(new String[] {"ABCDEFGHIJ", "KL MN"},
                GameText.rewrap(new String[] {"ABCDEFGHIJKL MN"}, c.font, w, 100));
        // The %C% prefix does not count toward the width and is put again at the start of each
        // line it wraps into.
        assertArrayEquals(new String[] {"%C%AAAA BBBB", "%C%CCCC", "%C%0123456789", "%C%XY"},
                GameText.rewrap(new String[] {"%C%AAAA BBBB CCCC", "%C%0123456789XY"}, c.font, w, 100));
    }
}
