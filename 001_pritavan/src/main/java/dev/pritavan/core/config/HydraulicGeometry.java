package dev.pritavan.core.config;

/**
 * Hydraulic-geometry knobs; zero leaves each one off. The tracer narrows channels on steep ground
 * (widthSlope), widens them with wetness (widthClimate), varies width along a stream
 * (widthVariation) and widens mouths at the sea (deltaMouths); planning deepens beds of steep
 * streams (depthRatio). bendAsymmetry and channelBars are carried with the settings.
 */
public record HydraulicGeometry(double widthSlope, double widthClimate, double widthVariation, double depthRatio,
                                double bendAsymmetry, double channelBars, double deltaMouths) {
    /** Every knob off. */
    public static final HydraulicGeometry OFF = new HydraulicGeometry(0, 0, 0, 0, 0, 0, 0);

    /** Whether a knob changes the traced network itself, not just the carved shape. */
    public boolean shapesNetwork() {
        return widthSlope != 0 || widthClimate != 0 || widthVariation != 0 || deltaMouths != 0;
    }
}
