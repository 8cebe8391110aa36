/*
 * Drives the options tab: switching games and versions and where caught ticks are kept for each,
 * adding a guide and removing a downloaded region, picking an app for swapping screens, handing
 * controller keys to the game, the stats opt-in, the release list and the update check, and
 * linking a save file whose caught flags become ticks. Switching game or version replaces the main
 * activity, so each switch is followed by re-reading Base.main and idling before the next tap.
 */
package local.thor.mmochecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.view.KeyEvent;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The Options tab. */
public class OptionsTest extends AppCase {
    void options() {
        tap("Options");
    }

    @Test
    public void switchGamesAndVersionsWithTheirOwnTicks() throws Exception {
        launchGuide();
        options();
        tap("PokeMMO");
        // The switch replaces the activity; the test's main must follow Base.main, or later taps
        // would reach the old one.
        main = Base.main;
        idle();
        assertEquals("mmo", Base.game.id);
        assertTrue(shows("MAPS"));
        tap("Azure Quest");
        main = Base.main;
        idle();
        assertEquals("azure-quest", Base.game.id);
        tap("Version: — ▾");
        tap("Blue");
        main = Base.main;
        idle();
        assertEquals("blue", Base.version());
        // With a version picked, ticks are saved under the game id and the version joined by a
        // colon, so each version keeps its own.
        assertEquals("azure-quest:blue", Base.caughtSave());
        // the blue version's data: Pikachu at the Power Plant
        assertEquals(1, main.dex().rowsAt("Azure|power plant", Base.filters).get(0).mon);
        // Entry 1 is ticked under blue; after switching to red it reads as not caught, which shows
        // the two sets are apart.
        main.toggleCaught(main.dex().mon(1));
        tap("Version: Blue ▾");
        tap("Red");
        main = Base.main;
        idle();
        assertFalse(Base.caught(1));
        // versions that are modes share one set of ticks
        Base.game.versionsTitle = "Game mode";
        // Only the title changes here, so caughtSave must read it each time it builds the key.
        assertEquals("azure-quest", Base.caughtSave());
    }

    @Test
    public void addAGuideAndRemoveAndDownloadARegion() throws Exception {
        serve(null);
        launchPastOffers("packsFeed", feeds.packsFeed());
        options();
        tap("Add a guide");
        assertTrue(all(main).contains("ADD A GUIDE"));
        tap("Close");
        tap("Download");
        // The download finishes asynchronously, so the test polls for the row label with its
        // downloaded suffix.
        waitFor(() -> shows("Kanto maps (2 kB) · downloaded"));
        // A region unpacks under files/regions, in a folder named by game id and region id, with
        // pack.json at its top.
        assertTrue(new File(main.getFilesDir(), "regions/mmo-kanto/pack.json").isFile());
        tap("Remove");
        // Remove deletes the whole folder, and the row loses its suffix.
        assertFalse(new File(main.getFilesDir(), "regions/mmo-kanto").exists());
        assertTrue(shows("Kanto maps (2 kB)"));
        assertNull(find(main, "Kanto maps (2 kB) · downloaded"));
    }

    @Test
    public void theSwapAppTheControllerAndStats() throws Exception {
        // The second display is added before launch, so the swap and controller options are tested
        // with it present.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        launchPastOffers();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ComponentName emu = new ComponentName("org.example.emu", "org.example.emu.Main");
        // Registers an app with a launcher entry in the package manager, so the picker's list of
        // launchable apps includes it.
        Shadows.shadowOf(main.getPackageManager()).addActivityIfNotPresent(emu);
        Shadows.shadowOf(main.getPackageManager()).addIntentFilterForActivity(emu,
                new IntentFilter(Intent.ACTION_MAIN) {{ addCategory(Intent.CATEGORY_LAUNCHER); }});
        options();
        tap("Change");
        tap("org.example.emu");
        assertEquals("org.example.emu", Base.swapApp());
        tap("Screens");
        tap("Swap screens");
        java.util.List<String> moved = new java.util.ArrayList<>();
        // Drains every activity start the swap asked for; both the chosen app and this app must be
        // among them, in any order.
        for (Intent i; (i = Shadows.shadowOf(main).getNextStartedActivity()) != null; ) moved.add(i.getComponent().getPackageName());
        assertTrue(moved.toString(), moved.contains("org.example.emu") && moved.contains(main.getPackageName()));

        // the controller's keys are left to the game until the switch is off
        int[] got = {0};
        android.view.View change = find(main, "Change");
        change.setFocusableInTouchMode(true);
        change.requestFocus();
        // The listener counts each key that reaches the focused view and returns true, consuming
        // it.
        change.setOnKeyListener((v, code, e) -> ++got[0] > 0);
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        // While the switch is on, button A never reaches the focused view.
        assertEquals(0, got[0]);
        ((Switch) find(main, "Leave the controller")).setChecked(false);
        assertFalse(Base.keepPad());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A));
        assertEquals(1, got[0]);

        ((Switch) find(main, "Send a short anonymous report")).setChecked(true);
        // Opting in stores an id under statsId, and opting out removes it again.
        assertNotNull(prefs().getString("statsId", null));
        ((Switch) find(main, "Send a short anonymous report")).setChecked(false);
        assertNull(prefs().getString("statsId", null));
    }

    @Test
    public void aboutListsEveryReleaseAndChecks() throws Exception {
        serve("1.0.0");
        launchPastOffers("updateFeed", feeds.updateFeed());
        // The launch runs its own update check; waiting until it is done keeps its result apart
        // from the manual check below.
        waitFor(() -> !main.updater.busy);
        options();
        tap("What's new");
        assertTrue(all(main).contains("1.0.0 · 2026-08-01"));
        assertTrue(all(main).contains("0.9.0 · 2026-06-01"));
        tap("Close");
        tap("Check for updates");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You have the latest version (1.0.0)", ShadowToast.getTextOfLatestToast());
    }

    /** A small save of the third generation's layout with these species caught. */
    static byte[] save(int... species) {
        // A 32768-byte file of zeros in which only the two flag tables get bits.
        byte[] f = new byte[32768];
        for (int s : species) {
            // Species s sets bit (s − 1) mod 8 of byte 10791 + (s − 1) / 8; species 25 gives byte
            // 10791 + 3 = 10794, bit 0.
            f[10791 + (s - 1) / 8] |= 1 << (s - 1) % 8;
            // The same bit goes into a second table 32 bytes on; species 26 gives byte 10791 + 32
            // + 3 = 10826, bit 1.
            f[10791 + 32 + (s - 1) / 8] |= 1 << (s - 1) % 8;
        }
        return f;
    }

    @Test
    public void linkReadAndUnlinkASave() throws Exception {
        launchPastOffers();
        options();
        // The default game has no save to read, so the options show only a note.
        assertTrue(all(main).contains("PokeMMO keeps your progress on its servers."));
        launchGuide();
        options();
        File file = File.createTempFile("azure", ".sav");
        // A file of zeros has no flags, so the read fails with a no-dex message that OK dismisses.
        Files.write(file.toPath(), new byte[40000]);
        tap("Link a save");
        // Link a save starts the document picker for a result; the test answers it with the
        // temporary file's uri.
        Intent pick = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        assertTrue(all(main).contains("No Pokédex found"));
        tap("OK");

        // Species 25 alone is set; in this guide it is dex entry 1, which Add ticks then marks
        // caught.
        Files.write(file.toPath(), save(25));
        tap("Link a save");
        pick = Shadows.shadowOf(main).getNextStartedActivityForResult().intent;
        Shadows.shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        idle();
        assertTrue(all(main).contains("Your save has 1 caught"));
        assertTrue(all(main).contains("Pikachu."));
        tap("Add ticks");
        assertTrue(Base.caught(1));
        assertTrue(shows("Linked: " + file.getName()));
        assertTrue(all(main).contains("· 1 caught"));

        Files.write(file.toPath(), save(25, 26));
        // Read now reports only catches not yet ticked: species 26 is new, while 25 already was.
        tap("Read now");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("1 new catch from your save: Raichu", ShadowToast.getTextOfLatestToast());
        assertTrue(Base.caught(2));
        tap("Unlink");
        assertTrue(shows("No save linked."));
        // Unlink also clears the stored link name.
        assertNull(Saves.linkedName());
    }
}
