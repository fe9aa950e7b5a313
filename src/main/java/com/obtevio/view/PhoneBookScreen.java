/*
 * Shows the phone book or the group talk topics as a tree. Each top-level GroupNode is a group,
 * and its rows are contacts or topics, with each row's tag holding the object it shows. The mode
 * given at construction decides the content and the commands: 0 manages contacts and groups, 1
 * only picks a contact, and 2 lists topics per talk group. commandAction locks further commands
 * and hands each command to the handler for the mode; deletions, uploads, downloads and loads
 * first show a confirmation dialog whose answer returns to commandAction. The cursor is read as
 * cursorItem, the index of the top node, and cursorRow, where 0 is the header and n is child n-1.
 */
package com.obtevio.view;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.ContactList;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import com.obtevio.database.Category;
import com.obtevio.database.Contact;
import com.obtevio.database.GroupMessageManager;
import com.obtevio.database.Post;
import com.obtevio.database.PhoneBookGroupManager;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.database.Tag;
import com.obtevio.operation.ContactRestore;
import com.obtevio.operation.GroupMembership;
import com.obtevio.operation.PhonebookDownload;
import com.obtevio.operation.ReceiveGroupMessage;
import com.obtevio.util.AppConstants;
import com.obtevio.util.CommonUtil;

public final class PhoneBookScreen extends GroupListView implements CommandListener, Resettable, Refreshable {
   private GroupMessageManager topicManager;
   private PhoneBookGroupManager groupManager;
   private PhoneBookManager recordManager;
   /**
    * Kept in the same order as the top nodes added by populate, so groups[i] belongs to node i.
    */
   private Tag[] groups;
   private Contact[] records;
   private Contact selectedRecord;
   /**
    * Cleared as soon as a command is accepted. It is set again by unlock, which handlers call when
    * their command opened nothing.
    */
   private boolean commandReady = true;
   /**
    * Each dialog is remembered so that commandAction can tell which question an answer belongs to.
    */
   private Displayable deleteAllAlert;
   private Displayable uploadAlert;
   private Displayable topicDeleteAlert;
   private Displayable loadAlert;
   private Displayable recordDeleteAlert;
   private Displayable downloadAlert;
   private Displayable groupDeleteAlert;
   /**
    * 0, 1 or 2; any other value builds no content and adds no commands.
    */
   private byte mode;

   public PhoneBookScreen(byte mode) {
      super("Phone Book");
      this.mode = mode;
      switch(this.mode) {
      case 0:
      case 1:
         this.populate();
         break;
      case 2:
         this.setTitle("Group Talk");
         this.topicManager = GroupMessageManager.getInstance();
         this.loadTopics();
      }

      this.setCommandListener(this);
      this.setupCommands();
   }

   /**
    * Builds the group tree from the stored groups and contacts. It expects the view to be empty,
    * because node i is later looked up by index for groups[i].
    */
   public final void populate() {
      this.groupManager = PhoneBookGroupManager.getInstance();
      this.recordManager = PhoneBookManager.getInstance();
      this.groups = this.groupManager.getAllGroups();
      this.records = this.recordManager.getAllEntries();

      for(int i = 0; i < this.groups.length; ++i) {
         GroupNode node = new GroupNode(this.groups[i].getText() + " (" + this.groups[i].getCount() + ")", this.getWidth());
         this.addItem(node);
         node.tag = this.groups[i];
      }

      Vector[] grouped = new Vector[this.groups.length];

      for(int i = 0; i < this.groups.length; ++i) {
         grouped[i] = new Vector();
      }

      // distribute the records over the vectors of their groups
      for(int i = 0; i < this.records.length; ++i) {
         Tag group = this.records[i].getGroup();

         for(int groupIndex = 0; groupIndex < this.groups.length; ++groupIndex) {
            // Groups are matched by identity, so a contact whose group is not one of the Tag
            // objects just loaded is left out of the tree.
            if(group == this.groups[groupIndex]) {
               grouped[groupIndex].addElement(this.records[i]);
               this.records[i].clearSortKeyCache();
               break;
            }
         }
      }

      for(int i = 0; i < this.groups.length; ++i) {
         // Each group's contacts are sorted before their rows are added, so rows follow the sorted
         // order.
         CommonUtil.quickSort(grouped[i], 0, grouped[i].size(), 1, 0);

         for(int k = 0; k < grouped[i].size(); ++k) {
            Contact record = (Contact)grouped[i].elementAt(k);
            ItemGroup row = new WrappedTextItem(record.getLabeledName(), AppConstants.colorValues[record.getLevel()], -1, 0xFF921B, this.getWidth(), 0, 1);
            ((GroupNode)this.items.elementAt(i)).add(row);
            row.tag = record;
         }
      }

   }

   /**
    * Adds one node per talk group known to the message manager, with the group id as its tag and
    * one row per stored topic of that group.
    */
   private void loadTopics() {
      Enumeration groupIds = this.topicManager.getGroupKeys();

      while(groupIds.hasMoreElements()) {
         Long groupId = (Long)groupIds.nextElement();
         String label = buildGroupLabel(groupId);
         GroupNode node = new GroupNode(label, this.getWidth());
         this.addItem(node);
         node.tag = groupId;
         Enumeration topics = this.topicManager.getMessagesByGroup(groupId.longValue()).elements();

         while(topics.hasMoreElements()) {
            this.addTopic(node, (Post)topics.nextElement());
         }
      }

   }

   /**
    * The row's tag keeps the Post, which the delete, view and post handlers read back.
    */
   public final void addTopic(GroupNode node, Post topic) {
      WrappedTextItem row;
      (row = new WrappedTextItem(buildTopicLabel(topic), 0, -1, 0xFF921B, this.getWidth(), 0, 1)).tag = topic;
      node.add(row);
   }

   /**
    * Returns the node for a group id, appending an empty one when none exists yet.
    */
   public final GroupNode findOrAddGroup(Long groupId) {
      GroupNode node;
      if((node = this.findGroup(groupId)) == null) {
         node = new GroupNode(buildGroupLabel(groupId), this.getWidth());
         node.tag = groupId;
         this.addItem(node);
      }

      return node;
   }

   /**
    * Tags are compared with equals, so a different Long with the same value still matches; every
    * top node must carry a Long tag. Returns null when nothing matches.
    */
   private GroupNode findGroup(Long groupId) {
      Enumeration nodes = this.items.elements();
      GroupNode found = null;

      while(nodes.hasMoreElements()) {
         GroupNode node;
         if(((Long)(node = (GroupNode)nodes.nextElement()).tag).equals(groupId)) {
            found = node;
            break;
         }
      }

      return found;
   }

   /**
    * Removes the node from the view and the group from the message manager.
    */
   public final void removeGroup(Long groupId) {
      Renderable node = this.findGroup(groupId);
      this.removeItem(node);
      GroupMessageManager.getInstance().removeGroup(groupId);
   }

   /**
    * Examples: 2 unread of 5 topics gives "Name(2/5)". 0 unread of 3 gives "Name(3)". Both zero
    * gives just "Name". 2 unread of 0 gives "Name(2/0)".
    */
   private static String buildGroupLabel(Long groupId) {
      Category category = GroupMessageManager.getInstance().getGroup(groupId);
      String label = category.getName();
      int unread = category.getUnreadCount();
      int topics = category.getTopicCount();
      if(unread > 0) {
         label = label + "(" + unread + "/";
      } else if(topics > 0) {
         label = label + "(";
      } else {
         return label;
      }

      label = label + topics + ")";
      return label;
   }

   /**
    * A leading "*" marks an unread topic. For example, an unread topic "Hi" with 3 replies shows as
    * "*Hi(3)".
    */
   private static String buildTopicLabel(Post topic) {
      String prefix = topic.isRead()?"":"*";
      return prefix + topic.getTitle() + "(" + topic.getReplyCount() + ")";
   }

   public final Contact getSelectedRecord() {
      return this.selectedRecord;
   }

   /**
    * Each case adds its commands and leaves one for the shared call at the end; an unknown mode
    * returns before adding any.
    */
   private void setupCommands() {
      Displayable target;
      Command command;
      switch(this.mode) {
      case 0:
         this.addCommand(AppConstants.backCommand);
         this.addCommand(new Command("Select", Command.OK, 0));
         this.addCommand(new Command("Add Record", Command.OK, 1));
         this.addCommand(new Command("Add Group", Command.OK, 2));
         this.addCommand(new Command("Edit", Command.OK, 3));
         this.addCommand(new Command("Del", Command.OK, 4));
         // Load is offered only when the PIM optional package reports a version, since the import
         // reads the device contact list through it.
         if(System.getProperty("microedition.pim.version") != null) {
            this.addCommand(new Command("Load", Command.OK, 5));
         }

         this.addCommand(new Command("Upload", Command.OK, 6));
         target = this;
         command = new Command("Download", Command.OK, 7);
         break;
      case 1:
         this.addCommand(new Command("Select", Command.OK, 0));
         target = this;
         command = AppConstants.cancelCommand;
         break;
      case 2:
         this.addCommand(new Command("Select", Command.OK, 0));
         this.addCommand(AppConstants.backCommand);
         this.addCommand(new Command("View", Command.OK, 1));
         this.addCommand(new Command("Post", Command.OK, 2));
         this.addCommand(new Command("Delete", Command.OK, 3));
         this.addCommand(new Command("Delete All", Command.OK, 4));
         this.addCommand(new Command("Join Group", Command.OK, 4));
         target = this;
         command = new Command("Quite Group", Command.OK, 5);
         break;
      default:
         return;
      }

      target.addCommand(command);
   }

   /**
    * Reloads the groups first so the index matches the current group list; an id that isn't found
    * throws IllegalArgumentException.
    */
   protected final int findGroupIndex(int groupId) throws IllegalArgumentException {
      this.groups = this.groupManager.getAllGroups();
      for(int i = 0; i < this.groups.length; ++i) {
         if(groupId == this.groups[i].getId()) {
            return i;
         }
      }

      throw new IllegalArgumentException();
   }

   /**
    * Select goes through commandAction so it takes the command lock and reaches the mode handler;
    * other commands go straight to the base view.
    */
   public final void itemCommand(Command command, int item, int row) {
      if(command.getLabel().equals("Select")) {
         this.commandAction(command, this);
      } else {
         super.itemCommand(command, item, row);
      }
   }

   public final void commandAction(Command command, Displayable displayable) {
      // While locked, a command from this screen falls through to the dialog checks, matches none
      // and is dropped.
      if(this.commandReady && displayable == this) {
         this.commandReady = false;
         if(command.getLabel().equals("Select")) {
            // Select first lets the base view act on the item under the cursor, then scrolls and
            // repaints, before the mode handler runs.
            super.itemCommand(command, this.cursorItem, this.cursorRow);
            this.updateScroll();
            this.repaint();
         }

         switch(this.mode) {
         case 0:
            this.handleGroupCommand(command);
            return;
         case 1:
            this.handleGroupSelect(command);
            break;
         case 2:
            this.handleTopicCommand(command);
            return;
         }

      } else if(displayable == this.recordDeleteAlert) {
         this.confirmDeleteRecord(command);
      } else if(displayable == this.groupDeleteAlert) {
         this.confirmDeleteGroup(command);
      } else if(displayable == this.topicDeleteAlert) {
         this.confirmDeleteTopic(command);
      } else if(displayable == this.deleteAllAlert) {
         this.confirmDeleteAllTopics(command);
      } else if(displayable == this.downloadAlert) {
         this.confirmDownload(command);
      } else if(displayable == this.uploadAlert) {
         this.closeUploadAlert(command);
      } else if(displayable == this.loadAlert) {
         // The wait screen stays up until the import thread calls endWait.
         ScreenManager.showWait("Loading From Local Phonebook...");
         this.importPhoneContacts();
      }
   }

   private void closeUploadAlert(Command command) {
      if(command.getLabel().equals("OK")) {
         // Each entry goes up on its own queued request, so the user can go on meanwhile.
         Contact[] entries = PhoneBookManager.getInstance().getAllEntries();
         for(int i = 0; i < entries.length; ++i) {
            (new ContactRestore(entries[i])).execute();
         }
      }

      ScreenManager.navigateTo(this);
   }

   private void confirmDownload(Command command) {
      if(command.getLabel().equals("OK")) {
         (new PhonebookDownload(this)).execute();
      }

      ScreenManager.navigateTo(this);
   }

   /**
    * cursorRow - 1 turns the cursor row into the child index, since row 0 is the group header. The
    * topic is removed from storage and from the node.
    */
   private void confirmDeleteTopic(Command command) {
      Post topic;
      GroupNode node;
      if(command.getLabel().equals("OK")) {
         topic = (Post)((WrappedTextItem)((GroupNode)this.items.elementAt(this.cursorItem)).items.elementAt(this.cursorRow - 1)).tag;
         GroupMessageManager.getInstance().removeMessage(topic);
         (node = (GroupNode)this.items.elementAt(this.cursorItem)).removeAt(this.cursorRow - 1);
      }

      ScreenManager.navigateTo(this);
   }

   /**
    * Removes every stored message of the group under the cursor and empties its node, but keeps
    * the node itself.
    */
   private void confirmDeleteAllTopics(Command command) {
      if(command.getLabel().equals("OK")) {
         Long groupId = (Long)((GroupNode)this.items.elementAt(this.cursorItem)).tag;
         GroupMessageManager.getInstance().removeMessagesOfGroup(groupId);
         GroupNode node;
         (node = (GroupNode)this.items.elementAt(this.cursorItem)).clear();
      }

      ScreenManager.navigateTo(this);
   }

   /**
    * A group that still holds contacts is not deleted. A null from removeGroup is reported as a
    * system group. Only a successful delete removes the node and returns to this screen.
    */
   private void confirmDeleteGroup(Command command) {
      if(command.getLabel().equals("OK")) {
         Tag group;
         if((group = (Tag)((GroupNode)this.items.elementAt(this.cursorItem)).tag).getCount() > 0) {
            NotificationManager.showAlert("", "Make sure the group is empty.");
            return;
         }

         if(PhoneBookGroupManager.getInstance().removeGroup(group.getId()) == null) {
            NotificationManager.showAlert("ERROR", "System Group can't be edited or deleted.");
            return;
         }

         this.removeItem((Renderable)this.items.elementAt(this.cursorItem));
         ScreenManager.navigateTo(this);
      }

   }

   /**
    * After the delete, groups are reloaded so the header shows the new count. This relies on node
    * cursorItem standing for groups[cursorItem].
    */
   private void confirmDeleteRecord(Command command) {
      if(command.getLabel().equals("OK")) {
         Contact record = (Contact)((WrappedTextItem)((GroupNode)this.items.elementAt(this.cursorItem)).items.elementAt(this.cursorRow - 1)).tag;
         PhoneBookManager.getInstance().deleteEntry(record);
         this.groups = this.groupManager.getAllGroups();
         GroupNode node = (GroupNode)this.items.elementAt(this.cursorItem);
         node.setLabel(this.groups[this.cursorItem].getText() + " (" + this.groups[this.cursorItem].getCount() + ")");
         node.removeAt(this.cursorRow - 1);
      }

      ScreenManager.navigateTo(this);
   }

   /**
    * In pick mode, Select on a contact row stores the contact for getSelectedRecord and passes the
    * command on through ScreenManager. Select on a header only unlocks, and any other command goes
    * back.
    */
   private void handleGroupSelect(Command command) {
      if(command.getLabel().equals("Select")) {
         if(this.cursorRow != 0) {
            this.selectedRecord = (Contact)((WrappedTextItem)((GroupNode)this.items.elementAt(this.cursorItem)).items.elementAt(this.cursorRow - 1)).tag;
            ScreenManager.dispatchCommand(command, this);
            return;
         }

         this.commandReady = true;
      } else {
         ScreenManager.goBack();
      }

   }

   /**
    * Branches that open a screen, a dialog or an operation return with the lock held; branches
    * that do nothing fall through to the final unlock.
    */
   private void handleTopicCommand(Command command) {
      PhoneBookScreen target;
      if(command.getLabel().equals("Select")) {
         if(this.cursorRow > 0) {
            WrappedTextItem row;
            Post topic = (Post)(row = (WrappedTextItem)((GroupNode)this.items.elementAt(this.cursorItem)).items.elementAt(this.cursorRow - 1)).tag;
            if(topic.isRead()) {
               row.setText(topic.getTitle() + "(" + topic.getReplyCount() + ")");
            }

            // Select on a topic row marks it read and opens it for reading.
            topic.markRead();
            ScreenManager.push(new ReadMessageForm(topic));
            return;
         }

         target = this;
      } else if(command.getLabel().equals("Join Group")) {
         ScreenManager.push(new WriteMessageScreen(5));
         return;
      } else if(command.getLabel().equals("Post")) {
         // Post on a header starts a topic in that group; on a topic row it starts one in the
         // topic's category.
         if(this.cursorRow == 0) {
            String groupName = ((GroupNode)this.items.elementAt(this.cursorItem)).getLabel();
            long groupId = ((Long)((GroupNode)this.items.elementAt(this.cursorItem)).tag).longValue();
            ScreenManager.push(new WriteMessageScreen(groupId, groupName, this));
            return;
         }

         if(this.cursorRow != -1) {
            Post topic = (Post)((WrappedTextItem)((GroupNode)this.items.elementAt(this.cursorItem)).items.elementAt(this.cursorRow - 1)).tag;
            ScreenManager.push(new WriteMessageScreen(topic.getCategory().getId().longValue(), topic.getCategory().getName(), this));
            return;
         }

         target = this;
      } else if(command.getLabel().equals("View")) {
         if(this.cursorRow != 0 && this.cursorRow != -1) {
            Post topic;
            // A topic without replies has no further messages to fetch.
            if((topic = (Post)((WrappedTextItem)((GroupNode)this.items.elementAt(this.cursorItem)).items.elementAt(this.cursorRow - 1)).tag).getReplyCount() == 0) {
               NotificationManager.showAlert("Sorry", "there is no more.");
               return;
            }

            (new ReceiveGroupMessage(topic.getId(), 0, 5, new TopicScreen(topic))).execute();
            return;
         }

         target = this;
      } else {
         if(command.getLabel().equals("Delete")) {
            if(this.cursorRow > 0) {
               this.topicDeleteAlert = NotificationManager.confirm(this, "Are you sure to delete this topic?", false);
               return;
            }
         } else {
            if(command.getLabel().equals("Delete All")) {
               this.deleteAllAlert = NotificationManager.confirm(this, "Are you sure to delete all topics in this group?", false);
               return;
            }

            if(command == AppConstants.backCommand) {
               ScreenManager.goBack();
               return;
            }

            if(!command.getLabel().equals("Quite Group")) {
               return;
            }

            // Quite Group acts only on a header row and runs a membership operation for that
            // group's id.
            if(this.cursorRow == 0) {
               Long groupId = (Long)((GroupNode)this.items.elementAt(this.cursorItem)).tag;
               (new GroupMembership(groupId, this)).execute();
               return;
            }
         }

         target = this;
      }

      target.unlock();
   }

   /**
    * On a header row, Edit and Del act on the group; on a contact row they act on the record.
    * Select on a header only unlocks, since the base view has already handled it in commandAction.
    */
   private void handleGroupCommand(Command command) {
      if(command.getLabel().equals("Select")) {
         if(this.cursorRow == 0) {
            this.unlock();
            return;
         }

         Contact record = (Contact)((WrappedTextItem)((GroupNode)this.items.elementAt(this.cursorItem)).items.elementAt(this.cursorRow - 1)).tag;
         ScreenManager.push(new ContactActionList(record));
         return;
      }

      if(command.getLabel().equals("Add Record")) {
         ScreenManager.push(new EditRecordForm(0, this));
         return;
      }

      if(command.getLabel().equals("Edit")) {
         if(this.cursorRow != 0) {
            ScreenManager.push(new EditRecordForm(1, this));
            return;
         }

         ScreenManager.push(new GroupEditForm(1, this));
         return;
      }

      if(command.getLabel().equals("Del")) {
         if(this.cursorRow != 0) {
            this.recordDeleteAlert = NotificationManager.confirm(this, "Are you sure to delete the record?", false);
            return;
         }

         this.groupDeleteAlert = NotificationManager.confirm(this, "Are you sure to delete the group?", false);
         return;
      }

      if(command.getLabel().equals("Add Group")) {
         ScreenManager.push(new GroupEditForm(0, this));
         return;
      }

      if(command.getLabel().equals("Download")) {
         this.downloadAlert = NotificationManager.confirm(this, "The server phonebook will merge to local phonebook. \r\nDo you want to continue?", false);
         return;
      }

      if(command.getLabel().equals("Upload")) {
         this.uploadAlert = NotificationManager.confirm(this, "The current phonebook will be uploaded to server in backend. You can continue your operation while uploading. \r\nDo you want to continue?", false);
         return;
      }

      if(command.getLabel().equals("Load")) {
         this.loadAlert = NotificationManager.confirm(this, "The current phonebook in your mobile phone will be loaded and merge to TalkBox. If there\'re lots of records, it will cost very long time. \r\nDo you want to continue?", false);
         return;
      }

      if(command == AppConstants.backCommand) {
         ScreenManager.goBack();
      }

   }

   /**
    * Runs on a new thread. When it finishes, the tree is cleared and rebuilt from storage, the
    * wait screen is closed, and a PIMException is then shown as an alert.
    */
   private void importPhoneContacts() {
      (new Thread(new Runnable() {
         public final void run() {
            String error = null;
            try {
               PIMList list;
               // Contacts are read only if the list supports field 115, the field every number
               // below is read from.
               if((list = (ContactList)PIM.getInstance().openPIMList(1, 1)).isSupportedField(115)) {
                  Enumeration contacts = list.items();

                  while(contacts.hasMoreElements()) {
                     PIMItem item = (PIMItem)contacts.nextElement();
                     String name = PhoneBookScreen.getContactField(item, 105);
                     String firstNumber = PhoneBookScreen.getContactField(item, 115);
                     // Each number becomes its own entry in the first system group, named after
                     // the contact plus a suffix taken from the number's attributes.
                     int numberCount = item.countValues(115);

                     for(int i = 0; i < numberCount; ++i) {
                        String number = item.getString(115, i);
                        int attributes;
                        String suffix = "";
                        // The attribute checks run in order, so a number with bits 256 and 16 both
                        // set gets only "/Sms". A number with none of the four bits gets no
                        // suffix.
                        if(((attributes = item.getAttributes(115, i)) & 256) != 0) {
                           suffix = "/Sms";
                        } else if((attributes & 16) != 0) {
                           suffix = "/Mobile";
                        } else if((attributes & 8) != 0) {
                           suffix = "/Home";
                        } else if((attributes & 512) != 0) {
                           suffix = "/Work";
                        }

                        if(number.equals(firstNumber)) {
                           firstNumber = null;
                        }

                        PhoneBookManager.getInstance().findOrCreateEntry(name + suffix, number, -1L, PhoneBookGroupManager.getInstance().getSystemGroupId(0));
                     }

                     if(firstNumber != null) {
                        PhoneBookManager.getInstance().findOrCreateEntry(name, firstNumber, -1L, PhoneBookGroupManager.getInstance().getSystemGroupId(0));
                     }
                  }
               }
            } catch (PIMException e) {
               error = "load Phone book " + e;
            }

            clearItems();
            populate();
            ScreenManager.endWait();
            if(error != null) {
               NotificationManager.showAlert("ERROR", error);
            }
         }
      })).start();
   }

   // Falls back to the structured name (given and family name) when no formatted name is set.
   private static String getContactField(PIMItem item, int field) {
      boolean found = false;
      String value = null;
      String text;
      // A value counts only when it is not blank after trimming; otherwise field 105 may still
      // fall back below.
      if(item.countValues(field) != 0 && (text = item.getString(field, 0)) != null && text.trim().length() > 0) {
         value = text;
         found = true;
      }

      String[] nameParts;
      // Name parts {"Lee", "Ann"} join as "Ann Lee". If both parts are null or blank, the result
      // stays null.
      if(!found && field == 105 && item.countValues(106) != 0 && (nameParts = item.getStringArray(106, 0)) != null) {
         StringBuffer buffer = new StringBuffer();
         if(nameParts[1] != null) {
            buffer.append(nameParts[1]);
         }

         if(nameParts[0] != null) {
            if(buffer.length() > 0) {
               buffer.append(" ");
            }

            buffer.append(nameParts[0]);
         }

         String joined;
         if((joined = buffer.toString().trim()).length() > 0) {
            value = joined;
         }
      }

      return value;
   }

   public final void unlock() {
      this.commandReady = true;
   }

   /**
    * In topic mode, rebuilds every group and topic label from current data, so counts and unread
    * marks follow changes. Other modes change nothing, and every call returns true.
    */
   public final boolean refreshIfNeeded() {
      switch(this.mode) {
      case 2:
         Enumeration nodes = this.items.elements();

         while(nodes.hasMoreElements()) {
            GroupNode node = (GroupNode)nodes.nextElement();
            ItemGroup group = node;
            node.setLabel(buildGroupLabel((Long)group.tag));
            Enumeration rows = group.items.elements();

            while(rows.hasMoreElements()) {
               WrappedTextItem row;
               (row = (WrappedTextItem)rows.nextElement()).setText(buildTopicLabel((Post)row.tag));
            }
         }
      }

      return true;
   }

   public final byte getMode() {
      return this.mode;
   }

}
