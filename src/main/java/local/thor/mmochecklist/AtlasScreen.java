/*
 * Builds the Atlas screen. A worker thread reads the guide's atlas JSON into AMap and Pin objects.
 * The UI thread then lays out a search bar, layer chips, a side panel and an AtlasView canvas.
 * Navigation goes through showRegion and openMap: both redraw the canvas, rebuild the panel with
 * renderPanel and persist the view through syncBar, while remember and goBack keep a capped
 * history of {map, region} pairs. While following is on, a Follow thread reports the player's ROM
 * map and tile; followed turns that into map pixels, opens the map and feeds the hidden-item
 * finder. Calls that arrive before loading ends are queued in waiting and replayed once ready is
 * set.
 */
package local.thor.mmochecklist;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Atlas: region and area maps with marker layers, search, and following
 * the player's game in RetroArch.
 */
public final class AtlasScreen {

  static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
  static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;
  /**
   * The array order is the order of the layer chips, and build turns every layer listed here on at
   * start. glyph and layerName fall back to defaults for keys not listed.
   */
  static final String[][] LAYERS = {                 // key, glyph, label
      {"warp", "\u2197", "Entrances"},
      {"item", "\u25CF", "Items"},
      {"tm", "T", "TMs / HMs"},
      {"indoor", "\u25A3", "Indoor items"},
      {"trainer", "\u265F", "Trainers"},
      {"pokemon", "\u2726", "Pok\u00E9mon"},
      {"building", "\u2302", "Gates & passages"},
  };
  /**
   * Maps region keys from the atlas to display names. A key not listed here is shown as it stands.
   */
  static final Map<String, String> REGION_NAMES = new LinkedHashMap<>();
  static {
    REGION_NAMES.put("Kanto", "Kanto");
    REGION_NAMES.put("Sevii", "Sevii Islands");
    REGION_NAMES.put("Hoenn", "Hoenn");
  }
  /** Search lists stop at this many rows each; the total is always stated. */
  static final int SHOWN = 50;

  final Base base;
  final Dex dex;
  final LinearLayout root;
  /**
   * Work asked for before the load finishes, from restore and openArea. It runs in order on the UI
   * thread, and the list is cleared once ready is set.
   */
  final List<Runnable> waiting = new ArrayList<>();
  /**
   * Set on the UI thread just before build. renderPanel, save, restore, openArea and
   * regionsChanged all check it, because the panel views don't exist until then.
   */
  boolean ready;

  /**
   * The constructor only shows a loading note and starts the load. Everything else waits for the
   * ready callback.
   */
  AtlasScreen(Base base, Dex dex) {
    this.base = base;
    this.dex = dex;
    root = base.vbox();
    TextView note = GuideEntry.dimmed(base.label("Loading the Atlas\u2026", 15, false, 0));
    note.setPadding(base.dp(16), base.dp(16), base.dp(16), base.dp(16));
    root.addView(note);
    // The load can finish after the screen has been left; nothing is built then.
    root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View v) { dropped = false; }
      @Override public void onViewDetachedFromWindow(View v) { dropped = true; }
    });
    // load runs off the UI thread. Only its returned error and the fields it fills cross back
    // through runOnUiThread.
    new Thread(() -> {
      String error = load();
      base.runOnUiThread(() -> {
        // If the activity is destroyed or root is detached, the result is discarded, so build
        // never touches views of a screen that is gone.
        if (base.isDestroyed() || dropped) return;
        // A read error still lets build run with whatever maps were parsed before the failure,
        // possibly none.
        if (error != null) base.toast("Couldn't read this guide's atlas: " + error);
        root.removeView(note);
        ready = true;
        build();
        // The queued actions run after build, so they find the views and the opened map state in
        // place.
        for (Runnable r : waiting) r.run();
        waiting.clear();
      });
    }, "Atlas").start();
  }

  /**
   * True while root is off the window. Only the load callback reads it.
   */
  boolean dropped;

  /**
   * Maps in atlas order. A map's position here is the index used by jump, links, other, scene and
   * restore.
   */
  final List<AMap> maps = new ArrayList<>();
  /**
   * Used for every list the user sees and for openArea's order of preference.
   */
  final List<AMap> sorted = new ArrayList<>();        // natural name order, then id
  /**
   * Single-element arrays holding the positions of maps listed under "Other areas" in the region
   * overview.
   */
  final List<int[]> other = new ArrayList<>();

  /** True when no map has a place on a region map. */
  boolean pages = true;
  /**
   * Region keys in atlas order, one per region button.
   */
  final List<String> regions = new ArrayList<>();
  final List<Button> regionButtons = new ArrayList<>();
  /**
   * Trainer records; a pin's trainer field is an index into this array.
   */
  JSONArray trainers = new JSONArray();
  /**
   * Layer keys that occur on at least one pin. drawChips only offers chips for these.
   */
  final Set<String> kinds = new HashSet<>();

  AtlasView map;
  ScrollView side;
  LinearLayout panel;
  TextView crumb;
  EditText search;
  Button back, overview, clear;
  Button follow, finderButton;
  TextView followNote;
  ItemFinder finder;
  Follow reader;
  byte[] flags;                                       // the live collected-item bitmap, when known
  /**
   * Offset handed to Follow for reading the collected-item flags. 0 means the atlas has none, and
   * finderNote then warns that picked-up items can't be told apart.
   */
  int flagsAt;
  /**
   * ROM part of the last followed map; followed explains when it changes.
   */
  int lastPart;

  /** The rogue run being followed, or null outside a run. */
  RogueRun.State run;
  /**
   * The map the player was last placed on, with youX and youY in that map's pixels. It is cleared
   * whenever following stops or loses the player.
   */
  AMap youOn;
  int youX, youY;

  String region;
  AMap selected;

  final List<Object[]> nav = new ArrayList<>();       // {AMap map, String region}
  /**
   * Maps grouped by ROM map key, in atlas order. It is filled only for guides that aren't built
   * in, and only when it is non-empty does build add the Follow and Item finder buttons.
   */
  final Map<String, List<AMap>> byRom = new HashMap<>();

  void build() {
    // The saved map must be read first: showRegion below ends in syncBar, which overwrites this
    // preference with an empty value while no map is selected.
    String wanted = Base.prefs.getString(openKey(), "");
    // Built-in guides start on the region last shown. Otherwise, or when that region is gone, the
    // first region is used, or null when there are none.
    String last = Base.game.builtIn() ? Regions.lastRegion(base) : null;
    region = regions.contains(last) ? last : (regions.isEmpty() ? null : regions.get(0));

    LinearLayout bar = base.hbox();
    bar.setGravity(Gravity.CENTER_VERTICAL);
    bar.setPadding(base.dp(16), base.dp(6), base.dp(8), base.dp(6));
    bar.setBackgroundColor(0xFF1E1E2A);
    search = new EditText(base);
    search.setHint("Search the Atlas");
    search.setSingleLine();
    search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER
        | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
    search.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
    // Search once typing pauses.
    search.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
      public void onTextChanged(CharSequence s, int a, int b, int c) {}
      // Each edit cancels the pending search and schedules it 200 ms later, so a burst of typing
      // runs renderPanel once.
      public void afterTextChanged(Editable s) {
        search.removeCallbacks(searchSoon);
        search.postDelayed(searchSoon, 200);
      }
    });
    bar.addView(search, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    clear = base.button("\u00D7");
    clear.setVisibility(View.GONE);
    clear.setOnClickListener(v -> search.setText(""));
    bar.addView(clear);
    HorizontalScrollView wrap = new HorizontalScrollView(base);
    wrap.setHorizontalScrollBarEnabled(false);
    wrap.setHorizontalFadingEdgeEnabled(true);
    wrap.setFadingEdgeLength(base.dp(24));
    LinearLayout row = base.hbox();
    wrap.addView(row);
    // The follow controls exist only for guides whose maps carry ROM keys. Otherwise follow and
    // finderButton stay null, which the end of build tests.
    if (!byRom.isEmpty()) {
      follow = base.button("Follow");
      // The toggle reads the stored preference, not the button state, and flips whatever was last
      // saved.
      follow.setOnClickListener(v -> setFollow(!Base.prefs.getBoolean("follow", false)));
      row.addView(follow);
      finderButton = base.button("Item finder");
      finderButton.setOnClickListener(v -> setFinder(finder == null));
      row.addView(finderButton);
    }
    back = base.button("\u2039 Back");
    back.setOnClickListener(v -> goBack());
    row.addView(back);
    overview = base.button("Overview");
    // Overview clears the selection but keeps the current region.
    overview.setOnClickListener(v -> {
      remember();
      selected = null;
      showRegion();
    });
    row.addView(overview);
    for (String name : regions) {
      Button reg = base.button(name);
      // Each region button records the current view first, so Back returns to it.
      reg.setOnClickListener(v -> {
        remember();
        selected = null;
        region = name;
        showRegion();
      });
      regionButtons.add(reg);
      row.addView(reg);
    }
    bar.addView(wrap, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1.4f));
    base.addPaneButtons(bar, this);
    root.addView(bar);

    followNote = base.label("", 14, false, 0);
    followNote.setOnClickListener(v -> followHelp());
    followNote.setPadding(base.dp(16), base.dp(6), base.dp(16), base.dp(6));
    followNote.setBackgroundColor(0xFF3A3326);
    followNote.setTextColor(0xFFFFD08A);
    followNote.setVisibility(View.GONE);
    root.addView(followNote);

    HorizontalScrollView chipWrap = new HorizontalScrollView(base);
    chips = base.hbox();
    chips.setPadding(base.dp(12), base.dp(6), base.dp(12), base.dp(6));
    chipWrap.addView(chips);
    root.addView(chipWrap);

    LinearLayout body = base.hbox();
    side = new ScrollView(base);
    panel = base.vbox();
    panel.setPadding(base.dp(12), base.dp(4), base.dp(12), base.dp(16));
    side.addView(panel);
    body.addView(side, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 2f));

    LinearLayout right = base.vbox();
    crumb = base.label("", 14, true, 0);
    crumb.setTextColor(0xFFB39DDB);
    crumb.setPadding(base.dp(10), base.dp(4), base.dp(10), base.dp(4));
    right.addView(crumb);

    map = new AtlasView(base, dex);
    map.pics = pics;
    // Every layer starts visible on each build; chip taps change this set directly.
    for (String[] l : LAYERS) map.layers.add(l[0]);
    map.listener = new AtlasView.Listener() {
      @Override public void tappedPin(AMap m, Pin pin) { openPin(m, pin); }
      @Override public void tappedCluster(List<AtlasView.Placed> sites, List<Pin> pins) {
        openCluster(sites, pins);
      }
      @Override public void tappedMap(AMap m) {
        // Tapping the map already open does nothing, which keeps duplicate entries out of the
        // history.
        if (m != selected) { remember(); openMap(m, null); }
      }
    };
    FrameLayout canvas = new FrameLayout(base);
    canvas.addView(map);

    // The region offer sits on top of the canvas in the same FrameLayout.
    offer = new Regions.Offer(base);
    canvas.addView(offer.root);
    right.addView(canvas, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
    body.addView(right, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 3f));
    root.addView(body, new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

    drawChips();
    // The region view is drawn first, so a saved map, if found, opens over it and its own syncBar
    // writes the key back.
    showRegion();
    List<String> keys = new ArrayList<>();
    for (AMap m : maps) keys.add(mapKey(m));
    // The saved value has the form "index\tkey". savedIndex takes the index when the key at that
    // position still matches and otherwise searches by key, so a reordered atlas still reopens the
    // same map.
    int at = savedIndex(keys, wanted);
    if (at >= 0) openMap(maps.get(at), null);
    // null means the map is gone for good; otherwise whether it is on screen.
    map.shown = b -> {
      // The canvas reports null when it is gone for good, which stops both threads. false resets
      // the finder's step count and tells the reader it isn't visible; true tells it the map is
      // visible again.
      if (b == null) { stopReader(); stopFinder(); }
      else {
        if (reader != null) reader.visible = b;
        if (finder != null && !b) finder.steps = -1;
      }
    };
    // Restores follow and finder from preferences. setFinder(true) also starts following when it
    // isn't on.
    if (follow != null) {
      setFollow(Base.prefs.getBoolean("follow", false));
      if (Base.prefs.getBoolean("finder", false)) setFinder(true);
      else base.toggle(finderButton, false);
    }
  }

  String load() {
    String error = null;
    // The whole file is read into memory before parsing. Any exception, JSON or I/O, ends parsing,
    // and its message becomes the returned error.
    try (InputStream in = dex.assets.open("atlas/atlas.json")) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] b = new byte[65536];
      // read returns -1 at the end of the stream; the loop also stops on a read of 0.
      for (int n; (n = in.read(b)) > 0; ) out.write(b, 0, n);
      JSONObject doc = new JSONObject(out.toString("UTF-8"));
      JSONArray ms = doc.getJSONArray("maps");
      for (int i = 0; i < ms.length(); i++) maps.add(parse(ms.getJSONObject(i)));
      trainers = doc.optJSONArray("trainers") != null
          ? doc.getJSONArray("trainers") : new JSONArray();
      JSONArray oth = doc.optJSONArray("other");
      for (int i = 0; oth != null && i < oth.length(); i++) other.add(new int[]{oth.getInt(i)});
      flagsAt = doc.optInt("flagsAt", 0);
      JSONArray ra = doc.optJSONArray("regions");
      for (int i = 0; ra != null && i < ra.length(); i++) regions.add(ra.getString(i));
      JSONArray pa = doc.optJSONArray("pics");
      if (pa != null) {
        pics = new String[pa.length()];
        for (int i = 0; i < pics.length; i++) pics[i] = pa.getString(i);
      }
      JSONArray pk = doc.optJSONArray("packs");
      for (int i = 0; pk != null && i < pk.length(); i++)
        packs.add(new Object[]{pk.getJSONArray(i).getInt(0), pk.getJSONArray(i).getString(1)});
    } catch (Exception e) {
      // String.valueOf turns a null message into the text "null", so a failure never returns a
      // null error.
      error = String.valueOf(e.getMessage());
    }
    // The steps below run even after a failure, over whatever maps were parsed.
    sorted.addAll(maps);
    for (AMap m : maps) for (Pin p : m.pins) kinds.add(p.k);
    // pages stays true only when no map has a world position; the overview then lists area maps
    // too.
    for (AMap m : maps) if (m.world != null) pages = false;
    // Only guides that aren't built in get ROM grouping, so only they can follow the game.
    if (!Base.game.builtIn()) {
      for (AMap m : maps) if (m.rom != null) {
        List<AMap> rm = byRom.get(m.rom);
        if (rm == null) byRom.put(m.rom, rm = new ArrayList<>());
        rm.add(m);
      }
    }
    // For example, "Route 9" sorts before "Route 10", and two maps with equal names fall back to
    // id order.
    sorted.sort((a, b) -> {
      int c = compareNatural(a.name, b.name);
      return c != 0 ? c : Integer.compare(a.id, b.id);
    });
    // Starts the background index before returning, so it runs while the UI is being built.
    warmSearch();
    return error;
  }

  /** Builds the normalized search texts on a worker, then hands them to the UI
   *  thread without replacing any already filled in. */
  void warmSearch() {
    // The list is copied, so the worker never iterates the live field.
    final List<AMap> maps = new ArrayList<>(this.maps);
    new Thread(() -> {
      final String[][] mapText = new String[maps.size()][];
      final String[][] pinText = new String[maps.size()][];
      for (int i = 0; i < maps.size(); i++) {
        mapText[i] = searchTexts(maps.get(i));
        pinText[i] = new String[maps.get(i).pins.size()];
        for (int j = 0; j < pinText[i].length; j++)
          pinText[i][j] = norm(pinText(maps.get(i).pins.get(j)));
      }
      // The texts are written on the UI thread and only into empty slots. renderSearch may already
      // have filled some lazily, and both produce the same texts.
      base.runOnUiThread(() -> {
        for (int i = 0; i < maps.size(); i++) {
          AMap m = maps.get(i);
          if (m.found == null) m.found = mapText[i];
          for (int j = 0; j < pinText[i].length; j++)
            if (m.pins.get(j).found == null) m.pins.get(j).found = pinText[i][j];
        }
      });
    }, "Atlas search").start();
  }

  /** The map's title plus each wild Pok\u00E9mon with its method. */
  static String[] searchTexts(AMap m) {
    // Each wild entry is {method, array of [name, chance, level]}, and each encounter gives one
    // text of the name followed by the method. A query with both a name and a method therefore
    // matches only when they share one entry.
    List<String> out = new ArrayList<>();
    out.add(norm(m.title()));
    for (Object[] w : m.wild) {
      JSONArray mons = (JSONArray) w[1];
      for (int j = 0; j < mons.length(); j++)
        out.add(norm(mons.optJSONArray(j).optString(0) + " " + w[0]));
    }
    return out.toArray(new String[0]);
  }

  static AMap parse(JSONObject j) throws JSONException {
    AMap m = new AMap();
    // Values read with get are required: a missing id, name, w, h, im or pins throws
    // JSONException, which load reports as its error.
    m.id = j.getInt("id");
    m.name = j.getString("name");
    m.w = j.getInt("w");
    m.h = j.getInt("h");
    m.im = j.getInt("im");
    m.part = j.optInt("part");
    // A JSON null region and an absent one both give null.
    m.region = j.isNull("region") ? null : j.optString("region", null);
    m.roomLabel = !j.has("roomLabel") || j.isNull("roomLabel") ? null : j.getString("roomLabel");
    m.world = ints(j.optJSONArray("world"));
    m.scene = ints(j.optJSONArray("scene"));
    m.floorPos = ints(j.optJSONArray("floorPos"));
    m.annex = ints(j.optJSONArray("annex"));
    m.inWild = j.optBoolean("inWild");
    m.place = j.optString("place", null);
    // rom [a] becomes the key "a", and [a, b] or a longer array becomes "a.b"; a third element is
    // the part within that ROM map. For example, [3, 7, 1] gives rom "3.7" and romPart 1. crop is
    // read only when rom is present.
    JSONArray rom = j.optJSONArray("rom");
    if (rom != null) {
      m.rom = rom.length() == 1 ? String.valueOf(rom.getInt(0))
          : rom.getInt(0) + "." + rom.getInt(1);
      m.romPart = rom.length() > 2 ? rom.getInt(2) : 0;
      m.crop = ints(j.optJSONArray("crop"));
    }
    // Only the first element of each area entry is kept, and repeated names are dropped.
    JSONArray areas = j.optJSONArray("areas");
    for (int i = 0; areas != null && i < areas.length(); i++)
      if (!m.areas.contains(areas.getJSONArray(i).getString(0)))
        m.areas.add(areas.getJSONArray(i).getString(0));
    JSONArray links = j.optJSONArray("links");
    // Each link is [name, label, [target]]. Links with an empty target list are left out, and only
    // the first target is kept, stored as a string index.
    for (int i = 0; links != null && i < links.length(); i++) {
      JSONArray l = links.getJSONArray(i);
      JSONArray to = l.getJSONArray(2);
      if (to.length() > 0)
        m.links.add(new String[]{l.getString(0), l.getString(1), String.valueOf(to.getInt(0))});
    }

    JSONArray pins = j.getJSONArray("pins");
    for (int i = 0; i < pins.length(); i++) {
      JSONObject pj = pins.getJSONObject(i);
      Pin p = new Pin();
      p.k = pj.getString("k");
      p.x = pj.getInt("x");
      p.y = pj.getInt("y");
      p.t = pj.optString("t");
      p.d = pj.optString("d");
      p.to = ints(pj.optJSONArray("to"));
      // -1 marks a pin with no trainer, or one with no item flag.
      p.trainer = pj.optInt("tr", -1);
      p.flag = pj.optInt("f", -1);
      // A pin counts as hidden when its description, or any content's first field, begins with
      // "Hidden item".
      p.hidden = p.d.startsWith("Hidden item");
      JSONArray c = pj.optJSONArray("c");
      if (c != null && c.length() > 0) {
        p.contents = new String[c.length()][];
        for (int k = 0; k < c.length(); k++) {
          // Each content entry is [description, name]; joined and openPin read the name from index
          // 1.
          p.contents[k] = new String[]{c.getJSONArray(k).getString(0), c.getJSONArray(k).getString(1)};
          // A pin holding any hidden item counts as hidden.
          p.hidden |= p.contents[k][0].startsWith("Hidden item");
        }
      }
      m.pins.add(p);
    }
    JSONArray wild = j.optJSONArray("wild");
    // Wild entries become {method, JSONArray of mons}, holding the parsed array itself.
    for (int i = 0; wild != null && i < wild.length(); i++)
      m.wild.add(new Object[]{wild.getJSONArray(i).getString(0), wild.getJSONArray(i).getJSONArray(1)});
    JSONArray items = j.optJSONArray("items");
    for (int i = 0; items != null && i < items.length(); i++) {
      JSONArray x = items.getJSONArray(i);
      // Items become {name, detail, item key, pin index}. renderPanel treats an out-of-range pin
      // index as an item to open by its key.
      m.items.add(new Object[]{x.getString(0), x.getString(1), x.getString(2), x.getInt(3)});
    }
    return m;
  }

  /**
   * Missing and empty arrays both become null, so callers only test for null. Entries that aren't
   * numbers become 0 through optInt.
   */
  static int[] ints(JSONArray a) {
    if (a == null || a.length() == 0) return null;
    int[] r = new int[a.length()];
    for (int i = 0; i < r.length; i++) r[i] = a.optInt(i);
    return r;
  }

  /**
   * Splits each name at its first run of digits. When the text before it is identical, the numbers
   * compare by value and the remainder case-insensitively. For example, "B2F" sorts before "B10F"
   * because 2 < 10. Names without digits, or with different prefixes, compare as plain text
   * ignoring case.
   */
  static int compareNatural(String a, String b) {
    Matcher ma = Pattern.compile("^(.*?)(\\d+)(.*)$").matcher(a);
    Matcher mb = Pattern.compile("^(.*?)(\\d+)(.*)$").matcher(b);
    if (ma.matches() && mb.matches() && ma.group(1).equals(mb.group(1))) {
      int n = Long.compare(Long.parseLong(ma.group(2)), Long.parseLong(mb.group(2)));
      if (n != 0) return n;
      return ma.group(3).compareToIgnoreCase(mb.group(3));
    }
    return a.compareToIgnoreCase(b);
  }

  /**
   * Decomposes accented letters and drops the marks, then lowercases and trims; "Café " becomes
   * "cafe".
   */
  public static String norm(String s) {
    return Normalizer.normalize(s, Normalizer.Form.NFD)
        .replaceAll("\\p{M}", "").toLowerCase(Locale.US).trim();
  }

  /**
   * query is split on whitespace as it stands; only text is normalized here.
   */
  static boolean matches(String text, String query) {
    return hasAll(norm(text), query.split("\\s+"));
  }

  /**
   * Every non-empty term must occur as a substring. A term list that is all empty matches any
   * text.
   */
  public static boolean hasAll(String text, String[] terms) {
    for (String term : terms) if (!term.isEmpty() && !text.contains(term)) return false;
    return true;
  }

  /**
   * Layer keys not in LAYERS get a bullet glyph.
   */
  static String glyph(String key) {
    for (String[] l : LAYERS) if (l[0].equals(key)) return l[1];
    return "\u2022";
  }

  /**
   * Pins of any other layer, warp and indoor included, get the default colour.
   */
  static int pinColor(String k) {
    switch (k) {
      case "item": return 0xFFFFC27F;
      case "tm": return 0xFFE8AEFF;
      case "trainer": return 0xFFADD7FF;
      case "pokemon": return 0xFFF58BA6;
      case "building": return 0xFFE0C18F;
      default: return 0xFF7AE4C1;
    }
  }

  void setFollow(boolean on) {
    // Every call stops any running reader and clears the player spot before checking on, so
    // turning it on always starts from scratch.
    Base.prefs.edit().putBoolean("follow", on).apply();
    base.toggle(follow, on);
    stopReader();
    map.setYou(null, 0, 0);
    youOn = null;
    // The finder depends on following.
    if (!on && finder != null) setFinder(false);
    followNote.setVisibility(on ? View.VISIBLE : View.GONE);
    if (!on) return;
    followNote.setText("Looking for RetroArch\u2026");
    // For each ROM map key, the size in 16-pixel tiles across all its parts. For example, a part
    // 320 pixels wide cropped at x 32 gives (320 + 32) / 16 = 22 tiles.
    Map<String, int[]> maps = new HashMap<>();
    for (Map.Entry<String, List<AMap>> e : byRom.entrySet()) {
      int w = 0, h = 0;
      // Extent in tiles over every part of the ROM map, crop offsets included.
      for (AMap m : e.getValue()) {
        int ox = m.crop == null ? 0 : m.crop[0], oy = m.crop == null ? 0 : m.crop[1];
        w = Math.max(w, (m.w + ox) / 16);
        h = Math.max(h, (m.h + oy) / 16);
      }
      maps.put(e.getKey(), new int[]{w, h});
    }
    reader = new Follow(maps, Base.game.followAt, flagsAt, new Follow.Listener() {
      @Override public void at(String rom, int x, int y) { followed(rom, x, y); }
      @Override public void state(int what) { followState(what); }
      @Override public void flags(byte[] raw) { flags = raw; finderNote(); }
      @Override public void extra(byte[][] b) {
        // The two extra blocks read from the game are decoded into run state. A null state ends
        // the run display.
        runRead(Base.game.rogueRun.decode(b[0], b[1]));
      }
    });
    if (Base.game.rogueRun != null) reader.extra = Base.game.rogueRun.blocks();
    // The flag bitmap is requested only while the finder is on.
    reader.wantFlags = finder != null;
    Thread t = new Thread(reader, "Follow");
    // As a daemon, this thread never keeps the process alive.
    t.setDaemon(true);
    t.start();
  }

  /**
   * Clearing run through runRead rebuilds the panel if a map is open.
   */
  void stopReader() {
    if (reader != null) reader.stop();
    reader = null;
    runRead(null);
  }

  void runRead(RogueRun.State s) {
    // Runs are compared by signature. Two states with equal signatures leave the panel untouched,
    // so repeated reader updates don't rebuild it.
    String was = run == null ? null : run.sig();
    String now = s == null ? null : s.sig();
    run = s;
    // Rebuilt only when the run's signature changes.
    if (!java.util.Objects.equals(was, now) && selected != null) renderPanel();
  }

  /** The run's wild Pok\u00E9mon on this route and the rooms ahead on its path. */
  void runSection(AMap m) {
    heading("This run");
    for (String[] e : run.wild) {
      // A mon name links to its entry only when the dex knows it.
      final Dex.Mon mon = monNamed(e[1]);
      row(e[1], e[0] + " \u00B7 on this route this run",
          mon != null ? "\u203A" : "", () -> {
            if (mon != null) base.openEntry(mon, null);
          });
    }
    if (run.wild.isEmpty())
      panel.addView(GuideEntry.dimmed(base.label("No wild Pok\u00E9mon in this room.", 14, false, 6)));
    heading("Ahead on the path");
    if (run.ahead.isEmpty())
      panel.addView(GuideEntry.dimmed(base.label("Only the boss is left.", 14, false, 6)));
    else panel.addView(GuideEntry.dimmed(base.label(
        "Routes ahead have no wild Pok\u00E9mon yet: the game picks them as you head in.", 13, false, 6)));
    // ahead holds one list of rooms per step. The first step is labelled Next, and later ones Step
    // 2, Step 3 and so on.
    for (int i = 0; i < run.ahead.size(); i++) {
      for (RogueRun.Room r : run.ahead.get(i)) {
        // A room opens the first part of its ROM map, or nothing when the room has no map or the
        // map isn't in the atlas.
        final AMap hit = r.map == null ? null : byRom.get(r.map) == null
            ? null : byRom.get(r.map).get(0);
        final String head = (i == 0 ? "Next" : "Step " + (i + 1))
            + (r.note != null ? " \u00B7 " + r.note : "");
        // The map's title is added when it differs from the room's label.
        final boolean same = hit != null && hit.title().equalsIgnoreCase(r.label);
        row(r.label + (hit == null || same ? "" : " \u00B7 " + hit.title()), head,
            hit != null ? "\u203A" : "", () -> {
              if (hit != null) { remember(); openMap(hit, null); }
            });
      }
    }
  }

  /**
   * The preference is written before anything else, so the choice survives a restart even if
   * following fails.
   */
  void setFinder(boolean on) {
    Base.prefs.edit().putBoolean("finder", on).apply();
    base.toggle(finderButton, on);
    // Any old finder is stopped; turning on always builds a fresh one.
    stopFinder();
    if (!on) {
      if (reader != null) reader.wantFlags = false;
      followNote.setVisibility(View.GONE);
      return;
    }
    finder = new ItemFinder(base);
    // The finder needs the reader, so turning it on also turns following on.
    if (reader == null) setFollow(true);
    reader.wantFlags = true;
    finderNote();
  }

  void stopFinder() {
    if (finder != null) finder.stop();
    finder = null;
  }

  void finderNote() {
    // Nothing updates until the player has been placed on a map.
    if (finder == null || youOn == null) return;
    Pin p = finder.update(youOn, youX, youY, flags);
    // With one item in the pin, its name is given, otherwise the pin title. When no pin is
    // returned, the note depends on whether the atlas has a flag table.
    String msg = p == null
        ? (flagsAt == 0 ? "No hidden items on this map."
        : "No hidden items left on this map.")
        : finder.steps <= 1
        ? (p.contents != null && p.contents.length == 1 ? p.contents[0][1] : p.t)
        + " here: face it and press A."
        : "Hidden item: " + finder.steps + " steps " + direction(p.x - youX, p.y - youY) + ".";
    // Without a flag table, items already picked up cannot be told apart.
    if (p != null && flagsAt == 0) msg += " (This guide can't tell which ones you've picked up.)";
    followNote.setText(msg);
    followNote.setVisibility(View.VISIBLE);
  }

  /** Compass direction of an offset in map pixels; an axis is dropped when the
   *  other one is more than three times as long. */
  static String direction(int dx, int dy) {
    // Offsets within 8 pixels, half a tile, count as nothing on that axis. For example, dx 40 and
    // dy -10 give north and east, but 40 > 3 * 10 drops north, so the result is "east". dx 20 and
    // dy -20 give "north-east", and two small offsets give "".
    String up = dy < -8 ? "north" : dy > 8 ? "south" : "";
    String side = dx < -8 ? "west" : dx > 8 ? "east" : "";
    if (Math.abs(dx) > Math.abs(dy) * 3) up = "";
    if (Math.abs(dy) > Math.abs(dx) * 3) side = "";
    return (up.isEmpty() || side.isEmpty()) ? up + side : up + "-" + side;
  }

  void followed(String rom, int tx, int ty) {
    // Reports for ROM maps that aren't in the atlas are ignored.
    List<AMap> part = byRom.get(rom);
    if (part == null) return;
    AMap m = part.get(0);
    // The part equal to lastPart wins, otherwise the first part. lastPart is updated only for
    // single-part ROM maps, so the part taken from one of those carries over to the next
    // multi-part map.
    for (AMap c : part) if (c.romPart == lastPart) m = c;
    if (part.size() == 1) lastPart = m.romPart;
    // Converts the tile to its pixel centre, then into this image's frame. For example, tile (3,
    // 5) is pixel (56, 88); with crop (16, 0) it becomes (40, 88).
    int[] world = {tx * 16 + 8, ty * 16 + 8};
    if (m.crop != null) {
      world[0] -= m.crop[0];
      world[1] -= m.crop[1];
    }
    boolean changed = m != youOn;
    youOn = m;
    youX = world[0];
    youY = world[1];
    // Opening a different map also places the marker. On the same map, only a change of map with a
    // run active needs the panel rebuilt, since the run section depends on youOn.
    if (m != selected) openMap(m, world);
    else if (changed && run != null) renderPanel();
    map.setYou(m, world[0], world[1]);
    // Any position report hides the status note; finderNote may show it again.
    followNote.setVisibility(View.GONE);
    finderNote();
  }

  void followState(int what) {
    // Codes 1 to 4 are waiting states, each with a note; any other code gives no note.
    String note = what == 1 ? "RetroArch isn't answering. Tap to see how to set it up."
        : what == 2 ? "RetroArch is open: start your game in it."
        : what == 3 ? "Finding you in the game\u2026"
        : what == 4 ? "Walk a few steps so ThorDex can find you." : null;
    // Every state except 5 means the position is no longer known, so the spot is cleared and the
    // finder's step count is reset.
    if (what != 5) {
      map.setYou(null, 0, 0);
      youOn = null;
      if (finder != null) finder.steps = -1;
    }
    followNote.setText(note == null ? "" : note);
    followNote.setVisibility(note == null ? View.GONE : View.VISIBLE);
  }

  void followHelp() {
    new Base.Look(base)
        .setTitle("Follow your game in RetroArch")
        .setMessage("The Atlas opens the map you're on and shows your spot, as you play.\n\n"
            + "1. Play in RetroArch Nightly (1.22.2 or newer). RetroArch's normal version doesn't answer other apps yet.\n\n"
            + "2. In RetroArch: Settings \u203a Network \u203a Network Commands: On.\n\n"
            + "3. Settings \u203a On-Screen Display \u203a On-Screen Overlay \u203a Display Overlay: Off. "
            + "Its buttons otherwise cover ThorDex on the small screen.\n\n"
            + "4. Keep the game on one screen and ThorDex on the other. RetroArch stops answering while something covers it.\n\n"
            + "Follow works with the Game Boy, Game Boy Color and Game Boy Advance guides that have an Atlas.")
        .setPositiveButton("OK", null)
        .show();
  }

  /**
   * Once the history passes 60 entries, the oldest is dropped.
   */
  void remember() {
    nav.add(new Object[]{selected, region});
    if (nav.size() > 60) nav.remove(0);
  }

  /**
   * Restores the region as well as the map; a null map means the region overview.
   */
  void goBack() {
    if (nav.isEmpty()) return;
    Object[] to = nav.remove(nav.size() - 1);
    region = (String) to[1];
    AMap m = (AMap) to[0];
    if (m == null) { selected = null; showRegion(); }
    else openMap(m, null);
  }

  /**
   * Returns {selected map id or -1, region}. It is null until loading ends, so nothing half-built
   * is saved.
   */
  Object[] save() {
    return ready ? new Object[]{selected == null ? -1 : selected.id, region} : null;
  }

  /**
   * Before loading ends, the call is queued and replayed later. The id is used as a position in
   * maps, and an out-of-range id falls back to the region overview.
   */
  void restore(Object[] s) {
    if (!ready) { waiting.add(() -> restore(s)); return; }
    region = (String) s[1];
    int id = (Integer) s[0];
    if (id >= 0 && id < maps.size()) openMap(maps.get(id), null);
    else { selected = null; showRegion(); }
  }

  /**
   * The key is per game, so each guide reopens its own last map.
   */
  static String openKey() { return "atlasOpen:" + Base.game.id; }

  /**
   * The key is the title and region joined by a tab, so maps with one title in different regions
   * get different keys.
   */
  static String mapKey(AMap m) {
    return m.title() + "\t" + (m.region == null ? "" : m.region);
  }

  /** Finds a saved "index\tkey": the index when its key still matches, else the key. */
  public static int savedIndex(List<String> keys, String saved) {
    // Null, empty or tabless input yields -1. For example, "12\tCave\tEast" checks position 12
    // against "Cave\tEast" and otherwise searches for that key. An index that isn't a number also
    // falls through to the search.
    int tab = saved == null ? -1 : saved.indexOf('\t');
    if (tab < 0) return -1;
    String title = saved.substring(tab + 1);
    try {
      int i = Integer.parseInt(saved.substring(0, tab));
      if (i >= 0 && i < keys.size() && keys.get(i).equals(title)) return i;
    } catch (NumberFormatException e) { /* fall through to the key lookup */ }
    return keys.indexOf(title);
  }

  /**
   * Only maps with a world position in the current region are placed; with a null region the
   * canvas is empty.
   */
  void showRegion() {
    if (side != null) side.scrollTo(0, 0);
    List<AtlasView.Placed> pm = new ArrayList<>();
    for (AMap m : maps) if (m.world != null && region != null && region.equals(m.region))
      pm.add(new AtlasView.Placed(m, m.world[0], m.world[1]));
    map.show(pm, null, null, false);
    renderPanel();
    syncBar();
    // Passing nulls tells the host that no map is picked.
    base.atlasPicked(null, null);
  }

  void openMap(AMap m, int[] marker) {
    if (side != null) side.scrollTo(0, 0);
    selected = m;
    if (m.region != null) region = m.region;
    List<AtlasView.Placed> pm = new ArrayList<>();
    // A map without a world position is drawn alone at the origin.
    boolean whole = m.world == null;
    // A map with a scene draws each listed map at its floorPos, else its annex, else the origin.
    // The opened map itself is drawn only if it appears in its own list.
    if (m.scene != null) {
      for (int i : m.scene) {
          AMap s = maps.get(i);
          int[] floorDrop = s.floorPos != null ? s.floorPos : s.annex != null ? s.annex : new int[]{0, 0};
          pm.add(new AtlasView.Placed(s, floorDrop[0], floorDrop[1]));
      }
    } else if (whole) {
      pm.add(new AtlasView.Placed(m, 0, 0));
    } else {
      // A map on the region map is shown among all the placed maps of its region, with itself as
      // the focus.
      for (AMap o : maps) if (o.world != null && region.equals(o.region))
        pm.add(new AtlasView.Placed(o, o.world[0], o.world[1]));
    }
    map.show(pm, m, marker, whole);
    renderPanel();
    syncBar();
    // Tells the host the map's place names and its place keys.
    base.atlasPicked(String.join(" \u00B7 ", m.places()), placeKey(m));
  }

  /** Opens a map naming the place, preferring one on a region map; before the
   *  atlas is ready this is queued and reported as found. */
  boolean openArea(String name, Runnable missed) {
    // Before ready, the method returns true at once and reports a miss later through missed.
    if (!ready) { waiting.add(() -> { if (!openArea(name, null) && missed != null) missed.run(); }); return true; }
    AMap best = null;
    // The first sorted match wins, and it is replaced only by a later match that has a world
    // position when the current one lacks it.
    for (AMap m : sorted) if (m.places().contains(name))
      if (best == null || best.world == null && m.world != null) best = m;
    if (best == null) return false;
    remember();
    openMap(best, null);
    return true;
  }

  /** Opens the map at to[0], with a marker at {to[1], to[2]} when given. */
  void jump(int[] to) {
    // Null, empty and out-of-range targets are ignored; a target with fewer than three elements
    // opens the map without a marker.
    if (to == null || to.length == 0 || to[0] >= maps.size()) return;
    remember();
    openMap(maps.get(to[0]), to.length >= 3 ? new int[]{to[1], to[2]} : null);
  }

  /** {first map id, pack key} blocks from the atlas. */
  final List<Object[]> packs = new ArrayList<>();
  Regions.Offer offer;
  Regions.Region packOf(AMap m) {
    String k = blockOf(packs, m.id);
    // Pack regions are looked up only for built-in guides.
    return k != null && Base.game.builtIn() ? Regions.byId(base, k) : null;
  }
  String regionName(AMap m) {
    String k = blockOf(packs, m.id);
    // Drops the first four characters of the pack key and capitalises the next one, so a key
    // "xxxxwest" shows as "West".
    return k == null ? null : Character.toUpperCase(k.charAt(4)) + k.substring(5);
  }
  /** The key of the last block starting at or before the map id. */
  public static String blockOf(List<Object[]> packs, int mapId) {
    String key = null;
    // The last entry in list order whose start is at or below the id wins. With blocks in rising
    // order, that is the block holding the map; an id below every start gives null.
    for (Object[] p : packs) if ((Integer) p[0] <= mapId) key = (String) p[1];
    return key;
  }

  /**
   * Runs when region packs change; before loading there is nothing to update.
   */
  void regionsChanged() {
    if (!ready) return;
    syncBar();
    map.invalidate();
  }

  void syncBar() {
    // Stored as "id\tkey" for savedIndex, or as an empty string in the overview; it is written on
    // every view change.
    Base.prefs.edit().putString(openKey(),
        selected == null ? "" : selected.id + "\t" + mapKey(selected)).apply();
    // The offer shows the pack of the open map, or the region's pack in the overview.
    offer.show(selected != null ? packOf(selected) : Regions.of(base, region));
    if (Base.game.builtIn() && region != null)
      Base.prefs.edit().putString("atlasRegion", region).apply();
    for (int i = 0; i < regionButtons.size(); i++)
      base.toggle(regionButtons.get(i), selected == null && regions.get(i).equals(region));
    overview.setEnabled(selected != null);
    back.setEnabled(!nav.isEmpty());
    crumb.setText(selected == null
        ? REGION_NAMES.getOrDefault(region, region != null ? region : "")
        : selected.title());
  }

  LinearLayout chips;
  /**
   * One shared Runnable, so removeCallbacks in the text watcher can cancel the pending search.
   */
  final Runnable searchSoon = this::renderPanel;

  void drawChips() {
    chips.removeAllViews();
    for (String[] l : LAYERS) {
      // Layers with no pins in the atlas get no chip.
      if (!kinds.contains(l[0])) continue;
      final boolean on = map.layers.contains(l[0]);
      TextView chip = base.chip(l[1] + " " + l[2], on ? 1 : 0);
      chip.setOnClickListener(v -> {
        // remove returns false when the layer was off, so one tap toggles it; the chips are
        // redrawn to show the new state.
        if (!map.layers.remove(l[0])) map.layers.add(l[0]);
        drawChips();
        renderPanel();
        map.invalidate();
      });
      LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
      lp.rightMargin = base.dp(6);
      chips.addView(chip, lp);
    }
  }

  void renderPanel() {
    if (!ready) return;
    panel.removeAllViews();
    // A non-empty query replaces the whole panel with search results.
    String q = norm(search.getText().toString());
    if (clear != null) clear.setVisibility(q.isEmpty() ? View.GONE : View.VISIBLE);
    if (!q.isEmpty()) { renderSearch(q); return; }
    if (selected == null) {
      title(REGION_NAMES.getOrDefault(region, region == null ? "Atlas" : region),
          "Tap a map to see its Pok\u00E9mon");
      String regionPrefix = null;
      for (AMap m : sorted) {
        // In the overview, maps without a world position are listed only in pages mode.
        if (m.world == null && !pages) continue;
        if (region == null || !region.equals(m.region)) continue;
        row(m.title(), pages ? m.subtitle() : null, "\u203A",
            () -> { remember(); openMap(m, null); });
        // The pack of the first listed map decides which "Other areas" are shown.
        if (regionPrefix == null) regionPrefix = blockOf(packs, m.id);
      }
      // Maps off the region map, limited to the pack of the region's first map.
      List<AMap> otherMaps = new ArrayList<>();
      for (int[] p : other) {
        // When no map is listed, regionPrefix stays null and every other area is shown.
        if (regionPrefix != null && !regionPrefix.equals(blockOf(packs, p[0]))) continue;
        otherMaps.add(maps.get(p[0]));
      }
      if (!otherMaps.isEmpty()) {
        heading("Other areas");
        for (AMap m : otherMaps) row(m.title(), "Not on the region map", "\u203A",
            () -> { remember(); openMap(m, null); });
      }
      return;
    }
    AMap m = selected;
    title(m.title(), "Wild Pok\u00E9mon encounters");
    // The run section appears only when the player is on this map and the run's current room is
    // this map's ROM key.
    boolean herePlayer = run != null && m == youOn && run.here.equals(m.rom);
    if (herePlayer) runSection(m);
    // Maps tied to a dex place use the dex rows; the others use the atlas's own tables.
    if (m.place != null) placeTiles(m);
    else {
    if (m.wild.isEmpty() && !herePlayer)
        panel.addView(GuideEntry.dimmed(base.label("No wild Pok\u00E9mon here.", 14, false, 6)));
    // Hosts that list place mons get plain tables; the others get grouped tiles.
    if (base.listsPlaceMons())
        for (Object[] w : m.wild) encounterCard((String) w[0], (JSONArray) w[1]);
    else wildTiles(m);
    }
    if (!m.items.isEmpty()) {
      heading("Items in this area");
      for (Object[] it : m.items) {
        final int pi = (Integer) it[3];
        final String section = (String) it[2];
        // Items tied to a pin in range open that pin; the rest open the dex item named by their
        // third field.
        if (pi >= 0 && pi < m.pins.size())
          row((String) it[0], (String) it[1], glyph(m.pins.get(pi).k),
              () -> goPin(m, m.pins.get(pi)));
        else
          row((String) it[0], (String) it[1], "\u2197", () -> openItem(section));
      }
    }
    if (m.inWild && base.hasTab("wild")) {
      heading("Elsewhere in this guide");
      row("Wild Encounters tab", m.name + " \u00B7 full tables", "\u2197", () -> base.openArea(m.name));
    }

    boolean hasWarps = false;
    for (Pin p : m.pins) if (p.k.equals("warp")) { hasWarps = true; break; }
    if (!m.links.isEmpty() || hasWarps) {
      heading("Connections");
      for (String[] l : m.links) {
        // The link target is a position in maps, as parse stored it.
        final AMap to = maps.get(Integer.parseInt(l[2]));
        row(l[0] + " \u00B7 " + l[1], to.roomLabel != null ? to.roomLabel : "", "\u2197",
            () -> jump(new int[]{to.id}));
      }
      for (Pin p : m.pins) if (p.k.equals("warp"))
        row(p.t, "Entrance", "\u2197", () -> goPin(m, p));
    }
    List<AMap> siblings = new ArrayList<>();
    // Other maps with exactly this name, in sorted order.
    for (AMap o : sorted) if (o.name.equals(m.name) && o != m) siblings.add(o);
    if (!siblings.isEmpty()) {
      heading("Other maps in this area");
      for (AMap s : siblings)
        row(s.title(), s.subtitle(), "\u203A", () -> { remember(); openMap(s, null); });
    }

    List<Pin> rest = new ArrayList<>();
    // Warps are already listed under Connections, so only the other visible layers appear here.
    for (Pin p : m.pins) if (!p.k.equals("warp") && map.layers.contains(p.k)) rest.add(p);
    if (!rest.isEmpty()) {
      heading("Visible marker layers");
      for (Pin p : rest) row(p.t, p.d, glyph(p.k), () -> goPin(m, p));
    }
  }

  void renderSearch(String q) {
    // Terms are matched as substrings of the normalized texts; texts not yet warmed are built here
    // on first use.
    String[] terms = q.split("\\s+");
    List<AMap> ms = new ArrayList<>();
    for (AMap m : sorted) {
      if (m.found == null) m.found = searchTexts(m);
      // A map matches when a single text holds every term, so terms spread across two encounters
      // don't match.
      for (String t : m.found) if (hasAll(t, terms)) { ms.add(m); break; }
    }
    List<Object[]> ps = new ArrayList<>();
    for (AMap m : sorted) for (Pin p : m.pins) {
      if (p.found == null) p.found = norm(pinText(p));
      if (hasAll(p.found, terms)) ps.add(new Object[]{m, p});
    }
    title("Search results", ms.size() + " maps \u00B7 " + ps.size() + " markers");
    // The region is named on a result whose name occurs in more than one pack.
    Map<String, Set<String>> namesByBlock = new HashMap<>();
    // Keyed by title. Map titles and pin titles share this one map, so a pin and a map with equal
    // names pool their packs.
    for (AMap m : ms) {
      Set<String> s = namesByBlock.get(m.title());
      if (s == null) namesByBlock.put(m.title(), s = new HashSet<>());
      // String.valueOf turns a missing pack into "null", so maps outside every pack still count as
      // one group.
      s.add(String.valueOf(blockOf(packs, m.id)));
    }
    for (Object[] w : ps) {
      Set<String> s = namesByBlock.get(((Pin) w[1]).t);
      if (s == null) namesByBlock.put(((Pin) w[1]).t, s = new HashSet<>());
      s.add(String.valueOf(blockOf(packs, ((AMap) w[0]).id)));
    }
    if (!ms.isEmpty()) {
      heading("Maps");
      // Only the first SHOWN rows are built; more adds the count line below them.
      for (final AMap m : ms.subList(0, Math.min(SHOWN, ms.size())))
        row(m.title(), (namesByBlock.get(m.title()).size() > 1 ? regionName(m) : null)
                == null ? m.subtitle()
                : regionName(m) + (m.subtitle() == null ? "" : " \u00B7 " + m.subtitle()),
            "\u203A", () -> { remember(); openMap(m, null); });
      more(ms.size());
    }
    if (!ps.isEmpty()) {
      heading("Markers");
      for (Object[] w : ps.subList(0, Math.min(SHOWN, ps.size()))) {
        final AMap m = (AMap) w[0];
        final Pin p = (Pin) w[1];
        // The same rule applies to markers, keyed by the pin title.
        final String regionLabel = namesByBlock.get(p.t).size() > 1 ? regionName(m) : null;
        row(p.t, (regionLabel == null ? "" : regionLabel + " \u00B7 ")
            + m.title() + " \u00B7 " + (p.contents != null ? joined(p.contents) : layerName(p.k)),
            glyph(p.k), () -> goPin(m, p));
      }
      more(ps.size());
    }
    if (ms.isEmpty() && ps.isEmpty())
      panel.addView(GuideEntry.dimmed(base.label("No matching maps or markers.", 14, false, 8)));
  }

  void more(int total) {
    // For example, 1234 results add the line "50 of 1,234 shown".
    if (total > SHOWN) panel.addView(GuideEntry.dimmed(base.label(shownOf(total), 13, false, 4)));
  }

  public static String shownOf(int total) {
    return String.format(Locale.US, "%d of %,d shown. Type more to narrow it down.", SHOWN, total);
  }

  /**
   * Unknown keys are shown as the key itself.
   */
  static String layerName(String key) {
    for (String[] l : LAYERS) if (l[0].equals(key)) return l[2];
    return key;
  }

  /**
   * The search text for a pin: its title, description, the names in its trainer's party and its
   * content names.
   */
  String pinText(Pin p) {
    StringBuilder b = new StringBuilder(p.t).append(' ').append(p.d);
    JSONObject tr = p.trainer >= 0 ? trainers.optJSONObject(p.trainer) : null;
    JSONArray mons = tr != null ? tr.optJSONArray("mons") : null;
    for (int k = 0; mons != null && k < mons.length(); k++) b.append(' ').append(mons.optJSONArray(k).optString(0));
    if (p.contents != null) b.append(' ').append(joined(p.contents));
    return b.toString();
  }

  static String joined(String[][] c) {
    List<String> n = new ArrayList<>();
    for (String[] x : c) n.add(x[1]);
    return String.join(", ", n);
  }

  /** Shows the pin's layer, opens its map at the pin and opens the pin. */
  void goPin(AMap m, Pin p) {
    // The pin's layer is turned on, so its marker is drawn.
    map.layers.add(p.k);
    drawChips();
    // History gets an entry only when the map changes.
    if (m != selected) remember();
    openMap(m, new int[]{p.x, p.y});
    openPin(m, p);
  }

  void openCluster(List<AtlasView.Placed> sites, List<Pin> pins) {
    // Label i and site i belong to the same pin, so picking a label opens that pin on its own map.
    String[] labels = new String[pins.size()];
    for (int i = 0; i < labels.length; i++)
      labels[i] = glyph(pins.get(i).k) + "  " + pins.get(i).t + "  \u00B7  " + layerName(pins.get(i).k);
    new Base.Look(base)
        .setTitle(pins.size() + " nearby markers")
        .setItems(labels, (d, i) -> openPin(sites.get(i).m, pins.get(i)))
        .setNegativeButton("Close", null)
        .show();
  }

  void openPin(AMap m, Pin p) {
    LinearLayout body = base.vbox();
    body.setPadding(base.dp(20), base.dp(8), base.dp(20), base.dp(4));
    body.addView(GuideEntry.dimmed(base.label(m.title() + " \u00B7 " + p.d, 14, false, 0)));
    // Each content row shows the name from index 1, with the description from index 0 dimmed
    // beside it.
    if (p.contents != null) for (String[] c : p.contents) {
      LinearLayout r = base.hbox();
      r.setPadding(0, base.dp(4), 0, base.dp(4));
      r.addView(base.label(c[1], 15, false, 0), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
      r.addView(GuideEntry.dimmed(base.label(c[0], 13, false, 0)));
      body.addView(r);
    }
    JSONObject trainer = p.trainer >= 0 ? trainers.optJSONObject(p.trainer) : null;
    if (trainer != null) trainerCard(body, trainer);

    AlertDialog.Builder b = new Base.Look(base)
        .setTitle(p.t)
        .setPositiveButton("OK", null);
    // The destination button appears only when the first target is a valid position in maps.
    if (p.to != null && p.to.length > 0 && p.to[0] < maps.size())
      b.setNeutralButton("Open destination \u2197", (d, w) -> jump(p.to));
    ScrollView scroll = new ScrollView(base);
    scroll.addView(body);
    b.setView(scroll).show();
  }

  String[] pics;

  void trainerCard(LinearLayout body, JSONObject t) {
    LinearLayout row = base.hbox();
    row.setPadding(0, base.dp(8), 0, 0);
    // Portraits are optional: a missing file or a failed decode just leaves the face out.
    if (!t.isNull("pic") && t.has("pic")) try (InputStream in = dex.assets.open(
        "atlas/p" + t.optInt("pic") + ".png")) {
      ImageView face = new ImageView(base);
      Bitmap bmp = BitmapFactory.decodeStream(in);
      // Doubled without filtering to keep the pixels sharp.
      if (bmp != null) face.setImageBitmap(Bitmap.createScaledBitmap(
          bmp, bmp.getWidth() * 2, bmp.getHeight() * 2, false));
      row.addView(face, new LinearLayout.LayoutParams(base.dp(96), base.dp(96)));
    } catch (Exception portraitIsOptional) { /* a missing portrait must not drop the team */ }
    LinearLayout text = base.vbox();
    text.setPadding(base.dp(12), 0, 0, 0);
    JSONArray teams = t.optJSONArray("teams");
    // With axes, the team shown depends on the picks. Without them, every team is listed under its
    // label, and with no teams the plain mons list is used.
    if (teams != null && t.has("axes")) teamPicker(text, t.optJSONArray("axes"), teams);
    else if (teams != null) for (int k = 0; k < teams.length(); k++) {
      JSONArray team = teams.optJSONArray(k);
      TextView lbl = base.label(team.optString(0), 13, true, 6);
      lbl.setTextColor(0xFFB39DDB);
      text.addView(lbl);
      party(text, team.optJSONArray(1));
    } else party(text, t.optJSONArray("mons"));
    row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    body.addView(row);
  }

  /** One row of chips per axis; the team whose key matches every pick is shown. */
  void teamPicker(LinearLayout text, JSONArray axes, JSONArray teams) {
    // -1 means no option is picked on that axis yet.
    int[] picked = new int[axes.length()];
    Arrays.fill(picked, -1);
    LinearLayout shown = base.vbox();
    Runnable show = () -> {
      shown.removeAllViews();
      List<String> missing = new ArrayList<>();
      // In the hint, any axis not named "Badges" is called the starter.
      for (int i = 0; i < picked.length; i++) if (picked[i] < 0)
        missing.add(axes.optJSONArray(i).optString(0).equals("Badges") ? "badge count" : "starter");
      if (!missing.isEmpty()) {
        TextView hint = base.label("Pick your " + String.join(" and ", missing)
            + " to see the team", 14, false, 8);
        hint.setAlpha(0.7f);
        shown.addView(hint);
        return;
      }
      for (int k = 0; k < teams.length(); k++) {
        JSONArray team = teams.optJSONArray(k);
        JSONArray key = team.optJSONArray(2);
        // A team matches when its key has one entry per axis and each entry equals the pick;
        // optInt's default of -2 never equals a pick. Only the first matching team is shown, and
        // with no match nothing is.
        boolean match = key != null && key.length() == picked.length;
        for (int i = 0; match && i < picked.length; i++) match = key.optInt(i, -2) == picked[i];
        if (!match) continue;
        TextView lbl = base.label(team.optString(0), 13, true, 8);
        lbl.setTextColor(0xFFB39DDB);
        shown.addView(lbl);
        party(shown, team.optJSONArray(1));
        return;
      }
    };
    for (int a = 0; a < axes.length(); a++) {
      JSONArray axis = axes.optJSONArray(a);
      JSONArray values = axis.optJSONArray(1);
      boolean badges = axis.optString(0).equals("Badges");
      TextView head = base.label(axis.optString(0), 13, true, a == 0 ? 0 : 6);
      head.setTextColor(0xFFB39DDB);
      text.addView(head);
      FiltersScreen.Flow row = new FiltersScreen.Flow(base, base.dp(5));
      List<TextView> opts = new ArrayList<>();
      for (int o = 0; o < values.length(); o++) {
        final int ax = a, opt = o;
        String txt = values.optString(o);
        // Badge options drop a trailing " badge" or " badges" on the chip, and the full text stays
        // as its content description.
        final TextView chip = base.chip(badges ? txt.replaceAll(" badges?$", "") : txt, 0);
        chip.setContentDescription(txt);
        chip.setOnClickListener(v -> {
          // Records the pick, restyles that axis's chips and redraws the team view.
          picked[ax] = opt;
          for (TextView c : opts) base.styleChip(c, c == chip ? 1 : 0);
          show.run();
        });
        opts.add(chip);
        row.addView(chip);
      }
      text.addView(row);
    }
    text.addView(shown);
    // Runs once up front, so the hint shows before any pick.
    show.run();
  }

  void party(LinearLayout layout, JSONArray mons) {
    int i = 0;
    while (mons != null && i < mons.length()) {
      JSONArray e = mons.optJSONArray(i);
      Dex.Mon mon = monNamed(e.optString(0));
      // i is incremented before the label is built, so the party is numbered from 1.
      i++;
      TextView line = base.label(i + ".  " + e.optString(0) + " \u00B7 Lv. " + e.optString(1), 15, false, 0);
      line.setPadding(0, base.dp(2), 0, base.dp(2));
      if (mon != null) {
        line.setTextColor(0xFFB39DDB);
        line.setOnClickListener(x -> base.openEntry(mon, null));
      }
      layout.addView(line);
    }
  }

  void placeTiles(AMap m) {
    // Rows come from the dex place, narrowed by the active filters.
    List<Dex.Row> shown = dex.rowsAt(m.place, Base.filters);
    if (shown.isEmpty()) {
      panel.addView(GuideEntry.dimmed(base.label(
          Base.filters.activeCount() > 0 ? "Nothing here matches your filters." : "No wild Pok\u00E9mon here.", 14, false, 6)));
      return;
    }
    // When the host lists place mons itself, only the empty notice is added here.
    if (base.listsPlaceMons()) return;
    panel.addView(GuideEntry.dimmed(base.label("Morning \u00B7 Day \u00B7 Night", 13, false, 6)));
    MonGroups groups = new MonGroups(base, dex, new String[]{"Morning", "Day", "Night"}, true);
    LinearLayout box = base.vbox();
    // The box is rebuilt whenever the groups' data change, and each tile opens its mon at this
    // place.
    groups.registerDataSetObserver(new android.database.DataSetObserver() {
      @Override public void onChanged() {
        box.removeAllViews();
        for (int i = 0; i < groups.getCount(); i++) {
          View v = groups.getView(i, null, box);
          final Dex.Mon mon = groups.mon(i);
          v.setOnClickListener(x -> base.openEntry(mon, m.place));
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          lp.topMargin = base.dp(5);
          box.addView(v, lp);
        }
      }
    });
    groups.set(shown);
    // The tag keeps the adapter reachable from the box.
    box.setTag(groups);
    panel.addView(box);
  }

  void wildTiles(AMap m) {
    List<Dex.Row> rows = new ArrayList<>();
    for (Object[] method : m.wild) {
      JSONArray mons = (JSONArray) method[1];
      boolean kept = true;
      // A method with any Pok\u00E9mon missing from the dex is shown as a plain table.
      for (int i = 0; i < mons.length(); i++) if (monNamed(mons.optJSONArray(i).optString(0)) == null) kept = false;
      if (!kept) { encounterCard((String) method[0], mons); continue; }
      for (int i = 0; i < mons.length(); i++) {
          JSONArray e = mons.optJSONArray(i);
          Dex.Row r = new Dex.Row();
          // Every name in this method was found in the loop above, so monNamed returns a mon here.
          r.mon = monNamed(e.optString(0)).id;
          r.method = (String) method[0];
          r.season = "Any";
          // The encounter chance goes into the day field.
          r.day = GuideEntry.trim(e.optDouble(1)) + "%";
          // A range "2-5", with a hyphen or an en dash, gives min 2 and max 5; a single "7" gives
          // 7 for both; a value that isn't a number gives 0.
          String[] lv = e.optString(2).split("[-\u2013]");
          r.min = level(lv[0]);
          r.max = level(lv[lv.length - 1]);
          rows.add(r);
      }
    }
    // When every method went to encounterCard, no tiles are built.
    if (rows.isEmpty()) return;
    MonGroups groups = new MonGroups(base, dex, new String[]{"Chance"}, true);
    LinearLayout box = base.vbox();
    groups.registerDataSetObserver(new android.database.DataSetObserver() {
      @Override public void onChanged() {
        box.removeAllViews();
        for (int i = 0; i < groups.getCount(); i++) {
          View v = groups.getView(i, null, box);
          final Dex.Mon mon = groups.mon(i);
          v.setOnClickListener(x -> base.openEntry(mon, null));
          LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
          lp.topMargin = base.dp(5);
          box.addView(v, lp);
        }
      }
    });
    groups.set(rows);
    box.setTag(groups);
    panel.addView(box);
  }

  /** A level number, or 0 when it isn't one. */
  static int level(String s) {
    // Surrounding spaces are ignored.
    try { return Integer.parseInt(s.trim()); } catch (NumberFormatException e) { return 0; }
  }

  /** A table of one encounter method; stacked rows on TopActivity. */
  void encounterCard(String method, JSONArray mons) {
    TextView h = base.label(method, 15, true, 10);
    h.setTextColor(0xFFFFFFFF);
    panel.addView(h);
    // On TopActivity each row stacks the name over a level and chance line, with no header.
    // Elsewhere the row has three weighted columns under a header.
    boolean wide = base instanceof TopActivity;
    float[] w = {3, 1.4f, 1.2f};
    String[] head = {"Pok\u00E9mon", "Lv.", "Chance"};
    if (!wide) panel.addView(headRow(w, head));
    for (int i = 0; i < mons.length(); i++) {
      JSONArray r = mons.optJSONArray(i);
      LinearLayout row = wide ? base.vbox() : base.hbox();
      row.setPadding(base.dp(8), base.dp(4), base.dp(8), base.dp(4));
      row.setBackground(new DexScreen.RowRule(base.dp(8), base.dp(1)));
      TextView name = base.label(r.optString(0), 15, false, 0);
      Dex.Mon mon = monNamed(r.optString(0));
      if (mon != null) {
        name.setTextColor(0xFFB39DDB);
        name.setOnClickListener(x -> base.openEntry(mon, null));
      }
      String level = r.optString(2);
      String chance = GuideEntry.trim(r.optDouble(1)) + "%";

      if (wide) {
        row.addView(name);
        row.addView(GuideEntry.dimmed(base.label("Lv. " + level + " \u00B7 " + chance, 13, false, 0)));
      } else {
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w[0]));
        row.addView(base.label(level, 15, false, 0), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w[1]));
        row.addView(base.label(chance, 15, false, 0), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w[2]));
      }
      panel.addView(row);
    }
  }

  LinearLayout headRow(float[] w, String... labels) {
    LinearLayout r = base.hbox();
    r.setPadding(base.dp(8), base.dp(4), base.dp(8), base.dp(2));
    for (int i = 0; i < labels.length; i++) {
      TextView t = base.label(labels[i], 12, true, 0);
      t.setAlpha(0.7f);
      r.addView(t, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, w[i]));
    }
    return r;
  }

  Dex.Mon monNamed(String name) {
    // Names compare lowercased, with everything but letters and digits removed, so "A-b 2" and
    // "ab2" are equal. Each call scans the whole dex.
    String key = name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "");
    for (Dex.Mon m : dex.all())
      if (m.name.toLowerCase(Locale.US).replaceAll("[^a-z0-9]", "").equals(key)) return m;
    return null;
  }

  void openItem(String key) {
    // Opens the first item with that key; if none matches, nothing happens.
    for (Dex.Item i : dex.items())
      if (key.equals(i.key)) { ItemsScreen.show(base, dex, i); return; }
  }

  /**
   * A map's own place key wins. Otherwise the result is the keys the dex knows for its place
   * names, one per line, or null when it knows none.
   */
  String placeKey(AMap m) {
    if (m.place != null) return m.place;
    // The keys of every place the map carries, one per line.
    String key = null;
    for (String name : m.places()) { String k = dex.placeKeyFor(name); if (k != null) key = key == null ? k : key + "\n" + k; }
    return key;
  }

  /**
   * Builds one tappable panel row; a null or empty subtitle is left out.
   */
  void row(String title, String subtitle, String trailing, Runnable tap) {
    LinearLayout r = base.hbox();
    r.setGravity(Gravity.CENTER_VERTICAL);
    r.setPadding(base.dp(10), base.dp(7), base.dp(10), base.dp(7));
    r.setBackground(base.rounded(0xFF3A3A3A, 4));
    LinearLayout text = base.vbox();
    TextView t = base.label(title, 15, true, 0);
    t.setTextColor(0xFFFFFFFF);
    text.addView(t);
    if (subtitle != null && !subtitle.isEmpty()) text.addView(GuideEntry.dimmed(base.label(subtitle, 13, false, 0)));
    r.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
    TextView tr = base.label(trailing, 16, true, 0);
    tr.setTextColor(0xFFB39DDB);
    r.addView(tr);
    r.setOnClickListener(x -> tap.run());
    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    lp.topMargin = base.dp(4);
    panel.addView(r, lp);
  }

  void heading(String s) {
    TextView t = base.label(s.toUpperCase(Locale.US), 13, true, 14);
    t.setTextColor(0xFFB39DDB);
    panel.addView(t);
  }

  void title(String t, String sub) {
    TextView h = base.label(t, 20, true, 8);
    h.setTextColor(0xFFFFFFFF);
    panel.addView(h);
    panel.addView(GuideEntry.dimmed(base.label(sub, 13, false, 0)));
  }

  /** One map of the atlas with its markers, encounters and items. */
  static final class AMap {
    /**
     * id is the map's own number, and pack blocks compare against it. w and h are the image size
     * in pixels, and part numbers the sections of one area.
     */
    int id, w, h, im, part;
    String name, region, rom, roomLabel, place;
    int romPart;
    int[] crop;          // origin of this image within the ROM map
    boolean inWild;
    /**
     * world is the {x, y} spot on the region map, or null when the map isn't on one. scene lists
     * the map positions drawn together when this map opens.
     */
    int[] world, scene, floorPos, annex;
    List<Pin> pins = new ArrayList<>();
    /** {name, label, target map index} */
    List<String[]> links = new ArrayList<>();
    /**
     * Each wild entry is {method, JSONArray of [name, chance, level]}.
     */
    List<Object[]> wild = new ArrayList<>();
    /**
     * Each item is {name, detail, item key, pin index}.
     */
    List<Object[]> items = new ArrayList<>();
    List<String> areas = new ArrayList<>();
    /** Normalized search texts, filled when the search index warms. */
    String[] found;

    /** The map's place names, or its own name when it has none. */
    List<String> places() {
      // The single-name list is fixed-size; callers only read it.
      return areas.isEmpty() ? Collections.singletonList(name) : areas;
    }

    /**
     * A room label takes precedence. Otherwise a part above 0 adds " · Part n", or " · Section n"
     * for Day Care Fields. For example, name "Cave" with part 2 gives "Cave · Part 2".
     */
    String title() {
      return name
          + (roomLabel != null ? " \u00B7 " + roomLabel
          : part > 0 ? (name.equals("Day Care Fields") ? " \u00B7 Section " : " \u00B7 Part ") + part : "");
    }

    /**
     * Returns null for rooms, so their rows show no subtitle.
     */
    String subtitle() {
      return roomLabel != null ? null
          : world == null
          ? "Area map" : "Region map";
    }
  }

  static final class Pin {
    /**
     * k is the layer key, t the title and d the description; found is the normalized search text.
     */
    String k, t, d, found;
    /**
     * Pixel position on its map. trainer is an index into trainers, and -1 means none; flag is -1
     * when the item has no flag.
     */
    int x, y, trainer = -1, flag = -1;
    boolean hidden;
    /**
     * A jump target of {map position, x, y}, where x and y are optional.
     */
    int[] to;
    /**
     * {description, name} pairs for the items in the pin.
     */
    String[][] contents;
  }
}
