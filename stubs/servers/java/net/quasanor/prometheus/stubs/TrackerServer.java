// Stand-in for the tracker server the app talks to, which is not available here: a TCP server
// reading the \r\n lines of tracker.net.Protocol (#L#, #D#, #B#, #M#, #P#, #I# header plus bytes,
// #AM#) and answering in the form Protocol.parseAnswer reads (#HDR#time#data). It keeps what each
// device sent and can send a text line #M#time#text to a connected tracker.
package net.quasanor.prometheus.stubs;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class TrackerServer {
    /** One fix: time in seconds (UTC), degrees, km/h, degrees, metres, and the params field (flags, or NA). */
    public record Position(long time, double lat, double lon, int speed, int course, int altitude, String params) {
        public boolean isSos() { return params.contains("SOS:1:1"); }
    }

    public record Message(long time, String text) {}

    private final ServerSocket server;
    private final Map<String, List<Position>> positions = new ConcurrentHashMap<>();
    private final Map<String, List<Message>> messages = new ConcurrentHashMap<>();
    private final Map<String, List<byte[]>> photos = new ConcurrentHashMap<>();
    private final Map<String, List<Integer>> blackBoxes = new ConcurrentHashMap<>();
    private final List<Client> clients = new CopyOnWriteArrayList<>();
    private long lastMessageTime;

    private class Client {
        final Socket socket;
        volatile String id;

        Client(Socket socket) { this.socket = socket; }

        synchronized void write(String line) throws IOException {
            log("out " + id + ": " + line);
            OutputStream out = socket.getOutputStream();
            out.write((line + "\r\n").getBytes(StandardCharsets.UTF_8));
            out.flush();
        }
    }

    public TrackerServer(int port) throws IOException {
        server = new ServerSocket(port);
    }

    public void start() {
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Client client = new Client(server.accept());
                    clients.add(client);
                    Thread t = new Thread(() -> serve(client), "TrackerServer-" + client.socket.getPort());
                    t.setDaemon(true);
                    t.start();
                } catch (IOException e) {
                    if (!server.isClosed()) log("accept " + e);
                }
            }
        }, "TrackerServer");
        accept.setDaemon(true);
        accept.start();
        log("listening on tcp port " + getPort());
    }

    public void stop() throws IOException {
        server.close();
        for (Client c : clients) c.socket.close();
    }

    public int getPort() { return server.getLocalPort(); }

    /** Whether a tracker logged in as deviceId is connected. */
    public boolean connected(String deviceId) { return clients.stream().anyMatch(c -> deviceId.equals(c.id)); }

    public List<Position> positions(String deviceId) { return positions.getOrDefault(deviceId, Collections.emptyList()); }

    /** The number of positions in each black box received, in order. */
    public List<Integer> blackBoxes(String deviceId) { return blackBoxes.getOrDefault(deviceId, Collections.emptyList()); }

    public List<Message> messages(String deviceId) { return messages.getOrDefault(deviceId, Collections.emptyList()); }

    /** Photos received whole (all their parts), in order. */
    public List<byte[]> photos(String deviceId) { return photos.getOrDefault(deviceId, Collections.emptyList()); }

    /** Sends #M#time#text to every connected tracker logged in as deviceId; returns the time used, -1 if none is connected. */
    public long sendMessage(String deviceId, String text) {
        long time;
        synchronized (this) {
            // Message times are their ids on the device: one second apart at least.
            time = lastMessageTime = Math.max(System.currentTimeMillis() / 1000, lastMessageTime + 1);
        }
        boolean sent = false;
        for (Client c : clients) {
            if (!deviceId.equals(c.id)) continue;
            try {
                c.write("#M#" + time + "#" + text);
                sent = true;
            } catch (IOException e) {
                log("not sent to " + deviceId + ": " + e);
            }
        }
        return sent ? time : -1;
    }

    private void serve(Client client) {
        ByteArrayOutputStream photo = new ByteArrayOutputStream();
        try (Socket socket = client.socket; InputStream in = new BufferedInputStream(socket.getInputStream())) {
            String line;
            while ((line = readLine(in)) != null) {
                log("in  " + client.id + ": " + line);
                try {
                    handle(client, line, in, photo);
                } catch (RuntimeException e) {
                    log("bad packet " + line + ": " + e);
                }
            }
        } catch (IOException e) {
            if (!server.isClosed()) log("connection " + client.id + ": " + e);
        } finally {
            clients.remove(client);
            log("closed " + client.id);
        }
    }

    private void handle(Client client, String line, InputStream in, ByteArrayOutputStream photo) throws IOException {
        String[] parts = line.split("#", 4);
        if (parts.length < 4 || !parts[0].isEmpty()) { log("not a packet: " + line); return; }
        String time = parts[2], data = parts[3];
        String id = client.id;
        switch (parts[1]) {
            case "L":
                String login = data.split(";", 2)[0];
                if (!login.isEmpty()) client.id = login;
                client.write("#AL#" + time + "#" + (login.isEmpty() ? 0 : 1));
                break;
            case "D":
                Position p = id == null ? null : parse(data);
                if (p != null) positions.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(p);
                client.write("#AD#" + time + "#" + (p == null ? 0 : 1));
                break;
            case "B":
                int count = 0;
                for (String item : data.split("\\|")) {
                    Position b = id == null ? null : parse(item);
                    if (b == null) continue;
                    positions.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(b);
                    count++;
                }
                if (id != null) blackBoxes.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(count);
                client.write("#AB#" + time + "#" + count);
                break;
            case "M":
                if (id != null) messages.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(new Message(Long.parseLong(time), data));
                client.write("#AM#" + time + "#" + (id == null ? 0 : 1));
                break;
            case "P":
                client.write("#AP#" + time + "#");
                break;
            case "AM":
                log(id + " received message " + time + ": " + data);
                break;
            case "I":
                // size;index;lastIndex;ddMMyy;HHmmss;extension, then size bytes of the photo.
                String[] h = data.split(";");
                int size = Integer.parseInt(h[0]), index = Integer.parseInt(h[1]), last = Integer.parseInt(h[2]);
                byte[] bytes = in.readNBytes(size);
                if (index == 0) photo.reset();
                photo.write(bytes);
                log("photo part " + index + "/" + last + ", " + bytes.length + " bytes");
                if (index < last) {
                    client.write("#AI#" + time + "#" + index + ";1");
                } else {
                    if (id != null) photos.computeIfAbsent(id, k -> new CopyOnWriteArrayList<>()).add(photo.toByteArray());
                    client.write("#AI#" + time + "#" + (id == null || bytes.length < size ? 0 : 1));
                }
                break;
            default:
                log("ignored " + parts[1]);
        }
    }

    /** A position as Protocol.positionToString writes it, or null when it does not parse. */
    static Position parse(String s) {
        try {
            String[] f = s.split(";", -1);
            SimpleDateFormat format = new SimpleDateFormat("ddMMyy;HHmmss", Locale.ENGLISH);
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            format.setLenient(false);
            long time = format.parse(f[0] + ";" + f[1]).getTime() / 1000;
            double lat = degrees(f[2], 2, f[3], "N", "S");
            double lon = degrees(f[4], 3, f[5], "E", "W");
            return new Position(time, lat, lon, Integer.parseInt(f[6]), Integer.parseInt(f[7]), Integer.parseInt(f[8]), f[15]);
        } catch (ParseException | RuntimeException e) {
            return null;
        }
    }

    /** DDMM.MMMMM (or DDDMM.MMMMM) and its hemisphere to signed degrees. */
    private static double degrees(String value, int degreeDigits, String hemisphere, String positive, String negative) {
        double result = Integer.parseInt(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60;
        if (hemisphere.equals(positive)) return result;
        if (hemisphere.equals(negative)) return -result;
        throw new IllegalArgumentException("hemisphere " + hemisphere);
    }

    /** One line up to \r\n (or \n), UTF-8; null at the end of the stream. */
    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') line.write(b);
        if (b == -1 && line.size() == 0) return null;
        String s = line.toString(StandardCharsets.UTF_8);
        return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
    }

    private static void log(String s) {
        System.out.println("[tracker] " + s);
    }
}
