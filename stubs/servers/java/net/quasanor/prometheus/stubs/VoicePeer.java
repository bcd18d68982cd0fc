// Stand-in for a second device on the voice server (a second phone running the app is not here),
// used by the tests and by the start launcher (-Dstart.peer=login/password): a small WebSocket +
// UDP client that signs in, answers a private call's BEGIN, presses and releases push-to-talk
// towards a user (by login) or a group (by name), sends a tone as Opus in RTP while it talks and
// counts the RTP audio that reaches it.
package net.quasanor.prometheus.stubs;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import io.github.jaredmdobson.concentus.OpusApplication;
import io.github.jaredmdobson.concentus.OpusEncoder;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

public class VoicePeer {
    public final String id = VoiceServer.encode(UUID.randomUUID());
    public final int ssrc = new Random().nextInt(Integer.MAX_VALUE);
    /** PTT_CONTROL and PTT_RESPONSE messages received, in order. */
    public final List<JsonObject> calls = new CopyOnWriteArrayList<>();
    /** RTP packets with audio received. */
    public final AtomicInteger audio = new AtomicInteger();
    private final Map<String, String> users = new ConcurrentHashMap<>(), groups = new ConcurrentHashMap<>();
    private final CountDownLatch signedIn = new CountDownLatch(1);
    private final DatagramSocket udp = new DatagramSocket();
    private final String host, login, password;
    private final WebSocketClient ws;
    private volatile InetSocketAddress voip;
    private volatile int sampleRate, frameSize;
    private volatile JsonObject request;
    private volatile String talking;

    public VoicePeer(String host, int port, String login, String password) throws Exception {
        this.host = host; this.login = login; this.password = password;
        ws = new WebSocketClient(new URI("ws://" + host + ":" + port)) {
            @Override public void onOpen(ServerHandshake handshake) { }
            @Override public void onMessage(String message) { received(JsonParser.parseString(message).getAsJsonObject()); }
            @Override public void onClose(int code, String reason, boolean remote) { }
            @Override public void onError(Exception ex) { System.out.println("[peer] " + ex); }
        };
        ws.connectBlocking(10, TimeUnit.SECONDS);
        if (!signedIn.await(10, TimeUnit.SECONDS)) throw new IllegalStateException(login + " not signed in");
        thread(this::receive);
        thread(() -> { while (!udp.isClosed()) { rtp(0, new byte[0]); sleep(1000); } });
    }

    /** PTT press towards a user (login) or group (name) the server listed. */
    public void press(String target) {
        boolean group = groups.containsKey(target);
        request = message("PTT_REQUEST");
        request.addProperty("Destination", group ? groups.get(target) : users.get(target));
        request.addProperty("Type", group ? 2 : 0);
        ws.send(request.toString());
    }

    public void release() {
        request.addProperty("Type", request.get("Type").getAsInt() + 1);
        ws.send(request.toString());
    }

    public void close() {
        ws.close();
        udp.close();
    }

    private void received(JsonObject m) {
        switch (m.get("MessageID").getAsString()) {
            case "SERVER_CONFIG":
                voip = new InetSocketAddress(host, m.get("VoipPort").getAsInt());
                sampleRate = m.get("AudioSampleRate").getAsInt();
                frameSize = m.get("AudioFrameSize").getAsInt();
                JsonObject config = message("DEVICE_CONFIG"), data = new JsonObject();
                data.addProperty("ID", id);
                data.addProperty("Login", login);
                config.add("DeviceData", data);
                config.addProperty("Password", password);
                config.addProperty("Ssrc", ssrc);
                ws.send(config.toString());
                break;
            case "CONFIG_SERVER_RESPONSE_ACK": ws.send(message("LOGIN").toString()); break;
            case "DATAEX":
                Map<String, String> list = m.get("DataType").getAsInt() == 10 ? users : groups;
                for (JsonElement e : m.getAsJsonArray("DataObjects")) {
                    JsonObject o = e.getAsJsonObject();
                    list.put(o.has("UserID") ? o.get("UserID").getAsString() : o.get("Name").getAsString(), o.get("ID").getAsString());
                }
                // The users list ends the sign-in.
                if (list == users) signedIn.countDown();
                break;
            case "PTT_RESPONSE": calls.add(m); break;
            case "PTT_CONTROL":
                calls.add(m);
                int control = m.get("Control").getAsInt() % 10;
                String callId = m.get("CallID").getAsString();
                if (control == 0) {
                    JsonObject ok = message("PTT_RESPONSE");
                    ok.addProperty("Destination", m.get("SourceID").getAsString());
                    ok.addProperty("Response", 0);
                    ok.addProperty("Type", 0);
                    ws.send(ok.toString());
                } else if (control == 2 && m.get("SourceID").getAsString().equals(id)) {
                    talking = callId;
                    thread(() -> talk(callId));
                } else if (control > 2) {
                    talking = null;
                }
        }
    }

    /** A 440 Hz tone, one Opus frame per RTP packet at the frames' pace. */
    private void talk(String callId) {
        try {
            OpusEncoder encoder = new OpusEncoder(sampleRate, 1, OpusApplication.OPUS_APPLICATION_VOIP);
            short[] pcm = new short[frameSize];
            byte[] out = new byte[1275];
            for (int seq = 0; callId.equals(talking); seq++) {
                for (int i = 0; i < frameSize; i++) pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * (seq * frameSize + i) / sampleRate));
                int length = encoder.encode(pcm, 0, frameSize, out, 0, out.length);
                rtp(seq, Arrays.copyOf(out, length));
                sleep(frameSize * 1000L / sampleRate);
            }
        } catch (Exception e) {
            System.out.println("[peer] talk " + e);
        }
    }

    private void rtp(int seq, byte[] payload) {
        byte[] packet = ByteBuffer.allocate(12 + payload.length).put((byte) 0x80).put((byte) 111)
                .putShort((short) seq).putInt(seq * frameSize).putInt(ssrc).put(payload).array();
        try {
            udp.send(new DatagramPacket(packet, packet.length, voip));
        } catch (Exception e) {
            if (!udp.isClosed()) System.out.println("[peer] udp " + e);
        }
    }

    private void receive() {
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        while (!udp.isClosed()) {
            try {
                udp.receive(packet);
                if (packet.getLength() > 12) audio.incrementAndGet();
            } catch (Exception e) {
                if (!udp.isClosed()) System.out.println("[peer] udp " + e);
            }
        }
    }

    private static JsonObject message(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("MessageID", id);
        return o;
    }

    private static void thread(Runnable r) {
        Thread t = new Thread(r, "VoicePeer");
        t.setDaemon(true);
        t.start();
    }

    private static void sleep(long millis) {
        try { Thread.sleep(millis); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }
}
