// Stand-in for Minecraft: JigsawStructure (villages and the like; the stand-in generates none).
package net.minecraft.world.level.levelgen.structure.structures;

import net.minecraft.world.level.levelgen.structure.Structure;

public class JigsawStructure extends Structure {
}
