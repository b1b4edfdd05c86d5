// Stand-in for Solitaire 365's community server (registration, monthly high scores, chat); not the real server.
// Run: java stubs/CommunityServer.java [port]   (default 8365; listens on 127.0.0.1 only, keeps everything in memory)

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.*;

public class CommunityServer {
    static final Map<String, String[]> users = new HashMap<>();          // user id -> {nickname, date of birth}
    static final Map<Integer, Map<String, Integer>> scores = new HashMap<>(); // month -> user id -> score
    static final List<String[]> chat = new ArrayList<>();                // {number, user id, time, text}

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8365;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String query = exchange.getRequestURI().getRawQuery();
            String reply;
            synchronized (users) {
                reply = answer(query == null ? "" : URLDecoder.decode(query, StandardCharsets.ISO_8859_1));
            }
            byte[] body = reply.getBytes(StandardCharsets.ISO_8859_1);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.out.println("community server stand-in on 127.0.0.1:" + port);
    }

    // query: command=<T><NN>\t<user id>\n<app id>\t<carrier id>\t<locale id>[\n<arg>\t<arg>...]
    static String answer(String query) {
        if (!query.startsWith("command=") || query.length() < 11) {
            return "NACK";
        }
        String[] lines = query.substring(8).split("\n", -1);
        String[] head = lines[0].split("\t", -1);
        String command = head[0];
        String user = head.length > 1 ? unescape(head[1]) : "";
        String[] arg = lines.length > 2 ? lines[2].split("\t", -1) : new String[0];
        for (int i = 0; i < arg.length; i++) {
            arg[i] = unescape(arg[i]);
        }
        if (command.equals("u01")) {
            String id = UUID.randomUUID().toString().replace("-", "");
            users.put(id, new String[]{id.substring(0, 8), ""});
            return "ACK\n" + id;
        }
        if (!users.containsKey(user)) {
            return "NACK";
        }
        switch (command) {
            case "u04":
                users.get(user)[1] = arg[0];
                return "ACK";
            case "u02":
                users.get(user)[0] = arg[0].strip();
                return "ACK";
            case "s05": {
                int month = arg.length > 1 ? Integer.parseInt(arg[1]) : Calendar.getInstance().get(Calendar.MONTH);
                scores.computeIfAbsent(month, m -> new HashMap<>()).put(user, Integer.parseInt(arg[0]));
                return "ACK";
            }
            case "s13":
                return "ACK\n" + around(user, Integer.parseInt(arg[0]), Integer.parseInt(arg[1]), Integer.parseInt(arg[2]));
            case "s10":
                return "ACK\n" + top(user, Integer.parseInt(arg[0]), Integer.parseInt(arg[1]));
            case "m01":
                chat.add(new String[]{String.valueOf(chat.size() + 1), user, String.format("%tR", new Date()), arg[0]});
                return "ACK";
            case "m02": {
                StringBuilder reply = new StringBuilder("ACK");
                for (int i = Math.max(0, chat.size() - Integer.parseInt(arg[0])); i < chat.size(); i++) {
                    String[] line = chat.get(i);
                    reply.append('\n').append(line[0]).append('\t').append(escape(users.get(line[1])[0]))
                            .append('\t').append(line[2]).append('\t').append(escape(line[3]));
                }
                return reply.toString();
            }
            default:
                return "NACK";
        }
    }

    static List<String> ranking(int month) {
        Map<String, Integer> board = scores.getOrDefault(month, Collections.emptyMap());
        List<String> ids = new ArrayList<>(board.keySet());
        ids.sort((a, b) -> board.get(b) - board.get(a));
        return ids;
    }

    // the player's entry with up to `before` entries above and `after` below: <rank of first>#[*]name:score#...
    static String around(String user, int before, int after, int month) {
        List<String> ids = ranking(month);
        int at = ids.indexOf(user);
        if (at < 0) {
            return "0";
        }
        int first = Math.max(0, at - before);
        return (first + 1) + entries(ids, first, Math.min(ids.size(), at + after + 1), user, month);
    }

    // the best `count` entries: <players>#[*]name:score#...
    static String top(String user, int count, int month) {
        List<String> ids = ranking(month);
        return ids.size() + entries(ids, 0, Math.min(ids.size(), count), user, month);
    }

    static String entries(List<String> ids, int from, int to, String user, int month) {
        StringBuilder out = new StringBuilder();
        for (int i = from; i < to; i++) {
            String id = ids.get(i);
            out.append('#').append(id.equals(user) ? "*" : "").append(escape(users.get(id)[0]))
                    .append(':').append(scores.get(month).get(id));
        }
        return out.toString();
    }

    // the game's escape: any other character becomes _<digit count><hex digits as a..p>-
    static String escape(String text) {
        StringBuilder out = new StringBuilder();
        for (char ch : text.toCharArray()) {
            if (Character.isLetterOrDigit(ch) && ch < 128 || ch == '-') {
                out.append(ch);
            } else {
                int digits = ch > 127 ? 4 : 2;
                out.append('_').append(digits);
                for (int shift = (digits - 1) * 4; shift >= 0; shift -= 4) {
                    out.append((char) ('a' + (ch >> shift & 0xf)));
                }
                out.append('-');
            }
        }
        return out.toString();
    }

    static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            int digits = ch == '_' && i + 1 < text.length() ? text.charAt(i + 1) - '0' : 0;
            if ((digits == 2 || digits == 4 || digits == 8) && i + 2 + digits < text.length()) {
                int value = 0;
                for (int k = 0; k < digits; k++) {
                    value = value << 4 | (text.charAt(i + 2 + k) - 'a') & 0xf;
                }
                out.append((char) value);
                i += 2 + digits;
            } else {
                out.append(ch);
            }
        }
        return out.toString();
    }
}
