/*
 * Each change of screen goes through show, which hands the screen to a new thread running the
 * synchronized run method; run prepares the screen, makes it current and keeps
 * NotificationManager's title in step. Navigation calls edit the history stack and call onHide on
 * each ScreenLifecycle screen popped, and prepare unlocks Resettable screens and refreshes
 * Refreshable ones before display. The wait screen's cancel command comes back here, ends the wait
 * and shuts the SMS uploader down.
 */
package com.obtevio.view;

import com.obtevio.Obtevio;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.AppConstants;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

/**
 * Keeps the screen history as a stack whose last element is the screen on top. While
 * a wait screen is up, the suspended flag makes navigation calls do nothing.
 */
public final class ScreenManager implements Runnable, CommandListener
{
    private static Vector history = new Vector(8);
    private static boolean suspended = false;
    /**
     * Must stay above waitScreen: static fields initialise in order, and the wait screen registers
     * this instance as its command listener when it is built.
     */
    private static ScreenManager instance = new ScreenManager();

    // "Please wait.." screen; its commands go to ScreenManager
    private static final Displayable waitScreen = new Form("")
    {
        {
            append(new Gauge("Please wait..", false, Gauge.INDEFINITE, Gauge.CONTINUOUS_RUNNING));
            this.setCommandListener(ScreenManager.getInstance());
        }
    };

    public static Displayable getWaitScreen()
    {
        return waitScreen;
    }

    /**
     * True while a wait screen is up.
     */
    public static boolean isWaiting()
    {
        return suspended;
    }

    private Displayable pendingScreen;

    private ScreenManager()
    {

    }

    public static void goBack()
    {
        if (suspended)
        {
            return;
        }
        if (history.size() <= 1)
        {
            // With nothing below the top the main menu is pushed as the only entry.
            push(MainMenu.getInstance());
        }
        else
        {
            pop();
            show((Displayable) history.lastElement());
        }
    }

    public static void push(Displayable nextForm)
    {
        if (suspended)
        {
            return;
        }

        show(nextForm);
        // Pushing an AccountForm or the main menu cuts history back to that screen, or leaves it
        // as the sole entry when it is not in history.
        if (nextForm instanceof AccountForm || nextForm == MainMenu.getInstance())
        {
            if (!history.isEmpty())
            {
                popUntil(nextForm);
                return;
            }
        }
        // push never stacks a screen directly on itself.
        if (!history.isEmpty() && nextForm.equals(history.lastElement()))
        {
            return;
        }
        else
        {
            history.addElement(nextForm);
        }
    }

    public static void navigateTo(Displayable nextForm)
    {
        if (suspended)
        {
            return;
        }

        // popUntil always leaves nextForm on top, found in history or added as the sole entry, so
        // the screen is shown again rather than stacked.
        popUntil(nextForm);
        if (history.isEmpty() || !nextForm.equals(history.lastElement()))
        {
            push(nextForm);
        }
        else
        {
            show(nextForm);
        }
    }

    private static void popUntil(Displayable goal)
    {
        while (history.size() > 0 && !goal.equals(history.lastElement()))
        {
            pop();
        }
        if (history.size() == 0)
        {
            history.addElement(goal);
        }
    }

    public static void dispatchCommand(Command command, Displayable source)
    {
        if (suspended)
        {
            return;
        }

        // Drops the top screen and delivers the command to the screen below it; history must still
        // hold a screen after the pop or lastElement throws.
        pop();

        Displayable target = (Displayable) history.lastElement();
        if (target instanceof CommandListener)
        {
            ((CommandListener) target).commandAction(command, source);
        }
    }

    public static void dispatchCommandTo(CommandListener target, Command command, Displayable source)
    {
        if (suspended)
        {
            return;
        }

        pop();
        target.commandAction(command, source);
    }

    public static void replace(Displayable newScreen)
    {
        pop();
        push(newScreen);
    }

    public static void pushAndRefresh(Displayable screen)
    {
        push(screen);
        // onShow runs on the calling thread right after push, while the display switch itself
        // happens on the thread that show started.
        activateTop();
    }

    public static void showWaitWithCancel(String info)
    {
        showWait(info);
        // Added after showWait, which removes it so plain waits have no cancel.
        waitScreen.addCommand(AppConstants.cancelCommand);
    }

    public static void showWait(String info)
    {
        waitScreen.setTitle(info);
        waitScreen.removeCommand(AppConstants.cancelCommand);
        // Pushed before the flag is set, because push does nothing while suspended.
        push(waitScreen);
        suspended = true;
    }

    public static void endWait()
    {
        if (suspended)
        {
            // Cleared first, since goBack returns at once while suspended.
            suspended = false;
            goBack();
        }
    }

    public static void cancelWait()
    {
        if (suspended)
        {
            suspended = false;
            // Only removes the wait screen from history; nothing new is shown here.
            pop();
        }
    }

    public static Displayable previousScreen()
    {
        Displayable pre=null;
        if (history.size()> 1)
        {
            pre= (Displayable)history.elementAt(history.size()-2);
        }
        return pre;
    }

    private static void activateTop()
    {
        Displayable top = (Displayable) history.lastElement();
        if (top instanceof ScreenLifecycle)
        {
            ((ScreenLifecycle) top).onShow();
        }
    }

    public static void pop()
    {
        if (history.isEmpty())
        {
            return;
        }

        Displayable screen = (Displayable) history.lastElement();
        if (screen instanceof ScreenLifecycle)
        {
            ((ScreenLifecycle) screen).onHide();
        }
        history.removeElementAt(history.size() - 1);
    }

    private static boolean prepare(Displayable screen)
    {
        // Unlocking here means every Resettable screen accepts a command again each time it is
        // shown.
        if (screen instanceof Resettable)
        {
            ((Resettable) screen).unlock();
        }
        if (screen instanceof Refreshable)
        {
            // A ScrollCanvas flagged pending skips one refresh and has the flag cleared; otherwise
            // its refresh result decides whether run displays it at all.
            if (screen instanceof ScrollCanvas)
            {
                ScrollCanvas cv = (ScrollCanvas) screen;
                if (!cv.isPending())
                {
                    return ((Refreshable) screen).refreshIfNeeded();
                }
                else
                {
                    cv.clearPending();
                }
            }
            else
            {
                ((Refreshable) screen).refreshIfNeeded();
            }
        }
        return true;
    }

    private static void show(Displayable screen)
    {
        instance.pendingScreen = screen;
        // Every call starts its own thread; run is synchronized on the single instance, so the
        // threads prepare and display screens one at a time.
        new Thread(instance).start();

        SmsUploader.getInstance().resetBackoff();
    }

    public final synchronized void run()
    {
        Displayable screen = pendingScreen;
        if (prepare(screen))
        {
            Display display = Display.getDisplay(Obtevio.getMidlet());
            NotificationManager.getInstance().saveTitle();
            display.setCurrent(screen);
            // setCurrent takes effect later; the next show must find this screen current when it
            // saves the title, so it waits (at most a second) until it is.
            for (int i = 0; i < 100 && display.getCurrent() != screen; i++)
            {
                try
                {
                    Thread.sleep(10);
                }
                catch (InterruptedException e)
                {
                }
            }
            NotificationManager.getInstance().setBaseTitle(screen.getTitle());
        }
    }

    public final void commandAction(Command command, Displayable source)
    {
        // Handles the wait screen's cancel command: the wait ends with a goBack and the SMS
        // uploader is shut down.
        endWait();
        SmsUploader.getInstance().shutdown();
    }

    static ScreenManager getInstance()
    {
        return instance;
    }
}
