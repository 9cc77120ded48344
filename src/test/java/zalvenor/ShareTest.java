/*
 * Runs the share flow against PigServer, started once per class as a separate Java process on a
 * free local port, with the http.proxyHost and http.proxyPort properties routing the game's HTTP
 * requests to it. Before each test the pet's counts and stats are set to known values and Stats is
 * opened; share then presses Share and waits for the reply to replace the progress text. The tests
 * check the IDs and counts the game keeps from a reply, the server's More form, the error texts
 * for a bad password and a refused connection, and Back before or after a reply.
 */
package zalvenor;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Shares the pet with the stand-in server (stubs/PigServer.java), reached through the proxy setting. */
public class ShareTest extends GameTest {
    /**
     * Both are shared by every test in the class and live until stopServer.
     */
    private static Process server;
    private static int port;

    @BeforeClass
    public static void startServer() throws Exception {
        // Port 0 asks the system for a free port, which is closed again so the server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // Runs the single source file directly with the same JVM, so the path is relative to the
        // working directory, which must be the project root.
        server = new ProcessBuilder(java, "stubs/PigServer.java", Integer.toString(port)).inheritIO().start();
        long end = System.currentTimeMillis() + 60000;
        while (true) {
            // Compiling and starting the source file takes a while, so connections are retried
            // every 100 ms for up to 60 seconds.
            try (Socket probe = new Socket("127.0.0.1", port)) {
                break;
            } catch (Exception notYet) {
                assertTrue("the stand-in server did not start", System.currentTimeMillis() < end);
                Thread.sleep(100);
            }
        }
        // The host is set once, while the port is set before each test because some tests point it
        // elsewhere.
        System.setProperty("http.proxyHost", "127.0.0.1");
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void atStats() {
        // Restores the port in case a previous test pointed it at a closed or slow socket.
        System.setProperty("http.proxyPort", Integer.toString(port));
        game.petName = "Porky";
        game.petCount = 3;
        game.happyCount = 1;
        game.sadCount = 1;
        game.oldestAge = 5;
        game.minDeathAge = 4;
        game.totalAge = 9;
        game.stats[0] = 90;
        game.stats[1] = 80;
        game.stats[2] = 70;
        game.stats[3] = 60;
        toMainMenu();
        openMenuItem(MenuController.MENU_STATS);
        waitForCommands("Share", "Back");
    }

    private void share() {
        command(screen.shareCommand);
        // The reply is in only when the message state shows, no refresh is pending and the text no
        // longer ends with "...".
        waitFor("the reply", () -> menu().state == MenuController.STATE_MESSAGE
            && !(boolean) read(menu(), "refreshPending") && !menuText().endsWith("..."));
    }

    private void back() {
        command(screen.backCommand);
        waitForCommands("Share", "Back");
    }

    @Test
    public void shareStoresTheRepliedIdsAndCountsAndShowsTheMessage() {
        // The first share has no login, player ID or pet ID, so the server creates them and the
        // game stores them; sharing also resets the ticks since the last share.
        share();
        waitForCommands("Back", "More");
        assertTrue(menuText(), menuText().startsWith("Porky is number 1 of "));
        assertTrue(menuText(), menuText().contains("||Health 90, meal 80, play 70, bath 60."));
        String id = game.playerName;
        String petId = game.lastName;
        String login = game.pigScreen.loginName;
        assertFalse(id.isEmpty() || petId.isEmpty() || login.equals("?"));
        assertEquals(0, game.ticksSinceShare);

        back();
        // The server keeps the larger of its stored and the sent value for each count, so lowered
        // counts come back as 3 and 4.
        game.petCount = 1;
        game.minDeathAge = 0;
        share();
        assertEquals("the counts come back from the server", 3, game.petCount);
        assertEquals(4, game.minDeathAge);
        // The game sends its stored IDs and login, so a second share keeps them.
        assertEquals(id, game.playerName);
        assertEquals(petId, game.lastName);
        assertEquals(login, game.pigScreen.loginName);

        game.playerName = "";
        game.petCount = 0;
        game.loadGame();
        assertEquals("the reply is saved", id, game.playerName);
        assertEquals(3, game.petCount);
    }

    @Test
    public void moreOpensTheServersFormAndOkSendsIt() {
        share();
        waitForCommands("Back", "More");
        command(screen.actionCommand);
        waitFor("the server's form", () -> current() instanceof Form);
        Form form = (Form) current();
        // The form's title and fields come from the reply; field 0 is the comment, and the rating
        // is left on its first choice, Great.
        assertEquals("About Porky", form.getTitle());
        ((TextField) form.get(0)).setString("a fine pig");
        command(screen.okCommand);
        waitFor("the canvas", () -> current() == screen);
        waitFor("the answer", () -> menuText().startsWith("Thank you."));
        assertEquals("Thank you. About Porky you said \"a fine pig\" and chose Great.", menuText());
        waitForCommands("Back");
    }

    @Test
    public void errorsShowTheirText() {
        share();
        back();
        // The first share created the account, so a different password for the same login is
        // refused.
        game.pigScreen.password = "wrong1";
        share();
        assertEquals("|Wrong password for " + game.pigScreen.loginName + ".", menuText());
        waitForCommands("Back");

        back();
        // The socket is closed when this block ends, so the port refuses connections and the share
        // fails.
        try (ServerSocket closed = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(closed.getLocalPort()));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        share();
        assertEquals("|Problem talking to server.  Please try again.", menuText());
    }

    @Test
    public void backFromAReplyLeavesNoActionCommand() {
        // Back from a reply must remove More and leave only Share and Back on Stats.
        share();
        waitForCommands("Back", "More");
        back();
        assertEquals(MenuController.STATE_STATS, menu().state);
    }

    /** Back while the server has not answered yet returns to the menu, and the late reply is dropped. */
    @Test
    public void backWhileSharingDropsTheLateReply() throws Exception {
        Throwable[] failure = new Throwable[1];
        Thread worker;
        // This socket accepts the request but never answers until the test does, so the share
        // stays pending.
        try (ServerSocket slow = new ServerSocket(0)) {
            System.setProperty("http.proxyPort", Integer.toString(slow.getLocalPort()));
            command(screen.shareCommand);
            worker = read(menu(), "workerThread");
            // Any exception from the worker thread is recorded so the test can fail on it after
            // join.
            worker.setUncaughtExceptionHandler((thread, e) -> failure[0] = e);
            try (Socket request = slow.accept()) {
                BufferedReader lines = new BufferedReader(new InputStreamReader(request.getInputStream()));
                // Reads the request headers up to the blank line that ends them before going Back.
                while (!lines.readLine().isEmpty()) {
                }
                command(screen.backCommand);
                waitForMainMenu();
                // An empty 200 reply arrives after Back; the worker must drop it without throwing
                // or leaving the main menu.
                request.getOutputStream().write("HTTP/1.0 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
            }
        }
        worker.join(20000);
        assertNull("the late reply threw", failure[0]);
        assertEquals(4, menu().state);
    }

    /** OK after sharing from Play's reminder starts play without the reply's More. */
    @Test
    public void okAfterTheRemindersShareLeavesNoActionCommandInPlay() {
        // Leaves Stats for the main menu, then two Ups move the pointer from Stats (item 3) to
        // Play (item 1).
        command(screen.backCommand);
        waitForMainMenu();
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM2);
        dueForShareReminder();
        command(screen.selectCommand);
        waitForCommands("Share", "Cancel");
        command(screen.shareCommand);
        // A reply from the reminder shows OK in place of Back, next to More; OK must start play
        // with only Menu and Select.
        waitForCommands("OK", "More");
        command(screen.okCommand);
        waitForCommands("Menu", "Select");
    }
}
