/*
 * Shows one region's guide tasks as a list grouped under section headers, with a top bar for the
 * user, region, done counter and buttons. The constructor builds rows and total once from the
 * guide database; done is refilled from the save database by reload and changed in place by row
 * taps, which also write it back. The adapter, the click handler and here all read the same rows
 * and done. After any change to done, markHere has to run before notifyDataSetChanged so that the
 * "you are here" mark matches the redrawn rows.
 */
package local.thor.mmochecklist;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** the region walkthrough: guide sections as headers, their tasks below in guide order.
 * Done state is stored per user and region */
final class ChecklistScreen {
	/**
	 * Headers and steps in guide order, each header placed directly before its steps; never
	 * changed after the constructor.
	 */
	final List<MainActivity.Row> rows = new ArrayList<>();
	/**
	 * Progress ids of finished steps for this user and region.
	 */
	final Set<Integer> done = new HashSet<>();
	final ListView list;
	final TextView count;
	final LinearLayout root, bar;
	final Base base;
	final boolean paneOnly;
	final long user;
	final String region;
	final BaseAdapter adapter;
	/**
	 * Number of step rows, headers excluded; the counter's denominator.
	 */
	int total;
	MainActivity.Row hereRow; // header of the first unfinished step's section, cached for the adapter

	ChecklistScreen(Base context, Runnable toHome) {
		// With no home callback there is no Character button, and markHere shows the "you are
		// here" mark.
		paneOnly = toHome == null;
		base = context;
		user = Base.prefs.getLong("user", -1);
		region = Base.prefs.getString("region", MainActivity.REGIONS[0]);
		// Table and column names are built from the region string, so each region needs
		// ProgressClass and Class tables with these columns.
		String sectionKey = region + "Id", progressKey = region + "ProgressId";
		// Each progress row comes with its label, its section id and the first Title found for
		// that section, sorted by progress id.
		try (Cursor c = Base.guide.rawQuery("SELECT p." + progressKey + ", p.TaskLabel, p." + sectionKey +
				", (SELECT Title FROM " + region + "Class c WHERE c." + sectionKey +
				" = p." + sectionKey + " LIMIT 1) FROM " + region + "ProgressClass p ORDER BY p." + progressKey, null)) {
			// A header is emitted whenever the section id differs from the previous row's.
			// Starting at MIN_VALUE forces a header before the first step, and a section id that
			// comes back after another section gets a second header.
			int currentSection = Integer.MIN_VALUE;
			while (c.moveToNext()) {
				if (c.getInt(2) != currentSection) {
					currentSection = c.getInt(2);
					MainActivity.Row header = new MainActivity.Row(true, -1, c.isNull(3) ? "?" : c.getString(3));
					// The place may be null; such a header gets no Map pin and cannot be tapped.
					header.place = base.dex().placeNamed(region, header.text);
					rows.add(header);
				}
				// The step's id is its progress id, which is also the key stored in the done
				// table.
				rows.add(new MainActivity.Row(false, c.getInt(0), MainActivity.tidy(c.getString(1))));
				total++;
			}
		}
		root = context.vbox();
		bar = context.hbox();
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(context.dp(16), context.dp(6), context.dp(8), context.dp(6));
		bar.setBackgroundColor(0xFF1E1E2A);
		String who = "?";
		// The name falls back to "?" when no user row matches.
		try (Cursor c = Base.save.rawQuery("SELECT name FROM users WHERE id=?", new String[]{String.valueOf(user)})) {
			if (c.moveToFirst()) who = c.getString(0);
		}
		bar.addView(context.label(who + " · " + region, 20, true, 0),
				new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
		count = context.label("", 16, false, 0);
		count.setPadding(0, 0, context.dp(8), 0);
		bar.addView(count);
		Button next = context.button("Next step");
		bar.addView(next);
		if (toHome != null) {
			Button home = context.button("Character");
			home.setOnClickListener(v -> toHome.run());
			bar.addView(home);
		}
		context.addPaneButtons(bar, this);
		root.addView(bar);
		list = new ListView(context);
		list.setDivider(null);
		// Height 0 with weight 1 gives the list all the space below the bar.
		root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

		adapter = new BaseAdapter() {
			@Override public int getCount() { return rows.size(); }
			@Override public Object getItem(int i) { return rows.get(i); }
			@Override public long getItemId(int i) { return i; }
			// Two view types keep recycled header and step views apart, which the casts in getView
			// rely on.
			@Override public int getViewTypeCount() { return 2; }
			@Override public int getItemViewType(int i) { return rows.get(i).header ? 0 : 1; }
			// A header without a place is disabled, so header taps that reach the click handler
			// always carry a place.
			@Override public boolean isEnabled(int i) { return !rows.get(i).header || rows.get(i).place != null; }

			@Override public View getView(int i, View v, ViewGroup parent) {
				MainActivity.Row row = rows.get(i);
				if (row.header) {
					// Child order is fixed: title at 0, Map pin at 1 and marker at 2. The setters
					// below index by position.
					LinearLayout bar = v != null ? (LinearLayout) v : base.hbox();
					if (v == null) {
						bar.setGravity(Gravity.CENTER_VERTICAL);
						bar.setPadding(context.dp(16), context.dp(14), context.dp(16), context.dp(4));
						TextView title = base.label("", 15, true, 0);
						title.setTextColor(0xFFB39DDB);
						bar.addView(title);
						TextView pin = base.label("Map ›", 13, false, 0);
						pin.setTextColor(0xFFB39DDB);
						GradientDrawable edge = base.rounded(0, 17);
						edge.setStroke(base.dp(1), 0xFFB39DDB);
						pin.setBackground(edge);
						pin.setPadding(base.dp(8), base.dp(2), base.dp(8), base.dp(2));
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						lp.leftMargin = base.dp(8);
						bar.addView(pin, lp);
						TextView marker = base.label("you are here", 13, true, 0);
						marker.setTextColor(0xFF1E1E2A);
						marker.setBackground(base.rounded(0xFF80CBC4, 17));
						marker.setPadding(base.dp(8), base.dp(2), base.dp(8), base.dp(2));
						LinearLayout.LayoutParams ml = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
						ml.leftMargin = base.dp(8);
						bar.addView(marker, ml);
					}
					((TextView) bar.getChildAt(0)).setText(row.text);
					bar.getChildAt(1).setVisibility(row.place != null ? View.VISIBLE : View.GONE);
					bar.getChildAt(2).setVisibility(row == hereRow ? View.VISIBLE : View.GONE);
					return bar;
				}
				LinearLayout line = v != null ? (LinearLayout) v : base.hbox();
				if (v == null) {
					line.setPadding(base.dp(8), base.dp(8), base.dp(16), base.dp(8));
					CheckBox box = new CheckBox(context);
					// The checkbox ignores touches so the whole row reaches the list's click
					// handler.
					box.setClickable(false);
					box.setFocusable(false);
					line.addView(box);
					line.addView(base.label("", 18, false, 0), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				}
				boolean finished = done.contains(row.stepId);
				((CheckBox) line.getChildAt(0)).setChecked(finished);
				TextView text = (TextView) line.getChildAt(1);
				text.setText(row.text);
				text.setAlpha(finished ? 0.45f : 1f);
				return line;
			}
		};
		list.setAdapter(adapter);
		list.setOnItemClickListener((parent, v, i, id) -> {
			MainActivity.Row row = rows.get(i);
			if (row.header) { context.openOnMap(row.place); return; }
			String[] key = {String.valueOf(user), region, String.valueOf(row.stepId)};
			// remove returns true only if the step was done, so one tap flips the state.
			// CONFLICT_IGNORE keeps an insert that repeats an existing row from failing.
			if (done.remove(row.stepId)) Base.save.delete("done", "user=? AND region=? AND step=?", key); else {
				ContentValues values = new ContentValues();
				values.put("user", user);
				values.put("region", region);
				values.put("step", row.stepId);
				Base.save.insertWithOnConflict("done", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				done.add(row.stepId);
			}
			// The here mark is recomputed before the redraw so the marker moves with the first
			// open step.
			markHere();
			adapter.notifyDataSetChanged();
			count.setText(done.size() + " / " + total);
			context.checklistChanged();
		});
		// Scrolls to the position MainActivity.firstOpen gives for the current rows and done set.
		next.setOnClickListener(v -> list.setSelection(MainActivity.firstOpen(rows, done)));
		reload();
		// Posted so the selection is applied after the list has had its first layout.
		list.post(() -> list.setSelection(MainActivity.firstOpen(rows, done)));
	}

	/** reads the done steps back from the save database and refreshes the list and counter */
	void reload() {
		// Cleared first so that steps removed from the database no longer show as done.
		done.clear();
		try (Cursor c = Base.save.rawQuery("SELECT step FROM done WHERE user=? AND region=?",
				new String[]{String.valueOf(user), region})) {
			while (c.moveToNext()) done.add(c.getInt(0));
		}
		markHere();
		adapter.notifyDataSetChanged();
		count.setText(done.size() + " / " + total);
	}

	/** the "you are here" mark is only shown when the screen was opened without a Character button */
	void markHere() { hereRow = paneOnly ? here() : null; }

	/** header of the section holding the first unfinished step, or null */
	MainActivity.Row here() {
		// Finds the first unfinished step, then walks back to the nearest header above it. For
		// rows [H1, s1 done, s2, H2, …] it stops at s2 and returns H1; when every step is done it
		// returns null.
		for (int i = 0; i < rows.size(); i++) {
			MainActivity.Row row = rows.get(i);
			if (row.header || done.contains(row.stepId)) continue;
			for (int j = i; j >= 0; j--) if (rows.get(j).header) return rows.get(j);
			return null;
		}
		return null;
	}
}
