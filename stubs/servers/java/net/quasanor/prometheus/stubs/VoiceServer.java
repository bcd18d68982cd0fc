// Stand-in for the voice server the app talks to, which is not available here: a WebSocket server
// speaking the JSON messages DetexController reads and writes (sign-in checked against users.json,
// DATAEX user and group lists, PING, PTT_REQUEST turned into PTT_CONTROL) and a UDP port (VoipPort)
// relaying the talker's RTP packets (SSRC at bytes 8-11, from DEVICE_CONFIG) to the other parties.
package net.quasanor.prometheus.stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class VoiceServer {
    public static final int AUDIO_SAMPLE_RATE = 16000;
    public static final int AUDIO_FRAME_SIZE = 320;
    public static final int PING_TIMEOUT = 10000;
    private static final int RTP_HEADER_SIZE = 12;

    /** users.json: accounts and groups. */
    public static class Users {
        public static class User { public String login, password, name; }
        public static class Group { public String id, name; public int priority; public List<String> members; }
        public List<User> users = new ArrayList<>();
        public List<Group> groups = new ArrayList<>();

        public static Users load(String path) throws IOException {
            try (Reader reader = new FileReader(path)) {
                return new Gson().fromJson(reader, Users.class);
            }
        }
    }

    /** One WebSocket; a device once DEVICE_CONFIG is accepted, signed in after LOGIN. */
    private static class Device {
        final WebSocket socket;
        Users.User user;
        String id;
        int ssrc;
        boolean signedIn;
        SocketAddress udp;
        Call call;

        Device(WebSocket socket) { this.socket = socket; }
    }

    private static class Call {
        final String id = encode(UUID.randomUUID());
        final Device caller;
        final String targetId, targetName;
        final boolean group;
        final List<Device> parties;
        boolean entered;
        int relayed;

        Call(Device caller, String targetId, String targetName, boolean group, List<Device> parties) {
            this.caller = caller; this.targetId = targetId; this.targetName = targetName; this.group = group; this.parties = parties;
        }
    }

    private final Users users;
    private final Map<WebSocket, Device> devices = new LinkedHashMap<>();
    private final CountDownLatch started = new CountDownLatch(1);
    private volatile Exception startError;
    private volatile boolean silent;
    private volatile int pingTimeout = PING_TIMEOUT;
    private final WebSocketServer ws;
    private final DatagramSocket udp;

    public VoiceServer(int port, int voipPort, String usersPath) throws IOException {
        users = Users.load(usersPath);
        udp = new DatagramSocket(voipPort);
        ws = new WebSocketServer(new InetSocketAddress(port)) {
            @Override public void onStart() { started.countDown(); }
            @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { opened(conn); }
            @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { closed(conn); }
            @Override public void onMessage(WebSocket conn, String message) { received(conn, message); }
            @Override public void onError(WebSocket conn, Exception ex) {
                log("error " + ex);
                if (conn == null) { startError = ex; started.countDown(); }
            }
        };
        ws.setReuseAddr(true);
    }

    /** Binds the WebSocket port (waits until bound) and starts the RTP relay. */
    public void start() throws IOException, InterruptedException {
        ws.start();
        if (!started.await(10, TimeUnit.SECONDS) || startError != null) throw new IOException("ws port not bound", startError);
        Thread relay = new Thread(this::relay, "VoiceServer-rtp");
        relay.setDaemon(true);
        relay.start();
        log("listening on ws port " + getPort() + ", VoipPort " + getVoipPort() + " (udp)");
    }

    public void stop() throws InterruptedException {
        udp.close();
        ws.stop(1000);
    }

    public int getPort() { return ws.getPort(); }

    public int getVoipPort() { return udp.getLocalPort(); }

    /** Logins of the signed-in devices, in sign-in order. */
    public synchronized List<String> signedIn() {
        List<String> logins = new ArrayList<>();
        for (Device d : devices.values()) if (d.signedIn) logins.add(d.user.login);
        return logins;
    }

    /** Renames a user: its devices reach everyone as DATAEX 10 Operation 3. */
    public synchronized void renameUser(String login, String name) {
        for (Users.User u : users.users) if (u.login.equals(login)) u.name = name;
        for (Device d : devices.values()) if (d.signedIn && d.user.login.equals(login)) broadcast(usersMessage(3, List.of(d)), null);
    }

    /** While silent the server reads and answers nothing, sockets staying open: a server that hangs. */
    public void setSilent(boolean silent) { this.silent = silent; }

    /** The PingTimeout DEVICE_CONTEXT gives at the next sign-ins (ms). */
    public void setPingTimeout(int pingTimeout) { this.pingTimeout = pingTimeout; }

    /** Sends a message as given to every signed-in device: list changes the users file cannot make. */
    public synchronized void sendToAll(String message) {
        for (Device d : devices.values()) if (d.signedIn) d.socket.send(message);
    }

    // ---- WebSocket ----

    private synchronized void opened(WebSocket conn) {
        Device d = new Device(conn);
        devices.put(conn, d);
        JsonObject config = message("SERVER_CONFIG");
        config.addProperty("VoipPort", getVoipPort());
        config.addProperty("AudioSampleRate", AUDIO_SAMPLE_RATE);
        config.addProperty("AudioFrameSize", AUDIO_FRAME_SIZE);
        send(d, config);
    }

    private synchronized void closed(WebSocket conn) {
        Device d = devices.remove(conn);
        if (d == null) return;
        log("closed " + name(d));
        if (d.call != null) leave(d);
        if (d.signedIn) {
            d.signedIn = false;
            broadcast(usersMessage(2, List.of(d)), null);
        }
    }

    private synchronized void received(WebSocket conn, String text) {
        Device d = devices.get(conn);
        if (d == null || silent) return;
        JsonObject m;
        String type;
        try {
            m = JsonParser.parseString(text).getAsJsonObject();
            type = m.get("MessageID").getAsString();
        } catch (RuntimeException e) {
            log("in " + name(d) + " not a message: " + text);
            return;
        }
        if (!type.equals("PING")) log("in  " + name(d) + ": " + text);
        switch (type) {
            case "DEVICE_CONFIG": deviceConfig(d, m); break;
            case "LOGIN": login(d); break;
            case "PING": send(d, message("PING")); break;
            case "PTT_REQUEST": pttRequest(d, m.get("Type").getAsInt(), m.get("Destination").getAsString()); break;
            case "PTT_RESPONSE": pttResponse(d, m.get("Response").getAsInt(), m.get("Destination").getAsString()); break;
            default: log("ignored " + type);
        }
    }

    private void deviceConfig(Device d, JsonObject m) {
        JsonObject data = m.getAsJsonObject("DeviceData");
        String login = data.get("Login").getAsString();
        String password = m.get("Password").getAsString();
        Users.User user = null;
        for (Users.User u : users.users) if (u.login.equals(login) && u.password.equals(password)) user = u;
        if (user == null) {
            JsonObject nack = message("CONFIG_SERVER_RESPONSE_NACK");
            nack.addProperty("Reason", "Wrong login or password");
            send(d, nack);
            return;
        }
        d.user = user;
        d.id = data.get("ID").getAsString();
        d.ssrc = m.get("Ssrc").getAsInt();
        send(d, message("CONFIG_SERVER_RESPONSE_ACK"));
    }

    private void login(Device d) {
        if (d.user == null) {
            JsonObject nack = message("CONFIG_SERVER_RESPONSE_NACK");
            nack.addProperty("Reason", "DEVICE_CONFIG first");
            send(d, nack);
            return;
        }
        // The same device signing in again (a new socket after a reconnect) replaces its old one.
        for (Device old : new ArrayList<>(devices.values())) {
            if (old != d && old.signedIn && old.id.equals(d.id)) {
                closed(old.socket);
                old.socket.close();
            }
        }
        d.signedIn = true;
        JsonObject response = message("LOGIN_RESPONSE");
        response.addProperty("UserID", d.user.login);
        send(d, response);
        JsonObject context = message("DEVICE_CONTEXT");
        context.addProperty("PingTimeout", pingTimeout);
        send(d, context);
        JsonArray groups = new JsonArray();
        for (Users.Group g : users.groups) {
            if (!g.members.contains(d.user.login)) continue;
            JsonObject o = new JsonObject();
            o.addProperty("ID", encode(UUID.fromString(g.id)));
            o.addProperty("Name", g.name);
            o.addProperty("Priority", g.priority);
            groups.add(o);
        }
        send(d, dataex(12, 0, groups));
        List<Device> online = new ArrayList<>();
        for (Device o : devices.values()) if (o.signedIn) online.add(o);
        send(d, usersMessage(0, online));
        broadcast(usersMessage(1, List.of(d)), d);
    }

    // ---- calls ----

    private void pttRequest(Device d, int type, String destination) {
        if (!d.signedIn) return;
        boolean group = type >= 2;
        if (type % 2 == 1) {
            // Release: only the talker's own call, towards the same destination.
            Call c = d.call;
            if (c != null && c.caller == d && c.targetId.equals(destination)) end(c);
            return;
        }
        List<Device> parties = new ArrayList<>();
        parties.add(d);
        String targetName = null;
        boolean busy = d.call != null;
        if (group) {
            Users.Group g = null;
            for (Users.Group x : users.groups) if (encode(UUID.fromString(x.id)).equals(destination) && x.members.contains(d.user.login)) g = x;
            if (g == null) { log("unknown group " + destination + " for " + name(d)); return; }
            targetName = g.name;
            for (Device o : devices.values()) {
                if (o.call != null && o.call.group && o.call.targetId.equals(destination)) busy = true;
                // Members busy in another call are left out of this one.
                else if (o != d && o.signedIn && o.call == null && g.members.contains(o.user.login)) parties.add(o);
            }
        } else {
            Device target = null;
            for (Device o : devices.values()) if (o != d && o.signedIn && o.id.equals(destination)) target = o;
            if (target == null) { log("unknown user " + destination + " for " + name(d)); return; }
            targetName = target.user.name;
            busy |= target.call != null;
            parties.add(target);
        }
        if (busy) {
            JsonObject response = message("PTT_RESPONSE");
            response.addProperty("Destination", destination);
            response.addProperty("Response", 1);
            response.addProperty("Type", type);
            send(d, response);
            return;
        }
        Call c = new Call(d, destination, targetName, group, parties);
        for (Device p : parties) p.call = c;
        if (group) {
            enter(c);
        } else {
            // A private target answers BEGIN with PTT_RESPONSE before the call enters.
            send(parties.get(1), control(c, 0));
        }
    }

    private void pttResponse(Device d, int response, String destination) {
        Call c = d.call;
        if (c == null || c.group || c.entered || c.parties.get(1) != d || !c.caller.id.equals(destination)) return;
        if (response == 0) {
            enter(c);
            return;
        }
        JsonObject busy = message("PTT_RESPONSE");
        busy.addProperty("Destination", c.targetId);
        busy.addProperty("Response", 1);
        busy.addProperty("Type", 0);
        send(c.caller, busy);
        for (Device p : c.parties) p.call = null;
    }

    private void enter(Call c) {
        c.entered = true;
        for (Device p : c.parties) send(p, control(c, 1));
        for (Device p : c.parties) send(p, control(c, 2));
    }

    private void end(Call c) {
        log("call " + c.id + " ends, " + c.relayed + " RTP packets relayed");
        for (Device p : c.parties) {
            if (c.entered) send(p, control(c, 3));
            send(p, control(c, 4));
            p.call = null;
        }
    }

    /** A party whose socket went: the call ends if it was the talker or one side of a private call. */
    private void leave(Device d) {
        Call c = d.call;
        c.parties.remove(d);
        d.call = null;
        if (c.caller == d || !c.group) end(c);
    }

    /** Control values of group calls are the private ones plus 10; BEGIN exists for private calls only. */
    private JsonObject control(Call c, int privateControl) {
        JsonObject o = message("PTT_CONTROL");
        o.addProperty("Control", c.group ? privateControl + 10 : privateControl);
        o.addProperty("SourceID", c.caller.id);
        o.addProperty("SourceName", c.caller.user.name);
        o.addProperty("TargetID", c.targetId);
        o.addProperty("TargetName", c.targetName);
        o.addProperty("CallID", c.id);
        return o;
    }

    // ---- RTP relay ----

    /** Every packet (RTP, or a bare 12-byte header as keep-alive) marks where its SSRC's device listens. */
    private void relay() {
        byte[] buffer = new byte[2048];
        DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
        while (!udp.isClosed()) {
            try {
                packet.setLength(buffer.length);
                udp.receive(packet);
                if (packet.getLength() < RTP_HEADER_SIZE) continue;
                int ssrc = ByteBuffer.wrap(buffer).getInt(8);
                synchronized (this) {
                    Device d = null;
                    for (Device o : devices.values()) if (o.user != null && o.ssrc == ssrc) d = o;
                    if (d == null) { log("udp from unknown SSRC " + ssrc); continue; }
                    if (!packet.getSocketAddress().equals(d.udp)) log("udp " + name(d) + " at " + packet.getSocketAddress());
                    d.udp = packet.getSocketAddress();
                    Call c = d.call;
                    if (packet.getLength() == RTP_HEADER_SIZE || c == null || c.caller != d || !c.entered) continue;
                    if (c.relayed++ == 0) log("rtp " + name(d) + " → call " + c.id);
                    for (Device p : c.parties) {
                        if (p != d && p.udp != null) udp.send(new DatagramPacket(buffer, packet.getLength(), p.udp));
                    }
                }
            } catch (IOException e) {
                if (!udp.isClosed()) log("udp " + e);
            }
        }
    }

    // ---- messages ----

    private JsonObject usersMessage(int operation, List<Device> list) {
        JsonArray objects = new JsonArray();
        for (Device d : list) {
            JsonObject o = new JsonObject();
            o.addProperty("ID", d.id);
            o.addProperty("UserName", d.user.name);
            o.addProperty("UserID", d.user.login);
            objects.add(o);
        }
        return dataex(10, operation, objects);
    }

    private static JsonObject dataex(int dataType, int operation, JsonArray objects) {
        JsonObject o = message("DATAEX");
        o.addProperty("DataType", dataType);
        o.addProperty("Operation", operation);
        o.add("DataObjects", objects);
        return o;
    }

    private static JsonObject message(String id) {
        JsonObject o = new JsonObject();
        o.addProperty("MessageID", id);
        return o;
    }

    private void broadcast(JsonObject m, Device except) {
        for (Device d : devices.values()) if (d != except && d.signedIn) send(d, m);
    }

    private void send(Device d, JsonObject m) {
        if (!m.get("MessageID").getAsString().equals("PING")) log("out " + name(d) + ": " + m);
        try {
            d.socket.send(m.toString());
        } catch (RuntimeException e) {
            log("not sent to " + name(d) + ": " + e);
        }
    }

    /** IDs travel as Base64 of the UUID's 16 bytes, most significant long first (detex.Protocol.uuidToBytes). */
    static String encode(UUID uuid) {
        return Base64.getEncoder().encodeToString(ByteBuffer.allocate(16)
                .putLong(uuid.getMostSignificantBits()).putLong(uuid.getLeastSignificantBits()).array());
    }

    private static String name(Device d) {
        return (d.user == null ? "?" : d.user.login) + "@" + d.socket.getRemoteSocketAddress();
    }

    private static void log(String s) {
        System.out.println("[voice] " + s);
    }
}
