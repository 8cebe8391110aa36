/*
 * Walks the wild, items and filters tabs: jumping between areas and into the dex with Back
 * returning to the tab it came from, searching items and opening an item's dialog, and cycling a
 * type filter through its three states while the Filters button counts the active ones.
 */
package local.thor.mmochecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import org.junit.Test;

/** Wild Encounters, Items, Filters and the Back trail across them. */
public class TabsTest extends AppCase {
    @Test
    public void wildAreasJumpAndSpecies() {
        launchPastOffers();
        tap("Wild Encounters");
        assertTrue(all(main).contains("Route 1"));
        tap("Jump to area");
        assertTrue(all(main).contains("Route 29 · Johto"));
        tap("Route 29 · Johto");
        assertTrue(shows("Hoothoot"));
        tap("Hoothoot");
        assertEquals(MainActivity.TAB_DEX, main.tab);
        assertTrue(shows("Hoothoot"));
        assertTrue(shows("Caught"));
        // Back returns to the wild list
        tap("‹ Back");
        assertEquals(MainActivity.TAB_WILD, main.tab);
    }

    @Test
    public void itemsSearchJumpAndDialog() {
        launchPastOffers();
        tap("Items");
        assertTrue(all(main).contains("MEDICINE"));
        // The search matches places too: a place name keeps only the items found there.
        field(main).setText("viridian");
        idle();
        assertTrue(shows("Poké Ball"));
        assertNull(find(main, "Potion"));
        field(main).setText("");
        idle();
        tap("Jump to category");
        tap("TMs");
        tap("TM01");
        String dialog = all(main);
        assertTrue(dialog.contains("Price ¥3,000"));
        assertTrue(dialog.contains("MOVE TAUGHT"));
        assertTrue(dialog.contains("Mega Punch"));
        assertTrue(dialog.contains("Viridian Forest"));
    }

    @Test
    public void filtersCycleClearNowAndCount() {
        launchPastOffers();
        // One filter is active at the start, so the button reads (1).
        tap("Filters (1)");
        tap("Fire");
        // Each tap moves the type to its next state: ONLY, then HIDE, then OFF.
        assertEquals(Filters.ONLY, Base.filters.type.get("Fire"));
        tap("Fire");
        assertEquals(Filters.HIDE, Base.filters.type.get("Fire"));
        assertTrue(shows("Filters (2)"));
        tap("Fire");
        assertEquals(Filters.OFF, Base.filters.type.get("Fire"));
        tap("Water");
        tap("Pokédex");
        assertTrue(shows("Magikarp"));
        assertNull(find(main, "Pidgey"));
        tap("Filters (2)");
        tap("Clear all");
        assertTrue(shows("Filters"));
        assertEquals(0, Base.filters.activeCount());
        // Now raises the count from 0 to 2, with one time state set.
        tap("Now");
        assertEquals(2, Base.filters.activeCount());
        assertEquals(1, Base.filters.time.state.size());
    }
}
