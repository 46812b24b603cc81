// Stand-in for Minecraft: net.minecraft.world.InteractionResult (newest shape: Item.use returns it).
package net.minecraft.world;

public final class InteractionResult {
    public static final InteractionResult SUCCESS = new InteractionResult("SUCCESS", true);
    public static final InteractionResult CONSUME = new InteractionResult("CONSUME", true);
    public static final InteractionResult FAIL = new InteractionResult("FAIL", false);
    public static final InteractionResult PASS = new InteractionResult("PASS", false);

    private final String name;

    /**
     * Drops consumesAction, unlike Minecraft, where each result reports it through
     * consumesAction().
     */
    private InteractionResult(String name, boolean consumesAction) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
