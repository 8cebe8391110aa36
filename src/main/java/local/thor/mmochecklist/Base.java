/*
 * Holds the state both screens share in static fields: preferences, the read-only guide copy, the
 * progress database, the current game, its lazily opened dex and the filters. The first onCreate
 * sets all of these, and later screens reuse them. Controller input is kept for the game by making
 * this window, and its tracked dialogs, unfocusable whenever the screen is not the top resumed
 * one. Touches are swallowed while a dialog built through Look is open, or when a gesture began
 * outside one. Caught ticks are cached per save key and written to the caught table, after which
 * both screens' view trees are walked and redrawn. Subclasses supply navigation snapshots for the
 * Back trail and the handlers behind onShared.
 */
package local.thor.mmochecklist;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.hardware.display.DisplayManager;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.IntConsumer;

/** Everything the two screens have in common: sharing, the game picker, the db copy, the helper widgets. */
abstract class Base extends Activity {
    /** Package of the built-in game's client. */
    static final String GAME = "eu.pokemmo.client";

    /** View ids. */
    static final int SEARCH_INPUT = 524465;
    static final int NAME_INPUT = 532657;

    /**
     * Opened once per process; a non-null value also tells later onCreate calls that the shared
     * setup is already done.
     */
    static SharedPreferences prefs;
    /**
     * Read-only copy of the PokeMMODb.db asset, stored as guide.db and copied again whenever the
     * stamped version is not "2".
     */
    static SQLiteDatabase guide;

    /** Progress: users, checklist steps done and caught ticks. */
    static SQLiteDatabase save;

    /** The game being played, from the picker. */
    static Game game;

    /** The dex database: asset-copied, or opened on the game's files. {@link #dex()} opens it. */
    static Dex dex;
    /**
     * Replaced by loadFilters at startup and on every game switch; filtersChanged writes it back
     * under filtersKey.
     */
    static Filters filters = new Filters();

    /** The two screens. */
    static MainActivity main;
    static TopActivity top;

    /** Visible screens, counted through onStart/onStop. */
    static int shown;

    /** Caught mons of the save named by {@link #caughtOf}. */
    private static Set<Integer> caught;
    /**
     * The save key the cached set was loaded for; toggleCaught and addCaught write rows under it,
     * so they call caught first to bring it up to date.
     */
    private static String caughtOf;

    /** One dialog, in this app's dark look, tracked so taps on the screen under it are swallowed. */
    static final class Look extends android.app.AlertDialog.Builder {
        /**
         * The screen whose dialog list and outsideDown this dialog updates.
         */
        final Base base;
        /**
         * Kept here instead of being passed to the builder, so create can set it on the built
         * dialog directly.
         */
        DialogInterface.OnCancelListener cancel;

        Look(Base base) {
            super(base);
            this.base = base;
        }

        @Override
        public Look setOnCancelListener(DialogInterface.OnCancelListener listener) {
            cancel = listener;
            return this;
        }

        @Override
        public android.app.AlertDialog create() {
            android.app.AlertDialog dialog = super.create();
            dialog.getWindow().setBackgroundDrawable(base.rounded(0xff26262e, 8));
            // Called only to prune already-closed dialogs from the list before this one is added;
            // its result is ignored.
            base.openDialog();
            base.dialogs.add(dialog);
            base.padFlags(dialog);
            if (cancel != null) dialog.setOnCancelListener(cancel);
            // Remember when a touch fell outside the dialog, so the activity underneath ignores that gesture.
            android.view.Window.Callback outer = dialog.getWindow().getCallback();
            dialog.getWindow()
                    .setCallback((android.view.Window.Callback) java.lang.reflect.Proxy.newProxyInstance(
                            Base.class.getClassLoader(),
                            new Class<?>[] {android.view.Window.Callback.class},
                            (proxy, method, args) -> {
                                if (method.getName().equals("dispatchTouchEvent")
                                        && ((android.view.MotionEvent) args[0]).getActionMasked()
                                                == android.view.MotionEvent.ACTION_OUTSIDE) {
                                    base.outsideDown = ((android.view.MotionEvent) args[0]).getDownTime();
                                }
                                try {
                                    return method.invoke(outer, args);
                                } catch (java.lang.reflect.InvocationTargetException e) {
                                    // Unwrapping the reflective wrapper lets the callback's own
                                    // exception propagate, as if no proxy sat in between.
                                    throw e.getCause();
                                }
                            }));
            // Controller keys are left to the game while the pad is kept for it.
            dialog.setOnKeyListener((d, keyCode, event) -> keepPad()
                    && (android.view.KeyEvent.isGamepadButton(keyCode)
                            || keyCode >= android.view.KeyEvent.KEYCODE_DPAD_UP
                                    && keyCode <= android.view.KeyEvent.KEYCODE_DPAD_CENTER));
            dialog.setOnShowListener(d -> {
                // Flags are applied again on show because at create time the decor view may not
                // exist yet, and textIn(null) is false, so a dialog holding a text field could
                // otherwise stay unfocusable.
                base.padFlags(dialog);
                for (int which : new int[] {android.app.AlertDialog.BUTTON_POSITIVE,
                    android.app.AlertDialog.BUTTON_NEGATIVE,
                    android.app.AlertDialog.BUTTON_NEUTRAL}) {
                    Button b = dialog.getButton(which);
                    // getButton is null for any button the builder never set.
                    if (b == null) continue;
                    b.setAllCaps(false);
                    b.setTextColor(0xffb39ddb);
                    b.setDefaultFocusHighlightEnabled(false);
                }
            });
            return dialog;
        }
    }

    /** The caught mark in a sprite's top right corner: a filled circle with a tick, or an empty ring. */
    static final class Tick extends android.graphics.drawable.Drawable {
        /**
         * true draws a filled circle with a tick; false draws only a ring.
         */
        final boolean on;
        /**
         * One dp in pixels, used as the inset from the corner and as the base line width.
         */
        final float px;
        final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);

        Tick(boolean on, float px) {
            this.on = on;
            this.px = px;
        }

        @Override
        public void draw(android.graphics.Canvas canvas) {
            android.graphics.Rect b = getBounds();
            // The radius is 17% of the bounds width, and the centre sits r+px in from the top
            // right; e.g. 96 px wide with px 3 gives r ≈ 16.3, centre 19.3 px left of the right
            // edge and 19.3 px below the top.
            float r = b.width() * 0.17f;
            float cx = b.right - r - px;
            float cy = b.top + r + px;
            paint.setStyle(on ? android.graphics.Paint.Style.FILL : android.graphics.Paint.Style.STROKE);
            paint.setStrokeWidth(px * 1.5f);
            paint.setColor(on ? 0xff80cbc4 : 0x99e6e6e6);
            canvas.drawCircle(cx, cy, r, paint);
            if (!on) return;
            paint.setStyle(android.graphics.Paint.Style.STROKE);
            // The tick's stroke is the larger of 2·px and 28% of the radius; with px 3 and r 16.3
            // that is max(6, 4.6) = 6.
            paint.setStrokeWidth(Math.max(px * 2f, r * 0.28f));
            paint.setStrokeCap(android.graphics.Paint.Cap.ROUND);
            paint.setColor(0xff1e1e2a);
            android.graphics.Path tick = new android.graphics.Path();
            // The tick runs from the left of the centre, down to just below it, then up towards
            // the upper right, all scaled by r.
            tick.moveTo(cx - r * 0.5f, cy);
            tick.lineTo(cx - r * 0.12f, cy + r * 0.4f);
            tick.lineTo(cx + r * 0.5f, cy - r * 0.35f);
            canvas.drawPath(tick, paint);
        }

        /**
         * Alpha and colour filters are ignored: the mark always draws in its fixed colours.
         */
        @Override
        public void setAlpha(int alpha) {}

        @Override
        public void setColorFilter(android.graphics.ColorFilter filter) {}

        @Override
        public int getOpacity() {
            // Only part of the bounds is painted, so the rest must show through.
            return android.graphics.PixelFormat.TRANSLUCENT;
        }
    }

    /** Whether this activity is the top resumed one. */
    boolean topResumed;

    /** Whether this screen's window takes key focus; off leaves the controller to the game. */
    boolean takesPad = true;

    /** The soft keyboard should open once the window has focus again. */
    boolean wantKeyboard;

    /** Dialogs opened on this screen. */
    final List<android.app.Dialog> dialogs = new ArrayList<>();
    /**
     * Down time of the last gesture that touched outside one of this screen's dialogs, set by
     * Look's callback proxy.
     */
    long outsideDown;

    /** Whether the controller is left to the game; Options sets it. */
    static boolean keepPad() {
        // Defaults to true, so until Options changes it, the controller is handed to the game
        // whenever this screen is not on top.
        return prefs.getBoolean("keepPad", true);
    }

    /** Snapshots to go back to, newest first. */
    final java.util.ArrayDeque<Runnable> trail = new java.util.ArrayDeque<>();

    @Override
    protected void onStart() {
        super.onStart();
        // The counter is static, so it counts the visible screens of both activities together.
        shown++;
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Runs only when the count drops to zero, that is when no screen of this app is started
        // any more.
        if (--shown == 0 && main != null && main.updater != null) main.updater.whenAway();
    }

    @Override
    protected void onCreate(android.os.Bundle saved) {
        super.onCreate(saved);
        // super.onCreate has already run; everything below happens once per process.
        if (prefs != null) return;
        prefs = getApplicationContext().getSharedPreferences("state", MODE_PRIVATE);
        // Opened read-only from the copied file, so the asset is never written.
        guide = SQLiteDatabase.openDatabase(copyDb("PokeMMODb.db", "guide.db", "2").getPath(), null, SQLiteDatabase.OPEN_READONLY);

        // The composite primary keys below make the INSERT OR IGNORE statements used later no-ops
        // for rows that already exist.
        save = getApplicationContext().openOrCreateDatabase("progress.db", MODE_PRIVATE, null);
        save.execSQL("CREATE TABLE IF NOT EXISTS users(id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT UNIQUE NOT NULL)");
        save.execSQL(
                "CREATE TABLE IF NOT EXISTS done(user INTEGER, region TEXT, step INTEGER, PRIMARY KEY(user, region, step))");
        // The save column holds the text key built by caughtSave, not a user id.
        save.execSQL("CREATE TABLE IF NOT EXISTS caught(save TEXT, mon INTEGER, PRIMARY KEY(save, mon))");

        // Looks up the game stored under "game" among the installed ones, with "mmo" when no game
        // is stored.
        game = Game.find(Game.installed(getFilesDir()), prefs.getString("game", "mmo"));
        loadFilters();
        Stats.watchCrashes(getFilesDir());
        Stats.opened(game.id);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming always takes the pad first; the delayed check below hands it back if the screen
        // does not reach the top.
        setTakesPad(true);
        // Give the controller back to the game if this screen has not become the top one within a second.
        if (keepPad())
            getWindow().getDecorView().postDelayed(() -> {
                // keepPad and isDestroyed are checked again because either can change during the
                // second of delay.
                if (!topResumed && keepPad() && !isDestroyed()) setTakesPad(false);
            }, 1000);
        Saves.watch();
    }

    @Override
    public void onTopResumedActivityChanged(boolean top) {
        super.onTopResumedActivityChanged(top);
        topResumed = top;
        // With keepPad, focusability tracks the top-resumed state; without it, the window stays
        // focusable.
        if (keepPad()) setTakesPad(top);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Posted so it runs after focus settles; wantKeyboard is cleared even when no text field
        // has focus, so each request fires at most once.
        if (hasFocus && wantKeyboard)
            getWindow().getDecorView().post(() -> {
                wantKeyboard = false;
                if (getCurrentFocus() instanceof EditText)
                    ((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                            .showSoftInput(getCurrentFocus(), 0);
            });
    }

    /** Controller keys are swallowed while the pad is kept for the game, unless a text field has focus. */
    @Override
    public boolean dispatchKeyEvent(android.view.KeyEvent event) {
        int code = event.getKeyCode();
        // Returning true consumes the key in this activity; a focused text field is exempt so the
        // keys still reach it.
        if ((android.view.KeyEvent.isGamepadButton(code)
                        || code >= android.view.KeyEvent.KEYCODE_DPAD_UP
                                && code <= android.view.KeyEvent.KEYCODE_DPAD_CENTER)
                && keepPad()
                && !(getCurrentFocus() instanceof EditText)) return true;
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onActivityResult(int code, int result, android.content.Intent data) {
        super.onActivityResult(code, result, data);
        // Saves.picked gets the chosen Uri only for this request code, a successful result and a
        // non-null data Uri.
        if (code == Saves.PICK
                && result == RESULT_OK
                && data != null
                && data.getData() != null) Saves.picked(this, data.getData());
    }

    /** The current gesture is swallowed: it began while a dialog was open or outside one. */
    boolean swallowing;

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        // The choice is made only on ACTION_DOWN and held for the rest of the gesture. An outside
        // touch and this down share one gesture, so their down times fall within 100 ms; e.g.
        // outsideDown 5000 and down time 5040 is swallowed.
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN)
            swallowing = openDialog()
                    || Math.abs(outsideDown - event.getDownTime()) < 100;
        if (swallowing) return true;
        if (event.getActionMasked() == android.view.MotionEvent.ACTION_DOWN && keepPad()) {
            boolean field = textAt(getWindow().getDecorView(), (int) event.getRawX(), (int) event.getRawY());
            if (!field) {
                // A tap off any text field closes the keyboard and clears the field's focus.
                wantKeyboard = false;
                ((android.view.inputmethod.InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                if (getCurrentFocus() instanceof EditText) {
                    View root = getWindow().getDecorView();
                    // In touch mode a view takes focus only if it is focusable in touch mode, so
                    // the decor view is made so, then pulls focus off the field.
                    root.setFocusableInTouchMode(true);
                    root.requestFocus();
                }
            }
            // Taking the pad makes the window focusable again so the tapped field can take key
            // input.
            if (field) setTakesPad(true);
            // A field tapped while another app is on top: bring this screen forward and open the keyboard then.
            if (field && !topResumed) {
                wantKeyboard = true;
                // REORDER_TO_FRONT with SINGLE_TOP brings the existing instance forward rather
                // than starting a new one; onWindowFocusChanged then opens the keyboard.
                startActivity(new android.content.Intent(this, getClass())
                        .addFlags(android.content.Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                                | android.content.Intent.FLAG_ACTIVITY_SINGLE_TOP));
            }
        }
        return super.dispatchTouchEvent(event);
    }

    void setTakesPad(boolean take) {
        // The mask limits the change to FLAG_NOT_FOCUSABLE; an unfocusable window gets no key
        // events, so controller input goes to whichever app has focus.
        getWindow().setFlags(take ? 0 : android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        takesPad = take;
        // Only dialogs that are showing and attached get updated here; the others are handled by
        // their show listener.
        for (android.app.Dialog dialog : dialogs)
            if (dialog.isShowing() && dialog.getWindow().getDecorView().isAttachedToWindow())
                padFlags(dialog);
    }

    /** A dialog stays focusable while this screen takes the pad or the dialog has a text field. */
    void padFlags(android.app.Dialog dialog) {
        android.view.Window w = dialog.getWindow();
        boolean textInline = textIn(w.peekDecorView());
        // A dialog holding a text field always stays focusable, so typing in it works even while
        // the pad is left to the game.
        w.setFlags(takesPad || textInline
                        ? 0
                        : android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                android.view.WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Lets the dialog see touches outside it, which the callback proxy records.
        w.addFlags(android.view.WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH);
    }

    @Override
    protected void onDestroy() {
        // Showing dialogs are dismissed before the activity goes, so their windows are not left on
        // a destroyed activity.
        for (android.app.Dialog dialog : new ArrayList<>(dialogs))
            if (dialog.isShowing()) dialog.dismiss();
        super.onDestroy();
    }

    /** Any dialog of ours still open: taps on the activity underneath get swallowed until it closes. */
    boolean openDialog() {
        // This is the only place closed dialogs leave the list, so both swallowing touches and
        // Look.create rely on calling it.
        dialogs.removeIf(dialog -> !dialog.isShowing());
        return !dialogs.isEmpty();
    }

    /** Whether there is a text field anywhere in this view tree. */
    static boolean textIn(View v) {
        if (v instanceof EditText) return true;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                if (textIn(((ViewGroup) v).getChildAt(i))) return true;
        return false;
    }

    /**
     * Shows a list dialog of names and passes the tapped position in names to into; Cancel calls
     * nothing.
     */
    void pick(String title, List<String> names, IntConsumer into) {
        new Look(this)
                .setTitle(title)
                .setItems(names.toArray(new String[0]), (dialog, i) -> into.accept(i))
                .setNegativeButton("Cancel", null)
                .show();
    }

    /** Whether a visible text field lies under the given screen point. */
    static boolean textAt(View v, int x, int y) {
        // A hidden view, or a point outside a group's bounds, rules out every child below it
        // without visiting them.
        if (v.getVisibility() != View.VISIBLE) return false;
        int[] at = new int[2];
        v.getLocationOnScreen(at);
        // The left and top edges count as inside; the right and bottom edges do not.
        if (x < at[0] || y < at[1] || x >= at[0] + v.getWidth() || y >= at[1] + v.getHeight()) return false;
        if (v instanceof EditText) return true;
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++)
                if (textAt(group.getChildAt(i), x, y)) return true;
        }
        return false;
    }

    /**
     * Filters built from the game's lists when it has any, else an empty Filters.
     */
    void loadFilters() {
        filters =
                game.filters == null
                        ? new Filters()
                        : new Filters(game.filters, game.methods, game.types, game.times);
        // Saved filters win. A built-in game without them starts with the season from "season",
        // defaulting to the first season. Any other game starts cleared.
        if (prefs.contains(filtersKey())) filters.decode(prefs.getString(filtersKey(), null));
        else if (game.builtIn()) filters.season.set(prefs.getString("season", Filters.SEASONS[0]), Filters.ONLY);
        else filters.clear();
    }

    static String filtersKey() {
        // The built-in game keeps the plain "filters" key, while others get one per id, so
        // switching games never mixes their filters.
        return game.builtIn() ? "filters" : "filters:" + game.id;
    }

    Dex dex() {
        // Opened on first use and cached; switchGame nulls it so the next call opens the new
        // game's database.
        if (dex == null) {
            if (game.builtIn()) {
                // The version comes from the dex.version asset, so an app build shipping a new dex
                // replaces the stored copy.
                File db = copyDb("dex.db", "dex.db", readAsset("dex.version"));
                dex = new Dex(
                        SQLiteDatabase.openDatabase(db.getPath(), null, SQLiteDatabase.OPEN_READONLY),
                        name -> Regions.open(getApplicationContext(), name));
            } else {
                File root = game.dir;
                File data = new File(root, version());
                // Sprites sit in the version folder if it has them, else at the game's root.
                File files = new File(data, "sprites").isDirectory() ? data : root;
                dex = new Dex(
                        SQLiteDatabase.openDatabase(new File(data, "dex.db").getPath(), null, SQLiteDatabase.OPEN_READONLY),
                        name -> new java.io.FileInputStream(new File(name.startsWith("sprites/") ? files : root, name)));
            }
        }
        return dex;
    }

    /** The picked version of the current game, or "" if none or no longer offered. */
    static String version() {
        // Column 0 of each versions row is the version id; a stored id that matches no row gives
        // "".
        String v = prefs.getString("version:" + game.id, "");
        for (String[] row : game.versions) if (row[0].equals(v)) return v;
        return "";
    }

    static boolean hasChecklist() {
        return game.builtIn();
    }

    boolean hasTab(String tab) {
        // The map tab also needs the dex to have maps, which opens the dex if it is not open yet.
        return game.tabs.contains(tab) && (!tab.equals("map") || dex().hasMaps());
    }

    /** The layouts whose tabs the current game has. */
    List<String[]> layouts() {
        List<String[]> out = new ArrayList<>();
        // Column 0 is the layout name: Hunt needs a map or atlas tab, Story needs the checklist,
        // and Area needs the wild tab; any other layout is always kept.
        for (String[] row : MainActivity.LAYOUTS)
            if ((!row[0].equals("Hunt") || hasTab("map") || hasTab("atlas"))
                    && (!row[0].equals("Story") || hasTab("checklist"))
                    && (!row[0].equals("Area") || hasTab("wild"))) out.add(row);
        return out;
    }

    /** The app to swap screens with for this game, or null until one is picked. */
    static String swapApp() {
        // Built-in games default to the GAME package; any other game has no default.
        return prefs.getString("swapApp:" + game.id, game.builtIn() ? GAME : null);
    }

    void switchGame(Game next) {
        // The pick is saved first, then the dex is closed and dropped and filters reloaded, before
        // both screens are rebuilt for the new game.
        prefs.edit().putString("game", next.id).apply();
        game = next;
        Stats.opened(game.id);
        if (dex != null) dex.db.close();
        dex = null;
        loadFilters();
        if (top != null) top.finish();
        if (main != null) main.recreate();
    }

    /** Copies an asset database into place unless the stored version already matches. */
    File copyDb(String asset, String name, String version) {
        // Stamps live in prefs under "version:" plus the file name; e.g. stored "1" and asked for
        // "2" recopies it, while a null version keeps any existing file.
        File out = getDatabasePath(name);
        String key = "version:" + name;
        if (out.exists() && (version == null || version.equals(prefs.getString(key, null)))) return out;
        // Ensures the databases folder exists before the file is written.
        out.getParentFile().mkdirs();
        try (java.io.InputStream in = getAssets().open(asset);
                OutputStream to = new FileOutputStream(out)) {
            byte[] buf = new byte[65536];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = in.read(buf)) > 0; ) to.write(buf, 0, n);
        } catch (IOException e) {
            out.delete(); // never version-stamp a broken copy
            throw new RuntimeException(e);
        }
        // The stamp is written only after the whole copy succeeded.
        if (version != null) prefs.edit().putString(key, version).apply();
        return out;
    }

    /** The first few bytes of an asset, as trimmed text. */
    String readAsset(String name) {
        try (java.io.InputStream in = getAssets().open(name)) {
            byte[] buf = new byte[256];
            // A single read of at most 256 bytes; an empty asset gives -1, clamped to 0, so the
            // result is "".
            int n = in.read(buf);
            return new String(buf, 0, Math.max(n, 0), "UTF-8").trim();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /** A snapshot of this screen's own navigation state, opaque to Base. */
    abstract Runnable snapshot();

    /** Remembers the current state for Back, keeping at most 40. */
    void leaving() {
        // The snapshot is taken before the screen changes; push adds at the front, so the oldest
        // entries fall off the end past 40.
        trail.push(snapshot());
        while (trail.size() > 40) trail.removeLast();
        trailChanged();
    }

    boolean backTrail() {
        // poll takes the newest entry, since leaving pushes to the front.
        Runnable to = trail.poll();
        if (to == null) return false;
        to.run();
        trailChanged();
        return true;
    }

    void clearTrail() {
        if (trail.isEmpty()) return;
        trail.clear();
        trailChanged();
    }

    /**
     * Hooks with do-nothing or false defaults; a screen overrides only those it supports.
     */
    void trailChanged() {}

    void openArea(String area) {}

    boolean areaOpensMap() {
        return false;
    }

    boolean placePicked(Dex.Shape shape) {
        return false;
    }

    boolean listsPlaceMons() {
        return false;
    }

    void atlasPicked(String region, String place) {}

    void addPaneButtons(LinearLayout row, Object pane) {}

    void filtersChanged() {
        // Saved first, then both screens are told with checklist false.
        prefs.edit().putString(filtersKey(), filters.encode()).apply();
        tellBoth(false);
    }

    /** The key the current save's caught ticks live under. */
    static String caughtSave() {
        // One save per user of the built-in game, e.g. "pokemmo:3", or "pokemmo:-1" with no user
        // stored.
        if (game.builtIn()) return "pokemmo:" + prefs.getLong("user", -1);
        String v = version();
        // Game id plus version when a version is picked and the versions title does not contain
        // "mode" in any case; otherwise the game id alone, so all modes share one set of ticks.
        return !v.isEmpty() && !game.versionsTitle.toLowerCase(Locale.US).contains("mode") ? game.id + ":" + v : game.id;
    }

    /** Whether the mon is ticked as caught in the current save; reloads the set when the save changed. */
    static boolean caught(int mon) {
        String key = caughtSave();
        // Reloads whenever the key differs from the loaded one, so a change of user, version or
        // game shows the right ticks without any explicit reset.
        if (!key.equals(caughtOf)) {
            caught = new HashSet<>();
            try (Cursor c = save.rawQuery("SELECT mon FROM caught WHERE save = ?", new String[] {key})) {
                while (c.moveToNext()) caught.add(c.getInt(0));
            }
            caughtOf = key;
        }
        return caught.contains(mon);
    }

    void toggleCaught(Dex.Mon mon) {
        // Calling caught first makes caughtOf match the current save before a row is written under
        // it.
        boolean was = caught(mon.id);
        if (!was) save.execSQL("INSERT OR IGNORE INTO caught VALUES (?, ?)", new Object[] {caughtOf, mon.id});
        else save.execSQL("DELETE FROM caught WHERE save = ? AND mon = ?", new Object[] {caughtOf, mon.id});
        // The cached set is updated to match the row, without reloading it from the database.
        if (!was) caught.add(mon.id);
        else caught.remove(mon.id);
        // Both screens are redrawn because either one may be showing this mon.
        for (Base base : new Base[] {main, top})
            if (base != null) redrawCaught(base.getWindow().getDecorView());
    }

    void addCaught(Collection<Integer> mons) {
        // The result is ignored.
        caught(0); // loads the current save's set
        for (int mon : mons)
            if (caught.add(mon)) save.execSQL("INSERT OR IGNORE INTO caught VALUES (?, ?)", new Object[] {caughtOf, mon});
        for (Base base : new Base[] {main, top})
            if (base != null) redrawCaught(base.getWindow().getDecorView());
    }

    /** Refreshes every list and caught chip in the view tree. */
    private void redrawCaught(View v) {
        // List adapters are notified; header wrappers are unwrapped first to reach the BaseAdapter
        // inside.
        if (v instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) v).getAdapter();
            if (adapter instanceof HeaderViewListAdapter) adapter = ((HeaderViewListAdapter) adapter).getWrappedAdapter();
            if (adapter instanceof BaseAdapter) ((BaseAdapter) adapter).notifyDataSetChanged();
        } else if (v.getTag() instanceof BaseAdapter) {
            ((BaseAdapter) v.getTag()).notifyDataSetChanged();
            return;
        } else if (v.getTag() instanceof Dex.Mon) {
            // Chips tagged with a mon are restyled as on or off from the cache.
            styleChip((TextView) v, caught(((Dex.Mon) v.getTag()).id) ? 1 : 0);
        }
        if (v instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) v;
            for (int i = 0; i < group.getChildCount(); i++) redrawCaught(group.getChildAt(i));
        }
    }

    TextView caughtChip(Dex.Mon mon) {
        TextView c = chip("Caught", caught(mon.id) ? 1 : 0);
        // The tag lets redrawCaught find and restyle this chip after any toggle.
        c.setTag(mon);
        c.setOnClickListener(v -> toggleCaught(mon));
        return c;
    }

    /** Puts the caught mark on a sprite; a tappable one also shows the empty ring and toggles on tap. */
    void markCaught(ImageView view, Dex.Mon mon, boolean tappable) {
        boolean isCaught = caught(mon.id);
        // A non-tappable sprite of an uncaught mon gets no mark at all.
        view.setForeground(!isCaught && !tappable ? null : new Tick(isCaught, dp(1)));
        if (!tappable) return;
        view.setContentDescription(mon.name + (isCaught ? ", caught. Tap to untick" : ". Tap to tick as caught"));
        view.setOnClickListener(v -> toggleCaught(mon));
    }

    void checklistChanged() {
        tellBoth(true);
    }

    private void tellBoth(boolean checklist) {
        // The self flag tells each screen whether it made the change itself.
        if (main != null) main.onShared(checklist, main == this);
        if (top != null) top.onShared(checklist, top == this);
    }

    int displayId() {
        return getWindowManager().getDefaultDisplay().getDisplayId();
    }

    /** The largest or smallest display, or -1 with only one. */
    int screen(boolean largest) {
        // Displays are compared by physical pixel area, and ties keep the earlier one; e.g.
        // 1080×2400 beats 1080×1240 as the largest.
        Display[] all = ((DisplayManager) getSystemService(DISPLAY_SERVICE)).getDisplays();
        if (all.length < 2) return -1;
        Display target = all[0];
        for (Display d : all)
            if (largest ? area(d) > area(target) : area(d) < area(target)) target = d;
        return target.getDisplayId();
    }

    private static long area(Display d) {
        Display.Mode m = d.getMode();
        // The product is taken as a long.
        return m.getPhysicalWidth() * (long) m.getPhysicalHeight();
    }

    android.content.Intent launcherIntent(String pkg) {
        android.content.Intent intent = getPackageManager().getLaunchIntentForPackage(pkg);
        // Null when the package has no launch activity.
        return intent == null ? null : intent.addFlags(android.content.Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
    }

    /** Launches the app on the given display. */
    boolean bringTo(String pkg, int display) {
        // For any app other than this one and GAME, GameScreen.forApp may supply an intent that is
        // used instead.
        android.content.Intent intent = pkg == null ? null : launcherIntent(pkg);
        if (intent != null && !pkg.equals(getPackageName()) && !pkg.equals(GAME)) {
            android.content.Intent front = GameScreen.forApp(this, pkg);
            if (front != null) intent = front;
        }
        // With no package, the user is told to pick one and false is returned.
        if (pkg == null) toast("Pick the app to swap with in Options");
        if (intent == null || display < 0) return false;
        try {
            startActivity(intent, android.app.ActivityOptions.makeBasic()
                    .setLaunchDisplayId(display)
                    .toBundle());
            // Only for other apps, records whether the app went to the smallest display.
            if (!pkg.equals(getPackageName()))
                prefs.edit().putBoolean("gameOnSmall", display == screen(false)).apply();
            return true;
        } catch (RuntimeException e) {
            toast("Couldn't move it: " + e.getMessage());
            return false;
        }
    }

    int dp(int dp) {
        // Rounded to whole pixels; e.g. 17 dp at density 2.75 gives 46.75, rounded to 47.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    LinearLayout vbox() {
        LinearLayout v = new LinearLayout(this);
        v.setOrientation(LinearLayout.VERTICAL);
        return v;
    }

    LinearLayout hbox() {
        LinearLayout h = new LinearLayout(this);
        h.setOrientation(LinearLayout.HORIZONTAL);
        return h;
    }

    TextView label(String text, int size, boolean bold, int top) {
        TextView t = new TextView(this);
        t.setText(text);
        t.setTextSize(size);
        if (bold) t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        // Padding is added only when top is positive: top dp above and 4 dp below.
        if (top > 0) t.setPadding(0, dp(top), 0, dp(4));
        return t;
    }

    Button button(String text) {
        Button b = new Button(this);
        b.setText(text);
        b.setAllCaps(false);
        return b;
    }

    /** A rounded chip; state 0 is off, 1 is on, 2 is excluded. */
    TextView chip(String text, int state) {
        TextView c = label(text, 13, false, 0);
        c.setPadding(dp(11), dp(6), dp(11), dp(6));
        styleChip(c, state);
        return c;
    }

    void styleChip(TextView c, int state) {
        GradientDrawable fill = new GradientDrawable();
        fill.setCornerRadius(dp(17));
        // Off is a transparent fill with a grey border, on is a solid purple, and excluded is a
        // faint red fill with a red border.
        fill.setColor(state == 1 ? 0xffb39ddb : state == 2 ? 0x24ef5350 : 0);
        fill.setStroke(dp(1), state == 1 ? 0xffb39ddb : state == 2 ? 0xffef5350 : 0xff8a8a8a);
        c.setBackground(fill);
        // Excluded is struck through.
        c.setTextColor(state == 1 ? 0xff1e1e2a : state == 2 ? 0xffef9a9a : 0xffe6e6e6);
        c.setTypeface(state == 1 ? android.graphics.Typeface.DEFAULT_BOLD : android.graphics.Typeface.DEFAULT);
        // Only the strike-through bit changes; the other paint flags are kept.
        c.setPaintFlags(state == 2 ? c.getPaintFlags() | android.graphics.Paint.STRIKE_THRU_TEXT_FLAG
                : c.getPaintFlags() & ~android.graphics.Paint.STRIKE_THRU_TEXT_FLAG);
    }

    GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    void toggle(Button button, boolean on) {
        // Tints the button's background, which leaves its shape alone; on is purple with dark
        // text, off is grey with white text.
        button.setBackgroundTintList(android.content.res.ColorStateList.valueOf(on ? 0xffb39ddb : 0xff5a595b));
        button.setTextColor(on ? 0xff1e1e2a : 0xffffffff);
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    /** Shared state changed: the checklist if {@code checklist}, else the filters; {@code self} if this screen changed it. */
    abstract void onShared(boolean checklist, boolean self);

    abstract void showMonOnMap(Dex.Mon mon);

    abstract void openOnMap(Dex.Place place);

    abstract void openEntry(Dex.Mon mon, String place);

    abstract void regionsChanged();
}
