/*
 * Checks that login loads server-side state set up beforehand through raw Peer requests. The
 * inviter is registered, then the user registers, logs in, sends request 109 with "Fans" (the
 * reply carries the group id kept in fans), names the inviter, and sends request 5. The tests
 * share one MIDlet and run in name order. Test a logs in and waits for profile, group and inviter
 * to load, b logs out and tries a wrong password, and c raises the server's newest and then least
 * version to get the optional and then the forced update prompt.
 */
package com.obtevio;

import static com.obtevio.Phone.await;
import static com.obtevio.Phone.command;
import static com.obtevio.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtevio.database.GroupMessageManager;
import com.obtevio.database.UserProfile;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;


import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LoginTest {
    /**
     * Server form with the 86 prefix; the login form takes "86" and the number without it.
     */
    private static final String ME = "8613755550001", INVITER = "8613755550002";
    /**
     * Group id from the 109 reply; the group is looked up by it after the phone logs in.
     */
    private static long fans;

    /**
     * Before the phone logs in, its account joins a group and names its inviter.
     */
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        // A Peer made with no arguments only registers; it opens no session.
        Peer me = new Peer();
        me.register(INVITER, "Grace");
        me = new Peer(ME, "Frank");
        // Peer.send has already skipped the reply's type byte; one more byte is read and dropped
        // before the long id.
        PacketReader r = me.send(new PacketWriter().writeByte(109).writeString("Fans"));
        r.readByte();
        fans = r.readLong();
        // For type -68 Peer.send also drops the reply's flag byte, so the reply here needs no
        // reading.
        me.send(new PacketWriter().writeByte(-68).writeByte(3).writeString(INVITER));
        // Type 5 is the request LogOutExitTest counts when the MIDlet logs out on Exit.
        me.send(new PacketWriter().writeByte(5));
    }

    /**
     * Starts on the setup screen; all three fields are typed, so whatever an earlier test left in
     * them is overwritten.
     */
    private static void login(String password) throws Exception {
        command("OK");
        await("Password");
        type("Country Code", "86");
        type("Phone Number", ME.substring(2));
        type("Password", password);
        command("OK");
    }

    /**
     * Starts on the main menu and ends back on the setup screen, ready for login.
     */
    private static void logOut() throws Exception {
        Phone.select("Log Out");
        await("Are you sure to logout");
        command("OK");
        await("wap setup");
    }

    @Test
    public void a_loginLoadsProfileGroupsAndInviter() throws Exception {
        // Set before login, since the login fetches them.
        Phone.server.tagLine = "Say it for less";
        Phone.server.note = "Maintenance at noon";
        login(Phone.password(ME));
        await("Main Menu");
        final UserProfile profile = UserProfile.getInstance();
        // Note, group and inviter load after the main menu appears, so all three are awaited
        // together before any assert.
        Phone.await("profile, groups and inviter", () -> "Maintenance at noon".equals(profile.getNote())
                && GroupMessageManager.getInstance().getGroup(new Long(fans)) != null && profile.hasInviter);
        assertTrue(SmsUploader.getInstance().isOnline());
        assertEquals("Frank", profile.getDisplayName());
        assertEquals("Say it for less", profile.getTagLine());
        assertEquals("Fans", GroupMessageManager.getInstance().getGroup(new Long(fans)).getName());
        assertEquals("Grace", profile.getInviter().getName());
        assertEquals(INVITER, profile.getInviter().getPhone());
    }

    @Test
    public void b_wrongPasswordIsRefused() throws Exception {
        logOut();
        // The refused login goes back to the setup screen after OK, ready for the next login.
        login("nopass");
        await("No such user or wrong password.");
        command("OK");
        await("wap setup");
    }

    @Test
    public void c_updateOffers() throws Exception {
        // Only newestVersion is raised, so the prompt lets the user go Back to the main menu.
        Phone.server.newestVersion = "1.4.6.2";
        login(Phone.password(ME));
        await("Now new version is available, but your client still can work");
        command("Back");
        await("Main Menu");
        logOut();
        // With leastVersion at the same value the update becomes mandatory; the test ends on that
        // prompt.
        Phone.server.leastVersion = "1.4.6.2";
        login(Phone.password(ME));
        await("Now new version is available and you must update to continue");
    }
}
