package dev.pritavan.client;

import dev.pritavan.config.StreamsSettings;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.Function;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.tooltip.ClientTooltipPositioner;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

import org.joml.Vector2i;

public final class StreamsConfigScreen extends Screen {

	private static final int ROW_HEIGHT = 22;
	private static final int CONTROL_WIDTH = 150;
	private static final int RESET_WIDTH = 40;
	/** Horizontal padding around a tab name in the strip. */
	private static final int TAB_PADDING = 10;
	/** Horizontal gap between neighbouring tabs. */
	private static final int TAB_GAP = 2;
	private static final int FLAG_WIDTH = 4;
	/** Where the name text sits once the coloured flag is drawn. */
	private static final int NAME_INSET = 8;
	private static final long SAVE_AFTER_MILLIS = 400;

	private final Screen parent;
	/** Where the rows come from and where edits are saved: the settings files of the loader. */
	private final Function<Boolean, List<String[]>> snapshot;
	private final Function<Boolean, Map<String, String>> defaults;
	private final BiConsumer<Map<String, String>, Map<String, String>> store;
	private final List<Row> rows = new ArrayList<>();
	/** The Preset card, which has no file key of its own. Sits first in its section. */
	private final Row presetRow = new Row();
	/** Drafted values NOT yet saved, keyed by file key. String-keyed survives a switch
	 *  of client/common or a page turn. Empty once everything is saved. */
	private final Map<String, String> pending = new LinkedHashMap<>();
	/** When the draft last changed, for the quiet autosave. */
	private long lastEdit;
	private String tab = SettingsCatalog.TABS.get(0);
	private int page;
	private String query = "";
	/** Persists across rebuild() so clearWidgets() doesn't reset the caret. */
	private EditBox search;

	/** Measured in init() from the space between the tabs and the footer. */
	private int rowsPerPage = 6;
	private int pageCount = 1;
	/** Shared x for list rows and the cost key. */
	private int listX, listWidth;

	/** Row-to-screen-Y for the hovered-description hit-test. */
	private final List<Object[]> shown = new ArrayList<>();
	/** y, text for each section heading on the current page. */
	private final List<Object[]> headings = new ArrayList<>();

	/** Whether this screen is open while playing on someone else's server. */
	private boolean onServer;
	/** The explanation line under the tabs on a server, shown up top where it is hard
	 *  to miss: a marked setting changes nothing however much it changes, because the
	 *  server's own settings file is the one that decides. */
	private final List<net.minecraft.util.FormattedCharSequence> serverNote = new ArrayList<>();
	private int serverNoteY;
	private static final String SERVER_NOTE =
		"Changes here do not change this server. Settings marked * are the server's: its "
		+ "own settings file decides them. Ask its admin to change them.";
	/** The same point, said once more in the place you decide whether to press. */
	private static final String SERVER_TIP =
		"On this server, the server's own settings file (config/pritavan.properties) "
		+ "decides this. Changing it here does not change the server.";
	/** Top of the hovered row, kept for the tooltip placement. */
	private int tipRowTop;
	/** Places the tooltip under the hovered row, or above it when there is no room below. */
	private final ClientTooltipPositioner tipPlace = (sw, sh, mx, my, tw, th) -> {
		// Keeps the tooltip at least 4 px inside both side edges.
		int x = Math.max(4, Math.min(mx, sw - tw - 4));
		int below = tipRowTop + ROW_HEIGHT + 4;
		int above = tipRowTop - th - 6;
		// Below the row if it fits with a 4 px margin, otherwise above it, otherwise pinned to the
		// bottom edge.
		int y = below + th + 4 <= sh ? below : (above >= 4 ? above : sh - th - 4);
		return new Vector2i(x, Math.max(4, y));
	};

	private static final int WHITE = 0xFFFFFFFF;
	private static final int CHANGED = 0xFFFFD37F;
	private static final int QUIET = 0xFFA0A0A0;
	private static final int NOTICE = 0xFFFFAA00;
	/** Space between one entry of the cost key and the next. */
	private static final int KEY_GAP = 10;

	public StreamsConfigScreen(Screen parent) {
		this(parent, StreamsSettings::snapshotOrdered, StreamsSettings::defaultValues, StreamsSettings::setValues);
	}

	/** The screen over another loader's settings, read and saved by the functions given. */
	public StreamsConfigScreen(Screen parent, Function<Boolean, List<String[]>> snapshot,
			Function<Boolean, Map<String, String>> defaults,
			BiConsumer<Map<String, String>, Map<String, String>> store) {
		super(Component.literal("Streams Reflowing"));
		this.parent = parent;
		this.snapshot = snapshot;
		this.defaults = defaults;
		this.store = store;
		read(false);
		read(true);
		// List.sort is stable, so rows with equal order keep common before client. The Preset row
		// is added after the sort so it always stays first.
		rows.sort(Comparator.comparingInt(row -> SettingsCatalog.order(row.key)));
		this.presetRow.key = SettingsCatalog.PRESET.key;
		this.presetRow.value = "";
		this.presetRow.doc =
			"Sets Stream system size, Terrain accuracy, Shortest stream and Smallest lake "
			+ "together.\nChange any of them afterwards and this reads Custom.";
		this.presetRow.fallback = SettingsCatalog.DEFAULT_PRESET.name();
		this.presetRow.entry = SettingsCatalog.PRESET;
		// The Preset row is put first here, after the sort, so no catalog order can move it.
		this.rows.add(0, presetRow);
	}

	private void read(boolean client) {
		Map<String, String> defaults = this.defaults.apply(client);
		for (String[] kv : snapshot.apply(client)) {
			Row row = new Row();
			row.key = kv[0];
			row.value = kv[1];
			row.client = client;
			row.doc = kv.length > 2 ? kv[2] : "";
			// With no default known, the saved value itself serves as the default.
			row.fallback = defaults.getOrDefault(kv[0], kv[1]);
			row.entry = SettingsCatalog.of(kv[0], kv[1]);
			rows.add(row);
		}
	}

	/** What a row reads as RIGHT NOW: the drafted value if there is one, otherwise what
	 *  is saved. A change of tab or of page must not lose an unsaved edit. */
	private String current(Row row) {
		if (row == presetRow) return presetNow();
		return pending.getOrDefault(row.key, row.value);
	}

	private Row rowOf(String key) {
		for (Row row : rows) if (row.key.equals(key)) return row;
		return null;
	}

	private static String wanted(Row row, String value) {
		// A null in a preset stands for the row's default.
		return value == null ? row.fallback : value;
	}

	/** Reads every row the preset speaks for and reports whether the shown value equals
	 *  it, compared with same() so different spellings of one value still match. */
	private boolean matches(SettingsCatalog.Preset preset) {
		for (String[] kv : preset.values()) {
			Row row = rowOf(kv[0]);
			// A preset naming a key that has no row never matches.
			if (row == null || !same(current(row), wanted(row, kv[1]))) return false;
		}
		return true;
	}

	/** The preset name matching every row, or {@code "Custom"} if any row differs. */
	private String presetNow() {
		// If two presets hold the same values, the first in PRESETS wins.
		for (SettingsCatalog.Preset preset : SettingsCatalog.PRESETS) {
			if (matches(preset)) return preset.name();
		}
		return "Custom";
	}

	private void apply(SettingsCatalog.Preset preset) {
		for (String[] kv : preset.values()) {
			Row row = rowOf(kv[0]);
			if (row != null) edit(row, wanted(row, kv[1]));
		}
		// Values arrive through the draft, so the screen never blocks. The autosave
		// writes them in a moment.
	}

	private CycleButton<String> cycle(Map<String, String> labels, String start, int x, int y,
			String name, Consumer<String> picked) {
		List<String> options = new ArrayList<>(labels.keySet());
		return CycleButton.<String>builder(v -> Component.literal(labels.getOrDefault(v, v)), start)
			.withValues(options)
			.displayOnlyValue()
			.create(x, y, CONTROL_WIDTH, 20, Component.literal(name),
				(given0, given1) -> picked.accept(given1));
	}

	/** True when two spellings mean the same thing: exact text (case-insensitively) or,
	 *  failing that, the same number. This keeps {@code Easy} equal to {@code EASY},
	 *  and {@code 0.50} equal to {@code 0.5}. */
	private static boolean same(String a, String b) {
		// Two nulls count as the same; one null never matches.
		if (a == null || b == null) return a == b;
		if (a.trim().equalsIgnoreCase(b.trim())) return true;
		try {
			// Parsing happens only after the text check fails, so non-numbers fall through to
			// false.
			return Math.abs(Double.parseDouble(a.trim()) - Double.parseDouble(b.trim())) < 1.0e-9;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Reads a number out of a setting value, or the fallback if it is not one. */
	private static double number(String value, double otherwise) {
		try {
			return Double.parseDouble(value.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** Change a setting value. Together with the timed autosave below, the last change
	 *  keeps for a moment, then everything changed saves as one write. Changes that
	 *  start to end within a moment come down to one disk write. */
	private void edit(Row row, String value) {
		// An edit back to the saved value drops the draft, so nothing is written. Every edit
		// restarts the quiet period, so a long slider drag saves only after it stops.
		if (same(value, row.value)) pending.remove(row.key);
		else pending.put(row.key, value);
		lastEdit = System.currentTimeMillis();
	}

	/** Save every drafted change in one go. Runs a short while after the last edit, and
	 *  once more when the screen closes, so a change never goes unsaved. */
	private void save() {
		if (pending.isEmpty()) return;
		// Split by side first, so client and common drafts save with the right home.
		Map<String, String> common = new HashMap<>();
		Map<String, String> client = new HashMap<>();
		for (Row row : rows) {
			String value = pending.get(row.key);
			if (value == null) continue;
			(row.client ? client : common).put(row.key, value);
			// Take on the new value before the write, so a later edit() compares against what was
			// just saved.
			row.value = value; // now saved, so it is no longer a draft
		}
		pending.clear();
		store.accept(common, client);
	}

	@Override
	public void tick() {
		super.tick();
		// Saves once edits have been quiet for SAVE_AFTER_MILLIS. Example: last edit at t=1000 ms,
		// the first tick at or after t=1400 ms writes.
		if (!pending.isEmpty() && System.currentTimeMillis() - lastEdit >= SAVE_AFTER_MILLIS) save();
	}

	/** Leaving the screen, by whatever route, saves what is left. */
	@Override
	public void removed() {
		// onClose() saves too; whichever runs second finds pending empty and returns at once.
		save();
		super.removed();
	}

	/** Rows to show: the current tab's, or every match of the query while searching.
	 *  Built fresh on every rebuild from current {@code tab} and {@code query}. */
	private List<Row> listed() {
		List<Row> out = new ArrayList<>();
		// Locale.ROOT keeps lower-casing the same whatever the player's language.
		String q = query.trim().toLowerCase(Locale.ROOT);
		for (Row row : rows) {
			if (q.isEmpty()) {
				// Without a query only the current tab shows. With one, tabs are ignored and name,
				// key and file comment are searched.
				if (row.entry.tab.equals(tab)) out.add(row);
			} else if (row.entry.name.toLowerCase(Locale.ROOT).contains(q)
				|| row.key.toLowerCase(Locale.ROOT).contains(q)
				|| row.doc.toLowerCase(Locale.ROOT).contains(q)) {
				out.add(row);
			}
		}
		return out;
	}

	/** True when the server's settings file decides this row: a common setting that is
	 *  not one of the player's own. */
	private static boolean serverDecides(Row row) {
		return !row.client && !row.entry.playersOwn;
	}

	private boolean tabHasRows(String name) {
		for (Row row : rows) if (row.entry.tab.equals(name)) return true;
		return false;
	}

	/** Clear and rebuild the widgets for the current tab/query. */
	private void rebuild() {
		clearWidgets();
		init();
	}

	@Override
	protected void init() {
		shown.clear();
		headings.clear();
		listWidth = Math.min(380, width - 16);
		listX = (width - listWidth) / 2;

		if (search == null) {
			search = new EditBox(font, 0, 0, 200, 16, Component.literal("Search"));
			search.setMaxLength(64);
			search.setHint(Component.literal("Search settings"));
			search.setResponder(text -> {
				if (text.equals(query)) return;
				query = text;
				page = 0;
				rebuild();
			});
		}
		// Placed again on each init, since the screen size may have changed.
		int searchWidth = Math.min(220, listWidth);
		search.setX(width / 2 - searchWidth / 2);
		search.setY(20);
		search.setWidth(searchWidth);
		addRenderableWidget(search);

		// Only tabs that have rows get a button.
		List<String> tabNames = new ArrayList<>();
		int namesWidth = 0;
		for (String name : SettingsCatalog.TABS) {
			if (tabHasRows(name)) {
				tabNames.add(name);
				namesWidth += font.width(name) + TAB_PADDING;
			}
		}
		// Shrink only when total width exceeds the room, and scale each tab's width
		// proportionally so the strip fits while centred. Fixed TAB_GAP between tabs
		// is not scaled.
		int gaps = TAB_GAP * Math.max(0, tabNames.size() - 1);
		int room = width - 8;
		// Only the name widths scale. Example: names 500, gaps 10, room 400 gives a squeeze of
		// 390/500 = 0.78. Flooring each tab can leave the strip a few pixels short of room.
		double squeeze = (namesWidth + gaps) > room ? (double) (room - gaps) / namesWidth : 1.0;
		int tabY = 42;
		int tabX = (width - (int) Math.floor(namesWidth * squeeze) - gaps) / 2;
		boolean searching = !query.trim().isEmpty();
		String active = tab;
		for (String name : tabNames) {
			int w = (int) Math.floor((font.width(name) + TAB_PADDING) * squeeze);
			Button button = Button.builder(Component.literal(name), b -> {
				tab = name;
				page = 0;
				// Clear query before setValue(""), so the search responder sees the same text and
				// returns early instead of rebuilding a second time.
				query = "";
				search.setValue("");
				rebuild();
			}).bounds(tabX, tabY, w, 18).build();
			// The current tab's button is disabled, unless searching.
			button.active = searching || !name.equals(active);
			addRenderableWidget(button);
			tabX += w + TAB_GAP;
		}

		// List fills the window below the tabs, down to the footer.
		int top = tabY + 26;
		// A server's marked settings get an explanation up here, where it is read
		// BEFORE the fiddling rather than after.
		onServer = minecraft != null && minecraft.getConnection() != null
			&& !minecraft.hasSingleplayerServer(); // a local world is not someone else's server
		serverNote.clear();
		if (onServer) {
			serverNote.addAll(font.split(Component.literal(SERVER_NOTE), listWidth));
			serverNoteY = tabY + 23;
			// Lines are 10 px apart, with 3 px before the list starts.
			top = serverNoteY + serverNote.size() * 10 + 3;
		}
		int bottom = height - 46;
		// At least one row per page, even when the window is too short to fit it.
		rowsPerPage = Math.max(1, (bottom - top) / ROW_HEIGHT);

		// Split the filtered list into pages. A `newPage` entry or a headed entry that
		// will not fit with its heading ends the page: the run below it begins the next one.
		List<List<Row>> pages = new ArrayList<>();
		List<Row> filling = new ArrayList<>();
		int lines = 0;
		for (Row row : listed()) {
			// A headed row takes two slots, one for its heading and one for itself. Searching
			// drops headings, so every row takes one.
			int needs = (row.entry.heading != null && !searching) ? 2 : 1;
			// A page ends when the next row, with its heading, would overflow, or at a newPage
			// entry. The non-empty check keeps a newPage, or a row taller than a whole page, at
			// the very top from leaving an empty page.
			if (!filling.isEmpty() && (lines + needs > rowsPerPage || (row.entry.newPage && !searching))) {
				pages.add(filling);
				filling = new ArrayList<>();
				lines = 0;
			}
			filling.add(row);
			lines += needs;
		}
		// Always at least one page, so pages.get(page) works even on an empty list.
		if (!filling.isEmpty() || pages.isEmpty()) pages.add(filling);
		pageCount = pages.size();
		// The list may have shrunk since the page was chosen, through a resize or a new query, so
		// page is clamped to the last page.
		page = Math.max(0, Math.min(page, pageCount - 1));

		// Place this page's rows.
		int y = top;
		for (Row row : pages.get(page)) {
			// Headings are skipped while searching, where results come from every section.
			if (row.entry.heading != null && !searching) {
				headings.add(new Object[]{y, row.entry.heading});
				y += ROW_HEIGHT;
			}
			place(row, y);
			y += ROW_HEIGHT;
		}

		// Page arrows only when there is more than one page.
		int navY = height - 26;
		if (pageCount > 1) {
			// floorMod wraps, so "<" on the first page goes to the last one.
			addRenderableWidget(Button.builder(Component.literal("<"),
				b -> { page = Math.floorMod(page - 1, pageCount); rebuild(); })
				.bounds(width / 2 - 124, navY, 20, 20).build());
			addRenderableWidget(Button.builder(Component.literal(">"),
				b -> { page = Math.floorMod(page + 1, pageCount); rebuild(); })
				.bounds(width / 2 + 104, navY, 20, 20).build());
		}
		addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
			.bounds(width / 2 - 100, height - 26, 200, 20).build());
		// Each keystroke rebuilds the screen, so focus goes back to the search box and typing
		// carries on.
		if (searching) setFocused(search);
	}

	/** One row: name, control and a Reset button beside it. */
	private void place(Row row, int y) {
		shown.add(new Object[]{y, row});
		// Right-aligned, leaving 2 px before the Reset button.
		int controlX = listX + listWidth - RESET_WIDTH - 2 - CONTROL_WIDTH;
		String value = current(row);
		SettingsCatalog.Entry entry = row.entry;

		if (row == presetRow) {
			Map<String, String> names = new LinkedHashMap<>();
			for (SettingsCatalog.Preset preset : SettingsCatalog.PRESETS) names.put(preset.name(), preset.name());
			// Lets the cycler start on "Custom". Picking it changes nothing, because preset()
			// finds no preset by that name.
			names.putIfAbsent(value, value); // "Custom" when nothing matches
			addRenderableWidget(cycle(names, value, controlX, y, entry.name, picked -> {
				SettingsCatalog.Preset preset = SettingsCatalog.preset(picked);
				if (preset != null) {
					apply(preset);
					// Rebuild so the rows the preset touched show their new values.
					rebuild();
				}
			}));
			Button reset = Button.builder(Component.literal("Reset"), b -> {
				apply(SettingsCatalog.DEFAULT_PRESET);
				rebuild();
			}).bounds(listX + listWidth - RESET_WIDTH, y, RESET_WIDTH, 20).build();
			// Compares the shown preset name with the default preset's name.
			reset.active = !same(value, row.fallback);
			addRenderableWidget(reset);
			return;
		}

		switch (entry.kind) {
			case TOGGLE -> {
				// Any value other than "true", in any case, reads as off.
				boolean on = "true".equalsIgnoreCase(value.trim());
				addRenderableWidget(CycleButton.onOffBuilder(on)
					.displayOnlyValue()
					.create(controlX, y, CONTROL_WIDTH, 20, Component.literal(entry.name),
						(given0, given1) -> edit(row, String.valueOf(given1))));
			}
			case CHOICE -> {
				Map<String, String> labels = new LinkedHashMap<>(entry.choices);
				// Match the live value to a key case-insensitively, so hand-edits like
				// "fill" vs "FILL" still match; append unknowns so the cycler can hold them.
				String start = null;
				for (String option : labels.keySet()) {
					// No break here, so if several options match, the last one wins.
					if (same(option, value)) start = option;
				}
				if (start == null) {
					// An unknown stored value becomes an option of its own, so it shows as it is
					// and is not overwritten on open.
					labels.put(value, value);
					start = value;
				}
				addRenderableWidget(cycle(labels, start, controlX, y, entry.name, v -> edit(row, v)));
			}
			case SLIDER -> {
				// A percent the player works in, so 50% means half. This is presentation:
				// the file keeps the value the entry stores.
				if (entry.continuous) {
					addRenderableWidget(new PercentSlider(controlX, y, CONTROL_WIDTH, row,
						number(value, number(row.fallback, entry.min))));
				} else {
					// A slider over a named set of values, not a range. A value that is not
					// one of the stops gets a stop of its own instead of being snapped to
					// the nearest one and saved over.
					double now = number(value, Double.NaN);
					double[] stops = entry.stopsWith(now, number(row.fallback, Double.NaN));
					addRenderableWidget(new SnapSlider(controlX, y, CONTROL_WIDTH, row, stops,
						Double.isNaN(now) ? stops[0] : now));
				}
			}
			default -> {
				EditBox box = new EditBox(font, controlX + 1, y + 1, CONTROL_WIDTH - 2, 18, Component.literal(entry.name));
				// Set before setValue, which would otherwise cut a stored value longer than the
				// box's limit.
				box.setMaxLength(4096);
				box.setValue(value);
				// The responder is set after setValue, so filling the box does not count as an
				// edit.
				box.setResponder(text -> edit(row, text));
				addRenderableWidget(box);
			}
		}

		Button reset = Button.builder(Component.literal("Reset"), b -> {
			edit(row, row.fallback);
			rebuild();
		}).bounds(listX + listWidth - RESET_WIDTH, y, RESET_WIDTH, 20).build();
		reset.active = !same(value, row.fallback);
		addRenderableWidget(reset);
	}

	/** Hover text: description, cost, default, config key. */
	private List<FormattedCharSequence> describe(Row row) {
		StringBuilder text = new StringBuilder();
		// The catalog note replaces the file comment, and blank lines are dropped.
		String said = row.entry.note != null ? String.join("\n", row.entry.note) : row.doc;
		for (String line : said.split("\n")) {
			String t = line.trim();
			if (!t.isEmpty()) text.append(t).append('\n');
		}
		text.append("\nPerformance cost: ").append(row.entry.cost.label);
		text.append("\nDefault: ").append(labelOf(row, row.fallback));
		text.append("\nIn the file: ").append(row.key);

		List<FormattedCharSequence> out = new ArrayList<>();
		// At the top: it has to be part of the same glance, or
		// it was never worth showing.
		if (onServer && serverDecides(row)) {
			out.addAll(font.split(Component.literal(SERVER_TIP).withStyle(ChatFormatting.GOLD),
				Math.min(260, width - 24)));
			out.add(FormattedCharSequence.EMPTY);
		}
		for (String line : text.toString().split("\n")) {
			if (line.isEmpty()) out.add(FormattedCharSequence.EMPTY);
			else out.addAll(font.split(Component.literal(line), Math.min(260, width - 24)));
		}
		return out;
	}

	/** The word for a stored value in plain speech: "On" for a toggle, the choice's own
	 *  label, the shown number for a slider. */
	private static String labelOf(Row row, String value) {
		SettingsCatalog.Entry entry = row.entry;
		return switch (entry.kind) {
			case TOGGLE -> "true".equalsIgnoreCase(value.trim()) ? "On" : "Off";
			case CHOICE -> {
				for (Map.Entry<String, String> option : entry.choices.entrySet()) {
					if (same(option.getKey(), value)) yield option.getValue();
				}
				yield value;
			}
			case SLIDER -> {
				double v = number(value, Double.NaN);
				yield Double.isNaN(v) ? value : entry.show(v);
			}
			default -> value.isEmpty() ? "(empty)" : value;
		};
	}

	private Row hovered(int mouseX, int mouseY) {
		for (Object[] at : shown) {
			int y = (int) at[0];
			// The Preset row gets no tooltip. The hit band is 20 px of the 22 px row and stops
			// short of the Reset button. A hit also records tipRowTop for the positioner.
			if (at[1] != presetRow && mouseY >= y && mouseY < y + 20
			 && mouseX >= listX && mouseX < listX + listWidth - RESET_WIDTH - 2) {
				tipRowTop = y;
				return (Row) at[1];
			}
		}
		return null;
	}

	private String status() {
		// Shown only while a query is typed and nothing is on screen.
		if (!query.trim().isEmpty() && shown.isEmpty()) return "No setting matches that.";
		return pending.isEmpty() ? "Changes save on their own." : "Saving...";
	}

	/** The width of the coloured-flag + label cost key once drawn, centred on the screen. */
	private int keyWidth() {
		int w = 0;
		for (SettingsCatalog.Cost cost : SettingsCatalog.Cost.values())
			w += FLAG_WIDTH + 3 + font.width(cost.key) + KEY_GAP;
		// Removes the gap after the last entry. The drawing loop must step by the same widths.
		return w - KEY_GAP;
	}

	@Override
	public void extractRenderState(net.minecraft.client.gui.GuiGraphicsExtractor gfx,
			int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(gfx, mouseX, mouseY, partialTick);
		gfx.text(font, this.title, width / 2 - font.width(this.title) / 2, 6, WHITE);

		for (Object[] at : shown) {
			Row row = (Row) at[1];
			int rowY = (int) at[0];
			if (row != presetRow) {
				gfx.fill(listX, rowY + 5, listX + FLAG_WIDTH, rowY + 14, row.entry.cost.colour);
			}
			gfx.text(font, Component.literal(row.entry.name), listX + NAME_INSET, rowY + 6,
				same(current(row), row.fallback) ? WHITE : CHANGED);
			// A star after the name marks a setting the server decides.
			if (onServer && serverDecides(row)) {
				gfx.text(font, Component.literal("*"),
					listX + NAME_INSET + font.width(row.entry.name) + 2, rowY + 6, NOTICE);
			}
		}

		// Section headings, drawn quiet so the rows stay what you read.
		for (Object[] at : headings) {
			Component title = Component.literal((String) at[1]);
			gfx.text(font, title, width / 2 - font.width(title) / 2, (int) at[0] + 8, QUIET);
		}

		// The server-ownership note, centred under the tabs.
		for (int i = 0; i < serverNote.size(); i++) {
			net.minecraft.util.FormattedCharSequence line = serverNote.get(i);
			gfx.text(font, line, width / 2 - font.width(line) / 2, serverNoteY + i * 10, NOTICE);
		}

		Component note = Component.literal(status());
		gfx.text(font, note, listX + listWidth - font.width(note), 6, QUIET);

		// Key for the performance cost colours, centred.
		int keyX = width / 2 - keyWidth() / 2;
		int keyY = height - 40;
		for (SettingsCatalog.Cost cost : SettingsCatalog.Cost.values()) {
			gfx.fill(keyX, keyY - 1, keyX + FLAG_WIDTH, keyY + 8, cost.colour);
			gfx.text(font, Component.literal(cost.key), keyX + FLAG_WIDTH + 3, keyY, QUIET);
			keyX += FLAG_WIDTH + 3 + font.width(cost.key) + KEY_GAP;
		}

		if (pageCount > 1) { // counter only when there is more than one page
			Component pc = Component.literal((page + 1) + "/" + pageCount);
			gfx.text(font, pc, width / 2 + 128, height - 20, CHANGED);
		}

		Row over = hovered(mouseX, mouseY);
		if (over != null) {
			// Pinned under the row instead of following the cursor, so it does not cover
			// the control being used.
			gfx.setTooltipForNextFrame(font, describe(over), tipPlace, listX, mouseY, false);
		}
	}

	/** Saves and goes back to the screen this was opened from. */
	@Override
	public void onClose() {
		save();
		if (minecraft != null) minecraft.setScreenAndShow(parent);
	}

	private static final class Row {
		String key;
		String value;
		boolean client;
		/** The file's own comment, shown when the catalog entry has no note. */
		String doc;
		/** The default value, used by the Reset button and the changed-name colour. */
		String fallback;
		SettingsCatalog.Entry entry;
	}

	/** Slider over a percent working value; saves through storeShown(amount). */
	private final class PercentSlider extends AbstractSliderButton {
		private final Row row;
		private final double low;
		private final double high;

		PercentSlider(int x, int y, int width, Row row, double current) {
			super(x, y, width, 20, Component.empty(), 0.0);
			this.row = row;
			double shown = row.entry.shownOf(current);
			// Values outside the range widen it rather than being clamped.
			this.low = Math.min(row.entry.min, shown);
			this.high = Math.max(row.entry.max, shown);
			// Range widened to hold an out-of-range value, so high <= low only when min equals max
			// and the value. That case gives 0 and avoids dividing by zero.
			this.value = high <= low ? 0.0 : (shown - low) / (high - low);
			updateMessage();
		}

		/** Rounded amount being stored (2dp, kills float drift). */
		private double amount() {
			// Two decimals. Example: a position worth 0.3333 stores 0.33 and reads "33%".
			return Math.round((low + value * (high - low)) * 100.0) / 100.0;
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.literal(Math.round(amount() * 100.0) + "%"));
		}

		@Override
		protected void applyValue() {
			edit(row, row.entry.storeShown(amount()));
		}
	}

	private final class SnapSlider extends AbstractSliderButton {
		private final Row row;
		private final double[] stops;

		SnapSlider(int x, int y, int width, Row row, double[] stops, double current) {
			super(x, y, width, 20, Component.empty(), 0.0);
			this.row = row;
			this.stops = stops;
			// Start on the stop nearest the current value.
			int nearest = 0;
			for (int i = 1; i < stops.length; i++) {
				// Strict less-than, so a tie keeps the earlier stop.
				if (Math.abs(stops[i] - current) < Math.abs(stops[nearest] - current)) nearest = i;
			}
			// Example: 5 stops, nearest index 2, gives a position of 2/4 = 0.5.
			this.value = stops.length < 2 ? 0.0 : (double) nearest / (stops.length - 1);
			updateMessage();
		}

		/** The stop the slider stands on, after snapping. */
		private int index() {
			// Example: 5 stops at position 0.6 give round(2.4) = stop 2.
			return stops.length < 2 ? 0 : Math.max(0, Math.min(stops.length - 1,
				(int) Math.round(value * (stops.length - 1))));
		}

		@Override
		protected void updateMessage() {
			setMessage(Component.literal(row.entry.show(stops[index()])));
		}

		@Override
		protected void applyValue() {
			int i = index();
			// Moves the handle onto the chosen stop so it never rests between stops.
			value = stops.length < 2 ? 0.0 : (double) i / (stops.length - 1); // land on it
			edit(row, row.entry.store(stops[i]));
		}
	}
}
