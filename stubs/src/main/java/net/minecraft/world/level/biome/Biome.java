// Stand-in for Minecraft: Biome, climate (temperature, downfall), colours and the placed features it generates.
package net.minecraft.world.level.biome;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.attribute.EnvironmentAttributeMap;

public final class Biome {
    /**
     * {"has_precipitation", "temperature", "temperature_modifier", "downfall", "effects": {"water_color", "grass_color",
     * "foliage_color"}, "features": [[placed feature id or "#tag", ...] per step]}; spawners and carvers are ignored.
     */
    public static final Codec<Biome> DIRECT_CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Biome input) {
            return DataResult.error(() -> "Biomes are not encoded by the stand-in");
        }

        @Override
        public <T> DataResult<Biome> parse(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                // Missing or non-numeric fields fall back to defaults here, whereas Minecraft's
                // biome codec rejects a biome without temperature, downfall or has_precipitation.
                float temperature = number(ops, map.get("temperature"), 0.5F);
                float downfall = number(ops, map.get("downfall"), 0.5F);
                boolean precipitation = map.get("has_precipitation") == null || ops.getBooleanValue(map.get("has_precipitation")).result().orElse(true);
                boolean frozen = map.get("temperature_modifier") != null
                        && "frozen".equals(ops.getStringValue(map.get("temperature_modifier")).result().orElse(""));
                Map<String, T> effects = map.get("effects") == null ? Map.of() : ops.getMap(map.get("effects")).result().orElse(Map.of());
                BiomeGenerationSettings generation = new BiomeGenerationSettings();
                if (map.get("features") != null) {
                    List<T> steps = ops.getStream(map.get("features")).result().map(s -> s.toList()).orElse(List.of());
                    for (int i = 0; i < steps.size() && i < GenerationStep.Decoration.values().length; i++) {
                        DataResult<String> error = addStep(ops, steps.get(i), GenerationStep.Decoration.values()[i], generation);
                        if (error.isError()) return DataResult.error(() -> error.error().get().message());
                    }
                }
                return DataResult.success(new Biome(new ClimateSettings(precipitation, temperature,
                        frozen ? TemperatureModifier.FROZEN : TemperatureModifier.NONE, downfall), generation,
                        (int) number(ops, effects.get("water_color"), 0x3F76E4), (int) number(ops, effects.get("grass_color"), 0x91BD59),
                        (int) number(ops, effects.get("foliage_color"), 0x77AB2F)));
            });
        }
    };

    private static <T> float number(DynamicOps<T> ops, T value, float fallback) {
        return value == null ? fallback : ops.getNumberValue(value).result().map(Number::floatValue).orElse(fallback);
    }

    private static <T> DataResult<String> addStep(DynamicOps<T> ops, T step, GenerationStep.Decoration decoration, BiomeGenerationSettings out) {
        if (!(ops instanceof RegistryOps<T> registries)) return DataResult.error(() -> "Biome features need RegistryOps");
        Registry<PlacedFeature> placed = registries.<PlacedFeature>lookup(Registries.PLACED_FEATURE).orElse(null);
        if (placed == null) return DataResult.error(() -> "No placed feature registry");
        List<T> entries = ops.getStringValue(step).isSuccess() ? List.of(step) : ops.getStream(step).result().map(s -> s.toList()).orElse(List.of());
        for (T entry : entries) {
            String id = ops.getStringValue(entry).result().orElse("");
            if (id.startsWith("#")) {
                placed.get(TagKey.create(Registries.PLACED_FEATURE, Identifier.parse(id.substring(1)))).ifPresent(set -> set.forEach(h -> out.addFeature(decoration, h)));
                continue;
            }
            Optional<Holder.Reference<PlacedFeature>> feature = placed.get(Identifier.parse(id));
            if (feature.isEmpty()) return DataResult.error(() -> "Unknown placed feature in biome: " + id);
            out.addFeature(decoration, feature.get());
        }
        return DataResult.success("");
    }

    private final ClimateSettings climateSettings;
    private final BiomeGenerationSettings generationSettings;
    private final int waterColor;
    private final int grassColor;
    private final int foliageColor;
    private final EnvironmentAttributeMap attributes = EnvironmentAttributeMap.EMPTY;

    public Biome(ClimateSettings climate, BiomeGenerationSettings generation, int waterColor, int grassColor, int foliageColor) {
        this.climateSettings = climate;
        this.generationSettings = generation;
        this.waterColor = waterColor;
        this.grassColor = grassColor;
        this.foliageColor = foliageColor;
    }

    public EnvironmentAttributeMap getAttributes() { return attributes; }
    public ClimateSettings climateSettings() { return climateSettings; }
    public ClimateSettings getModifiedClimateSettings() { return climateSettings; }
    public BiomeGenerationSettings getGenerationSettings() { return generationSettings; }
    public float getBaseTemperature() { return climateSettings.temperature(); }
    public int getWaterColor() { return waterColor; }
    /**
     * Ignores x and z and returns one fixed colour; Minecraft derives an unset grass or foliage
     * colour from temperature and downfall, and applies the swamp or dark forest grass modifier by
     * position.
     */
    public int getGrassColor(double x, double z) { return grassColor; }
    public int getFoliageColor() { return foliageColor; }

    /** Temperature at a position: the base temperature, colder above sea level + 17. */
    public float getTemperature(BlockPos pos, int seaLevel) {
        float t = climateSettings.temperatureModifier() == TemperatureModifier.FROZEN ? getBaseTemperature() - 0.2F : getBaseTemperature();
        int snowLine = seaLevel + 17;
        return pos.getY() > snowLine ? t - (pos.getY() - snowLine) * 0.05F / 40.0F : t;
    }

    public boolean warmEnoughToRain(BlockPos pos, int seaLevel) { return getTemperature(pos, seaLevel) >= 0.15F; }
    public boolean coldEnoughToSnow(BlockPos pos, int seaLevel) { return !warmEnoughToRain(pos, seaLevel); }

    /** Whether still water at {@code pos} freezes here; with {@code mustBeAtEdge}, only when a side touches non-water. */
    public boolean shouldFreeze(net.minecraft.world.level.LevelReader level, BlockPos pos, boolean mustBeAtEdge) {
        if (warmEnoughToRain(pos, level.getSeaLevel())) return false;
        if (level.isOutsideBuildHeight(pos) || level.getBrightness(net.minecraft.world.level.LightLayer.BLOCK, pos) >= 10) return false;
        net.minecraft.world.level.material.FluidState fluid = level.getFluidState(pos);
        if (!fluid.is(net.minecraft.world.level.material.Fluids.WATER)
                || !(level.getBlockState(pos).getBlock() instanceof net.minecraft.world.level.block.LiquidBlock)) return false;
        if (!mustBeAtEdge) return true;
        // A flowing-water neighbour counts as an edge here, since only a water source passes;
        // Minecraft's check treats any water fluid next to the block as water.
        for (net.minecraft.core.Direction d : net.minecraft.core.Direction.Plane.HORIZONTAL) {
            if (!level.getFluidState(pos.relative(d)).isSourceOfType(net.minecraft.world.level.material.Fluids.WATER)) return true;
        }
        return false;
    }

    public record ClimateSettings(boolean hasPrecipitation, float temperature, TemperatureModifier temperatureModifier, float downfall) {
    }

    public enum TemperatureModifier { NONE, FROZEN }
}
