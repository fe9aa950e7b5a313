/*
 * Runs the invitation, competition and VIP flows against the phone, with Vera and Nina as raw
 * clients. Tests run in name order and depend on state left by earlier ones: the invite from a_ is
 * what b_ and d_ count. Checks read screen text, the server's outbox, and private fields of Phone
 * Book rows for level colours.
 */
package com.obtevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obtevio.database.PhoneBookManager;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.GroupNode;
import com.obtevio.view.ItemGroup;
import com.obtevio.view.MainMenu;
import com.obtevio.view.PhoneBookScreen;
import com.obtevio.view.ScrollCanvas;
import com.obtevio.view.WrappedTextItem;

/**
 * Job 11, Invitation manager, job 12, Network Competition, and of job 10 the Promote Vip action
 * with the level colours that the next login brings (-67). Vera invited the phone; the phone
 * invites Nina, who registers and submits it as her inviter.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InvitationTest {
    /**
     * Nina's full number, used by several tests.
     */
    static final String NINA = "8613955550001";
    static Peer vera;

    @BeforeClass
    public static void signUp() throws Exception {
        Phone.start();
        vera = new Peer("8613710001102", "Vera");
        // Sent before the phone signs up and naming the phone's full number, so Vera is already on
        // hand when c_ picks her as inviter.
        vera.send(new PacketWriter().writeByte(103).writeByte(1).writeString("8613710001101"));
        // The phone signs up with the number without the 86 prefix that peers use.
        Phone.signUp("13710001101", "Ivan");
        Phone.select("Invitation manager");
        Phone.await("Who's My inviter?");
    }

    @Test
    public void a_newInvite() throws Exception {
        Phone.select("New Invite");
        Phone.await("Input PhoneNumber");
        Phone.select("Input PhoneNumber");
        Phone.await("Receiver PhoneNumber");
        Phone.type("Receiver PhoneNumber", NINA);
        Phone.command("OK");
        Phone.await("Invite order has been accepted");
        // The invitation SMS must name the inviter and its full number.
        assertTrue(Phone.server.outbox().contains("to " + NINA + ": Ivan (8613710001101) invites you to join: register from your phone's client."));
        Phone.command("OK");
        Phone.await("<<My invitation>>\n" + NINA + "\n (1 Times)No response\n");
    }

    @Test
    public void b_refreshMyInviteList() throws Exception {
        // Creating the peer registers Nina, which moves the row from no response to inviter not
        // submitted.
        Peer nina = new Peer(NINA, "Nina");
        refresh();
        Phone.await(NINA + "\n (1 Times)Inviter not submit\n");
        // Nina names the phone's number, after which the row reads success.
        nina.send(new PacketWriter().writeByte(-68).writeByte(3).writeString("8613710001101"));
        refresh();
        Phone.await(NINA + "\n (1 Times)Invite Success!\n");
    }

    @Test
    public void c_whosMyInviter() throws Exception {
        Phone.select("Who's My inviter?");
        Phone.await("Input PhoneNumber\nFind Contact\nVera\n");
        Phone.select("Vera");
        Phone.await("Inviter Vera submit success");
        Phone.command("OK");
        Phone.await("My inviter is :Vera");
        // The reply must be status 0, a count of 1, then the name "Ivan".
        PacketReader levels = vera.send(new PacketWriter().writeByte(-67).writeByte(0));
        assertEquals(0, levels.readByte());
        assertEquals(1, levels.readInt());
        assertEquals("Ivan", levels.readString());
    }

    @Test
    public void d_networkCompetition() throws Exception {
        Phone.command("Back");
        menu();
        Phone.select("Network Competition");
        Phone.await("Network Competition\n1. ");
        // One successful invitation, Nina's from b_.
        assertTrue(Phone.text(Phone.current()).indexOf(" of 3 with 1 successful invitation(s).") > 0);
        Phone.command("OK");
        menu();
    }

    @Test
    public void e_promoteVipAndLevelColours() throws Exception {
        Phone.select("Phone Book");
        Phone.await("Phone Book screen", () -> Phone.current() instanceof PhoneBookScreen);
        Phone.point("Strangers", NINA);
        Phone.command("Select");
        Phone.await("SMS\nInvite\nPromote Vip\n");
        Phone.select("Promote Vip");
        Phone.await("promote your friend " + NINA + " to VIP user?");
        Phone.command("OK");
        Phone.await("Nina is now VIP.");
        Phone.command("OK");
        Phone.await("Phone Book screen", () -> Phone.current() instanceof PhoneBookScreen);
        Phone.command("Back");
        menu();
        // Logging out and in again makes the login deliver the levels the colour check needs.
        Phone.select("Log Out");
        Phone.await("logout");
        Phone.command("OK");
        Phone.await("Choose the correct connect method");
        Phone.command("OK");
        Phone.await("Password");
        Phone.type("Phone Number", "13710001101");
        Phone.type("Password", Phone.password("8613710001101"));
        Phone.command("OK");
        menu();
        // Waits until Nina's entry reaches level 2 after the login.
        Phone.await("levels of the login", () -> PhoneBookManager.getInstance().findOrCreateEntry(null, NINA, 0, -1).getLevel() == 2);
        Phone.select("Phone Book");
        Phone.await("Phone Book screen", () -> Phone.current() instanceof PhoneBookScreen);
        // Blue for VIP Nina, black for Vera.
        assertEquals(0x0000FF, colour("Strangers", NINA));
        assertEquals(0x000000, colour("Strangers", "Vera"));
    }

    static void menu() throws Exception {
        Phone.await("Main Menu", () -> Phone.current() == MainMenu.getInstance());
    }

    static void refresh() throws Exception {
        Phone.command("Refresh My Invite List");
        Phone.await("My Invite List Refreshed");
        Phone.command("OK");
        Phone.await("Who's My inviter?");
    }

    /** The colour of a group's row on the shown Phone Book screen. */
    static int colour(String group, String row) {
        // Reads the private items vectors: the canvas holds group nodes, each holding its rows.
        Vector nodes = (Vector) Phone.field(ScrollCanvas.class, Phone.current(), "items");
        for (int i = 0; i < nodes.size(); i++) {
            GroupNode node = (GroupNode) nodes.elementAt(i);
            Vector rows = (Vector) Phone.field(ItemGroup.class, node, "items");
            // The group test sits in the loop condition, so rows of other groups are never
            // compared.
            for (int r = 0; node.getLabel().startsWith(group) && r < rows.size(); r++) {
                if (Phone.lines(rows.elementAt(r)).equals(row)) {
                    return ((Integer) Phone.field(WrappedTextItem.class, rows.elementAt(r), "color")).intValue();
                }
            }
        }
        // Fails with the whole screen text so the missing row is easy to see.
        throw new AssertionError("no row " + row + " in " + Phone.text(Phone.current()));
    }
}
