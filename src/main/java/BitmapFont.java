/*
 * Draws text and numbers from bitmap glyph sheets, one sheet per cell size. It works by clipping
 * the graphics context to one cell and drawing the whole sheet offset so the wanted cell lands
 * inside the clip. loadImages fills the per-size tables and must run before any drawing.
 * setCellSize then picks the active sheet, the cell size and the accent offset that every draw
 * call reads. The drawing colour chooses the image slot of the active set: white selects slot 1, a
 * colour found in the set's palette selects its position plus 2, and anything else uses slot 0.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class BitmapFont {
    /**
     * When true, drawing ignores the current colour and always uses image slot 0.
     */
    public static boolean noPalette;
    /**
     * Vertical offset for the second, accent pass of a letter, so the mark is drawn that many
     * pixels higher than the base letter.
     */
    static int kerning;
    static int cellSize;
    /**
     * Index into codes, glyphs and palettes of the active size, found by setCellSize.
     */
    static int currentIndex;
    /**
     * Cell size of each set by index; an entry whose image failed to load keeps the default 0.
     */
    static int[] codes;
    /**
     * Per set, the colours that select extra image slots: a match at position i picks
     * glyphs[set][i + 2].
     */
    static int[][] palettes;
    static Image[][] glyphs;

    public static void loadImages(int[] sizes, int size) {
        codes = new int[sizes.length];
        glyphs = new Image[sizes.length][];
        palettes = new int[sizes.length][];
        int i = sizes.length - 1;

        while (i >= 0) {
            int n = sizes[i];
            glyphs[i] = new Image[2];

            try {
                // The file name is built from the size, so size 12 reads /t1_12.png; an
                // IOException is swallowed, leaving that set's slots null and its code 0.
                Image languageMap = Image.createImage(new StringBuffer().append("/t1_").append(n).append(".png").toString());
                glyphs[i][1] = languageMap;
                // Slots 0 and 1 hold the same image here, so default-colour and white drawing both
                // use this sheet.
                glyphs[i][0] = glyphs[i][1];
                codes[i] = n;
            } catch (IOException ex) {
            }

            --i;
        }

        // The requested size must be among those loaded, or setCellSize runs past the end of codes
        // and throws ArrayIndexOutOfBoundsException.
        setCellSize(size);
    }

    /**
     * Returns slot 1 of a loaded size by linear search of codes, with the same precondition as
     * setCellSize.
     */
    public static Image getImage(int sz) {
        int i = -1;

        while (codes[++i] != sz) {
        }

        return glyphs[i][1];
    }

    public static int getCellSize() {
        return cellSize;
    }

    public static void setCellSize(int sz) {
        int i;
        for (i = 0; codes[i] != sz; ++i) {
        }

        currentIndex = i;
        cellSize = sz;
        kerning = (sz > 8 ? -3 : -1);
    }

    /**
     * The sheet is 16 cells wide, so with 8-pixel cells n = 62 is column 14, row 3: srcX = 112 and
     * srcY = 24, the sheet is drawn at (x - 112, y - 24), and only the 8x8 clip at (x, y) shows.
     */
    public static void drawGlyph(Graphics g, int x, int y, int n) {
        int srcX = (n % 16) * cellSize;
        int srcY = (n / 16) * cellSize;
        int colorIndex = 0;
        int rgb = g.getColor();

        // The palette search runs from the end, so if a colour appears twice the higher position
        // wins.
        if (!noPalette) {
            if (rgb == 0xffffff) {
                colorIndex = 1;
            } else if (palettes != null && palettes[currentIndex] != null) {
                int i = palettes[currentIndex].length - 1;

                while (i >= 0) {
                    if (palettes[currentIndex][i] == rgb) {
                        colorIndex = i + 2;
                        break;
                    }

                    --i;
                }
            }
        }

        // clipRect intersects with the current clip, so the cell also stays inside whatever
        // GameCanvas clip is active.
        g.clipRect(x, y, BitmapFont.cellSize, BitmapFont.cellSize);
        g.drawImage(glyphs[BitmapFont.currentIndex][colorIndex], x - srcX, y - srcY, Graphics.TOP | Graphics.LEFT);
        // The clip is restored from GameCanvas's fields rather than from a saved value, so a
        // caller that narrows the clip must also store it there, as ListMenu.paint does.
        g.setClip(GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipWidth, GameCanvas.clipHeight);
    }

    /**
     * Draws the digits with the last one at x, moving left one cell per digit; digits use cells 0
     * to 9. For 305 it draws 5 at x, 0 at x - cellSize and 3 at x - 2 * cellSize, and the do-while
     * makes 0 draw a single 0.
     */
    public static void drawNumber(Graphics g, int n, int x, int y) {
        do {
            int digit = n % 10;
            n /= 10;
            drawGlyph(g, x, y, digit);
            x -= cellSize;
        } while (n != 0);

    }

    /**
     * text must be a String or a char[], since any other type fails the cast; the whole text is
     * drawn.
     */
    public static void drawText(Graphics g, Object text, int x, int y, int anchor) {
        int len;
        if (text instanceof String) {
            len = ((String) text).length();
        } else {
            len = ((char[]) text).length;
        }

        drawTextRange(g, text, 0, len, x, y, anchor);
    }

    /**
     * Draws len characters starting at offset, upper-cased, one cell each. Each character code is
     * mapped to a sheet cell, and accented letters are drawn as a base letter plus a raised mark
     * in the same cell position. Nothing is drawn when the active set has no image for the chosen
     * colour slot.
     */
    public static void drawTextRange(Graphics g, Object text, int offset, int len, int x, int y, int anchor) {
        int rgb = g.getColor();
        int extraCode = 0;
        int colorIndex = 0;
        String str = null;
        char[] arr = null;

        if (text instanceof String) {
            str = (String) text;
        } else {
            arr = (char[]) text;
        }

        if (!noPalette) {
            if (rgb == 0xffffff) {
                colorIndex = 1;
            } else if (palettes != null && palettes[currentIndex] != null) {
                int i = palettes[currentIndex].length - 1;

                while (i >= 0) {
                    if (palettes[currentIndex][i] == rgb) {
                        colorIndex = i + 2;
                        break;
                    }

                    --i;
                }
            }
        }

        if (glyphs != null && glyphs[currentIndex][colorIndex] != null) {
            boolean hasExtra = false;
            int dy = 0;
            int imgY = 16;
            // Horizontal anchoring assumes every character is one cell wide: with 5 characters and
            // 8-pixel cells, HCENTER at x = 64 starts drawing at 64 - 20 = 44.
            int beyond = len * cellSize;

            if ((anchor & Graphics.RIGHT) != 0) {
                x -= beyond;
            } else if ((anchor & Graphics.HCENTER) != 0) {
                x -= beyond >> 1;
            }

            // Without TOP, y is taken as the bottom edge and moved up one cell, whatever other
            // vertical flag is set.
            if ((anchor & Graphics.TOP) == 0) {
                y -= cellSize;
            }

            int i = offset;
            int end = offset + len;

            while (i < end) {
                int ch;
                if (hasExtra) {
                    // second pass over the same letter: draw its accent mark slightly shifted up
                    dy = kerning;
                    // Accent cells start at 69, so extraCode picks the mark: code 193 gives
                    // extraCode 1 and accent cell 70.
                    imgY = 69 + extraCode;
                    hasExtra = false;
                } else {
                    dy = 0;

                    if (str != null) {
                        ch = str.charAt(i);
                    } else {
                        ch = arr[i];
                    }

                    // Upper-casing first lets one table serve both cases.
                    ch = Character.toUpperCase(ch) & 0xFFFF;
                    // Digits map to cells 0 to 9 and letters A to Z to cells 17 to 42; for example
                    // 'C' (67) becomes 17 + 2 = 19.
                    if (48 <= ch && ch <= 57) {
                        imgY = 0 + (ch - 48);
                    } else if (65 <= ch && ch <= 90) {
                        imgY = 17 + (ch - 65);
                    } else {
                        // Codes 224 to 255 that remain after upper-casing are moved down 32 so
                        // they share the 192 to 223 cases below.
                        if (ch >= 224 && ch <= 255) {
                            ch -= 32;
                        }

                        switch (ch) {
                            case 32:
                                imgY = 16;
                                break;
                            case 33:
                                imgY = 43;
                                break;
                            case 34:
                                imgY = 10;
                                break;
                            case 35:
                                imgY = 46;
                                break;
                            case 58:
                            case 59:
                                imgY = 55 + (ch - 58);
                                break;
                            case 39:
                                imgY = 11;
                                break;
                            case 40:
                            case 41:
                            case 42:
                                imgY = 48 + (ch - 40);
                                break;
                            case 44:
                            case 45:
                            case 46:
                            case 47:
                                imgY = 51 + (ch - 44);
                                break;
                            case 60:
                                imgY = 12;
                                break;
                            case 61:
                                imgY = 57;
                                break;
                            case 62:
                                imgY = 13;
                                break;
                            case 63:
                                imgY = 58;
                                break;
                            case 64:
                                imgY = 79;
                                break;
                            case 91:
                            case 92:
                            case 93:
                                imgY = 59 + (ch - 91);
                                break;
                            case 94:
                                imgY = 62;
                                break;
                            case 124:
                                imgY = 63;
                                break;
                            case 191:
                                imgY = 45;
                                break;
                            case 161:
                                imgY = 76;
                                break;
                            // 196 is moved to 195 and falls through, giving base cell 64 with
                            // extraCode 3, so accent cell 72.
                            case 196:
                                --ch;
                            case 192:
                            case 193:
                            case 194:
                                imgY = 64;
                                hasExtra = true;
                                extraCode = ch - 192;
                                break;
                            case 199:
                                imgY = 77;
                                break;
                            case 209:
                                imgY = 78;
                                break;
                            // 214 becomes 213 and falls through, giving base cell 67 and extraCode
                            // 3.
                            case 214:
                                --ch;
                            case 210:
                            case 211:
                            case 212:
                                imgY = 67;
                                hasExtra = true;
                                extraCode = ch - 210;
                                break;
                            // 366 is rewritten to 221 and falls through, giving base cell 68,
                            // extraCode 4 and accent cell 73.
                            case 366:
                                ch = 'Ý';
                            case 217:
                            case 218:
                            case 219:
                            case 220:
                                imgY = 68;
                                hasExtra = true;
                                extraCode = ch - 217;
                                break;
                            // 282 is rewritten to 205 and falls through, giving base cell 65 and
                            // extraCode 5.
                            case 282:
                                ch = 'Í';
                            case 200:
                            case 201:
                            case 202:
                            case 203:
                                imgY = 65;
                                hasExtra = true;
                                extraCode = ch - 200;
                                break;
                            case 204:
                            case 205:
                            case 206:
                            case 207:
                                imgY = 66;
                                hasExtra = true;
                                extraCode = ch - 204;
                                break;
                            // These letters reuse the plain letter's cell (here cell 42, the same
                            // as 'Z') and add accent cell 74 (69 + 5) on the second pass.
                            case 381:
                                imgY = 42;
                                hasExtra = true;
                                extraCode = 5;
                                break;
                            case 352:
                                imgY = 35;
                                hasExtra = true;
                                extraCode = 5;
                                break;
                            case 268:
                                imgY = 19;
                                hasExtra = true;
                                extraCode = 5;
                                break;
                            case 270:
                                imgY = 20;
                                hasExtra = true;
                                extraCode = 5;
                                break;
                            case 327:
                                imgY = 30;
                                hasExtra = true;
                                extraCode = 5;
                                break;
                            case 344:
                                imgY = 34;
                                hasExtra = true;
                                extraCode = 5;
                                break;
                            case 356:
                                imgY = 36;
                                hasExtra = true;
                                extraCode = 5;
                                break;
                            case 8222:
                                imgY = 47;
                                break;
                            case 221:
                                imgY = 41;
                                hasExtra = true;
                                extraCode = 1;
                                break;
                            case 223:
                                imgY = 14;
                                break;
                            case 169:
                                imgY = 44;
                                break;
                            case 176:
                                imgY = 73;
                                break;
                            case 170:
                                imgY = 75;
                                break;
                            // Unlisted codes draw cell 16, the same cell used for a space.
                            default:
                                imgY = 16;
                        }
                    }
                }

                // imgY is a cell index, not a pixel row: the cell is column imgY % 16, row imgY /
                // 16, shifted by dy on the accent pass.
                g.clipRect(x, y + dy, cellSize, cellSize);
                g.drawImage(glyphs[currentIndex][colorIndex], x - (imgY % 16) * cellSize, y + dy - (imgY / 16) * cellSize, Graphics.TOP | Graphics.LEFT);
                g.setClip(GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipWidth, GameCanvas.clipHeight);

                // While hasExtra is set, neither x nor i advance, so the next iteration draws the
                // mark over the same cell before moving on.
                if (!hasExtra) {
                    x += cellSize;
                    ++i;
                }
            }
            // Re-applies the colour read at the start when slot 0 was used.
            if (colorIndex == 0) {
                g.setColor(rgb);
            }
        }
    }
}
