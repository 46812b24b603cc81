package dev.pritavan.core.terrain;

/**
 * Answers how wet a column is, plus optional cohesion and bar queries whose defaults report none.
 */
@FunctionalInterface
public interface WetnessSampler {
    /** How wet the column at this position is. */
    double wetness(int x, int y, int z);

    /** Cohesion of the water this column holds; 1 by default. */
    default double cohesion(int x, int y, int z) {
        return 1.0;
    }

    /** Whether any column is barred at all; a cheap gate before {@link #barred}. */
    default boolean barsAnything() {
        // Callers gate on this, so an implementation that overrides barred but leaves this false
        // has its bars never consulted.
        return false;
    }

    /** Whether this column is barred. */
    default boolean barred(int x, int y, int z) {
        return false;
    }
}
