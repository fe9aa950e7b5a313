/*
 * Checks how the client reacts when the server ends its session or another login takes the
 * account. Peer acts as a second client, and the recorded console log is searched for the phone's
 * requests and replies. recordConsole runs before start so every log line is captured. Tests run
 * in name order: a_ stays logged in, b_ ends at "wap setup", and c_ and d_ log in again first. d_
 * stops the server and exits the MIDlet, so it must stay last.
 */
package com.obtevio;

import static com.obtevio.Phone.await;
import static com.obtevio.Phone.command;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obtevio.database.UserProfile;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.PhoneBookScreen;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Session lost (job 20): the stand-in forgets the phone's session (-4), another login kicks it (-3).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SessionTest {
    private static final String PHONE = "8613933330001";

    @BeforeClass
    public static void start() throws Exception {
        Phone.recordConsole();
        Phone.start();
        Phone.signUp(PHONE.substring(2), "Eve");
        // Waits until the login's final request has been logged, so tests don't start while login
        // traffic is still going.
        Phone.await("the login's last request", () -> Phone.count("] -68/0 " + PHONE, 0) > 0);
    }

    /**
     * A screen change brings the next poll within 5 s.
     */
    private static void nudge() throws Exception {
        command("About Obtevio");
        await("About Obtevio");
        command("OK");
        await("Main Menu");
    }

    @Test
    public void a_unknownSessionLogsInAgain() throws Exception {
        Field f = SmsUploader.class.getDeclaredField("session");
        f.setAccessible(true);
        // the stand-in ends the phone's session as if the phone had logged out
        Peer phone = new Peer();
        // Peer carries the phone's own session id read from SmsUploader, so what it sends acts on
        // the phone's session.
        phone.session = (String) f.get(SmsUploader.getInstance());
        phone.send(new PacketWriter().writeByte(5));
        // Only console text logged after this point counts, so earlier logins are not mistaken for
        // the relogin.
        final int from = Phone.console.length();
        nudge();
        Phone.await("a login after -4, then a poll", () -> {
            // Searched in order: the -4 reply, then a successful login after it, then a poll for
            // this number after that login.
            int lost = Phone.console.indexOf("] 101 - -> -4", from);
            int login = lost < 0 ? -1 : Phone.console.indexOf("] 1 - -> 0", lost);
            return login > 0 && Phone.console.indexOf("] 101 " + PHONE + " -> 0", login) > 0;
        });
        assertTrue(SmsUploader.getInstance().isOnline());
        assertEquals("Main Menu", Phone.current().getTitle());
    }

    @Test
    public void b_anotherLoginKicks() throws Exception {
        nudge();
        kick();
        await("Someone logged in the same account. You have been kicked.");
        // After the kick, SmsUploader reports offline, unlike the failed download in d_serverGone.
        assertFalse(SmsUploader.getInstance().isOnline());
        command("OK");
        await("wap setup");
    }

    @Test
    public void c_kickedWhileDownloadingThePhoneBook() throws Exception {
        login();
        UserProfile.getInstance().setOfflineReminder((byte) 3); // no polls: the download meets the -3
        kick();
        download();
        await("Someone logged in the same account. You have been kicked.");
        command("OK");
        await("wap setup");
    }

    @Test
    public void d_serverGone() throws Exception {
        login();
        // With the server stopped, the download's connection fails.
        Phone.server.stop();
        download();
        await("Net error, fail to connect to server.");
        assertTrue(SmsUploader.getInstance().isOnline()); // polling goes on after the failed download
        command("OK");
        Phone.await("the phone book", () -> Phone.current() instanceof PhoneBookScreen);
        command("Back");
        await("Main Menu");
        // the logout request fails: Exit still ends the MIDlet
        command("Exit");
        await("Are you sure to exit our service?");
        command("OK");
        // The MIDlet's context is gone from MIDletBridge once it has been destroyed.
        Phone.await("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(Obtevio.getMidlet()) == null);
    }

    /** From the network setup screen to the main menu, the login's requests answered. */
    private static void login() throws Exception {
        // Console position before logging in, so only this login's last request satisfies the
        // wait.
        int from = Phone.console.length();
        command("OK");
        await("Password");
        Phone.type("Phone Number", PHONE.substring(2));
        Phone.type("Password", Phone.password(PHONE));
        command("OK");
        await("Main Menu");
        Phone.await("the login's last request", () -> Phone.count("] -68/0 " + PHONE, from) > 0);
    }

    /** Another login of the same account. */
    private static void kick() throws Exception {
        // A login packet with the same number and password, sent from a separate Peer, which is
        // seen as another login of the account.
        new Peer().send(new PacketWriter().writeByte(1).writeString(PHONE).writeString(Phone.password(PHONE))
                .writeString("").writeString("").writeLong(0).writeLong(0).writeString("0").writeString("1.4.6.1"));
    }

    /** Phone Book, Download, OK. */
    private static void download() throws Exception {
        Phone.select("Phone Book");
        Phone.await("the phone book", () -> Phone.current() instanceof PhoneBookScreen);
        command("Download");
        await("will merge to local phonebook");
        command("OK");
    }
}
