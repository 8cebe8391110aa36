/*
 * Shell until the [options] issue lands: the Options tab's screen.
 */
package local.thor.mmochecklist;

import android.widget.LinearLayout;

final class OptionsScreen {
    final LinearLayout root;

    OptionsScreen(Base base) {
        root = base.vbox();
    }

    void refresh() {}
}
