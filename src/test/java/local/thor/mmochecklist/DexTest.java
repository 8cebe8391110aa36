/*
 * Walks the Pokédex tab through taps and typing: listing, layout switch, name search, an entry
 * with its catch odds and its links to other entries, and back. The second test ties caught ticks
 * to characters made on the Checklist tab, checking Base.caught for Rattata, number 19, after each
 * switch.
 */
package local.thor.mmochecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The Pokédex tab and the caught ticks. */
public class DexTest extends AppCase {
    @Test
    public void browseSearchOpenStepAndBack() {
        launchPastOffers();
        tap("Pokédex");
        assertTrue(shows("Bulbasaur  #001"));
        assertTrue(shows("Hoothoot  #163"));
        tap("Carousel");
        assertTrue(shows("Bulbasaur"));
        tap("List");
        // The search keeps only names containing the typed text, so "pid" leaves Pidgey and drops
        // Bulbasaur; clearing it restores the full list.
        field(main).setText("pid");
        idle();
        assertTrue(shows("Pidgey  #016"));
        assertNull(find(main, "Bulbasaur"));
        field(main).setText("");
        idle();
        tap("Pikachu");
        assertTrue(shows("National #025 · Kanto #025 · Johto #022 · Hoenn #156 · Sinnoh #104"));
        assertTrue(all(main).contains("Viridian Forest"));
        assertTrue(all(main).contains("Dark Grass"));
        tap("Catch odds");
        assertTrue(all(main).contains("Catch rate 190."));
        // an Ultra Ball at full HP: (3·35 − 2·35) · 190 · 2 / (3·35) / 255 ≈ 49.7%
        assertTrue(all(main).contains("49.7%"));
        tap("#129 Magikarp ›");
        assertTrue(shows("Magikarp"));
        tap("‹ #025 Pikachu");
        tap("‹ Back");
        assertTrue(shows("Bulbasaur  #001"));
    }

    @Test
    public void caughtTicksFollowTheCharacterAndAreAdopted() {
        launchPastOffers();
        tap("Pokédex");
        tap("Rattata");
        tap("Caught");
        assertTrue(Base.caught(19));
        // the placeholder save's ticks move to the first character added
        tap("Checklist");
        field(main).setText("Brock");
        tap("Add");
        assertTrue(Base.caught(19));
        // Adding a second character makes it the open one, with no ticks of its own, so Rattata
        // reads uncaught.
        field(main).setText("Erika");
        tap("Add");
        assertFalse(Base.caught(19));
        tap("Pokédex");
        tap("Rattata");
        tap("Caught");
        tap("‹ Back");
        tap("Checklist");
        // Reopening Brock brings back his tick, which another tap then removes.
        tap("Brock");
        tap("Open checklist");
        assertTrue(Base.caught(19));
        tap("Pokédex");
        tap("Rattata");
        tap("Caught");
        assertFalse(Base.caught(19));
        // The caught save key is built from the "user" preference.
        assertEquals("pokemmo:" + prefs().getLong("user", -1), Base.caughtSave());
    }
}
