package dev.pritavan.flow;

import java.util.Locale;
import java.util.Map;

/**
 * Per-entity-type answers to "does this mob hold its place in a current?", from the settings
 * {@code mobsHoldInCurrent} and {@code mobsDriftInCurrent} (comma-separated entity ids). A mob named
 * in both lists drifts.
 */
public final class MobFlowOverrides {
    private MobFlowOverrides() {}

    /** Entity id to verdict: true holds, false drifts. Replaced whole on every {@link #set}. */
    private static volatile Map<String, Boolean> verdicts = Map.of();

    /** Reads both lists; the drift list is applied last so it wins. */
    public static void set(String holdList, String driftList) {
        Map<String, Boolean> next = new java.util.HashMap<>();
        put(next, holdList, Boolean.TRUE);
        put(next, driftList, Boolean.FALSE);
        verdicts = Map.copyOf(next);
    }

    private static void put(Map<String, Boolean> into, String list, Boolean verdict) {
        if (list == null) return;
        for (String part : list.split(",")) {
            String id = part.trim().toLowerCase(Locale.ROOT);
            if (id.isEmpty()) continue;
            // A bare path such as "cow" means the minecraft namespace.
            into.put(id.indexOf(':') < 0 ? "minecraft:" + id : id, verdict);
        }
    }

    /** Whether any override is set. */
    public static boolean any() {
        return !verdicts.isEmpty();
    }

    /** {@code TRUE} when the type holds, {@code FALSE} when it drifts, {@code null} when no list names it. */
    public static Boolean verdict(String entityTypeId) {
        return entityTypeId == null ? null : verdicts.get(entityTypeId.toLowerCase(Locale.ROOT));
    }
}
