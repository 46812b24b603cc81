package dev.pritavan.command;

import java.util.function.Function;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Per-world record of whether the first-join welcome has been shown -- a {@link SavedData} so it
 * persists with the world. Players are not stored individually: a single boolean flag is kept,
 * so the welcome fires once per world.
 */
public final class WelcomedPlayers extends SavedData {

    public static final String ID = "pritavan_welcomed";

    /** The world's saved-data type: the flag is stored through {@link #load} and {@link #save}. */
    public static final SavedDataType<WelcomedPlayers> TYPE = new SavedDataType<>(ID, WelcomedPlayers::create,
            CompoundTag.CODEC.xmap(loader(), data -> data.save(new CompoundTag())), null);

    /** Whether anyone in this world has been welcomed yet. */
    private boolean welcomed;

    /** Returns the loader that reads the saved flag from NBT. */
    public static Function<CompoundTag, WelcomedPlayers> loader() {
        return WelcomedPlayers::load;
    }

    public static WelcomedPlayers create() {
        return new WelcomedPlayers();
    }

    private WelcomedPlayers() {
    }

    /**
     * Only the welcomed flag is read; a fresh instance is filled from the saved tag.
     */
    private static WelcomedPlayers load(CompoundTag tag) {
        WelcomedPlayers data = new WelcomedPlayers();
        data.welcomed = tag.getBooleanOr("welcomed", false);
        return data;
    }

    public CompoundTag save(CompoundTag tag) {
        tag.putBoolean("welcomed", this.welcomed);
        return tag;
    }

    /**
     * Returns {@code true} the one time it's called -- the caller that gets {@code true} should
     * send the welcome; every later caller gets {@code false} and stays quiet.
     */
    public boolean markWelcomed() {
        // Once true the flag is never reset by this class, and it is not per player: the first
        // joiner alone is welcomed.
        if (this.welcomed) return false;
        this.welcomed = true;
        this.setDirty();
        return true;
    }
}
