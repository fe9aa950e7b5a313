/*
 * Exercises the account form reached from the "wap setup" screen. The helper form presses OK,
 * picks Regist or Get Password, and fills country code and number; alert waits for a message and
 * dismisses it. Tests run in name order and share PHONE: a_ registers it, b_ relies on it already
 * existing, and c_ fetches its password. Every flow ends back on "wap setup".
 */
package com.obtevio;

import static com.obtevio.Phone.await;
import static com.obtevio.Phone.choose;
import static com.obtevio.Phone.command;
import static com.obtevio.Phone.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.obtevio.operation.RegisterTask;
import com.obtevio.util.PacketReader;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Register (job 2) and Get password (job 4) on the account form.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RegisterTest {
    private static final String PHONE = "13811110001";

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
    }

    /**
     * Expects the "wap setup" screen to be current, since OK there opens the account form.
     */
    private static void form(String method, String code, String phone) throws Exception {
        command("OK");
        await("Choose");
        choose("Choose", method);
        type("Country Code", code);
        type("Phone Number", phone);
    }

    private static void alert(String words) throws Exception {
        await(words);
        command("OK");
    }

    @Test
    public void a_registerPassesVerificationAndSmsThePassword() throws Exception {
        form("Regist", "86", PHONE);
        type("User Name", "Carol");
        command("OK");
        alert("Regist Success");
        await("wap setup");
        // The welcome SMS carries the same password that Phone.password reports for the full
        // number.
        assertTrue(Phone.server.outbox().contains("to 86" + PHONE + ": Welcome Carol, your initial password is "
                + Phone.password("86" + PHONE)));
    }

    @Test
    public void b_registerErrors() throws Exception {
        form("Regist", "", PHONE);
        type("User Name", "Carol");
        command("OK");
        // Each field error alert returns to the form with the other fields kept, so only the
        // faulty field is retyped.
        alert("Country code can't be empty or more than 4!");
        await("Choose");
        type("Country Code", "86");
        type("Phone Number", "");
        command("OK");
        alert("Phonenumber can't be empty or more than 17!");
        await("Choose");
        type("Phone Number", PHONE);
        type("User Name", "");
        command("OK");
        alert("User name can't be empty or more than 17!");
        await("Choose");
        type("User Name", "Carol2");
        command("OK");
        // With every field valid the request reaches the server, which refuses the number
        // registered by a_.
        alert("Phone number already exists");
        await("wap setup");
        // the stand-in answers 2 only to names the form refuses first, so that reply is handed over here
        new RegisterTask("86", "13811110002", "Dan").onResponse(null, new PacketReader(new byte[] {3, 2}));
        // RegisterTask turns that reply into this alert and then returns to "wap setup".
        alert("Illeagal username.");
        await("wap setup");
    }

    @Test
    public void c_getPasswordForAUserAndNotForAStranger() throws Exception {
        // The outbox size before the request, so get(sent) picks the first message this request
        // adds.
        int sent = Phone.server.outbox().size();
        form("Get Password", "86", PHONE);
        command("OK");
        alert("Get password order has been accepted");
        await("wap setup");
        assertEquals("to 86" + PHONE + ": Your password is " + Phone.password("86" + PHONE),
                Phone.server.outbox().get(sent));
        form("Get Password", "86", "13899999999");
        command("OK");
        // A number without an account gets this alert instead of an SMS.
        alert("The phone number owner is not our user yet.");
        await("wap setup");
    }
}
