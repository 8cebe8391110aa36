/*
 * Reads a JSON feed of guide packs and map regions, and installs a chosen pack by downloading its
 * zip, checking its length and SHA-256, unzipping it into a staging folder and renaming that
 * folder into place. list parses the regions array first, marking each entry as a region, then the
 * packs array, dropping ids that fail its patterns. It also stores the paused ids in the pausedIds
 * preference, which paused() reads later. install is synchronized and shares the placed set, so
 * the same id and hash is not installed twice in one process. why, state, updates and size turn
 * results into the short text the Add tab shows.
 */
package local.thor.mmochecklist;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.NoRouteToHostException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/** Guide packs: the downloadable guides and map regions, listed at a feed and installed into app storage. */
public final class Packs {
    /** The default feed; the packsFeed preference overrides it. */
    static final String FEED = "https://packs.example/packs/packs.json";

    /** Shown for a paused guide whose feed entry gives no words of its own. A guide you already have
     * keeps working and keeps getting updates. */
    static final String PAUSED = "New downloads of this guide are paused for now. If you already have it, it keeps working and still gets updates.";

    private Packs() {}

    /**
     * One feed entry. parse makes url absolute, sha256 is compared case-insensitively, and paused
     * stays null unless the entry has a paused key. region marks entries from the regions array,
     * which install puts under files/regions instead of files/packs.
     */
    public static final class Pack {
        String id, name, platform, url, sha256, paused;
        boolean region;
        int version;
        long size;
    }

    /** The feed url in use. */
    static String feed() { return Base.prefs.getString("packsFeed", FEED); }

    /** The packs listed at a feed url. A 404 (no packs folder) is an empty list. */
    static List<Pack> list(String feedUrl) throws Exception {
        HttpURLConnection c = open(feedUrl);
        // getResponseCode makes the request on its first call; later calls on the same connection
        // return that same answer.
        if (c.getResponseCode() == 404) return new ArrayList<>();
        if (c.getResponseCode() != 200) throw new IOException("the guide list answered " + c.getResponseCode());
        JSONObject feed = new JSONObject(Updater.read(c.getInputStream()));
        List<Pack> packs = new ArrayList<>();
        JSONArray regions = feed.optJSONArray("regions");
        // The packs array is required, and a feed without it throws. The regions array is
        // optional.
        JSONArray list = feed.getJSONArray("packs");
        for (int i = 0; regions != null && i < regions.length(); i++) {
            Pack p = parse(feedUrl, regions.getJSONObject(i));
            p.region = true;
            // Region ids must start with "mmo-" and use only lowercase letters, digits and
            // hyphens; other region entries are dropped without an error.
            if (p.id.matches("mmo-[a-z0-9-]+")) packs.add(p);
        }
        List<String> paused = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject j = list.getJSONObject(i);
            Pack p = parse(feedUrl, j);
            // Ids are limited to lowercase letters, digits and hyphens, so none can contain the
            // comma that pausedIds uses as its separator. The bare id "mmo" is never listed as a
            // pack.
            if (!p.id.matches("[a-z0-9-]+") || p.id.equals("mmo")) continue;
            if (j.has("paused")) {                   // listed and paused: hidden as installable, kept working
                // A paused key whose value is empty gets the PAUSED wording. A non-empty value is
                // shown as the reason.
                p.paused = j.optString("paused", "").isEmpty() ? PAUSED : j.getString("paused");
                paused.add(p.id);
            }
            packs.add(p);
        }
        // Rewritten on every successful read, so a guide that is no longer paused drops out. A 404
        // returns before this line and leaves the previous list in place.
        Base.prefs.edit().putString("pausedIds", String.join(",", paused)).apply();
        return packs;
    }

    private static Pack parse(String base, JSONObject j) throws Exception {
        Pack p = new Pack();
        p.id = j.getString("id");
        p.name = j.getString("name");
        p.platform = j.optString("platform", "");
        p.version = j.getInt("version");
        p.size = j.getLong("size");
        p.sha256 = j.getString("sha256");
        // Relative urls resolve against the feed: "a.zip" under ".../packs/packs.json" becomes
        // ".../packs/a.zip". An absolute url is kept as it is.
        p.url = new URL(new URL(base), j.getString("url")).toString();
        return p;
    }

    /** A guide as it shows in the Add tab. paused is "" unless the guide is paused AND you don't have it
     * (paused stops new downloads, never removing what you already have, so an installed copy reads by
     * where it stands against the version the feed knows). */
    public static String state(boolean paused, boolean have, int version, int known) {
        // Examples: paused and not installed gives "paused". Installed at version 2 with 3 known
        // gives "update available". Installed at version 3 gives "downloaded", whether the guide
        // is paused or not.
        if (!have) return paused ? "paused" : "";
        return version < known ? "update available" : "downloaded";
    }

    /** Whether the last feed read listed this guide as paused. */
    static boolean paused(String id) {
        return Arrays.asList(Base.prefs.getString("pausedIds", "").split(",")).contains(id);
    }

    /** The guides with a feed entry newer than a local version. */
    public static List<String> updates(Map<String, Integer> local, Map<String, Integer> feed) {
        List<String> updates = new ArrayList<>();
        for (Map.Entry<String, Integer> e : feed.entrySet()) {
            // Only guides installed locally count. With local {a:1} and feed {a:2, b:1}, the
            // result is [a].
            Integer v = local.get(e.getKey());
            if (v != null && v < e.getValue()) updates.add(e.getKey());
        }
        return updates;
    }

    /** Download progress: bytes so far and bytes listed. */
    interface Progress { void at(long done, long total); }

    /** Download and unzip a pack into files/packs or files/regions. The zip lands in the cache dir
     * (deleted after); the unzip is staged and renamed into place only once it checks out, so a failed
     * download never leaves a torn copy behind. */
    static synchronized void install(File files, File cache, Pack pack, Progress onProgress) throws Exception {
        // One zip per pack id in the cache dir, so two different packs never share a download
        // file.
        File zip = new File(cache, "pack-" + pack.id + ".zip");
        File packs = new File(files, pack.region ? "regions" : "packs");
        // The staging folder is a dot-prefixed sibling in the same directory as the target, so the
        // final step is a rename within one folder.
        File staging = new File(packs, ".new-" + pack.id);
        File target = new File(packs, pack.id);
        // Skips only when this same id and hash was placed earlier in this process and its
        // pack.json is still on disk. After a restart placed is empty, so the pack downloads
        // again.
        if (placed.contains(pack.id + " " + pack.sha256) && new File(target, "pack.json").isFile()) return;
        try {
            download(pack, zip, onProgress);
            // Clears leftovers from an interrupted earlier attempt, so the unzip starts from an
            // empty folder.
            delete(staging);
            unzip(zip, staging);
            // A zip without pack.json fails here, and the finally block removes both the zip and
            // the staging folder.
            String meta = Updater.read(new FileInputStream(new File(staging, "pack.json")));
            if (pack.region) {
                if (!new JSONObject(meta).getString("id").equals(pack.id))
                    throw new IOException("the download is a different guide");
            } else {
                // A guide pack must parse as a guide with the same id and carry dex.db. A region
                // pack needs only a matching id in its pack.json.
                if (!Game.parse(meta, target).id.equals(pack.id))
                    throw new IOException("the download is a different guide");
                if (!new File(staging, "dex.db").isFile()) throw new IOException("the guide has no data");
            }
            // The previous copy is removed only after the new one has passed every check above.
            delete(target);                                   // an old copy of this pack id
            if (!staging.renameTo(target)) throw new IOException("couldn't put the guide in place");
            placed.add(pack.id + " " + pack.sha256);
        } finally {
            // Runs on success and on failure alike, so the cache never keeps the zip.
            zip.delete();
            delete(staging);                                  // a no-op once renamed away
        }
    }

    /** Packs already put in place this run, by id and hash, so a repeated install is skipped. */
    private static final Set<String> placed = new HashSet<>();

    /** The few words a failed download wants saying, looking through the exception's cause chain
     * for connection trouble. */
    public static String why(Exception e) {
        // Walks the exception and its causes in order. At each level the connection checks come
        // before the cut-off checks, and the first match wins.
        for (Throwable t = e; t != null; t = t.getCause()) {
            if (t instanceof UnknownHostException || t instanceof ConnectException
                    || t instanceof NoRouteToHostException || t instanceof SocketTimeoutException)
                return "no connection";
            if (t instanceof EOFException || t instanceof SocketException
                    || String.valueOf(t.getMessage()).startsWith("unexpected end of stream"))
                return "the connection was cut off";
        }
        // Otherwise the top exception's own message is used, such as "the download is damaged". An
        // exception with no message gives its class name.
        return e.getMessage() != null ? e.getMessage() : e.getClass().getSimpleName();
    }

    static void download(Pack pack, File to, Progress onProgress) throws Exception {
        HttpURLConnection c = open(pack.url);
        if (c.getResponseCode() != 200) throw new IOException("download answered " + c.getResponseCode());
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        long got = 0;
        try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(to)) {
            byte[] b = new byte[65536];
            // The loop ends when read returns -1 at the end of the body. Each chunk is written and
            // hashed before the size check.
            for (int n; (n = in.read(b)) > 0; ) {
                out.write(b, 0, n); sha.update(b, 0, n); got += n;
                // Checked after every chunk, so a body longer than listed stops as soon as it
                // passes pack.size instead of being read in full.
                if (got > pack.size) throw new IOException("the download is bigger than listed");
                onProgress.at(got, pack.size);
            }
        }
        // A short body is caught before the hash check. For example, 40 MB received of 50 MB
        // listed gives "download stopped early" rather than "damaged".
        if (got != pack.size) throw new IOException("download stopped early");
        if (!hex(sha.digest()).equalsIgnoreCase(pack.sha256))
            throw new IOException("the download is damaged");
    }

    static void unzip(File zip, File to) throws IOException {
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zip))) {
            byte[] b = new byte[65536];
            for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
                // Every entry name goes through inside, so a name such as "../x" throws instead of
                // writing outside the staging folder.
                File out = inside(to, e.getName());
                if (e.isDirectory()) { out.mkdirs(); continue; }
                // Parent folders are created for each file, because a zip may list a file without
                // an entry for its directory.
                out.getParentFile().mkdirs();
                try (OutputStream fs = new FileOutputStream(out)) {
                    // zin.read returns only the current entry's bytes and stops at that entry's
                    // end.
                    for (int n; (n = zin.read(b)) > 0; ) fs.write(b, 0, n);
                }
            }
        }
    }

    /** Resolve an archive entry name against dir, refusing anything that escapes it. */
    public static File inside(File dir, String name) throws IOException {
        File f = new File(dir, name).getCanonicalFile();
        // The trailing separator stops a sibling such as ".new-ab" from passing as being inside
        // ".new-a". It also rejects a name that resolves to dir itself.
        if (!f.getPath().startsWith(dir.getCanonicalPath() + File.separator))
            throw new IOException("bad file name in the guide: " + name);
        return f;
    }

    public static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        // Two lowercase hex digits per byte. A negative byte is formatted as unsigned, so -1 gives
        // "ff".
        for (byte x : b) s.append(String.format("%02x", x));
        return s.toString();
    }

    public static String size(long bytes) {
        // Decimal units. Below 1,000,000 bytes the result is whole kB, truncated, with a floor of
        // 1: 0 gives "1 kB" and 999,999 gives "999 kB". 1,500,000 gives "1.5 MB", and Locale.US
        // keeps the decimal point.
        return bytes < 1_000_000 ? Math.max(1, bytes / 1000) + " kB" : String.format(Locale.US, "%.1f MB", bytes / 1e6);
    }

    static void delete(File f) {
        // listFiles returns null for a plain file or a missing path, so this deletes a folder
        // tree, a single file, or nothing.
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }

    private static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        // A 10 s connect limit and a 30 s limit per read. Either one ends in
        // SocketTimeoutException, which why reports as "no connection".
        c.setConnectTimeout(10000);
        c.setReadTimeout(30000);
        c.setRequestProperty("User-Agent", "ThorDex-packs");
        return c;
    }
}
