// Stand-in for the app's update server, which can't be had here. It answers what
// CLVersionTools.getServerVersion asks: GET /v0.1/public/codepush/get_last_version_by_deployment_key?deploymentKey=KEY
// gives {"app_version": "VERSION"} for each KEY=VERSION given at start, and 404 for any other key.
// Run: java stubs/UpdateServer.java PORT KEY=VERSION ...   (on 127.0.0.1; PORT 0 takes a free one; prints the port)
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
    public static void main(String[] args) throws Exception {
        Map<String, String> versions = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            String[] deployment = args[i].split("=", 2);
            versions.put(deployment[0], deployment[1]);
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/v0.1/public/codepush/get_last_version_by_deployment_key", exchange -> {
            String version = null;
            String query = exchange.getRequestURI().getQuery();
            for (String param : query == null ? new String[0] : query.split("&")) {
                if (param.startsWith("deploymentKey=")) {
                    version = versions.get(param.substring("deploymentKey=".length()));
                }
            }
            byte[] body = (version == null ? "{\"error\": \"unknown deployment key\"}"
                    : "{\"app_version\": \"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(version == null ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("UpdateServer on port " + server.getAddress().getPort());
    }
}
