/*
 * Drives the client's Phone Book screen from start to finish. It covers adding and editing records
 * and groups, refusals on system groups, deletes, loading the phone's address book, upload and
 * download, and the actions on a record. Setup writes a temporary address-book file and puts its
 * path in a system property before Phone.start, then signs up Paula and opens the Phone Book. The
 * tests run in name order, and each one carries on from the screen and data the previous one left,
 * so renaming or reordering them changes what later tests see. The helper shows checks what the
 * screen displays, and serverBook reads Phone.server's copy of the book by reflection.
 */
package com.obtevio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obtevio.database.Contact;
import com.obtevio.database.PhoneBookGroupManager;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.network.Request;
import com.obtevio.operation.RetryOperation;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.PhoneBookScreen;

/** Job 10, Phone Book: groups and records, edits, the phone's address book, the server's copy. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PhoneBookTest {
    /**
     * Menu text of the actions list shown after a record is selected. Tests await it to know that
     * list is current.
     */
    static final String ACTIONS = "SMS\nInvite\nPromote Vip\n";
    /**
     * The three system groups as rendered, each empty. Groups added by the user are listed above
     * them, newest first, and My Friends is listed after them.
     */
    static final String SYSTEM = "New Imported (0)\nBlack List (0)\nStrangers (0)\n";

    @BeforeClass
    public static void signUp() throws Exception {
        File book = File.createTempFile("addressbook", ".txt");
        book.deleteOnExit();
        FileWriter out = new FileWriter(book);
        // Each line is a name followed by semicolon-separated numbers, each with an optional
        // ":label". Ann Lee's two numbers become two records, "Ann Lee/Mobile" and "Ann Lee/Home",
        // in d_loadFromAddressBook.
        out.write("Ann Lee;13911110001:mobile;13911110002:home\nCarl;13911110003\n");
        out.close();
        // The property is set before Phone.start, so it is already in place when the client
        // starts.
        System.setProperty("standin.pim.file", book.getPath());
        Phone.start();
        Phone.signUp("13710001001", "Paula");
        Phone.select("Phone Book");
        // A new sign-up's book holds only the system groups and an empty My Friends.
        shows(SYSTEM + "My Friends (0)\n");
    }

    @Test
    public void a_addRecordAndGroup() throws Exception {
        Phone.command("Add Record");
        // Waiting for the "Phone Number" field confirms the record form is open before typing into
        // it.
        Phone.await("Phone Number");
        Phone.type("Name", "Dora");
        Phone.type("Phone Number", "13922220001");
        Phone.choose("Group", "My Friends");
        Phone.command("OK");
        // The group's count rises to 1, and the record is listed indented under its group.
        shows(SYSTEM + "My Friends (1)\n  Dora\n");
        addGroup("Climbers");
        shows("Climbers (0)\n" + SYSTEM + "My Friends (1)\n  Dora\n");
    }

    @Test
    public void b_editRecordAndGroupName() throws Exception {
        Phone.point("My Friends", "Dora");
        Phone.command("Edit");
        Phone.await("Phone Number");
        // Item 2 of the edit form is the Group choice, and it must come preselected with the
        // record's current group.
        ChoiceGroup group = (ChoiceGroup) ((Form) Phone.current()).get(2);
        assertEquals("My Friends", group.getString(group.getSelectedIndex()));
        Phone.type("Name", "Dora Bell");
        Phone.choose("Group", "Climbers");
        Phone.command("OK");
        shows("Climbers (1)\n  Dora Bell\n" + SYSTEM + "My Friends (0)\n");
        // A null row points at the group header itself, so Edit opens the group-name form instead
        // of a record form.
        Phone.point("Climbers", null);
        Phone.command("Edit");
        Phone.await("Group Name");
        Phone.type("Group Name", "Rock Climbers");
        Phone.command("OK");
        shows("Rock Climbers (1)\n  Dora Bell\n" + SYSTEM + "My Friends (0)\n");
        Phone.point("Strangers", null);
        Phone.command("Edit");
        Phone.await("Group Name");
        Phone.type("Group Name", "Nobody");
        Phone.command("OK");
        // Strangers is a system group, so the rename is refused with an alert. OK returns to the
        // form, and Cancel leaves the list unchanged.
        Phone.await("System Group can't be edited or deleted.");
        Phone.command("OK");
        Phone.await("Group Name");
        Phone.command("Cancel");
        shows("Rock Climbers (1)\n  Dora Bell\n" + SYSTEM + "My Friends (0)\n");
        // The server entry keeps the group name the record was saved with, Climbers. The later
        // local rename of the group does not show up there.
        Phone.await("edit on the server", () -> serverBook().equals("Dora Bell/13922220001/Climbers"));
    }

    @Test
    public void c_deleteRecordAndEmptyGroup() throws Exception {
        del("Rock Climbers", null, "delete the group?");
        // A group that still holds a record can't be deleted, so this alert answers the first
        // delete.
        Phone.await("Make sure the group is empty.");
        Phone.command("OK");
        addGroup("Temp");
        del("Rock Climbers", "Dora Bell", "delete the record?");
        // Temp, the newest group, is listed above Rock Climbers, which is now empty.
        shows("Temp (0)\nRock Climbers (0)\n" + SYSTEM + "My Friends (0)\n");
        // The record delete reaches the server too, leaving its copy of the book empty, which
        // serverBook returns as "".
        Phone.await("server copy emptied", () -> serverBook().length() == 0);
        del("Rock Climbers", null, "delete the group?");
        shows("Temp (0)\n" + SYSTEM + "My Friends (0)\n");
        del("Temp", null, "delete the group?");
        shows(SYSTEM + "My Friends (0)\n");
        // Four groups remain: the three system groups and My Friends.
        assertEquals(4, PhoneBookGroupManager.getInstance().getAllGroups().length);
        // Black List is a system group, so its delete is refused and the group count stays at 4.
        del("Black List", null, "delete the group?");
        Phone.await("System Group can't be edited or deleted.");
        Phone.command("OK");
        shows(SYSTEM + "My Friends (0)\n");
        assertEquals(4, PhoneBookGroupManager.getInstance().getAllGroups().length);
    }

    @Test
    public void d_loadFromAddressBook() throws Exception {
        Phone.command("Load");
        Phone.await("will be loaded");
        Phone.command("OK");
        // Two address-book lines give three records, all in New Imported. Labels are capitalised,
        // and records within the group are sorted by name, so Home comes before Mobile.
        shows("New Imported (3)\n  Ann Lee/Home\n  Ann Lee/Mobile\n  Carl\nBlack List (0)\nStrangers (0)\nMy Friends (0)\n");
    }

    @Test
    public void e_uploadThenDownload() throws Exception {
        Phone.command("Upload");
        Phone.await("will be uploaded");
        Phone.command("OK");
        // Each entry reads name/phone/group, and serverBook sorts the entries, so the order does
        // not depend on the upload order.
        Phone.await("every entry uploaded", () -> serverBook().equals("Ann Lee/Home/13911110002/New Imported"
                + ";Ann Lee/Mobile/13911110001/New Imported;Carl/13911110003/New Imported"));
        // Carl is deleted locally. The server copy awaited below shows the delete reached the
        // server as well.
        del("New Imported", "Carl", "delete the record?");
        shows("New Imported (2)\n  Ann Lee/Home\n  Ann Lee/Mobile\nBlack List (0)\nStrangers (0)\nMy Friends (0)\n");
        Phone.point("New Imported", "Ann Lee/Home");
        Phone.command("Edit");
        Phone.await("Phone Number");
        Phone.type("Name", "Ann Home");
        Phone.choose("Group", "My Friends");
        Phone.command("OK");
        list();
        // what a fresh install downloads: the deleted record gone, the edited one edited
        Phone.await("server copy", () -> serverBook().equals("Ann Home/13911110002/My Friends"
                + ";Ann Lee/Mobile/13911110001/New Imported"));
        Phone.command("Download");
        // Download merges into the local book. Because the server copy matches the local edits,
        // the merged list equals what was on screen before.
        Phone.await("will merge to local phonebook");
        Phone.command("OK");
        Phone.await("Download finished.");
        Phone.command("OK");
        shows("New Imported (1)\n  Ann Lee/Mobile\nBlack List (0)\nStrangers (0)\nMy Friends (1)\n  Ann Home\n");
    }

    @Test
    public void f_recordActions() throws Exception {
        actionsToAnn();
        Phone.select("SMS");
        Phone.write("Hi Ann");
        Phone.command("Send");
        Phone.await("not our user");
        // Ann is not a user, so the message goes out as an SMS through Phone.server. The sender is
        // given as name plus full number, with country code 86 prepended.
        assertTrue(Phone.server.outbox().contains("to 13911110001: Paula (8613710001001): Hi Ann"));
        Phone.command("Back");
        actionsToAnn();
        Phone.select("Invite");
        Phone.await("invite Ann Lee/Mobile again?");
        Phone.command("OK");
        Phone.await("Invite order has been accepted");
        assertTrue(Phone.server.outbox().contains(
                "to 13911110001: Paula (8613710001001) invites you to join: register from your phone's client."));
        // findOrCreateEntry finds the existing record by its number, and after one accepted invite
        // its invite count is 1.
        assertEquals(1, PhoneBookManager.getInstance().findOrCreateEntry(null, "13911110001", 0, -1).getTimesInvited());
        Phone.command("OK");
        Phone.await(ACTIONS);
        Phone.select("Promote Vip");
        // Promote Vip is refused for a number without an account. g_ starts by dismissing this
        // alert.
        Phone.await("isn't Obtevio user yet");
    }

    @Test
    public void g_deleteInGroupTalkWithoutGroups() throws Exception {
        // Closes the Promote Vip alert left open by f_recordActions.
        Phone.command("OK");
        Phone.await(ACTIONS);
        Phone.command("Back");
        list();
        Phone.command("Back");
        Phone.await("Main Menu");
        // Group Talk with no groups: Delete on the empty list must not stop Back from returning to
        // the Main Menu.
        Phone.select("Group Talk");
        list();
        Phone.command("Delete");
        Phone.command("Back");
        Phone.await("Main Menu");
    }

    @Test
    public void h_retryWhenTheServerAsks() throws Exception {
        // A request packet built by hand with PacketWriter. It carries two leading bytes, then
        // name, number and group, the fields a restored entry needs.
        Request restore = new Request(new PacketWriter().writeByte(-56).writeByte(1).writeString("Dan")
                .writeString("13911110009").writeString("My Friends").toByteArray(), 0, null);
        // RetryOperation is handed the request with a response asking for a retry. Proof that it
        // resent the request is Dan's entry appearing in the server's book.
        new RetryOperation().onResponse(restore, new PacketReader(new byte[] {-56, -1})); // -1: try again
        Phone.await("the restore sent again", () -> serverBook().contains("Dan/13911110009/My Friends"));
    }

    /**
     * Used twice by f_recordActions: from the Phone Book list, selects Ann Lee/Mobile and waits
     * until the actions list is showing.
     */
    static void actionsToAnn() throws Exception {
        list();
        Phone.point("New Imported", "Ann Lee/Mobile");
        Phone.command("Select");
        Phone.await(ACTIONS);
    }

    static void addGroup(String name) throws Exception {
        // Waits for the Phone Book list first, because commands act on whatever screen is current.
        list();
        Phone.command("Add Group");
        Phone.await("Group Name");
        Phone.type("Group Name", name);
        Phone.command("OK");
    }

    /** Del on a group (row null) or a record, answered OK. */
    static void del(String group, String row, String question) throws Exception {
        // The list is awaited before pointing, since a previous alert or form may still be
        // closing.
        list();
        Phone.point(group, row);
        Phone.command("Del");
        Phone.await(question);
        Phone.command("OK");
    }

    /**
     * Blocks until the current screen is the Phone Book list. Most helpers call it before sending
     * commands.
     */
    static void list() throws Exception {
        Phone.await("Phone Book screen", () -> Phone.current() instanceof PhoneBookScreen);
    }

    /** Waits until the Phone Book screen shows these rows. */
    static void shows(String rows) throws Exception {
        try {
            // Both the screen type and the exact rendered text must match. Waiting, not asserting
            // once, allows for redraws after network replies.
            Phone.await(rows, () -> Phone.current() instanceof PhoneBookScreen && rows.equals(Phone.text(Phone.current())));
        } catch (AssertionError e) {
            // On timeout, comparing the text again reports expected against actual. If only the
            // screen type was wrong, this passes and the original error is rethrown.
            assertEquals(rows, Phone.text(Phone.current()));
            throw e;
        }
    }

    /** The stand-in's copy of this user's phone book: "name/phone/group" sorted, joined by ';'. */
    static String serverBook() {
        // Reads Phone.server's private users map by reflection. It is keyed by the full number
        // with country code, and each user's book maps to String arrays of name, phone and group.
        Map users = (Map) Phone.field(Phone.server.getClass(), Phone.server, "users");
        Object me = users.get("8613710001001");
        Map book = (Map) Phone.field(me.getClass(), me, "book");
        // TreeSet sorts the entries and drops duplicates, so the result does not depend on the
        // map's iteration order.
        TreeSet<String> entries = new TreeSet<String>();
        // Holds the server's lock while iterating, so the server cannot change the book in the
        // middle of the read.
        synchronized (Phone.server) {
            for (Iterator i = book.values().iterator(); i.hasNext();) {
                String[] e = (String[]) i.next();
                entries.add(e[0] + "/" + e[1] + "/" + e[2]);
            }
        }
        return String.join(";", entries);
    }
}
