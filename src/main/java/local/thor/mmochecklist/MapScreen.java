/*
 * Shell until the [map] issue lands: the Map tab's screen, with only the members its callers use.
 */
package local.thor.mmochecklist;

import android.widget.LinearLayout;

final class MapScreen {
    final LinearLayout root;
    final MapView map;

    static final class MapView extends android.view.View {
        MapView(Base base) { super(base); }

        void panBy(float dx, float dy) {}

        void zoomBy(float f, float cx, float cy) {}
    }

    MapScreen(Base base, Dex dex) {
        root = base.vbox();
        map = new MapView(base);
    }

    void refresh() {}

    void regionsChanged() {}

    Object[] save() { return null; }

    void restore(Object[] state) {}

    void showPlace(Dex.Place place) {}

    void showMon(Dex.Mon mon) {}
}
