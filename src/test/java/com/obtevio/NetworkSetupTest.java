/*
 * Exercises the setup screen without logging in. Test a runs the connection Test command once with
 * each proxy option against a running server, checks the profile's proxy flag, and then goes on to
 * the login form. Test b stops the server, so Test reports no connection, and a login attempt
 * shows Login Error yet still ends on the main menu, where About says not logged in. Test c logs
 * out to the setup screen and uses Exit there, then waits for the emulator to drop the MIDlet's
 * context. Tests rely on name order, each starting on the screen the last left.
 */
package com.obtevio;

import static com.obtevio.Phone.await;
import static com.obtevio.Phone.choose;
import static com.obtevio.Phone.command;
import static com.obtevio.Phone.type;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.obtevio.database.UserProfile;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NetworkSetupTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    @Test
    public void a_testReachesTheServerWithEitherProxyAndOkLeadsToLogin() throws Exception {
        // choose fires the form's item state listener, so the proxy setting applies before Test.
        choose("Proxy", "No(CMNet)");
        command("Test");
        await("You can connect to the server");
        assertFalse(UserProfile.getInstance().isProxyOn());
        command("OK");
        await("Password");
        // Back from the login form returns to setup, so the other proxy option can be tried.
        command("Back");
        await("wap setup");
        choose("Proxy", "Yes(CMWap)");
        command("Test");
        await("You can connect to the server");
        assertTrue(UserProfile.getInstance().isProxyOn());
        command("OK");
        await("Password");
        command("Back");
        await("wap setup");
        command("OK");
        await("Password");
    }

    @Test
    public void b_withTheServerStoppedTestCannotConnectAndAboutSaysNotLoggedIn() throws Exception {
        // Test a ended on the login form.
        command("Back");
        await("wap setup");
        // The server stays stopped for the rest of the class.
        Phone.server.stop();
        command("Test");
        await("You can't connect to the server");
        command("OK");
        await("wap setup");
        // a login that cannot reach the server leaves the main menu offline
        command("OK");
        await("Password");
        type("Country Code", "86");
        // No account needs to exist for this number, since the request cannot reach the server.
        type("Phone Number", "13700000009");
        type("Password", "123456");
        command("OK");
        await("Login Error");
        command("OK");
        await("Main Menu");
        command("About Obtevio");
        await("You haven't logged in.");
        command("OK");
        await("Main Menu");
    }

    @Test
    public void c_exitEndsTheMidlet() throws Exception {
        Phone.select("Log Out");
        await("Are you sure to logout");
        command("OK");
        await("wap setup");
        // Checked before Exit so the later null proves that Exit destroyed the MIDlet.
        assertNotNull(MIDletBridge.getMIDletContext(Obtevio.getMidlet()));
        command("Exit");
        Phone.await("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(Obtevio.getMidlet()) == null);
    }
}
