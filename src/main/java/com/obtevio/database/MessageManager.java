/*
 * Singleton that reads every record of the "Messages" record store into a Vector on first use,
 * sorts it with CommonUtil.quickSort, and then keeps that Vector and the store in step. Message
 * text lives in a second store, "MessageContent", opened lazily by getContentStore. Before a new
 * message gets its own record, message.saveNewText must produce a non-negative text record id.
 * Saving a modified message first saves its topic through TopicManager, and
 * TopicManager.deleteTopic calls back into deleteMessage. The query methods filter only the
 * in-memory Vector and never read the store.
 */
package com.obtevio.database;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.obtevio.util.CommonUtil;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.InboxScreen;

public final class MessageManager
{
    /**
     * Created on the first getInstance call; the constructor does the full store load.
     */
    private static MessageManager instance = null;

    /**
     * The cache that all queries read; saveMessage inserts at index 0, so newly saved messages
     * come first without re-sorting.
     */
    private Vector messages = new Vector();
    private RecordStore messageStore = null;
    private RecordStore contentStore = null;

    private MessageManager()
    {
        RecordEnumeration enumer = null;
        try
        {
            this.messageStore = RecordStore.openRecordStore("Messages", true);

            int count = this.messageStore.getNumRecords();

            // Sized to the record count so loading does not grow the Vector repeatedly.
            this.messages = new Vector(count);

            for (enumer = this.messageStore.enumerateRecords(null, null, false); enumer.hasNextElement();)
            {
                int recordId = enumer.nextRecordId();

                Message record = Message.fromRecord(new PacketReader(this.messageStore.getRecord(recordId)));

                // The store id is attached after parsing, because saveMessage and deleteMessage
                // need it to rewrite or remove this record.
                record.setRecordId(new Integer(recordId));

                this.messages.addElement(record);
            }
        }
        catch (Exception e)
        {
        }
        // Runs even after a failure, so the enumeration is released; any messages loaded before an
        // exception stay in the cache.
        if (enumer != null)
        {
            enumer.destroy();
        }

        // Differs from the sort in getMessagesByTopic only in the fourth argument, -1 here and 1
        // there.
        CommonUtil.quickSort(this.messages, 0, this.messages.size(), -1, 1);
    }

    public static MessageManager getInstance()
    {
        if (instance == null)
        {
            instance = new MessageManager();
        }

        return instance;
    }

    public final synchronized int getFreeSpace()
    {
        try
        {
            // When the store failed to open, the resulting exception is caught and -1 is returned.
            return this.messageStore.getSizeAvailable();
        }
        catch (Exception e)
        {
        }

        return -1;
    }

    /**
     * Returns false when the text is null, the topic save fails, no text record is created or the
     * store write throws. It returns true otherwise, including for a cached message that has no
     * record id, in which case nothing is written.
     */
    public final synchronized boolean saveMessage(Message message)
    {
        if (message.getText() == null)
        {
            return false;
        }

        // The topic is stored before the message, so a topic failure leaves the message unsaved.
        if (message.isModified())
        {
            Topic topic = message.getTopic();

            if ((topic != null) && (!TopicManager.getInstance().saveTopic(topic)))
            {
                return false;
            }
        }

        // Membership uses Vector.contains, so any cached message that compares equal is treated as
        // existing and takes the rewrite branch.
        if (!this.messages.contains(message))
        {
            message.saveNewText();

            // A negative text record id means the text was not stored, so no message record is
            // added.
            if (message.getTextRecordId() < 0)
            {
                return false;
            }

            PacketWriter writer = new PacketWriter();

            message.serialize(writer);

            byte[] data = writer.toByteArray();

            // Locks the store as well as this manager for the duration of the write.
            synchronized (this.messageStore)
            {
                try
                {
                    // The id returned by addRecord becomes the message's record id, used by later
                    // rewrites and deletes.
                    message.setRecordId(new Integer(this.messageStore.addRecord(data, 0, data.length)));
                }
                catch (Exception e)
                {
                    return false;
                }
            }

            this.messages.insertElementAt(message, 0);

            // Raised only on this new-message path, not when an existing record is rewritten.
            InboxScreen.normalLoaded = true;

            return true;
        }
        else if (message.getRecordId() != null)
        {
            // An existing message is rewritten in its current record, so its position in the cache
            // does not change.
            PacketWriter writer = new PacketWriter();

            message.serialize(writer);

            byte[] data = writer.toByteArray();

            synchronized (this.messageStore)
            {
                try
                {
                    this.messageStore.setRecord(message.getRecordId().intValue(), data, 0, data.length);
                }
                catch (Exception e)
                {
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns true without touching the store when the message is not cached. Because removal from
     * the cache happens first, a store failure returns false with the message already gone from
     * the cache.
     */
    public final synchronized boolean deleteMessage(Message message)
    {
        if (!this.messages.removeElement(message))
        {
            return true;
        }

        if (message.getRecordId() != null)
        {
            synchronized (this.messageStore)
            {
                try
                {
                    this.messageStore.deleteRecord(message.getRecordId().intValue());

                    // The text record is deleted only after the message record succeeds; if the
                    // message delete throws, both the text record and the type change are skipped.
                    MessageManager.getInstance().getContentStore().deleteRecord(message.getTextRecordId());

                    // Type 4 matches none of the filters in getSortedMessages, getSentMessages or
                    // getDraftMessages.
                    message.setMessageType(4);
                }
                catch (Exception e)
                {
                    return false;
                }

            }
        }

        return true;
    }

    /**
     * Takes only types 0 and 1. For a cache of a0, b1, c0, d1, result is a0, c0 and prioritized is
     * b1, d1; inserting b1 at 0 and d1 at 1 gives b1, d1, a0, c0.
     */
    public final Vector getSortedMessages()
    {
        Vector result = new Vector();
        Vector prioritized = new Vector();

        for (Enumeration enumeration = this.messages.elements(); enumeration.hasMoreElements();)
        {
            Message message = (Message) enumeration.nextElement();

            if (message.getMessageType() == 0)
            {
                result.addElement(message);
            }

            if (message.getMessageType() == 1)
            {
                prioritized.addElement(message);
            }
        }

        int i = 0;

        // messages of type 1 are placed ahead of those of type 0
        for (Enumeration prioritizedEnumeration = prioritized.elements(); prioritizedEnumeration.hasMoreElements();)
        {
            // The rising index keeps the type 1 messages in their cache order.
            result.insertElementAt(prioritizedEnumeration.nextElement(), i++);
        }

        return result;
    }

    public final Vector getSentMessages()
    {
        Vector result = new Vector();

        for (Enumeration enumeration = this.messages.elements(); enumeration.hasMoreElements();)
        {
            Message message = (Message) enumeration.nextElement();

            if (message.getMessageType() == 3)
                result.addElement(message);
        }

        return result;
    }

    public final Vector getDraftMessages()
    {
        Vector result = new Vector();

        for (Enumeration enumeration = this.messages.elements(); enumeration.hasMoreElements();)
        {
            Message message = (Message) enumeration.nextElement();

            if (message.getMessageType() == 2)
            {
                result.addElement(message);
            }
        }

        return result;
    }

    /**
     * Messages without a topic never match.
     */
    public final Vector getMessagesByTopic(long topicId)
    {
        // A new Vector is built on every call, so callers may delete messages while iterating it.
        Vector result = new Vector();

        for (Enumeration enumeration = this.messages.elements(); enumeration.hasMoreElements();)
        {
            Message message = (Message) enumeration.nextElement();

            Topic topic = message.getTopic();

            if ((topic != null) && (topic.getId() == topicId))
            {
                result.addElement(message);
            }
        }

        CommonUtil.quickSort(result, 0, result.size(), 1, 1);

        return result;
    }

    /**
     * Counts across the whole cache for any type value; an unused type simply yields 0.
     */
    public final int countMessages(int messageType)
    {
        int i = 0;

        for (Enumeration enumeration = this.messages.elements(); enumeration.hasMoreElements();)
        {
            Message message = (Message) enumeration.nextElement();

            if (message.getMessageType() == messageType)
            {
                i++;
            }
        }

        return i;
    }

    protected final RecordStore getContentStore()
    {
        // If opening throws, the field stays null and the open is retried on the next call, and
        // the caller receives null in the meantime.
        if (this.contentStore == null)
        {
            try
            {
                this.contentStore = RecordStore.openRecordStore("MessageContent", true);
            }
            catch (Exception e)
            {
            }
        }

        return this.contentStore;
    }
}
