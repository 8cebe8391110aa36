package local.thor.mmochecklist;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Read access to the database and the bundled assets.  Most tables are read
 * once and cached on the instance.
 */
public final class Dex {
    /** The four time windows, in the order of their columns. */
    static final String[] TIMES4 = {"Morning", "Day", "Evening", "Night"};
    /** The separator of the location keys in a places string. */
    public static final String PLACES = "\n";

    /**
     * One species row, filled by all(); ev, stats and abilities are only read when the database
     * has the info column.
     */
    public static final class Mon {
        int id;
        String name;
        String type1, type2;
        int catchRate, hp;
        int sprite;             // sprite number in assets/sprites (0: none)
        int num;
        /**
         * Filled from the kanto_dex through unova_dex columns in that order; dexLine prints only
         * the nonzero entries.
         */
        int[] regional = new int[5];
        int[] ev;
        int[] stats;
        String abilities;
        /**
         * Sums the base stats, giving 0 when stats is null, for example when the info column is
         * missing.
         */
        int total() { int t = 0; if (stats != null) for (int v : stats) t += v; return t; }
    }

    /**
     * Built by loadRows; the last five string fields come back null unless the database has the
     * info column.
     */
    public static final class Row {     // one row of the location table
        int mon;
        String region, place, method;
        int horde;
        int min, max;
        String season, morning, day, night, evening;
        String locKey, area, detail, note, needs, kind;

        /** The method's label: "Horde Nx", or the method with its detail. */
        String methodLabel() {
            // A horde count overrides the method text entirely, so horde 5 gives "Horde 5x"
            // whatever method holds.
            if (horde > 0) {
                return "Horde " + horde + "x";
            }
            // For example method "Grass" with detail "Dark grass" gives "Grass · Dark grass"; a
            // null detail leaves the bare method.
            return detail == null ? method : method + " \u00b7 " + detail;
        }

        /** The value for one of the TIMES4 windows; the day's for any other. */
        String at(String window) {
            // Any window other than Morning, Night or Evening, including "Day" and null, falls
            // through to the day value.
            return "Morning".equals(window) ? morning : "Night".equals(window)
                    ? night : "Evening".equals(window) ? evening : day;
        }
    }

    public static final class Move {    // one row of the move table
        String key, type, kind, power, accuracy, description, effect;
        String name;
        int pp;
    }

    public static final class Item {    // one row of the item table
        /**
         * category indexes the list from itemCategories; icon names the file items/<icon>.png read
         * by itemIcon.
         */
        int id, category, icon;     // icon: -1 when none
        String name, description, places, key, move;
        int price;                  // 0 when missing
    }

    public static final class Evo {     // one evolution edge
        int from, to;
        String how;
        boolean mega;
    }

    public static final class Place {   // where a location is drawn
        /**
         * A marker place has only mapId, x and y; an area place has areaId, mapId and possibly
         * locKey, with x and y left at 0.
         */
        String mapId, areaId, locKey;
        float x, y;
    }

    public static final class MapInfo {     // one row of the map table
        String id, region, name, image;     // image: the asset path
        int width, height;
    }

    /** A shape on a map: an area outline, or a switch to another map. */
    public static final class Shape {
        /**
         * Both stay null on a switch, as does kind; target stays null on an area.
         */
        String id, locKey;      // area: its id and location key
        String name;            // area: its name; switch: its label
        String kind;            // area: its kind
        String target;          // switch: the map to switch to
        float[] xs, ys;         // the outline
    }

    public static final class Marker {  // a labelled point on a map
        String label;
        float x, y;
    }

    final SQLiteDatabase db;
    final Files assets;
    /** Decoded sprites, keyed by sprite number and variant. */
    final LruCache<Integer, Bitmap> sprites = new LruCache<>(160);

    /** Opens the bundled asset files. */
    interface Files {
        InputStream open(String path) throws IOException;
    }

    /**
     * Keeps both handles without reading anything; every table is read on first use.
     */
    Dex(SQLiteDatabase db, Files assets) {
        this.db = db;
        this.assets = assets;
    }

    /**
     * Null until all() runs; byId is filled in the same loop, so the two always hold the same
     * species.
     */
    private List<Mon> all;
    private final Map<Integer, Mon> byId = new HashMap<>();

    List<Mon> all() {
        if (all != null) {
            return all;
        }
        all = new ArrayList<>();
        // The SELECT always yields 16 columns: when info is missing the last three are NULL, and
        // when num is missing too, id is selected in its place so num equals id.
        String spec = "id, name, type1, type2, catch_rate, hp, sprite, kanto_dex, johto_dex, "
                + "hoenn_dex, sinnoh_dex, unova_dex, "
                + (hasInfo() ? "num, ev, stats, abilities"
                        : ownNumbers() ? "num, NULL, NULL, NULL"
                        : "id, NULL, NULL, NULL");
        try (Cursor c = db.rawQuery("SELECT " + spec + " FROM pokemon ORDER BY id", null)) {
            while (c.moveToNext()) {
                Mon p = new Mon();
                p.id = c.getInt(0);
                p.name = c.getString(1);
                p.type1 = c.getString(2);
                p.type2 = c.getString(3);
                // Only type1 turns an empty string into null; type2 is kept as read.
                if ("".equals(p.type1)) {
                    p.type1 = null;
                }
                p.catchRate = c.getInt(4);
                p.hp = c.getInt(5);
                // A NULL sprite becomes 0, which sprite() treats as having no image.
                p.sprite = c.isNull(6) ? 0 : c.getInt(6);
                for (int r = 0; r < 5; r++) {
                    p.regional[r] = c.getInt(7 + r);
                }
                p.num = c.getInt(12);
                p.ev = ints(c.isNull(13) ? null : c.getString(13));
                p.stats = ints(c.isNull(14) ? null : c.getString(14));
                p.abilities = c.isNull(15) ? "" : c.getString(15);
                all.add(p);
                // Keyed by id; a repeated id would leave the later row in byId while both stay in
                // the list.
                byId.put(p.id, p);
            }
        }
        return all;
    }

    Mon mon(int id) {
        // Forces the one-time load so byId is filled; gives null for an id not in the table.
        all();
        return byId.get(id);
    }

    /**
     * Parses a comma list with spaces around entries, so "10, 20 ,30" gives {10, 20, 30}; null or
     * empty gives null, and a non-number throws NumberFormatException.
     */
    static int[] ints(String s) {
        if (s == null || s.isEmpty()) {
            return null;
        }
        String[] parts = s.split(",");
        int[] out = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            out[i] = Integer.parseInt(parts[i].trim());
        }
        return out;
    }

    // Whether the database has the optional columns; each is checked once.
    private Boolean ownNumbers, hasInfo;

    boolean ownNumbers() {
        if (ownNumbers == null) {
            ownNumbers = hasColumn("pokemon", "num");
        }
        return ownNumbers;
    }

    boolean hasInfo() {
        if (hasInfo == null) {
            hasInfo = hasColumn("pokemon", "info");
        }
        return hasInfo;
    }

    private boolean hasColumn(String table, String column) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM pragma_table_info(?) WHERE name=?",
                new String[] {table, column})) {
            return c.moveToFirst();
        }
    }

    /** A species' info JSON; empty when the database has none or it is malformed. */
    JSONObject info(Mon p) {
        // Queried on every call rather than cached; the column is only read when this species has
        // a non-null value.
        try (Cursor c = db.rawQuery("SELECT info FROM pokemon WHERE id=?",
                new String[] {String.valueOf(p.id)})) {
            if (c.moveToFirst() && !c.isNull(0)) {
                return new JSONObject(c.getString(0));
            }
        } catch (JSONException ignored) {
        }
        return new JSONObject();
    }

    private Map<String, Move> moves;

    /** A move by key; the move table is read once. */
    Move move(String key) {
        if (moves == null) {
            moves = new HashMap<>();
            // Read in full on the first call; a repeated key leaves the last row read in the map.
            try (Cursor c = db.rawQuery("SELECT key, name, type, kind, power, accuracy, pp, description, effect FROM move", null)) {
                while (c.moveToNext()) {
                    Move m = new Move();
                    m.key = c.getString(0);
                    m.name = c.getString(1);
                    m.type = c.getString(2);
                    m.kind = c.getString(3);
                    m.power = c.getString(4);
                    m.accuracy = c.getString(5);
                    m.pp = c.getInt(6);
                    m.description = c.getString(7);
                    m.effect = c.getString(8);
                    moves.put(m.key, m);
                }
            }
        }
        return moves.get(key);
    }

    private List<Evo> evos;

    /** The evolution edges, in table order. */
    List<Evo> evolutions() {
        if (evos == null) {
            evos = new ArrayList<>();
            // Ordered by rowid so callers see the edges in insertion order.
            try (Cursor c = db.rawQuery("SELECT from_id, to_id, how, mega FROM evolution ORDER BY rowid", null)) {
                while (c.moveToNext()) {
                    Evo e = new Evo();
                    e.from = c.getInt(0);
                    e.to = c.getInt(1);
                    e.how = c.getString(2);
                    // Any nonzero value in the mega column counts as true.
                    e.mega = c.getInt(3) != 0;
                    evos.add(e);
                }
            }
        }
        return evos;
    }

    /** The item category names, by id. */
    List<String> itemCategories() {
        // Re-read on every call; the list position follows id order, so an item's category number
        // indexes it when ids run from 0 without gaps.
        List<String> out = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM item_category ORDER BY id", null)) {
            while (c.moveToNext()) {
                out.add(c.getString(0));
            }
        }
        return out;
    }

    private Set<String> itemNames;

    /** The item names; empty when the item table has no name column. */
    Set<String> itemNames() {
        if (itemNames == null) {
            itemNames = new HashSet<>();
            // When the name column is missing the set stays empty, and that empty set is cached
            // like a filled one.
            if (hasColumn("item", "name")) {
                try (Cursor c = db.rawQuery("SELECT name FROM item", null)) {
                    while (c.moveToNext()) {
                        itemNames.add(c.getString(0));
                    }
                }
            }
        }
        return itemNames;
    }

    /** All items, by id. */
    List<Item> items() {
        List<Item> out = new ArrayList<>();
        // Both optional columns are probed on every call; a missing one is selected as NULL so key
        // or move stays null while column positions stay put.
        String keyCol = hasColumn("item", "key") ? "key" : "NULL";
        String moveCol = hasColumn("item", "move") ? "move" : "NULL";
        try (Cursor c = db.rawQuery("SELECT id, name, category, description, icon, price, places, " + keyCol + ", " + moveCol + " FROM item ORDER BY id", null)) {
            while (c.moveToNext()) {
                Item it = new Item();
                it.id = c.getInt(0);
                it.name = c.getString(1);
                it.category = c.getInt(2);
                it.description = c.getString(3);
                // NULL icon and price map to -1 and 0, so itemIcon can skip items with no picture.
                it.icon = c.isNull(4) ? -1 : c.getInt(4);
                it.price = c.isNull(5) ? 0 : c.getInt(5);
                it.places = c.getString(6);
                it.key = c.getString(7);
                it.move = c.getString(8);
                out.add(it);
            }
        }
        return out;
    }

    private List<MapInfo> maps;

    /** The guide's info from assets/info.json; null when it can't be read. */
    JSONObject guideInfo() {
        // Read afresh on every call; the whole file is buffered before parsing, so a partial read
        // never reaches the JSON parser.
        try (InputStream in = assets.open("info.json")) {
            ByteArrayOutputStream all = new ByteArrayOutputStream();
            byte[] buf = new byte[16384];
            // Stops when read returns 0 or -1; the 16 KiB buffer only sets the chunk size.
            for (int n; (n = in.read(buf)) > 0;) {
                all.write(buf, 0, n);
            }
            return new JSONObject(all.toString("UTF-8"));
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    /** An item's icon from assets/items, drawn at twice its size; null when it has none. */
    Bitmap itemIcon(Item it) {
        if (it.icon < 0) {
            return null;
        }
        try (InputStream in = assets.open("items/" + it.icon + ".png")) {
            Bitmap b = BitmapFactory.decodeStream(in);
            // Scaled with filtering off, so each pixel becomes a sharp 2×2 block; a file that
            // fails to decode gives null.
            return b == null ? null : Bitmap.createScaledBitmap(b, b.getWidth() * 2, b.getHeight() * 2, false);
        } catch (IOException e) {
            return null;
        }
    }

    // ---- encounter rows and filters --------------------------------

    private Map<Integer, List<Row>> rowsByMon;
    private Map<String, List<Row>> rowsByPlace;
    private final List<Row> allRows = new ArrayList<>();

    /**
     * rowsByMon doubles as the loaded flag, so all three collections are filled together exactly
     * once.
     */
    private void loadRows() {
        if (rowsByMon != null) {
            return;
        }
        rowsByMon = new HashMap<>();
        rowsByPlace = new HashMap<>();
        // Columns 12 to 16 are the area name and the optional detail, note, needs and kind;
        // without the info column only the area name is read.
        String sl = hasInfo() ? "name, detail, note, needs, kind" : "name, NULL, NULL, NULL, NULL";
        sl += hasColumn("location", "evening") ? ", evening" : ", NULL";
        // Rows come sorted Kanto, Johto, Hoenn, Sinnoh, then every other region, each in rowid
        // order, and every list built from them keeps that order.
        String sql = "SELECT pokemon_id, region, name_full, method, horde, min_level, max_level, season, morning, day, night, loc_key, " + sl + " FROM location"
                + " ORDER BY CASE region WHEN 'Kanto' THEN 0 WHEN 'Johto' THEN 1 WHEN 'Hoenn' THEN 2 WHEN 'Sinnoh' THEN 3 ELSE 4 END, rowid";
        try (Cursor c = db.rawQuery(sql, null)) {
            while (c.moveToNext()) {
                Row r = new Row();
                r.mon = c.getInt(0);
                r.region = c.getString(1);
                r.place = c.getString(2);
                r.method = c.getString(3);
                r.horde = c.getInt(4);
                r.min = c.getInt(5);
                r.max = c.getInt(6);
                r.season = c.getString(7);
                r.morning = c.getString(8);
                r.day = c.getString(9);
                r.night = c.getString(10);
                r.locKey = c.getString(11);
                r.area = c.getString(12);
                r.detail = c.getString(13);
                r.note = c.getString(14);
                r.needs = c.getString(15);
                r.kind = c.getString(16);
                // Null both when the column is missing and when the row has no evening value;
                // passes uses that to choose the three-window check.
                r.evening = c.getString(17);
                rowsByMon.computeIfAbsent(r.mon, k -> new ArrayList<>()).add(r);
                allRows.add(r);
                // A null loc_key is allowed and collects its rows under the null key.
                rowsByPlace.computeIfAbsent(r.locKey, k -> new ArrayList<>()).add(r);
            }
        }
    }

    String searchText(Mon p) {
        // With the info column the filter text also covers types and abilities; a null type2
        // adds nothing.
        return hasInfo() ? p.name + " " + p.type1 + " " + (p.type2 == null ? "" : p.type2) + " " + p.abilities : p.name;
    }

    /** The encounter rows that pass every filter. */
    List<Row> rowsMatching(Filters f) {
        // Scans allRows, so the result keeps the region order set in loadRows.
        loadRows();
        List<Row> out = new ArrayList<>();
        for (Row r : allRows) {
            // Rows whose species id is not in the pokemon table are dropped.
            Mon p = mon(r.mon);
            if (p != null && f.monPasses(searchText(p), p.type1, p.type2, p.ev) && passes(f, r)) {
                out.add(r);
            }
        }
        return out;
    }

    /** Whether one encounter row passes the encounter filters; rows with an
     *  evening column are checked against all four time windows. */
    static boolean passes(Filters f, Row r) {
        // Rows without an evening value use the older overload with three fixed windows; the
        // others pass TIMES4 and a matching array in the same order.
        if (r.evening == null) {
            return f.rowPasses(r.method, r.horde, r.season, r.morning, r.day, r.night);
        }
        return f.rowPasses(r.method, r.horde, r.season, TIMES4, new String[] {r.morning, r.day, r.evening, r.night});
    }

    /** The encounters of one species that pass the current filters. */
    List<Row> rowsFor(Mon p, Filters f) {
        loadRows();
        List<Row> out = new ArrayList<>();
        // A species with no encounters gives an empty list, not null.
        List<Row> all = rowsByMon.get(p.id);
        if (all != null) {
            for (Row r : all) {
                if (passes(f, r)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** The species that pass the current filters — only fetching their rows when an encounter filter is active. */
    List<Mon> matching(Filters f) {
        List<Mon> out = new ArrayList<>();
        // Without an encounter filter the rows are never loaded, and species with no encounters
        // still pass on the species test alone.
        boolean encounterFilter = f.encounterFiltersOn();
        if (encounterFilter) {
            loadRows();
        }
        for (Mon p : all()) {
            if (!f.monPasses(searchText(p), p.type1, p.type2, p.ev)) {
                continue;
            }
            if (encounterFilter) {
                List<Row> rows = rowsByMon.get(p.id);
                // One passing row is enough, so the loop stops at the first.
                boolean any = false;
                if (rows != null) {
                    for (Row r : rows) {
                        if (passes(f, r)) {
                            any = true;
                            break;
                        }
                    }
                }
                if (!any) {
                    continue;
                }
            }
            out.add(p);
        }
        return out;
    }

    /* Whether place is one of the newline-separated keys in places. */
    public static boolean inPlaces(String places, String place) {
        // Only whole keys match: "Route 1" is not found in "Route 10\nRoute 11".
        return places != null && Arrays.asList(places.split(PLACES)).contains(place);
    }

    /** The encounter rows of the given location keys that pass the current filters. */
    List<Row> rowsAt(String places, Filters f) {
        loadRows();
        List<Row> out = new ArrayList<>();
        // A null places string gives no keys and so an empty result; keys with no rows are
        // skipped.
        for (String key : places == null ? new String[0] : places.split(PLACES)) {
            List<Row> rows = rowsByPlace.get(key);
            if (rows == null) {
                continue;
            }
            for (Row r : rows) {
                Mon p = mon(r.mon);
                if (p == null || !f.monPasses(searchText(p), p.type1, p.type2, p.ev)) {
                    continue;
                }
                if (passes(f, r)) {
                    out.add(r);
                }
            }
        }
        return out;
    }

    /** A location key ending in "|" and the cleaned name; null when none does. */
    String placeKeyFor(String name) {
        loadRows();
        // For example "Route 1" gives the suffix "|route 1", which matches "Kanto|route 1" but not
        // "Kanto|route 10".
        String suffix = "|" + clean(name);
        // HashMap order is unspecified, so when several regions have the suffix, which key comes
        // back is not fixed; the null key of rows without a loc_key is passed over.
        for (String key : rowsByPlace.keySet()) {
            if (key != null && key.endsWith(suffix)) {
                return key;
            }
        }
        return null;
    }

    /** The species with an encounter at the given locations that passes the current filters. */
    List<Mon> monsAt(String places, Filters f) {
        List<Mon> out = new ArrayList<>();
        // Keeps the species in order of first appearance; rowsAt already dropped rows whose
        // species is unknown, so no null is added.
        for (Row r : rowsAt(places, f)) {
            Mon p = mon(r.mon);
            if (!out.contains(p)) {
                out.add(p);
            }
        }
        return out;
    }

    /** The location keys with an encounter passing the current filters. */
    Set<String> placesMatching(Filters f) {
        loadRows();
        Set<String> out = new HashSet<>();
        for (Map.Entry<String, List<Row>> e : rowsByPlace.entrySet()) {
            // One passing row marks the key, so the scan of that key's rows stops there.
            for (Row r : e.getValue()) {
                Mon p = mon(r.mon);
                if (p != null && f.monPasses(searchText(p), p.type1, p.type2, p.ev) && passes(f, r)) {
                    out.add(e.getKey());
                    break;
                }
            }
        }
        return out;
    }

    /**
     * Only area rows with a loc_key land here; markers do not.
     */
    private Map<String, Place> placeByKey;      // location key -> place
    /**
     * Holds "region|cleaned label" for markers and the loc_key and name_key of areas; areas are
     * read after markers, so an area key equal to a marker key replaces it.
     */
    private Map<String, Place> placeByName;     // name or key -> place

    /** Reads the markers and areas into the place lookups, once. */
    private void loadPlaces() {
        if (placeByKey != null) {
            return;
        }
        placeByKey = new HashMap<>();
        placeByName = new HashMap<>();
        // markers are found by "region|cleaned label"
        try (Cursor c = db.rawQuery("SELECT m.region, k.label, k.map_id, k.x, k.y FROM marker k JOIN map m ON m.id = k.map_id", null)) {
            while (c.moveToNext()) {
                Place p = new Place();
                p.mapId = c.getString(2);
                p.x = c.getFloat(3);
                p.y = c.getFloat(4);
                placeByName.put(c.getString(0) + "|" + clean(c.getString(1)), p);
            }
        }
        // areas are read last-first, so the earliest row of a key wins
        try (Cursor c = db.rawQuery("SELECT id, map_id, loc_key, name_key FROM area ORDER BY rowid DESC", null)) {
            while (c.moveToNext()) {
                Place p = new Place();
                p.areaId = c.getString(0);
                p.mapId = c.getString(1);
                p.locKey = c.isNull(2) ? null : c.getString(2);
                // An area without a loc_key is still reachable by its name_key.
                if (!c.isNull(2)) {
                    placeByKey.put(c.getString(2), p);
                    placeByName.put(c.getString(2), p);
                }
                placeByName.put(c.getString(3), p);
            }
        }
    }

    Place placeFor(String locKey) {
        loadPlaces();
        // Loads the places first even for a null key, then gives null for it or for a key with no
        // area.
        return locKey == null ? null : placeByKey.get(locKey);
    }

    /** The map carrying the most of the given locations; null when none
     *  of them is on a map. */
    String bestMapFor(Set<String> locKeys) {
        loadPlaces();
        Map<String, Integer> hits = new HashMap<>();
        // Keys with no area are ignored; if none has one, hits stays empty and the result is null.
        for (String k : locKeys) {
            Place p = placeByKey.get(k);
            if (p != null) {
                hits.merge(p.mapId, 1, Integer::sum);
            }
        }
        String best = null;
        for (MapInfo m : maps()) {
            // The comparison is strict, so on a tie the map earlier in maps() order wins: keys A
            // and B on m2 and C and D on m1 give m1 when m1 is listed first.
            if (hits.containsKey(m.id) && (best == null || hits.get(m.id) > hits.get(best))) {
                best = m.id;
            }
        }
        return best;
    }

    /** A place by region and cleaned name. */
    Place placeNamed(String region, String name) {
        loadPlaces();
        // Only the name is cleaned; the region must match the map's region text exactly.
        return placeByName.get(region + "|" + clean(name));
    }

    List<MapInfo> maps() {
        // Read once, ordered by position; bestMapFor and hasMaps both read from this list.
        if (maps != null) {
            return maps;
        }
        maps = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT id, region, name, image, width, height FROM map"
                + " ORDER BY position", null)) {
            while (c.moveToNext()) {
                MapInfo m = new MapInfo();
                m.id = c.getString(0);
                m.region = c.getString(1);
                m.name = c.getString(2);
                m.image = c.getString(3);
                m.width = c.getInt(4);
                m.height = c.getInt(5);
                maps.add(m);
            }
        }
        return maps;
    }

    boolean hasMaps() {
        return !maps().isEmpty();
    }

    /** The area outlines and map switches of a map. */
    List<Shape> shapes(String mapId) {
        List<Shape> out = new ArrayList<>();
        // Areas are added before switches, so a caller walking the list finds an area first where
        // they overlap.
        try (Cursor c = db.rawQuery("SELECT id, name, kind, loc_key, points FROM area WHERE map_id=?", new String[] {mapId})) {
            while (c.moveToNext()) {
                Shape s = new Shape();
                s.id = c.getString(0);
                s.name = c.getString(1);
                s.kind = c.getString(2);
                s.locKey = c.getString(3);
                // Rows whose points are not a polygon of three or more valid points are left out.
                if (points(s, c.getString(4))) {
                    out.add(s);
                }
            }
        }
        try (Cursor c = db.rawQuery("SELECT label, target_map, points FROM switch WHERE map_id=?", new String[] {mapId})) {
            while (c.moveToNext()) {
                Shape s = new Shape();
                s.name = c.getString(0);
                s.target = c.getString(1);
                if (points(s, c.getString(2))) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    /** Reads a JSON point list into the shape; false unless it is a polygon. */
    private static boolean points(Shape s, String json) {
        try {
            JSONArray a = new JSONArray(json);
            s.xs = new float[a.length()];
            s.ys = new float[a.length()];
            for (int i = 0; i < a.length(); i++) {
                s.xs[i] = (float) a.getJSONArray(i).getDouble(0);
                s.ys[i] = (float) a.getJSONArray(i).getDouble(1);
            }
            // Two points make a line and one a dot, neither of which inside() can hit.
            return a.length() >= 3;
        } catch (JSONException e) {
            return false;
        }
    }

    /** The labelled markers of a map. */
    List<Marker> markers(String mapId) {
        List<Marker> out = new ArrayList<>();
        // Not cached; every call runs the query for that map.
        try (Cursor c = db.rawQuery("SELECT label, x, y FROM marker WHERE map_id=?", new String[] {mapId})) {
            while (c.moveToNext()) {
                Marker m = new Marker();
                m.label = c.getString(0);
                m.x = c.getFloat(1);
                m.y = c.getFloat(2);
                out.add(m);
            }
        }
        return out;
    }

    /** A map's image, decoded as RGB_565; null when it can't be read. */
    Bitmap mapImage(MapInfo m) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        // RGB_565 takes two bytes per pixel instead of four and drops alpha, halving the memory of
        // a large map image.
        o.inPreferredConfig = Bitmap.Config.RGB_565;
        try (InputStream in = assets.open(m.image)) {
            return BitmapFactory.decodeStream(in, null, o);
        } catch (IOException e) {
            return null;
        }
    }

    Bitmap sprite(Mon p) {      // the plain sprite
        return sprite(p, "");
    }

    /** A sprite variant: the suffix names the file, its "b" and "s" flags key
     *  the cache.  Small sprites are drawn at twice their size. */
    Bitmap sprite(Mon p, String frame) {
        // Sprite number 0 means no image, so the cache and assets are never touched.
        if (p.sprite == 0) {
            return null;
        }
        // Four slots per sprite number keep the keys apart: sprite 25 gives 100 plain, 101 with
        // "b", 102 with "s" and 103 with both; other letters in the suffix do not change the key.
        int key = p.sprite * 4 + (frame.contains("b") ? 1 : 0) + (frame.contains("s") ? 2 : 0);
        Bitmap cached = sprites.get(key);
        if (cached != null) {
            return cached;
        }
        Bitmap b;
        // Locale.US keeps the digits ASCII; sprite 7 with frame "b" opens sprites/007b.png.
        try (InputStream in = assets.open(String.format(Locale.US, "sprites/%03d%s.png", p.sprite, frame))) {
            b = BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            return null;
        }
        // Images under 100 pixels wide are doubled with filtering off; wider ones are kept at
        // their size.
        if (b != null && b.getWidth() < 100) {
            b = Bitmap.createScaledBitmap(b, b.getWidth() * 2, b.getHeight() * 2, false);
        }
        // A failed decode is not cached, so the next call tries the file again.
        if (b != null) {
            sprites.put(key, b);
        }
        return b;
    }

    // ---- shared textual helpers ------------------------------------

    public static String clean(String s) {
        // Lowercases, then turns each run of other characters into one space and trims, so "Mt.
        // Moon (B1F)" becomes "mt moon b1f".
        return s.toLowerCase(Locale.US).replaceAll("[^a-z0-9]+", " ").trim();
    }

    /** Even-odd ray cast: the polygon contains the (x, y) tap. */
    public static boolean inside(float[] xs, float[] ys, float x, float y) {
        boolean in = false;
        for (int i = 0, j = xs.length - 1; i < xs.length; j = i++) {
            // An edge counts only when its ends lie on opposite sides of y, which also keeps the
            // divisor ys[j] - ys[i] from being zero; each crossing to the right of x flips the
            // result.
            if ((ys[i] > y) != (ys[j] > y) && x < (xs[j] - xs[i]) * (y - ys[i]) / (ys[j] - ys[i]) + xs[i]) {
                in = !in;
            }
        }
        return in;
    }

    /** A level range: one level when it is flat, otherwise "min-max". */
    public static String levels(int min, int max) {
        // levels(5, 5) gives "5" and levels(3, 7) gives "3-7".
        return min == max ? String.valueOf(min) : min + "-" + max;
    }

    /** The dex line under a species name: the National number first, then
     *  every regional dex it has a number in. */
    public static String dexLine(int nationalId, int[] regional) {
        // Index i of regional names its dex through MainActivity.REGIONS[i], so that array must
        // have at least as many entries as regional.
        StringBuilder dex = new StringBuilder("National ").append(number(nationalId));
        for (int i = 0; i < regional.length; i++) {
            // A 0 entry means no number in that dex and is skipped; national 25 with {25, 22, 0,
            // 0, 0} prints the first two regional dexes only.
            if (regional[i] != 0) {
                dex.append(" \u00b7 ").append(MainActivity.REGIONS[i]).append(" ").append(number(regional[i]));
            }
        }
        return dex.toString();
    }

    /** "#013", zero-padded; "#—" when there is no number. */
    public static String number(int dexNumber) {
        // Padding is at least three digits: 13 gives "#013" and 1234 gives "#1234"; zero and
        // negatives give the dash.
        return dexNumber <= 0 ? "#\u2014" : String.format(Locale.US, "#%03d", dexNumber);
    }

    /** The catch chance in percent, to one decimal, of one throw: the
     *  species' catch rate and max HP, at full HP or at 1 HP, times the
     *  ball bonus, doubled when asked. */
    public static double catchChance(int baseCatchRate, int hitPoints, boolean fullHp, double ballBonus, boolean doubled) {
        // max is three times max HP, and the current HP is either all of it or 1; for 100 HP, rate
        // 45 and ball 1 at full HP, (300 - 200) × 45 / 300 = 15.
        double max = 3.0 * hitPoints;
        double chance = (max - 2.0 * (fullHp ? hitPoints : 1)) * baseCatchRate * ballBonus / max * (doubled ? 2 : 1);
        // The raw value is out of 255 and is rounded to tenths of a percent: 15 gives 5.9, and at
        // 1 HP (298 × 45 / 300 = 44.7) gives 17.5; 255 or more is capped at 100.
        return chance >= 255 ? 100 : Math.round(chance / 255 * 1000) / 10.0;
    }

    /** "15%" or "0.4%" — whole numbers without a decimal. */
    public static String percent(double chance) {
        // A whole value drops its decimal, so 15.0 gives "15%" while 0.4 gives "0.4%".
        return (chance == Math.rint(chance) ? "" + (int) chance : "" + chance) + "%";
    }
}
