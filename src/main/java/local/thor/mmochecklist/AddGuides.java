/*
 * Builds a modal dialog that fetches the guide-pack feed, shows one tickable row per pack with its
 * install state, and downloads the ticked packs. The constructor builds the views and calls load,
 * which reads the feed on a background thread and passes the result to show on the UI thread. For
 * update lists or a test install, show can start installTicked by itself. installTicked downloads
 * one pack at a time on a worker thread and posts progress back to the UI. finished then reports
 * results, notifies regions and may switch game, while offerOnce and checkUpdates decide when the
 * dialog opens.
 */
package local.thor.mmochecklist;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** Dialog that lists the guide packs and downloads the ticked ones. */
final class AddGuides {

    final Base base;
    final AlertDialog dialog;
    final LinearLayout list;
    final TextView status;
    final ProgressBar bar;
    final Button install, close;
    /**
     * boxes and offered are filled together in show, so the checkbox at index i always belongs to
     * the pack at index i, and installTicked relies on that pairing.
     */
    final List<CheckBox> boxes = new ArrayList<>();
    final List<Packs.Pack> offered = new ArrayList<>();
    /**
     * Empty means a normal browse; non-empty limits the rows to these ids and lets show start the
     * download at once.
     */
    final List<String> updateNow;
    /**
     * Runs on every dismissal, whether from Close, Back, an outside tap or a programmatic dismiss.
     */
    Runnable onClose;
    boolean started;

    /** Pack id to install straight away; only honoured with a non-default feed. */
    static String testInstall;

    /**
     * Reads the packsFeed and testInstall extras from the launching intent. An empty packsFeed
     * removes the stored override. Only loopback feeds are stored, and storing one zeroes
     * packsChecked so the next checkUpdates runs at once.
     */
    static void takeTestFeed(Intent in) {
        String f = in == null ? null : in.getStringExtra("packsFeed");
        if (f != null) {
            if (f.isEmpty()) Base.prefs.edit().remove("packsFeed").apply();
            else if (f.startsWith("http://127.0.0.1:") || f.startsWith("http://localhost:"))
                Base.prefs.edit().putString("packsFeed", f).putLong("packsChecked", 0).apply();
        }
        String ti = in == null ? null : in.getStringExtra("testInstall");
        // Removed from the intent so a later read of the same Intent object finds no testInstall.
        if (in != null) in.removeExtra("testInstall");
        // testInstall is kept only while the feed differs from the built-in default; otherwise it
        // is reset to null.
        testInstall = ti != null && !Packs.feed().equals(Packs.FEED) ? ti : null;
    }

    AddGuides(Base base, boolean firstRun) { this(base, firstRun, new ArrayList<>()); }

    AddGuides(Base base, boolean firstRun, List<String> updateNow) {
        this.base = base;
        this.updateNow = updateNow;
        LinearLayout root = base.vbox();
        root.setPadding(base.dp(12), base.dp(12), base.dp(12), base.dp(12));
        // an update list made only of map regions gets the maps headline
        boolean allDownloads = !updateNow.isEmpty();
        // Stays true only if every id names a known region, so a list mixing a region id and a
        // game id gives false and the UPDATING GUIDES title.
        for (String id : updateNow) allDownloads &= Regions.byId(base, id) != null;
        TextView title = base.label(firstRun ? "WHICH GUIDES DO YOU WANT?"
                : updateNow.isEmpty() ? "ADD A GUIDE"
                : allDownloads ? "DOWNLOADING MAPS" : "UPDATING GUIDES", 15, true, 0);
        title.setTextColor(0xffb39ddb);
        title.setPadding(0, 0, 0, base.dp(8));
        root.addView(title);
        if (firstRun) {
            root.addView(dim(base.label("PokeMMO is built in, and its maps download "
                    + "a region at a time. Tick what you want; you can add more later "
                    + "in Options.", 13, false, 4)));
        }
        ScrollView sv = new ScrollView(base) {
            @Override protected void onMeasure(int w, int h) {
                // AT_MOST with 300dp lets a short list wrap, while a long one scrolls instead of
                // pushing the buttons out of the dialog.
                super.onMeasure(w, View.MeasureSpec.makeMeasureSpec(base.dp(300), View.MeasureSpec.AT_MOST));
            }
        };
        sv.setDefaultFocusHighlightEnabled(false);
        list = base.vbox();
        sv.addView(list);
        root.addView(sv, new LinearLayout.LayoutParams(MATCH, WRAP));

        // status line: the load state, then download progress and results
        status = dim(base.label("Loading the list of guides…", 13, false, 8));
        root.addView(status);

        bar = new ProgressBar(base, null, android.R.attr.progressBarStyleHorizontal);
        // Progress is counted in thousandths, matching the d * 1000 / t scaling in installTicked.
        bar.setMax(1000);
        bar.setVisibility(View.GONE);
        root.addView(bar);

        LinearLayout buttons = base.hbox();
        install = base.button("Download");
        close = base.button(firstRun ? "Not now" : "Close");
        base.toggle(install, true);
        canInstall(false); // stays off until something is ticked
        buttons.addView(install);
        // A zero-width spacer with weight 1 pushes Close to the right edge.
        buttons.addView(new View(base), new LinearLayout.LayoutParams(0, 0, 1));
        buttons.addView(close);
        root.addView(buttons);

        dialog = new Base.Look(base).setView(root).setCancelable(true).create();
        close.setOnClickListener(v -> dialog.dismiss());
        // Uses the dismiss listener rather than Close's click handler, so onClose also runs on
        // Back or when installs dismiss the dialog.
        dialog.setOnDismissListener(d -> {
            if (onClose != null) onClose.run();
        });
        install.setOnClickListener(v -> installTicked());
        dialog.getWindow().setBackgroundDrawable(base.rounded(0xff26262e, 8));
        dialog.show();
        // load runs after the dialog is shown; its callback drops the result if the dialog has
        // been dismissed in the meantime.
        load();
    }

    /** Offers the dialog once, the first time this is called. */
    static void offerOnce(MainActivity a) {
        if (Base.prefs.getBoolean("guidesOffered", false)) return;
        // The flag is written before the dialog opens, so the offer appears once whether or not
        // anything is downloaded.
        Base.prefs.edit().putBoolean("guidesOffered", true).apply();
        new AddGuides(a, true);
    }

    /**
     * Background check (at most every 6h) for newer guide packs; offers to
     * download them through the normal download flow.
     */
    static void checkUpdates(MainActivity a) {
        long now = System.currentTimeMillis();
        // 6 × 3,600,000 ms is 21,600,000 ms; a check 5 hours ago is below that and returns without
        // fetching.
        if (now - Base.prefs.getLong("packsChecked", 0) < 6 * 3_600_000L) return;
        String feed = Packs.feed();
        new Thread(() -> {
            List<Packs.Pack> packs;
            try {
                packs = Packs.list(feed);
            } catch (Exception e) {
                Log.w("ThorDex", "guide update check: " + e);   // not marked as checked, so it retries next time
                return;
            }
            // Only a successful fetch updates the timestamp.
            Base.prefs.edit().putLong("packsChecked", now).apply();
            Map<String, Integer> installed = new HashMap<>();
            Map<String, Integer> latest = new LinkedHashMap<>();
            // Installed versions are keyed by id: games from the files directory, then regions
            // that are present with their installed version.
            for (Game g : Game.installed(a.getFilesDir())) installed.put(g.id, g.version);
            for (Regions.Region r : Regions.all(a))
                if (Regions.has(a, r)) installed.put(r.id, Regions.installed(a, r.id));
            // The LinkedHashMap keeps the feed's order for the latest versions.
            for (Packs.Pack p : packs) latest.put(p.id, p.version);
            List<String> updates = Packs.updates(installed, latest);
            List<String> names = new ArrayList<>();
            if (updates.isEmpty()) return;
            for (Packs.Pack p : packs) if (updates.contains(p.id)) names.add(p.name);
            a.runOnUiThread(() -> {
                // Reads Base.main on the UI thread rather than using the captured activity, and
                // gives up if there is none or it is finishing.
                MainActivity m = Base.main;
                if (m == null || m.isFinishing()) return;
                new Base.Look(m).setTitle("Updates ready")
                        .setMessage(String.join(", ", names) + "\n\n"
                                + (updates.size() == 1 ? "A newer version is" : "Newer versions are")
                                + " ready to download. Your settings are kept.")
                        .setPositiveButton("Update", (d, w) -> new AddGuides(m, false, updates))
                        .setNegativeButton("Later", null).show();
            });
        }).start();
    }

    // ---- Packs.list() off the UI thread ----

    void load() {
        String feed = Packs.feed();
        new Thread(() -> {
            String error;
            List<Packs.Pack> packs = null;
            try {
                packs = Packs.list(feed);
                error = null;
            } catch (Exception e) {
                error = Packs.why(e);
            }
            // Copied into effectively final locals so the UI lambda can capture them.
            List<Packs.Pack> done = packs;
            String err = error;
            base.runOnUiThread(() -> {
                // Ignores the result if the activity was destroyed or the dialog closed while the
                // feed loaded.
                if (base.isDestroyed() || !dialog.isShowing()) return;
                if (err != null) {
                    status.setText("Couldn't load the list of guides: " + err
                            + "\nTry again later from Options → Add a guide.");
                    return;
                }
                show(done);
            });
        }).start();
    }

    void show(List<Packs.Pack> packs) {
        List<Game> have = Game.installed(base.getFilesDir());
        List<String> regionOrder = new ArrayList<>();   // the region dropdown's order
        for (Regions.Region r : Regions.all(base)) regionOrder.add(r.id);
        // Sorting a copy leaves the caller's list untouched.
        packs = new ArrayList<>(packs);
        // Regions sort by their position in Regions.all; all other packs get MAX_VALUE, and
        // because List.sort is stable they keep feed order at the end.
        packs.sort(Comparator.comparingInt(p -> p.region            // matches the dropdown...
                ? regionOrder.indexOf(p.id) : Integer.MAX_VALUE));  // ...ROM games stay last
        for (Packs.Pack p : packs) {
            // skip unknown regions, and anything outside an update list
            if (p.region && Regions.byId(base, p.id) == null) continue;
            if (!updateNow.isEmpty() && !updateNow.contains(p.id)) continue;
            // Regions read their installed version directly. Games take it from the matching Game,
            // which also sets has even when that version is 0.
            int installed = p.region ? Regions.installed(base, p.id) : 0;
            boolean has = installed > 0;
            for (Game g : have) if (!p.region && g.id.equals(p.id)) {
                installed = g.version;
                has = true;
            }
            String state = Packs.state(p.paused != null, has, installed, p.version);
            boolean paused = state.equals("paused");
            CheckBox box = new CheckBox(base);
            box.setDefaultFocusHighlightEnabled(false);
            box.setText(p.name);
            box.setTextSize(16);
            // Enabled when not paused and the pack is missing, older than the feed, the test pack
            // or named in updateNow. For example, installed 3 with feed 3 gives a disabled row in
            // a normal browse.
            box.setEnabled(!paused && (!has || installed < p.version
                    || p.id.equals(testInstall) || updateNow.contains(p.id)));
            // Update rows are pre-ticked only when enabled, so a paused pack stays unticked and
            // show falls through to the not-ready message.
            if (p.id.equals(testInstall) || (updateNow.contains(p.id) && box.isEnabled()))
                box.setChecked(true);
            // the install button only means something with a tick in a live box
            box.setOnCheckedChangeListener((b, c) -> canInstall(anyTicked()));
            // metadata on the same row; the box takes the remaining width
            LinearLayout row = base.hbox();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(0, 0, base.dp(10), 0);
            row.addView(box, new LinearLayout.LayoutParams(0, WRAP, 1));
            String meta = (p.platform.isEmpty() ? "" : p.platform.toUpperCase(Locale.US) + " · ")
                    + Packs.size(p.size) + (state.isEmpty() ? "" : " · " + state);
            // both dim, same size: [SIZE · STATUS] reads as one unit
            row.addView(dim(base.label(meta, 13, false, 0)));
            if (paused) {
                // hide the tick box itself
                box.setButtonTintList(ColorStateList.valueOf(0));
                // With the box not clickable, the row's click listener below handles taps and
                // shows the paused reason.
                box.setClickable(false);   // the row's tap wins, and the tick never fires
                row.setAlpha(0.45f);       // everything reads inactive — still tappable
                row.setOnClickListener(v -> new Base.Look(base).setTitle(p.name)
                        .setMessage(p.paused).setPositiveButton("OK", null).show());
            }
            list.addView(row);
            boxes.add(box);
            offered.add(p);
        }
        status.setText(packs.isEmpty() ? "No guides to add yet." : "");
        status.setVisibility(packs.isEmpty() ? View.VISIBLE : View.GONE);
        // Auto-start needs at least one tick. An update list with nothing ticked, for example
        // because every pack is paused or filtered out, shows the not-ready message instead.
        if ((testInstall != null || !updateNow.isEmpty()) && anyTicked()) {
            installTicked();   // test installs and update lists start right away
        } else if (!updateNow.isEmpty()) {
            status.setText("That download isn't ready yet. Try again later.");
            status.setVisibility(View.VISIBLE);
        }
    }

    // ---- install ----

    void canInstall(boolean on) {
        install.setEnabled(on);
        install.setAlpha(on ? 1f : 0.4f);   // disabled buttons still paint full-strength
    }

    boolean anyTicked() {
        for (CheckBox b : boxes) if (b.isChecked()) return true;
        return false;
    }

    void installTicked() {
        started = true;
        List<Packs.Pack> chosen = new ArrayList<>();
        // Relies on boxes and offered sharing indices to map ticks back to packs.
        for (int i = 0; i < boxes.size(); i++) if (boxes.get(i).isChecked()) chosen.add(offered.get(i));
        // Every control, plus cancelling, stays locked until finished re-enables Close, so the
        // dialog can't be closed mid-download.
        for (CheckBox b : boxes) b.setEnabled(false);
        canInstall(false);
        close.setEnabled(false);
        dialog.setCancelable(false);
        bar.setVisibility(View.VISIBLE);
        status.setVisibility(View.VISIBLE);
        new Thread(() -> {
            List<String> failed = new ArrayList<>();
            List<String> failedIds = new ArrayList<>();
            // Packs install one after another; a failure is recorded with its reason and the loop
            // continues with the next pack.
            for (int i = 0; i < chosen.size(); i++) {
                Packs.Pack p = chosen.get(i);
                // For the second of three packs this reads "Downloading Name (2 of 3)…"; a single
                // pack gets no counter.
                String msg = "Downloading " + p.name
                        + (chosen.size() > 1 ? " (" + (i + 1) + " of " + chosen.size() + ")" : "") + "…";
                base.runOnUiThread(() -> {
                    status.setText(msg);
                    bar.setProgress(0);
                });
                try {
                    Packs.install(base.getFilesDir(), base.getCacheDir(), p,
                            (d, t) -> base.runOnUiThread(() -> bar.setProgress(
                                    (int) (d * 1000 / Math.max(1, t)))));
                } catch (Exception e) {
                    failed.add(p.name + ": " + Packs.why(e));
                    failedIds.add(p.id);
                }
            }
            base.runOnUiThread(() -> finished(chosen, failed, failedIds));
        }).start();
    }

    void finished(List<Packs.Pack> installed, List<String> failed, List<String> failedIds) {
        boolean maps = false, games = false;
        // Only packs that succeeded set the maps and games flags.
        for (Packs.Pack p : installed) if (!failedIds.contains(p.id)) {
            maps |= p.region;
            games |= !p.region;
        }
        // Regions.changed runs before the isDestroyed check, so successful map downloads are
        // reported even if the activity has gone.
        if (maps) Regions.changed();
        if (base.isDestroyed()) return;
        bar.setVisibility(View.GONE);
        install.setVisibility(View.GONE);
        close.setEnabled(true);
        close.setText("Done");
        dialog.setCancelable(true);
        // maps alone finish with a toast; anything else leaves the results up
        int ok = installed.size() - failed.size();
        if (maps && !games && failed.isEmpty()) {
            dialog.dismiss();
            testInstall = null;   // one-shot
            base.toast("Maps downloaded");
            return;
        }
        // With ok 2 and one failure this gives "2 downloads finished.", a newline, then "Couldn't
        // download Name: reason", with the Options hint added when a game succeeded.
        String msg = (ok > 0 ? ok + (ok == 1 ? " download" : " downloads") + " finished."
                + (games ? " Switch games in Options → Game." : "") : "")
                + (failed.isEmpty() ? "" : (ok > 0 ? "\n" : "") + "Couldn't download "
                + String.join("; ", failed));
        status.setText(msg);
        // If the current game or the test pack installed successfully, the dialog closes and the
        // app switches to it, which skips refreshTab.
        for (Packs.Pack p : installed) if (p.id.equals(Base.game.id) || p.id.equals(testInstall))
            if (!failedIds.contains(p.id)) {
                // switch to the freshly installed game
                testInstall = null;
                dialog.dismiss();
                base.switchGame(Game.find(Game.installed(base.getFilesDir()), p.id));
                return;
            }
        // Otherwise only a MainActivity host refreshes its tab to show the new content.
        if (base instanceof MainActivity) ((MainActivity) base).refreshTab();
    }

    /**
     * Returns the same view so the call can nest inside addView.
     */
    TextView dim(TextView v) { v.setAlpha(0.6f); return v; }

    static final int WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;
    static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT;
}
