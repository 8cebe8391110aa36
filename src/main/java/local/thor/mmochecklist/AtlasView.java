/*
 * Draws map images laid out in one shared coordinate space, lets the user pan and zoom them, and
 * reports taps on pins, labels or maps to a listener. A transform of scale plus translation (tx,
 * ty) maps map pixels to screen pixels. Gestures, fit and setYou change that transform, and all
 * drawing and hit-testing read it. Each frame draws the images, then rebuilds the pin groups and
 * label rectangles that tap hit-tests against, so a tap always matches what the last frame drew.
 * Images are decoded one at a time on a background thread at a power-of-two sample size, and the
 * main thread stores them in an LRU cache.
 */
package local.thor.mmochecklist;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

/**
 * Pan/zoom canvas of placed map images with clustered pins, map labels and
 * the player marker.
 */
final class AtlasView extends View {
    /**
     * A map placed at offset (x, y) in the shared coordinate space, in map pixels; it spans m.w by
     * m.h from there.
     */
    static final class Placed {
        AtlasScreen.AMap m; float x, y;
        Placed(AtlasScreen.AMap m, float x, float y) { this.m = m; this.x = x; this.y = y; }
    }

    /**
     * Drawing order: later entries paint over earlier ones, which is why tap searches from the
     * end.
     */
    final List<Placed> placed = new ArrayList<>();
    /** Pin kinds shown. */
    final Set<String> layers = new HashSet<>();
    /** The selected map, outlined when drawn. */
    AtlasScreen.AMap selected; boolean interior;
    /** The map the player is on, and the position within it. */
    AtlasScreen.AMap you; float youX, youY;
    /** Told of visibility changes; given null when detached. */
    Consumer<Boolean> shown;

    /**
     * minScale is recomputed by fit. dp is the display density, used to size things in dp.
     */
    float scale = 1, minScale = 0.02f, dp; // physical pixels per map pixel
    /**
     * Screen position of map point (0, 0): a map point (x, y) lands at (tx + x * scale, ty + y *
     * scale).
     */
    float tx, ty;

    /**
     * The budget is 48 << 20 bytes, counted by each bitmap's byte count. Keys have the form
     * "image/sampleSize".
     */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(48 << 20) {
        protected int sizeOf(String k, Bitmap b) { return b.getByteCount(); }
    };
    /**
     * Keys whose decode is queued or running. It is only touched on the main thread, in bitmap and
     * in the posted completion.
     */
    final Set<String> loading = new HashSet<>();
    /**
     * A single thread, so decodes run one at a time in request order.
     */
    final ExecutorService decoder =
        Executors.newSingleThreadExecutor();
    final Handler main = new Handler(Looper.getMainLooper());

    final Paint image = new Paint();
    final Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);

    /** Drawn labels as { bounds, map }, for tap hit-testing. */
    final List<Object[]> labels = new ArrayList<>();
    Listener listener;
    /**
     * Optional file names indexed by image number; an index outside the array uses the number
     * itself as the file name.
     */
    String[] pics;

    interface Listener {
        void tappedMap(AtlasScreen.AMap m);
        void tappedCluster(List<Placed> maps, List<AtlasScreen.Pin> pins);
        void tappedPin(AtlasScreen.AMap m, AtlasScreen.Pin p);
    }

    AtlasView(Context ctx, Dex dex) {
        super(ctx);
        this.dex = dex;
        dp = ctx.getResources().getDisplayMetrics().density;
        text.setTextAlign(Paint.Align.CENTER);
        line.setStyle(Paint.Style.STROKE);
        gestures = new GestureDetector(ctx, new GestureDetector.SimpleOnGestureListener() {
            public boolean onDown(MotionEvent e) { return true; }
            // Subtracting the scroll distance moves the content with the finger.
            public boolean onScroll(MotionEvent d, MotionEvent e2, float dx, float dy) {
                tx -= dx; ty -= dy;
                invalidate();
                return true;
            }
            // A confirmed tap waits out the double-tap window, so a double tap zooms without also
            // selecting.
            public boolean onSingleTapConfirmed(MotionEvent e) {
                tap(e.getX(), e.getY());
                return true;
            }
            public boolean onDoubleTap(MotionEvent e) {
                zoomBy(2, e.getX(), e.getY());
                return true;
            }
        });
        pinch = new ScaleGestureDetector(ctx,
            new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            public boolean onScale(ScaleGestureDetector d) {
                zoomBy(d.getScaleFactor(), d.getFocusX(), d.getFocusY());
                return true;
            }
        });
    }

    final Dex dex;
    final GestureDetector gestures;
    final ScaleGestureDetector pinch;

    /**
     * While a pinch runs, the one-finger detector is skipped so focus movement is not also read as
     * a scroll.
     */
    @Override public boolean onTouchEvent(MotionEvent e) {
        pinch.onTouchEvent(e);
        if (!pinch.isInProgress()) gestures.onTouchEvent(e);
        return true;
    }

    /**
     * Keeps screen point (cx, cy) fixed. With scale 1, f 2, cx 100 and tx 0, ns is 2 and tx
     * becomes 100 - 100 * 2 = -100, so map x 100 stays at screen x 100.
     */
    void zoomBy(float f, float cx, float cy) {
        float ns = Math.max(minScale, Math.min(dp * 4, scale * f)); // at most 4 dp per map pixel
        tx = cx - (cx - tx) * (ns / scale);
        ty = cy - (cy - ty) * (ns / scale);
        scale = ns;
        invalidate();
    }

    /** Zoom in dp per map pixel. */
    float zoom() { return scale / dp; }

    void show(List<Placed> list, AtlasScreen.AMap pick, int[] tile, boolean inside) {
        placed.clear();
        placed.addAll(list);
        selected = pick;
        interior = inside;
        // Before the first layout the width is zero and fit would return at once, so the fit is
        // posted to run after layout.
        if (getWidth() == 0) post(() -> fit(tile)); else fit(tile);
    }

    /** Fit everything, then centre on the selected map or on the given offset within it. */
    void fit(int[] tile) {
        if (placed.isEmpty() || getWidth() == 0) return;

        // Bounding box of every placed map, in map pixels.
        float x0 = Float.MAX_VALUE, y0 = Float.MAX_VALUE, x1 = -Float.MAX_VALUE, y1 = -Float.MAX_VALUE;
        for (Placed p : placed) {
            x0 = Math.min(x0, p.x); y0 = Math.min(y0, p.y);
            x1 = Math.max(x1, p.x + p.m.w); y1 = Math.max(y1, p.y + p.m.h);
        }
        float margin = 24 * dp;
        float w = getWidth(), h = getHeight();
        // The scale that fits the whole box inside a 24 dp margin, capped at 2 dp per map pixel
        // for interiors or 0.8 dp otherwise, never below 0.012 dp. With dp 2, a 1000 px view and a
        // 10000 px wide box: (1000 - 96) / 10000 = 0.0904.
        minScale = Math.max(dp * .012f,
            Math.min(Math.min((w - 2 * margin) / (x1 - x0),
                              (h - 2 * margin) / (y1 - y0)), dp * (interior ? 2 : .8f)));

        Placed pick = null;
        // If a map is placed twice, the last placement wins.
        if (selected != null)
            for (Placed p : placed) if (p.m == selected) pick = p;
        float want = minScale;
        if (pick != null) {
            // Fit the selected map with a 30 dp margin on each side.
            float fitTown = Math.min(
                (w - 30 * dp * 2) / pick.m.w, (h - 30 * dp * 2) / pick.m.h);
            // Capped at 1.45 dp per map pixel so small maps are not enlarged too far.
            want = Math.min(fitTown, 1.45f * dp);
        }
        // With an offset, the zoom is held between 0.85 and 2.5 dp per map pixel, even below
        // minScale. Without one, it never goes below minScale.
        scale = tile != null ? Math.min(2.5f * dp, Math.max(.85f * dp, want))
                             : Math.max(minScale, want);

        float cx, cy;
        if (tile != null && pick != null) {
            // Centre on the given offset within the selected map.
            cx = pick.x + tile[0]; cy = pick.y + tile[1];
        } else if (pick != null) {
            // No offset: centre on the selected map.
            cx = pick.x + pick.m.w / 2f; cy = pick.y + pick.m.h / 2f;
        } else { cx = (x0 + x1) / 2; cy = (y0 + y1) / 2; }
        // Puts map point (cx, cy) at the centre of the view.
        tx = w / 2 - cx * scale;
        ty = h / 2 - cy * scale;
        invalidate();
    }

    @Override protected void onSizeChanged(int w, int h, int ow, int oh) {
        // Only the first real size fits the view; later resizes keep the user's pan and zoom.
        if (ow == 0) fit(null);
    }

    @Override protected void onDraw(Canvas c) {
        c.drawColor(0xff1b1b22);
        // Filtering only smooths drawing that is scaled down.
        image.setFilterBitmap(scale < 1);
        // Largest power-of-two sample size, up to 16, that the zoom allows.
        int want = 1; while (want < 16 && scale * want * 2 <= 1) want *= 2;
        RectF dst = new RectF();
        for (Placed p : placed) {
            dst.set(tx + p.x * scale, ty + p.y * scale,
                tx + (p.x + p.m.w) * scale, ty + (p.y + p.m.h) * scale);
            // Maps fully off screen are skipped, so their bitmaps are never requested.
            if (dst.right < 0 || dst.bottom < 0 ||
                dst.left > getWidth() || dst.top > getHeight()) continue;
            // bitmap may return a different sample size of the same image, or null while nothing
            // is decoded yet; null draws a flat rectangle.
            Bitmap b = bitmap(p.m.im, want);
            if (b != null) c.drawBitmap(b, null, dst, image);
            else { fill.setColor(0xff2c2c36); c.drawRect(dst, fill); }
        }
        // Selection outline, except on a single interior map.
        if (selected != null && (!interior || placed.size() > 1)) for (Placed p : placed)
            if (p.m == selected) {
                line.setColor(0xffb39ddb); line.setStrokeWidth(3 * dp);
                c.drawRect(tx + p.x * scale, ty + p.y * scale,
                    tx + (p.x + p.m.w) * scale, ty + (p.y + p.m.h) * scale, line);
            }

        // Drawn after all images so they stay on top. drawPins and drawLabels also refresh the
        // groups and labels that tap reads.
        drawPins(c);
        drawLabels(c);
        drawYou(c);
    }

    /** The player marker at its position within its map. */
    void drawYou(Canvas c) {
        Placed p = placedOf(you);
        // Nothing is drawn when the player's map is unset or not placed.
        if (p == null) return;
        float cx = tx + (p.x + youX) * scale, cy = ty + (p.y + youY) * scale;
        float r = Math.max(7 * dp, scale * 8); // ~16 map px wide
        fill.setColor(0xffff7043);            // deep orange
        c.drawCircle(cx, cy, r, fill);
        line.setColor(0xffffffff); line.setStrokeWidth(2.5f * dp);
        c.drawCircle(cx, cy, r, line);
    }

    /**
     * Matches by identity and returns the first placement.
     */
    Placed placedOf(AtlasScreen.AMap m) {
        if (m == null) return null;
        for (Placed p : placed) if (p.m == m) return p;
        return null;
    }

    /** Move the player marker; recentre if it is out of frame. */
    void setYou(AtlasScreen.AMap m, float sx, float sy) {
        you = m; youX = sx; youY = sy;
        Placed p = placedOf(m);
        float margin = 48 * dp;
        if (p != null && getWidth() > 0) {
            float x = tx + (p.x + sx) * scale, y = ty + (p.y + sy) * scale;
            // The view recentres only when the marker is in the 48 dp edge band or off screen; the
            // zoom is left unchanged.
            if (x < margin || y < margin || x > getWidth() - margin || y > getHeight() - margin) {
                tx = getWidth() / 2f - (p.x + sx) * scale;
                ty = getHeight() / 2f - (p.y + sy) * scale;
            }
        }
        invalidate();
    }

    @Override public void onVisibilityAggregated(boolean on) {
        super.onVisibilityAggregated(on);
        // Reports the combined visibility, which takes the view's ancestors into account.
        if (shown != null) shown.accept(on);
    }

    void drawLabels(Canvas c) {
        // Cleared every frame so taps only hit labels from the latest frame.
        labels.clear();
        // A single interior map gets no labels.
        if (interior && placed.size() <= 1) return;
        text.setTextSize(12 * dp);
        List<RectF> drawn = new ArrayList<>();
        Set<String> named = new HashSet<>();
        List<Placed> ordered = new ArrayList<>(placed);
        // Non-route maps come first, then larger area first. Since a label that overlaps an
        // earlier one is dropped, bigger maps claim space first.
        ordered.sort((a, b) -> {
            boolean ra = a.m.name.startsWith("Route"), rb = b.m.name.startsWith("Route");
            if (ra != rb) return ra ? 1 : -1;
            return Integer.compare(b.m.w * b.m.h, a.m.w * a.m.h);
        });
        // Below 0.13 dp per map pixel.
        boolean zoomedOut = zoom() < 0.13f;
        for (Placed p : ordered) {
            String label = interior
                ? (p.m.roomLabel != null ? p.m.roomLabel : p.m.name)
                : p.m.title();
            // Skip repeated names, and routes when zoomed out; room labels always show.
            if (p.m.roomLabel == null
                    && (interior && named.contains(p.m.name)
                    || zoomedOut && (p.m.name.startsWith("Route ") || named.contains(p.m.name)))) continue;
            float cx = tx + (p.x + p.m.w / 2f) * scale;
            float cy = ty + (p.y + p.m.h / 2f) * scale;
            // Labels are centred on their map and dropped when that centre is off screen, even if
            // part of the map shows.
            if (cx < 0 || cy < 0 || cx > getWidth() || cy > getHeight()) continue;
            // The text plus 7 dp of padding on each side; the height is a fixed 20 dp.
            float tw = text.measureText(label) + 14 * dp;
            RectF r = new RectF(cx - tw / 2, cy - 10 * dp, cx + tw / 2, cy + 10 * dp);
            // Skip a label that overlaps one already drawn.
            boolean clash = false;
            for (RectF d : drawn) if (RectF.intersects(d, r)) { clash = true; break; }
            if (clash) continue;
            drawn.add(r); labels.add(new Object[] { r, p.m });
            named.add(p.m.name);
            fill.setColor(0xe6f2eedf);
            c.drawRoundRect(r, 6 * dp, 6 * dp, fill);
            text.setColor(0xff2a2a2a);
            c.drawText(label, cx, cy + 4 * dp, text);
        }
    }

    /** Whether a pin's layer is on and the zoom allows it. */
    boolean pinShows(Placed p, AtlasScreen.Pin pin) {
        // The layer check comes first, so a disabled layer hides pins even on the selected map.
        if (!layers.contains(pin.k)) return false;
        // Interior views and the selected map show every enabled pin.
        if (interior || p.m == selected) return true;
        // Zoomed far out only warps show; trainers need a closer zoom.
        if (zoom() < 0.125f && !pin.k.equals("warp")) return false;
        // At 0.2 dp per map pixel, warps and other kinds show but trainers do not; at 0.3, all
        // enabled kinds show.
        return !pin.k.equals("trainer") || zoom() >= 0.26f;
    }

    /** Screen-space clusters of pins. */
    static final class Group { float x, y; final List<Placed> maps = new ArrayList<>();
        final List<AtlasScreen.Pin> pins = new ArrayList<>(); }
    final List<Group> groups = new ArrayList<>();

    /**
     * Greedy clustering in screen pixels: each visible pin joins the first group whose centre lies
     * within 25 dp, or starts a new group at its own position. Group centres never move, so the
     * pin order decides which pin anchors each group.
     */
    void group() {
        groups.clear();
        float cell = 25 * dp, bleed = 11 * dp;
        List<Object[]> hits = new ArrayList<>();
        for (Placed p : placed) for (AtlasScreen.Pin pin : p.m.pins) {
            if (!pinShows(p, pin)) continue;
            float sx = tx + (p.x + pin.x) * scale, sy = ty + (p.y + pin.y) * scale;
            // The bleed equals the pin circle radius, so pins just past the edge still draw their
            // visible part.
            if (sx < -bleed || sy < -bleed || sx > getWidth() + bleed || sy > getHeight() + bleed)
                continue;
            hits.add(new Object[] { p, pin, sx, sy });
        }
        // Dive and surfacing points first, then warps, then the rest.
        hits.sort((a, b) -> Integer.compare(rank((AtlasScreen.Pin) a[1]), rank((AtlasScreen.Pin) b[1])));
        for (Object[] h : hits) {
            float sx = (float) h[2], sy = (float) h[3];
            Group g = null;
            for (Group c : groups) if (Math.hypot(c.x - sx, c.y - sy) < cell) { g = c; break; }
            if (g == null) { g = new Group(); g.x = sx; g.y = sy; groups.add(g); }
            g.maps.add((Placed) h[0]); g.pins.add((AtlasScreen.Pin) h[1]);
        }
    }

    static int rank(AtlasScreen.Pin p) {
        // Compares the description text for rank 0 and the kind for warps; lower ranks sort first.
        return "Dive location".equals(p.d) || "Surfacing point".equals(p.d) ? 0
             : (p.k.equals("warp") ? 1 : 2);
    }

    void drawPins(Canvas c) {
        group();
        float big = 11 * dp;
        for (Group g : groups) {
            // The first pin has the lowest rank, so it sets the group's colour and glyph.
            AtlasScreen.Pin tip = g.pins.get(0);
            boolean crowd = g.pins.size() > 1;
            int col = crowd ? 0xffffffff : AtlasScreen.pinColor(tip.k);
            fill.setColor(crowd ? 0xff294a38 : 0xff23272d);
            c.drawCircle(g.x, g.y, big, fill);
            line.setColor(crowd ? 0xfffbf8ed : col); line.setStrokeWidth(1.5f * dp);
            c.drawCircle(g.x, g.y, big, line);
            text.setColor(col);
            text.setTextSize(dp * (crowd ? 11 : 13));
            String glyph = crowd
                ? (tip.k.equals("warp") ? "↗" + g.pins.size() : String.valueOf(g.pins.size()))
                : AtlasScreen.glyph(tip.k);
            c.drawText(glyph, g.x, g.y + 4 * dp, text);
        }
    }

    void tap(float x, float y) {
        // The nearest group centre within 18 dp wins; on a tie the earlier group is kept.
        float slop = 18 * dp, best = slop;
        Group hit = null;
        for (Group g : groups) {
            float d = (float) Math.hypot(g.x - x, g.y - y);
            if (d < best) { best = d; hit = g; }
        }
        // Pins first, then labels, then the map under the point.
        if (hit != null && listener != null) {
            // A larger group reports parallel lists, where maps.get(i) holds pins.get(i).
            if (hit.pins.size() == 1) listener.tappedPin(hit.maps.get(0).m, hit.pins.get(0));
            else listener.tappedCluster(hit.maps, hit.pins);
            return;
        }
        for (Object[] l : labels)
            if (((RectF) l[0]).contains(x, y)) {
                if (listener != null) listener.tappedMap((AtlasScreen.AMap) l[1]);
                return;
            }
        // Inverts the transform to get map pixels.
        float mx = (x - tx) / scale, my = (y - ty) / scale;
        // Painter order: the map drawn last is on top.
        for (int i = placed.size() - 1; i >= 0; i--) {
            Placed p = placed.get(i);
            if (mx >= p.x && my >= p.y && mx < p.x + p.m.w && my < p.y + p.m.h) {
                if (listener != null) listener.tappedMap(p.m);
                return;
            }
        }
    }

    /**
     * Returns the bitmap cached for this image and sample size. On a miss it queues one decode,
     * and the posted completion caches the result and redraws.
     */
    Bitmap bitmap(int im, int level) {
        String key = im + "/" + level;
        Bitmap b = cache.get(key);
        if (b != null) return b;
        // Fall back to another cached sample size of this image while decoding.
        for (int l = 1; l <= 16; l *= 2) {
            Bitmap c = cache.get(im + "/" + l);
            if (c != null) b = c;
        }
        // add returns false when this key is already pending, so the decode is never queued twice.
        if (!loading.add(key)) return b;
        decoder.execute(() -> {
            Bitmap out = null;
            try (InputStream in = dex.assets.open(
                    "atlas/" + (pics != null && im < pics.length ? pics[im] : im) + ".webp")) {
                BitmapFactory.Options o = new BitmapFactory.Options();
                o.inSampleSize = level;
                // RGB_565 uses two bytes per pixel and drops alpha.
                o.inPreferredConfig = Bitmap.Config.RGB_565;
                out = BitmapFactory.decodeStream(in, null, o);
            } catch (Exception ignored) {}
            final Bitmap done = out;
            // Posted to the main thread so loading and cache change only where onDraw reads them.
            main.post(() -> { loading.remove(key); if (done != null) { cache.put(key, done); invalidate(); } });
        });
        return b;
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Interrupts a running decode and drops queued ones.
        decoder.shutdownNow();
        // null marks detachment, apart from true or false visibility.
        if (shown != null) shown.accept(null);
    }
}
