/*
 * Stand-in for the Scoreoid web service, which is gone: a small working replacement, served on this
 * machine's loopback address on a free port. It keeps the players in memory and answers the form POSTs
 * that ScoreoidBridge sends with JSON computed from them.
 */
package scoreoid;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreoidServer {
    private static class Player {
        String username;
        String uniqueId;
        String password;
        int score;
    }

    // by username; the server's one dispatcher thread alone touches it
    private final Map<String, Player> players = new HashMap<String, Player>();
    private final HttpServer server;

    public ScoreoidServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/v1/", this::handle);
        server.start();
    }

    /** The base URL to give ScoreoidBridge.baseUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            String[] keyValue = pair.split("=", 2);
            if (keyValue.length == 2) {
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"), URLDecoder.decode(keyValue[1], "UTF-8"));
            }
        }
        String method = exchange.getRequestURI().getPath().substring("/v1/".length());
        byte[] reply = new ObjectMapper().writeValueAsBytes(answer(method, params));
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    private Object answer(String method, Map<String, String> params) {
        if (method.equals("getBestScores")) {
            return bestScores(params);
        }
        // The api_key and game_id parameters are never read, unlike the Scoreoid service, which
        // required them on every call.
        String username = params.get("username");
        Player player = players.get(username);
        if (method.equals("createScore")) {
            if (player == null) {
                player = new Player();
                player.username = username;
                player.uniqueId = params.get("unique_id");
                player.password = params.get("password");
                players.put(username, player);
            } else if (!player.uniqueId.equals(params.get("unique_id"))) {
                return map("error", "The unique ID does not match the player");
            }
            player.score = Integer.parseInt(params.get("score"));
            return map("success", "The score has been saved");
        }
        if (player == null) {
            return map("error", "Player not found");
        }
        switch (method) {
            case "deletePlayer":
                if (!player.uniqueId.equals(params.get("unique_id")) || !player.password.equals(params.get("password"))) {
                    return map("error", "The unique ID or password does not match the player");
                }
                players.remove(username);
                return map("success", "The player has been deleted");
            case "getPlayerRank":
                int higher = 0;
                for (Player other : players.values()) {
                    if (other.score > player.score) {
                        higher++;
                    }
                }
                return map("rank", 1 + higher);
            case "incrementScore":
                if (!player.uniqueId.equals(params.get("unique_id"))) {
                    return map("error", "The unique ID does not match the player");
                }
                player.score += Integer.parseInt(params.get("score"));
                return map("score", player.score);
            default:
                return map("error", "Unknown method " + method);
        }
    }

    /** order_by score or username, order asc or desc, limit "start,count" with a 1-based start. */
    private List<Map<String, Object>> bestScores(Map<String, String> params) {
        List<Player> sorted = new ArrayList<Player>(players.values());
        Comparator<Player> order = "username".equals(params.get("order_by"))
                ? Comparator.comparing((Player player) -> player.username)
                : Comparator.comparingInt((Player player) -> player.score);
        sorted.sort("desc".equals(params.get("order")) ? order.reversed() : order);

        String[] limit = params.getOrDefault("limit", "1," + sorted.size()).split(",");
        int start = limit.length == 2 ? Integer.parseInt(limit[0].trim()) - 1 : 0;
        int count = Integer.parseInt(limit[limit.length - 1].trim());

        List<Map<String, Object>> scores = new ArrayList<Map<String, Object>>();
        for (Player player : sorted.subList(Math.min(start, sorted.size()), Math.min(start + count, sorted.size()))) {
            Map<String, Object> entry = new LinkedHashMap<String, Object>();
            entry.put("Player", map("username", player.username));
            entry.put("Score", map("score", player.score));
            scores.add(entry);
        }
        return scores;
    }

    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put(key, value);
        return map;
    }
}
