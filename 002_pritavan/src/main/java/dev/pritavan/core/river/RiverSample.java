package dev.pritavan.core.river;

/**
 * The nearest point of a stream to a query: its distance from the centre line, the half width,
 * water grade and flow direction there, the slope of the segment and of the one above it, whether
 * the point lies past the stream's end (terminal) or before its head (source), and the distance
 * along the stream to its outlet.
 */
public record RiverSample(double distance, double width, double gradeY, double dirX, double dirZ, double slope,
                          boolean terminal, boolean source, double upstreamSlope, double distToOutlet) {
}
