/*
 * Stand-in for the ad platform that http/PushUserContentHttp sends saved contents to
 * (GET /adv/app/saveTemplate.do?content=...), which can't be had here. It listens on loopback,
 * records and prints each content it gets, and answers {"status":1}.
 * Run: java stubs/servers/standin/AdPlatform.java [port, 8089 unless given]
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdPlatform {
    public final List<String> contents = new CopyOnWriteArrayList<>();
    private final HttpServer server;

    public AdPlatform(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/adv/app/saveTemplate.do", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("content=")) {
                    String content = URLDecoder.decode(param.substring("content=".length()), StandardCharsets.UTF_8);
                    contents.add(content);
                    System.out.println("content: " + content);
                }
            }
            byte[] body = "{\"status\":1}".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        new AdPlatform(port);
        System.out.println("ad platform stand-in on 127.0.0.1:" + port);
    }

    public void stop() {
        server.stop(0);
    }
}
