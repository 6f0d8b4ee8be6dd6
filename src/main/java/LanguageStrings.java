/*
 * Holds and draws a paged menu. Each page has an array of title lines, an array of item labels and
 * optional disabled flags, and all pages share one cursor and page index. allocate must run before
 * anything reads the page arrays. moveCursor changes the cursor from key bits. paint uses
 * itemWidth, maxWidth and totalHeight to centre a box and lay out titles and items with
 * BitmapFont, and loadLanguages fills page 0's items with language names.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class LanguageStrings {

    protected static Image icon;
    protected static int iconOffsetX;
    protected static int iconOffsetY;
    protected static int iconWidth;
    protected static int iconHeight;
    static int backColor;
    static int textColor = -1;
    static int itemColor = -1;
    /**
     * Colour for items whose disabled flag is set and that are not under the cursor.
     */
    static int disabledColor = -12303292;
    static int cursorColor = -1;
    static int borderColor = -1;
    static String[][] titleLines;
    static String[][] itemLabels;
    static boolean[][] disabledFlags;
    static int page;
    static int cursor;

    /**
     * Creates only the per-page outer arrays; each page's lines, labels and flags are filled
     * separately and may stay null.
     */
    public static void allocate(int pages) {
        titleLines = new String[pages][];
        itemLabels = new String[pages][];
        disabledFlags = new boolean[pages][];
    }

    /**
     * The icon is drawn by clipping w by h pixels and shifting the image by (ox, oy), which
     * selects a sub-rectangle of icn.
     */
    public static void setIcon(Image icn, int ox, int oy, int w, int h) {
        icon = icn;
        iconOffsetX = ox;
        iconOffsetY = oy;
        iconWidth = w;
        iconHeight = h;
    }

    /**
     * Returns true when any bit of the select mask is set. Otherwise one of the two direction
     * masks moves the cursor up or down, wrapping at both ends and skipping null or disabled
     * items. At least one non-null, enabled item must exist on the page, or the skip loop keeps
     * cycling.
     */
    public static boolean moveCursor(int keys) {
        boolean selected = false;
        if (itemLabels[page] != null) {
            if ((keys & 1048609) != 0) {
                selected = true;
            } else if ((keys & 131072) != 0) {
                do {
                    if (cursor > 0) {
                        --cursor;
                    } else {
                        cursor = itemLabels[page].length - 1;
                    }
                } while (itemLabels[page][cursor] == null || ((disabledFlags[page] != null) && disabledFlags[page][cursor]));
            } else if ((keys & 524288) != 0) {
                do {
                    if (cursor < itemLabels[page].length - 1) {
                        ++cursor;
                    } else {
                        cursor = 0;
                    }
                } while (itemLabels[page][cursor] == null || ((disabledFlags[page] != null) && disabledFlags[page][cursor]));
            }
        }
        return selected;
    }

    /**
     * Width of the widest label in cells of the active BitmapFont size, plus the icon and a
     * 2-pixel gap. Labels of 4 and 7 characters with 8-pixel cells and a 10-pixel icon give 56 +
     * 12 = 68; a page with no items returns 0.
     */
    public static int itemWidth(Font fn) {
        int w = 0;
        int maxw = 0;
        String[] items;
        if ((items = itemLabels[page]) == null) {
            return maxw;
        }
        int q = items.length - 1;
        while (q >= 0) {
            if (items[q] != null) {
                w = items[q].length() * BitmapFont.getCellSize();
                if (w > maxw) {
                    maxw = w;
                }
            }
            --q;
        }
        maxw += iconWidth + 2;

        return maxw;
    }

    /**
     * Each title line must be non-null, unlike item labels.
     */
    public static int maxWidth(Font fn) {
        int w = 0;
        int maxw = itemWidth(fn);
        if (titleLines[page] != null) {
            String[] lines = titleLines[page];
            int p = lines.length - 1;
            while (p >= 0) {
                w = lines[p].length() * BitmapFont.getCellSize();
                if (w > maxw) {
                    maxw = w;
                }
                --p;
            }
        }
        return maxw;
    }

    /**
     * Adds the title lines, a 6-pixel gap after them, 1 pixel between title lines and 2 between
     * items. Two titles and three items with 8-pixel cells give 6 + 1 + 40 + 4 = 51.
     */
    public static int totalHeight(Font fn) {
        int tlen = titleLines[page] != null ? titleLines[page].length : 0;
        int llen = itemLabels[page] != null ? itemLabels[page].length : 0;
        return (tlen > 0 ? 6 : 0) + (tlen > 0 ? (tlen - 1) * 1 : 0) + (tlen + llen) * BitmapFont.getCellSize() + (llen > 0 ? 2 * (llen - 1) : 0);
    }

    public static void paint(Graphics g, Font fn, int w, int h, boolean decoration, boolean alt) {
        int x = 0;
        int y = 0;
        int bw = 0;
        int bh = 0;

        // A backColor of -1 skips both the background and the border.
        if (backColor != -1) {
            if (itemLabels != null && decoration) {
                if (alt) {
                    g.setColor(0xff505050);
                    g.setStrokeStyle(Graphics.DOTTED);
                    // Odd rows start 2 pixels in, so the dotted lines are staggered.
                    for (int i = h - 1; i >= 0; --i) {
                        g.drawLine((i & 1) << 1, i, w, i);
                    }
                    g.setStrokeStyle(Graphics.SOLID);
                }
                bw = maxWidth(fn) + 8;
                bh = totalHeight(fn) + 8;
                // Subtraction binds tighter than >>, so this is (w - bw) / 2.
                x = w - bw >> 1;
                y = h - bh >> 1;
            } else {
                bw = w;
                bh = h;
            }
            g.setColor(backColor);
            g.fillRect(x, y, bw, bh);

            if (decoration) {
                g.setColor(borderColor);
                g.drawRect(x, y, bw - 1, bh - 1);
            }
        }
        if (itemLabels == null) {
            return;
        }
        int i;
        int llen = itemLabels[page] != null ? itemLabels[page].length : 0;
        int tlen = titleLines[page] != null ? titleLines[page].length : 0;
        int cSize = BitmapFont.getCellSize();

        g.setFont(fn);

        // Content is centred on totalHeight without the 8-pixel margin, so it sits 4 pixels inside
        // the box at top and bottom.
        y = h - totalHeight(fn) >> 1;

        g.setColor(textColor);

        for (i = 0; i < tlen; ++i) {
            if (i > 0) {
                ++y;
            }
            BitmapFont.drawText(g, titleLines[page][i], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
            y += cSize;
        }
        if (tlen > 0) {
            y += 6;
        }
        int maxw = itemWidth(fn);

        for (i = 0; i < llen; ++i) {
            x = w - maxw >> 1;
            if (itemLabels[page][i] != null) {
                String clipped = itemLabels[page][i];
                if (cursor == i) {
                    g.setColor(cursorColor);
                    if (icon != null) {
                        // The icon is centred vertically in the item's cell.
                        g.clipRect(x, y + (cSize - iconHeight >> 1), iconWidth, iconHeight);
                        g.drawImage(icon, x - iconOffsetX, y + (cSize - iconHeight >> 1) - iconOffsetY, Graphics.TOP | Graphics.LEFT);
                        g.setClip(GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipWidth, GameCanvas.clipHeight);
                    }
                } else {
                    g.setColor(disabledFlags[page] != null && disabledFlags[page][i] ? disabledColor : itemColor);
                }
                BitmapFont.drawText(g, clipped, x + (iconWidth + 2), y, Graphics.LEFT | Graphics.TOP);
            }
            // A null label still takes a row, matching totalHeight.
            y += cSize + 2;
        }
    }

    public static void rewrapTitle(int p, Font fn, int w, int h) {
        // Replaces page p's title lines with the result of GameText.rewrap for the given font and
        // area.
        titleLines[p] = GameText.rewrap(titleLines[p], fn, w, h);
    }

    public static void rewrapAll(Font fn, int w, int h) {
        int o = titleLines.length - 1;
        while (o >= 0) {
            if (titleLines[o] != null) {
                rewrapTitle(o, fn, w, h);
            }
            --o;
        }
    }

    /**
     * The property holds two-letter codes three characters apart, so a value of length 8 such as
     * "en,fr,de" gives 8 / 3 + 1 = 3 entries. Each code is found by scanning the even entries of
     * codeTable, and a code not in the table runs past its end and throws. The returned array gets
     * the matched entry (the code followed by a loading message), while page 0's items get the
     * language name, so allocate must have run first.
     */
    public static String[] loadLanguages(MIDlet instance) {
        String codes = instance.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
        String[] codeTable = {
            "csNAHR\u00c1V\u00c1N\u00cd", "\u010cE\u0160TINA",
            "daINDLAESER", "DANSK",
            "deWIRD GELADEN...", "DEUTSCH",
            "enNOW LOADING", "ENGLISH",
            "esCARGANDO", "ESPA\u00d1OL",
            "frCHARGEMENT", "FRAN\u00c7AIS",
            "itCARICAMENTO", "ITALIANO",
            "nlNU LADEN", "NEDERLANDS",
            "zhNOW LOADING", "中文",
            "ja\u304a\u5f85\u3061\u304f\u3060\u3055\u3044", "\u65e5\u672c\u8a9e"
        };
        String[] available = new String[(codes.length() / 3) + 1];
        itemLabels[0] = new String[available.length];
        for (int i = 0; i < available.length; ++i) {
            available[i] = codes.substring(i * 3, 2 + i * 3);
            int k = 0;
            while (true) {
                if (codeTable[k].charAt(0) == available[i].charAt(0) && codeTable[k].charAt(1) == available[i].charAt(1)) {
                    break;
                }
                k += 2;
            }
            available[i] = codeTable[k];
            itemLabels[0][i] = codeTable[k + 1];
        }
        return available;
    }
}
