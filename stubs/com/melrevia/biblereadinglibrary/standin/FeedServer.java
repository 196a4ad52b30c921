/*
 * Stand-in for the publisher's feed server (http://reflections.feeds.example/ReflectionsFeed.xml,
 * fetched by DatabaseUpdateFeed, and the update databases its items name, downloaded by
 * DatabaseProcessFeed) and for the oremus Bible text site (bible.oremus.org, fetched by
 * BibleReadingWebActivity). Neither is reachable here. It listens on 127.0.0.1 only; the test JVM
 * reaches it through the hosts file that surefire's argLine names (-Djdk.net.hosts.file), which
 * maps those host names to 127.0.0.1, so it listens on port 80 (the app's URLs name no port).
 * - a path ending in "Feed.xml": a feed with one item per "*.sqlite" file of the folder: GUID the
 *   digits of its name, date the file's time, fileName its URL on this host;
 * - a file name of the folder: that file;
 * - host bible.oremus.org: for the "passages" query (URL-decoded, e.g. "Mark 1.1-3") the text of the
 *   folder's file "<passage>.txt" in an oremus passage page (banner, "/bible.css", the passage in
 *   <div class="bible">, one <p> per line of the file); 404 when the folder has no such file.
 */
package com.melrevia.biblereadinglibrary.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class FeedServer {
    private final HttpServer server;

    /** Serves the folder on 127.0.0.1:port until stop(). */
    public FeedServer(int port, final File folder) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String host = exchange.getRequestHeaders().getFirst("Host");
                String path = exchange.getRequestURI().getPath();
                File file = new File(folder, path.substring(1));
                byte[] body;
                if (host.startsWith("bible.oremus.org")) {
                    String passage = URLDecoder.decode(exchange.getRequestURI().getRawQuery().replaceAll(".*passages=([^&]*).*", "$1"), "UTF-8");
                    File text = new File(folder, passage + ".txt");
                    if (!text.isFile()) {
                        exchange.sendResponseHeaders(404, -1);
                        exchange.close();
                        return;
                    }
                    body = ("<html><head><link rel=\"stylesheet\" href=\"/bible.css\" type=\"text/css\"></head><body>"
                            + "<img src=\"obb.gif\" alt=\"oremus Bible Browser\" border=\"0\" width=\"435\" height=\"59\">"
                            + "<div class=\"bible\"><h2>" + passage + "</h2><p>"
                            + new String(Files.readAllBytes(text.toPath()), "UTF-8").trim().replace("\n", "</p><p>")
                            + "</p></div></body></html>").getBytes("UTF-8");
                } else if (path.endsWith("Feed.xml")) {
                    StringBuilder feed = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<feed>\n");
                    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    File[] files = folder.listFiles();
                    Arrays.sort(files);
                    for (File f : files) {
                        if (f.getName().endsWith(".sqlite")) {
                            feed.append("<item><GUID>").append(f.getName().replaceAll("\\D", "")).append("</GUID><date>")
                                    .append(format.format(new Date(f.lastModified()))).append("</date><fileName>http://")
                                    .append(host).append('/').append(f.getName()).append("</fileName></item>\n");
                        }
                    }
                    body = feed.append("</feed>\n").toString().getBytes("UTF-8");
                } else if (file.isFile() && folder.equals(file.getParentFile())) {
                    body = Files.readAllBytes(file.toPath());
                } else {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }
}
