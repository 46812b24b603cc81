/*
 * Holds the full set of world generation settings as an immutable record and moves it through a
 * fixed binary layout. write emits a marker followed by every component in declaration order, with
 * the seven HydraulicGeometry values after the string. read consumes the same sequence and rejects
 * input whose leading int is not WIRE_FIELDS. The defaults overloads chain down to one
 * eight-argument builder that fills the remaining components with fixed values. The with helpers
 * each rebuild the whole record with one or a few components replaced. Every constructor call
 * passes all 44 components by position, so read, write, defaults and each helper must agree on the
 * same order.
 */
package dev.pritavan.core.config;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * The world generation settings, written to and read from a fixed binary form
 * that starts with the {@link #WIRE_FIELDS} marker.
 */
public record StreamsConfig(
        int seaLevel,
        double plateScale,
        double plateJitter,
        int gridSpacing,
        int terrainSampleSpacing,
        int valleySnapRadius,
        int terrainFit,
        int lakeSampleSpacing,
        boolean legacyShaping,
        boolean adaptiveGridRead,
        double minRiverAccumulation,
        double baseWidth,
        double maxWidth,
        double widthScale,
        double streamDepth,
        int stepDeltaY,
        double bankWidth,
        double bankSlope,
        double bankNoise,
        double bankSteepFactor,
        double ditchInset,
        double aRiver,
        double borderMargin,
        int smoothingPasses,
        double meanderStrength,
        int seaLevelExtension,
        double reconnectRadius,
        double wetnessDryCutoff,
        double wetnessWetReference,
        boolean connectNearbyWater,
        double connectRadius,
        boolean sinkRooted,
        boolean growFromWater,
        double growDensity,
        boolean confineToBanks,
        boolean containmentBerm,
        double wetnessMultiplier,
        double wetnessDryFloor,
        int minSeaChainNodes,
        int minLengthScope,
        double lakeMinArea,
        double lakeMaxArea,
        String outletBiomes,
        HydraulicGeometry hydraulics) {

    /** Wire format version, checked by {@link #read(DataInput)}. */
    public static final int WIRE_FIELDS = 44;

    /**
     * Emits the marker and then each value at DataOutput's fixed sizes: four bytes per int, eight
     * per double, one per boolean, and a two-byte length plus modified UTF-8 bytes for the string.
     * Take 12 ints counting the marker, 7 booleans, 31 doubles and an empty outletBiomes: one
     * record then takes 48 + 7 + 248 + 2 = 305 bytes. Any change to the order or type of a call
     * here must be mirrored in read, or every later value is taken from the wrong offset.
     */
    public void write(DataOutput output) throws IOException {
        // The marker goes first so read can refuse a mismatched stream before it interprets any
        // setting bytes.
        output.writeInt(WIRE_FIELDS);
        output.writeInt(seaLevel);
        output.writeDouble(plateScale);
        output.writeDouble(plateJitter);
        output.writeInt(gridSpacing);
        output.writeInt(terrainSampleSpacing);
        output.writeInt(valleySnapRadius);
        output.writeInt(terrainFit);
        output.writeInt(lakeSampleSpacing);
        // Booleans take a single byte, so read must call readBoolean at the same position. A wider
        // read there would swallow bytes that belong to the following values.
        output.writeBoolean(legacyShaping);
        output.writeBoolean(adaptiveGridRead);
        output.writeDouble(minRiverAccumulation);
        output.writeDouble(baseWidth);
        output.writeDouble(maxWidth);
        output.writeDouble(widthScale);
        output.writeDouble(streamDepth);
        output.writeInt(stepDeltaY);
        output.writeDouble(bankWidth);
        output.writeDouble(bankSlope);
        output.writeDouble(bankNoise);
        output.writeDouble(bankSteepFactor);
        output.writeDouble(ditchInset);
        output.writeDouble(aRiver);
        output.writeDouble(borderMargin);
        output.writeInt(smoothingPasses);
        output.writeDouble(meanderStrength);
        output.writeInt(seaLevelExtension);
        output.writeDouble(reconnectRadius);
        output.writeDouble(wetnessDryCutoff);
        output.writeDouble(wetnessWetReference);
        output.writeBoolean(connectNearbyWater);
        output.writeDouble(connectRadius);
        output.writeBoolean(sinkRooted);
        output.writeBoolean(growFromWater);
        output.writeDouble(growDensity);
        output.writeBoolean(confineToBanks);
        output.writeBoolean(containmentBerm);
        output.writeDouble(wetnessMultiplier);
        output.writeDouble(wetnessDryFloor);
        output.writeInt(minSeaChainNodes);
        output.writeInt(minLengthScope);
        output.writeDouble(lakeMinArea);
        output.writeDouble(lakeMaxArea);
        // A null outletBiomes is written as the empty string, so read hands back "" rather than
        // null for it. writeUTF throws UTFDataFormatException when the encoded string exceeds
        // 65535 bytes, and by then every earlier value has already been written.
        output.writeUTF(outletBiomes == null ? "" : outletBiomes);
        // The hydraulics component must be non-null here, or this line throws NullPointerException
        // after everything before it has been written. Its seven values follow the string in this
        // fixed order, and read feeds them to the HydraulicGeometry constructor in the same order.
        output.writeDouble(hydraulics.widthSlope());
        output.writeDouble(hydraulics.widthClimate());
        output.writeDouble(hydraulics.widthVariation());
        output.writeDouble(hydraulics.depthRatio());
        output.writeDouble(hydraulics.bendAsymmetry());
        output.writeDouble(hydraulics.channelBars());
        output.writeDouble(hydraulics.deltaMouths());
    }

    /**
     * Rebuilds a record from the bytes write produced, consuming exactly the same sequence. A
     * stream that ends early makes one of the read calls throw EOFException, which is an
     * IOException. Callers therefore see one exception type for both truncation and a wrong
     * marker.
     */
    public static StreamsConfig read(DataInput input) throws IOException {
        // Reads the four-byte marker, which is 44 for data produced by write.
        int fields = input.readInt();
        if (fields != WIRE_FIELDS) {
            // Only the marker has been consumed at this point, so no setting values are taken from
            // a rejected stream. This single number is the only thing compared, so data in another
            // layout is refused only when its marker differs from WIRE_FIELDS.
            throw new IOException("settings from a different build");
        }
        // Order mirrors write(); arguments are evaluated in write order.
        return new StreamsConfig(
                input.readInt(),
                input.readDouble(),
                input.readDouble(),
                input.readInt(),
                input.readInt(),
                input.readInt(),
                input.readInt(),
                input.readInt(),
                input.readBoolean(),
                input.readBoolean(),
                input.readDouble(),
                input.readDouble(),
                input.readDouble(),
                input.readDouble(),
                input.readDouble(),
                input.readInt(),
                input.readDouble(),
                input.readDouble(),
                input.readDouble(),
                input.readDouble(),
                input.readDouble(),
                input.readDouble(),
                input.readDouble(),
                input.readInt(),
                input.readDouble(),
                input.readInt(),
                input.readDouble(),
                input.readDouble(),
                input.readDouble(),
                input.readBoolean(),
                input.readDouble(),
                input.readBoolean(),
                input.readBoolean(),
                input.readDouble(),
                input.readBoolean(),
                input.readBoolean(),
                input.readDouble(),
                input.readDouble(),
                input.readInt(),
                input.readInt(),
                input.readDouble(),
                input.readDouble(),
                input.readUTF(),
                new HydraulicGeometry(
                        input.readDouble(),
                        input.readDouble(),
                        input.readDouble(),
                        input.readDouble(),
                        input.readDouble(),
                        input.readDouble(),
                        input.readDouble()));
    }

    /**
     * Shortest entry point. It calls the eight-argument builder directly with gridSpacing 12,
     * widthScale 1.0, plateScale 1024, terrainSampleSpacing 0, valleySnapRadius 0, terrainFit 4,
     * lakeSampleSpacing 3 and legacyShaping false.
     */
    public static StreamsConfig defaults() {
        // The int 1024 is widened to the double component plateScale, giving 1024.0. The last
        // three values match what the five-argument overload fills in, so defaults() equals
        // defaults(12, 1.0, 1024, 0, 0).
        return defaults(12, 1.0, 1024, 0, 0, 4, 3, false);
    }

    /** Default settings with the given world-shape values filled in. */
    public static StreamsConfig defaults(
            int gridSpacing,
            double widthScale,
            int plateScale,
            int terrainSampleSpacing,
            int valleySnapRadius,
            int terrainFit,
            int lakeSampleSpacing,
            boolean legacyShaping
    ) {
        // The parameter order differs from the component order. widthScale comes second here but
        // is the fourteenth component, and plateScale comes third but is the second, so each is
        // routed to its own slot below. Every other component gets a fixed value, including
        // seaLevel 63, adaptiveGridRead true, outletBiomes as the empty string and hydraulics as
        // HydraulicGeometry.OFF.
        return new StreamsConfig(
                63,
                plateScale,
                0.45,
                gridSpacing,
                terrainSampleSpacing,
                valleySnapRadius,
                terrainFit,
                lakeSampleSpacing,
                legacyShaping,
                true,
                3.0,
                0.4,
                16.0,
                widthScale,
                0.24,
                1,
                2.0,
                0.2,
                0.21,
                3.5,
                3.0,
                1.0,
                0.0,
                3,
                1.2,
                128,
                96.0,
                0.2,
                0.7,
                false,
                24.0,
                false,
                true,
                0.75,
                false,
                true,
                1.0,
                0.02,
                3,
                2,
                512.0,
                0.0,
                "",
                HydraulicGeometry.OFF);
    }

    /**
     * Seven-argument form: passes its values through unchanged and sets legacyShaping to false.
     */
    public static StreamsConfig defaults(int gridSpacing, double widthScale, int plateScale, int terrainSampleSpacing, int valleySnapRadius, int terrainFit, int lakeSampleSpacing) {
        return defaults(gridSpacing, widthScale, plateScale, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, false);
    }

    /**
     * Fills lakeSampleSpacing with 3 and defers to the seven-argument form, which then adds
     * legacyShaping false.
     */
    public static StreamsConfig defaults(int gridSpacing, double widthScale, int plateScale, int terrainSampleSpacing, int valleySnapRadius, int terrainFit) {
        return defaults(gridSpacing, widthScale, plateScale, terrainSampleSpacing, valleySnapRadius, terrainFit, 3);
    }

    /**
     * Fills terrainFit with 4. Tracing the chain on, defaults(g, w, p, t, v) ends as defaults(g,
     * w, p, t, v, 4, 3, false).
     */
    public static StreamsConfig defaults(int gridSpacing, double widthScale, int plateScale, int terrainSampleSpacing, int valleySnapRadius) {
        return defaults(gridSpacing, widthScale, plateScale, terrainSampleSpacing, valleySnapRadius, 4);
    }

    // Copy helpers: each returns a copy with the named values replaced.

    public StreamsConfig withOutletBiomes(String names) {
        // names is stored as given, including null. write emits a null as the empty string, so the
        // value read back is "" rather than null. The other 43 components are copied from this
        // record by position.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, names, hydraulics);
    }

    public StreamsConfig withLakeArea(double minBlocks, double maxBlocks) {
        // minBlocks and maxBlocks are stored as given into lakeMinArea and lakeMaxArea, in that
        // order. They land in the two double slots just before outletBiomes.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, minBlocks, maxBlocks, outletBiomes, hydraulics);
    }

    public StreamsConfig withSeaLevel(int seaLevel) {
        // The parameter shadows the seaLevel component, so the bare name in the first slot is the
        // new value. Every other bare name still reads this record's fields.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withMinLengthScope(int scope) {
        // scope replaces minLengthScope, the int just after minSeaChainNodes. Both are ints, so a
        // swap between these two positions would still compile.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, scope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withMinSeaChainNodes(int nodes) {
        // nodes goes into minSeaChainNodes, the first of the two adjacent int slots before
        // lakeMinArea.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, nodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withMinRiverAccumulation(double value) {
        // value replaces minRiverAccumulation, the eleventh component, which sits between
        // adaptiveGridRead and baseWidth.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, value, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withWetnessMultiplier(double value) {
        // value lands in wetnessMultiplier, just ahead of wetnessDryFloor. Both are doubles, so
        // the compiler would not catch their positions being exchanged.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, value, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withWetnessDryFloor(double value) {
        // value lands in wetnessDryFloor, while wetnessMultiplier before it keeps this record's
        // value.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, value, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withConnect(boolean connectNearbyWater, double connectRadius) {
        // Both parameters shadow their components, so the names connectNearbyWater and
        // connectRadius in the argument list carry the new values. This holds only while the
        // parameter names keep matching the component names.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withSinkRooted(boolean sinkRooted) {
        // Same shadowing as withConnect: the sinkRooted passed here is the argument, not the
        // current field.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withGrowFromWater(boolean growFromWater) {
        // The argument shadows the field of the same name and sits right after sinkRooted, another
        // boolean, so a misplaced position would compile unnoticed.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withAdaptiveGridRead(boolean on) {
        // on fills adaptiveGridRead, the second of the two adjacent booleans after
        // lakeSampleSpacing. legacyShaping before it keeps the current value.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, on, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withGrowDensity(double value) {
        // value fills growDensity, the only double in the run of slots from sinkRooted to
        // containmentBerm.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, value, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withConfineToBanks(boolean on) {
        // on fills confineToBanks, which sits directly before containmentBerm. Both are booleans.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, on, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withContainmentBerm(boolean on) {
        // on fills containmentBerm, the boolean just before wetnessMultiplier.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, on, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withAppearance(double meanderStrength, double baseWidth, double maxWidth, double streamDepth) {
        // All four parameters shadow components, so their new values reach baseWidth, maxWidth,
        // streamDepth and meanderStrength by name even though those slots are spread across the
        // list. widthScale, between maxWidth and streamDepth, is kept from this record. Callers
        // pass meanderStrength first, which is not the component order.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withBankNoise(double noise) {
        // noise fills bankNoise, the third of the four bank doubles that run from bankWidth
        // through bankSlope and bankNoise to bankSteepFactor.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, noise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes, hydraulics);
    }

    public StreamsConfig withHydraulics(HydraulicGeometry geometry) {
        // A null geometry is replaced with HydraulicGeometry.OFF, so this helper never stores null
        // in the component that write dereferences.
        return new StreamsConfig(seaLevel, plateScale, plateJitter, gridSpacing, terrainSampleSpacing, valleySnapRadius, terrainFit, lakeSampleSpacing, legacyShaping, adaptiveGridRead, minRiverAccumulation, baseWidth, maxWidth, widthScale, streamDepth, stepDeltaY, bankWidth, bankSlope, bankNoise, bankSteepFactor, ditchInset, aRiver, borderMargin, smoothingPasses, meanderStrength, seaLevelExtension, reconnectRadius, wetnessDryCutoff, wetnessWetReference, connectNearbyWater, connectRadius, sinkRooted, growFromWater, growDensity, confineToBanks, containmentBerm, wetnessMultiplier, wetnessDryFloor, minSeaChainNodes, minLengthScope, lakeMinArea, lakeMaxArea, outletBiomes,
                geometry == null ? HydraulicGeometry.OFF : geometry);
    }
}
