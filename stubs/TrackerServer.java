// Stand-in for the ad's tracking server, which is an ad service and is not rebuilt here: it prints
// each request's path and query on a line of its own and answers 200 with an empty body.
// Run: java stubs/TrackerServer.java [port]   (default 8089, bound to loopback)

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;

public class TrackerServer {

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8089;
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            System.out.println(exchange.getRequestURI());
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        System.out.println("Tracker stand-in listening on port " + port);
    }

}
