package com.obtevio;

import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

import com.obtevio.view.GroupNode;
import com.obtevio.view.ItemGroup;
import com.obtevio.view.MessageRow;
import com.obtevio.view.ScrollCanvas;
import com.obtevio.view.WrappedTextItem;

import standin.ServerStandIn;

/**
 * Runs the MIDlet in MicroEmulator's headless mode (record stores in memory) against the server
 * stand-in on a free loopback port, and gives its screens the commands a user gives.
 */
public final class Phone {
    public static ServerStandIn server;

    private Phone() {
    }

    public static void start() throws Exception {
        server = new ServerStandIn(0);
        server.start();
        String url = "http://127.0.0.1:" + server.getPort() + "/";
        File jad = File.createTempFile("obtevio", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-1: Obtevio, /logo.png, com.obtevio.Obtevio\nMIDlet-Name: Obtevio\n"
                + "MIDlet-Vendor: Obtevio\nMIDlet-Version: 1.4.6\nMIDlet-Support: " + url + "support\n"
                + "Obtevio-Server: " + url + "\nObtevio-Gateway: " + url + "\n");
        out.close();
        System.setProperty("microedition.pim.version", "1.0");
        Headless.main(new String[] {"--appclassloader", "system", "--propertiesjad", jad.getPath(),
                "com.obtevio.Obtevio"});
        await("wap setup");
    }

    /**
     * Registers the phone (country code 86) with the name through the account form, reads the
     * initial password from the stand-in's SMS outbox and logs in; ends on the main menu.
     */
    public static void signUp(String phone, String name) throws Exception {
        command("OK");
        await("Country Code");
        choose("Choose", "Regist");
        type("Country Code", "86");
        type("Phone Number", phone);
        type("User Name", name);
        command("OK");
        await("Regist Success");
        command("OK");
        await("wap setup");
        command("OK");
        await("Password");
        type("Phone Number", phone);
        type("Password", password("86" + phone));
        command("OK");
        await("Main Menu");
    }

    /**
     * The password in the last SMS to that phone.
     */
    public static String password(String phone) {
        String sms = null;
        for (String line : server.outbox()) {
            if (line.startsWith("to " + phone + ":")) {
                sms = line;
            }
        }
        return sms.substring(sms.length() - 6);
    }

    /**
     * What was printed since recordConsole(): the stand-in logs a line per request ("[standin] 101 86... -> 0").
     */
    public static final StringBuffer console = new StringBuffer();

    public static void recordConsole() {
        final PrintStream out = System.out;
        System.setOut(new PrintStream(new OutputStream() {
            public void write(int b) {
                console.append((char) b);
                out.write(b);
            }
        }, true));
    }

    /**
     * How often the console holds these words from the index on.
     */
    public static int count(String words, int from) {
        int n = 0;
        for (int i = console.indexOf(words, from); i >= 0; i = console.indexOf(words, i + 1)) {
            n++;
        }
        return n;
    }

    public static Displayable current() {
        return Obtevio.getMidlet() == null ? null : Display.getDisplay(Obtevio.getMidlet()).getCurrent();
    }

    /**
     * Waits for a screen whose title or text holds the given words.
     */
    public static Displayable await(String words) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (d != null && (String.valueOf(d.getTitle()) + "\n" + text(d)).indexOf(words) >= 0) {
                Thread.sleep(100);
                return d;
            }
            Thread.sleep(50);
        }
        Displayable d = current();
        throw new AssertionError("no screen with \"" + words + "\"; shown: "
                + (d == null ? null : d.getTitle() + " / " + text(d)));
    }

    /**
     * Waits until the condition holds.
     */
    public static void await(String what, Check check) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!check.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out: " + what);
            }
            Thread.sleep(50);
        }
    }

    public interface Check {
        boolean holds() throws Exception;
    }

    /**
     * The texts of a Form's items, a List's rows, or a canvas screen's rows, a line each (a group's
     * label, then its rows indented).
     */
    public static String text(Displayable d) {
        StringBuffer b = new StringBuffer();
        if (d instanceof Form) {
            Form f = (Form) d;
            for (int i = 0; i < f.size(); i++) {
                Item item = f.get(i);
                b.append(item instanceof StringItem ? ((StringItem) item).getText()
                        : item instanceof TextField ? item.getLabel() + ((TextField) item).getString() : item.getLabel()).append('\n');
            }
        } else if (d instanceof List) {
            List l = (List) d;
            for (int i = 0; i < l.size(); i++) {
                b.append(l.getString(i)).append('\n');
            }
        } else if (d instanceof ScrollCanvas) {
            rows((Vector) field(ScrollCanvas.class, d, "items"), "", b);
        }
        return b.toString();
    }

    private static void rows(Vector items, String indent, StringBuffer b) {
        for (int i = 0; i < items.size(); i++) {
            Object r = items.elementAt(i);
            if (r instanceof GroupNode) {
                b.append(indent).append(((GroupNode) r).getLabel()).append('\n');
                rows((Vector) field(ItemGroup.class, r, "items"), indent + "  ", b);
            } else if (r instanceof WrappedTextItem) {
                b.append(indent).append(lines(r)).append('\n');
            } else if (r instanceof MessageRow) {
                b.append(indent).append(field(MessageRow.class, r, "name")).append(' ')
                        .append(field(MessageRow.class, r, "text")).append(' ')
                        .append(lines(field(MessageRow.class, r, "body"))).append('\n');
            }
        }
    }

    /**
     * The wrapped lines of a WrappedTextItem, joined.
     */
    public static String lines(Object item) {
        Vector lines = (Vector) field(WrappedTextItem.class, item, "lines");
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < lines.size(); i++) {
            b.append(lines.elementAt(i));
        }
        return b.toString();
    }

    /**
     * Puts the canvas screen's cursor on the first group whose label starts with the text: on its
     * label row (child null) or, opening the group as the user does, on its row whose text starts
     * with child (a closed group is one row high and the screen's paint moves the cursor back).
     */
    public static void point(String group, String child) {
        Vector items = (Vector) field(ScrollCanvas.class, current(), "items");
        for (int i = 0; i < items.size(); i++) {
            GroupNode node = (GroupNode) items.elementAt(i);
            Vector rows = (Vector) field(ItemGroup.class, node, "items");
            for (int r = 0; node.getLabel().startsWith(group) && r <= rows.size(); r++) {
                if (child == null ? r == 0 : r > 0 && lines(rows.elementAt(r - 1)).startsWith(child)) {
                    if (r > 0) {
                        node.expand();
                    }
                    set(ScrollCanvas.class, current(), "cursorItem", i);
                    set(ScrollCanvas.class, current(), "cursorRow", r);
                    return;
                }
            }
        }
        throw new AssertionError("no row " + group + " / " + child + " in " + text(current()));
    }

    private static Displayable written;

    /**
     * Waits for a TextBox other than the one written last (text boxes keep no words to wait for:
     * the app may give a screen another's title), and writes the text into it.
     */
    public static void write(String text) throws Exception {
        await("a new text box", () -> current() instanceof TextBox && current() != written);
        written = current();
        ((TextBox) written).setString(text);
    }

    public static Object field(Class type, Object target, String name) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(target);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static void set(Class type, Object target, String name, Object value) {
        try {
            Field f = type.getDeclaredField(name);
            f.setAccessible(true);
            f.set(target, value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Gives the shown screen the command with this label, as a soft key does.
     */
    public static void command(String label) throws Exception {
        Displayable d = current();
        Vector commands = (Vector) call(Displayable.class, d, "getCommands");
        Command found = null;
        for (int i = 0; i < commands.size(); i++) {
            Command c = (Command) commands.elementAt(i);
            if (c.getLabel().equals(label)) {
                found = c;
            }
        }
        if (found == null && d instanceof List) {
            Field f = List.class.getDeclaredField("selCommand");
            f.setAccessible(true);
            found = (Command) f.get(d);
        }
        if (found == null || !found.getLabel().equals(label)) {
            throw new AssertionError("no command " + label + " on " + d.getTitle());
        }
        ((CommandListener) call(Displayable.class, d, "getCommandListener")).commandAction(found, d);
    }

    /**
     * Picks a List row and selects it.
     */
    public static void select(String row) throws Exception {
        List l = (List) current();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).startsWith(row)) {
                l.setSelectedIndex(i, true);
                command("Select");
                return;
            }
        }
        throw new AssertionError("no row " + row + " in " + text(l));
    }

    /**
     * Picks an option of the Form's choice group with this label, as a user does.
     */
    public static void choose(String label, String option) throws Exception {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup && f.get(i).getLabel().startsWith(label)) {
                ChoiceGroup group = (ChoiceGroup) f.get(i);
                for (int k = 0; k < group.size(); k++) {
                    if (group.getString(k).startsWith(option)) {
                        group.setSelectedIndex(k, true);
                        Method fire = Form.class.getDeclaredMethod("fireItemStateListener", Item.class);
                        fire.setAccessible(true);
                        fire.invoke(f, group);
                        return;
                    }
                }
            }
        }
        throw new AssertionError("no choice " + label + " / " + option);
    }

    /**
     * Types into the Form's text field with this label.
     */
    public static void type(String label, String value) {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof TextField && f.get(i).getLabel().startsWith(label)) {
                ((TextField) f.get(i)).setString(value);
                return;
            }
        }
        throw new AssertionError("no field " + label);
    }

    static Object call(Class type, Object target, String name) throws Exception {
        Method m = type.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(target);
    }
}
