/*
 * Holds the filter state and answers whether a Pokémon or an encounter row survives it. Each Group
 * maps chip values to tri-state selections. monPasses checks the name search, Type and EV yield.
 * rowPasses checks Season, Method, Horde size, Time of day and Rarity for one encounter row. The
 * clock helpers turn a timestamp into a game time of day and a season for now(), and encode and
 * decode turn the whole state into a semicolon-separated string and back.
 */
package local.thor.mmochecklist;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/** The filter model: chip groups (Type, Rarity, Method, Time of day, Season,
 *  Horde size, Egg group, Shiny tier, Held item, EV yield), a name search,
 *  and the map-marker toggle.
 *  <p>Each chip value is tri-state: off, show-only, hide. A hidden value
 *  vetoes; when a group has show-only values, at least one must match. */
public final class Filters {
    /**
     * The numbers are also the chip cycle order (cycle moves OFF to ONLY to HIDE and back to OFF),
     * and encode writes them as these digits.
     */
    public static final int OFF = 0, ONLY = 1, HIDE = 2;

    /**
     * One chip group: values fixes the chips offered and their order, while state holds the user's
     * selections. Most checks ignore enabled; only the Horde size test in rowPasses and
     * activeCount look at it.
     */
    public static final class Group {
        public final String key, label;
        public final boolean enabled;
        public final String[] values;
        // Non-zero states only; absent means OFF.
        final Map<String, Integer> state = new LinkedHashMap<>();
        Group(String key, String label, boolean enabled, String... values) {
            this.key = key; this.label = label;
            this.enabled = enabled; this.values = values;
        }
        public int get(String v) { Integer s = state.get(v); return s == null ? OFF : s; }
        /**
         * (get + 1) % 3 walks OFF, ONLY, HIDE, OFF; set removes the entry on OFF, so state never
         * holds a zero.
         */
        public void cycle(String v) { set(v, (get(v) + 1) % 3); }
        public void set(String v, int s) {
            if (s == OFF) state.remove(v); else state.put(v, s);
        }
        boolean any(int s) { return state.containsValue(s); }
        public boolean active() { return !state.isEmpty(); }

        /** Single attribute against the group: hidden values lose, then
         *  visible selections decide when there are any. */
        boolean passes(String v) {
            // Example: with Fire set to ONLY, passes("Water") sees OFF while any(ONLY) is true, so
            // it fails; with no ONLY values, everything not hidden passes.
            return get(v) != HIDE && (get(v) == ONLY || !any(ONLY));
        }
        /** Multi-attribute (a Pokémon's Types): same rule over all of them. */
        boolean passesAny(String... vs) {
            // Starts true only when nothing is show-only; one ONLY attribute makes it true, and
            // any HIDE attribute rejects at once. Null entries, such as a missing second type or a
            // zero EV stat, are skipped.
            boolean ok = !any(ONLY);
            for (String v : vs) {
                if (v == null) continue;
                if (get(v) == HIDE) return false;
                if (get(v) == ONLY) ok = true;
            }
            return ok;
        }
    }

    public static final String[] TIMES = {"Morning", "Day", "Night"};
    public static final String[] SEASONS = {"Spring", "Summer", "Autumn", "Winter"};
    public static final String[] EVS = {"HP", "Atk", "Def", "SpA", "SpD", "Spe"};

    public final Group type;
    public final Group rarity;
    public final Group method;
    public final Group time;
    public final Group season;
    public final Group hordeSize;
    public final Group eggGroup;
    public final Group shinyTier;
    public final Group heldItem;
    /** Which stats a Pokémon yields EVs in. */
    public final Group ev;

    /**
     * Fixed order used by encode, decode, clear and activeCount; a group must be listed here to be
     * saved, restored or cleared.
     */
    public final Group[] groups;
    /**
     * Raw search text: monPasses trims it before matching, and encode replaces semicolons in it so
     * the saved string still splits.
     */
    public String name = "";
    public boolean markers = true;

    /**
     * Egg group, Shiny tier and Held item get no chip values, so decode can never restore a
     * selection for them.
     */
    public Filters() {
        type = new Group("type", "Type", true,
                "Normal", "Fire", "Water", "Grass", "Electric", "Ice", "Fighting",
                "Poison", "Ground", "Flying", "Psychic", "Bug", "Rock", "Ghost",
                "Dragon", "Dark", "Steel");
        rarity = new Group("rarity", "Rarity", true,
                "Very Common", "Common", "Uncommon", "Rare", "Very Rare",
                "Special", "Lure", "Horde");
        method = new Group("method", "Method", true,
                "Grass", "Water", "Cave", "Rocks", "Inside",
                "Old Rod", "Good Rod", "Super Rod",
                "Honey Tree", "Dark Grass", "Fishing", "Shadow",
                "Dust Cloud", "Headbutt");
        time = new Group("time", "Time of day", true, TIMES);
        season = new Group("season", "Season", true, SEASONS);
        // Disabled facets.
        hordeSize = new Group("hordeSize", "Horde size", false, "3x", "5x");
        eggGroup = new Group("eggGroup", "Egg group", false);
        shinyTier = new Group("shinyTier", "Shiny tier", false);
        heldItem = new Group("heldItem", "Held item", false);
        ev = new Group("ev", "EV yield", false, EVS);
        groups = new Group[]{type, rarity, method, time, season,
                hordeSize, eggGroup, shinyTier, heldItem, ev};
    }

    /** For a game with its own data: modes names the groups to enable, the
     *  arrays give the chip values of Method, Type and Time of day. */
    public Filters(List<String> modes, String[] methodValues, String[] typeValues,
            String[] timeValues) {
        type = new Group("type", "Type", modes.contains("type"), typeValues);
        // Rarity and Season are always disabled here; rowPasses still consults them, but with no
        // selections they let everything through.
        rarity = new Group("rarity", "Rarity", false);
        method = new Group("method", "Method", modes.contains("method"), methodValues);
        // Time of day is enabled only when the game asks for it and supplies at least one value.
        time = new Group("time", "Time of day",
                modes.contains("time") && timeValues.length > 0, timeValues);
        season = new Group("season", "Season", false, SEASONS);
        hordeSize = new Group("hordeSize", "Horde size", false);
        eggGroup = new Group("eggGroup", "Egg group", false);
        shinyTier = new Group("shinyTier", "Shiny tier", false);
        heldItem = new Group("heldItem", "Held item", false);
        ev = new Group("ev", "EV yield", modes.contains("ev"), EVS);
        groups = new Group[]{type, rarity, method, time, season,
                hordeSize, eggGroup, shinyTier, heldItem, ev};
    }

    public static final boolean PATHS_ENABLED = false;

    /** Should this Pokémon's name and typing let it through? The name is
     *  always searched; the Type group still narrows like everything else. */
    public boolean monPasses(String nameText, String t1, String t2) {
        return monPasses(nameText, t1, t2, null);
    }

    /** As above, and when the EV group is active and a yield is given, the
     *  stats with a non-zero yield are judged against the EV group. */
    public boolean monPasses(String nameText, String t1, String t2, int[] evYield) {
        // Case-insensitive substring match; a name of only spaces trims to empty, which every name
        // contains, so it lets everything through.
        if (!name.isEmpty() && !nameText.toLowerCase(Locale.US)
                .contains(name.trim().toLowerCase(Locale.US))) return false;
        if (!type.passesAny(t1, t2)) return false;
        if (ev.active() && evYield != null) {
            // Puts a stat name where the yield is positive and leaves null elsewhere. For example,
            // yield {0,0,0,2,0,0} leaves only "SpA", so a Spe show-only selection rejects the
            // Pokémon. A shorter evYield leaves the trailing slots null.
            String[] stats = new String[EVS.length];
            for (int i = 0; i < EVS.length && i < evYield.length; i++)
                if (evYield[i] > 0) stats[i] = EVS[i];
            return ev.passesAny(stats);
        }
        return true;
    }

    /** Convenience form with one rarity per time of day (Morning, Day, Night). */
    public boolean rowPasses(String method, int horde, String season,
                      String morning, String day, String night) {
        // Pairs the three rarities with TIMES in order, so morning is judged against the Morning
        // chip, and so on.
        return rowPasses(method, horde, season, TIMES, new String[]{morning, day, night});
    }

    /** Does this encounter row survive every active filter? Horde rows
     *  (horde != 0) skip the Method check but are hidden by any show-only
     *  Method selection. times[] and rarities[] are parallel: at least one
     *  kept time slot needs a rarity that is not hidden, and a show-only
     *  rarity when any is selected. */
    public boolean rowPasses(String method, int horde, String season,
                      String[] times, String[] rarities) {
        // any records a kept time slot whose rarity is not hidden; shown starts true unless some
        // rarity is show-only, and in that case a slot has to set it.
        boolean any = false, shown = !rarity.any(ONLY);
        // "Any" bypasses the Season group entirely, so rows without a season survive a season
        // selection.
        if (!"Any".equals(season) && !this.season.passes(season)) return false;
        if (horde == 0) {
            if (!this.method.passes(method)) return false;
        } else if (this.method.any(ONLY)) return false;
        // A horde of 5 is matched as the chip "5x".
        if (horde != 0 && hordeSize.enabled && !hordeSize.passes(horde + "x")) return false;
        // rarities must have at least times.length entries. Example: Common is ONLY and rarities
        // are {"12%","--","1%"}. Morning maps to Common and sets both flags, so the row passes. If
        // only the Night slot were kept, Very Rare is OFF: any becomes true, but shown stays
        // false.
        for (int i = 0; i < times.length; i++) {
            if (!time.passes(times[i])) continue;
            String t = rarities[i];
            if (t == null || t.equals("--")) continue; // nothing encounters at this slot
            // Horde rows are always judged as the Horde chip, whatever their rarity text;
            // unrecognised text maps to null and counts as OFF.
            String r = horde != 0 ? "Horde" : rarityWord(t);
            int how = r == null ? OFF : rarity.get(r);
            if (how == ONLY) shown = true;
            if (how != HIDE) any = true; // enough for the row to show
        }
        return any && shown;
    }

    /** Are any of the encounter-row filters active? */
    public boolean encounterFiltersOn() {
        return rarity.active() || method.active() || time.active();
    }

    /** Does the current state narrow Pokémon lists at all? */
    public boolean narrowing() {
        // Time of day and Season are left out, so on their own they never count as narrowing.
        return !name.trim().isEmpty() || type.active()
                || rarity.active() || method.active() || ev.active();
    }

    /** How many selections are active in enabled groups, plus one for a name search. */
    public int activeCount() {
        int n = name.trim().isEmpty() ? 0 : 1;
        // Counts selections, not groups: Fire and Water both set in Type add two; selections in
        // disabled groups are not counted.
        for (Group g : groups) if (g.enabled) n += g.state.size();
        return n;
    }

    public void clear() {
        name = "";
        // markers is left unchanged.
        for (Group g : groups) g.state.clear();
    }

    /** Percentage rarities ("12%") and Lure/Special → the chip words they answer. */
    public static String rarityWord(String rarity) {
        // Example: "12%" parses to 12 and gives Common, "4.5%" gives Rare, and "20%" gives Very
        // Common. Text without a trailing % other than Lure or Special, or an unparsable number,
        // gives null.
        if (rarity == null) return null;
        if (rarity.equals("Lure") || rarity.equals("Special")) return rarity;
        if (!rarity.endsWith("%")) return null;
        try {
            double v = Double.parseDouble(rarity.substring(0, rarity.length() - 1));
            return v >= 20 ? "Very Common" : v >= 10 ? "Common"
                    : v >= 5 ? "Uncommon" : v >= 2 ? "Rare" : "Very Rare";
        } catch (NumberFormatException e) { return null; }
    }

    /** Minutes into the game day; the game clock runs four times real time. */
    public static int gameMinutes(long nowMs) {
        // Takes seconds into the current UTC day, multiplies by four, wraps to one day, then
        // converts to minutes. For example, 3,600,000 ms is 3600 s; times four is 14400 s, which
        // gives 240 minutes.
        return (int) ((nowMs / 1000 % 86400) * 4 % 86400 / 60);
    }

    public static String timeOfDay(int gameMinutes) {
        int h = gameMinutes / 60;
        // Hours 4–10 are Morning, 11–20 Day, and 21–23 and 0–3 Night, so the 240 minutes above
        // (hour 4) give Morning.
        return h < 4 || h >= 21 ? "Night" : h < 11 ? "Morning" : "Day";
    }

    public static String seasonOf(long nowMs) {
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        cal.setTimeInMillis(nowMs);
        // The UTC month modulo four picks the season, so January, May and September give Spring,
        // and April, August and December give Winter.
        return SEASONS[cal.get(Calendar.MONTH) % 4];
    }

    /** Narrow to what the clocks say right now: one Time of day and one
     *  Season, the rest of those two groups off. */
    public void now(long nowMs) {
        // Clearing first drops earlier selections, hidden ones included, so exactly one value in
        // each group is left, set to show-only.
        time.state.clear();
        season.state.clear();
        time.set(timeOfDay(gameMinutes(nowMs)), ONLY);
        season.set(seasonOf(nowMs), ONLY);
    }

    /** key:value=state,...; for each group with selections, then the name
     *  and the marker flag. */
    public String encode() {
        StringBuilder sb = new StringBuilder();
        for (Group g : groups) {
            // Skips groups with no selections; the LinkedHashMap keeps values in the order they
            // were first set. Example: Fire ONLY and Water HIDE in Type, with name "pika", give
            // "type:Fire=1,Water=2;name=pika;markers=1".
            if (g.state.isEmpty()) continue;
            sb.append(g.key).append(':');
            List<String> pairs = new ArrayList<>();
            for (Map.Entry<String, Integer> e : g.state.entrySet())
                pairs.add(e.getKey() + "=" + e.getValue());
            sb.append(String.join(",", pairs)).append(';');
        }
        return sb.append("name=").append(name.replace(";", " "))
                .append(";markers=").append(markers ? 1 : 0).toString();
    }

    public void decode(String s) {
        // Starts from a cleared state, so null or empty input leaves no selections; markers
        // changes only when a markers= part is present.
        clear();
        if (s == null) return;
        for (String part : s.split(";")) {
            // Everything after "name=" is taken as it stands, without trimming.
            if (part.startsWith("name=")) name = part.substring(5);
            else if (part.startsWith("markers=")) markers = part.endsWith("1");
            else {
                int colon = part.indexOf(':');
                if (colon < 0) continue;
                for (Group g : groups) if (g.key.equals(part.substring(0, colon))) {
                    // Only values the group still offers are restored, so unknown chip names are
                    // silently dropped.
                    Set<String> valid = new HashSet<>(Arrays.asList(g.values));
                    for (String p : part.substring(colon + 1).split(",")) {
                        // lastIndexOf lets a value name contain '='. Entries with no '=', or with
                        // '=' first, are ignored. Any state not ending in 2 is restored as ONLY,
                        // never OFF.
                        int eq = p.lastIndexOf('=');
                        if (eq > 0 && valid.contains(p.substring(0, eq)))
                            g.set(p.substring(0, eq),
                                    p.endsWith("2") ? HIDE : ONLY);
                    }
                }
            }
        }
    }
}
