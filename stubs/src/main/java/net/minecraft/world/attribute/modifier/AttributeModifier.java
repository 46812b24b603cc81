// Stand-in for Minecraft: AttributeModifier, how an argument changes an attribute's value.
package net.minecraft.world.attribute.modifier;

@FunctionalInterface
public interface AttributeModifier<V, A> {
    AttributeModifier<Object, Object> OVERRIDE = (value, argument) -> argument;

    V apply(V value, A argument);

    @SuppressWarnings("unchecked")
    static <V> AttributeModifier<V, V> override() { return (AttributeModifier<V, V>) (Object) OVERRIDE; }
}
