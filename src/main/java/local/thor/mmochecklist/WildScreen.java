/*
 * Builds a scrollable screen listing where each species can be found, grouped by area, then by
 * place and method, then species. refresh asks dex for rows matching the shared Base.filters and
 * flattens them into lines, a list of tagged arrays. It also records each area header's position
 * in areas, for the jump picker, jumpTo and save/restore. The inner Adapter reads lines to build
 * and refill the three kinds of list item. Typing in the search box writes Base.filters.name and
 * refreshes, and tapping a species row opens it through target or Base.
 */
package local.thor.mmochecklist;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Where each Pokémon lives: a list of area > group (place/method) > species. */
public final class WildScreen {
	static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
	static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
	static final int LV_DP = 52;
	static final int CHANCE_DP = 58;

	/**
	 * Tags stored in slot 0 of every line; they double as adapter view types, so they must stay
	 * within 0..2 to match getViewTypeCount.
	 */
	static final int AREA = 0;
	static final int GROUP = 1;
	static final int ROW = 2;

	/**
	 * When set, species taps go here instead of to a.openEntry.
	 */
	interface Target { void open(Dex.Mon mon, String locationKey); }

	final Base a;
	final Dex dex;
	final LinearLayout root;
	final EditText search;
	final TextView count;
	final ListView list;
	/**
	 * Shapes: AREA is {AREA, area name, kind or region, Set of mon ids}, GROUP is {GROUP, place,
	 * method label, needs}, ROW is {ROW, Dex.Row}.
	 */
	final List<Object[]> lines = new ArrayList<>(); // [type, ...]
	/**
	 * Indexes into lines of each AREA header, in list order; rebuilt together with lines on every
	 * refresh.
	 */
	final List<Integer> areas = new ArrayList<>();
	/**
	 * Column headings; the per-time cells in group and row views are indexed in this order.
	 */
	final String[] times = GuideEntry.columns();
	Target target;

	WildScreen(Base a, Dex dex) {
		this.a = a;
		this.dex = dex;
		root = a.vbox();

		LinearLayout top = a.hbox();
		top.setGravity(Gravity.CENTER_VERTICAL);
		top.setPadding(a.dp(16), a.dp(6), a.dp(8), a.dp(6));
		top.setBackgroundColor(0xFF1E1E2A);
		search = new EditText(a);
		search.setHint(dex.hasInfo() ? "Search by name, type or ability" : "Search by name");
		search.setSingleLine();
		search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
				| InputType.TYPE_TEXT_VARIATION_FILTER);
		search.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		search.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int before, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int after) { }
			public void afterTextChanged(Editable s) {
				// refresh calls setText when the box lags the shared filter, which fires this
				// watcher; the equality check stops that from looping back into another refresh.
				if (s.toString().equals(Base.filters.name)) return;
				Base.filters.name = s.toString();
				a.filtersChanged();
				refresh();
			}
		});
		top.addView(search, new LinearLayout.LayoutParams(0, WRAP, 1));
		count = a.label("", 13, false, 0);
		count.setAlpha(0.6f);
		count.setPadding(a.dp(8), 0, a.dp(8), 0);
		top.addView(count);
		// Jump straight to an area without crawling the list.
		Button jump = a.button("Jump to area \u25be");
		// Labels are built at tap time from the current areas, so picked index i maps straight to
		// areas.get(i).
		jump.setOnClickListener(v -> {
			List<String> labels = new ArrayList<>();
			for (int n = 0; n < areas.size(); n++) {
				Object[] area = lines.get(areas.get(n));
				labels.add(area[1] + (Base.game.builtIn() ? " \u00b7 " + area[2] : ""));
			}
			a.pick("Jump to area", labels, i -> showLine(areas.get(i)));
		});
		top.addView(jump);
		a.addPaneButtons(top, this);
		root.addView(top);

		if (!Base.game.dayparts.isEmpty()) {
			TextView key = GuideEntry.dimmed(a.label("Day parts: " + Base.game.dayparts, 13, false, 0));
			key.setPadding(a.dp(16), a.dp(6), a.dp(16), a.dp(2));
			root.addView(key);
		}

		list = new ListView(a);
		list.setDivider(null);
		list.setPadding(a.dp(6), 0, a.dp(6), a.dp(12));
		list.setClipToPadding(false);
		list.setAdapter(new Adapter());
		// pos indexes lines directly because the list has no header views; only ROW items are
		// enabled, but the tag check still guards.
		list.setOnItemClickListener((parent, v, pos, id) -> {
			Object[] line = lines.get(pos);
			if ((int) line[0] != ROW) return;
			Dex.Row row = (Dex.Row) line[1];
			Dex.Mon mon = dex.mon(row.mon);
			if (target != null) target.open(mon, row.locKey);
			else a.openEntry(mon, row.locKey);
		});
		root.addView(list, new LinearLayout.LayoutParams(MATCH, 0, 1));

		refresh();
	}

	/**
	 * Rebuilds lines and areas from scratch, so callers can invoke it after any filter change; the
	 * adapter is told afterwards so it rebinds every visible view.
	 */
	void refresh() {
		if (!search.getText().toString().equals(Base.filters.name))
			search.setText(Base.filters.name); // Keep in step with the shared filter.

		lines.clear();
		areas.clear();
		List<Dex.Row> rows = dex.rowsMatching(Base.filters);
		int area = 0;
		String areaKey = null;
		String groupKey = null;
		for (Dex.Row row : Base.game.builtIn() ? byPlace(rows) : rows) {
			// A header starts whenever region|area differs from the previous row, so in unsorted
			// rows an area split across the list gets more than one header.
			String key = row.region + "|" + row.area;
			if (!key.equals(areaKey)) {
				areaKey = key;
				areas.add(lines.size());
				lines.add(new Object[] { AREA, row.area, row.kind != null ? row.kind : row.region,
						new HashSet<>() });
				area++;
				// Clearing this forces a group line at the start of each area, even if it matches
				// the last group of the previous area.
				groupKey = null;
			}
			// Drops as many leading characters as the area name is long, trims, then removes one
			// pair of wrapping parentheses: area "Route 3" with place "Route 3 (north)" gives
			// "north".
			String place = row.place.equals(row.area) ? "" // The area itself is the place.
					: row.place.substring(row.area.length()).trim().replaceAll("^\\((.*)\\)$", "$1");
			boolean whatSeason = row.season != null && !row.season.equals("Any")
					&& !Base.filters.season.active(); // Season as a fact, only when not already filtered.
			String groupLine = row.methodLabel() + (whatSeason ? " \u00b7 " + row.season : "");
			// A new group line appears each time place, method/season label or needs changes
			// between consecutive rows.
			String kind = place + "|" + groupLine + "|" + row.needs;
			if (!kind.equals(groupKey)) {
				groupKey = kind;
				lines.add(new Object[] { GROUP, place, groupLine, row.needs });
			}
			lines.add(new Object[] { ROW, row });
			((Set<Integer>) lines.get(areas.get(areas.size() - 1))[3]).add(row.mon);
		}
		count.setText(area + (area == 1 ? " area" : " areas"));
		((BaseAdapter) list.getAdapter()).notifyDataSetChanged();
	}

	// Groups rows by area, ordering areas by region then natural name, and rows by place, method and season.
	static List<Dex.Row> byPlace(List<Dex.Row> rows) {
		// Rows are bucketed by region|area; the later sort is stable, so areas tying on region and
		// natural name keep first-seen order.
		Map<String, List<Dex.Row>> areas = new LinkedHashMap<>();
		List<String> regions = new ArrayList<>(); // Keep the game's own ordering.
		for (Dex.Row row : rows) {
			// Region rank is the order of first appearance in the input rows.
			if (!regions.contains(row.region)) regions.add(row.region);
			areas.computeIfAbsent(row.region + "|" + row.area, k -> new ArrayList<>()).add(row);
		}
		List<List<Dex.Row>> list = new ArrayList<>(areas.values());
		list.sort(Comparator.<List<Dex.Row>>comparingInt(
						a -> regions.indexOf(a.get(0).region))
				.thenComparing(a -> natural(a.get(0).area)));
		List<String> seasons = Arrays.asList(Filters.SEASONS);
		List<Dex.Row> out = new ArrayList<>();
		for (List<Dex.Row> group : list) {
			// indexOf gives -1 for a season not in Filters.SEASONS, so such rows sort ahead of
			// listed seasons when place and method tie.
			group.sort(Comparator.comparing((Dex.Row r) -> r.place)
					.thenComparing(Dex.Row::methodLabel)
					.thenComparingInt(r -> seasons.indexOf(r.season)));
			out.addAll(group);
		}
		return out;
	}

	// Natural ordering so "Route 2" sorts before "Route 10".
	public static String natural(String s) {
		StringBuilder out = new StringBuilder();
		StringBuilder num = new StringBuilder();
		// The trailing space ensures a number at the very end is flushed into out.
		for (char c : (s.toLowerCase(Locale.US) + " ").toCharArray()) {
			if (Character.isDigit(c)) num.append(c);
			else {
				if (num.length() > 0) {
					for (int pad = num.length(); pad < 6; pad++) out.append('0');
					out.append(num);
					num.setLength(0);
				}
				out.append(c);
			}
		}
		return out.toString();
	}

	void showLine(int position) {
		// Puts the given line at the top of the list.
		list.setSelection(position);
	}
	Object[] save() {
		// Only the first visible line is kept, so restore lands on the same item only if lines was
		// rebuilt the same way.
		return new Object[] { list.getFirstVisiblePosition() };
	}
	void restore(Object[] state) {
		showLine((int) state[0]);
	}
	// Scroll to the named area, or say that it has nothing matching.
	void jumpTo(String area) {
		// Matches on area name alone and stops at the first hit, whatever its region.
		for (int pos = 0; pos < lines.size(); pos++) {
			if ((int) lines.get(pos)[0] == AREA && Objects.equals(lines.get(pos)[1], area)) {
				list.setSelection(pos);
				return;
			}
		}
		a.toast(area + " has nothing matching your filters");
	}

	// Views are built once per type (see getViewTypeCount) and then only refilled.

	LinearLayout areaView() {
		// getView finds the name at child 0 and the caught summary at child 1.
		LinearLayout head = a.hbox();
		head.setGravity(Gravity.BOTTOM);
		head.setPadding(a.dp(8), a.dp(16), a.dp(8), a.dp(4));
		TextView name = a.label("", 20, true, 0);
		name.setTextColor(0xFFB39DDB);
		head.addView(name);
		TextView sub = a.label("", 13, false, 0);
		sub.setAlpha(0.6f);
		sub.setPadding(a.dp(10), 0, 0, a.dp(2));
		head.addView(sub);
		return head;
	}

	/**
	 * Children: labels box (0), "Lv." heading (1), then one time heading per entry of times from
	 * index 2.
	 */
	LinearLayout groupView() {
		LinearLayout row = a.hbox();
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(a.dp(8), a.dp(8), a.dp(6), a.dp(4));
		LinearLayout labels = a.vbox();
		TextView place = a.label("", 15, true, 0);
		place.setTextColor(Color.WHITE);
		labels.addView(place);
		TextView why = a.label("", 13, false, 0);
		why.setAlpha(0.6f);
		labels.addView(why);
		row.addView(labels, new LinearLayout.LayoutParams(0, WRAP, 1));
		TextView lv = a.label("Lv.", 13, true, 0);
		lv.setAlpha(0.7f);
		row.addView(lv, new LinearLayout.LayoutParams(a.dp(LV_DP), WRAP));
		for (String time : times) {
			TextView cell = a.label(time, 13, true, 0);
			cell.setAlpha(0.7f);
			row.addView(cell, new LinearLayout.LayoutParams(a.dp(CHANCE_DP), WRAP));
		}
		return row;
	}

	/**
	 * Children: sprite (0), labels box (1), level (2), then one chance cell per time from index 3,
	 * one further along than in groupView.
	 */
	LinearLayout rowView() {
		LinearLayout row = a.hbox();
		row.setGravity(Gravity.CENTER_VERTICAL);
		row.setPadding(a.dp(6), a.dp(4), a.dp(6), a.dp(4));
		row.setLayoutParams(new AbsListView.LayoutParams(MATCH, WRAP));
		row.setBackground(a.rounded(0xFF3A3A3A, 4));
		ImageView art = new ImageView(a);
		row.addView(art, new LinearLayout.LayoutParams(a.dp(44), a.dp(44)));
		LinearLayout labels = a.vbox();
		labels.setPadding(a.dp(8), 0, 0, 0);
		TextView name = a.label("", 17, true, 0);
		name.setSingleLine();
		name.setEllipsize(TextUtils.TruncateAt.END);
		name.setTextColor(Color.WHITE);
		labels.addView(name);
		TextView why = a.label("", 13, false, 0);
		why.setAlpha(0.6f);
		labels.addView(why);
		row.addView(labels, new LinearLayout.LayoutParams(0, WRAP, 1));
		row.addView(a.label("", 15, false, 0),
				new LinearLayout.LayoutParams(a.dp(LV_DP), WRAP));
		for (int i = 0; i < times.length; i++)
			row.addView(a.label("", 15, false, 0),
					new LinearLayout.LayoutParams(a.dp(CHANCE_DP), WRAP));
		return row;
	}

	final class Adapter extends BaseAdapter {
		public int getCount() {
			return lines.size();
		}
		public Object getItem(int position) {
			return lines.get(position);
		}
		public long getItemId(int position) {
			return position;
		}
		public int getViewTypeCount() {
			return 3;
		}
		public int getItemViewType(int position) {
			// Because the type is the tag, a recycled view passed back to getView always came from
			// the matching builder, which the casts rely on.
			return (int) lines.get(position)[0];
		}
		public boolean isEnabled(int position) {
			return (int) lines.get(position)[0] == ROW;
		}

		public View getView(int position, View view, ViewGroup parent) {
			Object[] line = lines.get(position);
			int kind = (int) line[0];
			if (kind == AREA) {
				LinearLayout head = view != null ? (LinearLayout) view : areaView();
				((TextView) head.getChildAt(0)).setText((String) line[1]);
				Set<Integer> mons = (Set<Integer>) line[3];
				int have = 0;
				// Counted on every bind rather than stored, so the total follows catch changes
				// after notifyDataSetChanged.
				for (Integer id : mons) if (Base.caught(id)) have++;
				((TextView) head.getChildAt(1)).setText((line[2] != null ? line[2] + " \u00b7 " : "")
						+ have + " of " + mons.size() + " caught");
				return head;
			}
			if (kind == GROUP) {
				LinearLayout row = view != null ? (LinearLayout) view : groupView();
				String place = (String) line[1];
				String label = (String) line[2];
				String needs = (String) line[3];
				LinearLayout labels = (LinearLayout) row.getChildAt(0);
				((TextView) labels.getChildAt(0)).setText(place.isEmpty() ? label : place + " \u00b7 " + label);
				((TextView) labels.getChildAt(1)).setText(needs != null ? "needs " + needs : "");
				labels.getChildAt(1).setVisibility(needs == null ? View.GONE : View.VISIBLE);
				// Static encounters have no per-time chances.
				boolean timed = !label.startsWith("Static");
				for (int i = 0; i < times.length; i++)
					row.getChildAt(i + 2).setVisibility(timed ? View.VISIBLE : View.INVISIBLE);
				return row;
			}
			Dex.Row wild = (Dex.Row) line[1];
			Dex.Mon mon = dex.mon(wild.mon);
			LinearLayout row = view != null ? (LinearLayout) view : rowView();
			((ImageView) row.getChildAt(0)).setImageBitmap(dex.sprite(mon));
			a.markCaught((ImageView) row.getChildAt(0), mon, true);
			LinearLayout labels = (LinearLayout) row.getChildAt(1);
			((TextView) labels.getChildAt(0)).setText(mon.name);
			String ev = GuideEntry.evText(mon.ev);
			((TextView) labels.getChildAt(1)).setText(wild.note != null ? wild.note
					: ev.isEmpty() ? "" : "EVs: " + ev);
			((TextView) row.getChildAt(2)).setText(Dex.levels(wild.min, wild.max));
			// Rows with a note show blank chance cells, matching the hidden headings of static
			// groups.
			boolean timed = wild.note == null;
			for (int i = 0; i < times.length; i++) {
				String text = wild.at(times[i]);
				TextView cell = (TextView) row.getChildAt(i + 3);
				cell.setText(timed ? text : "");
				// Cells reading "--" are dimmed.
				cell.setAlpha("--".equals(text) ? 0.35f : 1);
			}
			return row;
		}
	}
}
