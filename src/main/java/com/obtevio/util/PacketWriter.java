/*
 * Builds a request payload in memory as big-endian binary through a DataOutputStream over a byte
 * buffer. Each write returns this so calls can chain, swallows IOException, and toByteArray
 * returns everything written so far.
 */
package com.obtevio.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class PacketWriter {
    private ByteArrayOutputStream buffer;
    private DataOutputStream out;

    public PacketWriter() {
        this.buffer = new ByteArrayOutputStream();
        this.out = new DataOutputStream(this.buffer);
    }

    public final PacketWriter writeByte(int value) {
        try {
            this.out.writeByte(value);
        } catch (IOException ex) {
        }
        return this;
    }

    public final PacketWriter writeOptionalString(String str) {
        try {
            if (str != null) {
                this.out.writeBoolean(true);
                this.out.writeUTF(str);
            } else {
                this.out.writeBoolean(false);
            }
        } catch (IOException ex) {
        }
        return this;
    }

    /**
     * Null goes out as an empty string, so the reader gets "" and not null; writeOptionalString
     * uses a flag to keep null distinct.
     */
    public final PacketWriter writeString(String str) {
        try {
            this.out.writeUTF(str == null ? "" : str);
        } catch (IOException localIOException) {
        }
        return this;
    }

    public final PacketWriter writeInt(int value) {
        try {
            this.out.writeInt(value);
        } catch (IOException localIOException) {
        }
        return this;
    }

    /**
     * A value of -1 goes out as 0, so -1 never reaches the receiver; every other value is written
     * unchanged.
     */
    public final PacketWriter writeLong(long value) {
        try {
            if (value == -1L) {
                this.out.writeLong(0L);
            } else
                this.out.writeLong(value);
        } catch (IOException localIOException) {
        }
        return this;
    }


    public final PacketWriter writeBoolean(boolean value) {
        try {
            this.out.writeBoolean(value);
        } catch (IOException localIOException) {
        }
        return this;
    }

    /**
     * A null array writes only a false flag; otherwise true, the length and each element follow,
     * matching readIntArray.
     */
    public final PacketWriter writeIntArray(int[] array) {
        try {
            if (array != null) {
                this.out.writeBoolean(true);
                this.out.writeInt(array.length);
                for (int i = 0; i < array.length; i++)
                    this.out.writeInt(array[i]);
            } else {
                this.out.writeBoolean(false);
            }
        } catch (IOException localIOException) {
        }
        return this;
    }

    public final byte[] toByteArray() {
        return this.buffer.toByteArray();
    }
}
