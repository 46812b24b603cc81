package dev.pritavan.core.plate;

/** One plate (watershed cell) of the plate lattice, by its lattice cell. */
public record PlateKey(int cx, int cz) {
}
