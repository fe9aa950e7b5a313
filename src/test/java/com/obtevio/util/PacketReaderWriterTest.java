/*
 * Checks PacketWriter and PacketReader together: the values the writer substitutes (0 for a long
 * of -1, an empty string for null), the fallbacks the reader returns once the bytes run out, and
 * how int arrays are read. Some packets are built field by field, as a true flag, a count and the
 * values, so that short or negative counts can be tested.
 */
package com.obtevio.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PacketReaderWriterTest {
    @Test
    public void writerSendsZeroForMinusOneAndEmptyForNull() {
        // writeLong(-1) goes out as 0, while -2 comes through as written.
        PacketReader r = new PacketReader(new PacketWriter().writeLong(-1).writeLong(-2).writeString(null)
                .writeOptionalString(null).toByteArray());
        assertEquals(0, r.readLong());
        assertEquals(-2, r.readLong());
        assertEquals("", r.readString());
        assertNull(r.readOptionalString());
        // All bytes are used up by now, so this is the end-of-data value.
        assertEquals(-1, r.readUnsignedByte());
    }

    @Test
    public void readPastTheEndGivesFallbacks() {
        // The single byte 0xFE read unsigned is 254; every read after it is past the end.
        PacketReader r = new PacketReader(new byte[] {(byte) 0xFE});
        assertEquals(254, r.readUnsignedByte());
        assertEquals(-1, r.readUnsignedByte());
        // The fallbacks differ by type: 0 for byte and short, -1 for int, long and unsigned byte,
        // null for both string reads, false for boolean and an empty int array.
        assertEquals(0, r.readByte());
        assertEquals(0, r.readShort());
        assertEquals(-1, r.readInt());
        assertEquals(-1, r.readLong());
        assertNull(r.readString());
        assertNull(r.readOptionalString());
        assertFalse(r.readBoolean());
        assertEquals(0, r.readIntArray().length);
    }

    @Test
    public void readIntArrayGrowsAndKeepsWhatWasRead() {
        int[] forty = new int[40];
        for (int i = 0; i < forty.length; i++) {
            // Forty distinct values, negative first (-7) and up to 38,993, written and read back
            // unchanged.
            forty[i] = i * 1000 - 7;
        }
        assertArrayEquals(forty, new PacketReader(new PacketWriter().writeIntArray(forty).toByteArray()).readIntArray());
        // announced 5, only 3 values came
        byte[] partial = new PacketWriter().writeBoolean(true).writeInt(5).writeInt(1).writeInt(2).writeInt(3).toByteArray();
        // The array has the announced length, and the two values that never came are 0.
        assertArrayEquals(new int[] {1, 2, 3, 0, 0}, new PacketReader(partial).readIntArray());
        byte[] negative = new PacketWriter().writeBoolean(true).writeInt(-3).writeInt(1).toByteArray();
        // A negative count gives an empty array, not an exception.
        assertEquals(0, new PacketReader(negative).readIntArray().length);
        assertEquals(0, new PacketReader(new PacketWriter().writeIntArray(null).toByteArray()).readIntArray().length);
    }
}
