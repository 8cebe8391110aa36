/*
 * Builds the filter editing view over the shared Base.filters object and keeps the two in step.
 * The constructor lays out the search bar and a scrolling body once. refresh() rebuilds the whole
 * body from the current state, and is called again whenever many chips change at once (Clear all,
 * Now). A single chip tap restyles only that chip, and every edit ends with base.filtersChanged().
 * Flow is the wrapping container that holds each group's chips.
 */
package local.thor.mmochecklist;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;

import java.util.Locale;

/** The Filters screen: a name search, a Clear all button, and a scrolling
 *  list of chip groups in two columns. */
final class FiltersScreen {
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    final Base base;
    final LinearLayout root;
    final EditText name;
    final LinearLayout body;

    FiltersScreen(Base base) {
        this.base = base;
        root = base.vbox();

        LinearLayout search = base.hbox();
        search.setGravity(Gravity.CENTER_VERTICAL);
        search.setPadding(base.dp(16), base.dp(6), base.dp(8), base.dp(6));
        search.setBackgroundColor(0xFF1E1E2A);
        name = new EditText(base);
        name.setHint("Search by name");
        name.setSingleLine();
        name.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_FILTER
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        name.setImeOptions(EditorInfo.IME_ACTION_DONE
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        name.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            public void onTextChanged(CharSequence s, int a, int b, int c) {}
            public void afterTextChanged(Editable s) {
                // Stops a loop: refresh() calls setText with the stored name, which fires this
                // watcher, and equal text returns here without reporting a change.
                if (s.toString().equals(Base.filters.name)) return;
                Base.filters.name = s.toString();
                base.filtersChanged();
            }
        });
        // Zero width with weight 1 gives the field all the width the Clear all button leaves.
        search.addView(name, new LinearLayout.LayoutParams(0, WRAP, 1));
        Button clear = base.button("Clear all");
        clear.setOnClickListener(v -> {
            Base.filters.clear();
            base.filtersChanged();
            // Clear resets every chip, so the body is rebuilt rather than restyled chip by chip.
            refresh();
        });
        search.addView(clear);
        root.addView(search);

        ScrollView scroll = new ScrollView(base);
        body = base.vbox();
        body.setPadding(base.dp(12), base.dp(6), base.dp(12), base.dp(12));
        scroll.addView(body);
        // Zero height with weight 1 gives the scroll view whatever height the search bar leaves.
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));

        refresh();
    }

    void refresh() {
        // Sets the text only when it differs, which keeps the watcher quiet and leaves text being
        // typed alone.
        if (!name.getText().toString().equals(Base.filters.name))
            name.setText(Base.filters.name);
        // Everything below the search bar is rebuilt, so chip views from the previous call are
        // discarded.
        body.removeAllViews();

        LinearLayout legend = base.hbox();
        legend.setGravity(Gravity.CENTER_VERTICAL);
        legend.addView(dim(base.label("Tap a chip:  ", 13, false, 0)));
        // The legend order mirrors Group.cycle: off, show only, hide, then back to off.
        legend.addView(base.chip("off", Filters.OFF));
        legend.addView(dim(base.label("  →  ", 13, false, 0)));
        legend.addView(base.chip("show only", Filters.ONLY));
        legend.addView(dim(base.label("  →  ", 13, false, 0)));
        legend.addView(base.chip("hide", Filters.HIDE));
        legend.addView(dim(base.label("  →  off", 13, false, 0)));
        body.addView(legend);

        // Two panes side by side.
        LinearLayout panes = base.hbox();
        LinearLayout left = base.vbox(), right = base.vbox();
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, WRAP, 1);
        // The right margin goes on the left pane only, giving a single gap between the two
        // columns.
        lp.rightMargin = base.dp(12);
        panes.addView(left, lp);
        panes.addView(right, new LinearLayout.LayoutParams(0, WRAP, 1));
        body.addView(panes);

        group(left, Base.filters.type, null);
        group(left, Base.filters.rarity, null);
        // group() draws nothing for a disabled facet.
        group(left, Base.filters.ev, null);
        // The marker switch is only offered when there is a map tab.
        if (!base.hasTab("map")) {
            // Without a map tab, the switch is skipped and the right column is filled the same
            // way.
            rightColumn(right);
            return;
        }
        Switch markers = new Switch(base);
        markers.setText("City and POI markers");
        markers.setTextSize(16);
        markers.setChecked(Base.filters.markers);
        markers.setPadding(0, base.dp(14), 0, 0);
        markers.setOnCheckedChangeListener((b, on) -> {
            Base.filters.markers = on;
            base.filtersChanged();
        });
        left.addView(markers);
        rightColumn(right);
    }

    void rightColumn(LinearLayout right) {
        group(right, Base.filters.method, null);
        // "Now" sets Time of day and Season from the clock; built-in games only.
        Button now = Base.game.builtIn() ? base.button("Now") : null;
        if (now != null) now.setOnClickListener(v -> {
            Base.filters.now(System.currentTimeMillis());
            base.filtersChanged();
            // now() replaces all Time of day and Season selections, so the body is rebuilt to show
            // them.
            refresh();
        });
        group(right, Base.filters.time, now);
        group(right, Base.filters.season, null);
    }

    void group(LinearLayout body, Filters.Group g, View action) {
        // Disabled groups draw neither a heading nor chips, even if they hold selections.
        if (!g.enabled) return;
        LinearLayout head = base.hbox();
        head.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = base.label(g.label.toUpperCase(Locale.US), 15, true, 10);
        heading.setTextColor(0xFFB39DDB);
        head.addView(heading, new LinearLayout.LayoutParams(0, WRAP, 1));
        if (action != null) head.addView(action);
        body.addView(head);
        Flow row = new Flow(base, base.dp(5));
        for (String v : g.values) {
            TextView chip = base.chip(v, g.get(v));
            chip.setOnClickListener(c -> {
                // Each lambda captures its own g, v and chip. The tap cycles the state and
                // restyles only this chip, so no refresh is needed.
                g.cycle(v);
                base.styleChip(chip, g.get(v));
                base.filtersChanged();
            });
            row.addView(chip);
        }
        body.addView(row);
    }

    TextView dim(TextView t) {
        t.setAlpha(0.6f);
        return t;
    }

    /** Wrapping row layout: chips flow left to right and break to new lines
     *  as needed. */
    static final class Flow extends ViewGroup {
        final int gap;

        Flow(Context c, int gap) {
            super(c);
            this.gap = gap;
        }

        @Override
        protected void onMeasure(int wSpec, int hSpec) {
            // Each child is measured against the full width, so a chip wider than the row is
            // capped at it.
            int maxW = MeasureSpec.getSize(wSpec), x = 0, y = 0, rowH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                c.measure(MeasureSpec.makeMeasureSpec(maxW, MeasureSpec.AT_MOST),
                        MeasureSpec.UNSPECIFIED);
                // A line breaks only when it already holds a chip (x > 0), so the first chip of a
                // line is always placed. Example: width 300, gap 10, chips 120 wide. The second
                // chip ends at 250 and x becomes 260; the third would end at 380, so it starts a
                // new line at y = rowH + 10.
                if (x > 0 && x + c.getMeasuredWidth() > maxW) {
                    y += rowH + gap;
                    x = rowH = 0;
                }
                // The gap is added after every chip, including the last on a line; it only affects
                // the next overflow test.
                x += c.getMeasuredWidth() + gap;
                rowH = Math.max(rowH, c.getMeasuredHeight());
            }
            // Width always takes the spec size; height is the top of the last line plus that
            // line's tallest chip.
            setMeasuredDimension(maxW, y + rowH);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            // Repeats the measuring walk with the actual width, so chips land where onMeasure
            // counted them.
            int w = r - l, x = 0, y = 0, rowH = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View c = getChildAt(i);
                if (x > 0 && x + c.getMeasuredWidth() > w) {
                    y += rowH + gap;
                    x = rowH = 0;
                }
                c.layout(x, y, x + c.getMeasuredWidth(), y + c.getMeasuredHeight());
                x += c.getMeasuredWidth() + gap;
                rowH = Math.max(rowH, c.getMeasuredHeight());
            }
        }
    }
}
