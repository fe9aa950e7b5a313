package com.obtevio;

import com.obtevio.util.PacketReader;
import com.obtevio.util.PacketWriter;

import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Another phone: a raw client that speaks the app's protocol to the stand-in, keeping the session
 * its login opens.
 */
final class Peer {
    String session;

    Peer() {
    }

    /**
     * Registers the phone (server form, "86...") and logs it in.
     */
    Peer(String phone, String name) throws Exception {
        register(phone, name);
        send(new PacketWriter().writeByte(1).writeString(phone).writeString(Phone.password(phone)).writeString("")
                .writeString("").writeLong(0).writeLong(0).writeString("0").writeString("1.4.6.1"));
    }

    /**
     * Registers, requesting the verification URL when the stand-in hands one over.
     */
    void register(String phone, String name) throws Exception {
        PacketWriter register = new PacketWriter().writeByte(3).writeString(phone).writeString(name).writeString("");
        PacketReader r = send(register);
        if (r.readByte() == -2) {
            new URL(r.readString()).openStream().close();
            send(register);
        }
    }

    /**
     * Sends one request; the reply comes back past its type byte (and the flags of types -67, -68,
     * -112).
     */
    PacketReader send(PacketWriter packet) throws Exception {
        byte[] body = packet.toByteArray();
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + Phone.server.getPort() + "/").openConnection();
        c.setDoOutput(true);
        if (session != null) {
            c.setRequestProperty("X-Session", session);
        }
        c.getOutputStream().write(body);
        if (c.getHeaderField("X-Session") != null) {
            session = c.getHeaderField("X-Session");
        }
        PacketReader r = new PacketReader(c.getInputStream());
        r.readByte();
        if (body[0] == -67 || body[0] == -68 || body[0] == -112) {
            r.readByte();
        }
        return r;
    }
}
