package com.obtevio;

import java.io.File;
import java.io.FileWriter;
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
import javax.microedition.lcdui.TextField;

import org.microemu.app.Headless;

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
        await("Choose");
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
     * The texts of a Form's items, or a List's rows, a line each.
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
        }
        return b.toString();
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
