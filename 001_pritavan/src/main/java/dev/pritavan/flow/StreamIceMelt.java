package dev.pritavan.flow;

import dev.pritavan.platform.Services;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/// What ice in a stream turns into when it melts on the server.
public final class StreamIceMelt {
    private StreamIceMelt() {}

    /// The stream water an ice block at `pos` becomes, or `null` when the level
    /// is not a server level, there is no current here, or the state would be
    /// plain water.
    public static BlockState meltsInto(Level level, BlockPos pos) {
        if (!(level instanceof ServerLevel)) return null;
        byte angle = StreamFlowGrid.angleForEntityPush(level, pos.getX(), pos.getY(), pos.getZ());
        if (angle == -1) return null;
        BlockState stream = Services.PLATFORM.streamWaterState(flowDir8(angle));
        // A state that is plain water is reported as null, the same as having no current.
        return stream.is(Blocks.WATER) ? null : stream;
    }

    /// The flow direction rounded to the nearest of eight 45-degree steps, 0..7,
    /// counted from +x toward +z.
    private static int flowDir8(byte angle) {
        double fx = StreamFlowGrid.vx(angle);
        double fz = StreamFlowGrid.vz(angle);
        // For example, a flow toward +z gives atan2 = π/2, and dividing by π/4 gives step 2.
        int d = (int) Math.round(Math.atan2(fz, fx) / (Math.PI / 4.0));
        // atan2 lies in -π..π, so d runs from -4 to 4. The double modulo maps negatives into 0..7:
        // -1 becomes 7, and -4 and 4 both become 4.
        return ((d % 8) + 8) % 8;
    }
}
