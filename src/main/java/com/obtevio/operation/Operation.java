/*
 * Abstract base that holds four protected bytes subclasses may set and declares execute.
 * handleError maps server result codes to user feedback, and does nothing unless the uploader
 * reports online.
 */
package com.obtevio.operation;

import com.obtevio.database.UserProfile;
import com.obtevio.network.SmsUploader;
import com.obtevio.view.AccountForm;
import com.obtevio.view.NotificationManager;

public abstract class Operation {
    protected byte requestType = 0;
    protected byte flags = 0;
    protected byte replyType = 0;
    protected byte replyFlags = 0;

    public abstract void execute();

    /**
     * Code -3 goes offline and leads to the login form. Code -4 goes offline, runs LoginTask with
     * the stored credentials and then calls this operation's execute again. Any other code shows a
     * generic network alert.
     */
    protected final void handleError(byte respCode, String command) {
        if (SmsUploader.getInstance().isOnline()) {
            switch (respCode) {
                case -3:
                    SmsUploader.getInstance().setOnline(false);
                    NotificationManager.showAlertThen(command, "Someone logged in the same account. You have been kicked.", new AccountForm(1));
                    return;
                default:
                    NotificationManager.showAlert(command, "Net error, fail to connect to server.");
                    return;
                case -4:
                    // log in again, then retry this operation
                    SmsUploader.getInstance().setOnline(false);
                    UserProfile up = UserProfile.getInstance();
                    new LoginTask(up.getPrefix(), up.getPhone(), up.getPassword()).execute();
                    execute();
                    return;
            }
        }
    }
}
