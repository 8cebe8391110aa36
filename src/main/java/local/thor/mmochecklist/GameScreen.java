/*
 * Some emulators run their games in an activity other than their launcher one, so launching the
 * package again would show its menu instead of the game. For those, an intent that brings the
 * running game forward.
 */
package local.thor.mmochecklist;

import android.content.ComponentName;
import android.content.Intent;

/** The intent that brings a running game forward, for emulators that need one. */
final class GameScreen {
    /** RetroArch's builds run their games in this activity. */
    static final String RETRO = "com.retroarch.browser.retroactivity.RetroActivityFuture";

    /** An intent to the running game of the package, or null to keep its launcher intent. */
    static Intent forApp(Base base, String pkg) {
        if (pkg == null || !pkg.startsWith("com.retroarch")) return null;
        return new Intent()
                .setComponent(new ComponentName(pkg, RETRO))
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    }
}
