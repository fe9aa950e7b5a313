/*
 * Reads big-endian fields from a byte array or a stream, in the layout PacketWriter produces. Each
 * method catches IOException and returns a fixed default instead (0, -1, null or false), so a
 * short or broken packet does not raise an error, and the default can look like a real value.
 */
package com.obtevio.util;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PacketReader {
    private InputStream input;
    private DataInputStream dataIn;

    public PacketReader(byte[] bytes) {
        this.input = new ByteArrayInputStream(bytes);
        this.dataIn = new DataInputStream(this.input);
    }


    public PacketReader(InputStream in_stream) {
        this.input = in_stream;
        this.dataIn = new DataInputStream(this.input);
    }


    public final byte readByte() {
        try {
            return this.dataIn.readByte();
        } catch (IOException localIOException) {
        }
        return 0;
    }

    /**
     * Reads the flag that writeOptionalString writes: false means null, and true is followed by a
     * UTF string.
     */
    public final String readOptionalString() {
        try {
            if (!this.dataIn.readBoolean()) return null;
            return this.dataIn.readUTF();
        } catch (IOException localIOException) {
        }
        return null;
    }

    public final String readString() {
        try {
            return this.dataIn.readUTF();
        } catch (IOException localIOException) {
        }
        return null;
    }

    public final int readInt() {
        try {
            return this.dataIn.readInt();
        } catch (IOException localIOException) {
        }
        return -1;
    }


    public final long readLong() {
        try {
            return this.dataIn.readLong();
        } catch (IOException localIOException) {
        }
        return -1;
    }


    public final boolean readBoolean() {
        try {
            return this.dataIn.readBoolean();
        } catch (IOException localIOException) {
        }
        return false;
    }

    /**
     * Expects the writeIntArray layout: a flag, a length, then that many ints. A false flag or a
     * negative length gives an empty array; a failed read keeps the values read so far, with zeros
     * in any slots not yet filled.
     */
    public final int[] readIntArray() {
        int[] array = new int[0];
        try {
            if (this.dataIn.readBoolean()) {
                int length = this.dataIn.readInt();
                if (length < 0) {
                    return array;
                }
                // the array grows with the values actually read, not with the announced length
                array = new int[Math.min(length, 16)];
                // With a length of 40 the array starts at 16 slots, grows to 32 at index 16 and to
                // 40 at index 32.
                for (int i = 0; i < length; i++) {
                    int value = this.dataIn.readInt();
                    if (i == array.length) {
                        int[] larger = new int[Math.min(length, array.length * 2)];
                        System.arraycopy(array, 0, larger, 0, array.length);
                        array = larger;
                    }
                    array[i] = value;
                }
            }
        } catch (IOException localIOException) {
        }
        return array;
    }

    /**
     * read() returns the byte as 0–255 and gives -1 at end of stream without throwing, so callers
     * can get -1 here.
     */
    public final int readUnsignedByte() {
        try {
            return this.dataIn.read();
        } catch (IOException localIOException) {

        }
        return 0;
    }

    public final short readShort() {
        try {
            return this.dataIn.readShort();
        } catch (IOException localIOException) {
        }
        return 0;
    }

}
