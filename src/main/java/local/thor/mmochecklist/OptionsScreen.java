/*
 * The Options tab: the game and its version, adding a guide, the built-in game's map downloads,
 * the linked save file, the screens (the app to swap with, and whether the controller is left to
 * the game), stats, and about. refresh() rebuilds every section from the current state, so each
 * change here, and a save read elsewhere, redraws it.
 */
package local.thor.mmochecklist;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Settings, built in code from the current state. */
final class OptionsScreen {
    final Base a;
    final ScrollView root;
    final LinearLayout body;

    /**
     * The constructor only builds the scroll frame; refresh fills body, and it is called again
     * whenever the options change.
     */
    OptionsScreen(Base a) {
        this.a = a;
        root = new ScrollView(a);
        body = a.vbox();
        body.setPadding(a.dp(24), a.dp(8), a.dp(24), a.dp(24));
        root.addView(body);
        refresh();
    }

    /**
     * Every section is rebuilt from scratch each time, because each button captures the state it
     * was built with. The state comes from Base.game, prefs, Regions, Saves and Stats, and the
     * games are read from disk again on every call.
     */
    void refresh() {
        body.removeAllViews();
        Dex dex = a.dex();

        section("GAME");
        // The packs folder is rescanned on each refresh, so a guide added through AddGuides
        // appears the next time the screen is rebuilt.
        List<Game> games = Game.installed(a.getFilesDir());
        for (Game g : games) {
            Button b = a.button(g.name);
            a.toggle(b, g.id.equals(Base.game.id));
            // Tapping the game that is already active does nothing; only another game triggers
            // switchGame.
            b.setOnClickListener(v -> { if (!g.id.equals(Base.game.id)) a.switchGame(g); });
            line(b, null);
        }
        if (!Base.game.versions.isEmpty()) {
            String now = Base.version();
            // If the stored version id matches no row, the label stays "—". If several rows share
            // that id, the last one wins.
            String label = "—";
            for (String[] row : Base.game.versions) if (row[0].equals(now)) label = row[1];
            Button version = a.button(Base.game.versionsTitle + ": " + label + " \u25be");
            // The names are listed in the same order as Base.game.versions, so the picked index i
            // maps straight back to that row's id.
            version.setOnClickListener(v -> {
                List<String> names = new ArrayList<>();
                for (String[] row : Base.game.versions) names.add(row[1]);
                a.pick(Base.game.versionsTitle, names, i -> {
                    // The choice is stored per game under "version:" plus the game id, and it
                    // stores the row id (row[0]), not the shown name (row[1]).
                    Base.prefs.edit().putString("version:" + Base.game.id, Base.game.versions.get(i)[0]).apply();
                    a.switchGame(Base.game);   // reopens the game's data for that version
                });
            });
            line(version, null);
        }
        Button add = a.button("Add a guide");
        add.setOnClickListener(v -> new AddGuides(a, false));
        line(add, null);

        // Map downloads are listed only for the built-in game. Pack games never show this section.
        if (Base.game.builtIn()) {
            section("MAPS");
            for (Regions.Region r : Regions.all(a)) {
                // has is captured when the button is built, so each click acts on that snapshot.
                // Removing deletes the region's folder and then calls Regions.changed().
                boolean has = Regions.has(a, r);
                Button b = a.button(has ? "Remove" : "Download");
                b.setOnClickListener(v -> {
                    if (!has) {
                        Regions.download(a, r);
                        return;
                    }
                    Packs.delete(Regions.dir(a, r.id));
                    Regions.changed();
                });
                line(b, Regions.label(r) + (has ? " · downloaded" : ""));
            }
        }

        section("SAVE FILE");
        String cant = Saves.cant(dex);
        // When Saves.cant gives a reason, only that reason is shown, dimmed, with no buttons to
        // link or read a save.
        if (cant != null) body.addView(GuideEntry.dimmed(a.label(cant, 14, false, 0)));
        else {
            String name = Saves.linkedName();
            body.addView(a.label(name == null ? "No save linked." : "Linked: " + name, 15, false, 0));
            if (Saves.lastRead() != null) body.addView(GuideEntry.dimmed(a.label(Saves.lastRead(), 13, false, 0)));
            LinearLayout buttons = a.hbox();
            Button link = a.button(name == null ? "Link a save" : "Choose another");
            link.setOnClickListener(v -> Saves.pick(a));
            buttons.addView(link);
            // Read now and Unlink appear only when a save is linked. Unlink refreshes at once, so
            // the section switches back to "Link a save".
            if (name != null) {
                Button read = a.button("Read now");
                read.setOnClickListener(v -> Saves.quietly(a, true));
                Button unlink = a.button("Unlink");
                unlink.setOnClickListener(v -> { Saves.unlink(a); refresh(); });
                buttons.addView(read);
                buttons.addView(unlink);
            }
            body.addView(buttons);
        }

        section("SCREENS");
        Button swap = a.button("Change");
        swap.setOnClickListener(v -> pickSwapApp());
        String app = Base.swapApp();
        // With no swap app picked, the row says so. Otherwise appLabel shows the app's label, or
        // the bare package name if the label can't be found.
        line(swap, "App to swap with: " + (app == null ? "none picked" : appLabel(app)));
        Switch pad = new Switch(a);
        pad.setText("Leave the controller to the game while it is in front");
        pad.setTextSize(15);
        pad.setChecked(Base.keepPad());
        pad.setOnCheckedChangeListener((s, on) -> {
            Base.prefs.edit().putBoolean("keepPad", on).apply();
            // The app takes the controller when the switch is off, or, when it is on, only while
            // this activity is the top resumed one. For example, on and not top resumed gives
            // setTakesPad(false).
            a.setTakesPad(!on || a.topResumed);
        });
        body.addView(pad);

        section("STATS");
        Switch stats = new Switch(a);
        stats.setText("Send a short anonymous report once a day");
        stats.setTextSize(15);
        stats.setChecked(Stats.on());
        // refresh redraws the switch from Stats.on(), not from the tapped value.
        stats.setOnCheckedChangeListener((s, on) -> { Stats.set(a, on); refresh(); });
        body.addView(stats);
        Button about = a.button("What's sent");
        // Stats.ask is passed refresh as its callback, so the switch is redrawn after that dialog.
        about.setOnClickListener(v -> Stats.ask(a, this::refresh));
        line(about, null);

        section("ABOUT");
        body.addView(a.label("ThorDex " + Updater.installedName(a), 15, false, 0));
        LinearLayout buttons = a.hbox();
        Button check = a.button("Check for updates");
        check.setOnClickListener(v -> Base.main.updater.check(true));
        Button news = a.button("What's new");
        news.setOnClickListener(v -> WhatsNew.showAll(a));
        buttons.addView(check);
        buttons.addView(news);
        body.addView(buttons);
    }

    /** Lets the user pick the app to swap screens with, among the launchable ones. */
    void pickSwapApp() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        List<String> names = new ArrayList<>(), packages = new ArrayList<>();
        for (ResolveInfo r : a.getPackageManager().queryIntentActivities(launcher, 0)) {
            String pkg = r.activityInfo.packageName;
            // This app is skipped, and a package with several launcher activities is listed once.
            // names and packages grow together, so the picked index i maps to packages.get(i).
            if (pkg.equals(a.getPackageName()) || packages.contains(pkg)) continue;
            packages.add(pkg);
            names.add(String.valueOf(r.loadLabel(a.getPackageManager())));
        }
        if (packages.isEmpty()) {
            a.toast("No other apps to swap with");
            return;
        }
        a.pick("App to swap with", names, i -> {
            // The swap app is stored per game, under "swapApp:" plus the game id.
            Base.prefs.edit().putString("swapApp:" + Base.game.id, packages.get(i)).apply();
            refresh();
        });
    }

    String appLabel(String pkg) {
        try {
            // getApplicationInfo throws for a package that is no longer installed, so the catch
            // falls back to the package name.
            return String.valueOf(a.getPackageManager().getApplicationLabel(a.getPackageManager().getApplicationInfo(pkg, 0)));
        } catch (Exception e) {
            return pkg;
        }
    }

    void section(String title) {
        TextView t = a.label(title, 15, true, 16);
        t.setTextColor(MainActivity.ACCENT);
        body.addView(t);
    }

    /** A row: text (if any) taking the width, the button at its end. */
    void line(Button b, String text) {
        LinearLayout row = a.hbox();
        row.setGravity(Gravity.CENTER_VERTICAL);
        // A width of 0 with weight 1 makes the text fill the space left over, which pushes the
        // button to the row's end. Without text, the button sits alone.
        if (text != null) row.addView(a.label(text, 15, false, 0), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        row.addView(b);
        body.addView(row);
    }
}
