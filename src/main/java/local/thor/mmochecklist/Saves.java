/*
 * Links one save file per caught-list and keeps the ticks in step with it. pick opens the system
 * document picker, and the chosen uri goes to picked. picked reads and parses the file, shows what
 * it found and, on confirmation, keeps persistable read access, stores the uri under key() and
 * adds ticks. From then on watch drives a main-thread loop that calls quietly every four seconds.
 * quietly reads on a worker thread, skips files whose link and modification time match the last
 * read, and hands new ticks back on the UI thread. Every prefs key ends in Base.caughtSave(), so
 * each caught-list has its own link, name and last-read line.
 */
package local.thor.mmochecklist;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Linking an emulator's save file and reading caught Pokémon from it. */
final class Saves {

    /**
     * Request code passed to startActivityForResult, so the picker's result can be told apart from
     * other activity results.
     */
    static final int PICK = 7301;

    /** Re-reads the linked save every four seconds while the app is shown,
     *  and stops once there is nothing shown to read it for. */
    private static final Handler LOOP = new Handler(Looper.getMainLooper());
    private static final Runnable WATCH = new Runnable() {
        @Override
        public void run() {
            Base b = Base.main != null ? Base.main : Base.top;
            // Returning without posting again ends the loop; only another watch() call starts it
            // again.
            if (b == null || Base.shown == 0) return;   // nothing shown: stop
            // A non-forced read, so an unchanged file is skipped and failures stay silent.
            quietly(b, false);
            LOOP.postDelayed(this, 4000);
        }
    };
    /** What the watcher saw last, so it reads a file only when its link or
     *  modification time changed. A forced read skips this check. */
    private static String seenLink;
    /**
     * Written only inside the Saves.class lock in quietly, because several worker threads can run
     * at once.
     */
    private static long   seenModified;

    /** Why saves can't be read for the current game, or null when they can. */
    static String cant(Dex g) {
        if (Base.game.builtIn())
            return "PokeMMO keeps your progress on its servers.";
        Map<String, Integer> sp = new HashMap<>();
        // putIfAbsent keeps the first entry per name. In the check that follows, Pikachu must be
        // present as 25, but each other name fails only if it is present with a different number,
        // so a list without it still passes.
        for (Dex.Mon p : g.all()) sp.putIfAbsent(p.name, p.num);
        // The saves use national numbers, so the game's list must too.
        boolean gen4 = Integer.valueOf(25).equals(sp.get("Pikachu"))
            && sp.getOrDefault("Bulbasaur", 1)     == 1
            && sp.getOrDefault("Chikorita", 152)   == 152
            && sp.getOrDefault("Treecko", 252)     == 252
            && sp.getOrDefault("Turtwig", 387)     == 387
            && sp.getOrDefault("Bidoof", 399)      == 399;
        if (!gen4) return Base.game.name + " numbers its Pokémon its own way, so ThorDex can't read its saves yet.";
        // Same 416 limit that SaveFile.caught applies to large saves.
        if (maxNum(g) > 416)
            return Base.game.name + " has more Pokémon than the original games had room for in their saves, so ThorDex can't read its saves yet.";
        return null;
    }

    static int maxNum(Dex g) {
        int n = 0;
        // An empty list gives 0, and SaveFile then rejects every set flag in the second table, so
        // nothing is ever found.
        for (Dex.Mon p : g.all()) n = Math.max(n, p.num);
        return n;
    }

    /** The game's Pokémon for a save's national numbers, taking the first
     *  entry per number and skipping numbers the game doesn't have. */
    static List<Dex.Mon> mons(Dex g, int[] nats) {
        Map<Integer, Dex.Mon> byNat = new HashMap<>();
        // First entry per number wins; the output follows the order of nats and silently drops
        // numbers with no entry.
        for (Dex.Mon p : g.all()) byNat.putIfAbsent(p.num, p);
        List<Dex.Mon> out = new ArrayList<>();
        for (int n : nats) if (byNat.containsKey(n)) out.add(byNat.get(n));
        return out;
    }

    static void pick(Base from) {
        // Any MIME type is accepted; only documents that can be opened as a stream are offered.
        Intent pick = new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*");
        from.startActivityForResult(pick, PICK);
    }

    /**
     * Reads the whole stream into memory and stops once read returns 0 or less.
     */
    static byte[] read(Base from, Uri uri) throws IOException {
        try (InputStream in = from.getContentResolver().openInputStream(uri)) {
            if (in == null) throw new IOException("no stream");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192]; int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
                // Checked after each write, so a file of exactly 1 << 20 = 1048576 bytes passes
                // and one byte more throws.
                if (out.size() > 1 << 20) throw new IOException("too big for a save");
            }
            return out.toByteArray();
        }
    }

    static String name(Base from, Uri uri) {
        try (Cursor c = from.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            // Any failure, a null cursor, an empty result or a null name falls back to the uri's
            // last path segment.
            if (c != null && c.moveToFirst() && c.getString(0) != null) return c.getString(0);
        } catch (Exception __) { /* no provider, fall through to the path */ }
        return uri.getLastPathSegment();
    }

    static void picked(Base from, Uri uri) {
        String name = name(from, uri);
        int[] caught = null;
        // Any exception from reading or parsing leaves caught null and leads to the same "not
        // found" dialog.
        try { caught = SaveFile.caught(read(from, uri), maxNum(from.dex())); } catch (Exception __) { /* unreadable file */ }
        if (caught == null) {
            new Base.Look(from).setTitle("No Pokédex found")
                .setMessage("ThorDex didn't find a Pokédex in " + name
                    + ".\n\nPick the .sav or .srm file your emulator keeps for " + Base.game.name
                    + ", after saving in the game with at least one Pokémon caught.\n\n"
                    + "Some hacks keep their Pokédex somewhere else in the save. ThorDex can't read those yet.")
                .setPositiveButton("OK", null).show();
            return;
        }
        List<Dex.Mon> mons = mons(from.dex(), caught);
        List<Integer> nats = new ArrayList<>();
        StringBuilder names = new StringBuilder();
        // nats collects the id of each listed entry not yet ticked, while only the first eight
        // names are spelled out: with 11 entries the text ends "..., and 3 more".
        for (int i = 0; i < mons.size(); i++) {
            if (!Base.caught(mons.get(i).id)) nats.add(mons.get(i).id);
            if (i < 8) names.append(i == 0 ? "" : ", ").append(mons.get(i).name);
        }
        if (mons.size() > 8) names.append(", and ").append(mons.size() - 8).append(" more");
        String tally = nats.isEmpty() ? "They're all ticked already."
            : "ThorDex will add " + nats.size() + (nats.size() == 1 ? " tick" : " ticks")
                + ". It never takes ticks away.";
        new Base.Look(from).setTitle("Your save has " + mons.size() + " caught")
            .setMessage(names + ".\n\n" + tally
                + "\n\nFrom now on ThorDex reads " + name + " whenever your emulator saves it.")
            .setPositiveButton(nats.isEmpty() ? "Link it" : "Add ticks", (d, w) -> {
                // Keep read access, remembered under this save's key
                from.getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // Permission is taken and the link stored only when the user confirms; backing out
                // with "Wrong file" leaves nothing behind.
                Base.prefs.edit().putString(key(), uri.toString())
                    .putString("saveName:" + Base.caughtSave(), name).apply();
                from.addCaught(nats);
                // Records every species in the save, not just the newly ticked ones.
                noteRead(mons.size());
                if (Base.main != null && Base.main.optionsScreen != null)
                    Base.main.optionsScreen.refresh();
            })
            .setNegativeButton("Wrong file", null).show();
    }

    /** Start the every-four-seconds watch loop, or restart it if it runs. */
    static void watch() { LOOP.removeCallbacks(WATCH); LOOP.post(WATCH); }

    /** Read the linked save and tick whatever's newly caught, on a worker
     *  thread. Quiet when nothing's found or nothing's new.
     *  @param force read even if the file looks unchanged, and say so when
     *  reading fails or finds nothing new */
    static void quietly(Base from, boolean force) {
        // Nothing is linked, or the game keeps its progress elsewhere: no read, no message.
        String link = Base.prefs.getString(key(), null);
        if (link == null || Base.game.builtIn()) return;
        // Captured on the calling thread, so the UI callback can tell whether the user switched
        // caught-lists while the worker ran.
        String game = Base.caughtSave();
        int species = maxNum(from.dex());
        new Thread(() -> {
            Uri uri = Uri.parse(link);
            // 0 when the provider gives no time; two zeros compare equal, so such a file is read
            // once and then only on a forced read.
            long timeMod = modified(from, uri);
            // Check and update happen together under the lock, so two overlapping watcher reads
            // can't both pass for the same unchanged file.
            synchronized (Saves.class) {
                // unchanged since the last read: nothing to do
                if (!force && link.equals(seenLink) && timeMod == seenModified) return;
                // Recorded before the read, so a failed read isn't retried until the file changes
                // or a forced read comes.
                seenLink = link; seenModified = timeMod;
            }
            int[] caught = null;
            try { caught = SaveFile.caught(read(from, uri), species); } catch (Exception __) { /* unreadable */ }
            final int[] caughtFinal = caught;
            from.runOnUiThread(() -> {
                // another save was chosen while the read ran
                if (!game.equals(Base.caughtSave())) return;
                // A failed read is reported only when forced; the watcher stays quiet.
                if (caughtFinal == null) { if (force) from.toast("Couldn't read " + linkedName() + ". Choose it again in Options."); return; }
                List<Integer> nats = new ArrayList<>(); StringBuilder names = new StringBuilder();
                for (Dex.Mon p : mons(from.dex(), caughtFinal)) if (!Base.caught(p.id)) {
                    nats.add(p.id);
                    names.append(names.length() == 0 ? "" : ", ").append(p.name);
                }
                // The last-read line is updated even when nothing new turned up.
                noteRead(caughtFinal.length);
                if (!nats.isEmpty()) {
                    from.addCaught(nats);
                    from.toast((nats.size() == 1 ? "1 new catch" : nats.size() + " new catches")
                        + " from your save: " + names);
                } else if (force) from.toast("Nothing new in your save");
                // Refreshes the options screen so the new last-read line shows.
                if (Base.main != null && Base.main.optionsScreen != null) Base.main.optionsScreen.refresh();
            });
        }).start();
    }

    /** Android's own "when the file last changed", the cheap way to know
     *  a watched file is untouched. 0 when the provider doesn't say. */
    static long modified(Base from, Uri uri) {
        try (Cursor c = from.getContentResolver().query(uri, new String[]{DocumentsContract.Document.COLUMN_LAST_MODIFIED}, null, null, null)) {
            // Returns milliseconds as the provider stores them; a missing column, null value or
            // failed query all end in 0.
            if (c != null && c.moveToFirst() && !c.isNull(0)) return c.getLong(0);
        } catch (Exception __) { /* provider without the column, or gone */ }
        return 0;
    }

    static void noteRead(int count) {
        // Stored as display text, e.g. "Last read 9:41 PM · 12 caught", and shown back through
        // lastRead().
        Base.prefs.edit().putString("saveRead:" + Base.caughtSave(), "Last read "
            + DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date())
            + " · " + count + " caught").apply();
    }

    /** Where this save's linked file is kept in prefs. */
    static String  key()      { return "save:" + Base.caughtSave(); }
    /** The file's display name, for talking about it. */
    static String linkedName() { return Base.prefs.getString("saveName:" + Base.caughtSave(), null); }
    /** When the linked file was last read, and how many were caught in it. */
    static String lastRead()   { return Base.prefs.getString("saveRead:" + Base.caughtSave(), null); }

    /** Forget the linked file and give up read access to it. */
    static void unlink(Base from) {
        String uri = Base.prefs.getString(key(), null);
        // Release failures are ignored, so the prefs below are always cleared.
        if (uri != null) try {
            from.getContentResolver().releasePersistableUriPermission(Uri.parse(uri),
                Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } catch (Exception __) { /* nothing to release */ }
        String game = Base.caughtSave();
        Base.prefs.edit().remove(key()).remove("saveName:" + game).remove("saveRead:" + game).apply();
    }

    private Saves() {}
}
