/*
 * Opens the top screen on an added second display from the Screens sheet and walks its layouts
 * (story, area, browse, compare), checking that controller keys pick panes and step through
 * entries and that Close finishes the activity.
 */
package local.thor.mmochecklist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowDisplayManager;

/** The Screens sheet and the top screen on a second display. */
public class TopTest extends AppCase {
    static void key(TopActivity top, int code) {
        // Sends a down and then an up and idles, a full press, so handlers acting on either edge
        // run.
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
        idle();
    }

    @Test
    public void layoutsOnTheSecondScreen() {
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        launchPastOffers();
        TopActivity top = openFromSheet("Story");
        assertTrue(all(top).contains("HERE: Pallet Town"));
        assertTrue(all(top).contains("Talk to Professor Oak in his lab"));

        tap(top, "Area");
        assertEquals("Area", top.layout);
        tap(top, "Pidgey");
        assertEquals("Pidgey", top.dexRight.openMon.name);

        tap(top, "Browse");
        tap(top, "Caterpie");
        assertEquals("Caterpie", top.dexRight.openMon.name);
        // R2 picks the right pane, where the dpad steps through the entries; L2 the left
        key(top, KeyEvent.KEYCODE_BUTTON_R2);
        assertSame(top.dexRight, top.active());
        // In the right pane dpad right steps to the next entry, and L1 steps back.
        key(top, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals("Pidgey", top.dexRight.openMon.name);
        key(top, KeyEvent.KEYCODE_BUTTON_L1);
        assertEquals("Caterpie", top.dexRight.openMon.name);
        key(top, KeyEvent.KEYCODE_BUTTON_L2);
        assertSame(top.dexLeft, top.active());

        tap(top, "Compare");
        tap(top, "Magikarp");
        assertTrue(all(top).contains("CATCH ODDS"));
        assertTrue(all(top).contains("LOCATIONS"));
        key(top, KeyEvent.KEYCODE_BUTTON_B);
        assertNotNull(find(top, "Magikarp  #129"));
        tap(top, "Close");
        assertTrue(top.isFinishing());
    }
}
