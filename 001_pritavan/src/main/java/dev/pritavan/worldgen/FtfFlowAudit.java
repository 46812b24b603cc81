/*
 * Periodically measures how well several flow directions line up with the RTF river's own heading
 * inside a box of blocks, and can also run once to list elevated RTF river stretches. auditTick is
 * the single entry point. It first runs the one-shot search when a radius is set. Then, on every
 * 600th ready tick while a box is configured, it walks each loaded chunk in the box, makes sure a
 * flow grid exists, and samples each RTF river column. Each sample goes into a CSV buffer and into
 * Bin tallies through record, which measures error with angleBetween; logBinSummary then prints
 * each bin.
 */
package dev.pritavan.worldgen;

import dev.pritavan.Constants;
import dev.pritavan.core.RiverEngine;
import dev.pritavan.core.river.RiverFlowField;
import dev.pritavan.flow.RTFFlowUnderlay;
import dev.pritavan.flow.StreamFlowGrid;
import dev.pritavan.platform.Services;
import dev.pritavan.worldgen.compat.RTFBridge;
import dev.pritavan.worldgen.compat.RTFRiverCourse;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;

import org.slf4j.Logger;

/**
 * Diagnostic audit, off unless the {@code -Dstreamsreflowing.ftfflowaudit=x1,z1,x2,z2} system property
 * is set: every 600 server ticks it compares, for each RTF river column in the box, the river's own
 * downstream heading with the particle grid, the water direction and RTF's own flow, logs the
 * agreement and writes the samples to {@code ftfaudit-<pass>.csv} in the server working directory.
 */
final class FtfFlowAudit {

    private FtfFlowAudit() {}

    /**
     * The box is {x1, z1, x2, z2} in block coordinates, read from the pritavan.ftfflowaudit
     * property; null turns the periodic audit off. The chunk loops expect x1 <= x2 and z1 <= z2,
     * otherwise no chunk is visited.
     */
    private static final int[] auditBox = parseBox(System.getProperty("pritavan.ftfflowaudit"));

    /**
     * Returns null for a missing or blank value, for anything but exactly four comma-separated
     * parts, and when any part is not an integer. Parts are trimmed, so " -64, -64, 64, 64" gives
     * {-64, -64, 64, 64}.
     */
    private static int[] parseBox(String spec) {
        if (spec == null || spec.isBlank()) return null;
        String[] parts = spec.split(",");
        if (parts.length != 4) return null;
        try {
            return new int[] {Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()),
                Integer.parseInt(parts[2].trim()), Integer.parseInt(parts[3].trim())};
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * tickCount only advances on ticks where the audit is configured and the server is ready;
     * passCount only advances once engine and course exist, and it names the CSV file.
     */
    private static int tickCount, passCount;


    /**
     * One-shot find mode, enabled by {@code -Dstreamsreflowing.ftfflowfind=RADIUS} (blocks around the
     * origin): samples every fourth block and logs the 15 cells of 256 blocks with the most RTF river
     * samples whose surface lies more than 4 above sea level, sorted by sample count.
     */
    private static final int findRadius = Integer.getInteger("pritavan.ftfflowfind", 0);
    /**
     * Set before any sampling, so the search runs at most once per server process even if it
     * throws partway.
     */
    private static boolean findDone;

    /**
     * Samples the square from -findRadius to findRadius on a 4-block lattice, so a radius of 1000
     * takes 501 by 501 samples. Qualifying samples are grouped into 256-block cells.
     */
    private static void findElevatedRivers(ServerLevel level, RTFBridge.Handle handle) {
        findDone = true;
        int seaLevel = level.getSeaLevel();
        Map<Long, int[]> cells = new HashMap<>(); // cell -> {count, levelSum, last x, last z}
        for (int z = -findRadius; z <= findRadius; z += 4) {
            for (int x = -findRadius; x <= findRadius; x += 4) {
                if (!handle.river(x, z)) continue;
                double s = handle.riverSurface(x, z);
                // Only surfaces strictly more than 4 above sea level count: with sea level 63, a
                // surface of 67.0 is skipped and 67.5 is kept.
                if (s <= seaLevel + 4) continue;
                // Packs x>>8 into the high half and z>>8, masked to 32 bits, into the low half, so
                // a negative z cannot spill into x; block (-300, 10) maps to cell (-2, 0).
                long cell = ((long) (x >> 8)) << 32 ^ ((z >> 8) & 0xFFFFFFFFL);
                int[] acc = cells.computeIfAbsent(cell, c -> new int[4]);
                acc[0]++;
                // Each surface is truncated to int before summing, and the logged mean divides
                // this sum by the count in integer arithmetic.
                acc[1] += (int) s;
                // Keeps the last sample visited, which has the largest z and then the largest x,
                // as the example location.
                acc[2] = x;
                acc[3] = z;
            }
        }
        // Orders cells by descending sample count; ties have no defined order, since HashMap
        // iteration order is unspecified.
        cells.entrySet().stream()
            .sorted((a, b) -> b.getValue()[0] - a.getValue()[0])
            .limit(15)
            .forEach(e -> Constants.LOG.info(
                "[SR-FTFAUDIT] elevated river: {} samples, mean level {}, e.g. at {},{}",
                e.getValue()[0], e.getValue()[1] / e.getValue()[0], e.getValue()[2], e.getValue()[3]));
        Constants.LOG.info("[SR-FTFAUDIT] elevated river search done: {} cells", cells.size());
    }


    /**
     * Runs once per server tick. The find pass waits for a ready server and an overworld RTF
     * handle. The audit pass runs only on ready ticks 600, 1200 and so on.
     */
    static void auditTick(MinecraftServer server) {
        if (findRadius > 0 && !findDone && server.isReady()) {
            ServerLevel lvl = server.getLevel(Level.OVERWORLD);
            RTFBridge.Handle h = lvl == null ? null : RTFBridge.handleFor(lvl.getChunkSource().randomState());
            if (h != null) findElevatedRivers(lvl, h);
        }
        if (auditBox == null || !server.isReady()) return;
        if (++tickCount % 600 != 0) return;

        ServerLevel level = server.getLevel(Level.OVERWORLD);
        if (level == null) return;
        RiverEngine engine = StreamsWorldgen.engineIfPresent(level);
        RTFBridge.Handle handle = RTFBridge.handleFor(level.getChunkSource().randomState());
        RTFRiverCourse course = RTFRiverCourse.of(handle);
        // A missing engine or course only logs and returns without advancing passCount, so the
        // next try comes 600 ticks later under the same pass number.
        if (engine == null || course == null) {
            Constants.LOG.info("[SR-FTFAUDIT] not ready: engine={} bridge={}", engine != null, handle != null);
            return;
        }
        passCount++;
        RiverFlowField.BiomeClass classifier = RiverFlowFields.classifierFor(level);
        RiverFlowField.OrientationField orientField = RiverFlowFields.orientationFor(level);
        boolean flowVanilla = Services.PLATFORM.flowVanillaRivers();
        int seaLevel = level.getSeaLevel();

        // The eight octant bins are indexed 0..7 in the order of COMPASS_NAMES.
        Bin[] byOctant = new Bin[8];
        for (int i = 0; i < 8; i++) byOctant[i] = new Bin();
        Bin[] byBand = new Bin[] {new Bin(), new Bin()};
        Bin all = new Bin();
        // byHow and howCount are indexed by the window's how code, so that code has to lie in 0..3
        // or the index throws.
        Bin[] byHow = new Bin[] {new Bin(), new Bin(), new Bin(), new Bin()};
        int[] howCount = new int[4];

        int chunks = 0, chunksWithGrid = 0, chunksPending = 0, chunksTotal = 0;
        int riverCols = 0, topRiverCols = 0, noAngleRiver = 0, sliverCols = 0;

        long start = System.nanoTime();
        StringBuilder csv = new StringBuilder("x,z,level,top,water,course,how,drop,line,particles,waterdir,theirs\n");

        // Converts block bounds to chunk indices with >> 4, which floors, so a box edge at x = -1
        // falls in chunk -1.
        for (int cz = auditBox[1] >> 4; cz <= auditBox[3] >> 4; cz++) {
            for (int cx = auditBox[0] >> 4; cx <= auditBox[2] >> 4; cx++) {
                chunksTotal++;
                // Unloaded chunks are counted only in chunksTotal.
                if (!level.hasChunk(cx, cz)) continue;
                chunks++;
                byte[] cached = StreamFlowGrid.peek(cx, cz);
                // A grid that is absent or marked incomplete is built here when readyToBuild
                // allows it. Otherwise the chunk counts as waiting, and none of its columns are
                // sampled.
                if (cached == null || StreamFlowGrid.isIncomplete(cx, cz)) {
                    // build the grid here once the chunk is ready for it; otherwise count it as waiting
                    if (!StreamPrefetcher.readyToBuild(engine, classifier, orientField, flowVanilla, cx, cz, true)) {
                        chunksPending++;
                        continue;
                    }
                    StreamFlowGrid.getOrBuild(level, engine, classifier, orientField, flowVanilla, cx, cz);
                }
                chunksWithGrid++;
                // Peeks again after a possible build. A null or empty result later yields -1 for
                // both the particle angle and the water angle.
                byte[] grid = StreamFlowGrid.peek(cx, cz);
                // Course data for the 16x16 chunk, indexed lz*16+lx, the same as idx below.
                RTFRiverCourse.Window win = course.window(cx << 4, cz << 4, 16, 16);
                for (int lz = 0; lz < 16; lz++) {
                    for (int lx = 0; lx < 16; lx++) {
                        int x = (cx << 4) + lx, z = (cz << 4) + lz;
                        if (!handle.river(x, z)) continue;
                        riverCols++;
                        int idx = lz * 16 + lx;
                        double topo = win.angle[idx];
                        howCount[win.how[idx]]++;
                        // topmost water block within four blocks below the motion-blocking surface
                        int primary = level.getHeight(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                        // When no water is found, waterTop keeps the surface block, but hasWater
                        // stays false and the CSV writes -1.
                        int waterTop = primary;
                        boolean hasWater = false;
                        for (int dy = 0; dy < 4; dy++) {
                            if (level.getFluidState(new BlockPos(x, primary - dy, z)).is(FluidTags.WATER)) {
                                hasWater = true;
                                waterTop = primary - dy;
                                break;
                            }
                        }
                        // In win.top, -32768 marks a column with no carver level. Only columns
                        // with both water and a level enter the ratio, and a water top within one
                        // block of that level counts as a match.
                        if (hasWater && win.top[idx] != -32768) {
                            topRiverCols++;
                            if (Math.abs(waterTop - win.top[idx]) <= 1) sliverCols++;
                        }
                        if (Double.isNaN(topo)) {
                            noAngleRiver++;
                        }
                        // Integer.MIN_VALUE asks angleOf for the grid sample at any height, while
                        // waterTop limits it to the water's band; -1 means no angle throughout.
                        byte pAng = grid != null && grid.length != 0 ? StreamFlowGrid.angleOf(grid, x, z, Integer.MIN_VALUE) : -1;
                        byte wAng = grid != null && grid.length != 0 && hasWater
                            ? StreamFlowGrid.angleOf(grid, x, z, waterTop) : -1;
                        byte fAng = RTFFlowUnderlay.angleAt(false, x, z);
                        // water direction: the grid sample at the water's band, else their flow
                        byte waterDir = wAng != -1 ? wAng : (hasWater ? fAng : -1);
                        csv.append(x).append(',').append(z).append(',')
                            .append(String.format(Locale.ROOT, "%.3f", handle.riverSurface(x, z))).append(',')
                            .append(win.top[idx]).append(',').append(hasWater ? waterTop : -1).append(',')
                            .append(Double.isNaN(topo) ? "" : String.format(Locale.ROOT, "%.1f", Math.toDegrees(topo))).append(',')
                            .append(win.how[idx]).append(',')
                            .append(Float.isNaN(win.drop[idx]) ? "" : String.format(Locale.ROOT, "%.3f", win.drop[idx])).append(',')
                            .append(Float.isNaN(win.line[idx]) ? "" : String.format(Locale.ROOT, "%.2f", win.line[idx])).append(',')
                            .append(formatAngle(pAng)).append(',').append(formatAngle(waterDir)).append(',')
                            .append(formatAngle(fAng)).append('\n');
                        // Columns without a course heading are still written to the CSV, but they
                        // are left out of every bin.
                        if (Double.isNaN(topo)) continue;
                        double heading = topo;
                        double topoDeg = Math.toDegrees(topo);
                        // Rounds the heading to the nearest 45 degrees and wraps it into 0..7. For
                        // example, -100 degrees gives round(-2.22) = -2, then floorMod gives 6,
                        // which is "N" in COMPASS_NAMES.
                        int oct = (int) Math.floorMod(Math.round(topoDeg / 45.0), 8);
                        // Each sample lands in four bins at once: its octant, the overall bin, its
                        // water band (1 when water tops out more than one block above sea level,
                        // else 0), and its how code.
                        Bin[] bins = {byOctant[oct], all, byBand[hasWater && waterTop > seaLevel + 1 ? 1 : 0], byHow[win.how[idx]]};
                        for (Bin b : bins) record(b, heading, pAng, waterDir, fAng);
                    }
                }
            }
        }


        long ms = (System.nanoTime() - start) / 1_000_000;
        String csvName = "ftfaudit-" + passCount + ".csv";
        // The path is relative to the working directory and overwrites any file with the same pass
        // number. A write failure is only logged, and the summaries still print.
        try { Files.writeString(Path.of(csvName), csv); }
        catch (IOException e) { Constants.LOG.info("[SR-FTFAUDIT] csv not written: {}", e.toString()); }
        Constants.LOG.info("[SR-FTFAUDIT] pass {}: box {},{}..{},{} chunks {} loaded {} with grids {} waiting {} | their river columns {} "
                + "(decided by slope {}, their sense on our line {}, their heading {}, undecided {}) "
                + "| top water block within 1 of the carver level {}/{} | {} ms",
            passCount, auditBox[0], auditBox[1], auditBox[2], auditBox[3], chunksTotal, chunks, chunksWithGrid,
            chunksPending, riverCols, howCount[1], howCount[2], howCount[3], noAngleRiver,
            sliverCols, topRiverCols, ms);
        Constants.LOG.info("[SR-FTFAUDIT] heading = the river's own downstream; P = particles (grid, any height), "
                + "W = water at its top block (grid if its band holds it, else their underlay), "
                + "F = their own flow. ok = within 90 deg of downstream; err = mean angle off downstream.");
        logBinSummary(Constants.LOG, "ALL", all);
        logBinSummary(Constants.LOG, "sea-band water", byBand[0]);
        logBinSummary(Constants.LOG, "above sea band", byBand[1]);
        logBinSummary(Constants.LOG, "decided by slope", byHow[1]);
        logBinSummary(Constants.LOG, "decided by their sense", byHow[2]);
        logBinSummary(Constants.LOG, "their heading", byHow[3]);
        for (int i = 0; i < 8; i++) logBinSummary(Constants.LOG, COMPASS_NAMES[i], byOctant[i]);
    }

    private static final String[] COMPASS_NAMES = {"E", "SE", "S", "SW", "W", "NW", "N", "NE"};

    /**
     * For each of P, W and F, -1 counts as none. Otherwise the angular distance to the heading is
     * added to the error sum, and it counts as ok when under 90 degrees. For pAgreesWithW, P is
     * first turned back into a radian heading and then compared with W.
     */
    private static void record(Bin b, double heading, byte pAng, byte wAng, byte fAng) {
        b.samples++;
        if (pAng == -1) b.pNone++; else { double ep = angleBetween(heading, pAng); b.pErrSum += ep; b.pCount++; if (ep < 90) b.pOk++; }
        if (wAng == -1) b.wNone++; else { double ew = angleBetween(heading, wAng); b.wErrSum += ew; b.wCount++; if (ew < 90) b.wOk++; }
        if (fAng == -1) b.fNone++; else { double ef = angleBetween(heading, fAng); b.fErrSum += ef; b.fCount++; if (ef < 90) b.fOk++; }
        if (pAng != -1 && wAng != -1 && angleBetween(Math.atan2(StreamFlowGrid.vz(pAng), StreamFlowGrid.vx(pAng)), wAng) < 90) b.pAgreesWithW++;
    }

    /**
     * Turns the byte angle into radians through its vx and vz components, subtracts the heading,
     * and folds the result into 0..180 degrees; a difference of -350 degrees becomes 350 and then
     * 10.
     */
    private static double angleBetween(double topo, byte angle) {
        double d = Math.toDegrees(Math.atan2(StreamFlowGrid.vz(angle), StreamFlowGrid.vx(angle)) - topo);
        d = Math.abs(d) % 360;
        return d > 180 ? 360 - d : d;
    }

    private static void logBinSummary(Logger log, String key, Bin b) {
        log.info("[SR-FTFAUDIT] {} n={} | P ok {} of {} (none {}) err {} | W ok {} of {} (none {}) err {} | F ok {} of {} (none {}) err {} | P agrees with W {}",
            key, b.samples,
            b.pOk, b.pCount, b.pNone, formatMean(b.pErrSum, b.pCount),
            b.wOk, b.wCount, b.wNone, formatMean(b.wErrSum, b.wCount),
            b.fOk, b.fCount, b.fNone, formatMean(b.fErrSum, b.fCount),
            b.pAgreesWithW);
    }

    private static String formatAngle(byte angle) {
        // Maps the unsigned byte onto 0..360 degrees, so 64 prints as 90.4. The byte -1, which is
        // unsigned 255, is the no-angle marker and prints empty, so printed values stop at 254,
        // which is 358.6.
        return angle == -1 ? "" : String.format(Locale.ROOT, "%.1f", (angle & 0xFF) / 255.0 * 360.0);
    }

    private static String formatMean(double sum, int count) {
        // A dash stands for a bin with no angles of that kind; otherwise the mean error is printed
        // in whole degrees.
        return count == 0 ? "-" : String.format(Locale.ROOT, "%.0f", sum / count);
    }

    /**
     * Per-bin tallies. For each source, Count plus None equals samples, Ok counts errors under 90
     * degrees, and ErrSum holds degrees for the mean.
     */
    private static final class Bin {
        int samples, pOk, wOk, fOk, pAgreesWithW, pNone, wNone, fNone;
        int pCount, wCount, fCount;
        double pErrSum, wErrSum, fErrSum;
    }

}
