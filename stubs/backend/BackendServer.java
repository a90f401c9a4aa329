// Stand-in for the tournament's web server, which cannot be had here: a small JDK-only HTTP
// server on localhost that answers the app's requests from the data files in stubs/backend/data.
// Run alone: see README ("Backend stand-in").
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {
    public static final int DEFAULT_PORT = 18080;
    static final List<String> REQUIRED_CONTACT_FIELDS = Arrays.asList("firstname", "lastname", "street", "zip", "city", "mail", "subject", "text");
    private static final Pattern JSON_STRING_PAIR = Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    private final HttpServer server;
    private final File data;
    private final List<Map<String, String>> contactMessages = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private final List<String> pushTokens = Collections.synchronizedList(new ArrayList<String>());

    public BackendServer(int port, File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** The contact messages received so far, each as its JSON fields. */
    public List<Map<String, String>> contactMessages() {
        return contactMessages;
    }

    /** The push tokens registered so far. */
    public List<String> pushTokens() {
        return pushTokens;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            Map<String, String> query = parseForm(exchange.getRequestURI().getRawQuery());
            if (path.equals("/index.php")) {
                String task = String.valueOf(query.get("task"));
                if (task.equals("getResultData")) {
                    sendFile(exchange, new File(data, "results/" + query.get("datatype") + ".json"), "application/json");
                } else if (task.equals("getImageGallery")) {
                    sendGallery(exchange, query.get("id"));
                } else if (task.equals("sendContactMail") && exchange.getRequestMethod().equals("POST")) {
                    receiveContact(exchange);
                } else {
                    send(exchange, 404, "text/plain", "unknown task");
                }
            } else if (path.equals("/gcm/register.php")) {
                String token = query.get("token");
                if (token == null || token.isEmpty()) {
                    send(exchange, 200, "application/json", "{\"success\":0}");
                } else {
                    pushTokens.add(token);
                    send(exchange, 200, "application/json", "{\"success\":1}");
                }
            } else if (path.startsWith("/images/") && !path.contains("..")) {
                sendFile(exchange, new File(data, path.substring(1)), "image/png");
            } else {
                send(exchange, 404, "text/plain", "not found");
            }
        } finally {
            exchange.close();
        }
    }

    private void sendGallery(HttpExchange exchange, String id) throws IOException {
        File folder = new File(data, "images/galleries/" + id);
        String[] names = (id != null && id.matches("\\d+")) ? folder.list() : null;
        if (names == null) {
            send(exchange, 404, "text/plain", "unknown gallery");
            return;
        }
        Arrays.sort(names);
        String base = "http://localhost:" + server.getAddress().getPort() + "/images/galleries/" + id + "/";
        StringBuilder json = new StringBuilder("{\"contents\":{\"image\":[");
        for (int i = 0; i < names.length; i++) {
            json.append(i > 0 ? "," : "").append("{\"bigImage\":\"").append(base).append(names[i]).append("\"}");
        }
        send(exchange, 200, "application/json", json.append("]}}").toString());
    }

    private void receiveContact(HttpExchange exchange) throws IOException {
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Map<String, String> fields = new LinkedHashMap<>();
        Matcher pair = JSON_STRING_PAIR.matcher(String.valueOf(parseForm(body).get("data")));
        while (pair.find()) {
            fields.put(unescape(pair.group(1)), unescape(pair.group(2)));
        }
        for (String required : REQUIRED_CONTACT_FIELDS) {
            if (fields.getOrDefault(required, "").trim().isEmpty()) {
                send(exchange, 200, "application/json", "{\"success\":false,\"errorMsg\":\"The field " + required + " is missing.\"}");
                return;
            }
        }
        contactMessages.add(fields);
        send(exchange, 200, "application/json", "{\"success\":true}");
    }

    private static String unescape(String json) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < json.length(); i++) {
            char c = json.charAt(i);
            if (c == '\\' && i + 1 < json.length()) {
                char e = json.charAt(++i);
                if (e == 'u' && i + 4 < json.length()) {
                    out.append((char) Integer.parseInt(json.substring(i + 1, i + 5), 16));
                    i += 4;
                } else {
                    out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
                }
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    private static Map<String, String> parseForm(String raw) {
        Map<String, String> values = new LinkedHashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String part : raw.split("&")) {
                int eq = part.indexOf('=');
                String key = eq < 0 ? part : part.substring(0, eq);
                String value = eq < 0 ? "" : part.substring(eq + 1);
                values.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Starts the server alone: [port] [data folder], by default 18080 and stubs/backend/data. */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File data = new File(args.length > 1 ? args[1] : "stubs/backend/data");
        new BackendServer(port, data).start();
        System.out.println("Backend stand-in on http://localhost:" + port + "/ serving " + data.getAbsolutePath());
    }
}
