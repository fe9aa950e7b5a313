/*
 * Logs out and quits. When the uploader reports online, doExecute queues a one-byte request and
 * marks the uploader offline; either reply path then cancels the wait screen and destroys the
 * MIDlet. When already offline, it quits at once.
 */
package com.obtevio.operation;

import com.obtevio.Obtevio;
import com.obtevio.network.Request;
import com.obtevio.network.SmsUploader;
import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;
import com.obtevio.view.ScreenManager;

public final class ExitTask extends BaseOperation implements ResponseListener {
    public ExitTask() {
        super("Exit");
    }

    public void onError(Request request) {
        // the logout could not be sent: the app still quits
        onResponse(request, null);
    }

    /**
     * Both arguments are ignored, so onError and doExecute may pass nulls here.
     */
    public void onResponse(Request request, PacketReader reader) {
        ScreenManager.cancelWait();
        Obtevio.getMidlet().notifyDestroyed();
    }

    @Override
    protected void doExecute() {
        if (SmsUploader.getInstance().isOnline()) {
            PacketWriter writer = new PacketWriter();
            writer.writeByte(5);
            byte[] data = writer.toByteArray();
            Request request = new Request(data, 2, this);
            SmsUploader.getInstance().enqueue(0, request);
            SmsUploader.getInstance().setOnline(false);
            return;
        }
        // offline: quit right away
        onResponse(null, null);
    }
}
