package com.obtevio.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.obtevio.Phone;
import com.obtevio.database.UserProfile;
import com.obtevio.operation.BaseOperation;
import com.obtevio.util.AppConstants;

/**
 * ScreenManager's stack of screens and NotificationManager's counts, title and ring.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScreenManagerTest {
    /**
     * Three test screens that count their hides, reused across the tests.
     */
    static Screen a, b, c;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start();
        a = new Screen("A");
        b = new Screen("B");
        c = new Screen("C");
        UserProfile.setOptions((byte) 3, (byte) 0, false, (byte) 0); // silent until e_ringType
    }

    @Test
    public void a_stack() throws Exception {
        MainMenu menu = MainMenu.getInstance();
        push(menu); // the main menu empties the stack when absent
        assertEquals(Arrays.asList(menu), stack());
        push(a);
        push(b);
        push(b); // not stacked twice
        assertEquals(Arrays.asList(menu, a, b), stack());
        // previousScreen is the entry just below the top.
        assertSame(a, ScreenManager.previousScreen());
        // replace swaps only the top entry, and the screen taken off gets one onHide.
        ScreenManager.replace(c);
        shows(c);
        assertEquals(Arrays.asList(menu, a, c), stack());
        assertEquals(1, b.hides);
        // Going to a screen that is already on the stack removes everything above it.
        ScreenManager.navigateTo(a);
        shows(a);
        assertEquals(Arrays.asList(menu, a), stack());
        assertEquals(1, c.hides);
        ScreenManager.goBack();
        shows(menu);
        assertEquals(Arrays.asList(menu), stack());
        // With only one entry left, there is no previous screen.
        assertNull(ScreenManager.previousScreen());

        push(a);
        push(b);
        push(menu); // unwinds to itself
        assertEquals(Arrays.asList(menu), stack());
        ScreenManager.navigateTo(c); // absent: becomes the only entry
        shows(c);
        assertEquals(Arrays.asList(c), stack());
        AccountForm account = new AccountForm(1);
        push(account);
        // Pushing an account form clears the stack down to that form alone.
        assertEquals(Arrays.asList(account), stack());
    }

    @Test
    public void b_waitSuspendsNavigation() throws Exception {
        push(MainMenu.getInstance());
        push(a);
        // The wait screen is one shared instance, so it can be compared by identity.
        Displayable wait = ScreenManager.getWaitScreen();
        ScreenManager.showWaitWithCancel("Working");
        shows(wait);
        // While the wait screen is on top, push, goBack and navigateTo all leave the stack
        // unchanged.
        ScreenManager.push(b);
        ScreenManager.goBack();
        ScreenManager.navigateTo(b);
        assertEquals(Arrays.asList(MainMenu.getInstance(), a, wait), stack());

        ScreenManager.cancelWait(); // only takes the wait screen off
        // A second cancel finds no wait screen and does nothing.
        ScreenManager.cancelWait();
        assertEquals(Arrays.asList(MainMenu.getInstance(), a), stack());
        Thread.sleep(300);
        // Three hundred milliseconds later, the display still shows the wait screen.
        assertSame(wait, Phone.current());

        ScreenManager.showWait("Again");
        shows(wait);
        ScreenManager.endWait(); // takes it off and shows the screen below
        // Calling it again has no further effect.
        ScreenManager.endWait();
        assertEquals(Arrays.asList(MainMenu.getInstance(), a), stack());
        shows(a);

        ScreenManager.showWaitWithCancel("Once more");
        shows(wait);
        // The Cancel command takes the wait screen off and shows the screen below, like endWait.
        Phone.command("Cancel");
        shows(a);
        assertEquals(Arrays.asList(MainMenu.getInstance(), a), stack());
    }

    @Test
    public void c_screenKeepsItsTitle() throws Exception {
        for (int i = 0; i < 10; i++) {
            Screen x = new Screen("X" + i), y = new Screen("Y" + i), z = new Screen("Z" + i);
            push(x);
            push(y);
            push(z);
            // Y keeps its own title after Z covers it; ten rounds repeat the check.
            assertEquals("Y" + i, y.getTitle());
        }
    }

    @Test
    public void d_notificationCounts() throws Exception {
        NotificationManager n = NotificationManager.getInstance();
        // A titled list whose title gets the unread count added after a "|".
        javax.microedition.lcdui.List box = new javax.microedition.lcdui.List("Box", javax.microedition.lcdui.List.IMPLICIT);
        push(box);
        n.add(0, 2);
        Phone.await("the count in the title", () -> box.getTitle().equals("Box|2 New SMS"));
        // assertCounts takes the SMS count (kind 0), the topic count (kind 2) and activeCount, the
        // number of kinds with a count above zero.
        n.add(2, 1);
        assertCounts(2, 1, 2);
        n.decrement(0);
        assertCounts(1, 1, 2);
        n.decrement(0);
        n.decrement(0); // not below zero
        // The SMS count stops at 0 and only topics remain, so activeCount drops from 2 to 1.
        assertCounts(0, 1, 1);
        n.clear(2);
        // Clearing twice is the same as clearing once.
        n.clear(2);
        assertCounts(0, 0, 0);
    }

    @Test
    public void e_ringType() throws Exception {
        assertEquals(0, ringsAt(3)); // silent
        assertEquals(0, ringsAt(1)); // vibrate only
        assertTrue(ringsAt(0) > 0); // rings
    }

    @Test
    public void f_goBackFromTheOnlyScreen() throws Exception {
        Screen only = new Screen("Only");
        ScreenManager.navigateTo(only); // absent: becomes the only entry
        shows(only);
        // Going back from the only entry shows the main menu, which becomes the whole stack.
        ScreenManager.goBack();
        shows(MainMenu.getInstance());
        assertEquals(Arrays.asList(MainMenu.getInstance()), stack());
    }

    @Test
    public void g_cancelBeforeTheOperationStarts() throws Exception {
        push(a);
        // A one-element array, because the anonymous class can only reach final locals.
        final boolean[] ran = {false};
        synchronized (ScreenManager.getInstance()) { // holds the display back: the wait is cancelled before it shows
            new BaseOperation("Slow") {
                protected void doExecute() {
                    ran[0] = true;
                }
            }.execute();
            // Gives the operation time to start before the cancel arrives.
            Thread.sleep(100);
            ScreenManager.getInstance().commandAction(AppConstants.cancelCommand, ScreenManager.getWaitScreen());
        }
        shows(a);
        // After a second, the operation body has still not run.
        Thread.sleep(1000);
        assertFalse(ran[0]);
        // No thread may still be running in one of BaseOperation's inner or anonymous classes.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement e : stack) {
                assertFalse("still waiting", e.getClassName().startsWith(BaseOperation.class.getName() + "$"));
            }
        }
    }

    @Test
    public void h_screenWithoutTitle() throws Exception {
        // Ring type 3 keeps this test silent.
        UserProfile.setOptions((byte) 3, (byte) 0, false, (byte) 0);
        javax.microedition.lcdui.List untitled = new javax.microedition.lcdui.List(null, javax.microedition.lcdui.List.IMPLICIT);
        ScreenManager.push(untitled);
        Phone.await("shown", () -> Phone.current() == untitled);
        // The message arrives while the shown screen has a null title.
        NotificationManager.getInstance().add(0, 1);
        Thread.sleep(1000);
        javax.microedition.lcdui.List box = new javax.microedition.lcdui.List("Later", javax.microedition.lcdui.List.IMPLICIT);
        ScreenManager.push(box);
        // The next titled screen still shows the count, so the untitled screen did not stop it
        // from being updated.
        Phone.await("the count in the title", () -> box.getTitle().equals("Later|1 New SMS"));
        NotificationManager.getInstance().clear(0);
    }

    /** The players the emulator opened for one new message at that ring type. */
    static int ringsAt(int level) throws Exception {
        // The first setOptions argument is the ring type under test.
        UserProfile.setOptions((byte) level, (byte) 0, false, (byte) 0);
        // The emulator's static list of the players it has opened.
        List players = (List) field(Class.forName("org.microemu.MIDletBridge"), null, "players");
        int before = players.size();
        NotificationManager.getInstance().add(0, 1);
        NotificationManager.getInstance().clear(0);
        // Only the notification's ring adds to the list, so the difference is the number of
        // players it opened.
        return players.size() - before;
    }

    static void assertCounts(int sms, int topics, int active) throws Exception {
        NotificationManager n = NotificationManager.getInstance();
        int[] counts = (int[]) field(NotificationManager.class, n, "counts");
        // activeCount comes back from reflection as an Integer; the three values are compared as
        // boxed lists.
        assertEquals(Arrays.asList(sms, topics, active),
                Arrays.asList(counts[0], counts[2], field(NotificationManager.class, n, "activeCount")));
    }

    /** Pushes the screen and waits until the screen on top is shown. */
    static void push(Displayable d) throws Exception {
        // Waits for the top of the stack, not for d, because pushing the main menu or an account
        // form can change what ends up on top.
        ScreenManager.push(d);
        List stack = stack();
        shows((Displayable) stack.get(stack.size() - 1));
    }

    /** Waits until the screen is shown and its show has run to the end (setting the base title). */
    static void shows(Displayable d) throws Exception {
        // Matching baseTitle shows that NotificationManager has taken this screen's title, which
        // is the last step of showing it.
        Phone.await("shown: " + d.getTitle(), () -> Phone.current() == d
                && d.getTitle().equals(field(NotificationManager.class, NotificationManager.getInstance(), "baseTitle")));
    }

    static List stack() throws Exception {
        // Copies the Vector, so later changes to the stack do not alter the list being compared.
        return Arrays.asList(((Vector) field(ScreenManager.class, null, "history")).toArray());
    }

    /**
     * Passing a null object reads a static field.
     */
    static Object field(Class c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** A screen that counts how often it was hidden. */
    static final class Screen extends Form implements ScreenLifecycle {
        /**
         * Raised by each onHide; the stack test checks it after replace and navigateTo.
         */
        int hides;

        Screen(String title) {
            super(title);
        }

        public void onShow() {
        }

        public void onHide() {
            hides++;
        }
    }
}
