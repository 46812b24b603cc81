/*
 * Holds every setting for a stream simulation as one immutable record and moves it to and from a
 * binary stream. write emits a version int and then every component in declaration order, with the
 * label as a length-prefixed string and the geometry as seven doubles. read checks that version
 * and rebuilds the record from the same sequence, so the two methods must always be changed
 * together. The create overloads chain down to one eight-argument factory that fixes all other
 * fields. Each with method copies every component into a new record and replaces only the ones it
 * names.
 */
package dev.pritavan.core.config;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

/**
 * Components are listed in the exact order that write emits them and that read passes them to the
 * canonical constructor, so reordering, adding or removing one changes the byte layout. Nothing on
 * the constructor path checks ranges or nulls, so values are stored exactly as given. equals and
 * hashCode come from the record and compare all 44 components, geometry included. Two configs that
 * differ only in label are therefore not equal.
 */
public record StreamsConfig(
    int gridCells,
    double timeStep,
    double relaxation,
    int maxIterations,
    int warmupSteps,
    int outputInterval,
    int ordering,
    int seed,
    boolean enableErosion,
    boolean enableDeposition,
    double slopeLimit,
    double flowExponent,
    double maxWidth,
    double minWidth,
    double streamDepth,
    int bedLevels,
    double bankWidth,
    double bankSlope,
    double channelRoughness,
    double sedimentDensity,
    double sedimentRate,
    double porosity,
    double erosionRate,
    int sampleCount,
    double dischargeScale,
    int stepsPerRecord,
    double evaporation,
    double infiltration,
    double rainfall,
    boolean shadeEnabled,
    double viewRadius,
    boolean verbose,
    boolean debugOutput,
    double cellSize,
    boolean useCache,
    boolean parallel,
    double tolerance,
    double damping,
    int maxRecords,
    int threads,
    double startTime,
    double endTime,
    String label,
    HydraulicGeometry geometry
) {

  /** Serialization format version. */
  public static final int FORMAT_VERSION = 44;

  /**
   * In total the output holds 12 ints (the version plus 11 fields), 7 booleans, 31 doubles (24
   * fields plus the seven geometry values) and one length-prefixed label. DataOutput writes 4
   * bytes per int, 1 per boolean and 8 per double. With an empty label that comes to 48 + 7 + 248
   * + 2 = 305 bytes. Nothing here buffers, flushes or closes the stream; the caller owns it.
   */
  public void write(final DataOutput output) throws IOException {
    // The version goes first so that read can reject a layout it does not know before it reads any
    // field.
    output.writeInt(FORMAT_VERSION);

    output.writeInt(this.gridCells);
    output.writeDouble(this.timeStep);
    output.writeDouble(this.relaxation);
    output.writeInt(this.maxIterations);
    output.writeInt(this.warmupSteps);
    output.writeInt(this.outputInterval);
    output.writeInt(this.ordering);
    output.writeInt(this.seed);
    output.writeBoolean(this.enableErosion);
    output.writeBoolean(this.enableDeposition);
    output.writeDouble(this.slopeLimit);
    output.writeDouble(this.flowExponent);
    output.writeDouble(this.maxWidth);
    output.writeDouble(this.minWidth);
    output.writeDouble(this.streamDepth);
    output.writeInt(this.bedLevels);
    output.writeDouble(this.bankWidth);
    output.writeDouble(this.bankSlope);
    output.writeDouble(this.channelRoughness);
    output.writeDouble(this.sedimentDensity);
    output.writeDouble(this.sedimentRate);
    output.writeDouble(this.porosity);
    output.writeDouble(this.erosionRate);
    output.writeInt(this.sampleCount);
    output.writeDouble(this.dischargeScale);
    output.writeInt(this.stepsPerRecord);
    output.writeDouble(this.evaporation);
    output.writeDouble(this.infiltration);
    output.writeDouble(this.rainfall);
    output.writeBoolean(this.shadeEnabled);
    output.writeDouble(this.viewRadius);
    output.writeBoolean(this.verbose);
    output.writeBoolean(this.debugOutput);
    output.writeDouble(this.cellSize);
    output.writeBoolean(this.useCache);
    output.writeBoolean(this.parallel);
    output.writeDouble(this.tolerance);
    output.writeDouble(this.damping);
    output.writeInt(this.maxRecords);
    output.writeInt(this.threads);
    output.writeDouble(this.startTime);
    output.writeDouble(this.endTime);
    // writeUTF cannot take null, so a null label goes out as the empty string and read returns ""
    // for it. A null label therefore comes back as "" after a round trip. writeUTF throws
    // UTFDataFormatException when the encoded label exceeds 65535 bytes. By then every earlier
    // field is already in the stream.
    output.writeUTF(this.label == null ? "" : this.label);
    // Geometry is flattened to seven doubles in this order, widthSlope through deltaMouths. A null
    // geometry throws NullPointerException here, after all the preceding fields have been written.
    output.writeDouble(this.geometry.widthSlope());
    output.writeDouble(this.geometry.widthClimate());
    output.writeDouble(this.geometry.widthVariation());
    output.writeDouble(this.geometry.depthRatio());
    output.writeDouble(this.geometry.bendAsymmetry());
    output.writeDouble(this.geometry.channelBars());
    output.writeDouble(this.geometry.deltaMouths());
  }

  /**
   * Consumes exactly the bytes that write produced, in the same order. A stream that ends early
   * surfaces as EOFException from DataInput, which is an IOException subtype. Values read before
   * the failure are discarded along with the half-built call.
   */
  public static StreamsConfig read(final DataInput input) throws IOException {
    // The version int is consumed before the comparison, so on a mismatch the stream has already
    // advanced 4 bytes. Any value other than FORMAT_VERSION is rejected, and the rest of the
    // stream is not read.
    if (input.readInt() != FORMAT_VERSION) {
      throw new IOException("settings from a different build");
    }
    // The reads sit directly in the constructor arguments, which Java evaluates left to right, so
    // argument position alone decides which stream value lands in which component. Inserting or
    // swapping one argument silently shifts every later value, for example reading a double where
    // an int was written. The last seven doubles go to HydraulicGeometry's constructor in the
    // order write emitted them.
    return new StreamsConfig(
        input.readInt(), input.readDouble(), input.readDouble(),
        input.readInt(), input.readInt(), input.readInt(),
        input.readInt(), input.readInt(), input.readBoolean(),
        input.readBoolean(), input.readDouble(), input.readDouble(),
        input.readDouble(), input.readDouble(), input.readDouble(),
        input.readInt(), input.readDouble(), input.readDouble(),
        input.readDouble(), input.readDouble(), input.readDouble(),
        input.readDouble(), input.readDouble(), input.readInt(),
        input.readDouble(), input.readInt(), input.readDouble(),
        input.readDouble(), input.readDouble(), input.readBoolean(),
        input.readDouble(), input.readBoolean(), input.readBoolean(),
        input.readDouble(), input.readBoolean(), input.readBoolean(),
        input.readDouble(), input.readDouble(), input.readInt(),
        input.readInt(), input.readDouble(), input.readDouble(),
        input.readUTF(),
        new HydraulicGeometry(
            input.readDouble(), input.readDouble(), input.readDouble(),
            input.readDouble(), input.readDouble(), input.readDouble(),
            input.readDouble()));
  }

  /**
   * Equivalent to create(12, 1.0, 1024, 0, 0), because that five-argument form fills in ordering
   * 4, seed 3 and enableErosion false, the same values passed here. Traced through the base
   * factory, this gives maxIterations 12, minWidth 1.0, timeStep 1024 widened to 1024.0,
   * warmupSteps 0 and outputInterval 0.
   */
  public static StreamsConfig create() {
    return create(12, 1.0, 1024, 0, 0, 4, 3, false);
  }

  /**
   * Every other create overload ends here. The parameters do not follow component order: minWidth
   * comes second and timeStep third. timeStep is an int, so create(12, 1.0, 1024, ...) sets
   * minWidth to 1.0 and timeStep to 1024.0, and no create overload can pass a fractional time
   * step.
   */
  public static StreamsConfig create(
      final int maxIterations,
      final double minWidth,
      final int timeStep,
      final int warmupSteps,
      final int outputInterval,
      final int ordering,
      final int seed,
      final boolean enableErosion) {
    // All components other than the eight parameters are fixed literals. startTime is given as the
    // int 512 and widened to 512.0. label starts as the empty string rather than null, and
    // geometry starts as HydraulicGeometry.OFF. A config straight from create can therefore be
    // written without reaching the null cases in write.
    return new StreamsConfig(
        /* gridCells */ 63,
        /* timeStep */ timeStep,
        /* relaxation */ 0.45,
        /* maxIterations */ maxIterations,
        /* warmupSteps */ warmupSteps,
        /* outputInterval */ outputInterval,
        /* ordering */ ordering,
        /* seed */ seed,
        /* enableErosion */ enableErosion,
        /* enableDeposition */ true,
        /* slopeLimit */ 3.0,
        /* flowExponent */ 0.4,
        /* maxWidth */ 16.0,
        /* minWidth */ minWidth,
        /* streamDepth */ 0.24,
        /* bedLevels */ 1,
        /* bankWidth */ 2.0,
        /* bankSlope */ 0.20,
        /* channelRoughness */ 0.21,
        /* sedimentDensity */ 3.5,
        /* sedimentRate */ 3.0,
        /* porosity */ 1.0,
        /* erosionRate */ 0.0,
        /* sampleCount */ 3,
        /* dischargeScale */ 1.2,
        /* stepsPerRecord */ 128,
        /* evaporation */ 96.0,
        /* infiltration */ 0.2,
        /* rainfall */ 0.7,
        /* shadeEnabled */ false,
        /* viewRadius */ 24.0,
        /* verbose */ false,
        /* debugOutput */ true,
        /* cellSize */ 0.75,
        /* useCache */ false,
        /* parallel */ true,
        /* tolerance */ 1.0,
        /* damping */ 0.02,
        /* maxRecords */ 3,
        /* threads */ 2,
        /* startTime */ 512,
        /* endTime */ 0.0,
        /* label */ "",
        /* geometry */ HydraulicGeometry.OFF);
  }

  /**
   * Seven-argument form; it forwards everything and sets enableErosion to false.
   */
  public static StreamsConfig create(
      final int maxIterations,
      final double minWidth,
      final int timeStep,
      final int warmupSteps,
      final int outputInterval,
      final int ordering,
      final int seed) {
    return create(maxIterations, minWidth, timeStep, warmupSteps, outputInterval, ordering, seed, false);
  }

  /**
   * Six-argument form; it sets seed to 3, and the seven-argument overload then sets enableErosion
   * to false.
   */
  public static StreamsConfig create(
      final int maxIterations,
      final double minWidth,
      final int timeStep,
      final int warmupSteps,
      final int outputInterval,
      final int ordering) {
    return create(maxIterations, minWidth, timeStep, warmupSteps, outputInterval, ordering, 3);
  }

  /**
   * Five-argument form; the chain supplies ordering 4, seed 3 and enableErosion false. For
   * example, create(20, 2.0, 8, 1, 5) gives maxIterations 20, minWidth 2.0, timeStep 8.0,
   * warmupSteps 1, outputInterval 5, ordering 4, seed 3 and erosion off, plus the fixed values
   * from the base factory.
   */
  public static StreamsConfig create(
      final int maxIterations, final double minWidth, final int timeStep, final int warmupSteps, final int outputInterval) {
    return create(maxIterations, minWidth, timeStep, warmupSteps, outputInterval, 4);
  }

  /**
   * Returns a new record in which only label is replaced; this instance is unchanged. Null is
   * accepted as is. The length is not checked against the 65535-byte writeUTF limit, so an
   * oversized label only fails when it is written.
   */
  public StreamsConfig withLabel(final String label) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        label,
        this.geometry);
  }

  /**
   * Changes only shadeEnabled and leaves viewRadius as it was; withShade sets both in one copy.
   */
  public StreamsConfig withShadeEnabled(final boolean shadeEnabled) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Sets startTime and endTime together in one copy. No ordering between the two is enforced, and
   * the pair is stored exactly as given.
   */
  public StreamsConfig withTimeRange(final double startTime, final double endTime) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        startTime,
        endTime,
        this.label,
        this.geometry);
  }

  /**
   * Replaces gridCells, the first component, and copies the 43 others. The value is not
   * range-checked, so zero or negative counts pass through.
   */
  public StreamsConfig withGridCells(final int gridCells) {
    return new StreamsConfig(
        gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Replaces only threads. parallel is left unchanged, so the two are set independently of each
   * other.
   */
  public StreamsConfig withThreads(final int threads) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Replaces only maxRecords; stepsPerRecord and outputInterval keep their current values.
   */
  public StreamsConfig withMaxRecords(final int maxRecords) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Replaces slopeLimit. Like every with method, it builds through the canonical constructor, so
   * its positional argument list must stay aligned with the component order.
   */
  public StreamsConfig withSlopeLimit(final double slopeLimit) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Sets shadeEnabled and viewRadius in one copy. For example, withShade(true, 10.0) on a config
   * from create() yields shadeEnabled true and viewRadius 10.0, where the defaults were false and
   * 24.0.
   */
  public StreamsConfig withShade(final boolean shadeEnabled, final double viewRadius) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        shadeEnabled,
        viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Replaces verbose only; debugOutput is a separate component with its own with method.
   */
  public StreamsConfig withVerbose(final boolean verbose) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Replaces debugOutput only. create starts it at true, while verbose starts at false.
   */
  public StreamsConfig withDebugOutput(final boolean debugOutput) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Replaces enableDeposition. Among the factories and with methods here, only the create chain
   * sets enableErosion.
   */
  public StreamsConfig withEnableDeposition(final boolean enableDeposition) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Replaces cellSize and stores it as given; zero or negative values are not rejected.
   */
  public StreamsConfig withCellSize(final double cellSize) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Replaces useCache only; every other component is copied unchanged.
   */
  public StreamsConfig withUseCache(final boolean useCache) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Replaces parallel only; threads keeps its value.
   */
  public StreamsConfig withParallel(final boolean parallel) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Replaces tolerance only; every other component is copied unchanged.
   */
  public StreamsConfig withTolerance(final double tolerance) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Replaces damping only; every other component is copied unchanged.
   */
  public StreamsConfig withDamping(final double damping) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * The parameter order differs from the component order. dischargeScale comes first here but sits
   * 25th in the record, after sampleCount, while flowExponent, maxWidth and streamDepth sit 12th,
   * 13th and 15th. minWidth, the 14th component, is kept from this instance. So withFlows(1.5,
   * 0.5, 20.0, 0.3) changes exactly four components and leaves minWidth alone.
   */
  public StreamsConfig withFlows(
      final double dischargeScale, final double flowExponent, final double maxWidth, final double streamDepth) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        flowExponent,
        maxWidth,
        this.minWidth,
        streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * Replaces channelRoughness only; every other component is copied unchanged.
   */
  public StreamsConfig withChannelRoughness(final double channelRoughness) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        this.geometry);
  }

  /**
   * null is replaced by HydraulicGeometry.OFF, the same default create uses. This keeps
   * write, which dereferences geometry, from failing on configs built through this method.
   */
  public StreamsConfig withGeometry(final HydraulicGeometry geometry) {
    return new StreamsConfig(
        this.gridCells,
        this.timeStep,
        this.relaxation,
        this.maxIterations,
        this.warmupSteps,
        this.outputInterval,
        this.ordering,
        this.seed,
        this.enableErosion,
        this.enableDeposition,
        this.slopeLimit,
        this.flowExponent,
        this.maxWidth,
        this.minWidth,
        this.streamDepth,
        this.bedLevels,
        this.bankWidth,
        this.bankSlope,
        this.channelRoughness,
        this.sedimentDensity,
        this.sedimentRate,
        this.porosity,
        this.erosionRate,
        this.sampleCount,
        this.dischargeScale,
        this.stepsPerRecord,
        this.evaporation,
        this.infiltration,
        this.rainfall,
        this.shadeEnabled,
        this.viewRadius,
        this.verbose,
        this.debugOutput,
        this.cellSize,
        this.useCache,
        this.parallel,
        this.tolerance,
        this.damping,
        this.maxRecords,
        this.threads,
        this.startTime,
        this.endTime,
        this.label,
        geometry == null ? HydraulicGeometry.OFF : geometry);
  }

  @Override
  public double maxWidth() {
    return this.maxWidth;
  }

  @Override
  public double minWidth() {
    return this.minWidth;
  }

  @Override
  public double streamDepth() {
    return this.streamDepth;
  }

  @Override
  public int bedLevels() {
    return this.bedLevels;
  }

  @Override
  public double bankWidth() {
    return this.bankWidth;
  }

  @Override
  public double bankSlope() {
    return this.bankSlope;
  }

  @Override
  public double channelRoughness() {
    return this.channelRoughness;
  }

  @Override
  public double sedimentDensity() {
    return this.sedimentDensity;
  }

  @Override
  public double sedimentRate() {
    return this.sedimentRate;
  }

  @Override
  public double porosity() {
    return this.porosity;
  }

  @Override
  public double erosionRate() {
    return this.erosionRate;
  }

  @Override
  public int sampleCount() {
    return this.sampleCount;
  }

  @Override
  public double dischargeScale() {
    return this.dischargeScale;
  }

  @Override
  public int stepsPerRecord() {
    return this.stepsPerRecord;
  }

  @Override
  public double evaporation() {
    return this.evaporation;
  }

  @Override
  public double infiltration() {
    return this.infiltration;
  }

  @Override
  public double rainfall() {
    return this.rainfall;
  }

  @Override
  public boolean shadeEnabled() {
    return this.shadeEnabled;
  }

  @Override
  public double viewRadius() {
    return this.viewRadius;
  }

  @Override
  public boolean verbose() {
    return this.verbose;
  }

  public boolean debugOutput() {
    return this.debugOutput;
  }

  @Override
  public double cellSize() {
    return this.cellSize;
  }

  public boolean useCache() {
    return this.useCache;
  }

  public boolean parallel() {
    return this.parallel;
  }

  public double tolerance() {
    return this.tolerance;
  }

  public double damping() {
    return this.damping;
  }

  public int maxRecords() {
    return this.maxRecords;
  }

  public int threads() {
    return this.threads;
  }

  public double startTime() {
    return this.startTime;
  }

  public double endTime() {
    return this.endTime;
  }

  /**
   * Returns null when the record was built with a null label, and the empty string for a config
   * from create or from read.
   */
  public String label() {
    return this.label;
  }

  /**
   * Returns the geometry component under another name. The record still has its implicit
   * geometry() accessor, so both methods return the same reference.
   */
  public HydraulicGeometry hydraulics() {
    return this.geometry;
  }
}
