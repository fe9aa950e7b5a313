/*
 * Counts pending notifications in three slots, indexed like NEW_SMS_TITLES, and runs a background
 * thread that shows them. add raises a slot, rings or vibrates, and wakes the thread; clear and
 * decrement lower it, and activeCount tracks how many slots are nonzero. While any slot is active
 * the thread visits the nonzero slots in turn. On the main menu it pushes a notice, on a list
 * screen it may refresh the list, and elsewhere it appends the count to the title whose base was
 * given by setBaseTitle. The static helpers push ConfirmForm alerts and confirmations.
 */
package com.obtevio.view;

import com.obtevio.Obtevio;
import com.obtevio.database.UserProfile;
import com.obtevio.util.AppConstants;
import com.obtevio.util.CommonUtil;

import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextBox;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * Keeps the counts of pending notifications, shows them in the title of the
 * current screen and plays a ring tone or vibrates when new items arrive.
 */
public final class NotificationManager implements Runnable, PlayerListener {

	/**
	 * ${num} is replaced by the slot count; slot 1 has no placeholder.
	 */
	public final static String[] NEW_SMS_TITLES = { "${num} New SMS",
			"Need Login", "${num} New Topic" };

	public final static String[] NEW_MESSAGE_TEXTS = {
			"You have ${num} New Message",
			"Someone has Login as your account",
			"You have ${num} new topic" };

	/**
	 * Tried in this order by playSound until one creates a player.
	 */
	public final static String[] SOUND_TYPES = { "audio/midi",
			"audio/mpeg", "audio/x-wav"};

	private final static NotificationManager instance = new NotificationManager();

	private Thread thread = null;

	/**
	 * Pending item count per slot, guarded by synchronizing on the array itself.
	 */
	private int[] counts = { 0, 0, 0 };

	private int slotCount = counts.length;

	/**
	 * activeCount is the number of slots with a nonzero count; currentSlot is where the
	 * round-robin in run resumes.
	 */
	private int activeCount = 0;
	private int currentSlot = 0;

	/**
	 * The title part before any "|"; run only touches screens whose title contains it.
	 */
	private String baseTitle = "";
	private Displayable savedDisplayable = null;
	private String savedTitle = null;
	/**
	 * Set by add and cleared once a list screen has been refreshed for it.
	 */
	private boolean pendingRing = false;

	private NotificationManager() {

	}

	public static NotificationManager getInstance() {
		return instance;
	}

	/**
	 * The first arrival in an empty slot raises activeCount, the slot becomes the next one shown,
	 * and notifyAll wakes run from its wait or sleep.
	 */
	public final void add(int id, int count) {
		synchronized (counts) {
			pendingRing = true;
			currentSlot = id;
			if (counts[id] == 0)
				activeCount++;

			counts[id] += count;
		}

		vibrateOrRing();

		synchronized (this) {
			this.notifyAll();
		}
	}

	public final void clear(int id) {
		synchronized (counts) {
			if (counts[id] > 0) {
				activeCount--;
			}

			counts[id] = 0;
		}
	}

	/**
	 * Stops at zero, so extra calls never push a count or activeCount below it.
	 */
	public final void decrement(int id) {
		synchronized (counts) {
			if (counts[id] > 0) {
				counts[id]--;

				if (counts[id] == 0) {
					activeCount--;
				}
			}
		}
	}

	/**
	 * The waits are on this object, so add and setBaseTitle can cut them short. Each continue
	 * skips the 4500 ms pause, so the thread checks again after 500 ms.
	 */
	public final void run() {
		for (;;) {
			synchronized (this) {
				if (activeCount <= 0) {
					waitForWork();
				}
			}

			if (activeCount > 0) {
				sleep(500);

				Displayable d;
				if ((d = Display.getDisplay( Obtevio.getMidlet()).getCurrent()) != null) {
					synchronized (counts) {
						int total = 0;

						// find the next slot with pending items
						while ((counts[currentSlot] == 0) && (total < slotCount)) {
							total++;
							currentSlot = (currentSlot + 1) % slotCount;
						}

						// All slots may have dropped to zero since activeCount was read; then this
						// pass ends.
						if (counts[currentSlot] == 0)
							continue;

						// On the main menu the slot becomes a notice with its own target screen
						// and is cleared.
						if (d == MainMenu.getInstance()) {
							notifySlot(currentSlot);
							continue;
						}

						// these screens keep their own title
						if (d instanceof ConfirmForm
								|| d instanceof TextBox
								|| d instanceof Form || d.getTitle() == null
							|| baseTitle == null || d.getTitle()
								.indexOf(baseTitle) < 0)
							continue;

						// A new arrival for slot 0 or 2 on a list screen refreshes the list once.
						// Otherwise the count is appended, for example "InBox|3 New SMS" for three
						// items in slot 0 with base "InBox".
						if (pendingRing == true
								&& ((d instanceof InboxScreen)
										|| (d instanceof TopicScreen)
										|| (d instanceof PhoneBookScreen))
								&& d instanceof Refreshable
								&& isRingable(currentSlot)) {
							((Refreshable) d).refreshIfNeeded();
							pendingRing = false;
						} else
							d.setTitle(baseTitle + "|"
									+ buildNewTitle(currentSlot));

						// Advancing the slot and pausing 4500 ms shows each pending slot for about
						// five seconds in turn.
						currentSlot = (currentSlot + 1) % slotCount;
					}

					sleep(4500);
				}
			} else
				waitForWork();
		}
	}

	/**
	 * Keeps the part before the first "|", so "InBox|3 New SMS" gives "InBox"; null stays null,
	 * which run treats as no base title.
	 */
	public final void setBaseTitle(String t) {
		int index = -1;

		if (t != null)
			index = t.indexOf("|");

		baseTitle = index < 0 ? t : t.substring(0, t.indexOf("|"));
		synchronized (this) {
			this.notifyAll();
		}
	}

	/**
	 * Puts the previously saved screen back to its saved title, then records the current screen
	 * with the current base title.
	 */
	public final void saveTitle() {
		Displayable update = Display.getDisplay( Obtevio.getMidlet()).getCurrent();

		if (update != null) {
			restoreTitle();
			savedDisplayable = update;
			savedTitle = baseTitle;
		}
	}

	private void restoreTitle() {
		if (savedDisplayable != null) {
			savedDisplayable.setTitle( savedTitle);
			savedDisplayable = null;
		}
	}

	/**
	 * Starts the worker only once; later calls find thread set.
	 */
	public final void start() {
		if (thread == null) {
			thread = new Thread(this);
			thread.start();
		}
	}

	public static void showAlert(String title, String message) {
		ConfirmForm f = new ConfirmForm(title, message, null, true);
		ScreenManager.pushAndRefresh(f);
	}

	public static void showAlertThen(String title, String message, Displayable to) {
		ConfirmForm f = new ConfirmForm(title, message, to, true);
		ScreenManager.pushAndRefresh(f);
	}

	/**
	 * Differs from showAlertThen only in passing false as the last ConfirmForm argument.
	 */
	private static void showNotice(String title, String message, Displayable to) {
		ConfirmForm f = new ConfirmForm(title, message, to, false);
		ScreenManager.pushAndRefresh(f);
	}

	/**
	 * Pushes a confirmation whose Back command pops it and whose other commands go to the given
	 * listener; enabled drops repeated presses.
	 */
	public static Displayable confirm(CommandListener to, String what, boolean undoable)
	{
		ConfirmForm cf = new ConfirmForm("Confirm?", what, to, undoable)
		{
			public final void commandAction(Command c, Displayable d) {
				if (enabled) {
					enabled = false;

					if (c == AppConstants.backCommand) {
						ScreenManager.goBack();
						return;
					}

					ScreenManager.dispatchCommandTo((CommandListener) target, c, d);
				}
			}

		};

		ScreenManager.push(cf);
		return cf;
	}

	/**
	 * InterruptedException is swallowed; run rechecks its state after any wake-up.
	 */
	private void waitForWork() {
		try {
			synchronized (this) {
				this.wait();
			}
		} catch (InterruptedException ex) {/* NOP */
		}
	}

	private void sleep(long interval) {
		try {
			synchronized (this) {
				this.wait(interval);
			}
		} catch (InterruptedException ex) {/* NOP */
		}
	}

	/**
	 * Only slots 0 and 2 trigger a list refresh in run.
	 */
	private static boolean isRingable(int id) {
		if ((id != 0) && (id != 2))
			return false;

		return true;
	}

	/**
	 * Example: with counts[2] at 4 the title is "4 New Topic".
	 */
	private String buildNewTitle(int id) {
		return CommonUtil.replaceFirstOccurrence(NEW_SMS_TITLES[id], "${num}", counts[id] + "");
	}

	private String buildNewMessage(int id) {
		return CommonUtil.replaceFirstOccurrence(NEW_MESSAGE_TEXTS[id], "${num}", counts[id] + "");
	}

	/**
	 * Ring type 0 plays the sound, 1 vibrates, 2 does both; other types do neither.
	 */
	private void vibrateOrRing() {
		byte ringType = UserProfile.getInstance().getRingType();

		if (ringType == 0 || ringType == 2)
			playSound();

		if (ringType == 1 || ringType == 2)
			Display.getDisplay(Obtevio.getMidlet()).vibrate( 1000);
	}

	/**
	 * A new stream is opened for each attempt because a failed attempt closes the previous one;
	 * after the last type fails no sound plays.
	 */
	private void playSound() {
		boolean again = true;
		int index = 0;
		Player p = null;

		// try each content type until a player can be created
		while (again == true) {
			InputStream musicFile = getClass().getResourceAsStream( "/ring.ring");
			try {
				p = Manager.createPlayer( musicFile, NotificationManager.SOUND_TYPES[index]);
				p.addPlayerListener(this);
				// A loop count of 1 plays the ring once.
				p.setLoopCount(1);
				p.start();
				again = false;
			} catch (Exception e) {
				// the failed player and its stream are released before the next type is tried
				if (p != null) {
					p.close();
					p = null;
				}
				try {
					musicFile.close();
				} catch (Exception closed) {
				}
				if (index <  NotificationManager.SOUND_TYPES.length - 1)
					index++;
				else
					return;
			}
		}
	}

	/**
	 * A ring that has played, or failed while playing, releases its player.
	 */
	public final void playerUpdate(Player player, String event, Object eventData) {
		if (PlayerListener.END_OF_MEDIA.equals(event) || PlayerListener.ERROR.equals(event)) {
			player.close();
		}
	}

	/**
	 * Slot 1 shows no notice but is still cleared.
	 */
	private void notifySlot(int id) {
		String title, text;
		Displayable to = null;

		switch (id) {
		case 0:
			title = buildNewTitle( id);
			text = buildNewMessage( id);
			to = new InboxScreen( UserProfile.getInstance().getInboxModel());
			NotificationManager.showNotice( title, text, to);
			break;
		case 2:
			title = buildNewTitle( 2);
			text = buildNewMessage( 2);
			to = new PhoneBookScreen( (byte) 2);
			NotificationManager.showNotice( title, text, to);
			break;
		}

		clear(currentSlot);
	}

}
