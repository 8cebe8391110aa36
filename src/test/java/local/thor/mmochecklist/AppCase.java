/*
 * What the tests share: a fresh process state before each test (the app keeps its shared state in
 * static fields, which outlive one Robolectric test), the launch as Android does it, and finding
 * and tapping what a person sees, in the activity and in the dialogs it keeps open.
 */
package local.thor.mmochecklist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land")
public abstract class AppCase {
    MainActivity main;
    /** The feed stand-in, serving a copy of stubs/feed that a test may change. */
    PackServer feeds;
    File feed;

    @org.junit.After
    public void stopFeeds() {
        if (feeds != null) feeds.stop();
    }

    PackServer serve(String release) throws IOException {
        feed = Files.createTempDirectory("feed").toFile();
        copy(new File("stubs/feed"), feed);
        return feeds = new PackServer(feed, new File("src/main/AndroidManifest.xml"), 0, release);
    }

    static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            to.mkdirs();
            for (String kid : from.list()) copy(new File(from, kid), new File(to, kid));
        } else Files.copy(from.toPath(), to.toPath());
    }

    /** Launches the app and installs the guide pack through the feed stand-in; it becomes the game. */
    MainActivity launchGuide() throws Exception {
        serve(null);
        launchPastOffers();
        for (Packs.Pack p : Packs.list(feeds.packsFeed()))
            if (p.id.equals("azure-quest")) Packs.install(main.getFilesDir(), main.getCacheDir(), p, (d, t) -> { });
        main.switchGame(Game.find(Game.installed(main.getFilesDir()), "azure-quest"));
        idle();
        return main = Base.main;
    }

    /** Launches with both regions downloaded from the feed stand-in. */
    MainActivity launchWithMaps() throws Exception {
        serve(null);
        launchPastOffers();
        for (Packs.Pack p : Packs.list(feeds.packsFeed()))
            if (p.region) Packs.install(main.getFilesDir(), main.getCacheDir(), p, (d, t) -> { });
        Regions.changed();
        idle();
        return main;
    }

    /** Lets the main looper run until the app, answered on other threads, shows this. */
    static void waitFor(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(30);
            idle();
        }
        if (!done.getAsBoolean())
            throw new AssertionError("timed out" + (Base.main == null ? "" : " on:\n" + all(Base.main)));
    }

    @Before
    public void freshProcess() throws Exception {
        for (android.database.sqlite.SQLiteDatabase db : new android.database.sqlite.SQLiteDatabase[] {
                Base.guide, Base.save, Base.dex == null ? null : Base.dex.db})
            if (db != null) db.close();
        for (Class<?> c : new Class<?>[] {Base.class, AddGuides.class, DexScreen.class, GuideEntry.class,
                Regions.class, Saves.class, Stats.class, Updater.class})
            for (Field f : c.getDeclaredFields())
                if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                    f.setAccessible(true);
                    Class<?> t = f.getType();
                    f.set(null, t == int.class ? (Object) 0 : t == boolean.class ? (Object) false : t == long.class ? (Object) 0L : null);
                }
        Base.filters = new Filters();
    }

    static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("state", 0);
    }

    /** Launches the app as Android does, with these extras (name, value pairs). */
    MainActivity launch(String... extras) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        for (int i = 0; i < extras.length; i += 2) launch.putExtra(extras[i], extras[i + 1]);
        main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return main;
    }

    /** A second launch past the first run's offers, which are answered, with these extras. */
    MainActivity launchPastOffers(String... extras) {
        prefs().edit().putBoolean("guidesOffered", true).putString("whatsNewSeen", "1.0.0")
                .putBoolean("statsAsked", true).putBoolean("regionsOffered", true).commit();
        return launch(extras);
    }

    /** Opens a layout from the Screens sheet, and the top screen that it starts. */
    TopActivity openFromSheet(String layout) {
        tap("Screens");
        tap(layout);
        android.content.Intent started = org.robolectric.Shadows.shadowOf(main).getNextStartedActivity();
        org.junit.Assert.assertEquals(TopActivity.class.getName(), started.getComponent().getClassName());
        org.junit.Assert.assertEquals(layout, started.getStringExtra("layout"));
        TopActivity top = Robolectric.buildActivity(TopActivity.class, started).setup().get();
        idle();
        return top;
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    /** The dialogs of the screen still showing, newest last. */
    static List<Dialog> dialogs(Base base) {
        List<Dialog> out = new ArrayList<>();
        for (Dialog d : base.dialogs) if (d.isShowing()) out.add(d);
        return out;
    }

    static AlertDialog dialog(Base base) {
        List<Dialog> all = dialogs(base);
        return all.isEmpty() ? null : (AlertDialog) all.get(all.size() - 1);
    }

    /** The texts that show, in the screen and its open dialogs. */
    static List<String> texts(Base base) {
        List<String> out = new ArrayList<>();
        texts(base.getWindow().getDecorView(), out);
        for (Dialog d : dialogs(base)) texts(d.getWindow().getDecorView(), out);
        return out;
    }

    static void texts(View v, List<String> out) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static String all(Base base) {
        return String.join("\n", texts(base));
    }

    /** The newest showing view whose text starts with this, in the dialogs first. */
    static View find(Base base, String text) {
        List<Dialog> ds = dialogs(base);
        for (int i = ds.size() - 1; i >= 0; i--) {
            View v = find(ds.get(i).getWindow().getDecorView(), text);
            if (v != null) return v;
        }
        return find(base.getWindow().getDecorView(), text);
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && ((TextView) v).getText().toString().startsWith(text)) return v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View in = find(((ViewGroup) v).getChildAt(i), text);
                if (in != null) return in;
            }
        return null;
    }

    /** Taps what shows this text: a list row through its list, anything else by its click. */
    static void tap(Base base, String text) {
        View v = find(base, text);
        if (v == null) throw new AssertionError("nothing shows \"" + text + "\" in:\n" + all(base));
        for (View row = v; row.getParent() instanceof View; row = (View) row.getParent())
            if (row.getParent() instanceof AdapterView && !(row.getParent() instanceof android.widget.Spinner)) {
                AdapterView<?> list = (AdapterView<?>) row.getParent();
                int pos = list.getPositionForView(row);
                list.performItemClick(row, pos, list.getItemIdAtPosition(pos));
                idle();
                return;
            }
        while (!v.isClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performClick();
        idle();
    }

    void tap(String text) {
        tap(main, text);
    }

    boolean shows(String text) {
        return find(main, text) != null;
    }

    /** The first text field that shows. */
    static android.widget.EditText field(Base base) {
        return field(base.getWindow().getDecorView());
    }

    static android.widget.EditText field(View v) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof android.widget.EditText) return (android.widget.EditText) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                android.widget.EditText in = field(((ViewGroup) v).getChildAt(i));
                if (in != null) return in;
            }
        return null;
    }
}
