package zalvenor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.After;
import org.junit.Before;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Starts the real zalveNor MIDlet in MicroEmulator's headless host for each test and drives it
 * through its canvas and forms on the emulator's event thread.
 */
abstract class GameTest {
    /**
     * Tests move the pet's start and stat times back by multiples of this: one hour is 60 * 60 *
     * 1000 = 3,600,000 ms.
     */
    protected static final long HOUR = 3600000L;

    protected zalveNor game;
    protected PetScreen screen;

    @Before
    public void startGame() {
        // The cast below works only if the MIDlet's class is loaded by the same class loader as
        // this test's zalveNor.
        Headless.main(new String[] {"--appclassloader", "system", "zalvenor.zalveNor"});
        game = (zalveNor) MIDletBridge.getCurrentMIDlet();
        screen = game.gameScreen;
    }

    /** Stops the frame timer; the next start destroys this MIDlet as a host does. */
    @After
    public void stopGame() {
        // Exit leaves the timer null (see MenuTest), so only a running timer is cancelled.
        if (screen.frameTimer != null) {
            screen.frameTimer.cancel();
        }
    }

    /** Runs the step on the emulator's event thread and waits for it, rethrowing its failure. */
    protected void onUi(Runnable step) {
        // One-element arrays let the lambda hand its failure back to the test thread.
        final Throwable[] failure = new Throwable[1];
        final CountDownLatch done = new CountDownLatch(1);
        game.display.callSerially(() -> {
            try {
                step.run();
            } catch (Throwable t) {
                // Throwable is caught so that a failed assertion still counts the latch down,
                // instead of leaving the test waiting.
                failure[0] = t;
            } finally {
                done.countDown();
            }
        });
        try {
            // The 20 s bound turns a stuck event thread into a failure rather than a hang.
            assertTrue("event thread did not run the step", done.await(20, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        if (failure[0] != null) {
            throw new AssertionError("failed on the event thread", failure[0]);
        }
    }

    protected void waitFor(String what, BooleanSupplier condition) {
        // The condition is checked before the first sleep, so one that is already true returns at
        // once. Otherwise it is polled every 20 ms for up to 15 s.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    protected void key(int keyCode) {
        onUi(() -> screen.keyPressed(keyCode));
    }

    protected void gameKey(int gameAction) {
        // This maps the game action to the canvas's own key code, so it reaches keyPressed as a
        // real key would.
        key(screen.getKeyCode(gameAction));
    }

    /** Sends a command to the canvas, or to a form's listener (the menu), as a soft key does. */
    protected void command(Command command) {
        onUi(() -> {
            Displayable current = game.display.getCurrent();
            // The canvas handles its own commands. Any other displayable, such as a Form, is sent
            // to the menu controller as its listener.
            if (current == screen) {
                screen.commandAction(command, current);
            } else {
                game.menuScreen.commandAction(command, current);
            }
        });
    }

    protected Displayable current() {
        return game.display.getCurrent();
    }

    @SuppressWarnings("unchecked")
    protected Vector<Command> commands(Displayable displayable) {
        try {
            // getCommands is not public and must be declared on Displayable itself for
            // getDeclaredMethod to find it.
            Method getCommands = Displayable.class.getDeclaredMethod("getCommands");
            getCommands.setAccessible(true);
            return (Vector<Command>) getCommands.invoke(displayable);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected boolean hasCommands(String... labels) {
        Vector<Command> shown = commands(screen);
        // The counts must match and every label must be shown; order is ignored and labels compare
        // exactly.
        if (shown.size() != labels.length) {
            return false;
        }
        for (String label : labels) {
            boolean found = false;
            for (Command c : shown) {
                found |= c.getLabel().equals(label);
            }
            if (!found) {
                return false;
            }
        }
        return true;
    }

    protected void waitForCommands(String... labels) {
        waitFor("commands " + String.join(",", labels), () -> hasCommands(labels));
    }

    @SuppressWarnings("unchecked")
    protected static <T> T read(Object owner, String name) {
        // getDeclaredField sees only fields declared on the runtime class, so a superclass field
        // needs the three-argument form.
        return read(owner, owner.getClass(), name);
    }

    @SuppressWarnings("unchecked")
    protected static <T> T read(Object owner, Class<?> declaring, String name) {
        try {
            Field field = declaring.getDeclaredField(name);
            field.setAccessible(true);
            return (T) field.get(owner);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    protected MenuController menu() {
        return game.menuScreen;
    }

    protected String menuText() {
        return read(menu(), "displayText");
    }

    /** Leaves the splash with a key press and waits for the idle main menu. */
    protected void toMainMenu() {
        // StartTest shows 2 at the splash, and 4 is the idle main menu; either one means a key can
        // now be handled.
        waitFor("splash", () -> menu().state == 2 || menu().state == 4);
        key(Canvas.KEY_NUM5);
        waitForMainMenu();
    }

    /** Waits for the idle main menu with its Select and Exit. */
    protected void waitForMainMenu() {
        // The menu controller can be null, as after Play's reminder is cancelled.
        waitFor("main menu", () -> menu() != null && menu().state == 4);
        waitForCommands("Select", "Exit");
    }

    /** A living pet, eleven days old, that Play reminds to share: it was never shared. */
    protected void dueForShareReminder() {
        game.ticksSinceShare = 11;
        game.age = 11;
        game.dead = false;
        game.lastSaved = 0;
        // 11 days back is 11 * 24 * 3,600,000 = 950,400,000 ms.
        game.startTime = System.currentTimeMillis() - 11 * 24 * HOUR;
        for (int i = 0; i < 4; i++) {
            game.stats[i] = 100;
            // Full stats stamped with the current time leave no hours to decay when Play starts.
            game.statTimes[i] = System.currentTimeMillis();
        }
    }

    /** Moves the main-menu pointer to the item (1 PLAY .. 5 ABOUT) and selects it. */
    protected void openMenuItem(int item) {
        // This assumes the pointer is on item 1; each KEY_NUM8 moves one item down, so item 3
        // takes two presses.
        for (int i = 1; i < item; i++) {
            key(Canvas.KEY_NUM8);
        }
        command(screen.selectCommand);
    }
}
