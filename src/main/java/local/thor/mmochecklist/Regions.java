/*
 * Lists the downloadable map regions from the bundled regions.json, tells which are installed from
 * each one's pack.json under files/regions, and opens map images from an installed region before
 * falling back to the bundled assets. offerAfterUpdate asks afterUpdate whether to show a one-time
 * notice offering the last-used region, and spend records the answer in the regionsOffered
 * preference. Offer is a panel that appears only when a region is missing or must be downloaded
 * again; its button opens the guide manager through download.
 */
package local.thor.mmochecklist;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/** Map regions: PokeMMO's maps, downloaded a region at a time instead of shipped in the APK. */
public final class Regions {

    /**
     * regions holds the map region names this download covers, which of matches against. size is
     * in bytes and is only used for label.
     */
    static final class Region {
        String id, name;
        long size;
        List<String> regions = new ArrayList<>();
    }

    /**
     * Null until all() first runs, then fixed for the rest of the process.
     */
    private static List<Region> all;

    private Regions() {}

    /** The downloadable regions listed in the APK's regions.json, read once. */
    static synchronized List<Region> all(Context c) {
        if (all != null) return all;
        List<Region> out = new ArrayList<>();
        try (InputStream in = c.getAssets().open("regions.json")) {
            JSONArray list = new JSONObject(Updater.read(in)).getJSONArray("regions");
            for (int i = 0; i < list.length(); i++) {
                JSONObject r = list.getJSONObject(i);
                Region region = new Region();
                region.id = r.getString("id");
                region.name = r.getString("name");
                // A missing size reads as 0, which label shows as "1 kB" through Packs.size.
                region.size = r.optLong("size");
                region.regions = Game.strings(r.optJSONArray("regions"));
                out.add(region);
            }
        } catch (Exception ignored) {
            // an unreadable list leaves whatever was read so far
        }
        // Cached even when empty or partial, so the asset is read at most once per process and
        // callers share one unmodifiable list.
        return all = Collections.unmodifiableList(out);
    }

    static File dir(Context c, String id) { return new File(new File(c.getFilesDir(), "regions"), id); }

    static int installed(Context c, String id) {
        // Returns 0 when pack.json is missing, unreadable or has no version, so has() counts all
        // of those as not installed.
        try (InputStream in = new FileInputStream(new File(dir(c, id), "pack.json"))) {
            return new JSONObject(Updater.read(in)).optInt("version", 0);
        } catch (Exception e) { return 0; }
    }

    static boolean has(Context c, Region r) { return installed(c, r.id) > 0; }

    /** Which downloadable region holds a map region name, or null. */
    static Region of(Context c, String name) {
        // Downloadable regions apply only to the built-in game. Otherwise this is null, and the
        // first region that lists the name wins.
        if (name == null || !Base.game.builtIn()) return null;
        for (Region r : all(c)) if (r.regions.contains(name)) return r;
        return null;
    }

    /** The region with this id, or null. */
    static Region byId(Context c, String id) {
        for (Region r : all(c)) if (r.id.equals(id)) return r;
        return null;
    }

    /** Open a map or atlas image from a downloaded region if one has it, the APK otherwise. */
    static InputStream open(Context c, String name) throws IOException {
        // Only maps/ paths and atlas .webp images are looked for in downloads, with regions
        // checked in list order. Anything else, such as "atlas/x.png", comes straight from the
        // assets.
        if (name.startsWith("maps/") || (name.startsWith("atlas/") && name.endsWith(".webp")))
            for (Region r : all(c)) {
                File f = new File(dir(c, r.id), name);
                if (f.isFile()) return new FileInputStream(f);
            }
        return c.getAssets().open(name);
    }

    /** "Vermilion maps (106 MB)": what buttons say this download is. */
    static String label(Region r) { return r.name + " maps (" + Packs.size(r.size) + ")"; }

    /**
     * Tells both the main and top activities, skipping any that is null or finishing.
     */
    static void changed() { for (Base a : new Base[]{Base.main, Base.top}) if (a != null && !a.isFinishing()) a.regionsChanged(); }

    /** Opens the guide manager to download one region. */
    static AddGuides download(Base a, Region r) {
        return new AddGuides(a, false, Collections.singletonList(r.id));
    }

    /** The one-time notice after an update took the maps out of the APK. It offers the region you last
     * used; done runs once the notice is answered or dismissed. */
    static void offerAfterUpdate(MainActivity a, boolean updated, Runnable done) {
        boolean any = false;
        // any is true when at least one region is installed. afterUpdate uses it to retire the
        // notice.
        for (Region r : all(a)) any |= has(a, r);
        int action = afterUpdate(updated, Base.prefs.getBoolean("regionsOffered", false),
                Base.game.builtIn(), !all(a).isEmpty(), any);
        // Storing SPENT makes every later start return NOT_NOW at once.
        if (action == SPENT) spend();
        if (action != OFFER) { done.run(); return; }
        Region r = of(a, lastRegion(a));
        // Falls back to the first region when the last one is in no download. OFFER requires
        // hasAny, so the list is not empty here.
        if (r == null) r = all(a).get(0);
        // Set when Download is chosen. The dismiss that follows then leaves done to the guide
        // manager's onClose, so done runs exactly once.
        boolean[] kept = new boolean[1];
        Region fr = r;
        new Base.Look(a).setTitle("PokeMMO's maps are a download now")
                .setMessage("To keep ThorDex small, PokeMMO's maps now download a region at a time. Once downloaded they work offline.\n\nDownload the "
                        + label(fr) + " now? You can get other regions from the Atlas, the Map tab or Options → Add a guide.")
                .setPositiveButton("Download", (d, w) -> {
                    kept[0] = true;
                    AddGuides ag = download(a, fr);
                    // The notice counts as spent only if a download actually started. Closing the
                    // manager without one keeps the offer for the next start.
                    ag.onClose = () -> { if (ag.started) spend(); done.run(); };
                })
                .setNegativeButton("Later", (d, w) -> spend())
                .setOnDismissListener(d -> { if (!kept[0]) done.run(); })
                .show();
    }

    public static final int SPENT = 0, NOT_NOW = 1, OFFER = 2;

    /** What to do on start: SPENT when nothing needs offering any more, NOT_NOW to skip it this time,
     * OFFER to show the notice. */
    public static int afterUpdate(boolean updated, boolean offered, boolean builtin, boolean hasAny, boolean anyInstalled) {
        // Examples: already offered always gives NOT_NOW. Not just updated, or any region
        // installed, gives SPENT. Updated with nothing installed gives OFFER for the built-in game
        // with regions listed, and NOT_NOW otherwise, which leaves the flag unset for a later
        // start.
        if (offered) return NOT_NOW;
        if (!updated || anyInstalled) return SPENT;
        return builtin && hasAny ? OFFER : NOT_NOW;
    }

    static void spend() { Base.prefs.edit().putBoolean("regionsOffered", true).apply(); }

    /** The region last shown in the atlas or on the map, else the saved region. */
    static String lastRegion(Base a) {
        // The atlas choice comes first, then the region of the saved map, then the saved region,
        // and finally MainActivity.REGIONS[0].
        String id = Base.prefs.getString("atlasRegion", null);
        if (id != null) return id;
        String map = Base.prefs.getString("map", null);
        // The saved map id is looked up among the dex's maps to find its region. An unknown id
        // falls through to the saved region.
        if (map != null) for (Dex.MapInfo m : a.dex().maps())
            if (m.id.equals(map)) return m.region;
        return Base.prefs.getString("region", MainActivity.REGIONS[0]);
    }

    /** A panel offering a region's maps for download. */
    static final class Offer {
        final Base a;
        final LinearLayout root;
        final TextView note;
        final Button get;
        Region region;

        /**
         * The root is clickable so that taps on the panel are used up and don't reach the views
         * beneath it. It stays hidden until show picks a region.
         */
        Offer(Base a) {
            this.a = a;
            root = a.vbox();
            root.setGravity(Gravity.CENTER);
            root.setBackgroundColor(0xFF1A1A22);
            root.setPadding(a.dp(24), a.dp(24), a.dp(24), a.dp(24));
            root.setClickable(true);
            note = a.label("", 14, false, 0);
            note.setGravity(Gravity.CENTER);
            note.setAlpha(0.7f);
            get = a.button("");
            a.toggle(get, true);
            get.setOnClickListener(v -> {
                if (region != null) Regions.download(a, region);
            });
            root.addView(get, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            LinearLayout.LayoutParams nl = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            nl.topMargin = a.dp(12);
            root.addView(note, nl);
            root.setVisibility(View.GONE);
        }

        void show(Region r) { show(r, false); }

        void show(Region r, boolean bad) {
            boolean installed = r != null && has(a, r);
            // The panel hides when r is null, or when r is installed and not marked bad. It shows
            // for a missing region, or an installed one marked bad, which offers the download
            // "again".
            region = r == null || installed && !bad ? null : r;
            root.setVisibility(region == null ? View.GONE : View.VISIBLE);
            if (region == null) return;
            get.setText("Download " + label(region) + (installed ? " again" : ""));
            note.setText(installed
                    ? "These maps don't match this version of ThorDex. Download them again, or check for an update in Options."
                    : "PokeMMO's maps download a region at a time, so ThorDex stays small. Once downloaded they work offline. You can remove them in Options.");
        }
    }
}
