/*
 * Stand-in for the app's server, which can't be had here: a small HTTP server on this machine
 * (127.0.0.1, a free port) that answers what ru.pelvaFen.net.HttpService asks. It keeps the
 * accounts in memory; login and register answers are a JSON string holding Base64 of the UTF-8
 * JSON, as EncryptHelper.decrypt reads them. The sections answer is the catalogue in
 * stubs/resolutions.txt. Started by the tests and by StartExample.
 */
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

public class StubServer {

    private static StubServer instance;

    private final HttpServer http;
    private final Gson gson = new Gson();
    private final Map<String, Account> accounts = new HashMap<>();
    private final List<Map<String, String>> feedbacks = new CopyOnWriteArrayList<>();

    private static class Account {
        String name, pass, auch;
        final List<String> favorites = new ArrayList<>();
    }

    /** The server of this JVM, started on the first call. */
    public static synchronized StubServer start() throws IOException {
        if (instance == null) instance = new StubServer();
        return instance;
    }

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/user", ex -> answer(ex, user(form(body(ex)))));
        http.createContext("/sections", ex -> answer(ex, gson.toJson(Map.of("res",
                Files.readAllLines(Paths.get("stubs", "resolutions.txt"))))));
        http.createContext("/favorites", ex -> favorites(ex, form(ex.getRequestURI().getRawQuery())));
        http.createContext("/feedback", ex -> answer(ex, feedback(ex)));
        http.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    /** Adds a favourite to the account of that email; only tests call it. */
    public synchronized void addFavorite(String email, String id) {
        accounts.get(email).favorites.add(id);
    }

    /** The feedback forms received, each with its fields and the log's contents under "log". */
    public List<Map<String, String>> getFeedbacks() {
        return feedbacks;
    }

    private synchronized String user(Map<String, String> form) {
        String email = form.getOrDefault("email", "");
        Account account = accounts.get(email);
        Map<String, String> errors = new LinkedHashMap<>();
        switch (form.getOrDefault("action", "")) {
            case "reg":
                if (account != null) errors.put("email", "This email is already registered");
                if (form.getOrDefault("name", "").isEmpty()) errors.put("name", "Enter a name");
                if (!form.getOrDefault("pass", "").equals(form.get("pass2"))) errors.put("pass2", "Passwords do not match");
                if (errors.isEmpty()) {
                    account = new Account();
                    account.name = form.get("name");
                    account.pass = form.get("pass");
                    account.auch = UUID.randomUUID().toString();
                    accounts.put(email, account);
                }
                return encoded(result(account, errors));
            case "auch":
                if (account == null) errors.put("email", "No account with this email");
                else if (!account.pass.equals(form.get("pass"))) errors.put("pass", "Wrong password");
                return encoded(result(account, errors));
            case "pass":
                if (account == null) errors.put("email", "No account with this email");
                return gson.toJson(result(account, errors));
            default:
                return null;
        }
    }

    private static Map<String, Object> result(Account account, Map<String, String> errors) {
        Map<String, Object> res = new HashMap<>();
        res.put("success", errors.isEmpty());
        if (errors.isEmpty()) {
            res.put("name", account.name);
            res.put("auch", account.auch);
        } else {
            res.put("mass", errors.values().iterator().next());
            res.put("errors", errors);
        }
        return res;
    }

    private String encoded(Map<String, Object> res) {
        return gson.toJson(Base64.getEncoder().encodeToString(gson.toJson(res).getBytes(StandardCharsets.UTF_8)));
    }

    private synchronized void favorites(HttpExchange ex, Map<String, String> query) throws IOException {
        for (Account account : accounts.values()) {
            if (account.auch.equals(query.get("auch"))) {
                answer(ex, gson.toJson(account.favorites));
                return;
            }
        }
        answer(ex, null);
    }

    /** Reads the multipart form: each part's text, or the file's contents for a file part. */
    private String feedback(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        Map<String, String> fields = new HashMap<>();
        for (String part : body.split(boundary)) {
            int start = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (start < 0 || nameAt < 0) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(start + 4, part.length() - 2);
            fields.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        feedbacks.add(fields);
        String text = fields.get("msg");
        return gson.toJson(Map.of("mass", text == null || text.trim().isEmpty() ? "The message is empty" : "ok"));
    }

    private static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded == null) return form;
        for (String pair : encoded.split("&")) {
            String[] kv = pair.split("=", 2);
            form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return form;
    }

    /** A null answer is a refused request. */
    private static void answer(HttpExchange ex, String json) throws IOException {
        byte[] bytes = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        ex.sendResponseHeaders(json == null ? 400 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
