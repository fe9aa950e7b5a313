package com.obtevio.database;

import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

/**
 * A conversation with one contact; the id comes from the server. The slot is its record id in
 * TopicManager's store.
 */
public final class Topic implements Sortable {

    private long id;

    private Contact contact;

    /**
     * 0 when unused, so TopicManager.getActiveTopics purges it.
     */
    private long lastUsed;

    private int useCount;

    private Integer slot;

    public Topic(long id, Contact contact) {
        this.id = id;
        this.contact = contact;
    }

    /**
     * Order must match writeRecord: id, contact reference, last used, use count.
     */
    public static Topic fromRecord(PacketReader reader) {
        Topic topic = new Topic(reader.readLong(), Contact.readRef(reader));
        topic.lastUsed = reader.readLong();
        topic.useCount = reader.readInt();
        return topic;
    }

    public final void writeRecord(PacketWriter writer) {
        Contact.writeRef(writer.writeLong(this.id), this.contact);
        writer.writeLong(this.lastUsed).writeInt(this.useCount);
    }

    public final long getId() {
        return this.id;
    }

    public final Contact getContact() {
        return this.contact;
    }

    /**
     * Inbox row, for example "Alice(3)".
     */
    public final String getLabel() {
        return Contact.nameOf(this.contact) + "(" + this.useCount + ")";
    }

    public final Integer getSlot() {
        return this.slot;
    }

    public final void setSlot(Integer slot) {
        this.slot = slot;
    }

    public final boolean hasLastUsed() {
        return this.lastUsed > 0;
    }

    public final int getUseCount() {
        return this.useCount;
    }

    /**
     * A message joins: one more use, last used no earlier than its time.
     */
    final void use(long time) {
        this.useCount++;
        this.lastUsed = Math.max(this.lastUsed, time);
    }

    /**
     * A message leaves; the last one takes the last-used time with it.
     */
    final void release() {
        if (--this.useCount <= 0) {
            this.lastUsed = 0;
        }
    }

    public final Object getSortKey() {
        return new Long(this.lastUsed);
    }
}
