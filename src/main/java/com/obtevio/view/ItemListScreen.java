/*
 * Lists messages by title and lets the user open one, delete one or delete all, each deletion
 * going through a confirmation dialog whose answer comes back to commandAction. After a command on
 * the list, further list commands are ignored until unlock runs. The static dirty and refreshing
 * flags are shared by all instances. A deletion sets dirty, and refreshIfNeeded then drops
 * messages of other types and rebuilds the rows.
 */
package com.obtevio.view;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import com.obtevio.database.Message;
import com.obtevio.database.MessageManager;
import com.obtevio.util.AppConstants;

public class ItemListScreen extends List implements CommandListener, Refreshable, Resettable {
   protected static boolean refreshing = false;
   public static boolean dirty = false;
   protected boolean commandsEnabled = true;
   protected Vector items;
   private Displayable deleteAlert;
   private Displayable deleteAllAlert;
   /**
    * Message type the list keeps; it is taken from the first message when one is given. Types 0
    * and 1 are kept regardless.
    */
   private int itemType = 4;

   public ItemListScreen(String title) {
      super(title, List.IMPLICIT);
      this.initCommands();
   }

   /**
    * Every element must be a Message; rows are built from them in order, so row i stands for
    * element i.
    */
   public ItemListScreen(String title, Vector items) {
      super(title, List.IMPLICIT);
      this.initCommands();
      this.items = items;
      if(items.size() > 0) {
         this.itemType = ((Message)items.firstElement()).getMessageType();
      }

      this.reloadItems();
   }

   protected final void initCommands() {
      refreshing = false;
      dirty = false;
      this.setCommandListener(this);
      this.setSelectCommand(new Command("Select", Command.OK, 0));
      this.addCommand(AppConstants.backCommand);
      this.addCommand(new Command("DeleteAll", Command.OK, 16));
      this.addCommand(new Command("Delete", Command.OK, 8));
   }

   protected void reloadItems() {
      this.unlock();
      if(this.items != null) {
         this.deleteAll();
         Enumeration messages = this.items.elements();

         while(messages.hasMoreElements()) {
            Message message = (Message)messages.nextElement();
            this.append(message.getTitle(), null);
         }
      }

   }

   /**
    * Commands from the list are taken only while unlocked. Answers from the dialogs are routed by
    * comparing the displayable with the dialogs last shown.
    */
   public void commandAction(Command command, Displayable displayable) {
      if(this.commandsEnabled && displayable == this) {
         this.handleListCommand(command);
      } else if(displayable == this.deleteAlert) {
         this.confirmDelete(command);
      } else if(displayable == this.deleteAllAlert) {
         this.confirmDeleteAll(command);
      }

   }

   private void handleListCommand(Command command) {
      this.commandsEnabled = false;
      int selectedIndex = this.getSelectedIndex();
      if(command.getLabel().equals("Select")) {
         if(selectedIndex >= 0) {
            Message message;
            (message = (Message)this.items.elementAt(selectedIndex)).markRead();
            this.set(selectedIndex, message.getTitle(), null);
            ScreenManager.push(new ReadMessageForm(message));
            return;
         }

         this.unlock();
      } else if(command.getLabel().equals("Delete")) {
         if(selectedIndex >= 0) {
            this.deleteAlert = NotificationManager.confirm(this, "Are you sure you want to delete?", false);
            return;
         }

         this.unlock();
      } else {
         // Any label other than the three list commands, such as the back command, leaves the
         // screen.
         if(!command.getLabel().equals("DeleteAll")) {
            ScreenManager.goBack();
            return;
         }

         // DeleteAll also needs a selection, so an empty list, which has none, skips the dialog.
         if(selectedIndex >= 0) {
            this.deleteAllAlert = NotificationManager.confirm(this, "Are you sure you want to delete?", false);
            return;
         }

         this.unlock();
      }

   }

   private void confirmDeleteAll(Command command) {
      if(command.getLabel().equals("OK")) {
         this.deleteAllItems();
         dirty = true;
      }

      ScreenManager.replace(this);
   }

   /**
    * Deletes the selected row on OK and refreshes at once, since dirty has just been set.
    */
   private void confirmDelete(Command command) {
      if(command.getLabel().equals("OK")) {
         this.deleteItemAt(this.getSelectedIndex());
         dirty = true;
         this.refreshIfNeeded();
      }

      ScreenManager.replace(this);
   }

   /**
    * The vector entry and the list row are removed only when the stored message was deleted, which
    * keeps both in step. An out-of-range index or a failed delete returns false.
    */
   protected final boolean deleteItemAt(int index) {
      if(index >= 0 && index < this.items.size()) {
         Message message = (Message)this.items.elementAt(index);
         if(MessageManager.getInstance().deleteMessage(message)) {
            this.items.removeElementAt(index);
            this.delete(index);
            return true;
         }

         return false;
      }

      return false;
   }

   /**
    * A failed delete leaves the item in place, so the index moves past it; otherwise the next item
    * shifts into the same index. With five items of which the third can't be deleted, four are
    * removed and that one stays.
    */
   protected final void deleteAllItems() {
      int index = 0;

      while(index < this.items.size()) {
         if(!this.deleteItemAt(index)) {
            ++index;
         }
      }

   }

   /**
    * The index steps back after a removal, so the element shifted into place is checked too.
    */
   private void removeMismatchedItems() {
      for(int i = 0; i < this.items.size(); ++i) {
         Message message;
         int type;
         if((type = (message = (Message)this.items.elementAt(i)).getMessageType()) != 0 && type != 1 && type != this.itemType) {
            this.items.removeElement(message);
            --i;
         }
      }

   }

   /**
    * A dirty list is rebuilt once and the call returns false. If dirty is set again while
    * refreshing is still true, the call only clears refreshing and returns true, and the next call
    * rebuilds.
    */
   public boolean refreshIfNeeded() {
      if(dirty) {
         if(!refreshing) {
            refreshing = true;
            dirty = false;
            this.removeMismatchedItems();
            this.reloadItems();
            return false;
         }

         refreshing = false;
      }

      return true;
   }

   public final void unlock() {
      this.commandsEnabled = true;
   }
}
