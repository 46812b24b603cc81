package dev.pritavan.flow;

import dev.pritavan.platform.Services;

import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_3218;

/// What ice in a stream turns into when it melts on the server.
public final class StreamIceMelt {
    private StreamIceMelt() {}

    /// The stream water an ice block at `pos` becomes, or `null` when the level
    /// is not a server level, there is no current here, or the state would be
    /// plain water.
    public static class_2680 meltsInto(class_1937 level, class_2338 pos) {
        if (!(level instanceof class_3218)) return null;
        byte angle = StreamFlowGrid.angleForEntityPush(level, pos.method_10263(), pos.method_10264(), pos.method_10260());
        if (angle == -1) return null;
        class_2680 stream = Services.PLATFORM.streamWaterState(flowDir8(angle));
        // A state that is plain water is reported as null, the same as having no current.
        return stream.method_27852(class_2246.field_10382) ? null : stream;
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
