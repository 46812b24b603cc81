package dev.pritavan.offload;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.Test;

/** A build ask and its result crossing the wire in frames, as server and helper send them. */
class OffloadWireTest {
    @Test
    void aRequestAndItsAnswerRoundTripThroughFrames() throws IOException {
        ByteArrayOutputStream askBytes = new ByteArrayOutputStream();
        DataOutputStream ask = new DataOutputStream(askBytes);
        // Build ask: type, world token, ask id, region, then the columns whose ground height to report.
        ask.writeByte(OffloadWire.BUILD);
        ask.writeInt(3);
        ask.writeInt(11);
        ask.writeInt(-3);
        ask.writeInt(4);
        ask.writeInt(1);
        ask.writeInt(5);
        ask.writeInt(6);
        byte[] request = askBytes.toByteArray();

        // The answer carries a region big enough to need several frames even once deflated.
        byte[] plate = new byte[200_000];
        new Random(5).nextBytes(plate);
        ByteArrayOutputStream answerBytes = new ByteArrayOutputStream();
        DataOutputStream answer = new DataOutputStream(answerBytes);
        // Result: type, ask id, success, the column heights, then the deflated region.
        answer.writeByte(OffloadWire.RESULT);
        answer.writeInt(11);
        answer.writeBoolean(true);
        answer.writeInt(1);
        answer.writeInt(70);
        answer.write(OffloadWire.deflate(plate));
        byte[] response = answerBytes.toByteArray();

        List<byte[]> askFrames = OffloadWire.frames(request);
        List<byte[]> answerFrames = OffloadWire.frames(response);
        assertEquals(1, askFrames.size());
        OffloadWire.Assembler helper = new OffloadWire.Assembler();
        OffloadWire.Assembler server = new OffloadWire.Assembler();
        assertArrayEquals(request, helper.accept(askFrames.get(0)));
        // Frames may arrive out of order; the message is whole only with the last one.
        for (int i = answerFrames.size() - 1; i > 0; i--) assertNull(server.accept(answerFrames.get(i)));
        byte[] whole = server.accept(answerFrames.get(0));
        assertArrayEquals(response, whole);

        DataInputStream in = OffloadWire.reader(whole);
        assertEquals(OffloadWire.RESULT, in.readByte());
        assertEquals(11, in.readInt());
        assertEquals(true, in.readBoolean());
        assertEquals(1, in.readInt());
        assertEquals(70, in.readInt());
        byte[] packed = in.readAllBytes();
        assertArrayEquals(plate, OffloadWire.inflate(packed, plate.length));
        assertThrows(IOException.class, () -> OffloadWire.inflate(packed, plate.length - 1));
    }
}
