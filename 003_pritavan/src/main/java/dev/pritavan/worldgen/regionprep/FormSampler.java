package dev.pritavan.worldgen.regionprep;

import dev.pritavan.core.terrain.TerrainSampler;

import java.util.concurrent.atomic.LongAdder;

/**
 * Terrain heights read from a {@link FieldForm} of the world's final density instead of the
 * game's generator: a column's height is one above its highest block whose density exceeds
 * {@link #solidThreshold()}, with the density interpolated inside noise cells as the game does.
 * With the aquifer hand-back armed, columns whose ground lies below sea level (where aquifers
 * decide what is water) are answered by the game's own sampler instead.
 */
public final class FormSampler implements TerrainSampler {
    /** Columns answered by the game's sampler, and by the form, since the start. */
    public static final LongAdder handedBack = new LongAdder();
    public static final LongAdder keptIr = new LongAdder();

    private final TerrainSampler vanilla;
    private final FormEval eval;
    private final int minY;
    private final int maxY;
    private final int cellHeight;
    private final int cellWidth;
    private final double offset;
    private final int seaLevel;
    private volatile boolean aquiferHandBack;

    public FormSampler(TerrainSampler vanilla, FieldForm form, int minY, int maxY, int cellHeight, int cellWidth,
            double offset, int seaLevel) {
        this.vanilla = vanilla;
        this.eval = new FormEval(form);
        this.minY = minY;
        this.maxY = maxY;
        this.cellHeight = cellHeight;
        this.cellWidth = cellWidth;
        this.offset = offset;
        this.seaLevel = seaLevel;
    }

    public void setAquiferHandBack(boolean handBack) {
        this.aquiferHandBack = handBack;
    }

    /** The density at a block, uninterpolated. */
    public double density(int x, int y, int z) {
        return eval.compute(x, y, z) + offset;
    }

    /** Densities above this are solid ground. */
    public double solidThreshold() {
        return 0.0;
    }

    @Override
    public double height(int x, int z) {
        double height = heightWithSemantics(x, z, true, true);
        if (aquiferHandBack && height <= seaLevel) {
            handedBack.increment();
            return vanilla.height(x, z);
        }
        keptIr.increment();
        return height;
    }

    /**
     * The column height under chosen walk semantics: {@code pinToCells} takes the density from the
     * four cell-corner columns around (x, z), blended by position, and {@code interpolate} takes it
     * from the cell-corner heights, blended linearly in between; without either it is read at the
     * block itself.
     */
    public double heightWithSemantics(int x, int z, boolean pinToCells, boolean interpolate) {
        for (int y = maxY - 1; y >= minY; y--) {
            if (densityAt(x, y, z, pinToCells, interpolate) > solidThreshold()) return y + 1;
        }
        return minY;
    }

    private double densityAt(int x, int y, int z, boolean pinToCells, boolean interpolate) {
        if (!pinToCells) return columnDensity(x, y, z, interpolate);
        int x0 = Math.floorDiv(x, cellWidth) * cellWidth;
        int z0 = Math.floorDiv(z, cellWidth) * cellWidth;
        double fx = (x - x0) / (double) cellWidth;
        double fz = (z - z0) / (double) cellWidth;
        double north = lerp(fx, columnDensity(x0, y, z0, interpolate), columnDensity(x0 + cellWidth, y, z0, interpolate));
        double south = lerp(fx, columnDensity(x0, y, z0 + cellWidth, interpolate),
                columnDensity(x0 + cellWidth, y, z0 + cellWidth, interpolate));
        return lerp(fz, north, south);
    }

    private double columnDensity(int x, int y, int z, boolean interpolate) {
        if (!interpolate) return density(x, y, z);
        int y0 = minY + Math.floorDiv(y - minY, cellHeight) * cellHeight;
        return lerp((y - y0) / (double) cellHeight, density(x, y0, z), density(x, y0 + cellHeight, z));
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }
}
