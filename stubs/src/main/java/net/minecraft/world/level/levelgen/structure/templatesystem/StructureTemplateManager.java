// Stand-in for Minecraft: StructureTemplateManager (the stand-in loads no templates).
package net.minecraft.world.level.levelgen.structure.templatesystem;

public class StructureTemplateManager {
}
