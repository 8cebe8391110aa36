/*
 * Runs the update check against the local release feed: at the installed version a manual check
 * reports it while the launch check stays silent; a newer version is offered, downloaded into one
 * package installer session, and refused with its reason once the server is stopped.
 */
package local.thor.mmochecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.pm.PackageInstaller;

import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowToast;

/** Check for updates against the release feed stand-in. */
public class UpdaterTest extends AppCase {
    MainActivity launchWithUpdates() {
        return launchPastOffers("updateFeed", feeds.updateFeed());
    }

    @Test
    public void atTheInstalledVersionSaysSo() throws Exception {
        // Serving the installed version makes the feed name no newer release.
        serve("1.0.0");
        launchWithUpdates();
        // the launch's own check says nothing
        waitFor(() -> !main.updater.busy);
        assertEquals(null, ShadowToast.getTextOfLatestToast());
        tap("Check for updates");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("You have the latest version (1.0.0)", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aNewerVersionDownloadsAndCommits() throws Exception {
        serve(null);
        launchWithUpdates();
        // the launch's own check finds it; without the install right it asks
        waitFor(() -> all(main).contains("Version 1.1.0 is available"));
        // The install right is granted after the prompt shows and before Update is tapped.
        Shadows.shadowOf(main.getPackageManager()).setCanRequestPackageInstalls(true);
        assertTrue(all(main).contains("• Faster maps"));
        tap("Update");
        PackageInstaller installer = main.getPackageManager().getPackageInstaller();
        waitFor(() -> !dialogs(main).stream().anyMatch(d -> d.isShowing()));
        // Exactly one installer session shows the download reached the installer.
        assertEquals(1, installer.getAllSessions().size());

        // a download that can't be had is refused with its reason
        tap("Check for updates");
        waitFor(() -> all(main).contains("Version 1.1.0 is available"));
        // Stopping the server before Update makes the download fail with a connection error.
        feeds.stop();
        tap("Update");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Update failed: no connection", ShadowToast.getTextOfLatestToast());
        assertFalse(all(main).contains("Updating to"));
    }
}
