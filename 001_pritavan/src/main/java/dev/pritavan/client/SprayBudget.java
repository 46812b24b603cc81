package dev.pritavan.client;

import net.minecraft.world.level.Level;

public final class SprayBudget {

    /** Fraction of the budget kept at full rain/thunder strength. */
    private static final double FLOOR = 0.25;

    private SprayBudget() {
    }

    /** @return the budget scaled down with rain/thunder strength (at least 1),
     *  or {@code budget} untouched in dry weather or when it is not positive. */
    public static int inWeather(int budget, Level level) {
        if (budget <= 0 || level == null) return budget;
        float wet = Math.max(level.getRainLevel(1.0F), level.getThunderLevel(1.0F));
        if (wet <= 0F) return budget; // dry: full budget
        if (wet > 1F) wet = 1F;
        // At full strength the floor keeps a quarter, so budget 100 gives 25. At strength 0.5 it
        // gives 62. The result is never below 1.
        return Math.max(1, (int) (budget * (1.0 - (1.0 - FLOOR) * wet)));
    }
}
