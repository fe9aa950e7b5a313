package com.obtevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obtevio.database.GroupMessageManager;
import com.obtevio.database.Post;
import com.obtevio.network.Request;
import com.obtevio.operation.MessageSyncOperation;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.PhoneBookScreen;
import com.obtevio.view.TopicScreen;

/** Job 9, Group Talk: a second member (a raw client) shares the group "Hikers" with the phone. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GroupTalkTest {
    /**
     * Static because one test sets them and later tests use them.
     */
    static Peer bert;
    static long hikers, trail;

    @BeforeClass
    public static void signUp() throws Exception {
        Phone.start();
        Phone.signUp("13710000901", "Gina");
        bert = new Peer("8613710000902", "Bert");
        // The status byte is skipped and the following long is kept as the group id for all later
        // tests.
        PacketReader r = bert.send(new PacketWriter().writeByte(109).writeString("Hikers"));
        r.readByte();
        hikers = r.readLong();
        // a group the phone holds that the user is no member of
        GroupMessageManager.getInstance().getOrAddGroup("Ghost", 4242);
        Phone.select("Group Talk");
        Phone.await("Group Talk screen", () -> Phone.current() instanceof PhoneBookScreen);
    }

    @Test
    public void a_joinGroupByName() throws Exception {
        Phone.command("Join Group");
        // Typed and then cancelled, so "Cancelled" must not appear among the rows checked later.
        Phone.write("Cancelled");
        Phone.command("Cancel"); // joins nothing
        Phone.await("Group Talk screen", () -> Phone.current() instanceof PhoneBookScreen);
        Phone.command("Join Group");
        Phone.write("Hikers");
        Phone.command("OK");
        shows("Ghost\nHikers\n");
        assertEquals("Hikers", GroupMessageManager.getInstance().getGroup(new Long(hikers)).getName());
    }

    @Test
    public void b_topicOfOthersArrives() throws Exception {
        // A topic with parent 0 in Hikers; the reply's status must be 0, one long is skipped and
        // the next is the topic id.
        PacketReader r = bert.send(new PacketWriter().writeByte(106).writeLong(0).writeLong(hikers)
                .writeString("Trail").writeString("Hello from Bert"));
        assertEquals(0, r.readByte());
        r.readLong();
        trail = r.readLong();
        // Going by these expectations, "(1/1)" is unread over total, "*" marks an unread topic and
        // "(0)" its reply count.
        shows("Ghost\nHikers(1/1)\n  *Trail(0)\n");
    }

    @Test
    public void c_postTopic() throws Exception {
        Phone.point("Hikers", null);
        Phone.command("Post");
        Phone.write("Plans");
        Phone.command("OK");
        Phone.write("Meet at nine");
        Phone.command("OK");
        shows("Ghost\nHikers(1/2)\n  *Trail(0)\n  Plans(0)\n");
        // The phone's own topic is expected as element 0 of the group's list.
        assertEquals("Meet at nine", ((Post) GroupMessageManager.getInstance().getMessagesByGroup(hikers).elementAt(0)).getBody());
    }

    @Test
    public void d_readTopic() throws Exception {
        Phone.point("Hikers", "*Trail");
        Phone.command("Select");
        // MessageSyncOperation passes the sender phone of the 101 topic entry as the author
        Phone.await("Author: 8613710000902");
        assertTrue(Phone.text(Phone.current()).indexOf("Hello from Bert") > 0);
        assertTrue(GroupMessageManager.getInstance().getMessageById(trail).isRead());
        Phone.command("Back");
        // With nothing unread the group row shows only the total, 2, and the star is gone.
        shows("Ghost\nHikers(2)\n  Trail(0)\n  Plans(0)\n");
    }

    @Test
    public void e_viewRepliesPageByPage() throws Exception {
        for (int i = 1; i <= 7; i++) {
            // Seven replies to Trail from Bert; the phone hears of them only by polling, hence the
            // wait.
            bert.send(new PacketWriter().writeByte(106).writeLong(trail).writeString("reply " + i));
        }
        Post topic = GroupMessageManager.getInstance().getMessageById(trail);
        Phone.await("reply count by polling", () -> topic.getReplyCount() == 7);
        Phone.point("Hikers", "Trail");
        Phone.command("View");
        // Page one holds reply 1 to reply 5 but not reply 6, so pages split between the fifth and
        // sixth reply.
        page("reply 1", "reply 5", "reply 6");
        Phone.command("Next Page");
        page("reply 6", "reply 7", "reply 5");
        Phone.command("Last Page");
        page("reply 1", "reply 5", "reply 6");
        Phone.command("Next Page");
        page("reply 6", "reply 7", "reply 5");
    }

    @Test
    public void f_reply() throws Exception {
        Phone.command("Reply");
        Phone.write("Count me in");
        Phone.command("OK");
        Phone.await("reply shown", () -> Phone.current() instanceof TopicScreen
                && Phone.text(Phone.current()).indexOf("Count me in") > 0);
        // Bert's seven replies plus the phone's own.
        assertEquals(8, GroupMessageManager.getInstance().getMessageById(trail).getReplyCount());
        Phone.command("Back");
        Phone.await("Group Talk screen", () -> Phone.current() instanceof PhoneBookScreen);
    }

    @Test
    public void g_deleteAndDeleteAll() throws Exception {
        Phone.point("Hikers", "Plans");
        Phone.command("Delete");
        Phone.await("delete this topic");
        Phone.command("OK");
        // Counts every stored topic, so Trail is the only one left anywhere.
        shows("Ghost\nHikers(1)\n  Trail(8)\n");
        assertEquals(1, GroupMessageManager.getInstance().getMessageCount());
        Phone.point("Hikers", null);
        Phone.command("Delete All");
        Phone.await("delete all topics");
        Phone.command("OK");
        shows("Ghost\nHikers\n");
        assertEquals(0, GroupMessageManager.getInstance().getMessagesByGroup(hikers).size());
    }

    @Test
    public void h_quitGroup() throws Exception {
        Phone.point("Hikers", null);
        // The command label is used as it stands on the screen.
        Phone.command("Quite Group");
        Phone.await("left", () -> GroupMessageManager.getInstance().getGroup(new Long(hikers)) == null);
        shows("Ghost\n");
    }

    @Test
    public void i_quitGroupNotJoined() throws Exception {
        Phone.await("Group Talk screen", () -> Phone.current() instanceof PhoneBookScreen);
        Phone.point("Ghost", null);
        Phone.command("Quite Group");
        // the server's code 1: the phone drops the group it is no member of
        Phone.await("Ghost dropped", () -> GroupMessageManager.getInstance().getGroup(new Long(4242)) == null);
    }

    @Test
    public void j_syncNamesAtMost255HeldTopics() throws Exception {
        for (int i = 0; i < 300; i++) {
            // 300 topics with ids 9000 to 9299, all under the Ghost group.
            GroupMessageManager.getInstance().addMessage(9000 + i, "T", "b", "Ghost", 4242, 0, 0, "a", 1, (byte) 0);
        }
        // Reads the private payload field of the built sync request.
        byte[] sync = (byte[]) Phone.field(Request.class, new MessageSyncOperation().buildSyncRequest(), "payload");
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(sync));
        in.readByte();
        in.readUTF();
        // Each count is an unsigned byte followed by that many 8-byte ids.
        in.skipBytes(8 * in.readUnsignedByte());
        int held = in.readUnsignedByte();
        in.skipBytes(8 * held);
        // "255 0" means only 255 of the 300 held ids are listed and the payload ends right after
        // them.
        assertEquals("held ids, bytes left", "255 0", held + " " + in.available());
    }

    /** Waits for a page of replies from first to last, without the one given. */
    static void page(String first, String last, String not) throws Exception {
        // Polls until a TopicScreen shows both given replies and not the excluded one.
        Phone.await("page", () -> {
            String rows = Phone.text(Phone.current());
            return Phone.current() instanceof TopicScreen && rows.indexOf(first) > 0 && rows.indexOf(last) > 0
                    && rows.indexOf(not) < 0;
        });
    }

    /** Waits until the Group Talk screen shows these rows. */
    static void shows(String rows) throws Exception {
        try {
            Phone.await(rows, () -> rows.equals(rows()));
        } catch (AssertionError e) {
            // On timeout this shows expected against actual text; if they match by now, the
            // original error is rethrown.
            assertEquals(rows, Phone.text(Phone.current()));
            throw e;
        }
    }

    /** The rows of the Group Talk screen while it is shown. */
    static String rows() {
        // Null while another screen shows, so shows keeps waiting.
        return Phone.current() instanceof PhoneBookScreen ? Phone.text(Phone.current()) : null;
    }
}
