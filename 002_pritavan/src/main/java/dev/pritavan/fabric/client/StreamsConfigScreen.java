/*
 * Builds an in-game editor for the mod's options from two ordered snapshots taken from
 * StreamsConfigFabric, one tagged "s" and one tagged "c", and groups the rows by category into
 * pages sized to the window. init rebuilds every widget from scratch, and tab clicks and page
 * flips clear the widgets and call init again. Each row becomes an on/off toggle, a preset cycle,
 * a labelled choice cycle or a text box, depending on its current value and its comment. Edits
 * collect in a map keyed by option key. onClose writes back only the values that differ from the
 * snapshot, split by side, then shows the parent screen.
 */
package dev.pritavan.fabric.client;

import dev.pritavan.core.config.QualityPreset;
import dev.pritavan.fabric.StreamsConfigFabric;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.CycleButton;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class StreamsConfigScreen extends Screen {

    /** Fitted per page to the window. */
    private int rowsPerPage = 6;

    private final Screen parent;
    /** key, value, side ("s"/"c"), full tooltip, category. */
    private final List<String[]> rows = new ArrayList<>();
    /** Categories in file order (common file first). */
    private final List<String> pageOrder = new ArrayList<>();
    /**
     * Pending values keyed by option key; a key missing here means untouched, and currentValue
     * falls back to the snapshot value.
     */
    private final Map<String, String> edited = new HashMap<>();
    /**
     * Index into pages(); it can go out of range after rowsPerPage changes, so init wraps it with
     * floorMod before using it.
     */
    private int page;
    private String pageTitle = "";
    /**
     * One {y, key, tooltip} entry per text-box row, refilled on each init; extractRenderState
     * draws these keys as labels, because the EditBox sits in the right half with no caption.
     */
    private final List<Object[]> pageLabels = new ArrayList<>();

    public StreamsConfigScreen(Screen parent) {
        super(Component.literal("Streams Reflowing"));
        this.parent = parent;
        // Rows from the false snapshot go in first, so their categories lead pageOrder; entries
        // shorter than four fields get an empty tooltip and the default category.
        for (String[] kv : StreamsConfigFabric.snapshotOrdered(false))
            rows.add(new String[] { kv[0], kv[1], "s",
                    kv.length > 2 ? kv[2] : "", kv.length > 3 ? kv[3] : "GENERAL" });
        for (String[] kv : StreamsConfigFabric.snapshotOrdered(true))
            rows.add(new String[] { kv[0], kv[1], "c",
                    kv.length > 2 ? kv[2] : "", kv.length > 3 ? kv[3] : "PARTICLES & SOUND" });
        // Keeps the first-seen order of categories and skips repeats, so each category gets
        // exactly one tab.
        for (String[] row : rows)
            if (!pageOrder.contains(row[4])) pageOrder.add(row[4]);
    }

    // ── Tooltip condensation ─────────────────────────────────────────────

    private static final int TOOLTIP_MAX_LINES = 7;
    /**
     * Matches comment lines such as "2 = coarse: fewer cells", capturing the number and the text
     * after the equals sign.
     */
    private static final Pattern CHOICE =
            Pattern.compile("^(\\d+)\\s*=\\s*(.+)$");

    /**
     * A short, human tooltip built from the full comment: the description
     * first, then two plain-english facts -- what it COSTS (the Perf: line) and
     * WHEN a change takes effect (the World: line).
     */
    private static String condense(String comment) {
        // Perf: and World: lines are recognised wherever they appear, even after the seven-line
        // description cap; if several occur, the last one wins.
        StringBuilder out = new StringBuilder();
        String cost = null, applies = null;
        int kept = 0;
        for (String line : comment.split("\n")) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            if (t.startsWith("Perf:")) {
                String p = t.substring(5).trim();
                // The first matching test decides, so the order matters; for example "Perf:
                // moderate, scales with radius" becomes "Cost: moderate", and any unrecognised
                // text becomes "negligible".
                cost = p.contains("BIGGEST DIAL") || p.contains("MAIN SPEED DIAL")
                        ? "very high"
                        : p.startsWith("major") ? "high"
                        : p.contains("CLIENT FPS") ? "costs frames"
                        : p.startsWith("moderate") ? "moderate"
                        : p.startsWith("IMPROVES") ? "improves performance"
                        : p.startsWith("light") ? "light" : "negligible";
            } else if (t.startsWith("World:")) {
                String w = t.substring(6).trim();
                // For example "World: applies to chunks generated from now on" becomes "to newly
                // generated chunks"; anything unmatched reads "immediately".
                applies = w.contains("CHANGES THE STREAM NETWORK") ? "after a world reload -- changes stream layout"
                        : w.contains("RELOADED") ? "after a world reload, in new chunks"
                        : w.contains("restart the game") ? "after restarting the game"
                        : w.contains("chunks generated from now on") ? "to newly generated chunks"
                        : "immediately";
            } else if (kept < TOOLTIP_MAX_LINES) {
                out.append(t).append('\n');
                kept++;
            }
        }
        if (cost != null) out.append("\nCost: ").append(cost).append('\n');
        if (applies != null) out.append("Applies: ").append(applies);
        // The trim drops the trailing newline; a blank comment yields "", which init turns into a
        // null tooltip.
        return out.toString().trim();
    }

    // ── Page model ───────────────────────────────────────────────────────

    /**
     * Readable option choices from a "0 = off | 1 = personal | ..." comment, as
     * {number, short label} -- or null when the option has fewer than two choice
     * labels and stays a raw number box. The label is the comment's first clause,
     * trimmed, so "0 = On world load: file count, on disk, remesh queue" collapses
     * to "On world load" and the cycle button fits the row.
     */
    private static List<String[]> choicesOf(String comment) {
        List<String[]> out = new ArrayList<>();
        for (String line : comment.split("\n")) {
            Matcher m = CHOICE.matcher(line.trim());
            if (!m.matches()) continue;
            String label = m.group(2).trim();
            // Cuts at the first colon, or else at the first period; cut > 0 leaves a label that
            // starts with the separator whole.
            int cut = label.indexOf(':');
            if (cut < 0) cut = label.indexOf('.');
            if (cut > 0) label = label.substring(0, cut);
            // Long labels shrink to 21 characters, trimmed, plus "...", so a 30-character label
            // shows at most 24 characters.
            if (label.length() > 22) label = label.substring(0, 21).trim() + "...";
            out.add(new String[] { m.group(1), label.trim() });
        }
        // A single matching line is not enough, so the row falls through to a plain text box in
        // init.
        return out.size() >= 2 ? out : null;
    }

    private List<String[]> inCategory(String category) {
        List<String[]> out = new ArrayList<>();
        for (String[] row : rows) if (row[4].equals(category)) out.add(row);
        return out;
    }

    /**
     * Slices each category into chunks of rowsPerPage; for example 13 rows at 6 per page give
     * pages of 6, 6 and 1 rows, all titled with that category.
     */
    private List<Object[]> pages() {
        List<Object[]> out = new ArrayList<>();
        for (String category : pageOrder) {
            List<String[]> items = inCategory(category);
            for (int i = 0; i < items.size(); i += rowsPerPage)
                out.add(new Object[] { category,
                        items.subList(i, Math.min(items.size(), i + rowsPerPage)) });
        }
        // The placeholder keeps the page count at least 1, so the floorMod in init never divides
        // by zero when there are no rows.
        if (out.isEmpty()) out.add(new Object[] { "", new ArrayList<String[]>() });
        return out;
    }

    private int pageCount() { return pages().size(); }

    private String currentValue(String[] row) {
        return edited.getOrDefault(row[0], row[1]);
    }

    /**
     * Returns 0 when the category has no page, for example the empty placeholder title.
     */
    private int firstPageOf(String category) {
        List<Object[]> pages = pages();
        for (int i = 0; i < pages.size(); i++)
            if (category.equals(pages.get(i)[0])) return i;
        return 0;
    }

    @Override
    protected void init() {
        pageLabels.clear();
        // Left edge of a 310-pixel column centred on the screen, shared by the full-width buttons
        // and the text-box labels.
        int x = this.width / 2 - 155;

        List<Object[]> pages = pages();
        page = Math.floorMod(page, pages.size());
        Object[] thisPage = pages.get(page);
        pageTitle = (String) thisPage[0];
        @SuppressWarnings("unchecked")
        List<String[]> shown = (List<String[]>) thisPage[1];

        // One tab per category, wrapped three to a row -- never horizontal scroll.
        for (int i = 0; i < pageOrder.size(); i++) {
            String category = pageOrder.get(i);
            // Tabs are 102 pixels wide on a 104-pixel stride, three per row, so a row spans the
            // same 310-pixel column.
            int tabX = this.width / 2 - 156 + (i % 3) * 104;
            int tabY = 22 + (i / 3) * 20;
            Button tab = Button.builder(Component.literal(shortTab(category)), b -> {
                page = firstPageOf(category);
                this.clearWidgets();
                this.init();
            }).bounds(tabX, tabY, 102, 18).build();
            // Disabling the current category's tab marks it as selected and makes a reclick a
            // no-op.
            tab.active = !category.equals(pageTitle);
            this.addRenderableWidget(tab);
        }
        // (n + 2) / 3 rounds the tab-row count up; with 4 categories there are 2 rows, so the
        // first option sits at y = 22 + 40 + 8 = 70.
        int y = 22 + ((pageOrder.size() + 2) / 3) * 20 + 8;

        // Fill the window: as many rows as still fit above the nav buttons (1 to 8).
        int room = (this.height - 80 - y) / 24;
        // For example a height of 240 with y = 70 gives (240 - 80 - 70) / 24 = 3 rows; a tiny
        // window still gets 1 row and a tall one at most 8.
        int fitted = Math.max(1, Math.min(8, room));
        if (fitted != rowsPerPage) {
            // Keeps the position inside the section: the second page at 6 rows has offset 6, which
            // at 3 rows lands on the section's third page.
            int offset = (page - firstPageOf(pageTitle)) * rowsPerPage;
            rowsPerPage = fitted;
            pages = pages();
            page = firstPageOf(pageTitle) + offset / rowsPerPage;
            thisPage = pages.get(page);
            pageTitle = (String) thisPage[0];
            shown = (List<String[]>) thisPage[1];
        }

        for (String[] row : shown) {
            String key = row[0];
            String value = currentValue(row);
            String doc = row.length > 3 ? condense(row[3]) : "";
            Tooltip tip = doc.isEmpty() ? null : Tooltip.create(Component.literal(doc));

            // A toggle is chosen purely because the stored value looks boolean, in any case; a
            // toggle writes back lowercase "true" or "false".
            if ("true".equalsIgnoreCase(value) || "false".equalsIgnoreCase(value)) {
                CycleButton<Boolean> b = CycleButton.onOffBuilder(Boolean.parseBoolean(value))
                        .create(x, y, 310, 20, Component.literal(key),
                                (btn, v) -> edited.put(key, String.valueOf(v)));
                b.setTooltip(tip);
                this.addRenderableWidget(b);
            } else if ("terrainAccuracyLevel".equals(key)) {
                // An unrecognised stored name starts the cycle at the first QualityPreset
                // constant, but nothing is written to edited until the button is clicked.
                QualityPreset current = presetOf(value);
                CycleButton<QualityPreset> b = CycleButton.builder(p -> Component.literal(p.name()), current)
                        .withValues(List.of(QualityPreset.values()))
                        .create(x, y, 310, 20, Component.literal(key),
                                (btn, v) -> edited.put(key, v.name()));
                b.setTooltip(tip);
                this.addRenderableWidget(b);
            } else if (choicesOf(row.length > 3 ? row[3] : "") != null && value.matches("\\d+")) {
                // A readable cycle button instead of a bare number box: the dense
                // knobs list their stops in the comment, so show the words.
                List<String[]> choices = choicesOf(row[3]);
                List<String> values = new ArrayList<>();
                Map<String, String> labels = new HashMap<>();
                for (String[] c : choices) { values.add(c[0]); labels.put(c[0], c[1]); }
                // If the stored number is not among the listed stops, the button shows the first
                // stop, while the saved value stays unchanged until the user cycles.
                String start = values.contains(value) ? value : values.get(0);
                CycleButton<String> b = CycleButton.builder(v -> Component.literal(labels.getOrDefault(v, v)), start)
                        .withValues(values)
                        .create(x, y, 310, 20, Component.literal(key),
                                (btn, v) -> edited.put(key, v));
                b.setTooltip(tip);
                this.addRenderableWidget(b);
            } else {
                // Unlike the buttons, the box fills only the right half; the key is drawn to its
                // left from pageLabels.
                EditBox box = new EditBox(font, this.width / 2 + 5, y, 150, 20,
                        Component.literal(key));
                // Raises the input length limit so long values can be shown and typed in full.
                box.setMaxLength(4096);
                box.setValue(value);
                box.setResponder(v -> edited.put(key, v));
                box.setTooltip(tip);
                this.addRenderableWidget(box);
                pageLabels.add(new Object[] { y, key, tip });
            }
            y += 24;
        }

        // The arrows appear only when the current category spans more than one page; the Done
        // button is always added.
        int navY = this.height - 52;
        if (pagesInSection() > 1) {
            this.addRenderableWidget(Button.builder(Component.literal("<"), b -> flip(-1))
                    .bounds(this.width / 2 - 60, navY, 20, 20).build());
            this.addRenderableWidget(Button.builder(Component.literal(">"), b -> flip(1))
                    .bounds(this.width / 2 + 40, navY, 20, 20).build());
        }
        this.addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .bounds(this.width / 2 - 100, this.height - 28, 200, 20).build());
    }

    private String sectionPage() {
        List<Object[]> pages = pages();
        int idx = 0;
        // Counts this category's pages up to and including the current one, giving a 1-based
        // position such as "2/3".
        for (int i = 0; i <= page && i < pages.size(); i++)
            if (pageTitle.equals(pages.get(i)[0])) idx++;
        return idx + "/" + pagesInSection();
    }

    private int pagesInSection() {
        int n = 0;
        for (Object[] p : pages()) if (pageTitle.equals(p[0])) n++;
        return n;
    }

    private static String shortTab(String category) {
        return switch (category) {
            case "PARTICLES & SOUND" -> "Particles & Sound";
            case "PERFORMANCE"       -> "Performance";
            case "APPEARANCE"        -> "Appearance";
            case "EXPERIMENTAL"      -> "Experimental";
            case "WATER"             -> "Water";
            case "GENERAL"           -> "General";
            default -> { String s = category.toLowerCase(Locale.ROOT);
                         yield s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1); }
        };
    }

    /**
     * Wraps within the current category only; with first = 4, span = 3 and page = 6, a step of +1
     * gives 4 + floorMod(3, 3) = 4.
     */
    private void flip(int dir) {
        pages();
        int first = firstPageOf(pageTitle);
        int span = pagesInSection();
        if (span > 1) page = first + Math.floorMod(page - first + dir, span);
        this.clearWidgets();
        this.init();
    }

    private static QualityPreset presetOf(String value) {
        for (QualityPreset p : QualityPreset.values())
            if (p.name().equalsIgnoreCase(value)) return p;
        return QualityPreset.values()[0];
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gfx, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(gfx, mouseX, mouseY, partialTick);
        gfx.text(font, this.title, this.width / 2 - font.width(this.title) / 2, 8, 0xFFFFFFFF);
        for (Object[] label : pageLabels) {
            Component c = Component.literal((String) label[1]);
            // The 6-pixel drop centres the text against the 20-pixel-high box on the same row.
            gfx.text(font, c, this.width / 2 - 155, (int) label[0] + 6, 0xFFFFFFFF);
        }
        Component note = Component.literal("Hover an option for what it does, what it costs, and when it takes effect.");
        // Drawn 72 pixels above the bottom, which is inside the 80-pixel band that init's row
        // fitting keeps clear of options.
        gfx.text(font, note, this.width / 2 - font.width(note) / 2, this.height - 72, 0xFFA0A0A0);
        if (pagesInSection() > 1) {
            Component pc = Component.literal(sectionPage());
            gfx.text(font, pc, this.width / 2 - font.width(pc) / 2, this.height - 46, 0xFFFFD37F);
        }
    }

    @Override
    public void onClose() {
        // A value typed back to its original text counts as unchanged and is skipped, and
        // setValues is called only when at least one map has entries.
        Map<String, String> common = new HashMap<>();
        Map<String, String> client = new HashMap<>();
        for (String[] row : rows) {
            String value = edited.get(row[0]);
            if (value == null || value.equals(row[1])) continue;
            ("c".equals(row[2]) ? client : common).put(row[0], value);
        }
        if (!common.isEmpty() || !client.isEmpty()) StreamsConfigFabric.setValues(common, client);
        // The parent screen is shown only when the minecraft field is set.
        if (minecraft != null) minecraft.setScreenAndShow(parent);
    }
}
