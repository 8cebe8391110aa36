/*
 * Drives the map tab through its views under Robolectric. Taps are turned into touch events at
 * map-image coordinates, and the assertions read the map view's pan offset, scale, marked places,
 * point and matching set directly. Each test launches through AppCase's helpers and follows one
 * path: the region offer before maps exist, the area picker and its Back trail, markers and
 * filters, jumps from the dex and checklist into the map, the area kept across a restart, and the
 * Hunt layout on a second display driven by controller keys.
 */
package local.thor.mmochecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowLooper;


/** The Map tab with the built-in maps, and the Hunt layout. */
public class MapTest extends AppCase {
    /** Taps the map at a point of the map image. */
    static void tapMap(MapScreen screen, float x, float y) {
        MapScreen.MapView v = screen.map;
        // Converts image coordinates to view pixels with the view's current transform, screen =
        // offset + image × scale; with tx 40 and scale 2, image x 130 lands at 40 + 260 = 300.
        float sx = v.tx + x * v.scale, sy = v.ty + y * v.scale;
        long t = SystemClock.uptimeMillis();
        // A press and a release at one spot, 50 ms apart, with no move between them, so the view
        // sees a tap and not a drag.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
        // Runs the main looper 500 ms ahead, so any work the tap posts with up to that delay has
        // run before the caller asserts.
        ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** The whole map in view, centred and as large as the view allows. */
    static void assertFits(MapScreen.MapView v) {
        // The fit scale is the smaller of the two view-to-image ratios, so the whole image fits; a
        // 1000×500 view and an 800×600 image give min(1.25, 0.833) = 0.833.
        assertEquals(Math.min(v.getWidth() / (float) v.info.width, v.getHeight() / (float) v.info.height), v.scale, 0.001f);
        // The image's horizontal centre in view pixels must match the view's centre within one
        // pixel; the vertical axis is not checked.
        assertEquals(v.getWidth() / 2f, v.tx + v.info.width * v.scale / 2, 1);
    }

    @Test
    public void theOfferCoversAMissingRegionUntilItIsDownloaded() throws Exception {
        serve(null);
        launchPastOffers("packsFeed", feeds.packsFeed());
        tap("Map");
        assertEquals(View.VISIBLE, main.mapScreen.offer.root.getVisibility());
        // Before the region is downloaded there is no map image, only the offer over it.
        assertNull(main.mapScreen.map.image);
        tap("Download Kanto maps");
        // The download finishes later, so the test polls until the offer is gone rather than
        // asserting at once.
        waitFor(() -> main.mapScreen.offer.root.getVisibility() == View.GONE);
        assertNotNull(main.mapScreen.map.image);
    }

    @Test
    public void pickerSwitchesAreasAndEntries() throws Exception {
        launchWithMaps();
        tap("Map");
        MapScreen map = main.mapScreen;
        assertEquals("kanto", map.current.id);
        tap("Kanto ▾");
        tap("Johto");
        assertEquals("johto", map.current.id);
        // This point of the second area's image leads back to the first area; each Back then
        // retraces one step of that history.
        tapMap(map, 370, 280);
        assertEquals("kanto", map.current.id);
        tap("‹ Back");
        assertEquals("johto", map.current.id);
        tap("‹ Back");
        assertEquals("kanto", map.current.id);

        // This point lies on a route of the first area, and tapping it opens the list of that
        // route's species beside the map.
        tapMap(map, 130, 100);
        assertTrue(shows("Route 1"));
        assertTrue(shows("Pidgey"));
        assertTrue(shows("Magikarp"));
        assertFits(map.map);   // narrowed by the list beside it
        tap("Kanto ▾");
        tap("Johto");
        assertFits(map.map);   // widened again as the list closes
        tap("‹ Back");
        tapMap(map, 130, 100);
        // Tapping a species in that list switches to the dex tab with the entry open, and Back
        // returns to the map tab.
        tap("Pidgey");
        assertEquals(MainActivity.TAB_DEX, main.tab);
        assertEquals("Pidgey", main.dexScreen.openMon.name);
        tap("‹ Back");
        assertEquals(MainActivity.TAB_MAP, main.tab);
    }

    @Test
    public void markersAndFiltersShowOnTheMap() throws Exception {
        launchWithMaps();
        tap("Map");
        // By default markers are on, and matching stays null while no filter is set.
        assertTrue(main.mapScreen.map.markers);
        assertNull(main.mapScreen.map.matching);
        tap("Filters");
        ((android.widget.Switch) find(main, "City and POI markers")).performClick();
        tap("Water");
        tap("Map");
        assertFalse(main.mapScreen.map.markers);
        // With one type filter set, matching holds the keys of the areas it keeps, written as
        // region name, a bar and the lower-case area name.
        assertEquals(java.util.Collections.singleton("Kanto|route 1"), main.mapScreen.map.matching);
    }

    @Test
    public void showOnMapAndTheChecklistsMapLink() throws Exception {
        launchWithMaps();
        tap("Pokédex");
        tap("Pikachu");
        // Show on map switches tabs, opens the entry's region and marks exactly one place; Back
        // then returns to the dex.
        tap("Show on map");
        MapScreen map = main.mapScreen;
        assertEquals(MainActivity.TAB_MAP, main.tab);
        assertEquals("kanto", map.current.id);
        assertEquals(1, map.map.marked.size());
        assertEquals("Viridian Forest", map.map.marked.get(0).name);
        tap("‹ Back");
        assertEquals(MainActivity.TAB_DEX, main.tab);

        tap("Checklist");
        // A checklist step that names a place also opens the map, in the checklist's own region.
        field(main).setText("Red");
        tap("Add");
        tap("Johto");
        tap("Open checklist");
        tap("Route 29");
        assertEquals(MainActivity.TAB_MAP, main.tab);
        assertEquals("johto", map.current.id);
        assertEquals("Route 29", map.map.marked.get(0).name);
        tap("‹ Back");
        // A town from the checklist sets the map's point.
        tap("New Bark Town");
        assertNotNull(map.map.point);
    }

    @Test
    public void theShownMapOutlivesTheApp() throws Exception {
        launchWithMaps();
        tap("Map");
        tap("Kanto ▾");
        tap("Johto");
        // freshProcess followed by launch restarts the app, so the shown area must come from
        // stored state and not from the old activity.
        freshProcess();
        launch();
        tap("Map");
        assertEquals("johto", main.mapScreen.current.id);
    }

    @Test
    public void huntListsAnAreaOnTheRightAndTheControllerMovesTheMap() throws Exception {
        // The large second display is added before launch so that the Hunt layout can open on it.
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        launchWithMaps();
        TopActivity top = openFromSheet("Hunt");
        assertTrue(all(top).contains("TAP A PLACE ON THE MAP"));
        tapMap(top.map, 250, 90);
        assertTrue(all(top).contains("VIRIDIAN FOREST"));
        assertTrue(all(top).contains("Caterpie"));
        // After the tap the area's species are listed, yet the map's side pane stays gone.
        assertEquals(View.GONE, top.map.side.getVisibility());
        // Pan and zoom are kept before the keys are sent, so their change can be checked.
        float tx = top.map.map.tx, scale = top.map.map.scale;
        // L2 picks the map's pane, where the dpad pans and R1 zooms
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2));
        // Dpad right moves the image left (tx falls), showing more of its right side.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        assertTrue(top.map.map.tx < tx);
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_R1));
        assertNotEquals(scale, top.map.map.scale, 0.001f);
    }
}
