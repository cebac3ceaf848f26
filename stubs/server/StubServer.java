/*
 * Stub of the app's server (R.string.app_server), which can't be had here: plain JDK Java. It keeps
 * the accounts in memory, reads the posts from posts.txt beside this file and serves the images in
 * images/. Start it from the project's root with `java stubs/server/StubServer.java`: it listens on
 * the localhost port that app_server names in src/main/res/values/strings.xml.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private static final Path DIR = Paths.get("stubs", "server");
    private static final int PAGE_SIZE = 10;
    private static final String ERROR = "{\"status\":\"error\"}";
    private static final Pattern CATEGORY_FEED = Pattern.compile("/category/mma/([^/]+)/feed/json/");

    /** Accounts by e-mail: name, password, and "true" when made through Facebook. */
    private final Map<String, String[]> accounts = new HashMap<>();
    /** Posts newest first: slug, JSON object. */
    private final List<String[]> posts = new ArrayList<>();

    private StubServer(String address) throws IOException {
        for (String line : Files.readAllLines(DIR.resolve("posts.txt"), StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                posts.add(line.replace("{server}", address).split("\t", 2));
            }
        }
    }

    public static HttpServer start(int port) throws IOException {
        StubServer stub = new StubServer("http://localhost:" + port);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", stub::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        String strings = Files.readString(Paths.get("src/main/res/values/strings.xml"));
        Matcher server = Pattern.compile("name=\"app_server\">([^<]+)<").matcher(strings);
        server.find();
        start(URI.create(server.group(1)).getPort());
        System.out.println("Stub server on " + server.group(1));
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> form = parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String paged = parse(exchange.getRequestURI().getRawQuery()).get("paged");
        Matcher category = CATEGORY_FEED.matcher(path);
        if (path.equals("/app_server/index.php/clientes/create")) {
            send(exchange, 200, "application/json", create(form));
        } else if (path.equals("/app_server/index.php/clientes/login")) {
            send(exchange, 200, "application/json", login(form));
        } else if (path.equals("/feed/json/")) {
            feed(exchange, null, paged);
        } else if (category.matches()) {
            feed(exchange, category.group(1), paged);
        } else if (path.startsWith("/images/")) {
            Path image = DIR.resolve("images").resolve(path.substring(8));
            if (Files.isRegularFile(image)) {
                send(exchange, 200, "image/png", Files.readAllBytes(image));
            } else {
                send(exchange, 404, "application/json", ERROR);
            }
        } else {
            send(exchange, 404, "application/json", ERROR);
        }
    }

    private String create(Map<String, String> form) {
        String name = form.get("name");
        String email = form.get("email");
        String password = form.get("password");
        String facebook = String.valueOf("true".equals(form.get("facebook")));
        if (empty(name) || empty(email) || empty(password)) {
            return ERROR;
        }
        String[] account = accounts.get(email);
        if (account == null) {
            account = new String[] {name, password, facebook};
            accounts.put(email, account);
        } else if (!(facebook.equals("true") && account[2].equals("true"))) {
            return ERROR;
        }
        return identity(account[0], email);
    }

    private String login(Map<String, String> form) {
        String email = form.get("email");
        String[] account = accounts.get(email);
        if (account == null || !account[1].equals(form.get("password"))) {
            return ERROR;
        }
        return "[" + identity(account[0], email) + "]";
    }

    /** Page `paged` of the posts of one slug, or of all when slug is null; 500 past the last. */
    private void feed(HttpExchange exchange, String slug, String paged) throws IOException {
        List<String> found = new ArrayList<>();
        for (String[] post : posts) {
            if (slug == null || slug.equals(post[0])) {
                found.add(post[1]);
            }
        }
        int page = paged == null ? 1 : Integer.parseInt(paged);
        int from = (page - 1) * PAGE_SIZE;
        if (page < 1 || from >= found.size()) {
            send(exchange, 500, "application/json", ERROR);
        } else {
            List<String> shown = found.subList(from, Math.min(from + PAGE_SIZE, found.size()));
            send(exchange, 200, "application/json", "[" + String.join(",", shown) + "]");
        }
    }

    private static boolean empty(String value) {
        return value == null || value.isEmpty();
    }

    private static String identity(String name, String email) {
        return "{\"nome\":" + quote(name) + ",\"email\":" + quote(email) + "}";
    }

    private static String quote(String value) {
        StringBuilder quoted = new StringBuilder("\"");
        for (char c : value.toCharArray()) {
            if (c == '"' || c == '\\') {
                quoted.append('\\').append(c);
            } else if (c < 0x20) {
                quoted.append(String.format("\\u%04x", (int) c));
            } else {
                quoted.append(c);
            }
        }
        return quoted.append('"').toString();
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        send(exchange, status, type + "; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
