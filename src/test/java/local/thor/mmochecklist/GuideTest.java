/*
 * Checks the tabs once the Azure Quest pack is installed and switched to: the Pokédex entry's
 * sections, sorting, wild and item lists, filters, and the Info page with its spoilers, jump list
 * and search. Each test starts from a fresh launch, and the statics it checks, such as
 * GuideEntry.movesTab and Base.filters, begin reset by the base class.
 */
package local.thor.mmochecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A guide pack's tabs once it is the game. */
public class GuideTest extends AppCase {
    @Test
    public void guideEntryShowsEverySection() throws Exception {
        launchGuide();
        tap("Pokédex");
        tap("Pikachu");
        String entry = all(main);
        assertTrue(entry.contains("AZURE #012 · NATIONAL #025"));
        assertTrue(entry.contains("Mouse Pokémon"));
        assertTrue(entry.contains("▲ Changed for this hack"));
        assertTrue(entry.contains("+2 Spe") || entry.contains("Spe"));
        assertTrue(entry.contains("Lightning Rod"));
        assertTrue(entry.contains("Hidden"));
        assertTrue(entry.contains("Field, Fairy"));
        assertTrue(entry.contains("→  Thunder Stone  →"));
        assertTrue(entry.contains("Thunderbolt  NEW"));
        assertTrue(entry.contains("FireRed and Emerald's code does."));
        assertTrue(entry.contains("Evening"));
        assertTrue(entry.contains("15%"));
        // The tab label carries its move count, and tapping it sets the static tab index to 1.
        tap("TM / HM (1)");
        assertEquals(1, GuideEntry.movesTab);
        tap("☆ Shiny");
        assertTrue(shows("★ Shiny"));
        tap("Oran Berry · 5%");
        assertTrue(all(main).contains("Restores 10 HP."));
        tap("OK");
        tap("#026 Raichu ›");
        assertTrue(all(main).contains("Roams the routes after the fourth badge."));
    }

    @Test
    public void sortWildItemsAndFiltersUseTheGuidesOwnLists() throws Exception {
        launchGuide();
        tap("Pokédex");
        // Speed sorts high to low first, so Bidoof leads; Low → high reverses it and Raichu leads.
        tap("Sort: Dex number ▾");
        tap("Speed");
        assertEquals("Bidoof", main.dexScreen.shown.get(0).name);
        tap("Low → high");
        assertEquals("Raichu", main.dexScreen.shown.get(0).name);
        tap("Wild Encounters");
        assertTrue(all(main).contains("Day parts: Morning 4–10, Day 10–17, Evening 17–20, Night 20–4"));
        assertTrue(all(main).contains("needs Surf"));
        tap("Items");
        tap("TM24");
        assertTrue(all(main).contains("Thunderbolt"));
        tap("OK");
        tap("Filters");
        // The filter sheet lists only the guide's own choices, so "Fire" is absent.
        assertNull(find(main, "Fire"));
        tap("Surf");
        tap("Evening");
        // Surf and Evening together leave Bibarel and drop Pikachu from the list.
        assertEquals(2, Base.filters.activeCount());
        tap("Pokédex");
        assertTrue(shows("Bibarel"));
        assertNull(find(main, "Pikachu"));
    }

    @Test
    public void infoSearchJumpAndSpoilers() throws Exception {
        launchGuide();
        tap("Info");
        String page = all(main);
        for (String section : new String[] {"MOVE TUTORS", "MOVE CHANGES", "ABILITY CHANGES", "ITEM CHANGES", "OTHER CHANGES", "WALKTHROUGH", "THE ENDING"})
            assertTrue(page, page.contains(section));
        // Spoiler text stays hidden until its toggle is tapped.
        assertFalse(page.contains("Your rival waits at the summit."));
        tap("⚠ Contains spoilers");
        assertTrue(all(main).contains("Your rival waits at the summit."));
        tap("Jump to section");
        tap("Item Changes");
        // The search keeps matching lines, so "Harbor" goes and an unmatched query shows the empty
        // message.
        field(main).setText("surf");
        idle();
        assertTrue(all(main).contains("Surf: 3 Heart Scales"));
        assertFalse(all(main).contains("Harbor"));
        field(main).setText("nothing like this");
        idle();
        assertTrue(all(main).contains("Nothing matches your search."));
    }
}
