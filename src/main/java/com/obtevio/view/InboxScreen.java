/*
 * Shows the inbox either as the sorted message list (model 0) or as the list of active topics
 * (model 1), and switches between them by replacing the screen. In model 0 only the switch command
 * is handled here and the rest goes to ItemListScreen. In model 1 this class opens, deletes and
 * clears topics itself. The static normalLoaded and topicLoaded flags mark pending new data, and
 * refreshIfNeeded reloads the list when the flag of the current model is set.
 */
package com.obtevio.view;

import com.obtevio.database.MessageManager;
import com.obtevio.database.Topic;
import com.obtevio.database.TopicManager;
import com.obtevio.database.UserProfile;

import java.util.Enumeration;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * The message inbox screen, shown either as a plain message list or grouped
 * by topic.
 */

public final class InboxScreen extends ItemListScreen {

	/**
	 * Set when new items are pending; reloadItems and refreshIfNeeded clear them.
	 */
	public static boolean topicLoaded = false;
	public static boolean normalLoaded = false;

	protected static final Command normalCommand = new Command(
			"Switch to normal model", Command.OK, 1);
	protected static final Command topicCommand = new Command(
			"Switch to topic model", Command.OK, 1);

	/**
	 * 0 for messages, 1 for topics; also stored in UserProfile as the inbox model.
	 */
	private byte model = 0;

	public InboxScreen(byte model) {
		super("InBox");

		// Each model offers the command that switches to the other one; any other value is stored
		// as model 0.
		if (model == 0)
			addCommand(topicCommand);
		else if (model == 1)
			addCommand(normalCommand);
		else {
			addCommand(normalCommand);
			model = 0;
		}

		this.model = model;

		refreshing = false;
		topicLoaded = false;
		normalLoaded = false;

		UserProfile.setInboxModel(this.model);

		this.reloadItems();
	}

	/**
	 * Commands are unlocked first, then each model clears its own pending flag and refills items.
	 * Model 1 appends one row per topic label in items order, so row and vector indexes match.
	 */
	protected final void reloadItems() {
		this.unlock();

		if (model == 0) {
			InboxScreen.normalLoaded = false;

			items = MessageManager.getInstance().getSortedMessages();

			super.reloadItems();
		} else if (model == 1) {
			InboxScreen.topicLoaded = false;

			items = TopicManager.getInstance().getActiveTopics();

			deleteAll();
			Enumeration e = items.elements();
			while (e.hasMoreElements())
				append(((Topic) e.nextElement()).getLabel(), null);
		}
	}

	public final void commandAction(Command c, Displayable s) {
		// In model 0 only the switch to topics is handled here; commandsEnabled blocks further
		// commands, and each branch that stays on this screen calls unlock().
		if (model != 0 || c == topicCommand) {
			if (commandsEnabled) {
				commandsEnabled = false;

				if ((c.getLabel().equals("Select")) || (c == List.SELECT_COMMAND)) {
					int index = getSelectedIndex();

					if (index < 0) {
						this.unlock();
						return;
					}

					ScreenManager.push(new TopicScreen((Topic)items.elementAt(index)));
				} else if (c == normalCommand) {
					ScreenManager.replace(new InboxScreen( (byte) 0));
				} else if (c == topicCommand) {
					ScreenManager.replace(new InboxScreen( (byte) 1));
				} else if (c.getLabel().equals("Delete")) {
					this.unlock();
					deleteItem(getSelectedIndex());
				} else if (c.getLabel().equals("DeleteAll")) {
					this.unlock();
					removeMismatchedItems();
				} else
					ScreenManager.goBack();
			}
		} else
			super.commandAction(c, s);
	}

	/**
	 * The row is removed from items and from the list only when TopicManager reports the topic
	 * deleted, keeping both in step; an index outside items returns false.
	 */
	private boolean deleteItem(int index) {
		if (index < 0 || index >= items.size())
			return false;

		Topic item = (Topic) items.elementAt(index);

		if (TopicManager.getInstance().deleteTopic( item)) {
			items.removeElementAt(index);
			delete(index);
			return true;
		}

		return false;
	}

	/**
	 * Setting topicLoaded makes refreshIfNeeded reload the now emptied topic list straight away.
	 */
	private void removeMismatchedItems() {
		TopicManager.getInstance().deleteAllTopics();
		
		InboxScreen.topicLoaded = true;
		
		refreshIfNeeded();
	}

	// Reloads the list when new items are pending for the current model;
	// returns false only when a reload has just been started.
	public final boolean refreshIfNeeded() {
		// Example: in model 1 with topicLoaded set and refreshing false, both flags are cleared,
		// the list reloads and false is returned.
		if ((InboxScreen.normalLoaded && model == 0)
				|| (InboxScreen.topicLoaded && model == 1)) {
			if (!refreshing) {
				refreshing = true;

				InboxScreen.normalLoaded = false;
				InboxScreen.topicLoaded = false;

				this.reloadItems();
				refreshing = false;

				return false;
			} else {
				refreshing = false;

				return true;
			}
		}

		return true;
	}

}
