package dev.pritavan.core;

import dev.pritavan.core.diag.MemBytes;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The terrain a network was traced on: ground heights on the planning grid (nx by nz points,
 * spacing blocks apart from originX, originZ, row-major), kept with the network so a stored
 * region carries the land it was planned for.
 */
public final class Relief {
    private final int originX;
    private final int originZ;
    private final int spacing;
    private final int nx;
    private final int nz;
    private final float[] heights;

    public Relief(int originX, int originZ, int spacing, int nx, int nz, float[] heights) {
        this.originX = originX;
        this.originZ = originZ;
        this.spacing = spacing;
        this.nx = nx;
        this.nz = nz;
        this.heights = heights;
    }

    public long approxBytes() {
        return MemBytes.object(24) + MemBytes.array(heights.length, Float.BYTES);
    }

    /** Writes the record; a point count of 0 is the marker {@link #writeAbsent} writes. */
    public void write(DataOutputStream out) throws IOException {
        out.writeInt(heights.length);
        out.writeInt(originX);
        out.writeInt(originZ);
        out.writeInt(spacing);
        out.writeInt(nx);
        out.writeInt(nz);
        for (float h : heights) out.writeFloat(h);
    }

    /** The marker of a network stored without its terrain. */
    public static void writeAbsent(DataOutputStream out) throws IOException {
        out.writeInt(0);
    }

    /** Reads a record written by {@link #write}; null for the absent marker. A count that does not
     *  fit the grid or the file fails with an IOException before anything large is allocated. */
    public static Relief read(DataInputStream in, long fileSize) throws IOException {
        int count = in.readInt();
        if (count == 0) return null;
        int originX = in.readInt();
        int originZ = in.readInt();
        int spacing = in.readInt();
        int nx = in.readInt();
        int nz = in.readInt();
        if (count < 0 || nx <= 0 || nz <= 0 || spacing <= 0 || (long) nx * nz != count
                || (long) count * Float.BYTES > fileSize) {
            throw new IOException("bad terrain record: " + count + " points, " + nx + "x" + nz);
        }
        float[] heights = new float[count];
        for (int i = 0; i < count; i++) heights[i] = in.readFloat();
        return new Relief(originX, originZ, spacing, nx, nz, heights);
    }
}
