/*
 * Drives the pet through Play: the home screen's action bar, the five care and status scenes and
 * the stats each one changes, the decay of stats over hours away, and death from neglect followed
 * by a new pet. Time away is simulated by moving startTime and statTimes back while the main menu
 * is showing, so the next Play works from the shifted times. Two tests set PigScreen's private
 * rendering flag by reflection and run steps as frames on the frame timer's thread, to check how
 * Menu and a key press behave while a frame holds that flag.
 */
package zalvenor;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PetTest extends GameTest {
    @Before
    public void atMainMenu() {
        toMainMenu();
    }

    /**
     * PigScreen's private scene number, compared against its public state constants.
     */
    private int petState() {
        return read(game.pigScreen, "state");
    }

    private int selection() {
        return read(game.pigScreen, "selection");
    }

    private void play() {
        command(screen.selectCommand);
    }

    /**
     * The home screen is the only state checked here that shows exactly Menu and Select.
     */
    private void waitForHome() {
        waitForCommands("Menu", "Select");
        assertEquals(PigScreen.homeState, petState());
    }

    /** Moves to the action and selects it, then waits for the scene's Skip. */
    private void act(int action) {
        // Right wraps from 5 back to 1, so this reaches any action from 1 to 5.
        while (selection() != action) {
            key(Canvas.KEY_NUM6);
        }
        command(screen.selectCommand);
        waitForCommands("Skip");
    }

    private void skipHome() {
        command(screen.skipCommand);
        waitForHome();
    }

    /**
     * Stats are in the order health, meal, play, bath, as stats[0] to stats[3].
     */
    private void assertStats(long health, long meal, long play, long bath) {
        assertArrayEquals(new long[] {health, meal, play, bath}, new long[] {game.stats[0], game.stats[1], game.stats[2], game.stats[3]});
    }

    private void menuFromHome() {
        command(screen.menuCommand);
        waitForMainMenu();
    }

    @Test
    public void firstPlayStartsANewPetAndTheActionsWrap() {
        // Play from the main menu starts the first pet with every stat at 100 and the selection on
        // action 1.
        play();
        waitForHome();
        assertEquals(PetScreen.SCREEN_INFO, screen.screenState);
        assertEquals(1, game.petCount);
        assertFalse(game.dead);
        assertStats(100, 100, 100, 100);
        assertEquals(1, selection());
        // Left and Right wrap over actions 1 to 5, as both number keys and game keys.
        key(Canvas.KEY_NUM4);
        assertEquals(5, selection());
        key(Canvas.KEY_NUM6);
        assertEquals(1, selection());
        gameKey(Canvas.LEFT);
        assertEquals(5, selection());
        gameKey(Canvas.RIGHT);
        gameKey(Canvas.RIGHT);
        assertEquals(2, selection());
    }

    @Test
    public void careActionsChangeTheStatsAndAreSaved() {
        play();
        waitForHome();
        // Doctor costs 10 meal and 25 play: 100, 90, 75, 100.
        act(1);
        assertEquals(PigScreen.doctorState, petState());
        assertStats(100, 90, 75, 100);
        skipHome();
        // Eating fills meal to 100 and costs 20 bath.
        act(2);
        assertEquals(PigScreen.eatState, petState());
        assertStats(100, 100, 75, 80);
        skipHome();
        // Eating again on a full meal costs 10 health and another 20 bath: 90, 100, 75, 60.
        act(2);
        assertStats(90, 100, 75, 60);
        // FIRE also ends a scene, as Skip does.
        gameKey(Canvas.FIRE);
        waitForHome();
        // Play fills play to 100 and costs 15 meal and 33 bath: 85, 100, 27.
        act(3);
        assertEquals(PigScreen.playState, petState());
        assertStats(90, 85, 100, 27);
        skipHome();
        // Bath fills bath to 100.
        act(4);
        assertEquals(PigScreen.bathState, petState());
        assertStats(90, 85, 100, 100);
        skipHome();
        // Zeroing meal and reloading gives 85 back, so each action saved the stats.
        game.stats[1] = 0;
        game.loadGame();
        assertStats(90, 85, 100, 100);
    }

    @Test
    public void statusActionShowsTheStatusScene() {
        play();
        waitForHome();
        act(5);
        assertEquals(PigScreen.statusState, petState());
        skipHome();
    }

    @Test
    public void hoursAwayDecayTheStatsAndNeglectKillsThePet() {
        play();
        waitForHome();
        // Going back to the main menu first lets the shifted times take effect when Play is
        // pressed again.
        menuFromHome();
        game.startTime -= 10 * HOUR;
        for (int i = 0; i < 4; i++) {
            game.statTimes[i] -= 10 * HOUR;
        }
        play();
        waitForHome();
        // Ten hours away cost 5 health, 40 meal, 30 play and 20 bath, and age stays 0.
        assertStats(95, 60, 70, 80);
        assertEquals(0, game.age);

        menuFromHome();
        // Health 2 with four more hours behind it is enough to kill the pet on the next Play.
        game.stats[0] = 2;
        game.statTimes[0] -= 4 * HOUR;
        play();
        waitForCommands("Menu");
        assertTrue(game.dead);
        assertEquals(PigScreen.deadState, petState());
        // A pet that dies of neglect counts as sad, not happy.
        assertEquals(1, game.sadCount);
        assertEquals(0, game.happyCount);
        gameKey(Canvas.FIRE);
        assertEquals("FIRE keeps the dead pet's scene", PigScreen.deadState, petState());

        menuFromHome();
        // Play on a dead pet starts a new one: the pet count rises to 2 and every stat returns to
        // 100.
        play();
        waitForHome();
        assertEquals(2, game.petCount);
        assertStats(100, 100, 100, 100);
    }

    /**
     * True once the event thread is blocked in a method named tryLock; before callSerially has run
     * the thread is still null, which gives false.
     */
    private static boolean waitsForLock(Thread thread) {
        for (StackTraceElement frame : thread == null ? new StackTraceElement[0] : thread.getStackTrace()) {
            if (frame.getMethodName().equals("tryLock")) {
                return true;
            }
        }
        return false;
    }

    /**
     * A frame of the dead scene runs on the frame timer's thread, holding the lock as render does,
     * and draws again only once Menu is either waiting for the lock or done with the images.
     */
    @Test
    public void menuOnTheDeadSceneWaitsForTheFrameStillDrawingIt() throws Exception {
        play();
        waitForHome();
        menuFromHome();
        game.stats[0] = 2;
        game.statTimes[0] -= 4 * HOUR;
        play();
        waitForCommands("Menu");
        assertEquals(PigScreen.deadState, petState());

        PigScreen pet = game.pigScreen;
        Field rendering = lock();
        Method drawDead = PigScreen.class.getDeclaredMethod("drawDead");
        drawDead.setAccessible(true);
        Thread[] eventThread = new Thread[1];
        asAFrame(() -> {
            // The flag is set by hand, as render would set it, before Menu is posted.
            rendering.setBoolean(pet, true);
            game.display.callSerially(() -> {
                eventThread[0] = Thread.currentThread();
                screen.commandAction(screen.menuCommand, screen);
            });
            // Waits until Menu has finished or the event thread is waiting in tryLock, then draws
            // while the flag is still held; a throw from drawDead reaches the test through
            // asAFrame.
            waitFor("Menu", () -> menu() != null || waitsForLock(eventThread[0]));
            drawDead.invoke(pet);
            rendering.setBoolean(pet, false);
        });
        waitForMainMenu();
    }

    /** A frame that gives up waiting for the lock leaves it with the scene change that holds it. */
    @Test
    public void aFrameThatCannotTakeTheLockLeavesItHeld() throws Exception {
        play();
        waitForHome();
        Field rendering = lock();
        boolean[] held = new boolean[1];
        asAFrame(() -> {
            // Holds the flag as a frame would; the key press changes scene on the event thread and
            // must leave the flag set.
            rendering.setBoolean(game.pigScreen, true);
            key(Canvas.KEY_NUM6);
            held[0] = rendering.getBoolean(game.pigScreen);
            rendering.setBoolean(game.pigScreen, false);
        });
        assertTrue("a frame cleared the lock it could not take", held[0]);
    }

    /**
     * PigScreen's private boolean rendering, made accessible for both lock tests.
     */
    private static Field lock() throws Exception {
        Field rendering = PigScreen.class.getDeclaredField("rendering");
        rendering.setAccessible(true);
        return rendering;
    }

    private interface FrameStep {
        void run() throws Exception;
    }

    /** Runs the step as one frame on the game's frame timer thread, so no regular tick runs beside it. */
    private void asAFrame(FrameStep step) throws Exception {
        Throwable[] failure = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        screen.frameTimer.schedule(new TimerTask() {
            public void run() {
                try {
                    step.run();
                } catch (Throwable t) {
                    failure[0] = t;
                } finally {
                    done.countDown();
                }
            }
        }, 0);
        assertTrue(done.await(20, TimeUnit.SECONDS));
        if (failure[0] != null) {
            throw new AssertionError("the frame failed", failure[0]);
        }
    }

    @Test
    public void shareReminderOffersShareAndCancelStartsPlay() {
        // Eleven ticks without a share makes Play show the reminder instead of the home screen.
        dueForShareReminder();
        play();
        waitForCommands("Share", "Cancel");
        assertEquals("SHARE YOUR PET", read(menu(), "titleText"));
        assertEquals(MenuController.STATE_MESSAGE, menu().state);
        command(screen.cancelCommand);
        waitForHome();
        // Cancel starts play, releases the menu controller and counts one more tick since the last
        // share.
        assertNull(game.menuScreen);
        assertEquals(12, game.ticksSinceShare);
    }
}
