/*
 * Stand-in for the feed's server (the host Consts.RSS_URL names, which can't be had here): serves
 * the files of a folder by request path, whatever host the request names, so requests that reach it
 * through the JVM's proxy setting (absolute URIs) are answered too. Last-Modified is the file's;
 * an If-Modified-Since that is not older gets 304; the body is gzipped when Accept-Encoding allows.
 *
 * Run: java stubs/server/FeedServer.java PORT DIR
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.zip.GZIPOutputStream;

public class FeedServer {

    public static void main(String[] args) throws IOException {
        start(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Serving " + args[1] + " on 127.0.0.1:" + args[0]);
    }

    /** Starts serving dir on 127.0.0.1:port (0: a free port); stop() the server when done. */
    public static HttpServer start(int port, File dir) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            File file = new File(dir, exchange.getRequestURI().getPath());
            long modified = file.lastModified() / 1000 * 1000;
            String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
            String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
            if (!file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else if (since != null && ZonedDateTime.parse(since, DateTimeFormatter.RFC_1123_DATE_TIME)
                    .toInstant().toEpochMilli() >= modified) {
                exchange.sendResponseHeaders(304, -1);
            } else {
                exchange.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
                        .format(Instant.ofEpochMilli(modified).atZone(ZoneOffset.UTC)));
                boolean gzip = accept != null && accept.contains("gzip");
                if (gzip) {
                    exchange.getResponseHeaders().set("Content-Encoding", "gzip");
                }
                exchange.sendResponseHeaders(200, 0);
                try (OutputStream out = gzip ? new GZIPOutputStream(exchange.getResponseBody())
                        : exchange.getResponseBody()) {
                    Files.copy(file.toPath(), out);
                }
            }
            exchange.close();
        });
        server.start();
        return server;
    }
}
