// Stand-in for Minecraft: EnvironmentAttributeMap, attribute modifications (modifier and argument per attribute).
package net.minecraft.world.attribute;

import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.world.attribute.modifier.AttributeModifier;

public final class EnvironmentAttributeMap {
    public static final EnvironmentAttributeMap EMPTY = new EnvironmentAttributeMap(Map.of());
    private final Map<EnvironmentAttribute<?>, Entry<?, ?>> entries;

    private EnvironmentAttributeMap(Map<EnvironmentAttribute<?>, Entry<?, ?>> entries) { this.entries = Map.copyOf(entries); }

    public static Builder builder() { return new Builder(); }

    @SuppressWarnings("unchecked")
    public <V> Entry<V, ?> get(EnvironmentAttribute<V> attribute) { return (Entry<V, ?>) entries.get(attribute); }

    public record Entry<V, A>(AttributeModifier<V, A> modifier, A argument) {
        public V applyModifier(V value) { return modifier.apply(value, argument); }
    }

    public static final class Builder {
        private final Map<EnvironmentAttribute<?>, Entry<?, ?>> entries = new LinkedHashMap<>();

        public Builder putAll(EnvironmentAttributeMap map) {
            entries.putAll(map.entries);
            return this;
        }

        public <V, A> Builder modify(EnvironmentAttribute<V> attribute, AttributeModifier<V, A> modifier, A argument) {
            entries.put(attribute, new Entry<>(modifier, argument));
            return this;
        }

        public <V> Builder set(EnvironmentAttribute<V> attribute, V value) { return modify(attribute, AttributeModifier.override(), value); }

        public EnvironmentAttributeMap build() { return entries.isEmpty() ? EMPTY : new EnvironmentAttributeMap(entries); }
    }
}
