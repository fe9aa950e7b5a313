/*
 * Drives the Edit Profile and Edit Settings forms for a freshly signed-up user, Olga. It checks
 * the validation alerts, the values stored in UserProfile, and the matching fields of her account
 * on Phone.server, which account reads by reflection. Each test starts and ends on the Main Menu,
 * so they don't depend on each other's order.
 */
package com.obtevio;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;

import com.obtevio.database.UserProfile;
import com.obtevio.view.MainMenu;

/**
 * Job 15, Edit Profile, and job 16, Edit Settings: the form, its errors, the profile stored and
 * the stand-in's account.
 */
public class ProfileTest {
    @BeforeClass
    public static void signUp() throws Exception {
        Phone.start();
        Phone.signUp("13710001501", "Olga");
    }

    @Test
    public void editProfile() throws Exception {
        Phone.command("Edit Profile");
        Phone.await("Username");
        Phone.type("Username", "");
        // An empty name is refused. The same alert also covers names over 17 characters.
        refused("User name can't be empty or more than 17!");
        Phone.type("Username", "Olga B");
        Phone.type("New password", "abc123");
        Phone.type("Confirm password", "abc124");
        // Mismatched password fields are refused before anything is sent.
        refused("The confirm password is not same as the password.");
        Phone.type("Confirm password", "");
        Phone.type("New password", "");
        // blank means no change: the stored password goes out again
        String before = UserProfile.getInstance().getPassword();
        Phone.command("OK");
        Phone.await("Edit order has been accepted");
        // The server's password is unchanged because the blank fields sent the stored one again.
        assertEquals(before, account("password"));
        Phone.command("OK");
        Phone.await("Main Menu", () -> Phone.current() == MainMenu.getInstance());
        Phone.command("Edit Profile");
        Phone.await("Username");
        Phone.type("New password", "abc123");
        Phone.type("Confirm password", "abc123");
        Phone.choose("Language", "Chinese");
        Phone.command("OK");
        Phone.await("Edit order has been accepted");
        assertEquals("Olga B", UserProfile.getInstance().getDisplayName());
        assertEquals("abc123", UserProfile.getInstance().getPassword());
        // Choosing Chinese stores language 0 locally and "zh" in the server account.
        assertEquals(0, UserProfile.getInstance().getLanguage());
        assertEquals("Olga B", account("name"));
        assertEquals("abc123", account("password"));
        assertEquals("zh", account("lang"));
        Phone.command("OK");
        Phone.await("Main Menu", () -> Phone.current() == MainMenu.getInstance());
    }

    @Test
    public void editSettings() throws Exception {
        Phone.command("Edit Settings");
        Phone.await("Ring Type");
        Phone.choose("Ring Type", "Vibrate Only");
        Phone.choose("Font Type", "Large");
        Phone.choose("Offline Reminder", "30 min");
        Phone.choose("Need timezone fix", "Yes");
        Phone.choose("Need delivery report", "Fail");
        Phone.command("OK");
        Phone.await("Edit order has been accepted");
        UserProfile p = UserProfile.getInstance();
        // Locally stored codes for the choices made: Vibrate Only 1, Large 2, 30 min 2, and
        // timezone fix true.
        assertEquals("ring, font, reminder, fix", "1 2 2 true", p.getRingType() + " " + p.getFontSize() + " " + p.getOfflineReminder() + " " + p.isTimezoneFix());
        // The server stores the same ring, font and reminder codes, and report 2 for the "Fail"
        // choice.
        assertEquals("1 2 2 2", account("ring") + " " + account("font") + " " + account("reminder") + " " + account("report"));
        Phone.command("OK");
        Phone.await("Main Menu", () -> Phone.current() == MainMenu.getInstance());
        // the stored report flags stay checked, so OK alone keeps them
        Phone.command("Edit Settings");
        Phone.await("Need delivery report");
        Phone.command("OK");
        Phone.await("Edit order has been accepted");
        // OK without changes keeps the stored report flags at 2.
        assertEquals(2, UserProfile.getInstance().getReportFlags());
        Phone.command("OK");
        Phone.await("Main Menu", () -> Phone.current() == MainMenu.getInstance());
    }

    /** OK on the form shows this error; OK on the error goes back to the form. */
    static void refused(String error) throws Exception {
        Phone.command("OK");
        Phone.await(error);
        Phone.command("OK");
        Phone.await("Username");
    }

    /** A field of this user's account at the stand-in. */
    static Object account(String field) {
        // Users are keyed by country code 86 plus the number used at sign-up.
        Object me = ((Map) Phone.field(Phone.server.getClass(), Phone.server, "users")).get("8613710001501");
        return Phone.field(me.getClass(), me, field);
    }
}
