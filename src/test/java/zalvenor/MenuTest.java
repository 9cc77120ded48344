/*
 * Exercises the main menu and its Help, About, Options and Stats screens by sending keys and
 * soft-key commands through GameTest's helpers, and reads MenuController's private fields by
 * reflection to check where the pointer, scroll and text ended up. Each test starts at the idle
 * main menu. The Options tests open the login and pet-name forms and check how the entered text is
 * filtered, then clear the field and call loadGame to prove the value was saved. The last tests
 * check what a second MIDlet instance loads at start and that Exit ends the MIDlet and its frame
 * timer.
 */
package zalvenor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class MenuTest extends GameTest {
    /**
     * JUnit runs GameTest's startGame before this, so the MIDlet is already running when the
     * splash is left here.
     */
    @Before
    public void atMainMenu() {
        toMainMenu();
    }

    /**
     * The private main-menu pointer, counted from 1 (PLAY) to 5 (ABOUT) as GameTest.openMenuItem
     * numbers them.
     */
    private int selection() {
        return read(menu(), "menuSelection");
    }

    private int scrollPos() {
        return read(menu(), "scrollPos");
    }

    /**
     * Back from any sub-screen must land on the idle main menu with Select and Exit, or
     * waitForMainMenu times out.
     */
    private void back() {
        command(screen.backCommand);
        waitForMainMenu();
    }

    @Test
    public void mainMenuMovesWrapsAndOpensTheChosenScreen() {
        // The pointer starts on item 1, so Up wraps it to 5 and Down from 5 wraps it back to 1.
        key(Canvas.KEY_NUM2);
        assertEquals(5, selection());
        key(Canvas.KEY_NUM8);
        assertEquals(1, selection());
        gameKey(Canvas.DOWN);
        gameKey(Canvas.DOWN);
        gameKey(Canvas.UP);
        assertEquals(2, selection());
        // FIRE selects the highlighted item just as the Select command does; item 2 opens Options.
        gameKey(Canvas.FIRE);
        waitForCommands("Change", "Back");
        assertEquals(MenuController.STATE_OPTIONS, menu().state);
        back();
        // Returning from Options keeps the pointer where it was, so one more Down and Select opens
        // item 3, Stats.
        assertEquals(2, selection());
        key(Canvas.KEY_NUM8);
        command(screen.selectCommand);
        waitForCommands("Share", "Back");
        assertEquals(MenuController.STATE_STATS, menu().state);
    }

    @Test
    public void helpScrollsAndPagesWithinItsLines() {
        // The help text must be longer than one screen, or the paging steps below would all stay
        // at 0.
        openMenuItem(MenuController.MENU_HELP);
        waitForCommands("Back");
        assertTrue(menuText().contains("Take good care of your pet"));
        int total = read(menu(), "totalLines");
        int visible = read(menu(), "visibleLines");
        assertTrue(total > visible);
        // Up at the top stays at 0, Down scrolls one line, 9 pages down by visibleLines and 3
        // pages up, both clamped to 0 and total - visible. With 30 lines and 10 visible: 1, then
        // min(11, 20) = 11, then 20 twice, then max(0, 10) = 10.
        key(Canvas.KEY_NUM2);
        assertEquals(0, scrollPos());
        key(Canvas.KEY_NUM8);
        assertEquals(1, scrollPos());
        key(Canvas.KEY_NUM9);
        assertEquals(Math.min(1 + visible, total - visible), scrollPos());
        key(Canvas.KEY_NUM9);
        key(Canvas.KEY_NUM9);
        assertEquals(total - visible, scrollPos());
        key(Canvas.KEY_NUM3);
        assertEquals(Math.max(0, total - 2 * visible), scrollPos());
        back();
    }

    @Test
    public void aboutShowsItsTextCentred() {
        openMenuItem(MenuController.MENU_ABOUT);
        waitForCommands("Back");
        assertEquals(MenuController.STATE_ABOUT, menu().state);
        String text = menuText();
        assertTrue(text.endsWith("|Snoutly Inc."));
        // The assertion below counts each character before the title as one blank line of padding.
        // With 12 visible lines and 6 text lines, padding is (12 - 6) / 2 = 3 and total is 9, so
        // (12 - (9 - 3)) / 2 = 3.
        int padding = text.indexOf("MobilePet Pig");
        int total = read(menu(), "totalLines");
        int visible = read(menu(), "visibleLines");
        assertEquals((visible - (total - padding)) / 2, padding);
        assertEquals(1, (int) read(menu(), "textAlign"));
    }

    @Test
    public void optionsToggleSoundAndSkipTheHeaders() {
        openMenuItem(MenuController.MENU_OPTIONS);
        waitForCommands("Change", "Back");
        assertTrue(game.soundEnabled);
        // Right on the sound line turns sound off and rewrites the text at once.
        gameKey(Canvas.RIGHT);
        assertFalse(game.soundEnabled);
        assertTrue(menuText().contains("Sound:") && menuText().contains("Off"));
        // Down from item 1 goes to 4, passing 2 and 3; a further Down reaches 5 and another leaves
        // it there, while two Ups go 5, 4, 1.
        key(Canvas.KEY_NUM8);
        assertEquals(4, (int) read(menu(), "selectedItem"));
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM8);
        assertEquals(5, (int) read(menu(), "selectedItem"));
        key(Canvas.KEY_NUM2);
        key(Canvas.KEY_NUM2);
        assertEquals(1, (int) read(menu(), "selectedItem"));
        // Left turns sound back on and Right turns it off again, so Off is the value loadGame must
        // bring back.
        key(Canvas.KEY_NUM4);
        assertTrue(game.soundEnabled);
        key(Canvas.KEY_NUM6);
        back();
        game.soundEnabled = true;
        game.loadGame();
        assertFalse("the sound choice is saved", game.soundEnabled);
    }

    /**
     * Moves Down the given number of times from item 1 (one reaches the login line, two the pet
     * name), presses Change and returns the form's first field.
     */
    private TextField openForm(int downs, String title) {
        openMenuItem(MenuController.MENU_OPTIONS);
        waitForCommands("Change", "Back");
        for (int i = 0; i < downs; i++) {
            key(Canvas.KEY_NUM8);
        }
        command(screen.changeCommand);
        waitFor(title, () -> current() instanceof Form && title.equals(current().getTitle()));
        return (TextField) ((Form) current()).get(0);
    }

    @Test
    public void loginKeepsOnlyLettersAndDigits() {
        TextField name = openForm(1, "Snoutly Login");
        TextField password = (TextField) ((Form) current()).get(1);
        // Only letters and digits survive, on both fields: " Ab_c-1! " becomes "Abc1" and "p w.9"
        // becomes "pw9".
        name.setString(" Ab_c-1! ");
        password.setString("p w.9");
        command(screen.okCommand);
        waitFor("the canvas", () -> current() == screen);
        assertEquals("Abc1", game.pigScreen.loginName);
        assertEquals("pw9", game.pigScreen.password);
        assertTrue(menuText().contains("Abc1"));

        // The canvas is showing Options again with the login line still selected, so Change
        // reopens the same form; the test relies on setString reaching the same TextField object.
        command(screen.changeCommand);
        name.setString("*!*");
        command(screen.okCommand);
        // Input with no letter or digit is stored as "?".
        assertEquals("?", game.pigScreen.loginName);

        command(screen.changeCommand);
        name.setString("Other");
        // Skip leaves the form without storing what was typed, keeping the earlier "?", and
        // returns to Options.
        command(screen.skipCommand);
        waitFor("the canvas", () -> current() == screen);
        assertEquals("?", game.pigScreen.loginName);
        assertEquals(MenuController.STATE_OPTIONS, menu().state);
    }

    @Test
    public void petNameReplacesSeparatorsAndEmptyBecomesQuestionMark() {
        TextField name = openForm(2, "Pet Name");
        // A pet that was never named shows "?" in the field.
        assertEquals("?", name.getString());
        // Spaces are trimmed and '|', '~' and '`', the separators PigServer's replies use, each
        // become '_'.
        name.setString(" Pi|g~g`y ");
        command(screen.okCommand);
        assertEquals("Pi_g_g_y", game.petName);
        game.petName = "";
        game.loadGame();
        assertEquals("the name is saved", "Pi_g_g_y", game.petName);

        command(screen.changeCommand);
        // A name of spaces trims to empty and is stored as "?".
        name.setString("   ");
        command(screen.okCommand);
        assertEquals("?", game.petName);

        command(screen.changeCommand);
        name.setString("Skipped");
        command(screen.skipCommand);
        waitFor("the canvas", () -> current() == screen);
        assertEquals("?", game.petName);
    }

    @Test
    public void statsRowsComeFromTheSavedCounts() {
        // Average is totalAge / petCount in integer division: 14 / 4 = 3.
        game.petCount = 4;
        game.happyCount = 1;
        game.sadCount = 2;
        game.oldestAge = 9;
        game.totalAge = 14;
        game.sessionCount = 37;
        openMenuItem(MenuController.MENU_STATS);
        waitForCommands("Share", "Back");
        String rows = menuText();
        // Each row is the label, a run of dots, the count, and a '|' line break.
        assertTrue(rows, rows.matches(".*Pets\\.+4\\|.*"));
        assertTrue(rows, rows.matches(".*Happy\\.+1\\|.*"));
        assertTrue(rows, rows.matches(".*Sad\\.+2\\|.*"));
        assertTrue(rows, rows.matches(".*Oldest\\.+9\\|.*"));
        assertTrue(rows, rows.matches(".*Average\\.+3\\|.*"));
        assertTrue(rows, rows.matches(".*Played\\.+37\\|.*"));
        back();

        // With no pets Average shows 0; the Select reopens Stats because Back kept the pointer on
        // item 3.
        game.petCount = 0;
        command(screen.selectCommand);
        waitForCommands("Share", "Back");
        assertTrue(menuText().matches(".*Average\\.+0\\|.*"));
    }

    @Test
    public void aRestartLoadsWhatWasSaved() throws Exception {
        game.soundEnabled = false;
        game.pigScreen.loginName = "Login1";
        game.pigScreen.password = "Secret";
        game.petName = "Porky";
        game.petCount = 3;
        game.sadCount = 2;
        game.stats[1] = 42;
        game.statTimes[1] = 1234L;
        game.dead = false;
        game.saveGame();

        // A second instance started directly reads the saved record, the way a fresh launch would.
        zalveNor restarted = new zalveNor();
        restarted.startApp();
        try {
            assertFalse(restarted.soundEnabled);
            assertEquals("Login1", restarted.pigScreen.loginName);
            assertEquals("Secret", restarted.pigScreen.password);
            assertEquals("Porky", restarted.petName);
            assertEquals(3, restarted.petCount);
            assertEquals(2, restarted.sadCount);
            assertEquals(42, restarted.stats[1]);
            assertEquals(1234L, restarted.statTimes[1]);
            assertFalse(restarted.dead);
        } finally {
            // Destroying the second instance in finally ends it even when an assertion fails.
            restarted.destroyApp(true);
        }
    }

    @Test
    public void exitEndsTheMidletAndItsFrameTimer() {
        command(screen.exitCommand);
        assertNull(screen.frameTimer);
        // The flag is read through MIDlet.class because the field is declared there, not in
        // zalveNor.
        boolean destroyed = read(game, javax.microedition.midlet.MIDlet.class, "destroyed");
        assertTrue(destroyed);
    }
}
