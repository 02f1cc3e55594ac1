/*
 * Stand-in for the external time API that ExternalTimeService calls (https://utctime.app/api/now),
 * which this machine cannot reach. GET /api/now answers 200 with {"utc_iso": "<current UTC time>"}
 * read from the clock. Run it with: java stubs/TimeApiStub.java PORT
 */
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Instant;

public class TimeApiStub {
    public static void main(String[] args) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/api/now", exchange -> {
            byte[] body = ("{\"utc_iso\":\"" + Instant.now() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("Time API stand-in listening on port " + args[0]);
    }
}
