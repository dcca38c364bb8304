/*
 * Stand-in for the servers the app calls (the hospital list, device registration, STAT alerts and
 * EMS image uploads), which can't be had here. JDK only; it keeps registrations in memory.
 *
 *   java stubs/server/StubServer.java [port] [centreLatitude centreLongitude radiusKm]
 *
 * Defaults: port 8080 and a service area of 150 km around Pittsburgh, PA. The app's URL strings
 * (res/values/strings.xml) point at http://localhost:8080.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class StubServer {
    /**
     * The users handler expects a Basic Authorization header built from these two values; no other
     * endpoint checks them.
     */
    private static final String USERNAME = "emsnavigator";
    private static final String PASSWORD = "stat-device";
    /**
     * Both paths are resolved against the working directory, so the server must be started from
     * the project root to find the hospital list and place uploads there.
     */
    private static final Path HOSPITALS = Path.of("stubs", "server", "hospitals.json");
    private static final Path UPLOADS = Path.of("target", "stub-uploads");

    /** device token -> registered email */
    private static final Map<String, String> devices = new HashMap<>();
    /**
     * This map is the reverse of devices (email to token), so registration can reject a repeated
     * email as well as a repeated token.
     */
    private static final Map<String, String> emails = new HashMap<>();
    /**
     * These are replaced only when a port and all three area arguments are given; with two or
     * three arguments the extras are ignored.
     */
    private static double centreLat = 40.4406, centreLon = -79.9959, radiusKm = 150;

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        if (args.length > 3) {
            centreLat = Double.parseDouble(args[1]);
            centreLon = Double.parseDouble(args[2]);
            radiusKm = Double.parseDouble(args[3]);
        }
        // The upload folder is created before any request can reach the images handler, which
        // writes into it.
        Files.createDirectories(UPLOADS);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        // HttpServer picks a context by path prefix, so a path such as "/users/anything" is also
        // served by the users handler.
        server.createContext("/hospitals.json", ex -> handle(ex, "GET", StubServer::hospitals));
        server.createContext("/users", ex -> handle(ex, "POST", StubServer::users));
        server.createContext("/alerts", ex -> handle(ex, "POST", StubServer::alerts));
        server.createContext("/file_uploads", ex -> handle(ex, "POST", StubServer::images));
        server.start();
        System.out.println("Stub server on http://localhost:" + port + ", service area " + radiusKm
                + " km around " + centreLat + "," + centreLon + ", uploads in " + UPLOADS.toAbsolutePath());
    }

    /**
     * A handler returns the HTTP status and may append a JSON reply to answer; if it appends
     * nothing, handle writes a default body.
     */
    interface Handler {
        int serve(HttpExchange ex, byte[] body, StringBuilder answer) throws IOException;
    }

    /**
     * Every handler runs under one class-wide lock because the registration maps are plain
     * HashMaps shared by all requests. Any RuntimeException, from a cast, a missing field or the
     * JSON reader, becomes a 400 with whatever was half-written discarded. IOException is not
     * caught here. The response itself is written outside the lock.
     */
    private static void handle(HttpExchange ex, String method, Handler handler) throws IOException {
        int code;
        StringBuilder answer = new StringBuilder();
        synchronized (StubServer.class) {
            try {
                // With the wrong method the ternary never calls the handler, so the body is left
                // unread and the reply is 405.
                code = !method.equals(ex.getRequestMethod()) ? 405
                        : handler.serve(ex, ex.getRequestBody().readAllBytes(), answer);
            } catch (RuntimeException e) {
                code = 400;
                answer.setLength(0);
            }
        }
        // For example, a status of 405 with no answer gets the body {"status":405}, so every reply
        // has a non-empty JSON body.
        if (answer.length() == 0) {
            answer.append("{\"status\":").append(code).append('}');
        }
        byte[] out = answer.toString().getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(code, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
    }

    /**
     * The file is read on every request, so edits show without a restart. A missing file raises an
     * IOException, which handle does not turn into a 400.
     */
    private static int hospitals(HttpExchange ex, byte[] body, StringBuilder answer) throws IOException {
        answer.append(Files.readString(HOSPITALS));
        return 200;
    }

    /**
     * The checks run in a fixed order: a wrong or missing credential gives 401, a blank required
     * field 422, a missing device token 422, a known token or email 409, and otherwise 201. A body
     * whose top level or "user" value is not an object ends as 400 through handle.
     */
    private static int users(HttpExchange ex, byte[] body, StringBuilder answer) {
        String expected = "Basic " + Base64.getEncoder().encodeToString(
                (USERNAME + ":" + PASSWORD).getBytes(StandardCharsets.UTF_8));
        if (!expected.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
            return 401;
        }
        Map<?, ?> user = (Map<?, ?>) ((Map<?, ?>) Json.parse(body)).get("user");
        for (String field : new String[] {"email", "last_name", "first_name", "state", "company", "job_title"}) {
            if (text(user.get(field)) == null) {
                return 422;
            }
        }
        List<?> devicesAttributes = (List<?>) user.get("devices_attributes");
        // Only the first entry of devices_attributes is read; an absent or empty list leaves no
        // token, which gives 422.
        Map<?, ?> device = devicesAttributes == null || devicesAttributes.isEmpty()
                ? Map.of() : (Map<?, ?>) devicesAttributes.get(0);
        String token = text(device.get("token"));
        String email = text(user.get("email"));
        if (token == null) {
            return 422;
        }
        // A new token whose email is already registered is still added to devices, so it passes
        // the token checks of alerts and uploads, while emails keeps the first token.
        if (devices.containsKey(token) || emails.containsKey(email)) {
            devices.putIfAbsent(token, email);
            return 409;
        }
        devices.put(token, email);
        emails.put(email, token);
        answer.append("{\"email\":\"").append(email).append("\"}");
        return 201;
    }

    /**
     * Nothing is stored. An unknown or blank token gives 403, missing or unreadable coordinates
     * 402, a point outside the area 422, and otherwise 201.
     */
    private static int alerts(HttpExchange ex, byte[] body, StringBuilder answer) {
        Map<?, ?> alert = (Map<?, ?>) ((Map<?, ?>) Json.parse(body)).get("alert");
        if (!devices.containsKey(text(alert.get("device_token")))) {
            return 403;
        }
        Double lat = number(alert.get("latitude")), lon = number(alert.get("longitude"));
        if (lat == null || lon == null) {
            return 402;
        }
        // For example, with the default centre and radius, the centre itself is 0 km away and
        // gives 201. A point two degrees of latitude north is about 222 km away and gives 422.
        if (distanceKm(lat, lon, centreLat, centreLon) > radiusKm) {
            return 422;
        }
        return 201;
    }

    /**
     * The boundary is taken as everything after "boundary=" in Content-Type. A request with no
     * Content-Type header fails with a null value and ends as 400.
     */
    private static int images(HttpExchange ex, byte[] body, StringBuilder answer) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        Map<String, byte[]> parts = multipart(body, type.substring(type.indexOf("boundary=") + 9));
        if (!devices.containsKey(text(parts, "file_upload[device_token]"))) {
            return 403;
        }
        byte[] image = parts.get("file_upload[file]");
        String hospital = text(parts, "file_upload[destination_hospital]");
        if (image == null || image.length == 0 || hospital == null) {
            return 402;
        }
        // Each run of characters that are not letters or digits becomes one underscore, so "St.
        // Mary's" is saved as "<millis>-St_Mary_s.jpg". The extension is always .jpg, whatever the
        // bytes are.
        Path saved = UPLOADS.resolve(System.currentTimeMillis() + "-"
                + hospital.replaceAll("[^A-Za-z0-9]+", "_") + ".jpg");
        Files.write(saved, image);
        System.out.println("saved " + saved.toAbsolutePath());
        return 201;
    }

    /**
     * The value is trimmed, and blank gives null, so "  " counts as missing. Non-string values go
     * through toString, so a JSON number 5 becomes "5.0".
     */
    private static String text(Object value) {
        String s = value == null ? null : value.toString().trim();
        return s == null || s.isEmpty() ? null : s;
    }

    private static String text(Map<String, byte[]> parts, String name) {
        byte[] value = parts.get(name);
        return value == null ? null : text(new String(value, StandardCharsets.UTF_8));
    }

    /**
     * JSON numbers arrive as Double. Strings such as "40.5" are parsed too, and anything
     * unparseable, such as "abc" or a boolean, gives null.
     */
    private static Double number(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        try {
            return value == null ? null : Double.valueOf(value.toString());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /**
     * This is the haversine great-circle distance on a sphere of radius 6371 km, with inputs in
     * degrees.
     */
    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1))
                * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** The parts of a multipart/form-data body by field name. */
    private static Map<String, byte[]> multipart(byte[] body, String boundary) {
        Map<String, byte[]> parts = new HashMap<>();
        // ISO-8859-1 maps each character to one byte, so the delimiter can be matched directly
        // against the raw body. Quotes are stripped because the header may quote the boundary.
        byte[] delimiter = ("--" + boundary.replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            // The +2 skips the CRLF after the delimiter. For example, in
            // "--B\r\nContent-Disposition: form-data; name=\"a\"\r\n\r\nhi\r\n--B--" the headers
            // start at 5, and the value is "hi".
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            // The closing "--B--" delimiter has no delimiter after it, so the loop ends there. A
            // later part with the same name replaces an earlier one.
            if (next < 0) {
                break;
            }
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            int nameAt = headers.indexOf("name=\"") + 6;
            String name = headers.substring(nameAt, headers.indexOf('"', nameAt));
            ByteArrayOutputStream value = new ByteArrayOutputStream();
            // The value runs from the blank line after the headers up to, but not including, the
            // CRLF before the next delimiter.
            value.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
            parts.put(name, value.toByteArray());
            start = next;
        }
        return parts;
    }

    /**
     * This is a plain byte-by-byte search that gives -1 when no match starts at or after from.
     */
    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    /** A small JSON reader: objects become maps, arrays lists, numbers doubles. */
    static final class Json {
        private final String s;
        /**
         * The read position is shared by all the reader methods; each one advances it past exactly
         * what it consumed.
         */
        private int i;

        private Json(String s) {
            this.s = s;
        }

        /**
         * The body must hold one value followed only by whitespace. An empty body fails on charAt,
         * and like trailing text this surfaces as a RuntimeException.
         */
        static Object parse(byte[] body) {
            Json json = new Json(new String(body, StandardCharsets.UTF_8));
            Object value = json.value();
            json.space();
            if (json.i != json.s.length()) {
                throw new IllegalArgumentException("trailing text");
            }
            return value;
        }

        private void space() {
            while (i < s.length() && Character.isWhitespace(s.charAt(i))) {
                i++;
            }
        }

        private Object value() {
            space();
            char c = s.charAt(i);
            if (c == '{') {
                // LinkedHashMap keeps key order; for a repeated key the last value wins.
                Map<String, Object> map = new LinkedHashMap<>();
                i++;
                space();
                if (s.charAt(i) == '}') {
                    i++;
                    return map;
                }
                do {
                    space();
                    String key = string();
                    space();
                    expect(':');
                    map.put(key, value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != '}') {
                    throw new IllegalArgumentException("expected }");
                }
                return map;
            }
            if (c == '[') {
                List<Object> list = new ArrayList<>();
                i++;
                space();
                if (s.charAt(i) == ']') {
                    i++;
                    return list;
                }
                do {
                    list.add(value());
                    space();
                } while (s.charAt(i++) == ',');
                if (s.charAt(i - 1) != ']') {
                    throw new IllegalArgumentException("expected ]");
                }
                return list;
            }
            if (c == '"') {
                return string();
            }
            for (String word : new String[] {"true", "false", "null"}) {
                if (s.startsWith(word, i)) {
                    i += word.length();
                    return word.equals("null") ? null : Boolean.valueOf(word);
                }
            }
            // Any run of these characters is taken without checking its form, so "1-2", or an
            // empty run before an unexpected character, makes Double.valueOf throw
            // NumberFormatException.
            int start = i;
            while (i < s.length() && "+-0123456789.eE".indexOf(s.charAt(i)) >= 0) {
                i++;
            }
            return Double.valueOf(s.substring(start, i));
        }

        private String string() {
            expect('"');
            StringBuilder out = new StringBuilder();
            char c;
            // An unterminated string runs past the end and throws StringIndexOutOfBoundsException.
            while ((c = s.charAt(i++)) != '"') {
                if (c == '\\') {
                    c = s.charAt(i++);
                    switch (c) {
                        case 'n': out.append('\n'); break;
                        case 't': out.append('\t'); break;
                        case 'r': out.append('\r'); break;
                        case 'b': out.append('\b'); break;
                        case 'f': out.append('\f'); break;
                        case 'u': out.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
                        // Escapes such as \" \\ and \/ fall through here and append the character
                        // itself.
                        default: out.append(c);
                    }
                } else {
                    out.append(c);
                }
            }
            return out.toString();
        }

        private void expect(char c) {
            if (s.charAt(i++) != c) {
                throw new IllegalArgumentException("expected " + c);
            }
        }
    }
}
