/*
 * Holds a post's id, title, body, time, reply count, author and author id, along with a read state
 * and a Category object. The Category is looked up by id through GroupMessageManager.getGroup in
 * both create and readFields, while writeFields writes back only that category's id. setReplyCount
 * and markRead send the post back to GroupMessageManager.updateMessage only when they change
 * something, and markRead also lowers the category's unread count through removeUnread. getSortKey
 * returns the time boxed as a Long.
 */
package com.obtevio.database;

import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

/**
 * A group-talk topic, ordered by its post time. Its record id is its place in GroupMessageManager's
 * topic store.
 */
public final class Post implements Sortable {

    /**
     * -1 until read or create supplies the real id.
     */
    private long id = -1;

    private String title;

    private String body;

    private long time = -1;

    private int replyCount;

    /**
     * isRead is true only for 0, and markRead acts only on 1, so the default -1 counts as unread
     * yet cannot be marked read.
     */
    private byte readState = -1;

    /**
     * Kept outside the serialized fields; read and setRecordId supply it.
     */
    private int recordId;

    /**
     * writeFields calls getId on this object, so it must be non-null whenever the post is written.
     */
    private Category category;
    
    private String author;

    private long authorId;

    private Post() {
    }

    /**
     * The record id is not part of the record; the caller supplies it.
     */
    protected static Post read(PacketReader reader, int recordId) {
        Post message;
        (message = new Post()).readFields(reader);
        message.recordId = recordId;
        return message;
    }

    protected static Post create(long id, String title,
            String body, long categoryId, long time, int replyCount, String author,
            long authorId, byte readState) {
        Post message = null;

        (message = new Post()).id = id;
        message.title = title;
        message.body = body;
        // The id is resolved to an object at creation, so the post holds a reference rather than
        // the raw category id.
        message.category = GroupMessageManager.getInstance().getGroup(
                new Long(categoryId));
        message.time = time;
        message.replyCount = replyCount;
        message.author = author;
        message.authorId = authorId;
        message.readState = readState;

        return message;
    }

    /**
     * Order must match writeFields exactly: id, title, body, time, reply count, category id, author,
     * author id, read state.
     */
    private void readFields(PacketReader reader) {
        this.id = reader.readLong();
        this.title = reader.readOptionalString();
        this.body = reader.readOptionalString();
        this.time = reader.readLong();
        this.replyCount = reader.readInt();
        // The group is looked up during parsing, so each post read triggers one getGroup call.
        this.category = GroupMessageManager.getInstance().getGroup(new Long(reader.readLong()));
        this.author = reader.readOptionalString();
        this.authorId = reader.readLong();
        this.readState = reader.readByte();
    }

    /**
     * Nine fields, in exactly the order readFields reads them.
     */
    public final void writeFields(PacketWriter writer) {
        writer.writeLong(this.id);
        writer.writeOptionalString(this.title);
        writer.writeOptionalString(this.body);
        writer.writeLong(this.time);
        writer.writeInt(this.replyCount);
        writer.writeLong(this.category.getId().longValue());
        writer.writeOptionalString(this.author);
        writer.writeLong(this.authorId);
        writer.writeByte(this.readState);
    }

    public final long getId() {
        return this.id;
    }

    public final String getTitle() {
        return this.title;
    }

    public final String getBody() {
        return this.body;
    }

    public final long getTime() {
        return this.time;
    }

    public final int getReplyCount() {
        return this.replyCount;
    }

    /**
     * Persisted only when the count actually changes.
     */
    public final void setReplyCount(int replyCount) {
        // An equal count returns without an updateMessage call, so there is no store write.
        if (replyCount != this.replyCount) {
            this.replyCount = replyCount;
            GroupMessageManager.getInstance().updateMessage(this);
        }
        
    }

    protected final int getRecordId() {
        return this.recordId;
    }

    protected final void setRecordId(int recordId) {
        this.recordId = recordId;
    }

    public final Category getCategory() {
        return this.category;
    }

    public final String getAuthor() {
        return this.author;
    }
    
    /**
     * Moves state 1 to 0, lowers the category's unread count, then persists the message. Any
     * other state is left alone.
     */
    public final void markRead() {
        // A second call finds state 0 and does nothing, so the category's unread count drops at
        // most once per post.
        if (this.readState == 1) {
            this.readState = 0;
            GroupMessageManager.getInstance().removeUnread(this.category);
            GroupMessageManager.getInstance().updateMessage(this);
        }
    }

    public final boolean isRead() {
        if (this.readState == 0) {
            return true;
        }
        return false;
    }

    /**
     * Returned as a Long to fit the Object-typed Sortable key.
     */
    public final Object getSortKey() {
        return new Long(this.time);
    }
}
