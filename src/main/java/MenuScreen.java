/*
 * Runs the game's only canvas, both its menu and a Pong match against the phone. Key presses move
 * the menu's mark or the player's paddle, tick advances the match one frame, and paint draws the
 * menu, a dialog, the match or the game-over screen, chosen by state and text. Every screen change
 * goes through show, which swaps the visible commands and the dialog text together. state and
 * roundOver are volatile so that other threads polling them see each change; SUBMIT, SITE and EXIT
 * are only set here for such a caller to act on. highscores must be set before the hall of fame is
 * chosen.
 */
import java.io.ByteArrayInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MenuScreen extends Canvas {

	// states; GameLoop acts on those it can see and on 5, the others are the screen's own
	private static final int MENU = 1;
	static final int PLAYING = 2;
	static final int EXIT = 3;
	static final int GAME_OVER = 4;
	static final int SUBMIT = 9;
	static final int SITE = 10;
	private static final int HALL_OF_FAME = 11;
	private static final int HELP = 12;
	private static final int RESET = 13;
	private static final int MESSAGE = 14;
	private static final int ABOUT = 15;

	/**
	 * Winning level LAST_LEVEL wins the game, so the level reaches 4 only on a win, where
	 * getFrameDelay gives 10.
	 */
	private static final int LAST_LEVEL = 3;
	private static final int POINTS_TO_WIN = 3;
	private static final int PADDLE_WIDTH = 30;
	private static final int PADDLE_HEIGHT = 4;
	private static final int BALL_SIZE = 4;
	private static final int PLAYER_SPEED = 4;
	private static final int PHONE_SPEED = 2;
	/**
	 * One font both draws and measures text, so drawText's wrapping widths match what is painted.
	 */
	private static final Font FONT = Font.getFont(Font.FACE_SYSTEM,
			Font.STYLE_PLAIN, Font.SIZE_SMALL);

	// a short tune as a MIDI file: four notes, played over and over
	private static final byte[] TUNE = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0,
			0, 1, 0, 96, 'M', 'T', 'r', 'k', 0, 0, 0, 36,
			0, (byte) 0x90, 60, 100, 96, (byte) 0x80, 60, 0,
			0, (byte) 0x90, 64, 100, 96, (byte) 0x80, 64, 0,
			0, (byte) 0x90, 67, 100, 96, (byte) 0x80, 67, 0,
			0, (byte) 0x90, 72, 100, 96, (byte) 0x80, 72, 0,
			0, (byte) 0xff, 0x2f, 0 };

	/**
	 * These are assigned from outside; each one a show call lists must be set before that call.
	 */
	Command resetCommand, submitCommand, okCommand, cancelCommand,
			okResetCommand, okMenuCommand, playCommand, quitCommand,
			pauseCommand, aboutCommand, registerCommand, okRegisterCommand,
			browseCommand, shareCommand;

	private Display display;
	MenuItems items = new MenuItems();
	ScoreEntry[] highscores;
	/**
	 * Keeps every command added through addCommand, so that show can take them all off again.
	 */
	private Vector commands = new Vector(); // the commands on the screen
	private volatile int state;
	String text; // the dialog's text, null on the menu and in the game
	private Player player;
	private boolean soundOn;

	private Random random = new Random();
	private int level;
	private int score;
	private int playerPoints;
	private int phonePoints;
	private volatile boolean roundOver;
	/**
	 * keyReleased compares against it, so releasing some other key leaves the paddle moving.
	 */
	private int move; // -1 left, 1 right, 0 still
	private int moveKey; // the key that moves the paddle
	int playerX;
	private int phoneX;
	int ballX;
	int ballY;
	private int ballDX;
	private int ballDY;

	/**
	 * The label of item 4 matches soundOn's default of false.
	 */
	public MenuScreen(Display display) {
		this.display = display;
		items.setItem(4, "sound off");
	}

	public final void begin() {
		display.setCurrent(this);
		showMenu();
	}

	/**
	 * serviceRepaints blocks until paint has run, so the frame is on screen when this returns.
	 */
	public final void draw() {
		repaint();
		serviceRepaints();
	}

	public final int getState() {
		return state;
	}

	/**
	 * Repaints because state alone picks what paint draws.
	 */
	public final void setState(int state) {
		this.state = state;
		repaint();
	}

	/**
	 * Changes neither the commands, the text nor the screen.
	 */
	public final void resetState() {
		state = MENU;
	}

	public final void setHighscores(ScoreEntry[] highscores) {
		this.highscores = highscores;
	}

	public void addCommand(Command c) {
		commands.addElement(c);
		super.addCommand(c);
	}

	// shows a screen with just the given commands
	private void show(int newState, String newText, Command[] shown) {
		for (int i = 0; i < commands.size(); i++) {
			super.removeCommand((Command) commands.elementAt(i));
		}
		commands.removeAllElements();
		for (int i = 0; i < shown.length; i++) {
			addCommand(shown[i]);
		}
		text = newText;
		setState(newState);
	}

	public final void showMenu() {
		show(MENU, null, new Command[] { playCommand, aboutCommand });
		playSound();
	}

	public final void closeDialog() {
		showMenu();
	}

	public final void showResetConfirmation() {
		show(RESET, "Reset the hall of fame?", new Command[] { okResetCommand,
				cancelCommand });
	}

	public final void hideResetConfirmation() {
		// The inherited removeCommand leaves both commands in the vector, so the next show removes
		// them again.
		removeCommand(okResetCommand);
		removeCommand(cancelCommand);
	}

	public final void showMessage(String message) {
		show(MESSAGE, message, new Command[] { okMenuCommand });
	}

	public final void closeMessage() {
		showMenu();
	}

	public final void showAbout() {
		show(ABOUT, ConfigStrings.lookup("game") + "\nVersion "
				+ ConfigStrings.lookup("version") + "\n"
				+ ConfigStrings.lookup("site") + "\n"
				+ ConfigStrings.lookup("siteUrl"), new Command[] {
				okRegisterCommand, registerCommand, browseCommand,
				shareCommand });
	}

	public final void closeAbout() {
		showMenu();
	}

	private void choose() {
		switch (items.getSelected()) {
		case 0:
			startGame();
			break;
		case 1:
			// Only the state changes, with no repaint or new commands; a caller polling getState
			// acts on SUBMIT and SITE.
			state = SUBMIT;
			break;
		case 2:
			state = SITE;
			break;
		case 3:
			// Builds one line per entry under the title, for example "1. name 150".
			StringBuffer b = new StringBuffer("Hall of fame");
			for (int i = 0; i < highscores.length; i++) {
				b.append("\n" + (i + 1) + ". " + highscores[i].name + " "
						+ highscores[i].score);
			}
			show(HALL_OF_FAME, b.toString(), new Command[] { okCommand,
					resetCommand, submitCommand });
			break;
		case 4:
			// Stopping first makes switching on start the tune afresh, while switching off closes
			// the player and playSound then does nothing.
			soundOn = !soundOn;
			items.setItem(4, soundOn ? "sound on" : "sound off");
			stopSound();
			playSound();
			break;
		case 5:
			show(HELP, "Beat the phone at Pong. Move your paddle with left and right; the further from its middle the ball hits it, the steeper the ball flies off. The first to "
					+ POINTS_TO_WIN + " points wins a level; win all " + LAST_LEVEL
					+ " levels, each faster than the last, for the hall of fame. Losing a level ends the game.",
					new Command[] { okCommand });
			break;
		// Any other item index exits.
		default:
			state = EXIT;
		}
	}

	private void playSound() {
		// The null check keeps repeated showMenu calls from starting a second player.
		if (soundOn && player == null) {
			try {
				player = Manager.createPlayer(new ByteArrayInputStream(TUNE),
						"audio/midi");
				// A loop count of -1 repeats the tune without end.
				player.setLoopCount(-1);
				player.start();
			} catch (Exception e) {
				// no audio on this phone: stay silent
				player = null;
			}
		}
	}

	public final void stopSound() {
		if (player != null) {
			player.close();
			player = null;
		}
	}

	protected void keyPressed(int keyCode) {
		int action = getGameAction(keyCode);
		// On the menu every key repaints, since the mark may have moved. While playing, only left
		// and right matter, and fire on the game-over screen returns to the menu.
		if (state == MENU) {
			if (action == UP) {
				items.previous();
			} else if (action == DOWN) {
				items.next();
			} else if (action == FIRE) {
				choose();
			}
			repaint();
		} else if (state == PLAYING && (action == LEFT || action == RIGHT)) {
			move = action == LEFT ? -1 : 1;
			moveKey = keyCode;
		} else if (state == GAME_OVER && action == FIRE) {
			showMenu();
		}
	}

	protected void keyReleased(int keyCode) {
		if (keyCode == moveKey) {
			move = 0;
		}
	}

	// the game

	public final void startGame() {
		// The tune stops for the match; resetRound needs the canvas size, so the canvas should
		// already be shown.
		stopSound();
		level = 1;
		score = 0;
		roundOver = false;
		resetRound();
		show(PLAYING, null, new Command[] { pauseCommand, quitCommand });
	}

	public final void quitGame() {
		roundOver = false;
		showMenu();
	}

	public final void resetRound() {
		playerPoints = 0;
		phonePoints = 0;
		// Centres both paddles; for example, a width of 176 gives (176 - 30) / 2 = 73.
		playerX = (getWidth() - PADDLE_WIDTH) / 2;
		phoneX = playerX;
		serve();
	}

	private void serve() {
		ballX = (getWidth() - BALL_SIZE) / 2;
		ballY = getHeight() / 2;
		// The sideways speed is -2 to 2 and the ball always leaves the middle heading down at 3
		// toward the player.
		ballDX = random.nextInt(5) - 2;
		ballDY = 3;
	}

	public final boolean isRoundOver() {
		return roundOver;
	}

	// the game is over: play stops and its commands go
	public final void endRound() {
		roundOver = false;
		show(PLAYING, null, new Command[0]);
	}

	public final int getScore() {
		return score;
	}

	public final int getLevel() {
		return level;
	}

	public final int getLastLevel() {
		return LAST_LEVEL;
	}

	// each level is faster than the one before
	public final int getFrameDelay() {
		// Levels 1, 2 and 3 give 40, 30 and 20.
		return 50 - 10 * level;
	}

	private int playerY() {
		// For example, a height of 208 puts the paddle's top at 200.
		return getHeight() - 2 * PADDLE_HEIGHT;
	}

	private int phoneY() {
		// Just below the score line that paint draws at y 0.
		return FONT.getHeight() + 2;
	}

	// keeps a paddle or the ball of this width between the side walls
	private int limit(int x, int width) {
		// For example, a width of 176 and a paddle of 30 allow x from 0 to 146.
		return Math.max(0, Math.min(getWidth() - width, x));
	}

	public final void tick() {
		if (state != PLAYING || roundOver) {
			return;
		}
		// Moves 4 pixels per tick for as long as a key is held.
		playerX = limit(playerX + move * PLAYER_SPEED, PADDLE_WIDTH);
		// the phone follows the ball, but no faster than its speed
		int way = ballX + (BALL_SIZE - PADDLE_WIDTH) / 2 - phoneX;
		phoneX = limit(phoneX + Math.max(-PHONE_SPEED, Math.min(PHONE_SPEED, way)),
				PADDLE_WIDTH);
		ballX += ballDX;
		ballY += ballDY;
		// After the reversal the ball is clamped back inside, so the next tick does not reverse it
		// again.
		if (ballX < 0 || ballX > getWidth() - BALL_SIZE) {
			ballDX = -ballDX;
			ballX = limit(ballX, BALL_SIZE);
		}
		// Checking ballDY's sign lets the ball bounce only off the paddle it is heading for. After
		// a bounce it may still overlap that paddle, but the flipped sign stops a second reversal.
		// Paddles are tested before misses.
		if (ballDY > 0 && hits(playerX, playerY())) {
			bounce(playerX);
		} else if (ballDY < 0 && hits(phoneX, phoneY())) {
			bounce(phoneX);
		} else if (ballY > getHeight()) {
			point(false);
		} else if (ballY < -BALL_SIZE) {
			point(true);
		}
	}

	private boolean hits(int paddleX, int paddleY) {
		// Edges count as touching: the ball's square and the paddle's rectangle overlap with
		// inclusive bounds.
		return ballY + BALL_SIZE >= paddleY && ballY <= paddleY + PADDLE_HEIGHT
				&& ballX + BALL_SIZE >= paddleX && ballX <= paddleX + PADDLE_WIDTH;
	}

	// the further from the paddle's middle, the steeper the ball flies off
	private void bounce(int paddleX) {
		ballDY = -ballDY;
		// The offset from centre is halved in slope. For example, ballX - paddleX = 13 (centred)
		// gives (26 - 26) / 8 = 0; 30 (right end) gives 34 / 8 = 4; -4 (left end) gives -34 / 8 =
		// -4, since division truncates.
		ballDX = (2 * (ballX - paddleX) + BALL_SIZE - PADDLE_WIDTH) / 8;
	}

	/**
	 * A player point is worth 10 * level, so winning every level gives 30 + 60 + 90 = 180. The
	 * third player point starts the next level and resets both tallies, so the phone must win 3
	 * points within one level.
	 */
	private void point(boolean playerWon) {
		if (playerWon) {
			playerPoints++;
			score += 10 * level;
		} else {
			phonePoints++;
		}
		if (playerPoints == POINTS_TO_WIN) {
			level++;
			resetRound();
		} else {
			serve();
		}
		// Level 4 means all levels were won; phone points at 3 means the game is lost.
		roundOver = level > LAST_LEVEL || phonePoints == POINTS_TO_WIN;
	}

	// painting

	protected void paint(Graphics g) {
		// Clears the whole screen to white every frame before drawing.
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.setColor(0);
		g.setFont(FONT);
		if (state == PLAYING) {
			drawText(g, "Score " + score + "  Level " + level + "  "
					+ playerPoints + ":" + phonePoints, 0);
			g.fillRect(phoneX, phoneY(), PADDLE_WIDTH, PADDLE_HEIGHT);
			g.fillRect(playerX, playerY(), PADDLE_WIDTH, PADDLE_HEIGHT);
			g.fillRect(ballX, ballY, BALL_SIZE, BALL_SIZE);
		} else if (state == GAME_OVER) {
			// level past LAST_LEVEL tells a win from a loss.
			drawText(g, (level > LAST_LEVEL ? "You won!" : "Game over")
					+ "\nScore: " + score + "\n\nPress fire", 2);
		} else if (text != null) {
			drawText(g, text, 2);
		} else {
			// The rectangle around the marked item spans its text plus one pixel above and below,
			// a height of font height + 2.
			int y = drawText(g, ConfigStrings.lookup("game"), 2) + 4;
			for (int i = 0; i < items.getCount(); i++) {
				int top = y;
				y = drawText(g, items.getItem(i), y + 1) + 1;
				if (i == items.getSelected()) {
					g.drawRect(0, top, getWidth() - 1, y - top);
				}
			}
		}
	}

	// draws the text from y on, wrapping it at the screen's width; returns the
	// y below it
	private int drawText(Graphics g, String s, int y) {
		// Breaks happen only at spaces and newlines: at each one, if the text since lineStart no
		// longer fits, the line is drawn up to the previous break. For example, with only "a b"
		// fitting, the end of "a b c" draws "a b" (0 to 3) and then "c" from 4.
		int lineStart = 0;
		int lineEnd = 0; // where the words that fit on the line end
		for (int i = 0; i <= s.length(); i++) {
			boolean newLine = i == s.length() || s.charAt(i) == '\n';
			if (newLine || s.charAt(i) == ' ') {
				// With no earlier break on the line, a word wider than the screen is drawn whole
				// rather than split.
				if (lineEnd > lineStart
						&& FONT.substringWidth(s, lineStart, i - lineStart) > getWidth() - 4) {
					y = drawLine(g, s, lineStart, lineEnd, y);
					// Skips the space that ended the drawn line.
					lineStart = lineEnd + 1;
				}
				lineEnd = i;
				if (newLine) {
					y = drawLine(g, s, lineStart, i, y);
					lineStart = i + 1;
				}
			}
		}
		return y;
	}

	private int drawLine(Graphics g, String s, int start, int end, int y) {
		// x 2 together with the width limit of getWidth() - 4 leaves two pixels on each side.
		g.drawSubstring(s, start, end - start, 2, y, Graphics.TOP | Graphics.LEFT);
		return y + FONT.getHeight();
	}
}
