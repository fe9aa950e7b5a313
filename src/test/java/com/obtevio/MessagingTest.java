/*
 * Drives Alice's MIDlet through writing, receiving, reading, replying, forwarding, deleting and
 * resending messages, and through feedback. Bob is a Peer who sends with type 100 requests and
 * collects what reached him with type 101 syncs. Tests run in name order and each starts where the
 * last ended, so counts carry over: the SendBox count grows from 1 to 3 in the a-tests, and the
 * draft from a4 waits until d2 resends it. The helpers wrap Phone: shown and box wait for a screen
 * by title, rows reads a List's size, and sent acknowledges the success alert. sync returns only
 * the texts delivered since Bob's previous sync, so each check sees just the new messages.
 */
package com.obtevio;

import static com.obtevio.Phone.await;
import static com.obtevio.Phone.command;
import static com.obtevio.Phone.select;
import static com.obtevio.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obtevio.database.Message;
import com.obtevio.database.MessageManager;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.InboxScreen;
import com.obtevio.view.ScrollCanvas;

import standin.ServerStandIn;

/**
 * Jobs 5-8, 13 and 17: Alice on the MIDlet writes to and hears from Bob, a second user who speaks
 * the wire protocol straight to the stand-in. The methods run in name order and share the boxes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MessagingTest {
    /**
     * Server form with the 86 prefix; Carol is never registered, so the app treats her as not a
     * user and her messages go out as SMS.
     */
    static final String ALICE = "8613811110001", BOB = "8613811110002", CAROL = "8613811110003";
    /**
     * Bob's session, opened in setup, is reused by every send and sync.
     */
    static Peer bob;

    @BeforeClass
    public static void start() throws Exception {
        // Bob registers and logs in before Alice signs up; signUp takes the number without 86.
        Phone.start();
        bob = new Peer(BOB, "Bob");
        Phone.signUp(ALICE.substring(2), "Alice");
    }

    @Test
    public void a1_writeByNumberLandsInSendBoxAndReachesBob() throws Exception {
        // write leaves the recipient list on screen; here the number is typed by hand.
        write("Hello Bob");
        select("Input PhoneNumber");
        await("Receiver PhoneNumber");
        type("Receiver PhoneNumber", BOB);
        command("OK");
        sent("Delivered to Bob.");
        await("SendBox(1)");
        // The sync also empties Bob's pending deliveries, so later syncs return only later sends.
        assertEquals(Arrays.asList("Hello Bob"), sync());
    }

    @Test
    public void a2_writeToRecentContact() throws Exception {
        write("Again");
        // Bob now appears as a row of the recipient list, because a1 wrote to him.
        select(BOB);
        sent("Delivered to Bob.");
        await("SendBox(2)");
        assertEquals(Arrays.asList("Again"), sync());
    }

    @Test
    public void a3_writeFromPhoneBookToNonUserOffersInvite() throws Exception {
        // Carol goes into the phone book directly, not through any screen.
        PhoneBookManager.getInstance().findOrCreateEntry("Carol", CAROL, 0, -1);
        write("Hi Carol");
        select("Find Contact");
        shown("Phone Book");
        // The phone book is a canvas, not a List, so point opens the Strangers group and puts the
        // cursor on Carol's row before Select.
        Phone.point("Strangers", "Carol");
        command("Select");
        await("not our user");
        command("OK");
        await("Invite order has been accepted");
        command("OK");
        await("SendBox(3)");
        // Each SMS the server sends is one outbox line, "to " + number + ": " + text; Carol gets
        // the message and an invitation.
        List<String> outbox = Phone.server.outbox();
        assertTrue(outbox.contains("to " + CAROL + ": Alice (" + ALICE + "): Hi Carol"));
        assertTrue(outbox.contains("to " + CAROL + ": Alice (" + ALICE
                + ") invites you to join: register from your phone's client."));
    }

    @Test
    public void a4_cancelKeepsDraft() throws Exception {
        select("Write Message");
        box("Write Message").setString("Unsent words");
        // Cancel with text in the box keeps it as a draft, so the main menu shows DraftBox(1).
        command("Cancel");
        await("DraftBox(1)");
        assertEquals("Unsent words", ((Message) MessageManager.getInstance().getDraftMessages().elementAt(0)).getText());
    }

    @Test
    public void b1_messageFromBobArrivesByPolling() throws Exception {
        // Reply code 0 means the server took Bob's message for Alice.
        assertEquals(0, send(ALICE, "Ping"));
        // Up to 200 pauses of 200 ms, 40 s in all, longer than the 15 s an await allows.
        for (int i = 0; i < 200 && !current().contains("You have 1 New Message"); i++) {
            Thread.sleep(200); // the pause between polls grows while idle
        }
        assertEquals("1 New SMS", await("You have 1 New Message").getTitle());
        command("OK");
        Displayable inbox = shown("InBox");
        // Unread rows start with "*" before the sender's number.
        assertTrue(Phone.text(inbox).startsWith("*" + BOB));
        command("Back");
        // Back on the main menu the InBox row reads InBox(1/1) while unread; after c1 reads it,
        // InBox(1).
        await("InBox(1/1)");
    }

    @Test
    public void c1_inboxReadReplyForward() throws Exception {
        select("InBox");
        await("*" + BOB);
        select("*" + BOB);
        shown("ReadMessage");
        command("Reply");
        // The reply box is titled with the number it answers.
        box("Reply to " + BOB).setString("Pong");
        command("Send");
        sent("Delivered to Bob.");
        shown("ReadMessage");
        forwardToBob();
        // Bob gets both in send order: the reply, then the forwarded Ping.
        assertEquals(Arrays.asList("Pong", "Ping"), sync());
        shown("ReadMessage");
        command("Back");
        // Once read, the row starts with the number and no longer with "*".
        assertEquals(BOB, Phone.text(shown("InBox")).substring(0, BOB.length()));
        command("Back");
        await("InBox(1)");
    }

    @Test
    public void c2_inboxDeleteAndDeleteAll() throws Exception {
        // Ping plus these two gives the three rows checked below.
        for (int i = 0; i < 2; i++) {
            storeFromBob("Old " + i);
        }
        select("InBox");
        shown("InBox");
        assertEquals(3, rows("InBox"));
        command("Delete");
        await("Are you sure");
        command("OK");
        // rows gives -1 while another screen is shown, so this holds only once the refreshed InBox
        // list is back with two rows.
        await("two rows", () -> rows("InBox") == 2);
        command("DeleteAll");
        await("Are you sure");
        command("OK");
        // DeleteAll empties the stored messages too, not just the list.
        await("an empty InBox", () -> rows("InBox") == 0);
        assertEquals(0, MessageManager.getInstance().getSortedMessages().size());
        // each new message reloads the list shown, the second as the first
        for (int i = 1; i <= 2; i++) {
            storeFromBob("New " + i);
            ((InboxScreen) Phone.current()).refreshIfNeeded();
            assertEquals(i, rows("InBox"));
        }
        command("Back");
        shown("Main Menu");
    }

    @Test
    public void c3_topicModelAndTalk() throws Exception {
        select("InBox");
        shown("InBox");
        command("Switch to topic model");
        await(BOB + "(");
        select(BOB + "(");
        Displayable topic = shown("TopicView");
        // items is a private field of ScrollCanvas, read by reflection.
        assertTrue(((Vector) Phone.field(ScrollCanvas.class, topic, "items")).size() >= 3);
        command("Talk");
        box("Write Message").setString("In topic");
        command("Send");
        sent("Delivered to Bob.");
        assertEquals(Arrays.asList("In topic"), sync());
        shown("TopicView");
        command("Back");
        Displayable topics = await(BOB + "(");
        command("Switch to normal model");
        // Waits for a screen other than the topic view whose title starts with InBox, since rows
        // is -1 otherwise.
        await("the normal model", () -> Phone.current() != topics && rows("InBox") >= 0);
        command("Back");
        shown("Main Menu");
    }

    @Test
    public void d1_sendBoxReadForwardDelete() throws Exception {
        // The count the main menu shows in the SendBox row, needed to pick that row by its full
        // label.
        int sentCount = MessageManager.getInstance().countMessages(3);
        select("SendBox(" + sentCount + ")");
        shown("SendBox");
        String first = ((Message) MessageManager.getInstance().getSentMessages().elementAt(0)).getText();
        // Every string starts with "", so this opens the first row, whose text is first.
        select("");
        shown("ReadMessage");
        forwardToBob();
        assertEquals(Arrays.asList(first), sync());
        shown("ReadMessage");
        command("Back");
        shown("SendBox");
        command("Delete");
        await("Are you sure");
        command("OK");
        await("one row less", () -> rows("SendBox") == sentCount - 1);
        command("Back");
        await("SendBox(" + sentCount + ")"); // one forwarded, one deleted
    }

    @Test
    public void d2_draftBoxResend() throws Exception {
        select("DraftBox(1)");
        shown("DraftBox");
        select("");
        shown("ReadMessage");
        command("Resend");
        await("Resend Message");
        command("Send");
        await("Input PhoneNumber");
        select(BOB);
        sent("Delivered to Bob.");
        assertEquals(Arrays.asList("Unsent words"), sync());
        shown("ReadMessage");
        command("Back");
        shown("DraftBox");
        command("Back");
        shown("Main Menu");
        // The resent draft leaves the draft box empty, and the main menu then shows no DraftBox
        // count.
        assertFalse(current().contains("DraftBox("));
    }

    @Test
    public void e1_contactUsReachesTheService() throws Exception {
        select("Contact Us");
        box("Contact Us").setString("Nice app");
        command("Send");
        sent("Thank you, your message has been passed on.");
        shown("Main Menu");
        // feedback is the server's private list, read by reflection; each entry is sender number,
        // ": " and the text.
        assertTrue(((List) Phone.field(ServerStandIn.class, Phone.server, "feedback")).contains(ALICE + ": Nice app"));
    }

    @Test
    public void e2_moneySaver() throws Exception {
        // The server's price per message, which Money Saver multiplies by the count sent.
        Phone.server.centsPerMessage = 7;
        Object alice = ((Map) Phone.field(ServerStandIn.class, Phone.server, "users")).get(ALICE);
        // Alice's sent count from the server's private user record; with 5 sent the alert reads
        // "You have saved 35 cents by sending 5 messages".
        int count = (Integer) Phone.field(alice.getClass(), alice, "sent");
        assertTrue(count > 0);
        command("Money Saver");
        await("You have saved " + 7 * count + " cents by sending " + count + " messages through Obtevio.");
        command("OK");
        shown("Main Menu");
    }

    /** Stores a read message from Bob, as the inbox keeps it. */
    static void storeFromBob(String text) {
        Message m = Message.create(text, 0);
        // Finds Bob's phone book entry by number, creating it with no name if missing.
        m.setContact(PhoneBookManager.getInstance().findOrCreateEntry(null, BOB, 0, -1));
        MessageManager.getInstance().saveMessage(m);
    }

    /** Forward on the message shown, to Bob, sent. */
    static void forwardToBob() throws Exception {
        command("Forward");
        await("Forward Message");
        command("Send");
        await("Input PhoneNumber");
        select(BOB);
        sent("Delivered to Bob.");
    }

    /** From the main menu: Write Message, the text, Send; ends on the recipient list. */
    static void write(String text) throws Exception {
        select("Write Message");
        box("Write Message").setString(text);
        command("Send");
        await("Input PhoneNumber");
    }

    /** Waits for the screen whose title starts with these words. */
    static Displayable shown(String title) throws Exception {
        // startsWith lets titles with counts, such as "InBox(1/1)", match "InBox".
        await(title, () -> Phone.current().getTitle().startsWith(title));
        return Phone.current();
    }

    /** The rows of the list shown, or -1 when the list with that title is not shown. */
    static int rows(String title) {
        Displayable d = Phone.current();
        // The cast assumes a screen with that title is a List; -1 lets await checks keep waiting.
        return d.getTitle().startsWith(title) ? ((javax.microedition.lcdui.List) d).size() : -1;
    }

    /** Waits for the text box with that title. */
    static TextBox box(String title) throws Exception {
        // Matches type and the exact title, since other screens can share words with a text box's
        // title.
        await(title, () -> Phone.current() instanceof TextBox && Phone.current().getTitle().equals(title));
        return (TextBox) Phone.current();
    }

    /** The send's success alert, acknowledged. */
    static void sent(String note) throws Exception {
        // The alert's title first, then the note in its text.
        await("Send Message Success");
        await(note);
        command("OK");
    }

    /**
     * Title and text as one string, for loops that test without failing as await does.
     */
    static String current() {
        Displayable d = Phone.current();
        return d.getTitle() + "\n" + Phone.text(d);
    }

    /** Bob sends a message (type 100); returns the reply code. */
    static int send(String to, String text) throws Exception {
        // Recipient and text follow the fixed fields; the byte read is the one after the type byte
        // Peer.send skipped.
        return bob.send(new PacketWriter().writeByte(100).writeLong(0).writeLong(0).writeByte(1)
                .writeString("").writeString(to).writeLong(0).writeString(text)).readByte();
    }

    /** The texts of the messages delivered to Bob since his last sync (type 101). */
    static List<String> sync() throws Exception {
        // The first byte must be 0 before the list can be read.
        PacketReader r = bob.send(new PacketWriter().writeByte(101).writeString("0").writeByte(0).writeByte(0));
        assertEquals(0, r.readByte());
        Vector<String> texts = new Vector<String>();
        // The message count is one unsigned byte, 0 to 255.
        for (int n = r.readUnsignedByte(); n > 0; n--) {
            r.readLong(); // topic, message id, sender name, phone and id, time: then the text
            r.readLong();
            r.readString();
            r.readString();
            r.readLong();
            r.readLong();
            texts.add(r.readString());
        }
        return texts;
    }
}
