/*
 * Turns a live density function tree into a FieldForm node graph. It encodes the tree to JSON with
 * the registry-aware codec, rebuilds each JSON object as a node, and recreates each referenced
 * noise's random state from the world seed. build uses one builder per call and runs in order: it
 * records the live root, gathers the root's noise holders, then encodes, then builds. The holders
 * must be gathered before building, because addNoise checks each recreated noise against them.
 * Named references, equal JSON subtrees, splines and noises are each cached, so repeated parts map
 * to one node or one state index, and types outside the fixed switch are served by finding a
 * matching live function and calling it directly.
 */
package dev.pritavan.worldgen.regionprep;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;

import dev.pritavan.Constants;

import it.unimi.dsi.fastutil.doubles.DoubleList;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.levelgen.DensityFunction;
import net.minecraft.world.level.levelgen.DensityFunctions;
import net.minecraft.world.level.levelgen.PositionalRandomFactory;
import net.minecraft.world.level.levelgen.XoroshiroRandomSource;
import net.minecraft.world.level.levelgen.synth.NormalNoise;

/**
 * Converts a live density function tree into a {@link FieldForm} through its codec
 * encoding ({@link DensityFunction#HOLDER_HELPER_CODEC}). Noise states are rebuilt from the seed's
 * random factory. Anything that cannot be reproduced throws {@link Unsupported}.
 */
public final class FieldFormBuilder {
    /** Encoded JSON of the most recent build, kept when {@code -Dstreamsreflowing.prepdiag} is set. */
    public static volatile String lastDebugJson;

    /** Type census of the most recent build ("type -> node count"). */
    public static volatile String lastTypeCensus;

    /** Thrown when a tree cannot be converted. */
    public static final class Unsupported extends RuntimeException {
        /**
         * Only the reason text is kept; no cause is attached.
         */
        public Unsupported(final String reason) {
            super(reason);
        }
    }

    /**
     * Supplies the density function and noise registries used to resolve string references and
     * noise ids while building.
     */
    private final RegistryAccess registryAccess;
    /**
     * These registry-aware JSON ops are handed to the codec in encode, so encoding has registry
     * access rather than plain JSON only.
     */
    private final RegistryOps<JsonElement> registryOps;
    /**
     * This is forked once from a Xoroshiro random of the seed. Every noise state and blended
     * sampler is derived from it by hashing an id, so the same seed and id give the same draws
     * each time.
     */
    private final PositionalRandomFactory randomFactory;

    /**
     * Holds the encoded JSON of each resolved reference by name; it is read only for the
     * diagnostic dump.
     */
    private final JsonObject references = new JsonObject();
    /**
     * Maps each reference name to its built node, so each named function is encoded and built once
     * per builder.
     */
    private final Map<String, FieldForm.Node> namedNodes = new HashMap<>();
    /**
     * Maps JSON object text to its built node, for the structural dedup in buildNode.
     */
    private final Map<String, FieldForm.Node> nodesByJson = new HashMap<>();
    /**
     * Maps a noise id to its index in noiseRegistry.states, so each noise is recreated once and
     * every use shares that index.
     */
    private final Map<String, Integer> noiseIndices = new HashMap<>();
    /**
     * Counts each distinct JSON object once, because cache hits return before the count is taken.
     * External types get a second entry with the " (external)" suffix, and the TreeMap keeps the
     * census sorted by type.
     */
    final Map<String, Integer> typeCounts = new TreeMap<>();
    /**
     * names and states are kept as parallel lists: index i of names labels index i of states, and
     * that index is what nodes store.
     */
    private final FieldForm.NoiseRegistry noiseRegistry = new FieldForm.NoiseRegistry();

    // The live root, walked to find live instances of external node types, and the
    // type ids of registered codecs by codec identity.
    private DensityFunction rootFunction;
    /**
     * Filled lazily by the first external type in findLiveFunctions, then reused for the rest of
     * the build.
     */
    private IdentityHashMap<Object, String> liveKeyNames;

    /**
     * Maps a spline's JSON text to its Spline; nested splines go through the same cache.
     */
    private final Map<String, FieldForm.Spline> splineCache = new HashMap<>();

    /** Noise holders of the live tree by noise id, used to check recovered noise
     *  states against live sampling. */
    private final Map<String, DensityFunction.NoiseHolder> noiseHolders = new HashMap<>();

    /** Sample points for comparing a recovered noise against a live holder. */
    private static final double[][] PROBE_POINTS = {
            { 0.13, 7.5, -911.2 }, { 5001.7, -33.0, 12.9 },
            { -77.3, 120.0, 77.3 }, { 123456.0, 0.0, -654321.0 },
    };

    /**
     * Private, so callers go through build, which sets rootFunction and the noise holders before
     * anything is built.
     */
    private FieldFormBuilder(final RegistryAccess registryAccess, final long seed) {
        this.registryAccess = registryAccess;
        this.registryOps = RegistryOps.create(JsonOps.INSTANCE, registryAccess);
        this.randomFactory = new XoroshiroRandomSource(seed).forkPositional();
    }

    public static FieldForm build(final RegistryAccess access, final long seed, final boolean legacyRng,
            final DensityFunction root, final int seaLevel, final int minY, final int height) {
        // Legacy random source worlds are refused before any work is done; the noise recreation
        // below follows only the positional Xoroshiro path.
        if (legacyRng) {
            throw new Unsupported("legacy random source world");
        }
        final FieldFormBuilder builder = new FieldFormBuilder(access, seed);
        // Must be set before buildNode, because external types search this live tree for
        // candidates.
        builder.rootFunction = root;
        // Must run before encode and buildNode, because addNoise checks each recreated noise
        // against the holders gathered here.
        builder.collectNoiseHolders(root);
        final JsonElement encoded = builder.encode(root, "root");
        // Building may resolve references and add noises, so the reference dump and the noise
        // registry are only complete after this call.
        final FieldForm.Node root_ = builder.buildNode(encoded);
        // Boolean.getBoolean is true only when the pritavan.prepdiag property equals "true",
        // ignoring case. Otherwise lastDebugJson keeps the value from an earlier build.
        if (Boolean.getBoolean("pritavan.prepdiag")) {
            final JsonObject dump = new JsonObject();
            dump.add("root", encoded);
            dump.add("refs", builder.references);
            lastDebugJson = dump.toString();
        }
        lastTypeCensus = builder.typeCounts.toString();
        // The node indices stored in the built graph point into this states list, in the order
        // addNoise and addNoiseState appended them.
        return new FieldForm(root_, builder.noiseRegistry.states, seaLevel, minY, height);
    }

    /**
     * C2ME's dfcompiler replaces nodes with compiled classes ("com.ishland.c2me.opts.dfc.*").
     * Each one is expected to return the original tree from a {@code getFallback()} method,
     * which is looked up by reflection on the class and its superclasses, up to 8 levels deep.
     */
    static DensityFunction unwrapCompiled(DensityFunction df) {
        // The loop ends after 8 unwraps and returns whatever df holds then; a null df falls
        // through and is returned as null.
        for (int i = 0; i < 8 && df != null; i++) {
            final Class<?> cls = df.getClass();
            // Any class outside the compiled package prefix is returned at once, so an ordinary
            // node costs one name check.
            if (!cls.getName().startsWith("com.ishland.c2me.opts.dfc.")) {
                return df;
            }
            DensityFunction fallback = null;
            try {
                // The loop walks up the class chain because getDeclaredMethod only finds methods
                // declared on that exact class, not inherited ones.
                for (Class<?> c = cls; c != null && fallback == null; c = c.getSuperclass()) {
                    try {
                        final Method getFallback = c.getDeclaredMethod("getFallback");
                        // The method may not be public, which is why setAccessible comes before
                        // invoke.
                        getFallback.setAccessible(true);
                        fallback = (DensityFunction) getFallback.invoke(df);
                    } catch (NoSuchMethodException ignored) {
                        // Try the superclass.
                    }
                }
            } catch (final Throwable t) {
                // Any failure here becomes Unsupported naming the class, including a cast error or
                // an exception thrown inside getFallback.
                throw new Unsupported("compiled density function " + cls.getName() + " not readable: " + t);
            }
            // A null result, or one that returns the same object, leaves nothing to unwrap, so it
            // is rejected instead of looped on.
            if (fallback == null || fallback == df) {
                throw new Unsupported("compiled density function " + cls.getName() + " kept no original tree");
            }
            df = fallback;
        }
        return df;
    }

    /**
     * Peels {@code HolderHolder} wrappers around direct values and compiled C2ME nodes,
     * up to 16 levels. A holder bound to a registry key is left as a reference.
     */
    private static DensityFunction unwrapHolder(DensityFunction df) {
        // Limited to 16 steps, so a holder chain is never followed past that depth.
        for (int i = 0; i < 16 && df != null; i++) {
            if (df instanceof DensityFunctions.HolderHolder hh) {
                final Holder<DensityFunction> h = hh.function();
                // Keyed holders stay in place so the codec writes them as an id; buildNode then
                // resolves that id as a named reference.
                if (h.unwrapKey().isPresent()) {
                    return df; // A real registry reference -- leave intact.
                }
                final DensityFunction unwrapped = h.value();
                // A holder whose value is itself ends the loop at that holder.
                if (unwrapped == df) {
                    return df;
                }
                df = unwrapped;
            } else if (df.getClass().getName().startsWith("com.ishland.c2me.opts.dfc.")) {
                // A compiled node can sit under a direct holder, so it is peeled here too and the
                // loop carries on with the result.
                df = unwrapCompiled(df);
            } else {
                return df;
            }
        }
        return df;
    }

    private JsonElement encode(final DensityFunction df, final String description) {
        // Only the top node is unwrapped directly. mapAll applies unwrapHolder to every node in
        // the tree, so inline holders and compiled layers are gone before encoding while keyed
        // references remain.
        final DensityFunction pure = unwrapCompiled(df).mapAll(FieldFormBuilder::unwrapHolder);
        final DataResult<JsonElement> encoded = DensityFunction.HOLDER_HELPER_CODEC.encodeStart(registryOps, pure);
        // The codec's error text, or "?" when none is given, goes into the Unsupported message.
        return encoded.result().orElseThrow(() -> new Unsupported(description + " did not encode: "
                + encoded.error().map(Object::toString).orElse("?")));
    }

    private FieldForm.Node buildNode(final JsonElement element) {
        if (element.isJsonPrimitive()) {
            // A bare number is an inlined constant; a string is a registry reference.
            if (element.getAsJsonPrimitive().isNumber()) {
                return new FieldForm.Const(element.getAsDouble());
            }
            final String name = element.getAsString();
            // A reference that is already built returns the same node, so each shared function
            // appears once in the graph.
            final FieldForm.Node named = namedNodes.get(name);
            if (named != null) {
                return named;
            }
            final Registry<DensityFunction> registry = registryAccess.lookupOrThrow(Registries.DENSITY_FUNCTION);
            final Identifier location = Identifier.tryParse(name);
            // A name that does not parse and a name missing from the registry both end in
            // Unsupported.
            final DensityFunction resolved = location == null ? null : registry.getValue(location);
            if (resolved == null) {
                throw new Unsupported("unresolvable density function reference: " + name);
            }
            final JsonElement resolvedJson = encode(resolved, "reference " + name);
            references.add(name, resolvedJson);
            final FieldForm.Node node = buildNode(resolvedJson);
            // Stored only after the build finishes, so the name always maps to a finished node.
            namedNodes.put(name, node);
            return node;
        }

        final JsonObject obj = element.getAsJsonObject();
        // Structural dedup by JSON text: equal subtrees become one shared node.
        final String objKey = obj.toString();
        final FieldForm.Node cached = nodesByJson.get(objKey);
        if (cached != null) {
            return cached;
        }
        // Every object is expected to carry a "type" string; if it is missing, get returns null
        // and the call throws.
        final String type = obj.get("type").getAsString();
        typeCounts.merge(type, 1, Integer::sum);
        // Vanilla types are matched without the "minecraft:" prefix, others by full id.
        final String kind = type.startsWith("minecraft:") ? type.substring("minecraft:".length()) : type;
        final FieldForm.Node node = switch (kind) {
            case "constant" ->
                new FieldForm.Const(obj.get("argument").getAsDouble());
            // Blending is not reproduced: offset is fixed to 0 and alpha to 1.
            case "blend_offset" ->
                new FieldForm.Const(0.0);
            case "blend_alpha" ->
                new FieldForm.Const(1.0);
            // Structure terrain adjustment is not reproduced and counts as zero.
            case "beardifier" ->
                new FieldForm.Const(0.0);
            // Wrappers and caches that pass their argument through unchanged.
            case "blend_density",
                    "cache_once",
                    "cache_all_in_cell" ->
                buildNode(obj.get("argument"));
            // Unlike the pass-through cases above, these keep a wrapper node around the built
            // argument, so the wrapper kind survives in the graph.
            case "cache_2d" ->
                new FieldForm.Cache2D(buildNode(obj.get("argument")));
            case "flat_cache" ->
                new FieldForm.FlatCache(buildNode(obj.get("argument")));
            case "interpolated" ->
                new FieldForm.Interp(buildNode(obj.get("argument")));
            // The inner switch only ever sees these four kinds, so its default stands for "max".
            case "add", "mul", "min", "max" ->
                new FieldForm.Bin(switch (kind) {
                    case "add" ->
                        FieldForm.BinOp.ADD;
                    case "mul" ->
                        FieldForm.BinOp.MUL;
                    case "min" ->
                        FieldForm.BinOp.MIN;
                    default ->
                        FieldForm.BinOp.MAX;
                }, buildNode(obj.get("argument1")), buildNode(obj.get("argument2")));
            // Likewise, the inner default here stands for "squeeze".
            case "abs", "square", "cube", "half_negative", "quarter_negative", "squeeze" ->
                new FieldForm.Map1(switch (kind) {
                    case "abs" ->
                        FieldForm.MapOp.ABS;
                    case "square" ->
                        FieldForm.MapOp.SQUARE;
                    case "cube" ->
                        FieldForm.MapOp.CUBE;
                    case "half_negative" ->
                        FieldForm.MapOp.HALF_NEGATIVE;
                    case "quarter_negative" ->
                        FieldForm.MapOp.QUARTER_NEGATIVE;
                    default ->
                        FieldForm.MapOp.SQUEEZE;
                }, buildNode(obj.get("argument")));
            case "interval_select" ->
                buildIntervalSelect(obj);
            // Density function types from other mods with a fixed mapping.
            case "tectonic:invert" ->
                new FieldForm.Map1(FieldForm.MapOp.RECIPROCAL, buildNode(obj.get("argument")));
            case "larionforgeport:div" ->
                new FieldForm.Bin(FieldForm.BinOp.DIV,
                        buildNode(obj.get("argument1")), buildNode(obj.get("argument2")));
            case "larionforgeport:signum" ->
                new FieldForm.Map1(FieldForm.MapOp.SIGNUM, buildNode(obj.get("argument")));
            case "larionforgeport:sine" ->
                new FieldForm.Map1(FieldForm.MapOp.SIN, buildNode(obj.get("argument")));
            case "larionforgeport:z" ->
                new FieldForm.ZCoord();
            case "clamp" ->
                new FieldForm.Clamp(buildNode(obj.get("input")),
                        obj.get("min").getAsDouble(), obj.get("max").getAsDouble());
            case "range_choice" ->
                new FieldForm.RangeChoice(buildNode(obj.get("input")),
                        obj.get("min_inclusive").getAsDouble(), obj.get("max_exclusive").getAsDouble(),
                        buildNode(obj.get("when_in_range")),
                        buildNode(obj.get("when_out_of_range")));
            // The y bounds are read as ints and the end values as doubles.
            case "y_clamped_gradient" ->
                new FieldForm.YGradient(obj.get("from_y").getAsInt(), obj.get("to_y").getAsInt(),
                        obj.get("from_value").getAsDouble(), obj.get("to_value").getAsDouble());
            // The noise is registered, or reused, by id before the node is made; the node holds
            // only the noise index and the two scales.
            case "noise" ->
                new FieldForm.NoiseNode(addNoise(obj.get("noise").getAsString()),
                        obj.get("xz_scale").getAsDouble(), obj.get("y_scale").getAsDouble());
            case "shift_a" ->
                new FieldForm.ShiftNoise(FieldForm.ShiftKind.SHIFT_A, addNoise(obj.get("argument").getAsString()));
            case "shift_b" ->
                new FieldForm.ShiftNoise(FieldForm.ShiftKind.SHIFT_B, addNoise(obj.get("argument").getAsString()));
            case "shift" ->
                new FieldForm.ShiftNoise(FieldForm.ShiftKind.SHIFT, addNoise(obj.get("argument").getAsString()));
            case "shifted_noise" ->
                new FieldForm.ShiftedNoise(
                        buildNode(obj.get("shift_x")), buildNode(obj.get("shift_y")), buildNode(obj.get("shift_z")),
                        obj.get("xz_scale").getAsDouble(), obj.get("y_scale").getAsDouble(),
                        addNoise(obj.get("noise").getAsString()));
            // Any rarity mapper other than "type_1" is taken as TYPE2.
            case "weird_scaled_sampler" ->
                new FieldForm.WeirdScaled(buildNode(obj.get("input")),
                        addNoise(obj.get("noise").getAsString()),
                        "type_1".equals(obj.get("rarity_value_mapper").getAsString())
                                ? FieldForm.RarityKind.TYPE1 : FieldForm.RarityKind.TYPE2);
            // The spline JSON is cached by its text, so the same spline under two nodes is built
            // once.
            case "spline" ->
                new FieldForm.SplineNode(cachedSpline(obj.get("spline")));
            case "old_blended_noise" ->
                buildBlended(obj);
            // Unknown types, including ids from other mods without a case, go to the live-replay
            // path with the full type id.
            default ->
                buildExternNode(element, type);
        };
        // The node is cached only when complete; its children were built and cached first.
        nodesByJson.put(objKey, node);
        return node;
    }

    /**
     * A type the fixed schema doesn't know. Live functions of the same type id are
     * encoded until one reproduces this node's JSON; that live instance is then
     * evaluated directly.
     */
    private FieldForm.Node buildExternNode(final JsonElement element, final String id) {
        // Candidates come from a walk of the live root, matched by registered type id.
        final List<DensityFunction> candidates = findLiveFunctions(id);
        DensityFunction match = null;
        for (final DensityFunction df : candidates) {
            final JsonElement reencoded;
            try {
                // A candidate that fails to encode is skipped rather than failing the build.
                reencoded = encode(df, "live node");
            } catch (final RuntimeException ignored) {
                continue;
            }
            // Gson's JsonElement.equals compares structure, so a match needs identical fields and
            // values.
            if (element.equals(reencoded)) {
                match = df;
                break;
            }
        }
        // A single candidate is taken even when its encoding differs.
        if (match == null && candidates.size() == 1) {
            match = candidates.get(0);
        }
        // Both zero candidates and several candidates with no exact match fail, and the message
        // gives the count.
        if (match == null) {
            throw new Unsupported("density function type: " + id + " (" + candidates.size() + " live candidates, none matched)");
        }
        typeCounts.merge(id + " (external)", 1, Integer::sum);
        final DensityFunction replay = match;
        // Per-thread context instance so replay nodes don't allocate per call.
        final ThreadLocal<Ctx> localCtx = ThreadLocal.withInitial(Ctx::new);
        // The replay context carries only block coordinates; Ctx overrides nothing else of
        // FunctionContext.
        return new FieldForm.Extern((x, y, z) -> {
            // Each thread reuses its own Ctx, so concurrent callers never share one; within a
            // thread the fields are overwritten on every call.
            final Ctx c = localCtx.get();
            c.blockX = x;
            c.blockY = y;
            c.blockZ = z;
            // The live instance is called directly, so the result is whatever that function
            // returns at these coordinates.
            return replay.compute(c);
        }, id);
    }

    /** Live functions in the root tree whose registered type id is the given one. */
    private List<DensityFunction> findLiveFunctions(final String id) {
        if (liveKeyNames == null) {
            // Codec identity -> registered type id, built once per builder.
            liveKeyNames = new IdentityHashMap<>();
            for (final var e : BuiltInRegistries.DENSITY_FUNCTION_TYPE.entrySet()) {
                // Keys are the registered codec objects, matched later by identity, so an equal
                // but separate codec object would not match.
                liveKeyNames.put(e.getValue(), e.getKey().identifier().toString());
            }
        }
        final List<DensityFunction> matches = new ArrayList<>(2);
        final Map<String, Integer> seen = new TreeMap<>();
        // This is a one-element array so the anonymous visitor can increment it.
        final int[] nodes = {0};
        try {
            // mapAll is used only to visit every node: apply returns each node unchanged, and the
            // rebuilt tree is discarded.
            unwrapCompiled(rootFunction).mapAll(new DensityFunction.Visitor() {
                @Override
                public DensityFunction apply(final DensityFunction df) {
                    nodes[0]++;
                    // Holders are peeled so that a node wrapped in an inline holder reports its
                    // own type.
                    final DensityFunction node = unwrapHolder(df);
                    String nodeId;
                    try {
                        // Type id by identity of the node's codec.
                        nodeId = liveKeyNames.get(node.codec().codec());
                    } catch (final RuntimeException ignored) {
                        // Counted, but never a candidate.
                        seen.merge("<codec() threw: " + node.getClass().getSimpleName() + ">", 1, Integer::sum);
                        return df;
                    }
                    seen.merge(nodeId == null ? "<unregistered: " + node.getClass().getName() + ">" : nodeId, 1, Integer::sum);
                    // List.contains uses equals, so equal live nodes reached twice are kept once.
                    if (id.equals(nodeId) && !matches.contains(node)) {
                        matches.add(node);
                    }
                    return df;
                }
            });
        } catch (final RuntimeException walkFailure) {
            throw new Unsupported("could not walk the live tree for " + id + ": " + walkFailure);
        }
        // Under the diagnostic property, the walk logs the nodes visited, the match count and the
        // census of type ids seen.
        if (Boolean.getBoolean("pritavan.prepdiag")) {
            Constants.LOG.info("[SR-PREP] live walk for {}: {} nodes visited, {} matched; types seen = {}",
                    id, nodes[0], matches.size(), seen);
        }
        return matches;
    }

    private FieldForm.Spline cachedSpline(final JsonElement element) {
        // Keyed by JSON text, so repeated nested splines resolve to one Spline object.
        final String key = element.toString();
        final FieldForm.Spline cached = splineCache.get(key);
        if (cached != null) {
            return cached;
        }
        final FieldForm.Spline spline = buildSpline(element);
        splineCache.put(key, spline);
        return spline;
    }

    private FieldForm.Spline buildSpline(final JsonElement element) {
        final JsonObject obj = element.getAsJsonObject();
        // The coordinate is an ordinary node and goes through buildNode's caches.
        final FieldForm.Node coordinate = buildNode(obj.get("coordinate"));
        final JsonArray points = obj.getAsJsonArray("points");
        // There are three parallel arrays with one slot per point, in JSON order; an empty points
        // array gives zero-length arrays.
        final float[] locations = new float[points.size()];
        final float[] derivatives = new float[points.size()];
        final FieldForm.SplineValue[] values = new FieldForm.SplineValue[points.size()];
        for (int i = 0; i < points.size(); i++) {
            final JsonObject point = points.get(i).getAsJsonObject();
            locations[i] = point.get("location").getAsFloat();
            derivatives[i] = point.get("derivative").getAsFloat();
            final JsonElement value = point.get("value");
            // A numeric value is a constant point; anything else is read as a nested spline
            // object.
            values[i] = value.isJsonPrimitive() && value.getAsJsonPrimitive().isNumber()
                    ? new FieldForm.SplineConst(value.getAsFloat())
                    : new FieldForm.SplineNested(cachedSpline(value));
        }
        return new FieldForm.Spline(coordinate, locations, values, derivatives);
    }

    /**
     * old_blended_noise: its min-limit (16 octaves), max-limit (16 octaves) and main
     * (8 octaves) samplers are drawn in that order from the "minecraft:terrain" random.
     */
    private FieldForm.Node buildBlended(final JsonObject obj) {
        final double xzScale = obj.get("xz_scale").getAsDouble();
        final double yScale = obj.get("y_scale").getAsDouble();
        final double xzFactor = obj.get("xz_factor").getAsDouble();
        final double yFactor = obj.get("y_factor").getAsDouble();
        final double smear = obj.get("smear_scale_multiplier").getAsDouble();
        // One random serves all three samplers, so they must be drawn in this order: each one
        // takes draws that the next would otherwise get.
        final RandomSource init = randomFactory.fromHashOf(Identifier.tryParse("minecraft:terrain"));
        // Blended states use addNoiseState rather than addNoise, so they are not cached by id;
        // each distinct blended node adds three new states.
        final int minLimit = addNoiseState("blended:minLimit", makeBlendedPerlin(init, 16));
        final int maxLimit = addNoiseState("blended:maxLimit", makeBlendedPerlin(init, 16));
        final int main = addNoiseState("blended:main", makeBlendedPerlin(init, 8));
        // Both scales are multiplied by 684.412 here, while the two factors and the smear
        // multiplier pass through unchanged.
        return new FieldForm.Blended(minLimit, maxLimit, main,
                684.412 * xzScale, 684.412 * yScale, xzFactor, yFactor, smear);
    }

    private int addNoiseState(final String key, final FieldForm.PerlinState state) {
        // names and states grow together, so their indices stay aligned.
        noiseRegistry.names.add(key);
        // The flag is set to false, there is no second sampler, and the value scale is 1, unlike
        // the states built by makeNoiseState.
        noiseRegistry.states.add(new FieldForm.NoiseState(key, false, state, null, 1.0));
        return noiseRegistry.states.size() - 1;
    }

    /** Octaves drawn in turn from one random, from the last slot down to the first; all amplitudes 1. */
    private static FieldForm.PerlinState makeBlendedPerlin(final RandomSource equiv, final int size) {
        final int[][] perms = new int[size][];
        final double[] offsets = new double[size];
        final double[] offsets2 = new double[size];
        final double[] offsets3 = new double[size];
        final double[] xo = new double[size];
        Arrays.fill(xo, 1.0);
        // order runs from size-1 down to 0; for example, size 8 gives 7, 6, ..., 0.
        final int[] order = new int[size];
        order[0] = size - 1;
        for (int i = 1; i < size; i++) {
            order[i] = size - 1 - i;
        }
        for (final int i : order) {
            // For each octave, three offsets in [0, 256) are drawn first and then the shuffle;
            // because all octaves share one random, changing any draw shifts every later octave.
            offsets[i] = equiv.nextDouble() * 256.0;
            offsets2[i] = equiv.nextDouble() * 256.0;
            offsets3[i] = equiv.nextDouble() * 256.0;
            final int[] p = new int[256];
            for (int j = 0; j < 256; j++) {
                p[j] = j;
            }
            // Step j swaps slot j with a random slot from j to 255, so p ends as a permutation of
            // 0..255. At j=255, nextInt(1) returns 0 and the slot swaps with itself.
            for (int j = 0; j < 256; j++) {
                final int swap = equiv.nextInt(256 - j);
                final int t = p[j];
                p[j] = p[j + swap];
                p[j + swap] = t;
            }
            perms[i] = p;
        }
        return new FieldForm.PerlinState(
                Math.pow(2.0, -(size - 1)), 1.0, xo, perms, offsets, offsets2, offsets3);
    }

    /**
     * A mutable context reused per thread by external replay nodes; it carries only block
     * coordinates.
     */
    private static final class Ctx implements DensityFunction.FunctionContext {
        int blockX, blockY, blockZ;
        @Override public int blockX() { return blockX; }
        @Override public int blockY() { return blockY; }
        @Override public int blockZ() { return blockZ; }
    }

    /** The live root's noise holders by registry id, for the probe cross-check. */
    private void collectNoiseHolders(final DensityFunction root) {
        try {
            unwrapCompiled(root).mapAll(new DensityFunction.Visitor() {
                @Override
                public DensityFunction apply(final DensityFunction df) {
                    // apply returns each node unchanged; only visitNoise does work in this walk.
                    return df;
                }

                @Override
                public DensityFunction.NoiseHolder visitNoise(final DensityFunction.NoiseHolder holder) {
                    // Holders whose noise has not been created are skipped, since they cannot be
                    // sampled.
                    if (holder.noise() != null) {
                        // Only holders bound to a registry key are kept, and putIfAbsent keeps the
                        // first one met for each id.
                        holder.noiseData().unwrapKey().ifPresent(key ->
                                noiseHolders.putIfAbsent(key.identifier().toString(), holder));
                    }
                    return holder;
                }
            });
        } catch (final RuntimeException ignored) {
            // Holders missing from a failed walk are simply not cross-checked.
        }
    }

    private static boolean matchesProbes(final FieldForm.NoiseState recovered,
            final DensityFunction.NoiseHolder holder) {
        // Each probe point is checked, and the method returns false at the first one that differs.
        for (final double[] p : PROBE_POINTS) {
            // Written as a negated <= so that a NaN difference counts as a mismatch rather than a
            // pass; the tolerance is 1e-9 at each point.
            if (!(Math.abs(FormEval.sampleNoise(recovered, p[0], p[1], p[2])
                    - holder.getValue(p[0], p[1], p[2])) <= 1e-9)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Alternative seed ids for a noise: the last segment of its path under the
     * "minecraft" namespace and under its own namespace.
     */
    private static List<String> candidateNoiseIds(final String id) {
        // For example, "foo:bar/baz" gives namespace "foo", path "bar/baz", base "baz", and
        // returns "minecraft:baz" and "foo:baz". An id with no colon gives "minecraft:" plus the
        // base twice.
        final int colon = id.indexOf(':');
        final String namespace = colon < 0 ? "minecraft" : id.substring(0, colon);
        final String path = colon < 0 ? id : id.substring(colon + 1);
        final String base = path.contains("/") ? path.substring(path.lastIndexOf('/') + 1) : path;
        return List.of("minecraft:" + base, namespace + ":" + base);
    }

    /** Encoded shape: {@code { "input": df, "thresholds": [...], "functions": [...] }}. */
    private FieldForm.Node buildIntervalSelect(final JsonObject obj) {
        final JsonArray thresholds = obj.getAsJsonArray("thresholds");
        final JsonArray functions = obj.getAsJsonArray("functions");
        // For example, 2 thresholds need exactly 3 functions. A missing array also fails, and the
        // message then shows "no".
        if (thresholds == null || functions == null || functions.size() != thresholds.size() + 1) {
            throw new Unsupported("interval_select with "
                    + (thresholds == null ? "no" : thresholds.size()) + " thresholds and "
                    + (functions == null ? "no" : functions.size()) + " functions");
        }
        final double[] thr = new double[thresholds.size()];
        for (int i = 0; i < thr.length; i++) {
            thr[i] = thresholds.get(i).getAsDouble();
        }
        final FieldForm.Node[] fns = new FieldForm.Node[functions.size()];
        for (int i = 0; i < fns.length; i++) {
            fns[i] = buildNode(functions.get(i));
        }
        // The input is built after the functions; this order only affects cache filling and the
        // order in which noise indices are assigned.
        return new FieldForm.IntervalSelect(buildNode(obj.get("input")), thr, fns);
    }

    private int addNoise(final String id) {
        // A noise already added returns its index, so every use of an id shares one state.
        final Integer existing = noiseIndices.get(id);
        if (existing != null) {
            return existing;
        }
        final Registry<NormalNoise.NoiseParameters> registry = registryAccess.lookupOrThrow(Registries.NOISE);
        final Identifier key = Identifier.tryParse(id);
        // An unparsable id and an id missing from the registry both end in Unsupported.
        final NormalNoise.NoiseParameters params = key == null ? null : registry.getValue(key);
        if (params == null) {
            throw new Unsupported("unresolvable noise: " + id);
        }
        // By default, the random is hashed from the noise's own id.
        final RandomSource equiv = randomFactory.fromHashOf(key);
        FieldForm.NoiseState state = makeNoiseState(id, equiv, params);
        // When a live holder of this id disagrees on the probes, try the alternative
        // seed ids; if none reproduces the holder, the noise is unsupported.
        final DensityFunction.NoiseHolder live = noiseHolders.get(id);
        // The check runs only when a live holder with this id was collected and its noise exists;
        // otherwise the seed-derived state is used without checking.
        if (live != null && live.noise() != null && !matchesProbes(state, live)) {
            FieldForm.NoiseState recovered = null;
            // For example, "foo:bar/baz" tries "minecraft:baz" and then "foo:baz", and the first
            // whose state matches every probe is used.
            for (final String candidate : candidateNoiseIds(id)) {
                final Identifier candKey = Identifier.tryParse(candidate);
                if (candKey == null) {
                    continue;
                }
                final FieldForm.NoiseState candidateState
                        = makeNoiseState(id, randomFactory.fromHashOf(candKey), params);
                if (matchesProbes(candidateState, live)) {
                    recovered = candidateState;
                    break;
                }
            }
            if (recovered == null) {
                throw new Unsupported("noise " + id + " is seeded by a scheme we cannot reproduce");
            }
            state = recovered;
        }
        // The state is registered only after any recovery, so the stored state is the one that
        // passed the probes.
        noiseRegistry.names.add(id);
        noiseRegistry.states.add(state);
        final int index = noiseRegistry.states.size() - 1;
        noiseIndices.put(id, index);
        return index;
    }

    /** Two octave samplers drawn in turn from the same random, as a normal noise does. */
    private static FieldForm.NoiseState makeNoiseState(final String id, final RandomSource equiv,
            final NormalNoise.NoiseParameters params) {
        final int firstOctave = params.firstOctave();
        final DoubleList amplitudes = params.amplitudes();
        // first and second take their draws from equiv one after the other, so swapping these two
        // calls would swap their states.
        final FieldForm.PerlinState first = makeOctaves(equiv, firstOctave, amplitudes);
        final FieldForm.PerlinState second = makeOctaves(equiv, firstOctave, amplitudes);
        int lowest = Integer.MAX_VALUE;
        int highest = Integer.MIN_VALUE;
        // lowest and highest are the first and last indexes with a non-zero amplitude; zero
        // entries between them still count toward the span.
        for (int i = 0; i < amplitudes.size(); i++) {
            if (amplitudes.getDouble(i) != 0.0) {
                lowest = Math.min(lowest, i);
                highest = Math.max(highest, i);
            }
        }
        // Value scale from the span of non-zero octaves.
        final double edge = 0.16666666666666666 / (0.1 * (1.0 + 1.0 / (highest - lowest + 1)));
        return new FieldForm.NoiseState(id, true, first, second, edge);
    }

    /** Each non-zero octave draws from its own random, forked by "octave_" plus its octave number. */
    private static FieldForm.PerlinState makeOctaves(final RandomSource equiv, final int firstOctave,
            final DoubleList amplitudes) {
        // Octave randoms come from a factory forked off equiv, so each one depends on equiv's
        // state and its octave number, not on the other octaves.
        final PositionalRandomFactory factory = equiv.forkPositional();
        final int size = amplitudes.size();
        final double[] amps = amplitudes.toDoubleArray();
        final int[][] perms = new int[size][];
        final double[] offsets = new double[size];
        final double[] offsets2 = new double[size];
        final double[] offsets3 = new double[size];
        for (int i = 0; i < size; i++) {
            // Zero-amplitude octaves take no draws and leave a null permutation and zero offsets
            // in their slot.
            if (amps[i] == 0.0) {
                continue;
            }
            // For example, firstOctave -7 with i = 2 hashes "octave_-5".
            final RandomSource octave = factory.fromHashOf("octave_" + (firstOctave + i));
            offsets[i] = octave.nextDouble() * 256.0;
            offsets2[i] = octave.nextDouble() * 256.0;
            offsets3[i] = octave.nextDouble() * 256.0;
            final int[] p = new int[256];
            for (int j = 0; j < 256; j++) {
                p[j] = j;
            }
            for (int j = 0; j < 256; j++) {
                final int swap = octave.nextInt(256 - j);
                final int t = p[j];
                p[j] = p[j + swap];
                p[j + swap] = t;
            }
            perms[i] = p;
        }
        // For example, firstOctave -3 with 3 amplitudes gives 0.125 and 4/7 ≈ 0.571 for the first
        // two fields; amps keeps every amplitude, zeros included.
        return new FieldForm.PerlinState(
                Math.pow(2.0, firstOctave), Math.pow(2.0, size - 1) / (Math.pow(2.0, size) - 1.0),
                amps, perms, offsets, offsets2, offsets3);
    }
}
