/*
 * Decides whether a world can use the accelerated prep path, and builds its backend when it can.
 * tryCreate turns the surface density function into a FieldForm via FieldFormBuilder and evaluates
 * it with FormEval against the live surface's compute at two probe grids. Any difference above
 * 1e-3 declines the path with null and triggers the diagnostics. Each diagnostic returns at once
 * unless the system property pritavan.prepdiag is true, and each logs its own failures instead of
 * throwing. On a match the form is handed to ProgramEmitter.emit, and the resulting program to
 * PrepBackend.create, whose null also means decline.
 */
package dev.pritavan.worldgen.regionprep;

import dev.pritavan.Constants;
import dev.pritavan.core.terrain.TerrainSampler;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * One-shot bring-up for a world: build the field IR, referee it against the live tree, and — only
 * if it matches — emit the GPU program and create the prep backend. Every failure at any
 * step declines the whole path (returns null).
 */
public final class PrepSetup {

    private static final double SELF_TEST_TOLERANCE = 2.0;

    private PrepSetup() {}

    /** Returns null when the accelerated path is declined. */
    public static PrepBackend tryCreate(final RegistryAccess registryAccess, final long seed, final boolean legacyRandom,
            final DensityFunction surface, final int minY, final int maxY, final int cellHeight, final TerrainSampler cpuTruth, final String levelName) {
        // Build can throw on forms it doesn't represent — that's a decline like any other, never a crash.
        final FieldForm form;
        try {
            form = FieldFormBuilder.build(registryAccess, seed, legacyRandom, surface, minY, maxY, cellHeight);
        } catch (final RuntimeException e) {
            // Without the prepdiag flag a build failure declines silently; with it, the full stack
            // trace is logged.
            if (Boolean.getBoolean("pritavan.prepdiag")) {
                Constants.LOG.info("[SR-PREP] declined (full stack):", e);
            }
            return null;
        }
        // The builder's static debug JSON is read right after this build, before any diagnostic
        // below runs its own build.
        final String treeJson = FieldFormBuilder.lastDebugJson;
        final FormEval eval = new FormEval(form);
        // maxDiff decides acceptance, bad counts every point over 1e-3, total counts every point
        // probed, and samples holds at most the first six offending points.
        double maxDiff = 0;
        int bad = 0;
        int total = 0;
        final StringBuilder samples = new StringBuilder();
        // Five heights per column, for example -64, 0, 64, 128 and 319 when minY is -64 and maxY
        // is 320; the fixed heights are probed even if the world's range does not contain them.
        final int[] probeYs = {minY, 0, 64, 128, maxY - 1};
        // A 9 by 9 grid of columns spaced 517 blocks apart spans -2068 to 2068 on both axes, so
        // this pass always probes 81 × 5 = 405 points.
        for (int gx = -4; gx <= 4; gx++) {
            for (int gz = -4; gz <= 4; gz++) {
                for (final int y : probeYs) {
                    final int x = gx * 517;
                    final int z = gz * 517;
                    final double live = surface.compute(new DensityFunction.SinglePointContext(x, y, z));
                    final double mine = eval.compute(x, y, z);
                    final double d = diff(live, mine);
                    total++;
                    // The ++bad is only evaluated when d exceeds 1e-3, so bad counts mismatches
                    // exactly, while samples stops growing after the sixth.
                    if (d > 1.0e-3 && ++bad <= 6) samples.append(String.format(java.util.Locale.ROOT,
                            " (%d,%d,%d live=%.6f mine=%.6f)", x, y, z, live, mine));
                    // Because diff returns infinity when only one side is NaN, a single NaN
                    // mismatch makes maxDiff infinite and forces a decline.
                    maxDiff = Math.max(maxDiff, d);
                }
            }
        }
        // Second pass on a wider grid over the full height (every 8 blocks); stops at the first mismatch.
        for (int gx = -3; gx <= 3 && maxDiff <= 1.0e-3; gx++) {
            for (int gz = -3; gz <= 3 && maxDiff <= 1.0e-3; gz++) {
                for (int y = minY; y < maxY; y += 8) {
                    final int x = gx * 1024;
                    final int z = gz * 1024;
                    final double live = surface.compute(new DensityFunction.SinglePointContext(x, y, z));
                    final double mine = eval.compute(x, y, z);
                    final double d2 = diff(live, mine);
                    total++;
                    if (d2 > 1.0e-3 && ++bad <= 6) samples.append(String.format(java.util.Locale.ROOT,
                            " (%d,%d,%d live=%.6f mine=%.6f)", x, y, z, live, mine));
                    maxDiff = Math.max(maxDiff, d2);
                }
            }
        }
        // Both passes use the same 1e-3 threshold, and the second pass only runs when the first
        // stayed within it.
        if (maxDiff > 1.0e-3) {
            diag("declined: IR referee mismatch, maxDiff=" + maxDiff + " at " + bad + "/" + total + " points; samples:" + samples);
            // Diagnostics to isolate the cause; each check only runs when prepdiag is set.
            rootUnwrapCheck(surface, minY, maxY);
            // These run in a fixed order, from the root wrapper down to individual noises,
            // functions and the first diverging node; none of them changes whether the path is
            // declined.
            liveNoiseCheck(surface, form, seed);
            noiseSelfCheck(registryAccess, seed, form);
            functionSelfCheck(registryAccess, seed, legacyRandom, minY, maxY, cellHeight);
            blendedSelfCheck(registryAccess, seed, minY, maxY, cellHeight);
            frontierCheck(surface, eval, form);
            // The file write is not gated by the prepdiag flag; only its two log lines are. It
            // goes to the process's working directory and replaces any earlier dump.
            if (treeJson != null) {
                try {
                    java.nio.file.Files.writeString(
                            java.nio.file.Path.of("pritavan-gpu-tree.json"), treeJson);
                    diag("wrote pritavan-gpu-tree.json (hand-trace artifact)");
                } catch (final java.io.IOException e) {
                    diag("tree dump failed: " + e);
                }
            }
            return null;
        }
        diag("IR ok: " + form.noises.size() + " noises, referee maxDiff=" + maxDiff);

        final ProgramEmitter.Program program;
        try {
            // Emit failures are caught like build failures, so a form that passed the referee can
            // still decline here.
            program = ProgramEmitter.emit(form, 0.0);
        } catch (final RuntimeException e) {
            diag("declined: emit failed: " + e);
            return null;
        }
        // cpuTruth and levelName are passed through unchanged; a null result covers every case in
        // which the backend cannot be created.
        final PrepBackend backend = PrepBackend.create(program, cpuTruth, levelName);
        if (backend == null) {
            diag("declined: no backend (server / platform / GL)");
            return null;
        }
        diag("backend starting asynchronously (batches run CPU until its self-test passes)");
        return backend;
    }

    /**
     * Live-noise check: collects the actual NoiseHolders in the world's surface tree and compares
     * their live getValue against the sampler our IR evaluates (same name). On a mismatch, probes
     * alternate seed ids to find which one reproduces the live noise.
     */
    private static void liveNoiseCheck(final DensityFunction surface, final FieldForm form, final long seed) {
        if (!Boolean.getBoolean("pritavan.prepdiag")) return;
        try {
            // Keyed by the noise's registry id. putIfAbsent keeps the first holder found for an
            // id, and holders whose noise has no registry key are never recorded.
            final java.util.Map<String, DensityFunction.NoiseHolder> live = new java.util.HashMap<>();
            // Unwrap the compiled tree so its NoiseHolders are reachable; fall back to the root as-is.
            DensityFunction walk;
            try {
                walk = FieldFormBuilder.unwrapCompiled(surface);
            } catch (final RuntimeException ignored) {
                walk = surface;
            }
            // The visitor returns every node and holder unchanged, so mapAll is used purely as a
            // traversal.
            walk.mapAll(new DensityFunction.Visitor() {
                @Override public DensityFunction apply(final DensityFunction d) { return d; }
                @Override public DensityFunction.NoiseHolder visitNoise(final DensityFunction.NoiseHolder h) {
                    h.noiseData().unwrapKey().ifPresent(k -> live.putIfAbsent(k.identifier().toString(), h));
                    return h;
                }
            });
            // Fractional, negative and very distant coordinates are mixed so that errors in octave
            // offsets or large-coordinate wrapping both show up; the same four points appear in
            // noiseSelfCheck.
            final double[][] pts = {{0.13, 7.5, -911.2}, {5001.7, -33.0, 12.9}, {-77.3, 120, 77.3}, {123456, 0, -654321}};
            int compared = 0, bad = 0;
            for (final FieldForm.NoiseState st : form.noises) {
                final DensityFunction.NoiseHolder h = live.get(st.name);
                // Noises in the IR that the live tree does not hold, or holds without a created
                // noise instance, are skipped and left out of compared.
                if (h == null || h.noise() == null) continue;
                double worst = 0;
                for (final double[] p : pts) {
                    worst = Math.max(worst, diff(h.getValue(p[0], p[1], p[2]),
                            FormEval.normalNoise(st, p[0], p[1], p[2])));
                }
                compared++;
                // The tolerance here is 1e-9, much stricter than the referee's 1e-3, because both
                // sides sample a single noise at identical coordinates.
                if (worst > 1e-9) {
                    bad++;
                    // Report the live holder's own parameters, then try alternate seed ids with them.
                    final NormalNoise.NoiseParameters lp = h.noiseData().value();
                    Constants.LOG.info("[SR-PREP]   livenoise MISMATCH {}: maxDiff={} liveParams(firstOctave={}, amplitudes={}) liveNoiseClass={}",
                            st.name, worst, lp.firstOctave(), lp.amplitudes(), h.noise().getClass().getName());
                    // The base is the last path segment, or the whole path when there is none: for
                    // example "minecraft:a/b" gives "b", and "minecraft:b" gives "b".
                    final String base = st.name.contains("/")
                            ? st.name.substring(st.name.lastIndexOf('/') + 1)
                            : st.name.substring(st.name.indexOf(':') + 1);
                    // Three candidate ids: the base in the minecraft namespace, the same base with
                    // an "s" appended, and the base in the noise's own namespace. The first and
                    // third coincide when the namespace is already minecraft.
                    for (final String candidate : new String[]{"minecraft:" + base, "minecraft:" + base + "s",
                            st.name.substring(0, st.name.indexOf(':') + 1) + base}) {
                        final net.minecraft.resources.Identifier loc = net.minecraft.resources.Identifier.tryParse(candidate);
                        if (loc == null) continue;
                        // Each candidate is seeded the way noiseSelfCheck seeds noises, with an
                        // Xoroshiro positional fork of the world seed hashed by the id, but using
                        // the live holder's parameters, so a MATCH isolates the seed id as the
                        // difference.
                        final NormalNoise probe = NormalNoise.create(
                                new net.minecraft.world.level.levelgen.XoroshiroRandomSource(seed).forkPositional().fromHashOf(loc), lp);
                        double pd = 0;
                        for (final double[] p : pts) {
                            pd = Math.max(pd, diff(h.getValue(p[0], p[1], p[2]), probe.getValue(p[0], p[1], p[2])));
                        }
                        Constants.LOG.info("[SR-PREP]     alias probe seed-id '{}': maxDiff={}{}", candidate, pd, pd <= 1e-9 ? "   <== MATCH" : "");
                    }
                }
            }
            Constants.LOG.info("[SR-PREP]   livenoise done: {} compared against the world's own noises, {} bad",
                    compared, bad);
        } catch (final RuntimeException e) {
            Constants.LOG.info("[SR-PREP]   livenoise failed: {}", e.toString());
        }
    }

    /**
     * Root check: compares the compiled root against its unwrapped form at the referee's grid
     * points. Diag-gated, diagnostic-only.
     */
    private static void rootUnwrapCheck(final DensityFunction surface, final int minY, final int maxY) {
        if (!Boolean.getBoolean("pritavan.prepdiag")) return;
        try {
            final DensityFunction unwrapped = FieldFormBuilder.unwrapCompiled(surface);
            // An identical reference means unwrapCompiled found no compiled wrapper, so there is
            // nothing to compare.
            if (unwrapped == surface) {
                Constants.LOG.info("[SR-PREP]   rootcheck: root is not a compiled wrapper (nothing unwrapped)");
                return;
            }
            double worst = 0;
            int bad = 0, total = 0;
            // These are the same 405 points as the referee's first pass, but at a 1e-6 threshold,
            // so even small gaps between compiled and unwrapped trees are counted.
            final int[] ys = {minY, 0, 64, 128, maxY - 1};
            for (int gx = -4; gx <= 4; gx++) {
                for (int gz = -4; gz <= 4; gz++) {
                    for (final int y : ys) {
                        final DensityFunction.SinglePointContext ctx =
                                new DensityFunction.SinglePointContext(gx * 517, y, gz * 517);
                        final double d = diff(surface.compute(ctx), unwrapped.compute(ctx));
                        total++;
                        if (d > 1e-6) bad++;
                        worst = Math.max(worst, d);
                    }
                }
            }
            Constants.LOG.info("[SR-PREP]   rootcheck: compiled-vs-unwrapped maxDiff={} at {}/{} points",
                    worst, bad, total);
        } catch (final RuntimeException e) {
            Constants.LOG.info("[SR-PREP]   rootcheck failed: {}", e.toString());
        }
    }

    /**
     * Noise self-check: reproduce each world noise from the registry's parameters (seeded from the
     * world seed and the noise id) and compare against FormEval's sampler over fixed points.
     * Diag-gated.
     */
    private static void noiseSelfCheck(final RegistryAccess access, final long seed, final FieldForm form) {
        if (!Boolean.getBoolean("pritavan.prepdiag")) return;
        try {
            final net.minecraft.core.Registry<NormalNoise.NoiseParameters> reg =
                    access.lookupOrThrow(net.minecraft.core.registries.Registries.NOISE);
            final net.minecraft.world.level.levelgen.PositionalRandomFactory factory =
                    new net.minecraft.world.level.levelgen.XoroshiroRandomSource(seed).forkPositional();
            final double[][] pts = {{0.13, 7.5, -911.2}, {5001.7, -33.0, 12.9}, {-77.3, 120, 77.3}, {123456, 0, -654321}};
            for (final FieldForm.NoiseState st : form.noises) {
                final net.minecraft.resources.Identifier loc = net.minecraft.resources.Identifier.tryParse(st.name);
                // params is null both when the name does not parse as an identifier and when the
                // registry has no entry for it.
                final NormalNoise.NoiseParameters params = loc == null ? null : reg.getValue(loc);
                if (params == null) {
                    Constants.LOG.info("[SR-PREP]   noisecheck {}: params gone?", st.name);
                    continue;
                }
                final NormalNoise vanilla = NormalNoise.create(factory.fromHashOf(loc), params);
                double worst = 0;
                for (final double[] p : pts) {
                    // This uses Math.abs rather than diff, so a NaN on either side carries through
                    // Math.max and the logged maxDiff reads NaN. There is no pass or fail
                    // threshold here: every noise's result is logged.
                    worst = Math.max(worst, Math.abs(vanilla.getValue(p[0], p[1], p[2])
                            - FormEval.normalNoise(st, p[0], p[1], p[2])));
                }
                Constants.LOG.info("[SR-PREP]   noisecheck {}: maxDiff={}", st.name, worst);
            }
        } catch (final RuntimeException e) {
            Constants.LOG.info("[SR-PREP]   noisecheck failed: {}", e.toString());
        }
    }

    /**
     * Standalone blended-noise check: builds a vanilla terrain BlendedNoise (scales
     * 0.25/0.375/80/60/8, seeded from "minecraft:terrain"), runs it through our
     * extractor+evaluator, and compares over a few 3D samples.
     */
    private static void blendedSelfCheck(final RegistryAccess access, final long seed,
            final int minY, final int maxY, final int cellHeight) {
        if (!Boolean.getBoolean("pritavan.prepdiag")) return;
        try {
            // The five scale values given to BlendedNoise.createUnseeded, in its argument order.
            final double a = 0.25, b = 0.375, xz = 80, y = 60, sm = 8;
            final net.minecraft.world.level.levelgen.PositionalRandomFactory factory =
                    new net.minecraft.world.level.levelgen.XoroshiroRandomSource(seed).forkPositional();
            final net.minecraft.world.level.levelgen.synth.BlendedNoise vanilla =
                    net.minecraft.world.level.levelgen.synth.BlendedNoise
                            .createUnseeded(a, b, xz, y, sm)
                            .withNewRandom(factory.fromHashOf(net.minecraft.resources.Identifier.tryParse("minecraft:terrain")));
            // This always builds with legacyRandom false, whatever the world uses, and the blended
            // noise alone becomes the root of the form.
            final FieldForm form = FieldFormBuilder.build(access, seed, false,
                    vanilla, minY, maxY, cellHeight);
            final FormEval ours = new FormEval(form);
            // Five fixed points, one of them far out at x = -120000, z = 64000; every point's live
            // and evaluated values are logged, not only the worst.
            final int[][] pts = {{0, 64, 0}, {1723, 96, -845}, {-5001, 8, 3311}, {77, 200, 77}, {-120000, 32, 64000}};
            double worst = 0;
            final StringBuilder detail = new StringBuilder();
            for (final int[] p : pts) {
                final double live = vanilla.compute(new DensityFunction.SinglePointContext(p[0], p[1], p[2]));
                final double mine = ours.compute(p[0], p[1], p[2]);
                worst = Math.max(worst, diff(live, mine));
                detail.append(" (").append(p[0]).append(',').append(p[1]).append(',').append(p[2])
                      .append(" live=").append(live).append(" mine=").append(mine).append(')');
            }
            Constants.LOG.info("[SR-PREP]   blendedcheck maxDiff={}{}", worst, detail);
        } catch (final RuntimeException e) {
            Constants.LOG.info("[SR-PREP]   blendedcheck failed: {}", e.toString());
        }
    }

    // NaN-safe: NaN on both sides counts as equal; NaN against a number is an infinite difference.
    private static double diff(final double a, final double b) {
        final double d = Math.abs(a - b);
        return Double.isNaN(d) ? (Double.isNaN(a) && Double.isNaN(b) ? 0.0 : Double.POSITIVE_INFINITY) : d;
    }

    /**
     * Function-level check: walk every density function in the registry and compare our
     * extractor+evaluator against the function's own compute(), also reporting the gap between
     * the compiled and unwrapped live trees. Functions that can't be built are reported and skipped.
     */
    private static void functionSelfCheck(final RegistryAccess access, final long seed, final boolean legacyInitializer,
            final int minY, final int maxY, final int cellHeight) {
        if (!Boolean.getBoolean("pritavan.prepdiag")) return;
        try {
            final net.minecraft.core.Registry<DensityFunction> reg =
                    access.lookupOrThrow(net.minecraft.core.registries.Registries.DENSITY_FUNCTION);
            final java.util.List<int[]> ptList = new java.util.ArrayList<>();
            // The step of 2 gives gx and gz values of -4, -2, 0, 2 and 4, so there are 25 columns
            // × 5 heights = 125 points, a subset of the referee's first grid.
            for (int gx = -4; gx <= 4; gx += 2) {
                for (int gz = -4; gz <= 4; gz += 2) {
                    for (final int y : new int[]{minY, 0, 64, 128, maxY - 1}) ptList.add(new int[]{gx * 517, y, gz * 517});
                }
            }
            final int[][] pts = ptList.toArray(new int[0][]);
            final net.minecraft.world.level.levelgen.PositionalRandomFactory noiseFactory =
                    new net.minecraft.world.level.levelgen.XoroshiroRandomSource(seed).forkPositional();
            // Seed unseeded noises from the world seed and the noise id, and blended noise from "minecraft:terrain".
            final DensityFunction.Visitor seeder = new DensityFunction.Visitor() {
                @Override public DensityFunction apply(final DensityFunction d) {
                    if (d instanceof net.minecraft.world.level.levelgen.synth.BlendedNoise bn) {
                        return bn.withNewRandom(noiseFactory.fromHashOf(net.minecraft.resources.Identifier.tryParse("minecraft:terrain")));
                    }
                    return d;
                }
                @Override public DensityFunction.NoiseHolder visitNoise(final DensityFunction.NoiseHolder h) {
                    // Holders that already carry a noise, and holders without a registry key, are
                    // returned untouched.
                    if (h.noise() != null) return h;
                    final net.minecraft.resources.ResourceKey<NormalNoise.NoiseParameters> key =
                            (net.minecraft.resources.ResourceKey<NormalNoise.NoiseParameters>) h.noiseData().unwrapKey().orElse(null);
                    if (key == null) return h;
                    return new DensityFunction.NoiseHolder(h.noiseData(),
                            NormalNoise.create(noiseFactory.fromHashOf(key.identifier()), h.noiseData().value()));
                }
            };
            int checked = 0, bad = 0;
            String smallestJson = null;
            String smallestId = null;
            double smallestDiff = 0;
            // Every density function in the registry is tried, not only those reachable from the
            // surface tree.
            for (final java.util.Map.Entry<net.minecraft.resources.ResourceKey<DensityFunction>, DensityFunction> entry : reg.entrySet()) {
                final String id = entry.getKey().identifier().toString();
                final DensityFunction fn = entry.getValue();
                final FieldForm sub;
                try {
                    // A build failure is reported and the function skipped.
                    sub = FieldFormBuilder.build(access, seed, legacyInitializer,
                            fn, minY, maxY, cellHeight);
                } catch (final RuntimeException build) {
                    Constants.LOG.info("[SR-PREP]   fncheck {}: NOT BUILDABLE ({})", id, build);
                    continue;
                }
                final FormEval subEval = new FormEval(sub);
                DensityFunction unwrapped;
                try {
                    unwrapped = FieldFormBuilder.unwrapCompiled(fn);
                } catch (final RuntimeException ignored) {
                    unwrapped = fn;
                }
                // Both the original and the unwrapped tree get the same seeding, so the gap
                // between them reflects unwrapping alone.
                final DensityFunction orig = fn.mapAll(seeder);
                final DensityFunction raw = unwrapped.mapAll(seeder);
                double worst = 0, worstUnwrap = 0;
                for (final int[] p : pts) {
                    final DensityFunction.SinglePointContext ctx =
                            new DensityFunction.SinglePointContext(p[0], p[1], p[2]);
                    final double live = orig.compute(ctx);
                    // When mapAll handed back the same object for both, the unwrapped value is
                    // reused instead of being computed again.
                    final double bridged = raw == orig ? live : raw.compute(ctx);
                    worst = Math.max(worst, diff(live, subEval.compute(p[0], p[1], p[2])));
                    worstUnwrap = Math.max(worstUnwrap, diff(live, bridged));
                }
                checked++;
                // Only the live-versus-ours gap, at 1e-6, decides a mismatch; the
                // compiled-versus-unwrapped gap is just reported alongside it.
                if (worst > 1e-6) {
                    bad++;
                    Constants.LOG.info("[SR-PREP]   fncheck MISMATCH {}: live-vs-ours={} compiled-vs-original={}",
                            id, worst, worstUnwrap);
                    // As in tryCreate, this reads the builder's static debug JSON right after this
                    // function's build, with no other build in between inside the loop.
                    final String js = FieldFormBuilder.lastDebugJson;
                    // The shortest failing tree is kept because it is the easiest to trace by
                    // hand; on equal length, the earlier one is kept.
                    if (js != null && (smallestJson == null || js.length() < smallestJson.length())) {
                        smallestJson = js;
                        smallestId = id;
                        smallestDiff = worst;
                    }
                }
            }
            Constants.LOG.info("[SR-PREP]   fncheck done: {} functions checked, {} mismatched", checked, bad);
            if (smallestJson != null) {
                // The tree JSON is cut after 4000 chars.
                Constants.LOG.info("[SR-PREP]   fncheck smallest failing tree: {} (diff {}), {} chars:\n{}",
                        smallestId, smallestDiff, smallestJson.length(),
                        smallestJson.length() > 4000 ? smallestJson.substring(0, 4000) + " ...[cut]" : smallestJson);
            }
        } catch (final RuntimeException e) {
            Constants.LOG.info("[SR-PREP]   fncheck failed: {}", e.toString());
        }
    }

    /**
     * At a fixed probe point (-2068,0,-1551), collects every value computed anywhere in the live
     * tree and logs up to 10 IR nodes whose own value matches none of them while all their traced
     * children do — the frontier where our evaluation first departs from vanilla.
     */
    private static void frontierCheck(final DensityFunction surface, final FormEval eval, final FieldForm form) {
        if (!Boolean.getBoolean("pritavan.prepdiag")) return;
        try {
            // (-2068, 0, -1551) is (-4 × 517, 0, -3 × 517), a column and height that the referee's
            // first pass also probes.
            final int px = -2068, py = 0, pz = -1551;
            final DensityFunction.SinglePointContext ctx =
                    new DensityFunction.SinglePointContext(px, py, pz);
            final java.util.TreeSet<Double> live = new java.util.TreeSet<>();
            // Every node's value goes into one sorted set with no link back to its node, so
            // matching is by value only, and an IR node can count as matching a coincidentally
            // equal value from an unrelated live node.
            surface.mapAll(df -> {
                try {
                    live.add(df.compute(ctx));
                } catch (final RuntimeException ignored) {
                    // Nodes that can't compute at a single point are skipped
                }
                return df;
            });
            // The trace is keyed by node identity, so structurally equal nodes that are separate
            // objects each get their own entry.
            final java.util.IdentityHashMap<FieldForm.Node, Double> mine = eval.traceCompute(px, py, pz);
            int reported = 0;
            for (final java.util.Map.Entry<FieldForm.Node, Double> e : mine.entrySet()) {
                if (closeTo(live, e.getValue())) continue;
                // Only a node whose traced children all match live values is a frontier node.
                boolean childrenOk = true;
                // A child with no traced value counts as matching. Node kinds for which children
                // returns nothing are reported whenever their own value misses.
                for (final FieldForm.Node c : children(e.getKey())) {
                    final Double cv = mine.get(c);
                    if (cv != null && !closeTo(live, cv)) {
                        childrenOk = false;
                        break;
                    }
                }
                // reported keeps incrementing after ten, so the summary line gives the full
                // frontier count even though only ten nodes are logged.
                if (childrenOk && reported++ < 10) {
                    // The nearest live values on each side of the node's value are logged; either
                    // one is null when no live value lies on that side.
                    final Double lo = live.floor(e.getValue());
                    final Double hi = live.ceiling(e.getValue());
                    Constants.LOG.info("[SR-PREP]   frontier: {} mine={} nearestLive={}/{}",
                            e.getKey().getClass().getSimpleName(), e.getValue(), lo, hi);
                }
            }
            Constants.LOG.info("[SR-PREP]   frontier done: {} live values, {} mine, {} frontier nodes", live.size(), mine.size(), reported);
        } catch (final RuntimeException e) {
            Constants.LOG.info("[SR-PREP]   frontier failed: {}", e.toString());
        }
    }

    /**
     * In a sorted set, only the floor and ceiling neighbours can be nearest to v, so checking
     * those two is enough. NaN is never close, because any difference involving NaN fails the
     * comparison.
     */
    private static boolean closeTo(final java.util.TreeSet<Double> set, final double v) {
        final Double lo = set.floor(v);
        final Double hi = set.ceiling(v);
        // The tolerance is absolute plus relative; for example, v = 1000 gives tol = 1e-6 + 1e-6 =
        // 2e-6.
        final double tol = 1.0e-6 + Math.abs(v) * 1.0e-9;
        return (lo != null && Math.abs(v - lo) <= tol) || (hi != null && Math.abs(hi - v) <= tol);
    }

    /**
     * Lists a node's direct inputs for the frontier test. For a SplineNode only its coordinate is
     * listed, and kinds not matched here return an empty list.
     */
    private static java.util.List<FieldForm.Node> children(final FieldForm.Node n) {
        final java.util.List<FieldForm.Node> out = new java.util.ArrayList<>();
        if (n instanceof FieldForm.Bin b) { out.add(b.l()); out.add(b.r()); }
        else if (n instanceof FieldForm.Map1 m) out.add(m.in());
        else if (n instanceof FieldForm.Clamp c) out.add(c.in());
        else if (n instanceof FieldForm.RangeChoice rc) {
            out.add(rc.input()); out.add(rc.whenInRange()); out.add(rc.whenOutOfRange());
        } else if (n instanceof FieldForm.ShiftedNoise sn) {
            out.add(sn.shiftX()); out.add(sn.shiftY()); out.add(sn.shiftZ());
        } else if (n instanceof FieldForm.WeirdScaled w) out.add(w.input());
        else if (n instanceof FieldForm.SplineNode sp) {
            out.add(sp.spline().coordinate());
        }
        return out;
    }

    /**
     * Every diag line is dropped unless the system property pritavan.prepdiag is true.
     */
    private static void diag(final String msg) {
        // Every message gets the same "[SR-PREP]" prefix as the diagnostics' own log lines.
        if (Boolean.getBoolean("pritavan.prepdiag")) Constants.LOG.info("[SR-PREP] {}", msg);
    }
}
