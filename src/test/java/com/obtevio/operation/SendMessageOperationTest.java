/*
 * Runs SendMessageOperation's response handler on replies built by hand and follows the screens
 * and alerts it shows on the emulated phone. reply() puts a write screen and a wait screen in
 * place, as a real send would, and then passes a reply to onResponse for a new draft addressed to
 * zed. The three cases run in order in one test, each ending back at a known screen. Their packets
 * differ: code 0 carries a text and three longs, code 2 only the three longs, and code 1 nothing
 * more.
 */
package com.obtevio.operation;

import static com.obtevio.Phone.await;
import static com.obtevio.Phone.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obtevio.Phone;
import com.obtevio.database.Contact;
import com.obtevio.database.Message;
import com.obtevio.database.MessageManager;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.ScreenManager;

/**
 * SendMessageOperation's reply codes, with hand-built replies: 0 sent, 2 sent to a non-user with
 * an invite offer, any other kept as a draft with an error alert.
 */
public class SendMessageOperationTest {
    static Contact zed;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        Phone.signUp("13822220001", "Sam");
        // A null name with group -1 creates an unnamed entry under Strangers.
        zed = PhoneBookManager.getInstance().findOrCreateEntry(null, "8613822220009", 0, -1);
    }

    @Test
    public void replyCodes() throws Exception {
        // After the reply code come the text shown in the alert, then the topic id, the message id
        // and the timestamp, in the order assertSent checks them.
        Message sent = reply(new PacketWriter().writeByte(100).writeByte(0).writeString("Well done")
                .writeLong(900).writeLong(55).writeLong(12345));
        await("Send Message Success");
        await("Well done");
        assertSent(sent, 900, 55, 12345);
        command("OK");
        await("Main Menu");

        Message offered = reply(new PacketWriter().writeByte(100).writeByte(2).writeLong(901).writeLong(56)
                .writeLong(12346));
        await("This person is not our user, do you want to invite him?");
        assertSent(offered, 901, 56, 12346);
        command("Back");
        await("Main Menu");

        Message failed = reply(new PacketWriter().writeByte(100).writeByte(1));
        await("Send Message Error");
        await("Net error, fail to connect to server.");
        // A failed send leaves the message a type-2 draft and still stores it, as the record id
        // shows.
        assertEquals(2, failed.getMessageType());
        assertNotNull(failed.getRecordId());
        assertTrue(MessageManager.getInstance().getDraftMessages().contains(failed)); // the DraftBox
        command("OK");
        await("Write Message"); // back to the text, to try again
    }

    /** Answers a send from the write screen, under its wait screen, with this reply. */
    static Message reply(PacketWriter reply) throws Exception {
        Form write = new Form("Write Message");
        ScreenManager.push(write);
        Phone.await("the write screen", () -> Phone.current() == write);
        ScreenManager.showWaitWithCancel("Sending message"); // as execute() does before it sends
        Phone.await("the wait screen", () -> Phone.current() == ScreenManager.getWaitScreen());
        Message m = Message.create("to Zed", 2);
        // The handler is called directly with no connection, so no network is involved.
        new SendMessageOperation(m, zed).onResponse(null, new PacketReader(reply.toByteArray()));
        return m;
    }

    static void assertSent(Message m, long topic, long id, long time) {
        assertEquals(3, m.getMessageType());
        assertEquals(topic, m.getTopic().getId());
        assertEquals(id, m.getMessageId());
        assertEquals(time, m.getTimestamp());
        assertTrue(MessageManager.getInstance().getSentMessages().contains(m)); // the SendBox
        // A successful send puts the recipient first in the recent-contacts list.
        assertEquals(zed, PhoneBookManager.getInstance().getRecent(1)[0]);
    }
}
