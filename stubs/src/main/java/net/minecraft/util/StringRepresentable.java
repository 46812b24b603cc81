// Stand-in for Minecraft: StringRepresentable, an enum value with a serialized name.
package net.minecraft.util;

public interface StringRepresentable {
    String getSerializedName();
}
