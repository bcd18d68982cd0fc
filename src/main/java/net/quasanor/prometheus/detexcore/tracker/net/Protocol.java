/*
 * Builds the text frames a tracker sends, each shaped as "#TYPE#seconds#payload": login, answer,
 * position, black box, photo header, text and ping. Position and black box frames share one record
 * format from positionToString. parseAnswer splits an incoming frame into an Answer holding its
 * type, time and payload.
 */
package net.quasanor.prometheus.detexcore.tracker.net;

import android.text.TextUtils;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

import net.quasanor.prometheus.detexcore.tracker.entity.Position;
import net.quasanor.prometheus.detexcore.tracker.entity.TextMessage;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Protocol {

    private static final String SOS = "SOS";
    private static final String ASSIST = "r_assist";
    private static final String DETEX_EXT = "dtx_eid";

    public static final Logger logger = LoggerFactory.getLogger(Protocol.class.getSimpleName());

    /**
     * Captures three groups: a type of one to three letters, one digit, and all remaining text.
     */
    public static final Pattern pattern = Pattern.compile("#([A-Za-z]{1,3})#([0-9])#(.*)");

    public static String createLoginMessage(String id, String password) {
        // The timestamp is the current time in seconds, and id and password are separated by ';'.
        // A null password is sent as "NA".
        return String.format(Locale.ENGLISH, "#L#%d#%s;%s",
                System.currentTimeMillis() / 1000, id, password == null ? "NA" : password);
    }

    public static String createAnswerMessage(long timestamp, int status) {
        return String.format(Locale.ENGLISH, "#AM#%d#%d", timestamp, status);
    }

    public static String createPositionMessage(long time, Position position) {
        return String.format(Locale.ENGLISH, "#D#%d#%s",
                time, positionToString(position));
    }

    /**
     * Records are joined by '|' with no trailing separator, so an empty list yields "#B#time#".
     */
    public static String createBlackBox(long time, List<Position> box) {
        StringBuilder positions = new StringBuilder();
        int last = box.size() - 1;
        for (int i = 0; i < box.size(); i++) {
            Position p = box.get(i);
            positions.append(positionToString(p));
            if (i < last) {
                positions.append("|");
            }
        }
        return String.format(Locale.ENGLISH, "#B#%d#%s", time, positions.toString());
    }

    /**
     * Builds the semicolon-separated record: UTC date and time, latitude, longitude, speed,
     * bearing, altitude, fixed NA fields, then extensions. Speed is truncated to an int, so 10 m/s
     * becomes 36 km/h.
     */
    private static String positionToString(Position p) {
        // p.getTime() is in seconds, so it is scaled to milliseconds for Date.
        Date time = new Date(p.getTime() * 1000L);
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy;HHmmss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        double lat = p.getLatitude();
        // Whole degrees are padded to two digits, then the fraction times 60 gives minutes in
        // eight characters with five decimals. For example, -12.5 becomes "1230.00000;S".
        String latitude = String.format(Locale.ENGLISH, "%02d%08.5f;%c",
                (int) Math.abs(lat), Math.abs(lat) % 1 * 60, lat < 0 ? 'S' : 'N');
        double lon = p.getLongitude();
        // Same layout with three degree digits: 7.25 becomes "00715.00000;E".
        String longitude = String.format(Locale.ENGLISH, "%03d%08.5f;%c",
                (int) Math.abs(lon), Math.abs(lon) % 1 * 60, lon < 0 ? 'W' : 'E');

        // speed is converted from m/s to km/h
        String result = String.format(Locale.ENGLISH,
                "%s;%s;%s;%d;%d;%d;NA;NA;NA;NA;;NA;",
                dateFormat.format(time), latitude, longitude,
                (int) ((double) p.getSpeed() * 3600 / 1000), (int) p.getBearing(), (int) p.getAltitude());

        // Each extension entry is name:type:value and ends with a comma.
        String ext = "";
        if (p.isSos()) {
            ext += SOS + ":1:1,";
        }
        if (p.isAssist()) {
            ext += ASSIST + ":1:1,";
        }
        if (!TextUtils.isEmpty(p.getEvent())) {
            ext += DETEX_EXT + ":3:" + p.getEvent() + ",";
        }

        // Drops the final comma. With no flags or event, the field is "NA".
        result += ext.length() > 0 ? ext.substring(0, ext.length() - 1) : "NA";

        return result;
    }

    public static String createPhotoHeader(int partSize, int index, long lastIndex, long timestamp, String extension) {
        Date time = new Date(timestamp * 1000);
        SimpleDateFormat dateFormat = new SimpleDateFormat("ddMMyy;HHmmss", Locale.ENGLISH);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

        // Fields: part size, part index, last index, UTC date;time, file extension.
        String res = String.format(Locale.ENGLISH, "%d;%d;%d;%s;%s",
                partSize, index, lastIndex,
                dateFormat.format(time),
                extension);
        logger.debug("createPhotoHeader: " + res);

        return String.format(Locale.ENGLISH, "#I#%d#%s",
                timestamp, res);
    }

    public static String createMessage(long time, TextMessage msg) {
        return String.format(Locale.ENGLISH, "#M#%d#%s",
                time, msg.getText());
    }

    public static String createPingMessage(long time) {
        // A ping carries an empty payload after the last '#'.
        return String.format(Locale.ENGLISH, "#P#%d#", time);
    }

    public static Answer parseAnswer(String str) {
        // The limit of 4 keeps any '#' inside the payload. data[0] is the empty text before the
        // leading '#'. "#AL#5#1" gives header AL, time 5, data "1". Fewer than three '#' throws
        // ArrayIndexOutOfBoundsException, and a non-numeric time throws NumberFormatException.
        String[] data = str.split("#", 4);
        System.out.println("### TEST parseAnswer" + data[3]);
        return new Answer(data[1], Long.parseLong(data[2]), data[3]);
    }

    public static class Answer {
        String header;
        long time;
        String data;

        public Answer(String header, long time, String data) {
            this.header = header;
            this.time = time;
            this.data = data;
        }

        public String getHeader() {
            return header;
        }

        public long getTime() {
            return time;
        }

        public String getData() {
            return data;
        }

        @Override
        public String toString() {
            return "Answer{" +
                    "header='" + header + '\'' +
                    ", time=" + time +
                    ", data=" + data +
                    '}';
        }
    }

}
