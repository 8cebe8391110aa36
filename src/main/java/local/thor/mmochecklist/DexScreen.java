/*
 * Drives one pane of a Pokédex-style browser. It shows a filtered, sortable list of Dex.Mon as a
 * grid, a carousel or a per-place list, plus a detail entry that replaces the browse when a
 * Pokémon is opened. Every change to Base.filters, the sort, the scope or the view mode goes
 * through refresh, which rebuilds the shown list and reopens any open entry at its new index. The
 * entry is always rebuilt from scratch by openEntry, so tab switches, season chips, step buttons
 * and swipes all run through that one method. The open index, focused place and picked Mon are
 * fields shared by the browse and the entry, while the sort choice is static and shared by every
 * instance.
 */
package local.thor.mmochecklist;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.InputType;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Everything hangs off root: the browse stays in it for the screen's life, while at most one entry
 * view is added and removed as Pokémon are opened and closed.
 */
final class DexScreen
{
	final Base a;
	final Dex dex;
	final int columns;
	final FrameLayout root;
	final EditText search;
	final View browse;

	/**
	 * sortBtn and sortDir stay null when the dex has no info, which is why setScope's loop
	 * null-checks each view.
	 */
	Button listBtn, carouselBtn, sortBtn, sortDir;
	View carouselCol, placeCol;
	TextView scopeTitle, empty, hint;
	FrameLayout holder;
	GridView grid;
	Gallery gallery;
	SeekBar jump;
	TextView jumpFirst, jumpLast;

	/**
	 * The current filtered and sorted list; every position used by the grid, the carousel, open
	 * and the step buttons indexes it, and it is only changed in the constructor and refresh.
	 */
	final List<Dex.Mon> shown = new ArrayList<>();
	/**
	 * Null means the whole dex; any non-null value, even an empty one, switches refresh to the
	 * per-place lists.
	 */
	String scopeKey;
	/**
	 * Index into shown of the open entry, or -1 while the browse is visible; refresh recomputes it
	 * whenever shown is reordered.
	 */
	int open = -1;
	View entry;
	boolean entryOnly;
	/**
	 * Which tab a narrow entry shows; it survives rebuilds of the same entry, and openMon resets
	 * it to the locations tab.
	 */
	boolean catchTab;
	/**
	 * Called after every openEntry, which includes rebuilds from refresh and from tab or chip
	 * clicks, not only fresh picks.
	 */
	Target onOpened;
	String focusKey; // the place the entry was opened for
	ListView entryList; // the locations list
	Dex.Mon picked; // ringed in the grid
	GuideEntry guide;
	boolean wide; // the entry drawn in two side by side columns
	Dex.Mon openMon; // remembered so a rebuild returns to the entry
	ListView placeList;
	MonGroups placeAdapter;

	/**
	 * CHANCE_DP is the fixed width of each time heading in the place list.
	 */
	static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT, WRAP = ViewGroup.LayoutParams.WRAP_CONTENT, CHANCE_DP = 64;

	DexScreen(Base b, Dex d, int cols)
	{
		a = b;
		dex = d;
		columns = cols;
		// Filled before buildBrowse, though setCarousel inside it runs refresh and fills shown
		// again.
		shown.addAll(dex.matching(Base.filters));

		// root and search must exist before buildBrowse, which configures search and adds it to
		// the toolbar.
		root = new FrameLayout(b);
		search = new EditText(b);
		browse = buildBrowse();
		root.addView(browse);
	}

	/**
	 * Chip colours by type name; fillTypes falls back to a fixed colour for a name not found here.
	 */
	static final Map<String, Integer> TYPE_COLOR = new HashMap<>();
	static final int TILE = 0xFF3A3A3A, WHITE = 0xFFFFFFFF;
	static
	{
		String[] types = {"Normal", "Fire", "Water", "Grass", "Electric", "Ice",
			"Fighting", "Poison", "Ground", "Flying", "Psychic", "Bug",
			"Rock", "Ghost", "Dragon", "Dark", "Steel", "Fairy"};
		int[] colors = {0xFF8E8D68, 0xFFEE8130, 0xFF4F86E0, 0xFF5FA83C,
			0xFFD9B320, 0xFF6FBFBC, 0xFFC22E28, 0xFFA33EA1,
			0xFFB8974B, 0xFF8E7BD8, 0xFFE84C7F, 0xFF8C9C16,
			0xFF9F8C32, 0xFF735797, 0xFF6F35FC, 0xFF705746,
			0xFF8E8EA8, 0xFFD685AD};
		// types and colors pair by index, so both arrays must keep the same length and order.
		for (int i = 0; i < types.length; i++) TYPE_COLOR.put(types[i], colors[i]);
	}

	static final String[] BALLS = {"Poké Ball", "Great Ball", "Ultra Ball", "Bis Ball", "Velox Ball"};
	/**
	 * BALL_RATE[i] is the multiplier for BALLS[i]; chance indexes both with the same i.
	 */
	static final double[] BALL_RATE = {1, 1.5, 2, 2.5, 5};

	static final String[] SORTS = {"Dex number", "Name", "Total (BST)", "HP", "Attack", "Defense", "Sp. Atk", "Sp. Def", "Speed"};
	/**
	 * Static, so every DexScreen shares one chosen order; sortShown maps indexes 3 to 8 onto
	 * stats[0] to stats[5].
	 */
	static int sort;
	static boolean sortDown;

	// The caption beside the direction toggle
	String direction()
	{
		return SORTS[sort].equals("Name")
			? (sortDown ? "Z → A" : "A → Z")
			: (sortDown ? "High → low" : "Low → high");
	}

	// Restricts the browse to the Pokémon found at `scope`, titled `title`
	void setScope(String title, String scope)
	{
		// A null scope becomes "" so refresh still takes the per-place path; only the empty
		// message differs.
		scopeKey = scope == null ? "" : scope;
		scopeTitle.setText(title);
		scopeTitle.setVisibility(View.VISIBLE);
		search.setVisibility(View.GONE);
		// Only the place list remains as a browse view; the sort controls go too because refresh
		// never sorts a scoped list.
		for (View v : new View[]{listBtn, carouselBtn, grid, carouselCol, sortBtn, sortDir})
		{
			if (v != null) v.setVisibility(View.GONE);
		}
		empty.setText(scope == null ? "No wild Pokémon here." : "Nothing here matches your filters.");
		refresh();
	}

	// Shows entries only, with `title` as a hint until one is opened
	void setEntryOnly(String title)
	{
		// With entryOnly set, back refuses to close an entry, and openEntry hides this hint once
		// the first entry opens.
		entryOnly = true;
		browse.setVisibility(View.GONE);
		hint = dim(a.label(title, 16, false, 0));
		hint.setPadding(a.dp(16), a.dp(16), a.dp(16), 0);
		root.addView(hint);
	}

	Object[] save()
	{
		// restore relies on this order: index 0 is the open Mon or null, index 1 the focus key.
		return new Object[]{openMon, focusKey};
	}

	void restore(Object[] saved)
	{
		// Reopening looks the Mon up in shown, so one hidden by the current filters only produces
		// a toast and leaves the screen as it was.
		if (saved[0] != null) openMon((Dex.Mon) saved[0], (String) saved[1]);
		else back();
	}

	boolean back()
	{
		// Returns false and changes nothing when no entry is open or the screen shows entries
		// only.
		if (open < 0 || entryOnly) return false;
		open = -1;
		openMon = null;
		focusKey = null;
		// The entry view is dropped; the next openEntry builds a new one.
		root.removeView(entry);
		entry = null;
		browse.setVisibility(View.VISIBLE);
		return true;
	}

	View buildBrowse()
	{
		LinearLayout page = a.vbox();

		LinearLayout tools = a.hbox();
		tools.setGravity(Gravity.CENTER_VERTICAL);
		tools.setPadding(a.dp(16), a.dp(6), a.dp(8), a.dp(6));
		tools.setBackgroundColor(0xFF1E1E2A);

		search.setHint(dex.hasInfo() ? "Name, type or ability" : "Search by name");
		search.setSingleLine();
		search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		search.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		search.addTextChangedListener(new TextWatcher()
		{
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void onTextChanged(CharSequence s, int start, int before, int count) { }
			public void afterTextChanged(Editable text)
			{
				// refresh writes the filters' name back into search, which fires this watcher; the
				// equality check stops that from causing a second refresh and a loop.
				if (text.toString().equals(Base.filters.name)) return;
				Base.filters.name = text.toString();
				a.filtersChanged();
				refresh();
			}
		});
		tools.addView(search, new LinearLayout.LayoutParams(0, WRAP, 1));

		scopeTitle = a.label("", 15, true, 0);
		scopeTitle.setTextColor(0xFFB39DDB);
		scopeTitle.setVisibility(View.GONE);
		// search and scopeTitle share the same weight; setScope hides one and shows the other so
		// only one takes the space.
		tools.addView(scopeTitle, new LinearLayout.LayoutParams(0, WRAP, 1));

		if (dex.hasInfo())
		{
			sortBtn = a.button("Sort: " + SORTS[sort] + " ▾");
			// sortDir is created in the same branch, so it exists by the time this click runs.
			sortBtn.setOnClickListener(v -> a.pick("Sort by", Arrays.asList(SORTS), i -> {
				sort = i;
				sortBtn.setText("Sort: " + SORTS[sort] + " ▾");
				sortDir.setText(direction());
				refresh();
			}));
			sortDir = a.button(direction());
			sortDir.setOnClickListener(v -> {
				sortDown = !sortDown;
				sortDir.setText(direction());
				refresh();
			});
		}

		listBtn = a.button("List");
		carouselBtn = a.button("Carousel");
		listBtn.setOnClickListener(v -> setCarousel(false));
		carouselBtn.setOnClickListener(v -> setCarousel(true));

		if (sortBtn != null)
		{
			// The sort and view buttons scroll sideways in one strip
			LinearLayout strip = a.hbox();
			for (View b : new View[]{sortBtn, sortDir, listBtn, carouselBtn}) strip.addView(b);
			HorizontalScrollView swipe = new HorizontalScrollView(a);
			swipe.setHorizontalScrollBarEnabled(false);
			swipe.setHorizontalFadingEdgeEnabled(true);
			swipe.setFadingEdgeLength(a.dp(24));
			swipe.addView(strip);
			tools.addView(swipe, new LinearLayout.LayoutParams(0, WRAP, 1.2f));
		}
		else
		{
			tools.addView(listBtn);
			tools.addView(carouselBtn);
		}
		a.addPaneButtons(tools, this);
		page.addView(tools);

		holder = new FrameLayout(a);
		// holder stacks the grid, carousel, empty message and place list in one frame, and
		// visibility decides which are seen.
		page.addView(holder, new LinearLayout.LayoutParams(MATCH, 0, 1));

		grid = new GridView(a);
		grid.setNumColumns(columns);
		grid.setHorizontalSpacing(a.dp(7));
		grid.setVerticalSpacing(a.dp(7));
		grid.setPadding(a.dp(6), a.dp(8), a.dp(6), a.dp(8));
		grid.setClipToPadding(false);
		grid.setAdapter(new MonAdapter(false));
		// Grid and gallery positions index shown directly, since both adapters read from it.
		grid.setOnItemClickListener((p, v, pos, id) -> pick(pos));

		gallery = new Gallery(a);
		gallery.setSpacing(a.dp(10));
		gallery.setUnselectedAlpha(1f);
		gallery.setAdapter(new MonAdapter(true));
		gallery.setOnItemClickListener((p, v, pos, id) -> pick(pos));
		gallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> p, View v, int pos, long id)
			{
				// Keeps the seek bar in step with the carousel; this change is not fromUser, so
				// the bar's listener does not feed it back.
				jump.setProgress(pos);
			}

			public void onNothingSelected(AdapterView<?> p) { }
		});

		jump = new SeekBar(a);
		jump.setThumbTintList(ColorStateList.valueOf(0xFFB39DDB));
		jump.setProgressTintList(ColorStateList.valueOf(0xFFB39DDB));
		jump.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
		{
			public void onProgressChanged(SeekBar s, int p, boolean fromUser)
			{
				// Only user drags move the gallery, and an empty list (max 0, progress 0) is
				// caught by the size check.
				if (!fromUser || p >= shown.size()) return;
				gallery.setSelection(p);
			}

			public void onStartTrackingTouch(SeekBar s) { }
			public void onStopTrackingTouch(SeekBar s) { }
		});
		jumpFirst = dim(a.label("", 13, false, 0));
		jumpLast = dim(a.label("", 13, false, 0));
		empty = dim(a.label("No Pokémon match your filters.", 16, false, 0));
		empty.setPadding(a.dp(16), a.dp(16), a.dp(16), 0);

		LinearLayout car = a.vbox();
		car.addView(gallery, new LinearLayout.LayoutParams(MATCH, 0, 1));
		LinearLayout jumpRow = a.hbox();
		jumpRow.setGravity(Gravity.CENTER_VERTICAL);
		jumpRow.setPadding(a.dp(16), a.dp(4), a.dp(16), a.dp(12));
		jumpRow.addView(jumpFirst);
		jumpRow.addView(jump, new LinearLayout.LayoutParams(0, WRAP, 1));
		jumpRow.addView(jumpLast);
		car.addView(jumpRow);
		carouselCol = car;

		holder.addView(grid);
		holder.addView(carouselCol);
		holder.addView(empty);
		placeCol = buildPlaceList();
		holder.addView(placeCol);
		// Runs last because setCarousel calls refresh, which needs empty, jump, jumpFirst and the
		// place list built above.
		setCarousel(Base.prefs.getBoolean("dexCarousel", false));

		return page;
	}

	void setCarousel(boolean on)
	{
		// The mode is stored so the next buildBrowse starts in it.
		Base.prefs.edit().putBoolean("dexCarousel", on).apply();
		a.toggle(listBtn, !on);
		a.toggle(carouselBtn, on);
		grid.setVisibility(on ? View.GONE : View.VISIBLE);
		carouselCol.setVisibility(on ? View.VISIBLE : View.GONE);
		refresh();
	}

	void refresh()
	{
		// Writes only on a difference, so the watcher sees its own text and returns early.
		if (!search.getText().toString().equals(Base.filters.name))
			search.setText(Base.filters.name);
		shown.clear();
		shown.addAll(scopeKey != null ? dex.monsAt(scopeKey, Base.filters) : dex.matching(Base.filters));
		// Sorting needs the dex info; a place's list keeps its own order
		if (dex.hasInfo() && scopeKey == null) sortShown();
		// Rebuild an open entry, or leave it if the filters now hide it
		if (openMon != null)
		{
			// The entry is rebuilt at the Mon's new index so open, the step buttons and swipes
			// follow the new order; an entry at 5 that sorts to 2 is reopened with open = 2.
			int at = shown.indexOf(openMon);
			if (at >= 0) openEntry(at);
			else back();
		}
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
		((BaseAdapter) gallery.getAdapter()).notifyDataSetChanged();
		boolean none = shown.isEmpty();
		if (scopeKey != null)
		{
			// The place list takes its rows under the same filters; it hides when shown is empty
			// so the empty message shows instead.
			placeAdapter.set(dex.rowsAt(scopeKey, Base.filters));
			placeCol.setVisibility(none ? View.GONE : View.VISIBLE);
		}
		empty.setVisibility(none ? View.VISIBLE : View.GONE);
		// The seek bar spans indexes 0 to size - 1, for example 0..9 for ten Mons; an empty list
		// gives a max of 0.
		jump.setMax(Math.max(0, shown.size() - 1));
		jumpFirst.setText(none ? "" : Dex.number(shown.get(0).num));
		jumpLast.setText(none ? "" : Dex.number(shown.get(shown.size() - 1).num));
	}

	void sortShown()
	{
		// Names compare lowercased in a fixed locale, so letter case does not split the order.
		var a2z = Comparator.comparing((Dex.Mon p) -> p.name.toLowerCase(Locale.US));
		Comparator<Dex.Mon> order;
		// Mons with num 0 or below go after all numbered ones when ascending and first when
		// reversed; nums 3, 0, 1 sort as 1, 3, 0.
		if (sort == 0) order = Comparator.comparingInt(p -> p.num > 0 ? p.num : Integer.MAX_VALUE);
		else if (sort == 1) order = a2z;
		else if (sort == 2) order = Comparator.comparingInt(Dex.Mon::total);
		else order = Comparator.comparingInt(p -> p.stats == null ? 0 : p.stats[sort - 3]);
		if (sortDown)
			order = order.reversed();
		// List.sort is stable, so ties keep the order the dex returned.
		shown.sort(order);
	}

	static String how(Dex.Row r, Filters f)
	{
		// The season suffix is dropped when a season filter is active or the row holds for any
		// season, leaving "<method> · Lv. <levels>".
		String season = f.season.active() || r.season.equals("Any")
			? ""
			: " · " + r.season;

		return r.methodLabel() + " · Lv. " + Dex.levels(r.min, r.max) + season;
	}

	// The grouped list shown when the browse is scoped to a place
	View buildPlaceList()
	{
		LinearLayout col = a.vbox();
		LinearLayout head = a.hbox();
		head.setPadding(a.dp(12), a.dp(8), a.dp(12), a.dp(4));
		// A spacer pushes the time headings to the right
		head.addView(new View(a), new LinearLayout.LayoutParams(0, 0, 1));
		// Built-in games use fixed times, others the guide's columns
		String[] times = Base.game.builtIn() ? new String[]{"Morning", "Day", "Night"} : GuideEntry.columns();
		for (String t : times)
		{
			TextView heading = a.label(t, 13, true, 0);
			heading.setAlpha(0.7f);
			// Each time heading gets the same fixed CHANCE_DP width.
			head.addView(heading, new LinearLayout.LayoutParams(a.dp(CHANCE_DP), WRAP));
		}
		col.addView(head);

		placeList = new ListView(a);
		placeList.setDivider(new ColorDrawable(0));
		placeList.setDividerHeight(a.dp(5));
		placeList.setPadding(a.dp(6), 0, a.dp(6), a.dp(8));
		placeList.setClipToPadding(false);
		// The footer is added as not selectable.
		placeList.addFooterView(dim(a.label("Tap a Pokémon to open its entry in this pane.", 13, false, 6)), null, false);
		placeAdapter = new MonGroups(a, dex, times, false);
		placeList.setAdapter(placeAdapter);
		placeList.setOnItemClickListener((p, v, pos, id) ->
		{
			// A footer tap has position equal to the adapter count, so this check skips it; the
			// row's Mon is then found in shown by identity.
			if (pos < placeAdapter.getCount()) pick(shown.indexOf(placeAdapter.mon(pos)));
		});
		col.addView(placeList, new LinearLayout.LayoutParams(MATCH, 0, 1));
		col.setVisibility(View.GONE);
		return col;
	}

	interface Target
	{
		void open(Dex.Mon mon);
	}

	/**
	 * When set, picks hand the Mon to it instead of opening an entry in this pane.
	 */
	Target target;

	void mark(Dex.Mon mon)
	{
		// Only the grid is redrawn, because carousel cards never show the ring.
		picked = mon;
		((BaseAdapter) grid.getAdapter()).notifyDataSetChanged();
	}

	void pick(int pos)
	{
		if (target != null)
		{
			target.open(shown.get(pos));
			return;
		}
		// The entry highlights the place the browse is scoped to
		focusKey = scopeKey;
		openEntry(pos);
	}

	void stepBy(int delta)
	{
		// Does nothing with no entry open; steps past either end fall to openEntry's bounds check.
		if (open < 0) return;
		// Stepping to another entry drops the place focus
		focusKey = null;
		openEntry(open + delta);
	}

	void openMon(Dex.Mon mon, String origin)
	{
		int pos = shown.indexOf(mon);

		if (pos < 0)
		{
			a.toast(mon.name + " is hidden by your filters");
			return;
		}
		// The origin becomes the focus key, which tints and scrolls the locations table.
		focusKey = origin;
		catchTab = false;
		openEntry(pos);
	}

	void openEntry(int pos)
	{
		// Out-of-range positions are ignored, which is what stops steps and swipes at the first
		// and last Mon.
		if (pos < 0 || pos >= shown.size()) return;
		open = pos;
		openMon = shown.get(pos);
		// The old entry is removed before the new one is added, so root holds at most one entry.
		if (entry != null) root.removeView(entry);
		entry = buildEntry();
		browse.setVisibility(View.GONE);
		if (hint != null) hint.setVisibility(View.GONE);
		root.addView(entry);
		if (onOpened != null) onOpened.open(openMon);
	}

	View buildEntry()
	{
		// Reads open, so open must be set before this is called.
		Dex.Mon mon = shown.get(open);
		LinearLayout page = a.vbox();

		LinearLayout bar = a.hbox();
		bar.setGravity(Gravity.CENTER_VERTICAL);
		bar.setPadding(a.dp(8), a.dp(6), a.dp(8), a.dp(6));
		bar.setBackgroundColor(0xFF1E1E2A);
		Button backBtn = a.button("‹ Back");
		backBtn.setOnClickListener(v -> back());
		if (!entryOnly) bar.addView(backBtn);
		bar.addView(new View(a), new LinearLayout.LayoutParams(0, 0, 1));
		// A step button appears only where a neighbour exists.
		if (open > 0) bar.addView(step(open - 1, true));
		if (open < shown.size() - 1) bar.addView(step(open + 1, false));
		a.addPaneButtons(bar, this);
		page.addView(bar);

		// With dex info, a narrow pane shows the guide's entry instead
		guide = dex.hasInfo() ? new GuideEntry(a, dex, this) : null;
		if (guide != null && !wide)
		{
			page.addView(guide.view(mon), new LinearLayout.LayoutParams(MATCH, 0, 1));
			// The minimum horizontal travel, 80dp, for a fling to count as a step.
			SwipeFrame surface = new SwipeFrame(a, a.dp(80), delta ->
			{
				focusKey = null;
				openEntry(open + delta);
			});
			surface.addView(page);
			return surface;
		}

		LinearLayout head = a.hbox();
		head.setGravity(Gravity.CENTER_VERTICAL);
		head.setPadding(a.dp(12), a.dp(10), a.dp(12), a.dp(6));
		ImageView art = new ImageView(a);
		art.setImageBitmap(dex.sprite(mon));
		head.addView(art, new LinearLayout.LayoutParams(a.dp(65), a.dp(65)));
		LinearLayout text = a.vbox();
		text.setPadding(a.dp(12), 0, 0, 0);
		TextView nameText = a.label(mon.name, 26, true, 0);
		nameText.setTextColor(WHITE);
		text.addView(nameText);
		text.addView(dim(a.label(dex.ownNumbers()
			? Base.game.name + " " + Dex.number(mon.num)
			: Dex.dexLine(mon.id, mon.regional), 13, false, 0)));
		LinearLayout chips = a.hbox();
		chips.setPadding(0, a.dp(4), 0, 0);
		fillTypes(chips, mon);
		text.addView(chips);
		head.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));

		Button mapBtn = a.button("Show on map");
		mapBtn.setOnClickListener(v -> a.showMonOnMap(mon));
		// The catch toggle sits beside "Show on map"
		LinearLayout.LayoutParams caughtLp = new LinearLayout.LayoutParams(WRAP, WRAP);
		caughtLp.rightMargin = a.dp(8);
		// The caught chip always shows; the map button follows it only when the dex has maps.
		head.addView(a.caughtChip(mon), caughtLp);
		if (dex.hasMaps()) head.addView(mapBtn);
		page.addView(head);

		if (wide)
		{
			// A wide pane shows the odds and the locations side by side
			LinearLayout panes = a.hbox();
			LinearLayout odds = a.vbox();
			LinearLayout where = a.vbox();

			odds.addView(halfTitle("CATCH ODDS"));
			odds.addView(catchRates(mon));
			where.addView(halfTitle("LOCATIONS"));
			View places = guide != null
				? guide.places(mon)
				: locations(mon);
			where.addView(places, new LinearLayout.LayoutParams(MATCH, 0, 1));

			ScrollView oddsScroll = new ScrollView(a);
			oddsScroll.addView(odds);
			// The locations get the larger share of the width
			panes.addView(oddsScroll, new LinearLayout.LayoutParams(0, MATCH, 2));
			// Weights 2 and 3 give the odds two fifths of the width and the locations three
			// fifths.
			panes.addView(where, new LinearLayout.LayoutParams(0, MATCH, 3));
			page.addView(panes, new LinearLayout.LayoutParams(MATCH, 0, 1));
		}
		else
		{
			LinearLayout tabs = a.hbox();
			tabs.setPadding(a.dp(12), 0, a.dp(12), 0);
			Button locationsBtn = a.button("Locations"), catchBtn = a.button("Catch odds");
			a.toggle(locationsBtn, !catchTab);
			a.toggle(catchBtn, catchTab);
			// Switching tabs rebuilds the whole entry through openEntry at the same index.
			locationsBtn.setOnClickListener(v -> { catchTab = false; openEntry(open); });
			catchBtn.setOnClickListener(v -> { catchTab = true; openEntry(open); });
			tabs.addView(locationsBtn);
			tabs.addView(catchBtn);
			page.addView(tabs);
			page.addView(catchTab ? catchRates(mon) : locations(mon), new LinearLayout.LayoutParams(MATCH, 0, 1));
		}

		SwipeFrame surface = new SwipeFrame(a, a.dp(80), delta ->
		{
			focusKey = null;
			openEntry(open + delta);
		});
		surface.addView(page);
		return surface;
	}

	// The title over one half of a wide entry
	TextView halfTitle(String t)
	{
		TextView l = a.label(t, 15, true, 0);
		l.setTextColor(0xFFB39DDB);
		l.setPadding(a.dp(12), a.dp(6), a.dp(12), 0);
		return l;
	}

	Button step(int pos, boolean back)
	{
		Dex.Mon m = shown.get(pos);
		Button b = a.button(back
			? "‹ " + Dex.number(m.num) + " " + m.name
			: Dex.number(m.num) + " " + m.name + " ›");
		b.setOnClickListener(v ->
		{
			focusKey = null;
			openEntry(pos);
		});
		return b;
	}

	View locations(Dex.Mon mon)
	{
		// The season chips and Now edit the shared filters
		LinearLayout col = a.vbox();
		// Edits change Base.filters itself, so they reach the browse too, and filtersChanged is
		// told of each one.
		Filters.Group season = Base.filters.season;

		LinearLayout chips = a.hbox();
		chips.setPadding(a.dp(12), a.dp(6), a.dp(12), a.dp(4));
		int active = 0;
		for (String k : Filters.SEASONS)
		{
			// A show-only season counts as chosen; the count decides whether the season column
			// shows.
			if (season.get(k) == Filters.ONLY) active++;
			TextView chip = a.chip(k, season.get(k));
			chip.setOnClickListener(v ->
			{
				season.cycle(k);
				a.filtersChanged();
				// The entry is rebuilt so the rows reflect the changed filter.
				openEntry(open);
			});
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
			lp.rightMargin = a.dp(5);
			chips.addView(chip, lp);
		}
		chips.setGravity(Gravity.CENTER_VERTICAL);
		chips.addView(new View(a), new LinearLayout.LayoutParams(0, 0, 1));
		Button nowBtn = a.button("Now");
		nowBtn.setOnClickListener(v ->
		{
			Base.filters.now(System.currentTimeMillis());
			a.filtersChanged();
			openEntry(open);
		});
		chips.addView(nowBtn);
		col.addView(chips);

		List<Dex.Row> rows = dex.rowsFor(mon, Base.filters);
		if (rows.isEmpty())
		{
			TextView none = dim(a.label(Base.filters.activeCount() > 0
				? "Nothing matches your filters."
				: "Not found in the wild.", 16, false, 0));
			none.setPadding(a.dp(12), a.dp(12), a.dp(12), 0);
			col.addView(none);
			return col;
		}
		// With exactly one season chosen, the season column is left out
		boolean showSeason = active != 1;
		// Each weights array needs one entry per heading: eight with the season column, seven
		// without.
		float[] w = showSeason
			? new float[]{1.8f, 1.3f, 2.5f, 1.2f, 1.7f, 1.45f, 1, 1}
			: new float[]{1.9f, 1.4f, 3.2f, 1.3f, 1.5f, 1.05f, 1.05f};
		col.addView(row(w, true, showSeason
			? new String[]{"Method", "Region", "Location", "Lv.", "Season", "Morning", "Day", "Night"}
			: new String[]{"Method", "Region", "Location", "Lv.", "Morning", "Day", "Night"}));

		ListView list = new ListView(a);
		entryList = list;
		list.setDivider(null);
		list.setAdapter(new BaseAdapter()
		{
			public int getCount() { return rows.size(); }
			public Object getItem(int i) { return rows.get(i); }
			public long getItemId(int i) { return i; }
			// Only rows with a place on the map respond
			public boolean isEnabled(int i)
			{ return dex.placeFor(rows.get(i).locKey) != null; }

			public View getView(int pos, View cv, ViewGroup parent)
			{
				Dex.Row r = rows.get(pos);
				// Recycled lines keep their cells, since every call resets every text.
				LinearLayout line = cv != null
					? (LinearLayout) cv
					: row(w, false, new String[w.length]);

				String lvs = Dex.levels(r.min, r.max);
				String[] cells = showSeason
					? new String[]{r.methodLabel(), r.region, r.place, lvs, r.season, r.morning, r.day, r.night}
					: new String[]{r.methodLabel(), r.region, r.place, lvs, r.morning, r.day, r.night};

				for (int i = 0; i < cells.length; i++)
					((TextView) line.getChildAt(i)).setText(cells[i]);
				boolean live = isEnabled(pos);
				// Child 2 is the location in both layouts, because the season column comes after
				// it.
				TextView place = (TextView) line.getChildAt(2);
				place.setPadding(0, 0, a.dp(6), 0);
				// The arrow marks a row that opens the map
				place.setText(live ? r.place + "\u00a0›" : r.place);
				// Rows without a map place take the method column's colour, so they match the rest
				// of the row.
				place.setTextColor(live ? 0xFFB39DDB : ((TextView) line.getChildAt(0)).getCurrentTextColor());

				// Rows at the focused place are tinted
				((RowRule) line.getBackground()).tinted = Dex.inPlaces(focusKey, r.locKey);
				line.invalidate();

				return line;
			}
		});
		// Disabled rows do not deliver clicks, so placeFor here returns a place.
		list.setOnItemClickListener((p, v, pos, id) -> a.openOnMap(dex.placeFor(rows.get(pos).locKey)));

		// Opened for a place, the table scrolls to the first row there
		if (focusKey != null)
			for (int i = 0; i < rows.size(); i++)
				if (Dex.inPlaces(focusKey, rows.get(i).locKey))
				{
					// Only the first row at the focused place is scrolled to.
					list.setSelection(i);
					break;
				}

		col.addView(list, new LinearLayout.LayoutParams(MATCH, 0, 1));
		return col;
	}

	// One chance per ball, at full and at one hit point, awake and asleep
	View catchRates(Dex.Mon mon)
	{
		LinearLayout col = a.vbox();
		col.setPadding(0, a.dp(8), 0, 0);
		// One weight for each of the five heading cells.
		float[] w = {2.4f, 1.5f, 1.5f, 2f, 2f};
		col.addView(row(w, true, "Ball", "Full HP", "1 HP", "Full HP, asleep", "1 HP, asleep"));

		if (Base.game.builtIn())
		{
			for (int i = 0; i < BALLS.length; i++)
			{
				// The last ball in BALLS gets dashes in both 1 HP columns.
				boolean hasTier = i < BALLS.length - 1;
				col.addView(row(w, false, BALLS[i],
					chance(mon, true, i, false),
					hasTier ? chance(mon, false, i, false) : "–",
					chance(mon, true, i, true),
					hasTier ? chance(mon, false, i, true) : "–"));
			}
		}
		// Looked up for every game but only used by the non-built-in rows and note.
		int engine = Catch.engine(Base.game.id);
		if (!Base.game.builtIn())
		{
			// Other games list the balls their catch engine knows
			for (int item : Catch.balls(engine, mon, dex.itemNames()))
			{
				// The Quick Ball gets no 1 HP columns
				boolean hasTier = item != Catch.QUICK;
				col.addView(row(w, false, Catch.label(item),
					odds(engine, item, mon, true, false),
					hasTier ? odds(engine, item, mon, false, false) : "–",
					odds(engine, item, mon, true, true),
					hasTier ? odds(engine, item, mon, false, true) : "–"));
			}
		}

		// Names the formula the odds follow
		String how = Base.game.builtIn()
			? "PokeMMO Hub's Pokédex does."
			: Catch.NOTE[engine];
		TextView note = dim(a.label("Catch rate " + mon.catchRate + ". Worked out the way " + how, 13, false, 0));
		note.setPadding(a.dp(12), a.dp(10), a.dp(12), 0);
		col.addView(note);
		return col;
	}

	String chance(Dex.Mon mon, boolean full, int ball, boolean sleep)
	{
		// full picks full HP or 1 HP, and ball indexes BALL_RATE.
		return Dex.percent(Dex.catchChance(mon.catchRate, mon.hp, full, BALL_RATE[ball], sleep));
	}

	// The same cell, worked out with the game's catch engine
	String odds(int engine, int ball, Dex.Mon mon, boolean full, boolean sleep)
	{
		return Dex.percent(Catch.chance(engine, ball, mon.catchRate, mon.hp, full, sleep));
	}

	/**
	 * weights needs at least as many entries as cells; header cells are smaller and dimmed, and
	 * only body rows get a RowRule, inset 12dp with a 1dp line.
	 */
	LinearLayout row(float[] weights, boolean header, String... cells)
	{
		LinearLayout r = a.hbox();
		r.setPadding(a.dp(12), a.dp(7), a.dp(12), a.dp(7));
		for (int i = 0; i < cells.length; i++)
		{
			TextView cell = a.label(cells[i], header ? 13 : 15, header, 0);
			if (header) cell.setAlpha(0.7f);
			r.addView(cell, new LinearLayout.LayoutParams(0, WRAP, weights[i]));
		}
		if (!header) r.setBackground(new RowRule(a.dp(12), a.dp(1)));
		return r;
	}

	void fillTypes(LinearLayout chips, Dex.Mon mon)
	{
		// Clears first because recycled tiles reuse their chip row.
		chips.removeAllViews();
		for (String t : new String[]{mon.type1, mon.type2})
		{
			// A null type is skipped, so a Mon with one type gets a single chip.
			if (t == null) continue;
			TextView chip = a.label(t, 11, true, 0);
			chip.setTextColor(WHITE);
			Integer color = TYPE_COLOR.get(t);
			chip.setBackground(rounded(color != null ? color : 0xFF5A5A5A, 3));
			chip.setPadding(a.dp(7), a.dp(2), a.dp(7), a.dp(2));
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(WRAP, WRAP);
			lp.rightMargin = a.dp(4);
			chips.addView(chip, lp);
		}
	}

	GradientDrawable rounded(int color, int radius)
	{
		return a.rounded(color, radius);
	}

	TextView dim(TextView t)
	{
		t.setAlpha(0.6f);
		return t;
	}

	final class MonAdapter extends BaseAdapter
	{
		/**
		 * True for the gallery's cards, false for grid tiles.
		 */
		final boolean card;

		MonAdapter(boolean card) { this.card = card; }

		public int getCount() { return shown.size(); }
		public Object getItem(int i) { return shown.get(i); }
		/**
		 * Ids come from the Mon, not its position.
		 */
		public long getItemId(int i) { return shown.get(i).id; }

		public View getView(int pos, View cv, ViewGroup parent)
		{
			LinearLayout tile;
			Object[] v;
			// Views are built once per tile and cached in its tag, for reuse when the tile is
			// recycled.
			if (cv == null)
			{
				tile = card ? a.vbox() : a.hbox();
				tile.setGravity(card ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER_VERTICAL);
				tile.setBackground(rounded(TILE, 4));

				ImageView art = new ImageView(a);
				LinearLayout text = a.vbox();
				text.setGravity(card ? Gravity.CENTER_HORIZONTAL : Gravity.START);
				// num is only added to card tiles; grid tiles fold the number into name.
				TextView name = a.label("", card ? 20 : 18, true, 0), num = dim(a.label("", 13, false, 0));
				name.setTextColor(WHITE);
				LinearLayout chips = a.hbox();

				if (card)
				{
					tile.setPadding(a.dp(8), a.dp(16), a.dp(8), a.dp(16));
					tile.addView(art, new LinearLayout.LayoutParams(a.dp(104), a.dp(104)));
					text.setPadding(0, a.dp(8), 0, 0);
					text.addView(name);
					text.addView(num);
					tile.addView(text, new LinearLayout.LayoutParams(MATCH, WRAP));
					// A Gallery child needs Gallery.LayoutParams; cards are 139dp wide.
					tile.setLayoutParams(new Gallery.LayoutParams(a.dp(139), WRAP));
				}
				else
				{
					tile.setPadding(a.dp(6), a.dp(6), a.dp(6), a.dp(6));
					tile.addView(art, new LinearLayout.LayoutParams(a.dp(48), a.dp(48)));
					text.setPadding(a.dp(8), 0, 0, 0);
					text.addView(name);
					tile.addView(text, new LinearLayout.LayoutParams(0, WRAP, 1));
				}

				chips.setPadding(0, a.dp(4), 0, 0);
				text.addView(chips, new LinearLayout.LayoutParams(WRAP, WRAP));
				if (card)
				{
					name.setGravity(Gravity.CENTER_HORIZONTAL);
					num.setGravity(Gravity.CENTER_HORIZONTAL);
				}
				// The tile's views, and whether it is drawn as picked
				tile.setTag(v = new Object[]{art, name, num, chips, null});
			}
			else
			{
				tile = (LinearLayout) cv;
				v = (Object[]) tile.getTag();
			}

			Dex.Mon m = shown.get(pos);

			// Narrow grid columns get taller tiles
			if (!card)
			{
				int col = grid.getColumnWidth();
				// A 200dp column gives tiles a 76dp minimum height; at 215dp or wider the content
				// decides.
				tile.setMinimumHeight(col < a.dp(215) ? a.dp(76) : 0);
			}

			// Only grid tiles show the picked ring; the background changes only when that state flips
			if (!card && (m == picked) != (v[4] != null))
			{
				GradientDrawable bg = rounded(m == picked ? 0xFF4A4560 : TILE, 4);
				if (m == picked) bg.setStroke(a.dp(2), 0xFFB39DDB);
				tile.setBackground(bg);
				// v[4] records the picked look, so the next bind knows whether the background must
				// change.
				v[4] = m == picked ? Boolean.TRUE : null;
			}

			((ImageView) v[0]).setImageBitmap(dex.sprite(m));
			a.markCaught((ImageView) v[0], m, false);

			if (card)
			{
				((TextView) v[1]).setText(m.name);
				((TextView) v[2]).setText(Dex.number(m.num));
			}
			else
			{
				// The number follows the name, smaller and dimmer
				SpannableString sp = new SpannableString(m.name + "  " + Dex.number(m.num));
				// The spans run from the name's length to the end, covering the two spaces and the
				// number; for "Abra" they start at 4.
				int at = m.name.length();
				sp.setSpan(new RelativeSizeSpan(0.72f), at, sp.length(), 0);
				sp.setSpan(new ForegroundColorSpan(0x99E6E6E6), at, sp.length(), 0);
				((TextView) v[1]).setText(sp);
			}
			fillTypes((LinearLayout) v[3], m);
			return tile;
		}
	}

	// A row's background: a rule along its top, tinted when the row is at the focused place
	static final class RowRule extends Drawable
	{
		/**
		 * One Paint reused for both fills, with its colour set before each draw.
		 */
		final Paint paint = new Paint();
		final int inset, thickness;
		boolean tinted;

		RowRule(int inset, int thickness)
		{
			this.inset = inset;
			this.thickness = thickness;
		}

		public void draw(Canvas c)
		{
			Rect r = getBounds();
			// Under the rule, so the rule still marks the row
			if (tinted)
			{
				paint.setColor(0x33B39DDB);
				c.drawRect(r, paint);
			}
			paint.setColor(0x40FFFFFF);
			// The rule runs along the top edge, inset on both sides and thickness pixels tall.
			c.drawRect(r.left + inset, r.top, r.right - inset, r.top + thickness, paint);
		}

		/**
		 * Alpha and colour filters are ignored; the colours stay fixed.
		 */
		public void setAlpha(int alpha) { }
		public void setColorFilter(ColorFilter f) { }
		public int getOpacity() { return PixelFormat.TRANSLUCENT; }
	}

	// Steps to the neighbouring entry on a mostly horizontal fling
	static final class SwipeFrame extends FrameLayout
	{
		final GestureDetector detector;

		SwipeFrame(Context c, int slop, Step step)
		{
			super(c);
			detector = new GestureDetector(c, new GestureDetector.SimpleOnGestureListener()
			{
				@Override
				public boolean onFling(MotionEvent down, MotionEvent up, float vx, float vy)
				{
					// A fling missing either event is ignored.
					if (down == null || up == null) return false;
					float dx = up.getX() - down.getX();
					float dy = up.getY() - down.getY();
					// Needs at least slop pixels across and twice as much across as down; with an
					// 80px slop, dx -120 and dy 40 passes, while dy 70 fails.
					if (Math.abs(dx) < slop || Math.abs(dx) < Math.abs(dy) * 2) return false;
					// A leftward fling steps forward. The step is posted because it replaces this
					// frame in root, so it must run after the current touch dispatch ends.
					post(() -> step.by(dx < 0 ? 1 : -1));
					return true;
				}
			});
		}

		@Override
		public boolean dispatchTouchEvent(MotionEvent e)
		{
			// Seen before any child can claim the stream, drag sliders included
			detector.onTouchEvent(e);
			return super.dispatchTouchEvent(e);
		}

		// Claims touches no child handled, so the detector sees the whole gesture
		@Override
		public boolean onTouchEvent(MotionEvent e)
		{
			return true;
		}

		interface Step
		{
			void by(int delta);
		}
	}
}
