/*
 * Holds a text label with a usage count and an int id. acquire and release change the count by one
 * and persist the tag through PhoneBookGroupManager.updateGroup. Only the optional text and the
 * int count are serialized, in that order; the id is set separately through setId.
 */
package com.obtevio.database;

import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

public final class Tag
{
    private String text;

    private int count;
    
    /**
     * Not written by writeFields and not read by readFields.
     */
    private int id;    

    public final int getCount()
    {
        return this.count;
    }

    public static Tag create(String text, int count)
    {
        Tag tag = null;

        // Any count above 256 makes create return null, so callers must check the result.
        if (count <= 256)
        {
            tag = new Tag();
            tag.text = text;
            tag.count = count;
        }

        return tag;
    }

    public final void readFields(PacketReader reader)
    {
        this.text = reader.readOptionalString();
        this.count = reader.readInt();
    }

    public final void writeFields(PacketWriter writer)
    {
        writer.writeOptionalString(this.text);
        writer.writeInt(this.count);
    }

    public final void setText(String text)
    {
        this.text = text;
    }

    public final int getId()
    {
        return this.id;
    }

    public final void setId(int id)
    {
        this.id = id;
    }

    public final String getText()
    {
        return this.text;
    }

    public final boolean acquire()
    {
        // The check comes before the increment, so a count of 256 still rises to 257 and returns
        // true; the next call then returns false.
        if (this.count <= 256)
        {
            this.count += 1;

            PhoneBookGroupManager.getInstance().updateGroup(this);

            return true;
        }

        return false;
    }

    public final boolean release()
    {
        // At 0 it returns false without persisting, so the count never drops below 0 through
        // release.
        if (this.count == 0)
        {
            return false;
        }

        this.count -= 1;

        PhoneBookGroupManager.getInstance().updateGroup(this);

        return true;
    }
}
