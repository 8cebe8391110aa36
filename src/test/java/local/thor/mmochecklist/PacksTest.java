/*
 * Exercises the guide and region offer against the local feed server: listing each entry with its
 * state, refusing downloads whose bytes no longer match the size and hash the feed announced,
 * installing a guide at launch and later offering its update, and the notice that downloads a
 * region's maps. The tests change files under the feed folder after the feed was read; this works
 * because the server zips each folder anew on every request.
 */
package local.thor.mmochecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Guide packs and map regions from the feed stand-in. */
public class PacksTest extends AppCase {
    MainActivity launchWithFeed(String... more) {
        // Builds the launch extras as name/value pairs with the packs feed first and the caller's
        // pairs after; ("testInstall", "azure-quest") gives four strings.
        String[] extras = new String[more.length + 2];
        extras[0] = "packsFeed";
        extras[1] = feeds.packsFeed();
        System.arraycopy(more, 0, extras, 2, more.length);
        return launch(extras);
    }

    static boolean ready(Base base) {
        // The offer counts as ready once a row with this guide's name is on screen.
        return find(base, "Azure Quest") != null;
    }

    @Test
    public void offerListsGuidesAndRegionsWithTheirStates() throws Exception {
        serve(null);
        launchWithFeed();
        waitFor(() -> ready(main));
        String list = all(main);
        assertTrue(list.contains("WHICH GUIDES DO YOU WANT?"));
        assertTrue(list.contains("Kanto maps"));
        assertTrue(list.contains("GBC · 1 kB · paused"));
        tap("Frost Trail");
        assertTrue(all(main).contains("Waiting for the author to allow downloads."));
        tap("OK");
        // a region already here reads as downloaded
        tap("Not now");
        // Installs the first feed entry directly, with an empty callback, then reopens the offer
        // so that it reads the installed state.
        Packs.install(main.getFilesDir(), main.getCacheDir(), Packs.list(feeds.packsFeed()).get(0), (d, t) -> { });
        new AddGuides(main, false);
        waitFor(() -> ready(main));
        assertTrue(all(main).contains("1 kB · downloaded"));
    }

    @Test
    public void aDamagedOrShortDownloadIsRefusedAndLeavesNothing() throws Exception {
        serve(null);
        launchWithFeed();
        waitFor(() -> ready(main));
        // the folder changes after the feed was read: same size, other bytes
        File info = new File(feed, "packs/azure-quest/info.json");
        byte[] was = Files.readAllBytes(info.toPath());
        try (RandomAccessFile f = new RandomAccessFile(info, "rw")) {
            // Overwrites one byte at offset 2 and keeps the size, so only the hash check can
            // notice.
            f.seek(2);
            f.write('X');
        }
        ((CheckBox) find(main, "Azure Quest")).setChecked(true);
        tap("Download");
        waitFor(() -> all(main).contains("Couldn't download"));
        assertTrue(all(main).contains("Couldn't download Azure Quest: the download is damaged"));
        // A refused download leaves no folder behind.
        assertFalse(new File(main.getFilesDir(), "packs/azure-quest").exists());
        tap("Done");

        // listed whole, then cut short
        Files.write(info.toPath(), was);
        // Reopening the offer rereads the feed from the restored file, so the announced size and
        // hash are the whole file's again.
        new AddGuides(main, false);
        waitFor(() -> ready(main));
        // Drops the first 10 characters, so the zip comes out shorter than announced.
        Files.write(info.toPath(), new String(was, StandardCharsets.UTF_8).substring(10).getBytes(StandardCharsets.UTF_8));
        ((CheckBox) find(main, "Azure Quest")).setChecked(true);
        tap("Download");
        waitFor(() -> all(main).contains("Couldn't download"));
        assertTrue(all(main).contains("Couldn't download Azure Quest: download stopped early"));
        assertFalse(new File(main.getFilesDir(), "packs/azure-quest").exists());
    }

    @Test
    public void anInstalledGuideBecomesTheGameAndGetsUpdates() throws Exception {
        serve(null);
        // testInstall asks the launch itself to install this guide.
        launchWithFeed("testInstall", "azure-quest");
        waitFor(() -> Base.game.id.equals("azure-quest") && Base.main != null && find(Base.main, "Info") != null);
        main = Base.main;
        idle();
        // the launch's own guide checks have read the feed before it changes
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(java.util.Arrays::stream)
                .noneMatch(f -> f.getMethodName().startsWith("lambda$checkUpdates")));
        assertTrue(new File(main.getFilesDir(), "packs/azure-quest/sprites/025s.png").isFile());
        String rail = all(main);
        assertTrue(rail.contains("Info"));
        // With a guide as the game, the rail has Info and no Checklist.
        assertFalse(rail.contains("Checklist"));

        // a newer version at the feed is offered by the 6-hourly check
        File meta = new File(feed, "packs/azure-quest/pack.json");
        // Raises the version from 2 to 3 by plain text replacement, so pack.json must hold that
        // exact spacing.
        Files.write(meta.toPath(), new String(Files.readAllBytes(meta.toPath()), StandardCharsets.UTF_8)
                .replace("\"version\": 2", "\"version\": 3").getBytes(StandardCharsets.UTF_8));
        // Stamps the last check 7 hours back, past the 6-hour gap, so checkUpdates reads the feed.
        prefs().edit().putLong("packsChecked", System.currentTimeMillis() - 7 * 3_600_000L).commit();
        AddGuides.checkUpdates(main);
        waitFor(() -> all(main).contains("Updates ready"));
        assertTrue(all(main).contains("Azure Quest"));
        tap("Later");
        // A check stamped just now is skipped and shows no dialog, yet the offer still lists the
        // update.
        prefs().edit().putLong("packsChecked", System.currentTimeMillis()).commit();
        AddGuides.checkUpdates(main);
        idle();
        assertTrue(dialogs(main).isEmpty());
        new AddGuides(main, false);
        waitFor(() -> ready(main));
        assertTrue(all(main).contains("update available"));
    }

    @Test
    public void theRegionNoticeDownloadsMapsAndTellsTheScreens() throws Exception {
        serve(null);
        // These prefs skip what's new, the guide offer and the stats question, and set a region,
        // so the region notice comes next.
        prefs().edit().putString("whatsNewSeen", "0.9.0").putBoolean("guidesOffered", true)
                .putBoolean("statsAsked", true).putString("region", "Johto").commit();
        launchWithFeed();
        tap("Close");
        assertTrue(all(main).contains("Download the Johto maps"));
        tap("Download");
        waitFor(() -> "Maps downloaded".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(new File(main.getFilesDir(), "regions/mmo-johto/maps/johto.png").isFile());
        assertEquals(1, Regions.installed(main, "mmo-johto"));
        assertTrue(prefs().getBoolean("regionsOffered", false));
    }
}
