// Stand-in for www.gamehub.example, the game's score site: not the real site, only a plain
// version of its submit page, so that the game's submissions have somewhere to go.
// Start: java stubs/ScoreSite.java PORT; the game reaches it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT.
// POST /submitscore.php takes the form (imei, name, score, email), keeps it in memory, prints it,
// and answers with the name's rank among the scores received so far.
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ScoreSite {

    public static void main(String[] args) throws Exception {
        List<Map<String, String>> received = new ArrayList<>();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/submitscore.php", exchange -> {
            Map<String, String> form = new LinkedHashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(URLDecoder.decode(field[0], StandardCharsets.UTF_8),
                        field.length > 1 ? URLDecoder.decode(field[1], StandardCharsets.UTF_8) : "");
            }
            String answer;
            synchronized (received) {
                received.add(form);
                int score = Integer.parseInt(form.getOrDefault("score", "0"));
                long rank = 1 + received.stream().filter(f -> Integer.parseInt(f.getOrDefault("score", "0")) > score).count();
                answer = form.get("name") + " is number " + rank + " of " + received.size() + " scores";
            }
            System.out.println("received " + form);
            byte[] body = answer.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.out.println("score site stand-in on 127.0.0.1:" + args[0]);
    }
}
