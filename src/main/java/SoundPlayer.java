/*
 * Loads sound resources into memory one per call and plays them through a single Nokia Sound
 * object. Whether a new request may cut off the current sound depends on priority and elapsed
 * time. The durations table serves as each clip's length, both when judging whether the current
 * sound has finished and when timing loop restarts. Looping is emulated: play records a stop time,
 * and checkExpiry must be called regularly to replay the sound once that time passes. playingFlags
 * remembers a looping sound so enable and resume can start it again.
 */
import com.nokia.mid.sound.Sound;

import java.io.InputStream;

public class SoundPlayer {
    private long lastStart;
    private long stopTime = Long.MAX_VALUE;
    /**
     * Time in milliseconds each sound is treated as lasting, indexed like data.
     */
    private final int[] durations = {
        6600, 1950, 0, 0, 1950, 6700, 2700, 14200, 600, 2500, 1700, 2000, 4900, 600,
        1100, 800, 600, 2700, 3000, 2500, 2400, 1300, 1300, 0, 1300, 4500, 1600
    };
    String[] names;
    final byte[][] data = new byte[durations.length][];
    int[] priorities;
    int[] loops;
    /**
     * True only for the last-played sound when it loops; stop and stopAll clear it.
     */
    private boolean[] playingFlags = new boolean[durations.length];
    private int[] volumes;
    protected Sound player;
    protected boolean enabled = true;
    protected boolean paused = false;
    protected int current;
    int loadIndex;
    byte[] buffer = new byte[250];

    /**
     * Call repeatedly: each call reads the next named resource and returns the new loadIndex, or 0
     * once every entry has been processed. A resource that cannot be opened or read leaves its
     * data entry null, which play then ignores.
     */
    public int loadNext() {
        if (this.loadIndex < this.priorities.length) {
            int offset = 0;
            int total = 0;
            String file;
            if ((file = this.names[this.loadIndex]) != null) {
                try {
                    InputStream res = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(file).toString());
                    int read;
                    // All reads share one buffer of 250 bytes, doubled whenever a resource fills
                    // it.
                    do {
                        // For example, a 600-byte resource fills 250 bytes, grows to 500, fills
                        // that, grows to 1000 and ends with total 600.
                        if (total == this.buffer.length) {
                            byte[] grown = new byte[total * 2];
                            System.arraycopy(this.buffer, 0, grown, 0, total);
                            this.buffer = grown;
                        }
                        read = res.read(this.buffer, total, this.buffer.length - total);
                        if (read != -1) {
                            total += read;
                        }
                    } while (read != -1);

                    // The trimmed copy is stored so the shared buffer can be reused for the next
                    // resource.
                    byte[] lastBuf = new byte[total];
                    System.arraycopy(this.buffer, 0, lastBuf, 0, total);
                    this.data[this.loadIndex] = lastBuf;
                    res.close();
                } catch (Exception ex) {
                }
            }

            this.loadIndex++;
            // After the last entry, the names and the buffer are dropped to free memory.
            if (this.loadIndex == this.priorities.length) {
                this.names = null;
                this.buffer = null;
            }

            return this.loadIndex;
        } else {
            return 0;
        }
    }

    public void checkExpiry() {
        // stopTime stays Long.MAX_VALUE except while a looping sound plays, so only loops are
        // replayed here.
        if (System.currentTimeMillis() > this.stopTime) {
            this.play(this.current, true);
        }

    }

    public void setSources(String[] n, int[] v, int[] p, int[] l) {
        this.names = n;
        this.priorities = p;
        this.loops = l;
    }

    public void play(int snd, boolean force) {
        // A missing player counts as state 3. The request goes ahead unless the current sound is
        // playing (state 0), has a higher priority and has not yet run its duration.
        int playerState = this.player == null ? 3 : this.player.getState();
        if (!this.paused && this.data[snd] != null && (playerState != 0 || this.priorities[snd] >= this.priorities[this.current] || System.currentTimeMillis() - this.lastStart > (long) this.durations[this.current])) {
            // The player is reinitialised only when switching sounds; replaying the same sound
            // reuses its loaded data.
            if (this.player == null || this.current != snd) {
                if (this.player != null) {
                    try {
                        this.player.release();
                    } catch (Exception ex) {
                    }
                }

                try {
                    // Volume defaults to 1 when no volume table is set.
                    int volume = this.volumes != null ? this.volumes[snd] : 1;
                    if (this.player == null) {
                        this.player = new Sound(this.data[snd], volume);
                    } else {
                        this.player.init(this.data[snd], volume);
                    }

                    this.current = snd;
                } catch (Exception ex) {
                }
            }

            try {
                if (this.enabled) {
                    this.player.play(1);
                }

                for (int i = this.playingFlags.length - 1; i >= 0; --i) {
                    // A loops entry of 0 marks a looping sound.
                    this.playingFlags[i] = (i == snd) && (this.loops != null) && (this.loops[snd] == 0);
                }

                this.lastStart = System.currentTimeMillis();
                if (this.loops != null && this.loops[snd] == 0) {
                    this.stopTime = this.lastStart + (long) this.durations[snd];
                } else {
                    this.stopTime = Long.MAX_VALUE;
                }
            } catch (Exception ex) {
            }
        }

    }

    public void stop(int snd) {
        if (snd == this.current && this.player != null) {
            try {
                this.player.stop();
            } catch (Exception ex) {
            }
            // lastStart is left at 0, and stopTime ends at Long.MAX_VALUE so checkExpiry does
            // nothing.
            this.stopTime = this.lastStart = 0L;
            this.stopTime = Long.MAX_VALUE;
        }

        this.playingFlags[snd] = false;
    }

    public void enable() {
        this.enabled = true;
        if (this.playingFlags != null) {
            for (int i = this.playingFlags.length - 1; i >= 0; --i) {
                if (this.playingFlags[i]) {
                    this.play(i, false);
                }
            }
        }

    }

    /**
     * While disabled, play still records timing and flags but skips player.play; enable then
     * replays flagged loops.
     */
    public void disable() {
        this.stopCurrent();
        this.enabled = false;
    }

    /**
     * Stops playback only if the player reports playing, and clears the loop deadline so nothing
     * restarts until resume.
     */
    public void pause() {
        this.stopTime = Long.MAX_VALUE;
        if ((this.player == null ? 3 : this.player.getState()) == 0)
        {
            this.stopCurrent();
        }
        this.paused = true;
    }

    public void resume() {
        this.paused = false;
        // A lastStart of 0 makes the elapsed-time test in play pass, so flagged sounds replay
        // regardless of priority.
        this.lastStart = 0L;
        if (this.playingFlags != null) {
            for (int i = this.playingFlags.length - 1; i >= 0; --i) {
                if (this.playingFlags[i]) {
                    this.play(i, false);
                }
            }
        }

    }

    private void stopCurrent() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception ex) {
            }
        }

        this.stopTime = this.lastStart = 0L;
        this.stopTime = Long.MAX_VALUE;
    }

    public void stopAll() {
        this.stopCurrent();
        if (this.playingFlags != null) {
            for (int i = this.playingFlags.length - 1; i >= 0; --i) {
                this.playingFlags[i] = false;
            }
        }

    }

    public void release() {
        this.stopAll();
        if (this.player != null) {
            try {
                this.player.release();
            } catch (Exception ex) {
            }

            this.player = null;
        }

        this.paused = false;
    }

    /**
     * True only while n is the current sound, the player reports playing and its duration has not
     * yet elapsed.
     */
    public boolean isPlaying(int n) {
        return n == this.current && this.player != null && this.player.getState() == 0 && System.currentTimeMillis() - this.lastStart <= (long) this.durations[this.current];
    }
}
