/*
 * Serves as the main activity: a rail of tabs on the left and one frame that stacks every tab
 * screen, with the checklist tab showing either a character-and-region start screen or the
 * checklist itself. Screens are built lazily on their first visit and then only shown or hidden,
 * so their state survives tab switches. The choices of character, region, tab and top-screen
 * layout persist in prefs, and onShared, trailChanged and regionsChanged redraw the parts that
 * depend on them. Navigation helpers such as openOnMap switch tabs and hand off to the target
 * screen. On a second display, this activity starts the top screen and moves apps between
 * displays.
 */
package local.thor.mmochecklist;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.Set;

public class MainActivity extends Base {

    /** Ticks saved under the placeholder save 'pokemmo:-1' move to the first
     *  character that is added; whatever could not move is dropped. */
    public static final String[] ADOPT_TICKS = {
        "UPDATE OR IGNORE caught SET save = ? WHERE save = 'pokemmo:-1'",
        "DELETE FROM caught WHERE save = 'pokemmo:-1'"
    };

    /**
     * Used both as the region radio tags on the start screen and to build the step-count table
     * names in stepCount.
     */
    static final String[] REGIONS = {"Kanto", "Johto", "Hoenn", "Sinnoh", "Unova"};

    /**
     * The values are positions in TAB_KEYS, so the two lists must stay in the same order.
     */
    static final int TAB_CHECKLIST = 0, TAB_DEX = 1, TAB_MAP = 2,
        TAB_FILTERS = 3, TAB_OPTIONS = 4, TAB_WILD = 5, TAB_ITEMS = 6,
        TAB_INFO = 7, TAB_ATLAS = 8;
    /** Tab keys, indexed by the TAB_ ids above. */
    static final String[] TAB_KEYS = {"checklist", "dex", "map", "filters",
        "options", "wild", "items", "info", "atlas"};

    /** Top-screen layouts: name and a short description. */
    static final String[][] LAYOUTS = {
        {"Hunt", "Map + the Pokémon at a place"},
        {"Story", "Checklist + the Pokémon where your next step is"},
        {"Area", "Wild Encounters + Pokémon entry"},
        {"Browse", "Pokédex list + Pokémon entry"},
        {"Compare", "Locations + catch odds for one Pokémon"}
    };

    /**
     * PANE is the sheet dialog background, BAR the rail background, ACCENT the selected-item
     * colour and PICKED the fill of the active layout tile.
     */
    static final int PANE = 0xFF26262E;
    static final int BAR = 0xFF1E1E2A;
    static final int TEAL = 0xFF80CBC4;
    static final int ACCENT = 0xFFB39DDB;
    static final int PICKED = 0xFF4A4560;

    /**
     * Returns null when no users row has this id, which is also what the -1 default for a missing
     * "user" pref yields.
     */
    String userName(long id) {
        try (Cursor c = save.rawQuery("SELECT name FROM users WHERE id=?",
                new String[]{String.valueOf(id)})) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    // === the shell ==========================================================

    ChecklistScreen checklist;
    DexScreen dexScreen;
    MapScreen mapScreen;
    WildScreen wildScreen;
    AtlasScreen atlasScreen;
    ItemsScreen itemsScreen;
    InfoScreen infoScreen;
    OptionsScreen optionsScreen;
    FiltersScreen filtersScreen;
    /**
     * Holds the checklist view and every created screen root as siblings; only the current tab's
     * view is visible.
     */
    FrameLayout content;
    /** The checklist or the start screen. It stays in the content layer,
     *  hidden while another tab is up. */
    View checklistView;
    /**
     * Rebuilt from scratch by drawRail on every change, so no entry keeps its own state.
     */
    LinearLayout rail;
    /**
     * One of the TAB_ ids; set only through selectTab, which also persists it.
     */
    int tab;
    /**
     * Created after the first screen is shown; the start screen's update button reads this field
     * only when tapped, so it is set by then.
     */
    Updater updater;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // main is assigned before any screen is built, since the screens are given this activity
        // and may reach it through that field.
        main = this;
        // A rail on the left, the tab screens stacked in one frame; switching
        // tabs only changes which of them is visible.
        LinearLayout shell = hbox();
        rail = vbox();
        ScrollView railScroll = new ScrollView(this);
        railScroll.setBackgroundColor(BAR);
        railScroll.setFillViewport(true);
        railScroll.setVerticalScrollbarPosition(View.SCROLLBAR_POSITION_LEFT);
        railScroll.setScrollbarFadingEnabled(false);
        railScroll.addView(rail);
        // The rail is a fixed 73dp wide and full height, while the frame below takes the remaining
        // width through weight 1.
        shell.addView(railScroll, new LinearLayout.LayoutParams(dp(73), ViewGroup.LayoutParams.MATCH_PARENT));
        content = new FrameLayout(this);
        shell.addView(content, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        setContentView(shell);

        // A stored user whose row no longer exists counts as no user, so the start screen is
        // shown.
        if (userName(prefs.getLong("user", -1)) != null) showChecklist();
        else showStart();
        // Runs after the checklist view exists, because selectTab sets that view's visibility; an
        // id that no longer applies falls back as selectTab decides.
        selectTab(prefs.getInt("tab", TAB_CHECKLIST));

        updater = new Updater(this);
        updater.takeTestFeed(getIntent());
        AddGuides.takeTestFeed(getIntent());
        // brandNew means the what's-new notice was never recorded as seen; firstRun adds that
        // guides were never offered either.
        boolean brandNew = !prefs.contains("whatsNewSeen");
        boolean firstRun = brandNew && !prefs.getBoolean("guidesOffered", false);
        // Each prompt starts the next one when it finishes: what's-new, then stats, then the
        // region offer, then the app update check, then the guide update check.
        Runnable checkUpdate = () -> updater.check(false, () -> AddGuides.checkUpdates(this));
        Runnable presentMore = () -> Regions.offerAfterUpdate(this, !firstRun, checkUpdate);
        // On a fresh launch the prompts run as a chain; after a rotation only
        // the update check runs.
        if (state == null) WhatsNew.onLaunch(this, () -> Stats.askOnce(this, brandNew, presentMore));
        else checkUpdate.run();
        if (state == null) Stats.send(this);
        if (state == null) AddGuides.offerOnce(this);
        // Also runs after a rotation, so a pending test install is picked up whichever way the
        // activity was started.
        if (AddGuides.testInstall != null) new AddGuides(this, false);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onNewIntent can arrive before onCreate has built the updater, hence the null check.
        if (updater != null) updater.takeTestFeed(intent);
        AddGuides.takeTestFeed(intent);
        if (AddGuides.testInstall != null) new AddGuides(this, false);
    }

    /** True between onResume and onPause. */
    boolean resumed;

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (updater != null) updater.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only clears the shared reference if it still points at this instance, so a newer
        // instance that set it is left alone.
        if (main == this) main = null;
        // The install receiver shows its prompts and toasts on this activity, so it goes with it;
        // the next commit registers it again.
        if (updater != null && updater.ears != null) {
            getApplicationContext().unregisterReceiver(updater.ears);
            Updater.listening = false;
        }
    }

    /**
     * Order matters: the tab id is checked and saved, the screen is created if needed and
     * refreshed while still hidden, and only then are visibilities and the rail updated.
     */
    void selectTab(int id) {
        // Runs before any screen that takes the dex field is built.
        dex();
        // A tab the game does not have falls back to the Pokédex; Options is
        // always there.
        tab = id == TAB_OPTIONS || (id < TAB_KEYS.length && hasTab(TAB_KEYS[id]))
                ? id : TAB_DEX;
        // Example: a game without a wild tab asked for TAB_WILD (5) stores and shows TAB_DEX (1);
        // TAB_OPTIONS (4) is kept whatever the game's tab list says.
        prefs.edit().putInt("tab", tab).apply();
        // Screens are created the first time their tab is visited.
        if (tab == TAB_DEX && dexScreen == null)
            content.addView((dexScreen = new DexScreen(this, dex, 2)).root);
        if (tab == TAB_MAP && mapScreen == null)
            content.addView((mapScreen = new MapScreen(this, dex)).root);
        if (tab == TAB_FILTERS && filtersScreen == null)
            content.addView((filtersScreen = new FiltersScreen(this)).root);
        if (tab == TAB_OPTIONS && optionsScreen == null)
            content.addView((optionsScreen = new OptionsScreen(this)).root);
        if (tab == TAB_WILD && wildScreen == null)
            content.addView((wildScreen = new WildScreen(this, dex)).root);
        if (tab == TAB_ITEMS && itemsScreen == null)
            content.addView((itemsScreen = new ItemsScreen(this, dex)).root);
        if (tab == TAB_INFO && infoScreen == null)
            content.addView((infoScreen = new InfoScreen(this, dex)).root);
        if (tab == TAB_ATLAS && atlasScreen == null)
            content.addView((atlasScreen = new AtlasScreen(this, dex)).root);
        // Refresh before showing, so the screen appears already filled.
        refreshTab();
        // The checklist view always exists here, unlike the other screens, so it needs no null
        // check.
        checklistView.setVisibility(tab == TAB_CHECKLIST ? View.VISIBLE : View.GONE);
        if (dexScreen != null) dexScreen.root.setVisibility(
                tab == TAB_DEX ? View.VISIBLE : View.GONE);
        if (mapScreen != null) mapScreen.root.setVisibility(
                tab == TAB_MAP ? View.VISIBLE : View.GONE);
        if (filtersScreen != null) filtersScreen.root.setVisibility(
                tab == TAB_FILTERS ? View.VISIBLE : View.GONE);
        if (optionsScreen != null) optionsScreen.root.setVisibility(
                tab == TAB_OPTIONS ? View.VISIBLE : View.GONE);
        if (wildScreen != null) wildScreen.root.setVisibility(
                tab == TAB_WILD ? View.VISIBLE : View.GONE);
        if (itemsScreen != null) itemsScreen.root.setVisibility(
                tab == TAB_ITEMS ? View.VISIBLE : View.GONE);
        if (infoScreen != null) infoScreen.root.setVisibility(
                tab == TAB_INFO ? View.VISIBLE : View.GONE);
        if (atlasScreen != null) atlasScreen.root.setVisibility(
                tab == TAB_ATLAS ? View.VISIBLE : View.GONE);
        // Redrawn last so the rail highlights the tab that was actually chosen, not the one that
        // was asked for.
        drawRail();
    }

    /** Lets each screen that depends on the installed regions re-read them. */
    @Override
    void regionsChanged() {
        // Only screens that exist are told; one built later reads the regions when it is
        // constructed.
        if (mapScreen != null) mapScreen.regionsChanged();
        if (atlasScreen != null) atlasScreen.regionsChanged();
        if (optionsScreen != null) optionsScreen.refresh();
    }

    void refreshTab() {
        // Only the visible tab is refreshed; the checklist, items and info tabs are not refreshed
        // here, and the atlas is re-rendered only when game.builtIn() is true.
        if (tab == TAB_DEX && dexScreen != null) dexScreen.refresh();
        if (tab == TAB_MAP && mapScreen != null) mapScreen.refresh();
        if (tab == TAB_FILTERS && filtersScreen != null) filtersScreen.refresh();
        if (tab == TAB_OPTIONS && optionsScreen != null) optionsScreen.refresh();
        if (tab == TAB_WILD && wildScreen != null) wildScreen.refresh();
        if (tab == TAB_ATLAS && atlasScreen != null && game.builtIn())
            atlasScreen.renderPanel();
    }

    /** Shared state changed: redraw the rail, and unless quiet, the visible
     *  tab and, if asked, the checklist. */
    @Override
    void onShared(boolean reload, boolean quiet) {
        // The rail is always redrawn because the filter count and the Back entry can change even
        // when the update is quiet.
        drawRail();
        if (quiet) return;
        refreshTab();
        // checklist is null while the start screen is showing, so a reload is skipped then.
        if (reload && checklist != null) checklist.reload();
    }

    /** Captures the visible tab and its state; the returned runnable selects
     *  that tab again and then restores the state. */
    @Override
    Runnable snapshot() {
        int t = tab;
        // Only the dex, map, wild and atlas screens have savable state; any other tab yields null
        // and the runnable just reselects it.
        Object[] state = t == TAB_DEX && dexScreen != null ? dexScreen.save()
                : t == TAB_MAP && mapScreen != null ? mapScreen.save()
                : t == TAB_WILD && wildScreen != null ? wildScreen.save()
                : t == TAB_ATLAS && atlasScreen != null ? atlasScreen.save()
                : null;
        return () -> {
            // Restoring comes after selectTab, so the refresh that selectTab does runs first and
            // the saved state is applied last.
            selectTab(t);
            if (state == null) return;
            // The last branch can only be the atlas, since a non-null state came from one of the
            // four screens captured above.
            if (t == TAB_DEX) dexScreen.restore(state);
            else if (t == TAB_MAP) mapScreen.restore(state);
            else if (t == TAB_WILD) wildScreen.restore(state);
            else atlasScreen.restore(state);
        };
    }

    @Override
    void trailChanged() {
        drawRail();
    }

    @Override
    void openOnMap(Dex.Place place) {
        // Unlike showMonOnMap, a null place does nothing at all: no leaving() and no tab switch.
        if (place == null) return;
        leaving();
        selectTab(TAB_MAP);
        mapScreen.showPlace(place);
    }

    @Override
    void showMonOnMap(Dex.Mon mon) {
        leaving();
        selectTab(TAB_MAP);
        mapScreen.showMon(mon);
    }

    /** Opens the wild tab at an area, if the game has that tab. */
    @Override
    void openArea(String key) {
        // Checking hasTab first means selectTab really lands on the wild tab, so wildScreen has
        // been created before jumpTo is called.
        if (!hasTab("wild") || key == null) return;
        leaving();
        selectTab(TAB_WILD);
        wildScreen.jumpTo(key);
    }

    @Override
    void openEntry(Dex.Mon mon, String place) {
        leaving();
        selectTab(TAB_DEX);
        dexScreen.openMon(mon, place);
    }

    // === the rail ===========================================================

    /** Back (when there is a trail), the game's tabs, then Options, Screens
     *  and Minimize at the bottom. */
    void drawRail() {
        rail.removeAllViews();
        // Read once so the Filters label can show how many filters are active.
        int n = filters.activeCount();
        // Back appears first and only while the trail has entries.
        if (!trail.isEmpty()) railItem("\u2039 Back", false, v -> backTrail());
        for (String id : game.tabs) {
            if (!hasTab(id)) continue;
            // Ids from game.tabs that are not in TAB_KEYS give -1 and get no entry.
            int i = java.util.Arrays.asList(TAB_KEYS).indexOf(id);
            // Any id not named here, which in practice is "filters", gets the Filters label; with
            // 2 active filters it reads "Filters (2)".
            String label = id.equals("checklist") ? "Checklist"
                : id.equals("map") ? "Map"
                : id.equals("dex") ? "Pokédex"
                : id.equals("wild") ? "Wild Encounters"
                : id.equals("items") ? "Items"
                : id.equals("info") ? "Info"
                : id.equals("atlas") ? "Atlas"
                : (n == 0 ? "Filters" : "Filters (" + n + ")");
            // Picking a tab from the rail clears the trail, so Back only steps through jumps made
            // inside screens.
            if (i >= 0)
                railItem(label, tab == i, v -> { clearTrail(); selectTab(i); });
        }
        // A zero-size view with weight 1 takes up the free height and pushes the last three
        // entries to the bottom of the rail.
        rail.addView(new View(this),
            new LinearLayout.LayoutParams(0, 0, 1));
        railItem("Options", tab == TAB_OPTIONS, v -> { clearTrail(); selectTab(TAB_OPTIONS); });
        railItem("Screens", false, v -> showScreensSheet());
        railItem("Minimize", false, v -> moveTaskToBack(true));
    }

    /** A text rail entry; the selected one gets accent text and an accent
     *  bar on its left edge. */
    void railItem(String text, boolean selected, View.OnClickListener h) {
        TextView t = label(text, 13, selected, 0);
        t.setGravity(Gravity.CENTER);
        t.setDefaultFocusHighlightEnabled(false);
        if (selected) {
            t.setTextColor(ACCENT);
            // The lower layer fills the whole item with the accent colour; the upper layer covers
            // all of it except the strip left by its inset.
            android.graphics.drawable.LayerDrawable sel =
                new android.graphics.drawable.LayerDrawable(new android.graphics.drawable.ColorDrawable[]{
                    new android.graphics.drawable.ColorDrawable(ACCENT),
                    new android.graphics.drawable.ColorDrawable(0xFF2C2C3E)});
            // A 3dp left inset on the upper layer leaves a 3dp accent bar showing on the left
            // edge.
            sel.setLayerInset(1, dp(3), 0, 0, 0);
            t.setBackground(sel);
        }
        t.setOnClickListener(h);
        // Full rail width at a fixed 59dp height.
        rail.addView(t, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(59)));
    }

    /** Puts a view into the checklist tab, replacing what was there. */
    void showInChecklistTab(View root) {
        if (checklistView != null) content.removeView(checklistView);
        checklistView = root;
        // Index 0 keeps the checklist layer underneath the other screen roots in the frame.
        content.addView(root, 0);
        // Sets visibility from the current tab so that swapping the start screen for the checklist
        // never uncovers it over another tab.
        checklistView.setVisibility(tab == TAB_CHECKLIST ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onBackPressed() {
        // Back first unwinds the trail, then lets the Pokédex step back inside itself, and only
        // then leaves the activity.
        if (backTrail()) return;
        // dexScreen is non-null here because tab can only be TAB_DEX after selectTab has created
        // it.
        if (tab == TAB_DEX && dexScreen.back()) return;
        super.onBackPressed();
    }

    int stepCount(String region) {
        // The table name is built from the region, so "Kanto" counts the rows of
        // KantoProgressClass; the names come from REGIONS.
        try (Cursor c = guide.rawQuery("SELECT COUNT(*) FROM " + region + "ProgressClass", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Puts each sentence of a step on its own bulleted line and drops the
     *  final period. */
    public static String tidy(String s) {
        s = s.trim();
        // Splits only where a period sits between a lowercase letter, digit or ')' and a capital
        // with no space in between: "Go north.Talk to Oak." becomes "• Go north\n• Talk to Oak".
        s = s.replaceAll("(?<=[a-z0-9)])\\.(?=[A-Z])", "\n• ");
        s = "• " + s;
        // Only one trailing period is dropped, and only after the bullets are added; an empty step
        // becomes "• ".
        return s.endsWith(".") ? s.substring(0, s.length() - 1) : s;
    }

    // === start screen: character + region =================================

    void showStart() {
        ScrollView outer = new ScrollView(this);
        LinearLayout root = vbox();
        root.setPadding(dp(24), dp(16), dp(24), dp(24));
        outer.addView(root);

        root.addView(label("ThorDex", 26, true, 0));

        root.addView(label("Character", 18, true, 16));
        RadioGroup who = new RadioGroup(this);
        who.setId(View.generateViewId());
        // The stored character is pre-checked; with no stored character (-1), no radio button
        // starts out checked.
        long chosen = prefs.getLong("user", -1);
        try (Cursor c = save.rawQuery(
                "SELECT id, name FROM users ORDER BY name", null)) {
            while (c.moveToNext()) {
                RadioButton b = radio(c.getString(1));
                b.setTag(c.getLong(0));
                who.addView(b);
                if (c.getLong(0) == chosen) who.check(b.getId());
            }
        }
        // The notice is added only when the users table is empty.
        if (who.getChildCount() == 0) root.addView(
            label("No characters yet. Add one below.", 16, false, 4));
        root.addView(who);

        LinearLayout add = hbox();
        EditText name = new EditText(this);
        name.setHint("New character name");
        name.setSingleLine();
        name.setInputType(android.text.InputType.TYPE_CLASS_TEXT
            | android.text.InputType.TYPE_TEXT_VARIATION_FILTER
            | android.text.InputType.TYPE_TEXT_FLAG_CAP_WORDS
            | android.text.InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        name.setImeOptions(android.view.inputmethod.EditorInfo.IME_ACTION_DONE
            | android.view.inputmethod.EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        add.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button addB = button("Add");
        // The keyboard's Done adds the same way as tapping the button.
        name.setOnEditorActionListener((v, a, e) -> addB.performClick());
        addB.setOnClickListener(v -> {
            String n = name.getText().toString().trim();
            if (n.isEmpty()) return;
            android.content.ContentValues cv = new android.content.ContentValues();
            cv.put("name", n);
            // With conflicts ignored, the insert gives -1 instead of throwing when a name is
            // rejected, which the code below treats as a duplicate name.
            long id = save.insertWithOnConflict("users", null, cv,
                android.database.sqlite.SQLiteDatabase.CONFLICT_IGNORE);
            // The typed name stays in the field so it can be edited.
            if (id == -1) {
                toast("There's already a character called " + n);
                return;
            }
            // The first character added takes over the ticks saved before
            // there were characters.
            if (prefs.getLong("user", -1) == -1)
                for (String tick : ADOPT_TICKS)
                    save.execSQL(tick,
                        tick.contains("?") ? new Object[]{"pokemmo:" + id}
                                           : new Object[0]);
            // The new character becomes the stored one, so the rebuilt screen lists it already
            // checked.
            prefs.edit().putLong("user", id).apply();
            // Rebuilding the whole start screen re-reads the users table rather than patching the
            // radio group.
            showStart();
        });
        add.addView(addB);
        root.addView(add);

        root.addView(label("Region", 18, true, 16));
        RadioGroup g = new RadioGroup(this);
        g.setId(View.generateViewId());
        // A saved region that is not in REGIONS leaves nothing checked, which the check below
        // covers.
        String saved = prefs.getString("region", REGIONS[0]);
        for (String r : REGIONS) {
            // Each label shows the region's step count, so building this screen runs one count
            // query per region.
            RadioButton b = radio(r + "   (" + stepCount(r) + " steps)");
            b.setTag(r);
            g.addView(b);
            if (r.equals(saved)) g.check(b.getId());
        }
        // Guarantees a region is always checked, so the Open button never finds none.
        if (g.getCheckedRadioButtonId() == -1) {
            g.check(g.getChildAt(0).getId());
        }
        root.addView(g);

        Button go = button("Open checklist");
        go.setTextSize(20);
        go.setOnClickListener(v -> {
            // The character may be unpicked, so it is checked here; the region always has a
            // checked button.
            int uid = who.getCheckedRadioButtonId();
            if (uid == -1) { toast("Pick or add a character first"); return; }
            RadioButton ub = who.findViewById(uid);
            // The tags hold the user id as a long and the region name as a String, set when the
            // buttons were built.
            RadioButton rb = g.findViewById(g.getCheckedRadioButtonId());
            prefs.edit()
                .putLong("user", (long) ub.getTag())
                .putString("region", (String) rb.getTag())
                .apply();
            showChecklist();
        });
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(16);
        root.addView(go, lp);

        // Sources and ownership.
        TextView credit = label(
            "Steps from StoryPenman's PokeMMO storyline guide, via RouteScribe's Story Progress Tracker. "
            + "Pokédex data, items and sprites from PokeMMO Hub; region maps from Team Synergy. Used with "
            + "their permission. Atlas maps read from FireRed, Emerald, HeartGold, Platinum and Black, "
            + "which PokeMMO runs on.\n"
            + "Not affiliated with PokeMMO, Nintendo, Game Freak or The Pokémon Company. "
            + "Pokémon names and art belong to them.", 13, false, 16);
        credit.setAlpha(0.6f);
        root.addView(credit);

        // Installed version, with a manual update check beside it.
        LinearLayout ver = hbox();
        ver.setGravity(Gravity.CENTER_VERTICAL);
        TextView vl = label("Version " + Updater.installedName(this), 13, false, 0);
        vl.setAlpha(0.6f);
        ver.addView(vl, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button upd = button("Check for updates");
        upd.setOnClickListener(v -> updater.check(true));
        ver.addView(upd);
        root.addView(ver);

        // Cleared before the swap so onShared does not reload a checklist that is no longer shown.
        checklist = null;
        showInChecklistTab(outer);
    }

    // === checklist ==========================================================

    void showChecklist() {
        // showStart is passed in so the checklist can return to the start screen.
        checklist = new ChecklistScreen(this, this::showStart);
        showInChecklistTab(checklist.root);
        // Tells the top screen, when one is open, to reload for the new character and region.
        if (top != null) top.onShared(true, false);
    }

    /** Index of the first unticked step, or of the header right above it;
     *  the last row when every step is ticked. */
    public static int firstOpen(List<Row> rows, Set<Integer> done) {
        // A step counts as open when its stepId is not in done; header rows are never open
        // themselves.
        for (int i = 0; i < rows.size(); i++) {
            Row row = rows.get(i);
            if (!row.header && !done.contains(row.stepId)) {
                // Example: rows [header, ticked step, header, open step] return 2, the header
                // right above the open step.
                return i > 0 && rows.get(i - 1).header ? i - 1 : i;
            }
        }
        // With every step ticked the last row is returned; an empty list gives 0.
        return Math.max(0, rows.size() - 1);
    }

    public static final class Row {
        final boolean header;
        final int stepId;
        final String text;
        Dex.Place place;

        /**
         * place is not set here and stays null until assigned.
         */
        public Row(boolean header, int stepId, String text) {
            this.header = header;
            this.stepId = stepId;
            this.text = text;
        }
    }

    RadioButton radio(String text) {
        RadioButton b = new RadioButton(this);
        b.setId(View.generateViewId());
        b.setText(text);
        b.setTextSize(18);
        return b;
    }

    // === screen swap + layout picker ========================================

    /** Moves this app to the other screen and the swap app to this one. */
    void swapScreens() {
        // When this app is already on the screen that screen(true) returns, the other screen is
        // screen(false); otherwise it is screen(true). A negative id means none was found.
        int us = displayId(), other = screen(us != screen(true));
        if (other < 0) { toast("No second screen found"); return; }
        // The swap app is moved only if this app was moved first.
        if (bringTo(getPackageName(), other))
            bringTo(swapApp(), us);
    }

    /** Opens the top screen in the given layout; if no top screen was open,
     *  the swap app is then brought to the other screen. */
    void openLayout(String layout) {
        int other = screen(true);
        if (other < 0) { toast("No second screen found"); return; }
        prefs.edit().putString("layout", layout).apply();
        // Records whether a top screen existed before starting, since top may change once the
        // start request is made.
        boolean topWasOpen = top != null;
        startActivity(
            new Intent(this, TopActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("layout", layout),
            android.app.ActivityOptions.makeBasic()
                .setLaunchDisplayId(other).toBundle());
        // Only on a fresh open is the swap app sent to screen(false); an existing top screen just
        // switches layout.
        if (!topWasOpen) bringTo(swapApp(), screen(false));
    }

    /** A sheet listing the top-screen layouts, plus swap, close and done. */
    void showScreensSheet() {
        LinearLayout box = vbox();
        box.setPadding(dp(12), dp(12), dp(12), dp(12));
        // The dialog is built before the rows so each row's click handler can dismiss it.
        AlertDialog dialog = new Look(this).setView(box).create();
        TextView head = label("TOP-SCREEN LAYOUT", 15, true, 0);
        head.setTextColor(ACCENT);
        box.addView(head);
        // With no top screen, now is null and no layout row is marked active.
        String now = top == null ? null : top.layout;
        for (String[] l : layouts()) {
            // Only the active layout gets the PICKED fill, the accent stroke and the "on now" tag.
            boolean active = l[0].equals(now);
            LinearLayout row = hbox();
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(10), dp(8), dp(10), dp(8));
            android.graphics.drawable.GradientDrawable tile = rounded(
                active ? PICKED : 0xFF3A3A3A, 4);
            if (active) tile.setStroke(dp(2), ACCENT);
            row.setBackground(tile);
            TextView title = label(l[0], 16, true, 0);
            title.setTextColor(0xFFFFFFFF);
            row.addView(title, new LinearLayout.LayoutParams(dp(86), ViewGroup.LayoutParams.WRAP_CONTENT));
            TextView desc = label(l[1], 13, false, 0);
            desc.setAlpha(0.6f);
            row.addView(desc, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (active) {
                TextView on = label("on now", 13, true, 0);
                on.setTextColor(ACCENT);
                row.addView(on);
            }
            row.setOnClickListener(v -> { dialog.dismiss(); openLayout(l[0]); });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.topMargin = dp(6);
            box.addView(row, lp);
        }
        TextView note = label(
            "The game takes whichever screen this app is not using. "
            + "With a layout on top, the game is here on the bottom "
            + "until you swap.", 13, false, 8);
        note.setAlpha(0.6f);
        box.addView(note);
        LinearLayout row = hbox();
        Button swap = button("Swap screens");
        Button close = button("Close top screen");
        Button done = button("Done");
        toggle(swap, true);
        swap.setOnClickListener(v -> {
            dialog.dismiss();
            // With a top screen open, it does the swap.
            if (top != null) top.swapBelow(); else swapScreens();
        });
        // Close works only while a top screen exists; the handler checks again because top may be
        // gone by the time of the tap.
        close.setEnabled(top != null);
        close.setOnClickListener(v -> { dialog.dismiss(); if (top != null) top.close(); });
        done.setOnClickListener(v -> dialog.dismiss());
        row.addView(swap);
        row.addView(close);
        row.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));
        row.addView(done);
        box.addView(row);
        // Shown with the rounded PANE background in place of the dialog window's default one.
        dialog.getWindow().setBackgroundDrawable(rounded(PANE, 8));
        dialog.show();
    }
}
