/*
 * Starts the game, checks the opening menu, exits through the last item, then restarts over a
 * damaged hall of fame record and checks it was replaced.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;

public class StartTest {

    @Test
    public void theMenuComesUpAndExitClosesTheGame() throws RecordStoreException {
        Phone.start();
        assertSame(Phone.menu, Phone.current());
        assertEquals("About,Play", Phone.labels());
        assertNull(Phone.menu.text);

        Phone.choose(6);
        // The exit is complete when the game has left and no loop thread remains.
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof GameLoop));

        // a hall of fame record that lost its last delimiter is reset at the next start
        RecordStore hallOfFame = RecordStore.openRecordStore("highScore", false);
        // Five bytes cut the record short, ending without its last delimiter.
        hallOfFame.setRecord(1, "Bo|50".getBytes(), 0, 5);
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof GameMIDlet
                && MIDletBridge.getCurrentMIDlet() != Phone.midlet && Phone.current() instanceof MenuScreen);
        hallOfFame = RecordStore.openRecordStore("highScore", false);
        // A reset hall of fame is ten default entries, each written as name, delimiter, score,
        // delimiter.
        assertEquals("Anonymous|0|".repeat(10), new String(hallOfFame.getRecord(1)));
    }
}
