/*
 * Singleton that loads every record of the "topics" store into a Hashtable keyed by the topic id
 * as a Long, and records each topic's store record id as its slot. saveTopic adds a record for an
 * unknown id or rewrites the cached topic's record. deleteTopic takes the topic out of the table,
 * deletes its messages through MessageManager and then deletes its record. getActiveTopics returns
 * the topics that have a last-used value, sorted, and purges unused topics along the way.
 */
package com.obtevio.database;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

import com.obtevio.util.CommonUtil;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.InboxScreen;

public final class TopicManager
{
    private static TopicManager instance = null;

    private RecordStore store = null;

    private Hashtable topicsById = new Hashtable();

    private TopicManager()
    {
        RecordEnumeration enumer = null;
        try
        {
            this.store = RecordStore.openRecordStore("topics", true);

            // Presized at 20 entries above the record count.
            this.topicsById = new Hashtable(this.store.getNumRecords() + 20);

            for (enumer = this.store.enumerateRecords(null, null, false); enumer.hasNextElement();)
            {
                int recordId = enumer.nextRecordId();

                byte[] record = this.store.getRecord(recordId);

                Topic topic;
                (topic = Topic.fromRecord(new PacketReader(record))).setSlot(new Integer(recordId));
                // If two records carry the same id, the later one replaces the earlier in the
                // table, and the earlier record is no longer tracked.
                this.topicsById.put(new Long(topic.getId()), topic);
            }
        }
        catch (Exception e)
        {
        }
        if (enumer != null)
        {
            enumer.destroy();
        }
    }

    public static TopicManager getInstance()
    {
        if (instance == null)
        {
            instance = new TopicManager();
        }

        return instance;
    }

    /**
     * A topic whose id is unknown gets a new record. A known id rewrites the record of the cached
     * instance, and when that instance has no slot nothing is written, yet the call still returns
     * true.
     */
    public final synchronized boolean saveTopic(Topic topic)
    {
        long topicId = topic.getId();

        Topic topic2;

        if ((topic2 = (Topic) this.topicsById.get(new Long(topicId))) == null)
        {
            PacketWriter writer = new PacketWriter();

            topic.writeRecord(writer);

            byte[] data = writer.toByteArray();

            try
            {
                topic.setSlot(new Integer(this.store.addRecord(data, 0, data.length)));
            }
            catch (Exception e)
            {
                return false;
            }

            this.topicsById.put(new Long(topic.getId()), topic);
        }
        else if (topic2.getSlot() != null)
        {
            PacketWriter writer = new PacketWriter();

            // Serializes the cached instance, not the argument, so a different object with the
            // same id has its own field values left unwritten.
            topic2.writeRecord(writer);

            byte[] data = writer.toByteArray();

            try
            {
                this.store.setRecord(topic2.getSlot().intValue(), data, 0, data.length);
            }
            catch (Exception e)
            {
                return false;
            }
        }

        // Raised on both branches that reach here, including when no write happened.
        InboxScreen.topicLoaded = true;
        return true;
    }

    public final synchronized boolean deleteTopic(Topic topic)
    {
        long id = topic.getId();

        Topic removed;

        // An unknown id makes the call return true with no work. The topic leaves the table before
        // its messages are deleted, so a later failure returns false with the topic already out of
        // the table.
        if ((removed = (Topic) this.topicsById.remove(new Long(id))) != null)
        {
            // getMessagesByTopic returns a fresh Vector, so deleteMessage can change the message
            // cache while this loop runs.
            Vector messages = MessageManager.getInstance().getMessagesByTopic(removed.getId());

            for (Enumeration enumeration = messages.elements(); enumeration.hasMoreElements();)
            {
                Message message = (Message) enumeration.nextElement();

                if (!MessageManager.getInstance().deleteMessage(message))
                {
                    return false;
                }
            }

            if (removed.getSlot() != null)
            {
                try
                {
                    this.store.deleteRecord(removed.getSlot().intValue());
                }
                catch (Exception e)
                {
                    return false;
                }
            }
        }

        return true;
    }

    public final Topic getTopic(long id)
    {
        return (Topic) this.topicsById.get(new Long(id));
    }

    public final Vector getActiveTopics()
    {
        Vector topics = new Vector(this.topicsById.size());
        Enumeration enumer = this.topicsById.elements();
        while (enumer.hasMoreElements())
        {
            Topic topic;
            // Topics that have a last-used value are kept. Those without one are deleted only when
            // their use count is at most 0, and any others are neither returned nor deleted.
            if ((topic = (Topic) enumer.nextElement()).hasLastUsed())
            {
                topics.addElement(topic);
            }
            else if (topic.getUseCount() <= 0)
            {
                // unused topics are purged along the way
                deleteTopic(topic);
            }
        }
        // Uses the same sort arguments, 1 and 1, that MessageManager.getMessagesByTopic uses.
        CommonUtil.quickSort(topics, 0, topics.size(), 1, 1);
        return topics;
    }

    public final void deleteAllTopics()
    {
        Enumeration enumer = this.topicsById.elements();
        while (enumer.hasMoreElements())
        {
            // The result of deleteTopic is ignored, so a failed deletion does not stop the loop
            // and is not reported.
            deleteTopic((Topic)enumer.nextElement());
        }
    }
}
