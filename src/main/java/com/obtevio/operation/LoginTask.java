/*
 * Logs the user in and starts the start-up traffic. doExecute saves the credentials, queues the
 * login packet plus message, group, user-level and network requests, and then flushes the
 * uploader. onResponse acts on the result code: it resends on a redirect, shows error alerts that
 * lead to the account form, saves the session, or shows an update prompt whose OK button opens the
 * address through commandAction.
 */
package com.obtevio.operation;

import com.obtevio.Obtevio;
import com.obtevio.database.MessageManager;
import com.obtevio.database.PhoneBookManager;
import com.obtevio.database.UserProfile;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.AccountForm;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.ScreenManager;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;

public final class LoginTask extends BaseOperation implements ResponseListener, CommandListener {
    private String prefix;
    private String phone;
    private String password;
    private String url;

    public LoginTask(String prefix, String phone, String password) {
        super(null);
        this.requestType = 1;
        this.prefix = prefix;
        this.phone = phone;
        this.password = password;
    }

    @Override
    public void doExecute() {
        // Credentials are stored before any reply arrives, so they stay even if the login fails;
        // Operation.handleError reads them back for its re-login.
        UserProfile.updateIdentity(this.prefix, this.phone, this.password);
        PacketWriter writer = new PacketWriter();
        // After the type byte come: full number (prefix plus phone), password, two system
        // properties (each null where the property is undefined), free heap, free message space,
        // phone-book count and the client version string.
        writer.writeByte(1).writeString(this.prefix + this.phone).writeString(this.password).writeString(System.getProperty("microedition.pim.version")).writeString(System.getProperty("microedition.io.file.FileConnection.version")).writeLong(Runtime.getRuntime().freeMemory()).writeLong((long) MessageManager.getInstance().getFreeSpace()).writeString(PhoneBookManager.getInstance().getCount()).writeString("1.4.6.1");
        byte[] data = writer.toByteArray();
        Request request = new Request(data, 2, this);
        SmsUploader.getInstance().enqueue(1, request);
        new ReceiveMessageOperation().execute();
        new GroupSync().execute();
        new UserLevelOperation((byte) 0).sendRequest();
        new NetworkManagementOperation((byte) 0).sendRequest();
        SmsUploader.flush();
    }

    public void onError(Request request) {
        NotificationManager.showAlert("Login Error", "Net error, fail to connect to server.");
    }

    public void onResponse(Request request, PacketReader reader) {
        this.replyType = reader.readByte();
        byte respCode = reader.readByte();
        String title;
        String content;
        AccountForm next;
        switch (respCode) {
            case -2:
                // resend the same request after switching
                String url = reader.readString();
                SmsUploader.getInstance().send(url);
                // The same Request, still carrying this listener, is queued again on queue 0, so
                // its reply comes back here.
                SmsUploader.getInstance().enqueue(0, request);
                break;
            case -1:
                title = "Login Error";
                content = "Net error, fail to connect to server.";
                next = new AccountForm(1);
                NotificationManager.showAlertThen(title, content, next);
                break;
            // saveSession marks the uploader online and must read the reply in order: language
            // code, user id, display name.
            case 0:
                saveSession(reader);
                break;
            // Code 2 completes the login and only suggests an update. Code 3 saves no session and
            // requires the update. Both codes read the address first.
            case 2:
                this.url = reader.readString();
                saveSession(reader);
                NotificationManager.confirm(this, "Now new version is available, but your client still can work without some new feature. We recommand you update the client.", false);
                break;
            case 3:
                this.url = reader.readString();
                NotificationManager.confirm(this, "Now new version is available and you must update to continue using our service.", true);
                break;
            default:
                title = "Login Error";
                content = "No such user or wrong password.";
                next = new AccountForm(1);
                NotificationManager.showAlertThen(title, content, next);
                break;
        }
        // Runs after every result code, including the -2 resend.
        new MessageSyncOperation().execute();
    }

    private static void saveSession(PacketReader reader) {
        SmsUploader.getInstance().setOnline(true);
        String languageCode = reader.readString();
        long userId = reader.readLong();
        String name = reader.readString();
        UserProfile.setLanguageByCode(languageCode);
        UserProfile.setUserId(userId);
        UserProfile.saveDisplayName(name);
    }

    /**
     * Only the OK command acts. It pops the prompt and asks the platform to open the update
     * address; a ConnectionNotFoundException is dropped without notice.
     */
    public void commandAction(Command cmd, Displayable arg1) {
        if (cmd.getLabel().equals("OK")) {
            ScreenManager.pop();
            try {
                Obtevio.getMidlet().platformRequest("http://" + this.url);
            } catch (ConnectionNotFoundException e) {
            }
        }
    }
}
