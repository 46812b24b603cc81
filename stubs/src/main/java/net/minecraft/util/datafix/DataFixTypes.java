// Stand-in for Minecraft: DataFixTypes, the kinds of saved data that data fixers upgrade (the stand-in fixes none).
package net.minecraft.util.datafix;

public enum DataFixTypes {
    LEVEL, PLAYER, CHUNK, SAVED_DATA_COMMAND_STORAGE, SAVED_DATA_RANDOM_SEQUENCES, SAVED_DATA_SCOREBOARD
}
