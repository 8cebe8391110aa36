/*
 * Decodes a roguelike run from two raw byte arrays using a layout that parse loads from JSON: byte
 * offsets, the fields of one room record, and tables that turn type and index bytes into labels,
 * maps and species. decode reads the current room's map, reads the wild species when that room is
 * type 1, and then groups the other rooms into rows by their signed x byte, counting down from the
 * row below the current one. blocks gives the offsets the caller reads from the save, and
 * State.sig gives a string for detecting changes.
 */
package local.thor.mmochecklist;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A roguelike run read from raw save bytes, using offsets and name tables from a JSON description:
 * where you are, the wild Pokémon there and the rooms ahead. */
public final class RogueRun {

    /**
     * wild holds grass + water 16-bit species ids. rooms is where the records start, each roomSize
     * bytes long, and count and room each hold one byte.
     */
    public int run, wild, grass, water, room, path, rooms, roomSize, count;   // offsets and sizes in the save
    public int x, idx, param, type;                            // offsets within one room record
    public String[] types = new String[0];
    public String[] routes = new String[0], rests = new String[0], teams = new String[0];
    public String[][] legends = new String[0][];               // {label, map}
    /**
     * fixed gives the map of room types that have no index table. species turns 16-bit ids into
     * names.
     */
    public Map<Integer, String> fixed = new HashMap<>();
    public Map<Integer, String> species = new HashMap<>();

    /**
     * Every key is required, and a missing one throws JSONException. Keys of fixed and species
     * must be decimal integers, or Integer.parseInt throws NumberFormatException.
     */
    static RogueRun parse(JSONObject g) throws JSONException {
        RogueRun r = new RogueRun();
        r.run = g.getInt("run");
        r.wild = g.getInt("wild");
        r.grass = g.getInt("grass");
        r.water = g.getInt("water");
        r.room = g.getInt("room");
        r.path = g.getInt("path");
        r.rooms = g.getInt("rooms");
        r.roomSize = g.getInt("roomSize");
        r.count = g.getInt("count");
        r.x = g.getInt("x");
        r.idx = g.getInt("idx");
        r.param = g.getInt("param");
        r.type = g.getInt("type");
        r.types = strings(g.getJSONArray("types"));
        r.routes = strings(g.getJSONArray("routes"));
        r.rests = strings(g.getJSONArray("rests"));
        r.teams = strings(g.getJSONArray("teams"));
        JSONArray legendArr = g.getJSONArray("legends");
        r.legends = new String[legendArr.length()][];
        for (int i = 0; i < legendArr.length(); i++)
            r.legends[i] = new String[]{legendArr.getJSONArray(i).getString(0), legendArr.getJSONArray(i).getString(1)};
        JSONObject fixed = g.getJSONObject("fixed");
        JSONObject species = g.getJSONObject("species");
        for (Iterator<String> it = fixed.keys(); it.hasNext(); ) {
            String k = it.next();
            r.fixed.put(Integer.parseInt(k), fixed.getString(k));
        }
        for (Iterator<String> it = species.keys(); it.hasNext(); ) {
            String k = it.next();
            r.species.put(Integer.parseInt(k), species.getString(k));
        }
        return r;
    }

    static String[] strings(JSONArray a) throws JSONException {
        String[] s = new String[a.length()];
        for (int i = 0; i < s.length; i++) s[i] = a.getString(i);
        return s;
    }

    /** Offsets to read from the save: run, one past room, path, one past count. */
    int[] blocks() { return new int[]{run, room + 1, path, count + 1}; }

    /** One room ahead: its kind, its map and an optional note. */
    public static final class Room {
        public final String label, map;
        /** Extra detail for some rooms: a legendary's name, a species, or a hint about wild
         * encounters. Null otherwise. */
        public final String note;
        Room(String label, String map, String note) { this.label = label; this.map = map; this.note = note; }
    }

    public static final class State {
        public String here;
        public final List<String[]> wild = new ArrayList<>();   // {terrain, species}
        /** One list of rooms per row ahead, rows kept apart rather than flattened. */
        public final List<List<Room>> ahead = new ArrayList<>();

        /** A string that changes whenever anything this state shows changes. */
        String sig() {
            // decode only returns a State whose here is not null. Only the species of the wild
            // entries go in, and a null room map or note appears as "null".
            StringBuilder sb = new StringBuilder(here);
            for (String[] w : wild) sb.append('|').append(w[1]);
            for (List<Room> row : ahead)
                for (Room r : row) sb.append('/').append(r.label).append(r.map).append(r.note);
            return sb.toString();
        }
    }

    /** A byte of room i's record at offset off. */
    int at(byte[] frames, int i, int off) { return frames[rooms + roomSize * i + off] & 0xff; }

    /** The map of room i, or null when the tables don't know it. */
    String mapOf(byte[] frames, int i) {
        int t = at(frames, i, type), k = at(frames, i, idx);
        // Types 1, 2 and 5 index into routes, rests and teams, type 3 uses the map half of a
        // legends pair, and other types look up fixed. An index past its table gives null.
        String[] cat = t == 1 ? routes : t == 2 ? rests : t == 5 ? teams : null;
        if (cat != null) return k < cat.length ? cat[k] : null;
        if (t == 3) return k < legends.length ? legends[k][1] : null;
        return fixed.get(t);
    }

    /** Little-endian unsigned 16-bit value at offset o. */
    static int u16(byte[] b, int o) { return (b[o] & 0xff) | (b[o + 1] & 0xff) << 8; }

    /** Reads the run state bytes w and the room bytes f; null when they don't make sense. */
    public State decode(byte[] w, byte[] f) {
        // These length checks cover only the two single bytes read next, the room count and the
        // current room index.
        if (w == null || f == null || w.length <= room || f.length <= count) return null;
        int n = f[count] & 0xff, here = w[room] & 0xff;
        // no rooms, too many, the current room out of range, or records past the end: not readable
        if (n == 0 || n > 32 || here >= n || rooms + roomSize * n > f.length) return null;

        State s = new State();
        if ((s.here = mapOf(f, here)) == null) return null;   // an unknown map means no read at all

        // Wild slots are read only for a type 1 room. The first grass slots are labelled Grass and
        // the rest Water, the loop stops early if w is too short, and unknown ids are skipped.
        if (at(f, here, type) == 1)
            for (int i = 0; i < grass + water && w.length > wild + 2 * i + 1; i++) {
                String sp = species.get(u16(w, wild + 2 * i));
                if (sp != null) s.wild.add(new String[]{i < grass ? "Grass" : "Water", sp});
            }
        // x is read as a signed byte. A current x of 3 gives rows 2, 1 and 0, while an x of 0 or
        // below gives no rows.
        for (int depth = (byte) at(f, here, x) - 1; depth >= 0; depth--) {
            List<Room> row = new ArrayList<>();
            for (int r = 0; r < n; r++) {
                int t = at(f, r, type);
                // Rooms of type 0, or with no label in types, are skipped. Rows left empty are
                // dropped, so ahead can have fewer rows than depths.
                if ((byte) at(f, r, x) != depth || t == 0 || t >= types.length) continue;
                int prm = u16(f, rooms + roomSize * r + param);
                // Notes: the legend's label for type 3, the species named by the 16-bit param for
                // types 6 and 7, and a hint for type 1.
                String note = t == 3 && at(f, r, idx) < legends.length ? legends[at(f, r, idx)][0]
                        : t == 6 || t == 7 ? species.get(prm)
                        : t == 1 ? "No wild Pokémon yet: the game picks them as you head in" : null;
                row.add(new Room(types[t], mapOf(f, r), note));
            }
            if (!row.isEmpty()) s.ahead.add(row);
        }
        return s;
    }
}
