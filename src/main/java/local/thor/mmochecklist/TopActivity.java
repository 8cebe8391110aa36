/*
 * An activity that shows one of several named layouts: a screen on the left, usually a dex pane on
 * the right, and a strip of buttons underneath. build() drops the old screens, creates and wires
 * the new ones, then rebuilds the whole view tree. Navigation requests from the screens (map,
 * area, entry) check which screen fields are non-null, and rebuild into a layout that has the
 * screen they need. The chosen layout is saved to prefs so that an intent without one reopens it.
 * Controller keys and the joystick act on the pane chosen with L2/R2. snapshot() captures the
 * layout and each screen's state for the trail.
 */
package local.thor.mmochecklist;

import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

/** The screen with up to two panes side by side and a strip of layout
 *  buttons underneath. */
public class TopActivity extends Base {
    /**
     * The current layout's name, set first thing in build; showPlace and listsPlaceMons compare it
     * with "Hunt".
     */
    String layout;
    /**
     * build always sets leftView, and rightView is null only in Compare, the one layout that
     * creates no dexRight.
     */
    View leftView, rightView;
    /** Which pane the controller buttons act on. */
    boolean rightActive = true, buttonsUsed;
    /**
     * Which pane fills the screen: 0 shows both, 1 only the left, 2 only the right; build resets
     * it to 0.
     */
    int filling;
    /** False only for Compare, which has a single pane. */
    boolean twoPanes;

    // The screens of the current layout; the ones it doesn't use stay null.
    MapScreen map;
    AtlasScreen atlas;
    WildScreen wild;
    ChecklistScreen checklist;
    DexScreen dexRight;   // the right pane; absent in Compare
    DexScreen dexLeft;    // the left pane in Browse and Compare
    Object leftScreen;    // which of those lives in leftView
    Object rightScreen;   // which of those lives in rightView (when present)

    Button backBtn;

    static final int MATCH = LinearLayout.LayoutParams.MATCH_PARENT, WRAP = LinearLayout.LayoutParams.WRAP_CONTENT;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        // Registers this instance in top; onDestroy clears it only while it still points here, so
        // an older instance being destroyed leaves a newer one's registration in place.
        top = this;
        build(layoutFrom(getIntent()));
    }

    /** Rebuilds with the layout a new intent asks for. */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        build(layoutFrom(i));
    }

    /** The layout asked for, or the one you were last using when you asked for
     *  none, or the first of the list when even that no longer exists. */
    String layoutFrom(Intent i) {
        String want = i.getStringExtra("layout");
        // Falls back to the saved layout, and to the first name in MainActivity.LAYOUTS when
        // nothing is saved yet.
        if (want == null) want = prefs.getString("layout", MainActivity.LAYOUTS[0][0]);
        // The name is checked against layouts(), not LAYOUTS, so a saved layout the current list
        // lacks falls through to layouts().get(0).
        for (String[] x : layouts()) if (x[0].equals(want)) return want;
        return layouts().get(0)[0];
    }

    @Override protected void onDestroy() {
        super.onDestroy();
        if (top == this) top = null;
    }

    @Override public void onWindowFocusChanged(boolean has) {
        super.onWindowFocusChanged(has);
        if (has) hideBars();
    }

    /** Hides the system bars; a swipe shows them for a moment. */
    void hideBars() {
        // API 30 and up uses WindowInsetsController; older versions use the system UI visibility
        // flags, where IMMERSIVE_STICKY gives the same swipe-to-peek behaviour.
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController c = getWindow().getInsetsController();
            // With no controller nothing is hidden; the next focus gain calls this again.
            if (c == null) return;
            c.hide(WindowInsets.Type.systemBars());
            c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                  | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                  | View.SYSTEM_UI_FLAG_FULLSCREEN);
        }
    }

    /** Builds the layout: its screen on the left, the dex beside it, and the
     *  button strip underneath. */
    void build(String l) {
        layout = l;
        // Saving here is what lets layoutFrom reopen this layout when a later intent carries no
        // "layout" extra.
        prefs.edit().putString("layout", l).apply();
        // Drops the screens of the previous layout.
        map = null; atlas = null; wild = null; checklist = null;
        // Every screen field is nulled so that other methods can tell the current layout by which
        // fields are set.
        dexRight = null; dexLeft = null; filling = 0;
        twoPanes = !l.equals("Compare");   // Compare has a single pane

        if (l.equals("Story")) {
            checklist = new ChecklistScreen(this, null);
            dexRight = new DexScreen(this, dex(), 2);
            leftView = checklist.root; leftScreen = checklist;
            // Story scopes the right pane to the checklist step at once; onShared calls
            // followChecklist again after shared changes.
            followChecklist();
        } else if (l.equals("Area")) {
            dexRight = new DexScreen(this, dex(), 2);
            dexRight.setEntryOnly("Tap a Pokémon on the left.");
            wild = new WildScreen(this, dex());
            // Tapping a Pokémon in the area table opens its entry in the right pane, passing the
            // place along.
            wild.target = (m, place) -> dexRight.openMon(m, place);
            leftView = wild.root; leftScreen = wild;
        } else if (l.equals("Browse")) {
            // The index on the left opens entries on the right.
            dexRight = new DexScreen(this, dex(), 2);
            dexRight.setEntryOnly("Tap a Pokémon on the left.");
            dexLeft = new DexScreen(this, dex(), 2);
            dexLeft.target = m -> dexRight.openMon(m, null);
            // The two dexes point at each other: the index opens entries on the right, and the
            // right reports each opened entry back so the index can mark it.
            dexRight.onOpened = dexLeft::mark;   // marks the opened entry in the index
            leftView = dexLeft.root; leftScreen = dexLeft;
        } else if (l.equals("Compare")) {
            // One wide dex with four columns.
            dexLeft = new DexScreen(this, dex(), 4);
            dexLeft.wide = true;
            leftView = dexLeft.root; leftScreen = dexLeft;
        } else {
            // Hunt, and anything unknown: a place and its Pokémon.
            dexRight = new DexScreen(this, dex(), 2);
            // layout is already set, so in Hunt this puts the right pane in its "pick a place"
            // state; for an unknown layout showPlace returns false and leaves the pane unscoped.
            placePicked(null);
            if (hasTab("map")) {
                map = new MapScreen(this, dex());
                leftView = map.root; leftScreen = map;
            } else {
                atlas = new AtlasScreen(this, dex());
                leftView = atlas.root; leftScreen = atlas;
            }
        }
        // rightScreen is set alongside, so active() and markActive see no right pane in Compare.
        rightView = dexRight == null ? null : dexRight.root;
        rightScreen = dexRight;

        LinearLayout outer = vbox();
        LinearLayout wrap = hbox();
        // Width 0 with weight 1 on both panes splits the row into equal halves; with no right pane
        // the left one takes the full width.
        wrap.addView(leftView, new LinearLayout.LayoutParams(0, MATCH, 1));
        if (rightView != null) {
            rightView.setBackgroundColor(0xFF26262E);
            wrap.addView(rightView, new LinearLayout.LayoutParams(0, MATCH, 1));
        }
        // Height 0 with weight 1 gives the panes all the height the strip leaves.
        outer.addView(wrap, new LinearLayout.LayoutParams(MATCH, 0, 1));

        // The button strip scrolls sideways when it doesn't fit.
        HorizontalScrollView sv = new HorizontalScrollView(this);
        sv.setFillViewport(true);
        sv.setBackgroundColor(0xFF1E1E2A);
        sv.addView(strip());
        outer.addView(sv);
        setContentView(outer);
        // markActive reads leftView and rightView, so it must run after they are assigned and
        // attached.
        markActive();
    }

    /** The buttons that apply on every layout. */
    View strip() {
        LinearLayout r = hbox();
        r.setGravity(Gravity.CENTER_VERTICAL);
        r.setPadding(dp(8), dp(6), dp(8), dp(6));
        r.setBackgroundColor(0xFF1E1E2A);

        backBtn = button("‹ Back");
        // trailChanged keeps this enabled state in step with the trail later on.
        backBtn.setEnabled(!trail.isEmpty());
        backBtn.setOnClickListener(v -> backTrail());
        r.addView(backBtn);

        TextView ly = label("Layout", 13, false, 0); ly.setAlpha(0.6f);
        ly.setPadding(0, 0, dp(8), 0);
        r.addView(ly);
        for (String[] x : layouts()) {
            Button a = button(x[0]);
            toggle(a, x[0].equals(layout));
            // Picking a layout by hand clears the trail before rebuilding, so Back cannot return
            // into a layout the user has just left.
            a.setOnClickListener(v -> { clearTrail(); build(x[0]); });
            r.addView(a);
        }
        // A weighted empty view pushes the tip, Swap and Close to the right end of the strip.
        r.addView(new View(this), new LinearLayout.LayoutParams(0, 0, 1));

        // Only with two panes, which have the fill button.
        if (twoPanes) {
            TextView tip = label("⤢ fills the screen", 13, false, 0);
            tip.setAlpha(0.6f);
            tip.setPadding(0, 0, dp(8), 0);
            r.addView(tip);
        }
        Button swap = button("Swap screens"), close = button("Close");
        swap.setOnClickListener(v -> swapBelow());
        close.setOnClickListener(v -> close());
        r.addView(swap);
        r.addView(close);
        return r;
    }

    /** Scopes the right pane to the checklist's current step, or to nothing
     *  when every step is ticked. */
    void followChecklist() {
        MainActivity.Row n = checklist.here();
        // loc stays null both when every step is ticked and when the current step has no place.
        String loc = n == null || n.place == null ? null : n.place.locKey;
        dexRight.setScope(n == null ? "HERE: EVERY STEP IS TICKED" : "HERE: " + n.text, loc);
    }

    @Override boolean placePicked(Dex.Shape s) {
        return s == null ? showPlace(null, null) : showPlace(s.name, s.locKey);
    }
    @Override void atlasPicked(String name, String loc) { showPlace(name, loc); }
    @Override boolean listsPlaceMons() { return layout.equals("Hunt") && dexRight != null; }

    /** Lists a place's Pokémon on the right in the Hunt layout. */
    boolean showPlace(String name, String loc) {
        // The false result tells placePicked's callers that no place list is shown in this layout.
        if (!layout.equals("Hunt") || dexRight == null) return false;
        // With a Pokémon open and no new place, the pane is left as it is.
        if (name == null && dexRight.open >= 0) return true;   // a Pokémon is open; its place has not changed
        // Goes back within the dex before rescoping, so the new scope's list is what shows.
        dexRight.back();
        if (name == null) {
            dexRight.setScope(hasTab("map") ? "TAP A PLACE ON THE MAP"
                                            : "PICK A MAP ON THE ATLAS", null);
            dexRight.empty.setText("Its Pokémon are listed here. Tap one to open it.");
        } else dexRight.setScope(name.toUpperCase(Locale.US), loc);
        return true;
    }

    /** Adds the button that lets one pane fill the screen. */
    @Override void addPaneButtons(LinearLayout row, Object list) {
        // Compare has a single pane, so there is nothing to fill.
        if (!twoPanes) return;
        Button b = button("\u2922");
        b.setTextSize(26);
        b.setMinWidth(0); b.setMinimumWidth(0);
        b.setPadding(dp(14), 0, dp(14), 0);
        toggle(b, filling != 0);
        b.setOnClickListener(v -> {
            // Example: from 0, the left pane's button gives make 1, so filling becomes 1 and the
            // right pane is hidden; pressing it again gives 0 and both show; pressing the right
            // pane's button while filling is 1 switches straight to 2.
            int make = list == leftScreen ? 1 : 2;   // 1 fills the left pane, 2 the right
            filling = filling == make ? 0 : make;
            toggle(b, filling != 0);
            leftView.setVisibility(filling == 2 ? View.GONE : View.VISIBLE);
            rightView.setVisibility(filling == 1 ? View.GONE : View.VISIBLE);
            // A filled dex gets four columns in place of the two it was built with.
            if (list instanceof DexScreen) ((DexScreen) list).grid.setNumColumns(filling != 0 ? 4 : 2);
        });
        row.addView(b);
    }

    /** Shows a place on the map, switching to Hunt when the map isn't up. */
    @Override void openOnMap(Dex.Place p) {
        if (p == null || !hasTab("map")) return;
        leaving();
        // hasTab("map") was checked above, so the Hunt build creates a MapScreen and map is
        // non-null on the next line.
        if (map == null) build("Hunt");
        map.showPlace(p);
    }

    @Override void showMonOnMap(Dex.Mon m) {
        if (!hasTab("map")) return;
        leaving();
        if (map == null) build("Hunt");
        map.showMon(m);
    }

    /** Opens an area on the atlas when that is where areas open, and its table
     *  otherwise or when the atlas can't show it. */
    @Override void openArea(String name) {
        if (name == null) return;
        leaving();
        // areaOpensMap requires an atlas tab and no map tab, so building Hunt here always creates
        // an AtlasScreen.
        if (wild == null && areaOpensMap()) {
            if (atlas == null) build("Hunt");
            // A true result means the atlas showed the area; otherwise the table is opened below.
            // The lambda lets the atlas fall back to the table on its own.
            if (atlas.openArea(name, () -> areaTable(name))) return;
        }
        areaTable(name);
    }

    /** The area's table on the Area layout. */
    void areaTable(String name) {
        if (!hasTab("wild")) return;
        // Area's build creates the WildScreen that jumpTo needs.
        if (wild == null) build("Area");
        wild.jumpTo(name);
    }

    /** Areas open on the atlas only when there is an atlas but no map. */
    @Override boolean areaOpensMap() { return wild == null && hasTab("atlas") && !hasTab("map"); }

    @Override void openEntry(Dex.Mon m, String place) {
        // Entries open in the right pane when there is one; Compare has only dexLeft.
        leaving();
        (dexRight != null ? dexRight : dexLeft).openMon(m, place);
    }

    /** Saves the layout and each screen's state, and returns what restores
     *  them. */
    @Override Runnable snapshot() {
        // Everything is captured now, so later changes to the screens do not alter what the
        // returned Runnable restores.
        String l = layout;
        Object[] m = map == null ? null : map.save();
        Object[] a = atlas == null ? null : atlas.save();
        Object[] w = wild == null ? null : wild.save();
        Object[] dl = dexLeft == null ? null : dexLeft.save();
        Object[] dr = dexRight == null ? null : dexRight.save();
        return () -> {
            // Rebuilding only on a layout change keeps the live screens when the layout is the
            // same; after a rebuild the fields refer to the new screens.
            if (!layout.equals(l)) build(l);
            // Each state is restored only when it was captured and that screen exists after the
            // possible rebuild.
            if (map != null && m != null) map.restore(m);
            if (atlas != null && a != null) atlas.restore(a);
            if (wild != null && w != null) wild.restore(w);
            if (dexLeft != null && dl != null) dexLeft.restore(dl);
            if (dexRight != null && dr != null) dexRight.restore(dr);
        };
    }

    @Override void trailChanged() { if (backBtn != null) backBtn.setEnabled(!trail.isEmpty()); }

    @Override void onShared(boolean reload, boolean quiet) {
        if (reload && checklist != null) {
            // A missing user reads as -1 and a missing region as "", so a checklist built for
            // someone else fails the comparison.
            long me = prefs.getLong("user", -1);
            String r = prefs.getString("region", "");
            // A checklist built for another user or region is replaced by a full rebuild, and the
            // return skips the refreshes, since the new screens are already fresh.
            if (checklist.user != me || !checklist.region.equals(r)) { build(layout); return; }
            if (!quiet) checklist.reload();
            followChecklist();
        }
        // Every screen that exists is refreshed, whether or not the checklist changed.
        if (map != null) map.refresh();
        if (wild != null) wild.refresh();
        if (dexLeft != null) dexLeft.refresh();
        if (dexRight != null) dexRight.refresh();
    }

    @Override void regionsChanged() {
        if (map != null) map.regionsChanged();
        if (atlas != null) atlas.regionsChanged();
    }

    /** Brings this app or the swap app to the bottom screen, depending on
     *  whether the main screen is already showing there. */
    void swapBelow() {
        // screen(false) is the bottom screen, the same one close() treats as bottom.
        int here = screen(false);
        // When main exists but is not resumed on this display, this app's own package is brought
        // here; when main is already showing here, or main is null, the swap app is.
        bringTo(!(main != null && main.resumed && main.displayId() == here) && main != null
                ? getPackageName() : swapApp(), here);
    }

    /** Closes this screen; with gameOnSmall and the main screen below, moves
     *  the swap app to the other screen and brings this app back below. */
    void close() {
        int bottom = screen(false), other = screen(true);
        // The swap app is moved only when the gameOnSmall pref is on and main is on the bottom
        // screen.
        boolean moveGame = prefs.getBoolean("gameOnSmall", false) && main != null
                && main.displayId() == bottom;
        finish();
        // This package is brought back to the bottom only if moving the swap app to the other
        // screen succeeded.
        if (moveGame && bringTo(swapApp(), other)) bringTo(getPackageName(), bottom);
    }

    /** Goes back along the trail, then within the active dex, and closes
     *  last. */
    @Override public void onBackPressed() {
        // The trail wins over the dex's own history, and closing happens only when neither can go
        // back.
        if (backTrail()) return;
        Object w = active();
        if (w instanceof DexScreen && ((DexScreen) w).back()) return;
        close();
    }

    /** The pane the controller buttons act on. */
    Object active() {
        // Without a right pane, the left one is active even while rightActive is true.
        return rightActive && rightScreen != null ? rightScreen : leftScreen;
    }

    /** Outlines the active pane, once controller buttons have been used. */
    void markActive() {
        GradientDrawable o = rounded(0, 0);
        o.setStroke(dp(2), 0xFFB39DDB);
        boolean right = rightActive && rightScreen != null;
        // A single pane is never outlined; the left one is outlined only when it is the active one
        // of two.
        leftView.setForeground(buttonsUsed && twoPanes && !right ? o : null);
        if (rightView != null) rightView.setForeground(buttonsUsed && right ? o : null);
    }

    /** Controller buttons and the dpad drive the active pane. */
    @Override public boolean dispatchKeyEvent(KeyEvent e) {
        int k = e.getKeyCode();
        boolean nav = k == KeyEvent.KEYCODE_BUTTON_L1 || k == KeyEvent.KEYCODE_BUTTON_R1
                || k == KeyEvent.KEYCODE_BUTTON_L2 || k == KeyEvent.KEYCODE_BUTTON_R2
                || k == KeyEvent.KEYCODE_BUTTON_A || k == KeyEvent.KEYCODE_BUTTON_B
                || k == KeyEvent.KEYCODE_DPAD_UP || k == KeyEvent.KEYCODE_DPAD_DOWN
                || k == KeyEvent.KEYCODE_DPAD_LEFT || k == KeyEvent.KEYCODE_DPAD_RIGHT;
        if (!nav) return super.dispatchKeyEvent(e);
        // Key-up and repeat-free non-down events are swallowed, so these keys never reach the
        // default handling.
        if (e.getAction() != KeyEvent.ACTION_DOWN) return true;
        buttonsUsed = true;   // the active pane is outlined from now on
        Object w = active();
        DexScreen ds = w instanceof DexScreen ? (DexScreen) w : null;
        // One dpad press moves 70dp.
        int step = dp(70);
        switch (k) {
            case KeyEvent.KEYCODE_BUTTON_L2: rightActive = false; break;   // choose the pane
            case KeyEvent.KEYCODE_BUTTON_R2: rightActive = true;  break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                step = k == KeyEvent.KEYCODE_DPAD_DOWN ? step : -step;
                // The step sign is inverted for the map, so down pans the content up, and the view
                // moves down.
                if (w == map && map != null) map.map.panBy(0, -step);
                else scroll(w, step);
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                step = k == KeyEvent.KEYCODE_DPAD_RIGHT ? step : -step;
                if (w == map && map != null) map.map.panBy(-step, 0);
                else if (ds != null && ds.open >= 0) ds.stepBy(step > 0 ? 1 : -1);   // steps through the entries
                break;
            case KeyEvent.KEYCODE_BUTTON_A:
                // A shows the open Pokémon on the map; with none open, A does nothing.
                if (ds != null && ds.openMon != null) { showMonOnMap(ds.openMon); return true; }
                break;
            case KeyEvent.KEYCODE_BUTTON_B: onBackPressed(); return true;
            case KeyEvent.KEYCODE_BUTTON_L1:
            case KeyEvent.KEYCODE_BUTTON_R1:
                boolean in = k == KeyEvent.KEYCODE_BUTTON_R1;
                // Zoom factors 1.3 and 1/1.3 cancel out, so R1 then L1 returns to the same scale,
                // centred on the middle of the map.
                if (w == map && map != null) map.map.zoomBy(in ? 1.3f : 1 / 1.3f,
                        map.map.getWidth() / 2f, map.map.getHeight() / 2f);
                else if (ds != null && ds.open >= 0) ds.stepBy(in ? 1 : -1);
                else scroll(w, in ? dp(300) : -dp(300));
                break;
        }
        // Runs after every handled key, so an L2/R2 switch or the first button use updates the
        // outline at once.
        markActive();
        return true;
    }

    /** Scrolls the list a screen is showing. */
    void scroll(Object w, int dy) {
        AbsListView list = null;
        if (w instanceof ChecklistScreen) list = ((ChecklistScreen) w).list;
        else if (w instanceof WildScreen) list = ((WildScreen) w).list;
        else if (w instanceof DexScreen) {
            DexScreen d = (DexScreen) w;
            // An open entry with a guide scrolls the guide's own scroll view in place of a list.
            if (d.open >= 0 && d.guide != null) { d.guide.scroll.smoothScrollBy(0, dy); return; }
            // Otherwise the open entry's list, the place list when the dex is scoped, or the grid.
            list = d.open >= 0 ? d.entryList : (d.scopeKey != null ? d.placeList : d.grid);
        }
        if (list != null) list.scrollListBy(dy);
    }

    /** The joystick pans the map when the map is the active pane. */
    @Override public boolean onGenericMotionEvent(MotionEvent e) {
        // Only joystick moves are handled here; every other motion event keeps the default
        // handling.
        boolean joy = (e.getSource() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
                && e.getAction() == MotionEvent.ACTION_MOVE;
        if (!joy || map == null || active() != map) return super.onGenericMotionEvent(e);
        float x = e.getAxisValue(MotionEvent.AXIS_X);
        float y = e.getAxisValue(MotionEvent.AXIS_Y);
        // Axis values within 0.2 of centre are dropped, so a resting stick does not drift the map.
        if (Math.abs(x) < 0.2f && Math.abs(y) < 0.2f) return true;   // dead zone
        // Full deflection pans 14dp per event, against the stick's direction.
        map.map.panBy(-x * dp(14), -y * dp(14));
        return true;
    }
}
