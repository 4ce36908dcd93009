/*
 * Drives the game on its own thread. Each pass shows any finished score submission and turns a
 * finished round into either the highscore form or game over. It then ticks and draws the menu
 * screen on a frame schedule and handles the submit, site and exit states the screen reports. The
 * paused flag is shared with the MIDlet's handlers; the first startOrPause call starts the thread
 * and later calls toggle that flag.
 */
import java.io.IOException;

import javax.microedition.midlet.MIDletStateChangeException;

public final class GameLoop extends Thread  {

	volatile boolean paused;
    private static boolean finished;
    private boolean started;
    MenuScreen menu;
    private static GameMIDlet midlet;
    private int idleTicks = 0;
    private int tickInterval = 10;
    
    GameLoop(MenuScreen menu, GameMIDlet midlet) {
        this.menu = menu;
        this.midlet = midlet;
    }
    
    final void startOrPause() {
        if (!started) {
            started = true;
            start();
        }
        else {
            paused = !paused;
        }
    }

    public final void run()
    {
        
        finished = false;
        paused = false;
        
        for (;;)
        {
            // show the result of a pending score submission
            String submitResultText;
            if (midlet.isSubmitPending())
            {
                submitResultText = midlet.getSubmitResult();
                if (submitResultText != "")
                {   
                    // Clearing the flag before showing the message keeps the same result from
                    // being shown again on every later pass.
                    midlet.clearSubmitPending();
                    menu.showMessage(submitResultText);
                }
            }
            if(menu.isRoundOver()) {
            	if(menu.getState()==MenuScreen.PLAYING) {
                menu.endRound();
                // getMinScore is the lowest of the ten stored scores, so only a strictly higher
                // score qualifies, and it opens the highscore form only when the level is one past
                // getLastLevel.
                if(midlet.getMinScore()<menu.getScore()) {   //new highscore
                    if(menu.getLevel()==menu.getLastLevel()+1) {
                        menu.setState(5);
                        midlet.showNewHighscore(menu.getScore());
                    } else {
                        menu.resetRound();
                        menu.setState(MenuScreen.GAME_OVER);
                    }
                } else {  //no new highscore
                    menu.resetRound();
                    menu.setState(MenuScreen.GAME_OVER);
                }  
            	}
            }
            if (!paused)
            {
                idleTicks++;
                // Each unpaused pass sleeps tickInterval ms, so a frame runs once the idle time
                // exceeds getFrameDelay; e.g. a delay of 35 needs idleTicks 4 (40 > 35), giving a
                // tick about every 40 ms.
                if(menu.getFrameDelay() < (idleTicks*tickInterval)) {
                	menu.tick();
                    menu.draw();
                    idleTicks = 0;
                }
                try {
                    sleep(tickInterval);
                } catch (InterruptedException e) {
                }
            }
            
            if (menu.getState() == MenuScreen.SUBMIT) {
                try {
                    menu.showMenu();
                    // submitScore performs the HTTP exchange before returning, so this thread
                    // stops ticking until the request ends; any exception is dropped.
                    midlet.submitScore();
                } catch (Exception e) {
                }
            }
            
            // state 10: show the about screen and open the site
            if (menu.getState() == MenuScreen.SITE)
            {
                try {
                    menu.resetState();
                    menu.showAbout();
                    try {
                        midlet.platformRequest(ConfigStrings.lookup("siteUrl"));
                        } catch (IOException ioe) {
                        System.out.println(ioe.toString());
                        }
                } catch (Exception e) {
                }
            }
            
            if (menu.getState() == MenuScreen.EXIT)
            {
                try
                {  
                    midlet.destroyApp(false);
                    midlet.notifyDestroyed();
                }
                catch (MIDletStateChangeException msce)
                {
                }
                break;
            }
        }
    }
}
