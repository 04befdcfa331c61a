/*
 * Stand-in for the analytics log server (https://logs.analytics.example/uploadjson.php), which can't be
 * had here. It takes the form that StatisticsManager POSTs to /uploadjson.php, prints each upload and
 * answers {"status":{"code":0}} when the form holds two non-empty fields, else {"status":{"code":1}}.
 * It decrypts nothing. Run: java stubs/AnalyticsServer.java [port] (default 8080).
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public class AnalyticsServer {
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/uploadjson.php", AnalyticsServer::upload);
        server.start();
        System.out.println("log server on http://127.0.0.1:" + port + "/uploadjson.php");
    }

    private static void upload(HttpExchange exchange) throws IOException {
        Map<String, String> form = new LinkedHashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String field : body.split("&")) {
            String[] pair = field.split("=", 2);
            if (!pair[0].isEmpty()) {
                form.put(pair[0], pair.length > 1 ? URLDecoder.decode(pair[1], StandardCharsets.UTF_8) : "");
            }
        }
        boolean valid = "POST".equals(exchange.getRequestMethod()) && form.size() == 2 && !form.containsValue("");
        System.out.println("upload from " + exchange.getRemoteAddress() + (valid ? "" : " (rejected)"));
        form.forEach((name, value) -> System.out.println("  " + name + " = " + value));
        byte[] reply = ("{\"status\":{\"code\":" + (valid ? 0 : 1) + "}}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }
}
