/*
 * Runs the menu layer of a pet game on a MIDP canvas: the splash logo, the main menu, and the
 * options, stats, help, about and message screens, all drawn into the game screen's back buffer.
 * Key presses arrive through handleKey and soft-key commands through dispatchCommand; both change
 * the state field and the selection or scroll position, then call drawing routines that fill the
 * buffer and set repaintNeeded. When render is called, it pushes that buffer to the screen,
 * finishes slide transitions by adding soft keys, animates trailing dots and applies the server
 * timeout. Drawing routines hold state at 3 while they build a screen, and waitForState makes
 * command and scroll handling wait up to about a second for that to clear. Sharing and information
 * requests run on a worker Thread whose run method calls sendRequest, which writes the reply into
 * shared fields and sets refreshPending so the next render redraws the message.
 */
package zalvenor;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

/**
 * Worker threads are built as new Thread(this), so run executes on a fresh thread each time, not
 * through this object's own start.
 */
public class MenuController extends Thread implements CommandListener
{
    // Timeout in 60 seconds.
    public static final int TIMEOUT_MS = 60000;

    /** Server request types. */
    public static final int REQUEST_SHARE = 1;
    public static final int REQUEST_INFO = 2;

    /** For Start Screen. */
    public static final int MENU_PLAY = 1;
    public static final int MENU_OPTIONS = 2;
    public static final int MENU_STATS = 3;
    public static final int MENU_HELP = 4;
    public static final int MENU_ABOUT = 5;

    /**
     * Named values of the state field; the others are used as bare numbers, listed at the state
     * field.
     */
    public static final int STATE_ABOUT = 6;
    public static final int STATE_OPTIONS = 7;
    public static final int STATE_STATS = 8;

    public static final int STATE_MESSAGE = 12;

    private static final int MIN_PAGE_WIDTH = 8;
    private static final int MIN_PAGE_HEIGHT = 8;

    /** Title bar height. */
    private static final int LINE_HEIGHT = 13;

    /** Margin unit around the text box. */
    private static final int SECTION_SPACING = 1;

    /** Number of seconds to display the splash screen. */
    private static final int SPLASH_DELAY = 4;

    private static final int MAX_DEPTH = 5;

    private static final int CMD_OK = 1;
    private static final int CMD_BACK = 2;
    private static final int CMD_EXTRA = 3;

    final private static int INFO_DELAY_MS = 5 * 1000;

    /** menu control */
    private PetScreen screen;

    /** The main game object.*/
    private zalveNor game;

    /** graphics */
    private Graphics graphics;

    private int screenWidth, screenHeight;

    /**
     * 1 before the splash, 2 during the splash, 3 while a screen is being drawn, 4 when the main
     * menu is ready, 5 help, and the STATE_ constants for the other screens; most input handlers
     * act only on specific values.
     */
    public int state = 1;
    /**
     * Set by every drawing routine once the back buffer holds a new screen; render clears it and
     * repaints once.
     */
    private boolean repaintNeeded = false;
    /**
     * True while the screen slides after scrollBy; handleKey ignores navigation keys, and render
     * adds the new screen's soft keys once screen.shaking turns false.
     */
    private boolean transitioning = false;

    // For menuing.
    private long lastFrameTime;
    /**
     * 1-based index of the highlighted main menu row.
     */
    private int menuSelection = MENU_PLAY;
    /**
     * scrollTop and scrollDelta hold the two arguments passed to screen.scrollBy for the slide
     * into a screen, and handleBack negates them to slide back; scrollTop is also set to -1 when
     * play begins.
     */
    private int scrollTop = 0;
    private int scrollDelta = 0;
    /**
     * Index of the first wrapped line shown in the list area, kept between 0 and totalLines -
     * visibleLines by scrollList.
     */
    private int scrollPos = 0;
    /**
     * When true, direction keys scroll the current list through scrollList; when false, they move
     * the main menu selection.
     */
    private boolean listMode = false;

    // Threading data.

    private boolean processing = false;

    /**
     * Menu images are loaded once and kept on high-memory devices; otherwise activateSelection and
     * resetState drop them, and drawBackground loads them again.
     */
    private Image splashImage = null;
    private Image backgroundImage = null;
    private Image pointerImage = null;
    private Image titleImage = null;
    private Image statusImage = null;

    // Set by drawing routines.
    private int listX, listY;
    private int listWidth, listHeight;
    private String displayText = "";
    /**
     * totalLines comes from screen.wrapText for the current displayText, and visibleLines is
     * listHeight divided by the line height of font 0.
     */
    private int totalLines = 0, visibleLines = 0;
    private int textAlign;
    /**
     * Cursor line on the options screen. 1 is the sound line, 4 the login line and 5 the pet name
     * line, which is the order buildStatusText writes them in.
     */
    private int selectedItem;
    private boolean drawingList = false;

    private String padding = "";

    // Static text for the help and about screens.
    private String helpText =
    "wap.snoutly.example for full help and tips.||" +
    "`Object:|" +
    "Take good care of your pet so it will " +
    "live a long and happy life.||" +
    "Monitor your pet's status daily and " +
    "take action when status is low.||" +
    "Use the left and right arrow keys to " +
    "choose a pet or an action.||" +
    "Your pet will die if health goes to " +
    "zero, so monitor it closely.||" +
    "`Stats|" +
    "You can view various statistics " +
    "concerning your play on the stats " +
    "screen.  Upload your pet to show it " +
    "off and compare yourself to others.";

    /**
     * showAbout centres this text vertically by prepending empty lines.
     */
    private String aboutText = "MobilePet Pig||" +
      "Version " + "1.0.0.0" + "||" +
      "\u00a9 2007|Snoutly Inc.";

    // Text for stats, options and messages.
    private int subState = 0;
    /**
     * When not empty, showStats shows this text instead of the stats table.
     */
    private String statusMessage = "";

    /**
     * The login and input forms are built when first needed, reused after that, and dropped by
     * resetState on low-memory devices.
     */
    private Form loginForm;
    private TextField loginNameField;
    private TextField passwordField;
    private Form inputForm;
    private TextField textField;

    /**
     * Counts render calls between the extra dots added to a message that ends in "...".
     */
    private int frameCounter = 0;

    /**
     * While true, scrollList treats every move as zero; handleBack clears it.
     */
    private boolean busy = false;

    private int keyCounter = 2048;

    /**
     * Set before a worker starts, and cleared by handleBack, by the timeout in render and at the
     * end of run. sendRequest checks it after the network call, so a reply that arrives after Back
     * or a timeout is not shown.
     */
    private boolean requestPending = false;
    /**
     * Time in milliseconds when the worker began its request; 0 turns off the timeout check in
     * render.
     */
    private long requestStart = 0;
    private PigClient request;
    /**
     * Encoded form values sent with the next information request; sendRequest empties it after
     * each call.
     */
    private String pendingData = "";
    /**
     * Both colours come from the last reply and are used for the frame that showMessage draws
     * around the reply image.
     */
    public int highlightColor = 0;
    public int shadowColor = 0;

    /**
     * Subtitle of the last reply, passed to requestUrl as the target of the next information
     * request.
     */
    private String requestData = "";

    // Whether to refresh the screen.
    private boolean refreshPending = false;

    private Thread workerThread = null;

    /**
     * Set after every server reply, so Back returns to the stats screen instead of the main menu.
     */
    private boolean canGoBack = false;
    private String titleText = "";

    private int pendingRequest = 0;

    /**
     * True while the share prompt is shown; OK or Back then closes it and starts play.
     */
    private boolean dialogOpen = false;

    // The menu needs the game to get screen dimensions.
    public MenuController(zalveNor midlet)
    {
        // Stores only the game; prepare must run before any drawing, because the screen and
        // graphics fields are still null here.
        game = midlet;
    }

    public void prepare(boolean doDraw)
    {
        // Copies the size and back-buffer graphics of the game screen, which every drawing routine
        // below uses.
        screen = game.gameScreen;
        screenWidth = screen.width;
        screenHeight = screen.height;
        graphics = screen.backGraphics;

        if(doDraw)
        {
            // Draws the logo at once so that it shows before the splash countdown starts.
            drawLogo();
            screen.screenState = PetScreen.SCREEN_MENU;
        }
    }

    public void startSplash()
    {
        // render waits SPLASH_DELAY seconds from the time drawLogo recorded before it opens the
        // main menu, and any key skips the wait.
        state = 2;
    }

    public void commandAction(Command c, Displayable d)
    {
        // Both forms and the request form register this object as their listener, so their
        // commands go through the menu screen's dispatchCommand, like the canvas soft keys.
        game.menuScreen.dispatchCommand(c);
    }

    //  draw the MobilePet logo screen
    private void drawLogo()
    {
        // Fills the whole screen white, then centres the logo on it.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setColor(0xFF, 0xFF, 0xFF);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        try
        {
            if(splashImage == null){
                splashImage = Image.createImage("/logo.png");
            }
            graphics.drawImage(splashImage, screenWidth / 2, screenHeight / 2,
              Graphics.HCENTER | Graphics.VCENTER);

            // On low-memory devices the logo is dropped after this single draw, and drawLogo loads
            // it again next time.
            if(!game.highMemory){
                splashImage = null;
            }
        }
        catch(Exception e)
        {
        }

        // Forces the logo onto the display now, then starts the splash countdown that render
        // checks.
        screen.repaint();
        screen.serviceRepaints();
        lastFrameTime = System.currentTimeMillis();
    }

    private void leaveGame()
    {
        // Removes the menu soft keys before play; actionCommand exists only after a reply supplied
        // a header, so it is checked for null.
        screen.removeCommand(screen.okCommand);
        screen.removeCommand(screen.backCommand);
        screen.removeCommand(screen.exitCommand);
        screen.removeCommand(screen.selectCommand);
        if(screen.actionCommand != null){
            screen.removeCommand(screen.actionCommand);
        }

        // Records the time play begins and saves, then frees menu resources and refreshes the pig
        // screen that play continues on.
        game.lastPlayed = System.currentTimeMillis();
        game.saveGame();

        resetState();

        game.pigScreen.update();
    }

    private void setupMenu()
    {
        // drawMainMenu switches to another font and spacing, so each panel screen calls this first
        // to restore its text style and colours and to hide the cursor.
        screen.setFont(0, 1);
        screen.setCursor(-1, -1);
        screen.setTextColors(0xA5C7DB, 0xFAD404);
        screen.spacing = 0;
    }

    //  draw the PET menu screen
    public void showMainMenu(boolean doSlide)
    {
        // Leaves state at 3 so that input waits while the screen is drawn; drawMainMenu sets it to
        // 4 at the end.
        state = 3;
        screen.screenState = PetScreen.SCREEN_MENU;
        setupMenu();

        menuSelection = MENU_PLAY;
        drawBackground();
        drawMainMenu();

        // When sliding, the soft keys are added by render after the slide ends; without a slide
        // they are added now.
        if(doSlide){
            transitioning = true;
            screen.scrollBy(1, 0);
        }
        else{
            screen.addCommand(screen.selectCommand);
            screen.addCommand(screen.exitCommand);
        }
    }

    private void waitForState()
    {
        // Polls every 20 ms for at most 50 rounds, so it waits about one second before it gives up
        // and lets the caller go on.
        processing = true;

        int count = 50;

        while(state == 3 && count > 0)
        {
            try
            {
                Thread.sleep(20);
                count--;
            }
            catch(Exception e)
            {
            }
        }

        processing = false;
    }

    private void readSaveData()
    {
        // Reads optional fields in a fixed order, two texts and then six integers; a field that is
        // missing keeps the value already stored.
        if(request.hasMoreText()){
            game.playerName = request.nextText();
        }
        if(request.hasMoreText()){
            game.lastName = request.nextText();
        }
        if(request.hasMoreInts()){
            game.petCount = request.nextInt();
        }
        if(request.hasMoreInts()){
            game.happyCount = request.nextInt();
        }
        if(request.hasMoreInts()){
            game.sadCount = request.nextInt();
        }
        if(request.hasMoreInts()){
            game.oldestAge = request.nextInt();
        }
        if(request.hasMoreInts()){
            game.minDeathAge = request.nextInt();
        }
        if(request.hasMoreInts()){
            game.totalAge = request.nextInt();
        }

        // A completed exchange counts as a save: the time is recorded, the ticks since sharing are
        // reset to zero and the game is stored.
        game.lastSaved = System.currentTimeMillis();
        game.ticksSinceShare = 0;
        game.saveGame();
        state = STATE_MESSAGE;
    }

    private void sendRequest(int requestType, String fail, String success)
    {
        int rc = 0;
        // Runs on the worker thread, and the call below blocks until the server answers or fails.
        request = new PigClient();
        requestPending = true;

        if(requestType == REQUEST_SHARE){
            // A share sends the player and pet counts built by buildSaveString, together with the
            // list area less a 2 px margin and one text line.
            rc = request.submitMove(game.playerName,
              listWidth - 2, listHeight - screen.glyphHeights[0] - 2, "1",
              game.pigScreen.loginName, game.pigScreen.password, buildSaveString());
        }
        else if(requestType == REQUEST_INFO){
            rc = request.requestUrl(requestData, pendingData);
        }

        // requestPending may have been cleared by Back or by the timeout during the call; in that
        // case the result is dropped here, before it touches any screen state.
        requestStart = 0;
        pendingData = "";
        if(!requestPending) return;

        subState = 0;
        scrollPos = 0;
        canGoBack = true;

        // A non-zero code is a failure, and the client's error text is shown in place of the fixed
        // fail message when it has any.
        if(rc != 0)
        {
            if(request.getErrorText().length() == 0){
                displayText = fail;
            }
            else{
                displayText = "|" + request.getErrorText();
            }

            state = STATE_MESSAGE;
        }
        else
        {
            displayText = "|Processing response|...";
            // On success the reply supplies the frame colours, the message and the target of the
            // next request; an empty message falls back to the success text.
            highlightColor = request.getLimit();
            shadowColor = request.getTimeout();
            displayText = request.getMessage();
            requestData = request.getSubtitle();
            // Non-empty goto and extra texts replace the stored login name and password, and the
            // game is saved only if one of them changed.
            if(request.getGotoUrl().length() > 0){
                game.pigScreen.loginName = request.getGotoUrl();
            }
            if(request.getExtraText().length() > 0){
                game.pigScreen.password = request.getExtraText();
            }
            if((request.getGotoUrl().length() + request.getExtraText().length()) > 0){
                game.saveGame();
            }
            if(displayText.length() == 0){
                displayText = success;
            }

            // Copies any counts the reply carries, then sets the message state.
            readSaveData();
            // A non-empty header becomes the label of a new action soft key, replacing any earlier
            // one; pressing it sends a further request through sendDataRequest.
            if(request.getHeader().length() > 0)
            {
                if(screen.actionCommand != null){
                    screen.removeCommand(screen.actionCommand);
                }
                game.gameScreen.actionCommand = new Command(request.getHeader(), Command.OK, 1);
                screen.addCommand(screen.actionCommand);
            }
        }

        if(rc != 0){
            refreshPending = true;
            listMode = true;
        }

        // The worker does not draw; the next render sees this flag and redraws the message screen.
        refreshPending = true;

        // When the share started from the prompt dialog, OK is offered so the player can go on to
        // play.
        if(dialogOpen){
            screen.addCommand(screen.okCommand);
        }
    }

    // Worker thread for server requests.
    public void run()
    {
        // Does nothing unless a request was queued; the start time is recorded first so render can
        // time the call out.
        if(requestPending)
        {
            requestStart = System.currentTimeMillis();

            if(pendingRequest == REQUEST_SHARE){
                sendRequest(pendingRequest,
                  "|Unable to share pet with server.  Please try again later.",
                  "|Pet shared successfully.");
            }
            else if(pendingRequest == REQUEST_INFO){
                sendRequest(pendingRequest,
                  "|Unable to obtain more information at this time.  Please try again later.",
                  "|Thank you for your request.");
            }
        }

        // Marks the worker as finished whatever the outcome of the request.
        requestPending = false;
    }

    private void closeDialog()
    {
        // Removes the prompt's soft keys, then starts play exactly as choosing PLAY does.
        dialogOpen = false;
        screen.removeCommand(screen.cancelCommand);
        screen.removeCommand(screen.shareCommand);

        selectedItem = 0;
        scrollTop = -1;
        leaveGame();
    }

    private void handleBack()
    {
        // Drops any running request and removes every soft key that any menu screen may have
        // added, so the right ones can be added again below.
        busy = false;
        workerThread = null;
        request = null;
        // A request still running is dropped, as a timeout drops it: its reply is not shown.
        requestPending = false;
        requestStart = 0;

        screen.removeCommand(screen.okCommand);
        screen.removeCommand(screen.selectCommand);
        screen.removeCommand(screen.backCommand);
        screen.removeCommand(screen.shareCommand);
        screen.removeCommand(screen.changeCommand);
        if(screen.actionCommand != null){
            screen.removeCommand(screen.actionCommand);
        }

        listMode = false;
        scrollPos = 0;
        subState = 0;

        game.saveGame();

        // There are three ways back: from the share dialog into play, from a server reply to the
        // stats screen, or otherwise to the main menu.
        if(dialogOpen)
        {
            dialogOpen = false;
            closeDialog();
        }
        else if(canGoBack)
        {
            canGoBack = false;
            statusMessage = "";
            subState = 0;
            // Returns to the stats table; the share and back keys are added at once, because there
            // is no slide here.
            showStats();

            screen.addCommand(screen.shareCommand);
            screen.addCommand(screen.backCommand);
        }
        else
        {
            // Rebuilds the main menu and slides back the opposite way to the slide that opened the
            // screen.
            drawBackground();
            drawMainMenu();
            transitioning = true;
            screen.scrollBy(-scrollTop, -scrollDelta);
        }
    }

    private void activateSelection()
    {
        boolean slide = true;

        // Acts only on a main menu that is fully drawn; state 3 then blocks other input until the
        // chosen screen is drawn.
        if(state == 4)
        {
            state = 3;

            // Leaving the menu frees its images on low-memory devices; drawBackground loads them
            // again on return.
            if(!game.highMemory)
            {
                backgroundImage = null;
                pointerImage = null;
                titleImage = null;
                statusImage = null;
                System.gc();
            }

            screen.removeCommand(screen.selectCommand);
            screen.removeCommand(screen.exitCommand);

            // Clears the slide direction; each branch below sets its own, for example options (-1,
            // -1), stats (1, 1), help (0, -1) and about (0, 1).
            scrollTop = 0;
            scrollDelta = 0;

            if(menuSelection == MENU_PLAY)
            {
                boolean startPlay = true;

                // Alert user if they have not uploaded in a while and there is something to share
                if(game.ticksSinceShare > 10 && game.age > 10 && !game.sharePromptDisabled)
                {
                    // A pet that was never saved to the server is always prompted.
                    if(game.lastSaved == 0)
                    {
                        startPlay = false;
                        displayText = "You are doing a great job taking care of your pet.  Why don't you share it with the Snoutly community?  Show it off to others and qualify for the high score board.  You can create your own WAP home page and feature your pet there too!";
                    }
                    else if(Math.abs(zalveNor.random.nextInt()) % 10 == 0)
                    {
                        startPlay = false;
                        displayText = "It has been a while since you have shared your pet with Snoutly.  Wouldn't you like your pet to continue to be a part of our community?  Come on.  Press share below.";
                    }

                    // The prompt reuses the message screen: render sees refreshPending and draws
                    // displayText under the new title, and dialogOpen routes OK, Back and Cancel
                    // to closeDialog.
                    if(!startPlay)
                    {
                        titleText = "SHARE YOUR PET";
                        state = STATE_MESSAGE;
                        subState = 0;
                        scrollPos = 0;
                        refreshPending = true;
                        listMode = true;
                        dialogOpen = true;
                        slide = false;

                        screen.addCommand(screen.shareCommand);
                        screen.addCommand(screen.cancelCommand);
                    }
                }

                // Play starts without a slide, and leaveGame hands control to the pig screen.
                if(startPlay)
                {
                    selectedItem = 0;
                    scrollTop = -1;
                    slide = false;
                    leaveGame();
                }
            }
            else if(menuSelection == MENU_OPTIONS)
            {
                scrollTop = -1;
                scrollDelta = -1;

                // Puts the cursor on the sound line, the first selectable option.
                selectedItem = 1;

                showOptions();
            }
            else if(menuSelection == MENU_STATS)
            {
                scrollTop = 1;
                scrollDelta = 1;

                statusMessage = "";
                subState = 0;

                showStats();
            }
            else if(menuSelection == MENU_HELP)
            {
                scrollDelta = -1;
                showHelp();
            }
            else
            {
                scrollDelta = 1;
                showAbout();
            }

            // render adds the soft keys for the new screen once the slide finishes.
            if(slide)
            {
                transitioning = true;
                screen.scrollBy(scrollTop, scrollDelta);
            }
        }
    }

    private void showLoginForm()
    {
        // The change command opens the form for the current option only when no key-driven
        // selection is already in progress.
        if(!drawingList){
            // Opens the login or name form, or toggles sound, for the option under the cursor,
            // through handleSelect.
            handleSelect(0);
        }
    }

    private void submitForm()
    {
        // OK means different things: it closes the share dialog, stores values from a form on the
        // options screen, or submits a ready request form.
        if(dialogOpen){
            dialogOpen = false;
            closeDialog();
        }
        else if(state == STATE_OPTIONS)
        {
            if(selectedItem == 4)
            {
                request = new PigClient();
                // Both values are filtered through the client's keepAlphanumeric, and an empty
                // name is stored as "?" so that the options line still shows a value.
                game.pigScreen.loginName = request.keepAlphanumeric(loginNameField.getString().trim());
                game.pigScreen.password = request.keepAlphanumeric(passwordField.getString().trim());
                if(game.pigScreen.loginName.length() == 0){
                    game.pigScreen.loginName = "?";
                }
                request = null;
            }
            else if(selectedItem == 5)
            {
                game.petName = textField.getString().trim();

                // '|' and '~' separate fields in buildSaveString, so they are replaced in the
                // name, as is the backquote.
                game.petName = game.petName.replace('|', '_');
                game.petName = game.petName.replace('~', '_');
                game.petName = game.petName.replace('~', '_');
                game.petName = game.petName.replace('`', '_');
                if(game.petName.length() == 0){
                    game.petName = "?";
                }
            }

            // Redraws the options with the new values, saves them, then switches the display back
            // from the form to the canvas.
            showOptions();
            game.saveGame();
            showCurrentScreen();
        }
        else if(request.isReady()){
            sendDataRequest(true);
            showCurrentScreen();
        }
    }

    private void showCurrentScreen()
    {
        // Brings the canvas back after a form; on devices with any of the three flags set, a
        // repaint is requested at once.
        game.display.setCurrent(screen);

        if(game.forceFullRepaint || game.highMemory || game.repaintWorkaround)
        {
            screen.visible = true;
            screen.repaint();
        }
    }

    private String buildSaveString()
    {
        // Fields end with '|', while lastName and petName end with '~'; for example counts 3, 2,
        // 1, 40, 12, 90 give "3|2|1|40|12|90|" before the names.
        String save = "";
        save = save + game.petCount + "|";
        save = save + game.happyCount + "|";
        save = save + game.sadCount + "|";
        save = save + game.oldestAge + "|";
        save = save + game.minDeathAge + "|";
        save = save + game.totalAge + "|";
        save = save + game.lastName + "~";
        save = save + game.petName + "~";
        save = save + game.age + "|";

        // This writes exactly four care stats, so stats must have at least four entries.
        for(int i = 0; i < 4; i++){
            save = save + game.stats[i] + "|";
        }

        save = save + game.ticksSinceShare + "|";
        save = save + game.careMode + "|";

        return save;
    }

    private void startShare()
    {
        // Removes the prompt keys, shows the connecting text on the stats screen and draws it now,
        // before the worker thread starts.
        screen.removeCommand(screen.cancelCommand);
        screen.removeCommand(screen.shareCommand);

        listMode = false;
        subState = 1;
        titleText = "SHARING PET";
        scrollPos = 0;
        showStats();
        render();

        pendingRequest = REQUEST_SHARE;
        requestPending = true;
        // The request runs on a new thread so that the display keeps updating; run dispatches on
        // pendingRequest.
        workerThread = new Thread(this);
        workerThread.start();
    }

    private void sendDataRequest(boolean doSend)
    {
        // It sends at once when doSend is true or when the request has no form to fill; otherwise
        // it shows the form first.
        if(!request.isReady() || doSend)
        {
            screen.removeCommand(screen.actionCommand);

            listMode = false;
            workerThread = null;

            // Only a ready form is encoded. The client object is then released, and the worker
            // builds a new one for the request.
            if(request.isReady()){
                pendingData = request.encodeFormValues();
            }
            request = null;
            System.gc();

            displayText = "|Sending request|...";
            scrollPos = 0;
            showMessage();
            render();

            pendingRequest = REQUEST_INFO;
            requestPending = true;
            workerThread = new Thread(this);
            workerThread.start();
        }
        else
        {
            // Shows the request's own form with OK and skip; OK comes back through submitForm,
            // which sends it.
            game.display.setCurrent(request.getForm());

            request.getForm().addCommand(screen.okCommand);
            request.getForm().addCommand(screen.skipCommand);
            request.getForm().setCommandListener(this);
        }
    }

    public void dispatchCommand(Command c)
    {
        // Each command first waits for any screen drawing to finish, then is matched by identity
        // against the screen's command objects.
        waitForState();

        if(c == screen.backCommand){
            handleBack();
        }
        else if(c == screen.selectCommand){
            activateSelection();
        }
        else if(c == screen.changeCommand){
            showLoginForm();
        }
        else if(c == screen.okCommand){
            submitForm();
        }
        else if(c == screen.skipCommand){
            showCurrentScreen();
        }
        else if(c == screen.shareCommand){
            startShare();
        }
        else if(c == screen.exitCommand){
            zalveNor.exitGame();
        }
        else if(c == screen.actionCommand){
            sendDataRequest(false);
        }
        else if(c == screen.cancelCommand){
            closeDialog();
        }
    }

    private void navigate(int delta, int code)
    {
        // Any arrow movement ends drawingList mode before it scrolls a list or moves the menu.
        drawingList = false;

        if(listMode){
            scrollList(delta, code);
        }
        else{
            setMenuIndex(menuSelection + delta);
        }
    }

    public void handleKey(int code, int action)
    {
        // Any key during the splash skips straight to the main menu.
        if(state == 2){
            showMainMenu(false);
        }
        else if(drawingList && code != Canvas.UP && code != Canvas.DOWN
          && code != Canvas.LEFT && code != Canvas.RIGHT && code != Canvas.FIRE
          && code != Canvas.GAME_A && code != Canvas.GAME_B
          && code != Canvas.GAME_C && code != Canvas.GAME_D)
        {
            handleSelect(code);
        }
        else if(!transitioning)
        {
            // Leaving drawingList mode rebuilds and redraws the option text before the key is
            // handled.
            if(drawingList)
            {
                drawingList = false;
                buildStatusText();
                drawList(true);
                render();
            }

            // Number keys work as directions: 2 up, 4 left, 6 right and 8 down, while 3 and 9
            // scroll one page in list mode.
            switch(code)
            {
                case Canvas.KEY_NUM2:
                    navigate(-1, Canvas.UP);
                    break;
                case Canvas.KEY_NUM3:
                    if(listMode) scrollList(-visibleLines, code);
                    break;
                case Canvas.KEY_NUM4:
                    navigate(-1, Canvas.LEFT);
                    break;
                case Canvas.KEY_NUM6:
                    keyCounter += 1;
                    navigate(1, Canvas.RIGHT);
                    break;
                case Canvas.KEY_NUM7:
                    keyCounter += 8;
                    break;
                case Canvas.KEY_NUM8:
                    keyCounter += 64;
                    navigate(1, Canvas.DOWN);
                    break;
                case Canvas.KEY_NUM9:
                    keyCounter += 1024;
                    if(listMode) scrollList(visibleLines, code);
                    break;
                default:
                    // Keys that are not mapped fall back to their game action, with up or left as
                    // -1 and right or down as +1.
                    switch(action)
                    {
                        case Canvas.UP:
                        case Canvas.LEFT:
                            navigate(-1, action);
                            break;
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                            navigate(1, action);
                            break;
                        case Canvas.FIRE:
                            // FIRE selects on the main menu and acts as Back on every other
                            // screen.
                            drawingList = false;
                            if(state == 4){
                                dispatchCommand(screen.selectCommand);
                            }
                            else{
                                dispatchCommand(screen.backCommand);
                            }
                            break;
                    }

                    break;
            }
        }
    }

    private void showTextInput(String title, String name,
      String prompt, int maxLen)
    {
        // The form is built once; later calls only relabel it and refill the field.
        if(inputForm == null)
        {
            textField = new TextField(name, prompt, maxLen,
              TextField.ANY);
            inputForm = new Form(title);

            inputForm.append(textField);

            inputForm.addCommand(screen.okCommand);
            inputForm.addCommand(screen.skipCommand);
            inputForm.setCommandListener(this);
        }
        else
        {
            inputForm.setTitle(title);
            textField.setLabel(name);
            textField.setMaxSize(maxLen);
            textField.setString(prompt);
        }

        game.display.setCurrent(inputForm);
    }

    private void handleSelect(int code)
    {
        // Acts on the cursor line of the options screen: 1 toggles sound, 4 opens the login form
        // and 5 opens the name form, and other lines only redraw.
        int i = selectedItem;

        if(i == 1){
            game.soundEnabled = !game.soundEnabled;
        }

        if(i == 4)
        {
            if(loginForm == null)
            {
                loginNameField = new TextField("Screen Name:",
                  game.pigScreen.loginName, 20, TextField.ANY);
                passwordField = new TextField("Password:",
                  game.pigScreen.password, 20, TextField.PASSWORD);
                loginForm = new Form("Snoutly Login");
                loginForm.append(loginNameField);
                loginForm.append(passwordField);

                loginForm.addCommand(screen.okCommand);
                loginForm.addCommand(screen.skipCommand);
                loginForm.setCommandListener(this);
            }
            else
            {
                loginNameField.setString(game.pigScreen.loginName);
                passwordField.setString(game.pigScreen.password);
            }

            game.display.setCurrent(loginForm);
        }
        else if(i == 5)
        {
            // A pet name of "-" counts as unset, so the field starts empty.
            if(game.petName.compareTo("-") == 0){
                showTextInput("Pet Name", "Name:", "", 12);
            }
            else{
                showTextInput("Pet Name", "Name:", game.petName, 12);
            }
        }

        // Rebuilds the option text so the new sound setting or name shows, then redraws the list.
        if(!drawingList){
            buildStatusText();
        }

        drawList(true);
        render();
    }

    private void scrollList(int delta, int code)
    {
        // Waits for drawing to finish first, because the list fields are changed by the drawing
        // routines.
        waitForState();

        boolean selected = false;
        // While busy, no move happens.
        if(busy)
            delta = 0;
        else if(state == STATE_OPTIONS)
        {
            // Left and right act on the selected option, up and down move the cursor.
            if(code == Canvas.RIGHT || code == Canvas.LEFT)
            {
                // Horizontal keys never scroll the options list.
                delta = 0;
                // Left and right toggle only the sound option. Login and pet name open their forms
                // through the change command.
                if(selectedItem == 1){
                    handleSelect(code);
                }
            }
            else
            {
                int newSel = Math.min(Math.max(1, selectedItem + delta), totalLines - 1);
                if(newSel != selectedItem)
                {
                    // Skip the lines between the sound and login options.
                    if(newSel > 1 && newSel < 4)
                    {
                        if(delta > 0){
                            newSel = 4;
                        }
                        else{
                            newSel = 1;
                        }

                        delta *= 3;
                    }
                    selectedItem = newSel;
                    screen.setCursor(selectedItem, selectedItem);
                    selected = true;
                }

                // The list scrolls only when the cursor comes within 2 lines of the top or bottom
                // edge of the view, or not at all when every line fits.
                if(visibleLines >= totalLines){
                    delta = 0;
                }
                else if(delta < 0 && selectedItem - 2 > scrollPos){
                    delta = 0;
                }
                else if(delta > 0 && selectedItem + 2 < (scrollPos + visibleLines)){
                    delta = 0;
                }
            }
        }
        else if(state == STATE_STATS)
        {
            // While a share is in progress, the stats screen does not scroll.
            if(subState != 0){
                delta = 0;
            }
        }

        int newScroll = scrollPos;
        if(totalLines > visibleLines)
        {
            // Clamps the scroll, for example 10 lines with 6 visible, position 3 and step +3 gives
            // min(6, 4) = 4.
            newScroll = Math.min(Math.max(0, scrollPos + delta), totalLines - visibleLines);
        }

        // Redraws only when the view or the cursor really changed.
        if(newScroll != scrollPos || selected)
        {
            scrollPos = newScroll;
            drawList(true);
            render();
        }
    }

    private void setMenuIndex(int index)
    {
        // Works only on a main menu that is fully drawn.
        if(state != 4){
            return;
        }

        // Wraps around: moving up from PLAY selects ABOUT, and moving down from ABOUT selects
        // PLAY.
        if(index < MENU_PLAY){
            index = MENU_ABOUT;
        }
        else if(index > MENU_ABOUT){
            index = MENU_PLAY;
        }

        menuSelection = index;

        drawMainMenu();
        render();
    }

    public int isSelected(int index)
    {
        // Returns 1 for the highlighted main menu row and 0 for any other.
        return index == menuSelection ? 1 : 0;
    }

    public void render()
    {
        // For example, a request started at t is reported as timed out on the first render after t
        // + 60000 ms, and its late reply is then dropped.
        if(requestStart > 0 && (requestStart + TIMEOUT_MS) < System.currentTimeMillis())
        {
            displayText = "|Timed out talking to server.";
            requestStart = 0;
            state = STATE_MESSAGE;
            subState = 0;
            scrollPos = 0;
            listMode = true;
            refreshPending = true;
            requestPending = false;
        }

        // During a slide, each render only repaints; once the screen stops shaking, the soft keys
        // for the new state are added.
        if(transitioning)
        {
            screen.repaint();
            screen.serviceRepaints();

            if(!screen.shaking)
            {
                transitioning = false;
                if(state == 4)
                {
                    screen.addCommand(screen.selectCommand);
                    screen.addCommand(screen.exitCommand);
                }
                else if(state == STATE_OPTIONS)
                {
                    screen.addCommand(screen.changeCommand);
                    screen.addCommand(screen.backCommand);
                }
                else if(state == STATE_STATS)
                {
                    screen.addCommand(screen.shareCommand);
                    screen.addCommand(screen.backCommand);
                }
                else
                {
                    screen.addCommand(screen.backCommand);
                }
            }
        }
        else if(processing == false)
        {
            // Lets an unfinished drawing routine settle before the message screen is redrawn.
            waitForState();

            if(refreshPending)
            {
                refreshPending = false;
                showMessage();
            }
            else if((state == STATE_MESSAGE || state == STATE_STATS)
              && displayText.endsWith("..."))
            {
                // A waiting text such as "Sending request|..." gains one more dot on every fourth
                // render.
                frameCounter++;

                if(frameCounter > 3)
                {
                    displayText += ".";
                    frameCounter = 0;
                    drawList(true);
                }
            }

            switch(state)
            {
                case 2:
                    // The splash ends 4000 ms after the time recorded by drawLogo.
                    long delta = System.currentTimeMillis() - lastFrameTime;

                    // Activates main menu
                    if(delta > SPLASH_DELAY * 1000){
                        showMainMenu(false);
                    }

                    break;
                default:
                    // Push pending drawing to the screen.
                    if(repaintNeeded)
                    {
                        repaintNeeded = false;
                        screen.repaint();
                        screen.serviceRepaints();
                    }

                    break;
            }
        }

        // Clears the flag even after a transition branch.
        processing = false;
    }

    //  draw the backdrop for the MobilePet Main Menu
    private void drawBackground()
    {
        // On low-memory devices the screen's own resources are released before the four menu
        // images are loaded.
        if(!game.highMemory){
            screen.release();
            System.gc();
        }

        try
        {
            // Each image is loaded only if it is missing, so images kept on high-memory devices
            // are reused; a load failure is only printed.
            if(backgroundImage == null)
                backgroundImage = Image.createImage("/bgStatus.png");
            if(pointerImage == null)
                pointerImage = Image.createImage("/pointer.png");
            if(titleImage == null)
                titleImage = Image.createImage("/title.png");
            if(statusImage == null)
                statusImage = Image.createImage("/pStatus.png");
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        screen.drawScreenFrame(zalveNor.SCREEN_WIDTH, zalveNor.SCREEN_HEIGHT);

        // The main menu is not a list, so arrow keys move the selection.
        listMode = false;
    }

    //  draw the actual MobilePet Main Menu
    private void drawMainMenu()
    {
        // Holds state 3 while drawing so input waits, then sets 4 at the end; backgroundImage must
        // already be loaded by drawBackground.
        state = 3;

        // Centres the menu area on larger screens, for example a 240 px wide screen with a 176 px
        // SCREEN_WIDTH gives menuX 32 and width 176.
        int menuX = Math.max(0, (screenWidth - zalveNor.SCREEN_WIDTH) / 2);
        int menuY = Math.max(0, (screenHeight - zalveNor.SCREEN_HEIGHT) / 2);
        int menuWidth = Math.min(zalveNor.SCREEN_WIDTH, screenWidth);
        int menuHeight = Math.min(zalveNor.SCREEN_HEIGHT, screenHeight);

        int baseX = menuX + (menuWidth - backgroundImage.getWidth()) / 2;
        int baseY = menuY + (menuHeight - backgroundImage.getHeight()) / 2;

        graphics.setClip(menuX, menuY, menuWidth, menuHeight);
        graphics.setColor(0xCCEE11);
        graphics.fillRect(menuX, menuY, menuWidth, menuHeight);
        //Draw the central background of the menu
        graphics.setClip(baseX, baseY, backgroundImage.getWidth(), backgroundImage.getHeight());
        graphics.drawImage(backgroundImage, baseX, baseY, Graphics.TOP | Graphics.LEFT);

        // Paint central head
        int headX = (screenWidth - titleImage.getWidth()) / 2;
        int headY = menuY + menuHeight / 2 - (menuHeight - titleImage.getHeight()) / 2;

        // On short screens the title sits near the top: 4 px at 128 px or less, and for example 4
        // + (140 - 128) / 2 = 10 px at 140 px.
        if(screenHeight <= 128){
            headY = 4;
        }
        else if(screenHeight < 144){
            headY = 4 + (screenHeight - 128) / 2;
        }

        graphics.setClip(headX, headY, titleImage.getWidth(), titleImage.getHeight());
        graphics.drawImage(titleImage, headX, headY, Graphics.TOP | Graphics.LEFT);

        // Paint central menu
        screen.setFont(3, 4);
        screen.spacing = 3;
        screen.setCursor(menuSelection - 1, menuSelection - 1);
        // Allows 8 characters of width and 5 rows for the menu, placed right of centre.
        int dialogWidth = screen.glyphWidths[3] * 8;
        int dialogHeight = (screen.glyphHeights[3] + screen.spacing) * 5;
        int dialogX = baseX + (backgroundImage.getWidth() / 2) + 8 + 8;
        int dialogY = menuY + menuHeight / 2 + screen.glyphHeights[3] + 12;

        // When the box would pass the right edge, it is moved left to fit 7 characters inside the
        // menu area.
        if(dialogX + dialogWidth + 2 > menuX + menuWidth){
            dialogX = menuX + menuWidth - screen.glyphWidths[3] * 7 - 8;
        }
        // When the box would pass the bottom edge, the rows are packed with 1 px spacing and the
        // box is aligned to the bottom.
        if(dialogY + dialogHeight > menuY + menuHeight)
        {
            screen.spacing = 1;
            dialogHeight = (screen.glyphHeights[3] + screen.spacing) * 5;
            dialogY = menuY + menuHeight - dialogHeight - 2;
        }

        screen.drawText("PLAY|OPTIONS|STATS|HELP|ABOUT",
          dialogX, dialogY, dialogWidth, dialogHeight, 0, 0);

        // The pointer moves one row height per entry; for example, a 10 px glyph height with
        // spacing 3 and STATS selected gives an offset of -1 + 13 * 2 = 25.
        int pointerY = screen.spacing + screen.glyphHeights[3];
        int offset = -1 + pointerY * (menuSelection - 1);

        //Paint the cursor
        graphics.setClip(dialogX - 8 - 1, dialogY + offset, 8, 8);
        graphics.drawImage(pointerImage, dialogX - 8 - 1, dialogY + offset, Graphics.TOP | Graphics.LEFT);

        // The status image is placed left of the menu, aligned to its bottom, and the clip shows
        // only the left half of the image's width.
        dialogX = dialogX - statusImage.getWidth();
        dialogY = dialogY + dialogHeight - statusImage.getHeight();

        //Paint the pig status image
        graphics.setClip(dialogX, dialogY, statusImage.getWidth() / 2, statusImage.getHeight());
        graphics.drawImage(statusImage, dialogX, dialogY, Graphics.TOP | Graphics.LEFT);
        repaintNeeded = true;
        state = 4;
    }

    private void resetState()
    {
        // Ends the menu session; on low-memory devices the images and forms are dropped and are
        // rebuilt the next time they are needed.
        waitForState();

        state = 3;
        listMode = false;

        if(!game.highMemory)
        {
            backgroundImage = null;
            pointerImage = null;
            titleImage = null;
            statusImage = null;

            screen.release();
            loginNameField = null;
            passwordField = null;
            loginForm = null;
            textField = null;
            inputForm = null;
        }

        System.gc();
    }

    private void drawList(boolean highlight)
    {
        // Sets state to 3 while drawing and then restores it, so a concurrent waitForState waits
        // for the text to be drawn.
        int tmpState = state;
        state = 3;

        graphics.setColor(0, 0, 0);
        graphics.setClip(listX, listY, listWidth, listHeight);
        graphics.fillRect(listX, listY, listWidth, listHeight);

        screen.setFont(0, 1);
        // The scroll bar is drawn only when highlight is true, before the text from line
        // scrollPos.
        if(highlight){
            screen.drawScrollBar(totalLines, visibleLines, scrollPos, listX, listY,
              listWidth, listHeight);
        }
        screen.drawText(displayText, listX, listY, listWidth, listHeight, scrollPos, textAlign);

        repaintNeeded = true;
        state = tmpState;
    }

    private void drawPanel(String title, boolean drawBox)
    {
        // Clears the menu area black, adds a title bar when a title is given, and sets the list
        // rectangle inside the panel.
        int menuX = Math.max(0, (screenWidth - zalveNor.SCREEN_WIDTH) / 2);
        int menuY = Math.max(0, (screenHeight - zalveNor.SCREEN_HEIGHT) / 2);
        int menuWidth = Math.min(zalveNor.SCREEN_WIDTH, screenWidth);
        int menuHeight = Math.min(zalveNor.SCREEN_HEIGHT, screenHeight);

        graphics.setColor(0, 0, 0);
        graphics.setClip(menuX, menuY, menuWidth, menuHeight);
        graphics.fillRect(menuX, menuY, menuWidth, menuHeight);

        if(title.length() > 0)
        {
            screen.drawTitledBar(menuX, menuY, menuWidth, LINE_HEIGHT, title);
        }

        if(drawBox)
        {
            int textY = menuY + LINE_HEIGHT;
            int textHeight = menuHeight - LINE_HEIGHT;

            // For example, with a 176 × 160 menu area, the list is 164 px wide and 141 px high,
            // which is 11 visible lines at a 12 px glyph height.
            listX = menuX + SECTION_SPACING * 3;
            listWidth = menuWidth - 2 * SECTION_SPACING * 2 - 8;
            listY = textY + SECTION_SPACING * 3;
            listHeight = textHeight - SECTION_SPACING * 2 * 3;
            visibleLines = listHeight / screen.glyphHeights[0];

            screen.drawPanel(menuX, textY, menuWidth, textHeight, true);
        }
    }

    //  draw and scroll the actual HELP screen
    private void showHelp()
    {
        // Like the other screens, it holds state 3 while drawing and sets the final state last.
        state = 3;
        drawPanel("HELP", true);
        setupMenu();

        displayText = helpText;
        textAlign = 0;

        listMode = true;
        // Counts wrapped lines so that scrollList knows how far the help text can scroll.
        totalLines = screen.wrapText(displayText, listX, listY, listWidth, listHeight);
        drawList(true);
        repaintNeeded = true;
        state = 5;
    }

    //  draw and scroll the actual ABOUT screen
    private void showAbout()
    {
        state = 3;
        drawPanel("ABOUT", true);
        setupMenu();

        displayText = aboutText;

        textAlign = 1;
        listMode = true;
        totalLines = screen.wrapText(displayText, listX, listY, listWidth, listHeight);
        // Prepends half the spare lines as empty '|' lines, for example 11 visible lines and 5
        // text lines give 3.
        int lines = Math.max(0, (visibleLines - totalLines) / 2);
        padding = "";
        for(int i = 0; i < lines; i++){
            padding += "|";
        }
        displayText = padding + displayText;
        // Wraps the text again, so that totalLines includes the padding lines.
        totalLines = screen.wrapText(displayText, listX, listY, listWidth, listHeight);
        drawList(true);
        repaintNeeded = true;
        state = STATE_ABOUT;
    }

    private void buildStatusText()
    {
        String prefix = "";
        StringBuffer sb = new StringBuffer(256);
        // Width of the list in characters; padLabel uses it to fill the space between each label
        // and its value.
        int w = listWidth / screen.glyphWidths[0];

        // The line order fixes the option indexes: 0 header, 1 sound, 2 blank, 3 header, 4 login
        // and 5 pet name.
        sb.append("--- General ---|");

        if(!game.soundSupported){
            prefix = "n/a";
        }
        else{
            prefix = game.soundEnabled ? "On" : "Off";
        }

        sb.append(screen.padLabel("Sound:", prefix, w, ' ') + "|");
        sb.append("|--- Online ---|");
        sb.append(screen.padLabel("Login:", game.pigScreen.loginName, w, ' ') + "|");

        sb.append(screen.padLabel("Pet Name:", game.petName, w, ' ') + "|");

        displayText = sb.toString();
    }

    //  draw the actual OPTIONS screen
    private void showOptions()
    {
        state = 3;
        drawPanel("OPTIONS", true);
        int spaces = Math.max(0, (listWidth - (13 * screen.glyphWidths[0])) / screen.glyphWidths[0]);
        padding = "";
        for(int i = 0; i < spaces; i++){
            padding += " ";
        }
        buildStatusText();

        textAlign = 1;
        listMode = true;
        totalLines = screen.wrapText(displayText, listX, listY, listWidth, listHeight);
        // Short lists are spread over the panel; for example, 6 lines in 11 at 12 px get 12 * 4 /
        // 6 = 8 px of spacing and a top offset of (141 - 120) / 2 = 10.
        if(totalLines < visibleLines)
        {
            int spacing = screen.glyphHeights[0] * (visibleLines - totalLines - 1) / totalLines;
            int offset = (listHeight - ((screen.glyphHeights[0] + spacing) * totalLines)) / 2;
            listY += offset;
            listHeight -= offset;
            screen.spacing = spacing;
            buildStatusText();
        }
        else
        {
            screen.spacing = 0;
        }

        // Highlights the cursor line that selectedItem points to before the list is drawn.
        screen.setCursor(selectedItem, selectedItem);
        drawList(true);
        repaintNeeded = true;
        state = STATE_OPTIONS;
    }

    private void showMessage()
    {
        // Keeps the caller's state, so the prompt and reply screens stay in whatever state they
        // were shown under.
        int savedState = state;

        drawPanel(titleText, true);
        setupMenu();

        textAlign = 1;
        listMode = true;

        // A reply image is drawn in a frame in the reply's colours at the top, and the text area
        // shrinks below it, for example an image 40 px high moves listY down by 46.
        if(request != null && request.getImage() != null)
        {
            Image backdrop = request.getImage();

            graphics.setClip(listX - 1, listY - 1, listWidth + 8, backdrop.getHeight() + 6);
            graphics.setColor(highlightColor);
            graphics.fillRect(listX, listY,
              listWidth + 8 - 2, backdrop.getHeight() + 3);
            graphics.setColor(shadowColor);
            graphics.drawRect(listX, listY,
              listWidth + 8 - 3, backdrop.getHeight() + 1);
            graphics.setColor(0x38, 0x30, 0x48);
            graphics.fillRect(listX, listY + backdrop.getHeight() + 2,
              listWidth + 8 - 1, 1);
            graphics.fillRect(listX, listY + backdrop.getHeight() + 4,
              listWidth + 8 - 1, 1);
            graphics.fillRect(listX + listWidth + 1, listY - 1, 1, 1);
            graphics.fillRect(listX + listWidth + 8 - 2,
              listY, 1, backdrop.getHeight() + 1);

            graphics.setColor(0x90, 0x88, 0x88);
            graphics.fillRect(listX - 1, listY + backdrop.getHeight() + 3,
              listWidth + 8, 1);

            graphics.fillRect(listX + listWidth + 1, listY + backdrop.getHeight() + 4, 1, 1);
            graphics.setClip(listX + (listWidth + 8 - 1 - backdrop.getWidth()) / 2,
              listY + 1, backdrop.getWidth(), backdrop.getHeight());
            graphics.drawImage(backdrop, listX + (listWidth + 8 - 1 -
              backdrop.getWidth()) / 2, listY + 1, Graphics.TOP | Graphics.LEFT);
            listY += backdrop.getHeight() + SECTION_SPACING * 2 * 3;
            listHeight -= backdrop.getHeight() + SECTION_SPACING * 2 * 3;
            visibleLines = listHeight / screen.glyphHeights[0];
        }

        // Wraps the message after any image so that scrolling uses the smaller area.
        totalLines = screen.wrapText(displayText, listX, listY, listWidth, listHeight);

        drawList(true);
        repaintNeeded = true;
        state = savedState;
    }

    //  draw and scroll the actual STATS screen
    private void showStats()
    {
        // The title depends on subState: a share in progress shows the sharing title, and any
        // other value shows the stats title.
        state = 3;

        if(subState == 1){
            displayText = "SHARING PET";
        }
        else{
            displayText = "PET STATS";
        }

        StringBuffer sb = new StringBuffer(256);

        drawPanel(displayText, true);
        setupMenu();

        textAlign = 1;
        listMode = true;

        // A status message has priority, then the connecting text during a share, and otherwise
        // the stats table.
        if(statusMessage.length() != 0){
            sb.append("||" + statusMessage);
        }
        else if(subState == 1){
            sb.append("||Connecting to scores server|...");
        }
        else
        {
            int averageAge;
            textAlign = 1;

            int w = listWidth / screen.glyphWidths[0];

            // The average is integer division, for example a total of 90 over 4 pets gives 22;
            // with no pets it is 0.
            if(game.petCount > 0){
                averageAge = game.totalAge / game.petCount;
            }
            else{
                averageAge = 0;
            }

            sb.append(screen.padLabel("Pets", Integer.toString(game.petCount), w, '.') + "|");
            sb.append(screen.padLabel("Happy", Integer.toString(game.happyCount), w, '.') + "|");
            sb.append(screen.padLabel("Sad", Integer.toString(game.sadCount), w, '.') + "|");
            sb.append(screen.padLabel("Oldest", Integer.toString(game.oldestAge), w, '.') + "|");
            sb.append(screen.padLabel("Average", Integer.toString(averageAge), w, '.') + "|");
            sb.append(screen.padLabel("Played", Long.toString(game.sessionCount), w, '.') + "|");
        }

        displayText = sb.toString();
        totalLines = screen.wrapText(displayText, listX, listY, listWidth, listHeight);
        // Only the plain table is spread out, for example 6 lines in 11 at 12 px gives (11 - 6) *
        // 12 / 6 = 10 px of spacing.
        if(totalLines < visibleLines && subState == 0 && statusMessage.length() == 0){
            screen.spacing = (visibleLines - totalLines) * screen.glyphHeights[0] / totalLines;
        }

        if(displayText.length() > 0){
            drawList(true);
        }

        repaintNeeded = true;
        state = STATE_STATS;
    }
}
