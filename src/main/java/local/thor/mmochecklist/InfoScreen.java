/*
 * Builds a scrollable, searchable page from the guide JSON returned by dex.guideInfo(). The page
 * has sections for the keys TUT, MC, AB, IC, MISC and doc. Every keystroke in the search box calls
 * refresh(), which empties the body and rebuilds each section. refresh() keeps a card or row only
 * when it contains every search word, and it totals the kept entries for the match counter.
 * section() appends each header to both the body and the heads/headNames lists, so the jump
 * picker's indices always line up with the headers on screen. The spoilersShown flag survives
 * refreshes, so a spoiler section stays revealed once its button has been tapped.
 */
package local.thor.mmochecklist;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/** Guide info: move tutors, move/ability/item changes, other changes and the guide's
 *  document sections, all filtered by the search box. */
final class InfoScreen {
    static final int CARD_DP = 200;
    static final int MATCH = ViewGroup.LayoutParams.MATCH_PARENT;
    static final int SMALL_DP = 360;
    static final int WRAP = ViewGroup.LayoutParams.WRAP_CONTENT;

    final Base base;
    final Dex dex;
    final JSONObject info;

    final LinearLayout root;
    final ScrollView scroll;
    final LinearLayout body;
    final EditText search;
    final TextView count;
    /**
     * Cleared and refilled on every refresh() in step with headNames, so index i in one list
     * refers to entry i in the other.
     */
    final List<View> heads = new ArrayList<>();      // for "jump to section"
    final List<String> headNames = new ArrayList<>();
    /**
     * Starts false and is only ever set to true. Once revealed, spoiler sections stay open for the
     * life of this screen.
     */
    boolean spoilersShown;

    InfoScreen(Base host, Dex dex) {
        this.base = host;
        this.dex = dex;
        JSONObject data = dex.guideInfo();
        // An empty object makes every optJSONArray lookup in refresh() return null, so each
        // section is skipped and the page shows only the search bar.
        this.info = data != null ? data : new JSONObject();
        root = base.vbox();

        // search
        LinearLayout bar = base.hbox();
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(base.dp(16), base.dp(6), base.dp(8), base.dp(6));
        bar.setBackgroundColor(0xFF1E1E2A);
        search = new EditText(base);
        // The hint depends on whether guide documents exist, because "doc" content is also
        // searched.
        search.setHint(info.has("doc") ? "Search the guide's info" : "Search tutors, moves, abilities, items");
        search.setSingleLine();
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_FILTER
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        search.setImeOptions(EditorInfo.IME_ACTION_DONE | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            @Override public void onTextChanged(CharSequence s, int a, int b, int c) {}
            // Each edit rebuilds the whole body rather than hiding or showing existing views.
            @Override public void afterTextChanged(Editable s) { refresh(); }
        });
        bar.addView(search, new LinearLayout.LayoutParams(0, WRAP, 1));
        count = GuideEntry.dimmed(base.label("", 13, false, 0));
        count.setPadding(base.dp(8), 0, base.dp(8), 0);
        bar.addView(count);
        Button jump = base.button("Jump to section ▾");
        // The picker returns an index into headNames, and the same index is used in heads to find
        // the header view to scroll to.
        jump.setOnClickListener(v -> base.pick("Jump to section", headNames,
                i -> scrollTo(heads.get(i))));
        bar.addView(jump);
        root.addView(bar);

        scroll = new ScrollView(base);
        body = base.vbox();
        body.setPadding(base.dp(16), base.dp(4), base.dp(16), base.dp(16));
        scroll.addView(body);
        root.addView(scroll, new LinearLayout.LayoutParams(MATCH, 0, 1));

        // Called last because refresh() reads search and writes into body and count, which must
        // all exist by this point.
        refresh();
    }

    /**
     * head must be a direct child of body, such as a section header. getTop() is then measured
     * inside body, which is the only child of the scroll view.
     */
    void scrollTo(View head) {
        // posted so the scroll runs after the pending layout pass
        scroll.post(() -> scroll.smoothScrollTo(0, head.getTop()));
    }

    void refresh() {
        // An empty or blank query splits to the single element "", so terms[0].isEmpty() means "no
        // search" throughout this class. For example, "  fire  punch " becomes ["fire", "punch"].
        String[] terms = search.getText().toString().toLowerCase(Locale.US).trim().split("\\s+");
        body.removeAllViews();
        heads.clear();
        headNames.clear();
        int results = 0;

        // move tutor locations
        JSONArray tut = info.optJSONArray("TUT");
        if (tut != null) {
            List<View> tutCards = new ArrayList<>();
            int totalMoves = 0;
            // Each TUT entry is an array of [place, area name or null, move ids].
            for (int i = 0; i < tut.length(); i++) {
                JSONArray place = tut.optJSONArray(i);
                String where    = place.optString(0);
                String areaName = place.isNull(1) ? null : place.optString(1);
                JSONArray moves = place.optJSONArray(2);
                // The searchable text is the place name plus the display names of the moves. Move
                // ids that dex cannot resolve add nothing to the search text.
                StringBuilder needle = new StringBuilder(where);
                for (int j = 0; moves != null && j < moves.length(); j++) {
                    Dex.Move mv = dex.move(moves.optString(j));
                    if (mv != null) needle.append(' ').append(mv.name);
                }
                // The header total counts raw move ids, including ones that tutorCard later skips
                // because dex.move returns null.
                totalMoves += moves != null ? moves.length() : 0;
                if (matches(needle.toString(), terms)) tutCards.add(tutorCard(where, areaName, moves));
            }
            results += tutCards.size();
            // A section is drawn when something matched or when no search is active. With a search
            // active and nothing matched, the whole section, header included, is left out.
            if (!tutCards.isEmpty() || terms[0].isEmpty()) {
                section("Move Tutors", totalMoves + " moves · " + tut.length() + " places");
                FiltersScreen.Flow flow = new FiltersScreen.Flow(base, base.dp(8));
                for (View c : tutCards) flow.addView(c);
                body.addView(flow);

                // "RL" lines are shown under the tutors
                JSONArray rl = info.optJSONArray("RL");
                if (rl != null && rl.length() > 0) {
                    List<String> lines = new ArrayList<>();
                    for (int i = 0; i < rl.length(); i++)
                        lines.add(rl.optJSONArray(i).optString(0) + ": " + rl.optJSONArray(i).optString(1));
                    // RL lines are filtered as one joined block and appear only inside the tutor
                    // section. They are never added to results.
                    if (matches(String.join(" ", lines), terms)) {
                        TextView l = GuideEntry.dimmed(base.label(
                                String.join(" · ", lines), 14, false, 8));
                        body.addView(l);
                    }
                }
            }
        }

        // move changes
        JSONArray changes = info.optJSONArray("MC");
        if (changes != null) {
            // There are seven column weights, one for each cell passed to row() below. The Effect
            // column gets the most width.
            float[] cols = {3, 1.4f, 1.4f, 1.3f, 1.3f, 0.9f, 4};
            List<View> changeRows = new ArrayList<>();
            for (int i = 0; i < changes.length(); i++) {
                JSONObject change = changes.optJSONObject(i);
                Dex.Move move = dex.move(change.optString("id"));
                if (move == null) continue;
                JSONArray old  = change.optJSONArray("o");
                JSONArray now  = change.optJSONArray("w");
                String report  = change.optString("note");
                // old and now are JSONArrays, so their JSON text (including bracket and quote
                // characters) is part of the search text.
                String text = move.name + " " + move.type + " " + old + " " + now + " " + report;
                if (!matches(text, terms)) continue;
                // Array indices 1 to 5 of "o" and "w" are displayed under Kind, Power, Acc., PP
                // and Effect. The Effect column shows the new value unless it is empty, in which
                // case it falls back to the old one.
                String what = now.optString(5).isEmpty() ? old.optString(5) : now.optString(5);
                LinearLayout r = row(cols,
                        move.name + (change.optInt("new") == 1 ? "  NEW" : ""),
                        GuideEntry.cap(move.type),
                        change(old.optString(1), now.optString(1)),
                        change(old.optString(2), now.optString(2)),
                        change(old.optString(3), now.optString(3)),
                        change(old.optString(4), now.optString(4)),
                        what);
                // Child 1 is the Type cell, because row() adds cells in the order they are passed.
                colorType((TextView) r.getChildAt(1), move.type);
                r.setOnClickListener(v -> GuideEntry.showMove(base, move));

                LinearLayout wrap = base.vbox();
                wrap.addView(r);
                // The note sits inside a wrapper under its row, so the row and its note are kept
                // or dropped together.
                if (!report.isEmpty()) {
                    TextView note = GuideEntry.dimmed(base.label(report, 13, false, 0));
                    note.setPadding(base.dp(12), 0, base.dp(12), base.dp(6));
                    wrap.addView(note);
                }
                changeRows.add(wrap);
            }
            results += changeRows.size();
            if (!changeRows.isEmpty() || terms[0].isEmpty()) {
                section("Move Changes", changes.length() + " moves");
                body.addView(head(cols, "Move", "Type", "Kind", "Power", "Acc.", "PP", "Effect"));
                for (View v : changeRows) body.addView(v);
            }
        }

        // ability changes
        JSONArray abilities = info.optJSONArray("AB");
        if (abilities != null) {
            float[] cols = {2, 4, 4};
            List<View> abilityRows = new ArrayList<>();
            for (int i = 0; i < abilities.length(); i++) {
                // Each AB entry is [ability name, old text, new text]. An empty old text marks the
                // ability as NEW and shows "—" in the Before column.
                JSONArray r = abilities.optJSONArray(i);
                String old = r.optString(1);
                if (!matches(r.optString(0) + " " + old + " " + r.optString(2), terms)) continue;
                LinearLayout row = row(cols, r.optString(0) + (old.isEmpty() ? "  NEW" : ""),
                        old.isEmpty() ? "—" : old, r.optString(2));
                row.getChildAt(1).setAlpha(0.6f);  // the "Before" column is dimmed
                abilityRows.add(row);
            }
            results += abilityRows.size();
            if (!abilityRows.isEmpty() || terms[0].isEmpty()) {
                section("Ability Changes", abilities.length() + " abilities");
                body.addView(head(cols, "Ability", "Before", "Now"));
                for (View v : abilityRows) body.addView(v);
            }
        }

        // item changes — icon, name, description
        JSONArray items = info.optJSONArray("IC");
        if (items != null) {
            List<Dex.Item> allItems = dex.items();
            List<View> itemRows = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONArray r = items.optJSONArray(i);
                // Only the name (index 0) and description (index 2) are searched. Index 1 is the
                // item key and is used only to find the item.
                String text = r.optString(0) + " " + r.optString(2);
                if (!matches(text, terms)) continue;
                Dex.Item item = null;
                // This is a linear scan of all items with no early exit, so if several items share
                // a key, the last one wins. When no item matches, the row has no icon and cannot
                // be clicked.
                for (Dex.Item it : allItems) if (r.optString(1).equals(it.key)) item = it;

                LinearLayout row = base.hbox();
                row.setGravity(Gravity.CENTER_VERTICAL);
                row.setPadding(base.dp(12), base.dp(5), base.dp(12), base.dp(5));
                row.setBackground(new DexScreen.RowRule(base.dp(12), base.dp(1)));
                ImageView icon = new ImageView(base);
                if (item != null) icon.setImageBitmap(dex.itemIcon(item));
                row.addView(icon, new LinearLayout.LayoutParams(base.dp(32), base.dp(32)));
                TextView nameCell = base.label(r.optString(0), 15, true, 0);
                nameCell.setPadding(base.dp(6), 0, base.dp(8), 0);
                row.addView(nameCell, new LinearLayout.LayoutParams(0, WRAP, 2));
                row.addView(base.label(r.optString(2), 15, false, 0),
                        new LinearLayout.LayoutParams(0, WRAP, 5));
                // The item is copied into the effectively final local it so the click lambda can
                // capture it.
                if (item != null) { Dex.Item it = item;
                    row.setOnClickListener(v -> ItemsScreen.show(base, dex, it)); }
                itemRows.add(row);
            }
            results += itemRows.size();
            if (!itemRows.isEmpty() || terms[0].isEmpty()) {
                section("Item Changes", items.length() + " items");
                for (View v : itemRows) body.addView(v);
            }
        }

        // other changes, one bullet each
        JSONArray misc = info.optJSONArray("MISC");
        if (misc != null) {
            List<View> miscRows = new ArrayList<>();
            for (int i = 0; i < misc.length(); i++) {
                if (!matches(misc.optString(i), terms)) continue;
                TextView l = base.label("•  " + misc.optString(i), 15, false, 0);
                l.setPadding(0, base.dp(3), 0, base.dp(3));
                miscRows.add(l);
            }
            results += miscRows.size();
            if (!miscRows.isEmpty() || terms[0].isEmpty()) {
                // The header detail is just the total number of entries. It does not count
                // matches.
                section("Other Changes", String.valueOf(misc.length()));
                for (View v : miscRows) body.addView(v);
            }
        }

        // the guide's document sections — text, tables, images
        JSONArray docs = info.optJSONArray("doc");
        // Each document adds its own header and returns how many of its cards passed the search.
        for (int i = 0; docs != null && i < docs.length(); i++)
            results += docSection(docs.optJSONObject(i), terms);

        // The counter stays blank when there is no search. Otherwise it shows, for example, "1
        // match" or "7 matches".
        count.setText(terms[0].isEmpty() ? "" : results + (results == 1 ? " match" : " matches"));
        if (!terms[0].isEmpty() && results == 0)
            body.addView(GuideEntry.dimmed(base.label("Nothing matches your search.", 15, false, 16)));
    }

    /** Renders one guide document under its title. Short text-only cards flow in a grid;
     *  if any shown card has an image, a table or long content, all get full-width cards.
     *  Returns how many cards passed the search. */
    int docSection(JSONObject doc, String[] terms) {
        // A card counts as compact only while it stays short: under 900 characters of JSON text,
        // with no "img" and no "table".
        JSONArray cards = doc.optJSONArray("cards");
        List<JSONObject> shown = new ArrayList<>();
        boolean compact = true;
        for (int i = 0; cards != null && i < cards.length(); i++) {
            JSONObject card = cards.optJSONObject(i);
            String text = card.toString();
            // image paths are not searched
            if (!matches(text.replaceAll("\"img\":\"[^\"]*\"", ""), terms)) continue;
            shown.add(card);
            // The &= means a single long, image-bearing or table-bearing card switches every shown
            // card in this document to full-width layout.
            compact &= text.length() < 900 && !text.contains("\"img\"") && !text.contains("\"table\"");
        }
        // With no search active, the title still appears even when no cards are shown.
        if (shown.isEmpty() && !terms[0].isEmpty()) return 0;
        section(doc.optString("title"),
                doc.optBoolean("spoiler") ? "spoilers" : "");
        // The header is already added above, so a hidden spoiler section still has a header and an
        // entry in the jump list. Any active search bypasses the button.
        if (doc.optBoolean("spoiler") && !spoilersShown && terms[0].isEmpty()) {
            // spoiler sections stay hidden behind a button unless a search is active
            Button reveal = base.button("⚠ Contains spoilers — tap to reveal");
            // refresh() rebuilds the page from scratch, and the flag now lets every spoiler
            // section render its cards.
            reveal.setOnClickListener(v -> { spoilersShown = true; refresh(); });
            body.addView(reveal);
            // Hidden cards do not count. This branch only runs when no search is active, so the
            // counter is blank anyway.
            return 0;
        }
        // Compact cards go into one flowing container that is added to body after filling.
        // Full-width cards go straight into body, each with an 8dp bottom margin.
        ViewGroup group = compact ? new FiltersScreen.Flow(base, base.dp(8)) : body;
        for (JSONObject card : shown) {
            View v = docCard(card, compact);
            if (!compact) {
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(MATCH, WRAP);
                lp.bottomMargin = base.dp(8);
                group.addView(v, lp);
            } else group.addView(v);
        }
        if (compact) body.addView(group);
        return shown.size();
    }

    /**
     * Builds the card: optional title, optional sub, then blocks in order. For each block, only
     * the first key found among img, p, h, ul and table is rendered. A block with none of these
     * keys adds nothing.
     */
    View docCard(JSONObject card, boolean compact) {
        LinearLayout c = base.vbox();
        c.setBackground(base.rounded(0xFF3A3A3A, 6));
        c.setPadding(base.dp(14), base.dp(10), base.dp(14), base.dp(10));
        if (!card.optString("title").isEmpty()) {
            TextView title = base.label(card.optString("title"), 17, true, 0);
            title.setTextColor(0xFFFFFFFF);
            c.addView(title);
        }
        if (!card.optString("sub").isEmpty()) {
            TextView sub = base.label(card.optString("sub"), 14, true, 2);
            sub.setTextColor(0xFFB39DDB);
            c.addView(sub);
        }
        JSONArray blocks = card.optJSONArray("blocks");
        for (int i = 0; blocks != null && i < blocks.length(); i++) {
            JSONObject b = blocks.optJSONObject(i);
            if (b.has("img")) docImage(c, b);
            else if (b.has("p")) c.addView(base.label(b.optString("p"), 15, false, 6));
            else if (b.has("h")) {
                TextView h = base.label(b.optString("h"), 15, true, 10);
                h.setTextColor(0xFFB39DDB);
                c.addView(h);
            } else if (b.has("ul")) {
                JSONArray items = b.optJSONArray("ul");
                // When "ix" is true, items lose their bullet and flow side by side at a fixed
                // 260dp width. Otherwise each item is a bulleted line stacked directly in the
                // card.
                boolean inline = b.optBoolean("ix");
                ViewGroup box = inline ? new FiltersScreen.Flow(base, 0) : c;
                for (int j = 0; j < items.length(); j++) {
                    TextView item = base.label((inline ? "" : "•  ") + items.optString(j), 15, false, 0);
                    item.setPadding(0, base.dp(3), base.dp(12), base.dp(3));
                    if (inline) item.setWidth(base.dp(260));
                    box.addView(item);
                }
                if (box != c) c.addView(box);
            } else if (b.has("table")) docTable(c, b);
        }
        if (compact) {
            // grid cards get a minimum width and capped text width
            c.setMinimumWidth(base.dp(SMALL_DP));
            for (int i = 0; i < c.getChildCount(); i++)
                if (c.getChildAt(i) instanceof TextView)
                    ((TextView) c.getChildAt(i)).setMaxWidth(base.dp(332));
        }
        return c;
    }

    /** Table block: optional header row, then equally weighted cells; move cells link to the move. */
    void docTable(LinearLayout into, JSONObject t) {
        JSONArray head = t.optJSONArray("head");
        JSONArray rows = t.optJSONArray("table");
        // The column count comes from the header when present, otherwise from the length of the
        // first row, otherwise 1 for an empty table. For example, no head and a first row of 3
        // cells gives 3 columns.
        int cols = head != null && head.length() > 0 ? head.length()
                : rows.length() > 0 ? rows.optJSONArray(0).length() : 1;
        float[] weights = new float[cols];
        Arrays.fill(weights, 1);
        if (head != null && head.length() > 0) {
            String[] names = new String[cols];
            for (int i = 0; i < cols; i++) names[i] = head.optString(i);
            into.addView(head(weights, names));
        }
        for (int i = 0; i < rows.length(); i++) {
            JSONArray row = rows.optJSONArray(i);
            LinearLayout r = base.hbox();
            r.setPadding(base.dp(12), base.dp(6), base.dp(12), base.dp(6));
            r.setBackground(new DexScreen.RowRule(base.dp(12), base.dp(1)));
            for (int j = 0; j < cols; j++) {
                // Rows shorter than the column count are padded with blank cells. Cells past the
                // column count are dropped.
                Object cell = j < row.length() ? row.opt(j) : "";
                TextView tv;
                // An object cell shows its "t" text. The cell is colored and made clickable only
                // when its "move" id resolves in dex.
                if (cell instanceof JSONObject) {   // move cells are colored by type
                    JSONObject cellMove = (JSONObject) cell;
                    Dex.Move mv = dex.move(cellMove.optString("move"));
                    tv = base.label(cellMove.optString("t"), 15, true, 0);
                    if (mv != null) {
                        colorType(tv, mv.type);
                        tv.setOnClickListener(v -> GuideEntry.showMove(base, mv));
                    }
                } else tv = base.label(String.valueOf(cell), 15, j == 0, 0);
                tv.setPadding(0, 0, base.dp(8), 0);
                r.addView(tv, new LinearLayout.LayoutParams(0, WRAP, weights[j]));
            }
            into.addView(r);
        }
    }

    /** Bundled image block, subsampled by powers of two according to its declared width. */
    void docImage(LinearLayout into, JSONObject b) {
        // The declared width "w" drives both the sample factor and the displayed width. The actual
        // bitmap size is never read.
        int shown = b.optInt("w");
        int sample = 1;
        while (shown / (sample * 2) >= 1000) sample *= 2;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        // BitmapFactory reduces each dimension by this factor as it decodes, which lowers memory
        // use for very wide images.
        opts.inSampleSize = sample;
        try (InputStream in = dex.assets.open(b.optString("img"))) {
            Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
            // A stream that does not decode yields null, and the block is then left out without an
            // error.
            if (bmp == null) return;
            ImageView iv = new ImageView(base);
            iv.setImageBitmap(bmp);
            iv.setAdjustViewBounds(true);
            iv.setScaleType(ImageView.ScaleType.FIT_START);
            iv.setPadding(0, base.dp(8), 0, base.dp(4));
            // Images under 100 wide are shown at double their declared width in dp. Larger images
            // are limited to 900dp. Both are capped at the screen width in pixels.
            iv.setMaxWidth(Math.min(base.dp(shown < 100 ? shown * 2 : 900),
                    base.getResources().getDisplayMetrics().widthPixels));
            into.addView(iv, new LinearLayout.LayoutParams(WRAP, WRAP));
        } catch (IOException missing) { /* unreadable image is skipped */ }
    }

    /**
     * Every non-empty term must appear somewhere in the text, ignoring case. An all-empty term
     * list therefore matches everything. For example, terms ["fire","punch"] match "Fire Punch"
     * but not "Fire Fang".
     */
    static boolean matches(String text, String[] terms) {
        String lower = text.toLowerCase(Locale.US);
        for (String term : terms)
            if (!term.isEmpty() && !lower.contains(term)) return false;
        return true;
    }

    /** "old → new", collapsing to whichever side exists when the other is blank. */
    static String change(String old, String now) {
        // For example, ("", "90") gives "90", ("80", "") gives "80", ("80", "80") gives "80", and
        // ("80", "90") gives "80 → 90".
        if (old.isEmpty()) return now;
        if (now.isEmpty() || old.equals(now)) return old;
        return old + " → " + now;
    }

    /**
     * Header text is shown uppercased, but headNames keeps the original title for the jump picker.
     * The detail string is uppercased as well.
     */
    void section(String title, String detail) {
        LinearLayout head = base.hbox();
        head.setGravity(Gravity.BOTTOM);
        TextView label = base.label(title.toUpperCase(Locale.US), 17, true, 16);
        label.setTextColor(0xFFB39DDB);
        head.addView(label);
        TextView tag = GuideEntry.dimmed(base.label(detail.toUpperCase(Locale.US), 12, true, 0));
        tag.setPadding(base.dp(10), 0, 0, base.dp(6));
        head.addView(tag);
        body.addView(head);
        heads.add(head);
        headNames.add(title);
    }

    /**
     * A non-null areaName makes the title clickable, adds a " ›" marker and colors it differently.
     */
    View tutorCard(String where, String areaName, JSONArray moves) {
        LinearLayout c = base.vbox();
        c.setBackground(base.rounded(0xFF3A3A3A, 6));
        c.setPadding(base.dp(10), base.dp(8), base.dp(10), base.dp(8));
        TextView title = base.label(where, 15, true, 0);
        title.setTextColor(areaName != null ? 0xFFB39DDB : 0xFFFFFFFF);
        if (areaName != null) {
            title.setText(where + " ›");
            title.setOnClickListener(v -> base.openArea(areaName));
        }
        c.addView(title);
        // ten or more moves are laid out in a flowing grid
        boolean twoCol = moves != null && moves.length() >= 10;
        ViewGroup box = twoCol ? new FiltersScreen.Flow(base, 0) : c;
        for (int i = 0; moves != null && i < moves.length(); i++) {
            Dex.Move mv = dex.move(moves.optString(i));
            // Move ids that dex cannot resolve are skipped here, although refresh() still counted
            // them in the section total.
            if (mv == null) continue;
            TextView t = base.label(mv.name, 14, false, 0);
            t.setPadding(0, base.dp(3), 0, base.dp(3));
            if (twoCol) t.setWidth(base.dp(190));
            colorType(t, mv.type);
            t.setOnClickListener(v -> GuideEntry.showMove(base, mv));
            box.addView(t);
        }
        if (twoCol) c.addView(box);
        c.setMinimumWidth(base.dp(twoCol ? 408 : CARD_DP));
        return c;
    }

    void colorType(TextView t, String type) {
        t.setTextColor(GuideEntry.typeText(type));
    }

    /**
     * cols must hold at least as many weights as there are titles. Each title shares the row width
     * in proportion to its weight.
     */
    LinearLayout head(float[] cols, String... titles) {
        LinearLayout r = base.hbox();
        r.setPadding(base.dp(12), base.dp(6), base.dp(12), base.dp(4));
        for (int i = 0; i < titles.length; i++) {
            TextView t = base.label(titles[i], 13, true, 0);
            t.setAlpha(0.7f);
            r.addView(t, new LinearLayout.LayoutParams(0, WRAP, cols[i]));
        }
        return r;
    }

    /**
     * Like head(), this needs one weight per cell. The first cell is bold and colored differently
     * from the rest, and every row gets the same RowRule background as item and table rows.
     */
    LinearLayout row(float[] cols, String... cells) {
        LinearLayout r = base.hbox();
        r.setPadding(base.dp(12), base.dp(7), base.dp(12), base.dp(7));
        for (int i = 0; i < cells.length; i++) {
            TextView t = base.label(cells[i], 15, i == 0, 0);
            if (i == 0) t.setTextColor(0xFFFFFFFF);
            t.setPadding(0, 0, base.dp(6), 0);
            r.addView(t, new LinearLayout.LayoutParams(0, WRAP, cols[i]));
        }
        r.setBackground(new DexScreen.RowRule(base.dp(12), base.dp(1)));
        return r;
    }
}
