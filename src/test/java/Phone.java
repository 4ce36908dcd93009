import java.lang.reflect.Method;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** The phone for the tests: starts GameMIDlet in the headless emulator and presses its keys and commands. */
final class Phone {

    static GameMIDlet midlet;
    static MenuScreen menu;

    static void start() {
        new Thread(() -> Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "GameMIDlet"})).start();
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null && current() instanceof MenuScreen);
        midlet = (GameMIDlet) MIDletBridge.getCurrentMIDlet();
        menu = (MenuScreen) current();
    }

    /** Back to the menu, its first item marked, whatever the last test left. */
    static void home() {
        Display.getDisplay(midlet).setCurrent(menu);
        menu.showMenu();
        menu.items.setSelected(0);
        settle();
    }

    static Displayable current() {
        return Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent();
    }

    static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    static void key(int gameAction) {
        display().keyPressed(menu.getKeyCode(gameAction));
        display().keyReleased(menu.getKeyCode(gameAction));
        settle();
    }

    /** Marks the menu's item and chooses it. */
    static void choose(int item) {
        while (menu.items.getSelected() != item) {
            key(MenuScreen.DOWN);
        }
        key(MenuScreen.FIRE);
    }

    static Vector commands() {
        try {
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            return (Vector) getCommands.invoke(current());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The labels of the current screen's commands, sorted. */
    static String labels() {
        TreeSet<String> labels = new TreeSet<>();
        for (Object c : commands()) {
            labels.add(((Command) c).getLabel());
        }
        return String.join(",", labels);
    }

    /** Presses the command of the current screen that has this label. */
    static void command(String label) {
        for (Object c : commands()) {
            if (((Command) c).getLabel().equals(label)) {
                display().commandAction((Command) c, current());
                settle();
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + current() + " but " + labels());
    }

    /** Types into the current form's first text field. */
    static void type(String text) {
        waitFor(() -> current() instanceof Form);
        ((TextField) ((Form) current()).get(0)).setString(text);
    }

    /** Waits until the phone has handled the events posted so far. */
    static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(done::countDown);
        try {
            done.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("waited 10 s in vain");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
