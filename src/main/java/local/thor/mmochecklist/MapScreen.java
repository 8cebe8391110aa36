/*
 * The Map tab, and the left pane of the Hunt layout: one map of the dex at a time, with its area
 * outlines, switches to other maps and labelled markers, panned and zoomed by touch or by the
 * controller. A tapped area goes to the host first (placePicked); where the host has no pane for
 * it, the screen lists the area's Pokémon itself beside the map. The shown map's id is kept in
 * prefs "map". Images of the built-in game come from region downloads, so while a map's region is
 * missing, or its image fails to load, the region's download offer covers the map.
 */
package local.thor.mmochecklist;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** One map at a time: its areas, switches and markers; tapping an area lists its Pokémon. */
final class MapScreen {
    final Base a;
    final Dex dex;
    final LinearLayout root;
    final MapView map;
    final Regions.Offer offer;
    final Button pickMap;
    /** The place list beside the map, for hosts that don't list a place's Pokémon themselves. */
    final LinearLayout side;
    final TextView sideTitle;
    final MonGroups groups;
    /** The map shown. */
    Dex.MapInfo current;

    MapScreen(Base a, Dex dex) {
        this.a = a;
        this.dex = dex;
        root = a.vbox();

        LinearLayout bar = a.hbox();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(a.dp(16), a.dp(6), a.dp(8), a.dp(6));
        bar.setBackgroundColor(0xFF1E1E2A);
        pickMap = a.button("");
        pickMap.setOnClickListener(v -> {
            List<String> names = new ArrayList<>();
            for (Dex.MapInfo m : dex.maps()) names.add(m.name);
            a.pick("Show map", names, i -> {
                a.leaving();
                open(dex.maps().get(i));
            });
        });
        bar.addView(pickMap);
        TextView hint = a.label("Tap an area for its Pokémon", 13, false, 0);
        hint.setAlpha(0.6f);
        hint.setPadding(a.dp(12), 0, 0, 0);
        bar.addView(hint, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        a.addPaneButtons(bar, this);
        root.addView(bar);

        LinearLayout body = a.hbox();
        FrameLayout frame = new FrameLayout(a);
        map = new MapView(a);
        frame.addView(map);
        offer = new Regions.Offer(a);
        frame.addView(offer.root);
        body.addView(frame, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));

        side = a.vbox();
        side.setBackgroundColor(0xFF26262E);
        side.setPadding(a.dp(6), a.dp(6), a.dp(6), a.dp(6));
        LinearLayout head = a.hbox();
        head.setGravity(Gravity.CENTER_VERTICAL);
        sideTitle = a.label("", 16, true, 0);
        sideTitle.setTextColor(MainActivity.ACCENT);
        head.addView(sideTitle, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button close = a.button("\u2715");
        close.setOnClickListener(v -> side.setVisibility(View.GONE));
        head.addView(close);
        side.addView(head);
        ListView list = new ListView(a);
        list.setDivider(null);
        list.setDividerHeight(a.dp(5));
        groups = new MonGroups(a, dex, GuideEntry.columns(), true);
        list.setAdapter(groups);
        list.setOnItemClickListener((p, v, pos, id) -> a.openEntry(groups.mon(pos), (String) side.getTag()));
        side.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        side.setVisibility(View.GONE);
        body.addView(side, new LinearLayout.LayoutParams(a.dp(340), ViewGroup.LayoutParams.MATCH_PARENT));
        root.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        open(saved());
    }

    /** The map kept in prefs, else the first of the saved region, else the first. */
    Dex.MapInfo saved() {
        String id = Base.prefs.getString("map", null);
        String region = Base.prefs.getString("region", MainActivity.REGIONS[0]);
        Dex.MapInfo first = null;
        for (Dex.MapInfo m : dex.maps()) {
            if (m.id.equals(id)) return m;
            if (first == null && m.region.equals(region)) first = m;
        }
        return first != null ? first : dex.maps().get(0);
    }

    Dex.MapInfo byId(String id) {
        for (Dex.MapInfo m : dex.maps()) if (m.id.equals(id)) return m;
        return null;
    }

    /** Shows a map, or the download offer of its region while that is missing. */
    void open(Dex.MapInfo m) {
        if (m == null) return;
        current = m;
        Base.prefs.edit().putString("map", m.id).apply();
        pickMap.setText(m.name + " \u25be");
        side.setVisibility(View.GONE);
        Regions.Region region = Regions.of(a, m.region);
        Bitmap image = region != null && !Regions.has(a, region) ? null : dex.mapImage(m);
        // An installed region whose image won't load is offered again.
        offer.show(region, region != null && image == null);
        map.show(m, image, dex.shapes(m.id), dex.markers(m.id));
        refresh();
    }

    /** Markers and the areas the filters leave, from the current filters. */
    void refresh() {
        map.markers = Base.filters.markers;
        map.matching = Base.filters.narrowing() ? dex.placesMatching(Base.filters) : null;
        map.invalidate();
        if (side.getVisibility() == View.VISIBLE) list((String) side.getTag());
    }

    void regionsChanged() {
        open(current);
    }

    Object[] save() {
        return new Object[] {current.id};
    }

    void restore(Object[] state) {
        open(byId((String) state[0]));
    }

    /** Opens the place's map, marks its area or point and centres on it. */
    void showPlace(Dex.Place p) {
        Dex.MapInfo m = byId(p.mapId);
        if (m == null) return;
        open(m);   // which clears the marks
        if (p.areaId != null) {
            for (Dex.Shape s : map.shapes)
                if (p.areaId.equals(s.id)) {
                    map.marked.add(s);
                    map.centreOn(centre(s.xs), centre(s.ys));
                }
        } else {
            map.point = new float[] {p.x, p.y};
            map.centreOn(p.x, p.y);
        }
    }

    /** Opens the map holding most of the species' places and marks them. */
    void showMon(Dex.Mon mon) {
        Set<String> keys = new HashSet<>();
        for (Dex.Row r : dex.rowsFor(mon, Base.filters)) if (r.locKey != null) keys.add(r.locKey);
        Dex.MapInfo m = byId(dex.bestMapFor(keys));
        if (m == null) {
            a.toast(mon.name + " isn't on any map");
            return;
        }
        open(m);   // which clears the marks
        for (Dex.Shape s : map.shapes) if (s.locKey != null && keys.contains(s.locKey)) map.marked.add(s);
        map.invalidate();
    }

    /** A tap on the map: a switch opens its map, an area goes to the host or the list beside. */
    void tapped(Dex.Shape s) {
        if (s.target != null) {
            a.leaving();
            open(byId(s.target));
            return;
        }
        map.marked.clear();
        map.marked.add(s);
        map.point = null;
        map.invalidate();
        if (a.placePicked(s)) return;
        sideTitle.setText(s.name);
        side.setTag(s.locKey);
        side.setVisibility(View.VISIBLE);
        list(s.locKey);
    }

    void list(String locKey) {
        groups.set(dex.rowsAt(locKey, Base.filters));
    }

    static float centre(float[] v) {
        float lo = Float.MAX_VALUE, hi = -Float.MAX_VALUE;
        for (float f : v) {
            lo = Math.min(lo, f);
            hi = Math.max(hi, f);
        }
        return (lo + hi) / 2;
    }

    /** The map image with its shapes and markers, panned and zoomed; map pixels to screen by scale and (tx, ty). */
    final class MapView extends View {
        Dex.MapInfo info;
        Bitmap image;
        List<Dex.Shape> shapes = new ArrayList<>();
        List<Dex.Marker> markerList = new ArrayList<>();
        /** Areas marked by a tap, a place or a species. */
        final List<Dex.Shape> marked = new ArrayList<>();
        /** A marked point, or null. */
        float[] point;
        boolean markers = true;
        /** Location keys the filters leave, or null while they don't narrow. */
        Set<String> matching;
        float scale = 1, tx, ty;
        /** Whether the map sits as fit() placed it, so that a size change fits it again. */
        boolean fitted;
        final float dp;
        final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG), line = new Paint(Paint.ANTI_ALIAS_FLAG),
                text = new Paint(Paint.ANTI_ALIAS_FLAG);
        final GestureDetector gestures;
        final ScaleGestureDetector pinch;

        MapView(Base a) {
            super(a);
            dp = a.getResources().getDisplayMetrics().density;
            line.setStyle(Paint.Style.STROKE);
            text.setTextSize(12 * dp);
            text.setTextAlign(Paint.Align.CENTER);
            gestures = new GestureDetector(a, new GestureDetector.SimpleOnGestureListener() {
                public boolean onDown(MotionEvent e) { return true; }
                public boolean onScroll(MotionEvent d, MotionEvent e2, float dx, float dy) {
                    panBy(-dx, -dy);
                    return true;
                }
                public boolean onSingleTapConfirmed(MotionEvent e) {
                    tap(e.getX(), e.getY());
                    return true;
                }
                public boolean onDoubleTap(MotionEvent e) {
                    zoomBy(2, e.getX(), e.getY());
                    return true;
                }
            });
            pinch = new ScaleGestureDetector(a, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                public boolean onScale(ScaleGestureDetector d) {
                    zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                    return true;
                }
            });
        }

        void show(Dex.MapInfo m, Bitmap image, List<Dex.Shape> shapes, List<Dex.Marker> markers) {
            boolean other = info != m;
            info = m;
            this.image = image;
            this.shapes = shapes;
            markerList = markers;
            marked.clear();
            point = null;
            if (other) fit();
            invalidate();
        }

        /** The whole map in view. */
        void fit() {
            if (info == null || getWidth() == 0) return;
            scale = Math.min(getWidth() / (float) info.width, getHeight() / (float) info.height);
            tx = (getWidth() - info.width * scale) / 2;
            ty = (getHeight() - info.height * scale) / 2;
            fitted = true;
            invalidate();
        }

        void centreOn(float x, float y) {
            if (getWidth() == 0) {
                post(() -> centreOn(x, y));
                return;
            }
            tx = getWidth() / 2f - x * scale;
            ty = getHeight() / 2f - y * scale;
            fitted = false;
            invalidate();
        }

        void panBy(float dx, float dy) {
            tx += dx;
            ty += dy;
            fitted = false;
            invalidate();
        }

        /** Keeps screen point (cx, cy) in place; at most 8 dp per map pixel. */
        void zoomBy(float f, float cx, float cy) {
            float ns = Math.max(0.05f, Math.min(8 * dp, scale * f));
            tx = cx - (cx - tx) * (ns / scale);
            ty = cy - (cy - ty) * (ns / scale);
            scale = ns;
            fitted = false;
            invalidate();
        }

        /** The shape under a screen point, a switch before an area. */
        void tap(float x, float y) {
            float mx = (x - tx) / scale, my = (y - ty) / scale;
            Dex.Shape hit = null;
            for (Dex.Shape s : shapes)
                if (Dex.inside(s.xs, s.ys, mx, my) && (hit == null || s.target != null)) hit = s;
            if (hit != null) tapped(hit);
        }

        @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
            if (ow == 0 || fitted) fit();
            else {   // the point at the centre stays there
                tx += (w - ow) / 2f;
                ty += (h - oh) / 2f;
            }
        }

        @Override public boolean onTouchEvent(MotionEvent e) {
            pinch.onTouchEvent(e);
            if (!pinch.isInProgress()) gestures.onTouchEvent(e);
            return true;
        }

        Path outline(Dex.Shape s) {
            Path p = new Path();
            for (int i = 0; i < s.xs.length; i++) {
                float x = tx + s.xs[i] * scale, y = ty + s.ys[i] * scale;
                if (i == 0) p.moveTo(x, y);
                else p.lineTo(x, y);
            }
            p.close();
            return p;
        }

        @Override protected void onDraw(Canvas c) {
            c.drawColor(0xff1b1b22);
            if (info == null) return;
            RectF dst = new RectF(tx, ty, tx + info.width * scale, ty + info.height * scale);
            if (image != null) c.drawBitmap(image, null, dst, null);
            else {
                fill.setColor(0xff2c2c36);
                c.drawRect(dst, fill);
            }
            for (Dex.Shape s : shapes) {
                Path p = outline(s);
                boolean on = marked.contains(s), passes = matching != null && s.locKey != null && matching.contains(s.locKey);
                if (on || passes) {
                    fill.setColor(on ? 0x8080CBC4 : 0x60B39DDB);
                    c.drawPath(p, fill);
                }
                line.setStrokeWidth((on ? 3 : 1.5f) * dp);
                line.setColor(s.target != null ? 0xffffcc80 : on ? MainActivity.TEAL : 0xccffffff);
                c.drawPath(p, line);
                if (s.target != null) {
                    text.setColor(0xffffcc80);
                    c.drawText(s.name, tx + centre(s.xs) * scale, ty + centre(s.ys) * scale, text);
                }
            }
            if (markers)
                for (Dex.Marker m : markerList) {
                    float x = tx + m.x * scale, y = ty + m.y * scale;
                    fill.setColor(0xffffffff);
                    c.drawCircle(x, y, 4 * dp, fill);
                    text.setColor(0xffffffff);
                    c.drawText(m.label, x, y - 8 * dp, text);
                }
            if (point != null) {
                fill.setColor(MainActivity.TEAL);
                c.drawCircle(tx + point[0] * scale, ty + point[1] * scale, 8 * dp, fill);
            }
        }
    }
}
