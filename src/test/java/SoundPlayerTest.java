import static org.junit.Assert.*;

import java.io.InputStream;

import org.junit.Test;

/**
 * The rules of the sound player that the game's cues rest on, on a player of its own (the
 * device's Sound is the stand-in in stubs/).
 */
public class SoundPlayerTest {

    @Test(timeout = 5000)
    public void aResourceLongerThanTheReadBufferLoadsWhole() throws Exception {
        SoundPlayer p = new SoundPlayer();
        p.setSources(new String[] {"gd.dat"}, null, new int[] {2}, new int[] {1});
        while (p.loadNext() != 0) {
        }
        int size = 0;
        InputStream in = SoundPlayer.class.getResourceAsStream("/gd.dat");
        while (in.read() != -1) {
            size++;
        }
        in.close();
        assertTrue(size > 250);
        assertEquals(size, p.data[0].length);
    }

    @Test
    public void stoppingAnotherSoundLeavesTheLoopToRestart() throws Exception {
        SoundPlayer p = new SoundPlayer();
        String[] names = new String[9];
        names[1] = "1.amr";
        names[8] = "8.amr";
        p.setSources(names, null, new int[9], new int[] {1, 1, 1, 1, 1, 1, 1, 1, 0});
        while (p.loadNext() != 0) {
        }
        p.play(8, true); // loops, restarted 600 ms after it starts
        p.stop(1);
        assertTrue(p.isPlaying(8));
        Thread.sleep(700);
        p.checkExpiry();
        assertTrue("restarted", p.isPlaying(8));
    }
}
