/*
 * Holds a group's name, boxed id and two counters, one for topics and one for unread posts, either
 * built fresh by create or parsed from a PacketReader by read. writeFields emits the same four
 * values in the order readFields consumes them: optional name, long id, int topic count and int
 * unread count. The store record id travels beside those fields, set by read or setRecordId and
 * never written. Every counter method changes the value first and then passes the whole object to
 * GroupMessageManager.updateGroup.
 */
package com.obtevio.database;

import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

/**
 * A group-talk group with its topic and unread counters. Each counter change is persisted through
 * GroupMessageManager.
 */
public final class Category
{
    private String name;

    /**
     * Boxed, so writeFields unboxes it and needs a non-null value; create stores whatever it is
     * given.
     */
    private Long id;

    /**
     * Not among the serialized fields; it only locates this group's record for later updates.
     */
    private int recordId;

    private int topicCount;

    private int unreadCount;

    public final String getName()
    {
        return this.name;
    }

    public final Long getId()
    {
        return this.id;
    }

    protected final int getRecordId()
    {
        return this.recordId;
    }

    protected final void setRecordId(int recordId)
    {
        this.recordId = recordId;
    }

    private Category()
    {
    }

    /**
     * The record id is not part of the record; the caller supplies it.
     */
    public static Category read(PacketReader reader, int recordId)
    {
        Category group = new Category();

        group.readFields(reader);

        // Set after readFields, because the record bytes carry no record id.
        group.recordId = recordId;

        return group;
    }

    public static Category create(String name, Long id)
    {
        Category group = new Category();

        group.id = id;
        group.name = name;
        group.topicCount = 0;
        group.unreadCount = 0;

        return group;
    }

    private void readFields(PacketReader reader)
    {
        this.name = reader.readOptionalString();
        this.id = new Long(reader.readLong());
        this.topicCount = reader.readInt();
        this.unreadCount = reader.readInt();
    }

    /**
     * The field order must stay identical to readFields, or stored groups will be read back
     * shifted.
     */
    public final void writeFields(PacketWriter writer)
    {
        writer.writeOptionalString(this.name);
        writer.writeLong(this.id.longValue());
        writer.writeInt(this.topicCount);
        writer.writeInt(this.unreadCount);
    }

    public final int getTopicCount()
    {
        return this.topicCount;
    }

    public final void decrementTopicCount()
    {
        // There is no lower bound, so a decrement at 0 stores -1.
        this.topicCount -= 1;

        GroupMessageManager.getInstance().updateGroup(this);
    }

    public final void incrementTopicCount()
    {
        this.topicCount += 1;

        GroupMessageManager.getInstance().updateGroup(this);
    }

    public final int getUnreadCount()
    {
        return this.unreadCount;
    }

    /**
     * Protected, so callers are limited to this package and subclasses; the unread counter is
     * changed only through these two methods.
     */
    protected final void decrementUnread()
    {
        this.unreadCount -= 1;

        GroupMessageManager.getInstance().updateGroup(this);
    }

    protected final void incrementUnread()
    {
        this.unreadCount += 1;

        GroupMessageManager.getInstance().updateGroup(this);
    }
}
