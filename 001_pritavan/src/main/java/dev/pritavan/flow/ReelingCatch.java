package dev.pritavan.flow;

/** An entity that can be reeled in on a fishing line; while reeling, the current leaves it alone. */
public interface ReelingCatch {
    /** Starts the reel: for a short while the entity follows the line, not the water. */
    void pritavan$beginReel();

    /** Whether the entity is being reeled in right now. */
    boolean pritavan$reeling();
}
