package dev.pritavan.core.compose;

/**
 * Carving plan of one column, made by {@code RiverEngine.plan}. waterSurfaceY is the cut floor
 * the water stands on top of, bedY the floor of the bed below it; bankBlend runs from 0 at the
 * channel edge to 1 at the outer edge of the corridor. flowDir is the stream's direction at the
 * nearest point of its centre line, fluidFlowDir the direction water in this column moves, turned
 * with the bend ahead.
 */
public record ColumnPlan(boolean inChannel, boolean inCorridor, int waterSurfaceY, int bedY, double bankBlend,
                         double distance, double width, double gradeY, double slope, double flowDirX, double flowDirZ,
                         boolean terminal, boolean source, double upstreamSlope,
                         double fluidFlowDirX, double fluidFlowDirZ, double distToOutlet) {
    /** Outside every river corridor; compared by identity. */
    public static final ColumnPlan NONE = new ColumnPlan(false, false, Integer.MIN_VALUE, Integer.MIN_VALUE, 1.0,
            Double.POSITIVE_INFINITY, 0, Double.NaN, 0, 0, 0, false, false, 0, 0, 0, Double.POSITIVE_INFINITY);

    /**
     * Speed of the current in this column, 0 to 2: 0.5 on level water, rising with the slope of
     * the stream (a drop of 1 in 20 gives 1.5) and slowing toward the banks of the channel.
     */
    public double flowSpeed() {
        if (!inChannel) return 0;
        double speed = Math.min(2.0, 0.5 + 20.0 * Math.max(0, slope));
        double edge = width > 0 ? Math.min(1, distance / width) : 0;
        return speed * (1 - 0.5 * edge * edge);
    }
}
