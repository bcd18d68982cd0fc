// Starts the stand-ins for the three servers the app talks to, which are not available here:
// VoiceServer (WebSocket + UDP VoipPort), TrackerServer (TCP) and EventsServer (HTTPS).
// Options, as arguments name=value or as system properties stubs.name=value:
//   voice.port (10050), voip.port (10051), tracker.port (20209), events.port (443), users (stubs/servers/users.json)
package net.quasanor.prometheus.stubs;

import java.io.File;

public class StubServers {
    public static final String DEFAULT_USERS = "stubs/servers/users.json";
    /** The voice server main started (the start launcher's server-side steps use it). */
    public static VoiceServer voice;

    public static void main(String[] args) throws Exception {
        for (String arg : args) {
            String[] kv = arg.replaceFirst("^--", "").split("=", 2);
            if (kv.length == 2) System.setProperty("stubs." + kv[0], kv[1]);
        }
        voice = new VoiceServer(port("voice.port", 10050), port("voip.port", 10051), usersPath());
        voice.start();
        new TrackerServer(port("tracker.port", 20209)).start();
        new EventsServer(port("events.port", 443)).start();
    }

    /** The users file: the stubs.users property, else stubs/servers/users.json from the project root or from app/. */
    public static String usersPath() {
        String path = System.getProperty("stubs.users");
        if (path != null) return path;
        return projectFile(DEFAULT_USERS);
    }

    /** A file of the project, by its path from the project root, found from the root or from app/. */
    static String projectFile(String path) {
        return new File(path).exists() ? path : "../" + path;
    }

    private static int port(String name, int fallback) {
        return Integer.parseInt(System.getProperty("stubs." + name, String.valueOf(fallback)));
    }
}
