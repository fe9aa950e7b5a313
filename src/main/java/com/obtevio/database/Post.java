package com.obtevio.database;

import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

/**
 * A message placed in a numbered folder, ordered by its key.
 */
public final class Post implements Sortable {

    private long id = -1;

    private String title;

    private String body;

    private long key = -1;

    private int status;

    /**
     * Only state 1 can be marked read, and only state 0 counts as read, so the default -1 is
     * neither.
     */
    private byte readState = -1;

    private int folder;

    private Category category;
    
    private String note;

    private long timestamp;

    private Post() {
    }

    /**
     * The folder is not part of the record; the caller supplies it.
     */
    protected static Post read(PacketReader reader, int folderId) {
        Post message;
        (message = new Post()).readFields(reader);
        message.folder = folderId;
        return message;
    }

    protected static Post create(long id, String title,
            String body, long categoryId, long key, int status, String note,
            long timestamp, byte readState) {
        Post message = null;

        (message = new Post()).id = id;
        message.title = title;
        message.body = body;
        message.category = GroupMessageManager.getInstance().getGroup(
                new Long(categoryId));
        message.key = key;
        message.status = status;
        message.note = note;
        message.timestamp = timestamp;
        message.readState = readState;

        return message;
    }

    /**
     * Order must match writeFields exactly: id, title, body, key, status, category id, note,
     * timestamp, read state.
     */
    private void readFields(PacketReader reader) {
        this.id = reader.readLong();
        this.title = reader.readOptionalString();
        this.body = reader.readOptionalString();
        this.key = reader.readLong();
        this.status = reader.readInt();
        this.category = GroupMessageManager.getInstance().getGroup(new Long(reader.readLong()));
        this.note = reader.readOptionalString();
        this.timestamp = reader.readLong();
        this.readState = reader.readByte();
    }

    public final void writeFields(PacketWriter writer) {
        writer.writeLong(this.id);
        writer.writeOptionalString(this.title);
        writer.writeOptionalString(this.body);
        writer.writeLong(this.key);
        writer.writeInt(this.status);
        // Writing needs a category, since only its id is stored and the category is looked up
        // again on read.
        writer.writeLong(this.category.getId().longValue());
        writer.writeOptionalString(this.note);
        writer.writeLong(this.timestamp);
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

    public final long getKey() {
        return this.key;
    }

    public final int getStatus() {
        return this.status;
    }

    /**
     * Persisted only when the status actually changes.
     */
    public final void setStatus(int status) {
        if (status != this.status) {
            this.status = status;
            GroupMessageManager.getInstance().updateMessage(this);
        }
        
    }

    protected final int getFolder() {
        return this.folder;
    }

    protected final void setFolder(int folder) {
        this.folder = folder;
    }

    public final Category getCategory() {
        return this.category;
    }

    public final String getNote() {
        return this.note;
    }
    
    /**
     * Moves state 1 to 0, lowers the category's pending count, then persists the message. Any
     * other state is left alone.
     */
    public final void markRead() {
        if (this.readState == 1) {
            this.readState = 0;
            GroupMessageManager.getInstance().removePending(this.category);
            GroupMessageManager.getInstance().updateMessage(this);
        }
    }

    public final boolean isRead() {
        if (this.readState == 0) {
            return true;
        }
        return false;
    }

    public final Object getSortKey() {
        return new Long(this.key);
    }
}
