/*
 * Builds the texts of one language: German when the code is "de", English for any other code. The
 * chosen table is read by position. The first seventeen entries go into this object's fields. The
 * rest go into static menu, help and challenge-reward arrays that other classes read, so each new
 * GameText replaces those texts for the whole program. rewrap separately splits text lines to fit
 * a width measured in BitmapFont cells.
 */
import javax.microedition.lcdui.Font;

/**
 * The texts of one language, chosen by its two-letter code. The constructor also fills the menu
 * pages of LanguageStrings (1 sound, 2 info, 3 quit, 5 quit confirm, 6 exit confirm) and the
 * help and about pages of ListMenu.
 */
public class GameText {
    /** Reward names of the challenge stage, by randomSeed % 8; painted before stage. */
    static String[] stageNames;

    String loading, scoreLabel, hiScoreText, pressStart;
    String ready, flash, gameOver, paused;
    String continueText, player, stage, bonusCaption, bonus;
    String replayText, firstText, extraText, bonusLabel;

    public GameText(String code) {
        // code.equals is called on the argument, so a null code throws instead of falling back to
        // English. Both tables must keep the same 40 entries in the same order, because every use
        // below reads them by fixed index.
        String[] t = code.equals("de") ? new String[] {
            "WIRD GELADEN", "REKORD ", "EXTRA BEI 30000 70000", "5 DRÜCKEN",
            "SPIELENDE", "NEUER REKORD!", "GAME OVER", "BONUSRUNDE",
            "TREFFER", "SUMME", "BONUS", "BONUS", "FEUER DRÜCKEN",
            "MARKE ERHALTEN", "MARKE VERLOREN", "EXTRASCHIFF", "GESAMT",
            "TON?", "AN", "AUS", "INFO", "HILFE", "ÜBER", "PAUSE", "HILFE", "BEENDEN",
            "SPIEL BEENDEN?", "JA", "NEIN", "PROGRAMM BEENDEN?", "JA", "NEIN",
            "FEST", "ROULETTE", "DOPPEL", "DREIFACH", "GLÜCKS", "MARKEN", "PECH", "LEBENS"
        } : new String[] {
            "NOW LOADING", "HI-SCORE ", "EXTEND 30000 70000", "PRESS 5 TO START",
            "GAME OVER", "NEW RECORD!", "GAME OVER", "CHALLENGE STAGE",
            "NUMBER OF HITS", "TOTAL", "BONUS", "BONUS", "PRESS FIRE",
            "TOKEN GAINED", "TOKEN LOST", "EXTRA SHIP", "BONUS TOTAL",
            "SOUND?", "ON", "OFF", "INFO", "HELP", "ABOUT", "PAUSE", "HELP", "QUIT",
            "QUIT GAME?", "YES", "NO", "EXIT?", "YES", "NO",
            "FIXED", "ROULETTE", "DOUBLE", "TRIPLE", "LUCKY", "TOKEN", "UNLUCKY", "LIFE"
        };
        // Indices 0 to 16 are read by position alone, so an entry moved in one table changes which
        // field receives it.
        loading = t[0];
        scoreLabel = t[1];
        hiScoreText = t[2];
        pressStart = t[3];
        ready = t[4];
        flash = t[5];
        gameOver = t[6];
        paused = t[7];
        continueText = t[8];
        player = t[9];
        stage = t[10];
        bonusCaption = t[11];
        bonus = t[12];
        replayText = t[13];
        firstText = t[14];
        extraText = t[15];
        bonusLabel = t[16];
        // Each page except 4 takes one title and two item labels, in order. Page 1 takes
        // t[17..19], page 2 t[20..22], page 3 t[23..25], page 5 t[26..28] and page 6 t[29..31].
        // That leaves i at 32, where the reward names begin. The two i++ inside one initializer
        // run left to right, so the item order follows the table.
        for (int p = 1, i = 17; p <= 6; p++) {
            if (p != 4) {
                LanguageStrings.titleLines[p] = new String[] {t[i++]};
                LanguageStrings.itemLabels[p] = new String[] {t[i++], t[i++]};
            }
        }
        // Entries 32 to 39 are the eight reward names. The copy relies on the loop above having
        // used exactly 17 to 31.
        stageNames = new String[8];
        System.arraycopy(t, 32, stageNames, 0, 8);
        // t[21] and t[22] are the two item labels of page 2, reused here as the help and about
        // titles.
        ListMenu.titles = new String[] {t[21], t[22]};
        // The second inner array is empty, so the about page has no body lines in either language.
        ListMenu.items = code.equals("de") ? new String[][] {{
            "ZIEL: ZERSTÖRE ALLE FEINDE EINES SEKTORS.",
            "",
            "2 4 6 8 ODER PFEILE: BEWEGEN. 1 3 7 9: SCHRÄG.",
            "5 ODER FEUER: SCHIESSEN.",
            "*: TON AN/AUS.",
            "LINKE TASTE: PAUSE.",
            "",
            "TRIFF DEN TRÄGER IM FLUG: SEIN FRACHTGUT FÄLLT. FANG ES FÜR MEHR FEUERKRAFT ODER EINE BONUSMARKE. DREI MARKEN GEBEN EIN SCHIFF.",
            "",
            "EIN STRAHL FÄNGT FEINDE, DIE DANN AN DEINER SEITE KÄMPFEN.",
            "",
            "IN DEN BONUSRUNDEN ZÄHLT JEDER TREFFER."
        }, {}} : new String[][] {{
            "GOAL: DESTROY EVERY ENEMY OF A SECTOR.",
            "",
            "2 4 6 8 OR ARROWS: MOVE. 1 3 7 9: DIAGONALS.",
            "5 OR FIRE: SHOOT.",
            "*: SOUND ON/OFF.",
            "LEFT SOFT KEY: PAUSE.",
            "",
            "HIT THE CARRIER IN FLIGHT TO DROP ITS CARGO. CATCH IT FOR MORE FIREPOWER OR A BONUS TOKEN. THREE TOKENS GIVE A SHIP.",
            "",
            "A BEAM CATCHES ENEMIES, WHO THEN FIGHT AT YOUR SIDE.",
            "",
            "IN THE CHALLENGE STAGES EVERY HIT COUNTS."
        }, {}};
    }

    /**
     * Wraps each line at spaces to the width in BitmapFont cells, breaking words longer than a
     * line. A line starting with "%C%" keeps the prefix on every piece.
     */
    static String[] rewrap(String[] lines, Font fn, int w, int h) {
        // The character limit is the width less 2, divided by the cell size. For example, w = 130
        // with 8-wide cells gives 16 characters. The "%C%" prefix is not counted, so a prefixed
        // piece can run three characters longer.
        int max = (w - 2) / BitmapFont.getCellSize();
        java.util.Vector out = new java.util.Vector();
        for (int i = 0; i < lines.length; i++) {
            String prefix = lines[i].startsWith("%C%") ? "%C%" : "";
            String rest = lines[i].substring(prefix.length());
            do {
                int cut = rest.length();
                if (cut > max) {
                    // Breaks at the last space at or before index max, which leaves the space at
                    // the start of the remainder. A cut of 0 or -1 means no usable space, so a
                    // long word is split hard at max. Example: with max 10, "AAAA BBBBBBBB"
                    // becomes "AAAA", then "BBBBBBBB".
                    cut = rest.lastIndexOf(' ', max);
                    if (cut <= 0) {
                        cut = max;
                    }
                }
                out.addElement(prefix + rest.substring(0, cut));
                // trim drops the leading space left by the cut. Because the loop is do-while, an
                // empty input line still produces one piece (the prefix alone), which keeps blank
                // lines in the help text.
                rest = rest.substring(cut).trim();
            } while (rest.length() > 0);
        }
        String[] result = new String[out.size()];
        out.copyInto(result);
        return result;
    }
}
