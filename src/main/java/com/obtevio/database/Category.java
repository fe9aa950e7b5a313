package com.obtevio.database;

import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

/**
 * A message category with unread and pending counters. Each counter change is persisted through
 * GroupMessageManager.
 */
public final class Category
{
    private String name;

    private Long id;

    private int position;

    private int unread;

    private int pendingCount;

    public final String getName()
    {
        return this.name;
    }

    public final Long getId()
    {
        return this.id;
    }

    protected final int getPosition()
    {
        return this.position;
    }

    protected final void setPosition(int position)
    {
        this.position = position;
    }

    private Category()
    {
    }

    /**
     * The position is not part of the record; the caller supplies it.
     */
    public static Category read(PacketReader reader, int position)
    {
        Category group = new Category();

        group.readFields(reader);

        group.position = position;

        return group;
    }

    public static Category create(String name, Long id)
    {
        Category group = new Category();

        group.id = id;
        group.name = name;
        group.unread = 0;
        group.pendingCount = 0;

        return group;
    }

    /**
     * Order must match writeFields. Writing needs a non-null id.
     */
    private void readFields(PacketReader reader)
    {
        this.name = reader.readOptionalString();
        this.id = new Long(reader.readLong());
        this.unread = reader.readInt();
        this.pendingCount = reader.readInt();
    }

    public final void writeFields(PacketWriter writer)
    {
        writer.writeOptionalString(this.name);
        writer.writeLong(this.id.longValue());
        writer.writeInt(this.unread);
        writer.writeInt(this.pendingCount);
    }

    public final int getUnreadCount()
    {
        return this.unread;
    }

    /**
     * There is no lower bound here, so a count can go negative if decremented past zero.
     */
    public final void decrementUnread()
    {
        this.unread -= 1;

        GroupMessageManager.getInstance().updateGroup(this);
    }

    public final void incrementUnread()
    {
        this.unread += 1;

        GroupMessageManager.getInstance().updateGroup(this);
    }

    public final int getPendingCount()
    {
        return this.pendingCount;
    }

    protected final void decrementPending()
    {
        this.pendingCount -= 1;

        GroupMessageManager.getInstance().updateGroup(this);
    }

    protected final void incrementPending()
    {
        this.pendingCount += 1;

        GroupMessageManager.getInstance().updateGroup(this);
    }
}
