/*
 * The constructor builds a bar with a search box, a match count and a category jump button, and
 * puts a `ListView` below it. Every text change calls `refresh()`. It rebuilds `lines`, a flat
 * list of category heading strings and the items that match, and tells the adapter. The adapter
 * renders headings and item rows as two recycled view types. Tapping an item calls `show()`, which
 * builds a scrolling dialog with the description, price, taught move and a locations table parsed
 * from the item's JSON `places` string.
 */
package local.thor.mmochecklist;

import android.graphics.drawable.BitmapDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

// The items list: a search box, every item grouped under its category, and a
// detail dialog per item with its price, taught move and locations.

final class ItemsScreen {
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    final Base base;
    final Dex dex;
    final EditText search;
    final LinearLayout root;
    final TextView count;
    /**
     * `refresh()` needs the list and its adapter, so the first explicit refresh runs only after
     * the adapter is set.
     */
    ListView list;

    final List<String> categories;
    // category headings (String) and items (Dex.Item) as shown in the list
    final List<Object> lines = new ArrayList<>();
    /**
     * Items in Dex order; each item's `category` is an index into `categories`.
     */
    final List<Dex.Item> all;

    ItemsScreen(Base b, Dex dex) {
        base = b;
        this.dex = dex;
        categories = dex.itemCategories();
        all = dex.items();
        
        root = b.vbox();

        LinearLayout bar = b.hbox();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(b.dp(16), b.dp(6), b.dp(8), b.dp(6));
        bar.setBackgroundColor(0xff1e1e2a);
        search = new EditText(b);
        // areas are only searchable when the data lists them
        search.setHint(placesListed(all) ? "Search items or areas" : "Search items");
        search.setSingleLine();
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int i, int c, int a) {}
            public void onTextChanged(CharSequence s, int i, int c, int a) {}
            public void afterTextChanged(Editable s) {
                refresh();
            }
        });
        // Weight 1 gives the search box all width the count and button leave.
        bar.addView(search, new LinearLayout.LayoutParams(0, WRAP, 1));
        count = dim(b.label("", 13, false, 0));
        count.setPadding(b.dp(8), 0, b.dp(8), 0);
        
        bar.addView(count);
        
        Button jump = b.button("Jump to category \u25be");
        jump.setOnClickListener(v -> b.pick("Jump to category", categories, which -> {
            // A heading is in `lines` only when at least one of its items matches. So -1 means the
            // filter hid that whole category, and the user gets a toast instead.
            int row = lines.indexOf(categories.get(which));
            if (row >= 0) list.setSelection(row);
            else
                b.toast("Nothing in " + categories.get(which) + " matches your search");
        }));
        
        bar.addView(jump);
        
        root.addView(bar);
        list = new ListView(b);
        list.setDivider(null);
        list.setPadding(b.dp(6), 0, b.dp(6), b.dp(12));
        list.setClipToPadding(false);
        list.setAdapter(new Adapter());
        list.setOnItemClickListener((p, v, pos, id) -> {
            // Only item rows react; headings are also disabled in the adapter.
            if (lines.get(pos) instanceof Dex.Item) show(b, dex, (Dex.Item) lines.get(pos));
        });
        
        root.addView(list, new LinearLayout.LayoutParams(MATCH, 0, 1));
        refresh();
    }

    // Lines = category headings, each followed by its items matching the search.
    // The count shows how many items matched.
    void refresh() {
        // "  poke  ball " becomes ["poke","ball"]. An empty box gives [""], which `matches()`
        // skips, so every item shows.
        String[] terms = search.getText().toString().toLowerCase(Locale.US).trim().split("\\s+");
        lines.clear();
        int total = 0;
        // The outer loop runs over categories, so groups follow category order while items keep
        // Dex order. Items whose category index is out of range are never listed.
        for (int c = 0; c < categories.size(); c++) {
            boolean heading = false;
            for (Dex.Item it : all) {
                if (it.category != c || !matches(it, terms)) continue;
                // The heading goes in lazily, just before the first match, so empty categories get
                // no heading.
                if (!heading) {
                    lines.add(categories.get(c));
                    heading = true;
                }
                lines.add(it);
                total++;
            }
        }
        count.setText(total + (total == 1 ? " item" : " items"));
        ((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
    }

    // every word has to turn up somewhere in the item's name, description or places
    boolean matches(Dex.Item it, String[] terms) {
        // All three texts are joined with spaces and lowercased, so the search is a
        // case-insensitive substring test; a missing description or places adds nothing.
        String hay = (it.name + " " + (it.description == null ? "" : it.description) + " "
                + (it.places == null ? "" : it.places)).toLowerCase(Locale.US);
        // Every term must be found; a single missing term rejects the item.
        for (String t : terms) if (!t.isEmpty() && !hay.contains(t)) return false;
        return true;
    }

    static boolean placesListed(List<Dex.Item> all) {
        for (Dex.Item it : all) if (it.places != null) return true;
        // True when any item has places. An empty list also counts as true.
        return all.isEmpty();
    }

    TextView dim(TextView view) {
        view.setAlpha(0.6F);
        return view;
    }

    final class Adapter extends BaseAdapter {
        public int getCount() {return lines.size();}
        public Object getItem(int i) {return lines.get(i);}
        public long getItemId(int i) {return i;}
        /**
         * Two view types keep recycled views separate, so a heading view never gets cast to a row.
         */
        public int getViewTypeCount() {return 2;}
        public int getItemViewType(int i) {return lines.get(i) instanceof String ? 0 : 1;}
        public boolean isEnabled(int i) {return lines.get(i) instanceof Dex.Item;}

        public View getView(int pos, View v, ViewGroup p) {
            Object line = lines.get(pos);
            if (line instanceof String) {
                // A recycled `v` here is always a heading `TextView`, because of the view type.
                TextView h = v != null ? (TextView) v : base.label("", 18, true, 0);
                h.setTextColor(0xffb39ddb);
                h.setPadding(base.dp(8), base.dp(16), base.dp(8), base.dp(4));
                h.setText(((String) line).toUpperCase(Locale.US));
                return h;
            }
            Dex.Item it = (Dex.Item) line;
            // Children are built in the order icon, name, description; the indexes below rely on
            // that order.
            LinearLayout row = (LinearLayout) v;
            if (row == null) {
                // icon, name, then the description cut to one line
                row = base.hbox();
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(base.dp(6), base.dp(4), base.dp(10), base.dp(4));
                row.setBackground(base.rounded(0xff3a3a3a, 4));
                ImageView ic = new ImageView(base);
                row.addView(ic, new LinearLayout.LayoutParams(base.dp(40), base.dp(40)));
                TextView n = base.label("", 16, true, 0);
                n.setTextColor(0xffffffff);
                n.setPadding(base.dp(8), 0, base.dp(8), 0);
                row.addView(n, new LinearLayout.LayoutParams(base.dp(200), WRAP));
                TextView d = dim(base.label("", 13, false, 0));
                d.setSingleLine();
                d.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(d, new LinearLayout.LayoutParams(0, WRAP, 1));
            }
            ((ImageView) row.getChildAt(0)).setImageBitmap(dex.itemIcon(it));
            ((TextView) row.getChildAt(1)).setText(it.name);
            ((TextView) row.getChildAt(2)).setText(it.description);
            return row;
        }
    }

    // an item explained: what it is, its price, which move it teaches and where to find it
    static void show(Base base, Dex dex, Dex.Item it) {
        LinearLayout ll = base.vbox();
        ll.setPadding(base.dp(20), base.dp(12), base.dp(20), base.dp(4));
        ll.addView(base.label(it.description != null ? it.description : "", 15, false, 0));

        // Zero or negative prices are left out. The format adds grouping, so 1500 shows as ¥1,500.
        if (it.price > 0)
            ll.addView(GuideEntry.dimmed(base.label("Price \u00a5" + String.format(Locale.US, "%,d", it.price), 14, false, 8)));

        // An item with no move, or a move name that Dex doesn't resolve, skips the whole section.
        Dex.Move m = it.move != null ? dex.move(it.move) : null;
        if (m != null) {
            TextView head = base.label("MOVE TAUGHT", 14, true, 12);
            head.setTextColor(0xffb39ddb);
            ll.addView(head);
            TextView mn = base.label(m.name + "  \u00b7  " + GuideEntry.cap(m.type) + " \u00b7 " + GuideEntry.kind(m.kind), 15, true, 0);
            mn.setTextColor(0xffb39ddb);
            // Tapping the move line opens that move's own detail.
            mn.setOnClickListener(v -> GuideEntry.showMove(base, m));
            ll.addView(mn);
            ll.addView(GuideEntry.dimmed(base.label("Power " + m.power + " \u00b7 Accuracy " + m.accuracy + " \u00b7 PP " + m.pp, 14, false, 0)));
        }

        // With no places data, the dialog shows without a locations section.
        if (it.places == null) {
            dialog(base, dex, it, ll);
            return;
        }

        // where to find it: one row per place, with its method and note
        TextView head = base.label("LOCATIONS", 14, true, 12);
        head.setTextColor(0xffb39ddb);
        ll.addView(head);
        try {

            // Each row is an array [place, method, note]. `optString` gives "" for missing
            // entries, so a short row still shows, with an empty method.
            JSONArray places = new JSONArray(it.places);

            if(places.length() == 0) ll.addView(GuideEntry.dimmed(base.label("Not listed.", 14, false, 0)));

            for (int i = 0; i < places.length(); i++) {
                JSONArray r = places.getJSONArray(i);
                String note = r.optString(2);
                LinearLayout row = base.hbox();
                row.setPadding(0, base.dp(3), 0, base.dp(3));
                
                row.addView(base.label(r.optString(0), 15, false, 0), new LinearLayout.LayoutParams(0, WRAP, 1));
                
                row.addView(GuideEntry.dimmed(base.label(r.optString(1) + (note.isEmpty() ? "" : " " + note), 14, false, 0)));
                ll.addView(row);
            }
        } catch (JSONException e) {
            ll.addView(GuideEntry.dimmed(base.label("Not listed.", 14, false, 0)));
        }
        dialog(base, dex, it, ll);
    }

    static void dialog(Base base, Dex dex, Dex.Item it, LinearLayout ll) {
        // The content goes inside a `ScrollView` so a long locations list can scroll inside the
        // dialog.
        ScrollView s = new ScrollView(base);
        s.addView(ll);
        new Base.Look(base).setTitle(it.name).setIcon(new BitmapDrawable(base.getResources(), dex.itemIcon(it))).setView(s).setPositiveButton("OK", null).show();
    }
}
