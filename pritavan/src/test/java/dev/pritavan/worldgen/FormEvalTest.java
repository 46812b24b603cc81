/*
 * Small FieldForm trees are evaluated at x = z = 0 through FormEval, checking a range choice's
 * bounds, gradient clamping and spline interpolation.
 */
package dev.pritavan.worldgen;

import dev.pritavan.worldgen.regionprep.FieldForm;
import dev.pritavan.worldgen.regionprep.FormEval;
import org.junit.jupiter.api.Test;

import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;

/** The CPU referee of the field form evaluates nodes as the live density functions do. */
class FormEvalTest {
    private static double at(FieldForm.Node root, int y) {
        return new FormEval(new FieldForm(root, List.of(), -64, 320, 8)).compute(0, y, 0);
    }

    @Test
    void rangeChoiceIncludesItsMinimumAndExcludesItsMaximum() {
        FieldForm.Node y = new FieldForm.YGradient(0, 100, 0.0, 100.0);
        FieldForm.Node choice = new FieldForm.RangeChoice(y, 10.0, 20.0, new FieldForm.Const(1.0), new FieldForm.Const(-1.0));
        assertEquals(1.0, at(choice, 10));
        assertEquals(-1.0, at(choice, 20));
        assertEquals(0.0, at(y, -5), "the gradient clamps below its range");
    }

    @Test
    void splineBlendsItsSlopesBetweenPointsAndExtendsPastTheEndsAlongThem() {
        FieldForm.Node y = new FieldForm.YGradient(-100, 100, -100.0, 100.0);
        FieldForm.Spline spline = new FieldForm.Spline(y, new float[]{0.0F, 10.0F},
                new FieldForm.SplineValue[]{new FieldForm.SplineConst(0.0), new FieldForm.SplineConst(10.0)},
                new float[]{1.0F, 2.0F});
        FieldForm.Node node = new FieldForm.SplineNode(spline);
        // At y = 5, t = 0.5, the straight blend gives 5. The slope terms are 1 * 10 - 10 = 0 and
        // -2 * 10 + 10 = -10. Then 5 + 0.25 * lerp(0.5, 0, -10) = 3.75.
        assertEquals(3.75, at(node, 5), 1e-6);
        // Past the ends the spline follows the end slopes: -3 gives 0 + 1 * (-3) = -3, and 12
        // gives 10 + 2 * 2 = 14.
        assertEquals(-3.0, at(node, -3), 1e-6);
        assertEquals(14.0, at(node, 12), 1e-6);
    }
}
