// Stand-in for the QR ticket API server (it can't be had here): the four points class_access_api calls,
// with {code, message, data} answers. Tickets are QR texts "TJ|<ticket code in Base64>|<expiry, ms>";
// their gate-in/gate-out states live in memory.
// Run: java -cp target/transjakarta-gate.jar stubs.QrApiStandin <port> <terminal password>
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class QrApiStandin {
    private final String password;
    private volatile String token = null;
    private final Map<String, String> gateInOn = new ConcurrentHashMap<>();
    private final Map<String, Boolean> gateOut = new ConcurrentHashMap<>();
    private final HttpServer server;

    public QrApiStandin(int port, String password) throws IOException {
        this.password = password;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        new QrApiStandin(Integer.parseInt(args[0]), args[1]);
        System.out.println("QR API stand-in on 127.0.0.1:" + args[0]);
    }

    public void stop() {
        server.stop(0);
    }

    // a string field of a flat JSON object, with its escapes undone
    static String field(String json, String name) {
        Matcher m = Pattern.compile("\"" + name + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        if (!m.find()) {
            return null;
        }
        StringBuilder out = new StringBuilder();
        String s = m.group(1);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '\\') {
                out.append(c);
            } else if (s.charAt(++i) == 'u') {
                out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                char e = s.charAt(i);
                out.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
            }
        }
        return out.toString();
    }

    static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private synchronized String answer(String path, String auth, String body) {
        if (path.endsWith("auth/terminal")) {
            if (!password.equals(field(body, "password"))) {
                return reply(101, "Invalid password", null);
            }
            token = UUID.randomUUID().toString();
            return reply(0, "Login success", "{\"token\":" + quote(token) + "}");
        }
        if (token == null || !("Bearer " + token).equals(auth)) {
            return reply(136, "Token invalid", null);
        }
        if (path.endsWith("ticket/decrypt-ticket-qr")) {
            String[] parts = String.valueOf(field(body, "encrypted_qr")).split("\\|");
            try {
                String ticket = new String(Base64.getDecoder().decode(parts[1]), StandardCharsets.UTF_8);
                return reply(0, "Success", "{\"ticket_qr\":" + quote(ticket) + "}");
            } catch (RuntimeException e) {
                return reply(138, "Ticket invalid", null);
            }
        }
        String ticket = String.valueOf(field(body, "ticket_qr"));
        if (path.endsWith("validation/validate_qr_gate_in_online")) {
            if (gateInOn.containsKey(ticket)) {
                return reply(132, "Ticket already gate in", null);
            }
            gateInOn.put(ticket, new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date()));
            return reply(0, "Success", "{\"gate_in_on\":" + quote(gateInOn.get(ticket)) + ",\"status\":\"IN\"}");
        }
        if (path.endsWith("validation/validate_qr_gate_out_online")) {
            if (!gateInOn.containsKey(ticket)) {
                return reply(135, "Ticket not yet gate in", null);
            }
            if (gateOut.putIfAbsent(ticket, true) != null) {
                return reply(133, "Ticket already gate out", null);
            }
            return reply(0, "Success", "{\"gate_in_on\":" + quote(gateInOn.get(ticket)) + ",\"status\":\"OUT\"}");
        }
        return null;
    }

    private static String reply(int code, String message, String data) {
        return "{\"code\":" + code + ",\"message\":" + quote(message) + (data == null ? "" : ",\"data\":" + data) + "}";
    }

    private void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String json = answer(exchange.getRequestURI().getPath(), exchange.getRequestHeaders().getFirst("Authorization"), body);
        byte[] out = (json == null ? "{\"code\":404,\"message\":\"Not found\"}" : json).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(json == null ? 404 : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }
}
