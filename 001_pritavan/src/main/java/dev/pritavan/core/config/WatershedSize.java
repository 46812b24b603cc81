package dev.pritavan.core.config;

import java.util.Locale;

/**
 * The diameter, in blocks, of one watershed.
 */
public enum WatershedSize {
    BLOCKS_256(256),
    BLOCKS_512(512),
    BLOCKS_768(768),
    BLOCKS_1024(1024),
    BLOCKS_1536(1536),
    BLOCKS_2048(2048),
    BLOCKS_4096(4096),
    BLOCKS_8192(8192);

    /**
     * The default size.
     */
    public static final WatershedSize DEFAULT = BLOCKS_768;

    private final int blocks;

    WatershedSize(int blocks) {
        this.blocks = blocks;
    }

    public int blocks() {
        return blocks;
    }

    /**
     * The enumerated size nearest a given block count; the default for
     * counts of zero or less.
     */
    public static WatershedSize nearest(int blocks) {
        // Ties go to the smaller size, because only a strictly closer size replaces the best. For
        // example, 640 is 128 from both 512 and 768 and gives 512. Counts above 8192 give 8192.
        if (blocks <= 0) return DEFAULT;
        WatershedSize best = DEFAULT;
        int bestDistance = Integer.MAX_VALUE;
        for (WatershedSize size : values()) {
            int distance = Math.abs(size.blocks - blocks);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = size;
            }
        }
        return best;
    }

    /**
     * The block count a named former preset stands for; unknown or missing
     * names give 768.
     */
    public static int formerPresetBlocks(String name) {
        // Matching ignores case and surrounding spaces, so " high " gives 1024.
        switch (name == null ? "" : name.trim().toUpperCase(java.util.Locale.ROOT)) {
            case "POTATO" -> { return 512; }
            case "HIGH" -> { return 1024; }
            case "EXTREME" -> { return 1536; }
            case "MAX" -> { return 2048; }
            default -> { return 768; }
        }
    }

    /**
     * Parses a size. Accepts both the constant name and a block count; other
     * numbers give the nearest size, anything else the default.
     */
    public static WatershedSize parse(String text) {
        if (text == null || text.trim().isEmpty()) return DEFAULT;

        String normalized = text.trim().toUpperCase(java.util.Locale.ROOT);
        for (WatershedSize size : values()) {
            if (size.name().equals(normalized)
                    || Integer.toString(size.blocks).equals(normalized)) {
                return size;
            }
        }
        // Only text that is neither a name nor an exact count gets here. "1000" gives 1024, while
        // a negative count, an int overflow or words such as "HIGH" give the default.
        try {
            return nearest(Integer.parseInt(normalized));
        } catch (NumberFormatException ignored) {
            return DEFAULT;
        }
    }
}
