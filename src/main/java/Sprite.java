/**
 * Pooled screen objects. all holds effects, markers, texts, riders and the beam; playerShots holds
 * the player's shots; obstacles holds the obstacle groups. type 0 marks a free slot. Positions are
 * world units (half screen pixels).
 */
public class Sprite {
    static Sprite[] all;
    static Sprite[] playerShots;
    static Sprite[] obstacles;
    /** Sprites run (advance) only while a stage is on. */
    static boolean active;

    /** Lifetime of each sprite type in speed-1 frames; 0 keeps it until something removes it. */
    static final int[] LIFE = {
        0, 0, 0, 0, 0, 0, 0, 0, 0, 32, 64, 64, 0, 0, 0, 0, 0, 0, 0, 0,
        0, 320, 64, 0, 48, 0, 128, 192, 0, 0, 0, 128, 0, 0, 0, 0, 0, 0, 0, 0
    };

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

    /** Empties all; its sprites run only while on. */
    static void setActive(boolean on) {
        clear(all);
        active = on;
    }

    /** Removes the player's shots. */
    static void clearPlayerShots() {
        clear(playerShots);
    }

    /** Removes the obstacles. */
    static void clearObstacles() {
        clear(obstacles);
    }

    /** Removes the allies. */
    static void clearAllies() {
        clear(gaplus.canvas.allies);
    }

    /**
     * Runs the frames and lifetimes of the effects, markers and texts, and the beam, with what
     * their ends set off; counts comboTimer down.
     */
    static void advance() {
        if (!active) {
            return;
        }
        GameCanvas c = gaplus.canvas;
        if (c.comboTimer > 0 && --c.comboTimer == 0) {
            c.comboCount = 0;
        }
        for (int i = 0; i < all.length; i++) {
            Sprite s = all[i];
            if (s.type == 0) {
                continue;
            }
            s.counter += c.speed;
            switch (s.type) {
                case 9:
                case 22:
                    s.frameIndex = s.counter * 8 / LIFE[s.type];
                    break;
                case 10:
                case 11:
                    s.frameIndex = (s.counter >> 3) & 7;
                    break;
                case 19:
                case 20:
                    beam(c, s);
                    break;
                case 35:
                    s.frameIndex = (s.counter >> 3) & 1;
                    break;
                default:
                    break;
            }
            if (LIFE[s.type] > 0 && s.counter >= LIFE[s.type]) {
                end(c, i, s);
            }
        }
        // A marker's id goes back to -1 once its sprite has ended or was cleared.
        c.spawnIdA = live(c.spawnIdA, 10);
        c.spawnIdB = live(c.spawnIdB, 10);
        c.spawnIdC = live(c.spawnIdC, 11);
        c.spawnIdD = live(c.spawnIdD, 11);
    }

    static int live(int id, int type) {
        return id != -1 && all[id].type == type ? id : -1;
    }

    static void end(GameCanvas c, int i, Sprite s) {
        byte type = s.type;
        s.type = 0;
        switch (type) {
            case 11:
                // a marker placed by updateTargets brings in the carrier with its token
                if (s.value == 1) {
                    c.clearSpriteTargets();
                }
                break;
            case 21:
                if (c.bonusId == i) {
                    c.bonusId = -1;
                }
                break;
            case 22:
                // the player's explosion is over: the next ship, or the end of the game
                if (--c.lives > 0) {
                    c.playerState = 1;
                    c.playerX = 120;
                    c.playerY = 232;
                    c.pausedFlag = false;
                    c.cooldown = 192 / c.speed;
                    // mode 11, then mode 4: in play, entry step 14 brings the carrier back; during
                    // the entry, it goes on after the group being placed, so no slot is placed twice
                    if (c.mode != 4 && c.mode != 5) {
                        c.scriptStep = 14;
                    } else if ((c.scriptStep & 1) == 0 && c.scriptSubStep >= 2) {
                        c.scriptStep++;
                    }
                    c.modeTimer = 0;
                    c.mode = 11;
                } else {
                    c.lives = 0;
                    spawn((byte) 27, 0, 120, 0, 0, 0);
                }
                break;
            case 26:
            case 31:
                // the stage text ends the intro: formation (mode 4) or challenge stage (mode 14)
                c.modeTimer = 0;
                c.mode = type == 26 ? 4 : 14;
                break;
            case 27:
                c.modeTimer = 0;
                c.mode = 0;
                c.requestedMode = 2;
                break;
            default:
                break;
        }
    }

    /**
     * The beam above the player: it rises in mode 10 (sprite 19), then sinks in mode 8 (sprite
     * 20). Once gone, play goes on with the caught enemies as allies (mode 9), or in mode 6.
     */
    static void beam(GameCanvas c, Sprite s) {
        s.posX = c.playerX;
        s.frameIndex = (s.counter >> 2) & (s.type == 19 ? 1 : 3);
        if (s.type == 19) {
            s.value = Math.min(96, s.value + 2 * c.speed);
            if (s.counter >= 160) {
                s.type = 20;
                c.modeTimer = 0;
                c.mode = 8;
            }
            return;
        }
        s.value -= 2 * c.speed;
        if (s.value <= 0) {
            s.type = 0;
            c.beamId = -1;
            c.modeTimer = 0;
            c.mode = 6;
            for (int a = 0; a < c.actors.length; a++) {
                if (c.actors[a].type != 0 && c.actors[a].state == 6) {
                    c.mode = 9;
                }
            }
        }
    }

    /** The carrier's riders: a released one falls; the player catches it or it leaves. */
    static void moveRiders() {
        GameCanvas c = gaplus.canvas;
        for (int i = 0; i < all.length; i++) {
            Sprite s = all[i];
            if (s.state == 1 && (s.type >= 13 && s.type <= 18 || s.type >= 28 && s.type <= 30)) {
                drop(c, i, s);
            }
        }
    }

    static void drop(GameCanvas c, int i, Sprite s) {
        s.posY += c.speed;
        boolean caught = c.playerState != 0 && Math.abs(s.posX - c.playerX) < 8 && Math.abs(s.posY - c.playerY) < 8;
        if (!caught && s.posY <= 256) {
            return;
        }
        byte type = s.type;
        s.type = 0;
        if (c.itemId == i) {
            c.itemId = -1;
        }
        if (c.tokenId == i) {
            c.tokenId = -1;
        }
        if (c.mode == 7) {
            c.modeTimer = 0;
            c.mode = 6;
        }
        if (c.pendingCue != -1) {
            c.requestCue(c.pendingCue);
            c.pendingCue = -1;
        }
        if (caught) {
            c.playCue(25);
            switch (type) {
                case 13:
                    c.beamId = spawn((byte) 19, c.playerX, c.playerY - 8, 0, 0, 0);
                    if (c.beamId != -1) {
                        c.modeTimer = 0;
                        c.mode = 10;
                    }
                    break;
                case 14:
                    c.wideShots = true;
                    break;
                case 15:
                    c.speedBoostFlag = true;
                    break;
                case 16:
                    c.bulletCount = 16;
                    break;
                case 17:
                    c.piercingShots = true;
                    break;
                case 18:
                    c.wideShots = true;
                    c.piercingShots = true;
                    break;
                default:
                    // a bonus token (28..30) fills its slot
                    c.lifeSlots[type - 28] = false;
                    break;
            }
        }
    }

    /**
     * Keeps the carrier's markers on its formation slot and its riders on the carrier; a rider
     * whose carrier is gone leaves.
     */
    static void alignSprites() {
        GameCanvas c = gaplus.canvas;
        for (int i = 0; i < all.length; i++) {
            Sprite s = all[i];
            if (s.type == 11) {
                s.posX = c.scrollX + s.auxX >> 8;
                s.posY = c.scrollY + s.auxY >> 8;
            }
        }
        c.itemId = ride(c, c.itemId);
        c.tokenId = ride(c, c.tokenId);
    }

    static int ride(GameCanvas c, int id) {
        if (id == -1 || all[id].state != 0) {
            return id;
        }
        Actor carrier = c.actors[42];
        if (carrier.type != 7) {
            all[id].type = 0;
            return -1;
        }
        all[id].posX = carrier.posX;
        all[id].posY = carrier.posY - 16;
        all[id].frameIndex = carrier.frameIndex;
        return id;
    }

    /**
     * Moves the player's shots up; 5 or FIRE fires a volley from the player and each ally. A
     * volley takes an id (state, an index of spentVolleys) that no shot in flight holds.
     */
    static void movePlayerShots() {
        GameCanvas c = gaplus.canvas;
        for (int i = 0; i < playerShots.length; i++) {
            Sprite t = playerShots[i];
            if (t.type != 0) {
                t.counter++;
                t.auxY = t.posY;
                t.posY -= 6 * c.speed;
                if (t.posY < -8) {
                    t.type = 0;
                }
            }
        }
        if ((c.pressedKeys & 0x00100020) == 0 || c.playerState == 0) {
            return;
        }
        volley:
        for (int v = 0; v < c.spentVolleys.length; v++) {
            for (int i = 0; i < playerShots.length; i++) {
                if (playerShots[i].type != 0 && playerShots[i].state == v) {
                    continue volley;
                }
            }
            c.spentVolleys[v] = false;
            fire(c, c.playerX, v);
            for (int g = 0; g < c.allyCount; g++) {
                if (c.allies[g].type != 0) {
                    fire(c, c.allies[g].posX, v);
                }
            }
            return;
        }
    }

    static void fire(GameCanvas c, int x, int v) {
        for (int i = 0; i < playerShots.length; i++) {
            Sprite t = playerShots[i];
            if (t.type == 0) {
                t.type = 2;
                t.posX = x;
                t.posY = c.playerY - 8;
                t.auxY = t.posY;
                t.state = (short) v;
                t.value = c.piercingShots ? 1 : 0;
                t.counter = 0;
                return;
            }
        }
    }

    /**
     * Obstacle groups: while obstacleGroups groups are left, one comes down every obstacleTimer
     * frames; each live obstacle counts in obstacleCount, and a group's obstacles share auxX.
     */
    static void moveObstacles() {
        GameCanvas c = gaplus.canvas;
        for (int i = 0; i < obstacles.length; i++) {
            Sprite s = obstacles[i];
            if (s.type != 0) {
                s.posY += 2 * c.speed;
                s.frameIndex = (++s.counter >> 3) & 3;
                if (s.posY > 264) {
                    s.type = 0;
                    c.obstacleCount--;
                }
            }
        }
        if (c.obstacleGroups > 0 && --c.obstacleTimer <= 0) {
            int x = 16 + (c.random.nextInt() & Integer.MAX_VALUE) % 164;
            for (int k = 0, i = 0; k < 4 && i < obstacles.length; i++) {
                Sprite s = obstacles[i];
                if (s.type == 0) {
                    s.type = 1;
                    s.posX = x + 12 * k++;
                    s.posY = -8;
                    s.auxX = c.obstacleGroups;
                    s.counter = 0;
                    c.obstacleCount++;
                }
            }
            c.obstacleGroups--;
            c.obstacleTimer = 96 / c.speed;
        }
    }
}
