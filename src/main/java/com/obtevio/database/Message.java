package com.obtevio.database;

import javax.microedition.rms.RecordStore;

import com.obtevio.util.CommonUtil;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

/**
 * A private message. Types: 0 read, 1 unread, 2 draft, 3 sent, 4 deleted. Its text is a record
 * of MessageManager's content store.
 */
public final class Message implements Sortable {

    private int type;

    private long timestamp;

    private long messageId;

    private int textRecordId = -1;

    private String text;

    private Contact contact;

    private Topic topic;

    private Integer recordId;

    /**
     * The topic changed since the last save, so MessageManager saves the topic first.
     */
    private boolean modified;

    private Message() {
    }

    /**
     * Not saved yet, stamped now.
     */
    public static Message create(String text, int type) {
        Message message = new Message();
        message.text = text;
        message.type = type;
        message.timestamp = System.currentTimeMillis();
        return message;
    }

    /**
     * Order must match serialize: type, time, server id, text record id, contact reference, topic
     * id (0 for none).
     */
    public static Message fromRecord(PacketReader reader) {
        Message message = new Message();
        message.type = reader.readByte();
        message.timestamp = reader.readLong();
        message.messageId = reader.readLong();
        message.textRecordId = reader.readInt();
        message.contact = Contact.readRef(reader);
        long topicId = reader.readLong();
        if (topicId > 0) {
            message.topic = TopicManager.getInstance().getTopic(topicId);
        }
        return message;
    }

    public final void serialize(PacketWriter writer) {
        this.modified = false;
        writer.writeByte(this.type).writeLong(this.timestamp).writeLong(this.messageId)
                .writeInt(this.textRecordId);
        Contact.writeRef(writer, this.contact);
        writer.writeLong(this.topic == null ? 0 : this.topic.getId());
    }

    public final Integer getRecordId() {
        return this.recordId;
    }

    public final void setRecordId(Integer recordId) {
        this.recordId = recordId;
    }

    public final int getTextRecordId() {
        return this.textRecordId;
    }

    /**
     * Adds the text record; the id stays -1 when that fails.
     */
    public final void saveNewText() {
        byte[] data = new PacketWriter().writeString(this.text).toByteArray();
        try {
            this.textRecordId = content().addRecord(data, 0, data.length);
        } catch (Exception e) {
            this.textRecordId = -1;
        }
    }

    /**
     * Loaded from the content store on first use.
     */
    public final String getText() {
        if (this.text == null && this.textRecordId >= 0) {
            try {
                this.text = new PacketReader(content().getRecord(this.textRecordId)).readString();
            } catch (Exception e) {
            }
        }
        return this.text;
    }

    /**
     * A stored message rewrites its text record.
     */
    public final void setText(String text) {
        this.text = text;
        if (this.textRecordId >= 0) {
            byte[] data = new PacketWriter().writeString(text).toByteArray();
            try {
                content().setRecord(this.textRecordId, data, 0, data.length);
            } catch (Exception e) {
            }
        }
    }

    private static RecordStore content() {
        return MessageManager.getInstance().getContentStore();
    }

    public final Contact getContact() {
        return this.contact;
    }

    public final void setContact(Contact contact) {
        this.contact = contact;
    }

    public final String getContactName() {
        return Contact.nameOf(this.contact);
    }

    public final Topic getTopic() {
        return this.topic;
    }

    /**
     * The topic TopicManager holds for that id is used if there is one. It counts this message;
     * the previous topic stops counting it.
     */
    public final void setTopic(Topic topic) {
        if (topic != null) {
            Topic held = TopicManager.getInstance().getTopic(topic.getId());
            if (held != null) {
                topic = held;
            }
        }
        if (topic == this.topic) {
            return;
        }
        if (topic != null) {
            topic.use(this.timestamp);
        }
        if (this.topic != null) {
            release(this.topic);
        }
        this.topic = topic;
        this.modified = true;
    }

    /**
     * Saved only while TopicManager still holds that very topic.
     */
    private static void release(Topic topic) {
        topic.release();
        if (TopicManager.getInstance().getTopic(topic.getId()) == topic) {
            TopicManager.getInstance().saveTopic(topic);
        }
    }

    public final boolean isModified() {
        return this.modified;
    }

    public final long getMessageId() {
        return this.messageId;
    }

    public final void setMessageId(long id) {
        this.messageId = id;
    }

    public final int getMessageType() {
        return this.type;
    }

    /**
     * Type 4 (deleted) takes the message out of its topic's count.
     */
    public final void setMessageType(int type) {
        this.type = type;
        if (type == 4 && this.topic != null) {
            release(this.topic);
        }
    }

    public final long getTimestamp() {
        return this.timestamp;
    }

    public final void setTimestamp(long time) {
        this.timestamp = time;
    }

    public final String getTimeText() {
        return CommonUtil.formatDate(this.timestamp) + " " + CommonUtil.formatTime(this.timestamp);
    }

    /**
     * List row; "*" marks an unread message.
     */
    public final String getTitle() {
        return (this.type == 1 ? "*" : "") + getContactName() + " " + CommonUtil.formatTime(this.timestamp);
    }

    public final void markRead() {
        if (this.type == 1) {
            this.type = 0;
            MessageManager.getInstance().saveMessage(this);
        }
    }

    public final Object getSortKey() {
        return new Long(this.timestamp);
    }
}
