/*
 * Builds a still fluid, a flowing fluid and a liquid block that wraps the still one when the class
 * loads, then binds them to pritavan ids in register(). The block needs its registry key at
 * construction, so that key is fixed before register() runs.
 */
package dev.pritavan.fabric.fluid;

import net.minecraft.class_2246;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3609;
import net.minecraft.class_3620;
import net.minecraft.class_4970;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.class_7924;

public final class StreamFluids {
    /**
     * The still fluid is the one passed to STREAM_BLOCK, so placing the block yields this fluid
     * rather than FLOWING.
     */
    public static final class_3609 SOURCE = new StreamFlowingFluid.Source();
    public static final class_3609 FLOWING = new StreamFlowingFluid.Flowing();
    /**
     * The block's own registry key is set here and must match the block id used in register(),
     * pritavan:stream.
     */
    public static final StreamLiquidBlock STREAM_BLOCK = new StreamLiquidBlock(SOURCE,
            class_4970.class_2251.method_9630(class_2246.field_10382)
                    .method_31710(class_3620.field_16019)
                    .method_63500(class_5321.method_29179(class_7924.field_41254,
                            class_2960.method_60655("pritavan", "stream"))));

    private StreamFluids() {}

    public static void register() {
        class_2378.method_10230(class_7923.field_41173, class_2960.method_60655("pritavan", "stream"), SOURCE);
        class_2378.method_10230(class_7923.field_41173, class_2960.method_60655("pritavan", "flowing_stream"), FLOWING);
        // This reuses the path "stream" from the source fluid, but in a different registry field,
        // so the two entries stay separate; it must also equal the key given to STREAM_BLOCK.
        class_2378.method_10230(class_7923.field_41175, class_2960.method_60655("pritavan", "stream"), STREAM_BLOCK);
    }
}
