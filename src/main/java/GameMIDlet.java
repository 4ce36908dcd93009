/*
 * Hosts the game as a MIDP application: builds the menu screen and the highscore and registration
 * forms, loads the install id, stored email and top-ten table from record stores, and derives a
 * device id string. commandAction routes the commands from those screens to the menu, the game
 * loop's paused flag or the stored data. Scores live in a ten-slot array sorted highest first and
 * saved as one delimited record. submitScore runs a blocking upload and leaves its message for the
 * game loop to poll through isSubmitPending and getSubmitResult.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameMIDlet extends MIDlet implements CommandListener {

	/**
	 * Several commands share a label, type and priority; commandAction tells them apart by object
	 * identity, so each must stay a separate instance.
	 */
	private Command exitCommand = new Command("Exit", Command.EXIT, 99);
	private Command playCommand = new Command("Play", Command.SCREEN, 1);
	private Command pauseCommand = new Command("Pause", Command.SCREEN, 1);
	private Command quitCommand = new Command("Quit", Command.EXIT, 99);
	private Command resumeCommand = new Command("Resume", Command.SCREEN, 1);
	private Command aboutCommand = new Command("About", Command.SCREEN, 5);
	private Command saveScoreCommand = new Command("Save", Command.EXIT, 99);
	private Command submitScoreCommand = new Command(
			"Submit to gamehub.example", Command.EXIT, 99);
	private Command resetCommand = new Command("Reset", Command.OK, 2);
	private Command submitHelpCommand = new Command(
			"Submit to gamehub.example", Command.OK, 1);
	private Command okCommand = new Command("OK", Command.EXIT, 99);
	private Command cancelCommand = new Command("Cancel", Command.CANCEL, 99);
	private Command okMenuCommand = new Command("OK", Command.EXIT, 99);
	private Command okResetCommand = new Command("OK", Command.CANCEL, 99);
	private Command okRegisterCommand = new Command("OK", Command.EXIT, 99);
	private Command browseCommand = new Command(
			"Browse to gamehub.example", Command.OK, 1);
	private Command shareCommand = new Command(
			"Share on facebook", Command.OK, 2);

	private Command registerSiteCommand = new Command(
			"Register with gamehub.example", Command.OK, 1);
	private Command saveRegisterCommand = new Command("Save", Command.OK, 2);
	private Command registerCommand = new Command("Register", Command.OK, 2);

	private InputStream logoStream = null;
	private Image logoImage = null;

	private String uniqueId = "";

	private String deviceId = null;
	/**
	 * Field initializers run in declaration order, so savedEmail must stay above the two email
	 * fields that use it as their starting text.
	 */
	private String savedEmail = loadEmail();
	private boolean submitPending = false;
	private ScoreSubmitter submitter;

	private Form highscoreForm;
	private TextField nameField = new TextField("Name", "", 32, 0);
	private TextField emailField = new TextField("Email", savedEmail, 128,
			0);

	private Form registerForm;
	private TextField registerEmailField = new TextField("Email", savedEmail,
			128, 0);

	private String highscoreData;
	/**
	 * Top-ten table, kept in descending score order by saveHighscore, so index 9 holds the lowest
	 * score.
	 */
	private ScoreEntry[] scores = new ScoreEntry[10];
	private int pendingScore = 0;
	private ConfigStrings strings = new ConfigStrings();

	private MenuScreen menu;
	private GameLoop loop;
	private Display display;

	public GameMIDlet() {

		display = Display.getDisplay(this);
		menu = new MenuScreen(display);
		menu.addCommand(playCommand);
		// Handing the shared Command objects to the menu lets it attach them, while this MIDlet,
		// as its listener, still matches them by identity.
		menu.resetCommand = resetCommand;
		menu.submitCommand = submitHelpCommand;
		menu.okCommand = okCommand;
		menu.cancelCommand = cancelCommand;
		menu.okResetCommand = okResetCommand;
		menu.okMenuCommand = okMenuCommand;
		menu.playCommand = playCommand;
		menu.quitCommand = quitCommand;
		menu.pauseCommand = pauseCommand;
		menu.aboutCommand = aboutCommand;
		menu.registerCommand = registerCommand;
		menu.okRegisterCommand = okRegisterCommand;
		menu.browseCommand = browseCommand;
		menu.shareCommand = shareCommand;
		menu.setCommandListener(this);

		try {
			logoStream = this.getClass().getResourceAsStream(
					"/wapfrog.png");
			logoImage = Image.createImage(logoStream);
			logoStream.close();
		} catch (IOException ioe) {
		}

		highscoreForm = new Form("Highscore");

		highscoreForm.append(nameField);
		// The email field and note are only added when loadEmail could not read a stored address
		// and so returned its empty literal; left off the form, emailField still holds savedEmail,
		// so the save and submit handlers write it back unchanged.
		if (savedEmail == "") {
			highscoreForm.append(emailField);
			highscoreForm
					.append("(email is optional, and will not be shared with 3rd parties. Registering it will enable you the benefits of a registered user when submitting your high score.)");
		}
		highscoreForm.append("Congratulations!");
		highscoreForm.append("You have set a new highscore");
		highscoreForm.append(logoImage);
		highscoreForm.addCommand(saveScoreCommand);
		highscoreForm.addCommand(submitScoreCommand);
		highscoreForm.setCommandListener(this);

		registerForm = new Form("Register");
		registerForm.append(registerEmailField);
		registerForm
				.append("Register your version and get the benefits of registered users");
		registerForm
				.append("We will not share your email with any 3rd parties and use it only for update notifications from our site. You will also have to confirm your email and will always be able to remove it from our mailing lists.");
		registerForm
				.append("Click 'register' to save and register over an internet connection or 'save' in order to save your details for later submittion.");
		registerForm.append(logoImage);
		registerForm.addCommand(registerSiteCommand);
		registerForm.addCommand(saveRegisterCommand);

		registerForm.setCommandListener(this);

		// Every slot gets a default entry before readHighscore overwrites the table from storage.
		for (int i = 0; i < 10; i++) {
			try {
				scores[i] = new ScoreEntry();
				scores[i].set("Anonymous", 0);
			} catch (Exception e) {
				System.out.println(e.toString());
				System.out.println("I failed to create Highscore object i = "
						+ i);
			} // try
		}

		System.out.println("Someone just called setUniqueID()");
		try {
			// The first run stores "uid" plus the current time in milliseconds as record 1; later
			// runs read that record back, so the id stays the same across launches.
			RecordStore rs = RecordStore.openRecordStore("uniqueid", true);
			String uniqueID = "uid";
			uniqueID += System.currentTimeMillis();

			byte[] b = uniqueID.getBytes();
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
				uniqueId = uniqueID;
			} else {
				byte[] bRead = rs.getRecord(1);
				uniqueID = new String(bRead);
				uniqueId = uniqueID;
			}
			rs.closeRecordStore();
		} catch (RecordStoreException e) {
			System.err.println("Could not save id");
		}

		System.out.println("UniqueID: " + uniqueId);

		readHighscore();

		// try to get a device id from the phone's properties
		deviceId = System.getProperty("microedition.platform");

		// Each later property is only read while all earlier ones returned null, so the first
		// non-null value wins.
		if (deviceId == null)
			deviceId = System.getProperty("com.siemens.imei");

		if (deviceId == null)
			deviceId = System.getProperty("com.samsung.imei");

		if (deviceId == null)
			deviceId = System.getProperty("IMEI");

		if (deviceId == null)
			deviceId = System.getProperty("com.motorola.IMEI");

		if (deviceId == null)
			deviceId = System.getProperty("com.sonyericsson.imei");

		if (deviceId == null)
			deviceId = System.getProperty("com.nokia.IMEI");

		if (deviceId == null) {
			deviceId = System.getProperty("phone.imei");
		}

		if (deviceId == null)
			deviceId = "Unknown";

		// Optional properties are appended after a ';' separator; with no device property and none
		// of these set, the final id is Unknown;uid followed by the stored timestamp.
		if (System.getProperty("CellID") != null)
			deviceId += ";" + System.getProperty("CellID");

		if (System.getProperty("IMSI") != null)
			deviceId += ";" + System.getProperty("IMSI");

		// add a generated uid to deviceID
		deviceId += ";" + uniqueId;
	}

	public void startApp() {
		// Each call makes a new GameLoop and starts its thread through the first startOrPause
		// call.
		loop = new GameLoop(menu, this);
        loop.startOrPause();
        menu.begin();
	}

	public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        // Sound is stopped and the loop paused through the loop's own menu reference before these
        // fields are cleared.
        loop.menu.stopSound();
        loop.paused = true;
        loop = null;
        menu = null;
        System.gc();
	}

	public void pauseApp() {
        loop.paused = true;
        
	}

	public void commandAction(Command c, Displayable d) {
        // Commands from the menu screen are matched here; the second chain below handles the form
        // commands, and at most one branch overall matches since every command is a distinct
        // object.
        if(c == playCommand) {
            menu.startGame();
            menu.stopSound();
        } else if(c == pauseCommand) {
            menu.removeCommand(pauseCommand);
            menu.addCommand(resumeCommand);
            loop.paused = true;
        } else if(c == resumeCommand) {
            menu.removeCommand(resumeCommand);
            menu.addCommand(pauseCommand);
            // The thread is already running, so startOrPause toggles paused, clearing the pause
            // set by the pause command.
            loop.startOrPause();
        } else if(c == exitCommand) {
            try {
                destroyApp(false);
                notifyDestroyed();
            } catch (MIDletStateChangeException msce) {}
        }else if(c == quitCommand) {
        	loop.paused = false;
        	loop.menu.quitGame();
        } else if(c == submitHelpCommand) {
            submitScore();
        } else if(c == resetCommand) {
            menu.closeDialog();
            menu.showResetConfirmation();
        } else if(c == okResetCommand) {
            // resetHighscore only rewrites the stored record; readHighscore then reloads the ten
            // default entries into scores and passes them to the menu.
            resetHighscore();
            readHighscore();
            menu.hideResetConfirmation();
            menu.showMenu();
        } else if(c == cancelCommand) {
            menu.hideResetConfirmation();
            menu.showMenu();
        } else if(c == aboutCommand) {
        	menu.showAbout();
        } else if(c == okRegisterCommand) {
            menu.closeAbout();
        } else if(c == browseCommand) {
            try {
                platformRequest(ConfigStrings.lookup("siteUrl"));         
            } catch (IOException ioe) {
                System.out.println(ioe.toString());
            }
        } else if(c == shareCommand) {
            try {
                platformRequest(ConfigStrings.lookup("shareUrl"));         
            } catch (IOException ioe) {
                System.out.println(ioe.toString());
            }
            }
		if (c == saveScoreCommand) {
			if (emailField.getString().length() != 0)
				saveEmail(emailField.getString());

			// A blank name keeps the form on screen with a prompt in its title, and pendingScore
			// stays held for the next try.
			if (nameField.getString().length() != 0) {
				saveHighscore(nameField.getString(), pendingScore);

				display.setCurrent(menu);
				menu.showMenu();
				
			} // if
			else {
				highscoreForm.setTitle("Please fill in your name");
			} // else
		} else if (c == registerCommand) {
			display.setCurrent(registerForm);
		} else if (c == submitScoreCommand) {
			if (emailField.getString().length() != 0)
				saveEmail(emailField.getString());

			if (nameField.getString().length() != 0) {
				// save highscore here
				saveHighscore(nameField.getString(), pendingScore);
				// return to previous screen
				display.setCurrent(menu);
				// submitScore sends scores[0], the top entry, which is the score just saved only
				// if it ranked first.
				submitScore();
			}
			// name was blank
			else {
				highscoreForm.setTitle("Please fill in your name");
			}
		} else if (c == saveRegisterCommand) {
			// Save stores the email locally without using the network; registerSiteCommand below
			// stores it and then runs submitScore.
			if (registerEmailField.getString().length() != 0) {
				saveEmail(registerEmailField.getString());
				display.setCurrent(menu);
			} else {
				registerForm.setTitle("Please fill in your email");
			}
		} else if (c == registerSiteCommand) {
			// see if the email was set
			if (registerEmailField.getString().length() != 0) {
				// save email
				saveEmail(registerEmailField.getString());
				// return to previous screen
				display.setCurrent(menu);

				// send request and view result
				submitScore();
			}
			else {
				registerForm.setTitle("Please fill in your email");

			}
		} else if(c == okMenuCommand) {
                menu.closeMessage();
		} else if(c == okCommand) {
            menu.closeDialog();
		}
	}

	
	/**
	 * Writes ten Anonymous|0| pairs as record 1, creating the store and record if needed; scores
	 * is not changed, so callers must re-read it.
	 */
	private void resetHighscore() {
		System.out.println("Someone just called resetHighscore()");
		try {
			RecordStore rs = RecordStore.openRecordStore("highScore", true);

			highscoreData = "Anonymous|0|Anonymous|0|Anonymous|0|Anonymous|0|Anonymous|0|Anonymous|0|Anonymous|0|Anonymous|0|Anonymous|0|Anonymous|0|";
			byte[] b = highscoreData.getBytes();
			// Record ids in a new store start at 1, so the first addRecord creates the record 1
			// that every later getRecord and setRecord uses.
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.err.println("Could not save high score");
		}
	}
	
	/**
	 * Parses record 1 as ten name|score| pairs into scores; e.g. Bob|42|... gives name Bob
	 * (delimiter at 3), then score 42 from indexes 4 to 6, leaving index at 7 for the next pair.
	 */
	private void readHighscore() {
		String name = "";
		int score = 0;
		int index = 0;
		int nextDelimiterIndex = 0;
		RecordStore rs;
		byte bRead[];
		String s;
		int i = 0;
		try {
			// Opening without create throws when the store is absent, which lands in the outer
			// catch and writes the default table.
			rs = RecordStore.openRecordStore("highScore", false);
			bRead = rs.getRecord(1);
			rs.closeRecordStore();
			s = new String(bRead);
			try {
				for (i = 0; i < 10; i++)
				{
					nextDelimiterIndex = s.indexOf('|', index);
					name = s.substring(index, nextDelimiterIndex);
					index = nextDelimiterIndex + 1;

					nextDelimiterIndex = s.indexOf('|', index);
					score = Integer.parseInt(s.substring(index,
							nextDelimiterIndex));
					index = nextDelimiterIndex + 1;

					scores[i].set(name, score);
				}
			} catch (Exception e) {
				System.out.println(e.toString());
				System
						.out
						.println("readHighscore() got an exception and is calling resetHighscore()");
				System.out.println("i = " + i);
				System.out.println("index = " + index);
				System.out.println("nextDelimiterIndex = " + nextDelimiterIndex);
				System.out.println("name = " + name);
				System.out.println("score = " + score);
				System.out.println("I tried to asign name or score = "
						+ s.substring(index, nextDelimiterIndex < 0 ? s.length() : nextDelimiterIndex));
				// reset high score here
				resetHighscore();
			}
		} catch (RecordStoreException ex) {
			System.out.println("RecordStore Not Found");
			resetHighscore();
		}
		menu.setHighscores(scores);
	}
	
	public final int getMinScore() {
		System.out
				.println("Someone asked about the minimum highscore, well, it's "
						+ scores[9].score);
		return scores[9].score;
	}

	private void saveHighscore(String name, int score) {
		// '|' is the field delimiter in the stored record, so it is replaced to keep
		// readHighscore's parsing aligned; names are then cut to 20 characters.
		String newName = name.replace('|', '-');
		if (newName.length() > 20) {

			newName = newName.substring(0,20);
		}

		// The new entry overwrites the lowest slot, then bubbles up while strictly greater, so
		// ties stay below older entries: with 50, 30, 20 in slots 7 to 9 and a new 40, slot 9
		// becomes 40, swaps above 30, stops under 50, and 20 is dropped.
		scores[9].set(newName, score);

		// move the new entry up while it beats the one above it
		for (int i = 9; i >= 1 && scores[i].score > scores[i - 1].score; i--) {
			// swap
			scores[i].set(scores[i - 1].name, scores[i - 1].score);
			scores[i - 1].set(newName, score);
		} // for

		System.out.println("Someone just called saveHighscore()");

		highscoreData = "";

		// Rebuilds the whole table in the same name|score| form readHighscore expects, then
		// overwrites record 1.
		for (int i = 0; i < 10; i++) {
			highscoreData += (scores[i].name + "|" + scores[i].score + "|");
		}
		try {
			RecordStore rs = RecordStore.openRecordStore("highScore", true);
			byte[] b = highscoreData.getBytes();
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.err.println("Could not save high score");
		}
		menu.setHighscores(scores);
	}

	
	public final void showNewHighscore(int score) {
		pendingScore = score;
		highscoreForm.setTitle("New highscore: " + score);
		display.setCurrent(highscoreForm);
	}
	
	/**
	 * The ScoreSubmitter constructor does the whole upload with the top entry and the email
	 * re-read from storage, so this call blocks until it ends and submitPending is set only
	 * afterwards; the thread itself is not started here.
	 */
	public final void submitScore() {
        submitter = new ScoreSubmitter(deviceId, scores[0].name,
				"" + scores[0].score, loadEmail());
		submitPending = true;
	}
	
	public final boolean isSubmitPending() {
		return submitPending;
	}

	public final void clearSubmitPending() {
		submitPending = false;
	}
	
	/**
	 * Returns an empty string while nothing is pending, otherwise the submitter's message.
	 */
	public final String getSubmitResult() {
		if (submitPending) {
			return submitter.getResult();
		}
		return "";
	}
	/**
	 * Returns the text of record 1 in the email store, or an empty string when the store cannot be
	 * opened or read.
	 */
	private static String loadEmail() {
		String email = "";
		RecordStore rs;
		byte bRead[];
		try {
			rs = RecordStore.openRecordStore("email", false);
			bRead = rs.getRecord(1);
			rs.closeRecordStore();
			email = new String(bRead);
		} catch (RecordStoreException ex) {
			System.out.println("Email RecordStore Not Found");
			// so just return an empty string
		}
		return email;
	}

	/**
	 * Stores the address as record 1, adding it on first use and overwriting it afterwards;
	 * failures are only logged.
	 */
	private static void saveEmail(String email) {
		System.out.println("Someone just called saveEmail()");

		try {
			RecordStore rs = RecordStore.openRecordStore("email", true);

			byte[] b = email.getBytes();
			if (rs.getNumRecords() == 0) {
				rs.addRecord(b, 0, b.length);
			} else {
				rs.setRecord(1, b, 0, b.length);
			}
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
			System.err.println("Could not save email");
		}
	}
}
