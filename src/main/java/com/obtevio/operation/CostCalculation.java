/*
 * Asks the server for a savings summary. doExecute queues a one-byte request with this object as
 * listener and starts a MessageSyncOperation. onResponse turns the reply into an alert, or passes
 * failure codes to the shared error handler.
 */
package com.obtevio.operation;

import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.CommonUtil;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.NotificationManager;
import com.obtevio.view.ScreenManager;

public final class CostCalculation extends BaseOperation implements ResponseListener {
    public CostCalculation() {
        super("Caculating...");
        this.requestType = 111;
    }

    @Override
    protected void doExecute() {
        PacketWriter writer = new PacketWriter();
        writer.writeByte(111);
        Request request = new Request(writer.toByteArray(), 2, this);
        SmsUploader.getInstance().enqueue(1, request);
        new MessageSyncOperation().execute();
    }

    public void onError(Request request) {
        ScreenManager.endWait();
        NotificationManager.showAlert("Fail to caculate.", "Net error, fail to connect to server.");
    }

    public void onResponse(Request request, PacketReader reader) {
        // The first reply byte is kept in replyType and the second is the result code.
        this.replyType = reader.readByte();
        byte respCode = reader.readByte();
        ScreenManager.cancelWait();
        switch (respCode) {
            case 0:
                int count = reader.readInt();
                int money = reader.readInt();
                // Code 0 carries two ints, a message count and then an amount. Each placeholder is
                // replaced once, so count 12 and amount 30 give "You have saved 30 cents by
                // sending 12 messages...".
                String msg = "You have saved ${num1} cents by sending ${num0} messages through Obtevio.";
                NotificationManager.showAlert("Result", CommonUtil.replaceFirstOccurrence(CommonUtil.replaceFirstOccurrence(msg, "${num0}", "" + count), "${num1}", "" + money));
                return;
            default:
                super.handleError(respCode, "Fail to caculate.");
                return;
        }
    }
}
