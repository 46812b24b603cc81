/*
 * Evaluates a FieldForm tree at one integer block position by plain recursion. compute and
 * traceCompute start at form.root, eval wraps evalNode so that each node's value can be recorded,
 * and evalNode picks a case by node type and recurses into the children. Noise nodes look up their
 * state by index in form.noises, then go through normalNoise, perlin and improved. Spline nodes
 * use a float binary search, and blended nodes mix two limit stacks chosen by a main stack. The
 * only field is the form, and no method writes to it.
 */
package dev.pritavan.worldgen.regionprep;

import java.util.IdentityHashMap;

/**
 * Evaluates a {@link FieldForm} on the CPU, one block position at a time, the way the live density
 * functions compute at a single point. It is the referee the emitted program is checked against.
 */
public final class FormEval {
    /** Input scale of a normal noise's second octave stack. */
    private static final double SECOND_INPUT_FACTOR = 1.0181268882175227;
    /** Inputs are wrapped to this period so large coordinates keep their precision. */
    private static final double ROUND_OFF = 3.3554432E7;
    /** The sixteen gradient directions of improved Perlin noise. */
    private static final int[][] GRADIENT = {
            {1, 1, 0}, {-1, 1, 0}, {1, -1, 0}, {-1, -1, 0}, {1, 0, 1}, {-1, 0, 1}, {1, 0, -1}, {-1, 0, -1},
            {0, 1, 1}, {0, -1, 1}, {0, 1, -1}, {0, -1, -1}, {1, 1, 0}, {0, -1, 1}, {-1, 1, 0}, {0, -1, -1}};

    private final FieldForm form;

    public FormEval(FieldForm form) {
        this.form = form;
    }

    /** The density at a block position. */
    public double compute(int x, int y, int z) {
        // A null trace means eval records nothing on the way down.
        return eval(form.root, x, y, z, null);
    }

    /** The density at a block position, with the value every node took on the way. */
    public IdentityHashMap<FieldForm.Node, Double> traceCompute(int x, int y, int z) {
        // Keys compare by reference, so nodes that look equal still get separate entries. A node
        // shared by several parents is stored once, with the value from its last visit.
        IdentityHashMap<FieldForm.Node, Double> trace = new IdentityHashMap<>();
        eval(form.root, x, y, z, trace);
        return trace;
    }

    private double eval(FieldForm.Node n, int x, int y, int z, IdentityHashMap<FieldForm.Node, Double> trace) {
        double v = evalNode(n, x, y, z, trace);
        // The put comes after evalNode returns, so every child is recorded before its parent.
        if (trace != null) trace.put(n, v);
        return v;
    }

    private double evalNode(FieldForm.Node n, int x, int y, int z, IdentityHashMap<FieldForm.Node, Double> t) {
        if (n instanceof FieldForm.Const c) return c.v();
        if (n instanceof FieldForm.YGradient g) {
            // k is the clamped position of y between fromY and toY. For example, fromY=0, toY=100,
            // fromV=1, toV=-1 and y=25 give k=0.25 and a result of 1+0.25*(-2)=0.5.
            double k = Math.min(1.0, Math.max(0.0, (y - (double) g.fromY()) / ((double) g.toY() - g.fromY())));
            return g.fromV() + k * (g.toV() - g.fromV());
        }
        if (n instanceof FieldForm.ZCoord) return z;
        if (n instanceof FieldForm.Bin b) {
            // Both operands are always evaluated, and therefore traced, before the operator is
            // applied.
            double l = eval(b.l(), x, y, z, t), r = eval(b.r(), x, y, z, t);
            return switch (b.op()) {
                case ADD -> l + r;
                case MUL -> l * r;
                case MIN -> Math.min(l, r);
                case MAX -> Math.max(l, r);
                case DIV -> l / r;
            };
        }
        if (n instanceof FieldForm.Map1 m) return map(m.op(), eval(m.in(), x, y, z, t));
        if (n instanceof FieldForm.Clamp c) return Math.min(c.max(), Math.max(c.min(), eval(c.in(), x, y, z, t)));
        if (n instanceof FieldForm.RangeChoice rc) {
            double in = eval(rc.input(), x, y, z, t);
            // The interval is half-open: in == minInclusive takes the in-range branch, and in ==
            // maxExclusive takes the other. Only the chosen branch is evaluated, so the unchosen
            // one is missing from a trace.
            return in >= rc.minInclusive() && in < rc.maxExclusive()
                    ? eval(rc.whenInRange(), x, y, z, t) : eval(rc.whenOutOfRange(), x, y, z, t);
        }
        if (n instanceof FieldForm.NoiseNode nn)
            return normalNoise(noise(nn.noiseIndex()), x * nn.xzScale(), y * nn.yScale(), z * nn.xzScale());
        if (n instanceof FieldForm.ShiftNoise s) {
            FieldForm.NoiseState st = noise(s.noiseIndex());
            return switch (s.kind()) {
                // SHIFT_A samples at (x/4, 0, z/4). SHIFT_B feeds (z/4, x/4, 0), with the axes
                // permuted. Every kind multiplies its sample by 4.
                case SHIFT_A -> normalNoise(st, x * 0.25, 0.0, z * 0.25) * 4.0;
                case SHIFT_B -> normalNoise(st, z * 0.25, x * 0.25, 0.0) * 4.0;
                case SHIFT -> normalNoise(st, x * 0.25, y * 0.25, z * 0.25) * 4.0;
            };
        }
        if (n instanceof FieldForm.ShiftedNoise sn) {
            double sx = eval(sn.shiftX(), x, y, z, t), sy = eval(sn.shiftY(), x, y, z, t), sz = eval(sn.shiftZ(), x, y, z, t);
            // The shift values are added after the coordinates are scaled, not before.
            return normalNoise(noise(sn.noiseIndex()), x * sn.xzScale() + sx, y * sn.yScale() + sy, z * sn.xzScale() + sz);
        }
        if (n instanceof FieldForm.WeirdScaled w) {
            double in = eval(w.input(), x, y, z, t);
            // Rarity is a step function of the input. For example, TYPE1 with in=0.2 gives 1.5:
            // the noise is sampled at x/1.5, y/1.5, z/1.5, which stretches it, and its absolute
            // value is multiplied by 1.5.
            double rarity = w.rarity() == FieldForm.RarityKind.TYPE1
                    ? (in < -0.5 ? 0.75 : in < 0.0 ? 1.0 : in < 0.5 ? 1.5 : 2.0)
                    : (in < -0.75 ? 0.5 : in < -0.5 ? 0.75 : in < 0.5 ? 1.0 : in < 0.75 ? 2.0 : 3.0);
            return rarity * Math.abs(normalNoise(noise(w.noiseIndex()), x / rarity, y / rarity, z / rarity));
        }
        if (n instanceof FieldForm.SplineNode sp) return spline(sp.spline(), x, y, z, t);
        if (n instanceof FieldForm.Blended bl) return blended(bl, x, y, z);
        // Cache2D, FlatCache and Interp simply evaluate their argument at this one point.
        if (n instanceof FieldForm.Cache2D c) return eval(c.argument(), x, y, z, t);
        if (n instanceof FieldForm.FlatCache c) return eval(c.argument(), x, y, z, t);
        if (n instanceof FieldForm.Interp c) return eval(c.argument(), x, y, z, t);
        if (n instanceof FieldForm.IntervalSelect is) {
            double in = eval(is.input(), x, y, z, t);
            int i = 0;
            while (i < is.thresholds().length && in >= is.thresholds()[i]) i++;
            return eval(is.functions()[i], x, y, z, t);
        }
        // Any node type not matched above is cast to Extern; a different type fails here with
        // ClassCastException.
        return ((FieldForm.Extern) n).sampler().at(x, y, z);
    }

    private static double map(FieldForm.MapOp op, double v) {
        return switch (op) {
            case ABS -> Math.abs(v);
            case SQUARE -> v * v;
            case CUBE -> v * v * v;
            // Positive values pass through unchanged and negative ones are halved; zero stays
            // zero.
            case HALF_NEGATIVE -> v > 0.0 ? v : v * 0.5;
            case QUARTER_NEGATIVE -> v > 0.0 ? v : v * 0.25;
            case SQUEEZE -> {
                double c = Math.min(1.0, Math.max(-1.0, v));
                // The input is clamped to [-1, 1] first. At c=1 the result is 0.5-1/24≈0.4583, and
                // it is odd-symmetric around zero.
                yield c / 2.0 - c * c * c / 24.0;
            }
            case RECIPROCAL -> 1.0 / v;
            case SIGNUM -> Math.signum(v);
            case SIN -> Math.sin(v);
        };
    }

    private FieldForm.NoiseState noise(int index) {
        return form.noises.get(index);
    }

    /** Cubic spline in float precision; the interval is found by the same binary search as the program's. */
    private float spline(FieldForm.Spline s, int x, int y, int z, IdentityHashMap<FieldForm.Node, Double> t) {
        // The coordinate is narrowed to float so that it compares exactly against the float
        // locations.
        float f = (float) eval(s.coordinate(), x, y, z, t);
        float[] loc = s.locations();
        int lo = 0;
        int range = loc.length;
        // This is an upper-bound search: lo ends at the first location greater than f. For
        // example, with locations {-1, 0, 1} and f=0.5, lo becomes 2, so i=1 and the interval is
        // [0, 1].
        while (range > 0) {
            int half = range / 2;
            int mid = lo + half;
            if (f < loc[mid]) {
                range = half;
            } else {
                lo = mid + 1;
                range -= half + 1;
            }
        }
        int i = lo - 1;
        int last = loc.length - 1;
        // If f lies below the first location, or at or beyond the last, the spline extends
        // linearly from that end point using its derivative. A zero slope returns the end value as
        // a constant.
        if (i < 0 || i == last) {
            int e = i < 0 ? 0 : last;
            float value = splineValue(s.values()[e], x, y, z, t);
            float slope = s.derivatives()[e];
            return slope == 0.0F ? value : value + slope * (f - loc[e]);
        }
        float g = loc[i];
        float h = loc[i + 1];
        // k is the fraction across the interval; in the example above, g=0, h=1 and f=0.5 give
        // k=0.5.
        float k = (f - g) / (h - g);
        float m = splineValue(s.values()[i], x, y, z, t);
        float n = splineValue(s.values()[i + 1], x, y, z, t);
        // q and r are the Hermite tangent terms at the two ends, each taken relative to the
        // straight chord n-m.
        float q = s.derivatives()[i] * (h - g) - (n - m);
        float r = -s.derivatives()[i + 1] * (h - g) + (n - m);
        return m + k * (n - m) + k * (1.0F - k) * (q + k * (r - q));
    }

    private float splineValue(FieldForm.SplineValue v, int x, int y, int z, IdentityHashMap<FieldForm.Node, Double> t) {
        // Each spline value is either a constant or a nested spline, which is evaluated at the
        // same position with the same trace.
        return v instanceof FieldForm.SplineConst c ? (float) c.v()
                : spline(((FieldForm.SplineNested) v).spline(), x, y, z, t);
    }

    /** Old blended noise: the main stack picks a blend of the two limit stacks. */
    private double blended(FieldForm.Blended bl, int x, int y, int z) {
        // Only the first stack of each referenced noise state is used here.
        FieldForm.PerlinState main = noise(bl.main()).first;
        FieldForm.PerlinState minL = noise(bl.minLimit()).first;
        FieldForm.PerlinState maxL = noise(bl.maxLimit()).first;
        double d = x * bl.xzMultiplier(), e = y * bl.yMultiplier(), f = z * bl.xzMultiplier();
        // g, h and i are the main-stack coordinates, which are further divided by the factors. The
        // limit stacks use d, e and f directly.
        double g = d / bl.xzFactor(), h = e / bl.yFactor(), i = f / bl.xzFactor();
        double j = bl.yMultiplier() * bl.smearScaleMultiplier();
        double k = j / bl.yFactor();
        double n = 0.0;
        double o = 1.0;
        // Octaves run from the last index to the first while o halves. Dividing by o doubles the
        // weight of each lower-frequency step, and null octaves are skipped but still halve o.
        for (int p = 0; p < main.perm.length; p++) {
            int idx = main.perm.length - 1 - p;
            if (main.perm[idx] != null)
                n += improved(main, idx, wrap(g * o), wrap(h * o), wrap(i * o), k * o, h * o) / o;
            o /= 2.0;
        }
        // q maps the main sum to the blend weight; for example, n=0 gives q=0.5.
        double q = (n / 10.0 + 1.0) / 2.0;
        double lo = 0.0;
        double hi = 0.0;
        o = 1.0;
        for (int r = 0; r < minL.perm.length; r++) {
            int idx = minL.perm.length - 1 - r;
            // A limit stack is sampled only when it can matter: q≥1 skips the min stack and q≤0
            // skips the max stack. maxL.perm is indexed with minL's indices, so it needs at least
            // as many octaves.
            if (q < 1.0 && minL.perm[idx] != null)
                lo += improved(minL, idx, wrap(d * o), wrap(e * o), wrap(f * o), j * o, e * o) / o;
            if (q > 0.0 && maxL.perm[idx] != null)
                hi += improved(maxL, idx, wrap(d * o), wrap(e * o), wrap(f * o), j * o, e * o) / o;
            o /= 2.0;
        }
        double qc = Math.min(1.0, Math.max(0.0, q));
        // This is a clamped lerp between lo/512 and hi/512, scaled by 1/128. For example, qc=0.25
        // gives lo/512+0.25*(hi-lo)/512, then divided by 128.
        return (lo / 512.0 + qc * (hi / 512.0 - lo / 512.0)) / 128.0;
    }

    /** A rebuilt normal noise at a point (a non-normal state samples its one stack as it is). */
    public static double normalNoise(FieldForm.NoiseState st, double x, double y, double z) {
        if (!st.normal) return perlin(st.first, x, y, z);
        // The second stack reads slightly scaled inputs, and the sum of both stacks is scaled by
        // valueFactor.
        return (perlin(st.first, x, y, z) + perlin(st.second, x * SECOND_INPUT_FACTOR, y * SECOND_INPUT_FACTOR,
                z * SECOND_INPUT_FACTOR)) * st.valueFactor;
    }

    /** A rebuilt noise at a point, for comparing against the live noise holder. */
    public static double sampleNoise(FieldForm.NoiseState st, double x, double y, double z) {
        return normalNoise(st, x, y, z);
    }

    private static double perlin(FieldForm.PerlinState p, double x, double y, double z) {
        double sum = 0.0;
        double inputF = p.lowestFreqInputFactor;
        double valueF = p.lowestFreqValueFactor;
        // Each octave doubles the input frequency and halves the value weight. Null octaves are
        // skipped, but the factors still advance.
        for (int i = 0; i < p.amplitudes.length; i++) {
            if (p.perm[i] != null)
                sum += p.amplitudes[i] * valueF * improved(p, i, wrap(x * inputF), wrap(y * inputF), wrap(z * inputF), 0.0, 0.0);
            inputF *= 2.0;
            valueF /= 2.0;
        }
        return sum;
    }

    private static double wrap(double v) {
        // Subtracts the nearest multiple of ROUND_OFF, so the result stays within about half a
        // period of zero. For example, 0.75 periods gives floor(1.25)=1, so the result is -0.25
        // periods.
        return v - Math.floor(v / ROUND_OFF + 0.5) * ROUND_OFF;
    }

    /** Improved Perlin noise of octave {@code o}, with the optional vertical smear of blended noise. */
    private static double improved(FieldForm.PerlinState p, int o, double x, double y, double z, double yScale, double yMax) {
        int[] perm = p.perm[o];
        double dx = x + p.xo[o], dy = y + p.yo[o], dz = z + p.zo[o];
        int i = (int) Math.floor(dx), j = (int) Math.floor(dy), k = (int) Math.floor(dz);
        double fx = dx - i, fy = dy - j, fz = dz - k;
        double smear = 0.0;
        // The smear only applies when yScale is nonzero. It snaps r down to a multiple of yScale;
        // for example, yScale=0.25 and r=0.6 give floor(2.4)*0.25=0.5, so gy=fy-0.5. r is yMax
        // only when 0≤yMax<fy.
        if (yScale != 0.0) {
            double r = yMax >= 0.0 && yMax < fy ? yMax : fy;
            smear = Math.floor(r / yScale + 1.0E-7) * yScale;
        }
        double gy = fy - smear;
        // Every index is masked to 0..255, so perm needs 256 entries and the lattice repeats every
        // 256 cells.
        int a = perm[i & 255], b = perm[(i + 1) & 255];
        int aa = perm[(a + j) & 255], ab = perm[(a + j + 1) & 255];
        int ba = perm[(b + j) & 255], bb = perm[(b + j + 1) & 255];
        double c000 = grad(perm[(aa + k) & 255], fx, gy, fz);
        double c100 = grad(perm[(ba + k) & 255], fx - 1.0, gy, fz);
        double c010 = grad(perm[(ab + k) & 255], fx, gy - 1.0, fz);
        double c110 = grad(perm[(bb + k) & 255], fx - 1.0, gy - 1.0, fz);
        double c001 = grad(perm[(aa + k + 1) & 255], fx, gy, fz - 1.0);
        double c101 = grad(perm[(ba + k + 1) & 255], fx - 1.0, gy, fz - 1.0);
        double c011 = grad(perm[(ab + k + 1) & 255], fx, gy - 1.0, fz - 1.0);
        double c111 = grad(perm[(bb + k + 1) & 255], fx - 1.0, gy - 1.0, fz - 1.0);
        // The y fade uses the unsmeared fy, while the gradient dot products above use gy.
        double u = fade(fx), v = fade(fy), w = fade(fz);
        double lo = lerp(v, lerp(u, c000, c100), lerp(u, c010, c110));
        double hi = lerp(v, lerp(u, c001, c101), lerp(u, c011, c111));
        return lerp(w, lo, hi);
    }

    private static double grad(int hash, double x, double y, double z) {
        // hash & 15 picks one of the sixteen rows; the last four rows repeat earlier directions.
        int[] g = GRADIENT[hash & 15];
        return g[0] * x + g[1] * y + g[2] * z;
    }

    private static double fade(double t) {
        // This is 6t^5-15t^4+10t^3, with fade(0)=0, fade(0.5)=0.5 and fade(1)=1.
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }
}
