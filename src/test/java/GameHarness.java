import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real program in MicroEmulator, headless, in the test's JVM (surefire gives each test
 * class a JVM of its own), and sends keys as the phone's keypad does.
 */
public class GameHarness {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
    static final int STAR = 42, KEY_5 = 53;

    /** Starts the MIDlet with the JAD's properties; extra arguments go to the emulator. */
    static GameCanvas start(String... extra) throws Exception {
        return startWith("target/gaplus.jad", extra);
    }

    static GameCanvas startWith(String jad, String... extra) throws Exception {
        String[] args = new String[extra.length + 5];
        System.arraycopy(extra, 0, args, 0, extra.length);
        System.arraycopy(new String[] {"--propertiesjad", jad, "--appclassloader", "system", "gaplus"},
                0, args, extra.length, 5);
        gaplus.canvas = null;
        Headless.main(args);
        waitFor(() -> gaplus.canvas != null && gaplus.canvas.isShown(), 10000);
        return gaplus.canvas;
    }

    /** Presses and releases a key, giving the game a few frames to see it. */
    static void press(int code) throws Exception {
        hold(code, 3);
    }

    /**
     * Holds a key down for the given number of the game's frames. The emulator queues key events
     * behind its paints, so each event is waited for until delivered: a press and release that
     * arrive together would never be seen by the game.
     */
    static void hold(int code, int frames) throws Exception {
        Display display = Display.getDisplay(gaplus.canvas.midlet);
        DisplayAccess keys = MIDletBridge.getMIDletAccess(gaplus.canvas.midlet).getDisplayAccess();
        keys.keyPressed(code);
        delivered(display, frames);
        keys.keyReleased(code);
        if (!gaplus.canvas.quitRequested) {
            delivered(display, 3);
        }
    }

    static void delivered(Display display, int frames) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        display.callSerially(done::countDown);
        if (!done.await(5, TimeUnit.SECONDS)) {
            throw new AssertionError("key event not delivered");
        }
        GameCanvas game = gaplus.canvas;
        if (game.started) { // count the game's own frames: a slow frame must not lose the key
            int target = game.frameCounter + frames;
            waitFor(() -> game.frameCounter >= target || game.quitRequested, 5000);
        } else { // the start-up menus read the keys continuously
            Thread.sleep(frames * frameMillis());
        }
    }

    static long frameMillis() {
        GameCanvas c = gaplus.canvas;
        return c != null && c.frameDelay > 0 ? c.frameDelay + 10 : 60;
    }

    /**
     * Waits until the condition holds, looking every millisecond so that a state lasting a frame
     * is seen; fails the test after ms milliseconds.
     */
    static void waitFor(Callable<Boolean> condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!Boolean.TRUE.equals(condition.call())) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(1);
        }
    }

    /**
     * First start with a copy of the JAD whose frame time is frameMillis: the first language,
     * sound on, then loading and splash up to the title.
     */
    static GameCanvas startToTitle(int frameMillis) throws Exception {
        Path jad = Files.createTempFile("gaplus", ".jad");
        List<String> lines = new ArrayList<String>();
        for (String l : Files.readAllLines(Paths.get("target/gaplus.jad"))) {
            lines.add(l.startsWith("NAMCO-MAINMSEC") ? "NAMCO-MAINMSEC: " + frameMillis : l);
        }
        Files.write(jad, lines);
        jad.toFile().deleteOnExit();
        GameCanvas c = startWith(jad.toString());
        waitFor(() -> c.menuIndex == -2 && LanguageStrings.itemLabels[0] != null, 10000);
        for (int i = 0; i < 20 && c.menuIndex == -2; i++) {
            press(FIRE);
        }
        for (int i = 0; i < 20 && c.menuIndex == -1; i++) {
            press(FIRE);
        }
        waitFor(() -> c.started && c.screenMode == 0 && c.paintState == 29, 20000);
        return c;
    }
}
