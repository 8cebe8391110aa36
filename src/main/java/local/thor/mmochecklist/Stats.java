/*
 * Optional daily usage ping. watchCrashes installs a default handler that, while stats are on,
 * writes the top of a crash trace to crashFile and then passes the crash to the earlier handler.
 * opened bumps a per-guide counter in prefs through count. send, at most once per DAY since
 * statsSent, builds a GET link from the id, installed version, device model, API level, counters
 * and any kept crash. It sends it on a worker thread and, on an answer below 500, clears the
 * counters and crash file on the UI thread. The presence of statsId is the on/off switch, so set,
 * ask and askOnce all act through it.
 */
package local.thor.mmochecklist;

import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.UUID;

/**
 * The opt-in stats ping. At most one GET a day, carrying: a random id, the version the user installed, the device
 * model, the Android version, how often each guide got opened, and the last crash if there was one. No name, no
 * address, no coordinates.
 */
public final class Stats {

    public static final String PING = "https://dl.checklist.example/ping";

    /**
     * One day in milliseconds: 86,400,000.
     */
    static final long DAY = 24L * 60 * 60 * 1000;

    /** Where the last crash waits until it's reported. */
    static File crashFile;

    /**
     * There is no separate flag: stats are on exactly while an id is stored.
     */
    static boolean on() { return Base.prefs.getString("statsId", null) != null; }

    /** Keep the top of any crash for the next report while stats are on, and still pass the crash on to the handler
     *  that was there before, so Android's own popup still appears. */
    static void watchCrashes(File dir) {
        crashFile = new File(dir, "crash.txt");
        // Captured before replacing it, so the new handler can still chain to it.
        Thread.UncaughtExceptionHandler next = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> {
            // Each crash overwrites the file, so only the latest one waits to be sent; any
            // Throwable here is swallowed so the earlier handler still runs.
            try { if (on()) try (FileOutputStream out = new FileOutputStream(crashFile)) { out.write(crash(e).getBytes(StandardCharsets.UTF_8)); } }
            catch (Throwable __) { /* nothing sensible to do */ }
            if (next != null) next.uncaughtException(t, e);
        });
    }

    /** The top of the trace, where the bug itself is: the first eight lines, capped at 1200 characters. */
    public static String crash(Throwable e) {
        StringWriter sw = new StringWriter();
        e.printStackTrace(new PrintWriter(sw));
        StringBuilder out = new StringBuilder();
        // Split on "\n" and trimmed, so a trailing "\r" on each line is dropped; eight lines of
        // 200 characters make 1608 with newlines and are cut to 1200.
        String[] frames = sw.toString().split("\n");
        for (int i = 0; i < frames.length && i < 8; i++) out.append(frames[i].trim()).append('\n');
        return out.length() > 1200 ? out.substring(0, 1200) : out.toString();
    }

    /** Which guides get opened: adds one to the game's count in a comma-separated list of name:count pairs, or
     *  appends the game with a count of 1. */
    public static String count(String counts, String game) {
        StringBuilder out = new StringBuilder();
        boolean hit = false;
        // Null or empty counts give just "game:1".
        if (counts != null && !counts.isEmpty()) for (String t : counts.split(",")) {
            // lastIndexOf splits at the final colon, so a name containing ':' stays whole; entries
            // with no colon are dropped and a non-numeric count makes parseInt throw. Examples:
            // count("a:2,b:1", "b") is "a:2,b:2" and count("a:2", "c") is "a:2,c:1".
            int sep = t.lastIndexOf(':');
            if (sep < 0) continue;
            int num = Integer.parseInt(t.substring(sep + 1));
            String name = t.substring(0, sep);
            if (name.equals(game)) { num++; hit = true; }
            out.append(out.length() == 0 ? "" : ",").append(name).append(':').append(num);
        }
        if (!hit) out.append(out.length() == 0 ? "" : ",").append(game).append(":1");
        return out.toString();
    }

    /** A guide was just opened: count it, if the user agreed. */
    static void opened(String game) {
        // Nothing is counted before prefs exist or while stats are off.
        if (Base.prefs == null || !on()) return;
        Base.prefs.edit().putString("statsGuides", count(Base.prefs.getString("statsGuides", ""), game)).apply();
    }

    /** The model name with the maker in front, unless the model name already starts with it. */
    public static String model(String make, String model) {
        // Compared case-insensitively with the root locale: model("Google", "Pixel 7") gives
        // "Google Pixel 7", and model("samsung", "SAMSUNG-X") stays "SAMSUNG-X".
        return model.toLowerCase(Locale.ROOT).startsWith(make.toLowerCase(Locale.ROOT))
            ? model : make + " " + model;
    }

    static final String ABOUT =
        "ThorDex can send a short, anonymous report once a day: the app version, your device model and Android version, which guides you opened, and what went wrong if the app crashed."
        + "\n\nNo account, name, location or anything you typed. It uses a random number that isn't tied to you, and turning this off in Options deletes it.";

    public static String link(String id, String version, String model, int api, String guides, String crash) {
        // Every string value is URL-encoded and the API level goes in as a bare integer; null
        // guides become an empty g parameter.
        String out = PING + "?id=" + enc(id) + "&v=" + enc(version)
            + "&m=" + enc(model) + "&a=" + api + "&g=" + enc(guides == null ? "" : guides);
        // The crash only when there was one
        return crash == null || crash.isEmpty() ? out : out + "&c=" + enc(crash);
    }

    /**
     * UTF-8 is always supported, so the checked exception is only wrapped.
     */
    static String enc(String s) { try { return URLEncoder.encode(s, "UTF-8"); } catch (UnsupportedEncodingException e) { throw new RuntimeException(e); } }

    /** Send the day's numbers from a worker thread, and clear them only once the server answered without a server
     *  error. */
    static void send(Base b) {
        // statsSent is 0 after set turns stats on, so the first send goes out at once.
        if (!on() || System.currentTimeMillis() - Base.prefs.getLong("statsSent", 0) < DAY) return;
        String guides = Base.prefs.getString("statsGuides", "");
        String crash = null;
        // No crash file means crash stays null and the link has no c parameter.
        try (FileInputStream in = new FileInputStream(crashFile)) {
            crash = Updater.read(in);
        } catch (Exception __) { /* no crash to report */ }
        String link = link(Base.prefs.getString("statsId", ""), Updater.installedName(b),
            model(Build.MANUFACTURER, Build.MODEL), Build.VERSION.SDK_INT, guides, crash);
        new Thread(() -> {
            try {
                HttpURLConnection conn = (HttpURLConnection)new URL(link).openConnection();
                conn.setConnectTimeout(10_000);
                conn.setReadTimeout(15_000);
                conn.setRequestProperty("User-Agent", "ThorDex-stats");
                // getResponseCode is what actually sends the request and waits for the answer.
                int code = conn.getResponseCode();
                conn.disconnect();
                // A 5xx answer changes nothing, so statsSent stays old and the next send tries
                // again; a network exception lands in the catch below with the same effect.
                if (code >= 500) return;
                b.runOnUiThread(() -> {
                    // Stats were turned off while the ping was out, and set has already cleared
                    // everything.
                    if (!on()) return;
                    // clear the counts, unless guides were opened while the ping was out
                    String live = Base.prefs.getString("statsGuides", "");
                    // The sent counts are taken off the live ones, so only the opens made while
                    // the ping was out are kept for the next report.
                    StringBuilder left = new StringBuilder();
                    for (String t : live.split(",")) {
                        int sep = t.lastIndexOf(':');
                        if (sep < 0) continue;
                        int num = Integer.parseInt(t.substring(sep + 1));
                        for (String s : guides.split(","))
                            if (s.lastIndexOf(':') == sep && s.startsWith(t.substring(0, sep + 1))) num -= Integer.parseInt(s.substring(sep + 1));
                        if (num > 0) left.append(left.length() == 0 ? "" : ",").append(t, 0, sep + 1).append(num);
                    }
                    Base.prefs.edit().putLong("statsSent", System.currentTimeMillis())
                        .putString("statsGuides", left.toString()).apply();
                    // the crash, if any, has been reported
                    crashFile.delete();
                });
            } catch (Exception __) { /* no connection: try again next time */ }
        }).start();
    }

    /** Flip the setting: on makes a new id and sends, off deletes the id, the counts and any kept crash. */
    static void set(Base b, boolean on) {
        // Asking for the current state does nothing, so an existing id is never replaced.
        if (on == on()) return;
        if (on) {
            // A new random id, counts seeded with the current guide at 1, and statsSent 0 so the
            // send right after goes out immediately.
            Base.prefs.edit().putString("statsId", UUID.randomUUID().toString())
                .putString("statsGuides", Base.game.id + ":1").putLong("statsSent", 0).apply();
            send(b);
        } else {
            Base.prefs.edit().remove("statsId").remove("statsGuides").remove("statsSent").apply();
            // A kept crash is deleted along with the prefs, so nothing is left to send.
            crashFile.delete();
        }
    }

    /** Ask whether to share, then run the follow-up when the dialog closes. */
    static void ask(Base b, Runnable then) {
        // then runs from the dismiss listener, so it runs once however the dialog closes, after
        // any button's set.
        new Base.Look(b).setTitle("Help improve ThorDex?")
            .setMessage(ABOUT)
            .setPositiveButton("Share", (d, w) -> set(b, true))
            .setNegativeButton(on() ? "Turn off" : "No thanks", (d, w) -> set(b, false))
            .setOnDismissListener(d -> then.run())   // either button, the back button, or tapping anywhere else
            .show();
    }

    /** Ask at most once, and not when {@code anything} is set; the follow-up runs either way. */
    static void askOnce(MainActivity b, boolean anything, Runnable then) {
        // statsAsked is stored before the dialog shows, so dismissing it without answering still
        // counts as asked.
        if (anything || Base.prefs.getBoolean("statsAsked", false)) {
            then.run();
        } else {
            Base.prefs.edit().putBoolean("statsAsked", true).apply();
            ask(b, then);
        }
    }
}
