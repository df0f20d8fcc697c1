/*
 * Stand-in for the statistics collector server that the uploads post to. It listens on
 * 127.0.0.1, answers 200 to every POST and prints each request's path with its query, then its
 * body. Start it by hand with: java stubs/collector/CollectorServer.java PORT
 */
package collector;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class CollectorServer implements HttpHandler {
    /** Each POST received, as its path with its query, a line break, then its body. */
    public final BlockingQueue<String> requests = new LinkedBlockingQueue<String>();
    private final HttpServer mServer;

    /** Starts listening on the port; 0 takes a free one. */
    public CollectorServer(int port) throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        mServer.createContext("/", this);
        mServer.start();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/collect";
    }

    public void stop() {
        mServer.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        boolean isPost = "POST".equals(exchange.getRequestMethod());
        if (isPost) {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String request = exchange.getRequestURI() + "\n" + body;
            System.out.println(request);
            requests.add(request);
        }
        exchange.sendResponseHeaders(isPost ? 200 : 405, -1);
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        CollectorServer server = new CollectorServer(Integer.parseInt(args[0]));
        System.out.println("collector listening at " + server.getUrl());
    }
}
