// Stand-in for the maker's books service, which cannot be had here: a small HTTP server that
// serves the audiobook list, each book's chapters, and the chapter audio and covers, built on
// each request from the files in data/ (books.tsv, chapters.tsv and the files they name).
// Start it with: java stubs/booksservice/BooksServiceServer.java [port]   (from the repo root)
package booksservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

public class BooksServiceServer {

    private static final Path DATA = Paths.get("stubs", "booksservice", "data");

    /** Starts the server on 127.0.0.1; port 0 takes a free one (see getAddress()). */
    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", BooksServiceServer::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("Books service stand-in at http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String[] parts = exchange.getRequestURI().getPath().substring(1).split("/");
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/files/";
        try {
            if (parts.length == 1 && parts[0].equals("books")) {
                StringBuilder json = new StringBuilder();
                for (String[] book : rows("books.tsv")) {
                    json.append(json.length() == 0 ? "" : ",").append("{\"bookId\":").append(book[0])
                            .append(",\"title\":").append(quote(book[1]))
                            .append(",\"coverHref\":").append(quote(base + book[2])).append("}");
                }
                send(exchange, 200, "application/json", ("[" + json + "]").getBytes(StandardCharsets.UTF_8));
            } else if (parts.length == 3 && parts[0].equals("books") && parts[2].equals("chapters")) {
                StringBuilder json = new StringBuilder();
                for (String[] chapter : rows("chapters.tsv")) {
                    if (chapter[0].equals(parts[1])) {
                        json.append(json.length() == 0 ? "" : ",").append("{\"chapterId\":").append(chapter[1])
                                .append(",\"title\":").append(quote(chapter[2]))
                                .append(",\"audioHref\":").append(quote(base + chapter[3])).append("}");
                    }
                }
                if (json.length() == 0) {
                    send(exchange, 404, "text/plain", "no such book".getBytes(StandardCharsets.UTF_8));
                } else {
                    send(exchange, 200, "application/json", ("[" + json + "]").getBytes(StandardCharsets.UTF_8));
                }
            } else if (parts.length == 2 && parts[0].equals("files") && Files.isRegularFile(DATA.resolve(parts[1]))) {
                String type = parts[1].endsWith(".wav") ? "audio/wav" : "image/png";
                send(exchange, 200, type, Files.readAllBytes(DATA.resolve(parts[1])));
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    /** The tab-separated rows of a data file, less its # comment lines. */
    private static List<String[]> rows(String file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(DATA.resolve(file), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                rows.add(line.split("\t"));
            }
        }
        return rows;
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
