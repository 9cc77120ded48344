/*
 * Runs a virtual pet's scenes on a shared canvas, drawing into the canvas's back buffer and
 * keeping the pet's stats in the game object. update is the entry point: it applies the decay for
 * the time that has passed to four stats, then sets up the home scene, a death-by-neglect scene or
 * an old-age heaven scene. Each scene has a setup step that loads images and places sprites, and a
 * draw step that paints the scene and then stores its state constant. render is called repeatedly
 * from outside; the rendering flag acts as a lock shared with the command handlers. While paused
 * is set, render shows the new scene once, then unpauses and adds the commands that fit the scene.
 */
package zalvenor;

import java.util.Calendar;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PigScreen implements CommandListener {
    /**
     * State codes held in state. Every draw method sets drawingState while it paints, and render's
     * animation switch has no case for it, so a frame that arrives in the middle of a draw does
     * nothing.
     */
    public static final int drawingState = 1;
    public static final int homeState = 2;
    public static final int bathState = 3;
    public static final int doctorState = 4;
    public static final int playState = 5;
    public static final int eatState = 6;
    public static final int sleepState = 7;
    public static final int heavenState = 8;
    public static final int deadState = 9;
    public static final int statusState = 10;
    public static final int menuNone = 0;
    public static final int menuPrevious = 1;
    public static final int menuNext = 2;
    public static final int menuConfirm = 3;
    /**
     * Age bands that pick the sprite set: ages below 10 load the "pb" images, 10 to 19 load "pa",
     * and 20 and above load "po".
     */
    public static final int lowAgeLimit = 10;
    public static final int midAgeLimit = 20;
    private final int iconSize = 16;
    private final int cellSize = 16;
    public String loginName = "";
    public String password = "";
    public String subtitle = "";
    public String footer = "";
    /**
     * These four are taken from the game's canvas once, in the constructor; graphics is the canvas
     * back buffer, and what is drawn there appears only on the next repaint.
     */
    private zalveNor game;
    private PetScreen canvas;
    private int screenWidth;
    private int screenHeight;
    private Graphics graphics;
    /**
     * Set by every draw method that paints, and cleared by render once it has repainted.
     */
    private boolean needsRepaint = false;
    /**
     * True from a scene change until the first render shows the scene. While it is true, commands
     * and keys are ignored.
     */
    private boolean paused = false;
    /**
     * Lock flag: tryLock sets it, and render and the scene-change handlers clear it when they
     * finish.
     */
    private boolean rendering = false;
    private int state = drawingState;
    /**
     * Scroll step for canvas.scrollBy, chosen when a scene is entered and passed in negated form.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private Image backgroundImage;
    private Image iconsImage;
    private Image petImage;
    private Image roomImage;
    private Image bathImage;
    private Image crossImage;
    private Image eatBackgroundImage;
    private Image playBackgroundImage;
    private Image furnitureImage;
    private Image ivImage;
    private Image webImage;
    /**
     * Top-left corner of the scene's area, computed by each setup method; ill pets use the fixed
     * screen size in place of the image size.
     */
    private int originY;
    private int originX;
    /**
     * advanceAnimation redraws only once frameCounter is above frameLimit. With a limit of 1 the
     * counter goes 1, then 2, so there is one redraw every second call; with a limit of 0 there is
     * a redraw on every call.
     */
    private int frameCounter;
    private int frameLimit;
    /**
     * Home animation phase from 0 to 3. In phases 2 and 3 the icons of low stats are hidden, and
     * this makes them blink.
     */
    private int animFrame;
    /**
     * Position of the sprite in the heaven and dead scenes, moved by a random step on each redraw.
     */
    private int angelX;
    private int angelY;
    /**
     * Pet position. In the home scene it is absolute screen coordinates; in bath, play and eat it
     * is relative to the origin; in the doctor scene it is relative to the exam table.
     */
    private int spriteX;
    private int spriteY;
    /**
     * When set to 1, a frame of 1 is always followed by frame 0, so the second frame never shows
     * twice in a row.
     */
    private int smallSprite;
    /**
     * Index of the frame shown from the pet image, a horizontal strip of frameCount equal-width
     * frames.
     */
    private int spriteFrame;
    private int frameCount;
    /**
     * Furniture offset from the room image's top-left corner.
     */
    private int furnitureX;
    private int furnitureY;
    private boolean daytime;
    /**
     * Highlighted home action, from 1 to 5, matching the icon indices 0 to 4 plus one.
     */
    private int selection = 1;

    /**
     * The screen size is read once here, so the layout math uses the canvas size at the time of
     * construction.
     */
    public PigScreen(zalveNor game) {
        this.game = game;
        this.canvas = this.game.gameScreen;
        this.screenWidth = this.canvas.width;
        this.screenHeight = this.canvas.height;
        this.graphics = this.canvas.backGraphics;
    }

    public void update() {
        this.canvas.setCursor(-1, -1);
        this.canvas.spacing = 0;
        // State is set to home first; the setup and draw calls below then replace it with the
        // scene actually shown.
        this.state = homeState;
        this.canvas.drawScreenFrame(zalveNor.SCREEN_WIDTH, zalveNor.SCREEN_HEIGHT);
        this.rendering = false;
        ++this.game.sessionCount;
        ++this.game.ticksSinceShare;
        // A pet that was already dead when the previous session ended is replaced by a new one at
        // full stats.
        if (this.game.dead) {
            this.resetStats();
            this.setupHome();
            this.drawHome();
        } else {
            // updateStats can set dead. A health stat at or below zero means death by neglect, and
            // the age roll in rollIllness means death of old age; the second case leaves the
            // health stat above zero, which is how the next branch tells the two apart.
            this.updateStats();
            if (this.game.dead && this.game.stats[0] <= 0L) {
                this.setupDead();
                this.drawDead();
            } else if (this.game.dead) {
                this.setupHeaven();
                this.drawHeaven();
            } else {
                this.setupHome();
                this.drawHome();
            }
        }

        // screenState and menuScreen are read by code outside this class. The menu is dropped only when
        // highMemory is off, and restartGame rebuilds it in that case.
        this.canvas.screenState = PetScreen.SCREEN_INFO;
        if (!this.game.highMemory) {
            this.game.menuScreen = null;
        }

        System.gc();
        // Paused makes the next render paint this scene and add its commands before any key or
        // command is handled.
        this.paused = true;
        this.canvas.scrollBy(-1, 0);
    }

    /**
     * An interruption ends the wait early and is otherwise ignored.
     */
    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (Exception e) {
        }

    }

    private void save() {
        this.game.saveGame();
    }

    /**
     * The commands are removed before saving and releasing images, so no handler can run against
     * images that are being released. The lock is taken before the release, as the other scene
     * changes do, so a frame that is still drawing keeps its images until it ends.
     */
    private void restartGame() {
        // Music stops before the save so that none keeps playing once the menu is shown.
        this.game.stopMusic();
        this.canvas.removeCommand(this.canvas.menuCommand);
        this.canvas.removeCommand(this.canvas.okCommand);
        this.canvas.removeCommand(this.canvas.backCommand);
        this.canvas.removeCommand(this.canvas.selectCommand);
        this.save();
        this.tryLock();
        this.releaseImages();
        // When highMemory is on, the existing menu is reused and must still be set.
        if (!this.game.highMemory) {
            this.game.menuScreen = new MenuController(this.game);
            this.game.menuScreen.prepare(false);
        }

        // The menu object exists in both branches here: either it was kept, or it was just
        // rebuilt.
        this.game.menuScreen.showMainMenu(true);
    }

    /**
     * Wraps inside 1 to 5: from 5 a step of +1 gives 6, which becomes 1, and from 1 a step of -1
     * gives 0, which becomes 5. Outside the home scene this does nothing.
     */
    private void changeSelection(int step) {
        if (this.state == homeState) {
            this.selection += step;
            if (this.selection < 1) {
                this.selection = 5;
            } else if (this.selection > 5) {
                this.selection = 1;
            }

            // render is not paused here, so it goes through advanceAnimation, and the needsRepaint
            // flag set by drawHome makes the new highlight appear at once.
            this.drawHome();
            this.render();
        }

    }

    private void onRestartCommand() {
        this.restartGame();
    }

    /**
     * Holds the lock from tryLock until the end, so render cannot paint a scene that is only half
     * built.
     */
    private void onActionCommand() {
        this.canvas.removeCommand(this.canvas.menuCommand);
        this.canvas.removeCommand(this.canvas.selectCommand);
        this.game.stopMusic();
        this.tryLock();
        this.releaseImages();
        // From state 7 a new pet is started and the home scene shown. Otherwise the selection
        // picks the scene: 1 doctor, 2 eat, 3 play, 4 bath, 5 status. Each choice also sets its
        // own scroll step.
        if (this.state == sleepState) {
            this.resetStats();
            this.setupHome();
            this.drawHome();
            this.offsetX = -1;
            this.offsetY = 0;
        } else if (this.selection == 1) {
            this.setupDoctor();
            this.drawDoctor();
            this.offsetX = 1;
            this.offsetY = 0;
        } else if (this.selection == 2) {
            this.setupEat();
            this.drawEat();
            this.offsetX = 0;
            this.offsetY = -1;
        } else if (this.selection == 3) {
            this.setupPlay();
            this.drawPlay();
            this.offsetX = 0;
            this.offsetY = 1;
        } else if (this.selection == 4) {
            this.setupBath();
            this.drawBath();
            this.offsetX = -1;
            this.offsetY = 0;
        } else {
            this.setupStatus();
            this.drawStatus();
            this.offsetX = 1;
            this.offsetY = 1;
        }

        // The new scene stays paused until render has shown it and added its commands; the canvas
        // scrolls by the negated step, for example (-1, 0) for the doctor scene.
        this.paused = true;
        this.canvas.scrollBy(-this.offsetX, -this.offsetY);
        this.rendering = false;
    }

    /**
     * Returns home from any action scene. The scroll reuses the offsets that were stored when that
     * scene was entered.
     */
    private void onSkipCommand() {
        this.game.stopMusic();
        this.canvas.removeCommand(this.canvas.skipCommand);
        this.tryLock();
        this.releaseImages();
        this.setupHome();
        this.drawHome();
        this.paused = true;
        this.canvas.scrollBy(-this.offsetX, -this.offsetY);
        this.rendering = false;
    }

    /**
     * Commands are matched by reference against the canvas's command objects. The paused check
     * drops commands that arrive during a scene change, before render has added the new scene's
     * set.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (!this.paused) {
            if (command == this.canvas.menuCommand) {
                this.onRestartCommand();
            } else if (command == this.canvas.skipCommand) {
                this.onSkipCommand();
            } else if (command == this.canvas.selectCommand) {
                this.onActionCommand();
            }
        }

    }

    /**
     * The number pad's 2, 4, 6 and 8 move the selection. Any other key is mapped through its MIDP
     * game action.
     */
    public void keyPressed(int keyCode, int gameAction) {
        if (!this.paused) {
            switch(keyCode) {
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                    this.changeSelection(-1);
                    break;
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                    this.changeSelection(1);
                    break;
                default:
                    switch(gameAction) {
                        case Canvas.UP:
                        case Canvas.LEFT:
                            this.changeSelection(-1);
                            break;
                        case 3:
                        case 4:
                        case 7:
                        default:
                            break;
                        case Canvas.RIGHT:
                        case Canvas.DOWN:
                            this.changeSelection(1);
                            break;
                        case Canvas.FIRE:
                            // FIRE opens the selected action from home (state 2) or from state 7.
                            // The death scenes (8 and 9) offer only Menu, so it does nothing there.
                            // Anywhere else, it returns home as the Skip command does.
                            if (this.state == heavenState || this.state == deadState) {
                                break;
                            } else if (this.state != homeState && this.state != sleepState) {
                                // The key path goes through commandAction with a null displayable,
                                // so it passes the same paused check as a softkey press.
                                this.commandAction(this.canvas.skipCommand, null);
                            } else {
                                this.commandAction(this.canvas.selectCommand, null);
                            }
                    }
            }
        }

    }

    /**
     * States 1 and 7 have no case here and leave the name empty, so no music starts for them.
     */
    public void playStateSound() {
        String scene = "";
        switch(this.state) {
            case homeState:
                if (this.daytime) {
                    scene = "day";
                } else {
                    scene = "night";
                }
                break;
            case bathState:
                scene = "bath";
                break;
            case doctorState:
                scene = "doctor";
                break;
            case playState:
                scene = "play";
                break;
            case eatState:
                scene = "eat";
                break;
            case heavenState:
                scene = "heaven";
                break;
            case deadState:
                scene = "dead";
                break;
            case statusState:
                scene = "status";
        }

        // The reference check works because a state with no case keeps the same "" literal it was
        // given at the start.
        if (scene != "") {
            this.game.playMusic(scene, -1, -1L, true);
        }

    }

    /**
     * The first successful call after a setup paints the scene, unpauses, and adds the commands
     * that fit the state. Later calls only advance the animation. If tryLock fails after its wait,
     * the frame is skipped and the lock is left to its holder.
     */
    public void render() {
        if (this.tryLock()) {
            if (this.paused) {
                this.canvas.repaint();
                this.canvas.serviceRepaints();
                // While the canvas is shaking, the scene stays paused, so later calls keep
                // repainting until the shaking stops; only then are the commands added.
                if (!this.canvas.shaking) {
                    this.paused = false;
                    if (this.state == homeState || this.state == sleepState) {
                        this.canvas.addCommand(this.canvas.menuCommand);
                        this.canvas.addCommand(this.canvas.selectCommand);
                    } else if (this.state == heavenState || this.state == deadState) {
                        this.canvas.addCommand(this.canvas.menuCommand);
                    } else {
                        this.canvas.addCommand(this.canvas.skipCommand);
                    }

                    this.playStateSound();
                }
            } else {
                // Each scene state is listed, so only drawingState skips the animation step.
                switch(this.state) {
                    case homeState:
                    case bathState:
                    case doctorState:
                    case playState:
                    case eatState:
                    case sleepState:
                    case heavenState:
                    case deadState:
                    case statusState:
                        this.advanceAnimation();
                        // Draw methods, including the ones that changeSelection calls, set this
                        // flag; the repaint runs once for each draw, not once for each call.
                        if (this.needsRepaint) {
                            this.needsRepaint = false;
                            this.canvas.repaint();
                            this.canvas.serviceRepaints();
                        }
                }
            }

            this.rendering = false;
        }
    }

    /**
     * Counts render calls and redraws the current scene each time the counter passes frameLimit,
     * using the rule described at that field.
     */
    private void advanceAnimation() {
        ++this.frameCounter;
        if (this.frameCounter > this.frameLimit) {
            this.frameCounter = 0;
            switch(this.state) {
                case homeState:
                    // The phase cycles 0, 1, 2, 3, and the icon blink in drawHome depends on it.
                    this.animFrame = (this.animFrame + 1) % 4;
                    this.drawHome();
                    break;
                case bathState:
                    this.drawBath();
                    break;
                case doctorState:
                    this.drawDoctor();
                    break;
                case playState:
                    this.drawPlay();
                    break;
                case eatState:
                    this.drawEat();
                    break;
                // Status and state 7 are never redrawn by the animation.
                case sleepState:
                default:
                    break;
                case heavenState:
                    // Java's remainder keeps the sign of the dividend, so nextInt() % 2 is -1, 0
                    // or 1, and the sprite drifts by at most one pixel on each axis per redraw.
                    this.angelX += this.game.random.nextInt() % 2;
                    this.angelY += this.game.random.nextInt() % 2;
                    this.drawHeaven();
                    break;
                case deadState:
                    this.angelX += this.game.random.nextInt() % 2;
                    this.angelY += this.game.random.nextInt() % 2;
                    this.drawDead();
                    break;
                case statusState:
            }
        }

    }

    /**
     * The images are kept when highMemory is set. Otherwise every scene image is dropped together
     * with the canvas cache, so the next setup must load all it draws.
     */
    private void releaseImages() {
        // When highMemory is set, the images stay loaded, and a setup that loads nothing new keeps
        // drawing what is already there.
        if (!this.game.highMemory) {
            this.backgroundImage = null;
            this.iconsImage = null;
            this.petImage = null;
            this.roomImage = null;
            this.bathImage = null;
            this.crossImage = null;
            this.ivImage = null;
            this.webImage = null;
            this.eatBackgroundImage = null;
            this.furnitureImage = null;
            this.playBackgroundImage = null;
            this.canvas.release();
        }

        // Runs in both cases, after the references are cleared, so the memory can be reclaimed
        // before the next setup loads images.
        System.gc();
    }

    // Waits up to 50 x 10 ms for a running render to finish, then takes the lock.
    private boolean tryLock() {
        int attempts = 50;
        boolean acquired = false;

        // Sleeps in 10 ms steps and gives up after 50 of them, about half a second.
        while(this.rendering && attempts > 0) {
            --attempts;
            this.sleep(10);
        }

        // If the render is still running after the wait, the method returns false and leaves the
        // flag as it is, so the caller draws nothing.
        if (!this.rendering) {
            this.rendering = true;
            acquired = true;
        }

        return acquired;
    }

    /**
     * All four stats go to 100 and their timestamps to the same start time, so the next
     * updateStats finds zero whole hours passed for each of them.
     */
    private void resetStats() {
        this.game.dead = false;
        this.game.startTime = System.currentTimeMillis();

        for(int index = 0; index < 4; ++index) {
            this.game.stats[index] = 100L;
            this.game.statTimes[index] = this.game.startTime;
        }

        this.game.age = 0L;
        // The pet counter is raised and the game saved at once, so the new pet is kept even if the
        // session ends before another save.
        ++this.game.petCount;
        this.game.saveGame();
    }

    // Applies the hourly decay of every stat since its last refresh and ages the pet by one per 24 hours.
    private void updateStats() {
        long previousAge = this.game.age;
        // Each timer moves forward only by the whole hours (or two-hour periods) it used, so the
        // leftover minutes carry into the next call.
        long now = System.currentTimeMillis();
        long hourMillis = 3600000L;
        long hoursAlive = (now - this.game.startTime) / hourMillis;
        long hoursSinceBath = (now - this.game.statTimes[3]) / hourMillis;
        long hoursSinceDoctor = (now - this.game.statTimes[0]) / hourMillis;
        long hoursSinceMeal = (now - this.game.statTimes[1]) / hourMillis;
        long hoursSincePlay = (now - this.game.statTimes[2]) / hourMillis;
        // Age is counted in whole days from the start time: 50 hours give age 2.
        this.game.age = hoursAlive / 24L;
        // The record is taken before the clamp, so oldestAge can exceed 100.
        if (this.game.age > this.game.oldestAge) {
            this.game.oldestAge = (int)this.game.age;
            this.game.oldestName = this.game.petName;
        }

        if (this.game.age < 0L) {
            this.game.age = 0L;
        } else if (this.game.age > 100L) {
            this.game.age = 100L;
        }

        // Five hours without a bath take 10 from stat 3. If stat 3 is then below zero, stat 0 also
        // loses 5 / 2 = 2.
        if (hoursSinceBath > 0L) {
            this.game.statTimes[3] += hoursSinceBath * hourMillis;
            this.game.stats[3] -= (int)hoursSinceBath * 2;
            if (this.game.stats[3] < 0L) {
                this.game.stats[0] -= hoursSinceBath / 2L;
            }
        }

        // This timer counts two-hour periods. Five hours give 2 periods: stat 0 loses 2, the timer
        // moves 4 hours, and the fifth hour carries over. A single hour changes nothing.
        if (hoursSinceDoctor > 0L) {
            int periods = (int)hoursSinceDoctor / 2;
            this.game.statTimes[0] += periods * 2 * hourMillis;
            this.game.stats[0] -= periods;
        }

        // Three hours without a meal take 12 from stat 1. If stat 1 is then negative, stat 0 loses
        // another 3.
        if (hoursSinceMeal > 0L) {
            this.game.statTimes[1] += hoursSinceMeal * hourMillis;
            this.game.stats[1] -= (int)hoursSinceMeal * 4;
            if (this.game.stats[1] < 0L) {
                this.game.stats[0] -= hoursSinceMeal;
            }
        }

        // Six hours take 18 from stat 2. If stat 2 is then negative, stat 0 loses 6 / 4 = 1. None
        // of the stats are clamped at zero here.
        if (hoursSincePlay > 0L) {
            this.game.statTimes[2] += hoursSincePlay * hourMillis;
            this.game.stats[2] -= (int)hoursSincePlay * 3;
            if (this.game.stats[2] < 0L) {
                this.game.stats[0] -= hoursSincePlay / 4L;
            }
        }

        // Stat 0 at or below zero means death by neglect. Otherwise the old-age roll happens only
        // on a call where the age in days has changed, not on every call.
        if (this.game.stats[0] <= 0L) {
            this.game.dead = true;
            ++this.game.sadCount;
        } else if (this.game.age != previousAge) {
            this.rollIllness();
        }

        if (this.game.dead) {
            this.game.totalAge = (int)(this.game.totalAge + this.game.age);
            // A minDeathAge of 0 counts as "no record yet", so any death age replaces it.
            if (this.game.age < this.game.minDeathAge || this.game.minDeathAge == 0) {
                this.game.minDeathAge = (int)this.game.age;
            }
        }

    }

    private void rollIllness() {
        // Beyond age 25 there is a one-in-eight chance of a peaceful death each time the age
        // changes. Stat 0 stays above zero, so update shows the heaven scene.
        if (this.game.age > 25L && Math.abs(this.game.random.nextInt()) % 8 == 0) {
            this.game.dead = true;
            ++this.game.happyCount;
        }

    }

    /**
     * Returns 1 or 0 so that drawHome can add it to an icon row number: row 6 draws the
     * highlighted cell, row 5 the plain one.
     */
    private int isSelected(int item) {
        int selected = 0;
        if (this.selection == item) {
            selected = 1;
        }

        return selected;
    }

    /**
     * When loading fails, the stack trace is printed and null is returned; the draw methods test
     * their images for null before drawing.
     */
    private Image loadImage(String path) {
        Image image = null;

        try {
            image = Image.createImage(path);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    private void setupHome() {
        this.updateDaylight();
        this.frameCounter = 0;
        this.frameLimit = 1;
        this.animFrame = 0;
        // The 128-pixel-wide scene area is centred. Its top is clamped at 0 on screens shorter
        // than 128.
        this.originX = (this.screenWidth - 128) / 2;
        this.originY = Math.max((this.screenHeight - 128) / 2, 0);
        this.roomImage = this.loadImage("/bgHome.png");
        this.iconsImage = this.loadImage("/icons.png");
        // At night the bed is loaded as furniture. By day, only the youngest band loads the TV
        // below.
        if (this.daytime) {
            this.backgroundImage = this.loadImage("/bgDay.png");
        } else {
            this.backgroundImage = this.loadImage("/bgNight.png");
            this.furnitureImage = this.loadImage("/bed.png");
            this.furnitureX = 67;
            this.furnitureY = 111;
        }

        // About one home entry in 100 shows a web, and only when webCount is not zero. webFlags
        // stores which of the three webs have been seen as the values 1, 2 and 4: for example,
        // flags of 5 with web 2 give 7, and the checks keep a web from being added twice.
        if (this.game.webCount != 0L && Math.abs(this.game.random.nextInt()) % 100 == 1) {
            int webNumber = 1 + Math.abs(this.game.random.nextInt()) % 3;
            if (webNumber == 3 && this.game.webFlags < 4L) {
                this.game.webFlags += 4L;
            }

            if (webNumber == 2 && (this.game.webFlags == 0L || this.game.webFlags == 1L || this.game.webFlags == 4L || this.game.webFlags == 5L)) {
                this.game.webFlags += 2L;
            }

            if (webNumber == 1 && (this.game.webFlags == 0L || this.game.webFlags % 2L == 0L)) {
                ++this.game.webFlags;
            }

            this.webImage = this.loadImage("/web" + webNumber + ".png");
        }

        // Home sprites have two frames and start on frame 1.
        this.smallSprite = 0;
        this.spriteFrame = 1;
        this.frameCount = 2;
        if (this.daytime) {
            if (this.game.age < lowAgeLimit) {
                this.petImage = this.loadImage("/pbHome.png");
                this.furnitureImage = this.loadImage("/tv.png");
                this.furnitureX = 29;
                this.furnitureY = 111;
                // The youngest pet stands 71 to 104 pixels from the room's left edge, the random
                // part being 0 to 33, and 126 pixels below its top.
                this.spriteX = (this.screenWidth - this.roomImage.getWidth()) / 2 + 71 + Math.abs(this.game.random.nextInt()) % 34;
                this.spriteY = (this.screenHeight - this.roomImage.getHeight()) / 2 + 126;
            } else if (this.game.age < midAgeLimit) {
                this.petImage = this.loadImage("/paHome.png");
                // The older bands centre one frame, half the two-frame strip, and then add a
                // random shift of -39 to 39 pixels.
                this.spriteX = (this.screenWidth - this.petImage.getWidth() / 2) / 2 + this.game.random.nextInt() % 40;
                this.spriteY = (this.screenHeight - this.roomImage.getHeight()) / 2 + 106;
            } else {
                this.petImage = this.loadImage("/poHome.png");
                this.spriteX = (this.screenWidth - this.petImage.getWidth() / 2) / 2 + this.game.random.nextInt() % 40;
                this.spriteY = (this.screenHeight - this.roomImage.getHeight()) / 2 + 106;
            }
        } else if (this.game.age < lowAgeLimit) {
            this.petImage = this.loadImage("/pbSleep.png");
            this.spriteX = (this.screenWidth - this.roomImage.getWidth()) / 2 + 110;
            this.spriteY = (this.screenHeight - this.roomImage.getHeight()) / 2 + 125;
        } else if (this.game.age < midAgeLimit) {
            this.petImage = this.loadImage("/paSleep.png");
            this.spriteX = (this.screenWidth - this.roomImage.getWidth()) / 2 + 115;
            this.spriteY = (this.screenHeight - this.roomImage.getHeight()) / 2 + 131;
        } else {
            this.petImage = this.loadImage("/poSleep.png");
            this.spriteX = (this.screenWidth - this.roomImage.getWidth()) / 2 + 112;
            this.spriteY = (this.screenHeight - this.roomImage.getHeight()) / 2 + 122;
        }

        // An ill pet moves everything up by 46 and left by 24. drawRoomBackground raises the
        // backdrop by the same 46, so the scene stays lined up.
        if (this.game.ill) {
            this.spriteY -= 46;
            this.spriteX -= 24;
            this.furnitureX -= 24;
            this.furnitureY -= 46;
        }

        // Keeps one frame within 2 pixels of either screen edge. On a 128-wide screen with a
        // 30-pixel frame, a spriteX of 110 becomes 128 - 2 - 30 = 96.
        if (this.spriteX < 2) {
            this.spriteX = 2;
        }

        if (this.spriteX + this.petImage.getWidth() / this.frameCount > this.screenWidth - 2) {
            this.spriteX = this.screenWidth - 2 - this.petImage.getWidth() / this.frameCount;
        }

        this.canvas.drawScreenFrame(zalveNor.SCREEN_WIDTH, zalveNor.SCREEN_HEIGHT);
    }

    private void drawHome() {
        this.state = drawingState;
        this.drawRoomBackground();
        if (this.furnitureImage != null) {
            // Every drawImage in this class uses anchor 20, which is TOP|LEFT in MIDP, so the
            // coordinates are top-left corners; each is clipped first to the area of the piece.
            this.graphics.setClip((this.screenWidth - this.roomImage.getWidth()) / 2 + this.furnitureX, (this.screenHeight - this.roomImage.getHeight()) / 2 + this.furnitureY, this.furnitureImage.getWidth(), this.furnitureImage.getHeight());
            this.graphics.drawImage(this.furnitureImage, (this.screenWidth - this.roomImage.getWidth()) / 2 + this.furnitureX, (this.screenHeight - this.roomImage.getHeight()) / 2 + this.furnitureY, 20);
        }

        if (this.webImage != null) {
            // The web hangs from the room's top-right corner. That corner is pulled in to the
            // screen's right edge and down to 0 when the room is larger than the screen.
            this.graphics.setClip(Math.min(this.screenWidth, (this.screenWidth - this.roomImage.getWidth()) / 2 + this.roomImage.getWidth()) - this.webImage.getWidth(), Math.max(0, (this.screenHeight - this.roomImage.getHeight()) / 2), this.webImage.getWidth(), this.webImage.getHeight());
            this.graphics.drawImage(this.webImage, Math.min(this.screenWidth, (this.screenWidth - this.roomImage.getWidth()) / 2 + this.roomImage.getWidth()) - this.webImage.getWidth(), Math.max(0, (this.screenHeight - this.roomImage.getHeight()) / 2), 20);
        }

        if (this.petImage != null) {
            // One frame is clipped out of the strip by shifting the image left by whole frames:
            // with a 60-wide strip, frame 1 is drawn at spriteX - 30, so its right half falls in
            // the clip.
            this.graphics.setClip(this.spriteX, this.spriteY, this.petImage.getWidth() / this.frameCount, this.petImage.getHeight());
            this.graphics.drawImage(this.petImage, this.spriteX - this.spriteFrame * (this.petImage.getWidth() / this.frameCount), this.spriteY, 20);
        }

        // The frame for the next redraw is chosen here at random, after this one was drawn.
        this.spriteFrame = Math.abs(this.game.random.nextInt()) % this.frameCount;
        int spacing = 24;
        // Five 16-pixel icons are spaced 24 apart and centred in the 128 width: the first starts
        // at originX + 8 + 4 = originX + 12 and the last ends at originX + 124.
        int iconX = this.originX + spacing - 16 + (128 - spacing * 5) / 2;
        int iconY = this.originY + 146 - 16;
        // The icon row is pulled up so that it ends 2 pixels above the screen bottom.
        if (iconY + 16 + 2 > this.screenHeight) {
            iconY = this.screenHeight - 2 - 16;
        }

        // Low stats make their icon blink.
        for(int index = 0; index < 5; ++index) {
            boolean visible = true;
            // The four stat icons (index 0 to 3) are hidden in phases 2 and 3 when the stat is
            // under 33. The fifth icon has no stat and always shows.
            if (index < 4 && this.animFrame > 1 && this.game.stats[index] < 33L) {
                visible = false;
            }

            if (this.iconsImage != null) {
                this.graphics.setClip(iconX, iconY, 16, 16);
                // The icon sheet is a vertical strip of 16-pixel cells, and the image is shifted
                // up so that only the wanted cell shows through the clip. The background cell is
                // drawn first, and the icon of index i is drawn over it from row i.
                this.graphics.drawImage(this.iconsImage, iconX, iconY - (5 + this.isSelected(index + 1)) * 16, 20);
                if (visible) {
                    this.graphics.drawImage(this.iconsImage, iconX, iconY - index * 16, 20);
                }
            }

            iconX += spacing;
        }

        this.needsRepaint = true;
        this.state = homeState;
    }

    /**
     * The room and backdrop are both centred horizontally. The backdrop sits 24 pixels below the
     * room's top, or 46 higher for an ill pet, to match setupHome.
     */
    private void drawRoomBackground() {
        this.graphics.setClip((this.screenWidth - this.roomImage.getWidth()) / 2, (this.screenHeight - this.roomImage.getHeight()) / 2, this.roomImage.getWidth(), this.roomImage.getHeight());
        this.graphics.drawImage(this.roomImage, (this.screenWidth - this.roomImage.getWidth()) / 2, (this.screenHeight - this.roomImage.getHeight()) / 2, 20);
        if (this.backgroundImage != null) {
            int backgroundY = (this.screenHeight - this.roomImage.getHeight()) / 2 + 24;
            if (this.game.ill) {
                backgroundY -= 46;
            }

            this.graphics.setClip((this.screenWidth - this.backgroundImage.getWidth()) / 2, backgroundY, this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
            this.graphics.drawImage(this.backgroundImage, (this.screenWidth - this.backgroundImage.getWidth()) / 2, backgroundY, 20);
        }

    }

    /**
     * Draws only the room image, centred; scenes that draw their own overlays use this.
     */
    private void drawRoom() {
        this.graphics.setClip((this.screenWidth - this.roomImage.getWidth()) / 2, (this.screenHeight - this.roomImage.getHeight()) / 2, this.roomImage.getWidth(), this.roomImage.getHeight());
        this.graphics.drawImage(this.roomImage, (this.screenWidth - this.roomImage.getWidth()) / 2, (this.screenHeight - this.roomImage.getHeight()) / 2, 20);
    }

    private void setupStatus() {
        this.updateDaylight();
        // The left edge keeps a margin of at least 2 pixels. On screens under 128 high, the area
        // starts 2 pixels above the top.
        this.originX = Math.max((this.screenWidth - 128) / 2, 2);
        if (this.screenHeight < 128) {
            this.originY = -2;
        } else {
            this.originY = (this.screenHeight - 128) / 2;
        }

        try {
            this.iconsImage = this.loadImage("/icons.png");
            this.roomImage = this.loadImage("/bgStatus.png");
            this.petImage = this.loadImage("/pStatus.png");
            this.canvas.drawScreenFrame(zalveNor.SCREEN_WIDTH, zalveNor.SCREEN_HEIGHT);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void drawStatus() {
        this.state = drawingState;
        // With either image missing, nothing is drawn, but the state still ends as statusState.
        if (this.petImage != null && this.iconsImage != null) {
            byte unhappy = 0;
            this.drawRoom();

            // Any stat at 25 or below switches the pet to the second, unhappy half of its
            // two-frame image.
            for(int index = 0; index < 4; ++index) {
                if (this.game.stats[index] <= 25L) {
                    unhappy = 1;
                }
            }

            this.graphics.setClip(this.screenWidth / 2 + 32 - this.petImage.getWidth() / 4, (this.screenHeight - 128) / 2 + 99 - this.petImage.getHeight(), this.petImage.getWidth() / 2, this.petImage.getHeight());
            this.graphics.drawImage(this.petImage, this.screenWidth / 2 + 32 - this.petImage.getWidth() / 4 - unhappy * this.petImage.getWidth() / 2, (this.screenHeight - 128) / 2 + 99 - this.petImage.getHeight(), 20);
            String label = "Status";
            if (this.game.petName.compareTo("?") != 0) {
                label = this.game.petName;
            }

            this.canvas.setFont(5, 0);
            this.canvas.drawText(label, 0, this.originY + 4, this.screenWidth, this.canvas.glyphHeights[5], 0, 1);
            this.canvas.drawText("Age: " + this.game.age, 0, Math.min(this.originY + 128, this.screenHeight) - 2 - this.canvas.glyphHeights[5], this.screenWidth, this.canvas.glyphHeights[5], 0, 1);
            // The height left between the title line and the age line holds the four bar rows.
            int barArea = Math.min(this.originY + 128, this.screenHeight) - 2 - this.canvas.glyphHeights[5] - (this.originY + 4 + this.canvas.glyphHeights[5]);
            int rowHeight = 18;
            // Rows are 18 pixels apart unless four of them do not fit. With 70 pixels of space, 72
            // > 70, so the spacing drops to 16.
            if (4 * rowHeight > barArea) {
                rowHeight = 16;
            }

            // Starts half of the four rows' height above the middle of the space, which centres
            // the block.
            int rowY = this.originY + 4 + this.canvas.glyphHeights[5] + barArea / 2 - rowHeight * 2;

            for(int statIndex = 0; statIndex < 4; ++statIndex) {
                this.graphics.setClip(this.originX + 5, rowY, 16, 16);
                // Offset 80 is row 5 of the icon sheet, the plain cell background; the stat's own
                // icon is drawn over it.
                this.graphics.drawImage(this.iconsImage, this.originX + 5, rowY - 80, 20);
                this.graphics.drawImage(this.iconsImage, this.originX + 5, rowY - statIndex * 16, 20);
                // A white outline 27 by 6 frames a grey 25 by 4 track. The coloured fill is the
                // stat divided by 4, so 100 fills all 25 pixels, 40 fills 10, and a negative stat
                // fills none.
                this.graphics.setClip(this.originX + 32, rowY + 7, 27, 6);
                this.graphics.setColor(255, 255, 255);
                this.graphics.drawLine(this.originX + 33, rowY + 7, this.originX + 57, rowY + 7);
                this.graphics.drawLine(this.originX + 33, rowY + 12, this.originX + 57, rowY + 12);
                this.graphics.drawLine(this.originX + 32, rowY + 8, this.originX + 32, rowY + 11);
                this.graphics.drawLine(this.originX + 58, rowY + 8, this.originX + 58, rowY + 11);
                this.graphics.setColor(128, 128, 128);
                this.graphics.fillRect(this.originX + 33, rowY + 8, 25, 4);
                // The colour uses the same 33 threshold as the blinking home icons.
                if (this.game.stats[statIndex] >= 33L) {
                    this.graphics.setColor(0, 255, 0);
                } else {
                    this.graphics.setColor(255, 16, 16);
                }

                this.graphics.fillRect(this.originX + 33, rowY + 8, Math.max(0, (int)this.game.stats[statIndex]) / 4, 4);
                rowY += rowHeight;
            }

            this.needsRepaint = true;
        }

        this.state = statusState;
    }

    private void setupBath() {
        this.updateDaylight();
        // Stat 3 is raised by 100 and capped only at the top, so a stat far below zero stays low:
        // -30 becomes 70.
        this.game.statTimes[3] = System.currentTimeMillis();
        this.game.stats[3] += 100L;
        if (this.game.stats[3] > 100L) {
            this.game.stats[3] = 100L;
        }

        // The stat change is saved before any image loads, so it is kept even if loading throws.
        this.game.saveGame();
        this.frameCounter = 0;
        this.frameLimit = 1;
        this.spriteFrame = 0;
        this.frameCount = 2;
        this.smallSprite = 0;

        try {
            this.roomImage = this.loadImage("/bgStatus.png");
            this.bathImage = this.loadImage("/bgBath.png");
            if (this.game.age < lowAgeLimit) {
                this.petImage = this.loadImage("/pbBath.png");
                this.smallSprite = 1;
            } else if (this.game.age < midAgeLimit) {
                this.petImage = this.loadImage("/paBath.png");
            } else {
                this.petImage = this.loadImage("/poBath.png");
            }

            // The sprite's bottom edge sits 150 pixels below the origin, whatever the height of
            // the image.
            this.spriteX = 70;
            this.spriteY = 150 - this.petImage.getHeight();
            this.canvas.drawScreenFrame(zalveNor.SCREEN_WIDTH, zalveNor.SCREEN_HEIGHT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The origin is set after the try block, so it uses the room image when one loaded. An ill
        // pet centres the fixed screen size in its place.
        this.originX = (this.screenWidth - this.roomImage.getWidth()) / 2;
        this.originY = (this.screenHeight - this.roomImage.getHeight()) / 2;
        if (this.game.ill) {
            this.originX = (this.screenWidth - zalveNor.SCREEN_WIDTH) / 2;
            this.originY = (this.screenHeight - zalveNor.SCREEN_HEIGHT) / 2;
        }

    }

    private void drawBath() {
        this.state = drawingState;
        this.drawRoomBackground();
        if (this.bathImage != null) {
            // The bath image sits at a fixed offset of (42, 101) from the origin and is drawn
            // under the pet.
            this.graphics.setClip(this.originX + 42, this.originY + 101, this.bathImage.getWidth(), this.bathImage.getHeight());
            this.graphics.drawImage(this.bathImage, this.originX + 42, this.originY + 101, 20);
        }

        if (this.petImage != null) {
            this.graphics.setClip(this.originX + this.spriteX, this.originY + this.spriteY, this.petImage.getWidth() / this.frameCount, this.petImage.getHeight());
            this.graphics.drawImage(this.petImage, this.originX + this.spriteX - this.spriteFrame * (this.petImage.getWidth() / this.frameCount), this.originY + this.spriteY, 20);
        }

        // The youngest sprite never shows frame 1 twice in a row; the other bands pick a frame at
        // random.
        if (this.smallSprite == 1 && this.spriteFrame == 1) {
            this.spriteFrame = 0;
        } else {
            this.spriteFrame = Math.abs(this.game.random.nextInt()) % this.frameCount;
        }

        this.needsRepaint = true;
        this.state = bathState;
    }

    private void setupDoctor() {
        this.updateDaylight();
        // A doctor visit restores stat 0 to 100 and costs stats 1 and 2, with the split set by
        // careMode. The costs are not clamped.
        this.game.statTimes[0] = System.currentTimeMillis();
        this.game.stats[0] = 100L;
        if (this.game.careMode == 0L) {
            this.game.stats[1] -= 10L;
            this.game.stats[2] -= 25L;
        } else {
            this.game.stats[1] -= 25L;
            this.game.stats[2] -= 10L;
        }

        this.game.saveGame();

        try {
            this.backgroundImage = this.loadImage("/examtable.png");
            this.roomImage = this.loadImage("/bgHome.png");
            // The cross is shown only when the pet is neither ill nor treated. Only the oldest
            // band gets the IV image.
            if (!this.game.ill && !this.game.treated) {
                this.crossImage = this.loadImage("/cross.png");
            }

            if (this.game.age < lowAgeLimit) {
                this.petImage = this.loadImage("/pbDoctor.png");
                this.spriteX = 28;
                this.spriteY = -5;
            } else if (this.game.age < midAgeLimit) {
                this.petImage = this.loadImage("/paDoctor.png");
                this.spriteX = 33;
                this.spriteY = -20;
            } else {
                this.petImage = this.loadImage("/poDoctor.png");
                this.ivImage = this.loadImage("/iv.png");
                this.spriteX = 31;
                this.spriteY = -3;
            }

            this.originX = (this.screenWidth - this.roomImage.getWidth()) / 2;
            this.originY = (this.screenHeight - this.roomImage.getHeight()) / 2;
            this.canvas.drawScreenFrame(zalveNor.SCREEN_WIDTH, zalveNor.SCREEN_HEIGHT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The animation fields are reset after the try block, so they are set even if loading
        // threw.
        this.frameCounter = 0;
        this.frameLimit = 1;
        this.spriteFrame = 0;
        this.smallSprite = 0;
        this.frameCount = 2;
    }

    private void drawDoctor() {
        this.state = drawingState;
        this.drawRoom();
        // The table is centred on a 66-pixel span: 33 on each side of the screen's middle. Its top
        // is 125 below the room's top, but never below 113.
        int tableX = this.screenWidth / 2 - 33;
        int tableY = Math.min((this.screenHeight - this.roomImage.getHeight()) / 2 + 125, 113);
        if (this.game.ill) {
            tableY = Math.min((this.screenHeight - zalveNor.SCREEN_HEIGHT) / 2 + 125, 113);
        }

        if (this.backgroundImage != null) {
            this.graphics.setClip(tableX, tableY, this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
            this.graphics.drawImage(this.backgroundImage, tableX, tableY, 20);
        }

        // The cross hangs 16 pixels right of the origin and 76 above the table.
        if (this.crossImage != null) {
            this.graphics.setClip(this.originX + 16, tableY - 76, this.crossImage.getWidth(), this.crossImage.getHeight());
            this.graphics.drawImage(this.crossImage, this.originX + 16, tableY - 76, 20);
        }

        if (this.petImage != null) {
            // The pet's offsets from setupDoctor are relative to the table, so it moves with the
            // table on every screen size.
            this.graphics.setClip(tableX + this.spriteX, tableY + this.spriteY, this.petImage.getWidth() / this.frameCount, this.petImage.getHeight());
            this.graphics.drawImage(this.petImage, tableX + this.spriteX - this.spriteFrame * (this.petImage.getWidth() / this.frameCount), tableY + this.spriteY, 20);
            this.spriteFrame = Math.abs(this.game.random.nextInt()) % this.frameCount;
        }

        // The IV is drawn after the pet, so it overlaps the sprite.
        if (this.ivImage != null) {
            this.graphics.setClip(tableX + 43, tableY - 44, this.ivImage.getWidth(), this.ivImage.getHeight());
            this.graphics.drawImage(this.ivImage, tableX + 43, tableY - 44, 20);
        }

        this.needsRepaint = true;
        this.state = doctorState;
    }

    private void setupPlay() {
        this.updateDaylight();
        this.game.statTimes[2] = System.currentTimeMillis();
        // Playing resets the play timer, adds 50 or 75 to stat 2 by careMode, and takes food and
        // hygiene costs from stats 1 and 3. Only stat 2 is capped.
        if (this.game.careMode == 0L) {
            this.game.stats[2] += 50L;
            this.game.stats[1] -= 15L;
            this.game.stats[3] -= 33L;
        } else {
            this.game.stats[2] += 75L;
            this.game.stats[1] -= 25L;
            this.game.stats[3] -= 10L;
        }

        if (this.game.stats[2] > 100L) {
            this.game.stats[2] = 100L;
        }

        this.game.saveGame();
        this.frameCounter = 0;
        this.frameLimit = 1;
        this.spriteFrame = 0;
        this.frameCount = 2;
        this.smallSprite = 0;

        try {
            this.roomImage = this.loadImage("/bgStatus.png");
            this.playBackgroundImage = this.loadImage("/bgPlay.png");
            if (this.game.age < lowAgeLimit) {
                this.petImage = this.loadImage("/pbExer.png");
                this.smallSprite = 1;
            } else if (this.game.age < midAgeLimit) {
                this.petImage = this.loadImage("/paExer.png");
            } else {
                this.petImage = this.loadImage("/poExer.png");
            }

            this.originX = (this.screenWidth - this.roomImage.getWidth()) / 2;
            this.originY = (this.screenHeight - this.roomImage.getHeight()) / 2;
            // When the room is taller than the screen, it is aligned to the screen bottom, and
            // lowered by 20 on screens under 128 high: for a 160-pixel room on a 100-pixel screen,
            // -60 + 20 = -40.
            if (this.originY < 0) {
                this.originY = this.screenHeight - this.roomImage.getHeight();
                if (this.screenHeight < 128) {
                    this.originY += 20;
                }
            }

            // The sprite's bottom edge sits 200 pixels below the origin. An ill pet moves the
            // whole scene up 46 from the centred screen size.
            this.spriteX = 59;
            this.spriteY = 200 - this.petImage.getHeight();
            if (this.game.ill) {
                this.originY = (this.screenHeight - zalveNor.SCREEN_HEIGHT) / 2 - 46;
            }

            this.canvas.drawScreenFrame(zalveNor.SCREEN_WIDTH, zalveNor.SCREEN_HEIGHT);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void drawPlay() {
        this.state = drawingState;
        this.drawRoomBackground();
        if (this.playBackgroundImage != null) {
            // The play backdrop sits at (14, 171) from the origin and is drawn before the pet, so
            // it lies behind it.
            this.graphics.setClip(this.originX + 14, this.originY + 171, this.playBackgroundImage.getWidth(), this.playBackgroundImage.getHeight());
            this.graphics.drawImage(this.playBackgroundImage, this.originX + 14, this.originY + 171, 20);
        }

        if (this.petImage != null) {
            this.graphics.setClip(this.originX + this.spriteX, this.originY + this.spriteY, this.petImage.getWidth() / this.frameCount, this.petImage.getHeight());
            this.graphics.drawImage(this.petImage, this.originX + this.spriteX - this.spriteFrame * (this.petImage.getWidth() / this.frameCount), this.originY + this.spriteY, 20);
        }

        if (this.smallSprite == 1 && this.spriteFrame == 1) {
            this.spriteFrame = 0;
        } else {
            this.spriteFrame = Math.abs(this.game.random.nextInt()) % this.frameCount;
        }

        this.needsRepaint = true;
        this.state = playState;
    }

    private void setupEat() {
        this.updateDaylight();
        this.game.statTimes[1] = System.currentTimeMillis();
        // Feeding a pet whose stat 1 is already above 95 costs 10 from stat 0. This check comes
        // before the food is added.
        if (this.game.stats[1] > 95L) {
            this.game.stats[0] -= 10L;
        }

        // Stat 1 gains 75 or 50 by careMode, stat 3 loses 20 or 10, and only stat 1 is capped at
        // 100.
        if (this.game.careMode == 0L) {
            this.game.stats[1] += 75L;
            this.game.stats[3] -= 20L;
        } else {
            this.game.stats[1] += 50L;
            this.game.stats[3] -= 10L;
        }

        if (this.game.stats[1] > 100L) {
            this.game.stats[1] = 100L;
        }

        this.game.saveGame();

        try {
            this.roomImage = this.loadImage("/bgStatus.png");
            this.eatBackgroundImage = this.loadImage("/bgEat.png");
            // The backdrop is cleared so that drawRoomBackground paints only the room in this
            // scene.
            this.backgroundImage = null;
            if (this.game.age < lowAgeLimit) {
                this.petImage = this.loadImage("/pbEat.png");
                this.spriteX = 93;
                this.spriteY = 118;
            } else if (this.game.age < midAgeLimit) {
                this.petImage = this.loadImage("/paEat.png");
                this.spriteX = 76;
                this.spriteY = 121;
            } else {
                this.petImage = this.loadImage("/poEat.png");
                this.spriteX = 76;
                this.spriteY = 121;
            }

            this.originX = (this.screenWidth - this.roomImage.getWidth()) / 2;
            this.originY = (this.screenHeight - this.roomImage.getHeight()) / 2;
            if (this.game.ill) {
                this.originX = (this.screenWidth - zalveNor.SCREEN_WIDTH) / 2;
                this.originY = (this.screenHeight - zalveNor.SCREEN_HEIGHT) / 2;
            }

            this.canvas.drawScreenFrame(zalveNor.SCREEN_WIDTH, zalveNor.SCREEN_HEIGHT);
        } catch (Exception e) {
            e.printStackTrace();
        }

        this.frameCounter = 0;
        this.frameLimit = 1;
        this.spriteFrame = 0;
        this.smallSprite = 0;
        this.frameCount = 2;
    }

    private void drawEat() {
        this.state = drawingState;
        this.drawRoomBackground();
        // The pet is drawn first and the eat image after it at (59, 139), so the eat image covers
        // whatever part of the sprite it overlaps.
        if (this.petImage != null) {
            this.graphics.setClip(this.originX + this.spriteX, this.originY + this.spriteY, this.petImage.getWidth() / this.frameCount, this.petImage.getHeight());
            this.graphics.drawImage(this.petImage, this.originX + this.spriteX - this.spriteFrame * (this.petImage.getWidth() / this.frameCount), this.originY + this.spriteY, 20);
            this.spriteFrame = Math.abs(this.game.random.nextInt()) % this.frameCount;
        }

        if (this.eatBackgroundImage != null) {
            this.graphics.setClip(this.originX + 59, this.originY + 139, this.eatBackgroundImage.getWidth(), this.eatBackgroundImage.getHeight());
            this.graphics.drawImage(this.eatBackgroundImage, this.originX + 59, this.originY + 139, 20);
        }

        this.needsRepaint = true;
        this.state = eatState;
    }

    // Daytime is 5:00 to 18:59 by the hour of day.
    private void updateDaylight() {
        Calendar calendar = Calendar.getInstance();
        int hour = calendar.get(Calendar.HOUR_OF_DAY);
        if (hour >= 5 && hour <= 18) {
            this.daytime = true;
        } else {
            this.daytime = false;
        }

        // An ill or treated pet always gets the day scene, whatever the hour.
        if (this.game.ill || this.game.treated) {
            this.daytime = true;
        }

    }

    private void setupHeaven() {
        // A frameLimit of 0 redraws on every render call, so the angel drifts continuously.
        this.daytime = false;
        this.frameCounter = 0;
        this.frameLimit = 0;

        try {
            // The gravestone image loads only when the pet is neither ill nor treated.
            if (!this.game.ill && !this.game.treated) {
                this.backgroundImage = this.loadImage("/dead.png");
            }

            this.roomImage = this.loadImage("/bgStatus.png");
            this.petImage = this.loadImage("/pHeaven.png");
            // The angel starts 89 pixels from the room's left and 47 below its top, but at least
            // 10 pixels from the screen top. An ill pet centres it 25 pixels down.
            this.angelX = (this.screenWidth - this.roomImage.getWidth()) / 2 + 89;
            this.angelY = Math.max((this.screenHeight - this.roomImage.getHeight()) / 2 + 47, 10);
            if (this.game.ill) {
                this.angelY = 25;
                this.angelX = (this.screenWidth - this.petImage.getWidth()) / 2;
            }

            this.canvas.drawScreenFrame(zalveNor.SCREEN_WIDTH, zalveNor.SCREEN_HEIGHT);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void drawHeaven() {
        this.state = drawingState;
        this.drawRoom();
        if (this.backgroundImage != null) {
            this.graphics.setClip((this.screenWidth - this.roomImage.getWidth()) / 2 + 41, (this.screenHeight - this.roomImage.getHeight()) / 2 + 98, this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
            this.graphics.drawImage(this.backgroundImage, (this.screenWidth - this.roomImage.getWidth()) / 2 + 41, (this.screenHeight - this.roomImage.getHeight()) / 2 + 98, 20);
        }

        this.canvas.setFont(5, 0);
        // The two-line text box ends 6 pixels above whichever is higher, the room bottom or the
        // screen bottom.
        this.canvas.drawText("...died happy of|old age...", 0, Math.min((this.screenHeight - this.roomImage.getHeight()) / 2 + this.roomImage.getHeight() - 2 * this.canvas.glyphHeights[5] - 6, this.screenHeight - 2 * this.canvas.glyphHeights[5] - 6), this.screenWidth, 2 * this.canvas.glyphHeights[5], 0, 1);
        // The angel is drawn after the text, so it overlaps the text where they meet.
        if (this.petImage != null) {
            this.graphics.setClip(this.angelX, this.angelY, this.petImage.getWidth(), this.petImage.getHeight());
            this.graphics.drawImage(this.petImage, this.angelX, this.angelY, 20);
        }

        this.needsRepaint = true;
        this.state = heavenState;
    }

    /**
     * Same layout as setupHeaven, but with the neglect sprite; together with frameLimit 0, this
     * keeps the sprite drifting on every render call.
     */
    private void setupDead() {
        this.daytime = false;
        this.frameCounter = 0;
        this.frameLimit = 0;

        try {
            if (!this.game.ill && !this.game.treated) {
                this.backgroundImage = this.loadImage("/dead.png");
            }

            this.roomImage = this.loadImage("/bgStatus.png");
            this.petImage = this.loadImage("/pDead.png");
            this.angelX = (this.screenWidth - this.roomImage.getWidth()) / 2 + 89;
            this.angelY = Math.max((this.screenHeight - this.roomImage.getHeight()) / 2 + 47, 10);
            if (this.game.ill) {
                this.angelY = 25;
                this.angelX = (this.screenWidth - this.petImage.getWidth()) / 2;
            }

            this.canvas.drawScreenFrame(zalveNor.SCREEN_WIDTH, zalveNor.SCREEN_HEIGHT);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    private void drawDead() {
        this.state = drawingState;
        this.drawRoom();
        if (this.backgroundImage != null) {
            this.graphics.setClip((this.screenWidth - this.roomImage.getWidth()) / 2 + 41, (this.screenHeight - this.roomImage.getHeight()) / 2 + 98, this.backgroundImage.getWidth(), this.backgroundImage.getHeight());
            this.graphics.drawImage(this.backgroundImage, (this.screenWidth - this.roomImage.getWidth()) / 2 + 41, (this.screenHeight - this.roomImage.getHeight()) / 2 + 98, 20);
        }

        this.canvas.setFont(5, 0);
        // A single line of text is placed 6 pixels above whichever is higher, the room bottom or
        // the screen bottom.
        this.canvas.drawText("Died of neglect!", 0, Math.min((this.screenHeight - this.roomImage.getHeight()) / 2 + this.roomImage.getHeight() - this.canvas.glyphHeights[5] - 6, this.screenHeight - this.canvas.glyphHeights[5] - 6), this.screenWidth, this.canvas.glyphHeights[5], 0, 1);
        if (this.petImage != null) {
            this.graphics.setClip(this.angelX, this.angelY, this.petImage.getWidth(), this.petImage.getHeight());
            this.graphics.drawImage(this.petImage, this.angelX, this.angelY, 20);
        }

        this.needsRepaint = true;
        this.state = deadState;
    }
}
