/*
 * Each test starts a game from the menu and pauses it, then sets ballY past an edge and calls tick
 * so points fall where the test wants. Tests cover a full win through the highscore form, a loss
 * to the game-over screen, and the paddle keys with a bounce.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Plays games with the loop paused, moving the ball by hand and ticking for it. */
public class GameTest {

    @BeforeClass
    public static void start() {
        Phone.start();
    }

    @Before
    public void play() throws InterruptedException {
        Phone.home();
        Phone.choose(0);
        Phone.command("Pause");
        Thread.sleep(100);
    }

    /**
     * A ballY of -100 is past the top and scores for the player; 1000 is past the bottom and
     * scores for the phone.
     */
    private static void points(int count, int ballY) {
        for (int i = 0; i < count; i++) {
            Phone.menu.ballY = ballY;
            Phone.menu.tick();
        }
    }

    @Test
    public void aWonGameOpensTheHighscoreFormAndSaveKeepsTheName() {
        for (int level = 1; level <= Phone.menu.getLastLevel(); level++) {
            assertEquals(level, Phone.menu.getLevel());
            int delay = Phone.menu.getFrameDelay();
            points(3, -100);
            // Each three-point level raises the level and shortens the frame delay.
            assertTrue(Phone.menu.getFrameDelay() < delay);
        }
        Phone.waitFor(() -> Phone.current() instanceof Form);
        Form form = (Form) Phone.current();
        // 180 is 10 + 20 + 30 per point, three points at each level.
        assertEquals("New highscore: 180", form.getTitle());

        Phone.command("Save");
        assertEquals("Please fill in your name", form.getTitle());
        // Saving with the name left empty asks for it first; the saved name keeps only its first
        // 20 characters.
        Phone.type("Abcdefghijklmnopqrstuvwxy");
        Phone.command("Save");
        assertSame(Phone.menu, Phone.current());
        assertEquals("About,Play", Phone.labels());
        assertEquals("Abcdefghijklmnopqrst", Phone.menu.highscores[0].name);
        assertEquals(180, Phone.menu.highscores[0].score);
    }

    @Test
    public void aLostGameShowsGameOverUntilFire() {
        points(3, 1000);
        Phone.waitFor(() -> Phone.menu.getState() == 4);
        // The game-over screen has no commands; only fire leaves it.
        assertEquals("", Phone.labels());
        Phone.key(MenuScreen.FIRE);
        assertEquals(1, Phone.menu.getState());
        assertEquals("About,Play", Phone.labels());
    }

    @Test
    public void theRightKeyMovesThePaddleThatSendsTheBallBack() {
        int x = Phone.menu.playerX;
        int right = Phone.menu.getKeyCode(MenuScreen.RIGHT);
        // Pressed through the display and not released yet, so the paddle keeps moving.
        Phone.display().keyPressed(right);
        Phone.key(MenuScreen.FIRE);
        Phone.menu.tick();
        Phone.menu.tick();
        Phone.display().keyReleased(right);
        Phone.settle();
        Phone.menu.tick();
        // Two ticks at 4 pixels while held; the tick after release must not move it.
        assertEquals(x + 8, Phone.menu.playerX);

        // 13 past the paddle's left edge centres the ball; one tick down at 3 brings it onto the
        // paddle, the bounce, and the next tick must move it up.
        Phone.menu.ballX = Phone.menu.playerX + 13;
        Phone.menu.ballY = Phone.menu.getHeight() - 12;
        Phone.menu.tick();
        int y = Phone.menu.ballY;
        Phone.menu.tick();
        assertTrue(Phone.menu.ballY < y);
        Phone.command("Quit");
    }
}
