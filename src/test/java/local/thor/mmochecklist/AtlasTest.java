/*
 * Drives the Atlas as a person would and checks what it shows. Each test launches with both region
 * packs installed from the feed copy, opens the Atlas tab and waits for the screen's ready flag,
 * then taps texts and reads back the showing texts, the selected map, the map view's layers and
 * the search counts. Taps look in the newest open dialog first, so each "OK" or "Close" dismisses
 * the dialog opened just before it.
 */
package local.thor.mmochecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** The built-in game's Atlas. */
public class AtlasTest extends AppCase {
    /**
     * Ready turns true after the tap returns, so the test polls it while the looper runs; tapping
     * a map name before then would find nothing.
     */
    AtlasScreen atlas() throws Exception {
        launchWithMaps();
        tap("Atlas");
        waitFor(() -> main.atlasScreen.ready);
        return main.atlasScreen;
    }

    @Test
    public void regionsMapsAndWhatTheyHold() throws Exception {
        AtlasScreen atlas = atlas();
        String overview = all(main);
        assertTrue(overview.contains("Tap a map to see its Pokémon"));
        assertTrue(overview.contains("Viridian Forest · Part 2"));
        assertTrue(overview.contains("OTHER AREAS"));
        assertTrue(overview.contains("Oak's Lab · Lab"));
        tap("Route 1");
        String route = all(main);
        assertTrue(route.contains("Wild Pokémon encounters"));
        assertTrue(route.contains("Pidgey"));
        assertTrue(route.contains("ITEMS IN THIS AREA"));
        assertTrue(route.contains("Pallet Town · South"));
        tap("Potion");
        assertTrue(all(main).contains("Restores 20 HP."));
        tap("OK");
        tap("Youngster Joey");
        assertTrue(all(main).contains("1.  Rattata · Lv. 4"));
        tap("OK");
        // The exit row selects the map it leads to, and Open destination on Oak's Lab goes one
        // step further; ‹ Back returns to the map before it, and Overview clears the selection.
        tap("Pallet Town · South");
        assertEquals("Pallet Town", atlas.selected.name);
        tap("Oak's Lab");
        tap("Open destination");
        assertEquals("Oak's Lab", atlas.selected.name);
        tap("Rival");
        assertTrue(all(main).contains("Pick your starter and badge count to see the team"));
        tap("Pikachu");
        tap("1");
        assertTrue(all(main).contains("Rival · Pikachu, 1 badge"));
        assertTrue(all(main).contains("1.  Ivysaur · Lv. 16"));
        tap("OK");
        tap("‹ Back");
        assertEquals("Pallet Town", atlas.selected.name);
        tap("Overview");
        assertNull(atlas.selected);

        // The forest's two parts are separate maps, and tapping a Pokémon in a map's list leaves
        // the Atlas for the Pokédex tab.
        tap("Viridian Forest · Part 2");
        assertTrue(all(main).contains("Metapod"));
        tap("Viridian Forest · Part 1");
        tap("Caterpie");
        assertEquals(MainActivity.TAB_DEX, main.tab);
    }

    @Test
    public void mapsOpenBesideAnEncounterWithNoPlaceKey() throws Exception {
        launchWithMaps();
        try (SQLiteDatabase db = SQLiteDatabase.openDatabase(main.getDatabasePath("dex.db").getPath(), null,
                SQLiteDatabase.OPEN_READWRITE)) {
            // The row has a region and full name but no place key; opening a map must still select
            // it rather than fail on that row.
            db.execSQL("INSERT INTO location(pokemon_id, region, name_full) VALUES (16, 'Kanto', 'Safari Zone')");
        }
        tap("Atlas");
        waitFor(() -> main.atlasScreen.ready);
        tap("Pallet Town");
        assertEquals("Pallet Town", main.atlasScreen.selected.name);
    }

    @Test
    public void layerChipsSearchAndClusters() throws Exception {
        AtlasScreen atlas = atlas();
        tap("Route 1");
        assertTrue(all(main).contains("Youngster Joey"));
        // The chip toggles the trainer layer: off drops "trainer" from the layers and Joey from
        // the list, on brings both back.
        tap("♟ Trainers");
        assertFalse(atlas.map.layers.contains("trainer"));
        assertFalse(all(main).contains("Youngster Joey"));
        tap("♟ Trainers");
        assertTrue(all(main).contains("Youngster Joey"));

        // two pins close together open as one list
        AtlasView v = atlas.map;
        // a frame is drawn, whose pins the tap then meets
        v.draw(new android.graphics.Canvas(android.graphics.Bitmap.createBitmap(v.getWidth(), v.getHeight(),
                android.graphics.Bitmap.Config.ARGB_8888)));
        // A map coordinate becomes a touch point as translation plus coordinate times scale, read
        // from the view after the frame.
        float sx = v.tx + (40 + 33) * v.scale, sy = v.ty + 303 * v.scale;
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, sx, sy, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, sx, sy, 0));
        // Down and up at one spot 50 ms apart make a tap; advancing the looper 500 ms lets delayed
        // tap handling run before the list dialog is checked.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(all(main), all(main).contains("2 nearby markers"));
        tap("Close");

        // After each text change the looper clock advances 300 ms so delayed search work runs;
        // "berry" matches only markers, "forest" only the two forest maps.
        atlas.search.setText("berry");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(all(main).contains("0 maps · 55 markers"));
        assertTrue(all(main).contains(AtlasScreen.shownOf(55)));
        atlas.search.setText("forest");
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        assertTrue(all(main).contains("2 maps · 0 markers"));
    }
}
