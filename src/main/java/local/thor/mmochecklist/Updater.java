/*
 * Checks a release feed on a background thread, turns the newest tag into a version code and
 * compares it with the installed one. check() hands the result to offer(), which either shows a
 * dialog leading to install() (progress dialog, download, package check, commit) or, for a
 * background find on Android 12+, calls fetchQuietly(), whose verified file is committed by
 * whenAway() once Base.shown is zero. Both paths overwrite the same update.apk in the cache
 * directory and check its package name before commit() streams it into a PackageInstaller session.
 * State shared across calls is the busy flag, the waiting and ready fields, and the prefs keys
 * updateChecked, updateFeed and quietTried.
 */
package local.thor.mmochecklist;

import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Self-updates from a release feed: the new APK is downloaded, checked to be this app's
// package, and committed through PackageInstaller.
public final class Updater {
    static final String FEED = "https://dl.updates.example/latest.json";
    /**
     * 6 × 60 × 60 × 1000 = 21,600,000 ms, compared in check() against the time since the stored
     * updateChecked.
     */
    static final long EVERY = 6 * 60 * 60 * 1000L;   // never ask the feed more than four times a day
    /**
     * The same action string builds the receiver's IntentFilter and the PendingIntent in commit();
     * if the two differ, installer results never arrive.
     */
    static final String INSTALLED = "local.thor.mmochecklist.UPDATE_RESULT";

    // What the feed hands us, reduced to the parts that act.
    static final class Release {
        String tag;          // "v1.2.0" as written on the release
        /**
         * Derived by code(tag); latest() never returns a Release whose code is -1.
         */
        int code;            // 10200 for v1.2.0
        String notes;        // the release body, for the dialog
        String url;          // the .apk asset
        /**
         * 0 when the feed omits it, in which case download() falls back to Content-Length and
         * skips the length check.
         */
        long size;           // so a short download is caught
    }

    final Base base;

    Updater(Base base) { this.base = base; }

    // 1.2.0 -> 10200, comparable with the installed version code. -1 on anything but
    // three numbers: a tag we can't read must not become an update we offer.
    public static int code(String tag) {
        // " v1.2.0" trims, loses one leading v or V, and splits into three parts; "1.2." splits
        // into only two, because split drops trailing empty strings, so it is rejected.
        String[] v = tag.trim().replaceFirst("^[vV]", "").split("\\.");
        if (v.length != 3) return -1;
        try {
            int major = Integer.parseInt(v[0]), minor = Integer.parseInt(v[1]),
                    patch = Integer.parseInt(v[2]);
            // Minor and patch are capped at 99 so each keeps its own two digits: 1.100.0 would
            // otherwise give 10000 + 10000 = 20000, the same as 2.0.0. A negative part such as
            // "1.-2.3" parses but is refused here.
            if (major < 0 || minor < 0 || minor > 99 || patch < 0 || patch > 99) return -1;
            // 1.2.0 gives 10000 + 200 + 0 = 10200, and 2.0.15 gives 20015.
            return major * 10000 + minor * 100 + patch;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    // A loopback address from the launching intent replaces the feed while testing; an
    // empty one switches back to the default feed.
    void takeTestFeed(Intent intent) {
        // Without the extra, or without an intent, the stored feed is left as it is.
        String feed = intent == null ? null : intent.getStringExtra("updateFeed");
        if (feed == null) return;
        // Removing the key makes check() fall back to FEED. Any non-loopback value is ignored
        // without a message, and resetting updateChecked to 0 lets the next background check run
        // at once.
        if (feed.isEmpty())
            Base.prefs.edit().remove("updateFeed").apply();
        else if (feed.startsWith("http://127.0.0.1:") || feed.startsWith("http://localhost:"))
            Base.prefs.edit().putString("updateFeed", feed).putLong("updateChecked", 0).apply();
    }

    int installed() {
        try {
            PackageInfo pi = base.getPackageManager().getPackageInfo(base.getPackageName(), 0);
            // The long code is cast to int on API 28+. If the lookup fails the result is 0, so any
            // release above 0.0.0 counts as newer.
            return (int) (Build.VERSION.SDK_INT >= 28 ? pi.getLongVersionCode() : pi.versionCode);
        } catch (Exception e) {
            return 0;
        }
    }

    static String installedName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "?";
        }
    }

    // ---- the feed ---------------------------------------------------------------------

    // Manual ("Check for updates") always answers; the background pass is throttled.
    // done fires however it ends, so the launch sequence can carry on behind whatever
    // this decided to show.
    boolean busy;
    /**
     * Same as the two-argument form with a callback that does nothing.
     */
    void check(boolean userInitiated) { check(userInitiated, () -> { }); }
    void check(boolean userInitiated, Runnable done) {
        long now = System.currentTimeMillis();
        // A user-initiated check skips the throttle but not busy. Example: last success at 10:00,
        // background check at 14:00, 4 h < 6 h, so it is skipped and done still runs.
        if (busy || (!userInitiated && now - Base.prefs.getLong("updateChecked", 0) < EVERY)) {
            done.run();
            return;
        }
        // Set here on the UI thread and cleared in the UI callback, so a second check during the
        // request returns at once.
        busy = true;
        // A test feed set by takeTestFeed replaces the default one.
        String feed = Base.prefs.getString("updateFeed", FEED);
        new Thread(() -> {
            Release latest;
            String error = null;
            try {
                latest = latest(feed);
            } catch (Exception e) {
                latest = null;
                // The text Packs.why gives for the exception is passed to offer() for the toast.
                error = Packs.why(e);
            }
            final Release found = latest;
            final String err = error;
            base.runOnUiThread(() -> {
                busy = false;
                // A failed check must not start the six-hour clock.
                if (err == null)
                    Base.prefs.edit().putLong("updateChecked", now).apply();
                // Runs on the UI thread with either a release, null for none, or an error string.
                offer(found, err, userInitiated, done);
            });
        }).start();
    }

    // The newest release, or null when there isn't one - there being none is a valid
    // answer (nothing published yet), not an error.
    static Release latest(String feed) throws IOException, JSONException {
        HttpURLConnection c = (HttpURLConnection) new URL(feed).openConnection();
        // Connecting may take up to 10 s and each read up to 15 s; an expired timeout is an
        // exception that check() reports.
        c.setConnectTimeout(10000);
        c.setReadTimeout(15000);
        c.setRequestProperty("User-Agent", "ThorDex-updater");
        // No release yet: not a failure.
        if (c.getResponseCode() == 404) return null;
        // Any other status throws, so check() reports it and does not record the check time.
        if (c.getResponseCode() != 200)
            throw new IOException("the update server answered " + c.getResponseCode());
        // read() closes the response stream once it has the whole body.
        JSONObject r = new JSONObject(read(c.getInputStream()));
        Release out = new Release();
        out.tag = r.getString("tag_name");
        out.code = code(out.tag);
        out.notes = r.optString("body", "").trim();
        JSONArray assets = r.getJSONArray("assets");
        // Every .apk asset overwrites url and size, so when several match, the last one in the
        // array wins.
        for (int i = 0; i < assets.length(); i++) {
            JSONObject a = assets.getJSONObject(i);
            if (a.getString("name").endsWith(".apk")) {
                out.url = a.getString("browser_download_url");
                out.size = a.optLong("size", 0);
            }
        }
        // An unreadable tag or no APK isn't an update we can do anything with; saying so
        // is better than offering a button that downloads nothing.
        return out.url == null || out.code < 0 ? null : out;
    }

    // ---- taking one -------------------------------------------------------------------

    // The release held back while the user grants the install right; resume() takes it up.
    Release waiting;

    /**
     * If the activity is finishing, this returns without calling done.
     */
    void offer(Release r, String err, boolean userInitiated, Runnable done) {
        if (base.isFinishing()) return;
        if (err != null) {
            if (userInitiated) base.toast("Couldn't check for updates: " + err);
            done.run();
            return;
        }
        // An equal or lower code counts as current. With installed 10200 and a feed tag of v1.2.0,
        // a manual check toasts and a background one stays silent.
        if (r == null || r.code <= installed()) {
            if (userInitiated) base.toast("You have the latest version (" + installedName(base) + ")");
            done.run();
            return;
        }
        // Background find on Android 12+ with the install right granted: download it quietly
        // and commit once the app is out of view. Tried once per tag.
        if (!userInitiated && Build.VERSION.SDK_INT >= 31
                && base.getPackageManager().canRequestPackageInstalls()
                && !r.tag.equals(Base.prefs.getString("quietTried", null))) {
            // fetchQuietly records the tag in quietTried, so a later background find of the same
            // tag falls through to the dialog.
            fetchQuietly(r);
            done.run();
            return;
        }
        String notes = r.notes;
        // Notes longer than 700 characters are cut to 700 and end in an ellipsis.
        if (notes.length() > 700) notes = notes.substring(0, 700) + "…";
        // Multiline mode makes ^ match at each line start, turning markdown "- " list items into
        // bullets.
        notes = notes.replaceAll("(?m)^- ", "\u2022 ");
        // Later and cancelling both run done, so the launch sequence carries on.
        new Base.Look(base).setTitle("Version " + r.tag.replaceFirst("^[vV]", "") + " is available")
                .setMessage((notes.isEmpty() ? "" : notes + "\n\n")
                        + "You have " + installedName(base) + ". Your characters and ticked steps are kept.")
                .setPositiveButton("Update", (d, w) -> install(r))
                .setNegativeButton("Later", (d, w) -> done.run())
                .setOnCancelListener(d -> done.run())
                .show();
    }

    void resume() {
        // Runs only when install() has parked a release and the right is now granted.
        if (waiting == null || !base.getPackageManager().canRequestPackageInstalls()) return;
        Release r = waiting;
        // Cleared before install(), so a repeated call does nothing.
        waiting = null;
        install(r);
    }

    void install(Release r) {
        // Without the install right, send the user to grant it; resume() picks the release
        // up again when they come back.
        if (!base.getPackageManager().canRequestPackageInstalls()) {
            waiting = r;
            base.toast("Allow installs from ThorDex, then come back");
            // Opens this package's own page in the unknown-sources settings.
            base.startActivity(new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:" + base.getPackageName())));
            return;
        }

        ProgressBar bar = new ProgressBar(base, null, android.R.attr.progressBarStyleHorizontal);
        // The fraction from download() is scaled by 1000, so 0.37 becomes 370. Progress moves in
        // whole percents, which means steps of 10.
        bar.setMax(1000);
        TextView what = base.label("Downloading…", 15, false, 0);
        LinearLayout box = base.vbox();
        box.setPadding(base.dp(20), base.dp(12), base.dp(20), base.dp(4));
        box.addView(what);
        box.addView(bar);
        // Not cancellable, so it stays up until the worker's callback dismisses it.
        AlertDialog progress = new Base.Look(base)
                .setTitle("Updating to " + r.tag.replaceFirst("^[vV]", ""))
                .setView(box).setCancelable(false).show();

        // The same cache path as fetchQuietly, so each download overwrites the previous file; a
        // file held for whenAway is that one, so this install takes it over.
        File apk = new File(base.getCacheDir(), "update.apk");
        ready = null;
        new Thread(() -> {
            String error = null;
            try {
                download(r, apk, f -> base.runOnUiThread(() -> bar.setProgress((int) (f * 1000))));
                PackageInfo info = base.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
                // Refuses an archive that can't be parsed or that belongs to another package
                // before anything reaches the installer.
                if (info == null || !base.getPackageName().equals(info.packageName))
                    throw new IOException("the download isn't this app");
                commit(apk);
            } catch (Exception e) {
                error = Packs.why(e);
            }
            final String err = error;
            base.runOnUiThread(() -> {
                // A destroyed activity gets no dismiss call and no toast.
                if (base.isDestroyed()) return;
                progress.dismiss();
                if (err != null) base.toast("Update failed: " + err);
                // On success nothing more to say: the installer takes over here.
            });
        }).start();
    }

    // The background find's front half: take the bytes, check them, and stop. The commit
    // waits until the app is out of view.
    File ready;

    void fetchQuietly(Release r) {
        // Keeps check() from starting another pass while the download runs.
        busy = true;
        // Recorded before downloading, so a failed attempt also counts as tried for this tag.
        Base.prefs.edit().putString("quietTried", r.tag).apply();
        File apk = new File(base.getCacheDir(), "update.apk");
        new Thread(() -> {
            boolean ok = false;
            try {
                download(r, apk, f -> { });
                PackageInfo info = base.getPackageManager().getPackageArchiveInfo(apk.getPath(), 0);
                ok = info != null && base.getPackageName().equals(info.packageName);
            } catch (Exception e) {
                ok = false;
            }
            final boolean verified = ok;
            base.runOnUiThread(() -> {
                busy = false;
                if (!verified) {
                    // A failed download lets the next check run at once.
                    Base.prefs.edit().putLong("updateChecked", 0).apply();
                    return;
                }
                // Held until whenAway() takes it; a second verified fetch replaces it.
                ready = apk;
                // Already out of view: commit now.
                if (Base.shown == 0) whenAway();
            });
        }).start();
    }

    void whenAway() {
        File apk = ready;
        // ready is taken and cleared on the calling thread, so one file is committed once even if
        // this is called again.
        if (apk == null) return;
        ready = null;
        new Thread(() -> {
            try {
                commit(apk);
            } catch (Exception e) {
                // A failed commit lets the next check try again.
                Base.prefs.edit().putLong("updateChecked", 0).apply();
            }
        }).start();
    }

    /**
     * Receives fractions from 0.0 to 1.0 in whole-percent steps.
     */
    interface Progress { void at(double fraction); }

    // HttpURLConnection follows redirects by default.
    static void download(Release r, File to, Progress on) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(r.url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", "ThorDex-updater");
        if (c.getResponseCode() != 200)
            throw new IOException("download answered " + c.getResponseCode());
        // The feed's size takes precedence. With neither size known, total is at most 0 and
        // progress stays at 0.
        long total = r.size > 0 ? r.size : c.getContentLengthLong();
        long got = 0;
        int last = -1;
        try (InputStream in = c.getInputStream();
             OutputStream out = new FileOutputStream(to)) {
            byte[] b = new byte[65536];
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n);
                got += n;
                // 3,276,800 of 10,000,000 bytes gives 32. The callback fires only when the
                // percentage changes, so at most about 101 times.
                int pct = total > 0 ? (int) (got * 100 / total) : 0;
                if (pct != last) {
                    on.at(pct / 100.0);
                    last = pct;
                }
            }
        }
        // Checked only when the feed gave a size; an unknown size accepts whatever arrived.
        if (r.size > 0 && got != r.size)
            throw new IOException("download stopped early");
    }

    // ---- commit through PackageInstaller ------------------------------------------------

    // The result receiver is registered once, until the activity of the Updater that registered
    // it (and holds it in ears) is destroyed.
    static boolean listening;
    BroadcastReceiver ears;

    void commit(File apk) throws IOException {
        // The application context outlives the screen that started the update.
        Context c = base.getApplicationContext();
        // The static flag survives across Updater instances, and the receiver uses the base of the
        // Updater that registered it.
        if (!listening) {
            listening = true;
            ears = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent i) {
                    // A missing status reads as STATUS_FAILURE and lands in the default branch
                    // with its message.
                    switch (i.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
                        case PackageInstaller.STATUS_PENDING_USER_ACTION:
                            // Out of view: don't show the prompt, let the next check try again.
                            if (Base.shown == 0) Base.prefs.edit().putLong("updateChecked", 0).apply();
                            else {
                                // The system confirmation screen, started from base when the app
                                // is in view.
                                Intent u = i.getParcelableExtra(Intent.EXTRA_INTENT);
                                if (u != null) base.startActivity(u);
                            }
                            break;
                        case PackageInstaller.STATUS_SUCCESS:
                            break;
                        case PackageInstaller.STATUS_FAILURE_ABORTED:
                            break;                    // the user said no
                        default:
                            base.toast("Update failed: "
                                    + i.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                    }
                }
            };
            IntentFilter f = new IntentFilter(INSTALLED);
            // API 33+ requires an export flag; the receiver stays unexported because only this
            // package's PendingIntent sends to it.
            if (Build.VERSION.SDK_INT >= 33) c.registerReceiver(ears, f, Context.RECEIVER_NOT_EXPORTED);
            else c.registerReceiver(ears, f);
        }

        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        PackageInstaller.SessionParams p = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        // Ties the session to this package, so the installer refuses an APK for another one.
        p.setAppPackageName(c.getPackageName());
        if (Build.VERSION.SDK_INT >= 31)
            // no prompt where the system allows it
            p.setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);

        int id = installer.createSession(p);
        // The session is closed when this block ends; commit() has already handed it to the
        // installer by then. A session that fails before its commit is abandoned.
        try (PackageInstaller.Session s = installer.openSession(id)) {
            try (InputStream in = new FileInputStream(apk);
                 OutputStream out = s.openWrite("app.apk", 0, apk.length())) {
                byte[] b = new byte[65536];
                for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
                // fsync makes sure the written bytes are persisted before the session is
                // committed.
                s.fsync(out);
            }
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // Mutable on API 31+ so the installer can add the status extras the receiver reads.
            if (Build.VERSION.SDK_INT >= 31) flags |= PendingIntent.FLAG_MUTABLE;
            // Using the session id as the request code gives each session its own PendingIntent.
            PendingIntent callback = PendingIntent.getBroadcast(c, id,
                    new Intent(INSTALLED).setPackage(c.getPackageName()), flags);
            // Returns at once; the outcome arrives later at the receiver.
            s.commit(callback.getIntentSender());
        } catch (IOException e) {
            installer.abandonSession(id);
            throw e;
        }
    }

    static String read(InputStream in) throws IOException {
        // Closes the stream it was given, including when reading fails.
        try (in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] b = new byte[16384];
            for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
            // The body is decoded as UTF-8.
            return out.toString("UTF-8");
        }
    }
}
