/*
 * Drives the emulated MIDlet through About, Log Out and Exit in name order, each test starting on
 * the screen the previous one left. The setup captures System.out so tests can count the server's
 * per-request log lines. It also sets the tag line and note the server hands out, then signs one
 * phone up. Test b proves polling stops after logout by counting "] 101" lines, and test c logs
 * back in and expects exactly one logout request ("] 5") when Exit ends the MIDlet.
 */
package com.obtevio;

import static com.obtevio.Phone.await;
import static com.obtevio.Phone.command;
import static com.obtevio.Phone.type;
import static org.junit.Assert.assertEquals;

import com.obtevio.database.UserProfile;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * About Obtevio when logged in (job 18), Log Out (job 14) and Exit (job 19).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LogOutExitTest {
    /**
     * The local number, without country code; the server's log lines and passwords use "86" +
     * PHONE.
     */
    private static final String PHONE = "13922220001";

    @BeforeClass
    public static void start() throws Exception {
        // Must run before start, or the server's request lines never reach Phone.console and every
        // count stays 0.
        Phone.recordConsole();
        Phone.start();
        // Set after start creates the server but before signUp, so the login fetches these values.
        Phone.server.tagLine = "Tag of the day";
        Phone.server.note = "Note of the day";
        Phone.signUp(PHONE, "Dora");
    }

    @Test
    public void a_aboutShowsTagLineAndNote() throws Exception {
        // The note arrives after the main menu shows, so wait for it or About may show an empty
        // profile.
        Phone.await("profile loaded", () -> "Note of the day".equals(UserProfile.getInstance().getNote()));
        command("About Obtevio");
        await("Tag of the day\r\nNote of the day");
        command("OK");
        await("Main Menu");
    }

    @Test
    public void b_logOutStopsPolling() throws Exception {
        // Only polls logged after this mark count, so an old line cannot satisfy the wait.
        final int from = Phone.console.length();
        Phone.await("a poll", () -> Phone.count("] 101 86" + PHONE, from) > 0);
        Phone.select("Log Out");
        await("Are you sure to logout");
        command("OK");
        await("wap setup");
        // The pause lets a request already in flight at logout log its line before the mark; 12
        // seconds later no "] 101 " line may follow it.
        Thread.sleep(1000);
        int after = Phone.console.length();
        Thread.sleep(12000);
        assertEquals(0, Phone.count("] 101 ", after));
    }

    @Test
    public void c_exitSendsLogoutAndEndsTheMidlet() throws Exception {
        // Test b ended on the setup screen, where OK opens the login form.
        command("OK");
        await("Password");
        type("Phone Number", PHONE);
        type("Password", Phone.password("86" + PHONE));
        command("OK");
        await("Main Menu");
        // The pause lets login's own requests log first, so the count from this mark covers what
        // Exit triggers.
        Thread.sleep(1000);
        int from = Phone.console.length();
        command("Exit");
        await("Are you sure to exit our service?");
        command("OK");
        Phone.await("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(Obtevio.getMidlet()) == null);
        // Lines end in " -> " and the reply code, so this matches one type 5 request for this
        // phone answered with 0.
        assertEquals(1, Phone.count("] 5 86" + PHONE + " -> 0", from));
    }
}
