import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartTest {

    @Test
    public void theMenuComesUpAndExitClosesTheGame() {
        Phone.start();
        assertSame(Phone.menu, Phone.current());
        assertEquals("About,Play", Phone.labels());
        assertNull(Phone.menu.text);

        Phone.choose(6);
        Phone.waitFor(() -> MIDletBridge.getCurrentMIDlet() != Phone.midlet
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof GameLoop));
    }
}
