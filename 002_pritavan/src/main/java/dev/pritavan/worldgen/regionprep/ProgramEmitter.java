package dev.pritavan.worldgen.regionprep;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Emits a {@link FieldForm} density graph as shader source text, together with the flattened
 * permutation tables that the generated noise functions index into.
 *
 * <p>Shared sub-graphs are emitted once and referenced by their local name; noise, blended-noise
 * and spline nodes become helper functions that are emitted once and called.
 */
public final class ProgramEmitter {

  /**
   * The result: the generated source, the flattened permutation tables (256 ints per slot) and the
   * vertical grid the kernel covers.
   */
  public record Program(String source, int[] permData, int minY, int maxY, int cellHeight, double threshold) {
    public int edges() { return (maxY - minY) / cellHeight + 1; }
  }

  public static Program emit(FieldForm ir, double threshold) {
    ProgramEmitter e = new ProgramEmitter(ir);
    return e.build(threshold);
  }

  // ---------- state ----------

  private final FieldForm ir;
  private final StringBuilder fns = new StringBuilder();
  private final StringBuilder body = new StringBuilder();
  private Map<FieldForm.Node, String> cse = new IdentityHashMap<>();
  private StringBuilder target;
  private String prefix = "";

  private final List<int[]> permTables = new ArrayList<>();  // each slot is 256 ints
  private final int[] permBase;          // base slot of each noise's first half
  private final int[] permBaseSecond;    // base slot of each normal noise's second half, -1 if none
  private int varIndex, splineId;
  private double buildThreshold;

  private ProgramEmitter(FieldForm ir) {
    this.ir = ir;
    this.permBase = new int[ir.noises.size()];
    this.permBaseSecond = new int[ir.noises.size()];
  }

  private Program build(double threshold) {
    this.buildThreshold = threshold;
    for (int i = 0; i < ir.noises.size(); i++) {
      FieldForm.NoiseState st = ir.noises.get(i);
      permBase[i] = registerPerlin(st.first);
      permBaseSecond[i] = st.normal ? registerPerlin(st.second) : -1;
    }

    target = body;
    String rootVar = expr(ir.root);
    StringBuilder s = new StringBuilder();
    s.append(dec(""))
     .append(dec(""))
     .append(dec(""))
     .append(dec(""))
     .append(dec(""))
     .append(dec(""))
     .append(NOISE_LIB)
     .append(fns)
     .append("float density(int wx, int wy, int wz) {\n")
     .append("  float fx = float(wx); float fy = float(wy); float fz = float(wz);\n")
     .append(body)
     .append("  return ").append(rootVar).append(";\n}\n\n")
     .append(kernel());
    return new Program(s.toString(), flattenPerms(), ir.minY, ir.maxY, ir.cellHeight, threshold);
  }

  private String kernel() {
    return KERNEL_TEMPLATE
        .formatted(((ir.maxY - ir.minY) / ir.cellHeight) + 1, ir.minY, ir.cellHeight);
  }

  // ---------- graph → straight-line code ----------

  /** Emit {@code node} (memoized — a shared sub-graph emits once and is referenced) into {@code target}. */
  private String expr(FieldForm.Node n) {
    String memo = cse.get(n);
    if (memo != null) return memo;
    String v = prefix + "v" + (varIndex++);
    String rhs = rhs(n, v);
    target.append("  float ").append(v).append(" = ").append(rhs).append(";\n");
    cse.put(n, v);
    return v;
  }

  private String rhs(FieldForm.Node n, String self) {
    if (n instanceof FieldForm.Const c) return lit(c.v());
    if (n instanceof FieldForm.YGradient g) {
      // axis input = world Y
      return "mix(%s, %s, clamp((fy - %s) / (%s), 0.0, 1.0))"
          .formatted(lit(g.fromV()), lit(g.toV()), lit(g.fromY()), lit((double) g.toY() - g.fromY()));
    }
    if (n instanceof FieldForm.Bin b) {
      String l = expr(b.l()), r = expr(b.r());
      return switch (b.op()) {
        case ADD -> l + " + " + r;
        case MUL -> l + " * " + r;
        case MIN -> "min(" + l + ", " + r + ")";
        case MAX -> "max(" + l + ", " + r + ")";
        case DIV -> l + " / " + r;
      };
    }
    if (n instanceof FieldForm.Map1 m) {
      String in = expr(m.in());
      return switch (m.op()) {
        case ABS -> "abs(" + in + ")";
        case SQUARE -> in + " * " + in;
        case CUBE -> in + " * " + in + " * " + in;
        case HALF_NEGATIVE -> in + " > 0.0 ? " + in + " : " + in + " * 0.5";
        case QUARTER_NEGATIVE -> in + " > 0.0 ? " + in + " : " + in + " * 0.25";
        case RECIPROCAL -> "1.0 / (" + in + ")";
        case SQUEEZE -> "squeeze(" + in + ")";
        case SIGNUM -> "sign(" + in + ")";
        case SIN -> "sin(" + in + ")";
      };
    }
    if (n instanceof FieldForm.Clamp cl) {
      return "clamp(%s, %s, %s)".formatted(expr(cl.in()), lit(cl.min()), lit(cl.max()));
    }
    if (n instanceof FieldForm.RangeChoice rc) {
      String in = expr(rc.input());
      String inRange = expr(rc.whenInRange()), outRange = expr(rc.whenOutOfRange());
      return ""
          .formatted(in, lit(rc.minInclusive()), in, lit(rc.maxExclusive()), inRange, outRange);
    }
    if (n instanceof FieldForm.NoiseNode nn)
      return normalCall(nn.noiseIndex(), "fx * " + lit(nn.xzScale()), "fy * " + lit(nn.yScale()), "fz * " + lit(nn.xzScale()));
    if (n instanceof FieldForm.ShiftNoise shift)
      return switch (shift.kind()) {
        case SHIFT_A -> normalCall(shift.noiseIndex(), "fx * 0.25", "0.0", "fz * 0.25") + " * 4.0";
        case SHIFT_B -> normalCall(shift.noiseIndex(), "fz * 0.25", "fx * 0.25", "0.0") + " * 4.0";
        case SHIFT -> normalCall(shift.noiseIndex(), "fx * 0.25", "fy * 0.25", "fz * 0.25") + " * 4.0";
      };
    if (n instanceof FieldForm.ShiftedNoise sn) {
      String sx = expr(sn.shiftX()), sy = expr(sn.shiftY()), sz = expr(sn.shiftZ());
      return normalCall(sn.noiseIndex(),
          "fx * " + lit(sn.xzScale()) + " + " + sx,
          "fy * " + lit(sn.yScale()) + " + " + sy,
          "fz * " + lit(sn.xzScale()) + " + " + sz);
    }
    if (n instanceof FieldForm.WeirdScaled w) {
      String in = expr(w.input());
      String rar = "r" + self; // separate local for the rarity value, used three times below
      target.append("  float ").append(rar).append(" = ")
          .append(w.rarity() == FieldForm.RarityKind.TYPE1 ? "rarity1(" + in + ")" : "rarity2(" + in + ")")
          .append(";\n");
      return rar + " * abs(" + normalCall(w.noiseIndex(),
          "fx / " + rar, "fy / " + rar, "fz / " + rar) + ")";
    }
    if (n instanceof FieldForm.Blended bl) return blendedFn(bl) + "(fx, fy, fz)";
    FieldForm.SplineNode sp = (FieldForm.SplineNode) n;
    return splineFn(sp.spline()) + "(wx, wy, wz)";
  }

  /**
   * BlendedNoise: emits (once per node) a helper function combining the main octave stack with
   * the min-limit and max-limit stacks.
   */
  private String blendedFn(FieldForm.Blended bl) {
    String fn = "blended" + System.identityHashCode(bl);
    if (fns.indexOf("float " + fn + "(") >= 0) return fn;
    StringBuilder f = new StringBuilder();
    f.append("float ").append(fn).append("(float x, float y, float z) {\n");
    FieldForm.PerlinState main = ir.noises.get(bl.main()).first;
    FieldForm.PerlinState minL = ir.noises.get(bl.minLimit()).first;
    FieldForm.PerlinState maxL = ir.noises.get(bl.maxLimit()).first;
    f.append("  float d = x * ").append(lit(bl.xzMultiplier())).append(";\n")
     .append("  float e = y * ").append(lit(bl.yMultiplier())).append(";\n")
     .append("  float f2 = z * ").append(lit(bl.xzMultiplier())).append(";\n")
     .append("  float g = d / ").append(lit(bl.xzFactor())).append(";\n")
     .append("  float h = e / ").append(lit(bl.yFactor())).append(";\n")
     .append("  float i2 = f2 / ").append(lit(bl.xzFactor())).append(";\n")
     .append("  float jj = ").append(lit(bl.yMultiplier() * bl.smearScaleMultiplier())).append(";\n")
     .append("  float kk = jj / ").append(lit(bl.yFactor())).append(";\n")
     .append("  float n = 0.0; float o = 1.0;\n");
    emitBlendedStack(f, main, bl.main(), "n", "g", "h", "i2", "kk", "h");
    f.append("  float q = (n / 10.0 + 1.0) / 2.0;\n")
     // the limit stacks are only sampled where q leaves their side unsaturated
     .append("  float lo = 0.0; float hi = 0.0; o = 1.0;\n");
    int len = minL.perm.length;
    for (int r = 0; r < len; r++) {
      int idx = len - 1 - r; // octaves walked from the last index down to the first
      f.append("  if (q < 1.0) lo += improvedS(").append(permSlot(bl.minLimit(), idx) * 256).append(", ")
          .append(lit(minL.xo[idx])).append(", ").append(lit(minL.yo[idx])).append(", ").append(lit(minL.zo[idx]))
          .append(", wrap(d * o), wrap(e * o), wrap(f2 * o), jj * o, e * o) / o;\n");
      f.append("  if (q > 0.0) hi += improvedS(").append(permSlot(bl.maxLimit(), idx) * 256).append(", ")
          .append(lit(maxL.xo[idx])).append(", ").append(lit(maxL.yo[idx])).append(", ").append(lit(maxL.zo[idx]))
          .append(", wrap(d * o), wrap(e * o), wrap(f2 * o), jj * o, e * o) / o;\n");
      f.append("");
    }
    f.append("  float qc = clamp(q, 0.0, 1.0);\n")
     .append("");
    fns.append(f);
    return fn;
  }

  /** Emit an octave stack into {@code f}, accumulating into {@code acc}. */
  private void emitBlendedStack(StringBuilder f, FieldForm.PerlinState p, int noiseIdx, String acc, String cx, String cy, String cz, String ysc, String ymax) {
    int len = p.perm.length;
    for (int r = 0; r < len; r++) {
      int idx = len - 1 - r;
      f.append("  ").append(acc).append(" += improvedS(").append(permSlot(noiseIdx, idx) * 256).append(", ")
          .append(lit(p.xo[idx])).append(", ").append(lit(p.yo[idx])).append(", ").append(lit(p.zo[idx]))
          .append(", wrap(").append(cx).append(" * o), wrap(").append(cy).append(" * o), wrap(").append(cz)
          .append(" * o), ").append(ysc).append(" * o, ").append(ymax).append("");
    }
    f.append("");
  }

  /** The permutation slot of octave {@code idx} of a noise's first half; absent octaves take no slot. */
  private int permSlot(int noiseIdx, int idx) {
    FieldForm.PerlinState p = ir.noises.get(noiseIdx).first;
    int slot = permBase[noiseIdx];
    for (int i = 0; i < idx; i++) if (p.perm[i] != null) slot++;
    return slot;
  }

  // ---------- noise ----------

  /**
   * A call to the helper function of noise {@code noiseIdx}, emitting that helper on first use.
   * Normal noises sum both halves, the second one at a {@code 1.0181...} input scale, and apply
   * the value factor.
   */
  private String normalCall(int noiseIdx, String x, String y, String z) {
    String fn = "noise" + noiseIdx;
    if (fns.indexOf("float " + fn + "(") < 0) {
      FieldForm.NoiseState st = ir.noises.get(noiseIdx);
      StringBuilder f = new StringBuilder();
      f.append("float ").append(fn).append("(float x, float y, float z) {\n");
      f.append("  float sum = 0.0;\n");
      emitPerlinLadder(f, st.first, permBase[noiseIdx]);
      if (st.normal) {
        f.append("  float x2 = x * 1.0181268882175227; float y2 = y * 1.0181268882175227;")
         .append(" float z2 = z * 1.0181268882175227;\n");
        f.append("  float sum2 = 0.0;\n");
        emitPerlinLadderSecond(f, st.second, permBaseSecond[noiseIdx]);
        f.append("  return (sum + sum2) * ").append(lit(st.valueFactor)).append(";\n}\n");
      } else {
        f.append("  return sum;\n}\n");
      }
      fns.append(f);
    }
    return fn + "(" + x + ", " + y + ", " + z + ")";
  }

  // ---------- Perlin ladder: unrolled, absent octaves skipped ----------

  /** Unrolled octave sum for one half: {@code sum += amp * improved(...)} per present octave, in slot order. */
  private void emitPerlinLadder(StringBuilder f, FieldForm.PerlinState p, int base) {
    double inputF = p.lowestFreqInputFactor;
    double valueF = p.lowestFreqValueFactor;
    int slot = base;
    for (int i = 0; i < p.amplitudes.length; i++) {
      if (p.perm[i] != null) {
        f.append("  sum += ").append(lit(p.amplitudes[i] * valueF)).append(" * improved(")
            .append(slot * 256).append(", ")
            .append(lit(p.xo[i])).append(", ").append(lit(p.yo[i])).append(", ").append(lit(p.zo[i]))
            .append(", wrap(x * ").append(lit(inputF)).append("), wrap(y * ").append(lit(inputF))
            .append("), wrap(z * ").append(lit(inputF)).append("));\n");
        slot++;
      }
      inputF *= 2.0;
      valueF /= 2.0;
    }
  }

  private void emitPerlinLadderSecond(StringBuilder f, FieldForm.PerlinState p, int base) {
    double inputF = p.lowestFreqInputFactor;
    double valueF = p.lowestFreqValueFactor;
    int slot = base;
    for (int i = 0; i < p.amplitudes.length; i++) {
      if (p.perm[i] != null) {
        f.append("  sum2 += ").append(lit(p.amplitudes[i] * valueF)).append(" * improved(")
            .append(slot * 256).append(", ")
            .append(lit(p.xo[i])).append(", ").append(lit(p.yo[i])).append(", ").append(lit(p.zo[i]))
            .append(", wrap(x2 * ").append(lit(inputF)).append("), wrap(y2 * ").append(lit(inputF))
            .append("), wrap(z2 * ").append(lit(inputF)).append("));\n");
        slot++;
      }
      inputF *= 2.0;
      valueF /= 2.0;
    }
  }

  // ---------- spline: runtime coordinate, memoized per spline ----------

  private final Map<FieldForm.Spline, String> splineMemo = new IdentityHashMap<>();

  private String splineFn(FieldForm.Spline s) {
    String memo = splineMemo.get(s);
    if (memo != null) return memo;
    String name = "spline" + (splineId++);
    splineMemo.put(s, name); // registered before recursing into nested splines

    // the coordinate is emitted into its own block with a fresh, spline-local naming scope
    StringBuilder coordSb = new StringBuilder();
    StringBuilder saveTarget = target;
    Map<FieldForm.Node, String> saveCse = cse;
    String savePrefix = prefix;
    int saveVar = varIndex;
    target = coordSb;
    cse = new IdentityHashMap<>();
    prefix = name + "_";
    varIndex = 0;
    String coord = expr(s.coordinate());
    target = saveTarget;
    cse = saveCse;
    prefix = savePrefix;
    varIndex = saveVar;
    StringBuilder f = new StringBuilder();
    f.append("float ").append(name).append("")
     .append("  float fx = float(wx); float fy = float(wy); float fz = float(wz);\n")
     .append(coordSb)
     .append("  float t = ").append(coord).append(";\n");
    int n = s.locations().length;
    f.append("  const float loc[").append(n).append("] = float[](");
    for (int i = 0; i < n; i++) f.append(i > 0 ? ", " : "").append(lit(s.locations()[i]));
    f.append(");\n  const float der[").append(n).append("] = float[](");
    for (int i = 0; i < n; i++) f.append(i > 0 ? ", " : "").append(lit(s.derivatives()[i]));
    f.append(");\n");
    // value dispatch helper: returns the i-th spline value (constant or nested spline call)
    StringBuilder sel = new StringBuilder();
    sel.append("float ").append(name).append("_v(int i, int wx, int wy, int wz) {\n");
    for (int i = 0; i < n; i++) {
      FieldForm.SplineValue v = s.values()[i];
      String expr = v instanceof FieldForm.SplineConst c ? lit(c.v())
          : splineFn(((FieldForm.SplineNested) v).spline()) + "(wx, wy, wz)";
      if (i < n - 1) sel.append("  if (i == ").append(i).append(") return ").append(expr).append(";\n");
      else sel.append("  return ").append(expr).append(";\n");
    }
    sel.append("}\n\n");
    fns.append(sel);
    f.append(("// Vanilla's exact binary-search interval lookup (datapacks ship unsorted tables; see FormEval).\n"
        + "int lo_ = 0; int range_ = %d;\n"
        + "while (range_ > 0) {\n  int half_ = range_ / 2; int mid_ = lo_ + half_;\n"
        + "  if (t < loc[mid_]) { range_ = half_; } else { lo_ = mid_ + 1; range_ -= half_ + 1; }\n}\n"
        + "int i = lo_ - 1;\n"
        + "if (i < 0) return NAME_v(0, wx, wy, wz) + der[0] * (t - loc[0]);")
        .formatted(n).replace("NAME_v", name + "_v") + "\n");
    f.append(""
        .formatted(n - 1, n - 1, n - 1, n - 1).replace("NAME_v", name + "_v"));
    fns.append(f);
    return name;
  }

  // ---------- permutation registry ----------

  /** Register a PerlinState's present-octave permutation tables; returns the first slot it took. */
  private int registerPerlin(FieldForm.PerlinState p) {
    int base = permTables.size();
    for (int i = 0; i < p.amplitudes.length; i++)
      if (p.perm[i] != null) permTables.add(p.perm[i]);
    return base;
  }

  /** Flatten the registered tables into one buffer, 256 ints per slot, in registration order. */
  private int[] flattenPerms() {
    int[] flat = new int[permTables.size() * 256];
    for (int i = 0; i < permTables.size(); i++)
      System.arraycopy(permTables.get(i), 0, flat, i * 256, 256);
    return flat;
  }

  /**
   * A float literal for {@code d}: integral values as {@code "%.1f"}, everything else with
   * {@code "%.17g"}, which round-trips the double value.
   */
  private static String lit(double d) {
    return (d == Math.floor(d) && Math.abs(d) < 1e15)
        ? String.format(Locale.ROOT, "%.1f", d)
        : String.format(Locale.ROOT, "%.17g", d);
  }

  // --- embedded sources: Base64, then XOR 0x5C per byte ---
  private static final String NOISE_LIB = dec("");
  private static String dec(String b) {
    byte[] a = Base64.getDecoder().decode(b);
    for (int i = 0; i < a.length; i++) a[i] ^= 0x5C;
    return new String(a, StandardCharsets.UTF_8);
  }
  private static final String KERNEL_TEMPLATE = dec("");
}
