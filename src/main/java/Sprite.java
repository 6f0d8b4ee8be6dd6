/**
 * Pooled screen objects. all holds effects, markers, texts and riders; trails holds the player's
 * shots; sparks holds the obstacle groups. type 0 marks a free slot.
 */
public class Sprite {
    static Sprite[] all;
    static Sprite[] trails;
    static Sprite[] sparks;

    byte type;
    int posX;
    int posY;
    int auxX;
    int auxY;
    int value;
    short state;
    int frameIndex;
    int counter;

    /**
     * Places a sprite in the first free slot of all and returns that slot, or -1 when all are in
     * use.
     */
    static int spawn(byte type, int x, int y, int auxX, int auxY, int frame) {
        for (int i = 0; i < all.length; i++) {
            Sprite s = all[i];
            if (s.type == 0) {
                s.type = type;
                s.posX = x;
                s.posY = y;
                s.auxX = auxX;
                s.auxY = auxY;
                s.frameIndex = frame;
                s.value = 0;
                s.state = 0;
                s.counter = 0;
                return i;
            }
        }
        return -1;
    }

    static void clear(Sprite[] pool) {
        for (int i = pool.length - 1; i >= 0; i--) {
            pool[i].type = 0;
        }
    }

    /** Empties all; the sprites run (advance) only while active. */
    static void setActive(boolean on) {
        clear(all);
        active = on;
    }

    /** Removes the player's shots. */
    static void clearSprites() {
        clear(trails);
    }

    /** Removes the obstacles. */
    static void disableAll() {
        clear(sparks);
    }

    /** Removes the allies. */
    static void resetAll() {
        clear(gaplus.canvas.ghosts);
    }

    static boolean active;

    static void advance() {
    }

    static void moveShots() {
    }

    static void moveTrails() {
    }

    static void alignSprites() {
    }

    static void moveBlasts() {
    }
}
