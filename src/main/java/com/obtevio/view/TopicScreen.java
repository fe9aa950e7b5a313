/*
 * Shows messages either for a Topic (kind 1) or, one page at a time, for a Post conversation (kind
 * 0). Topic mode reloads every message from MessageManager on each refresh, marks them read and
 * adds a MessageRow per message; conversation mode reuses five fixed rows that showPage fills from
 * flat name, time and text arrays. Page fetches go to ReceiveGroupMessage with a reply range, and
 * the direction field tells showPage how to shift its previous, current and next caches. Topic
 * commands are gated by the enabled flag; conversation commands are not.
 */
package com.obtevio.view;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

import com.obtevio.database.Message;
import com.obtevio.database.Post;
import com.obtevio.database.MessageManager;
import com.obtevio.database.Topic;
import com.obtevio.operation.ReceiveGroupMessage;
import com.obtevio.util.AppConstants;

/**
 * Kind 1 lists every message of a topic; kind 0 pages a conversation five messages at a time,
 * caching one page on each side.
 */
public final class TopicScreen extends ScrollCanvas implements CommandListener, MenuCommandSink, Refreshable, Resettable
{
    protected final static Command talkCommand = new Command("Talk", Command.OK, 0);
    protected final static Command lastPageCommand = new Command("Last Page", Command.OK, 0);
    protected final static Command nextPageCommand = new Command("Next Page", Command.OK, 1);
    private boolean enabled = true;
    private Vector topics = null;
    private Topic topic = null;

    private Post conversation = null;
    private int page;
    /**
     * Number of rows filled by the last showPage.
     */
    private int count;
    // Paging direction: 3 back, 4 reload, 5 forward
    private byte direction = 4;
    private MessageRow[] rows = new MessageRow[5];
    private String[] previousPage;
    private String[] currentPage;
    private String[] nextPage;

    /**
     * 1 for a topic, 0 for a conversation; set once in the constructors and used to choose paths
     * in load and commandAction.
     */
    private byte kind;

    /**
     * Creates a screen listing the messages of a topic
     */
    public TopicScreen(Topic topic)
    {
        super("TopicView", ScrollCanvas.modeScroll);
        kind = 1;
        this.topic = topic;
        this.setCommandListener(this);
        this.setListener(this);
        this.addCommand(TopicScreen.talkCommand);
        this.addCommand(AppConstants.backCommand);
        load();
    }

    /**
     * Creates a paged screen for a conversation
     */
    public TopicScreen(Post conversation)
    {
        // Page count is (replies+5)/5, equal to replies/5+1; 12 replies give 3 pages.
        super(conversation.getTitle()+" 1/"+((conversation.getReplyCount()+5)/5), ScrollCanvas.modeScroll);
        kind = 0;
        this.conversation = conversation;
        this.page=1;
        this.count=0;
        // Five blank rows stand in place of messages before the first showPage, which clears and
        // re-adds them.
        for (int i = 0; i < 5; i++)
        {
            rows[i] = new MessageRow("", "", "", 0xCCCCCC, this.getWidth());
            this.addItem(rows[i]);

        }
        this.setCommandListener(this);
        this.setListener(this);
        this.addCommand(TopicScreen.lastPageCommand);
        this.addCommand(TopicScreen.nextPageCommand);
        this.addCommand(AppConstants.backCommand);
        this.addCommand(new Command("Reply", Command.OK, 2));
        // load does nothing for a conversation; this call only matters in topic mode.
        load();
    }

    /**
     * Shows a page of messages; each message takes three entries: name, time and text.
     *
     * @param thisList the page entries
     */
    public final void showPage(String[] thisList)
    {
        // Going back, the old current page becomes the cached next page; going forward, it becomes
        // the cached previous page; a reload drops both caches.
        switch (direction)
        {
            case 3:
                page--;
                nextPage = currentPage;
                currentPage = thisList;
                break;

            case 5:
                page++;
                previousPage = currentPage;
                currentPage = thisList;
                break;

            case 4:
                currentPage = thisList;
                previousPage = nextPage = null;
                break;
        }

        clearItems();
        count=0;
        // Entries are read in threes and at most five messages are shown, so a 14-entry array
        // fills four rows and its last two entries are ignored.
        for (int i = 0; i < 5 && i<thisList.length/3; ++i)
        {
            fillItem(thisList, i);
        }
        ScreenManager.push(this);
        setTitle(conversation.getTitle() + " " + page + "/" + (conversation.getReplyCount()/5 + 1));
    }

    public final void fillItem(String[] list, int i)
    {
        // Row i takes entries 3i to 3i+2, e.g. row 1 reads entries 3, 4 and 5.
        rows[i].setContent(list[i*3], list[i*3+1], list[i*3+2]);
        this.addItem(rows[i]);
        count++;
    }
    /**
     * Reloads the topic's messages (topic mode only)
     */
    private void load()
    {
        switch (kind)
        {
            case 1:
            {
                // Topic mode rebuilds the whole list from storage on every call.
                topics = MessageManager.getInstance().getMessagesByTopic(topic.getId());
                this.clearItems();
                for(Enumeration e = topics.elements(); e.hasMoreElements();)
                {
                    Message message = ((Message) e.nextElement());
                    message.markRead();
                    int msgType = message.getMessageType();
                    // Type 2 messages are left out of the list, though they are marked read first.
                    if(msgType==2)
                       continue;
                    // Type 3 rows get the grey 0xCCCCCC background; every other remaining type
                    // gets 0xEFDFD0.
                    int colourIndex = 0;
                    switch(msgType)
                    {
                        case 2:
                        case 3:
                            colourIndex = 0xCCCCCC;
                            break;
                        default:
                            colourIndex = 0xEFDFD0;
                    }
                    this.addItem(new MessageRow(message,colourIndex,this.getWidth()));
                    // The cursor follows each added row, ending on the last message at row 0.
                    this.cursorItem = this.items.size()-1;
                    this.cursorRow = 0;
                }
                break;
            }
        }
    }

    /**
     * Action command listener
     *
     * @param cmd    The called command
     * @param source The source screen
     */
    public final void commandAction(Command cmd, Displayable source)
    {
        switch (kind)
        {
            case 0:
                if (cmd == TopicScreen.lastPageCommand)
                {
                    direction = 3;
                    // With no cached previous page the page before is fetched; from page 3 that is
                    // the reply range 5 to 10.
                    if (previousPage == null)
                    {
                        int nextFlag = page - 1;
                        if (nextFlag != 0)
                        {
                            new ReceiveGroupMessage(conversation.getId(), (nextFlag -1)*5, nextFlag*5, this).execute();
                        }
                        else
                        {
                             NotificationManager.showAlert("Sorry","there is no more.");
                        }
                    }
                    else
                    {
                        showPage(previousPage);
                        // showPage leaves previousPage pointing at the array now shown, so it is
                        // cleared and the next step back fetches again.
                        previousPage = null;
                    }
                    // Refreshing here only updates scroll and repaints, because load skips
                    // conversation mode.
                    refreshIfNeeded();
                    return;
                }
                else if (cmd == TopicScreen.nextPageCommand)
                {
                    direction = 5;
                    if (nextPage == null)
                    {
                        int nextFlag = page + 1;
                        // Past the last page an alert is shown; with 12 replies page 4 is refused.
                        if (nextFlag > (conversation.getReplyCount()/5 + 1))
                        {
                             NotificationManager.showAlert("Sorry","there is no more.");
                        }
                        else
                        {
                            // From page 2 the next fetch asks for replies 10 to 15.
                            new ReceiveGroupMessage(conversation.getId(), (nextFlag - 1 )*5, nextFlag*5, this).execute();
                        }
                    }
                    else
                    {
                        showPage(nextPage);
                        // Cleared for the same reason: showPage keeps the shown array in nextPage.
                        nextPage = null;
                    }
                    refreshIfNeeded();
                    return;
                }
                else if (cmd.getLabel().equals("Reply"))
                {
                    ScreenManager.push(new WriteMessageScreen(conversation, (byte) 3, this));
                    return;
                }
                // Any other conversation command, back included, leaves the screen.
                ScreenManager.goBack();
                break;

            case 1:
                // Topic commands count once until unlock, which ScreenManager calls when the
                // screen is shown again.
                if (enabled)
                {
                    enabled = false;
                    if (cmd == TopicScreen.talkCommand)
                    {
                        ScreenManager.push(new WriteMessageScreen(topic));
                        break;
                    }
                    ScreenManager.goBack();
                }
                break;

            default:
        }
    }

    /**
     * Selection handler; no command has an effect here.
     */
    public final void itemCommand(Command cmd, int item, int row)
    {
    }

    /**
     * Reloads and repaints the screen
     */
    public final boolean refreshIfNeeded()
    {
        load();
        updateScroll();
        this.repaint();
        // Always true, so ScreenManager displays the screen after refreshing it.
        return true;
    }

    public final void unlock()
    {
        enabled = true;
    }

    public final int getCount()
    {
        return count;
    }

    public final String[] getCurrentPage()
    {
        return currentPage;
    }
    public final void setCurrentPage(String[] current)
    {
        currentPage = current;
    }
}
