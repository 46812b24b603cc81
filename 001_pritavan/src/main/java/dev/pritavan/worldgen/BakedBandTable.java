package dev.pritavan.worldgen;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.pritavan.Constants;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.function.UnaryOperator;

/**
 * A band table baked ahead of time instead of measured inside the booting world.
 * Loaded from {@code /pritavan/fastcal_psl/<packs>[.vN].json} for the active
 * pack set; serves the band centers, biases and per-band trust. Lookup yields null
 * when no table exists for the pack set, a required mod is missing or its version
 * does not satisfy the table's requirement, or the table is unreadable or corrupt;
 * the caller then falls back to per-world calibration.
 */
public final class BakedBandTable {

    /**
     * Packs that select which baked table applies: the loaded subset, sorted and joined
     * with '+', forms the table's file name ("vanilla" when none is loaded).
     */
    private static final String[] KNOWN_PACKS = {
        "tectonic", "mr_lithosphere", "mr_still_life", "terralith", "mr_epicterrain",
        "larion",
    };

    private record Loaded(BakedBandTable table, int spec) {}

    private final String name;
    private final String verdict;
    private final double[] centers;
    private final double[] bias;
    private final int[] sampleCounts;
    private final double[] lowQuantile;   // p025
    private final double[] highQuantile;  // p975

    private BakedBandTable(String name, String verdict, double[] centers, double[] bias,
                           int[] sampleCounts, double[] lowQuantile, double[] highQuantile) {
        this.name = name;
        this.verdict = verdict;
        this.centers = centers;
        this.bias = bias;
        this.sampleCounts = sampleCounts;
        this.lowQuantile = lowQuantile;
        this.highQuantile = highQuantile;
    }

    /**
     * Resolves the table for the active pack set from the built-in resources. Each
     * versioned candidate file is tried; the one with the most satisfied requirements
     * wins, the later file winning at equal count.
     */
    public static BakedBandTable lookup(Predicate<String> modLoaded,
                                        UnaryOperator<String> modVersion) {
        // The TreeSet sorts the loaded packs, so the file name does not depend on KNOWN_PACKS
        // order: terralith plus tectonic gives "tectonic+terralith".
        Set<String> present = new TreeSet<>();
        for (String pack : KNOWN_PACKS) {
            if (modLoaded.test(pack)) present.add(pack);
        }
        String slug = present.isEmpty() ? "vanilla" : String.join("+", present);
        String base = "/pritavan/fastcal_psl/";
        BakedBandTable table = null;
        // Starting below zero lets a table with no requirements (spec 0) still win over no table
        // at all.
        int spec = -1;
        // The order matters: with the >= below, the highest suffix among equally specific tables
        // wins.
        for (String suffix : new String[]{"", ".v2", ".v3", ".v4", ".v5"}) {
            Loaded loaded = loadTable(base + slug + suffix + ".json", slug, modVersion);
            if (loaded == null) continue;
            if (loaded.spec >= spec) {  // >= takes the LATER file at equal spec
                table = loaded.table;
                spec = loaded.spec;
            }
        }
        return table;
    }

    private static Loaded loadTable(String path, String slug,
                                    UnaryOperator<String> modVersion) {
        try (InputStream stream = BakedBandTable.class.getResourceAsStream(path)) {
            if (stream == null) return null;
            JsonObject json = JsonParser.parseReader(
                    new InputStreamReader(stream, StandardCharsets.UTF_8)).getAsJsonObject();
            // Counts satisfied requirements; a single unsatisfied one rejects the whole file
            // instead of lowering its count.
            int spec = 0;
            if (json.has("requires")) {
                for (Map.Entry<String, JsonElement> mod : json.getAsJsonObject("requires").entrySet()) {
                    String installed = modVersion.apply(mod.getKey());
                    if (installed == null || !satisfies(installed, mod.getValue().getAsString())) {
                        return null;  // a required mod is missing or at an unsupported version
                    }
                    spec++;
                }
            }
            // A missing "bands" key leads to a NullPointerException on the next line, which the
            // catch below turns into null.
            JsonArray jsonBands = json.getAsJsonArray("bands");
            int length = jsonBands.size();
            // An empty band list is treated like no table.
            if (length == 0) return null;
            double[] centers = new double[length];
            double[] bias = new double[length];
            int[] counts = new int[length];
            double[] p025 = new double[length];
            double[] p975 = new double[length];
            for (int index = 0; index < length; index++) {
                JsonObject entry = jsonBands.get(index).getAsJsonObject();
                centers[index] = entry.get("center").getAsDouble();
                bias[index] = entry.get("bias").getAsDouble();
                counts[index] = entry.get("n").getAsInt();
                p025[index] = entry.get("p025").getAsDouble();
                p975[index] = entry.get("p975").getAsDouble();
            }
            // Centers must strictly increase; a repeated or descending center rejects the file.
            for (int index = 1; index < length; index++) {
                if (centers[index] <= centers[index - 1]) return null;  // a corrupt table is no prior
            }
            // A table without a verdict counts as "ON".
            String verdict = json.has("verdict") ? json.get("verdict").getAsString() : "ON";
            return new Loaded(new BakedBandTable(slug, verdict, centers, bias, counts, p025, p975), spec);
        } catch (RuntimeException | IOException unreadable) {
            // The warning is logged only with -Dstreamsreflowing.caldiag; otherwise the fallback
            // is silent.
            if (Boolean.getBoolean("pritavan.caldiag")) {
                Constants.LOG.warn(
                        "baked fastcal table '{}' unreadable -> per-world calibration", path, unreadable);
            }
            return null;
        }
    }

    /**
     * Minimal version check for the requirement tags: a comparator prefix (default
     * {@code >=}; also {@code <= > < ==}) and a version whose numeric runs are compared
     * one by one (missing parts are 0, non-numeric separators ignored).
     */
    static boolean satisfies(String installed, String requirement) {
        String spec = requirement.trim();
        String operator = ">=";
        // Two-character operators must be tested first, or ">=1.2" would match ">" and leave
        // "=1.2" as the version.
        for (String candidate : new String[]{">=", "<=", "==", ">", "<"}) {
            if (spec.startsWith(candidate)) {
                operator = candidate;
                spec = spec.substring(candidate.length()).trim();
                break;
            }
        }
        int order = compareVersions(installed, spec);
        return switch (operator) {
            case ">=" -> order >= 0;
            case "<=" -> order <= 0;
            case ">"  -> order > 0;
            case "<"  -> order < 0;
            // Covers "=="; a requirement with no prefix has already been given ">=".
            default   -> order == 0;
        };
    }

    private static int compareVersions(String left, String right) {
        int[] leftParts = parseVersionParts(left);
        int[] rightParts = parseVersionParts(right);
        // The shorter version is padded with zeros, so "1.2" equals "1.2.0".
        int parts = Math.max(leftParts.length, rightParts.length);
        for (int index = 0; index < parts; index++) {
            int leftPart = index < leftParts.length ? leftParts[index] : 0;
            int rightPart = index < rightParts.length ? rightParts[index] : 0;
            if (leftPart != rightPart) return Integer.compare(leftPart, rightPart);
        }
        return 0;
    }

    private static int[] parseVersionParts(String version) {
        String core = version.split("\\+")[0].trim();  // drop build metadata ("1.2.3+sr.1")
        List<Integer> out = new ArrayList<>();
        // Splitting on non-digit runs gives "1.20.1-beta" -> [1, 20, 1]; a leading non-digit
        // yields an empty first part, which is skipped.
        for (String part : core.split("[^0-9]+")) {
            if (part.isEmpty()) continue;
            try {
                out.add(Integer.parseInt(part));
            } catch (NumberFormatException skipped) {
                // a run too large for an int is skipped
            }
        }
        int[] parts = new int[out.size()];
        for (int index = 0; index < parts.length; index++) parts[index] = out.get(index);
        return parts;
    }

    public String name() {
        return name;
    }

    public String verdict() {
        return verdict;
    }

    /**
     * These getters return the table's own arrays, not copies, so writes by a caller change the
     * table.
     */
    public double[] centers() {
        return centers;
    }

    public double[] bias() {
        return bias;
    }

    /**
     * Per-band trust for a window: a band is safe when it has at least
     * {@code minimumSamples} samples, its p975 is at most {@code highQuantileBound}
     * and its p025 is at least {@code -lowQuantileBound}.
     */
    public boolean[] safeForWindow(double highQuantileBound, double lowQuantileBound, int minimumSamples) {
        // lowQuantileBound is a magnitude: a bound of 3 requires p025 >= -3.
        boolean[] safe = new boolean[centers.length];
        for (int index = 0; index < centers.length; index++) {
            safe[index] = sampleCounts[index] >= minimumSamples
                    && highQuantile[index] <= highQuantileBound
                    && lowQuantile[index] >= -lowQuantileBound;
        }
        return safe;
    }
}
