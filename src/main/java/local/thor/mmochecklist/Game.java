/*
 * One game the app can guide: the built-in one, whose data are the APK assets, or a guide pack
 * unpacked under files/packs/<id>, described by its pack.json. installed lists them, built-in
 * first, and find picks one by id.
 */
package local.thor.mmochecklist;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** A game: its id, name, tabs, filter lists and versions, and where its files are. */
final class Game {
    String id, name;
    /** The name its regional dex numbers go by, e.g. in GuideEntry's place line. */
    String region = "";
    int version;
    /** Rows of {id, label}; empty when the game has a single version. */
    List<String[]> versions = new ArrayList<>();
    String versionsTitle = "";
    /** The filter groups to enable; null for the built-in game's own chips. */
    List<String> filters;
    String[] methods = new String[0], types = new String[0], times = new String[0];
    /** The rail's tabs, in order. */
    List<String> tabs;
    /** The pack folder; null for the built-in game. */
    File dir;
    String dayparts = "";
    /** Where Follow finds the player in RetroArch's memory; null when it can't. */
    JSONObject followAt;
    RogueRun rogueRun;

    boolean builtIn() {
        return dir == null;
    }

    static Game builtInGame() {
        Game g = new Game();
        g.id = "mmo";
        g.name = "PokeMMO";
        g.tabs = Arrays.asList("checklist", "dex", "map", "atlas", "wild", "items", "filters");
        return g;
    }

    /** The built-in game, then every pack folder whose pack.json parses. */
    static List<Game> installed(File files) {
        List<Game> out = new ArrayList<>();
        out.add(builtInGame());
        File[] dirs = new File(files, "packs").listFiles();
        if (dirs == null) return out;
        Arrays.sort(dirs);
        for (File d : dirs) {
            try (FileInputStream in = new FileInputStream(new File(d, "pack.json"))) {
                out.add(parse(Updater.read(in), d));
            } catch (Exception ignored) {
                // not a guide: skipped
            }
        }
        return out;
    }

    /** The game with this id, else the first. */
    static Game find(List<Game> games, String id) {
        for (Game g : games) if (g.id.equals(id)) return g;
        return games.get(0);
    }

    static Game parse(String meta, File dir) throws JSONException {
        JSONObject j = new JSONObject(meta);
        Game g = new Game();
        g.dir = dir;
        g.id = j.getString("id");
        g.name = j.optString("name", g.id);
        g.version = j.optInt("version");
        g.region = j.optString("region");
        g.tabs = strings(j.optJSONArray("tabs"));
        g.filters = strings(j.optJSONArray("filters"));
        g.methods = strings(j.optJSONArray("methods")).toArray(new String[0]);
        g.types = strings(j.optJSONArray("types")).toArray(new String[0]);
        g.times = strings(j.optJSONArray("times")).toArray(new String[0]);
        g.dayparts = j.optString("dayparts");
        JSONArray versions = j.optJSONArray("versions");
        for (int i = 0; versions != null && i < versions.length(); i++)
            g.versions.add(strings(versions.getJSONArray(i)).toArray(new String[0]));
        g.versionsTitle = j.optString("versionsTitle");
        g.followAt = j.optJSONObject("followAt");
        if (j.has("rogue")) g.rogueRun = RogueRun.parse(j.getJSONObject("rogue"));
        return g;
    }

    /** The strings of a JSON array; empty for null. */
    static List<String> strings(JSONArray a) {
        List<String> out = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
        return out;
    }
}
