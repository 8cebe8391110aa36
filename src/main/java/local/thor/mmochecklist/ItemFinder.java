/*
 * The constructor reads the sticks' current colours from system settings and starts a daemon
 * thread that runs `run()`. `update()` is called with the player's position and the save's flag
 * mask. It picks the closest hidden pin not yet picked, publishes its distance through the
 * volatile `steps` field, and vibrates once for each pin reached. The light thread polls `steps`
 * every 40 ms and turns it into a brightness level and a breathing phase. It writes a colour
 * string to each stick's sysfs brightness file only when that string changed. `stop()` clears
 * `running`, and the thread then writes the saved colours back.
 */
package local.thor.mmochecklist;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;

import java.io.FileOutputStream;

// Shows on the two stick LEDs how far the nearest unfound hidden item pin is:
// nothing near, the user's own colours; far, dim; near, brighter and breathing
// (faster the closer); within a step, solid. The pad buzzes once when a pin
// first comes within a step.
public final class ItemFinder implements Runnable {
    final Handler main = new Handler(Looper.getMainLooper());
    final Context context;
    // the colour each stick had before we touched it, so exit puts it back
    final int[][] own;
    /**
     * -1 means no candidate pin. It is written by `update()` on the caller's thread and read by
     * the light thread.
     */
    volatile int steps = -1;
    volatile boolean running = true;
    /**
     * Goes false as soon as one LED write fails. After that the loop stops writing for the rest of
     * the run, but the restore at exit still tries.
     */
    boolean lights = true;
    // the pin last buzzed for (cleared once you move off it)
    AtlasScreen.Pin buzzed;
    ItemFinder(Context c) {
        context = c;
        // what the user set themselves - read now, before we overwrite it
        own = ownColours(c);
        Thread t = new Thread(this, "ItemFinder");
        // Daemon, so the light thread never keeps the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    // Finds the nearest hidden pin not yet picked in-game, stores its distance
    // in steps for the light thread, and buzzes the pad when first within a step.
    AtlasScreen.Pin update(AtlasScreen.AMap m, int x, int y, byte[] mask) {
        AtlasScreen.Pin best = null;
        int bestSteps = Integer.MAX_VALUE;
        for (AtlasScreen.Pin p : m.pins) {
            // already picked in-game counts as found
            if (!p.hidden || p.flag >= 0 && picked(mask, p.flag)) continue;
            // distance in 16-pixel steps
            int d = Math.abs(p.x - x) / 16 + Math.abs(p.y - y) / 16;
            // Strict `<` means that on a tie the first pin in list order wins.
            if (d < bestSteps) {
                best = p;
                bestSteps = d;
            }
        }
        steps = best == null ? -1 : bestSteps;
        // buzz once for the pin we're on top of, and again for the next one
        if (best != null && bestSteps <= 1 && best != buzzed) {
            buzzed = best;
            try {
                Vibrator vib = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
                if (vib != null) vib.vibrate(VibrationEffect.createOneShot(80, VibrationEffect.DEFAULT_AMPLITUDE));
            } catch (RuntimeException e) {
                Log.w("ThorDex", "item finder: no buzz", e);
            }
        }
        if (best == null || bestSteps > 1) buzzed = null; // stepped off it (or nothing near): buzz again for whatever is next
        return best;
    }

    // "is this item already picked in-game?" read straight off the save's flag bits
    public static boolean picked(byte[] mask, int flag) {
        // Bits are numbered low bit first within each byte: flag 11 is bit 3 of byte 1. A null
        // mask or an index past its end counts as not picked.
        int i = flag / 8;
        return mask != null && i < mask.length && (mask[i] >> (flag % 8) & 1) != 0;
    }

    // ends the light thread, which then puts the own colours back
    void stop() {
        running = false;
    }

    // LED sysfs folders of the left and right stick
    static final String[] STICKS = {"/sys/class/sn3112l/led/", "/sys/class/sn3112r/led/"};
    @Override public void run() {
        long t0 = System.currentTimeMillis();
        // Empty strings never equal a colour string, so the first pass always writes both sticks.
        String[] last = {"", ""};
        while (running) {
            int n = steps;
            // level 0..1 (how bright) and which point of the breath (0.25..1)
            float level, phase;
            if (n < 0) {
                level = phase = 0;
            } else {
                // ten or more steps away is the dimmest this can be
                level = Math.max(0, Math.min(1, (10 - n) / 9f));
                // solid within a step, otherwise breathing faster the closer
                float period = n <= 1 ? 0 : 1600 - 1300f * level;
                float wave = period == 0 ? 1
                        : 0.5f + 0.5f * (float) Math.cos((System.currentTimeMillis() - t0) % (long) period * 6.283185307179586 / period);
                phase = 0.25f + 0.75f * wave;
            }
            for (int s = 0; s < 2 && lights; s++) {
                String rgb;
                if (n < 0) rgb = colour(own[s][0], own[s][1], own[s][2]);
                else {
                    // at least 80, so a dimly set light is still readable
                    int v = Math.max(80, Math.max(own[s][0], Math.max(own[s][1], own[s][2])));
                    // red is pulled toward the bright level, green and blue fade out
                    int r = Math.round((own[s][0] * (1 - level) + v * level) * phase);
                    float fade = phase * (1 - level);
                    int g = Math.round(own[s][1] * fade);
                    int b = Math.round(fade * own[s][2]);
                    rgb = colour(r, g, b);
                }
                // The assignment inside the call records the string as sent, even if the write
                // then fails.
                if (!rgb.equals(last[s])) lights = write(STICKS[s] + "brightness", last[s] = rgb);
            }
            // An interrupt ends the loop but still falls through to the restore below.
            try {Thread.sleep(40);} catch (InterruptedException ignored) {break;}
        }
        // back to the user's own colours
        for (int i = 0; i < 2; i++) write(STICKS[i] + "brightness", colour(own[i][0], own[i][1], own[i][2]));
    }

    // LED driver format
    static String colour(int r, int g, int b) {
        // For example (45,0,15) becomes "1-45:0:15".
        return "1-" + r + ":" + g + ":" + b;
    }

    /**
     * Any exception, such as a missing file or no permission, gives false instead of propagating.
     */
    static boolean write(String file, String s) {
        try (FileOutputStream o = new FileOutputStream(file)) {
            o.write(s.getBytes());
            return true;
        } catch (Exception ignored) {
            return false;
        }
    }

    // what the sticks were set to, so exit can put them back
    static int[][] ownColours(Context c) {
        // fallback when the settings can't be read
        int[][] own = {{0, 0, 35}, {0, 0, 35}};
        try {
            ContentResolver cr = c.getContentResolver();
            String hex = Settings.System.getString(cr, "joystick_led_light_picker_color");
            String bright = Settings.System.getString(cr, "led_light_brightness_percent");
            // The setting's value scales each channel directly; 0.14 is used when it is unset.
            float v = bright == null ? 0.14f : Float.parseFloat(bright);
            // Comma-separated hex colours, left then right. Missing entries keep the fallback, and
            // a parse error keeps the entries already read.
            String[] parts = hex == null ? new String[0] : hex.split(",");
            for (int i = 0; i < 2 && i < parts.length; i++) {
                long rgb = Long.parseLong(parts[i].trim().replace("#", ""), 16);
                // Splits the 24-bit value into its R, G and B bytes, scales each by `v` and
                // truncates.
                own[i] = new int[]{(int) (((rgb >> 16) & 0xFF) * v), (int) (((rgb >> 8) & 0xFF) * v),
                        (int) ((rgb & 0xFF) * v)};
            }
        } catch (Exception ignored) {}
        return own;
    }
}
