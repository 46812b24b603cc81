package dev.pritavan.core.river;

/** Types of the river-current field the flow code reads. */
public final class RiverFlowField {
    private RiverFlowField() {}

    /** Biome class of a column for flow: 2 for ocean, 0 for anything else. */
    @FunctionalInterface
    public interface BiomeClass {
        int classify(int x, int z);
    }

    /** Downhill direction of the land at a column, as one of 8 codes (0 east, counter-clockwise in
     *  45 degree steps toward north), or negative where the ground gives no direction. */
    @FunctionalInterface
    public interface OrientationField {
        int dirAt(int x, int z);
    }

    /** Probe of the terrain's density below sea level, for channels cut deep into the ground. */
    public interface DeepChannelProbe {
        /** Whether the column is open (a channel) one block below sea level. */
        boolean channelAt(int x, int z);

        /** The terrain density one block below sea level; negative is open. */
        double densityAt(int x, int z);

        /** 0 channel, 1 low ground, 2 solid. */
        int verdictAt(int x, int z);

        /** 0 above sea level, 1 shallow below it, 2 deep below it. */
        int floorClass(int x, int z);
    }
}
