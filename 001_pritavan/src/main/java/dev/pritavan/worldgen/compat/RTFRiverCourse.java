package dev.pritavan.worldgen.compat;

import dev.pritavan.core.ColumnKey;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Smooth local river course from a precomputed water raster.
 *
 * <p>The raster is read per chunk from {@link RTFBridge.Handle#sampleChunk(int, int, boolean[], float[],
 * byte[])} and cached per tile. For each column of a window, a line is fitted to the wet cells around it
 * (principal axis of their positions); the axis is oriented by the fitted level slope along it, or else by
 * the summed flow of the raster. Where the wet cells are too round for an axis, the summed flow direction
 * is the backstop.
 */
public final class RTFRiverCourse {

    /** Radius of the first ridge-fit disc. */
    public static final int R = 8;
    /** Radius of the wider fallback disc; also the margin read around the window. */
    public static final int R_WIDE = 20;
    /** Anisotropy ratio below which the wet cells are too round to carry an axis. */
    private static final double LINE_THRESHOLD = 0.35;
    /** Minimum absolute drop (blocks) across the disc for the slope to set the direction. */
    private static final double DROP_THRESHOLD = 0.05;
    /**
     * Discs with fewer wet cells than this get no axis fit and use the flow direction.
     */
    private static final int MIN_SAMPLES = 6;
    /** The tile cache is cleared once it reaches this size. */
    private static final int MAX_CACHED_TILES = 4096;

    private final RTFBridge.Handle handle;
    /**
     * Concurrent loaders may both sample the same chunk; the last put wins.
     */
    private final Map<Long, Tile> tileCache = new ConcurrentHashMap<>();

    RTFRiverCourse(RTFBridge.Handle handle) {
        this.handle = handle;
    }

    /** The river course for this handle, or {@code null} if there is nothing to read it from. */
    public static RTFRiverCourse of(RTFBridge.Handle handle) {
        return handle != null && handle.hasFlowField() ? handle.getRiverCourse() : null;
    }

    /**
     * Arrays are indexed lx + lz * 16. any lets window skip chunks with no river cells without
     * scanning them.
     */
    private record Tile(boolean[] river, float[] level, byte[] flow, boolean any) {
    }

    private Tile loadTile(int chunkX, int chunkZ) {
        long key = ColumnKey.of(chunkX, chunkZ);
        Tile cached = tileCache.get(key);
        if (cached != null) return cached;
        boolean[] river = new boolean[256];
        float[] level = new float[256];
        byte[] flow = new byte[256];
        handle.sampleChunk(chunkX, chunkZ, river, level, flow);
        boolean any = false;
        for (boolean r : river) any |= r;
        Tile t = new Tile(river, level, flow, any);
        // The whole cache is dropped at the limit, so memory stays bounded and later tiles start a
        // fresh cache.
        if (tileCache.size() >= MAX_CACHED_TILES) tileCache.clear();
        tileCache.put(key, t);
        return t;
    }

    /**
     * The centerline window for {@code width x height} columns starting at block {@code (minX, minZ)}.
     * River cells are those the handle marks as river with a positive level.
     */
    public Window window(int minX, int minZ, int width, int height) {
        Window out = new Window(width * height);

        // The R_WIDE margin keeps every disc of radius up to R_WIDE around a window column inside
        // the raster, so no index in fitRidge leaves the arrays. Example: width 16 gives w = 56.
        int x0 = minX - R_WIDE;
        int z0 = minZ - R_WIDE;
        int w = width + 2 * R_WIDE;
        int h = height + 2 * R_WIDE;
        boolean[] river = new boolean[w * h];
        float[] wetLevel = new float[w * h];
        byte[] flow = new byte[w * h];
        boolean any = false;
        // The shift floors toward negative infinity, so block -1 lands in chunk -1, not 0.
        for (int cz = z0 >> 4; cz <= (z0 + h - 1) >> 4; cz++) {
            for (int cx = x0 >> 4; cx <= (x0 + w - 1) >> 4; cx++) {
                Tile tile = loadTile(cx, cz);
                if (!tile.any()) continue;
                for (int lz = 0; lz < 16; lz++) {
                    int wz = (cz << 4) + lz - z0;
                    if (wz < 0 || wz >= h) continue;
                    for (int lx = 0; lx < 16; lx++) {
                        int wx = (cx << 4) + lx - x0;
                        if (wx < 0 || wx >= w) continue;
                        int li = lx + (lz << 4);
                        // Cells that fail this test stay dry, with level 0 and flow 0.
                        if (tile.river()[li] && tile.level()[li] > 0.0f) {
                            river[wx + wz * w] = true;
                            wetLevel[wx + wz * w] = tile.level()[li];
                            flow[wx + wz * w] = tile.flow()[li];
                            any = true;
                        }
                    }
                }
            }
        }
        // With no wet cell, every column keeps its defaults: NaN angle, drop and line, and
        // Short.MIN_VALUE top.
        if (!any) return out;

        for (int dz = 0; dz < height; dz++) {
            for (int dx = 0; dx < width; dx++) {
                int wix = dx + R_WIDE;
                int wiz = dz + R_WIDE;
                if (!river[wix + wiz * w]) continue;
                float level = wetLevel[wix + wiz * w];
                // Level 62.7 gives top 62.
                if (!Float.isNaN(level)) out.top[dx + dz * width] = (short) Math.floor(level);

                // Try the narrow disc first, then the wide one, then the flow backstop. Each
                // fitRidge call overwrites out.flowX/flowY, so the backstop uses the flow summed
                // over the R_WIDE disc.
                if (!fitRidge(river, wetLevel, flow, w, wix, wiz, out, dx + dz * width, R)) {
                    if (!fitRidge(river, wetLevel, flow, w, wix, wiz, out, dx + dz * width, R_WIDE)) {
                        applyFlowAngle(out, dx + dz * width);
                    }
                }
                if (!Double.isNaN(out.angle[dx + dz * width])) out.any = true;
            }
        }
        return out;
    }

    /**
     * Fit a line to the wet cells within radius {@code r} of the column and orient it.
     *
     * @return {@code true} when this call decided the column (oriented axis, flow backstop, or no
     *         direction); {@code false} when the wet cells are too round for an axis and a wider
     *         {@code r} should have a turn.
     */
    private static boolean fitRidge(boolean[] river, float[] wetLevel, byte[] flow, int w, int wix, int wiz, Window out, int di, int r) {
        int n = 0;
        double sTx = 0, sTy = 0, sTxx = 0, sTyy = 0, sTxy = 0;
        // Summed flow vectors of the wet cells in the disc.
        double flowX = 0, flowY = 0;
        int r2 = r * r;
        for (int dy = -r; dy <= r; dy++) {
            for (int dx = -r; dx <= r; dx++) {
                if (dx * dx + dy * dy > r2) continue;
                int j = wix + dx + (wiz + dy) * w;
                if (!river[j]) continue;
                n++;
                sTx += dx;
                sTy += dy;
                sTxx += dx * dx;
                sTyy += dy * dy;
                sTxy += dx * dy;
                // High 3 bits are a magnitude 0..7 and low 5 bits an angle in 32 steps. Example:
                // 0x48 gives magnitude 2 at index 8, so 8/32 * 2π = π/2. Magnitude 0 adds nothing.
                int enc = flow[j] & 0xFF;
                int dist = (enc >>> 5) & 7;
                if (dist != 0) {
                    double ang = ((enc & 31) / 32.0) * (Math.PI * 2);
                    flowX += Math.cos(ang) * dist;
                    flowY += Math.sin(ang) * dist;
                }
            }
        }
        // Stored on the window so applyFlowAngle can read it. The next call overwrites it.
        out.flowX = flowX;
        out.flowY = flowY;
        // Returning true here means a sparse narrow disc never gets the wider disc.
        if (n < MIN_SAMPLES) {
            applyFlowAngle(out, di);
            return true;
        }
        // Covariance of the wet cell offsets; the ratio is the eigenvalue difference over the trace.
        double mx = sTx / n, my = sTy / n;
        // Population covariance, E[x²] minus the squared mean.
        double sxx = sTxx / n - mx * mx;
        double syy = sTyy / n - my * my;
        double sxy = sTxy / n - mx * my;
        double trace = sxx + syy;
        // Ratio is in [0, 1]. Cells along one line give 1, because syy and sxy are 0 and the ratio
        // is sxx/sxx. A single cell has zero trace and gives 0.
        double ratio = trace > 1e-9 ? Math.sqrt((sxx - syy) * (sxx - syy) + 4 * sxy * sxy) / trace : 0;
        if (ratio < LINE_THRESHOLD) {
            // Recorded even when rejected; the wider call overwrites it.
            out.line[di] = (float) ratio;
            return false;
        }
        out.line[di] = (float) ratio;

        // The major axis. eigenvector = (cos t, sin t) with t = atan2(2*Sxy, Sxx - Syy) / 2.
        double t = 0.5 * Math.atan2(2 * sxy, sxx - syy);
        double c = Math.cos(t), s = Math.sin(t);

        // Along-stream level slope: centroids in the first pass, regression in the second.
        double cu = 0, cv = 0, cw = 0;
        int m = 0;
        for (int pass = 0; pass < 2; pass++) {
            double sUU = 0, sVV = 0, sUV = 0, sUW = 0, sVW = 0;
            for (int dy = -r; dy <= r; dy++) {
                for (int dx = -r; dx <= r; dx++) {
                    if (dx * dx + dy * dy > r2) continue;
                    int j = wix + dx + (wiz + dy) * w;
                    if (!river[j]) continue;
                    double u = dx * c + dy * s;   // along the axis
                    double v = -dx * s + dy * c;  // across the axis
                    double lvl = wetLevel[j];
                    if (pass == 0) {
                        cu += u;
                        cv += v;
                        cw += lvl;
                        m++;
                    } else {
                        double du = u - cu, dv = v - cv, dw = lvl - cw;
                        sUU += du * du;
                        sVV += dv * dv;
                        sUV += du * dv;
                        sUW += du * dw;
                        sVW += dv * dw;
                    }
                }
            }
            if (pass == 0) {
                if (m < MIN_SAMPLES) break;
                cu /= m;
                cv /= m;
                cw /= m;
            } else {
                // Level over the along-axis coordinate, with the cross-axis component regressed out.
                double det = sUU * sVV - sUV * sUV;
                double plane;
                if (det > 1e-6 * Math.max(1.0, sUU * sVV)) {
                    plane = (sUW * sVV - sVW * sUV) / det;   // slope along u
                } else if (sUU > 1e-6) {
                    // When u and v are near collinear, fall back to the slope on u alone.
                    plane = sUW / sUU;
                } else {
                    // Breaking leaves drop NaN, so the sign must come from the flow.
                    break;
                }
                // Example: slope -0.01 per block with r = 8 gives drop -0.16, which clears
                // DROP_THRESHOLD.
                out.drop[di] = (float) (plane * 2.0 * r);
            }
        }

        // Sign: the level slope first, then the summed flow along the axis.
        double sign = 0;
        int how = 0;
        if (!Float.isNaN(out.drop[di]) && Math.abs(out.drop[di]) >= DROP_THRESHOLD) {
            sign = -Math.signum(out.drop[di]); // +u is downstream when it falls as u increases
            how = 1;
        }
        if (sign == 0) {
            double towardFlow = flowX * c + flowY * s;   // how much the flow is aimed along +u
            if (Math.abs(towardFlow) > 1e-6) {
                sign = Math.signum(towardFlow);
                how = 2;
            }
        }
        // Angle stays NaN. No wider disc or backstop follows, because true is returned.
        if (sign == 0) return true; // a line with no direction to it

        // Flow direction: the major axis, oriented by the sign.
        out.angle[di] = Math.atan2(sign * s, sign * c);
        out.how[di] = (byte) how;
        return true;
    }

    /** Backstop: the direction of the summed flow vectors, for columns without a usable axis. */
    private static void applyFlowAngle(Window win, int di) {
        double fx = win.flowX, fy = win.flowY;
        // The negated comparison also rejects NaN.
        if (!(fx * fx + fy * fy > 1e-9)) return;
        win.angle[di] = Math.atan2(fy, fx);
        win.how[di] = 3;
    }

    /** Per-column result; angle is NaN where there is no direction. */
    public static final class Window {
        /**
         * Radians in (-π, π]. The cosine runs along x and the sine along z.
         */
        public final double[] angle;

        /**
         * Short.MIN_VALUE marks a dry column.
         */
        public final short[] top;
        public final byte[] how; // 1 drop, 2 flow, 3 flow-backstop
        /** Fitted level slope along the axis, times the disc diameter. */
        public final float[] drop;
        /** Eigenvalue ratio of the wet cells' covariance. High = line-like. */
        public final float[] line;
        /** True when at least one column has a direction. */

        public boolean any;
        /** Summed flow vector of the last fitted disc. */
        double flowX;
        double flowY;

        /**
         * The fills are the "no data" markers that window relies on for dry columns.
         */
        Window(int size) {
            angle = new double[size];
            top = new short[size];
            how = new byte[size];
            drop = new float[size];
            line = new float[size];
            Arrays.fill(drop, Float.NaN);
            Arrays.fill(line, Float.NaN);
            Arrays.fill(angle, Double.NaN);
            Arrays.fill(top, Short.MIN_VALUE);
        }
    }
}
