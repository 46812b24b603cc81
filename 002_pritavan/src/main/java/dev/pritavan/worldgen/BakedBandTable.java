package dev.pritavan.worldgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import dev.pritavan.Constants;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;

/**
 * A baked per-band bias table for the loaded terrain-mod set, read from the resource
 * {@code /pritavan/fastcal/<set>.json}. Each band holds a centre, a bias, a sample count and the
 * 2.5/97.5 percentiles. A missing, unreadable or non-monotonic table yields {@code null}, so the caller falls
 * back to per-world calibration.
 */
public final class BakedBandTable {

    /** The terrain mods a baked table may exist for; the sorted set of loaded ones names the resource. */
    private static final String[] KNOWN_TERRAIN_MODS = {"tectonic", "mr_lithosphere", "mr_still_life", "terralith",
            "mr_epicterrain", "larion"};

    private final String name;
    /** The table's verdict ("ON" when the resource does not say otherwise). */
    private final String verdict;
    private final double[] centers;
    private final double[] bias;
    /** Per-band sample count and the 2.5/97.5 percentiles, used by {@link #safeForWindow}. */
    private final int[] sampleCounts;
    private final double[] percentile025;
    private final double[] percentile975;

    private BakedBandTable(String name, String verdict, double[] centers, double[] bias, int[] sampleCounts,
                           double[] percentile025, double[] percentile975) {
        this.name = name;
        this.verdict = verdict;
        this.centers = centers;
        this.bias = bias;
        this.sampleCounts = sampleCounts;
        this.percentile025 = percentile025;
        this.percentile975 = percentile975;
    }

    /**
     * Loads the baked table for the loaded terrain-mod set ({@code "vanilla"} when none is loaded, otherwise the
     * sorted mod ids joined by {@code '+'}). Returns {@code null} when no such resource exists, it cannot be read,
     * it has no bands, or its band centres are not strictly ascending.
     *
     * @param modLoaded whether a mod id is loaded
     */
    public static BakedBandTable lookup(Predicate<String> modLoaded) {
        // The sorted set makes the resource name independent of array order and load order; for
        // example, terralith and tectonic loaded together give "tectonic+terralith".
        Set<String> present = new TreeSet<>();
        for (String id : KNOWN_TERRAIN_MODS) {
            if (modLoaded.test(id)) {
                present.add(id);
            }
        }
        String name = present.isEmpty() ? "vanilla" : String.join("+", present);
        try (var in = BakedBandTable.class.getResourceAsStream("/pritavan/fastcal/" + name + ".json")) {
            if (in == null) {
                return null; // no baked table for this set
            }
            // A missing key or a wrong JSON type throws a RuntimeException, which is caught below
            // and turns into null.
            var root = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
            JsonArray bands = root.getAsJsonArray("bands");
            int k = bands.size();
            double[] centers = new double[k];
            double[] bias = new double[k];
            int[] sampleCounts = new int[k];
            double[] percentile025 = new double[k];
            double[] percentile975 = new double[k];
            for (int i = 0; i < k; i++) {
                var b = bands.get(i).getAsJsonObject();
                centers[i] = b.get("center").getAsDouble();
                bias[i] = b.get("bias").getAsDouble();
                sampleCounts[i] = b.get("n").getAsInt();
                percentile025[i] = b.get("p025").getAsDouble();
                percentile975[i] = b.get("p975").getAsDouble();
            }
            // With zero or one band this loop does nothing; an empty table is rejected by the k ==
            // 0 test further down.
            for (int i = 1; i < k; i++) { // reject a corrupt table: centres must be strictly ascending
                if (centers[i] <= centers[i - 1]) {
                    return null;
                }
            }
            String verdict = root.has("verdict") ? root.get("verdict").getAsString() : "ON";
            // An empty "bands" array returns null here too, so the caller calibrates per world.
            return k == 0 ? null : new BakedBandTable(name, verdict, centers, bias, sampleCounts, percentile025, percentile975);
        } catch (RuntimeException | IOException e) {
            // Failures are silent unless the system property pritavan.caldiag is set to
            // true.
            if (Boolean.getBoolean("pritavan.caldiag")) {
                Constants.LOG.warn("baked fastcal table '{}' unreadable -> per-world calibration", name, e);
            }
            return null;
        }
    }

    public String name() { return name; }

    public String verdict() { return verdict; }

    /** Band centres, ascending. */
    public double[] centers() { return centers; }

    /** Per-band bias, same indexing as {@link #centers}. */
    public double[] bias() { return bias; }

    /**
     * Per-band flags: a band is safe when it has at least {@code minN} samples and its 2.5..97.5 percentile range
     * lies within [-{@code below}, +{@code above}].
     */
    public boolean[] safeForWindow(double above, double below, int minN) {
        boolean[] safe = new boolean[centers.length];
        for (int i = 0; i < centers.length; i++) {
            // Both tails must fit and below is a positive magnitude: with above = 2 and below =
            // 1.5, a band needs p975 <= 2 and p025 >= -1.5.
            safe[i] = sampleCounts[i] >= minN && percentile975[i] <= above && percentile025[i] >= -below;
        }
        return safe;
    }
}
