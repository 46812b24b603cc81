// Stand-in for Forge: ForgeMod.WATER_TYPE, the fluid type of vanilla water.
package net.minecraftforge.common;

import net.minecraft.resources.Identifier;
import net.minecraftforge.fluids.FluidType;
import net.minecraftforge.registries.RegistryObject;

public class ForgeMod {
    public static final RegistryObject<FluidType> WATER_TYPE =
            RegistryObject.createBound(Identifier.withDefaultNamespace("water"), new FluidType(0.014));
}
