/*
 * The species at one place as tiles: the encounter rows grouped by species in order of first
 * appearance, each tile a sprite with its caught mark, the name and a line per row with its value
 * for each of the given times. DexScreen's place list sets the values in CHANCE_DP-wide cells under
 * its own heading row; the Atlas panel, which has no heading row, lets them follow on the line.
 */
package local.thor.mmochecklist;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Encounter rows grouped by species, one tile per species. */
final class MonGroups extends BaseAdapter {
    final Base a;
    final Dex dex;
    final String[] times;
    /** Values follow on the line instead of sitting in fixed cells. */
    final boolean inline;
    final List<Dex.Mon> mons = new ArrayList<>();
    final List<List<Dex.Row>> rows = new ArrayList<>();

    MonGroups(Base a, Dex dex, String[] times, boolean inline) {
        this.a = a;
        this.dex = dex;
        this.times = times;
        this.inline = inline;
    }

    void set(List<Dex.Row> all) {
        Map<Integer, List<Dex.Row>> by = new LinkedHashMap<>();
        for (Dex.Row r : all) by.computeIfAbsent(r.mon, k -> new ArrayList<>()).add(r);
        mons.clear();
        rows.clear();
        for (Map.Entry<Integer, List<Dex.Row>> e : by.entrySet()) {
            Dex.Mon mon = dex.mon(e.getKey());
            if (mon == null) continue;
            mons.add(mon);
            rows.add(e.getValue());
        }
        notifyDataSetChanged();
    }

    Dex.Mon mon(int i) {
        return mons.get(i);
    }

    @Override public int getCount() { return mons.size(); }
    @Override public Object getItem(int i) { return mons.get(i); }
    @Override public long getItemId(int i) { return i; }

    @Override
    public View getView(int i, View view, ViewGroup parent) {
        Dex.Mon mon = mons.get(i);
        LinearLayout tile = a.hbox();
        tile.setPadding(a.dp(6), a.dp(4), a.dp(6), a.dp(4));
        tile.setBackground(a.rounded(0xFF3A3A3A, 4));
        ImageView art = new ImageView(a);
        art.setImageBitmap(dex.sprite(mon));
        a.markCaught(art, mon, false);
        tile.addView(art, new LinearLayout.LayoutParams(a.dp(44), a.dp(44)));
        LinearLayout text = a.vbox();
        text.setPadding(a.dp(8), 0, 0, 0);
        TextView name = a.label(mon.name, 17, true, 0);
        name.setTextColor(Color.WHITE);
        text.addView(name);
        for (Dex.Row r : rows.get(i)) {
            LinearLayout line = a.hbox();
            line.setGravity(Gravity.CENTER_VERTICAL);
            StringBuilder values = new StringBuilder();
            if (inline) for (String t : times) values.append(" · ").append(r.at(t));
            TextView how = a.label(DexScreen.how(r, Base.filters) + values, 13, false, 0);
            how.setAlpha(0.7f);
            line.addView(how, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            if (!inline)
                for (String t : times)
                    line.addView(a.label(r.at(t), 15, false, 0), new LinearLayout.LayoutParams(a.dp(DexScreen.CHANCE_DP), ViewGroup.LayoutParams.WRAP_CONTENT));
            text.addView(line);
        }
        tile.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        return tile;
    }
}
