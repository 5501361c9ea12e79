// Stand-in for the web image search service that ArtworkImageSeach asks (through ImageSearchAsync):
// a small HTTP server on this machine that finds the images of one folder by their file names.
//
//   java stubs/ImageSearchServer.java <image folder> <port> [usage limit]
//
// GET /search?q=<words> answers {"items":[{"link":"http://localhost:<port>/images/<file name>"}, ...]}:
// every .png or .jpg file of the folder whose name holds at least one of the words (split on blanks
// and '+', without case), in name order. GET /images/<file name> answers the file. Once it has
// answered the usage limit's number of searches, /search answers 403, as the real service does.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

public class ImageSearchServer {
    public static void main(String[] args) throws IOException {
        File folder = new File(args[0]);
        int port = Integer.parseInt(args[1]);
        int limit = args.length > 2 ? Integer.parseInt(args[2]) : Integer.MAX_VALUE;
        AtomicInteger answered = new AtomicInteger();

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/search", exchange -> {
            if (answered.get() >= limit) {
                send(exchange, 403, new byte[0], "text/plain");
                return;
            }
            String query = "";
            String raw = exchange.getRequestURI().getRawQuery();
            for (String parameter : raw == null ? new String[0] : raw.split("&"))
                if (parameter.startsWith("q="))
                    query = URLDecoder.decode(parameter.substring(2), StandardCharsets.UTF_8);
            String[] words = query.toLowerCase().split("[ +]+");
            File[] files = folder.listFiles(File::isFile);
            Arrays.sort(files);
            StringBuilder json = new StringBuilder("{\"items\":[");
            for (File file : files) {
                String name = file.getName().toLowerCase();
                if (!name.endsWith(".png") && !name.endsWith(".jpg"))
                    continue;
                for (String word : words) {
                    if (!word.isEmpty() && name.contains(word)) {
                        if (json.charAt(json.length() - 1) == '}')
                            json.append(',');
                        json.append("{\"link\":\"http://localhost:").append(port).append("/images/")
                                .append(URLEncoder.encode(file.getName(), StandardCharsets.UTF_8).replace("+", "%20"))
                                .append("\"}");
                        break;
                    }
                }
            }
            answered.incrementAndGet();
            send(exchange, 200, json.append("]}").toString().getBytes(StandardCharsets.UTF_8), "application/json");
        });
        server.createContext("/images/", exchange -> {
            String name = URLDecoder.decode(exchange.getRequestURI().getRawPath().substring(8), StandardCharsets.UTF_8);
            File file = new File(folder, name);
            if (name.contains("/") || !file.isFile())
                send(exchange, 404, new byte[0], "text/plain");
            else
                send(exchange, 200, Files.readAllBytes(file.toPath()), name.endsWith(".png") ? "image/png" : "image/jpeg");
        });
        server.start();
        System.out.println("Image search stand-in on http://localhost:" + port + "/search, images from " + folder);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
