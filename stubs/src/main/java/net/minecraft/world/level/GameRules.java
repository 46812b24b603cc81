// Stand-in for Minecraft: net.minecraft.world.level.GameRules, the world's game rules: the boolean ones the
// stand-in's levels follow (doDaylightCycle, doWeatherCycle) and doMobSpawning (the stand-in spawns no mobs).
package net.minecraft.world.level;

import java.util.LinkedHashMap;
import java.util.Map;

public class GameRules {
    public static final String RULE_DAYLIGHT = "doDaylightCycle";
    public static final String RULE_WEATHER_CYCLE = "doWeatherCycle";
    public static final String RULE_DOMOBSPAWNING = "doMobSpawning";

    private final Map<String, Boolean> rules = new LinkedHashMap<>(Map.of(RULE_DAYLIGHT, true, RULE_WEATHER_CYCLE, true, RULE_DOMOBSPAWNING, true));

    public Iterable<String> names() { return rules.keySet(); }
    public boolean getBoolean(String rule) { return rules.get(rule); }
    public void set(String rule, boolean value) { rules.put(rule, value); }
}
