/*
 * A local HTTP server answers the game's submit page, and the emulator's HTTP proxy properties
 * point at it. Each request's form goes into received; submitted then checks it against the top
 * entry and closes the thanks dialog. One test points the proxy at a closed port to see the
 * failure text.
 */
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The game's URL stays as written: the emulator's HTTP goes through the proxy settings to this test's own site. */
public class SubmitTest {

    /**
     * One decoded form per request, read by the tests in arrival order.
     */
    static final BlockingQueue<Map<String, String>> received = new LinkedBlockingQueue<>();
    static String sitePort;

    @BeforeClass
    public static void start() throws IOException {
        // Port 0 lets the system pick a free port.
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        site.createContext("/submitscore.php", exchange -> {
            Map<String, String> form = new HashMap<>();
            for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
                String[] field = pair.split("=", 2);
                form.put(field[0], URLDecoder.decode(field[1], UTF_8));
            }
            received.add(form);
            // The game shows the answer in its thanks text, which submitted checks for.
            byte[] answer = ("thanks " + form.get("name")).getBytes(UTF_8);
            exchange.sendResponseHeaders(200, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        site.start();
        sitePort = "" + site.getAddress().getPort();
        // Sent to the proxy, every HTTP request from the emulator reaches this server whatever its
        // host.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", sitePort);
        Phone.start();
    }

    @Before
    public void home() {
        Phone.home();
    }

    private static Map<String, String> submitted() throws InterruptedException {
        Map<String, String> form = received.poll(10, TimeUnit.SECONDS);
        // The submission checked is always the hall of fame's top entry.
        ScoreEntry top = Phone.menu.highscores[0];
        assertEquals(top.name, form.get("name"));
        assertEquals("" + top.score, form.get("score"));
        // The device field must end in ";uid" and digits.
        assertTrue(form.get("imei"), form.get("imei").matches(".*;uid\\d+"));
        Phone.waitFor(() -> ("Your highscore were submited, check it out at \nwww.gamehub.example\nthanks "
                + top.name).equals(Phone.menu.text));
        Phone.command("OK");
        assertEquals("About,Play", Phone.labels());
        return form;
    }

    @Test
    public void theEmailRegisteredGoesWithEachSubmission() throws InterruptedException {
        Phone.command("About");
        Phone.command("Register");
        // Saving with the field empty first asks for an email.
        Phone.command("Save");
        assertEquals("Please fill in your email", ((Form) Phone.current()).getTitle());
        Phone.type("anna@example.org");
        Phone.command("Register with gamehub.example");
        assertEquals("anna@example.org", submitted().get("email"));

        Phone.choose(1);
        assertEquals("anna@example.org", submitted().get("email"));
    }

    @Test
    public void theHighscoreFormAndTheHallOfFameSubmitNamesWhole() throws InterruptedException {
        Phone.midlet.showNewHighscore(100000);
        // The name holds the form's own separators and a space, so it arrives whole only if the
        // game encodes it.
        Phone.type("A&B=C+D E");
        Phone.command("Submit to gamehub.example");
        assertEquals("A&B=C+D E", submitted().get("name"));

        Phone.choose(3);
        Phone.command("Submit to gamehub.example");
        assertEquals("100000", submitted().get("score"));
    }

    @Test
    public void anUnreachableSiteGivesTheSorryTextWithItsCode() throws IOException {
        // Opening a socket and closing it again yields a port with nothing listening; the finally
        // restores the working proxy for the other tests.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", "" + closed.getLocalPort());
        }
        try {
            Phone.choose(1);
            Phone.waitFor(() -> Phone.menu.text != null);
        } finally {
            System.setProperty("http.proxyPort", sitePort);
        }
        ScoreEntry top = Phone.menu.highscores[0];
        // Code is sum + sum * 1277 / 137, where sum is 1000 plus the score plus the name's char
        // values. For example, "Ab" with 50 gives sum = 1213 and a code of 1213 + 11306 = 12519.
        int sum = 1000 + top.score;
        for (char c : top.name.toCharArray()) {
            sum += c;
        }
        assertTrue(Phone.menu.text, Phone.menu.text.startsWith("Sorry, submit failed."));
        assertTrue(Phone.menu.text, Phone.menu.text.endsWith("\nName: " + top.name + "\nScore: " + top.score
                + "\nCode " + (sum + sum * 1277 / 137) + "\n"));
    }
}
