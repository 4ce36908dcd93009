import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MenuTest {

    /**
     * Walks the menu through the emulated phone, each test starting with the first item marked.
     * Checks are made on the state, the dialog text and the sorted command labels each step
     * leaves.
     */
    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void home() {
        Phone.home();
    }

    @Test
    public void upAndDownMoveTheMarkRoundTheMenu() {
        // Up from the first item wraps to the last, index 6; two downs from there wrap past 0 to
        // 1.
        Phone.key(MenuScreen.UP);
        assertEquals(6, Phone.menu.items.getSelected());
        Phone.key(MenuScreen.DOWN);
        Phone.key(MenuScreen.DOWN);
        assertEquals(1, Phone.menu.items.getSelected());
    }

    @Test
    public void aGameStandsStillWhilePausedAndQuitsToTheMenu() throws InterruptedException {
        Phone.choose(0);
        assertEquals("Pause,Quit", Phone.labels());
        Phone.command("Pause");
        assertEquals("Quit,Resume", Phone.labels());
        // Waits for the pause to take effect, then checks the ball holds still while paused and
        // moves again on resume.
        Thread.sleep(100);
        int x = Phone.menu.ballX;
        int y = Phone.menu.ballY;
        Thread.sleep(300);
        assertEquals(x, Phone.menu.ballX);
        assertEquals(y, Phone.menu.ballY);
        Phone.command("Resume");
        Phone.waitFor(() -> Phone.menu.ballY != y);

        Phone.command("Pause");
        Phone.command("Quit");
        assertEquals("About,Play", Phone.labels());
        // A new game after quitting must play; roundOver is cleared on quit.
        Phone.choose(0);
        int served = Phone.menu.ballY;
        Phone.waitFor(() -> Phone.menu.ballY != served);
        Phone.command("Quit");
    }

    @Test
    public void theHallOfFameResetsOnlyWhenConfirmed() {
        // The form from a new highscore puts the entry at the top of the hall of fame, with the
        // defaults below.
        Phone.midlet.showNewHighscore(150);
        Phone.type("Anna");
        Phone.command("Save");
        Phone.choose(3);
        assertTrue(Phone.menu.text, Phone.menu.text.startsWith("Hall of fame\n1. Anna 150\n2. Anonymous 0"));
        assertEquals("OK,Reset,Submit to gamehub.example", Phone.labels());

        Phone.command("Reset");
        assertEquals("Cancel,OK", Phone.labels());
        // Cancel goes back to the menu and must leave the entries untouched.
        Phone.command("Cancel");
        assertEquals("About,Play", Phone.labels());
        Phone.choose(3);
        assertTrue(Phone.menu.text.contains("1. Anna 150"));

        Phone.command("Reset");
        Phone.command("OK");
        Phone.choose(3);
        // After a confirmed reset, all ten entries are the default.
        assertTrue(Phone.menu.text.contains("1. Anonymous 0"));
        assertTrue(Phone.menu.text.endsWith("10. Anonymous 0"));
        Phone.command("OK");
        // Closing the dialog returns to the menu, whose text is null.
        assertNull(Phone.menu.text);
    }

    @Test
    public void helpTellsHowToPlayUntilOk() {
        Phone.choose(5);
        assertTrue(Phone.menu.text.contains("left and right"));
        Phone.command("OK");
        assertNull(Phone.menu.text);
        assertEquals("About,Play", Phone.labels());
    }

    @Test
    public void theSiteItemAndTheAboutKeyShowTheAboutScreen() {
        Phone.choose(2);
        // The site item only sets a state, so the about text appears once the game acts on it.
        Phone.waitFor(() -> Phone.menu.text != null);
        assertEquals("Pong\nVersion 1.0\nGamehub\nhttp://www.gamehub.example", Phone.menu.text);
        Phone.command("OK");

        Phone.command("About");
        assertEquals("Browse to gamehub.example,OK,Register,Share on facebook", Phone.labels());
        Phone.command("Register");
        assertEquals("Register", ((Form) Phone.current()).getTitle());
        Phone.home();
    }

    @Test
    public void soundSwitchesOnAndOff() {
        // The first choice switches sound on; fire on the still-marked item switches it off.
        Phone.choose(4);
        assertEquals("sound on", Phone.menu.items.getItem(4));
        Phone.key(MenuScreen.FIRE);
        assertEquals("sound off", Phone.menu.items.getItem(4));
    }
}
