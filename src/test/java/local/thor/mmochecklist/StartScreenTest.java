/*
 * Checks the launch chain's order of one-time dialogs, each recorded by a flag in prefs, and the
 * start screen's characters, regions and step checklist; the prefs written before launch decide
 * which dialogs appear.
 */
package local.thor.mmochecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The launch chain, the start screen and the checklist. */
public class StartScreenTest extends AppCase {
    @Test
    public void firstRunOffersGuides() {
        launch();
        assertTrue(all(main).contains("WHICH GUIDES DO YOU WANT?"));
        assertTrue(prefs().getBoolean("guidesOffered", false));
        // After recreate the offer must not come back, since guidesOffered is now set.
        main.recreate();
        idle();
        assertNull(find(main, "WHICH GUIDES"));
    }

    @Test
    public void upgradeShowsWhatsNewThenStatsThenRegions() {
        // An older whatsNewSeen marks an upgrade, so the dialog shows the new release's notes and
        // leaves out the already seen ones.
        prefs().edit().putString("whatsNewSeen", "0.9.0").putBoolean("guidesOffered", true).commit();
        launch();
        assertTrue(all(main).contains("What's new in ThorDex 1.0.0"));
        assertTrue(all(main).contains("The Atlas shows every map with its pins."));
        assertFalse(all(main).contains("Caught ticks on every sprite."));
        tap("Close");
        assertTrue(all(main).contains("Help improve ThorDex?"));
        tap("No thanks");
        assertTrue(all(main).contains("PokeMMO's maps are a download now"));
        tap("Later");
        // Each flag is stored even when the user declines, so none of these dialogs repeats.
        assertNull(dialog(main));
        assertTrue(prefs().getBoolean("statsAsked", false));
        assertTrue(prefs().getBoolean("regionsOffered", false));
    }

    @Test
    public void charactersRegionsAndChecklist() {
        launchPastOffers();
        assertTrue(shows("Kanto   (6 steps)"));
        assertTrue(shows("Johto   (3 steps)"));
        tap("Open checklist");
        assertEquals("Pick or add a character first", ShadowToast.getTextOfLatestToast());
        EditText name = field(main);
        // A name of only spaces is refused, and the list stays empty.
        name.setText("  ");
        tap("Add");
        assertTrue(shows("No characters yet."));
        name.setText("Ash");
        tap("Add");
        field(main).setText("Misty");
        tap("Add");
        field(main).setText("Ash");
        // Names must be unique; a duplicate gets a toast.
        tap("Add");
        assertEquals("There's already a character called Ash", ShadowToast.getTextOfLatestToast());
        assertNotNull(find(main, "Ash"));
        assertNotNull(find(main, "Misty"));
        // Misty, added last, is picked; Johto is her region
        tap("Johto");
        tap("Open checklist");
        assertTrue(shows("Misty · Johto"));
        assertTrue(shows("0 / 3"));
        tap("• Visit Professor Elm");
        tap("• Head west along the route");
        assertTrue(shows("2 / 3"));
        // Tapping a ticked step again unticks it.
        tap("• Head west along the route");
        assertTrue(shows("1 / 3"));
        tap("Next step");
        // Progress is kept per character: the other character starts at 0 in the same region,
        // while the first keeps its 1.
        tap("Character");
        tap("Ash");
        tap("Open checklist");
        assertTrue(shows("Ash · Johto"));
        assertTrue(shows("0 / 3"));
        tap("Character");
        tap("Misty");
        tap("Open checklist");
        assertTrue(shows("1 / 3"));
    }
}
