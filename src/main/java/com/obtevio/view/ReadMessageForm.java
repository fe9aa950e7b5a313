/*
 * Displays one read-only item, either a private message or a group post, as a vertical stack of
 * three wrapped text items on a scrolling canvas. Each constructor records its source in kind,
 * adds the commands that fit it and builds the items, so kind later chooses the branch in
 * commandAction and refreshIfNeeded. A command opens a compose screen, fetches a topic's replies
 * or goes back. A latch blocks further commands until unlock is called. refreshIfNeeded rewrites
 * the changeable text of the already built screen in place.
 */
package com.obtevio.view;

import com.obtevio.database.Message;
import com.obtevio.database.Post;
import com.obtevio.operation.ReceiveGroupMessage;
import com.obtevio.util.AppConstants;
import com.obtevio.util.CommonUtil;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class ReadMessageForm
        extends ScrollCanvas
        implements CommandListener, Resettable, Refreshable {

    /**
     * These colours are shared by every instance and passed to each WrappedTextItem built here.
     */
    private static int labelColor = 0x000000;
    private static int headerColor = 0xFF921B;
    private static int bodyColor = 0x000000;
    private static int footerColor = 0x517FB9;

    protected final Command replyCommand = new Command("Reply", Command.OK, 0);
    protected final Command forwardCommand = new Command("Forward", Command.OK, 2);
    protected final Command resendCommand = new Command("Resend", Command.OK, 1);

    /**
     * The latch is true until the first command is handled, then false, so repeated key presses
     * cannot push several screens; only unlock sets it back.
     */
    private boolean commandReady = true;

    private Message message = null;
    private Post post = null;

    // 0 = private message, 1 = group post
    private byte kind = 0;

    /**
     * These are kept as fields because refreshIfNeeded replaces their text; the other items are
     * never changed after they are built.
     */
    private WrappedTextItem messageItem,postItem;
    public ReadMessageForm(Message message) {
        super("ReadMessage", ScrollCanvas.modeCursor);
        this.message = message;
        // Reply is offered only for message types 0 and 1, and Resend only for type 2; Forward and
        // Back are always added.
        int type = message.getMessageType();
        if (type == 0
                || type == 1) {
            addCommand(replyCommand);
        }
        if (type == 2) {
            addCommand(resendCommand);
        }
        addCommand(forwardCommand);
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
        buildMessageItems();
    }


    public ReadMessageForm(Post post) {
        super(post.getTitle(),ScrollCanvas.modeCursor);
        // Unlike the message constructor, this one uses the post title as the canvas title, and
        // kind 1 routes commands to the post branch.
        kind = 1;
        this.post = post;
        addCommand(replyCommand);
        // This command has no field, so commandAction recognises it by its label; the two label
        // strings must match.
        addCommand(new Command("View All", Command.OK, 1));
        addCommand(AppConstants.backCommand);
        setCommandListener(this);
        buildPostItems();
    }

    private void buildMessageItems() {
        // The header shows the message title followed by a colon, the body holds the text and the
        // footer the time text; the addItem order is the display order.
        WrappedTextItem hearderItem =
                new WrappedTextItem(message.getTitle() + ":", labelColor, headerColor,
                -1, getWidth(), 0);

        messageItem =
                new WrappedTextItem(message.getText()
                , bodyColor, -1, -1, getWidth(), 0);
        WrappedTextItem footerItem =
                new WrappedTextItem(message.getTimeText(),
                footerColor, -1, -1, getWidth(), 2);
        addItem(hearderItem);
        addItem(messageItem);
        addItem(footerItem);
    }

    private void buildPostItems(){
        WrappedTextItem titleItem = new WrappedTextItem(
                post.getTitle(), labelColor, headerColor,-1,getWidth(),1);
        // The meta block has three lines: author, post date and time, and reply count.
        // refreshIfNeeded rebuilds the same string, so the two must be edited together.
        postItem = new WrappedTextItem(
                "Author: "+post.getAuthor()+"\n"
                +"Post Time: "+CommonUtil.formatDate(post.getTime())+" "+CommonUtil.formatTime(post.getTime())+"\n"
                +"Replys: "+post.getReplyCount(),labelColor,0xEFDFD0,-1,getWidth(),0);

        WrappedTextItem bodyItem = new WrappedTextItem(post.getBody(),
                bodyColor,-1,-1,getWidth(),0);
        addItem(titleItem);
        addItem(postItem);
        addItem(bodyItem);
    }

    public final void commandAction(Command c, Displayable s) {
        if (commandReady) {
            commandReady = false;
            switch(kind){
                case 0:
                    // Each action opens WriteMessageScreen with the same message and a mode byte:
                    // 1 for Reply, 2 for Forward, 0 for Resend.
                    if (c == replyCommand) {
                        ScreenManager.push(new WriteMessageScreen(
                                this.message,
                                (byte) 1));
                    } else if (c == forwardCommand) {
                        ScreenManager.push(new WriteMessageScreen(
                                this.message,
                                (byte) 2));
                    } else if (c == resendCommand) {
                        ScreenManager.push(new WriteMessageScreen(
                                this.message, (byte) 0));
                    } else {
                        // Any other command, which here means Back, returns to the previous
                        // screen.
                        ScreenManager.goBack();
                    }
                    break;
                case 1:
                    if(c==replyCommand){
                        // Post replies use mode 3 and also pass this screen, unlike the message
                        // actions.
                        ScreenManager.push(new WriteMessageScreen(post,(byte) 3,this));
                    }
                    else if(c.getLabel().equals("View All")){
                        // When there are no replies, only an
                        // alert is shown and nothing is fetched.
                        if(post.getReplyCount()==0){
                            NotificationManager.showAlert("Sorry", "there is no more.");
                            break;
                        }
                        // The fetch is handed a new TopicScreen for the post; this form does not
                        // push that screen itself.
                        new ReceiveGroupMessage(post.getId(),0,5,new TopicScreen(post)).execute();
                    }
                    else
                        ScreenManager.goBack();
            }
        }
    }

    public final void onHide() {
        super.onHide();
        this.message = null;
    }

    public final void unlock() {
        // This re-arms the latch so commandAction accepts the next command.
        commandReady = true;
    }

    public final boolean refreshIfNeeded() {
        switch(kind){
            case 0: messageItem.setText(message.getText()); break;
            case 1: postItem.setText(
                "Author: "+post.getAuthor()+"\n"
                +"Post Time: "+CommonUtil.formatDate(post.getTime())+" "+CommonUtil.formatTime(post.getTime())+"\n"
                +"Replys: "+post.getReplyCount());break;
        }
        // It always repaints and reports true, whichever kind was refreshed.
        repaint();
        return true;
    }

}
