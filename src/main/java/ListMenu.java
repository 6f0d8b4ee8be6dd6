/*
 * Draws one scrollable page of text lines chosen by selected. The page has a centred title,
 * markers above and below when more content exists, and lines clipped to the area between them.
 * Scroll positions are kept in 8.8 fixed point, so a scroll step of 1024 moves 4 pixels.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class ListMenu {
    static String[] titles;
    static String[][] items;
    static int[] maxScroll;
    static int selected;
    static int scrollPos;
    static int backColor;
    static int itemColor = 0xFFFFFF;
    static int titleColor = 0xFFFFFF;
    static Font font;

    /**
     * One of the two direction bits moves the view up or down, clamped to 0 and to the page's
     * maxScroll.
     */
    public static void scroll(int b) {
        int scr = 0;
        if ((b & 131072) != 0) {
            scr = scrollPos - 1024;
            scrollPos = scr > 0 ? scr : 0;
        } else if ((b & 524288) != 0) {
            scr = scrollPos + 1024;
            scrollPos = scr < maxScroll[selected] ? scr : maxScroll[selected];
        }
    }

    /**
     * The visible height is h minus (1 + cell) * 2 + cell, the rows taken by the title and
     * markers. With 8-pixel cells, h = 160 and 20 lines, the result is 160 + 38 - 134 = 64, stored
     * as 64 << 8 = 16384.
     */
    public static void computeScroll(int selected, int h) {
        int cellSize = 0;
        cellSize = BitmapFont.getCellSize();
        h -= ((1 + BitmapFont.getCellSize() << 1) + cellSize);
        // Sized lazily from items, so items must be set before the first call.
        if (maxScroll == null) {
            maxScroll = new int[items.length];
        }
        int i = items[selected].length;
        maxScroll[selected] = i * cellSize + (i - 1) * 2 - h;
        if (maxScroll[selected] < 0) {
            maxScroll[selected] = 0;
        }
        maxScroll[selected] = maxScroll[selected] << 8;
    }

    public static void setFont(int i, Font fn, int w, int h) {
        font = fn;
        items[i] = GameText.rewrap(items[i], fn, w, h);
        computeScroll(i, h);
    }

    public static void rewrapAll(Font fn, int w, int h) {
        int i = items.length - 1;
        while (i >= 0) {
            setFont(i, fn, w, h);
            --i;
        }
    }

    public static void paint(Graphics g, int w, int h) {
        int y = 0;
        int cSize = BitmapFont.getCellSize();
        int contentH = h - ((1 + BitmapFont.getCellSize() << 1) + y + cSize);

        if (backColor != -1) {
            g.setColor(backColor);
            g.fillRect(0, 0, w, h);
        }

        y = 1;

        g.setColor(titleColor);
        if (titles[selected] != null) {
            BitmapFont.drawText(g, titles[selected], w >> 1, y, Graphics.HCENTER | Graphics.TOP);
        }
        g.setColor(itemColor);
        y += cSize + 0;
        if (scrollPos > 0) {
            BitmapFont.drawGlyph(g, w - cSize >> 1, y, 62);
        }
        y += ((0 + BitmapFont.getCellSize()));
        int start = y;
        int end = y + contentH;

        if (scrollPos < maxScroll[selected]) {
            BitmapFont.drawGlyph(g, w - cSize >> 1, end, 63);
        }

        // The list clip goes into GameCanvas's fields because BitmapFont restores the clip from
        // them after each cell. kerning is negative, so the clip extends upward to keep the raised
        // accent marks of the first row.
        GameCanvas.clipX = 1;
        GameCanvas.clipY = y + BitmapFont.kerning;
        GameCanvas.clipWidth = w - 2;
        GameCanvas.clipHeight = contentH - BitmapFont.kerning;
        g.setClip(GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipWidth, GameCanvas.clipHeight);
        y -= scrollPos >> 8;

        int i = 0;
        // Rows step cSize + 2; rows ending above start are skipped, and drawing stops once a row
        // begins at or below end. A "%C%" prefix centres the line and is stripped.
        for (; i < items[selected].length && y < end; ++i, y += 2 + cSize) {
            if (y + cSize >= start) {
                String s = items[selected][i];
                if (s.indexOf("%C%") == 0) {
                    BitmapFont.drawText(g, s.substring("%C%".length()), w >> 1, y, Graphics.HCENTER | Graphics.TOP);
                } else {
                    BitmapFont.drawText(g, s, 1, y, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
        // Resets the shared clip to the whole screen for later drawing.
        GameCanvas.clipX = 0;
        GameCanvas.clipY = 0;
        GameCanvas.clipWidth = w;
        GameCanvas.clipHeight = h;
        g.setClip(GameCanvas.clipX, GameCanvas.clipY, GameCanvas.clipWidth, GameCanvas.clipHeight);
    }
}
