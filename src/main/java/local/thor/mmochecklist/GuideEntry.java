/*
 * Builds the scrolling detail page for one Pokémon from a Dex.Mon plus the JSON record that
 * Dex.info returns for it. view() assembles the sections from top to bottom, and places() can also
 * be used alone for a locations-only page. Row helpers such as statBar, pair, fact and evoRow are
 * called from those builders. The static shiny and movesTab fields persist across instances, so a
 * tap on the shiny toggle or a move tab changes the flag and then calls
 * screen.openEntry(screen.open), which rebuilds the whole page with the new setting.
 */
package local.thor.mmochecklist;

import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One Pokémon's full entry: artwork, details, stats, abilities, breeding, evolutions,
 * moves and locations.
 */
final class GuideEntry {

    /** Tints for a stat lowered (DOWN) or raised (UP) against the base game's value. */
    static final int DOWN = 0xFFEF5350, UP = 0xFF66BB6A;
    /**
     * Display names in stat order; only as many stat bars are drawn as both this array and
     * mon.stats cover.
     */
    static final String[] STAT_NAMES = {"HP", "Attack", "Defense", "Sp. Atk", "Sp. Def", "Speed"};
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    /** The move list's four sources, which the Moves tab switches between. */
    static final String[] MOVE_TABS = {"Level up", "TM / HM", "Egg", "Tutor"};
    /**
     * Index into MOVE_TABS and into the parallel key arrays in view(), so it must stay in 0–3; it
     * is static and so shared across entries.
     */
    static int movesTab;
    /** Whether the artwork shows the shiny sprites. Kept while moving between entries. */
    static boolean shiny;

    final Base base;
    final Dex dex;
    final DexScreen screen;
    /**
     * Replaced by each call to view() or places(), so it holds only the most recently built page.
     */
    ScrollView scroll;

    /**
     * Keeps the collaborators that every builder uses: base for widgets and sizes, dex for data,
     * and screen for shared rows and navigation.
     */
    GuideEntry(Base base, Dex dex, DexScreen screen) {
        this.base = base;
        this.dex = dex;
        this.screen = screen;
    }

    /** The whole entry, as a scrolling view. */
    View view(Dex.Mon mon) {
        // All optional details come from this record and are read with opt* calls, so a missing
        // key hides that row or falls back to a placeholder.
        JSONObject info = dex.info(mon);

        // Everything on the entry scrolls together.
        scroll = new ScrollView(base);
        // Horizontal padding of 12dp, with less space above than below.
        LinearLayout column = base.vbox();
        column.setPadding(base.dp(12), base.dp(8), base.dp(12), base.dp(16));
        scroll.addView(column);

        // Header: artwork on the left, names and details on the right.
        LinearLayout head = base.hbox();
        head.setGravity(Gravity.CENTER_VERTICAL);

        // Front and back sprites side by side in a frame, with the shiny toggle below it.
        LinearLayout art = base.hbox();
        art.setGravity(Gravity.CENTER);
        art.setPadding(base.dp(6), base.dp(6), base.dp(6), base.dp(6));
        art.setBackground(base.rounded(0xFF3A3A3A, 6));
        // The artwork uses the shiny suffix only when the global flag is set and this Pokémon has
        // a shiny front sprite.
        boolean hasShiny = dex.sprite(mon, "s") != null;
        // Shiny sprites are used only when this Pokémon has them; otherwise no toggle is shown.
        for (String side : new String[]{"", "b"}) {
            // Runs once for the front (empty suffix) and once for the back ("b"); the shiny suffix
            // "s" is appended to either.
            LinearLayout cell = base.vbox();
            cell.setGravity(Gravity.CENTER_HORIZONTAL);
            ImageView image = new ImageView(base);
            image.setImageBitmap(dex.sprite(mon, side + (shiny && hasShiny ? "s" : "")));
            cell.addView(image, new LinearLayout.LayoutParams(base.dp(80), base.dp(80)));
            cell.addView(dim(base.label(side.isEmpty() ? "Front" : "Back", 12, false, 0)));
            art.addView(cell);
        }
        // The star glyph and the toggled style both reflect the static flag at build time.
        Button shinyButton = base.button(shiny ? "★ Shiny" : "☆ Shiny");
        base.toggle(shinyButton, shiny);
        shinyButton.setOnClickListener(tapped -> {
            // Flips the global flag, then rebuilds so that the sprites and this button are redrawn
            // from it.
            shiny = !shiny;
            screen.openEntry(screen.open); // rebuilds the open entry
        });

        LinearLayout artSide = base.vbox();
        artSide.setGravity(Gravity.CENTER_HORIZONTAL);
        artSide.addView(art);
        // Without shiny art the button is never attached, although it is still created.
        if (hasShiny) {
            artSide.addView(shinyButton);
        }
        head.addView(artSide);

        LinearLayout names = base.vbox();
        names.setPadding(base.dp(14), 0, 0, 0);
        // Regional number first, where the entry has one, then the national number.
        int regional = info.optInt("rn");
        // For example, with rn = 25 the header reads the region name, then Dex.number(25) and " ·
        // ", then "National" and the national number, all upper-cased; with no rn only the
        // national part is shown.
        String regionPart = regional > 0 ? Base.game.region + " " + Dex.number(regional) + " · " : "";
        TextView number = base.label(
                (regionPart + "National " + Dex.number(mon.num)).toUpperCase(Locale.US), 12, true, 0);
        number.setTextColor(0xFFB39DDB);
        names.addView(number);
        TextView title = base.label(mon.name, 26, true, 0);
        title.setTextColor(0xFFFFFFFF);
        names.addView(title);
        String category = info.optString("cat");
        // The category suffix is added only when the record has a non-empty "cat".
        if (!category.isEmpty()) names.addView(dim(base.label(category + " Pokémon", 14, false, 0)));

        LinearLayout types = base.hbox();
        types.setPadding(0, base.dp(4), 0, base.dp(4));
        screen.fillTypes(types, mon);
        names.addView(types);
        // Adds a 4dp gap under the caught chip, ahead of the flavour text.
        LinearLayout.LayoutParams tagged = new LinearLayout.LayoutParams(WRAP, WRAP);
        tagged.bottomMargin = base.dp(4);
        names.addView(base.caughtChip(mon), tagged);

        String flavor = info.optString("tx");
        if (!flavor.isEmpty()) names.addView(base.label(flavor, 14, false, 0));
        // Weight 1 with zero width lets the names column take all the space left beside the
        // artwork.
        head.addView(names, new LinearLayout.LayoutParams(0, WRAP, 1));
        column.addView(head);

        // Height, weight, colour and catch rate, as small cards.
        LinearLayout stats = base.hbox();
        stats.setPadding(0, base.dp(8), 0, 0);
        // The stored number is divided by ten and shown without a trailing ".0": 17 gives "1.7 m"
        // and 20 gives "2 m".
        if (info.has("h")) fact(stats, "Height", trim(info.optInt("h") / 10.0) + " m");
        if (info.has("w")) fact(stats, "Weight", trim(info.optInt("w") / 10.0) + " kg");
        if (!info.optString("co").isEmpty()) fact(stats, "Body color", info.optString("co"));
        // The catch-rate card is always shown, with a dash when the rate is zero or negative.
        fact(stats, "Catch rate", mon.catchRate > 0 ? String.valueOf(mon.catchRate) : "—");
        column.addView(stats);
        // bs == 1 flags that the text, height and weight come from the base form, so a note says
        // so.
        if (info.optInt("bs") == 1) {
            column.addView(dim(base.label("Pokédex text, height and weight are the base form's.",
                    13, false, 6)));
        }

        // Base stats, with changes against the base game's values ("st") tinted and flagged
        // beside each bar.
        if (mon.stats != null) {
            column.addView(title("BASE STATS"));
            // "st" holds the base game's stats, index by index, when they differ from this game's.
            JSONArray baseGame = info.optJSONArray("st");
            // baseStats falls back to the mon's own value wherever "st" is missing, is too short
            // or has a non-number, so those stats count as unchanged.
            int[] baseStats = new int[mon.stats.length];
            // These three flags record whether any stat changed, any rose and any fell.
            boolean changed = false, superior = false, inferior = false;
            for (int i = 0; i < mon.stats.length; i++) {
                baseStats[i] = baseGame != null && i < baseGame.length()
                        ? baseGame.optInt(i, mon.stats[i]) : mon.stats[i];
                // Example: Attack is 90 here and st[1] is 80, so changed and superior become true;
                // a drop elsewhere would also set inferior.
                changed |= baseStats[i] != mon.stats[i];
                superior |= mon.stats[i] > baseStats[i];
                inferior |= mon.stats[i] < baseStats[i];
            }
            // Sum of the base game's stats, for the total's change.
            int baseTotal = 0;
            // The loop stops at the shorter of the two arrays, so extra stats are neither drawn
            // nor added to baseTotal.
            for (int i = 0; i < mon.stats.length && i < STAT_NAMES.length; i++) {
                column.addView(statBar(STAT_NAMES[i], mon.stats[i], baseStats[i]));
                baseTotal += baseStats[i];
            }
            // The total row with its overall change.
            LinearLayout total = base.hbox();
            total.addView(base.label("Total", 15, true, 0),
                    new LinearLayout.LayoutParams(base.dp(80), WRAP));
            // mon.total() is compared with baseTotal, which is summed only over the drawn stats.
            total.addView(base.label(String.valueOf(mon.total()), 15, true, 0),
                    new LinearLayout.LayoutParams(0, WRAP, 1));
            total.addView(delta(mon.total() - baseTotal));
            column.addView(total);
            if (changed) {
                // One arrow per direction present; tinted only when all changes go one way.
                String flag = (superior ? "▲ " : "") + (inferior ? "▼ " : "") + "Changed for this hack";
                TextView note = base.label(flag, 13, false, 4);
                // Only rises gives UP, only drops gives DOWN, and a mix shows both arrows in
                // white.
                note.setTextColor(superior && !inferior ? UP : inferior && !superior ? DOWN : 0xFFFFFFFF);
                column.addView(dim(note));
            }
        }

        // EVs gained for defeating this Pokémon.
        String effort = evText(mon.ev);
        // An empty string (null EVs, or no positive values) hides the whole section.
        if (!effort.isEmpty()) {
            column.addView(title("EV YIELD"));
            column.addView(base.label(effort, 15, false, 0));
        }

        JSONArray abilities = info.optJSONArray("ab");
        if (abilities != null && abilities.length() > 0) {
            column.addView(title("ABILITIES"));
            for (int i = 0; i < abilities.length(); i++) {
                // Each ability is an array of name, description and a hidden flag; entries that
                // are not arrays are skipped.
                JSONArray one = abilities.optJSONArray(i);
                if (one == null) continue;
                LinearLayout row = base.hbox();
                row.setPadding(0, base.dp(3), 0, base.dp(3));
                TextView name = base.label(one.optString(0), 15, true, 0);
                name.setTextColor(0xFFFFFFFF);
                row.addView(name);
                // A hidden flag of 1 adds a small "Hidden" badge between the name and the
                // description.
                if (one.optInt(2) == 1) {
                    TextView hidden = base.label("Hidden", 11, true, 0);
                    hidden.setTextColor(0xFF1E1E2A);
                    hidden.setBackground(base.rounded(0xFFB39DDB, 3));
                    hidden.setPadding(base.dp(6), base.dp(1), base.dp(6), base.dp(1));
                    LinearLayout.LayoutParams seal = new LinearLayout.LayoutParams(WRAP, WRAP);
                    seal.leftMargin = base.dp(6);
                    row.addView(hidden, seal);
                }
                // The description takes the remaining width and is right-aligned.
                TextView text = dim(base.label(one.optString(1), 14, false, 0));
                text.setGravity(Gravity.END);
                row.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));
                column.addView(row);
            }
        }

        // Breeding and training details.
        column.addView(title("BREEDING AND TRAINING"));
        JSONArray groups = info.optJSONArray("eg");
        List<String> eggs = new ArrayList<>();
        // A missing "eg" array leaves the list empty, and the row then shows a dash.
        for (int i = 0; groups != null && i < groups.length(); i++) eggs.add(groups.optString(i));
        pair(column, "Egg groups", eggs.isEmpty() ? "—" : String.join(", ", eggs));
        // gender() handles the missing and genderless cases itself, so this row always appears.
        pair(column, "Gender", gender(info.optJSONObject("g")));
        // has() checks tell a missing value apart from a real zero, so absent fields produce no
        // row at all.
        if (info.has("cy")) pair(column, "Egg cycles", String.valueOf(info.optInt("cy")));
        if (info.has("gr")) pair(column, "Growth rate", info.optString("gr"));
        if (info.has("fr")) pair(column, "Base friendship", String.valueOf(info.optInt("fr")));
        if (info.has("ex")) pair(column, "Base exp", String.valueOf(info.optInt("ex")));
        // A known wild held item's row opens that item's card.
        JSONArray held = info.optJSONArray("hi");
        // Each held item is [name, percent, optional note]; only the first row carries the label
        // and later rows leave it blank.
        for (int i = 0; held != null && i < held.length(); i++) {
            JSONArray item = held.optJSONArray(i);
            if (item == null) continue;
            // The note goes on a second line of the value only when it is present.
            String line = item.optString(2);
            pair(column, i == 0 ? "Wild held item" : "",
                    item.optString(0) + " · " + item.optInt(1) + "%"
                            + (line.isEmpty() ? "" : "\n" + line));
            // Looks the item up by exact name; the loop does not break, so if names repeat the
            // last match wins.
            Dex.Item it = null;
            for (Dex.Item candidate : dex.items())
                if (candidate.name.equals(item.optString(0))) it = candidate;
            if (it != null) {
                // pair() has just appended this row, so it is the column's last child, and its
                // child 1 is the value label.
                View row = column.getChildAt(column.getChildCount() - 1);
                // The value is tinted to show the row is tappable.
                ((TextView) ((LinearLayout) row).getChildAt(1)).setTextColor(0xFFB39DDB);
                // A final copy is needed for the lambda, since it is reassigned inside the loop.
                Dex.Item linked = it;
                row.setOnClickListener(tapped -> ItemsScreen.show(base, dex, linked));
            }
        }

        // Each edge of the family becomes one row, so branching families show several rows that
        // start from the same species.
        List<Dex.Evo> tree = chain(mon);
        if (!tree.isEmpty()) {
            column.addView(title("EVOLUTION"));
            for (Dex.Evo evo : tree) column.addView(evoRow(evo, mon));
        }

        // These arrays run parallel to MOVE_TABS: the move lists first, then the lists of moves
        // that are new against the base game.
        String[] moveKeys = {"lv", "tm", "eggm", "tu"};
        String[] nameKeys = {"nl", "nt", "ne", "nu"};
        column.addView(title("MOVES"));
        LinearLayout tabs = base.hbox();
        // Each tab's count is the raw array length, which may include moves that moves() later
        // skips as unknown.
        for (int i = 0; i < MOVE_TABS.length; i++) {
            JSONArray listed = info.optJSONArray(moveKeys[i]);
            int count = listed == null ? 0 : listed.length();
            Button tab = base.button(MOVE_TABS[i] + " (" + count + ")");
            // Tabs with no entries are disabled, but a stored movesTab may still point at one, and
            // then the table shows "None.".
            base.toggle(tab, i == movesTab);
            int which = i;
            // Stores the choice globally and rebuilds, so the selected tab stays the same when
            // another entry is opened.
            tab.setOnClickListener(tapped -> {
                movesTab = which;
                screen.openEntry(screen.open);
            });
            tab.setEnabled(count > 0);
            tabs.addView(tab);
        }
        column.addView(tabs);
        // Only the selected tab's moves are built, together with that tab's list of new moves.
        column.addView(moves(info.optJSONArray(moveKeys[movesTab]),
                info.optJSONArray(nameKeys[movesTab]), movesTab));
        // The longer hint that explains NEW appears only when this tab has at least one new move.
        if (info.optJSONArray(nameKeys[movesTab]) != null
                && info.optJSONArray(nameKeys[movesTab]).length() > 0)
            column.addView(dim(base.label("Tap a move for what it does. NEW marks a move "
                    + "this Pokémon does not learn in the base game.", 13, false, 4)));
        else column.addView(dim(base.label("Tap a move for what it does.", 13, false, 4)));

        // Catch odds and encounter locations.
        if (mon.catchRate > 0) {
            // screen builds this section; it is skipped when the catch rate is not positive.
            column.addView(title("CATCH ODDS"));
            column.addView(screen.catchRates(mon));
        }
        column.addView(title("LOCATIONS"));
        // Uses the same location rows as the standalone page.
        places(column, mon, info);

        return scroll;
    }

    /** Only the locations, as a standalone scrolling view. */
    View places(Dex.Mon mon) {
        // Sets up the same scroll and padding as view(), but holds only the locations.
        scroll = new ScrollView(base);
        LinearLayout column = base.vbox();
        column.setPadding(base.dp(12), base.dp(8), base.dp(12), base.dp(16));
        scroll.addView(column);
        places(column, mon, dex.info(mon));
        return scroll;
    }

    /**
     * Writes into a column the caller supplies; a roaming note goes first, then a message when
     * nothing matches, or else the encounter table.
     */
    void places(LinearLayout column, Dex.Mon mon, JSONObject info) {
        String roaming = info.optString("roam");
        if (!roaming.isEmpty()) column.addView(base.label(roaming, 15, false, 0));
        // Base.filters narrows the rows, which decides which empty message appears.
        List<Dex.Row> rows = dex.rowsFor(mon, Base.filters);
        // With roaming text but no rows, only an empty spacer view is added, so no "not found"
        // message contradicts the note.
        if (rows.isEmpty() && !roaming.isEmpty()) column.addView(new View(base));
        else if (rows.isEmpty())
            column.addView(dim(base.label(Base.filters.activeCount() > 0
                    ? "Nothing matches your filters." : "Not found in the wild.", 15, false, 0)));
        else {
            // one column per time of day (or chance) for the current game
            String[] times = columns();
            // With the three times of a built-in game there are six columns, with weights 3, 2.2,
            // 1.1, 1.2, 1.2 and 1.2.
            float[] weights = new float[times.length + 3]; // area, method and level,
            weights[0] = 3f;                               // then one per time
            weights[1] = 2.2f;
            weights[2] = 1.1f;
            for (int i = 3; i < weights.length; i++) weights[i] = 1.2f;
            String[] header = new String[weights.length];
            String[] cells = new String[weights.length];
            header[0] = "Area"; header[1] = "Method"; header[2] = "Lv.";
            // The time headings follow the three fixed headings, in the same order as the cells
            // that row.at fills below.
            System.arraycopy(times, 0, header, 3, times.length);
            column.addView(screen.row(weights, true, header));
            for (Dex.Row row : rows) {
                // The cells array is refilled for each row, in header order.
                cells[0] = row.place;
                cells[1] = row.methodLabel();
                cells[2] = Dex.levels(row.min, row.max);
                for (int i = 0; i < times.length; i++) cells[i + 3] = row.at(times[i]);
                // Tinting relies on screen.row giving every row a DexScreen.RowRule background, as
                // the cast below requires.
                LinearLayout r = screen.row(weights, false, cells);
                // Tint rows whose location matches the screen's focused place.
                ((DexScreen.RowRule) r.getBackground()).tinted =
                        Dex.inPlaces(screen.focusKey, row.locKey);
                // The area cell is marked as a link; tapping the row opens the area.
                TextView place = (TextView) r.getChildAt(0);
                // Adds a non-breaking space and a chevron, so the chevron never wraps away from
                // the area name.
                place.setText(row.place + "\u00a0›");
                place.setTextColor(0xFFB39DDB);
                // The lambda captures this loop's row, so each table row opens its own area.
                r.setOnClickListener(tapped -> base.openArea(row.area));
                // The row and its note are wrapped together so that the note sits directly under
                // its own row.
                LinearLayout both = base.vbox();
                both.addView(r);
                // Notes combine as "note · needs X", or just "needs X" when there is no note.
                String note = row.note != null ? row.note : "";
                if (row.needs != null) note += (row.note != null ? " · " : "") + "needs " + row.needs;
                if (!note.isEmpty()) {
                    TextView line = dim(base.label(note, 13, false, 0));
                    line.setPadding(base.dp(12), 0, base.dp(12), base.dp(6));
                    both.addView(line);
                }
                column.addView(both);
            }
            // The hint depends on what base.areaOpensMap() says a tap will open.
            column.addView(dim(base.label(base.areaOpensMap() ? "Tap a row for that area's map."
                    : "Tap a row for that area in Wild Encounters.", 13, false, 4)));
        }
    }

    /** A move table: level or TM, name, type, kind, power, accuracy, PP. */
    LinearLayout moves(JSONArray moves, JSONArray fresh, int source) {
        // Returns its own column so view() can place it under the tabs.
        LinearLayout column = base.vbox();
        // A null or empty list shows "None." and no header row.
        if (moves == null || moves.length() == 0) {
            column.addView(dim(base.label("None.", 14, false, 4)));
            return column;
        }
        // Moves the base game does not teach, shown as NEW.
        Set<String> unlearnable = new HashSet<>();
        // Names are compared exactly as written in the list, the same way as the lookup key below.
        for (int i = 0; fresh != null && i < fresh.length(); i++) unlearnable.add(fresh.optString(i));
        // Seven column weights, one for each heading.
        float[] weights = {1f, 3f, 1.6f, 1.5f, 1.2f, 1.1f, 0.9f};
        // The first column's heading depends on the source tab.
        column.addView(screen.row(weights, true, source == 0 ? "Lv." : source == 1 ? "TM" : "",
                "Move", "Type", "Kind", "Power", "Acc.", "PP"));
        // The first cell is empty for plain name entries and for the Egg and Tutor tabs.
        for (int i = 0; i < moves.length(); i++) {
            // An entry is either [level, name] or just a name.
            String level = "";
            // Non-array entries are turned into their string form and used as the move name.
            Object entry = moves.opt(i);
            String name;
            if (entry instanceof JSONArray) {
                level = ((JSONArray) entry).optString(0);
                name = ((JSONArray) entry).optString(1);
            } else name = String.valueOf(entry);
            // A name that dex.move cannot resolve produces no row.
            Dex.Move move = dex.move(name);
            // Unknown moves are skipped.
            if (move == null) continue;
            // Two spaces set the NEW tag apart from the move name.
            String label = move.name + (unlearnable.contains(name) ? "  NEW" : "");
            // Child 2 is the type cell, which is tinted with typeText below.
            LinearLayout row = screen.row(weights, false, level, label, cap(move.type),
                    kind(move.kind), move.power, move.accuracy, String.valueOf(move.pp));
            ((TextView) row.getChildAt(2)).setTextColor(typeText(move.type));
            // Tapping a move says what it does.
            row.setOnClickListener(tapped -> showMove(base, move));
            // showMove opens a dialog with the description and the effect.
            column.addView(row);
        }
        return column;
    }

    /**
     * The whole evolution family of this Pokémon: climbs to the root (at most ten steps),
     * then collects every edge below it.
     */
    List<Dex.Evo> chain(Dex.Mon mon) {
        // Climbs at most ten steps, following the first edge that leads into the current species;
        // this limit also stops a cycle from looping forever.
        List<Dex.Evo> all = dex.evolutions();
        int root = mon.id;
        // If a species has several parents, the earlier edge in the list decides the root.
        for (int hop = 0; hop < 10; hop++) {
            Integer parent = null;
            for (Dex.Evo e : all) if (e.to == root) { parent = e.from; break; }
            if (parent == null) break;
            root = parent;
        }
        // Walk down from the root, collecting every edge (at most 30 species).
        List<Dex.Evo> out = new ArrayList<>();
        // The queue works as a breadth-first list of species, and a species is added only the
        // first time it is reached.
        List<Integer> queue = new ArrayList<>();
        queue.add(root);
        // Only the first 30 queued species are expanded, so very large families are cut off.
        for (int i = 0; i < queue.size() && i < 30; i++)
            for (Dex.Evo e : all) if (e.from == queue.get(i)) {
                out.add(e);
                // A species reached by several edges is queued once, but every edge to it is still
                // recorded.
                if (!queue.contains(e.to)) queue.add(e.to);
            }
        // An empty result, from a mon with no evolution edges, hides the section.
        return out;
    }

    /**
     * One row per edge: the source species, the method text with "(Mega)" when flagged, then the
     * target.
     */
    View evoRow(Dex.Evo evo, Dex.Mon mon) {
        LinearLayout row = base.hbox();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, base.dp(3), 0, base.dp(3));
        // Both ends are drawn by evoMon, so whichever one is the open Pokémon gets highlighted.
        row.addView(evoMon(dex.mon(evo.from), mon));
        TextView link = base.label("→  " + evo.how + (evo.mega ? " (Mega)" : "") + "  →",
                14, false, 0);
        link.setPadding(base.dp(10), 0, base.dp(10), 0);
        link.setAlpha(0.8f);
        row.addView(link);
        row.addView(evoMon(dex.mon(evo.to), mon));
        return row;
    }

    /**
     * mon == shown compares references, so it relies on dex returning the same Mon object for the
     * same species.
     */
    View evoMon(Dex.Mon mon, Dex.Mon shown) {
        LinearLayout cell = base.hbox();
        cell.setGravity(Gravity.CENTER_VERTICAL);
        cell.setPadding(base.dp(4), base.dp(2), base.dp(8), base.dp(2));
        // The open Pokémon gets a different fill and a 2dp outline.
        GradientDrawable back = base.rounded(mon == shown ? 0xFF4A4560 : 0xFF3A3A3A, 4);
        if (mon == shown) back.setStroke(base.dp(2), 0xFFB39DDB);
        cell.setBackground(back);
        ImageView art = new ImageView(base);
        art.setImageBitmap(dex.sprite(mon));
        cell.addView(art, new LinearLayout.LayoutParams(base.dp(36), base.dp(36)));
        TextView name = base.label(mon.name + "  " + Dex.number(mon.num), 14, true, 0);
        name.setTextColor(0xFFFFFFFF);
        cell.addView(name);
        // The open Pokémon is highlighted and not a link.
        if (mon != shown) cell.setOnClickListener(tapped -> screen.openMon(mon, null));
        // Other species open through screen.openMon, which passes null as the second argument.
        return cell;
    }

    /** The signed change, green for a raise and red for a drop; empty when zero. */
    TextView delta(int change) {
        // Example: 10 gives "+10" and -10 gives "−10" with a Unicode minus; zero gives empty text,
        // so the DOWN colour then shows nothing.
        TextView cell = base.label(change == 0 ? "" : (change > 0 ? "+" : "−") + Math.abs(change),
                14, true, 0);
        cell.setTextColor(change > 0 ? UP : DOWN);
        cell.setGravity(Gravity.END);
        // The minimum width keeps the bars lined up whether or not there is a change.
        cell.setMinWidth(base.dp(44));
        return cell;
    }

    /**
     * A stat row: name, value, a bar on a 0–255 scale with the change against the base
     * game's value marked in its tint, and the signed change.
     */
    View statBar(String name, int stat, int baseStat) {
        // The bar's pieces are weighted children of a horizontal row, so their lengths are set by
        // the weights rather than by pixel sizes.
        LinearLayout row = base.hbox();
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, base.dp(2), 0, base.dp(2));
        row.addView(base.label(name, 15, false, 0), new LinearLayout.LayoutParams(base.dp(80), WRAP));
        TextView number = base.label(String.valueOf(stat), 15, true, 0);
        number.setTextColor(0xFFFFFFFF);
        row.addView(number, new LinearLayout.LayoutParams(base.dp(40), WRAP));

        FrameLayout track = new FrameLayout(base);
        track.setBackground(base.rounded(0xFF3A3A3A, 4));
        View fill = new View(base);
        fill.setBackground(base.rounded(0xFFB39DDB, 4));
        // the fill covers the smaller value, and the difference runs past it in its tint
        LinearLayout split = base.hbox();
        // Example: stat 90 against base 80 gives unchanged 80 and changed +10; stat 70 against
        // base 80 gives 70 and −10.
        int unchanged = Math.min(stat, baseStat), changed = stat - baseStat;
        // The fill weight is at least 1, so the bar still has a layout weight when the smaller
        // value is zero.
        split.addView(fill, new LinearLayout.LayoutParams(0, MATCH, Math.max(1, unchanged)));
        if (changed != 0) {
            View mark = new View(base);
            // A rise extends past the base value in UP; a drop shows the lost stretch up to the
            // old value in DOWN.
            mark.setBackgroundColor(changed > 0 ? UP : DOWN);
            split.addView(mark, new LinearLayout.LayoutParams(0, MATCH, Math.abs(changed)));
        }
        // pad out to the full scale, so every bar reads against the same 255
        split.addView(new View(base), new LinearLayout.LayoutParams(0, MATCH,
                Math.max(0, 255 - Math.max(stat, baseStat))));
        // For 90 against 80 the weights are 80 + 10 + 165 = 255, so every bar shares one scale;
        // values above 255 leave no padding.
        track.addView(split, new FrameLayout.LayoutParams(MATCH, MATCH));
        row.addView(track, new LinearLayout.LayoutParams(0, base.dp(10), 1));
        // The same change appears as signed text after the bar.
        row.addView(delta(changed));
        return row;
    }

    /**
     * Weight 1 with zero width gives each card in the row an equal share, with a 6dp gap on the
     * right.
     */
    void fact(LinearLayout row, String label, String value) {
        LinearLayout box = base.vbox();
        box.setPadding(base.dp(10), base.dp(6), base.dp(10), base.dp(6));
        box.setBackground(base.rounded(0xFF3A3A3A, 4));
        box.addView(dim(base.label(label.toUpperCase(Locale.US), 11, true, 0)));
        TextView v = base.label(value, 15, false, 0);
        v.setTextColor(0xFFFFFFFF);
        box.addView(v);
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, WRAP, 1);
        p.rightMargin = base.dp(6);
        row.addView(box, p);
    }

    /**
     * Labels sit in a 150dp column, and the value takes the rest; callers that pass an empty label
     * get an indented continuation row.
     */
    void pair(LinearLayout column, String label, String value) {
        LinearLayout row = base.hbox();
        row.setPadding(0, base.dp(2), 0, base.dp(2));
        // After pair() returns, child 0 is the label and child 1 is the value, as the held-item
        // code expects.
        row.addView(dim(base.label(label, 15, false, 0)), new LinearLayout.LayoutParams(base.dp(150), WRAP));
        row.addView(base.label(value, 15, false, 0), new LinearLayout.LayoutParams(0, WRAP, 1));
        column.addView(row);
    }

    TextView title(String text) {
        // Used for every section heading, in the accent colour.
        TextView t = base.label(text, 15, true, 16);
        t.setTextColor(0xFFB39DDB);
        return t;
    }

    /**
     * Lowers the alpha and returns the same view, so it can wrap a builder call inline.
     */
    TextView dim(TextView t) {
        t.setAlpha(0.6f);
        return t;
    }

    /**
     * Same as dim() but static, for callers that have no instance.
     */
    static TextView dimmed(TextView t) {
        t.setAlpha(0.6f);
        return t;
    }

    /**
     * The effect is added after a blank line only when it is present and not empty.
     */
    static void showMove(Base base, Dex.Move move) {
        new Base.Look(base)
                .setTitle(move.name)
                .setMessage(move.description + (move.effect == null || move.effect.isEmpty()
                        ? "" : "\n\n" + move.effect))
                .setPositiveButton("OK", null).show();
    }

    /** Column headings for the encounter times of the current game. */
    static String[] columns() {
        // Built-in games always show three time-of-day columns; other games use their own time
        // names, or a single "Chance" column when they list none.
        return Base.game.builtIn() ? new String[]{"Morning", "Day", "Night"}
                : Base.game.times.length > 0 ? Base.game.times : new String[]{"Chance"};
    }

    /** The non-zero stats as "+1 HP, +2 Sp. Atk". */
    static String evText(int[] ev) {
        // Stops at the shorter of ev and Filters.EVS; zero and negative values are left out.
        if (ev == null) return "";
        List<String> parts = new ArrayList<>();
        // Example: ev {0, 2, 0, 0, 0, 1} becomes "+2 " with the second name, then ", +1 " with the
        // sixth.
        for (int i = 0; i < ev.length && i < Filters.EVS.length; i++)
            if (ev[i] > 0) parts.add("+" + ev[i] + " " + Filters.EVS[i]);
        return String.join(", ", parts);
    }

    /**
     * Reads the record's gender object; a missing object gives a dash.
     */
    static String gender(JSONObject g) {
        if (g == null) return "—";
        // An explicit "none" flag is checked before the ratio.
        if (g.optBoolean("none")) return "Genderless";
        // The value comes from key "f" and is the female percentage.
        double female = g.optDouble("f", -1);
        // A missing "f" falls back to -1, which shows a dash.
        if (female < 0) return "—";
        if (female == 0) return "100% male";
        if (female == 100) return "100% female";
        // Example: 12.5 gives "87.5% male, 12.5% female", and 50 gives "50% male, 50% female".
        return trim(100 - female) + "% male, " + trim(female) + "% female";
    }

    /** A lighter tint of the type's badge colour, readable as text. */
    static int typeText(String type) {
        // Type names are capitalised to match the map's keys; unknown types fall back to a fixed
        // light colour.
        Integer c = DexScreen.TYPE_COLOR.get(cap(type));
        if (c == null) return 0xFFE6E6E6;
        // Splits the colour into its red, green and blue channels.
        int r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
        // Each channel moves two fifths of the way toward 255 with integer division: 64 becomes 64
        // + 191*2/5 = 140.
        return 0xFF000000 | ((r + (255 - r) * 2 / 5) << 16)
                | ((g + (255 - g) * 2 / 5) << 8) | (b + (255 - b) * 2 / 5);
    }

    /** Readable name for a move kind code. */
    static String kind(String k) {
        // Maps the one-letter codes; any other code is shown unchanged, and null becomes empty.
        if ("p".equals(k)) return "Physical";
        if ("s".equals(k)) return "Special";
        if ("o".equals(k)) return "Status";
        return k == null ? "" : k;
    }

    /**
     * Upper-cases only the first character: "fire" becomes "Fire"; null or empty gives "".
     */
    static String cap(String value) {
        if (value == null || value.isEmpty()) return "";
        return value.substring(0, 1).toUpperCase(Locale.US) + value.substring(1);
    }

    static String trim(double value) {
        // Whole numbers lose their ".0": 2.0 gives "2" while 6.9 stays "6.9".
        return value == Math.rint(value) ? String.valueOf((int) value) : String.valueOf(value);
    }
}
