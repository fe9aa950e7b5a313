/*
 * Registers a new account. The constructor reads the MIDlet-Support application property.
 * doExecute sends the full number, the user name and that property on queue 0. onResponse turns
 * the result code into an alert followed by an account form: AccountForm(1) after success,
 * AccountForm(0) after any failure. The -2 redirect is the exception, since it simply runs the
 * registration again.
 */
package com.obtevio.operation;

import com.obtevio.Obtevio;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.AccountForm;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.ScreenManager;

public final class RegisterTask extends BaseOperation implements ResponseListener {
    /**
     * All four fields are final and fixed at construction, so a retry after a redirect sends
     * identical values.
     */
    private final String areaCode;
    private final String phone;
    private final String userName;
    private final String supportUrl;

    public RegisterTask(String newAreaCode, String newPhone, String newUserName) {
        super("Please wait..");
        this.areaCode = newAreaCode;
        this.phone = newPhone;
        this.userName = newUserName;
        // Read once here; getAppProperty gives null when the descriptor has no such attribute.
        this.supportUrl = Obtevio.getMidlet().getAppProperty("MIDlet-Support");
    }

    @Override
    protected void doExecute() {
        PacketWriter writer = new PacketWriter();
        // Area code and phone are joined with no separator, so "44" and "7700" become "447700".
        writer.writeByte(3).writeString(this.areaCode + this.phone).writeString(this.userName).writeString(this.supportUrl);
        byte[] data = writer.toByteArray();
        SmsUploader.getInstance().enqueue(0, new Request(data, 2, this));
    }

    public void onError(Request request) {
        ScreenManager.cancelWait();
        NotificationManager.showAlertThen("Regist Error", "Net error, fail to connect to server.", new AccountForm(0));
    }

    public void onResponse(Request request, PacketReader reader) {
        reader.readByte();
        byte respCode = reader.readByte();
        String title = null;
        String content = null;
        AccountForm next = null;
        ScreenManager.cancelWait();
        switch (respCode) {
            // send receives the new address, then execute runs this operation again and returns
            // before the final alert, so this reply shows no form.
            case -2:
                // retry the registration after switching
                String url = reader.readString();
                SmsUploader.getInstance().send(url);
                execute();
                return;
            case 0:
                title = "Regist Success";
                content = "Registion compelet, please wait for the sms of the initial password.";
                next = new AccountForm(1);
                break;
            case 2:
                title = "Regist Error";
                content = "Illeagal username.";
                next = new AccountForm(0);
                break;
            case 3:
                ScreenManager.cancelWait();
                title = "Regist Error";
                content = "Phone number already exists, please change one and regist again.";
                next = new AccountForm(0);
                break;
            case 4:
                ScreenManager.cancelWait();
                title = "Regist Error";
                content = "Illeagal phonenumber, please check and retry.";
                next = new AccountForm(0);
                break;
            default:
                ScreenManager.cancelWait();
                title = "Regist Error";
                content = "Net error, fail to connect to server.";
                next = new AccountForm(0);
                break;
        }
        // Every branch except -2 reaches here with title, content and next all set.
        NotificationManager.showAlertThen(title, content, next);
    }
}
